import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashSoundQuestionAndTitleLeadToThePlayerSlots() {
		Phone.start();
		// Splash state 1, then 50, then the sound question, state 4, in that order.
		Phone.waitForState(1, 5000);
		Phone.waitForState(50, 6000);
		Phone.waitForState(4, 6000);
		// the sound question: select answers "On", the first row
		Phone.press(Phone.SELECT);
		Phone.waitForState(8, 5000);
		assertEquals(true, ((GameCanvas2) GameMidlet.canvas).soundEnabled);
		assertEquals("Brain Training", ((GameCanvas2) GameMidlet.canvas).gameTitle);
		// About reads the version through the MIDlet that GameLauncher hands on
		assertEquals("1.0.0", ((GameCanvas2) GameMidlet.canvas).getProp("MIDlet-Version"));
		Phone.press(Phone.SELECT);
		Phone.waitForState(19, 5000);
		assertNotNull(((GameCanvas2) GameMidlet.canvas).playerNames);
	}
}
