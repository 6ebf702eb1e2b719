/*
 * Holds the shared static state of a game screen, plus routines that score a finished round,
 * animate items between slots and draw slots, icons and a blinking banner through the shared
 * Graphics in gr. updateScore does most of the work. It ranks activeSlot against per-page tier
 * thresholds, pays or charges baseValue, and writes level totals, percentages, coins and per-page
 * stats into the saveData byte record. It then seeds the eight-row result panel that reachedTarget
 * and syncFocus work through. startMove or startTimedMove fill per-slot parallel arrays for a
 * move, and advanceMove or updateTimedMove step it. Clip changes go through saveClip, drawIfReady
 * and restoreClip, and all three act only while needsRedraw is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so all callers share one set of board, move and score state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Sprite[] sprites;

    public static Cell[] menus;

    public static boolean needsRedraw;

    private static int[] indexTable;

    /**
     * Four ints filled by setRect in the order x, y, width, height.
     */
    public static int[] clipRect;

    public static String currentText;

    public static int currentScreen;

    public static int selectedColumn;

    public static int betCount;

    public static int cursor2;

    public static int cursorX2;

    public static int cursorY2;

    public static int frameDelay2;

    public static int bonus2;

    public static boolean gained;

    public static boolean clickRequested;

    public static int pageIndex;

    public static long elapsedMillis;

    public static short[] rectBuffer;

    public static int lastHoverX;

    public static int offsetY;

    public static int baseY2;

    public static int frame;

    public static boolean showHud;

    public static int comboCount;

    /**
     * Latches once showDebugInfo has queued its message, so later calls do nothing.
     */
    private static boolean finished;

    public static short[][] costTable;

    private static int maxHits;

    private static int capValue;

    /**
     * Set by updateScore after it reads bonus2; while it stays set, the next updateScore zeroes
     * bonus2, so bonus2 pays out once until something clears this flag.
     */
    public static boolean dirty;

    public static int labelX;

    public static int bestStars;

    public static int coins;

    public static int lives;

    public static int frameCount;

    /**
     * Current value per result-panel row, compared against rowOffsets by reachedTarget and
     * syncFocus.
     */
    public static int[] columnOffsets;

    public static int[] rowOffsets;

    public static int[] gridBuffer;

    public static boolean[] activeFlags;

    public static boolean needsRedraw2;

    public static long[] timers;

    public static long[] endTimes;

    public static byte[] objectTable;

    public static int cursorX;

    public static int cursorY;

    public static int cursorLevel;

    public static Image backBuffer;

    /**
     * Per-slot step counter for a running move; 0 at start.
     */
    public static short[] cellFlags;

    /**
     * Per-slot start x of a move; slotTimers holds the matching start y.
     */
    public static short[] shortTable;

    public static short[] slotTimers;

    public static short[] endX;

    public static short[] endY2;

    public static short[] curX;

    public static short[] curY;

    public static boolean[] moving;

    public static short[] noteLengths;

    public static short[] flags2;

    public static byte[] durations2;

    public static boolean[] slotLocked;

    static int savedClipY;

    static int savedClipX;

    static int savedClipHeight;

    static int savedClipWidth;

    public static int tipX;

    public static int tipY;

    public static int itemX;

    public static int itemY;

    public static int lastLevel;

    /**
     * Board columns of tile codes indexed [column][row]: -1 is empty, bit 7 marks a tile and the
     * low four bits give its kind.
     */
    public static short[][] boardGrid;

    public static int matchScore;

    public static int bestHighIndex;

    public static int bestLowIndex;

    public static int bestHighScore;

    public static int bestLowScore;

    public static short[] cacheA;

    public static short[] cacheB;

    public static short[] cacheC;

    public static short[] cacheD;

    public static int storeA;

    public static int storeB;

    public static short[] cacheE;

    public static short[] cacheF;

    public static int storeC;

    public static int storeD;

    public static int storeE;

    public static int storeF;

    public static int storeG;

    static boolean soundOn;

    static boolean vibrateOn;

    public static int activeSlot;

    public static byte[][] mapRows;

    public static final byte[][] textTable;

    public static short[] itemSlots;

    public static int currentSlot;

    /**
     * Per-slot count of marked levels; updateScore calls Formatter.markWon once it reaches 4.
     */
    public static byte[] saveFlags;

    static short[] anchors;

    static int savedLevelA;

    static int month;

    static int day;

    static int startWeekday;

    public static boolean backEnabled;

    public static byte[] packedTiles;

    /**
     * Byte save record, persisted under "pso"; scores and stats sit at fixed offsets, with 4-byte
     * ints written by writeIntLE.
     */
    static byte[] saveData;

    public static int bonusPoints;

    public static int passTier;

    public static int coinCount2;

    public static short[][] tierCosts;

    /**
     * Per-page ascending thresholds; the number activeSlot meets gives the round's tier.
     */
    public static byte[][] tierThresholds;

    public static int baseScore;

    public static int baseValue;

    public static int multiplier;

    static int cursorMoveX;

    static int cursorMoveY;

    public static Graphics gr = null;

    public static void drawIfReady(int y, int x, int h, int w) {
        Graphics g = gr;
        int y2 = y, x2 = x, h2 = h, w2 = w;
        // The argument order is y, x, height, width, which restoreClip matches with its saved
        // values.
        if (needsRedraw) setMirroredClip(g, y2, x2, h2, w2);
    }

    // Builds "weekday month day, year" from the string table.
    public static final String getDateText() {
        // Example: startWeekday 3 and day 10 give (3 + 9) % 7 = 5, so the weekday name is string
        // 271; month names start at string 280 and the year comes from savedLevelA.
        int weekday = (startWeekday + day - 1) % 7;
        String monthName = getString2(280 + month);
        String weekdayName = getString2(weekday + 266);
        return weekdayName + " " + monthName + " " + day + ", " + savedLevelA;
    }

    public static void showDebugInfo() {
        if (clickRequested && !finished) {
            // String 661 + currentScreen is a template whose %sn is replaced by the column name
            // and %sc by betCount.
            String text = DataReader.replaceToken(DataReader.replaceToken(getString2(661 + currentScreen), "%sn", getString2(41 + selectedColumn)), "%sc", "" + betCount);
            Renderer.enqueueMessage(getString2(149) + "\n" + text, false, 36, false, true, 9, false, false);
            finished = true;
        }
    }

    public static final void writeStats(boolean isQualifier) {
        int timeOffset;
        // Each page has a 4-byte seconds total at 938 + pageIndex*4; pageIndex 3 uses offset 950,
        // and elapsed milliseconds are truncated to whole seconds before adding.
        int seconds = Renderer.readInt(timeOffset = 938 + (pageIndex << 2)) + (int) (elapsedMillis / 1000L);
        writeIntLE(saveData, timeOffset, seconds);
        int playedOffset;
        // Play and qualifier counts are 2-byte values at 1006 and 1040 plus pageIndex*2.
        int played = DataReader.getShort(playedOffset = 1006 + (pageIndex << 1)) + 1;
        Formatter.setStat(playedOffset, played);
        if (isQualifier) {
            int qualifiedOffset, qualified = DataReader.getShort(qualifiedOffset = 1040 + (pageIndex << 1)) + 1;
            Formatter.setStat(qualifiedOffset, qualified);
        }
    }

    public static boolean isComplete() {
        return DataReader.getProgress() == 100 && saveData[29] == 0;
    }

    public static boolean isTabDifferent(int slot) {
        byte stored;
        // Compares the byte stored for currentSlot at 424 + currentSlot with the given value.
        if ((stored = saveData[424 + currentSlot]) != slot) return true;
        return false;
    }

    public static void updateScore() {
        int change = 0;
        int extra = 0;
        int matchBonus = 0;
        seekEventSetText(28, 0, Formatter.formatNumber(baseScore, true), 1);
        seekEventSetText(28, 1, Formatter.formatNumber(baseValue, true), 2);
        // Tier starts at -1 so a value below every threshold ranks under tier 0.
        int tier = -1;
        if (pageIndex < 12) {
            // Counts thresholds from the lowest upward and stops at the first one not met; with
            // thresholds {10, 20, 30} and activeSlot 25 the tier is 1.
            for (int t = 0; t < tierThresholds[pageIndex].length; t++) if (activeSlot >= tierThresholds[pageIndex][t]) tier++; else break;
        } else if (baseY2 == 62) tier = passTier;
        if (tier < passTier) {
            // Below the pass tier the whole stake is charged.
            change = -baseValue;
            gained = false;
            if (saveData[1224] != 1) CalendarHeader.refresh();
        } else if (tier == passTier) {
            gained = true;
            if (saveData[1224] != 1) CalendarHeader.refresh();
            // Example: baseValue 100 and multiplier 150 pay 150, and matchBonus repeats the payout
            // when cursorLevel equals cursorX or cursorY.
            change = baseValue * multiplier / 100;
            if (cursorLevel == cursorX || cursorLevel == cursorY) matchBonus = change;
        } else if (tier > passTier) {
            gained = true;
            if (saveData[1224] != 1) CalendarHeader.refresh();
            change = baseValue * multiplier / 100;
            // Above the pass tier, the tier's own percentage from rows 8 and up of tierCosts
            // replaces the base multiplier; with 200 percent, extra is 200 - 150 = 50.
            extra = baseValue * tierCosts[cursorLevel + 8][tier] / 100 - change;
            if (cursorLevel == cursorX || cursorLevel == cursorY) matchBonus = change + extra;
        }
        if (dirty) bonus2 = 0;
        short slotBonus = 0;
        if (pageIndex < 12 && activeSlot == lastLevel) slotBonus = costTable[currentSlot][cursorLevel];
        // total feeds coins and the won/lost stats, negative bonusPoints included, while gain
        // below counts only positive parts toward the level.
        int total = change + extra + bonusPoints + bonus2 + matchBonus + slotBonus;
        dirty = true;
        coinCount2 += total;
        int gain = change + extra + (bonusPoints > 0 ? bonusPoints : 0) + matchBonus + slotBonus;
        int levelOffset;
        // Level totals are 4-byte ints, eight per slot: 40 + slot*32 + level*4, so slot 1 level 2
        // sits at 80.
        int levelTotal = Renderer.readInt(levelOffset = 40 + (currentSlot << 3 << 2) + (cursorLevel << 2));
        if (gain > 0) {
            levelTotal += gain;
            writeIntLE(saveData, levelOffset, levelTotal);
            if (DataReader.getLevelScore(currentSlot, cursorLevel) < 100) {
                // Progress toward the level's final target, capped at 100 percent.
                int percent = levelTotal * 100 / (tierCosts[cursorLevel][tierCosts[cursorLevel].length - 1] * tierCosts[cursorLevel + 8][tierCosts[cursorLevel + 8].length - 1] / 100);
                // Example: a last cost of 500 with a last multiplier of 200 gives a target of
                // 1000, so a levelTotal of 250 stores 25; percents sit 192 bytes after the totals.
                writeIntLE(saveData, 232 + (currentSlot << 3 << 2) + (cursorLevel << 2), percent > 100 ? 100 : percent);
            }
        }
        // The level is recorded once, guarded by Renderer.isMarked, which keeps saveFlags from
        // counting it twice.
        if (levelTotal >= tierCosts[cursorLevel][tierCosts[cursorLevel].length - 1] * tierCosts[cursorLevel + 8][tierCosts[cursorLevel + 8].length - 1] / 100 && !Renderer.isMarked(currentSlot, cursorLevel)) {
            DataReader.recordLevel(currentSlot, cursorLevel);
            saveFlags[currentSlot]++;
            if (saveFlags[currentSlot] >= 4) Formatter.markWon(currentSlot);
        }
        if (objectTable != null) Renderer.flushCache();
        int coinsTotal = coinCount2;
        writeIntLE(saveData, 1216, coinsTotal);
        // A round counts as a qualifier only when baseY2 is 62.
        writeStats(baseY2 == 62);
        if (total > 0) {
            int wonOffset;
            int won = Renderer.readInt(wonOffset = 1074 + (pageIndex << 2)) + total;
            writeIntLE(saveData, wonOffset, won);
        } else {
            int lostOffset, lost;
            lost = Renderer.readInt(lostOffset = 1142 + (pageIndex << 2)) + Math.abs(total);
            writeIntLE(saveData, lostOffset, lost);
        }
        if (comboCount == 0) {
            short stored;
            // Adds activeSlot to the stat at 1229 but never stores more than capValue.
            if ((stored = DataReader.getShort(1229)) + activeSlot < capValue) Formatter.setStat(1229, stored + activeSlot); else Formatter.setStat(1229, capValue);
            byte hits;
            // Win and loss counters at 1231 and 1232 only move while the win count is below
            // maxHits.
            if ((hits = saveData[1231]) < maxHits) {
                if (gained) saveData[1231]++; else saveData[1232]++;
            }
        }
        saveRecord("pso", saveData);
        String sign = change > 0 ? "+" : "";
        seekEventSetText(28, 2, sign + Formatter.formatNumber(change, true), 3);
        seekEventSetText(28, 3, Renderer.formatDuration((int) (elapsedMillis / 1000L), false), 4);
        // Seeds the eight-row result panel: labels at event 28 rows 4 to 11 are blanked, arrays
        // are sized to eight, and timer 6 fires 50 ms from now.
        frameCount = 8;
        labelX = 28;
        bestStars = 4;
        coins = 5;
        lives = 0;
        columnOffsets = new int[frameCount];
        rowOffsets = new int[frameCount];
        gridBuffer = new int[frameCount];
        activeFlags = new boolean[frameCount];
        needsRedraw2 = true;
        timers[6] = System.currentTimeMillis() + 50L;
        endTimes[6] = 0L;
        for (int row = 0; row < frameCount; row++) seekEventSetText(labelX, bestStars + row, "", coins + row);
        Formatter.setResultValue(extra, 0, true);
        Formatter.setResultValue(matchBonus, 1, true);
        // Rows 2 and 6 both take offsetY and lastHoverX off the figures shown.
        Formatter.setResultValue(-(offsetY + lastHoverX), 2, true);
        Formatter.setResultValue(bonusPoints, 3, true);
        Formatter.setResultValue(bonus2, 4, true);
        Formatter.setResultValue(slotBonus, 5, true);
        Formatter.setResultValue(total - offsetY - lastHoverX, 6, false);
        Formatter.setResultValue(coinCount2, 7, false);
    }

    public static boolean reachedTarget() {
        // Row lives is compared in the direction of its target; with target -30, a current -40
        // counts as reached, and with target 30, only 30 or more does.
        if (rowOffsets[lives] < 0) if (columnOffsets[lives] <= rowOffsets[lives]) return true; else return false;
         else if (columnOffsets[lives] >= rowOffsets[lives]) return true; else return false;
    }

    public static void drawHud() {
        if (showHud) {
            // Draws a 320-pixel-wide, 30-pixel-tall band with one-pixel rules above and below it.
            fillRow(gr, 0, 105, 320, 30, -16764160);
            fillRow(gr, 0, 104, 320, 1, -5147125);
            fillRow(gr, 0, 135, 320, 1, -5147125);
            // Blink: skip the text every fourth frame.
            if (frame % 4 == 0) return;
            sprites[1].setFrame(1);
            // The banner text depends on baseY2: 63 shows string 147, 62 shows string 146, and any
            // other value shows only the band.
            if (baseY2 == 63) sprites[1].paintText(gr, getString2(147), 160, 120, 3); else if (baseY2 == 62) sprites[1].paintText(gr, getString2(146), 160, 120, 3);
        }
    }

    public static void syncFocus() {
        Cell cell;
        // Only a row still short of its target gets the focus cell menus[15], placed at
        // cursorMoveX and cursorMoveY after seekEventRead.
        if (columnOffsets[lives] != rowOffsets[lives]) {
            seekEventRead(labelX, bestStars + lives);
            (cell = menus[15]).setAttr(Cell.ATTR, 1);
            cell.setAttr(2, 1);
            (cell = menus[15]).x = cursorMoveX;
            cell.y = cursorMoveY;
        }
    }

    public static void markSlot(int idx) {
        switch (idx) {
            case 1:
                saveData[27] = 1;
                return;
            case 2:
                saveData[26] = 1;
                return;
            case 3:
            case 4:
            case 5:
            case 6:
                // Indices 3 to 6 map to bytes 22 to 25, so index 4 sets byte 23; any other index
                // changes nothing.
                saveData[(idx + 22) - 3] = 1;
                break;
        }
    }

    public static void resetTabs() {
        // Rebuilds the six slot counters from the marked levels, so they agree with what
        // updateScore increments.
        if (saveFlags != null) for (int tab = 0; tab < 6; tab++) saveFlags[tab] = (byte) countTabHits(tab);
    }

    public static int countTabHits(int slot) {
        int hits = 0;
        for (int level = 0; level < 8; level++) if (Renderer.isMarked(slot, level)) hits++;
        return hits;
    }

    public static int getBarWidth() {
        return 73 + randomRange(0, 6);
    }

    public static final void startMove(int x, int y, int targetX, int targetY, int steps, int slot) {
        // Sets clipRect to a 25 by 30 box at the start point.
        setRect(x, y, 25, 30, clipRect);
        moving[slot] = true;
        // The start point is kept in shortTable and slotTimers, and advanceMove interpolates from
        // it.
        curX[slot] = shortTable[slot] = (short) x;
        curY[slot] = slotTimers[slot] = (short) y;
        cellFlags[slot] = 0;
        endX[slot] = (short) targetX;
        endY2[slot] = (short) targetY;
        // Step counts above 127 wrap negative in the byte cast, so such a move ends on its first
        // advance.
        durations2[slot] = (byte) steps;
        advanceMove(slot);
    }

    // Steps the slot's position linearly toward its target; true once finished.
    public static final boolean advanceMove(int slot) {
        if (cellFlags[slot] < durations2[slot] - 1) {
            cellFlags[slot]++;
            // Example: 4 steps from x 0 to 100 give 25, 50 and 75 on three calls, then the fourth
            // returns true; integer division truncates each step.
            curX[slot] = (short) (shortTable[slot] + cellFlags[slot] * (endX[slot] - shortTable[slot]) / durations2[slot]);
            curY[slot] = (short) (slotTimers[slot] + cellFlags[slot] * (endY2[slot] - slotTimers[slot]) / durations2[slot]);
            return false;
        }
        // With 0 or 1 steps the test fails at once, so the move ends without dividing.
        moving[slot] = false;
        return true;
    }

    public static final void startTimedMove(int x, int y, int targetX, int targetY, int item, boolean flag, int steps, int slot) {
        slotLocked[slot] = flag;
        startMove(x, y, targetX, targetY, steps, slot);
        flags2[slot] = (short) item;
        if (flag) {
            // Double items use cell variant 2 and others variant 1.
            int variant = 0 + (DataReader.isDouble(item) ? 2 : 1);
            menus[9].setAttr(Cell.ATTR, 1);
            menus[9].setAttr(variant, 1);
            menus[9].x = x;
            menus[9].y = y;
            // The bar grows by getMax / (steps - 1) each step, never less than 1; a max of 100
            // over 5 steps adds 25.
            if ((noteLengths[slot] = (short) (menus[9].getMax() / (durations2[slot] - 1))) == 0) noteLengths[slot] = 1;
        }
    }

    public static final boolean updateTimedMove(int slot) {
        if (slotLocked[slot]) {
            if (menus[9].value + noteLengths[slot] < menus[9].getMax()) {
                menus[9].setValue(menus[9].value + noteLengths[slot]);
            } else {
                // Stops one short of the maximum, then sets bit 7, the marked bit other code tests
                // with (code >> 7 & 1).
                menus[9].setValue(menus[9].getMax() - 1);
                slotLocked[slot] = false;
                flags2[slot] |= 128;
            }
        }
        return advanceMove(slot);
    }

    // Tiles come from the packed pairs when available, otherwise in row order wrapping after four rows.
    public static final short[] decodeTiles(int count, int cols, int rows, int maxDouble) {
        int index;
        int row = 0;
        int col = 0;
        short[] tiles = new short[count];
        if (backEnabled) {
            // Each tile packs byte 2t+1 with byte 2t of packedTiles.
            for (int t = 0; t < count; t++) tiles[t] = CalendarHeader.packPair(packedTiles[(t << 1) + 1], packedTiles[t << 1]);
        } else {
            for (index = 0; index < count; index++) {
                // Without packed data, col wraps at the rows argument and row wraps after 4; rows
                // 3 gives (0,0), (1,0), (2,0), (0,1).
                tiles[index] = CalendarHeader.packPair(col++, row);
                if (col >= rows) {
                    col = 0;
                    if (++row >= 4) row = 0;
                }
            }
        }
        return tiles;
    }

    public static short lastEntry(short[] tiles) {
        int count;
        // Valid entries are taken to sit at the front, so the last one is at count - 1; an array
        // with none yields -1.
        if ((count = DataReader.countValid(tiles)) > 0) return tiles[count - 1];
        return -1;
    }

    public static void saveClip() {
        Graphics g = gr;
        // Saving only while needsRedraw is set matches drawIfReady, so restoreClip reapplies
        // values from the same state.
        if (needsRedraw) {
            savedClipY = g.getClipY();
            savedClipX = getClipOriginX(g);
            savedClipHeight = g.getClipHeight();
            savedClipWidth = g.getClipWidth();
        }
    }

    public static void restoreClip() {
        drawIfReady(savedClipY, savedClipX, savedClipHeight, savedClipWidth);
    }

    public static void copyInts(int[] src, int[] dst) {
        // Copies dst.length elements, so src must be at least that long.
        System.arraycopy(src, 0, dst, 0, dst.length);
    }

    public static void setRect(int x, int y, int w, int h, int[] rr) {
        rr[0] = x;
        rr[1] = y;
        rr[2] = w;
        rr[3] = h;
    }

    public static void drawIcon(Graphics g, int x, int y, int txtAreaW, int txtAreaH, int resID) {
        saveClip();
        Sprite ic;
        drawIfReady(x, y, txtAreaW, txtAreaH);
        ic = sprites[5];
        // Clip is set around sprite 5 for this frame and then put back.
        ic.paint(g, resID, x, y, 0, 0, 0);
        restoreClip();
    }

    public static final void drawItemSlot(Graphics g, short[] items, int col, boolean alt, boolean hsf, boolean lsf, int slot) {
        int count;
        short last;
        boolean marked;
        // Anchors hold four shorts per column with x at index 1; page 0 shifts x right by 18.
        int x = anchors[(col << 2) + 1] + (pageIndex == 0 ? 18 : 0);
        int y = Renderer.getOffset(anchors, col);
        // A first entry of -1 means the slot is empty and draws frame 60 or 61 depending on lsf.
        if (items[0] != -1) {
            count = DataReader.countValid(items);
            sprites[5].setAnimation(-1);
            // -1 has every bit set, so it is excluded before the marked bit is trusted.
            marked = ((last = items[count - 1]) >> 7 & 1) == 1 && last != -1;
            CalendarHeader.drawSlots(x, y, count, marked ? 62 : 63, false);
            if (!marked) sprites[5].paint(g, 63, tipX, tipY, 0, 0, 0); else DataReader.drawItem(g, items[count - 1], tipX, tipY, false, false, true);
        } else {
            sprites[5].setAnimation(-1);
            sprites[5].paint(g, lsf ? 60 : 61, x, y, 0, 0, 0);
        }
    }

    public static final void drawItemIcon(Graphics g, int col, boolean hsf, boolean lsf, int slot) {
        short x;
        int y;
        x = anchors[(col << 2) + 1];
        y = Renderer.getOffset(anchors, col);
        if (itemSlots[0] != -1) {
            int count = DataReader.countValid(itemSlots);
            sprites[5].setAnimation(-1);
            CalendarHeader.drawSlots(x, y, count, 62, true);
            DataReader.drawItem(g, lastEntry(itemSlots), itemX, itemY, false, false, true);
        } else {
            // An empty item list shows the placeholder frame 77.
            sprites[5].paint(g, 77, x, y, 0, 0, 0);
        }
    }

    public static final void drawSelectedItem(Graphics g, int x, int y, boolean hsf, boolean lsf, int slot) {
        seekEventRead(x, y);
        if (itemSlots[0] != -1) {
            int count = DataReader.countValid(itemSlots);
            sprites[5].setAnimation(-1);
            CalendarHeader.drawSlots(cursorMoveX, cursorMoveY, count, 62, true);
            DataReader.drawItem(g, lastEntry(itemSlots), itemX, itemY, hsf, lsf, true);
        } else {
            // lsf picks frame 78 instead of 77 for an empty list.
            sprites[5].paint(g, lsf ? 78 : 77, cursorMoveX, cursorMoveY, 0, 0, 0);
        }
    }

    // True when the top tile is marked and the one below is unmarked or of another kind.
    public static final boolean hasMatchingPair(int col) {
        int topIndex, belowIndex;
        short top, below;
        // The column needs at least two valid entries, since the lower index is count - 2.
        topIndex = DataReader.countValid(boardGrid[col]) - 1;
        belowIndex = DataReader.countValid(boardGrid[col]) - 2;
        top = boardGrid[col][topIndex];
        below = boardGrid[col][belowIndex];
        boolean topMarked = (top >> 7 & 1) == 1 && top != -1;
        boolean belowMarked = (below >> 7 & 1) == 1 && below != -1;
        // Example: top 0x85 (marked, kind 5) over unmarked 0x03 gives true, and over another 0x85
        // gives false.
        if (topMarked && (!belowMarked || (top == -1 ? -1 : top & 15) != (below == -1 ? -1 : below & 15))) return true;
        return false;
    }

    public static final void findBestTiles() {
        int tile, row;
        bestHighScore = 0;
        bestHighIndex = -1;
        bestLowScore = 0;
        bestLowIndex = -1;
        // Tiles 0 to 35 cover a 6 by 6 board row by row; tile 8 is row 1, column 2.
        for (tile = 0; tile < 36; tile++) {
            row = tile / 6;
            int x = tile % 6;
            if (boardGrid[x][row] == -1) continue;
            if (DataReader.isDouble(boardGrid[x][row])) {
                // The stored best comes from matchScore after scoreTile returns higher; the strict
                // test keeps the first tile on ties, and no qualifying tile leaves the index at
                // -1.
                if (Formatter.scoreTile(tile, true) > bestHighScore) {
                    bestHighScore = matchScore;
                    bestHighIndex = tile;
                }
            } else if (Formatter.scoreTile(tile, true) > bestLowScore) {
                bestLowScore = matchScore;
                bestLowIndex = tile;
            }
        }
    }

    public static void saveState() {
        DataReader.clearShorts(cacheA);
        DataReader.clearShorts(cacheB);
        DataReader.clearShorts(cacheC);
        DataReader.clearShorts(cacheD);
        DataReader.clearShorts(cacheE);
        DataReader.clearShorts(cacheF);
        Renderer.clearStore(storeA);
        Renderer.clearStore(storeB);
        Renderer.clearStore(storeC);
        Renderer.clearStore(storeD);
        Renderer.clearStore(storeE);
        Renderer.clearStore(storeF);
        Renderer.clearStore(storeG);
        // The sound flag goes before the vibrate flag, the same order loadState reads them back.
        DataReader.saveFlag(soundOn);
        DataReader.saveFlag(vibrateOn);
    }

    public static void loadState() {
        // Each cache and store gets a fresh instance, in the same order saveState clears them.
        cacheA = Formatter.createStatArray();
        cacheB = Formatter.createStatArray();
        cacheC = Formatter.createStatArray();
        cacheD = Formatter.createStatArray();
        cacheE = Formatter.createStatArray();
        cacheF = Formatter.createStatArray();
        storeA = Renderer.newStore();
        storeB = Renderer.newStore();
        storeC = Renderer.newStore();
        storeD = Renderer.newStore();
        storeE = Renderer.newStore();
        storeF = Renderer.newStore();
        storeG = Renderer.newStore();
        soundOn = DataReader.loadFlag();
        vibrateOn = DataReader.loadFlag();
    }
}
