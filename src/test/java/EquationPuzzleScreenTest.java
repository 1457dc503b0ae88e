import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class EquationPuzzleScreenTest {
	@Test
	public void practiceGamePlaysAllPuzzlesToItsRatingAndBackToTheMenu() throws Exception {
		Phone.startToPlayerSlots(true);
		Phone.run(Phone.newPlayer("BO", 1));
		Phone.openPractice(401, false);
		Phone.draw();
		Phone.run("" + Phone.SELECT);
		Phone.waitFor(() -> Phone.game().activeScreen.state == 3, 3000, "the help pages");
		Phone.draw();
		Phone.press(Phone.RIGHT); // the worked answer
		Phone.sleep(2500);
		Phone.draw();
		Phone.press(Phone.SELECT);
		ScreenController sc = Phone.game().activeScreen;
		Field results = EquationPuzzleScreen.class.getDeclaredField("results");
		results.setAccessible(true);

		// ten puzzles: the first answered right, the second wrong, the rest right
		for (int round = 0; round < 10; round++) {
			Phone.waitFor(() -> sc.state == 8, 8000, "puzzle " + (round + 1));
			Phone.draw();
			int answer = ((int[]) results.get(sc))[2];
			Phone.press('0' + (round == 1 ? (answer + 1) % 10 : answer));
			Phone.waitFor(() -> sc.state != 8, 2000, "the result");
			assertEquals(round == 1 ? 0 : 1, sc.counter);
			Phone.draw();
		}
		Phone.waitFor(() -> sc.state == 11, 3000, "the rating");
		assertEquals(9, sc.level);
		assertEquals(10, sc.maxLevel);
		assertEquals(100000, sc.timeLimit);
		assertTrue(sc.penalty > 0 && sc.penalty < 10 * 10000);
		int timeLeft = Math.max(0, sc.timeLimit - sc.penalty);
		int score = Math.min(167, (100 * sc.level * 10 / sc.maxLevel + 9) / 10
			+ (66 * (timeLeft / 100) * sc.level * 10 / (sc.timeLimit / 100) / sc.maxLevel + 9) / 10
			+ (20 * sc.level * 10 / sc.maxLevel + 9) / 10);
		assertEquals(rating(score), Phone.game().getLevel(1));
		Phone.draw();
		Field animating = ScreenController.class.getDeclaredField("animating");
		animating.setAccessible(true);
		Phone.waitFor(() -> {
			try {
				return animating.getBoolean(sc);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}, 5000, "the gauge");
		Phone.draw();
		Phone.press(Phone.SELECT);
		Phone.waitForState(9, 3000);
		Phone.draw();
	}

	private static int rating(int s) {
		int[] bands = {49, 64, 79, 89, 104, 119, 129, 139, 144, 149, 154};
		for (int i = 0; i < bands.length; i++)
			if (s <= bands[i])
				return i + 1;
		return 12;
	}
}
