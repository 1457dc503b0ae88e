import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EquationPuzzleScreenTest {
	@Test
	public void practiceGamePlaysAllPuzzlesToItsRatingAndBackToTheMenu() throws Exception {
		ScreenController sc = Phone.practice(401);
		Phone.run("" + Phone.SELECT);
		Phone.waitFor(() -> Phone.game().activeScreen.state == 3, 3000, "the help pages");
		Phone.draw();
		Phone.press(Phone.RIGHT); // the worked answer
		Phone.sleep(2500);
		Phone.draw();
		Phone.press(Phone.SELECT);

		// ten puzzles: the first answered right, the second wrong, the rest right
		for (int round = 0; round < 10; round++) {
			Phone.waitFor(() -> sc.state == 8, 8000, "puzzle " + (round + 1));
			Phone.draw();
			// results[2] is the digit answer; (answer + 1) % 10 is always a different digit.
			int answer = ((int[]) Phone.field(sc, EquationPuzzleScreen.class, "results"))[2];
			Phone.press('0' + (round == 1 ? (answer + 1) % 10 : answer));
			Phone.waitFor(() -> sc.state != 8, 2000, "the result");
			assertEquals(round == 1 ? 0 : 1, sc.lastOutcome);
			Phone.draw();
		}
		Phone.waitForScore(sc, 10, 100000);
		// Nine of the ten puzzles are answered right.
		assertEquals(9, sc.correctAnswers);
		assertTrue(sc.penalty > 0 && sc.penalty < 10 * 10000);
		// practice sets no record (addFlag of kind 3): select goes straight to the menu
		assertFalse((Boolean) Phone.field(sc, ScreenController.class, "newUnlocks"));
		Phone.leaveRating(sc);
	}
}
