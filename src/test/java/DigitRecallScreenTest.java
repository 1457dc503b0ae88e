import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DigitRecallScreenTest {
	@Test
	public void practicePlaysTenRoundsToTheScoreAndBackToTheMenu() throws Exception {
		ScreenController sc = Phone.practice(407);
		// the help pages: page 1 shows the demo's missing digit in the slot
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> sc.state == 3, 3000, "the help pages");
		Phone.draw();
		Phone.press(Phone.RIGHT);
		Phone.waitFor(() -> Phone.game().pageIndex == 1, 2000, "the second help page");
		Phone.draw();
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> sc.state >= 4, 6000, "play");
		for (int round = 0; round < 10; round++) {
			final int r = round;
			Phone.waitFor(() -> sc.state == 8, 3000, "the choices of round " + r);
			Phone.draw();
			int target = (int) Phone.field(sc, DigitRecallScreen.class, "target");
			int[] choices = (int[]) Phone.field(sc, DigitRecallScreen.class, "choices");
			assertEquals(round < 7 ? 9 : 12, choices.length);
			for (int c : choices)
				assertTrue("target " + target + " among the choices", c != target);
			// the first round is answered right, the others wrong
			Phone.press('0' + (round == 0 ? target : (target + 1) % 10));
			Phone.waitFor(() -> sc.state == 6, 2000, "the result of round " + r);
			Phone.draw();
			assertEquals(1, sc.level);
		}
		Phone.waitForScore(sc, 10, 60000);
		assertTrue("penalty " + sc.penalty, sc.penalty > 0 && sc.penalty < 10 * 3000);
		Phone.leaveRating(sc);
	}
}
