/*
 * Creates a player, changes player and checks that the names and a held image survive. It then
 * deletes the player and checks that its name and record store BC3_1 are gone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ChangeDeletePlayerTest {
	/**
	 * listRecordStores returns null when the suite owns no store, so that case counts as absent.
	 */
	private static boolean hasStore(String name) {
		String[] stores = RecordStore.listRecordStores();
		return stores != null && Arrays.asList(stores).contains(name);
	}

	@Test
	public void changePlayerKeepsTheSlotAndDeletePlayerEmptiesIt() {
		Phone.startToPlayerSlots();
		Phone.run(Phone.newPlayer("BO", 1));
		assertTrue(hasStore("BC3_1"));
		// Options tab, "Change player", "Yes"
		Phone.run("" + Phone.DOWN, "" + Phone.DOWN, "" + Phone.SELECT, "s700", "" + Phone.DOWN, "" + Phone.SELECT, "s700", "" + Phone.DOWN);
		// the title's bottom image was released when the title ended: its slot now holds an image of the menu's
		Object[] images = (Object[]) Phone.field(Phone.game(), ResourceCanvas.class, "images");
		int bottomSlot = (Integer) Phone.field(Phone.game(), GameCanvas2.class, "bottomImage");
		// Taken before confirming, so assertSame can show that the change keeps this very object
		// in the slot.
		Object held = images[bottomSlot];
		assertNotNull(held);
		Phone.run("" + Phone.SELECT, "=19");
		assertSame(held, images[bottomSlot]);
		// Changing player keeps the saved name in its place.
		assertArrayEquals(new String[] {"BO", null, null}, Phone.game().playerNames);
		Phone.run("" + Phone.SELECT, "=27");
		Phone.draw();
		Phone.run("" + Phone.SELECT, "=9");
		// Options tab, "Delete player", "Yes"
		Phone.run("" + Phone.DOWN, "" + Phone.DOWN, "" + Phone.SELECT, "s700", "" + Phone.DOWN, "" + Phone.DOWN, "" + Phone.SELECT, "s700", "" + Phone.DOWN, "" + Phone.SELECT, "=19");
		// Deleting empties the name list and removes the player's record store.
		assertArrayEquals(new String[] {null, null, null}, Phone.game().playerNames);
		assertFalse(hasStore("BC3_1"));
		Phone.draw();
	}
}
