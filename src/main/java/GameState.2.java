/*
 * A MIDP canvas whose static fields hold the program's shared state and whose methods drive start,
 * pause and resume, sound playback, shop purchases and drawing of the selection frame. The
 * constructor stores itself in instance, resets state and builds the key tables; start() launches
 * a thread on this Runnable only the first time. pauseGame() sets firstFrame, and the next
 * onTick() re-stamps the clocks, resets state and resumes. loadResources() must run before the
 * sound methods, since it fills soundLevel and Sprite data; flagBytes must also be set, or every
 * play call does nothing.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly every field is static, so all code reads and writes one shared state no matter which
 * instance runs.
 */
public final class GameState extends Canvas implements Runnable {
    public static Icon[] sprites;
    public static Sprite[] soundSprites;
    public static boolean hasNewLevel;
    private static int[] boundsA;
    /**
     * boundsB is the highlighted item's rectangle as x, y, width, height, padded by 3 pixels on
     * each side.
     */
    private static int[] boundsB;
    /**
     * boundsC holds a copy of boundsB, taken only while drawingItem is true.
     */
    private static int[] boundsC;
    /**
     * boundsD is rebuilt on each layoutBounds call as the union of a sprite frame and boundsB.
     */
    private static int[] boundsD;
    public static int[] boundsE;
    public static int[] boundsF;
    public static int[] boundsG;
    public static int[] boundsH;
    public static int rowIndex;
    public static int scoreBase;
    public static int counterLimit;
    public static int moneyReward;
    /**
     * stepOne through stepEight hold 1 to 8 once the static block has run; stepSeven is the column
     * index that increaseCounter reads in rowData.
     */
    public static int stepOne;
    public static int stepTwo;
    public static int stepThree;
    public static int stepFour;
    public static int stepFive;
    public static int stepSix;
    public static int stepSeven;
    public static int stepEight;
    public static int stepLimit;
    public static int bonus;
    /**
     * Lets increaseCounter apply at most once until something clears this flag.
     */
    public static boolean counterIncreased;
    public static boolean optionFlag;
    public static int pageCount;
    public static int currentScreen2;
    public static int lastIndex;
    public static int markerX;
    public static byte[] rawBytes;
    /**
     * The last stateVersion reported by hasChanged.
     */
    public static int seenStateVersion;
    public static int command;
    public static short[] slotValues;
    public static int returnScreen;
    /**
     * One flag per sound chunk: 1 means empty or too short and not loaded, 0 means passed to
     * Sprite.load.
     */
    private static byte[] optionFlags;
    private static boolean initDone;
    /**
     * Volume passed to every Sprite.play call, kept in 1..100 by updateVolume.
     */
    private static int soundLevel;
    /**
     * tickCount at the last play; sounds less than 200 ticks apart are dropped unless forced.
     */
    private static int lastSoundTime;
    private static int lastVolume;
    /**
     * -1 means nothing pending. sendOnce stores the note here when it plays with zero loops, and
     * onTick then sets frameTimer to 25 unless gameMode is 32.
     */
    public static int pendingAction;
    public static int gameMode;
    public static int nextGameMode;
    public static boolean canDraw;
    private static int frameTimer;
    private static int byteLimit;
    /**
     * Upper clamp for stored value 466; 32767 is the largest short.
     */
    private static int maxBonus;
    public static long[] startTimes;
    public static long[] endTimes;
    public static boolean waitFlag;
    /**
     * hasEntry reads 8 columns per row, over rows 0 through flagBytes[29].
     */
    public static byte[][] cardGrid;
    public static boolean dataLoaded;
    public static StringBuffer textBuffer;
    public static int currentItem;
    public static boolean drawingItem;
    public static int itemCount;
    public static int lastY;
    /**
     * On screen 5, maps currentItem to the slot whose rectangle is drawn.
     */
    static int[] itemOrder;
    public static int eventTimer;
    public static int eventLimit;
    public static final int lookupMain;
    public static final int lookupAlt;
    public static final byte[][] textTable;
    private static int[] indexTable;
    public static int gridLimit;
    public static short[][] rowData;
    public static final short[] keyMapA;
    public static final short[] keyMapB;
    public static final short[] keyMapC;
    public static final short[] keyMapD;
    public static final short[] keyMapE;
    public static final short[] keyMapF;
    public static Sprite[] loadedSprites;
    public static boolean altLayout;
    public static int selectedRow;
    public static int selectedColumn;
    public static int musicState;
    public static boolean musicPlaying;
    public static boolean fireKeyDown;
    public static boolean optionEnabled;
    public static int comboIndex;
    static int lastState;
    public static int shopMode;
    public static int menuCount;
    public static byte[] levelBytes;
    public static int dayLimit;
    public static String placeholder;
    public static boolean quickMode;
    private static int[] orderTable;
    public static int priceLevel;
    static int targetRow;
    static int targetColumn;
    public static int sourceRow;
    public static int sourceColumn;
    /**
     * Four shorts per item (x, y, width, height), so item n starts at n << 2.
     */
    static short[] activeKeys;
    static short[] keyOrder;
    static int targetSlot;
    public static int listLength;
    private static int maxAmount;
    public static int delayLong;
    public static int speedMax;
    public static int speedMin;
    private static int speedStep;
    public static int rowsSmall;
    public static int rowsMedium;
    public static int rowsLarge;
    private static int colsSmall;
    public static int colsMedium;
    public static int colsLarge;
    public static byte scrollOffset;
    public static int lifeCount;
    public static int maxItems;
    static int daysMax;
    private static int retryLimit;
    static final byte[] daysInMonth;
    static int[] emptyList;
    public static int defaultLives;
    public static boolean isRedrawing;
    public static int[] scoreList;
    public static short[] cellData;
    public static int touchX;
    public static int touchY;
    public static int touchMode;
    public static boolean touchActive;
    private static byte[] noteSeq;
    private static byte[] chordSeq;
    private static int pageOffset;
    static final int goldenIndex;
    /**
     * Byte 1 must be 0 for sendSignal and sendSignalEx to play, byte 2 must be 0 for sendOnce, and
     * byte 29 bounds the rows hasEntry scans.
     */
    static byte[] flagBytes;
    /**
     * Two bytes read from the "sys" record; byte 1 is the starting volume.
     */
    static byte[] configBytes;
    private static int hitLimit;
    public static boolean helpShown;
    public static boolean trackChanges;
    public static int stateVersion;
    public static int money;
    public static int reservedMoney;
    private static String[] messages;
    static int drawX;
    static int drawY;
    private static int frameStep;
    public static Graphics graphics = null;
    static boolean firstFrame;
    /**
     * -1 until start() launches the thread, then 0, so later start() calls don't start a second
     * thread.
     */
    private static int running;
    private static long frameNow;
    static boolean readyFlag;
    private static int canvasWidth = 176;
    private static int canvasHeight = 205;
    private static Display display;
    private static boolean canvasReady;
    private static MIDlet midlet;
    private long lastFrameTime;
    private static long frameStartTime;
    static int tickCount;
    static GameState instance;
    private static byte[] keyHeldA;
    private static byte[] keyStates;
    /**
     * Maps the Canvas key codes KEY_NUM0 to KEY_NUM9 (48 to 57), KEY_POUND (35), KEY_STAR (42) and
     * two negative codes to small integers.
     */
    private static Hashtable imageCache;
    /**
     * Maps the negative codes -1 to -5 to the values 1 to 5.
     */
    private static Hashtable actionToKey;
    /**
     * Length of the keyHeldA and keyStates buffers that start() allocates.
     */
    private static int bufferSize = 24;
    private static Random random;
    private static InputStream resourceStream;
    private static int lastByte;
    /**
     * The packed table from resource "/0", read only once because loadResources checks for null.
     */
    private static byte[][] menuData;
    static final boolean soundSupported;
    private static boolean bufferReady;
    private static int id;
    private static int[][] rgbRows;
    private static Image cachedImage;
    private static Graphics cachedGraphics;
    private static int cacheWidth;
    private static int cacheHeight;

    static {
        soundSupported = true;
        bufferReady = false;
        id = 0;
        rgbRows = null;
        cachedImage = null;
        cachedGraphics = null;
        cacheWidth = 0;
        cacheHeight = 0;
        messages = new String[20];
        frameStep = 1;
        hasNewLevel = true;
        boundsA = new int[4];
        boundsB = new int[4];
        boundsC = new int[4];
        boundsD = new int[4];
        boundsE = new int[4];
        boundsF = new int[4];
        boundsG = new int[4];
        boundsH = new int[4];
        stepOne = 1;
        // The chained assignment runs from the inside out: stepTwo = 2, then each outer step adds
        // 1, so stepThree = 3 and so on up to stepEight = 8.
        stepEight = (stepSeven = (stepSix = (stepFive = (stepFour = (stepThree = (stepTwo = 1 + 1) + 1) + 1) + 1) + 1) + 1) + 1;
        stepLimit = 12;
        counterIncreased = false;
        pageCount = 10;
        lastIndex = -1;
        slotValues = new short[5];
        byte[] fullRow = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 1};
        byte[] partialRow = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};
        pendingAction = -1;
        frameTimer = -1;
        byteLimit = 127;
        maxBonus = 32767;
        startTimes = new long[21];
        endTimes = new long[21];
        waitFlag = false;
        dataLoaded = false;
        currentItem = -1;
        drawingItem = false;
        itemOrder = new int[7];
        lookupMain = SolitaireHelper.lookup(0, 3);
        lookupAlt = SolitaireHelper.lookup(0, 1);
        textTable = new byte[][]{{8, 1, 5, 5, 1, 8}, {1, 1, 3, 3, 1, 1}, {5, 3, 4, 4, 3, 5}, {5, 3, 4, 4, 3, 5},
                {1, 1, 3, 3, 1, 1}, {8, 1, 5, 5, 1, 8}};
        indexTable = new int[]{3, 1, 0, 5, 4, 6, 2, 7};
        gridLimit = 9;
        keyMapA = new short[]{72, 52, 1, 0, 29, 13, 11, 14, 19, 21, 25, 4, 18, 17, 20, 3, 34, 8, -2, 10, 68, -2, 9, 62, -2, 1, 69, 65};
        keyMapB = new short[]{-2, 8, 49, 63, 9, 16, 23, 67, 27, 26, 31, 36, -2, 1, 73};
        keyMapC = new short[]{-2, 8, 47, 54, 59, 2, 37, 38, 39, 40, 41, 42, 67};
        keyMapD = new short[]{-2, 4, 32, 60, -2, 5, 30, -2, 6, 10, 56, 57, 50, 51, 48, 61, -2, 7, 5, 6, 15, 12, 24, 35, -2, 1, 74, 64};
        keyMapE = new short[]{-2, 3, -2, 4, 32, 60, -2, 5, 30, -2, 7, 5, -2, 6, 10, -2, 1};
        keyMapF = new short[]{-2, 8, 44, 47, 9, 31, -2, 3, 46, 35, -2, 5, 30, -2, 1, 64};
        selectedRow = -1;
        selectedColumn = -1;
        optionEnabled = false;
        comboIndex = -1;
        menuCount = 36;
        dayLimit = 7;
        quickMode = false;
        orderTable = new int[]{3, 4, 1, 0, 5, 2};
        targetRow = -1;
        targetColumn = -1;
        sourceRow = -1;
        sourceColumn = -1;
        targetSlot = -1;
        listLength = 20;
        maxAmount = 1000;
        delayLong = 150;
        speedMax = 7;
        speedMin = 1;
        speedStep = 2;
        rowsSmall = 6;
        rowsMedium = 7;
        rowsLarge = 8;
        colsSmall = 5;
        colsMedium = 6;
        colsLarge = 11;
        scrollOffset = -50;
        lifeCount = 3;
        maxItems = 8;
        daysMax = 31;
        retryLimit = 3;
        daysInMonth = new byte[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        emptyList = new int[0];
        defaultLives = 3;
        scoreList = null;
        cellData = new short[16];
        touchX = -1;
        touchY = -1;
        touchMode = 2;
        touchActive = false;
        noteSeq = new byte[]{0, 6, 4, 8, 1, 2, 10, 3, 5, 7, 11, 9};
        chordSeq = new byte[]{3, 6, 10};
        pageOffset = pageCount;
        // pageOffset was just copied from pageCount (10), so goldenIndex comes out as 1230 + 10 =
        // 1240.
        goldenIndex = 1230 + pageOffset;
        hitLimit = 9;
        helpShown = false;
    }

    /**
     * Sets running to -1 so that the first start() starts the thread. It casts both arguments, so
     * they must be a MIDlet and a Display.
     */
    public GameState(Object midletObject, Object displayObject) {
        super();
        instance = this;
        running = -1;
        canvasReady = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        resetState();
        actionToKey = new Hashtable();

        imageCache = new Hashtable();
        imageCache.put(new Integer(48), new Integer(6));
        imageCache.put(new Integer(49), new Integer(7));
        imageCache.put(new Integer(50), new Integer(1));
        imageCache.put(new Integer(51), new Integer(9));
        imageCache.put(new Integer(52), new Integer(3));
        imageCache.put(new Integer(53), new Integer(5));
        imageCache.put(new Integer(54), new Integer(4));
        imageCache.put(new Integer(55), new Integer(13));
        imageCache.put(new Integer(56), new Integer(2));
        imageCache.put(new Integer(57), new Integer(15));
        imageCache.put(new Integer(35), new Integer(17));
        imageCache.put(new Integer(42), new Integer(16));
        imageCache.put(new Integer(-6), new Integer(18));
        imageCache.put(new Integer(-7), new Integer(19));

        actionToKey.put(new Integer(-5), new Integer(0x5));
        actionToKey.put(new Integer(-1), new Integer(0x1));
        actionToKey.put(new Integer(-2), new Integer(0x2));
        actionToKey.put(new Integer(-3), new Integer(0x3));
        actionToKey.put(new Integer(-4), new Integer(0x4));

        // Both clocks start at the same instant.
        frameStartTime = System.currentTimeMillis();
        lastFrameTime = frameStartTime;
    }

    /**
     * The first call (running < 0) allocates the key buffers, seeds random from the clock and
     * starts the thread. Every call, including later ones, switches gameMode and nextGameMode to
     * 10 and enables drawing.
     */
    public final void start() {
        if (running < 0) {
            canvasWidth = 176;
            canvasHeight = 205;
            keyHeldA = new byte[bufferSize];
            keyStates = new byte[bufferSize];
            long currentTimeMillis = System.currentTimeMillis();
            // An existing Random is reseeded instead of replaced.
            if (random == null) {
                random = new Random(currentTimeMillis);
            } else {
                random.setSeed(currentTimeMillis);
            }
            running = 0;
            new Thread(this).start();
        }
        gameMode = 10;
        nextGameMode = 10;
        canDraw = true;
    }

    /**
     * Called each tick. After a pause (firstFrame true) it moves frameNow, frameStartTime and
     * lastFrameTime to the current time, resets state and calls afterResume() before the per-mode
     * checks.
     */
    public final void onTick() {
        if (firstFrame) {
            long currentTimeMillis;
            frameNow = currentTimeMillis = System.currentTimeMillis();
            frameStartTime = currentTimeMillis;
            this.lastFrameTime = currentTimeMillis;
            firstFrame = false;
            this.resetState();
            readyFlag = true;
            // Repaints here only when canvasReady is false.
            if (!canvasReady) {
                this.repaint();
            }
            afterResume();
        }
        // Undoes the GameScreen pause that pauseGame sets for mode 30.
        if (gameMode == 30) {
            GameScreen.setPaused(false);
        }
        if (gameMode == 33) {
            // In mode 33, CardGame gets mode 0 when lastState is 7 or 21, and mode 1 otherwise.
            if (lastState != 7 && lastState != 21) {
                CardGame.setMode(1);
            } else {
                CardGame.setMode(0);
            }
        }
        if (pendingAction != -1) {
            if (gameMode != 32) {
                frameTimer = 25;
            }
        }
    }

    /**
     * Stops all sounds only on the first call after a resume, because firstFrame guards it. Any
     * Throwable is swallowed, so pausing never throws to the caller.
     */
    public final void pauseGame() {
        try {
            if (!firstFrame) {
                firstFrame = true;
                Sprite.stopAll();
            }
            if (gameMode == 30) {
                GameScreen.setPaused(true);
            }
        } catch (Throwable localThrowable) {
        }
    }

    /**
     * Returns on the first match. For example, flagBytes[29] = 2 scans rows 0 to 2, which is 24
     * cells.
     */
    public static boolean hasEntry(int value) {
        for (int y = 0; y <= flagBytes[29]; y++) {
            for (int x = 0; x < 8; x++) {
                if (value == cardGrid[y][x]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing once stored value 466 has reached counterLimit or the counter was already
     * raised. Otherwise it adds baseValue, clamped to maxBonus; for example, 32760 + 20 is stored
     * as 32767.
     */
    public static void increaseCounter(int baseValue) {
        if (CardGame.readValue(466) < counterLimit) {
            if (counterIncreased == false) {
                int current;
                int number;
                if ((current = CardGame.readValue(466) + baseValue) > maxBonus) {
                    number = maxBonus;
                } else {
                    number = current;
                }
                GameCore.storeValue(466, number);
                new StringBuffer().append("<- Counter is increased to ").append(number);
                // Pays moneyReward through bonus when the current row's column 7 is 1, or when the
                // new value reaches the limit. With a limit of 10, going from 8 to 11 pays even if
                // that column is 0.
                if ((rowData[rowIndex][stepSeven] == 1 && number <= counterLimit) || number >= counterLimit) {
                    new StringBuffer().append("<- Money are increased on ").append(moneyReward).append("$");
                    bonus = moneyReward;
                    GameCore.setUpdated(true);
                }
                counterIncreased = true;
            }
        }
    }

    /**
     * Whole minutes use template 152. Otherwise template 153 has its placeholder substituted
     * twice: first with the minutes text, then with the leftover seconds. For example, 125 seconds
     * gives a leftover of 5, written as "05".
     */
    public static String formatTime(int seconds) {
        if (seconds % 60 == 0) {
            return CardGame.replace(getText(152), placeholder, minutesString(seconds));
        }
        String text = CardGame.replace(getText(153), placeholder, minutesString(seconds));
        int rest = seconds % 60;
        return CardGame.replace(text, placeholder, new StringBuffer().append("").append(rest < 10 && rest != 0 ? "0" : "").append(rest).toString());
    }

    /**
     * Places sprite 11's frame relative to the centre of boundsB. For boundsB (10, 20, 40, 30) the
     * centre is (30, 35); a frame offset of (-5, -5) and size 12x12 covers 25..37 by 30..42, so
     * the union stays (10, 20, 40, 30).
     */
    private static void layoutBounds(int frame) {
        boundsD[0] = boundsB[0] + boundsB[2] / 2 + sprites[11].getFrameX(frame);
        boundsD[1] = boundsB[1] + boundsB[3] / 2 + sprites[11].getFrameY(frame);
        boundsD[2] = sprites[11].getFrameWidth(frame);
        boundsD[3] = sprites[11].getFrameHeight(frame);

        // union of the frame rectangle and the selection rectangle
        int[] merged = new int[4];
        int frameRight = boundsD[0] + boundsD[2];
        int frameBottom = boundsD[1] + boundsD[3];
        int selectionRight = boundsB[0] + boundsB[2];
        int selectionBottom = boundsB[1] + boundsB[3];
        merged[0] = Math.min(boundsD[0], boundsB[0]);
        merged[1] = Math.min(boundsD[1], boundsB[1]);
        merged[2] = Math.max(frameRight, selectionRight) - merged[0];
        merged[3] = Math.max(frameBottom, selectionBottom) - merged[1];
        // boundsD gets a new array, so references to the old array no longer follow it.
        boundsD = merged;
    }

    /**
     * Draws sprite 11 around the current item: frame 19 while drawingItem is true, until
     * checkTimer(5) clears it, and frame 20 otherwise. Nothing is drawn when the resolved index is
     * -1.
     */
    public static void drawSelection() {
        int index;

        index = currentItem;
        // On screen 5, items below 28 are remapped through itemOrder unless isRedrawing is set.
        if (currentScreen2 == 5 && currentItem < 28) {
            if (!isRedrawing) {
                index = itemOrder[currentItem];
            }
        }
        if (index == -1) {
            return;
        }

        // On screen 16 with command 65, the item is lastY. Its position comes from drawX and drawY
        // after prepareItem, and only its size comes from activeKeys.
        if (currentScreen2 == 16) {
            if (command == 65) {
                index = lastY;
                prepareItem(44, 9 + lastY);
                boundsB[0] = drawX - 3;
                boundsB[1] = drawY - 3;
                // The +6 matches the 3-pixel padding subtracted on each side.
                boundsB[2] = activeKeys[(index << 2) + 2] + 6;
                boundsB[3] = activeKeys[(index << 2) + 3] + 6;
                if (drawingItem) {
                    boundsC[0] = boundsB[0];
                    boundsC[1] = boundsB[1];
                    boundsC[2] = boundsB[2];
                    boundsC[3] = boundsB[3];
                    layoutBounds(19);
                    if (currentScreen2 == 8 && index >= 6) {
                        sprites[11].drawFrame(graphics, 19, boundsB[0] + boundsB[2] / 2 - 6, boundsB[1] + boundsB[3] / 2, 0);
                    } else {
                        sprites[11].drawFrame(graphics, 19, boundsB[0] + boundsB[2] / 2, boundsB[1] + boundsB[3] / 2, 0);
                    }
                    // The selected frame shows until checkTimer(5) reports true, and then the
                    // plain frame takes over on later calls.
                    if (checkTimer(5)) {
                        drawingItem = false;
                    }
                    return;
                }
                layoutBounds(20); // draw selection
                if (currentScreen2 == 8 && index >= 6) {
                    sprites[11].drawFrame(graphics, 20, boundsB[0] + boundsB[2] / 2 - 6, boundsB[1] + boundsB[3] / 2 - 2, 0);
                    return;
                }
                sprites[11].drawFrame(graphics, 20, boundsB[0] + boundsB[2] / 2, boundsB[1] + boundsB[3] / 2 - 2, 0);
                return;
            }
        }

        // Reads the item's four shorts; for example, index 2 uses activeKeys[8] to [11].
        boundsB[0] = activeKeys[(index << 2) + 0] - 3;
        boundsB[1] = activeKeys[(index << 2) + 1] - 3;
        boundsB[2] = activeKeys[(index << 2) + 2] + 6;
        boundsB[3] = activeKeys[(index << 2) + 3] + 6;

        if (drawingItem) {
            boundsC[0] = boundsB[0];
            boundsC[1] = boundsB[1];
            boundsC[2] = boundsB[2];
            boundsC[3] = boundsB[3];
            layoutBounds(19); // selected
            // On screen 8, items 6 and up draw the sprite 6 pixels left of centre.
            if (currentScreen2 == 8 && index >= 6) {
                sprites[11].drawFrame(graphics, 19, boundsB[0] + boundsB[2] / 2 - 6, boundsB[1] + boundsB[3] / 2, 0);
            } else {
                sprites[11].drawFrame(graphics, 19, boundsB[0] + boundsB[2] / 2, boundsB[1] + boundsB[3] / 2, 0);
            }
            if (checkTimer(5)) {
                drawingItem = false;
            }
        } else {
            // The plain frame is drawn 2 pixels higher than the selected frame.
            layoutBounds(20); // draw selection
            if (currentScreen2 == 8 && index >= 6) {
                sprites[11].drawFrame(graphics, 20, boundsB[0] + boundsB[2] / 2 - 6, boundsB[1] + boundsB[3] / 2 - 2, 0);
            } else {
                sprites[11].drawFrame(graphics, 20, boundsB[0] + boundsB[2] / 2, boundsB[1] + boundsB[3] / 2 - 2, 0);
            }
        }
    }

    /**
     * Succeeds only when money covers cost and value 14 stays at or below 1000 afterwards. For
     * example, 995 + 10 fails and nothing changes. On success it saves value 14, deducts money,
     * saves money under 1210 and calls CardGame.update().
     */
    private static boolean tryBuyCoins(int coins, int cost) {
        int currentCoins = SolitaireGame.getValue(14);
        if (money >= cost) {
            if (currentCoins + coins <= 1000) {
                SolitaireHelper.setValue(14, currentCoins + coins);
                money -= cost;
                SolitaireHelper.setValue(1210, money);
                CardGame.update();
                return true;
            }
        }
        return false;
    }

    /**
     * Only in shopMode 0. It disables entry 1 when value 14 is used up and the spendable money
     * (money minus reservedMoney) is below the first price for priceLevel. Entry 2 follows the
     * same rule with value 18 and the second price. For example, priceLevel 1 reads rawBytes[2]
     * and rawBytes[3].
     */
    public static void checkCoinLimits() {
        int available;
        if (shopMode == 0) {
            available = money - reservedMoney;
            if (SolitaireGame.getValue(14) <= 0 && available < rawBytes[priceLevel * 2]) {
                GameCore.setEnabled(1, false);
            }
            if (SolitaireGame.getValue(18) <= 0 && available < rawBytes[priceLevel * 2 + 1]) {
                GameCore.setEnabled(2, false);
            }
        }
    }

    /**
     * With trackChanges off it always reports a change. With trackChanges on it returns true only
     * once for each new stateVersion, because it records what it saw.
     */
    public static final boolean hasChanged() {
        if (trackChanges && seenStateVersion == stateVersion) {
            return false;
        }
        seenStateVersion = stateVersion;
        return true;
    }

    /**
     * Same rules as tryBuyCoins, applied to value 18.
     */
    private static boolean tryBuyGems(int coins, int cost) {
        int currentGems = SolitaireGame.getValue(18);
        if (money >= cost) {
            if (currentGems + coins <= 1000) {
                SolitaireHelper.setValue(18, currentGems + coins);
                money -= cost;
                SolitaireHelper.setValue(1210, money);
                CardGame.update();
                return true;
            }
        }
        return false;
    }

    /**
     * Acts in music states 0 and -2, the same states in which handleInput returns to returnScreen.
     */
    public static void flushIfPaused() {
        if (musicState == 0 || musicState == -2) {
            SolitaireHelper.runAction(2);
        }
    }

    /**
     * A fire press maps selections 1, 3, 4 and 5 to screens 1, 15, 6 and 0, each with sound 22. -1
     * does nothing, and any other selection calls GameCore.refresh().
     */
    private static void handleInput() {
        if (fireKeyDown) {
            switch (CardGame.getSelection()) {
                case -1:
                    break;
                case 1:
                    CardGame.openScreen(1, -1);
                    sendSignal(0, 22, 1, false);
                    break;
                case 3:
                    CardGame.openScreen(15, -1);
                    sendSignal(0, 22, 1, false);
                    break;
                case 4:
                    CardGame.openScreen(6, -1);
                    sendSignal(0, 22, 1, false);
                    break;
                case 5:
                    CardGame.openScreen(0, -1);
                    sendSignal(0, 22, 1, false);
                    break;
                default:
                    GameCore.refresh();
                    break;
            }
        }
        if (musicPlaying) {
            switch (musicState) {
                case 2:
                    SolitaireGame.setState(25, true, true);
                    break;
                case 0:
                case -2:
                    altLayout = false;
                    // Restores the saved key layout before going back to returnScreen.
                    activeKeys = keyOrder;
                    SolitaireGame.setState(returnScreen, true, false);
                    return;
                default:
                    break;
            }
        }
    }

    public static void paint2(Graphics g) {
        drawFrame(g, 31, 0, 0);
    }

    /**
     * Accepts only the codes 0, 4, 5, 6, 11 and 16.
     */
    public static final boolean isAllowedKey(int key) {
        return key == 0 || key == 11 || key == 4 || key == 5 || key == 6 || key == 16;
    }

    public static final void loadResources() {
        try {
            // 37 matches the number of chunks loaded below.
            Sprite.init(37);
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] data = null;
        String name = "/0";

        // read the packed resource table
        if (menuData == null) {
            InputStream tmp = resourceStream;
            resourceStream = openStream(name);
            menuData = new byte[readByte()][];
            for (int i = 0; i < menuData.length; ++i) {
                byte[] buff = new byte[readByte()];
                readFully(buff, 0, buff.length);
                menuData[i] = buff;
            }
            try {
                resourceStream.close();
            } catch (Exception ignored) {
            }
            resourceStream = tmp;
        }

        final int chunkCount = 37;
        optionFlags = new byte[chunkCount];
        // Every chunk starts disabled; only one that loads successfully is switched to 0.
        for (int i = 0; i < chunkCount; ++i)
            optionFlags[i] = 1;
        try {
            // load each sound chunk; short chunks stay disabled
            for (int i = 0; i < chunkCount; ++i) {
                // Empty chunks and chunks shorter than 20 bytes stay flagged and are never passed
                // to Sprite.load.
                if ((data = readChunk(i)).length != 0) {
                    byte[] buff;

                    buff = data;
                    if (data.length < 20)
                        optionFlags[i] = 1;
                    else {
                        optionFlags[i] = 0;
                        try {
                            Sprite.load(buff, lastByte, i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Set only when the whole loop finishes without throwing.
            initDone = true;
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // read last saved volume
        name = "sys";
        byte[] recordData;

        // The "sys" record counts only if it is exactly 2 bytes long; otherwise the defaults are 0
        // and a volume of 100.
        if ((recordData = readRecord(name)) != null && recordData.length == 2) {
            configBytes = recordData;
        } else {
            configBytes = new byte[2];
            configBytes[1] = 100;
        }

        // Starting lastVolume equal to soundLevel means updateVolume changes nothing until the
        // player's level differs.
        soundLevel = configBytes[1];
        lastVolume = soundLevel;
    }

    /**
     * Always plays on channel 0 with priority 7; channelId is not used. Music that is playing (id
     * 23 and up) is never cut off. Without force, the same sound or any sound within 200 ticks of
     * the last is skipped: with lastSoundTime 1000 and tickCount 1150 the call does nothing.
     */
    private static void sendSignal(int channelId, int soundId, int duration, boolean force) {
        if (flagBytes != null && flagBytes[1] == 0) {
            if (isPlaying(0)) {
                int current;
                if (isMusic(current = Sprite.getCurrentSound(0)))
                    return;
                if (!force && (current == soundId || tickCount - lastSoundTime < 200))
                    return;
            }
            SolitaireGame.stopChannel(0);
            Sprite.play(0, soundId, duration, soundLevel, 7);
            lastSoundTime = tickCount;
        }
    }

    /**
     * Plays a sound on channel 0 with the given priority.
     *
     * @param soundId   id of sound from sound set
     * @param unused    not used
     * @param forcePlay true value means to play sound even if it played previously
     * @param priority  priority passed to the player
     */
    public static void sendSignalEx(int soundId, int unused, boolean forcePlay, int priority) {
        // Always passes 1 where sendSignal passes duration.
        int playChannel = 1;
        int code = soundId;

        if (flagBytes != null && flagBytes[1] == 0) {
            if (isPlaying(0)) {
                int current;
                // Unlike sendSignal, this also leaves sound 5 playing.
                if (isMusic(current = Sprite.getCurrentSound(0)) || current == 5)
                    return;
                if (!forcePlay && (current == code || tickCount - lastSoundTime < 200))
                    return;
            }
            SolitaireGame.stopChannel(0);
            Sprite.play(0, code, playChannel, soundLevel, priority);
            lastSoundTime = tickCount;
        }
    }

    /**
     * Copies the player's VolumeControl level into soundLevel, raised to at least 1 and lifted
     * from above 95 to 100 (97 becomes 100). Any exception, such as a player without that control,
     * leaves soundLevel as it was.
     */
    private static void updateVolume() {
        try {
            Controllable controllable;
            if ((controllable = Sprite.getPlayer(0)) == null) {
                return;
            }
            int level;
            if ((level = ((VolumeControl) controllable.getControl("VolumeControl")).getLevel()) < 1) {
                level = 1;
            }
            if (lastVolume != level) {
                lastVolume = level;
                if (level > 95) {
                    level = 100;
                } else if (level < 1) {
                    level = 1;
                }
                soundLevel = level;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Ids 23 and above count as music, and the play methods never interrupt them.
     */
    private static boolean isMusic(int soundId) {
        return soundId >= 23;
    }

    public static void send(int note, int unused) {
        sendSignal(0, note, 1, false);
    }

    /**
     * Always passes true for force, whatever its third argument is.
     */
    public static void sendForced(int note, int unused, boolean force) {
        sendSignal(0, note, 1, true);
    }

    /**
     * Gated by flagBytes[2] instead of flagBytes[1], plays with priority 0 and skips the 200-tick
     * spacing. It doesn't restart a note that is already playing.
     */
    public static void sendOnce(int note, int loops) {
        if (flagBytes != null) {
            if (flagBytes[2] == 0) {
                if (!isPlaying(0) || Sprite.getCurrentSound(0) != note) {
                    SolitaireGame.stopChannel(0);
                    Sprite.play(0, note, loops, soundLevel, 0);
                    // A zero-loop play is recorded as the pending action; any other loop count
                    // clears it.
                    pendingAction = loops == 0 ? note : -1;
                }
            }
        }
    }
}
