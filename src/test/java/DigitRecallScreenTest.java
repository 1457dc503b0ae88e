import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class DigitRecallScreenTest {
	@Test
	public void practicePlaysTenRoundsToTheScoreAndBackToTheMenu() throws Exception {
		Phone.startToPlayerSlots(true);
		Phone.run(Phone.newPlayer("BO", 1));
		Phone.openPractice(407, false);
		Phone.draw();
		ScreenController sc = Phone.game().activeScreen;
		// the help pages: page 1 shows the demo's missing digit in the slot
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> sc.state == 3, 3000, "the help pages");
		Phone.draw();
		Phone.press(Phone.RIGHT);
		Phone.waitFor(() -> Phone.game().pageIndex == 1, 2000, "the second help page");
		Phone.draw();
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> sc.state >= 4, 6000, "play");
		Field targetField = DigitRecallScreen.class.getDeclaredField("target");
		Field choicesField = DigitRecallScreen.class.getDeclaredField("choices");
		targetField.setAccessible(true);
		choicesField.setAccessible(true);
		for (int round = 0; round < 10; round++) {
			final int r = round;
			Phone.waitFor(() -> sc.state == 8, 3000, "the choices of round " + r);
			Phone.draw();
			int target = targetField.getInt(sc);
			int[] choices = (int[]) choicesField.get(sc);
			assertEquals(round < 7 ? 9 : 12, choices.length);
			for (int c : choices)
				assertTrue("target " + target + " among the choices", c != target);
			// the first round is answered right, the others wrong
			Phone.press('0' + (round == 0 ? target : (target + 1) % 10));
			Phone.waitFor(() -> sc.state == 6, 2000, "the result of round " + r);
			Phone.draw();
			assertEquals(1, sc.level);
		}
		Phone.waitFor(() -> sc.state == 11, 3000, "the score");
		Phone.draw();
		assertEquals(10, sc.maxLevel);
		assertEquals(60000, sc.timeLimit);
		assertTrue("penalty " + sc.penalty, sc.penalty > 0 && sc.penalty < 10 * 3000);
		int rating = rating(score(sc.level, sc.maxLevel, sc.timeLimit, sc.penalty, 20));
		assertEquals(rating, Phone.game().getLevel(7));
		// the rating rolls for 2 s, then select leaves (through the new-record page if there is one)
		Phone.sleep(2500);
		Phone.draw();
		Phone.press(Phone.SELECT);
		if (ResourceCanvas.runFlags != 9 && Phone.game().activeScreen != null && Phone.game().activeScreen.state == 19) {
			Phone.draw();
			Phone.press(Phone.SELECT);
		}
		Phone.waitForState(9, 3000);
		Phone.draw();
	}

	static int score(int level, int maxLevel, int timeLimit, int penalty, int bonus) {
		int timeLeft = Math.max(0, timeLimit - penalty);
		int score = (100 * level * 10 / maxLevel + 9) / 10
			+ (66 * (timeLeft / 100) * level * 10 / (timeLimit / 100) / maxLevel + 9) / 10
			+ (bonus * level * 10 / maxLevel + 9) / 10;
		return Math.min(score, 167);
	}

	static int rating(int score) {
		int[] bands = {49, 64, 79, 89, 104, 119, 129, 139, 144, 149, 154};
		int r = 1;
		for (int b : bands)
			if (score > b)
				r++;
		return r;
	}
}
