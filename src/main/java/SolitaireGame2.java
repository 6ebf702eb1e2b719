import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class SolitaireGame2 {

    /**
     * A length of -1 reads back as null; any other length is followed by that many shorts.
     */
    public static short[] readShortArray() {
        short len = GameHelper.readShort();
        if (len == -1) {
            return null;
        }
        short[] data = new short[len];
        for (int i = 0; i < len; i++) {
            data[i] = GameHelper.readShort();
        }
        return data;
    }

    /**
     * In the menu, any input leaves it. In a game, each active slot among the 21 adds the time
     * since startTimes to elapsedTimes when startTimes is the smaller. startTimes is cleared
     * either way, then the move to pendingState is scheduled, with a redraw only when forceFlag is
     * set.
     */
    public static final void updateState() {
        if (GameState.menuActive) {
            if (GameLogic.pollInputAction() != -1) {
                exitToMenu();
            }
            return;
        }
        if (!GameState.gameActive) {
            return;
        }
        for (int i = 0; i < 21; i++) {
            if (GameHelper.isSlotActive(i)) {
                if (GameState.startTimes[i] < GameState.elapsedTimes[i]) {
                    GameState.elapsedTimes[i] += System.currentTimeMillis() - GameState.startTimes[i];
                }
                GameState.startTimes[i] = 0L;
            }
        }
        int next = GameState.pendingState;
        boolean redraw = GameState.forceFlag;
        GameState.prevState = GameState.currentState;
        GameState.nextState = next;
        GameState.stateChanged = true;
        if (redraw) {
            GameState.redrawRequested = true;
        }
    }

    /**
     * Picks the phase after a page-9 move. 62 when moveCount has reached lastCardIndex. 63 when
     * the stock is empty, both refills are used and no hint move exists. 64 otherwise.
     */
    private static void chooseNextState() {
        if (GameState.lastCardIndex == GameState.moveCount) {
            GameState.nextPhase = 62;
        } else if (GameState.recycleCount >= 2 && GameState.stockPile[0] == -1 && !hasAvailableMove()) {
            GameState.nextPhase = 63;
        } else {
            GameState.nextPhase = 64;
        }
    }

    /**
     * Tracks the soft-key rectangles leftKey and rightKey. A key becomes held once the pointer is
     * over it. While held and inside the card area, repeatTarget becomes 19 for left or 18 for
     * right. Holding ends when idle or when the pointer leaves.
     */
    public static final void handleKeyRepeat() {
        // Reset on every call, so repeatTarget stays set only for frames in which a key is
        // pressed.
        GameState.repeatTarget = -1;
        // Outside the menu, the 8 bit of keyFlags turns both keys off.
        if (!GameState.menuActive && (GameState.keyFlags & 8) != 0) {
            return;
        }
        // A bufferX or bufferY of -1 means no key on that side (see setScrollTargets).
        if (GameState.bufferX != -1) {
            if (!GameState.leftHeld) {
                if (isRectVisible(GameState.leftKey, 0)) {
                    GameState.leftHeld = true;
                }
            } else {
                if (GameState.isPointInCardArea(GameState.leftKey, 0)) {
                    GameState.repeatTarget = 19;
                    GameState.setCalendarMonth(7);
                } else if (GameState.isIdle() || !isRectVisible(GameState.leftKey, 0)) {
                    GameState.leftHeld = false;
                }
            }
        }
        if (GameState.bufferY != -1) {
            if (!GameState.rightHeld) {
                if (isRectVisible(GameState.rightKey, 0)) {
                    GameState.rightHeld = true;
                }
            } else {
                if (GameState.isPointInCardArea(GameState.rightKey, 0)) {
                    GameState.repeatTarget = 18;
                    GameState.setCalendarMonth(22);
                } else if (GameState.isIdle() || !isRectVisible(GameState.rightKey, 0)) {
                    GameState.rightHeld = false;
                }
            }
        }
    }

    public static final void resetGame() {
        // The background slot is released before clearStates and before setSlotIndex(-1) below.
        if (GameState.bgImage != -1) {
            GameState.removeSlot(GameState.bgImage);
            GameState.setSlotIndex(GameState.bgImage);
        }
        GameState.clearStates();
        GameState.cachedImage = null;
        GameState.channelMuted = null;
        GameState.cachedBuffer = null;
        GameState.channelId = -1;
        GameState.setSlotIndex(-1);
        GameState.dragStartX = null;
        GameState.dragStartY = null;
        GameState.dragEndX = null;
        GameState.dragEndY = null;
        GameState.dragSteps = null;
        GameState.dragX = null;
        GameState.dragY = null;
        GameState.dragFrames = null;
        GameState.dragCards = null;
        GameState.blockedFlags = null;
        GameState.dragAnimating = null;
        GameState.dragFlags = null;
        GameLogic.clearBuffers();
        GameState.discardPile = null;
        GameState.bannerCards = null;
        GameState.historyCards = null;
        GameState.hintData = null;
        GameState.effectData = null;
        GameState.effectFrames = null;
        GameState.effectTimes = null;
        GameState.overlayData = null;
        GameState.resetBoard();
        GameState.resetHud();
        GameState.board = null;
        GameState.altBoard = null;
        GameState.stockPile = null;
        GameState.wasteStack = null;
        switch (GameState.page) {
            case 13:
                GameState.pathCells = null;
                break;

            case 15:
                GameState.selectedList = null;
                break;

            case 16:
                GameState.upperRow = null;
                GameState.leftPile = null;
                GameState.lowerRow = null;
                GameState.leftDiscard = null;
                break;

            default:
                break;
        }
        // Diary info is recorded only for regular games. With costMode 0 the flag is savedFlagAlt,
        // otherwise whether mode is 62. savedFlagAlt is cleared only after being read here.
        if (!GameState.dailyMode && !GameState.bonusMode) {
            GameLogic.setDiaryGameInfo2(GameState.page, GameState.costMode == 0 ? GameState.savedFlagAlt : GameState.mode == 62);
        }
        GameState.savedFlagAlt = false;
        GameState.pendingRedraw = false;
        GameState.cardPositions = null;
    }

    /**
     * slotIndex above slotCount - 1 is ignored. The step is a tenth of startTime, or startTime
     * itself when the tenth rounds to 0: 250 gives 25, 7 gives 7.
     */
    public static void initSlot(int startTime, int slotIndex, boolean state) {
        if (slotIndex > GameState.slotCount - 1) {
            return;
        }
        GameState.slotTimers[slotIndex] = 0;
        GameState.slotValues[slotIndex] = startTime;
        GameState.slotFlags[slotIndex] = state;
        int delay = startTime / 10;
        GameState.slotSteps[slotIndex] = delay != 0 ? delay : startTime;
    }

    /**
     * Draws start cards from cards, top index first. That card and cards[0] are drawn in full, the
     * ones between as 3-pixel edges. With start 4 and offset 20, cards[3] is at y, cards[2] at y +
     * 20, cards[1] at y + 23 and cards[0] at y + 26. A null array or start below 1 draws
     * selectedCard alone.
     */
    public static void drawCardStack(Graphics g, short cards[], int start, int x, int y, int offset) {
        if (cards == null || start < 1) {
            GameLogic.drawCard(g, GameState.selectedCard, x, y, true, false, true);
            return;
        }
        // The top index is drawn first because moveStackToColumn pops it first, so it lands lowest
        // on the column.
        for (int i = start - 1; i >= 0; i--) {
            if (i == 0) {
                GameLogic.drawCard(g, cards[i], x, y, true, false, true);
                y += offset;
            } else if (i == start - 1) {
                GameLogic.drawCard(g, cards[i], x, y, true, false, false);
                y += offset;
            } else {
                GameHelper.drawAt(g, x, y);
                y += 3;
            }
        }
    }

    /**
     * Acts on the last entry of the move log. The log is a 2000-entry ring indexed by discardCount
     * % 2000, and only a negative last entry lets anything happen. With check false the action may
     * first have to be paid for, and the return value says whether it went ahead. With check true
     * nothing is charged and the result is false, yet the streak, selection and lastSeed resets
     * below still run.
     */
    public static final boolean tryConsumeTurn(boolean check) {
        // With discardCount 2001 the last entry is at index 0, since (2001 - 1) % 2000 = 0.
        // Entries more than 2000 back have been overwritten.
        if (GameState.discardCount > 0 && GameState.discardPile[(GameState.discardCount - 1) % 2000] < 0) {
            if (!check) {
                boolean consume;
                if (GameState.costMode != 0) {
                    consume = true;
                } else {
                    if (!GameState.dailyMode) {
                        // Free uses are a counter at offset 14 of the save data, spent before any
                        // balance is charged.
                        int free = GameHelper.readInt(14);
                        // turnCosts holds two bytes per day; only the even one is read here.
                        byte cost = GameState.turnCosts[GameState.dayIndex << 1];
                        if (free > 0) {
                            free--;
                            GameState.setCounter(GameState.saveBuffer, 14, free);
                            consume = true;
                        } else {
                            // reservedBalance cannot be spent. With balance 500, reserved 480 and
                            // cost 25, only 20 is available, so the action is refused.
                            if (GameState.balance - GameState.reservedBalance >= cost) {
                                GameState.scoreTotal += cost;
                                GameState.balance -= cost;
                                GameState.tryDeductCredits();
                                consume = true;
                            } else {
                                consume = false;
                            }
                        }
                    } else {
                        // Daily mode with costMode 0 always refuses.
                        consume = false;
                    }
                }
                if (!consume) {
                    return false;
                }
            }
            if (!check) {
                GameState.setCalendarMonth(7);
            }
            GameState.moveStreak = 0;
            GameState.foundationStreak = 0;
            GameState.columnStreak = 0;
            GameState.wasteStreak = 0;
            GameState.bonusPoints = 0;
            GameState.comboPoints = 0;
            if (GameState.page == 9) {
                for (int i = 0; i < 4; i++) {
                    GameState.slotCounts[i] = 0;
                }
            }
            if (GameState.page == 7) {
                GameState.selectedIndex = -1;
                GameState.indexSelected = false;
            }
            GameState.pendingSelect = -1;
            GameState.pendingTarget = -1;
            // popShort's value becomes lastSeed, which drawScreen compares with -125 to choose the
            // banner drawing. A popped 0 is also tallied in failCount.
            short id = GameHelper.popShort();
            if (id == 0) {
                GameState.failCount++;
            }
            GameState.lastSeed = id;
            if (!check) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empties stackBuffer onto board[activeRow] after its current cards, last entry first, leaving
     * stackCount 0. With nothing buffered, only the carried card is placed (selectedCard, else
     * dragCards[0]) with bit 0x80 set. Buffered cards are placed as stored.
     */
    public static void moveStackToColumn() {
        int count = GameLogic.countCards(GameState.board[GameState.activeRow]);
        if (GameState.stackCount <= 0) {
            if (GameState.selectedCard != -1) {
                GameState.board[GameState.activeRow][count] = (short) (GameState.selectedCard | 0x80);
            } else if (GameState.dragCards[0] != -1) {
                GameState.board[GameState.activeRow][count] = (short) (GameState.dragCards[0] | 0x80);
            }
            return;
        }
        for (int i = 0; GameState.stackCount > 0; GameState.board[GameState.activeRow][count + i++] = GameState.stackBuffer[--GameState.stackCount]) {

        }
    }

    /**
     * True when the cell holds a card whose isCardValid result equals isTrue; an empty cell never
     * matches. findBestRun compares neighbours with the start cell this way.
     */
    private static boolean canStackCard(int iX, int iY, boolean isTrue) {
        if (GameState.board[iX][iY] == -1) {
            return false;
        }
        if (isTrue) {
            if (GameLogic.isCardValid(GameState.board[iX][iY])) {
                return true;
            } else {
                return false;
            }
        }
        if (!GameLogic.isCardValid(GameState.board[iX][iY])) {
            return true;
        }
        return false;
    }

    /**
     * menuTexts takes texts 273 to 279. halfW and halfH round down: a width of 175 gives 87.
     */
    public static void initLayout() {
        GameState.setScreenSize(-1, -1, 0, 0, 3, 2, false, 1, 0);
        GameState.drawBanner(11, 0, false, true, false);
        GameState.setRowPosition(17, 6);
        GameState.layoutX = GameState.posX;
        GameState.layoutY = GameState.posY;
        GameState.layoutW = GameState.viewWidth;
        GameState.layoutH = GameState.viewHeight;
        GameState.halfW = GameState.layoutW >> 1;
        GameState.halfH = GameState.layoutH >> 1;
        GameState.menuTexts = new String[7];
        for (int i = 0; i < 7; i++) {
            GameState.menuTexts[i] = GameState.loadText(i + 273);
        }
        GameState.deckBuffer = new short[496];
        GameLogic.drawGridCards();
        SolitaireGame.drawScreen(24);
    }

    /**
     * Writes val little-endian: 0x1234 at offset 10 puts 0x34 at 10 and 0x12 at 11. Bits above 16
     * are dropped.
     */
    public static final void writeShort(int orig, int val) {
        GameState.saveBuffer[orig++] = (byte) val;
        GameState.saveBuffer[orig] = (byte) (val >> 8);
    }

    /**
     * Returns the top of stackBuffer without removing it, or -1 when it is empty.
     */
    public static short peekCardStack() {
        int id = GameState.stackCount - 1;
        if (id < 0) {
            return -1;
        }
        return GameState.stackBuffer[id];
    }

    /**
     * -2 leaves an axis unchanged and -1 clears it. Soft keys are rebuilt unless both arguments
     * are -1, so (true, -2, -2) still rebuilds them.
     */
    public static final void setScrollTargets(boolean scroll, int x, int y) {
        GameState.scrollActive = scroll;
        if (x != -2) {
            GameState.bufferX = x;
        }
        if (y != -2) {
            GameState.bufferY = y;
        }
        if (x != -1 || y != -1) {
            SolitaireGame.initSoftKeys();
        }
    }

    /**
     * Builds the page-13 board unless saveVersion is 2. In that case board, stockPile and
     * pathCells are kept and only the display is rebuilt. A random walk from cell (0,0) to (5,5)
     * gets cards for which isCardValid holds; every other cell gets one for which it does not.
     */
    public static final void dealNewGame() {
        if (GameState.saveVersion != 2) {
            GameState.dragRow = 0;
            GameState.dragCol = 0;
            GameState.board = GameHelper.createGrid(6, 6);
            GameState.stockPile = GameState.drawBoard(52, 0, 13, 4);
            GameState.moveCount = 0;
            // A new byte array is all zeros, and 0 is the number of cell (0,0). So pathCells[0]
            // already holds the start while count is 1, and the restart below relies on this.
            GameState.pathCells = new byte[36];
            int currentX = 0;
            int currentY = 0;
            int count = 1;
            // random walk from the top-left to the bottom-right cell
            do {
                // Reaching the corner with fewer than 15 cells does not end the walk; it carries
                // on from the corner and may return later.
                if (currentX == 5 && currentY == 5 && count >= 15) {
                    // lastCardIndex counts the path cells between the two corners: a 15-cell walk
                    // gives 13.
                    GameState.lastCardIndex = count - 2;
                    int index = 0;
                    // Path cells decode as x = value % 6 and y = value / 6, so value 13 is x 1, y
                    // 2.
                    for (int i = 0; i < GameState.lastCardIndex + 2; i++) {
                        int diX = GameState.pathCells[i] % 6;
                        int diY = GameState.pathCells[i] / 6;
                        // The scan assumes enough stock cards pass isCardValid to fill every path
                        // cell. Path cards are taken in stock order, before the shuffle below.
                        while (GameState.stockPile[index] == -1 || !GameLogic.isCardValid(GameState.stockPile[index])) {
                            index++;
                        }
                        GameState.board[diX][diY] = GameState.stockPile[index];
                        GameState.stockPile[index] = -1;
                    }

                    // Shuffled only after the path has taken its cards, so the filler cards come
                    // in random order.
                    GameLogic.shuffleShorts(GameState.stockPile);
                    index = 0;
                    for (int iX = 0; iX < 6; iX++) {
                        for (int iY = 0; iY < 6; iY++) {
                            if (GameState.board[iX][iY] == -1) {
                                while (GameState.stockPile[index] == -1 || GameLogic.isCardValid(GameState.stockPile[index])) {
                                    index++;
                                }
                                GameState.board[iX][iY] = GameState.stockPile[index];
                                GameState.stockPile[index] = -1;
                            }
                        }

                    }

                    // Both corners get bit 0x80, which drawScreen uses to draw a cell as a card
                    // rather than with drawCursor.
                    GameState.board[0][0] = (short) (GameState.board[0][0] | 0x80);
                    GameState.board[5][5] = (short) (GameState.board[5][5] | 0x80);
                    break;
                }
                // Each pass proposes one step. A rejected candidate tries again, and the
                // ten-rejection reset starts the walk over from (0,0) so it cannot stay boxed in.
                for (int i = 0; ; i++) {
                    // restart the walk after ten failed attempts
                    if (i == 10) {
                        currentX = currentY = 0;
                        count = 1;
                        i = 0;
                    }
                    int iX = 0;
                    int iY = 0;
                    // Horizontal and vertical steps are equally likely. At an edge the only inward
                    // direction on that axis is taken.
                    if (GameState.randomRange(0, 2) == 0) {
                        if (currentX == 0) {
                            iX = 1;
                        } else if (currentX == 5) {
                            iX = -1;
                        } else {
                            iX = GameState.randomRange(0, 2) == 0 ? 1 : -1;
                        }
                    } else if (currentY == 0) {
                        iY = 1;
                    } else if (currentY == 5) {
                        iY = -1;
                    } else {
                        iY = GameState.randomRange(0, 2) == 0 ? 1 : -1;
                    }
                    // The candidate uses the same y * 6 + x numbering as pathCells.
                    int value = (currentY + iY) * 6 + currentX + iX;
                    boolean visited = false;
                    for (int j = 0; j < count; j++) {
                        if (GameState.pathCells[j] != value) {
                            continue;
                        }
                        visited = true;
                        break;
                    }

                    if (visited) {
                        continue;
                    }
                    int diffX = value % 6;
                    int diffY = value / 6;
                    boolean touchesPath = false;
                    // A candidate is rejected if it sits directly left, right, above or below any
                    // earlier path cell other than the current one, since j stops before count -
                    // 1. This keeps the walk from touching itself, so it stays one cell wide.
                    for (int j = 0; j < count - 1; j++) {
                        int diffXTwo = GameState.pathCells[j] % 6;
                        int diffYTwo = GameState.pathCells[j] / 6;
                        if (diffYTwo == diffY) {
                            // Columns 1 to 4 have neighbours on both sides; column 0 only on the
                            // right and column 5 only on the left.
                            if (diffX > 0 && diffX < 5) {
                                if (diffXTwo == diffX - 1 || diffXTwo == diffX + 1) {
                                    touchesPath = true;
                                    break;
                                }
                                continue;
                            }
                            if (diffX > 0) {
                                if (diffXTwo == diffX - 1) {
                                    touchesPath = true;
                                    break;
                                }
                            } else if (diffX < 5 && diffXTwo == diffX + 1) {
                                touchesPath = true;
                                break;
                            }
                        } else {
                            if (diffXTwo != diffX) {
                                continue;
                            }
                            if (diffY > 0 && diffY < 5) {
                                if (diffYTwo == diffY - 1 || diffYTwo == diffY + 1) {
                                    touchesPath = true;
                                    break;
                                }
                                continue;
                            }
                            if (diffY > 0) {
                                if (diffYTwo == diffY - 1) {
                                    touchesPath = true;
                                    break;
                                }
                            } else if (diffY < 5 && diffYTwo == diffY + 1) {
                                touchesPath = true;
                                break;
                            }
                        }
                    }

                    if (touchesPath) {
                        continue;
                    }
                    currentX += iX;
                    currentY += iY;
                    GameState.pathCells[count++] = (byte) value;
                    break;
                }
            } while (true);
        }
        GameLogic.updateStatsOnAction(8, -1);
        // displayBoard holds four shorts per cell for 36 cells. Offset 1 of each group is the x
        // that drawScreen reads, so cell 5's x is at index 21.
        GameState.cardPositions = GameState.displayBoard = new short[144];
        GameState.bgImage = 60;
        GameHelper.drawGrid(60, 0, 6, 6);
        for (int i = 0; i < 36; i++) {
            GameState.setCell(60, i + 1, 63);
        }

        short card = GameState.board[0][0];
        // The display value is suit * 13 + rank, with suit from bits 4-5 and rank from the low
        // four bits. Card 0x23 gives 2 * 13 + 3 = 29; a -1 card gives -14.
        GameState.setCell(60, 1, (card == -1 ? -1 : card >> 4 & 3) * 13 + (card == -1 ? -1 : card & 0xf));
        card = GameState.board[5][5];
        GameState.setCell(60, 19, (card == -1 ? -1 : card >> 4 & 3) * 13 + (card == -1 ? -1 : card & 0xf));
    }

    /**
     * Formats with a comma every three digits and an optional $ after any minus sign. 1234 gives
     * "$1,234", -1500 gives "-$1,500" and 1234567 gives "$1,234,567". At most two commas appear:
     * 1234567890 gives "1234,567,890".
     */
    public static final String formatMoney(int number, boolean usePrefix) {
        if (GameState.moneyBuffer == null) {
            GameState.moneyBuffer = new StringBuffer();
        }
        // The StringBuffer is shared between calls and cleared here; the returned String is a
        // separate object.
        GameState.moneyBuffer.setLength(0);
        String prefix = usePrefix ? "$" : "";
        String dot = ",";
        String postfix = "";
        if (number < 0) {
            number = Math.abs(number);
            GameState.moneyBuffer.append("-" + prefix);
        } else {
            GameState.moneyBuffer.append(prefix);
        }
        String result = "" + number;
        if (result.length() > 3) {
            int index = 0;
            if (result.length() > 6) {
                index = result.length() - 6;
                GameState.moneyBuffer.append(result.substring(0, index) + dot);
            }
            if (result.length() > 3) {
                GameState.moneyBuffer.append(result.substring(index, result.length() - 3));
                index = result.length() - 3;
            }
            if (index < result.length()) {
                GameState.moneyBuffer.append(dot + result.substring(index, result.length()));
            }
        } else {
            GameState.moneyBuffer.append(number);
        }
        GameState.moneyBuffer.append(postfix);
        return GameState.moneyBuffer.toString();
    }

    /**
     * Menu choices 1, 4, 5 and 6 show a message and keep the menu open, and -1 does nothing; any
     * other choice leaves it. In a game, result 0 or -2 goes to the state held in keyCode.
     */
    public static final void handleCommand() {
        if (GameState.menuActive) {
            switch (GameLogic.pollInputAction()) {
                case -1:
                    break;

                case 1:
                    GameLogic.showMessage(GameState.dailyMode ? 13 : GameState.costMode == 0 ? 10 : 1, -1);
                    GameState.setCalendarMonth(22);
                    break;

                case 4:
                    GameLogic.showMessage(GameState.costMode == 0 ? 9 : 8, -1);
                    GameState.setCalendarMonth(22);
                    break;

                case 5:
                    GameLogic.showMessage(6, -1);
                    GameState.setCalendarMonth(22);
                    break;

                case 6:
                    GameLogic.showMessage(0, -1);
                    GameState.setCalendarMonth(22);
                    break;

                default:
                    exitToMenu();
                    break;
            }
        }
        if (GameState.gameActive) {
            switch (GameState.menuResult) {
                case -2:
                case 0:
                    GameState.quitRequested = false;
                    GameState.cardPositions = GameState.displayBoard;
                    // keyCode 38 also requests a redraw, and with keyExtra -5 sets recycleFlag
                    // first.
                    if (GameState.keyCode == 38) {
                        if (GameState.keyExtra == -5) {
                            GameState.recycleFlag = true;
                        }
                        GameState.prevState = GameState.currentState;
                        GameState.nextState = 38;
                        GameState.stateChanged = true;
                        GameState.redrawRequested = true;
                        return;
                    }
                    // In daily mode, pendingAction is cleared before state 32 is entered.
                    if (GameState.keyCode == 32 && GameState.dailyMode) {
                        GameState.pendingAction = -1;
                    }
                    int next = GameState.keyCode;
                    GameState.prevState = GameState.currentState;
                    GameState.nextState = next;
                    GameState.stateChanged = true;
                    return;

                case 2:
                    GameState.prevState = GameState.currentState;
                    GameState.nextState = 25;
                    GameState.stateChanged = true;
                    GameState.redrawRequested = true;
                    return;

                case 3:
                    GameState.lastKey = GameState.currentState;
                    GameState.prevState = GameState.currentState;
                    GameState.nextState = 26;
                    GameState.redrawRequested = true;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Draws the current page. Mode 112 draws only the background into backBuffer, which is also
     * drawn whenever the screen is not ready.
     */
    public static final void drawScreen(Graphics g) {
        if (GameState.mode == 112 || !GameState.screenReady) {
            GameState.drawImage(GameState.backBuffer, GameState.bgImage, 0, 0);
            if (GameState.mode == 112) {
                return;
            }
        }
        // The board is skipped while currentState is 32 in mode 62 or 63, unless difficulty is 1.
        if (GameState.screenReady && (GameState.currentState != 32 || GameState.mode != 62 && GameState.mode != 63 || GameState.difficulty == 1)) {
            switch (GameState.page) {
                case 0: {
                    int suit = -1;
                    if (GameState.selectionActive) {
                        if (GameState.selectKindA == 1) {
                            suit = GameState.selectIndexA;
                        }
                        if (GameState.selectKindB == 1) {
                            suit = GameState.selectIndexB;
                        }
                    }
                    int seededSuit = GameState.selectedPile;
                    for (int i = 0; i < 4; i++) {
                        GameState.setRowPosition(56, i + 7);
                        int cnt = GameLogic.countCards(GameState.slotCards[i]);
                        if (cnt > 0) {
                            GameLogic.drawCard(GameState.backBuffer, GameState.slotCards[i][cnt - 1], GameState.posX, GameState.posY, seededSuit == i, suit == i, true);
                        } else if (suit == i) {
                            GameState.fonts[5].setFrame(1);
                            GameState.fonts[5].drawText(GameState.backBuffer, i + 56, GameState.posX, GameState.posY, 0, 0, 0);
                        } else {
                            GameState.fonts[5].setFrame(seededSuit == i ? 0 : -1);
                            GameState.fonts[5].drawText(GameState.backBuffer, i + 56, GameState.posX, GameState.posY, 0, 0, 0);
                        }
                    }

                    for (int i = 0; i < 7; i++) {
                        int highlight = -1;
                        if (GameState.selectionActive) {
                            if (GameState.selectKindA == 2 && GameState.selectIndexA == i) {
                                highlight = GameState.selectExtraA;
                            }
                            if (GameState.selectKindB == 2 && GameState.selectIndexB == i) {
                                highlight = GameState.selectExtraB;
                            }
                        }
                        GameState.setRowPosition(56, i + 0);
                        int stackState = GameState.selectedColumn == i && GameState.selectedRow < 5 ? 0 : 1;
                        GameHelper.drawCardStack(g, GameState.board[i], GameState.posX + 6, GameState.posY, GameState.stepSize, 6, stackState, i == GameState.selectedColumn ? GameState.selectedRow : -1, highlight);
                    }

                    boolean sel = false;
                    if (GameState.selectionActive && GameState.selectKindA == 3) {
                        sel = true;
                    }
                    GameState.drawStack(g, 56, 12, GameState.wasteHighlighted, sel, -1);
                    GameState.drawDeck(g, GameState.stockPile, 11, false, false, GameState.wasteStack[0] != -1, -1);
                    if (GameState.selectedColumn != -1 && GameState.selectedCard != -1 && !GameState.blockedFlags[0]) {
                        // cardPositions holds four shorts per position, with x read at (index <<
                        // 2) + 1.
                        drawCardStack(g, GameState.stackBuffer, GameState.stackCount, GameState.cardPositions[(GameState.selectedColumn << 2) + 1], GameHelper.computeY(GameState.cardPositions, GameState.selectedColumn), GameState.stepSize);
                    }
                    for (int i = 0; i < 4; i++) {
                        if (GameState.blockedFlags[i] && GameState.dragCards[i] != -1) {
                            if (GameState.dragAnimating[i]) {
                                GameState.animRect[0] = GameState.dragX[i];
                                GameState.animRect[1] = GameState.dragY[i] - 5;
                                GameState.animRect[2] = 25;
                                GameState.animRect[3] = 40;
                                GameState.animators[9].x = GameState.dragX[i] + (GameState.page == 0 ? 18 : 0);
                                GameState.animators[9].y = GameState.dragY[i];
                                GameState.animators[9].play();
                                continue;
                            }
                            if (GameState.stackCount > 0) {
                                drawCardStack(g, GameState.stackBuffer, GameState.stackCount, GameState.dragX[i] + (GameState.page == 0 ? 6 : 0), GameState.dragY[i], GameState.stepSize);
                                continue;
                            }
                            GameLogic.drawCard(g, GameState.dragCards[i], GameState.dragX[i] + (GameState.page == 0 ? 6 : 0), GameState.dragY[i], true, false, true);
                        }
                    }

                    break;
                }

                case 3: {
                    GameState.drawDeck(g, GameState.stockPile, 25, false, false, GameState.flagRow, -1);
                    for (int i = 0; i < GameState.board.length; i++) {
                        int x = GameState.displayBoard[(i << 2) + 1];
                        int y = GameHelper.computeY(GameState.displayBoard, i);
                        if (GameState.board[i][0] != -1) {
                            GameLogic.drawCard(g, GameState.board[i][0], x, y, i == GameState.selectedIdx, GameState.selectionActive && (i == GameState.selectKindA || i == GameState.selectKindB), true);
                        } else {
                            GameState.fonts[5].drawText(g, 77, x, y, 0, 0, 0);
                        }
                    }

                    GameLogic.drawCardSlots(g);
                    break;
                }

                case 4: {
                    GameState.drawDeck(g, GameState.stockPile, 4, false, false, false, -1);
                    for (int i = 0; i < 4; i++) {
                        GameState.setRowPosition(49, i + 0);
                        int highlight = -1;
                        if (GameState.selectionActive && (i == GameState.selectIndexA || i == GameState.selectIndexB)) {
                            highlight = i == GameState.selectIndexA ? GameState.selectExtraA : GameState.selectExtraB;
                        }
                        GameHelper.drawCardStack(g, GameState.board[i], GameState.posX, GameState.posY, GameState.stepSize, 13, 0, i == GameState.selectedIdx ? 1 : -1, highlight);
                    }

                    GameLogic.drawCardSlots(g);
                    break;
                }

                case 6: {
                    GameState.drawDeck(g, GameState.stockPile, 7, false, false, false, -1);
                    GameState.drawPile(g, 8, false, false, -1);
                    for (int i = 0; i < 7; i++) {
                        GameState.setRowPosition(48, i + 0);
                        GameHelper.drawCardStack(g, GameState.board[i], GameState.posX, GameState.posY, GameState.stepSize, 5, 1, -1, GameState.selectionActive && i == GameState.selectIndexA ? GameState.selectExtraA : -1);
                    }

                    GameLogic.drawCardSlots(g);
                    break;
                }

                case 7: {
                    GameState.drawPile(g, 17, false, false, -1);
                    for (int i = 0; i < 17; i++) {
                        GameState.setRowPosition(54, i + 0);
                        GameHelper.drawCardStack(g, GameState.board[i], GameState.posX, GameState.posY, GameState.stepSize, 3, 1, -1, GameState.selectionActive && i == GameState.selectIndexA ? GameState.selectExtraA : -1);
                    }

                    GameLogic.drawCardSlots(g);
                    break;
                }

                case 9: {
                    GameState.setRowPosition(53, 18);
                    GameState.fonts[5].setFrame(-1);
                    GameState.fonts[5].drawText(g, 25, GameState.posX, GameState.posY, 0, 0, 0);
                    for (int i = 0; i < 8; i++) {
                        boolean flip = false;
                        if (GameState.selectionActive && GameState.selectKindB == 1) {
                            flip = GameState.selectIndexB == i;
                        }
                        GameState.setRowPosition(53, i);
                        GameLogic.drawCard(g, GameState.countCardsTarget(GameState.slotCards[i]), GameState.posX, GameState.posY, false, flip, true);
                    }

                    for (int i = 0; i < 8; i++) {
                        boolean flip = false;
                        if (GameState.selectionActive && GameState.selectKindA == 2) {
                            flip = GameState.selectIndexA == i;
                        }
                        GameState.setRowPosition(53, i + 8);
                        short card = GameState.board[i][0];
                        // -1 has every bit set, so the 0x80 test alone would treat an empty slot
                        // as a card. That is why every page pairs it with a -1 check.
                        if ((card >> 7 & 1) == 1 && card != -1) {
                            GameLogic.drawCard(g, GameState.board[i][0], GameState.posX, GameState.posY, GameState.selectedRow == i, flip, true);
                        } else if (card != -1) {
                            GameHelper.drawCursor(g, GameState.posX, GameState.posY, true);
                        }
                    }

                    GameState.drawDeck(g, GameState.stockPile, 16, false, false, GameState.recycleCount < 2, -1);
                    boolean flag = false;
                    if (GameState.selectionActive && GameState.selectKindA == 0) {
                        flag = true;
                    }
                    GameState.drawStack(g, 53, 17, GameState.selectedRow == 17, flag, -1);
                    if (GameState.selectedCard != -1 && GameState.selectedColumn != -1 && !GameState.blockedFlags[0]) {
                        GameLogic.drawCard(g, GameState.selectedCard, GameState.cardPositions[(GameState.selectedColumn << 2) + 1], GameHelper.computeY(GameState.cardPositions, GameState.selectedColumn), true, false, true);
                    }
                    GameLogic.drawCardSlots(g);
                    break;
                }

                case 11: {
                    for (int i = 0; i < 13; i++) {
                        GameState.setRowPosition(46, i + 0);
                        int x = GameState.posX;
                        int y = GameState.posY;
                        boolean top = GameState.selectedCard == -1 && GameState.selectedIdx == i;
                        int cardCount = GameLogic.countCards(GameState.board[i]);
                        boolean firstOpen = (GameState.board[i][0] >> 7 & 1) == 1 && GameState.board[i][0] != -1;
                        // Reads board[i][cardCount - 1], so each of the 13 columns on this page
                        // must hold at least one card.
                        boolean lastOpen = (GameState.board[i][cardCount - 1] >> 7 & 1) == 1 && GameState.board[i][cardCount - 1] != -1;
                        if (!firstOpen) {
                            GameState.saveClip();
                            GameState.setClip(x, y, GameState.fonts[5].measure(0), GameState.stepSize + GameState.rowGap);
                            GameState.fonts[5].drawText(g, 77, x, y, 0, 0, 0);
                            GameState.restoreClip();
                        }
                        if (!firstOpen && !lastOpen) {
                            GameHelper.drawCursor(g, x, y + GameState.stepSize, true);
                        } else if (lastOpen && !firstOpen) {
                            GameLogic.drawCard(g, GameState.board[i][cardCount - 1], x, y + GameState.stepSize, top, false, true);
                        } else if (!lastOpen) {
                            GameLogic.drawCard(g, GameState.board[i][0], x, y, false, false, false);
                            GameHelper.drawCursor(g, x, y + GameState.stepSize, true);
                        } else {
                            GameLogic.drawCard(g, GameState.board[i][0], x, y, false, false, false);
                            GameLogic.drawCard(g, GameState.board[i][cardCount - 1], x, y + GameState.stepSize, top, false, true);
                        }
                        if (GameState.mode == 87 && i == GameState.dragIndex && !GameState.animators[9].isFinished()) {
                            GameState.animators[9].x = GameState.posX;
                            GameState.animators[9].y = GameState.posY + GameState.stepSize;
                            GameState.animators[9].play();
                        }
                    }

                    if (GameState.selectedCard != -1) {
                        if (GameState.blockedFlags[0]) {
                            GameLogic.drawCard(g, GameState.selectedCard, GameState.dragX[0], GameState.dragY[0], false, false, true);
                        } else {
                            GameLogic.drawCard(g, GameState.selectedCard, GameState.cardPositions[(GameState.selectedIdx << 2) + 1], GameHelper.computeY(GameState.cardPositions, GameState.selectedIdx), false, false, true);
                        }
                    }
                    break;
                }

                case 12: {
                    for (int i = 0; i < 36; i++) {
                        int x = GameState.displayBoard[(i << 2) + 1];
                        int y = GameHelper.computeY(GameState.displayBoard, i);
                        if (GameState.mode == 87 && i == GameState.cursorIdx && !GameState.animators[9].isFinished()) {
                            GameState.animators[9].x = x;
                            GameState.animators[9].y = y;
                            GameState.animators[9].play();
                        } else if (GameState.mode == 87 && i == GameState.selectedCard && !GameState.animators[10].isFinished()) {
                            GameState.animators[10].x = x;
                            GameState.animators[10].y = y;
                            GameState.animators[10].play();
                        } else if (GameState.altBoard[i] != -1) {
                            if ((GameState.altBoard[i] >> 7 & 1) == 1 && GameState.altBoard[i] != -1) {
                                GameLogic.drawCard(g, GameState.altBoard[i], x, y, false, false, true);
                            } else {
                                GameHelper.drawCursor(g, x, y, true);
                            }
                        }
                    }

                    break;
                }

                case 13: {
                    for (int i = 0; i < 6; i++) {
                        for (int j = 0; j < 6; j++) {
                            int z = i * 6 + j;
                            int x = GameState.displayBoard[(z << 2) + 1];
                            int y = GameHelper.computeY(GameState.displayBoard, z);
                            if (GameState.mode == 87 && GameState.dragRow == j && GameState.dragCol == i && z != 0 && !GameState.animators[9].isFinished()) {
                                GameState.animators[9].x = x;
                                GameState.animators[9].y = y;
                                GameState.animators[9].play();
                            } else if ((GameState.board[j][i] >> 7 & 1) == 1 && GameState.board[j][i] != -1) {
                                if (GameState.mode == 75 && GameState.dragRow == -1 && z != 0 && (j != 5 || i != 5) && !GameState.animators[9].isFinished()) {
                                    if (GameLogic.isCardValid(GameState.board[j][i])) {
                                        GameState.animators[9].x = x;
                                        GameState.animators[9].y = y;
                                        GameState.animators[9].play();
                                    } else {
                                        GameState.animators[10].x = x;
                                        GameState.animators[10].y = y;
                                        GameState.animators[10].play();
                                    }
                                } else {
                                    GameLogic.drawCard(g, GameState.board[j][i], x, y, GameState.moveCount == GameState.lastCardIndex, false, true);
                                }
                            } else {
                                GameHelper.drawCursor(g, x, y, true);
                            }
                        }

                    }

                    break;
                }

                case 14: {
                    // The counts are copied on every draw, so on this page lastCardIndex and
                    // moveCount always equal aiCount and playerCount.
                    GameState.lastCardIndex = GameState.aiCount;
                    GameState.moveCount = GameState.playerCount;
                    if (g == null) {
                        GameState.backBuffer = GameState.screenGraphics;
                    } else {
                        GameState.backBuffer = g;
                    }
                    for (int i = 0; i < 6; i++) {
                        for (int j = 0; j < 6; j++) {
                            int z = i * 6 + j;
                            int x = GameState.displayBoard[(z << 2) + 1];
                            int y = GameHelper.computeY(GameState.displayBoard, z);
                            short card = GameState.board[j][i];
                            // 0 and 1 are placeholders for cards still animating into place. 0
                            // uses animator 9 and 1 uses animator 10, matching handleAiTurn.
                            if (card == -1) {
                                GameHelper.drawCursor(g, x, y, true);
                            } else if (card == 1) {
                                GameState.animators[10].x = x;
                                GameState.animators[10].y = y;
                                GameState.animators[10].play();
                            } else if (card == 0) {
                                GameState.animators[9].x = x;
                                GameState.animators[9].y = y;
                                GameState.animators[9].play();
                            } else {
                                GameLogic.drawCard(g, card, x, y, false, false, true);
                            }
                        }

                    }

                    break;
                }

                case 15: {
                    for (int i = 0; i < 6; i++) {
                        for (int j = 0; j < 6; j++) {
                            int z = i * 6 + j;
                            int x = GameState.displayBoard[(z << 2) + 1];
                            int y = GameHelper.computeY(GameState.displayBoard, z);
                            if (GameState.dragRow == j && GameState.dragCol == i) {
                                GameState.animators[9].x = x;
                                GameState.animators[9].y = y;
                                GameState.animators[9].play();
                                continue;
                            }
                            if ((GameState.board[j][i] >> 7 & 1) == 1 && GameState.board[j][i] != -1) {
                                boolean highlighted = false;
                                boolean selected = false;
                                // Run cells are drawn highlighted while a selection is active.
                                // Otherwise they are drawn as selected, in mode 62 or in mode 63
                                // with bestRunOther 4.
                                if (GameState.selectionActive || GameState.mode == 62 || GameState.bestRunOther == 4 && GameState.mode == 63) {
                                    for (int k = 0; k < GameState.selectedCount; k++) {
                                        if (GameState.selectedList[k] != z) {
                                            continue;
                                        }
                                        highlighted = GameState.selectionActive;
                                        selected = !highlighted;
                                        break;
                                    }

                                }
                                GameLogic.drawCard(g, GameState.board[j][i], x, y, selected, highlighted, true);

                            } else {
                                GameHelper.drawCursor(g, x, y, true);
                            }
                        }

                    }
                    break;
                }

                case 16: {
                    GameLogic.drawLayoutPile(g, GameState.rightPile, 44, 15, false, false, false, -1);
                    GameLogic.drawLayoutPile(g, GameState.rightDiscard, 44, 14, false, false, false, -1);
                    GameLogic.drawLayoutPile(g, GameState.leftDiscard, 44, 8, false, false, false, -1);
                    GameLogic.drawLayoutPile(g, GameState.leftPile, 44, 7, false, false, false, -1);
                    for (int i = 0; i < 5; i++) {
                        GameState.setRowPosition(44, i + 9);
                        GameLogic.drawCard(g, GameState.upperRow[i], GameState.posX, GameState.posY, false, false, true);
                    }

                    for (int i = 0; i < 5; i++) {
                        GameState.setRowPosition(44, i + 2);
                        GameLogic.drawCard(g, GameState.lowerRow[i], GameState.posX, GameState.posY, false, false, true);
                    }

                    GameState.setRowPosition(44, 0);
                    GameLogic.drawCard(g, GameState.leftCard, GameState.posX, GameState.posY, false, false, true);
                    GameState.setRowPosition(44, 1);
                    GameLogic.drawCard(g, GameState.rightCard, GameState.posX, GameState.posY, false, false, true);
                    if (GameState.selectedCard != -1) {
                        GameLogic.drawCard(g, GameState.selectedCard, GameState.cardPositions[(GameState.selectedIdx << 2) + 1], GameHelper.computeY(GameState.cardPositions, GameState.selectedIdx), true, false, true);
                    }
                    GameLogic.drawCardSlots(g);
                    break;
                }

                default:
                    break;
            }
        }
        // Drawn like drawCardStack but top-down from bannerCards[0], whose last flag is true only
        // for a one-card banner.
        if (GameState.currentState == 32 && GameState.lastSeed == -125 && GameState.bannerActive) {
            if (GameState.bannerPending && GameState.animators[10].frame < GameState.animators[10].getDuration()) {
                GameState.animators[10].x = GameState.bannerX;
                GameState.animators[10].y = GameState.bannerY;
                GameState.animators[10].play();
            } else {
                int size = GameState.bannerCount;
                int step = GameState.bannerX;
                int offset = GameState.bannerY;
                for (int i = 0; i < size; i++) {
                    if (i == 0) {
                        GameLogic.drawCard(g, GameState.bannerCards[i], step, offset, true, false, size == 1);
                        offset += GameState.stepSize;
                    } else if (i == size - 1) {
                        GameLogic.drawCard(g, GameState.bannerCards[i], step, offset, true, false, true);
                        offset += GameState.stepSize;
                    } else {
                        GameHelper.drawAt(g, step, offset);
                        offset += 3;
                    }
                }

            }
        }
        if (GameState.costMode == 0 && GameState.hudSprite != null) {
            GameState.drawHudSprite(g);
        }
    }

    /**
     * Places animator 12 at (0, 240) and marks the banner visible; with flag set it is restarted.
     * Nothing happens while the animator is null.
     */
    public static final void showBanner(boolean flag) {
        if (GameState.animators[12] != null) {
            GameState.animators[12].x = 0;
            GameState.animators[12].y = 240;
            GameState.bannerVisible = true;
            if (flag) {
                GameState.animators[12].start(Animator.START, 1);
                GameState.animators[12].start(1, 1);
            }
        }
    }

    // turns the 0/1 markers left by an animation into the real cards
    private static void replacePlaceholders() {
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 6; j++) {
                if (GameState.board[j][i] == 0) {
                    GameState.board[j][i] = (short) GameState.aiCard;
                } else if (GameState.board[j][i] == 1) {
                    GameState.board[j][i] = (short) GameState.playerCard;
                }
            }

        }

    }

    public static void addElapsedTime(int sec) {
        GameState.elapsedSeconds += sec;
    }

    /**
     * Whether the pointer lies inside rectangle number index of rect, which stores x, y, width and
     * height in groups of four. Edges count as inside: {10, 20, 30, 40} accepts x 10 to 40 and y
     * 20 to 60. Always false while rectsEnabled is off or rect is null.
     */
    static boolean isRectVisible(short[] rect, int index) {
        if (!GameState.rectsEnabled || rect == null) {
            return false;
        }
        index <<= 2;
        int pX = GameState.pointerX;
        int pY = GameState.pointerY;
        int iX = rect[index];
        int iY = rect[index + 1];
        int iZ = rect[index] + rect[index + 2];
        int iW = rect[index + 1] + rect[index + 3];
        if (pX < iX) {
            return false;
        }
        if (pX > iZ) {
            return false;
        }
        if (pY < iY) {
            return false;
        }
        if (pY > iW) {
            return false;
        }
        return true;
    }

    /**
     * Turn loop for page 13. The player and the computer place cards on empty cells, and a line of
     * four through the placed cell ends the game.
     */
    public static final void processState() {
        switch (GameState.mode) {
            case 62:
            case 63:
            case 82:
                GameLogic.updateGameState();
                break;

            case 64:
                // Once per game outside daily mode, a coin flip may hand the first move to phase
                // 81. restartGame clears tutorialSeen for the next game.
                if (!GameState.dailyMode && !GameState.tutorialSeen) {
                    GameState.tutorialSeen = true;
                    if (GameState.randomRange(0, 2) == 0) {
                        GameState.nextPhase = 81;
                        return;
                    }
                    break;
                }
                if (GameState.isTouchEnabled() && GameState.pointerIndex != -1) {
                    GameState.selectionActive = false;
                    // pointerIndex uses the row * 6 + col numbering. Only an empty cell starts a
                    // move; any touch still returns.
                    int col = GameState.pointerIndex % 6;
                    int row = GameState.pointerIndex / 6;
                    GameState.selectCol = col;
                    GameState.selectRow = row;
                    if (GameState.board[col][row] == -1) {
                        GameState.cursorIdx = GameState.pointerIndex;
                        startMove(col, row, true);
                    }
                    return;
                }
                break;

            case 81: {
                GameState.resetSelectionState();
                int chosen = -1;
                // The search starts from bestRunStart when bestRunLen is above 1 and above
                // bestRunOther. Otherwise it starts from bestRunAlt, or uses a random empty cell
                // when that finds nothing.
                if (GameState.bestRunLen > 1 && GameState.bestRunLen > GameState.bestRunOther) {
                    findBestRun(GameState.bestRunStart, true);
                    if (GameState.bestTarget != -1) {
                        chosen = GameState.bestTarget;
                    } else if (GameState.altTarget != -1) {
                        chosen = GameState.altTarget;
                    }
                }
                if (chosen == -1) {
                    if (!GameState.aiFlag) {
                        GameState.aiFlag = true;
                        // first move goes near the centre of the board
                        do {
                            // The first computer move goes to a centre cell. With randomRange(0,
                            // 2) giving 0 or 1, the result is 21, 20, 15 or 14, i.e. columns 2-3
                            // of rows 2-3.
                            chosen = 6 * (3 - GameState.randomRange(0, 2)) + 3 - GameState.randomRange(0, 2);
                        } while (GameState.board[chosen % 6][chosen / 6] != -1);
                    } else {
                        findBestRun(GameState.bestRunAlt, true);
                        if (GameState.bestTarget != -1) {
                            chosen = GameState.bestTarget;
                        } else if (GameState.altTarget != -1) {
                            chosen = GameState.altTarget;
                        } else {
                            // The random pick repeats until it hits an empty cell, so at least one
                            // must exist.
                            do {
                                chosen = GameState.randomRange(0, 36);
                            } while (GameState.board[chosen % 6][chosen / 6] != -1);
                        }
                    }
                }
                GameState.cursorIdx = chosen;
                startMove(chosen % 6, chosen / 6, false);
                return;
            }

            case 87:
                if (!GameState.animators[9].isFinished()) {
                    GameState.animators[9].advance(GameState.frameTime);
                }
                if (GameState.animators[9].isFinished()) {
                    // The latest entry of the five-entry bufferFlags ring picks the card;
                    // turnCounter 6 reads index 0. A value of 64 takes the next card, counting
                    // down from stockIndex, for which isCardValid holds. Anything else takes the
                    // next one from wasteIndex for which it does not. Both indexes start at 52 in
                    // restartGame and only decrease.
                    boolean flag = GameState.bufferFlags[(GameState.turnCounter - 1) % 5] == 64;
                    GameState.moveCount++;
                    if (flag) {
                        do {
                            GameState.stockIndex--;
                        } while (!GameLogic.isCardValid(GameState.stockPile[GameState.stockIndex]));
                        GameState.board[GameState.dragRow][GameState.dragCol] = GameState.stockPile[GameState.stockIndex];
                        GameLogic.updateStatsOnAction(3, -1);
                    } else {
                        do {
                            GameState.wasteIndex--;
                        } while (GameLogic.isCardValid(GameState.stockPile[GameState.wasteIndex]));
                        GameState.board[GameState.dragRow][GameState.dragCol] = GameState.stockPile[GameState.wasteIndex];
                    }
                    // A four-cell run through the placed cell ends the game: 62 when the flag
                    // entry was 64, 63 otherwise. A full board, with moveCount at lastCardIndex
                    // (36), ends it with 63. Otherwise the turn passes to 81 or 64.
                    if (findBestRun(GameState.cursorIdx, false) == 4) {
                        GameState.nextPhase = flag ? 62 : 63;
                    } else if (GameState.moveCount == GameState.lastCardIndex) {
                        GameState.nextPhase = 63;
                    } else {
                        GameState.nextPhase = flag ? 81 : 64;
                    }
                    GameState.dragRow = -1;
                    GameState.dragCol = -1;
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Each of six items is drawn with i + 24 once its timer has expired. Otherwise an item with
     * status 8 is counted and drawn with 38 + 2i, and any other with 37 + 2i; item 2 gives 42 or
     * 41.
     */
    public static void initLoadingScreen() {
        int acesCount = 0;
        for (int i = 0; i < 6; i++) {
            if (GameLogic.isTimerExpired(i)) {
                GameState.setCell(10, i + 6, i + 24);
            } else if (GameState.getSlotStatus(i) == 8) {
                acesCount++;
                GameState.setCell(10, i + 6, (i << 1) + 1 + 37);
            } else {
                GameState.setCell(10, i + 6, (i << 1) + 37);
            }
        }
        GameState.setText(10, 19, formatMoney(GameState.balance, true), 0);
        GameState.setText(10, 15, "" + GameLogic.getCounterValue(), 1);
        GameState.setText(10, 13, "" + acesCount, 2);
        GameState.setText(10, 17, GameLogic.sumScoreGrid() + "%", 3);
        GameState.setScreenSize(224, 0, 0, 25, 3, 4, false, 3, 2);
        GameState.drawBanner(10, 20, false, true, false);
        // Screen 14 is drawn unless arriving from state 13.
        if (GameState.prevState != 13) {
            SolitaireGame.drawScreen(14);
        }
    }

    public static void updateMenu() {
        if (GameState.menuActive) {
            // The hover animator follows the hovered row while it runs and is restarted once it is
            // back at phase 0.
            if (!GameState.animators[2].isFinished() && GameState.hoverIndex != -1) {
                GameState.setRowPosition(5, 3 + GameState.hoverIndex);
                GameState.animators[2].x = GameState.posX;
                GameState.animators[2].y = GameState.posY;
                GameState.animators[2].advance(GameState.frameTime);
            } else if (GameState.animators[2].phase == 0) {
                GameState.animators[2].start(Animator.START, 1);
                GameState.animators[2].start(1, -1);
            }
            int i = GameLogic.pollInputAction();
            if (i == -1) {
                if (GameState.menuChanged) {
                    GameLogic.updateDayInfoPanel();
                }
                return;
            }
            exitToMenu();
        } else if (GameState.gameActive) {
            if (GameState.menuResult == -2) {
                GameState.prevState = GameState.currentState;
                GameState.nextState = 50;
                GameState.stateChanged = true;
                GameState.redrawRequested = true;
                return;
            }
            GameState.prevState = GameState.currentState;
            GameState.nextState = 55;
            GameState.stateChanged = true;
            GameState.redrawRequested = true;
        }
    }

    /**
     * Logs -115 at discardCount in the 2000-entry move ring and advances the count, which
     * tryConsumeTurn later reads.
     */
    public static final void queueCardMove(int moveCode) {
        GameState.discardPile[GameState.discardCount++ % 2000] = -115;
        setChannelMuted(1, true);
        GameState.tryDeductCredits();
    }

    public static final void initLoadingScreen2() {
        if (GameState.quitFlag) {
            setScrollTargets(true, -1, 0);
            if (!StorageChecker.isAvailable()) {
                GameState.saveRecords("pso", GameState.saveBuffer);
            }
        } else {
            setScrollTargets(true, 2, -1);
        }
        SpriteFont f = GameState.fonts[0];
        f.spacing = 3;
        GameState.menuOffset = 2;
        GameState.setBox(29, 4, 1, false, true);
        GameState.setRowPosition(29, 4);
        GameState.titleX = GameState.posX;
        GameState.titleY = GameState.posY;
        GameState.titleW = GameState.viewWidth;
        GameState.titleH = GameState.viewHeight;
        GameState.titleBottom = GameState.titleY + GameState.titleH;
        GameState.totalHeight = 0;
        GameState.loadingTexts = new String[107];
        int textIndex = 679;
        // Loads texts 679 to 785, which is 107 entries to match the array. A missing text becomes
        // "" so the layout never receives null.
        for (int i = 0; textIndex < 786; i++) {
            GameState.loadingTexts[i] = GameState.loadText(textIndex);
            if (GameState.loadingTexts[i] == null) {
                GameState.loadingTexts[i] = "";
            }
            if (textIndex == 681) {
                // Text 681 gets the MIDlet-Version application property appended.
                GameState.loadingTexts[i] = GameState.loadingTexts[i] + " " + ((MIDlet) GloftPSO3.instance).getAppProperty("MIDlet-Version");
            }
            short[] lines = GameState.fonts[0].layoutText(GameState.loadingTexts[i], GameState.viewWidth, false);
            // totalHeight sums lines[0] times the line height plus descent for every text: 3 lines
            // at 12 + 2 add 42.
            GameState.totalHeight += lines[0] * (GameState.fonts[0].getLineHeight() + GameState.fonts[0].getDescent());
            textIndex++;
        }

        SolitaireGame.drawScreen(15);
        // Timer 7 is set 20 ms ahead, with no start time.
        GameState.elapsedTimes[7] = System.currentTimeMillis() + 20L;
        GameState.startTimes[7] = 0L;
        GameState.setPage(27, 0);
        GameState.nextIndex = -1;
    }

    /**
     * Starts page 13 unless saveVersion is 2. stockIndex and wasteIndex begin past the last of the
     * 52 cards, and processState walks them down.
     */
    public static final void restartGame() {
        if (GameState.saveVersion != 2) {
            GameState.stockIndex = 52;
            GameState.wasteIndex = 52;
            GameState.board = GameHelper.createGrid(6, 6);
            GameLogic.shuffleShorts(GameState.stockPile = GameState.drawBoard(52, 0, 13, 4));
            GameHelper.markFlagged(GameState.stockPile, true);
            // 36 is every board cell, so moveCount reaching it means the board is full.
            GameState.lastCardIndex = 36;
            for (int i = 0; i < 36; i++) {
                GameState.setCell(60, i + 1, 63);
            }
            GameState.aiFlag = false;
            GameState.tutorialSeen = false;
            GameState.bestRunLen = 0;
            GameState.bestRunOther = 0;
        }
        GameLogic.updateStatsOnAction(8, -1);
        // selectedList gets the four bytes that findBestRun copies a run into.
        byte[] list = new byte[4];
        for (int i = 0; i < 4; i++) {
            list[i] = -1;
        }
        GameState.selectedList = list;
        GameState.cardPositions = GameState.displayBoard = new short[144];
        GameState.bgImage = 60;
        GameHelper.drawGrid(60, 0, 6, 6);
    }

    /**
     * Steps through script, a flat array of shorts in which scriptStep is the length of the op
     * just run. -8 (2 shorts) sets key flags and goes on to the next op by calling itself. -6 (3
     * shorts) and -5 (5 shorts) reset counter 61 + argument. -3 (2 shorts) shows a text, and -2 (1
     * short) goes on. Every op except -8 and -2 returns and waits for the next call.
     */
    public static final void runScript() {
        while (true) {
            // The end test runs before advancing, so the last short is never read as an op: with
            // length 10, position 7 and step 2, 9 >= 9 ends the script.
            if (GameState.scriptPos + GameState.scriptStep >= GameState.script.length - 1) {
                if (GameState.endFlag) {
                    setChannelMuted(2, false);
                    setChannelMuted(0, false);
                    GameState.dailyMode = false;
                    GameState.page2 = 34;
                    GameState.page2Flag = true;
                    GameState.prevState = GameState.currentState;
                    GameState.nextState = 11;
                    GameState.stateChanged = true;
                    GameState.redrawRequested = true;
                } else if (GameState.unlockFlag && GameState.saveBuffer[452 + GameState.page] == 0) {
                    GameState.saveBuffer[451] = 1;
                    GameState.saveRecords("pso", GameState.saveBuffer);
                    GameHelper.loadLevel(GameState.page);
                    GameState.prevState = GameState.currentState;
                    GameState.nextState = 32;
                    GameState.stateChanged = true;
                    GameState.redrawRequested = true;
                } else {
                    GameState.saveBuffer[452 + GameState.page] = 1;
                    GameState.saveRecords("pso", GameState.saveBuffer);
                    GameState.dailyMode = false;
                    int addr = GameState.costMode != 0 ? 32 : 27;
                    GameState.prevState = GameState.currentState;
                    GameState.nextState = addr;
                    GameState.stateChanged = true;
                    GameState.redrawRequested = true;
                }
                return;
            }
            GameState.scriptPos += GameState.scriptStep;
            GameState.scriptOp = GameState.script[GameState.scriptPos];
            GameState.scriptStep = 2;
            switch (GameState.scriptOp) {
                case -8:
                    GameState.setKeyFlags(GameState.script[GameState.scriptPos + 1]);
                    runScript();
                    return;

                case -6: {
                    GameState.scriptStep = 3;
                    int counter = GameState.script[GameState.scriptPos + 1] + 61;
                    short val;
                    GameState.scriptValue = val = GameState.script[GameState.scriptPos + 2];
                    GameState.resetCounter(counter);
                    if (val != -1) {
                        GameState.setCounterValue(counter, val, true);
                        return;
                    }
                    break;
                }

                case -5: {
                    GameState.scriptStep = 5;
                    int id = GameState.script[GameState.scriptPos + 1] + 61;
                    short value;
                    GameState.scriptValue = value = GameState.script[GameState.scriptPos + 2];
                    GameState.resetCounter(id);
                    GameState.setText(61, 1, null, GameState.script[GameState.scriptPos + 3]);
                    GameState.setText(61, 2, null, GameState.script[GameState.scriptPos + 4]);
                    GameState.recycleFlag = true;
                    if (value != -1) {
                        GameState.setCounterValue(id, value, true);
                        return;
                    }
                    break;
                }

                case -3: {
                    // last is true when the next advance would end the script. Then
                    // setCalendarMonth(15) is called and no continuation marker is shown.
                    boolean last = GameState.scriptPos + GameState.scriptStep >= GameState.script.length - 1;
                    if (last) {
                        GameState.setCalendarMonth(15);
                    }
                    String str = GameState.loadText(GameState.script[GameState.scriptPos + 1]);
                    int style = GameState.unlockFlag ? 2 : 9;
                    boolean hasNext = !GameState.unlockFlag && !last;
                    GameState.showMessage(str, false, 38, false, false, style, false, false, true, hasNext ? 2 : 0, true, true);
                    return;
                }

                case -2:
                    GameState.scriptStep = 1;
                    continue;

                default:
                    break;
            }
            return;
        }
    }

    /**
     * Byte 32 rises by only one per call, and only while it is at most level: a stored 3 with
     * level 7 becomes 4. The save is written only on change.
     */
    public static void recordLevelProgress(int level) {
        if (GameState.saveBuffer[32] <= level) {
            GameState.saveBuffer[32]++;
            GameState.saveRecords("pso", GameState.saveBuffer);
        }
    }

    /**
     * Channels at or above channelCount are ignored. channelMuted stores the inverse of enabled
     * and must be allocated, since resetGame sets it to null.
     */
    public static final void setChannelMuted(int channel, boolean enabled) {
        if (channel < GameState.channelCount) {
            GameState.channelMuted[channel] = !enabled;
            GameState.setChannel(GameState.channelId, GameState.channelBase + channel, enabled);
        }
    }

    public static void exitToMenu() {
        if (GameState.currentState != 33 || GameState.lastCommand != 16) {
            GameState.setCalendarMonth(GameState.menuResult == -2 ? 7 : 22);
        }
        GameState.menuActive = false;
        GameState.menuPending = true;
        GameState.cardPositions = null;
        GameState.setCounterValue(GameState.returnPage, 1, false);
        // Both arguments are -1, so the soft keys are cleared without being rebuilt.
        setScrollTargets(false, -1, -1);
    }

    /**
     * Byte 1224 stores 1 for taken and 2 for declined. dailyPending is cleared after the save is
     * written.
     */
    public static void setDailyBetTaken(boolean taken) {
        new StringBuffer().append("Is Bet of Day taken? - ").append(taken);
        if (taken) {
            GameState.betTaken = true;
            GameState.saveBuffer[1224] = 1;
            GameState.dailyResult = GameState.betResult;
        } else {
            GameState.betDeclined = true;
            GameState.saveBuffer[1224] = 2;
        }
        GameState.saveRecords("pso", GameState.saveBuffer);
        GameState.dailyPending = false;
    }

    /**
     * The write order is the record layout, so any reader must take the fields in this exact
     * sequence and width. Data goes into a 10000-byte buffer and then to the store chosen by
     * costMode 0, 1 or other.
     */
    private static void saveGame() {
        byte data[] = new byte[10000];
        GameHelper.setWriteTarget(data, 0);
        GameHelper.writeByte(GameState.page);
        GameHelper.writeByte(GameState.lastIndex);
        // gameTime is stored in whole seconds, dropping the milliseconds.
        GameHelper.writeInt((int) (GameState.gameTime / 1000L));
        GameHelper.writeByte(GameState.dayIndex);
        GameHelper.writeByte(GameState.lastCardIndex);
        GameHelper.writeByte(GameState.moveCount);
        GameHelper.writeShort(GameState.drawCount);
        GameLogic.writeBoolean(GameState.dailyBest);
        GameHelper.writeShort(GameState.bonusTotal);
        GameHelper.writeByte(GameState.roundCount);
        GameHelper.writeByte(GameState.betCount);
        GameHelper.writeInt(GameState.betTotal);
        GameHelper.writeInt(GameState.reservedBalance);
        GameHelper.writeInt(GameState.winnings);
        if (GameState.costMode == 0) {
            // The diary is saved only for costMode 0.
            GameState.saveDiary();
        }
        GameLogic.writeBoolean(GameState.screenReady);
        GameLogic.writeBoolean(GameState.sound);
        GameHelper.writeInt(GameState.score);
        GameHelper.writeByte(GameState.recycleCount);
        GameLogic.writeShortArray(GameState.stockPile);
        GameLogic.writeShortArray(GameState.wasteStack);
        GameLogic.writeShortArray(GameState.altBoard);
        GameLogic.writeShortMatrix(GameState.board);
        GameLogic.writeShortMatrix(GameState.slotCards);
        GameHelper.writeShort(GameState.mode);
        GameHelper.writeShort(GameState.nextPhase);
        GameHelper.writeShort(GameState.turnCounter);
        GameLogic.writeShortArray(GameState.bufferFlags);
        GameLogic.writeShortArray(GameState.dragCards);
        GameLogic.writeShortArray(GameState.dragStartX);
        GameLogic.writeShortArray(GameState.dragStartY);
        GameLogic.writeShortArray(GameState.dragEndX);
        GameLogic.writeShortArray(GameState.dragEndY);
        GameLogic.writeShortArray(GameState.dragSteps);
        GameLogic.writeShortArray(GameState.dragX);
        GameLogic.writeShortArray(GameState.dragY);
        GameLogic.writeShortArray(GameState.dragFrames);
        GameLogic.writeShortArray(GameState.dragCards);
        GameLogic.writeBooleanArray(GameState.dragFlags);
        GameLogic.writeBooleanArray(GameState.blockedFlags);
        GameLogic.writeBooleanArray(GameState.dragAnimating);
        GameHelper.writeShort(GameState.selectedTarget);
        GameHelper.writeShort(GameState.activeRow);
        GameHelper.writeShort(GameState.selectedSlotIndex);
        GameHelper.writeShort(GameState.selectIndexA);
        GameHelper.writeShort(GameState.selectExtraA);
        GameHelper.writeByte(GameState.dragIndex);
        GameHelper.writeShort(GameState.dragRow);
        GameHelper.writeShort(GameState.dragCol);
        GameHelper.writeShort(GameState.targetRow);
        GameHelper.writeShort(GameState.targetCol);
        GameHelper.writeShort(GameState.cursorIdx);
        GameHelper.writeShort(GameState.selectedCard);
        GameHelper.writeShort(GameState.selectedIdx);
        GameHelper.writeShort(GameState.selectedColumn);
        GameHelper.writeShort(GameState.selectedOffset);
        GameLogic.writeByteArray(GameState.pathCells);
        GameLogic.writeShortArray(GameState.stackBuffer);
        GameHelper.writeShort(GameState.stackCount);
        GameLogic.writeBoolean(GameState.hintUsed);
        GameLogic.writeBoolean(GameState.undoUsed);
        GameHelper.writeByte(GameState.stockIndex);
        GameHelper.writeByte(GameState.wasteIndex);
        GameLogic.writeBoolean(GameState.aiFlag);
        GameLogic.writeBoolean(GameState.tutorialSeen);
        GameHelper.writeByte(GameState.hintCount);
        GameHelper.writeShort(GameState.selectedRow);
        GameHelper.writeByte(GameState.turnOwner);
        GameLogic.writeBoolean(GameState.aiPending);
        GameLogic.writeByteArray(GameState.flipBuffer);
        GameHelper.writeByte(GameState.flipCount);
        GameHelper.writeInt(GameState.aiDelay);
        GameState.writeByteMatrix(GameState.aiWeights);
        GameLogic.writeBoolean(GameState.pendingRedraw);
        // Animators 9 and 10 are stored as -1 when finished or 1 while running, followed by their
        // phases.
        int timer_a = GameState.animators[9].isFinished() ? -1 : 1;
        int timer_b = GameState.animators[10].isFinished() ? -1 : 1;
        GameHelper.writeByte(timer_a);
        GameHelper.writeByte(timer_b);
        GameHelper.writeByte(GameState.animators[9].phase);
        GameHelper.writeByte(GameState.animators[10].phase);
        if (GameState.page == 16) {
            GameState.setTitleScreen();
        }
        GameLogic.writeRecordStore(GameState.costMode == 0 ? "pso3wtsg" : GameState.costMode == 1 ? "pso3fpsg" : "pso3fqply", data, 0, GameState.elapsedSeconds);
    }

    /**
     * Subtracts the stack height from the first short of position index. Up to limit flagged
     * cards, each card below the top adds stepSize if bit 0x80 is set, half otherwise. Step 20
     * with an unflagged bottom, a flagged middle and the top gives 20 + 10 = 30.
     */
    public static void applyStackOffset(int index, int limit) {
        int stackCount = 0;
        int cards = GameLogic.countCards(GameState.board[index]);
        int takenCards = GameHelper.countFlagged(GameState.board[index]);
        int emptyCards = cards - takenCards;
        if (takenCards <= limit) {
            for (int i = cards - 2; i >= 0; i--) {
                if ((GameState.board[index][i] >> 7 & 1) == 1 && GameState.board[index][i] != -1) {
                    stackCount += GameState.stepSize;
                } else {
                    stackCount += GameState.stepSize >> 1;
                }
            }

        } else {
            // Past the limit the height is compressed. It is limit * stepSize, minus a quarter
            // step when over by 2 or more (a half step when over by 1), minus 1 and plus half a
            // step per unflagged card. Step 20, limit 5, 7 flagged and 1 unflagged gives 100 - 5 -
            // 1 + 10 = 104.
            int offset = takenCards - limit > 1 ? GameState.stepSize >> 2 : GameState.stepSize >> 1;
            stackCount = limit * GameState.stepSize - offset;
            for (int i = 0; i < GameState.board[index].length; i++) {
                if (GameState.board[index][i] != -1 && (GameState.board[index][i] >> 7 & 1) != 1) {
                    stackCount--;
                }
            }

            if (emptyCards > 0) {
                stackCount += emptyCards * (GameState.stepSize >> 1);
            }
        }
        int stack = stackCount;
        int size = index << 2;
        GameState.cardPositions[size] -= (short) stack;
        GameState.cardPositions[size + 1] = (short) GameState.cardPositions[size + 1];
        GameState.cardPositions[size + 2] = (short) GameState.cardPositions[size + 2];
        GameState.cardPositions[size + 3] = (short) GameState.cardPositions[size + 3];
    }

    /**
     * Setting stackCount to 0 drops any buffered cards without placing them.
     */
    public static void clearSelection() {
        GameState.selectedCard = -1;
        GameState.selectedIdx = -1;
        GameState.selectedTarget = -1;
        GameState.selectedPile = -1;
        GameState.selectedSlotIndex = -1;
        GameState.activeRow = -1;
        GameState.selectedColumn = -1;
        GameState.stackCount = 0;
        GameState.wasteHighlighted = false;
    }

    /**
     * hoverIndex 0 to 16 selects an item. -1 or 17 and up shows text 27 and no item details.
     * instant plays animator 7 at cell 20; otherwise animator 2 plays on the hovered row.
     */
    public static final void showResultPanel(boolean instant) {
        boolean hasItem = GameState.hoverIndex != -1 && GameState.hoverIndex < 17;
        setScrollTargets(true, -2, hasItem ? 0 : -1);

        GameState.setText(5, 25, null, hasItem ? 41 + GameState.hoverIndex : 27);
        GameState.setText(5, 27, null, hasItem ? 206 + GameState.itemTypes[GameState.hoverIndex] : -1);
        GameState.setText(5, 29, null, hasItem ? 209 + GameState.itemLevels[GameState.hoverIndex] : -1);
        GameState.setText(5, 31, null, GameState.sound ? 114 : 115);
        GameState.setCell(5, 20, GameState.sound ? 9 : 8);

        if (hasItem) {
            if (instant) {
                GameState.setRowPosition(5, 20);
                GameState.animators[7].x = GameState.posX;
                GameState.animators[7].y = GameState.posY;
                GameState.animators[7].start(0, 1);
                return;
            }
            GameState.setRowPosition(5, 3 + GameState.hoverIndex);
            GameState.animators[2].x = GameState.posX;
            GameState.animators[2].y = GameState.posY;
            GameState.animators[2].start(Animator.START, 1);
            GameState.animators[2].start(0, 1);
        }
    }

    public static void handleSelection() {
        GameHelper.resetSelection();
        if (GameState.menuActive) {
            if (!GameState.animators[2].isFinished() && GameState.hoverIndex != -1) {
                GameState.setRowPosition(23, 0 + GameState.hoverIndex);
                GameState.animators[2].x = GameState.posX;
                GameState.animators[2].y = GameState.posY;
                GameState.animators[2].advance(GameState.frameTime);
            } else if (GameState.animators[2].phase == 0) {
                GameState.animators[2].start(Animator.START, 1);
                GameState.animators[2].start(1, -1);
            }
            int i = GameLogic.pollInputAction();
            if (i != -1) {
                if (i == -2 || GameState.itemStates[i] != -1) {
                    exitToMenu();
                    return;
                }
            } else if (GameState.menuChanged) {
                GameHelper.updateInfoPanel();
                GameState.animators[12].start(2, 1);
            }
            return;
        }
        if (!GameState.gameActive) {
            return;
        }
        if (GameState.menuResult == -2) {
            GameState.page2 = 15;
            GameState.page2Flag = true;
            GameState.prevState = GameState.currentState;
            GameState.nextState = 11;
            GameState.stateChanged = true;
            GameState.redrawRequested = true;
            return;
        }
        // The choice is stored as a byte at 5 + dayIndex before the level is loaded.
        GameState.saveBuffer[5 + GameState.dayIndex] = (byte) GameState.menuResult;
        GameState.lastIndex = GameState.menuResult;
        GameState.saveRecords("pso", GameState.saveBuffer);
        SolitaireGame.loadGame(GameState.levelRecords[GameState.dayIndex][GameState.lastIndex]);
        if (GameState.costs[GameState.dayIndex] <= GameState.balance) {
            GameState.page2 = 39;
            GameState.page2Flag = true;
            GameState.prevState = GameState.currentState;
            GameState.nextState = 11;
            GameState.stateChanged = true;
            GameState.redrawRequested = true;
            return;
        }
        GameHelper.showMessage(GameState.loadText(349 + GameState.dayIndex), true, 39, false, false, 6, false, false);
        GameState.balance += GameState.costs[GameState.dayIndex];
    }

    public static final void handleMenuAction() {
        if (GameState.menuResult == 0) {
            switch (GameState.lastCommand) {
                case 0:
                    // A daily-mode exit marks the level's save byte (451 in unlock mode, else 452
                    // + page) and drops the script before saving. Any other exit keeps the game
                    // with saveGame.
                    if (GameState.dailyMode) {
                        if (GameState.unlockFlag) {
                            GameState.saveBuffer[451] = 1;
                        } else {
                            GameState.saveBuffer[452 + GameState.page] = 1;
                        }
                        GameState.trackData = null;
                        GameState.script = null;
                        if (GameState.pendingAction != -1) {
                            GameState.removeSlot(GameState.pendingAction);
                            GameState.setSlotIndex(GameState.pendingAction);
                        }
                        GameState.saveRecords("pso", GameState.saveBuffer);
                    } else {
                        saveGame();
                    }
                    resetGame();
                    break;

                case 1:
                case 4:
                case 5:
                    GameState.tryConsume(false);
                    GameState.saveRecords("pso", GameState.saveBuffer);
                    resetGame();
                    GameState.prevState = GameState.currentState;
                    GameState.nextState = 32;
                    GameState.stateChanged = true;
                    GameState.redrawRequested = true;
                    return;

                case 6:
                    if (GameState.dailyMode) {
                        if (GameState.unlockFlag) {
                            GameState.saveBuffer[451] = 1;
                        } else {
                            GameState.saveBuffer[452 + GameState.page] = 1;
                        }
                        GameState.trackData = null;
                        GameState.script = null;
                        if (GameState.pendingAction != -1) {
                            GameState.removeSlot(GameState.pendingAction);
                            GameState.setSlotIndex(GameState.pendingAction);
                        }
                        GameState.saveRecords("pso", GameState.saveBuffer);
                        resetGame();
                        GameState.page2 = 13;
                        GameState.page2Flag = true;
                        GameState.prevState = GameState.currentState;
                        GameState.nextState = 11;
                        GameState.stateChanged = true;
                        GameState.redrawRequested = true;
                        return;
                    }
                    GameLogic.showMessage(7, 0);
                    return;

                case 7:
                    GameState.bonusMode = true;
                    saveGame();
                    resetGame();
                    GameState.bonusMode = false;
                    GameState.page2 = 13;
                    GameState.page2Flag = true;
                    GameState.prevState = GameState.currentState;
                    GameState.nextState = 11;
                    GameState.stateChanged = true;
                    GameState.redrawRequested = true;
                    return;

                case 8:
                    if (GameState.dailyMode) {
                        if (GameState.unlockFlag) {
                            GameState.saveBuffer[451] = 1;
                        } else {
                            GameState.saveBuffer[452 + GameState.page] = 1;
                        }
                        GameState.trackData = null;
                        GameState.script = null;
                        if (GameState.pendingAction != -1) {
                            GameState.removeSlot(GameState.pendingAction);
                            GameState.setSlotIndex(GameState.pendingAction);
                        }
                    } else {
                        GameState.tryConsume(false);
                    }
                    GameState.saveRecords("pso", GameState.saveBuffer);
                    resetGame();
                    GameState.page2 = 19;
                    GameState.page2Flag = true;
                    GameState.prevState = GameState.currentState;
                    GameState.nextState = 11;
                    GameState.stateChanged = true;
                    GameState.redrawRequested = true;
                    return;

                case 9:
                    if (GameState.dailyMode) {
                        if (GameState.unlockFlag) {
                            GameState.saveBuffer[451] = 1;
                        } else {
                            GameState.saveBuffer[452 + GameState.page] = 1;
                        }
                        GameState.trackData = null;
                        GameState.script = null;
                        if (GameState.pendingAction != -1) {
                            GameState.removeSlot(GameState.pendingAction);
                            GameState.setSlotIndex(GameState.pendingAction);
                        }
                        GameState.saveRecords("pso", GameState.saveBuffer);
                        resetGame();
                        GameState.dailyMode = false;
                        GameState.page2 = 15;
                        GameState.page2Flag = true;
                        GameState.prevState = GameState.currentState;
                        GameState.nextState = 11;
                        GameState.stateChanged = true;
                        GameState.redrawRequested = true;
                        return;
                    }
                    GameState.pendingAlt = 15;
                    GameState.returnFlag = true;
                    GameState.prevState = GameState.currentState;
                    GameState.nextState = 32;
                    GameState.stateChanged = true;
                    return;

                case 10:
                    if (GameState.endFlag) {
                        GameState.page2 = 34;
                        GameState.page2Flag = true;
                        GameState.prevState = GameState.currentState;
                        GameState.nextState = 11;
                        GameState.stateChanged = true;
                        GameState.redrawRequested = true;
                        return;
                    }
                    GameState.returnFlag = true;
                    GameState.prevState = GameState.currentState;
                    GameState.nextState = 32;
                    GameState.stateChanged = true;
                    return;

                case 11:
                    GameState.page2 = 17;
                    GameState.page2Flag = true;
                    GameState.prevState = GameState.currentState;
                    GameState.nextState = 11;
                    GameState.stateChanged = true;
                    GameState.redrawRequested = true;
                    return;

                case 12:
                    if (GameState.saveBuffer[451] == 0) {
                        GameHelper.loadLevel(17);
                        GameState.prevState = GameState.currentState;
                        GameState.nextState = 38;
                        GameState.stateChanged = true;
                        GameState.redrawRequested = true;
                        return;
                    }
                    GameHelper.loadLevel(GameState.page);
                    GameState.prevState = GameState.currentState;
                    GameState.nextState = 32;
                    GameState.stateChanged = true;
                    GameState.redrawRequested = true;
                    return;

                case 13: {
                    if (GameState.unlockFlag) {
                        GameState.saveBuffer[451] = 1;
                    } else {
                        GameState.saveBuffer[452 + GameState.page] = 1;
                    }
                    GameState.trackData = null;
                    GameState.script = null;
                    if (GameState.pendingAction != -1) {
                        GameState.removeSlot(GameState.pendingAction);
                        GameState.setSlotIndex(GameState.pendingAction);
                    }
                    GameState.saveRecords("pso", GameState.saveBuffer);
                    resetGame();
                    GameState.dailyMode = false;
                    int addr2 = GameState.costMode != 0 ? 32 : 27;
                    GameState.prevState = GameState.currentState;
                    GameState.nextState = addr2;
                    GameState.stateChanged = true;
                    GameState.redrawRequested = true;
                    return;
                }

                case 14:
                    if (GameState.unlockFlag) {
                        GameState.saveBuffer[451] = 1;
                    } else {
                        GameState.saveBuffer[452 + GameState.page] = 1;
                    }
                    GameState.trackData = null;
                    GameState.script = null;
                    if (GameState.pendingAction != -1) {
                        GameState.removeSlot(GameState.pendingAction);
                        GameState.setSlotIndex(GameState.pendingAction);
                    }
                    resetGame();
                    GameState.dailyMode = false;
                    GameState.page2 = 34;
                    GameState.page2Flag = true;
                    GameState.prevState = GameState.currentState;
                    GameState.nextState = 11;
                    GameState.stateChanged = true;
                    GameState.redrawRequested = true;
                    return;

                case 16:
                    // Bytes 1 and 2 are cleared together, and only when both are set, so no save
                    // is written otherwise.
                    if (GameState.saveBuffer[1] != 0 && GameState.saveBuffer[2] != 0) {
                        GameState.saveBuffer[1] = 0;
                        GameState.saveBuffer[2] = 0;
                        GameState.saveRecords("pso", GameState.saveBuffer);
                    }
                    GameHelper.gotoScreen(12);
                    return;

                case 17:
                    break;

                // Clears saved progress and deletes every record store listed here before showing
                // text 123.
                case 20:
                    GameLogic.resetSaveData();
                    GameHelper.deleteRecordStore("dr");
                    GameHelper.deleteRecordStore("drtd");
                    GameLogic.loadDiaryStats();
                    SolitaireGame.clearAchievements();
                    GameHelper.deleteRecordStore("pso3fpsg");
                    GameHelper.deleteRecordStore("pso3fqply");
                    GameHelper.deleteRecordStore("pso3wtsg");
                    GameLogic.showTextMessage(GameState.loadText(123), 20, true, true, -1);
                    return;

                case 21:
                    if (GameState.costMode == 0) {
                        GameState.rollRecords = new byte[6];
                        GameState.loadSettings();
                    }
                    GameState.saveVersion = 2;
                    SolitaireGame.loadGame(GameState.page);
                    GameState.page2 = 39;
                    GameState.page2Flag = true;
                    GameState.prevState = GameState.currentState;
                    GameState.nextState = 11;
                    GameState.stateChanged = true;
                    GameState.redrawRequested = true;
                    return;

                default:
                    return;
            }
            // Only commands 0 and 17 reach this point, and both go to state 23.
            GameState.prevState = GameState.currentState;
            GameState.nextState = 23;
            GameState.stateChanged = true;
            GameState.redrawRequested = true;
        } else if (GameState.menuResult == 1) {
            switch (GameState.lastCommand) {
                // With costMode other than 0, this deletes the save and then falls through to the
                // plain wait below.
                case 21: {
                    if (GameState.costMode != 0) {
                        GameState.tryConsume(false);
                        GameState.saveRecords("pso", GameState.saveBuffer);
                    }
                    String dbName;
                    if (GameState.costMode == 0) {
                        GameState.rollRecords = new byte[6];
                        GameState.loadSettings();
                        dbName = "pso3wtsg";
                    } else {
                        dbName = GameState.costMode == 1 ? "pso3fpsg" : "pso3fqply";
                    }
                    GameHelper.deleteRecordStore(dbName);
                    if (GameState.costMode == 0) {
                        GameLogic.setDiaryGameInfo2(GameState.page, false);
                        GameState.pendingLoad = true;
                        SolitaireGame.startGame(GameState.costMode, false);
                        GameState.page2 = 18;
                        GameState.page2Flag = true;
                        GameState.prevState = GameState.currentState;
                        GameState.nextState = 11;
                        GameState.stateChanged = true;
                        GameState.redrawRequested = true;
                        return;
                    }
                }
                    // fall through
                case 0:
                case 1:
                case 6:
                case 8:
                case 9:
                case 10:
                case 13:
                case 15:
                case 17:
                case 20:
                    GameState.waitFlag = true;
                    break;

                case 4:
                case 5:
                    // The flag passed to tryConsume is whether mode is 62.
                    GameState.tryConsume(GameState.mode == 62);
                    GameState.saveRecords("pso", GameState.saveBuffer);
                    resetGame();
                    GameState.page2 = 19;
                    GameState.page2Flag = true;
                    GameState.prevState = GameState.currentState;
                    GameState.nextState = 11;
                    GameState.stateChanged = true;
                    GameState.redrawRequested = true;
                    return;

                case 7:
                    if (GameState.costMode == 0) {
                        GameState.pendingAlt = 13;
                        GameState.returnFlag = true;
                        GameState.prevState = GameState.currentState;
                        GameState.nextState = 32;
                        GameState.stateChanged = true;
                        return;
                    }
                    GameState.tryConsume(false);
                    GameState.saveRecords("pso", GameState.saveBuffer);
                    resetGame();
                    GameState.page2 = 13;
                    GameState.page2Flag = true;
                    GameState.prevState = GameState.currentState;
                    GameState.nextState = 11;
                    GameState.stateChanged = true;
                    GameState.redrawRequested = true;
                    return;

                case 12: {
                    GameState.saveBuffer[452 + GameState.page] = 1;
                    GameState.saveRecords("pso", GameState.saveBuffer);
                    GameState.dailyMode = false;
                    int addr1 = GameState.costMode != 0 ? 32 : 27;
                    GameState.prevState = GameState.currentState;
                    GameState.nextState = addr1;
                    GameState.stateChanged = true;
                    GameState.redrawRequested = true;
                    return;
                }

                case 16:
                    GameState.saveBuffer[1] = 1;
                    GameState.saveBuffer[2] = 1;
                    GameState.saveRecords("pso", GameState.saveBuffer);
                    GameHelper.gotoScreen(12);
                    return;

                default:
                    break;
            }
            // prevState is read before it is overwritten, so the menu returns to the state it came
            // from.
            int addr = GameState.prevState;
            GameState.prevState = GameState.currentState;
            GameState.nextState = addr;
            GameState.stateChanged = true;
            GameState.redrawRequested = true;
        }
    }

    /**
     * Page-9 input and animation phases. pointerIndex 0-7 are the slotCards piles, 8-15 the
     * columns (board[pointerIndex - 8]), 16 the stock and 17 the waste. cardPositions uses the
     * same numbers with four shorts each, so the stock's x is at index 65 and the waste's at 69.
     */
    public static void handleTouchAction() {
        switch (GameState.mode) {
            case 62:
            case 63:
                GameLogic.updateGameState();
                break;

            case 64:
                if (SolitaireGame.isIdle()) {
                    if (GameState.hintVisible) {
                        GameHelper.drawCard(GameState.hintSource, 53, GameState.hintSource);
                        GameHelper.drawCard(GameState.hintTarget, 53, GameState.hintTarget);
                    }
                    return;
                }
                // softKeyCommand 1 calls tryConsumeTurn, but never in daily mode.
                if (!GameState.dailyMode && GameState.softKeyCommand == 1) {
                    tryConsumeTurn(false);
                    return;
                }
                // A hint request within 200 ms of lastHintTime is ignored.
                if (GameState.softKeyCommand == 2 && System.currentTimeMillis() - GameState.lastHintTime >= 200L) {
                    if (hasAvailableMove() && GameLogic.hasHintCredit()) {
                        GameLogic.handleMenuInput();
                    } else {
                        GameState.setCalendarMonth(13);
                        GameState.animators[12].start(4, 1);
                    }
                }
                GameState.inputEnabled = true;
                if (GameState.isPointerPressed() && GameState.pointerIndex != -1 && GameState.selectedCard == -1) {
                    if (GameState.pointerIndex >= 8 && GameState.pointerIndex < 16) {
                        GameState.selectedColumn = GameState.pointerIndex;
                        GameState.selectedIdx = GameState.pointerIndex - 8;
                        // Columns are played from board[i][0] only. That cell is emptied while the
                        // card is carried, and phase 67 restores it if the card goes back.
                        GameState.selectedCard = GameState.board[GameState.selectedIdx][0];
                        GameState.board[GameState.selectedIdx][0] = -1;
                        GameState.selectedRow = -1;
                        GameState.selectionActive = false;
                        GameState.setCalendarMonth(3);
                        return;
                    }
                    if (GameState.pointerIndex == 17 && GameState.wasteStack[0] != -1) {
                        GameState.selectedColumn = GameState.selectedIdx = GameState.pointerIndex;
                        int top = GameLogic.countCards(GameState.wasteStack) - 1;
                        short card = GameState.wasteStack[top];
                        GameState.wasteStack[top] = -1;
                        GameState.selectedCard = card;
                        GameState.selectedRow = -1;
                        GameState.selectionActive = false;
                        GameState.setCalendarMonth(3);
                        return;
                    }
                    GameLogic.moveEntity(GameState.pointerIndex);
                    return;
                }
                // On release, the first other pile for which isAdjacentRank holds becomes the
                // target. The card lands there only if isSequentialCard accepts it; otherwise
                // phase 75 sends it back.
                if (GameState.isIdle() && GameState.selectedCard != -1 && GameState.selectedColumn != -1) {
                    int index = -1;
                    for (int i = 0; i < 8; i++) {
                        if (i == GameState.selectedColumn) {
                            continue;
                        }
                        GameHelper.drawCell(i, 53, i);
                        if (GameLogic.isAdjacentRank(GameState.selectedColumn, i)) {
                            GameLogic.updateCell(i, 53, i);
                            index = i;
                            break;
                        }
                        GameLogic.updateCell(i, 53, i);
                    }

                    GameState.selectedSlotIndex = index;
                    if (index != -1 && isSequentialCard(GameState.selectedCard, GameState.countCardsTarget(GameState.slotCards[GameState.selectedSlotIndex]))) {
                        short[] pile = GameState.slotCards[GameState.selectedSlotIndex];
                        pile[GameLogic.countCards(pile)] = (short) GameState.selectedCard;
                        GameState.moveCount++;
                        GameState.animators[12].start(2, 1);
                        GameLogic.updateStatsOnAction(3, GameState.selectedCard);
                        GameState.selectedCard = -1;
                        GameLogic.moveEntity(GameState.selectedColumn);
                        new StringBuffer().append("Add card to suit. Drag stack index = ").append(GameState.selectedColumn);
                        // A card taken from a column leaves the column empty, so phase 78 refills
                        // it. A card from the waste ends the move here.
                        if (GameState.selectedColumn != 17) {
                            GameState.setBannerState(-124, GameState.selectedSlotIndex, 0, GameState.selectedColumn - 8, 8, -1, false);
                            GameState.selectedColumn = GameState.selectedIdx;
                            GameState.nextPhase = 78;
                            return;
                        }
                        GameState.setBannerState(-114, GameState.selectedSlotIndex, 0, 17, 0, -1, false);
                        GameState.selectedColumn = -1;
                        GameState.selectedSlotIndex = -1;
                        GameState.selectedIdx = -1;
                        chooseNextState();
                        return;
                    }
                    GameState.nextPhase = 75;
                }
                if (GameState.pointerIndex != -1 && GameState.selectedCard == -1 && GameState.isTouchEnabled()) {
                    GameState.selectionActive = false;
                    // A double tap on a column or the waste goes straight to phase 71.
                    if (GameState.pointerIndex >= 8 && GameState.pointerIndex < 16 && GameState.isDoubleTap(GameState.board[GameState.pointerIndex - 8])) {
                        int tapped = GameState.pointerIndex;
                        System.out.println("yes rect double clicked");
                        if (GameState.isPointInRegion(tapped, true)) {
                            GameState.selectedColumn = GameState.pointerIndex - 8;
                            GameState.nextPhase = 71;
                            return;
                        }
                    }
                    if (GameState.selectedColumn == -1) {
                        if (GameState.pointerIndex < 8) {
                            return;
                        }
                        if (GameState.pointerIndex >= 8 && GameState.pointerIndex < 16) {
                            GameState.selectedRow = GameState.selectedColumn = GameState.pointerIndex - 8;
                        }
                    } else if (GameState.pointerIndex < 8) {
                        GameState.selectedSlotIndex = GameState.pointerIndex;
                        GameState.nextPhase = 71;
                    } else if (GameState.pointerIndex < 16) {
                        GameState.selectedRow = GameState.selectedColumn = GameState.pointerIndex - 8;
                    }
                    if (GameState.pointerIndex == 17) {
                        if (GameState.isDoubleTap(GameState.wasteStack)) {
                            int tapped = GameState.pointerIndex;
                            System.out.println("yes rect double clicked");
                            if (GameState.isPointInRegion(tapped, true)) {
                                GameState.selectedColumn = GameState.pointerIndex;
                                GameState.nextPhase = 71;
                                return;
                            }
                        }
                        GameState.selectedRow = GameState.selectedColumn = GameState.pointerIndex;
                    }
                }
                // A stock tap moves the top card, with bit 0x80 set, to the waste through phase
                // 77. An empty stock is refilled from the waste at most twice, counted by
                // recycleCount, and each refill logs -115 through queueCardMove.
                if (GameState.isPointInCardArea(GameState.cardPositions, 16) && GameState.selectedCard == -1) {
                    GameState.moveStreak = 0;
                    GameState.drawCount++;
                    if (GameState.stockPile[0] != -1) {
                        int top = GameLogic.countCards(GameState.stockPile) - 1;
                        short card = GameState.stockPile[top];
                        GameState.stockPile[top] = -1;
                        GameState.selectedCard = (short) (card | 0x80);
                        GameState.setBannerState2(GameState.cardPositions[65], GameHelper.computeY(GameState.cardPositions, 16), GameState.cardPositions[69], GameHelper.computeY(GameState.cardPositions, 17), GameState.selectedCard, true, 6, 0);
                        GameState.setBannerState(-121, 17, 0, 16, 0, 1, true);
                        GameState.inputEnabled = false;
                        GameState.nextPhase = 77;
                    } else if (GameState.recycleCount < 2) {
                        GameState.recycleCount++;
                        GameLogic.moveCards(GameState.stockPile, GameState.wasteStack, false);
                        queueCardMove(-115);
                    }
                    // statsEnabled is off only for this one updateStatsOnAction call.
                    GameState.statsEnabled = false;
                    GameLogic.updateStatsOnAction(-1, -1);
                    GameState.statsEnabled = true;
                    GameState.selectedColumn = -1;
                    GameState.selectedRow = -1;
                    return;
                }
                break;

            case 67:
                GameState.inputEnabled = false;
                if (GameState.isMoveFinished(0)) {
                    // In phase 67, selectedColumn is a position number 8-15, hence the - 8.
                    new StringBuffer().append("Add card to stack #").append(GameState.selectedColumn - 8);
                    GameState.board[GameState.selectedColumn - 8][0] = (short) GameState.selectedCard;
                    GameState.selectedColumn = -1;
                    GameState.selectedCard = -1;
                    GameState.selectedIdx = -1;
                    GameState.setCalendarMonth(2);
                    GameState.inputEnabled = true;
                    chooseNextState();
                    return;
                }
                break;

            case 71:
                // In phase 71, selectedColumn is a column index 0-7, or 17 for the waste, so
                // positions are read at selectedColumn + 8.
                if (GameState.selectedColumn != 17) {
                    if (!isSequentialCard(GameState.board[GameState.selectedColumn][0], GameState.countCardsTarget(GameState.slotCards[GameState.selectedSlotIndex]))) {
                        GameState.nextPhase = 64;
                        return;
                    }
                    int fromX = GameState.cardPositions[(GameState.selectedColumn + 8 << 2) + 1];
                    int fromY = GameHelper.computeY(GameState.cardPositions, GameState.selectedColumn + 8);
                    GameState.selectedCard = GameState.board[GameState.selectedColumn][0];
                    GameState.board[GameState.selectedColumn][0] = -1;
                    GameState.selectedRow = -1;
                    GameState.dragAnimatingFlag = true;
                    GameState.setBannerState2(fromX, fromY, GameState.cardPositions[(GameState.selectedSlotIndex << 2) + 1], GameHelper.computeY(GameState.cardPositions, GameState.selectedSlotIndex), GameState.selectedCard, false, 6, 0);
                    GameState.setBannerState(-124, GameState.selectedSlotIndex, 0, GameState.selectedColumn, 8, -1, false);
                    GameState.nextPhase = 72;
                    return;
                }
                if (GameState.wasteStack[0] != -1) {
                    if (!isSequentialCard(GameState.countCardsTarget(GameState.wasteStack), GameState.countCardsTarget(GameState.slotCards[GameState.selectedSlotIndex]))) {
                        GameState.nextPhase = 64;
                        return;
                    }
                    int fromX = GameState.cardPositions[(GameState.selectedColumn << 2) + 1];
                    int fromY = GameHelper.computeY(GameState.cardPositions, GameState.selectedColumn);
                    int top = GameLogic.countCards(GameState.wasteStack) - 1;
                    short card = GameState.wasteStack[top];
                    GameState.wasteStack[top] = -1;
                    GameState.selectedCard = card;
                    GameState.dragAnimatingFlag = false;
                    GameState.selectedRow = -1;
                    GameState.setBannerState2(fromX, fromY, GameState.cardPositions[(GameState.selectedSlotIndex << 2) + 1], GameHelper.computeY(GameState.cardPositions, GameState.selectedSlotIndex), GameState.selectedCard, false, 6, 0);
                    GameState.setBannerState(-114, GameState.selectedSlotIndex, 0, 17, 0, -1, false);
                    GameState.nextPhase = 72;
                    return;
                }
                break;

            case 72:
                GameState.inputEnabled = false;
                if (GameState.isMoveFinished(0)) {
                    short[] pile = GameState.slotCards[GameState.selectedSlotIndex];
                    pile[GameLogic.countCards(pile)] = (short) GameState.selectedCard;
                    GameState.moveCount++;
                    GameLogic.updateStatsOnAction(3, GameState.selectedCard);
                    GameState.selectedCard = -1;
                    GameState.selectedIdx = -1;
                    GameState.setCalendarMonth(5);
                    GameHelper.drawCard(GameState.selectedSlotIndex, 53, GameState.selectedSlotIndex);
                    // dragAnimatingFlag marks a card that came from a column, and that column now
                    // needs refilling in phase 78.
                    if (GameState.dragAnimatingFlag) {
                        GameState.nextPhase = 78;
                        return;
                    }
                    GameState.selectedColumn = -1;
                    GameState.selectedRow = -1;
                    chooseNextState();
                    GameState.inputEnabled = true;
                    return;
                }
                break;

            case 74:
                if (GameState.isMoveFinished(0)) {
                    GameState.wasteStack[GameLogic.countCards(GameState.wasteStack)] = (short) GameState.selectedCard;
                    GameState.setCalendarMonth(2);
                    GameState.selectedCard = -1;
                    GameState.selectedColumn = -1;
                    GameState.selectedIdx = -1;
                    GameState.nextPhase = 64;
                    return;
                }
                break;

            case 75: {
                new StringBuffer().append("try return card. card index = ").append(GameState.selectedColumn);
                int fromX = GameState.cardPositions[(GameState.selectedColumn << 2) + 1];
                int fromY = GameHelper.computeY(GameState.cardPositions, GameState.selectedColumn);
                GameLogic.moveEntity(GameState.selectedColumn);
                int toX = GameState.cardPositions[(GameState.selectedColumn << 2) + 1];
                int toY = GameHelper.computeY(GameState.cardPositions, GameState.selectedColumn);
                GameState.setBannerState2(fromX, fromY, toX, toY, GameState.selectedCard, false, 6, 0);
                // Position 17 sends the card back to the waste through phase 74; any other sends
                // it to its column through phase 67.
                if (GameState.selectedColumn == 17) {
                    GameState.nextPhase = 74;
                    return;
                }
                GameState.nextPhase = 67;
                return;
            }

            case 77:
                if (GameState.isMoveFinished(0)) {
                    GameState.wasteStack[GameLogic.countCards(GameState.wasteStack)] = (short) GameState.selectedCard;
                    GameState.setCalendarMonth(2);
                    GameHelper.drawCard(16, 53, 16);
                    GameState.selectedCard = -1;
                    GameState.selectedIdx = -1;
                    GameState.inputEnabled = true;
                    chooseNextState();
                    return;
                }
                break;

            case 78:
                // Turns the column index into its position number 8-15. The refill comes from the
                // waste first, then the stock, and each refill logs -128 in the move ring.
                GameState.selectedColumn += 8;
                if (GameState.wasteStack[0] != -1) {
                    int fromX = GameState.cardPositions[69];
                    int fromY = GameHelper.computeY(GameState.cardPositions, 17);
                    int toX = GameState.cardPositions[(GameState.selectedColumn << 2) + 1];
                    int toY = GameHelper.computeY(GameState.cardPositions, GameState.selectedColumn);
                    int top = GameLogic.countCards(GameState.wasteStack) - 1;
                    short card = GameState.wasteStack[top];
                    GameState.wasteStack[top] = -1;
                    GameState.setBannerState2(fromX, fromY, toX, toY, GameState.selectedCard = (short) (card | 0x80), false, 6, 0);
                    GameState.setCalendarMonth(3);
                    GameState.discardPile[GameState.discardCount++ % 2000] = -128;
                    GameState.setBannerState(-112, GameState.selectedColumn - 8, 8, 17, 0, 1, false);
                    GameState.selectedIdx = GameState.selectedColumn;
                    GameState.nextPhase = 67;
                    return;
                }
                if (GameState.stockPile[0] != -1) {
                    GameState.drawCount++;
                    int fromX = GameState.cardPositions[65];
                    int fromY = GameHelper.computeY(GameState.cardPositions, 16);
                    int toX = GameState.cardPositions[(GameState.selectedColumn << 2) + 1];
                    int toY = GameHelper.computeY(GameState.cardPositions, GameState.selectedColumn);
                    int top = GameLogic.countCards(GameState.stockPile) - 1;
                    short card = GameState.stockPile[top];
                    GameState.stockPile[top] = -1;
                    GameState.setBannerState2(fromX, fromY, toX, toY, GameState.selectedCard = (short) (card | 0x80), true, 6, 0);
                    GameState.setCalendarMonth(6);
                    GameState.discardPile[GameState.discardCount++ % 2000] = -128;
                    GameState.setBannerState(-120, GameState.selectedColumn - 8, 8, 16, 0, 1, true);
                    GameState.nextPhase = 67;
                    return;
                }
                // With nothing left to refill from, the column stays empty.
                GameState.inputEnabled = true;
                clearSelection();
                chooseNextState();
                return;

            default:
                break;
        }
    }

    /**
     * Turn loop for page 14. The player and the computer place cards in turn, and cells listed in
     * flipBuffer change sides after each move.
     */
    public static void handleAiTurn() {
        switch (GameState.mode) {
            case 62:
            case 63:
            case 82:
                GameLogic.updateGameState();
                break;

            case 64:
                // With aiPending set and no move available, the turn passes straight to phase 76.
                if (GameState.aiPending && !GameHelper.hasAnyMove()) {
                    GameState.aiPending = false;
                    GameState.nextPhase = 76;
                    return;
                }
                if (GameState.pointerIndex != -1 && GameState.isTouchEnabled()) {
                    GameState.moveX = GameState.pointerIndex % 6;
                    GameState.moveY = GameState.pointerIndex / 6;
                    GameState.evaluating = true;
                    // A successful tryOpponentMove is counted for the player at once. The card is
                    // then shown through a placeholder and animation in phase 75, and phase 76
                    // answers after that.
                    if (GameHelper.tryOpponentMove(GameState.moveX, GameState.moveY)) {
                        GameState.playerCount++;
                        GameState.lastMoveX = GameState.moveX;
                        GameState.lastMoveY = GameState.moveY;
                        GameState.moveStarted = true;
                        GameState.turnOwner = 1;
                        GameState.nextPhase = 75;
                        GameState.returnPhase = 76;
                        return;
                    }
                }
                break;

            case 75: {
                // Phase 75 runs twice per move. The first pass writes the placeholder 1 (turnOwner
                // 1) or 0 into the cell and starts the matching animator. It also sets returnPhase
                // to 75, so phase 87 comes back here. The second pass restores the saved
                // returnPhase and turnOwner and applies the flips.
                if (GameState.moveStarted) {
                    GameState.moveStarted = false;
                    int marker;
                    if (GameState.turnOwner == 1) {
                        marker = 1;
                        GameState.animators[10].start(Animator.START, 1);
                        GameState.animators[10].start(2, 1);
                    } else {
                        marker = 0;
                        GameState.animators[9].start(Animator.START, 1);
                        GameState.animators[9].start(1, 1);
                    }
                    GameState.board[GameState.lastMoveX][GameState.lastMoveY] = (short) marker;
                    GameState.savedReturnPhase = GameState.returnPhase;
                    GameState.returnPhase = 75;
                    GameState.savedTurnOwner = GameState.turnOwner;
                    GameState.setCalendarMonth(4);
                    GameState.nextPhase = 87;
                    return;
                }
                // Phase 87 sets turnOwner to -1 when its animation ends, so the owner saved on the
                // first pass is put back.
                if (GameState.turnOwner == -1) {
                    GameState.turnOwner = GameState.savedTurnOwner;
                }
                GameState.returnPhase = GameState.savedReturnPhase;
                boolean toAi = false;
                boolean toPlayer = false;
                int flipped = 0;
                // flip the cards captured by the last move
                while (GameState.flipCount > 0) {
                    byte y = GameState.flipBuffer[--GameState.flipCount];
                    byte x = GameState.flipBuffer[--GameState.flipCount];
                    if (GameState.board[x][y] == GameState.playerCard) {
                        GameState.board[x][y] = 0;
                        GameState.playerCount--;
                        GameState.aiCount++;
                        toAi = true;
                        continue;
                    }
                    if (GameState.board[x][y] == GameState.aiCard) {
                        // flipped counts only cells turned to the player's side, and stats are
                        // updated only when it is above zero.
                        flipped++;
                        GameState.board[x][y] = 1;
                        GameState.playerCount++;
                        GameState.aiCount--;
                        toPlayer = true;
                    }
                }
                GameState.flippedCount = flipped;
                if (flipped > 0) {
                    GameLogic.updateStatsOnAction(-1, -1);
                }
                if (toAi) {
                    GameState.animators[9].start(Animator.START, 1);
                    GameState.animators[9].start(1, 1);
                }
                if (toPlayer) {
                    GameState.animators[10].start(Animator.START, 1);
                    GameState.animators[10].start(2, 1);
                }
                GameState.setCalendarMonth(4);
                GameState.nextPhase = 87;
                return;
            }

            case 76: {
                GameState.aiPending = true;
                // The computer waits until frameTime has added up to 500 ms before moving.
                // aiPending is set on every call, so phase 64 checks for a stuck player on its
                // next pass.
                if (GameState.aiDelay < 500) {
                    GameState.aiDelay += GameState.frameTime;
                    return;
                }
                GameState.aiDelay = 0;
                // maxScore starts at 0, so a legal move whose rating plus cell weight is not above
                // 0 is never picked.
                int maxScore = 0;
                int bestX = -1;
                int bestY = -1;
                GameState.evaluating = true;
                for (int row = 0; row < 6; row++) {
                    for (int col = 0; col < 6; col++) {
                        GameState.aiRating = 0;
                        if (GameHelper.tryPlayerMove(col, row)) {
                            new StringBuffer().append("We can set red card at X = ").append(col).append("; Y = ").append(row);
                            new StringBuffer().append("Current raiting = ").append(maxScore);
                            GameState.aiRating += GameState.aiWeights[col][row];
                            new StringBuffer().append("AI_score = ").append(GameState.aiRating);
                            if (GameState.aiRating > maxScore) {
                                maxScore = GameState.aiRating;
                                bestX = col;
                                bestY = row;
                            }
                            // Each trial fills flipBuffer, so it is emptied after every trial to
                            // keep results from adding up. The chosen move is tried again below to
                            // fill it for real.
                            GameState.flipCount = 0;
                        }
                    }

                }

                boolean result;
                if (maxScore > 0) {
                    // taking a corner makes its neighbours worth more
                    if (bestX == 0 && bestY == 0) {
                        GameState.aiWeights[0][1] = 5;
                        GameState.aiWeights[1][0] = 5;
                    }
                    if (bestX == 5 && bestY == 5) {
                        GameState.aiWeights[5][4] = 5;
                        GameState.aiWeights[4][5] = 5;
                    }
                    if (bestX == 0 && bestY == 5) {
                        GameState.aiWeights[0][4] = 5;
                        GameState.aiWeights[1][5] = 5;
                    }
                    if (bestX == 5 && bestY == 0) {
                        GameState.aiWeights[4][0] = 5;
                        GameState.aiWeights[5][1] = 5;
                    }
                    result = GameHelper.tryPlayerMove(bestX, bestY);
                } else {
                    result = false;
                }
                if (result) {
                    GameState.aiCount++;
                    GameState.lastMoveX = GameState.moveX;
                    GameState.lastMoveY = GameState.moveY;
                    GameState.moveStarted = true;
                    GameState.turnOwner = 0;
                    GameState.nextPhase = 75;
                    GameState.returnPhase = 64;
                    return;
                }
                // When the computer cannot move and no move is left anywhere, the game ends: 62 if
                // the player holds more cards, 63 if fewer, 82 on a tie. Otherwise the computer
                // passes and play returns to phase 64.
                if (!GameHelper.hasAnyMove()) {
                    GameState.gameOver = true;
                    GameLogic.updateStatsOnAction(-1, -1);
                    if (GameState.playerCount > GameState.aiCount) {
                        GameState.nextPhase = 62;
                        return;
                    }
                    if (GameState.playerCount < GameState.aiCount) {
                        GameState.nextPhase = 63;
                        return;
                    }
                    GameState.nextPhase = 82;
                    return;
                }
                GameState.aiPassed = true;
                GameLogic.updateStatsOnAction(7, -1);
                GameState.nextPhase = 64;
                return;
            }

            case 87:
                // Only the animator of the side that moved is advanced. replacePlaceholders runs
                // after it ends, so the drawing still sees 0 and 1 on the board until then.
                if (GameState.turnOwner == 1) {
                    if (!GameState.animators[10].isFinished()) {
                        GameState.animators[10].advance(GameState.frameTime);
                    }
                    if (GameState.animators[10].isFinished()) {
                        GameState.turnOwner = -1;
                        replacePlaceholders();
                        GameState.nextPhase = GameState.returnPhase;
                        return;
                    }
                    break;
                }
                if (GameState.turnOwner == 0) {
                    if (!GameState.animators[9].isFinished()) {
                        GameState.animators[9].advance(GameState.frameTime);
                    }
                    if (GameState.animators[9].isFinished()) {
                        GameState.turnOwner = -1;
                        replacePlaceholders();
                        GameState.nextPhase = GameState.returnPhase;
                        return;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Records column iX and row iY in dragRow and dragCol and animates the cell: frame 2 for touch
     * moves, 1 for phase-81 moves. Phase 87 places the card when the animation ends.
     */
    private static void startMove(int iX, int iY, boolean goToDrag) {
        GameState.dragRow = iX;
        GameState.dragCol = iY;
        int frame = 0 + (goToDrag ? 2 : 1);
        GameState.animators[9].start(Animator.START, 1);
        GameState.animators[9].start(frame, 1);
        GameState.nextPhase = 87;
        GameState.setCalendarMonth(4);
    }

    /**
     * Finds the next hint after the one last shown and stores it in selectKindA/B and
     * selectIndexA/B. hintCursor holds the number of the last candidate returned, so repeated
     * calls cycle through all legal moves. When none lies after the cursor, the search restarts
     * once from 0. False comes back only when no candidate exists at all.
     */
    private static boolean hasAvailableMove() {
        do {
            // The kinds are cleared at the start of each pass, so a failed search leaves no old
            // hint marked.
            GameState.selectKindA = -1;
            GameState.selectKindB = -1;
            // Candidates are numbered from 2. Column i onto pile j is 2 + i * 8 + j, and the waste
            // onto pile i follows from 66. A hint at column 0, pile 3 stores 5, so the next call
            // skips candidates 2 to 5.
            int cellCount = 1;
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 8; j++) {
                    cellCount++;
                    // Only slot 0 of each column is tested, matching the page-9 handling, which
                    // always takes and returns board[i][0].
                    if (cellCount > GameState.hintCursor && isSequentialCard(GameState.board[i][0], GameState.countCardsTarget(GameState.slotCards[j]))) {
                        GameState.selectKindA = 2;
                        GameState.selectIndexA = i;
                        GameState.selectKindB = 1;
                        GameState.selectIndexB = j;
                        GameState.hintCursor = cellCount;
                        return true;
                    }
                }

            }

            if (GameState.wasteStack[0] != -1) {
                for (int i = 0; i < 8; i++) {
                    cellCount++;
                    if (cellCount > GameState.hintCursor && isSequentialCard(GameState.countCardsTarget(GameState.wasteStack), GameState.countCardsTarget(GameState.slotCards[i]))) {
                        GameState.selectKindA = 0;
                        GameState.selectKindB = 1;
                        GameState.selectIndexB = i;
                        GameState.hintCursor = cellCount;
                        return true;
                    }
                }

            }
            // A cursor above 0 means the search began mid-list, so resetting it lets a second pass
            // cover the earlier candidates. A second failure with the cursor at 0 ends the loop.
            if (GameState.hintCursor > 0) {
                GameState.hintCursor = 0;
            } else {
                return false;
            }
        } while (true);
    }

    /**
     * Scores the four lines through cell (horizontal, vertical and both diagonals) and returns the
     * longest count. The count includes the cell itself and every neighbour whose isCardValid
     * result matches the cell's. Cell is numbered row * 6 + col. The best line's cells are copied
     * into selectedList, so that array must hold at least four bytes. bestTarget and altTarget get
     * the first empty cell met on that line's lower and higher side, or -1.
     */
    public static final int findBestRun(int cell, boolean findOpen) {
        GameState.bestTarget = -1;
        GameState.altTarget = -1;
        // A negative cell clears both targets but leaves selectedCount and selectedList as they
        // were, and returns 0.
        if (cell < 0) {
            return 0;
        }
        int row = cell / 6;
        int col = cell % 6;
        // board is indexed [column][row] while cell numbers run row by row. So cell 14 is
        // board[2][2] and cell 9 is board[3][1].
        boolean color = GameLogic.isCardValid(GameState.board[col][row]);
        byte[] run = new byte[4];
        GameState.selectedCount = 0;
        // run[0] is always the cell itself and neighbours fill run[1..3] in the order found. count
        // stops at 3 in every scan, so the four-byte array is never overrun.
        run[0] = (byte) (row * 6 + col);

        // horizontal line
        int count = 0;
        int empty = 0;
        int firstEmpty = -1;
        int lastEmpty = -1;
        int x = col;
        // With findOpen false, a matching card beyond a gap is not counted: the extra condition
        // fails and the occupied cell then breaks the scan. With findOpen true, gaps are skipped
        // and tallied in empty, so match, empty, match still scores three with the start cell.
        while (x > 0 && count < 3) {
            x--;
            if (canStackCard(x, row, color) && (findOpen || firstEmpty == -1)) {
                count++;
                run[count] = (byte) (row * 6 + x);
                continue;
            }
            if (GameState.board[x][row] != -1) {
                break;
            }
            if (firstEmpty == -1) {
                firstEmpty = row * 6 + x;
            }
            empty++;
        }
        x = col;
        while (x < 5 && count < 3) {
            x++;
            if (canStackCard(x, row, color) && (findOpen || lastEmpty == -1)) {
                count++;
                run[count] = (byte) (row * 6 + x);
                continue;
            }
            if (GameState.board[x][row] != -1) {
                break;
            }
            if (lastEmpty == -1) {
                lastEmpty = row * 6 + x;
            }
            empty++;
        }
        count++;
        // A line replaces the best so far only when strictly longer. On ties the earlier line
        // wins, in the order horizontal, vertical, the diagonal where x and y rise together, then
        // the one where x rises as y falls. With findOpen, a line also needs enough empty cells to
        // reach four: a count of 2 needs at least 2 empties.
        if (GameState.selectedCount < count && (!findOpen || empty >= 4 - count)) {
            GameState.selectedCount = count;
            System.arraycopy(run, 0, GameState.selectedList, 0, GameState.selectedCount);
            GameState.bestTarget = firstEmpty;
            GameState.altTarget = lastEmpty;
        }

        // vertical line
        count = 0;
        empty = 0;
        firstEmpty = -1;
        lastEmpty = -1;
        int y = row;
        while (y > 0 && count < 3) {
            y--;
            if (canStackCard(col, y, color) && (findOpen || firstEmpty == -1)) {
                count++;
                run[count] = (byte) (y * 6 + col);
                continue;
            }
            if (GameState.board[col][y] != -1) {
                break;
            }
            if (firstEmpty == -1) {
                firstEmpty = y * 6 + col;
            }
            empty++;
        }
        y = row;
        while (y < 5 && count < 3) {
            y++;
            if (canStackCard(col, y, color) && (findOpen || lastEmpty == -1)) {
                count++;
                run[count] = (byte) (y * 6 + col);
                continue;
            }
            if (GameState.board[col][y] != -1) {
                break;
            }
            if (lastEmpty == -1) {
                lastEmpty = y * 6 + col;
            }
            empty++;
        }
        count++;
        if (GameState.selectedCount < count && (!findOpen || empty >= 4 - count)) {
            GameState.selectedCount = count;
            System.arraycopy(run, 0, GameState.selectedList, 0, GameState.selectedCount);
            GameState.bestTarget = firstEmpty;
            GameState.altTarget = lastEmpty;
        }

        // diagonal from top-left to bottom-right
        count = 0;
        empty = 0;
        firstEmpty = -1;
        lastEmpty = -1;
        x = col;
        y = row;
        while (x > 0 && y > 0 && count < 3) {
            x--;
            y--;
            if (canStackCard(x, y, color) && (findOpen || firstEmpty == -1)) {
                count++;
                run[count] = (byte) (y * 6 + x);
                continue;
            }
            if (GameState.board[x][y] != -1) {
                break;
            }
            if (firstEmpty == -1) {
                firstEmpty = y * 6 + x;
            }
            empty++;
        }
        x = col;
        y = row;
        while (x < 5 && y < 5 && count < 3) {
            x++;
            y++;
            if (canStackCard(x, y, color) && (findOpen || lastEmpty == -1)) {
                count++;
                run[count] = (byte) (y * 6 + x);
                continue;
            }
            if (GameState.board[x][y] != -1) {
                break;
            }
            if (lastEmpty == -1) {
                lastEmpty = y * 6 + x;
            }
            empty++;
        }
        count++;
        if (GameState.selectedCount < count && (!findOpen || empty >= 4 - count)) {
            GameState.selectedCount = count;
            System.arraycopy(run, 0, GameState.selectedList, 0, GameState.selectedCount);
            GameState.bestTarget = firstEmpty;
            GameState.altTarget = lastEmpty;
        }

        // diagonal from bottom-left to top-right
        count = 0;
        empty = 0;
        firstEmpty = -1;
        lastEmpty = -1;
        x = col;
        y = row;
        while (x > 0 && y < 5 && count < 3) {
            x--;
            y++;
            if (canStackCard(x, y, color) && (findOpen || firstEmpty == -1)) {
                count++;
                run[count] = (byte) (y * 6 + x);
                continue;
            }
            if (GameState.board[x][y] != -1) {
                break;
            }
            if (firstEmpty == -1) {
                firstEmpty = y * 6 + x;
            }
            empty++;
        }
        x = col;
        y = row;
        while (x < 5 && y > 0 && count < 3) {
            x++;
            y--;
            if (canStackCard(x, y, color) && (findOpen || lastEmpty == -1)) {
                count++;
                run[count] = (byte) (y * 6 + x);
                continue;
            }
            if (GameState.board[x][y] != -1) {
                break;
            }
            if (lastEmpty == -1) {
                lastEmpty = y * 6 + x;
            }
            empty++;
        }
        count++;
        if (GameState.selectedCount < count && (!findOpen || empty >= 4 - count)) {
            GameState.selectedCount = count;
            System.arraycopy(run, 0, GameState.selectedList, 0, GameState.selectedCount);
            GameState.bestTarget = firstEmpty;
            GameState.altTarget = lastEmpty;
        }
        return GameState.selectedCount;
    }

    /**
     * Starts page 14 unless saveVersion is 2. The centre 2x2 gets player cards on one diagonal and
     * ai cards on the other, two each.
     */
    public static void initBoardState() {
        if (GameState.saveVersion != 2) {
            (GameState.board = GameHelper.createGrid(6, 6))[2][2] = (short) GameState.playerCard;
            GameState.board[3][2] = (short) GameState.aiCard;
            GameState.board[2][3] = (short) GameState.aiCard;
            GameState.board[3][3] = (short) GameState.playerCard;
            for (int i = 0; i < 36; i++) {
                GameState.setCell(60, i + 1, 63);
            }

            GameState.aiCount = 2;
            GameState.playerCount = 2;
            GameState.moveCount = GameState.aiCount;
            GameState.lastCardIndex = GameState.playerCount;
            GameState.turnOwner = -1;
            GameState.aiPending = true;
            // 50 bytes hold 25 x, y pairs of cells to flip.
            GameState.flipBuffer = new byte[50];
            GameState.flipCount = 0;
            GameState.aiDelay = 0;
            GameState.aiWeights = new byte[6][6];
            // A copy of the template, so the corner bumps made in handleAiTurn never change
            // aiWeightsTemplate.
            for (int i = 0; i < GameState.aiWeightsTemplate.length; i++) {
                System.arraycopy(GameState.aiWeightsTemplate[i], 0, GameState.aiWeights[i], 0, GameState.aiWeights[i].length);
            }
        }
        int player = GameState.playerCard;
        // Display value is suit * 13 + rank, as in dealNewGame.
        GameState.setCell(60, 13, (player == -1 ? -1 : player >> 4 & 3) * 13 + (player == -1 ? -1 : player & 0xf));
        int ai = GameState.aiCard;
        GameState.setCell(60, 18, (ai == -1 ? -1 : ai >> 4 & 3) * 13 + (ai == -1 ? -1 : ai & 0xf));
        GameLogic.updateStatsOnAction(8, -1);
        GameState.cardPositions = GameState.displayBoard = new short[144];
        GameState.bgImage = 60;
        GameHelper.drawGrid(60, 0, 6, 6);
    }

    /**
     * True when cardOne may go onto cardTwo. That needs the same suit (bits 4-5) and a rank (low
     * four bits) exactly one higher, or rank 0 onto rank 12, so a pile continues past the top
     * rank. Ranks 4 onto 3 of one suit pass, and so does 0 onto 12; 3 onto 4 fails.
     */
    public static boolean isSequentialCard(int cardOne, int cardTwo) {
        // -1 maps to suit -1 and rank -1. Against a real card it fails the suit test, and -1
        // against -1 gives a difference of 0, so -1 on either side never matches.
        if ((cardOne == -1 ? -1 : cardOne >> 4 & 3) != (cardTwo == -1 ? -1 : cardTwo >> 4 & 3)) {
            return false;
        }
        if ((cardTwo == -1 ? -1 : cardTwo & 0xf) == 12
                && (cardOne == -1 ? -1 : cardOne & 0xf) == 0) {
            return true;
        }
        int difference = (cardOne == -1 ? -1 : cardOne & 0xf) - (cardTwo == -1 ? -1 : cardTwo & 0xf);
        if (difference == 1) {
            return true;
        }
        return false;
    }
}
