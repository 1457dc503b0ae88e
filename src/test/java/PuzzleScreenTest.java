import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PuzzleScreenTest {
	@Test
	public void practicePlaysTenQuestionsToTheScoreAndBackToTheMenu() throws Exception {
		ScreenController sc = Phone.practice(405);
		// The help page over the demo and its solution page are drawn on the way.
		Phone.toPlay(true);
		// question 1 is left to time out after 8 s, the others answered: the first right, the rest wrong
		int penaltyBefore = 0;
		for (int question = 0; question < 10; question++) {
			final int q = question;
			Phone.waitFor(() -> sc.state == 8, 4000, "question " + q);
			Phone.draw();
			// a time-out goes to the round result once: no question is skipped
			assertEquals(question, (int) Phone.field(sc, PuzzleScreen.class, "round"));
			// cells and target are read only once the pictures of the question are in.
			Phone.waitFor(() -> !(Boolean) Phone.field(sc, PuzzleScreen.class, "waiting"), 3000, "the pictures of question " + q);
			Phone.draw();
			byte[] cells = (byte[]) Phone.field(sc, PuzzleScreen.class, "cells");
			int target = (int) Phone.field(sc, PuzzleScreen.class, "target");
			if (question == 0) {
				// both cells of the repeated picture (keys 1-9 in reading order)
				for (int i = 0; i < 9; i++)
					if (cells[i] == target)
						Phone.press('1' + i);
			} else if (question > 1) {
				// a cell that does not hold it
				int i = 0;
				// Assumes some cell does not hold the target.
				while (cells[i] == target)
					i++;
				Phone.press('1' + i);
			}
			// Question 1 gets 10 s, longer than its 8 s time-out.
			Phone.waitFor(() -> sc.state == 6 || sc.state >= 10, question == 1 ? 10000 : 2000, "the result of question " + q);
			if (sc.state == 6)
				Phone.draw();
			// Only question 0 is answered right, so the count stays 1 throughout.
			assertEquals(1, sc.correctAnswers);
			if (question == 1) {
				assertEquals(0, sc.lastOutcome);
				// The time-out adds at least the 8000 ms it waited.
				assertTrue("timed-out penalty " + (sc.penalty - penaltyBefore), sc.penalty - penaltyBefore >= 8000);
			} else {
				assertTrue("penalty " + (sc.penalty - penaltyBefore), sc.penalty - penaltyBefore < 8000);
			}
			penaltyBefore = sc.penalty;
		}
		// This activity has 10 questions and an 80000 ms limit.
		Phone.waitForScore(sc, 10, 80000);
		// Every question added some penalty, but all of them together stayed below ten time-outs.
		assertTrue("penalty " + sc.penalty, sc.penalty > 0 && sc.penalty < 10 * 8000);
		Phone.leaveRating(sc);
	}
}
