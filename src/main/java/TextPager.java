/*
 * Wraps a string into lines that fit a box and draws them with a Palette font in one of three
 * ways: as a static block, as a window paged line by line with arrow icons, or as a vertical
 * marquee that bounces through overlong text. Both constructors and setText go through layout.
 * Layout fixes the wrapped lines, the visible line count, the per-line x offsets and the vertical
 * offset that paintText, paintRevealing and the utilities read later. paintText and paintRevealing
 * also advance animation state (marqueeOffset, revealSteps) while drawing, so each call moves the
 * effect one frame.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPager {
   public int     originX,originY,width,height,visibleLines;
   public String[] lines;
   private int[]   lineX;
   private int     firstLine;
   private boolean scrollable;
   public Palette font;
   private int     revealSteps,align,alignOffsetY;

   /* ---------------------------------------------------------------- */
   /*  Ctors                                                           */
   /* ---------------------------------------------------------------- */
   public TextPager(Palette font, String txt, int x,int y,int w,int h,int align){
      // Uses the given alignment and never auto-scrolls; text taller than h becomes a paged window
      // instead.
      layout(font, txt, x,y,w,h, align, false);
   }
   public TextPager(Palette font, String txt, int x,int y,int w,int h, boolean autoScroll){
      // Centres the text; overflowing text rolls as a marquee when autoScroll is true and is paged
      // otherwise.
      layout(font, txt, x,y,w,h, Graphics.HCENTER|Graphics.VCENTER,autoScroll);
   }

   /** Change text only (keeps geometry); an auto-scrolling text starts again from the top. */
   public final void setText(String txt){
      marqueeOffset = 0; scrollTimer = 0; scrollDown = true;
      // Passes the stored align, which layout may already have forced to HCENTER|TOP for a
      // marquee.
      layout(font, txt, originX,originY,width,height,align, autoScroll);  
   }

   /* ---------------------------------------------------------------- */
   /*  Internal helper - prepares all metrics                          */
   /* ---------------------------------------------------------------- */
   private boolean autoScroll = false;                 // text rolls vertically instead of paging
   private int marqueeOffset = 0, scrollTimer = 0;
   private boolean scrollDown = true;
   private void layout(Palette font,String
   txt,int x,int y,int w,int h,int align, boolean autoScroll){
      this.originX=x; this.originY=y; this.width=w; this.height=h; alignOffsetY=0; firstLine=0;
      revealSteps = 0;
      this.font = font;
      scrollable = false;
      int arrowHeight=0;

      lines = ArrayUtil.wrapText(font,w,txt,true);
      // The marquee is enabled only when the wrapped lines are taller than the box; top alignment
      // then puts the first line at originY when marqueeOffset is 0.
      if (autoScroll && lines.length*this.font.lineHeight > h)
         { this.autoScroll = true;  align = Graphics.HCENTER|Graphics.TOP; }
      this.align = align;

      /* ---- vertical metrics ---------------------------------------- */
      if (lines.length*this.font.lineHeight > h){
         if (!this.autoScroll) {
            GameCanvas2.ensureIconSheet();
            scrollable=true;
            arrowHeight=GameCanvas2.iconSheet.dimensions[3];
            // Space for an up arrow and a down arrow is removed first, e.g. h 60, arrow height 8
            // and lineHeight 10 give (60-16)/10 = 4 lines; at least one line is kept even in a
            // tiny box.
            visibleLines=(h-(arrowHeight<<1))/this.font.lineHeight;
            visibleLines=(visibleLines==0)?1:visibleLines;
         }
         else {
            if (this.autoScroll) {
            }
            // The marquee draws every line and relies on the clip in paintText to hide what falls
            // outside the box.
            visibleLines=lines.length;
         }
      } else visibleLines=lines.length;

      /* ---- vertical start ------------------------------------------ */
      if ((align&Graphics.VCENTER)!=0)
         alignOffsetY=(h>>1)-((visibleLines*this.font.lineHeight)>>1);
      else if ((align&Graphics.BOTTOM)!=0)
         alignOffsetY=-(visibleLines*this.font.lineHeight+arrowHeight);
      else if ((align&Graphics.TOP)!=0)
         alignOffsetY+=arrowHeight;

      /* ---- horizontal offsets -------------------------------------- */
      lineX = new int[lines.length];
      for (int i=0;i<lines.length;i++){
         // Lines with neither HCENTER nor RIGHT keep offset 0, i.e. left aligned.
         if ((align&Graphics.HCENTER)!=0)
            lineX[i]=(w - this.font.stringWidth(lines[i]))>>1;
         else if ((align&Graphics.RIGHT)!=0)
            lineX[i]=(w - this.font.stringWidth(lines[i]));
      }
   }

   /* ---------------------------------------------------------------- */
   /*  Paint                                                            */
   /* ---------------------------------------------------------------- */
   public final void paintText(Graphics g){
      // Each arrow appears only while lines are hidden on its side of the window.
      if (!autoScroll && firstLine > 0) GameCanvas2.drawScrollUpArrow(g,originX + ((width -  GameCanvas2.iconSheet.dimensions[2]) >> 1), originY);


      if (!autoScroll && firstLine + visibleLines < lines.length ) GameCanvas2.drawScrollDownArrow(g,originX +  ((width - GameCanvas2.iconSheet.dimensions[2]) >> 1), originY + height  - GameCanvas2.iconSheet.dimensions[3]);
      if (autoScroll){
         g.setClip(originX,originY,width,height);
         for (int i=0;i<lines.length;i++)
            font.drawStringClipped(g, lines[i],
                    originX+lineX[i],
                    originY+alignOffsetY+i*font.lineHeight + marqueeOffset,0);
         // Restores a clip covering the 128x160 area.
         g.setClip(0,0, 128, 160 );
      } else {
         for(int i=firstLine; i<visibleLines+ firstLine;i++)
            font.drawString(g,lines[i],originX+lineX[i],originY+alignOffsetY+(i-firstLine)*font.lineHeight,0);
      }
      if (autoScroll) {
         // The offset moves one pixel each time more than 100 ms of frameTime has built up. With
         // 10 lines of 10 px in a 50 px box, it falls until it passes below -(110-50) = -60, then
         // climbs until it passes above 10, then falls again.
         if (scrollTimer > 100){
            if (scrollDown){
               if (marqueeOffset < - ( (lines.length + 1)*font.lineHeight  - height) ) scrollDown = false;
               marqueeOffset--;
            }
            else {
               if (marqueeOffset > font.lineHeight) scrollDown = true;
               marqueeOffset++;
            }
            scrollTimer = 0;
         }
         scrollTimer += GameCanvas2.frameTime;
      }

   }
   public final void paintRevealing(Graphics g){
      if (firstLine > 0) GameCanvas2.drawScrollUpArrow(g, originX + ((width -GameCanvas2.iconSheet.dimensions[2]) >> 1), originY);
       
      
      if (firstLine + visibleLines < lines.length ) GameCanvas2.drawScrollDownArrow(g, originX + ((width -GameCanvas2.iconSheet.dimensions[2]) >> 1), originY + height -GameCanvas2.iconSheet.dimensions[3]);
      
            int lineIdx=firstLine;
            // Every five steps of revealSteps reveals one more full line; the remainder gives a
            // fraction of the next line.
            for (;lineIdx<firstLine+(revealSteps/5);lineIdx++)
                    font.drawString(g,lines[lineIdx],originX+lineX[lineIdx],originY+alignOffsetY+(lineIdx-firstLine)*font.lineHeight,0);

            if (lineIdx<lines.length){
                    String s;
                    // With a 20-character line and revealSteps 7, one full line is drawn and this
                    // one shows 20*2/5-1 = 7 characters.
                    int len=lines[lineIdx].length()*(revealSteps%5)/5-1;
                    s= (len>0)?lines[lineIdx].substring(0,len):"";
                    font.drawString(g,s,originX+lineX[lineIdx],originY+alignOffsetY+(lineIdx-firstLine)*font.lineHeight,0);
                    // Growth stops once the full-line count reaches visibleLines, leaving the
                    // whole window revealed.
                    if (revealSteps/5<visibleLines) revealSteps++;
           }

  }

   /* ---------------------------------------------------------------- */
   /*  Utilities                                                       */
   /* ---------------------------------------------------------------- */
   public final int getTextHeight(){
      // Each line counts as lineHeight+1, plus two arrow rows when the text is paged.
      if (scrollable) return visibleLines*(font.lineHeight+1)+(GameCanvas2.iconSheet.frameHeight(0)<<1);
      return visibleLines*(font.lineHeight+1);
   }
   public final int getBaseY(){
      return originY+alignOffsetY+0*font.lineHeight;
   }
   /**
    * Clearing alignOffsetY makes newY the top of the first line directly.
    */
   public final void setOriginY(int newY){ originY=newY; alignOffsetY=0; }

   public final void scrollByKeys(int keys){
      if (!scrollable) return;
      // One key mask moves the window back a line and the other forward, each only while lines
      // remain on that side.
      if((keys&0x401)!=0 && firstLine>0) firstLine--;
      if((keys&0x10002)!=0&&firstLine+visibleLines<lines.length) firstLine++;
   }
}
