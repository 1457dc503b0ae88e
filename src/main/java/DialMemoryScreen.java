/*
 * Runs a memory game in which one or two tile layouts are shown, then all four layouts are placed
 * around four arrows and the player picks the remembered ones by direction. setState prepares each
 * phase and update moves between phases on timers. State 5 shows the answers for showDelay, state
 * 8 waits for picks for roundTimeMs, and state 6 shows the outcome for flashDelay before looping
 * back to 5. The run ends after eight rounds. The layouts array, the answer indexes and the
 * revealed bit set are shared by the layout builders, the painters and handleKey; state 3 is an
 * animated two-page demo.
 */
import javax.microedition.lcdui.Graphics;

public final class DialMemoryScreen extends ScreenController {
	/**
	 * Four layouts of five frame indexes each; entry k of a row comes from randomPart slot k.
	 */
	private int[][] layouts = null;
	private SpriteSet tileImage;
	private SpriteSet selectedTileImage;
	private int roundsPlayed = 0;
	private int firstChoice = -1;
	private int secondChoice = -1;
	private int firstAnswer = -1;
	private int secondAnswer = -1;
	/**
	 * Either 1 or 2. It is set by computeLayout and read by paintOptions and handleKey to decide
	 * whether a single pick ends the round.
	 */
	private int answerCount = 1;
	private static long showDelay = 3000L;
	private static long flashDelay = 1000L;
	private int holdTime;
	/**
	 * The bit for layout i is 1 << i (1, 2, 4, 8), which is why the demo can reveal 1 <<
	 * firstAnswer directly; a set bit in revealed hides that layout.
	 */
	private int maskUp = 1;
	private int maskRight = 2;
	private int maskDown = 4;
	private int maskLeft = 8;
	private int revealed = 0;

	public DialMemoryScreen(GameCanvas2 game, byte kind) {
		super(game, kind);
		headerText = ResourceCanvas.getString(284);
		bodyText = ResourceCanvas.getString(43);
		playKeyMap = 5;
		layouts = new int[4][5];
		initLayout();
	}

	@Override
	public final void release() {
		super.release();
		tileImage = null;
		selectedTileImage = null;
		layouts = null;
	}

	@Override
	public final void initLayout() {
		super.initLayout();
		GameCanvas2.helpTextBase = 270;
		// Both sprite sets are built while pack 4 is acquired, and the pack is released right
		// after.
		game.acquirePack(4);
		tileImage = new SpriteSet(66);
		selectedTileImage = new SpriteSet(66);
		ResourceCanvas.releasePack(4);
		correctAnswers = 0;
		roundsPlayed = 0;
		roundTimeMs = 6000L;
		maxCorrect = 8;
		// Eight rounds of 6000 ms give a limit of 48000.
		timeLimit = 8 * (int) roundTimeMs;
		setState(0);
	}

	/**
	 * Adds a per-slot base to a random offset: 0, 3, 6 and 15 for slots 0, 1, 2 and 4, and 12 for
	 * any other slot. For example, slot 1 with offset 2 gives frame 5.
	 */
	private static int randomPart(int slot, int cols) {
		int offset = ArrayUtil.randomInRange(0, cols - 1);
		switch (slot) {
		case 0:
			return offset;
		case 1:
			return offset + 3;
		case 2:
			return offset + 6;
		case 4:
			return offset + 15;
		}
		return offset + 12;
	}

	private int[] makeLayout() {
		int[] candidate = new int[] { randomPart(0, 3), randomPart(1, 3), randomPart(2, 3), randomPart(3, 3),
				randomPart(4, 2) };

		// retry when the candidate equals an existing layout
		for (int row = 0; row < 4; row++) {
			// A candidate that matches all five entries of a row is replaced by a fresh recursive
			// call.
			int same = 0;
			for (int col = 0; col < 5; col++) {
				if (layouts[row][col] == candidate[col])
					same++;
			}
			if (same == 5)
				candidate = makeLayout();
		}
		return candidate;
	}

	private void computeLayout() {
		answerCount = 1;
		firstAnswer = ArrayUtil.randomInRange(0, 3);
		layouts[firstAnswer] = makeLayout();

		// Two answers are used once three rounds have been played, and always in the demo, whose
		// step 2 reveals secondAnswer.
		if (roundsPlayed > 2 || state == 3) {
			answerCount++;
			secondAnswer = ArrayUtil.randomInRange(0, 3);
			// Bumping the index keeps the two answers in different slots, e.g. 3 and 3 become 3
			// and 0.
			if (firstAnswer == secondAnswer)
				secondAnswer = (secondAnswer + 1) % 4;
			layouts[secondAnswer] = makeLayout();
		}

		// Every other slot is rebuilt too; with one answer, secondAnswer is -1 and excludes
		// nothing.
		for (int i = 0; i < 4; i++) {
			if (i != firstAnswer && i != secondAnswer) {
				layouts[i] = makeLayout();
			}
		}
	}

	@Override
	public final void paint(Graphics g) {
		super.paint(g);
		switch (state) {
		case 3:
			switch (game.pageIndex) {
			case 0:
				paintOptions(g);
				game.paintPages(g);
				return;

			case 1:
				paintOverlay(g);
				if (GameCanvas2.demoStep == 3) {
					paintMarker(g, offsetX + (areaWidth >> 1), offsetY + (areaHeight >> 1), 1);
				}
				paintBar(g);
				game.paintPages(g);
				break;
			}
			return;

		case 5:
			paintBar(g);
			paintOptions(g);
			return;

		case 6:
			paintBar(g);
			paintOverlay(g);
			paintMarker(g, centerX, centerY, lastOutcome);
			break;

		case 8:
			paintBar(g);
			paintOverlay(g);
			break;
		}
	}

	@Override
	public final void setState(int state) {
		super.setState(state);
		switch (this.state) {
		case 3:
			game.loadArrows();
			layout(2, 1);
			GameCanvas2.pageCount = 2;
			computeLayout();
			break;

		case 4:
			layout(2, 1);
			break;

		case 5:
			revealed = 0;
			firstChoice = -1;
			secondChoice = -1;
			firstAnswer = -1;
			secondAnswer = -1;
			computeLayout();
			// The chosen layouts stay on screen for showDelay, after which update moves to the
			// picking state.
			durationMs = showDelay;
			resetTimer();
			break;

		case 6:
			penalty += elapsed;
			playOutcomeSound(lastOutcome);
			durationMs = flashDelay;
			resetTimer();
			break;

		case 8:
			durationMs = roundTimeMs;
			resetTimer();
			holdTime = 0;
			break;
		}
	}

	private void drawTile(Graphics g, int frame, int x, int y, boolean selected) {
		if (selected) {
			selectedTileImage.drawFrameOffset(g, frame, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			tileImage.drawFrameOffset(g, frame, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawLayout(Graphics g, int x, int y, int patternIndex, boolean selected) {
		int[] pattern = layouts[patternIndex];
		// Frame 17 is drawn first as a base, then the slot frames are stacked at the same origin,
		// with the frame three past pattern[2] added.
		tileImage.drawFrameOffset(g, 17, x, y, Graphics.TOP | Graphics.LEFT);
		int third = pattern[2] + 3;
		drawTile(g, pattern[4], x, y, selected);
		drawTile(g, pattern[2], x, y, selected);
		drawTile(g, third, x, y, selected);
		drawTile(g, pattern[0], x, y, selected);
		drawTile(g, pattern[1], x, y, selected);
		drawTile(g, pattern[3], x, y, selected);
	}

	private void paintOptions(Graphics g) {
		int centerX = offsetX + (areaWidth >> 1);
		int centerY = offsetY + (areaHeight >> 1) - (selectedTileImage.dimensions[3] >> 1);
		int spread = (selectedTileImage.dimensions[2] >> 1);

		// One answer is offset by half of dimensions[2] so it is centred; two are offset by the
		// full value so the pair straddles the centre, e.g. with 40 they span cx-40..cx and
		// cx..cx+40.
		if (answerCount == 2) {
			spread = selectedTileImage.dimensions[2];
		}

		drawLayout(g, centerX - spread, centerY, firstAnswer, true);
		if (answerCount == 2) {
			drawLayout(g, centerX, centerY, secondAnswer, true);
		}
	}

	private void paintOverlay(Graphics g) {
		int cx = offsetX + (areaWidth >> 1);
		int cy = offsetY + (areaHeight >> 1);
		// The down arrow's image property sets the arrow spacing, and three times it sets how far
		// the layouts sit from the centre.
		int gap = game.getImageProperty(game.downArrow, -1, 0);
		int sepX = gap * 3;

		game.drawImageFrame(g, game.upArrow, -1, cx, cy - gap, Graphics.BOTTOM | Graphics.LEFT);
		game.drawImageFrame(g, game.downArrow, -1, cx, cy + gap, Graphics.TOP | Graphics.LEFT);
		game.drawImageFrame(g, game.leftArrow, -1, cx - gap, cy, Graphics.VCENTER | Graphics.LEFT);
		game.drawImageFrame(g, game.rightArrow, -1, cx + gap, cy, Graphics.VCENTER | Graphics.LEFT);

		// Layout 0 is drawn left of the arrows, 1 to the right, 2 above and 3 below.
		if ((revealed & maskUp) == 0) {
			drawLayout(g, cx - sepX - (tileImage.dimensions[2] >> 1) - gap,
					cy - (tileImage.dimensions[3] >> 1), 0, false);
		}
		if ((revealed & maskRight) == 0) {
			drawLayout(g, cx + (sepX >> 1) + gap, cy - (tileImage.dimensions[3] >> 1), 1, false);
		}
		if ((revealed & maskDown) == 0) {
			drawLayout(g, cx - (tileImage.dimensions[2] >> 1),
					cy - (sepX >> 1) - tileImage.dimensions[3] - gap, 2, false);
		}
		if ((revealed & maskLeft) == 0) {
			drawLayout(g, cx - (tileImage.dimensions[2] >> 1), cy + (sepX >> 1) + gap, 3, false);
		}
	}

	@Override
	public final void update() {
		super.update();
		handleKey(GameCanvas2.pressed);
		switch (state) {
		case 3:
			switch (game.pageIndex) {
			case 0:
				GameCanvas2.demoStep = 0;
				GameCanvas2.pageTimer = 0;
				durationMs = roundTimeMs;
				resetTimer();
				break;

			case 1:
				// Each second the demo advances: step 0 shows all layouts, steps 1 and 2 hide the
				// two answers, and step 3 shows the marker before starting over.
				switch (GameCanvas2.demoStep) {
				case 0:
					revealed = 0;
					break;

				case 1:
					revealed |= 1 << firstAnswer;
					break;

				case 2:
					revealed |= 1 << secondAnswer;
					break;
				}
				if (GameCanvas2.pageTimer > 1000L) {
					if (GameCanvas2.demoStep == 3) {
						GameCanvas2.demoStep = 0;
						durationMs = roundTimeMs;
						resetTimer();
					} else {
						GameCanvas2.demoStep++;
					}
					GameCanvas2.pageTimer = 0;
				}
				GameCanvas2.pageTimer += GameCanvas2.frameTime;
				break;
			}
			break;

		case 4:
			setState(5);
			break;

		case 5:
			if (finished) {
				// Rounds are counted when their showing phase ends, so the count is 8 during the
				// last round's picks.
				roundsPlayed++;
				setState(8);
				return;
			}
			break;

		case 6:
			if (elapsed >= durationMs) {
				// setState(5) still builds a new round before state 10 replaces it at eight
				// rounds.
				setState(5);
				if (roundsPlayed == 8) {
					setState(10);
					return;
				}
			}
			break;

		case 8:
			holdTime += GameCanvas2.frameTime;
			if (finished) {
				lastOutcome = 0;
				setState(6);
				return;
			}
			break;

		case 12:
			game.returnToMenu();
			break;
		}
	}

	@Override
	public final void handleKey(int keys) {
		super.handleKey(keys);
		if (keys == 0)
			return;

		int choice = -1;
		switch (state) {
		case 8:
			// When several direction groups are pressed together, each one hides its layout, but
			// the last matching group decides choice.
			if ((keys & 0x1004) != 0) {
				choice = 0;
				revealed |= maskUp;
				holdTime = 0;
			}
			if ((keys & 0x4008) != 0) {
				choice = 1;
				revealed |= maskRight;
				holdTime = 0;
			}
			if ((keys & 0x401) != 0) {
				choice = 2;
				revealed |= maskDown;
				holdTime = 0;
			}
			if ((keys & 0x10002) != 0) {
				choice = 3;
				revealed |= maskLeft;
				holdTime = 0;
			}
			if (choice == -1)
				return;

			if (firstChoice == -1) {
				firstChoice = choice;
				if (answerCount == 1 && firstChoice == firstAnswer) {
					correctAnswers++;
					lastOutcome = 1;
				} else {
					// a correct first pick waits for the second one
					if (firstChoice == firstAnswer || firstChoice == secondAnswer)
						return;
					lastOutcome = 0;
				}
			} else {
				// Repeating the first direction is ignored rather than taken as the second pick.
				if (firstChoice == choice)
					return;

				secondChoice = choice;
				// The two correct picks score in either order.
				boolean correctOrder = (firstChoice == firstAnswer && secondChoice == secondAnswer);
				boolean swapped = (firstChoice == secondAnswer && secondChoice == firstAnswer);
				if (correctOrder || swapped) {
					correctAnswers++;
					lastOutcome = 1;
				} else {
					lastOutcome = 0;
				}
			}
			setState(6);
			break;
		}
	}
}
