import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoadPlayerTest {
	@Test
	public void selectingASavedPlayerLoadsItsSlotAndGreetsIt() {
		Phone.earlierSession(Phone.newPlayer("BO", 1));
		Phone.startToPlayerSlots();
		Phone.run("" + Phone.SELECT, "=27");
		GameCanvas2 game = Phone.game();
		// The one saved player sits in slot 0 on its first day.
		assertEquals(0, game.selectedSlot);
		assertEquals(0, game.dayIndex);
		// today's three activities were saved with the slot in the same hour
		assertEquals(3, game.dailyChoices.length);
		Phone.draw();
		Phone.run("" + Phone.SELECT, "=9");
		Phone.draw();
	}
}
