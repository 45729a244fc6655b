/*
 * Checks the download client and the download-manager helpers. CzHttpClient.doRequest takes a
 * request id, a handler, an address, a save folder, a file name and an unzip flag. The handler
 * here records each callback's message code in messages, a CopyOnWriteArrayList because callbacks
 * and the test's waits may run on different threads. The tests cover a zip unpacked under arc<id>,
 * a failing address retried once, a broken archive, no network, the codes returned by
 * getDMInfoById, and the network type codes.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activity.AppTest;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/** The download library and the system download manager helpers. */
public class DownloadTest extends AppTest {
	/**
	 * Order matters: tests compare the first and last entries and whole sequences.
	 */
	private final List<Integer> messages = new CopyOnWriteArrayList<>();

	/**
	 * Built with null; each override only appends its code, so the list shows the order of events.
	 */
	private final CzHttpHandler handler = new CzHttpHandler(null) {
		public void onSuccess(CzHttpResponse r) { messages.add(MESSAGE_SUCCESS); }
		public void onError(CzHttpResponse r) { messages.add(MESSAGE_ERROR); }
		public void onProgress(CzHttpResponse r) { messages.add(MESSAGE_PROGRESS); }
		public void onCancel(CzHttpResponse r) { messages.add(MESSAGE_CANCEL); }
		public void onRetry(CzHttpResponse r) { messages.add(MESSAGE_RETRY); }
		public void onStart(CzHttpResponse r) { messages.add(MESSAGE_START); }
	};

	/**
	 * Each entry holds its own name as UTF-8 bytes, so an unpacked file can be checked by reading
	 * it back.
	 */
	private static void zip(File f, String... names) throws Exception {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		for (String name : names) {
			out.putNextEntry(new ZipEntry(name));
			out.write(name.getBytes(StandardCharsets.UTF_8));
		}
		out.close();
	}

	private String dir(String name) {
		// The path ends in /, because doRequest and the assertions join names straight onto it.
		return new File(host.app.getFilesDir(), name).getPath() + "/";
	}

	@Test
	public void downloadsUnzipsAndReportsStartProgressSuccess() throws Exception {
		zip(new File(host.files, "pack.zip"), "a.txt", "lessons/", "lessons/b.txt", "__MACOSX/._a.txt");
		String save = dir("save");
		// Request id 7 with unzip on: the archive must be unpacked into save + arc7/ and the zip
		// removed.
		new CzHttpClient().doRequest(host.app, 7, handler, host.server.url() + "pack.zip", save, "pack.zip", true);
		host.waitFor(() -> messages.contains(CzHttpHandler.MESSAGE_SUCCESS));
		// START must be first and SUCCESS last, with at least one PROGRESS.
		assertEquals(CzHttpHandler.MESSAGE_START, (int) messages.get(0));
		assertTrue(messages.contains(CzHttpHandler.MESSAGE_PROGRESS));
		assertEquals(CzHttpHandler.MESSAGE_SUCCESS, (int) messages.get(messages.size() - 1));
		// lessons/b.txt holding its own name shows that both the folder entry and the file inside
		// it were unpacked.
		assertEquals("lessons/b.txt", new String(Files.readAllBytes(new File(save + "arc7/lessons/b.txt").toPath()), StandardCharsets.UTF_8));
		assertFalse(new File(save + "pack.zip").exists());
		// the unzip alone also drops the __MACOSX folder
		File zip = new File(host.app.getFilesDir(), "again.zip");
		zip(zip, "a.txt", "__MACOSX/._a.txt");
		// Called directly, unZipDownloadFile also deletes the zip and skips the __MACOSX entry.
		CzHttpClient.unZipDownloadFile(zip.getPath(), dir("again"));
		assertTrue(new File(dir("again") + "a.txt").exists());
		assertFalse(new File(dir("again") + "__MACOSX").exists());
		assertFalse(zip.exists());
	}

	@Test
	public void failingAddressRetriesOnceThenReportsAnError() {
		// A refused port and an address that is not a URL each give exactly RETRY then ERROR, with
		// no START.
		new CzHttpClient().doRequest(host.app, 1, handler, "http://127.0.0.1:1/pack.zip", dir("save"), "pack.zip", false);
		host.waitFor(() -> messages.contains(CzHttpHandler.MESSAGE_ERROR));
		assertEquals(List.of(CzHttpHandler.MESSAGE_RETRY, CzHttpHandler.MESSAGE_ERROR), messages);
		messages.clear();
		new CzHttpClient().doRequest(host.app, 2, handler, "no address", dir("save"), "pack.zip", false);
		host.waitFor(() -> messages.contains(CzHttpHandler.MESSAGE_ERROR));
		assertEquals(List.of(CzHttpHandler.MESSAGE_RETRY, CzHttpHandler.MESSAGE_ERROR), messages);
	}

	@Test
	public void brokenArchiveIsAnError() throws Exception {
		// The server returns text that is not a zip; with unzip on, the request must not report
		// SUCCESS.
		Files.write(new File(host.files, "broken.zip").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
		new CzHttpClient().doRequest(host.app, 3, handler, host.server.url() + "broken.zip", dir("save"), "broken.zip", true);
		host.waitFor(() -> messages.contains(CzHttpHandler.MESSAGE_ERROR) || messages.contains(CzHttpHandler.MESSAGE_SUCCESS));
		assertFalse(messages.contains(CzHttpHandler.MESSAGE_SUCCESS));
	}

	@Test
	public void noNetworkStartsNothing() {
		// network(-1) leaves no active network, and doRequest then returns null instead of
		// starting.
		host.network(-1);
		assertNull(new CzHttpClient().doRequest(host.app, 1, handler, host.server.url() + "pack.zip", dir("save"), "pack.zip", false));
	}

	/** keeps each cursor that the download manager hands out */
	@Implements(DownloadManager.class)
	public static class CursorsKept extends ShadowDownloadManager {
		/**
		 * Static, so the cursors outlive each shadow instance; the test checks later that every
		 * one was closed.
		 */
		static final List<Cursor> cursors = new CopyOnWriteArrayList<>();

		@Implementation
		@Override
		protected Cursor query(DownloadManager.Query query) {
			Cursor c = super.query(query);
			cursors.add(c);
			return c;
		}
	}

	@Test
	@Config(shadows = CursorsKept.class)
	public void downloadManagerProgressIsAPercentDoneIs101FailedOrUnknownIsMinusOne() {
		DownloadManager dm = (DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE);
		// Registers a download and returns its id; the shadow request is then edited to set its
		// status and sizes.
		long id = CzHttpNetworkUtils.downloadFromDLManager(host.app, host.server.url() + "app.apk", dir("dl") + "app.apk", "title", "desc", false);
		ShadowDownloadManager.ShadowRequest r = Shadow.extract(shadowOf(dm).getRequest(id));
		r.setStatus(DownloadManager.STATUS_RUNNING);
		r.setTotalSize(400);
		r.setBytesSoFar(100);
		// RUNNING with 100 of 400 bytes gives 100 * 100 / 400 = 25 percent.
		assertEquals(25, CzHttpNetworkUtils.getDMInfoById(host.app, id));
		r.setBytesSoFar(500);
		// 500 of 400 bytes is out of range and gives -1.
		assertEquals(-1, CzHttpNetworkUtils.getDMInfoById(host.app, id));
		r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// SUCCESSFUL gives 101, kept apart from the percents 0 to 100.
		assertEquals(101, CzHttpNetworkUtils.getDMInfoById(host.app, id));
		r.setStatus(DownloadManager.STATUS_FAILED);
		assertEquals(-1, CzHttpNetworkUtils.getDMInfoById(host.app, id));
		// An id with no download also gives -1.
		assertEquals(-1, CzHttpNetworkUtils.getDMInfoById(host.app, id + 1));
		r.setStatus(DownloadManager.STATUS_PAUSED);
		// PAUSED gives -2.
		assertEquals(-2, CzHttpNetworkUtils.getDMInfoById(host.app, id));
		// Every cursor that getDMInfoById queried, the unknown id's included, must be closed.
		for (Cursor c : CursorsKept.cursors) {
			assertTrue(c.isClosed());
		}
	}

	@Test
	public void networkTypesAndMd5() {
		// Pairs of network type and expected code: Wi-Fi 1, mobile 2, Ethernet 3, and no network
		// (-1) gives -1.
		int[][] types = { { ConnectivityManager.TYPE_WIFI, 1 }, { ConnectivityManager.TYPE_MOBILE, 2 }, { ConnectivityManager.TYPE_ETHERNET, 3 }, { -1, -1 } };
		for (int[] t : types) {
			host.network(t[0]);
			assertEquals(t[1], CzHttpNetworkUtils.checkNetworkInfo(host.app));
		}
		// The MD5 of "hello" as lowercase hex.
		assertEquals("5d41402abc4b2a76b9719d911017c592", CzHttpNetworkUtils.md5("hello"));
	}
}
