/*
 * Keeps the shared state of a card-game canvas and the helpers built on it: achievement checks,
 * board and selection logic, a calendar grid painter, and a routine that backfills dated byte
 * records. Pointer callbacks only store the touch position and raise pressed, released or dragged
 * flags. The hit-test methods read touchStarted, areaHit, pointerX and pointerY instead.
 * Rectangles are kept in short arrays of four entries per item (x, y, width, height), filled from
 * drawX, drawY, drawW and drawH right after a loadFrame call. activeKeys is the table that the
 * getSprite accessors and findHitIndex read, so buildSprites must have installed it first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and almost every method is static, so all callers share one copy of this state. The
 * three pointer callbacks are the only instance methods, and they write into those same static
 * fields.
 */
public final class GameState extends Canvas implements Runnable {

    private static int activeSprite;
    public static Icon[] sprites;
    public static Sprite[] widgets;
    public static int[] actorFrames;
    public static int pendingCount;
    public static int lastTick;
    public static boolean blinkOn;
    public static boolean changed;
    public static int cursor;
    public static int clearSlot;
    public static long timestamp;
    public static short[] cardValues;
    public static int cursorX2;
    public static int pendingAction;
    public static int subMode;
    public static int gameMode;
    public static int actionParam;
    public static int keyCode;
    public static boolean notifyFlag;
    public static int currentStage;
    public static int cursorY;
    public static int phase;
    public static int scrollY;
    public static boolean hasFocus2;
    public static boolean firstTick;
    public static int itemCount;
    public static int[] animTo;
    public static int[] animStep;
    public static boolean animActive;
    public static int lineCount;
    public static String[] labels;
    public static Image backBuffer;
    public static short[] spawnY;
    public static short[] curX;
    public static short[] curY;
    public static short[] spawnX;
    public static boolean[] cellFlags;
    public static byte[] cellStates;
    public static boolean[] flags;
    public static int lastSelected;
    public static int hitIndex;
    public static boolean needsRefresh2;
    /**
     * canExtendLine indexes this as board[row][column] and keeps both indices within 0 to 5. In
     * selectCell2, a -1 in slot 0 of a row stops CardGame.popShort from being called on it.
     */
    public static short[][] board;
    public static short[][] boardCopy;
    public static int currentLevel;
    public static int rowIndex;
    public static int foundSlot;
    public static int cursorRow2;
    public static int cursorCol;
    public static final byte[][] textData;
    public static int sessionState;
    public static StringBuffer[] lineBuffers;
    public static int boardIndex;
    public static String pendingText;
    public static byte[] altPageData;
    public static String playerName;
    /**
     * Two-entry rectangle table (eight shorts), built by initSequence and released by
     * clearSequence.
     */
    private static short[] sequenceBuf;
    public static boolean musicOn;
    /**
     * Holds the digits entered so far as one decimal number. sequenceMod is 10^7 after
     * initSequence and 0 before it.
     */
    private static int sequenceValue;
    private static int sequenceMod;
    public static int savedScore;
    /**
     * updateSelection reads this as rows of three entries. An entry's position, not its value,
     * decides which entries are its neighbours.
     */
    private static int[] rowOrder;
    public static int currentLevel2;
    public static int redealCount;
    public static boolean hasFocus;
    static int pointerX;
    static int pointerY;
    static boolean touchStarted;
    static boolean touchReleased;
    static boolean hasPendingHit;
    static boolean areaHit;
    public static int lastHitIndex;
    public static int hoverIndex;
    /**
     * Current rectangle table: item i occupies indices i*4 to i*4+3 as x, y, width, height.
     * buildSprites installs it when its last argument is true.
     */
    static short[] activeKeys;
    static boolean noRepeat;
    static int lastHitId;
    public static boolean pressedFlag;
    public static boolean releasedFlag;
    public static boolean draggedFlag;
    /**
     * lastHitTime and frameLimit2 set the repeat timing in hitTestSprite, counted in tickCount
     * units.
     */
    private static int lastHitTime;
    public static int hoverTime;
    public static boolean hoverDone;
    public static boolean hoverActive;
    public static int hoverStep;
    private static int frameLimit2;
    public static Sprite hudTop;
    public static Sprite bottomPanel;
    public static int gridX;
    public static int gridY;
    public static int padX;
    public static int padY;
    public static String[] dayNames;
    public static boolean showBadge;
    public static boolean pendingAck;
    public static byte[] levelBytes;
    public static int checksumOffset;
    private static int dataOffset;
    public static int bulletSpeed;
    public static int bulletDamage;
    public static byte keyCode2;
    public static int exitCode;
    public static int markerPos;
    private static int stepCount;
    static int focusRow;
    static int focusCol2;
    static int badgeIndex;
    static int dateCode;
    static int prevPhase;
    static int activeRow;
    static int activeIndex;
    static int dayLimit;
    static int drawColumn;
    static int drawCol;
    static final byte[] daysInMonth;
    public static int[] keyTimes;
    /**
     * Read at fixed indices, many written as 18 plus an offset. For example, 18 + 11 is index 29,
     * the limit that updateSelection and paintSelection compare against.
     */
    static byte[] flagBytes;
    public static boolean dualMode;
    public static boolean isDirty;
    public static int bestScore3;
    static int opcode;
    private static boolean hasBar;
    static int drawX;
    static int drawY;
    static int drawW;
    static int drawH;
    static int headerId;
    static int barHeight;
    static int tickCount;

    /**
     * Walks the nine achievement entries from last to first and queues an alert for each one that
     * is newly unlocked.
     */
    public static void checkAchievements() {
        // queueMessage takes the cursor as an argument, so it is pinned to 17 for these alerts and
        // restored at the end.
        int savedCursor = cursor;
        cursor = 17;
        for (int k = 9 - 1; k >= 0; k--) {
            String alert = null;
            // Each entry is four bytes: a code at k*4 and a requirement at k*4+2. For example, k =
            // 8 reads offsets 32 and 34.
            short code = readShort(altPageData, k << 2);
            short req = readShort(altPageData, (k << 2) + 2);
            switch (code) {
                case 75:
                    // unlockAchievement sits last in each && chain, so it is only called once the
                    // condition holds. An alert is built only when it returns true. With req = 5,
                    // this case needs bestScore3 of at least 5000.
                    if (bestScore3 >= req * 1000 && CardGame.unlockAchievement(k)) {
                        alert = CardGame.replaceFirst(getString2(652), playerName, new StringBuffer().append("").append(GameCore.formatNumber(req * 1000, true)).toString());
                    }
                    break;
                case 76:
                    // Here the requirement is scaled by 100, so req = 5 needs a stored value of at
                    // least 500.
                    if (CardGame.readShort(1223) >= req * 100 && CardGame.unlockAchievement(k)) {
                        alert = CardGame.replaceFirst(getString2(653), playerName, new StringBuffer().append("").append(GameCore.formatNumber(req * 100, false)).toString());
                    }
                    break;
                case 77:
                    if (flagBytes[1225] >= req && CardGame.unlockAchievement(k)) {
                        alert = CardGame.replaceFirst(getString2(654), playerName, new StringBuffer().append("").append(req).toString());
                    }
                    break;
                case 78:
                    if (flagBytes[1226] >= req && CardGame.unlockAchievement(k)) {
                        alert = CardGame.replaceFirst(getString2(655), playerName, new StringBuffer().append("").append(req).toString());
                    }
                    break;
                case 79:
                    // With the loop bound of 1, won counts only flagBytes[22].
                    int won = 0;
                    for (int i = 0; i < 1; i++) {
                        if (flagBytes[18 + 4 + i] != 0) {
                            won++;
                        }
                    }

                    int ked = 0;
                    int parzin = 0;
                    if (countMatches(currentLevel2) == 8) {
                        if (currentLevel2 == 0) {
                            ked = 1;
                        } else if (currentLevel2 == 1) {
                            parzin = 1;
                        }
                    }
                    // flagBytes[18 + 4 + currentLevel2 + 1 - 3] is flagBytes[20 + currentLevel2].
                    // Because currentLevel2 must be at least 2 here, ked and parzin stay 0, so the
                    // last two tests rest on flagBytes[24] and flagBytes[23].
                    if (won == 0 && flagBytes[18 + 4 + currentLevel2 + 1 - 3] == 0 && currentLevel2 >= 2 && countMatches(currentLevel2) == 8 && (ked != 0 || flagBytes[24] != 0) && (parzin != 0 || flagBytes[23] != 0) && CardGame.unlockAchievement(k)) {
                        alert = getString2(656);
                    }
                    break;
                case 80:
                    int purchased = 0;
                    // All 17 entries must pass. Entries 5 and 6 are checked at level 0; entries 0,
                    // 12, 14 and 15 at level 6; the rest at level 3.
                    for (int j = 0; j < 17; j++) {
                        if (j == 5 || j == 6) {
                            if (CardGame.isAchieved(j, 0)) {
                                purchased++;
                            }
                        } else if (j == 0 || j == 12 || j == 14 || j == 15) {
                            if (CardGame.isAchieved(j, 6)) {
                                purchased++;
                            }
                        } else {
                            if (CardGame.isAchieved(j, 3)) {
                                purchased++;
                            }
                        }
                    }
                    if (purchased == 17 && CardGame.unlockAchievement(k)) {
                        alert = getString2(657);
                    }
                    break;
                case 81:
                    int count100 = 0;
                    // Passes only when all eight slots of row 0 read exactly 100.
                    for (int i3 = 0; i3 < 8; i3++) {
                        if (CardGame.readSlot(0, i3) == 100) {
                            count100++;
                        }
                    }
                    if (count100 == 8 && CardGame.unlockAchievement(k)) {
                        alert = getString2(658);
                    }
                    break;
                case 82:
                    if (CardGame.computeAverage() >= 50 && CardGame.unlockAchievement(k)) {
                        alert = getString2(659);
                    }
                    break;
                case 83:
                    if (CardGame.computeAverage() >= 100 && CardGame.unlockAchievement(k)) {
                        alert = getString2(660);
                    }
                    break;
            }

            if (alert != null) {
                // k / 3 groups the nine entries into three rows: entries 0 to 2 give 0, 3 to 5
                // give 1, and 6 to 8 give 2.
                CardGame.queueMessage(alert, cursor, k / 3, 32, false, false, 9, !hasFocus, false, 9);
            }
        }
        cursor = savedCursor;
    }

    /**
     * Takes a step direction (d1 for rows, d2 for columns) and tests the three cells one, two and
     * three steps from the cursor.
     */
    public static boolean canExtendLine(int d1, int d2) {
        int x0 = cursorCol;
        int y0 = cursorRow2;
        // The bounds test runs first, so && short-circuits before any out-of-range index is used.
        // It checks only the cell three steps away, which assumes unit steps of -1, 0 or 1.
        // Example: cursorRow2 = 2 with d1 = 1 reaches row 5, which passes because 5 < 6.
        if ((d1 >= 0 || y0 - 3 >= 0) && (d2 >= 0 || x0 - 3 >= 0) && (d1 <= 0 || y0 + 3 < 6) && (d2 <= 0 || x0 + 3 < 6)) {
            // Returns true only when all three cells have a suit value above 1. The far cell is
            // checked first.
            if (GameCore.getSuit(board[y0 + d1 * 3][x0 + d2 * 3]) > 1 && GameCore.getSuit(board[y0 + (d1 << 1)][x0 + (d2 << 1)]) > 1 && GameCore.getSuit(board[y0 + d1][x0 + d2]) > 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Eight shorts hold two rectangles, taken from frames 0 and 1 of panel 18.
     */
    public static final void initSequence() {
        sequenceBuf = new short[8];
        drawSpriteAt(sequenceBuf, 0, 18, 0);
        drawSpriteAt(sequenceBuf, 1, 18, 1);
        sequenceMod = 1;
        sequenceValue = 0;
        // Seven multiplications leave sequenceMod at 10,000,000.
        for (int i = 1; i < 8; i++) {
            sequenceMod *= 10;
        }
    }

    public static final void checkSequence() {
        if (!musicOn) {
            // sequenceMod is 0 until initSequence runs. This check also keeps appendDigit from
            // taking a remainder by zero.
            if (sequenceMod == 0) {
                return;
            }
            // Once musicOn is set, the test above skips all further digit collection.
            if (isSingle(7)) {
                appendDigit(1);
            }
            if (isSingle(9)) {
                appendDigit(2);
            }
            // the key sequence 1-2-2-2-1 opens screen 14
            if (sequenceValue == 12221) {
                musicOn = true;
                // Stores the current gameMode in savedScore before leaving for screen 14.
                savedScore = gameMode;
                SolitaireGame.switchScreen(14, true, true);
            }
        }
    }

    /**
     * Keeps the last seven digits and appends n, so at most eight digits remain. Starting from 0,
     * the inputs 1, 2, 2, 2, 1 give 1, 12, 122, 1222, 12221. A leading extra 1 would give 112221
     * and miss the match.
     */
    private static void appendDigit(int n) {
        sequenceValue %= sequenceMod;
        sequenceValue *= 10;
        sequenceValue += n;
    }

    public static final void clearSequence() {
        sequenceBuf = null;
    }

    /**
     * The loop bound of 1 leaves only i = 0 tested. It returns 1 when fromIndex is 0 or less and
     * flagBytes[22] is 2; otherwise it returns 0.
     */
    public static int findNextSlot(int fromIndex) {
        for (int i = fromIndex; i < 1; i++) {
            if (flagBytes[18 + 4 + i] == 2) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Mode 20 always maps to 13. keyCode 49 or 44 passes through unchanged, and any other key
     * gives 24.
     */
    public static int getIconIndex() {
        if (gameMode == 20) {
            return 13;
        }
        if (keyCode != 49 && keyCode != 44) {
            return 24;
        }
        return keyCode;
    }

    public static final void paintBoard(Graphics g) {
        drawFrame(g, boardIndex, 0, 0);
    }

    /**
     * Calls markBit once for each of the 6 by 8 (48) row and column pairs.
     */
    public static void resetCells() {
        for (int j = 0; j < 6; j++) {
            for (int gcc = 0; gcc < 8; gcc++) {
                CardGame.markBit(j, gcc);
            }
        }
    }

    /**
     * a, b and bg keep their defaults of 17, 8 and 16 for level 0 and for any level outside 0 to
     * 3. Level 0 changes only visibility and text.
     */
    public static void setupLevel(int level) {
        setVisible(5, 21, false);
        setVisible(5, 25, true);
        setVisible(5, 26, true);
        int a = 17;
        int b = 8;
        int bg = 16;
        setVisible(5, 27, true);
        setVisible(5, 28, true);
        setVisible(5, 29, true);
        setVisible(5, 30, true);
        switch (level) {
            case 1:
                a = 19;
                b = 4;
                bg = 226;
                setVisible(5, 31, true);
                setVisible(5, 32, true);
                setText(5, 27, null, 141);
                setText(5, 29, null, 142);
                setText(5, 31, null, 143);
                break;
            case 2:
                a = 20;
                // b = -1 means no bar. This happens only at level 2 without dualMode.
                b = dualMode ? 10 : -1;
                bg = dualMode ? 107 : 108;
                setVisible(5, 31, false);
                setVisible(5, 32, false);
                setText(5, 27, null, 204);
                setText(5, 29, null, 205);
                break;
            case 3:
                a = 18;
                b = 2;
                bg = 225;
                setVisible(5, 31, false);
                setVisible(5, 32, false);
                setText(5, 27, null, 204);
                setText(5, 29, null, 205);
                break;
            case 0:
                setVisible(5, 31, true);
                setVisible(5, 32, true);
                setText(5, 23, null, 16);
                setText(5, 27, null, 204);
                setText(5, 29, null, 205);
                setText(5, 31, null, 59);
                break;
            default:
                break;
        }

        setText(5, 23, null, bg);
        setFrame(5, 2, a);
        loadFrame(5, 20);
        // barHeight changes only when there is a bar, so otherwise it keeps its previous value.
        // buildSprites reads it later as a frame index.
        hasBar = b != -1;
        if (hasBar) {
            barHeight = b;
        }
        playFrame(5, 20);
    }

    /**
     * flagBytes[25] works as a one-time switch. The first call sets it to 1, saves through
     * CardGame.saveGame before switching to screen 46, and every later call goes to screen 15.
     */
    private static void toggleOption() {
        boolean b1 = flagBytes[18 + 7] == 1;
        if (!b1) {
            flagBytes[18 + 7] = 1;
            CardGame.saveGame();
            SolitaireGame.switchScreen(46, true, true);
        } else {
            SolitaireGame.switchScreen(15, true, true);
        }
    }

    public static final void resetMenu() {
        CardGame.disposeAll();
        resetPanel(6);
        setVisible(6, 14, false);
    }

    private static void updateSelection() {
        // One-shot refresh: the flag is cleared at once, so the effect is added only once per
        // request.
        if (needsRefresh2) {
            needsRefresh2 = false;
            int last = flagBytes[18 + 9] - 1;
            if (last >= 0) {
                // The effect is placed at the centre of rectangle last in activeKeys. For example,
                // x = 40 and width = 30 give 40 + 15 = 55.
                SolitaireHelper.addEffect(sprites[20], 1, 0, activeKeys[last << 2] + (activeKeys[(last << 2) + 2] >> 1), activeKeys[(last << 2) + 1] + (activeKeys[(last << 2) + 3] >> 1), 3);
                // redealCount is saved in lineCount and set to 1. Case 1 below then waits until
                // stepAnimation returns true and restores the saved value.
                lineCount = redealCount;
                redealCount = 1;
                CardGame.computeSwipeDirection(activeSprite, currentLevel2);
            }
        }

        if (isBlinkPhase() && gameMode != 41 && gameMode != 28) {
            setVisible(6, 14, true);
        } else {
            setVisible(6, 14, false);
        }

        switch (redealCount) {
            case 0:
                if (sessionState == 19) {
                    sendSignal(0, 7, 1, false);
                    queueEvent(13, true);
                } else if (sessionState == 18 || isSingle(5)) {

                    // Signal 13 is sent when currentLevel2 is past the limit in flagBytes[29];
                    // otherwise signal 22 is sent and event 18 is queued.
                    if (currentLevel2 > flagBytes[18 + 11]) {
                        sendSignal(0, 13, 1, false);
                    } else {
                        sendSignal(0, 22, 1, false);
                    }

                    if (currentLevel2 <= flagBytes[18 + 11]) {
                        queueEvent(18, true);
                    }
                }
                // idx stays -1 when currentLevel2 is not in rowOrder.
                int idx = -1;
                for (int z = 0; z < rowOrder.length; z++) {
                    if (rowOrder[z] == currentLevel2) {
                        idx = z;
                        break;
                    }
                }
                // Actions 1 and 2 are tested first and return, so a row change wins over a
                // sideways move in the same tick. They jump between the first row of three and the
                // next. For example, idx 4 goes to 1, and idx 1 goes to 4.
                if (GameCore.tryAutoMove(1, 3) || GameCore.tryAutoMove(2, 3)) {
                    int target;
                    if (idx < 3) {
                        target = idx + 3;
                    } else {
                        target = idx - 3;
                    }
                    CardGame.selectSlot(rowOrder[target]);
                    return;
                }
                // Action 3 steps back within the row and stops at column 0. Action 4 steps forward
                // and stops at column 2. Example: idx 4 with action 3 selects rowOrder[3].
                if (!GameCore.tryAutoMove(3, 3)) {
                    if (!GameCore.tryAutoMove(4, 3)) {
                        return;
                    }
                    if (idx % 3 == 2) {
                        return;
                    }
                    idx++;
                    if (idx < (idx / 3) * 3 + 3) {
                        CardGame.selectSlot(rowOrder[idx]);
                    }
                } else {
                    if (idx % 3 == 0) {
                        return;
                    }
                    idx--;
                    if (idx >= (idx / 3) * 3) {
                        CardGame.selectSlot(rowOrder[idx]);
                    }
                }
                break;
            case 1:
                if (SolitaireGame.stepAnimation()) {
                    redealCount = lineCount;
                }
                break;
            default:
                break;
        }
    }

    public static final void paintSelection(Graphics g) {
        if (currentLevel2 != -1) {
            // 7 - 4 + currentLevel2 gives frame 3 + currentLevel2 of panel 6, and loadFrame leaves
            // its position in drawX and drawY.
            loadFrame(6, 7 - 4 + currentLevel2);
            sprites[2].setPalette(0);
            sprites[2].paintFrame(g, 24, drawX, drawY, 0);
        }

        drawFrame(g, 6, 0, 0);

        // Frame 31 is drawn over entries 0 to 5 (frames 3 to 8) whose index is above
        // flagBytes[29]. This is the same limit updateSelection uses.
        for (int i = 0; i < 6; i++) {
            if (i > flagBytes[18 + 11]) {
                loadFrame(6, i + 3);
                sprites[2].paintFrame(g, 31, drawX, drawY, 0);
            }
        }
        // redealCount is 1 while updateSelection waits for stepAnimation. During that time
        // widgets[4] is rendered in place of the marker.
        if (redealCount == 1) {
            widgets[4].render();
            return;
        }

        loadFrame(6, 7 - 4 + currentLevel2);
        Icon s1 = sprites[11];
        // The marker is drawn 7 pixels above the frame position.
        s1.paintFrame(g, 20, drawX, drawY - 7, 0);
    }

    /**
     * Values are recorded in the order g (as 1 or 0), e, d, c, f, b, a; note that f comes after c.
     * Changing this order changes what is recorded. checkCoinLimits runs only after all seven.
     */
    public static final void sendCommand(int a, int b, int c, int d, int e, int f, boolean g) {
        GameCore.recordEvent(g ? 1 : 0);
        GameCore.recordEvent(e);
        GameCore.recordEvent(d);
        GameCore.recordEvent(c);
        GameCore.recordEvent(f);
        GameCore.recordEvent(b);
        GameCore.recordEvent(a);
        checkCoinLimits();
    }

    public static final void updateEffects() {
        if (GameState.isDirty && gameMode != 40) {
            GameState.widgets[14].render();
        }
    }

    /**
     * Builds a table of k rectangles from frames j to j+k-1 of panel i. Item l is stored at l*4.
     */
    public static final short[] buildSprites(int i, int j, int k, boolean flag, boolean flag1) {
        short aword[] = new short[k << 2];
        // The array is installed before it is filled, so activeKeys readers see the finished
        // values once this returns.
        if (flag1) {
            activeKeys = aword;
        }
        for (int l = 0; l < k; l++) {
            loadFrame(i, j + l);
            int i1 = 0;
            int j1 = 0;
            // With opcode 1 the size comes from drawW and drawH. With opcode 0 it comes from the
            // first rect of frame barHeight in sprites[headerId], or from the whole frame when
            // there is none. Any other opcode stores a 0 by 0 rectangle.
            if (opcode == 1) {
                i1 = drawH;
                j1 = drawW;
            } else if (opcode == 0) {
                if (sprites[headerId].getRectCount(barHeight) > 0) {
                    int ai[] = new int[4];
                    sprites[headerId].getRect(barHeight, 0, ai, 0);
                    j1 = ai[2];
                    i1 = ai[3];
                    // The rect's own offset is added only for corner-anchored entries. Centred
                    // entries keep drawX and drawY as their centre.
                    if (!flag) {
                        drawX += ai[0];
                        drawY += ai[1];
                    }
                } else {
                    i1 = sprites[headerId].getFrameHeight(barHeight);
                    j1 = sprites[headerId].getFrameWidth(barHeight);
                }
            }
            // When flag is set, the stored corner is moved back by half the size. For example,
            // drawX = 100 with width 40 stores x = 80.
            SolitaireGame.setCardData(aword, l << 2, flag ? drawX - (j1 >> 1) : drawX, flag ? drawY - (i1 >> 1) : drawY, j1, i1);
        }

        return aword;
    }

    /**
     * Overwrites entry i of activeKeys, so buildSprites must already have installed that table
     * with room for i.
     */
    public static final void drawSprite(int i, int j, int k, int l, int i1) {
        SolitaireGame.setCardData(activeKeys, i << 2, j, k, l, i1);
    }

    public static final void drawSpriteAt(short aword[], int i, int j, int k) {
        loadFrame(j, k);
        SolitaireGame.setCardData(aword, i << 2, drawX, drawY, drawW, drawH);
    }

    /**
     * Entry i starts at index i*4. For example, i = 3 reads x from 12, y from 13, width from 14
     * and height from 15.
     */
    public static final int getSpriteX(int i) {
        return activeKeys[i << 2];
    }

    public static final int getSpriteY(int i) {
        return activeKeys[(i << 2) + 1];
    }

    public static final int getSpriteWidth(int i) {
        return activeKeys[(i << 2) + 2];
    }

    public static final int getSpriteHeight(int i) {
        return activeKeys[(i << 2) + 3];
    }

    static final boolean isRunning() {
        return noRepeat;
    }

    protected final void pointerPressed(int i, int j) {
        // In mode 30 the event also goes to LicenseCheck, but the flag and position are recorded
        // in every mode. These handlers only set flags; they never clear them.
        if (gameMode == 30) {
            LicenseCheck.onPointerPressed(i, j);
        }
        pressedFlag = true;
        pointerX = i;
        pointerY = j;
    }

    protected final void pointerReleased(int i, int j) {
        if (gameMode == 30) {
            LicenseCheck.onPointerReleased(i, j);
        }
        releasedFlag = true;
        pointerX = i;
        pointerY = j;
    }

    protected final void pointerDragged(int i, int j) {
        if (gameMode == 30) {
            LicenseCheck.onPointerDragged(i, j);
        }
        draggedFlag = true;
        pointerX = i;
        pointerY = j;
    }

    public static boolean isPointerDown() {
        return touchStarted;
    }

    public static boolean isPointerUp() {
        return touchReleased;
    }

    public static boolean isPointerDrag() {
        return hasPendingHit;
    }

    public static boolean isAreaActive() {
        return areaHit;
    }

    /**
     * A call for the item already held in hoverIndex confirms it and returns true once; hoverDone
     * then blocks further calls. A call for any other item only records it and returns false.
     */
    public static final boolean selectItem(int k, boolean flag) {
        if (touchStarted && !hoverDone) {
            if (hoverIndex != -1 && k == hoverIndex) {
                if (hoverActive) {
                    // drawHighlight with -hoverStep undoes the earlier +hoverStep, so the
                    // highlight is removed before confirming.
                    CardGame.drawHighlight(hoverIndex, -hoverStep);
                    hoverActive = false;
                }
                hoverDone = true;
                return true;
            }
            if (flag) {
                // When flag is set, the highlight moves: it is removed from the previous item and
                // added to k, so only one item is raised at a time.
                if (hoverIndex != -1 && hoverIndex != k && hoverActive) {
                    CardGame.drawHighlight(hoverIndex, -hoverStep);
                }
                hoverActive = true;
                CardGame.drawHighlight(k, hoverStep);
            }
            hoverIndex = k;
            hoverTime = tickCount;
        }
        return false;
    }

    /**
     * Fires only for item k that matches lastHitId and is being touched. Without flag it fires
     * only when the touched item changes. With flag, holding the same item repeats: first after
     * 1000 ticks, then every 350.
     */
    public static final boolean hitTestSprite(short aword[], int k, boolean flag) {
        boolean flag1 = false;
        if (k == lastHitId && GameCore.isTouching(aword, k)) {
            if (flag && lastHitIndex != k) {
                frameLimit2 = 1000;
            }
            // Trace with flag: a new k sets the limit to 1000 and fires at t. The same k fires
            // again at t + 1000, which drops the limit to 350, so the next fire is at t + 1350.
            if (lastHitIndex != k || (flag && tickCount - lastHitTime >= frameLimit2)) {
                if (lastHitIndex == k) {
                    frameLimit2 = 350;
                }
                lastHitTime = tickCount;
                flag1 = true;
            }
            // lastHitIndex is updated on every touching call, even when nothing fires.
            lastHitIndex = k;
        }
        return flag1;
    }

    /**
     * Tests the pointer as a zero-size rectangle against corners (x, y) and (x + width, y +
     * height) of entry k. It is false unless areaHit is set.
     */
    public static final boolean hitTestFrame(short aword[], int k) {
        if (areaHit && aword != null) {
            int l = k << 2;
            return overlaps(pointerX, pointerY, pointerX, pointerY, aword[l], aword[l + 1], aword[l] + aword[l + 2], aword[l + 1] + aword[l + 3]);
        }
        return false;
    }

    public static int findHitFrame(short aword[]) {
        if (aword == null) {
            return -1;
        }
        // Scans from the last entry back, so where rectangles overlap the highest index wins. A
        // 12-short table checks items 2, 1 and then 0. It returns -1 for a null table or when
        // nothing is touched.
        for (int i = aword.length - 4; i >= 0; i -= 4) {
            if (GameCore.isTouching(aword, i >> 2)) {
                return i >> 2;
            }
        }
        return -1;
    }

    public static int findHitIndex() {
        return findHitFrame(activeKeys);
    }

    public static void clearCells(int a, int b, int c) {
        // Applies GameCore.adjustSprite with c to indices 0 through b-1.
        for (int d = 0; d < b; d++) {
            GameCore.adjustSprite(d, c);
        }
    }

    public static boolean selectCell2(int oj) {
        if (board[currentLevel][0] != -1) {
            // The popped value is kept in hitIndex for the code after this method.
            hitIndex = CardGame.popShort(board[currentLevel]);
            if (!CardGame.isFaceUp(hitIndex)) {
                int x = getSpriteX(currentLevel);
                int y = getSpriteY(currentLevel);
                // Start and end points are the same, both taken from activeKeys entry
                // currentLevel, so the card animates in place. lastSelected records which row
                // started it.
                SolitaireGame.drawCardAnimated(x, y, x, y, hitIndex, true);
                lastSelected = currentLevel;
                return true;
            }
            SolitaireGame.updateCardAt(currentLevel, hitIndex);
        }
        return false;
    }

    public static void cancelPending() {
        // Undoes a pending step once: exitCode is decremented and pendingAck is cleared, so a
        // second call does nothing. This happens only when daysInMonth at focusCol2 is below 31.
        if (pendingAck && daysInMonth[focusCol2] < 31) {
            exitCode--;
            pendingAck = false;
        }
    }

    /**
     * Lays out a seven-column grid 25 pixels wide with rows 18 pixels apart. The name row sits
     * padY above gridY. Anchor 1 | 2 matches Graphics.HCENTER | Graphics.VCENTER.
     */
    public static final void paintNumbers(Graphics g) {
        int k6 = 0;
        // drawCol starts at drawColumn and is left just past the last number, since it is a static
        // field.
        drawCol = drawColumn;
        int l = gridY - padY;
        for (int wi = 0; wi < 7; wi++) {
            int x = wi * 25 + gridX;
            sprites[1].setPalette(1);
            sprites[1].drawString(g, dayNames[wi], x, l, 1 | 2);
        }

        for (int nb = 1; nb <= dayLimit; nb++) {
            int x = drawCol * 25 + gridX;
            int yr = k6 * 18 + gridY;
            // The badge frame is drawn under number badgeIndex only while showBadge is off. When
            // showBadge is on, the rounded box below is drawn instead.
            if (nb == badgeIndex && !showBadge) {
                sprites[19].paintFrame(g, 12, x, yr, 1 | 2);
            }
            // Palette 2 marks the number matching activeIndex when both row and phase also match.
            // Otherwise column 0 uses palette 3 and all other columns use palette 0.
            boolean wew = activeRow == focusCol2 && nb == activeIndex && prevPhase == focusRow;
            byte pozer = 0;
            if (wew) {
                pozer = 2;
            } else if (drawCol == 0) {
                pozer = 3;
            }
            sprites[0].setPalette(pozer);
            sprites[0].drawString(g, new StringBuffer().append("").append(nb).toString(), x, yr, 1 | 2);
            drawCol++;
            // Wraps after column 6. With drawColumn = 3, numbers 1 to 4 fill columns 3 to 6, and
            // number 5 starts row 1 at x = gridX, y = gridY + 18.
            if (drawCol == 7) {
                k6++;
                drawCol = 0;
            }
        }

        if (showBadge) {
            g.setColor(16744461);
            loadFrame(17, 4);
            // The box is centred on drawX and is 2*(padX + 5) wide, with a 2-pixel margin above
            // and below the frame. For example, padX = 10 gives a left edge at drawX - 15 and a
            // width of 30.
            int barba = drawX - padX - 5;
            int mrówa = drawY - drawH / 2 - 2;
            int cyc = (padX + 5) << 1;
            int r = drawH + 4;
            int b2 = 8;
            int eb = 8;
            g.drawRoundRect(barba, mrówa, cyc, r, b2, eb);
        }
        hudTop.render();
        bottomPanel.render();
    }

    public static void playMusic(int b1) {
        SolitaireHelper.advanceDay(b1);
    }

    public static void decodeMap() {
        SolitaireGame.setReadSource(levelBytes, 0);
        // count is the used length stored at the start of levelBytes. The marker search starts at
        // that index and stops before index 0. markerPos keeps its old value if no marker is
        // found.
        int count = SolitaireGame.readShort();
        int reed = count;
        // find the last record marker
        for (; reed > 0; reed--) {
            if (levelBytes[reed] == keyCode2) {
                markerPos = reed;
                break;
            }
        }

        // little-endian date code stored after the marker
        int fep = levelBytes[markerPos + dataOffset] & 0xff | (levelBytes[markerPos + dataOffset + 1] & 0xff) << 8 | (levelBytes[markerPos + dataOffset + 2] & 0xff) << 16 | (levelBytes[markerPos + dataOffset + 3] & 0xff) << 24;
        // Steps dateCode back one day at a time until it equals the stored code. stepCount ends as
        // minus the number of steps: a match on the first step leaves it at -1.
        stepCount = -1;
        advanceDate(-1);
        while (dateCode != fep) {
            stepCount--;
            advanceDate(-1);
        }

        // Records are added only when more than one day has passed. The room check counts
        // |stepCount| records of bulletSpeed bytes, one more than are written. Example:
        // bulletSpeed 6 with stepCount -5 checks 30 bytes and writes four records, 24 bytes.
        if (Math.abs(stepCount) > 1) {
            if (Math.abs(stepCount) * bulletSpeed + count > 990) {
                if (Math.abs(stepCount) * bulletSpeed > 990) {
                    // When even the new records alone pass 990 bytes, the "dr" store is deleted
                    // and reloaded, bytes 9 and 10 are set to -1, and nothing is added.
                    SolitaireGame.deleteRecordStore("dr");
                    CardGame.loadDiary();
                    levelBytes[10] = -1;
                    levelBytes[9] = -1;
                    return;
                }
                // drop the oldest records to make room
                int gitwa = 0;
                int eb1 = bulletDamage;
                while (true) {
                    if (levelBytes[eb1] == keyCode2) {
                        gitwa++;
                    }
                    // Once more than |stepCount| markers have been passed from bulletDamage
                    // onward, the bytes are shifted down by eb1 positions starting at
                    // bulletDamage, and the freed tail is zeroed before count shrinks.
                    if (gitwa > Math.abs(stepCount)) {
                        eb1++;
                        for (int cb22 = bulletDamage; cb22 < 1000 - eb1; cb22++) {
                            levelBytes[cb22] = levelBytes[cb22 + eb1];
                        }
                        for (int x22 = count - 1; x22 > count - eb1; levelBytes[x22] = 0, x22--) {
                        }
                        count -= eb1 + 1;
                        break;
                    }
                    eb1++;
                }
            }
            // Writing starts just after count. After the backward walk, dateCode holds the stored
            // date, so each advanceDate(1) fills the next missing day. With four days elapsed,
            // days 1 to 3 after the stored date are written.
            int i2 = count + 1;
            for (int i13 = 0; i13 < Math.abs(stepCount) - 1; i13++) {
                advanceDate(1);
                levelBytes[i2++] = keyCode2;
                // Each record is a marker byte, one byte of 235 - checksumOffset plus
                // randomRange(0, 5), and a four-byte date. i2 then moves bulletSpeed - 2 past the
                // date start, so each record spans bulletSpeed bytes.
                levelBytes[i2++] = (byte) (235 - checksumOffset + randomRange(0, 5));
                writeIntLE(levelBytes, i2, dateCode);
                i2 += bulletSpeed - 2;
                count += bulletSpeed;
            }
            // The new length is written back at offset 0, where the next call reads it.
            SolitaireGame.setWriteTarget(levelBytes, 0);
            SolitaireGame.writeInt(count);
        }
    }

}
