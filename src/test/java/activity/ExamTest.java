/*
 * Tests the exam catalog and the exam screen. Stored StarCountN values colour the catalog's stars,
 * and Enter opens ExamActivity for the focused course at question 1. A right answer on the first
 * try stores ScoreC<course>Q<question> and StarCount<course> and moves on once the effect sound
 * ends. A wrong try first forfeits the star, and answering the last question opens the success
 * screen.
 */
package activity;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_ENTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import common.SWMF;

import java.util.Arrays;

import org.junit.Test;

/** The exam catalog and the exam. */
public class ExamTest extends AppTest {
	/**
	 * Colours sampled at the middle of a star's picture by AppTest.color.
	 */
	static final String EARNED = "#ffcc00", NOT_EARNED = "#8a8a8a";

	private Activity exam(int type, int cno, int qno, int stars) {
		return host.open(intent(ExamActivity.class, "exam_type", type, "course_no", cno, "question_no", qno, "star_count", stars));
	}

	private View option(int no) {
		return host.find("tag_no_" + no);
	}

	@Test
	public void catalogDrawsStoredStarsAndEnterStartsTheFocusedCourse() {
		SWMF.setIntValueByKey(host.app, "StarCount2", 2);
		host.open(ExamCatalogActivity.class);
		// Course N's stars appear as star(3(N-1)) to star(3(N-1)+2): StarCount2 = 2 lights star3
		// and star4 and leaves star5 grey, while course 1's star0 stays grey.
		assertEquals(NOT_EARNED, color(host.find("star0")));
		assertEquals(EARNED, color(host.find("star3")));
		assertEquals(EARNED, color(host.find("star4")));
		assertEquals(NOT_EARNED, color(host.find("star5")));
		host.key(KEYCODE_DPAD_RIGHT);
		host.key(KEYCODE_ENTER);
		assertTrue(host.top() instanceof ExamActivity);
		assertEquals(2, extra("course_no"));
		assertEquals(1, extra("question_no"));
		assertEquals(1, extra("exam_type"));
		SWMF.setIntValueByKey(host.app, "StarCount1", 3);
		// Going back resumes the catalog, which redraws from stored values, so StarCount1 = 3 now
		// lights star0.
		host.key(KEYCODE_BACK);
		assertTrue(host.top() instanceof ExamCatalogActivity);
		assertEquals(EARNED, color(host.find("star0")));
	}

	@Test
	public void rightOnTheFirstTryEarnsAStarAndGoesOnWhenTheSoundEnds() {
		// Sounds last 1000 ms, so the question stays on screen until they end.
		host.media(1000);
		Activity q1 = exam(1, 4, 1, 0);
		option(1).performClick();
		// The screen stays until the sound ends, yet the score and star are stored at once.
		assertSame(q1, host.top());
		assertEquals(1, SWMF.getIntValueByKey(host.app, "ScoreC4Q1"));
		assertEquals(1, SWMF.getIntValueByKey(host.app, "StarCount4"));
		host.advance(1100);
		assertNotSame(q1, host.top());
		assertEquals(2, extra("question_no"));
		assertEquals(1, extra("star_count"));
		assertEquals(4, extra("course_no"));
	}

	@Test
	public void wrongThenRightEarnsNoStar() {
		Activity q2 = exam(1, 4, 2, 1);
		// Option 3 is wrong and option 1 is right in this course's data.
		option(3).performClick();
		host.idle();
		assertSame(q2, host.top());
		option(1).performClick();
		host.idle();
		assertEquals(3, extra("question_no"));
		assertEquals(1, extra("star_count"));
		// After a wrong first try the right answer moves on but stores nothing.
		assertEquals(0, SWMF.getIntValueByKey(host.app, "ScoreC4Q2"));
		assertEquals(0, SWMF.getIntValueByKey(host.app, "StarCount4"));
	}

	@Test
	public void keysPickTheOptionUnderTheBorderAndTheLastQuestionOpensSuccess() {
		exam(2, 4, 3, 2);
		float x = option(1).getX() + option(1).getLayoutParams().width / 2f;
		// Finds which of the four border centres option 1 sits at and presses right that many
		// times, so the test does not depend on where the option is placed.
		int index = Arrays.asList(354f, 586f, 808f, 1033f).indexOf((float) Math.round(x));
		for (int i = 0; i < index; i++) {
			host.key(KEYCODE_DPAD_RIGHT);
		}
		host.key(KEYCODE_ENTER);
		assertTrue(host.top() instanceof ExamSuccActivity);
		// The first-try answer on the last question raises the passed count from 2 to 3.
		assertEquals(3, extra("star_count"));
		assertEquals(2, extra("exam_type"));
		assertEquals(4, extra("course_no"));
	}

	@Test
	public void backLeavesTheExam() {
		exam(1, 1, 1, 0);
		host.key(KEYCODE_BACK);
		assertNull(host.top());
	}
}
