import javax.microedition.lcdui.Graphics;

public final class PuzzleScreen extends ScreenController {

   private byte slotCount;


   // ------------------------------------------------------------------
   // Round / timing bookkeeping
   // ------------------------------------------------------------------
   private int round          = 0;      // index of current question
   private boolean waiting    = false;  // "get ready" gap between rounds

   // ------------------------------------------------------------------
   // Layout
   // ------------------------------------------------------------------
   private int cellW, cellH, gap, originX, originY;

   // ------------------------------------------------------------------
   // Puzzle state
   // ------------------------------------------------------------------
   private byte[]  cells;     // current option indices (-1 = empty)
   private byte[]  sequence;  // master shuffle order
   private int     target;    // value we are hunting
   private int matchCount;

   private Palette  font;           private SpriteSet sprites;

   /* ------------------------------------------------------------------ */
   /*  Constructor                                                       */
   /* ------------------------------------------------------------------ */
   public PuzzleScreen(GameCanvas2 game, byte kind) {
      super(game,kind);
      headerText = ResourceCanvas.getString(283);
      bodyText = ResourceCanvas.getString(42);
      playKeyMap  = 7;

      initLayout();
   }

   /* ------------------------------------------------------------------ */
   /*  Game-specific resources                                           */
   /* ------------------------------------------------------------------ */
   public final void release() {
      super.release();
      font     = null;
      
   }

   /* ------------------------------------------------------------------ */
   /*  Initialisation                                                    */
   /* ------------------------------------------------------------------ */
   public final void initLayout(){
      super.initLayout();

      /* ---- resources ------------------------------------------------- */
      GameCanvas2.helpTextBase = 268;
      font     = GameCanvas2.palette;
      game.acquirePack(17);
      sprites = new SpriteSet( 29);
      ResourceCanvas.releasePack(17);

      /* ---- arrays ---------------------------------------------------- */
      cells    = new byte[9];
      sequence = new byte[12];

      /* ---- base layout params --------------------------------------- */
      slotCount = 3;
      if (playMode == 1) slotCount++;
      roundTimeMs    = 8000L;
      maxCorrect   = 10;                                      // questions
      // Score cap is ten questions times the per-question time, for example 10 * 8000 = 80000.
      timeLimit = (10 * (int) roundTimeMs);

      /* ---- shuffle sequence ------------------------------------------ */
      for (byte k = 0; k < 12; k++) sequence[k] = k;
      // Starting at 2 means indices 0 and 1 are never picked as i, so they move only when a random
      // swapIndex hits them.
      for (int i = 2; i < 12; i++) { // the first two entries are only swapped with later ones
         int swapIndex = ArrayUtil.nextNonNegative() % 12;
         byte swapped = sequence[swapIndex]; sequence[swapIndex] = sequence[i]; sequence[i] = swapped;
      }
     
      this.setState(0);
   }

   /* ------------------------------------------------------------------ */
   /*  Round helpers                                                     */
   /* ------------------------------------------------------------------ */
   /** Fills the slots for the current round: the target twice plus distractors, shuffled. */
   private void computeLayout() {
      // compute number of filled slots
      this.slotCount = 3;
      // Later rounds show more options: rounds 7 and up give 9, 7 or 5 by playMode, rounds 5
      // and 6 give 7, 5 or 3, earlier rounds give 5 or 3.
      if (this.round >= 7) {
         if (playMode == 1) this.slotCount = 9;
         else if (playMode == 2) this.slotCount = 7;
         else this.slotCount = 5;
      } else if (this.round >= 5) {
         if (playMode == 1) this.slotCount = 7;
         else if (playMode == 2) this.slotCount = 5;
      } else if (playMode == 1) this.slotCount = 5;

      int i;
      for (i = 0; i < 9; ++i) cells[i] = -1;
      
      // The target always occupies two slots, so a round is won only after two correct presses;
      // matchCount counts them.
      this.target = cells[1] = cells[0] = this.sequence[this.round % 12];
      
      for (i = 2; i < this.slotCount; ++i) {
         // fill the remaining slots with other values
         this.cells[i] = this.sequence[(this.round + i + 1) % 12];
      }
      // Shuffles all nine cells, including the -1 empties, so filled slots land anywhere on the
      // grid rather than only in the first slotCount cells.
      for (i = 0; i < 9; ++i) {
         int swapIndex = ArrayUtil.nextNonNegative() % 9;
         byte swapped = this.cells[swapIndex];
         this.cells[swapIndex] = this.cells[i];
         this.cells[i] = swapped;
      }
      this.matchCount = 0;
      // Starts the "get ready" gap; update() clears it after durationMs (1000 ms) and only then
      // starts the roundTimeMs answer timer.
      this.waiting = true;
      
   }

   /** Grid geometry derived from the font height and the available area. */
   private void layoutGrid() {
      cellW = cellH = font.lineHeight << 1;
      gap   = (cellW >> 3);
      // Shrinks the gap so three rows fit the area height; with cellH 24 and areaHeight 70 the gap
      // becomes (70 - 72) >> 1 = -1, which the next line raises to 1.
      if (cellH*3 + (gap<<1) > areaHeight) gap = (areaHeight - cellH*3) >> 1;
      if (gap<=0) gap = 1;

      int gridW = cellW*3 + (gap<<1);
      int gridH = cellH*3 + (gap<<1);
      originX = ((areaWidth  - gridW)>>1) + offsetX;
      originY = ((areaHeight - gridH)>>1) + offsetY;
   }

   /* ------------------------------------------------------------------ */
   /*  Drawing routines                                                  */
   /* ------------------------------------------------------------------ */
   public final void paint(Graphics g) {
      super.paint(g);
      switch (state) {
         case 3:                // intro ‘get ready’
            paintOptions(g);  // empty slots
            switch (game.pageIndex){
               case 0 : paintBarValue(g, 0);
                        break;
               case 1 : paintMarker(g, offsetX + (areaWidth >> 1),offsetY+ (areaHeight >> 1), 1);
                                paintBarValue(g, 100);
                        break;
               default: break;
            }
            game.paintPages(g);
            break;

         case 8:    // waiting for answer
         case 5:                // new question
            paintOptions(g);
            if (!waiting) paintBar(g);
            break;

           case 6:         // round result
            paintBar(g);
            paintOptions(g);
            paintMarker(g, centerX, centerY, lastOutcome);
            break;
         default: break;
      }
   }

   /** Draw the 3×3 dial */
   private void paintOptions(Graphics g){
      int number = 1;
      for (int r=0;r<3; r++) for (int c=0;c<3; c++){
         int idx = c + r*3;
         int cx0 = originX + c*(cellW+gap) + (cellW>>1);
         int cy0 = originY + r*(cellH+gap) + (cellH>>1);
         int highlight = 0;
         // During the intro's second phase the target cells are drawn highlighted as a
         // demonstration.
         if (state==3 && game.pageIndex == 1 && target == cells[idx]) highlight--;

         if (!waiting && cells[idx] >= 0) { // options
            // Found cells (value 20 or more) get the highlight colours.
            if (cells[idx]>=20) highlight--;
            drawCell(g, (cells[idx]), highlight, true, cx0, cy0);
         }
         else drawCell(g, number,highlight, false, cx0, cy0); // default numbers
         number++;
      }
   }

   private void drawCell(Graphics g, int num, int highlight, boolean filled, int cx, int cy){
      GameCanvas2.drawLabelBoxColored(g, null, highlight==0 ? 0xC6DDED : 0xFECD39, highlight==0 ? 0x5C707E : 0x936E00,cx-(cellW>>1), cy-(cellH>>1),cellW,cellH);      
      if (filled){
         sprites.drawFrame(g,num>=20?num-20:num ,cx,cy, Graphics.HCENTER | Graphics.VCENTER);
      }
      else font.drawString(g, String.valueOf(num), cx, cy-(font.lineHeight>>1), Graphics.HCENTER | Graphics.TOP);
   }

   /* ------------------------------------------------------------------ */
   /*  State machine                                                    */
   /* ------------------------------------------------------------------ */
   public final void setState(int newState) {
      super.setState(newState);
      switch (state) {
         case 3:                      // intro demo
            layout(2, 1);
            layoutGrid();
            GameCanvas2.pageCount = 2;
            computeLayout();
            waiting = false;
            break;
         case 4:
                 layout(2, 1);
            layoutGrid();
            break;
         case 5:                // new question
            
            computeLayout();      // finds target & shuffles slots
            break;

         case 6:                // round result
            // Time used on this question is added to the penalty before the timer restarts for the
            // 1000 ms result display.
            penalty += elapsed;
            playOutcomeSound(lastOutcome);
            durationMs = 1000L;
            resetTimer();
            break; 
         
         case 8:
            durationMs = 1000L;
            resetTimer();
            break;
      }
   }

   /** Update logic */
   public final void update() {
      super.update();
      handleKey(GameCanvas2.pressed);
      switch (state) {
         
         case 4 :
            setState(5);
            break;
         
         case 5:                // new question
            computeLayout();
            setState(8);
            break;

         case 8:                 // wating for answer
            if (waiting){
            if (elapsed >= durationMs) { waiting=false;  durationMs = roundTimeMs;  resetTimer(); }
            }
            else if (elapsed >= durationMs){  setState(6); } // timeout, then the round result

            break;

         case 6:                     // round result
            // Result shown for durationMs (1000 ms), then the next question; after round 10 the
            // screen moves to state 10.
            if (elapsed >= durationMs) { round++; setState(round == 10 ? 10 : 5); } // next round
            break;

         case 12:
            game.returnToMenu();
            break;

            
      }
   }

   /** Key vector handler */
   public final void handleKey(int keys) {
      super.handleKey(keys);
      if (keys==0) return;
     
      int numKey = ArrayUtil.flagsToKey(keys);
      if (numKey == -1) return;
      
      switch (state) {
         case 8:                       // during puzzle
            if (!waiting){
               int selIdx;
               // Maps the key to 1-9, then the pre-decrement turns it into a 0-8 cell index in
               // reading order, matching the numbers paintOptions draws.
               if ((selIdx = (numKey - 48)) <= 9 && selIdx > 0) // only 1-9
                  if (cells[--selIdx] == target) {
                     // Adding 20 marks a found target: it no longer equals target, so a second
                     // press on the same cell cannot count twice, and drawing subtracts 20 again.
                     cells[selIdx] += 20;
                     matchCount++;
                     if (matchCount==2){
                     correctAnswers++;
                     lastOutcome = 1;
                     setState(6);
                     }
                  } else if (cells[selIdx]<12) {
                     lastOutcome = 0;
                     setState(6);
                  }
            } 
            break;
      }
   }
   

}
