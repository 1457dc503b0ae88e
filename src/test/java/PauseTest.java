import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
	private static int pauseState() throws Exception {
		Field f = GameCanvas2.class.getDeclaredField("pauseState");
		f.setAccessible(true);
		return f.getInt(Phone.game());
	}

	/** The phone pauses the MIDlet (a call, say) and resumes it. */
	private static void pauseAndResume() throws Exception {
		// The MIDlet is paused and started through MicroEmulator, as the phone would; the sleeps
		// give the game's thread time to react.
		MIDletBridge.getMIDletAccess().pauseApp();
		Phone.sleep(300);
		MIDletBridge.getMIDletAccess().startApp();
		Phone.sleep(300);
	}

	@Test
	public void pauseShowsTheMessageUntilAKeyAndStopsAnActivity() throws Exception {
		Phone.startToPlayerSlots();
		Phone.run(Phone.newPlayer("BO", 1));
		pauseAndResume();
		// pauseState 1: the pause message shows over the menu.
		assertEquals(1, pauseState());
		Phone.draw();
		// the first key only dismisses the message: the menu does not open the Training box
		Phone.press(Phone.SELECT);
		assertEquals(0, pauseState());
		Phone.openPractice(404, false);
		Phone.toPlay();
		pauseAndResume();
		// the round is stopped: WARN with string 219 (practice)
		assertEquals(20, Phone.game().activeScreen.state);
		// pauseState 2: the message over a stopped activity.
		assertEquals(2, pauseState());
		Phone.draw();
		Phone.press(Phone.SELECT);
		// After the message, select on the warning leaves the activity: state 9 and no active
		// screen.
		Phone.run("" + Phone.SELECT, "=9");
		assertNull(Phone.game().activeScreen);
	}
}
