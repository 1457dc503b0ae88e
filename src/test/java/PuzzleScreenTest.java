import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class PuzzleScreenTest {
	@Test
	public void practicePlaysTenQuestionsToTheScoreAndBackToTheMenu() throws Exception {
		Phone.startToPlayerSlots(true);
		Phone.run(Phone.newPlayer("BO", 1));
		Phone.openPractice(405, false);
		Phone.draw();
		ScreenController sc = Phone.game().activeScreen;
		// the help pages over the demo: page 1 shows the solution
		Phone.run("" + Phone.SELECT, "s300");
		Phone.waitFor(() -> sc.state == 3, 3000, "the help pages");
		Phone.draw();
		Phone.press(Phone.RIGHT);
		assertEquals(1, Phone.game().pageIndex);
		Phone.draw();
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> sc.state >= 4, 6000, "play");
		Field waitingField = PuzzleScreen.class.getDeclaredField("waiting");
		Field cellsField = PuzzleScreen.class.getDeclaredField("cells");
		Field targetField = PuzzleScreen.class.getDeclaredField("target");
		waitingField.setAccessible(true);
		cellsField.setAccessible(true);
		targetField.setAccessible(true);
		for (int question = 0; question < 10; question++) {
			final int q = question;
			Phone.waitFor(() -> sc.state == 8, 4000, "question " + q);
			Phone.draw();
			Phone.waitFor(() -> !waiting(waitingField, sc), 3000, "the pictures of question " + q);
			Phone.draw();
			byte[] cells = (byte[]) cellsField.get(sc);
			int target = targetField.getInt(sc);
			if (question == 0) {
				// both cells of the repeated picture (keys 1-9 in reading order)
				for (int i = 0; i < 9; i++)
					if (cells[i] == target)
						Phone.press('1' + i);
			} else {
				// a cell that does not hold it
				int i = 0;
				while (cells[i] == target)
					i++;
				Phone.press('1' + i);
			}
			Phone.waitFor(() -> sc.state == 6 || sc.state >= 10, 2000, "the result of question " + q);
			if (sc.state == 6)
				Phone.draw();
			assertEquals(1, sc.level);
		}
		Phone.waitFor(() -> sc.state == 11, 3000, "the score");
		Phone.draw();
		assertEquals(10, sc.maxLevel);
		assertEquals(80000, sc.timeLimit);
		assertTrue("penalty " + sc.penalty, sc.penalty > 0 && sc.penalty < 10 * 8000);
		int rating = rating(score(sc.level, sc.maxLevel, sc.timeLimit, sc.penalty, 20));
		assertEquals(rating, Phone.game().getLevel(5));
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

	private static boolean waiting(Field f, ScreenController sc) {
		try {
			return f.getBoolean(sc);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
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
