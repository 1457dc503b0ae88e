import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class SavedPlayerTest {
	@Test
	public void quitAndStartAgainShowsTheSameNameIconDaysAndRating() throws Exception {
		// create a player with icon 2, then quit through the menu: back on the tabs, "Yes"
		String[] player = Phone.newPlayer("BO", 2);
		String[] script = new String[player.length + 4];
		System.arraycopy(player, 0, script, 0, player.length);
		System.arraycopy(new String[] {"" + Phone.CLEAR, "" + Phone.DOWN, "" + Phone.SELECT, "quit"}, 0, script, player.length, 4);
		// The player is made in another JVM, so this one can only see it through the record store.
		Phone.earlierSession(script);

		Phone.startToPlayerSlots();
		GameCanvas2 game = Phone.game();
		assertArrayEquals(new String[] {"BO", null, null}, game.playerNames);
		Field variant = GameCanvas2.class.getDeclaredField("slotVariant");
		variant.setAccessible(true);
		// Icon 2 is saved as variant 1.
		assertEquals(1, ((int[]) variant.get(game))[0]);
		// A new player's first day is not shifted.
		assertEquals(0, game.shiftedDays[0]);
		// no test taken yet: rating 0
		assertEquals(0, game.lastRating());
		Phone.draw();
	}
}
