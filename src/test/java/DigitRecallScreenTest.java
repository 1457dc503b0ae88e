import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DigitRecallScreenTest {
	@Test
	public void practicePlaysTenRoundsToTheScoreAndBackToTheMenu() throws Exception {
		ScreenController sc = Phone.practice(407);
		// round k keys digit k, so the demo's digit tells which round it lays out
		int[] digits = (int[]) Phone.field(sc, DigitRecallScreen.class, "digits");
		// Set before the help pages start, so the demo uses these digits too.
		for (int i = 0; i < 10; i++)
			digits[i] = i;
		// the help pages: page 1 shows the demo's missing digit in the slot, that of a round from 4 to 9
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> sc.state == 3, 3000, "the help pages");
		int demoRound = (int) Phone.field(sc, DigitRecallScreen.class, "round");
		assertTrue("demo round " + demoRound, demoRound >= 4);
		// With digit k at index k, the missing digit equals the demo's round.
		assertEquals(demoRound, (int) Phone.field(sc, DigitRecallScreen.class, "target"));
		Phone.draw();
		Phone.press(Phone.RIGHT);
		Phone.waitFor(() -> Phone.game().pageIndex == 1, 2000, "the second help page");
		Phone.draw();
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> sc.state >= 4, 6000, "play");
		for (int round = 0; round < 10; round++) {
			final int r = round;
			Phone.waitFor(() -> sc.state == 8, 3000, "the choices of round " + r);
			javax.microedition.lcdui.Image screen = Phone.draw();
			int target = (int) Phone.field(sc, DigitRecallScreen.class, "target");
			int[] choices = (int[]) Phone.field(sc, DigitRecallScreen.class, "choices");
			// Rounds 0 to 6 offer 9 choices and later rounds 12.
			assertEquals(round < 7 ? 9 : 12, choices.length);
			// every choice is drawn: three rows of boxes, three columns for nine, four for twelve
			int size = GameCanvas2.palette.lineHeight << 1;
			int top = sc.offsetY + (sc.areaHeight - (size << 2)) / 3;
			for (int row = 0; row < 3; row++)
				assertEquals("boxes in row " + row, choices.length / 3, Phone.runs(screen, 0xC6DDED, 0, top + row * size + 1, 1, 0));
			for (int c : choices)
				assertTrue("target " + target + " among the choices", c != target);
			// the first round is answered right, the others wrong
			Phone.press('0' + (round == 0 ? target : (target + 1) % 10));
			Phone.waitFor(() -> sc.state == 6, 2000, "the result of round " + r);
			Phone.draw();
			assertEquals(1, sc.correctAnswers);
		}
		Phone.waitForScore(sc, 10, 60000);
		assertTrue("penalty " + sc.penalty, sc.penalty > 0 && sc.penalty < 10 * 3000);
		Phone.leaveRating(sc);
	}
}
