/*
 * Extracts every entry of a zip archive into a folder using java.util.zip.ZipFile, creating
 * directories as needed and overwriting files that already exist.
 */
package common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipUtil {

	/**
	 * 把zip里的文件和文件夹全部解压到folderPath
	 */
	public static void unZipFile(File zipFile, String folderPath) throws ZipException, IOException {
		File folder = new File(folderPath);
		folder.mkdirs();
		ZipFile zf = new ZipFile(zipFile);
		try {
			// One 8 KB buffer is reused for all entries.
			byte[] buffer = new byte[8192];
			for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				File target = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Archives may list a file without listing its directory first, so the parent
				// directory is made for each file.
				target.getParentFile().mkdirs();
				InputStream in = zf.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				int len;
				// read returns -1 at the end of the entry, which ends the copy.
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
				out.close();
				in.close();
			}
		} finally {
			// The archive is closed even when an entry throws.
			zf.close();
		}
	}
}
