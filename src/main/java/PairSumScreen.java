/*
 * Runs a number-pyramid puzzle with four rows of 3, 4, 5 and 6 tiles, where the player types the
 * numbers of two exposed tiles whose values sum to 11 to clear them. Levels are four-row slices of
 * a decoded table, played in an order drawn by computeLayout. loadLevel exposes the bottom row,
 * and revealFreedTiles exposes a tile once both tiles under it are cleared, renumbering the
 * selectable cells in cellPos. update drives a state machine through setState: state 3 replays
 * pairTable as a demo, state 8 takes digit keys through handleKey and selectCell, and state 7
 * pauses after each outcome before play resumes or the next level loads.
 */
import javax.microedition.lcdui.Graphics;

public final class PairSumScreen extends ScreenController {
    /**
     * Decoded level data, four rows per level. loadLevel shares these row arrays with tiles, so
     * clearing a tile also writes -1 into this table.
     */
    private int[][] levels;
    private int cellSize = 0;
    private int rowSpacing = 0;
    private int rowOffset = 0;
    /**
     * 27 is three levels of 18 tiles (3+4+5+6) each, cleared two at a time; it becomes maxCorrect.
     */
    private int totalPairs = 27;
    private int levelCount = 3;
    private static long defaultDelay = 1700L;
    private long idleDelay = 1700L;
    private int attempts;
    private int levelIndex = 0;
    private int gridTop;
    /**
     * Parallel to tiles: 1 marks a tile that can be picked, 0 one that is hidden or cleared.
     */
    private int[][] revealed = null;
    private int[][] tiles = null;
    private int[] levelOrder = null;
    private int firstValue;
    private int secondValue;
    private int cellCount = 6;
    private boolean[] blinkFlags = null;
    /**
     * Maps each on-screen cell number minus one to its {row, col} in tiles; only the first
     * cellCount entries are current.
     */
    private int[][] cellPos = null;
    private long pauseTimer = 0L;
    /**
     * Value of the first pick of a pair. 0 means no pick is pending, so selectCell treats the next
     * pick as a first pick.
     */
    private int pendingValue = 0;
    private int pendingRow = -1;
    private int pendingCol = -1;
    /**
     * Zero-based cell numbers that paintOptions highlights; -1 highlights nothing.
     */
    private int firstPick = -1;
    private int secondPick = -1;
    private boolean levelDone = false;
    private long pauseLength = 0L;
    private long lastFlip = 0L;
    /**
     * Demo script: each entry is a pair of one-based cell numbers that update feeds to selectCell
     * in state 3. There are nine pairs, as many as one 18-tile level holds.
     */
    private byte[][] pairTable = {{1,2}, {2,5}, {3,4}, {4,5}, {2,3}, {1,3}, {1,3}, {1,2}, {1,2}};
    private byte pairIndex = 0;

    public PairSumScreen(GameCanvas2 game, byte kind) {
        super(game, kind);
        GameCanvas2.helpTextBase = 267;
        headerText = ResourceCanvas.getString(278);
        bodyText = ResourceCanvas.getString(35);
        playKeyMap = 1;
        this.game.acquirePack(5);
        this.levels = (int[][]) ArrayUtil.decodeTable(ArrayUtil.defaultMode, 67);
        this.initLayout();
    }

    /**
     * Resets the score and the 75 s round timer, then sizes the grid from the play area. Example:
     * areaWidth 240 and areaHeight 300 give cellSize 30, rowSpacing 45 and gridTop (300 - 180 -
     * 60) >> 1 = 30, which centres four tile rows plus two cell heights vertically.
     */
    public final void initLayout() {
        super.initLayout();
        this.attempts = 0;
        this.correctAnswers = 0;
        this.maxCorrect = totalPairs;
        this.roundTimeMs = 75000L;
        super.timeLimit = (int)this.roundTimeMs;
        this.computeLayout();
        // Loads the table's first level so tiles, revealed and cellPos are allocated; setState(2)
        // later reloads a level by levelOrder.
        this.loadLevel(0);
        this.cellSize = super.areaWidth >> 3;
        this.rowSpacing = this.cellSize + (this.cellSize >> 1);
        this.rowOffset = this.rowSpacing;
        this.gridTop = super.areaHeight - (this.rowSpacing << 2) - (this.cellSize << 1) >> 1;
        this.setState(0);
    }

    /**
     * Fills levelOrder with levelCount entries from ArrayUtil.randomPermutation, taken over the
     * number of four-row levels in the table.
     */
    private void computeLayout() {
        int[] indices = new int[this.levels.length / 4];

        this.levelOrder = new int[this.levelCount];
        for(int i = 0; i < indices.length; ++i) {
            indices[i] = i;
        }

        this.levelOrder = ArrayUtil.randomPermutation(indices.length, 5, this.levelCount);
    }

    /**
     * Only states 3, 6, 7 and 8 draw the pyramid. State 3 adds the completion marker once the demo
     * script has run out, and states 6 and 7 show lastOutcome.
     */
    public final void paint(Graphics graphics) {
        super.paint(graphics);
        switch(super.state) {
            case 3:
                this.paintOptions(graphics);
                if(this.pairIndex >= this.pairTable.length) {
                    this.paintMarker(graphics, super.centerX, super.centerY, 1);
                }

                this.paintBar(graphics);
                super.game.paintPages(graphics);
                return;
            case 6:
                this.paintBar(graphics);
                this.paintOptions(graphics);
                this.paintMarker(graphics, super.centerX, super.centerY, super.lastOutcome);
                return;
            case 7:
                this.paintBar(graphics);
                this.paintOptions(graphics);
                this.paintMarker(graphics, super.centerX, super.centerY, super.lastOutcome);
                return;
            case 8:
                this.paintBar(graphics);
                this.paintOptions(graphics);
                return;
            default:
        }
    }

    public final void setState(int newState) {
        super.setState(newState);
        switch(super.state) {
            case 2:
                // Re-decodes the table before loading, since earlier clears wrote -1 into the
                // shared rows of levels.
                this.levels = (int[][]) ArrayUtil.decodeTable(ArrayUtil.defaultMode, 67);
                this.computeLayout();
                this.loadLevel(this.levelOrder[this.levelIndex]);
                this.firstPick = -1;
                this.secondPick = -1;
                return;
            case 3:
                // Demo start: resets the layout and the round timer and shows a single page.
                this.layout(0, 0);
                GameCanvas2.pageCount = 1;
                super.durationMs = this.roundTimeMs;
                super.resetTimer();
                return;
            case 4:
                this.correctAnswers = 0;
                this.attempts = 0;
                this.layout(0, 0);
                super.durationMs = this.roundTimeMs;
                super.resetTimer();
                return;
            case 6:
                // On time-out, the elapsed time is kept as the penalty and the timer restarts with
                // defaultDelay. update moves to state 10 when that runs out. This case falls
                // through to the return below.
                super.penalty = super.elapsed;
                this.playOutcomeSound(super.lastOutcome);
                super.durationMs = defaultDelay;
                this.resetTimer();
                super.filling = false;
            case 5:
            default:
                return;
            case 7:
                // The pause counts up from zero; selectCell sets the pauseLength it waits for.
                this.pauseTimer = 0L;
                this.playOutcomeSound(super.lastOutcome);
                return;
        }
    }

    public final void update() {
        super.update();
        this.handleKey(GameCanvas2.pressed);
        switch(super.state) {
            case 3:
                // demo: replays the scripted moves on a timer
                if(this.pairIndex < this.pairTable.length) {
                    // Timing for one scripted pair: after 500 ms the first cell highlights, after
                    // 1000 ms the second, and after 1500 ms both go to selectCell and the timer
                    // restarts. Each pair therefore takes about 1.5 s.
                    if(GameCanvas2.pageTimer > 1500L) {
                        this.selectCell(this.pairTable[this.pairIndex][0]);
                        this.selectCell(this.pairTable[this.pairIndex][1]);
                        ++this.pairIndex;
                        GameCanvas2.pageTimer = 0;
                    } else if(GameCanvas2.pageTimer > 1000L) {
                        this.secondPick = this.pairTable[this.pairIndex][1] - 1;
                    } else if(GameCanvas2.pageTimer > 500L) {
                        this.firstPick = this.pairTable[this.pairIndex][0] - 1;
                    }
                } else if(GameCanvas2.pageTimer > 500L) {
                    // Once the script is done, the demo resets 500 ms later: the table is
                    // re-decoded, the score is cleared, and level 0 is reloaded, because
                    // correctAnswers has just been set to 0.
                    this.levels = (int[][]) ArrayUtil.decodeTable(ArrayUtil.defaultMode, 67);
                    this.levelDone = false;
                    this.attempts = 0;
                    this.correctAnswers = 0;
                    // Drops the demo's highlights; loadLevel below then rebuilds the grid.
                    this.revealFreedTiles();
                    this.loadLevel(this.correctAnswers);
                    this.pairIndex = 0;
                    GameCanvas2.pageTimer = 0;
                    super.durationMs = this.roundTimeMs;
                    this.resetTimer();
                }

                GameCanvas2.pageTimer += GameCanvas2.frameTime;
                return;
            case 4:
                // State 4 passes through 5 to 8 on successive frames. State 5 counts an attempt
                // and starts the blink timer at the current elapsed time.
                this.setState(5);
                return;
            case 5:
                ++this.attempts;
                this.setState(8);
                this.lastFlip = super.elapsed;
                return;
            case 6:
                // Counts out the defaultDelay set by setState(6), then ends in state 10.
                super.elapsed += GameCanvas2.frameTime;
                if(super.elapsed >= super.durationMs) {
                    this.setState(10);
                    return;
                }
                break;
            case 7:
                this.pauseTimer += GameCanvas2.frameTime;
                // The pause ends after pauseLength: 1700 ms after a level ends, 850 ms after a wrong
                // pair.
                if(this.pauseTimer >= this.pauseLength) {
                    // If the round timer has finished, the rest of the pause logic is skipped and
                    // the game ends.
                    if(super.finished) {
                        super.penalty = super.elapsed;
                        super.elapsed = 0;
                        this.setState(10);
                        return;
                    }

                    // Exposes tiles freed by the last clear and drops the pick highlights before
                    // play resumes.
                    this.revealFreedTiles();
                    if(this.levelDone) {
                        this.levelDone = false;
                        ++this.levelIndex;
                        // After levelCount (3) levels the game ends; otherwise the next level in
                        // levelOrder is loaded.
                        if(this.levelIndex == this.levelCount) {
                            this.setState(10);
                            return;
                        }

                        this.loadLevel(this.levelOrder[this.levelIndex]);
                    }

                    this.setState(8);
                    return;
                }
                break;
            case 8:
                // A finished timer during play counts as a failed outcome. The blink check below
                // still runs in the same frame.
                if(super.finished) {
                    super.lastOutcome = 0;
                    this.setState(6);
                }

                // For playMode 1, all six flags toggle once per idleDelay while no pick
                // arrives.
                if(super.elapsed - this.lastFlip > this.idleDelay && super.game.playMode == 1) {
                    for(int i = 0; i < 6; ++i) {
                        this.blinkFlags[i] = !this.blinkFlags[i];
                    }

                    this.lastFlip = super.elapsed;
                    return;
                }
                break;
            case 12:
                // Falls through to the return below.
                super.game.returnToMenu();
            case 9:
            case 10:
            case 11:
            default:
                return;
        }

    }

    /**
     * Digit keys act only in state 8. ArrayUtil.flagsToKey yields a character code, and
     * subtracting 48 ('0') turns '1'..'9' into cell numbers, so key '3' picks cell 3.
     */
    public final void handleKey(int keyCode) {
        super.handleKey(keyCode);
        if(keyCode != 0) {
            int keyChar;
            if((keyChar = ArrayUtil.flagsToKey(keyCode)) != -1) {
                switch(super.state) {
                    case 8:
                        this.selectCell(keyChar - 48);
                        return;
                    default:
                }
            }
        }
    }

    /**
     * Numbers outside 1..cellCount are ignored. The first call records the tile's value and
     * position. The second call compares against that value and then always resets pendingValue.
     */
    private void selectCell(int number) {
        if(number > 0 && number <= this.cellCount) {
            if(this.pendingValue == 0) {
                this.pendingValue = this.tiles[this.cellPos[number - 1][0]][this.cellPos[number - 1][1]];
                this.pendingRow = this.cellPos[number - 1][0];
                this.pendingCol = this.cellPos[number - 1][1];
                this.firstPick = number - 1;
            } else {
                boolean pairFound = false;

                this.secondPick = number - 1;
                // two tiles match when their values add up to 11
                if(this.pendingValue + this.tiles[this.cellPos[number - 1][0]][this.cellPos[number - 1][1]] == 11) {
                    // Cleared tiles hold -1 and are no longer revealed, so revealFreedTiles can free
                    // the tiles above them.
                    this.tiles[this.cellPos[number - 1][0]][this.cellPos[number - 1][1]] = -1;
                    this.tiles[this.pendingRow][this.pendingCol] = -1;
                    this.revealed[this.cellPos[number - 1][0]][this.cellPos[number - 1][1]] = 0;
                    this.revealed[this.pendingRow][this.pendingCol] = 0;
                    ++this.correctAnswers;
                    this.revealFreedTiles();

                    // Tests every pair of selectable cells (first < second) in cellPos order for a
                    // sum of 11; with cellCount 4 it checks 6 pairs. With fewer than two cells
                    // nothing is checked, and pairFound stays false.
                    int first = 0;

                    // look for any selectable pair that still adds up to 11
                    search:
                    while(true) {
                        if(first < this.cellCount - 1) {
                            int second = first + 1;

                            while(true) {
                                if(second >= this.cellCount) {
                                    ++first;
                                    continue search;
                                }

                                this.firstValue = this.tiles[this.cellPos[first][0]][this.cellPos[first][1]];
                                this.secondValue = this.tiles[this.cellPos[second][0]][this.cellPos[second][1]];
                                if(this.firstValue + this.secondValue == 11) {
                                    pairFound = true;
                                    break search;
                                }

                                ++second;
                            }
                        }
                        break;
                    }

                    // The level ends when no matching pair remains, or when tiles [0][1] and
                    // [0][2] are both cleared. Only the second case gives outcome 1. Either way
                    // the pause is 1700 ms.
                    if(!pairFound || this.tiles[0][1] == -1 && this.tiles[0][2] == -1) {
                        this.pauseLength = defaultDelay;
                        if(this.tiles[0][1] == -1 && this.tiles[0][2] == -1) {
                            super.lastOutcome = 1;
                        } else {
                            super.lastOutcome = 0;
                        }

                        // In the demo (state 3) the state is left alone so the script keeps
                        // running, but levelDone is still set.
                        if(super.state != 3) {
                            this.setState(7);
                        }

                        this.levelDone = true;
                    }
                } else {
                    super.lastOutcome = 0;
                    // setState(7) does not read pauseLength, so setting it afterwards still takes
                    // effect.
                    this.setState(7);
                    this.pauseLength = defaultDelay >> 1;
                }

                this.pendingValue = 0;
            }
        }
    }

    /**
     * Each tile row is (row + 3) cells wide and centred: with areaWidth 240 and cellSize 30, row 0
     * starts at (240 - 90) >> 1 = 75. Revealed tiles get one colour pair and hidden tiles another;
     * cleared tiles (-1) are skipped.
     */
    private void paintOptions(Graphics graphics) {
        GameCanvas2.setDialogFont(super.game.textFont);

        int row;
        int col;
        int left;
        for(row = 0; row < 4; ++row) {
            for(col = 0; col < row + 3; ++col) {
                if(this.tiles[row][col] != -1) {
                    left = super.areaWidth - (row + 3) * this.cellSize >> 1;
                    GameCanvas2.drawLabelBoxColored(graphics, String.valueOf(this.tiles[row][col]), this.revealed[row][col] == 0 ? 8500421:13032941, this.revealed[row][col] == 0 ? 2711409:6058110, super.offsetX + left + col * this.cellSize, (super.offsetY >> 2) + this.gridTop + row * this.rowSpacing, this.cellSize, this.rowSpacing);
                }
            }
        }

        // Draws the one-based number label of each selectable cell rowOffset below its tile's top,
        // in highlight colours if it is firstPick or secondPick.
        for(row = 0; row < this.cellCount; ++row) {
            col = super.areaWidth - (3 + this.cellPos[row][0]) * this.cellSize >> 1;
            if(this.firstPick == row || this.secondPick == row) {
                GameCanvas2.drawLabelBoxColored(graphics, String.valueOf(row + 1), 16677941, 9778432, super.offsetX + col + this.cellPos[row][1] * this.cellSize, (super.offsetY >> 2) + this.gridTop + this.rowOffset + this.cellPos[row][0] * this.rowSpacing, this.cellSize, this.cellSize);
            } else {
                GameCanvas2.drawLabelBoxColored(graphics, String.valueOf(row + 1), 16698681, 9661952, super.offsetX + col + this.cellPos[row][1] * this.cellSize, (super.offsetY >> 2) + this.gridTop + this.rowOffset + this.cellPos[row][0] * this.rowSpacing, this.cellSize, this.cellSize);
            }
        }

    }

    /**
     * Takes the level's four rows starting at index * 4, so level 2 uses table rows 8..11; these
     * shared arrays replace the freshly made int[4][6] rows. Only the bottom row is revealed, and
     * its six tiles become cells 1..6 from left to right.
     */
    private void loadLevel(int index) {
        int i;
        this.tiles = new int[4][6];

        for(i = 0; i < 4; ++i) {
            this.tiles[i] = this.levels[(index << 2) + i];
        }

        this.cellCount = 6;
        this.blinkFlags = new boolean[this.cellCount];

        for(i = 0; i < 6; ++i) {
            // Blink flags start alternating, with odd indices true.
            this.blinkFlags[i] = i % 2 != 0;
        }

        this.revealed = null;
        this.cellPos = null;
        this.cellPos = new int[6][2];
        this.revealed = new int[4][6];

        for(i = 0; i < 6; ++i) {
            this.revealed[3][i] = 1;
            this.cellPos[i][0] = 3;
            this.cellPos[i][1] = i;
        }

    }

    /**
     * Checks rows 2 up to 0 against the row beneath. A tile is exposed when the two tiles below it
     * sum to -2, as two cleared tiles do, and it is not cleared itself.
     */
    private void revealFreedTiles() {
        int row;
        int col;
        for(row = 2; row >= 0; --row) {
            for(col = 0; col < row + 3; ++col) {
                if(this.tiles[row + 1][col] + this.tiles[row + 1][col + 1] == -2 && this.tiles[row][col] != -1) {
                    this.revealed[row + 1][col] = 0;
                    this.revealed[row + 1][col + 1] = 0;
                    this.revealed[row][col] = 1;
                }
            }
        }

        // Renumbers selectable cells column by column from the left, bottom row first within a
        // column, so numbers shift after each clear. Example: with [3][0] and [3][1] cleared,
        // [2][0] becomes cell 1 and [3][2] cell 2.
        this.cellCount = 0;

        for(col = 0; col < 6; ++col) {
            for(row = 3; row >= 0; --row) {
                if(this.revealed[row][col] == 1) {
                    this.cellPos[this.cellCount][0] = row;
                    this.cellPos[this.cellCount][1] = col;
                    ++this.cellCount;
                }
            }
        }

        this.firstPick = -1;
        this.secondPick = -1;
    }
}
