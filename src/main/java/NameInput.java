import javax.microedition.lcdui.Graphics;

// Multi-tap name entry of GameCanvas2 state 23: GameCanvas2 drives the keys, this holds the text and draws the box.
public final class NameInput
{
	public char[] keyChars;
	public String text;
	public String displayText;
	public boolean pending = false;
	public boolean full = false;
	public int maxLength;
	public int charIndex = 0;
	public int charCount = 0;
	public int keyOffset = 0;
	public int lastKeyOffset = 0;
	public long pressTime = 0L;
	public long lastPressTime = 0L;
	public int blinkTimer = 0;
	public boolean cursorVisible = true;

	/**
	 * keyChars[0..9] hold the number of characters on keys 0..9 as char values. The characters of
	 * key 0 follow from index 10, then those of key 1, and so on.
	 */
	public NameInput(String s)
	{
		text = displayText = s;
		maxLength = 8;
		// Lengths here are 2,3,3,3,3,3,3,4,3,4, giving 41 chars in all. Key 2's "ABC" starts at 10
		// + 2 + 3 = 15.
		String[] keys = {" 0", ".-'", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
		int total = 10;
		for (int i = 0; i < 10; i++)
			total += keys[i].length();

		keyChars = new char[total];
		int offset = 10;
		for (int i = 0; i < 10; i++)
		{
			// Stored as the count's char value, not as a digit character.
			keyChars[i] = (char)keys[i].length();
			keys[i].getChars(0, keys[i].length(), keyChars, offset);
			offset += keys[i].length();
		}
	}

	/**
	 * The committed text plus the pending multi-tap character.
	 */
	public final String getText()
	{
		return displayText;
	}

	/**
	 * The box is maxLength 'W' cells wide, centred at x 64 with its top at y. The caret follows
	 * the text.
	 */
	public final void paint(Graphics g, int y)
	{
		// Wide enough for maxLength of the widest letter, plus 2 px each side.
		int width = GameCanvas2.dialogFont.charWidth('W') * maxLength + 4;
		int height = GameCanvas2.dialogFont.lineHeight + 4;
		GameCanvas2.drawLabelBox(g, displayText, 64 - (width >> 1), y, width, height);
		if (cursorVisible)
		{
			int textWidth = GameCanvas2.dialogFont.stringWidth(displayText);
			// Right end of a text of this width centred on x 64. A 20 px text puts the caret at
			// 74.
			int caretX = 64 - (textWidth >> 1) + textWidth;
			g.setColor(0);
			g.drawLine(caretX, y + 2, caretX, y + height - 3);
		}
	}
}
