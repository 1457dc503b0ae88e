/*
 * Runs a menu-driven game as one state machine. update advances one frame of logic by switching on
 * ResourceCanvas.runFlags, which setState keeps current through setRunFlags; render paints the
 * matching screen; and setState does each state's entry work, sometimes chaining through several
 * states in one call. Three player slots are stored as four record kinds each, numbered kind +
 * slot * 4, and are read and written through static cursor helpers that share
 * recordBuffer/recordPos and writeBuffer/writePos, so only one serialisation may run at a time.
 * Per-day results live in 90-entry arrays and in 45-byte nibble-packed arrays, which are shifted
 * forward once a slot's day count passes 89. Activity screens are created by openScreen and then
 * driven through activeScreen's update and paint.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Painting uses fixed 128 by 160 coordinates, while vertical layout in most helpers is derived
 * from screenHeight.
 */
public final class GameCanvas2 extends ResourceCanvas
{
	/**
	 * When true, update and render return at once; state 17 sets it just before quitting so no
	 * further frame runs.
	 */
	public boolean inWriteData = false;
	/**
	 * Shared read cursor: loadSlot, readRecord and storeLanguageIndex load a whole record here,
	 * the read helpers advance recordPos through it, and each caller sets it back to null when
	 * done.
	 */
	public static byte[] recordBuffer;
	public static int recordPos;
	/**
	 * Shared write cursor used by saveSlot and storeLanguageIndex; it is nulled after each save.
	 */
	private static byte[] writeBuffer;
	private static int writePos;
	/**
	 * Milliseconds between the last two update calls; every timer and animation in the class
	 * advances by it.
	 */
	public static int frameTime;
	/**
	 * The state most recently entered through setState; hideNotify and loadSlot test it.
	 */
	public static byte state;
	private OptionMenu optionMenu;
	/**
	 * Key flags for the current tick, built only when some key was just pressed and cleared at the
	 * end of update, so a press acts for one tick.
	 */
	public static int pressed;
	public static int repeatKeys;
	public static int repeatMillis;
	public static int keyMapMode;
	/**
	 * Activity id, 400 to 409, passed to openScreen.
	 */
	public static int screenId;
	private int footerHeight;
	private int overlayY;
	public int completedDays;
	/**
	 * dailyTimeMs, dailyScore and dailyCorrect are saved as 16-bit shorts, so only values from
	 * -32768 to 32767 survive a save; loadSlot clears all three when an hour has passed since the
	 * save.
	 */
	public int dailyTimeMs = 0;
	public int bestDayScore = 0;
	public int dailyScore = 0;
	public int dailyCorrect = 0;
	public int playMode = 0;
	/**
	 * testResultSum, testCount and bestDayScore are also stored as shorts in record kind 0.
	 */
	public int testResultSum = 0;
	public int testCount = 0;
	/**
	 * Set by state 13 so that the following state 12 opens its screen with mode 1 instead of 0;
	 * state 12 clears it again.
	 */
	private boolean forceReload = false;
	public static int languageIndex;
	/**
	 * Controls whether the key that ends a pause restarts the last sound; states 20 and 21 clear
	 * it and startSound sets it again.
	 */
	private boolean resumeable = true;
	public boolean soundEnabled = false;
	/**
	 * 0 while running, 1 after hideNotify paused the game, 2 after it also moved the active screen
	 * to state 20; while it is non-zero, update only waits for a key and render overlays
	 * messageLines.
	 */
	private int pauseState = 0;
	private String[] messageLines;
	private boolean textWrapMode = true;
	private String[] alertLines;
	public int[] menuStackIds;
	public int[] menuStackCodes;
	public int[] menuStackScrolls;
	public int menuStackSize;
	public boolean menuStackSaved = false;
	private MIDlet midlet;
	/**
	 * Set by state 24 for an accepted new name and cleared on entering state 9, so after slot
	 * setup the main menu opens instead of the greeting.
	 */
	private boolean nameAccepted = false;
	/**
	 * Backdrop frame indexes for the left and right soft-key hints drawn by render; -1 hides that
	 * side.
	 */
	private static int hintLeft = -1;
	private static int hintRight = -1;
	/**
	 * Target of a state that setState diverted to state 43; the update step of state 43 enters it.
	 */
	private byte deferredState;
	public boolean menuOverflow = false;
	public ScreenController activeScreen;
	private int timer;
	private int slideOffset;
	private boolean blinkState;
	/**
	 * The three activity ids chosen for today, 400 to 409; null until pickDailyStats runs, or
	 * after loadSlot finds the saved choices stale.
	 */
	public int[] dailyChoices;
	public int dailyTestId;
	/**
	 * Bit 0 is set by resetDay(0), bits 1 to 4 by addFlag kinds 0 and 1 in turn, and bits 5 and 6
	 * by addFlag kind 2; applyFlags turns each bit into unlockMask bits.
	 */
	private int trophyFlags;
	private byte trophyCount;
	/**
	 * Bit n unlocks activity 400 + n. The start value 278 equals 0x116, the same bits that trophy
	 * bit 0 adds in applyFlags, so activities 401, 402, 404 and 408 begin unlocked.
	 */
	private int unlockMask = 278;
	private int extraFlag;
	public String messageText = "";
	private String note = "";
	private String memo = "";
	/**
	 * The dayIndex stored at the last save, compared with the current dayIndex to count visits on
	 * the same day.
	 */
	private int lastDay;
	/**
	 * Number of earlier days with a recorded value, set when a slot is chosen and read by the
	 * greeting of state 27.
	 */
	private int playedDays;
	public int score;
	/**
	 * Per-slot day counter shown in the slot list; state 19 adds the days elapsed since the slot's
	 * origin hour, and history shifting adds the number of days dropped.
	 */
	public int[] shiftedDays;
	public Calendar calendar = Calendar.getInstance();
	public long currentTimeMillis = calendar.getTime().getTime();
	/**
	 * Hour count since the epoch at which day 0 of the slot's history begins; shifting history
	 * moves it forward 24 hours per dropped day.
	 */
	private int originHour;
	/**
	 * Day of the current slot counted from originHour; once a slot is chosen in state 19 it is at
	 * most 89, because older days are shifted out.
	 */
	public int dayIndex;
	public int firstWeekday;
	public long playMillis;
	/**
	 * Visits on the current day, taken from the saved count; loadSlot resets it to 0 on a new day,
	 * and saveSlot stores it plus one when lastDay matches dayIndex.
	 */
	private byte visitsToday;
	/**
	 * Hour count stored at the last save; a current hour below it sends slot selection to state
	 * 17.
	 */
	private int savedHour;
	/**
	 * daySpeed, dayMemory and dayLogic hold one byte per day of the 90-day window; getTraitValue
	 * turns each byte into a grade.
	 */
	public byte[] daySpeed;
	public byte[] dayMemory;
	public byte[] dayLogic;
	/**
	 * Sums of the grades of the days already shifted out of the 90-day window.
	 */
	public int speedBase;
	public int memoryBase;
	public int logicBase;
	/**
	 * Two days per byte: the low nibble belongs to even days and the high nibble to odd days, so
	 * 45 bytes cover 90 days.
	 */
	private byte[] dayStamps;
	/**
	 * One level per activity, -1 when unset; values of 13 or more carry the mark that recordLevel
	 * mode 1 adds.
	 */
	private byte[] activityLevels;
	private int visitCount;
	/**
	 * One rating per day of the window; lastRating returns the latest non-zero one.
	 */
	public byte[] dayRatings;
	/**
	 * Same two-days-per-byte layout as dayStamps; getCount counts bits 0 to 2 of today's nibble
	 * and reads bit 3 separately.
	 */
	private byte[] dayProgress;
	/**
	 * One entry per activity, starting at -128 after resetDay(2).
	 */
	public byte[] bestScores;
	/**
	 * Indexed [mode][activity] with two modes and ten activities; both arrays are saved in record
	 * kind 2.
	 */
	public int[][] practicePlays;
	public byte[][] practiceBest;
	/**
	 * Cursor and first visible row of the three-slot list in state 19; the cursor stays within 0
	 * to 2.
	 */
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
	/**
	 * Key masks that must be just pressed in this order during the intro state to set allUnlocked.
	 */
	private int[] keyBits = {0x1000, 0x4000, 0x10000, 0x400};
	/**
	 * How many masks of keyBits have been matched so far; any other key press sets it back to 0.
	 */
	private int keyStep = 0;
	private boolean allUnlocked = false;
	/**
	 * Per slot, 0 or 1, toggled in state 46; drawDigit uses it as the digit sprite frame.
	 */
	private int[] slotVariant;
	/**
	 * Height of one slot row, computed in state 19 from the tallest entry text.
	 */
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
	public int hintIcon;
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
	/**
	 * Time of the previous update, from which frameTime is measured.
	 */
	private long lastTickTime = System.currentTimeMillis();
	/**
	 * pageCount and pageIndex select the help page that paintPages draws; pageCount is static, and
	 * initPages sets it to 0.
	 */
	public static byte pageCount = 0;
	public byte pageIndex = 0;
	public static byte demoStep;
	public static int pageTimer;
	public static int helpTextBase;
	/**
	 * pageState is 0 while the help box is shown and 1 once it has slid away; pageDir -1 slides it
	 * up and 0 brings it back; pageMode records the requested position.
	 */
	private int pageState = 0;
	private int pageDir = 0;
	private int pageMode = 0;
	public boolean pageBusy = false;
	public Image[] arrowImages;
	private int listY = 0;
	private int listHeight = 0;
	private int slideTimer = 0;
	/**
	 * Screen height used for layout, starting at 160.
	 */
	public static int screenHeight = 160;
	private int updateCount = 0;
	private int tickCount = 0;
	private int paintCount = 0;
	private int drawCount = 0;
	/**
	 * String id of each activity's name, indexed by activity id minus 400; addFlag lists the same
	 * ids for the activities each trophy bit unlocks.
	 */
	public int[] activityNameIds = {35, 36, 37, 38, 39, 42, 43, 45, 48, 49};
	/**
	 * States listed here are diverted through state 43 by setState; loadTexts builds alertLines
	 * only when the list is non-empty.
	 */
	private static int[] skipStates = new int[0];
	/**
	 * Scroll state of an over-long button label in drawButton: amplitude in pixels, direction -1
	 * or 1, elapsed time, speed in pixels per second, and current offset.
	 */
	private int shakeAmp;
	private byte shakeDir;
	private int shakeTime;
	private int shakeSpeed;
	private int shakeX;
	/**
	 * Index of the last started sound, restarted by update when its player reports state 200; -1
	 * until startSound runs.
	 */
	private int lastSoundIndex;
	/**
	 * Loop count for each of the five sound indexes, set by registerSound.
	 */
	private int[] soundLoops;

	/**
	 * Copies the static gameMidlet, which must be set before construction, into midlet for
	 * getProp.
	 */
	public GameCanvas2()
	{
		shakeAmp = 3;
		shakeDir = -1;
		shakeSpeed = 10;
		lastSoundIndex = -1;
		soundLoops = new int[5];
		midlet = gameMidlet;
	}

	/**
	 * Stops all sounds on hide. An active screen in state 4, 5, 6, 8 or 9 is moved to its state 20
	 * with pauseState 2. Otherwise any state above 0 except 1, 50 and 100 sets pauseState 1, and
	 * those excluded states keep running.
	 */
	public final void hideNotify()
	{
		super.hideNotify();
		stopAllSounds();
		if (activeScreen != null && (activeScreen.state == 4 || activeScreen.state == 5 || activeScreen.state == 8 || activeScreen.state == 9 || activeScreen.state == 6))
		{
			pauseState = 2;
			activeScreen.setState(20);
			return;
		}
		if (state > 0 && state != 100 && state != 1 && state != 50)
			pauseState = 1;
	}

	public final synchronized void update()
	{
		try
		{
			// Restarts the remembered sound when its player has dropped to state 200; any
			// exception from this check is ignored so the frame still runs.
			if (lastSoundIndex != -1 && super.players[super.soundIds[lastSoundIndex]].getState() == 200)
				startSound(lastSoundIndex);
		}
		catch (Exception exception) { }
		if (inWriteData)
			return;
		updateCount++;
		// frameTime must be taken before lastTickTime moves on; the first frame measures from
		// object construction.
		frameTime = (int)(System.currentTimeMillis() - lastTickTime);
		lastTickTime = System.currentTimeMillis();

		if (hasKeyPress())
		{
			pressed = ArrayUtil.buildFlags(this, (byte)0);
			// The key that ends a pause is consumed: pressed is zeroed and this frame does nothing
			// else.
			if (pauseState == 1 || pauseState == 2)
			{
				pauseState = 0;
				// Sound resumes only when no activity screen is open and resumeable is still set.
				if (activeScreen == null && resumeable)
					startSound(lastSoundIndex);
				pressed = 0;
				return;
			}
		}
		if (pauseState == 1 || pauseState == 2)
			return;

		switch (ResourceCanvas.runFlags)
		{
		// Loads the resource map; setState(100) then chains straight into state 1.
		case 0:
			loadResourceMap();
			setState((byte)100);
			break;

		// Intro screen held for 3000 ms, then the splash of state 50.
		case 1:
			timer += frameTime;
			// key sequence that unlocks every activity
			if (!allUnlocked && pressed != 0)
			{
				// Example: four presses matching 0x1000, 0x4000, 0x10000 and 0x400 in order raise
				// keyStep to 4, which equals keyBits.length and sets allUnlocked; once it is set
				// the check stops, so keyStep never indexes past the array.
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

		// The title is held for 1000 ms before the banner slides in.
		case 6:
			timer += frameTime;
			if (timer >= 1000)
				setState((byte)7);
			break;

		// Slides the banner in from the right over 1000 ms. Example: for a banner 40 px wide,
		// timer 500 gives slideOffset 20; past 1000 ms the offset clamps to 40, timer restarts and
		// state 8 begins.
		case 7:
		{
			int bannerWidth = bannerSprites.dimensions[2];
			timer += frameTime;
			slideOffset = (bannerWidth * timer) / 1000;
			if (slideOffset > bannerWidth)
			{
				slideOffset = bannerWidth;
				timer = 0;
				setState((byte)8);
			}
			break;
		}

		// The blink toggles once per 1000 ms; any key frees the title images and the banner and
		// button sprites, then opens the slot list of state 19.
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

		// Entered when the device clock reads an hour before the one saved. Key 0x40 starts the
		// slot over: all four record kinds are reset and saved, a new daily triple is picked, and
		// the greeting of state 27 follows. Keys in 0x1000a0 quit, with inWriteData set first so
		// no further frame runs.
		case 17:
			if (menu != null)
				menu.scrollByKeys(pressed);
			if ((pressed & 0x40) != 0)
			{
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
				inWriteData = true;
				quit();
			}
			break;

		// Slot list. Keys in 0x401 move up and 0x10002 down, and menuTop follows the cursor.
		// Example: with visibleEntries 2 and menuTop 0, moving the cursor to 2 makes 2 > 0 + 2 -
		// 1, so menuTop becomes 1.
		case 19:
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
			// Selecting a slot refreshes the clock, then loads record kind 0, which sets
			// originHour, lastDay and a calendar-corrected dayIndex; for an empty slot loadSlot
			// returns false and name entry follows in state 22.
			if ((pressed & 0x2050) != 0)
			{
				selectedSlot = menuCursor;
				note = "";
				memo = "";
				calendar = Calendar.getInstance();
				currentTimeMillis = calendar.getTime().getTime();
				if (loadSlot(0, selectedSlot))
				{
					boolean historyShifted;
					// only the latest 90 days are kept; older history is shifted out
					if (dayIndex >= 90 && dayIndex < 180)
					{
						loadSlot(1, selectedSlot);
						loadSlot(2, selectedSlot);
						// Example: dayIndex 95 gives recordsToShift 6, so day 6 becomes day 0 and
						// today becomes day 89. The nibble arrays move by recordsToShift >> 1
						// whole bytes, here 3, and an odd count such as 7 moves one more nibble.
						int recordsToShift = dayIndex - 90 + 1;
						if ((recordsToShift >> 1) > 0)
						{
							for (int byteIndex = 0; byteIndex < dayProgress.length - (recordsToShift >> 1); byteIndex++)
								dayProgress[byteIndex] = dayProgress[byteIndex + (recordsToShift >> 1)];

							for (int byteIndex = dayProgress.length - (recordsToShift >> 1); byteIndex < dayProgress.length; byteIndex++)
								dayProgress[byteIndex] = 0;
						}
						if (recordsToShift % 2 == 1)
						{
							// Moves every day back by one nibble: each byte's high nibble becomes
							// its low nibble, the next byte's low nibble becomes its high nibble,
							// and the last byte gets a zero high nibble.
							for (int j = 0; j < dayProgress.length - 1; j++)
							{
								dayProgress[j] = (byte)((dayProgress[j] & 0xf0) >> 4);
								dayProgress[j] += (byte)((dayProgress[j + 1] & 0xf) << 4);
							}
							dayProgress[dayProgress.length - 1] = (byte)((dayProgress[dayProgress.length - 1] & 0xf0) >> 4);
						}
						if ((recordsToShift >> 1) > 0)
						{
							for (int byteIndex = 0; byteIndex < dayStamps.length - (recordsToShift >> 1); byteIndex++)
								dayStamps[byteIndex] = dayStamps[byteIndex + (recordsToShift >> 1)];

							for (int byteIndex = dayStamps.length - (recordsToShift >> 1); byteIndex < dayStamps.length; byteIndex++)
								dayStamps[byteIndex] = 0;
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
						// The bases are computed from the grades of the days about to be dropped,
						// so this must run before the per-day arrays move.
						speedBase = sumTrait(6, recordsToShift);
						memoryBase = sumTrait(7, recordsToShift);
						logicBase = sumTrait(8, recordsToShift);

						for (int day = 0; day < 90 - recordsToShift; day++)
						{
							daySpeed[day] = daySpeed[day + recordsToShift];
							dayMemory[day] = dayMemory[day + recordsToShift];
							dayLogic[day] = dayLogic[day + recordsToShift];
							dayRatings[day] = dayRatings[day + recordsToShift];
						}
						for (int day = 90 - recordsToShift; day < 90; day++)
						{
							daySpeed[day] = 0;
							dayMemory[day] = 0;
							dayLogic[day] = 0;
							dayRatings[day] = 0;
						}
						// After the shift the slot's origin moves forward by the dropped days,
						// today becomes day 89, and all four records are saved so the next load
						// starts from the shifted window.
						shiftedDays[selectedSlot] += recordsToShift;
						originHour += recordsToShift * 24;
						dayIndex = 89;
						calendar.get(5);
						playMillis = originHour * 3600000L;
						saveSlot(0, selectedSlot);
						saveSlot(1, selectedSlot);
						saveSlot(2, selectedSlot);
						saveSlot(3, selectedSlot);
						historyShifted = true;
					}
					else if (dayIndex >= 180)
					{
						// At 180 days or more every stored day falls outside the window. The bases
						// take the grades of all 90 days, and the arrays are recreated empty;
						// resetDay(2) also clears activity levels, best scores and practice
						// records. Kind 1 is not loaded, because resetDay(1) replaces it.
						int recordsToShift = dayIndex - 90 + 1;
						loadSlot(2, selectedSlot);
						speedBase = sumTrait(6, daySpeed.length);
						memoryBase = sumTrait(7, daySpeed.length);
						logicBase = sumTrait(8, daySpeed.length);

						resetDay(1);
						resetDay(2);

						shiftedDays[selectedSlot] += recordsToShift;
						originHour += recordsToShift * 24;
						playMillis = originHour * 3600000L;
						dayIndex = 89;
						calendar.get(5);
						saveSlot(0, selectedSlot);
						saveSlot(1, selectedSlot);
						saveSlot(2, selectedSlot);
						saveSlot(3, selectedSlot);
						historyShifted = true;
					}
					else
					{
						historyShifted = false;
					}
					// Without a shift, kinds 1 and 2 are loaded here. The language that kind 0 set
					// while in state 19 is applied by loadTexts and written back by
					// storeLanguageIndex; after a shift the texts are left unchanged.
					if (!historyShifted)
					{
						loadSlot(1, selectedSlot);
						loadSlot(2, selectedSlot);
						loadTexts();
						storeLanguageIndex();
					}

					// A current hour earlier than the saved hour leads to state 17, which offers
					// to restart the slot.
					if (currentTimeMillis / 3600000L < savedHour)
					{
						clearScreenState();
						setState((byte)17);
						break;
					}
					// Counts the earlier days that have any value, count or mark recorded, before
					// the greeting of state 27 reads the count.
					playedDays = 0;
					for (int day = dayIndex - 1; day >= 0; day--)
						if (daySpeed[day] != 0 || dayMemory[day] != 0 || dayLogic[day] != 0)
							playedDays++;
					clearScreenState();
					// Daily choices restored by loadSlot are kept and only dailyTestId is
					// recomputed; when loadSlot dropped them, a new triple is picked. Both paths
					// save kind 0.
					setState(nameAccepted ? (byte)9 : (byte)27);

					applyFlags();
					pickDailyStats(dailyChoices == null ? 0 : 1);
					break;
				}
				clearScreenState();
				releaseOptionSprites();
				setState((byte)22);
			}
			break;

		// Prompt before name entry: confirming opens state 23, and keys in 0x1000a0 return to the
		// slot list.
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
				// charCount is the number of characters on the pressed key. The first ten keyChars
				// entries hold these counts, and a key's characters start at 10 plus the counts of
				// all earlier keys; with counts 3 and 4 on keys 0 and 1, key 2's characters start
				// at offset 17.
				nameInput.charCount = nameInput.keyChars[keyIndex];
				int offset = 10;
				for (int key = 0; key < keyIndex; key++)
					offset += nameInput.keyChars[key];

				nameInput.lastPressTime = nameInput.pressTime;
				nameInput.pressTime = System.currentTimeMillis();
				nameInput.lastKeyOffset = nameInput.keyOffset;
				nameInput.keyOffset = offset;
				// A repeat of the same key within 700 ms cycles the pending character, wrapping
				// after the last one, and displayText shows the committed text plus that
				// character.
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
					// A new key, or the same key after 700 ms, first commits the pending character
					// to text. Once text reaches maxLength, full blocks further input; otherwise a
					// new pending character starts at the key's first character.
					if (nameInput.displayText.length() > 0 && nameInput.pending)
						nameInput.text = new StringBuffer().append(nameInput.text).append(nameInput.keyChars[nameInput.lastKeyOffset + nameInput.charIndex]).toString();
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
			// Back removes the last displayed character, pending or committed, and makes the rest
			// the committed text; with nothing typed it returns to the prompt of state 22.
			if ((pressed & 0x1000a0) != 0)
			{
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
			// Confirm without 0x2000: a name equal to any slot's name goes to state 41, otherwise
			// state 39 checks the reserved list.
			if ((pressed & 0x50) != 0 && (pressed & 0x2000) == 0 && nameInput.getText().length() > 0)
			{
				for (int slot = 0; slot < 3; slot++)
					if (nameInput.getText().equals(playerNames[slot]))
					{
						setState((byte)41);
						return;
					}

				setState((byte)39);
			}
			break;
		}

		// Confirming works only for a unique name: the slot is reset and saved in all four kinds
		// and the flags are reapplied. resetDay(0) has just set dailyChoices to null, so a new
		// triple is always picked here. Back returns to name entry.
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

		// Greeting screen: confirm opens the main menu and starts sound 0.
		case 27:
			if ((pressed & 0x2050) != 0)
			{
				setState((byte)9);
				startSound(0);
			}
			break;

		// The reserved-name check already ran when state 39 was entered, so the next tick just
		// shows its result.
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

		// Variant choice after a new name. Keys in 0x500c toggle slotVariant between 0 and 1 and
		// relabel with its number plus one; confirm saves kind 0 and leaves; key 0x80 deletes the
		// new slot and returns to name entry.
		case 46:
			if ((pressed & 0x500c) != 0)
			{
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
				playerNames[selectedSlot] = null;
				deleteSlot(selectedSlot);
				setState((byte)23);
			}
			break;

		// Splash for 3000 ms, then state 4 registers the sounds and builds the option menu.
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
	 * True when any of key bits 0 to 26 was just pressed this frame.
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

	/**
	 * Paints the screen for the current run state, then the pause message box on top while paused,
	 * then the soft-key hint frames. hasDrawn is cleared for state 43 and for any state without a
	 * case, which skips the hints.
	 */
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
			// 64, 80 is the centre of the 128 by 160 screen.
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
			// When getImageProperty(titleImage, -1, 1) is below 160 minus the banner height, the
			// banner is drawn flush with the bottom, otherwise at that value; during state 7 its x
			// moves left as slideOffset grows.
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
			// blinkState swaps the prompt between menuFont and highlightFont each second.
			if (blinkState)
				menu.font = menuFont;
			else
				menu.font = highlightFont;
			int textHeight = menu.getTextHeight();
			drawIconBox(graphics, 1, menu.originX - 1, menu.getBaseY() - 1 - ((textHeight - menu.getTextHeight()) >> 1), menu.width + 3, textHeight + 2);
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
			drawBox(graphics, 15726587, 1, 1, 126, screenHeight - 2, Graphics.TOP | Graphics.LEFT);
			menu.paintRevealing(graphics);
			headerFont.drawString(graphics, ResourceCanvas.getString(135), 2, screenHeight - 1 - 1 - headerFont.lineHeight, Graphics.TOP | Graphics.LEFT);
			headerFont.drawString(graphics, ResourceCanvas.getString(34), 126, screenHeight - 1 - 1 - headerFont.lineHeight, Graphics.TOP | Graphics.RIGHT);
			break;

		case 19:
		{
			drawBackground(graphics);
			drawPanelFrame(graphics, 8);
			int digitWidth = digitSprites.dimensions[2];
			int digitHeight = digitSprites.dimensions[3];
			int arrowSize = getImageProperty(upArrow, -1, 0);
			// Row height splits the panel between the arrow margins. Example: panelHeight 127 from
			// setPanelGeometry, an arrow of 8 and 3 visible entries give (127 - 16) / 3 - 1 = 36,
			// and each row starts rowHeight + 1 below the previous one.
			int rowHeight = (panelHeight - (arrowSize << 1)) / visibleEntries - 1;
			int y = panelY + arrowSize;
			int row = 0;
			for (int slot = menuTop; slot < menuTop + visibleEntries; slot++)
			{
				// An empty slot centres its prompt in the row. A filled slot gets the digit on the
				// right, the name with an underline, and the entry text placed under the line.
				if (playerNames[slot] == null)
				{
					entries[slot].setOriginY(y + ((rowHeight - entries[slot].getTextHeight()) >> 1));
				}
				int nameOffset = getImageProperty(rightArrow, -1, 0) + 1;
				if (slot == menuCursor)
				{
					drawBox(graphics, 16098638, panelX, y, panelWidth, rowHeight, Graphics.TOP | Graphics.LEFT);
					entries[slot].font = selectedSlotFont;
				}
				else
				{
					drawBox(graphics, 15726587, panelX, y, panelWidth, rowHeight, Graphics.TOP | Graphics.LEFT);
					entries[slot].font = palette;
				}
				if (playerNames[slot] != null)
				{
					int digitY;
					// With textWrapMode the digit and name block are centred in the row; without
					// it, after state 19 widened the text over the icon area, they are placed from
					// entryRowHeight.
					if (textWrapMode)
						digitY = y + ((rowHeight - digitHeight) >> 1);
					else
						digitY = y + (((rowHeight - entryRowHeight) >> 1) + 1);
					drawDigit(graphics, slot, (panelX + panelWidth) - digitWidth, digitY);
					int nameY;
					if (textWrapMode)
						nameY = digitY + ((digitHeight >> 1) - ((entries[slot].getTextHeight() + selectedRowFont.lineHeight + 1) >> 1));
					else
						nameY = digitY + (entryRowHeight - (entries[slot].getTextHeight() + selectedRowFont.lineHeight + 1) - 1);
					drawImageFrame(graphics, rightArrow, -1, panelX + 1, nameY + (selectedRowFont.lineHeight >> 1), Graphics.VCENTER | Graphics.LEFT);
					if (slot == menuCursor)
					{
						selectedRowFont.drawString(graphics, playerNames[slot], panelX + 1 + nameOffset, nameY, Graphics.TOP | Graphics.LEFT);
						graphics.setColor(16761186);
					}
					else
					{
						rowFont.drawString(graphics, playerNames[slot], panelX + 1 + nameOffset, nameY, Graphics.TOP | Graphics.LEFT);
						graphics.setColor(9873074);
					}
					int lineY = nameY + selectedRowFont.lineHeight;
					graphics.drawLine(panelX + 1, lineY, (panelX + panelWidth) - 2 - digitWidth, lineY);
					entries[slot].setOriginY(lineY + 1);
				}
				entries[slot].paintText(graphics);
				y = panelY + arrowSize + (rowHeight + 1) * (row + 1);
				row++;
			}

			// Arrows show when rows are hidden above or below; three is the slot count.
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
			int headerY;
			if ((headerY = panelY + 2) > panelY)
				headerY = panelY;
			// A box sized to the header lines sits at the top of the panel, the menu text follows
			// below it, and the name input is drawn under the menu's last line.
			int headerHeight = headerList.lines.length * textFont.lineHeight + 2;
			drawBox(graphics, 15325879, panelX + (panelWidth >> 1), headerY, panelWidth, headerHeight, Graphics.HCENTER | Graphics.TOP);
			headerList.setOriginY(headerY + 1);
			headerList.paintText(graphics);
			int menuY = headerY + headerHeight;
			menu.setOriginY(menuY);
			menu.paintText(graphics);
			nameInput.paint(graphics, menuY + menu.lines.length * menuFont.lineHeight);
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

		// State 43 draws its alert and then falls into default, so hasDrawn is false and no hints
		// are drawn.
		case 43:
			drawMessageBox(graphics, alertLines);
		default:
			hasDrawn = false;
			break;

		case 46:
		{
			drawBackground(graphics);
			drawPanelFrame(graphics, 1);
			// From the top: the wrapped labels in a box, the entry box with digit and name, then
			// the variant label between the left and right arrows, each separated by the rowGap
			// set in setState(46).
			int y = panelY + (rowGap << 1);
			drawBox(graphics, 15325879, panelX + (panelWidth >> 1), y, panelWidth - 2, choiceLabels.length * textFont.lineHeight + 2, Graphics.HCENTER | Graphics.TOP);
			for (int line = 0; line < choiceLabels.length; line++)
				textFont.drawString(graphics, choiceLabels[line], panelX + (panelWidth >> 1), y + 1 + line * textFont.lineHeight, Graphics.HCENTER | Graphics.TOP);

			y = y + (choiceLabels.length * textFont.lineHeight + 2 + rowGap);
			drawEntryBox(graphics, panelX + ((panelWidth - choiceSelW) >> 1), y, true);
			y = y + (choiceSelH + rowGap);
			menu.originY = y;
			menu.paintText(graphics);
			y = y + (menu.height >> 1);
			drawImageFrame(graphics, leftArrow, -1, panelX + 1, y, Graphics.VCENTER | Graphics.LEFT);
			drawImageFrame(graphics, rightArrow, -1, (panelX + panelWidth) - 1, y, Graphics.VCENTER | Graphics.RIGHT);
			break;
		}

		// Black screen with a white band as tall as the header image, centred vertically, and the
		// header image drawn at the band's top.
		case 50:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
			graphics.setColor(16777215);
			graphics.fillRect(0, (screenHeight - footerHeight) >> 1, 128, footerHeight);
			drawImageFrame(graphics, headerImage, -1, 64, (160 - footerHeight) >> 1, Graphics.HCENTER | Graphics.TOP);
			break;
		}
		// Drawn over every state, including those that set hasDrawn false.
		if (pauseState == 1 || pauseState == 2)
			drawMessageBox(graphics, messageLines);
		if (hasDrawn)
		{
			if (backdrop != null)
			{
				// Hint frames are drawn with their bottoms at overlayY, at the left and right
				// screen edges; overlayY is then reset to screenHeight.
				if (hintLeft != -1)
					backdrop.drawFrame(graphics, 0 + hintLeft, 0, overlayY - backdrop.dimensions[3], 0);
				if (hintRight != -1)
					backdrop.drawFrame(graphics, 0 + hintRight, 128, overlayY - backdrop.dimensions[3], Graphics.TOP | Graphics.RIGHT);
				overlayY = screenHeight;
			}
		}
		drawCount++;
	}

	private void drawMessageBox(Graphics graphics, String lines[])
	{
		// A null rowFont, as clearScreenState leaves it, makes initFonts rebuild the shared font
		// before menuFont is read.
		if (rowFont == null)
			initFonts();
		// The box is two line heights taller than the text, and both are centred on screenHeight;
		// a one-pixel dark strip edges it top and bottom.
		int boxHeight = (lines.length + 2) * menuFont.lineHeight;
		int boxY = (screenHeight - boxHeight) >> 1;
		graphics.setColor(6566400);
		graphics.fillRect(0, boxY - 1, 128, boxHeight + 2);
		graphics.setColor(16769217);
		graphics.fillRect(0, boxY, 128, boxHeight);
		int textY = (screenHeight - lines.length * menuFont.lineHeight) >> 1;
		for (int line = 0; line < lines.length; line++)
			menuFont.drawString(graphics, lines[line], 64, textY + line * menuFont.lineHeight, Graphics.HCENTER | Graphics.TOP);
	}

	public final void drawButton(Graphics graphics, int y, int height, String label, int width, boolean selected)
	{
		// Draws a tabbed button: a body of the given height plus a tab holding the label, each
		// with a darker outline, a fill chosen by selected, and a light label strip. tabUnit is
		// four fifths of the line height, e.g. 8 for a 10-pixel line, and width -1 sizes the tab
		// to the label.
		int tabUnit = (textFont.lineHeight << 2) / 5;
		int fillColor;
		if (selected)
			fillColor = 14518582;
		else
			fillColor = 14986591;
		int labelX = tabUnit;
		int labelWidth = width != -1 ? width : textFont.stringWidth(label);
		int spaceW = textFont.charWidth(' ');
		// In state 9 the tab starts after backdrop frame 0 instead of at tabUnit.
		if (ResourceCanvas.runFlags == 9)
			labelX = backdrop.frameWidth(0);
		graphics.setColor(9066768);
		graphics.fillRect(1, y + (tabUnit >> 1), 126, height);
		graphics.fillRect(labelX + 1 - spaceW, y, labelWidth + (spaceW << 2), tabUnit << 1);
		graphics.setColor(fillColor);
		graphics.fillRect(2, y + (tabUnit >> 1) + 1, 124, height);
		graphics.fillRect(labelX + 1 - spaceW + 1, y + 1, labelWidth + (spaceW << 2) - 2, tabUnit << 1);
		graphics.setColor(16511963);
		graphics.fillRect(labelX + 1, y + 2, labelWidth + (spaceW << 1), textFont.lineHeight);
		if (width != -1)
		{
			// labels wider than the tab scroll back and forth
			if (textFont.stringWidth(label) > width)
			{
				graphics.setClip(labelX + 1 + spaceW, y, width, textFont.lineHeight << 1);
				textFont.drawStringClipped(graphics, label, labelX + 1 + spaceW - shakeX, y + (textFont.lineHeight >> 1) + 2, Graphics.VCENTER | Graphics.LEFT);
				// The offset moves between -shakeAmp and the overflow plus shakeAmp at shakeSpeed
				// pixels per second and reverses at either end. Example: a label 60 wide in width
				// 50 with shakeAmp 3 runs right from -3, passes 13 after 1.7 s, then turns back
				// until it drops below -3.
				shakeX = (shakeDir == -1 ? -shakeAmp : textFont.stringWidth(label) - width + shakeAmp) - shakeDir * (shakeSpeed * shakeTime / 1000);
				if (shakeX > textFont.stringWidth(label) - width + shakeAmp || shakeX + shakeAmp < 0)
				{
					shakeDir = (byte)(-shakeDir);
					shakeTime = 0;
				}
				shakeTime += frameTime;
				// Restores the full-screen clip after the label's clip.
				graphics.setClip(0, 0, 128, 160);
				return;
			}
			// A label that fits resets the scroll state and is centred in the given width.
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
	 * Draws a bordered, ruled panel inset margin pixels on each side, from y 12 to 148. The ruled lines
	 * are 8 px apart, from 31 to 129.
	 */
	private static void drawPanelFrame(Graphics graphics, int margin)
	{
		// Example: margin 8 gives a 112-pixel frame at x 8 and a white inner area 106 wide at x
		// 11.
		int width = 128 - (margin << 1);
		graphics.setColor(7144452);
		graphics.fillRect(margin, 12, width, 136);
		graphics.setColor(13333590);
		graphics.fillRect(margin + 1, 13, width - 2, 134);
		int innerW = width - 6;
		int innerX = margin + 3;
		graphics.setColor(16777215);
		graphics.fillRect(innerX, 15, innerW, 130);
		graphics.setColor(13883867);
		graphics.drawRect(innerX, 15, innerW - 1, 129);
		for (int lineY = 31; lineY <= 129; lineY += 8)
			graphics.drawLine(innerX, lineY, innerX + innerW - 1, lineY);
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
	 * Rounded box with corner frames 0 to 3. edge adds frame 5, 6 or 4 on the left, right or bottom
	 * edge; -1 or any other value adds none.
	 */
	public final void drawIconBox(Graphics graphics, int edge, int x, int y, int width, int height)
	{
		// The two crossing rectangles leave the four corners empty for the corner frames; the
		// white layer is inset one pixel inside the black one.
		int cornerSize = buttonSprites.frameWidth(0);
		graphics.setColor(0);
		graphics.fillRect(x + cornerSize - 2, y, width - cornerSize, height);
		graphics.fillRect(x, y + cornerSize - 2, width, height - cornerSize);
		graphics.setColor(16777215);
		graphics.fillRect(x + cornerSize - 1, y + 1, (width - cornerSize) - 2, height - 2);
		graphics.fillRect(x + 1, (y + cornerSize) - 1, width - 2, (height - cornerSize) - 2);
		buttonSprites.drawFrame(graphics, 0, x, y, Graphics.TOP | Graphics.LEFT);
		buttonSprites.drawFrame(graphics, 1, x + width, y, Graphics.TOP | Graphics.RIGHT);
		buttonSprites.drawFrame(graphics, 3, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
		buttonSprites.drawFrame(graphics, 2, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
		if (edge != -1)
			switch (edge)
			{
			case 0:
				buttonSprites.drawFrame(graphics, 5, x + 1, y + (height >> 1), Graphics.VCENTER | Graphics.RIGHT);
				return;

			case 1:
				buttonSprites.drawFrame(graphics, 6, (x + width) - 1, y + (height >> 1), Graphics.VCENTER | Graphics.LEFT);
				return;

			case 2:
				buttonSprites.drawFrame(graphics, 4, x + (width >> 1), (y + height) - 1, Graphics.TOP | Graphics.RIGHT);
				return;

			default:
				return;
			}
	}

	/**
	 * Graphics.HCENTER and VCENTER in the anchor centre the box horizontally and vertically. The
	 * fill colour selects the border and highlight colours, and only 15726587 uses
	 * panelSprites. The width is widened by one pixel.
	 */
	public final void drawBox(Graphics graphics, int fillColor, int x, int y, int width, int height, int anchor)
	{
		if ((anchor & Graphics.VCENTER) != 0)
			y -= height >> 1;
		if ((anchor & Graphics.HCENTER) != 0)
			x -= width >> 1;
		SpriteSet cornerSprites;
		int highlightColor;
		if (fillColor == 15726587)
		{
			highlightColor = 16777215;
			graphics.setColor(9083558);
		}
		else if (fillColor == 15325879)
		{
			highlightColor = 16578011;
			graphics.setColor(11766605);
		}
		else
		{
			highlightColor = 16761186;
			graphics.setColor(14176533);
		}
		width++;
		if (fillColor == 15726587)
			cornerSprites = panelSprites;
		else
			cornerSprites = optionSprites;
		int cornerSize = cornerSprites.frameWidth(0);
		// Three layers inset by 0, 1 and 2 pixels (border, highlight, fill), each drawn as two
		// crossing rectangles so that the corner frames cover the rounded corners.
		graphics.fillRect(x + cornerSize - 2, y, width - cornerSize, height);
		graphics.fillRect(x, y + cornerSize - 2, width, height - cornerSize);
		graphics.setColor(highlightColor);
		graphics.fillRect(x + cornerSize - 1, y + 1, (width - cornerSize) - 2, height - 2);
		graphics.fillRect(x + 1, (y + cornerSize) - 1, width - 2, (height - cornerSize) - 2);
		graphics.setColor(fillColor);
		graphics.fillRect(x + cornerSize, y + 2, (width - cornerSize) - 4, height - 4);
		graphics.fillRect(x + 2, y + cornerSize, width - 4, (height - cornerSize) - 4);
		cornerSprites.drawFrame(graphics, 0, x, y, Graphics.TOP | Graphics.LEFT);
		cornerSprites.drawFrame(graphics, 1, x + width, y, Graphics.TOP | Graphics.RIGHT);
		cornerSprites.drawFrame(graphics, 2, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
		cornerSprites.drawFrame(graphics, 3, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public final void drawMainPanel(Graphics graphics)
	{
		// The panel covers the top half: height 78 on a 160-pixel screen.
		int height = (screenHeight >> 1) - 2;
		drawIconBox(graphics, 2, 1, 1, 126, height);
		drawFooterPanel(graphics, height);
	}

	public final void drawHeaderPanel(Graphics graphics, int height)
	{
		drawIconBox(graphics, 2, 1, 1, 126, height);
		// The banner sits at the right edge and overlaps the box's bottom by four pixels.
		bannerSprites.drawSequence(graphics, 128 - bannerSprites.dimensions[2], height + 1 - 5);
	}

	public final void drawFooterPanel(Graphics graphics, int height)
	{
		drawIconBox(graphics, 2, 1, 1, 126, height);
		// The banner is drawn flush with the screen bottom when the box ends above it, otherwise 3
		// pixels below the box.
		if (height + 1 < screenHeight - bannerSprites.dimensions[3])
		{
			bannerSprites.drawSequence(graphics, 128 - bannerSprites.dimensions[2], screenHeight - bannerSprites.dimensions[3]);
			return;
		}
		bannerSprites.drawSequence(graphics, 128 - bannerSprites.dimensions[2], height + 1 + 3);
	}

	public static void drawScrollUpArrow(Graphics graphics, int x, int y)
	{
		iconSheet.drawFrameOffset(graphics, 0, x, y, 0);
	}

	public static void drawScrollDownArrow(Graphics graphics, int x, int y)
	{
		iconSheet.drawFrameOffset(graphics, 1, x, y, 0);
	}

	/**
	 * Enters newState and runs its setup. The labelled loop lets a state hand over to another
	 * without recursion: 13 goes on to 12, 20 and 21 to 19, 100 to 1, and a state listed in
	 * skipStates to 43. Each pass calls setRunFlags and updates state again.
	 */
	public final void setState(byte newState)
	{
		nextState:
		while (true)
		{
			setRunFlags(newState);
			// While already in state 43 no diversion happens, so the deferred state can be
			// entered.
			if (state != 43)
			{
				for (int i = 0; i < skipStates.length; i++)
				{
					if (newState == skipStates[i])
					{
						deferredState = newState;
						newState = 43;
						continue nextState;
					}
				}
			}
			// Only state 9 reads previousState.
			byte previousState = state;
			state = newState;
			switch (newState)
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
				// Sound indexes 0 to 4 map to sound ids 0 to 4; indexes 0 and 4 get loop count 0
				// and the rest 1, and startSound passes these counts to playSound.
				registerSound(0, 0, 0);
				registerSound(1, 1, 1);
				registerSound(2, 2, 1);
				registerSound(3, 3, 1);
				registerSound(4, 4, 0);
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
				// The prompt text is wrapped to the width left of the banner and centred
				// vertically in the space below the title image plus a 7-pixel gap.
				int textWidth = 126 - bannerSprites.dimensions[2];
				int textHeight = ArrayUtil.wrapText(menuFont, textWidth, ResourceCanvas.getString(116), true).length * menuFont.lineHeight;
				int freeHeight = screenHeight - (getImageProperty(titleImage, -1, 1) + 1 + 6);
				int textY = getImageProperty(titleImage, -1, 1) + 1 + 6 + ((freeHeight - textHeight) >> 1);
				menu = new TextPager(menuFont, ResourceCanvas.getString(116), 2, textY, textWidth, textHeight, Graphics.HCENTER | Graphics.VCENTER);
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
				if (previousState != 42)
					repeatMillis = 0;
				releaseOptionSprites();
				loadArrows();
				optionMenu = new OptionMenu(this, 3);
				optionMenu.reload(200);
				return;

			// With no screen open, a new one opens with mode 3; otherwise the open screen
			// continues and only the hints are reset.
			case 11:
				if (activeScreen == null)
				{
					openScreen(screenId, (byte)3);
					return;
				}
				setHintsValues(0, 2);
				return;

			case 12:
				// getCount(1) is how many of today's activities are already flagged, so the first,
				// second and third choices open in turn.
				screenId = dailyChoices[getCount(1)];
				openScreen(screenId, forceReload ? (byte)1 : (byte)0);
				forceReload = false;
				return;

			case 13:
				// Releases the current screen and collects garbage before the next one is built,
				// then continues as state 12 with forceReload set.
				if (activeScreen != null)
				{
					activeScreen.release();
					activeScreen = null;
				}
				System.gc();
				forceReload = true;
				newState = 12;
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
				calendar.setTime(new Date(currentTimeMillis));
				// Calendar fields 5, 2 and 1 are day of month, zero-based month and year, so dates
				// read as day/month/year; the first date is now and the second is the saved hour.
				String today = new StringBuffer().append(calendar.get(5)).append("/").append(calendar.get(2) + 1).append("/").append(calendar.get(1)).toString();
				calendar.setTime(new Date(savedHour * 3600000L));
				String start = new StringBuffer().append(calendar.get(5)).append("/").append(calendar.get(2) + 1).append("/").append(calendar.get(1)).toString();
				menu = new TextPager(menuFont, new StringBuffer().append(ResourceCanvas.getString(136)).append(" ").append(start).append("").append(ResourceCanvas.getString(137)).append(" ").append(today).append(". ").append(ResourceCanvas.getString(138)).append(gameTitle).append(ResourceCanvas.getString(139)).toString(), 2, 2, 123, screenHeight - 5 - headerFont.lineHeight, Graphics.HCENTER | Graphics.VCENTER);
				return;
			}

			case 19:
			{
				// Builds the slot list afresh. Option sprites are released before
				// ensureOptionSprites(98) so that the set is built with that animation type.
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
						// For each filled slot only its variant, ratings and origin hour are read;
						// offset 270 of record kind 2 is where dayRatings begins, after three
						// 90-byte arrays. dayIndex and dayRatings are overwritten per slot here,
						// and loadSlot recomputes them once a slot is chosen.
						slotVariant[slot] = ((Integer)readRecordInt(slot, 31)).intValue();
						Object ratings = readRecord(slot, 270, 2);
						Object start;
						if ((start = readRecord(slot, 0, 0)) != null)
							dayIndex = (int)((currentTimeMillis / 3600000L - ((Integer)start).intValue()) / 24L);
						dayRatings = (byte[])ratings;
						int rating = lastRating();
						Object days;
						if ((days = readRecordInt(slot, 12)) != null)
						{
							shiftedDays[slot] = ((Integer)days).intValue();
							// The displayed count is the saved value plus the days since the
							// slot's origin.
							shiftedDays[slot] += dayIndex;
						}
						String text = new StringBuffer().append(ResourceCanvas.getString(120)).append(": ").append(shiftedDays[slot] < 0 ? 0 : shiftedDays[slot]).append("\n").append(ResourceCanvas.getString(23)).append(": ").append(rating == 0 ? "?" : String.valueOf(rating)).toString();
						int iconWidth = digitSprites.dimensions[2];
						iconHeight = digitSprites.dimensions[3];
						int textWidth = panelWidth - 4 - iconWidth;
						String[] lines;
						// If the two-line text wraps to more than two lines, it is rewrapped over
						// the icon area too and textWrapMode turns off, which changes the layout
						// of every filled row.
						if ((lines = ArrayUtil.wrapText(palette, textWidth, text, true)).length > 2)
						{
							textWidth += iconWidth;
							lines = ArrayUtil.wrapText(palette, textWidth, text, true);
							textWrapMode = false;
						}
						entries[slot] = new TextPager(palette, text, panelX + 2, 0, textWidth, lines.length * palette.lineHeight, Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						String text = new StringBuffer().append(ResourceCanvas.getString(141)).append(slot + 1).append("\n").append(ResourceCanvas.getString(142)).toString();
						entries[slot] = new TextPager(palette, text, panelX + 1, 0, panelWidth - 2, palette.lineHeight << 2, Graphics.HCENTER | Graphics.VCENTER);
					}
					if (maxTextHeight < entries[slot].getTextHeight())
						maxTextHeight = entries[slot].getTextHeight();
				}
				// Row height fits the name line, the tallest entry text and padding, but is never
				// less than the digit icon; without wrapping it is text plus icon. visibleEntries
				// is how many such rows fit between the arrow margins, at most three.
				entryRowHeight = 2 + selectedRowFont.lineHeight + maxTextHeight + 1;
				if (entryRowHeight < iconHeight)
					entryRowHeight = iconHeight;
				if (!textWrapMode)
					entryRowHeight = maxTextHeight + iconHeight;
				visibleEntries = (panelHeight - (getImageProperty(upArrow, -1, 0) << 1)) / entryRowHeight;
				if (visibleEntries > 3)
					visibleEntries = 3;
				stopAllSounds();
				setHintsValues(0, -1);
				return;
			}

			case 20:
				// Deletes the chosen slot's records, then continues as state 21: back to the slot
				// list with resumeable cleared.
				deleteSlot(selectedSlot);
				optionMenu = null;
				menuStackSaved = false;
				resumeable = false;
				newState = 19;
				continue;

			case 21:
				optionMenu = null;
				menuStackSaved = false;
				resumeable = false;
				newState = 19;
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
				// The prompt ends just above y 40, where nameInput is drawn.
				menu = new TextPager(palette, ResourceCanvas.getString(145), 8, 40 - palette.lineHeight, 112, palette.lineHeight + 1, Graphics.HCENTER | Graphics.BOTTOM);
				return;

			case 24:
			{
				// nameUnique was computed when state 39 was entered.
				String text = nameUnique ? new StringBuffer().append(ResourceCanvas.getString(143)).append(" ").append(nameInput.getText()).append(ResourceCanvas.getString(144)).toString() : ResourceCanvas.getString(221);
				nameAccepted = nameUnique;
				menu = createPager(text, menuFont, 0, false);
				setHintsValues(nameUnique ? 0 : -1, 1);
				return;
			}

			case 27:
			{
				ensureBannerSprites();
				ensureButtonSprites();
				String name = playerNames[selectedSlot];
				String greeting;
				// Greeting in priority order: 7 played days, 30 played days, six or more visits
				// today, exactly three visits, then a coin toss between a time-of-day greeting and
				// one of twelve general messages. calendar holds the current time here, as set by
				// loadSlot or resetDay(0).
				if (playedDays == 7)
				{
					greeting = ResourceCanvas.getString(193);
				}
				else if (playedDays == 30)
				{
					greeting = new StringBuffer().append(ResourceCanvas.getString(188)).append(name).append(ResourceCanvas.getString(189)).toString();
				}
				else if (visitsToday >= 6)
				{
					greeting = new StringBuffer().append(ResourceCanvas.getString(190)).append(name).append(ResourceCanvas.getString(191)).append(visitsToday).append(ResourceCanvas.getString(192)).toString();
				}
				else if (visitsToday == 3)
				{
					greeting = ResourceCanvas.getString(194);
				}
				else if (ArrayUtil.nextNonNegative() % 2 == 0)
				{
					// greeting by time of day
					int variant = ArrayUtil.nextNonNegative() % 2;
					int stringId;
					// Calendar field 11 is the hour of day: 6 to 11, 12 to 17, 18 to 23 and 0 to 5
					// pick four string groups with two variants each, and stringId + 2 is the text
					// after the name.
					if (calendar.get(11) >= 6 && calendar.get(11) < 12)
						stringId = variant + 195;
					else if (calendar.get(11) >= 12 && calendar.get(11) < 18)
						stringId = variant + 199;
					else if (calendar.get(11) >= 18 && calendar.get(11) < 24)
						stringId = variant + 203;
					else
						stringId = variant + 207;
					greeting = new StringBuffer().append(ResourceCanvas.getString(stringId)).append(name).append(ResourceCanvas.getString(stringId + 2)).toString();
				}
				else
				{
					// Message indexes 0 to 8 use string ids 164 to 172 and wrap the name with the
					// id 12 higher; indexes 9 to 11 use ids 173 to 175 alone, and index 11 is
					// prefixed with gameTitle.
					int messageIndex = ArrayUtil.nextNonNegative() % 12;
					int stringId = messageIndex + 164;
					if (stringId >= 173)
						greeting = new StringBuffer().append(messageIndex == 11 ? gameTitle : "").append(ResourceCanvas.getString(stringId)).toString();
					else
						greeting = new StringBuffer().append(messageIndex == 11 ? gameTitle : "").append(ResourceCanvas.getString(stringId)).append(name).append(ResourceCanvas.getString(stringId + 12)).toString();
				}
				menu = createPager(greeting, menuFont, 0, false);
				setHintsValues(0, -1);
				return;
			}

			case 39:
			{
				// the chosen name must not appear in the reserved name list
				acquirePack(19);
				// Resource 74 holds an int count followed by length-prefixed byte strings; it is
				// read through the shared read cursor, which is released afterwards.
				recordBuffer = getResourceBytes(74);
				recordPos = 0;
				int count = readInt();
				nameUnique = true;
				for (int entry = 0; entry < count; entry++)
				{
					byte length = readByte();
					byte nameBytes[] = new byte[length];
					for (int i = 0; i < length; i++)
						nameBytes[i] = readByte();

					nameUnique = !nameInput.getText().equals(new String(nameBytes));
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

			// Unlike most states, 42 leaves through break and the final return.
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
				// The entry box is eight 'W' widths plus 2 wide, and tall enough for a digit, 3
				// pixels and a text line. rowGap spreads the leftover panel height over five gaps:
				// panelHeight 127, box 40, two 10-pixel labels and a 20-pixel menu give (127 - 82)
				// / 5 = 9.
				choiceSelW = (palette.charWidth('W') << 3) + 2;
				choiceSelH = digitSprites.dimensions[3] + 3 + palette.lineHeight;
				rowGap = (panelHeight - (choiceSelH + choiceLabels.length * textFont.lineHeight + 2 + menu.height)) / 5;
				return;

			case 50:
				// Startup. The record store prefix is set before any slot record is read, and
				// deleteRecord names stores as this prefix followed by a number. Names of all
				// three slots come from offset 55 of kind 0, and the language from offset 30 of
				// the first slot that has one, or else 0.
				ResourceCanvas.leftSK = "1";
				ResourceCanvas.rightSK = "1";
				super.storePrefix = "BC3_";
				initFonts();
				playerNames = new String[3];
				shiftedDays = new int[3];
				slotVariant = new int[3];
				for (int slot = 0; slot < 3; slot++)
					playerNames[slot] = (String)readRecord(slot, 55, 0);

				languageIndex = 0;
				for (int slot = 0; slot < 3; slot++)
				{
					Object language;
					if ((language = readRecord(slot, 30, 0)) != null)
					{
						languageIndex = ((Integer)language).intValue();
						break;
					}
				}
				loadTexts();
				acquirePack(9);
				headerImage = loadImage(219);
				footerHeight = getImageProperty(headerImage, -1, 1);
				acquirePack(24);
				footerImage = loadImage(124);
				// backdrop is created once and then kept.
				if (backdrop == null)
					backdrop = new SpriteSet(217);
				timer = 0;
				return;

			case 100:
				newState = 1;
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
		// hintHeight is the height of a backdrop frame, taken from dimensions[3].
		if (backdrop != null)
			hintHeight = backdrop.dimensions[3];
	}

	public final TextPager createPanelPager(String text, Palette font)
	{
		return new TextPager(font, text, panelX, panelY, panelWidth, panelHeight, Graphics.HCENTER | Graphics.VCENTER);
	}

	public static TextPager createPager(String text, Palette font, int top)
	{
		return createPager(text, font, top, false);
	}

	/**
	 * Builds a pager in the top half of the screen, ending at screenHeight / 2 - 5, which is 75 on
	 * a 160-pixel screen. On screens under 128 pixels it is stretched to hold at least one line
	 * plus two icon-sheet frames.
	 */
	public static TextPager createPager(String text, Palette font, int top, boolean autoScroll)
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
		return new TextPager(font, text, 2, top + 2, 123, bottom - top, autoScroll);
	}

	public final void drawBackground(Graphics graphics)
	{
		graphics.setColor(14148072);
		graphics.fillRect(0, 0, 128, 160 - getImageProperty(footerImage, -1, 1));
		drawImageFrame(graphics, footerImage, -1, 0, 160, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Maps activity ids 400 to 409 to their screen classes and passes mode through: 3 from state
	 * 11, 0 or 1 from state 12, 2 from state 14. An id outside that range leaves activeScreen
	 * unchanged.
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
	 * Kind 0 resets the scalar progress and sets the origin to the current hour; kind 1 recreates
	 * dayProgress for 90 days; kind 2 recreates the history arrays, with -1 for unset levels and
	 * -128 for unset bests; any other kind does nothing.
	 */
	private void resetDay(int kind)
	{
		switch (kind)
		{
		case 0:
			trophyFlags = 1;
			playedDays = 0;
			visitCount = 0;
			lastDay = 0;
			speedBase = 0;
			logicBase = 0;
			memoryBase = 0;
			shiftedDays[selectedSlot] = 0;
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
			originHour = (int)(currentTimeMillis / 3600000L);
			playMillis = currentTimeMillis;
			savedHour = 0;
			dailyChoices = null;
			trophyCount = 0;
			completedDays = 0;
			visitsToday = 0;
			unlockMask = 278;
			extraFlag = 0;
			return;

		case 1:
			dayProgress = new byte[45];
			return;

		case 2:
			dayMemory = new byte[90];
			dayLogic = new byte[90];
			daySpeed = new byte[90];
			dayStamps = new byte[45];
			activityLevels = new byte[10];
			for (int i = 0; i < activityLevels.length; i++)
				activityLevels[i] = -1;

			dayRatings = new byte[90];
			bestScores = new byte[10];
			for (int j = 0; j < bestScores.length; j++)
				bestScores[j] = -128;

			practiceBest = new byte[2][10];
			for (int mode = 0; mode < 2; mode++)
			{
				for (int activity = 0; activity < 10; activity++)
					practiceBest[mode][activity] = -128;
			}

			practicePlays = new int[2][10];
			for (int mode = 0; mode < 2; mode++)
			{
				for (int activity = 0; activity < 10; activity++)
					practicePlays[mode][activity] = 0;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Serialises one record kind of the slot into writeBuffer and stores it as record kind + slot
	 * * 4, e.g. kind 1 of slot 2 is record 9; returns saveData's result.
	 */
	public final boolean saveSlot(int kind, int slot)
	{
		switch (kind)
		{
		case 0:
			// Byte offsets of record kind 0: originHour at 0, dayIndex at 4, score at 8, slot
			// score at 12, current hour at 16, visitCount at 20, trophyFlags at 24, trophyCount at
			// 28, language at 29 and again at 30, slot variant at 31, speedBase, memoryBase and
			// logicBase at 35/39/43, the shorts dailyScore, dailyCorrect, dailyTimeMs and
			// completedDays at 47 to 54, and the name at 55. readRecord and
			// storeLanguageIndex seek to these offsets directly, so every field before the name
			// must keep its size and order. The buffer holds the fixed 76 bytes plus the three
			// string lengths.
			writeBuffer = new byte[66 + playerNames[slot].length() + note.length() + memo.length() + 12];
			writePos = 0;
			writeInt(originHour);
			writeInt(dayIndex);
			writeInt(score);
			writeInt(shiftedDays[selectedSlot]);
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
			// The saved visitsToday grows by one only when this save falls on the same day as the
			// lastDay that was loaded.
			writeByte((byte)(lastDay == dayIndex ? visitsToday + 1 : 0));
			// Choices are written as id minus 400, and only when dailyChoices is set.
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
			// Kind 1 stores the 45-byte dayProgress array itself.
			writeBuffer = dayProgress;
			writePos = 0;
			break;

		case 2:
			// The 160 extra bytes hold the 20 practiceBest bytes and the 80 practicePlays bytes;
			// the rest stays zero.
			writeBuffer = new byte[dayLogic.length + dayMemory.length + daySpeed.length + dayRatings.length + bestScores.length + dayStamps.length + activityLevels.length + 160];
			writePos = 0;
			for (int i = 0; i < daySpeed.length; i++)
				writeByte(daySpeed[i]);

			for (int i = 0; i < dayMemory.length; i++)
				writeByte(dayMemory[i]);

			for (int i = 0; i < dayLogic.length; i++)
				writeByte(dayLogic[i]);

			for (int i = 0; i < dayRatings.length; i++)
				writeByte(dayRatings[i]);

			for (int i = 0; i < bestScores.length; i++)
				writeByte(bestScores[i]);

			for (int i = 0; i < dayStamps.length; i++)
				writeByte(dayStamps[i]);

			for (int i = 0; i < activityLevels.length; i++)
				writeByte(activityLevels[i]);

			for (int mode = 0; mode < 2; mode++)
			{
				for (int activity = 0; activity < 10; activity++)
					writeByte(practiceBest[mode][activity]);
			}

			for (int mode = 0; mode < 2; mode++)
			{
				for (int activity = 0; activity < 10; activity++)
					writeInt(practicePlays[mode][activity]);
			}
			break;

		default:
			break;
		}
		boolean saved = saveData(writeBuffer, kind + (slot << 2));
		writeBuffer = null;
		return saved;
	}

	/**
	 * Clears the slot's in-memory name and strings and deletes its four stores, whose numbers are
	 * one higher than the record numbers used by saveSlot; slot 1, for example, removes stores 5
	 * to 8.
	 */
	private void deleteSlot(int slot)
	{
		recordBuffer = null;
		playerNames[selectedSlot] = null;
		note = "";
		memo = "";
		slotVariant[selectedSlot] = 0;
		deleteRecord(0 + (slot << 2) + 1);
		deleteRecord(1 + (slot << 2) + 1);
		deleteRecord(2 + (slot << 2) + 1);
		deleteRecord(3 + (slot << 2) + 1);
	}

	/**
	 * A store that does not exist or cannot be deleted is ignored.
	 */
	private void deleteRecord(int storeNumber)
	{
		try
		{
			RecordStore.deleteRecordStore(new StringBuffer().append(super.storePrefix).append(storeNumber).toString());
		}
		catch (Exception exception) { }
	}

	private Object readRecordInt(int slot, int offset)
	{
		return readRecord(slot, offset, 0);
	}

	/**
	 * Loads the whole record of the given kind for the slot and reads one field at a fixed offset.
	 * Known offsets are 0, 12 and 31 as ints, 29 and 30 as bytes and 55 as the name in kind 0, and
	 * 270 as dayRatings in kind 2, which also replaces the field. A missing record or any other
	 * offset returns null.
	 */
	private Object readRecord(int slot, int offset, int kind)
	{
		recordBuffer = loadData(kind + (slot << 2));
		recordPos = offset;
		Object value = null;
		if (recordBuffer != null)
		{
			if (kind == 0)
				switch (offset)
				{
				case 0:
					value = new Integer(readInt());
					break;

				case 12:
				case 31:
					value = new Integer(readInt());
					break;

				case 29:
					value = new Integer(readByte());
					break;

				case 30:
					value = new Integer(readByte());
					break;

				case 55:
					value = readString();
					break;

				default:
					break;
				}
			if (kind == 2)
				switch (offset)
				{
				case 270:
					dayRatings = new byte[90];
					for (int j = 0; j < dayRatings.length; j++)
						dayRatings[j] = readByte();

					value = dayRatings;
					break;

				default:
					break;
				}
		}
		recordBuffer = null;
		return value;
	}

	// writes the language index into the first existing slot record
	public final void storeLanguageIndex()
	{
		for (int i = 0; i < 3; i++)
		{
			if ((recordBuffer = loadData(i << 2)) != null)
			{
				// The record is copied whole and only offset 30 is overwritten; state 50 reads the
				// language from that offset.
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
	 * Returns false when playerNames[selectedSlot] is null; otherwise it reads the record of the
	 * given kind for the slot and returns true.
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
			// becomes lastDay, and the hour saved at offset 16 becomes savedHour.
			originHour = readInt();
			lastDay = readInt();
			score = readInt();
			shiftedDays[selectedSlot] = readInt();
			savedHour = readInt();
			visitCount = readInt();
			trophyFlags = readInt();
			trophyCount = readByte();
			// The stored language replaces languageIndex only while the slot list is active.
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
			playMillis = originHour * 3600000L;
			readString();
			note = readString();
			visitsToday = readByte();
			long currentHour;
			// Daily choices survive only if no hour has passed since the save. In a later hour the
			// three choice bytes are skipped and dailyScore, dailyCorrect and dailyTimeMs restart
			// at zero.
			if ((currentHour = currentTimeMillis / 3600000L) > savedHour)
			{
				dailyScore = 0;
				dailyCorrect = 0;
				dailyTimeMs = 0;
				dailyChoices = null;
				recordPos += 3;
			}
			else
			{
				dailyChoices = new int[3];
				for (int i = 0; i < 3; i++)
					dailyChoices[i] = readByte() + 400;
			}
			// dayIndex starts as whole 24-hour periods since originHour and is then corrected to
			// calendar days. Example: origin 22:00 on the 3rd and now 08:00 on the 5th is 34
			// hours, so 1; origin plus one day falls on the 4th, today is the 5th, so dayIndex
			// becomes 2. When that day lies in another month, one day is added instead.
			dayIndex = (int)((currentHour - originHour) / 24L);
			calendar.setTime(new Date((originHour + dayIndex * 24L) * 3600000L));
			int reachedDay = calendar.get(5);
			int reachedMonth = calendar.get(2);
			calendar.setTime(new Date(currentTimeMillis));
			int today = calendar.get(5);
			if (reachedMonth == calendar.get(2))
				dayIndex += today - reachedDay;
			else
				dayIndex++;
			calendar.get(5);
			// Reloading on the same day as the last save keeps visitsToday. On any other day it
			// drops to zero.
			if (lastDay != dayIndex)
				visitsToday = 0;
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
			for (int i = 0; i < dayProgress.length; i++)
				dayProgress[i] = readByte();
			break;

		case 2:
			// Reads kind 2 in the order saveSlot writes it.
			daySpeed = new byte[90];
			for (int i = 0; i < daySpeed.length; i++)
				daySpeed[i] = readByte();

			dayMemory = new byte[90];
			for (int i = 0; i < dayMemory.length; i++)
				dayMemory[i] = readByte();

			dayLogic = new byte[90];
			for (int i = 0; i < dayLogic.length; i++)
				dayLogic[i] = readByte();

			dayRatings = new byte[90];
			for (int i = 0; i < dayRatings.length; i++)
				dayRatings[i] = readByte();

			bestScores = new byte[10];
			for (int i = 0; i < bestScores.length; i++)
				bestScores[i] = readByte();

			dayStamps = new byte[45];
			for (int i = 0; i < dayStamps.length; i++)
				dayStamps[i] = readByte();

			activityLevels = new byte[10];
			for (int i = 0; i < activityLevels.length; i++)
				activityLevels[i] = readByte();

			practiceBest = new byte[2][10];
			for (int mode = 0; mode < 2; mode++)
			{
				for (int activity = 0; activity < 10; activity++)
					practiceBest[mode][activity] = readByte();
			}

			practicePlays = new int[2][10];
			for (int mode = 0; mode < 2; mode++)
			{
				for (int activity = 0; activity < 10; activity++)
					practicePlays[mode][activity] = readInt();
			}
			break;

		default:
			break;
		}
		recordBuffer = null;
		return true;
	}

	/**
	 * Modes 0 and 2 keep the higher raw value. Mode 1 stores value + 13 when value is at least the
	 * current level, e.g. 5 becomes 18, which getLevel reports as 5 and isLevelMarked as 1.
	 */
	public final void recordLevel(int index, byte value, int mode)
	{
		switch (mode)
		{
		case 0:
		case 2:
			if (activityLevels[index] <= value)
			{
				activityLevels[index] = value;
				return;
			}
			break;

		case 1:
			if (getLevel(index) <= value)
				activityLevels[index] = (byte)(value + 13);
			break;

		default:
			break;
		}
	}

	public final byte getLevel(int activity)
	{
		if (activityLevels[activity] >= 13)
			return (byte)(activityLevels[activity] - 13);
		return activityLevels[activity];
	}

	public final byte isLevelMarked(int activity)
	{
		if (activityLevels[activity] >= 13)
			return 1;
		return 0;
	}

	/**
	 * Averages the levels of the activities that have one (0 or more), truncating, so 3 and 4 give
	 * 3; returns -1 when none is set.
	 */
	public final byte averageLevel()
	{
		int sum = 0;
		int count = 0;
		for (int activity = 0; activity < 10; activity++)
			if (getLevel(activity) >= 0)
			{
				sum += getLevel(activity);
				count++;
			}

		if (count == 0)
			return -1;
		return (byte)(sum / count);
	}

	/**
	 * Sets bit index (0 to 3) in today's nibble. Days past the 45-byte array are ignored.
	 */
	public final void setBit(int index)
	{
		// Example: dayIndex 5 uses byte 2 with shift 4, so index 1 sets bit 5.
		int shift = (dayIndex % 2) << 2;
		if ((dayIndex >> 1) < dayStamps.length)
			dayStamps[dayIndex >> 1] |= 1 << index + shift;
	}

	/**
	 * Returns the lowest set bit in the nibble of day, or -1 when the nibble is empty.
	 */
	public final int getBit(int day)
	{
		int shift = (day % 2) << 2;
		if ((dayStamps[day / 2] & (1 << shift)) != 0)
			return 0;
		if ((dayStamps[day / 2] & (1 << shift + 1)) != 0)
			return 1;
		if ((dayStamps[day / 2] & (1 << shift + 2)) != 0)
			return 2;
		if ((dayStamps[day / 2] & (1 << shift + 3)) != 0)
			return 3;
		return -1;
	}

	/**
	 * Same nibble scheme as setBit, but in dayProgress.
	 */
	public final void setDayFlag(int index)
	{
		if ((dayIndex >> 1) < dayProgress.length)
		{
			if (dayIndex % 2 == 0)
			{
				dayProgress[dayIndex >> 1] |= 1 << index;
				return;
			}
			dayProgress[dayIndex >> 1] |= 1 << index + 4;
		}
	}

	/**
	 * With kind == 1, counts bits 0 to 2 of today's nibble, giving 0 to 3. Any other kind returns bit 3.
	 */
	public final int getCount(int kind)
	{
		// Example: dayIndex 4 reads the low nibble of byte 2.
		int shift = (dayIndex % 2) << 2;
		if (kind == 1)
		{
			int count = 0;
			for (int bit = 0; bit < 3; bit++)
				if ((dayProgress[dayIndex / 2] & (1 << bit + shift)) != 0)
					count++;

			return count;
		}
		if ((dayProgress[dayIndex / 2] & (1 << shift + 3)) != 0)
			return 1;
		return 0;
	}

	/**
	 * Chooses today's activities and test id, then saves kind 0. Table 73 has nine ints per
	 * activity; this method reads the activity id at position 0 and three stat values at positions
	 * 6 to 8.
	 */
	private void pickDailyStats(int mode)
	{
		int tripleCount = 0;
		Vector candidates = new Vector();
		acquirePack(3);
		int table[] = (int[])ArrayUtil.decodeTable((byte)0, 73);
		switch (mode)
		{
		case 0:
		{
			byte availableCount = 0;
			for (int activity = 0; activity < 10; activity++)
				if (isActivityUnlocked(activity + 400))
					availableCount++;

			int fallback[] = new int[4];
			// collect every available triple whose combined stats are balanced enough
			for (int first = 0; first < 8; first++)
			{
				for (int second = first + 1; second < 9; second++)
				{
					for (int third = second + 1; third < 10; third++)
						if (isActivityUnlocked(first + 400) && isActivityUnlocked(second + 400) && isActivityUnlocked(third + 400))
						{
							int maxSum = 0;
							int minSum = 10;
							int total = 0;
							for (int stat = 0; stat < 3; stat++)
							{
								int sum;
								if ((sum = table[first * 9 + 6 + stat] + table[second * 9 + 6 + stat] + table[third * 9 + 6 + stat]) < minSum)
									minSum = sum;
								if (sum > maxSum)
									maxSum = sum;
								total += sum;
							}

							int balance;
							// balance is total * 100 / (spread + 1). Example: stat sums 3, 2 and 2
							// give total 7 and spread 1, so 700 / 2 = 350, which passes both 161
							// and total >= 5. The bar drops to 125 when exactly four activities
							// are unlocked.
							if ((balance = (total * 100) / ((maxSum - minSum) + 1)) >= (availableCount == 4 ? 125 : 161) & total >= 5)
							{
								candidates.addElement(new Integer(table[first * 9]));
								candidates.addElement(new Integer(table[second * 9]));
								candidates.addElement(new Integer(table[third * 9]));
								tripleCount++;
							}
							else if (fallback[3] < balance)
							{
								// The best failing triple is kept as a fallback in case none
								// passes.
								fallback[0] = table[first * 9];
								fallback[1] = table[second * 9];
								fallback[2] = table[third * 9];
								fallback[3] = balance;
							}
						}
				}
			}

			if (tripleCount == 0)
			{
				candidates.addElement(new Integer(fallback[0]));
				candidates.addElement(new Integer(fallback[1]));
				candidates.addElement(new Integer(fallback[2]));
				tripleCount++;
			}
			// start is the first index of a random triple; the three values from
			// ArrayUtil.randomPermutation are used as offsets within that triple.
			int start = ArrayUtil.nextNonNegative() % tripleCount * 3;
			dailyChoices = ArrayUtil.randomPermutation(3, 3, 3);
			for (int i = 0; i < 3; i++)
				dailyChoices[i] = ((Integer)candidates.elementAt(start + dailyChoices[i])).intValue();
		}
		// Case 0 continues into this case, so picking a new triple also sets dailyTestId.
		case 1:
		{
			// Picks the test among the unlocked activities of 404, 407 and 408 (mask 0x190),
			// rotating by dayIndex; this reads unlockMask directly, so allUnlocked does not widen
			// the choice. Example: with all three unlocked and dayIndex 4, target is 1, so bit 7
			// gives the test.
			int count = 0;
			for (int bit = 0; bit < 10; bit++)
				if ((0x190 & unlockMask & 1 << bit) != 0)
					count++;

			int target = dayIndex % count;
			int found = -1;
			for (int bit = 0; bit < 10; bit++)
			{
				if ((0x190 & unlockMask & 1 << bit) != 0 && ++found == target)
					dailyTestId = table[bit * 9];
			}
			break;
		}

		default:
			break;
		}
		saveSlot(0, selectedSlot);
	}

	public final boolean isActivityUnlocked(int id)
	{
		if (allUnlocked)
			return true;
		if ((unlockMask & 1 << id - 400) != 0)
			return true;
		return false;
	}

	/**
	 * Kinds 0 and 1 award the next trophy bit, 1 to 4, with at most four trophies. Kind 2 sets
	 * 0x20, and also 0x40 when result is 60 or less. Returns true only when one of the low seven bits
	 * changed.
	 */
	public final boolean addFlag(int kind, int result)
	{
		messageText = "";
		int oldFlags = trophyFlags;
		switch (kind)
		{
		case 0:
		case 1:
			if (trophyCount >= 4)
				return false;
			// The pre-increment makes the first award set bit 1 and the fourth set bit 4.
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
			if (result <= 60 && (trophyFlags & 0x40) == 0)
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
		// Unlocks are applied and saved before the message is built.
		applyFlags();
		saveSlot(0, selectedSlot);
		int newBits;
		// newBits holds the low seven bits that changed. Each added string id is the
		// activityNameIds entry of an activity that the bit unlocks in applyFlags; bit 1, for
		// example, unlocks activity 6 (0x40), whose name id is 43.
		if ((newBits = oldFlags & 0x7f ^ trophyFlags & 0x7f) != 0)
		{
			if ((newBits & 1) != 0)
				messageText = new StringBuffer().append(messageText).append(ResourceCanvas.getString(48)).append("\n").append(ResourceCanvas.getString(39)).append("\n").append(ResourceCanvas.getString(36)).append("\n").append(ResourceCanvas.getString(37)).append("\n").toString();
			if ((newBits & 2) != 0)
				messageText = new StringBuffer().append(messageText).append(ResourceCanvas.getString(43)).append("\n").toString();
			if ((newBits & 4) != 0)
				messageText = new StringBuffer().append(messageText).append(ResourceCanvas.getString(38)).append("\n").toString();
			if ((newBits & 8) != 0)
				messageText = new StringBuffer().append(messageText).append(ResourceCanvas.getString(35)).append("\n").toString();
			if ((newBits & 0x10) != 0)
				messageText = new StringBuffer().append(messageText).append(ResourceCanvas.getString(45)).append("\n").toString();
			if ((newBits & 0x20) != 0)
				messageText = new StringBuffer().append(messageText).append(ResourceCanvas.getString(49)).append("\n").toString();
			if ((newBits & 0x40) != 0)
				messageText = new StringBuffer().append(messageText).append(ResourceCanvas.getString(42)).append("\n").toString();
			return true;
		}
		return false;
	}

	/**
	 * Each trophy bit ORs fixed bits into unlockMask; bits are only added here, never cleared.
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

	public final String getProp(String key)
	{
		return midlet.getAppProperty(key);
	}

	/**
	 * Walks back from dayIndex to the latest non-zero rating, returning 0 when none exists or when
	 * dayIndex is 90 or more.
	 */
	public final int lastRating()
	{
		byte rating = 0;
		for (int i = dayIndex; i >= 0; i--)
		{
			if (i >= dayRatings.length)
				return 0;
			if (dayRatings[i] != 0)
			{
				rating = dayRatings[i];
				break;
			}
		}
		return rating;
	}

	/**
	 * Rounds a day value to a grade in steps of 13. For kinds 6 and 7 a remainder of 6 or more
	 * rounds up, so 19 gives 2; for kind 8 a remainder of 5 is enough. Small values that do not
	 * round up give -1 (1 to 5 for kinds 6 and 7, 1 to 4 for kind 8), and 0 gives 0.
	 */
	public final int getTraitValue(int kind, int day)
	{
		switch (kind)
		{
		case 6:
		{
			int grade = daySpeed[day] / 13;
			if (daySpeed[day] == 0)
				grade = 0;
			else if (daySpeed[day] % 13 >= 6)
				grade++;
			else if (daySpeed[day] < 7)
				grade = -1;
			return grade;
		}

		case 7:
		{
			int grade = dayMemory[day] / 13;
			if (dayMemory[day] == 0)
				grade = 0;
			else if (dayMemory[day] % 13 >= 6)
				grade++;
			else if (dayMemory[day] < 7)
				grade = -1;
			return grade;
		}

		case 8:
		{
			int grade = dayLogic[day] / 13;
			if (dayLogic[day] == 0)
				grade = 0;
			else if (dayLogic[day] % 13 >= 5)
				grade++;
			else if (dayLogic[day] < 7)
				grade = -1;
			return grade;
		}

		default:
			return 0;
		}
	}

	/**
	 * The running sum is clamped at zero after each day, so grades -1, 2, -1 give 0, 2, 1.
	 */
	private int sumTrait(int kind, int days)
	{
		int sum = 0;
		for (int day = 0; day < days; day++)
			if ((sum += getTraitValue(kind, day)) < 0)
				sum = 0;

		return sum;
	}

	public final void setSoundEnabled(boolean enabled)
	{
		soundEnabled = enabled;
	}

	public final void keyPressed(int keyCode)
	{
		super.keyPressed(keyCode);
	}

	public final void keyReleased(int keyCode)
	{
		super.keyReleased(keyCode);
	}

	/**
	 * Loads the strings for languageIndex and rewraps the pause message to 115 pixels, so it must
	 * be called again after a language change.
	 */
	public final void loadTexts()
	{
		loadStringTable(languageIndex);
		messageLines = ArrayUtil.wrapText(menuFont, 115, ResourceCanvas.getString(288), false);
		if (skipStates.length > 0)
			alertLines = ArrayUtil.wrapText(menuFont, 115, ResourceCanvas.getString(249), false);
		gameTitle = ResourceCanvas.getString(223);
	}

	/**
	 * Every font field shares one Palette; state 19 points the slot-list fonts at it too.
	 */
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

	/**
	 * Frees slot-list resources; rowFont is nulled here, which drawMessageBox detects.
	 */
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

	/**
	 * Each ensure method creates its sprite set only when it is missing, and each release frees
	 * the images and nulls the field, so the next ensure builds it again.
	 */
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

	public final void setPanelGeometry()
	{
		// Gives x 12, width 103, y 16 and height 127 on a 160-pixel screen.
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

	/**
	 * animType is used only when the set is created; an existing set keeps its own, so callers
	 * release first to change it.
	 */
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

	/**
	 * Acquires pack 12 and loads the four arrows; initPages uses the same image ids 75, 77, 79 and
	 * 81.
	 */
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
	 * Big-endian: the first byte keeps its sign and the others are masked to 0 to 255.
	 */
	private static int readInt()
	{
		return recordBuffer[recordPos++] << 24 | (recordBuffer[recordPos++] & 0xff) << 16 | (recordBuffer[recordPos++] & 0xff) << 8 | recordBuffer[recordPos++] & 0xff;
	}

	/**
	 * A short length followed by one byte per character; characters read back as 0 to 255, and
	 * writeString keeps only the low 8 bits of each char, so other characters do not round-trip.
	 */
	private static String readString()
	{
		short length = readShort();
		char chars[] = new char[length];
		for (int i = 0; i < length; i++)
			chars[i] = (char)(recordBuffer[recordPos + i] & 0xff);

		recordPos += length;
		return new String(chars);
	}

	private static short readShort()
	{
		return (short)(recordBuffer[recordPos++] << 8 | recordBuffer[recordPos++] & 0xff);
	}

	/**
	 * Big-endian, matching readInt.
	 */
	private static void writeInt(int value)
	{
		writeBuffer[writePos++] = (byte)(value >> 24);
		writeBuffer[writePos++] = (byte)(value >> 16);
		writeBuffer[writePos++] = (byte)(value >> 8);
		writeBuffer[writePos++] = (byte)value;
	}

	private static void writeByte(byte value)
	{
		writeBuffer[writePos++] = value;
	}

	private static void writeShort(short value)
	{
		writeBuffer[writePos++] = (byte)(value >> 8);
		writeBuffer[writePos++] = (byte)value;
	}

	private static void writeString(String text)
	{
		int length;
		writeShort((short)(length = text.length()));
		for (int j = 0; j < length; j++)
			writeBuffer[writePos++] = (byte)text.charAt(j);
	}

	public static boolean isKeyBitSet(int mask)
	{
		if ((ResourceCanvas.keysJustPressed & mask) != 0)
			return true;
		return false;
	}

	public static boolean isKeyDown(int mask)
	{
		if ((ResourceCanvas.keysDown & mask) != 0)
			return true;
		return false;
	}

	public final void quitGame()
	{
		quit();
	}

	private void registerSound(int index, int soundId, int loopCount)
	{
		soundLoops[index] = loopCount;
		loadSound(soundId);
	}

	/**
	 * Remembers the index, so that the sound restarts after a pause. Does nothing when sound is
	 * off or index is -1.
	 */
	public final void startSound(int index)
	{
		if (soundEnabled && index != -1)
		{
			resumeable = true;
			lastSoundIndex = index;
			playSound(super.soundIds[index], soundLoops[index]);
		}
	}

	// Page functions
	private void setupPage(int id)
	{
		// Builds the text for page id from string helpTextBase + id, placed between the side
		// arrows, and resets the box to its shown position. listHeight spans the header lines, the
		// page text and 6 pixels.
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
	 * While no slide runs, keys 0x401 slide the box away and keys 0x10002 bring it back. Keys
	 * 0x4008 and 0x1004 move to the next or previous page within 0 to pageCount - 1, and each move
	 * rebuilds the page.
	 */
	public final void handlePageInput(int keys)
	{
		if (!pageBusy)
		{
			if (pageMode == 1 && (keys & 0x401) != 0)
			{
				pageMode = 0;
				slideTimer = 0;
				pageBusy = true;
				pageDir = -1;
			}
			if (pageMode == 0 && (keys & 0x10002) != 0)
			{
				pageMode = 1;
				slideTimer = 0;
				pageBusy = true;
				pageDir = 0;
			}
		}
		if ((keys & 0x4008) != 0 && pageIndex < pageCount - 1)
		{
			pageTimer = 0;
			setupPage(++pageIndex);
			return;
		}
		if ((keys & 0x1004) != 0 && pageIndex > 0)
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
		// headerList must exist before setupPage, which measures it.
		headerList = new TextPager(headerFont, activeScreen.bodyText, 6, 0, 116, 3 * headerFont.lineHeight, Graphics.HCENTER | Graphics.TOP);
		setupPage(0);
		pageIndex = 0;
		demoStep = 0;
		pageCount = 0;
		pageTimer = 0;
	}

	public final void paintPages(Graphics graphics)
	{
		// The box also leaves room for two arrow heights below the text; pageState chooses whether
		// the up or the down arrow is drawn there.
		drawIconBox(graphics, -1, 3, listY, 122, listHeight + (arrowImages[3].getHeight() << 1) + 1);
		headerList.paintText(graphics);
		menu.paintText(graphics);
		graphics.drawImage(arrowImages[2 + pageState], 64, menu.originY + menu.lines.length * menu.font.lineHeight + arrowImages[3].getHeight(), Graphics.HCENTER | Graphics.TOP);
		if (pageIndex > 0)
			graphics.drawImage(arrowImages[0], 4, menu.originY + ((menu.lines.length * menu.font.lineHeight) >> 1), Graphics.VCENTER | Graphics.LEFT);
		if (pageIndex < pageCount - 1)
			graphics.drawImage(arrowImages[1], 124, menu.originY + ((menu.lines.length * menu.font.lineHeight) >> 1), Graphics.VCENTER | Graphics.RIGHT);
	}

	public final void slidePages()
	{
		slideTimer += frameTime;
		// The box moves its full height in 600 ms. Example: listHeight 120 at slideTimer 300 gives
		// offset 60, so listY is -60 on the way up.
		int offset = listHeight * slideTimer / 600;
		if (pageDir == -1)
		{
			listY = -offset;
			if (offset > listHeight)
			{
				slideTimer = 0;
				listY = -listHeight;
				pageBusy = false;
				pageState = 1;
			}
		}
		else
		{
			listY = -listHeight + offset;
			if (offset > listHeight)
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

	/**
	 * Draws a 1-pixel black frame with a grey fill and centres labelText in dialogFont, which must
	 * be set beforehand.
	 */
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

	/**
	 * Draws a box with a 1-pixel offset shadow, a border, a light fill and a strip holding the
	 * slot's digit, then the slot's name below it when currentSlot is true.
	 */
	public final void drawEntryBox(Graphics g, int entryX, int entryY, boolean currentSlot)
	{
		// The digit is centred within the box width less 12 pixels and then moved 6 pixels in.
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
	 * The frame is the slot's variant; x and y are shifted by that frame's offsets, and anchor 0
	 * means top-left in MIDP.
	 */
	private void drawDigit(Graphics g, int index, int x, int y)
	{
		int frame = slotVariant[index];
		digitSprites.drawFrame(g, frame, digitSprites.frameOffsetX(slotVariant[index]) + x, digitSprites.frameTable[frame][2] + y, 0);
	}
}
