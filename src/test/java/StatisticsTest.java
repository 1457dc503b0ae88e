import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class StatisticsTest {
	private static int mode(Object view) {
		return (Integer) Phone.field(view, CalendarView.class, "mode");
	}

	@Test
	public void tabsShowTheSlotsSavedDaysAndBackReturnsToTheMenu() {
		Phone.startToPlayerSlots();
		Phone.run(Phone.newPlayer("BO", 1));
		GameCanvas2 game = Phone.game();
		// today's test gives day 1 its result
		Phone.run("" + Phone.SELECT, "s700", "" + Phone.SELECT, "=14");
		ScreenController sc = game.activeScreen;
		Phone.waitFor(() -> sc.state == 15, 3000, "today's list");
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> sc.state == 1, 3000, "the intro");
		Phone.playRight(sc);
		int result = game.dayRatings[0];
		Phone.run("" + Phone.SELECT, "s300", "" + Phone.SELECT, "s300", "" + Phone.SELECT, "=9", "s700");
		// close the Training box, Progress tab, "Calendar & graphs"
		Phone.run("" + Phone.CLEAR, "s700", "" + Phone.DOWN, "" + Phone.SELECT, "s700", "" + Phone.SELECT, "=15");
		Object view = Phone.field(game, GameCanvas2.class, "calendarView");
		assertEquals(60, mode(view));
		Phone.draw();
		// right moves through the five tabs, left goes back
		Phone.press(Phone.RIGHT);
		assertEquals(61, mode(view));
		Phone.draw();
		Phone.press(Phone.RIGHT);
		assertEquals(62, mode(view));
		assertEquals(Calendar.getInstance().get(Calendar.MONTH), Phone.field(view, CalendarView.class, "month"));
		// down shows the next month, up this one again
		Phone.press(Phone.DOWN);
		assertEquals((Calendar.getInstance().get(Calendar.MONTH) + 1) % 12, Phone.field(view, CalendarView.class, "month"));
		Phone.draw();
		Phone.press(Phone.UP);
		assertEquals(Calendar.getInstance().get(Calendar.MONTH), Phone.field(view, CalendarView.class, "month"));
		Phone.press(Phone.RIGHT);
		assertEquals(63, mode(view));
		// the results by day: day 1's test
		assertArrayEquals(new int[] {result}, (int[]) Phone.field(view, CalendarView.class, "dayValues"));
		Phone.draw();
		Phone.press(Phone.RIGHT);
		assertEquals(64, mode(view));
		// the unlocked activities: the first four and the two of the test's trophies
		assertEquals(6, Phone.field(view, CalendarView.class, "itemCount"));
		Phone.draw();
		Phone.press(Phone.LEFT);
		assertEquals(63, mode(view));
		Phone.run("" + Phone.CLEAR, "=9");
		Phone.draw();
	}
}
