import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayerSlotsTest {
	@Test
	public void newPlayerIsNamedAcceptedGivenAnIconAndSaved() {
		Phone.startToPlayerSlots();
		Phone.run("" + Phone.SELECT, "=22", "" + Phone.SELECT, "=23");
		// back on an empty name returns to the welcome
		Phone.run("" + Phone.CLEAR, "=22", "" + Phone.SELECT, "=23", "t:BOX", "" + Phone.CLEAR);
		// RIGHT picks the second icon.
		Phone.run("" + Phone.SELECT, "=24", "" + Phone.SELECT, "=46", "" + Phone.RIGHT, "" + Phone.SELECT, "=9");
		assertArrayEquals(new String[] {"BO", null, null}, Phone.game().playerNames);
		// the training box draws its cursor with the arrow images that state 46 released
		Phone.press(Phone.SELECT);
		// The box takes time to open before it is drawn.
		Phone.sleep(600);
		Phone.draw();
		assertEquals(3, Phone.game().dailyChoices.length);
	}
}
