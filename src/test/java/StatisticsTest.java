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
		// dayRatings[0] is day 1's result.
		int result = game.dayRatings[0];
		// Three selects lead from the score back to the menu, state 9.
		Phone.run("" + Phone.SELECT, "s300", "" + Phone.SELECT, "s300", "" + Phone.SELECT, "=9", "s700");
		// close the Training box, Progress tab, "Calendar & graphs"
		Phone.run("" + Phone.CLEAR, "s700", "" + Phone.DOWN, "" + Phone.SELECT, "s700", "" + Phone.SELECT, "=15");
		Object view = Phone.field(game, GameCanvas2.class, "calendarView");
		// Modes 60 to 64 are the five tabs in order.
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
		// The month after December (11) is January (0).
		assertEquals((Calendar.getInstance().get(Calendar.MONTH) + 1) % 12, Phone.field(view, CalendarView.class, "month"));
		Phone.draw();
		Phone.press(Phone.UP);
		assertEquals(Calendar.getInstance().get(Calendar.MONTH), Phone.field(view, CalendarView.class, "month"));
		// the next leap February has a cell for the 29th: each column holds its cells, their borders
		// shared; looked at beside the cells' left edge, clear of the day numbers, and the content
		// box's top and bottom edges are of the same grey
		for (int i = 0; i < 60 && !((Integer) Phone.field(view, CalendarView.class, "month") == 1 && (Integer) Phone.field(view, CalendarView.class, "year") % 4 == 0); i++)
			Phone.press(Phone.DOWN);
		javax.microedition.lcdui.Image screen = Phone.draw();
		// cells counts the blank cells before day 1 plus the 29 days; cellWidth is contentWidth /
		// 7.5, e.g. 120 gives 16.
		int cells = 29 + game.firstWeekday, cellWidth = (Integer) Phone.field(view, CalendarView.class, "contentWidth") * 10 / 75;
		for (int col = 0; col < 7; col++) {
			// A quarter of a cell plus one pixel in from each column's left edge.
			int x = (Integer) Phone.field(view, CalendarView.class, "contentX") + cellWidth * col + (cellWidth >> 2) + 1;
			// Rows in a column are (cells - col + 6) / 7, each with a shared border and one more,
			// plus the box's two edges: 32 cells, column 0 gives 5 + 1 + 2 = 8.
			assertEquals("borders of column " + col, (cells - col + 6) / 7 + 1 + 2, Phone.runs(screen, 0xBCBCBC, x, 0, 0, 1));
		}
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

		// two weeks of results: the graph opens at its second page, and back on the first page its
		// base is that of the first page's first day
		game.dayIndex = 13;
		for (int d = 0; d <= 13; d++)
			game.daySpeed[d] = 100;
		Phone.run("" + Phone.SELECT, "s700", "" + Phone.SELECT, "=15", "" + Phone.RIGHT);
		view = Phone.field(game, GameCanvas2.class, "calendarView");
		assertEquals(61, mode(view));
		// Seven days to a page: offset 7 is the second page.
		assertEquals(7, Phone.field(view, CalendarView.class, "pageOffset"));
		Phone.press(Phone.UP);
		assertEquals(0, Phone.field(view, CalendarView.class, "pageOffset"));
		int[] a = (int[]) Phone.field(view, CalendarView.class, "speedSeries"), b = (int[]) Phone.field(view, CalendarView.class, "memorySeries"),
			c = (int[]) Phone.field(view, CalendarView.class, "logicSeries");
		// The largest first-day value less 25, rounded down to tens and never below 0: a speed of
		// 100 gives 70.
		assertEquals(Math.max(0, (Math.max(a[0], Math.max(b[0], c[0])) - 25) / 10 * 10), Phone.field(view, CalendarView.class, "graphBase"));
		Phone.draw();
	}
}
