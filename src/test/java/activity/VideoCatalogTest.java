/*
 * Checks the video catalog screen: a free tile opening the player, a locked tile opening a QR
 * payment panel that a recorded purchase closes and unlocks, and Back closing that panel. Views
 * are found by the tag constants below. The panel's parts appear only after the QR code and price
 * have loaded, so the tests wait for them before going on.
 */
package activity;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_ENTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import common.GlobalData;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The video catalog with QR payment. */
public class VideoCatalogTest extends AppTest {
	/**
	 * Background colours of a locked and an unlocked tile.
	 */
	static final String LOCKED = "#555555";
	static final String UNLOCKED = "#2a6f8f";
	/* the catalog's view tags: background, panel, QR code, first price digit, success image */
	static final Integer BG = 20, PANEL = 21, QR = 22, PRICE = 23, SUCC = 40;

	@Test
	public void freeTileOpensThePlayerWithItsLesson() {
		host.media(60000);
		host.open(VideoCatalogActivity.class);
		// Down from the first tile reaches a free tile, whose extras are course 6, lesson 49 and
		// video 1.
		host.key(KEYCODE_DPAD_DOWN);
		host.key(KEYCODE_ENTER);
		assertTrue(host.top() instanceof PlayerActivity);
		assertEquals(6, extra("course_no"));
		assertEquals(49, extra("lid"));
		assertEquals(1, extra("vid"));
	}

	@Test
	public void lockedTileShowsQrAndPriceThenAPurchaseUnlocks() {
		host.media(60000);
		host.open(VideoCatalogActivity.class);
		assertEquals(LOCKED, color(host.find(BG)));
		host.key(KEYCODE_DPAD_RIGHT);
		host.key(KEYCODE_ENTER);
		assertTrue(host.top() instanceof VideoCatalogActivity);
		// PRICE + 1 is the second price digit's tag, so the QR code and at least two digits must
		// both be there.
		host.waitFor(() -> host.find(QR) != null && host.find(PRICE + 1) != null);
		assertEquals(164, ((ImageView) host.find(QR)).getDrawable().getIntrinsicWidth());
		assertNull(host.find(SUCC));
		// After 3 s with no purchase recorded, no success image has appeared.
		host.advance(3000);
		assertNull(host.find(SUCC));
		// Records a purchase for the device uuid on the test server; the catalog then shows the
		// success image.
		host.server.recordPurchase(GlobalData.myuuid);
		host.waitFor(() -> host.find(SUCC) != null);
		// 300 ms lets the panel close and the tile change colour.
		host.advance(300);
		assertNull(host.find(PANEL));
		assertNull(host.find(QR));
		assertNull(host.find(PRICE));
		assertEquals(UNLOCKED, color(host.find(BG)));
		// Both analytics log tags must carry a payment_success event.
		assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream().anyMatch(l -> l.msg.contains("payment_success")));
		assertTrue(ShadowLog.getLogsForTag("MiStatInterface").stream().anyMatch(l -> l.msg.contains("payment_success")));
		// any key closes the success image; then every tile plays
		host.key(KEYCODE_DPAD_RIGHT);
		assertNull(host.find(SUCC));
		// After the unlock, the next Right reaches a tile with course 3, which now opens the
		// player.
		host.key(KEYCODE_DPAD_RIGHT);
		host.key(KEYCODE_ENTER);
		assertTrue(host.top() instanceof PlayerActivity);
		assertEquals(3, extra("course_no"));
	}

	@Test
	public void backOnThePanelClosesItAndTheCatalogTakesKeysAgain() {
		host.open(VideoCatalogActivity.class);
		host.key(KEYCODE_DPAD_RIGHT);
		host.key(KEYCODE_ENTER);
		host.waitFor(() -> host.find(PRICE) != null);
		// Left on the panel does not move the catalog focus: after Back the border is still at
		// (421, 280).
		host.key(KEYCODE_DPAD_LEFT);
		host.key(KEYCODE_BACK);
		host.advance(300);
		assertTrue(host.top() instanceof VideoCatalogActivity);
		assertNull(host.find(PANEL));
		assertNull(host.find(PRICE));
		assertCentre(host.find("item_border"), 421, 280);
		// Only once the panel is gone does Left move the border back to (206, 280).
		host.key(KEYCODE_DPAD_LEFT);
		host.advance(200);
		assertCentre(host.find("item_border"), 206, 280);
		assertNotNull(host.find(BG));
	}
}
