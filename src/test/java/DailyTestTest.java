import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DailyTestTest {
	/** Today's test on day 0 is the Calendar activity (404): every row answered with the right weekday. */
	@Test
	public void dailyTestGivesTheDaysResultItsChartAndTheTrophiesUnlocks() {
		Phone.startToPlayerSlots();
		Phone.run(Phone.newPlayer("BO", 1));
		GameCanvas2 game = Phone.game();
		// Both start locked, so their unlock below comes from this test.
		assertTrue(!game.isActivityUnlocked(409) && !game.isActivityUnlocked(405));
		Phone.run("" + Phone.SELECT, "s700", "" + Phone.SELECT, "=14");
		ScreenController sc = game.activeScreen;
		assertTrue(sc instanceof CalendarScreen);
		Phone.waitFor(() -> sc.state == 15, 3000, "today's list");
		Phone.draw();
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> sc.state == 1, 3000, "the intro");
		Phone.playRight(sc);
		Phone.waitFor(() -> sc.state == 11, 4000, "the result");
		Phone.draw();
		assertEquals(12, sc.correctAnswers);
		// the day's result: table 73's cubic of the score, 20..80 (lower is better)
		int s = Phone.expectedScore(sc);
		// Integer arithmetic: s = 100 gives 37,365,300 / 1,000,000 = 37. s = 0 gives 80. 1000*s*s
		// overflows past s = 1465.
		int result = Math.max(20, Math.min(80, (1000 * s * s - 526347 * s + 80000000) / 1000000));
		assertEquals(result, game.dayRatings[0]);
		assertEquals(result, game.lastRating());
		// the chart of the results by day (statistics mode 63)
		Phone.run("" + Phone.SELECT);
		Phone.waitFor(() -> sc.state == 14, 2000, "the chart");
		Phone.draw();
		Object chart = Phone.field(sc, ScreenController.class, "chartView");
		// One day played gives one chart value, labelled day 1 for day index 0.
		assertArrayEquals(new int[] {result}, (int[]) Phone.field(chart, CalendarView.class, "dayValues"));
		assertArrayEquals(new int[] {1}, (int[]) Phone.field(chart, CalendarView.class, "dayNumbers"));
		// the first test and a result of 60 or less bring two trophies: activities 409 and 405
		Phone.run("" + Phone.SELECT);
		Phone.waitFor(() -> sc.state == 19, 2000, "the unlock text");
		Phone.draw();
		// Each unlocked name is followed by a newline.
		assertEquals("In Order\nSpot the Pair\n", game.messageText);
		Phone.run("" + Phone.SELECT, "=9", "s700");
		assertTrue(game.isActivityUnlocked(409) && game.isActivityUnlocked(405));
		// the practice grid now opens 409
		Phone.run("" + Phone.CLEAR, "s700");
		Phone.openPractice(409, false);
		assertTrue(game.activeScreen instanceof SequenceMatchScreen);
	}
}
