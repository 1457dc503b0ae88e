/*
 * Runs one activity session as a state machine whose route depends on the activity kind. setState
 * builds each screen's pagers, sprite sets and soft-key hints, update advances the shared timer
 * (elapsed, durationMs, filling, finished) and the automatic steps, paint draws the current state,
 * and handleKey moves between states on key masks. TRAINING and DAILY_TEST start at the activity
 * list and the other kinds at the intro, then all pass through demo, countdown, play, SCORE and
 * SHOW_SCORE before the kind-specific result screens. The constructor copies a nine-value stat row
 * that scoring, stat totals and the intro dial read. release frees the sprites and nulls that row,
 * so it must come last.
 */
import javax.microedition.lcdui.Graphics;

/** Scene/screen controller for GameCanvas2 */
public class ScreenController {
	/**
	 * Activity kinds given to the constructor. They choose the entry state in INIT, the scoring
	 * branch in SCORE and the routing of confirm and back on the result screens.
	 */
	private static final byte TRAINING = 0;
	private static final byte TRAINING_NEXT = 1;
	private static final byte DAILY_TEST = 2;
	private static final byte PRACTICE = 3;
	private static final byte DICE = 4;

	/**
	 * States 5 to 9 have no names here. paint clears the screen for them and handleKey treats back
	 * in them as a stop, the same as for PLAY_START.
	 */
	private static final int INIT = 0;
	private static final int INTRO = 1;
	private static final int COUNTDOWN = 2;
	private static final int DEMO = 3;
	private static final int PLAY_START = 4;

	private static final int SCORE = 10;
	private static final int SHOW_SCORE = 11;
	private static final int RETURN_TO_MENU = 12;
	private static final int PAUSE = 13;
	private static final int RATING_CHART = 14;
	private static final int ACTIVITY_LIST = 15;
	private static final int CALENDAR_CHART = 16;
	private static final int PROGRESS_CHART = 17;
	private static final int PROFILE_CHART = 18;
	private static final int UNLOCKED = 19;
	private static final int STOPPED = 20;
	private static final int DAY_SUMMARY = 21;
	private static final int DAY_VERDICT = 22;
	private static final int CONTINUE_PROMPT = 23;
	private static final int RESTART = 24;

	/** Key masks. */
	private static final int KEYS_CONFIRM = 0x2050;
	/**
	 * Handlers test a key code against these masks with a bitwise AND, so any set bit counts and
	 * one code can match more than one mask.
	 */
	private static final int KEYS_BACK = 0x1000a0;
	private static final int KEYS_UP = 0x401;
	private static final int KEYS_DOWN = 0x10002;

	/**
	 * One of the five kind constants, fixed at construction.
	 */
	private int kind;

	// Dialog / text presentation fields.
	private TextPager titleBox;
	private TextPager bodyBox;
	private TextPager donePager;
	private TextPager todoPager;

	public int correctAnswers = 0;
	/**
	 * Set back to 0 when state 5 is entered.
	 */
	public int lastOutcome = 0;
	/**
	 * Set only in SCORE from calcScore. getRating, getStatValue and the best-score bookkeeping all
	 * read it afterwards.
	 */
	private int activityScore;
	/**
	 * DAILY_TEST rating from the cubic in SCORE, clamped to 20..80. SHOW_SCORE draws it to the
	 * right of the title.
	 */
	private int result;
	/**
	 * Highlighted option in CONTINUE_PROMPT, kept to 0 or 1 by the up and down keys.
	 */
	private int selection;
	/**
	 * Result of game.addFlag in SCORE. When true, confirm on the last result screen goes to
	 * UNLOCKED instead of RETURN_TO_MENU.
	 */
	private boolean newUnlocks = false;
	public int maxCorrect;
	/**
	 * Activities listed in ACTIVITY_LIST: the game's daily choices for TRAINING, or the current
	 * screen id alone for DAILY_TEST.
	 */
	private int[] activityIds;

	// Parent context (game logic holder).
	public GameCanvas2 game = null;

	/**
	 * Created by the first chart state that is entered and then shared by all four chart states,
	 * so loadData runs only once per view.
	 */
	private CalendarView chartView = null;

	/**
	 * Play-area rectangle and its centre, written by layout.
	 */
	public int offsetX = 0;
	public int offsetY = 0;
	public int areaWidth;
	public int areaHeight;
	public int centerX = 0;
	public int centerY = 0;

	/** current state */
	public int state;
	/**
	 * Indices 1 to 4 are the DAILY_TEST cubic coefficients and index 5 is the calcScore bonus.
	 * Indices 6 to 8 are the stat columns, which also switch the intro dial frames on.
	 */
	private int[] activityParams;
	/**
	 * Becomes true once the dice roll in SHOW_SCORE ends. It gates the score text in paint and the
	 * confirm key.
	 */
	private boolean ratingRevealed = false;
	/**
	 * Counts the random rolls. Rolling stops when repeatCount*50 reaches 2000, which is after 40
	 * rolls.
	 */
	private int repeatCount = 0;
	/**
	 * Gauge frame shown in SHOW_SCORE: random while rolling, then getRating.
	 */
	private int shownRating = 1;
	public int progress = 0;
	/**
	 * Height in pixels of bar frame 1, which is the full range of progress.
	 */
	private int barMax = 0;
	private int barX = 0;
	private int barY = 0;
	/**
	 * Timer flags. resetTimer sets filling and clears finished, and update reverses both once
	 * elapsed reaches durationMs.
	 */
	public boolean finished = false;
	public boolean filling = true;
	private int layoutMode = 0;
	public int margin = 3;
	public int playMode;
	public long durationMs = 0L;
	public int elapsed = 0;
	public int timeLimit = 0;
	public int penalty = 0;
	public String headerText = "";
	public String bodyText = "";
	private String listTitle = "";
	private boolean exit = false;
	/**
	 * Copied into GameCanvas2.keyMapMode on entering PLAY_START and when leaving PAUSE.
	 */
	public byte playKeyMap = -1;
	/**
	 * Toggled every 600 ms in INTRO to flash the stat frames of the dial.
	 */
	private boolean blinkOn;
	/**
	 * paintBar reads this field through game.activeScreen when deciding whether to advance
	 * progress.
	 */
	public long roundTimeMs;

	private SpriteSet markSprites;
	private SpriteSet barFrames;
	private SpriteSet numberFont;
	private SpriteSet dialFrames;
	private SpriteSet gaugeFrames;
	private int cursorImage;
	private int countdownX;
	/**
	 * Index 0..2 of the countdown number frame. A confirm in DEMO sets it to -1, and COUNTDOWN
	 * resets it to 0.
	 */
	private int countdownFrame;
	private String doneNames;
	private String todoNames;
	public int endDelay;

	/**
	 * Loads this activity's nine-value stat row. Activity ids are numbered from 400, so the row
	 * offset is (id-400)*9.
	 */
	public ScreenController(GameCanvas2 game, byte kind) {
		// The stat row must exist for this screen id. An id below 400 gives a negative offset and
		// arraycopy throws. Example: id 403 copies values 27 to 35.
		this.game = game;
		playMode = this.game.playMode;
		this.kind = kind;
		activityParams = new int[9];
		this.game.acquirePack(3);
		// per-activity stat row (9 values)
		System.arraycopy((int[]) ArrayUtil.decodeTable((byte) 0, 73),
				(GameCanvas2.screenId - 400) * 9, activityParams, 0, 9);
	}

	/** screen init */
	public void initLayout() {
		// The width is fixed at 128 and only the height follows the device.
		areaWidth = 128;
		areaHeight = GameCanvas2.screenHeight;
	}

	public void release() {
		if (markSprites != null) {
			markSprites.releaseImages();
			markSprites = null;
		}
		if (barFrames != null) {
			barFrames.releaseImages();
			barFrames = null;
		}
		// The count-in's digits are left loaded when the screen is left during the count-in.
		if (numberFont != null) {
			numberFont.releaseImages();
			numberFont = null;
		}
		// Nulling activityParams means calcScore, getStatValue and intro painting would throw if
		// any ran after release.
		chartView = null;
		activityParams = null;
		if (gaugeFrames != null) {
			gaugeFrames.releaseImages();
			gaugeFrames = null;
		}
		game.releaseImage(cursorImage);
		game.releaseBannerSprites();
		releaseDial();
		game.releaseButtonSprites();
	}

	/**
	 * The state field is written before the switch runs. INIT recurses straight into ACTIVITY_LIST
	 * or INTRO, so for the five kinds state never stays at INIT.
	 */
	public void setState(int newState) {
		state = newState;
		// Filled only by the SHOW_SCORE and STOPPED branches.
		String message = "";

		// 初始化状态
		switch (state) {
		// TRAINING and DAILY_TEST open with the activity list, and the other kinds go straight to
		// the intro.
		case INIT:
			switch (kind) {
			case TRAINING:
			case DAILY_TEST:
				setState(ACTIVITY_LIST);
				return;
			case TRAINING_NEXT:
			case PRACTICE:
			case DICE:
				setState(INTRO);
				return;
			}
			return;
		case INTRO: {
			game.arrowImages = null;

			// 清除旧游戏界面资源
			game.ensureBannerSprites();
			game.ensureButtonSprites();
			// dimensions[2] and [3] serve as the dial's width and height. The title pager starts
			// just right of the dial and is as tall as it.
			dialFrames = new SpriteSet(96);
			int miniH = dialFrames.dimensions[3];
			titleBox = new TextPager(game.textFont, bodyText,
					2 + dialFrames.dimensions[2], 2,
					123 - dialFrames.dimensions[2], miniH, true);
			int bodyY;
			// On screens under 128 pixels high, the body starts below the dial's frame 3 plus 4
			// pixels. Otherwise it starts 4 pixels below the dial box.
			if (GameCanvas2.screenHeight < 128) {
				bodyY = 2 + dialFrames.frameHeight(3) + 3 + 1;
			} else {
				bodyY = miniH + 2 + 2;
			}
			// Example: screen height 160 and dial height 30 give 80 - 7 - 30 = 43 pixels for the
			// body.
			int bodyH = (GameCanvas2.screenHeight >> 1) - 5 - 2 - dialFrames.dimensions[3];
			if (GameCanvas2.screenHeight < 128) {
				// at least one text line plus the soft key bar
				int minH = GameCanvas2.palette.lineHeight
						+ (GameCanvas2.iconSheet.frameHeight(0) << 1);
				if (bodyH < minH) {
					bodyH = minH;
				}
			}
			int boxMargin = 3;
			int boxWidth = 128 - (boxMargin << 1);
			bodyBox = new TextPager(GameCanvas2.palette, headerText,
					boxMargin, bodyY, boxWidth, bodyH, Graphics.HCENTER | Graphics.VCENTER);
			// 600 ms is the blink period that update uses in INTRO.
			durationMs = 600;
			GameCanvas2.setHintsValues(0, 1);
			return;
		}
		case COUNTDOWN:
			// numberFont is loaded only if absent, so re-entering COUNTDOWN reuses the digits.
			game.releaseButtonSprites();
			headerText = null;
			if (numberFont == null) {
				numberFont = new SpriteSet(162);
			}
			// Mode 5 does not read barFrames, so it works here even though the bar sprites have
			// not been sized yet.
			layout(5, 0);
			GameCanvas2.setHintsValues(-1, 2);

			// countdownX starts at 256, which is off the 128-wide area, so nothing shows until
			// update positions the frame.
			countdownX = 256;
			// Each of the three number frames gets 1500 ms, so the whole count-in lasts 4500 ms.
			durationMs = 1500;
			resetTimer();
			countdownFrame = 0;
			return;
		// computeLayout reads barFrames, so the sprite sets must be loaded before it is called.
		case DEMO: {
			game.initPages();
			if (markSprites == null) {
				markSprites = new SpriteSet(237);
			}
			if (barFrames == null) {
				barFrames = new SpriteSet(227);
			}
			computeLayout();
			return;
		}
		case PLAY_START: {
			// The number sprites are used only by COUNTDOWN and are released on leaving it.
			if (numberFont != null) {
				numberFont.releaseImages();
				numberFont = null;
			}
			// barFrames is still loaded from DEMO, because only release frees it and DEMO always
			// comes before COUNTDOWN and PLAY_START.
			computeLayout();
			GameCanvas2.keyMapMode = playKeyMap;
			GameCanvas2.setHintsValues(-1, 2);
			return;
		}
		case 5:
			lastOutcome = 0;
			return;

		// Scores the finished activity
		case SCORE: {
			// Key mapping goes back to mode 0, which ends the play mapping set in PLAY_START.
			GameCanvas2.keyMapMode = 0;

			// calcScore must run first, because getRating and getStatValue read activityScore.
			activityScore = calcScore();
			shownRating = getRating();
			game.score++;
			GameCanvas2.setHintsValues(0, -1);
			switch (kind) {
			case TRAINING:
			case TRAINING_NEXT:
				game.dailyScore += activityScore;
				game.dailyCorrect += correctAnswers;
				game.dailyTimeMs += penalty;
				// When the day's count reaches 3, completedDays goes up and bestDayScore keeps the
				// higher of itself and dailyScore.
				if (game.getTodayCount() == 3) {
					game.completedDays++;
					if (game.bestDayScore < game.dailyScore) {
						game.bestDayScore = game.dailyScore;
					}
				}
				// Day index 90 adds nothing. Otherwise each column adds its stat times rating+1.
				// Example: stat 2 at rating 5 adds 12.
				game.daySpeed[game.dayIndex] += game.dayIndex == 90 ? 0 : getStatValue(6);
				game.dayMemory[game.dayIndex] += game.dayIndex == 90 ? 0 : getStatValue(7);
				game.dayLogic[game.dayIndex] += game.dayIndex == 90 ? 0 : getStatValue(8);
				if (game.getTodayCount() == 3) {
					newUnlocks = game.addFlag(kind, 0);
				}
				GameCanvas2.setHintsValues(0, -1);

				game.setBit(3);
				break;
			case DAILY_TEST: {
				// cubic fit of the stat table, scaled by 1000000
				result = activityParams[1]
						* activityScore * activityScore * activityScore
						+ activityParams[2]
						* activityScore
						* activityScore
						+ activityParams[3]
						* activityScore
						+ activityParams[4];
				// The division truncates, and the result is then clamped. Example: a raw value of
				// 15 becomes 20 and a raw 95 becomes 80.
				result /= 1000000;
				if (result < 20) {
					result = 20;
				} else if (result > 80) {
					result = 80;
				}
				// At day index 90 the stored rating is 0 instead of the result.
				game.dayRatings[game.dayIndex] = game.dayIndex == 90 ? 0 : (byte) result;
				newUnlocks = game.addFlag(kind, result);
				GameCanvas2.setHintsValues(0, -1);

				game.testResultSum += result;
				game.testCount++;
				break;
			}

			case PRACTICE:
			case DICE: {
				newUnlocks = game.addFlag(kind, activityScore);
				GameCanvas2.setHintsValues(0, -1);

				// Ratings 10, 11 and 12 set bits 2, 1 and 0. Lower ratings set no bit.
				if (shownRating == 10) {
					game.setBit(2);
				} else if (shownRating == 11) {
					game.setBit(1);
				} else if (shownRating == 12) {
					game.setBit(0);
				}

				game.recordLevel(GameCanvas2.screenId - 400,
						(byte) getRating(), playMode);

				// This overwrites the hints set a few lines earlier in the same branch.
				GameCanvas2.setHintsValues(-1, -1);
				break;
			}
			}

			// Slot 0 is saved before the best-score update and slot 2 after it.
			game.saveSlot(0, game.selectedSlot);

			// The per-activity best is stored as activityScore minus 128 in a signed byte, so the
			// comparison adds 128 back. This keeps 0..255 representable. It is updated only for
			// gameId below 90.
			if (kind != PRACTICE) {
				// Example: a stored -28 stands for a best of 100, so a score of 120 replaces it
				// with -8.
				if (activityScore > game.bestScores[GameCanvas2.screenId - 400] + 128
						&& game.dayIndex < 90) {
					game.bestScores[GameCanvas2.screenId - 400] = (byte) (activityScore - 128);
				}
			} else {
				// Practice bests are kept separately for each play mode.
				if (activityScore > game.practiceBest[playMode][GameCanvas2.screenId - 400] + 128
						&& game.dayIndex < 90) {
					game.practiceBest[playMode][GameCanvas2.screenId - 400]
							= (byte) (activityScore - 128);
				}
				// The use count is incremented for PRACTICE kinds on every scoring, whether or not a
				// new best was set.
				game.practicePlays[playMode][GameCanvas2.screenId - 400]++;
			}

			game.saveSlot(2, game.selectedSlot);
			return;
		}
		case SHOW_SCORE: {
			game.ensureButtonSprites();
			game.ensureBannerSprites();

			switch (kind) {
			case TRAINING:
			case TRAINING_NEXT:
				// penalty/1000 uses integer division, so the time shows in whole seconds.
				message = ResourceCanvas.getString(118)
						+ correctAnswers
						+ "\n"
						+ ResourceCanvas.getString(119)
						+ penalty / 1000
						+ "\n"
						+ ResourceCanvas.getString(153)
						+ activityScore;

				titleBox = GameCanvas2.createPager(message, game.menuFont, 0);
				GameCanvas2.setHintsValues(0, -1);
				return;
			case DAILY_TEST: {
				// The title is narrowed by twice the width of the result so that paint can place
				// the number to its right.
				int logW = game.textFont.stringWidth("" + result);
				titleBox = new TextPager(GameCanvas2.headerFont,
						ResourceCanvas.getString(133), 5, 2,
						123 - (logW << 1), 3 * game.menuFont.lineHeight, Graphics.VCENTER | Graphics.LEFT);
				int h = titleBox.height;
				// Body text bands by activityScore: up to 89, 90 to 139, and 140 and above.
				bodyBox = GameCanvas2.createPager(
						activityScore <= 89 ? ResourceCanvas.getString(213)
						: activityScore <= 139 ? ResourceCanvas.getString(214)
						: ResourceCanvas.getString(215),
						game.menuFont, h);
				GameCanvas2.setHintsValues(0, -1);
				return;
			}
			case PRACTICE:
			case DICE: {
				// The gauge frames are indexed by rating 1..12, and paint draws frame shownRating.
				gaugeFrames = new SpriteSet(155);

				int bodyTop;
				if (GameCanvas2.screenHeight < 128) {
					bodyTop = 50;
				} else {
					bodyTop = 44;
				}

				// 50 ms is the period of one random roll, driven by update.
				durationMs = 50;
				game.ensureBarSprites();
				GameCanvas2.setHintsValues(-1, -1);

				if (GameCanvas2.screenHeight <= 128) {
					bodyBox = GameCanvas2.createPager(ResourceCanvas
							.getString(getTextId(shownRating, true)),
							GameCanvas2.palette,
							bodyTop, true);
				} else {
					bodyBox = GameCanvas2.createPager(ResourceCanvas
							.getString(getTextId(shownRating, true)),
							GameCanvas2.palette,
							bodyTop);
				}

				resetTimer();
				break;
			}
			}
			return;
		}

		// Mode 63 is applied only when the view is created in this state.
		case RATING_CHART:
			if (chartView == null) {
				chartView = new CalendarView(game);
				chartView.loadData();
				chartView.setMode(63);
			}
			GameCanvas2.setHintsValues(0, 1);
			return;
		case ACTIVITY_LIST: {
			game.setPanelGeometry();

			todoNames = "";
			doneNames = "";

			switch (kind) {
			case TRAINING:
				activityIds = game.dailyChoices;
				listTitle = ResourceCanvas.getString(216);
				break;
			case DAILY_TEST:
				activityIds = new int[1];
				activityIds[0] = GameCanvas2.screenId;
				listTitle = ResourceCanvas.getString(217);
				break;
			}

			// Leaves one line per activity plus one spacer line below the title.
			int titleHeight = game.panelHeight - (activityIds.length + 1)
					* game.menuFont.lineHeight;
			titleBox = new TextPager(
					GameCanvas2.headerFont, listTitle,
					game.panelX, 0, game.panelWidth, titleHeight, Graphics.HCENTER | Graphics.TOP);
			// The shift binds after the subtraction. Example: panel height 100, line height 10, 3
			// ids and 2 title lines give (100 - 60) >> 1 = 20 below panelY.
			titleBox.originY = game.panelY
					+ (game.panelHeight
							- (activityIds.length + titleBox.visibleLines + 1) * game.menuFont.lineHeight >> 1);

			for (int i = 0; i < activityIds.length; i++) {
				// activities already done today are listed first
				if (i < game.getCount(1) && kind == TRAINING) {
					doneNames += ResourceCanvas.getString(game.activityNameIds[activityIds[i] - 400]) + "\n";
				} else {
					todoNames += ResourceCanvas.getString(game.activityNameIds[activityIds[i] - 400]) + "\n";
				}
			}

			// The line counts come from the same wrapping the pagers use, so each pager's height
			// fits its text.
			int doneLines = ArrayUtil.wrapText(game.highlightFont, game.panelWidth, doneNames, true).length;
			int todoLines = ArrayUtil.wrapText(game.highlightFont, game.panelWidth, todoNames, true).length;

			// The done list starts one spacer line below the title's last visible line.
			donePager = new TextPager(game.highlightFont, doneNames, game.panelX,
					titleBox.originY + (titleBox.visibleLines + 1)
							* game.menuFont.lineHeight, game.panelWidth, doneLines
							* game.highlightFont.lineHeight, Graphics.HCENTER | Graphics.TOP);
			// The second list starts where the first list's last line starts, so the two blocks
			// overlap by one list line.
			todoPager = new TextPager(game.menuFont, todoNames, game.panelX,
					titleBox.originY + (titleBox.visibleLines + 1)
							* game.menuFont.lineHeight +
							(donePager.visibleLines - 1)
							* game.highlightFont.lineHeight, game.panelWidth,
							todoLines * game.menuFont.lineHeight, Graphics.HCENTER | Graphics.TOP);

			GameCanvas2.setHintsValues(0, 1);
			return;
		}
		// The three charts share one view and differ only in mode: 62 calendar, 61 progress and 60
		// profile. The mode is reset on every entry.
		case CALENDAR_CHART:
			if (chartView == null) {
				chartView = new CalendarView(game);
				chartView.loadData();
			}
			chartView.setMode(62);
			GameCanvas2.setHintsValues(0, 1);
			return;
		case PROGRESS_CHART:
			if (chartView == null) {
				chartView = new CalendarView(game);
				chartView.loadData();
			}
			chartView.setMode(61);
			GameCanvas2.setHintsValues(0, 1);
			return;
		case PROFILE_CHART:
			if (chartView == null) {
				chartView = new CalendarView(game);
				chartView.loadData();
			}
			chartView.setMode(60);
			GameCanvas2.setHintsValues(0, 1);
			return;
		case UNLOCKED: {
			titleBox = GameCanvas2.createPager(
					ResourceCanvas.getString(154)
					+ "\n\n"
					+ game.messageText,
					game.menuFont, 0);
			return;
		}
		// PRACTICE gets its own stop message, and the other kinds share one.
		case STOPPED: {
			game.ensureButtonSprites();
			game.ensureBannerSprites();
			switch (kind) {
			case TRAINING:
			case TRAINING_NEXT:
			case DAILY_TEST:
			case DICE:
				message = ResourceCanvas.getString(146);
				break;
			case PRACTICE:
				message = ResourceCanvas.getString(219);
				break;
			}

			titleBox = GameCanvas2.createPager(message, GameCanvas2.palette, 0);

			// Clearing keyMapMode leaves the play key mapping while the stop message is up.
			GameCanvas2.keyMapMode = 0;
			GameCanvas2.setHintsValues(0, -1);
			break;
		}
		case DAY_SUMMARY: {
			// dailyTimeMs/1000 shows whole seconds.
			String summary = ResourceCanvas.getString(155)
			+ "\n\n"
			+ ResourceCanvas.getString(156)
			+ game.dailyCorrect
			+ "\n"
			+ ResourceCanvas.getString(157)
			+ game.dailyTimeMs / 1000
			+ "\n"
			+ ResourceCanvas.getString(158)
			+ game.dailyScore
			+ "\n\n"
			+ ResourceCanvas.getString(159)
			+ game.bestDayScore;

			titleBox = GameCanvas2.createPager(summary, game.menuFont, 0);
			GameCanvas2.setHintsValues(0, 1);
			return;
		}
		case DAY_VERDICT: {
			// Verdict bands by dailyScore: below 270, 270 to 419, and 420 and above. The trait
			// lines follow in the order 6, 8, 7.
			String verdict = (game.dailyScore < 270 ? ResourceCanvas.getString(152)
					: game.dailyScore >= 420 ? ResourceCanvas.getString(150)
					: ResourceCanvas.getString(151))
					+ "\n\n"
					+ ResourceCanvas.getString(147)
					+ game.getTraitValue(6, game.dayIndex)
					+ "\n"
					+ ResourceCanvas.getString(148)
					+ game.getTraitValue(8, game.dayIndex)
					+ "\n"
					+ ResourceCanvas.getString(149)
					+ game.getTraitValue(7, game.dayIndex);

			titleBox = GameCanvas2.createPager(verdict, game.menuFont, 0);
			GameCanvas2.setHintsValues(0, 1);
			return;
		}
		case CONTINUE_PROMPT: {
			game.setPanelGeometry();
			game.acquirePack(12);
			cursorImage = game.loadImage(77);
			// The title height leaves room for three menu lines: a spacer and the two options that
			// paintOptions draws.
			titleBox = new TextPager(
					game.menuFont, ResourceCanvas.getString(211),
					game.panelX, 0,
					game.panelWidth, game.panelHeight
							- 3 * game.menuFont.lineHeight, Graphics.HCENTER | Graphics.TOP);
			titleBox.originY = game.panelY
					+ (game.panelHeight
							- (3 + titleBox.visibleLines) * game.menuFont.lineHeight >> 1);

			GameCanvas2.setHintsValues(0, -1);
			return;
		}
		default:
			break;
		}
	}

	/**
	 * While filling, elapsed grows by frameTime until it reaches durationMs, and the next call
	 * flips the flags. Example: 600 ms at 100 ms per frame reaches 600 on the sixth call and sets
	 * finished on the seventh.
	 */
	public void update() {
		if (filling) {
			if (elapsed < durationMs) {
				elapsed += GameCanvas2.frameTime;
			} else {
				filling = false;
				finished = true;
			}
		}

		// Page slides in DEMO advance only while the game reports a page in motion.
		if (state == DEMO && game.pageBusy) {
			game.slidePages();
		}

		switch (state) {
		case INTRO:
			// This test reads elapsed directly, so the blink flips on the same frame the period
			// ends, one frame before finished would be set.
			if (elapsed >= durationMs) {
				resetTimer();
				blinkOn = !blinkOn;
				return;
			}
			break;
		case COUNTDOWN:
			// A value of -1 freezes the count-in until COUNTDOWN's setState resets the frame to 0.
			if (countdownFrame == -1) {
				return;
			}
			// Each number frame slides over 1500 ms. slideOffset is a parabola in (elapsed-750)/7 that
			// reaches zero at 750 ms. Before that it is added and after it subtracted, so the
			// frame eases in to centre and then out again.
			if (elapsed < 1500) {
				// slide the current frame in and out
				int slideOffset = (elapsed - 750) / 7;
				// Example with a 40-pixel frame: at 0 ms the offset is 96 and x is 96 + 84 - 40 =
				// 140, past the right edge. At 750 ms x is 44, centred. At 1499 ms x is -52, past
				// the left edge.
				slideOffset = (slideOffset * slideOffset / 10 * (128 + numberFont
						.frameWidth(countdownFrame)) >> 1) / 1000;
				countdownX = (elapsed < 750 ? slideOffset : -slideOffset)
						+ (128 + numberFont
						.frameWidth(countdownFrame) >> 1) - numberFont
						.frameWidth(countdownFrame);
				return;
			}
			// Frames 0, 1 and 2 each run a full 1500 ms before play starts.
			if (countdownFrame < 2) {
				countdownFrame++;
				durationMs = 1500;
				resetTimer();
				return;
			}
			setState(PLAY_START);
			return;
		// SCORE lasts a single update, so its scoring and saving run only once per round.
		case SCORE:
			setState(SHOW_SCORE);
			return;
		case SHOW_SCORE:
			if (kind != PRACTICE && kind != DICE) {
				break;
			}
			// The while loop runs at most once per call, because resetTimer clears finished.
			if (repeatCount * 50 < 2000) {
				// roll a random face each timer period
				while (finished) {
					shownRating = ArrayUtil.randomInRange(1, 12);
					resetTimer();
					repeatCount++;
				}
				break;
			}
			// Once 40 rolls are done, the real rating replaces the random face. This branch
			// repeats on every later update.
			shownRating = getRating();
			ratingRevealed = true;
			GameCanvas2.setHintsValues(0, -1);
			return;
		case PAUSE:
			// exit is set by paint in PAUSE, so the pause ends on the first update after a paint.
			if (exit) {
				GameCanvas2.setHintsValues(-1, 2);
				GameCanvas2.keyMapMode = playKeyMap;
				// state is written directly here, so the INIT routing in setState does not run.
				if (state != INIT) {
					state = INIT;
				}
				exit = false;
				return;
			}
			break;
		case RESTART:
			// Going through setState lets INIT route again by kind.
			setState(INIT);
			break;
		default:
			break;
		}
	}

	public void paint(Graphics g) {
		switch (state) {
		case INTRO: {
			// Short screens get a header panel sized to both pagers, and taller screens use the
			// main panel.
			if (GameCanvas2.screenHeight < 128) {
				game.drawHeaderPanel(g, titleBox.height
						+ bodyBox.height);
			} else {
				game.drawMainPanel(g);
			}
			int dialY;
			if (GameCanvas2.screenHeight < 128) {
				dialY = 4;
			} else {
				dialY = 3;
			}
			if (GameCanvas2.screenHeight < 128) {
				dialFrames.drawFrame(g, 3, 3, dialY, Graphics.TOP | Graphics.LEFT);
			} else {
				dialFrames.drawFrameOffset(g, 3, 3, dialY, Graphics.TOP | Graphics.LEFT);
			}
			// Frames 0, 1 and 2 flash only for stat columns 6, 8 and 7 with positive values, and
			// only in the blink-on phase.
			if (blinkOn) {
				if (activityParams[6] > 0) {
					dialFrames.drawFrameOffset(g, 0, 3, dialY, Graphics.TOP | Graphics.LEFT);
				}
				if (activityParams[8] > 0) {
					dialFrames.drawFrameOffset(g, 1, 3, dialY, Graphics.TOP | Graphics.LEFT);
				}
				if (activityParams[7] > 0) {
					dialFrames.drawFrameOffset(g, 2, 3, dialY, Graphics.TOP | Graphics.LEFT);
				}
			}
			int dividerY;
			if (GameCanvas2.screenHeight < 128) {
				dividerY = dialY + dialFrames.frameHeight(3);
			} else {
				dividerY = 4 + dialFrames.dimensions[3];
			}

			//分隔线
			g.setColor(0x80ACB2);
			g.fillRect(2, dividerY, 123, 1);
			g.setColor(0xE6EEF0);
			g.fillRect(2, dividerY + 1, 123, 1);

			titleBox.paintText(g);
			bodyBox.paintText(g);
			return;
		}
		case COUNTDOWN: {
			clearScreen(g);

			// The clip is saved and narrowed to the play area so the sliding frame is cut at its
			// edges, then restored.
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();

			g.setClip(offsetX, offsetY, areaWidth, areaHeight);
			numberFont.drawFrame(g, countdownFrame,
					countdownX,
					GameCanvas2.screenHeight - numberFont.frameHeight(countdownFrame) >> 1,
					0);

			g.setClip(clipX, clipY, clipW, clipH);
			return;
		}
		case DEMO:
			clearScreen(g);
			return;
		case PLAY_START:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			clearScreen(g);
			return;
		// The footer panel height adds 7 pixels to the title and body heights. The body is left
		// out only for TRAINING.
		case SHOW_SCORE: {
			if (GameCanvas2.screenHeight < 128) {
				game.drawFooterPanel(g, titleBox.height
						+ (state == SHOW_SCORE && kind == TRAINING ? 0 : bodyBox.height)
						+ 7);
			} else {
				game.drawMainPanel(g);
			}
			switch (kind) {
			case TRAINING:
			case TRAINING_NEXT:
				titleBox.paintRevealing(g);
				return;
			case DAILY_TEST: {
				titleBox.paintText(g);
				int widestLine = 0;
				for (int i = 0; i < titleBox.lines.length; i++) {
					int lineWidth = game.menuFont.stringWidth(titleBox.lines[i]);
					if (lineWidth > widestLine) {
						widestLine = lineWidth;
					}
				}
				// The result is drawn right of the widest title line, plus the result's own width,
				// and vertically centred on the title block.
				int lx = widestLine + (titleBox.originX
						+ game.textFont.stringWidth("" + result));
				int ly = titleBox.getBaseY() + (titleBox.visibleLines *
						titleBox.font.lineHeight >> 1);
				game.textFont.drawString(g, "" + result,
						lx,
						ly,
						Graphics.LEFT | Graphics.VCENTER);

				bodyBox.paintRevealing(g);
				break;
			}
			case PRACTICE:
			case DICE: {
				int gaugeW = gaugeFrames.dimensions[2];
				int textY;
				if (GameCanvas2.screenHeight < 128) {
					textY = 1;
				} else {
					textY = 3;
				}
				// The gauge is centred 4 pixels plus half its width from the left, at y 20.
				gaugeFrames.drawFrame(g, shownRating,
						(gaugeW >> 1) + 4,
						20, Graphics.HCENTER | Graphics.VCENTER);
				// Centres the text in the space right of the gauge. Example: a gauge 40 pixels
				// wide gives x 84.
				int textX = gaugeW + 128 >> 1;
				if (ratingRevealed) {
					GameCanvas2.headerFont.drawString(g,
							ResourceCanvas.getString(233),
							textX,
							textY,
							Graphics.TOP | Graphics.HCENTER);

					// Underlines the heading with a two-tone rule one pixel wider than the text on
					// each side.
					g.setColor(0x80ACB2);
					g.fillRect(textX - (GameCanvas2.headerFont.measure(
									ResourceCanvas.getString(233)) >> 1) - 1,
									textY + GameCanvas2.headerFont.lineHeight,
									GameCanvas2.headerFont.measure(
											ResourceCanvas.getString(233)) + 2,
									1);
					g.setColor(0xE6EEF0);
					g.fillRect(textX - (GameCanvas2.headerFont.measure(
									ResourceCanvas.getString(233)) >> 1) - 1,
									textY + GameCanvas2.headerFont.lineHeight + 1,
									GameCanvas2.headerFont.measure(
											ResourceCanvas.getString(233)) + 2,
									1);

					if (GameCanvas2.screenHeight < 128) {
						textY += 2 * GameCanvas2.headerFont.lineHeight;
					} else {
						textY += 40;
					}
					// The score is recomputed with calcScore on each paint.
					GameCanvas2.headerFont.drawString(g,
							ResourceCanvas.getString(153)
							+ "  "
							+ String.valueOf(calcScore()),
							textX,
							textY,
							Graphics.BOTTOM | Graphics.HCENTER);

					g.setColor(0x80ACB2);
					g.fillRect(4, textY + 2, 120, 1);
					g.setColor(0xE6EEF0);
					g.fillRect(4, textY + 2 + 1, 120, 1);

					game.textFont.drawString(g, ResourceCanvas.getString(
								getTextId(shownRating, false)),
								textX,
								textY - GameCanvas2.headerFont.lineHeight,
								Graphics.BOTTOM | Graphics.HCENTER);
					// Screens up to 128 pixels high paint the whole text at once. Taller screens
					// use the revealing paint.
					if (GameCanvas2.screenHeight <= 128) {
						bodyBox.paintText(g);
						return;
					}
					bodyBox.paintRevealing(g);
					return;
				}
				break;
			}
			default:
				break;
			}
			return;
		}
		case PAUSE:
			// Setting exit here is what lets the next update leave PAUSE.
			paintBar(g);
			exit = true;
			return;
		case RATING_CHART:
			paintOverlay(g);
			return;
		case ACTIVITY_LIST:
			GameCanvas2.drawDefaultPanel(g);
			titleBox.paintText(g);
			// The done list paints last, so it is drawn on top on the line the two lists share.
			todoPager.paintText(g);
			donePager.paintText(g);
			return;
		case CALENDAR_CHART:
			paintOverlay(g);
			return;
		case PROGRESS_CHART:
			paintOverlay(g);
			return;
		case PROFILE_CHART:
			paintOverlay(g);
			break;
		case UNLOCKED:
		case STOPPED:
		case DAY_SUMMARY:
		case DAY_VERDICT:
			game.drawMainPanel(g);
			titleBox.paintRevealing(g);
			return;
		case CONTINUE_PROMPT:
			paintOptions(g);
			return;
		default:
			break;
		}
	}

	/** 上下选项 */
	private void paintOptions(Graphics g) {
		GameCanvas2.drawDefaultPanel(g);
		titleBox.paintText(g);

		int[] optionTextIds = {17, 16};
		int posY = titleBox.originY + (titleBox.visibleLines + 1) * game.menuFont.lineHeight;
		for (int i = 0; i < 2; i++) {
			if (selection == i) {
				game.drawImageFrame(g, cursorImage, -1,
						(128 - game.menuFont.measure(
								ResourceCanvas.getString(optionTextIds[i])) >> 1) - 1,
						posY + (game.menuFont.lineHeight >> 1), Graphics.VCENTER | Graphics.RIGHT);

				GameCanvas2.headerFont.drawString(g, ResourceCanvas.getString(optionTextIds[i]),
						64,
						posY,
						Graphics.TOP | Graphics.HCENTER);
			} else {
				game.menuFont.drawString(g, ResourceCanvas.getString(optionTextIds[i]),
						64,
						posY,
						Graphics.TOP | Graphics.HCENTER);
			}

			posY += game.menuFont.lineHeight;
		}
	}

	/**
	 * chartView must already be set, as the four chart states ensure.
	 */
	private void paintOverlay(Graphics g) {
		game.drawBackground(g);
		chartView.paint(g);
	}

	/**
	 * Clears a fixed 128 by 160 area, whatever the device height.
	 */
	private static void clearScreen(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 128, 160);
	}

	/**
	 * While filling, progress = elapsed*barMax/durationMs. In states 6 and 9 it is recomputed only
	 * when the active round time is over 10000 ms. Example: 3000 of 12000 ms with barMax 60 gives
	 * 15. Going past barMax sets finished.
	 */
	public final void paintBar(Graphics g) {
		if (!filling) {
			drawBar(g, barX, barY, progress);
			return;
		}
		if (game.activeScreen.roundTimeMs > 10000L || state != 6 && state != 9) {
			progress = (int) (elapsed * barMax / durationMs);
		}
		if (progress > barMax) {
			finished = true;
		}
		drawBar(g, barX, barY, progress);
	}

	public final void paintBarValue(Graphics g, int prog) {
		drawBar(g, barX, barY, prog);
	}

	/**
	 * Frames 1 and 2 are drawn whole. Frame 0 is then clipped to the rows from y+prog to y+barMax,
	 * so the fill shrinks from the top as prog grows. Example: barMax 60 with prog 15 shows the
	 * bottom 45 rows.
	 */
	private void drawBar(Graphics g, int x, int y, int prog) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		barFrames.drawFrameOffset(g, 1, x, y, Graphics.TOP | Graphics.LEFT);
		barFrames.drawFrameOffset(g, 2, x, y, Graphics.TOP | Graphics.LEFT);
		if (prog > barMax) {
			prog = barMax;
		}
		// only the part below the progress shows the fill frame
		g.setClip(clipX, y + prog, clipW, barMax - prog);
		barFrames.drawFrameOffset(g, 0, x, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	public final void paintMarker(Graphics g, int x, int y, int outcome) {
		// Outcome 1 draws frame 0, and any other outcome draws frame 1.
		markSprites.drawFrame(g, outcome == 1 ? 0 : 1, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	public final void resetTimer() {
		finished = false;
		filling = true;
		elapsed = 0;
	}

	/**
	 * Modes 0, 2, 3, 5 and 6 set the play rectangle, and any other mode keeps the previous offsets
	 * and size. Modes 0, 2, 3 and 6 read barFrames, so they need the sprites loaded in DEMO.
	 * Example: mode 5 with margin 3 gives offset 3 and a 121 by 154 area centred at (63, 80).
	 */
	public final void layout(int mode, int centerVertically) {
		layoutMode = mode;

		// This forces screenHeight to 160 for every later reader, not only for this method.
		GameCanvas2.screenHeight = 160;

		switch (layoutMode) {
		case 0:
			offsetX = offsetY = margin;
			areaWidth = 128 - (margin << 1) - barFrames.frameWidth(2) - margin;
			areaHeight = GameCanvas2.screenHeight - (margin << 1)
					- GameCanvas2.hintHeight;
			break;
		case 2:
			offsetX = offsetY = margin << 1;
			areaWidth = 128 - (margin << 2) - barFrames.frameWidth(2);
			areaHeight = (GameCanvas2.screenHeight - (margin << 1)
					- GameCanvas2.hintHeight << 2) / 5;
			// Mode 2 uses four fifths of the free height, and centerVertically 1 centres it
			// vertically.
			if (centerVertically == 1) {
				offsetY = margin + (GameCanvas2.screenHeight - margin
						- GameCanvas2.hintHeight - areaHeight) >> 1;
			}
			break;
		case 3:
			offsetX = offsetY = margin << 1;
			areaWidth = 128 - (margin << 2) - barFrames.frameWidth(2) - margin;
			areaHeight = GameCanvas2.screenHeight - (margin << 2)
					- GameCanvas2.hintHeight;
			break;
		case 5:
			offsetX = offsetY = margin;
			areaWidth = 128 - (margin << 1);
			areaHeight = GameCanvas2.screenHeight - (margin << 1);
			break;
		case 6:
			offsetX = offsetY = margin << 1;
			areaWidth = 128 - (margin << 2) - barFrames.frameWidth(2) - margin;
			areaHeight = GameCanvas2.screenHeight - (margin << 2);
			break;
		default:
			break;
		}
		// Every mode other than 0 loses one pixel of width.
		if (layoutMode != 0) {
			offsetX = offsetX;
			areaWidth--;
			areaHeight = areaHeight;
		}
		centerX = offsetX + (areaWidth >> 1);
		centerY = offsetY + (areaHeight >> 1);
	}

	/**
	 * Places the bar at the right edge, 2*margin in, and centres it vertically above the hint bar.
	 * Example: height 160, hint height 20 and frame height 60 give barY 40.
	 */
	private void computeLayout() {
		barX = 128 - (margin << 1) - barFrames.frameWidth(2);
		barY = GameCanvas2.screenHeight - GameCanvas2.hintHeight
				- barFrames.dimensions[3] >> 1;
		barMax = barFrames.frameHeight(1);
	}

	/**
	 * Maps activityScore to a rating of 1..12 with uneven bands, narrower near the top. Example: 100
	 * gives 5, 142 gives 9, 155 and above give 12. The result is both the gauge frame index and
	 * the key for getTextId.
	 */
	private int getRating() {
		if (activityScore <= 49) {
			return 1;
		}
		if (activityScore < 65) {
			return 2;
		}
		if (activityScore < 80) {
			return 3;
		}
		if (activityScore < 90) {
			return 4;
		}
		if (activityScore < 105) {
			return 5;
		}
		if (activityScore < 120) {
			return 6;
		}
		if (activityScore < 130) {
			return 7;
		}
		if (activityScore < 140) {
			return 8;
		}
		if (activityScore < 145) {
			return 9;
		}
		if (activityScore < 150) {
			return 10;
		}
		if (activityScore < 155) {
			return 11;
		}
		return 12;
	}

	/**
	 * Ratings 1..12 map to two parallel string runs: the long text when longText is true, the short
	 * caption otherwise. Any other key returns -1, which callers pass straight to getString.
	 */
	private static int getTextId(int key, boolean longText) {
		switch (key) {
			case 1 : return longText ? 121 : 234;
			case 2 : return longText ? 122 : 235;
			case 3 : return longText ? 123 : 236;
			case 4 : return longText ? 124 : 237;
			case 5 : return longText ? 125 : 238;
			case 6 : return longText ? 126 : 239;
			case 7 : return longText ? 127 : 240;
			case 8 : return longText ? 128 : 241;
			case 9 : return longText ? 129 : 242;
			case 10: return longText ? 130 : 243;
			case 11: return longText ? 131 : 244;
			case 12: return longText ? 132 : 245;
			default: return -1;
		}
	}

	/**
	 * Mode 1 plays sound 1, and any other value plays sound 2.
	 */
	public final void playOutcomeSound(int mode) {
		game.startSound(mode == 1 ? 1 : 2);
	}

	/**
	 * In DEMO every key goes to page input first, and only then are confirm and back checked. All
	 * other states are handled by the switch below.
	 */
	public void handleKey(int keyCode) {
		if (state == DEMO) {
			game.handlePageInput(keyCode);

			// Confirm keys clear countdownFrame so the COUNTDOWN animation stays idle until COUNTDOWN resets
			// it to 0.
			if ((keyCode & KEYS_CONFIRM) != 0) {
				countdownFrame = -1;
				switch (kind) {
				case TRAINING:
				case TRAINING_NEXT: {
					// TRAINING records today's count as the day flag and DAILY_TEST records 3.
					// Both save slot 1 before the countdown.
					game.setDayFlag(game.getTodayCount());
					game.saveSlot(1, game.selectedSlot);
					break;
				}
				case DAILY_TEST: {
					game.setDayFlag(3);
					game.saveSlot(1, game.selectedSlot);
					break;
				}
				}

				game.menu = null;
				setState(COUNTDOWN);
				return;
			}
			if ((keyCode & KEYS_BACK) != 0) {
				setState(INTRO);
				game.menu = null;
			}
			return;
		}
		switch (state) {
		case INTRO:
			if (titleBox != null) {
				titleBox.scrollByKeys(keyCode);
			}
			if (bodyBox != null) {
				bodyBox.scrollByKeys(keyCode);
			}

			// Confirm does not return, so a code that matches both masks goes on to the back
			// branch and ends in RETURN_TO_MENU.
			if ((keyCode & KEYS_CONFIRM) != 0) {
				releaseDial();
				game.releaseBannerSprites();
				game.releaseButtonSprites();
				setState(DEMO);
			}

			if ((keyCode & KEYS_BACK) != 0) {
				releaseDial();
				game.releaseBannerSprites();
				game.releaseButtonSprites();
				setState(RETURN_TO_MENU);
				return;
			}
			break;
		case COUNTDOWN:
		case PLAY_START:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			// Back during the count-in or play goes to STOPPED.
			if ((keyCode & KEYS_BACK) != 0) {
				setState(STOPPED);
				return;
			}
			break;
		case SHOW_SCORE: {
			if (bodyBox != null) {
				bodyBox.scrollByKeys(keyCode);
			}
			if (titleBox != null) {
				titleBox.scrollByKeys(keyCode);
			}

			if ((keyCode & KEYS_CONFIRM) != 0) {
				switch (kind) {
				case TRAINING:
				case TRAINING_NEXT:
					// Once three activities are done today, training goes on to the day summary.
					// Otherwise it asks whether to continue.
					if (game.getTodayCount() >= 3) {
						setState(DAY_SUMMARY);
						return;
					}
					setState(CONTINUE_PROMPT);
					return;
				case DAILY_TEST:
					setState(RATING_CHART);
					return;
				case PRACTICE:
				case DICE: {
					// Confirm is ignored until the roll has ended. Only PRACTICE can go to
					// UNLOCKED, and DICE always returns to the menu.
					if (ratingRevealed) {
						gaugeFrames.releaseImages();
						gaugeFrames = null;
						if (kind == PRACTICE && newUnlocks) {
							setState(UNLOCKED);
							return;
						}
						setState(RETURN_TO_MENU);
					}
					break;
				}
				}
				return;
			}
			break;
		}
		case RATING_CHART: {
			if (chartView != null) {
				chartView.handleInput(keyCode);
			}
			// Back rebuilds SHOW_SCORE and confirm leaves the charts. A code matching both masks
			// ends with confirm's target.
			if ((keyCode & KEYS_BACK) != 0) {
				setState(SHOW_SCORE);
			}
			if ((keyCode & KEYS_CONFIRM) != 0) {
				if (newUnlocks) {
					setState(UNLOCKED);
					return;
				}
				setState(RETURN_TO_MENU);
				return;
			}
			break;
		}
		case ACTIVITY_LIST:
			if (titleBox != null) {
				titleBox.scrollByKeys(keyCode);
			}
			if ((keyCode & KEYS_CONFIRM) != 0) {
				todoPager = null;
				donePager = null;
				setState(INTRO);
			}
			if ((keyCode & KEYS_BACK) != 0) {
				game.startSound(0);
				todoPager = null;
				donePager = null;
				setState(RETURN_TO_MENU);
				return;
			}
			break;
		case CALENDAR_CHART:
			if (chartView != null) {
				chartView.handleInput(keyCode);
			}
			// The charts chain calendar, progress and profile, with confirm moving forward and
			// back moving backward. Back from the calendar returns to the verdict.
			if ((keyCode & KEYS_BACK) != 0) {
				GameCanvas2.keyMapMode = 0;
				setState(DAY_VERDICT);
			}
			if ((keyCode & KEYS_CONFIRM) != 0) {
				setState(PROGRESS_CHART);
				return;
			}
			break;
		case PROGRESS_CHART:
			if (chartView != null) {
				chartView.handleInput(keyCode);
			}
			if ((keyCode & KEYS_BACK) != 0) {
				setState(CALENDAR_CHART);
			}
			if ((keyCode & KEYS_CONFIRM) != 0) {
				setState(PROFILE_CHART);
				return;
			}
			break;
		case PROFILE_CHART:
			if (chartView != null) {
				chartView.handleInput(keyCode);
			}
			if ((keyCode & KEYS_BACK) != 0) {
				setState(PROGRESS_CHART);
			}
			if ((keyCode & KEYS_CONFIRM) != 0) {
				if (newUnlocks) {
					setState(UNLOCKED);
					return;
				}
				setState(RETURN_TO_MENU);
				return;
			}
			break;
		case UNLOCKED: {
			if (titleBox != null) {
				titleBox.scrollByKeys(keyCode);
			}
			if ((keyCode & KEYS_BACK) != 0) {
				// Back returns to the screen that led to UNLOCKED for each kind. DICE has no back
				// target.
				switch (kind) {
				case TRAINING:
				case TRAINING_NEXT:
					setState(PROFILE_CHART);
					break;
				case DAILY_TEST:
					setState(RATING_CHART);
					break;
				case PRACTICE:
					setState(SHOW_SCORE);
					break;
				default:
					break;
				}
			}
			if ((keyCode & KEYS_CONFIRM) != 0) {
				setState(RETURN_TO_MENU);
				return;
			}
			break;
		}
		case STOPPED: {
			if ((keyCode & KEYS_CONFIRM) != 0) {
				setState(RETURN_TO_MENU);
			}
			break;
		}
		case DAY_SUMMARY: {
			// Back from the day summary rebuilds SHOW_SCORE.
			if (titleBox != null) {
				titleBox.scrollByKeys(keyCode);
			}
			if ((keyCode & KEYS_CONFIRM) != 0) {
				setState(DAY_VERDICT);
			}
			if ((keyCode & KEYS_BACK) != 0) {
				setState(SHOW_SCORE);
				return;
			}
			break;
		}
		case DAY_VERDICT: {
			if (titleBox != null) {
				titleBox.scrollByKeys(keyCode);
			}
			if ((keyCode & KEYS_BACK) != 0) {
				setState(DAY_SUMMARY);
			}
			if ((keyCode & KEYS_CONFIRM) != 0) {
				setState(CALENDAR_CHART);
				return;
			}
			break;
		}
		case CONTINUE_PROMPT: {
			// Up at 0 and down at 1 fall through to break without changing the selection.
			if ((keyCode & KEYS_UP) != 0) {
				if (selection > 0) {
					selection--;
					return;
				}
				break;
			}
			if ((keyCode & KEYS_DOWN) != 0) {
				if (selection <= 0) {
					selection++;
					return;
				}
				break;
			}
			if ((keyCode & KEYS_CONFIRM) != 0) {
				// Option 0 hands control to the game's own state 13, and option 1 returns to the
				// menu.
				if (selection == 0) {
					game.setState((byte) 13);
					return;
				}
				setState(RETURN_TO_MENU);
				return;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Score is three rounded-up percentage terms summed and capped at 167: completion
	 * (100*correctAnswers/maxCorrect), time left (up to 66, scaled by timeLeft/timeLimit and by
	 * correctAnswers/maxCorrect), and a per-activity bonus from activityParams[5]. The
	 * "*10 ... +9)/10" pattern rounds each term up. Example: 5 of maxCorrect 10, timeLimit 60000,
	 * penalty 30000, activityParams[5] 20 gives 50 + 17 + 10 = 77. maxCorrect must be non-zero and
	 * timeLimit at least 100, or the divisions throw.
	 */
	private int calcScore() {
		int timeLeft;
		// When penalty exceeds timeLimit the time term becomes zero instead of negative.
		if ((timeLeft = timeLimit - penalty) < 0) {
			timeLeft = 0;
		}
		int score;
		if ((score = (100 * correctAnswers * 10 / maxCorrect + 9) / 10
				+ (66 * (timeLeft / 100) * correctAnswers * 10 / (timeLimit / 100) / maxCorrect + 9) / 10
				+ (activityParams[5] * correctAnswers * 10 / maxCorrect + 9) / 10) > 167) {
			return 167;
		}
		return score;
	}

	/**
	 * Stat column value times rating+1. Example: 3 at rating 7 gives 24. It relies on
	 * activityScore being set by SCORE.
	 */
	private int getStatValue(int column) {
		return activityParams[column] * (getRating() + 1);
	}

	/**
	 * Null-checked, so it can run from INTRO's key handler and again from release.
	 */
	private void releaseDial() {
		if (dialFrames != null) {
			dialFrames.releaseImages();
			dialFrames = null;
		}
	}
}
