/*
 * Records every MediaPlayer Robolectric creates and checks the background track. It must play on
 * the home screen, be created only once across screens, not be playing on the video player screen,
 * not be created while switched off, and play again once switched back on.
 */
package activity;

import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_ENTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.cheerz.cziptv_swmf4.R;

import common.SWMF;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The background music. */
public class BgmTest extends AppTest {
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	private long music() {
		// Counts players created for R.raw.bgm, so a count of 1 shows that later screens reused
		// the shared player.
		return players.stream().filter(p -> p.getSourceResId() == R.raw.bgm).count();
	}

	private boolean playing() {
		return players.stream().anyMatch(p -> p.getSourceResId() == R.raw.bgm && p.isReallyPlaying());
	}

	@Test
	public void playsOnResumeOnceStopsForTheVideoAndNotWhileSwitchedOff() {
		host.media(60000);
		// The listener is set before home opens so that the first player is recorded.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		host.open(HomeActivity.class);
		assertTrue(playing());
		host.key(KEYCODE_DPAD_DOWN);
		host.key(KEYCODE_ENTER);
		assertTrue(host.top() instanceof VideoCatalogActivity);
		assertEquals(1, music());
		host.key(KEYCODE_ENTER);
		assertTrue(host.top() instanceof PlayerActivity);
		assertTrue(!playing());
		SWMF.setIntValueByKey(host.app, "bgmsoundstop", 1);
		host.open(HelpActivity.class);
		// With bgmsoundstop at 1 the count stays 1, so opening the help screen created no new
		// player.
		assertEquals(1, music());
		SWMF.setIntValueByKey(host.app, "bgmsoundstop", 0);
		host.open(KnowledgeActivity.class);
		assertTrue(playing());
	}
}
