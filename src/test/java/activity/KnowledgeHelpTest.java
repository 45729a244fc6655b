/*
 * Drives the Knowledge and Help screens with remote keys through the shared host and checks what
 * each key changes on screen, then that Back leaves no screen open.
 */
package activity;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Knowledge and Help. */
public class KnowledgeHelpTest extends AppTest {
	/**
	 * Colours expected on the know_intro view for the first and the second item, as read back by
	 * color().
	 */
	static final String INTRO_1 = "#e07b39";
	static final String INTRO_2 = "#39a0e0";

	@Test
	public void arrowsSwapTheItemAndItsIntroAndBackCloses() {
		host.open(KnowledgeActivity.class);
		assertEquals(INTRO_1, color(host.find("know_intro")));
		host.key(KEYCODE_DPAD_RIGHT);
		host.advance(400);
		assertEquals(INTRO_2, color(host.find("know_intro")));
		// After the 400 ms advance the second intro must be fully shown, not still fading in.
		assertEquals(1f, host.find("know_intro").getAlpha(), 0.01);
		assertCentre(host.find("item_border"), 794, 520);
		host.key(KEYCODE_DPAD_UP);
		host.key(KEYCODE_DPAD_LEFT);
		host.advance(400);
		// Up and then Left still leave the second intro showing, so this pair of keys does not
		// bring back the first item.
		assertEquals(INTRO_2, color(host.find("know_intro")));
		host.key(KEYCODE_BACK);
		assertNull(host.top());
	}

	@Test
	public void helpStaysOnArrowsAndBackCloses() {
		host.open(HelpActivity.class);
		host.key(KEYCODE_DPAD_RIGHT);
		assertTrue(host.top() instanceof HelpActivity);
		host.key(KEYCODE_BACK);
		assertNull(host.top());
	}
}
