/*
 * Plays the practice run of activity 404 through twelve rows, answering only the first right, then
 * checks the penalty and leaves the rating.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CalendarScreenTest {
	@Test
	public void practicePlaysTwelveRowsToTheScoreAndBackToTheMenu() throws Exception {
		ScreenController sc = Phone.practice(404);
		Phone.toPlay(true);
		for (int row = 0; row < 12; row++) {
			final int r = row;
			Phone.waitFor(() -> sc.state == 5 || sc.state == 8, 6000, "row " + r);
			Phone.draw();
			Phone.waitFor(() -> sc.state == 8, 5000, "the choices of row " + r);
			Phone.draw();
			assertEquals(row, (int) Phone.field(sc, CalendarScreen.class, "selectedRow"));
			// choice 0 is the right weekday; its slot answers right, another slot wrong
			int[] order = ((int[][]) Phone.field(sc, CalendarScreen.class, "choiceOrder"))[row];
			int slot = 0;
			// Row 0 stops at the slot holding choice 0 and later rows at the first slot holding
			// another choice; order {2,0,1} gives slot 1 for row 0 and slot 0 after.
			while ((order[slot] == 0) != (row == 0))
				slot++;
			Phone.press('1' + slot);
			Phone.waitFor(() -> sc.state == 6 || sc.state == 10 || sc.state == 11, 2000, "the result of row " + r);
			if (sc.state == 6)
				Phone.draw();
			// Only row 0 is right, so the count stays 1.
			assertEquals(1, sc.correctAnswers);
		}
		Phone.waitForScore(sc, 12, 72000);
		assertTrue("penalty " + sc.penalty, sc.penalty > 0 && sc.penalty < 12 * 6000);
		Phone.leaveRating(sc);
	}
}
