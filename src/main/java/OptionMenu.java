/*
 * Builds and drives the option menus from two binary tables loaded from a resource pack: one entry
 * per screen and one row per menu item, linked by each row's parent id. The constructor loads the
 * tables and the stack, then `reload` resolves row labels and opens the first screen through
 * `setScreen`. After that, each frame calls `updateAnimation`, which either advances the tabbed
 * panel's open/close animation or turns key input into action flags. `applyAction` then lays out
 * the screen, scrolls it, goes back a level or runs the chosen row, and `paint` draws one of three
 * layouts: a centered list, an icon grid or a stack of tabbed buttons. A stack of entry id, row
 * code and scroll position records the way back, and on the tabbed screen it can be handed to
 * `GameCanvas2` so a later instance can reopen the same submenu.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionMenu
{
  /**
   * Screen types picked by the constructor's `mode`; each selects a different resource pack and
   * table offset, and `MENU_TABBED` also turns on stack saving and the button layout.
   */
  private static final byte MENU_MAIN  = 0x0;
  private static final byte MENU_SOUND = 0x1;
  private static final byte MENU_TABBED  = 0x3;

  // action flags handled by applyAction
  private static final int A_SELECT = 0x00000001;
  private static final int A_LAYOUT = 0x00000002;
  private static final int A_SCROLL = 0x00000004;
  private static final int A_BACK   = 0x00000010;

  /**
   * Height of the grid screen's bottom label bar, set in `setScreen(400, …)`; it is static, so
   * every instance sees the last value computed.
   */
  private static int itemHeight = 0;
  private int frameX;
  private int frameY;

  /**
   * `currentState` is the id of the screen shown, `currentEntry` its index in `itemTable`, and
   * `cursor` the selected row relative to `rowBase`.
   */
  private int currentState,currentEntry,cursor;
  /**
   * `rowBase` is the index of the current screen's first row in `rowTable`, and `rowCount` how
   * many rows it has; `lastSelected` is the tab index highlighted on screen 200.
   */
  private int rowBase,rowCount,lastSelected;
  /**
   * Grid dimensions for screen 400: `pageSize` cells per grid row and `gridRows` rows that fit the
   * panel.
   */
  private int pageSize,gridRows;
  private int entryCount  = 0;
  private int scrollTop;
  private int visibleRows,columns;

  /**
   * `compact` squeezes the tab buttons to `cursorOffset` pitch when the opened panel would pass
   * 160 pixels; `scrolling` marks the squeeze phase of the animation rather than the slide.
   */
  private boolean  scrolling   = false;
  private boolean  compact   = false;
  private TextPager hint;
  private TextPager title;
  private boolean  showHint    = false;
  private int      labelX      = 0;
  private int      labelY      = 0;
  /**
   * Pitch between tab buttons while compact; it moves between `rowHeight` and half of it during
   * the squeeze phase.
   */
  private int      cursorOffset;
  /**
   * Height of the gap currently opened under the selected tab; 0 means fully closed.
   */
  private int scrollOffset  = 0;
  private int panelX        = 0;
  private int panelWidth    = 0;
  private int rowHeight     = 0;
  private int animTimer;
  private boolean  transitioning = false;
  /**
   * 1 opens the panel, -1 closes it, 0 ends the transition at once.
   */
  private int direction    = 1;
  /**
   * 1 while the tab row is closed and waiting for a select, 0 while a submenu panel is open.
   */
  private int idleState    = 1;
  /**
   * False when one of the grid's description strings cannot fit two thirds of the panel width; the
   * level digits are then hidden and the label uses the full width.
   */
  private boolean fitText  = true;

  /**
   * Flags, entry id and row code collected by `handleKeys` in one pass and handed to `applyAction`
   * together.
   */
  private int pendingFlags = 0;
  private int selectedId   = 0;
  private int selectedCode = 0;

  /**
   * Parallel arrays forming the back stack; `stackSize` is the next free slot, and each array
   * holds one slot per screen entry.
   */
  private int stackIds[];
  private int stackCodes[];
  private int stackScrolls[];
  private int stackSize;

  /**
   * Label strings for every row in table order, filled by `reload`; `copyLabels` slices out one
   * entry's run of them.
   */
  private String rowLabels[];
  /**
   * Six ints per screen: id, first row index, row count, title string id or -1, first label index
   * and label count.
   */
  private int itemTable[];
  /**
   * Five ints per row: code, parent screen id, kind (1 opens a submenu, 0 is an action), target
   * screen id, and a string key that `reload` replaces with the row's index inside its parent.
   */
  private int rowTable[];
  /**
   * On the tabbed screen these are the tab captions, taken from entry 0; `entryNames` holds the
   * current screen's row labels.
   */
  private String labels[];
  private String entryNames[];

  private GameCanvas2 game;
  private int screenType;

  public OptionMenu() {
  }

  /**
   * Points the shared record reader at `offset` inside the pack's bytes and parses one table. Mode
   * 1 must run before mode 0, because mode 0 rewrites `itemTable` row bases. The buffer is
   * released again afterwards.
   */
  private void loadTables(int mode, int pack, int offset) {
    int src[];
    GameCanvas2.recordBuffer = game.getResourceBytes(pack);
    GameCanvas2.recordPos = offset;
    switch (mode) {
      case 1:
        itemTable = readTable(1,4,6);
        break;
      case 0:
        src = readTable(0,5,5);
        rowTable = new int[src.length];
        System.arraycopy(src,0,rowTable,0,rowTable.length);
        // Makes each entry's first row index the previous entry's start plus its count, so the
        // entries lie back to back. For example, starts 0 and counts 3 then 4 give the next two
        // entries starts 3 and 7. The byte cast wraps any sum above 127.
        for(int i = 1; i < itemTable.length / 6; i++)
          itemTable[(i * 6) + 1] =
              (byte)(itemTable[((i - 1) * 6) + 1] + itemTable[((i - 1) * 6) + 2]);
        break;
    }
    GameCanvas2.recordBuffer = null;
  }

  /**
   * Assembles a big-endian int from four reads. The first byte needs no mask, because shifting it
   * left by 24 pushes any sign-extension bits out of the int.
   */
  private static int readInt() {
    return (GameCanvas2.readByte() << 24) + ((GameCanvas2.readByte() & 0xFF) << 16) + 
           ((GameCanvas2.readByte() & 0xFF) << 8) + (GameCanvas2.readByte() & 0xFF);
  }

  /**
   * Reads a table in which each record has `stride` ints, then pads each record with zeros up to
   * `perEntry` ints. For example, a header of 20 with stride 5 gives 4 records and 20 ints.
   */
  private static int[] readTable(int mode, int stride, int perEntry) {
    int table[];
    // Skips one leading byte before the size header.
    GameCanvas2.readByte();
    int recordCount = readInt() / stride;
    table = new int[recordCount * perEntry];
    int pos = 0;
    for(int i = 0; i < recordCount; i++) {
      // In mode 0 the first two ints are read together and `k` is advanced one extra step, so each
      // record still consumes exactly `stride` ints.
      for(int k = 0; k < stride; k++)
        if(mode == 0) {
          if(k == 0) {
            int id = readInt();
            int idx = readInt();
            k++;
            table[pos++] = id;
            table[pos++] = idx;
            continue;
          }
          table[pos++] = readInt();
        } else {
          table[pos++] = readInt();
        }
      // The padded slots start at zero; `reload` relies on this when it counts labels into field
      // 5.
      for(int k = 0; k < perEntry - stride; k++)
        table[pos++] = 0;
    }
    return table;
  }

  /**
   * On the tabbed screen, reuses the stack saved by an earlier instance, with `stackSize` one
   * below the saved top, since `reload` reopens that top screen directly. Otherwise it allocates
   * an empty stack with one slot per screen entry, which bounds the nesting depth.
   */
  private void initStack() {
    if(game.menuStackSaved && screenType == MENU_TABBED) {
      entryCount = game.menuStackIds.length;
      stackIds = game.menuStackIds;
      stackCodes = game.menuStackCodes;
      stackScrolls = game.menuStackScrolls;
      stackSize = game.menuStackSize - 1;
    } else {
      entryCount  = itemTable.length / 6;
      stackIds = new int[entryCount];
      stackCodes = new int[entryCount];
      stackScrolls = new int[entryCount];
      stackSize = 0;
    }
  }

  /**
   * Records where to return to: the screen entry id, the code of the row under the cursor and the
   * scroll position. It must run before `setScreen` changes `currentEntry` and `cursor`.
   */
  private void pushStack() {
    stackIds[stackSize] = itemTable[(currentEntry * 6)];
    stackCodes[stackSize] = rowTable[(rowBase + cursor) * 5];
    stackScrolls[stackSize] = scrollTop;
    stackSize++;
    // For the listed row codes on the tabbed screen, the game keeps references to these same
    // arrays, so pushes made later are still visible to it.
    if(screenType == MENU_TABBED)
      switch(rowTable[(rowBase + cursor) * 5]) {
      case 204:
      case 300:
      case 301:
      case 302:
      case 303:
      case 304:
      case 400:
      case 401:
      case 402:
      case 403:
      case 404:
      case 405:
      case 406:
      case 407:
      case 408:
      case 409:
      case 501:
      case 801:
      case 900:
      case 901:
      case 902:
      case 903:
      case 904:
      case 905:
      case 906:
      case 907:
      case 908:
      case 909:
      case 1302:
      case 1600:
      case 1601:
      case 1602:
        // keep the stack so the menu can be restored later
        game.menuStackSaved = true;
        game.menuStackIds = stackIds;
        game.menuStackCodes = stackCodes;
        game.menuStackScrolls = stackScrolls;
        game.menuStackSize = stackSize;
        break;
      default:
        break;
    }
  }

  /**
   * Returns -1 before the tables are loaded; `paint` then falls into its default list layout.
   */
  private int currentEntryId() {
    if(itemTable != null)
      return itemTable[(currentEntry * 6)];
    else
      return -1;
  }

  private int currentRowCode() {
    if(rowTable != null)
      return rowTable[(rowBase + cursor) * 5];
    else
      return -1;
  }

  private int rowCode(int idx) {
    if(rowTable != null)
      return rowTable[(rowBase + idx) * 5];
    else
      return -1;
  }

  private int rowLabelIndex(int idx) {
    return rowTable[((rowBase + idx) * 5) + 4];
  }

  /**
   * Copies the `count` labels that start at the entry's first label index; it depends on fields 4
   * and 5 that `reload` fills.
   */
  private String[] copyLabels(int which) {
    String[] entryLabels = new String[itemTable[(which * 6) + 5]];
    System.arraycopy(rowLabels,(itemTable[(which * 6) + 4]),
                    entryLabels,0,(itemTable[(which * 6) + 5]));
    return entryLabels;
  }

  /**
   * Returns the position of the row with `code` among the rows whose parent is `base`, counted
   * from the first such row. For example, parent rows at indices 7, 8 and 9 with the match at 9
   * give 2. When nothing matches, the result is 0.
   */
  private int findRowIndex(int base, int code) {
    int idx = 0;
    int firstRow = -1;
    for(int i = 0; i < rowTable.length; i++)
      if(rowTable[(i * 5) + 1] == base) {
        if(firstRow == -1) {
          firstRow = i;
          if(rowTable[(i * 5)] == code)
            return i - firstRow;
        } else if(rowTable[(i * 5)] == code)
          return i - firstRow;
      }
    return idx;
  }

  /**
   * Steps through `itemTable` one int at a time until it meets `entryId`, then returns the int two
   * slots after the match, which is the row count when the match is an id field. The id must be
   * present.
   */
  private int visibleCountOf(int entryId) {
    int idx = 0;
    while(itemTable[idx++] != entryId);
    return itemTable[idx + 1];
  }

  /**
   * Returns the smaller of the current entry's row count and `maxRows`. For example, 7 rows with
   * room for 5 give 5.
   */
  private int countVisible(int maxRows) {
    int count = 0;
    int seen = 0;
    int total = itemTable[((currentEntry) * 6) + 2];
    for(int i = 0; i < total; i++) {
      seen++;
      if(seen <= maxRows)
        count++;
      else
        return count;
    }
    return count;
  }

  /**
   * Acquires the shared pack, then for the chosen screen type loads the entry table before the row
   * table from the same pack and builds the stack. Fonts, panel geometry and the icon sheet are
   * prepared last, since `reload` and layout read them.
   */
  public OptionMenu(GameCanvas2 game, int mode) {
    this.game = game;
    screenType = mode;
    this.game.acquirePack(15);
    switch(screenType) {
      case MENU_MAIN:
        loadTables(1,239,0);
        // The row table follows the entry table inside the pack at the given offset.
        loadTables(0,239,21);
        initStack();
        break;
      case MENU_SOUND:
        loadTables(1,240,0);
        loadTables(0,240,21);
        initStack();
        break;
      case MENU_TABBED:
        this.game.acquirePack(2);
        this.game.hintIcon = this.game.loadImage(166);
        loadTables(1,238,0);
        loadTables(0,238,245);
        initStack();
        break;
    }
    this.game.initFonts();
    this.game.setPanelGeometry();
    GameCanvas2.ensureIconSheet();
  }

  /**
   * Runs once per frame. While a transition is active, it only advances the tabbed panel's
   * animation and ignores keys. Otherwise it sends a fresh key press, or a key held longer than
   * 400 ms, to `handleKeys`.
   */
  public final void updateAnimation()
  {
    if(transitioning)
    {
      animTimer += GameCanvas2.frameTime;
      int step = rowHeight;
      // Full height of the stack with the panel open: every tab at `rowHeight`, the submenu's
      // rows, half a step of margin and the hint icon's height. Any total above 160 switches to
      // compact mode.
      int total = labels.length * step + visibleCountOf(currentEntryId()) * game.textFont.lineHeight + (step >> 1) + game.getImageProperty(game.hintIcon, -1, 1);
      visibleRows = visibleCountOf(currentEntryId());
      int openHeight = visibleRows * game.textFont.lineHeight + (step >> 1);
      compact = game.menuOverflow = total > 160;
      if(game.menuOverflow) {
        int dropped = 0;
        // Drops one submenu row per pass until the stack fits, leaving `visibleRows` at the
        // largest count that passed.
        while(total > 160) {
          visibleRows = visibleCountOf(currentEntryId()) - dropped;
          total = labels.length + visibleRows * game.textFont.lineHeight + step + game.getImageProperty(game.hintIcon, -1, 1);
          dropped++;
        }
        openHeight = visibleRows * game.textFont.lineHeight + step;
        cursorOffset = step >> 1;
      } else {
        // Without overflow there is no squeeze, so clearing `scrolling` here makes an opening go
        // straight to the slide.
        scrolling = false;
        cursorOffset = step;
      }
      // Opening takes 600 ms for the panel, and the squeeze from rowHeight to half of it takes 150
      // ms. For example, openHeight = 100 at animTimer 300 gives opened = 50.
      int opened = openHeight * animTimer / 600;
      int squeeze = step * animTimer / 300;           
      // Both directions are driven by `animTimer` from zero. Each phase resets it when it
      // completes, so the next phase starts again from zero.
      switch(direction) {
        // Closing: the panel slides shut first, then in compact mode the buttons spread back from
        // half pitch to `rowHeight`.
        case -1:
          if(scrolling) {
            cursorOffset = (step >> 1) + squeeze;
            if(cursorOffset > step) {
              animTimer = 0;
              compact = game.menuOverflow = false;
              transitioning = false;
              cursorOffset = step;
            }
          } else {
            // Shrinks the gap from `openHeight` down to 0 over 600 ms.
            scrollOffset = openHeight - opened;
            if(scrollOffset <= 0) {
              animTimer = 0;
              scrollOffset = 0;
              // Entering the spread phase; when there is no overflow, the transition ends here.
              scrolling = true;
              if(!game.menuOverflow)
                transitioning = false;
              // Once the panel is closed, pops the back stack, which returns the screen to its
              // parent.
              applyAction(A_BACK, -1, -1);
            }
          }
          break;
        case 0:
          transitioning = false;
          break;
        // Opening: compact mode first squeezes the buttons to half pitch, then the gap under the
        // selected tab grows to `openHeight`.
        case 1:
          if(scrolling){
            cursorOffset = step - squeeze;
            if(cursorOffset < step >> 1){
              animTimer = 0;
              scrolling = false;
            }
          } else {
            scrollOffset = opened;
            if(opened > openHeight) {
              animTimer = 0;
              scrollOffset = openHeight;
              transitioning = false;
            }
          }
          break;
      }
      return;
    }
    if(GameCanvas2.hasKeyPress())
    {
      handleKeys(GameCanvas2.pressed);
      return;
    }
    // Builds the flags of keys still held. The repeat timer sums frame times and fires at each
    // crossing of 400 ms, because `repeatMillis` is cleared after each firing.
    GameCanvas2.repeatKeys = ArrayUtil.buildFlags(game,(byte)1);
    if(GameCanvas2.repeatKeys != 0)
    {
      GameCanvas2.repeatMillis += GameCanvas2.frameTime;
      if(GameCanvas2.repeatMillis > 400)
        handleKeys(GameCanvas2.repeatKeys);
      else
        return;
    }
    GameCanvas2.repeatMillis = 0;
  }

  /**
   * First applies per-screen rules that can block or add to the key, such as disabled rows and the
   * animated back. It then turns the key bits into `A_BACK`, `A_SELECT` and `A_SCROLL` flags plus
   * the row's parent id and code. Bits in 0x2050 act as select, 0x100000 or 0xa0 as back, 0x10002
   * and 0x401 move forward and back, and 0x1004 and 0x4008 move within the grid.
   */
  private void handleKeys(int keys)
  {
    switch(currentState) {
    // The language list stores the cursor as the language index before the generic handling below
    // also runs.
    case 0:
      if((keys & 0x2050) != 0) {
        GameCanvas2.languageIndex = cursor;
        game.loadTexts();
        game.setState((byte)4);
      }
      break;
    case 200:
      if((keys & 0x2050) != 0) {
        switch(currentRowCode()) {
        case 204:
          return;
        }
      }
      // A select on the closed tab row starts the opening animation. The generic handling below
      // still runs, so a row of kind 1 also pushes the stack and opens its submenu.
      if(idleState == 1 && (keys & 0x2050) != 0) {
        idleState = 0;
        animTimer = 0;
        transitioning = true;
        direction = 1;
        scrolling = true;
      }
      break;
    case 300:
    case 500:
    case 800:
    case 1600:      
      if(idleState == 0) {
        // A back key while a panel is open only starts the closing animation; `updateAnimation`
        // sends `A_BACK` when the panel has shut.
        if((keys & 0x100000) != 0 || (keys & 0xa0) != 0) {
          idleState = 1;
          animTimer = 0;
          transitioning = true;
          direction = -1;
          return;
        }
        // These three row codes are ignored while their condition holds. `paint` tests the same
        // conditions to draw them as disabled.
        if((keys & 0x2050) != 0) {
          switch(currentRowCode()) {
          case 300:
            if(game.getCount(2) == 1)
              return;
            break;
          case 0x12d: 
            if(game.getTodayCount() == 3)
              return;
            break;

          case 0x12f: 
            if(!game.isActivityUnlocked(0x19a))
              return;
            break;
          default:
            break;
          }
        }
      }
      break;
    // A grid cell can be selected only when `isActivityUnlocked` returns true for its row code;
    // that code is then stored as `screenId`.
    case 400:
      int activityId = currentRowCode();
      if((keys & 0x2050) != 0) {
        if(game.isActivityUnlocked(activityId))
          GameCanvas2.screenId = activityId;
        else
          return;
      }
      break;
    // Back keys are ignored on these screens.
    case 1000:
    case 1100:
    case 1200:
    case 1400:
    case 1500:
      if((keys & 0x100000) != 0 || (keys & 0xa0) != 0)
        return;
      break;
    default:
      break;
    }
    // Flags are rebuilt from scratch on each call. Later key groups overwrite the id and code, so
    // the last group that matched decides them.
    int input = keys;
    pendingFlags = 0;
    selectedId = selectedCode = 0;
    if((input & 0x100000) != 0 || (input & 0xa0) != 0)
      pendingFlags |= A_BACK;
    if(rowCount != 0)
    {
      if((input & 0x2050) != 0)
      {
        // A row of kind 1 opens its target screen with the cursor on the first row, after saving
        // the way back.
        if(rowTable[((rowBase + cursor) * 5) + 2] == 1)
        {
          pushStack();
          setScreen(rowTable[((rowBase + cursor) * 5) + 3], 0);
        } else
        if(rowTable[((rowBase + cursor) * 5) + 2] == 0)
        {
          // These action rows also push the stack before running, so returning from the screen
          // they open can restore this position.
          switch(currentRowCode()) {
          case 204:
          case 300:
          case 301:
          case 304:
          case 801:
          case 900:
          case 901:
          case 902:
          case 903:
          case 904:
          case 905:
          case 906:
          case 907:
          case 908:
          case 909:
          case 1302:
          case 1600:
          case 1601:
          case 1602:
            pushStack();
            break;
          default:
            break;
          }
          pendingFlags |= A_SELECT;
          selectedId = rowTable[((rowBase + cursor) * 5) + 1];
          selectedCode = rowTable[((rowBase + cursor) * 5) + 0];
        }
      }
      // In the grid, moving forward jumps one whole grid row and stops at the last full one; lists
      // wrap to the top. For example, with 10 cells, 4 per row and the cursor at 5, it moves to 9,
      // but from 6 it stays put.
      if((input & 0x10002) != 0)
      {
        if(currentEntryId() == 400) {
          if(cursor < rowCount - pageSize)
            cursor += pageSize;
        } else {
          if(cursor < rowCount - 1)
            cursor++;
          else
            cursor = 0;
          // On the tab row, the cursor index doubles as the highlighted tab.
          if(currentEntryId() == 200)
            lastSelected = cursor;
        }
        pendingFlags |= A_SCROLL;
        selectedId = rowTable[((rowBase + cursor) * 5) + 1];
        selectedCode = rowTable[((rowBase + cursor) * 5) + 0];
      }
      if((input & 0x401) != 0)
      {
        if(currentEntryId() == 400) {
          if(cursor >= pageSize)
            cursor -= pageSize;
        } else {
          if(cursor > 0)
            cursor--;
          else
            cursor = rowCount - 1;
          if(currentEntryId() == 200)
            lastSelected = cursor;
        }
        pendingFlags |= A_SCROLL;
        selectedId = rowTable[((rowBase + cursor) * 5) + 1];
        selectedCode = rowTable[((rowBase + cursor) * 5) + 0];
      }
      // Left and right only move within the grid; they stop at the ends instead of wrapping.
      if((input & 0x1004) != 0 &&
          currentEntryId() == 400)
      {
        if(cursor > 0)
          cursor--;
        pendingFlags |= A_SCROLL;
        selectedId = rowTable[((rowBase + cursor) * 5) + 1];
        selectedCode = rowTable[((rowBase + cursor) * 5) + 0];
      }
      if((input & 0x4008) != 0 &&
          currentEntryId() == 400)
      {
        if(cursor < rowCount - 1)
          cursor++;
        pendingFlags |= A_SCROLL;
        selectedId = rowTable[((rowBase + cursor) * 5) + 1];
        selectedCode = rowTable[((rowBase + cursor) * 5) + 0];
      }
    }
    if(pendingFlags != 0)
      applyAction(pendingFlags,selectedId,selectedCode);
  }

  /**
   * Carries out the collected flags in a fixed order: layout, then scroll and hints, then back,
   * then select. `setScreen` can call it with layout and scroll together, and the select branch
   * calls it again with `A_BACK`.
   */
  private void applyAction(int actions, int id, int code)
  {
    String text;
    // Refreshes the row labels. For each kind of screen id it computes how many rows fit and where
    // the first one is drawn.
    if((actions & A_LAYOUT) != 0) {
      entryNames = copyLabels(currentEntry);
      if(screenType == MENU_TABBED)
        labels = copyLabels(0);
      switch(id) {
      case 0:
      case 100:
      case 600:
      case 700:
      case 900:
      case 1000:
      case 1100:
      case 1200:
      case 1300:
      case 1400:
      case 1500:
      case 1700:
        // Rows that fit under the panel once two icon heights and any title are subtracted. For
        // example, panel height 120, icon height 8, no title and line height 12 give 8.
        columns = (game.panelHeight - (GameCanvas2.iconSheet.dimensions[3] << 1) - (title == null ? 0 : title.getTextHeight())) / game.palette.lineHeight;
        visibleRows = countVisible(columns);
        // Centers the visible rows together with the title vertically. Addition binds tighter than
        // the shift, so the title height is halved along with the rows. For example, 5 rows of 12
        // in a panel of 120 start 30 pixels down.
        labelY = game.panelY + (game.panelHeight - visibleRows * game.palette.lineHeight + (title == null ? 0 : title.getTextHeight()) >> 1);
        if(title != null)
          title.setOriginY(labelY - title.getTextHeight() - GameCanvas2.iconSheet.dimensions[3]);
        break;
      case 300:
      case 500:
      case 800:
      case 1600:      
        // Tabbed submenus show all their rows, which are indented past the backdrop frame and the
        // arrow.
        visibleRows = visibleCountOf(id);
        labelX = GameCanvas2.backdrop.frameWidth(0) + game.getImageProperty(game.rightArrow,-1,0) + 6;
        break;
      case 400:
      {
        int[] dimensions = game.activityIcons.dimensions;
        // Cells per grid row and grid rows, from the icon size; the grid is centered above the
        // bottom label bar.
        pageSize = game.panelWidth / dimensions[2];
        gridRows = (game.panelHeight - itemHeight - 3 * GameCanvas2.iconSheet.dimensions[3]) / dimensions[2];
        labelX = game.panelX + (game.panelWidth - pageSize * dimensions[2] >> 1);
        labelY = game.panelY + (game.panelHeight - itemHeight - gridRows * dimensions[2] >> 1);
        visibleRows = countVisible(pageSize * gridRows);
        break;
      }
      default:
        break;
      }
    }
    // Keeps the cursor inside the window, moving by whole grid rows on screen 400. For example,
    // with 5 visible rows, a top of 0 and the cursor at 6, the new top is 2.
    if((actions & A_SCROLL) != 0) {
      if(cursor >= scrollTop + visibleRows) {
        if(id == 400)
          scrollTop += pageSize;
        else
          scrollTop = cursor - visibleRows + 1;
      } else if(cursor < scrollTop) {
        if(id == 400)
          scrollTop -= pageSize;
        else
          scrollTop = cursor;
      }
      // Picks a hint string for the row code; for code 300 the last rating is appended when it is
      // not zero. The pager fits between the hint icon and `frameY`.
      if(showHint) {
        int key = 0;
        text = "";
        switch(code) {
        case 200:
          key = 86;
          break;
        case 201:
          key = 92;
          break;
        case 202:
          key = 81;
          break;
        case 203:
          key = 90;
          break;
        case 300:
          if(game.lastRating() != 0) {
            key = 133;
            text = new StringBuffer().append(" ").append(game.lastRating()).toString();
          } else if(game.getCount(2) == 1)
            key = 225;
          else
            key = 89;
          break;
        case 301:
          if(game.getTodayCount() >= 3)
            key = 224;
          else
            key = 88;
          break;
        case 302:
          key = 87;
          break;
        case 500:
          key = 82;
          break;
        case 501:
          key = 83;
          break;
        case 502:
          key = 91;
          break;
        case 800:
          key = 84;
          break;
        case 801:
          key = 93;
          break;
        case 1600:
          key = 85;
          break;
        default:
          break;
        }
        if(key != 0)
          hint = new TextPager(game.palette,new StringBuffer().append(ResourceCanvas.getString(key)).append(text).toString(), frameX + 2, (GameCanvas2.backdrop.frameOffsetX(0) >> 1) + 2, frameY - 4, game.getImageProperty(game.hintIcon,-1,1) - 4, true);
      }
      // Sets the soft-key hints; on screens 300 and 400 the first value is -1 when the row under
      // the cursor cannot be selected.
      int hintCode = code;
      if(currentState == 300)
        switch(hintCode) {
        case 300:
          if(game.getCount(2) == 1)
            GameCanvas2.setHintsValues(-1,1);
          else
            GameCanvas2.setHintsValues(0,1);
          break;
        case 0x12d:
          if(game.getTodayCount() >= 3)
            GameCanvas2.setHintsValues(-1,1);
          else
            GameCanvas2.setHintsValues(0,1);
          break;
        case 0x12f: 
          if(!game.isActivityUnlocked(0x19a))
            GameCanvas2.setHintsValues(-1,1);
          else
            GameCanvas2.setHintsValues(0,1);
          break;
        default:
          GameCanvas2.setHintsValues(0,1);
          break;
        }
      else
      if(currentState == 400) {
        int cellCode = hintCode;
        // Only codes 0x190..0x199 are grid cells. The paint method checks the same stat as labelIndex
        // + 0x190.
        if(cellCode >= 0x190 && cellCode <= 0x199)
          if(!game.isActivityUnlocked(cellCode))
            GameCanvas2.setHintsValues(-1,1);
          else
            GameCanvas2.setHintsValues(0,1);
      }
    }
    // Runs a per-screen step first: screen 200 goes to screen 1000, and the grid frees its icons
    // and falls through. It then pops one level if the stack is not empty.
    if((actions & A_BACK) != 0)
    {
      switch(currentState) {
      case 200: 
        setScreen(1000,0);
        break;
      // This case has no break, so the grid also reaches `scrollToEntry` below, which reopens the
      // parent panel at full height.
      case 400:
        game.releaseActivityIcons();
        // falls through
      case 700:
      case 900:
      case 1100:
      case 1200:
      case 1300:
      case 1700:
        scrollToEntry(stackIds[stackSize - 1]);
        break;
      default:
        break;
      }
      if(stackSize > 0)
      {
        // The scroll position is restored before `setScreen`, which keeps it unless the target row
        // index is 0. The returned screen's cursor lands on the row that opened the child.
        scrollTop = stackScrolls[stackSize - 1];
        setScreen(stackIds[stackSize - 1],findRowIndex(stackIds[stackSize - 1],stackCodes[stackSize - 1]));
        if(currentState == 300 || currentState == 800)
          scrollToEntry(stackIds[stackSize - 1]);
        stackSize--;
      }
    }
    // Runs the chosen row by its code: it changes game state, toggles sound, goes back a level, or
    // builds text for a pager screen.
    if((actions & A_SELECT) != 0)
    {
      text = null;
      int chosenCode = code;
      switch(chosenCode) {
      case 100:
      case 101:
        // Code 101 turns sound on and 100 turns it off.
        game.setSoundEnabled(chosenCode == 101);
        game.setState((byte)6);
        break;
      case 300:
        game.playMode = 2;
        GameCanvas2.screenId = game.dailyTestId;
        game.setState((byte)14);
        break;
      case 301:
        game.playMode = 0;
        game.setState((byte)12);
        break;
      case 304:
        game.stopAllSounds();
        game.setState((byte)48);
        break;
      case 600:
      case 601:
        game.releaseActivityIcons();
        // Code 600 gives play mode 0 and 601 gives play mode 1.
        game.playMode = chosenCode - 600;
        game.setState((byte)11);
        break;
      case 801:
        game.loadArrows();
        text = new StringBuffer().append(game.gameTitle).append("\n\n").append(game.getProp("MIDlet-Version")).append("\n").append(ResourceCanvas.getString(68)).append("\n\n").append(ResourceCanvas.getString(222)).toString();
        break;
      case 900:
        text = new StringBuffer().append(ResourceCanvas.getString(61)).append(game.gameTitle).append(ResourceCanvas.getString(62)).toString();
        break;
      case 901:
        text = ResourceCanvas.getString(63);
        break;
      case 902:
        text = ResourceCanvas.getString(67);
        break;
      case 903:
        text = ResourceCanvas.getString(69);                 
        break;
      case 904:
        text = ResourceCanvas.getString(72);                 
        break;
      case 905:
        text = ResourceCanvas.getString(70);                 
        break;
      case 906:
        text = ResourceCanvas.getString(66);
        break;
      case 907:                                
        text = new StringBuffer().append("").append(ResourceCanvas.getString(64)).toString();
        text = new StringBuffer().append(text).append("\n\n\n").toString();
        text = new StringBuffer().append(text).append(ResourceCanvas.getString(65)).toString();
        break;
      case 1000:
        setScreen(200,lastSelected);
        break;
      case 1001:
        game.inWriteData = true;
        game.quitGame();
        break;
      case 1100:
        if(game.soundEnabled == true)
        {
          game.setSoundEnabled(false);
          game.stopAllSounds();
        }
        // Having changed the setting, it returns to the previous screen through the same path as a
        // back key.
        applyAction(A_BACK,selectedId,selectedCode);
        break;
      case 1101:
        if(game.soundEnabled == false)
        {
          game.setSoundEnabled(true);
          game.startSound(0);
        }
        applyAction(A_BACK,selectedId,selectedCode);
        break;
      case 1400:
      case 1500:
        applyAction(A_BACK,selectedId,selectedCode);
        break;
      case 1401:
        game.setState((byte)20);
        break;
      case 1501:
        game.setState((byte)21);
        break;
      case 1600:
        game.setState((byte)15);
        break;
      case 1601:
        game.setState((byte)49);
        break;
      default:
        break;
      }
      // Any code from 1200 to 1299 selects the language at the cursor position, saves it and
      // reloads the texts.
      if(chosenCode >= 1200 && chosenCode < 1300)
      {
        GameCanvas2.languageIndex = (byte)cursor;
        game.saveSlot(0,game.selectedSlot);
        game.loadTexts();
        game.storeLanguageIndex();
        game.setState((byte)9);
      }
      // Any text built above is shown in a panel pager by switching the game to state 42.
      if(text != null)
      {
        game.menu = game.createPanelPager(text,game.palette);
        game.setState((byte)42);
      }
    }
  }

  /**
   * Draws one of three layouts, chosen by the current entry id. Every position is worked out from
   * the fields that `applyAction` and the animation have set.
   */
  public final void paint(Graphics gfx) {
    switch(currentEntryId()) {
    default:                                   
    {
      GameCanvas2.drawDefaultPanel(gfx);
      if(title != null)
        title.paintText(gfx);
      // Draws the window of rows from `scrollTop`; x 64 and width 128 center each label
      // horizontally.
      int currentY = labelY;
      for(int i = scrollTop; i < scrollTop + visibleRows; i++)
      {
        int labelIndex = rowLabelIndex(i);
        if(cursor == i)
        {
          // Puts the arrow's right edge one pixel left of the centered label.
          game.drawImageFrame(gfx,game.rightArrow,-1,(128 - game.palette.stringWidth(entryNames[labelIndex]) >> 1) - 1,currentY + (game.palette.lineHeight >> 1), Graphics.VCENTER | Graphics.RIGHT);
          GameCanvas2.headerFont.drawString(gfx,entryNames[labelIndex], 64, currentY, Graphics.HCENTER | Graphics.TOP);
        } else
        {
          game.palette.drawString(gfx,entryNames[labelIndex],64,currentY,Graphics.HCENTER | Graphics.TOP);
        }
        currentY += game.palette.lineHeight;
      }
      // Scroll arrows appear only when some rows are hidden; they sit above the first row and
      // below the last.
      if(rowCount > visibleRows)
      {
        GameCanvas2.drawScrollUpArrow(gfx,128 - GameCanvas2.iconSheet.dimensions[2] >> 1,labelY - GameCanvas2.iconSheet.dimensions[3]);
        GameCanvas2.drawScrollDownArrow(gfx,128 - GameCanvas2.iconSheet.dimensions[2] >> 1,currentY);
      }
      break;
    }
    case 400:
    {
      GameCanvas2.drawDefaultPanel(gfx);
      int cellY  = labelY;
      int cellX = labelX;
      int labelIndex = 0;
      int[] dimensions = GameCanvas2.iconSheet.dimensions;            
      int endIndex;
      // Stops at the last row when the final grid page is partly empty.
      if(scrollTop + visibleRows > rowCount)
        endIndex = rowCount;
      else
        endIndex = scrollTop + visibleRows;
      for(int i = scrollTop; i < endIndex; i++)
      {
        // `labelIndex` is set only for the selected cell, so the bottom bar names that cell, or
        // the first label when the cursor is not in view.
        if(cursor == i)
        {
          labelIndex = rowLabelIndex(i);
          gfx.setColor(0);
          gfx.fillRect(cellX,cellY,game.activityIcons.dimensions[2],game.activityIcons.dimensions[3]);
          // The selected cell gets a one-pixel dark border; its fill color shows whether the stat
          // at `labelIndex + 0x190` is unlocked.
          if(game.isActivityUnlocked(labelIndex + 0x190))
            gfx.setColor(16698681);
          else
            gfx.setColor(10066329);
          gfx.fillRect(cellX + 1,cellY + 1,game.activityIcons.dimensions[2] - 2,game.activityIcons.dimensions[3] - 2);
        }
        game.activityIcons.drawFrameOffset(gfx,i,cellX,cellY,0);
        // Starts a new line of cells after every `pageSize` cells.
        if((i + 1 - scrollTop) % pageSize == 0)
        {
          cellY += game.activityIcons.dimensions[3];
          cellX = labelX;
        } else
        {
          cellX += game.activityIcons.dimensions[2];
        }
      }

      if(rowCount > visibleRows)
      {
        if(scrollTop >= pageSize)
          GameCanvas2.drawScrollUpArrow(gfx, 128 - dimensions[2] >> 1, labelY - (3 * dimensions[3] >> 1));
        if(endIndex <= rowCount - 1)
          GameCanvas2.drawScrollDownArrow(gfx, 128 - dimensions[2] >> 1, cellY + (dimensions[3] >> 1));
      }

      gfx.setColor(16756038);
      game.drawBox(gfx,16098638,game.panelX + (game.panelWidth >> 1),game.panelHeight + game.panelY - itemHeight,game.panelWidth - 1,itemHeight,17);
      game.menu.setText(entryNames[labelIndex]);
      gfx.setColor(16777215);
      // The level digits and their divider are drawn only when the descriptions fit two thirds of
      // the width. An unset level of -1 shows frame 0.
      if(fitText) {
        gfx.fillRect(game.panelX + 2 * game.panelWidth / 3 + 3,game.panelHeight + game.panelY - itemHeight + 3,1,itemHeight - 6);
        game.digitSprites.drawFrame(gfx,game.getLevel(labelIndex) == -1 ? 0 : game.getLevel(labelIndex),
            game.panelX + 2 * game.panelWidth / 3 + 6 + 1
            + (game.panelWidth - (game.panelX + 2 * game.panelWidth / 3 + 6 + 1 - game.digitSprites.frameWidth(1 + game.getLevel(labelIndex))) >> 1),
            game.panelHeight + game.panelY - (itemHeight >> 1),Graphics.HCENTER | Graphics.VCENTER);
      }
      game.menu.paintText(gfx);
      break;
    }
    case 200:
    case 300:
    case 500:
    case 800:
    case 1600:
    {
      // Stacks the tab buttons up from y 160. The selected tab is followed by a gap of
      // `scrollOffset` holding its submenu. The whole stack starts `scrollOffset` higher, so the
      // bottom edge stays fixed while the gap opens.
      int step;
      int baseStep = step = rowHeight;
      int startY = 160 - labels.length * step;
      // When compact, the buttons use the squeezed pitch for both spacing and stack height.
      if(compact) {
        step = cursorOffset;
        startY = 160 - labels.length * cursorOffset;
      }
      if(showHint) {
        int iconPos = GameCanvas2.backdrop.frameOffsetX(0) >> 1;
        game.drawImageFrame(gfx,game.hintIcon,-1,iconPos,iconPos,Graphics.TOP | Graphics.LEFT);
        game.drawIconBox(gfx,0,frameX,iconPos,frameY,game.getImageProperty(game.hintIcon,-1,1));
        if(hint != null)
          hint.paintText(gfx);
      }
      int itemY = startY - scrollOffset;
      for(int i = 0; i < labels.length; i++)
      {
        // Only the highlighted tab can carry an opened panel; the other buttons are drawn
        // unselected.
        if(lastSelected == i) {
          if(scrollOffset > 0) {
            game.drawButton(gfx,itemY,scrollOffset + (baseStep << 2),labels[i],-1,true);
            // The white box starts one and a half steps below the tab and grows with the gap;
            // ruled lines fill it every half line height.
            int boxHeight = scrollOffset + (baseStep << 1);
            int boxY = itemY + (baseStep * 3 >> 1);
            gfx.setColor(12886016);
            gfx.fillRect(panelX - 1,boxY - 1,panelWidth + 2,boxHeight + 1);
            gfx.setColor(16777215);
            gfx.fillRect(panelX - 1 + 1,boxY - 1 + 1,panelWidth + 2 - 2,boxHeight + 1 - 2);
            gfx.setColor(11910851);
            // ruled lines inside the opened box
            int lineY = boxY - 1 + (game.textFont.lineHeight >> 1) + 1;
            int lineEnd = lineY + boxHeight + 1 - 2;
            for(; lineY <= lineEnd; lineY += game.textFont.lineHeight >> 1)
              gfx.drawLine(panelX - 1 + 1,lineY,128 - (panelX - 1 + 2),lineY);
            int rowY = itemY + (baseStep * 3 >> 1);
            int listTop = rowY;
            for(int j = scrollTop; j < scrollTop + visibleRows; j++) {
              int labelIndex = rowLabelIndex(j);
              boolean disabled = false;
              // Same availability rules that `handleKeys` uses to block a select, shown here in
              // the plain text font.
              if(currentState == 300 && (rowCode(labelIndex) == 0x12d && game.getTodayCount() >= 3 || 
                   rowCode(labelIndex) == 300 && game.getCount(2) == 1 || 
                   rowCode(labelIndex) == 0x12f && !game.isActivityUnlocked(0x19a)))
                disabled = true;
              // The cursor arrow and highlight appear only while the panel is open and still.
              if(cursor == j && idleState == 0 && !transitioning) {
                game.drawImageFrame(gfx,game.rightArrow,-1,labelX - 1,rowY + (game.palette.lineHeight >> 1),Graphics.VCENTER | Graphics.RIGHT);
                if(disabled)
                  game.textFont.drawString(gfx,entryNames[labelIndex],labelX,rowY,Graphics.TOP | Graphics.LEFT);
                else
                  GameCanvas2.headerFont.drawString(gfx,entryNames[labelIndex],labelX,rowY,Graphics.TOP | Graphics.LEFT);
              } else
                if(disabled)
                game.textFont.drawString(gfx,entryNames[labelIndex],labelX,rowY,Graphics.TOP | Graphics.LEFT);
              else
                game.palette.drawString(gfx,entryNames[labelIndex],labelX,rowY,Graphics.TOP | Graphics.LEFT);
              rowY += game.palette.lineHeight;
            }
            if(rowCount > visibleRows)
            {
              int arrowHeight = (game.textFont.lineHeight << 2) / 5;
              int upArrowY = listTop + game.getImageProperty(game.upArrow,-1,1);
              int downArrowY = rowY - game.getImageProperty(game.downArrow,-1,1);
              game.drawImageFrame(gfx,game.upArrow,-1,panelX - (arrowHeight >> 1),upArrowY,Graphics.HCENTER | Graphics.BOTTOM);
              game.drawImageFrame(gfx,game.downArrow,-1,panelX - (arrowHeight >> 1),downArrowY,Graphics.HCENTER | Graphics.TOP);
            }
          } else
          {
            game.drawButton(gfx,itemY,step << 1,labels[i],-1,true);
          }
          // Adds the gap after the opened tab, so the following buttons move down by it.
          itemY += scrollOffset;
        } else
        {
          game.drawButton(gfx,itemY,step << 1,labels[i],-1,false);
        }
        itemY += step;
      }
      break;                                       
    }
    }
  }

  /**
   * Resolves row label strings, fills each entry's label range and sets the tabbed screen's
   * geometry, then opens a screen. It can reopen the submenu saved by an earlier instance and
   * clears that saved state. Otherwise it opens `defaultAction`.
   */
  public final void reload(int defaultAction) {
    int parentId = rowTable[1];
    int currentRow = 0;

    // Loads each row's string, then overwrites field 4 with the row's index inside its parent run.
    // This assumes the rows of one parent are contiguous in the table.
    rowLabels = new String[rowTable.length / 5];
    for(int i = 0; i < rowTable.length / 5; i++) {
      int rowParent = 0;
      if((rowParent = rowTable[((i * 5) + 1)]) != parentId) {
        parentId = rowParent;
        currentRow = 0;
      }
      rowLabels[i] = ResourceCanvas.getString(rowTable[((i * 5) + 4)]);
      rowTable[((i * 5) + 4)] = currentRow;
      currentRow++;
    }
    int labelStart = 0;
    // Each entry's label start is the running total of the counts before it. The count in field 5
    // is summed onto the zero left by `readTable`.
    for(int i = 0; i < itemTable.length / 6; i++) {
      itemTable[(i * 6) + 4] = (byte)labelStart;
      for(int j = 0; j < rowTable.length / 5; j++)
        if(rowTable[(j * 5) + 1] == itemTable[(i * 6) + 0])
          itemTable[((i * 6) + 5)]++;
      labelStart += itemTable[(i * 6) + 5];
    }
    animTimer = 0;
    if(screenType == MENU_TABBED) {
      // For example, a line height of 10 gives a `rowHeight` of 12 and an arrow margin of 8, so
      // `panelX` is 9 and `panelWidth` is 110.
      int height = (game.textFont.lineHeight << 2) / 5;
      rowHeight = game.textFont.lineHeight * 6 / 5;
      labels = copyLabels(0);
      panelX = height + 1;
      panelWidth = 128 - (panelX << 1);
      frameX = game.getImageProperty(game.hintIcon,-1,0) + GameCanvas2.backdrop.frameOffsetX(0);
      frameY = 127 - frameX;
      idleState = 1;
    }
    // The bottom of the saved stack gives the highlighted tab. When that is 1, the default screen
    // opens closed; otherwise the top saved screen reopens with its panel already open.
    if(game.menuStackSaved && screenType == MENU_TABBED) {
      lastSelected = findRowIndex(game.menuStackIds[0],game.menuStackCodes[0]);
      if(lastSelected == 1) {
        setScreen(defaultAction,lastSelected);
        idleState = 1;
      } else {
        idleState = 0;
        scrollTop = game.menuStackScrolls[game.menuStackSize - 1];
        setScreen(game.menuStackIds[game.menuStackSize - 1],findRowIndex(game.menuStackIds[game.menuStackSize - 1],game.menuStackCodes[game.menuStackSize - 1]));
        if(currentState != 400 && currentState != 900)
          scrollToEntry(game.menuStackIds[game.menuStackSize - 1]);
      }
      game.menuStackSaved = false;
      return;
    }
    setScreen(defaultAction,0);
  }

  /**
   * Switches to screen `id` with the cursor at row `start`. It sets the hints and resources that
   * screen needs, finds its entry and title, then runs layout and scroll for it.
   */
  private void setScreen(int id,int start) {
    currentState = id;
    showHint = false;
    // A nonzero start keeps the current scroll position, which the back path restores first.
    if(start == 0)
      scrollTop = 0;
    switch(id) {
    case 0:
    case 100:
    case 1000:
    case 1100:
    case 1400:
    case 1500:
      game.loadArrows();
      GameCanvas2.setHintsValues(0,-1);
      break;

    case 200:
      showHint = true;
      GameCanvas2.setHintsValues(0,1);
      break;

    case 300:
    case 500:
    case 800:
    case 1600:                            
      showHint = true;
      GameCanvas2.setHintsValues(0,1);
      break;

    case 400:
      game.loadArrows();
      game.ensureActivityIcons();
      game.ensureDigitSprites();
      game.ensureOptionSprites(98);
      // Wraps the ten description strings to two thirds of the panel width to size the bottom
      // label bar. For example, 2 lines of height 10 against 15-pixel digits give an `itemHeight`
      // of 26.
      game.textFont = GameCanvas2.palette;
      int maxLines = 0;
      fitText = true;
      for(int i = 0; i < 10; i++) {
        String[] words = ArrayUtil.wrapText(game.textFont, 2 * game.panelWidth / 3, ResourceCanvas.getString(i + 35), true);
        int lineCount = words.length;
        maxLines = lineCount > maxLines ? lineCount : maxLines;
        for(int j = 0; j < lineCount; j++)
          if(game.textFont.stringWidth(words[j]) > 2 * game.panelWidth / 3)
            fitText = false;
      }

      if(game.textFont.lineHeight * maxLines < game.digitSprites.frameHeight(0))
        itemHeight = game.digitSprites.frameHeight(0) + 6;
      else
        itemHeight = game.textFont.lineHeight * maxLines + 6;
      game.menu = new TextPager(game.textFont,"",game.panelX + 2,game.panelHeight + game.panelY - itemHeight,fitText ? 2 * game.panelWidth / 3 : game.panelWidth - 4,itemHeight,Graphics.HCENTER | Graphics.VCENTER);
      break;

    case 900:
      game.loadArrows();
      GameCanvas2.setHintsValues(0,1);
      break;

    case 1200:
      game.loadArrows();
      // The language list opens with the cursor on the current language.
      start = GameCanvas2.languageIndex;
      GameCanvas2.setHintsValues(0,-1);
      break;

    case 1300:
      game.loadArrows();
      GameCanvas2.setHintsValues(0,1);
      break;
    default:
      hint = null;
      GameCanvas2.setHintsValues(0,1);
      break;
    }
    // Button sprites are loaded only for screens that show hints and are released for all others.
    if(showHint)
      game.ensureButtonSprites();
    else
      game.releaseButtonSprites();
    // Clamps the requested row to the last row; for example, a start of 7 on a screen with 4 rows
    // puts the cursor at 3.
    int entry = start;
    for(int i = 0; i < entryCount; i++)
    {
      if(itemTable[(i * 6)] == id)
      {
        currentEntry = i;
        rowCount = itemTable[(i * 6) + 2];
        rowBase = itemTable[(i * 6) + 1];
        if(entry >= rowCount)
          entry = rowCount - 1;
        cursor = entry;
      }
    }

    // A title id of -1 means the screen has no title; `applyAction` and `paint` both allow for a
    // null title.
    int titleID = itemTable[(currentEntry * 6) + 3];
    if(titleID != -1)
      title = new TextPager(game.palette,ResourceCanvas.getString(titleID),game.panelX,0,game.panelWidth,80,Graphics.HCENTER | Graphics.TOP);
    else
      title = null;
    // Recomputes geometry for the new screen, then brings the cursor into view and refreshes the
    // hint.
    if(rowCount != 0)
      applyAction(A_LAYOUT | A_SCROLL,id,currentRowCode());
  }

  /**
   * Jumps the tabbed panel for `entryId` straight to its open state without animating. It uses the
   * same overflow test and row dropping as `updateAnimation`, and sets the gap, pitch and visible
   * rows directly.
   */
  private void scrollToEntry(int entryId) {
    int step = game.textFont.lineHeight * 6 / 5;
    int count = visibleCountOf(entryId);
    scrollOffset = count * game.textFont.lineHeight + (step >> 1);
    int total = labels.length * step + visibleCountOf(currentEntryId()) * game.textFont.lineHeight + (step >> 1) + game.getImageProperty(game.hintIcon,-1,1);
    compact = game.menuOverflow = total > 160;
    if(game.menuOverflow) {
      compact = true;
      int dropped = 0;
      // Removes rows one at a time until the stack fits within 160, then opens the gap to exactly
      // those rows plus one step.
      while(total > 160) {
        count = visibleCountOf(entryId) - dropped;
        total = labels.length + count * game.textFont.lineHeight + step + game.getImageProperty(game.hintIcon,-1,1);
        dropped++;
      }
      cursorOffset = step >> 1;
      scrollOffset = count * game.textFont.lineHeight + step;
      visibleRows = count;
      return;
    }
    cursorOffset = step;
  }
}
