/*
 * Keeps the game's shared state in static fields on a J2ME Canvas and provides helpers for big-
 * and little-endian byte encoding, the challenge lifecycle, a message queue, paged text, mode
 * selection, an item banner, page arrows and level icons. A challenge runs in this order:
 * pickChallenge loads one slot's record from challengeData into the challenge fields and builds
 * challengeText, it is then timed by drawChallengeTimer, and finishChallenge decides the result
 * and sets state 3. saveChallenge and loadChallenge carry the same fields through Data and Utils
 * in one fixed order. On-screen messages live in parallel arrays of 20 entries, with messageIndex
 * as the write position. All methods share the static fields, so buffers such as usedSlots,
 * freeSlots and stakeTable must exist before the methods that index them are called.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field and method is static, so all code touches the same single copy of the state whatever
 * the instance.
 */
public final class GameState extends Canvas implements Runnable {
    public static Sprite[] sprites;
    public static Resource[] resources;
    private static int[] layoutTable;
    private static int[] offsetTable;
    private static int[] valueTable;
    private static int[] indexTable;
    public static int stage;
    public static int offsetX;
    public static int keyState;
    public static int nextState;
    public static boolean paused;
    public static int subMode;
    public static int gameType;
    public static long playTime;
    public static int moveCount;
    public static int scrollY;
    public static int screen;
    public static int displayX;
    public static int displayY;
    /**
     * Indexed by resource id; a value of 1 tells showExitScreen the resource is already loaded, so
     * it skips Resource.load.
     */
    private static byte[] loadedFlags;
    private static int defaultOption;
    public static int pendingAction;
    public static int activeScreen;
    public static int helpScroll;
    public static int[] extraValues;
    public static int viewX;
    public static int viewY;
    public static int difficulty;
    public static boolean restorePending;
    static int touchX;
    static int touchY;
    public static int frameIndex;
    public static boolean[] unlocked;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    public static int cellWidth;
    public static int cellHeight;
    public static int gridColumns;
    public static int gridRows;
    public static int gridLeft;
    public static int gridTop;
    public static int cellGap;
    public static int cursorColumn;
    public static int cursorRow;
    public static int selectedCell;
    public static int hoverCell;
    public static int dragX;
    public static int dragY;
    public static boolean soundEnabled;
    public static int targetLevel;
    public static int pageIndex;
    public static int scoreTotal;
    static int animTick;
    public static int originX;
    public static int originY;
    public static byte[] scoreBytes;
    public static int areaX;
    public static int areaY;
    public static int areaWidth;
    public static int areaHeight;
    public static int level;
    public static byte[] saveBytes;
    public static final byte[][] hintBits;
    public static byte[] configBytes;
    public static int lastKey;
    public static int modeIndex;
    public static int selectedMode;
    public static boolean selectConfirmed;
    public static boolean stopOnSelect;
    public static short[] challengeStats;
    public static byte[] keyBuffer;
    public static String placeholderToken;
    public static boolean forceSuccess;
    public static int challengeSet;
    static boolean bannerBlocked;
    static boolean celebrationDone;
    public static byte regionCode;
    public static Calendar calendar;
    public static boolean skipIntro;
    public static int[] keyTimes;
    public static short recordVersion;
    /**
     * Index 26 is set by startCelebration, index 29 caps which level icons are open, and six bytes
     * from index 1204 hold the used-slot flags that pickChallenge copies into usedSlots.
     */
    static byte[] settings;
    /**
     * Saved under the key "sys"; byte 0 marks that the exit text has been shown once, and byte 1
     * can take defaultOption.
     */
    static byte[] systemRecord;
    public static int bonusCount;
    private static int bonusStage;
    public static int challengeState;
    public static int challengeSlot;
    public static int challengeType;
    public static int challengeTarget;
    /**
     * Duration and deadline are held in milliseconds in memory but saved as whole seconds.
     */
    public static long challengeDuration;
    public static long challengeDeadline;
    private static int levelLimit;
    public static int startLevel;
    public static long challengeStart;
    public static boolean challengeAccepted;
    public static boolean challengeWon;
    public static String challengeText;
    public static int challengeResult;
    public static byte[] challengeData;
    /**
     * Rows are indexed by challengeType * 6 + challengeSet and columns by difficulty * 2, as read
     * in getStake.
     */
    public static int[][] stakeTable;
    /**
     * Holds 1 for each slot already taken; must be allocated before pickChallenge runs, and is set
     * to null by clearChallengeSlots.
     */
    private static byte[] usedSlots;
    /**
     * Scratch list of free slot indices, rebuilt on each attempt in pickChallenge.
     */
    private static byte[] freeSlots;
    public static String resultText;
    public static boolean quickExit;
    private static int lastFireFrame;
    public static boolean firePressed;
    /**
     * Parallel arrays of 20 entries, one index per message; the Copy arrays keep the starting
     * position given to addMessage.
     */
    public static String[] messages;
    public static short[] msgX;
    public static byte[] msgType;
    public static short[] msgXCopy;
    public static short[] msgY;
    public static short[] msgYCopy;
    public static short[] msgAlpha;
    public static boolean[] msgExpired;
    public static boolean highlight;
    /**
     * Next slot for addMessage to write; it wraps from 19 back to 0.
     */
    public static int messageIndex;
    public static boolean skipModeInfo;
    public static int bodyText;
    public static int titleText;
    private static int pageCount;
    private static String[] pages;
    private static int page;
    public static int returnState;
    private static boolean bannerVisible;
    private static int bannerX;
    private static int bannerSpeed;
    private static int bannerIcon;
    public static int bannerItem;
    public static int currentPage;
    public static int money;
    public static int reservedMoney;
    public static int arrowBaseX;
    public static int arrowY;
    public static int arrowOffset;
    public static int scrollMax;
    public static int arrowShift;
    public static boolean[] arrowVisible;
    public static int titleTextId;
    public static int titleVariant;
    /**
     * Cursor pair for the little-endian helpers; each read or write moves stateOffset forward by
     * the bytes it handles.
     */
    private static byte[] stateBuffer;
    private static int stateOffset;
    /**
     * Scratch values filled by readElement and stored back by writeElement.
     */
    static int elementX;
    static int elementY;
    static int elementFrame;
    static int elementState;
    public static Graphics screenGraphics = null;
    static int frameCounter;
    private static byte[] menuFlags;
    /**
     * Number of menuFlags entries that openSelectedEntry scans, from the last one down.
     */
    private static int menuEntryCount = 24;

    // Big-endian 32-bit read
    public static int readInt(byte[] data, int offset) {
        // Each byte is masked with 0xff so it is not sign-extended; bytes 00 00 01 FF give 511.
        // offset is a local copy, so the caller's index does not move.
        return (0xff & data[offset++]) << 24 | (0xff & data[offset++]) << 16 | (0xff & data[offset++]) << 8 | 0xff & data[offset];
    }

    public static short readShort(byte[] data, int offset) {
        // The cast to short keeps the sign, so bytes FF FE give -2, not 65534.
        return (short) ((0xff & data[offset]) << 8 | 0xff & data[offset + 1]);
    }

    public static byte readByte(byte[] data, int offset) {
        return data[offset];
    }

    // Big-endian 32-bit write
    public static void writeInt(byte[] data, int offset, int value) {
        // Stores the high byte first, so 0x01020304 becomes 01 02 03 04; the byte cast drops all
        // but the low eight bits of each shift.
        data[offset++] = (byte) (value >>> 24);
        data[offset++] = (byte) (value >>> 16);
        data[offset++] = (byte) (value >>> 8);
        data[offset] = (byte) value;
    }

    // Little-endian 32-bit write
    public static void writeIntLE(byte[] data, int offset, int value) {
        // Stores the low byte first, so 0x01020304 becomes 04 03 02 01; using >> or >>> gives the
        // same byte after the cast.
        data[offset++] = (byte) value;
        data[offset++] = (byte) (value >> 8);
        data[offset++] = (byte) (value >> 16);
        data[offset] = (byte) (value >>> 24);
    }

    public static void writeShort(byte[] data, int offset, int value) {
        // Only the low 16 bits are kept, high byte first; 0x12345 stores 23 45.
        data[offset] = (byte) (value >>> 8);
        data[offset + 1] = (byte) value;
    }

    static void writeByte(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
    }

    public static final void saveSystem() {
        // When either settings byte 1 or 2 is zero, defaultOption overwrites byte 1 of the record;
        // otherwise byte 1 is saved as it stands.
        if (settings[1] == 0 || settings[2] == 0) {
            systemRecord[1] = (byte) defaultOption;
        }
        save("sys", systemRecord);
    }

    public static void saveChallenge() {
        // The write order here must match loadChallenge exactly, because the stream has no field
        // tags.
        Data.writeShort(challengeState);
        Data.writeShort(challengeSlot);
        Data.writeShort(challengeType);
        Data.writeShort(challengeTarget);
        // Milliseconds are cut to whole seconds, so 90500 ms is stored as 90 and reloads as 90000.
        Data.writeInt((int) (challengeDuration / 1000L));
        Data.writeInt((int) (challengeDeadline / 1000L));
        Data.writeShort(levelLimit);
        Data.writeShort(startLevel);
        Data.writeInt((int) (challengeStart / 1000L));
        Utils.writeBoolean(challengeAccepted);
        Utils.writeBoolean(challengeWon);
        Data.writeInt(challengeResult);
        Utils.writeBytes(challengeData);
        int[][] table;
        // The table is written as a row count and then each row's length and ints; -1 marks a
        // table or row that is null or empty.
        if ((table = stakeTable) != null && table.length != 0) {
            Data.writeShort(table.length);
            for (int row = 0; row < table.length; row++) {
                int[] values;
                if ((values = table[row]) != null && values.length != 0) {
                    Data.writeShort(values.length);
                    for (int col = 0; col < values.length; col++) {
                        Data.writeInt(values[col]);
                    }
                } else {
                    // An empty row is written as -1 too, so it comes back from loadChallenge as
                    // null, not as an empty array.
                    Data.writeShort(-1);
                }
            }
        } else {
            Data.writeShort(-1);
        }
        Utils.writeShorts(challengeStats);
    }

    public static void loadChallenge() {
        // Reads the fields back in the order saveChallenge wrote them.
        challengeState = Data.readShort();
        challengeSlot = Data.readShort();
        challengeType = Data.readShort();
        challengeTarget = Data.readShort();
        // Stored seconds are turned back into milliseconds.
        challengeDuration = Data.readInt() * 1000;
        challengeDeadline = Data.readInt() * 1000;
        levelLimit = Data.readShort();
        startLevel = Data.readShort();
        challengeStart = Data.readInt() * 1000;
        challengeAccepted = Utils.readBoolean();
        challengeWon = Utils.readBoolean();
        challengeResult = Data.readInt();
        challengeData = Utils.readBytes();
        short rowCount;
        int[][] table;
        // A row count of -1 leaves stakeTable null, which getStake cannot index.
        if ((rowCount = Data.readShort()) == -1) {
            table = null;
        } else {
            int[][] rows = new int[rowCount][];
            for (int row = 0; row < rowCount; row++) {
                int index = row;
                short valueCount;
                int[] values;
                // A row length of -1 gives a null row.
                if ((valueCount = Data.readShort()) == -1) {
                    values = null;
                } else {
                    int[] read = new int[valueCount];
                    for (int col = 0; col < valueCount; col++) {
                        read[col] = Data.readInt();
                    }
                    values = read;
                }
                rows[index] = values;
            }
            table = rows;
        }
        stakeTable = table;
        challengeStats = Support.readShorts();
    }

    public static void clearChallengeSlots() {
        usedSlots = null;
        freeSlots = null;
    }

    // Picks a random unused challenge slot, retrying up to six times
    public static void pickChallenge() {
        // On each attempt one random free slot is marked used and its record is loaded; the loop
        // repeats while the level is over the slot's limit or the deadline is not later than
        // playTime.
        int attempts = 0;
        do {
            if (++attempts > 6) {
                challengeState = -1;
                return;
            }
            // Game type 11 uses 4 slots; every other type uses 6.
            int slotCount = gameType == 11 ? 4 : 6;
            int freeCount = 0;
            for (int slot = 0; slot < slotCount; slot++) {
                if (usedSlots[slot] == 0) {
                    freeSlots[freeCount++] = (byte) slot;
                }
            }
            byte chosen;
            // When every slot is used, the flags in settings from 1204 are cleared and copied into
            // usedSlots so a later call can start over, but this call ends with state -1.
            if (freeCount == 0) {
                int count = slotCount;
                for (int slot = 0; slot < count; slot++) {
                    settings[slot + 1204] = 0;
                }
                System.arraycopy(settings, 1204, usedSlots, 0, count);
                chosen = -1;
            } else {
                // The result indexes freeSlots, so randomRange must return a value below freeCount
                // here.
                chosen = freeSlots[randomRange(0, freeCount)];
            }
            challengeSlot = chosen;
            if (chosen == -1) {
                challengeState = -1;
                return;
            }
            usedSlots[challengeSlot] = 1;
            // Each record is five shorts, or 10 bytes, so slot 3 starts at byte 30.
            int offset = challengeSlot * 10;
            Data.setBuffer(challengeData, offset);
            challengeType = Data.readShort();
            challengeTarget = Data.readShort();
            challengeDuration = Data.readShort() * 1000;
            // The deadline gets a random shift from randomRange(-10, 21) seconds before it is
            // turned into milliseconds.
            challengeDeadline = (Data.readShort() + randomRange(-10, 21)) * 1000;
            levelLimit = Data.readShort();
        } while (!isWithinLevelLimit() || (challengeDeadline > playTime ? 1 : 0) == 0);
        int type = challengeType;
        // Text id is 427 plus the type. Type 1 fills the token with the duration in minutes; type
        // 2 fills it first with the target and then with the duration in seconds, so target 5 and
        // 120000 ms give "5" and "120".
        String text = getText(type + 427);
        switch (type) {
            case 1:
                text = Utils.replaceToken(text, placeholderToken, new StringBuffer().append("").append(challengeDuration / 60000L).toString());
                break;
            case 2:
                {
                    String partial;
                    text = Utils.replaceToken(partial = Utils.replaceToken(text, placeholderToken, new StringBuffer().append("").append(challengeTarget).toString()), placeholderToken,
                            new StringBuffer().append("").append(challengeDuration / 1000L).toString());
                    break;
                }
            default:
                break;
        }
        String fullText;
        // A second line, from text 432, adds the formatted stake and reward.
        challengeText = fullText = new StringBuffer().append(text).append("\n")
                .append(Utils.replaceToken(Utils.replaceToken(getText(432), placeholderToken, Support.formatNumber(getStake(), true)), placeholderToken, Support.formatNumber(Utils.getReward(), true))).toString();
        // The challenge is offered (state 0) only when the stake can be paid; otherwise the state
        // is -1.
        challengeState = canPayStake() ? 0 : -1;
        challengeAccepted = false;
        challengeWon = false;
        challengeResult = 0;
    }

    public static void cancelChallenge() {
        clearChallengeSlots();
        challengeState = -1;
        challengeAccepted = false;
        challengeWon = false;
        challengeResult = 0;
    }

    public static boolean canPayStake() {
        // The free money must be strictly larger than the stake: money 100, reserved 20 and stake
        // 80 give 80 > 80, which is false.
        if (money - reservedMoney > getStake()) {
            return true;
        }
        return false;
    }

    public static boolean isWithinLevelLimit() {
        // A limit of -1 means no limit; otherwise levels up to and including the limit pass.
        if (levelLimit == -1) {
            return true;
        }
        if (level <= levelLimit) {
            return true;
        }
        return false;
    }

    public static boolean isSpecialScreen() {
        if (screen != 62 && screen != 63 && screen != 82) {
            return false;
        }
        return true;
    }

    public static void drawChallengeTimer(Graphics graphics) {
        // Only drawn while the challenge is running (state 2) and its type is timed (1 or 2).
        // Positions come from layout 37, elements 0 and 2, shifted 22 px down.
        if (challengeState == 2 && (challengeType == 1 || challengeType == 2)) {
            readElement(37, 0);
            int iconX = elementX;
            int iconY = elementY + 22;
            sprites[10].drawFrame(graphics, 1, iconX, iconY, 0);
            readElement(37, 2);
            int timeX = elementX;
            int timeY = elementY + 22;
            sprites[1].setPalette(0);
            // Seconds left = (start + duration - playTime) / 1000; start 10000, duration 60000 and
            // playTime 25000 give 45.
            sprites[1].drawString(graphics, Data.formatTime((int) ((challengeStart + challengeDuration - playTime) / 1000L), true), timeX, timeY, 3);
        }
    }

    public static void checkBonus() {
        // A bonus counts only when the challenge was won, the current stage is bonusStage, and
        // Effects reports it is ready.
        if (challengeWon && stage == bonusStage && Effects.isReady()) {
            bonusCount++;
        }
    }

    public static void finishChallenge() {
        challengeAccepted = false;
        // Only a running challenge is scored; in every case the state becomes 3.
        if (challengeState == 2) {
            switch (challengeType) {
                case 0:
                    // Type 0 needs the target level, type 1 also needs it within the duration, and
                    // type 2 needs at least challengeTarget levels gained within the duration.
                    // Types 3 and 4 keep the earlier challengeWon value and also need the target
                    // level.
                    challengeWon = level == targetLevel;
                    break;
                case 1:
                    challengeWon = level == targetLevel && playTime - challengeStart <= challengeDuration;
                    break;
                case 2:
                    challengeWon = level - startLevel >= challengeTarget && playTime - challengeStart <= challengeDuration;
                    break;
                case 3:
                case 4:
                    challengeWon = challengeWon && level == targetLevel;
                    break;
                default:
                    break;
            }
            // forceSuccess makes one finish a win and is then cleared.
            if (forceSuccess) {
                challengeWon = true;
                forceSuccess = false;
            }
            // challengeWon must be final before this point, because checkBonus and
            // getChallengeResult both read it.
            checkBonus();
            challengeResult = getChallengeResult();
            resultText = getText(challengeWon ? 433 : 434);
            if (!challengeWon) {
                int count = 1;
                playSound(0, 13, 1, false);
            }
        } else {
            resultText = null;
        }
        challengeState = 3;
    }

    public static int getChallengeResult() {
        // A win pays the reward; a loss gives the stake as a negative amount.
        if (challengeWon) {
            return Utils.getReward();
        }
        return -getStake();
    }

    public static final int getStake() {
        // Type 2, set 1 and difficulty 3 read row 13, column 6.
        return stakeTable[challengeType * 6 + challengeSet][difficulty << 1];
    }

    public static final void showExitScreen() {
        // All resources are released first, so the quick-exit path has to reload resource 27 if
        // its flag does not show it loaded.
        Resource.releaseAll();
        pendingAction = -1;
        if (quickExit) {
            int resourceId = 27;
            if ((loadedFlags[27] == 1 ? 1 : 0) == 0) {
                try {
                    Resource.load(27);
                } catch (Exception exception) {
                    Exception error = exception;
                    exception.printStackTrace();
                }
            }
            Popup.open();
            return;
        }
        // The flag is saved the first time only, so later exits just show text 72.
        if (systemRecord[0] == 0) {
            systemRecord[0] = 1;
            saveSystem();
        }
        Popup.showText(getText(72), 0);
    }

    public static final void clearQuickExit() {
        quickExit = false;
    }

    // Opens the entry for the last flagged menu item
    private static void openSelectedEntry() {
        // An entry counts as flagged when its byte is negative; the scan goes from index 23 down,
        // so the highest flagged index wins.
        int offset = 0;
        int target = 0;
        int index = menuEntryCount;
        int selected;
        while (true) {
            if (--index < 0) {
                selected = -1;
                break;
            }
            if (menuFlags[index] < 0) {
                selected = index;
                break;
            }
        }
        int entry = selected;
        // Pairs of entries share a target. When nothing matches, or no entry is flagged, target
        // stays 0 and is still passed to Popup.select.
        switch (selected) {
            case 1:
            case 8:
                target = 21;
                break;
            case 2:
            case 14:
                target = 32;
                break;
            case 3:
            case 10:
                target = 23;
                break;
            case 4:
            case 12:
                target = 24;
                break;
            case 5:
            case 18:
                target = 25;
                break;
            case 19:
                target = 26;
                break;
            default:
                break;
        }
        boolean opened;
        // Only when the popup accepts the choice does the state change to 13 and a pending restore
        // run once.
        if (opened = Popup.select(target)) {
            Data.changeState(13, true, true);
            if (restorePending) {
                Utils.restoreState();
                restorePending = false;
            }
        }
    }

    public static final void drawPopup(Graphics graphics) {
        Popup.draw(graphics);
    }

    public static final int getPageArrows(int index, int count) {
        // The result depends only on pageIndex and count: 4 on the first page, 8 on the last and 1
        // otherwise; when there is a single page the first-page check wins.
        int arrows = 1;
        if (pageIndex == 0) {
            arrows = 4;
        } else if (pageIndex == count - 1) {
            arrows = 8;
        }
        return arrows;
    }

    // A fire press counts only after more than 13 frames since the previous one
    private static void updateFirePress() {
        // Every press moves lastFireFrame, even one that does not count. A press at frame 110
        // after one at 100 is dropped, and one at 124 then counts because the gap is 14.
        if (isKeyPressed(5)) {
            if (frameCounter - lastFireFrame > 13) {
                lastFireFrame = frameCounter;
                firePressed = true;
                return;
            }
            lastFireFrame = frameCounter;
        }
        firePressed = false;
    }

    public static void clearHighlight() {
        highlight = false;
    }

    public static final void addMessage(String text, int x, int y, int type, int offset, boolean persistent) {
        // Overwrites whatever is at messageIndex, so the 21st message replaces slot 0. Alpha
        // starts fully opaque.
        messages[messageIndex] = text;
        msgX[messageIndex] = msgXCopy[messageIndex] = (short) x;
        msgY[messageIndex] = msgYCopy[messageIndex] = (short) y;
        msgType[messageIndex] = (byte) type;
        msgAlpha[messageIndex] = 255;
        msgExpired[messageIndex] = false;
        // The write position advances and wraps at 20.
        messageIndex = ++messageIndex % 20;
    }

    public static final void removeMessage(int index) {
        // Shifts every later entry down one place; slot 19 keeps its old contents, and the write
        // position moves back, wrapping from 0 to 19.
        for (int i = index; i < 19; i++) {
            messages[i] = messages[i + 1];
            msgX[i] = msgX[i + 1];
            msgXCopy[i] = msgXCopy[i + 1];
            msgY[i] = msgY[i + 1];
            msgYCopy[i] = msgYCopy[i + 1];
            msgAlpha[i] = msgAlpha[i + 1];
            msgExpired[i] = msgExpired[i + 1];
            msgType[i] = msgType[i + 1];
        }
        if (--messageIndex < 0) {
            messageIndex = 19;
        }
    }

    public static void resetHelpScreen() {
        initHelpScreen();
        helpScroll = 0;
    }

    private static void updatePagedText() {
        updateTextScreen();
        // Key 19 closes the screen. Keys 3 and 4 step back or forward with wrap-around, reload the
        // page text and play a sound.
        if (lastKey == 19) {
            Support.close(true, true);
            return;
        }
        if (isKeyPressed(3)) {
            if (page > 0) {
                page--;
            } else {
                page = pageCount - 1;
            }
            setText(pages[page], 9, 3);
            int count = 1;
            playSound(0, 9, 1, false);
            return;
        }
        if (isKeyPressed(4)) {
            if (page < pageCount - 1) {
                page++;
            } else {
                page = 0;
            }
            setText(pages[page], 9, 3);
            int count = 1;
            playSound(0, 9, 1, false);
        }
    }

    public static void drawPagedText(Graphics graphics) {
        drawTextScreen(graphics);
        // The indicator is drawn only for more than one page: for example "2/5" at x 88, between
        // arrows at 68 and 108.
        if (pageCount > 1) {
            sprites[19].drawFrame(screenGraphics, 0, 68, 195, 0);
            sprites[19].drawFrame(screenGraphics, 2, 108, 195, 0);
            String label = new StringBuffer().append("").append(page + 1).append("/").append(pageCount).toString();
            sprites[1].drawString(screenGraphics, label, 88, 195, 3);
        }
    }

    private static int countPages(String text, String separator) {
        // Counts matches of the two-character separator from position 1 up to length - 3; the page
        // count is the matches plus one, so "ab||cd" with "||" gives 2.
        int count = 1;
        for (int pos = 1; pos < text.length() - 2; pos++) {
            if (text.substring(pos, pos + 2).compareTo(separator) == 0) {
                count++;
            }
        }
        return count;
    }

    // Splits the text at each separator, trimming trailing line breaks from every page
    private static void splitPages(String text, String separator) {
        // Needs pageCount from countPages with the same separator. For "ab||cd", page 0 is "ab",
        // and page 1 starts at the separator itself, giving "||cd".
        pages = new String[pageCount];
        int found = 1;
        int start = 0;
        for (int pos = 1; pos < text.length() - 2; pos++) {
            // Once the last page is reached, the rest of the text becomes that page.
            if (found == pageCount) {
                pages[found - 1] = text.substring(start);
                break;
            }
            if (text.substring(pos, pos + 2).compareTo(separator) == 0) {
                int end;
                // Trailing line breaks before the separator are dropped, but trimming never goes
                // below index 2.
                for (end = pos; end > 2 && text.charAt(end - 1) == '\n'; end--) {}
                pages[found - 1] = text.substring(start, end);
                found++;
                start = pos;
            }
        }
        // With no separator found, the whole text is the single page.
        if (found == 1) {
            pages[0] = text;
        }
    }

    public static void startMenu() {
        initMenu();
    }

    private static void openModeSelect() {
        int state;
        // skipModeInfo goes straight to state 32; otherwise the title and body ids follow
        // modeIndex and state 47 shows them.
        if (skipModeInfo) {
            state = 32;
        } else {
            titleText = 544 + modeIndex;
            bodyText = 566 + modeIndex;
            state = 47;
        }
        transition(22, state);
    }

    private static void updateShopScreen() {
        processShopInput();
    }

    public static void drawMainScreen(Graphics graphics) {
        drawLayout(graphics, 5, 0, 0);
    }

    public static void selectFirstMode() {
        if (isUnlocked(0)) {
            selectMode(0);
        }
    }

    private static void handleModeSelection() {
        // A running preview stops when stopOnSelect is set and the selection is negative or
        // locked.
        if (stopOnSelect && Utils.getPreviewId() != -1 && (selectedMode < 0 || !isUnlocked(selectedMode))) {
            Support.stopPreview();
        }
        if (selectConfirmed) {
            // -2 returns to returnState. 0 shows the info text for gameType, unless it came from
            // state 49 with skipIntro set, in which case nothing changes. 1 uses fixed text ids,
            // and other values show a notice.
            switch (selectedMode) {
                case -2:
                    Data.changeState(returnState, true, true);
                    return;
                case 0:
                    if (returnState == 49 && skipIntro) {
                        break;
                    }
                    titleText = 544 + gameType;
                    bodyText = 566 + gameType;
                    Data.changeState(47, true, true);
                    return;
                case 1:
                    titleText = 109;
                    bodyText = 677;
                    Data.changeState(47, true, true);
                    return;
                default:
                    Utils.showMessage("Coming soon...", 26, true, true, -1);
                    break;
            }
        }
    }

    public static void drawModeScreen(Graphics graphics) {
        drawLayout(graphics, 36, 0, 0);
    }

    public static final void showFailure() {
        int count = 1;
        playSound(0, 13, 1, false);
        Utils.showScreen(4, false, false);
    }

    public static final int getResourceValue() {
        return resources[14].getValue();
    }

    public static void hideBanner(boolean immediately) {
        // Hiding without delay clears the banner now; otherwise speed +10 makes updateBanner slide
        // it right until it passes 177.
        if (immediately) {
            bannerVisible = false;
            return;
        }
        bannerSpeed = 10;
    }

    // Slides the item banner in from x 177 to 158 and back out
    public static void updateBanner() {
        // A banner appears only on screen 64, with an available item that is not blocked; the call
        // that starts it does not move it.
        if (!bannerVisible && screen == 64 && bannerItem != -1 && !bannerBlocked) {
            int item;
            if ((item = bannerItem) != -1 && Utils.isAvailable(item)) {
                bannerIcon = Effects.getIconFrame(item);
                bannerVisible = true;
                bannerX = 177;
                bannerSpeed = -10;
            }
            return;
        }
        if (bannerVisible) {
            // Leaving active screen 32 hides the banner at once.
            if (activeScreen != 32) {
                hideBanner(true);
            }
            // Sliding in goes 177, 167, 157 and stops at 157 with speed 0. After hideBanner(false)
            // it goes 167, 177, 187, and 187 hides it.
            if ((bannerX += bannerSpeed) <= 158) {
                bannerSpeed = 0;
                return;
            }
            if (bannerX > 177) {
                bannerVisible = false;
            }
        }
    }

    public static void drawBanner(Graphics graphics) {
        if (bannerVisible) {
            // The background frame 54 is drawn first, then the item icon at the same point.
            sprites[61].drawFrame(graphics, 54, bannerX, 170, 0);
            sprites[61].drawFrame(graphics, bannerIcon, bannerX, 170, 0);
        }
    }

    public static final void updatePageArrows() {
        // The left arrow shows past the first page and the right arrow before page scrollMax - 1;
        // each moves 10 px outward, and an unneeded arrow is hidden through arrowVisible.
        if (currentPage > 0) {
            Effects.setArrow(0, arrowBaseX - arrowShift, arrowY, arrowBaseX - arrowShift - 10, arrowY, -2, 0, 13, 6);
        } else {
            arrowVisible[0] = false;
        }
        if (currentPage < scrollMax - 1) {
            Effects.setArrow(1, arrowBaseX + arrowOffset, arrowY, arrowBaseX + arrowOffset + 10, arrowY, 2, 0, 13, 7);
            return;
        }
        arrowVisible[1] = false;
    }

    public static void resetSession() {
        playTime = 0L;
        moveCount = 0;
        level = 0;
    }

    public static void selectTitleText() {
        // Variants 1 to 4 map to ids spaced 6 apart; any other value leaves titleTextId unchanged.
        switch (titleVariant) {
            case 1:
                titleTextId = 403;
                return;
            case 2:
                titleTextId = 409;
                return;
            case 3:
                titleTextId = 415;
                return;
            case 4:
                titleTextId = 421;
                break;
            default:
                break;
        }
    }

    public static void updateLevelIcons(int selected, int progress, boolean nextOpen) {
        // Money goes into element 10 of layout 6; the six icons are elements 3 to 8, and each is
        // read, changed and written back in that order.
        setElementText(6, 10, Support.formatNumber(money, true), 1);
        Data.refreshLayout();
        for (int index = 0; index < 6; index++) {
            readElement(6, index + 3);
            if (index == selected) {
                // The frame is index * 4 plus a stage from 0 to 3; the selected icon uses progress
                // capped at 3.
                elementFrame = (index << 2) + (progress < 4 ? progress : 3);
                elementState = 0;
            } else if (!nextOpen && index == selected + 1 || index > settings[29]) {
                elementFrame = index << 2;
                elementState = 1;
            } else {
                int levelProgress = getProgress(index);
                // Other icons use half their progress, capped at 3; index 2 with progress 5 gives
                // frame 10.
                elementFrame = (index << 2) + (levelProgress < 8 ? levelProgress >> 1 : 3);
                elementState = 0;
            }
            writeElement(6, index + 3);
        }
    }

    public static void startCelebration() {
        // Marks settings byte 26, swaps layout 7's elements, spawns the first effect at a random
        // point, and starts timer 18 at 350 ms.
        settings[26] = 1;
        setElementEnabled(7, 0, false);
        setElementEnabled(7, 2, true);
        setElementText(7, 1, null, 198);
        setElementText(7, 2, null, 218);
        Effects.clear(28);
        Effects.spawn(sprites[51], 0, 0, randomRange(40, 136), randomRange(70, 135), 1);
        Utils.startTimer(18, 350L);
        showLayout(27, 1);
    }

    private static void updateCelebration() {
        // Each time the timer runs out another effect spawns and the timer restarts.
        if (Utils.isTimerDone(18)) {
            Effects.spawn(sprites[51], 0, 0, randomRange(40, 136), randomRange(70, 135), 1);
            Utils.startTimer(18, 350L);
        }
        // Ending sets restorePending, which openSelectedEntry uses after its popup opens.
        if (celebrationDone || lastKey == 18) {
            restorePending = true;
            switchTo(31, true);
        }
    }

    // Little-endian 16-bit read from the state buffer
    private static int readShortLE() {
        // The short cast sign-extends, so bytes FE FF give -2; stateOffset advances by 2.
        return (short) (stateBuffer[stateOffset++] & 0xff | (stateBuffer[stateOffset++] & 0xff) << 8);
    }

    private static void writeShortLE(int value) {
        // Low byte first, the inverse of readShortLE; stateOffset advances by 2.
        stateBuffer[stateOffset++] = (byte) value;
        stateBuffer[stateOffset++] = (byte) (value >> 8);
    }

    private static void skip(int count) {
        // Moves the cursor without touching the buffer; a negative count moves it back.
        stateOffset += count;
    }
}
