/*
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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that also implements Runnable, but every member shown is static, so the class works as
 * one global store that the other game classes read and write directly.
 */
public final class GameState extends Canvas implements Runnable {
    public static SpriteSheet[] sprites;
    private static int[] offsets;
    private static int[] positions;
    private static int[] sizes;
    public static int viewWidth;
    public static int viewHeight;
    public static int frameCounter;
    public static int elapsedTime;
    public static int lastFrameTime;
    public static boolean soundEnabled;
    public static int cursor;
    public static int menuIndex;
    public static int menuCount;
    public static int selectedOption;
    public static int optionCount;
    public static int language;
    public static byte[] resourceData;
    public static int currentScreen;
    public static int focusCol;
    public static int command;
    public static int gameMode;
    public static int aKey;
    public static StringBuffer textBuffer;
    public static int keyCode;
    public static int keyStates;
    public static int pressedKeys;
    public static int releasedKeys;
    public static int heldKeys;
    public static int pointerX;
    public static int pointerY;
    public static int dragX;
    public static int dragY;
    public static int scrollX;
    public static int scrollY;
    public static int originX;
    public static int originY;
    public static int limitX;
    public static int limitY;
    public static int marginX;
    public static int marginY;
    static int loadStep;
    public static Image backBuffer;
    public static boolean[] keyFlags;
    public static boolean paintPending;
    public static short[][] board;
    static int loadProgress;
    static int loadTotal;
    public static short[] boardState;
    public static int afterTransition;
    public static final byte[][] stringTable;
    public static boolean inputReady;
    public static int sessionState;
    public static int musicState;
    public static boolean musicPlaying;
    public static boolean fireKeyDown;
    public static int bonusState;
    public static boolean[] slotStates;
    public static boolean[] activeFlags;
    public static String playerName;
    public static int currentLevel2;
    /**
     * Points at the same array as keyOrder once handleKeyEvents assigns it, so writes through
     * either name change both.
     */
    static short[] activeKeys;
    /**
     * Records of four shorts per entry; sortRanks orders entries by the first short, then by the
     * second.
     */
    static short[] keyOrder;
    public static Sprite hudTop;
    public static Sprite bottomPanel;
    /**
     * Each of the 17 counters as a whole percent of their sum; integer division truncates, so the
     * values can add up to less than 100.
     */
    private static byte[] percentages;
    /**
     * Counter indices from the largest count to the smallest, built by initMenu.
     */
    private static byte[] order;
    /**
     * Sum of the 17 counters that initMenu reads; when it is zero, both arrays stay all zero and
     * the division is skipped.
     */
    private static int displayMode;
    public static int textScroll;
    public static int textHeight;
    private static int boxLeft;
    private static int boxTop;
    /**
     * Width left for text once the scroll bar column is taken off the box.
     */
    private static int boxSpan;
    public static int boxHeight;
    /**
     * scrollTop and scrollBottom bound the centre of the scroll thumb; scrollThumbY starts at
     * scrollTop.
     */
    public static int scrollTop;
    private static int scrollBarX;
    public static int scrollBottom;
    public static int scrollThumbY;
    private static int gutterWidth;
    public static int scrollStep;
    public static boolean canScrollUp;
    public static boolean canScrollDown;
    private static String cText;
    /**
     * Four shorts that setCardData fills with the text box rectangle; allocated once and reused
     * until clearTextLayout drops it.
     */
    private static short[] textArea;
    public static int currentPage;
    public static int lastKey;
    public static boolean isLocked;
    public static boolean playerLost;
    public static boolean hasPrevious;
    public static boolean exitRequested;
    public static int entryCount;
    public static int entryIndex;
    /**
     * Script entries in which the value -2 marks a boundary that trimEntries scans for.
     */
    public static short[] entries;
    public static byte[] entryBytes;
    public static int health;
    public static int lowHealth;
    public static boolean forceReload;
    public static int unlockTrick;
    /**
     * Output of sortRanks: position i holds the index of the i-th smallest record in keyOrder.
     */
    public static int[] columnWeights;
    private static boolean hasExtraItems;
    private static boolean waitingInput;
    private static int selectedMenu;
    private static int selectedSlot3;
    private static int stepIndex;
    private static int subStep;
    private static int repeatCount;
    private static boolean introShown;
    private static boolean dialogOpen3;
    /**
     * Tile indices that updateState reads in turn; chordSeq holds the stepIndex values at which
     * the scripted special messages fire.
     */
    private static byte[] noteSeq;
    private static byte[] chordSeq;
    /**
     * Flat flag table addressed at fixed offsets: 448 and 449 + cursor by markSpecialSlot, 1227 to
     * 1229 for the three tricks, 29 as the upper bound in refreshSlot.
     */
    static byte[] unlocks;
    public static boolean isSaving;
    public static int dialogCode;
    private static boolean textOverflows;
    /**
     * Scratch rectangle that loadFrame fills and endFrame reads back, so any two frames handled in
     * a row share it.
     */
    static int drawX;
    static int drawY;
    static int drawW;
    static int drawH;
    static int animTick;

    public static final void initMenu() {
        // Reads 17 shorts at 1000, 1002, ..., 1032. For counts 30 and 10 with the rest zero, the
        // sum is 40, so the percentages are 75 and 25 and the order begins 0, 1.
        GameCore.drawEntry(-1, -1, 0, 0, 3, 2, false);

        SolitaireGame.setCursor(11, 0, false, true);
        percentages = new byte[17];
        order = new byte[17];
        short[] vals = new short[17];

        displayMode = 0;

        for (int i = 0; i < 17; i++) {
            displayMode += CardGame.readShort(1000 + (i << 1));
        }

        if (displayMode > 0) {
            for (int i = 0; i < 17; i++) {
                vals[i] = CardGame.readShort(1000 + (i << 1));
                percentages[i] = (byte) (vals[i] * 100 / displayMode);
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

        hudTop.setPosition(12, 102);
        bottomPanel.setPosition(164, 102);
    }

    public static final void clearWeights() {
        percentages = null;
        order = null;
    }

    private static void handleMenuInput() {

        // Both panels advance on the shared animTick, so they stay in step with each other.
        hudTop.tick(animTick);
        bottomPanel.tick(animTick);

        // Session state 19 leaves this menu for screen 52 and ignores any key press in the same
        // call.
        if (GameState.sessionState == 19) {
            GameCore.exitToMenu();
            SolitaireGame.switchScreen(52, true, true);
        } else {
            int step = 1;
            // Moving back first steps over every index listed in skippedEntries and then takes one
            // more step. With cursor 5 and entry 4 skipped, the loop leaves 4 and the decrement
            // gives 3; going below 0 wraps to 17.
            if (isSingle(3)) {
                while (CardGame.containsValue(GameState.cursor - 1, LayoutConstants.skippedEntries)) {
                    GameState.cursor--;
                }
                if (--GameState.cursor < 0) {
                    GameState.cursor = 17;
                }
                drawStats(GameState.cursor == 17);
                sendSignal(0x0, 0x9, step, false);
            } else if (isSingle(4)) {
                while (CardGame.containsValue(GameState.cursor + 1, LayoutConstants.skippedEntries)) {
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
        hudTop.update();
        bottomPanel.update();
    }

    public static void showText(String text, int boxId1, int boxId2) {
        // Sets up the whole layout for cText; the text, scroll and paint calls all depend on the
        // fields filled here.
        cText = text;
        textScroll = 0;
        sprites[0].prepare();

        scrollStep = 3;

        // the scroll bar column is cut off the text box
        loadFrame(3, 3);
        // Frame (3, 3) gives the scroll bar column width, and it has to be read before the box
        // frame because both land in the same draw fields.
        gutterWidth = drawW;
        loadFrame(boxId1, boxId2);
        boxLeft = drawX;
        boxTop = drawY;
        boxSpan = drawW - gutterWidth;
        boxHeight = drawH;

        if (textArea == null) {
            textArea = new short[4];
        }
        SolitaireGame.setCardData(textArea, 0, drawX, drawY, drawW, drawH);
        // The line count lines[0] gives the text height. With 5 lines, line height 12 and spacing
        // 2, textHeight is 5 * 12 + 4 * 2 = 68.
        short[] lines = sprites[0].wrapText(cText, boxSpan, false);
        // lines * line height plus the gaps between them
        textHeight = (lines[0] * sprites[0].lineHeight()) + (lines[0] - 1) * sprites[0].lineSpacing();

        loadFrame(3, 3);
        int barWidth = drawW;
        int barLeft = boxLeft + boxSpan;

        loadFrame(3, 1);
        // Frames (3, 1) and (3, 2) are centred on the scroll bar column, one at the box top and
        // one at the box bottom.
        drawX = barLeft + (barWidth >> 1);
        drawY = boxTop;
        endFrame(3, 1);

        loadFrame(3, 2);
        drawY = boxTop + boxHeight;
        drawX = barLeft + (barWidth >> 1);
        endFrame(3, 2);

        scrollBarX = boxLeft + boxSpan + (barWidth >> 1);
        // The thumb travel is inset at each end by one end-cap height from sprites[14] plus half
        // the thumb height, so the thumb never overlaps the caps.
        scrollTop = boxTop + sprites[14].frameHeight(8) + sprites[19].frameHeight(13) / 2;
        scrollBottom = boxTop + boxHeight - sprites[14].frameHeight(9) - sprites[19].frameHeight(13) / 2;
        scrollThumbY = scrollTop;

        loadFrame(3, 0);
        textOverflows = textHeight > boxHeight;
        // Frame (3, 0) becomes the track: centred on the bar, it starts half a thumb above
        // scrollTop and is one thumb height longer than the travel.
        drawX = scrollBarX - (drawW >> 1);
        drawY = scrollTop - sprites[19].frameHeight(13) / 2;
        drawH = scrollBottom - scrollTop + sprites[19].frameHeight(13);
        endFrame(3, 0);

        CardGame.updateMusicFlags();
    }

    public static void clearTextLayout() {
        textArea = null;
        cText = null;
    }

    public static void scrollText() {
        // Scrolling moves scrollStep pixels per call and only while the matching canScroll flag is
        // set. The offset is clamped to 0 .. textHeight - boxHeight; with textHeight 68 and
        // boxHeight 50, an offset of 16 plus 3 is clamped to 18.
        if (isActive(1) && canScrollUp) {
            textScroll -= scrollStep;
            if (textScroll < 0) {
                textScroll = 0;
            }
            CardGame.updateProgressBar();
        } else if (isActive(2) && canScrollDown) {
            textScroll += scrollStep;
            if (textScroll > textHeight - boxHeight) {
                textScroll = textHeight - boxHeight;
            }
            CardGame.updateProgressBar();
        }
    }

    public static void paintText(Graphics g) {
        // Text that fits is drawn centred with no clip and no scroll bar; text that overflows is
        // clipped to the box and scrolled.
        boolean fits = false;
        if (textHeight <= boxHeight) {
            fits = true;
        }

        if (!fits) {
            saveClip();
            // The clip reaches 5 pixels above the box and covers the gutter as well, so the track
            // and thumb stay visible. saveClip and restoreClip run only in this branch, so they
            // always pair.
            drawIfVisible(boxLeft, boxTop - 5, boxSpan + gutterWidth, boxHeight + 5);

            drawFrame(g, 3, 0, 0);
        }

        // The text is wrapped again on every paint with the same width as in showText, so both
        // give the same line breaks.
        short[] lines = sprites[0].wrapText(cText, boxSpan, false);
        sprites[0].setPalette(0);

        if (fits) {
            sprites[0].drawWrappedText(g, cText, lines, boxLeft + (gutterWidth >> 1), boxTop + (boxHeight >> 1), 0, -1, 6);
        } else {
            // Shifting the start up by textScroll scrolls the text, and the clip hides the lines
            // outside the box.
            sprites[0].drawWrappedText(g, cText, lines, boxLeft, boxTop - textScroll, 0, -1, 20);

            sprites[19].paintFrame(g, 13, scrollBarX, scrollThumbY, 1);

            restoreClip();
        }
    }

    public static void writeBlocks(byte[][] b) {
        // Writes a count followed by each block. A null or empty array is written as -1, and
        // readBlocks returns null when it reads -1.
        if (b != null && b.length != 0) {
            SolitaireGame.writeInt(b.length);
            for (int i = 0; i < b.length; i++) {
                CardGame.writeBytes(b[i]);
            }
            return;
        }
        SolitaireGame.writeInt(-1);
    }

    public static byte[][] readBlocks() {
        short j;
        if ((j = SolitaireGame.readShort()) == -1) {
            return null;
        }
        byte[][] a = new byte[j][];
        for (int i = 0; i < j; i++) {
            a[i] = CardGame.readBytes();
        }
        return a;
    }

    public static final void markSpecialSlot() {
        // A loss sets flag 448; otherwise the flag at 449 plus the cursor is set, so each cursor
        // position has its own flag.
        if (GameState.playerLost) {
            GameState.unlocks[448] = 1;
        } else {
            GameState.unlocks[449 + GameState.cursor] = 1;
        }
        resetPageData();
    }

    public static final void resetPageData() {
        entryBytes = null;
        entries = null;
        // currentPage keeps its value here, so a later setPage with the same page only resets the
        // slot unless forceReload is set.
        if (currentPage != -1) {
            releaseSlot(currentPage);
            finishSlot(currentPage);
        }
    }

    public static final void trimEntries() {
        // Looks from the end for the second-to-last -2 marker. With markers at 3 and 7 and
        // entryCount 9, index 7 sets hasPrev and index 3 becomes last. With fewer than two markers
        // nothing changes.
        int last = -1;
        boolean hasPrev = false;
        int i = entryCount - 1;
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
                GameCore.setToggle(1, true);
                GameCore.setOptions(true, -1, 8);
            }
            // Cuts the entries at the marker and replays the script from index 0; cutting at 0
            // leaves no earlier step, so hasPrevious and toggle 2 are cleared.
            entryCount = last;
            entryIndex = 0;
            GameCore.runScript();
            if (last == 0) {
                hasPrevious = false;
                GameCore.setToggle(2, false);
            }
        }
    }

    public static final void setPage(int n) {
        // Asking for the page already shown only resets it; any other page first resets, releases
        // and finishes the old one, then prepares and registers the new one.
        if (currentPage == n && !forceReload) {
            resetSlot(n);
            return;
        }
        if (currentPage != -1) {
            resetSlot(currentPage);
            releaseSlot(currentPage);
            finishSlot(currentPage);
        }
        prepareSlot(n);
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
        endFrame(61, 2);
    }

    public static void handleFire() {
        // Only keys 32 and 38 become the pending command; 32 opens screen 3 and 38 opens screen
        // 10.
        if (aKey == 32 || aKey == 38) {
            command = aKey;
            SolitaireHelper.drawScreen(aKey == 32 ? 3 : 10);
        }

        GameCore.drawEntry(99, 1, 88, 0, 17, 6, false);

        SolitaireGame.setCursor(34, 4, false, false);
    }

    public static void handleSoftKey() {
        if (musicState == 0 || musicState == -2) {
            SolitaireHelper.drawScreen(2);
        }
    }

    private static void handleKeyEvents() {
        if (fireKeyDown) {
            // A result of -1 does nothing, 1, 4 and 5 open dialogs, and 3 stores gameMode in
            // dialogCode before changing screen; any other result returns to the menu.
            switch (CardGame.processInput()) {
                case 1:
                    CardGame.openCardDialog(14, -1);
                    break;

                case -1:
                    break;

                case 3:
                    dialogCode = gameMode;
                    SolitaireGame.switchScreen(26, true, true);
                    break;

                case 4:
                    CardGame.openCardDialog(6, -1);
                    break;

                case 5:
                    CardGame.openCardDialog(0, -1);
                    break;

                default:
                    GameCore.exitToMenu();
                    break;
            }
        }

        if (musicPlaying) {

            // In music states 0 and -2 the pending command picks the next screen. Command 38 also
            // asks to exit when the last key was -5.
            switch (musicState) {
                case 0:
                case -2:
                    activeKeys = keyOrder;

                    if (command == 38) {
                        if (lastKey == -5) {
                            exitRequested = true;
                        }
                        SolitaireGame.switchScreen(38, true, true);
                    } else {
                        // Setting currentPage to -1 means the next setPage skips tearing down the
                        // old page and fully prepares the new one.
                        if (command == 32 && isLocked) {
                            currentPage = -1;
                        }
                        SolitaireGame.switchScreen(command, true, false);
                    }
                    break;
                case 2:
                    SolitaireGame.switchScreen(25, true, true);
                    break;
            }
        }
    }

    public static void paintPage(Graphics g) {
        drawFrame(g, 34, 0, 0);
    }

    public static void playSound() {
        // Key -6 picks slot 3 and any other key picks 10. A save in progress comes before the
        // bonus check when choosing the dialog.
        int slot = lastKey != -6 ? 10 : 3;
        if (isSaving) {
            CardGame.openCardDialog(14, slot);
        } else if (bonusState == 0) {
            CardGame.openCardDialog(11, slot);
        } else {
            CardGame.openCardDialog(8, slot);
        }
    }

    /**
     * The three trick flags sit at 1227 to 1229; clearing or setting them is saved at once through
     * saveGame.
     */
    public static void clearUnlocks() {
        int i = 0;
        while (i < 3) {
            GameState.unlocks[1227 + i] = 0;
            ++i;
        }
        CardGame.saveGame();
    }

    public static void loadUnlockTrick() {
        unlockTrick = 0;
        int i = 0;
        // Trick number is flag position plus one, and the highest set flag wins: with 1227 and
        // 1229 both set, unlockTrick ends as 3.
        while (i < 3) {
            if (GameState.unlocks[1227 + i] == 1) {
                unlockTrick = 1 + i;
                new StringBuffer().append("UnlockTrick ").append(unlockTrick);
            }
            ++i;
        }
    }

    public static void unlockAll() {
        int i = 0;
        while (i < 3) {
            GameState.unlocks[1227 + i] = 1;
            ++i;
        }
        CardGame.saveGame();
    }

    public static boolean tryUnlockTrick() {
        // Levels 0, 2 and 4 unlock tricks 1, 2 and 3, each only once. The flag changes in memory
        // only, since no save is made here.
        if (currentLevel2 == 0 && GameState.unlocks[1227] == 0) {
            unlockTrick = 1;
            GameState.unlocks[1227] = 1;
            return true;
        }
        if (currentLevel2 == 2 && GameState.unlocks[1228] == 0) {
            unlockTrick = 2;
            GameState.unlocks[1228] = 1;
            return true;
        }
        if (currentLevel2 == 4 && GameState.unlocks[1229] == 0) {
            unlockTrick = 3;
            GameState.unlocks[1229] = 1;
            return true;
        }
        return false;
    }

    public static void refreshSlot() {
        currentLevel2 = randomRange(0, GameState.unlocks[29]);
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
            if (keyOrder[best << 2] < keyOrder[i << 2] || (keyOrder[best << 2] == keyOrder[i << 2] && keyOrder[1 + (best << 2)] < keyOrder[1 + (i << 2)])) {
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
                if (keyOrder[g << 2] > keyOrder[j << 2] && visited[j] == -1) {
                    g = j;
                } else if (keyOrder[g << 2] == keyOrder[j << 2] && keyOrder[1 + (g << 2)] >= keyOrder[1 + (j << 2)] && visited[j] == -1) {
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
        board = SolitaireGame.newCardGrid(12, 1);
        hasExtraItems = true;
        waitingInput = false;
        selectedMenu = -1;
        selectedSlot3 = -1;

        boardState = newFilledShorts(12);
        // calculando las posiciones que tendrán las fichas
        for (int i = 0; i < 12; i++) {
            // Even frame numbers 0 to 22, so drawItem can add 1 for the active look, and value >>
            // 1 picks string 60 to 71 as a tile's name.
            boardState[i] = (short) (i << 1);
        }

        // aleatorizando la posición de las fichas del tablero
        CardGame.shuffleArray(boardState);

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

        prepareSlot(52);
        registerFrame(52);
        setHudFlag(52, 0, false);
        enableSlot(52);

        repeatCount = 0;
        sprites[21].frameHeight(0);
        sprites[21].frameHeight(0);

        introShown = false;
        dialogOpen3 = false;

        setVisible(52, 30, false);
    }

    public static void resetPanels() {
        releaseSlot(52);
        finishSlot(52);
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
                    if (stepIndex == chordSeq[subStep]) {
                        switch (subStep) {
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
                                s = CardGame.replaceFirst(s, playerName, "" + getString2(60 + (board[9][0] >> 1)));
                                enqueueMessageFull(s, false, 43, false, false, 18, false, false, false, 2, true, false);

                                selectedMenu = 9;
                                focusCol = 121;
                                break;
                            default:
                                break;
                        }
                        subStep++;

                    } else {
                        if (selectedMenu == 0 || selectedMenu == 6) {
                            selectedMenu = noteSeq[++repeatCount];

                            String s = getString2(176);
                            s = CardGame.replaceFirst(s, playerName, "" + getString2(60 + (board[selectedMenu][0] >> 1)));
                            enqueueMessageFull(s, false, 43, false, false, 18, false, false, false, 2, true, false);
                        } else if (selectedMenu == 4) {
                            selectedMenu = noteSeq[++repeatCount];

                            String s = getString2(177);
                            s = CardGame.replaceFirst(s, playerName, "" + getString2(60 + (board[selectedMenu][0] >> 1)));
                            enqueueMessageFull(s, false, 43, false, false, 18, false, false, false, 2, true, false);
                        }
                        focusCol = 130;
                    }
                    stepIndex++;
                }
                break;
            case 126:

                // The timer signal goes out once, as soon as channel 0 is free; until then it is
                // tried again on each call.
                if (introShown == false) {
                    int ACTION_GETTIMER = 1;
                    if (!isBusy(0)) {
                        sendSignal(0x0, 0x14, ACTION_GETTIMER, false);
                        introShown = true;
                    }
                }

                enableSlot(52);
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
                if (CardGame.isTimerReady(17)) {
                    if (selectedMenu == 5) {
                        selectedMenu = -1;
                        enqueueMessageFull(getString2(173), false, 43, false, false, 18, false, false, false, 2, true, false);
                        afterTransition = 128;
                        dialogOpen3 = true;
                        setHudFlag(52, 1, true);
                        focusCol = 64;
                    } else {
                        if (selectedMenu == 6) CardGame.setTimer(17, 2000L);
                        else CardGame.setTimer(17, 1000L);

                        selectedMenu--;
                        repeatCount++;
                    }
                }
                break;
            case 133:
                selectedMenu = 14;
                enqueueMessageFull(getString2(171), false, 43, false, false, 18, false, false, false, 2, true, false);
                focusCol = 127;
                break;
            case 128:
                setVisible(52, 27, false);
                setVisible(52, 28, false);
                setVisible(52, 29, false);
                hasExtraItems = false;
                enqueueMessageFull(getString2(174), false, 43, false, false, 18, false, false, false, 2, true, false);
                afterTransition = 129;
                dialogOpen3 = true;
                setHudFlag(52, 2, true);
                focusCol = 64;
                break;
            case 129:
                enableSlot(52);
                notifyOwner(52, animTick);

                repeatCount = 0;
                selectedMenu = 0;
                String s = getString2(175);
                s = CardGame.replaceFirst(s, playerName, "" + getString2(60 + (board[selectedMenu][0] >> 1)));
                enqueueMessageFull(s, false, 43, false, false, 18, false, false, false, 2, true, false);
                stepIndex = 0;
                subStep = 0;
                focusCol = 130;
                break;
            case 130:
                // Plays the tile at noteSeq[stepIndex]: plays an effect at its position, sends a
                // signal and marks it -1 so drawItem stops drawing it.
                selectedSlot3 = noteSeq[stepIndex];
                loadFrame(52, 0 + selectedSlot3);
                SolitaireHelper.addEffect(sprites[20], 0, 0, drawX, drawY, 1);
                sendSignal(0x0, 0x15, 1, true);
                board[selectedSlot3][0] = -1;
                focusCol = 123;
                break;
            case 131:
                // Names tiles 1, 2 and 10, the same three that paintMenu highlights on screen 131.
                s = getString2(179);
                s = CardGame.replaceFirst(s, playerName, "" + getString2(60 + (board[1][0] >> 1)));
                s = CardGame.replaceFirst(s, playerName, "" + getString2(60 + (board[2][0] >> 1)));
                s = CardGame.replaceFirst(s, playerName, "" + getString2(60 + (board[10][0] >> 1)));
                enqueueMessageFull(s, false, 43, false, false, 18, false, false, false, 2, true, false);
                focusCol = 130;
                break;
            case 61:
                String s1 = getString2(172);
                s1 = CardGame.replaceFirst(s1, playerName, "" + getString2(60 + (board[5][0] >> 1)));
                enqueueMessageFull(s1, false, 43, false, false, 18, false, false, false, 2, true, false);

                CardGame.setTimer(17, 1000L);
                focusCol = 127;
                break;
            case 64:
                enableSlot(52);
                notifyOwner(52, animTick);
                if (!waitingInput) {
                    GameCore.setToggle(1, true);
                    waitingInput = true;
                }
                // Waits on confirmation 1, then closes the dialog and continues at
                // afterTransition; waitingInput makes sure toggle 1 is turned on only once per
                // wait.
                if (CardGame.isConfirmed(1)) {
                    dialogOpen3 = false;
                    resetSlot(52);
                    setVisible(52, 30, false);
                    focusCol = afterTransition;
                    GameCore.setToggle(1, false);
                    waitingInput = false;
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
        sprites[21].paintFrame(g, frame + (isActive ? 1 : 0), x, y, 0);
    }

    public static void paintMenu(Graphics g) {
        // While screen 126 waits for slot 52 or a dialog is open, only the full layout is drawn;
        // screen 132 draws nothing.
        if ((currentScreen == 126 && !isSlotFree(52)) || dialogOpen3) {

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
                if (0 + i == selectedMenu) {
                    isActive = true;
                }
                if (currentScreen == 61 && i == 5) {
                    isActive = true;
                }
                drawItem(g, drawX, drawY, board[i][0], isActive);

                // On screen 127 the countdown value repeatCount is drawn over the selected item.
                if (i == selectedMenu && currentScreen == 127) {
                    sprites[1].drawString(g, "" + repeatCount, drawX, drawY, 3);
                }
            }
            if (hasExtraItems) {
                for (int i = 0; i < 2; i++) {
                    loadFrame(52, 12 + i);
                    drawItem(g, drawX, drawY, 24, (12 + i) == selectedMenu);
                    if ((12 + i) == selectedMenu && currentScreen == 127) {
                        sprites[1].drawString(g, "" + repeatCount, drawX, drawY - 2, 3);
                    }
                }
                loadFrame(52, 14);
                drawItem(g, drawX, drawY, 26, 14 == selectedMenu);
            }

            // The name line reads board only for the twelve tiles, because items 12 to 14 have no
            // entry in board.
            if (currentScreen == 127 && selectedMenu != -1 && selectedMenu < 12)
                sprites[0].drawString(g, "" + getString2(60 + (board[selectedMenu][0] >> 1)), 88, 195, 17);
        }
    }
}
