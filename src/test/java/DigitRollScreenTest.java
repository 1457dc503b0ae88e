import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class DigitRollScreenTest {
	@Test
	public void practiceGamePlaysTenRoundsToItsRatingAndBackToTheMenu() throws Exception {
		Phone.startToPlayerSlots(true);
		Phone.run(Phone.newPlayer("BO", 1));
		Phone.openPractice(402, false);
		Phone.draw();
		Phone.run("" + Phone.SELECT);
		Phone.waitFor(() -> Phone.game().activeScreen.state == 3, 3000, "the help pages");
		Phone.sleep(2000); // the demo's digits fly in
		Phone.draw();
		Phone.press(Phone.SELECT);
		ScreenController sc = Phone.game().activeScreen;
		Method boxShown = DigitRollScreen.class.getDeclaredMethod("getRating");
		boxShown.setAccessible(true);

		// round 1 right, round 2 left to time out, the rest wrong, keyed on 0 1 3 7 9 first
		int[] wrongKeys = {0, 1, 3, 7, 9, 2, 4, 5, 6, 8};
		int w = 0;
		for (int round = 0; round < 10; round++) {
			int r = round;
			Phone.waitFor(() -> sc.state == 8 && (int) get(sc, "stage") == r, 8000, "round " + (round + 1));
			Phone.waitFor(() -> (boolean) get(sc, "answerRevealed") || invoke(boxShown, sc), 40000, "the answer box");
			Phone.draw();
			int target = (int) get(sc, "targetDigit");
			assertTrue(target >= 0 && target <= 9);
			if (round == 1) {
				Phone.waitFor(() -> sc.state == 6, 8000, "the time-out");
				assertEquals(0, sc.counter);
				Phone.draw();
				continue;
			}
			int key = target;
			if (round > 0) {
				while (wrongKeys[w % 10] == target)
					w++;
				key = wrongKeys[w++ % 10];
			}
			Phone.press('0' + key);
			Phone.waitFor(() -> sc.state != 8, 2000, "the result");
			assertEquals(key, (int) get(sc, "guessDigit"));
			assertEquals(round == 0 ? 1 : 0, sc.counter);
			Phone.draw();
		}
		Phone.waitFor(() -> sc.state == 11, 3000, "the rating");
		assertEquals(1, sc.level);
		assertEquals(10, sc.maxLevel);
		assertEquals(60000, sc.timeLimit);
		assertTrue("penalty " + sc.penalty, sc.penalty >= 6000 && sc.penalty < 10 * 6000);
		int timeLeft = Math.max(0, sc.timeLimit - sc.penalty);
		int score = Math.min(167, (100 * sc.level * 10 / sc.maxLevel + 9) / 10
			+ (66 * (timeLeft / 100) * sc.level * 10 / (sc.timeLimit / 100) / sc.maxLevel + 9) / 10
			+ (20 * sc.level * 10 / sc.maxLevel + 9) / 10);
		assertEquals(rating(score), Phone.game().getLevel(2));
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

	private static boolean invoke(Method m, Object o) {
		try {
			return (boolean) m.invoke(o);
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
