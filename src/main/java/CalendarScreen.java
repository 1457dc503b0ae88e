/*
 * Runs a 12-round weekday quiz built from the device's current date. initLayout fills the
 * per-round arrays: a source day in this month, a signed offset that grows with the round, the
 * shifted target day and month, and three weekday options in shuffled slots. Each round goes
 * through state 5 (source date with its weekday for shortDelay), then 8 (target date and numbered
 * options for roundTimeMs), then 6 (the outcome for quickDelay). After the outcome of row 11 the
 * screen moves to state 10. handleKey scores a key pressed in state 8, and every array is read
 * through selectedRow, which state 5 advances.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

public final class CalendarScreen
  extends ScreenController
{
  /**
   * The current round; state 4 sets it to -1 so the first state 5 makes it 0.
   */
  private int selectedRow = 0;
  private static long shortDelay = 3000L;
  private static long quickDelay = 1000L;
  /**
   * Indexed like Calendar.MONTH, with 0 for January; initLayout sets February for the current
   * year.
   */
  private int[] daysInMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
  /**
   * Per round, monthOfDay and dayOfMonth hold the source date, displayMonth and displayDay hold
   * the target, and yearWrap is 1 when the target falls in the next year.
   */
  private int[] monthOfDay = null;
  private int[] dayOfMonth = null;
  private int[] displayMonth = null;
  private int[] displayDay = null;
  private int[] yearWrap = null;
  /**
   * choiceOrder[r] says which option each screen slot shows; weekdayChoices[r][0] is the correct
   * weekday, and 1 and 2 are distractors.
   */
  private int[][] choiceOrder = null;
  private int[][] weekdayChoices = null;
  private Calendar calendar = null;
  private int currentYear;
  private int currentMonth;
  private int currentDay;
  private int currentWeekday;
  private int chosenOption = 0;
  private int shownValue = -1;
  private int shownMonth = -1;
  
  public CalendarScreen(GameCanvas2 game, byte kind)
  {
    super(game, kind);
    headerText = ResourceCanvas.getString(282);
    bodyText = ResourceCanvas.getString(39);
    playKeyMap = 3;
    initLayout();
  }
  
  public final void release()
  {
    super.release();
    monthOfDay = null;
    dayOfMonth = null;
    displayMonth = null;
    displayDay = null;
    yearWrap = null;
    choiceOrder = null;
    weekdayChoices = null;
  }
  
  public final void initLayout()
  {
    super.initLayout();
    GameCanvas2.helpTextBase = 265;
    correctAnswers = 0;
    selectedRow = 0;
    maxCorrect = 12;
    roundTimeMs = 6000L;
    // 12 rounds of 6000 ms gives 72000.
    timeLimit = 12 * (int)roundTimeMs;
    monthOfDay = new int[12];
    dayOfMonth = new int[12];
    displayMonth = new int[12];
    displayDay = new int[12];
    yearWrap = new int[12];
    choiceOrder = new int[12][3];
    weekdayChoices = new int[12][3];
    calendar = Calendar.getInstance();
    currentYear = calendar.get(1);
    currentMonth = calendar.get(2);
    currentDay = calendar.get(5);
    // DAY_OF_WEEK counts from 1, so this is 0 to 6, with 0 being Sunday.
    currentWeekday = (calendar.get(7) - 1);
    // February gets 29 days when the year divides by 400, or by 4 but not by 100.
    if (((currentYear % 4 != 0) || (currentYear % 100 == 0)) && (currentYear % 400 != 0)) {
      daysInMonth[1] = 28;
    } else {
      daysInMonth[1] = 29;
    }
    int r = 0; int offset;
    for (;;) { if (r >= 12) {
	    break;
	}
      yearWrap[r] = 0;
      monthOfDay[r] = currentMonth;
      displayMonth[r] = monthOfDay[r];
      int v = ArrayUtil.randomInRange(0, 3);
      // v from 0 to 3 picks the sign and an extra 0 or 1, while r / 4 << 1 adds 0, 2 or 4 per
      // block of four rows, so |offset| is 1-2, 3-4 or 5-6. Example: r 5 with v 0 gives n = 1 + 2
      // + 1 = 4 and offset -4.
      int n = 1 + (r / 4 << 1) + (v / 2 == 0 ? v % 2 ^ 0x1 : v % 2);
      boolean negate = v < 2;
      offset = negate ? -n : n;
      // playMode 1 shifts offsets to 8 through 20, so the target always follows the source and may
      // leave the month.
      if (game.playMode == 1) {
        offset += 14;
      }
      dayOfMonth[r] = ArrayUtil.randomInRange(1, daysInMonth[monthOfDay[r]]);
      if (game.playMode != 1) {
        // Redraws the day until the target stays between day 1 and daysInMonth - 1.
        while ((dayOfMonth[r] + offset <= 0) || (dayOfMonth[r] + offset >= daysInMonth[monthOfDay[r]])) {
          dayOfMonth[r] = ArrayUtil.randomInRange(1, daysInMonth[monthOfDay[r]]);
        }
      }
      displayDay[r] = (dayOfMonth[r] + offset);
	++r;
    }
    for (r = 0;; r++) { if (r >= 12) {
	    break;
	}
      choiceOrder[r] = ArrayUtil.randomPermutation(3, 5, 3);
    }
    int c;
    if (game.playMode == 1) {
      // Rolls a target past month end into the next month; December rolls to January and sets
      // yearWrap.
      for (r = 0; r < 12; r++) {
        if (displayDay[r] > daysInMonth[monthOfDay[r]]) {
          displayDay[r] -= daysInMonth[monthOfDay[r]];
          displayMonth[r]++;
          if (displayMonth[r] > 11)
          {
            displayMonth[r] = 0;
            yearWrap[r] = 1;
          }
        }
      }
    }
    for (r = 0; r < 12; r++) {
      for (c = 0; c < 3; c++) {
        if (c == 0)
        {
          // The same month uses weekdayOf. Otherwise (daysInMonth - currentDay + currentWeekday) %
          // 7 is the weekday of this month's last day, and adding displayDay counts on into the
          // next month. Example: in a 30-day month, with today the 10th on weekday 3 and target
          // day 5: (30 - 10 + 3) % 7 = 2, and (2 + 5) % 7 = 0.
          if (displayMonth[r] == monthOfDay[r]) {
            weekdayChoices[r][c] = weekdayOf(displayDay[r]);
          } else {
            offset = ((daysInMonth[monthOfDay[r]] - currentDay + currentWeekday) % 7 + displayDay[r]) % 7;
            weekdayChoices[r][c] = offset;
          }
        }
        else
        {
          // Each distractor steps two weekdays on from the previous option.
          weekdayChoices[r][c] = (weekdayChoices[r][(c - 1)] + 2);
          if (weekdayChoices[r][c] > 6) {
            weekdayChoices[r][c] -= 6;
          }
        }
      }
    }
    setState(0);
  }
  
  public final void paint(Graphics g)
  {
    super.paint(g);
    switch (state)
    {
      case 3: 
        switch (game.pageIndex)
        {
          case 0: 
            drawDatePanel(g, false, -1, false);
            paintBarValue(g, 0);
            game.paintPages(g);
            break;
          case 1: 
            // index is 1-based to match the selectedChoiceIndex - 1 test in drawDatePanel.
            int index = 0;
            for (int i = 0; i < 3; i++) {
              if (choiceOrder[selectedRow][i] == 0) {
                index = i + 1;
              }
            }
            drawDatePanel(g, true, index, false);
            paintMarker(g, offsetX + (areaWidth >> 1), offsetY + (areaHeight >> 1), 1);
            paintBarValue(g, 100);
            game.paintPages(g);
        }
        break;
      case 6: 
        paintBar(g);
        drawDatePanel(g, true, chosenOption, true);
        paintMarker(g, centerX, centerY, lastOutcome);
        break;
      case 5: 
        paintBar(g);
        drawDatePanel(g, false, -1, false);
        break;
      case 8: 
        updateShown(true);
        paintBar(g);
        drawDatePanel(g, true, -1, false);
        break;
    }
  }
  
  private void updateShown(boolean useExtended)
  {
    shownValue = (useExtended ? displayDay[selectedRow] : dayOfMonth[selectedRow]);
    shownMonth = (useExtended ? displayMonth[selectedRow] : monthOfDay[selectedRow]);
  }
  
  /**
   * Draws a box with the year and month, a taller box with the day, and then either the weekday
   * name (useExtended false) or three option boxes with number labels 1 to 3. selectedChoiceIndex
   * is 1-based, so 0 or -1 lights no label. Only the target date adds yearWrap to the year.
   */
  private void drawDatePanel(Graphics g, boolean useExtended, int selectedChoiceIndex, boolean drawBackgroundBox)
  {
    GameCanvas2.setDialogFont(GameCanvas2.palette);
    int mainY = offsetY + GameCanvas2.palette.lineHeight;
    int mainWidth = 2 * (areaWidth / 3);
    int mainHeight = 2 * GameCanvas2.palette.lineHeight;
    int mainX = offsetX + (areaWidth - mainWidth >> 1);
    g.setColor(16379848);
    g.fillRect(mainX, mainY, mainWidth, mainHeight);
    g.setColor(13088894);
    g.drawRect(mainX, mainY, mainWidth, mainHeight);
    GameCanvas2.palette.drawString(g, 
      ResourceCanvas.getString(252) + " " + String.valueOf(currentYear + (useExtended ? yearWrap[selectedRow] : 0)), 
      offsetX + (areaWidth >> 1), mainY, Graphics.HCENTER | Graphics.TOP);
    GameCanvas2.palette.drawString(g, ResourceCanvas.getString(shownMonth + 104), offsetX + (areaWidth >> 1), mainY + GameCanvas2.palette.lineHeight, Graphics.HCENTER | Graphics.TOP);
    int dateY = mainY + 2 * GameCanvas2.palette.lineHeight;
    int dateHeight = 4 * GameCanvas2.palette.lineHeight;
    g.setColor(16776432);
    g.fillRect(mainX, dateY, mainWidth, dateHeight);
    g.setColor(14077356);
    g.drawRect(mainX, dateY, mainWidth, dateHeight);
    GameCanvas2.palette.drawString(g, String.valueOf(shownValue), offsetX + (areaWidth >> 1), dateY + (dateHeight - GameCanvas2.palette.lineHeight >> 1), Graphics.HCENTER | Graphics.TOP);
    int weekdayY = dateY + dateHeight;
    if (!useExtended) {
      GameCanvas2.palette.drawString(g, getWeekdayName(weekdayOf(shownValue)), offsetX + (areaWidth >> 1), weekdayY, Graphics.HCENTER | Graphics.BOTTOM);
    }
    int optionSize = 2 * GameCanvas2.palette.lineHeight;
    int optionRowY = weekdayY + (optionSize >> 1);
    int optionStartX = offsetX + (areaWidth - optionSize * 3 >> 1);
    if (useExtended) {
      for (int i = 0; i < 3; i++)
      {
        // In state 6, after a wrong or missed answer, the correct option's box is colored to
        // reveal it.
        if ((lastOutcome == 0) && (choiceOrder[selectedRow][i] == 0) && (drawBackgroundBox)) {
          GameCanvas2.drawLabelBoxColored(g, 
            getWeekdayName(weekdayChoices[selectedRow][choiceOrder[selectedRow][i]]), 16677941, 9778432, optionStartX + i * optionSize, optionRowY, optionSize, optionSize);
        } else {
          GameCanvas2.drawLabelBox(g, 
            getWeekdayName(weekdayChoices[selectedRow][choiceOrder[selectedRow][i]]), optionStartX + i * optionSize, optionRowY, optionSize, optionSize);
        }
        GameCanvas2.drawLabelBoxColored(g, String.valueOf(i + 1), i == selectedChoiceIndex - 1 ? 16677941 : 16698681, i == selectedChoiceIndex - 1 ? 9778432 : 9661952, optionStartX + i * optionSize, optionRowY + optionSize, optionSize, optionSize >> 1);
      }
    }
  }
  
  public final void setState(int newState)
  {
    super.setState(newState);
    switch (state)
    {
      case 3: 
        updateShown(game.pageIndex == 1);
        layout(0, 0);
        GameCanvas2.pageCount = 2;
        break;
      case 6: 
        // The time taken on the round adds to penalty.
        penalty += elapsed;
        playOutcomeSound(lastOutcome);
        durationMs = quickDelay;
        resetTimer();
        break;
      case 5: 
        selectedRow += 1;
        updateShown(false);
        durationMs = shortDelay;
        resetTimer();
        break;
      case 8: 
        updateShown(true);
        durationMs = roundTimeMs;
        resetTimer();
        break;
      case 4: 
        layout(0, 0);
        selectedRow = -1;
        break;
    }
  }
  
  public final void update()
  {
    super.update();
    handleKey(GameCanvas2.pressed);
    switch (state)
    {
      case 4: 
        setState(5);
        break;
      case 6: 
        if (elapsed >= durationMs) {
          // Row 11 is the last of the 12 rounds.
          if (selectedRow == 11) {
            setState(10);
          } else {
            setState(5);
          }
        }
        break;
      case 5: 
        if (finished) {
          setState(8);
        }
        break;
      case 8: 
        if (finished)
        {
          // Time ran out: the round is scored as wrong and no label is lit.
          chosenOption = 0;
          lastOutcome = 0;
          setState(6);
        }
        break;
      case 12: 
        game.returnToMenu();
        break;
    }
  }
  
  public final void handleKey(int bits)
  {
    super.handleKey(bits);
    if (bits == 0) {
      return;
    }
    int key;
    // Keys that flagsToKey cannot map are ignored.
    if ((key = ArrayUtil.flagsToKey(bits)) == -1) {
      return;
    }
    switch (state)
    {
      case 3: 
        // Bits 0x4, 0x8, 0x1000 and 0x4000 refresh the shown date to match the current help page.
        if ((GameCanvas2.pressed & 0x500C) != 0)
        {
          updateShown(game.pageIndex == 1);
          return;
        }
        break;
      case 8: 
        // Only codes 49 to 51, from flag bits 0x200, 0x400 and 0x800, give options 1 to 3; any
        // other key leaves the round running.
        chosenOption = (key - 48);
		
        if (chosenOption < 1 || chosenOption > 3) {
          return;
        }
		// The slot holding choice 0 is correct: correctAnswers counts hits and tickCount 1 marks
		// success.
		if (choiceOrder[selectedRow][chosenOption - 1] == 0)
        {
          correctAnswers += 1;
          lastOutcome = 1;
        }
        else
        {
          lastOutcome = 0;
        }
        setState(6);
    }
  }
  
  private static String getWeekdayName(int i)
  {
    return ResourceCanvas.getString(i + 254);
  }
  
  // weekday (0-6) of the given day in the current month
  private int weekdayOf(int dayOfMonth)
  {
    int r;
    // Java % keeps the dividend's sign, so r runs from -6 to 12 before the fix-ups. Example: with
    // today the 20th on weekday 1 and day 3, -17 % 7 = -3, plus 1 gives -2, and -2 % 7 + 7 = 5.
    if ((r = (dayOfMonth - currentDay) % 7 + currentWeekday) > 6) {
      r %= 7;
    } else if (r < 0) {
      r = r % 7 + 7;
    }
    return r;
  }
}
