/*
 * Reloads a player saved earlier and checks that today's three choices match the log, are unlocked
 * and distinct, and that the test is 404.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class DailyChoiceTest {
	@Test
	public void todaysThreeAreUnlockedDistinctAndKeptOnReloadWithinTheHour() {
		String log = Phone.earlierSession(Phone.newPlayer("BO", 1));
		Phone.startToPlayerSlots();
		Phone.run("" + Phone.SELECT, "=27");
		GameCanvas2 game = Phone.game();
		int[] choices = game.dailyChoices;
		assertTrue(log, log.contains("choices " + Arrays.toString(choices) + " test " + game.dailyTestId));
		for (int i = 0; i < 3; i++) {
			assertTrue(game.isActivityUnlocked(choices[i]));
			// Comparing each with the next, wrapping at 3, covers all three pairs.
			assertNotEquals(choices[i], choices[(i + 1) % 3]);
		}
		// day 0 takes the first of the unlocked test activities 404, 407, 408
		assertEquals(404, game.dailyTestId);
	}
}
