import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrainingDayTest {
	@Test
	public void threeActivitiesWithTheContinuePromptThenTheDaysSummaryChartsAndTrophy() {
		Phone.startToPlayerSlots();
		Phone.run(Phone.newPlayer("BO", 1));
		GameCanvas2 game = Phone.game();
		// Copied before play, so the order checked below is the one offered at the start.
		int[] choices = game.dailyChoices.clone();
		Phone.run("" + Phone.SELECT, "s700", "" + Phone.DOWN, "" + Phone.SELECT, "=12");
		ScreenController sc = game.activeScreen;
		Phone.waitFor(() -> sc.state == 15, 3000, "today's list");
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> sc.state == 1, 3000, "the intro");
		for (int i = 0; i < 3; i++) {
			// Captured per round, since activeScreen moves to the next activity after the prompt.
			ScreenController screen = game.activeScreen;
			assertEquals(choices[i], GameCanvas2.screenId);
			Phone.playRight(screen);
			assertEquals(i + 1, game.getTodayCount());
			Phone.press(Phone.SELECT);
			if (i < 2) {
				// "Continue with the next exercise?" - yes: the next one opens at its intro
				Phone.waitFor(() -> screen.state == 23, 3000, "the prompt");
				Phone.draw();
				Phone.press(Phone.SELECT);
				// Requiring a different screen object as well as state 1 keeps the finished
				// activity from passing the check.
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
		assertTrue(game.isActivityUnlocked(406));
		Phone.waitForState(9, 3000);
	}
}
