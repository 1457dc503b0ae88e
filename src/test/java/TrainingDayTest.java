import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrainingDayTest {
	/** The key that answers the current round right, in the four activities unlocked at first. */
	private static int answer(ScreenController sc) {
		if (sc instanceof EquationPuzzleScreen)
			return '0' + ((int[]) Phone.field(sc, EquationPuzzleScreen.class, "results"))[2];
		if (sc instanceof DigitRollScreen)
			return '0' + (Integer) Phone.field(sc, DigitRollScreen.class, "targetDigit");
		if (sc instanceof TileGridScreen) {
			int[][] data = (int[][]) Phone.field(sc, TileGridScreen.class, "tileData");
			return "8246".charAt(data[(Integer) Phone.field(sc, TileGridScreen.class, "targetIndex")][0]);
		}
		int[] order = ((int[][]) Phone.field(sc, CalendarScreen.class, "choiceOrder"))[(Integer) Phone.field(sc, CalendarScreen.class, "selectedRow")];
		int slot = 0;
		while (order[slot] != 0)
			slot++;
		return '1' + slot;
	}

	/** Plays every round right, up to the result lines (SHOW_SCORE). */
	private static void play(ScreenController sc) {
		Phone.toPlay();
		while (sc.state != 11) {
			Phone.waitFor(() -> sc.state == 8 || sc.state == 11, 40000, "a round");
			// DigitRoll takes keys only once its answer box shows: the key is pressed until the round ends
			if (sc.state == 8)
				Phone.press(answer(sc));
		}
		assertEquals(sc.maxLevel, sc.level);
		Phone.draw();
	}

	@Test
	public void threeActivitiesWithTheContinuePromptThenTheDaysSummaryChartsAndTrophy() {
		Phone.startToPlayerSlots();
		Phone.run(Phone.newPlayer("BO", 1));
		GameCanvas2 game = Phone.game();
		int[] choices = game.dailyChoices.clone();
		Phone.run("" + Phone.SELECT, "s700", "" + Phone.DOWN, "" + Phone.SELECT, "=12");
		ScreenController sc = game.activeScreen;
		Phone.waitFor(() -> sc.state == 15, 3000, "today's list");
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> sc.state == 1, 3000, "the intro");
		for (int i = 0; i < 3; i++) {
			ScreenController screen = game.activeScreen;
			assertEquals(choices[i], GameCanvas2.screenId);
			play(screen);
			assertEquals(i + 1, game.getTodayCount());
			Phone.press(Phone.SELECT);
			if (i < 2) {
				// "Continue with the next exercise?" - yes: the next one opens at its intro
				Phone.waitFor(() -> screen.state == 23, 3000, "the prompt");
				Phone.draw();
				Phone.press(Phone.SELECT);
				Phone.waitFor(() -> game.activeScreen != screen && game.activeScreen.state == 1, 5000, "the next activity");
			}
		}
		ScreenController last = game.activeScreen;
		// the day's summary, the stats, then the calendar, graph and profile views
		int[] states = {21, 22, 16, 17, 18, 19};
		for (int state : states) {
			Phone.waitFor(() -> last.state == state, 3000, "screen state " + state);
			Phone.draw();
			Phone.press(Phone.SELECT);
		}
		// a completed training day brings a trophy: activity 406
		assertEquals("Dial Memory\n", game.messageText);
		assertTrue(game.isStatAvailable(406));
		Phone.waitForState(9, 3000);
	}
}
