import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class MathQuizScreenTest {
	@Test
	public void practiceGamePlaysFiftyProblemsToItsRatingAndBackToTheMenu() throws Exception {
		Phone.startToPlayerSlots(true);
		Phone.run(Phone.newPlayer("BO", 1));
		Phone.openPractice(403, false);
		Phone.draw();
		Phone.run("" + Phone.SELECT);
		Phone.waitFor(() -> Phone.game().activeScreen.state == 3, 3000, "the help pages");
		Phone.sleep(2500); // the demo answers a problem and scrolls
		Phone.draw();
		Phone.press(Phone.SELECT);
		ScreenController sc = Phone.game().activeScreen;
		int[][] slots = (int[][]) get(sc, "slots");
		int[][] answers = (int[][]) get(sc, "answers");

		// problem 1 right, problem 2 left to time out, the rest wrong at the first key, keyed on 0 1 3 7 9 first
		int[] wrongKeys = {0, 1, 3, 7, 9, 2, 4, 5, 6, 8};
		int w = 0;
		for (int row = 0; row < 50; row++) {
			int r = row;
			Phone.waitFor(() -> sc.state == 8 && (int) get(sc, "currentRow") == r, 8000, "problem " + (row + 1));
			Phone.draw();
			int answer = slots[row][2];
			if (row == 1) {
				Phone.waitFor(() -> slots[r][4] == 2, 10000, "the time-out");
				Phone.draw();
				continue;
			}
			int key = answer >= 10 ? answer / 10 : answer;
			if (row == 0) {
				if (answer >= 10)
					Phone.press('0' + key);
				key = answer % 10;
			} else {
				while (wrongKeys[w % 10] == key)
					w++;
				key = wrongKeys[w++ % 10];
			}
			Phone.press('0' + key);
			Phone.waitFor(() -> slots[r][4] == 1, 2000, "the result");
			assertEquals(key, answers[row][answer >= 10 && row == 0 ? 1 : 0]); // the key reached the screen
			assertEquals(1, sc.level);
			Phone.draw();
		}
		Phone.waitFor(() -> sc.state == 11, 4000, "the rating");
		assertEquals(1, sc.level);
		assertEquals(50, sc.maxLevel);
		assertEquals(400000, sc.timeLimit);
		assertTrue("penalty " + sc.penalty, sc.penalty >= 8000 && sc.penalty < 50 * 8000);
		int timeLeft = Math.max(0, sc.timeLimit - sc.penalty);
		int score = Math.min(167, (100 * sc.level * 10 / sc.maxLevel + 9) / 10
			+ (66 * (timeLeft / 100) * sc.level * 10 / (sc.timeLimit / 100) / sc.maxLevel + 9) / 10
			+ (20 * sc.level * 10 / sc.maxLevel + 9) / 10);
		assertEquals(rating(score), Phone.game().getLevel(3));
		Phone.draw();
		Phone.waitFor(() -> (boolean) get(sc, ScreenController.class, "animating"), 5000, "the gauge");
		Phone.draw();
		Phone.press(Phone.SELECT);
		Phone.waitForState(9, 3000);
		Phone.draw();
	}

	private static Object get(Object o, String name) {
		return get(o, o.getClass(), name);
	}

	private static Object get(Object o, Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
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
