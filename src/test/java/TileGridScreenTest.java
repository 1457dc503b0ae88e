import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class TileGridScreenTest {
	@Test
	public void practicePlaysSixteenMazesToTheScoreAndBackToTheMenu() throws Exception {
		Phone.startToPlayerSlots(true);
		Phone.run(Phone.newPlayer("BO", 1));
		Phone.openPractice(408, false);
		Phone.draw();
		Phone.toPlay();
		ScreenController sc = Phone.game().activeScreen;
		Field dataField = TileGridScreen.class.getDeclaredField("tileData");
		Field targetField = TileGridScreen.class.getDeclaredField("targetIndex");
		dataField.setAccessible(true);
		targetField.setAccessible(true);
		// exit 0 bottom, 1 top, 2 left, 3 right: the digit keys 8 2 4 6 and the arrows
		int[] digits = {'8', '2', '4', '6'};
		int[] arrows = {Phone.DOWN, Phone.UP, Phone.LEFT, Phone.RIGHT};
		int penaltyBefore = 0;
		for (int maze = 0; maze < 16; maze++) {
			final int m = maze;
			Phone.waitFor(() -> sc.state == 8, 5000, "maze " + m);
			Phone.draw();
			int exit = ((int[][]) dataField.get(sc))[targetField.getInt(sc)][0];
			if (maze == 0)
				Phone.press(digits[exit]);
			else if (maze > 1)
				Phone.press(arrows[(exit + 1) % 4]);
			// maze 1 is left to time out after 8 s
			Phone.waitFor(() -> sc.state == 6, 10000, "the result of maze " + m);
			Phone.draw();
			assertEquals(maze == 0 ? 1 : 0, sc.counter);
			assertEquals(1, sc.level);
			if (maze == 1)
				assertTrue("timed-out penalty " + (sc.penalty - penaltyBefore), sc.penalty - penaltyBefore >= 8000);
			else
				assertTrue("penalty " + (sc.penalty - penaltyBefore), sc.penalty - penaltyBefore < 8000);
			penaltyBefore = sc.penalty;
		}
		Phone.waitFor(() -> sc.state == 11, 4000, "the score");
		Phone.draw();
		assertEquals(16, sc.maxLevel);
		assertEquals(128000, sc.timeLimit);
		int rating = rating(score(sc.level, sc.maxLevel, sc.timeLimit, sc.penalty, 20));
		assertEquals(rating, Phone.game().getLevel(8));
		// the rating rolls for 2 s, then select leaves (through the new-record page if there is one)
		Field animating = ScreenController.class.getDeclaredField("animating");
		animating.setAccessible(true);
		Phone.waitFor(() -> {
			try {
				return animating.getBoolean(sc);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}, 5000, "the rating");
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
