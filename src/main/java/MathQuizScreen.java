/*
 * Runs a timed arithmetic quiz of 50 problems taken from a decoded table, where each problem is
 * answered by typing one or two digits. shuffleSlots picks and orders the problem indices, and
 * computeAnswers fills in the expected results. nextProblem advances currentRow, builds the five
 * row labels, and shifts the current row's digits and verdict into the previous row's place. Keys
 * reach commitDigit only in state 8, which judges the answer and moves to state 6. update then
 * walks each problem through states 5, 8, 6 and 9 (scroll) until the last one leads to state 10,
 * and state 3 replays the same flow as a self-typing demo.
 */
import javax.microedition.lcdui.Graphics;

public final class MathQuizScreen extends ScreenController {
    private int frameCounter;
    private Palette textFont;
    private int cellSize;
    private int rowHeight;
    private int startY;
    private int typedValue;
    private int expectedAnswer;
    private int currentRow;
    private int digitCount;
    /**
     * Digit waiting to be committed, or -1 for none; commitDigit consumes it and sets it back to
     * -1.
     */
    private int pendingDigit;
    /**
     * Vertical shift in pixels applied to every row while the list scrolls; it is zero or
     * negative, is set by computeScroll and is reset to 0 by nextProblem.
     */
    private int scrollOffset = 0;

    /**
     * Typed digits shown beside the previous row (index 0) and the current row (index 1), each as
     * [first digit, second digit]; -1 marks an empty position.
     */
    private int[][] inputs = new int[2][2];

    /**
     * Decoded problem rows: [0] first operand, [1] operator code 0 to 3 for + - * /, [2] second
     * operand, and [3] and [4] flags marking the first or second operand as stored in tenths.
     */
    private int[][] problemTable;

    private SpriteSet operatorIcons;

    /**
     * Verdict icons for the previous and current rows: 0 wrong, 1 right, 2 none yet.
     */
    private int[] rowStates = new int[2];

    /**
     * Per problem slot: [0] index into problemTable, [1] value typed so far or -1, [2] expected
     * answer, [4] status (0 unanswered, 1 answered, 2 timed out). Only the first 50 slots are
     * played; the other 150 serve as space for the shuffle.
     */
    private int[][] slots = new int[200][5];

    /**
     * Digits typed per slot, [0] first and [1] second, with -1 when not typed.
     */
    private int[][] answers = new int[200][2];

    /**
     * Labels for five consecutive rows starting at currentRow - 1; rows outside 0 to 49 get an
     * empty label.
     */
    private String[] rowLabels = new String[5];

    public MathQuizScreen(GameCanvas2 game, byte kind) {
        super(game, kind);
        GameCanvas2.helpTextBase = 264;
        this.headerText = ResourceCanvas.getString(281);
        this.bodyText = ResourceCanvas.getString(38);
        this.playKeyMap = 1;
        initLayout();
    }

    @Override
    public final void initLayout() {
        super.initLayout();
        this.maxCorrect = 50;
        this.roundTimeMs = 8000L;
        // Total time budget is 50 problems times the 8000 ms round, which is 400000 ms.
        this.timeLimit = 50 * ((int) this.roundTimeMs);
        this.game.acquirePack(10);
        this.problemTable = (int[][]) ArrayUtil.decodeTable(ArrayUtil.defaultMode, 70);
        this.textFont = GameCanvas2.palette;
        // Each row box is two text lines tall, and startY centres one text line inside it: with
        // lineHeight 12, cellSize is 24 and startY is 6.
        this.cellSize = this.textFont.lineHeight * 2;
        this.startY = (this.cellSize - this.textFont.lineHeight) >> 1;
        this.operatorIcons = new SpriteSet(232);
        // Answers must be computed after shuffling, because computeAnswers reads the problem
        // indices that shuffleSlots placed in the first 50 slots.
        shuffleSlots();
        computeAnswers();
        // No digits are typed and no verdict is shown for either visible row yet.
        this.inputs[0][0] = -1;
        this.inputs[0][1] = -1;
        this.inputs[1][0] = -1;
        this.inputs[1][1] = -1;
        this.rowStates[0] = 2;
        this.rowStates[1] = 2;
        setState(0);
    }

    /**
     * Draws the scrolling list: each label at its row, an answer box after the labels of real
     * problems, the typed digits in the boxes of the previous and current rows, and a verdict icon
     * after those boxes. Row 1 of the list is always the current problem, which is marked with a
     * filled circle at the left.
     */
    private void paintOptions(Graphics graphics) {
        graphics.setClip(this.offsetX, this.offsetY, this.areaWidth, this.areaHeight);
        GameCanvas2.setDialogFont(this.textFont);
        int labelX = this.offsetX + 3 * (GameCanvas2.dialogFont.lineHeight >> 1) + 2;
        graphics.setColor(16711680);
        graphics.fillArc(this.offsetX, this.offsetY + this.startY + this.rowHeight + (GameCanvas2.dialogFont.lineHeight >> 1), GameCanvas2.dialogFont.lineHeight, GameCanvas2.dialogFont.lineHeight, 0, 360);
        for (int i = 0; i < this.rowLabels.length; i++) {
            // The clip is twice the area width here, so labels and boxes reaching past the area's
            // right edge are not cut.
            graphics.setClip(this.offsetX, this.offsetY, this.areaWidth * 2, this.areaHeight);
            this.textFont.drawString(graphics, this.rowLabels[i], labelX, this.offsetY + this.startY + (i * this.rowHeight) + this.scrollOffset + (this.cellSize >> 1), Graphics.VCENTER);
            // currentRow + i is the label's problem index plus one, so boxes appear only for
            // problems 0 to 49.
            if (this.currentRow + i <= 50 && this.currentRow + i > 0) {
                GameCanvas2.drawLabelBoxColored(graphics, "", 16698681, 9661952, this.textFont.stringWidth(this.rowLabels[i]) + labelX + 2, this.offsetY + this.startY + (i * this.rowHeight) + this.scrollOffset, this.cellSize, this.cellSize);
            }
        }
        for (int row = 0; row < this.inputs.length; row++) {
            int boxX = this.offsetX + 3 * (GameCanvas2.dialogFont.lineHeight >> 1) + 2 + this.textFont.stringWidth(this.rowLabels[row]) + 2;
            int boxY = this.offsetY + this.startY + (row * this.rowHeight) + this.scrollOffset;
            for (int digitIndex = 0; digitIndex < this.inputs[row].length; digitIndex++) {
                // Digits appear only for a real problem with a non-negative expected answer and at
                // least one typed digit.
                if (this.currentRow + row > 0 && this.slots[(this.currentRow - 1) + row][2] >= 0 && this.inputs[row][0] >= 0) {
                    this.textFont.drawString(graphics,
                            this.inputs[row][1] == -1 ? Integer.toString(this.inputs[row][0])
                            : new StringBuffer().append(Integer.toString(this.inputs[row][0])).append(Integer.toString(this.inputs[row][1])).toString(),
                            boxX + (this.cellSize >> 1), boxY + (this.cellSize >> 1), Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            // The verdict icon sits just right of the answer box; state 2 (no verdict) draws
            // nothing.
            int iconX = boxX + (this.cellSize + 2);
            int iconY = boxY + (this.cellSize >> 1);
            if (this.currentRow + row > 0) {
                switch (this.rowStates[row]) {
                    case 0:
                        this.operatorIcons.drawFrame(graphics, 1, iconX, iconY, Graphics.VCENTER);
                        break;
                    case 1:
                        this.operatorIcons.drawFrame(graphics, 0, iconX, iconY, Graphics.VCENTER);
                        break;
                }
            }
        }
        // Restores a full-screen clip, with the width fixed at 128 pixels.
        graphics.setClip(0, 0, 128, GameCanvas2.screenHeight);
    }

    @Override
    public final void paint(Graphics graphics) {
        super.paint(graphics);
        // State 3 is the demo page, whose progress bar comes from frameCounter / 30; play states
        // 4, 5, 6, 8 and 9 draw the timer bar and the list.
        switch (this.state) {
            case 3:
                switch (this.game.pageIndex) {
                    case 0:
                        paintOptions(graphics);
                        break;
                }
                paintBarValue(graphics, this.frameCounter / 30);
                this.game.paintPages(graphics);
                return;
            case 4:
            case 5:
            case 6:
            case 8:
                paintBar(graphics);
                paintOptions(graphics);
                return;
            case 9:
                paintBar(graphics);
                paintOptions(graphics);
                return;
            case 10:
            case 11:
            default:
                return;
        }
    }

    @Override
    public final void setState(int newState) {
        super.setState(newState);
        switch (this.state) {
            case 3:
                this.startY = this.startY;
                layout(3, 0);
                GameCanvas2.pageCount = 1;
                // nextProblem increments first, so -1 leads to problem 0.
                this.currentRow = -1;
                this.durationMs = 1000L;
                resetTimer();
                nextProblem();
                // computeScroll divides by rowHeight, so rowHeight must be set before the demo's
                // first scroll step in update.
                computeLayout();
                this.frameCounter = 0;
                return;
            case 4:
                layout(3, 0);
                // A new game reshuffles the problems, recomputes the answers and clears the score
                // counters; currentRow -1 makes the first nextProblem in state 5 land on problem
                // 0.
                shuffleSlots();
                computeAnswers();
                this.penalty = 0;
                this.correctAnswers = 0;
                this.endDelay = 0;
                this.currentRow = -1;
                return;
            case 5:
                this.durationMs = this.roundTimeMs;
                computeLayout();
                this.expectedAnswer = 0;
                return;
            case 6:
                // Time spent on this problem is added to the penalty total, and the sound then
                // plays for the current row's verdict.
                this.penalty += this.elapsed;
                playOutcomeSound(this.rowStates[1]);
                return;
            case 7:
            default:
                return;
            case 8:
                resetTimer();
                return;
            case 9:
                this.durationMs = 1000L;
                resetTimer();
                return;
        }
    }

    /**
     * Spreads four rows over the area, each row being a box plus a quarter of the leftover height.
     * With areaHeight 160 and cellSize 24, rowHeight is 24 + 16 = 40, and four rows fill the 160
     * pixels exactly; if the area is shorter than four boxes, the gap is negative and the rows
     * overlap.
     */
    private void computeLayout() {
        this.rowHeight = this.cellSize + ((this.areaHeight - (this.cellSize * 4)) / 4);
    }

    @Override
    public final void update() {
        super.update();
        // The key pressed this frame is handled before the state step, so a digit typed in state 8
        // can end the problem within this same update.
        handleKey(GameCanvas2.pressed);
        switch (this.state) {
            case 3:
                switch (this.game.pageIndex) {
                    case 0:
                        // In the demo, step 0 waits for the timer and then types the expected
                        // answer itself, tens digit first; step 1 scrolls and then advances,
                        // wrapping from problem 49 back to problem 0.
                        switch (GameCanvas2.demoStep) {
                            case 0:
                                this.frameCounter += GameCanvas2.frameTime;
                                if (this.finished) {
                                    // Example: an expected 37 commits 3 and then 7, while an
                                    // expected 5 commits only 5.
                                    if (this.slots[this.currentRow][2] >= 10) {
                                        this.pendingDigit = this.slots[this.currentRow][2] / 10;
                                        commitDigit();
                                    }
                                    this.pendingDigit = this.slots[this.currentRow][2] % 10;
                                    commitDigit();
                                    GameCanvas2.demoStep = 1;
                                    resetTimer();
                                    return;
                                }
                                return;
                            case 1:
                                computeScroll();
                                if (this.finished) {
                                    // Setting -1 makes nextProblem wrap to problem 0, so the demo
                                    // loops.
                                    if (this.currentRow == 49) {
                                        this.currentRow = -1;
                                    }
                                    nextProblem();
                                    resetTimer();
                                    GameCanvas2.demoStep = 0;
                                    this.frameCounter = 0;
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 4:
                setState(5);
                return;
            case 5:
                // Each problem begins here: nextProblem advances the row, and state 8 then starts
                // the answer timer.
                nextProblem();
                setState(8);
                return;
            case 6:
                // While problems remain, state 9 scrolls the list for one second and then returns
                // to state 5. After problem 49, the screen instead waits until endDelay passes
                // 1000 ms and then goes to state 10.
                if (this.currentRow < 49) {
                    setState(9);
                    return;
                }
                this.endDelay += GameCanvas2.frameTime;
                if (this.endDelay > 1000) {
                    setState(10);
                    return;
                }
                return;
            case 7:
            default:
                return;
            case 8:
                // The timer ran out without a verdict, so the problem is marked timed out (status
                // 2) and shown as wrong.
                if (this.finished) {
                    this.slots[this.currentRow][4] = 2;
                    this.rowStates[1] = 0;
                    if (this.state != 3) {
                        setState(6);
                        return;
                    }
                    return;
                }
                return;
            case 9:
                computeScroll();
                // The scroll lasts 1000 ms, which is when computeScroll reaches a full row of
                // movement.
                if (this.elapsed >= 1000) {
                    setState(5);
                    return;
                }
                return;
            case 10:
            case 11:
                return;
            case 12:
                this.game.returnToMenu();
                return;
        }
    }

    @Override
    public final void handleKey(int keyCode) {
        super.handleKey(keyCode);
        int keyChar;
        // flagsToKey turns the key flags into a character code, or -1 for none; subtracting 48
        // (the code of '0') gives the digit's value.
        if (keyCode != 0 && (keyChar = ArrayUtil.flagsToKey(keyCode)) != -1) {
            if (this.state == 8) {
                this.pendingDigit = keyChar - 48;
                commitDigit();
            }
        }
    }

    /**
     * Moves to the next problem: it clears the typing state, increments currentRow, loads that
     * problem's expected answer, rebuilds the labels, and shifts the current row's digits and
     * verdict up into the previous row's place.
     */
    private void nextProblem() {
        this.pendingDigit = -1;
        this.digitCount = 0;
        this.typedValue = 0;
        this.scrollOffset = 0;
        this.currentRow++;
        this.expectedAnswer = this.slots[this.currentRow][2];
        // one label per visible row, starting with the previous problem
        for (int i = 0; i < this.rowLabels.length; i++) {
            int row = (this.currentRow + i) - 1;
            StringBuffer label = new StringBuffer();
            if (row >= 0 && row <= 49) {
                StringBuffer[] operandTexts = new StringBuffer[2];
                operandTexts[0] = new StringBuffer().append(this.problemTable[this.slots[row][0]][0]);
                operandTexts[1] = new StringBuffer().append(Integer.toString(this.problemTable[this.slots[row][0]][2]));
                // operands flagged as decimals are shown with one fractional digit
                if (this.problemTable[this.slots[row][0]][3] == 1) {
                    if (this.problemTable[this.slots[row][0]][0] >= 10) {
                        // Two-digit tenths are split around a point, so 25 becomes "2.5".
                        operandTexts[0] = new StringBuffer().append(operandTexts[0].charAt(0)).append('.').append(operandTexts[0].charAt(1));
                    } else {
                        // For one-digit tenths, insert(0, 0) adds the digit 0 in front, so 5
                        // becomes "0.5".
                        operandTexts[0].insert(0, '.').insert(0, 0);
                    }
                }
                if (this.problemTable[this.slots[row][0]][4] == 1) {
                    if (this.problemTable[this.slots[row][0]][2] >= 10) {
                        operandTexts[1] = new StringBuffer().append(operandTexts[1].charAt(0)).append('.').append(operandTexts[1].charAt(1));
                    } else {
                        operandTexts[1].insert(0, '.').insert(0, 0);
                    }
                }
                label.append((Object) operandTexts[0]);
                // The operator code selects the sign; any other code leaves no sign in the label.
                switch (this.problemTable[this.slots[row][0]][1]) {
                    case 0:
                        label.append('+');
                        break;
                    case 1:
                        label.append('-');
                        break;
                    case 2:
                        label.append('*');
                        break;
                    case 3:
                        label.append('/');
                        break;
                }
                label.append((Object) operandTexts[1]).append('=');
            }
            this.rowLabels[i] = label.toString();
        }
        // The finished current row becomes the previous row, shown above the new one with its
        // digits and icon.
        this.rowStates[0] = this.rowStates[1];
        this.rowStates[1] = 2;
        this.inputs[0][0] = this.inputs[1][0];
        this.inputs[0][1] = this.inputs[1][1];
        this.inputs[1][0] = -1;
        this.inputs[1][1] = -1;
    }

    private void computeScroll() {
        // Scrolls one full row over 1000 ms: with rowHeight 40 the divisor is 25, so at 500 ms the
        // offset is -20, and from 1000 ms on it stays at -40. rowHeight must be between 1 and
        // 1000, or the divisor becomes zero.
        int scrollPixels = this.elapsed / (1000 / this.rowHeight);
        this.scrollOffset = -(scrollPixels > this.rowHeight ? this.rowHeight : scrollPixels);
    }

    /**
     * Resets all 200 slots and then fills the first 50 with a random problem order. The table
     * indices fall into three ranges of 60, 80 and 60 entries, each shuffled only within itself,
     * and playMode then chooses which ranges feed the 50 played slots.
     */
    private void shuffleSlots() {
        for (int i = 0; i < 200; i++) {
            this.slots[i][0] = i;
            this.slots[i][4] = 0;
            this.answers[i][0] = -1;
            this.answers[i][1] = -1;
            this.slots[i][1] = -1;
        }
        // shuffle each of the three problem ranges on its own
        for (int range = 0; range < 3; range++) {
            int rangeSize = range == 0 ? 60 : range == 1 ? 80 : 60;
            int rangeStart = range == 0 ? 0 : range == 1 ? 60 : 140;
            for (int j = 0; j < rangeSize; j++) {
                // Each position swaps with a random position in the same range; >>> 1 halves the
                // random number before the modulo.
                int swapIndex = (ArrayUtil.randomInRange(0, 1000) >>> 1) % rangeSize;
                int swapped = this.slots[j + rangeStart][0];
                this.slots[j + rangeStart][0] = this.slots[swapIndex + rangeStart][0];
                this.slots[swapIndex + rangeStart][0] = swapped;
            }
        }
        // playMode 2 takes all 50 problems from the middle range, using slots 60 to 109.
        if (this.playMode == 2) {
            for (int i = 0; i < 50; i++) {
                this.slots[i][0] = this.slots[i + 60][0];
            }
            return;
        }
        for (int half = 0; half < 2; half++) {
            // playMode 0 keeps slots 0 to 24 in place and copies slots 85 to 109 (middle range)
            // into 25 to 49; any other mode copies 60 to 84 (middle range) and 165 to 189 (last
            // range).
            int sourceStart = this.playMode == 0 ? half == 0 ? 0 : 60 : half == 0 ? 60 : 140;
            for (int j = 0; j < 25; j++) {
                int target = (half * 25) + j;
                this.slots[target][0] = this.slots[target + sourceStart][0];
            }
        }
    }

    /**
     * Applies pendingDigit to the current answer. A one-digit answer is judged on its only digit.
     * For a two-digit answer, a first digit that differs from the expected tens digit is wrong at
     * once; otherwise the verdict waits for the second digit. Example: with an expected 42, typing
     * 4 gives no verdict, then 2 makes typedValue 42 and the answer correct, while typing 5 first
     * is wrong immediately.
     */
    private void commitDigit() {
        if (this.pendingDigit != -1) {
            boolean twoDigit = this.slots[this.currentRow][2] >= 10;
            if (twoDigit && this.digitCount != 0) {
                this.answers[this.currentRow][1] = this.pendingDigit;
                this.inputs[1][1] = this.pendingDigit;
                this.typedValue = (this.typedValue * 10) + this.pendingDigit;
            } else {
                this.answers[this.currentRow][0] = this.pendingDigit;
                this.inputs[1][0] = this.pendingDigit;
                this.typedValue = this.pendingDigit;
            }
            // A verdict of -1 means undecided, 0 means wrong and 1 means right.
            int verdict = -1;
            this.slots[this.currentRow][1] = this.typedValue;
            if (!twoDigit || this.digitCount == 1) {
                if (this.expectedAnswer == this.slots[this.currentRow][1]) {
                    verdict = 1;
                } else {
                    verdict = 0;
                }
            } else if (this.slots[this.currentRow][2] >= 10 && this.digitCount == 0 && this.slots[this.currentRow][2] / 10 != this.pendingDigit) {
                verdict = 0;
            }
            this.pendingDigit = -1;
            if (verdict != -1) {
                if (verdict == 1) {
                    this.correctAnswers++;
                    this.rowStates[1] = 1;
                } else if (verdict == 0) {
                    this.rowStates[1] = 0;
                }
                this.slots[this.currentRow][4] = 1;
                // In the demo (state 3), the verdict is shown but the state changes are left to
                // the demo steps in update.
                if (this.state != 3) {
                    setState(6);
                }
            }
            this.digitCount++;
        } else if (this.finished && this.state != 3) {
            this.slots[this.currentRow][4] = 2;
            this.rowStates[1] = 0;
            if (this.state != 3) {
                setState(6);
            }
        }
    }

    /**
     * Computes expected answers for the first 50 slots. Operands flagged in [3] or [4] are in
     * tenths, and results are scaled back by integer division, which truncates. For example, 2.5 +
     * 1.5 is 25 + 15 = 40 and is stored as 4, while 0.5 * 4 is 5 * 4 = 20, divided by 10 once per
     * flagged operand and stored as 2.
     */
    private void computeAnswers() {
        for (int i = 0; i < 50; i++) {
            if (this.problemTable[this.slots[i][0]][1] == 0) {
                this.slots[i][2] = this.problemTable[this.slots[i][0]][0] + this.problemTable[this.slots[i][0]][2];
                if (this.problemTable[this.slots[i][0]][3] == 1 || this.problemTable[this.slots[i][0]][4] == 1) {
                    int[] slot = this.slots[i];
                    slot[2] = slot[2] / 10;
                }
            } else if (this.problemTable[this.slots[i][0]][1] == 1) {
                this.slots[i][2] = this.problemTable[this.slots[i][0]][0] - this.problemTable[this.slots[i][0]][2];
                if (this.problemTable[this.slots[i][0]][3] == 1 || this.problemTable[this.slots[i][0]][4] == 1) {
                    int[] slot = this.slots[i];
                    slot[2] = slot[2] / 10;
                }
            } else if (this.problemTable[this.slots[i][0]][1] == 2) {
                this.slots[i][2] = this.problemTable[this.slots[i][0]][0] * this.problemTable[this.slots[i][0]][2];
                for (int operand = 0; operand < 2; operand++) {
                    if (this.problemTable[this.slots[i][0]][operand + 3] == 1) {
                        int[] slot = this.slots[i];
                        slot[2] = slot[2] / 10;
                    }
                }
            } else {
                // Integer division; the divisor is assumed non-zero in the table. A decimal
                // divisor multiplies the quotient by 10, so the dividend is scaled before dividing
                // and only a decimal dividend is left to divide by 10: 4 / 0.5 is stored as 40 / 5.
                this.slots[i][2] = this.problemTable[this.slots[i][0]][0] * (this.problemTable[this.slots[i][0]][4] == 1 ? 10 : 1) / this.problemTable[this.slots[i][0]][2];
                if (this.problemTable[this.slots[i][0]][3] == 1) {
                    int[] slot = this.slots[i];
                    slot[2] = slot[2] / 10;
                }
            }
        }
        // Leaves currentRow at -1, so the next nextProblem starts at problem 0.
        this.currentRow = -1;
    }
}
