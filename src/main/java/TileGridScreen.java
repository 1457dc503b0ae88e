import javax.microedition.lcdui.Graphics;

/**
 * Shows 16 grid puzzles one after another; the player answers each with one of four directions.
 */
public final class TileGridScreen extends ScreenController {
    private int tileSize;
    private int solvedCount;
    private int gridSize = 7;
    private int gridX;
    private int gridY;
    private int targetIndex = 0;
    /**
     * Per puzzle: [0] correct direction 0..3, then one cell value per grid cell in row-major
     * order.
     */
    private int[][] tileData;
    private int[] slotOrder;

    public TileGridScreen(GameCanvas2 game, byte kind) {
        super(game, kind);
        GameCanvas2.helpTextBase = 274;
        this.headerText = ResourceCanvas.getString(286);
        this.bodyText = ResourceCanvas.getString(48);
        this.savedMode = 5;
        this.game.acquirePack(7);
        this.tileData = (int[][]) ArrayUtil.decodeTable(ArrayUtil.defaultMode, 71);
        initLayout();
    }

    @Override
    public final void initLayout() {
        super.initLayout();
        this.solvedCount = 0;
        this.maxLevel = 16;
        this.lastTime = 8000L;
        this.timeLimit = 16 * ((int) this.lastTime);
        this.slotOrder = new int[16];
        // Number of puzzles taken from the first half of the table: 6, 8 or 10 by player index;
        // the rest of the 16 come from the second half.
        int i = this.game.playMode == 1 ? 6 : this.game.playMode == 2 ? 8 : 10;
        // the first part of the levels comes from the first half of the table, the rest from the second half
        int[] permutation = (int[]) ArrayUtil.randomPermutation(this.tileData.length >> 1, this.tileData.length >> 1, this.tileData.length >> 1);
        for (int i2 = 0; i2 < i; i2++) {
            this.slotOrder[i2] = permutation[i2];
        }
        for (int i3 = 0; i3 < this.tileData.length >> 1; i3++) {
            permutation[i3] = i3;
        }
        int[] permutation2 = (int[]) ArrayUtil.randomPermutation(this.tileData.length >> 1, this.tileData.length >> 1, this.tileData.length >> 1);
        for (int i4 = 0; i4 < 16 - i; i4++) {
            // Offset into the second half of the table.
            this.slotOrder[i + i4] = permutation2[i4] + (this.tileData.length >> 1);
        }
        // Leaves space for a border row on each side plus one spare cell.
        this.tileSize = this.areaWidth > this.areaHeight ? this.areaHeight / (this.gridSize + 3) : this.areaWidth / (this.gridSize + 3);
        setState(0);
    }

    @Override
    public final void paint(Graphics graphics) {
        super.paint(graphics);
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
                paintMarker(graphics, this.centerX, this.centerY, this.counter);
                return;
            case 8:
                paintBar(graphics);
                drawGrid(graphics, this.targetIndex, false);
                return;
        }
    }

    @Override
    public final void setState(int i) {
        super.setState(i);
        switch (this.state) {
            case 3:
                this.game.loadArrows();
                layout(3, 0);
                GameCanvas2.pageCount = 2;
                loadLevel(0);
                return;
            case 4:
                layout(3, 0);
                return;
            case 5:
                loadLevel(this.solvedCount);
                return;
            case 6:
                this.penalty += this.elapsed;
                setSoundMode(this.counter);
                this.durationMs = 2000L;
                resetTimer();
                return;
            case 7:
            default:
                return;
            case 8:
                this.durationMs = this.lastTime;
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
                this.solvedCount++;
                setState(8);
                return;
            case 6:
                if (this.elapsed >= this.durationMs) {
                    // After the 16th puzzle the game ends; otherwise the next puzzle loads.
                    setState(this.solvedCount == 16 ? 10 : 5);
                    return;
                }
                return;
            case 7:
            default:
                return;
            case 8:
                if (this.finished) {
                    this.counter = 0;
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
    public final void handleKey(int i) {
        super.handleKey(i);
        if (i == 0) {
            return;
        }
        int i2 = -1;
        switch (this.state) {
            case 8:
                // Each mask joins a directional key with its numeric-key alternative; the last
                // matching test wins.
                if ((i & 4100) != 0) {
                    i2 = 2;
                }
                if ((i & 16392) != 0) {
                    i2 = 3;
                }
                if ((i & 1025) != 0) {
                    i2 = 1;
                }
                if ((i & 65538) != 0) {
                    i2 = 0;
                }
                if (i2 == -1) {
                    return;
                }
                // Right answer scores and shows tick 1, a wrong one tick 0; both show the result
                // for 2000 ms.
                if (i2 == this.tileData[this.targetIndex][0]) {
                    this.level++;
                    this.counter = 1;
                    setState(6);
                    return;
                }
                this.counter = 0;
                setState(6);
                return;
            default:
                return;
        }
    }

    private void drawGrid(Graphics graphics, int i, boolean z) {
        for (int i2 = 0; i2 < this.gridSize; i2++) {
            for (int i3 = 0; i3 < this.gridSize; i3++) {
                int i4 = this.gridX + (i3 * this.tileSize);
                int i5 = this.gridY + (i2 * this.tileSize);
                int i6 = this.tileData[i][(i2 * this.gridSize) + i3 + 1];
                // Bit 16 marks highlighted cells, lit only when z is set.
                if (!z || (i6 & 16) == 0) {
                    graphics.setColor(13492145);
                    graphics.fillRect(i4, i5, this.tileSize, this.tileSize);
                } else {
                    graphics.setColor(16698681);
                    graphics.fillRect(i4, i5, this.tileSize, this.tileSize);
                }
                // Strips the highlight bit so only wall bits 1, 2, 4 and 8 remain.
                if (i6 > 15) {
                    i6 &= -17;
                }
                if ((i6 & 1) != 0) {
                    paintBarFrames(graphics, i4, i5, 1);
                }
                if ((i6 & 2) != 0) {
                    paintBarFrames(graphics, i4, i5, 2);
                }
                if ((i6 & 4) != 0) {
                    paintBarFrames(graphics, i4, i5, 4);
                }
                if ((i6 & 8) != 0) {
                    paintBarFrames(graphics, i4, i5, 8);
                }
            }
        }
        for (int i7 = 0; i7 < this.gridSize; i7++) {
            int i8 = this.gridX + (i7 * this.tileSize);
            // The middle column and row carry exit arrows instead of outer walls.
            if (i7 != this.gridSize >> 1) {
                paintBarFrames(graphics, i8, this.gridY + (-1 * this.tileSize), 1);
                paintBarFrames(graphics, i8, this.gridY + (this.gridSize * this.tileSize), 4);
            } else {
                this.game.drawImageFrame(graphics, this.game.upArrow, -1, i8 + (this.tileSize >> 1), this.gridY, Graphics.HCENTER | Graphics.BOTTOM);
                this.game.drawImageFrame(graphics, this.game.downArrow, -1, i8 + (this.tileSize >> 1), this.gridY + (this.gridSize * this.tileSize), Graphics.HCENTER | Graphics.TOP);
            }
        }
        for (int i9 = 0; i9 < this.gridSize; i9++) {
            int i10 = this.gridY + (i9 * this.tileSize);
            if (i9 != this.gridSize >> 1) {
                paintBarFrames(graphics, this.gridX + (-1 * this.tileSize), i10, 2);
                paintBarFrames(graphics, this.gridX + (this.gridSize * this.tileSize), i10, 8);
            } else {
                this.game.drawImageFrame(graphics, this.game.leftArrow, -1, this.gridX, i10 + (this.tileSize >> 1), Graphics.VCENTER | Graphics.RIGHT);
                this.game.drawImageFrame(graphics, this.game.rightArrow, -1, this.gridX + (this.gridSize * this.tileSize), i10 + (this.tileSize >> 1), Graphics.VCENTER | Graphics.LEFT);
            }
        }
        graphics.setColor(16677941);
        // Marks the center cell, e.g. grid 7 with tile 10 puts it 30 pixels from the grid's left
        // edge.
        graphics.fillRect((this.gridX + ((this.gridSize * this.tileSize) >> 1)) - (this.tileSize >> 1), (this.gridY - (this.tileSize >> 1)) + ((this.gridSize * this.tileSize) >> 1), this.tileSize, this.tileSize);
    }

    /**
     * Draws one wall: 1 bottom, 2 right, 4 top, 8 left edge of a cell.
     */
    private void paintBarFrames(Graphics graphics, int i, int i2, int i3) {
        graphics.setColor(4346488);
        switch (i3) {
            case 1:
                graphics.drawLine(i, i2 + this.tileSize, i + this.tileSize, i2 + this.tileSize);
                return;
            case 2:
                graphics.drawLine(i + this.tileSize, i2, i + this.tileSize, i2 + this.tileSize);
                return;
            case 4:
                graphics.drawLine(i, i2, i + this.tileSize, i2);
                return;
            case 8:
                graphics.drawLine(i, i2, i, i2 + this.tileSize);
                return;
            default:
                return;
        }
    }

    private void loadLevel(int i) {
        this.targetIndex = this.slotOrder[i];
        // Puzzles whose data is as long as the first puzzle's are 7 by 7; all others are taken as
        // 9 by 9.
        this.gridSize = this.tileData[this.targetIndex].length == this.tileData[0].length ? 7 : 9;
        this.tileSize = this.areaWidth > this.areaHeight ? this.areaHeight / (this.gridSize + 3) : this.areaWidth / (this.gridSize + 3);
        this.gridX = this.offsetX + ((this.areaWidth - (this.gridSize * this.tileSize)) >> 1);
        this.gridY = this.offsetY + ((this.areaHeight - (this.gridSize * this.tileSize)) >> 1);
    }
}
