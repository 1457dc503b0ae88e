/*
 * Plays the practice run of activity 408 through sixteen mazes, reading each maze's exit from the
 * screen's private fields, and checks the outcome, correct count and added penalty after each
 * maze.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TileGridScreenTest {
	@Test
	public void practicePlaysSixteenMazesToTheScoreAndBackToTheMenu() throws Exception {
		ScreenController sc = Phone.practice(408);
		Phone.toPlay();
		// exit 0 bottom, 1 top, 2 left, 3 right: the digit keys 8 2 4 6 and the arrows
		int[] digits = {'8', '2', '4', '6'};
		int[] arrows = {Phone.DOWN, Phone.UP, Phone.LEFT, Phone.RIGHT};
		int penaltyBefore = 0;
		for (int maze = 0; maze < 16; maze++) {
			final int m = maze;
			Phone.waitFor(() -> sc.state == 8, 5000, "maze " + m);
			Phone.draw();
			// Exit 2 (left) sends maze 0 to '4', correct; later mazes press arrows[3], RIGHT, a
			// wrong exit, so lastOutcome is 0 and correctAnswers stays 1.
			int exit = ((int[][]) Phone.field(sc, TileGridScreen.class, "tileData"))[(int) Phone.field(sc, TileGridScreen.class, "targetIndex")][0];
			if (maze == 0)
				Phone.press(digits[exit]);
			else if (maze > 1)
				Phone.press(arrows[(exit + 1) % 4]);
			// maze 1 is left to time out after 8 s
			Phone.waitFor(() -> sc.state == 6, 10000, "the result of maze " + m);
			Phone.draw();
			assertEquals(maze == 0 ? 1 : 0, sc.lastOutcome);
			assertEquals(1, sc.correctAnswers);
			if (maze == 1)
				assertTrue("timed-out penalty " + (sc.penalty - penaltyBefore), sc.penalty - penaltyBefore >= 8000);
			else
				assertTrue("penalty " + (sc.penalty - penaltyBefore), sc.penalty - penaltyBefore < 8000);
			// The penalty is cumulative, so each maze is judged by its difference.
			penaltyBefore = sc.penalty;
		}
		Phone.waitForScore(sc, 16, 128000);
		Phone.leaveRating(sc);
	}
}
