/*
 * Runs a timed arithmetic puzzle: each round picks a row from a decoded table, solves its unknowns
 * and scores a single key press as the final answer. initLayout loads the table and a shuffled row
 * order, setState prepares each state, update moves between states on timers, handleKey scores the
 * key in state 8, and paint draws the grid through paintOptions. A normal run goes 4, 5, 8, 6 and
 * back to 5 until ten rounds end in state 10, while state 3 plays a two-page demo that reveals the
 * answer itself. The solved values in results stay hidden while input is -1.
 */
import javax.microedition.lcdui.Graphics;

public final class EquationPuzzleScreen extends ScreenController {

    private Palette font;
    /**
     * Solved values: [0] the unknown in the middle row, [1] the top value combined with it, [2]
     * the final answer the player keys in; clearResults sets all three to -1.
     */
    private int[] results;
    /**
     * Value of the key the player entered, or -1; paintOptions shows the solved values only when
     * this is 0 or more.
     */
    private int input;
    /**
     * Bits that a row's flag column 9 must contain for computeLayout to pick it.
     */
    private int requiredFlags;
    /**
     * Counts finished rounds, right or wrong, and sets difficulty in computeLayout; correctAnswers
     * counts only right ones.
     */
    private int correctCount;
    /**
     * Position in order where the next puzzle search resumes; it wraps to 0 at 210 and carries
     * over between rounds.
     */
    private int cursor;
    private int currentIndex;

    /**
     * Indexed by the operator codes stored in the table: codes 0 to 3 match applyOperator's cases,
     * and code 4 is drawn as '='.
     */
    private char[] operators = new char[]{'+', '-', '*', '/', '='};
    private int[] order = new int[210];
    /**
     * Puzzle rows: columns 0 to 4 and 7 to 8 hold operands and operator codes, column 9 holds flag
     * bits.
     */
    private int[][] puzzles;

    public EquationPuzzleScreen(GameCanvas2 game, byte kind) {
        super(game, kind);
        headerText = ResourceCanvas.getString(279);
        bodyText = ResourceCanvas.getString(36);
        playKeyMap = 1;
        initLayout();
    }

    public final void release() {
        super.release();
        order = null;
        puzzles = null;
        font = null;
    }

    public final void initLayout() {
        super.initLayout();
        GameCanvas2.helpTextBase = 261;

        game.acquirePack(26);
        puzzles = (int[][]) ArrayUtil.decodeTable(ArrayUtil.defaultMode, 68);
        font = GameCanvas2.palette;

        for (int i = 0; i < 210; i++) {
            order[i] = i;
        }
        // computeLayout walks the indices returned here in a cycle, so rows come in this order and
        // not in table order.
        order = ArrayUtil.randomPermutation(210, 5, 210);
        results = new int[3];
        // results must be allocated before clearResults fills it with -1.
        clearResults();

        input = -1;
        cursor = correctAnswers = 0;
        maxCorrect = 10;
        roundTimeMs = 10000L;
        // Ten rounds at roundTimeMs each, e.g. 10 * 10000 ms.
        timeLimit = 10 * (int) roundTimeMs;

        setState(0);
    }

    public final void paint(Graphics graphics) {
        super.paint(graphics);
        switch (state) {
            case 3:
                paintOptions(graphics);
                switch (game.pageIndex) {
                    case 1:
                        // At demo step 2 the demo draws the marker with outcome 1, the value
                        // handleKey sets for a correct answer.
                        if (GameCanvas2.demoStep == 2) {
                            paintMarker(graphics, centerX, centerY, 1);
                        }
                        break;
                }
                paintBar(graphics);
                game.paintPages(graphics);
                break;

            case 6:
                paintOptions(graphics);
                // lastOutcome is 1 after a correct key and 0 after a wrong key or a timeout.
                paintMarker(graphics, centerX, centerY, lastOutcome);
                paintBar(graphics);
                break;

            // State 5 has no break, so it also runs state 8's drawing and paintBar is called
            // twice.
            case 5:
                paintBar(graphics);
            case 8:
                paintBar(graphics);
                paintOptions(graphics);
                break;

            default:
                break;
        }
    }

    public final void update() {
        super.update();
        handleKey(GameCanvas2.pressed);
        switch (state) {
            case 3:
                switch (game.pageIndex) {
                    default:
                        break;

                    case 0:
                        // On the first demo page the answer stays hidden and the round timer
                        // restarts every frame.
                        input = -1;
                        durationMs = roundTimeMs;
                        resetTimer();
                        break;

                    case 1:
                        // Each time pageTimer passes 1000 ms the demo steps: step 0 sets input to
                        // the answer so it shows, step 1 just advances, step 2 hides it and
                        // returns to 0, so the cycle takes about three seconds.
                        if (GameCanvas2.pageTimer > 1000) {
                            if (GameCanvas2.demoStep == 2) {
                                input = -1;
                                GameCanvas2.demoStep = 0;
                                durationMs = roundTimeMs;
                                resetTimer();
                            } else {
                                if (GameCanvas2.demoStep <= 0) {
                                    input = results[2];
                                }
                                GameCanvas2.demoStep++;
                            }
                            GameCanvas2.pageTimer = 0;
                        }
                        // The frame time is added after the check, so a reset to 0 starts counting
                        // again from this frame.
                        GameCanvas2.pageTimer += GameCanvas2.frameTime;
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
                // After the outcome display a round is counted; the tenth one goes to state 10,
                // and any earlier one goes to state 5, which loads the next puzzle.
                if (elapsed >= durationMs) {
                    correctCount++;
                    if (correctCount == 10) {
                        setState(10);
                        return;
                    }
                    setState(5);
                }
                break;

            case 8:
                // When finished is set with no key pressed, the round is scored as wrong.
                if (finished) {
                    lastOutcome = 0;
                    setState(6);
                }
                break;

            case 12:
                game.returnToMenu();
                break;
        }
    }

    public final void setState(int newState) {
        super.setState(newState);
        switch (state) {
            case 3:
                layout(2, 1);
                GameCanvas2.pageCount = 2;
                // A random progress value gives the demo puzzle a varying difficulty, e.g. 5 gives
                // 50 percent and the middle band of flags.
                correctCount = ArrayUtil.randomInRange(3, 6);
                computeLayout();
                break;

            case 4:
                layout(2, 1);
                // Rounds are counted from zero for a real run.
                correctCount = 0;
                break;

            case 5:
                clearResults();
                input = -1;
                computeLayout();
                break;

            case 6:
                // Time spent answering is added to penalty before resetTimer starts the 1000 ms
                // outcome display.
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

    private void paintOptions(Graphics graphics) {
        GameCanvas2.setDialogFont(font);
        // The cell is 1.75 line heights, e.g. line height 16 gives 32 - 4 = 28 pixels.
        int cell = (GameCanvas2.dialogFont.lineHeight << 1) - (GameCanvas2.dialogFont.lineHeight >> 2);
        // The shift binds looser than the subtraction, so a five-cell grid is centred, e.g. area
        // 200 and cell 28 gives offset (200 - 140) / 2 = 30.
        int gridY = offsetY + (areaHeight - cell * 5 >> 1);
        int gridX = offsetX + (areaWidth - cell * 5 >> 1);

        // The top box holds the value from column 3, and the operator from column 4 is drawn below
        // it.
        GameCanvas2.drawLabelBoxColored(graphics, "" + puzzles[currentIndex][3], 13032941, 6058110, gridX, gridY, cell, cell);

        char symbol = operators[puzzles[currentIndex][4]];
        int symbolRowY = gridY + cell;
        GameCanvas2.dialogFont.drawString(graphics, "" + symbol, gridX + (cell >> 1), symbolRowY + (cell >> 1), Graphics.HCENTER | Graphics.VCENTER);

        int equationRowY = symbolRowY + cell;
        // Middle row: unknown box, operator from column 0, operand from column 1, '=', and the
        // value from column 2.
        GameCanvas2.drawLabelBoxColored(graphics, (input >= 0) ? "" + results[0] : "", 13032941, 6058110, gridX, equationRowY, cell, cell);

        symbol = operators[puzzles[currentIndex][0]];
        int operatorX = gridX + (cell * 3 >> 1);
        GameCanvas2.dialogFont.drawString(graphics, "" + symbol, operatorX, equationRowY + (cell - GameCanvas2.dialogFont.lineHeight >> 1), Graphics.HCENTER | Graphics.TOP);

        int operand = puzzles[currentIndex][1];
        int boxX = operatorX + (cell >> 1);
        GameCanvas2.drawLabelBoxColored(graphics, "" + operand, 13032941, 6058110, boxX, equationRowY, cell, cell);

        int equalsX = boxX + (cell * 3 >> 1);
        GameCanvas2.dialogFont.drawString(graphics, "=", equalsX, equationRowY + (cell - GameCanvas2.dialogFont.lineHeight >> 1), Graphics.HCENTER | Graphics.TOP);

        operand = puzzles[currentIndex][2];
        GameCanvas2.drawLabelBoxColored(graphics, "" + operand, 13032941, 6058110, equalsX + (cell >> 1), equationRowY, cell, cell);

        // This '=' sits under the first column and links the vertical sum down to the next row.
        int rowX = gridX, rowY = equationRowY + cell;
        GameCanvas2.dialogFont.drawString(graphics, "=", rowX + (cell >> 1), rowY + (cell >> 1), Graphics.HCENTER | Graphics.VCENTER);

        // Flag 0x10 adds a second row: results[1] combined with operator column 7 and operand
        // column 8.
        if ((puzzles[currentIndex][9] & 0x10) != 0) {
            rowY += cell;
            GameCanvas2.drawLabelBoxColored(graphics, (input >= 0) ? "" + results[1] : "", 13032941, 6058110, rowX, rowY, cell, cell);

            symbol = operators[puzzles[currentIndex][7]];
            operatorX = rowX + (cell * 3 >> 1);
            GameCanvas2.dialogFont.drawString(graphics, "" + symbol, operatorX, rowY + (cell - GameCanvas2.dialogFont.lineHeight >> 1), Graphics.HCENTER | Graphics.TOP);

            operand = puzzles[currentIndex][8];
            boxX = operatorX + (cell >> 1);
            GameCanvas2.drawLabelBoxColored(graphics, "" + operand, 13032941, 6058110, boxX, rowY, cell, cell);

            rowX = boxX + (cell * 3 >> 1);
            GameCanvas2.dialogFont.drawString(graphics, "=", rowX, rowY + (cell - GameCanvas2.dialogFont.lineHeight >> 1), Graphics.HCENTER | Graphics.TOP);
        }

        // With the second row, the answer box ends that row; without it, the answer box goes under
        // the '=' in the first column.
        if ((puzzles[currentIndex][9] & 0x10) != 0) {
            boxX = rowX + (cell >> 1);
        } else {
            boxX = gridX;
            rowY = rowY + cell;
        }
        GameCanvas2.drawLabelBoxColored(graphics, (input >= 0) ? "" + results[2] : "", 16698681, 9661952, boxX, rowY, cell, cell);
    }

    private void computeLayout() {
        // choose the puzzle flags from the progress so far
        int percent = correctCount * 100 / 10;
        requiredFlags = 0;
        if (percent >= 70) {
            requiredFlags |= 4;
            if (playMode == 1 || playMode == 2) {
                requiredFlags |= 0x10;
            } else {
                requiredFlags |= 8;
            }

        } else if (percent >= 40) {
            requiredFlags |= 2;
            if (playMode == 1) {
                requiredFlags |= 0x10;
            } else {
                requiredFlags |= 8;
            }

        } else {
            requiredFlags |= 8;
            if (playMode == 1) {
                requiredFlags |= 2;
            } else {
                requiredFlags |= 1;
            }
        }

        // The search steps through order from cursor until a row's flags hold every required bit,
        // so the table needs such a row for each flag set built above.
        do {
            currentIndex = order[cursor];
            cursor++;
            if (cursor >= 210) {
                cursor = 0;
            }
        } while ((requiredFlags & puzzles[currentIndex][9]) != requiredFlags);

        int[] computed = new int[3];
        for (int i = 0; i < computed.length; i++) {
            computed[i] = 0;
        }

        int operation, inverseOp;

        // the first unknown is found with the inverse of the row's operator
        inverseOp = operation = puzzles[currentIndex][0];
        // Swapping + with - and * with / solves x op b = c; codes 4 and above keep their own
        // value, for which applyOperator returns 0.
        if (operation == 0) {
            inverseOp = 1;
        } else if (operation == 1) {
            inverseOp = 0;
        } else if (operation == 2) {
            inverseOp = 3;
        } else if (operation == 3) {
            inverseOp = 2;
        }

        // Example: row x + 3 = 8 with top 2 and '*', then '-' 4, gives 8 - 3 = 5, then 2 * 5 = 10,
        // then 10 - 4 = 6 as the answer.
        computed[0] = applyOperator(puzzles[currentIndex][2], puzzles[currentIndex][1], inverseOp);
        computed[1] = applyOperator(puzzles[currentIndex][3], computed[0], puzzles[currentIndex][4]);
        computed[2] = applyOperator(computed[1], puzzles[currentIndex][8], puzzles[currentIndex][7]);
        results = computed;
    }

    private void clearResults() {
        for (int i = 0; i < results.length; i++) {
            results[i] = -1;
        }
    }

    private static int applyOperator(int left, int right, int op) {
        int result = 0;
        // Division by zero and any unknown code both give 0, and division truncates, e.g. 7 / 2 is
        // 3.
        if (op == 0) {
            result = left + right;
        } else if (op == 1) {
            result = left - right;
        } else if (op == 2) {
            result = left * right;
        } else if (op == 3 && right != 0) {
            result = left / right;
        }
        return result;
    }

    public final void handleKey(int keyCode) {
        super.handleKey(keyCode);
        // A zero code means no key this frame, and keys that flagsToKey cannot map give -1; both
        // are ignored.
        if (keyCode == 0) {
            return;
        }

        int key;
        if ((key = ArrayUtil.flagsToKey(keyCode)) == -1) {
            return;
        }

        switch (state) {
            default:
                break;

            case 8:
                // Subtracting 48, the code of '0', turns a digit character into its value, e.g. 55
                // gives 7; it also makes paintOptions reveal the solution.
                input = key - 48;
                // Only the final answer is checked; results[0] and results[1] are only shown.
                if (input == results[2]) {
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
