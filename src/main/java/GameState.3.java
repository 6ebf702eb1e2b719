/*
 * Drives one frame of a card game canvas that keeps nearly all of its state in shared static
 * fields. applyGameMode first runs a one-time setup for the current gameMode when canDraw is set,
 * then counts down frameTimer to fire a queued action. Next it ticks the Table, View and Core
 * helpers, dispatches the update for the current mode, renders through Panel, runs the late ticks
 * and checks the save flags. Mode 32 deals a new board for the variant chosen by cursor, or
 * redraws the existing board when dealMode is 2. setStage records a target stage and switches to
 * mode 11, whose setup reads that stage to choose its preload lists.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {

  /**
   * Sprite slots indexed by fixed ids. Mode 10 setup allocates 62 entries, and several setups test
   * entries such as 12, 24 and 30 for null before using them.
   */
  public static Icon[] sprites;
  /**
   * Allocated with 30 entries in mode 10. Entries 9 and 10 have their animations reset at the
   * start of every deal and every demo.
   */
  public static Actor[] widgets;
  private static int[] boundsA;
  private static int[] boundsB;
  private static int[] boundsC;
  private static int[] boundsD;
  public static int[] actorFrames;
  public static int currentScreen2;
  public static int boardRows;
  public static int levelTotal;
  public static int dayStep;
  public static int conditionValue;
  public static int cameraY;
  public static boolean blinkOn;
  /**
   * Cleared on every deal. Mode 36 passes cursor state 3 to Table.setCursorState when this is set
   * and 5 when it is not.
   */
  public static boolean changed;
  public static boolean debugMode;
  public static boolean allDealt;
  /**
   * Selects the deal variant in mode 32 (cases 0 to 16). It also chooses the backdrop, the number
   * of slots copied for the HUD, and the cardValues entry used on autoPlay deals when bonusState
   * is nonzero.
   */
  public static int cursor;
  public static int clearSlot;
  public static int actorIds;
  public static int cardWidth;
  public static int runScript;
  public static long elapsedMillis;
  /**
   * Set to cursorPos times 1000 on autoPlay deals that are not redraws. For example, a cursorPos
   * of 3 gives 3000.
   */
  public static int layoutWidth;
  public static short[] cardValues;
  public static boolean isBusy;
  public static int cursorPos;
  public static int boardLeft;
  public static int boardTop;
  public static int cursorX2;
  public static byte[] rawBytes;
  public static int frameCount2;
  public static int currentScreen;
  public static int focusCol;
  public static int dragX;
  /**
   * Holds the keyCode (32, 38 or 43) that suspended a game in mode 24 or 44. The mode 26 setup
   * reads it back to decide which groups to load.
   */
  public static int command;
  public static int menuDepth;
  private static boolean initDone;
  /**
   * Action sent once when frameTimer reaches zero. A value of -1 means nothing is queued, and mode
   * 11 setup resets it to that.
   */
  public static int pendingAction;
  /**
   * Chooses both the one-time setup branch and the update branch that run for every frame.
   */
  public static int gameMode;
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
   * When set, rendering is followed by a single Table.onStateChanged(keyCode) call, and then the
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
  public static StringBuffer textBuffer;
  public static int phase;
  public static boolean hasFocus2;
  public static int foundationCount;
  public static int stockLeft;
  public static int animIndex;
  public static int roundState;
  public static int[] animFrom;
  public static int[] animTo;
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
  public static boolean isSoundEnabled;
  public static byte[][] cardGrid;
  public static int hintY;
  static int fadeStep;
  /**
   * Off-screen image of 176 by 205 pixels. It is created only when null, so later visits to mode
   * 10 reuse it; mode 36 draws frame 27 into it.
   */
  public static Image backBuffer;
  public static Image background;
  public static int cardHeight;
  public static short[] cardShapes;
  public static short[] cardFaces;
  public static short[] cardBacks;
  public static boolean[] cellFlags;
  public static short[] cardOrder;
  static int animTimer;
  public static int menuIndex;
  public static boolean dirty2;
  public static int bonusB;
  public static int bonusC;
  public static int bonusD;
  public static int bonusTimer;
  public static int comboCount;
  public static int lastMove;
  public static int lastSelected;
  public static int hitIndex;
  public static boolean roundFlag;
  public static int currentItem;
  public static int cursorX;
  /**
   * Card count set per variant during a deal (52, 104, 48, 35, 51, 36, or 104 minus bonusPoints).
   * Variants 1, 5 and 8 use it as the bound and offset of their dealing loops.
   */
  public static int cursorY2;
  public static short[][] dealtRows;
  /**
   * Columns of card values for the current deal. The shape depends on the variant: for example 7
   * by 20 for variant 0, 10 by 104 for variant 2, and 25 by 1 for variant 3.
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
  static int frameStart;
  static int drawCount;
  public static boolean useSmallCards;
  static int[] itemOrder;
  static int hiddenCounter;
  public static int cardRotation;
  public static int cardCount;
  public static byte[] cardBits;
  public static int packetLength;
  public static int packetType;
  public static int packetIndex;
  public static boolean hasWon;
  public static boolean hasLost;
  public static int cursorRow2;
  public static int bestScore2;
  public static int altScore;
  /**
   * The shuffled deck. Dealing takes cards from the high end and writes -1 into each slot it
   * empties, so the undealt cards stay at the low indices.
   */
  public static short[] boardState;
  public static int rawCount;
  public static int roundTick;
  public static int fromPile;
  public static int toPile;
  public static int lastPile;
  public static final byte[][] textTable;
  public static short[] shuffleKeys;
  public static int bonusPoints;
  public static short[][] cardPlan;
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
  public static final short[] keyMapA;
  public static final short[] keyMapB;
  public static final short[] keyMapC;
  public static final short[] keyMapD;
  public static final short[] keyMapE;
  public static final short[] keyMapF;
  private static int savedIndex;
  private static int savedCount;
  public static int scoreLeft;
  public static int scoreRight;
  public static int scoreTop;
  public static int lastLevel;
  public static int creditCount;
  public static String pendingText;
  /**
   * When 0, deals build the HUD arrays and stages 17, 18 and 39 preload group 8 instead of 7. When
   * nonzero, icons 12 and 24 are unloaded after each deal.
   */
  public static int bonusState;
  public static int pagesDone;
  public static boolean isFinished;
  public static int cursorTop;
  public static int cursorLeft;
  public static boolean[] cardSelected;
  public static String[] labels2;
  public static byte[] chunkData;
  public static byte[] labelFlags;
  public static short[] keyMap;
  public static int bonusLeft;
  public static int bonusRight;
  public static int bonusTop;
  public static int bonusBottom;
  public static int bonusCount;
  public static int lastBonus;
  public static int cheatCount;
  public static boolean didInit;
  public static boolean musicOn;
  public static boolean autoPlay;
  private static int bonusX;
  private static int bonusY;
  public static int defaultRow;
  /**
   * 0 for a fresh deal, and 1 when mode 19 found a saved game. 2 makes mode 32 redraw the board
   * already in memory instead of dealing. Every deal setup resets it to 0, so a redraw applies to
   * one deal only.
   */
  public static int dealMode;
  public static int currentLevel2;
  private static int activeSprite;
  public static int redealCount;
  public static byte[] seedBytes;
  public static short[] fieldRows;
  public static short[] fieldCols;
  public static int rowSlot;
  public static int colSlot;
  public static boolean hasFocus;
  static short[] activeKeys;
  static short[] keyOrder;
  public static boolean recordSaved;
  public static int exitCode;
  static int focusRow;
  static int focusCol2;
  static int badgeIndex;
  static int prevPhase;
  static int activeRow;
  static int activeIndex;
  public static byte[] cardData;
  public static int extraX;
  public static int extraY;
  public static boolean budgetWarning;
  public static int extraZ;
  public static int savedLeft;
  public static int currentPage;
  public static int savedTop;
  public static int savedBottom;
  public static int savedX;
  public static int savedY;
  public static int lastKey;
  public static boolean isLocked;
  public static boolean extraLife;
  public static boolean hasPrevious;
  public static boolean exitRequested;
  public static int health;
  public static int lowHealth;
  public static int menuChoice;
  public static boolean dialogOpen2;
  public static int helpPage;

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
					widgets = new Actor[30];
					// spriteCache refers to the same array as sprites, so a slot filled through
					// either name is seen through the other.
					spriteCache = sprites;
					openResource("/2");
					Table.loadResource(28);
					break;
				case 11: {
					layoutIndex = 0;
					layoutExtra = 0;
					rightLayout = null;
					leftLayout = null;
					Actor.resetAll();
					pendingAction = -1;
					// Group 8 is chosen only when bonusState is 0 and the stage is 39, 17 or 18;
					// every other combination loads group 7.
					Core.loadGroup(bonusState == 0 && (currentStage == 39 || currentStage == 17 || currentStage == 18) ? 8 : 7);
					new StringBuffer().append("..._loadToState = ").append(currentStage);
					// pick the resource lists to preload for the target state
					switch (currentStage) {
					case 12:
						leftLayout = keyMapB;
						break;
					case 13:
					case 19:
					case 34:
					case 42:
						leftLayout = cloneShorts(keyMapB);
						rightLayout = Table.concat(keyMapD, keyMapC);
						break;
					case 15:
						leftLayout = cloneShorts(keyMapC);
						// The inner assignment is immediately overwritten, so rightLayout ends up
						// holding keyMapD, keyMapB and keyMapF joined in that order.
						rightLayout = Table.concat(rightLayout = Table.concat(keyMapD, keyMapB), keyMapF);
						break;
					case 17:
						leftLayout = cloneShorts(keyMapF);
						// rightLayout is assigned inside the call, so entry 35 is added to the
						// list that stage 17 keeps.
						Core.addEntry(rightLayout = Table.concat(keyMapD, keyMapC), 35);
						break;
					case 18:
						leftLayout = cloneShorts(keyMapF);
						rightLayout = cloneShorts(isSoundEnabled ? keyMapB : keyMapC);
						break;
					case 28:
						// Explicit copies are made here, so the entries that Core.addEntry adds
						// below go into these new arrays rather than into keyMapD and keyMapC
						// themselves.
						rightLayout = new short[keyMapD.length];
						System.arraycopy(keyMapD, 0, rightLayout, 0, keyMapD.length);
						leftLayout = new short[keyMapC.length];
						System.arraycopy(keyMapC, 0, leftLayout, 0, keyMapC.length);
						Core.addEntry(rightLayout, 30);
						Core.addEntry(leftLayout, 30);
						// Entry 51 is added only when Table.getProgress() reports exactly 100.
						if (Table.getProgress() == 100) {
							Core.addEntry(rightLayout, 51);
						}
						break;
					case 29:
						leftLayout = keyMapA;
						break;
					case 30:
						rightLayout = cloneShorts(keyMapB);
						leftLayout = null;
						break;
					case 31:
						leftLayout = cloneShorts(keyMapB);
						rightLayout = Table.concat(keyMapC, keyMapF);
						break;
					case 32:
					case 38:
					case 39:
						View.disableHint();
						leftLayout = cloneShorts(keyMapD);
						rightLayout = Table.concat(keyMapF, keyMapB);
						// Entry 30 is added to both lists only if sprite slot 30 is already
						// loaded. Entry 35 is added to the right list in every case.
						if (sprites[30] != null) {
							Core.addEntry(leftLayout, 30);
							Core.addEntry(rightLayout, 30);
						}

						Core.addEntry(rightLayout, 35);
						break;
					case 43:
						leftLayout = keyMapE;
						rightLayout = keyMapB;
						break;
					case 48:
						leftLayout = new short[keyMapC.length];
						System.arraycopy(keyMapC, 0, leftLayout, 0, keyMapC.length);
						rightLayout = Table.concat(keyMapD, keyMapB);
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
					Core.loadGroup(31);
					sendOnce(27, 1);
					break;
				case 13:
					Core.loadGroup(14);
					// Arriving with keyCode 33 skips the sound request; every other entry to the
					// main menu sends it.
					if (keyCode != 33) {
						sendOnce(27, 1);
					}

					View.sendCommand(16, 1, 88, 0, 17, 10, false);
					View.setText(3, getString2(24));
					View.setText(4, getString2(25));
					View.setText(5, getString2(19));
					View.setText(6, getString2(20));
					View.setText(7, getString2(21));
					View.setText(8, getString2(22));
					View.setText(9, getString2(23));
					// Menu items 3 and 4 follow Platform's answers each time the menu opens.
					Core.setItemEnabled(3, Platform.isThirdItemEnabled());
					Core.setItemEnabled(4, Platform.isFourthItemEnabled());
					Panel.setCursor(4, 0, false, true);
					prepareLayout(4);
					currentLevel2 = 0;
					menuReady = false;
					// didInit makes this branch run once while the static state lives. It restores
					// the daily values from flagBytes 1214, 1215 and 1216 when a daily record
					// exists, and initializes a new daily record otherwise.
					if (!didInit) {
						if (Table.hasDailyRecord()) {
							currentScreen2 = flagBytes[1214];
							boardRows = flagBytes[1215];
							levelTotal = Table.readShort(1216);
							Core.applyProgress();
							didInit = true;
						} else {
							Table.initDaily();
							didInit = true;
						}
					}
					break;
				case 14:
					// Centres the transition on half the width and height of frame 0 of sprite 25.
					startTransition(35, 1, sprites[25].frameWidth(0) >> 1, sprites[25].frameHeight(0) >> 1, 3, 6, false, 0, 1);
					buildSprites(0, 1, false, false, false);
					break;
				case 15: {
					seedBytes = new byte[6];
					clearPicks();
					Core.loadGroup(16);
					View.addFlag(16);
					redealCount = 0;
					Table.resetLevelSelect();
					Core.resetState();
					// The saved selection comes from flagBytes[36]. A value of -1 means nothing
					// was saved, so slot 0 is selected instead and activeSprite records the -1.
					byte savedLevel = flagBytes[36];
					currentLevel2 = savedLevel;
					byte previousLevel = savedLevel;
					Table.selectSlot(savedLevel);
					sendOnce(27, 1);
					View.setSoftKeys(true, 6, 8);
					if (currentLevel2 == -1) {
						activeSprite = currentLevel2;
						Table.selectSlot(0);
					}

					setVisible(6, 14, false);
					break;
				}
				case 17:
					Table.openDetails();
					break;
				case 19:
					Panel.prepareStats();
					setupLevel(0);
					Core.loadGroup(4);
					View.sendCommand(41, 29, 0, (sprites[9].frameHeight(0) >> 1) + 1, 17, 17, true);
					Panel.setCursor(5, 3, false, true);
					// When a saved game exists, the current cursor becomes the default row and
					// dealMode becomes 1. Otherwise there is no default row (-1) and dealMode is
					// 0.
					if (Core.checkSavedGame(bonusState, true)) {
						defaultRow = cursor;
						dealMode = 1;
					} else {
						defaultRow = -1;
						dealMode = 0;
					}

					Table.selectCard(0);
					autoPlay = false;
					View.setupResultPanel(false);
					setText(5, 24, null, 27);
					setVisible(5, 20, false);
					showPauseMenu();
					sendOnce(27, 1);
					break;
				case 20:
					sendOnce(30, 0);
					startTransition(28, 1, 88, 0, 17, 7, false, 1, 0);
					Core.setItemEnabled(5, Table.hasUndo());
					Core.setItemEnabled(6, musicOn);
					// Item 3 is enabled only when findNextSlot(0) returns something other than 0.
					if (findNextSlot(0) == 0) {
						Core.setItemEnabled(3, false);
					} else {
						Core.setItemEnabled(3, true);
					}

					if (Table.hasUndo()) {
						buildSprites(18, 3, false, false, false);
					} else {
						buildSprites(19, 1, false, false, false);
					}

					Table.refreshMenu();
					initSequence();
					break;
				case 22:
					dualMode = false;
					if (keyCode != 13) {
						Core.loadGroup(14);
					} else {
						sendOnce(30, 0);
					}

					Table.resetTimers();
					View.sendCommand(105, 1, 88, 0, 17, 5, false);
					Panel.setCursor(8, 4, false, false);
					break;
				case 24:
					if (keyCode == 25) {
						Core.saveState();
					}

					// Codes 32 and 38 suspend the running game. Both save state, mark it finished
					// and record keyCode in command; code 32 loads group 3 and code 38 loads group
					// 10.
					if (keyCode == 32 || keyCode == 38) {
						menuDepth = cardHeight;
						Core.saveState();
						send(11, 1);
						suspendGame();
						hintShown = true;
						isFinished = true;
						command = keyCode;
						Core.loadGroup(keyCode == 32 ? 3 : 10);
					}

					View.sendCommand(88, 1, 88, 0, 17, 7, false);
					if (bonusState == 0) {
						View.setText(1, getString2(95));
						View.setText(4, getString2(96));
					}

					if (isLocked) {
						View.setText(1, getString2(98));
					}

					Panel.setCursor(35, 4, false, false);
					break;
				case 25: {
					View.sendCommand(28, 1, 88, 0, 17, 7, false);
					boolean available;
					// A locked game always makes the options unavailable. Otherwise they are
					// available unless dialogOpen2 is set, and item 6 additionally needs musicOn.
					if (isLocked) {
						available = false;
					} else {
						available = !dialogOpen2;
					}

					Core.setItemEnabled(2, available);
					Core.setItemEnabled(6, musicOn && available);
					Core.setItemEnabled(5, false);
					Core.setItemEnabled(3, false);
					Core.setItemEnabled(4, false);
					if (available) {
						buildSprites(20, 2, false, false, false);
					} else {
						buildSprites(21, 2, false, false, false);
					}

					Table.refreshMenu();
					break;
				}
				case 26:
					// Only entry by keyCode 47 loads groups, and which ones depends on the command
					// stored when the game was suspended: 43 loads 17, 32 loads 3, and anything
					// else loads 2, 29 and 10.
					if (keyCode == 47) {
						if (command == 43) {
							Core.loadGroup(17);
						} else if (command == 32) {
							Core.loadGroup(3);
						} else {
							Core.loadGroup(2);
							Core.loadGroup(29);
							Core.loadGroup(10);
						}
					}

					View.sendCommand(108, 1, 88, 0, 17, 2, false);
					Panel.setCursor(36, 4, false, false);
					// Cell 0 is selected only when the previous mode was 49 and extraLife is set.
					if (previousMode == 49 && extraLife) {
						selectCell(0);
					}
					break;
				case 27:
					Panel.openScores();
					break;
				case 28: {
					// Half of the match count is stored, rounded down, in flagBytes at 421 plus
					// the level. For example, 7 matches stores 3. The cast to byte wraps any value
					// above 127.
					int matches = countMatches(currentLevel2);
					progressStep = 0;
					halfMatches = matches >> 1;
					flagBytes[421 + currentLevel2] = (byte) halfMatches;
					Core.resetState();
					refreshProgress();
					Core.loadGroup(16);
					break;
				}
				case 30:
					openRecords();
					break;
				case 31:
					View.openRules();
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
						Table.setBackdrop(41, 1, 0, 1);
						break;
					default:
						Table.setBackdrop(39, 3, 0, 3);
						break;
					}

					// A locked game disables key 0 and changes the soft keys; otherwise key 0 is
					// enabled again.
					if (isLocked) {
						View.setKeyEnabled(0, false);
						View.setSoftKeys(true, -1, 8);
					} else {
						View.setKeyEnabled(0, true);
					}

					phase = 0;
					cursorX = 0;
					elapsedMillis = 0L;
					pauseTime = 0;
					roundTick = 0;
					cursorX2 = 0;
					boardTop = 0;
					fromPile = -1;
					toPile = -1;
					lastX = -1;
					bonusB = -1;
					frameCount2 = -1;
					lastY = -1;
					dragging = false;
					isBusy = false;
					selectedColumn = -1;
					// Only unlocked autoPlay deals set cursorPos. With bonusState 0 it is indexed
					// by campaignGame, otherwise by cursor. A redraw (dealMode 2) keeps the
					// existing layoutWidth.
					if (autoPlay && !isLocked) {
						if (bonusState == 0) {
							cursorPos = cardValues[campaignGame];
						} else {
							cursorPos = cardValues[cursor];
						}

						if (dealMode != 2) {
							layoutWidth = cursorPos * 1000;
						}
					}

					changed = false;
					// Scheduled only when unlocked and flagBytes[12] is 0. The delay is 180000
					// plus 60 times a random value, so a random value of 500 gives 210000.
					if (!isLocked && flagBytes[12] == 0) {
						Table.scheduleEvent(14, (long) (180000 + 60 * randomBetween(0, 1000)));
					}

					Table.resetBoard();
					Core.resetState();
					Table.resetTimers();
					View.resetSelection();
					// Fresh buffers are created for every deal, including redraws, so their
					// previous contents are discarded.
					fieldRows = new short[2000];
					fieldCols = createPile(30);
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
						Core.checkSavedGame(bonusState, false);
					}

					autoFinish = false;
					lastDropTarget = -1;
					// dealMode 2 reuses the existing board instead of dealing a new one
					switch (cursor) {
					case 0:
						if (dealMode != 2) {
							cursorY2 = 52;
							roundTick = 0;
							Table.shuffle(boardState = Table.createDeck(52, 13, 4));
							dealtRows = Panel.newGrid(4, 13);
							board = Panel.newGrid(7, 20);
							frameY = createPile(52);
							shuffleKeys = createPile(52);
							currentLevel = -1;
							lastMove = 0;
							dealPending = false;
							roundFlag = false;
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

								board[column][column] = setFlagBit(board[column][column], true);
							}
						}

						Table.setHighlight(8, -1);

						// Frame 41 minus the column number shows each column's flagged card.
						// Column 0 uses frame 41 and column 6 uses frame 35.
						for (int column = 0; column < 7; column++) {
							setFrame(56, 41 - column, Core.frameOf(board[column][column]));
						}

						boardLeft = 56;
						keyOrder = Panel.collectFrames(56, 0, 13, false);
						currentItem = 0;
						Panel.setAutoMoves(4);
						Table.resetTimers();
						break;
					case 1:
						if (dealMode != 2) {
							dealtRows = Panel.newGrid(4, 13);
							board = Panel.newGrid(8, 20);
							frameY = new short[20];
							cursorY2 = 52;
							roundTick = 0;
							Panel.setFacing(boardState = Table.createDeck(52, 13, 4), true);
							Table.shuffle(boardState);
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

								if (i >= cursorY2) {
									break;
								}

								board[column][row] = boardState[cursorY2 - 1 - i];
								// Columns 0 to 3 get 7 frames each and columns 4 to 7 get 6 each,
								// starting at 16. For example, i = 9 is column 1 row 1, giving
								// frame 7+1+16 = 24, and i = 12 is column 4 row 1, giving 28+1+16
								// = 45.
								setFrame(45, (column < 4 ? column * 7 : 28 + (column - 4) * 6) + row + 16, Core.frameOf(board[column][row]));
								column++;
							}

							boardCopy = Panel.newGrid(4, 1);
							dealPending = false;
							View.resetSelection();
						} else {
							int column = 0;
							int row = 0;

							for (int i = 0; i < 160; i++) {
								if (column >= 8) {
									column = 0;
									row++;
								}

								if (i >= cursorY2) {
									break;
								}

								setFrame(45, (column < 4 ? column * 7 : 28 + (column - 4) * 6) + row + 16, Core.frameOf(board[column][row]));
								column++;
							}
						}

						Table.setHighlight(8, -1);
						boardLeft = 45;
						keyOrder = Panel.collectFrames(45, 0, 16, false);
						currentItem = 0;
						Panel.setAutoMoves(5);
						break;
					case 2:
						bonusD = 0;
						if (dealMode != 2) {
							useSmallCards = true;
							// With useSmallCards true, the 104-card deck is built with argument 2.
							// Every card whose suit is 0 is then remade with suit 2 and the same
							// rank.
							boardState = Table.createDeck(104, 13, useSmallCards ? 2 : 4);
							if (useSmallCards) {
								short[] deck = boardState;

								for (int i = 0; i < deck.length; i++) {
									if (View.suitOf(deck[i]) == 0) {
										deck[i] = Core.makeCard(Core.rankOf(deck[i]), 2);
									}
								}
							}

							Table.shuffle(boardState);
							board = Panel.newGrid(10, 104);
							dealtRows = Panel.newGrid(8, 13);
							cheatCount = 0;
							// Deals 54 cards (indices 103 down to 50) round-robin over 10 columns
							// with the flag bit cleared. Rows 0 to 4 are full and row 5 covers
							// columns 0 to 3; the other 50 cards stay in boardState.
							int next = 103;
							int column = 0;
							int row = 0;

							while (next >= 50) {
								board[column++][row] = setFlagBit(boardState[next], false);
								boardState[next--] = -1;
								if (column >= 10) {
									column = 0;
									row++;
								}
							}
						}

						Table.setHighlight(8, -1);
						boardLeft = 58;
						keyOrder = Panel.collectFrames(58, 0, 19, false);
						clearCells(0, 10, 5);

						// Runs for fresh deals and redraws alike. Each column is prepared, and its
						// top card is shown at frame 75 plus the column.
						for (int column = 0; column < 10; column++) {
							Core.preparePile(board[column]);
							setFrame(58, column + 75, Core.frameOf(Table.topCard(board[column])));
						}

						frameY = new short[104];
						bonusC = 0;
						cursorY2 = 104;
						dealPending = false;
						currentItem = 0;
						View.resetSelection();
						break;
					case 3:
						if (dealMode != 2) {
							cursorY2 = 52;
							board = new short[25][1];

							// Deals one flagged card into each of the 25 slots from the end of the
							// deck. The whole deal is reshuffled and repeated until
							// findMatchingRun() accepts it, so this loop only ends once a shuffle
							// is accepted.
							do {
								Table.shuffle(boardState = Table.createDeck(52, 13, 4));
								int next = 0;

								for (int i = 0; i < board.length; i++) {
									board[i][0] = setFlagBit(boardState[51 - next], true);
									boardState[51 - next++] = -1;
								}
							} while (!findMatchingRun());
						}

						for (int i = 0; i < board.length; i++) {
							setFrame(59, i + 2, Core.frameOf(board[i][0]));
						}

						Table.setHighlight(8, -1);
						activeKeys = keyOrder = new short[104];
						boardLeft = 59;
						currentItem = 0;
						Panel.layoutGrid(59, 1, 5, 5);
						drawSpriteAt(activeKeys, 25, 59, 0);
						break;
					case 4:
						if (dealMode != 2) {
							lastPile = -1;
							board = Panel.newGrid(4, 13);
							Table.shuffle(boardState = Table.createDeck(52, 13, 4));
							int next = 0;

							for (int i = 0; i < 4; i++) {
								board[i][0] = setFlagBit(boardState[51 - next], true);
								boardState[51 - next++] = -1;
							}

							// Four cards are dealt, so 48 remain.
							cursorY2 = 48;
						}

						for (int i = 0; i < 4; i++) {
							setFrame(49, 8 - i, Core.frameOf(board[i][0]));
						}

						Table.setHighlight(8, -1);
						boardLeft = 49;
						keyOrder = Panel.collectFrames(49, 0, 5, false);
						currentItem = 0;
						Panel.setAutoMoves(15);
						break;
					case 5: {
						Table.setHighlight(8, -1);
						int width = Table.cardSpriteWidth();
						int height = Table.cardSpriteHeight();
						activeKeys = keyOrder = new short[120];
						boardLeft = 55;
						if (dealMode != 2) {
							cursorY2 = 52;
							cardRotation = 0;
							columnHeights = new short[28];
							Panel.setFacing(boardState = Table.createDeck(52, 13, 4), true);
							Table.shuffle(boardState);
							shuffleKeys = createPile(cursorY2 - 28);
						}

						// Lays the 28 cards out as a pyramid. Row r holds r+1 cards, and after the
						// last card of a row the start x moves left by half of width+4 and y moves
						// down by cardWidth. For example, width 20 shifts each row by 12.
						int rowLength = 0;
						int column = 0;
						locateFrame(55, 0);
						int left = anchorX;
						int top = anchorY;

						for (int i = 0; i < 28; i++) {
							if (dealMode != 2) {
								columnHeights[i] = boardState[cursorY2 - 1 - i];
								boardState[cursorY2 - 1 - i] = -1;
							}

							setFrame(55, i + 3, Core.frameOf(columnHeights[i]));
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
							setFrame(55, i + 31, Core.frameOf(boardState[cursorY2 - 28 - 8 + i]));
						}

						currentItem = 0;
						hiddenCounter = 7;

						// The bottom pyramid row starts at index 21 (1+2+...+6), so itemOrder
						// lists slots 21 to 27 as the 7 cards of that row.
						for (int i = 0; i < 7; i++) {
							itemOrder[i] = i + 21;
						}

						refreshPlayable();
						locateFrame(55, 2);
						drawSprite(28, anchorX, anchorY, width, height);
						locateFrame(55, 1);
						drawSprite(29, anchorX, anchorY, width, height);
						break;
					}
					case 6: {
						int next = 0;
						if (dealMode != 2) {
							board = new short[7][5];
							cursorY2 = 35;
							Table.shuffle(boardState = Table.createDeck(52, 13, 4));

							for (int column = 0; column < 7; column++) {
								for (int row = 0; row < 5; row++) {
									board[column][row] = setFlagBit(boardState[51 - next], true);
									boardState[51 - next++] = -1;
								}
							}

							// After 35 cards fill the 7 by 5 grid, the next card (index 16) starts
							// the shuffleKeys pile and its deck slot is cleared. Frame 9 shows
							// that pile's top card.
							pushShort(shuffleKeys = createPile(52), boardState[51 - next]);
							boardState[51 - next] = -1;
						}

						Table.setHighlight(8, -1);
						int slot = 0;

						for (int column = 0; column < 7; column++) {
							for (int row = 0; row < 5; row++) {
								setFrame(48, slot + 10, Core.frameOf(board[column][row]));
								slot++;
							}
						}

						setFrame(48, 9, Core.frameOf(topShort(shuffleKeys)));
						boardLeft = 48;
						keyOrder = Panel.collectFrames(48, 0, 9, false);
						Panel.setAutoMoves(5);
						currentItem = 0;
						break;
					}
					case 7:
						Table.setHighlight(8, -1);
						boardLeft = 54;
						if (dealMode != 2) {
							board = Panel.newGrid(17, 3);
							boardState = Table.createDeck(52, 13, 4);
							shuffleKeys = createPile(52);
							Panel.setFacing(boardState, true);
							cursorY2 = 51;
							// The card built with rank 0 and suit 2 is placed in shuffleKeys and
							// skipped while dealing, so the 51 remaining cards fill the 17 by 3
							// grid. The deal is reshuffled until Panel.isDealPlayable() accepts
							// it.
							shuffleKeys[0] = Core.makeCard(0, 2);

							do {
								Table.shuffle(boardState);
								int next = 0;

								for (int column = 0; column < 17; column++) {
									for (int row = 0; row < 3; row++) {
										if (Core.rankOf(boardState[next]) == 0 && View.suitOf(boardState[next]) == 2) {
											next++;
										}

										board[column][row] = boardState[next++];
										// Frames are numbered 19 + column*3 + row, and each card
										// is visible only when face up.
										setVisible(54, 19 + column * 3 + row, Panel.isFaceUp(board[column][row]));
									}
								}
							} while (!Panel.isDealPlayable());
						}

						currentItem = 0;

						for (int column = 0; column < 17; column++) {
							for (int row = 0; row < 3; row++) {
								setFrame(54, 19 + column * 3 + row, Core.frameOf(board[column][row]));
							}
						}

						keyOrder = Panel.collectFrames(54, 0, 18, false);
						Panel.setAutoMoves(3);
						break;
					case 8: {
						if (dealMode != 2) {
							dealtRows = Panel.newGrid(4, 13);
							board = Panel.newGrid(22, 18);
							boardState = Table.createDeck(52, 13, 4);
							frameY = createPile(18);
							bonusTimer = 0;
							Panel.setFacing(boardState, true);
							Table.shuffle(boardState);
							cursorY2 = 52;

							// The first 6 columns get 6 cards each (36) and the other 16 columns
							// get one each, using all 52. The loop repeats while
							// View.isDealValid(false) rejects the deal.
							do {
								int remaining = cursorY2;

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
										setVisible(57, 27 + cursorY2 - remaining - 1, Panel.isFaceUp(board[column][0]));
									}
								}
							} while (!View.isDealValid(false));
						}

						// A second pass with the same countdown assigns frames 27 to 78 in dealing
						// order, for fresh deals and redraws alike.
						int remaining = cursorY2;

						for (int column = 0; column < 22; column++) {
							if (column < 6) {
								for (int row = 0; row < 6; row++) {
									remaining--;
									setFrame(57, 27 + cursorY2 - remaining - 1, Core.frameOf(board[column][row]));
								}
							} else {
								remaining--;
								setFrame(57, 27 + cursorY2 - remaining - 1, Core.frameOf(board[column][0]));
							}
						}

						Table.setHighlight(8, -1);
						boardLeft = 57;
						keyOrder = Panel.collectFrames(57, 0, 26, false);
						currentItem = 0;
						clearCells(0, 6, 10);
						Panel.prepareColumns();
						break;
					}
					case 9:
						if (dealMode != 2) {
							cursorY2 = 104 - bonusPoints;
							roundTick = 0;
							cardRotation = 0;
							Table.shuffle(boardState = Table.createDeck(96, 12, 4));
							short[] deck = boardState;
							short aceOfHearts = Core.makeCard(0, 1);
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
							int top = Table.countCards(boardState) - 1;
							board = Panel.newGrid(8, 1);

							for (int column = 0; column < 8; column++) {
								board[column][0] = setFlagBit(boardState[top], true);
								boardState[top--] = -1;
							}

							shuffleKeys = createPile(top + 1);
							dealtRows = Panel.newGrid(8, 13);
							// Each of the 8 rows in dealtRows starts with a fixed flagged card, so
							// those piles begin non-empty.
							dealtRows[0][0] = setFlagBit(Core.makeCard(12, 2), true);
							dealtRows[1][0] = setFlagBit(Core.makeCard(0, 1), true);
							dealtRows[2][0] = setFlagBit(Core.makeCard(12, 2), true);
							dealtRows[3][0] = setFlagBit(Core.makeCard(12, 0), true);
							dealtRows[4][0] = setFlagBit(Core.makeCard(12, 0), true);
							dealtRows[5][0] = setFlagBit(Core.makeCard(12, 3), true);
							dealtRows[6][0] = setFlagBit(Core.makeCard(12, 1), true);
							dealtRows[7][0] = setFlagBit(Core.makeCard(12, 3), true);
							currentLevel = -1;
							lastSelected = -1;
							menuState = -1;
						}

						for (int column = 0; column < 8; column++) {
							// Columns 0 to 3 use frames 21 to 24 and columns 4 to 7 skip 9 frames,
							// using 34 to 37.
							setFrame(53, column + 21 + (column < 4 ? 0 : 9), Core.frameOf(board[column][0]));
						}

						Table.setHighlight(8, -1);
						boardLeft = 53;
						keyOrder = Panel.collectFrames(53, 0, 18, false);
						currentItem = 8;
						break;
					case 10:
						Panel.dealVariant10();
						break;
					case 11:
						Panel.dealVariant11();
						break;
					case 12:
						Table.dealVariant12();
						break;
					case 13:
						View.dealVariant13();
						break;
					case 14:
						View.dealVariant14();
						break;
					case 15:
						if (dealMode != 2) {
							rawCount = 52;
							cardCount = 52;
							board = Panel.newGrid(6, 6);
							Table.shuffle(boardState = Table.createDeck(52, 13, 4));
							Panel.setFacing(boardState, true);
							cursorY2 = 36;
							Table.resetGrid();
							hasWon = false;
							hasLost = false;
							bestScore2 = 0;
							altScore = 0;
						}

						Table.setHighlight(8, -1);
						cardBits = Table.newFlags(4);
						activeKeys = keyOrder = new short[144];
						boardLeft = 60;
						Panel.layoutGrid(60, 0, 6, 6);
						// For the 36-card grid this gives (36+6)>>1 = 21.
						currentItem = cursorY2 + 6 >> 1;
						break;
					case 16:
						Table.dealVariant16();
						break;
					default:
						break;
					}

					// The HUD arrays are built only when bonusState is 0. Cursor 11 copies 4 slot
					// bytes from flagBytes[1204], and other cursors below 12 copy 6. Slots are
					// reloaded unless the deal is a redraw with winFlag set.
					if (bonusState == 0) {
						hudMode = 17;
						labels2 = new String[12];
						chunkData = new byte[12];
						labelFlags = new byte[12];
						cardSelected = new boolean[12];
						keyMap = new short[4];
						cursorTop = 0;
						cursorLeft = 0;
						pagesDone = 0;
						locateFrame(43, 0);
						Panel.setRect(keyMap, 0, anchorX, anchorY, sprites[anchorSprite].frameWidth(anchorFrame), sprites[anchorSprite].frameHeight(anchorFrame));
						if (cursor < 12) {
							int slotCount;
							usedSlots = new byte[slotCount = cursor == 11 ? 4 : 6];
							freeSlots = new byte[slotCount];
							System.arraycopy(flagBytes, 1204, usedSlots, 0, slotCount);
							if (dealMode != 2 || !winFlag) {
								loadSlots();
							}
						}

						resetHud();
					}

					int layout;
					// Each variant stored its layout id in boardLeft. Layouts from that id up to
					// the id plus 92 are loaded, and the board layout itself is then prepared and
					// attached.
					loadLayoutRange(layout = boardLeft, layout + 92);
					prepareLayout(layout);
					setElementState(layout, 0, false);
					attachLayout(layout);
					Core.loadGroup(2);
					// The hint is offered only for scored variants in an unlocked game with no
					// dialog open.
					if (isScoredVariant(cursor) && !isLocked && !dialogOpen2) {
						View.enableHint(!hasFocus);
					} else {
						View.disableHint();
					}

					// Twenty message slots are allocated again on every deal, discarding any
					// messages left from the previous one.
					messages = new String[20];
					msgX = new short[20];
					msgXCopy = new short[20];
					msgY = new short[20];
					msgYCopy = new short[20];
					msgAlpha = new short[20];
					msgExpired = new boolean[20];
					msgType = new byte[20];
					helpPage = 0;
					hintShown = false;
					// A locked game sends action 1; otherwise the action is 31 plus the current
					// level.
					if (!isLocked) {
						sendOnce(31 + currentLevel2, 1);
					} else {
						send(1, 1);
					}

					boxY++;
					dealMode = 0;
					if (bonusState != 0) {
						if (sprites[12] != null) {
							Table.unloadIcon(12);
						}

						if (sprites[24] != null) {
							Table.unloadIcon(24);
						}
					}
					break;
				}
				case 33:
					Core.loadGroup(creditCount);
					Table.stopMusic();
					startTransition(114, 1, 0, -3, 3, 2, false, 1, 0);
					Panel.openGameOver();
					buildSprites(32, 2, false, true, false);
					// Shows pendingText in element 1 of layout 32.
					setText(32, 1, pendingText, 0);
					break;
				case 34:
					Panel.prepareStats();
					setupLevel(2);
					Core.loadGroup(4);
					Table.resetTimers();
					View.sendCommand(41, 29, 0, (sprites[9].frameHeight(0) >> 1) - 4, 17, dualMode ? 18 : 17, true);
					Panel.setCursor(5, 3, false, true);
					Table.selectCard(0);
					if (dualMode) {
						View.setText(17, getString2(109));
						setText(5, 21, null, 327);
						setText(5, 24, null, 107);
					} else {
						setText(5, 24, null, 108);
					}

					refreshScoreList();
					showPauseMenu();
					// Entry by keyCode 47 restores the saved list position by scrolling bonusY
					// times the saved count. Arrow 34 shows when the position is above 0, and
					// arrow 35 when it is below 3.
					if (keyCode == 47) {
						bonusX = savedCount;
						Table.selectCard(savedIndex);
						moveElement(5, 3, 17, -bonusY * bonusX, 0);
						scrollScoreList();
						refreshScoreList();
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
					Panel.openAbout();
					break;
				case 36:
					Core.loadGroup(isSoundEnabled ? 6 : 0);
					drawFrame(backBuffer.getGraphics(), 27, 0, 0);
					View.disableHint();
					Table.setCursorState(changed ? 3 : 5, true, true);
					sendOnce(30, 0);
					// Screen 62 adds icon 51 at a random spot, x between 40 and 136 and y between
					// 70 and 135.
					if (currentScreen == 62) {
						Core.resetState();
						Core.drawIcon(sprites[51], 0, 0, randomBetween(40, 136), randomBetween(70, 135), 1);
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
							setElementState(page, savedTop, true);
						}
					}

					savedLeft = lastLevel;
					savedBottom = scoreRight;
					savedX = scoreTop;
					savedY = scoreLeft;
					Table.setBackdrop(40, 3, 0, 3);
					// Keys 0 and 1 are disabled together when health equals lowHealth.
					if (health == lowHealth) {
						View.setKeyEnabled(1, false);
						View.setKeyEnabled(0, false);
					} else {
						View.setKeyEnabled(0, true);
						View.setKeyEnabled(1, true);
					}

					View.setKeyEnabled(2, hasPrevious);
					// Because of this later call, key 0 always ends disabled; only key 1 follows
					// the health check.
					View.setKeyEnabled(0, false);
					// Unless exit was requested, any keyCode other than 33 restores the menu and
					// leaves the switch. Code 33 loads group 2 with extraLife and group 9 without
					// it.
					if (!exitRequested) {
						if (keyCode != 33) {
							View.restoreMenu();
							break;
						}

						Core.loadGroup(extraLife ? 2 : 9);
					}
					break;
				case 40:
					Table.openSettings();
					break;
				case 41:
					Core.openExtras();
					break;
				case 42:
					Table.openShop();
					break;
				case 43:
					isLocked = false;
					dialogOpen2 = true;
					Table.setBackdrop(42, 2, 0, 2);
					Table.resetBoard();
					Core.resetState();
					fromPile = -1;
					toPile = -1;
					dragging = false;
					Table.resetTimers();
					View.resetSelection();
					widgets[9].setAnimation(2, 1, true);
					widgets[10].setAnimation(1, 1, true);
					// menuChoice picks one of three demos; any other value starts none.
					switch (menuChoice) {
					case 0:
						Panel.startFirstDemo();
						break;
					case 1:
						Panel.startSecondDemo();
						break;
					case 2:
						startThirdDemo();
						break;
					default:
						break;
					}

					currentScreen = 132;
					focusCol = 132;
					Core.loadGroup(2);
					View.addFlag(16);
					View.disableHint();
					break;
				case 44:
					Core.saveState();
					// Only keyCode 43 suspends the game. It records 43 in command, which the mode
					// 26 setup later maps to group 17.
					if (keyCode == 43) {
						suspendGame();
						command = keyCode;
						Core.loadGroup(17);
					}

					startTransition(88, 1, 88, 0, 17, 6, false, 1, 0);
					Panel.setCursor(31, 4, false, false);
					View.setText(3, getString2(139));
					View.setText(4, getString2(93));
					View.setText(5, getString2(94));
					break;
				case 46:
					setText(7, 0, null, 330);
					setText(7, 1, null, 329);
					setVisible(7, 2, false);
					setVisible(7, 0, true);
					Core.loadGroup(28);
					sendOnce(27, 1);
					View.addFlag(20);
					break;
				case 47: {
					setText(9, 2, null, helpTitleId);
					View.addFlag(16);
					View.setSoftKeys(true, 8, -1);
					String text;
					// The help text is split on the two-character marker of a backslash followed
					// by 3. The page count comes from the number of markers, and the first page is
					// shown.
					helpPageCount = countOccurrences(text = getString2(helpTextId), "\\3");
					splitHelpPages(text, "\\3");
					helpPage2 = 0;
					String firstPage;
					showText(firstPage = helpPages[0], 9, 3);
					Core.loadGroup(21);
					break;
				}
				case 49:
					handleFire();
					break;
				case 50:
					View.openCalendar();
					break;
				case 51: {
					// exitCode is cleared unless a record was saved. The daily record advances
					// unless the entry was by keyCode 57 with a saved record, in which case the
					// previous focus values are reused.
					if (!recordSaved) {
						exitCode = 0;
					}

					View.sendCommand(-1, -1, 0, 0, 3, 3, false);
					Panel.setCursor(12, 0, false, true);
					extraZ = 0;
					if (keyCode != 57 || !recordSaved) {
						Panel.advanceDailyRecord();
						badgeIndex = activeIndex;
						focusCol2 = activeRow;
						focusRow = prevPhase;
					}

					Core.advanceDay(focusCol2);
					Table.refreshDaily();
					// Fills the title template by replacing %sn with string 41 plus boardRows and
					// %sc with levelTotal.
					String title = Table.replace(Table.replace(getString2(661 + currentScreen2), "%sn", getString2(41 + boardRows)), "%sc", "" + levelTotal);
					setText(16, 6, title, 10);
					setText(16, 8, View.formatNumber(dayStep, true), 12);
					if (!Table.hasDailyRecord()) {
						flagBytes[466] = 0;
					}

					// A plan entry of 0 shows flagBytes[466] out of levelTotal. Any other entry
					// shows 1/1 or 0/1, depending on whether flagBytes[1218] is 1.
					if (cardPlan[currentScreen2][cameraY] == 0) {
						setText(16, 10, "" + flagBytes[466] + "/" + levelTotal, 14);
					} else {
						int done = flagBytes[1218] == 1 ? 1 : 0;
						setText(16, 10, "" + done + "/1", 14);
					}

					Table.updateDailyMarks();
					prepareLayout(12);
					break;
				}
				case 52:
					Panel.prepareStats();
					setupLevel(3);
					Core.loadGroup(4);
					View.sendCommand(41, 29, 0, (sprites[9].frameHeight(0) >> 1) - 4, 17, 18, true);
					View.setText(17, getString2(292));
					Panel.setCursor(5, 3, false, true);
					Table.selectCard(0);
					setText(5, 21, null, 326);
					setText(5, 24, null, 225);
					refreshStatList();
					showPauseMenu();
					break;
				case 53:
					openTrophies();
					break;
				case 54:
					Panel.prepareStats();
					Core.loadGroup(4);
					setupLevel(1);
					View.sendCommand(41, 29, 0, (sprites[9].frameHeight(0) >> 1) - 4, 17, 18, true);
					View.setText(17, getString2(144));
					Panel.setCursor(5, 3, false, true);
					Table.selectCard(0);
					setText(5, 21, null, 325);
					setText(5, 24, null, 226);
					Table.fillStatsPanel();
					showPauseMenu();
					break;
				case 55:
					Table.openStore();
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
					loadOptionEntries();
					Core.loadGroup(14);
					layoutOptionEntries();
					startTransition(-1, 1, 0, 0, 3, 1, false, 0, 1);
					View.setText(0, getString2(310));
					Panel.setCursor(13, 15, false, true);
					selectOption(0);
					buildList(13, 16, extraY, true, false);
					extraX = 0;
					break;
				}
				case 57:
					View.openPrompt();
					break;
				case 58:
					openInfo();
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

			Table.tick();
			View.tick();
			Core.tick();
			updateCommon();
			// Runs on every frame, including the frame whose setup just ran. Mode 23 runs both the
			// play update and the animation update.
			switch (gameMode) {
			case 10:
				Table.updateLoading();
				break;
			case 11:
				Panel.updatePreload();
				break;
			case 12:
				Panel.updateSplash();
				break;
			case 13:
				Table.updateMainMenu();
				break;
			case 14:
				Table.updateTitle();
				break;
			case 15:
				updateGameSelect();
				break;
			case 17:
				View.updateDetails();
				break;
			case 18:
				Panel.updateLogo();
				break;
			case 19:
				updateMenuElement(13, 39);
				break;
			case 20:
			case 25:
				Table.updatePauseMenu();
				break;
			case 22:
				Table.updateRestartPrompt();
				break;
			case 23:
				updatePlay();
				updateAnimations();
				break;
			case 24:
				View.updateOptions();
				break;
			case 26:
				updateQuitPrompt();
				break;
			case 27:
				Table.updateScores();
				break;
			case 28:
				Table.updateResult();
				break;
			case 29:
				Table.scrollText(16, -1);
				break;
			case 30:
				updateRecords();
				break;
			case 31:
				Table.updateRules();
				break;
			case 32:
				Core.updateDeal();
				break;
			case 33:
				View.updateGameOver();
				break;
			case 34:
				updateStats();
				break;
			case 35:
				View.updateAbout();
				break;
			case 36:
				Panel.updateCelebration();
				break;
			case 38:
				Table.updatePages();
				Table.updateCursor();
				break;
			case 39:
				Table.updateTransition();
				break;
			case 40:
				Panel.updateSettings();
				break;
			case 41:
				Core.updateExtras();
				break;
			case 42:
				Table.updateShop();
				break;
			case 43:
				Panel.updateDemo();
				break;
			case 44:
				updateInGameMenu();
				break;
			case 45:
				Table.updateSummary();
				break;
			case 46:
				Table.updateDialog();
				break;
			case 47:
				updateHelp();
				break;
			case 48:
				updateBonus();
				break;
			case 49:
				updateFire();
				break;
			case 50:
				Table.updateCalendar();
				break;
			case 51:
				Table.updateDaily();
				break;
			case 52:
				updateStatPanel();
				break;
			case 53:
				updateTrophies();
				break;
			case 54:
				View.updateStatsList();
				break;
			case 55:
				Core.updateStore();
				break;
			case 56:
				Table.updateOptionList();
				break;
			case 57:
				Core.updatePrompt();
				break;
			case 58:
				updateInfo();
				break;
			default:
				break;
			}

			Panel.render(graphics);
			// Runs after render, so the state-change notice sees the frame just drawn.
			if (notifyFlag) {
				Table.onStateChanged(keyCode);
				notifyFlag = false;
			}

			Table.lateTick();
			// Modes 40 and 33 skip the overlay update.
			if (gameMode != 40 && gameMode != 33) {
				Table.updateOverlay();
			}

			Panel.lateTick();
			Panel.flush();
			View.lateTick();
			// Once initialized with flagBytes loaded, a zero in flagBytes[1] or [2] triggers
			// handleMissingSave (except during mode 11) and then Actor.flushAll.
			if (initDone && flagBytes != null && (flagBytes[1] == 0 || flagBytes[2] == 0)) {
				if (gameMode != 11) {
					handleMissingSave();
				}

				Actor.flushAll();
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
			return Actor.isReady(0);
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
		Panel.changeMode(11, true, true);
	}

}
