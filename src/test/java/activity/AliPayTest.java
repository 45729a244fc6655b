/*
 * Robolectric tests of the Alipay video catalog. Before each test the platform id is set to 1015,
 * VideoCatalogActivityAliPay is opened, the focus moves one tile right, and Enter is pressed until
 * a price appears. Each test then presses Enter on the panel and checks the toast, the progress
 * dialog and the tile's colour against the stub server's answer.
 */
package activity;

import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_ENTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;

import com.alipay.sdk.app.PayTask;

import common.GlobalData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The video catalog with Alipay. */
public class AliPayTest extends AppTest {
	/**
	 * View tags are shared with VideoCatalogTest.
	 */
	static final Integer BG = VideoCatalogTest.BG, PANEL = VideoCatalogTest.PANEL, PRICE = VideoCatalogTest.PRICE;

	@Before
	public void openThePanel() {
		GlobalData.sPlatformId = 1015;
		host.open(VideoCatalogActivityAliPay.class);
		host.key(KEYCODE_DPAD_RIGHT);
		host.key(KEYCODE_ENTER);
		// waitFor is needed because the price arrives over the network; no QR view appears on this
		// platform.
		host.waitFor(() -> host.find(PRICE + 1) != null);
		assertNull(host.find(VideoCatalogTest.QR));
	}

	private void pay(String toast) {
		host.key(KEYCODE_ENTER);
		// A progress dialog is shown first; once the toast appears it must be closed, and 300 ms
		// later the panel is gone.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		host.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		host.advance(300);
		assertNull(host.find(PANEL));
	}

	@Test
	public void unpaidAnswerIsToldAndTheTileStaysLocked() {
		// With the paid flag off, the PayTask stub returns an unpaid status, and its memo follows
		// "支付未完成:" in the toast.
		pay("支付未完成:payment service unavailable");
		host.advance(1000);
		assertEquals(VideoCatalogTest.LOCKED, color(host.find(BG)));
		host.key(KEYCODE_ENTER);
		assertTrue(host.find(PANEL) != null);
	}

	@Test
	public void boughtDeviceIsToldDupAndUnlocked() {
		// With a purchase recorded, the order request answers "already bought", which
		// AliSDKPurchase reports as what 3 with this reason.
		host.server.recordPurchase(GlobalData.myuuid);
		pay("商品已购买");
		host.waitFor(() -> host.find(VideoCatalogTest.SUCC) != null);
		assertEquals(VideoCatalogTest.UNLOCKED, color(host.find(BG)));
	}

	@Test
	public void paidAnswerIsToldSuccess() {
		PayTask.setPaidForTest(true);
		pay("支付成功");
	}
}
