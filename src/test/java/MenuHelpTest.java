import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuHelpTest {
	/**
	 * The menu's lines are joined with spaces, so a text wrapped over several lines still matches
	 * one expected sentence.
	 */
	private static String shownText() {
		return String.join(" ", Phone.game().menu.lines);
	}

	@Test
	public void helpTopicsAndAboutOpenTheirTextAndBackReturnsToTheSamePlace() {
		Phone.startToPlayerSlots();
		Phone.run(Phone.newPlayer("BO", 1));
		// Help tab, "How to play", second topic (901)
		Phone.run("" + Phone.UP, "" + Phone.SELECT, "s700", "" + Phone.SELECT, "s700", "" + Phone.DOWN, "" + Phone.SELECT, "=42");
		assertTrue(shownText(), shownText().startsWith("Daily training: each day"));
		// Drawing fails the test where rendering throws, so each opened text is also rendered
		// once.
		Phone.draw();
		Phone.run("" + Phone.DOWN, "" + Phone.UP, "" + Phone.CLEAR, "=9", "s700");
		Phone.draw();
		// the topic list reopens at the same row
		Phone.run("" + Phone.SELECT, "=42");
		assertTrue(shownText(), shownText().startsWith("Daily training: each day"));
		// back to the topic list, back to the Help box, "About": title, version, strings 68 and 222
		Phone.run("" + Phone.CLEAR, "=9", "s700", "" + Phone.CLEAR, "s700", "" + Phone.DOWN, "" + Phone.SELECT, "=42");
		// Whitespace runs are collapsed to single spaces, so the line width of the wrap does not
		// change the expected string.
		assertEquals("Brain Training 1.0.0 Train your brain every day. Made with plain data.", shownText().replaceAll("\\s+", " ").trim());
		Phone.draw();
	}

	@Test(timeout = 20000)
	public void aWordWiderThanTheLineAfterAnAtBreakStaysWhole() {
		Phone.start();
		// wrapText measures with the palette, so the test waits until the game has set it.
		Phone.waitFor(() -> GameCanvas2.palette != null, 15000, "the font");
		// '@' starts the next line; the word after it has no break of its own
		assertArrayEquals(new String[] {"ab", "@cdefghijklmnopqrstu"}, ArrayUtil.wrapText(GameCanvas2.palette, 30, "ab@cdefghijklmnopqrstu", true));
	}
}
