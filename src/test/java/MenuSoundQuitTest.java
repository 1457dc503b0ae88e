import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MenuSoundQuitTest {
	@Test
	public void soundRowsToggleTheMusicAndQuitEndsTheMidlet() {
		Phone.startToPlayerSlots();
		Phone.run(Phone.newPlayer("BO", 1));
		// Options tab, "Sound", "Off": the list goes back to the Options box
		Phone.run("" + Phone.DOWN, "" + Phone.DOWN, "" + Phone.SELECT, "s700", "" + Phone.SELECT, "s700", "" + Phone.SELECT, "s700");
		// The first row of the Sound box turns the music off.
		assertEquals(false, Phone.game().soundEnabled);
		// Reopening Sound and taking its second row turns the music on again.
		Phone.run("" + Phone.SELECT, "s700", "" + Phone.DOWN, "" + Phone.SELECT, "s700");
		assertEquals(true, Phone.game().soundEnabled);
		// close the box; back on the tabs opens "Quit?": "No" returns to the tabs
		Phone.run("" + Phone.CLEAR, "s700", "" + Phone.CLEAR, "s300", "" + Phone.SELECT, "s300");
		assertEquals(9, ResourceCanvas.runFlags);
		Phone.draw();
		Phone.run("" + Phone.CLEAR, "s300", "" + Phone.DOWN, "" + Phone.SELECT, "quit");
		// The MIDlet's end clears GameMidlet.canvas, so a later Phone.start in this JVM starts a
		// new one.
		assertNull(GameMidlet.canvas);
	}
}
