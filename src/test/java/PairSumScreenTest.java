import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PairSumScreenTest {
	@Test
	public void practiceGamePlaysToItsRatingAndBackToTheMenu() throws Exception {
		ScreenController sc = Phone.practice(400);
		Phone.run("" + Phone.SELECT);
		Phone.waitFor(() -> Phone.game().activeScreen.state == 3, 3000, "the help pages");
		Phone.sleep(2000); // a demo pair or two
		Phone.draw();
		Phone.run("" + Phone.SELECT);
		Phone.waitFor(() -> Phone.game().activeScreen.state == 8, 8000, "play");
		Phone.draw();

		// one pair adding up to 11, one that does not, then right pairs until the three boards end
		int right = 0;
		boolean wrongDone = false;
		// States from 10 on are the end of the boards, so the loop also stops if the last answer
		// ends them.
		while (sc.state < 10) {
			Phone.waitFor(() -> sc.state == 8 || sc.state >= 10, 5000, "a board to answer");
			if (sc.state >= 10)
				break;
			// The one wrong pair is played right after the first right one, so correctAnswers must
			// count right pairs only.
			boolean wrong = right == 1 && !wrongDone;
			int[] pair = pair(sc, !wrong);
			// With two tiles left, no pair misses 11, so a right pair is played and the wrong one
			// waits for a later board.
			if (pair == null) { // two tiles left that add up to 11
				wrong = false;
				pair = pair(sc, true);
			}
			// Labels are 0-based: label 0 is key 1.
			Phone.press('1' + pair[0]);
			Phone.press('1' + pair[1]);
			if (wrong) {
				wrongDone = true;
				Phone.waitFor(() -> sc.state == 7 || sc.state == 8, 2000, "the cross");
				Phone.draw();
			} else {
				right++;
				Phone.draw();
			}
		}
		// Pair sum has 27 rounds and a 75000 ms time limit.
		Phone.waitForScore(sc, 27, 75000);
		assertEquals(right, sc.correctAnswers);
		assertEquals(0, sc.penalty); // the boards ended before the 75 s timer
		// practice sets no record (addFlag of kind 3): select goes straight to the menu
		assertFalse((Boolean) Phone.field(sc, ScreenController.class, "newUnlocks"));
		Phone.leaveRating(sc);
	}

	/** Labels (0-based) of an exposed pair adding up to 11 (sum11) or not, or null. */
	private static int[] pair(ScreenController sc, boolean sum11) {
		int[][] tiles = (int[][]) Phone.field(sc, PairSumScreen.class, "tiles");
		int[][] cellPos = (int[][]) Phone.field(sc, PairSumScreen.class, "cellPos");
		int n = (Integer) Phone.field(sc, PairSumScreen.class, "cellCount");
		for (int i = 0; i < n; i++)
			for (int j = i + 1; j < n; j++)
				if ((tiles[cellPos[i][0]][cellPos[i][1]] + tiles[cellPos[j][0]][cellPos[j][1]] == 11) == sum11)
					return new int[] {i, j};
		return null;
	}
}
