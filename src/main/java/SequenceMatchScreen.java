/*
 * Shows nine numbers on a 3 by 3 grid and has the player press keys 1 to 9 to select the cells in
 * the order the values were generated. computeLayout fills values and the cell order. handleKey
 * records the chosen cell, and handlePick, run every frame of the pick state, checks it against
 * values[index]. A match advances the sequence and a mismatch flashes the cell for 500 ms. Ten
 * rounds are played, each limited to roundTimeMs, and state 3 is a demo that replays the correct
 * picks using matchIndex.
 */
import javax.microedition.lcdui.Graphics;

public final class SequenceMatchScreen extends ScreenController {
	private int roundsPlayed = 0;
	private byte found = 0;
	/**
	 * Cell number 1..9, so the cell index is selected - 1; both 0 and -1 mean no cell.
	 */
	private int selected = -1;
	/**
	 * Index in values of the value that must be picked next.
	 */
	private int index = 0;
	private int[] values = new int[9];
	private int[] marked = new int[9];
	/**
	 * Grid cell i shows values[order[i]].
	 */
	private int[] order = new int[9];
	private int[] positions = ArrayUtil.randomPermutation(40, 4, 40);
	private int setIndex = 0;
	private int misses = 0;
	private int missTimer = 0;
	/**
	 * For each value index, the grid cell where that value appears; it is filled for the demo.
	 */
	private int[] matchIndex = new int[9];
	private int[][] patterns;
	private Palette palette;

	public SequenceMatchScreen(GameCanvas2 game, byte kind) {
		super(game, kind);
		headerText = ResourceCanvas.getString(287);
		bodyText = ResourceCanvas.getString(49);
		palette = GameCanvas2.palette;
		new SpriteSet(232);
		// The pattern table is decoded while pack 20 is acquired.
		game.acquirePack(20);
		patterns = (int[][]) ArrayUtil.decodeTable(ArrayUtil.defaultMode, 72);
		playKeyMap = 1;
		initLayout();
	}

	@Override
	public final void release() {
		super.release();
		values = null;
		marked = null;
		order = null;
		positions = null;
		patterns = null;
		palette = null;
	}

	@Override
	public final void initLayout() {
		super.initLayout();
		GameCanvas2.helpTextBase = 276;
		correctAnswers = 0;
		maxCorrect = 10;
		roundTimeMs = 10000L;
		timeLimit = 10 * (int) roundTimeMs;
		setState(0);
	}

	private void computeLayout() {
		// Values are multiples of block, e.g. block 3 gives 3, 6, ..., 27. From round 5, play mode
		// 0 switches to blocks 4..9 and play mode 1 to pattern rows; from round 8 both modes use
		// pattern rows.
		int block = playMode == 0 ? ArrayUtil.randomInRange(1, 3) : ArrayUtil.randomInRange(4, 9);
		boolean fixedMultiplier = false;

		if (roundsPlayed >= 8) {
			fixedMultiplier = true;
		} else if (roundsPlayed >= 5) {
			if (playMode == 1) {
				fixedMultiplier = true;
			} else {
				block = ArrayUtil.randomInRange(4, 9);
			}
		}

		if (!fixedMultiplier) {
			int idx = 0;
			for (int i = 1; i < 10; i++) {
				values[idx] = i * block;
				idx++;
			}
		} else {
			for (int i = 0; i < 9; i++) {
				// Pattern rows are used in the order positions lists, one new row per round.
				values[i] = patterns[positions[setIndex]][i];
			}
			setIndex++;
		}

		order = ArrayUtil.randomPermutation(9, 4, 9);
		index = 0;
		selected = -1;
		misses = 0;
		missTimer = 0;
		for (int i = 0; i < 9; i++)
			marked[i] = -1;
	}

	private void paintOptions(Graphics g) {
		GameCanvas2.setDialogFont(palette);
		int cellIdx = 0;
		int tileSize = 3 * GameCanvas2.palette.lineHeight;
		int startX = offsetX + ((areaWidth - tileSize * 3) >> 1);
		int startY = offsetY + ((areaHeight - tileSize * 3) >> 1);

		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				int fill;
				int ring;
				// A wrongly picked cell gets its own colours until the miss clears, and matched
				// cells use a second pair.
				if (misses != 0 && (selected - 1) == cellIdx) {
					fill = 16677941;
					ring = 9778432;
				} else if (marked[cellIdx] != -1) {
					fill = 16698681;
					ring = 9661952;
				} else {
					fill = 13032941;
					ring = 6058110;
				}

				GameCanvas2.drawLabelBoxColored(g, Integer.toString(values[order[cellIdx]]), fill, ring,
						startX + col * tileSize, startY + row * tileSize, tileSize, tileSize);
				cellIdx++;
			}
		}
	}

	@Override
	public final void setState(int newState) {
		super.setState(newState);
		switch (this.state) {
		case 3:
			layout(2, 1);
			GameCanvas2.pageCount = 2;
			// Starting above 800 lets the first demo pick fire at once if page 1 is shown before
			// page 0 resets the timer.
			GameCanvas2.pageTimer = 1000;
			computeLayout();
			// remember where each value ended up on the shuffled grid
			for (int j = 0; j < values.length; j++) {
				for (int i = 0; i < values.length; i++) {
					if (values[j] == values[order[i]]) {
						matchIndex[j] = i;
					}
				}
			}
			break;

		case 4:
			layout(2, 1);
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

	@Override
	public final void update() {
		super.update();
		handleKey(GameCanvas2.pressed);
		switch (state) {
		case 3:
			switch (game.pageIndex) {
			case 0:
				durationMs = roundTimeMs;
				resetTimer();
				for (int i = 0; i < 9; i++)
					marked[i] = -1;
				found = 0;
				GameCanvas2.pageTimer = 0;
				index = 0;
				break;

			case 1:
				if (GameCanvas2.pageTimer > 800L) {
					if (found < 9) {
						// Autoplay selects the cell of the next value and runs the same pick logic
						// as play.
						selected = matchIndex[found++] + 1;
						handlePick();
					} else {
						// One tick after all nine are found, the grid is cleared so the demo
						// loops.
						durationMs = roundTimeMs;
						resetTimer();
						index = 0;
						found = 0;
						for (int i = 0; i < 9; i++)
							marked[i] = -1;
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
			// Rounds are counted and built here, not in setState.
			roundsPlayed++;
			computeLayout();
			setState(8);
			break;

		case 6:
			if (elapsed >= durationMs) {
				setState(5);
				// setState(5) runs first and then 10 overrides it, so the round count ends at
				// ten rounds.
				if (roundsPlayed == 10) {
					setState(10);
					return;
				}
			}
			break;

		case 8:
			if (finished) {
				lastOutcome = 0;
				setState(6);
			}
			// handleKey has already stored this frame's selection, so it is checked in the same
			// frame.
			handlePick();
			break;

		case 12:
			game.returnToMenu();
			break;
		}
	}

	@Override
	public final void paint(Graphics g) {
		super.paint(g);
		switch (state) {
		case 3:
			switch (game.pageIndex) {
			case 0:
			case 1:
				paintOptions(g);
				if (found == 9)
					paintMarker(g, centerX, centerY, 1);
				paintBar(g);
				game.paintPages(g);
				break;
			}
			break;

		case 6:
			paintBar(g);
			paintOptions(g);
			paintMarker(g, centerX, centerY, lastOutcome);
			break;

		case 8:
			paintBar(g);
			paintOptions(g);
			break;
		}
	}

	private void handlePick() {
		// missTimer advances on every call, even with nothing selected, so the miss flash time is
		// counted from these calls.
		missTimer += GameCanvas2.frameTime;
		if (selected == -1)
			return;

		// While a miss is showing, input is ignored until 500 ms pass, and then the selection
		// clears.
		if (misses != 0) {
			if (missTimer >= 500) {
				misses = 0;
				selected = -1;
				return;
			}
		} else {
			if (selected > 0) {
				// Selecting a cell that is already marked is dropped; otherwise the cell is marked
				// before it is checked.
				if (marked[selected - 1] != -1) {
					selected = -1;
				} else {
					marked[selected - 1] = 0;
				}
			}

			if (selected > 0) {
				if (values[index] == values[order[selected - 1]]) {
					index++;
					if (index >= 9) {
						// In the demo a finished sequence does not score; update resets the grid
						// instead.
						if (state != 3) {
							correctAnswers++;
							lastOutcome = 1;
							setState(6);
							return;
						}
					}
				} else {
					// A wrong cell is unmarked again and the miss timer restarts.
					marked[selected - 1] = -1;
					misses++;
					missTimer = 0;
				}
			}
		}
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
			if (misses == 0) {
				// Key '0' gives 0, which handlePick treats as no cell.
				selected = value - '0';
			}
			break;
		}
	}
}
