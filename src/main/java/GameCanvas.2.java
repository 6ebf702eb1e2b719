/*
 * Holds the game's shared state in static fields and drives a MIDP canvas. The constructor stores
 * the MIDlet and Display, builds two tables that map raw key codes to action numbers, and
 * allocates the store. initScreen then creates the key buffers, seeds the random source and queues
 * this Runnable with Display.callSerially. loadResources reads a block table from resource "/0",
 * marks each of 36 slots, hands large chunks to Cell.load, and restores the volume from the "sys"
 * record. The sound helpers gate playback on saveData flags, on what Cell is playing on channel 0,
 * and on a 200-tick spacing measured in frameTick.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all state is static, and instance is set by each constructor call, so the canvas
 * constructed last is the one other code reaches through instance.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static Cell[]   menus;
    public static boolean  needsRedraw;

    private static int[] indexTable;

    public static int[]   clipRect;
    public static int[]   costs;
    public static int[]   counts;
    public static int[]   prices;
    public static boolean loadingDone;
    public static String  currentText;

    public static int currentScreen;

    public static int betCount;
    public static int focusIndex2;
    public static int minColumn;
    public static int maxColumn;
    public static int difficulty;
    public static int bonus;
    public static int multiplier2;
    public static int cursor2;
    public static int cursorX2;
    public static int cursorY2;
    public static int frameDelay2;
    public static int bonus2;
    public static boolean counterDone;

    public static int   scrollStep;
    public static int   cursorX5;
    public static byte[] menuData;
    public static short[] levelRecords;
    private static boolean[] flags3;
    private static byte[] durations;
    private static byte[] recordData;

    private static byte[] imageBuffer;
    public static boolean initialized;

    private static int baseVolume;
    private static int lastPlayTime;
    public static int bestTime;

    public static int nextState;
    public static boolean stateChanged;
    private static int frameCountdown;
    public static boolean showHud;

    private static int maxHits;
    private static int capValue;

    public static long[] timers;
    public static long[] endTimes;

    public static boolean hasSaved;

    public static byte[][] levelLayouts;
    public static int pageSize;
    public static boolean musicPlaying;
    public static StringBuffer logBuffer;
    public static byte[] levelData;

    public static final int cellWidth;
    public static final int cellHeight;
    public static final byte[][] textTable;
    private static int[] order;

    public static int tileCount;
    public static short[][] animFrames;

    public static final short[] layoutEmpty;
    public static final short[] layoutPrimary;
    public static final short[] layoutSecondary;
    public static final short[] layoutTertiary;
    public static final short[] layoutQuaternary;

    public static Cell[] dialogs;

    public static int leftTouchId;
    public static int pendingCode;
    public static StringBuffer[] labels2;
    public static int focusIndex;
    public static int currentLevel;
    public static int gameMode;
    public static int maxSlots;
    public static String playerName;
    public static boolean musicOn;
    public static boolean bettingStarted;
    public static int currentSlot;

    private static int oldState;
    private static int oldMode;

    static int dragStartX;
    static int dragStartY;
    public static int lastTouchedRect;
    public static int candidateRect;
    public static int facing;
    public static boolean hasFocus;
    static int hitIndex;
    public static int hoverCol;
    public static int elapsed;
    private static int doubleClickDelay;

    public static int barWidth;
    public static int eventCount;
    public static int colCount;
    private static int minSpeed;
    public static int hpMax;

    public static int hpCurrent;
    public static int mpMax;
    private static int eventBase;
    public static int dropRate;
    public static int scanStart;

    public static byte offset;
    public static int attempts;
    public static int eventSrcPos;
    public static Calendar clock;
    static int dayLimit;
    private static int columnsPerRow;
    static final byte[] daysInMonth;
    static int[] dataOffsets;
    static int[][] levelTable;

    private static int scaledBase;
    static final int seedBase;
    static byte[] saveData;
    static byte[] menuFlags;
    private static int lastScreen;

    public static int coinCount2;
    public static int baseValue;
    private static String[] customTexts;
    public static int animTicks;

    private static int mode;

    static int exitCode;
    /**
     * These defaults are written again on the first initScreen call, so anything that changes them
     * before that call is overwritten.
     */
    private static int canvasWidth = 320;
    static int canvasHeight = 240;
    private static Display display;
    private static boolean running;
    private static MIDlet midlet;
    private long lastFrameTime;
    private static long startTime;
    static int frameTick;
    static GameCanvas instance;
    private static byte[] prevKeyState;
    private static byte[] keyState;
    // Keypad digits, '#', '*' and soft keys mapped to game actions
    private static Hashtable numericKeyMap;
    // Direction and fire keys mapped to game actions
    private static Hashtable navKeyMap;
    private static int bufferSize = 24;
    private static Random random;
    private static InputStream resourceStream;
    private static int bitOffset;
    private static byte[][] resourceBlocks;
    static final boolean debugEnabled;
    private static boolean offscreenEnabled;
    static int bufferMode;
    static int[][] bufferRegions;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    private static int offscreenWidth;
    private static int offscreenHeight;

    static {
        debugEnabled = false;
        offscreenEnabled = false;
        bufferMode = 0;
        bufferRegions = null;
        offscreenImage = null;
        offscreenGraphics = null;
        offscreenWidth = 0;
        offscreenHeight = 0;
        customTexts = new String[20];
        animTicks = 0;
        mode = 1;
        needsRedraw = true;
        indexTable = new int[4];
        clipRect = new int[4];
        costs = new int[4];
        counts = new int[4];
        prices = new int[4];
        loadingDone = false;
        currentText = "";
        minColumn = 1;
        // The chained assignment numbers the fields in sequence: maxColumn 2, difficulty 3, bonus
        // 4, multiplier2 5, cursor2 6, cursorX2 7 and cursorY2 8.
        cursorY2 = (cursorX2 = (cursor2 = (multiplier2 = (bonus = (difficulty = (maxColumn = 1 + 1) + 1) + 1) + 1) + 1) + 1) + 1;
        frameDelay2 = 12;
        counterDone = false;
        scrollStep = 10;
        cursorX5 = -1;
        levelRecords = new short[5];
        // flags3, durations and recordData each hold 37 entries and are indexed by a slot or sound
        // id, so ids passed to the sound helpers must lie in 0..36.
        flags3 = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false};
        durations = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 1, 1};
        recordData = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0};
        frameCountdown = -1;
        showHud = false;
        // 127 and 32767 are the largest byte and short values; capValue keeps the counter in
        // addCounter within a short.
        maxHits = 127;
        capValue = 32767;
        timers = new long[21];
        endTimes = new long[21];
        hasSaved = false;
        musicPlaying = false;
        cellWidth = Settings.getInt(0, 3);
        cellHeight = Settings.getInt(0, 1);
        textTable = new byte[][]{{8, 1, 5, 5, 1, 8}, {1, 1, 3, 3, 1, 1}, {5, 3, 4, 4, 3, 5}, {5, 3, 4, 4, 3, 5},
                {1, 1, 3, 3, 1, 1}, {8, 1, 5, 5, 1, 8}};
        order = new int[]{3, 1, 0, 5, 4, 6, 2, 7};
        tileCount = 9;
        layoutEmpty = new short[]{72, 52, 1, 0, 29, 13, 11, 14, 19, 25, 4, 18, 17, 20, 3, 34, -2, 6, 68, -2, 5, 62, -2, 1, 69,
                65};
        layoutPrimary = new short[]{-2, 4, 49, 63, 9, 16, 8, 67, 27, 26, 31, 36, 2};
        layoutSecondary = new short[]{-2, 4, 47, 54, 59, 2, 37, 38, 39, 40, 41, 42, 67};
        layoutTertiary = new short[]{-2, 3, 32, 60, 30, 10, 56, 57, 50, 51, 48, 5, 6, 15, 12, 24, 35, -2, 1, 74, 64};
        layoutQuaternary = new short[]{-2, 4, 44, 47, 9, 31, -2, 3, 46, -2, 3, 60, 32, 35, 30, -2, 1, 64};
        leftTouchId = -1;
        pendingCode = -1;
        focusIndex = -1;
        currentLevel = -1;
        maxSlots = 36;
        musicOn = true;
        bettingStarted = false;
        oldState = -1;
        oldMode = -1;
        dragStartX = -1;
        dragStartY = -1;
        lastTouchedRect = -1;
        candidateRect = -1;
        facing = 7;
        hasFocus = false;
        hitIndex = -1;
        hoverCol = -1;
        elapsed = 0;
        doubleClickDelay = 1000;
        barWidth = 150;
        eventCount = 7;
        colCount = 1;
        minSpeed = 2;
        hpMax = 6;
        hpCurrent = 7;
        mpMax = 8;
        eventBase = 5;
        dropRate = 6;
        scanStart = 11;
        offset = -50;
        attempts = 3;
        eventSrcPos = 8;
        dayLimit = 31;
        columnsPerRow = 3;
        daysInMonth = new byte[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        dataOffsets = new int[]{52, 59, 15};
        levelTable = new int[][]{{9, 10}, {16, 10}, {19, 10}, {3, 10}, {2, 10}, {12, 10}, {13, 10}, {14, 10}, {10, 10},
                {11, 3}, {30, 10}, {44, 10}, {22, 10}, {35, 10}, {43, 10}, {47, 10}, {48, 10}};
        // scrollStep was set to 10 above, so scaledBase is 10 and seedBase 1246; moving these
        // lines above that assignment would change both.
        scaledBase = scrollStep;
        seedBase = 1236 + scaledBase;
        lastScreen = 9;
    }

    /**
     * Both arguments are cast directly, so passing anything other than a MIDlet and a Display
     * throws ClassCastException.
     */
    public GameCanvas(Object midletObject, Object displayObject) {
        super();
        instance = this;
        // A negative exitCode is what lets the first initScreen call run its one-time setup.
        exitCode = -1;
        running = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        // enableFullScreen runs before the key maps are created, so it cannot look up keys
        // through them.
        enableFullScreen();
        navKeyMap = new Hashtable();
        numericKeyMap = new Hashtable();
        numericKeyMap.put(new Integer(48), new Integer(6));
        numericKeyMap.put(new Integer(49), new Integer(7));
        numericKeyMap.put(new Integer(50), new Integer(1));
        numericKeyMap.put(new Integer(51), new Integer(9));
        numericKeyMap.put(new Integer(52), new Integer(3));
        numericKeyMap.put(new Integer(53), new Integer(5));
        numericKeyMap.put(new Integer(54), new Integer(4));
        numericKeyMap.put(new Integer(55), new Integer(13));
        numericKeyMap.put(new Integer(56), new Integer(2));
        numericKeyMap.put(new Integer(57), new Integer(15));
        numericKeyMap.put(new Integer(35), new Integer(17));
        numericKeyMap.put(new Integer(42), new Integer(16));
        numericKeyMap.put(new Integer(-6), new Integer(18));
        numericKeyMap.put(new Integer(-7), new Integer(19));
        navKeyMap.put(new Integer(-5), new Integer(5));
        navKeyMap.put(new Integer(-1), new Integer(1));
        navKeyMap.put(new Integer(-2), new Integer(2));
        navKeyMap.put(new Integer(-3), new Integer(3));
        navKeyMap.put(new Integer(-4), new Integer(4));
        startTime = System.currentTimeMillis();
        // Frame timing starts from the construction moment, so the first frame interval is
        // measured from here.
        lastFrameTime = startTime;
        // levelTable has 17 rows, so the store is allocated with 17 entries.
        Store.allocate(levelTable.length);
    }

    /**
     * On the first call sets up the key buffers and the random source and
     * schedules the main loop on the display thread.
     */
    public final void initScreen() {
        GameCanvas self = this;
        // exitCode becomes 0 below, so this block runs only on the first call until something
        // makes exitCode negative again.
        if (exitCode < 0) {
            canvasWidth = 320;
            canvasHeight = 240;
            prevKeyState = new byte[bufferSize];
            keyState = new byte[bufferSize];

            long currentTimeMillis = System.currentTimeMillis();
            // An existing Random is reseeded rather than replaced, so holders of the same object
            // see the new sequence.
            if (random == null) {
                random = new Random(currentTimeMillis);
            } else {
                random.setSeed(currentTimeMillis);
            }

            exitCode = 0;
            // Without a Display nothing is queued, and the main loop does not start from here.
            if (display != null) {
                display.callSerially(self);
            }
        }

        // These assignments run on every call, so each call requests state 10 again, even when
        // setup is skipped.
        bestTime   = 10;
        nextState  = 10;
        stateChanged = true;
    }


    public static boolean containsCode(int code) {
        // The row bound is inclusive: with saveData[32] equal to 2, rows 0, 1 and 2 are scanned,
        // each over 8 columns. levelLayouts therefore needs saveData[32] + 1 rows of at least 8
        // entries, and a negative bound returns false at once.
        for (int row = 0; row <= saveData[32]; ++row) {
            for (int col = 0; col < 8; ++col) {
                if (code == levelLayouts[row][col]) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void addCounter(int amount) {
        // The counter grows only while the stored value is below betCount, and only once until
        // counterDone is cleared elsewhere.
        if (DataReader.readShort(469) < betCount && !counterDone) {
            short current = DataReader.readShort(469);
            int sum = current + amount;
            // Worked example: a stored 32000 plus 1000 gives 33000, which is capped to 32767.
            int capped = (sum > capValue) ? capValue : sum;

            Formatter.writeValue(469, capped);
            new StringBuffer().append("<- Counter is increased to ").append(capped);

            // The reward fires when the counter reaches betCount, or when the animFrames entry is
            // 1 and the capped value is still at most betCount. With betCount 100, a stored 90
            // plus 20 gives 110, so bonus2 takes focusIndex2 and the state is saved.
            if ((animFrames[currentScreen][cursorX2] == 1 && capped <= betCount)
                    || capped >= betCount) {
                new StringBuffer().append("<- Money are increased on ").append(focusIndex2).append("$");

                bonus2        = focusIndex2;
                Formatter.save(true);
            }
            counterDone = true;
        }
    }

    public static String formatTime(int seconds) {
        // Whole minutes use template 152 with only the minute count; for example, 120 seconds
        // gives "2".
        if (seconds % 60 == 0) {
            return DataReader.replace(getString2(152), playerName,
                    new StringBuffer().append("").append(seconds / 60).toString());
        }

        // Other times use template 153. The minutes are filled in first and the seconds below, so
        // 125 seconds gives minutes "2" and seconds "05".
        String label = DataReader.replace(getString2(153), playerName,
                new StringBuffer().append("").append(seconds / 60).toString());

        String name  = playerName;
        int secs     = seconds;

        // rem is never 0 on this path, so one-digit seconds always get a leading zero.
        int rem = secs % 60;
        String body = new StringBuffer().append("")
                .append(((rem < 10) && (rem != 0)) ? "0" : "")
                .append(rem)
                .toString();
        return DataReader.replace(label, name, body);
    }

    public static final void checkThresholds() {
        // Thresholds are checked only in mode 0.
        if (gameMode == 0) {
            int gap = coinCount2 - baseValue;

            // menuData holds two bytes per slot: slot 3 reads menuData[6] for award 1 and
            // menuData[7] for award 2. Each award is granted only when the matching Renderer value
            // is 0 or less and the gap is below the limit.
            if ((Renderer.getValue(14) <= 0) && (gap < menuData[currentSlot << 1])) {
                Formatter.award(1, false);
            }
            if ((Renderer.getValue(18) <= 0) && gap < menuData[(currentSlot << 1) + 1]) {
                Formatter.award(2, false);
            }
        }
    }

    /**
     * imageBuffer is null until loadResources runs. A slot holds 1 when its chunk was empty or
     * shorter than 20 bytes, or when the loop stopped before reaching it, and 0 once it was handed
     * to Cell.load.
     */
    public static boolean isLoaded(int id) {
        if (imageBuffer[id] == 0) {
            return true;
        }
        return false;
    }

    public static final void loadResources() {
        // A failure in Cell.prepare is printed and ignored, and loading continues.
        try {
            Cell.prepare(36);
        } catch (Exception ex) {
            Exception err = ex;
            ex.printStackTrace();
        }

        String path = "/0";
        // The block table is read only once. The current resourceStream is swapped for the "/0"
        // stream during the reads and restored afterwards, so any stream that was open before
        // resumes.
        if (resourceBlocks == null) {
            InputStream savedStream = resourceStream;
            resourceStream = openResource(path);

            // Layout: a block count, then for each block a length followed by that many bytes.
            int blockCount = readByte();
            resourceBlocks = new byte[blockCount][];
            for (int i = 0; i < blockCount; ++i) {
                int blockLength = readByte();
                resourceBlocks[i] = new byte[blockLength];
                readFully(resourceBlocks[i], 0, blockLength);
            }

            try {
                // A failure on close is ignored, because the blocks are already in memory.
                resourceStream.close();
            } catch (Exception ex) {
            }
            resourceStream = savedStream;
        }

        // Every slot starts at 1, so a slot that is skipped, or not reached after a failure,
        // reports 1 from isLoaded.
        imageBuffer = new byte[36];
        for (int i = 0; i < 36; ++i) {
            imageBuffer[i] = 1;
        }

        try {
            for (int i = 0; i < 36; ++i) {
                int id = i;
                byte[] bytes = decompressChunk(i);
                if (bytes.length == 0) {
                    continue;
                }
                // bitOffset is read after decompressChunk returns and passed to Cell.load as the
                // starting bit position for this chunk.
                int bitOff    = bitOffset;
                int slot      = i;
                int bitBase    = bitOff;
                byte[] copy   = bytes;
                if (bytes.length < 20) {
                    imageBuffer[slot] = 1;
                    continue;
                }
                // The slot is set to 0 before the load attempt, so a slot whose Cell.load throws
                // still reads 0.
                imageBuffer[slot] = 0;
                try {
                    Cell.load(copy, bitBase, slot, flags3[slot]);
                } catch (Exception ex) {
                    Exception err = ex;
                    ex.printStackTrace();
                }
            }

            // initialized becomes true only if the whole loop finishes without a Throwable
            // escaping.
            initialized = true;
        } catch (Throwable ex) {
            Throwable err = ex;
            ex.printStackTrace();
        }

        String sysName = "sys";
        byte[] sysBytes = loadRecord("sys");
        // The "sys" record is accepted only at exactly 2 bytes. In any other case menuFlags is
        // reset to {0, 100}, giving a volume of 100.
        if (sysBytes != null && sysBytes.length == 2) {
            menuFlags = sysBytes;
        } else {
            menuFlags = new byte[2];
            menuFlags[1] = 100;
        }
        baseVolume = menuFlags[1];
    }

    public static void playSound(int id, int group, boolean force, int priority) {
        int priorityCopy = priority;
        boolean forceCopy = force;
        int one = 1;
        int sound = id;
        int pad = 0;

        // Sound plays only when saveData exists and saveData[1] is 0.
        if (saveData == null || saveData[1] != 0) {
            return;
        }

        boolean active;
        if ((active = Cell.isPlaying(0))) {
            int state;
            // A clip on channel 0 whose id is 23 or above, or is exactly 5, is never interrupted,
            // even when force is set.
            if ((((state = Cell.getCurrent(0)) >= 23) ? true : false) || state == 5) {
                return;
            }
            // Without force, a repeat of the current clip is dropped, as is any request within 200
            // ticks of the last start. For example, lastPlayTime 1000 and frameTick 1150 give 150,
            // so the call returns.
            if (!forceCopy && (state == sound || (frameTick - lastPlayTime < 200))) {
                return;
            }
        }

        // Channel 0 is stopped before the new clip starts, and the clip uses the volume loaded
        // from the "sys" record.
        Renderer.stop(0);
        Cell.play(0, sound, one, baseVolume, priorityCopy);
        lastPlayTime = frameTick;
    }

    public static void notifyKey(int keyCode) {
        // Code 26 clears musicOn before the sound check, so it takes effect even when sound is
        // off.
        if (keyCode == 26) {
            musicOn = false;
        }
        if (saveData == null || saveData[1] != 0) {
            return;
        }
        // keyCode indexes durations and recordData, so it must lie in 0..36.
        Renderer.play(0, keyCode, durations[keyCode], recordData[keyCode]);
    }

    public static void playSoundQuiet(int id, int group, boolean force) {
        int  flag    = 1;
        int  key     = id;
        int  pad     = 0;

        if (saveData == null || saveData[1] != 0) {
            return;
        }

        boolean active;
        if ((active = Cell.isPlaying(0))) {
            int state;
            if ((((state = Cell.getCurrent(0)) >= 23) ? true : false)) {
                return;
            }
            // Since flag is 1, a clip already playing blocks this call only when its id is 23 or
            // above; otherwise the new one starts without stopping channel 0.
            if ((flag == 0) && (state == key || (frameTick - lastPlayTime < 200))) {
                return;
            }
        }

        Renderer.play(0, key, durations[key], recordData[key]);
        lastPlayTime = frameTick;
    }

    public static void sendKeyIfIdle(int keyCode, int extra) {
        int copyExtra  = extra;
        int key        = keyCode;
        int pad        = 0;

        // This helper checks saveData[2], unlike the other sound helpers, which check saveData[1].
        if (saveData == null || saveData[2] != 0) {
            return;
        }
        boolean active;
        // The sound restarts unless channel 0 is already playing this same id, so an idle channel
        // or a different clip always leads to a new play.
        if (!(active = Cell.isPlaying(0)) || Cell.getCurrent(0) != key) {
            Renderer.play(0, key, durations[key], recordData[key]);
        }
    }

}
