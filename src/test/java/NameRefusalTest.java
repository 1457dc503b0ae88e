import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameRefusalTest {
	@Test
	public void emptyDuplicateAndReservedNamesAreRefused() {
		Phone.startToPlayerSlots();
		Phone.run(Phone.newPlayer("BO", 1));
		// Options, "Change player", "Yes", then the second slot
		Phone.run("" + Phone.DOWN, "" + Phone.DOWN, "" + Phone.SELECT, "s700", "" + Phone.DOWN, "" + Phone.SELECT, "s700", "" + Phone.DOWN, "" + Phone.SELECT, "=19");
		Phone.run("" + Phone.DOWN, "" + Phone.SELECT, "=22", "" + Phone.SELECT, "=23");
		// Select on the empty name stays in state 23: the name is not taken.
		Phone.press(Phone.SELECT);
		assertEquals(23, ResourceCanvas.runFlags);
		// the first player's name: string 220, only back works
		Phone.run("t:BO", "" + Phone.SELECT, "=41");
		Phone.draw();
		// Select on this refusal does nothing; only back leaves it.
		Phone.press(Phone.SELECT);
		assertEquals(41, ResourceCanvas.runFlags);
		Phone.run("" + Phone.CLEAR, "=23");
		// a name of table 74: string 221, select does not accept it
		Phone.run("t:ADMIN", "" + Phone.SELECT, "=24");
		Phone.press(Phone.SELECT);
		assertEquals(24, ResourceCanvas.runFlags);
		Phone.run("" + Phone.CLEAR, "=23");
		// None of the refused names reached a slot, so only the first slot is filled.
		assertArrayEquals(new String[] {"BO", null, null}, Phone.game().playerNames);
	}
}
