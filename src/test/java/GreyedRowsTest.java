import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GreyedRowsTest {
	/** From today's list: intro, help pages, confirm (the day's flag is set), then stop and leave. */
	private static void startAndStop() {
		Phone.waitFor(() -> Phone.game().activeScreen.state == 15, 3000, "today's list");
		// Intro, help, confirm, then CLEAR stops play at state 20.
		Phone.run("" + Phone.SELECT, "s300", "" + Phone.SELECT, "s300", "" + Phone.SELECT, "s300", "" + Phone.CLEAR, "s300");
		assertEquals(20, Phone.game().activeScreen.state);
		Phone.run("" + Phone.SELECT, "=9", "s700");
	}

	@Test
	public void testAndTrainingRowsAreGreyedOnceDoneToday() {
		Phone.startToPlayerSlots();
		Phone.run(Phone.newPlayer("BO", 1));
		Phone.run("" + Phone.SELECT, "s700", "" + Phone.SELECT, "=14");
		startAndStop();
		// The stopped test still counts as today's test.
		assertEquals(1, Phone.game().getCount(2));
		Phone.press(Phone.SELECT);
		Phone.sleep(400);
		// Selecting the greyed row starts nothing: no screen opens and runFlags stays 9.
		assertEquals(9, ResourceCanvas.runFlags);
		assertNull(Phone.game().activeScreen);
		Phone.draw();
		// the menu reopens at the row last selected
		Phone.press(Phone.DOWN);
		for (int i = 0; i < 3; i++) {
			Phone.run("" + Phone.SELECT, "=12");
			// the three daily choices open in turn
			assertEquals(Phone.game().dailyChoices[i], GameCanvas2.screenId);
			startAndStop();
		}
		// All three daily trainings count as done today.
		assertEquals(3, Phone.game().getTodayCount());
		Phone.press(Phone.SELECT);
		Phone.sleep(400);
		assertEquals(9, ResourceCanvas.runFlags);
		assertNull(Phone.game().activeScreen);
	}
}
