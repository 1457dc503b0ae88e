/*
 * Runs an arithmetic round in which digit tiles slide into a framed area from the left and the
 * right, and the player keys in the right-side total minus the left-side total. startRound picks
 * the level, draws random digits, nudges the difference toward 0..9 and gives each tile a lane, a
 * speed and a release delay. advanceTiles then releases and moves the tiles each time 45 of frame
 * time has gathered, and paintOptions draws them along with the answer box. setState and update
 * walk states 4, 5, 8 and 6 for ten stages, while state 3 replays rounds on its own and fills in
 * the answer halfway through. computeLayout must run (from setState 3 or 4) before startRound,
 * because startRound reads the lane table it builds.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DigitRollScreen extends ScreenController
{
	/**
	 * Level table rows: entry 2k holds the release delay of tile k, entry 2k+1 its side (0 left, 1
	 * right, and -1 ends the digit list), and entry 24 the level size, which startRound doubles
	 * into tileCount.
	 */
	private int[][] levelData;

	/**
	 * Palette set as the dialog font in computeLayout; its lineHeight sizes the answer box and its
	 * charWidth values set the off-screen edges where tiles start and vanish.
	 */
	private Palette metrics;

	/**
	 * Right-side digit sum minus left-side sum for the round, or -1 before a round is set up; a
	 * key press counts as correct only when it equals this.
	 */
	private int targetDigit;
	/**
	 * Digit shown in the answer box, where -1 leaves the box empty. It is set by a key press in
	 * state 8, or copied from targetDigit halfway through a state 3 round.
	 */
	private int guessDigit;

	private int digitHeight;

	/**
	 * Index into pickedLevels for the current round, 0..9; state 6 moves on to state 10 once it
	 * reaches 10.
	 */
	private int stage;

	// per tile: [0] digit, [1] side, [2] speed, [3] x, [4] y, [5] drift, [6] visible, [7] start delay
	private int[][] tiles = new int[12][8];


	/**
	 * Digits drawn for the round, with row 0 for left tiles and row 1 for right tiles, each filled
	 * from index 0 in tile order; -1 marks an unused entry that is skipped when summing.
	 */
	private int[][] columnSums = new int[2][12];
	
	/**
	 * Latched true the first time paintOptions finds the last tile inside the area, so the answer
	 * box and key input stay live after that tile leaves; startRound clears it.
	 */
	private boolean answerRevealed;

	/**
	 * Index of the most recently released tile. Releasing the last tile pushes it to tileCount,
	 * which update reads as all tiles out (tileCount - 1 in state 3, tileCount in state 8).
	 */
	private int tileCursor;
	/**
	 * Time left before the next tile is released, counted down in advanceTiles; startRound also
	 * uses it as scratch while working out each tile's delay.
	 */
	private int delayTimer;

	/**
	 * Tiles given a digit and lane so far in startRound; it also indexes the level table for the
	 * side and delay of the next tile.
	 */
	private int placedCount;

	/**
	 * Eight lane rows built by computeLayout and indexed (lane << 1) + side, so even rows serve
	 * left tiles and odd rows right tiles. Column [side] counts the tiles in the row (at most 2),
	 * [2] is the y offset from the area top and [3] the speed of the row's first tile.
	 */
	private int[][] slots;

	private int[] pickedLevels = new int[20];
	private int[] shuffledOrder = new int[20];

	/**
	 * Left and right digits handed out to tiles so far; they index rows 0 and 1 of columnSums.
	 */
	private int leftCount;
	private int rightCount;
	/**
	 * Tiles in this round, twice the size entry of the picked level: size 6 fills all 12.
	 */
	private int tileCount;

	/**
	 * Frame time gathered since the last tile step; tiles move once it reaches 45.
	 */
	private long stepTimer;

	/**
	 * initLayout runs last, so the level table and limits are ready when the constructor returns.
	 */
	public DigitRollScreen(GameCanvas2 game, byte kind)
	{
		super(game, kind);
		this.headerText = ResourceCanvas.getString(280);
		this.bodyText = ResourceCanvas.getString(37);
		this.playKeyMap = 1;
		initLayout();
	}

	/**
	 * The superclass releases first; after this levelData and metrics are null, so initLayout has
	 * to run again before startRound or paint can use them.
	 */
	public final void release()
	{
		super.release();
		this.levelData = null;
		this.metrics = null;
	}

	public final void initLayout()
	{
		super.initLayout();
		GameCanvas2.helpTextBase = 263;


		game.acquirePack(1);
		this.levelData = ((int[][])ArrayUtil.decodeTable(ArrayUtil.defaultMode, 69));
		this.metrics = GameCanvas2.palette;

		this.targetDigit = -1;
		this.guessDigit = -1;
		this.correctAnswers = 0;

		// At most ten correct answers, 6000 per round, so timeLimit is 10 × 6000 = 60000.
		this.maxCorrect = 10;
		this.roundTimeMs = 6000L;
		this.timeLimit = (10 * (int)this.roundTimeMs);

		// No layout is computed here; slots stay null until setState 3 or 4 calls computeLayout.
		setState(0);
	}

	/**
	 * Lane y offsets step by areaHeight / 9 (divided first) from 8 pixels down: with areaHeight
	 * 180 the rows sit at 8, 28, 48 … 148. Counts and speeds start at 0 and are cleared again by
	 * each startRound.
	 */
	private void computeLayout()
	{
		GameCanvas2.setDialogFont(this.metrics);
		this.digitHeight = GameCanvas2.palette.lineHeight;
		this.slots = new int[][] { { 0, 0, 8, 0 }, { 0, 0, this.areaHeight / 9 + 8, 0 }, { 0, 0, (this.areaHeight / 9 << 1) + 8, 0 }, { 0, 0, this.areaHeight / 9 * 3 + 8, 0 }, { 0, 0, (this.areaHeight / 9 << 2) + 8, 0 }, { 0, 0, this.areaHeight / 9 * 5 + 8, 0 }, { 0, 0, this.areaHeight / 9 * 6 + 8, 0 }, { 0, 0, this.areaHeight / 9 * 7 + 8, 0 } };
	}

	public final void paint(Graphics graphics)
	{
		super.paint(graphics);
		// Later draws land on top: states 5 and 8 draw the bar over the tiles, while state 6 draws
		// it first so the tiles and the lastOutcome marker cover it.
		switch (this.state)
		{
		case 3:
			paintOptions(graphics);
			// The marker appears only in the last quarter of the round: with roundTimeMs 6000, 3 ×
			// (6000 >> 2) = 4500.
			if (GameCanvas2.pageTimer > 3L * (this.roundTimeMs >> 2))
			{
				paintMarker(graphics, this.centerX, this.centerY, 1);
			}
			paintBar(graphics);
			this.game.paintPages(graphics);
			return;
		case 5:
		case 8:
			paintOptions(graphics);
			paintBar(graphics);
			break;
		case 6:
			paintBar(graphics);
			paintOptions(graphics);
			paintMarker(graphics, this.centerX, this.centerY, this.lastOutcome);
			break;
		default:
			break;
		}
	}

	public final void update()
	{
		super.update();
		// Keys are handled before the switch, so a press that sends state 8 to state 6 is already
		// in effect when the switch reads state.
		handleKey(GameCanvas2.pressed);
		switch (this.state)
		{
		case 3:
			// pageTimer wraps in state 3: once it reaches roundTimeMs a new round starts and the
			// box empties.
			if (GameCanvas2.pageTimer < this.roundTimeMs)
			{
				this.stepTimer += GameCanvas2.frameTime;
				if (this.stepTimer >= 45L)
				{
					advanceTiles();
					this.stepTimer = 0L;
				}
			}
			else
			{
				startRound();
				GameCanvas2.pageTimer = 0;
				this.guessDigit = -1;
			}
			// From half the round (3000 of 6000) on, the box shows targetDigit.
			if (GameCanvas2.pageTimer > this.roundTimeMs >> 1)
			{
				this.guessDigit = this.targetDigit;
				this.durationMs = this.roundTimeMs;
				this.filling = false;
			}
			// pageTimer counts only after the last tile is released, so the round time runs from
			// that point.
			if (this.tileCursor >= this.tileCount - 1)
			{
				GameCanvas2.pageTimer += GameCanvas2.frameTime;
				return;
			}
			break;
		// States 4 and 5 last one update each: 4 goes to 5, whose setState starts the round, and 5
		// goes to 8, where input is read.
		case 4:
			setState(5);
			return;
		case 5:
			setState(8);
			return;
		case 6:
			// durationMs is 1000 here, set on entering state 6, so each outcome stays up that long
			// before the next stage or state 10.
			if (this.elapsed >= this.durationMs)
			{
				this.stage += 1;
				if (this.stage == 10)
				{
					setState(10);
					return;
				}
				setState(5);
				return;
			}
			break;
		case 8:
			// The round ends as a miss once every tile is out and the superclass sets finished;
			// the & evaluates both sides.
			if (this.tileCursor >= this.tileCount & this.finished)
			{
				this.lastOutcome = 0;
				setState(6);
				return;
			}
			this.stepTimer += GameCanvas2.frameTime;
			if (this.stepTimer >= 45L)
			{
				advanceTiles();
				this.stepTimer = 0L;
				return;
			}
			break;
		case 12:
			this.game.returnToMenu();
			break;
		default:
			break;
		}
	}

	/**
	 * The superclass switches state first, then each case prepares it. States 3 and 4 lay out the
	 * area and call computeLayout, and state 5 starts a round at the current stage.
	 */
	public final void setState(int state)
	{
		super.setState(state);
		switch (this.state)
		{
		case 3:
			layout(2, 0);
			computeLayout();
			this.targetDigit = -1;
			this.guessDigit = -1;
			this.stepTimer = 0L;
			startRound();
			return;
		case 4:
			layout(2, 0);
			computeLayout();
			this.stage = 0;
			return;
		case 5:
			this.targetDigit = -1;
			this.guessDigit = -1;
			this.stepTimer = 0L;
			this.progress = 0;
			startRound();
			return;
		case 6:
			// Time spent on the round is added to penalty, then resetTimer runs so update can
			// compare elapsed against the 1000 set here.
			this.penalty += this.elapsed;
			playOutcomeSound(this.lastOutcome);
			this.durationMs = 1000L;
			resetTimer();
			break;
		case 8:
			this.filling = false;
			this.progress = 0;
			return;
		default:
			break;
		}
	}

	/**
	 * Saves the caller's clip and draws the visible live tiles in the bold, large system font,
	 * clipped 1 pixel inside the area. It then draws the answer box and restores the clip so later
	 * painting is unaffected.
	 */
	private void paintOptions(Graphics graphics)
	{
		int clipX;
		int clipY;
		int clipW;
		int clipH;
		clipX = graphics.getClipX();
		clipY = graphics.getClipY();
		clipW = graphics.getClipWidth();
		clipH = graphics.getClipHeight();
		Font font = Font.getFont(0, 1, 16);


		graphics.setClip(this.offsetX + 1, this.offsetY + 1, this.areaWidth - 2, this.areaHeight - 2);
		for (int i = 0; i < 12; i++) {
			if ((this.tiles[i][0] != -1) && (this.tiles[i][6] == 1))
			{
				graphics.setFont(font);
				graphics.setColor(0);
				graphics.drawString("" + this.tiles[i][0], this.tiles[i][3], this.tiles[i][4], Graphics.TOP | Graphics.LEFT);
			}
		}
		if ((lastTileInside()) || (this.answerRevealed))
		{
			this.answerRevealed = true;
			// Centres the box below the area: y takes half the gap from the area bottom to
			// screenHeight - margin and lifts it by digitHeight. With screenHeight 320, margin 10,
			// offsetY 20, areaHeight 200 and digitHeight 16 the gap is 90, so y = 220 + 45 - 16 =
			// 249.
			int x = this.offsetX + (this.areaWidth - this.digitHeight >> 1);
			int y = this.offsetY + this.areaHeight + (this.margin + GameCanvas2.screenHeight - (this.margin << 1) - this.offsetY - this.areaHeight >> 1) - this.digitHeight;
			graphics.setClip(x, y, (this.digitHeight << 1) + 1, (this.digitHeight << 1) + 1);
			GameCanvas2.drawLabelBoxColored(graphics, this.guessDigit >= 0 ? "" + this.guessDigit : "", 16698681, 9661952, x, y, 3 * this.digitHeight / 2, 3 * this.digitHeight / 2);
		}
		graphics.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Reads tiles[tileCount - 1], so it relies on startRound having set tileCount. The left edge
	 * must lie strictly inside the area, leaving charWidth('\b') before the right edge.
	 */
	private boolean lastTileInside()
	{
		return (this.tiles[(this.tileCount - 1)][6] == 1) && (this.tiles[(this.tileCount - 1)][3] > this.offsetX) && (this.tiles[(this.tileCount - 1)][3] < this.offsetX + this.areaWidth - this.metrics.charWidth('\b'));
	}

	private void advanceTiles()
	{
		// Holds durationMs at the full round until the last tile is inside.
		if (!lastTileInside()) {
			this.durationMs = this.roundTimeMs;
		}
		if ((!this.filling) && (lastTileInside()))
		{
			resetTimer();
		}
		// A zero delay releases a tile: the cursor moves on (capped at 11), loads that tile's
		// delay and shows it. Releasing tile tileCount - 1 also moves the cursor to tileCount.
		if ((this.delayTimer == 0) && (this.tileCursor < 12))
		{
			if (this.tileCursor < 11) {
				this.tileCursor += 1;
			}
			this.delayTimer = this.tiles[this.tileCursor][7];
			this.tiles[this.tileCursor][6] = 1;
			if (this.tileCursor == this.tileCount - 1) {
				this.tileCursor += 1;
			}
		}
		else if (this.delayTimer > 0)
		{
			// One frameTime is taken off per step and the delay is floored at 0, so the next step
			// releases.
			this.delayTimer -= GameCanvas2.frameTime;
			if (this.delayTimer < 0) {
				this.delayTimer = 0;
			}
		}
		for (int i = 0; i < 12; i++) {
			if ((this.tiles[i][0] != -1) && (this.tiles[i][6] == 1))
			{
				// Left tiles move right and vanish past the right edge, while right tiles move
				// left and vanish once fully past the left edge. A digit of -1 stops both drawing
				// and moving.
				if (this.tiles[i][1] == 0)
				{
					this.tiles[i][3] += this.tiles[i][2];
					if (this.tiles[i][3] > this.offsetX + this.areaWidth)
					{
						this.tiles[i][0] = -1;
						continue;
					}
				}
				else
				{
					this.tiles[i][3] -= this.tiles[i][2];
					if (this.tiles[i][3] < this.offsetX - this.metrics.charWidth((char)this.tiles[i][0]))
					{
						this.tiles[i][0] = -1;
						continue;
					}
				}
				// Drift applies only within horizontal range: drift 1 moves down and drift 2 moves
				// up by speed - 1, so a speed-1 tile never drifts, and y is kept at offsetY + 1 or
				// more.
				if ((this.tiles[i][3] >= this.offsetX - this.metrics.charWidth((char)this.tiles[i][0])) && (this.tiles[i][3] <= this.offsetX + this.areaWidth)) {
					if (this.tiles[i][5] == 1)
					{
						this.tiles[i][4] += this.tiles[i][2] - 1;
						if (this.tiles[i][4] < this.offsetY + 1) {
							this.tiles[i][4] = (this.offsetY + 1);
						}
					}
					else if (this.tiles[i][5] == 2)
					{
						this.tiles[i][4] -= this.tiles[i][2] - 1;
						if (this.tiles[i][4] < this.offsetY + 1) {
							this.tiles[i][4] = (this.offsetY + 1);
						}
					}
				}
			}
		}
	}

	/**
	 * Needs slots from computeLayout and levelData from initLayout, and reads stage to choose
	 * which picked level to build.
	 */
	private void startRound()
	{
		this.answerRevealed = false;


		for (int i = 0; i < 20; i++)
		{
			this.shuffledOrder[i] = i;
		}
		this.shuffledOrder = ArrayUtil.randomPermutation(20, 5, 20);

		// pick ten levels of rising size from the shuffled order
		int orderIndex = 0;
		for (int i = 0; i < 10; i++)
		{
			// Picks 6..9 need the largest size, 3..5 the middle and 0..2 the smallest. For
			// playMode 0 the sizes are 4, 3, 2; for 1 they are 6, 5, 4; for 2 they are 5, 4, 3.
			// A non-matching candidate is retried with i--. The wrap at 20 lets the same level be
			// picked twice.
			if (i >= 6)
			{
				if (((this.playMode == 1) && (this.levelData[this.shuffledOrder[orderIndex]][24] == 6)) || ((this.playMode == 2) && (this.levelData[this.shuffledOrder[orderIndex]][24] == 5)) || ((this.playMode == 0) && (this.levelData[this.shuffledOrder[orderIndex]][24] == 4)))
				{
					this.pickedLevels[i] = this.shuffledOrder[orderIndex];
				}
				else
				{
					i--;
				}
			}
			else if (i >= 3)
			{
				if (((this.playMode == 1) && (this.levelData[this.shuffledOrder[orderIndex]][24] == 5)) || ((this.playMode == 2) && (this.levelData[this.shuffledOrder[orderIndex]][24] == 4)) || ((this.playMode == 0) && (this.levelData[this.shuffledOrder[orderIndex]][24] == 3)))
				{
					this.pickedLevels[i] = this.shuffledOrder[orderIndex];
				}
				else
				{
					i--;
				}
			}
			else if (((this.playMode == 1) && (this.levelData[this.shuffledOrder[orderIndex]][24] == 4)) || ((this.playMode == 2) && (this.levelData[this.shuffledOrder[orderIndex]][24] == 3)) || ((this.playMode == 0) && (this.levelData[this.shuffledOrder[orderIndex]][24] == 2)))
			{
				this.pickedLevels[i] = this.shuffledOrder[orderIndex];
			}
			else {
				i--;
			}
			// orderIndex advances after a match and after a retry alike, so the scan circles the
			// shuffled order until each pick finds its size.
			orderIndex++;
			if (orderIndex >= 20) {
				orderIndex = 0;
			}
		}
		// Clears all 12 tiles and both digit rows, and zeroes each lane's counts and speed while
		// keeping the y offsets in column 2.
		this.delayTimer = 0;
		for (int i = 0; i < 12; i++)
		{
			this.tiles[i][0] = -1;
			this.tiles[i][5] = 0;
			this.columnSums[0][i] = -1;
			this.columnSums[1][i] = -1;
		}
		for (int i = 0; i < this.slots.length; i++)
		{
			this.slots[i][0] = 0;
			this.slots[i][1] = 0;
			this.slots[i][3] = 0;
		}
		int leftIndex = 0;
		int rightIndex = 0;
		int digitSide;

		// Draws one random digit per listed tile, in tile order, into the row for that tile's
		// side; the list ends at -1 or after 12 entries.
		for (int i = 0; (i < 12) && ((digitSide = this.levelData[this.pickedLevels[this.stage]][(i << 1) + 1]) != -1); i++) {
			if (digitSide == 0) {
				this.columnSums[0][(leftIndex++)] = ArrayUtil.randomInRange(0, 9);
			} else if (digitSide == 1) {
				this.columnSums[1][(rightIndex++)] = ArrayUtil.randomInRange(0, 9);
			}
		}
		int leftSum = 0;
		int rightSum = 0;
		for (int i = 0; i < 12; i++)
		{
			int value;
			if ((value = this.columnSums[0][i]) != -1)
			{
				leftSum += value;
			}
			if ((value = this.columnSums[1][i]) != -1)
			{
				rightSum += value;
			}
		}
		this.targetDigit = (rightSum - leftSum);
		// 1: difference is negative, 2: difference has more than one digit
		int adjust;
		if (this.targetDigit < 0) {
			adjust = 1;
		} else if (this.targetDigit >= 10) {
			adjust = 2;
		} else {
			adjust = 0;
		}
		// Each pass moves every digit one step (floored at 0, capped at 9) until the sign test
		// passes. Left 7, 5 against right 3, 2 gives -7; one pass gives 10 against 7 (-3) and a
		// second 8 against 9 (1), which stops.
		if (adjust != 0)
		{
			do
			{
				rightSum = leftSum = 0;
				for (int i = 0; i < 12; i++)
				{
					int value = this.columnSums[0][i];
					if (adjust == 1)
					{
						if (value != -1)
						{
							if (--value < 0) {
								value = 0;
							}
							this.columnSums[0][i] = value;
							leftSum += value;
						}
						if ((value = this.columnSums[1][i]) != -1)
						{
							if (++value > 9) {
								value = 9;
							}
							this.columnSums[1][i] = value;
							rightSum += value;
						}
					}
					else
					{
						if (value != -1)
						{
							if (++value > 9) {
								value = 9;
							}
							this.columnSums[0][i] = value;
							leftSum += value;
						}
						if ((value = this.columnSums[1][i]) != -1)
						{
							if (--value < 0) {
								value = 0;
							}
							this.columnSums[1][i] = value;
							rightSum += value;
						}
					}
				}
				this.targetDigit = (rightSum - leftSum);
			} while (adjust == 1 ? this.targetDigit < 0 :
				this.targetDigit >= 10);
		}
		this.leftCount = 0;
		this.rightCount = 0;
		this.placedCount = 0;
		this.tileCount = this.levelData[this.pickedLevels[this.stage]][24];
		this.tileCount <<= 1;
		// Each pass gives the first free tile the next side and digit, a speed from
		// randomInRange(1, 2) (one more from stage 5 in playMode 1), a start just off-screen on
		// its side, and a lane.
		placing:
		while (this.placedCount < this.tileCount)
		{
			int step = this.placedCount;
			while (step < 12)
			{
				int free = 0;
				while (true)
				{
					if (free < 12)
					{
						if (this.tiles[free][0] != -1)
						{
							free++;
							continue;
						}
						int tileSide = this.levelData[this.pickedLevels[this.stage]][(this.placedCount << 1) + 1];
						this.tiles[free][1] = tileSide;
						if (tileSide == 0) {
							this.tiles[free][0] = this.columnSums[tileSide][(this.leftCount++)];
						} else {
							this.tiles[free][0] = this.columnSums[tileSide][(this.rightCount++)];
						}
						this.tiles[free][2] = ArrayUtil.randomInRange(1, 2);
						if ((this.playMode == 1) && (this.stage >= 5)) {
							this.tiles[free][2]++;
						}
						if (this.tiles[free][1] == 0) {
							this.tiles[free][3] = (this.offsetX - this.metrics.charWidth((char)this.tiles[free][0]));
						} else {
							this.tiles[free][3] = (this.offsetX + this.areaWidth);
						}
						boolean placed = false;
						// Up to 12 random lanes are tried, and a row holds two tiles at most. The
						// row's first tile sets its speed and a faster later tile is slowed to it.
						// Lane 0 drifts down, lane 3 drifts up, and lanes 1 and 2 go straight.
						for (int attempt = 0; attempt < 12; attempt++)
						{
							int lane = ArrayUtil.randomInRange(0, 3);
							if (this.slots[(lane << 1) + tileSide][tileSide] >= 2) {
								continue;
							}
							if (this.slots[(lane << 1) + tileSide][tileSide] == 0) {
								this.slots[((lane << 1) + tileSide)][3] = this.tiles[free][2];
							}
							else if (this.slots[((lane << 1) + tileSide)][3] < this.tiles[free][2]) {
								this.tiles[free][2] = this.slots[((lane << 1) + tileSide)][3];
							}
							this.slots[((lane << 1) + tileSide)][tileSide]++;
							this.tiles[free][4] = (this.offsetY + this.slots[((lane << 1) + tileSide)][2]);
							if (this.tiles[free][4] < this.offsetY + 1) {
								this.tiles[free][4] = (this.offsetY + 1);
							}
							if (lane == 0) {
								this.tiles[free][5] = 1;
							} else if (lane == 3) {
								this.tiles[free][5] = 2;
							} else {
								this.tiles[free][5] = 0;
							}
							placed = true;
							break;
						}

						// When each try hits a full row, lanes 0 to 3 are scanned in order under
						// the same speed and drift rules.
						if (!placed) {
							for (int lane = 0; lane < this.slots.length >> 1; lane++) {
								if (this.slots[((lane << 1) + tileSide)][tileSide] < 2)
								{
									if (this.slots[((lane << 1) + tileSide)][tileSide] == 0) {
										this.slots[((lane << 1) + tileSide)][3] = this.tiles[free][2];
									}
									else if (this.slots[((lane << 1) + tileSide)][3] < this.tiles[free][2]) {
										this.tiles[free][2] = this.slots[((lane << 1) + tileSide)][3];
									}
									this.slots[((lane << 1) + tileSide)][tileSide]++;
									this.tiles[free][4] = (this.offsetY + this.slots[((lane << 1) + tileSide)][2]);
									if (this.tiles[free][4] < this.offsetY + 1) {
										this.tiles[free][4] = (this.offsetY + 1);
									}
									if (lane == 0) {
										this.tiles[free][5] = 1; break;
									}
									if (lane == 3) {
										this.tiles[free][5] = 2; break;
									}

									this.tiles[free][5] = 0;
									
									break;
								}
							}
						}
						this.placedCount += 1;
					}
					// placedCount now names the next tile, which gets its delay scaled by 10240 >>
					// 8 = 40 (3 becomes 120) and is hidden. A zero delay keeps placing in the
					// inner loop, and anything else returns to the tileCount check.
					if (this.placedCount < 12) {
						this.delayTimer = this.levelData[this.pickedLevels[this.stage]][(this.placedCount << 1)];

						this.delayTimer = (this.delayTimer * 10240 >> 8);
						this.tiles[this.placedCount][7] = this.delayTimer;
						this.tiles[this.placedCount][6] = 0;
					} else {
						this.delayTimer = -1;
					}
					if (this.delayTimer == 0) {
						step++;
						break;
					}
					continue placing;
				}
			}
		}
		// move apart tiles that would start on top of each other
		for (int first = 0; first < this.tileCount; first++) {
			for (int other = first + 1; other < this.tileCount; other++) {
				if ((this.tiles[first][1] == this.tiles[other][1]) && (this.tiles[first][2] == this.tiles[other][2]) && (this.tiles[first][3] == this.tiles[other][3]) && (this.tiles[first][4] == this.tiles[other][4]) && (this.tiles[first][5] == this.tiles[other][5]))
				{
					// Overlapping tiles are pushed further off-screen on their own side (left-side
					// tiles to the left, right-side tiles to the right), and back along their drift,
					// so the copy enters later instead of being drawn over the first.
					int shift = 3 * this.metrics.charWidth('\b');
					// With charWidth('\b') at 6, the shift is 18 pixels.
					this.tiles[other][3] = (this.tiles[other][3] + (this.tiles[other][1] == 0 ? -shift : shift));
					if (this.tiles[other][5] == 1) {
						this.tiles[other][4] = (this.tiles[other][4] - shift);
					} else if (this.tiles[other][5] == 2) {
						this.tiles[other][4] = (this.tiles[other][4] + shift);
					}
				}
			}
		}
		// Tile 0 is shown at once and its delay starts the release countdown.
		this.tileCursor = 0;
		this.delayTimer = this.tiles[this.tileCursor][7];
		this.tiles[this.tileCursor][6] = 1;
		this.progress = 0;
		this.durationMs = this.roundTimeMs;
		resetTimer();
		this.filling = false;
	}

	public final void handleKey(int keyState)
	{
		super.handleKey(keyState);
		if (keyState == 0) {
			return;
		}
		int key;
		if ((key = ArrayUtil.flagsToKey(keyState)) == -1) {
			return;
		}
		switch (this.state)
		{
		case 8:
			// Input counts only once the last tile is inside or the answer has been revealed;
			// earlier presses do nothing.
			if ((lastTileInside()) || (this.answerRevealed))
			{
				// key is a character code, so key - 48 turns '0'..'9' into 0..9. A hit adds to
				// correctAnswers and records outcome 1, any other digit outcome 0, and state 6
				// shows it.
				this.guessDigit = (key - 48);
				if (this.guessDigit == this.targetDigit)
				{
					this.correctAnswers += 1;
					this.lastOutcome = 1;
				}
				else
				{
					this.lastOutcome = 0;
				}
				this.filling = false;
				setState(6);
			}
			break;
		default:
			break;
		}
	}
}
