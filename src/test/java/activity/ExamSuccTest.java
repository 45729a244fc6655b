/*
 * Tests the exam end screen, opened with exam_type, course_no and star_count extras. Stars fly
 * into place before the focus border appears, and retry restarts the course. The second item
 * either closes the screen or opens the next course's video, depending on exam type, purchase
 * state, the last course and the network.
 */
package activity;

import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_ENTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import common.GlobalData;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The exam's end. */
public class ExamSuccTest extends AppTest {

	private void succ(int type, int cno, int stars) {
		host.open(intent(ExamSuccActivity.class, "exam_type", type, "course_no", cno, "star_count", stars));
	}

	/** the second item, Enter */
	private void next() {
		host.key(KEYCODE_DPAD_RIGHT);
		host.key(KEYCODE_ENTER);
	}

	@Test
	public void starsFlyInThenTheBorderAndRetryRestartsAtQuestionOne() {
		succ(1, 4, 2);
		// With 2 stars, star2 exists and star3 does not; the border appears only after the stars'
		// animation.
		assertNotNull(host.find("star2"));
		assertNull(host.find("star3"));
		assertNull(host.find("item_border"));
		host.advance(1500);
		// After 1500 ms star2 rests at (498, 177); in tests the screen is 1280x720, so design and
		// screen coordinates match.
		assertEquals(498, host.find("star2").getX(), 1);
		assertEquals(177, host.find("star2").getY(), 1);
		assertCentre(host.find("item_border"), 514, 587);
		host.key(KEYCODE_ENTER);
		assertTrue(host.top() instanceof ExamActivity);
		// Retry opens question 1 of the same course and type with the star count reset to 0.
		assertEquals(1, extra("question_no"));
		assertEquals(4, extra("course_no"));
		assertEquals(0, extra("star_count"));
		assertEquals(1, extra("exam_type"));
	}

	@Test
	public void practiceModeLeaves() {
		GlobalData.sBoughtAll = 1;
		// Type 1 leaves even when everything is bought.
		succ(1, 4, 0);
		next();
		assertNull(host.top());
	}

	@Test
	public void challengeModeOpensTheNextVideoWhenBought() {
		GlobalData.sBoughtAll = 1;
		host.media(60000);
		succ(2, 4, 0);
		next();
		assertTrue(host.top() instanceof PlayerActivity);
		// Type 2 on course 4 opens the video of course 5.
		assertEquals(5, extra("course_no"));
		assertEquals(45, extra("lid"));
		assertEquals(5, extra("vid"));
	}

	@Test
	public void challengeModeLeavesWhenNotBoughtOnTheLastCourseOrOffline() {
		succ(2, 4, 0);
		next();
		assertNull(host.top());
		GlobalData.sBoughtAll = 1;
		// Course 10 is the last of the ten courses Host sets up, so there is no next video to
		// open.
		succ(2, 10, 0);
		next();
		assertNull(host.top());
		// Offline, the screen closes with a toast instead of opening the video.
		host.network(-1);
		succ(2, 4, 0);
		next();
		assertNull(host.top());
		assertEquals("无法继续下一集视频 请检查WIFI网络", ShadowToast.getTextOfLatestToast());
	}
}
