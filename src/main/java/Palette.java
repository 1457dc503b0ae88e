/*
 * Draws text with a bitmap font. The constructor decodes a glyph table whose rows hold a character
 * code, the glyph's source x and y in one sheet image, and its width and height, then builds a
 * code-to-row lookup. drawText lays glyphs out left to right, clipping to each glyph's rectangle
 * and drawing the whole sheet shifted so only that glyph shows. The width methods add up the same
 * table widths.
 */
import javax.microedition.lcdui.Graphics;

public final class Palette {
    public int lineHeight;
    private int glyphImageId;
    private int[][] glyphTable;
    private int[] charIndex;

    /**
     * kind is not used.
     */
    public Palette(byte kind) {
        this();
    }

    private Palette() {
        GameMidlet.canvas.acquirePack(25);
        this.glyphTable = (int[][])ArrayUtil.decodeTable(ArrayUtil.defaultMode, 241);
        // charIndex is sized by the last row's code, so the table must list its largest code last.
        // Codes missing from the table map to row 0, and codes above the largest throw
        // ArrayIndexOutOfBoundsException.
        this.charIndex = new int[this.glyphTable[this.glyphTable.length - 1][0] + 1];

        for(int i = 0; i < this.glyphTable.length; ++i) {
            this.charIndex[this.glyphTable[i][0]] = i;
        }

        this.glyphImageId = GameMidlet.canvas.loadImageFrame(242, -1);
        // Line height comes from the first glyph's height.
        this.lineHeight = this.glyphTable[0][4];
        ResourceCanvas.releasePack(25);
    }

    public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        this.drawText(graphics, text, x, y, anchor, false);
    }

    public final void drawStringClipped(Graphics graphics, String text, int x, int y, int anchor) {
        this.drawText(graphics, text, x, y, anchor, true);
    }

    private void drawText(Graphics graphics, String text, int x, int y, int anchor, boolean clipped) {
        int width = this.stringWidth(text);
        char[] chars = text.toCharArray();
        // HCENTER shifts left by half the text width and RIGHT by the full width; VCENTER and
        // BOTTOM shift up by half or all of lineHeight.
        if((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        } else if((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }

        if((anchor & Graphics.VCENTER) != 0) {
            y -= this.lineHeight >> 1;
        } else if((anchor & Graphics.BOTTOM) != 0) {
            y -= this.lineHeight;
        }

        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int offset = 0;

        for(int i = 0; i < text.length(); ++i) {
            int glyphWidth = this.glyphTable[this.charIndex[chars[i]]][3];
            int glyphHeight = this.glyphTable[this.charIndex[chars[i]]][4];
            // Spaces (code 32) only advance the pen.
            if(chars[i] != 32) {
                int left;
                int top;
                if(clipped) {
                    // keep each glyph's clip inside the caller's clip rectangle
                    left = Math.max(clipX, offset + x);
                    top = Math.max(clipY, y);
                    // Example: with clipX 10 and an 8-wide glyph at x 6, left is 10 and the width
                    // is 8 - (10 - 6) = 4, so only the glyph's right half shows.
                    graphics.setClip(left, top, left == clipX ? glyphWidth - (clipX - (offset + x)):(left + glyphWidth > clipX + clipWidth ? clipX + clipWidth - (offset + x):glyphWidth), top == clipY ? glyphHeight - (clipY - y):(top + glyphHeight > clipY + clipHeight ? clipY + clipHeight - y:glyphHeight));
                } else {
                    graphics.setClip(offset + x, y, glyphWidth, glyphHeight);
                }

                // Drawing the sheet at minus the glyph's source offset lines that glyph up with
                // the clip.
                GameMidlet.canvas.drawImageFrame(graphics, this.glyphImageId, 0, -this.glyphTable[this.charIndex[chars[i]]][1] + x + offset, -this.glyphTable[this.charIndex[chars[i]]][2] + y, 0);
            }

            offset += glyphWidth;
        }

        // Restores the caller's clip.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final int measure(String text) {
        return this.stringWidth(text);
    }

    public final int stringWidth(String text) {
        int width = 0;
        char[] chars = text.toCharArray();

        for(int i = 0; i < chars.length; ++i) {
            width += this.glyphTable[this.charIndex[chars[i]]][3];
        }

        return width;
    }

    public final int charWidth(char ch) {
        return this.glyphTable[this.charIndex[ch]][3];
    }
}
