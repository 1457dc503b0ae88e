import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathQuizScreenTest {
	@Test
	public void practiceGamePlaysFiftyProblemsToItsRatingAndBackToTheMenu() throws Exception {
		ScreenController sc = Phone.practice(403);
		Phone.run("" + Phone.SELECT);
		Phone.waitFor(() -> Phone.game().activeScreen.state == 3, 3000, "the help pages");
		Phone.sleep(2500); // the demo answers a problem and scrolls
		Phone.draw();
		Phone.press(Phone.SELECT);
		int[][] slots = (int[][]) Phone.field(sc, MathQuizScreen.class, "slots");
		int[][] answers = (int[][]) Phone.field(sc, MathQuizScreen.class, "answers");

		// problem 1 right, problem 2 left to time out, the rest wrong at the first key, keyed on 0 1 3 7 9 first
		int[] wrongKeys = {0, 1, 3, 7, 9, 2, 4, 5, 6, 8};
		int w = 0;
		for (int row = 0; row < 50; row++) {
			int r = row;
			Phone.waitFor(() -> sc.state == 8 && (int) Phone.field(sc, MathQuizScreen.class, "currentRow") == r, 8000, "problem " + (row + 1));
			Phone.draw();
			int answer = slots[row][2];
			if (row == 1) {
				// Column 4 of a row becomes 2 on a time-out and 1 once answered.
				Phone.waitFor(() -> slots[r][4] == 2, 10000, "the time-out");
				Phone.draw();
				continue;
			}
			// A two-digit answer takes its tens digit first. A wrong press is chosen to differ
			// from that first digit.
			int key = answer >= 10 ? answer / 10 : answer;
			if (row == 0) {
				if (answer >= 10)
					Phone.press('0' + key);
				key = answer % 10;
			} else {
				while (wrongKeys[w % 10] == key)
					w++;
				key = wrongKeys[w++ % 10];
			}
			Phone.press('0' + key);
			Phone.waitFor(() -> slots[r][4] == 1, 2000, "the result");
			// Row 0 with a two-digit answer holds its last key in column 1.
			assertEquals(key, answers[row][answer >= 10 && row == 0 ? 1 : 0]); // the key reached the screen
			assertEquals(1, sc.correctAnswers);
			Phone.draw();
		}
		Phone.waitForScore(sc, 50, 400000);
		assertEquals(1, sc.correctAnswers);
		// One timed-out problem plus 48 wrong ones keep the penalty between 8000 and 8000 per
		// problem.
		assertTrue("penalty " + sc.penalty, sc.penalty >= 8000 && sc.penalty < 50 * 8000);
		// practice sets no record (addFlag of kind 3): select goes straight to the menu
		assertFalse((Boolean) Phone.field(sc, ScreenController.class, "newUnlocks"));
		Phone.leaveRating(sc);
	}
}
