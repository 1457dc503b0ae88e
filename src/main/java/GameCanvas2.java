import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas of the game. update and render both switch on ResourceCanvas.runFlags, and setState
 * enters each state. It also owns the three player save slots: each slot has a record of counters
 * and strings, and records that keep a 90-day history.
 */
public final class GameCanvas2 extends ResourceCanvas
{
	public boolean inWriteData = false;
	public static byte[] recordBuffer;
	public static int recordPos;
	private static byte[] writeBuffer;
	private static int writePos;
	public static int frameTime;
	public static byte state;
	private OptionMenu optionMenu;
	public static int pressed;
	public static int repeatKeys;
	public static int repeatMillis;
	public static int keyMapMode;
	public static int screenId;
	private int footerHeight;
	private int overlayY;
	public int completedDays;
	public int dailyTimeMs = 0;
	public int bestDayScore = 0;
	public int dailyScore = 0;
	public int dailyCorrect = 0;
	public int playMode = 0;
	public int testResultSum = 0;
	public int testCount = 0;
	private boolean forceReload = false;
	public static int languageIndex;
	private boolean resumeable = true;
	public boolean soundEnabled = false;
	private int pauseState = 0;
	private String[] messageLines;
	private boolean textWrapMode = true;
	private String[] alertLines;
	public int[] menuStackIds;
	public int[] menuStackCodes;
	public int[] menuStackScrolls;
	public int pendingIndex;
	public boolean pendingReset = false;
	private MIDlet midlet;
	private boolean nameAccepted = false;
	private static int hintLeft = -1;
	private static int hintRight = -1;
	private byte deferredState;
	public boolean paused = false;
	public ScreenController activeScreen;
	private int timer;
	private int slideOffset;
	private boolean blinkState;
	public int[] dailyChoices;
	public int pickedLevel;
	private int trophyFlags;
	private byte trophyCount;
	private int unlockMask = 278;
	private int extraFlag;
	public String messageText = "";
	private String note = "";
	private String memo = "";
	private int lastDay;
	private int streakDays;
	public int score;
	public int[] slotScores;
	public Calendar calendar = Calendar.getInstance();
	public long currentTimeMillis = calendar.getTime().getTime();
	private int dayCounter;
	public int dayIndex;
	public int firstWeekday;
	public long playMillis;
	private byte streak;
	private int startHour;
	public byte[] dayValues;
	public byte[] dayCounts;
	public byte[] dayMarks;
	public int speedBase;
	public int memoryBase;
	public int logicBase;
	private byte[] dayStamps;
	private byte[] slotLevels;
	private int visitCount;
	public byte[] dayRatings;
	private byte[] dayProgress;
	public byte[] slotMarks;
	public int[][] practicePlays;
	public byte[][] practiceBest;
	private int menuCursor = 0;
	private int menuTop = 0;
	private int visibleEntries;
	public String[] playerNames;
	private TextPager[] entries;
	public int selectedSlot;
	private boolean nameUnique = true;
	public TextPager menu;
	private TextPager headerList;
	public static int hintHeight;
	private NameInput nameInput = null;
	private int[] keyBits = {0x1000, 0x4000, 0x10000, 0x400};
	private int keyStep = 0;
	private boolean allUnlocked = false;
	private int[] slotVariant;
	private int entryRowHeight;
	public String gameTitle;
	public static MIDlet gameMidlet = null;
	private CalendarView calendarView = null;
	public static Palette palette = null;
	private Palette selectedSlotFont = null;
	public Palette menuFont = null;
	public static Palette headerFont = null;
	public Palette highlightFont = null;
	public Palette rowFont = null;
	public Palette selectedRowFont = null;
	public Palette textFont = null;
	public static Palette dialogFont = null;
	public static SpriteSet backdrop;
	public static SpriteSet iconSheet;
	public SpriteSet activityIcons;
	private int rowGap;
	public SpriteSet digitSprites;
	private String[] choiceLabels;
	public int choiceSelH;
	public int choiceSelW;
	private SpriteSet bannerSprites;
	public SpriteSet barSprites;
	public int marginX;
	private int footerImage;
	private int bottomImage;
	private SpriteSet panelSprites;
	private SpriteSet optionSprites;
	private SpriteSet buttonSprites;
	private int titleImage;
	private int headerImage;
	private int introImage;
	public int upArrow;
	public int downArrow;
	public int rightArrow;
	public int leftArrow;
	public int panelX = 0;
	public int panelY = 0;
	public int panelWidth = 0;
	public int panelHeight = 0;
	private long lastTickTime = System.currentTimeMillis();
	public static byte pageCount = 0;
	public byte pageIndex = 0;
	public static byte demoStep;
	public static int pageTimer;
	public static int helpTextBase;
	private int pageState = 0;
	private int pageDir = 0;
	private int pageMode = 0;
	public boolean pageBusy = false;
	public Image[] arrowImages;
	private int listY = 0;
	private int listHeight = 0;
	private int slideTimer = 0;
	public static int screenHeight = 160;
	private int updateCount = 0;
	private int tickCount = 0;
	private int paintCount = 0;
	private int drawCount = 0;
	public int[] pickKeys = {35, 36, 37, 38, 39, 42, 43, 45, 48, 49};
	private static int[] skipStates = new int[0];
	private int shakeAmp;
	private byte shakeDir;
	private int shakeTime;
	private int shakeSpeed;
	private int shakeX;
	private int saveIndex;
	private int[] saveFlags;

	public GameCanvas2()
	{
		StringBuffer stringbuffer = new StringBuffer();
		shakeAmp = 3;
		shakeDir = -1;
		shakeSpeed = 10;
		saveIndex = -1;
		saveFlags = new int[5];
		midlet = gameMidlet;
	}

	public final void hideNotify()
	{
		super.hideNotify();
		stopAllSounds();
		// An activity in one of these states is sent to its state 20, and the pause is remembered
		// as 2. In other states only the pause message is shown.
		if (activeScreen != null && (activeScreen.state == 4 || activeScreen.state == 5 || activeScreen.state == 8 || activeScreen.state == 9 || activeScreen.state == 6))
		{
			pauseState = 2;
			activeScreen.setState(20);
			return;
		}
		// The pause message is not shown during the startup states 100, 1 and 50.
		if (state > 0 && state != 100 && state != 1 && state != 50)
			pauseState = 1;
	}

	public final synchronized void update()
	{
		try
		{
			// Restarts the last started sound when its player reports state 200. Any exception
			// here is ignored.
			if (saveIndex != -1 && super.players[super.soundIds[saveIndex]].getState() == 200)
				startSound(saveIndex);
		}
		catch (Exception exception) { }
		if (inWriteData)
			return;
		updateCount++;
		// Milliseconds since the previous update. Every timer in this class advances by this
		// amount.
		frameTime = (int)(System.currentTimeMillis() - lastTickTime);
		lastTickTime = System.currentTimeMillis();

		if (hasKeyPress())
		{
			pressed = ArrayUtil.buildFlags(this, (byte)0);
			// The first key after the canvas was hidden only dismisses the pause message. The key
			// is then dropped.
			if (pauseState == 1 || pauseState == 2)
			{
				pauseState = 0;
				if (activeScreen == null && resumeable)
					startSound(saveIndex);
				pressed = 0;
				return;
			}
		}
		// While paused, no state advances.
		if (pauseState == 1 || pauseState == 2)
			return;

		switch (ResourceCanvas.runFlags)
		{
		case 0:
			loadResourceMap();
			setState((byte)100);
			break;

		case 1:
			timer += frameTime;
			// key sequence that unlocks every activity
			if (!allUnlocked && pressed != 0)
			{
				// Each press must match the next bit in keyBits, and any other press restarts the
				// sequence. Checking stops once everything is unlocked, so keyStep never indexes
				// past the table.
				if ((pressed & keyBits[keyStep]) != 0)
					keyStep++;
				else
					keyStep = 0;
			}
			if (keyStep == keyBits.length)
				allUnlocked = true;
			if (timer >= 3000)
				setState((byte)50);
			break;

		case 2:
		case 4:
		case 9:
			optionMenu.updateAnimation();
			break;

		case 6:
			timer += frameTime;
			if (timer >= 1000)
				setState((byte)7);
			break;

		case 7:
		{
			// The banner slides in over one second: offset = width * elapsed / 1000. Example:
			// width 40 at 500 ms gives 20.
			int i = bannerSprites.dimensions[2];
			timer += frameTime;
			slideOffset = (i * timer) / 1000;
			if (slideOffset > i)
			{
				slideOffset = i;
				timer = 0;
				setState((byte)8);
			}
			break;
		}

		case 8:
			timer += frameTime;
			if (timer >= 1000)
			{
				blinkState = !blinkState;
				timer = 0;
			}
			if (hasKeyPress())
			{
				releaseBannerSprites();
				releaseButtonSprites();
				releaseImage(titleImage);
				releaseImage(bottomImage);
				setState((byte)19);
			}
			break;

		case 11:
		case 12:
		case 14:
			activeScreen.update();
			break;

		case 15:
			if (hasKeyPress())
				calendarView.handleInput(pressed);
			break;

		case 17:
			if (menu != null)
				menu.scrollByKeys(pressed);
			if ((pressed & 0x40) != 0)
			{
				// Reset after a clock change. All four records of the slot are wiped and saved
				// before new daily choices are picked.
				resetDay(0);
				resetDay(1);
				resetDay(2);
				resetDay(3);
				saveSlot(0, selectedSlot);
				saveSlot(1, selectedSlot);
				saveSlot(2, selectedSlot);
				saveSlot(3, selectedSlot);
				applyFlags();
				pickDailyStats(0);
				timer = 0;
				menu = null;
				releasePanelSprites();
				setState((byte)27);
				break;
			}
			if ((pressed & 0x1000a0) != 0)
			{
				// Setting inWriteData stops both update and render while quitting.
				inWriteData = true;
				quit();
			}
			break;

		case 19:
			// Moves across the three slots. menuTop scrolls the window so that the cursor stays
			// within the visibleEntries rows.
			if ((pressed & 0x401) != 0 && menuCursor > 0)
			{
				menuCursor--;
				if (menuCursor < menuTop)
					menuTop--;
			}
			if ((pressed & 0x10002) != 0 && menuCursor < 2)
			{
				menuCursor++;
				if (menuCursor > (menuTop + visibleEntries) - 1)
					menuTop++;
			}
			if ((pressed & 0x2050) != 0)
			{
				selectedSlot = menuCursor;
				note = "";
				memo = "";
				calendar = Calendar.getInstance();
				currentTimeMillis = calendar.getTime().getTime();
				if (loadSlot(0, selectedSlot))
				{
					boolean flag;
					// only the latest 90 days are kept; older history is shifted out
					if (dayIndex >= 90 && dayIndex < 180)
					{
						loadSlot(1, selectedSlot);
						loadSlot(2, selectedSlot);
						// Number of days past index 89 to drop. Example: dayIndex 92 drops 3 days.
						// The packed arrays then move one whole byte and one nibble, and the plain
						// day arrays move three entries.
						int recordsToShift = dayIndex - 90 + 1;
						if ((recordsToShift >> 1) > 0)
						{
							for (int i2 = 0; i2 < dayProgress.length - (recordsToShift >> 1); i2++)
								dayProgress[i2] = dayProgress[i2 + (recordsToShift >> 1)];

							for (int i2 = dayProgress.length - (recordsToShift >> 1); i2 < dayProgress.length; i2++)
								dayProgress[i2] = 0;
						}
						if (recordsToShift % 2 == 1)
						{
							for (int j = 0; j < dayProgress.length - 1; j++)
							{
								dayProgress[j] = (byte)((dayProgress[j] & 0xf0) >> 4);
								dayProgress[j] += (byte)((dayProgress[j + 1] & 0xf) << 4);
							}
							dayProgress[dayProgress.length - 1] = (byte)((dayProgress[dayProgress.length - 1] & 0xf0) >> 4);
						}
						if ((recordsToShift >> 1) > 0)
						{
							for (int i1 = 0; i1 < dayStamps.length - (recordsToShift >> 1); i1++)
								dayStamps[i1] = dayStamps[i1 + (recordsToShift >> 1)];

							for (int i1 = dayStamps.length - (recordsToShift >> 1); i1 < dayStamps.length; i1++)
								dayStamps[i1] = 0;
						}
						if (recordsToShift % 2 == 1)
						{
							for (int j = 0; j < dayStamps.length - 1; j++)
							{
								dayStamps[j] = (byte)((dayStamps[j] & 0xf0) >> 4);
								dayStamps[j] += (byte)((dayStamps[j + 1] & 0xf) << 4);
							}
							dayStamps[dayStamps.length - 1] = (byte)((dayStamps[dayStamps.length - 1] & 0xf0) >> 4);
						}
						// Rates are computed from the days being dropped, before the day arrays
						// move.
						speedBase = sumTrait(6, recordsToShift);
						memoryBase = sumTrait(7, recordsToShift);
						logicBase = sumTrait(8, recordsToShift);

						for (int i2 = 0; i2 < 90 - recordsToShift; i2++)
						{
							dayValues[i2] = dayValues[i2 + recordsToShift];
							dayCounts[i2] = dayCounts[i2 + recordsToShift];
							dayMarks[i2] = dayMarks[i2 + recordsToShift];
							dayRatings[i2] = dayRatings[i2 + recordsToShift];
						}
						for (int i2 = 90 - recordsToShift; i2 < 90; i2++)
						{
							dayValues[i2] = 0;
							dayCounts[i2] = 0;
							dayMarks[i2] = 0;
							dayRatings[i2] = 0;
						}
						// The start hour moves forward by the dropped days, so that after the
						// shift dayIndex sits at 89.
						slotScores[selectedSlot] += recordsToShift;
						dayCounter += recordsToShift * 24;
						dayIndex = 89;
						calendar.get(5);
						playMillis = dayCounter * 3600000L;
						saveSlot(0, selectedSlot);
						saveSlot(1, selectedSlot);
						saveSlot(2, selectedSlot);
						saveSlot(3, selectedSlot);
						flag = true;
					}
					else if (dayIndex >= 180)
					{
						// Every stored day is outside the window. The rates therefore come from
						// the full arrays, and the history is cleared instead of shifted.
						int recordsToShift = dayIndex - 90 + 1;
						loadSlot(2, selectedSlot);
						speedBase = sumTrait(6, dayValues.length);
						memoryBase = sumTrait(7, dayValues.length);
						logicBase = sumTrait(8, dayValues.length);

						resetDay(1);
						resetDay(2);

						slotScores[selectedSlot] += recordsToShift;
						dayCounter += recordsToShift * 24;
						playMillis = dayCounter * 3600000L;
						dayIndex = 89;
						calendar.get(5);
						saveSlot(0, selectedSlot);
						saveSlot(1, selectedSlot);
						saveSlot(2, selectedSlot);
						saveSlot(3, selectedSlot);
						flag = true;
					}
					else
					{
						flag = false;
					}
					// Without a shift the history still has to be loaded. The shift branches have
					// already loaded and saved it.
					if (!flag)
					{
						loadSlot(1, selectedSlot);
						loadSlot(2, selectedSlot);
						loadTexts();
						storeLanguageIndex();
					}

					// The clock reads earlier than the last saved hour, so the player goes to the
					// screen that offers a reset or quitting.
					if (currentTimeMillis / 3600000L < startHour)
					{
						clearScreenState();
						setState((byte)17);
						break;
					}
					// Counts the earlier days that have any value, count or mark recorded, before
					// the greeting of state 27 reads the count.
					streakDays = 0;
					for (int j1 = dayIndex - 1; j1 >= 0; j1--)
						if (dayValues[j1] != 0 || dayCounts[j1] != 0 || dayMarks[j1] != 0)
							streakDays++;
					clearScreenState();
					setState(nameAccepted ? (byte)9 : (byte)27);

					applyFlags();
					// A fresh triple is picked only when none survived from loadSlot.
					pickDailyStats(dailyChoices == null ? 0 : 1);
					break;
				}
				clearScreenState();
				releaseOptionSprites();
				setState((byte)22);
			}
			break;

		case 22:
			if (menu != null)
				menu.scrollByKeys(pressed);
			if ((pressed & 0x2050) != 0)
			{
				setState((byte)23);
				break;
			}
			if ((pressed & 0x1000a0) != 0)
				setState((byte)19);
			break;

		case 23:
		{
			nameInput.blinkTimer += frameTime;
			if (nameInput.blinkTimer >= 700)
			{
				nameInput.cursorVisible = !nameInput.cursorVisible;
				nameInput.blinkTimer = 0;
			}
			int keyFlags = ArrayUtil.buildBaseFlags((byte)1);
			int keyIndex;
			// multi-tap text entry: repeated presses of one key cycle through its characters
			if (!nameInput.full && (keyIndex = ArrayUtil.lowestBitIndex(keyFlags)) != -1)
			{
				// keyChars entries below index 10 hold how many characters each key cycles
				// through. A key's characters start at 10 plus the counts of all earlier keys.
				// Example: if keys 0 and 1 have counts 1 and 3, key 1's characters start at index
				// 11.
				nameInput.charCount = nameInput.keyChars[keyIndex];
				int offset = 10;
				for (int k1 = 0; k1 < keyIndex; k1++)
					offset += nameInput.keyChars[k1];

				nameInput.lastPressTime = nameInput.pressTime;
				nameInput.pressTime = System.currentTimeMillis();
				nameInput.lastKeyOffset = nameInput.keyOffset;
				nameInput.keyOffset = offset;
				// Pressing the same key again within 700 ms replaces the pending character with
				// the next one, wrapping back to the first.
				if (nameInput.pressTime - nameInput.lastPressTime <= 700L && nameInput.lastKeyOffset == nameInput.keyOffset)
				{
					if (nameInput.charIndex == nameInput.charCount - 1)
						nameInput.charIndex = 0;
					else
						nameInput.charIndex++;
					nameInput.displayText = new StringBuffer().append(nameInput.text).append(nameInput.keyChars[nameInput.keyOffset + nameInput.charIndex]).toString();
				}
				else
				{
					// A different key or a slow press first commits the pending character to text.
					if (nameInput.displayText.length() > 0 && nameInput.pending)
						nameInput.text = new StringBuffer().append(nameInput.text).append(nameInput.keyChars[nameInput.lastKeyOffset + nameInput.charIndex]).toString();
					// Once maxLength characters are reached, key input stops until a character is
					// deleted.
					if (nameInput.text.length() > nameInput.maxLength - 1)
					{
						nameInput.full = true;
					}
					else
					{
						nameInput.charIndex = 0;
						nameInput.displayText = new StringBuffer().append(nameInput.displayText).append(nameInput.keyChars[nameInput.keyOffset + nameInput.charIndex]).toString();
						nameInput.pending = true;
					}
				}
			}
			if ((pressed & 0x1000a0) != 0)
			{
				// Back deletes the last character. On an empty name it leaves name entry.
				if (nameInput.getText().length() > 0)
				{
					nameInput.full = false;
					nameInput.pending = false;
					if (nameInput.displayText.length() > 0)
						nameInput.displayText = nameInput.text = nameInput.displayText.substring(0, nameInput.displayText.length() - 1);
					break;
				}
				setState((byte)22);
				break;
			}
			if ((pressed & 0x50) != 0 && (pressed & 0x2000) == 0 && nameInput.getText().length() > 0)
			{
				// A name already used by another slot is refused before the reserved list is
				// checked.
				for (int j3 = 0; j3 < 3; j3++)
					if (nameInput.getText().equals(playerNames[j3]))
					{
						setState((byte)41);
						return;
					}

				setState((byte)39);
			}
			break;
		}

		case 24:
			if (menu != null)
				menu.scrollByKeys(pressed);
			if (nameUnique && (pressed & 0x2050) != 0)
			{
				playerNames[selectedSlot] = nameInput.getText();
				resetDay(0);
				resetDay(1);
				resetDay(2);
				resetDay(3);
				saveSlot(0, selectedSlot);
				saveSlot(1, selectedSlot);
				saveSlot(2, selectedSlot);
				saveSlot(3, selectedSlot);
				applyFlags();
				pickDailyStats(dailyChoices == null ? 0 : 1);
				setState((byte)46);
				nameInput = null;
			}
			if ((pressed & 0x1000a0) != 0)
				setState((byte)23);
			break;

		case 27:
			if ((pressed & 0x2050) != 0)
			{
				setState((byte)9);
				startSound(0);
			}
			break;

		case 39:
			setState((byte)24);
			break;

		case 41:
			if ((pressed & 0x1000a0) != 0)
				setState((byte)23);
			break;

		case 42:
			menu.scrollByKeys(pressed);
			if ((pressed & 0x1000a0) != 0)
				setState((byte)9);
			break;

		case 43:
			setState(deferredState);
			break;

		case 46:
			if ((pressed & 0x500c) != 0)
			{
				// Toggles the variant between 0 and 1. The label shows it as 1 or 2.
				slotVariant[selectedSlot] = slotVariant[selectedSlot] == 0 ? 1 : 0;
				menu.setText(new StringBuffer().append(ResourceCanvas.getString(227)).append(" ").append(ResourceCanvas.getString(232)).append(" ").append(slotVariant[selectedSlot] + 1).toString());
				break;
			}
			if ((pressed & 0x2050) != 0)
			{
				saveSlot(0, selectedSlot);
				if (nameAccepted)
					startSound(0);
				releaseDigitSprites();
				releaseImage(leftArrow);
				releaseImage(rightArrow);
				setState(nameAccepted ? (byte)9 : (byte)27);
				break;
			}
			if ((pressed & 0x80) != 0)
			{
				// Discards the new player and returns to name entry.
				playerNames[selectedSlot] = null;
				deleteSlot(selectedSlot);
				setState((byte)23);
			}
			break;

		case 50:
			timer += frameTime;
			if (timer >= 3000)
			{
				setState((byte)4);
				releaseImage(headerImage);
				releaseImage(introImage);
			}
			break;

		default:
			break;
		}
		pressed = 0;
		tickCount++;
	}

	/**
	 * True when any of key bits 0 to 26 was just pressed.
	 */
	public static boolean hasKeyPress()
	{
		for (int i = 0; i < 27; i++)
		{
			if (isKeyBitSet(1 << i))
				return true;
		}
		return false;
	}

	public final void render(Graphics graphics)
	{
		paintCount++;
		if (inWriteData)
			return;
		boolean hasDrawn = true;
		switch (ResourceCanvas.runFlags)
		{
		case 0:
		case 100:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
			break;

		case 1:
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 128, 160);
			drawImageFrame(graphics, introImage, -1, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
			break;

		case 2:
		case 4:
		case 9:
			drawBackground(graphics);
			optionMenu.paint(graphics);
			break;

		case 6:
			drawTitleScreen(graphics);
			break;

		case 7:
			drawTitleScreen(graphics);
			if (getImageProperty(titleImage, -1, 1) < 160 - bannerSprites.dimensions[3])
			{
				bannerSprites.drawSequence(graphics, 128 - slideOffset, 160 - bannerSprites.dimensions[3]);
				break;
			}
			bannerSprites.drawSequence(graphics, 128 - slideOffset, getImageProperty(titleImage, -1, 1));
			break;

		case 8:
		{
			drawTitleScreen(graphics);
			if (getImageProperty(titleImage, -1, 1) < 160 - bannerSprites.dimensions[3])
				bannerSprites.drawSequence(graphics, 128 - bannerSprites.dimensions[2], 160 - bannerSprites.dimensions[3]);
			else
				bannerSprites.drawSequence(graphics, 128 - bannerSprites.dimensions[2], getImageProperty(titleImage, -1, 1));
			if (blinkState)
				menu.font = menuFont;
			else
				menu.font = highlightFont;
			int k = menu.getTextHeight();
			drawIconBox(graphics, 1, menu.originX - 1, menu.getBaseY() - 1 - ((k - menu.getTextHeight()) >> 1), menu.width + 3, k + 2);
			menu.paintText(graphics);
			break;
		}

		case 11:
		case 12:
		case 14:
			drawBackground(graphics);
			activeScreen.paint(graphics);
			break;

		case 15:
			drawBackground(graphics);
			calendarView.paint(graphics);
			break;

		case 17:
			drawBackground(graphics);
			drawBox(graphics, 15726587, 1, 1, 126, screenHeight - 2, 20);
			menu.paintRevealing(graphics);
			headerFont.drawString(graphics, ResourceCanvas.getString(135), 2, screenHeight - 1 - 1 - headerFont.lineHeight, Graphics.TOP | Graphics.LEFT);
			headerFont.drawString(graphics, ResourceCanvas.getString(34), 126, screenHeight - 1 - 1 - headerFont.lineHeight, Graphics.TOP | Graphics.RIGHT);
			break;

		case 19:
		{
			drawBackground(graphics);
			drawPanelFrame(graphics, 8);
			int l = digitSprites.dimensions[2];
			int i3 = digitSprites.dimensions[3];
			int k4 = getImageProperty(upArrow, -1, 0);
			// Row height comes from the space between the arrows, shared among the visible rows,
			// with one pixel between rows.
			int k5 = (panelHeight - (k4 << 1)) / visibleEntries - 1;
			int y = panelY + k4;
			int k6 = 0;
			for (int l6 = menuTop; l6 < menuTop + visibleEntries; l6++)
			{
				// An empty slot's text is centred in its row. Named slots place the text below the
				// name line instead.
				if (playerNames[l6] == null)
				{
					entries[l6].setOriginY(y + ((k5 - entries[l6].getTextHeight()) >> 1));
				}
				int k8 = getImageProperty(rightArrow, -1, 0) + 1;
				if (l6 == menuCursor)
				{
					drawBox(graphics, 16098638, panelX, y, panelWidth, k5, 20);
					entries[l6].font = selectedSlotFont;
				}
				else
				{
					drawBox(graphics, 15726587, panelX, y, panelWidth, k5, 20);
					entries[l6].font = palette;
				}
				if (playerNames[l6] != null)
				{
					int l9;
					if (textWrapMode)
						l9 = y + ((k5 - i3) >> 1);
					else
						l9 = y + (((k5 - entryRowHeight) >> 1) + 1);
					drawDigit(graphics, l6, (panelX + panelWidth) - l, l9);
					int i11;
					if (textWrapMode)
						i11 = l9 + ((i3 >> 1) - ((entries[l6].getTextHeight() + selectedRowFont.lineHeight + 1) >> 1));
					else
						i11 = l9 + (entryRowHeight - (entries[l6].getTextHeight() + selectedRowFont.lineHeight + 1) - 1);
					drawImageFrame(graphics, rightArrow, -1, panelX + 1, i11 + (selectedRowFont.lineHeight >> 1), Graphics.VCENTER | Graphics.LEFT);
					if (l6 == menuCursor)
					{
						selectedRowFont.drawString(graphics, playerNames[l6], panelX + 1 + k8, i11, Graphics.TOP | Graphics.LEFT);
						graphics.setColor(16761186);
					}
					else
					{
						rowFont.drawString(graphics, playerNames[l6], panelX + 1 + k8, i11, Graphics.TOP | Graphics.LEFT);
						graphics.setColor(9873074);
					}
					int j12 = i11 + selectedRowFont.lineHeight;
					graphics.drawLine(panelX + 1, j12, (panelX + panelWidth) - 2 - l, j12);
					entries[l6].setOriginY(j12 + 1);
				}
				entries[l6].paintText(graphics);
				y = panelY + k4 + (k5 + 1) * (k6 + 1);
				k6++;
			}

			if (menuTop > 0)
				drawImageFrame(graphics, upArrow, -1, panelX + (panelWidth >> 1), panelY, Graphics.HCENTER | Graphics.TOP);
			if (menuTop + visibleEntries < 3)
				drawImageFrame(graphics, downArrow, -1, panelX + (panelWidth >> 1), panelY + panelHeight, Graphics.HCENTER | Graphics.BOTTOM);
			break;
		}

		case 22:
		case 24:
		case 27:
		case 41:
			drawBackground(graphics);
			drawMainPanel(graphics);
			menu.paintRevealing(graphics);
			break;

		case 23:
			drawBackground(graphics);
			drawMainPanel(graphics);
			menu.paintText(graphics);
			nameInput.paint(graphics, 40 - palette.lineHeight);
			break;

		case 28:
		case 35:
		{
			drawBackground(graphics);
			drawPanelFrame(graphics, 8);
			int k1;
			if ((k1 = panelY + 2) > panelY)
				k1 = panelY;
			int i9 = headerList.lines.length * textFont.lineHeight + 2;
			drawBox(graphics, 15325879, panelX + (panelWidth >> 1), k1, panelWidth, i9, 17);
			headerList.setOriginY(k1 + 1);
			headerList.paintText(graphics);
			int l11 = k1 + i9;
			menu.setOriginY(l11);
			menu.paintText(graphics);
			nameInput.paint(graphics, l11 + menu.lines.length * menuFont.lineHeight);
			break;
		}

		case 29:
		case 30:
		case 31:
		case 33:
		case 34:
		case 36:
		case 37:
		case 38:
			drawBackground(graphics);
			drawPanelFrame(graphics, 8);
			menu.paintText(graphics);
			break;

		case 40:
			break;

		case 42:
			drawBackground(graphics);
			drawPanelFrame(graphics, 8);
			if (menu != null)
				menu.paintText(graphics);
			break;

		case 43:
			drawMessageBox(graphics, alertLines);
		// State 43 also falls into the default case: its message box is drawn, but the hint
		// overlay is skipped.
		default:
			hasDrawn = false;
			break;

		case 46:
		{
			drawBackground(graphics);
			drawPanelFrame(graphics, 1);
			int m = panelY + (rowGap << 1);
			drawBox(graphics, 15325879, panelX + (panelWidth >> 1), m, panelWidth - 2, choiceLabels.length * textFont.lineHeight + 2, 17);
			for (int k3 = 0; k3 < choiceLabels.length; k3++)
				textFont.drawString(graphics, choiceLabels[k3], panelX + (panelWidth >> 1), m + 1 + k3 * textFont.lineHeight, Graphics.HCENTER | Graphics.TOP);

			m = m + (choiceLabels.length * textFont.lineHeight + 2 + rowGap);
			drawEntryBox(graphics, panelX + ((panelWidth - choiceSelW) >> 1), m, true);
			m = m + (choiceSelH + rowGap);
			menu.originY = m;
			menu.paintText(graphics);
			m = m + (menu.height >> 1);
			drawImageFrame(graphics, leftArrow, -1, panelX + 1, m, Graphics.VCENTER | Graphics.LEFT);
			drawImageFrame(graphics, rightArrow, -1, (panelX + panelWidth) - 1, m, Graphics.VCENTER | Graphics.RIGHT);
			break;
		}

		case 50:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
			graphics.setColor(16777215);
			graphics.fillRect(0, (screenHeight - footerHeight) >> 1, 128, footerHeight);
			drawImageFrame(graphics, headerImage, -1, 64, (160 - footerHeight) >> 1, Graphics.HCENTER | Graphics.TOP);
			break;
		}
		// The pause message is drawn over whatever the current state painted.
		if (pauseState == 1 || pauseState == 2)
			drawMessageBox(graphics, messageLines);
		if (hasDrawn)
		{
			// Hints are drawn at overlayY, which is then reset to screenHeight.
			if (backdrop != null)
			{
				if (hintLeft != -1)
					backdrop.drawFrame(graphics, 0 + hintLeft, 0, overlayY - backdrop.dimensions[3], 0);
				if (hintRight != -1)
					backdrop.drawFrame(graphics, 0 + hintRight, 128, overlayY - backdrop.dimensions[3], Graphics.TOP | Graphics.RIGHT);
				overlayY = screenHeight;
			}
		}
		drawCount++;
	}

	/**
	 * The box is two rows taller than the text and centred vertically.
	 */
	private void drawMessageBox(Graphics graphics, String s[])
	{
		if (rowFont == null)
			initFonts();
		int i = (s.length + 2) * menuFont.lineHeight;
		int j = (screenHeight - i) >> 1;
		graphics.setColor(6566400);
		graphics.fillRect(0, j - 1, 128, i + 2);
		graphics.setColor(16769217);
		graphics.fillRect(0, j, 128, i);
		int k = (screenHeight - s.length * menuFont.lineHeight) >> 1;
		for (int l = 0; l < s.length; l++)
			menuFont.drawString(graphics, s[l], 64, k + l * menuFont.lineHeight, Graphics.HCENTER | Graphics.TOP);
	}

	public final void drawButton(Graphics graphics, int y, int height, String label, int width, boolean flag)
	{
		// Tab unit is four fifths of the text height. The label tab is two units tall.
		int k = (textFont.lineHeight << 2) / 5;
		int cls;
		if (flag)
			cls = 14518582;
		else
			cls = 14986591;
		int labelX = k;
		int labelWidth = width != -1 ? width : textFont.stringWidth(label);
		int spaceW = textFont.charWidth(' ');
		if (ResourceCanvas.runFlags == 9)
			labelX = backdrop.frameWidth(0);
		graphics.setColor(9066768);
		graphics.fillRect(1, y + (k >> 1), 126, height);
		graphics.fillRect(labelX + 1 - spaceW, y, labelWidth + (spaceW << 2), k << 1);
		graphics.setColor(cls);
		graphics.fillRect(2, y + (k >> 1) + 1, 124, height);
		graphics.fillRect(labelX + 1 - spaceW + 1, y + 1, labelWidth + (spaceW << 2) - 2, k << 1);
		graphics.setColor(16511963);
		graphics.fillRect(labelX + 1, y + 2, labelWidth + (spaceW << 1), textFont.lineHeight);
		if (width != -1)
		{
			// labels wider than the tab scroll back and forth
			if (textFont.stringWidth(label) > width)
			{
				graphics.setClip(labelX + 1 + spaceW, y, width, textFont.lineHeight << 1);
				textFont.drawStringClipped(graphics, label, labelX + 1 + spaceW - shakeX, y + (textFont.lineHeight >> 1) + 2, Graphics.VCENTER | Graphics.LEFT);
				// The label offset swings between -shakeAmp and the overflow plus shakeAmp at
				// shakeSpeed pixels per second. The direction flips and the clock restarts at each
				// end. Example: a 60 px label in a 50 px tab moves between -3 and 13.
				shakeX = (shakeDir == -1 ? -shakeAmp : textFont.stringWidth(label) - width + shakeAmp) - shakeDir * (shakeSpeed * shakeTime / 1000);
				if (shakeX > textFont.stringWidth(label) - width + shakeAmp || shakeX + shakeAmp < 0)
				{
					shakeDir = (byte)(-shakeDir);
					shakeTime = 0;
				}
				shakeTime += frameTime;
				graphics.setClip(0, 0, 128, 160);
				return;
			}
			// When the label fits, the scroll resets, so the next long label starts from its left
			// end.
			shakeTime = 0;
			shakeDir = -1;
			textFont.drawString(graphics, label, labelX + 1 + spaceW + (width >> 1), y + (textFont.lineHeight >> 1) + 2, Graphics.HCENTER | Graphics.VCENTER);
			return;
		}
		textFont.drawString(graphics, label, labelX + 1 + spaceW, y + (textFont.lineHeight >> 1) + 2, Graphics.VCENTER | Graphics.LEFT);
	}

	public static void drawDefaultPanel(Graphics graphics)
	{
		drawPanelFrame(graphics, 8);
	}

	/**
	 * Draws a bordered, ruled panel inset i pixels on each side, from y 12 to 148. The ruled lines
	 * are 8 px apart, from 31 to 129.
	 */
	private static void drawPanelFrame(Graphics graphics, int i)
	{
		int j = 128 - (i << 1);
		graphics.setColor(7144452);
		graphics.fillRect(i, 12, j, 136);
		graphics.setColor(13333590);
		graphics.fillRect(i + 1, 13, j - 2, 134);
		int innerW = j - 6;
		int innerX = i + 3;
		graphics.setColor(16777215);
		graphics.fillRect(innerX, 15, innerW, 130);
		graphics.setColor(13883867);
		graphics.drawRect(innerX, 15, innerW - 1, 129);
		for (int k = 31; k <= 129; k += 8)
			graphics.drawLine(innerX, k, innerX + innerW - 1, k);
	}

	private void drawTitleScreen(Graphics graphics)
	{
		graphics.setColor(14148072);
		graphics.fillRect(0, 0, 128, 160 - getImageProperty(footerImage, -1, 1));
		graphics.setColor(12048636);
		graphics.fillRect(0, 0, 128, 160);
		drawImageFrame(graphics, bottomImage, -1, 64, 160, Graphics.HCENTER | Graphics.BOTTOM);
		drawImageFrame(graphics, titleImage, -1, 64, 6, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Rounded box with corner frames 0 to 3. i adds frame 5, 6 or 4 on the left, right or bottom
	 * edge; -1 or any other value adds none.
	 */
	public final void drawIconBox(Graphics graphics, int i, int j, int k, int l, int i1)
	{
		int j1 = buttonSprites.frameWidth(0);
		graphics.setColor(0);
		graphics.fillRect(j + j1 - 2, k, l - j1, i1);
		graphics.fillRect(j, k + j1 - 2, l, i1 - j1);
		graphics.setColor(16777215);
		graphics.fillRect(j + j1 - 1, k + 1, (l - j1) - 2, i1 - 2);
		graphics.fillRect(j + 1, (k + j1) - 1, l - 2, (i1 - j1) - 2);
		buttonSprites.drawFrame(graphics, 0, j, k, Graphics.TOP | Graphics.LEFT);
		buttonSprites.drawFrame(graphics, 1, j + l, k, Graphics.TOP | Graphics.RIGHT);
		buttonSprites.drawFrame(graphics, 3, j, k + i1, Graphics.BOTTOM | Graphics.LEFT);
		buttonSprites.drawFrame(graphics, 2, j + l, k + i1, Graphics.BOTTOM | Graphics.RIGHT);
		if (i != -1)
			switch (i)
			{
			case 0:
				buttonSprites.drawFrame(graphics, 5, j + 1, k + (i1 >> 1), Graphics.VCENTER | Graphics.RIGHT);
				return;

			case 1:
				buttonSprites.drawFrame(graphics, 6, (j + l) - 1, k + (i1 >> 1), Graphics.VCENTER | Graphics.LEFT);
				return;

			case 2:
				buttonSprites.drawFrame(graphics, 4, j + (l >> 1), (k + i1) - 1, Graphics.TOP | Graphics.RIGHT);
				return;

			default:
				return;
			}
	}

	/**
	 * Anchor bits 1 and 2 centre the box horizontally and vertically, like Graphics.HCENTER and
	 * VCENTER. The fill colour selects the border and highlight colours, and only 15726587 uses
	 * panelSprites. The width is widened by one pixel.
	 */
	public final void drawBox(Graphics graphics, int i, int j, int k, int l, int i1, int j1)
	{
		if ((j1 & 2) != 0)
			k -= i1 >> 1;
		if ((j1 & 1) != 0)
			j -= l >> 1;
		SpriteSet spriteset;
		int k1;
		if (i == 15726587)
		{
			k1 = 16777215;
			graphics.setColor(9083558);
		}
		else if (i == 15325879)
		{
			k1 = 16578011;
			graphics.setColor(11766605);
		}
		else
		{
			k1 = 16761186;
			graphics.setColor(14176533);
		}
		l++;
		if (i == 15726587)
			spriteset = panelSprites;
		else
			spriteset = optionSprites;
		int i2 = spriteset.frameWidth(0);
		graphics.fillRect(j + i2 - 2, k, l - i2, i1);
		graphics.fillRect(j, k + i2 - 2, l, i1 - i2);
		graphics.setColor(k1);
		graphics.fillRect(j + i2 - 1, k + 1, (l - i2) - 2, i1 - 2);
		graphics.fillRect(j + 1, (k + i2) - 1, l - 2, (i1 - i2) - 2);
		graphics.setColor(i);
		graphics.fillRect(j + i2, k + 2, (l - i2) - 4, i1 - 4);
		graphics.fillRect(j + 2, k + i2, l - 4, (i1 - i2) - 4);
		spriteset.drawFrame(graphics, 0, j, k, Graphics.TOP | Graphics.LEFT);
		spriteset.drawFrame(graphics, 1, j + l, k, Graphics.TOP | Graphics.RIGHT);
		spriteset.drawFrame(graphics, 2, j, k + i1, Graphics.BOTTOM | Graphics.LEFT);
		spriteset.drawFrame(graphics, 3, j + l, k + i1, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public final void drawMainPanel(Graphics graphics)
	{
		int l = (screenHeight >> 1) - 2;
		drawIconBox(graphics, 2, 1, 1, 126, l);
		drawFooterPanel(graphics, l);
	}

	public final void drawHeaderPanel(Graphics graphics, int i)
	{
		drawIconBox(graphics, 2, 1, 1, 126, i);
		bannerSprites.drawSequence(graphics, 128 - bannerSprites.dimensions[2], i + 1 - 5);
	}

	public final void drawFooterPanel(Graphics graphics, int i)
	{
		drawIconBox(graphics, 2, 1, 1, 126, i);
		if (i + 1 < screenHeight - bannerSprites.dimensions[3])
		{
			bannerSprites.drawSequence(graphics, 128 - bannerSprites.dimensions[2], screenHeight - bannerSprites.dimensions[3]);
			return;
		}
		bannerSprites.drawSequence(graphics, 128 - bannerSprites.dimensions[2], i + 1 + 3);
	}

	public static void drawScrollUpArrow(Graphics graphics, int i, int j)
	{
		iconSheet.drawFrameOffset(graphics, 0, i, j, 0);
	}

	public static void drawScrollDownArrow(Graphics graphics, int i, int j)
	{
		iconSheet.drawFrameOffset(graphics, 1, i, j, 0);
	}

	public final void setState(byte byte0)
	{
		// Loops so that a state can redirect to another and run that state's setup in the same
		// call (13 to 12, 20 and 21 to 19, 100 to 1). A state listed in skipStates is replaced by
		// 43, with the request kept in deferredState; update enters it on the next tick. The check
		// is skipped while in 43, so that step cannot redirect again.
		nextState:
		while (true)
		{
			setRunFlags(byte0);
			if (state != 43)
			{
				for (int i = 0; i < skipStates.length; i++)
				{
					if (byte0 == skipStates[i])
					{
						deferredState = byte0;
						byte0 = 43;
						continue nextState;
					}
				}
			}
			byte byte1 = state;
			state = byte0;
			switch (byte0)
			{
			case 1:
				ResourceCanvas.setSoftKeys(" ", " ");
				acquirePack(9);
				introImage = loadImage(220);
				timer = 0;
				return;

			case 2:
				return;

			case 4:
				setSaveFlag(0, 0, 0);
				setSaveFlag(1, 1, 1);
				setSaveFlag(2, 2, 1);
				setSaveFlag(3, 3, 1);
				setSaveFlag(4, 4, 0);
				optionMenu = null;
				optionMenu = new OptionMenu(this, 1);
				optionMenu.reload(100);
				return;

			case 6:
			{
				timer = 0;
				optionMenu = null;
				acquirePack(9);
				titleImage = loadImage(218 + languageIndex);
				bottomImage = loadImage(123);
				ensureBannerSprites();
				ensureButtonSprites();
				int j1 = 126 - bannerSprites.dimensions[2];
				int k1 = ArrayUtil.wrapText(menuFont, j1, ResourceCanvas.getString(116), true).length * menuFont.lineHeight;
				int l1 = screenHeight - (getImageProperty(titleImage, -1, 1) + 1 + 6);
				// Centres the wrapped menu text in the space below the title image.
				int i2 = getImageProperty(titleImage, -1, 1) + 1 + 6 + ((l1 - k1) >> 1);
				menu = new TextPager(menuFont, ResourceCanvas.getString(116), 2, i2, j1, k1, Graphics.HCENTER | Graphics.VCENTER);
				setHintsValues(-1, -1);
				return;
			}

			case 7:
				timer = 0;
				slideOffset = 0;
				return;

			case 9:
				nameAccepted = false;
				repeatMillis = 0;
				if (byte1 != 42)
					repeatMillis = 0;
				releaseOptionSprites();
				loadArrows();
				optionMenu = new OptionMenu(this, 3);
				optionMenu.reload(200);
				return;

			case 11:
				if (activeScreen == null)
				{
					openScreen(screenId, (byte)3);
					return;
				}
				setHintsValues(0, 2);
				return;

			case 12:
				// The number of today's completed activities, counted from the day's flag nibble,
				// picks which of the three daily choices opens next.
				screenId = dailyChoices[getCount(1)];
				openScreen(screenId, forceReload ? (byte)1 : (byte)0);
				forceReload = false;
				return;

			case 13:
				if (activeScreen != null)
				{
					activeScreen.release();
					activeScreen = null;
				}
				System.gc();
				forceReload = true;
				// Releases the current activity and reopens the next daily choice with forceReload
				// set.
				byte0 = 12;
				continue;

			case 14:
				openScreen(screenId, (byte)2);
				return;

			case 15:
				optionMenu = null;
				calendarView = new CalendarView(this);
				setHintsValues(-1, 1);
				return;

			case 17:
			{
				setHintsValues(-1, -1);
				ensurePanelSprites();
				// Shows the date of the last saved hour and today's date, as day/month/year with
				// the month counted from 1.
				calendar.setTime(new Date(currentTimeMillis));
				String today = new StringBuffer().append(calendar.get(5)).append("/").append(calendar.get(2) + 1).append("/").append(calendar.get(1)).toString();
				calendar.setTime(new Date(startHour * 3600000L));
				String start = new StringBuffer().append(calendar.get(5)).append("/").append(calendar.get(2) + 1).append("/").append(calendar.get(1)).toString();
				menu = new TextPager(menuFont, new StringBuffer().append(ResourceCanvas.getString(136)).append(" ").append(start).append("").append(ResourceCanvas.getString(137)).append(" ").append(today).append(". ").append(ResourceCanvas.getString(138)).append(gameTitle).append(ResourceCanvas.getString(139)).toString(), 2, 2, 123, screenHeight - 5 - headerFont.lineHeight, Graphics.HCENTER | Graphics.VCENTER);
				return;
			}

			case 19:
			{
				optionMenu = null;
				releasePanelSprites();
				releaseOptionSprites();
				setPanelGeometry();
				ensurePanelSprites();
				ensureOptionSprites(98);
				loadArrows();
				releaseButtonSprites();
				ensureButtonSprites();
				acquirePack(24);
				footerImage = loadImage(124);
				textWrapMode = true;
				selectedSlotFont = palette;
				rowFont = palette;
				selectedRowFont = palette;
				ensureDigitSprites();
				entries = new TextPager[3];
				int iconHeight = 0;
				int maxTextHeight = 0;
				for (int slot = 0; slot < 3; slot++)
				{
					if (playerNames[slot] != null)
					{
						slotVariant[slot] = ((Integer)readRecordInt(slot, 31)).intValue();
						// dayRatings starts at offset 270 of record kind 2, after three 90-byte
						// day arrays.
						Object ratings = readRecord(slot, 270, 2);
						Object start;
						if ((start = readRecord(slot, 0, 0)) != null)
							dayIndex = (int)((currentTimeMillis / 3600000L - ((Integer)start).intValue()) / 24L);
						dayRatings = (byte[])ratings;
						int rating = lastEggValue();
						Object days;
						if ((days = readRecordInt(slot, 12)) != null)
						{
							slotScores[slot] = ((Integer)days).intValue();
							// The displayed count is the saved slot score plus the days elapsed.
							slotScores[slot] += dayIndex;
						}
						String s = new StringBuffer().append(ResourceCanvas.getString(120)).append(": ").append(slotScores[slot] < 0 ? 0 : slotScores[slot]).append("\n").append(ResourceCanvas.getString(23)).append(": ").append(rating == 0 ? "?" : String.valueOf(rating)).toString();
						int iconWidth = digitSprites.dimensions[2];
						iconHeight = digitSprites.dimensions[3];
						int textWidth = panelWidth - 4 - iconWidth;
						String[] lines;
						// When the text needs more than two lines next to the icon, the icon
						// column is given to the text. The rows then switch to the non-wrapped
						// layout.
						if ((lines = ArrayUtil.wrapText(palette, textWidth, s, true)).length > 2)
						{
							textWidth += iconWidth;
							lines = ArrayUtil.wrapText(palette, textWidth, s, true);
							textWrapMode = false;
						}
						entries[slot] = new TextPager(palette, s, panelX + 2, 0, textWidth, lines.length * palette.lineHeight, Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						String s = new StringBuffer().append(ResourceCanvas.getString(141)).append(slot + 1).append("\n").append(ResourceCanvas.getString(142)).toString();
						entries[slot] = new TextPager(palette, s, panelX + 1, 0, panelWidth - 2, palette.lineHeight << 2, Graphics.HCENTER | Graphics.VCENTER);
					}
					if (maxTextHeight < entries[slot].getTextHeight())
						maxTextHeight = entries[slot].getTextHeight();
				}
				entryRowHeight = 2 + selectedRowFont.lineHeight + maxTextHeight + 1;
				if (entryRowHeight < iconHeight)
					entryRowHeight = iconHeight;
				if (!textWrapMode)
					entryRowHeight = maxTextHeight + iconHeight;
				// Number of slots that fit between the up and down arrows, capped at three.
				visibleEntries = (panelHeight - (getImageProperty(upArrow, -1, 0) << 1)) / entryRowHeight;
				if (visibleEntries > 3)
					visibleEntries = 3;
				stopAllSounds();
				setHintsValues(0, -1);
				return;
			}

			case 20:
				deleteSlot(selectedSlot);
				optionMenu = null;
				pendingReset = false;
				resumeable = false;
				byte0 = 19;
				continue;

			case 21:
				optionMenu = null;
				pendingReset = false;
				resumeable = false;
				byte0 = 19;
				continue;

			case 22:
				ensureBannerSprites();
				ensureButtonSprites();
				menu = createPager(new StringBuffer().append(ResourceCanvas.getString(18)).append(gameTitle).append(ResourceCanvas.getString(19)).toString(), menuFont, 0, false);
				setHintsValues(0, 1);
				return;

			case 23:
				ensureBannerSprites();
				ensureButtonSprites();
				setHintsValues(-1, 1);
				nameInput = new NameInput("");
				dialogFont = headerFont;
				menu = new TextPager(palette, ResourceCanvas.getString(145), 8, 40 - palette.lineHeight, 112, palette.lineHeight + 1, Graphics.HCENTER | Graphics.BOTTOM);
				return;

			case 24:
			{
				String s = nameUnique ? new StringBuffer().append(ResourceCanvas.getString(143)).append(" ").append(nameInput.getText()).append(ResourceCanvas.getString(144)).toString() : ResourceCanvas.getString(221);
				nameAccepted = nameUnique;
				menu = createPager(s, menuFont, 0, false);
				setHintsValues(nameUnique ? 0 : -1, 1);
				return;
			}

			case 27:
			{
				ensureBannerSprites();
				ensureButtonSprites();
				String s2 = playerNames[selectedSlot];
				String s1;
				if (streakDays == 7)
				{
					s1 = ResourceCanvas.getString(193);
				}
				else if (streakDays == 30)
				{
					s1 = new StringBuffer().append(ResourceCanvas.getString(188)).append(s2).append(ResourceCanvas.getString(189)).toString();
				}
				else if (streak >= 6)
				{
					s1 = new StringBuffer().append(ResourceCanvas.getString(190)).append(s2).append(ResourceCanvas.getString(191)).append(streak).append(ResourceCanvas.getString(192)).toString();
				}
				else if (streak == 3)
				{
					s1 = ResourceCanvas.getString(194);
				}
				else if (ArrayUtil.nextNonNegative() % 2 == 0)
				{
					// greeting by time of day
					int l2 = ArrayUtil.nextNonNegative() % 2;
					// Picks a greeting by hour of day: 6 to 11, 12 to 17, 18 to 23, or night.
					int k3;
					if (calendar.get(11) >= 6 && calendar.get(11) < 12)
						k3 = l2 + 195;
					else if (calendar.get(11) >= 12 && calendar.get(11) < 18)
						k3 = l2 + 199;
					else if (calendar.get(11) >= 18 && calendar.get(11) < 24)
						k3 = l2 + 203;
					else
						k3 = l2 + 207;
					s1 = new StringBuffer().append(ResourceCanvas.getString(k3)).append(s2).append(ResourceCanvas.getString(k3 + 2)).toString();
				}
				else
				{
					// One of 12 random messages. Ids from 173 on are shown without the player's
					// name.
					int i3 = ArrayUtil.nextNonNegative() % 12;
					int j2 = i3 + 164;
					if (j2 >= 173)
						s1 = new StringBuffer().append(i3 == 11 ? gameTitle : "").append(ResourceCanvas.getString(j2)).toString();
					else
						s1 = new StringBuffer().append(i3 == 11 ? gameTitle : "").append(ResourceCanvas.getString(j2)).append(s2).append(ResourceCanvas.getString(j2 + 12)).toString();
				}
				menu = createPager(s1, menuFont, 0, false);
				setHintsValues(0, -1);
				return;
			}

			case 39:
			{
				// the chosen name must not appear in the reserved name list
				acquirePack(19);
				// Resource layout: an int count, then for each entry a length byte followed by
				// that many bytes.
				recordBuffer = getResourceBytes(74);
				recordPos = 0;
				int l3 = readInt();
				nameUnique = true;
				for (int l4 = 0; l4 < l3; l4++)
				{
					byte j4 = readByte();
					byte abyte0[] = new byte[j4];
					for (int i5 = 0; i5 < j4; i5++)
						abyte0[i5] = readByte();

					// The comparison is exact and case-sensitive. The bytes are decoded with the
					// platform's default encoding.
					nameUnique = !nameInput.getText().equals(new String(abyte0));
					if (!nameUnique)
						break;
				}
				recordBuffer = null;
				return;
			}

			case 41:
				setHintsValues(-1, 1);
				menu = createPager(ResourceCanvas.getString(220), menuFont, 0, false);
				return;

			case 42:
				optionMenu = null;
				setHintsValues(-1, 1);
				break;

			case 46:
				ensureDigitSprites();
				setPanelGeometry();
				ensureOptionSprites(97);
				leftArrow = loadImage(75);
				rightArrow = loadImage(77);
				slotVariant[selectedSlot] = 0;
				choiceLabels = ArrayUtil.wrapText(textFont, panelWidth - 2, ResourceCanvas.getString(226), true);
				menu = new TextPager(headerFont, new StringBuffer().append(ResourceCanvas.getString(227)).append(" ").append(ResourceCanvas.getString(232)).append(" ").append(slotVariant[selectedSlot] + 1).toString(), panelX + getImageProperty(leftArrow, -1, 0) + 1, 0, panelWidth - (getImageProperty(leftArrow, -1, 0) << 1) - 2, 2 * headerFont.lineHeight, Graphics.HCENTER | Graphics.VCENTER);
				// The entry box is eight 'W' widths plus 2 pixels wide.
				choiceSelW = (palette.charWidth('W') << 3) + 2;
				choiceSelH = digitSprites.dimensions[3] + 3 + palette.lineHeight;
				// The height left in the panel is split into five equal gaps.
				rowGap = (panelHeight - (choiceSelH + choiceLabels.length * textFont.lineHeight + 2 + menu.height)) / 5;
				return;

			case 50:
				ResourceCanvas.leftSK = "1";
				ResourceCanvas.rightSK = "1";
				super.storePrefix = "BC3_";
				initFonts();
				playerNames = new String[3];
				slotScores = new int[3];
				slotVariant = new int[3];
				// Names are read from offset 55 of each slot's record. A slot without a record
				// stays null.
				for (int i1 = 0; i1 < 3; i1++)
					playerNames[i1] = (String)readRecord(i1, 55, 0);

				languageIndex = 0;
				// The language comes from the first slot that has a record.
				for (int i1 = 0; i1 < 3; i1++)
				{
					Object obj;
					if ((obj = readRecord(i1, 30, 0)) != null)
					{
						languageIndex = ((Integer)obj).intValue();
						break;
					}
				}
				loadTexts();
				acquirePack(9);
				headerImage = loadImage(219);
				footerHeight = getImageProperty(headerImage, -1, 1);
				acquirePack(24);
				footerImage = loadImage(124);
				if (backdrop == null)
					backdrop = new SpriteSet(217);
				timer = 0;
				return;

			case 100:
				byte0 = 1;
				continue;

			default:
				break;
			}
			return;
		}
	}

	public static void setHintsValues(int left, int right)
	{
		hintLeft = left;
		hintRight = right;
		if (backdrop != null)
			hintHeight = backdrop.dimensions[3];
	}

	public final TextPager createPanelPager(String s, Palette font)
	{
		return new TextPager(font, s, panelX, panelY, panelWidth, panelHeight, Graphics.HCENTER | Graphics.VCENTER);
	}

	public static TextPager createPager(String s, Palette font, int top)
	{
		return createPager(s, font, top, false);
	}

	/**
	 * The box ends 5 px above mid-screen. On screens under 128 px tall it grows to fit at least
	 * one line and two icon frames.
	 */
	public static TextPager createPager(String s, Palette font, int top, boolean flag)
	{
		int bottom = (screenHeight >> 1) - 5;
		if (screenHeight < 128)
		{
			int minHeight = 0;
			if (iconSheet != null)
				minHeight = font.lineHeight + (iconSheet.frameHeight(0) << 1);
			if (bottom - top < minHeight)
				bottom = minHeight + top;
		}
		return new TextPager(font, s, 2, top + 2, 123, bottom - top, flag);
	}

	public final void drawBackground(Graphics graphics)
	{
		graphics.setColor(14148072);
		graphics.fillRect(0, 0, 128, 160 - getImageProperty(footerImage, -1, 1));
		drawImageFrame(graphics, footerImage, -1, 0, 160, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Only ids 400 to 409 open an activity. Any other id leaves activeScreen as it was.
	 */
	private void openScreen(int id, byte mode)
	{
		optionMenu = null;
		stopAllSounds();
		screenId = id;
		switch (id)
		{
		case 400:
			activeScreen = new PairSumScreen(this, mode);
			return;

		case 401:
			activeScreen = new EquationPuzzleScreen(this, mode);
			return;

		case 402:
			activeScreen = new DigitRollScreen(this, mode);
			return;

		case 403:
			activeScreen = new MathQuizScreen(this, mode);
			return;

		case 404:
			activeScreen = new CalendarScreen(this, mode);
			return;

		case 405:
			activeScreen = new PuzzleScreen(this, mode);
			return;

		case 406:
			activeScreen = new DialMemoryScreen(this, mode);
			return;

		case 407:
			activeScreen = new DigitRecallScreen(this, mode);
			return;

		case 408:
			activeScreen = new TileGridScreen(this, mode);
			return;

		case 409:
			activeScreen = new SequenceMatchScreen(this, mode);
			break;

		default:
			break;
		}
	}

	public static void setDialogFont(Palette font)
	{
		dialogFont = font;
	}

	public final int getTodayCount()
	{
		return getCount(1);
	}

	public final void returnToMenu()
	{
		if (activeScreen != null)
		{
			activeScreen.release();
			activeScreen = null;
		}
		startSound(0);
		setState((byte)9);
	}

	/**
	 * Kind 0 resets the player's counters and starts the day clock at the current hour. Kinds 1
	 * and 2 allocate empty history, where -1 marks an unset level and -128 an unset mark.
	 */
	private void resetDay(int kind)
	{
		switch (kind)
		{
		case 0:
			trophyFlags = 1;
			streakDays = 0;
			visitCount = 0;
			lastDay = 0;
			speedBase = 0;
			logicBase = 0;
			memoryBase = 0;
			slotScores[selectedSlot] = 0;
			dayIndex = 0;
			score = 0;
			dailyScore = 0;
			dailyCorrect = 0;
			dailyTimeMs = 0;
			bestDayScore = 0;
			completedDays = 0;
			testResultSum = 0;
			testCount = 0;
			calendar.setTime(new Date(currentTimeMillis));
			currentTimeMillis = calendar.getTime().getTime();
			dayCounter = (int)(currentTimeMillis / 3600000L);
			playMillis = currentTimeMillis;
			startHour = 0;
			dailyChoices = null;
			trophyCount = 0;
			completedDays = 0;
			streak = 0;
			unlockMask = 278;
			extraFlag = 0;
			return;

		case 1:
			dayProgress = new byte[45];
			return;

		case 2:
			dayCounts = new byte[90];
			dayMarks = new byte[90];
			dayValues = new byte[90];
			dayStamps = new byte[45];
			slotLevels = new byte[10];
			for (int i = 0; i < slotLevels.length; i++)
				slotLevels[i] = -1;

			dayRatings = new byte[90];
			slotMarks = new byte[10];
			for (int j = 0; j < slotMarks.length; j++)
				slotMarks[j] = -128;

			practiceBest = new byte[2][10];
			for (int k = 0; k < 2; k++)
			{
				for (int l = 0; l < 10; l++)
					practiceBest[k][l] = -128;
			}

			practicePlays = new int[2][10];
			for (int i1 = 0; i1 < 2; i1++)
			{
				for (int j1 = 0; j1 < 10; j1++)
					practicePlays[i1][j1] = 0;
			}
			break;

		default:
			break;
		}
	}

	public final boolean saveSlot(int kind, int slot)
	{
		switch (kind)
		{
		case 0:
			// Byte offsets of record kind 0: dayCounter at 0, dayIndex at 4, score at 8, slot
			// score at 12, current hour at 16, visitCount at 20, trophyFlags at 24, trophyCount at
			// 28, language at 29 and again at 30, slot variant at 31, speedBase, memoryBase and
			// logicBase at 35/39/43, the shorts dailyScore, dailyCorrect, dailyTimeMs and
			// completedDays at 47 to 54, and the name at 55. readRecord and
			// storeLanguageIndex seek to these offsets directly, so every field before the name
			// must keep its size and order. The buffer holds the fixed 76 bytes plus the three
			// string lengths.
			writeBuffer = new byte[66 + playerNames[slot].length() + note.length() + memo.length() + 12];
			writePos = 0;
			writeInt(dayCounter);
			writeInt(dayIndex);
			writeInt(score);
			writeInt(slotScores[selectedSlot]);
			writeInt((int)(currentTimeMillis / 3600000L));
			writeInt(visitCount);
			writeInt(trophyFlags);
			writeByte(trophyCount);
			writeByte((byte)languageIndex);
			writeByte((byte)languageIndex);
			writeInt(slotVariant[selectedSlot]);
			writeInt(speedBase);
			writeInt(memoryBase);
			writeInt(logicBase);
			writeShort((short)dailyScore);
			writeShort((short)dailyCorrect);
			writeShort((short)dailyTimeMs);
			writeShort((short)completedDays);
			writeString(playerNames[slot]);
			writeString(note);
			// The saved streak grows by one only when this save falls on the same day as the
			// lastDay that was loaded.
			writeByte((byte)(lastDay == dayIndex ? streak + 1 : 0));
			// When dailyChoices is null these three bytes are not written, and every later field
			// starts three bytes earlier.
			if (dailyChoices != null)
			{
				for (int j = 0; j < dailyChoices.length; j++)
					writeByte((byte)(dailyChoices[j] - 400));
			}
			writeInt(unlockMask);
			writeByte((byte)extraFlag);
			writeShort((short)testResultSum);
			writeShort((short)testCount);
			writeString(memo);
			writeShort((short)bestDayScore);
			break;

		case 1:
			writeBuffer = dayProgress;
			writePos = 0;
			break;

		case 2:
			writeBuffer = new byte[dayMarks.length + dayCounts.length + dayValues.length + dayRatings.length + slotMarks.length + dayStamps.length + slotLevels.length + 160];
			writePos = 0;
			for (int k = 0; k < dayValues.length; k++)
				writeByte(dayValues[k]);

			for (int l = 0; l < dayCounts.length; l++)
				writeByte(dayCounts[l]);

			for (int i1 = 0; i1 < dayMarks.length; i1++)
				writeByte(dayMarks[i1]);

			for (int j1 = 0; j1 < dayRatings.length; j1++)
				writeByte(dayRatings[j1]);

			for (int k1 = 0; k1 < slotMarks.length; k1++)
				writeByte(slotMarks[k1]);

			for (int l1 = 0; l1 < dayStamps.length; l1++)
				writeByte(dayStamps[l1]);

			for (int i2 = 0; i2 < slotLevels.length; i2++)
				writeByte(slotLevels[i2]);

			for (int j2 = 0; j2 < 2; j2++)
			{
				for (int k2 = 0; k2 < 10; k2++)
					writeByte(practiceBest[j2][k2]);
			}

			for (int l2 = 0; l2 < 2; l2++)
			{
				for (int i3 = 0; i3 < 10; i3++)
					writeInt(practicePlays[l2][i3]);
			}
			break;

		default:
			break;
		}
		// The record id is kind + slot * 4, so slot s owns ids 4s to 4s+3 and slot 1 owns ids 4 to
		// 7.
		boolean flag = saveData(writeBuffer, kind + (slot << 2));
		writeBuffer = null;
		return flag;
	}

	private void deleteSlot(int i)
	{
		recordBuffer = null;
		playerNames[selectedSlot] = null;
		note = "";
		memo = "";
		slotVariant[selectedSlot] = 0;
		// Store names are storePrefix followed by kind + slot * 4 + 1.
		deleteRecord(0 + (i << 2) + 1);
		deleteRecord(1 + (i << 2) + 1);
		deleteRecord(2 + (i << 2) + 1);
		deleteRecord(3 + (i << 2) + 1);
	}

	private void deleteRecord(int i)
	{
		try
		{
			RecordStore.deleteRecordStore(new StringBuffer().append(super.storePrefix).append(i).toString());
		}
		catch (Exception exception) { }
	}

	private Object readRecordInt(int i, int j)
	{
		return readRecord(i, j, 0);
	}

	/**
	 * Reads one field at a byte offset without loading the whole slot. Offsets must match
	 * saveSlot's layout. Returns null when the record is missing or the offset has no case.
	 */
	private Object readRecord(int cslot, int index, int tslot)
	{
		recordBuffer = loadData(tslot + (cslot << 2));
		recordPos = index;
		Object obj = null;
		if (recordBuffer != null)
		{
			if (tslot == 0)
				switch (index)
				{
				case 0:
					obj = new Integer(readInt());
					break;

				case 12:
				case 31:
					obj = new Integer(readInt());
					break;

				case 29:
					obj = new Integer(readByte());
					break;

				case 30:
					obj = new Integer(readByte());
					break;

				case 55:
					obj = readString();
					break;

				default:
					break;
				}
			if (tslot == 2)
				switch (index)
				{
				case 270:
					dayRatings = new byte[90];
					for (int j = 0; j < dayRatings.length; j++)
						dayRatings[j] = readByte();

					obj = dayRatings;
					break;

				default:
					break;
				}
		}
		recordBuffer = null;
		return obj;
	}

	// writes the language index into the first existing slot record
	public final void storeLanguageIndex()
	{
		for (int i = 0; i < 3; i++)
		{
			if ((recordBuffer = loadData(i << 2)) != null)
			{
				// Copies the record and changes only the language byte at offset 30.
				writeBuffer = new byte[recordBuffer.length];
				System.arraycopy(recordBuffer, 0, writeBuffer, 0, recordBuffer.length);
				writePos = 30;
				writeByte((byte)languageIndex);
				saveData(writeBuffer, i << 2);
				recordBuffer = null;
				writeBuffer = null;
				return;
			}
		}
	}

	/**
	 * Returns false for a slot without a player. The check uses selectedSlot, so slot must equal
	 * it.
	 */
	private boolean loadSlot(int kind, int slot)
	{
		recordBuffer = loadData(kind + (slot << 2));
		if (playerNames[selectedSlot] == null)
		{
			recordBuffer = null;
			return false;
		}
		recordPos = 0;
		switch (kind)
		{
		case 0:
		{
			// Reads in exactly the order saveSlot(0) writes. The dayIndex saved at offset 4
			// becomes lastDay, and the hour saved at offset 16 becomes startHour.
			dayCounter = readInt();
			lastDay = readInt();
			score = readInt();
			slotScores[selectedSlot] = readInt();
			startHour = readInt();
			visitCount = readInt();
			trophyFlags = readInt();
			trophyCount = readByte();
			// The language byte at 29 is taken only while a slot is being chosen. In every other
			// state, both language bytes and the variant int are read past.
			if (state == 19)
				languageIndex = readByte();
			else
				readByte();
			readByte();
			readInt();
			speedBase = readInt();
			memoryBase = readInt();
			logicBase = readInt();
			dailyScore = readShort();
			dailyCorrect = readShort();
			dailyTimeMs = readShort();
			completedDays = readShort();
			playMillis = dayCounter * 3600000L;
			readString();
			note = readString();
			streak = readByte();
			long l;
			// Daily choices survive only if no hour has passed since the save. In a later hour the
			// three choice bytes are skipped and dailyScore, dailyCorrect and dailyTimeMs restart
			// at zero.
			if ((l = currentTimeMillis / 3600000L) > startHour)
			{
				dailyScore = 0;
				dailyCorrect = 0;
				dailyTimeMs = 0;
				dailyChoices = null;
				recordPos += 3;
			}
			else
			{
				// Choices are stored as id - 400, so activity ids 400 to 409 fit in a byte.
				dailyChoices = new int[3];
				for (int k = 0; k < 3; k++)
					dailyChoices[k] = readByte() + 400;
			}
			// First counts whole 24-hour spans since the start hour, then corrects to calendar
			// days by comparing the date reached with today's date. Example: starting 23:00 on the
			// 3rd and loading at 01:00 on the 4th gives 0 spans, then +1 for the date change.
			// Across a month boundary only one day is added.
			dayIndex = (int)((l - dayCounter) / 24L);
			calendar.setTime(new Date((dayCounter + dayIndex * 24L) * 3600000L));
			int i1 = calendar.get(5);
			int j2 = calendar.get(2);
			calendar.setTime(new Date(currentTimeMillis));
			int k2 = calendar.get(5);
			if (j2 == calendar.get(2))
				dayIndex += k2 - i1;
			else
				dayIndex++;
			calendar.get(5);
			// Reloading on the same day as the last save keeps the streak. On any other day it
			// drops to zero.
			if (lastDay != dayIndex)
				streak = 0;
			unlockMask = readInt();
			extraFlag = readByte();
			testResultSum = readShort();
			testCount = readShort();
			memo = readString();
			bestDayScore = readShort();
			break;
		}

		case 1:
			dayProgress = new byte[45];
			for (int l = 0; l < dayProgress.length; l++)
				dayProgress[l] = readByte();
			break;

		case 2:
			dayValues = new byte[90];
			for (int i2 = 0; i2 < dayValues.length; i2++)
				dayValues[i2] = readByte();

			dayCounts = new byte[90];
			for (int l2 = 0; l2 < dayCounts.length; l2++)
				dayCounts[l2] = readByte();

			dayMarks = new byte[90];
			for (int i3 = 0; i3 < dayMarks.length; i3++)
				dayMarks[i3] = readByte();

			dayRatings = new byte[90];
			for (int j3 = 0; j3 < dayRatings.length; j3++)
				dayRatings[j3] = readByte();

			slotMarks = new byte[10];
			for (int k3 = 0; k3 < slotMarks.length; k3++)
				slotMarks[k3] = readByte();

			dayStamps = new byte[45];
			for (int l3 = 0; l3 < dayStamps.length; l3++)
				dayStamps[l3] = readByte();

			slotLevels = new byte[10];
			for (int i4 = 0; i4 < slotLevels.length; i4++)
				slotLevels[i4] = readByte();

			practiceBest = new byte[2][10];
			for (int j4 = 0; j4 < 2; j4++)
			{
				for (int k4 = 0; k4 < 10; k4++)
					practiceBest[j4][k4] = readByte();
			}

			practicePlays = new int[2][10];
			for (int l4 = 0; l4 < 2; l4++)
			{
				for (int j1 = 0; j1 < 10; j1++)
					practicePlays[l4][j1] = readInt();
			}
			break;

		default:
			break;
		}
		recordBuffer = null;
		return true;
	}

	/**
	 * Modes 0 and 2 only ever raise the level. Mode 1 stores value + 13 when value is at least the
	 * current level, which marks it. Example: level 5 marked is stored as 18.
	 */
	public final void setSlotValue(int index, byte value, int mode)
	{
		switch (mode)
		{
		case 0:
		case 2:
			if (slotLevels[index] <= value)
			{
				slotLevels[index] = value;
				return;
			}
			break;

		case 1:
			if (getLevel(index) <= value)
				slotLevels[index] = (byte)(value + 13);
			break;

		default:
			break;
		}
	}

	/**
	 * Removes the +13 mark. -1 means no level has been set.
	 */
	public final byte getLevel(int i)
	{
		if (slotLevels[i] >= 13)
			return (byte)(slotLevels[i] - 13);
		return slotLevels[i];
	}

	public final byte isLevelMarked(int i)
	{
		if (slotLevels[i] >= 13)
			return 1;
		return 0;
	}

	/**
	 * Integer mean of the levels that are set. Example: 4 and 7 give 5. Returns -1 when no level
	 * is set.
	 */
	public final byte averageLevel()
	{
		int i = 0;
		int j = 0;
		for (int k = 0; k < 10; k++)
			if (getLevel(k) >= 0)
			{
				i += getLevel(k);
				j++;
			}

		if (j == 0)
			return -1;
		return (byte)(i / j);
	}

	/**
	 * Sets bit i (0 to 3) in today's nibble. Days past the 45-byte array are ignored.
	 */
	public final void setBit(int i)
	{
		int j = (dayIndex % 2) << 2;
		if ((dayIndex >> 1) < dayStamps.length)
			dayStamps[dayIndex >> 1] |= 1 << i + j;
	}

	/**
	 * Returns the lowest set bit in day i's nibble, or -1 when the nibble is empty.
	 */
	public final int getBit(int i)
	{
		int j = (i % 2) << 2;
		if ((dayStamps[i / 2] & (1 << j)) != 0)
			return 0;
		if ((dayStamps[i / 2] & (1 << j + 1)) != 0)
			return 1;
		if ((dayStamps[i / 2] & (1 << j + 2)) != 0)
			return 2;
		if ((dayStamps[i / 2] & (1 << j + 3)) != 0)
			return 3;
		return -1;
	}

	/**
	 * Same nibble scheme as setBit, but in dayProgress.
	 */
	public final void setDayFlag(int i)
	{
		if ((dayIndex >> 1) < dayProgress.length)
		{
			if (dayIndex % 2 == 0)
			{
				dayProgress[dayIndex >> 1] |= 1 << i;
				return;
			}
			dayProgress[dayIndex >> 1] |= 1 << i + 4;
		}
	}

	/**
	 * With i == 1, counts bits 0 to 2 of today's nibble, giving 0 to 3. Any other i returns bit 3.
	 */
	public final int getCount(int i)
	{
		int j = (dayIndex % 2) << 2;
		if (i == 1)
		{
			int k = 0;
			for (int l = 0; l < 3; l++)
				if ((dayProgress[dayIndex / 2] & (1 << l + j)) != 0)
					k++;

			return k;
		}
		if ((dayProgress[dayIndex / 2] & (1 << j + 3)) != 0)
			return 1;
		return 0;
	}

	private void pickDailyStats(int i)
	{
		int j = 0;
		Vector vector = new Vector();
		acquirePack(3);
		// The table is read as 9 ints per activity. Entry 0 is used as the id and entries 6 to 8
		// as three stats.
		int ai[] = (int[])ArrayUtil.decodeTable((byte)0, 73);
		switch (i)
		{
		case 0:
		{
			byte byte0 = 0;
			for (int i1 = 0; i1 < 10; i1++)
				if (isStatAvailable(i1 + 400))
					byte0++;

			int ai1[] = new int[4];
			// collect every available triple whose combined stats are balanced enough
			for (int k1 = 0; k1 < 8; k1++)
			{
				for (int j2 = k1 + 1; j2 < 9; j2++)
				{
					for (int k2 = j2 + 1; k2 < 10; k2++)
						if (isStatAvailable(k1 + 400) && isStatAvailable(j2 + 400) && isStatAvailable(k2 + 400))
						{
							int l2 = 0;
							int i3 = 10;
							int j3 = 0;
							for (int k3 = 0; k3 < 3; k3++)
							{
								int l3;
								if ((l3 = ai[k1 * 9 + 6 + k3] + ai[j2 * 9 + 6 + k3] + ai[k2 * 9 + 6 + k3]) < i3)
									i3 = l3;
								if (l3 > l2)
									l2 = l3;
								j3 += l3;
							}

							int l3;
							// Balance score is total * 100 / (largest column sum - smallest + 1),
							// where the smallest is capped at 10 by its start value. Example: sums
							// 3, 3 and 2 give 800 / 2 = 400. A triple is accepted at 125 or more
							// when exactly four activities are available, at 161 otherwise, and
							// its total must be at least 5.
							if ((l3 = (j3 * 100) / ((l2 - i3) + 1)) >= (byte0 == 4 ? 125 : 161) & j3 >= 5)
							{
								vector.addElement(new Integer(ai[k1 * 9]));
								vector.addElement(new Integer(ai[j2 * 9]));
								vector.addElement(new Integer(ai[k2 * 9]));
								j++;
							}
							else if (ai1[3] < l3)
							{
								// Keeps the best-scoring rejected triple as a fallback for when
								// none pass.
								ai1[0] = ai[k1 * 9];
								ai1[1] = ai[j2 * 9];
								ai1[2] = ai[k2 * 9];
								ai1[3] = l3;
							}
						}
				}
			}

			if (j == 0)
			{
				vector.addElement(new Integer(ai1[0]));
				vector.addElement(new Integer(ai1[1]));
				vector.addElement(new Integer(ai1[2]));
				j++;
			}
			// The vector holds three ids per accepted triple, so a random triple number times 3
			// gives its first entry.
			int i2 = ArrayUtil.nextNonNegative() % j * 3;
			dailyChoices = (int[])ArrayUtil.randomPermutation(3, 3, 3);
			for (int j1 = 0; j1 < 3; j1++)
				dailyChoices[j1] = ((Integer)vector.elementAt(i2 + dailyChoices[j1])).intValue();
		}
		// Case 0 continues into this case, so picking a new triple also sets pickedLevel.
		case 1:
		{
			int count = 0;
			// Rotates by day through whichever of bits 4, 7 and 8 are set in unlockMask. Example:
			// the starting mask 278 has bits 4 and 8, so even days pick table entry 4 and odd days
			// entry 8.
			for (int bit = 0; bit < 10; bit++)
				if ((0x190 & unlockMask & 1 << bit) != 0)
					count++;

			int target = dayIndex % count;
			int found = -1;
			for (int bit = 0; bit < 10; bit++)
			{
				if ((0x190 & unlockMask & 1 << bit) != 0 && ++found == target)
					pickedLevel = ai[bit * 9];
			}
			break;
		}

		default:
			break;
		}
		// Persists the new choices straight away.
		saveSlot(0, selectedSlot);
	}

	public final boolean isStatAvailable(int i)
	{
		if (allUnlocked)
			return true;
		if ((unlockMask & 1 << i - 400) != 0)
			return true;
		return false;
	}

	/**
	 * Kinds 0 and 1 award the next trophy bit, 1 to 4, with at most four trophies. Kind 2 sets
	 * 0x20, and also 0x40 when j is 60 or less. Returns true only when one of the low seven bits
	 * changed.
	 */
	public final boolean addFlag(int i, int j)
	{
		messageText = "";
		int k = trophyFlags;
		switch (i)
		{
		case 0:
		case 1:
			if (trophyCount >= 4)
				return false;
			trophyFlags |= 1 << ++trophyCount;
			break;

		case 2:
		{
			boolean changed = false;
			if ((trophyFlags & 0x20) == 0)
			{
				trophyFlags |= 0x20;
				changed = true;
			}
			if (j <= 60 && (trophyFlags & 0x40) == 0)
			{
				trophyFlags |= 0x40;
				changed = true;
			}
			if (!changed)
				return false;
			break;
		}

		case 3:
			return false;

		default:
			break;
		}
		applyFlags();
		saveSlot(0, selectedSlot);
		int i1;
		// XOR with the old flags leaves only the newly set bits. Each of them adds its own lines
		// to messageText.
		if ((i1 = k & 0x7f ^ trophyFlags & 0x7f) != 0)
		{
			if ((i1 & 1) != 0)
				messageText = new StringBuffer().append(messageText).append(ResourceCanvas.getString(48)).append("\n").append(ResourceCanvas.getString(39)).append("\n").append(ResourceCanvas.getString(36)).append("\n").append(ResourceCanvas.getString(37)).append("\n").toString();
			if ((i1 & 2) != 0)
				messageText = new StringBuffer().append(messageText).append(ResourceCanvas.getString(43)).append("\n").toString();
			if ((i1 & 4) != 0)
				messageText = new StringBuffer().append(messageText).append(ResourceCanvas.getString(38)).append("\n").toString();
			if ((i1 & 8) != 0)
				messageText = new StringBuffer().append(messageText).append(ResourceCanvas.getString(35)).append("\n").toString();
			if ((i1 & 0x10) != 0)
				messageText = new StringBuffer().append(messageText).append(ResourceCanvas.getString(45)).append("\n").toString();
			if ((i1 & 0x20) != 0)
				messageText = new StringBuffer().append(messageText).append(ResourceCanvas.getString(49)).append("\n").toString();
			if ((i1 & 0x40) != 0)
				messageText = new StringBuffer().append(messageText).append(ResourceCanvas.getString(42)).append("\n").toString();
			return true;
		}
		return false;
	}

	/**
	 * Maps trophy bits to unlock bits. It only ever adds bits, never clears them.
	 */
	private void applyFlags()
	{
		if ((trophyFlags & 1) != 0)
			unlockMask |= 0x116;
		if ((trophyFlags & 2) != 0)
			unlockMask |= 0x40;
		if ((trophyFlags & 4) != 0)
			unlockMask |= 8;
		if ((trophyFlags & 8) != 0)
			unlockMask |= 1;
		if ((trophyFlags & 0x10) != 0)
			unlockMask |= 0x80;
		if ((trophyFlags & 0x20) != 0)
			unlockMask |= 0x200;
		if ((trophyFlags & 0x40) != 0)
			unlockMask |= 0x20;
	}

	public final String getProp(String s)
	{
		return midlet.getAppProperty(s);
	}

	/**
	 * Returns the latest nonzero rating at or before dayIndex. It is 0 when there is none or when
	 * dayIndex is past the 90 entries.
	 */
	public final int lastEggValue()
	{
		byte byte0 = 0;
		for (int i = dayIndex; i >= 0; i--)
		{
			if (i >= dayRatings.length)
				return 0;
			if (dayRatings[i] != 0)
			{
				byte0 = dayRatings[i];
				break;
			}
		}
		return byte0;
	}

	/**
	 * Turns a day byte into a grade by dividing by 13 and rounding. A remainder of 6 or more (5 or
	 * more for marks) rounds up, 0 stays 0, and other values below 7 give -1. Examples: 20 gives
	 * 2, 14 gives 1, 6 gives 1, 4 gives -1.
	 */
	public final int getTraitValue(int kind, int i)
	{
		switch (kind)
		{
		case 6:
		{
			int k = dayValues[i] / 13;
			if (dayValues[i] == 0)
				k = 0;
			else if (dayValues[i] % 13 >= 6)
				k++;
			else if (dayValues[i] < 7)
				k = -1;
			return k;
		}

		case 7:
		{
			int i1 = dayCounts[i] / 13;
			if (dayCounts[i] == 0)
				i1 = 0;
			else if (dayCounts[i] % 13 >= 6)
				i1++;
			else if (dayCounts[i] < 7)
				i1 = -1;
			return i1;
		}

		case 8:
		{
			int l = dayMarks[i] / 13;
			if (dayMarks[i] == 0)
				l = 0;
			else if (dayMarks[i] % 13 >= 5)
				l++;
			else if (dayMarks[i] < 7)
				l = -1;
			return l;
		}

		default:
			return 0;
		}
	}

	/**
	 * The running sum is floored at 0 after every day, so a -1 cannot carry forward.
	 */
	private int sumTrait(int kind, int i)
	{
		int j = 0;
		for (int k = 0; k < i; k++)
			if ((j += getTraitValue(kind, k)) < 0)
				j = 0;

		return j;
	}

	public final void setSoundEnabled(boolean flag)
	{
		soundEnabled = flag;
	}

	public final void keyPressed(int i)
	{
		super.keyPressed(i);
	}

	public final void keyReleased(int i)
	{
		super.keyReleased(i);
	}

	public final void loadTexts()
	{
		loadStringTable(languageIndex);
		messageLines = ArrayUtil.wrapText(menuFont, 115, ResourceCanvas.getString(288), false);
		if (skipStates.length > 0)
			alertLines = ArrayUtil.wrapText(menuFont, 115, ResourceCanvas.getString(249), false);
		gameTitle = ResourceCanvas.getString(223);
	}

	public final void initFonts()
	{
		palette = new Palette((byte)0);
		Palette font = palette;
		textFont = font;
		highlightFont = font;
		rowFont = font;
		headerFont = font;
		menuFont = font;
	}

	private void clearScreenState()
	{
		releasePanelSprites();
		releaseOptionSprites();
		selectedSlotFont = null;
		rowFont = null;
		selectedRowFont = null;
		entries = null;
		releaseDigitSprites();
	}

	public final void ensureActivityIcons()
	{
		if (activityIcons == null)
			activityIcons = new SpriteSet(192);
	}

	public final void ensureBarSprites()
	{
		if (barSprites == null)
			barSprites = new SpriteSet(155);
	}

	public final void releaseActivityIcons()
	{
		if (activityIcons != null)
		{
			activityIcons.releaseImages();
			activityIcons = null;
		}
	}

	/**
	 * At a 160 px screen height the panel is 103 wide and 127 high.
	 */
	public final void setPanelGeometry()
	{
		panelX = 12;
		panelWidth = 128 - (panelX << 1) - 1;
		panelY = 16;
		panelHeight = screenHeight - panelY - 17;
	}

	public final void ensureDigitSprites()
	{
		if (digitSprites == null)
			digitSprites = new SpriteSet(87);
	}

	public final void releaseDigitSprites()
	{
		if (digitSprites != null)
		{
			digitSprites.releaseImages();
			digitSprites = null;
		}
	}

	public final void ensureButtonSprites()
	{
		if (buttonSprites == null)
			buttonSprites = new SpriteSet(122);
	}

	public final void releaseButtonSprites()
	{
		if (buttonSprites != null)
		{
			buttonSprites.releaseImages();
			buttonSprites = null;
		}
	}

	public final void ensureBannerSprites()
	{
		if (bannerSprites == null)
			bannerSprites = new SpriteSet(165);
	}

	public final void releaseBannerSprites()
	{
		if (bannerSprites != null)
		{
			bannerSprites.releaseImages();
			bannerSprites = null;
		}
	}

	public static void ensureIconSheet()
	{
		if (iconSheet == null)
			iconSheet = new SpriteSet(171);
	}

	private void ensurePanelSprites()
	{
		if (panelSprites == null)
			panelSprites = new SpriteSet(107, -1);
	}

	private void releasePanelSprites()
	{
		if (panelSprites != null)
		{
			panelSprites.releaseImages();
			panelSprites = null;
		}
	}

	public final void ensureOptionSprites(int animType)
	{
		if (optionSprites == null)
			optionSprites = new SpriteSet(107, animType);
	}

	private void releaseOptionSprites()
	{
		if (optionSprites != null)
		{
			optionSprites.releaseImages();
			optionSprites = null;
		}
	}

	public final void loadArrows()
	{
		acquirePack(12);
		upArrow = loadImage(79);
		downArrow = loadImage(81);
		rightArrow = loadImage(77);
		leftArrow = loadImage(75);
	}

	public static byte readByte()
	{
		return recordBuffer[recordPos++];
	}

	/**
	 * Big-endian, matching writeInt.
	 */
	private static int readInt()
	{
		return recordBuffer[recordPos++] << 24 | (recordBuffer[recordPos++] & 0xff) << 16 | (recordBuffer[recordPos++] & 0xff) << 8 | recordBuffer[recordPos++] & 0xff;
	}

	/**
	 * A 2-byte length, then one byte per character.
	 */
	private static String readString()
	{
		short length = readShort();
		char ac[] = new char[length];
		for (int i = 0; i < length; i++)
			ac[i] = (char)(recordBuffer[recordPos + i] & 0xff);

		recordPos += length;
		return new String(ac);
	}

	private static short readShort()
	{
		return (short)(recordBuffer[recordPos++] << 8 | recordBuffer[recordPos++] & 0xff);
	}

	private static void writeInt(int i)
	{
		writeBuffer[writePos++] = (byte)(i >> 24);
		writeBuffer[writePos++] = (byte)(i >> 16);
		writeBuffer[writePos++] = (byte)(i >> 8);
		writeBuffer[writePos++] = (byte)i;
	}

	private static void writeByte(byte byte0)
	{
		writeBuffer[writePos++] = byte0;
	}

	private static void writeShort(short word0)
	{
		writeBuffer[writePos++] = (byte)(word0 >> 8);
		writeBuffer[writePos++] = (byte)word0;
	}

	/**
	 * Only the low 8 bits of each character are stored, so characters above 0xFF do not survive a
	 * round trip.
	 */
	private static void writeString(String s)
	{
		int i;
		writeShort((short)(i = s.length()));
		for (int j = 0; j < i; j++)
			writeBuffer[writePos++] = (byte)s.charAt(j);
	}

	public static boolean isKeyBitSet(int i)
	{
		if ((ResourceCanvas.keysJustPressed & i) != 0)
			return true;
		return false;
	}

	public static boolean isKeyDown(int i)
	{
		if ((ResourceCanvas.keysDown & i) != 0)
			return true;
		return false;
	}

	public final void quitGame()
	{
		quit();
	}

	private void setSaveFlag(int i, int j, int l)
	{
		saveFlags[i] = l;
		loadSound(j);
	}

	/**
	 * Remembers the index, so that the sound restarts after a pause. Does nothing when sound is
	 * off or i is -1.
	 */
	public final void startSound(int i)
	{
		if (soundEnabled && i != -1)
		{
			resumeable = true;
			saveIndex = i;
			playSound(super.soundIds[i], saveFlags[i]);
		}
	}

	// Page functions
	private void setupPage(int id)
	{
		menu = new TextPager(palette, ResourceCanvas.getString(helpTextBase + id), 6 + arrowImages[0].getWidth(), headerList.lines.length * headerFont.lineHeight, 116 - 2 * arrowImages[0].getWidth(), screenHeight, Graphics.HCENTER | Graphics.TOP);
		listHeight = 6 + headerList.lines.length * headerFont.lineHeight + menu.lines.length * menu.font.lineHeight;
		listY = 0;
		pageMode = 1;
		pageDir = -1;
		pageBusy = false;
		pageState = 0;
		menu.originY = headerList.lines.length * headerFont.lineHeight + listY;
		headerList.originY = listY + 1;
	}

	/**
	 * Up and down act only when no slide is running. Left and right change the page and rebuild
	 * it.
	 */
	public final void handlePageInput(int i)
	{
		if (!pageBusy)
		{
			if (pageMode == 1 && (i & 0x401) != 0)
			{
				pageMode = 0;
				slideTimer = 0;
				pageBusy = true;
				pageDir = -1;
			}
			if (pageMode == 0 && (i & 0x10002) != 0)
			{
				pageMode = 1;
				slideTimer = 0;
				pageBusy = true;
				pageDir = 0;
			}
		}
		if ((i & 0x4008) != 0 && pageIndex < pageCount - 1)
		{
			pageTimer = 0;
			setupPage(++pageIndex);
			return;
		}
		if ((i & 0x1004) != 0 && pageIndex > 0)
		{
			pageTimer = 0;
			setupPage(--pageIndex);
		}
	}

	public final void initPages()
	{
		acquirePack(12);
		arrowImages = new Image[4];
		arrowImages[0] = getImage(75);
		arrowImages[1] = getImage(77);
		arrowImages[2] = getImage(79);
		arrowImages[3] = getImage(81);
		ResourceCanvas.releasePack(12);
		ensureButtonSprites();
		headerList = new TextPager(headerFont, activeScreen.bodyText, 6, 0, 116, 3 * headerFont.lineHeight, Graphics.HCENTER | Graphics.TOP);
		setupPage(0);
		pageIndex = 0;
		demoStep = 0;
		pageCount = 0;
		pageTimer = 0;
	}

	public final void paintPages(Graphics graphics)
	{
		drawIconBox(graphics, -1, 3, listY, 122, listHeight + (arrowImages[3].getHeight() << 1) + 1);
		headerList.paintText(graphics);
		menu.paintText(graphics);
		graphics.drawImage(arrowImages[2 + pageState], 64, menu.originY + menu.lines.length * menu.font.lineHeight + arrowImages[3].getHeight(), Graphics.HCENTER | Graphics.TOP);
		if (pageIndex > 0)
			graphics.drawImage(arrowImages[0], 4, menu.originY + ((menu.lines.length * menu.font.lineHeight) >> 1), Graphics.VCENTER | Graphics.LEFT);
		if (pageIndex < pageCount - 1)
			graphics.drawImage(arrowImages[1], 124, menu.originY + ((menu.lines.length * menu.font.lineHeight) >> 1), Graphics.VCENTER | Graphics.RIGHT);
	}

	/**
	 * Slides over 600 ms. pageDir -1 moves the list up by its height, and 0 brings it back.
	 * Example: listHeight 60 at 300 ms gives an offset of 30.
	 */
	public final void slidePages()
	{
		slideTimer += frameTime;
		int i = listHeight * slideTimer / 600;
		if (pageDir == -1)
		{
			listY = -i;
			if (i > listHeight)
			{
				slideTimer = 0;
				listY = -listHeight;
				pageBusy = false;
				pageState = 1;
			}
		}
		else
		{
			listY = -listHeight + i;
			if (i > listHeight)
			{
				slideTimer = 0;
				listY = 0;
				pageBusy = false;
				pageState = 0;
			}
		}
		menu.originY = headerList.lines.length * headerFont.lineHeight + listY;
		headerList.originY = listY + 1;
	}

	public static void drawLabelBox(Graphics g, String labelText, int labelX, int labelY, int labelWidth, int labelHeight)
	{
		g.setColor(0);
		g.fillRect(labelX, labelY, labelWidth, labelHeight);
		g.setColor(12369084);
		g.fillRect(labelX + 1, labelY + 1, labelWidth - 2, labelHeight - 2);

		if (labelText != null)
			dialogFont.drawString(g, new StringBuffer().append("").append(labelText).toString(), labelX + (labelWidth >> 1), labelY + ((labelHeight - dialogFont.lineHeight) >> 1), Graphics.HCENTER | Graphics.TOP);
	}

	public static void drawLabelBoxColored(Graphics g, String labelText, int fillColor, int borderColor, int labelX, int labelY, int labelWidth, int labelHeight)
	{
		g.setColor(borderColor);
		g.fillRect(labelX, labelY, labelWidth, labelHeight);
		g.setColor(fillColor);
		g.fillRect(labelX + 1, labelY + 1, labelWidth - 2, labelHeight - 2);

		if (labelText != null)
			dialogFont.drawString(g, new StringBuffer().append("").append(labelText).toString(), labelX + (labelWidth >> 1), labelY + ((labelHeight - dialogFont.lineHeight) >> 1), Graphics.HCENTER | Graphics.TOP);
	}

	public final void drawEntryBox(Graphics g, int entryX, int entryY, boolean currentSlot)
	{
		int digitOffset = (choiceSelW - 12 - digitSprites.dimensions[2]) >> 1;
		g.setColor(11908533);
		g.fillRect(entryX + 1, entryY + 1, choiceSelW, choiceSelH);
		g.setColor(14013908);
		g.fillRect(entryX, entryY, choiceSelW, choiceSelH);
		g.setColor(16185073);
		g.fillRect(entryX + 1, entryY + 1, choiceSelW - 2, choiceSelH - 2);
		g.setColor(13687773);
		g.fillRect(entryX + 2, entryY + 2, choiceSelW - 4, digitSprites.dimensions[3]);
		drawDigit(g, selectedSlot, entryX + 6 + digitOffset, entryY + 2);
		if (currentSlot)
			palette.drawString(g, playerNames[selectedSlot], entryX + (choiceSelW >> 1), entryY + 3 + digitSprites.dimensions[3] + (palette.lineHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * The frame is chosen by the slot's variant.
	 */
	private void drawDigit(Graphics g, int index, int x, int y)
	{
		int frame = slotVariant[index];
		digitSprites.drawFrame(g, frame, digitSprites.frameOffsetX(slotVariant[index]) + x, digitSprites.frameTable[frame][2] + y, 0);
	}
}
