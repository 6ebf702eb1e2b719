/*
 * Static state and helpers behind a tile-board puzzle and its menus, all sharing the public static
 * fields below rather than instance state. A hint search walks the 5x5 board's neighbouring
 * occupied cells in a fixed order and reports them one at a time through pairRow, pairCol and
 * bestCount. Other routines check the board for gaps, match a tile against slot stacks, and
 * prepare screens, text lines and a four-slot message ring. Achievement rules are checked and
 * announced, and updateState advances the menu selection and chained waits each time it is called.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] indexTable;
    public static boolean optionFlag;
    public static int stepValue;
    public static int bonus2;
    public static boolean counterDone;
    public static boolean gained;
    public static boolean hasFlagE;
    public static int scrollStep;
    public static int pageIndex;
    public static int menuY;
    public static int cursorX3;
    public static int cursorY3;
    public static int lastKey2;
    public static int cursorX4;
    public static int cursorX5;
    public static byte[] menuData;
    public static int baseY2;
    public static short[] levelRecords;
    public static int bestTime;
    public static int nextState;
    public static int pendingState;
    public static boolean stateChanged;
    public static boolean transitionPending;
    public static int highlightRow;
    public static StringBuffer textBuffer;
    public static long[] timers;
    public static long[] endTimes;
    public static int savedChainCount;
    public static int lives2;
    public static short[] shortTable;
    public static StringBuffer logBuffer;
    public static boolean pendingSwitch;
    public static short[][] slotTiles;
    /**
     * findMatchingPair and checkGridStatus index this by cell 0..24 and read element 0, where -1
     * means empty and the low four bits are the value compared for a match; isPathClear indexes it
     * by cursorCol and cursorRow instead.
     */
    public static short[][] boardGrid;
    public static int matchSlot;
    static int pairRow;
    static int pairCol;
    public static int cursorCol;
    public static int cursorRow;
    public static short[] boardState;
    public static boolean boardFull;
    public static final byte[][] textTable;
    private static int[] order;
    public static boolean hasExtraLayout;
    public static int currentMode;
    public static boolean flagL;
    public static boolean flagM;
    public static StringBuffer[] labels2;
    public static StringBuffer[] lineTexts2;
    public static int focusedItem;
    public static int lineCount;
    public static int lineStartX;
    public static int lineStartY;
    public static int lineSpacing;
    public static int lineWidth;
    public static byte[] lineStates;
    public static int lineHeight;
    public static int lineCountMax;
    public static boolean flagN;
    public static boolean flagO;
    public static boolean flagP;
    public static boolean flagQ;
    public static boolean flagR;
    public static boolean flagS;
    static boolean flagT;
    public static boolean exitRequested;
    public static int touchX;
    public static int touchY;
    public static boolean flagV;
    public static boolean flagW;
    /**
     * Next write position in the four-slot message ring, always kept in 0..3 by enqueueMessage.
     */
    public static int messageIndex;
    public static int messageCount;
    public static int messageMode;
    public static boolean messageWrap;
    public static boolean messageSticky;
    public static boolean messageDirty;
    public static boolean messageFlag;
    public static boolean[] enabledFlags;
    public static boolean[] messageBold;
    public static boolean[] messageHeld;
    public static boolean[] messageHidden;
    public static int messageX;
    public static int messageY;
    public static int messageState;
    public static String[] messageQueue;
    public static int messageTimer;
    public static boolean flagAF;
    public static int iconCount;
    public static int labelCount;
    public static byte[] achievementData;
    public static byte[] menuLabels;
    public static byte[] achievementRules;
    public static String playerName;
    public static short[] cheatPattern;
    private static int cheatProgress;
    /**
     * Set to 10,000,000 by initScoreTables, ten multiplied seven times onto 1.
     */
    private static int cheatModulus;
    public static short[] bonusTable;
    public static int currentSlot;
    public static int chainCount;
    private static int lastSelectionA;
    private static int focusIndex3;
    private static int itemCount;
    private static boolean focusFlag;
    public static boolean audioOn;
    static short[] activeKeys;
    static boolean flagAF2;
    static int[] dataOffsets;
    static byte[] saveData;
    public static boolean hardMode;
    /**
     * Ordinal, in scan order, of the pair last reported by findMatchingPair; 0 means the next
     * search starts from the beginning.
     */
    public static int bestCount;
    public static boolean flagAX;
    public static int coinCount2;
    static boolean isCustom;
    static int cursorMoveX;
    static int cursorMoveY;
    static int spriteWidth;
    static int height;
    static int cellState;

    /**
     * Gives the next hint each time it is called, so repeated calls cycle through all matching
     * pairs. Occupied neighbour pairs are counted in a fixed order: horizontal (cell, cell-1),
     * vertical (cell, cell-5), then the two downward diagonals (cell+4, cell+6). Only pairs whose
     * count exceeds bestCount are compared. For example, if pairs 2 and 7 match, the calls report
     * 2, then 7, then 2 again. When no later pair matches, bestCount is reset and the scan runs
     * once more. False is returned only when a scan from zero finds nothing. pairRow and pairCol
     * receive cell indices, not a row and column.
     */
    public static boolean findMatchingPair() {
      do {
        int found;
        var matchCount = 0;

        for (var row = 0; row < 5; ++row) {
          for (var col = 1; col < 5; ++col) {
            final int i;
            // matchCount is advanced only when both cells are occupied, so empty cells do not take
            // an ordinal.
            if (boardGrid[(i = row * 5 + col)][0] != -1
                && boardGrid[i - (byte) 1][0] != -1
                && ++matchCount > bestCount
                && (boardGrid[i][0] == -1 ? -1 : boardGrid[i][0] & 0xF)
                    == (boardGrid[i - (byte) 1][0] == -1 ? -1
                        : boardGrid[i - (byte) 1][0] & 0xF)) {
              pairRow = i;
              pairCol = i - (byte) 1;
              bestCount = matchCount;
              return true;
            }
          }
        }

        int i;
        for (var col = 0; col < 5; ++col) {
          for (var row = 1; row < 5; ++row) {
            i = row * 5 + col;
            final int offset;
            if (boardGrid[i][0] != -1
                && boardGrid[offset = (row - (byte) 1) * 5 + col][0] != -1
                && ++matchCount > bestCount
                && (boardGrid[i][0] == -1 ? -1 : boardGrid[i][0] & 0xF)
                    == (boardGrid[offset][0] == -1 ? -1 : boardGrid[offset][0] & 0xF)) {
              pairRow = i;
              pairCol = offset;
              bestCount = matchCount;
              return true;
            }
          }
        }

        for (var row = 0; row < 4; ++row) {
          for (var col = 0; col < 5; ++col) {
            // The col > 0 guard stops the down-left neighbour (row+1, col-1) from wrapping into
            // the previous row.
            if (col > 0
                && boardGrid[i = row * 5 + col][0] != -1
                && boardGrid[found = (row + (byte) 1) * 5 + col - (byte) 1][0] != -1) {
              // a pair that was already reported is counted but not compared again
              if (++matchCount > bestCount
                  && (boardGrid[i][0] == -1 ? -1 : boardGrid[i][0] & 0xF)
                  == (boardGrid[found][0] == -1 ? -1 : boardGrid[found][0] & 0xF)) {
                pairRow = i;
                pairCol = found;
                bestCount = matchCount;
                return true;
              }
            }

            // The col < 4 guard does the same for the down-right neighbour (row+1, col+1).
            if (col < 4
                && boardGrid[i = row * 5 + col][0] != -1
                && boardGrid[found = (row + (byte) 1) * 5 + col + (byte) 1][0] != -1
                && ++matchCount > bestCount
                && (boardGrid[i][0] == -1 ? -1 : boardGrid[i][0] & 0xF)
                    == (boardGrid[found][0] == -1 ? -1 : boardGrid[found][0] & 0xF)) {
              pairRow = i;
              pairCol = found;
              bestCount = matchCount;
              return true;
            }
          }
        }
        // no further pair: start over from the first one if any was reported before
      } while (bestCount > 0 && (bestCount = 0) == 0);

      return false;
    }

    /**
     * Runs only when boardState[0] is -1. It sets boardFull when an occupied cell comes after the
     * first empty cell in index order, that is, when the tiles do not form one unbroken run from
     * cell 0. Example: cells 0-2 filled, 3 empty, 4 filled gives true. An all-filled board, or a
     * board that is empty from some point to the end, leaves it false.
     */
    public static final void checkGridStatus() {
      boardFull = false;
      if (boardState[0] == -1) {
        var flag = false;

        for (var i = 0; i < 25; ++i) {
          if (!flag && boardGrid[i][0] == -1) {
            flag = true;
          } else if (flag && boardGrid[i][0] != -1) {
            boardFull = true;
            break;
          }
        }
      }
    }

    /**
     * Bits 4-5 of the given stack's last tile choose two candidate slots from order: first
     * order[edge], then order[edge + 4]. The first one whose last tile Formatter.tilesMatch
     * accepts goes into matchSlot. An empty stack (element 0 is -1) never matches, and matchSlot
     * keeps its old value on failure.
     */
    public static boolean tryMatchSlot(final short[] shorts) {
      if (shorts[0] != -1) {
        var tile = lastEntry(shorts);
        var edge = tile == -1 ? -1 : tile >> 4 & 3;
        var i = order[edge];
        if (Formatter.tilesMatch(tile, lastEntry(slotTiles[i]))) {
          matchSlot = i;
          return true;
        }
        i = order[edge + 4];
        if (Formatter.tilesMatch(tile, lastEntry(slotTiles[i]))) {
          matchSlot = i;
          return true;
        }
      }
      return false;
    }

    /**
     * When type is already known, either through findIndexById or by appearing in dataOffsets,
     * both flags are forced off. The sprite is then built with buildWith(true, null). With flagA
     * on, every frame is first reset through setFrame(i, 0, -1, -1). Both flags on calls
     * build(true). flagA off with flagB on returns the sprite loaded but not built.
     */
    public static Sprite createGridLayout(
        int id, final int type, boolean flagA, boolean flagB) {
      var sprite = new Sprite();
      sprite.load(decompressChunk(id), 0);
      if (findIndexById(type) == -1) {
        var flag = false;

        for (var i = 0; i < dataOffsets.length; ++i) {
          if (dataOffsets[i] == type) {
            flag = true;
            break;
          }
        }

        if (flag) {
          flagA = false;
          flagB = false;
        }
      } else {
        flagA = false;
        flagB = false;
      }

      for (var i = 0; i < sprite.frameCount; ++i) {
        if (flagA) {
          sprite.setFrame(i, 0, -1, -1);
        }
      }

      if (flagA && flagB) {
        sprite.build(true);
      } else if (!flagB) {
        sprite.buildWith(true, null);
      }

      return sprite;
    }

    public static int getBaseOffset() {
      return 6 + currentSlot;
    }

    public static int getHeaderId(final int headerId) {
      // Only a saveData[11] of exactly 0 yields a header: 29 for headerId 2 and 27 for any other.
      // Every other save value gives -1.
      switch (saveData[11] - 1) {
        case -1:
          return headerId == 2 ? 29 : 27;
        default:
          return -1;
      }
    }

    public static void clearPendingFlags() {
      GameCanvas.flagL = false;
      GameCanvas.flagM = false;
    }

    public static void resetState() {
      focusedItem = -1;
      exitRequested = false;
      flagS = false;
      Renderer.clear();
    }

    /**
     * Stores the layout values for later drawing, then empties every label and line text, not only
     * the first lines. Only labels 0..lines-1 are refilled and their lineStates zeroed. lines must
     * therefore not exceed the lengths of labels2 and lineStates. A startId of -1 fills each line
     * with a single space instead of reading strings startId, startId+1 and so on.
     */
    public static final void setupBoardLines(
        final int startId,
        final int width,
        final int lineY,
        final int ySpacing,
        final int launcherX,
        final int lines,
        final boolean isCenter,
        final int pageIndex,
        final int startY) {
      focusedItem = -1;
      lineCount = lines;
      flagR = isCenter;
      lineStartY = lineY;
      lineSpacing = ySpacing;
      lineStartX = launcherX;
      lineWidth = width;
      lineCountMax = pageIndex;
      lineHeight = startY;
      flagAF2 = false;

      for (var i = 0; i < labels2.length; ++i) {
        labels2[i].setLength(0);
        lineTexts2[i].setLength(0);
      }

      for (var i = 0; i < lines; ++i) {
        labels2[i].append(
            startId == -1 ? " " : getString2(startId + i));
        lineStates[i] = 0;
      }
    }

    public static final void startScreen(
        final int startId,
        final int endId,
        final boolean taskTitle,
        final boolean isStart,
        final boolean sequence) {
      // Every screen start clears these flags, so no toggle survives from the previous screen
      // except flagO, which takes isStart.
      flagT = false;
      flagV = false;
      flagQ = false;
      flagN = false;
      flagP = false;
      flagO = isStart;
      touchX = startId;
      touchY = endId;
      Renderer.clear();
      // The sequence range always spans from startId to startId + 92.
      loadSequence(startId, startId + 92);
      // flagW suppresses prepareTrack for exactly one call, because it is cleared right after.
      if (!flagW) {
        prepareTrack(startId, 0, false);
      }

      flagW = false;
    }

    private static boolean isCellHidden(final int cell) {
      return lineStates[cell] == -1;
    }

    public static void clearRedrawFlag() {
      flagAF = false;
    }

    public static void resetCounters2() {
      messageCount = 0;
      messageIndex = 0;
      messageTimer = 0;
      flagAX = false;
    }

    /**
     * Writes one entry into the four-slot ring at messageIndex, then advances the index modulo 4.
     * The fifth message therefore overwrites the first. Bold, enabled, held and hidden are stored
     * per slot. Mode, position, wrap, order and the sticky and dirty flags are single values, so
     * the latest call sets them for every queued message. held is true when either _y or wrap is
     * set. messageState is reset to -1 for each new message.
     */
    public static final void enqueueMessage(
        final String message,
        final boolean replaceQueue,
        final int count,
        final boolean hasOffset,
        final boolean offset,
        final int fade,
        final boolean _x,
        final boolean _y,
        final boolean wrap,
        final int duration,
        final boolean ordered,
        final boolean border) {
      flagAF = false;
      messageQueue[messageIndex] = message;
      messageMode = count;
      messageWrap = offset;
      messageX = fade;
      enabledFlags[messageIndex] = _x;
      messageBold[messageIndex] = _y;
      messageHeld[messageIndex] = _y | wrap;
      messageY = duration;
      messageHidden[messageIndex] = false;
      ++messageIndex;
      messageIndex %= 4;
      messageFlag = ordered;
      messageState = -1;
      messageDirty = hasOffset;
      messageSticky = replaceQueue;
    }

    public static boolean isActionState() {
      return baseY2 == 64
          || baseY2 == 62
          || baseY2 == 63
          || baseY2 == 82;
    }

    public static boolean hasPendingUpdate() {
      return iconCount != labelCount;
    }

    public static void drawMenuItems() {
      for (var i = 0; i < 9; ++i) {
        // i / 3 places the nine entries in three groups of three. iconCount wraps at 12, so it
        // stays in 0..11.
        var s = buildMessage(i, menuLabels);
        DataReader.showMessage(
            s,
            pageIndex,
            i / 3,
            bestTime,
            false,
            9,
            !audioOn,
            2);
        ++iconCount;
        iconCount %= 12;
        messageDirty = false;
      }
    }

    public static void updateAchievementMessages() {
      // pageIndex is switched to 17 so the messages below use it, and the caller's value is
      // restored after the loop.
      var n = pageIndex;
      pageIndex = 17;
      // Each rule takes four bytes of achievementRules: a type short at i*4 and a threshold short
      // at i*4+2. tryUnlock is reached only after the threshold test passes, and a message is
      // built only when it returns true. Types without a case, such as 79, do nothing.
      for (var i = 8; i >= 0; --i) {
        final short ruleType = readShort(achievementRules, i << 2);
        final short ruleValue = readShort(achievementRules, (i << 2) + 2);
        String s = null;
        switch (ruleType) {
          case 75:
            // Threshold is in thousands: a rule value of 5 needs 5000 coins.
            if (coinCount2 >= ruleValue * 1000
                && DataReader.tryUnlock(i)) {
              s =
                  DataReader.formatText(
                      getString2(652),
                      playerName,
                      "" + Formatter.formatNumber(ruleValue * 1000, true));
            }
            break;
          case 76:
            // Threshold is in hundreds: a rule value of 3 needs DataReader.readValue(1229) to be
            // at least 300.
            if (DataReader.readValue(1229) >= ruleValue * 100
                && DataReader.tryUnlock(i)) {
              s =
                  DataReader.formatText(
                      getString2(653),
                      playerName,
                      "" + Formatter.formatNumber(ruleValue * 100, false));
            }
            break;
          case 77:
            if (saveData[1231] >= ruleValue
                && DataReader.tryUnlock(i)) {
              s = DataReader.formatText(getString2(654), playerName, "" + ruleValue);
            }
            break;
          case 78:
            if (saveData[1232] >= ruleValue
                && DataReader.tryUnlock(i)) {
              s = DataReader.formatText(getString2(655), playerName, "" + ruleValue);
            }
            break;
          default:
            break;
          case 80:
            {
              // All 17 two-byte entries of achievementData must carry their flag. Entries 5 and 6
              // test bit 0x1, entries 0, 12, 14 and 15 test bit 0x40, and the rest test bit 0x8. A
              // single missing flag leaves k below 17.
              var k = 0;
              for (var j = 0; j < 17; ++j) {
                if (j != 5 && j != 6) {
                  if (j == 0 || j == 12 || j == 14 || j == 15) {
                    if ((readShort(achievementData, j << 1) & 0x40) != 0) {
                      ++k;
                    }
                  } else if ((readShort(achievementData, j << 1) & 8) != 0) {
                    ++k;
                  }
                } else if ((readShort(achievementData, j << 1) & 1) != 0) {
                  ++k;
                }
              }

              if (k == 17 && DataReader.tryUnlock(i)) {
                s = getString2(657);
              }
              break;
            }
          case 81:
            {
              var k = 0;
              // All eight progress values for group 0 must be exactly 100.
              for (var t2 = 0; t2 < 8; ++t2) {
                if (DataReader.getProgress(0, t2) == 100) {
                  ++k;
                }
              }

              if (k == 8 && DataReader.tryUnlock(i)) {
                s = getString2(658);
              }
              break;
            }
          case 82:
            if (DataReader.getTotal() >= 50
                && DataReader.tryUnlock(i)) {
              s = getString2(659);
            }
            break;
          case 83:
            if (DataReader.getTotal() >= 100
                && DataReader.tryUnlock(i)) {
              s = getString2(660);
            }
            break;
        }

        if (s != null) {
          DataReader.showMessage(
              s,
              pageIndex,
              i / 3,
              32,
              false,
              9,
              !audioOn,
              9);
          ++iconCount;
          iconCount %= 12;
          messageDirty = false;
        }
      }

      pageIndex = n;
    }

    /**
     * lineNumber and dx are step directions from (cursorCol, cursorRow). The cells one, two and
     * three steps away must all have bits 4-5 greater than 1; an empty cell yields -1 and fails.
     * The bounds test looks only three cells out, measured against a limit of 6. For example,
     * cursorCol 3 with lineNumber 1 is rejected because 3 + 3 is not below 6.
     */
    public static boolean isPathClear(final int lineNumber, final int dx) {
      var x = cursorCol;
      var y = cursorRow;
      if (lineNumber < 0 && x - 3 < 0
          || dx < 0 && y - 3 < 0
          || lineNumber > 0 && x + 3 >= 6
          || dx > 0 && y + 3 >= 6) {
        return false;
      }
      short far;
      short mid;
      short near;
      if (((far = boardGrid[x + lineNumber * 3][y + dx * 3]) == -1 ? -1 : far >> 4 & 3) > 1
          && ((mid = boardGrid[x + (lineNumber << 1)][y + (dx << 1)]) == -1 ? -1 : mid >> 4 & 3) > 1
          && ((near = boardGrid[x + lineNumber][y + dx]) == -1 ? -1 : near >> 4 & 3) > 1) {
        return true;
      } else {
        return false;
      }
    }

    public static final void initScoreTables() {
      var pattern = cheatPattern = new short[8];
      // cursorMoveX, cursorMoveY, spriteWidth and height are read right after each seekEventRead.
      // Each read must therefore stay directly before its storeRect, which fill shorts 0-3 and 4-7
      // of the pattern.
      seekEventRead(18, 1);
      Renderer.storeRect(pattern, 0, cursorMoveX, cursorMoveY, spriteWidth, height);
      pattern = cheatPattern;
      seekEventRead(18, 2);
      Renderer.storeRect(pattern, 4, cursorMoveX, cursorMoveY, spriteWidth, height);
      cheatModulus = 1;
      // Progress restarts at zero whenever the tables are rebuilt.
      cheatProgress = 0;
      for (var i = 1; i < 8; ++i) {
        cheatModulus *= 10;
      }
    }

    public static void clearBoardCells() {
      for (var r = 0; r < 6; ++r) {
        for (var i = 0; i < 8; ++i) {
          DataReader.resetCell(r, i);
        }
      }
    }

    /**
     * Starts from defaults of frame 17, cell state 8 and text 16, which an unmatched screenType
     * keeps. Each case can override them and sets its own flags and texts. Text 22 is always
     * rewritten afterwards with str. Screen 2 without hardMode gives rows -1, which clears
     * isCustom and leaves cellState unchanged. The other screens set isCustom and copy rows into
     * cellState before seekEvent(5, 20) runs.
     */
    public static void setupScreen(final int screenType) {
      var cols = 17;
      var rows = 8;
      var str = 16;
      seekEventSetFlag(5, 21, false);
      seekEventSetFlag(5, 24, true);
      seekEventSetFlag(5, 25, true);
      seekEventSetFlag(5, 26, true);
      seekEventSetFlag(5, 27, true);
      seekEventSetFlag(5, 28, true);
      seekEventSetFlag(5, 29, true);
      switch (screenType) {
        case 0:
          bonusTable = new short[4];
          seekEventRead(5, 33);
          Renderer.storeRect(bonusTable, 0, cursorMoveX, cursorMoveY, spriteWidth, height);
          seekEventSetFlag(5, 30, true);
          seekEventSetFlag(5, 31, true);
          seekEventSetText(5, 22, null, 16);
          seekEventSetText(5, 26, null, 204);
          seekEventSetText(5, 28, null, 205);
          seekEventSetText(5, 30, null, 59);
          break;
        case 1:
          cols = 19;
          rows = 4;
          str = 226;
          seekEventSetFlag(5, 30, true);
          seekEventSetFlag(5, 31, true);
          seekEventSetText(5, 26, null, 141);
          seekEventSetText(5, 28, null, 142);
          seekEventSetText(5, 30, null, 143);
          break;
        case 2:
          cols = 20;
          rows = hardMode ? 10 : -1;
          str = hardMode ? 107 : 108;
          seekEventSetFlag(5, 30, false);
          seekEventSetFlag(5, 31, false);
          seekEventSetText(5, 26, null, 204);
          seekEventSetText(5, 28, null, 205);
          break;
        case 3:
          cols = 18;
          rows = 2;
          str = 225;
          seekEventSetFlag(5, 30, false);
          seekEventSetFlag(5, 31, false);
          seekEventSetText(5, 26, null, 204);
          seekEventSetText(5, 28, null, 205);
          break;
      }

      seekEventSetText(5, 22, null, str);
      seekEventSetFrame(5, 2, cols);
      seekEventRead(5, 20);
      if (isCustom = rows != -1) {
        cellState = rows;
      }

      seekEvent(5, 20);
    }

    private static void updateState() {
      // pendingSwitch is consumed once. When saveData[30] is at least 1, the current chainCount is
      // saved and state 1 waits for Renderer.isDone() before restoring it.
      if (pendingSwitch) {
        pendingSwitch = false;
        if (saveData[30] - 1 >= 0) {
          savedChainCount = chainCount;
          chainCount = 1;
        }
      }

      switch (chainCount) {
        case 0:
          // Modes 19 and 18 request a move to state 11 at once, differing in the key notified and
          // the highlighted row. The six assignments are set together each time a transition is
          // requested.
          if (currentMode == 19) {
            notifyKey(7);
            highlightRow = 13;
            hasExtraLayout = true;
            pendingState = bestTime;
            nextState = 11;
            transitionPending = true;
            stateChanged = true;
          } else if (currentMode == 18) {
            notifyKey(22);
            highlightRow = 18;
            hasExtraLayout = true;
            pendingState = bestTime;
            nextState = 11;
            transitionPending = true;
            stateChanged = true;
          }

          // Reset on every call, so a confirmation from an earlier call never triggers a
          // transition twice.
          lastSelectionA = -1;

          for (var k = 0; k < itemCount; ++k) {
            // A press on an item other than the focused one selects it only if its index does not
            // exceed saveData[32]; a higher index plays sound 13 instead of selecting. A press on
            // the focused item falls through to the hit test below.
            if (focusIndex3 != k && Formatter.isPressed(activeKeys, k)) {
              if (k <= saveData[32]) {
                selectCell(k);
                playSoundQuiet(22, 1, true);
              } else {
                playSoundQuiet(13, 1, true);
              }
              break;
            }

            // A hit needs two steps to confirm. The first hit only sets focusFlag, and a second
            // hit while focusFlag is set and item k is still focused records k and clears the
            // flag. Only the first matching item is handled each call, because of the break.
            if (hitTestRectEnabled(activeKeys, k)) {
              if (focusFlag && focusIndex3 == k) {
                lastSelectionA = k;
                focusFlag = false;
                playSoundQuiet(22, 1, true);
              } else {
                focusFlag = true;
              }
              break;
            }
          }

          if (lastSelectionA != -1) {
            highlightRow = 18;
            hasExtraLayout = true;
            pendingState = bestTime;
            nextState = 11;
            transitionPending = true;
            stateChanged = true;
          }
          break;
        case 1:
          // Stays in state 1 until the renderer reports done, then returns to the chain state
          // saved when pendingSwitch was handled.
          if (Renderer.isDone()) {
            chainCount = savedChainCount;
          }
          break;
      }
    }
}
