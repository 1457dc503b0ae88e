import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class PairSumScreenTest {
	@Test
	public void practiceGamePlaysToItsRatingAndBackToTheMenu() throws Exception {
		Phone.startToPlayerSlots(true);
		Phone.run(Phone.newPlayer("BO", 1));
		Phone.openPractice(400, false);
		Phone.draw();
		Phone.run("" + Phone.SELECT);
		Phone.waitFor(() -> Phone.game().activeScreen.state == 3, 3000, "the help pages");
		Phone.sleep(2000); // a demo pair or two
		Phone.draw();
		Phone.run("" + Phone.SELECT);
		Phone.waitFor(() -> Phone.game().activeScreen.state == 8, 8000, "play");
		ScreenController sc = Phone.game().activeScreen;
		Phone.draw();

		// one pair adding up to 11, one that does not, then right pairs until the three boards end
		int right = 0;
		boolean wrongDone = false;
		while (sc.state < 10) {
			Phone.waitFor(() -> sc.state == 8 || sc.state >= 10, 5000, "a board to answer");
			if (sc.state >= 10)
				break;
			boolean wrong = right == 1 && !wrongDone;
			int[] pair = pair(sc, !wrong);
			if (pair == null) { // two tiles left that add up to 11
				wrong = false;
				pair = pair(sc, true);
			}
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
		Phone.waitFor(() -> sc.state == 11, 3000, "the rating");
		assertEquals(right, sc.level);
		assertEquals(0, sc.penalty); // the boards ended before the 75 s timer
		int timeLeft = Math.max(0, sc.timeLimit - sc.penalty);
		int score = Math.min(167, (100 * sc.level * 10 / sc.maxLevel + 9) / 10
			+ (66 * (timeLeft / 100) * sc.level * 10 / (sc.timeLimit / 100) / sc.maxLevel + 9) / 10
			+ (20 * sc.level * 10 / sc.maxLevel + 9) / 10);
		assertEquals(27, sc.maxLevel);
		assertEquals(75000, sc.timeLimit);
		assertEquals(rating(score), Phone.game().getLevel(0));
		Phone.draw();
		Field animating = ScreenController.class.getDeclaredField("animating");
		animating.setAccessible(true);
		Phone.waitFor(() -> get(animating, sc).equals(true), 5000, "the gauge");
		Phone.draw();
		Phone.press(Phone.SELECT);
		Phone.waitForState(9, 3000);
		Phone.draw();
	}

	/** Labels (0-based) of an exposed pair adding up to 11 (sum11) or not, or null. */
	private static int[] pair(ScreenController sc, boolean sum11) throws Exception {
		int[][] tiles = (int[][]) field(sc, "tiles");
		int[][] cellPos = (int[][]) field(sc, "cellPos");
		int n = (Integer) field(sc, "cellCount");
		for (int i = 0; i < n; i++)
			for (int j = i + 1; j < n; j++)
				if ((tiles[cellPos[i][0]][cellPos[i][1]] + tiles[cellPos[j][0]][cellPos[j][1]] == 11) == sum11)
					return new int[] {i, j};
		return null;
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static Object get(Field f, Object o) {
		try {
			return f.get(o);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static int rating(int s) {
		int[] bands = {49, 64, 79, 89, 104, 119, 129, 139, 144, 149, 154};
		for (int i = 0; i < bands.length; i++)
			if (s <= bands[i])
				return i + 1;
		return 12;
	}
}
