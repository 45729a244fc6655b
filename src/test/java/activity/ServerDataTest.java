/*
 * Checks the GlobalData calls that parse and fetch server data: the line format of
 * updateLidBought, the price and statistic requests against the test server, and the result
 * message when the SN request cannot connect. Results arrive as messages to a Handler on the main
 * looper, so each test waits through the host until its message has been handled.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import common.GlobalData;
import common.GlobalData.SERV_TAG;

import java.util.ArrayList;
import java.util.List;

import network.CzAsyncHttpGet;

import org.junit.Test;

/** The server data. */
public class ServerDataTest extends AppTest {

	@Test
	public void onlyTheProductsLineSetsBoughtAll() {
		// Lines are "lid,flag" ended by \n or \r, and sBoughtAll follows the flag of the 5004
		// line: 1 in the first call, 0 in the second.
		GlobalData.updateLidBought("5001,1\n5004,1\n");
		assertEquals(1, GlobalData.sBoughtAll);
		GlobalData.updateLidBought("5004,0\r5001,1\r");
		assertEquals(0, GlobalData.sBoughtAll);
		// no line end, no comma, a bad number: nothing changes
		GlobalData.updateLidBought("5004,1");
		GlobalData.updateLidBought("5004\n5001,1\nx,1\n5004,y\n");
		assertEquals(0, GlobalData.sBoughtAll);
	}

	@Test
	public void priceLineIsReadAndStatisticReachesTheServer() {
		List<Object> got = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(msg.obj);
			}
		};
		// The handler receives the request's tag as msg.obj, so seeing PRICE marks the end of the
		// price request.
		GlobalData.getServerData(SERV_TAG.PRICE, host.app, handler);
		host.waitFor(() -> got.contains(SERV_TAG.PRICE));
		assertEquals(15, GlobalData.sPrice);
		// The statistic request is sent with no handler; the server's recorded reports show that
		// it arrived.
		GlobalData.getServerData(SERV_TAG.STATISTIC, host.app, null);
		host.waitFor(() -> !host.server.reports().isEmpty());
		assertTrue(host.server.reports().get(0).contains("pk=cn.cheerz.cziptv_swmf4_1.0"));
	}

	@Test
	public void snFailureIsReported() {
		CzAsyncHttpGet.CzApiURL = "http://127.0.0.1:1/index.aspx";
		List<Message> got = new ArrayList<>();
		GlobalData.getServerData(SERV_TAG.SN, host.app, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain(msg) copies the message, because the looper recycles the original
				// once handleMessage returns.
				got.add(Message.obtain(msg));
			}
		});
		host.waitFor(() -> !got.isEmpty());
		// An arg1 of 0 marks the failure, and mysn stays null.
		assertEquals(0, got.get(0).arg1);
		assertNull(GlobalData.mysn);
	}
}
