/*
 * Declares the shared state of a final MIDP Canvas that also implements Runnable. Except for
 * lastFrameTime, every field is static, so one copy of each value serves all code in the class and
 * every GameState object alike. Public fields are open to any class and unmarked ones to the same
 * package, so other code can change this state directly. Fields without an initializer start at 0,
 * false or null, and a few start at set values, such as 176 and 205 for canvasWidth and
 * canvasHeight. Static final fields without an initializer each get exactly one value while the
 * class initializes.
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
 * As a concrete subclass of the abstract Canvas, the class supplies paint(Graphics) and receives
 * low-level key events through Canvas callbacks. Runnable adds run(), the method a Thread calls
 * when an instance is handed to it. Being final, the class cannot be subclassed, so none of these
 * methods can be overridden elsewhere.
 */
public final class GameState extends Canvas implements Runnable
{
    /**
     * Icon and Sprite resolve to types in this class's own package, because only
     * javax.microedition.lcdui is imported and javax.microedition.lcdui.game is not, so Sprite
     * here is not the MIDP game Sprite. Both arrays are null until assigned, and an array made
     * with new holds null in every slot until each element is set.
     */
    public static Icon[] sprites;
    public static Sprite[] widgets;
    public static boolean hasNewLevel;
    /**
     * The four bounds arrays are private, so only code inside GameState can read or replace them,
     * unlike the public arrays around them. Each is a separate int[] with no length fixed here,
     * and nothing in the declarations ties their lengths together, so any code that indexes them
     * side by side must keep the lengths equal itself.
     */
    private static int[] boundsLeft;
    private static int[] boundsTop;
    private static int[] boundsRight;
    private static int[] boundsBottom;
    public static int[] actorFrames;
    public static int[] slotY;
    public static int[] slotW;
    public static int[] slotH;
    public static int previousScreen;
    public static int boardRows;
    public static int levelTotal;
    public static int dayStep;
    public static int difficulty;
    public static int levelOne;
    public static int levelTwo;
    public static int levelThree;
    public static int levelFour;
    public static int applyCondition;
    public static int cameraY;
    public static int lastTick;
    public static int lives;
    public static int bonus;
    /**
     * Boolean statics such as blinkOn, changed and debugMode start false, because class
     * initialization gives every static boolean that value when no initializer is written.
     */
    public static boolean blinkOn;
    public static boolean changed;
    public static boolean debugMode;
    public static boolean allDealt;
    public static int canStartRound;
    public static int cursor;
    public static int clearSlot;
    public static int actorIds;
    public static int cardWidth;
    public static int runScript;
    /**
     * elapsedMillis is a 64-bit long, while int fields such as lastTick top out at 2147483647. A
     * millisecond count held in an int would wrap to a negative number after about 24.8 days, and
     * a long does not.
     */
    public static long elapsedMillis;
    public static int layoutWidth;
    /**
     * short elements range from -32768 to 32767. Storing a larger int with a (short) cast keeps
     * only the low 16 bits, so 40000 would read back as -25536.
     */
    public static short[] cardValues;
    public static boolean isBusy;
    public static int cursorPos;
    public static int boardLeft;
    public static int boardTop;
    public static int anchorX;
    /**
     * byte elements are signed, so a stored 0xC8 reads back as -56. Code that needs the range 0 to
     * 255 must mask with & 0xFF, which turns that byte into 200.
     */
    public static byte[] rawBytes;
    public static int frameSkip;
    public static int currentScreen;
    public static int focusCol;
    public static short[] shortTable;
    public static int dragX;
    public static int command;
    public static int menuDepth;
    /**
     * optionFlags, initDone, soundLevel, lastSoundTime and lastVolume are private, so only code in
     * this class can change them, while the public fields around them can be set from anywhere.
     */
    private static byte[] optionFlags;
    private static boolean initDone;
    private static int soundLevel;
    private static int lastSoundTime;
    private static int lastVolume;
    public static int pendingAction;
    public static int gameMode;
    public static int actionParam;
    public static int keyCode;
    public static boolean canDraw;
    public static boolean notifyFlag;
    public static int currentStage;
    private static int frameTimer;
    public static int cursorY;
    /**
     * StringBuffer is mutable and its methods are synchronized, so text can be appended to or
     * truncated on one shared object in place instead of building a new String each time. The
     * field stays null until a buffer is created.
     */
    public static StringBuffer textBuffer;
    public static int phase;
    public static int scrollY;
    public static boolean hasInputFocus;
    private static boolean noticeShown;
    /**
     * A short[][] is an array of separate row arrays. Rows may differ in length, each row is null
     * until assigned, and replacing one row leaves the others untouched.
     */
    public static short[][] levelTable;
    private static int maxSteps;
    private static int maxBonus;
    public static boolean firstTick;
    public static int foundationCount;
    public static int textY;
    public static int stockLeft;
    public static int animIndex;
    public static int helpState;
    public static int[] animFrom;
    public static int[] animTo;
    public static int[] animStep;
    public static boolean[] animDone;
    public static boolean animActive;
    /**
     * levelSeeds and seeds hold long values, the type that java.util.Random takes in its
     * constructor and in setSeed. Two Random objects given the same seed return the same sequence
     * of numbers.
     */
    public static long[] levelSeeds;
    public static long[] seeds;
    public static int lineCount;
    public static int frame;
    public static int frameLimit;
    public static int lastFrame;
    public static int panelX;
    public static int touchX;
    public static int touchY;
    public static int touchDown;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static boolean lineWrapped;
    public static boolean panelVisible;
    public static byte[][] textChunks;
    public static byte[] textBytes;
    public static int boxHeight;
    public static int slotIndex;
    public static int column;
    public static String[] menuLabels;
    public static int iconX;
    public static int iconY;
    public static int hintX;
    public static int hintY;
    public static boolean needsRedraw;
    public static int hintWidth;
    /**
     * hintHeight, fadeStep and fadeTarget have no access modifier, so they are package-private:
     * classes in the same package can reach them, but classes outside it cannot.
     */
    static int hintHeight;
    static int fadeStep;
    static int fadeTarget;
    /**
     * backBuffer and background are MIDP Image objects. Image.getGraphics works only on a mutable
     * image, such as one from Image.createImage(width, height), and throws IllegalStateException
     * on an immutable one, so any Image that is drawn into must be created that way.
     */
    public static Image backBuffer;
    public static Image background;
    public static int cardHeight;
    public static short[] cardShapes;
    public static short[] cardFaces;
    public static short[] flagMap;
    public static short[] cardBacks;
    public static short[] spawnY;
    public static short[] curX;
    public static short[] curY;
    /**
     * An array created with new boolean[n] starts with every element false, so a fresh array needs
     * no clearing loop. An array that is reused keeps whatever values were last written into it.
     */
    public static boolean[] cellFlags;
    public static short[] cardOrder;
    public static short[] pageShorts;
    public static byte[] iconData;
    public static boolean[] flags;
    static int animFrame;
    static int animTimer;
    static int animSpeed;
    static int animPhase;
    public static int score;
    public static int menuIndex;
    public static int cardX;
    public static int cardY;
    public static StringBuffer lineBuffer;
    public static boolean dirty;
    public static int bonusBase;
    public static int bonusStep;
    public static int bonusMax;
    public static int bonusLevel;
    public static int bonusTimer;
    public static int dialogOpen;
    public static int resetRequested;
    public static byte[] paletteData;
    public static int comboCount;
    public static int lastMove;
    public static int lastSelected;
    public static int hitIndex;
    public static boolean needsRepaint;
    public static boolean canUndo;
    public static int currentItem;
    public static int loadLimit;
    public static boolean drawingItem;
    public static boolean needsRefresh;
    public static int cursorX;
    public static int selectY;
    public static short[][] dealtRows;
    /**
     * board, dealtRows and boardCopy are separate short[][] fields. Assigning one to another
     * copies only the reference, so both names then see the same rows. An independent copy needs
     * new row arrays filled element by element or with System.arraycopy, one row at a time.
     */
    public static short[][] board;
    public static short[] columnHeights;
    public static int lastX;
    public static short[][] boardCopy;
    public static short[] frameY;
    public static int lastY;
    public static int menuState;
    public static int currentLevel;
    public static int rowIndex;
    public static int foundSlot;
    public static int levelCount;
    public static int dragSource;
    public static boolean dealPending;
    public static boolean skipMenuDraw;
    static int frameStart;
    static int drawCount;
    public static boolean useSmallCards;
    static int[] itemOrder;
    static int hiddenCounter;
    public static int cardRotation;
    public static boolean cardsFaceUp;
    public static int cardCount;
    public static byte[] cardBits;
    public static int packetLength;
    public static int packetType;
    public static int packetIndex;
    public static boolean hasWon;
    public static boolean hasLost;
    public static int moveRow;
    public static int cursorCol;
    public static int bestSlot;
    public static int bestCol;
    public static int bestMoveScore;
    public static int altScore;
    public static short[] boardState;
    public static short[] shortCache;
    public static short[] hasScript;
    /**
     * Arrays such as undoStack, redoStack and moveStack have a fixed length once created and
     * cannot grow. Writing past the last index throws ArrayIndexOutOfBoundsException unless the
     * code checks a count against the length first.
     */
    public static short[] undoStack;
    public static short[] redoStack;
    public static int loadStart;
    public static int loadEnd;
    public static short[] moveStack;
    public static short[] pileStack;
    public static int savedColumn;
    public static int savedRow;
    public static int savedCard;
    public static int savedPile;
    public static int savedDepth;
    public static int savedOffset;
    public static int savedMode;
    static boolean dealLocked;
    static boolean moveLocked;
    public static int rawCount;
    public static int roundTick;
    public static boolean isSolvable;
    public static int fromPile;
    public static int toPile;
    public static int lastPile;
    public static int targetPile;
    public static boolean autoMove;
    public static boolean autoFinish;
    /**
     * primaryChannel and secondaryChannel are blank static finals: each is assigned exactly once
     * during class initialization and cannot change afterwards. Because they have no constant
     * initializer, they are not compile-time constants, so other classes read the field itself and
     * do not receive a value copied in when they were compiled.
     */
    public static final int primaryChannel;
    public static final int secondaryChannel;
    public static int soundVolume;
    public static int soundState;
    public static boolean showTimer;
    public static boolean showMoves;
    public static boolean showScore;
    public static byte[] scoreBuffer;
    public static int transitionFrom;
    public static int transitionTo;
    public static int afterTransition;
    public static int transitionStep;
    public static int transitionTimer;
    public static int transitionSpeed;
    public static int transitionDelay;
    static int fadeFrom;
    static int fadeTo;
    static int fadeTimer;
    static int fadeColor;
    static int fadeSpeed;
    public static byte[][] chunks;
    /**
     * Only the textTable reference is final. The byte[] rows inside it, and their bytes, can still
     * be overwritten, because final fixes the reference and not the contents of the array.
     */
    public static final byte[][] textTable;
    public static short[] shuffleKeys;
    public static boolean shuffled;
    private static int[] indexTable;
    public static int bonusPoints;
    public static short[][] endOfArea;
    public static short[] leftLayout;
    public static short[] rightLayout;
    public static int layoutCount;
    public static int layoutMode;
    public static int layoutSize;
    public static int layoutIndex;
    public static int layoutExtra;
    public static boolean showHint;
    /**
     * The six key map arrays are final references, each assigned once during class initialization.
     * Their short elements stay writable, so a change to one of them edits entries in place and
     * cannot swap in a different array.
     */
    public static final short[] keyMapUp;
    public static final short[] keyMapDown;
    public static final short[] keyMapLeft;
    public static final short[] keyMapRight;
    public static final short[] keyMapFire;
    public static final short[] keyMapSoft;
    public static Sprite[] enemies;
    public static byte[] replayBuffer;
    public static int replayLength;
    public static boolean inputReady;
    public static boolean isRedrawing;
    public static int bestScore;
    public static int bestTime;
    public static boolean recordBroken;
    public static int sessionState;
    public static boolean isPromptOpen;
    public static boolean isPromptClosing;
    /**
     * new StringBuffer[n] creates n null slots, not n buffers. Each element of lineBuffers and
     * lineFlags needs its own StringBuffer before append or length is called on it; calling either
     * on an empty slot throws a NullPointerException.
     */
    public static StringBuffer[] lineBuffers;
    public static StringBuffer[] lineFlags;
    public static int cursorRow;
    public static int musicState;
    public static int visibleLines;
    public static int lineWidth;
    public static int lineOffset;
    public static int panelLeft;
    public static int panelTop;
    public static int panelWidth;
    public static int panelHeight;
    public static byte[] keyData;
    public static int keyIndex;
    public static int boxLeft;
    public static int boxTop;
    public static boolean showHelp;
    public static boolean musicPlaying;
    public static boolean fireKeyDown;
    static boolean helpWasShown;
    public static boolean needsLayout;
    public static int boardIndex;
    public static int menuY;
    public static boolean menuWrap;
    public static boolean skipTitleDraw;
    public static boolean freeplayActive;
    private static int savedCursor;
    private static int savedIndex;
    private static int savedCount;
    public static short[] menuItems;
    public static boolean[] optionEnabled;
    public static boolean[] pendingFlags;
    public static int scoreLeft;
    public static int scoreRight;
    public static int scoreTop;
    public static int lastLevel;
    public static int scoreBottom;
    static int lastState;
    public static int creditCount;
    public static short[] creditLines;
    public static String pendingText;
    public static int pendingTextX;
    public static int bonusState;
    public static boolean bonusShown;
    public static boolean bonusPending;
    public static int messageKind;
    public static boolean messageCenter;
    public static boolean messageDone;
    public static int messageX;
    public static int messageY;
    public static String hintText;
    public static short[] messageQueue;
    public static int queueHead;
    public static int queueCount;
    public static int queueTail;
    public static int queueSize;
    public static short[] queueItems;
    public static int queueKind;
    public static boolean queueVisible;
    public static boolean queueModal;
    public static boolean queueClosing;
    public static boolean queueChanged;
    public static boolean[] enabled;
    public static boolean[] pressed;
    public static boolean[] queueBlocking;
    public static boolean[] isSlotFree;
    public static int queueX;
    public static int queueY;
    public static int queueSelected;
    public static String[] queueText;
    public static int pagesDone;
    public static boolean isFinished;
    public static boolean isPaused;
    public static int cursorTop;
    public static int cursorLeft;
    public static int cursorHeight;
    public static boolean cursorVisible;
    public static boolean[] cardSelected;
    public static int selectionStart;
    public static int selectionEnd;
    public static String[] buttonLabels;
    public static byte[] chunkData;
    public static byte[] labelFlags;
    public static short[] keyMap;
    public static byte[] byteBuffer;
    public static int byteCount;
    public static byte[] levelData;
    public static byte[] altPageData;
    public static byte[] undoData;
    public static byte[] redoData;
    public static int bonusLeft;
    public static int bonusRight;
    public static int bonusTop;
    public static int bonusBottom;
    public static int bonusCount;
    public static int statPlayed;
    public static int statWon;
    public static int lastBonus;
    public static int statLost;
    public static int statStreak;
    public static int statBestStreak;
    public static int statMoves;
    public static int statTime;
    public static int cheatCount;
    public static int statsLeft;
    public static int statsTop;
    public static int statsWidth;
    public static int statsHeight;
    public static boolean soundEnabled;
    public static boolean vibraEnabled;
    public static boolean hintsEnabled;
    public static boolean timerEnabled;
    public static boolean autoEnabled;
    public static boolean tutorialEnabled;
    public static int tutorialStep;
    public static int tutorialPage;
    public static int tutorialX;
    public static int tutorialY;
    public static int tutorialTimer;
    public static boolean tutorialActive;
    public static boolean tutorialDone;
    public static int tileCount;
    public static int tileSize;
    public static boolean tilesReady;
    public static int nameLength;
    /**
     * Strings are immutable, so giving playerName a new value replaces the reference and leaves
     * the earlier String unchanged for any code still holding it.
     */
    public static String playerName;
    public static boolean didInit;
    private static short[] sequenceBuf;
    public static boolean musicOn;
    private static int sequenceValue;
    private static int sequenceMod;
    public static int savedScore;
    public static boolean scoreSaved;
    public static boolean scoreLoaded;
    public static byte[] primaryIconIds;
    public static byte[] secondaryIconIds;
    public static boolean autoPlay;
    private static int bonusX;
    private static int bonusY;
    public static int defaultRow;
    public static int dealMode;
    private static int[] rowOrder;
    public static int selectedLevel;
    private static int activeSprite;
    public static int redealCount;
    public static byte[] seedBytes;
    public static short[] rowStartX;
    public static short[] rowStartY;
    public static short[] rowEndX;
    public static short[] rowEndY;
    public static int rowSlot;
    public static int colSlot;
    public static int rowSpan;
    public static int colSpan;
    public static int rowGap;
    public static boolean gridReady;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragEndX;
    public static int dragEndY;
    public static int dragOffsetX;
    public static int dragOffsetY;
    public static int dragCard;
    public static int dragCount;
    public static boolean dragging;
    public static boolean dragDropped;
    public static int dragTarget;
    public static boolean hasFocus;
    static int pointerX;
    static int pointerY;
    static boolean touchStarted;
    static boolean touchReleased;
    static boolean hasPendingHit;
    static boolean areaHit;
    public static int hitX;
    public static int hitY;
    static short[] hitAreas;
    static short[] hitIds;
    static boolean noRepeat;
    static int lastHitId;
    public static boolean pressedFlag;
    public static boolean releasedFlag;
    public static boolean draggedFlag;
    private static int lastHitTime;
    public static int hoverTime;
    public static boolean hoverDone;
    public static boolean hoverActive;
    public static int hoverStep;
    private static int hoverLimit;
    public static Sprite hudTop;
    public static Sprite bottomPanel;
    public static int gridX;
    public static int gridY;
    public static int padX;
    public static int padY;
    public static int gridWidth;
    public static int gridHeight;
    public static String[] dayNames;
    public static boolean recordSaved;
    public static boolean showBadge;
    public static boolean pendingAck;
    public static short[] badgeFrames;
    public static int badgeFrame;
    public static String titleText;
    public static String footerText;
    public static byte[] stringBytes;
    public static byte[] levelBytes;
    public static byte[] sourceBuffer;
    public static int sourceLength;
    public static int checksumOffset;
    public static int playerSpeed;
    public static int playerLives;
    private static int dataOffset;
    public static int enemyCount;
    public static int itemCount;
    public static int coinCount;
    private static int gravity;
    public static int bulletSpeed;
    public static int bulletDamage;
    public static byte lastKeyByte;
    public static int recordSize;
    public static int exitCode;
    public static int recordCount;
    public static int markerPos;
    public static int recordIndex;
    public static int checksumKey;
    private static int stepCount;
    public static int ammo;
    /**
     * java.util.Calendar numbers months from zero, with Calendar.JANUARY equal to 0, while
     * Calendar.DAY_OF_MONTH starts at 1. An index built from either value must account for its
     * base.
     */
    public static Calendar calendar;
    static int focusRow;
    static int calendarCol;
    static int badgeIndex;
    static int dateCode;
    static int monthCode;
    static int prevPhase;
    static int activeRow;
    static int activeIndex;
    static int yearCode;
    static int dayLimit;
    static int drawColumn;
    static int drawRow;
    private static int fireRate;
    /**
     * daysInMonth is a final byte[]: the reference is set once during class initialization, but
     * each byte element, limited to -128 through 127, remains writable.
     */
    static final byte[] daysInMonth;
    public static int scrollPos;
    public static int rowHeight;
    public static Sprite topScrollbar;
    public static Sprite bottomScrollbar;
    public static byte[][] pageData;
    public static int[] costs;
    public static byte[] cardData;
    public static int extraX;
    public static int extraY;
    public static boolean budgetWarning;
    private static int selectedIndex;
    private static byte[] selectionData;
    private static byte[] order;
    private static int displayMode;
    public static int extraZ;
    public static int textHeight;
    private static int textBoxLeft;
    private static int textBoxTop;
    private static int boxSpan;
    public static int viewHeight;
    public static int iconTop;
    private static int textBaseY;
    public static int iconBottom;
    public static int iconCenterY;
    private static int textWidth;
    public static int scrollStep;
    public static boolean canScrollUp;
    public static boolean canScrollDown;
    private static String text;
    private static short[] textLayout;
    static int[] emptyList;
    public static int savedLeft;
    public static int currentPage;
    public static int savedTop;
    public static int savedBottom;
    public static int savedX;
    public static int savedY;
    public static int lastKey;
    public static int entryCount;
    public static boolean entryChanged;
    public static boolean entryVisible;
    public static boolean entrySelected;
    public static boolean entryLocked;
    public static int entryOffset;
    public static int entryIndex;
    public static short[] entries;
    public static byte[] entryData;
    public static int health;
    public static int lowHealth;
    public static int textOffset;
    public static int textTotal;
    public static int screenIndex;
    public static boolean forceReload;
    public static int menuChoice;
    public static boolean dialogVisible;
    public static int unlockTrick;
    public static boolean trickUnlocked;
    public static int trickStep;
    public static short[] trickKeys;
    public static short[] trickCodes;
    public static int trickIndex;
    public static boolean trickActive;
    public static int trickTimer;
    public static boolean trickShown;
    public static boolean trickUsed;
    public static boolean trickBlocked;
    public static int[] columnWeights;
    public static short[] slotValues;
    public static int selectedSlot;
    public static int hoveredSlot;
    public static int slotCount;
    public static int slotOffset;
    public static int slotSpacing;
    public static boolean slotChanged;
    public static int slotTimer;
    public static boolean slotBlinking;
    public static int slotBaseX;
    public static int slotBaseY;
    private static boolean promptShown;
    private static boolean promptAccepted;
    private static int repeatKey;
    private static int repeatDelay;
    private static int repeatTimer;
    private static int repeatRate;
    private static int repeatCount;
    private static boolean introShown;
    private static boolean dialogWaiting;
    private static byte[] introData;
    private static byte[] dialogData;
    public static byte[] saveData;
    public static int saveLength;
    public static byte[] loadData;
    public static int loadLength;
    public static short optionMask;
    private static int pageCount;
    /**
     * maxLevel is a blank static final int, set once during class initialization. Like the channel
     * fields, it is not a compile-time constant, so it cannot serve as a case label in a switch
     * statement.
     */
    static final int maxLevel;
    static byte[] flagBytes;
    static byte[] configBytes;
    public static int hitCount;
    private static int hitLimit;
    public static int roundState;
    public static int roundSlot;
    public static int gameModeIndex;
    public static int slotTimeLimit;
    /**
     * timeLimitMillis, startMillis and endMillis are longs, so a difference such as endMillis -
     * startMillis stays exact. Casting that difference to int keeps only the low 32 bits.
     */
    public static long timeLimitMillis;
    public static long startMillis;
    private static int deadlineTick;
    public static int slotRounds;
    public static long endMillis;
    public static boolean winFlag;
    public static boolean successFlag;
    public static String resultText;
    public static int roundScore;
    public static byte[] recordData;
    public static int[][] levelRanges;
    private static byte[] nameBytes;
    private static byte[] nameInput;
    public static String nameText;
    public static boolean pendingSave;
    public static int saveSlot;
    private static int lastTickTime;
    public static boolean hintShown;
    public static int hintTimer;
    public static int hintIndex;
    public static String[] messages;
    public static short[] messageOffsets;
    public static byte[] messageFlags;
    public static short[] helpX;
    public static short[] helpY;
    public static short[] helpWidth;
    public static short[] helpHeight;
    public static boolean[] helpVisible;
    public static boolean inMenu;
    public static int helpPage;
    public static Image titleImage;
    public static boolean isSaving;
    public static boolean dualMode;
    public static int rightEdge;
    public static int leftEdge;
    private static int helpScroll;
    private static String[] helpPages;
    private static int helpPageCount;
    public static int dialogCode;
    public static long dialogTime;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static boolean hasSaveData;
    public static int dialogResult;
    public static int dialogDefault;
    public static boolean isDirty;
    private static boolean toastActive;
    private static int toastX;
    private static int toastY;
    private static int toastTimer;
    public static int queuedButton;
    public static int scrollIndex;
    public static int scrollCount;
    public static int topScore;
    public static short[][] arrowFrames;
    public static byte[][] arrowData;
    public static int arrowCount;
    public static int coinsSpent;
    public static int arrowLeft;
    public static int arrowRight;
    public static int arrowBaseX;
    public static int arrowY;
    public static int arrowStep;
    public static int arrowOffset;
    public static int scrollMax;
    public static int arrowShift;
    public static int arrowTimer;
    /**
     * The arrow fields are ten separate short[] arrays plus one boolean[]. Nothing in the
     * declarations links their lengths, so each can be created, replaced or left null on its own.
     */
    public static short[] arrowXs;
    public static short[] arrowYs;
    public static short[] arrowWidths;
    public static short[] arrowHeights;
    public static short[] arrowColors;
    public static short[] arrowTargets;
    public static short[] arrowSpeeds;
    public static short[] arrowDelays;
    public static short[] arrowStates;
    public static short[] arrowTypes;
    public static boolean[] arrowVisible;
    public static int textColumn;
    public static int textFrame;
    public static int textRow;
    public static int textStyle;
    public static int textColor;
    public static Icon[] icons;
    private static byte[][] frameData;
    private static String[] scriptNames;
    private static byte[] currentScript;
    private static int recordPos;
    static int opcode;
    private static int stateKey;
    private static boolean hasBar;
    static int drawX;
    static int drawY;
    static int drawW;
    static int drawH;
    private static int clipLeft;
    private static int clipTop;
    private static int clipRight;
    private static int clipBottom;
    private static int clipWidth;
    private static int clipHeight;
    static int headerId;
    static int barHeight;
    static int clipX;
    private static int clipY;
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int barColor;
    private static int barStep;
    static int headerX;
    static int headerY;
    private static int headerWidth;
    private static boolean headerVisible;
    static int colorIndex;
    private static int colorRed;
    private static int colorGreen;
    private static int colorBlue;
    private static boolean flipped;
    private static int flipX;
    private static int flipY;
    private static int flipMode;
    private static short[] paletteShorts;
    private static int actorCount;
    private static int actorLimit;
    private static Sprite[] actorPool;
    private static int[] actorTypes;
    private static int frameTotal;
    private static short[][] frameShorts;
    private static byte[][] frameBytes;
    private static int[][] frameInts;
    private static int totalCommands;
    /**
     * The command fields are two-level arrays, one inner array per slot of the outer one. An outer
     * array made with new int[n][] holds n nulls, so each inner array must exist before an element
     * such as commandCounters[i][j] is written.
     */
    private static short[][] commandStarts;
    private static byte[][] commandFrames;
    private static boolean[][] commandActive;
    private static int[][] commandCounters;
    private static byte[][] commandTypes;
    private static byte[][] commandParams;
    private static int[][] commandPointers;
    private static int[][] commandLoopStart;
    private static int[][] commandEnds;
    private static int[][] commandTargetX;
    private static int[][] commandTargetY;
    private static int[][] commandTargets;
    private static int[][] commandSpeedX;
    private static int[][] commandSpeedY;
    private static int[] activeScript;
    private static int[] scriptLengths;
    private static int[] scriptBases;
    private static byte[][] scriptData;
    private static short[][] scriptOffsets;
    private static short[][] scriptFrames;
    private static int[] frameSizes;
    private static int interpTargetX;
    private static int interpTargetY;
    private static int pendingValue;
    private static int speedX;
    private static int speedY;
    private static boolean interpActive;

    /**
     * graphics, bufferGraphics and clipGraphics are set to null explicitly, which matches the
     * default a static reference gets anyway. A Graphics object draws onto the target that
     * produced it, and its clip, colour and translation persist between calls, so code sharing one
     * must set these values whenever it relies on them.
     */
    public static Graphics graphics = null;
    private static Graphics bufferGraphics = null;
    private static Graphics clipGraphics = null;
    static boolean firstFrame;
    private static int frameIndex;
    private static long frameNow;
    private static long lastPaint;
    static boolean readyFlag;
    /**
     * canvasWidth and canvasHeight start at 176 by 205, an area of 36080 pixels. They are neither
     * final nor linked to the Canvas getWidth and getHeight results, so those figures hold only
     * until code assigns new ones.
     */
    private static int canvasWidth = 176;
    private static int canvasHeight = 205;
    private static Display display;
    private static boolean canvasReady;
    private static MIDlet midlet;
    /**
     * frameDelay starts at 40 rather than 0, so the value is in place before any code assigns it.
     * Because it is private, only this class can change it.
     */
    private static int frameDelay = 40;
    /**
     * lastFrameTime is the only field that belongs to an instance. Each GameState object has its
     * own copy, and static code can reach it only through an object reference, such as the one
     * held in instance.
     */
    private long lastFrameTime;
    /**
     * pendingKey starts at -1 instead of the default 0. The Canvas key codes KEY_NUM0 through
     * KEY_NUM9 are the positive values 48 to 57, so -1 differs from all of them.
     */
    private static int pendingKey = -1;
    private static Image shadowImage = null;
    private static Graphics overlayGraphics = null;
    /**
     * firstPaint begins true, unlike the booleans around it, which begin false, so it reads true
     * until code first clears it.
     */
    private static boolean firstPaint = true;
    static int animTick;
    private static long frameStartTime;
    static int tickCount;
    static int frameCount;
    /**
     * instance holds a GameState object in static storage, which makes that object reachable from
     * static code and from other classes. It is null until assigned.
     */
    static GameState instance;
    private static byte[] soundData;
    private static byte[] musicData;
    /**
     * lastSound starts at -9999, so subtracting it from any value of 0 or more gives at least
     * 9999: for example, 500 - (-9999) = 10499.
     */
    private static int lastSound = -9999;
    private static int soundLoop;
    /**
     * java.util.Hashtable rejects null keys and null values with a NullPointerException, and its
     * methods are synchronized. get returns null when a key is absent, so a null result always
     * means a missing entry, never a stored null.
     */
    private static Hashtable imageCache;
    private static Hashtable soundCache;
    /**
     * bufferSize starts at 24 and cacheSize at 256. 256 is 2 to the 8th, the number of distinct
     * values a byte masked with & 0xFF can take, 0 through 255.
     */
    private static int bufferSize = 24;
    private static int cacheSize = 256;
    /**
     * A java.util.Random built without a seed gives a different sequence from run to run. Built or
     * reseeded with a fixed long, it repeats exactly.
     */
    private static Random random;
    private static int[] lookupTable;
    /**
     * tableSize starts at 256 and tableLimit at 804. An array whose size is taken from either
     * field gets the value current at that moment, and changing the field later does not resize an
     * array that already exists.
     */
    private static int tableSize = 256;
    private static int tableLimit = 804;
    private static String encodingName;
    private static InputStream resourceStream;
    private static int sourceType;
    private static byte[] resourceData;
    private static int dataPos;
    private static int readCount;
    private static short segmentEnd;
    private static int[] wordTable;
    private static short segmentCount;
    private static short[] segmentTable;
    private static int segmentIndex;
    private static int lastByte;
    private static boolean compressed;
    private static byte[] inputBuffer;
    private static byte[][] blocks;
    private static byte[] dictionary;
    private static int inputLength;
    /**
     * rangeLow and rangeCode are 64-bit longs, wide enough to hold any unsigned 32-bit quantity up
     * to 4294967295. An int would wrap to a negative number above 2147483647.
     */
    private static long rangeLow;
    private static long rangeCode;
    private static byte[] outputBuffer;
    private static int inputPos;
    private static short[] probabilities;
    private static int bytesRead = 0;
    private static int stringCount;
    /**
     * encoding starts as "UTF-8", a charset name of the kind that new String(byte[], String) and
     * String.getBytes(String) accept. Passing a name the platform does not support makes those
     * calls throw UnsupportedEncodingException.
     */
    private static String encoding = "UTF-8";
    private static byte[] stringData;
    private static int[] stringOffsets;
    private static String[] stringTable;
    /**
     * recordStore has MIDP's persistent record store type. Records in a store are addressed by
     * integer IDs that start at 1, and a store stays open until closeRecordStore has been called
     * as many times as it was opened.
     */
    private static RecordStore recordStore;
    private static int imageCount;
    private static int[] colorBuffer;
    private static Image fontImage;
    private static boolean fontLoaded = false;
    /**
     * touchSupported is a blank static final boolean, fixed once during class initialization.
     * After that, any branch on it takes the same path for as long as the class is loaded.
     */
    static final boolean touchSupported;
    private static boolean hudReady;
    private static int activeFlags;
    /**
     * bitmapTable is an int[][], so each inner array is separate and may differ in length. A
     * bounds check on one row says nothing about another.
     */
    private static int[][] bitmapTable;
    static boolean hudVisible;
    static int frameWidth;
    static int frameHeight;
    /**
     * Image.getGraphics returns a new Graphics each time it is called, with default clip and
     * colour, and that Graphics draws into the image's pixels. cachedImage and cachedGraphics are
     * separate fields, so nothing here forces the stored Graphics to belong to the stored image.
     */
    private static Image cachedImage;
    private static Graphics cachedGraphics;
    private static int hudWidth;
    private static int hudHeight;
    /**
     * hudWidth, hudHeight, hudX and hudY are private ints that start at 0, so any rectangle built
     * from them before they are assigned has zero size and sits at the origin.
     */
    private static int hudX;
    private static int hudY;
}
