/*
 * Plays ten rounds in which a grid of digit boxes shows every digit except one, and the player
 * presses the key of the missing digit. The ten targets are drawn up front in initLayout, and
 * computeLayout builds each round's grid around digits[round]. update passes from state 5 straight
 * to 8, where input is taken, and state 6 shows the outcome for a second before the next round or
 * the end. State 3 is a two-page demo whose second page fills in the answer.
 */
import javax.microedition.lcdui.Graphics;

public final class DigitRecallScreen extends ScreenController {
	private static final int DIGIT_COUNT = 10;

	private boolean shuffleOn;
	private long shuffleTimer;
	private Palette font;
	/**
	 * Either 9 or 12; paintOptions divides it by three to get the number of columns.
	 */
	private int digitCount;
	private int target;
	private int[] digits;
	private int[] choices;
	private int guess;
	private int round;

	public DigitRecallScreen(GameCanvas2 game, byte kind) {
		super(game, kind);
		digits = new int[DIGIT_COUNT];
		headerText = ResourceCanvas.getString(285);
		bodyText = ResourceCanvas.getString(45);
		playKeyMap = 1;
		initLayout();
	}

	@Override
	public final void release() {
		super.release();
		font = null;
	}

	@Override
	public final void initLayout() {
		super.initLayout();
		GameCanvas2.helpTextBase = 272;
		font = GameCanvas2.palette;
		for (int i = 0; i < DIGIT_COUNT; i++) {
			digits[i] = ArrayUtil.randomInRange(0, DIGIT_COUNT - 1) % DIGIT_COUNT;
			// avoid the same digit twice in a row
			if (i > 0 && digits[i] == digits[i - 1]) {
				// Adding 7 modulo 10 always differs from the previous digit, e.g. a 4 after a 4
				// becomes 1.
				digits[i] = (digits[i] + 7) % DIGIT_COUNT;
			}
		}
		target = -1;
		guess = -1;
		correctAnswers = 0;
		roundTimeMs = 6000L;
		maxCorrect = DIGIT_COUNT;
		// Ten rounds of 6000 ms give 60000.
		timeLimit = DIGIT_COUNT * (int) roundTimeMs;
		setState(0);
	}

	@Override
	public final void paint(Graphics g) {
		super.paint(g);
		switch (state) {
		case 3:
			paintOptions(g);
			if (game.pageIndex == 1) {
				paintMarker(g, centerX, centerY, 1);
				paintBarValue(g, 100);
			} else {
				paintBarValue(g, 0);
			}
			game.paintPages(g);
			return;
		case 5:
		case 8:
			paintBar(g);
			paintOptions(g);
			return;
		case 6:
			paintBar(g);
			paintOptions(g);
			paintMarker(g, centerX, centerY, lastOutcome);
			break;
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
				guess = -1;
				break;

			case 1:
				// On the demo's second page the guess box shows the answer.
				guess = target;
				break;
			}
			break;

		case 4:
			setState(5);
			break;

		case 5:
			setState(8);
			break;

		case 6:
			if (elapsed >= durationMs) {
				round++;
				// After the tenth round, state 10 replaces the next round.
				setState(round == DIGIT_COUNT ? 10 : 5);
				return;
			}
			break;

		case 8:
			// periodically swap two of the shown choices
			if (shuffleOn) {
				shuffleTimer += GameCanvas2.frameTime;
				if (shuffleTimer >= 600L) {
					int doorA = ArrayUtil.randomInRange(0, DIGIT_COUNT - 1) % digitCount;
					// shift lies in 1..digitCount-1, so doorB never equals doorA; e.g. with nine
					// boxes, doorA 7 and shift 4 give doorB 2.
					int shift = ArrayUtil.randomInRange(0, DIGIT_COUNT - 1) % (digitCount - 1) + 1;
					int doorB = (doorA + shift) % digitCount;
					int swap = choices[doorB];
					choices[doorB] = choices[doorA];
					choices[doorA] = swap;
					shuffleTimer = 0L;
				}
			}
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
	public final void setState(int state) {
		super.setState(state);
		switch (this.state) {
		case 3:
			// The demo picks a round between 4 and 9, but computeLayout still forces nine boxes in
			// state 3.
			round = ArrayUtil.randomInRange(4, 9);
			computeLayout();
			layout(2, 0);
			GameCanvas2.pageCount = 2;
			break;

		case 4:
			layout(2, 0);
			round = 0;
			break;

		case 5:
			target = -1;
			guess = -1;
			computeLayout();
			break;

		case 6:
			penalty += elapsed;
			playOutcomeSound(lastOutcome);
			durationMs = 1000L;
			resetTimer();
			break;

		case 8:
			durationMs = roundTimeMs;
			resetTimer();
			break;
		}
	}

	private void paintOptions(Graphics g) {
		GameCanvas2.setDialogFont(font);
		int index = 0;
		int size = GameCanvas2.palette.lineHeight << 1;

		// Nine choices fill three columns of three, twelve fill four.
		for (int j = 0; j < digitCount / 3; j++) {
			for (int i = 0; i < 3; i++) {
				int x = offsetX + ((areaWidth - size * (digitCount / 3)) >> 1) + j * size;
				// The top gap is a third of the height left after three rows and the guess box.
				// For example, height 200 and size 40 give a gap of 13, rows at 13, 53 and 93, and
				// the guess box at 147.
				int y = offsetY + ((areaHeight - (size << 2)) / 3) + i * size;
				GameCanvas2.drawLabelBoxColored(g, Integer.toString(choices[index]), 13032941, 6058110, x, y, size, size);
				index++;
			}
		}

		int x = offsetX + ((areaWidth - size) >> 1);
		int y = offsetY + areaHeight - ((areaHeight - (size << 2)) / 3) - size;
		// While no guess has been made, null is passed as the label.
		GameCanvas2.drawLabelBoxColored(g, guess >= 0 ? Integer.toString(guess) : null, 16698681, 9661952, x, y, size,
				size);
	}

	private void computeLayout() {
		shuffleOn = false;
		// progress is round times ten, so rounds 5 and 6 turn shuffling on and round 7 onward uses
		// twelve boxes.
		int progress = round * 100 / DIGIT_COUNT;
		digitCount = 9;
		if (playMode == 1)
			digitCount = 12;
		if (progress >= 70) {
			digitCount = 12;
		} else if (progress >= 50) {
			shuffleOn = true;
		}
		shuffleTimer = 0L;
		if (state == 3)
			digitCount = 9;

		choices = new int[digitCount];
		int index = 0;
		// The nine digits other than the target fill the first nine boxes, so the target never
		// appears in the grid.
		for (int i = 0; i < DIGIT_COUNT; i++) {
			if (i != digits[round]) {
				choices[index] = i;
				index++;
			}
		}

		if (digitCount == 12) {
			for (int i = index; i < digitCount; i++) {
				int v = ArrayUtil.randomInRange(0, DIGIT_COUNT - 1) % DIGIT_COUNT;
				// Each extra box that draws the target is shifted by 1..9 modulo 10, which keeps
				// the target absent.
				if (v == digits[round])
					v = (v + (ArrayUtil.randomInRange(0, DIGIT_COUNT - 1) % (DIGIT_COUNT - 1) + 1))
							% DIGIT_COUNT;
				choices[i] = v;
			}
		}

		// Each box is swapped with a randomly chosen box to mix the order.
		for (int i = 0; i < digitCount; i++) {
			int j = ArrayUtil.randomInRange(0, DIGIT_COUNT - 1) % digitCount;
			int temp = choices[j];
			choices[j] = choices[i];
			choices[i] = temp;
		}

		target = digits[round];
	}

	@Override
	public final void handleKey(int keys) {
		super.handleKey(keys);
		if (keys == 0)
			return;

		int value = ArrayUtil.flagsToKey(keys);
		if (value == -1)
			return;

		switch (state) {
		case 8:
			// The key value is treated as a character code, so '0'..'9' map to 0..9.
			guess = value - 48;
			if (guess == target) {
				correctAnswers++;
				lastOutcome = 1;
			} else {
				lastOutcome = 0;
			}

			setState(6);
			break;
		}
	}
}
