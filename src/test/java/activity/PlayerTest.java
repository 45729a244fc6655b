/*
 * Checks the video player screen, which is opened with course, lesson and video numbers as intent
 * extras. The tests cover the address it plays, what follows the end of a clip, its remote keys,
 * and two ways of failing. play() opens the screen and waits until the media player exists and is
 * playing, which the key and end-of-clip tests need first. The failure tests open the screen
 * directly, because in them playback never starts.
 */
package activity;

import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_ENTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.view.ViewGroup;

import common.GlobalData;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The player. */
public class PlayerTest extends AppTest {

	private PlayerActivity play(int cno, int lid, int vid) {
		PlayerActivity p = (PlayerActivity) host.open(intent(PlayerActivity.class, "course_no", cno, "lid", lid, "vid", vid));
		// Checking mMediaPlayer for null first keeps isPlaying from being called before the player
		// is created.
		host.waitFor(() -> p.mMediaPlayer != null && p.mMediaPlayer.isPlaying());
		return p;
	}

	@Test
	public void playsTheServersAddressThenOpensTheChallengeExam() {
		host.media(5000);
		PlayerActivity p = play(3, 45, 3);
		// The expected address is built from the lid and vid extras, 45 and 3, and the device
		// uuid: video/45_3.mp4?uuid=<uuid>.
		String url = host.server.url() + "video/45_3.mp4?uuid=" + GlobalData.myuuid;
		assertEquals(DataSource.toDataSource(host.app, Uri.parse(url)), shadowOf(p.mMediaPlayer).getDataSource());
		// No global progress dialog may still be showing once playback has begun.
		assertFalse(GlobalData.gProgress != null && GlobalData.gProgress.isShowing());
		// At 5.1 s the 5000 ms clip is over but the player stays on top; its last-added child view
		// must carry this colour.
		host.advance(5100);
		assertTrue(host.top() instanceof PlayerActivity);
		ViewGroup screen = (ViewGroup) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("#1f7a6a", color(screen.getChildAt(screen.getChildCount() - 1)));
		// A further 5.1 s later the exam screen replaces the player with exam type 2, course 3 and
		// question 1.
		host.advance(5100);
		assertTrue(host.top() instanceof ExamActivity);
		assertEquals(2, extra("exam_type"));
		assertEquals(3, extra("course_no"));
		assertEquals(1, extra("question_no"));
	}

	@Test
	public void enterPausesAndResumesRightSeeksUpRaisesTheVolume() {
		// A 600000 ms clip keeps the end far away while the test seeks.
		host.media(600000);
		PlayerActivity p = play(1, 45, 1);
		host.key(KEYCODE_ENTER);
		assertFalse(p.mMediaPlayer.isPlaying());
		assertEquals(1f, host.find("tag_video_6").getAlpha(), 0.01);
		host.key(KEYCODE_ENTER);
		assertTrue(p.mMediaPlayer.isPlaying());
		int before = p.mMediaPlayer.getCurrentPosition();
		host.key(KEYCODE_DPAD_RIGHT);
		host.advance(1000);
		// Right does not seek at once: 1000 ms later the position is still below before + 20000,
		// and 300 ms after that it lies in [before + 20000, before + 40000).
		assertTrue(p.mMediaPlayer.getCurrentPosition() < before + 20000);
		host.advance(300);
		int after = p.mMediaPlayer.getCurrentPosition();
		assertTrue(after >= before + 20000 && after < before + 40000);
		AudioManager am = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		host.key(KEYCODE_DPAD_UP);
		// Up raises STREAM_MUSIC by exactly one step and shows tag_volume_1, which is fully hidden
		// again 3500 ms later.
		assertEquals(volume + 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(1f, host.find("tag_volume_1").getAlpha(), 0.01);
		host.advance(3500);
		assertEquals(0f, host.find("tag_volume_1").getAlpha(), 0.01);
	}

	@Test
	public void videoThatCannotLoadToastsAndClosesThePlayer() {
		host.open(intent(PlayerActivity.class, "course_no", 1, "lid", 45, "vid", 1));
		// No clip length is given here, and the player ends with no screen left and a toast
		// containing 视频无法播放.
		host.waitFor(() -> host.top() == null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("视频无法播放"));
	}

	@Test
	public void unknownLessonShowsTheDialogWhoseButtonClosesThePlayer() {
		// vid 9 with lid 45 leads to an alert dialog instead of playback, and its positive button
		// closes the player.
		host.open(intent(PlayerActivity.class, "course_no", 1, "lid", 45, "vid", 9));
		host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getTitle().toString().contains("找不到本集视频地址"));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle() runs what the click posted before the test checks that no screen is left.
		host.idle();
		assertNull(host.top());
	}
}
