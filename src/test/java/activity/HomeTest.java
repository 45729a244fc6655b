/*
 * Tests the home grid. It covers the serial number and purchase state fetched from the stub
 * server, and d-pad moves of the focus border between a top row of small items and a bottom row of
 * big ones. It also covers Enter opening each item's screen, the music switch stored under
 * bgmsoundstop, the no-network toast and the two-press back exit.
 */
package activity;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_ENTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import common.GlobalData;
import common.SWMF;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Home. */
public class HomeTest extends AppTest {
	/* the tags of the two borders, as HomeActivity names them */
	static final String SMALL = "item_border_big";
	/**
	 * Only one of the two borders exists at a time: SMALL on the top row and BIG on the bottom
	 * row.
	 */
	static final String BIG = "item_border_small";

	@Test
	public void snThenPurchaseStateComeFromTheServer() {
		host.server.recordPurchase(GlobalData.myuuid);
		host.open(HomeActivity.class);
		// The purchase query runs off the main thread, so the test waits until sBoughtAll turns 1.
		host.waitFor(() -> GlobalData.sBoughtAll == 1);
		assertNotNull(host.find("TAG_SN"));
	}

	@Test
	public void dpadMovesTheBorderByTheGridRules() {
		host.open(HomeActivity.class);
		// Focus starts on the first top item, centred at (164, 103).
		assertCentre(host.find(SMALL), 164, 103);
		host.key(KEYCODE_DPAD_RIGHT);
		host.key(KEYCODE_DPAD_RIGHT);
		host.key(KEYCODE_DPAD_RIGHT);
		// advance lets the border's move animation finish before its position is read.
		host.advance(200);
		assertCentre(host.find(SMALL), 570, 105);
		// down from the third column lands on column 1 of the row below
		host.key(KEYCODE_DPAD_DOWN);
		assertNull(host.find(SMALL));
		// The top row's border is removed and the bottom row's border appears on the first big
		// item.
		assertCentre(host.find(BIG), 369, 388);
		host.key(KEYCODE_DPAD_RIGHT);
		host.key(KEYCODE_DPAD_DOWN);
		host.advance(200);
		assertCentre(host.find(BIG), 908, 388);
		host.key(KEYCODE_DPAD_UP);
		// Up from the bottom row goes back to the first top item, not to the item above.
		assertCentre(host.find(SMALL), 164, 103);
	}

	@Test
	public void enterOpensEachItemsScreen() {
		host.open(HomeActivity.class);
		host.key(KEYCODE_ENTER);
		assertTrue(host.top() instanceof KnowledgeActivity);
		host.key(KEYCODE_BACK);
		host.key(KEYCODE_DPAD_RIGHT);
		host.key(KEYCODE_ENTER);
		assertTrue(host.top() instanceof HelpActivity);
		host.key(KEYCODE_BACK);
		host.key(KEYCODE_DPAD_DOWN);
		host.key(KEYCODE_ENTER);
		assertTrue(host.top() instanceof VideoCatalogActivity);
		host.key(KEYCODE_BACK);
		host.key(KEYCODE_DPAD_RIGHT);
		host.key(KEYCODE_ENTER);
		assertTrue(host.top() instanceof ExamCatalogActivity);
		host.key(KEYCODE_BACK);
		// Platform 1015 makes the video catalog item open the Alipay variant; left from the exam
		// catalog item returns to it.
		GlobalData.sPlatformId = 1015;
		host.key(KEYCODE_DPAD_LEFT);
		host.key(KEYCODE_ENTER);
		assertTrue(host.top() instanceof VideoCatalogActivityAliPay);
	}

	@Test
	public void musicSwitchIsStoredShownAndKeptAcrossStarts() {
		host.open(HomeActivity.class);
		host.key(KEYCODE_DPAD_RIGHT);
		host.key(KEYCODE_DPAD_RIGHT);
		host.key(KEYCODE_ENTER);
		// The third top item toggles the music off, stores 1 and shows item_bgm.
		assertEquals(1, SWMF.getIntValueByKey(host.app, "bgmsoundstop"));
		assertNotNull(host.find("item_bgm"));
		host.top().finish();
		host.idle();
		host.open(HomeActivity.class);
		// After a restart item_bgm is still shown because the switch is read from storage.
		assertNotNull(host.find("item_bgm"));
		host.key(KEYCODE_DPAD_RIGHT);
		host.key(KEYCODE_DPAD_RIGHT);
		host.key(KEYCODE_ENTER);
		assertEquals(0, SWMF.getIntValueByKey(host.app, "bgmsoundstop"));
		assertNull(host.find("item_bgm"));
	}

	@Test
	public void noNetworkIsToldAndNothingIsFetched() {
		host.network(-1);
		host.open(HomeActivity.class);
		assertEquals("请检查WIFI网络", ShadowToast.getTextOfLatestToast());
		assertNull(GlobalData.mysn);
		// Wifi is restored so that later steps in the same host have a network again.
		host.network(ConnectivityManager.TYPE_WIFI);
	}

	@Test
	public void backOnceWarnsAndTwiceCloses() {
		host.open(HomeActivity.class);
		host.key(KEYCODE_BACK);
		// The first back only warns; the second one closes home.
		assertEquals("再次点击，退出应用。", ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof HomeActivity);
		host.key(KEYCODE_BACK);
		assertNull(host.top());
	}
}
