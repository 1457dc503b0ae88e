/*
 * Plays practice activity 402 for ten rounds: the first right, the second left to time out and the
 * rest wrong. It then checks one right answer, the penalty range and that select goes straight
 * back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DigitRollScreenTest {
	@Test
	public void practiceGamePlaysTenRoundsToItsRatingAndBackToTheMenu() throws Exception {
		ScreenController sc = Phone.practice(402);
		Phone.run("" + Phone.SELECT);
		Phone.waitFor(() -> Phone.game().activeScreen.state == 3, 3000, "the help pages");
		Phone.sleep(2000); // the demo's digits fly in
		Phone.draw();
		Phone.press(Phone.SELECT);

		// round 1 right, round 2 left to time out, the rest wrong, keyed on 0 1 3 7 9 first
		int[] wrongKeys = {0, 1, 3, 7, 9, 2, 4, 5, 6, 8};
		// w indexes wrongKeys modulo 10 and carries over from round to round.
		int w = 0;
		for (int round = 0; round < 10; round++) {
			int r = round;
			// r is a per-round copy so the lambdas can capture it.
			Phone.waitFor(() -> sc.state == 8 && (int) Phone.field(sc, DigitRollScreen.class, "stage") == r, 8000, "round " + (round + 1));
			Phone.waitFor(() -> (boolean) Phone.field(sc, DigitRollScreen.class, "answerRevealed") || (boolean) Phone.call(sc, DigitRollScreen.class, "lastTileInside"), 40000, "the answer box");
			Phone.draw();
			int target = (int) Phone.field(sc, DigitRollScreen.class, "targetDigit");
			assertTrue(target >= 0 && target <= 9);
			if (round == 1) {
				Phone.waitFor(() -> sc.state == 6, 8000, "the time-out");
				// A time-out gives outcome 0, as a wrong key does.
				assertEquals(0, sc.lastOutcome);
				Phone.draw();
				continue;
			}
			int key = target;
			if (round > 0) {
				// Keys equal to the target are skipped; with target 0 and w at 0 the key becomes 1
				// and w ends at 2.
				while (wrongKeys[w % 10] == target)
					w++;
				key = wrongKeys[w++ % 10];
			}
			Phone.press('0' + key);
			Phone.waitFor(() -> sc.state != 8, 2000, "the result");
			// The pressed digit must reach the screen as its guess.
			assertEquals(key, (int) Phone.field(sc, DigitRollScreen.class, "guessDigit"));
			assertEquals(round == 0 ? 1 : 0, sc.lastOutcome);
			Phone.draw();
		}
		Phone.waitForScore(sc, 10, 60000);
		assertEquals(1, sc.correctAnswers);
		assertTrue("penalty " + sc.penalty, sc.penalty >= 6000 && sc.penalty < 10 * 6000);
		// practice sets no record (addFlag of kind 3): select goes straight to the menu
		assertFalse((Boolean) Phone.field(sc, ScreenController.class, "newUnlocks"));
		Phone.leaveRating(sc);
	}
}
