/*
 * Checks the app's start through host.start(): the intro screen, its move to Home, and how Back
 * and an intro that cannot play are handled. Tests that set a media length let the intro play,
 * while the test without one sees it fail. The last test blocks the media info lookup on a latch,
 * holding the intro in loading while Back is pressed twice.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import common.GlobalData;
import common.GlobalTools;
import common.SWMF;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The start. */
public class StartTest extends AppTest {

	@Test
	public void introEndsOnHomeWithTheDeviceSn() {
		// myuuid is cleared first, so the next assertion shows that start sets it to the value of
		// runCheckUUID.
		GlobalData.myuuid = null;
		host.media(3000);
		host.start();
		assertEquals(GlobalTools.runCheckUUID(host.app), GlobalData.myuuid);
		assertEquals(1f, SWMF.DEV_SCALE_W, 0.001);
		// One second into the 3000 ms intro the intro screen is still on top; Home follows once it
		// ends, with no toast.
		host.advance(1000);
		assertTrue(host.top() instanceof BeginActivity);
		host.waitFor(() -> host.top() instanceof HomeActivity);
		assertNull(ShadowToast.getTextOfLatestToast());
		host.waitFor(() -> host.find("TAG_SN") != null);
		// The TAG_SN view shows GlobalData.mysn once the SN has arrived.
		assertEquals(GlobalData.mysn, ((TextView) host.find("TAG_SN")).getText().toString());
	}

	@Test
	public void introThatCannotPlayToastsAndOpensHome() {
		host.start();
		host.waitFor(() -> host.top() instanceof HomeActivity);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("视频无法播放"));
	}

	@Test
	public void backTwiceClosesTheIntro() {
		host.media(60000);
		host.start();
		host.key(KeyEvent.KEYCODE_BACK);
		// The first Back only toasts and keeps the intro; the second closes the app.
		assertEquals("再次点击，退出应用。", ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof BeginActivity);
		host.key(KeyEvent.KEYCODE_BACK);
		assertNull(host.top());
	}

	@Test
	public void backTwiceWhileTheIntroLoadsOpensNothing() throws Exception {
		CountDownLatch left = new CountDownLatch(1);
		AtomicBoolean failed = new AtomicBoolean();
		// the intro's loading fails once the screen has been left and its player released
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			try {
				// The provider must run off the test thread, or this wait would never end; it
				// returns null once released, so loading fails.
				left.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			failed.set(true);
			return null;
		});
		host.start();
		host.key(KeyEvent.KEYCODE_BACK);
		host.key(KeyEvent.KEYCODE_BACK);
		assertNull(host.top());
		left.countDown();
		host.waitFor(failed::get);
		// A further 500 ms of wall time checks that the late failure does not open a screen such
		// as Home.
		long end = System.currentTimeMillis() + 500;
		host.waitFor(() -> System.currentTimeMillis() > end);
		assertNull(host.top());
	}
}
