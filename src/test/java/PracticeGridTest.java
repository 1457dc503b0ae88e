import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PracticeGridTest {
	@Test
	public void lockedCellsRefuseSelectAndAnUnlockedOneOpensItsActivityInPractice() {
		Phone.startToPlayerSlots();
		Phone.run(Phone.newPlayer("BO", 1));
		// Training tab, "Practice": the grid; cell 400 is locked at first
		Phone.run("" + Phone.SELECT, "s700", "" + Phone.DOWN, "" + Phone.DOWN, "" + Phone.SELECT, "s700");
		// Select on locked cell 400 opens nothing: still state 9 and no active screen.
		Phone.press(Phone.SELECT);
		Phone.sleep(500);
		assertEquals(9, ResourceCanvas.runFlags);
		assertNull(Phone.game().activeScreen);
		Phone.draw();
		// cell 404 (below 400), "Mode?", "Advanced"
		Phone.run("" + Phone.DOWN, "" + Phone.SELECT, "s700", "" + Phone.DOWN, "" + Phone.SELECT, "=11");
		assertTrue(Phone.game().activeScreen instanceof CalendarScreen);
		assertEquals(404, GameCanvas2.screenId);
		// playMode 1 is the "Advanced" choice.
		assertEquals(1, Phone.game().activeScreen.playMode);
		// practice starts at the intro (training and the test start at today's list)
		Phone.waitFor(() -> Phone.game().activeScreen.state == 1, 3000, "the intro");
		Phone.draw();
		// back on the intro returns to the menu, which reopens at the grid
		Phone.run("" + Phone.CLEAR, "=9", "s700");
		Phone.draw();
		// The grid's cursor is still on 404, so select there and in the Mode box opens the same
		// activity.
		Phone.run("" + Phone.SELECT, "s700", "" + Phone.SELECT, "=11");
		assertEquals(404, GameCanvas2.screenId);
	}
}
