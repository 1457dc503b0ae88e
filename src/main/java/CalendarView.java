/*
 * Draws and drives a five-tab statistics screen whose active tab is the mode value 60 to 64, with
 * the tab index equal to mode minus 60. The constructor loads sprites and images, derives every
 * layout rectangle from font sizes and a 128 by 160 screen, then calls loadData and enterMode.
 * enterMode rebuilds the chosen tab's arrays and scroll state, paint draws the shared frame plus
 * that tab's content from those fields, and handleInput either cycles between tabs or scrolls
 * inside the current one. The tabs are a player summary, a paged three-line trait graph, a month
 * calendar, a list of day ratings drawn as bars, and a list of unlocked activities with level
 * icons.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CalendarView
{
    /**
     * tabIndex selects the highlighted tab and is kept equal to mode minus 60; mode picks the
     * branch in paint and handleInput; animTick is a running sum of frame times that drives the
     * calendar blink; lineSpacing is the row pitch of the ratings list.
     */
    private int animTick, tabIndex, mode, lineSpacing, contentHeight;
    private int frameX, frameY, frameWidth, frameHeight, tabWidth;
    /**
     * Cumulative trait totals for the graph tab: index 0 holds the base value and index i holds
     * the total after the i-th counted day, clamped so it is never below zero.
     */
    private int[] speedSeries, memorySeries, logicSeries;
    /**
     * pageOffset is the series index at the left edge of the graph and stays a multiple of 7;
     * graphBase is the value drawn on the graph's bottom line.
     */
    private int pageOffset, graphBase, tabHeight, tabTop, panelHeight, titleX, textY;
    /**
     * rowOffset is the first activity row shown in the list tab and visibleRows is how many rows
     * fit; itemCount is the number of unlocked activities counted by loadData.
     */
    private int rowHeight, itemCount, contentX, contentY, contentWidth, visibleRows, rowOffset;
    private byte[] activeMarks;
    /**
     * stepDays[i] is the 1-based day number of series index i, and entry 0 stays zero for the base
     * point; its length equals the series length, which fixes the last graph page.
     */
    private int[] stepDays;
    /**
     * month and year are those of the calendar page shown; scrollOffset is the first rating row
     * shown.
     */
    private int month, year, visibleBars, lastRating, scrollOffset, dayOffset;
    private Image barImage;
    private String title;
    /**
     * Private calendar that syncCalendar positions on the first day of the month shown in the
     * calendar tab; leapDay and the painted cell count both read it.
     */
    private Calendar calendar = Calendar.getInstance();  
    private int[] dayValues, dayNumbers;
    /**
     * Timestamp in milliseconds of the month being shown; syncCalendar moves it back to the first
     * day of its month, and the calendar keys move it by whole months.
     */
    private long dateMillis;
    private TextPager[] namePagers;
    /**
     * Month lengths indexed by the 0-based month that Calendar returns; February holds 28, and
     * leapDay supplies the extra day.
     */
    private int[] daysInMonth = new int[] {
    		31,
    		28,
    		31,
    		30,
    		31,
    		30,
    		31,
    		31,
    		30,
    		31,
    		30,
    		31
    	};
    private Image topRankIcon, secondRankIcon, thirdRankIcon, trainedIcon;
    private GameCanvas2 game;
    private SpriteSet imageBank;
    
    public CalendarView(GameCanvas2 gameCanvas)
    {
    	title = "";
    	tabIndex = 0;
    	rowOffset = 0;
    	visibleRows = 0;
    	rowHeight = 0;
    	animTick = 0;
        game = gameCanvas;
        // Sets the canvas key map mode before any input reaches handleInput.
        GameCanvas2.keyMapMode = 6;
        game.acquirePack(22);
        imageBank = new SpriteSet(205);
        barImage = gameCanvas.getImage(206);
        trainedIcon = gameCanvas.getImage(207);
        topRankIcon = gameCanvas.getImage(208);
        secondRankIcon = gameCanvas.getImage(209);
        thirdRankIcon = gameCanvas.getImage(210);
        // choiceSelW and choiceSelH are derived from the digit sprite frame size, so the digit
        // sprites must exist first; handleInput releases them when the screen closes. A 10 by 12
        // frame gives a 22 by 18 entry box.
        gameCanvas.ensureDigitSprites();
        gameCanvas.choiceSelW = gameCanvas.digitSprites.dimensions[2] + 12;
        gameCanvas.choiceSelH = gameCanvas.digitSprites.dimensions[3] + 6;
        game.acquirePack(12);
        iconBank = new SpriteSet(155);
        gameCanvas.ensureBarSprites();
        // Copies the nonzero day ratings to the front of activeMarks in day order, and the slots
        // past the last copy stay zero: ratings 0, 40, 0, 55 give 40, 55, 0, 0.
        activeMarks = new byte[gameCanvas.dayRatings.length];
        int markCount = 0;
        for(int day = 0; day < gameCanvas.dayRatings.length; day++)
            if(gameCanvas.dayRatings[day] != 0)
            {
                activeMarks[markCount] = gameCanvas.dayRatings[day];
                markCount++;
            }

        // Opens on the summary tab.
        mode = 60;
        tabWidth = 23;
        titleX = 3;
        // The tab strip is as tall as tab icon frame 4 plus 6 pixels of padding.
        tabHeight = imageBank.frameHeight(4) + 3;
        tabHeight += 3;
        // tabTop lies below the title at 3 plus twice four fifths of the text line height, so a
        // lineHeight of 10 gives 3 + 2 * 8 = 19.
        tabTop = titleX + 2 * ((game.textFont.lineHeight << 2) / 5);
        // The panel fills the 160-pixel screen height below the tabs, down to half the hint bar
        // height.
        panelHeight = 160 - (GameCanvas2.hintHeight >> 1) - tabTop - tabHeight;
        frameX = 9;
        frameY = tabTop + tabHeight + 3;
        // The frame is inset 9 pixels from each side of the 128-pixel width, so it is 110 wide;
        // the content area sits a further 3 pixels inside it and is 104 wide.
        frameWidth = 128 - 2 * frameX;
        frameHeight = panelHeight - 9;
        contentX = frameX + 3;
        contentY = frameY + 3;
        contentWidth = frameWidth - 6;
        contentHeight = frameHeight - 6;
        // Title position passed to drawButton: with lineHeight 10 and a 3-pixel space, 2 * 40 / 5
        // = 16 and 2 * 3 = 6, giving 126 - 16 - 6 = 104.
        textY = 126 - 2 * (game.textFont.lineHeight << 2) / 5 - (game.textFont.charWidth(' ') << 1);
        // loadData must run before enterMode, because the activity tab sizes its name pagers by
        // itemCount and the calendar tab starts from dateMillis.
        loadData();
        enterMode(mode);
    }

    /**
     * Public tab switch, also used by handleInput; storing mode before enterMode keeps paint and
     * handleInput on the tab that was just rebuilt.
     */
    public final void setMode(int newMode)
    {
        mode = newMode;
        enterMode(mode);
    }

    /**
     * Snapshots the game values the tabs start from: the current date, the count of unlocked
     * activities among ids 400 to 409, and the last rating. enterMode does not re-read them, so
     * values shown after a later change stay as they were at this call.
     */
    public final void loadData()
    {
        dateMillis = game.currentTimeMillis; 
        // Calendar fields 2 and 1 are MONTH, which is 0-based, and YEAR.
        month = game.calendar.get(2);
        year = game.calendar.get(1);
        itemCount = 0;
        for(int i = 0; i < 10; i++)
            if(game.isActivityUnlocked(400 + i))
                itemCount++;
        lastRating = game.lastRating();

    }

    /**
     * Rebuilds the state for the tab given by newMode and sets tabIndex; a mode outside 60 to 64
     * changes only tabIndex and keeps the previous title.
     */
    private void enterMode(int newMode)
    {
        tabIndex = newMode - 60;
        switch(newMode)
        {
        case 64: // '@'
            title = ResourceCanvas.getString(60);
            int barh = iconBank.frameHeight(1);
            int iconw = iconBank.frameWidth(9);
            // The row pitch is the level bar frame height plus a sixteenth of it, so 16 gives 17;
            // visibleRows is how many such rows fit after the up and down arrow frames are taken
            // from the content height.
            rowHeight = barh + (barh >> 4);
            visibleRows = (contentHeight - GameCanvas2.iconSheet.frameHeight(0) - GameCanvas2.iconSheet.frameHeight(1)) / rowHeight;
            // One pager slot per unlocked activity in id order, matching the row numbers paint
            // uses; a name that fits beside the icon column keeps a null slot and is drawn as a
            // single line.
            namePagers = new TextPager[itemCount];
            int slot = 0;
            for(int activity = 0; activity < 10; activity++)
                if(game.isActivityUnlocked(400 + activity))
                {
                    namePagers[slot] = null;
                    // A long name gets a pager with the width left of the icon column and a height
                    // of two lines.
                    if(GameCanvas2.palette.stringWidth(ResourceCanvas.getString(game.activityNameIds[activity])) > contentWidth - iconw)
                        namePagers[slot] = new TextPager(GameCanvas2.palette, ResourceCanvas.getString(game.activityNameIds[activity]), contentX, GameCanvas2.palette.lineHeight, contentWidth - iconw, GameCanvas2.palette.lineHeight * 2, Graphics.LEFT | Graphics.VCENTER);
                    slot++;
                }

            break;

        case 60: // '<'
            title = ResourceCanvas.getString(57);
            // The summary tab only sets its title and dialog font here; paint reads the game's
            // values on each frame.
            GameCanvas2.setDialogFont(GameCanvas2.palette);
            GameCanvas2.dialogFont.stringWidth(ResourceCanvas.getString(253));
            break;

        case 62: // '>'
            title = ResourceCanvas.getString(59);
            // Restarts the blink timer and positions the calendar on the month of dateMillis.
            animTick = GameCanvas2.frameTime;
            syncCalendar();
            break;

        case 63: // '?'
            title = ResourceCanvas.getString(23);
            GameCanvas2.setDialogFont(game.menuFont);
            // Rating rows are one and a half menu-font lines apart.
            lineSpacing = 3 * GameCanvas2.dialogFont.lineHeight >> 1;
            int valueCount = 0;
            int index = 0;
            // Two passes: the first counts nonzero ratings, and the second fills arrays of that
            // length with each value and its 1-based day number, so day index 4 rated 60 becomes
            // value 60 on day 5.
            for(int d = 0; d < game.dayRatings.length; d++)
                if(game.dayRatings[d] != 0)
                    valueCount++;

            dayValues = new int[valueCount];
            dayNumbers = new int[valueCount];
            for(int d = 0; d < game.dayRatings.length; d++)
                if(game.dayRatings[d] != 0)
                {
                    dayValues[index] = game.dayRatings[d];
                    dayNumbers[index] = d + 1;
                    index++;
                }

            // visibleBars is a height in pixels rather than a count: the list area less both
            // arrows and the header row.
            visibleBars = contentHeight - (GameCanvas2.iconSheet.frameHeight(0) << 1) - lineSpacing;
            // Starts scrolled to the end so the latest days are shown: 12 rated days with a
            // 60-pixel area and 12-pixel spacing give an offset of 12 - 5 = 7, and fewer days than
            // rows clamp to 0.
            scrollOffset = dayNumbers.length - visibleBars / lineSpacing;
            if(scrollOffset < 0)
                scrollOffset = 0;
            break;

        case 61: // '='
            title = ResourceCanvas.getString(58);
            int stepCount = 0;
            int step = 0;
            if(game.dayIndex < 7)
                pageOffset = 0;
            // Counts days 0 through dayIndex, capped at the length of daySpeed; each array gets
            // one extra slot for the base values, so none is ever empty.
            for(int d = 0; d < game.daySpeed.length; d++)
                if(d < game.dayIndex + 1)
                    stepCount++;

            speedSeries = new int[stepCount + 1];
            memorySeries = new int[stepCount + 1];
            logicSeries = new int[stepCount + 1];
            stepDays = new int[stepCount + 1];
            speedSeries[0] = game.speedBase;
            logicSeries[0] = game.logicBase;
            memorySeries[0] = game.memoryBase;
            for(int d = 0; d < game.daySpeed.length; d++)
                if(d < game.dayIndex + 1)
                {
                    // Each step adds that day's trait change to the previous total and clamps at
                    // zero before the next step builds on it: a speed base of 30 with changes of
                    // +5 and -40 gives 30, 35, 0. Trait 6 feeds speed, 8 logic and 7 memory.
                    speedSeries[step + 1] = speedSeries[step] + game.getTraitValue(6, d);
                    if(speedSeries[step + 1] < 0)
                        speedSeries[step + 1] = 0;
                    logicSeries[step + 1] = logicSeries[step] + game.getTraitValue(8, d);
                    if(logicSeries[step + 1] < 0)
                        logicSeries[step + 1] = 0;
                    memorySeries[step + 1] = memorySeries[step] + game.getTraitValue(7, d);
                    if(memorySeries[step + 1] < 0)
                        memorySeries[step + 1] = 0;
                    stepDays[step + 1] = d + 1;
                    step++;
                }

            if(game.dayIndex >= 7)
            {
                // Jumps to the last full week: with 17 entries in speedSeries, (17 - 2) / 7 * 7 gives
                // offset 14, so the page shows indexes 14 to 16.
                pageOffset = ((speedSeries.length - 2) / 7) * 7;
                setGraphBase(speedSeries[pageOffset], logicSeries[pageOffset], memorySeries[pageOffset]);
            } else
            {
                // With fewer than seven days every point fits on the first page, and the base
                // follows the latest totals rather than the first ones.
                pageOffset = 0;
                setGraphBase(speedSeries[speedSeries.length - 1], logicSeries[speedSeries.length - 1], memorySeries[speedSeries.length - 1]);
            }
            break;
        }
    }

    
    public final void paint(Graphics g)
    {
    	int lineIndex = 0;
    	game.drawButton(g, titleX, 160, title, textY, false);
    	
        // Chrome shared by every tab: the title button, a grey tab and panel, lighter fills inset
        // by one pixel, then the white content frame with its grey border.
        g.setColor(0x8A9AA6);
        g.fillRect(6 + tabIndex * tabWidth, tabTop, tabWidth, tabHeight);
        g.fillRect(6, tabTop + tabHeight, 115, panelHeight);
        
        g.setColor(0xEFF7FB);
        // The highlighted tab's light fill reaches one pixel past the tab's bottom edge, where the
        // panel's light fill begins, so the tab and panel read as one shape.
        g.fillRect(6 + tabIndex * tabWidth + 1, tabTop + 1, tabWidth - 2, tabHeight);
        g.fillRect(7, tabTop + tabHeight + 1, 113, panelHeight - 2);
        
        g.setColor(0xBCBCBC);
        g.drawRect(frameX, frameY, frameWidth, frameHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(frameX + 1, frameY + 1, frameWidth - 1, frameHeight - 1);
        // Tab icons are frames 0 to 4 of imageBank, each centred in its 23-pixel cell starting 6
        // pixels from the left.
        for(int tab = 0, top = tabTop, center = 6 + (tabWidth >> 1); tab < 5; tab++)
        	imageBank.drawFrame(g, tab, center + tab * tabWidth, top + (tabHeight / 2), Graphics.HCENTER | Graphics.VCENTER);      
        
        int barh;
        switch(mode)
        {
        case 0:
        default:
            break;

        case 64: // '@'
            barh = iconBank.frameHeight(1);
            // The up arrow shows when rows are hidden above, and the down arrow when unlocked
            // activities remain below the window.
            if(rowOffset > 0)
                GameCanvas2.iconSheet.drawFrame(g, 0, contentX + (contentWidth >> 1), contentY, Graphics.HCENTER | Graphics.TOP);
            if(rowOffset + visibleRows < itemCount)
                GameCanvas2.iconSheet.drawFrame(g, 1, contentX + (contentWidth >> 1), contentY + contentHeight, Graphics.HCENTER | Graphics.BOTTOM);
            GameCanvas2.setDialogFont(GameCanvas2.palette);
            int row = 0;
            // Centres the block of rows vertically: with contentHeight 100, bar height 16 and 5
            // rows, (100 - 80 - 4) / 2 gives 8 pixels of top padding.
            int topPad = (contentHeight - visibleRows * barh - (visibleRows - 1) * (barh >> 4)) >> 1;
            // row counts unlocked activities in id order, the same order enterMode used for
            // namePagers, and drawing starts only once row reaches rowOffset.
            for(int activity = 0; activity < 10; activity++)
                if(game.isActivityUnlocked(400 + activity) && row < visibleRows + rowOffset)
                {
                    if(row >= rowOffset)
                    {
                        // A level of -1 draws frame 0; a level above 0 also gets a marker, frame
                        // 13 plus isLevelMarked's value, at the bar's bottom edge.
                        byte icon = game.getLevel(activity);
                        iconBank.drawFrame(g, icon != -1 ? icon : 0, contentX + contentWidth, contentY + topPad + ((row - rowOffset) * rowHeight) + (barh >> 1), Graphics.RIGHT | Graphics.VCENTER);
                        if(icon > 0)
                            iconBank.drawFrame(g, 13 + game.isLevelMarked(activity), contentX + contentWidth, contentY + topPad + ((row - rowOffset) * rowHeight) + barh, Graphics.RIGHT | Graphics.BOTTOM);
                        if(namePagers[row] != null)
                        {
                            // Pagers are repositioned on every paint because a row's y changes
                            // with scrolling; starting one line above the row centre centres their
                            // two lines on it.
                            namePagers[row].setOriginY((contentY + topPad + ((row - rowOffset) * rowHeight) + (barh >> 1)) - GameCanvas2.palette.lineHeight);
                            namePagers[row].paintText(g);
                        } else
                        {
                            GameCanvas2.dialogFont.drawString(g, ResourceCanvas.getString(game.activityNameIds[activity]), contentX, contentY + topPad + ((row - rowOffset) * rowHeight) + (barh >> 1), Graphics.LEFT | Graphics.VCENTER);
                        }
                    }
                    row++;
                }

            break;

        case 63: // '?'
            GameCanvas2.setDialogFont(game.menuFont);
            int y = contentY;
            // listHeight leaves out both arrow frames; the first line holds header string 94, and
            // the remaining lines - 1 lines hold ratings.
            int listHeight = contentHeight - (GameCanvas2.iconSheet.frameHeight(0) << 1);
            // Bars start just right of the header label's width, so the day numbers centred under
            // the header share that column.
            int barX = contentX + GameCanvas2.dialogFont.stringWidth(ResourceCanvas.getString(94));
            int lines = listHeight / lineSpacing;
            if(scrollOffset > 0)
                GameCanvas2.iconSheet.drawFrame(g, 0, contentX + (contentWidth >> 1), contentY, Graphics.HCENTER | Graphics.TOP);
            if(scrollOffset < dayNumbers.length - (listHeight - GameCanvas2.dialogFont.lineHeight) / lineSpacing)
                GameCanvas2.iconSheet.drawFrame(g, 1, contentX + (contentWidth >> 1), contentY + contentHeight, Graphics.HCENTER | Graphics.BOTTOM);
            GameCanvas2.dialogFont.drawString(g, "" + ResourceCanvas.getString(94), contentX, y, Graphics.LEFT | Graphics.TOP);
            y += lineSpacing;
            // One unit is a seventh of the bar image width, and a rating v clips the image to unit
            // * (v - 20) / 10 + unit pixels: v of 20 shows one unit, 50 shows four, and 80 shows
            // all seven, matching the 20 to 80 scale labels below.
            int unit = barImage.getWidth() / 7;
            for(lineIndex = 0; lineIndex < lines - 1; lineIndex++)
            {
                if(lineIndex + scrollOffset < dayNumbers.length)
                {
                    GameCanvas2.dialogFont.drawString(g, "" + dayNumbers[lineIndex + scrollOffset], contentX + (GameCanvas2.dialogFont.stringWidth(ResourceCanvas.getString(94)) >> 1), y, Graphics.HCENTER | Graphics.TOP);
                    g.setClip(barX, y, (unit * (dayValues[lineIndex + scrollOffset] - 20)) / 10 + unit, barImage.getHeight());
                    g.drawImage(barImage, barX, y, 0);
                    // The clip goes back to the full 128 by 160 screen; otherwise later bars and
                    // labels would be cut to this bar's rectangle.
                    g.setClip(0, 0, 128, 160);
                }
                y += lineSpacing;
            }

            y += 2;
            // When a unit is no wider than two digits, the scale labels every 20 across two units
            // (20, 40, 60, 80) instead of every 10 (seven labels from 20 to 80).
            if(unit <= GameCanvas2.dialogFont.stringWidth("00"))
            {
                int labelStep = unit << 1;
                for(int n = 0; n < 4; n++)
                    GameCanvas2.palette.drawString(g, "" + (n * 20 + 20), barX + 5 + (labelStep >> 1) + n * labelStep - (GameCanvas2.dialogFont.stringWidth("" + (n * 20 + 20)) >> 1) + 5, y, Graphics.HCENTER | Graphics.TOP);

            } else
            {
                for(int n = 0; n < 7; n++)
                    GameCanvas2.palette.drawString(g, "" + (n * 10 + 20), barX + 5 + unit + n * unit - (GameCanvas2.dialogFont.stringWidth("" + (n * 10 + 20)) >> 1) + 5, y, Graphics.HCENTER | Graphics.TOP);

            }
            break;

        case 62: // '>'
            GameCanvas2.iconSheet.drawFrame(g, 0, contentX, contentY, Graphics.LEFT | Graphics.TOP);
            GameCanvas2.iconSheet.drawFrame(g, 1, contentX + contentWidth, contentY, Graphics.RIGHT | Graphics.TOP);
            GameCanvas2.setDialogFont(game.menuFont);
            // gap splits the height left after the title line and nine more lines, clamped to zero
            // when the area is too short.
            int gap = (contentHeight - GameCanvas2.dialogFont.lineHeight - GameCanvas2.dialogFont.lineHeight * 9) >> 1;
            if(gap < 0)
                gap = 0;
            GameCanvas2.dialogFont.drawString(g, ResourceCanvas.getString(104 + month) + " " + year, contentX + (contentWidth >> 1), contentY + (gap >= 0 ? 0 : gap), Graphics.HCENTER | Graphics.TOP);
            int rowY = contentY + GameCanvas2.dialogFont.lineHeight + gap;
            GameCanvas2.setDialogFont(GameCanvas2.palette);
            int cellWidth;
            // Cells are contentWidth * 10 / 75 wide, a little under a seventh, with a quarter-cell
            // inset: a width of 104 gives cells of 13 and an inset of 3, so seven cells span 91
            // pixels.
            int cellInset = (cellWidth = (contentWidth * 10) / 75) >> 2;
            for(int wd = 0; wd < 7; wd++)
                GameCanvas2.dialogFont.drawString(g, ResourceCanvas.getString(97 + wd), contentX + cellWidth * (wd + 1) - cellInset, rowY, Graphics.HCENTER | Graphics.TOP);

            GameCanvas2.setDialogFont(game.menuFont);
            // Splits the height under the weekday row into six rows, the most a month can need.
            int cellHeight = ((contentHeight + contentY) - (rowY + GameCanvas2.dialogFont.lineHeight)) / 6;
            rowY++;
            // animTick grows by the frame time on each paint of this tab, so the blink phase
            // follows elapsed time rather than the frame count.
            animTick += GameCanvas2.frameTime;
            // Cell count covers the leading blanks plus every day of the month, the 29th of a leap
            // February included; rows begin each time the cell index is a multiple of 7.
            for(int cell = 0; cell < daysInMonth[calendar.get(2)] + leapDay() + game.firstWeekday; cell++)
            {
                // rowY also advances before the first cell, so week one sits a full cell below the
                // weekday headers.
                if(cell % 7 == 0)
                    rowY += cellHeight;
                g.setColor(0xffffff);
                g.fillRect(contentX + cellWidth * (cell % 7) + cellInset, ((rowY - (cellHeight >> 1)) + (GameCanvas2.dialogFont.lineHeight >> 1)), cellWidth, cellHeight);
                g.setColor(0xBCBCBC);
                g.drawRect(contentX + cellWidth * (cell % 7) + cellInset, (rowY - (cellHeight >> 1)) + (GameCanvas2.dialogFont.lineHeight >> 1), cellWidth, cellHeight);
                // Cells before firstWeekday are blank boxes. For the others, the day's game index
                // is dayOffset plus the day number minus one: with firstWeekday 3, cell 3 is day 1
                // with index dayOffset.
                if(cell >= game.firstWeekday)
                {
                    // the current day's icon blinks: it is hidden for half of every 400 ticks
                    if((dayOffset + cell - game.firstWeekday) >= 0 && ((dayOffset + cell - game.firstWeekday) < 90 && (game.dayIndex != (dayOffset + cell - game.firstWeekday) || animTick % 400 >= 200)))
                    {
                        // Days with an index from 0 to 89 get their number plus the icon getBit
                        // selects: 0, 1 and 2 pick the three rank icons, 3 the trained icon, and
                        // other values draw none. Days outside that range, and the current day in
                        // its hidden phase, draw only the number.
                        GameCanvas2.dialogFont.drawString(g, "" + (cell - game.firstWeekday + 1), contentX + cellWidth * ((cell % 7) + 1) - cellInset, rowY, Graphics.HCENTER | Graphics.TOP);
                        switch(game.getBit((dayOffset + cell - game.firstWeekday)))
                        {
                        default:
                            break;

                        case 0:
                            g.drawImage(topRankIcon, (contentX + cellWidth * ((cell % 7) + 1) - (topRankIcon.getWidth() >> 1) - cellInset), rowY + (GameCanvas2.dialogFont.lineHeight >> 1) - (topRankIcon.getHeight() >> 1), 0);
                            break;

                        case 1:
                            g.drawImage(secondRankIcon, (contentX + cellWidth * ((cell % 7) + 1) - (secondRankIcon.getWidth() >> 1) - cellInset), rowY + (GameCanvas2.dialogFont.lineHeight >> 1) - (secondRankIcon.getHeight() >> 1), 0);
                            break;

                        case 2:
                            g.drawImage(thirdRankIcon, (contentX + cellWidth * ((cell % 7) + 1) - (thirdRankIcon.getWidth() >> 1) - cellInset), rowY + (GameCanvas2.dialogFont.lineHeight >> 1) - (thirdRankIcon.getHeight() >> 1), 0);
                            break;

                        case 3:
                            g.drawImage(trainedIcon, (contentX + cellWidth * ((cell % 7) + 1) - (trainedIcon.getWidth() >> 1) - cellInset), rowY + (GameCanvas2.dialogFont.lineHeight >> 1) - (trainedIcon.getHeight() >> 1), 0);
                            break;
                        }
                    } else
                        GameCanvas2.dialogFont.drawString(g, "" + (cell - game.firstWeekday + 1), contentX + cellWidth * ((cell % 7) + 1) - cellInset, rowY, Graphics.HCENTER | Graphics.TOP);
                }
            }

            break;

        case 60: // '<'
            GameCanvas2.setDialogFont(GameCanvas2.palette);
            // bonus adds one to the day total on the last stat line when getCount(1) is positive.
            int bonus = 0;
            if(game.getCount(1) > 0)
                bonus = 1;
            GameCanvas2.dialogFont.stringWidth(ResourceCanvas.getString(253));
            // The entry box size comes from choiceSelW and choiceSelH set in the constructor; the
            // name, label 95 and the average level icon are centred in the width to its right.
            int portraitW = game.choiceSelW;
            int portraitH = game.choiceSelH;
            int nameX = (contentX + portraitW + 3) + 1;
            int nameWidth = (contentWidth - portraitW) - 1;
            GameCanvas2.setDialogFont(GameCanvas2.headerFont);
            GameCanvas2.dialogFont.drawString(g, game.playerNames[game.selectedSlot], nameX + (nameWidth >> 1), contentY + (GameCanvas2.dialogFont.lineHeight >> 2), Graphics.HCENTER | Graphics.TOP);
            GameCanvas2.setDialogFont(game.menuFont);
            GameCanvas2.dialogFont.drawString(g, ResourceCanvas.getString(95), contentX + portraitW + (contentWidth - portraitW >> 1), contentY + (GameCanvas2.dialogFont.lineHeight >> 2) + GameCanvas2.dialogFont.lineHeight, Graphics.HCENTER | Graphics.TOP);
            byte currentIcon;
            // A negative averageLevel draws no icon.
            if((currentIcon = game.averageLevel()) >= 0)
                iconBank.drawFrame(g, currentIcon, contentX + portraitW + (contentWidth - portraitW >> 1), contentY + (GameCanvas2.dialogFont.lineHeight >> 1) + 2 * GameCanvas2.dialogFont.lineHeight, Graphics.HCENTER | Graphics.TOP);
            game.drawEntryBox(g, contentX, contentY, false);
            GameCanvas2.setDialogFont(game.menuFont);
            // Three stat rows sit at a quarter, a half and three quarters of the height under the
            // box, each with its label on the left and its value right-aligned 3 pixels from the
            // edge.
            int statsHeight = contentHeight - portraitH;
            GameCanvas2.dialogFont.drawString(g, ResourceCanvas.getString(23), contentX + 1, contentY + portraitH + (statsHeight >> 2), Graphics.LEFT | Graphics.VCENTER);
            GameCanvas2.setDialogFont(game.textFont);
            // The rating value is drawn only when the game reports a rating above zero.
            if(game.lastRating() > 0)
                GameCanvas2.dialogFont.drawString(g, "" + lastRating, contentX + contentWidth - 3, contentY + portraitH + (statsHeight >> 2), Graphics.RIGHT | Graphics.VCENTER);
            GameCanvas2.setDialogFont(game.menuFont);
            GameCanvas2.dialogFont.drawString(g, ResourceCanvas.getString(253), contentX + 1, contentY + portraitH + (statsHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
            GameCanvas2.setDialogFont(game.textFont);
            GameCanvas2.dialogFont.drawString(g, "" + game.score, contentX + contentWidth - 3, contentY + portraitH + (statsHeight >> 1), Graphics.RIGHT | Graphics.VCENTER);
            GameCanvas2.setDialogFont(game.menuFont);
            GameCanvas2.dialogFont.drawString(g, ResourceCanvas.getString(120), contentX + 1, contentY + portraitH + ((statsHeight * 3) >> 2), Graphics.LEFT | Graphics.VCENTER);
            GameCanvas2.setDialogFont(game.textFont);
            // The day total is dayIndex plus the selected slot's shiftedDays entry plus bonus, for
            // example 9 + 2 + 1 = 12.
            GameCanvas2.dialogFont.drawString(g, "" + ((game.dayIndex + game.shiftedDays[game.selectedSlot]) + bonus), contentX + contentWidth - 3, contentY + portraitH + ((statsHeight * 3) >> 2), Graphics.RIGHT | Graphics.VCENTER);
            break;

        case 61: // '='
            GameCanvas2.setDialogFont(game.menuFont);
            // Column width divides the content width, less 8 pixels and a quarter of the day label
            // width, by eight; the seven columns are then centred in the content area.
            int colWidth = (((contentWidth - 8) - (GameCanvas2.dialogFont.stringWidth(ResourceCanvas.getString(94)) >> 2)) / 8);
            int axisX = (contentX + ((contentWidth - colWidth * 7 + 2) >> 1));
            int axisY = contentY + GameCanvas2.dialogFont.lineHeight;
            int graphHeight = (contentHeight - 3 * GameCanvas2.dialogFont.lineHeight);
            int labelGap = (GameCanvas2.dialogFont.stringWidth("W") >> 2);
            // If the first column's day number would overlap the day label, the axis moves right
            // just far enough to clear it.
            if((axisX + colWidth) - GameCanvas2.dialogFont.stringWidth("1") < contentX + GameCanvas2.dialogFont.stringWidth(ResourceCanvas.getString(94)))
                axisX = (contentX + GameCanvas2.dialogFont.stringWidth(ResourceCanvas.getString(94)) - colWidth + GameCanvas2.dialogFont.stringWidth("1"));
            g.setColor(0xBCBCBC);
            g.fillRect(axisX - 1, axisY, 2, graphHeight);
            g.fillRect(axisX - 1, axisY + graphHeight, colWidth * 7 + 2, 2);
            GameCanvas2.dialogFont.drawString(g, ResourceCanvas.getString(117), contentX, axisY - GameCanvas2.dialogFont.lineHeight, Graphics.LEFT | Graphics.TOP);
            // Five y labels run from graphBase + 50 at the top down to graphBase + 10, a fifth of
            // graphHeight apart, so the plot spans graphBase to graphBase + 50.
            for(int tick = 0; tick < 5; tick++)
                GameCanvas2.dialogFont.drawString(g, "" + (50 - tick * 10 + graphBase), axisX - labelGap, axisY + tick * graphHeight / 5, Graphics.RIGHT | Graphics.TOP);

            int baseY = contentY + contentHeight - (GameCanvas2.dialogFont.lineHeight << 1);
            GameCanvas2.dialogFont.drawString(g, ResourceCanvas.getString(94), contentX + 1, baseY + 1, Graphics.LEFT | Graphics.TOP);
            for(int col = 1; col < 8; col++)
                g.drawLine(axisX + col * colWidth, axisY, axisX + col * colWidth, baseY);

            // Column col draws the segment from series index col - 1 + pageOffset to col +
            // pageOffset, so a page shows up to eight points and columns past the last point are
            // skipped. Red is speed, green is memory and blue is logic.
            for(int col = 1; col < 8; col++)
                if(col + pageOffset < speedSeries.length)
                {
                    g.setColor(0xFF0000);
                    g.drawLine(axisX + (col - 1) * colWidth, baseY - scaleToGraph(graphHeight, speedSeries[(col - 1) + pageOffset]), axisX + col * colWidth, baseY - scaleToGraph(graphHeight, speedSeries[col + pageOffset]));
                    g.setColor(65280);
                    g.drawLine(axisX + (col - 1) * colWidth, baseY - scaleToGraph(graphHeight, memorySeries[(col - 1) + pageOffset]), axisX + col * colWidth, baseY - scaleToGraph(graphHeight, memorySeries[col + pageOffset]));
                    g.setColor(255);
                    g.drawLine(axisX + (col - 1) * colWidth, baseY - scaleToGraph(graphHeight, logicSeries[(col - 1) + pageOffset]), axisX + col * colWidth, baseY - scaleToGraph(graphHeight, logicSeries[col + pageOffset]));
                }

            int markHeight = GameCanvas2.dialogFont.lineHeight >> 2;
            int markWidth = GameCanvas2.dialogFont.lineHeight >> 2;
            int spacing = GameCanvas2.dialogFont.stringWidth("W") >> 1;
            int legendWidth = markWidth * 3 + spacing * 5 + GameCanvas2.dialogFont.stringWidth(ResourceCanvas.getString(247)) * 3;
            // The legend is centred at three quarters of the content width, shifted by half an
            // arrow frame; its width estimate uses string 247 for all three names.
            int legendX = (contentX + ((3 * contentWidth) >> 2) + (GameCanvas2.iconSheet.frameWidth(0) >> 1)) - (legendWidth >> 1);
            g.setClip(0, 0, 128, 160);
            int legendY = contentY;
            g.setColor(0xFF0000);
            g.fillRect(legendX, legendY + (GameCanvas2.dialogFont.lineHeight >> 1) - (markHeight >> 1), markWidth, markHeight);
            legendX += markWidth + spacing;
            GameCanvas2.dialogFont.drawString(g, ResourceCanvas.getString(248), legendX, legendY, Graphics.HCENTER | Graphics.TOP);
            legendX += GameCanvas2.dialogFont.stringWidth(ResourceCanvas.getString(248)) + spacing;
            g.setColor(65280);
            g.fillRect(legendX, legendY + (GameCanvas2.dialogFont.lineHeight >> 1) - (markHeight >> 1), markWidth, markHeight);
            legendX += markWidth + spacing;
            GameCanvas2.dialogFont.drawString(g, ResourceCanvas.getString(247), legendX, legendY, Graphics.HCENTER | Graphics.TOP);
            legendX += GameCanvas2.dialogFont.stringWidth(ResourceCanvas.getString(247)) + spacing;
            g.setColor(255);
            g.fillRect(legendX, legendY + (GameCanvas2.dialogFont.lineHeight >> 1) - (markHeight >> 1), markWidth, markHeight);
            legendX += markWidth + spacing;
            GameCanvas2.dialogFont.drawString(g, ResourceCanvas.getString(246), legendX, legendY, Graphics.HCENTER | Graphics.TOP);
            legendX += GameCanvas2.dialogFont.stringWidth(ResourceCanvas.getString(246));
            // The page label shows pageOffset / 7 + 1, so an offset of 14 is page 3.
            GameCanvas2.dialogFont.drawString(g, ResourceCanvas.getString(134) + " " + (pageOffset / 7 + 1), contentX + contentWidth - 1, contentY + contentHeight, Graphics.RIGHT | Graphics.BOTTOM);
            if(pageOffset > 0)
                GameCanvas2.iconSheet.drawFrame(g, 0, contentX + (contentWidth >> 1), contentY, Graphics.HCENTER | Graphics.TOP);
            // The down arrow shows while a later page exists; the bound is the same last-page
            // offset that enterMode and handleInput use.
            if(pageOffset < ((stepDays.length - 2) / 7) * 7)
                GameCanvas2.iconSheet.drawFrame(g, 1, contentX + (contentWidth >> 1), contentY + contentHeight, Graphics.HCENTER | Graphics.BOTTOM);
            break;
        }
    
    	return; 
    }

    /**
     * Reads the month and year of dateMillis, then moves dateMillis back to day 1 of that month by
     * subtracting day-of-month minus one days of 0x5265c00 (86,400,000) milliseconds, which keeps
     * the time of day; a timestamp on the 15th loses 14 days. firstWeekday is Calendar's
     * DAY_OF_WEEK minus one, 0 for Sunday, and is stored on the game for paint.
     */
    private void syncCalendar()
    {
        calendar.setTime(new Date(dateMillis));
        month = calendar.get(2);
        year = calendar.get(1);
        dateMillis -= (calendar.get(5) - 1) * 0x5265c00L;
        calendar.setTime(new Date(dateMillis));
        // Whole-day index of the month's first day counted from game.playMillis; painted cells
        // add this to their position, so day 1 of the start month is index 0.
        dayOffset = (int)((dateMillis / 0x5265c00L) - (game.playMillis / 0x5265c00L));
        game.firstWeekday = calendar.get(7) - 1;
    }

    /**
     * Returns 1 only when the private calendar is in February (month index 1) of a year divisible
     * by 4 but not by 100, and 0 otherwise; it reflects whatever month syncCalendar last set.
     */
    private int leapDay()
    {
        if(calendar.get(2) == 1 && calendar.get(1) % 100 != 0 && (calendar.get(1) % 400 == 0 || calendar.get(1) % 4 == 0))
            return 1;
        return 0;
    }

    /**
     * Maps a value to a pixel height above the baseline, 50 value units to height pixels measured
     * from graphBase: with base 20, value 60 and height 50 the result is 40; values below the base
     * give negative heights.
     */
    private int scaleToGraph(int height, int value)
    {
        return ((value - graphBase) * height) / 50;
    }

    /**
     * Picks the bottom value from the largest of the three totals: 25 below it, truncated toward
     * zero to a multiple of 10 and not below 0. A largest value of 47 gives 20 and a range of 20
     * to 70; 30 gives 0.
     */
    private void setGraphBase(int speed, int logic, int memory)
    {
        int largest = speed;
        if(largest < logic)
            largest = logic;
        if(largest < memory)
            largest = memory;
        graphBase = ((largest - 25) / 10) * 10;
        if(graphBase < 0)
            graphBase = 0;
    }

    
    /**
     * keys is a bit set. A key in mask 0x1000a0 while the canvas state is 15 releases the digit
     * sprites and sets state 9; the tab logic below still runs for the same keys. Mask 4100 moves
     * along the tabs 60, 64, 63, 62, 61 and back to 60, and 16392 moves the opposite way, so
     * enterMode rebuilds each tab on arrival.
     */
    public final void handleInput(int keys)
    {
    	int pageRows;
    	if((keys & 0x1000a0) != 0 && GameCanvas2.state == 15)
    	{
    		game.releaseDigitSprites();
    		game.setState((byte)9);
    	} 
    	
    	switch(mode)
        {
        default:
            break;

        case 60: // '<'
            if((keys & 4100) != 0)
            {
            	setMode(64);
                break;
            }
            if((keys & 16392) != 0)
            	setMode(61);
            break;

        case 61: // '='
            if((keys & 4100) != 0)
            	setMode(60);
            else
            if((keys & 16392) != 0)
            	setMode(62);
            else
            if((keys & 1025) != 0)
            {
                // Paging moves by a whole week of seven points and stays between 0 and the last
                // page offset, so pageOffset remains a multiple of 7.
                if(pageOffset > 0)
                    pageOffset -= 7;
            } else
            if((keys & 65538) != 0 && pageOffset < ((stepDays.length - 2) / 7) * 7)
                pageOffset += 7;
            // With a week or more the base follows the first day of the page shown, page 0
            // included, as it does when the graph opens; a shorter graph keeps its base.
            if(game.dayIndex >= 7)
                setGraphBase(speedSeries[pageOffset], logicSeries[pageOffset], memorySeries[pageOffset]);
            break;

        case 62: // '>'
            if((keys & 4100) != 0)
            	setMode(61);
            else
            if((keys & 16392) != 0)
            	setMode(63);
            // These month keys are checked after a tab change too, and syncCalendar runs on every
            // key in this tab. Going back subtracts the previous month's length (December's for
            // January), only while the calendar year passes the bound in the test. Going forward
            // adds the current month's length plus leapDay. A 28-day step back from the first of
            // the month after a 29-day February lands on that February's second day, and
            // syncCalendar pulls it to the first.
            if((keys & 0x401) != 0)
                if(calendar.get(1) > 2002)
                    dateMillis -= daysInMonth[month <= 0 ? 11 : month - 1] * 0x5265c00L;
            if((keys & 65538) != 0)
                dateMillis += (daysInMonth[month] + leapDay()) * 0x5265c00L;
            syncCalendar();
            break;

        case 63: // '?'
            GameCanvas2.setDialogFont(game.menuFont);
            // pageRows is the number of rating rows that fit, and the scroll limit keeps the last
            // page full: 12 days with 5 rows stop at offset 7.
            pageRows = (contentHeight - (GameCanvas2.iconSheet.frameHeight(0) << 1) - lineSpacing) / lineSpacing;
            if((keys & 4100) != 0)
            {
            	setMode(62);
                break;
            }
            if((keys & 16392) != 0)
            {
            	setMode(64);
                break;
            }
            if((keys & 1025) != 0)
            {
                if(scrollOffset > 0)
                    scrollOffset--;
            } else
            if((keys & 65538) != 0 && scrollOffset < dayNumbers.length - pageRows)
                scrollOffset++;
            break;

        case 64: // '@'
            if((keys & 4100) != 0)
            {
            	setMode(63);
                break;
            }
            if((keys & 16392) != 0)
            {
                setMode(60);
                break;
            }
            // Scrolls one row at a time, between 0 and itemCount minus visibleRows.
            if((keys & 65538) != 0)
            {
                if(rowOffset + visibleRows < itemCount)
                    rowOffset++;
            } else
            if((keys & 1025) != 0 && rowOffset > 0)
                rowOffset--;
            break;
        } 
    }

    /**
     * Level bar and marker sprites loaded from set 155 after pack 12 is acquired; the activity tab
     * and the summary's average level icon draw from it.
     */
    private SpriteSet iconBank;
}
