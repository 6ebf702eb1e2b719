/*
 * Declares the shared state of a final MIDP Canvas that also implements Runnable. Except for
 * lastFrameTime, every field is static, so one copy of each value serves all code in the class and
 * every GameState object alike. Public fields are open to any class and unmarked ones to the same
 * package, so other code can change this state directly. Fields without an initializer start at 0,
 * false or null, and a few start at set values, such as 176 and 205 for canvasWidth and
 * canvasHeight. Static final fields without an initializer each get exactly one value while the
 * class initializes.
 */

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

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
    /**
     * Allocated with 30 entries in mode 10. Entries 9 and 10 have their animations reset at the
     * start of every deal and every demo.
     */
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
    /**
     * The fields below are shared by every static method here, so a value set by one call, such as
     * colorIndex before playFrame, is read by the next one.
     */
    public static int cameraY;
    public static int lastTick;
    public static int lives;
    public static int bonus;
    /**
     * Boolean statics such as blinkOn, changed and debugMode start false, because class
     * initialization gives every static boolean that value when no initializer is written.
     */
    public static boolean blinkOn;
    /**
     * Cleared on every deal. Mode 36 passes cursor state 3 to Table.setCursorState when this is set
     * and 5 when it is not.
     */
    public static boolean changed;
    /**
     * Set once the day bet's counter has been raised (increaseCounter); its own flag, not changed,
     * which finishRound sets on a win just before the counter is raised.
     */
    public static boolean counterIncreased;
    public static boolean debugMode;
    public static boolean allDealt;
    public static int canStartRound;
    /**
     * Selects the deal variant in mode 32 (cases 0 to 16). It also chooses the backdrop, the number
     * of slots copied for the HUD, and the effectPath entry used on autoPlay deals when bonusState
     * is nonzero.
     */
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
    /**
     * Set to cursorPos times 1000 on autoPlay deals that are not redraws. For example, a cursorPos
     * of 3 gives 3000.
     */
    public static int layoutWidth;
    public static boolean isBusy;
    public static int cursorPos;
    public static int boardLeft;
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
    /**
     * Holds the keyCode (32, 38 or 43) that suspended a game in mode 24 or 44. The mode 26 setup
     * reads it back to decide which groups to load.
     */
    public static int command;
    public static int menuDepth;
    /**
     * optionFlags, initDone, soundLevel, lastSoundTime and lastVolume are private, so only code in
     * this class can change them, while the public fields around them can be set from anywhere.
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
    /**
     * Chooses both the one-time setup branch and the update branch that run for every frame.
     */
    public static int gameMode;
    /**
     * Next mode asked for by ScreenRenderer.switchScreen; ScreenRenderer.changeScreenIfNeeded moves it
     * into gameMode after render.
     */
    public static int actionParam;
    /**
     * Read during setups as the code that led into the new mode. For example, 47 restores list
     * positions in mode 34, and 33 skips a sound in mode 13.
     */
    public static int keyCode;
    /**
     * One-shot flag. While it is true, the next applyGameMode runs the setup for gameMode and then
     * clears the flag, so each mode change is set up exactly once.
     */
    public static boolean canDraw;
    /**
     * When set, rendering is followed by a single GameHelper.runAction(keyCode) call, and then the
     * flag is cleared.
     */
    public static boolean notifyFlag;
    /**
     * Target stage stored by setStage and read by the mode 11 setup.
     */
    public static int currentStage;
    /**
     * Countdown decremented every frame while it is not -1. When it is 0 it sends pendingAction (if
     * one is set), then drops to -1 and stays there until something resets it.
     */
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
    /**
     * Upper clamp for stored value 466; 32767 is the largest short.
     */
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
    /**
     * Incremented once at the end of every mode 32 deal setup.
     */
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
    public static boolean sameStackAllowed;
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
    /** The fire key made lastHitId (the cursor's item); GameHelper.tick ends that hit on the next frame. */
    public static boolean skipMenuDraw;
    static int frameStart;
    static int drawCount;
    public static boolean useSmallCards;
    /** Klondike: the waste card is picked (another fire on the waste does not pick it again). */
    public static boolean wasteSelected;
    /**
     * On screen 5, maps currentItem to the slot whose rectangle is drawn.
     */
    static int[] itemOrder;
    static int hiddenCounter;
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
    /**
     * The shuffled deck. Dealing takes cards from the high end and writes -1 into each slot it
     * empties, so the undealt cards stay at the low indices.
     */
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
    /**
     * 4 when showHint is set, 1 when a right-hand list exists, and 2 otherwise. The value is copied
     * into layoutCount.
     */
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
    /**
     * Length of the "Achievements" record: one 16-bit word per game, games 0 to 17.
     */
    public static int achievementSize;
    /**
     * Stake steps of the stake slider (screen 27), one row per table; row index + 8 holds the
     * bonus of each step.
     */
    public static short[][] stepTable;
    /**
     * Prize of each stake step, per game below 12.
     */
    public static boolean inputReady;
    public static boolean isRedrawing;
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
    /**
     * Saved under the key "sys"; byte 0 marks that the exit text has been shown once, and byte 1
     * can take soundLevel.
     */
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
    /**
     * Slot position remembered when the cursor moves down onto the extra item 17, restored when it
     * moves back up.
     */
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
    /**
     * When 0, deals build the HUD arrays and stages 17, 18 and 39 preload group 8 instead of 7. When
     * nonzero, icons 12 and 24 are unloaded after each deal.
     */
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
    /**
     * Write position of the notice ring; enqueueMessageFull wraps it modulo 4, and resetQueue sets
     * it equal to queueSize.
     */
    public static int queueTail;
    public static int queueSize;
    /** Lines of the text page shown on screen 41, and the first line in view. */
    public static int pageLineCount;
    public static int pageScroll;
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
    /**
     * Set to 17 by the deal setup (mode 32) when it builds the HUD item arrays.
     */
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
    public static boolean scoreSaved;
    public static boolean scoreLoaded;
    public static byte[] primaryIconIds;
    public static byte[] secondaryIconIds;
    public static boolean autoPlay;
    /**
     * Cleared by the main menu (mode 13) setup.
     */
    public static boolean menuReady;
    private static int bonusX;
    private static int bonusY;
    public static int defaultRow;
    /**
     * 0 for a fresh deal, and 1 when mode 19 found a saved game. 2 makes mode 32 redraw the board
     * already in memory instead of dealing. Every deal setup resets it to 0, so a redraw applies to
     * one deal only.
     */
    public static int dealMode;
    /**
     * updateSelection reads this as rows of three entries. An entry's position, not its value,
     * decides which entries are its neighbours.
     */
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
    /**
     * lastHitTime and hoverLimit set the repeat timing in hitTestSprite, counted in tickCount
     * units.
     */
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
    /**
     * Packed date: day in bits 16 and up, month (0 to 11) in bits 12 to 15, year in the low 12
     * bits, as built by advanceDate.
     */
    static int dateCode;
    static int monthCode;
    static int prevPhase;
    static int activeRow;
    static int activeIndex;
    static int yearCode;
    /**
     * Upper day bound that advanceDays checks before rolling into the next month.
     */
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
    /**
     * Shop card state per option: -1 locked and not drawn as selectable, 0 buyable, 2 owned or at
     * the cap; element 16 + index on layer 13 shows card index.
     */
    public static byte[] cardData;
    public static int extraX;
    public static int extraY;
    /**
     * Set while the selected card is not in state 2 and its cost fits in roundScore, that is,
     * while it can be bought; purchaseOption does nothing unless it is set.
     */
    public static boolean budgetWarning;
    static int selectedIndex;
    private static byte[] selectionData;
    /**
     * Counter indices from the largest count to the smallest, built by initMenu.
     */
    private static byte[] order;
    /**
     * Sum of the 17 counters that initMenu reads; when it is zero, both arrays stay all zero and
     * the division is skipped.
     */
    private static int displayMode;
    public static int extraZ;
    public static int textHeight;
    private static int textBoxLeft;
    private static int textBoxTop;
    /**
     * Width left for text once the scroll bar column is taken off the box.
     */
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
    /**
     * Script entries in which the value -2 marks a boundary that trimEntries scans for.
     */
    public static short[] entries;
    public static byte[] entryData;
    public static int health;
    public static int lowHealth;
    /**
     * First wrapped line shown in frame 61's paragraph; drawFrame draws an up arrow while it is
     * above 0.
     */
    public static int textOffset;
    /**
     * Line count of frame 61's paragraph, taken from lines[0] of the wrap result on every draw.
     */
    public static int textTotal;
    /**
     * Number of lines frame 61 shows at once, set by drawFrame to 3, or to 12 when the box is
     * narrower than 88.
     */
    public static int screenIndex;
    public static boolean forceReload;
    public static int menuChoice;
    public static boolean dialogVisible;
    public static int unlockTrick;
    public static boolean trickUnlocked;
    public static short[] trickKeys;
    public static short[] trickCodes;
    public static int trickIndex;
    public static boolean trickActive;
    public static int trickTimer;
    public static boolean trickShown;
    public static boolean trickUsed;
    public static boolean trickBlocked;
    /**
     * Output of sortRanks: position i holds the index of the i-th smallest record in hitIds.
     */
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
    /**
     * Persistent byte store; other fields and methods write to fixed offsets such as 22 to 26, 421
     * plus layoutIndex, and 1218 to 1226.
     */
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
    /**
     * Read at fixed indices, many written as 18 plus an offset. For example, 18 + 11 is index 29,
     * the limit that updateSelection and paintSelection compare against.
     */
    static byte[] flagBytes;
    /**
     * Two bytes read from the "sys" record; byte 1 is the starting volume.
     */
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
    /**
     * Parallel arrays of 20 entries, one index per message; the Copy arrays keep the starting
     * position given to addMessage.
     */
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
    /**
     * The queuedButton value hasChanged saw last, kept so it can tell when queuedButton changes.
     */
    private static int seenStateVersion;
    public static int scrollIndex;
    public static int scrollCount;
    public static int topScore;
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
    public static int targetRank;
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
    /**
     * Step of the star-rating animation of mode 28; the mode setup resets it to 0.
     */
    public static int progressStep;
    public static int textColor;
    public static Icon[] icons;
    /**
     * Raw frame-record bytes per slot; loadLevelData puts the same array into scriptData, so record
     * writes change these arrays too.
     */
    private static byte[][] frameData;
    private static String[] scriptNames;
    /**
     * Script selected for the record cursor; every method sets it together with recordPos before
     * walking records.
     */
    private static byte[] currentScript;
    /**
     * Byte cursor into the current script; drawFrame and registerFrame stop when it reaches the
     * script length, and it is saved around nested draws.
     */
    private static int recordPos;
    /**
     * Opcode of the last record header read, choosing the payload layout (0 to 11).
     */
    static int opcode;
    /**
     * Key word of the record: drawFrame and registerFrame keep the stored value, while playFrame
     * and loadFrame overwrite it with the record's ordinal in the script.
     */
    private static int stateKey;
    /**
     * Visibility flag shared by every record type: drawFrame paints a record only when it is true,
     * and it is stored as the word 1 or 0.
     */
    private static boolean hasBar;
    /**
     * Rectangle and colour fields that the code reads right after loadFrame, so it relies on that
     * call to fill them for the loaded element.
     */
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
    /**
     * Pool of 100 sprites for animated image records, created by registerFrame; slot i belongs to
     * the record whose packed key is in actorTypes[i].
     */
    private static Sprite[] actorPool;
    /**
     * Per slot, (frameID << 16) | record key, or -1 when free; it must exist before drawFrame
     * meets an animated image or notifyOwner runs.
     */
    private static int[] actorTypes;
    private static int frameTotal;
    private static short[][] frameShorts;
    private static byte[][] frameBytes;
    /**
     * totalCommands is the command count of the most recent load, summed over all its scripts.
     */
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
    /**
     * Tick counter per command; starts at -1, so the first runScript tick makes it 0, and it then
     * counts ticks since the script started.
     */
    private static int[][] commandCounters;
    private static byte[][] commandTypes;
    private static byte[][] commandParams;
    /**
     * Offset of the last keyframe that fired; its time is the interpolation start.
     */
    private static int[][] commandPointers;
    /**
     * Offset of the next keyframe to wait for, or -1 once the command has passed its last keyframe.
     */
    private static int[][] commandLoopStart;
    private static int[][] commandEnds;
    /**
     * Values captured from the target record when a keyframe fires, used as the starting point for
     * interpolating towards the next keyframe.
     */
    private static int[][] commandTargetX;
    private static int[][] commandTargetY;
    private static int[][] commandTargets;
    private static int[][] commandSpeedX;
    /**
     * Script running in each slot, -1 for none.
     */
    private static int[][] commandSpeedY;
    private static int[] activeScript;
    private static int[] scriptLengths;
    private static int[] scriptBases;
    private static byte[][] scriptData;
    private static short[][] scriptOffsets;
    private static short[][] scriptFrames;
    private static int[] frameSizes;
    /**
     * Scratch values passed between the record helpers: applyCondition fills interpActive and
     * pendingValue, and applyResult, writeSpeedX and writeSpeedY read them.
     */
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
    static Graphics bufferGraphics = null;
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
    /**
     * True while paint is updating, so a repeated or nested paint returns at once.
     */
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
    /**
     * Milliseconds since the previous paint, clamped to 0..1000.
     */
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
    private static Random random = new Random();
    private static int[] lookupTable;
    /**
     * tableSize starts at 256 and tableLimit at 804. An array whose size is taken from either
     * field gets the value current at that moment, and changing the field later does not resize an
     * array that already exists.
     */
    private static int tableSize = 256;
    private static int tableLimit = 804;
    private static String encodingName;
    /**
     * The stream, the read position and the offset table below describe one open segment, and
     * seekChunk keeps them consistent.
     */
    private static InputStream resourceStream;
    private static int sourceType;
    private static byte[] resourceData;
    private static int dataPos;
    /**
     * readCount counts bytes consumed since the current stream was opened, and seekChunk compares it
     * with offsets in wordTable.
     */
    private static int readCount;
    private static short segmentEnd;
    private static int[] wordTable;
    private static short segmentCount;
    private static short[] segmentTable;
    private static int segmentIndex;
    static int lastByte;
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
    /**
     * Running count of bytes consumed by the read helpers; end-of-stream reads in readUnsignedByte
     * are not counted.
     */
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
    /**
     * Effect selector for applyLayerEffect. The bits are tested in the order 0x800, 0x400, 0x80,
     * 0x100, so among these the first set bit decides the effect.
     */
    private static int activeFlags;
    /**
     * Effect parameters indexed by effect row: row 11 is used by scaling, row 10 by alpha and row
     * 8 by the band. Column 0 of each row goes to resolveFlag.
     */
    private static int[][] bitmapTable;
    static boolean hudVisible;
    /**
     * Hold the dimensions after any width/height swap, so they describe the pixels that were
     * actually processed.
     */
    static int frameWidth;
    static int frameHeight;
    /**
     * Image.getGraphics returns a new Graphics each time it is called, with default clip and
     * colour, and that Graphics draws into the image's pixels. cachedImage and cachedGraphics are
     * separate fields, so nothing here forces the stored Graphics to belong to the stored image.
     */
    static Image cachedImage;
    static Graphics cachedGraphics;
    private static int hudWidth;
    private static int hudHeight;
    /**
     * hudWidth, hudHeight, hudX and hudY are private ints that start at 0, so any rectangle built
     * from them before they are assigned has zero size and sits at the origin.
     */
    private static int hudX;
    private static int hudY;
    /** Shared with ScreenRenderer: stake slider, reversi, golf deal, credits, map travel. */
    public static int affordableSteps;
    public static int betMessageDelay;
    public static int captureCount;
    public static int captureValue;
    public static int cellX;
    public static int cellY;
    public static int golfCombo;
    public static int confirmScreen;
    public static int customizeMenu;
    public static int hintProgress;
    public static int hintState;
    public static int movingCard;
    public static int readPosition;
    public static int resumeScreen;
    public static int savedCursorColumn;
    public static int targetStack;
    public static int textAreaX;
    public static int textAreaY;
    public static int textAreaWidth;
    public static int textAreaHeight;
    public static int tweenStartX;
    public static int tweenStartY;
    public static int tweenEndX;
    public static int tweenEndY;
    public static int tweenSteps;
    public static int winPercent;
    public static int zeroDelayCount;
    public static boolean recordCaptures;
    public static boolean showSelectionArrow;
    public static boolean sliderDragging;
    public static short[] particleFrame;
    public static short[] particleSprite;
    public static short[] particleX;
    public static short[] particleY;
    /** Achievement counters of GameHelper.onCardPlaced; event 8 (a new deal) resets them. */
    public static int aceCount;
    public static int kingCount;
    public static int kingStreak;
    public static int sameSuitStreak;
    public static int sameRankStreak;
    public static int sameRankPairs;
    public static int stepStreak;
    public static int stepDirection;
    public static int sequenceLength;
    public static boolean ascending;
    public static int lastRank;
    public static int lastSuit;
    public static int mode16Moves;
    public static int oddMatches;
    public static int specialMoveCount;
    public static int comboBase;
    public static int moveCount;
    public static int turnCounter;
    public static int hintCount;
    public static byte[] rankCounts;
    public static byte[] rankCounts2;
    public static boolean flagA;
    public static boolean specialFlag;
    public static boolean cornerFlag;
    public static boolean finalFlag;
    public static boolean lineFormed;
    public static int lastRow;
    public static int lastCol;
    public static int foundationRank;
    public static int targetValue;
    public static boolean allAchieved;
    /** Pairs game 4, memory game 12 and speed game 16. */
    public static int dealIndex;
    public static int playsA;
    public static int playsB;
    public static int lastDraggedIndex;
    /** End of a deal, location progress, stake slider and tutorial pages. */
    public static int introStep;
    public static int introTicks;
    public static int introDelay;
    public static boolean wantMenu;
    public static boolean canDeal;
    public static int targetScore;
    public static int fadeLevel;
    public static boolean anyKeyPressed;
    public static int blinkCount;
    public static int sliderMin;
    public static int sliderMax;
    public static int sliderPos;
    public static int sliderFrom;
    public static int sliderTo;
    public static int sliderValue;
    public static boolean canIncrease;
    public static boolean canDecrease;
    public static int totalBet;
    public static int tutorialCount;
    public static int tutorialRows;
    public static int tutorialMax;
    public static boolean tutorialDirty;
    public static boolean wasPressed;
    /** HUD soft keys, notification popups and dialogs. */
    public static short[] hudKeyRects;
    public static boolean[] hudKeyDown;
    public static boolean[] hudKeyDisabled;
    public static int pressedKey;
    public static int popupSelected;
    public static int popupState;
    public static boolean popupLocked;
    public static boolean popupFromPause;
    public static boolean popupSticky;
    public static int popupDuration;
    public static int popupSound;
    public static int closeSound;
    public static boolean soundOn;
    public static boolean soundWasOn;
    public static int dialogReturn;
    public static short[] messageKeys;
    public static boolean restartPending;
    public static boolean skipReset;
    public static boolean menuOpen;
    public static int actionFlag;
    public static boolean quickStart;
    public static boolean customDeck;
    public static int clipColor;
    public static int clipExtra;
    public static int pendingDialog;
    public static boolean dayNoticeShown;
    /** Diary pages, calendar cells, credits, location menu, double tap, assets, card strips. */
    public static int diaryStamp;
    public static int diaryTitle;
    public static int diaryEndPos;
    public static int entryStart;
    public static int entryEnd;
    public static int entryPos;
    public static int clearedEntries;
    public static int entryDepth;
    public static int entryTitleOffset;
    public static int minDiarySize;
    public static String shownText;
    public static short[] gridRects;
    public static int gridCellW;
    public static int gridCellH;
    public static boolean gridActive;
    public static int scrollMin;
    public static int scrollDelta;
    public static boolean firstRun;
    public static int levelRangeStart;
    public static int levelRangeEnd;
    public static int travelStep;
    public static int lastTapKey;
    public static int tapDeadline;
    public static short[] dayStats;
    public static byte[][] costTable;
    public static byte[] labelTable;
    public static short[] effectPath;
    public static int cardOverlap;
    /** Touch positions allocated at start-up (GameHelper case 72). */
    public static short[] pointerStartX;
    public static short[] pointerStartY;
    public static short[] pointerLastX;
    public static short[] pointerLastY;
    public static short[] pointerDownX;
    public static short[] pointerDownY;
    public static short[] pointerUpX;
    public static short[] pointerUpY;
    public static short[] pointerMoveX;
    public static short[] pointerMoveY;
    public static boolean[] pointerDown;
    /** Soft-key touch rects, the OK page and the effect ring. */
    public static int exitAction;
    public static int hoverCard;
    public static int effectIndex;
    public static boolean allowPartialMoves;
    public static boolean boardHidden;
    public static short[] leftKeyRect;
    public static short[] rightKeyRect;
    public static boolean leftHeld;
    public static boolean rightHeld;
    /** Saved game: SolitaireGame2.saveGame writes these and SolitaireHelper.loadSave reads them. */
    public static int bonusTotal;
    public static int roundCount;
    public static int betCount;
    public static int betTotal;
    public static int winnings;
    public static boolean screenReady;
    public static int selectedOffset;
    public static byte[] pathCells;
    public static int turnOwner;
    public static int aiDelay;
    public static byte[][] aiWeights;
    /** Undo streaks, hint highlight, reversi page 14, dialogs, credits, tutorial script. */
    public static int streakBonus;
    public static int columnStreak;
    public static int comboPoints;
    public static int foundationStreak;
    public static int moveStreak;
    public static int wasteStreak;
    public static int failCount;
    public static int pickedIndex;
    public static boolean indexSelected;
    public static int pendingSelect;
    public static int pendingTarget;
    public static int undoSpent;
    public static int selectedPile;
    public static boolean wasteHighlighted;
    public static boolean aiPassed;
    public static int altTarget;
    public static int bestTarget;
    public static int flippedCount;
    public static int lastMoveX;
    public static int lastMoveY;
    public static boolean moveStarted;
    public static int returnPhase;
    public static int savedReturnPhase;
    public static int savedTurnOwner;
    public static boolean pileMoveActive;
    /** Game 9: the column (item 12 to 15) the cursor left for the stock, where left brings it back. */
    public static int stockReturnItem;
    public static boolean betDeclined;
    public static int betResult;
    public static boolean dailyPending;
    public static int dailyResult;
    public static boolean bonusMode;
    public static int[] locationCosts;
    public static int elapsedSeconds;
    public static boolean endFlag;
    public static int menuOffset;
    public static boolean menuPending;
    public static int creditsIndex;
    public static boolean pendingLoad;
    public static boolean quitFlag;
    public static byte[] rollRecords;
    public static int scriptOp;
    public static int scriptValue;
    public static boolean statsEnabled;
    public static boolean waitFlag;
    public static int bestComboCount;
    public static boolean countMove;
    public static int autoSolveThreshold;
    public static Object effectData;
    public static Object effectFrames;
    public static Object effectTimes;
    public static Object hintData;
    public static Object historyCards;
    public static Object overlayData;

    /* ---- from GameState.2.java ----
     * A MIDP canvas whose static fields hold the program's shared state and whose methods drive start,
     * pause and resume, sound playback, shop purchases and drawing of the selection frame. The
     * constructor stores itself in instance, resets state and builds the key tables; start() launches
     * a thread on this Runnable only the first time. pauseGame() sets firstFrame, and the next
     * onTick() re-stamps the clocks, resets state and resumes. loadResources() must run before the
     * sound methods, since it fills soundLevel and Sprite data; flagBytes must also be set, or every
     * play call does nothing.
     */

    static {
        touchSupported = true;
        hudReady = false;
        activeFlags = 0;
        bitmapTable = null;
        cachedImage = null;
        cachedGraphics = null;
        hudWidth = 0;
        hudHeight = 0;
        scriptNames = new String[20];
        frameTotal = 1;
        hasNewLevel = true;
        boundsLeft = new int[4];
        boundsTop = new int[4];
        boundsRight = new int[4];
        boundsBottom = new int[4];
        actorFrames = new int[4];
        slotY = new int[4];
        slotW = new int[4];
        slotH = new int[4];
        difficulty = 1;
        // The chained assignment runs from the inside out: stepTwo = 2, then each outer step adds
        // 1, so stepThree = 3 and so on up to stepEight = 8.
        lastTick = (cameraY = (applyCondition = (levelFour = (levelThree = (levelTwo = (levelOne = 1 + 1) + 1) + 1) + 1) + 1) + 1) + 1;
        lives = 12;
        counterIncreased = false;
        canStartRound = 10;
        layoutWidth = -1;
        shortTable = new short[5];
        byte[] fullRow = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 1};
        byte[] partialRow = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};
        pendingAction = -1;
        frameTimer = -1;
        maxSteps = 127;
        maxBonus = 32767;
        levelSeeds = new long[21];
        seeds = new long[21];
        panelVisible = false;
        needsRedraw = false;
        currentItem = -1;
        drawingItem = false;
        itemOrder = new int[7];
        primaryChannel = SolitaireHelper.randomIconIndex(0, 3);
        secondaryChannel = SolitaireHelper.randomIconIndex(0, 1);
        textTable = new byte[][]{{8, 1, 5, 5, 1, 8}, {1, 1, 3, 3, 1, 1}, {5, 3, 4, 4, 3, 5}, {5, 3, 4, 4, 3, 5},
                {1, 1, 3, 3, 1, 1}, {8, 1, 5, 5, 1, 8}};
        // The card Reversi pieces (game 14): the player's (sourceLength) and the computer's
        // (playerLives). No file sets them; any two cards but 0 and 1, the cells' placeholders, do:
        // the kings of suits 0 and 2.
        sourceLength = 12;
        playerLives = 44;
        indexTable = new int[]{3, 1, 0, 5, 4, 6, 2, 7};
        bonusPoints = 9;
        keyMapUp = new short[]{72, 52, 1, 0, 29, 13, 11, 14, 19, 21, 25, 4, 18, 17, 20, 3, 34, 8, -2, 10, 68, -2, 9, 62, -2, 1, 69, 65};
        keyMapDown = new short[]{-2, 8, 49, 63, 9, 16, 23, 67, 27, 26, 31, 36, -2, 1, 73};
        keyMapLeft = new short[]{-2, 8, 47, 54, 59, 2, 37, 38, 39, 40, 41, 42, 67};
        keyMapRight = new short[]{-2, 4, 32, 60, -2, 5, 30, -2, 6, 10, 56, 57, 50, 51, 48, 61, -2, 7, 5, 6, 15, 12, 24, 35, -2, 1, 74, 64};
        keyMapFire = new short[]{-2, 3, -2, 4, 32, 60, -2, 5, 30, -2, 7, 5, -2, 6, 10, -2, 1};
        keyMapSoft = new short[]{-2, 8, 44, 47, 9, 31, -2, 3, 46, 35, -2, 5, 30, -2, 1, 64};
        sessionState = -1;
        cursorRow = -1;
        needsLayout = false;
        boardIndex = -1;
        queueCount = 36;
        tutorialTimer = 7;
        musicOn = false;
        rowOrder = new int[]{3, 4, 1, 0, 5, 2};
        // Per place of the career map: the difficulty and the top stake shown on the map, and the
        // credits a place gives to a player who has fewer (the games screen, 17).
        messageQueue = new short[]{1, 2, 3, 4, 5, 6};
        trickKeys = new short[]{1000, 2000, 3000, 4000, 5000, 6000};
        locationCosts = new int[]{50, 100, 150, 200, 250, 300};
        // The shop's prices (screen 56, texts 302-306: 100 and 500 undos, 100 and 500 hints, the deck);
        // no source of this build holds them.
        costs = new int[]{500, 250, 2000, 1000, 5000};
        pointerX = -1;
        pointerY = -1;
        hitX = -1;
        hitY = -1;
        lastHitId = -1;
        hoverStep = 20;
        hoverLimit = 1000;
        checksumOffset = 150;
        playerSpeed = 7;
        entryTitleOffset = 1;
        dataOffset = 2;
        enemyCount = 6;
        itemCount = 7;
        coinCount = 8;
        gravity = 5;
        bulletSpeed = 6;
        bulletDamage = 11;
        lastKeyByte = -50;
        recordCount = 3;
        ammo = 8;
        dayLimit = 31;
        fireRate = 3;
        daysInMonth = new byte[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        emptyList = new int[0];
        health = 3;
        columnWeights = null;
        slotValues = new short[16];
        selectedSlot = -1;
        slotCount = -1;
        slotOffset = 2;
        slotChanged = false;
        introData = new byte[]{0, 6, 4, 8, 1, 2, 10, 3, 5, 7, 11, 9};
        dialogData = new byte[]{3, 6, 10};
        pageCount = canStartRound;
        // pageOffset was just copied from pageCount (10), so goldenIndex comes out as 1230 + 10 =
        // 1240.
        maxLevel = 1230 + pageCount;
        achievementSize = 36;
        hitLimit = 9;
        hintShown = false;
    }

    /**
     * Sets running to -1 so that the first start() starts the thread. It casts both arguments, so
     * they must be a MIDlet and a Display.
     */
    public GameState(Object midletObject, Object displayObject) {
        super();
        instance = this;
        frameIndex = -1;
        canvasReady = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        enterFullScreen();
        soundCache = new Hashtable();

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

        soundCache.put(new Integer(-5), new Integer(0x5));
        soundCache.put(new Integer(-1), new Integer(0x1));
        soundCache.put(new Integer(-2), new Integer(0x2));
        soundCache.put(new Integer(-3), new Integer(0x3));
        soundCache.put(new Integer(-4), new Integer(0x4));

        // Both clocks start at the same instant.
        frameStartTime = System.currentTimeMillis();
        lastFrameTime = frameStartTime;
    }

    /**
     * The first call (running < 0) allocates the key buffers, seeds random from the clock and
     * starts the thread. Every call, including later ones, switches gameMode and actionParam to
     * 10 and enables drawing.
     */
    public final void start() {
        if (frameIndex < 0) {
            canvasWidth = 176;
            canvasHeight = 205;
            soundData = new byte[bufferSize];
            musicData = new byte[bufferSize];
            long currentTimeMillis = System.currentTimeMillis();
            // An existing Random is reseeded instead of replaced.
            if (random == null) {
                random = new Random(currentTimeMillis);
            } else {
                random.setSeed(currentTimeMillis);
            }
            frameIndex = 0;
            new Thread(this).start();
        }
        gameMode = 10;
        actionParam = 10;
        canDraw = true;
    }

    /**
     * Called each tick. After a pause (firstFrame true) it moves frameNow, frameStartTime and
     * lastFrameTime to the current time, resets state and calls clearFlags() before the per-mode
     * checks.
     */
    public final void onTick() {
        if (firstFrame) {
            long currentTimeMillis;
            frameNow = currentTimeMillis = System.currentTimeMillis();
            frameStartTime = currentTimeMillis;
            this.lastFrameTime = currentTimeMillis;
            firstFrame = false;
            this.enterFullScreen();
            readyFlag = true;
            // Repaints here only when canvasReady is false.
            if (!canvasReady) {
                this.repaint();
            }
            clearFlags();
        }
        // Undoes the GameScreen pause that pauseGame sets for mode 30.
        if (gameMode == 30) {
            LicenseCheck.setPaused(false);
        }
        if (gameMode == 33) {
            // In mode 33, CardGame gets mode 0 when lastState is 7 or 21, and mode 1 otherwise.
            if (lastState != 7 && lastState != 21) {
                GameHelper.setCurrentCard(1);
            } else {
                GameHelper.setCurrentCard(0);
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
                LicenseCheck.setPaused(true);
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
                if (value == textChunks[y][x]) {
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
        if (GameHelper.readShortFrom(466) < levelTotal) {
            if (counterIncreased == false) {
                int current;
                int number;
                if ((current = GameHelper.readShortFrom(466) + baseValue) > maxBonus) {
                    number = maxBonus;
                } else {
                    number = current;
                }
                SolitaireGame2.writeShort(466, number);
                new StringBuffer().append("<- Counter is increased to ").append(number);
                // Pays moneyReward through bonus when the current row's column 7 is 1, or when the
                // new value reaches the limit. With a limit of 10, going from 8 to 11 pays even if
                // that column is 0.
                if ((endOfArea[previousScreen][cameraY] == 1 && number <= levelTotal) || number >= levelTotal) {
                    new StringBuffer().append("<- Money are increased on ").append(dayStep).append("$");
                    bonus = dayStep;
                    firstTick = false;
                    SolitaireGame2.setDailyBetTaken(true);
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
            return GameHelper.replaceFirst(getString2(152), playerName, formatMinutes(seconds));
        }
        String text = GameHelper.replaceFirst(getString2(153), playerName, formatMinutes(seconds));
        int rest = seconds % 60;
        return GameHelper.replaceFirst(text, playerName, new StringBuffer().append("").append(rest < 10 && rest != 0 ? "0" : "").append(rest).toString());
    }

    /**
     * Places sprite 11's frame relative to the centre of boundsB. For boundsB (10, 20, 40, 30) the
     * centre is (30, 35); a frame offset of (-5, -5) and size 12x12 covers 25..37 by 30..42, so
     * the union stays (10, 20, 40, 30).
     */
    private static void layoutBounds(int frame) {
        boundsBottom[0] = boundsTop[0] + boundsTop[2] / 2 + sprites[11].getFrameX(frame);
        boundsBottom[1] = boundsTop[1] + boundsTop[3] / 2 + sprites[11].getFrameY(frame);
        boundsBottom[2] = sprites[11].getFrameWidth(frame);
        boundsBottom[3] = sprites[11].getFrameHeight(frame);

        // union of the frame rectangle and the selection rectangle
        int[] merged = new int[4];
        int frameRight = boundsBottom[0] + boundsBottom[2];
        int frameBottom = boundsBottom[1] + boundsBottom[3];
        int selectionRight = boundsTop[0] + boundsTop[2];
        int selectionBottom = boundsTop[1] + boundsTop[3];
        merged[0] = Math.min(boundsBottom[0], boundsTop[0]);
        merged[1] = Math.min(boundsBottom[1], boundsTop[1]);
        merged[2] = Math.max(frameRight, selectionRight) - merged[0];
        merged[3] = Math.max(frameBottom, selectionBottom) - merged[1];
        // boundsD gets a new array, so references to the old array no longer follow it.
        boundsBottom = merged;
    }

    /**
     * Draws sprite 11 around the current item: frame 19 while drawingItem is true, until
     * gameInitStep2(5) clears it, and frame 20 otherwise. Nothing is drawn when the resolved index is
     * -1.
     */
    public static void drawSelection() {
        int index;

        index = currentItem;
        // In game 5, items below 28 are remapped through itemOrder unless isRedrawing is set.
        if (cursor == 5 && currentItem < 28) {
            if (!trickUsed) {
                index = itemOrder[currentItem];
            }
        }
        if (index == -1) {
            return;
        }

        // In game 16 with command 65, the item is lastY. Its position comes from drawX and drawY
        // after prepareItem, and only its size comes from activeKeys.
        if (cursor == 16) {
            if (focusCol == 65) {
                index = lastY;
                loadFrame(44, 9 + lastY);
                boundsTop[0] = drawX - 3;
                boundsTop[1] = drawY - 3;
                // The +6 matches the 3-pixel padding subtracted on each side.
                boundsTop[2] = hitAreas[(index << 2) + 2] + 6;
                boundsTop[3] = hitAreas[(index << 2) + 3] + 6;
                if (drawingItem) {
                    boundsRight[0] = boundsTop[0];
                    boundsRight[1] = boundsTop[1];
                    boundsRight[2] = boundsTop[2];
                    boundsRight[3] = boundsTop[3];
                    layoutBounds(19);
                    if (cursor == 8 && index >= 6) {
                        sprites[11].drawFrame(graphics, 19, boundsTop[0] + boundsTop[2] / 2 - 6, boundsTop[1] + boundsTop[3] / 2, 0);
                    } else {
                        sprites[11].drawFrame(graphics, 19, boundsTop[0] + boundsTop[2] / 2, boundsTop[1] + boundsTop[3] / 2, 0);
                    }
                    // The selected frame shows until gameInitStep2(5) reports true, and then the
                    // plain frame takes over on later calls.
                    if (gameInitStep2(5)) {
                        drawingItem = false;
                    }
                    return;
                }
                layoutBounds(20); // draw selection
                if (cursor == 8 && index >= 6) {
                    sprites[11].drawFrame(graphics, 20, boundsTop[0] + boundsTop[2] / 2 - 6, boundsTop[1] + boundsTop[3] / 2 - 2, 0);
                    return;
                }
                sprites[11].drawFrame(graphics, 20, boundsTop[0] + boundsTop[2] / 2, boundsTop[1] + boundsTop[3] / 2 - 2, 0);
                return;
            }
        }

        // Reads the item's four shorts; for example, index 2 uses activeKeys[8] to [11].
        boundsTop[0] = hitAreas[(index << 2) + 0] - 3;
        boundsTop[1] = hitAreas[(index << 2) + 1] - 3;
        boundsTop[2] = hitAreas[(index << 2) + 2] + 6;
        boundsTop[3] = hitAreas[(index << 2) + 3] + 6;

        if (drawingItem) {
            boundsRight[0] = boundsTop[0];
            boundsRight[1] = boundsTop[1];
            boundsRight[2] = boundsTop[2];
            boundsRight[3] = boundsTop[3];
            layoutBounds(19); // selected
            // On screen 8, items 6 and up draw the sprite 6 pixels left of centre.
            if (cursor == 8 && index >= 6) {
                sprites[11].drawFrame(graphics, 19, boundsTop[0] + boundsTop[2] / 2 - 6, boundsTop[1] + boundsTop[3] / 2, 0);
            } else {
                sprites[11].drawFrame(graphics, 19, boundsTop[0] + boundsTop[2] / 2, boundsTop[1] + boundsTop[3] / 2, 0);
            }
            if (gameInitStep2(5)) {
                drawingItem = false;
            }
        } else {
            // The plain frame is drawn 2 pixels higher than the selected frame.
            layoutBounds(20); // draw selection
            if (cursor == 8 && index >= 6) {
                sprites[11].drawFrame(graphics, 20, boundsTop[0] + boundsTop[2] / 2 - 6, boundsTop[1] + boundsTop[3] / 2 - 2, 0);
            } else {
                sprites[11].drawFrame(graphics, 20, boundsTop[0] + boundsTop[2] / 2, boundsTop[1] + boundsTop[3] / 2 - 2, 0);
            }
        }
    }

    /**
     * Succeeds only when money covers cost and value 14 stays at or below 1000 afterwards. For
     * example, 995 + 10 fails and nothing changes. On success it saves value 14, deducts money,
     * saves money under 1210 and calls CardGame.update().
     */
    private static boolean tryBuyCoins(int coins, int cost) {
        int currentCoins = ScreenRenderer.readIntAt(14);
        if (coinsSpent >= cost) {
            if (currentCoins + coins <= 1000) {
                SolitaireHelper.setOptionsTimer(14, currentCoins + coins);
                coinsSpent -= cost;
                SolitaireHelper.setOptionsTimer(1210, coinsSpent);
                GameHelper.saveProgress();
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
        if (bonusState == 0) {
            available = coinsSpent - arrowRight;
            if (ScreenRenderer.readIntAt(14) <= 0 && available < rawBytes[selectedLevel * 2]) {
                SolitaireGame2.setChannelMuted(1, false);
            }
            if (ScreenRenderer.readIntAt(18) <= 0 && available < rawBytes[selectedLevel * 2 + 1]) {
                SolitaireGame2.setChannelMuted(2, false);
            }
        }
    }

    /**
     * With trackChanges off it always reports a change. With trackChanges on it returns true only
     * once for each new stateVersion, because it records what it saw.
     */
    public static final boolean hasChanged() {
        if (isSaving && seenStateVersion == queuedButton) {
            return false;
        }
        seenStateVersion = queuedButton;
        return true;
    }

    /**
     * Same rules as tryBuyCoins, applied to value 18.
     */
    private static boolean tryBuyGems(int coins, int cost) {
        int currentGems = ScreenRenderer.readIntAt(18);
        if (coinsSpent >= cost) {
            if (currentGems + coins <= 1000) {
                SolitaireHelper.setOptionsTimer(18, currentGems + coins);
                coinsSpent -= cost;
                SolitaireHelper.setOptionsTimer(1210, coinsSpent);
                GameHelper.saveProgress();
                return true;
            }
        }
        return false;
    }

    /**
     * Acts on menu results 0 and -2, the same results on which handleInput returns to command.
     */
    public static void flushIfPaused() {
        if (queueSelected == 0 || queueSelected == -2) {
            SolitaireHelper.drawScreen(2);
        }
    }

    /**
     * A fire press maps selections 1, 3, 4 and 5 to screens 1, 15, 6 and 0, each with sound 22. -1
     * does nothing, and any other selection calls GameCore.refresh().
     */
    private static void handleInput() {
        if (fireKeyDown) {
            switch (GameHelper.pollInputAction()) {
                case -1:
                    break;
                case 1:
                    GameHelper.showScreen(1, -1);
                    sendSignal(0, 22, 1, false);
                    break;
                case 3:
                    GameHelper.showScreen(15, -1);
                    sendSignal(0, 22, 1, false);
                    break;
                case 4:
                    GameHelper.showScreen(6, -1);
                    sendSignal(0, 22, 1, false);
                    break;
                case 5:
                    GameHelper.showScreen(0, -1);
                    sendSignal(0, 22, 1, false);
                    break;
                default:
                    SolitaireGame2.exitToMenu();
                    break;
            }
        }
        if (musicPlaying) {
            switch (queueSelected) {
                case 2:
                    ScreenRenderer.switchScreen(25, true, true);
                    break;
                case 0:
                case -2:
                    inputReady = false;
                    // Restores the saved key layout before going back to the game in command.
                    hitAreas = hitIds;
                    ScreenRenderer.switchScreen(command, true, false);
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

    /**
     * True when sound id did not load (loadResources leaves its flag at 1).
     */
    static boolean isSoundBlocked(int id) {
        return optionFlags != null && optionFlags[id] == 1;
    }

    /**
     * One step of the sound loop of loadResources: marks sound id as loaded and hands its bytes to
     * Sprite.load with the MIME type of chunk type type.
     */
    static void loadPackEntry(byte[] data, int type, int id) {
        optionFlags[id] = 0;
        try {
            Sprite.load(data, getString(type), id);
        } catch (Exception e) {
            e.printStackTrace();
        }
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
        if (blocks == null) {
            InputStream tmp = resourceStream;
            resourceStream = openStream(name);
            blocks = new byte[readByte()][];
            for (int i = 0; i < blocks.length; ++i) {
                byte[] buff = new byte[readByte()];
                readFully(buff, 0, buff.length);
                blocks[i] = buff;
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
                            Sprite.load(buff, getString(lastByte), i);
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
            if (isAvailable(0)) {
                int current;
                if (isMusic(current = Sprite.getCurrentSound(0)))
                    return;
                if (!force && (current == soundId || tickCount - lastSoundTime < 200))
                    return;
            }
            ScreenRenderer.stopSound(0);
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
            if (isAvailable(0)) {
                int current;
                // Unlike sendSignal, this also leaves sound 5 playing.
                if (isMusic(current = Sprite.getCurrentSound(0)) || current == 5)
                    return;
                if (!forcePlay && (current == code || tickCount - lastSoundTime < 200))
                    return;
            }
            ScreenRenderer.stopSound(0);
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
     * Replaces the key-flag mask cursorY that SolitaireGame2.addFlag adds bits to (tutorial script
     * op -8).
     */
    public static void setKeyFlags(int flags) {
        cursorY = flags;
    }

    /**
     * True once loadResources has run through the sound chunks; loading stage 3 of
     * ScreenRenderer.tickState waits for it.
     */
    static boolean isLoaded() {
        return initDone;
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
                if (!isAvailable(0) || Sprite.getCurrentSound(0) != note) {
                    ScreenRenderer.stopSound(0);
                    Sprite.play(0, note, loops, soundLevel, 0);
                    // A zero-loop play is recorded as the pending action; any other loop count
                    // clears it.
                    pendingAction = loops == 0 ? note : -1;
                }
            }
        }
    }

    /* ---- from GameState.3.java ----
     * Drives one frame of a card game canvas that keeps nearly all of its state in shared static
     * fields. applyGameMode first runs a one-time setup for the current gameMode when canDraw is set,
     * then counts down frameTimer to fire a queued action. Next it ticks the Table, View and Core
     * helpers, dispatches the update for the current mode, renders through Panel, runs the late ticks
     * and checks the save flags. Mode 32 deals a new board for the variant chosen by cursor, or
     * redraws the existing board when dealMode is 2. setStage records a target stage and switches to
     * mode 11, whose setup reads that stage to choose its preload lists.
     */

  /**
   * Setup runs before the ticks and the mode update in the same call, so a mode's first update
   * already sees the arrays and layout its setup created. Rendering comes after every update, so
   * the frame shows their combined result.
   */
  private static final void applyGameMode() {
		try {
			if (canDraw) {
				switch (gameMode) {
				case 10:
					// Created only when absent, so repeated visits to mode 10 keep the same image.
					if (backBuffer == null) {
						int height = 205;
						int width = 176;
						backBuffer = Image.createImage(176, 205);
					}

					sprites = new Icon[62];
					widgets = new Sprite[30];
					// icons refers to the same array as sprites, so a slot filled through
					// either name is seen through the other.
					icons = sprites;
					openResource("/2");
					GameHelper.loadScreenAssets(28);
					break;
				case 11: {
					layoutIndex = 0;
					layoutExtra = 0;
					rightLayout = null;
					leftLayout = null;
					Sprite.stopAll();
					pendingAction = -1;
					// Group 8 is chosen only when bonusState is 0 and the stage is 39, 17 or 18;
					// every other combination loads group 7.
					SolitaireHelper.drawScreen(bonusState == 0 && (currentStage == 39 || currentStage == 17 || currentStage == 18) ? 8 : 7);
					new StringBuffer().append("..._loadToState = ").append(currentStage);
					// pick the resource lists to preload for the target state
					switch (currentStage) {
					case 12:
						leftLayout = keyMapDown;
						break;
					case 13:
					case 19:
					case 34:
					case 42:
						leftLayout = cloneShorts(keyMapDown);
						rightLayout = GameHelper.concat(keyMapRight, keyMapLeft);
						break;
					case 15:
						leftLayout = cloneShorts(keyMapLeft);
						// The inner assignment is immediately overwritten, so rightLayout ends up
						// holding keyMapD, keyMapB and keyMapF joined in that order.
						rightLayout = GameHelper.concat(rightLayout = GameHelper.concat(keyMapRight, keyMapDown), keyMapSoft);
						break;
					case 17:
						leftLayout = cloneShorts(keyMapSoft);
						// rightLayout is assigned inside the call, so entry 35 is added to the
						// list that stage 17 keeps.
						SolitaireHelper.removeCard(rightLayout = GameHelper.concat(keyMapRight, keyMapLeft), 35);
						break;
					case 18:
						leftLayout = cloneShorts(keyMapSoft);
						rightLayout = cloneShorts(lineWrapped ? keyMapDown : keyMapLeft);
						break;
					case 28:
						// Explicit copies are made here, so the entries that Core.addEntry adds
						// below go into these new arrays rather than into keyMapD and keyMapC
						// themselves.
						rightLayout = new short[keyMapRight.length];
						System.arraycopy(keyMapRight, 0, rightLayout, 0, keyMapRight.length);
						leftLayout = new short[keyMapLeft.length];
						System.arraycopy(keyMapLeft, 0, leftLayout, 0, keyMapLeft.length);
						SolitaireHelper.removeCard(rightLayout, 30);
						SolitaireHelper.removeCard(leftLayout, 30);
						// Entry 51 is added only when Table.getProgress() reports exactly 100.
						if (GameHelper.countLowCards() == 100) {
							SolitaireHelper.removeCard(rightLayout, 51);
						}
						break;
					case 29:
						leftLayout = keyMapUp;
						break;
					case 30:
						rightLayout = cloneShorts(keyMapDown);
						leftLayout = null;
						break;
					case 31:
						leftLayout = cloneShorts(keyMapDown);
						rightLayout = GameHelper.concat(keyMapLeft, keyMapSoft);
						break;
					case 32:
					case 38:
					case 39:
						SolitaireGame2.disableHint();
						leftLayout = cloneShorts(keyMapRight);
						rightLayout = GameHelper.concat(keyMapSoft, keyMapDown);
						// Entry 30 is added to both lists only if sprite slot 30 is already
						// loaded. Entry 35 is added to the right list in every case.
						if (sprites[30] != null) {
							SolitaireHelper.removeCard(leftLayout, 30);
							SolitaireHelper.removeCard(rightLayout, 30);
						}

						SolitaireHelper.removeCard(rightLayout, 35);
						break;
					case 43:
						leftLayout = keyMapFire;
						rightLayout = keyMapDown;
						break;
					case 48:
						leftLayout = new short[keyMapLeft.length];
						System.arraycopy(keyMapLeft, 0, leftLayout, 0, keyMapLeft.length);
						rightLayout = GameHelper.concat(keyMapRight, keyMapDown);
						break;
					default:
						break;
					}

					// Counts the entries across both lists; a null list contributes nothing. For
					// example, stage 12 without a hint gives keyMapB.length and layoutMode 2.
					layoutSize = 0;
					if (leftLayout != null) {
						layoutSize += leftLayout.length;
					}

					if (rightLayout != null) {
						layoutSize += rightLayout.length;
					}

					// The hint flag takes priority over the number of lists. A stage with both
					// lists and showHint set still gets mode 4.
					if (showHint) {
						layoutMode = 4;
					} else if (rightLayout != null) {
						layoutMode = 1;
					} else {
						layoutMode = 2;
					}

					layoutCount = layoutMode;
					break;
				}
				case 12:
					SolitaireHelper.drawScreen(31);
					sendOnce(27, 1);
					break;
				case 13:
					SolitaireHelper.drawScreen(14);
					// Arriving with keyCode 33 skips the sound request; every other entry to the
					// main menu sends it.
					if (keyCode != 33) {
						sendOnce(27, 1);
					}

					SolitaireGame2.drawEntry(16, 1, 88, 0, 17, 10, false);
					SolitaireGame2.setLineText(3, getString2(24));
					SolitaireGame2.setLineText(4, getString2(25));
					SolitaireGame2.setLineText(5, getString2(19));
					SolitaireGame2.setLineText(6, getString2(20));
					SolitaireGame2.setLineText(7, getString2(21));
					SolitaireGame2.setLineText(8, getString2(22));
					SolitaireGame2.setLineText(9, getString2(23));
					// Menu items 3 and 4 follow Platform's answers each time the menu opens.
					SolitaireHelper.setItemEnabled(3, LicenseCheck.isThirdItemEnabled());
					SolitaireHelper.setItemEnabled(4, LicenseCheck.isFourthItemEnabled());
					ScreenRenderer.layoutEntry(4, 0, false, true);
					registerFrame(4);
					selectedLevel = 0;
					menuReady = false;
					// didInit makes this branch run once while the static state lives. It restores
					// the daily values from flagBytes 1214, 1215 and 1216 when a daily record
					// exists, and initializes a new daily record otherwise.
					if (!didInit) {
						if (GameHelper.isSaveCurrent()) {
							previousScreen = flagBytes[1214];
							boardRows = flagBytes[1215];
							levelTotal = GameHelper.readShortFrom(1216);
							SolitaireHelper.computeReward();
							didInit = true;
						} else {
							GameHelper.chooseRandomChallenge();
							didInit = true;
						}
					}
					break;
				case 14:
					// Centres the transition on half the width and height of frame 0 of sprite 25.
					startTransition(35, 1, sprites[25].getFrameWidth(0) >> 1, sprites[25].getFrameHeight(0) >> 1, 3, 6, false, 0, 1);
					buildSprites(0, 1, false, false, false);
					break;
				case 15: {
					seedBytes = new byte[6];
					recountCompletedItems();
					SolitaireHelper.drawScreen(16);
					SolitaireGame2.addFlag(16);
					redealCount = 0;
					GameHelper.updateTimer();
					SolitaireHelper.initEffectQueue();
					// The saved selection comes from flagBytes[36]. A value of -1 means nothing
					// was saved, so slot 0 is selected instead and activeSprite records the -1.
					byte savedLevel = flagBytes[36];
					selectedLevel = savedLevel;
					byte previousLevel = savedLevel;
					GameHelper.setScreen(savedLevel);
					sendOnce(27, 1);
					SolitaireGame2.setScrollTargets(true, 6, 8);
					if (selectedLevel == -1) {
						activeSprite = selectedLevel;
						GameHelper.setScreen(0);
					}

					setVisible(6, 14, false);
					break;
				}
				case 17:
					GameHelper.buildMenu();
					break;
				case 19:
					ScreenRenderer.buildBetOrder();
					setupLevel(0);
					SolitaireHelper.drawScreen(4);
					SolitaireGame2.drawEntry(41, 29, 0, (sprites[9].getFrameHeight(0) >> 1) + 1, 17, 17, true);
					ScreenRenderer.layoutEntry(5, 3, false, true);
					// When a saved game exists, the current cursor becomes the default row and
					// dealMode becomes 1. Otherwise there is no default row (-1) and dealMode is
					// 0.
					if (SolitaireHelper.loadSave(bonusState, true)) {
						defaultRow = cursor;
						dealMode = 1;
					} else {
						defaultRow = -1;
						dealMode = 0;
					}

					GameHelper.setCurrentCard(0);
					autoPlay = false;
					SolitaireGame2.showResultPanel(false);
					setText(5, 24, null, 27);
					setVisible(5, 20, false);
					showPauseMenu();
					sendOnce(27, 1);
					break;
				case 20:
					sendOnce(30, 0);
					startTransition(28, 1, 88, 0, 17, 7, false, 1, 0);
					SolitaireHelper.setItemEnabled(5, GameHelper.hasAnyProgress());
					SolitaireHelper.setItemEnabled(6, musicOn);
					// Item 3 is enabled only when findNextSlot(0) returns something other than 0.
					if (findNextSlot(0) == 0) {
						SolitaireHelper.setItemEnabled(3, false);
					} else {
						SolitaireHelper.setItemEnabled(3, true);
					}

					if (GameHelper.hasAnyProgress()) {
						buildSprites(18, 3, false, false, false);
					} else {
						buildSprites(19, 1, false, false, false);
					}

					GameHelper.refreshLabels();
					initSequence();
					break;
				case 22:
					dualMode = false;
					if (keyCode != 13) {
						SolitaireHelper.drawScreen(14);
					} else {
						sendOnce(30, 0);
					}

					GameHelper.resetTimers();
					SolitaireGame2.drawEntry(105, 1, 88, 0, 17, 5, false);
					ScreenRenderer.layoutEntry(8, 4, false, false);
					break;
				case 24:
					if (keyCode == 25) {
						SolitaireHelper.sendEnterKey();
					}

					// Codes 32 and 38 suspend the running game. Both save state, mark it finished
					// and record keyCode in command; code 32 loads group 3 and code 38 loads group
					// 10.
					if (keyCode == 32 || keyCode == 38) {
						menuDepth = cardHeight;
						SolitaireHelper.sendEnterKey();
						send(11, 1);
						enableDrawing();
						hintShown = true;
						isFinished = true;
						command = keyCode;
						SolitaireHelper.drawScreen(keyCode == 32 ? 3 : 10);
					}

					SolitaireGame2.drawEntry(88, 1, 88, 0, 17, 7, false);
					if (bonusState == 0) {
						SolitaireGame2.setLineText(1, getString2(95));
						SolitaireGame2.setLineText(4, getString2(96));
					}

					if (entryChanged) {
						SolitaireGame2.setLineText(1, getString2(98));
					}

					ScreenRenderer.layoutEntry(35, 4, false, false);
					break;
				case 25: {
					SolitaireGame2.drawEntry(28, 1, 88, 0, 17, 7, false);
					boolean available;
					// A locked game always makes the options unavailable. Otherwise they are
					// available unless dialogOpen2 is set, and item 6 additionally needs musicOn.
					if (entryChanged) {
						available = false;
					} else {
						available = !dialogVisible;
					}

					SolitaireHelper.setItemEnabled(2, available);
					SolitaireHelper.setItemEnabled(6, musicOn && available);
					SolitaireHelper.setItemEnabled(5, false);
					SolitaireHelper.setItemEnabled(3, false);
					SolitaireHelper.setItemEnabled(4, false);
					if (available) {
						buildSprites(20, 2, false, false, false);
					} else {
						buildSprites(21, 2, false, false, false);
					}

					GameHelper.refreshLabels();
					break;
				}
				case 26:
					// Only entry by keyCode 47 loads groups, and which ones depends on the command
					// stored when the game was suspended: 43 loads 17, 32 loads 3, and anything
					// else loads 2, 29 and 10.
					if (keyCode == 47) {
						if (command == 43) {
							SolitaireHelper.drawScreen(17);
						} else if (command == 32) {
							SolitaireHelper.drawScreen(3);
						} else {
							SolitaireHelper.drawScreen(2);
							SolitaireHelper.drawScreen(29);
							SolitaireHelper.drawScreen(10);
						}
					}

					SolitaireGame2.drawEntry(108, 1, 88, 0, 17, 2, false);
					ScreenRenderer.layoutEntry(36, 4, false, false);
					// Cell 0 is selected only when the previous mode was 49 and extraLife is set.
					if (dialogResult == 49 && entryVisible) {
						selectCell(0);
					}
					break;
				case 27:
					ScreenRenderer.setupBoard();
					break;
				case 28: {
					// Half of the match count is stored, rounded down, in flagBytes at 421 plus
					// the level. For example, 7 matches stores 3. The cast to byte wraps any value
					// above 127.
					int matches = countCompletedItems(selectedLevel);
					progressStep = 0;
					textStyle = matches >> 1;
					flagBytes[421 + selectedLevel] = (byte) textStyle;
					SolitaireHelper.initEffectQueue();
					selectTitleText();
					SolitaireHelper.drawScreen(16);
					break;
				}
				case 30:
					showExitScreen();
					break;
				case 31:
					SolitaireGame2.initLoadingScreen2();
					break;
				case 32: {
					// Cursors 11 to 16 share backdrop 41; every other variant uses backdrop 39.
					switch (cursor) {
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
					case 16:
						GameHelper.initHud(41, 1, 0, 1);
						break;
					default:
						GameHelper.initHud(39, 3, 0, 3);
						break;
					}

					// A locked game disables key 0 and changes the soft keys; otherwise key 0 is
					// enabled again.
					if (entryChanged) {
						SolitaireGame2.setChannelMuted(0, false);
						SolitaireGame2.setScrollTargets(true, -1, 8);
					} else {
						SolitaireGame2.setChannelMuted(0, true);
					}

					phase = 0;
					introStep = 0;
					introTicks = 0;
					cursorX = 0;
					elapsedMillis = 0L;
					hintTimer = 0;
					roundTick = 0;
					soundState = 0;
					statsHeight = 0;
					undoSpent = 0;
					fromPile = -1;
					toPile = -1;
					lastX = -1;
					bonusBase = -1;
					frameSkip = -1;
					lastY = -1;
					dragging = false;
					isBusy = false;
					cursorRow = -1;
					// Only unlocked autoPlay deals set cursorPos. With bonusState 0 it is indexed
					// by arrowCount, otherwise by cursor. A redraw (dealMode 2) keeps the
					// existing layoutWidth.
					if (autoPlay && !entryChanged) {
						if (bonusState == 0) {
							cursorPos = effectPath[arrowCount];
						} else {
							cursorPos = effectPath[cursor];
						}

						if (dealMode != 2) {
							layoutWidth = cursorPos * 1000;
						}
					}

					changed = false;
					counterIncreased = false;
					totalBet = 0;
					// Scheduled only when unlocked and flagBytes[12] is 0. The delay is 180000
					// plus 60 times a random value, so a random value of 500 gives 210000.
					if (!entryChanged && flagBytes[12] == 0) {
						GameHelper.setCooldown(14, (long) (180000 + 60 * randomRange(0, 1000)));
					}

					GameHelper.resetBoard();
					SolitaireHelper.initEffectQueue();
					GameHelper.resetTimers();
					SolitaireGame2.clearSelection();
					// Fresh buffers are created for every deal, including redraws, so their
					// previous contents are discarded.
					rowStartX = new short[2000];
					rowEndX = newEmptyPile(30);
					rowSlot = 0;
					runScript = 0;
					colSlot = 0;
					bonusLeft = 0;
					bonusRight = 0;
					bonusTop = 0;
					bonusBottom = 0;
					lastBonus = -1;
					bonusCount = -1;
					widgets[9].setAnimation(2, 1, true);
					widgets[10].setAnimation(1, 1, true);
					// Both are set to 112 for normal play; the demo setup in mode 43 uses 132
					// instead.
					currentScreen = 112;
					focusCol = 112;
					blinkOn = false;
					// For a redraw, the saved game is reloaded before the variant switch. The
					// board arrays must therefore already hold that layout, because the redraw
					// paths read them without dealing.
					if (dealMode == 2) {
						SolitaireHelper.loadSave(bonusState, false);
					}

					autoFinish = false;
					targetPile = -1;
					// dealMode 2 reuses the existing board instead of dealing a new one
					switch (cursor) {
					case 0:
						if (dealMode != 2) {
							selectY = 52;
							roundTick = 0;
							soundState = 0;
							GameHelper.shuffle(boardState = createDeck(52, 0, 13, 4));
							dealtRows = ScreenRenderer.newShortGrid(4, 13);
							board = ScreenRenderer.newShortGrid(7, 20);
							frameY = newEmptyPile(52);
							shuffleKeys = newEmptyPile(52);
							currentLevel = -1;
							lastMove = 0;
							dealPending = false;
							canUndo = false;
							// Column c receives c+1 cards taken from index 51 downward, and the
							// last card of each column has its flag bit set. This uses 1+2+...+7 =
							// 28 cards, leaving 24 in boardState.
							int next = 51;
							for (int column = 0; column < 7; column++) {
								for (int row = 0; row <= column; row++) {
									board[column][row] = boardState[next];
									boardState[next] = -1;
									next--;
								}

								board[column][column] = setFaceUp(board[column][column], true);
							}
						}

						GameHelper.onCardPlaced(8, -1);

						// Frame 41 minus the column number shows each column's flagged card.
						// Column 0 uses frame 41 and column 6 uses frame 35.
						for (int column = 0; column < 7; column++) {
							setFrame(56, 41 - column, SolitaireHelper.makeCardValue(board[column][column]));
						}

						boardLeft = 56;
						hitIds = ScreenRenderer.loadShorts(56, 0, 13, false);
						currentItem = 0;
						ScreenRenderer.markAllStacks(4);
						GameHelper.resetTimers();
						break;
					case 1:
						if (dealMode != 2) {
							dealtRows = ScreenRenderer.newShortGrid(4, 13);
							board = ScreenRenderer.newShortGrid(8, 20);
							frameY = new short[20];
							selectY = 52;
							roundTick = 0;
							soundState = 0;
							ScreenRenderer.decodeShorts(boardState = createDeck(52, 0, 13, 4), true);
							GameHelper.shuffle(boardState);
							int column = 0;
							int row = 0;

							// Deals round-robin across 8 columns: card i goes to column i mod 8,
							// row i div 8. The loop bound of 160 never applies, because the loop
							// breaks at cursorY2 (52). That fills rows 0 to 5 completely and row 6
							// only in columns 0 to 3.
							for (int i = 0; i < 160; i++) {
								if (column >= 8) {
									column = 0;
									row++;
								}

								if (i >= selectY) {
									break;
								}

								board[column][row] = boardState[selectY - 1 - i];
								// Columns 0 to 3 get 7 frames each and columns 4 to 7 get 6 each,
								// starting at 16. For example, i = 9 is column 1 row 1, giving
								// frame 7+1+16 = 24, and i = 12 is column 4 row 1, giving 28+1+16
								// = 45.
								setFrame(45, (column < 4 ? column * 7 : 28 + (column - 4) * 6) + row + 16, SolitaireHelper.makeCardValue(board[column][row]));
								column++;
							}

							boardCopy = ScreenRenderer.newShortGrid(4, 1);
							dealPending = false;
							SolitaireGame2.clearSelection();
						} else {
							int column = 0;
							int row = 0;

							for (int i = 0; i < 160; i++) {
								if (column >= 8) {
									column = 0;
									row++;
								}

								if (i >= selectY) {
									break;
								}

								setFrame(45, (column < 4 ? column * 7 : 28 + (column - 4) * 6) + row + 16, SolitaireHelper.makeCardValue(board[column][row]));
								column++;
							}
						}

						GameHelper.onCardPlaced(8, -1);
						boardLeft = 45;
						hitIds = ScreenRenderer.loadShorts(45, 0, 16, false);
						currentItem = 0;
						ScreenRenderer.markAllStacks(5);
						break;
					case 2:
						bonusMax = 0;
						if (dealMode != 2) {
							useSmallCards = true;
							// With useSmallCards true, the 104-card deck is built with argument 2.
							// Every card whose suit is 0 is then remade with suit 2 and the same
							// rank.
							boardState = createDeck(104, 0, 13, useSmallCards ? 2 : 4);
							if (useSmallCards) {
								short[] deck = boardState;

								for (int i = 0; i < deck.length; i++) {
									if (SolitaireGame2.getSuit(deck[i]) == 0) {
										deck[i] = SolitaireHelper.packCard(SolitaireHelper.getRank(deck[i]), 2);
									}
								}
							}

							GameHelper.shuffle(boardState);
							board = ScreenRenderer.newShortGrid(10, 104);
							dealtRows = ScreenRenderer.newShortGrid(8, 13);
							cheatCount = 0;
							// Deals 54 cards (indices 103 down to 50) round-robin over 10 columns
							// with the flag bit cleared. Rows 0 to 4 are full and row 5 covers
							// columns 0 to 3; the other 50 cards stay in boardState.
							int next = 103;
							int column = 0;
							int row = 0;

							while (next >= 50) {
								board[column++][row] = setFaceUp(boardState[next], false);
								boardState[next--] = -1;
								if (column >= 10) {
									column = 0;
									row++;
								}
							}
						}

						GameHelper.onCardPlaced(8, -1);
						boardLeft = 58;
						hitIds = ScreenRenderer.loadShorts(58, 0, 19, false);
						clearCells(0, 10, 5);

						// Runs for fresh deals and redraws alike. Each column is prepared, and its
						// top card is shown at frame 75 plus the column.
						for (int column = 0; column < 10; column++) {
							SolitaireHelper.flipTopCard(board[column]);
							setFrame(58, column + 75, SolitaireHelper.makeCardValue(peek(board[column])));
						}

						frameY = new short[104];
						bonusStep = 0;
						selectY = 104;
						dealPending = false;
						currentItem = 0;
						SolitaireGame2.clearSelection();
						break;
					case 3:
						if (dealMode != 2) {
							selectY = 52;
							board = new short[25][1];

							// Deals one flagged card into each of the 25 slots from the end of the
							// deck. The whole deal is reshuffled and repeated until
							// findMatchingRun() accepts it, so this loop only ends once a shuffle
							// is accepted.
							do {
								GameHelper.shuffle(boardState = createDeck(52, 0, 13, 4));
								int next = 0;

								for (int i = 0; i < board.length; i++) {
									board[i][0] = setFaceUp(boardState[51 - next], true);
									boardState[51 - next++] = -1;
								}
							} while (!findMatchingRun());
						}

						for (int i = 0; i < board.length; i++) {
							setFrame(59, i + 2, SolitaireHelper.makeCardValue(board[i][0]));
						}

						GameHelper.onCardPlaced(8, -1);
						hitAreas = hitIds = new short[104];
						boardLeft = 59;
						currentItem = 0;
						ScreenRenderer.drawGrid(59, 1, 5, 5);
						drawSpriteAt(hitAreas, 25, 59, 0);
						break;
					case 4:
						if (dealMode != 2) {
							lastPile = -1;
							board = ScreenRenderer.newShortGrid(4, 13);
							GameHelper.shuffle(boardState = createDeck(52, 0, 13, 4));
							int next = 0;

							for (int i = 0; i < 4; i++) {
								board[i][0] = setFaceUp(boardState[51 - next], true);
								boardState[51 - next++] = -1;
							}

							// Four cards are dealt, so 48 remain.
							selectY = 48;
						}

						for (int i = 0; i < 4; i++) {
							setFrame(49, 8 - i, SolitaireHelper.makeCardValue(board[i][0]));
						}

						GameHelper.onCardPlaced(8, -1);
						boardLeft = 49;
						hitIds = ScreenRenderer.loadShorts(49, 0, 5, false);
						currentItem = 0;
						ScreenRenderer.markAllStacks(15);
						break;
					case 5: {
						GameHelper.onCardPlaced(8, -1);
						int width = GameHelper.getHudWidth();
						int height = GameHelper.getHudValue();
						hitAreas = hitIds = new short[120];
						boardLeft = 55;
						if (dealMode != 2) {
							selectY = 52;
							drawCount = 0;
							columnHeights = new short[28];
							ScreenRenderer.decodeShorts(boardState = createDeck(52, 0, 13, 4), true);
							GameHelper.shuffle(boardState);
							shuffleKeys = newEmptyPile(selectY - 28);
						}

						// Lays the 28 cards out as a pyramid. Row r holds r+1 cards, and after the
						// last card of a row the start x moves left by half of width+4 and y moves
						// down by cardWidth. For example, width 20 shifts each row by 12.
						int rowLength = 0;
						int column = 0;
						loadFrame(55, 0);
						int left = drawX;
						int top = drawY;

						for (int i = 0; i < 28; i++) {
							if (dealMode != 2) {
								columnHeights[i] = boardState[selectY - 1 - i];
								boardState[selectY - 1 - i] = -1;
							}

							setFrame(55, i + 3, SolitaireHelper.makeCardValue(columnHeights[i]));
							drawSprite(i, left + column * (width + 4), top, width, height);
							if (column == rowLength) {
								left -= width + 4 >> 1;
								top += cardWidth;
								rowLength++;
								column = 0;
							} else {
								column++;
							}
						}

						// Shows the 8 cards just below the pyramid cards, indices cursorY2-36 to
						// cursorY2-29 (16 to 23 for 52), in frames 31 to 38.
						for (int i = 0; i < 8; i++) {
							setFrame(55, i + 31, SolitaireHelper.makeCardValue(boardState[selectY - 28 - 8 + i]));
						}

						currentItem = 0;
						hiddenCounter = 7;

						// The bottom pyramid row starts at index 21 (1+2+...+6), so itemOrder
						// lists slots 21 to 27 as the 7 cards of that row.
						for (int i = 0; i < 7; i++) {
							itemOrder[i] = i + 21;
						}

						sortSlots();
						loadFrame(55, 2);
						drawSprite(28, drawX, drawY, width, height);
						loadFrame(55, 1);
						drawSprite(29, drawX, drawY, width, height);
						break;
					}
					case 6: {
						int next = 0;
						if (dealMode != 2) {
							board = new short[7][5];
							selectY = 35;
							GameHelper.shuffle(boardState = createDeck(52, 0, 13, 4));

							for (int column = 0; column < 7; column++) {
								for (int row = 0; row < 5; row++) {
									board[column][row] = setFaceUp(boardState[51 - next], true);
									boardState[51 - next++] = -1;
								}
							}

							// After 35 cards fill the 7 by 5 grid, the next card (index 16) starts
							// the shuffleKeys pile and its deck slot is cleared. Frame 9 shows
							// that pile's top card.
							push(shuffleKeys = newEmptyPile(52), boardState[51 - next]);
							boardState[51 - next] = -1;
						}

						GameHelper.onCardPlaced(8, -1);
						int slot = 0;

						for (int column = 0; column < 7; column++) {
							for (int row = 0; row < 5; row++) {
								setFrame(48, slot + 10, SolitaireHelper.makeCardValue(board[column][row]));
								slot++;
							}
						}

						setFrame(48, 9, SolitaireHelper.makeCardValue(peek(shuffleKeys)));
						boardLeft = 48;
						hitIds = ScreenRenderer.loadShorts(48, 0, 9, false);
						ScreenRenderer.markAllStacks(5);
						currentItem = 0;
						break;
					}
					case 7:
						GameHelper.onCardPlaced(8, -1);
						boardLeft = 54;
						if (dealMode != 2) {
							board = ScreenRenderer.newShortGrid(17, 3);
							boardState = createDeck(52, 0, 13, 4);
							shuffleKeys = newEmptyPile(52);
							ScreenRenderer.decodeShorts(boardState, true);
							selectY = 51;
							// The card built with rank 0 and suit 2 is placed in shuffleKeys and
							// skipped while dealing, so the 51 remaining cards fill the 17 by 3
							// grid. The deal is reshuffled until Panel.isDealPlayable() accepts
							// it.
							shuffleKeys[0] = SolitaireHelper.packCard(0, 2);

							do {
								GameHelper.shuffle(boardState);
								int next = 0;

								for (int column = 0; column < 17; column++) {
									for (int row = 0; row < 3; row++) {
										if (SolitaireHelper.getRank(boardState[next]) == 0 && SolitaireGame2.getSuit(boardState[next]) == 2) {
											next++;
										}

										board[column][row] = boardState[next++];
										// Frames are numbered 19 + column*3 + row, and each card
										// is visible only when face up.
										setVisible(54, 19 + column * 3 + row, GameHelper.isFaceUp(board[column][row]));
									}
								}
							} while (!ScreenRenderer.isDealPlayable());
						}

						currentItem = 0;

						for (int column = 0; column < 17; column++) {
							for (int row = 0; row < 3; row++) {
								setFrame(54, 19 + column * 3 + row, SolitaireHelper.makeCardValue(board[column][row]));
							}
						}

						hitIds = ScreenRenderer.loadShorts(54, 0, 18, false);
						ScreenRenderer.markAllStacks(3);
						break;
					case 8: {
						if (dealMode != 2) {
							dealtRows = ScreenRenderer.newShortGrid(4, 13);
							board = ScreenRenderer.newShortGrid(22, 18);
							boardState = createDeck(52, 0, 13, 4);
							frameY = newEmptyPile(18);
							bonusTimer = 0;
							ScreenRenderer.decodeShorts(boardState, true);
							GameHelper.shuffle(boardState);
							selectY = 52;

							// The first 6 columns get 6 cards each (36) and the other 16 columns
							// get one each, using all 52. The loop repeats while
							// View.isDealValid(false) rejects the deal.
							do {
								int remaining = selectY;

								for (int column = 0; column < 22; column++) {
									if (column < 6) {
										for (int row = 0; row < 6; row++) {
											board[column][row] = boardState[--remaining];
										}
									} else {
										board[column][0] = boardState[--remaining];
										// 27 + cursorY2 - remaining - 1 equals 27 plus the number
										// of cards dealt before this one. The first card
										// (remaining 51) therefore uses frame 27.
										setVisible(57, 27 + selectY - remaining - 1, GameHelper.isFaceUp(board[column][0]));
									}
								}
							} while (!SolitaireGame2.isDealValid(false));
						}

						// A second pass with the same countdown assigns frames 27 to 78 in dealing
						// order, for fresh deals and redraws alike.
						int remaining = selectY;

						for (int column = 0; column < 22; column++) {
							if (column < 6) {
								for (int row = 0; row < 6; row++) {
									remaining--;
									setFrame(57, 27 + selectY - remaining - 1, SolitaireHelper.makeCardValue(board[column][row]));
								}
							} else {
								remaining--;
								setFrame(57, 27 + selectY - remaining - 1, SolitaireHelper.makeCardValue(board[column][0]));
							}
						}

						GameHelper.onCardPlaced(8, -1);
						boardLeft = 57;
						hitIds = ScreenRenderer.loadShorts(57, 0, 26, false);
						currentItem = 0;
						clearCells(0, 6, 10);
						ScreenRenderer.prepareColumns();
						break;
					}
					case 9:
						if (dealMode != 2) {
							selectY = 104 - bonusPoints;
							roundTick = 0;
							soundState = 0;
							drawCount = 0;
							GameHelper.shuffle(boardState = createDeck(96, 0, 12, 4));
							short[] deck = boardState;
							short aceOfHearts = SolitaireHelper.packCard(0, 1);
							int index = 0;

							// Finds the first card equal to Core.makeCard(0, 1), removes it by
							// shifting every later card down one place, and writes -1 into the
							// last slot. If the card is absent, the deck is left unchanged.
							while (index < deck.length) {
								if (deck[index] != aceOfHearts) {
									index++;
									continue;
								}

								new StringBuffer().append("Ace hearts detected at ").append(index);

								for (int i = index; i < deck.length - 1; i++) {
									deck[i] = deck[i + 1];
								}

								new StringBuffer().append("Write NOTHING to ").append(deck.length - 1);
								deck[deck.length - 1] = -1;
								break;
							}

							// Dealing starts from the last real card, as counted by
							// Table.countCards. The 8 columns each get one flagged card, and the
							// remaining top+1 cards size the shuffleKeys pile.
							int top = GameHelper.countCards(boardState) - 1;
							board = ScreenRenderer.newShortGrid(8, 1);

							for (int column = 0; column < 8; column++) {
								board[column][0] = setFaceUp(boardState[top], true);
								boardState[top--] = -1;
							}

							shuffleKeys = newEmptyPile(top + 1);
							dealtRows = ScreenRenderer.newShortGrid(8, 13);
							// Each of the 8 rows in dealtRows starts with a fixed flagged card, so
							// those piles begin non-empty.
							dealtRows[0][0] = setFaceUp(SolitaireHelper.packCard(12, 2), true);
							dealtRows[1][0] = setFaceUp(SolitaireHelper.packCard(0, 1), true);
							dealtRows[2][0] = setFaceUp(SolitaireHelper.packCard(12, 2), true);
							dealtRows[3][0] = setFaceUp(SolitaireHelper.packCard(12, 0), true);
							dealtRows[4][0] = setFaceUp(SolitaireHelper.packCard(12, 0), true);
							dealtRows[5][0] = setFaceUp(SolitaireHelper.packCard(12, 3), true);
							dealtRows[6][0] = setFaceUp(SolitaireHelper.packCard(12, 1), true);
							dealtRows[7][0] = setFaceUp(SolitaireHelper.packCard(12, 3), true);
							currentLevel = -1;
							lastSelected = -1;
							menuState = -1;
						}

						for (int column = 0; column < 8; column++) {
							// Columns 0 to 3 use frames 21 to 24 and columns 4 to 7 skip 9 frames,
							// using 34 to 37.
							setFrame(53, column + 21 + (column < 4 ? 0 : 9), SolitaireHelper.makeCardValue(board[column][0]));
						}

						GameHelper.onCardPlaced(8, -1);
						boardLeft = 53;
						hitIds = ScreenRenderer.loadShorts(53, 0, 18, false);
						currentItem = 8;
						break;
					case 10:
						ScreenRenderer.dealVariant10();
						break;
					case 11:
						ScreenRenderer.resetBoard();
						break;
					case 12:
						GameHelper.dealMemoryGame();
						break;
					case 13:
						SolitaireGame2.dealNewGame();
						break;
					case 14:
						SolitaireGame2.initBoardState();
						break;
					case 15:
						if (dealMode != 2) {
							rawCount = 52;
							cardCount = 52;
							board = ScreenRenderer.newShortGrid(6, 6);
							GameHelper.shuffle(boardState = createDeck(52, 0, 13, 4));
							ScreenRenderer.decodeShorts(boardState, true);
							selectY = 36;
							GameHelper.resetMemoryCells();
							hasWon = false;
							hasLost = false;
							bestMoveScore = 0;
							bestCol = 0;
						}

						GameHelper.onCardPlaced(8, -1);
						cardBits = GameHelper.newEmptyMask(4);
						hitAreas = hitIds = new short[144];
						boardLeft = 60;
						ScreenRenderer.drawGrid(60, 0, 6, 6);
						// For the 36-card grid this gives (36+6)>>1 = 21.
						currentItem = selectY + 6 >> 1;
						break;
					case 16:
						GameHelper.dealGame();
						break;
					default:
						break;
					}

					// The HUD arrays are built only when bonusState is 0. Cursor 11 copies 4 slot
					// bytes from flagBytes[1204], and other cursors below 12 copy 6. Slots are
					// reloaded unless the deal is a redraw with winFlag set.
					if (bonusState == 0) {
						resumeScreen = 17;
						buttonLabels = new String[12];
						chunkData = new byte[12];
						labelFlags = new byte[12];
						cardSelected = new boolean[12];
						keyMap = new short[4];
						cursorTop = 0;
						cursorLeft = 0;
						pagesDone = 0;
						loadFrame(43, 0);
						ScreenRenderer.putQuad(keyMap, 0, drawX, drawY, sprites[headerId].getFrameWidth(barHeight), sprites[headerId].getFrameHeight(barHeight));
						if (cursor < 12) {
							int slotCount;
							nameBytes = new byte[slotCount = cursor == 11 ? 4 : 6];
							nameInput = new byte[slotCount];
							System.arraycopy(flagBytes, 1204, nameBytes, 0, slotCount);
							if (dealMode != 2 || !winFlag) {
								pickChallenge();
							}
						}

						checkCoinLimits();
					}

					int layout;
					// Each variant stored its layout id in boardLeft. Layouts from that id up to
					// the id plus 92 are loaded, and the board layout itself is then prepared and
					// attached.
					loadLevelData(layout = boardLeft, layout + 92);
					registerFrame(layout);
					startScript(layout, 0, false);
					runScript(layout);
					SolitaireHelper.drawScreen(2);
					// The hint is offered only for scored variants in an unlocked game with no
					// dialog open.
					if (hasEntry(cursor) && !entryChanged && !dialogVisible) {
						SolitaireGame2.showBanner(!hasFocus);
					} else {
						SolitaireGame2.disableHint();
					}

					// Twenty message slots are allocated again on every deal, discarding any
					// messages left from the previous one.
					messages = new String[20];
					messageOffsets = new short[20];
					helpX = new short[20];
					helpY = new short[20];
					helpWidth = new short[20];
					helpHeight = new short[20];
					helpVisible = new boolean[20];
					messageFlags = new byte[20];
					helpPage = 0;
					hintShown = false;
					// A locked game sends action 1; otherwise the action is 31 plus the current
					// level.
					if (!entryChanged) {
						sendOnce(31 + selectedLevel, 1);
					} else {
						send(1, 1);
					}

					boxY++;
					dealMode = 0;
					if (bonusState != 0) {
						if (sprites[12] != null) {
							GameHelper.unloadScreen(12);
						}

						if (sprites[24] != null) {
							GameHelper.unloadScreen(24);
						}
					}
					break;
				}
				case 33:
					SolitaireHelper.drawScreen(creditCount);
					startTransition(114, 1, 0, -3, 3, 2, false, 1, 0);
					buildSprites(32, 2, false, true, false);
					// Shows pendingText in element 1 of layout 32.
					setText(32, 1, pendingText, 0);
					break;
				case 34:
					ScreenRenderer.buildBetOrder();
					setupLevel(2);
					SolitaireHelper.drawScreen(4);
					GameHelper.resetTimers();
					SolitaireGame2.drawEntry(41, 29, 0, (sprites[9].getFrameHeight(0) >> 1) - 4, 17, dualMode ? 18 : 17, true);
					ScreenRenderer.layoutEntry(5, 3, false, true);
					GameHelper.setCurrentCard(0);
					if (dualMode) {
						SolitaireGame2.setLineText(17, getString2(109));
						setText(5, 21, null, 327);
						setText(5, 24, null, 107);
					} else {
						setText(5, 24, null, 108);
					}

					refreshSelection();
					showPauseMenu();
					// Entry by keyCode 47 restores the saved list position by scrolling bonusY
					// times the saved count. Arrow 34 shows when the position is above 0, and
					// arrow 35 when it is below 3.
					if (keyCode == 47) {
						bonusX = savedCount;
						GameHelper.setCurrentCard(savedIndex);
						moveLayer(5, 3, 17, -bonusY * bonusX, 0);
						refreshMenuItems();
						refreshSelection();
						if (bonusX > 0) {
							setVisible(5, 34, true);
						} else {
							setVisible(5, 34, false);
						}

						if (bonusX < 3) {
							setVisible(5, 35, true);
						} else {
							setVisible(5, 35, false);
						}

						new StringBuffer().append("restore index: ").append(savedIndex);
					}
					break;
				case 35:
					ScreenRenderer.startSession();
					break;
				case 36:
					SolitaireHelper.drawScreen(lineWrapped ? 6 : 0);
					drawFrame(backBuffer.getGraphics(), 27, 0, 0);
					SolitaireGame2.disableHint();
					GameHelper.setScreenNumber(changed ? 3 : 5, true, true);
					sendOnce(30, 0);
					// Screen 62 adds icon 51 at a random spot, x between 40 and 136 and y between
					// 70 and 135.
					if (currentScreen == 62) {
						SolitaireHelper.initEffectQueue();
						SolitaireHelper.addEffect(sprites[51], 0, 0, randomRange(40, 136), randomRange(70, 135), 1);
					}
					break;
				case 38:
					// A remembered page is restored only when the last key was -6 or -5.
					// currentPage is cleared before setPage.
					if (currentPage != -1 && (lastKey == -6 || lastKey == -5)) {
						int page = currentPage;
						currentPage = -1;
						setPage(page);
						if (savedTop != -1) {
							startScript(page, savedTop, true);
						}
					}

					savedLeft = lastLevel;
					savedBottom = scoreRight;
					savedX = scoreTop;
					savedY = scoreLeft;
					GameHelper.initHud(40, 3, 0, 3);
					// Keys 0 and 1 are disabled together when health equals lowHealth.
					if (health == lowHealth) {
						SolitaireGame2.setChannelMuted(1, false);
						SolitaireGame2.setChannelMuted(0, false);
					} else {
						SolitaireGame2.setChannelMuted(0, true);
						SolitaireGame2.setChannelMuted(1, true);
					}

					SolitaireGame2.setChannelMuted(2, entrySelected);
					// Because of this later call, key 0 always ends disabled; only key 1 follows
					// the health check.
					SolitaireGame2.setChannelMuted(0, false);
					// Unless exit was requested, any keyCode other than 33 restores the menu and
					// leaves the switch. Code 33 loads group 2 with extraLife and group 9 without
					// it.
					if (!entryLocked) {
						if (keyCode != 33) {
							SolitaireGame2.restoreMenu();
							break;
						}

						SolitaireHelper.drawScreen(entryVisible ? 2 : 9);
					}
					break;
				case 40:
					GameHelper.showNextPopup();
					break;
				case 41:
					SolitaireHelper.showPage();
					break;
				case 42:
					GameHelper.openShop();
					break;
				case 43:
					entryChanged = false;
					dialogVisible = true;
					GameHelper.initHud(42, 2, 0, 2);
					GameHelper.resetBoard();
					SolitaireHelper.initEffectQueue();
					fromPile = -1;
					toPile = -1;
					dragging = false;
					GameHelper.resetTimers();
					SolitaireGame2.clearSelection();
					widgets[9].setAnimation(2, 1, true);
					widgets[10].setAnimation(1, 1, true);
					// menuChoice picks one of three demos; any other value starts none.
					switch (menuChoice) {
					case 0:
						ScreenRenderer.startFirstDemo();
						break;
					case 1:
						ScreenRenderer.startSecondDemo();
						break;
					case 2:
						initMenuItems();
						break;
					default:
						break;
					}

					currentScreen = 132;
					focusCol = 132;
					SolitaireHelper.drawScreen(2);
					SolitaireGame2.addFlag(16);
					SolitaireGame2.disableHint();
					break;
				case 44:
					SolitaireHelper.sendEnterKey();
					// Only keyCode 43 suspends the game. It records 43 in command, which the mode
					// 26 setup later maps to group 17.
					if (keyCode == 43) {
						enableDrawing();
						command = keyCode;
						SolitaireHelper.drawScreen(17);
					}

					startTransition(88, 1, 88, 0, 17, 6, false, 1, 0);
					ScreenRenderer.layoutEntry(31, 4, false, false);
					SolitaireGame2.setLineText(3, getString2(139));
					SolitaireGame2.setLineText(4, getString2(93));
					SolitaireGame2.setLineText(5, getString2(94));
					break;
				case 46:
					setText(7, 0, null, 330);
					setText(7, 1, null, 329);
					setVisible(7, 2, false);
					setVisible(7, 0, true);
					SolitaireHelper.drawScreen(28);
					sendOnce(27, 1);
					SolitaireGame2.addFlag(20);
					break;
				case 47: {
					setText(9, 2, null, leftEdge);
					SolitaireGame2.addFlag(16);
					SolitaireGame2.setScrollTargets(true, 8, -1);
					String text;
					// The help text is split on the two-character marker of a backslash followed
					// by 3. The page count comes from the number of markers, and the first page is
					// shown.
					helpScroll = countPages(text = getString2(rightEdge), "\\3");
					splitPages(text, "\\3");
					helpPageCount = 0;
					String firstPage;
					showText(firstPage = helpPages[0], 9, 3);
					SolitaireHelper.drawScreen(21);
					break;
				}
				case 49:
					handleFire();
					break;
				case 50:
					SolitaireGame2.initLoadingScreen();
					break;
				case 51: {
					// exitCode is cleared unless a record was saved. The daily record advances
					// unless the entry was by keyCode 57 with a saved record, in which case the
					// previous focus values are reused.
					if (!recordSaved) {
						exitCode = 0;
					}

					SolitaireGame2.drawEntry(-1, -1, 0, 0, 3, 3, false);
					ScreenRenderer.layoutEntry(12, 0, false, true);
					extraZ = 0;
					if (keyCode != 57 || !recordSaved) {
						ScreenRenderer.initDate();
						badgeIndex = activeIndex;
						calendarCol = activeRow;
						focusRow = prevPhase;
					}

					SolitaireHelper.setMonth(calendarCol);
					GameHelper.showDiaryPage();
					// Fills the title template by replacing %sn with string 41 plus boardRows and
					// %sc with levelTotal.
					String title = GameHelper.replaceFirst(GameHelper.replaceFirst(getString2(661 + previousScreen), "%sn", getString2(41 + boardRows)), "%sc", "" + levelTotal);
					setText(16, 6, title, 10);
					setText(16, 8, SolitaireGame2.formatMoney(dayStep, true), 12);
					if (!GameHelper.isSaveCurrent()) {
						flagBytes[466] = 0;
					}

					// A plan entry of 0 shows flagBytes[466] out of levelTotal. Any other entry
					// shows 1/1 or 0/1, depending on whether flagBytes[1218] is 1.
					if (endOfArea[previousScreen][cameraY] == 0) {
						setText(16, 10, "" + flagBytes[466] + "/" + levelTotal, 14);
					} else {
						int done = flagBytes[1218] == 1 ? 1 : 0;
						setText(16, 10, "" + done + "/1", 14);
					}

					GameHelper.updateDailyMarks();
					registerFrame(12);
					break;
				}
				case 52:
					ScreenRenderer.buildBetOrder();
					setupLevel(3);
					SolitaireHelper.drawScreen(4);
					SolitaireGame2.drawEntry(41, 29, 0, (sprites[9].getFrameHeight(0) >> 1) - 4, 17, 18, true);
					SolitaireGame2.setLineText(17, getString2(292));
					ScreenRenderer.layoutEntry(5, 3, false, true);
					GameHelper.setCurrentCard(0);
					setText(5, 21, null, 326);
					setText(5, 24, null, 225);
					refreshSelection();
					showPauseMenu();
					break;
				case 53:
					initMenu();
					break;
				case 54:
					ScreenRenderer.buildBetOrder();
					SolitaireHelper.drawScreen(4);
					setupLevel(1);
					SolitaireGame2.drawEntry(41, 29, 0, (sprites[9].getFrameHeight(0) >> 1) - 4, 17, 18, true);
					SolitaireGame2.setLineText(17, getString2(144));
					ScreenRenderer.layoutEntry(5, 3, false, true);
					GameHelper.setCurrentCard(0);
					setText(5, 21, null, 325);
					setText(5, 24, null, 226);
					GameHelper.updateButtons();
					showPauseMenu();
					break;
				case 55:
					GameHelper.initLevel();
					break;
				case 56: {
					// extraY ends at 8-1-1-1 = 5, which sizes cardData and the option list after
					// elements 21 to 23 are hidden.
					extraY = 8;
					extraY = 8 - 1;
					setVisible(13, 21, false);
					extraY--;
					setVisible(13, 22, false);
					extraY--;
					setVisible(13, 23, false);
					budgetWarning = true;
					cardData = new byte[extraY];
					refreshUpgrades();
					SolitaireHelper.drawScreen(14);
					refreshBudgetLabels();
					startTransition(-1, 1, 0, 0, 3, 1, false, 0, 1);
					SolitaireGame2.setLineText(0, getString2(310));
					ScreenRenderer.layoutEntry(13, 15, false, true);
					selectOption(0);
					buildSprites(13, 16, extraY, true, false);
					extraX = 0;
					break;
				}
				case 57:
					SolitaireGame2.initLayout();
					break;
				case 58:
					startCelebration();
					break;
				default:
					break;
				}

				// Cleared after the switch, so the setup for this mode does not run again until
				// canDraw is set again.
				canDraw = false;
			}

			if (frameTimer != -1) {
				if (frameTimer == 0 && pendingAction != -1) {
					sendOnce(pendingAction, 0);
				}

				frameTimer--;
			}

			GameHelper.tick();
			SolitaireGame2.handleKeyRepeat();
			SolitaireHelper.handleSoftKeys();
			updateBanner();
			// Runs on every frame, including the frame whose setup just ran. Mode 23 runs both the
			// play update and the animation update.
			switch (gameMode) {
			case 10:
				GameHelper.updateLoading();
				break;
			case 11:
				ScreenRenderer.tickState();
				break;
			case 12:
				ScreenRenderer.updateSplash();
				break;
			case 13:
				GameHelper.handleMainMenu();
				break;
			case 14:
				GameHelper.handleCheatInput();
				break;
			case 15:
				updateSelection();
				break;
			case 17:
				SolitaireGame2.handleSelection();
				break;
			case 18:
				ScreenRenderer.showDayMessage();
				break;
			case 19:
				handleKeyInput(13, 39);
				break;
			case 20:
			case 25:
				GameHelper.processInput();
				break;
			case 22:
				GameHelper.handleExtrasMenu();
				break;
			case 23:
				GameHelper.saveProgress();
				saveSystem();
				stopRunning();
				break;
			case 24:
				SolitaireGame2.handleCommand();
				break;
			case 26:
				handleModeSelection();
				break;
			case 27:
				GameHelper.handleBetInput();
				break;
			case 28:
				GameHelper.updateLevelComplete();
				break;
			case 29:
				GameHelper.showScreen(16, -1);
				break;
			case 30:
				openSelectedEntry();
				break;
			case 31:
				GameHelper.updateScrollText();
				break;
			case 32:
				SolitaireHelper.updateGame();
				break;
			case 33:
				SolitaireGame2.updateGameOver();
				break;
			case 34:
				updateShopScreen();
				break;
			case 35:
				SolitaireGame2.updateState();
				break;
			case 36:
				ScreenRenderer.updateProgress();
				break;
			case 38:
				GameHelper.handleTutorialInput();
				GameHelper.updateHud();
				break;
			case 39:
				GameHelper.startSelectedGame();
				break;
			case 40:
				ScreenRenderer.checkExit();
				break;
			case 41:
				SolitaireHelper.loadLevelCards();
				break;
			case 42:
				GameHelper.updateShop();
				break;
			case 43:
				ScreenRenderer.updateDemo();
				break;
			case 44:
				handleInput();
				break;
			case 45:
				GameHelper.showHint();
				break;
			case 46:
				GameHelper.checkBackInput();
				break;
			case 47:
				updatePagedText();
				break;
			case 48:
				toggleOption();
				break;
			case 49:
				handleKeyEvents();
				break;
			case 50:
				GameHelper.handleDiaryMenu();
				break;
			case 51:
				GameHelper.handleMenuInput();
				break;
			case 52:
				refreshBars();
				break;
			case 53:
				handleMenuInput();
				break;
			case 54:
				// The achievements list is the grid of games the statistics list (52) is.
				handleKeyInput(50, 55);
				break;
			case 55:
				SolitaireHelper.updateMonthView();
				break;
			case 56:
				GameHelper.updateOptionList();
				break;
			case 57:
				SolitaireHelper.updateCalendar();
				break;
			case 58:
				updateCelebration();
				break;
			default:
				break;
			}

			ScreenRenderer.paintScreen(graphics);
			// Runs after render, so the state-change notice sees the frame just drawn.
			if (notifyFlag) {
				GameHelper.runAction(keyCode);
				notifyFlag = false;
			}

			// Modes 40 and 33 skip the overlay update.
			if (gameMode != 40 && gameMode != 33) {
				GameHelper.updatePopupBadge();
			}

			ScreenRenderer.updateAnimations();
			ScreenRenderer.changeScreenIfNeeded();
			SolitaireGame2.lateTick();
			// Once initialized with flagBytes loaded, a zero in flagBytes[1] or [2] triggers
			// handleMissingSave (except during mode 11) and then Actor.flushAll.
			if (initDone && flagBytes != null && (flagBytes[1] == 0 || flagBytes[2] == 0)) {
				if (gameMode != 11) {
					updateVolume();
				}

				Sprite.flushAll();
			}
		} catch (Throwable error) {
			Throwable caught = error;
			// Any Throwable stops the rest of this frame and is only printed, so the next call
			// starts again from the setup check.
			error.printStackTrace();
		}
	}

	/**
	 * Reports Actor.isReady(0) whatever slot is passed, and returns true if that call throws an
	 * Exception.
	 */
	public static final boolean isAvailable(int slot) {
		try {
			return Sprite.isReady(0);
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * The stage and hint flag must be stored before the change to mode 11, because that mode's
	 * setup reads both to choose its preload lists and layoutMode.
	 */
	public static final void setStage(int stage, boolean withHint) {
		currentStage = stage;
		showHint = withHint;
		ScreenRenderer.switchScreen(11, true, true);
	}

    /* ---- from GameState.4.java ----
     * Holds the card-game state as static fields and supplies the shared helpers that act on it: card
     * packing and piles, tween and card-flip motion, clip save and restore, pile drawing, and the
     * end-of-round payout and statistics pass. Piles are short arrays where -1 marks an empty place,
     * and cards carry a face-up bit. finishRound computes payouts, writes progress and statistics into
     * flagBytes-backed slots, saves, then fills the eight summary rows that isSummaryValueReached and
     * animateSummaryValue later step through. saveState and loadState must read and write the same
     * fields in the same order.
     */

    /**
     * Blink is on for phases 3 and 4 of every five 256-tick phases, so it is on for two fifths of
     * the time. For example, frameCounter 800 gives 800 >> 8 = 3 and 3 % 5 = 3, so blink is on. A
     * negative counter gives a remainder of 0 or less, so blink stays off.
     */
    public static final boolean isBlinkOn() {
        if ((tickCount >> 8) % 5 > 2) {
            return true;
        }
        return false;
    }

    /**
     * Applies the clip only while clipEnabled is set; otherwise the call does nothing, and drawing
     * stays unclipped.
     */
    public static void setClipRect(int x, int y, int width, int height) {
        Graphics graphics = GameState.graphics;
        if (hasNewLevel) {
            setClipRect(graphics, x, y, width, height);
        }
    }

    /**
     * Builds text such as "weekday month day, year". The weekday is counted from weekdayOffset,
     * the weekday of the month's first day. For example, offset 3 and day 10 give (3 + 9) % 7 = 5,
     * read from text 271. The month name comes from text 280 + month.
     */
    public static final String formatDate() {
        int weekday = (yearCode + badgeIndex - 1) % 7;
        String monthName = getString2(280 + calendarCol);
        String dayName = getString2(weekday + 266);
        return new StringBuffer().append(dayName).append(" ").append(monthName).append(" ").append(badgeIndex).append(", ").append(focusRow)
                .toString();
    }

    public static void startResultAnimation() {
        // Picks sprite 57's variant from altStyle before the banner animation restarts, so
        // drawResultBanner draws with that style.
        sprites[57].setPalette(hasInputFocus ? 0 : 1);
        widgets[16].setAnimation(0, 1, true);
    }

    /**
     * Draws only in playMode 2. While animation 16 runs, it is only advanced; its frame is drawn
     * once it reports done. The label text under the banner is drawn on every call.
     */
    public static final void drawResultBanner(Graphics graphics) {
        if (phase == 2) {
            if (!widgets[16].isFinished()) {
                widgets[16].draw(graphics);
            } else {
                sprites[57].drawAnimationFrame(graphics, widgets[16].phase, widgets[16].frame, 88, 102, 0);
            }
            String label = getString2(frameSkip == 62 ? 146 : 147);
            // The label is wrapped to 166 pixels, and the line breaks are passed on to drawText.
            short[] lines = sprites[56].wrapText(label, 166, false);
            sprites[56].drawWrapped(graphics, label, lines, 88, 102, 0, -1, 3);
        }
    }

    /**
     * Shows the pending unlock once, because unlockShown latches. The template fills %sn with an
     * unlock name and %sc with unlockValue as decimal text, and is shown below a heading on its
     * own line.
     */
    public static void showUnlockMessage() {
        if (allDealt && !noticeShown) {
            String template = getString2(661 + previousScreen);
            String withName = GameHelper.replaceFirst(template, "%sn", getString2(41 + boardRows));
            String body = GameHelper.replaceFirst(withName, "%sc",
                    new StringBuffer().append("").append(levelTotal).toString());
            String message = new StringBuffer().append(getString2(149)).append("\n").append(body).toString();
            ScreenRenderer.showDialog(message, false, 36, false, true, 9, false, false);
            noticeShown = true;
        }
    }

    /**
     * Adds the round's whole seconds to a per-level total at 932 + levelIndex * 4 and adds one to
     * a per-level play count at 1000 + levelIndex * 2. In special mode it also counts at 1034 +
     * levelIndex * 2. For example, levelIndex 3 uses offsets 944, 1006 and 1040.
     */
    public static final void recordPlayStats(boolean specialMode) {
        int timeOffset = 932 + (cursor << 2);
        int totalTime = ScreenRenderer.readIntAt(timeOffset) + (int) (elapsedMillis / 1000L);
        SolitaireHelper.setOptionsTimer(timeOffset, totalTime);
        int playedOffset = 1000 + (cursor << 1);
        int played = GameHelper.readShortFrom(playedOffset) + 1;
        SolitaireGame2.writeShort(playedOffset, played);
        if (specialMode) {
            int specialOffset = 1034 + (cursor << 1);
            int specialPlayed = GameHelper.readShortFrom(specialOffset) + 1;
            SolitaireGame2.writeShort(specialOffset, specialPlayed);
        }
    }

    public static boolean shouldShowCompletion() {
        // True only at 100 percent completion while flagBytes[26] is still 0.
        if (GameHelper.countLowCards() == 100 && flagBytes[26] == 0) {
            return true;
        }
        return false;
    }

    public static boolean groupStateDiffers(int state) {
        if (flagBytes[421 + selectedLevel] != state) {
            return true;
        }
        return false;
    }

    /**
     * Works out the round's rank and payout, updates progress, completion and statistics, saves,
     * then queues the eight summary rows. Labels 0 and 1 in group 28 show balance and stake before
     * anything changes. Each outcome path records a result unless flagBytes[1218] is 1.
     */
    public static void finishRound() {
        int payout = 0;
        int extraPayout = 0;
        int featuredBonus = 0;
        setText(28, 0, SolitaireGame2.formatMoney(arrowLeft, true), 1);
        setText(28, 1, SolitaireGame2.formatMoney(arrowStep, true), 2);
        int rank = -1;
        // The rank is the number of thresholds the score meets, minus one. For example, thresholds
        // {10, 20, 30} and score 25 give rank 1, and a score under 10 gives -1. Levels 12 and
        // above get targetRank only in game type 62; otherwise they keep -1.
        if (cursor < 12) {
            for (int i = 0; i < costTable[cursor].length && soundState >= costTable[cursor][i]; i++) {
                rank++;
            }
        } else if (frameSkip == 62) {
            rank = targetRank;
        }
        // A rank below target loses the stake. For example, a stake of 100 gives a payout of -100.
        if (rank < targetRank) {
            payout = -arrowStep;
            changed = false;
            if (flagBytes[1218] != 1) {
                SolitaireHelper.updateAnimState();
            }
        } else if (rank == targetRank) {
            changed = true;
            if (flagBytes[1218] != 1) {
                SolitaireHelper.updateAnimState();
            }
            // Hitting the target pays stake * payoutPercent / 100. For example, 100 at 150 percent
            // pays 150. A featured item pays the same amount again as featuredBonus.
            payout = arrowStep * arrowTimer / 100;
            if (iconX == boxHeight || iconX == slotIndex) {
                featuredBonus = payout;
            }
        } else if (rank > targetRank) {
            changed = true;
            if (flagBytes[1218] != 1) {
                SolitaireHelper.updateAnimState();
            }
            payout = arrowStep * arrowTimer / 100;
            // extraPayout is the rank's own percentage minus the base payout. For example, a rank
            // entry of 200 with a stake of 100 gives 200 - 150 = 50. A featured item then adds
            // 200.
            extraPayout = arrowStep * stepTable[iconX + 8][rank] / 100 - payout;
            if (iconX == boxHeight || iconX == slotIndex) {
                featuredBonus = payout + extraPayout;
            }
        }
        // bonusPoints count only in the first finishRound after bonusClaimed was cleared, since
        // the flag is set just below.
        if (firstTick) {
            bonus = 0;
        }
        short perfectBonus = 0;
        if (cursor < 12 && soundState == selectY) {
            perfectBonus = levelTable[selectedLevel][iconX];
        }
        // roundScore is the context bet's result (finishChallenge), a loss negative.
        int total = payout + extraPayout + roundScore + bonus + featuredBonus + perfectBonus;
        firstTick = true;
        coinsSpent += total;
        // Progress counts only positive gains. bonusPoints and a negative timeBonus are left out,
        // so a losing round never lowers progress.
        int gained = payout + extraPayout + (roundScore > 0 ? roundScore : 0) + featuredBonus + perfectBonus;
        // The progress int sits at 37 + groupIndex * 32 + itemIndex * 4, so there are eight 4-byte
        // items per group. The matching percent slot is 229 plus the same offset.
        int progressOffset = 37 + (selectedLevel << 3 << 2) + (iconX << 2);
        int progress = ScreenRenderer.readIntAt(progressOffset);
        if (gained > 0) {
            progress += gained;
            SolitaireHelper.setOptionsTimer(37 + (selectedLevel << 3 << 2) + (iconX << 2), progress);
            if (GameHelper.getSavedInt(selectedLevel, iconX) < 100) {
                // Percent is progress against the last target value scaled by the last payout
                // percentage. For example, a target of 1000 at 200 percent gives 2000, so progress
                // 500 stores 25; the value is capped at 100.
                int percent = progress * 100
                        / (stepTable[iconX][stepTable[iconX].length - 1]
                                * stepTable[iconX + 8][stepTable[iconX + 8].length - 1] / 100);
                SolitaireHelper.setOptionsTimer(229 + (selectedLevel << 3 << 2) + (iconX << 2), percent > 100 ? 100 : percent);
            }
        }
        // An item is marked complete once, guarded by its bit. Each completion while the group
        // already has four or more completed items increments the group counter again.
        if (progress >= stepTable[iconX][stepTable[iconX].length - 1]
                * stepTable[iconX + 8][stepTable[iconX + 8].length - 1] / 100
                && !ScreenRenderer.checkBit(selectedLevel, iconX)) {
            GameHelper.setFlag(selectedLevel, iconX);
            seedBytes[selectedLevel]++;
            if (seedBytes[selectedLevel] >= 4) {
                SolitaireGame2.recordLevelProgress(selectedLevel);
            }
        }
        if (textBytes != null) {
            ScreenRenderer.loadCardLevels();
        }
        SolitaireHelper.setOptionsTimer(1210, coinsSpent);
        recordPlayStats(frameSkip == 62);
        // A positive total adds to the per-level won amount at 1068 + levelIndex * 4. Zero or a
        // loss adds its absolute value to the lost amount at 1136 + levelIndex * 4.
        if (total > 0) {
            int wonOffset = 1068 + (cursor << 2);
            int won = ScreenRenderer.readIntAt(wonOffset) + total;
            SolitaireHelper.setOptionsTimer(wonOffset, won);
        } else {
            int lostOffset = 1136 + (cursor << 2);
            int lost = ScreenRenderer.readIntAt(lostOffset);
            SolitaireHelper.setOptionsTimer(lostOffset, lost + Math.abs(total));
        }
        if (phase == 0) {
            short scoreSum;
            // The running score sum is clamped at maxScoreTotal. Win and loss counters both stop
            // once the win count at 1225 reaches maxRoundCount.
            if ((scoreSum = GameHelper.readShortFrom(1223)) + soundState < maxBonus) {
                SolitaireGame2.writeShort(1223, scoreSum + soundState);
            } else {
                SolitaireGame2.writeShort(1223, maxBonus);
            }
            if (flagBytes[1225] < maxSteps) {
                if (changed) {
                    flagBytes[1225]++;
                } else {
                    flagBytes[1226]++;
                }
            }
        }
        // The save happens before the result labels and summary are set up, so the stored data
        // already reflects this round.
        GameHelper.saveProgress();
        String sign = payout > 0 ? "+" : "";
        setText(28, 2, new StringBuffer().append(sign).append(SolitaireGame2.formatMoney(payout, true)).toString(), 3);
        setText(28, 3, ScreenRenderer.formatTime((int) (elapsedMillis / 1000L), false), 4);
        // The summary shows rows 4 to 11 of group 28, one per value. The values are set after the
        // arrays are allocated, and the first six rows are the itemised parts of the total.
        foundationCount = 28;
        textY = 4;
        stockLeft = 5;
        animIndex = 0;
        helpState = 8;
        animFrom = new int[8];
        animTo = new int[8];
        animStep = new int[8];
        animDone = new boolean[8];
        animActive = true;
        GameHelper.setCooldown(6, 50L);
        ScreenRenderer.clearLabels();
        SolitaireGame2.initSlot(extraPayout, 0, true);
        SolitaireGame2.initSlot(featuredBonus, 1, true);
        SolitaireGame2.initSlot(-(totalBet + undoSpent), 2, true);
        SolitaireGame2.initSlot(roundScore, 3, true);
        SolitaireGame2.initSlot(bonus, 4, true);
        SolitaireGame2.initSlot(perfectBonus, 5, true);
        SolitaireGame2.initSlot(total - totalBet - undoSpent, 6, false);
        SolitaireGame2.initSlot(coinsSpent, 7, false);
    }

    /**
     * Records the screen now shown in frameSkip, which the result banner and finishRound later
     * compare with 62.
     */
    public static void resetScores() {
        frameSkip = currentScreen;
    }

    /**
     * True while showScore is off, that is, while an effect is still running; step 1 of the
     * deal intro waits until it turns false.
     */
    public static boolean isLoading() {
        return !showScore;
    }

    /**
     * Raises flagBytes[29], the highest location open on the map, to level; when it is already
     * at level or above, nothing changes.
     */
    public static void unlockLevel(int level) {
        if (flagBytes[29] < level) {
            flagBytes[29] = (byte) level;
        }
    }

    /**
     * Negative targets are counted down toward, so reaching means going at or below the target.
     * Other targets are reached at or above it.
     */
    public static boolean isSummaryValueReached() {
        if (animTo[animIndex] < 0) {
            if (animFrom[animIndex] <= animTo[animIndex]) {
                return true;
            }
            return false;
        }
        if (animFrom[animIndex] >= animTo[animIndex]) {
            return true;
        }
        return false;
    }

    /**
     * Starts the highlight animation at the cell position left by loadFrame for the current
     * summary row, but only while that row has not yet reached its target.
     */
    public static void animateSummaryValue() {
        if (animFrom[animIndex] != animTo[animIndex]) {
            loadFrame(foundationCount, textY + animIndex);
            widgets[15].setAnimation(2, 1, true);
            widgets[15].setPosition(drawX, drawY);
        }
    }

    /**
     * Converts frame offsets of sprite 2 into screen space by adding animation 4's position.
     */
    public static void loadFrameBounds(int frame) {
        boundsLeft[0] = widgets[4].x + sprites[2].getFrameX(frame);
        boundsLeft[1] = widgets[4].y + sprites[2].getFrameY(frame);
        boundsLeft[2] = sprites[2].getFrameWidth(frame);
        boundsLeft[3] = sprites[2].getFrameHeight(frame);
    }

    /**
     * Sets a persistent hint-seen flag: hint 1 sets byte 24, hint 2 byte 23, and hint 3 byte 22 (3
     * + 22 - 3). Other values change nothing.
     */
    public static void markHintShown(int hint) {
        switch (hint) {
            case 1:
                flagBytes[24] = 1;
                return;
            case 2:
                flagBytes[23] = 1;
                return;
            case 3:
                flagBytes[hint + 22 - 3] = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the per-group counts for groups 0 to 5 from the completion bits. It does nothing
     * until completedItems exists.
     */
    public static void recountCompletedItems() {
        if (seedBytes != null) {
            for (int group = 0; group < 6; group++) {
                seedBytes[group] = (byte) countCompletedItems(group);
            }
        }
    }

    public static int countCompletedItems(int group) {
        int count = 0;
        for (int item = 0; item < 8; item++) {
            if (ScreenRenderer.checkBit(group, item)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns a text index starting at 73, offset by randomRange(0, 14).
     */
    public static int randomTipIndex() {
        return 73 + randomRange(0, 14);
    }

    /**
     * The tween begins with its first step already taken. For example, start 0, end 100 and 5
     * steps move x through 20, 40, 60 and 80, then the next step ends the tween.
     */
    public static final void startTween(int startX, int startY, int endX, int endY, int steps, int slot) {
        setRect(startX, startY, 19, 20, actorFrames);
        cellFlags[slot] = true;
        curX[slot] = cardFaces[slot] = (short) startX;
        curY[slot] = flagMap[slot] = (short) startY;
        cardShapes[slot] = 0;
        cardBacks[slot] = (short) endX;
        spawnY[slot] = (short) endY;
        iconData[slot] = (byte) steps;
        stepTween(slot);
    }

    /**
     * Positions use integer division of the whole distance, so they never accumulate rounding. A
     * step count of 1 or less ends the tween on the first call without changing the position.
     */
    public static final boolean stepTween(int slot) {
        if (cardShapes[slot] < iconData[slot] - 1) {
            cardShapes[slot]++;
            curX[slot] = (short) (cardFaces[slot] + cardShapes[slot] * (cardBacks[slot] - cardFaces[slot]) / iconData[slot]);
            curY[slot] = (short) (flagMap[slot] + cardShapes[slot] * (spawnY[slot] - flagMap[slot]) / iconData[slot]);
            return false;
        }
        cellFlags[slot] = false;
        return true;
    }

    /**
     * The flip shares animation 9 across every slot. Its frames are spread over steps - 1 moves,
     * because startTween has already used the first step. For example, 8 frames over 5 steps
     * advance 2 per move; 3 frames would give 0, which is raised to 1.
     */
    public static final void startCardTween(int startX, int startY, int endX, int endY, int card, boolean flip, int steps, int slot) {
        flags[slot] = flip;
        startTween(startX, startY, endX, endY, steps, slot);
        pageShorts[slot] = (short) card;
        if (flip) {
            // Blank cards play animation 2 and other cards play animation 1.
            widgets[9].setAnimation(GameHelper.isSingleCard(card) ? 2 : 1, 1, true);
            widgets[9].setPosition(startX, startY);
            cardOrder[slot] = (short) (widgets[9].getFrameCount() / (iconData[slot] - 1));
            if (cardOrder[slot] == 0) {
                cardOrder[slot] = 1;
            }
        }
    }

    /**
     * Advances the flip frame first. When the next frame would pass the end, it holds the last
     * frame and turns the card face up. Then it moves the position and returns true once the tween
     * has finished.
     */
    public static final boolean stepCardTween(int slot) {
        if (flags[slot]) {
            if (widgets[9].frame + cardOrder[slot] < widgets[9].getFrameCount()) {
                widgets[9].setFrame(widgets[9].frame + cardOrder[slot]);
            } else {
                widgets[9].setFrame(widgets[9].getFrameCount() - 1);
                flags[slot] = false;
                pageShorts[slot] = setFaceUp(pageShorts[slot], true);
            }
        }
        return stepTween(slot);
    }

    /**
     * Every place starts at -1, the empty marker that push and peek rely on.
     */
    public static final short[] newEmptyPile(int size) {
        short[] pile = new short[size];
        for (int i = 0; i < size; i++) {
            pile[i] = -1;
        }
        return pile;
    }

    /**
     * Bit 0x80 is the face-up flag. For example, card 0x05 becomes 0x85, and the mask 0x37f turns
     * 0x85 back into 0x05 while also dropping bits above 0x3ff.
     */
    public static final short setFaceUp(int card, boolean faceUp) {
        if (faceUp) {
            return (short) (card | 0x80);
        }
        return (short) (card & 0x37f);
    }

    public static final short[] createDeck(int count, int firstRank, int endRank, int suitCount) {
        short[] deck = new short[count];
        // Fixed deals read two bytes per card, the suit at the even index and the rank at the odd
        // one, in the same argument order as the generated branch.
        if (entryChanged) {
            for (int i = 0; i < count; i++) {
                deck[i] = SolitaireHelper.packCard(entryData[(i << 1) + 1], entryData[i << 1]);
            }
        } else {
            // Ranks run from firstRank up to endRank, exclusive, for each suit, and suits wrap to
            // 0 after suitCount. For example, 104 cards with ranks 1 to 13 and four suits give two
            // full sets in order.
            int i = 0;
            int rank = firstRank;
            int suit = 0;
            while (i < count) {
                deck[i] = SolitaireHelper.packCard(rank++, suit);
                i++;
                if (rank >= endRank) {
                    rank = firstRank;
                    if (++suit >= suitCount) {
                        suit = 0;
                    }
                }
            }
        }
        return deck;
    }

    /**
     * Writes at the first empty place, so cards must fill the pile from index 0 with no gaps.
     */
    public static final void push(short[] pile, int card) {
        pile[GameHelper.countCards(pile)] = (short) card;
    }

    /**
     * Returns the top card, or -1 for an empty pile.
     */
    public static short peek(short[] pile) {
        int count;
        if ((count = GameHelper.countCards(pile)) > 0) {
            return pile[count - 1];
        }
        return -1;
    }

    /**
     * Cards in board[slot], counted up to the first -1.
     */
    static int stackCount(int slot) {
        return GameHelper.countCards(board[slot]);
    }

    /**
     * Face-up cards in board[slot], among the cards before the first -1.
     */
    static int openCardCount(int slot) {
        int open = 0;
        for (int i = 0; i < board[slot].length && board[slot][i] != -1; i++) {
            if (GameHelper.isFaceUp(board[slot][i])) {
                open++;
            }
        }
        return open;
    }

    /**
     * Records the current clip only while clipEnabled is set. There is one saved rectangle, so
     * calls cannot be nested.
     */
    public static void saveClip() {
        Graphics graphics = GameState.graphics;
        if (hasNewLevel) {
            animFrame = getClipX(graphics);
            animTimer = getClipY(graphics);
            animSpeed = getClipWidth(graphics);
            animPhase = getClipHeight(graphics);
        }
    }

    public static void restoreClip() {
        setClipRect(animFrame, animTimer, animSpeed, animPhase);
    }

    public static void copyArray(int[] src, int[] dst) {
        // Copies dst.length elements, so src must be at least as long as dst.
        System.arraycopy(src, 0, dst, 0, dst.length);
    }

    public static void setRect(int x, int y, int width, int height, int[] rect) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = width;
        rect[3] = height;
    }

    /**
     * Draws a frame of sprite 5 clipped to the given box, then restores the caller's clip.
     */
    public static void drawClippedFrame(Graphics graphics, int x, int y, int width, int height, int frame) {
        saveClip();
        setClipRect(x, y, width, height);
        sprites[5].drawFrame(graphics, frame, x, y, 0);
        restoreClip();
    }

    /**
     * Looks up the slot rectangle from pileRects. A non-empty pile is drawn fanned with frame 62
     * or 63, chosen by the top card's face. The face-up top card is drawn at the shared
     * score/menuIndex position; a face-down top card uses frame 63 there. An empty pile draws
     * frame 60 or 61 at the slot origin.
     */
    public static final void drawPile(Graphics graphics, short[] pile, int slot, boolean selected, boolean highlighted,
            boolean emptyHighlight, int countPosition) {
        short x = hitIds[slot << 2];
        short y = hitIds[(slot << 2) + 1];
        if (pile[0] != -1) {
            int count = GameHelper.countCards(pile);
            sprites[5].setMode(-1);
            boolean faceUp = GameHelper.isFaceUp(pile[count - 1]);
            SolitaireHelper.drawFannedPile(x, y, count, faceUp ? 62 : 63, false);
            if (faceUp) {
                GameHelper.drawCard(graphics, pile[count - 1], score, menuIndex, selected, highlighted, true);
            } else {
                sprites[5].drawFrame(graphics, 63, score, menuIndex, 0);
            }
            if (countPosition != -1) {
                short width = hitIds[(slot << 2) + 2];
                short height = hitIds[(slot << 2) + 3];
                int labelY = y;
                int labelX;
                int anchor;
                // Read as Graphics anchor bits: 4 places the count left of the pile with
                // RIGHT|VCENTER (10), 8 right of it with LEFT|VCENTER (6), and 16 above centre
                // with BOTTOM|HCENTER (33). Any other value places it below centre with
                // TOP|HCENTER (17).
                if (countPosition == 4) {
                    labelX = x - (runScript >> 2);
                    labelY += height >> 1;
                    anchor = 10;
                } else if (countPosition == 8) {
                    labelX = x + (width + (runScript >> 2));
                    labelY += height >> 1;
                    anchor = 6;
                } else if (countPosition == 16) {
                    labelX = x + (width >> 1);
                    anchor = 33;
                } else {
                    labelX = x + (width >> 1);
                    labelY += height;
                    anchor = 17;
                }
                sprites[0].drawString(graphics, "" + count, labelX, labelY, anchor);
            }
            return;
        }
        sprites[5].setMode(-1);
        sprites[5].drawFrame(graphics, emptyHighlight ? 60 : 61, x, y, 0);
    }

    /**
     * Works like drawPile for the held cards, but always fans face-up frame 62 and draws the top
     * card at cardX/cardY. When empty it draws frame 77, or 78 when highlighted.
     */
    public static final void drawHeldPile(Graphics graphics, int slot, boolean selected, boolean highlighted, int countPosition) {
        short x = hitIds[slot << 2];
        short y = hitIds[(slot << 2) + 1];
        if (shuffleKeys[0] != -1) {
            int count = GameHelper.countCards(shuffleKeys);
            sprites[5].setMode(-1);
            SolitaireHelper.drawFannedPile(x, y, count, 62, true);
            GameHelper.drawCard(graphics, peek(shuffleKeys), cardX, cardY, selected, highlighted, true);
            return;
        }
        sprites[5].drawFrame(graphics, highlighted ? 78 : 77, x, y, 0);
    }

    /**
     * Works like drawHeldPile, except the position comes from the cellX/cellY left by loadFrame
     * for the given group and row.
     */
    public static final void drawHeldPileAtCell(Graphics graphics, int group, int row, boolean selected, boolean highlighted,
            int countPosition) {
        loadFrame(group, row);
        if (shuffleKeys[0] != -1) {
            int count = GameHelper.countCards(shuffleKeys);
            sprites[5].setMode(-1);
            SolitaireHelper.drawFannedPile(drawX, drawY, count, 62, true);
            GameHelper.drawCard(graphics, peek(shuffleKeys), cardX, cardY, selected, highlighted, true);
            return;
        }
        sprites[5].drawFrame(graphics, highlighted ? 78 : 77, drawX, drawY, 0);
    }

    /**
     * Truncates to whole minutes; for example, 125 seconds gives "2".
     */
    private static String formatMinutes(int seconds) {
        return new StringBuffer().append("").append(seconds / 60).toString();
    }

    /**
     * The pile must hold at least two cards, since the card below the top is read. The result is
     * true when the top is face up and the card below is face down or of another rank.
     */
    public static final boolean isTopCardSeparate(int pileIndex) {
        int top = GameHelper.countCards(board[pileIndex]) - 1;
        int below = GameHelper.countCards(board[pileIndex]) - 2;
        short topCard = board[pileIndex][top];
        short belowCard = board[pileIndex][below];
        if (GameHelper.isFaceUp(topCard)
                && (!GameHelper.isFaceUp(belowCard) || SolitaireHelper.getRank(topCard) != SolitaireHelper.getRank(belowCard))) {
            return true;
        }
        return false;
    }

    /**
     * A target of -1 is an empty place and accepts any card. Otherwise the target must be face up
     * and exactly one rank higher, for example 8 over 7, and of the same suit when sameSuit is
     * set.
     */
    public static final boolean canStack(int card, int target, boolean sameSuit) {
        if (target == -1) {
            return true;
        }
        if (!GameHelper.isFaceUp(target)) {
            return false;
        }
        if (SolitaireHelper.getRank(target) - SolitaireHelper.getRank(card) == 1) {
            if (sameSuit && SolitaireGame2.getSuit(target) != SolitaireGame2.getSuit(card)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Skips piles whose first entry is empty or not playable, wrapping from 22 back to 6. After 17
     * skips it gives up and returns 0. A start already playable, or a start of 22 or more, is
     * returned unchanged.
     */
    public static int findNextPlayablePile(int start) {
        int steps = 0;
        int pile = start;
        while (pile < 22 && (board[pile][0] == -1 || !ScreenRenderer.isBit9Clear(board[pile][0]))) {
            pile++;
            if (steps > 16) {
                break;
            }
            // wrap around to the first tableau pile
            if (pile >= 22) {
                pile = 6;
            }
            steps++;
        }
        if (steps > 16) {
            pile = 0;
        }
        return pile;
    }

    public static void clearSavedPiles() {
        boardCopy = null;
    }

    // orders the active slots by their x position
    public static final void sortSlots() {
        hiddenCounter = 0;
        for (int slot = 0; slot < 28; slot++) {
            if (GameHelper.isSlotActive(slot) && columnHeights[slot] != -1) {
                if (hiddenCounter == 0) {
                    itemOrder[hiddenCounter++] = slot;
                } else {
                    short slotX = hitAreas[slot << 2];
                    int[] sorted = new int[7];
                    int count = 0;
                    boolean inserted = false;
                    hiddenCounter++;
                    for (int i = 0; i < hiddenCounter - 1 && count < hiddenCounter; i++) {
                        if (!inserted) {
                            if (slotX < hitAreas[itemOrder[i] << 2]) {
                                sorted[count++] = slot;
                                inserted = true;
                            }
                        }
                        sorted[count++] = itemOrder[i];
                    }
                    if (!inserted) {
                        sorted[hiddenCounter - 1] = slot;
                    }
                    itemOrder = sorted;
                }
            }
        }
    }

    /**
     * Walks 36 positions as 6 columns by 6 rows (column i % 6, row i / 6). It keeps the best run
     * separately for blank and other cards. The stored length is read from lastRunLength, and on
     * ties the earliest position wins because the comparison is strict.
     */
    public static final void findBestRuns() {
        bestCol = 0;
        packetIndex = -1;
        bestMoveScore = 0;
        bestSlot = -1;
        for (int i = 0; i < 36; i++) {
            int column = i % 6;
            int row = i / 6;
            if (board[column][row] != -1) {
                if (GameHelper.isSingleCard(board[column][row])) {
                    if (SolitaireGame2.findBestRun(i, true) > bestCol) {
                        bestCol = packetLength;
                        packetIndex = i;
                    }
                } else if (SolitaireGame2.findBestRun(i, true) > bestMoveScore) {
                    bestMoveScore = packetLength;
                    bestSlot = i;
                }
            }
        }
    }

    /**
     * The fields are written by position with no tags, so this order must stay identical to
     * loadState.
     */
    public static void saveState() {
        GameHelper.writeCards(boardState);
        GameHelper.writeCards(shortCache);
        // The player's draw pile of the speed race, which the resumed race draws and refills from.
        GameHelper.writeCards(hasScript);
        GameHelper.writeCards(undoStack);
        GameHelper.writeCards(redoStack);
        GameHelper.writeCards(moveStack);
        GameHelper.writeCards(pileStack);
        ScreenRenderer.writeInt(loadStart);
        ScreenRenderer.writeInt(loadEnd);
        ScreenRenderer.writeInt(savedColumn);
        ScreenRenderer.writeInt(savedRow);
        ScreenRenderer.writeInt(savedCard);
        ScreenRenderer.writeInt(savedPile);
        ScreenRenderer.writeInt(savedOffset);
        GameHelper.writeBoolean(dealLocked);
        GameHelper.writeBoolean(moveLocked);
    }

    /**
     * Reads back in exactly saveState's order; adding or moving a field here needs the same change
     * there.
     */
    public static void loadState() {
        boardState = SolitaireGame2.readShortArray();
        shortCache = SolitaireGame2.readShortArray();
        hasScript = SolitaireGame2.readShortArray();
        undoStack = SolitaireGame2.readShortArray();
        redoStack = SolitaireGame2.readShortArray();
        moveStack = SolitaireGame2.readShortArray();
        pileStack = SolitaireGame2.readShortArray();
        loadStart = ScreenRenderer.readInt();
        loadEnd = ScreenRenderer.readInt();
        savedColumn = ScreenRenderer.readInt();
        savedRow = ScreenRenderer.readInt();
        savedCard = ScreenRenderer.readInt();
        savedPile = ScreenRenderer.readInt();
        savedOffset = ScreenRenderer.readInt();
        dealLocked = GameHelper.readBoolean();
        moveLocked = GameHelper.readBoolean();
    }

    /* ---- from GameState.5.java ----
     * Holds the game's shared static state and the helpers that act on it. These cover a 5x5 card grid
     * scanned for equal-rank neighbours, a foundation lookup by suit, the setup of menu lines, a
     * page-5 selection screen of 17 slots that scrolls sideways, and a four-entry notice queue.
     * Because nearly everything is static, the methods talk through fields. After loadItem, the item*
     * fields describe one item; callers edit them and storeItem writes them back. buildSprites records
     * boardIndex and menuY for selectCell and deselectCell. showPauseMenu measures activeSprite and
     * resets bonusX, which handleKeyInput, refreshMenuItems and flushFreeCount then use to shift
     * and hide the row.
     */

    // Looks for two neighbouring grid cells of equal rank (rows, columns, then diagonals).
    // The counter makes each call return the next pair; after the last one it starts over.
    public static boolean findMatchingRun() {
        // Counts occupied neighbour pairs in a fixed order: row pairs, then column pairs, then for
        // each upper cell its down-left and down-right partners. For example, with matchCounter 3,
        // the first three occupied pairs are passed over even if their ranks match.
        int newScoring = 0;
        while (true) {
            newScoring = 0;
            // Horizontal pairs: cell (i, j) against (i, j - 1) for columns 1 to 4.
            for (int i = 0; i < 5; i++) {
                for (int j = 1; j < 5; j++) {
                    int currentIndex = i * 5 + j;
                    int previousIndex = i * 5 + (j - 1);
                    if (board[currentIndex][0] != -1 && board[previousIndex][0] != -1) {
                        newScoring++;
                        if (newScoring > dialogWidth) {
                            if (SolitaireHelper.getRank(board[currentIndex][0]) == SolitaireHelper.getRank(board[previousIndex][0])) {
                                frameStart = currentIndex;
                                dragSource = previousIndex;
                                dialogWidth = newScoring;
                                return true;
                            }
                        }
                    }
                }
            }
            // Vertical pairs: the same loops with row and column swapped, so index j * 5 + i is
            // compared with the cell one row up.
            for (int i = 0; i < 5; i++) {
                for (int j = 1; j < 5; j++) {
                    int currentIndex2 = j * 5 + i;
                    int previousIndex2 = (j - 1) * 5 + i;
                    if (board[currentIndex2][0] != -1 && board[previousIndex2][0] != -1) {
                        newScoring++;
                        if (newScoring > dialogWidth) {
                            if (SolitaireHelper.getRank(board[currentIndex2][0]) == SolitaireHelper.getRank(board[previousIndex2][0])) {
                                frameStart = currentIndex2;
                                dragSource = previousIndex2;
                                dialogWidth = newScoring;
                                return true;
                            }
                        }
                    }
                }
            }
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 5; j++) {
                    if (j > 0) {
                        int currentIndex2 = i * 5 + j;
                        // Down-left diagonal, skipped in column 0, where no left neighbour exists.
                        int previousIndex2 = (i + 1) * 5 + j - 1;
                        if (board[currentIndex2][0] != -1 && board[previousIndex2][0] != -1) {
                            // A pair already reported is counted but not compared again; the
                            // down-right pair of the same cell is still counted below.
                            newScoring++;
                            if (newScoring > dialogWidth && SolitaireHelper.getRank(board[currentIndex2][0]) == SolitaireHelper.getRank(board[previousIndex2][0])) {
                                frameStart = currentIndex2;
                                dragSource = previousIndex2;
                                dialogWidth = newScoring;
                                return true;
                            }
                        }
                    }
                    if (j < 4) {
                        int currentIndex2 = i * 5 + j;
                        // Down-right diagonal, skipped in column 4 by the j < 4 test.
                        int previousIndex2 = (i + 1) * 5 + j + 1;
                        if (board[currentIndex2][0] != -1 && board[previousIndex2][0] != -1) {
                            newScoring++;
                            if (newScoring > dialogWidth) {
                                if (SolitaireHelper.getRank(board[currentIndex2][0]) == SolitaireHelper.getRank(board[previousIndex2][0])) {
                                    frameStart = currentIndex2;
                                    dragSource = previousIndex2;
                                    dialogWidth = newScoring;
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            // A full pass found nothing new. If earlier pairs were skipped, the counter drops to 0
            // and the scan runs once more from the start. If nothing was skipped, no matching pair
            // exists and the method returns false, so there are at most two passes.
            if (dialogWidth <= 0) {
                break;
            }
            dialogWidth = 0;
        }
        return false;
    }

    public static final void updateHintState() {
        isSolvable = false;
        // Only evaluated while nothing is held. It looks for an occupied cell after the first
        // empty one in index order. With cells 0 to 9 filled, 10 empty and 11 filled, the result
        // is true; if every empty cell comes after the last card, it stays false.
        if (boardState[0] == -1) {
            boolean checkHeart = false;
            for (int i = 0; i < 25; i++) {
                if (!checkHeart && board[i][0] == -1) {
                    checkHeart = true;
                } else if (checkHeart && board[i][0] != -1) {
                    isSolvable = true;
                    return;
                }
            }
        }
    }

    public static final void resetFlags() {
        isSolvable = false;
        hintShown = false;
        SolitaireGame2.setChannelMuted(2, false);
        SolitaireGame2.setChannelMuted(1, false);
    }

    public static boolean findSlot(short[] _card) {
        if (_card[0] != -1) {
            // Checks the top card against the first pile mapped to its suit, then the second; the
            // first pile that accepts it becomes foundSlot, the pile game 9's phase 71 plays to.
            // An array whose element [0] is -1 counts as empty and always yields false.
            short card = peek(_card);
            int suit = SolitaireGame2.getSuit(card);
            if (SolitaireGame2.isSequentialCard(card, peek(dealtRows[indexTable[suit]]))) {
                foundSlot = indexTable[suit];
                return true;
            } else if (SolitaireGame2.isSequentialCard(card, peek(dealtRows[indexTable[suit + 4]]))) {
                foundSlot = indexTable[suit + 4];
                return true;
            }
        }
        return false;
    }

    public static Icon buildGroup(int mIconChunkId, int mIconIndex, boolean mTitleDisplayed, boolean mFlipNoCloseCount) {
        Icon group = new Icon();
        // The icon comes from a resource chunk. Flags then decide whether its parts are blanked,
        // whether it is flipped, or whether it is reset.
        byte[] mInfo = readChunk(mIconChunkId);
        group.load(mInfo, 0);
        boolean mSpeciall = false;
        for (int i = 0; i < emptyList.length; i++) {
            if (emptyList[i] == mIconIndex) {
                mSpeciall = true;
                break;
            }
        }
        // Icons listed in specialIcons ignore both flags: they are never blanked and always take
        // the flip(true) branch.
        if (mSpeciall) {
            mTitleDisplayed = false;
            mFlipNoCloseCount = false;
        }
        for (int i = 0; i < group.partCount; i++) {
            if (mTitleDisplayed) {
                group.setPart(i, 0, -1, -1);
            }
        }
        // Three outcomes: mFlipNoCloseCount false gives flip(true) whatever the title flag is;
        // title false with flip true leaves the icon as loaded; both true gives reset().
        if (!mTitleDisplayed || !mFlipNoCloseCount) {
            if (!mFlipNoCloseCount) {
                group.flip(true);
            }
        } else {
            group.reset();
        }
        return group;
    }

    public static int getRowOffset() {
        int mIndex = 0;
        // Option 11 at 0 uses the location; any other value v gives v + 5, so option 2 yields row 7.
        if (flagBytes[11] == 0) {
            mIndex += selectedLevel;
        } else {
            mIndex += ((((int) flagBytes[11]) + 6) - 1);
        }
        return mIndex;
    }

    public static int getColOffset(int mPageRow) {
        int mIndex = -1;
        // Option 11 at 0 maps page row 2 to 2 and other rows to 0; option 1 maps row 2 to 5 and
        // others to 3; any other option leaves -1.
        switch (flagBytes[11] - 1) {
            case -1:
                mIndex = mPageRow == 2 ? 2 : 0;
                break;
            case 0:
                mIndex = mPageRow == 2 ? 5 : 3;
                break;
        }
        return mIndex;
    }

    /**
     * Nulls each row but keeps the outer array and its length; a null argument is ignored.
     */
    public static final void clearIntRows(int[][] mNumInfos) {
        if (mNumInfos != null) {
            for (int i = 0; i < mNumInfos.length; i++) {
                mNumInfos[i] = null;
            }
        }
    }

    public static final void clearByteRows(byte[][] mBuffers) {
        if (mBuffers != null) {
            for (int i = 0; i < mBuffers.length; i++) {
                mBuffers[i] = null;
            }
        }
    }

    public static final short[] cloneShorts(short[] src) {
        // Copies into a fresh array of the same length, so later writes to the result do not reach
        // src.
        short[] dest = new short[src.length];
        System.arraycopy(src, 0, dest, 0, src.length);
        return dest;
    }

    public static final void clearSprites() {
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                enemies[i] = null;
            }
        }
    }

    public static final void enableDrawing() {
        inputReady = true;
    }

    public static final void disableDrawing() {
        inputReady = false;
    }

    public static final void drawCenteredIcon(int mPageIndex, int mRowColIndex) {
        loadFrame(mPageIndex, mRowColIndex);
        // Draws icon 20 at the item's centre; halving with >> 1 means an item at x 10 with width
        // 30 is centred at x 25.
        SolitaireHelper.addEffect(GameState.sprites[20], 0, 0, drawX + (drawW >> 1), drawY + (drawH >> 1), 1);
    }

    public static void clearPendingFlags() {
        isRedrawing = false;
        isPromptClosing = false;
    }

    public static final void startTransition(int mTextResid, int mBGLeft, int mBGTop, int mTxtHeight, int mSelectedLineNo, int mTitleLineNo, boolean mFreeShow, int mSrcIndex, int mDestIndex) {
        // -1 marks no selection until the default is chosen at the end of this method.
        cursorRow = -1;
        musicState = mTitleLineNo;
        panelTop = mBGTop;
        panelWidth = mTxtHeight;
        panelLeft = mSelectedLineNo;
        panelHeight = mBGLeft;
        boxTop = mSrcIndex;
        keyIndex = mDestIndex;
        areaHit = false;
        // Empties every line buffer, not just the ones refilled below, so lines from a longer
        // previous menu do not linger.
        for (int i = 0; i < lineBuffers.length; i++) {
            lineBuffers[i].setLength(0);
            lineFlags[i].setLength(0);
        }
        for (int i = 0; i < mTitleLineNo; i++) {
            // Lines come from consecutive text resources starting at mTextResid, or are a single
            // space when mTextResid is -1.
            lineBuffers[i].append(mTextResid == -1 ? " " : getString2(mTextResid + i));
            keyData[i] = 0;
        }
        visibleLines = musicState;
        lineWidth = 0;
        // These text resources show a fixed window of 4 or 7 lines regardless of lineCount;
        // firstVisibleLine starts the window at the top.
        if (mTextResid == 16) {
            visibleLines = 4;
        } else if (mTextResid == 88) {
            visibleLines = 7;
        } else if (mTextResid == 105) {
            visibleLines = 4;
        } else if (mTextResid == 28) {
            visibleLines = 4;
        }
        // Two-line menus default to the second line, except on screen 33 when entered from screen
        // 7 or 21.
        if (musicState == 2) {
            if (gameMode == 33 && (lastState == 7 || lastState == 21)) {
                cursorRow = 0;
            } else {
                cursorRow = 1;
            }
        } else {
            cursorRow = 0;
        }
    }

    public static final void buildSprites(int mPage, int mOffset, boolean mLargeFont, boolean mMapMode, boolean mAutoShow) {
        helpWasShown = false;
        menuWrap = mLargeFont;
        fireKeyDown = false;
        showHelp = false;
        musicPlaying = false;
        // boardIndex and menuY are the page and base item number that selectCell and deselectCell
        // later add line indices to.
        GameState.boardIndex = mPage;
        GameState.menuY = mOffset;
        ScreenRenderer.clearLabels();
        loadLevelData(mPage, mPage + 92);
        // skipMenuDraw suppresses showScreen once and is then cleared, so a caller must set it
        // again before each build it wants undrawn.
        if (!skipTitleDraw) {
            startScript(mPage, 0, false);
        }
        skipTitleDraw = false;
    }

    public static final void selectCell(int mIndex) {
        if (ScreenRenderer.hasText(mIndex) && keyData[mIndex] != -1) {
            // The loadItem, edit, storeItem order matters: editing itemFrame without storeItem
            // changes nothing on the page.
            loadFrame(GameState.boardIndex, GameState.menuY + mIndex);
            // For item type 25, frames 0 and 1 become selected frame 2, and frames 4 and 5 become
            // frame 6; other types are stored unchanged.
            if (headerId == 25) {
                if (barHeight == 0 || barHeight == 1) {
                    barHeight = 2;
                } else if (barHeight == 4 || barHeight == 5) {
                    barHeight = 6;
                }
            }
            playFrame(GameState.boardIndex, GameState.menuY + mIndex);
            keyData[mIndex] = -1;
        }
    }

    public static final void deselectCell(int mIndex) {
        if (ScreenRenderer.hasText(mIndex) && keyData[mIndex] != 0) {
            loadFrame(GameState.boardIndex, GameState.menuY + mIndex);
            // Reverses selectCell for type 25: frame 2 returns to 0 and frame 6 to 4, so a cell
            // that started at frame 1 or 5 comes back as 0 or 4.
            if (headerId == 25) {
                if (barHeight == 2) {
                    barHeight = 0;
                } else if (barHeight == 6) {
                    barHeight = 4;
                }
            }
            playFrame(GameState.boardIndex, GameState.menuY + mIndex);
            keyData[mIndex] = 0;
        }
    }

    private static boolean isCellFilled(int mIndex) {
        if (keyData[mIndex] == -1) {
            return true;
        }
        return false;
    }

    public static final int countFilledBefore(int mEndIndex) {
        // Counts how many indices below mEndIndex are selectable; an end at or past lineCount
        // returns 0 rather than a total.
        if (mEndIndex >= musicState) {
            return 0;
        }
        int mCount = 0;
        for (int i = 0; i < mEndIndex; i++) {
            if (ScreenRenderer.hasText(i)) {
                mCount++;
            }
        }
        return mCount;
    }

    public static final int findRowStart(int mCount) {
        int i = cursorRow;
        while (mCount > 0 && i > 0) {
            if (ScreenRenderer.hasText(i)) {
                mCount--;
            }
            i--;
        }
        return i + 1;
    }

    public static void showPauseMenu() {
        boolean canScrollLeft = true;
        if (GameState.gameMode != 19) {
            setVisible(5, 22, false);
        }
        int mNoticePos;
        // Notice position 17 is used on screen 19, and on screen 34 outside bonus mode; every
        // other case uses 18.
        if (GameState.gameMode != 19 && (GameState.gameMode != 34 || GameState.dualMode)) {
            mNoticePos = 18;
        } else {
            mNoticePos = 17;
        }
        // The x argument is half the width of icon 9 plus one.
        SolitaireGame2.drawEntry(-1, 29, 0, 1 + (GameState.sprites[9].getFrameWidth(0) >> 1), 17, mNoticePos, true);
        freeplayActive = true;
        registerFrame(5);
        GameState.bonusX = 0;
        // Items 6 and 7 are neighbouring slots, so the difference of their x positions is the step
        // that scrollItems shifts the row by.
        loadFrame(5, 6);
        int firstX = GameState.drawX;
        loadFrame(5, 7);
        // distance between two neighbouring items, used when scrolling the row
        GameState.activeSprite = GameState.drawX - firstX;
        new StringBuffer().append("m_iFreePlayItemDistance: ").append(GameState.activeSprite);
        // Item 34 is the left arrow and item 35 the right arrow; with scrollColumn just reset to
        // 0, the left one ends up hidden.
        setVisible(5, 34, false);
        if (GameState.bonusX <= 0) {
            canScrollLeft = false;
        }
        setVisible(5, 34, canScrollLeft);
        setVisible(5, 35, GameState.bonusX < 3);
        refreshMenuItems();
        // Item 32 gets mode 0 on screen 54 and mode 3 everywhere else.
        if (GameState.gameMode == 54) {
            setColor(5, 32, 0);
        } else {
            setColor(5, 32, 3);
        }
    }

    public static void flushFreeCount() {
        // Shifts items 3 to 17 back by the accumulated scroll. For example, column 2 with spacing
        // 40 moves the row 80 to the right, after which the column count is 0 again.
        moveLayer(5, 3, 17, GameState.activeSprite * GameState.bonusX, 0);
        GameState.bonusX = 0;
        freeplayActive = false;
    }

    public static void handleKeyInput(int mLeftSoftKeyAction, int mRightSoftKeyAction) {
        GameState.needsLayout = false;
        if (GameState.gameMode == 19) {
            // On screen 19, sprite 2 is placed on the selected slot's item (3 + selection) when
            // inactive, or restarted looping when its state is 0; sprite 7 is attached if
            // inactive.
            if (!GameState.widgets[2].isFinished() && cursorRow != -1) {
                loadFrame(5, 3 + cursorRow);
                GameState.widgets[2].setPosition(GameState.drawX, GameState.drawY);
                GameState.widgets[2].update(animTick);
            } else if (GameState.widgets[2].phase == 0) {
                GameState.widgets[2].setAnimation(1, -1, true);
            }
            if (!GameState.widgets[7].isFinished()) {
                GameState.widgets[7].update(animTick);
            }
        }
        if (isKeyJustPressed(6)) {
            if (GameState.gameMode == 19) {
                // Key 6 only toggles autoPlay on screen 19 and then rebuilds the result panel.
                autoPlay = !autoPlay;
                SolitaireGame2.showResultPanel(true);
            }
        } else if (isKeyJustPressed(3)) {
            // Slot numbers are converted with adjustedIndex before grid arithmetic. Rows hold 6
            // slots, so % 6 gives the column and / 6 the row; results are mapped back through
            // slotOrder.
            cursorRow = ScreenRenderer.countBelow(cursorRow, LayoutConstants.hiddenSlots);
            // Moves one column left unless already in column 0 or on the extra item 17.
            if (cursorRow % 6 != 0 && cursorRow < 17) {
                cursorRow--;
            }
            if (cursorRow < 17) {
                cursorRow = LayoutConstants.slotOrder[cursorRow];
            }
            cursorRow = ScreenRenderer.countBelow(cursorRow, LayoutConstants.hiddenSlots);
            if (cursorRow < 17) {
                // Moving left of the window scrolls it one step right. A column to the right of
                // the window sets scrollColumn to column - 2, so the selection becomes the
                // window's last column; for column 5 the row shifts by spacing * (scrollColumn -
                // 3).
                if (cursorRow % 6 < GameState.bonusX) {
                    GameState.bonusX--;
                    moveLayer(5, 3, 17, GameState.activeSprite, 0);
                } else if (cursorRow % 6 >= GameState.bonusX + 3) {
                    int mTempPageCount = ((cursorRow % 6) - 3) + 1;
                    moveLayer(5, 3, 17, GameState.activeSprite * (GameState.bonusX - mTempPageCount), 0);
                    GameState.bonusX = mTempPageCount;
                }
                cursorRow = LayoutConstants.slotOrder[cursorRow];
            }
            if (cursorRow < 17) {
                GameHelper.setCurrentCard(cursorRow);
            }
        } else if (isKeyJustPressed(4)) {
            cursorRow = ScreenRenderer.countBelow(cursorRow, LayoutConstants.hiddenSlots);
            if ((cursorRow + 1) % 6 != 0) {
                // When the last shown slot moves right, (selection / 6) * 6 - 1 is taken; with no
                // hidden slots, 16 goes to 11.
                if (cursorRow == 16 - LayoutConstants.hiddenSlots.length) {
                    cursorRow = (((((cursorRow / 6) - 1) * 6) + 6) - 1);
                } else if (cursorRow < 17) {
                    cursorRow++;
                }
            }
            if (cursorRow < 17) {
                cursorRow = LayoutConstants.slotOrder[cursorRow];
            }
            cursorRow = ScreenRenderer.countBelow(cursorRow, LayoutConstants.hiddenSlots);
            if (cursorRow < 17) {
                // Moving past the window's right edge scrolls by one step. A column left of the
                // window snaps scrollColumn to that column and shifts by the difference.
                if (cursorRow % 6 >= GameState.bonusX + 3) {
                    GameState.bonusX++;
                    moveLayer(5, 3, 17, -GameState.activeSprite, 0);
                } else if (cursorRow % 6 < GameState.bonusX) {
                    int mTempPageCount2 = cursorRow % 6;
                    moveLayer(5, 3, 17, GameState.activeSprite * (GameState.bonusX - mTempPageCount2), 0);
                    GameState.bonusX = mTempPageCount2;
                }
                cursorRow = LayoutConstants.slotOrder[cursorRow];
            }
            if (cursorRow < 17) {
                GameHelper.setCurrentCard(cursorRow);
            }
        } else if (isKeyJustPressed(1)) {
            cursorRow = ScreenRenderer.countBelow(cursorRow, LayoutConstants.hiddenSlots);
            // From the top row the cursor goes to the same column in the last row, stepping back a
            // row if that slot does not exist. With no hidden slots, 4 goes to 16 and 5 goes to
            // 11. From the extra item it returns to savedCursor.
            if (cursorRow < 6) {
                cursorRow += (((17 - LayoutConstants.hiddenSlots.length) / 6) * 6);
                if (cursorRow >= 17 - LayoutConstants.hiddenSlots.length) {
                    cursorRow -= 6;
                }
            } else if (cursorRow == 17 - LayoutConstants.hiddenSlots.length) {
                cursorRow = savedCursor;
            } else {
                cursorRow -= 6;
            }
            if (cursorRow < 17) {
                cursorRow = LayoutConstants.slotOrder[cursorRow];
                GameHelper.setCurrentCard(cursorRow);
            }
        } else if (isKeyJustPressed(2)) {
            cursorRow = ScreenRenderer.countBelow(cursorRow, LayoutConstants.hiddenSlots);
            if (cursorRow != 17) {
                // In the last row, screens 54 and 52, and screen 34 in bonus mode, move down onto
                // extra item 17 and remember the slot. Other screens wrap to the top row.
                // Elsewhere the cursor goes down 6, wrapping to the top row when that slot does
                // not exist.
                if (cursorRow >= (((17 - LayoutConstants.hiddenSlots.length) - 1) / 6) * 6) {
                    if (GameState.gameMode == 54 || GameState.gameMode == 52 || (GameState.gameMode == 34 && GameState.dualMode)) {
                        savedCursor = cursorRow;
                        GameHelper.setCurrentCard(17);
                        if (GameState.gameMode == 54) {
                            GameHelper.updateButtons();
                        } else if (GameState.gameMode == 52) {
                            refreshSelection();
                        } else if (GameState.gameMode == 34 && GameState.dualMode) {
                            refreshSelection();
                        }
                    } else {
                        cursorRow %= 6;
                    }
                } else {
                    cursorRow += 6;
                    if (cursorRow >= 17 - LayoutConstants.hiddenSlots.length) {
                        cursorRow %= 6;
                    }
                }
            }
            if (cursorRow < 17) {
                cursorRow = LayoutConstants.slotOrder[cursorRow];
                GameHelper.setCurrentCard(cursorRow);
            }
        } else if (isKeyJustPressed(18) || isKeyJustPressed(5)) {
            // Keys 18 or 5 confirm. The soft-key pair 22 and 32 sets bonusState to 1 before
            // anything else.
            if (mLeftSoftKeyAction == 22 && mRightSoftKeyAction == 32) {
                GameState.bonusState = 1;
            }
            // On screen 19, confirming the slot at dialogIndex opens the card dialog and returns
            // before any exit or screen switch.
            if (GameState.gameMode == 19 && cursorRow == GameState.defaultRow) {
                GameHelper.showScreen(21, 19);
                return;
            }
            SolitaireGame2.exitToMenu();
            // On screen 34 the choice is marked as made. In bonus mode the extra item forces
            // action 38. Outside bonus mode, the slot and scroll column are kept in savedIndex and
            // savedCount.
            if (GameState.gameMode == 34) {
                GameState.endFlag = true;
                if (GameState.dualMode && cursorRow == 17) {
                    mRightSoftKeyAction = 38;
                }
                if (!GameState.dualMode) {
                    savedIndex = cursorRow;
                    savedCount = GameState.bonusX;
                    new StringBuffer().append("save index: ").append(savedIndex);
                }
            }
            // The game picked (the other builds' chosenLevel): the page that 53 and 55 show.
            GameState.cursor = cursorRow;
            // Actions 39, 32 and 38 pick the level, or selectionKind 2 for the extra item, before
            // enterScreen. Every other action goes through switchScreen.
            if (mRightSoftKeyAction == 39 || mRightSoftKeyAction == 32 || mRightSoftKeyAction == 38) {
                if (cursorRow < 17) {
                    SolitaireHelper.selectLevel(cursorRow);
                } else {
                    actorIds = 2;
                }
                if (GameState.gameMode == 34) {
                    ScreenRenderer.loadLevel(cursorRow);
                }
                setStage(mRightSoftKeyAction, true);
            } else {
                ScreenRenderer.switchScreen(mRightSoftKeyAction, true, true);
            }
        } else if (isKeyJustPressed(19)) {
            if (GameState.gameMode == 34) {
                GameState.endFlag = false;
            }
            ScreenRenderer.switchScreen(mLeftSoftKeyAction, true, true);
            return;
        }
        notifyOwner(5, animTick);
        // needsRefresh is cleared at the start of this call, so a refresh requested in an earlier
        // call is not repeated here.
        if (GameState.needsLayout) {
            sendSignal(0, 9, 1, false);
            refreshMenuItems();
            setVisible(5, 34, GameState.bonusX > 0);
            setVisible(5, 35, GameState.bonusX < 3);
            switch (GameState.gameMode) {
                case 19:
                    SolitaireGame2.showResultPanel(false);
                    return;
                case 34:
                    refreshSelection();
                    break;
                case 52:
                    refreshSelection();
                    return;
                case 54:
                    GameHelper.updateButtons();
                    return;
            }
        }
    }

    // Shows only the items inside the three visible columns.
    private static void refreshMenuItems() {
        for (int i = 0; i < 17; i++) {
            // Hidden slots are skipped and keep their current visibility. Item numbers on page 5
            // are slot + 3, matching the range 3 to 17 shifted by scrollItems.
            if (!GameHelper.containsValue(i, LayoutConstants.hiddenSlots)) {
                int index = ScreenRenderer.countBelow(i, LayoutConstants.hiddenSlots);
                if (index % 6 < GameState.bonusX || index % 6 >= GameState.bonusX + 3) {
                    i = LayoutConstants.slotOrder[index];
                    setVisible(5, i + 3, false);
                } else {
                    i = LayoutConstants.slotOrder[index];
                    setVisible(5, i + 3, true);
                }
            }
        }
    }

    public static final void paintHelp(Graphics mG) {
        // Frame 38 is drawn when chosenLevel is 15, frame 37 otherwise.
        drawFrame(mG, cursor == 15 ? 38 : 37, 0, 0);
    }

    public static final void showMessage(String aMessage, int aCountDown, boolean aAutoFade, boolean aImmediateAppearance, int aX, int aY) {
        // The box (35) shows hintText over background aX (messageX) and then goes to
        // aCountDown (messageKind), running its set-up again when messageCenter is set.
        hintText = aMessage;
        messageKind = aCountDown;
        messageCenter = aImmediateAppearance;
        // messageShown starts false for each new message; aAutoFade is passed to switchScreen as
        // it moves to screen 35.
        messageDone = false;
        messageX = aX;
        messageY = aY;
        ScreenRenderer.switchScreen(35, aAutoFade, true);
    }

    public static void resetPromptFlag() {
        isFinished = false;
    }

    public static void resetQueue() {
        // Setting head and tail equal empties the ring; the old texts stay in noticeTexts until
        // overwritten.
        queueSize = 0;
        queueTail = 0;
        pagesDone = 0;
        isDirty = false;
    }

    public static final void enqueueMessage(String msg, boolean atCenter, int timeout, boolean shadow, boolean override, int x, boolean skipAllowed, boolean confirmOnly, boolean blocking, int y, boolean hasBackground) {
        // autoLayout is always true here, so entries queued through this method have
        // noticeManualLayout false.
        enqueueMessageFull(msg, atCenter, timeout, shadow, override, x, skipAllowed, confirmOnly, blocking, y, hasBackground, true);
    }

    public static final void enqueueMessageFull(String msg, boolean atCenter, int timeout, boolean shadow, boolean override, int x, boolean skipAllowed, boolean confirmOnly, boolean blocking, int y, boolean hasBackground, boolean autoLayout) {
        GameState.isFinished = false;
        // Only the text, skippable, confirm-only, modal and manual-layout settings are stored per
        // entry, at queueTail, before it advances. Timeout, position, shadow, background, centring
        // and override are single fields, so the latest call sets them for every queued entry.
        GameState.queueText[queueTail] = msg;
        GameState.queueKind = timeout;
        GameState.queueVisible = override;
        GameState.queueX = x;
        GameState.enabled[queueTail] = skipAllowed;
        GameState.pressed[queueTail] = confirmOnly;
        // A confirm-only notice is always modal, even when blocking is false.
        GameState.queueBlocking[queueTail] = blocking || confirmOnly;
        GameState.queueY = y;
        GameState.isSlotFree[queueTail] = !autoLayout;
        // ring buffer of four entries
        queueTail = ++queueTail % 4;
        GameState.queueChanged = hasBackground;
        // Each new entry resets noticeResult to -1.
        GameState.queueSelected = -1;
        // The last page goes on through the loading stage (setStage) when atCenter is set, and runs
        // the next screen's set-up again when shadow is set: the pages that lead to 39 and 43 set
        // atCenter, those that lead to 58, 45 or 36 (no loading stage) set shadow only.
        GameState.queueClosing = atCenter;
        GameState.queueModal = shadow;
    }

    public static final void clearAssets() {
        // Drops the item tables; they must be rebuilt before any code reads them again.
        GameState.buttonLabels = null;
        GameState.chunkData = null;
        GameState.labelFlags = null;
        GameState.cardSelected = null;
        GameState.keyMap = null;
    }

    public static boolean isSpecialState() {
        // True only for actions 62, 63, 64 and 82.
        if (currentScreen != 64 && currentScreen != 62 && currentScreen != 63 && currentScreen != 82) {
            return false;
        }
        return true;
    }

    public static boolean hasPendingChange() {
        // True while currentPage differs from targetPage.
        if (cursorTop != cursorLeft) {
            return true;
        }
        return false;
    }

    public static void drawPageIcons() {
        for (int i = 0; i < 9; i++) {
            // Nine labels laid out three per row, with the row given by i / 3; label 5, for
            // example, lands in row 1.
            GameHelper.queueMessage(buildPageLabel(i, altPageData), cursor, i / 3, gameMode, false, false, 9, !dragDropped, false, 2);
        }
    }

    /* ---- from GameState.6.java ----
     * Keeps the shared state of a card-game canvas and the helpers built on it: achievement checks,
     * board and selection logic, a calendar grid painter, and a routine that backfills dated byte
     * records. Pointer callbacks only store the touch position and raise pressed, released or dragged
     * flags. The hit-test methods read touchStarted, areaHit, pointerX and pointerY instead.
     * Rectangles are kept in short arrays of four entries per item (x, y, width, height), filled from
     * drawX, drawY, drawW and drawH right after a loadFrame call. hitAreas is the table that the
     * getSprite accessors and findHitIndex read, so buildSprites must have installed it first.
     */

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
                    if (coinsSpent >= req * 1000 && GameHelper.unlockAchievement(k)) {
                        alert = GameHelper.replaceFirst(getString2(652), playerName, new StringBuffer().append("").append(SolitaireGame2.formatMoney(req * 1000, true)).toString());
                    }
                    break;
                case 76:
                    // Here the requirement is scaled by 100, so req = 5 needs a stored value of at
                    // least 500.
                    if (GameHelper.readShortFrom(1223) >= req * 100 && GameHelper.unlockAchievement(k)) {
                        alert = GameHelper.replaceFirst(getString2(653), playerName, new StringBuffer().append("").append(SolitaireGame2.formatMoney(req * 100, false)).toString());
                    }
                    break;
                case 77:
                    if (flagBytes[1225] >= req && GameHelper.unlockAchievement(k)) {
                        alert = GameHelper.replaceFirst(getString2(654), playerName, new StringBuffer().append("").append(req).toString());
                    }
                    break;
                case 78:
                    if (flagBytes[1226] >= req && GameHelper.unlockAchievement(k)) {
                        alert = GameHelper.replaceFirst(getString2(655), playerName, new StringBuffer().append("").append(req).toString());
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
                    if (countCompletedItems(selectedLevel) == 8) {
                        if (selectedLevel == 0) {
                            ked = 1;
                        } else if (selectedLevel == 1) {
                            parzin = 1;
                        }
                    }
                    // flagBytes[18 + 4 + currentLevel2 + 1 - 3] is flagBytes[20 + currentLevel2].
                    // Because currentLevel2 must be at least 2 here, ked and parzin stay 0, so the
                    // last two tests rest on flagBytes[24] and flagBytes[23].
                    if (won == 0 && flagBytes[18 + 4 + selectedLevel + 1 - 3] == 0 && selectedLevel >= 2 && countCompletedItems(selectedLevel) == 8 && (ked != 0 || flagBytes[24] != 0) && (parzin != 0 || flagBytes[23] != 0) && GameHelper.unlockAchievement(k)) {
                        alert = getString2(656);
                    }
                    break;
                case 80:
                    int purchased = 0;
                    // All 17 entries must pass. Entries 5 and 6 are checked at level 0; entries 0,
                    // 12, 14 and 15 at level 6; the rest at level 3.
                    for (int j = 0; j < 17; j++) {
                        if (j == 5 || j == 6) {
                            if (GameHelper.checkFlag(j, 0)) {
                                purchased++;
                            }
                        } else if (j == 0 || j == 12 || j == 14 || j == 15) {
                            if (GameHelper.checkFlag(j, 6)) {
                                purchased++;
                            }
                        } else {
                            if (GameHelper.checkFlag(j, 3)) {
                                purchased++;
                            }
                        }
                    }
                    if (purchased == 17 && GameHelper.unlockAchievement(k)) {
                        alert = getString2(657);
                    }
                    break;
                case 81:
                    int count100 = 0;
                    // Passes only when all eight slots of row 0 read exactly 100.
                    for (int i3 = 0; i3 < 8; i3++) {
                        if (GameHelper.getSavedInt(0, i3) == 100) {
                            count100++;
                        }
                    }
                    if (count100 == 8 && GameHelper.unlockAchievement(k)) {
                        alert = getString2(658);
                    }
                    break;
                case 82:
                    if (GameHelper.countLowCards() >= 50 && GameHelper.unlockAchievement(k)) {
                        alert = getString2(659);
                    }
                    break;
                case 83:
                    if (GameHelper.countLowCards() >= 100 && GameHelper.unlockAchievement(k)) {
                        alert = getString2(660);
                    }
                    break;
            }

            if (alert != null) {
                // k / 3 groups the nine entries into three rows: entries 0 to 2 give 0, 3 to 5
                // give 1, and 6 to 8 give 2.
                GameHelper.queueMessage(alert, cursor, k / 3, 32, false, false, 9, !hasFocus, false, 9);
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
        int y0 = moveRow;
        // The bounds test runs first, so && short-circuits before any out-of-range index is used.
        // It checks only the cell three steps away, which assumes unit steps of -1, 0 or 1.
        // Example: cursorRow2 = 2 with d1 = 1 reaches row 5, which passes because 5 < 6.
        if ((d1 >= 0 || y0 - 3 >= 0) && (d2 >= 0 || x0 - 3 >= 0) && (d1 <= 0 || y0 + 3 < 6) && (d2 <= 0 || x0 + 3 < 6)) {
            // Returns true only when all three cells have a suit value above 1. The far cell is
            // checked first.
            if (SolitaireGame2.getSuit(board[y0 + d1 * 3][x0 + d2 * 3]) > 1 && SolitaireGame2.getSuit(board[y0 + (d1 << 1)][x0 + (d2 << 1)]) > 1 && SolitaireGame2.getSuit(board[y0 + d1][x0 + d2]) > 1) {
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
            if (isKeyJustPressed(7)) {
                appendDigit(1);
            }
            if (isKeyJustPressed(9)) {
                appendDigit(2);
            }
            // the key sequence 1-2-2-2-1 opens screen 14
            if (sequenceValue == 12221) {
                musicOn = true;
                // Stores the current gameMode in savedScore before leaving for screen 14.
                savedScore = gameMode;
                ScreenRenderer.switchScreen(14, true, true);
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
                GameHelper.setFlag(j, gcc);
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
            GameHelper.saveProgress();
            ScreenRenderer.switchScreen(46, true, true);
        } else {
            ScreenRenderer.switchScreen(15, true, true);
        }
    }

    public static final void resetMenu() {
        clearSprites();
        clearScript(6);
        setVisible(6, 14, false);
    }

    private static void updateSelection() {
        // One-shot refresh: the flag is cleared at once, so the effect is added only once per
        // request.
        if (needsRefresh) {
            needsRefresh = false;
            int last = flagBytes[18 + 9] - 1;
            if (last >= 0) {
                // The effect is placed at the centre of rectangle last in activeKeys. For example,
                // x = 40 and width = 30 give 40 + 15 = 55.
                SolitaireHelper.addEffect(sprites[20], 1, 0, hitAreas[last << 2] + (hitAreas[(last << 2) + 2] >> 1), hitAreas[(last << 2) + 1] + (hitAreas[(last << 2) + 3] >> 1), 3);
                // redealCount is saved in lineCount and set to 1. Case 1 below then waits until
                // stepAnimation returns true and restores the saved value.
                lineCount = redealCount;
                redealCount = 1;
                GameHelper.computeSwipeDirection(activeSprite, selectedLevel);
            }
        }

        if (isBlinkOn() && gameMode != 41 && gameMode != 28) {
            setVisible(6, 14, true);
        } else {
            setVisible(6, 14, false);
        }

        switch (redealCount) {
            case 0:
                if (sessionState == 19) {
                    sendSignal(0, 7, 1, false);
                    setStage(13, true);
                } else if (sessionState == 18 || isKeyJustPressed(5)) {

                    // Signal 13 is sent when currentLevel2 is past the limit in flagBytes[29];
                    // otherwise signal 22 is sent and event 18 is queued.
                    if (selectedLevel > flagBytes[18 + 11]) {
                        sendSignal(0, 13, 1, false);
                    } else {
                        sendSignal(0, 22, 1, false);
                    }

                    if (selectedLevel <= flagBytes[18 + 11]) {
                        setStage(18, true);
                    }
                }
                // idx stays -1 when currentLevel2 is not in rowOrder.
                int idx = -1;
                for (int z = 0; z < rowOrder.length; z++) {
                    if (rowOrder[z] == selectedLevel) {
                        idx = z;
                        break;
                    }
                }
                // Actions 1 and 2 are tested first and return, so a row change wins over a
                // sideways move in the same tick. They jump between the first row of three and the
                // next. For example, idx 4 goes to 1, and idx 1 goes to 4.
                if (SolitaireGame2.tryAutoMove(1, 3) || SolitaireGame2.tryAutoMove(2, 3)) {
                    int target;
                    if (idx < 3) {
                        target = idx + 3;
                    } else {
                        target = idx - 3;
                    }
                    GameHelper.setScreen(rowOrder[target]);
                    return;
                }
                // Action 3 steps back within the row and stops at column 0. Action 4 steps forward
                // and stops at column 2. Example: idx 4 with action 3 selects rowOrder[3].
                if (!SolitaireGame2.tryAutoMove(3, 3)) {
                    if (!SolitaireGame2.tryAutoMove(4, 3)) {
                        return;
                    }
                    if (idx % 3 == 2) {
                        return;
                    }
                    idx++;
                    if (idx < (idx / 3) * 3 + 3) {
                        GameHelper.setScreen(rowOrder[idx]);
                    }
                } else {
                    if (idx % 3 == 0) {
                        return;
                    }
                    idx--;
                    if (idx >= (idx / 3) * 3) {
                        GameHelper.setScreen(rowOrder[idx]);
                    }
                }
                break;
            case 1:
                if (ScreenRenderer.stepAnimation()) {
                    redealCount = lineCount;
                }
                break;
            default:
                break;
        }
    }

    public static final void paintSelection(Graphics g) {
        if (selectedLevel != -1) {
            // 7 - 4 + currentLevel2 gives frame 3 + currentLevel2 of panel 6, and loadFrame leaves
            // its position in drawX and drawY.
            loadFrame(6, 7 - 4 + selectedLevel);
            sprites[2].setPalette(0);
            sprites[2].drawFrame(g, 24, drawX, drawY, 0);
        }

        drawFrame(g, 6, 0, 0);

        // Frame 31 is drawn over entries 0 to 5 (frames 3 to 8) whose index is above
        // flagBytes[29]. This is the same limit updateSelection uses.
        for (int i = 0; i < 6; i++) {
            if (i > flagBytes[18 + 11]) {
                loadFrame(6, i + 3);
                sprites[2].drawFrame(g, 31, drawX, drawY, 0);
            }
        }
        // redealCount is 1 while updateSelection waits for stepAnimation. During that time
        // widgets[4] is rendered in place of the marker.
        if (redealCount == 1) {
            widgets[4].draw(g);
            return;
        }

        loadFrame(6, 7 - 4 + selectedLevel);
        Icon s1 = sprites[11];
        // The marker is drawn 7 pixels above the frame position.
        s1.drawFrame(g, 20, drawX, drawY - 7, 0);
    }

    /**
     * Values are recorded in the order g (as 1 or 0), e, d, c, f, b, a; note that f comes after c.
     * Changing this order changes what is recorded. checkCoinLimits runs only after all seven.
     */
    public static final void sendCommand(int a, int b, int c, int d, int e, int f, boolean g) {
        SolitaireGame2.recordEvent(g ? 1 : 0);
        SolitaireGame2.recordEvent(e);
        SolitaireGame2.recordEvent(d);
        SolitaireGame2.recordEvent(c);
        SolitaireGame2.recordEvent(f);
        SolitaireGame2.recordEvent(b);
        SolitaireGame2.recordEvent(a);
        checkCoinLimits();
    }

    public static final void updateEffects() {
        if (GameState.isDirty && gameMode != 40) {
            GameState.widgets[14].draw(graphics);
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
            hitAreas = aword;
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
            ScreenRenderer.putQuad(aword, l << 2, flag ? drawX - (j1 >> 1) : drawX, flag ? drawY - (i1 >> 1) : drawY, j1, i1);
        }

        return aword;
    }

    /**
     * Overwrites entry i of activeKeys, so buildSprites must already have installed that table
     * with room for i.
     */
    public static final void drawSprite(int i, int j, int k, int l, int i1) {
        ScreenRenderer.putQuad(hitAreas, i << 2, j, k, l, i1);
    }

    public static final void drawSpriteAt(short aword[], int i, int j, int k) {
        loadFrame(j, k);
        ScreenRenderer.putQuad(aword, i << 2, drawX, drawY, drawW, drawH);
    }

    /**
     * Entry i starts at index i*4. For example, i = 3 reads x from 12, y from 13, width from 14
     * and height from 15.
     */
    public static final int getSpriteX(int i) {
        return hitAreas[i << 2];
    }

    public static final int getSpriteY(int i) {
        return hitAreas[(i << 2) + 1];
    }

    public static final int getSpriteWidth(int i) {
        return hitAreas[(i << 2) + 2];
    }

    public static final int getSpriteHeight(int i) {
        return hitAreas[(i << 2) + 3];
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
            if (hitY != -1 && k == hitY) {
                if (hoverActive) {
                    // drawHighlight with -hoverStep undoes the earlier +hoverStep, so the
                    // highlight is removed before confirming.
                    GameHelper.highlightCard(hitY, -hoverStep);
                    hoverActive = false;
                }
                hoverDone = true;
                return true;
            }
            if (flag) {
                // When flag is set, the highlight moves: it is removed from the previous item and
                // added to k, so only one item is raised at a time.
                if (hitY != -1 && hitY != k && hoverActive) {
                    GameHelper.highlightCard(hitY, -hoverStep);
                }
                hoverActive = true;
                GameHelper.highlightCard(k, hoverStep);
            }
            hitY = k;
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
        if (k == lastHitId && SolitaireGame2.isRectVisible(aword, k)) {
            if (flag && hitX != k) {
                hoverLimit = 1000;
            }
            // Trace with flag: a new k sets the limit to 1000 and fires at t. The same k fires
            // again at t + 1000, which drops the limit to 350, so the next fire is at t + 1350.
            if (hitX != k || (flag && tickCount - lastHitTime >= hoverLimit)) {
                if (hitX == k) {
                    hoverLimit = 350;
                }
                lastHitTime = tickCount;
                flag1 = true;
            }
            // lastHitIndex is updated on every touching call, even when nothing fires.
            hitX = k;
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
            if (SolitaireGame2.isRectVisible(aword, i >> 2)) {
                return i >> 2;
            }
        }
        return -1;
    }

    public static int findHitIndex() {
        return findHitFrame(hitAreas);
    }

    public static void clearCells(int a, int b, int c) {
        // Applies GameCore.adjustSprite with c to indices 0 through b-1.
        for (int d = 0; d < b; d++) {
            SolitaireGame2.applyStackOffset(d, c);
        }
    }

    public static boolean selectCell2(int oj) {
        if (board[currentLevel][0] != -1) {
            // The popped value is kept in hitIndex for the code after this method.
            hitIndex = GameHelper.popCard(board[currentLevel]);
            if (!GameHelper.isFaceUp(hitIndex)) {
                int x = getSpriteX(currentLevel);
                int y = getSpriteY(currentLevel);
                // Start and end points are the same, both taken from activeKeys entry
                // currentLevel, so the card animates in place. lastSelected records which row
                // started it.
                ScreenRenderer.drawAtWithFlag(x, y, x, y, hitIndex, true);
                lastSelected = currentLevel;
                return true;
            }
            push(board[currentLevel], hitIndex);
        }
        return false;
    }

    public static void cancelPending() {
        // Undoes a pending step once: exitCode is decremented and pendingAck is cleared, so a
        // second call does nothing. This happens only when daysInMonth at focusCol2 is below 31.
        if (pendingAck && daysInMonth[calendarCol] < 31) {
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
        drawRow = drawColumn;
        int l = gridY - padY;
        for (int wi = 0; wi < 7; wi++) {
            int x = wi * 25 + gridX;
            sprites[1].setPalette(1);
            sprites[1].drawString(g, dayNames[wi], x, l, 1 | 2);
        }

        for (int nb = 1; nb <= dayLimit; nb++) {
            int x = drawRow * 25 + gridX;
            int yr = k6 * 18 + gridY;
            // The badge frame is drawn under number badgeIndex only while showBadge is off. When
            // showBadge is on, the rounded box below is drawn instead.
            if (nb == badgeIndex && !showBadge) {
                sprites[19].drawFrame(g, 12, x, yr, 1 | 2);
            }
            // Palette 2 marks the number matching activeIndex when both row and phase also match.
            // Otherwise column 0 uses palette 3 and all other columns use palette 0.
            boolean wew = activeRow == calendarCol && nb == activeIndex && prevPhase == focusRow;
            byte pozer = 0;
            if (wew) {
                pozer = 2;
            } else if (drawRow == 0) {
                pozer = 3;
            }
            sprites[0].setPalette(pozer);
            sprites[0].drawString(g, new StringBuffer().append("").append(nb).toString(), x, yr, 1 | 2);
            drawRow++;
            // Wraps after column 6. With drawColumn = 3, numbers 1 to 4 fill columns 3 to 6, and
            // number 5 starts row 1 at x = gridX, y = gridY + 18.
            if (drawRow == 7) {
                k6++;
                drawRow = 0;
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
        hudTop.draw(g);
        bottomPanel.draw(g);
    }

    public static void stepDiaryDay(int days) {
        SolitaireHelper.advanceDay(days);
    }

    public static void decodeMap() {
        ScreenRenderer.setReadBuffer(levelBytes, 0);
        // count is the used length stored at the start of levelBytes. The marker search starts at
        // that index and stops before index 0. markerPos keeps its old value if no marker is
        // found.
        int count = ScreenRenderer.readShort();
        int reed = count;
        // find the last record marker
        for (; reed > 0; reed--) {
            if (levelBytes[reed] == lastKeyByte) {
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
                    ScreenRenderer.deleteRecord("dr");
                    GameHelper.ensureDiaryRecord();
                    levelBytes[10] = -1;
                    levelBytes[9] = -1;
                    return;
                }
                // drop the oldest records to make room
                int gitwa = 0;
                int eb1 = bulletDamage;
                while (true) {
                    if (levelBytes[eb1] == lastKeyByte) {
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
                levelBytes[i2++] = lastKeyByte;
                // Each record is a marker byte, one byte of 235 - checksumOffset plus
                // randomRange(0, 5), and a four-byte date. i2 then moves bulletSpeed - 2 past the
                // date start, so each record spans bulletSpeed bytes.
                levelBytes[i2++] = (byte) (235 - checksumOffset + randomRange(0, 5));
                writeIntLE(levelBytes, i2, dateCode);
                i2 += bulletSpeed - 2;
                count += bulletSpeed;
            }
            // The new length is written back at offset 0, where the next call reads it.
            ScreenRenderer.setWriteBuffer(levelBytes, 0);
            ScreenRenderer.writeShort(count);
        }
    }

    /* ---- from GameState.7.java ----
     * Drives several menu screens of a Canvas game through shared static state: a calendar date packed
     * into dateCode, a byte log in levelBytes, a scrollable nine-row list on layer 15, an upgrade shop
     * on layer 13, a selection panel on layer 5 and a stats chart on layer 14. Screen elements are
     * addressed as (layer, element) pairs, and most updates follow one pattern: call loadFrame, set
     * shared fields such as colorIndex, headerId or barHeight, then call playFrame. The shop keeps
     * each card's state in cardData; refreshUpgrades seeds it from flagBytes, selectOption and
     * purchaseOption update it, and checkBudget turns it into the budgetWarning flag that gates
     * buying. Persistent totals are read through SaveData and Records at fixed offsets, and a purchase
     * writes the new balance before saving.
     */

    /**
     * Applies a day offset and then rebuilds dateCode from the updated day, month and year, so
     * callers see the new date only after this step.
     */
    static void advanceDate(int i) {
        advanceDays(i);
        // Pack day, month and year into one value
        dateCode = badgeIndex << 16 | calendarCol << 12 | focusRow;
    }

    /**
     * Writes one log entry into levelBytes and returns the position after its payload. The payload
     * is sourceBuffer[playerSpeed] * recordSize bytes copied from sourceBuffer at ammo. It lands
     * bulletSpeed + 1 bytes past pos, after a header made of a marker byte, a time byte and a
     * 4-byte checksumKey.
     */
    public static int appendMessage(int pos) {
        int entrySize = sourceBuffer[playerSpeed] * recordCount;
        // 990 keeps a margin below the 1000-byte area that the shift loop below works within.
        if (pos + bulletSpeed + 1 + entrySize > 990) {
            // Log nearly full: drop everything up to the tenth entry marker
            int count = 0;
            // Scanning starts at bulletDamage and counts bytes equal to the keyCode2 marker; the
            // tenth one ends the block that is dropped.
            int scan = bulletDamage;
            while (true) {
                if (levelBytes[scan] == lastKeyByte) {
                    count++;
                }
                if (count >= 10) {
                    scan++;
                    // Moves the bytes after the dropped block down to bulletDamage, so the oldest
                    // entries go and the newer ones keep their order.
                    for (int shift = bulletDamage; shift < 1000 - scan; shift++) {
                        levelBytes[shift] = levelBytes[shift + scan];
                    }
                    for (int clearIdx = pos - 1; clearIdx > pos - scan; clearIdx--) {
                        levelBytes[clearIdx] = 0;
                    }
                    // Moves the write position back by the dropped length plus one, so the new
                    // entry follows the moved data.
                    pos -= scan + 1;
                    break;
                }
                scan++;
            }
        }
        System.arraycopy(sourceBuffer, ammo, levelBytes, pos + bulletSpeed + 1, entrySize);
        int next = pos + 1;
        // Header layout: marker at pos + 1, time byte at pos + 2, then checksumKey stored
        // little-endian at pos + 3 to pos + 6.
        levelBytes[next++] = lastKeyByte;
        // Reads a big-endian 16-bit value from sourceBuffer at gravity and gravity + 1; after
        // subtracting checksumOffset, only the low 8 bits are kept.
        int rawTime = sourceBuffer[gravity + 1] & 0xff | (sourceBuffer[gravity] & 0xff) << 8;
        levelBytes[next++] = (byte) (rawTime - checksumOffset);
        writeIntLE(levelBytes, next, diaryStamp);
        return entrySize + pos;
    }

    /**
     * Moves the day by a signed number of days and rolls the month and, when needed, the year. It
     * does not rewrite dateCode, which advanceDate does afterwards. The year is read back from
     * dateCode's low 12 bits first, so it starts from the last packed value.
     */
    public static void advanceDays(int days) {
        int prevBadge = badgeIndex;
        int dateValue;
        focusRow = (dateValue = dateCode) & 4095;
        // Roll the day over into the previous or next month
        if ((badgeIndex += days) < 1) {
            if (--calendarCol < 0) {
                calendarCol = 11;
                focusRow--;
                // Calendar field 1 is YEAR, so the shared calendar follows a year change in either
                // direction.
                calendar.set(1, focusRow);
            }
            // Computes the new day from the previous month's length as daysInMonth[month] - (days
            // - (prevBadge - 1)).
            badgeIndex = daysInMonth[calendarCol] - (days - (prevBadge - 1));
        } else if (badgeIndex > dayLimit) {
            if (++calendarCol > 11) {
                calendarCol = 0;
                focusRow++;
                calendar.set(1, focusRow);
            }
            // Forward rollover: with daysInMonth[11] as d, the new day is days - d + prevBadge;
            // for example prevBadge 30, days 3 and d 31 give day 2.
            badgeIndex = days - (daysInMonth[11] - prevBadge);
        }
        // Receives the final month even when no rollover happened.
        SolitaireHelper.setMonth(calendarCol);
    }

    /**
     * Shows exactly the three rows whose label element (13 to 21) falls in [scrollPos, scrollPos +
     * 3), together with their matching icon elements 4 to 12, and hides the rest. For example,
     * scrollPos 15 shows rows 2, 3 and 4.
     */
    public static void refreshSlots() {
        for (int i = 0; i < 9; i++) {
            if (i + 13 >= scrollPos && i + 13 < scrollPos + 3) {
                setVisible(15, i + 13, true);
                setVisible(15, i + 4, true);
            } else {
                setVisible(15, i + 13, false);
                setVisible(15, i + 4, false);
            }
        }
    }

    /**
     * Animates the top arrow only when rows exist above the view (scrollPos past 13), and the
     * bottom arrow only while the view ends before element 22, the element after the last row.
     */
    public static void scrollPanels() {
        if (scrollPos > 13) {
            topScrollbar.draw(graphics);
        }
        if (scrollPos + 3 < 22) {
            bottomScrollbar.draw(graphics);
        }
    }

    /**
     * Creates the two page arrows of screen 55 from sheet 19, hudTop on the left and bottomPanel
     * on the right. An arrow that already exists is kept, so calling it again builds nothing;
     * the caller sets the positions.
     */
    public static void buildSprites() {
        if (hudTop == null) {
            hudTop = new Sprite(sprites[19], 0, 0);
        }
        if (bottomPanel == null) {
            bottomPanel = new Sprite(sprites[19], 0, 0);
        }
    }

    /**
     * Starts the looping animations of the two page arrows: 2 for hudTop and 3 for
     * bottomPanel.
     */
    public static void startRound() {
        hudTop.setAnimation(2, -1);
        bottomPanel.setAnimation(3, -1);
    }

    /**
     * Rebuilds all nine rows for the current page, then scrolls the list back to the top and
     * redraws screen 25.
     */
    public static void redrawPageList() {
        // The header uses text 41 + cursor for per-page lists and 144 for the alternate list.
        setText(15, 3, null, cursor < 17 ? 41 + cursor : 144);
        for (int i = 0; i < 9; i++) {
            // Each row fills two elements: the label at i + 13, whose text comes from messages2
            // through labelIndex, and the icon at i + 4. Achieved rows get a different colorIndex.
            boolean achieved = GameHelper.checkFlag(cursor, i);
            loadFrame(15, i + 13);
            colorIndex = achieved ? 2 : 0;
            barColor = i;
            scriptNames[barColor] = buildPageLabel(i, pageData[cursor]);
            playFrame(15, i + 13);
            loadFrame(15, i + 4);
            // Per-page icons use header 26 and an achieved colour of i / fireRate, with 3 when the
            // row is not achieved. Alternate icons use header 27, colour 0 or 1, and barHeight = i
            // to pick a per-row frame.
            if (cursor < 17) {
                headerId = 26;
                colorIndex = achieved ? i / fireRate : 3;
                barHeight = 0;
            } else {
                headerId = 27;
                colorIndex = achieved ? 0 : 1;
                barHeight = i;
            }
            playFrame(15, i + 4);
        }
        // Undoes the current scroll by shifting both nine-element groups back by the scrolled rows
        // times rowHeight; for example, scrollPos 16 with rowHeight 20 moves them by 60.
        int offset = (scrollPos - 13) * rowHeight;
        moveLayer(15, 13, 9, 0, offset);
        moveLayer(15, 4, 9, 0, offset);
        scrollPos = 13;
        refreshSlots();
        SolitaireHelper.drawScreen(25);
    }

    /**
     * Turns row index into display text. Each row has a 4-byte record: a short kind at index * 4
     * and a short amount at index * 4 + 2. For cursor 17 and above, the record comes from
     * altPageData instead of data.
     */
    private static String buildPageLabel(int index, byte[] data) {
        short kind;
        short amount;
        if (cursor < 17) {
            kind = readShort(data, index << 2);
            amount = readShort(data, (index << 2) + 2);
        } else {
            kind = readShort(altPageData, index << 2);
            amount = readShort(altPageData, (index << 2) + 2);
        }
        String text;
        // Each kind maps to a fixed text id. Kinds that show a number pass the template,
        // playerName and the amount as text to Records.replaceFirst. Kinds with no case, such as
        // 4, 10, 13, 16, 34 or anything above 83, give a single space, so the row stays non-empty.
        switch (kind) {
            case 0:
                text = getString2(583);
                break;
            case 1:
                text = GameHelper.replaceFirst(getString2(632), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 2:
                text = getString2(641);
                break;
            case 3:
                text = getString2(635);
                break;
            case 5:
                text = getString2(590);
                break;
            case 6:
                text = GameHelper.replaceFirst(getString2(598), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 7:
                text = getString2(599);
                break;
            case 8:
                text = getString2(638);
                break;
            case 9:
                text = getString2(634);
                break;
            case 11:
                text = getString2(592);
                break;
            case 12:
                text = getString2(585);
                break;
            case 14:
                text = getString2(604);
                break;
            case 15:
                text = GameHelper.replaceFirst(getString2(603), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 17:
                text = getString2(611);
                break;
            case 18:
                text = GameHelper.replaceFirst(getString2(612), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 19:
                text = getString2(591);
                break;
            case 20:
                text = getString2(600);
                break;
            case 21:
                text = getString2(602);
                break;
            case 22:
                text = GameHelper.replaceFirst(getString2(595), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 23:
                text = GameHelper.replaceFirst(getString2(601), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 24:
                text = getString2(596);
                break;
            case 25:
                text = GameHelper.replaceFirst(getString2(636), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 26:
                text = getString2(605);
                break;
            case 27:
                text = getString2(597);
                break;
            case 28:
                text = GameHelper.replaceFirst(getString2(639), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 29:
                text = getString2(606);
                break;
            case 30:
                text = getString2(607);
                break;
            case 31:
                text = getString2(608);
                break;
            case 32:
                text = getString2(640);
                break;
            case 33:
                text = GameHelper.replaceFirst(getString2(637), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 35:
                text = GameHelper.replaceFirst(getString2(613), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 36:
                text = GameHelper.replaceFirst(getString2(631), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 37:
                text = getString2(614);
                break;
            case 38:
                text = GameHelper.replaceFirst(getString2(633), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 39:
                text = getString2(609);
                break;
            case 40:
                text = getString2(610);
                break;
            case 41:
                text = getString2(618);
                break;
            case 42:
                text = GameHelper.replaceFirst(getString2(642), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 43:
                text = getString2(617);
                break;
            case 44:
                text = getString2(616);
                break;
            case 45:
                text = GameHelper.replaceFirst(getString2(615), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 46:
                text = getString2(593);
                break;
            case 47:
                text = getString2(634);
                break;
            case 48:
                text = GameHelper.replaceFirst(getString2(643), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 49:
                text = GameHelper.replaceFirst(getString2(644), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 50:
                text = GameHelper.replaceFirst(getString2(619), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 51:
                text = GameHelper.replaceFirst(getString2(645), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 52:
                text = GameHelper.replaceFirst(getString2(646), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 53:
                text = getString2(621);
                break;
            case 54:
                text = getString2(620);
                break;
            case 55:
                text = GameHelper.replaceFirst(getString2(647), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 56:
                text = GameHelper.replaceFirst(getString2(648), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 57:
                text = getString2(623);
                break;
            case 58:
                text = getString2(622);
                break;
            case 59:
                text = GameHelper.replaceFirst(getString2(586), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 60:
                text = GameHelper.replaceFirst(getString2(649), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 61:
                text = getString2(625);
                break;
            case 62:
                text = GameHelper.replaceFirst(getString2(624), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 63:
                text = getString2(626);
                break;
            case 64:
                text = GameHelper.replaceFirst(getString2(587), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 65:
                text = getString2(629);
                break;
            case 66:
                text = getString2(650);
                break;
            case 67:
                text = getString2(628);
                break;
            case 68:
                text = getString2(627);
                break;
            case 69:
                text = GameHelper.replaceFirst(getString2(584), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 70:
                text = GameHelper.replaceFirst(getString2(588), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 71:
                text = getString2(589);
                break;
            case 72:
                text = GameHelper.replaceFirst(getString2(651), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 73:
                text = getString2(594);
                break;
            case 74:
                text = getString2(630);
                break;
            case 75:
                // Kinds 75 and 76 scale the amount before formatting; for example, an amount of 3
                // becomes 3000 for kind 75 and 300 for kind 76.
                text = GameHelper.replaceFirst(getString2(652), playerName, new StringBuffer().append("").append(SolitaireGame2.formatMoney(amount * 1000, true)).toString());
                break;
            case 76:
                text = GameHelper.replaceFirst(getString2(653), playerName, new StringBuffer().append("").append(SolitaireGame2.formatMoney(amount * 100, false)).toString());
                break;
            case 77:
                text = GameHelper.replaceFirst(getString2(654), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 78:
                text = GameHelper.replaceFirst(getString2(655), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 79:
                text = getString2(656);
                break;
            case 80:
                text = getString2(657);
                break;
            case 81:
                text = getString2(658);
                break;
            case 82:
                text = getString2(659);
                break;
            case 83:
                text = getString2(660);
                break;
            default:
                text = " ";
                break;
        }
        return text;
    }

    /**
     * Seeds the shop from saved flags. It hides the info text and puts elements 16 and 17 on
     * frames 0 and 2. Cards 2 and 3 are locked (-1) or buyable (0) by flagBytes[24] and
     * flagBytes[23]. Cards 4 up to extraY - 1 follow flagBytes[22 + index], where 0 means locked,
     * 1 buyable and 2 owned. cardData[0] and cardData[1] are left to chargeFirstPair and
     * chargeSecondPair.
     */
    public static void refreshUpgrades() {
        setVisible(13, 14, false);
        setFrame(13, 16, 0);
        setFrame(13, 17, 2);
        if (flagBytes[24] == 0) {
            cardData[2] = -1;
            setImage(13, 18, 21);
            setFrame(13, 18, 28);
        } else {
            cardData[2] = 0;
            setImage(13, 18, 23);
            setFrame(13, 18, 4);
        }
        if (flagBytes[23] == 0) {
            cardData[3] = -1;
            setImage(13, 19, 21);
            setFrame(13, 19, 28);
        } else {
            cardData[3] = 0;
            setImage(13, 19, 23);
            setFrame(13, 19, 6);
        }
        int slot = 4;
        int index = 0;
        // Frames come in even and odd pairs, and the even one is the unselected look. A buyable
        // card uses frame 8 + 2 * index and an owned card uses 24 + 2 * index, so card 4 owned
        // shows frame 24.
        while (slot < extraY) {
            byte state;
            if ((state = flagBytes[index + 22]) == 0) {
                cardData[index + 4] = -1;
                setImage(13, slot + 16, 21);
                setFrame(13, slot + 16, 28);
            } else if (state == 1) {
                cardData[index + 4] = 0;
                setImage(13, slot + 16, 23);
                setFrame(13, slot + 16, 8 + (index << 1));
            } else if (state == 2) {
                cardData[index + 4] = 2;
                setImage(13, slot + 16, 23);
                setFrame(13, slot + 16, 24 + (index << 1));
            }
            slot++;
            index++;
        }
    }

    /**
     * Recomputes whether option index can be bought: it must not be in state 2 and must cost no
     * more than bestScore3. Cell 0 is deselected or selected only when the flag changes, so
     * repeated calls with the same result do nothing.
     */
    public static void checkBudget(int index) {
        if (cardData[index] != 2 && costs[index] <= coinsSpent) {
            if (!budgetWarning) {
                budgetWarning = true;
                deselectCell(0);
            }
        } else if (budgetWarning) {
            budgetWarning = false;
            selectCell(0);
            return;
        }
    }

    /**
     * Highlights option and refreshes the shop around it. The cost goes into element 11 and the
     * description, text option + 302, into element 7. Every card not at -1 is reloaded so that
     * only the selected one has an odd frame. For options 0 to 3, the card pair's capped state is
     * then recomputed before checkBudget decides which info to show.
     */
    public static void selectOption(int option) {
        selectedIndex = option;
        setText(13, 11, SolitaireGame2.formatMoney(costs[option], true), 3);
        setText(13, 7, null, option + 302);
        for (int i = 0; i < extraY; i++) {
            int enabled;
            if ((enabled = cardData[i] != -1 ? 1 : 0) != 0) {
                loadFrame(13, i + 16);
                // barHeight is read between loadFrame and playFrame. An even value is raised by
                // one for the selected card, and an odd value is lowered for the others; for
                // example, frames 8 and 9 act as the normal and highlighted looks of card 4.
                if (barHeight % 2 == 0) {
                    if (i == selectedIndex) {
                        barHeight++;
                    }
                } else if (i != selectedIndex) {
                    barHeight--;
                }
                playFrame(13, i + 16);
            }
        }
        switch (option) {
            // Options 0 and 2 share one stored counter and options 1 and 3 share another, with 100
            // or 500 as the amount the option adds.
            case 0: chargeFirstPair(100); break;
            case 1: chargeSecondPair(100); break;
            case 2: chargeFirstPair(500); break;
            case 3: chargeSecondPair(500); break;
        }
        checkBudget(option);
        if (!budgetWarning) {
            showOptionInfo(option);
            return;
        }
        // When the option can be bought, the info is the buy prompt, text 792, through option -1.
        setVisible(13, 14, false);
        showOptionInfo(-1);
    }

    /**
     * Sets and shows the info text for option; -1 gives text 792. Options 0 to 3 in state 2 get a
     * template filled with 1000 formatted, and option 4 in state 2 gets text 321. Any other
     * option gets 320 (the balance is short). Other values leave the text null.
     */
    private static void showOptionInfo(int option) {
        String text = null;
        switch (option) {
            case -1:
                text = getString2(792);
                break;
            case 0:
            case 2:
                text = cardData[option] == 2 ? GameHelper.replaceFirst(getString2(323), playerName, SolitaireGame2.formatMoney(1000, false)) : getString2(320);
                break;
            case 1:
            case 3:
                text = cardData[option] == 2 ? GameHelper.replaceFirst(getString2(322), playerName, SolitaireGame2.formatMoney(1000, false)) : getString2(320);
                break;
            case 4:
                text = cardData[option] == 2 ? getString2(321) : getString2(320);
                break;
        }
        setText(13, 14, text, 10);
        setVisible(13, 14, true);
    }

    /**
     * Buys option only while budgetWarning says it is affordable and not in state 2. Options 0 to
     * 3 go through buyPrimary or buySecondary with the amount and cost, and on success the pair's
     * capped state is recomputed. Option 4 is handled inline.
     */
    public static void purchaseOption(int option) {
        if (budgetWarning) {
            switch (option) {
                case 0:
                    if (tryBuyCoins(100, costs[option])) {
                        chargeFirstPair(100);
                    }
                    break;
                case 1:
                    if (tryBuyGems(100, costs[option])) {
                        chargeSecondPair(100);
                    }
                    break;
                case 2:
                    if (tryBuyCoins(500, costs[option])) {
                        chargeFirstPair(500);
                    }
                    break;
                case 3:
                    if (tryBuyGems(500, costs[option])) {
                        chargeSecondPair(500);
                    }
                    break;
                case 4:
                    {
                        int cost = costs[option];
                        int idx = option;
                        int bought;
                        // Option 4 marks flagBytes[22] as owned, takes the cost from bestScore3
                        // and stores the new balance at offset 1210. The balance is written before
                        // Records.saveGame, so the saved state includes the new value.
                        if (coinsSpent >= cost) {
                            flagBytes[idx - 4 + 22] = 2;
                            coinsSpent -= cost;
                            SolitaireHelper.setOptionsTimer(1210, coinsSpent);
                            GameHelper.saveProgress();
                            bought = 1;
                        } else {
                            bought = 0;
                        }
                        if (bought != 0) {
                            cardData[option] = 2;
                        }
                        break;
                    }
            }
            if (option != -1) {
                refreshBudgetLabels();
                // Re-frames every owned card from slot 4 up as 16 + 2 * slot, plus 1 when
                // selected, which matches refreshUpgrades; for example, slot 5 selected shows
                // frame 27.
                for (int slot = 4; slot < extraY; slot++) {
                    if (cardData[slot] == 2) {
                        setFrame(13, slot + 16, 16 + (slot << 1) + (slot == selectedIndex ? 1 : 0));
                    }
                }
                // The flag is checked again because the purchase changed the balance and the card
                // state. The info text is refreshed only if the option can still be bought.
                checkBudget(option);
                if (!budgetWarning) {
                    showOptionInfo(option);
                }
            }
        }
    }

    /**
     * Marks cards 0 and 2 as capped (2) when the counter at offset 14 plus amount would go past
     * 1000, and as buyable (0) otherwise. Locked cards stay at -1. For example, 950 + 100 = 1050
     * gives state 2, while 900 + 100 = 1000 stays buyable.
     */
    private static void chargeFirstPair(int amount) {
        int coins;
        if ((coins = ScreenRenderer.readIntAt(14)) + amount > 1000) {
            cardData[0] = (byte) (cardData[0] == -1 ? -1 : 2);
            cardData[2] = (byte) (cardData[2] == -1 ? -1 : 2);
            return;
        }
        cardData[0] = (byte) (cardData[0] == -1 ? -1 : 0);
        cardData[2] = (byte) (cardData[2] == -1 ? -1 : 0);
    }

    /**
     * Same rule as chargeFirstPair, for cards 1 and 3 and the counter at offset 18.
     */
    private static void chargeSecondPair(int amount) {
        int coins;
        if ((coins = ScreenRenderer.readIntAt(18)) + amount > 1000) {
            cardData[1] = (byte) (cardData[1] == -1 ? -1 : 2);
            cardData[3] = (byte) (cardData[3] == -1 ? -1 : 2);
            return;
        }
        cardData[1] = (byte) (cardData[1] == -1 ? -1 : 0);
        cardData[3] = (byte) (cardData[3] == -1 ? -1 : 0);
    }

    /**
     * Shows the balance in element 6 and the two stored counters in elements 12 and 13; the
     * balance is formatted with the true flag and the counters without it.
     */
    public static void refreshBudgetLabels() {
        setText(13, 6, SolitaireGame2.formatMoney(coinsSpent, true), 0);
        setText(13, 12, SolitaireGame2.formatMoney(ScreenRenderer.readIntAt(18), false), 1);
        setText(13, 13, SolitaireGame2.formatMoney(ScreenRenderer.readIntAt(14), false), 2);
    }

    /**
     * Updates the layer 5 selection panel. A cursorRow of -1 means nothing is selected and still
     * counts as early, since it is below 17. Early rows show elements 25 to 30 with the page name
     * and two icon-derived texts, and other rows show element 21 instead. When a row is selected,
     * widgets[2] is placed at the drawX and drawY left by loadFrame for element 3 + cursorRow and
     * starts animation 0.
     */
    private static void refreshSelection() {
        int selected = cursorRow != -1 ? 1 : 0;
        SolitaireGame2.setScrollTargets(true, selected != 0 ? 6 : -1, -2);
        boolean early = cursorRow < 17;
        setVisible(5, 25, early);
        setVisible(5, 27, early);
        setVisible(5, 29, early);
        setVisible(5, 28, early);
        setVisible(5, 30, early);
        setVisible(5, 26, early);
        setVisible(5, 28, early);
        setVisible(5, 30, early);
        if (early) {
            // Text ids are offset by the row's values: 41 + cursorRow for the name, 206 + the game's
            // type and 209 + its level (the tables asset 63 loads), with 27 and -1 used when
            // nothing is selected.
            setText(5, 26, null, selected != 0 ? 41 + cursorRow : 27);
            setText(5, 28, null, selected != 0 ? 206 + stringBytes[cursorRow] : -1);
            setText(5, 30, null, selected != 0 ? 209 + redoData[cursorRow] : -1);
        }
        setVisible(5, 21, !early);
        if (selected != 0) {
            loadFrame(5, 3 + cursorRow);
            widgets[2].setPosition(drawX, drawY);
            widgets[2].setAnimation(0, 1, true);
        }
    }

    public static void refreshAll() {
        flushFreeCount();
    }

    private static void refreshBars() {
        handleKeyInput(50, 53);
    }

    public static void paintMain(Graphics graphics) {
        drawFrame(graphics, 5, 0, 0);
    }

    /**
     * Fills the stats text for one page, or the total over all 17 pages when early, then draws a
     * percentage chart into the back buffer. The chart covers the rectangle that loadFrame gives
     * for element 36.
     */
    private static void drawStats(boolean early) {
        setText(14, 3, getString2(early ? 292 : 41 + cursor), 0);
        int totalRounds = 0;
        int totalScore = 0;
        int average = 0;
        int bestA = 0;
        int bestB = 0;
        loadFrame(14, 36);
        int baseX = drawX;
        int baseW = drawW;
        int baseY = drawY;
        int baseH = drawH;
        int fullH = drawH;
        int levelTotal;
        // Totals add per-page counters at fixed offsets: 2-byte entries from 1034 and 4-byte
        // entries from 932, 1136 and 1068. In this mode displayMode serves as the level total and
        // the average divides by it, as a level's page divides by its own total.
        if (early) {
            for (int k = 0; k < 17; k++) {
                totalRounds += GameHelper.readShortFrom(1034 + (k << 1));
                totalScore += ScreenRenderer.readIntAt(932 + (k << 2));
                bestA += ScreenRenderer.readIntAt(1136 + (k << 2));
                bestB += ScreenRenderer.readIntAt(1068 + (k << 2));
            }
            levelTotal = displayMode;
            if (levelTotal > 0) {
                average = totalScore / levelTotal;
            }
        } else {
            levelTotal = GameHelper.readShortFrom(1000 + (cursor << 1));
            totalRounds = GameHelper.readShortFrom(1034 + (cursor << 1));
            totalScore = ScreenRenderer.readIntAt(932 + (cursor << 2));
            bestA = ScreenRenderer.readIntAt(1136 + (cursor << 2));
            bestB = ScreenRenderer.readIntAt(1068 + (cursor << 2));
            // The average is computed only when the level total is positive, which avoids dividing
            // by zero.
            if (levelTotal > 0) {
                average = totalScore / levelTotal;
            }
        }
        // Gives the share of rounds over levels in whole percent, or 0 when there are no levels;
        // for example, 3 rounds of 12 gives 25.
        int percent = levelTotal > 0 ? totalRounds * 100 / levelTotal : 0;
        setText(14, 5, new StringBuffer().append("").append(levelTotal).toString(), 1);
        setText(14, 7, new StringBuffer().append("").append(totalRounds).toString(), 2);
        setText(14, 9, new StringBuffer().append(percent).append("%").toString(), 3);
        setText(14, 11, ScreenRenderer.formatTime(average, false), 4);
        setText(14, 13, ScreenRenderer.formatTime(totalScore, false), 5);
        setText(14, 15, SolitaireGame2.formatMoney(bestA, true), 6);
        setText(14, 17, SolitaireGame2.formatMoney(bestB, true), 7);
        SolitaireHelper.drawScreen(22);
        // Chart drawing goes to the back buffer after screen 22 has been drawn; graphics is
        // restored to clipGraphics at the end.
        graphics = backBuffer.getGraphics();
        int sliceY = baseY;
        sprites[0].setPalette(1);
        // With displayMode 0, the whole rectangle is filled with element 18's colour and wrapped
        // text 301 is centred in it.
        if (displayMode == 0) {
            loadFrame(14, 18);
            int hudColor = colorGreen;
            graphics.setColor(hudColor);
            fillRect(drawX, baseY, baseW, baseH);
            short[] glyphs = sprites[0].wrapText(getString2(301), baseW, false);
            sprites[0].drawWrapped(graphics, getString2(301), glyphs, baseX + (baseW >> 1), baseY + (baseH >> 1), 0, -1, 3);
        } else if (early) {
            int sumPercent = 0;
            for (int idx = 0; idx < 17; idx++) {
                int srcIdx;
                if (displayMode == 0) {
                    srcIdx = idx;
                } else {
                    srcIdx = order[idx];
                }
                byte pct = selectionData[srcIdx];
                int rowH;
                if ((rowH = displayMode == 0 ? baseH / 17 : pct * fullH / 100) < 25) {
                    rowH = 25;
                }
                // Too little room left: lump the remaining share into one bar
                if (idx > 0 && displayMode > 0 && baseY + baseH - sliceY - rowH < 25) {
                    int restH = baseY + baseH - sliceY;
                    loadFrame(14, 18);
                    int hudColor = colorGreen;
                    graphics.setColor(hudColor);
                    fillRect(drawX, sliceY, baseW, restH);
                    sprites[0].drawString(graphics,
                            new StringBuffer().append(getString2(300)).append(" ").append(100 - sumPercent).append("%").toString(),
                            baseX + (baseW >> 1), sliceY + (restH >> 1), 3);
                    break;
                }
                loadFrame(14, idx + 19);
                int hudColor = colorGreen;
                graphics.setColor(hudColor);
                fillRect(drawX, sliceY, baseW, rowH);
                sprites[0].drawString(graphics, new StringBuffer().append(getString2(srcIdx + 41)).append(" ").append(pct).append("%").toString(),
                        baseX + (baseW >> 1), sliceY + (rowH >> 1), 3);
                if ((sumPercent += pct) == 100) {
                    break;
                }
                sliceY += rowH;
            }
        } else {
            // A single page draws its own bar using the same 25-pixel minimum, then fills the rest
            // with text 300 and the remaining share. For example, 40% of 200 gives an 80-pixel bar
            // and a 120-pixel bar labelled 60%.
            byte pct;
            int height;
            if ((height = (pct = selectionData[cursor]) * fullH / 100) < 25) {
                height = 25;
            }
            loadFrame(14, 19);
            int hudColor = colorGreen;
            graphics.setColor(hudColor);
            fillRect(drawX, baseY, baseW, height);
            sprites[0].drawString(graphics, new StringBuffer().append(getString2(41 + cursor)).append(" ").append(pct).append("%").toString(),
                    baseX + (baseW >> 1), baseY + (height >> 1), 3);
            if (pct < 100) {
                int restY = baseY + height;
                int restH = baseY + baseH - restY;
                loadFrame(14, 18);
                int hudColor2 = colorGreen;
                graphics.setColor(hudColor2);
                fillRect(drawX, restY, baseW, restH);
                sprites[0].drawString(graphics, new StringBuffer().append(getString2(300)).append(" ").append(100 - pct).append("%").toString(),
                        baseX + (baseW >> 1), restY + (restH >> 1), 3);
            }
        }
        graphics = clipGraphics;
    }

    /* ---- from GameState.8.java ----
     * Shared static state and several screens of a card game canvas: a statistics menu that turns 17
     * stored counters into percentages and a rank order, a scrolling text box with a scroll bar, a
     * page switcher, unlock flags kept in the unlocks byte table, a writer and reader for arrays of
     * byte blocks, and a scripted tile sequence stepped by updateState. The methods pass data through
     * static fields rather than arguments. loadFrame leaves a rectangle in drawX, drawY, drawW and
     * drawH, which callers copy or change before endFrame stores it back. showText must run before
     * scrollText and paintText, because it fills every layout field they read. In updateState each
     * case sets focusCol to the step that should follow, and case 64 waits for a confirmation before
     * moving on to afterTransition.
     */

    public static final void initMenu() {
        // Reads 17 shorts at 1000, 1002, ..., 1032. For counts 30 and 10 with the rest zero, the
        // sum is 40, so the percentages are 75 and 25 and the order begins 0, 1.
        SolitaireGame2.drawEntry(-1, -1, 0, 0, 3, 2, false);

        ScreenRenderer.layoutEntry(11, 0, false, true);
        selectionData = new byte[17];
        order = new byte[17];
        short[] vals = new short[17];

        displayMode = 0;

        for (int i = 0; i < 17; i++) {
            displayMode += GameHelper.readShortFrom(1000 + (i << 1));
        }

        if (displayMode > 0) {
            for (int i = 0; i < 17; i++) {
                vals[i] = GameHelper.readShortFrom(1000 + (i << 1));
                selectionData[i] = (byte) (vals[i] * 100 / displayMode);
            }

            // order holds the indices sorted by descending value
            for (int i = 0; i < 17; i++) {
                // Selection pass: each round takes the largest value not yet marked -1. Because
                // the test is >=, an equal value at a higher index replaces an earlier one, so
                // tied counters come out highest index first.
                short max = 0;
                int maxIndex = -1;
                for (int j = 0; j < 17; j++) {
                    if ((vals[j] != -1) && (vals[j] >= max)) {
                        max = vals[j];
                        maxIndex = j;
                    }
                }

                order[i] = (byte) maxIndex;
                // Marking the chosen slot -1 drops it from later rounds; every round therefore
                // picks a new index, and order ends up as a permutation of 0 to 16.
                vals[maxIndex] = -1;
            }
        }
        drawStats(GameState.cursor == 17);

        // The page arrows are screen 55's; they are made here too when 55 has not been shown.
        buildSprites();
        startRound();
        hudTop.setPosition(12, 102);
        bottomPanel.setPosition(164, 102);
    }

    public static final void clearWeights() {
        selectionData = null;
        order = null;
    }

    private static void handleMenuInput() {

        // Both panels advance on the shared animTick, so they stay in step with each other.
        hudTop.update(animTick);
        bottomPanel.update(animTick);

        // Session state 19 leaves this menu for screen 52 and ignores any key press in the same
        // call.
        if (GameState.sessionState == 19) {
            SolitaireGame2.exitToMenu();
            ScreenRenderer.switchScreen(52, true, true);
        } else {
            int step = 1;
            // Moving back first steps over every index listed in skippedEntries and then takes one
            // more step. With cursor 5 and entry 4 skipped, the loop leaves 4 and the decrement
            // gives 3; going below 0 wraps to 17.
            if (isKeyJustPressed(3)) {
                while (GameHelper.containsValue(GameState.cursor - 1, LayoutConstants.skippedEntries)) {
                    GameState.cursor--;
                }
                if (--GameState.cursor < 0) {
                    GameState.cursor = 17;
                }
                drawStats(GameState.cursor == 17);
                sendSignal(0x0, 0x9, step, false);
            } else if (isKeyJustPressed(4)) {
                while (GameHelper.containsValue(GameState.cursor + 1, LayoutConstants.skippedEntries)) {
                    GameState.cursor++;
                }
                // Moving forward mirrors moving back: skip the listed entries, step once, and wrap
                // from past 17 to 0.
                if (++GameState.cursor > 17) {
                    GameState.cursor = 0;
                }

                drawStats(GameState.cursor == 17);
                sendSignal(0x0, 0x9, step, false);
            }
        }
    }

    public static final void updatePanels() {
        hudTop.draw(graphics);
        bottomPanel.draw(graphics);
    }

    public static void showText(String text, int boxId1, int boxId2) {
        // Sets up the whole layout for cText; the text, scroll and paint calls all depend on the
        // fields filled here.
        GameState.text = text;
        extraZ = 0;
        sprites[0].resetLineSpacing();

        scrollStep = 3;

        // the scroll bar column is cut off the text box
        loadFrame(3, 3);
        // Frame (3, 3) gives the scroll bar column width, and it has to be read before the box
        // frame because both land in the same draw fields.
        textWidth = drawW;
        loadFrame(boxId1, boxId2);
        textBoxLeft = drawX;
        textBoxTop = drawY;
        boxSpan = drawW - textWidth;
        viewHeight = drawH;

        if (textLayout == null) {
            textLayout = new short[4];
        }
        ScreenRenderer.putQuad(textLayout, 0, drawX, drawY, drawW, drawH);
        // The line count lines[0] gives the text height. With 5 lines, line height 12 and spacing
        // 2, textHeight is 5 * 12 + 4 * 2 = 68.
        short[] lines = sprites[0].wrapText(text, boxSpan, false);
        // lines * line height plus the gaps between them
        textHeight = (lines[0] * sprites[0].lineHeight()) + (lines[0] - 1) * sprites[0].lineSpacing();

        loadFrame(3, 3);
        int barWidth = drawW;
        int barLeft = textBoxLeft + boxSpan;

        loadFrame(3, 1);
        // Frames (3, 1) and (3, 2) are centred on the scroll bar column, one at the box top and
        // one at the box bottom.
        drawX = barLeft + (barWidth >> 1);
        drawY = textBoxTop;
        playFrame(3, 1);

        loadFrame(3, 2);
        drawY = textBoxTop + viewHeight;
        drawX = barLeft + (barWidth >> 1);
        playFrame(3, 2);

        textBaseY = textBoxLeft + boxSpan + (barWidth >> 1);
        // The thumb travel is inset at each end by one end-cap height from sprites[14] plus half
        // the thumb height, so the thumb never overlaps the caps.
        iconTop = textBoxTop + sprites[14].getFrameHeight(8) + sprites[19].getFrameHeight(13) / 2;
        iconBottom = textBoxTop + viewHeight - sprites[14].getFrameHeight(9) - sprites[19].getFrameHeight(13) / 2;
        iconCenterY = iconTop;

        loadFrame(3, 0);
        toastActive = textHeight > viewHeight;
        // Frame (3, 0) becomes the track: centred on the bar, it starts half a thumb above
        // scrollTop and is one thumb height longer than the travel.
        drawX = textBaseY - (drawW >> 1);
        drawY = iconTop - sprites[19].getFrameHeight(13) / 2;
        drawH = iconBottom - iconTop + sprites[19].getFrameHeight(13);
        playFrame(3, 0);

        GameHelper.updateMusicFlags();
    }

    public static void clearTextLayout() {
        textLayout = null;
        text = null;
    }

    public static void scrollText() {
        // Scrolling moves scrollStep pixels per call and only while the matching canScroll flag is
        // set. The offset is clamped to 0 .. textHeight - boxHeight; with textHeight 68 and
        // boxHeight 50, an offset of 16 plus 3 is clamped to 18.
        if (isKeyDown(1) && canScrollUp) {
            extraZ -= scrollStep;
            if (extraZ < 0) {
                extraZ = 0;
            }
            GameHelper.updateProgressBar();
        } else if (isKeyDown(2) && canScrollDown) {
            extraZ += scrollStep;
            if (extraZ > textHeight - viewHeight) {
                extraZ = textHeight - viewHeight;
            }
            GameHelper.updateProgressBar();
        }
    }

    public static void paintText(Graphics g) {
        // Text that fits is drawn centred with no clip and no scroll bar; text that overflows is
        // clipped to the box and scrolled.
        boolean fits = false;
        if (textHeight <= viewHeight) {
            fits = true;
        }

        if (!fits) {
            saveClip();
            // The clip reaches 5 pixels above the box and covers the gutter as well, so the track
            // and thumb stay visible. saveClip and restoreClip run only in this branch, so they
            // always pair.
            setClipRect(textBoxLeft, textBoxTop - 5, boxSpan + textWidth, viewHeight + 5);

            drawFrame(g, 3, 0, 0);
        }

        // The text is wrapped again on every paint with the same width as in showText, so both
        // give the same line breaks.
        short[] lines = sprites[0].wrapText(text, boxSpan, false);
        sprites[0].setPalette(0);

        if (fits) {
            sprites[0].drawWrapped(g, text, lines, textBoxLeft + (textWidth >> 1), textBoxTop + (viewHeight >> 1), 0, -1, 6);
        } else {
            // Shifting the start up by textScroll scrolls the text, and the clip hides the lines
            // outside the box.
            sprites[0].drawWrapped(g, text, lines, textBoxLeft, textBoxTop - extraZ, 0, -1, 20);

            sprites[19].drawFrame(g, 13, textBaseY, iconCenterY, 1);

            restoreClip();
        }
    }

    public static void writeBlocks(byte[][] b) {
        // Writes a count followed by each block. A null or empty array is written as -1, and
        // readBlocks returns null when it reads -1.
        if (b != null && b.length != 0) {
            ScreenRenderer.writeShort(b.length);
            for (int i = 0; i < b.length; i++) {
                GameHelper.writeBytes(b[i]);
            }
            return;
        }
        ScreenRenderer.writeShort(-1);
    }

    public static byte[][] readBlocks() {
        short j;
        if ((j = ScreenRenderer.readShort()) == -1) {
            return null;
        }
        byte[][] a = new byte[j][];
        for (int i = 0; i < j; i++) {
            a[i] = GameHelper.readBytes();
        }
        return a;
    }

    public static final void markSpecialSlot() {
        // A loss sets flag 448; otherwise the flag at 449 plus the cursor is set, so each cursor
        // position has its own flag.
        if (GameState.entryVisible) {
            GameState.flagBytes[448] = 1;
        } else {
            GameState.flagBytes[449 + GameState.cursor] = 1;
        }
        resetPageData();
    }

    public static final void resetPageData() {
        entryData = null;
        entries = null;
        // currentPage keeps its value here, so a later setPage with the same page only resets the
        // slot unless forceReload is set.
        if (currentPage != -1) {
            releaseOwner(currentPage);
            clearSlot(currentPage);
        }
    }

    public static final void trimEntries() {
        // Looks from the end for the second-to-last -2 marker. With markers at 3 and 7 and
        // entryCount 9, index 7 sets hasPrev and index 3 becomes last. With fewer than two markers
        // nothing changes.
        int last = -1;
        boolean hasPrev = false;
        int i = entryOffset - 1;
        while (i >= 0) {
            if (entries[i] == -2) {
                if (hasPrev) {
                    last = i;
                    break;
                }
                hasPrev = true;
            }
            i--;
        }
        if (last != -1) {
            // Each step back costs 2 health; dropping below lowHealth turns toggle 1 on and sets
            // the options.
            health -= 2;
            if (health < lowHealth) {
                SolitaireGame2.setChannelMuted(1, true);
                SolitaireGame2.setScrollTargets(true, -1, 8);
            }
            // Cuts the entries at the marker and replays the script from index 0; cutting at 0
            // leaves no earlier step, so hasPrevious and toggle 2 are cleared.
            entryOffset = last;
            entryIndex = 0;
            SolitaireGame2.runScript();
            if (last == 0) {
                entrySelected = false;
                SolitaireGame2.setChannelMuted(2, false);
            }
        }
    }

    /**
     * Shows or hides every element (0 to 99) of the tutorial layout group, so a tutorial page
     * appears or disappears as a whole.
     */
    public static void showTutorialText(int group, boolean visible) {
        for (int i = 0; i < 100; i++) {
            setVisible(group, i, visible);
        }
    }

    /**
     * Moves the tutorial on: the whole entry list is kept and the script is replayed from
     * index 0.
     */
    public static void advanceTutorial() {
        entryOffset = entries.length;
        entryIndex = 0;
        SolitaireGame2.runScript();
    }

    public static final void setPage(int n) {
        // Asking for the page already shown only resets it; any other page first resets, releases
        // and finishes the old one, then prepares and registers the new one.
        if (currentPage == n && !forceReload) {
            clearScript(n);
            return;
        }
        if (currentPage != -1) {
            clearScript(currentPage);
            releaseOwner(currentPage);
            clearSlot(currentPage);
        }
        loadEntry(n);
        registerFrame(n);
        currentPage = n;
        // forceReload forces one full reload and is used up by it.
        if (forceReload) {
            forceReload = false;
        }
    }

    public static final void pushDrawArea(int n) {
        // Copies the rectangle of frame (61, n) into frame (61, 2). It is saved to locals first
        // because loading frame (61, 2) overwrites the draw fields.
        loadFrame(61, n);
        int clipX = drawX;
        int clipY = drawY;
        int clipW = drawW;
        int clipH = drawH;
        loadFrame(61, 2);
        drawX = clipX;
        drawY = clipY;
        drawW = clipW;
        drawH = clipH;
        playFrame(61, 2);
    }

    public static void handleFire() {
        // Only keys 32 and 38 become the pending command; 32 opens screen 3 and 38 opens screen
        // 10.
        if (keyCode == 32 || keyCode == 38) {
            command = keyCode;
            SolitaireHelper.drawScreen(keyCode == 32 ? 3 : 10);
        }

        SolitaireGame2.drawEntry(99, 1, 88, 0, 17, 6, false);

        ScreenRenderer.layoutEntry(34, 4, false, false);
    }

    public static void handleSoftKey() {
        if (queueSelected == 0 || queueSelected == -2) {
            SolitaireHelper.drawScreen(2);
        }
    }

    private static void handleKeyEvents() {
        if (fireKeyDown) {
            // A result of -1 does nothing, 1, 4 and 5 open dialogs, and 3 stores gameMode in
            // dialogResult before changing screen; any other result returns to the menu.
            switch (GameHelper.pollInputAction()) {
                case 1:
                    GameHelper.showScreen(14, -1);
                    break;

                case -1:
                    break;

                case 3:
                    dialogResult = gameMode;
                    ScreenRenderer.switchScreen(26, true, true);
                    break;

                case 4:
                    GameHelper.showScreen(6, -1);
                    break;

                case 5:
                    GameHelper.showScreen(0, -1);
                    break;

                default:
                    SolitaireGame2.exitToMenu();
                    break;
            }
        }

        if (musicPlaying) {

            // On menu results 0 and -2 the pending command picks the next screen. Command 38 also
            // asks to exit when the last key was -5.
            switch (queueSelected) {
                case 0:
                case -2:
                    hitAreas = hitIds;

                    if (command == 38) {
                        if (lastKey == -5) {
                            entryLocked = true;
                        }
                        ScreenRenderer.switchScreen(38, true, true);
                    } else {
                        // Setting currentPage to -1 means the next setPage skips tearing down the
                        // old page and fully prepares the new one.
                        if (command == 32 && entryChanged) {
                            currentPage = -1;
                        }
                        ScreenRenderer.switchScreen(command, true, false);
                    }
                    break;
                case 2:
                    ScreenRenderer.switchScreen(25, true, true);
                    break;
            }
        }
    }

    public static void paintPage(Graphics g) {
        drawFrame(g, 34, 0, 0);
    }

    public static void playSound() {
        // Key -6 picks slot 3 and any other key picks 10. A tutorial picked in the help list (34)
        // comes before the bonus check when choosing the dialog.
        int slot = lastKey != -6 ? 10 : 3;
        if (endFlag) {
            GameHelper.showScreen(14, slot);
        } else if (bonusState == 0) {
            GameHelper.showScreen(11, slot);
        } else {
            GameHelper.showScreen(8, slot);
        }
    }

    /**
     * The three trick flags sit at 1227 to 1229; clearing or setting them is saved at once through
     * saveGame.
     */
    public static void clearUnlocks() {
        int i = 0;
        while (i < 3) {
            GameState.flagBytes[1227 + i] = 0;
            ++i;
        }
        GameHelper.saveProgress();
    }

    public static void loadUnlockTrick() {
        unlockTrick = 0;
        int i = 0;
        // Trick number is flag position plus one, and the highest set flag wins: with 1227 and
        // 1229 both set, unlockTrick ends as 3.
        while (i < 3) {
            if (GameState.flagBytes[1227 + i] == 1) {
                unlockTrick = 1 + i;
                new StringBuffer().append("UnlockTrick ").append(unlockTrick);
            }
            ++i;
        }
    }

    public static void unlockAll() {
        int i = 0;
        while (i < 3) {
            GameState.flagBytes[1227 + i] = 1;
            ++i;
        }
        GameHelper.saveProgress();
    }

    public static boolean tryUnlockTrick() {
        // Levels 0, 2 and 4 unlock tricks 1, 2 and 3, each only once. The flag changes in memory
        // only, since no save is made here.
        if (selectedLevel == 0 && GameState.flagBytes[1227] == 0) {
            unlockTrick = 1;
            GameState.flagBytes[1227] = 1;
            return true;
        }
        if (selectedLevel == 2 && GameState.flagBytes[1228] == 0) {
            unlockTrick = 2;
            GameState.flagBytes[1228] = 1;
            return true;
        }
        if (selectedLevel == 4 && GameState.flagBytes[1229] == 0) {
            unlockTrick = 3;
            GameState.flagBytes[1229] = 1;
            return true;
        }
        return false;
    }

    public static void refreshSlot() {
        selectedLevel = randomRange(0, GameState.flagBytes[29]);
    }

    public static final void copyEntry(short[] src, int from, short[] dst, int to) {
        // Entries are four shorts long, so entry 2 covers indices 8 to 11.
        int s = from << 2;
        int d = to << 2;
        dst[d] = src[s];
        dst[d + 1] = src[s + 1];
        dst[d + 2] = src[s + 2];
        dst[d + 3] = src[s + 3];
    }

    public static void sortRanks(int listLen, boolean por) {
        if (columnWeights != null) {
            columnWeights = null;
        }
        // listLen must not be greater than the number of four-short records in keyOrder.
        columnWeights = new int[listLen];
        short[] visited = new short[listLen];
        int best = 0;
        int j = 0;
        int i = 0;
        while (i < listLen) {
            columnWeights[i] = -1;
            visited[i] = -1;
            ++i;
        }
        i = 0;
        // Finds the largest record by first key, then second key. Starting every pass from it
        // works because no unvisited record compares above it, so each pass always moves g to an
        // unvisited record.
        while (i < listLen) {
            if (hitIds[best << 2] < hitIds[i << 2] || (hitIds[best << 2] == hitIds[i << 2] && hitIds[1 + (best << 2)] < hitIds[1 + (i << 2)])) {
                best = i;
            }
            ++i;
        }
        i = 0;
        // Each pass picks the smallest unvisited record, with ties on both keys going to the later
        // index. Keys (3,1), (1,5), (3,0) give the order 1, 2, 0.
        while (i < listLen) {
            int g = best;
            j = 0;
            while (j < listLen) {
                if (hitIds[g << 2] > hitIds[j << 2] && visited[j] == -1) {
                    g = j;
                } else if (hitIds[g << 2] == hitIds[j << 2] && hitIds[1 + (g << 2)] >= hitIds[1 + (j << 2)] && visited[j] == -1) {
                    g = j;
                }
                ++j;
            }
            // Only the -1 test matters in visited, so storing the index (0 included) is enough to
            // mark a record as taken.
            visited[g] = (short) g;
            columnWeights[i] = g;
            ++i;
        }
        i = 0;
        while (i < listLen) {

            new StringBuffer().append("").append(columnWeights[i]);
            ++i;
        }
    }

    public static void initMenuItems() {
        // Twelve tiles, one frame index each; the index is set to -1 once the tile has been
        // played.
        board = ScreenRenderer.newShortGrid(12, 1);
        promptShown = true;
        promptAccepted = false;
        repeatKey = -1;
        repeatDelay = -1;

        boardState = newEmptyPile(12);
        // calculando las posiciones que tendrán las fichas
        for (int i = 0; i < 12; i++) {
            // Even frame numbers 0 to 22, so drawItem can add 1 for the active look, and value >>
            // 1 picks string 60 to 71 as a tile's name.
            boardState[i] = (short) (i << 1);
        }

        // aleatorizando la posición de las fichas del tablero
        GameHelper.shuffle(boardState);

        for (int i = 0; i < 12; i++) {
            board[i][0] = boardState[i];
        }
        // Layout 52 elements 27 to 29 are the extra items, and elements 15 to 26 show the shuffled
        // tiles.
        setVisible(52, 27, true);
        setVisible(52, 28, true);
        setVisible(52, 29, true);

        for (int i = 0; i < 12; i++) {
            setVisible(52, i + 15, true);
            setFrame(52, i + 15, board[i][0]);
        }

        loadEntry(52);
        registerFrame(52);
        startScript(52, 0, false);
        runScript(52);

        repeatCount = 0;
        sprites[21].getFrameHeight(0);
        sprites[21].getFrameHeight(0);

        introShown = false;
        dialogWaiting = false;

        setVisible(52, 30, false);
    }

    public static void resetPanels() {
        releaseOwner(52);
        clearSlot(52);
    }

    public static void updateState() {
        // Steps through the script. 132 leads to 126, then 133, then 127, whose timer countdown
        // leads through 64 to 128, then 129, and then 130 and 123 take turns until the sequence
        // ends.
        switch (currentScreen) {
            case 123:
                if (inputReady == true) {
                    // When stepIndex reaches chordSeq[subStep], the scripted message for that
                    // sub-step is shown; any other step names the tile at noteSeq[++repeatCount]
                    // after tile 0, 6 or 4.
                    if (repeatTimer == dialogData[repeatRate]) {
                        switch (repeatRate) {
                            case 0:
                                setVisible(52, 15, false);
                                setVisible(52, 21, false);
                                setVisible(52, 19, false);
                                setVisible(52, 23, false);
                                setVisible(52, 30, false);

                                enqueueMessageFull(getString2(178), false, 43, false, false, 18, false, false, false, 2, true, false);
                                afterTransition = 131;
                                focusCol = 64;
                                break;
                            case 1:
                                enqueueMessageFull(getString2(180), false, 43, false, false, 18, false, false, false, 2, true, false);
                                focusCol = 130;
                                break;
                            case 2:
                                String s = getString2(181);
                                // Puts the name of tile 9 into the message, matching selectedMenu
                                // 9.
                                s = GameHelper.replaceFirst(s, playerName, "" + getString2(60 + (board[9][0] >> 1)));
                                enqueueMessageFull(s, false, 43, false, false, 18, false, false, false, 2, true, false);

                                repeatKey = 9;
                                focusCol = 121;
                                break;
                            default:
                                break;
                        }
                        repeatRate++;

                    } else {
                        if (repeatKey == 0 || repeatKey == 6) {
                            repeatKey = introData[++repeatCount];

                            String s = getString2(176);
                            s = GameHelper.replaceFirst(s, playerName, "" + getString2(60 + (board[repeatKey][0] >> 1)));
                            enqueueMessageFull(s, false, 43, false, false, 18, false, false, false, 2, true, false);
                        } else if (repeatKey == 4) {
                            repeatKey = introData[++repeatCount];

                            String s = getString2(177);
                            s = GameHelper.replaceFirst(s, playerName, "" + getString2(60 + (board[repeatKey][0] >> 1)));
                            enqueueMessageFull(s, false, 43, false, false, 18, false, false, false, 2, true, false);
                        }
                        focusCol = 130;
                    }
                    repeatTimer++;
                }
                break;
            case 126:

                // The timer signal goes out once, as soon as channel 0 is free; until then it is
                // tried again on each call.
                if (introShown == false) {
                    int ACTION_GETTIMER = 1;
                    if (!isAvailable(0)) {
                        sendSignal(0x0, 0x14, ACTION_GETTIMER, false);
                        introShown = true;
                    }
                }

                runScript(52);
                if (isSlotFree(52)) {
                    sendOnce(29, 1);
                    enqueueMessageFull(getString2(170), false, 43, false, false, 18, false, false, false, 2, true, false);
                    focusCol = 133;
                }
                break;
            case 132:
                enqueueMessage(getString2(158), false, 43, false, false, 18, false, false, false, 2, true);
                focusCol = 126;
                break;
            case 127:
                // Each timer expiry moves selectedMenu down from 14 and increases repeatCount.
                // Item 6 waits 2000 ms and the others 1000 ms, and reaching 5 opens the dialog
                // that leads to 128.
                if (GameHelper.isCooldownOver(17)) {
                    if (repeatKey == 5) {
                        repeatKey = -1;
                        enqueueMessageFull(getString2(173), false, 43, false, false, 18, false, false, false, 2, true, false);
                        afterTransition = 128;
                        dialogWaiting = true;
                        startScript(52, 1, true);
                        focusCol = 64;
                    } else {
                        if (repeatKey == 6) GameHelper.setCooldown(17, 2000L);
                        else GameHelper.setCooldown(17, 1000L);

                        repeatKey--;
                        repeatCount++;
                    }
                }
                break;
            case 133:
                repeatKey = 14;
                enqueueMessageFull(getString2(171), false, 43, false, false, 18, false, false, false, 2, true, false);
                focusCol = 127;
                break;
            case 128:
                setVisible(52, 27, false);
                setVisible(52, 28, false);
                setVisible(52, 29, false);
                promptShown = false;
                enqueueMessageFull(getString2(174), false, 43, false, false, 18, false, false, false, 2, true, false);
                afterTransition = 129;
                dialogWaiting = true;
                startScript(52, 2, true);
                focusCol = 64;
                break;
            case 129:
                runScript(52);
                notifyOwner(52, animTick);

                repeatCount = 0;
                repeatKey = 0;
                String s = getString2(175);
                s = GameHelper.replaceFirst(s, playerName, "" + getString2(60 + (board[repeatKey][0] >> 1)));
                enqueueMessageFull(s, false, 43, false, false, 18, false, false, false, 2, true, false);
                repeatTimer = 0;
                repeatRate = 0;
                focusCol = 130;
                break;
            case 130:
                // Plays the tile at noteSeq[stepIndex]: plays an effect at its position, sends a
                // signal and marks it -1 so drawItem stops drawing it.
                repeatDelay = introData[repeatTimer];
                loadFrame(52, 0 + repeatDelay);
                SolitaireHelper.addEffect(sprites[20], 0, 0, drawX, drawY, 1);
                sendSignal(0x0, 0x15, 1, true);
                board[repeatDelay][0] = -1;
                focusCol = 123;
                break;
            case 131:
                // Names tiles 1, 2 and 10, the same three that paintMenu highlights on screen 131.
                s = getString2(179);
                s = GameHelper.replaceFirst(s, playerName, "" + getString2(60 + (board[1][0] >> 1)));
                s = GameHelper.replaceFirst(s, playerName, "" + getString2(60 + (board[2][0] >> 1)));
                s = GameHelper.replaceFirst(s, playerName, "" + getString2(60 + (board[10][0] >> 1)));
                enqueueMessageFull(s, false, 43, false, false, 18, false, false, false, 2, true, false);
                focusCol = 130;
                break;
            case 61:
                String s1 = getString2(172);
                s1 = GameHelper.replaceFirst(s1, playerName, "" + getString2(60 + (board[5][0] >> 1)));
                enqueueMessageFull(s1, false, 43, false, false, 18, false, false, false, 2, true, false);

                GameHelper.setCooldown(17, 1000L);
                focusCol = 127;
                break;
            case 64:
                runScript(52);
                notifyOwner(52, animTick);
                if (!promptAccepted) {
                    SolitaireGame2.setChannelMuted(1, true);
                    promptAccepted = true;
                }
                // Waits on confirmation 1, then closes the dialog and continues at
                // afterTransition; waitingInput makes sure toggle 1 is turned on only once per
                // wait.
                if (GameHelper.isTutorialStep(1)) {
                    dialogWaiting = false;
                    clearScript(52);
                    setVisible(52, 30, false);
                    focusCol = afterTransition;
                    SolitaireGame2.setChannelMuted(1, false);
                    promptAccepted = false;
                }
                break;
        }
    }

    private static void drawItem(Graphics g, int x, int y, int frame, boolean isActive) {
        // A tile of -1 has been played and is not drawn.
        if (frame == -1) {
            return;
        }
        // drawing menu items
        sprites[21].drawFrame(g, frame + (isActive ? 1 : 0), x, y, 0);
    }

    public static void paintMenu(Graphics g) {
        // While screen 126 waits for slot 52 or a dialog is open, only the full layout is drawn;
        // screen 132 draws nothing.
        if ((currentScreen == 126 && !isSlotFree(52)) || dialogWaiting) {

            drawFrame(g, 52, 0, 0);
        } else if (currentScreen != 132) {

            // drawing menu items
            for (int i = 0; i < 12; i++) {
                // A tile is highlighted when it is selected, when it is one of tiles 1, 2 and 10
                // on screen 131, or when it is tile 5 on screen 61.
                loadFrame(52, 0 + i);
                boolean isActive = false;
                if (currentScreen == 131 && (i == 1 || i == 2 || i == 10)) {
                    isActive = true;
                }
                if (0 + i == repeatKey) {
                    isActive = true;
                }
                if (currentScreen == 61 && i == 5) {
                    isActive = true;
                }
                drawItem(g, drawX, drawY, board[i][0], isActive);

                // On screen 127 the countdown value repeatCount is drawn over the selected item.
                if (i == repeatKey && currentScreen == 127) {
                    sprites[1].drawString(g, "" + repeatCount, drawX, drawY, 3);
                }
            }
            if (promptShown) {
                for (int i = 0; i < 2; i++) {
                    loadFrame(52, 12 + i);
                    drawItem(g, drawX, drawY, 24, (12 + i) == repeatKey);
                    if ((12 + i) == repeatKey && currentScreen == 127) {
                        sprites[1].drawString(g, "" + repeatCount, drawX, drawY - 2, 3);
                    }
                }
                loadFrame(52, 14);
                drawItem(g, drawX, drawY, 26, 14 == repeatKey);
            }

            // The name line reads board only for the twelve tiles, because items 12 to 14 have no
            // entry in board.
            if (currentScreen == 127 && repeatKey != -1 && repeatKey < 12)
                sprites[0].drawString(g, "" + getString2(60 + (board[repeatKey][0] >> 1)), 88, 195, 17);
        }
    }

    /* ---- from GameState.9.java ----
     * Keeps the game's shared state in static fields on a J2ME Canvas and provides helpers for big-
     * and little-endian byte encoding, the challenge lifecycle, a message queue, paged text, mode
     * selection, an item banner, page arrows and level icons. A challenge runs in this order:
     * pickChallenge loads one slot's record from recordData into the challenge fields and builds
     * resultText, it is then timed by drawChallengeTimer, and finishChallenge decides the result
     * and sets state 3. saveChallenge and loadChallenge carry the same fields through Data and Utils
     * in one fixed order. On-screen messages live in parallel arrays of 20 entries, with helpPage
     * as the write position. All methods share the static fields, so buffers such as nameBytes,
     * nameInput and levelRanges must exist before the methods that index them are called.
     */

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
        if (flagBytes[1] == 0 || flagBytes[2] == 0) {
            configBytes[1] = (byte) soundLevel;
        }
        saveRecord("sys", configBytes);
    }

    public static void saveChallenge() {
        // The write order here must match loadChallenge exactly, because the stream has no field
        // tags.
        ScreenRenderer.writeShort(roundState);
        ScreenRenderer.writeShort(roundSlot);
        ScreenRenderer.writeShort(gameModeIndex);
        ScreenRenderer.writeShort(slotTimeLimit);
        // Milliseconds are cut to whole seconds, so 90500 ms is stored as 90 and reloads as 90000.
        ScreenRenderer.writeInt((int) (timeLimitMillis / 1000L));
        ScreenRenderer.writeInt((int) (startMillis / 1000L));
        ScreenRenderer.writeShort(deadlineTick);
        ScreenRenderer.writeShort(slotRounds);
        ScreenRenderer.writeInt((int) (endMillis / 1000L));
        GameHelper.writeBoolean(winFlag);
        GameHelper.writeBoolean(successFlag);
        ScreenRenderer.writeInt(roundScore);
        GameHelper.writeBytes(recordData);
        int[][] table;
        // The table is written as a row count and then each row's length and ints; -1 marks a
        // table or row that is null or empty.
        if ((table = levelRanges) != null && table.length != 0) {
            ScreenRenderer.writeShort(table.length);
            for (int row = 0; row < table.length; row++) {
                int[] values;
                if ((values = table[row]) != null && values.length != 0) {
                    ScreenRenderer.writeShort(values.length);
                    for (int col = 0; col < values.length; col++) {
                        ScreenRenderer.writeInt(values[col]);
                    }
                } else {
                    // An empty row is written as -1 too, so it comes back from loadChallenge as
                    // null, not as an empty array.
                    ScreenRenderer.writeShort(-1);
                }
            }
        } else {
            ScreenRenderer.writeShort(-1);
        }
        GameHelper.writeCards(keyMap);
    }

    public static void loadChallenge() {
        // Reads the fields back in the order saveChallenge wrote them.
        roundState = ScreenRenderer.readShort();
        roundSlot = ScreenRenderer.readShort();
        gameModeIndex = ScreenRenderer.readShort();
        slotTimeLimit = ScreenRenderer.readShort();
        // Stored seconds are turned back into milliseconds.
        timeLimitMillis = ScreenRenderer.readInt() * 1000;
        startMillis = ScreenRenderer.readInt() * 1000;
        deadlineTick = ScreenRenderer.readShort();
        slotRounds = ScreenRenderer.readShort();
        endMillis = ScreenRenderer.readInt() * 1000;
        winFlag = GameHelper.readBoolean();
        successFlag = GameHelper.readBoolean();
        roundScore = ScreenRenderer.readInt();
        recordData = GameHelper.readBytes();
        short rowCount;
        int[][] table;
        // A row count of -1 leaves stakeTable null, which getStake cannot index.
        if ((rowCount = ScreenRenderer.readShort()) == -1) {
            table = null;
        } else {
            int[][] rows = new int[rowCount][];
            for (int row = 0; row < rowCount; row++) {
                int index = row;
                short valueCount;
                int[] values;
                // A row length of -1 gives a null row.
                if ((valueCount = ScreenRenderer.readShort()) == -1) {
                    values = null;
                } else {
                    int[] read = new int[valueCount];
                    for (int col = 0; col < valueCount; col++) {
                        read[col] = ScreenRenderer.readInt();
                    }
                    values = read;
                }
                rows[index] = values;
            }
            table = rows;
        }
        levelRanges = table;
        keyMap = SolitaireGame2.readShortArray();
    }

    public static void clearChallengeSlots() {
        nameBytes = null;
        nameInput = null;
    }

    // Picks a random unused challenge slot, retrying up to six times
    public static void pickChallenge() {
        // On each attempt one random free slot is marked used and its record is loaded; the loop
        // repeats while the level is over the slot's limit or the deadline is not later than
        // playTime.
        int attempts = 0;
        do {
            if (++attempts > 6) {
                roundState = -1;
                return;
            }
            // Game type 11 uses 4 slots; every other type uses 6.
            int slotCount = cursor == 11 ? 4 : 6;
            int freeCount = 0;
            for (int slot = 0; slot < slotCount; slot++) {
                if (nameBytes[slot] == 0) {
                    nameInput[freeCount++] = (byte) slot;
                }
            }
            byte chosen;
            // When every slot is used, the flags in settings from 1204 are cleared and copied into
            // usedSlots so a later call can start over, but this call ends with state -1.
            if (freeCount == 0) {
                int count = slotCount;
                for (int slot = 0; slot < count; slot++) {
                    flagBytes[slot + 1204] = 0;
                }
                System.arraycopy(flagBytes, 1204, nameBytes, 0, count);
                chosen = -1;
            } else {
                // The result indexes freeSlots, so randomRange must return a value below freeCount
                // here.
                chosen = nameInput[randomRange(0, freeCount)];
            }
            roundSlot = chosen;
            if (chosen == -1) {
                roundState = -1;
                return;
            }
            nameBytes[roundSlot] = 1;
            // Each record is five shorts, or 10 bytes, so slot 3 starts at byte 30.
            int offset = roundSlot * 10;
            ScreenRenderer.setReadBuffer(recordData, offset);
            gameModeIndex = ScreenRenderer.readShort();
            slotTimeLimit = ScreenRenderer.readShort();
            timeLimitMillis = ScreenRenderer.readShort() * 1000;
            // The deadline gets a random shift from randomRange(-10, 21) seconds before it is
            // turned into milliseconds.
            startMillis = (ScreenRenderer.readShort() + randomRange(-10, 21)) * 1000;
            deadlineTick = ScreenRenderer.readShort();
        } while (!isWithinLevelLimit() || (startMillis > elapsedMillis ? 1 : 0) == 0);
        int type = gameModeIndex;
        // Text id is 427 plus the type. Type 1 fills the token with the duration in minutes; type
        // 2 fills it first with the target and then with the duration in seconds, so target 5 and
        // 120000 ms give "5" and "120".
        String text = getString2(type + 427);
        switch (type) {
            case 1:
                text = GameHelper.replaceFirst(text, playerName, new StringBuffer().append("").append(timeLimitMillis / 60000L).toString());
                break;
            case 2:
                {
                    String partial;
                    text = GameHelper.replaceFirst(partial = GameHelper.replaceFirst(text, playerName, new StringBuffer().append("").append(slotTimeLimit).toString()), playerName,
                            new StringBuffer().append("").append(timeLimitMillis / 1000L).toString());
                    break;
                }
            default:
                break;
        }
        String fullText;
        // A second line, from text 432, adds the formatted stake and reward.
        resultText = fullText = new StringBuffer().append(text).append("\n")
                .append(GameHelper.replaceFirst(GameHelper.replaceFirst(getString2(432), playerName, SolitaireGame2.formatMoney(getStake(), true)), playerName, SolitaireGame2.formatMoney(GameHelper.getNextScore(), true))).toString();
        // The challenge is offered (state 0) only when the stake can be paid; otherwise the state
        // is -1.
        roundState = canPayStake() ? 0 : -1;
        winFlag = false;
        successFlag = false;
        roundScore = 0;
    }

    public static void cancelChallenge() {
        clearChallengeSlots();
        roundState = -1;
        winFlag = false;
        successFlag = false;
        roundScore = 0;
    }

    public static boolean canPayStake() {
        // The free money must be strictly larger than the stake: money 100, reserved 20 and stake
        // 80 give 80 > 80, which is false.
        if (coinsSpent - arrowRight > getStake()) {
            return true;
        }
        return false;
    }

    public static boolean isWithinLevelLimit() {
        // A limit of -1 means no limit; otherwise levels up to and including the limit pass.
        if (deadlineTick == -1) {
            return true;
        }
        if (soundState <= deadlineTick) {
            return true;
        }
        return false;
    }

    public static boolean isSpecialScreen() {
        if (currentScreen != 62 && currentScreen != 63 && currentScreen != 82) {
            return false;
        }
        return true;
    }

    public static void drawChallengeTimer(Graphics graphics) {
        // Only drawn while the challenge is running (state 2) and its type is timed (1 or 2).
        // Positions come from layout 37, elements 0 and 2, shifted 22 px down.
        if (roundState == 2 && (gameModeIndex == 1 || gameModeIndex == 2)) {
            loadFrame(37, 0);
            int iconX = drawX;
            int iconY = drawY + 22;
            sprites[10].drawFrame(graphics, 1, iconX, iconY, 0);
            loadFrame(37, 2);
            int timeX = drawX;
            int timeY = drawY + 22;
            sprites[1].setPalette(0);
            // Seconds left = (start + duration - playTime) / 1000; start 10000, duration 60000 and
            // playTime 25000 give 45.
            sprites[1].drawString(graphics, ScreenRenderer.formatTime((int) ((endMillis + timeLimitMillis - elapsedMillis) / 1000L), true), timeX, timeY, 3);
        }
    }

    public static void checkBonus() {
        // A bonus counts only when the challenge was won, the current stage is bonusStage, and
        // Effects reports it is ready.
        if (successFlag && dayStep == hitLimit && SolitaireHelper.isIdle()) {
            hitCount++;
        }
    }

    public static void finishChallenge() {
        winFlag = false;
        // Only a running challenge is scored; in every case the state becomes 3.
        if (roundState == 2) {
            switch (gameModeIndex) {
                case 0:
                    // Type 0 needs the target level, type 1 also needs it within the duration, and
                    // type 2 needs at least challengeTarget levels gained within the duration.
                    // Types 3 and 4 keep the earlier challengeWon value and also need the target
                    // level.
                    successFlag = soundState == selectY;
                    break;
                case 1:
                    successFlag = soundState == selectY && elapsedMillis - endMillis <= timeLimitMillis;
                    break;
                case 2:
                    successFlag = soundState - slotRounds >= slotTimeLimit && elapsedMillis - endMillis <= timeLimitMillis;
                    break;
                case 3:
                case 4:
                    successFlag = successFlag && soundState == selectY;
                    break;
                default:
                    break;
            }
            // forceSuccess makes one finish a win and is then cleared.
            if (scoreSaved) {
                successFlag = true;
                scoreSaved = false;
            }
            // challengeWon must be final before this point, because checkBonus and
            // getChallengeResult both read it.
            checkBonus();
            roundScore = getChallengeResult();
            nameText = getString2(successFlag ? 433 : 434);
            if (!successFlag) {
                int count = 1;
                sendSignal(0, 13, 1, false);
            }
        } else {
            nameText = null;
        }
        roundState = 3;
    }

    public static int getChallengeResult() {
        // A win pays the reward; a loss gives the stake as a negative amount.
        if (successFlag) {
            return GameHelper.getNextScore();
        }
        return -getStake();
    }

    public static final int getStake() {
        // Type 2, set 1 and difficulty 3 read row 13, column 6.
        return levelRanges[gameModeIndex * 6 + selectedLevel][iconX << 1];
    }

    public static final void showExitScreen() {
        // All resources are released first, so the quick-exit path has to reload resource 27 if
        // its flag does not show it loaded.
        Sprite.releaseAll();
        pendingAction = -1;
        if (pendingSave) {
            int resourceId = 27;
            if ((optionFlags[27] == 1 ? 1 : 0) == 0) {
                try {
                    Sprite.load(27);
                } catch (Exception exception) {
                    Exception error = exception;
                    exception.printStackTrace();
                }
            }
            LicenseCheck.open();
            return;
        }
        // The flag is saved the first time only, so later exits just show text 72.
        if (configBytes[0] == 0) {
            configBytes[0] = 1;
            saveSystem();
        }
        LicenseCheck.showText(getString2(72), 0);
    }

    public static final void clearQuickExit() {
        pendingSave = false;
    }

    // Opens the entry for the last flagged menu item
    private static void openSelectedEntry() {
        // An entry counts as flagged when its byte is negative; the scan goes from index 23 down,
        // so the highest flagged index wins.
        int offset = 0;
        int target = 0;
        int index = imageCount;
        int selected;
        while (true) {
            if (--index < 0) {
                selected = -1;
                break;
            }
            if (musicData[index] < 0) {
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
        if (opened = LicenseCheck.select(target)) {
            ScreenRenderer.switchScreen(13, true, true);
            if (needsRedraw) {
                GameHelper.restoreState();
                needsRedraw = false;
            }
        }
    }

    public static final void drawPopup(Graphics graphics) {
        LicenseCheck.draw(graphics);
    }

    public static final int getPageArrows(int index, int count) {
        // The result depends only on pageIndex and count: 4 on the first page, 8 on the last and 1
        // otherwise; when there is a single page the first-page check wins.
        int arrows = 1;
        if (rowIndex == 0) {
            arrows = 4;
        } else if (rowIndex == count - 1) {
            arrows = 8;
        }
        return arrows;
    }

    // A fire press counts only after more than 13 frames since the previous one
    private static void updateFirePress() {
        // Every press moves lastFireFrame, even one that does not count. A press at frame 110
        // after one at 100 is dropped, and one at 124 then counts because the gap is 14.
        if (isKeyJustPressed(5)) {
            if (frameCount - lastTickTime > 13) {
                lastTickTime = frameCount;
                hintShown = true;
                return;
            }
            lastTickTime = frameCount;
        }
        hintShown = false;
    }

    public static void clearHighlight() {
        inMenu = false;
    }

    public static final void addMessage(String text, int x, int y, int type, int offset, boolean persistent) {
        // Overwrites whatever is at messageIndex, so the 21st message replaces slot 0. Alpha
        // starts fully opaque.
        messages[helpPage] = text;
        messageOffsets[helpPage] = helpX[helpPage] = (short) x;
        helpY[helpPage] = helpWidth[helpPage] = (short) y;
        messageFlags[helpPage] = (byte) type;
        helpHeight[helpPage] = 255;
        helpVisible[helpPage] = false;
        // The write position advances and wraps at 20.
        helpPage = ++helpPage % 20;
    }

    public static final void removeMessage(int index) {
        // Shifts every later entry down one place; slot 19 keeps its old contents, and the write
        // position moves back, wrapping from 0 to 19.
        for (int i = index; i < 19; i++) {
            messages[i] = messages[i + 1];
            messageOffsets[i] = messageOffsets[i + 1];
            helpX[i] = helpX[i + 1];
            helpY[i] = helpY[i + 1];
            helpWidth[i] = helpWidth[i + 1];
            helpHeight[i] = helpHeight[i + 1];
            helpVisible[i] = helpVisible[i + 1];
            messageFlags[i] = messageFlags[i + 1];
        }
        if (--helpPage < 0) {
            helpPage = 19;
        }
    }

    public static void resetHelpScreen() {
        clearTextLayout();
        scrollY = 0;
    }

    private static void updatePagedText() {
        scrollText();
        // Back (soft key state 19) closes the screen. Keys 3 and 4 step back or forward with
        // wrap-around, reload the page text and play a sound.
        if (sessionState == 19) {
            SolitaireGame2.close(true, true);
            return;
        }
        if (isKeyJustPressed(3)) {
            if (helpPageCount > 0) {
                helpPageCount--;
            } else {
                helpPageCount = helpScroll - 1;
            }
            showText(helpPages[helpPageCount], 9, 3);
            int count = 1;
            sendSignal(0, 9, 1, false);
            return;
        }
        if (isKeyJustPressed(4)) {
            if (helpPageCount < helpScroll - 1) {
                helpPageCount++;
            } else {
                helpPageCount = 0;
            }
            showText(helpPages[helpPageCount], 9, 3);
            int count = 1;
            sendSignal(0, 9, 1, false);
        }
    }

    public static void drawPagedText(Graphics graphics) {
        paintText(graphics);
        // The indicator is drawn only for more than one page: for example "2/5" at x 88, between
        // arrows at 68 and 108.
        if (helpScroll > 1) {
            sprites[19].drawFrame(GameState.graphics, 0, 68, 195, 0);
            sprites[19].drawFrame(GameState.graphics, 2, 108, 195, 0);
            String label = new StringBuffer().append("").append(helpPageCount + 1).append("/").append(helpScroll).toString();
            sprites[1].drawString(GameState.graphics, label, 88, 195, 3);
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
        helpPages = new String[helpScroll];
        int found = 1;
        int start = 0;
        for (int pos = 1; pos < text.length() - 2; pos++) {
            // Once the last page is reached, the rest of the text becomes that page.
            if (found == helpScroll) {
                helpPages[found - 1] = text.substring(start);
                break;
            }
            if (text.substring(pos, pos + 2).compareTo(separator) == 0) {
                int end;
                // Trailing line breaks before the separator are dropped, but trimming never goes
                // below index 2.
                for (end = pos; end > 2 && text.charAt(end - 1) == '\n'; end--) {}
                helpPages[found - 1] = text.substring(start, end);
                found++;
                start = pos;
            }
        }
        // With no separator found, the whole text is the single page.
        if (found == 1) {
            helpPages[0] = text;
        }
    }

    public static void startMenu() {
        initMenu();
    }

    private static void openModeSelect() {
        int state;
        // skipModeInfo goes straight to state 32; otherwise the title and body ids follow
        // modeIndex and state 47 shows them.
        if (dualMode) {
            state = 32;
        } else {
            // The texts of the game under the list's cursor, as the other build's list does.
            leftEdge = 544 + cursorRow;
            rightEdge = 566 + cursorRow;
            state = 47;
        }
        handleKeyInput(22, state);
    }

    private static void updateShopScreen() {
        openModeSelect();
    }

    public static void drawMainScreen(Graphics graphics) {
        drawFrame(graphics, 5, 0, 0);
    }

    public static void selectFirstMode() {
        if (isCellFilled(0)) {
            deselectCell(0);
        }
    }

    private static void handleModeSelection() {
        // A running preview stops when stopOnSelect is set and the selection is negative or
        // locked.
        if (fireKeyDown && GameHelper.pollInputAction() != -1 && (queueSelected < 0 || !isCellFilled(queueSelected))) {
            SolitaireGame2.exitToMenu();
        }
        if (musicPlaying) {
            // -2 returns to returnState. 0 shows the info text for gameType, unless it came from
            // state 49 with skipIntro set, in which case nothing changes. 1 uses fixed text ids,
            // and other values show a notice.
            switch (queueSelected) {
                case -2:
                    ScreenRenderer.switchScreen(dialogResult, true, true);
                    return;
                case 0:
                    if (dialogResult == 49 && entryLocked) {
                        break;
                    }
                    leftEdge = 544 + cursor;
                    rightEdge = 566 + cursor;
                    ScreenRenderer.switchScreen(47, true, true);
                    return;
                case 1:
                    leftEdge = 109;
                    rightEdge = 677;
                    ScreenRenderer.switchScreen(47, true, true);
                    return;
                default:
                    GameHelper.showMessage("Coming soon...", 26, true, true, -1);
                    break;
            }
        }
    }

    public static void drawModeScreen(Graphics graphics) {
        drawFrame(graphics, 36, 0, 0);
    }

    public static final void showFailure() {
        int count = 1;
        sendSignal(0, 13, 1, false);
        GameHelper.setScreenNumber(4, false, false);
    }

    public static final int getResourceValue() {
        return widgets[14].phase;
    }

    /**
     * Hides the popup widget 12, if it exists, by switching it to animation -1, which has no
     * steps to draw.
     */
    public static void closePopup() {
        if (widgets[12] != null) {
            widgets[12].setAnimation(-1, 1);
        }
    }

    public static void hideBanner(boolean immediately) {
        // Hiding without delay clears the banner now; otherwise speed +10 makes updateBanner slide
        // it right until it passes 177.
        if (immediately) {
            toastActive = false;
            return;
        }
        toastY = 10;
    }

    // Slides the item banner in from x 177 to 158 and back out
    public static void updateBanner() {
        // A banner appears only on screen 64, with an available item that is not blocked; the call
        // that starts it does not move it.
        if (!toastActive && currentScreen == 64 && scrollIndex != -1 && !touchStarted) {
            int item;
            if ((item = scrollIndex) != -1 && GameHelper.isAvailable(item)) {
                toastTimer = SolitaireHelper.getIconFrame(item);
                toastActive = true;
                toastX = 177;
                toastY = -10;
            }
            return;
        }
        if (toastActive) {
            // Leaving active screen 32 hides the banner at once.
            if (actionParam != 32) {
                hideBanner(true);
            }
            // Sliding in goes 177, 167, 157 and stops at 157 with speed 0. After hideBanner(false)
            // it goes 167, 177, 187, and 187 hides it.
            if ((toastX += toastY) <= 158) {
                toastY = 0;
                return;
            }
            if (toastX > 177) {
                toastActive = false;
            }
        }
    }

    public static void drawBanner(Graphics graphics) {
        if (toastActive) {
            // The background frame 54 is drawn first, then the item icon at the same point.
            sprites[61].drawFrame(graphics, 54, toastX, 170, 0);
            sprites[61].drawFrame(graphics, toastTimer, toastX, 170, 0);
        }
    }

    public static final void updatePageArrows() {
        // The left arrow shows past the first page and the right arrow before page scrollMax - 1;
        // each moves 10 px outward, and an unneeded arrow is hidden through arrowVisible.
        if (arrowCount > 0) {
            SolitaireHelper.addFlag(0, arrowBaseX - arrowShift, arrowY, arrowBaseX - arrowShift - 10, arrowY, -2, 0, 13, 6);
        } else {
            arrowVisible[0] = false;
        }
        if (arrowCount < scrollMax - 1) {
            SolitaireHelper.addFlag(1, arrowBaseX + arrowOffset, arrowY, arrowBaseX + arrowOffset + 10, arrowY, 2, 0, 13, 7);
            return;
        }
        arrowVisible[1] = false;
    }

    /**
     * Sets up the two stake arrows drawn by paint case 27: arrow 0 (frame 6) left of the knob,
     * shown while the stake can go down, and arrow 1 (frame 7) right of the knob, shown while
     * a higher affordable step exists. Both are drawn from sheet 13 at the slider height;
     * the arrays are built on the first call.
     */
    public static void updateSlider() {
        if (optionEnabled == null) {
            optionEnabled = new boolean[2];
            particleSprite = new short[2];
            particleFrame = new short[2];
            particleX = new short[2];
            particleY = new short[2];
        }
        gridHeight = 1;
        optionEnabled[0] = hoveredSlot > 0;
        particleSprite[0] = 13;
        particleFrame[0] = 6;
        particleX[0] = (short) (slotBaseX - cursorHeight);
        particleY[0] = (short) slotBaseY;
        optionEnabled[1] = hoveredSlot < affordableSteps - 1;
        particleSprite[1] = 13;
        particleFrame[1] = 7;
        particleX[1] = (short) (slotBaseX + gridWidth);
        particleY[1] = (short) slotBaseY;
    }

    /**
     * Copies the chosen stake, payout percentage, target rank and balance into the fields
     * finishRound reads.
     */
    public static void confirmBet() {
        arrowStep = statPlayed;
        arrowTimer = bestTime;
        targetRank = hoveredSlot;
        arrowLeft = coinsSpent;
    }

    public static void resetSession() {
        elapsedMillis = 0L;
        layoutWidth = 0;
        soundState = 0;
    }

    public static void selectTitleText() {
        // Variants 1 to 4 map to ids spaced 6 apart; any other value leaves titleTextId unchanged.
        switch (textStyle) {
            case 1:
                textRow = 403;
                return;
            case 2:
                textRow = 409;
                return;
            case 3:
                textRow = 415;
                return;
            case 4:
                textRow = 421;
                break;
            default:
                break;
        }
    }

    public static void updateLevelIcons(int selected, int progress, boolean nextOpen) {
        // Money goes into element 10 of layout 6; the six icons are elements 3 to 8, and each is
        // read, changed and written back in that order.
        setText(6, 10, SolitaireGame2.formatMoney(coinsSpent, true), 1);
        ScreenRenderer.requestRedraw();
        for (int index = 0; index < 6; index++) {
            loadFrame(6, index + 3);
            if (index == selected) {
                // The frame is index * 4 plus a stage from 0 to 3; the selected icon uses progress
                // capped at 3.
                barHeight = (index << 2) + (progress < 4 ? progress : 3);
                colorIndex = 0;
            } else if (!nextOpen && index == selected + 1 || index > flagBytes[29]) {
                barHeight = index << 2;
                colorIndex = 1;
            } else {
                int levelProgress = countCompletedItems(index);
                // Other icons use half their progress, capped at 3; index 2 with progress 5 gives
                // frame 10.
                barHeight = (index << 2) + (levelProgress < 8 ? levelProgress >> 1 : 3);
                colorIndex = 0;
            }
            playFrame(6, index + 3);
        }
    }

    public static void startCelebration() {
        // Marks settings byte 26, swaps layout 7's elements, spawns the first effect at a random
        // point, and starts timer 18 at 350 ms.
        flagBytes[26] = 1;
        setVisible(7, 0, false);
        setVisible(7, 2, true);
        setText(7, 1, null, 198);
        setText(7, 2, null, 218);
        SolitaireHelper.drawScreen(28);
        SolitaireHelper.addEffect(sprites[51], 0, 0, randomRange(40, 136), randomRange(70, 135), 1);
        GameHelper.setCooldown(18, 350L);
        sendOnce(27, 1);
    }

    private static void updateCelebration() {
        // Each time the timer runs out another effect spawns and the timer restarts.
        if (GameHelper.isCooldownOver(18)) {
            SolitaireHelper.addEffect(sprites[51], 0, 0, randomRange(40, 136), randomRange(70, 135), 1);
            GameHelper.setCooldown(18, 350L);
        }
        // Ending sets restorePending, which openSelectedEntry uses after its popup opens.
        if (touchReleased || sessionState == 18) {
            needsRedraw = true;
            setStage(31, true);
        }
    }

    // Little-endian 16-bit read from the state buffer
    private static int readShortLE() {
        // The short cast sign-extends, so bytes FE FF give -2; recordPos advances by 2.
        return (short) (currentScript[recordPos++] & 0xff | (currentScript[recordPos++] & 0xff) << 8);
    }

    private static void writeShortLE(int value) {
        // Low byte first, the inverse of readShortLE; recordPos advances by 2.
        currentScript[recordPos++] = (byte) value;
        currentScript[recordPos++] = (byte) (value >> 8);
    }

    private static void skip(int count) {
        // Moves the cursor without touching the buffer; a negative count moves it back.
        recordPos += count;
    }

    /* ---- from GameState.10.java ----
     * Interprets per-frame byte scripts of drawing records and edits them in place. Each script in
     * frameData is a run of records: a header (a skipped byte, an opcode word, a key word and x/y
     * words relative to the frame's base offset) followed by a payload whose layout depends on the
     * opcode. loadState decodes one part of a record into shared static fields and saveState encodes
     * the same fields back. loadFrame and playFrame therefore form a read-modify-write pair, which the
     * set* and moveLayer helpers wrap around a single field change. drawFrame walks a whole script and
     * paints each visible record, recursing into included frames, while registerFrame and notifyOwner
     * manage a pool of sprites for animated image records.
     */

	/**
	 * Encodes the shared fields as words at recordPos, the inverse of loadState for the same
	 * selector: case 0 rewrites the header's x/y, and the others write a payload and then skip its
	 * trailing word. Selector n serves opcode n - 1, and each case must write exactly the words
	 * loadState reads, or every later record is misread. Selector 3 has no case and only skips the
	 * trailing word, matching opcode 2's two-byte payload.
	 */
	private static void saveState(final int what) {
		switch (what) {
			case 0:
				// Step back over the stored x/y words and write them relative to the base position.
				skip(-4);
				// Example: baseX 10 and drawX 25 store 15, which loadState turns back into 25.
				writeShortLE(drawX - actorCount);
				writeShortLE(drawY - actorLimit);
				// Returns without the trailing skip, leaving the cursor just after the header so
				// the payload selector can follow.
				return;

			case 1:
				writeShortLE(headerId);
				writeShortLE(barHeight);
				writeShortLE(hasBar ? 1 : 0);
				writeShortLE(colorIndex);
				writeShortLE(clipX);
				break;

			case 2:
				writeShortLE(drawW);
				writeShortLE(drawH);
				break;

			case 4:
				writeShortLE(headerId);
				writeShortLE(barWidth);
				writeShortLE(hasBar ? 1 : 0);
				writeShortLE(headerVisible ? 1 : 0);
				writeShortLE(barX);
				writeShortLE(barY);
				writeShortLE(colorIndex);
				writeShortLE(colorRed);
				writeShortLE(barColor);
				break;

			case 5:
				writeShortLE(drawW);
				writeShortLE(drawH);
				writeShortLE(barStep);
				writeShortLE(headerId);
				writeShortLE(barWidth);
				writeShortLE(hasBar ? 1 : 0);
				writeShortLE(headerVisible ? 1 : 0);
				writeShortLE(barX);
				writeShortLE(barY);
				writeShortLE(colorIndex);
				writeShortLE(colorRed);
				writeShortLE(barColor);
				writeShortLE(headerX);
				writeShortLE(headerY);
				writeShortLE(headerWidth);
				break;

			case 6: {
				writeShortLE(hasBar ? 1 : 0);
				writeShortLE(drawW);
				writeShortLE(drawH);
				// Split colorARGB into its four bytes.
				final int alpha = (0xff & (colorGreen >> 24));
				final int red = (0xff & (colorGreen >> 16));
				final int green = (0xff & (colorGreen >> 8));
				final int blue = (0xff & (colorGreen));
				// Each byte becomes its own word: 0x80FF2040 is written as 128, 255, 32, 64, and
				// loadState shifts them back together.
				writeShortLE(alpha);
				writeShortLE(red);
				writeShortLE(green);
				writeShortLE(blue);
				writeShortLE(flipped ? 1 : 0);
				break;
			}

			case 7:
				writeShortLE(headerId);
				writeShortLE(barHeight);
				writeShortLE(hasBar ? 1 : 0);
				writeShortLE(clipX);
				writeShortLE(clipY);
				break;

			case 8: {
				writeShortLE(hasBar ? 1 : 0);
				writeShortLE(drawW);
				writeShortLE(drawH);
				// Split colorARGB into its four bytes.
				final int alpha = (0xff & (colorGreen >> 24));
				final int red = (0xff & (colorGreen >> 16));
				final int green = (0xff & (colorGreen >> 8));
				final int blue = (0xff & (colorGreen));
				writeShortLE(alpha);
				writeShortLE(red);
				writeShortLE(green);
				writeShortLE(blue);
				// Split colorARGB2 into its four bytes.
				final int alpha2 = (0xff & (colorBlue >> 24));
				final int red2 = (0xff & (colorBlue >> 16));
				final int green2 = (0xff & (colorBlue >> 8));
				final int blue2 = (0xff & (colorBlue));
				writeShortLE(alpha2);
				writeShortLE(red2);
				writeShortLE(green2);
				writeShortLE(blue2);
				writeShortLE(flipX == 4 ? 0 : 1);
				writeShortLE(flipY);
				break;
			}

			case 9:
				writeShortLE(hasBar ? 1 : 0);
				writeShortLE(flipMode);
				break;

			case 10: {
				writeShortLE(clipLeft);
				writeShortLE(clipTop);
				writeShortLE(clipRight);
				writeShortLE(clipBottom);
				writeShortLE(clipWidth);
				writeShortLE(clipHeight);
				// Split colorARGB into its four bytes.
				final int alpha = (0xff & (colorGreen >> 24));
				final int red = (0xff & (colorGreen >> 16));
				final int green = (0xff & (colorGreen >> 8));
				final int blue = (0xff & (colorGreen));
				writeShortLE(alpha);
				writeShortLE(red);
				writeShortLE(green);
				writeShortLE(blue);
				writeShortLE(hasBar ? 1 : 0);
				break;
			}

			case 11: {
				writeShortLE(clipLeft);
				writeShortLE(clipTop);
				writeShortLE(clipRight);
				writeShortLE(clipBottom);
				// Split colorARGB into its four bytes.
				final int alpha = (0xff & (colorGreen >> 24));
				final int red = (0xff & (colorGreen >> 16));
				final int green = (0xff & (colorGreen >> 8));
				final int blue = (0xff & (colorGreen));
				writeShortLE(alpha);
				writeShortLE(red);
				writeShortLE(green);
				writeShortLE(blue);
				writeShortLE(hasBar ? 1 : 0);
				break;
			}

			case 12:
				writeShortLE(drawW);
				writeShortLE(drawH);
				break;
		}

		// Skip the trailing record word.
		skip(2);
	}

	/**
	 * Decodes one part of the record at recordPos into the shared fields; case 0 reads the header,
	 * and cases 1 to 12 read the payload for opcodes 0 to 11 and step past its trailing word. A
	 * boolean is true only when its word is exactly 1.
	 */
	private static void loadState(final int what) {
		switch (what) {
			case 0:
				// The header's leading byte is not used.
				skip(1);
				opcode = readShortLE();
				stateKey = readShortLE();
				drawX = readShortLE();
				drawY = readShortLE();
				// Stored coordinates are relative; adding the base gives frame-space positions,
				// which saveState(0) converts back.
				drawX += actorCount;
				drawY += actorLimit;
				// Returns before the trailing skip, because a payload follows the header directly.
				return;

			case 1:
				headerId = readShortLE();
				barHeight = readShortLE();
				hasBar = (readShortLE() == 1);
				colorIndex = readShortLE();
				clipX = readShortLE();
				break;

			case 2:
				drawW = readShortLE();
				drawH = readShortLE();
				break;

			case 4:
				headerId = readShortLE();
				barWidth = readShortLE();
				hasBar = (readShortLE() == 1);
				headerVisible = (readShortLE() == 1);
				barX = readShortLE();
				barY = readShortLE();
				colorIndex = readShortLE();
				colorRed = readShortLE();
				barColor = readShortLE();
				break;

			case 5:
				drawW = readShortLE();
				drawH = readShortLE();
				barStep = readShortLE();
				headerId = readShortLE();
				barWidth = readShortLE();
				hasBar = (readShortLE() == 1);
				headerVisible = (readShortLE() == 1);
				barX = readShortLE();
				barY = readShortLE();
				colorIndex = readShortLE();
				colorRed = readShortLE();
				barColor = readShortLE();
				headerX = readShortLE();
				headerY = readShortLE();
				headerWidth = readShortLE();
				break;

			case 6:
				hasBar = (readShortLE() == 1);
				drawW = readShortLE();
				drawH = readShortLE();
				// Java evaluates the operands left to right, so the four reads come in alpha, red,
				// green, blue order; each word must be 0 to 255 or it spills into the neighbouring
				// byte.
				colorGreen = (readShortLE() << 24) | (readShortLE() << 16) | (readShortLE() << 8) | readShortLE();
				flipped = (readShortLE() == 1);
				break;

			case 7:
				headerId = readShortLE();
				barHeight = readShortLE();
				hasBar = (readShortLE() == 1);
				clipX = readShortLE();
				clipY = readShortLE();
				break;

			case 8:
				hasBar = (readShortLE() == 1);
				drawW = readShortLE();
				drawH = readShortLE();
				colorGreen = (readShortLE() << 24) | (readShortLE() << 16) | (readShortLE() << 8) | readShortLE();
				colorBlue = (readShortLE() << 24) | (readShortLE() << 16) | (readShortLE() << 8) | readShortLE();
				flipX = readShortLE() == 0 ? 4 : 16;
				flipY = readShortLE();
				break;

			case 9:
				hasBar = (readShortLE() == 1);
				flipMode = readShortLE();
				break;

			case 10:
				clipLeft = readShortLE();
				clipTop = readShortLE();
				clipRight = readShortLE();
				clipBottom = readShortLE();
				clipWidth = readShortLE();
				clipHeight = readShortLE();
				colorGreen = (readShortLE() << 24) | (readShortLE() << 16) | (readShortLE() << 8) | readShortLE();
				hasBar = (readShortLE() == 1);
				break;

			case 11:
				clipLeft = readShortLE();
				clipTop = readShortLE();
				clipRight = readShortLE();
				clipBottom = readShortLE();
				colorGreen = (readShortLE() << 24) | (readShortLE() << 16) | (readShortLE() << 8) | readShortLE();
				hasBar = (readShortLE() == 1);
				break;

			case 12:
				drawW = readShortLE();
				drawH = readShortLE();
				break;
		}

		// Skip the trailing record word.
		skip(2);
	}

	/**
	 * Passes (cA + cB) >> 1 to setColorTheme and fills the area with paintGrid on the current
	 * graphics; drawFrame calls it with the same colour twice for non-opaque rectangles and with
	 * two colours for opcode 7.
	 */
	public static void drawTile(final int x, final int y, final int w, final int h, final int cA, final int cB) {
		setColorTheme((cA + cB) >> 1);
		paintGrid(graphics, x, y, w, h);
	}

	/**
	 * Writes the shared fields back into record subIndex (counted from 0 in script order) of frame
	 * index, so it must follow a loadFrame of the same record that filled every field. It walks
	 * headers by skipping, overwrites the matching record's x/y and payload in place, and stops at
	 * the match. If no record matches, reading past the script throws
	 * ArrayIndexOutOfBoundsException, which is swallowed, so nothing is changed.
	 */
	public static void playFrame(final int index, final int subIndex) {
		if (paletteShorts == null) {
			paletteShorts = new short[frameData.length << 1];
		}

		currentScript = frameData[index];
		recordPos = 0;

		// Grab the base X/Y position for the current widget.
		actorCount = paletteShorts[index << 1];
		actorLimit = paletteShorts[(index << 1) + 1];

		try {
			for (int iii = 0;; ++iii) {
				// ignore previous id word
				skip(1);
				opcode = readShortLE();
				// ignore current id word
				skip(2);
				stateKey = iii; // index of the current record
				// skip the draw x & y coords
				skip(4);

				switch (opcode) {
					case 0:
						if (subIndex == stateKey) {
							// Save this record's position info.
							saveState(0);

							// Save the parameters of the record.
							saveState(1);
							return;
						}
						// Records that do not match are skipped by payload size: five words plus
						// the trailing word make 12 bytes.
						skip(12);
						break;

					case 1:
						if (subIndex == stateKey) {
							// Save this record's position info.
							saveState(0);

							// Save the parameters of the record.
							saveState(2);
							return;
						}
						skip(6);
						break;

					case 2:
						if (subIndex == stateKey) {
							// Save this record's position info.
							saveState(0);

							// Save the parameters of the record.
							saveState(3);
							return;
						}
						// Opcode 2's payload is only the trailing word.
						skip(2);
						break;

					case 3:
						if (subIndex == stateKey) {
							// Save this record's position info.
							saveState(0);

							// Save the parameters of the record.
							saveState(4);
							return;
						}
						skip(20);
						break;

					case 4:
						if (subIndex == stateKey) {
							// Save this record's position info.
							saveState(0);

							// Save the parameters of the record.
							saveState(5);
							return;
						}
						// Fifteen payload words plus the trailing word make the 32 bytes that
						// loadState(5) consumes.
						skip(32);
						break;

					case 5:
						if (subIndex == stateKey) {
							// Save this record's position info.
							saveState(0);

							// Save the parameters of the record.
							saveState(6);
							return;
						}
						skip(18);
						break;

					case 6:
						if (subIndex == stateKey) {
							// Save this record's position info.
							saveState(0);

							// Save the parameters of the record.
							saveState(7);
							return;
						}
						skip(12);
						break;

					case 7:
						if (subIndex == stateKey) {
							// Save this record's position info.
							saveState(0);

							// Save the parameters of the record.
							saveState(8);
							return;
						}
						skip(28);
						break;

					case 8:
						if (subIndex == stateKey) {
							// Save this record's position info.
							saveState(0);

							// Save the parameters of the record.
							saveState(9);
							return;
						}
						skip(6);
						break;

					case 9:
						if (subIndex == stateKey) {
							// Save this record's position info.
							saveState(0);

							// Save the parameters of the record.
							saveState(10);
							return;
						}
						skip(24);
						break;

					case 10:
						if (subIndex == stateKey) {
							// Save this record's position info.
							saveState(0);

							// Save the parameters of the record.
							saveState(11);
							return;
						}
						skip(20);
						break;

					case 11:
						if (subIndex == stateKey) {
							// Save this record's position info.
							saveState(0);

							// Save the parameters of the record.
							saveState(12);
							return;
						}
						skip(6);
						break;

					// An unknown opcode skips no payload, so the next header is read from right
					// after this one.
					default:
						break;
				}
			}
		} catch (final ArrayIndexOutOfBoundsException e) {
			// Reached when the cursor runs past the script, so a subIndex beyond the last record
			// is ignored.
			return;
		}
	}

	/**
	 * Reads record subIndex of frame index into the shared fields, leaving drawX/drawY in frame
	 * space and stateKey equal to subIndex. Every set* helper calls it before changing one field
	 * and calling playFrame, so the fields it leaves alone are written back unchanged.
	 */
	public static void loadFrame(final int index, final int subIndex) {
		if (paletteShorts == null) {
			paletteShorts = new short[frameData.length << 1];
		}

		currentScript = frameData[index];
		recordPos = 0;

		// Grab the base X/Y position for the current widget.
		actorCount = paletteShorts[index << 1];
		actorLimit = paletteShorts[(index << 1) + 1];

		try {
			for (int iii = 0;; ++iii) {
				// Reads the whole header, including the stored key, which the next line replaces
				// with the ordinal.
				loadState(0);

				stateKey = iii; // index of the current record

				switch (opcode) {
					case 0:
						if (subIndex == stateKey) {
							// Load the parameters of the record.
							loadState(1);
							return;
						}
						// Records before the target are stepped over with the same sizes playFrame
						// uses.
						skip(12);
						break;

					case 1:
						if (subIndex == stateKey) {
							// Load the parameters of the record.
							loadState(2);
							return;
						}
						skip(6);
						break;

					case 2:
						if (subIndex == stateKey) {
							// Load the parameters of the record.
							loadState(3);
							return;
						}
						skip(2);
						break;

					case 3:
						if (subIndex == stateKey) {
							// Load the parameters of the record.
							loadState(4);
							return;
						}
						skip(20);
						break;

					case 4:
						if (subIndex == stateKey) {
							// Load the parameters of the record.
							loadState(5);
							return;
						}
						skip(32);
						break;

					case 5:
						if (subIndex == stateKey) {
							// Load the parameters of the record.
							loadState(6);
							return;
						}
						skip(18);
						break;

					case 6:
						if (subIndex == stateKey) {
							// Load the parameters of the record.
							loadState(7);
							return;
						}
						skip(12);
						break;

					case 7:
						if (subIndex == stateKey) {
							// Load the parameters of the record.
							loadState(8);
							return;
						}
						skip(28);
						break;

					case 8:
						if (subIndex == stateKey) {
							// Load the parameters of the record.
							loadState(9);
							return;
						}
						skip(6);
						break;

					case 9:
						if (subIndex == stateKey) {
							// Load the parameters of the record.
							loadState(10);
							return;
						}
						skip(24);
						break;

					case 10:
						if (subIndex == stateKey) {
							// Load the parameters of the record.
							loadState(11);
							return;
						}
						skip(20);
						break;

					case 11:
						if (subIndex == stateKey) {
							// Load the parameters of the record.
							loadState(12);
							return;
						}
						skip(6);
						break;

					default:
						break;
				}
			}
		} catch (final ArrayIndexOutOfBoundsException e) {
			// Same silent exit as in playFrame when the record is missing; the shared fields then
			// hold whatever the last header set.
			return;
		}
	}

	/**
	 * Changes the visibility flag of one record and writes it back; the load comes first so the
	 * other fields are the record's own.
	 */
	public static void setVisible(final int index, final int subIndex, final boolean value) {
		loadFrame(index, subIndex);
		hasBar = value;
		playFrame(index, subIndex);
	}

	/**
	 * With a string, stores it in slot ti of messages2 and points the record at that slot; with
	 * null, uses ti as the fallbackCode that drawFrame resolves through getString2 and sets
	 * labelIndex to -1 to select it.
	 */
	public static void setText(final int index, final int subIndex, final String s, final int ti) {
		loadFrame(index, subIndex);
		if (s != null) {
			scriptNames[ti] = s;
			barColor = ti;
		} else {
			barWidth = ti;
			barColor = -1;
		}
		playFrame(index, subIndex);
	}

	/**
	 * Works on frame 13 for every call: loads record subIndex, replaces headerId with ii (the
	 * sheet drawFrame draws from) and writes the record back.
	 */
	private static void setImage(final int index, final int subIndex, int ii) {
		loadFrame(13, subIndex);
		headerId = ii;
		playFrame(13, subIndex);
	}

	/**
	 * Replaces barHeight, which drawFrame passes to paintFrame as the frame to draw for a static
	 * image record.
	 */
	public static void setFrame(final int index, final int subIndex, final int frame) {
		loadFrame(index, subIndex);
		barHeight = frame;
		playFrame(index, subIndex);
	}

	/**
	 * Replaces colorIndex, the palette drawFrame applies to image and text records; for images, -1
	 * leaves the sheet's palette unchanged.
	 */
	public static void setColor(final int index, final int subIndex, final int ci) {
		loadFrame(index, subIndex);
		colorIndex = ci;
		playFrame(index, subIndex);
	}

	/**
	 * Shifts count consecutive records, starting at subIndex, by dX/dY, with one load-modify-write
	 * per record. Example: base x 10 and stored x 5 load as 15; dX 3 makes 18, which is saved as
	 * 8. A count of 0 or less moves nothing.
	 */
	public static void moveLayer(final int index, final int subIndex, final int count, final int dX, final int dY) {
		for (int i = subIndex; i < subIndex + count; ++i) {
			final int dy2 = dY;
			final int dx2 = dX;
			final int index2 = index;
			final int subIndex2 = i;
			loadFrame(index2, subIndex2);
			drawX += dx2;
			drawY += dy2;
			playFrame(index2, subIndex2);
		}
	}

	/**
	 * Loads any missing frame scripts through readChunk, so a second call only fills gaps, then
	 * allocates the 92-entry tables once, guarded by frameShorts being null.
	 */
	public static void initTables() {
		if (frameData == null) {
			frameData = new byte[184][];
		}

		for (int i = 0; i < 184; ++i) {
			if (frameData[i] == null) {
				final byte[][] array = frameData;
				final int n = i;
				final int n2 = i;
				array[n] = readChunk(n2);
			}
		}
		if (frameShorts == null) {
			frameShorts = new short[92][];
			frameBytes = new byte[92][];
			frameInts = new int[92][];
			commandFrames = new byte[92][];
			scriptData = new byte[92][];
			frameSizes = new int[92];
			commandStarts = new short[92][];
			commandActive = new boolean[92][];
			commandCounters = new int[92][];
			commandTypes = new byte[92][];
			commandParams = new byte[92][];
			commandPointers = new int[92][];
			commandLoopStart = new int[92][];
			commandEnds = new int[92][];
			commandTargetX = new int[92][];
			commandTargetY = new int[92][];
			commandTargets = new int[92][];
			commandSpeedX = new int[92][];
			commandSpeedY = new int[92][];
			scriptOffsets = new short[92][];
			scriptFrames = new short[92][];
			scriptLengths = new int[92];
			activeScript = new int[92];
			scriptBases = new int[92];
		}
	}

	/**
	 * Paints every record of frame index, adding offsetX/offsetY to positions, until recordPos
	 * reaches the script length. Each record is decoded through loadState into the shared fields
	 * and drawn only when its visibility flag is set. Include records recurse, so the nested call
	 * reuses the shared fields and the cursor.
	 */
	public static void drawFrame(final Graphics g, final int index, final int offsetX, final int offsetY) {
		if (paletteShorts == null) {
			paletteShorts = new short[frameData.length << 1];
		}

		// Save the old graphics, and set the current.
		final Graphics oldGraphics = graphics;
		graphics = g;

		currentScript = frameData[index];
		final byte[] tempRecords = currentScript;
		// Kept in a local so the loop bound stays this script's length while nested calls replace
		// currentScript.
		final int tempRecordLength = tempRecords.length;
		recordPos = 0;

		// Grab the base X/Y position for the current widget.
		actorCount = paletteShorts[index << 1];
		actorLimit = paletteShorts[(index << 1) + 1];

		// loop through each record in the script
		while (recordPos < tempRecordLength) {
			// Leaves drawX/drawY with the base already added; the offset is added next.
			loadState(0);

			// Adjust draw coordinates.
			int tempX = offsetX + drawX;
			int tempY = offsetY + drawY;

			switch (opcode) {
				case 0:
					// Image
					loadState(1);

					if (hasBar) {
						if (colorIndex != -1) {
							icons[headerId].setPalette(colorIndex);
						}
						icons[headerId].setMode(-1);

						// Animated images are drawn through their pooled sprite.
						if (clipX != -1) {
							// The sprite is looked up by this frame and the record's stored key,
							// as registerFrame packed them; when no slot is found nothing is
							// drawn.
							final int i = findSlot(index, stateKey);
							if (i != -1) {
								Sprite widget;
								// setAnimation runs only when the sprite's animation differs from
								// ownerId.
								if ((widget = actorPool[i]).phase != clipX) {
									widget.setAnimation(clipX, -1, true);
								}
								widget.setPosition(tempX, tempY);
								widget.draw(g);
							}
						} else {
							// Static image: barHeight selects the frame painted from sheet
							// headerId.
							icons[headerId].drawFrame(g, barHeight, tempX, tempY, 0);
						}
					}
					break;

				case 1:
					// Opcodes 1, 2 and 6 are decoded only to move the cursor past them; nothing is
					// painted.
					loadState(2);

					break;

				case 2:
					loadState(3);
					break;

				case 3:
					// Text
					loadState(4);
					// Draws only when visible and a text source exists: a non-null messages2 slot
					// when labelIndex is set, otherwise a fallbackCode other than -1, resolved
					// through getString2.
					if (hasBar && (barColor != -1 ? (scriptNames[barColor] != null) : (barWidth != -1))) {
						// flipped switches the palette from colorIndex to altColor.
						icons[headerId].setPalette(headerVisible ? colorRed : colorIndex);
						icons[headerId].drawString(g, barColor != -1 ? scriptNames[barColor] : getString2(barWidth), tempX, tempY, barX | barY);
					}
					break;

				case 4:
					// Paragraph
					loadState(5);

					// Draw the text if applicable.
					if (hasBar && (barColor != -1 ? (scriptNames[barColor] != null) : (barWidth != -1))) {
						// setting font mods
						if (barStep > -1) {
							icons[headerId].setLineSpacing(barStep);
						} else if (barStep == -1) {
							// A value of -1 restores the default spacing; values below -1 leave
							// the spacing as it is.
							icons[headerId].resetLineSpacing();
						}

						icons[headerId].setPalette(headerVisible ? colorRed : colorIndex);
						final String s = barColor != -1 ? scriptNames[barColor] : getString2(barWidth);
						final short[] lines = icons[headerId].wrapText(s, drawW, false);

						// Shift the origin by the anchor flags.
						if ((barX & 8) != 0) {
							// The bits match the Graphics anchors: RIGHT (8) moves the origin to
							// the right edge and HCENTER (1) to the middle; for example, drawW 100
							// with HCENTER adds 50.
							tempX += drawW;
						} else if ((barX & 1) != 0) {
							tempX += (drawW >> 1);
						}

						if ((barY & 0x20) != 0) {
							// BOTTOM (0x20) and VCENTER (2) do the same vertically with drawH.
							tempY += drawH;
						} else if ((barY & 2) != 0) {
							tempY += (drawH >> 1);
						}

						// Frame 61 draws a scrolling window of the wrapped text, starting at
						// textOffset, instead of using the record's clip values.
						if (index == 61) {
							int arrowHeightUp = -17;
							int arrowHeightDown = 18;
							screenIndex = 3;
							if (drawW < 88) {
								screenIndex = 12;
								arrowHeightUp = -70;
								arrowHeightDown = 70;
							}
							// lines[0] is taken as the total line count for the lower-arrow test.
							textTotal = lines[0];
							icons[headerId].drawWrapped(g, s, lines, tempX - 2, tempY, textOffset, screenIndex, barX | barY, headerWidth);

							// Up arrow while lines are scrolled off the top, down arrow while
							// textOffset + screenIndex < textTotal; for example, 5 lines with 3
							// shown and offset 2 give only an up arrow.
							if (textOffset > 0) {
								icons[3].drawFrame(g, 8, tempX, tempY + arrowHeightUp, 0);
							}
							if (textOffset + screenIndex < textTotal) {
								icons[3].drawFrame(g, 9, tempX, tempY + arrowHeightDown, 0);
							}
						} else {
							// Other paragraphs pass clipX and clipY where frame 61 passes its
							// offset and visible line count.
							icons[headerId].drawWrapped(g, s, lines, tempX - 2, tempY, headerX, headerY, barX | barY, headerWidth);
						}
					}
					break;

				case 5:
					// SolidRect
					loadState(6);

					if (hasBar) {
						// The arithmetic shift gives -1 only for alpha 0xFF (0xFF336699 >> 24 is
						// -1); such colours are filled directly, and any other alpha goes through
						// drawTile.
						if ((colorGreen >> 24) == -1) {
							// we must be drawing a solid rectangle!
							g.setColor(colorGreen);
							if (flipped) {
								// Rounded rectangles use width and height minus one and a 10-pixel
								// corner arc.
								g.fillRoundRect(tempX, tempY, drawW - 1, drawH - 1, 10, 10);
							} else {
								fillRect(tempX, tempY, drawW, drawH);
							}
						} else {
							// we must be drawing a translucent rectangle!
							drawTile(tempX, tempY, drawW, drawH, colorGreen, colorGreen);
						}
					}
					break;

				case 6:
					loadState(7);
					break;

				case 7:
					loadState(8);
					if (hasBar) {
						// Two-colour record: drawTile receives both colours.
						drawTile(tempX, tempY, drawW, drawH, colorGreen, colorBlue);
					}
					break;

				case 8:
					// Include Frame
					loadState(9);
					if (hasBar) {
						// A subFrame of -1 marks an include with no target.
						if (flipMode != -1) {
							// Save current pointer, recursively draw, and restore the previous pointer.
							// Save old environment states.
							int tempRecordPos = recordPos;
							byte[] tempCurrentScript = frameData[index];

							// The nested call moves recordPos and replaces currentScript, so both
							// are put back after it returns.
							drawFrame(g, flipMode, tempX, tempY);

							// Restore old environment states.
							recordPos = tempRecordPos;
							currentScript = tempCurrentScript;
						}
					}
					break;

				case 9:
					// Triangle
					loadState(10);
					if (hasBar) {
						// Triangle and line points are relative to the frame base, not to the
						// record's x/y.
						final int x1 = clipLeft + actorCount + offsetX;
						final int y1 = clipTop + actorLimit + offsetY;
						final int x2 = clipRight + actorCount + offsetX;
						final int y2 = clipBottom + actorLimit + offsetY;
						final int x3 = clipWidth + actorCount + offsetX;
						final int y3 = clipHeight + actorLimit + offsetY;
						g.setColor(colorGreen);
						g.fillTriangle(x1, y1, x2, y2, x3, y3);
					}
					break;

				case 10:
					// Line
					loadState(11);

					if (hasBar) {
						// Draw the line.
						final int x1 = clipLeft + actorCount + offsetX;
						final int y1 = clipTop + actorLimit + offsetY;
						final int x2 = clipRight + actorCount + offsetX;
						final int y2 = clipBottom + actorLimit + offsetY;
						g.setColor(colorGreen);
						drawLine(x1, y1, x2, y2);
					}
					break;

				case 11:
					loadState(12);
					// Receives drawX/drawY with the base added but without offsetX/offsetY.
					setClipRect(drawX, drawY, drawW, drawH);
					break;
			}
		}

		// Restore old graphics.
		graphics = oldGraphics;
	}

	/**
	 * Creates sprites for the animated image records of frameID, unless some pool slot already
	 * belongs to that frame. Empty slots hold -1, whose owner is 0xffff, so they never match the
	 * frame ids 0 to 183 that frameData holds. Each image record whose ownerId is not -1 takes the
	 * first free slot, keyed by frameID and its stored record key; when all 100 slots are taken,
	 * the record gets no sprite.
	 */
	public static void registerFrame(final int frameID) {
		// If this is the first time the table has been defined, initialize it.
		if (actorPool == null) {
			actorPool = new Sprite[100];
			for (int i = 0; i < 100; ++i) {
				actorPool[i] = new Sprite();
			}
		}

		// If this is the first time the table has been defined, initialize it.
		if (actorTypes == null) {
			actorTypes = new int[100];
			for (int i = 0; i < 100; ++i) {
				actorTypes[i] = -1;
			}
		}

		// Does the widget already exist?
		boolean foundActor = false;
		for (int i = 0; i < 100; ++i) {
			if (getOwner(actorTypes[i]) == frameID) {
				foundActor = true;
				break;
			}
		}

		if (!foundActor) {
			currentScript = frameData[frameID];
			final int maxLen = currentScript.length;

			// recordPos is the loop variable; loadState and the skips advance it.
			for (recordPos = 0; recordPos < maxLen;) {
				loadState(0);

				switch (opcode) {
					case 0:
						// Image
						loadState(1);

						// Animated images get a pooled sprite.
						if (clipX != -1) {
							int slot = -1;
							// Find a free slot.
							for (int i = 0; i < 100; ++i) {
								if (actorTypes[i] == -1) {
									slot = i;
									break;
								}
							}

							if (slot != -1) {
								// Pack frame and record index into the slot key.
								actorTypes[slot] = (frameID << 16) | stateKey;

								Sprite widget = actorPool[slot];
								// Example: frame 5 and key 3 pack to 0x50003, the value findSlot
								// rebuilds in drawFrame; the sprite then uses sheet headerId and
								// starts animation ownerId.
								widget.sprite = icons[headerId];
								widget.setAnimation(clipX, -1);
							}
						}
						break;

					case 1:
						// Other opcodes are skipped by the same payload sizes playFrame uses.
						skip(6);
						break;

					case 2:
						skip(2);
						break;

					case 3:
						skip(20);
						break;

					case 4:
						skip(32);
						break;

					case 5:
						skip(18);
						break;

					case 6:
						skip(12);
						break;

					case 7:
						skip(28);
						break;

					case 8:
						skip(6);
						break;

					case 9:
						skip(24);
						break;

					case 10:
						skip(20);
						break;

					case 11:
						skip(6);
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Linear search for the slot whose packed key equals (table << 16) | slot; returns -1 when
	 * there is none, which drawFrame treats as nothing to draw.
	 */
	private static final int findSlot(final int table, final int slot) {
		int slot2 = slot;
		int table2 = table;

		final int tslot = (table2 << 16) | slot2;
		for (int i = 0; i < 100; ++i) {
			if (actorTypes[i] == tslot) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Upper 16 bits of a packed key, masked so that -1 gives 0xffff and 0x50003 gives 5.
	 */
	private static final int getOwner(final int packedSlot) {
		return ((packedSlot >> 16) & 0xffff);
	}

	/**
	 * Calls signal(owner) on every pooled sprite registered to frameID; registerFrame must have
	 * created the tables first.
	 */
	public static void notifyOwner(final int frameID, final int owner) {
		for (int i = 0; i < 100; ++i) {
			if (getOwner(actorTypes[i]) == frameID) {
				actorPool[i].update(owner);
			}
		}
	}

    /* ---- from GameState.11.java ----
     * Runs a full-screen canvas game loop and a keyframe script interpreter that animates records in
     * per-slot level data. loadLevelData reads a chunk, builds per-command tables for every script and
     * indexes the frame records. startScript arms one script's commands in a slot, and runScript,
     * called once per tick, applies each keyframe's operations to the records when a command's counter
     * reaches the keyframe time, interpolating between keyframes. The run thread repaints at most once
     * every frameDelay milliseconds, and paint ages the key states, measures the tick and calls
     * updateTurn. Nearly all state is static and shared, with the script and record tables indexed by
     * slot.
     */

  /**
   * Frees every pooled actor among the first 100 whose type maps to owner through getOwner: its
   * type becomes -1 and the actor gets setState(-1, 1) and setData(null).
   */
  public static void releaseOwner(int owner) {
    for (int i = 0; i < 100; i++) {
      if (getOwner(actorTypes[i]) == owner) { actorTypes[i] = -1; actorPool[i].setAnimation(Sprite.START, 1); actorPool[i].sprite = null; }
    }
  }

  /**
   * Drops the slot's script and record tables; frameSizes[slot] keeps its value, so the slot has
   * to be reloaded before a script is started or run in it.
   */
  public static void clearSlot(int slot) { 
    frameShorts[slot] = null; frameBytes[slot] = null; frameInts[slot] = null; commandStarts[slot] = null; commandActive[slot] = null; commandCounters[slot] = null; commandTypes[slot] = null; commandParams[slot] = null; commandPointers[slot] = null; commandLoopStart[slot] = null; commandEnds[slot] = null; commandTargetX[slot] = null; commandTargetY[slot] = null; commandTargets[slot] = null; commandSpeedX[slot] = null; commandSpeedY[slot] = null; scriptOffsets[slot] = null; scriptFrames[slot] = null; commandFrames[slot] = null; scriptData[slot] = null; 
  }

  /**
   * Loads the slot from data chunk slot + 92.
   */
  public static void loadEntry(int slot) {
    loadLevelData(slot, slot + 92);  }

  public static void loadLevelData(int slot, int dataIndex) {
    // The chunk is read between openResource and resetStream, and everything below works on the
    // returned bytes.
    openResource("/9");
    int chunk = dataIndex;
    byte[] data = readChunk(dataIndex);
    resetStream();
    byte[] bytes = data;
    int target = slot;
    totalCommands = 0;
    short pos = 1;
    // Header: byte 0 is the script count, then three bytes per script, a short kept in frameShorts
    // and a byte giving its command count. frameInts starts at 0; its bit 0 is the loop flag set
    // by startScript.
    frameTotal = bytes[0];
    frameShorts[target] = new short[frameTotal];
    frameBytes[target] = new byte[frameTotal];
    frameInts[target] = new int[frameTotal];
    for (int s = 0; s < frameTotal; s++) {
      frameShorts[target][s] = readShortAt(bytes, pos);
      short next = (short)(pos + 2);
      byte[] counts;
      counts = frameBytes[target];
      pos = (short)(next + 1);
      counts[s] = bytes[next];
      totalCommands += frameBytes[target][s];
      frameInts[target][s] = 0;
    }    commandStarts[target] = new short[totalCommands + 1];
    commandActive[target] = new boolean[totalCommands];
    commandCounters[target] = new int[totalCommands];
    commandTypes[target] = new byte[totalCommands];
    commandParams[target] = new byte[totalCommands];
    commandPointers[target] = new int[totalCommands];
    commandLoopStart[target] = new int[totalCommands];
    commandEnds[target] = new int[totalCommands];
    commandTargetX[target] = new int[totalCommands];
    commandTargetY[target] = new int[totalCommands];
    commandTargets[target] = new int[totalCommands];
    commandSpeedX[target] = new int[totalCommands];
    commandSpeedY[target] = new int[totalCommands];
    for (int s = 0; s < totalCommands; s++) {
      // -1 means no target id until startScript reads one.
      commandTargets[target][s] = -1;
    }
    commandFrames[target] = bytes;
    int cmd = 0;
    // Walk every command's keyframes to record where each command's data starts
    for (int scriptIndex = 0; scriptIndex < frameTotal; scriptIndex++) {
      for (int k = 0; k < frameBytes[target][scriptIndex]; k++) {
        // Each command is a type byte, for type 2 a parameter byte plus two more bytes, then a
        // short keyframe count. Each keyframe is a two-byte time, an op-count byte, then ops with
        // fixed operand sizes: 1 byte for 100 and 22, 2 for 101 and 102, 4 for 21, 23 and 24; any
        // other op has none.
        commandStarts[target][cmd] = pos;
        short after = (short)(pos + 1);
        byte type = bytes[pos];
        commandTypes[target][cmd] = type;
        if (type == 2) {
          commandParams[target][cmd] = bytes[after];
          after += 3;
        }
        short count = readShortAt(bytes, after);
        pos = (short)(after + 2);
        for (int m = 0; m < count; m++) {
          short stepStart = (short)(pos + 2);
          pos = (short)(stepStart + 1);
          byte opCount = bytes[stepStart];
          for (int n = 0; n < opCount; n++) {
            short opStart = pos;
            pos++;
            byte op;
            // Skip the operand bytes of each operation
            switch (op = bytes[opStart]) {
            case 100:
              pos++;
              break;
            case 101:
            case 102:
              pos += 2;
              break;
            case 21:
              pos += 4;
              break;
            case 22:
              pos++;
              break;
            case 23:
            case 24:
              pos += 4;
              break;
            }
          }
        }
        cmd++;
      }
    }
    // Sentinel entry: the end of the last command.
    commandStarts[target][totalCommands] = pos;
    // Same array as frameData, not a copy.
    scriptData[target] = frameData[target];
    scriptOffsets[target] = new short[100];
    scriptFrames[target] = new short[100];
    frameSizes[target] = 0;
    int f = 0;
    // Index the frame records: their offsets and their ids
    while (f < scriptData[target].length) {
      scriptOffsets[target][frameSizes[target]] = (short)f;
      // Record layout from offset r: size byte at r, kind short at r+1, id at r+3, x and y at r+5
      // and r+7, the shorts written by writeSpeedX and writeSpeedY at r+9 and r+11, more two-byte
      // fields after. Total length is 2 * size + 3, e.g. 11 bytes for size 4. The index holds up
      // to 100 records.
      int size = scriptData[target][f++] & 0xff;      f += 2;
      scriptFrames[target][frameSizes[target]] = readShortAt(scriptData[target], f);
      f += 2;      f += 4;      f += 2 * (size - 4);      f += 2;
      frameSizes[target]++;
    }
  }

  /**
   * Deactivates one command and forgets its target.
   */
  private static void resetTile(int slot, int index) {
    commandActive[slot][index] = false;
    commandTargets[slot][index] = -1;
  }

  /**
   * Arms every command of script scriptIndex: its first command index is the sum of earlier
   * scripts' counts, e.g. counts 3 and 2 put script 2's first command at 5. Each command gets
   * counter -1, its end offset and its first keyframe offset. An index not below scriptCount is
   * ignored.
   */
  static void startScript(int slot, int scriptIndex, boolean loop) {
    if (hasScriptAt(scriptIndex)) {
      activeScript[slot] = scriptIndex;
      int first = 0;
      for (int i = 0; i < scriptIndex; i++) first += frameBytes[slot][i];
      scriptBases[slot] = first;
      scriptLengths[slot] = frameBytes[slot][scriptIndex];
      for (int i = 0; i  < scriptLengths[slot]; i++) {
        int cmd = scriptBases[slot] + i;        int s = slot; resetTile(s, cmd); commandActive[s][cmd] = true;
        commandCounters[s][cmd] = -1;
        commandPointers[s][cmd] = -1;
        commandEnds[s][cmd] = commandStarts[s][cmd + 1];
        commandTargetX[s][cmd] = 0;
        commandTargetY[s][cmd] = 0;
        // For types 2 and 3 the short at start + 2 is the target record id and the first keyframe
        // begins two bytes later: a type 2 command at offset 40 reads its target at 42 and its
        // first keyframe at 46, while another type starts its keyframe at 44.
        int p = commandStarts[s][cmd] + 2;
        switch (commandTypes[s][cmd]) {
        case 2:
        case 3:
          short v1 = readShortAt(commandFrames[s], p);
          p += 2; commandTargets[s][cmd] = v1;
        }
        p += 2; commandLoopStart[s][cmd] = p;
      }
      // The loop bit is only ORed in here and only cleared by reloading the slot, so passing false
      // does not undo an earlier true.
      if (loop) {
        frameInts[slot][scriptIndex] |= 1;
      }
    }
  }

  /**
   * Stops the slot's script and deactivates its commands; scriptLengths and scriptBases keep their
   * values.
   */
  static void clearScript(int slot) {
    activeScript[slot] = -1;
    for (int i = 0; i < scriptLengths[slot]; i++) {
      resetTile(slot, scriptBases[slot] + i);
    }
  }

  /**
   * One tick of the slot's script. Each command with a pending keyframe bumps its counter; when
   * the counter equals the keyframe time, that keyframe's ops write into the target record, and
   * otherwise a type 2 command with parameter bit 0 set interpolates. When every command is
   * finished, the script restarts if its loop bit is set and is cleared if not.
   */
  static void runScript(int slot) {
    int scriptIndex;
    if ((scriptIndex = activeScript[slot]) >= 0 && hasScriptAt(scriptIndex)) {
      int s = slot; int advance = 1;
      for (int i = 0; i < scriptLengths[s]; i++) {
        int step = advance; int cmd = scriptBases[s] + i;
        int stillGoing; int sv = s;
        // A command out of range or past its last keyframe counts as finished.
        if (cmd >= commandLoopStart[sv].length || commandLoopStart[sv][cmd] == -1) {
          stillGoing = 1;
        }
        else { commandCounters[sv][cmd]++;
          // Keyframe times are absolute ticks since the script started, because the counter is not
          // reset between keyframes.
          short wait = readShortAt(commandFrames[sv], commandLoopStart[sv][cmd]);
        if (commandCounters[sv][cmd] == wait) {
          // Keyframe reached: apply its operations, then move on to the next keyframe
          int p = commandLoopStart[sv][cmd] + 2;
          int opCount = commandFrames[sv][p++] & 0xff;
          for (int k = 0; k < opCount; k++) {
            int op;
            switch (op = commandFrames[sv][p++] & 0xff) {
            case 21: {
              short x = readShortAt(commandFrames[sv], p);
              p += 2;
              short y = readShortAt(commandFrames[sv], p);
              p += 2;
              // The target record is looked up by id through findActorIndex for every op.
              writeCommandPair(sv, findActorIndex(sv, commandTargets[sv][cmd]), x, y);
              break;
            }
            case 22: {
              int value = commandFrames[sv][p++] & 0xff;
              // For kind 0 records applyCondition loads the stored byte into pendingValue; only
              // when that is not -1 is it replaced by the op value and written back.
              int idx = findActorIndex(sv, commandTargets[sv][cmd]);
              applyCondition(sv, idx);
              if (pendingValue != -1) {
                pendingValue = value;
                applyResult(sv, idx);
              }
              break;
            }
            case 101:
              speedX = readShortAt(commandFrames[sv], p);
              p += 2;
              writeSpeedX(sv, findActorIndex(sv, commandTargets[sv][cmd]));
              break;
            case 102:
              speedY = readShortAt(commandFrames[sv], p);
              p += 2;
              writeSpeedY(sv, findActorIndex(sv, commandTargets[sv][cmd]));
              break;
            case 23: {
              int bits = readIntAt(commandFrames[sv], p);
              p += 4;
              int idx = findActorIndex(sv, commandTargets[sv][cmd]);
              applyCondition(sv, idx);
              // The 0x800000 bit of the operand picks the flag: op 23 sets it when the bit is
              // clear, op 24 when it is set.
              interpActive = (bits & 0x800000) == 0;
              applyResult(sv, idx);
              break;
            }
            case 24: {
              int bits = readIntAt(commandFrames[sv], p);
              p += 4;
              int idx = findActorIndex(sv, commandTargets[sv][cmd]);
              applyCondition(sv, idx);
              interpActive = (bits & 0x800000) != 0;
              applyResult(sv, idx);
              break;
            }
            // Op 100 skips its operand and writes back the record's current flag and value, which
            // also hands the value to the matching actor through setFrame.
            case 100: {
              p++;
              int idx = findActorIndex(sv, commandTargets[sv][cmd]);
              applyCondition(sv, idx);
              applyResult(sv, idx);
              break;
            }
            }
          }          commandTargetX[sv][cmd] = 0;
          commandTargetY[sv][cmd] = 0;
          commandSpeedX[sv][cmd] = 0;
          commandSpeedY[sv][cmd] = 0;
          commandPointers[sv][cmd] = commandLoopStart[sv][cmd];
          // p now sits just past this keyframe's ops, so reaching the command's end offset means
          // no keyframe follows.
          if (p >= commandEnds[sv][cmd]) {
            commandLoopStart[sv][cmd] = -1;
          } else {
            commandLoopStart[sv][cmd] = p;
            switch (commandTypes[sv][cmd]) {
            case 2:
              // Remember the current values as the start of the interpolation
              byte count = commandFrames[sv][p + 2];
              int q = p + 2;
              for (int k = 0; k < count; k++) {
                int op;
                switch (op = commandFrames[sv][++q] & 0xff) {
                case 21:
                  int idx = findActorIndex(sv, commandTargets[sv][cmd]); int owner = sv;
                  int at = (int) scriptOffsets[owner][idx];
                  // Current x and y of the target record, read from r+5 and r+7.
                  at += 5;          interpTargetX = readShortAt(scriptData[owner], at);
                  at += 2;          interpTargetY = readShortAt(scriptData[owner], at);
                  commandTargetX[sv][cmd] = interpTargetX;
                  commandTargetY[sv][cmd] = interpTargetY;
                  q += 2;                   q += 2;
                  break;
                case 22:
                  int value = commandFrames[sv][q++] & 0xff;
                  applyCondition(sv, findActorIndex(sv, commandTargets[sv][cmd]));
                  pendingValue = value;
                  break;
                case 101:
                  idx = findActorIndex(sv, commandTargets[sv][cmd]); owner = sv;
                  at = (int) scriptOffsets[owner][idx];
                  // Start speeds come from r+9 and r+11, the fields writeSpeedX and writeSpeedY
                  // write.
                  at++;                   at += 2;                   at += 6;                   speedX = readShortAt(scriptData[owner], at);
                  commandSpeedX[sv][cmd] = speedX;
                  q += 2;
                  break;
                case 102:
                  idx = findActorIndex(sv, commandTargets[sv][cmd]); owner = sv;
                  at = (int) scriptOffsets[owner][idx];
                  at++;                   at += 2;                   at += 6;                   at += 2;                   speedY = readShortAt(scriptData[owner], at);
                  commandSpeedY[sv][cmd] = speedY;
                  q += 2;
                  break;                case 23:
                  int bits = readIntAt(commandFrames[sv], q);
                  q += 4;
                  idx = findActorIndex(sv, commandTargets[sv][cmd]);
                  applyCondition(sv, idx);
                  interpActive = (bits & 0x800000) == 0;
                  applyResult(sv, idx);
                  break;
                case 24:
                  bits = readIntAt(commandFrames[sv], q);
                  q += 4;
                  idx = findActorIndex(sv, commandTargets[sv][cmd]);
                  applyCondition(sv, idx);
                  interpActive = (bits & 0x800000) != 0;
                  applyResult(sv, idx);
                  break;
                case 100:
                  q++;
                  idx = findActorIndex(sv, commandTargets[sv][cmd]);
                  applyCondition(sv, idx);
                  applyResult(sv, idx);
                  break;                }
              }              break;
            }
          }
        }
                 else if ((commandParams[sv][cmd] & 1) != 0 && commandTypes[sv][cmd] == 2) {
          // Between keyframes: interpolate linearly towards the next keyframe
          int time = (int) commandCounters[sv][cmd]; short start = readShortAt(commandFrames[sv], (int) commandPointers[sv][cmd]);
          short end = readShortAt(commandFrames[sv], (int) commandLoopStart[sv][cmd]); int p = (int) commandLoopStart[sv][cmd] + 2;
          int opCount = commandFrames[sv][p++] & 0xff;
          for (int k = 0; k < opCount; k++) {
            int op;
            switch (op = commandFrames[sv][p++] & 0xff) {
            case 21:
              short x = readShortAt(commandFrames[sv], (int) commandLoopStart[sv][cmd] + 4);
              short y = readShortAt(commandFrames[sv], (int) commandLoopStart[sv][cmd] + 6);
              int ix = (int) commandTargetX[sv][cmd] + ((int)(x - commandTargetX[sv][cmd]) * (time - start)) / (end - start);
              int iy = (int) commandTargetY[sv][cmd] + ((int)(y - commandTargetY[sv][cmd]) * (time - start)) / (end - start);
              writeCommandPair(sv, findActorIndex(sv, commandTargets[sv][cmd]), ix, iy);
              p += 4;
              break;
            case 101:
              x = readShortAt(commandFrames[sv], (int) commandLoopStart[sv][cmd] + 9);
              speedX = ix = (int) commandSpeedX[sv][cmd] + ((int)(x - commandSpeedX[sv][cmd]) * (time - start)) / (end - start);
              writeSpeedX(sv, findActorIndex(sv, commandTargets[sv][cmd]));
              break;
            case 102:
              x = readShortAt(commandFrames[sv], (int) commandLoopStart[sv][cmd] + 9);
              speedY = ix = (int) commandSpeedY[sv][cmd] + ((int)(x - commandSpeedY[sv][cmd]) * (time - start)) / (end - start);
              writeSpeedY(sv, findActorIndex(sv, commandTargets[sv][cmd]));
              break;            }
          }
        }
        stillGoing = 0;
        }
        // advance drops to 0 as soon as one command is still running.
        advance = step & stillGoing;
      }
      // A looping script is re-armed from the start with counters back at -1; otherwise the slot
      // goes idle.
      if (advance != 0) {
        if ((frameInts[slot][scriptIndex] & 1) != 0) {
          startScript(slot, scriptIndex, true);
        } else {
          clearScript(slot);
        }
      }
    }
  }

  /**
   * Compares with scriptCount from the most recent load, whichever slot that was.
   */
  private static boolean hasScriptAt(int index) {
    if (frameTotal > index) {
      return true;
    }
    return false;
  }

  /**
   * Writes x and y as little-endian shorts at r+5 and r+7 of record idx.
   */
  private static void writeCommandPair(int slot, int idx, int x, int y) {
    int at = (int) scriptOffsets[slot][idx];    at += 5;
    writeShortAt(scriptData[slot], at, (short)x);
    at += 2;
    writeShortAt(scriptData[slot], at, (short)y);
  }

  /**
   * For records whose kind short at r+1 is 0, loads flagValue from the byte at r+13 and
   * pendingValue from the byte at r+17; other kinds leave both unchanged.
   */
  private static void applyCondition(int slot, int idx) {
    int at = (int) scriptOffsets[slot][idx];
    at++;    short kind = readShortAt(scriptData[slot], at);
    at += 2;    at += 6;    switch (kind) {
    case 0:
      interpActive = scriptData[slot][at + 4] != 0;
          pendingValue = scriptData[slot][at + 8];
      break;
    }
  }

  /**
   * Stores speedX at r+9.
   */
  private static void writeSpeedX(int slot, int idx) {
    int at = (int) scriptOffsets[slot][idx];
    at++;    at += 2;    at += 6;    writeShortAt(scriptData[slot], at, (short)speedX);
  }

  /**
   * Stores speedY at r+11.
   */
  private static void writeSpeedY(int slot, int idx) {
    int at = (int) scriptOffsets[slot][idx];
    at++;    at += 2;    at += 6;    at += 2;    writeShortAt(scriptData[slot], at, (short)speedY);
  }

  /**
   * For kind 0 records, stores flagValue as 0 or 1 at r+13; when findSlot finds an actor for the
   * record id at r+3, that actor gets setFrame(pendingValue, -1, true) and the value is kept at
   * r+17. Other kinds are left untouched.
   */
  private static void applyResult(int slot, int idx) {
    int at = (int) scriptOffsets[slot][idx];
    at++;    short kind = readShortAt(scriptData[slot], at);
    at += 2;    short target = readShortAt(scriptData[slot], at);
    at += 6;    switch (kind) {
    case 0:
      scriptData[slot][at + 4] = (byte)(interpActive ? 1 : 0);
      int found;
      if ((found = findSlot(slot, target)) != -1) {
        actorPool[found].setAnimation(pendingValue, -1, true);
        scriptData[slot][at + 8] = (byte)(pendingValue);
      }
      break;
    }
  }

  /**
   * Linear search of the slot's record ids; returns -1 when no record has that id.
   */
  private static int findActorIndex(int slot, int command) {
    for (int i = 0; i < frameSizes[slot]; i++) {
      if (scriptFrames[slot][i] == command) {
        return i;
      }
    }
    return -1;
  }

  // Little-endian 16-bit write
  private static int writeShortAt(byte[] bytes, int at, short value) {
    // Returns the offset after the two bytes, e.g. writing 0x1234 at 8 stores 0x34 at 8, 0x12 at 9
    // and returns 10.
    bytes[at++] = (byte)(value);
    bytes[at++] = (byte)(value >>> 8);
    return at;
  }

  // Little-endian 16-bit read
  private static short readShortAt(byte[] bytes, int at) {
    // Both bytes are masked so neither is sign-extended; the cast to short makes bytes 0xFF, 0xFF
    // read as -1.
    return (short)(bytes[at++] & 0xff | (bytes[at] & 0xff) << 8);
  }

  private static int readIntAt(byte[] bytes, int at) {
    return bytes[at++] & 0xff | (bytes[at++] & 0xff) << 8 | (bytes[at++] & 0xff) << 16 | (bytes[at] & 0xff) << 24;
  }

  /**
   * True when no scripts are loaded, slot lies beyond the tables, or the slot runs no script.
   */
  public static boolean isSlotFree(int slot) {
    if (frameTotal == 0 || activeScript.length - 1 < slot || activeScript[slot] == -1) {      return true;
    }
    return false;
  }

  public final void hideNotify() {
    pauseGame();
  }

  /**
   * Called when the canvas is shown again; delegates to readShort.
   */
  public final void showNotify() {
    onTick();
  }

  /**
   * Keeps the new canvas size.
   */
  public final void sizeChanged(int width, int height) {
    canvasWidth = width;
    canvasHeight = height;
  }

  /**
   * Switches to full-screen mode and makes this canvas current if the display shows something
   * else.
   */
  private void enterFullScreen() {
    ((Canvas) this).setFullScreenMode(true);
    if (display != null && display.getCurrent() != this) display.setCurrent(this);  }

  /**
   * Ends the run loop after its current pass.
   */
  protected static final void stopRunning() {
    frameIndex = -1;
  }

  /**
   * Frame thread: while firstFrame is false each pass repaints and waits out the rest of
   * frameDelay; while it is true the pass only yields. Any exception or stopRunning ends the loop,
   * after which the key and menu buffers are dropped and notifyDestroyed is called.
   */
  public final void run() {
    try {
      enterFullScreen(); canvasReady = false;
      while (frameIndex >= 0) {
        if (!firstFrame) {
          ((Canvas) this).repaint();
          ((Canvas) this).serviceRepaints();
          // Taking the minimum keeps lastFrameTime from lying in the future if the clock goes
          // backwards, so the wait cannot stall.
          readyFlag = false; long now = System.currentTimeMillis(); lastFrameTime = java.lang.Math.min((long)lastFrameTime, (long)now);
          // Wait until the frame delay has passed
          while (now - lastFrameTime < frameDelay) {
            Thread.yield();
            now = System.currentTimeMillis(); lastFrameTime = java.lang.Math.min((long)lastFrameTime, (long)now);
          }
          // With frameDelay at 40 ms this limits the loop to about 25 frames a second.
          lastFrameTime = System.currentTimeMillis();        } else {
          lastFrameTime = java.lang.Math.min((long)lastFrameTime, (long)System.currentTimeMillis());
          Thread.yield();
        }
      }    } catch(Exception e) {
      frameIndex = -1;
    }
    soundData = null; musicData = null; blocks = null;
    System.gc();
    midlet.notifyDestroyed();
  }

  /**
   * Per-frame update: ages key states, counts down shakeTimer, measures the tick and runs
   * updateTurn with graphics pointing at this paint's Graphics.
   */
  public final void paint(Graphics graphics) {
    Graphics gfx = graphics;     GameState self = this;    clipGraphics = gfx;
    long elapsed = System.currentTimeMillis() - lastPaint; lastPaint = System.currentTimeMillis();
    // A long gap between paints is treated like the canvas being hidden and shown again
    if (elapsed > 3000) {
      if (lastPaint != 0L) {
        // The same calls hideNotify and showNotify make, in that order.
        self.pauseGame();
        self.onTick();
      }
    }
    if (firstFrame || canvasReady) {
      return;
    } else {
      // Key aging: a released key (negative) returns to 0 and a held key counts up to 126. Keys at
      // index 18 and above are negated right after counting, so they read positive for one paint:
      // a press sets 1, this paint copies 1 and stores -2, the next copies -2 and stores 0.
      canvasReady = true;      for (int i = 0; i < bufferSize; i++) {
        soundData[i] = musicData[i];
        if (musicData[i] != 0) { if (musicData[i] < 0) { musicData[i] = 0;
        } else if (musicData[i] < 126) { musicData[i]++; if (i >= 18) { int idx; musicData[idx = i] = (byte)(-musicData[idx]); } }
        }
      }
      // A key pressed since the last paint reads 1: the end of a deal (GameHelper.updateState) waits for one.
      anyKeyPressed = false; for (int i = 0; i < bufferSize; i++) { if (soundData[i] == 1) anyKeyPressed = true; }
      // shakeTimer is lowered by the previous tick's animTick, before animTick is remeasured;
      // toggleSound runs on every paint while it is positive.
      if (soundLoop > 0) { if (soundLoop != Integer.MAX_VALUE) { soundLoop = soundLoop - animTick;
      }
      // Clamping means a long pause advances tickCount by at most one second.
      clearFlags(); }      if ((animTick = (int)((frameNow = System.currentTimeMillis()) - frameStartTime)) < 0) animTick= 0; if (animTick > 1000) animTick = 1000; frameStartTime = frameNow; tickCount += animTick; frameCount++;
      try {
        // Graphics is exposed only during updateTurn; an exception there stops the run loop.
        GameState.graphics = bufferGraphics = gfx;
        applyGameMode();
      } catch(Exception e) {
        frameIndex = -1;
      }
      canvasReady = false; clipGraphics = null;
    }
  }

  /**
   * Non-null only while paint is running.
   */
  public static final Graphics getClipGraphics() {    return clipGraphics;
  }

  /**
   * Counts a press once: a key already held is ignored, and one still marked released is reset
   * first, so keyStates becomes 1.
   */
  protected final void keyPressed(int keyCode) {
    byte keyIndex = lookupByte(keyCode);
    if (musicData == null) return;
    if (musicData[keyIndex] > 0) {
      return;
    }
    if (musicData[keyIndex] < 0) musicData[keyIndex] = 0;
    if (musicData[keyIndex] < 126) musicData[keyIndex]++;
  }

  /**
   * Negates a held count to mark the release; the next paint clears it.
   */
  protected final void keyReleased(int keyCode) {
    byte keyIndex = lookupByte(keyCode);
    if (musicData == null) return;
    if (musicData[keyIndex] > 0) { musicData[keyIndex] = (byte)(-musicData[keyIndex]); }
  }

    /* ---- from GameState.12.java ----
     * Serves a game canvas with static key-state queries, integer math helpers, a segmented resource
     * reader with a range decoder, and drawing wrappers. Resource reading keeps state between calls:
     * openResource reads the header and segment 0's offset table. seekChunk maps a chunk index to a
     * segment, then reopens or skips the stream until readCount equals the chunk's start offset.
     * readChunk or readObject then consume the chunk, decoding it when its header byte marks it
     * compressed. Drawing calls go to a Graphics, or to Icon's software pixel routines and clip fields
     * whenever Icon.pixels is non-null. Nothing is synchronized, although all of this state is static
     * and shared.
     */

  /**
   * imageCache is checked first and fallbackCache second. The result is 0 when imageCache is null.
   */
  private static byte lookupByte(int key)
  {
    Integer boxed = new Integer(key);
    if (imageCache == null)
      return 0;
    Integer first;
    if ((first = (Integer)imageCache.get(boxed)) != null)
      return (byte)first.byteValue();
    Integer second;
    if ((second = (Integer)soundCache.get(boxed)) != null)
      return (byte)second.byteValue();
    return 0;
  }

  static void clearFlags()
  {
    // Both arrays must exist before anything is cleared. If either is null, the call does nothing.
    if ((soundData != null) && (musicData != null))
      for (int i = 0; i < bufferSize; i++)
      {
        soundData[i] = 0;
        musicData[i] = 0;
      }
  }

  public static boolean isKeyDown(int key)
  {
    if (soundData[key] > 0)
      return true;
    return false;
  }

  public static boolean isKeyJustPressed(int key)
  {
    if (soundData[key] == 1)
      return true;
    return false;
  }

  /** A released key reads negative for one paint. */
  public static boolean isKeyReleased(int key)
  {
    if (soundData[key] < 0)
      return true;
    return false;
  }

  /**
   * Only slot 5 of keyHeldA is examined, for a negative value.
   */
  public static boolean gameInitStep2(int key)
  {
    if (soundData[5] < 0)
      return true;
    return false;
  }

  static void loadTable(String name, int offset, int count)
  {
    // Chunk 1 is read and discarded, and chunk 2 must deserialize to an int[]. Closing the stream
    // afterwards means the next openResource of the same name reads from the start of the file.
    openResource(name);
    readObject(1);
    lookupTable = (int[]) readObject(2);
    resetStream();
  }

  /**
   * Gives a value in [min, max). For example, min 3, max 7 and nextInt 10 give 3 + 10 % 4 = 5.
   * Equal bounds return max.
   */
  static int randomRange(int min, int max)
  {
    if (max != min)
    {
      int value;
      if ((value = random.nextInt()) < 0)
        value = -value;
      return min + value % (max - min);
    }
    return max;
  }

  // Looks the value up in the table, scaled to the table's range by its magnitude
  static int scaledLookup(int value)
  {
    // Every positive branch indexes the table with a value from 64 to 255, and values below 256
    // index it directly, so the table needs 256 entries. Each two-bit rise in magnitude moves the
    // result shift by one. For example, 5000 takes lookupTable[78] >> 1. Negative input gives 0.
    if (value >= 65536)
    {
      if (value >= 16777216)
      {
        if (value >= 268435456)
        {
          if (value >= 1073741824)
            return lookupTable[(value >> 24)] << 8;
          return lookupTable[(value >> 22)] << 7;
        }
        if (value >= 67108864)
          return lookupTable[(value >> 20)] << 6;
        return lookupTable[(value >> 18)] << 5;
      }
      if (value >= 1048576)
      {
        if (value >= 4194304)
          return lookupTable[(value >> 16)] << 4;
        return lookupTable[(value >> 14)] << 3;
      }
      if (value >= 262144)
        return lookupTable[(value >> 12)] << 2;
      return lookupTable[(value >> 10)] << 1;
    }
    if (value >= 256)
    {
      if (value >= 4096)
      {
        if (value >= 16384)
          return lookupTable[(value >> 8)];
        return lookupTable[(value >> 6)] >> 1;
      }
      if (value >= 1024)
        return lookupTable[(value >> 4)] >> 2;
      return lookupTable[(value >> 2)] >> 3;
    }
    if (value >= 0)
      return lookupTable[value] >> 4;
    return 0;
  }

  /**
   * Edges are inclusive, so boxes that only touch count as overlapping. For example, ax2 = 10 and
   * bx1 = 10 gives true.
   */
  static final boolean overlaps(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2)
  {
    if (ax2 < bx1)
      return false;
    if (ax1 > bx2)
      return false;
    if (ay2 < by1)
      return false;
    if (ay1 > by2)
      return false;
    return true;
  }

  private static int computeScaleStep(int a, int b)
  {
    // Gives a * 256 / b rounded to the nearest integer. For example, a 3 and b 4 give (1536 / 4 +
    // 1) >> 1 = 192. b must be nonzero.
    return (int)(((long)a << 8 << 1) / b + 1L) >> 1;
  }

  static final int abs(int value)
  {
    return Math.abs(value);
  }

  // Compressed chunks are range-decoded (LZMA-style) into a new array
  private static byte[] readChunk(int index)
  {
    // seekChunk has already consumed the chunk's type byte, so length covers only the payload.
    int length = seekChunk(index);
    byte[] result = null;
    if (compressed)
    {
      try
      {
        InputStream source = resourceStream;
        InputStream stream = source;
        byte[] buffer = new byte[length + 1];
        readFully(stream, buffer, 0, length);
        int unpackedSize = 0;
        // Bytes 5 to 8 of the header hold the unpacked size, little-endian.
        for (int k = 0; k < 4; k++)
          unpackedSize += ((buffer[(k + 5)] & 0xFF) << (k << 3));
        int props;
        // The property byte splits into three values. For example, 93 gives lc 2, lp 0 and pb 3.
        // That makes posMask 3, the literal context the top 3 bits of prevByte, and numProbs 1846
        // + (768 << 3) = 7990.
        int lc = (props = buffer[0] & 0xFF) / 45;
        int lpPb;
        int lp = (lpPb = props % 45) / 9;
        int pb = lpPb % 9;
        int numProbs = 1846 + (768 << pb + lp);
        outputBuffer = new byte[unpackedSize];
        probabilities = new short[numProbs];
        int outLimit = unpackedSize;
        byte[] bufferRef = buffer;
        int lcRef = lc;
        int lpRef = lp;
        int pbRef = pb;
        int tableSize = numProbs << 1;
        int probsNeeded = 1846 + (768 << pbRef + lpRef);
        short[] probs = probabilities;
        int state = 0; int matchFlag = 0; int prevByte = 0; int rep0 = 1; int rep1 = 1; int rep2 = 1; int rep3 = 1;
        int outPos = 0;
        int posMask = (1 << lcRef) - 1;
        int lpMask = (1 << lpRef) - 1;
        if (tableSize >= probsNeeded << 1)
        {
          // 1024 is half of the 2048 scale that decodeBit uses, so every bit starts at even odds.
          for (int p = 0; p < probsNeeded; p++)
            probs[p] = 1024;
          int length2 = bufferRef.length;
          byte[] bufCopy = bufferRef;
          dictionary = bufferRef;
          inputLength = length2;
          // The compressed stream starts after the 13-byte header, and five bytes prime the code
          // register.
          inputPos = 13;
          rangeCode = 0L;
          rangeLow = 4294967295L;
          bufCopy[(inputLength - 1)] = -1;
          for (int k = 0; k < 5; k++)
            rangeCode = rangeCode << 8 | dictionary[(inputPos++)] & 0xFF;
          while (outPos < outLimit)
          {
            int posState = outPos & posMask;
            // This bit, indexed by state and position, chooses between a literal and a match.
            if (decodeBit(0 + (state << 4) + posState) == 0)
            {
              int base = 1846 + 768 * (((outPos & lpMask) << pb) + ((prevByte & 0xFF) >> 8 - pb));
              // After a literal, the state moves back toward the literal states: 0 to 3 become 0,
              // 4 to 9 drop by 3, and higher states drop by 6.
              if (state < 4)
                state = 0;
              else if (state < 10)
                state -= 3;
              else
                state -= 6;
              // For the literal right after a match, bits of the byte at distance rep0 serve as
              // context. Decoding falls back to the plain bit tree at the first bit that differs.
              if (matchFlag != 0)
              {
                byte matchByte = outputBuffer[(outPos - rep0)];
                int symbol2 = 1;
                do
                {
                  int matchBit = matchByte >> 7 & 0x1;
                  matchByte <<= 1;
                  int bit = decodeBit(base + (matchBit + 1 << 8) + symbol2);
                  symbol2 = symbol2 << 1 | bit;
                  if (matchBit != bit)
                  {
                    for (; symbol2 < 256; symbol2 = symbol2 << 1 | decodeBit(base + symbol2));
                    break;
                  }
                }
                while (symbol2 < 256);
                prevByte = symbol2 & 0xFF;
                matchFlag = 0;
              }
              else
              {
                int symbol2 = 1;
                while ((symbol2 = symbol2 << 1 | decodeBit(base + symbol2)) < 256);
                prevByte = symbol2 & 0xFF;
              }
              outputBuffer[(outPos++)] = (byte)prevByte;
            }
            else
            {
              matchFlag = 1;
              int len;
              // A 1 here means a repeated distance. A 0 means a new distance follows.
              if (decodeBit(state + 192) == 1)
              {
                if (decodeBit(state + 204) == 0)
                {
                  // A 0 here copies one byte from rep0 and decodes no length.
                  if (decodeBit(240 + (state << 4) + posState) == 0)
                  {
                    state = state < 7 ? 9 : 11;
                    prevByte = outputBuffer[(outPos - rep0)] & 0xFF;
                    outputBuffer[(outPos++)] = (byte)prevByte;
                    continue;
                  }
                }
                else
                {
                  // The chosen older distance moves to rep0, and the distances in front of it
                  // shift down one place.
                  int tmp;
                  if (decodeBit(state + 216) == 0)
                  {
                    tmp = rep1;
                  }
                  else
                  {
                    if (decodeBit(state + 228) == 0)
                    {
                      tmp = rep2;
                    }
                    else
                    {
                      tmp = rep3;
                      rep3 = rep2;
                    }
                    rep2 = rep1;
                  }
                  rep1 = rep0;
                  rep0 = tmp;
                }
                len = decodeLength(1332, posState);
                state = state < 7 ? 8 : 11;
              }
              else
              {
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                state = state < 7 ? 7 : 10;
                len = decodeLength(818, posState);
                int dist;
                // The 6-bit slot tree is picked by the length, capped at 3. Slots below 4 are the
                // distance itself.
                if ((dist = decodeBits(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4)
                {
                  int slotBits = (dist >> 1) - 1;
                  // For example, slot 9 gives slotBits 3 and base2 (2 | 1) << 3 = 24. Three
                  // reverse-coded bits then give a distance from 24 to 31.
                  int base2 = (0x2 | dist & 0x1) << slotBits;
                  if (dist < 14)
                  {
                    rep0 = base2 + decodeReverse(base2 + 688 - dist - 1, slotBits);
                  }
                  else
                  {
                    // Large slots decode slotBits - 4 bits at fixed even odds on local copies of
                    // range and code. The last four bits are reverse-coded with probabilities from
                    // index 802.
                    int extra = slotBits - 4;
                    long rangeCopy = rangeLow;
                    long codeCopy = rangeCode;
                    int direct = 0;
                    for (int i4 = extra; i4 > 0; i4--)
                    {
                      rangeCopy >>= 1;
                      direct <<= 1;
                      if (codeCopy >= rangeCopy)
                      {
                        codeCopy -= rangeCopy;
                        direct |= 1;
                      }
                      if (rangeCopy < 16777216L)
                      {
                        rangeCopy <<= 8;
                        codeCopy = codeCopy << 8 | dictionary[(inputPos++)] & 0xFF;
                      }
                    }
                    rangeLow = rangeCopy;
                    rangeCode = codeCopy;
                    int tail;
                    rep0 = (tail = base2 + (direct << 4)) + decodeReverse(802, 4);
                  }
                }
                else
                {
                  rep0 = dist;
                }
                // Stored distances are one less than the real back offset.
                rep0++;
              }
              // The shortest match copies 2 bytes. The copy also stops at outLimit, so output
              // never exceeds the declared size.
              len += 2;
              do
              {
                prevByte = outputBuffer[(outPos - rep0)] & 0xFF;
                outputBuffer[(outPos++)] = (byte)prevByte;
              }
              while ((--len > 0) && (outPos < outLimit));
            }
          }
        }
        probabilities = null;
        dictionary = null;
        System.gc();
        // Any exception is discarded, which leaves result null.
        readCount += length;
        result = outputBuffer;
        outputBuffer = null;
      }
      catch (Exception e)
      {
      }
    }
    else
    {
      // An uncompressed chunk is read straight from the stream into an array of exactly its
      // length.
      readFully(result = new byte[length], 0, result.length);
    }
    return result;
  }

  private static void readWordTable()
  {
    int i;
    // The segment holds this many chunks, and the table gets one more entry so that every chunk
    // length is the difference of two neighbouring entries. Each entry is a 32-bit little-endian
    // offset.
    if (segmentIndex == segmentCount - 1)
      i = segmentEnd - segmentTable[segmentIndex];
    else
      i = segmentTable[(segmentIndex + 1)] - segmentTable[segmentIndex];
    wordTable = new int[i + 1];
    for (int i2 = 0; i2 < i + 1; i2++)
      wordTable[i2] = (readByte() & 0xFF | (readByte() & 0xFF) << 8 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24);
  }

  static final void openResource(String name)
  {
    String path = name;
    sourceType = 1;
    int count = 0;
    Object cached = null;
    String requested = path;
    // The resource is reopened only when the name differs from the current one. Callers clear
    // encodingName to force a reread.
    if ((encodingName == null) || (requested == null) || (requested.compareTo(encodingName) != 0))
    {
      resetStream();
      encodingName = requested;
      resourceData = null;
      dataPos = 0;
      resourceStream = openStream(encodingName);
      // The header holds the end index, the segment count and each segment's first chunk index,
      // all as 16-bit little-endian values, followed by segment 0's offset table.
      segmentEnd = (short)readShort();
      segmentCount = (short)readShort();
      segmentTable = new short[segmentCount];
      for (int k = 0; k < segmentCount; k++)
        segmentTable[k] = (short)readShort();
      segmentIndex = 0;
      readWordTable();
    }
  }

  private static InputStream openStream(String name)
  {
    InputStream stream = null;
    // Type 3 reads from resourceData starting at dataPos, and type 1 loads a class resource. Type
    // 2 leaves the stream null.
    if (sourceType == 3)
      stream = new ByteArrayInputStream(resourceData, dataPos, resourceData.length - dataPos);
    else if (sourceType != 2)
      if (sourceType == 1)
      {
        InputStream resourceAsStream;
        stream = resourceAsStream = "".getClass().getResourceAsStream(name);
      }
    return stream;
  }

  static final void resetStream()
  {
    closeInput();
    // Closing the stream zeroes readCount. resourceData is released only for the in-memory type 3.
    if (sourceType == 3)
      resourceData = null;
    System.gc();
  }

  private static final void closeInput()
  {
    if (resourceStream != null)
    {
      try
      {
        resourceStream.close();
      }
      catch (Exception e)
      {
      }
      resourceStream = null;
    }
    readCount = 0;
  }

  // Positions the stream at the chunk and returns its length without the header byte
  private static int seekChunk(int index)
  {
    int i2;
    // Picks the last segment whose first index is at most the requested index. For example, starts
    // {0, 40, 90} and index 50 select segment 1, which is read from name + ".1" at table position
    // 10.
    for (i2 = segmentCount - 1; (i2 >= 0) && (segmentTable[i2] > index); i2--);
    if (segmentIndex != i2)
    {
      segmentIndex = i2;
      resetStream();
      // Segment 0 lives in the base file, so it is reread through openResource together with its
      // header.
      if (segmentIndex == 0)
      {
        String name = encodingName;
        encodingName = null;
        openResource(name);
      }
      else
      {
        resourceStream = openStream(new StringBuffer().append(encodingName).append(".").append(segmentIndex).toString());
        readWordTable();
      }
    }
    else if (resourceStream == null)
    {
      if (segmentIndex == 0)
      {
        String name = encodingName;
        encodingName = null;
        openResource(name);
      }
      else
      {
        resourceStream = openStream(new StringBuffer().append(encodingName).append(".").append(segmentIndex).toString());
      }
    }
    int offset = index - segmentTable[segmentIndex];
    int start = wordTable[offset];
    int length = wordTable[(offset + 1)] - wordTable[offset];
    int skip = start;
    // The stream only moves forward. If readCount is already past the chunk start, the file is
    // reopened and skipped from its beginning.
    if (readCount != skip)
    {
      if (readCount > skip)
      {
        closeInput();
        if (segmentIndex == 0)
          resourceStream = openStream(encodingName);
        else
          resourceStream = openStream(new StringBuffer().append(encodingName).append(".").append(segmentIndex).toString());
      }
      else
      {
        skip -= readCount;
      }
      skipBytes(skip);
    }
    compressed = false;
    // The first byte of a non-empty chunk is its type byte, and values of 127 or more mark it
    // compressed.
    if (length > 0)
    {
      setLastByte(readByte() & 0xFF);
      length--;
    }
    return (int)length;
  }

  private static void setLastByte(int value)
  {
    lastByte = value;
    if (value >= 127)
    {
      lastByte -= 127;
      compressed = true;
    }
  }

  static final byte[] getChunk(int index)
  {
    return readChunk(index);
  }

  private static void skipBytes(int count)
  {
    if (count == 0)
      return;
    // Type 3 streams use skip() and add the whole count up front. Other streams read into a shared
    // 256-byte buffer, and readFully counts those reads.
    if (sourceType == 3)
    {
      readCount += count;
      try
      {
        for (; count > 0; count = (int)(count - resourceStream.skip(count)));
        return;
      }
      catch (Exception e)
      {
        return;
      }
    }
    if (inputBuffer == null)
      inputBuffer = new byte[256];
    for (; count > 256; count -= 256)
      readFully(inputBuffer, 0, 256);
    if (count > 0)
      readFully(inputBuffer, 0, count);
  }

  private static int readByte()
  {
    int value = 0;
    try
    {
      // Returns -1 at end of stream. If the read throws, 0 is returned, and readCount still
      // advances.
      value = resourceStream.read();
    }
    catch (Exception e)
    {
    }
    readCount += 1;
    return (int)value;
  }

  private static int readShort()
  {
    // Little-endian: bytes 0x34 then 0x12 give 0x1234.
    return (int)(readByte() & 0xFF | (readByte() & 0xFF) << 8);
  }

  private static int readFully(byte[] buffer, int start, int count)
  {
    int offset = 0;
    int remaining = count;
    try
    {
      while (remaining > 0)
      {
        int read = resourceStream.read(buffer, offset, remaining);
        if (read < 0)
          break;
        remaining -= read;
        offset += read;
      }
    }
    catch (Exception e)
    {
    }
    // The requested count is added even after a short read, so readCount follows the offset table
    // rather than the bytes actually received.
    readCount += count;
    return count;
  }

  static final Object readObject(int index)
  {
    int key = index;
    seekChunk(index);
    bytesRead = 0;
    Object o;
    // readChunk seeks again, which reopens the segment and skips, because readCount is already
    // past the chunk start.
    if (compressed)
    {
      int chunkIndex = key;
      byte[] bs = readChunk(key);
      ByteArrayInputStream stream;
      o = readObject(stream = new ByteArrayInputStream(bs));
    }
    else
    {
      o = readObject(resourceStream);
      readCount += bytesRead;
    }
    return o;
  }

  static String getString(int index)
  {
    // An index past the end, or failed UTF-8 decoding, gives an empty string.
    if (index >= blocks.length)
      return "";
    try
    {
      return new String(blocks[index], "UTF-8");
    }
    catch (Exception e)
    {
    }
    return "";
  }

  private static int decodeBit(int index)
  {
    // probabilities[index] is the chance of a 0 in 2048ths. For example, 1024 with a full range
    // splits it at about half.
    long bound = (rangeLow >> 11) * probabilities[index];
    if (rangeCode < bound)
    {
      rangeLow = bound;
      // Each decision moves the probability 1/32 of the way toward the decoded bit. When range
      // drops below 2^24, another input byte is shifted in.
      probabilities[index] += ((2048 - probabilities[index] >> 5));
      if (rangeLow < 16777216L)
      {
        rangeCode = (rangeCode << 8 | dictionary[(inputPos++)] & 0xFF);
        rangeLow <<= 8;
      }
      return 0;
    }
    rangeLow -= bound;
    rangeCode -= bound;
    probabilities[index] -= (probabilities[index] >> 5);
    if (rangeLow < 16777216L)
    {
      rangeCode = (rangeCode << 8 | dictionary[(inputPos++)] & 0xFF);
      rangeLow <<= 8;
    }
    return 1;
  }

  private static int decodeBits(int base, int count)
  {
    // Bit-tree decoding: a leading 1 walks the tree and is removed at the end. For example, 3 bits
    // 1, 0, 1 give 13 - 8 = 5.
    int value = 1;
    for (int k = count; k > 0; k--)
      value = (value << 1) + decodeBit(base + value);
    return value - (1 << count);
  }

  private static int decodeLength(int base, int posState)
  {
    // Two choice bits select lengths 0 to 7 or 8 to 15 from trees for each position state, or 16
    // to 271 from one shared 8-bit tree.
    if (decodeBit(base) == 0)
      return decodeBits(base + 2 + (posState << 3), 3);
    if (decodeBit(base + 1) == 0)
      return 8 + decodeBits(base + 130 + (posState << 3), 3);
    return 16 + decodeBits(base + 258, 8);
  }

  private static int decodeReverse(int base, int count)
  {
    // The least significant bit comes first. For example, bits 1, 1, 0 give 3.
    int m = 1; int result = 0;
    for (int k = 0; k < count; k++)
    {
      int bit = decodeBit(base + m);
      m = (m << 1) + bit;
      result |= bit << k;
    }
    return (int)(int)result;
  }

  static final void setGraphics(Graphics g)
  {
    // A null argument selects backBuffer2 instead.
    if (g == null)
      graphics = bufferGraphics;
    else
      graphics = g;
  }

  static final int getLcdWidth()
  {
    return canvasWidth;
  }

  static final int getLcdHeight()
  {
    return canvasHeight;
  }

  static final void collectGarbage()
  {
    System.gc();
  }

  static final void setDrawColor(int color)
  {
    graphics.setColor(color);
  }

  private static void setRgb(int r, int g, int b)
  {
    // Alpha is forced opaque.
    graphics.setColor(0xFF000000 | r << 16 | g << 8 | b);
  }

  static final void setClipSize(int x, int y, int width, int height)
  {
    // Only width and height are applied, with the clip anchored at the origin.
    setClipRect(graphics, 0, 0, width, height);
  }

  static final int getClipX(Graphics g)
  {
    // A non-null Icon.pixels means drawing goes to a software buffer whose clip lives in Icon's
    // fields. The other clip getters follow the same rule.
    if (Icon.pixels != null)
      return Icon.clipX;
    return (int)g.getClipX();
  }

  static final int getClipY(Graphics g)
  {
    if (Icon.pixels != null)
      return Icon.clipY;
    return (int)g.getClipY();
  }

  static final int getClipWidth(Graphics g)
  {
    if (Icon.pixels != null)
      return Icon.clipWidth;
    return (int)g.getClipWidth();
  }

  static final int getClipHeight(Graphics g)
  {
    if (Icon.pixels != null)
      return Icon.clipHeight;
    return (int)g.getClipHeight();
  }

  private static void setClipRect(Graphics g, int x, int y, int width, int height)
  {
    // In software mode nothing is passed to g, and the clip is stored in Icon's fields.
    if (Icon.pixels != null)
    {
      Icon.clipX = x;
      Icon.clipY = y;
      Icon.clipWidth = width;
      Icon.clipHeight = height;
    }
    else
    {
      g.setClip(x, y, width, height);
    }
  }

  static final boolean isGraphicsReady(Graphics g)
  {
    // A software target is enough, even when g is null.
    if (Icon.pixels != null)
      return true;
    if (g != null)
      return true;
    return false;
  }

  private static void drawLine(int x1, int y1, int x2, int y2)
  {
    drawLineOn(graphics, x1, y1, x2, y2);
  }

  static final void drawLineOn(Graphics g, int x1, int y1, int x2, int y2)
  {
    if (Icon.pixels != null)
    {
      // Software drawing still reads the color from g, so g must be non-null in this mode too.
      Icon.drawLine(Icon.pixels, Icon.pixelsWidth, Icon.pixelsHeight, Icon.pixelsStride, x1, y1, x2, y2, 0xFF000000 | g.getColor());
    }
    else
    {
      g.drawLine(x1, y1, x2, y2);
    }
  }

  static final void fillRect(int x, int y, int width, int height)
  {
    fillRectOn(graphics, x, y, width, height);
  }

  static final void fillRectOn(Graphics g, int x, int y, int width, int height)
  {
    if (Icon.pixels != null)
    {
      Icon.fillRect(Icon.pixels, Icon.pixelsWidth, Icon.pixelsHeight, Icon.pixelsStride, x, y, width, height, 0xFF000000 | g.getColor());
    }
    else
    {
      g.fillRect(x, y, width, height);
    }
  }

  static final void drawRect(int x, int y, int w, int h)
  {
    Graphics canvas = graphics;
    int rectHeight = h;
    int rectWidth = w;
    int rectY = y;
    int rectX = x;
    Graphics target = canvas;
    if (Icon.pixels != null)
      Icon.drawRect(Icon.pixels, Icon.pixelsWidth, Icon.pixelsHeight, Icon.pixelsStride, rectX, rectY, rectWidth, rectHeight, 0xFF000000 | target.getColor());
    else
      target.drawRect(rectX, rectY, rectWidth, rectHeight);
  }

  static final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
  {
    Graphics canvas = graphics;
    int arcA = arcAngle;
    int arcStart = startAngle;
    int arcH = height;
    int arcW = width;
    int arcY = y;
    int arcX = x;
    Graphics target = canvas;
    // Arcs always go through graphics, even while a software target is active.
    canvas.fillArc(arcX, arcY, arcW, arcH, arcStart, arcA);
  }

  static final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
  {
    Graphics canvas = graphics;
    int arcA = arcAngle;
    int arcStart = startAngle;
    int arcH = height;
    int arcW = width;
    int arcY = y;
    int arcX = x;
    Graphics target = canvas;
    canvas.drawArc(arcX, arcY, arcW, arcH, arcStart, arcA);
  }

  // With a software pixel target the image is copied through the scratch buffer a band of rows at a time
  static final void drawImage(Graphics g, Image image, int x, int y, int anchor, boolean flag)
  {
    int srcX = 0;
    int srcY = 0;
    if (Icon.pixels != null)
    {
      int width = image.getWidth();
      int height = image.getHeight();
      // The anchor bits follow the MIDP Graphics constants: 8 RIGHT, 1 HCENTER, 0x20 BOTTOM, 2
      // VCENTER. They are resolved here because the software path draws from the top-left corner.
      if ((anchor & 8) == 8)
        x -= width;
      else if ((anchor & 1) == 1)
        x -= width >> 1;
      if ((anchor & 0x20) == 32)
        y -= height;
      else if ((anchor & 2) == 2)
        y -= height >> 1;
      int[] rgb;
      // The band height is the scratch capacity divided by width. For example, 4096 ints and width
      // 100 give bands of 40, 40 and 10 rows for height 90. The next band size is 0, which ends
      // the loop.
      int rows = (rgb = Icon.getScratchBuffer((int[])null)).length / width;
      int row = 0;
      while (rows != 0)
      {
        rows = rows < height - row ? rows : height - row;
        readImageRgb(image, rgb, 0, width, 0, row, width, rows);
        drawSprite(g, rgb, 0, width, x, y + row, width, rows, false);
        row += rows;
      }
      return;
    }
    try
    {
      // Exceptions from the device drawImage are discarded.
      g.drawImage(image, x, y, anchor);
    }
    catch (Exception e)
    {
    }
  }

    /* ---- from GameState.13.java ----
     * Static helpers for a canvas-based game: drawing raw ARGB pixel blocks with transforms and
     * clipping, decoding typed arrays and string tables from resource streams, keeping one byte record
     * per persistent store, and holding HUD flag and setting state. All state lives in static fields,
     * so every caller shares one string table, one open record store at a time, one fill tile and one
     * HUD configuration. The sprite helpers form a chain of overloads that ends in drawClippedRgb,
     * which either trims the rectangle itself (for the back buffer) or leaves clipping to drawRGB.
     * Strings are loaded in two stages: raw offsets and UTF-8 bytes are read first, then decoded into
     * a String array and the raw buffers released.
     */

    
    static final Image createRgbImage(final int[] rgb, final int width, final int height, final boolean processAlpha) {
        return Image.createRGBImage(rgb, width, height, processAlpha);
    }

    
    static final void drawSprite(final Graphics graphics, final int[] pixels, final int offset, final int scanlength, final int x, final int y, final int width, final int height, final boolean processAlpha) {
        drawSpriteEx(graphics, pixels, offset, scanlength, x, y, width, height, processAlpha, true, 0);
    }

    
    /**
     * Passes -1 as the color and true for clip, so only pixels, transform and blend choice vary
     * from here on.
     */
    static final void drawSpriteEx(final Graphics graphics, final int[] pixels, final int offset, final int scanlength, final int x, final int y, final int width, final int height, final boolean processAlpha, final boolean blend, final int transform) {
        drawSpriteClipped(graphics, pixels, offset, scanlength, x, y, width, height, processAlpha, blend, transform, -1, true);
    }

    
    static final void drawSpriteClipped(final Graphics graphics, int[] pixels, final int offset, int scanlength, final int x, final int y, int width, int height, final boolean processAlpha, final boolean blend, final int transform, final int color, final boolean clip) {
        // Draw into Icon's pixel target when one is set
        if (Icon.pixels != null) {
            Icon.blit(Icon.pixels, Icon.pixelsWidth, Icon.pixelsHeight, Icon.pixelsStride, x, y, pixels, width, height, processAlpha ? (blend ? 2 : 1) : 0, transform, -1);
            return;
        }
        if (transform != 0) {
            // Bit 4 of the transform swaps the axes, so width and height trade places and the scan
            // length becomes the new width, since the transformed buffer is packed row by row.
            if ((transform & 0x4) != 0x0) {
                final int swap = width;
                width = height;
                height = swap;
                scanlength = width;
            }
            pixels = Icon.transformPixels(pixels, width, height, transform);
        }
        if (graphics == GameState.bufferGraphics) {
            // The linear offset is split into a source column and row, e.g. offset 35 with
            // scanlength 16 gives srcX 3 and srcY 2.
            drawClippedRgb(graphics, GameState.canvasWidth, GameState.canvasHeight, pixels, scanlength, offset % scanlength, offset / scanlength, x, y, width, height, processAlpha);
            return;
        }
        // For any other Graphics the right and bottom edges of its current clip are passed as
        // bounds.
        drawClippedRgb(graphics, graphics.getClipX() + graphics.getClipWidth(), graphics.getClipY() + graphics.getClipHeight(), pixels, scanlength, offset % scanlength, offset / scanlength, x, y, width, height, processAlpha);
    }

    
    // Clips against the back buffer's bounds before drawing.
    private static void drawClippedRgb(final Graphics graphics, final int right, final int bottom, final int[] pixels, final int scanlength, final int srcX, final int srcY, int x, int y, int width, int height, final boolean processAlpha) {
        // Recombines the source column and row into a linear offset, which the trimming steps
        // below then advance.
        int offset = srcX + srcY * scanlength;
        if (graphics == GameState.bufferGraphics) {
            // Nothing overlaps the bounds, so drawRGB is skipped entirely.
            if (x >= right || x + width <= 0 || y >= bottom || y + height <= 0) {
                return;
            }
            // A negative x drops the hidden left columns: x of -5 with width 20 moves the offset 5
            // pixels right, leaves width 15 and draws at 0.
            if (x <= 0) {
                offset -= x;
                width += x;
                x = 0;
            }
            if (x + width >= right) {
                width = right - x;
            }
            if (y + height >= bottom) {
                height = bottom - y;
            }
            // Trimming the top moves the offset down by whole rows, scanlength pixels per hidden
            // row.
            if (y <= 0) {
                offset -= y * scanlength;
                height += y;
                y = 0;
            }
        }
        // Non-back-buffer targets arrive untrimmed and depend on drawRGB clipping to the Graphics
        // clip.
        graphics.drawRGB(pixels, offset, scanlength, x, y, width, height, processAlpha);
    }

    
    public static final Image createImageFromBytes(final byte[] data, final int offset, final int length) {
        return Image.createImage(data, 0, length);
    }

    
    public static final void readImageRgb(final Image image, final int[] rgb, final int offset, final int scanlength, final int x, final int y, final int width, final int height) {
        image.getRGB(rgb, offset, scanlength, x, y, width, height);
    }

    
    // Header byte: bits 0-2 type, bit 3 two-byte length, bits 4+ element width or nesting depth.
    private static Object readObject(final InputStream inputStream) {
        Object out = null;
        try {
            final int header = readUnsignedByte(inputStream);
            final int elemSize = header >> 4;
            final int kind = header & 0x7;
            final int count;
            if ((header & 0x8) != 0x0) {
                count = readShort(inputStream);
            }
            else {
                count = readUnsignedByte(inputStream);
            }
            switch (kind) {
                case 0: {
                    byte[] bytes = new byte[count];
                    for (int i = 0; i < count; ++i) {
                        bytes[i] = (byte)readUnsignedByte(inputStream);
                    }
                    out = bytes;
                    break;
                }
                case 1: {
                    short[] shorts = new short[count];
                    if (elemSize == 0) {
                        for (int i = 0; i < count; ++i) {
                            // Width 0 stores each byte sign-extended, so 0xFF becomes -1.
                            shorts[i] = (byte)readUnsignedByte(inputStream);
                        }
                    }
                    else {
                        for (int i = 0; i < count; ++i) {
                            shorts[i] = (short)readShort(inputStream);
                        }
                    }
                    out = shorts;
                    break;
                }
                case 2: {
                    int[] ints = new int[count];
                    if (elemSize == 0) {
                        for (int i = 0; i < count; ++i) {
                            ints[i] = (byte)readUnsignedByte(inputStream);
                        }
                    }
                    else if (elemSize == 1) {
                        for (int i = 0; i < count; ++i) {
                            ints[i] = (short)readShort(inputStream);
                        }
                    }
                    else {
                        for (int i = 0; i < count; ++i) {
                            ints[i] = readInt(inputStream);
                        }
                    }
                    out = ints;
                    break;
                }
                default: {
                    Object[] nested;
                    switch (kind & 0x3) {
                        case 0: {
                            if (elemSize == 2) {
                                byte[][] rows = new byte[count][];
                                nested = rows;
                            }
                            else {
                                nested = new byte[count][][];
                            }
                            break;
                        }
                        case 1: {
                            if (elemSize == 2) {
                                short[][] rows = new short[count][];
                                nested = rows;
                            }
                            else {
                                nested = new short[count][][];
                            }
                            break;
                        }
                        default: {
                            if (elemSize == 2) {
                                int[][] rows = new int[count][];
                                nested = rows;
                            }
                            else {
                                nested = new int[count][][];
                            }
                            break;
                        }
                    }
                    for (int i = 0; i < count; ++i) {
                        nested[i] = readObject(inputStream);
                    }
                    out = nested;
                    break;
                }
            }
        }
        catch (Exception ex) {}
        return out;
    }

    
    private static int readUnsignedByte(final InputStream inputStream) throws IOException {
        final int read = inputStream.read();
        if (read >= 0) {
            ++GameState.bytesRead;
        }
        return read;
    }

    
    private static int readShort(final InputStream inputStream) throws IOException {
        // Little-endian: the first byte is the low half, so bytes 0x34 then 0x12 give 0x1234,
        // always non-negative.
        return (readUnsignedByte(inputStream) & 0xFF) | (readUnsignedByte(inputStream) & 0xFF) << 8;
    }

    
    private static int readInt(final InputStream inputStream) throws IOException {
        // Four bytes assembled low to high, so the top byte sets the sign of the result.
        return (readUnsignedByte(inputStream) & 0xFF) | (readUnsignedByte(inputStream) & 0xFF) << 8 | ((readUnsignedByte(inputStream) & 0xFF) << 16 | (readUnsignedByte(inputStream) & 0xFF) << 24);
    }

    
    private static int readFully(final InputStream inputStream, final byte[] buffer, final int offset, final int length) {
        int position = 0;
        try {
            int remaining = length;
            while (remaining > 0) {
                final int read = inputStream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        }
        catch (Exception ex) {}
        // The counter is advanced by the requested length rather than by the bytes actually
        // returned.
        GameState.bytesRead += length;
        return length;
    }

    
    /**
     * Layout is a count, count ending offsets (offset 0 is implicit) and then the string bytes,
     * whose total length is the last offset. The returned size equals the bytes consumed: count 3
     * with offsets 5, 9, 12 gives 12 data bytes plus 16 header bytes, 28.
     */
    private static int readStringTable(final InputStream inputStream) {
        try {
            GameState.stringCount = readInt(inputStream);
            GameState.stringOffsets = new int[GameState.stringCount + 1];
            for (int i = 1; i < GameState.stringCount + 1; ++i) {
                GameState.stringOffsets[i] = readInt(inputStream);
            }
            GameState.stringData = new byte[GameState.stringOffsets[GameState.stringCount]];
            readFully(inputStream, GameState.stringData, 0, GameState.stringData.length);
        }
        catch (Exception ex) {}
        return GameState.stringData.length + (GameState.stringCount + 1 << 2);
    }

    
    /**
     * Only chunk 0 is read and the mode argument is unused. Clearing first matters: it nulls
     * strings, so buildStringTable's calls to getString2 decode fresh bytes instead of returning
     * the previous table.
     */
    static void loadResource(final String name, final int mode) {
        final int chunk = 0;
        clearStringTable();
        openResource(name);
        seekChunk(chunk);
        if (GameState.compressed) {
            // With resources held in memory the chunk is wrapped in a byte stream; otherwise the
            // table is read straight from the open resource stream.
            final byte[] data = readChunk(chunk);
            readStringTable(new ByteArrayInputStream(data));
        }
        else {
            readStringTable(GameState.resourceStream);
        }
        resetStream();
        buildStringTable();
    }

    
    static String getString2(final int index) {
        if (GameState.stringTable != null) {
            return GameState.stringTable[index];
        }
        try {
            // A string's length is the gap between neighbouring offsets; offsets 0, 5, 5, 9 make
            // index 1 empty, and it comes back as null rather than "".
            final int length = GameState.stringOffsets[index + 1] - GameState.stringOffsets[index];
            if (length == 0) {
                return null;
            }
            return new String(GameState.stringData, GameState.stringOffsets[index], length, GameState.encoding);
        }
        catch (Exception ex) {
            return null;
        }
    }

    
    /**
     * Decodes every entry once while strings is still null, then drops the raw offset and byte
     * buffers so only the String array stays reachable.
     */
    private static void buildStringTable() {
        final String[] table = new String[GameState.stringCount];
        for (int i = 0; i < GameState.stringCount; ++i) {
            table[i] = getString2(i);
        }
        GameState.stringTable = table;
        GameState.stringOffsets = null;
        GameState.stringData = null;
        System.gc();
    }

    
    private static void clearStringTable() {
        if (GameState.stringTable != null) {
            for (int i = 0; i < GameState.stringCount; ++i) {
                GameState.stringTable[i] = null;
            }
            GameState.stringTable = null;
        }
        GameState.stringOffsets = null;
        GameState.stringData = null;
        GameState.stringCount = 0;
    }

    
    private static void closeRecordStore() {
        if (GameState.recordStore == null) {
            return;
        }
        try {
            GameState.recordStore.closeRecordStore();
        }
        catch (RecordStoreException ex) {}
        GameState.recordStore = null;
    }

    
    private static void openRecordStore(final String name) throws RecordStoreException {
        // Passing true creates the store when it does not exist, so reads of a new name open an
        // empty store.
        GameState.recordStore = RecordStore.openRecordStore(name, true);
    }

    
    static byte[] loadRecord(final String name) {
        return readRecord(name);
    }

    
    /**
     * Only record id 1 is used. An empty store or any store error yields null, and the store is
     * closed either way.
     */
    private static byte[] readRecord(final String name) {
        byte[] record = null;
        try {
            openRecordStore(name);
            if (GameState.recordStore.getNumRecords() > 0) {
                record = GameState.recordStore.getRecord(1);
            }
        }
        catch (RecordStoreException ex) {
            record = null;
        }
        closeRecordStore();
        return record;
    }

    
    /**
     * Overwrites record 1 when present, otherwise adds the first record; errors are ignored and
     * the store is always closed.
     */
    static void saveRecord(final String name, final byte[] data) {
        final int length = data.length;
        final int offset = 0;
        try {
            openRecordStore(name);
            if (GameState.recordStore.getNumRecords() > 0) {
                GameState.recordStore.setRecord(1, data, offset, length);
            }
            else {
                GameState.recordStore.addRecord(data, offset, length);
            }
        }
        catch (RecordStoreException ex) {}
        closeRecordStore();
    }

    
    // Rebuilds the 30x30 fill tile when the color changes.
    public static void setColorTheme(final int color) {
        // Also rebuilds when no image exists yet, so the first call works even if the color
        // matches the initial field value.
        if (color != GameState.imageCount || GameState.fontImage == null) {
            GameState.imageCount = color;
            // Reuses Icon's shared buffer when one exists, in which case that buffer is
            // overwritten with the fill color.
            if ((GameState.colorBuffer = Icon.sharedPixels) == null) {
                GameState.colorBuffer = new int[900];
            }
            // 900 pixels is one 30 by 30 tile, filled from the end down to index 0.
            for (int i = 900; i > 0; GameState.colorBuffer[--i] = color) {}
            GameState.fontImage = createRgbImage(GameState.colorBuffer, 30, 30, true);
        }
    }

    
    /**
     * Intersects the requested rectangle with the current clip and covers it with 30-pixel tiles.
     * E.g. x 10, width 100 against clip x 0, width 50 gives left 10 and visible width 40. The clip
     * is narrowed so edge tiles are cut off, then restored.
     */
    public static void paintGrid(final Graphics graphics, final int x, final int y, final int width, final int height) {
        final int clipX = getClipX(graphics);
        final int clipY = getClipY(graphics);
        final int clipWidth = getClipWidth(graphics);
        final int clipHeight = getClipHeight(graphics);
        final int left = x > clipX ? x : clipX;
        final int top = y > clipY ? y : clipY;
        final int visibleWidth = ((x + width < clipX + clipWidth) ? (x + width) : (clipX + clipWidth)) - left;
        final int visibleHeight = ((y + height < clipY + clipHeight) ? (y + height) : (clipY + clipHeight)) - top;
        if (visibleWidth > 0 && visibleHeight > 0) {
            setClipRect(graphics, left, top, visibleWidth, visibleHeight);
            final int endX = visibleWidth + left;
            final int endY = visibleHeight + top;
            for (int i = left; i < endX; i += 30) {
                for (int j = top; j < endY; j += 30) {
                    // Anchor 20 is Graphics.TOP combined with Graphics.LEFT, placing each tile by
                    // its top-left corner.
                    drawImage(graphics, GameState.fontImage, i, j, 20, true);
                }
            }
            setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
        }
    }

    
    /**
     * The top 8 bits of argb give the alpha, passed as both end alphas so every edge has uniform
     * opacity. Four lines trace top, left, right and bottom edges.
     */
    static void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final int argb) {
        final int alpha = argb >>> 24;
        final int rgb = argb & 0xFFFFFF;
        drawGradientLine(graphics, x + 1, y, x + width, y, rgb, alpha, alpha);
        drawGradientLine(graphics, x, y, x, y + height, rgb, alpha, alpha);
        drawGradientLine(graphics, x + width, y + height, x + width, y, rgb, alpha, alpha);
        drawGradientLine(graphics, x + width + 1, y + height, x, y + height, rgb, alpha, alpha);
    }

    
    private static final void drawSpriteSimple(final Graphics graphics, final int[] pixels, final int offset, final int scanlength, final int x, final int y, final int width, final int height, final boolean processAlpha) {
        drawSprite(graphics, pixels, 0, scanlength, x, y, width, height, processAlpha);
    }

    
    /**
     * Only slots 8, 10 and 11 get arrays; the other slots stay null, so setting or reading them
     * throws.
     */
    static final void initHud() {
        GameState.activeFlags = 0;
        GameState.hudWidth = GameState.canvasWidth;
        GameState.hudHeight = GameState.canvasHeight;
        GameState.bitmapTable = new int[13][];
        GameState.bitmapTable[8] = new int[6];
        setHudDefaults(8);
        GameState.bitmapTable[10] = new int[2];
        setHudDefaults(10);
        GameState.bitmapTable[11] = new int[3];
        setHudDefaults(11);
        GameState.frameHeight = 0;
        GameState.hudReady = true;
    }

    
    /**
     * In each filled slot element 0 is set to -1 last; slots without a case are left as they are.
     */
    private static void setHudDefaults(final int slot) {
        switch (slot) {
            case 0: {
                return;
            }
            case 1: {
                return;
            }
            case 7: {
                return;
            }
            case 8: {
                GameState.bitmapTable[8][1] = 0;
                GameState.bitmapTable[8][2] = 40;
                GameState.bitmapTable[8][3] = 16777215;
                GameState.bitmapTable[8][4] = 0;
                GameState.bitmapTable[8][5] = 8;
                GameState.bitmapTable[8][0] = -1;
                return;
            }
            case 9: {
                return;
            }
            case 10: {
                GameState.bitmapTable[10][1] = 255;
                GameState.bitmapTable[10][0] = -1;
                return;
            }
            case 11: {
                GameState.bitmapTable[11][1] = 100;
                GameState.bitmapTable[11][2] = -1;
                GameState.bitmapTable[11][0] = -1;
                return;
            }
            default: {
            }
        }
    }

    
    static final void setFlag2(final int flag) {
        GameState.activeFlags |= 1 << flag;
        // The lowest five flags are also tracked as changed
        if ((1 << flag & 0x1F) != 0) {
            GameState.frameHeight |= 1 << flag;
        }
    }

    
    static final boolean isFlagSet(final int flag) {
        if ((GameState.activeFlags & 1 << flag) != 0x0) {
            return true;
        }
        return false;
    }

    
    static final int getHudFlags() {
        // Mask 0x1DE0 keeps flags 5 to 8 and 10 to 12.
        return GameState.activeFlags & 0x1DE0;
    }

    
    static final void clearHudFlags() {
        // This mask is the complement of 0x1DE0, so it clears exactly the flags getHudFlags
        // reports.
        GameState.activeFlags &= 0xFFFFE21F;
    }

    
    static final void setHudSetting(final int slot, final int index, final int value) {
        GameState.bitmapTable[slot][index] = value;
    }

    
    static final int getHudSetting(final int slot, final int index) {
        return GameState.bitmapTable[slot][1];
    }

    
    /**
     * Mode 1 forces false, mode 2 forces true, and any other mode keeps the current value.
     */
    private static final boolean resolveFlag(final boolean current, final int mode) {
        if (mode == 1) {
            return false;
        }
        if (mode == 2) {
            return true;
        }
        return current;
    }

    
    static final int[] drawImageRegion(final Graphics graphics, final Image image, final int x, final int y, final int width, final int height, final int transform, final boolean processAlpha, final boolean blend) {
        // Reads the image into Icon's shared pixel buffer, so the buffer must hold width times
        // height pixels and its previous contents are lost.
        final int[] pixels = Icon.getScratchBuffer((int[])null);
        readImageRgb(image, pixels, 0, width, 0, 0, width, height);
        return applyLayerEffect(graphics, pixels, x, y, width, height, transform, processAlpha, blend);
    }

    /* ---- from GameState.14.java ----
     * Applies per-pixel effects to ARGB sprite pixel arrays and draws the results through a Graphics
     * target; it also fills gradient rectangles and draws gradient lines. applyLayerEffect picks one
     * effect from bits of the static activeFlags mask and reads that effect's parameters from one row
     * of bitmapTable. The scaling effect draws its output in horizontal strips and returns null, while
     * the alpha and band effects return a new array for the caller to draw. Every call also leaves the
     * chosen width, height and blend state in the static frameWidth, frameHeight and hudVisible
     * fields. The gradient helpers step their colour values in 16.16 fixed point.
     */

    /**
     * Expects pixels to hold at least width*height entries, because the alpha and band loops index
     * every one of them. A null return means the method either drew the output itself or drew
     * nothing.
     */
    static final int[] applyLayerEffect(Graphics graphics, int[] pixels, int x, int y, int width, int height, int flags, boolean blend, boolean useFlag) {
        hudVisible = blend;
        frameWidth = width;
        frameHeight = height;
        // If any bit of 0x1d80 is set, the pixels go through AnimationFrame.transform. When flags
        // bit 4 is set, width and height are swapped first, so a 10x20 input is treated as 20x10
        // from here on.
        if ((activeFlags & 0x1d80) != 0) {
            if ((flags & 4) != 0) {
                frameWidth = height;
                frameHeight = width;
                width = frameWidth;
                height = frameHeight;
            }
            pixels = Icon.transformPixels(pixels, width, height, flags);
        }

        // A working buffer of width*height entries. The scaling branch reuses it as a strip
        // buffer, so its length limits how many output rows fit in one strip.
        int[] result = Icon.copyPixels(pixels, width, height);
        int i;
        
        if ((activeFlags & 0x800) != 0) {
            boolean flag = resolveFlag(useFlag, bitmapTable[11][0]);
            // Scale 100 with opacity -1 is a no-op: the (possibly transformed) pixels are returned
            // without drawing anything.
            if (bitmapTable[11][1] == 100 && bitmapTable[11][2] == -1) {
                return pixels;
            }

            int scale = bitmapTable[11][1];
            int opacity = bitmapTable[11][2];
            int length = pixels.length;

            // Calculate scaled dimensions
            int scaledWidth = width * scale / 100;
            // Rounds the scaled size up. Width 10 at scale 25 gives 250/100 = 2 with remainder 50,
            // so scaledWidth becomes 3. Height is rounded the same way below.
            int remainderWidth = width * scale % 100;
            if (remainderWidth != 0) {
                scaledWidth++;
            }

            int scaledHeight = height * scale / 100;
            int remainderHeight = height * scale % 100;
            if (remainderHeight != 0) {
                scaledHeight++;
            }

            // A scale of 0 or below leaves no output columns, so nothing is drawn.
            if (scaledWidth <= 0) {
                return null; 
            }

            // Number of output rows that fit in one strip. A 10x10 source (100 entries) scaled to
            // 20 wide gives 5 rows per strip.
            int blockSize = result.length / scaledWidth;
            int blockRem = blockSize;
            int yCurrent = y;
            
            // The sizes are shifted left by 8, and the loops shift positions right by 8, so these
            // steps act as 8-bit fixed-point source advances per output pixel.
            int deltaX = computeScaleStep(width << 8, scaledWidth << 8);
            int deltaY = computeScaleStep(height << 8, scaledHeight << 8);
            
            if (opacity < 0) {
                // Negative opacity: scaled copy of the source pixels, drawn block by block from the bottom up
                int fullBlockSize = blockSize * scaledWidth;
                // The partial strip is drawn first, at the bottom. For scaledHeight 12 and
                // blockSize 5, a 2-row strip goes at y+10, then full strips go at y+5 and y.
                int remainderRows = scaledHeight % blockSize;
                if (remainderRows == 0) {
                    remainderRows = blockSize;
                }
                int drawRows = remainderRows;

                // Each row is written right to left with a falling index, so rows filled bottom-up
                // still land in top-to-bottom order inside the strip.
                int blockIndex = remainderRows * scaledWidth;
                yCurrent += scaledHeight - remainderRows;

                // Fixed-point source x of the rightmost output column, where each row starts.
                int offsetX = (scaledWidth - 1) * deltaX;
                
                for (int row = scaledHeight; --row >= 0; ) {
                    // Turns the row's fixed-point source y into a whole row offset, then shifts it
                    // back to fixed point so the column steps can be added to it.
                    int currentOffset = (((row * deltaY) >> 8) * width << 8) + offsetX;
                    for (int col = scaledWidth; --col >= 0; ) {
                        blockIndex--;
                        result[blockIndex] = pixels[currentOffset >> 8];
                        currentOffset -= deltaX;
                    }

                    remainderRows--;
                    if (remainderRows == 0) {
                        drawSpriteSimple(graphics, result, 0, scaledWidth, x, yCurrent, scaledWidth, drawRows, blend);
                        drawRows = blockSize;
                        yCurrent -= blockSize;
                        remainderRows = blockSize;
                        // Every strip after the first is full, so the write index restarts at the
                        // end of a full strip.
                        blockIndex = fullBlockSize;
                    }
                }
                return null;
            }

            // The three branches below differ only in how each pixel's alpha is produced. All of
            // them draw each full strip as soon as blockSize rows are filled.
            if (!flag && !blend) {
                int outIndex = 0;
                int srcY = 0;
                for (int row = 0; row < scaledHeight; row++) {
                    int srcOffset = (srcY >> 8) * width;
                    int srcX = 0;
                    for (int col = 0; col < scaledWidth; col++) {
                        int loc = srcOffset + (srcX >> 8);
                        if (loc < length) {
                            // Keeps the source RGB and replaces its alpha with opacity. Source
                            // indices past pixels.length produce transparent 0.
                            result[outIndex] = pixels[loc] & 0xFFFFFF | opacity << 24;
                            outIndex++;
                        } else {
                            result[outIndex] = 0;
                            outIndex++;
                        }
                        srcX += deltaX;
                    }
                    // When the strip is full, it is drawn and writing restarts at the start of the
                    // buffer, one strip lower.
                    blockRem--;
                    if (blockRem == 0) {
                        drawSpriteSimple(graphics, result, 0, scaledWidth, x, yCurrent, scaledWidth, blockSize, true);
                        yCurrent += blockSize;
                        blockRem = blockSize;
                        outIndex = 0;
                    }
                    srcY += deltaY;
                }
            } else if (!flag && blend) {
                int outIndex = 0;
                int srcY = 0;
                for (int row = 0; row < scaledHeight; row++) {
                    int srcOffset = (srcY >> 8) * width;
                    int srcX = 0;
                    for (int col = 0; col < scaledWidth; col++) {
                        int index = srcOffset + (srcX >> 8);
                        if (index < length) {
                            i = pixels[index] & 0xffffff;
                            // Source pixels whose RGB equals 0xff00ff are written as fully
                            // transparent 0.
                            if (i != 0xff00ff) {
                                result[outIndex] = i | opacity << 24;
                                outIndex++;
                            } else {
                                result[outIndex] = 0;
                                outIndex++;
                            }
                        } else {
                            result[outIndex] = 0;
                            outIndex++;
                        }
                        srcX += deltaX;
                    }
                    blockRem--;
                    if (blockRem == 0) {
                        drawSpriteSimple(graphics, result, 0, scaledWidth, x, yCurrent, scaledWidth, blockSize, true);
                        yCurrent += blockSize;
                        blockRem = blockSize;
                        outIndex = 0;
                    }
                    srcY += deltaY;
                }
            } else {
                int outIndex = 0;
                int srcY = 0;
                for (int row = 0; row < scaledHeight; row++) {
                    int srcOffset = (srcY >> 8) * width;
                    int srcX = 0;
                    for (int col = 0; col < scaledWidth; col++) {
                        int index = srcOffset + (srcX >> 8);
                        if (index < length) {
                            int colorAlpha = pixels[index] >>> 24;
                            // Scales the source alpha by opacity/256: alpha 255 with opacity 128
                            // gives 32640 >> 8 = 127.
                            int newAlpha = colorAlpha * opacity >> 8 & 0xff;
                            result[outIndex] = newAlpha << 24 | pixels[index] & 0xffffff;
                            outIndex++;
                        } else {
                            result[outIndex] = 0;
                            outIndex++;
                        }
                        srcX += deltaX;
                    }
                    blockRem--;
                    if (blockRem == 0) {
                        drawSpriteSimple(graphics, result, 0, scaledWidth, x, yCurrent, scaledWidth, blockSize, true);
                        yCurrent += blockSize;
                        blockRem = blockSize;
                        outIndex = 0;
                    }
                    srcY += deltaY;
                }
            }

            // Draws the rows left over after the last full strip. For scaledHeight 12 and
            // blockSize 5, blockRem ends at 3, so 2 rows are drawn.
            if (blockRem != blockSize) {
                drawSpriteSimple(graphics, result, 0, scaledWidth, x, yCurrent, scaledWidth, blockSize - blockRem, true);
                return null;
            }

            return null;
        } else if ((activeFlags & 0x400) != 0) {
            boolean isFading = resolveFlag(useFlag, bitmapTable[10][0]);
            int alpha = bitmapTable[10][1];
            // Clamps alpha to 0..255 before it is shifted into the top byte.
            if (alpha < 0) {
                alpha = 0;
            } else if (alpha > 255) {
                alpha = 255;
            }
            alpha &= 0xff;

            // Multiplies each source alpha by the set alpha over 256: source 200 with alpha 128
            // gives 100.
            if (isFading) {
                for (int idx = width * height; idx > 0; ) {
                    idx--;
                    i = (pixels[idx] >>> 24) * alpha >> 8;
                    result[idx] = pixels[idx] & 0xffffff | (i & 0xff) << 24;
                }
            } else if (blend) {
                int blendAlpha = alpha << 24;
                for (int idx = width * height; idx > 0; ) {
                    idx--;
                    if ((pixels[idx] & 0xffffff) != 0xff00ff) {
                        result[idx] = pixels[idx] & 0xffffff | blendAlpha;
                    } else {
                        result[idx] = 0;
                    }
                }
            } else {
                int directAlpha = alpha << 24;
                for (int idx = width * height; idx > 0; ) {
                    idx--;
                    result[idx] = pixels[idx] & 0xffffff | directAlpha;
                }
            }
            // The returned array now carries its own alpha values.
            hudVisible = true;
            return result;
            
        } else if ((activeFlags & 0x80) != 0) {
            // Bit 0x80 returns null without drawing.
            return null;
        } else if ((activeFlags & 0x100) != 0) {
            // Draws the source, then builds a colour band over its opaque pixels
            boolean effect = resolveFlag(useFlag, bitmapTable[8][0]);
            
            int h = height;
            int w = width;
            int y2 = y;
            int x2 = x;
            int res[] = result;
            int pix[] = pixels;
            // The source is drawn unchanged first. res then becomes an overlay, returned to the
            // caller, holding only the band colour.
            drawSpriteSimple(graphics, pix, 0, w, x2, y2, w, h, true);
            
            // Columns 1 to 5 of row 8 are band start, band width, RGB colour, screen-relative
            // switch and fade bit depth.
            int bandStart = bitmapTable[8][1];
            int outlineWidth = bitmapTable[8][2];
            int color = bitmapTable[8][3] & 0xFFFFFF;
            int bitShift = bitmapTable[8][5];
            // The brightest band alpha: bitShift 8 gives 255.
            int mask = (1 << bitShift) - 1;
            
            if (bitmapTable[8][4] != 0) {
                // Position given relative to the screen: make it relative to the sprite and centre the band on it
                bandStart = bandStart - x2 - (outlineWidth >> 1);
            }
            
            int resIndex = 0; 

            if (!effect) {
                // Band alpha only
                for(int rowY = 0; rowY < h; rowY++) {
                     for(int rowX = 0; rowX < w; rowX++) {
                         int alpha = 0;
                         // The strict comparisons cover columns bandStart+1 to
                         // bandStart+outlineWidth-1, and only where the source pixel's top byte
                         // (-0x1000000 is 0xFF000000) is non-zero.
                         boolean onOutline = rowX > bandStart && rowX < (bandStart + outlineWidth) && (pix[resIndex] & -0x1000000) != 0;
                         
                         if(onOutline) {
                              int halfW = outlineWidth >> 1;
                              int dist = rowX - (bandStart + halfW);
                              dist = dist < 0 ? -dist : dist;
                              // Fades linearly from the band centre. With width 20 and bitShift 8,
                              // halfW is 10. At the centre, (-1)/10 truncates to 0, giving 255; at
                              // distance 5, (1280-1)/10 = 127, giving 128.
                              int fade = mask - ((dist << bitShift) - 1) / halfW;
                              alpha = fade;
                         }
                         // Only the low 8 bits become the alpha byte.
                         alpha &= 0xff;
                         res[resIndex] = alpha << 24 | color;
                         resIndex++;
                     }
                }
            } else {
                // Band alpha scaled by the source alpha
                for(int rowY = 0; rowY < h; rowY++) {
                     for(int rowX = 0; rowX < w; rowX++) {
                         int alpha = 0;
                         boolean onOutline = rowX > bandStart && rowX < (bandStart + outlineWidth) && (pix[resIndex] & -0x1000000) != 0;
                         
                         if(onOutline) {
                              int halfW = outlineWidth >> 1;
                              int dist = rowX - (bandStart + halfW);
                              dist = dist < 0 ? -dist : dist;
                              // Same fade, without the -1: at distance 5, 1280/10 = 128, giving
                              // 127.
                              int fade = mask - (dist << bitShift) / halfW;
                              alpha = fade;
                         }
                         
                         // Scale by the source alpha
                         alpha = (pix[resIndex] >>> 24) * alpha >> 8 & 0xff;
                         
                         res[resIndex] = alpha << 24 | color;
                         resIndex++;
                     }
                }
            }
            // The overlay holds per-pixel alpha, so the blend state is set for the caller.
            hudVisible = true;
            return res;
        } else {
            // With none of the checked bits set, nothing is drawn and null is returned.
            return null;
        }
    }

    /**
     * Fills a rectangle with a gradient color from startColor to endColor.
     *
     * @param x         The left coordinate
     * @param y         The top coordinate
     * @param w         Width of the rectangle
     * @param h         Height of the rectangle
     * @param startColor Start color (0x00RRGGBB)
     * @param endColor   End color (0x00RRGGBB)
     * @param direction  Edge holding startColor: 4 = right, 8 = left, 16 = bottom, 32 = top
     */
    public static void fillGradientRect(int x, int y, int w, int h,
                                        int startColor, int endColor, int direction) {
        // Splits both colours into 8-bit channels so each channel can be stepped on its own.
        int sr = (startColor >> 16) & 0xFF;
        int sg = (startColor >> 8) & 0xFF;
        int sb = startColor & 0xFF;

        int er = (endColor >> 16) & 0xFF;
        int eg = (endColor >> 8) & 0xFF;
        int eb = endColor & 0xFF;

        int dr = er - sr;
        int dg = eg - sg;
        int db = eb - sb;

        int xEnd = x + w - 1;
        int yEnd = y + h - 1; 
        // Channels are held in 16.16 fixed point. Each step is the difference divided by span-1,
        // so the last line reaches endColor: a width of 5 from red 0 to 255 gives reds 0, 63, 127,
        // 191, 255.
        int r = sr << 16;
        int g = sg << 16;
        int b = sb << 16;
        int dx;
        int dy;
        // Any direction other than 4, 8, 16 or 32 draws nothing. Direction 4 walks columns from
        // the right edge leftward, so the first colour set lands on the right.
        if (direction == 4) { 
            dy = xEnd - x;
            dx = (dr << 16) / dy;
            int stepG = (dg << 16) / dy;
            int stepB = (db << 16) / dy;

            for (int col = xEnd; col >= x; col--) {
                GameState.setRgb(r >> 16, g >> 16, b >> 16);
                GameState.drawLine(col, y, col, yEnd);
                r += dx;
                g += stepG;
                b += stepB;
            }
        } else if (direction == 8) { 
            // Same stepping as direction 4, but walking from the left edge rightward.
            dy = xEnd - x;
            dx = (dr << 16) / dy;
            int stepG = (dg << 16) / dy;
            int stepB = (db << 16) / dy;

            for (int col = x; col <= xEnd; col++) {
                GameState.setRgb(r >> 16, g >> 16, b >> 16);
                GameState.drawLine(col, y, col, yEnd);
                r += dx;
                g += stepG;
                b += stepB;
            }

        } else if (direction == 16) {
            // Walks rows from the bottom edge upward. Direction 32 below walks from the top down.
            dy = yEnd - y;
            dx = (dr << 16) / dy;
            int stepG = (dg << 16) / dy;
            int stepB = (db << 16) / dy;

            for (int row = yEnd; row >= y; row--) {
                GameState.setRgb(r >> 16, g >> 16, b >> 16);
                GameState.drawLine(x, row, xEnd, row);
                r += dx;
                g += stepG;
                b += stepB;
            }
        } else if (direction == 32) {
            dy = yEnd - y;
            dx = (dr << 16) / dy;
            int stepG = (dg << 16) / dy;
            int stepB = (db << 16) / dy;

            for (int row = y; row <= yEnd; row++) {
                GameState.setRgb(r >> 16, g >> 16, b >> 16);
                GameState.drawLine(x, row, xEnd, row);
                r += dx;
                g += stepG;
                b += stepB;
            }
        }
    }

    /**
     * Draws a line whose per-pixel alpha runs from startVal to endVal. It steps one pixel along
     * the longer axis and writes two neighbouring pixels across it, weighted by the fractional
     * position.
     */
    private static void drawGradientLine(Graphics graphics, int startX, int startY, int endX, int endY, int colorBase, int startVal, int endVal) {
        int dx = endX - startX;
        int dy = endY - startY;
        // A mostly horizontal line steps through x. Otherwise it steps through y, which also
        // covers a line of zero length.
        if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
            // Swaps the endpoints, and their values with them, so stepping always increases x and
            // the fade still follows the original ends.
            if (endX < startX) {
                int temp = startX;
                startX = endX;
                endX = temp;
                temp = startY;
                startY = endY;
                endY = temp;
                temp = startVal;
                startVal = endVal;
                endVal = temp;
            }

            dx = endX - startX;
            dy = endY - startY;
            int slope = 0;
            if (dx != 0) {
                // Change in y per x step, in 16.16 fixed point.
                slope = (dy << 16) / dx;
            }

            // The position starts one slope step past startY. The loop runs while startX < endX,
            // so the endX column itself is not drawn.
            int startYFixed = (startY << 16) + slope;
            int colorFade = 0;
            if (dx != 0) {
                colorFade = (endVal - startVal << 16) / dx;
            }

            int[] buffer = Icon.getScratchBuffer(null);
            for (int valBase = startVal << 16; startX < endX; startX++) {
                int yBase = startYFixed >> 16;
                int yFrac = startYFixed & 0xffff;
                int inv = 65535 - yFrac;
                // Takes the top byte of the weight times the 16.16 value as alpha and ORs in
                // colorBase. With startVal 255 and yFrac 0x8000, the two pixels get alphas 126 and
                // 127.
                buffer[0] = (inv >> 8) * valBase & ~0xffffff | colorBase;
                buffer[1] = (yFrac >> 8) * valBase & ~0xffffff | colorBase;
                // A 1-wide, 2-tall block at (startX, yBase), covering rows yBase and yBase+1.
                drawSprite(graphics, buffer, 0, 1, startX, yBase, 1, 2, true);
                startYFixed += slope;
                valBase += colorFade;
            }
        } else {
            if (endY < startY) {
                int temp = startX;
                startX = endX;
                endX = temp;
                temp = startY;
                startY = endY;
                endY = temp;
                temp = startVal;
                startVal = endVal;
                endVal = temp;
            }

            dx = endX - startX;
            dy = endY - startY;
            int slope = 0;
            if (dy != 0) {
                // Change in x per y step, in 16.16 fixed point, mirroring the horizontal case.
                slope = (dx << 16) / dy;
            }

            int startRawX = (startX << 16) + slope;
            int colorFade = 0;
            if (dy != 0) {
                colorFade = (endVal - startVal << 16) / dy;
            }

            // Only the first two entries of AnimationFrame.scratchLine are written, once per row.
            int[] buffer = Icon.sharedPixels;
            for (int valBase = startVal << 16; startY < endY; startY++) {
                int xBase = startRawX >> 16;
                int xFrac = startRawX & 0xffff;
                int inv = 65535 - xFrac;
                buffer[0] = (inv >> 8) * valBase & ~0xffffff | colorBase;
                buffer[1] = (xFrac >> 8) * valBase & ~0xffffff | colorBase;
                // A 2-wide, 1-tall block covering columns xBase and xBase+1 on row startY.
                drawSprite(graphics, buffer, 0, 2, xBase, startY, 2, 1, true);
                startRawX += slope;
                valBase += colorFade;
            }
        }
    }
}
