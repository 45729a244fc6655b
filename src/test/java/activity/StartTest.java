package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import common.GlobalData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void introEndsOnHomeWithTheSn() {
		host.media(3000);
		host.start();
		host.waitFor(() -> host.top() instanceof HomeActivity);
		assertNull(ShadowToast.getTextOfLatestToast());
		host.waitFor(() -> host.find("TAG_SN") != null);
		assertEquals(GlobalData.mysn, ((TextView) host.find("TAG_SN")).getText().toString());
	}

	@Test
	public void introThatCannotPlayToastsAndOpensHome() {
		host.start();
		host.waitFor(() -> host.top() instanceof HomeActivity);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("视频无法播放"));
	}
}
