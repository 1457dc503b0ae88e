import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DialMemoryScreenTest {
	// the key of each direction index: 0 left, 1 right, 2 up, 3 down
	private static final int[] KEYS = {'4', '6', '2', '8'};

	@Test
	public void practicePlaysEightRoundsToTheScoreAndBackToTheMenu() throws Exception {
		ScreenController sc = Phone.practice(406);
		// the help pages: page 0 shows the targets, page 1 the arrow cross with the demo's picks
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> sc.state == 3, 3000, "the help pages");
		Phone.draw();
		Phone.press(Phone.RIGHT);
		Phone.waitFor(() -> GameCanvas2.demoStep == 2, 4000, "the demo's picks");
		Phone.draw();
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> sc.state >= 4, 6000, "play");
		for (int round = 0; round < 8; round++) {
			final int r = round;
			Phone.waitFor(() -> sc.state == 5, 3000, "the targets of round " + r);
			Phone.draw();
			Phone.waitFor(() -> sc.state == 8, 5000, "the choices of round " + r);
			Phone.draw();
			if (round == 0) {
				// the arrow cross draws the images the arrow slots hold
				GameCanvas2 game = Phone.game();
				assertArrow(game, game.leftArrow, 75);
				assertArrow(game, game.rightArrow, 77);
				assertArrow(game, game.upArrow, 79);
				assertArrow(game, game.downArrow, 81);
			}
			int a = (int) Phone.field(sc, DialMemoryScreen.class, "firstAnswer"), b = (int) Phone.field(sc, DialMemoryScreen.class, "secondAnswer");
			// Rounds 0 to 2 have no second target (-1). From round 3 there is one, distinct from
			// the first.
			assertEquals(round < 3 ? -1 : b, b);
			assertTrue(round < 3 || b >= 0 && b != a);
			if (round == 0) {
				Phone.press(KEYS[a]);
			} else {
				// a direction holding no target ends the round wrong at once
				int wrong = 0;
				// At most two of four directions hold a target, so this stops at index 2 at most.
				while (wrong == a || wrong == b)
					wrong++;
				Phone.press(KEYS[wrong]);
			}
			Phone.waitFor(() -> sc.state == 6, 2000, "the result of round " + r);
			Phone.draw();
			// Only round 0 is answered right, so the count stays 1.
			assertEquals(1, sc.correctAnswers);
		}
		Phone.waitForScore(sc, 8, 48000);
		// The penalty must stay below 3000 for each of the eight rounds.
		assertTrue("penalty " + sc.penalty, sc.penalty > 0 && sc.penalty < 8 * 3000);
		Phone.leaveRating(sc);
	}

	private static void assertArrow(GameCanvas2 game, int slot, int imageId) {
		assertTrue("arrow " + imageId + " loaded", ((Object[]) Phone.field(game, ResourceCanvas.class, "images"))[slot] != null);
		// imageKeys holds two ints per slot, with the image id at slot × 2.
		assertEquals(imageId, ((int[]) Phone.field(game, ResourceCanvas.class, "imageKeys"))[slot << 1]);
	}
}
