/*
 * Drives one frame of a state machine in which the integer in bestTime names the current screen or
 * mode. When initPending is set, a large switch first runs one-time setup for that state, such as
 * building resource load lists, picking the daily challenge or resetting a mini-game round. Touch
 * and soft-key input is turned into per-frame flags, and then a second switch runs that state's
 * update, which often hands off to helpers in Renderer, DataReader, Formatter or CalendarHeader. A
 * state asks to move on by copying bestTime into pendingState, writing nextState and raising
 * transitionPending and initPending. The frame ends with render, the pending transition, effects,
 * sound and vibration, and clearing of the one-frame input flags.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state lives in public static fields, so the helper classes called from
 * processGameState read and change the same values without holding a reference to a canvas
 * instance.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Allocated with 62 slots when state 10 is set up; a null slot means that sprite is not
     * loaded, and several branches test that before adding or unloading.
     */
    public static Sprite[] sprites;
    /**
     * Thirty animation cells allocated in state 10; index 0 plays the opening animation, and 9, 10
     * and 12 are reset at game start and on the result screen.
     */
    public static Cell[] menus;
    public static boolean started;
    private static int[] indexTable;
    public static int[] clipRect;
    public static boolean optionChanged;
    public static String currentText;
    /**
     * Row index into animFrames for the current daily challenge, kept in saveData[1220] so a
     * challenge already picked is restored rather than rolled again.
     */
    public static int currentScreen;
    /**
     * Chosen from a range that depends on the challenge row's column 0, accepted only when
     * containsCode passes, and saved in saveData[1221].
     */
    public static int selectedColumn;
    /**
     * Target count of the daily challenge, clamped to the row's min and max columns and saved
     * through Formatter.writeSaveInt at offset 1222.
     */
    public static int betCount;
    public static int focusIndex2;
    /**
     * minColumn, maxColumn and difficulty are column indexes into an animFrames row; together they
     * give that row's lowest value, highest value and step for betCount.
     */
    public static int minColumn;
    public static int maxColumn;
    public static int difficulty;
    public static int scrollPos;
    /**
     * Column index into an animFrames row; a zero in that column shows challenge progress as count
     * over betCount, anything else as 0/1 or 1/1.
     */
    public static int challengeKind;
    public static int cursorPos;
    /**
     * Splits the 0 to 17 range used for selectedColumn: row type 0 draws from below groupSplit,
     * type 1 from groupSplit up, type 2 from the whole range.
     */
    public static int groupSplit;
    public static int pageCount;
    public static boolean colorIssueMsg;
    public static boolean brush;
    /**
     * Number of per-challenge used flags kept in saveData from offset 1236 on.
     */
    public static int challengeCount;
    public static int pageIndex;
    public static int itemCount;
    public static int rowCount;
    public static int columnCount;
    public static long elapsedTime;
    /**
     * Set to lastKey2 * 1000 when a round starts without resuming, so a table value of 45 gives
     * 45000.
     */
    public static int timeRemaining;
    /**
     * Per-level table read at passTier in mode 0 or at pageIndex otherwise; the value read becomes
     * lastKey2 and, scaled by 1000, timeRemaining.
     */
    public static short[] rectBuffer;
    public static boolean pressedFlag;
    public static int lastKey2;
    public static int viewOffset;
    public static int lastHoverY;
    public static int lastHoverX;
    public static int posY;
    public static int meterLeft;
    public static int meterRight;
    public static int depthLevel;
    /**
     * Copy of sceneTime taken when the pause state 24 is entered from state 32 or 38.
     */
    public static int pausedSceneTime;
    private static byte[] resourceData;
    private static byte[] paletteData;
    private static byte[] mapData;
    /**
     * Current state number; both switches in processGameState dispatch on this value.
     */
    public static int bestTime;
    /**
     * Target state of a requested change; always written together with pendingState,
     * transitionPending and initPending.
     */
    public static int nextState;
    /**
     * State that asked for the last change; setup code reads it to learn where control came from,
     * for example 33 or 13.
     */
    public static int pendingState;
    /**
     * When true, the next processGameState call runs the setup branch for bestTime and then clears
     * it.
     */
    public static boolean initPending;
    /**
     * Set when a state asks to move on; checked after render, when DataReader.applyTransition is
     * called with pendingState.
     */
    public static boolean transitionPending;
    /**
     * Target state for the loading state 11; its setup picks the resource lists from this value.
     */
    public static int highlightRow;
    /**
     * Counts down once per frame and stops at -1.
     */
    private static int frameDelay;
    /**
     * Bit mask: bit 0x8 sends touches to the track or move logic and turns off soft-key handling,
     * and bit 0x10 is set by states 15 and 47.
     */
    public static int flags;
    public static int frame;
    public static int comboCount;
    public static int levelCount;
    public static short[][] rectTables;
    public static int modeCount;
    public static int slotTotal;
    public static int[] entryTable;
    /**
     * Per-timer absolute deadlines in milliseconds since the epoch, indexed by timer slot; slots
     * 0, 14 and 18 are armed here, each with its entry in timerElapsed set to zero.
     */
    public static long[] timerDeadlines;
    public static long[] timerElapsed;
    public static int tickCount;
    public static int animTick;
    public static int waitTicks;
    public static int textOffset;
    public static int textHeight;
    public static int textWidth;
    public static int cursorLevel;
    public static int lineHeight;
    public static boolean useAltLayout;
    public static int marginX;
    public static int marginY;
    public static int scrollStep;
    public static int blinkTimer;
    static int blinkState;
    public static Image backBuffer;
    public static int sceneTime;
    public static short[] gained;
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
    public static StringBuffer textBuffer;
    public static int targetIndex;
    public static int clickCount;
    public static int hoverIndex;
    public static int selectedIndex;
    public static int activeSlot;
    public static int pressedIndexA;
    public static int pressedIndexB;
    public static final byte[][] stringData;
    /**
     * Daily challenge definitions, one row per challenge: column 0 is the player-range type and
     * the other columns are reached through minColumn, maxColumn, difficulty and challengeKind.
     */
    public static short[][] animFrames;
    /**
     * The two resource id lists the loading state works through; either may be null, and their
     * combined length is loadTotal.
     */
    public static short[] primaryLoadList;
    public static short[] secondaryLoadList;
    /**
     * Phase the loader began in, kept so that later progress can be measured from it; chosen as 4,
     * 1 or 2 when state 11 is set up.
     */
    public static int loadStartPhase;
    public static int loadPhase;
    public static int loadTotal;
    public static int loadIndex;
    public static int loadSubIndex;
    /**
     * Makes the loader start in phase 4 whatever lists were built; set by the main menu before it
     * enters loading state 11.
     */
    public static boolean hasExtraLayout;
    /**
     * Fixed resource id groups that the loading setup copies or concatenates into the load lists.
     */
    public static final short[] introResources;
    public static final short[] menuResources;
    public static final short[] sceneResources;
    public static final short[] baseResources;
    public static final short[] extraResources;
    /**
     * Ten dialog cells with one flag byte each, allocated afresh by states 15, 28 and 32 together
     * with dialogOpen true and dialogDirty false.
     */
    public static Cell[] dialogs;
    public static byte[] dialogFlags;
    public static boolean dialogOpen;
    public static boolean dialogDirty;
    /**
     * When -1, the left soft key's touch area is ignored; input_index_b does the same for the
     * right key.
     */
    public static int input_index_a;
    public static int input_index_b;
    /**
     * Reset to -1 every frame and set to 19 or 18 only in the frame a left or right soft key
     * fires.
     */
    public static int currentMode;
    public static boolean leftPressed;
    public static boolean rightPressed;
    /**
     * Touch rectangles for the soft keys, checked at rectangle index 0.
     */
    public static short[] leftTouchRect;
    public static short[] rightTouchRect;
    /**
     * Twenty reusable line buffers made in state 10; screens overwrite single lines in place with
     * setLength(0) and append.
     */
    public static StringBuffer[] textLines;
    public static StringBuffer[] textValues;
    public static int menuInput;
    public static int lineCount;
    /**
     * Per-line marker bytes; -1 on entry 0 marks that its one-time action in state 26 has been
     * used.
     */
    public static byte[] textFlags;
    public static boolean itemConfirmable;
    public static boolean itemToggle;
    public static boolean itemConfirmed;
    public static boolean itemSelected;
    public static boolean menuActive;
    public static int touchX;
    public static int touchY;
    public static boolean promptVisible;
    public static int prevLevelC;
    public static int prevLevelB;
    public static int prevLevelA;
    public static int currentLevel;
    static int pendingCode2;
    public static int promptResource;
    public static String promptText;
    public static int promptSelection;
    /**
     * 0, 1 or 2, set by main menu choices 2, 1 and 0; mode 0 adds the slot and round data at game
     * start, and other modes unload sprites 12 and 24.
     */
    public static int gameMode;
    public static int slotCount;
    public static boolean gamePaused;
    public static int slotCursor;
    public static int slotScroll;
    public static boolean[] slotVisible;
    public static String[] slotLabels;
    public static byte[] byteTable;
    public static byte[] slotValues;
    public static short[] cursorRect;
    public static int hitCount;
    public static int missCount;
    public static int streakCount;
    public static int bonusCount;
    public static int lastMissSlot;
    public static int lastHitSlot;
    public static boolean musicOn;
    /**
     * Keeps the challenge pick or restore in state 13 to once per run, whatever number of times
     * the menu is entered.
     */
    public static boolean bettingStarted;
    /**
     * Two touch rectangles, index 0 and 1, whose hits add digit 1 or 2 to cheatProgress.
     */
    public static short[] cheatPattern;
    public static boolean cheatUnlocked;
    /**
     * Decimal record of the recent touches on cheatPattern; cheatModulus limits how many digits
     * are kept, and zero turns the check off.
     */
    private static int cheatProgress;
    private static int cheatModulus;
    public static int returnState;
    public static boolean resultPending;
    /**
     * Level found by loadProgress in state 19, or -1 if none; it is restored into pageIndex and
     * menuInput when returning from prompt 33 with code 21.
     */
    public static int savedLevel;
    /**
     * 1 when state 19 found saved progress, 2 when a round is resumed, 0 otherwise; round setup
     * reads 2 to keep the saved time and round, and then sets it back to 0.
     */
    public static int loadMode;
    public static int currentSlot;
    public static int selectionStep;
    public static byte[] slotStates;
    /**
     * Drag bookkeeping reset in state 15, with -1 meaning no source or target and dragLimit set to
     * 6.
     */
    private static int dragFrom;
    private static int dragTo;
    private static int dragLimit;
    private static boolean dragging;
    public static boolean sceneLoaded;
    /**
     * Pointer position used when dragEnded is set to centre the rectangle being dragged.
     */
    static int dragStartX;
    static int dragStartY;
    static boolean dragActive;
    static boolean touchDown;
    /**
     * One-frame flag: acted on at most once and cleared at the end of every frame.
     */
    static boolean dragEnded;
    /**
     * Marks that a touch release was seen; it stays set for a second frame only when the release
     * came with an active drag.
     */
    static boolean exitRequested2;
    public static int lastTouchedRect;
    public static int candidateRect;
    /**
     * Rectangles packed four shorts each as x, y, width and height, so rectangle n starts at index
     * n * 4.
     */
    static short[] activeKeys;
    static boolean dragEnabled;
    static int hitIndex;
    /**
     * Press and release flags consumed at most once per frame; a release in state 32 waits until
     * hoverCol is 0.
     */
    public static boolean pointerPressedFlag;
    public static boolean pointerReleasedFlag;
    public static boolean dragCancelled;
    public static int hoverCol;
    public static boolean keepDialog;
    public static int dialogIndex;
    static int year;
    static int month;
    static int day;
    static int lastSelectionA;
    static int currentYear;
    static int currentMonth;
    static int selectedSlot;
    public static int scrollOffset;
    public static int savedCurrentLevel;
    public static int currentEntry;
    public static int pendingRectTarget;
    public static int savedPrevLevelB;
    public static int savedPrevLevelA;
    public static int savedPrevLevelC;
    public static int eventCode;
    public static boolean backEnabled;
    public static boolean confirmed;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    /**
     * Record written with saveRecord("pso", ...); offsets used here include 0 to 3 and 11 for
     * settings, 39 for the last slot, 424 onward for ratings, 469 and 1220 to 1225 for the daily
     * challenge, 1210 for round picks and 1236 onward for used-challenge flags.
     */
    static byte[] saveData;
    static byte[] menuFlags;

    /**
     * Runs a single frame: setup for a newly entered state, input bookkeeping, the state's update,
     * drawing, the pending transition and per-frame resets, in that order.
     */
    private void processGameState() {
        // Any Throwable from any step only prints a stack trace; the rest of that frame, including
        // render, transition and flag resets, is skipped and the next call starts over.
        try {
            // one-time setup of the state that was just entered
            if (initPending) {
                // Setup is chosen by bestTime, the state being entered, not by nextState.
                int state = bestTime;
                System.out.println(new StringBuffer().append("sate in constructor ").append(state).toString());
                switch (state) {
                    case 10:
                        // The back buffer is created once at 240 by 320 and reused if state 10 is
                        // entered again.
                        if (backBuffer == null) {
                            backBuffer = Image.createImage(240, 320);
                        }
                        sprites = new Sprite[62];
                        menus = new Cell[30];
                        // instruments and sprites refer to the same array, so sprites loaded
                        // through either name are seen by both.
                        instruments = sprites;
                        open("/2");
                        DataReader.loadSprite(28);
                        break;

                    case 11: {
                        // Loader counters and both lists are reset before the lists for the target
                        // state are built, so a target with no case leaves both lists null.
                        loadIndex = 0;
                        loadSubIndex = 0;
                        secondaryLoadList = null;
                        primaryLoadList = null;
                        Renderer.stopSound(0);
                        // Mode 0 headed for state 39, 17 or 18 requests resource 8; every other
                        // load requests 7.
                        CalendarHeader.requestResource(gameMode == 0
                                && (highlightRow == 39 || highlightRow == 17 || highlightRow == 18) ? 8 : 7);
                        new StringBuffer().append("..._loadToState = ").append(highlightRow);
                        switch (highlightRow) {
                            case 12:
                                // Case 12 and case 29 keep the shared final arrays themselves,
                                // while the other cases work on copies or on new arrays from
                                // DataReader.concat.
                                primaryLoadList = menuResources;
                                break;

                            case 13:
                            case 19:
                            case 34: {
                                short[] copy = new short[menuResources.length];
                                System.arraycopy(menuResources, 0, copy, 0, menuResources.length);
                                primaryLoadList = copy;
                                // The primary list is loaded first and the secondary list covers
                                // the rest; here that is base plus scene resources after the menu
                                // ones.
                                secondaryLoadList = DataReader.concat(baseResources, sceneResources);
                                break;
                            }

                            case 15: {
                                short[] copy = new short[sceneResources.length];
                                System.arraycopy(sceneResources, 0, copy, 0, sceneResources.length);
                                primaryLoadList = copy;
                                secondaryLoadList = DataReader.concat(DataReader.concat(baseResources, menuResources),
                                        extraResources);
                                break;
                            }

                            case 17: {
                                short[] copy = new short[extraResources.length];
                                System.arraycopy(extraResources, 0, copy, 0, extraResources.length);
                                primaryLoadList = copy;
                                secondaryLoadList = DataReader.concat(baseResources, sceneResources);
                                // CalendarHeader.addResource is given the list and an id to act
                                // on; here id 35 goes to the secondary list built just above.
                                CalendarHeader.addResource(secondaryLoadList, 35);
                                break;
                            }

                            case 18: {
                                short[] copy = new short[extraResources.length];
                                System.arraycopy(extraResources, 0, copy, 0, extraResources.length);
                                primaryLoadList = copy;
                                short[] source = useAltLayout ? menuResources : sceneResources;
                                short[] sourceCopy = new short[source.length];
                                System.arraycopy(source, 0, sourceCopy, 0, source.length);
                                secondaryLoadList = sourceCopy;
                                break;
                            }

                            case 28:
                                // The result screen loads scene resources as primary and base ones
                                // as secondary, both with id 30 passed to addResource, and id 51
                                // is added to the secondary list only at 100 percent progress.
                                secondaryLoadList = new short[baseResources.length];
                                System.arraycopy(baseResources, 0, secondaryLoadList, 0, baseResources.length);
                                primaryLoadList = new short[sceneResources.length];
                                System.arraycopy(sceneResources, 0, primaryLoadList, 0, sceneResources.length);
                                CalendarHeader.addResource(secondaryLoadList, 30);
                                CalendarHeader.addResource(primaryLoadList, 30);
                                if (DataReader.getProgressPercent() == 100) {
                                    CalendarHeader.addResource(secondaryLoadList, 51);
                                }
                                break;

                            case 29:
                                primaryLoadList = introResources;
                                break;

                            case 30: {
                                short[] copy = new short[menuResources.length];
                                System.arraycopy(menuResources, 0, copy, 0, menuResources.length);
                                secondaryLoadList = copy;
                                primaryLoadList = null;
                                break;
                            }

                            case 31: {
                                short[] copy = new short[menuResources.length];
                                System.arraycopy(menuResources, 0, copy, 0, menuResources.length);
                                primaryLoadList = copy;
                                secondaryLoadList = DataReader.concat(sceneResources, extraResources);
                                break;
                            }

                            case 32:
                            case 38:
                            case 39: {
                                // Entering the game, summary or ranking state clears sceneLoaded
                                // before its resources are listed.
                                sceneLoaded = false;
                                short[] copy = new short[baseResources.length];
                                System.arraycopy(baseResources, 0, copy, 0, baseResources.length);
                                primaryLoadList = copy;
                                secondaryLoadList = DataReader.concat(extraResources, menuResources);
                                // Id 30 goes to both lists only while sprite 30 is already loaded.
                                if (sprites[30] != null) {
                                    CalendarHeader.addResource(primaryLoadList, 30);
                                    CalendarHeader.addResource(secondaryLoadList, 30);
                                }
                                CalendarHeader.addResource(secondaryLoadList, 35);
                                break;
                            }

                            case 48:
                                primaryLoadList = new short[sceneResources.length];
                                System.arraycopy(sceneResources, 0, primaryLoadList, 0, sceneResources.length);
                                secondaryLoadList = DataReader.concat(baseResources, menuResources);
                                break;

                            default:
                                break;
                        }
                        // loadTotal is the combined length, so lists of 5 and 8 ids give 13, and a
                        // null list adds nothing.
                        loadTotal = 0;
                        if (primaryLoadList != null) {
                            loadTotal += primaryLoadList.length;
                        }
                        if (secondaryLoadList != null) {
                            loadTotal += secondaryLoadList.length;
                        }
                        // Phase 4 wins whenever hasExtraLayout is set; otherwise phase 1 is chosen
                        // when there is a secondary list and phase 2 when there is none.
                        if (hasExtraLayout) {
                            loadPhase = 4;
                        } else if (secondaryLoadList != null) {
                            loadPhase = 1;
                        } else {
                            loadPhase = 2;
                        }
                        loadStartPhase = loadPhase;
                        break;
                    }

                    case 12:
                        CalendarHeader.requestResource(31);
                        // sendKeyIfIdle(26, 1) is also used by states 15, 46 and 58 when they
                        // start.
                        sendKeyIfIdle(26, 1);
                        break;

                    case 13:
                        CalendarHeader.requestResource(14);
                        // The menu's key 26 is sent with -1 only when musicOn is set and the menu
                        // was not reached from prompt 33.
                        if (musicOn && pendingState != 33) {
                            sendKeyIfIdle(26, -1);
                        }
                        setupBoardLines(16, 1, 0, 0, 3, 10, false, 1, 1);
                        // Menu item 8 and 9 are enabled from Controller queries, and item 4 is
                        // always disabled here.
                        CalendarHeader.setItemEnabled(8, Controller.hasMoreGames());
                        CalendarHeader.setItemEnabled(4, false);
                        CalendarHeader.setItemEnabled(9, Controller.hasUpdates());
                        startScreen(4, 0, false, true, false);
                        currentSlot = 0;
                        hardMode = false;
                        resultPending = false;
                        if (!bettingStarted) {
                            // The int at saveData[1225] stores the lastSelectionA value the saved
                            // challenge was made for; a match means that challenge is still
                            // current and is restored.
                            boolean detect_new_challenge = lastSelectionA == Renderer.readSaveValue(1225);
                            if (!detect_new_challenge) { // new challenge
                                // Counts how many challenges have their used byte at 1236 + i set
                                // to 1.
                                int num_used_challenges = 0;
                                for (int i = 0; i < challengeCount; i++) {
                                    if (saveData[i + 1236] == 1) {
                                        num_used_challenges++;
                                    }
                                }

                                // every challenge was played: start over
                                if (num_used_challenges == challengeCount) {
                                    for (int i = 0; i < challengeCount; i++) {
                                        saveData[i + 1236] = 0;
                                    }
                                }

                                // Draws rows until one with a clear used byte is found, then marks
                                // it used at once so it is not picked again.
                                do {
                                    currentScreen = randomRange(0, animFrames.length);
                                } while (saveData[1236 + currentScreen] == 1);
                                saveData[1236 + currentScreen] = 1;
                                int playerType;
                                // The draw range comes from column 0 of the chosen row, and
                                // drawing repeats until containsCode accepts the column; a type
                                // outside 0 to 2 keeps the old selectedColumn.
                                do {
                                    playerType = animFrames[currentScreen][0];
                                    switch (playerType) {
                                        case 0:
                                            selectedColumn = randomRange(0, groupSplit);
                                            break;
                                        case 1:
                                            selectedColumn = randomRange(groupSplit, 17);
                                            break;
                                        case 2:
                                            selectedColumn = randomRange(0, 17);
                                            break;
                                        default:
                                            break;
                                    }
                                } while (!containsCode(selectedColumn));
                                // betCount is min plus step times a random count of steps; with
                                // min 2, max 10 and step 2 there are (10 - 2) / 2 + 1 = 5 steps,
                                // and a draw of 3 gives 8. The step column must be non-zero.
                                betCount = animFrames[currentScreen][minColumn] + animFrames[currentScreen][difficulty] * randomRange(0, (animFrames[currentScreen][maxColumn] - animFrames[currentScreen][minColumn]) / animFrames[currentScreen][difficulty] + 1);
                                // The clamp keeps betCount between the row's min and max whatever
                                // randomRange returns at its upper bound.
                                if (betCount < animFrames[currentScreen][minColumn]) {
                                    betCount = animFrames[currentScreen][minColumn];
                                } else if (betCount > animFrames[currentScreen][maxColumn]) {
                                    betCount = animFrames[currentScreen][maxColumn];
                                }

                                new StringBuffer().append("_m_nDayBetCounter: ").append(betCount);
                                CalendarHeader.updateChallengeInfo();
                                // The new challenge is saved at once: its key at 1225, progress 0
                                // at 469, row at 1220, column at 1221, target at 1222 and done
                                // flag 0 at 1224.
                                writeIntLE(saveData, 1225, lastSelectionA);
                                saveData[469] = 0;
                                saveData[1220] = (byte) currentScreen;
                                saveData[1221] = (byte) selectedColumn;
                                Formatter.writeSaveInt(1222, betCount);
                                saveData[1224] = 0;
                                saveRecord("pso", saveData);
                                bettingStarted = true;
                            } else { // old challenge
                                // Restores the row, column and target stored when the challenge
                                // was first picked.
                                currentScreen = saveData[1220];
                                selectedColumn = saveData[1221];
                                betCount = DataReader.readSaveInt(1222);
                                CalendarHeader.updateChallengeInfo();
                                bettingStarted = true;
                            }
                        }
                        break;

                    case 14:
                        // The two offsets are half of sprite 25's first frame width and height,
                        // and the same pattern is used by most list screens below.
                        setupBoardLines(35, 1, sprites[25].getFrameWidth(0) >> 1, sprites[25].getFrameHeight(0) >> 1, 3, 6, false, 0, 1);
                        startScreen(0, 1, false, false, false);
                        break;

                    case 15:
                        // Six fresh tab states and ten dialog cells; the cursor starts on the slot
                        // saved at saveData[39].
                        slotStates = new byte[6];
                        resetTabs();
                        CalendarHeader.requestResource(16);
                        flags |= 0x10;
                        selectionStep = 0;
                        DataReader.resetBoard();
                        dialogDirty = false;
                        dialogOpen = true;
                        dialogs = new Cell[10];
                        dialogFlags = new byte[10];
                        currentSlot = saveData[39];
                        dragTo = -1;
                        dragFrom = -1;
                        dragLimit = 6;
                        dragging = false;
                        selectCell(currentSlot);
                        sendKeyIfIdle(26, 1);
                        startMove(6, 5, 6, false, true);
                        // A saved slot of -1 passes -1 to configureKeys and any other slot passes
                        // 0.
                        Formatter.configureKeys(true, 2, currentSlot == -1 ? -1 : 0);
                        break;

                    case 17:
                        DataReader.initCredits();
                        break;

                    case 19:
                        Renderer.resetScreen();
                        setupScreen(0);
                        CalendarHeader.requestResource(4);
                        dragEnabled = false;
                        setupBoardLines(41, 29, 0, sprites[9].getFrameHeight(0) >> 1, 17, 17, true, 1, 0);
                        startScreen(5, 3, false, true, false);
                        // Coming back from prompt 33 with code 21 restores the saved level, saves
                        // the stats and confirms at once, skipping the lookup below.
                        if (pendingState == 33 && pendingCode2 == 21) {
                            pageIndex = menuInput = savedLevel;
                            writeStats(false);
                            saveRecord("pso", saveData);
                            Formatter.confirmSelection();
                            break;
                        }
                        // When saved progress exists its level is kept in savedLevel and loadMode
                        // becomes 1; otherwise savedLevel is -1 and loadMode is 0.
                        if (CalendarHeader.loadProgress(gameMode, true)) {
                            savedLevel = pageIndex;
                            loadMode = 1;
                        } else {
                            savedLevel = -1;
                            loadMode = 0;
                        }
                        DataReader.setMenuSelection(0);
                        menuActive = true;
                        resultPending = false;
                        Formatter.setHighlight(false);
                        sendKeyIfIdle(26, -1);
                        break;

                    case 20:
                        setupBoardLines(28, 1, sprites[25].getFrameWidth(0) >> 1, sprites[25].getFrameHeight(0) >> 1, 3, 7, false, 0, 1);
                        // Item 5 and the screen layout depend on vibration support, and item 6 on
                        // cheatUnlocked.
                        CalendarHeader.setItemEnabled(5, DataReader.hasVibration());
                        CalendarHeader.setItemEnabled(6, cheatUnlocked);
                        if (DataReader.hasVibration()) {
                            startScreen(18, 6, false, false, false);
                        } else {
                            startScreen(19, 6, false, false, false);
                        }
                        DataReader.refreshOptions();
                        initScoreTables();
                        break;

                    case 22:
                        bonusMode = false;
                        // Help requests resource 14 unless it was reached from the main menu,
                        // whose setup already requests it.
                        if (pendingState != 13) {
                            CalendarHeader.requestResource(14);
                        }
                        dragEnabled = false;
                        setupBoardLines(105, 1, sprites[25].getFrameWidth(0) >> 1, sprites[25].getFrameHeight(0) >> 1, 3, 5, false, 0, 1);
                        startScreen(8, 4, false, false, false);
                        break;

                    case 24:
                        if (pendingState == 25) {
                            Renderer.stopSound(0);
                        }
                        // Pausing from the game or the summary keeps sceneTime, stops sound, sets
                        // gamePaused and remembers the state in depthLevel, and then requests
                        // resource 3 for the game or 10 for the summary.
                        if (pendingState == 32 || pendingState == 38) {
                            pausedSceneTime = sceneTime;
                            Renderer.stopSound(0);
                            notifyKey(11);
                            dialogDirty = true;
                            gamePaused = true;
                            depthLevel = pendingState;
                            CalendarHeader.requestResource(pendingState == 32 ? 3 : 10);
                        }
                        setupBoardLines(88, 1, sprites[25].getFrameWidth(0) >> 1, sprites[25].getFrameHeight(0) >> 1, 3, 7, false, 0, 1);
                        if (gameMode == 0) {
                            String ltlbytestring = getString2(95);
                            if (textLines[1] != null) {
                                textLines[1].setLength(0);
                                textLines[1].append(ltlbytestring);
                            }

                            ltlbytestring = getString2(96);
                            if (textLines[4] != null) {
                                textLines[4].setLength(0);
                                textLines[4].append(ltlbytestring);
                            }
                        }
                        if (backEnabled) {
                            String ltlbytestring = getString2(98);
                            if (textLines[1] != null) {
                                textLines[1].setLength(0);
                                textLines[1].append(ltlbytestring);
                            }
                        }
                        startScreen(35, 0, false, false, false);
                        break;

                    case 25: {
                        setupBoardLines(28, 1, sprites[25].getFrameWidth(0) >> 1, sprites[25].getFrameHeight(0) >> 1, 3, 7, false, 0, 1);
                        // Without backEnabled item 2 is shown and item 6 is shown too if the cheat
                        // is unlocked; items 5 and 3 are always hidden on this screen.
                        boolean submenu_transparent = !backEnabled;
                        CalendarHeader.setItemEnabled(2, submenu_transparent);
                        CalendarHeader.setItemEnabled(6, cheatUnlocked && submenu_transparent);
                        CalendarHeader.setItemEnabled(5, false);
                        CalendarHeader.setItemEnabled(3, false);
                        if (submenu_transparent) {
                            startScreen(20, 5, false, false, false);
                        } else {
                            startScreen(21, 5, false, false, false);
                        }
                        DataReader.refreshOptions();
                        break;
                    }

                    case 26:
                        // Coming back from info screen 47 requests the resources of the state
                        // recorded in depthLevel: 3 for the game, or 2, 29 and 10 otherwise.
                        if (pendingState == 47) {
                            if (depthLevel == 32) {
                                CalendarHeader.requestResource(3);
                            } else {
                                CalendarHeader.requestResource(2);
                                CalendarHeader.requestResource(29);
                                CalendarHeader.requestResource(10);
                            }
                        }
                        setupBoardLines(108, 1, sprites[25].getFrameWidth(0) >> 1, sprites[25].getFrameHeight(0) >> 1, 3, 2, false, 0, 1);
                        startScreen(36, 5, false, false, false);
                        if (lastState == 49 && confirmed) {
                            boolean submenu_merge_lines = textLines[0] != null && textLines[0].charAt(0) != '!';
                            if (submenu_merge_lines && textFlags[0] != -1) {
                                seekEventRead(touchX, touchY);
                                // For hint sprite 25, frames 0 and 1 become 2 and frames 4 and 5
                                // become 6; other frames stay as they are.
                                if (hintStep == 25) {
                                    if (cellState == 0 || cellState == 1) {
                                        cellState = 2;
                                    } else if (cellState == 4 || cellState == 5) {
                                        cellState = 6;
                                    }
                                }
                                seekEvent(touchX, touchY);
                                // Marks the action as used so that later entries into state 26 do
                                // not repeat it.
                                textFlags[0] = -1;
                            }
                        }
                        break;

                    case 27:
                        Renderer.initGallery();
                        break;

                    case 28: {
                        // Stars are half the tab hits rounded down, so 7 hits give 3 stars and
                        // text 415; the value is stored at saveData[424 + currentSlot], and 0 or
                        // more than 4 stars leave ratingTextId unchanged.
                        int ltltopint = countTabHits(currentSlot);
                        ratingAnimStep = 0;
                        starRating = ltltopint >> 1;
                        saveData[424 + currentSlot] = (byte) starRating;
                        dialogDirty = false;
                        dialogOpen = true;
                        dialogs = new Cell[10];
                        dialogFlags = new byte[10];
                        switch (starRating) {
                            case 1:
                                ratingTextId = 403;
                                break;
                            case 2:
                                ratingTextId = 409;
                                break;
                            case 3:
                                ratingTextId = 415;
                                break;
                            case 4:
                                ratingTextId = 421;
                                break;
                            default:
                                break;
                        }
                        CalendarHeader.requestResource(16);
                        break;
                    }

                    case 29:
                        CalendarHeader.initSoundPrompt();
                        break;

                    case 30:
                        Renderer.stopSound(0);
                        // With useSecondLink set the secondary link opens and the first-visit save
                        // below is skipped.
                        if (useSecondLink) {
                            Controller.openSecondaryLink();
                            break;
                        }
                        // The first time through, menuFlags[0] becomes 1 and commitSave runs
                        // before the link string 72 is opened.
                        if (menuFlags[0] == 0) {
                            menuFlags[0] = 1;
                            commitSave();
                        }
                        Controller.openLink(getString2(72), 0);
                        break;

                    case 31:
                        Formatter.initLanguage();
                        break;

                    case 32: {
                        frame = 0;
                        // Pages 11 to 16 use soft-key set 41 and all other pages use set 39.
                        switch (pageIndex) {
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                                DataReader.setSoftKeys(41, 1, 0, 1);
                                break;

                            default:
                                DataReader.setSoftKeys(39, 3, 0, 3);
                                break;
                        }
                        Formatter.setKeyEnabled(0, true);
                        // Per-round counters and indexes are cleared, with -1 meaning no pressed,
                        // hovered, target or selected item.
                        comboCount = 0;
                        clickCount = 0;
                        elapsedTime = 0L;
                        bestCount = 0;
                        activeSlot = 0;
                        lastHoverX = 0;
                        lastHoverY = 0;
                        pressedIndexA = -1;
                        pressedIndexB = -1;
                        hoverIndex = -1;
                        targetIndex = -1;
                        posY = -1;
                        selectedIndex = -1;
                        cancelPending = false;
                        pressedFlag = false;
                        lastEventId = -1;
                        // Only a fresh round without backEnabled gets a time limit: lastKey2 comes
                        // from rectBuffer, and timeRemaining is reset unless the round is being
                        // resumed.
                        if (resultPending && !backEnabled) {
                            if (gameMode == 0) {
                                lastKey2 = rectBuffer[passTier];
                            } else {
                                lastKey2 = rectBuffer[pageIndex];
                            }
                            if (loadMode != 2) {
                                timeRemaining = lastKey2 * 1000;
                            }
                        }
                        brush = false;
                        if (!backEnabled && saveData[12] == 0) {
                            // The delay is 180000 ms plus 60 ms per random step, so a draw of 500
                            // arms timer 14 for 210000 ms from now; it is armed only when
                            // saveData[12] is 0 and backEnabled is off.
                            long ltllength = 180000 + 60 * randomRange(0, 1000);
                            timerDeadlines[14] = System.currentTimeMillis() + ltllength;
                            timerElapsed[14] = 0L;
                        }
                        // Every round gets fresh four-entry arrays, one entry per slot.
                        gained = new short[4];
                        shortTable = new short[4];
                        slotTimers = new short[4];
                        endX = new short[4];
                        endY2 = new short[4];
                        curX = new short[4];
                        curY = new short[4];
                        noteLengths = new short[4];
                        flags2 = new short[4];
                        durations2 = new byte[4];
                        moving = new boolean[4];
                        slotLocked = new boolean[4];
                        if (flags2 != null) {
                            // Every flags2 entry starts at -1.
                            for (int i1 = 0; i1 < flags2.length; i1++) {
                                flags2[i1] = -1;
                            }
                        }
                        dialogDirty = false;
                        dialogOpen = true;
                        dialogs = new Cell[10];
                        dialogFlags = new byte[10];
                        dragEnabled = false;
                        Formatter.resetScores();
                        CalendarHeader.resetGameState();
                        hitCount = 0;
                        missCount = 0;
                        streakCount = 0;
                        bonusCount = 0;
                        lastHitSlot = -1;
                        lastMissSlot = -1;
                        // Cells 9 and 10 are reset to their default animation and then set to
                        // animation 2 and 1.
                        Cell ltlcomment = menus[9];
                        ltlcomment.setAnimation(Cell.DEFAULT_ANIMATION, 1);
                        ltlcomment.setAnimation(2, 1);
                        ltlcomment = menus[10];
                        ltlcomment.setAnimation(Cell.DEFAULT_ANIMATION, 1);
                        ltlcomment.setAnimation(1, 1);
                        // Both meters start at 112.
                        meterLeft = 112;
                        meterRight = 112;
                        colorIssueMsg = false;
                        // When resuming, the saved progress is loaded without the flag used in
                        // state 19, and key 2 is enabled at level 39.
                        if (loadMode == 2) {
                            CalendarHeader.loadProgress(gameMode, false);
                            if (currentLevel == 39) {
                                Formatter.setKeyEnabled(2, true);
                            }
                        }
                        // Pages 1, 2, 5, 8 and 10 have no setup call here.
                        switch (pageIndex) {
                            case 0:
                                CalendarHeader.initMatchGame();
                                break;

                            case 3:
                                Formatter.initSortGame();
                                break;

                            case 4:
                                DataReader.initMemoryGame();
                                break;

                            case 6:
                                Renderer.initSequenceGame();
                                break;

                            case 7:
                                DataReader.initCountGame();
                                break;

                            case 9:
                                Formatter.initPatternGame();
                                break;

                            case 11:
                                Renderer.initSpotGame();
                                break;

                            case 12:
                                DataReader.initReactionGame();
                                break;

                            case 13:
                                Formatter.initMazeGame();
                                break;

                            case 14:
                                Formatter.initAimGame();
                                break;

                            case 15:
                                Formatter.initRhythmGame();
                                break;

                            case 16:
                                DataReader.initBalanceGame();
                                break;

                            default:
                                break;
                        }
                        if (gameMode == 0) {
                            // Mode 0 adds a twelve-entry slot list, a four-short cursor rectangle
                            // and, on pages below 12, the round picks.
                            cursorMode = 17;
                            slotLabels = new String[12];
                            byteTable = new byte[12];
                            slotValues = new byte[12];
                            slotVisible = new boolean[12];
                            cursorRect = new short[4];
                            slotCursor = 0;
                            slotScroll = 0;
                            slotCount = 0;
                            seekEventRead(43, 0);
                            // cursorRect is filled from cursorMoveX and cursorMoveY and from the
                            // size of sprites[hintStep] at frame cellState, read after
                            // seekEventRead(43, 0) has run.
                            Renderer.setRect(cursorRect, 0, cursorMoveX, cursorMoveY, sprites[hintStep].getFrameWidth(cellState), sprites[hintStep].getFrameHeight(cellState));
                            if (pageIndex < 12) {
                                // Page 11 uses 4 rounds and the other pages below 12 use 6, copied
                                // from saveData starting at 1210.
                                int roundCount = pageIndex == 11 ? 4 : 6;
                                usedRounds = new byte[roundCount];
                                freeRounds = new byte[roundCount];
                                System.arraycopy(saveData, 1210, usedRounds, 0, roundCount);
                                // A new round is drawn unless a resumed game has timedOut set.
                                if (loadMode != 2 || !timedOut) {
                                    pickRandomRound();
                                }
                            }
                            checkThresholds();
                        }
                        CalendarHeader.requestResource(2);
                        DataReader.resetInput();
                        if (!backEnabled) {
                            // Without backEnabled the slot's key 30 + currentSlot is sent; with
                            // it, key 1 is notified.
                            sendKeyIfIdle(30 + currentSlot, 1);
                        } else {
                            notifyKey(1);
                        }
                        // cursorLevel counts how many rounds have started, and loadMode is cleared
                        // so the next start is fresh.
                        cursorLevel++;
                        loadMode = 0;
                        if (gameMode != 0) {
                            // Outside mode 0, sprites 12 and 24 are unloaded if they are loaded.
                            if (sprites[12] != null) {
                                DataReader.unloadSprite(12);
                            }
                            if (sprites[24] != null) {
                                DataReader.unloadSprite(24);
                            }
                        }
                        break;
                    }

                    case 33:
                        // The resource id and prompt text are set by whoever requested state 33,
                        // and selection starts at 0.
                        CalendarHeader.requestResource(promptResource);
                        promptSelection = 0;
                        setupBoardLines(114, 1, 0, -1, 3, 2, false, 0, 1);
                        System.out.println("from4");
                        System.out.println("from6");
                        System.out.println("from7");
                        System.out.println("from8");
                        promptVisible = true;
                        System.out.println("from9");
                        startScreen(32, 6, false, true, false);
                        System.out.println("from10");
                        seekEventSetText(32, 5, promptText, 0);
                        System.out.println("from11");
                        break;

                    case 34:
                        Renderer.resetScreen();
                        setupScreen(2);
                        CalendarHeader.requestResource(4);
                        dragEnabled = false;
                        setupBoardLines(41, 29, 0, sprites[9].getFrameHeight(0) >> 1, 17, bonusMode ? 18 : 17, true, 1, 0);
                        startScreen(5, 3, false, true, false);
                        DataReader.setMenuSelection(0);
                        menuActive = true;
                        if (bonusMode) {
                            String test = getString2(109);
                            if (textLines[17] != null) {
                                textLines[17].setLength(0);
                                textLines[17].append(test);
                            }
                            seekEventSetText(5, 21, null, 327);
                        }
                        initMenu();
                        break;

                    case 35:
                        Renderer.initStatsScreen();
                        break;

                    case 36: {
                        CalendarHeader.requestResource(useAltLayout ? 6 : 0);
                        // Frame 27 is drawn into the back buffer once on entry to the result
                        // state.
                        paintFrame(backBuffer.getGraphics(), 27, 0, 0);
                        Formatter.setResultVisible(false);
                        // Cell 12 loops animation 3 when brush is set and animation 5 otherwise.
                        int ltlcontt = brush ? 3 : 5;
                        Cell ltlcontar7 = menus[12];
                        ltlcontar7.setAnimation(Cell.DEFAULT_ANIMATION, 1);
                        ltlcontar7.setAnimation(ltlcontt, -1);
                        break;
                    }

                    case 38:
                        DataReader.resetInput();
                        // Entering the summary with event code -6 or -5 reapplies the held entry,
                        // clearing currentEntry first so setCurrentEntry sees -1, and prepares its
                        // track when a rectangle target is pending.
                        if (currentEntry != -1 && (eventCode == -6 || eventCode == -5)) {
                            int entry = currentEntry;
                            currentEntry = -1;
                            setCurrentEntry(entry);
                            if (pendingRectTarget != -1) {
                                prepareTrack(entry, pendingRectTarget, true);
                            }
                        }
                        // The four level values are kept so they can be restored later.
                        savedCurrentLevel = currentLevel;
                        savedPrevLevelB = prevLevelB;
                        savedPrevLevelA = prevLevelA;
                        savedPrevLevelC = prevLevelC;
                        DataReader.setSoftKeys(40, 3, 0, 3);
                        Formatter.setKeyEnabled(0, true);
                        Formatter.setKeyEnabled(1, true);
                        Formatter.setKeyEnabled(2, soundEnabled);
                        // With music disabled, the summary is shown at once unless returning from
                        // prompt 33, in which case resource 2 or 9 is requested depending on
                        // confirmed.
                        if (!musicEnabled) {
                            if (pendingState != 33) {
                                Formatter.showSummary();
                                break;
                            }
                            CalendarHeader.requestResource(confirmed ? 2 : 9);
                        }
                        break;

                    case 40:
                        DataReader.initShop();
                        break;

                    case 41:
                        CalendarHeader.initTutorial();
                        break;

                    case 46:
                        seekEventSetText(7, 2, null, 330);
                        seekEventSetText(7, 3, null, 329);
                        seekEventSetFlag(7, 4, false);
                        seekEventSetFlag(7, 2, true);
                        CalendarHeader.requestResource(28);
                        sendKeyIfIdle(26, 1);
                        break;

                    case 47: {
                        // Title and body ids come from infoTitleId and infoTextId, which state 26
                        // sets before it moves here.
                        seekEventSetText(9, 3, null, infoTitleId);
                        flags |= 0x10;
                        Formatter.configureKeys(true, 2, -1);
                        String busy = getString2(infoTextId);
                        layoutScrollingText(busy, 9, 4);
                        CalendarHeader.requestResource(21);
                        break;
                    }

                    case 49:
                        // Like state 24, remembers in depthLevel whether the game or summary was
                        // left and requests its resource.
                        if (pendingState == 32 || pendingState == 38) {
                            depthLevel = pendingState;
                            CalendarHeader.requestResource(pendingState == 32 ? 3 : 10);
                        }
                        setupBoardLines(99, 1, sprites[25].getFrameWidth(0) >> 1, sprites[25].getFrameHeight(0) >> 1, 3, 6, false, 0, 1);
                        startScreen(34, 0, false, false, false);
                        break;

                    case 50:
                        Formatter.initHighscores();
                        break;

                    case 51: {
                        // Without keepDialog the dialog restarts at entry 0.
                        if (!keepDialog) {
                            dialogIndex = 0;
                        }
                        setupBoardLines(-1, -1, 0, 0, 3, 3, false, 1, 0);
                        startScreen(12, 0, false, true, false);
                        scrollOffset = 0;
                        // The date is read again unless returning from calendar 57 with keepDialog
                        // set, which keeps the date picked there.
                        if (pendingState != 57 || !keepDialog) {
                            Renderer.readDate();
                            day = selectedSlot;
                            month = currentMonth;
                            year = currentYear;
                        }
                        CalendarHeader.setMonth(month);
                        DataReader.refreshChallenge();
                        // Template 661 + currentScreen gets %sn replaced by name 41 +
                        // selectedColumn and %sc by betCount, so with betCount 6 the placeholder
                        // becomes 6.
                        String str3 = getString2(661 + currentScreen);
                        String format = DataReader.replace(str3, "%sn", getString2(41 + selectedColumn));
                        String formatA = DataReader.replace(format, "%sc", new StringBuffer().append("").append(betCount).toString());
                        seekEventSetText(16, 8, formatA, 10);
                        seekEventSetText(16, 10, Formatter.formatValue(focusIndex2, true), 12);
                        // If the challenge key no longer matches, shown progress is reset to 0
                        // before it is displayed.
                        boolean challengeExists = lastSelectionA == Renderer.readSaveValue(1225);
                        if (!challengeExists) {
                            saveData[469] = 0;
                        }
                        // Counted challenges show saveData[469] over betCount, such as 3/6; others
                        // show 1/1 when saveData[1224] is 1 and 0/1 otherwise.
                        if (animFrames[currentScreen][challengeKind] == 0) {
                            formatA = new StringBuffer().append("").append(saveData[469]).append("/").append(betCount).toString();
                            seekEventSetText(16, 12, formatA, 14);
                        } else {
                            int status = saveData[1224] == 1 ? 1 : 0;
                            formatA = new StringBuffer().append("").append(status).append("/1").toString();
                            seekEventSetText(16, 12, formatA, 14);
                        }
                        DataReader.finishChallengeSetup();
                        playSequence(12);
                        break;
                    }

                    case 52: {
                        Renderer.resetScreen();
                        setupScreen(3);
                        CalendarHeader.requestResource(4);
                        setupBoardLines(41, 29, 0, sprites[9].getFrameHeight(0) >> 1, 17, 18, true, 1, 0);
                        String title = getString2(292);
                        if (textLines[17] != null) {
                            textLines[17].setLength(0);
                            textLines[17].append(title);
                        }
                        startScreen(5, 3, false, true, false);
                        DataReader.setMenuSelection(0);
                        menuActive = true;
                        seekEventSetText(5, 21, null, 326);
                        initMenu();
                        break;
                    }

                    case 53:
                        resetLevel();
                        break;

                    case 54: {
                        Renderer.resetScreen();
                        CalendarHeader.requestResource(4);
                        setupScreen(1);
                        setupBoardLines(41, 29, 0, sprites[9].getFrameHeight(0) >> 1, 17, 18, true, 1, 0);
                        String title = getString2(144);
                        if (textLines[17] != null) {
                            textLines[17].setLength(0);
                            textLines[17].append(title);
                        }
                        startScreen(5, 3, false, true, false);
                        DataReader.setMenuSelection(0);
                        menuActive = true;
                        seekEventSetText(5, 21, null, 325);
                        DataReader.loadAchievements();
                        break;
                    }

                    case 55:
                        DataReader.initAwards();
                        break;

                    case 57:
                        Formatter.initCalendar();
                        break;

                    case 58:
                        // saveData[29] is set when this state is entered, and timer 18 is armed
                        // 350 ms ahead.
                        saveData[29] = 1;
                        seekEventSetFlag(7, 2, false);
                        seekEventSetFlag(7, 4, true);
                        seekEventSetText(7, 3, null, 198);
                        seekEventSetText(7, 4, null, 218);
                        CalendarHeader.requestResource(28);
                        timerDeadlines[18] = System.currentTimeMillis() + 350L;
                        timerElapsed[18] = 0L;
                        sendKeyIfIdle(26, 1);
                        break;

                    default:
                        break;
                }
                // Cleared only after the whole setup switch, so setup runs once per entry and a
                // helper that raised the flag during setup would have it overwritten.
                initPending = false;
            }

            // Runs every frame before input is read.
            if (frameDelay != -1) {
                frameDelay--;
            }

            // touch press / release bookkeeping
            if (pointerPressedFlag) {
                System.out.println("here here here");
                pointerPressedFlag = false;
                touchDown = true;
                dragActive = true;
                if (candidateRect != -1 && Formatter.isTouched(activeKeys, candidateRect)) {
                    hitIndex = candidateRect;
                } else {
                    hitIndex = findHitIndex(activeKeys);
                }
                new StringBuffer().append("m_touchedRectId = ").append(hitIndex);
            } else if (pointerReleasedFlag && (hoverCol == 0 && bestTime == 32 || bestTime != 32)) {
                touchDown = false;
                pointerReleasedFlag = false;
                exitRequested2 = true;
                // Release clears the touched rectangle and lastTouchedRect.
                if (hitIndex != -1) {
                    hitIndex = -1;
                    lastTouchedRect = -1;
                }
                dragCancelled = false;
            }
            if (dragActive && hitIndex == -1) {
                new StringBuffer().append("Touched rect = ").append(hitIndex);
            }
            // A dragged rectangle is centred on the drag point: with width 40 and height 20,
            // dropping at (100, 60) gives x 80 and y 50.
            if (dragEnded && hitIndex != -1 && dragEnabled && activeKeys != null) {
                int ltlcontex = hitIndex << 2;
                activeKeys[ltlcontex] = (short) (dragStartX - (activeKeys[ltlcontex + 2] >> 1));
                activeKeys[ltlcontex + 1] = (short) (dragStartY - (activeKeys[ltlcontex + 3] >> 1));
                new StringBuffer().append("Drag rect #").append(hitIndex);
            }
            // Cleared before the soft-key checks so only a key that fires this frame sets it.
            currentMode = -1;
            // left and right soft key touch areas
            if (itemSelected || (flags & 8) == 0) {
                if (input_index_a != -1) {
                    if (leftPressed) {
                        if (hitTestRectEnabled(leftTouchRect, 0)) {
                            currentMode = 19;
                            notifyKey(7);
                        } else if (exitRequested2 || !Formatter.isTouched(leftTouchRect, 0)) {
                            leftPressed = false;
                        }
                    } else if (Formatter.isTouched(leftTouchRect, 0)) {
                        leftPressed = true;
                    }
                }
                if (input_index_b != -1) {
                    if (rightPressed) {
                        if (hitTestRectEnabled(rightTouchRect, 0)) {
                            currentMode = 18;
                            notifyKey(22);
                        } else if (exitRequested2 || !Formatter.isTouched(rightTouchRect, 0)) {
                            rightPressed = false;
                        }
                    } else if (Formatter.isTouched(rightTouchRect, 0)) {
                        rightPressed = true;
                    }
                }
            }
            // With bit 0x8 set, touchX is used as a track index: an active track at that index is
            // stopped, and otherwise a move starts or the sequence is cleared.
            if ((flags & 8) != 0) {
                int sysge = touchX;
                if (!(activeTrackCount != 0 && activeTrack.length - 1 >= sysge && activeTrack[sysge] != -1)) {
                    if (!itemSelected && !itemConfirmable) {
                        itemSelected = true;
                        // itemSelected is set first, and only when the item is not confirmable; a
                        // confirmable item instead sets itemConfirmed once and clears the
                        // sequence.
                        startMove(touchX, touchY, lineCount, itemToggle, true);
                    } else if (itemConfirmable && !itemConfirmed) {
                        itemConfirmed = true;
                        clearSequence(touchX);
                    }
                } else {
                    stopTrack(touchX);
                }
            }

            // per-frame update of the current state
            stateUpdate:
            switch (bestTime) {
                case 10:
                    // While cell 0 is playing it advances by half of cursorMoveSpeed each frame,
                    // and the frame it finishes loads the base data.
                    if (!menus[0].isFinished()) {
                        menus[0].update(cursorMoveSpeed >> 1);
                        if (menus[0].isFinished()) {
                            // Timer 0 gets 3 seconds, after which the check below moves on to
                            // state 29.
                            timerDeadlines[0] = System.currentTimeMillis() + 3000L;
                            timerElapsed[0] = 0L;
                            DataReader.loadSprite(22);
                            DataReader.loadSprite(43);
                            textLines = new StringBuffer[20];
                            textValues = new StringBuffer[20];
                            textFlags = new byte[20];
                            // All twenty line and value buffers are created empty before any
                            // screen writes into them.
                            for (int ltlbuffer = 0; ltlbuffer < 20; ltlbuffer++) {
                                textLines[ltlbuffer] = new StringBuffer();
                                textLines[ltlbuffer].setLength(0);
                                textValues[ltlbuffer] = new StringBuffer();
                                textValues[ltlbuffer].setLength(0);
                            }
                            int langIndex = 0;
                            // The string table always loads from "/EN" at index 0, read through
                            // decompressChunk when compressedChunk is set and from resourceStream
                            // otherwise.
                            String ltllast = "/EN";
                            clearStringTable();
                            open(ltllast);
                            seekToOffset(langIndex);
                            if (compressedChunk) {
                                byte[] compressed = decompressChunk(langIndex);
                                readStringTable(new ByteArrayInputStream(compressed));
                            } else {
                                readStringTable(resourceStream);
                            }
                            // The stream and string cache are reset after reading and before
                            // Controller.init runs.
                            resetStream();
                            resetStringCache();
                            Controller.init(GloftPSO3.instance, GloftPSO3.display, 320, 240);
                        }
                        break;
                    }
                    // Runs only on frames after the animation has finished, because the branch
                    // above breaks.
                    if (DataReader.timerExpired(0)) {
                        Renderer.gotoState(29);
                    }
                    break;

                case 11:
                    Renderer.updateLoading();
                    break;

                case 12:
                    // Waits for a touch release before moving to the main menu.
                    if (exitRequested2) {
                        // The usual request: remember the current state, name the next one and
                        // raise both flags.
                        pendingState = bestTime;
                        nextState = 13;
                        transitionPending = true;
                        initPending = true;
                    }
                    break;

                case 13:
                    if (itemSelected) {
                        // -1 means nothing was picked; item 7 notifies key 22 and shows popup 17,
                        // and any other item is confirmed.
                        switch (DataReader.getMenuSelection()) {
                            case -1:
                                break;

                            case 7:
                                notifyKey(22);
                                DataReader.showPopup(17, -1);
                                break;

                            default:
                                Formatter.confirmSelection();
                                break;
                        }
                        break;
                    }
                    if (itemConfirmed) {
                        // Confirmed choice: 0 starts mode 2, 1 goes to state 19 in mode 1, 2
                        // starts mode 0, 3 goes to high scores, 5 to help, 6 to options, and 8 and
                        // 9 fall through to link state 30.
                        switch (menuInput) {
                            case 0:
                                musicOn = true;
                                gameMode = 2;
                                // With saved mode 2 progress the round is resumed; otherwise a
                                // random slot up to saveData[32] is drawn on page 0, and
                                // saveData[0] is set and saved the first time.
                                if (CalendarHeader.loadProgress(2, true)) {
                                    loadMode = 2;
                                } else {
                                    currentSlot = randomRange(0, saveData[32] + 1);
                                    pageIndex = 0;
                                    if (saveData[0] == 0) {
                                        saveData[0] = 1;
                                        saveRecord("pso", saveData);
                                    }
                                }
                                CalendarHeader.setLevel(pageIndex);
                                // The loader targets state 39 here and state 48 for mode 0, with
                                // hasExtraLayout set so loading starts in phase 4.
                                highlightRow = 39;
                                hasExtraLayout = true;
                                pendingState = bestTime;
                                nextState = 11;
                                transitionPending = true;
                                initPending = true;
                                break stateUpdate;

                            case 1:
                                musicOn = true;
                                gameMode = 1;
                                pendingState = bestTime;
                                nextState = 19;
                                transitionPending = true;
                                initPending = true;
                                break stateUpdate;

                            case 2:
                                musicOn = true;
                                gameMode = 0;
                                // Existing mode 0 progress shows popup 21 and leaves the
                                // transition to that popup.
                                if (CalendarHeader.loadProgress(0, true)) {
                                    DataReader.showPopup(21, 0);
                                    break stateUpdate;
                                }
                                highlightRow = 48;
                                hasExtraLayout = true;
                                pendingState = bestTime;
                                nextState = 11;
                                transitionPending = true;
                                initPending = true;
                                break stateUpdate;

                            case 3:
                                pendingState = bestTime;
                                nextState = 50;
                                transitionPending = true;
                                initPending = true;
                                musicOn = false;
                                break stateUpdate;

                            case 5:
                                pendingState = bestTime;
                                nextState = 22;
                                transitionPending = true;
                                initPending = true;
                                musicOn = false;
                                break stateUpdate;

                            case 6:
                                pendingState = bestTime;
                                nextState = 20;
                                transitionPending = true;
                                initPending = true;
                                musicOn = false;
                                break stateUpdate;

                            // Choices 8 and 9 leave the inner switch and reach the state 30
                            // request below, with 9 setting useSecondLink first.
                            case 8:
                                break;

                            case 9:
                                useSecondLink = true;
                                break;

                            // Any other value leaves the state without a change.
                            default:
                                break stateUpdate;
                        }
                        pendingState = bestTime;
                        nextState = 30;
                        transitionPending = true;
                        initPending = true;
                        musicOn = false;
                    }
                    break;

                case 14:
                    DataReader.updateAbout();
                    break;

                case 15:
                    updateState();
                    break;

                case 17:
                    Formatter.updateCredits();
                    break;

                case 18:
                    Renderer.updateInstructions();
                    break;

                case 19:
                    DataReader.updateModeSelect();
                    break;

                case 20:
                case 25:
                    if (itemSelected) {
                        // secret touch sequence on the options screen
                        if (bestTime == 20 && !cheatUnlocked && cheatModulus != 0) {
                            if (hitTestRectEnabled(cheatPattern, 0)) {
                                // Each touch trims the record to the digits the modulus keeps and
                                // appends 1 or 2; with a modulus of 10000000 the record never
                                // holds more than eight digits.
                                cheatProgress %= cheatModulus;
                                cheatProgress = cheatProgress * 10 + 1;
                            } else if (hitTestRectEnabled(cheatPattern, 1)) {
                                cheatProgress %= cheatModulus;
                                cheatProgress = cheatProgress * 10 + 2;
                            }
                            // On a match the cheat unlocks and state 20 is re-entered so its setup
                            // shows item 6.
                            if (cheatProgress == 21221121) {
                                cheatUnlocked = true;
                                pendingState = bestTime;
                                nextState = 20;
                                transitionPending = true;
                                initPending = true;
                            }
                        }
                        switch (DataReader.getMenuSelection()) {
                            case -1:
                                break;

                            case 0:
                                commitSave();
                                // Item 0 flips saveData[1] between 0 and 1 and saves it, after
                                // commitSave runs.
                                saveData[1] = (byte) (1 - saveData[1]);
                                saveRecord("pso", saveData);
                                DataReader.refreshOptions();
                                notifyKey(22);
                                break;

                            case 1:
                                commitSave();
                                saveData[2] = (byte) (1 - saveData[2]);
                                saveRecord("pso", saveData);
                                // 0 in saveData[2] restarts sound, with key 29 on screen 20 and
                                // key 23 on screen 25; any other value stops sound channel 0.
                                if (bestTime == 20) {
                                    if (saveData[2] == 0) {
                                        sendKeyIfIdle(29, 0);
                                    } else {
                                        Renderer.stopSound(0);
                                    }
                                } else if (saveData[2] == 0) {
                                    sendKeyIfIdle(23, 1);
                                } else {
                                    Renderer.stopSound(0);
                                }
                                DataReader.refreshOptions();
                                break;

                            case 2:
                                // Item 2 flips saveData[3] and saves it.
                                saveData[3] = (byte) (1 - saveData[3]);
                                saveRecord("pso", saveData);
                                DataReader.refreshOptions();
                                notifyKey(22);
                                break;

                            case 3: {
                                saveData[11] = 0;
                                int textId = saveData[11] == 0 ? 18 : saveData[11] + 316 - 1;
                                saveRecord("pso", saveData);
                                String ltlbytestring5 = getString2(textId);
                                if (textValues[3] != null) {
                                    textValues[3].setLength(0);
                                    textValues[3].append(ltlbytestring5);
                                }
                                break;
                            }

                            // Item 5 shows popup 20.
                            case 5:
                                DataReader.showPopup(20, -1);
                                notifyKey(22);
                                break;

                            default:
                                Formatter.confirmSelection();
                                break;
                        }
                    }
                    if (itemConfirmed) {
                        switch (menuInput) {
                            case -2: {
                                // Back from 20 returns to the main menu; back from 25 returns to
                                // 49 or 44 if it came from one of them, and to pause 24 otherwise.
                                int ltlcontoint = bestTime == 20 ? 13 : pendingState != 49 && pendingState != 44 ? 24 : pendingState;
                                pendingState = bestTime;
                                nextState = ltlcontoint;
                                transitionPending = true;
                                initPending = true;
                                break;
                            }

                            case 4:
                                pendingState = bestTime;
                                nextState = 31;
                                transitionPending = true;
                                initPending = true;
                                break;

                            case 6:
                                // returnState records whether about screen 14 was opened from 20
                                // or 25.
                                returnState = bestTime;
                                pendingState = bestTime;
                                nextState = 14;
                                transitionPending = true;
                                initPending = true;
                                break;

                            default:
                                break;
                        }
                    }
                    break;

                case 22:
                    DataReader.updateHelp();
                    break;

                case 23:
                    // Saves before the application is destroyed.
                    commitSave();
                    GloftPSO3.instance.destroyApp(true);
                    break;

                case 24:
                    Formatter.updatePauseMenu();
                    break;

                case 26:
                    // A pick is confirmed only when menuInput is negative or its cell is not
                    // hidden.
                    if (itemSelected && DataReader.getMenuSelection() != -1 && (menuInput < 0 || !isCellHidden(menuInput))) {
                        Formatter.confirmSelection();
                    }
                    if (itemConfirmed) {
                        switch (menuInput) {
                            case -2: {
                                // Back returns to lastState.
                                int ltlapp = lastState;
                                pendingState = bestTime;
                                nextState = ltlapp;
                                transitionPending = true;
                                initPending = true;
                                break;
                            }

                            case 0:
                                // After the state 49 action ran, item 0 does nothing.
                                if (lastState == 49 && confirmed) {
                                    break;
                                }
                                // Info ids depend on the page, so page 3 gives title 547 and text
                                // 569; item 1 uses the fixed ids 109 and 677.
                                infoTitleId = 544 + pageIndex;
                                infoTextId = 566 + pageIndex;
                                pendingState = bestTime;
                                nextState = 47;
                                transitionPending = true;
                                initPending = true;
                                break;

                            case 1:
                                infoTitleId = 109;
                                infoTextId = 677;
                                pendingState = bestTime;
                                nextState = 47;
                                transitionPending = true;
                                initPending = true;
                                break;

                            default:
                                DataReader.showMessage("Coming soon...", 26, true, true, -1);
                                break;
                        }
                    }
                    break;

                case 27:
                    DataReader.updateGallery();
                    break;

                case 28:
                    DataReader.updateRating();
                    break;

                case 29:
                    DataReader.showPopup(16, -1);
                    break;

                case 30:
                    checkExit();
                    break;

                case 31:
                    DataReader.updateLanguage();
                    break;

                case 32:
                    CalendarHeader.updateGame();
                    break;

                case 33:
                    System.out.println("update yes__ no...");
                    if (itemSelected) {
                        // -1 and -2 are ignored; any other pick applies the update and then
                        // confirms.
                        switch (DataReader.getMenuSelection()) {
                            case -2:
                            case -1:
                                break;

                            default:
                                Formatter.applyUpdate();
                                Formatter.confirmSelection();
                                break;
                        }
                    }
                    break;

                case 34:
                    updateMenu();
                    break;

                case 35:
                    Formatter.updateStats();
                    break;

                case 36:
                    Renderer.updateResult();
                    break;

                case 38:
                    DataReader.updateSummaryInput();
                    DataReader.updateSummary();
                    break;

                case 39:
                    DataReader.updateRanking();
                    break;

                case 40:
                    Renderer.updateShop();
                    break;

                case 41:
                    CalendarHeader.updateTutorial();
                    break;

                case 45:
                    DataReader.updateNews();
                    break;

                case 46:
                    DataReader.updateIntro();
                    break;

                case 47:
                    handleMenuBack();
                    break;

                case 48:
                    // Without a save, a new one is created and the intro 46 follows; with one, the
                    // game goes to 15.
                    if (!DataReader.hasSaveGame()) {
                        DataReader.createNewSave();
                        pendingState = bestTime;
                        nextState = 46;
                        transitionPending = true;
                        initPending = true;
                        break;
                    }
                    pendingState = bestTime;
                    nextState = 15;
                    transitionPending = true;
                    initPending = true;
                    break;

                case 49:
                    handleQueuedKeys();
                    break;

                case 50:
                    DataReader.updateHighscores();
                    break;

                case 51:
                    DataReader.updateChallenge();
                    break;

                case 52:
                    updateMenuInput();
                    break;

                case 53:
                    handleMenuKeys();
                    break;

                case 54:
                    Formatter.updateAchievements();
                    break;

                case 55:
                    CalendarHeader.updateAwards();
                    break;

                case 57:
                    CalendarHeader.updateCalendar();
                    break;

                case 58:
                    updateTitle();
                    break;

                default:
                    break;
            }
            // Drawing happens after the update, so input handled this frame is shown at once.
            Renderer.render(screenGraphics);
            // The transition is applied after drawing, so this frame still shows the state that
            // asked for the change.
            if (transitionPending) {
                DataReader.applyTransition(pendingState);
                transitionPending = false;
            }
            DataReader.updateEffects();
            Renderer.updateSounds();
            Renderer.updateVibration();
            // A release that came with an active drag keeps exitRequested2 set into the next
            // frame; otherwise both flags are cleared now.
            if (dragActive && exitRequested2) {
                dragActive = false;
            } else {
                dragActive = false;
                exitRequested2 = false;
            }
            // dragEnded lasts only one frame, so the drag move above runs at most once per drag
            // end.
            dragEnded = false;
        } catch (Throwable throwable) {
            // The printed trace is the only report of a failed frame.
            throwable.printStackTrace();
        }
    }
}
