import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SequenceMatchScreenTest {
	@Test
	public void practicePlaysTenRoundsToTheScoreAndBackToTheMenu() throws Exception {
		ScreenController sc = Phone.practice(409);
		Phone.toPlay();
		int penaltyBefore = 0;
		for (int round = 0; round < 10; round++) {
			final int r = round;
			Phone.waitFor(() -> sc.state == 8, 5000, "round " + r);
			Phone.draw();
			// order maps each grid cell to its index in values; the cells are picked by values' order
			int[] order = (int[]) Phone.field(sc, SequenceMatchScreen.class, "order");
			int[] cellOf = new int[9];
			for (int cell = 0; cell < 9; cell++)
				cellOf[order[cell]] = cell;
			if (round == 1) {
				// a wrong pick (the second value first) only flashes; the round then times out after 10 s
				Phone.press('1' + cellOf[1]);
				Phone.draw();
			} else {
				// a wrong round costs the full 10 s, so every other round is picked right to finish fast
				for (int i = 0; i < 9; i++) {
					final int picked = i + 1;
					Phone.press('1' + cellOf[i]);
					// Each pick waits until index has moved on, or the round has ended, before the
					// next key.
					Phone.waitFor(() -> sc.state == 6 || (int) Phone.field(sc, SequenceMatchScreen.class, "index") == picked, 5000, "pick " + picked);
				}
			}
			// 12 s covers the 10 s time-out of round 1.
			Phone.waitFor(() -> sc.state == 6, 12000, "the result of round " + r);
			Phone.draw();
			assertEquals(round == 1 ? 0 : 1, sc.lastOutcome);
			// After round r the count is r, except round 0, where it is 1 and round 1 adds
			// nothing.
			assertEquals(round == 0 ? 1 : round, sc.correctAnswers);
			if (round == 1)
				assertTrue("timed-out penalty " + (sc.penalty - penaltyBefore), sc.penalty - penaltyBefore >= 10000);
			else
				assertTrue("penalty " + (sc.penalty - penaltyBefore), sc.penalty - penaltyBefore < 10000);
			penaltyBefore = sc.penalty;
		}
		Phone.waitForScore(sc, 10, 100000);
		// Nine right rounds out of ten.
		assertEquals(9, sc.correctAnswers);
		Phone.leaveRating(sc);
	}
}
