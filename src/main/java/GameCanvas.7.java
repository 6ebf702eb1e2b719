/*
 * Keeps the game's shared state in static fields and drives screen changes by writing a target
 * into nextState, remembering the current screen (bestTime) in pendingState, and raising
 * transitionPending and stateChanged for the main loop to act on. Input handlers read menu
 * selections and touches and turn them into these transitions. Timed challenge rounds are drawn
 * from a per-page pool, checked against the clock and coin gain, scored from a lookup table and
 * serialized through the Renderer and DataReader stream helpers. A set of big- and little-endian
 * byte helpers packs and unpacks values for saved records and buffers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static Sprite[] sprites;
    public static Cell[] menus;
    public static boolean needsRedraw;
    private static int[] indexTable;
    public static boolean loadingDone;
    public static int currentScreen;
    public static int cursor2;
    public static int pageIndex;
    public static int menuY;
    public static int cursorX3;
    public static long elapsedMillis;
    public static int lastKey2;
    public static int baseY2;
    public static int baseX;
    public static int bestScore;
    public static int coinCount;
    private static boolean[] flags3;
    private static byte[] durations;
    private static byte[] recordData;
    private static byte[] imageBuffer;
    private static int baseVolume;
    public static int bestTime;
    /**
     * Screen requested for the next transition. When a screen leaves, it copies its own id from
     * bestTime into pendingState so that a later back step can return to it.
     */
    public static int nextState;
    public static int pendingState;
    public static boolean stateChanged;
    public static boolean transitionPending;
    public static int highlightRow;
    public static int flags;
    public static int frame;
    public static boolean showHud;
    public static int comboCount;
    public static int lifeCount;
    public static int labelX;
    public static int bestStars;
    public static int coins;
    public static int lives;
    public static long[] timers;
    public static long[] endTimes;
    public static int ammo;
    public static int fadeY;
    public static int bonusCount;
    public static byte[][] levelLayouts;
    public static int cursorX;
    public static int cursorY;
    public static int cursorLevel;
    public static boolean musicPlaying;
    public static Image backBuffer;
    public static byte[] durations2;
    public static byte[] streamData;
    public static int lastLevel;
    public static int activeSlot;
    public static final byte[][] textTable;
    public static boolean hasExtraLayout;
    public static int currentMode;
    public static StringBuffer[] labels2;
    public static int focusedItem;
    public static int menuInput;
    public static int lineCount;
    public static byte[] lineStates;
    public static boolean flagP;
    public static boolean flagQ;
    public static boolean exitRequested;
    public static int touchX;
    public static int touchY;
    public static int gameMode;
    /**
     * Region used by drawTimer: element 1 is an x, elements 2 and 3 are halved to centre the
     * timer, and element 0 is read through Renderer.getValue for the y.
     */
    public static short[] roundData;
    public static String playerName;
    public static boolean forceWin;
    public static boolean resultPending;
    public static int currentSlot;
    static boolean exitRequested2;
    static short[] activeKeys;
    static short[] anchors;
    public static int currentEntry;
    public static int eventCode;
    public static boolean backEnabled;
    public static boolean musicEnabled;
    static byte[] saveData;
    static byte[] menuFlags;
    public static int timeBonus;
    private static int lastScreen;
    public static int resultState;
    public static int selectedRound;
    public static int roundType;
    public static int targetTime;
    public static long limitTime;
    public static long bestTime2;
    private static int timeLimit;
    public static int penalty;
    public static long startTime;
    public static boolean timedOut;
    public static boolean roundWon;
    public static String resultText;
    public static int bonusPoints;
    /**
     * Packed round definitions, ten bytes per round starting at selectedRound * 10, read as five
     * consecutive values: type, target, limit seconds, base time seconds and time limit.
     */
    public static byte[] roundLayout;
    /**
     * Row roundType * 6 + currentSlot holds pairs per level: column cursorLevel*2 is the
     * penalty/threshold and column cursorLevel*2+1 is the reward.
     */
    public static int[][] roundTable;
    /**
     * Per-round used markers (nonzero = already drawn), refilled from saveData at offset 1210 when
     * the pool runs dry.
     */
    private static byte[] usedRounds;
    /**
     * Scratch list of the indices of rounds that are still free, rebuilt on every draw.
     */
    private static byte[] freeRounds;
    public static String statusText;
    /**
     * Lazily created by drawPreview and dropped by checkExit, so the next preview allocates a
     * fresh one.
     */
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    public static boolean menuRedraw;
    public static boolean hardMode;
    public static int labelY;
    public static int labelX2;
    public static int lastState;
    public static int passTier;
    public static int coinCount2;
    public static int baseValue;
    public static int scrollBase;
    public static int scrollWidth2;
    public static int scrollDown;
    public static int scrollCount;
    public static int scrollUp;
    public static boolean[] arrowVisible;
    private static byte[] byteBuffer;
    /**
     * Read/write cursor into byteBuffer; every LE read or write advances it by the number of bytes
     * it touches.
     */
    private static int bufferPos;
    static int cursorMoveX;
    static int cursorMoveY;
    static int hintStep;
    static int cellState;
    static int cellFlag;
    static int cursorMoveSpeed;

    /**
     * Handles one frame of menu input. Selections from DataReader either open a dialog or move to
     * screen 26. A confirmed menuInput returns to the screen held in coinCount, or goes to 38 when
     * that screen is 38.
     */
    private static void handleQueuedKeys() {
        if (flagQ) {
            int key = DataReader.pollSelection();
            switch (key) {
                case -1:
                    break;
                case 1:
                    DataReader.openDialog(14, -1);
                    break;
                case 3:
                    // lastState keeps the screen to come back to after screen 26.
                    lastState = bestTime;
                    pendingState = bestTime;
                    nextState = 26;
                    transitionPending = true;
                    stateChanged = true;
                    break;
                case 4:
                    DataReader.openDialog(6, -1);
                    break;
                case 5:
                    DataReader.openDialog(0, -1);
                    break;
                default:
                    Formatter.handleSelection();
                    break;
            }
        }
        if (flagP) {
            switch (menuInput) {
                case -2:
                case 0:
                    // Puts back the anchor key set before leaving the menu.
                    activeKeys = anchors;
                    if (coinCount == 38) {
                        if (eventCode == -5) {
                            musicEnabled = true;
                        }
                        pendingState = bestTime;
                        nextState = 38;
                        transitionPending = true;
                        stateChanged = true;
                        return;
                    }
                    if (coinCount == 32 && backEnabled) {
                        currentEntry = -1;
                    }
                    // This path requests the move without setting stateChanged, unlike the other
                    // branches.
                    pendingState = bestTime;
                    nextState = coinCount;
                    transitionPending = true;
                    return;
                case 2:
                    pendingState = bestTime;
                    nextState = 25;
                    transitionPending = true;
                    stateChanged = true;
                    break;
            }
        }
    }

    public static void drawIntro(Graphics graphics) {
        GameCanvas.paintFrame(graphics, 34, 0, 0);
    }

    /**
     * Big-endian: the first byte is the most significant. Masking each byte with 0xff stops sign
     * extension, so {0x00,0x00,0x01,0x02} gives 258 and {0xFF,0xFF,0xFF,0xFE} gives -2.
     */
    public static int readInt(byte[] bytes, int offset) {
        return (0xff & bytes[offset++]) << 24 | (0xff & bytes[offset++]) << 16 | (0xff & bytes[offset++]) << 8 | (0xff & bytes[offset]);
    }

    public static short readShort(byte[] bytes, int offset) {
        // The cast to short restores the sign, so the bytes 0xFF,0xFE read as -2 rather than
        // 65534.
        return (short) ((0xff & bytes[offset]) << 8 | (0xff & bytes[offset + 1]));
    }

    public static byte readByte(byte[] bytes, int offset) {
        return bytes[offset];
    }

    /**
     * Exact mirror of readInt. A value written here and read back at the same offset round-trips
     * for any int.
     */
    public static void writeInt(byte[] bytes, int offset, int value) {
        bytes[offset++] = (byte) (value >>> 24);
        bytes[offset++] = (byte) (value >>> 16);
        bytes[offset++] = (byte) (value >>> 8);
        bytes[offset] = (byte) value;
    }

    /**
     * Little-endian, low byte first. Mixing >> and >>> does not matter here, because each cast
     * keeps only the low eight bits.
     */
    public static void writeIntLE(byte[] bytes, int offset, int value) {
        bytes[offset++] = (byte) value;
        bytes[offset++] = (byte) (value >> 8);
        bytes[offset++] = (byte) (value >> 16);
        bytes[offset] = (byte) (value >>> 24);
    }

    /**
     * Only the low 16 bits of value are kept, so 0x12345 is stored as 0x23,0x45.
     */
    public static void writeShort(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >>> 8);
        bytes[offset + 1] = (byte) value;
    }

    static void writeByte(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
    }

    public static final void saveSystem() {
        // If either of these two save bytes is zero, the current baseVolume is copied into the
        // settings before they are written.
        if (saveData[1] == 0 || saveData[2] == 0) {
            menuFlags[1] = (byte) baseVolume;
        }
        saveRecord("sys", menuFlags);
    }

    /**
     * Writes the round state in a fixed order that loadProgress reads back field for field, so
     * both must change together. Times are stored as whole seconds, so 90500 ms is saved as 90 and
     * reloads as 90000 ms.
     */
    public static void saveProgress() {
        Renderer.writeShort(resultState);
        Renderer.writeShort(selectedRound);
        Renderer.writeShort(roundType);
        Renderer.writeShort(targetTime);
        Renderer.writeInt((int) (limitTime / 1000L));
        Renderer.writeInt((int) (bestTime2 / 1000L));
        Renderer.writeShort(timeLimit);
        Renderer.writeShort(penalty);
        Renderer.writeInt((int) (startTime / 1000L));
        DataReader.writeBoolean(timedOut);
        DataReader.writeBoolean(roundWon);
        Renderer.writeInt(bonusPoints);
        DataReader.writeBytes(roundLayout);
        // a null or empty table (or row) is stored as length -1
        int[][] b;
        if ((b = roundTable) != null && b.length != 0) {
            Renderer.writeShort(b.length);
            for (int i = 0; i < b.length; i++) {
                int[] array;
                if ((array = b[i]) != null && array.length != 0) {
                    Renderer.writeShort(array.length);
                    for (int j = 0; j < array.length; j++) {
                        Renderer.writeInt(array[j]);
                    }
                } else {
                    Renderer.writeShort(-1);
                }
            }
        } else {
            Renderer.writeShort(-1);
        }
        DataReader.writeShorts(roundData);
    }

    /**
     * Reads the stream in the exact order saveProgress wrote it. A -1 table length becomes null,
     * so an empty row saved by saveProgress comes back as null rather than as a zero-length array.
     */
    public static void loadProgress() {
        resultState = Renderer.readShort();
        selectedRound = Renderer.readShort();
        roundType = Renderer.readShort();
        targetTime = Renderer.readShort();
        limitTime = Renderer.readInt() * 1000;
        bestTime2 = Renderer.readInt() * 1000;
        timeLimit = Renderer.readShort();
        penalty = Renderer.readShort();
        startTime = Renderer.readInt() * 1000;
        timedOut = DataReader.readBoolean();
        roundWon = DataReader.readBoolean();
        bonusPoints = Renderer.readInt();
        roundLayout = DataReader.readBytes();
        final short b2;
        int[][] roundTable2;
        if ((b2 = Renderer.readShort()) == -1) {
            roundTable2 = null;
        } else {
            final int[][] array = new int[b2][];
            for (int k = 0; k < b2; k++) {
                final int n = k;
                final short b3;
                int[] array2;
                if ((b3 = Renderer.readShort()) == -1) {
                    array2 = null;
                } else {
                    int n2;
                    final int[] array4 = new int[n2 = b3];
                    for (int l = 0; l < n2; l++) {
                        array4[l] = Renderer.readInt();
                    }
                    array2 = array4;
                }
                array[n] = array2;
            }
            roundTable2 = array;
        }
        roundTable = roundTable2;
        roundData = Formatter.readShorts();
    }

    public static void clearBuffers() {
        usedRounds = null;
        freeRounds = null;
    }

    /**
     * Draws a round from the free pool, retrying up to six times. It rejects a draw when
     * activeSlot exceeds the round's time limit or when the jittered best time has already passed.
     * Each draw is marked used even when rejected, so a rejected round is not offered again until
     * the pool is reset.
     */
    public static void pickRandomRound() {
        int loopRounds = 0;
        // draw rounds until one fits the time limit, giving up after six tries
        do {
            if (++loopRounds > 6) {
                resultState = -1;
                return;
            }
            byte poolSize2 = 0;
            byte roundCount;
            // Page 11 offers only four rounds; every other page offers six.
            if (pageIndex == 11) {
                roundCount = 4;
            } else {
                roundCount = 6;
            }
            for (int i = 0; i < roundCount; i++) {
                if (usedRounds[i] == 0) {
                    freeRounds[poolSize2++] = (byte) i;
                }
            }
            // Resetting clears the stored markers and copies them back into usedRounds. This call
            // then still ends with resultState -1, so the next call can draw from the refilled
            // pool.
            if (poolSize2 == 0) // no free round left: reset the pool
            {
                for (int i = 0; i < roundCount; i++) {
                    saveData[i + 1210] = 0;
                }
                poolSize2 = roundCount;
                System.arraycopy(saveData, 1210, usedRounds, 0, poolSize2);
                selectedRound = -1;
            } else {
                selectedRound = freeRounds[randomRange(0, poolSize2)];
            }
            if (selectedRound == -1) {
                resultState = -1;
                return;
            }
            usedRounds[selectedRound] = 1;
            int index = selectedRound * 10;
            Renderer.setInput(roundLayout, index);
            roundType = Renderer.readShort();
            targetTime = Renderer.readShort();
            limitTime = Renderer.readShort() * 1000;
            // Adds a randomRange(-10, 21) offset in seconds to the stored base time before
            // converting it to milliseconds.
            bestTime2 = (Renderer.readShort() + GameCanvas.randomRange(-10, 21)) * 1000;
            timeLimit = Renderer.readShort();
        } while (!isWithinTimeLimit() || bestTime2 <= elapsedMillis);
        String str = GameCanvas.getString2(427 + roundType);
        switch (roundType) {
            case 1:
                // Type 1 shows the limit in minutes: 180000 ms becomes "3". playerName is passed
                // as the pattern argument to DataReader.replace.
                str = DataReader.replace(str, playerName, new StringBuffer().append("").append(limitTime / 60000L).toString());
                break;
            case 2:
                // Type 2 substitutes the target first and then the limit in seconds, in that
                // order, into successive pattern matches.
                str = DataReader.replace(DataReader.replace(str, playerName, new StringBuffer().append("").append(targetTime).toString()), playerName, new StringBuffer().append("").append(limitTime / 1000L).toString());
                break;
        }
        // The second line shows the penalty and reward columns for the current slot and level from
        // roundTable.
        resultText = new StringBuffer().append(str)
                .append("\n")
                .append(DataReader.replace(DataReader.replace(GameCanvas.getString2(432), playerName, Formatter.formatNumber(roundTable[roundType * 6 + currentSlot][cursorLevel << 1], true)), playerName, Formatter.formatNumber(roundTable[roundType * 6 + currentSlot][(cursorLevel << 1) + 1], true))
                ).toString();
        // The round becomes active (state 0) only when the coins gained already exceed the penalty
        // column; otherwise no round is offered.
        resultState = isRoundOver() ? 0 : -1;
        timedOut = false;
        roundWon = false;
        bonusPoints = 0;
    }

    public static void resetRound() {
        clearBuffers();
        resultState = -1;
        timedOut = false;
        roundWon = false;
        bonusPoints = 0;
    }

    public static boolean isRoundOver() {
        // Example: coinCount2 150, baseValue 100 and a table entry of 40 give 50 > 40, so the
        // result is true.
        if (coinCount2 - baseValue > roundTable[roundType * 6 + currentSlot][cursorLevel << 1]) {
            return true;
        }
        return false;
    }

    public static boolean isWithinTimeLimit() {
        // -1 means the round has no limit.
        if (timeLimit == -1) {
            return true;
        }
        if (activeSlot <= timeLimit) {
            return true;
        }
        return false;
    }

    public static boolean isActionKey() {
        if (baseY2 == 62 || baseY2 == 63 || baseY2 == 82) {
            return true;
        }
        return false;
    }

    public static void drawTimer(Graphics graphics) {
        // Only timed round types 1 and 2 show a clock, and only while resultState is 2.
        if (resultState == 2 && (roundType == 1 || roundType == 2)) {
            final int n = roundData[1] + (roundData[3] >> 1);
            final int n2 = Renderer.getValue(roundData, 0) + (roundData[2] >> 1);
            final Sprite sprite;
            (sprite = sprites[48]).draw(graphics, 4, n, n2, 0, 0, 0);
            sprites[1].setPalette(0);
            // Remaining whole seconds: with startTime 5000, limitTime 60000 and elapsedMillis
            // 20000 it shows 45.
            sprites[1].drawString(graphics, Renderer.formatTime((int) ((startTime + limitTime - elapsedMillis) / 1000L), true), n, n2, 3);
        }
    }

    public static void updateBonus() {
        // Counts a bonus only for a won round while the screen is still lastScreen and the
        // calendar header reports active.
        if (roundWon && currentScreen == lastScreen && CalendarHeader.isActive()) {
            ++timeBonus;
        }
    }

    /**
     * Settles a running round (state 2) into its final result and always leaves resultState at 3.
     * Type 0 needs activeSlot to reach lastLevel; types 1 and 2 add the time window. Types 3 and 4
     * keep a win that was already set only if lastLevel is reached.
     */
    public static void updateRoundResult() {
        timedOut = false;
        if (resultState == 2) {
            switch (roundType) {
                case 0:
                    roundWon = activeSlot == lastLevel;
                    break;
                case 1:
                    roundWon = activeSlot == lastLevel && elapsedMillis - startTime <= limitTime;
                    break;
                case 2:
                    // Type 2 example: activeSlot 30, penalty 5 and targetTime 25 give 25 >= 25,
                    // which is a win if it happened within the limit.
                    roundWon = activeSlot - penalty >= targetTime && elapsedMillis - startTime <= limitTime;
                    break;
                case 3:
                case 4:
                    roundWon = roundWon && activeSlot == lastLevel;
                    break;
            }
            // forceWin overrides the outcome once and is cleared, so the next round is judged
            // normally.
            if (forceWin) {
                roundWon = true;
                forceWin = false;
            }
            // Must run after roundWon is settled, because both the bonus and the score depend on
            // it.
            updateBonus();
            bonusPoints = getRoundScore();
            statusText = GameCanvas.getString2(roundWon ? 433 : 434);
            if (!roundWon) {
                notifyKey(13);
            }
        } else {
            statusText = null;
        }
        resultState = 3;
    }

    /**
     * With cursorLevel 1, a win returns column 3 and a loss returns minus column 2 of the same
     * row.
     */
    public static int getRoundScore() {
        if (roundWon) {
            return roundTable[roundType * 6 + currentSlot][(cursorLevel << 1) + 1];
        }
        return -roundTable[roundType * 6 + currentSlot][cursorLevel << 1];
    }

    private static void checkExit() {
        boolean b = false;
        // Once the controller reports done, moves to screen 13, flushes saveData to the "pso"
        // record if musicPlaying was set, and drops the preview buffers.
        if (b = Controller.isDone(0)) {
            pendingState = bestTime;
            nextState = 13;
            transitionPending = true;
            stateChanged = true;
            if (musicPlaying) {
                saveRecord("pso", saveData);
                musicPlaying = false;
            }
            offscreenImage = null;
            offscreenGraphics = null;
        }
    }

    /**
     * Renders the controller's picture into a 320x240 off-screen image, then copies it to the
     * screen tile by tile after clearing it to black.
     */
    public static final void drawPreview(Graphics graphics) {
        if (offscreenImage == null) {
            offscreenImage = Image.createImage(320, 240);
        }
        // A new Graphics is taken on every call, including when the image is reused.
        offscreenGraphics = offscreenImage.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        Controller.paint(offscreenGraphics);
        Image image1 = offscreenImage;
        int tileY = 0;
        int tileX = 0;
        // copy the off-screen picture to the screen in 40x40 tiles
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 6; row++) {
                int height = 20;
                int copyY = tileY;
                int copyX = tileX;
                int width = 40;
                int tileSize = 40;
                int screenY = tileY;
                int screenX = tileX;
                Image image = image1;
                drawImageRegion(image, screenX, screenY, tileSize, width, 0, copyX, copyY, height, true);
                tileY += 40;
            }
            tileX += 40;
            tileY = 0;
        }
    }

    public static void resetCounters() {
        clearScrollText();
        flags = 0;
    }

    /**
     * Mode 19 returns to the screen saved in pendingState. pendingState is read before it is
     * overwritten with the current screen.
     */
    private static void handleMenuBack() {
        updateScroll();
        if (currentMode == 19) {
            int state = pendingState;
            pendingState = GameCanvas.bestTime;
            nextState = state;
            transitionPending = true;
            stateChanged = true;
        }
    }

    public static void drawFrame(Graphics graphics) {
        paintScrollText(graphics);
    }

    /**
     * Runs the level-select menu. While choosing, it animates cursor cell menus[2] toward the
     * focused item and handles dialog selections. On confirm it either goes back to screen 22 or
     * loads a stage and moves to 11, or to 47 when hardMode is off.
     */
    private static void updateMenu() {
        if (flagQ) {
            if (!menus[2].isMoving() && focusedItem != -1) {
                // This read is followed by using cursorMoveX/cursorMoveY as the cursor's
                // destination, so it has to come before the move is set up.
                seekEventRead(5, 3 + focusedItem);
                Cell cell = menus[2];
                int moveX = cursorMoveX;
                int moveY = cursorMoveY;
                int i1 = moveX;
                Cell cell1 = cell;
                cell.x = i1;
                cell1.y = moveY;
                menus[2].startMove(cursorMoveSpeed);
            } else if (menus[2].state == 0) {
                menus[2].play(Cell.idle, 1);
                menus[2].play(1, -1);
            }
            int key;
            if ((key = DataReader.pollSelection()) != -1) {
                Formatter.handleSelection();
                return;
            }
            if (exitRequested) {
                initMenu();
                return;
            }
        } else if (flagP) {
            if (menuInput == -2) {
                menuRedraw = false;
                pendingState = GameCanvas.bestTime;
                nextState = 22;
                transitionPending = true;
                stateChanged = true;
                return;
            }
            menuRedraw = true;
            final int page = pageIndex = menuInput;
            if (hardMode) {
                resultPending = false;
                gameMode = 1;
                // The last line of the list is a fixed extra stage (17) with its own highlight
                // row, instead of the page's own stage.
                if (focusedItem == lineCount - 1) {
                    menuY = 2;
                    Renderer.loadStage(17);
                    highlightRow = 38;
                    hasExtraLayout = true;
                    pendingState = bestTime;
                    nextState = 11;
                    transitionPending = true;
                    stateChanged = true;
                } else {
                    CalendarHeader.selectPage(page);
                    Renderer.loadStage(pageIndex);
                    highlightRow = 32;
                    hasExtraLayout = true;
                    pendingState = bestTime;
                    nextState = 11;
                    transitionPending = true;
                    stateChanged = true;
                }
            } else {
                // Label ids are offsets into the string table, one pair per focused item.
                labelX2 = 544 + focusedItem;
                labelY = 566 + focusedItem;
                pendingState = bestTime;
                nextState = 47;
                transitionPending = true;
                stateChanged = true;
            }
        }
    }

    public static void drawMenu(Graphics graphics) {
        paintFrame(graphics, 5, 0, 0);
        // The cursor is updated only for focused items below 17 and only while it is not already
        // moving.
        if (focusedItem != -1 && focusedItem < 17) {
            seekEventRead(5, 32);
            if (!menus[2].isMoving() && flagQ) {
                menus[2].update();
            }
        }
    }

    /**
     * Reacts once to a pending line state on cell 0. It then clears lineStates[0], so the same
     * touch is not handled again on the next frame.
     */
    public static void handleTouch() {
        if (GameCanvas.isCellHidden(0)) {
            boolean b = false;
            // Labels starting with '!' are skipped.
            if (GameCanvas.labels2[0] != null && GameCanvas.labels2[0].charAt(0) != '!') {
                b = true;
            }
            if (b && GameCanvas.lineStates[0] != 0) {
                seekEventRead(touchX, touchY);
                // At hint step 25 the cell state steps back: 2 becomes 0 and 6 becomes 4.
                if (hintStep == 25) {
                    if (cellState == 2) {
                        cellState = 0;
                    } else if (GameCanvas.cellState == 6) {
                        GameCanvas.cellState = 4;
                    }
                }
                GameCanvas.seekEvent(touchX, touchY);
                GameCanvas.lineStates[0] = 0;
            }
        }
    }

    public static void drawHelp(Graphics graphics) {
        GameCanvas.paintFrame(graphics, 36, 0, 0);
    }

    /**
     * Shows the up arrow unless on the first tier and the down arrow unless on the last. With
     * scrollCount 3, tier 0 shows only down and tier 2 shows only up.
     */
    public static final void drawScrollArrows() {
        if (GameCanvas.passTier > 0) {
            CalendarHeader.setArrow(0, GameCanvas.scrollBase - GameCanvas.scrollUp, GameCanvas.scrollWidth2, GameCanvas.scrollBase - GameCanvas.scrollUp - 10, GameCanvas.scrollWidth2, -2, 0, 13, 6);
        } else {
            GameCanvas.arrowVisible[0] = false;
        }
        if (GameCanvas.passTier < GameCanvas.scrollCount - 1) {
            CalendarHeader.setArrow(1, GameCanvas.scrollBase + GameCanvas.scrollDown, GameCanvas.scrollWidth2, GameCanvas.scrollBase + GameCanvas.scrollDown + 10, GameCanvas.scrollWidth2, 2, 0, 13, 7);
        } else {
            GameCanvas.arrowVisible[1] = false;
        }
    }

    public static void resetTimers() {
        elapsedMillis = 0L;
        lastKey2 = 0;
        activeSlot = 0;
    }

    /**
     * Lays out the six slot cells (ids 5 to 10 in group 6), each with state slot*4 + tier where
     * tier is 0 to 3. The selected slot uses level capped at 3. Unlocked slots (up to
     * saveData[32]) use countTabHits/2, also capped at 3. Locked slots get tier 0 and cellFlag 1.
     */
    public static void layoutSlots(int selected, int level, boolean flag) {
        seekEventSetText(6, 12, Formatter.formatNumber(coinCount2, true), 1);
        Renderer.resetLayout();
        for (int i = 0; i < 6; ++i) {
            seekEventRead(6, i + 5);
            if (i == selected) {
                // Example: slot 2 at level 5 gives 8 + 3 = 11.
                GameCanvas.cellState = (i << 2) + ((level < 4) ? level : 3);
                GameCanvas.cellFlag = 0;
            } else if (flag || i != selected + 1) {
                if (i <= GameCanvas.saveData[32]) {
                    final int countTabHits = countTabHits(i);
                    // Example: 5 hits give tier 2, so slot 1 gets state 6.
                    GameCanvas.cellState = (i << 2) + ((countTabHits < 8) ? (countTabHits >> 1) : 3);
                    GameCanvas.cellFlag = 0;
                    GameCanvas.seekEvent(6, i + 5);
                    // The continue skips the seekEvent at the end of the loop, so each slot is
                    // still written exactly once.
                    continue;
                }
                // slot not unlocked yet
                GameCanvas.cellState = i << 2;
                GameCanvas.cellFlag = 1;
            } else {
                GameCanvas.cellState = i << 2;
                GameCanvas.cellFlag = 1;
            }
            GameCanvas.seekEvent(6, i + 5);
        }
    }

    private static void updateTitle() {
        if (DataReader.isKeyPressed(18)) {
            // A press of key 18 sets a deadline 350 ms ahead and clears its end time.
            timers[18] = System.currentTimeMillis() + 350L;
            endTimes[18] = 0L;
        }
        if (exitRequested2 || currentMode == 18) {
            // Setting musicPlaying here makes checkExit later write the "pso" record.
            musicPlaying = true;
            highlightRow = 31;
            hasExtraLayout = true;
            pendingState = bestTime;
            nextState = 11;
            transitionPending = true;
            stateChanged = true;
        }
    }

    private static int readShortLE() {
        // Little-endian: Java evaluates the left operand first, so the first byte read is the low
        // one. The short cast keeps the sign, so FE FF gives -2.
        return (short) ((byteBuffer[bufferPos++] & 0xFF) | ((byteBuffer[bufferPos++] & 0xFF) << 8));
    }

    private static void writeShortLE(int value) {
        byteBuffer[bufferPos++] = (byte) value;
        byteBuffer[bufferPos++] = (byte) (value >> 8);
    }

    /**
     * Moves the cursor without reading or writing anything.
     */
    private static void skipBytes(int count) {
        bufferPos += count;
    }
}
