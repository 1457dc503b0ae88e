/*
 * Runs a 16-round grid puzzle in which each round shows one layout from a decoded table as a
 * square of tiles with walls. The player answers with one of four key groups before an 8000 ms
 * timer runs out. initLayout picks the 16 layouts, and setState(5) loads the next one through
 * loadLevel. handleKey compares the answer with the layout's stored answer in element 0 and moves
 * to feedback state 6, from which update goes on to the next round or, after 16 rounds, to state
 * 10. State 3 shows layout slotOrder[0] as a two-page demo.
 */
import javax.microedition.lcdui.Graphics;

public final class TileGridScreen extends ScreenController {
    private int tileSize;
    private int roundsPlayed;
    /**
     * Tiles per side, 7 or 9, chosen per layout in loadLevel.
     */
    private int gridSize = 7;
    private int gridX;
    private int gridY;
    /**
     * Row of tileData currently shown.
     */
    private int targetIndex = 0;
    /**
     * Decoded layouts: element 0 is the answer code that handleKey compares against, followed by
     * gridSize * gridSize cell bit sets in row order.
     */
    private int[][] tileData;
    /**
     * Rows of tileData for the 16 rounds, in play order.
     */
    private int[] slotOrder;

    public TileGridScreen(GameCanvas2 game, byte kind) {
        super(game, kind);
        GameCanvas2.helpTextBase = 274;
        this.headerText = ResourceCanvas.getString(286);
        this.bodyText = ResourceCanvas.getString(48);
        this.playKeyMap = 5;
        this.game.acquirePack(7);
        this.tileData = (int[][]) ArrayUtil.decodeTable(ArrayUtil.defaultMode, 71);
        initLayout();
    }

    @Override
    public final void initLayout() {
        super.initLayout();
        this.roundsPlayed = 0;
        this.maxCorrect = 16;
        this.roundTimeMs = 8000L;
        // 16 rounds of 8000 ms give a budget of 128000 ms.
        this.timeLimit = 16 * ((int) this.roundTimeMs);
        this.slotOrder = new int[16];
        // playMode sets how many rounds come from the first half of the table (6 for mode 1, 8 for
        // mode 2, 10 otherwise); the remaining rounds come from the second half.
        int firstHalfCount = this.game.playMode == 1 ? 6 : this.game.playMode == 2 ? 8 : 10;
        // the first part of the levels comes from the first half of the table, the rest from the second half
        int[] permutation = ArrayUtil.randomPermutation(this.tileData.length >> 1, this.tileData.length >> 1, this.tileData.length >> 1);
        for (int i = 0; i < firstHalfCount; i++) {
            this.slotOrder[i] = permutation[i];
        }
        for (int i = 0; i < this.tileData.length >> 1; i++) {
            permutation[i] = i;
        }
        int[] permutation2 = ArrayUtil.randomPermutation(this.tileData.length >> 1, this.tileData.length >> 1, this.tileData.length >> 1);
        for (int i = 0; i < 16 - firstHalfCount; i++) {
            // Second-half entries are offset by half the table length.
            this.slotOrder[firstHalfCount + i] = permutation2[i] + (this.tileData.length >> 1);
        }
        // Tiles are sized so that gridSize plus 3 tiles fit the shorter side, leaving room for the
        // border walls and arrows: with a 120-pixel side and gridSize 7, tileSize is 12.
        this.tileSize = this.areaWidth > this.areaHeight ? this.areaHeight / (this.gridSize + 3) : this.areaWidth / (this.gridSize + 3);
        setState(0);
    }

    @Override
    public final void paint(Graphics graphics) {
        super.paint(graphics);
        // Demo page 0 shows the plain grid and page 1 the highlighted solution with a right-answer
        // marker; state 6 shows the solution with the outcome, and state 8 shows the plain puzzle
        // while the player answers.
        switch (this.state) {
            case 3:
                switch (this.game.pageIndex) {
                    case 0:
                        drawGrid(graphics, 0, false);
                        paintBarValue(graphics, 0);
                        break;
                    case 1:
                        drawGrid(graphics, 0, true);
                        paintMarker(graphics, this.centerX, this.centerY, 1);
                        paintBarValue(graphics, 100);
                        break;
                }
                this.game.paintPages(graphics);
                return;
            case 4:
            case 5:
            case 7:
            default:
                return;
            case 6:
                paintBar(graphics);
                drawGrid(graphics, this.targetIndex, true);
                paintMarker(graphics, this.centerX, this.centerY, this.lastOutcome);
                return;
            case 8:
                paintBar(graphics);
                drawGrid(graphics, this.targetIndex, false);
                return;
        }
    }

    @Override
    public final void setState(int newState) {
        super.setState(newState);
        switch (this.state) {
            case 3:
                this.game.loadArrows();
                layout(3, 0);
                GameCanvas2.pageCount = 2;
                // The demo always shows the first chosen layout.
                loadLevel(0);
                return;
            case 4:
                layout(3, 0);
                return;
            case 5:
                // roundsPlayed still counts only finished rounds here, so round k loads
                // slotOrder[k]; update increments the count right after.
                loadLevel(this.roundsPlayed);
                return;
            case 6:
                this.penalty += this.elapsed;
                playOutcomeSound(this.lastOutcome);
                // Feedback stays on screen for 2000 ms.
                this.durationMs = 2000L;
                resetTimer();
                return;
            case 7:
            default:
                return;
            case 8:
                this.durationMs = this.roundTimeMs;
                resetTimer();
                return;
        }
    }

    @Override
    public final void update() {
        super.update();
        handleKey(GameCanvas2.pressed);
        switch (this.state) {
            case 4:
                setState(5);
                return;
            case 5:
                this.roundsPlayed++;
                setState(8);
                return;
            case 6:
                if (this.elapsed >= this.durationMs) {
                    // After the 16th round the game ends in state 10.
                    setState(this.roundsPlayed == 16 ? 10 : 5);
                    return;
                }
                return;
            case 7:
            default:
                return;
            case 8:
                // A timeout counts as a wrong answer.
                if (this.finished) {
                    this.lastOutcome = 0;
                    setState(6);
                    return;
                }
                return;
            case 9:
            case 10:
            case 11:
                return;
            case 12:
                this.game.returnToMenu();
                return;
        }
    }

    @Override
    public final void handleKey(int keys) {
        super.handleKey(keys);
        if (keys == 0) {
            return;
        }
        int answer = -1;
        switch (this.state) {
            case 8:
                // Each mask maps a group of key flags to an answer code; if several match, the
                // later test wins, so 0 beats 1, 1 beats 3 and 3 beats 2.
                if ((keys & 4100) != 0) {
                    answer = 2;
                }
                if ((keys & 16392) != 0) {
                    answer = 3;
                }
                if ((keys & 1025) != 0) {
                    answer = 1;
                }
                if ((keys & 65538) != 0) {
                    answer = 0;
                }
                if (answer == -1) {
                    return;
                }
                // Right or wrong, one answer ends the round and moves to feedback.
                if (answer == this.tileData[this.targetIndex][0]) {
                    this.correctAnswers++;
                    this.lastOutcome = 1;
                    setState(6);
                    return;
                }
                this.lastOutcome = 0;
                setState(6);
                return;
            default:
                return;
        }
    }

    /**
     * Draws the layout's cells, then a border of walls around the grid with arrow images in place
     * of walls at the middle column and row, and finally a square over the centre cell.
     */
    private void drawGrid(Graphics graphics, int puzzleIndex, boolean showHighlight) {
        for (int row = 0; row < this.gridSize; row++) {
            for (int col = 0; col < this.gridSize; col++) {
                int cellX = this.gridX + (col * this.tileSize);
                int cellY = this.gridY + (row * this.tileSize);
                // The +1 skips element 0, which holds the answer.
                int cellBits = this.tileData[puzzleIndex][(row * this.gridSize) + col + 1];
                // Bit 16 marks highlighted cells, lit only when showHighlight is set.
                if (!showHighlight || (cellBits & 16) == 0) {
                    graphics.setColor(13492145);
                    graphics.fillRect(cellX, cellY, this.tileSize, this.tileSize);
                } else {
                    graphics.setColor(16698681);
                    graphics.fillRect(cellX, cellY, this.tileSize, this.tileSize);
                }
                // Clears bit 16 (-17 has every bit set except 16), so only the wall bits 1, 2, 4
                // and 8 remain.
                if (cellBits > 15) {
                    cellBits &= -17;
                }
                if ((cellBits & 1) != 0) {
                    drawWall(graphics, cellX, cellY, 1);
                }
                if ((cellBits & 2) != 0) {
                    drawWall(graphics, cellX, cellY, 2);
                }
                if ((cellBits & 4) != 0) {
                    drawWall(graphics, cellX, cellY, 4);
                }
                if ((cellBits & 8) != 0) {
                    drawWall(graphics, cellX, cellY, 8);
                }
            }
        }
        for (int col = 0; col < this.gridSize; col++) {
            int x = this.gridX + (col * this.tileSize);
            // Border walls are drawn from the cells just outside the grid: wall 1 of the row above
            // is the grid's top edge, and wall 4 of the row below is its bottom edge. The middle
            // column (column 3 when gridSize is 7) gets arrows instead, which leaves a gap in the
            // border.
            if (col != this.gridSize >> 1) {
                drawWall(graphics, x, this.gridY + (-1 * this.tileSize), 1);
                drawWall(graphics, x, this.gridY + (this.gridSize * this.tileSize), 4);
            } else {
                this.game.drawImageFrame(graphics, this.game.upArrow, -1, x + (this.tileSize >> 1), this.gridY, Graphics.HCENTER | Graphics.BOTTOM);
                this.game.drawImageFrame(graphics, this.game.downArrow, -1, x + (this.tileSize >> 1), this.gridY + (this.gridSize * this.tileSize), Graphics.HCENTER | Graphics.TOP);
            }
        }
        for (int row = 0; row < this.gridSize; row++) {
            int y = this.gridY + (row * this.tileSize);
            if (row != this.gridSize >> 1) {
                // Likewise, wall 2 of the column to the left is the grid's left edge, and wall 8
                // of the column to the right is its right edge.
                drawWall(graphics, this.gridX + (-1 * this.tileSize), y, 2);
                drawWall(graphics, this.gridX + (this.gridSize * this.tileSize), y, 8);
            } else {
                this.game.drawImageFrame(graphics, this.game.leftArrow, -1, this.gridX, y + (this.tileSize >> 1), Graphics.VCENTER | Graphics.RIGHT);
                this.game.drawImageFrame(graphics, this.game.rightArrow, -1, this.gridX + (this.gridSize * this.tileSize), y + (this.tileSize >> 1), Graphics.VCENTER | Graphics.LEFT);
            }
        }
        graphics.setColor(16677941);
        // Centre square: with gridSize 7 and tileSize 12 the grid is 84 pixels wide, so x is gridX
        // + 42 - 6 = gridX + 36, which is exactly the centre cell in column 3.
        graphics.fillRect((this.gridX + ((this.gridSize * this.tileSize) >> 1)) - (this.tileSize >> 1), (this.gridY - (this.tileSize >> 1)) + ((this.gridSize * this.tileSize) >> 1), this.tileSize, this.tileSize);
    }

    /**
     * Draws one edge of the tile at (x, y): 1 is the bottom edge, 2 the right, 4 the top and 8 the
     * left; any other value draws nothing.
     */
    private void drawWall(Graphics graphics, int x, int y, int wall) {
        graphics.setColor(4346488);
        switch (wall) {
            case 1:
                graphics.drawLine(x, y + this.tileSize, x + this.tileSize, y + this.tileSize);
                return;
            case 2:
                graphics.drawLine(x + this.tileSize, y, x + this.tileSize, y + this.tileSize);
                return;
            case 4:
                graphics.drawLine(x, y, x + this.tileSize, y);
                return;
            case 8:
                graphics.drawLine(x, y, x, y + this.tileSize);
                return;
            default:
                return;
        }
    }

    /**
     * Loads layout slotOrder[slot] and recomputes its size and position: a row the same length as
     * row 0 is drawn 7 by 7, and any other row 9 by 9. The grid is then centred in the area, so a
     * 120-pixel-wide area holding 84 pixels of grid gives gridX = offsetX + 18.
     */
    private void loadLevel(int slot) {
        this.targetIndex = this.slotOrder[slot];
        this.gridSize = this.tileData[this.targetIndex].length == this.tileData[0].length ? 7 : 9;
        this.tileSize = this.areaWidth > this.areaHeight ? this.areaHeight / (this.gridSize + 3) : this.areaWidth / (this.gridSize + 3);
        this.gridX = this.offsetX + ((this.areaWidth - (this.gridSize * this.tileSize)) >> 1);
        this.gridY = this.offsetY + ((this.areaHeight - (this.gridSize * this.tileSize)) >> 1);
    }
}
