import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DailyEntriesTest {
	@Test
	public void trainingTestAndStatisticsRowsOpenTheirScreens() {
		Phone.startToPlayerSlots();
		Phone.run(Phone.newPlayer("BO", 1));
		GameCanvas2 game = Phone.game();
		// Training tab, "Daily training": the first of today's three, kind 0 (today's list first)
		Phone.run("" + Phone.SELECT, "s700", "" + Phone.DOWN, "" + Phone.SELECT, "=12");
		// The entry opens the first daily choice in play mode 0.
		assertEquals(game.dailyChoices[0], GameCanvas2.screenId);
		assertEquals(0, game.activeScreen.playMode);
		Phone.waitFor(() -> game.activeScreen.state == 15, 3000, "today's list");
		Phone.draw();
		Phone.run("" + Phone.CLEAR, "=9", "s700");
		// "Daily test": today's test activity, kind 2
		Phone.run("" + Phone.UP, "" + Phone.SELECT, "=14");
		assertEquals(game.dailyTestId, GameCanvas2.screenId);
		// The test opens today's test activity in play mode 2.
		assertEquals(2, game.activeScreen.playMode);
		Phone.waitFor(() -> game.activeScreen.state == 15, 3000, "today's list");
		Phone.run("" + Phone.CLEAR, "=9", "s700");
		// close the box, Progress tab, "Calendar & graphs": the statistics view
		Phone.run("" + Phone.CLEAR, "s700", "" + Phone.DOWN, "" + Phone.SELECT, "s700", "" + Phone.SELECT, "=15");
		Phone.draw();
	}
}
