/*
 * Checks Home's self-update against a config/apk_version.ini and an app.apk served from
 * host.files. ini() writes one name line with a version, the download address and a channel.
 * offered() opens Home and waits for the install dialog, while settle() opens Home and waits 1.5 s
 * of wall time in which nothing is expected. The tests cover a higher version (download, resume,
 * install intent), the same version (old download removed), and another channel or a non-Wi-Fi
 * network (nothing happens).
 */
package activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's self-update, as Home starts it. */
public class UpdateTest extends AppTest {
	/**
	 * 100000 bytes with byte i set to i * 7 cut to a byte, so a download that drops or repeats a
	 * chunk compares unequal.
	 */
	private final byte[] apk = new byte[100000];
	private File dest;

	@Before
	public void serveAnApk() throws Exception {
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) (i * 7);
		}
		Files.write(new File(host.files, "app.apk").toPath(), apk);
		// The path where the app is expected to save the download, under its files directory.
		dest = new File(host.app.getFilesDir(), "CheerzKids/apk/cn.cheerz.cziptv_swmf4.apk");
	}

	private void ini(String version, String channel) throws Exception {
		File f = new File(host.files, "config/apk_version.ini");
		f.getParentFile().mkdirs();
		// A comment line and then name=<package>|<version>|<address>|<channel>, for example
		// version 2.0, the server's app.apk and channel 1002.
		String line = "# versions\nname=cn.cheerz.cziptv_swmf4|" + version + "|" + host.server.url() + "app.apk|" + channel + "\n";
		Files.write(f.toPath(), line.getBytes(StandardCharsets.UTF_8));
	}

	private AlertDialog offered() {
		host.open(HomeActivity.class);
		host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** lets the app read the ini and act on it */
	private void settle() {
		host.open(HomeActivity.class);
		long end = System.currentTimeMillis() + 1500;
		host.waitFor(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void higherVersionIsDownloadedCheckedAndOfferedForInstall() throws Exception {
		// The same-version test shows the app's own version is 1.0, so 2.0 counts as higher.
		ini("2.0", "1002");
		AlertDialog d = offered();
		assertEquals("即将为您安装新版本", shadowOf(d).getMessage().toString());
		assertArrayEquals(apk, Files.readAllBytes(dest.toPath()));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		// The install intent is recorded in host.others rather than started; it must be
		// ACTION_VIEW on the saved file with the package-archive type.
		Intent install = host.others.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(dest), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void versionsAreComparedPartByPart() throws Exception {
		ini("1.0.1", "1002");
		// 1.0.1 beats 1.0 only when versions are compared part by part.
		assertEquals("即将为您安装新版本", shadowOf(offered()).getMessage().toString());
	}

	@Test
	public void partialDownloadIsResumed() throws Exception {
		ini("2.0", "1002");
		dest.getParentFile().mkdirs();
		// The first 40000 bytes are already on disk; after resuming, the file must equal the whole
		// apk with nothing missing or repeated.
		Files.write(dest.toPath(), Arrays.copyOf(apk, 40000));
		offered();
		assertArrayEquals(apk, Files.readAllBytes(dest.toPath()));
	}

	@Test
	public void sameVersionDeletesAnOldDownload() throws Exception {
		ini("1.0", "1002");
		dest.getParentFile().mkdirs();
		Files.write(dest.toPath(), apk);
		host.open(HomeActivity.class);
		// The app is expected to delete the existing file when the versions match.
		host.waitFor(() -> !dest.exists());
	}

	@Test
	public void anotherChannelOrNoWifiDoesNothing() throws Exception {
		// A line for channel 1015, not the app's platform, is ignored: no file is downloaded.
		ini("2.0", "1015");
		settle();
		assertFalse(dest.exists());
		ini("2.0", "1002");
		// On a mobile network the 1002 line is ignored too, so there is no file and no dialog.
		host.network(ConnectivityManager.TYPE_MOBILE);
		settle();
		assertFalse(dest.exists());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
	}
}
