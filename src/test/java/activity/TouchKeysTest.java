/*
 * With TEST_OPEN the on-screen keys appear on Home; the test touches down, enter, right and back
 * and expects the same focus moves and screen changes as the remote keys.
 */
package activity;

import static org.junit.Assert.assertTrue;

import common.SWMF;

import org.junit.Test;

/** The on-screen keys. */
public class TouchKeysTest extends AppTest {

	@Test
	public void touchingTheKeysDoesWhatTheRemoteDoes() {
		SWMF.TEST_TYPE = SWMF.TEST_OPEN;
		host.open(HomeActivity.class);
		touch(host.find("goto_bottom"));
		// The 200 ms advance lets the focus move finish before its centre is checked.
		host.advance(200);
		assertCentre(host.find(HomeTest.BIG), 369, 388);
		touch(host.find("goto_enter"));
		assertTrue(host.top() instanceof VideoCatalogActivity);
		touch(host.find("goto_right"));
		host.advance(200);
		assertCentre(host.find("item_border"), 421, 280);
		touch(host.find("goto_back"));
		assertTrue(host.top() instanceof HomeActivity);
	}
}
