/*
 * Holds the shared state of a MIDP Canvas that also implements Runnable, so one object can both
 * receive the platform's paint and input callbacks and serve as the body of a Thread. Every field
 * is static except lastTickTime, so all code in the program reads and writes one common set of
 * values through the class name rather than through an object. The instance field gives a static
 * route to an object of this type. The fields fall into screen and clip geometry, menus and
 * dialogs, board and level arrays, scrolling text, timing, resource streaming, string tables and
 * RecordStore persistence. Only a few carry initializers; the rest start at Java's defaults of 0,
 * false or null.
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
import javax.microedition.rms.RecordStore;

/**
 * The platform calls a Canvas's paint, key and pointer methods on its own event thread, while run
 * executes on whichever Thread it is given, so both paths reach the same static fields below.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static Sprite[] sprites;

    public static Cell[] menus;

    public static boolean needsRedraw;

    private static int[] indexTable;

    public static int[] clipWidths;

    public static int[] clipHeights;

    public static int[] clipRect;

    public static int[] costs;

    public static boolean loadingDone;

    public static String currentText;

    public static int currentScreen;

    public static int selectedColumn;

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

    public static boolean gained;

    public static boolean hasExtra;

    public static boolean clickRequested;

    public static int scrollStep;

    public static int pageIndex;

    public static int menuY;

    public static int cursorX3;

    public static int cursorY3;

    /**
     * A long can take millisecond clock readings such as System.currentTimeMillis(), which an int
     * can't: 2147483647 ms, the int maximum, is only about 24.8 days.
     */
    public static long elapsedMillis;

    public static int lastKey2;

    public static short[] rectBuffer;

    public static boolean pressedFlag;

    public static int cursorX4;

    public static int cursorX5;

    public static int lastHoverX;

    public static int offsetY;

    public static byte[] menuData;

    public static int posY;

    public static int baseY2;

    public static int baseX;

    /**
     * Elements are short, holding -32768 to 32767; an int stored here needs a cast that keeps only
     * its low 16 bits, so (short)40000 becomes -25536.
     */
    public static short[] levelRecords;

    public static int bestScore;

    public static int coinCount;

    public static int depthLevel;

    private static boolean[] flagArray;

    private static byte[] durations;

    private static byte[] recordData;

    private static byte[] imageBuffer;

    public static boolean initialized;

    private static int baseVolume;

    private static int lastPlayTime;

    public static int bestTime;

    public static int nextState;

    public static int pendingState;

    public static boolean stateChanged;

    public static boolean transitionPending;

    public static int highlightRow;

    private static int frameCountdown;

    public static int flags;

    public static int frame;

    public static boolean showHud;

    /**
     * StringBuffer methods are synchronized, and setLength(0) empties a buffer so it can be
     * refilled without allocating a new one.
     */
    public static StringBuffer textBuffer;

    public static int comboCount;

    public static int lifeCount;

    public static boolean pendingFlag;

    private static boolean finished;

    /**
     * A two-dimensional array in Java is an array of row arrays, so rows may differ in length and
     * each must be created before its elements are used; indexing into a row that is still null
     * throws NullPointerException.
     */
    public static short[][] costTable;

    private static int maxHits;

    private static int capValue;

    public static boolean dirty;

    public static int labelX;

    public static int bestStars;

    public static int coins;

    public static int lives;

    public static int frameCount;

    public static int[] columnOffsets;

    public static int[] rowOffsets;

    public static int[] gridBuffer;

    /**
     * A newly created boolean[] starts with every element false, just as new short[] and int[]
     * arrays start with every element zero.
     */
    public static boolean[] activeFlags;

    public static boolean needsRedraw2;

    public static long[] timers;

    public static long[] endTimes;

    public static int rowIndex;

    public static int levelWidth;

    public static int levelHeight;

    public static int frameLimit;

    public static int frameState;

    public static int lives2;

    public static int ammo;

    public static int endY;

    public static int columnCount;

    public static int fadeY;

    public static int bonusCount;

    public static boolean paused;

    public static boolean pendingPause;

    /**
     * Byte elements are signed, so a stored 200 reads back as -56; masking with 0xFF, as in b &
     * 0xFF, recovers 200 when a value above 127 is meant.
     */
    public static byte[][] levelLayouts;

    public static byte[] objectTable;

    public static int cursorX;

    public static int cursorY;

    public static int cursorLevel;

    public static String[] labels;

    public static int pageSize;

    public static int pageOffset;

    public static int loadedBytes;

    public static int bufferFill;

    public static boolean musicPlaying;

    public static int scrollStartY;

    static int lastKey;

    static int lastAction;

    static int lastStatus;

    /**
     * Only a mutable Image, such as one made by Image.createImage(width, height), hands out a
     * Graphics; getGraphics on an immutable image throws IllegalStateException.
     */
    public static Image backBuffer;

    public static int enemyCount;

    public static short[] cellFlags;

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

    /**
     * If these hold a clip read through getClipX, getClipY, getClipWidth and getClipHeight,
     * putting it back takes setClip, because clipRect only intersects with the current clip and
     * can never widen it.
     */
    static int savedClipY;

    static int savedClipX;

    static int savedClipHeight;

    static int savedClipWidth;

    public static int tipX;

    public static int tipY;

    public static int itemX;

    public static int itemY;

    public static StringBuffer logBuffer;

    public static boolean soundPlaying;

    public static int hitCount;

    public static int targetIndex;

    public static int pressCount;

    public static int stepCount;

    public static int cursorStep;

    public static byte[] streamData;

    public static int scratchA;

    public static int scratchB;

    public static int lastSelected;

    public static int lastValue;

    public static boolean hasPointer;

    public static boolean ignoreInput;

    public static boolean wasPressed;

    public static int clickCount;

    public static int lastLevel;

    public static short[][] slotTiles;

    public static short[][] boardGrid;

    public static short[] animTable;

    public static int frameIndex;

    public static short[] cheatTable;

    public static int selectedIndex;

    public static int itemRow;

    public static int selectedRow;

    public static int itemCol;

    public static int matchSlot;

    public static int hintCount;

    public static boolean swapFlag;

    static int delayTicks;

    static int hintLevel;

    public static int hintX;

    public static int hintY;

    public static byte[] levelData;

    public static int matchScore;

    public static int pairCount;

    public static int moveCount;

    public static boolean wasDragging;

    public static boolean showMenu;

    public static int cursorCol;

    public static int cursorRow;

    public static int bestHighIndex;

    public static int bestLowIndex;

    public static int bestHighScore;

    public static int bestLowScore;

    public static short[] boardState;

    public static short[] cacheA;

    public static short[] cacheB;

    public static short[] cacheC;

    public static short[] cacheD;

    public static int storeA;

    public static int storeB;

    public static short[] cacheE;

    public static short[] cacheF;

    public static int storeC;

    public static int focusCol;

    public static int tierIndex;

    public static int storeD;

    public static int storeE;

    public static int storeF;

    public static int storeG;

    static boolean layoutReady;

    static boolean layoutChanged;

    public static int scratchC;

    public static int activeSlot;

    public static boolean inputLocked;

    public static int pressedIndexA;

    public static int pressedIndexB;

    public static int pressTick;

    public static int releaseTick;

    public static boolean exiting;

    public static boolean paintedOnce;

    /**
     * A static final with no constant initializer in its declaration may be assigned once during
     * class initialization and never after. It is not a constant variable, so it can't serve as a
     * case label and is read at run time rather than inlined.
     */
    public static final int cellWidth;

    public static final int cellHeight;

    public static int gridCols;

    public static int gridRows;

    public static boolean leftHeld;

    public static boolean rightHeld;

    public static boolean upHeld;

    public static byte[] tileData;

    public static int tileStartX;

    public static int tileStartY;

    public static int tileWidth;

    public static int tileHeight;

    public static int tileStride;

    public static int tileRows;

    public static int tileCols;

    static int spanX;

    static int spanY;

    static int spanWidth;

    static int spanHeight;

    static int spanIndex;

    public static byte[][] textTable;

    /**
     * Final fixes only the reference: the inner byte arrays and their elements stay writable by
     * any code, since the field is public.
     */
    public static final byte[][] glyphTable;

    public static short[] menuOrder;

    public static boolean gameOver;

    private static int[] order;

    public static int tileCount;

    public static short[][] animFrames;

    public static short[] activeLayoutA;

    public static short[] activeLayoutB;

    public static int prevLayoutMode;

    public static int layoutMode;

    public static int totalSize;

    public static int drawOffsetX;

    public static int drawOffsetY;

    public static boolean hasCursor;

    /**
     * As with glyphTable, final stops the array from being reassigned but not its short elements
     * from being changed; the same holds for the four layout arrays that follow.
     */
    public static final short[] portraitLayout;

    public static final short[] landscapeLayout;

    public static final short[] buttonLayout;

    public static final short[] panelLayout;

    public static final short[] iconLayout;

    public static Cell[] dialogs;

    public static byte[] dialogFlags;

    public static boolean dialogOpen;

    public static boolean dialogDirty;

    public static int leftTouchId;

    public static int pendingCode;

    public static boolean keepOpen;

    public static int currentMode;

    public static boolean leftSoftDown;

    public static boolean rightSoftDown;

    public static short[] leftTouchRect;

    public static short[] rightTouchRect;

    /**
     * Creating this array only yields null slots, so each StringBuffer has to be created before
     * append or setLength is called on it.
     */
    public static StringBuffer[] labels2;

    public static StringBuffer[] lineTexts2;

    public static int focusedItem;

    public static int focusIndex;

    public static int menuInput;

    public static int lineCount;

    public static int lineStartX;

    public static int lineStartY;

    public static int lineSpacing;

    public static int lineWidth;

    public static byte[] lineStates;

    public static int lineIndex;

    public static int lineHeight;

    public static int lineCountMax;

    public static boolean hasTouch;

    public static boolean touchActive;

    public static boolean touchMoved;

    public static boolean wasHeld;

    public static boolean repaintAll;

    public static boolean repaintHud;

    static boolean repaintBoard;

    public static boolean soundDone;

    public static int touchX;

    public static int touchY;

    public static boolean menuRepaint;

    public static boolean exitFlag;

    public static short[] itemCounts;

    public static boolean[] visitedFlags;

    public static boolean[] solidFlags;

    public static int prevLevelC;

    public static int prevLevelB;

    public static int prevLevelA;

    public static int currentLevel;

    public static int savedRound;

    static int menuTarget;

    public static int menuSelection;

    public static short[] scoreTable;

    public static String promptText;

    public static int subStep;

    public static int gameMode;

    public static boolean menuActive;

    public static boolean menuOpened;

    public static int menuCount;

    public static boolean buttonDown;

    public static boolean buttonUp;

    public static int bonusLevel;

    public static int bonusFrame;

    public static String statusLine;

    public static short[] statTable;

    public static int messageIndex;

    public static int messageCount;

    public static short[] hintTable;

    public static int hintIndex;

    public static boolean messageOff;

    public static boolean messageSticky;

    public static boolean messageDirty;

    public static boolean messageFlag;

    public static boolean[] rowFlags;

    public static boolean[] messageBold;

    public static boolean[] messageHeld;

    public static boolean[] messageHidden;

    public static int messageDelay;

    public static int messageY;

    public static int messageState;

    public static String[] messageQueue;

    public static int messageTimer;

    public static boolean scrollVisible;

    public static boolean scrollFlag;

    public static boolean arrowFlag;

    public static int iconCount;

    public static int labelCount;

    public static int iconIndex;

    public static boolean iconsShown;

    public static boolean[] labelVisible;

    public static int iconRow;

    public static int iconCol;

    public static String[] labelTexts;

    public static byte[] labelFlags;

    public static byte[] labelIndices;

    public static short[] spriteFrames;

    public static byte[] achievementData;

    public static int maxSlots;

    public static byte[] scrollBuffer;

    public static byte[] achievementRules;

    public static byte[] ruleBuffer;

    public static byte[] stepTable;

    public static int statA;

    public static int statB;

    public static int statC;

    public static int statD;

    public static int lastHovered;

    public static int lastTapX;

    public static int lastTapY;

    public static int lastSelected2;

    public static int hoverRow;

    public static int hoverTicks;

    public static int tapCount;

    public static int tapTime;

    public static int sumA;

    public static int sumB;

    public static int sumC;

    public static int sumD;

    public static boolean statsShown;

    public static boolean statsSaved;

    public static boolean statsDirty;

    public static boolean statsLoaded;

    public static int bestRound;

    public static int bestLevel;

    public static int ticksLeft;

    public static int speedLevel;

    public static boolean speedUp;

    public static boolean slowDown;

    public static int gridCount;

    public static boolean gridFull;

    public static int pauseTicks;

    public static String playerName;

    public static boolean musicOn;

    public static boolean bettingStarted;

    public static short[] scrollTable;

    public static boolean cheatUnlocked;

    private static int scrollSpeed;

    private static int scrollDelay;

    public static int returnState;

    public static boolean forceWin;

    public static boolean forceLose;

    public static byte[] tutorialHints;

    public static byte[] tutorialIcons;

    public static boolean resultPending;

    public static short[] bonusTable;

    public static int savedLevel;

    public static int loadMode;

    public static int currentSlot;

    public static int chainCount;

    public static byte[] saveFlags;

    public static short[] levelTimes;

    private static int cheatStep;

    private static int cheatCode;

    private static int cheatTimer;

    private static boolean focusFlag;

    public static short[] tileFlags;

    public static short[] tileCodes;

    public static short[] tileIndex;

    public static int queueCount;

    public static int queueHead;

    public static int queueTail;

    public static int queueMax;

    public static int queueMin;

    public static boolean queueFull;

    public static int heroX;

    public static int heroY;

    public static int heroDir;

    public static int heroSpeed;

    public static int heroHp;

    public static int heroMp;

    public static int enemyX;

    public static int enemyY;

    public static boolean heroAlive;

    public static boolean enemyAlive;

    public static int heroLevel;

    public static boolean audioOn;

    private static int scrollPos;

    private static int scrollEnd;

    static int frameTime;

    static int lastFrame;

    static boolean dragActive;

    static boolean dragStarted;

    static boolean dragEnded;

    static boolean exitRequested;

    public static int selectedCount;

    public static int targetCount;

    public static int facing;

    public static boolean hasFocus;

    static short[] menuRows;

    static short[] menuCols;

    static boolean menuLocked;

    static int hitIndex;

    public static boolean pointerPressedFlag;

    public static boolean pointerReleasedFlag;

    public static boolean dragCancelled;

    public static int hoverCol;

    private static int lastSelectCol;

    public static int anchorIndex;

    public static boolean doubleClickDone;

    public static boolean targetHighlighted;

    public static int elapsed;

    private static int hintTimer;

    public static int gridLeft;

    public static int gridTop;

    public static int gridRight;

    public static int gridOffset;

    public static int gridBottom;

    public static int gridSpan;

    /**
     * If indexed with Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday, a
     * zero-based array needs 1 subtracted, so Sunday maps to element 0.
     */
    public static String[] dayNames;

    public static boolean keepDialog;

    public static boolean monthDirty;

    public static short[] resultTable;

    public static int resultCount;

    public static String labelText;

    public static String labelText2;

    public static byte[] codeBuffer;

    public static byte[] monthData;

    public static byte[] eventData;

    public static int tickCount;

    public static int barWidth;

    public static int eventCount;

    public static int colCount;

    private static int rowCount;

    public static int hpMax;

    public static int hpCurrent;

    public static int mpMax;

    private static int mpCurrent;

    public static int dropRate;

    public static int scanStart;

    /**
     * A byte field: an int stored here needs a cast that keeps the low 8 bits, so 130 becomes -126
     * and any value above 127 comes back negative.
     */
    public static byte length;

    public static int offset;

    public static int attempts;

    public static int dialogIndex;

    public static int dialogCount;

    public static int separatorPos;

    public static int textLen;

    private static int textPos;

    public static int eventSrcPos;

    /**
     * java.util.Calendar numbers MONTH from 0 for January to 11 for December, while DAY_OF_MONTH
     * starts at 1. A month read from it and used as a one-based value is off by one; for example,
     * March reads as 2.
     */
    public static Calendar clock;

    static int savedLevelA;

    static int month;

    static int day;

    static int dateKey;

    static int startWeekday;

    static int selectedSlot;

    static int savedScoreA;

    static int savedScoreB;

    static int savedScoreC;

    static int dayLimit;

    static int firstWeekday;

    static int weekColumn;

    private static int weekRow;

    /**
     * The final reference is fixed but the entries remain writable; as signed bytes they hold -128
     * to 127.
     */
    static final byte[] daysInMonth;

    public static byte[][] labelData;

    public static byte[] rankPercent;

    public static byte[] rankOrder;

    private static int dateOffset;

    public static int textTop;

    public static int scrollOffset;

    private static int textWidth;

    private static int viewTop;

    private static int scrollWidth;

    public static int scrollHeight;

    public static int thumbTop;

    private static int textX;

    public static int thumbBottom;

    public static int thumbY;

    private static int drawX;

    private static String scrollText;

    private static short[] scrollChars;

    private static int scrollRange;

    static int[] dataOffsets;

    static int[][] levelTable;

    public static int savedCurrentLevel;

    public static int currentEntry;

    public static int pendingRectTarget;

    public static int savedPrevLevelB;

    public static int savedPrevLevelA;

    public static int savedPrevLevelC;

    public static int eventCode;

    public static int tutorialCode;

    public static boolean backEnabled;

    public static boolean confirmed;

    public static boolean soundEnabled;

    public static boolean musicEnabled;

    public static int tutorialIndex;

    public static int tutorialSubIndex;

    public static short[] frameTable;

    public static byte[] packedTiles;

    public static byte[] packedFlags;

    public static int packedCount;

    public static byte[] packedData;

    public static int packedPos;

    public static short levelNumber;

    private static int tileBase;

    /**
     * Like cellWidth, this is a blank static final and not a constant variable, so other classes
     * read its value at run time instead of having a copy compiled in.
     */
    static final int seedBase;

    static byte[] tmpBuffer1;

    static byte[] tmpBuffer2;

    public static int timeBonus;

    private static int gapWidth;

    public static int resultState;

    public static int selectedRound;

    public static int roundType;

    public static int targetTime;

    /**
     * limitTime and bestTime2 are long while targetTime and bestTime are int. Mixing them in
     * arithmetic or a comparison widens the int side to long first, so no bits are lost; for
     * example, 70000 is compared as 70000L.
     */
    public static long limitTime;

    public static long bestTime2;

    private static int gridRowStart;

    public static int penalty;

    public static long startTime;

    public static boolean timeUp;

    public static boolean roundWon;

    public static String resultText;

    public static int bonusPoints;

    public static byte[] tmpBytes;

    public static int[][] roundTable;

    private static byte[] tmpByteA;

    private static byte[] tmpByteB;

    public static String statusText;

    private static Image offscreenImage;

    private static Graphics offscreenGraphics;

    public static boolean offscreenReady;

    public static boolean menuRedraw;

    public static boolean hardMode;

    public static int labelY;

    public static int labelX2;

    public static int lastState;

    public static long elapsedTicks;

    public static int tileSeed;

    public static int seedOffset;

    public static int bonusRows;

    public static int bonusCols;

    public static boolean isPaused;

    public static int bestCount;

    public static int bestHits;

    public static boolean isDone;

    public static int passTier;

    public static int passCount;

    public static int coinCount2;

    public static short[][] tierCosts;

    public static byte[][] tierThresholds;

    public static int baseScore;

    public static int baseValue;

    public static int multiplier;

    public static int extraValue;

    public static int scrollBase;

    public static int scrollMax;

    public static int scrollWidth2;

    public static int scrollX;

    public static int scrollDown;

    public static int scrollCount;

    public static int scrollUp;

    public static boolean scrollLocked;

    public static int fillLevel;

    public static short[] speedTable;

    public static short[] shapeTable;

    public static short[] pathTable;

    public static short[] patternTable;

    public static short[] waveTable;

    public static short[] noteTable;

    public static short[] rhythmTable;

    public static short[] accentTable;

    public static short[] volumeTable;

    public static short[] panTable;

    public static boolean[] arrowVisible;

    public static int fillCount;

    public static int fillStart;

    public static int fillEnd;

    public static int fillStep;

    public static int fillLimit;

    public static Sprite[] instruments;

    private static byte[][] eventBytes;

    private static String[] customTexts;

    private static byte[] sequenceBytes;

    private static int bufferPos;

    static int commandCode;

    private static int currentIndex;

    static boolean started;

    static int cursorMoveX;

    static int cursorMoveY;

    static int spriteWidth;

    static int spriteHeight;

    private static int x1Base;

    private static int y1Base;

    private static int x2Base;

    private static int y2Base;

    private static int x3Base;

    private static int y3Base;

    static int hintStep;

    static int cellState;

    static int cellIndex;

    private static int styleIndex;

    private static int anchorFlagsH;

    private static int anchorFlagsV;

    private static int stringIndex;

    private static int labelIndex;

    static int layerMode;

    private static int clipX;

    private static int clipY;

    private static int clipFlags;

    private static boolean useAltColor;

    static int cellFlag;

    private static int altColor;

    private static int colorArgb;

    private static int colorArgb2;

    private static boolean usePalette;

    private static int drawMode;

    private static int drawParam;

    private static int nestedFrame;

    public static int animTicks;

    private static short[] frameOffsets;

    private static int baseX2;

    private static int baseY;

    private static Cell[] menuItems;

    private static int[] trackKeys;

    private static int bufferStride;

    /**
     * Like costTable, each of these nested track and event arrays needs its inner arrays created
     * separately, and those inner arrays may differ in length.
     */
    private static short[][] trackOffsets;

    private static byte[][] trackData;

    private static int[][] trackValues;

    private static int sampleCount;

    private static short[][] eventStarts;

    private static byte[][] eventTypes;

    private static boolean[][] eventActive;

    private static int[][] eventRepeats;

    private static byte[][] eventChannels;

    private static byte[][] eventNotes;

    private static int[][] eventPrevPos;

    private static int[][] eventNextPos;

    private static int[][] eventEnd;

    private static int[][] eventStartX;

    private static int[][] eventStartY;

    private static int[][] eventTarget;

    private static int[][] eventLimit;

    private static int[][] eventPitch;

    private static int[] eventSlot;

    private static int[] activeEventCount;

    private static int[] activeEventBase;

    private static byte[][] eventParams;

    private static short[][] headerOffsets;

    private static short[][] headerTargets;

    private static int[] headerCount;

    private static int eventCursor;

    private static int eventOffset;

    private static int eventSpan;

    private static int eventChannel;

    private static int pitchLevel;

    private static boolean flagSet;

    /**
     * The explicit null matches the default. The Graphics that the platform passes to paint is
     * meant for use only during that call, so a reference kept after paint returns has no
     * guaranteed effect.
     */
    public static Graphics graphics = null;

    static Graphics bufferGraphics = null;

    public static Graphics screenGraphics = null;

    static boolean isRunning;

    static int frameCounter;

    private static long frameStartTime;

    static boolean isShown;

    /**
     * The screen size starts as 240 wide by 320 high, so anything laid out before these change
     * uses that size, e.g. a centre point at (120, 160). Height is private while screenWidth is
     * package-visible, so other classes in the package can read only the width directly.
     */
    private static int screenHeight = 320;

    static int screenWidth = 240;

    /**
     * Display.getDisplay(midlet) returns the single Display belonging to a MIDlet, and setCurrent
     * on it is what brings a Canvas to the screen.
     */
    private static Display display;

    private static boolean suspended;

    private static MIDlet midlet;

    private static int frameInterval = 66;

    /**
     * The only instance field: each GameCanvas object keeps its own copy, so code reaching the
     * canvas through instance sees that object's value and no other.
     */
    private long lastTickTime;

    private static int pendingKey = -1;

    private static Image bufferImage = null;

    private static Graphics bufferImageGraphics = null;

    private static boolean firstPaint = true;

    static int keyState;

    private static long lastUpdateTime;

    static int keyCode;

    private static int keyRepeat;

    /**
     * A static reference of the class's own type; it is null until assigned, so a call through it
     * before then throws NullPointerException.
     */
    static GameCanvas instance;

    private static byte[] resourceData;

    private static byte[] resourceIndex;

    private static int lastResourceId = -9999;

    private static int resourceCount;

    /**
     * java.util.Hashtable methods are synchronized, and put rejects a null key or value with
     * NullPointerException. An absent entry therefore shows as get returning null and can't be
     * stored as null; the same applies to dataCache.
     */
    private static Hashtable imageCache;

    private static Hashtable dataCache;

    private static int headerSize = 24;

    private static int chunkSize = 256;

    /**
     * java.util.Random gives the same sequence every time it is built with the same seed; the
     * no-argument constructor picks a seed itself, so sequences from separate runs differ.
     */
    private static Random random;

    private static int[] randomTable;

    private static int tableSize = 256;

    private static int bufferSize = 804;

    private static String resourceName;

    /**
     * InputStream.read(byte[], int, int) may return fewer bytes than asked for and returns -1 at
     * end of stream. Filling a buffer fully takes a loop that adds up the counts until the target
     * or -1 is reached.
     */
    private static InputStream inputStream;

    private static int streamPos;

    private static byte[] streamBuffer;

    private static int streamLength;

    private static int streamOffset;

    private static short chunkId;

    private static int[] chunkOffsets;

    /**
     * A short count tops out at 32767; adding 1 past that wraps to -32768 without any error.
     */
    private static short chunkCount;

    private static short[] chunkSizes;

    private static int readPos;

    private static int readLimit;

    private static boolean streamOpen;

    private static byte[] readBuffer;

    private static byte[][] loadedChunks;

    private static byte[] decodeBuffer;

    private static int decodeLength;

    /**
     * Subtracting two long clock readings gives elapsed milliseconds; doing it in long avoids the
     * wrap an int difference would hit past 2147483647.
     */
    private static long loadStartTime;

    private static long loadEndTime;

    private static byte[] textBytes;

    private static int textCount;

    private static short[] textOffsets;

    private static int textCursor = 0;

    private static int textSize;

    /**
     * UTF-8 stores ASCII characters in one byte and others in two or three within Java's char
     * range, so a byte count can exceed the char count of the same text; for example, é takes 2
     * bytes.
     */
    private static String encoding = "UTF-8";

    private static byte[] stringData;

    private static int[] stringOffsets;

    private static String[] strings;

    private static String[] stringKeys;

    private static int[] stringLengths;

    private static byte[] saveData;

    private static int saveSize;

    /**
     * RecordStore gives the first added record ID 1 and each later one the next number, so the
     * default 0 in recordId never names a stored record. A store opened several times stays open
     * until closeRecordStore has been called as often.
     */
    private static RecordStore recordStore;

    private static int recordId;

    private static int[] recordIds;

    private static boolean saveDirty = false;

    /**
     * A blank static final is not a constant variable, so code that tests it keeps both branches
     * in the compiled class and decides at run time.
     */
    static final boolean debugMode;

    private static boolean storeOpen;

    static int loadStep;

    static int[][] loadTable;

    /**
     * As with backBuffer, a Graphics can be obtained from this only when it is a mutable image.
     */
    private static Image fadeImage;

    private static Graphics fadeGraphics;

    private static int fadeLeft;

    private static int fadeTop;

    private static int fadeWidth;

    private static int fadeHeight;
}
