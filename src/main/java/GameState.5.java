/*
 * Holds the game's shared static state and the helpers that act on it. These cover a 5x5 card grid
 * scanned for equal-rank neighbours, a foundation lookup by suit, the setup of menu lines, a
 * page-5 selection screen of 17 slots that scrolls sideways, and a four-entry notice queue.
 * Because nearly everything is static, the methods talk through fields. After loadItem, the item*
 * fields describe one item; callers edit them and storeItem writes them back. buildSprites records
 * boardIndex and menuY for selectCell and deselectCell. showPauseMenu measures itemSpacing and
 * resets scrollColumn, which handleKeyInput, refreshMenuItems and flushFreeCount then use to shift
 * and hide the row.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameState extends Canvas implements Runnable {
    public static Icon[] icons;
    public static Sprite[] sprites;
    public static boolean initialized;
    private static int[] valueTable;
    private static int[] offsetTable;
    public static int tickCount;
    public static int frameCount;
    public static int currentState;
    public static boolean stateChanged;
    public static int chosenLevel;
    public static int selectionKind;
    public static int timer;
    public static int timerLimit;
    public static boolean running;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewMode;
    public static int currentAction;
    public static int previousAction;
    public static short[] deck;
    public static int score;
    public static int moves;
    public static int bonus;
    public static int screenId;
    public static boolean gameOver;
    public static short[][] tableau;
    public static int[] scores;
    public static long[] times;
    public static byte[][] resources;
    public static byte[] settings;
    public static short[] stock;
    public static short[] waste;
    public static short[] foundation;
    public static byte[] flags;
    public static StringBuffer textBuffer;
    public static boolean dirty;
    public static byte[] levelData;
    public static short[][] piles;
    /**
     * Grid of 25 cells addressed as row * 5 + column; element [0] of a cell is -1 when the cell is
     * empty, which every scan below checks before reading a rank.
     */
    public static short[][] grid;
    public static int pileCount;
    public static int targetPile;
    public static int sourcePile;
    /**
     * Indices of the last equal-rank pair found by findMatchingRun, valid only after it returns
     * true.
     */
    static int matchFirst;
    static int matchSecond;
    public static short[] heldCards;
    public static boolean hintAvailable;
    public static final byte[][] textData;
    /**
     * Two pile indices per suit, read at suit and at suit + 4, so the table needs at least eight
     * entries.
     */
    private static int[] pileMap;
    public static Sprite[] extraSprites;
    public static boolean drawingEnabled;
    public static boolean pendingLeft;
    public static boolean pendingRight;
    public static StringBuffer[] menuLines;
    public static StringBuffer[] menuExtras;
    public static int selection;
    public static int lineCount;
    public static int visibleLines;
    public static int firstVisibleLine;
    public static int selectedLine;
    public static int menuTop;
    public static int lineHeight;
    public static int menuLeft;
    /**
     * Per-line selection marks: -1 after selectCell, 0 after deselectCell or startTransition.
     */
    public static byte[] lineStates;
    public static int destIndex;
    public static int sourceIndex;
    public static boolean musicPlaying;
    public static boolean helpShown;
    public static boolean showHelp;
    static boolean inputLocked;
    public static boolean needsRefresh;
    public static int boardIndex;
    public static int menuY;
    public static boolean fireKeyDown;
    public static boolean skipMenuDraw;
    public static boolean freeplayActive;
    /**
     * Slot position remembered when the cursor moves down onto the extra item 17, restored when it
     * moves back up.
     */
    private static int savedCursor;
    private static int savedIndex;
    private static int savedCount;
    static int previousScreen;
    public static int returnMode;
    public static int messageCountdown;
    public static boolean messageImmediate;
    public static boolean messageShown;
    public static int messageX;
    public static int messageY;
    public static String messageText;
    /**
     * Write position of the notice ring; enqueueMessageFull wraps it modulo 4, and resetQueue sets
     * it equal to queueHead.
     */
    public static int queueTail;
    public static int queueHead;
    public static int noticeTimeout;
    public static boolean noticeOverride;
    public static boolean noticeCentered;
    public static boolean noticeShadow;
    public static boolean noticeBackground;
    /**
     * Per-entry notice settings, indexed by queue slot, so each array needs at least four
     * elements.
     */
    public static boolean[] noticeSkippable;
    public static boolean[] noticeConfirmOnly;
    public static boolean[] noticeModal;
    public static boolean[] noticeManualLayout;
    public static int noticeX;
    public static int noticeY;
    public static int noticeResult;
    public static String[] noticeTexts;
    public static int noticeCount;
    public static boolean noticeActive;
    public static int currentPage;
    public static int targetPage;
    public static boolean[] itemUnlocked;
    public static String[] itemNames;
    public static byte[] itemTypes;
    public static byte[] itemCosts;
    public static short[] itemIds;
    public static byte[] pageLabels;
    public static boolean autoPlay;
    /**
     * Leftmost of the three visible slot columns on page 5; the arrow items are shown while it is
     * above 0 or below 3.
     */
    private static int scrollColumn;
    private static int itemSpacing;
    public static int dialogIndex;
    public static int baseRow;
    public static boolean compactMode;
    static boolean menuAnimating;
    static int[] specialIcons;
    public static int[] keyMap;
    static byte[] options;
    public static boolean levelChosen;
    public static boolean bonusMode;
    public static boolean hintShown;
    /**
     * Ordinal of the last pair findMatchingRun returned; pairs numbered at or below it are skipped
     * on the next call.
     */
    public static int matchCounter;
    public static boolean queueBusy;
    /**
     * Scratch description of one page item, filled by loadItem and written back by storeItem.
     */
    static int itemX;
    static int itemY;
    static int itemWidth;
    static int itemHeight;
    static int itemType;
    static int itemFrame;
    static int itemLayer;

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
                    if (grid[currentIndex][0] != -1 && grid[previousIndex][0] != -1) {
                        newScoring++;
                        if (newScoring > matchCounter) {
                            if (SolitaireHelper.getRank(grid[currentIndex][0]) == SolitaireHelper.getRank(grid[previousIndex][0])) {
                                matchFirst = currentIndex;
                                matchSecond = previousIndex;
                                matchCounter = newScoring;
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
                    if (grid[currentIndex2][0] != -1 && grid[previousIndex2][0] != -1) {
                        newScoring++;
                        if (newScoring > matchCounter) {
                            if (SolitaireHelper.getRank(grid[currentIndex2][0]) == SolitaireHelper.getRank(grid[previousIndex2][0])) {
                                matchFirst = currentIndex2;
                                matchSecond = previousIndex2;
                                matchCounter = newScoring;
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
                        if (grid[currentIndex2][0] != -1 && grid[previousIndex2][0] != -1) {
                            newScoring++;
                            if (newScoring <= matchCounter) {
                                continue;
                            }
                            if (SolitaireHelper.getRank(grid[currentIndex2][0]) == SolitaireHelper.getRank(grid[previousIndex2][0])) {
                                matchFirst = currentIndex2;
                                matchSecond = previousIndex2;
                                matchCounter = newScoring;
                                return true;
                            }
                        }
                    }
                    if (j < 4) {
                        int currentIndex2 = i * 5 + j;
                        // Down-right diagonal, skipped in column 4 by the j < 4 test.
                        int previousIndex2 = (i + 1) * 5 + j + 1;
                        if (grid[currentIndex2][0] != -1 && grid[previousIndex2][0] != -1) {
                            newScoring++;
                            if (newScoring > matchCounter) {
                                if (SolitaireHelper.getRank(grid[currentIndex2][0]) == SolitaireHelper.getRank(grid[previousIndex2][0])) {
                                    matchFirst = currentIndex2;
                                    matchSecond = previousIndex2;
                                    matchCounter = newScoring;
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
            if (matchCounter <= 0) {
                break;
            }
            matchCounter = 0;
        }
        return false;
    }

    public static final void updateHintState() {
        hintAvailable = false;
        // Only evaluated while nothing is held. It looks for an occupied cell after the first
        // empty one in index order. With cells 0 to 9 filled, 10 empty and 11 filled, the result
        // is true; if every empty cell comes after the last card, it stays false.
        if (heldCards[0] == -1) {
            boolean checkHeart = false;
            for (int i = 0; i < 25; i++) {
                if (!checkHeart && grid[i][0] == -1) {
                    checkHeart = true;
                } else if (checkHeart && grid[i][0] != -1) {
                    hintAvailable = true;
                    return;
                }
            }
        }
    }

    public static final void resetFlags() {
        hintAvailable = false;
        hintShown = false;
        GameCore.setToggle(2, false);
        GameCore.setToggle(1, false);
    }

    public static boolean findSlot(short[] _card) {
        if (_card[0] != -1) {
            // Checks the top card against the first pile mapped to its suit, then the second; the
            // first pile that accepts it becomes targetPile. An array whose element [0] is -1
            // counts as empty and always yields false.
            short card = topShort(_card);
            int suit = GameCore.getSuit(card);
            if (GameCore.canStack(card, topShort(piles[pileMap[suit]]))) {
                targetPile = pileMap[suit];
                return true;
            } else if (GameCore.canStack(card, topShort(piles[pileMap[suit + 4]]))) {
                targetPile = pileMap[suit + 4];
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
        for (int i = 0; i < specialIcons.length; i++) {
            if (specialIcons[i] == mIconIndex) {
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
        // Option 11 at 0 uses baseRow; any other value v gives v + 5, so option 2 yields row 7.
        if (options[11] == 0) {
            mIndex += baseRow;
        } else {
            mIndex += ((((int) options[11]) + 6) - 1);
        }
        return mIndex;
    }

    public static int getColOffset(int mPageRow) {
        int mIndex = -1;
        // Option 11 at 0 maps page row 2 to 2 and other rows to 0; option 1 maps row 2 to 5 and
        // others to 3; any other option leaves -1.
        switch (options[11] - 1) {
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
        if (extraSprites != null) {
            for (int i = 0; i < extraSprites.length; i++) {
                extraSprites[i] = null;
            }
        }
    }

    public static final void enableDrawing() {
        drawingEnabled = true;
    }

    public static final void disableDrawing() {
        drawingEnabled = false;
    }

    public static final void drawCenteredIcon(int mPageIndex, int mRowColIndex) {
        loadItem(mPageIndex, mRowColIndex);
        // Draws icon 20 at the item's centre; halving with >> 1 means an item at x 10 with width
        // 30 is centred at x 25.
        SolitaireHelper.drawIcon(GameState.icons[20], 0, 0, itemX + (itemWidth >> 1), itemY + (itemHeight >> 1), 1);
    }

    public static void clearPendingFlags() {
        pendingLeft = false;
        pendingRight = false;
    }

    public static final void startTransition(int mTextResid, int mBGLeft, int mBGTop, int mTxtHeight, int mSelectedLineNo, int mTitleLineNo, boolean mFreeShow, int mSrcIndex, int mDestIndex) {
        // -1 marks no selection until the default is chosen at the end of this method.
        selection = -1;
        lineCount = mTitleLineNo;
        menuTop = mBGTop;
        lineHeight = mTxtHeight;
        selectedLine = mSelectedLineNo;
        menuLeft = mBGLeft;
        sourceIndex = mSrcIndex;
        destIndex = mDestIndex;
        menuAnimating = false;
        // Empties every line buffer, not just the ones refilled below, so lines from a longer
        // previous menu do not linger.
        for (int i = 0; i < menuLines.length; i++) {
            menuLines[i].setLength(0);
            menuExtras[i].setLength(0);
        }
        for (int i = 0; i < mTitleLineNo; i++) {
            // Lines come from consecutive text resources starting at mTextResid, or are a single
            // space when mTextResid is -1.
            menuLines[i].append(mTextResid == -1 ? " " : getText(mTextResid + i));
            lineStates[i] = 0;
        }
        visibleLines = lineCount;
        firstVisibleLine = 0;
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
        if (lineCount == 2) {
            if (screenId == 33 && (previousScreen == 7 || previousScreen == 21)) {
                selection = 0;
            } else {
                selection = 1;
            }
        } else {
            selection = 0;
        }
    }

    public static final void buildSprites(int mPage, int mOffset, boolean mLargeFont, boolean mMapMode, boolean mAutoShow) {
        inputLocked = false;
        fireKeyDown = mLargeFont;
        showHelp = false;
        musicPlaying = false;
        helpShown = false;
        // boardIndex and menuY are the page and base item number that selectCell and deselectCell
        // later add line indices to.
        GameState.boardIndex = mPage;
        GameState.menuY = mOffset;
        SolitaireGame.resetState();
        loadPages(mPage, mPage + 92);
        // skipMenuDraw suppresses showScreen once and is then cleared, so a caller must set it
        // again before each build it wants undrawn.
        if (!skipMenuDraw) {
            showScreen(mPage, 0, false);
        }
        skipMenuDraw = false;
    }

    public static final void selectCell(int mIndex) {
        if (SolitaireGame.isSelectable(mIndex) && lineStates[mIndex] != -1) {
            // The loadItem, edit, storeItem order matters: editing itemFrame without storeItem
            // changes nothing on the page.
            loadItem(GameState.boardIndex, GameState.menuY + mIndex);
            // For item type 25, frames 0 and 1 become selected frame 2, and frames 4 and 5 become
            // frame 6; other types are stored unchanged.
            if (itemType == 25) {
                if (itemFrame == 0 || itemFrame == 1) {
                    itemFrame = 2;
                } else if (itemFrame == 4 || itemFrame == 5) {
                    itemFrame = 6;
                }
            }
            storeItem(GameState.boardIndex, GameState.menuY + mIndex);
            lineStates[mIndex] = -1;
        }
    }

    public static final void deselectCell(int mIndex) {
        if (SolitaireGame.isSelectable(mIndex) && lineStates[mIndex] != 0) {
            loadItem(GameState.boardIndex, GameState.menuY + mIndex);
            // Reverses selectCell for type 25: frame 2 returns to 0 and frame 6 to 4, so a cell
            // that started at frame 1 or 5 comes back as 0 or 4.
            if (itemType == 25) {
                if (itemFrame == 2) {
                    itemFrame = 0;
                } else if (itemFrame == 6) {
                    itemFrame = 4;
                }
            }
            storeItem(GameState.boardIndex, GameState.menuY + mIndex);
            lineStates[mIndex] = 0;
        }
    }

    private static boolean isCellFilled(int mIndex) {
        if (lineStates[mIndex] == -1) {
            return true;
        }
        return false;
    }

    public static final int countFilledBefore(int mEndIndex) {
        // Counts how many indices below mEndIndex are selectable; an end at or past lineCount
        // returns 0 rather than a total.
        if (mEndIndex >= lineCount) {
            return 0;
        }
        int mCount = 0;
        for (int i = 0; i < mEndIndex; i++) {
            if (SolitaireGame.isSelectable(i)) {
                mCount++;
            }
        }
        return mCount;
    }

    public static final int findRowStart(int mCount) {
        int i = selection;
        while (mCount > 0 && i > 0) {
            if (SolitaireGame.isSelectable(i)) {
                mCount--;
            }
            i--;
        }
        return i + 1;
    }

    public static void showPauseMenu() {
        boolean canScrollLeft = true;
        if (GameState.screenId != 19) {
            setItemVisible(5, 22, false);
        }
        int mNoticePos;
        // Notice position 17 is used on screen 19, and on screen 34 outside bonus mode; every
        // other case uses 18.
        if (GameState.screenId != 19 && (GameState.screenId != 34 || GameState.bonusMode)) {
            mNoticePos = 18;
        } else {
            mNoticePos = 17;
        }
        // The x argument is half the width of icon 9 plus one.
        GameCore.sendCommand(-1, 29, 0, 1 + (GameState.icons[9].getWidth(0) >> 1), 17, mNoticePos, true);
        freeplayActive = true;
        openScreen(5);
        GameState.scrollColumn = 0;
        // Items 6 and 7 are neighbouring slots, so the difference of their x positions is the step
        // that scrollItems shifts the row by.
        loadItem(5, 6);
        int firstX = GameState.itemX;
        loadItem(5, 7);
        // distance between two neighbouring items, used when scrolling the row
        GameState.itemSpacing = GameState.itemX - firstX;
        new StringBuffer().append("m_iFreePlayItemDistance: ").append(GameState.itemSpacing);
        // Item 34 is the left arrow and item 35 the right arrow; with scrollColumn just reset to
        // 0, the left one ends up hidden.
        setItemVisible(5, 34, false);
        if (GameState.scrollColumn <= 0) {
            canScrollLeft = false;
        }
        setItemVisible(5, 34, canScrollLeft);
        setItemVisible(5, 35, GameState.scrollColumn < 3);
        refreshMenuItems();
        // Item 32 gets mode 0 on screen 54 and mode 3 everywhere else.
        if (GameState.screenId == 54) {
            setItemMode(5, 32, 0);
        } else {
            setItemMode(5, 32, 3);
        }
    }

    public static void flushFreeCount() {
        // Shifts items 3 to 17 back by the accumulated scroll. For example, column 2 with spacing
        // 40 moves the row 80 to the right, after which the column count is 0 again.
        scrollItems(5, 3, 17, GameState.itemSpacing * GameState.scrollColumn, 0);
        GameState.scrollColumn = 0;
        freeplayActive = false;
    }

    public static void handleKeyInput(int mLeftSoftKeyAction, int mRightSoftKeyAction) {
        GameState.needsRefresh = false;
        if (GameState.screenId == 19) {
            // On screen 19, sprite 2 is placed on the selected slot's item (3 + selection) when
            // inactive, or restarted looping when its state is 0; sprite 7 is attached if
            // inactive.
            if (!GameState.sprites[2].isActive() && selection != -1) {
                loadItem(5, 3 + selection);
                GameState.sprites[2].setPosition(GameState.itemX, GameState.itemY);
                GameState.sprites[2].attach(itemLayer);
            } else if (GameState.sprites[2].getState() == 0) {
                GameState.sprites[2].play(1, -1, true);
            }
            if (!GameState.sprites[7].isActive()) {
                GameState.sprites[7].attach(itemLayer);
            }
        }
        if (isKeyPressed(6)) {
            if (GameState.screenId == 19) {
                // Key 6 only toggles autoPlay on screen 19 and then rebuilds the result panel.
                autoPlay = !autoPlay;
                GameCore.setupResultPanel(true);
            }
        } else if (isKeyPressed(3)) {
            // Slot numbers are converted with adjustedIndex before grid arithmetic. Rows hold 6
            // slots, so % 6 gives the column and / 6 the row; results are mapped back through
            // slotOrder.
            selection = SolitaireGame.adjustedIndex(selection, LevelTable.hiddenSlots);
            // Moves one column left unless already in column 0 or on the extra item 17.
            if (selection % 6 != 0 && selection < 17) {
                selection--;
            }
            if (selection < 17) {
                selection = LevelTable.slotOrder[selection];
            }
            selection = SolitaireGame.adjustedIndex(selection, LevelTable.hiddenSlots);
            if (selection < 17) {
                // Moving left of the window scrolls it one step right. A column to the right of
                // the window sets scrollColumn to column - 2, so the selection becomes the
                // window's last column; for column 5 the row shifts by spacing * (scrollColumn -
                // 3).
                if (selection % 6 < GameState.scrollColumn) {
                    GameState.scrollColumn--;
                    scrollItems(5, 3, 17, GameState.itemSpacing, 0);
                } else if (selection % 6 >= GameState.scrollColumn + 3) {
                    int mTempPageCount = ((selection % 6) - 3) + 1;
                    scrollItems(5, 3, 17, GameState.itemSpacing * (GameState.scrollColumn - mTempPageCount), 0);
                    GameState.scrollColumn = mTempPageCount;
                }
                selection = LevelTable.slotOrder[selection];
            }
            if (selection < 17) {
                CardGame.selectCard(selection);
            }
        } else if (isKeyPressed(4)) {
            selection = SolitaireGame.adjustedIndex(selection, LevelTable.hiddenSlots);
            if ((selection + 1) % 6 != 0) {
                // When the last shown slot moves right, (selection / 6) * 6 - 1 is taken; with no
                // hidden slots, 16 goes to 11.
                if (selection == 16 - LevelTable.hiddenSlots.length) {
                    selection = (((((selection / 6) - 1) * 6) + 6) - 1);
                } else if (selection < 17) {
                    selection++;
                }
            }
            if (selection < 17) {
                selection = LevelTable.slotOrder[selection];
            }
            selection = SolitaireGame.adjustedIndex(selection, LevelTable.hiddenSlots);
            if (selection < 17) {
                // Moving past the window's right edge scrolls by one step. A column left of the
                // window snaps scrollColumn to that column and shifts by the difference.
                if (selection % 6 >= GameState.scrollColumn + 3) {
                    GameState.scrollColumn++;
                    scrollItems(5, 3, 17, -GameState.itemSpacing, 0);
                } else if (selection % 6 < GameState.scrollColumn) {
                    int mTempPageCount2 = selection % 6;
                    scrollItems(5, 3, 17, GameState.itemSpacing * (GameState.scrollColumn - mTempPageCount2), 0);
                    GameState.scrollColumn = mTempPageCount2;
                }
                selection = LevelTable.slotOrder[selection];
            }
            if (selection < 17) {
                CardGame.selectCard(selection);
            }
        } else if (isKeyPressed(1)) {
            selection = SolitaireGame.adjustedIndex(selection, LevelTable.hiddenSlots);
            // From the top row the cursor goes to the same column in the last row, stepping back a
            // row if that slot does not exist. With no hidden slots, 4 goes to 16 and 5 goes to
            // 11. From the extra item it returns to savedCursor.
            if (selection < 6) {
                selection += (((17 - LevelTable.hiddenSlots.length) / 6) * 6);
                if (selection >= 17 - LevelTable.hiddenSlots.length) {
                    selection -= 6;
                }
            } else if (selection == 17 - LevelTable.hiddenSlots.length) {
                selection = savedCursor;
            } else {
                selection -= 6;
            }
            if (selection < 17) {
                selection = LevelTable.slotOrder[selection];
                CardGame.selectCard(selection);
            }
        } else if (isKeyPressed(2)) {
            selection = SolitaireGame.adjustedIndex(selection, LevelTable.hiddenSlots);
            if (selection != 17) {
                // In the last row, screens 54 and 52, and screen 34 in bonus mode, move down onto
                // extra item 17 and remember the slot. Other screens wrap to the top row.
                // Elsewhere the cursor goes down 6, wrapping to the top row when that slot does
                // not exist.
                if (selection >= (((17 - LevelTable.hiddenSlots.length) - 1) / 6) * 6) {
                    if (GameState.screenId == 54 || GameState.screenId == 52 || (GameState.screenId == 34 && GameState.bonusMode)) {
                        savedCursor = selection;
                        CardGame.selectCard(17);
                        if (GameState.screenId == 54) {
                            CardGame.drawHudSlots();
                        } else if (GameState.screenId == 52) {
                            refreshSelection();
                        } else if (GameState.screenId == 34 && GameState.bonusMode) {
                            refreshSelection();
                        }
                    } else {
                        selection %= 6;
                    }
                } else {
                    selection += 6;
                    if (selection >= 17 - LevelTable.hiddenSlots.length) {
                        selection %= 6;
                    }
                }
            }
            if (selection < 17) {
                selection = LevelTable.slotOrder[selection];
                CardGame.selectCard(selection);
            }
        } else if (isKeyPressed(18) || isKeyPressed(5)) {
            // Keys 18 or 5 confirm. The soft-key pair 22 and 32 sets returnMode to 1 before
            // anything else.
            if (mLeftSoftKeyAction == 22 && mRightSoftKeyAction == 32) {
                GameState.returnMode = 1;
            }
            // On screen 19, confirming the slot at dialogIndex opens the card dialog and returns
            // before any exit or screen switch.
            if (GameState.screenId == 19 && selection == GameState.dialogIndex) {
                CardGame.openCardDialog(21, 19);
                return;
            }
            GameCore.exitToMenu();
            // On screen 34 the choice is marked as made. In bonus mode the extra item forces
            // action 38. Outside bonus mode, the slot and scroll column are kept in savedIndex and
            // savedCount.
            if (GameState.screenId == 34) {
                GameState.levelChosen = true;
                if (GameState.bonusMode && selection == 17) {
                    mRightSoftKeyAction = 38;
                }
                if (!GameState.bonusMode) {
                    savedIndex = selection;
                    savedCount = GameState.scrollColumn;
                    new StringBuffer().append("save index: ").append(savedIndex);
                }
            }
            GameState.chosenLevel = selection;
            // Actions 39, 32 and 38 pick the level, or selectionKind 2 for the extra item, before
            // enterScreen. Every other action goes through switchScreen.
            if (mRightSoftKeyAction == 39 || mRightSoftKeyAction == 32 || mRightSoftKeyAction == 38) {
                if (selection < 17) {
                    SolitaireHelper.selectLevel(selection);
                } else {
                    selectionKind = 2;
                }
                if (GameState.screenId == 34) {
                    SolitaireGame.storeSelection(selection);
                }
                enterScreen(mRightSoftKeyAction, true);
            } else {
                SolitaireGame.switchScreen(mRightSoftKeyAction, true, true);
            }
        } else if (isKeyPressed(19)) {
            if (GameState.screenId == 34) {
                GameState.levelChosen = false;
            }
            SolitaireGame.switchScreen(mLeftSoftKeyAction, true, true);
            return;
        }
        updateScreen(5, itemLayer);
        // needsRefresh is cleared at the start of this call, so a refresh requested in an earlier
        // call is not repeated here.
        if (GameState.needsRefresh) {
            playEffect(0, 9, 1, false);
            refreshMenuItems();
            setItemVisible(5, 34, GameState.scrollColumn > 0);
            setItemVisible(5, 35, GameState.scrollColumn < 3);
            switch (GameState.screenId) {
                case 19:
                    GameCore.setupResultPanel(false);
                    return;
                case 34:
                    refreshSelection();
                    break;
                case 52:
                    refreshSelection();
                    return;
                case 54:
                    CardGame.drawHudSlots();
                    return;
            }
        }
    }

    // Shows only the items inside the three visible columns.
    private static void refreshMenuItems() {
        for (int i = 0; i < 17; i++) {
            // Hidden slots are skipped and keep their current visibility. Item numbers on page 5
            // are slot + 3, matching the range 3 to 17 shifted by scrollItems.
            if (!CardGame.containsValue(i, LevelTable.hiddenSlots)) {
                int index = SolitaireGame.adjustedIndex(i, LevelTable.hiddenSlots);
                if (index % 6 < GameState.scrollColumn || index % 6 >= GameState.scrollColumn + 3) {
                    i = LevelTable.slotOrder[index];
                    setItemVisible(5, i + 3, false);
                } else {
                    i = LevelTable.slotOrder[index];
                    setItemVisible(5, i + 3, true);
                }
            }
        }
    }

    public static final void paintHelp(Graphics mG) {
        // Frame 38 is drawn when chosenLevel is 15, frame 37 otherwise.
        drawFrame(mG, chosenLevel == 15 ? 38 : 37, 0, 0);
    }

    public static final void showMessage(String aMessage, int aCountDown, boolean aAutoFade, boolean aImmediateAppearance, int aX, int aY) {
        messageText = aMessage;
        messageCountdown = aCountDown;
        messageImmediate = aImmediateAppearance;
        // messageShown starts false for each new message; aAutoFade is passed to switchScreen as
        // it moves to screen 35.
        messageShown = false;
        messageX = aX;
        messageY = aY;
        SolitaireGame.switchScreen(35, aAutoFade, true);
    }

    public static void resetPromptFlag() {
        noticeActive = false;
    }

    public static void resetQueue() {
        // Setting head and tail equal empties the ring; the old texts stay in noticeTexts until
        // overwritten.
        queueHead = 0;
        queueTail = 0;
        noticeCount = 0;
        queueBusy = false;
    }

    public static final void enqueueMessage(String msg, boolean atCenter, int timeout, boolean shadow, boolean override, int x, boolean skipAllowed, boolean confirmOnly, boolean blocking, int y, boolean hasBackground) {
        // autoLayout is always true here, so entries queued through this method have
        // noticeManualLayout false.
        enqueueMessageFull(msg, atCenter, timeout, shadow, override, x, skipAllowed, confirmOnly, blocking, y, hasBackground, true);
    }

    public static final void enqueueMessageFull(String msg, boolean atCenter, int timeout, boolean shadow, boolean override, int x, boolean skipAllowed, boolean confirmOnly, boolean blocking, int y, boolean hasBackground, boolean autoLayout) {
        GameState.noticeActive = false;
        // Only the text, skippable, confirm-only, modal and manual-layout settings are stored per
        // entry, at queueTail, before it advances. Timeout, position, shadow, background, centring
        // and override are single fields, so the latest call sets them for every queued entry.
        GameState.noticeTexts[queueTail] = msg;
        GameState.noticeTimeout = timeout;
        GameState.noticeOverride = override;
        GameState.noticeX = x;
        GameState.noticeSkippable[queueTail] = skipAllowed;
        GameState.noticeConfirmOnly[queueTail] = confirmOnly;
        // A confirm-only notice is always modal, even when blocking is false.
        GameState.noticeModal[queueTail] = blocking || confirmOnly;
        GameState.noticeY = y;
        GameState.noticeManualLayout[queueTail] = !autoLayout;
        // ring buffer of four entries
        queueTail = ++queueTail % 4;
        GameState.noticeBackground = hasBackground;
        // Each new entry resets noticeResult to -1.
        GameState.noticeResult = -1;
        GameState.noticeShadow = shadow;
        GameState.noticeCentered = atCenter;
    }

    public static final void clearAssets() {
        // Drops the item tables; they must be rebuilt before any code reads them again.
        GameState.itemNames = null;
        GameState.itemTypes = null;
        GameState.itemCosts = null;
        GameState.itemUnlocked = null;
        GameState.itemIds = null;
    }

    public static boolean isSpecialState() {
        // True only for actions 62, 63, 64 and 82.
        if (currentAction != 64 && currentAction != 62 && currentAction != 63 && currentAction != 82) {
            return false;
        }
        return true;
    }

    public static boolean hasPendingChange() {
        // True while currentPage differs from targetPage.
        if (currentPage != targetPage) {
            return true;
        }
        return false;
    }

    public static void drawPageIcons() {
        for (int i = 0; i < 9; i++) {
            // Nine labels laid out three per row, with the row given by i / 3; label 5, for
            // example, lands in row 1.
            CardGame.drawIcons(buildPageLabel(i, pageLabels), chosenLevel, i / 3, screenId, false, false, 9, !compactMode, false, 2);
        }
    }
}
