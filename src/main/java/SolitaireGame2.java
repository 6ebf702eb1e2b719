import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class SolitaireGame2 {

    /**
     * A length of -1 reads back as null; any other length is followed by that many shorts.
     */
    public static short[] readShortArray() {
        short len = ScreenRenderer.readShort();
        if (len == -1) {
            return null;
        }
        short[] data = new short[len];
        for (int i = 0; i < len; i++) {
            data[i] = ScreenRenderer.readShort();
        }
        return data;
    }

    /**
     * In the menu, any input leaves it. In a game, each active slot among the 21 adds the time
     * since levelSeeds to seeds when levelSeeds is the smaller. levelSeeds is cleared
     * either way, then the move to confirmScreen is scheduled, with a redraw only when bonusPending is
     * set.
     */
    public static final void updateState() {
        if (GameState.fireKeyDown) {
            if (GameHelper.pollInputAction() != -1) {
                exitToMenu();
            }
            return;
        }
        if (!GameState.musicPlaying) {
            return;
        }
        for (int i = 0; i < 21; i++) {
            if (ScreenRenderer.hasTimestamp(i)) {
                if (GameState.levelSeeds[i] < GameState.seeds[i]) {
                    GameState.seeds[i] += System.currentTimeMillis() - GameState.levelSeeds[i];
                }
                GameState.levelSeeds[i] = 0L;
            }
        }
        // The screen GameState.showMessage was given to return to, set up again when asked.
        int next = GameState.messageKind;
        boolean redraw = GameState.messageCenter;
        GameState.keyCode = GameState.gameMode;
        GameState.actionParam = next;
        GameState.notifyFlag = true;
        if (redraw) {
            GameState.canDraw = true;
        }
    }

    /**
     * Picks the phase after a page-9 move. 62 when soundState has reached selectY. 63 when
     * the stock is empty, both refills are used and no hint move exists. 64 otherwise.
     */
    private static void chooseNextState() {
        if (GameState.selectY == GameState.soundState) {
            GameState.focusCol = 62;
        } else if (GameState.drawCount >= 2 && GameState.boardState[0] == -1 && !hasAvailableMove()) {
            GameState.focusCol = 63;
        } else {
            GameState.focusCol = 64;
        }
    }

    /**
     * Tracks the soft-key rectangles leftKeyRect and rightKeyRect. A key becomes held once the pointer is
     * over it. While held and inside the card area, sessionState becomes 19 for left or 18 for
     * right. Holding ends when the pointer is let go (isAreaActive, this frame's release) or leaves.
     */
    public static final void handleKeyRepeat() {
        // Reset on every call, so sessionState stays set only for frames in which a key is
        // pressed.
        GameState.sessionState = -1;
        // The phone's soft keys (key states 18 and 19) give the same 18 and 19 as a touch below.
        if (GameState.isKeyJustPressed(18)) {
            GameState.sessionState = 18;
        } else if (GameState.isKeyJustPressed(19)) {
            GameState.sessionState = 19;
        }
        // Outside the menu, the 8 bit of cursorY turns both keys off.
        if (!GameState.fireKeyDown && (GameState.cursorY & 8) != 0) {
            return;
        }
        // A boxX or boxWidth of -1 means no key on that side (see setScrollTargets).
        if (GameState.boxX != -1) {
            if (!GameState.leftHeld) {
                if (isRectVisible(GameState.leftKeyRect, 0)) {
                    GameState.leftHeld = true;
                }
            } else {
                if (GameState.hitTestFrame(GameState.leftKeyRect, 0)) {
                    GameState.sessionState = 19;
                    GameState.send(7, 0);
                } else if (GameState.isAreaActive() || !isRectVisible(GameState.leftKeyRect, 0)) {
                    GameState.leftHeld = false;
                }
            }
        }
        if (GameState.boxWidth != -1) {
            if (!GameState.rightHeld) {
                if (isRectVisible(GameState.rightKeyRect, 0)) {
                    GameState.rightHeld = true;
                }
            } else {
                if (GameState.hitTestFrame(GameState.rightKeyRect, 0)) {
                    GameState.sessionState = 18;
                    GameState.send(22, 0);
                } else if (GameState.isAreaActive() || !isRectVisible(GameState.rightKeyRect, 0)) {
                    GameState.rightHeld = false;
                }
            }
        }
    }

    public static final void resetGame() {
        // The background slot is released before clearSprites. The 240x320 copy this method comes
        // from also passes -1 to clearSlot after lastLevel, which no slot of this build takes.
        if (GameState.boardLeft != -1) {
            GameState.releaseOwner(GameState.boardLeft);
            GameState.clearSlot(GameState.boardLeft);
        }
        GameState.clearSprites();
        GameState.cachedImage = null;
        GameState.hudKeyDisabled = null;
        GameState.cachedGraphics = null;
        GameState.lastLevel = -1;
        GameState.cardFaces = null;
        GameState.flagMap = null;
        GameState.cardBacks = null;
        GameState.spawnY = null;
        GameState.cardShapes = null;
        GameState.curX = null;
        GameState.curY = null;
        GameState.cardOrder = null;
        GameState.pageShorts = null;
        GameState.cellFlags = null;
        GameState.flags = null;
        GameState.iconData = null;
        GameState.clearChallengeSlots();
        GameState.rowStartX = null;
        GameState.rowEndX = null;
        GameState.historyCards = null;
        GameState.hintData = null;
        GameState.effectData = null;
        GameState.effectFrames = null;
        GameState.effectTimes = null;
        GameState.overlayData = null;
        GameState.clearSavedPiles();
        GameState.clearAssets();
        GameState.board = null;
        GameState.columnHeights = null;
        GameState.boardState = null;
        GameState.shuffleKeys = null;
        switch (GameState.cursor) {
            case 13:
                GameState.pathCells = null;
                break;

            case 15:
                GameState.cardBits = null;
                break;

            case 16:
                GameState.shortCache = null;
                GameState.hasScript = null;
                GameState.undoStack = null;
                GameState.redoStack = null;
                break;

            default:
                break;
        }
        // Diary info is recorded only for regular games. With bonusState 0 the flag is whether the
        // career round was won (changed, set by GameState.finishRound), otherwise whether mode is
        // 62. It is cleared only after being read here.
        if (!GameState.entryChanged && !GameState.bonusMode) {
            GameHelper.saveDiaryEntry(GameState.cursor, GameState.bonusState == 0 ? GameState.changed : GameState.currentScreen == 62);
        }
        GameState.changed = false;
        GameState.needsRefresh = false;
        GameState.hitAreas = null;
    }

    /**
     * slotIndex above helpState - 1 is ignored. The step is a tenth of startTime, or startTime
     * itself when the tenth rounds to 0: 250 gives 25, 7 gives 7.
     */
    public static void initSlot(int startTime, int slotIndex, boolean state) {
        if (slotIndex > GameState.helpState - 1) {
            return;
        }
        GameState.animFrom[slotIndex] = 0;
        GameState.animTo[slotIndex] = startTime;
        GameState.animDone[slotIndex] = state;
        int delay = startTime / 10;
        GameState.animStep[slotIndex] = delay != 0 ? delay : startTime;
    }

    /**
     * Draws start cards from cards, top index first. That card and cards[0] are drawn in full, the
     * ones between as 3-pixel edges. With start 4 and offset 20, cards[3] is at y, cards[2] at y +
     * 20, cards[1] at y + 23 and cards[0] at y + 26. A null array or start below 1 draws
     * lastX alone.
     */
    public static void drawCardStack(Graphics g, short cards[], int start, int x, int y, int offset) {
        if (cards == null || start < 1) {
            GameHelper.drawCard(g, GameState.lastX, x, y, true, false, true);
            return;
        }
        // The top index is drawn first because moveStackToColumn pops it first, so it lands lowest
        // on the column.
        for (int i = start - 1; i >= 0; i--) {
            if (i == 0) {
                GameHelper.drawCard(g, cards[i], x, y, true, false, true);
                y += offset;
            } else if (i == start - 1) {
                GameHelper.drawCard(g, cards[i], x, y, true, false, false);
                y += offset;
            } else {
                ScreenRenderer.drawPanelAt(g, x, y);
                y += 3;
            }
        }
    }

    /**
     * Acts on the last entry of the move log. The log is a 2000-entry ring indexed by rowSlot
     * % 2000, and only a negative last entry lets anything happen. With check false the action may
     * first have to be paid for, and the return value says whether it went ahead. With check true
     * nothing is charged and the result is false, yet the streak, selection and colSlot resets
     * below still run.
     */
    public static final boolean tryConsumeTurn(boolean check) {
        // With rowSlot 2001 the last entry is at index 0, since (2001 - 1) % 2000 = 0.
        // Entries more than 2000 back have been overwritten.
        if (GameState.rowSlot > 0 && GameState.rowStartX[(GameState.rowSlot - 1) % 2000] < 0) {
            if (!check) {
                boolean consume;
                if (GameState.bonusState != 0) {
                    consume = true;
                } else {
                    if (!GameState.entryChanged) {
                        // Free uses are a counter at offset 14 of the save data, spent before any
                        // balance is charged.
                        int free = ScreenRenderer.readIntAt(14);
                        // rawBytes holds two bytes per day; only the even one is read here.
                        byte cost = GameState.rawBytes[GameState.selectedLevel << 1];
                        if (free > 0) {
                            free--;
                            GameState.writeIntLE(GameState.flagBytes, 14, free);
                            consume = true;
                        } else {
                            // arrowRight cannot be spent. With balance 500, reserved 480 and
                            // cost 25, only 20 is available, so the action is refused.
                            if (GameState.coinsSpent - GameState.arrowRight >= cost) {
                                GameState.undoSpent += cost;
                                GameState.coinsSpent -= cost;
                                GameState.checkCoinLimits();
                                consume = true;
                            } else {
                                consume = false;
                            }
                        }
                    } else {
                        // Daily mode with bonusState 0 always refuses.
                        consume = false;
                    }
                }
                if (!consume) {
                    return false;
                }
            }
            if (!check) {
                GameState.send(7, 0);
            }
            GameState.moveStreak = 0;
            GameState.foundationStreak = 0;
            GameState.columnStreak = 0;
            GameState.wasteStreak = 0;
            GameState.streakBonus = 0;
            GameState.comboPoints = 0;
            if (GameState.cursor == 9) {
                for (int i = 0; i < 4; i++) {
                    GameState.rankCounts2[i] = 0;
                }
            }
            if (GameState.cursor == 7) {
                GameState.pickedIndex = -1;
                GameState.indexSelected = false;
            }
            GameState.pendingSelect = -1;
            GameState.pendingTarget = -1;
            // popShort's value becomes colSlot, which drawScreen compares with -125 to choose the
            // banner drawing. A popped 0 is also tallied in failCount.
            short id = ScreenRenderer.popShort();
            if (id == 0) {
                GameState.failCount++;
            }
            GameState.colSlot = id;
            if (!check) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empties frameY onto board[rowIndex] after its current cards, last entry first, leaving
     * lastMove 0. With nothing buffered, only the carried card is placed (lastX, else
     * pageShorts[0]) with bit 0x80 set. Buffered cards are placed as stored.
     */
    public static void moveStackToColumn() {
        int count = GameHelper.countCards(GameState.board[GameState.rowIndex]);
        if (GameState.lastMove <= 0) {
            if (GameState.lastX != -1) {
                GameState.board[GameState.rowIndex][count] = (short) (GameState.lastX | 0x80);
            } else if (GameState.pageShorts[0] != -1) {
                GameState.board[GameState.rowIndex][count] = (short) (GameState.pageShorts[0] | 0x80);
            }
            return;
        }
        for (int i = 0; GameState.lastMove > 0; GameState.board[GameState.rowIndex][count + i++] = GameState.frameY[--GameState.lastMove]) {

        }
    }

    /**
     * True when the cell holds a card whose isSingleCard result equals isTrue; an empty cell never
     * matches. findBestRun compares neighbours with the start cell this way.
     */
    private static boolean canStackCard(int iX, int iY, boolean isTrue) {
        if (GameState.board[iX][iY] == -1) {
            return false;
        }
        if (isTrue) {
            if (GameHelper.isSingleCard(GameState.board[iX][iY])) {
                return true;
            } else {
                return false;
            }
        }
        if (!GameHelper.isSingleCard(GameState.board[iX][iY])) {
            return true;
        }
        return false;
    }

    /**
     * dayNames takes texts 273 to 279. padX and padY round down: a width of 175 gives 87.
     */
    public static void initLayout() {
        GameState.startTransition(-1, -1, 0, 0, 3, 2, false, 1, 0);
        GameState.buildSprites(11, 0, false, true, false);
        GameState.loadFrame(17, 6);
        GameState.gridX = GameState.drawX;
        GameState.gridY = GameState.drawY;
        GameState.gridCellW = GameState.drawW;
        GameState.gridCellH = GameState.drawH;
        GameState.padX = GameState.gridCellW >> 1;
        GameState.padY = GameState.gridCellH >> 1;
        GameState.dayNames = new String[7];
        for (int i = 0; i < 7; i++) {
            GameState.dayNames[i] = GameState.getString2(i + 273);
        }
        GameState.gridRects = new short[496];
        GameHelper.drawCards();
        // The month arrows, on both sides of the month (element 4); screen 55's arrows.
        GameState.buildSprites();
        GameState.startRound();
        GameState.loadFrame(17, 4);
        GameState.hudTop.setPosition(GameState.drawX - 40, GameState.drawY + 6);
        GameState.bottomPanel.setPosition(GameState.drawX + 40, GameState.drawY + 6);
        SolitaireHelper.drawScreen(24);
    }

    /**
     * Writes val little-endian: 0x1234 at offset 10 puts 0x34 at 10 and 0x12 at 11. Bits above 16
     * are dropped.
     */
    public static final void writeShort(int orig, int val) {
        GameState.flagBytes[orig++] = (byte) val;
        GameState.flagBytes[orig] = (byte) (val >> 8);
    }

    /**
     * Returns the top of frameY without removing it, or -1 when it is empty.
     */
    public static short peekCardStack() {
        int id = GameState.lastMove - 1;
        if (id < 0) {
            return -1;
        }
        return GameState.frameY[id];
    }

    /**
     * -2 leaves an axis unchanged and -1 clears it. Soft keys are rebuilt unless both arguments
     * are -1, so (true, -2, -2) still rebuilds them.
     */
    public static final void setScrollTargets(boolean scroll, int x, int y) {
        GameState.showMoves = scroll;
        if (x != -2) {
            GameState.boxX = x;
        }
        if (y != -2) {
            GameState.boxWidth = y;
        }
        if (x != -1 || y != -1) {
            SolitaireHelper.initSoftKeys();
        }
    }

    /**
     * Builds the page-13 board unless dealMode is 2. In that case board, boardState and
     * pathCells are kept and only the display is rebuilt. A random walk from cell (0,0) to (5,5)
     * gets cards for which isSingleCard holds; every other cell gets one for which it does not.
     */
    public static final void dealNewGame() {
        if (GameState.dealMode != 2) {
            GameState.fromPile = 0;
            GameState.toPile = 0;
            GameState.board = ScreenRenderer.newShortGrid(6, 6);
            GameState.boardState = GameState.createDeck(52, 0, 13, 4);
            GameState.soundState = 0;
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
                    // selectY counts the path cells between the two corners: a 15-cell walk
                    // gives 13.
                    GameState.selectY = count - 2;
                    int index = 0;
                    // Path cells decode as x = value % 6 and y = value / 6, so value 13 is x 1, y
                    // 2.
                    for (int i = 0; i < GameState.selectY + 2; i++) {
                        int diX = GameState.pathCells[i] % 6;
                        int diY = GameState.pathCells[i] / 6;
                        // The scan assumes enough stock cards pass isSingleCard to fill every path
                        // cell. Path cards are taken in stock order, before the shuffle below.
                        while (GameState.boardState[index] == -1 || !GameHelper.isSingleCard(GameState.boardState[index])) {
                            index++;
                        }
                        GameState.board[diX][diY] = GameState.boardState[index];
                        GameState.boardState[index] = -1;
                    }

                    // Shuffled only after the path has taken its cards, so the filler cards come
                    // in random order.
                    GameHelper.shuffle(GameState.boardState);
                    index = 0;
                    for (int iX = 0; iX < 6; iX++) {
                        for (int iY = 0; iY < 6; iY++) {
                            if (GameState.board[iX][iY] == -1) {
                                while (GameState.boardState[index] == -1 || GameHelper.isSingleCard(GameState.boardState[index])) {
                                    index++;
                                }
                                GameState.board[iX][iY] = GameState.boardState[index];
                                GameState.boardState[index] = -1;
                            }
                        }

                    }

                    // Both corners get bit 0x80, which drawScreen uses to draw a cell as a card
                    // rather than with drawFrameIcon.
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
        GameHelper.onCardPlaced(8, -1);
        // hitIds holds four shorts per cell for 36 cells. Offset 1 of each group is the x
        // that drawScreen reads, so cell 5's x is at index 21.
        GameState.hitAreas = GameState.hitIds = new short[144];
        GameState.boardLeft = 60;
        ScreenRenderer.drawGrid(60, 0, 6, 6);
        for (int i = 0; i < 36; i++) {
            GameState.setFrame(60, i + 1, 63);
        }

        short card = GameState.board[0][0];
        // The display value is suit * 13 + rank, with suit from bits 4-5 and rank from the low
        // four bits. Card 0x23 gives 2 * 13 + 3 = 29; a -1 card gives -14.
        GameState.setFrame(60, 1, (card == -1 ? -1 : card >> 4 & 3) * 13 + (card == -1 ? -1 : card & 0xf));
        card = GameState.board[5][5];
        GameState.setFrame(60, 19, (card == -1 ? -1 : card >> 4 & 3) * 13 + (card == -1 ? -1 : card & 0xf));
        // The key cursor starts on the path's first cell.
        GameState.currentItem = 0;
    }

    /**
     * Formats with a comma every three digits and an optional $ after any minus sign. 1234 gives
     * "$1,234", -1500 gives "-$1,500" and 1234567 gives "$1,234,567". At most two commas appear:
     * 1234567890 gives "1234,567,890".
     */
    public static final String formatMoney(int number, boolean usePrefix) {
        if (GameState.lineBuffer == null) {
            GameState.lineBuffer = new StringBuffer();
        }
        // The StringBuffer is shared between calls and cleared here; the returned String is a
        // separate object.
        GameState.lineBuffer.setLength(0);
        String prefix = usePrefix ? "$" : "";
        String dot = ",";
        String postfix = "";
        if (number < 0) {
            number = Math.abs(number);
            GameState.lineBuffer.append("-" + prefix);
        } else {
            GameState.lineBuffer.append(prefix);
        }
        String result = "" + number;
        if (result.length() > 3) {
            int index = 0;
            if (result.length() > 6) {
                index = result.length() - 6;
                GameState.lineBuffer.append(result.substring(0, index) + dot);
            }
            if (result.length() > 3) {
                GameState.lineBuffer.append(result.substring(index, result.length() - 3));
                index = result.length() - 3;
            }
            if (index < result.length()) {
                GameState.lineBuffer.append(dot + result.substring(index, result.length()));
            }
        } else {
            GameState.lineBuffer.append(number);
        }
        GameState.lineBuffer.append(postfix);
        return GameState.lineBuffer.toString();
    }

    /**
     * Menu choices 1, 4, 5 and 6 show a message and keep the menu open, and -1 does nothing; any
     * other choice leaves it. In a game, result 0 or -2 goes to the state held in command.
     */
    public static final void handleCommand() {
        if (GameState.fireKeyDown) {
            switch (GameHelper.pollInputAction()) {
                case -1:
                    break;

                case 1:
                    GameHelper.showScreen(GameState.entryChanged ? 13 : GameState.bonusState == 0 ? 10 : 1, -1);
                    GameState.send(22, 0);
                    break;

                case 4:
                    GameHelper.showScreen(GameState.bonusState == 0 ? 9 : 8, -1);
                    GameState.send(22, 0);
                    break;

                case 5:
                    GameHelper.showScreen(6, -1);
                    GameState.send(22, 0);
                    break;

                case 6:
                    GameHelper.showScreen(0, -1);
                    GameState.send(22, 0);
                    break;

                default:
                    exitToMenu();
                    break;
            }
        }
        if (GameState.musicPlaying) {
            switch (GameState.queueSelected) {
                case -2:
                case 0:
                    GameState.inputReady = false;
                    GameState.hitAreas = GameState.hitIds;
                    // command 38 also requests a redraw, and with lastKey -5 sets entryLocked
                    // first.
                    if (GameState.command == 38) {
                        if (GameState.lastKey == -5) {
                            GameState.entryLocked = true;
                        }
                        GameState.keyCode = GameState.gameMode;
                        GameState.actionParam = 38;
                        GameState.notifyFlag = true;
                        GameState.canDraw = true;
                        return;
                    }
                    // In daily mode, currentPage is cleared before state 32 is entered.
                    if (GameState.command == 32 && GameState.entryChanged) {
                        GameState.currentPage = -1;
                    }
                    int next = GameState.command;
                    GameState.keyCode = GameState.gameMode;
                    GameState.actionParam = next;
                    GameState.notifyFlag = true;
                    return;

                case 2:
                    GameState.keyCode = GameState.gameMode;
                    GameState.actionParam = 25;
                    GameState.notifyFlag = true;
                    GameState.canDraw = true;
                    return;

                case 3:
                    GameState.dialogResult = GameState.gameMode;
                    GameState.keyCode = GameState.gameMode;
                    GameState.actionParam = 26;
                    GameState.canDraw = true;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Draws the current page. Mode 112 draws only the background into graphics, which is also
     * drawn whenever the screen is not ready.
     */
    public static final void drawScreen(Graphics g) {
        if (GameState.currentScreen == 112 || !GameState.screenReady) {
            GameState.drawFrame(GameState.graphics, GameState.boardLeft, 0, 0);
            if (GameState.currentScreen == 112) {
                return;
            }
        }
        // The board is skipped while gameMode is 32 in mode 62 or 63, unless difficulty is 1.
        if (GameState.screenReady && (GameState.gameMode != 32 || GameState.currentScreen != 62 && GameState.currentScreen != 63 || GameState.difficulty == 1)) {
            switch (GameState.cursor) {
                case 0: {
                    int suit = -1;
                    if (GameState.hintShown) {
                        if (GameState.dragSource == 1) {
                            suit = GameState.saveSlot;
                        }
                        if (GameState.frameStart == 1) {
                            suit = GameState.hintIndex;
                        }
                    }
                    int seededSuit = GameState.selectedPile;
                    for (int i = 0; i < 4; i++) {
                        GameState.loadFrame(56, i + 7);
                        int cnt = GameHelper.countCards(GameState.dealtRows[i]);
                        if (cnt > 0) {
                            GameHelper.drawCard(GameState.graphics, GameState.dealtRows[i][cnt - 1], GameState.drawX, GameState.drawY, seededSuit == i, suit == i, true);
                        } else if (suit == i) {
                            GameState.sprites[5].setMode(1);
                            GameState.sprites[5].drawFrame(GameState.graphics, i + 56, GameState.drawX, GameState.drawY, 0);
                        } else {
                            GameState.sprites[5].setMode(seededSuit == i ? 0 : -1);
                            GameState.sprites[5].drawFrame(GameState.graphics, i + 56, GameState.drawX, GameState.drawY, 0);
                        }
                    }

                    for (int i = 0; i < 7; i++) {
                        int highlight = -1;
                        if (GameState.hintShown) {
                            if (GameState.dragSource == 2 && GameState.saveSlot == i) {
                                highlight = GameState.dialogX;
                            }
                            if (GameState.frameStart == 2 && GameState.hintIndex == i) {
                                highlight = GameState.dialogY;
                            }
                        }
                        GameState.loadFrame(56, i + 0);
                        int stackState = GameState.currentLevel == i && GameState.menuState < 5 ? 0 : 1;
                        ScreenRenderer.drawSlotRow(g, i, GameState.drawX + 6, GameState.drawY, GameState.cardWidth, 6, stackState, i == GameState.currentLevel ? GameState.menuState : -1, highlight);
                    }

                    boolean sel = false;
                    if (GameState.hintShown && GameState.dragSource == 3) {
                        sel = true;
                    }
                    GameState.drawHeldPileAtCell(g, 56, 12, GameState.wasteHighlighted, sel, -1);
                    GameState.drawPile(g, GameState.boardState, 11, false, false, GameState.shuffleKeys[0] != -1, -1);
                    if (GameState.currentLevel != -1 && GameState.lastX != -1 && !GameState.cellFlags[0]) {
                        // hitAreas holds four shorts per position: x, y, width and height.
                        drawCardStack(g, GameState.frameY, GameState.lastMove, GameState.getSpriteX(GameState.currentLevel), GameState.getSpriteY(GameState.currentLevel), GameState.cardWidth);
                    }
                    for (int i = 0; i < 4; i++) {
                        if (GameState.cellFlags[i] && GameState.pageShorts[i] != -1) {
                            if (GameState.flags[i]) {
                                GameState.actorFrames[0] = GameState.curX[i];
                                GameState.actorFrames[1] = GameState.curY[i] - 5;
                                GameState.actorFrames[2] = 25;
                                GameState.actorFrames[3] = 40;
                                GameState.widgets[9].x = GameState.curX[i] + (GameState.cursor == 0 ? 18 : 0);
                                GameState.widgets[9].y = GameState.curY[i];
                                GameState.widgets[9].draw(g);
                                continue;
                            }
                            if (GameState.lastMove > 0) {
                                drawCardStack(g, GameState.frameY, GameState.lastMove, GameState.curX[i] + (GameState.cursor == 0 ? 6 : 0), GameState.curY[i], GameState.cardWidth);
                                continue;
                            }
                            GameHelper.drawCard(g, GameState.pageShorts[i], GameState.curX[i] + (GameState.cursor == 0 ? 6 : 0), GameState.curY[i], true, false, true);
                        }
                    }

                    break;
                }

                case 1:
                    drawFreeCell(g);
                    break;

                case 2:
                    drawSpider(g);
                    break;

                case 3: {
                    GameState.drawPile(g, GameState.boardState, 25, false, false, GameState.isSolvable, -1);
                    for (int i = 0; i < GameState.board.length; i++) {
                        int x = GameState.hitIds[i << 2];
                        int y = GameState.hitIds[(i << 2) + 1];
                        if (GameState.board[i][0] != -1) {
                            GameHelper.drawCard(g, GameState.board[i][0], x, y, i == GameState.lastY, GameState.hintShown && (i == GameState.dragSource || i == GameState.frameStart), true);
                        } else {
                            GameState.sprites[5].drawFrame(g, 77, x, y, 0);
                        }
                    }

                    GameHelper.drawSlots(g);
                    break;
                }

                case 4: {
                    GameState.drawPile(g, GameState.boardState, 4, false, false, false, -1);
                    for (int i = 0; i < 4; i++) {
                        GameState.loadFrame(49, i + 0);
                        int highlight = -1;
                        if (GameState.hintShown && (i == GameState.saveSlot || i == GameState.hintIndex)) {
                            highlight = i == GameState.saveSlot ? GameState.dialogX : GameState.dialogY;
                        }
                        ScreenRenderer.drawSlotRow(g, i, GameState.drawX, GameState.drawY, GameState.cardWidth, 13, 0, i == GameState.lastY ? 1 : -1, highlight);
                    }

                    GameHelper.drawSlots(g);
                    break;
                }

                case 5:
                    drawPyramid(g);
                    break;

                case 6: {
                    GameState.drawPile(g, GameState.boardState, 7, false, false, false, -1);
                    GameState.drawHeldPile(g, 8, false, false, -1);
                    for (int i = 0; i < 7; i++) {
                        GameState.loadFrame(48, i + 0);
                        ScreenRenderer.drawSlotRow(g, i, GameState.drawX, GameState.drawY, GameState.cardWidth, 5, 1, -1, GameState.hintShown && i == GameState.saveSlot ? GameState.dialogX : -1);
                    }

                    GameHelper.drawSlots(g);
                    break;
                }

                case 7: {
                    GameState.drawHeldPile(g, 17, false, false, -1);
                    for (int i = 0; i < 17; i++) {
                        GameState.loadFrame(54, i + 0);
                        ScreenRenderer.drawSlotRow(g, i, GameState.drawX, GameState.drawY, GameState.cardWidth, 3, 1, -1, GameState.hintShown && i == GameState.saveSlot ? GameState.dialogX : -1);
                    }

                    GameHelper.drawSlots(g);
                    break;
                }

                case 8:
                    drawMode3(g);
                    break;

                case 9: {
                    GameState.loadFrame(53, 18);
                    GameState.sprites[5].setMode(-1);
                    GameState.sprites[5].drawFrame(g, 25, GameState.drawX, GameState.drawY, 0);
                    for (int i = 0; i < 8; i++) {
                        boolean flip = false;
                        if (GameState.hintShown && GameState.frameStart == 1) {
                            flip = GameState.hintIndex == i;
                        }
                        GameState.loadFrame(53, i);
                        GameHelper.drawCard(g, GameState.peek(GameState.dealtRows[i]), GameState.drawX, GameState.drawY, false, flip, true);
                    }

                    for (int i = 0; i < 8; i++) {
                        boolean flip = false;
                        if (GameState.hintShown && GameState.dragSource == 2) {
                            flip = GameState.saveSlot == i;
                        }
                        GameState.loadFrame(53, i + 8);
                        short card = GameState.board[i][0];
                        // -1 has every bit set, so the 0x80 test alone would treat an empty slot
                        // as a card. That is why every page pairs it with a -1 check.
                        if ((card >> 7 & 1) == 1 && card != -1) {
                            GameHelper.drawCard(g, GameState.board[i][0], GameState.drawX, GameState.drawY, GameState.menuState == i, flip, true);
                        } else if (card != -1) {
                            ScreenRenderer.drawFrameIcon(g, GameState.drawX, GameState.drawY, true);
                        }
                    }

                    GameState.drawPile(g, GameState.boardState, 16, false, false, GameState.drawCount < 2, -1);
                    boolean flag = false;
                    if (GameState.hintShown && GameState.dragSource == 0) {
                        flag = true;
                    }
                    GameState.drawHeldPileAtCell(g, 53, 17, GameState.menuState == 17, flag, -1);
                    if (GameState.lastX != -1 && GameState.currentLevel != -1 && !GameState.cellFlags[0]) {
                        GameHelper.drawCard(g, GameState.lastX, GameState.getSpriteX(GameState.currentLevel), GameState.getSpriteY(GameState.currentLevel), true, false, true);
                    }
                    GameHelper.drawSlots(g);
                    break;
                }

                case 10: {
                    // Layout 47: the foundations (items 13 to 16, one per suit) as on page 0, the
                    // 13 piles (items 0 to 12) as stacks of at most 5 shown cards.
                    for (int i = 0; i < 4; i++) {
                        boolean hinted = GameState.hintShown && GameState.frameStart == 1 && GameState.hintIndex == i;
                        GameState.loadFrame(47, i + 13);
                        if (GameState.dealtRows[i][0] != -1) {
                            GameHelper.drawCard(g, GameState.peek(GameState.dealtRows[i]), GameState.drawX, GameState.drawY, GameState.currentLevel == i + 13, hinted, true);
                        } else {
                            GameState.sprites[5].drawFrame(g, hinted ? 78 : 77, GameState.drawX, GameState.drawY, 0);
                        }
                    }

                    for (int i = 0; i < 13; i++) {
                        int highlight = -1;
                        if (GameState.hintShown) {
                            if (GameState.dragSource == 2 && GameState.saveSlot == i) {
                                highlight = GameState.dialogX;
                            }
                            if (GameState.frameStart == 2 && GameState.hintIndex == i) {
                                highlight = GameState.dialogY;
                            }
                        }
                        GameState.loadFrame(47, i);
                        ScreenRenderer.drawSlotRow(g, i, GameState.drawX, GameState.drawY, GameState.cardWidth, 5, 1, i == GameState.currentLevel ? GameState.menuState : -1, highlight);
                    }

                    // A card dragged by the pointer is drawn at the rect that follows it.
                    if (GameState.lastX != -1 && GameState.currentLevel != -1 && !GameState.cellFlags[0]) {
                        GameHelper.drawCard(g, GameState.lastX, GameState.getSpriteX(GameState.currentLevel), GameState.getSpriteY(GameState.currentLevel), true, false, true);
                    }
                    GameHelper.drawSlots(g);
                    break;
                }

                case 11: {
                    for (int i = 0; i < 13; i++) {
                        GameState.loadFrame(46, i + 0);
                        int x = GameState.drawX;
                        int y = GameState.drawY;
                        boolean top = GameState.lastX == -1 && GameState.lastY == i;
                        int cardCount = GameHelper.countCards(GameState.board[i]);
                        boolean firstOpen = (GameState.board[i][0] >> 7 & 1) == 1 && GameState.board[i][0] != -1;
                        // Reads board[i][cardCount - 1], so each of the 13 columns on this page
                        // must hold at least one card.
                        boolean lastOpen = (GameState.board[i][cardCount - 1] >> 7 & 1) == 1 && GameState.board[i][cardCount - 1] != -1;
                        if (!firstOpen) {
                            GameState.saveClip();
                            GameState.setClipRect(x, y, GameState.sprites[5].getFrameWidth(0), GameState.cardWidth + GameState.cardOverlap);
                            GameState.sprites[5].drawFrame(g, 77, x, y, 0);
                            GameState.restoreClip();
                        }
                        if (!firstOpen && !lastOpen) {
                            ScreenRenderer.drawFrameIcon(g, x, y + GameState.cardWidth, true);
                        } else if (lastOpen && !firstOpen) {
                            GameHelper.drawCard(g, GameState.board[i][cardCount - 1], x, y + GameState.cardWidth, top, false, true);
                        } else if (!lastOpen) {
                            GameHelper.drawCard(g, GameState.board[i][0], x, y, false, false, false);
                            ScreenRenderer.drawFrameIcon(g, x, y + GameState.cardWidth, true);
                        } else {
                            GameHelper.drawCard(g, GameState.board[i][0], x, y, false, false, false);
                            GameHelper.drawCard(g, GameState.board[i][cardCount - 1], x, y + GameState.cardWidth, top, false, true);
                        }
                        if (GameState.currentScreen == 87 && i == GameState.bonusBase && !GameState.widgets[9].isFinished()) {
                            GameState.widgets[9].x = GameState.drawX;
                            GameState.widgets[9].y = GameState.drawY + GameState.cardWidth;
                            GameState.widgets[9].draw(g);
                        }
                    }

                    if (GameState.lastX != -1) {
                        if (GameState.cellFlags[0]) {
                            GameHelper.drawCard(g, GameState.lastX, GameState.curX[0], GameState.curY[0], false, false, true);
                        } else {
                            GameHelper.drawCard(g, GameState.lastX, GameState.getSpriteX(GameState.lastY), GameState.getSpriteY(GameState.lastY), false, false, true);
                        }
                    }
                    break;
                }

                case 12: {
                    for (int i = 0; i < 36; i++) {
                        int x = GameState.hitIds[i << 2];
                        int y = GameState.hitIds[(i << 2) + 1];
                        if (GameState.currentScreen == 87 && i == GameState.boxLeft && !GameState.widgets[9].isFinished()) {
                            GameState.widgets[9].x = x;
                            GameState.widgets[9].y = y;
                            GameState.widgets[9].draw(g);
                        } else if (GameState.currentScreen == 87 && i == GameState.lastX && !GameState.widgets[10].isFinished()) {
                            GameState.widgets[10].x = x;
                            GameState.widgets[10].y = y;
                            GameState.widgets[10].draw(g);
                        } else if (GameState.columnHeights[i] != -1) {
                            if ((GameState.columnHeights[i] >> 7 & 1) == 1 && GameState.columnHeights[i] != -1) {
                                GameHelper.drawCard(g, GameState.columnHeights[i], x, y, false, false, true);
                            } else {
                                ScreenRenderer.drawFrameIcon(g, x, y, true);
                            }
                        }
                    }

                    break;
                }

                case 13: {
                    for (int i = 0; i < 6; i++) {
                        for (int j = 0; j < 6; j++) {
                            int z = i * 6 + j;
                            int x = GameState.hitIds[z << 2];
                            int y = GameState.hitIds[(z << 2) + 1];
                            if (GameState.currentScreen == 87 && GameState.fromPile == j && GameState.toPile == i && z != 0 && !GameState.widgets[9].isFinished()) {
                                GameState.widgets[9].x = x;
                                GameState.widgets[9].y = y;
                                GameState.widgets[9].draw(g);
                            } else if ((GameState.board[j][i] >> 7 & 1) == 1 && GameState.board[j][i] != -1) {
                                if (GameState.currentScreen == 75 && GameState.fromPile == -1 && z != 0 && (j != 5 || i != 5) && !GameState.widgets[9].isFinished()) {
                                    if (GameHelper.isSingleCard(GameState.board[j][i])) {
                                        GameState.widgets[9].x = x;
                                        GameState.widgets[9].y = y;
                                        GameState.widgets[9].draw(g);
                                    } else {
                                        GameState.widgets[10].x = x;
                                        GameState.widgets[10].y = y;
                                        GameState.widgets[10].draw(g);
                                    }
                                } else {
                                    GameHelper.drawCard(g, GameState.board[j][i], x, y, GameState.soundState == GameState.selectY, false, true);
                                }
                            } else {
                                ScreenRenderer.drawFrameIcon(g, x, y, true);
                            }
                        }

                    }

                    break;
                }

                case 14: {
                    // The counts are copied on every draw, so on this page selectY and
                    // soundState always equal statsLeft and statBestStreak.
                    GameState.selectY = GameState.statsLeft;
                    GameState.soundState = GameState.statBestStreak;
                    if (g == null) {
                        GameState.graphics = GameState.bufferGraphics;
                    } else {
                        GameState.graphics = g;
                    }
                    for (int i = 0; i < 6; i++) {
                        for (int j = 0; j < 6; j++) {
                            int z = i * 6 + j;
                            int x = GameState.hitIds[z << 2];
                            int y = GameState.hitIds[(z << 2) + 1];
                            short card = GameState.board[j][i];
                            // 0 and 1 are placeholders for cards still animating into place. 0
                            // uses animator 9 and 1 uses animator 10, matching handleAiTurn.
                            if (card == -1) {
                                ScreenRenderer.drawFrameIcon(g, x, y, true);
                            } else if (card == 1) {
                                GameState.widgets[10].x = x;
                                GameState.widgets[10].y = y;
                                GameState.widgets[10].draw(g);
                            } else if (card == 0) {
                                GameState.widgets[9].x = x;
                                GameState.widgets[9].y = y;
                                GameState.widgets[9].draw(g);
                            } else {
                                GameHelper.drawCard(g, card, x, y, false, false, true);
                            }
                        }

                    }

                    break;
                }

                case 15: {
                    for (int i = 0; i < 6; i++) {
                        for (int j = 0; j < 6; j++) {
                            int z = i * 6 + j;
                            int x = GameState.hitIds[z << 2];
                            int y = GameState.hitIds[(z << 2) + 1];
                            if (GameState.fromPile == j && GameState.toPile == i) {
                                GameState.widgets[9].x = x;
                                GameState.widgets[9].y = y;
                                GameState.widgets[9].draw(g);
                                continue;
                            }
                            if ((GameState.board[j][i] >> 7 & 1) == 1 && GameState.board[j][i] != -1) {
                                boolean highlighted = false;
                                boolean selected = false;
                                // Run cells are drawn highlighted while a selection is active.
                                // Otherwise they are drawn as selected, in mode 62 or in mode 63
                                // with bestCol 4.
                                if (GameState.hintShown || GameState.currentScreen == 62 || GameState.bestCol == 4 && GameState.currentScreen == 63) {
                                    for (int k = 0; k < GameState.packetLength; k++) {
                                        if (GameState.cardBits[k] != z) {
                                            continue;
                                        }
                                        highlighted = GameState.hintShown;
                                        selected = !highlighted;
                                        break;
                                    }

                                }
                                GameHelper.drawCard(g, GameState.board[j][i], x, y, selected, highlighted, true);

                            } else {
                                ScreenRenderer.drawFrameIcon(g, x, y, true);
                            }
                        }

                    }
                    break;
                }

                case 16: {
                    GameHelper.drawStack(g, GameState.moveStack, 44, 15, false, false, false, -1);
                    GameHelper.drawStack(g, GameState.pileStack, 44, 14, false, false, false, -1);
                    GameHelper.drawStack(g, GameState.redoStack, 44, 8, false, false, false, -1);
                    GameHelper.drawStack(g, GameState.hasScript, 44, 7, false, false, false, -1);
                    for (int i = 0; i < 5; i++) {
                        GameState.loadFrame(44, i + 9);
                        GameHelper.drawCard(g, GameState.shortCache[i], GameState.drawX, GameState.drawY, false, false, true);
                    }

                    for (int i = 0; i < 5; i++) {
                        GameState.loadFrame(44, i + 2);
                        GameHelper.drawCard(g, GameState.undoStack[i], GameState.drawX, GameState.drawY, false, false, true);
                    }

                    GameState.loadFrame(44, 0);
                    GameHelper.drawCard(g, GameState.loadStart, GameState.drawX, GameState.drawY, false, false, true);
                    GameState.loadFrame(44, 1);
                    GameHelper.drawCard(g, GameState.loadEnd, GameState.drawX, GameState.drawY, false, false, true);
                    if (GameState.lastX != -1) {
                        GameHelper.drawCard(g, GameState.lastX, GameState.getSpriteX(GameState.lastY), GameState.getSpriteY(GameState.lastY), true, false, true);
                    }
                    GameHelper.drawSlots(g);
                    break;
                }

                default:
                    break;
            }
        }
        // Drawn like drawCardStack but top-down from rowEndX[0], whose last flag is true only
        // for a one-card banner.
        if (GameState.gameMode == 32 && GameState.colSlot == -125 && GameState.dragging) {
            if (GameState.dragDropped && GameState.widgets[10].frame < GameState.widgets[10].getFrameCount()) {
                GameState.widgets[10].x = GameState.dragCard;
                GameState.widgets[10].y = GameState.dragCount;
                GameState.widgets[10].draw(g);
            } else {
                int size = GameState.rowSpan;
                int step = GameState.dragCard;
                int offset = GameState.dragCount;
                for (int i = 0; i < size; i++) {
                    if (i == 0) {
                        GameHelper.drawCard(g, GameState.rowEndX[i], step, offset, true, false, size == 1);
                        offset += GameState.cardWidth;
                    } else if (i == size - 1) {
                        GameHelper.drawCard(g, GameState.rowEndX[i], step, offset, true, false, true);
                        offset += GameState.cardWidth;
                    } else {
                        ScreenRenderer.drawPanelAt(g, step, offset);
                        offset += 3;
                    }
                }

            }
        }
        if (GameState.bonusState == 0 && GameState.recordData != null) {
            GameState.drawChallengeTimer(g);
        }
    }

    /**
     * Places animator 12 at (0, 240) and marks the banner visible; with flag set it is restarted.
     * Nothing happens while the animator is null.
     */
    public static final void showBanner(boolean flag) {
        if (GameState.widgets[12] != null) {
            GameState.widgets[12].x = 0;
            GameState.widgets[12].y = 240;
            GameState.hasFocus = true;
            if (flag) {
                GameState.widgets[12].setAnimation(Sprite.START, 1);
                GameState.widgets[12].setAnimation(1, 1);
            }
        }
    }

    // turns the 0/1 markers left by an animation into the real cards
    private static void replacePlaceholders() {
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 6; j++) {
                if (GameState.board[j][i] == 0) {
                    GameState.board[j][i] = (short) GameState.playerLives;
                } else if (GameState.board[j][i] == 1) {
                    GameState.board[j][i] = (short) GameState.sourceLength;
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
     * 20 to 60. Always false while touchReleased is off or rect is null.
     */
    static boolean isRectVisible(short[] rect, int index) {
        if (!GameState.touchReleased || rect == null) {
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
        switch (GameState.currentScreen) {
            case 62:
            case 63:
            case 82:
                GameHelper.updateState();
                break;

            case 64:
                // Once per game outside daily mode, a coin flip may hand the first move to phase
                // 81. restartGame clears hasLost for the next game.
                if (!GameState.entryChanged && !GameState.hasLost) {
                    GameState.hasLost = true;
                    if (GameState.randomRange(0, 2) == 0) {
                        GameState.focusCol = 81;
                        return;
                    }
                    break;
                }
                moveGridCursor();
                if ((GameState.isPointerDown() || GameState.isKeyJustPressed(5)) && GameState.lastHitId != -1) {
                    GameState.hintShown = false;
                    // lastHitId uses the row * 6 + col numbering. Only an empty cell starts a
                    // move; any touch still returns.
                    int col = GameState.lastHitId % 6;
                    int row = GameState.lastHitId / 6;
                    GameState.moveRow = col;
                    GameState.cursorCol = row;
                    if (GameState.board[col][row] == -1) {
                        GameState.boxLeft = GameState.lastHitId;
                        startMove(col, row, true);
                    }
                    return;
                }
                break;

            case 81: {
                GameState.findBestRuns();
                int chosen = -1;
                // The search starts from bestSlot when bestMoveScore is above 1 and above
                // bestCol. Otherwise it starts from packetIndex, or uses a random empty cell
                // when that finds nothing.
                if (GameState.bestMoveScore > 1 && GameState.bestMoveScore > GameState.bestCol) {
                    findBestRun(GameState.bestSlot, true);
                    if (GameState.bestTarget != -1) {
                        chosen = GameState.bestTarget;
                    } else if (GameState.altTarget != -1) {
                        chosen = GameState.altTarget;
                    }
                }
                if (chosen == -1) {
                    if (!GameState.hasWon) {
                        GameState.hasWon = true;
                        // first move goes near the centre of the board
                        do {
                            // The first computer move goes to a centre cell. With randomRange(0,
                            // 2) giving 0 or 1, the result is 21, 20, 15 or 14, i.e. columns 2-3
                            // of rows 2-3.
                            chosen = 6 * (3 - GameState.randomRange(0, 2)) + 3 - GameState.randomRange(0, 2);
                        } while (GameState.board[chosen % 6][chosen / 6] != -1);
                    } else {
                        findBestRun(GameState.packetIndex, true);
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
                GameState.boxLeft = chosen;
                startMove(chosen % 6, chosen / 6, false);
                return;
            }

            case 87:
                if (!GameState.widgets[9].isFinished()) {
                    GameState.widgets[9].update(GameState.animTick);
                }
                if (GameState.widgets[9].isFinished()) {
                    // The latest entry of the five-entry shortTable ring picks the card;
                    // transitionTimer 6 reads index 0. A value of 64 takes the next card, counting
                    // down from rawCount, for which isSingleCard holds. Anything else takes the
                    // next one from cardCount for which it does not. Both indexes start at 52 in
                    // restartGame and only decrease.
                    boolean flag = GameState.shortTable[(GameState.transitionTimer - 1) % 5] == 64;
                    GameState.soundState++;
                    if (flag) {
                        do {
                            GameState.rawCount--;
                        } while (!GameHelper.isSingleCard(GameState.boardState[GameState.rawCount]));
                        GameState.board[GameState.fromPile][GameState.toPile] = GameState.boardState[GameState.rawCount];
                        GameHelper.onCardPlaced(3, -1);
                    } else {
                        do {
                            GameState.cardCount--;
                        } while (GameHelper.isSingleCard(GameState.boardState[GameState.cardCount]));
                        GameState.board[GameState.fromPile][GameState.toPile] = GameState.boardState[GameState.cardCount];
                    }
                    // A four-cell run through the placed cell ends the game: 62 when the flag
                    // entry was 64, 63 otherwise. A full board, with soundState at selectY
                    // (36), ends it with 63. Otherwise the turn passes to 81 or 64.
                    if (findBestRun(GameState.boxLeft, false) == 4) {
                        GameState.focusCol = flag ? 62 : 63;
                    } else if (GameState.soundState == GameState.selectY) {
                        GameState.focusCol = 63;
                    } else {
                        GameState.focusCol = flag ? 81 : 64;
                    }
                    GameState.fromPile = -1;
                    GameState.toPile = -1;
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Each of six places is drawn with i + 24 while it is locked. Otherwise a place with
     * status 8 is counted and drawn with 38 + 2i, and any other with 37 + 2i; item 2 gives 42 or
     * 41.
     */
    public static void initLoadingScreen() {
        int acesCount = 0;
        for (int i = 0; i < 6; i++) {
            if (GameHelper.isLocked(i)) {
                GameState.setFrame(10, i + 6, i + 24);
            } else if (GameState.countCompletedItems(i) == 8) {
                acesCount++;
                GameState.setFrame(10, i + 6, (i << 1) + 1 + 37);
            } else {
                GameState.setFrame(10, i + 6, (i << 1) + 37);
            }
        }
        GameState.setText(10, 19, formatMoney(GameState.coinsSpent, true), 0);
        GameState.setText(10, 15, "" + GameState.flagBytes[1225], 1);
        GameState.setText(10, 13, "" + acesCount, 2);
        GameState.setText(10, 17, GameHelper.countLowCards() + "%", 3);
        GameState.startTransition(224, 0, 0, 25, 3, 4, false, 3, 2);
        GameState.buildSprites(10, 20, false, true, false);
        // Screen 14 is drawn unless arriving from state 13.
        if (GameState.keyCode != 13) {
            SolitaireHelper.drawScreen(14);
        }
    }

    public static void updateMenu() {
        if (GameState.fireKeyDown) {
            // The hover animator follows the hovered row while it runs and is restarted once it is
            // back at phase 0.
            if (!GameState.widgets[2].isFinished() && GameState.cursorRow != -1) {
                GameState.loadFrame(5, 3 + GameState.cursorRow);
                GameState.widgets[2].x = GameState.drawX;
                GameState.widgets[2].y = GameState.drawY;
                GameState.widgets[2].update(GameState.animTick);
            } else if (GameState.widgets[2].phase == 0) {
                GameState.widgets[2].setAnimation(Sprite.START, 1);
                GameState.widgets[2].setAnimation(1, -1);
            }
            int i = GameHelper.pollInputAction();
            if (i == -1) {
                if (GameState.needsLayout) {
                    GameHelper.updateButtons();
                }
                return;
            }
            exitToMenu();
        } else if (GameState.musicPlaying) {
            if (GameState.queueSelected == -2) {
                GameState.keyCode = GameState.gameMode;
                GameState.actionParam = 50;
                GameState.notifyFlag = true;
                GameState.canDraw = true;
                return;
            }
            GameState.keyCode = GameState.gameMode;
            GameState.actionParam = 55;
            GameState.notifyFlag = true;
            GameState.canDraw = true;
        }
    }

    /**
     * Logs -115 at rowSlot in the 2000-entry move ring and advances the count, which
     * tryConsumeTurn later reads.
     */
    public static final void queueCardMove(int moveCode) {
        GameState.rowStartX[GameState.rowSlot++ % 2000] = -115;
        setChannelMuted(1, true);
        GameState.checkCoinLimits();
    }

    public static final void initLoadingScreen2() {
        if (GameState.firstRun) {
            setScrollTargets(true, -1, 0);
            if (!LicenseCheck.isAvailable()) {
                GameState.saveRecord("pso", GameState.flagBytes);
            }
        } else {
            setScrollTargets(true, 2, -1);
        }
        Icon f = GameState.sprites[0];
        f.setLineSpacing(3);
        GameState.menuOffset = 2;
        GameState.buildSprites(29, 4, 1, false, true);
        GameState.loadFrame(29, 4);
        GameState.textAreaX = GameState.drawX;
        GameState.textAreaY = GameState.drawY;
        GameState.textAreaWidth = GameState.drawW;
        GameState.textAreaHeight = GameState.drawH;
        GameState.lineOffset = GameState.textAreaY + GameState.textAreaHeight;
        // The texts start at the top of their area, which is also as far down as they go; a held
        // arrow moves them by this build's text scroll step (as GameState.showText uses).
        GameState.scrollCount = GameState.textAreaY;
        GameState.scrollMax = GameState.textAreaY;
        GameState.scrollStep = 3;
        GameState.scrollMin = 0;
        GameState.menuLabels = new String[107];
        int textIndex = 679;
        // Loads texts 679 to 785, which is 107 entries to match the array. A missing text becomes
        // "" so the layout never receives null.
        for (int i = 0; textIndex < 786; i++) {
            GameState.menuLabels[i] = GameState.getString2(textIndex);
            if (GameState.menuLabels[i] == null) {
                GameState.menuLabels[i] = "";
            }
            if (textIndex == 681) {
                // Text 681 gets the MIDlet-Version application property appended.
                GameState.menuLabels[i] = GameState.menuLabels[i] + " " + ((MIDlet) SolitaireMidlet.instance).getAppProperty("MIDlet-Version");
            }
            short[] lines = GameState.sprites[0].wrapText(GameState.menuLabels[i], GameState.drawW, false);
            // scrollMin sums lines[0] times the line height plus descent for every text: 3 lines
            // at 12 + 2 add 42.
            GameState.scrollMin += lines[0] * (GameState.sprites[0].lineHeight() + GameState.sprites[0].lineSpacing());
            textIndex++;
        }

        SolitaireHelper.drawScreen(15);
        // Timer 7 is set 20 ms ahead, with no start time.
        GameState.seeds[7] = System.currentTimeMillis() + 20L;
        GameState.levelSeeds[7] = 0L;
        GameState.sendOnce(27, 0);
        GameState.creditsIndex = -1;
    }

    /**
     * Starts page 13 unless dealMode is 2. rawCount and cardCount begin past the last of the
     * 52 cards, and processState walks them down.
     */
    public static final void restartGame() {
        if (GameState.dealMode != 2) {
            GameState.rawCount = 52;
            GameState.cardCount = 52;
            GameState.board = ScreenRenderer.newShortGrid(6, 6);
            GameHelper.shuffle(GameState.boardState = GameState.createDeck(52, 0, 13, 4));
            ScreenRenderer.decodeShorts(GameState.boardState, true);
            // 36 is every board cell, so soundState reaching it means the board is full.
            GameState.selectY = 36;
            for (int i = 0; i < 36; i++) {
                GameState.setFrame(60, i + 1, 63);
            }
            GameState.hasWon = false;
            GameState.hasLost = false;
            GameState.bestMoveScore = 0;
            GameState.bestCol = 0;
        }
        GameHelper.onCardPlaced(8, -1);
        // cardBits gets the four bytes that findBestRun copies a run into.
        byte[] list = new byte[4];
        for (int i = 0; i < 4; i++) {
            list[i] = -1;
        }
        GameState.cardBits = list;
        GameState.hitAreas = GameState.hitIds = new short[144];
        GameState.boardLeft = 60;
        ScreenRenderer.drawGrid(60, 0, 6, 6);
    }

    /**
     * Steps through script, a flat array of shorts in which entryIndex is the length of the op
     * just run. -8 (2 shorts) sets key flags and goes on to the next op by calling itself. -6 (3
     * shorts) and -5 (5 shorts) reset counter 61 + argument. -3 (2 shorts) shows a text, and -2 (1
     * short) goes on. Every op except -8 and -2 returns and waits for the next call.
     */
    public static final void runScript() {
        while (true) {
            // The end test runs before advancing, so the last short is never read as an op: with
            // length 10, position 7 and step 2, 9 >= 9 ends the script.
            if (GameState.entryOffset + GameState.entryIndex >= GameState.entries.length - 1) {
                if (GameState.endFlag) {
                    setChannelMuted(2, false);
                    setChannelMuted(0, false);
                    GameState.entryChanged = false;
                    GameState.currentStage = 34;
                    GameState.showHint = true;
                    GameState.keyCode = GameState.gameMode;
                    GameState.actionParam = 11;
                    GameState.notifyFlag = true;
                    GameState.canDraw = true;
                } else if (GameState.entryVisible && GameState.flagBytes[449 + GameState.cursor] == 0) {
                    GameState.flagBytes[448] = 1;
                    GameState.saveRecord("pso", GameState.flagBytes);
                    ScreenRenderer.loadLevel(GameState.cursor);
                    GameState.keyCode = GameState.gameMode;
                    GameState.actionParam = 32;
                    GameState.notifyFlag = true;
                    GameState.canDraw = true;
                } else {
                    GameState.flagBytes[449 + GameState.cursor] = 1;
                    GameState.saveRecord("pso", GameState.flagBytes);
                    GameState.entryChanged = false;
                    int addr = GameState.bonusState != 0 ? 32 : 27;
                    GameState.keyCode = GameState.gameMode;
                    GameState.actionParam = addr;
                    GameState.notifyFlag = true;
                    GameState.canDraw = true;
                }
                return;
            }
            GameState.entryOffset += GameState.entryIndex;
            GameState.scriptOp = GameState.entries[GameState.entryOffset];
            GameState.entryIndex = 2;
            switch (GameState.scriptOp) {
                case -8:
                    GameState.setKeyFlags(GameState.entries[GameState.entryOffset + 1]);
                    runScript();
                    return;

                case -6: {
                    GameState.entryIndex = 3;
                    int counter = GameState.entries[GameState.entryOffset + 1] + 61;
                    short val;
                    GameState.scriptValue = val = GameState.entries[GameState.entryOffset + 2];
                    GameState.clearScript(counter);
                    if (val != -1) {
                        GameState.startScript(counter, val, true);
                        return;
                    }
                    break;
                }

                case -5: {
                    GameState.entryIndex = 5;
                    int id = GameState.entries[GameState.entryOffset + 1] + 61;
                    short value;
                    GameState.scriptValue = value = GameState.entries[GameState.entryOffset + 2];
                    GameState.clearScript(id);
                    GameState.setText(61, 1, null, GameState.entries[GameState.entryOffset + 3]);
                    GameState.setText(61, 2, null, GameState.entries[GameState.entryOffset + 4]);
                    GameState.entryLocked = true;
                    if (value != -1) {
                        GameState.startScript(id, value, true);
                        return;
                    }
                    break;
                }

                case -3: {
                    // last is true when the next advance would end the script. Then
                    // send(15) is called and no continuation marker is shown.
                    boolean last = GameState.entryOffset + GameState.entryIndex >= GameState.entries.length - 1;
                    if (last) {
                        GameState.send(15, 0);
                    }
                    String str = GameState.getString2(GameState.entries[GameState.entryOffset + 1]);
                    int style = GameState.entryVisible ? 2 : 9;
                    boolean hasNext = !GameState.entryVisible && !last;
                    GameState.enqueueMessageFull(str, false, 38, false, false, style, false, false, true, hasNext ? 2 : 0, true, true);
                    return;
                }

                case -2:
                    GameState.entryIndex = 1;
                    continue;

                default:
                    break;
            }
            return;
        }
    }

    /**
     * Byte 29 rises by only one per call, and only while it is at most level: a stored 3 with
     * level 7 becomes 4. The save is written only on change.
     */
    public static void recordLevelProgress(int level) {
        if (GameState.flagBytes[29] <= level) {
            GameState.flagBytes[29]++;
            GameState.saveRecord("pso", GameState.flagBytes);
        }
    }

    /**
     * Channels at or above scoreLeft are ignored. hudKeyDisabled stores the inverse of enabled
     * and must be allocated, since resetGame sets it to null.
     */
    public static final void setChannelMuted(int channel, boolean enabled) {
        if (channel < GameState.scoreLeft) {
            GameState.hudKeyDisabled[channel] = !enabled;
            GameState.setVisible(GameState.lastLevel, GameState.scoreRight + channel, enabled);
        }
    }

    public static void exitToMenu() {
        if (GameState.gameMode != 33 || GameState.lastState != 16) {
            GameState.send(GameState.queueSelected == -2 ? 7 : 22, 0);
        }
        GameState.fireKeyDown = false;
        GameState.showHelp = true;
        GameState.hitAreas = null;
        GameState.startScript(GameState.boardIndex, 1, false);
        // Both arguments are -1, so the soft keys are cleared without being rebuilt.
        setScrollTargets(false, -1, -1);
    }

    /**
     * Byte 1218 stores 1 for taken and 2 for declined. dailyPending is cleared after the save is
     * written.
     */
    public static void setDailyBetTaken(boolean taken) {
        new StringBuffer().append("Is Bet of Day taken? - ").append(taken);
        if (taken) {
            GameState.trickShown = true;
            GameState.flagBytes[1218] = 1;
            GameState.dailyResult = GameState.betResult;
        } else {
            GameState.betDeclined = true;
            GameState.flagBytes[1218] = 2;
        }
        GameState.saveRecord("pso", GameState.flagBytes);
        GameState.dailyPending = false;
    }

    /**
     * The write order is the record layout, so any reader must take the fields in this exact
     * sequence and width. Data goes into a 10000-byte buffer and then to the store chosen by
     * bonusState 0, 1 or other.
     */
    private static void saveGame() {
        byte data[] = new byte[10000];
        ScreenRenderer.setWriteBuffer(data, 0);
        ScreenRenderer.writeByte(GameState.cursor);
        ScreenRenderer.writeByte(GameState.iconX);
        // elapsedMillis is stored in whole seconds, dropping the milliseconds.
        ScreenRenderer.writeInt((int) (GameState.elapsedMillis / 1000L));
        ScreenRenderer.writeByte(GameState.selectedLevel);
        ScreenRenderer.writeByte(GameState.selectY);
        ScreenRenderer.writeByte(GameState.soundState);
        ScreenRenderer.writeShort(GameState.roundTick);
        GameHelper.writeBoolean(GameState.tutorialActive);
        ScreenRenderer.writeShort(GameState.bonusTotal);
        ScreenRenderer.writeByte(GameState.roundCount);
        ScreenRenderer.writeByte(GameState.betCount);
        ScreenRenderer.writeInt(GameState.betTotal);
        ScreenRenderer.writeInt(GameState.arrowRight);
        ScreenRenderer.writeInt(GameState.winnings);
        if (GameState.bonusState == 0) {
            // The diary is saved only for bonusState 0.
            GameState.saveChallenge();
        }
        GameHelper.writeBoolean(GameState.screenReady);
        GameHelper.writeBoolean(GameState.autoPlay);
        ScreenRenderer.writeInt(GameState.layoutWidth);
        ScreenRenderer.writeByte(GameState.drawCount);
        GameHelper.writeCards(GameState.boardState);
        GameHelper.writeCards(GameState.shuffleKeys);
        GameHelper.writeCards(GameState.columnHeights);
        GameHelper.writeCardGrid(GameState.boardCopy);
        GameHelper.writeCardGrid(GameState.board);
        GameHelper.writeCardGrid(GameState.dealtRows);
        ScreenRenderer.writeShort(GameState.currentScreen);
        ScreenRenderer.writeShort(GameState.focusCol);
        ScreenRenderer.writeShort(GameState.transitionTimer);
        GameHelper.writeCards(GameState.shortTable);
        GameHelper.writeCards(GameState.pageShorts);
        GameHelper.writeCards(GameState.cardFaces);
        GameHelper.writeCards(GameState.flagMap);
        GameHelper.writeCards(GameState.cardBacks);
        GameHelper.writeCards(GameState.spawnY);
        GameHelper.writeCards(GameState.cardShapes);
        GameHelper.writeCards(GameState.curX);
        GameHelper.writeCards(GameState.curY);
        GameHelper.writeCards(GameState.cardOrder);
        GameHelper.writeCards(GameState.pageShorts);
        GameHelper.writeBytes(GameState.iconData);
        GameHelper.writeBooleanArray(GameState.cellFlags);
        GameHelper.writeBooleanArray(GameState.flags);
        ScreenRenderer.writeShort(GameState.levelCount);
        ScreenRenderer.writeShort(GameState.rowIndex);
        ScreenRenderer.writeShort(GameState.foundSlot);
        ScreenRenderer.writeShort(GameState.saveSlot);
        ScreenRenderer.writeShort(GameState.dialogX);
        ScreenRenderer.writeByte(GameState.bonusBase);
        ScreenRenderer.writeShort(GameState.fromPile);
        ScreenRenderer.writeShort(GameState.toPile);
        ScreenRenderer.writeShort(GameState.lastPile);
        ScreenRenderer.writeShort(GameState.targetPile);
        ScreenRenderer.writeShort(GameState.boxLeft);
        ScreenRenderer.writeShort(GameState.lastX);
        ScreenRenderer.writeShort(GameState.lastY);
        ScreenRenderer.writeShort(GameState.currentLevel);
        ScreenRenderer.writeShort(GameState.selectedOffset);
        GameHelper.writeBytes(GameState.pathCells);
        GameHelper.writeCards(GameState.frameY);
        ScreenRenderer.writeShort(GameState.lastMove);
        GameHelper.writeBoolean(GameState.cardsFaceUp);
        GameHelper.writeBoolean(GameState.dealPending);
        ScreenRenderer.writeByte(GameState.rawCount);
        ScreenRenderer.writeByte(GameState.cardCount);
        GameHelper.writeBoolean(GameState.hasWon);
        GameHelper.writeBoolean(GameState.hasLost);
        ScreenRenderer.writeByte(GameState.lastSelected);
        ScreenRenderer.writeShort(GameState.menuState);
        ScreenRenderer.writeByte(GameState.turnOwner);
        GameHelper.writeBoolean(GameState.autoFinish);
        GameHelper.writeBytes(GameState.undoData);
        ScreenRenderer.writeByte(GameState.captureCount);
        ScreenRenderer.writeInt(GameState.aiDelay);
        GameState.writeBlocks(GameState.aiWeights);
        GameHelper.writeBoolean(GameState.needsRefresh);
        // Animators 9 and 10 are stored as -1 when finished or 1 while running, followed by their
        // phases.
        int timer_a = GameState.widgets[9].isFinished() ? -1 : 1;
        int timer_b = GameState.widgets[10].isFinished() ? -1 : 1;
        ScreenRenderer.writeByte(timer_a);
        ScreenRenderer.writeByte(timer_b);
        ScreenRenderer.writeByte(GameState.widgets[9].phase);
        ScreenRenderer.writeByte(GameState.widgets[10].phase);
        if (GameState.cursor == 16) {
            GameState.saveState();
        }
        GameHelper.saveRecord(GameState.bonusState == 0 ? "pso3wtsg" : GameState.bonusState == 1 ? "pso3fpsg" : "pso3fqply", data, 0, GameState.saveLength);
    }

    /**
     * Moves the rect of position index down by the stack height (y is its second short), so it
     * lies on the top card; the 240x320 copy, whose screen is turned, subtracts it from the first
     * short instead. Up to limit flagged
     * cards, each card below the top adds cardWidth if bit 0x80 is set, half otherwise. Step 20
     * with an unflagged bottom, a flagged middle and the top gives 20 + 10 = 30.
     */
    public static void applyStackOffset(int index, int limit) {
        int stackCount = 0;
        int cards = GameHelper.countCards(GameState.board[index]);
        int takenCards = GameState.openCardCount(index);
        int emptyCards = cards - takenCards;
        if (takenCards <= limit) {
            for (int i = cards - 2; i >= 0; i--) {
                if ((GameState.board[index][i] >> 7 & 1) == 1 && GameState.board[index][i] != -1) {
                    stackCount += GameState.cardWidth;
                } else {
                    stackCount += GameState.cardWidth >> 1;
                }
            }

        } else {
            // Past the limit the height is compressed. It is limit * cardWidth, minus a quarter
            // step when over by 2 or more (a half step when over by 1), minus 1 and plus half a
            // step per unflagged card. Step 20, limit 5, 7 flagged and 1 unflagged gives 100 - 5 -
            // 1 + 10 = 104.
            int offset = takenCards - limit > 1 ? GameState.cardWidth >> 2 : GameState.cardWidth >> 1;
            stackCount = limit * GameState.cardWidth - offset;
            for (int i = 0; i < GameState.board[index].length; i++) {
                if (GameState.board[index][i] != -1 && (GameState.board[index][i] >> 7 & 1) != 1) {
                    stackCount--;
                }
            }

            if (emptyCards > 0) {
                stackCount += emptyCards * (GameState.cardWidth >> 1);
            }
        }
        int stack = stackCount;
        int size = index << 2;
        GameState.hitAreas[size] = (short) GameState.hitAreas[size];
        GameState.hitAreas[size + 1] += (short) stack;
        GameState.hitAreas[size + 2] = (short) GameState.hitAreas[size + 2];
        GameState.hitAreas[size + 3] = (short) GameState.hitAreas[size + 3];
    }

    /**
     * Setting lastMove to 0 drops any buffered cards without placing them.
     */
    public static void clearSelection() {
        GameState.lastX = -1;
        GameState.lastY = -1;
        GameState.levelCount = -1;
        GameState.selectedPile = -1;
        GameState.foundSlot = -1;
        GameState.rowIndex = -1;
        GameState.currentLevel = -1;
        GameState.lastMove = 0;
        GameState.wasteHighlighted = false;
    }

    /**
     * cursorRow 0 to 16 selects an item. -1 or 17 and up shows text 27 and no item details.
     * instant plays animator 7 at cell 20; otherwise animator 2 plays on the hovered row.
     */
    public static final void showResultPanel(boolean instant) {
        boolean hasItem = GameState.cursorRow != -1 && GameState.cursorRow < 17;
        setScrollTargets(true, -2, hasItem ? 0 : -1);

        // This build's grid layout has one element more before the panel than the copy's (its
        // setupLevel puts the labels on 27, 29 and 31, the copy's on 26, 28 and 30), so the
        // values go to 26, 28, 30 and 32.
        GameState.setText(5, 26, null, hasItem ? 41 + GameState.cursorRow : 27);
        GameState.setText(5, 28, null, hasItem ? 206 + GameState.stringBytes[GameState.cursorRow] : -1);
        GameState.setText(5, 30, null, hasItem ? 209 + GameState.redoData[GameState.cursorRow] : -1);
        GameState.setText(5, 32, null, GameState.autoPlay ? 114 : 115);
        GameState.setFrame(5, 20, GameState.autoPlay ? 9 : 8);

        if (hasItem) {
            if (instant) {
                GameState.loadFrame(5, 20);
                GameState.widgets[7].x = GameState.drawX;
                GameState.widgets[7].y = GameState.drawY;
                GameState.widgets[7].setAnimation(0, 1);
                return;
            }
            GameState.loadFrame(5, 3 + GameState.cursorRow);
            GameState.widgets[2].x = GameState.drawX;
            GameState.widgets[2].y = GameState.drawY;
            GameState.widgets[2].setAnimation(Sprite.START, 1);
            GameState.widgets[2].setAnimation(0, 1);
        }
    }

    public static void handleSelection() {
        ScreenRenderer.updateHud();
        if (GameState.fireKeyDown) {
            if (!GameState.widgets[2].isFinished() && GameState.cursorRow != -1) {
                GameState.loadFrame(23, 0 + GameState.cursorRow);
                GameState.widgets[2].x = GameState.drawX;
                GameState.widgets[2].y = GameState.drawY;
                GameState.widgets[2].update(GameState.animTick);
            } else if (GameState.widgets[2].phase == 0) {
                GameState.widgets[2].setAnimation(Sprite.START, 1);
                GameState.widgets[2].setAnimation(1, -1);
            }
            int i = GameHelper.pollInputAction();
            if (i != -1) {
                if (i == -2 || GameState.paletteData[i] != -1) {
                    exitToMenu();
                    return;
                }
            } else if (GameState.needsLayout) {
                ScreenRenderer.refreshPanel();
                GameState.widgets[12].setAnimation(2, 1);
            }
            return;
        }
        if (!GameState.musicPlaying) {
            return;
        }
        if (GameState.queueSelected == -2) {
            GameState.currentStage = 15;
            GameState.showHint = true;
            GameState.keyCode = GameState.gameMode;
            GameState.actionParam = 11;
            GameState.notifyFlag = true;
            GameState.canDraw = true;
            return;
        }
        // The choice is stored as a byte at 5 + selectedLevel before the level is loaded.
        GameState.flagBytes[5 + GameState.selectedLevel] = (byte) GameState.queueSelected;
        GameState.iconX = GameState.queueSelected;
        GameState.saveRecord("pso", GameState.flagBytes);
        SolitaireHelper.selectLevel(GameState.textChunks[GameState.selectedLevel][GameState.iconX]);
        if (GameState.locationCosts[GameState.selectedLevel] <= GameState.coinsSpent) {
            GameState.currentStage = 39;
            GameState.showHint = true;
            GameState.keyCode = GameState.gameMode;
            GameState.actionParam = 11;
            GameState.notifyFlag = true;
            GameState.canDraw = true;
            return;
        }
        ScreenRenderer.showDialog(GameState.getString2(349 + GameState.selectedLevel), true, 39, false, false, 6, false, false);
        GameState.coinsSpent += GameState.locationCosts[GameState.selectedLevel];
    }

    /**
     * Replaces the text of a menu line that drawEntry filled, as the set-ups of screens 13, 24, 34,
     * 44, 52, 54 and 56 do to reword or reorder their lines (SolitaireHelper.setTextLine sets the
     * value shown after it).
     */
    public static final void setLineText(int line, String text) {
        if (GameState.lineBuffers[line] != null) {
            GameState.lineBuffers[line].setLength(0);
            GameState.lineBuffers[line].append(text);
        }
    }

    /**
     * Sets up the lines of a menu: texts textId, textId+1, ... (a space each when textId is -1),
     * shown by the given panel and layout values, the selected line in palette 1 and the others
     * in palette 0 (GameState.startTransition holds the rest).
     */
    public static final void drawEntry(int textId, int panel, int top, int height, int column, int lines, boolean free) {
        GameState.startTransition(textId, panel, top, height, column, lines, free, 1, 0);
    }

    /**
     * Update of the yes/no dialog (mode 33): while its menu takes input, a pick (anything but -1
     * or -2) is answered by handleMenuAction and the menu is closed.
     */
    public static final void updateGameOver() {
        if (GameState.fireKeyDown) {
            switch (GameHelper.pollInputAction()) {
                case -2:
                case -1:
                    break;
                default:
                    handleMenuAction();
                    exitToMenu();
                    break;
            }
        }
    }

    public static final void handleMenuAction() {
        if (GameState.queueSelected == 0) {
            switch (GameState.lastState) {
                case 0:
                    // A daily-mode exit marks the level's save byte (448 in unlock mode, else 449
                    // + page) and drops the script before saving. Any other exit keeps the game
                    // with saveGame.
                    if (GameState.entryChanged) {
                        if (GameState.entryVisible) {
                            GameState.flagBytes[448] = 1;
                        } else {
                            GameState.flagBytes[449 + GameState.cursor] = 1;
                        }
                        GameState.entryData = null;
                        GameState.entries = null;
                        if (GameState.currentPage != -1) {
                            GameState.releaseOwner(GameState.currentPage);
                            GameState.clearSlot(GameState.currentPage);
                        }
                        GameState.saveRecord("pso", GameState.flagBytes);
                    } else {
                        saveGame();
                    }
                    resetGame();
                    break;

                case 1:
                case 4:
                case 5:
                    GameState.recordPlayStats(false);
                    GameState.saveRecord("pso", GameState.flagBytes);
                    resetGame();
                    GameState.keyCode = GameState.gameMode;
                    GameState.actionParam = 32;
                    GameState.notifyFlag = true;
                    GameState.canDraw = true;
                    return;

                case 6:
                    if (GameState.entryChanged) {
                        if (GameState.entryVisible) {
                            GameState.flagBytes[448] = 1;
                        } else {
                            GameState.flagBytes[449 + GameState.cursor] = 1;
                        }
                        GameState.entryData = null;
                        GameState.entries = null;
                        if (GameState.currentPage != -1) {
                            GameState.releaseOwner(GameState.currentPage);
                            GameState.clearSlot(GameState.currentPage);
                        }
                        GameState.saveRecord("pso", GameState.flagBytes);
                        resetGame();
                        GameState.currentStage = 13;
                        GameState.showHint = true;
                        GameState.keyCode = GameState.gameMode;
                        GameState.actionParam = 11;
                        GameState.notifyFlag = true;
                        GameState.canDraw = true;
                        return;
                    }
                    GameHelper.showScreen(7, 0);
                    return;

                case 7:
                    GameState.bonusMode = true;
                    saveGame();
                    resetGame();
                    GameState.bonusMode = false;
                    GameState.currentStage = 13;
                    GameState.showHint = true;
                    GameState.keyCode = GameState.gameMode;
                    GameState.actionParam = 11;
                    GameState.notifyFlag = true;
                    GameState.canDraw = true;
                    return;

                case 8:
                    if (GameState.entryChanged) {
                        if (GameState.entryVisible) {
                            GameState.flagBytes[448] = 1;
                        } else {
                            GameState.flagBytes[449 + GameState.cursor] = 1;
                        }
                        GameState.entryData = null;
                        GameState.entries = null;
                        // Left from a tutorial page: its page must not open again over the game list.
                        GameState.resetQueue();
                        if (GameState.currentPage != -1) {
                            GameState.releaseOwner(GameState.currentPage);
                            GameState.clearSlot(GameState.currentPage);
                        }
                    } else {
                        GameState.recordPlayStats(false);
                    }
                    GameState.saveRecord("pso", GameState.flagBytes);
                    resetGame();
                    GameState.currentStage = 19;
                    GameState.showHint = true;
                    GameState.keyCode = GameState.gameMode;
                    GameState.actionParam = 11;
                    GameState.notifyFlag = true;
                    GameState.canDraw = true;
                    return;

                case 9:
                    if (GameState.entryChanged) {
                        if (GameState.entryVisible) {
                            GameState.flagBytes[448] = 1;
                        } else {
                            GameState.flagBytes[449 + GameState.cursor] = 1;
                        }
                        GameState.entryData = null;
                        GameState.entries = null;
                        if (GameState.currentPage != -1) {
                            GameState.releaseOwner(GameState.currentPage);
                            GameState.clearSlot(GameState.currentPage);
                        }
                        GameState.saveRecord("pso", GameState.flagBytes);
                        resetGame();
                        GameState.entryChanged = false;
                        GameState.currentStage = 15;
                        GameState.showHint = true;
                        GameState.keyCode = GameState.gameMode;
                        GameState.actionParam = 11;
                        GameState.notifyFlag = true;
                        GameState.canDraw = true;
                        return;
                    }
                    GameState.resumeScreen = 15;
                    GameState.restartPending = true;
                    GameState.keyCode = GameState.gameMode;
                    GameState.actionParam = 32;
                    GameState.notifyFlag = true;
                    return;

                case 10:
                    if (GameState.endFlag) {
                        GameState.currentStage = 34;
                        GameState.showHint = true;
                        GameState.keyCode = GameState.gameMode;
                        GameState.actionParam = 11;
                        GameState.notifyFlag = true;
                        GameState.canDraw = true;
                        return;
                    }
                    GameState.restartPending = true;
                    GameState.keyCode = GameState.gameMode;
                    GameState.actionParam = 32;
                    GameState.notifyFlag = true;
                    return;

                case 11:
                    if (GameState.entryChanged) {
                        // Left from a tutorial page of a career game: its page must not open again
                        // over the games of the place.
                        GameState.resetQueue();
                    }
                    GameState.currentStage = 17;
                    GameState.showHint = true;
                    GameState.keyCode = GameState.gameMode;
                    GameState.actionParam = 11;
                    GameState.notifyFlag = true;
                    GameState.canDraw = true;
                    return;

                case 12:
                    if (GameState.flagBytes[448] == 0) {
                        ScreenRenderer.loadLevel(17);
                        GameState.keyCode = GameState.gameMode;
                        GameState.actionParam = 38;
                        GameState.notifyFlag = true;
                        GameState.canDraw = true;
                        return;
                    }
                    ScreenRenderer.loadLevel(GameState.cursor);
                    GameState.keyCode = GameState.gameMode;
                    GameState.actionParam = 32;
                    GameState.notifyFlag = true;
                    GameState.canDraw = true;
                    return;

                case 13: {
                    if (GameState.entryVisible) {
                        GameState.flagBytes[448] = 1;
                    } else {
                        GameState.flagBytes[449 + GameState.cursor] = 1;
                    }
                    GameState.entryData = null;
                    GameState.entries = null;
                    if (GameState.currentPage != -1) {
                        GameState.releaseOwner(GameState.currentPage);
                        GameState.clearSlot(GameState.currentPage);
                    }
                    GameState.saveRecord("pso", GameState.flagBytes);
                    resetGame();
                    GameState.entryChanged = false;
                    int addr2 = GameState.bonusState != 0 ? 32 : 27;
                    GameState.keyCode = GameState.gameMode;
                    GameState.actionParam = addr2;
                    GameState.notifyFlag = true;
                    GameState.canDraw = true;
                    return;
                }

                case 14:
                    if (GameState.entryVisible) {
                        GameState.flagBytes[448] = 1;
                    } else {
                        GameState.flagBytes[449 + GameState.cursor] = 1;
                    }
                    GameState.entryData = null;
                    GameState.entries = null;
                    // Left from a tutorial page: its page must not open again over the list.
                    GameState.resetQueue();
                    if (GameState.currentPage != -1) {
                        GameState.releaseOwner(GameState.currentPage);
                        GameState.clearSlot(GameState.currentPage);
                    }
                    resetGame();
                    GameState.entryChanged = false;
                    GameState.currentStage = 34;
                    GameState.showHint = true;
                    GameState.keyCode = GameState.gameMode;
                    GameState.actionParam = 11;
                    GameState.notifyFlag = true;
                    GameState.canDraw = true;
                    return;

                case 16:
                    // Bytes 1 and 2 are cleared together, and only when both are set, so no save
                    // is written otherwise.
                    if (GameState.flagBytes[1] != 0 && GameState.flagBytes[2] != 0) {
                        GameState.flagBytes[1] = 0;
                        GameState.flagBytes[2] = 0;
                        GameState.saveRecord("pso", GameState.flagBytes);
                    }
                    ScreenRenderer.changeScreen(12);
                    return;

                case 17:
                    break;

                // Clears saved progress and deletes every record store listed here before showing
                // text 123.
                case 20:
                    GameHelper.resetProgress();
                    ScreenRenderer.deleteRecord("dr");
                    ScreenRenderer.deleteRecord("drtd");
                    GameHelper.ensureDiaryRecord();
                    SolitaireHelper.resetKeys();
                    ScreenRenderer.deleteRecord("pso3fpsg");
                    ScreenRenderer.deleteRecord("pso3fqply");
                    ScreenRenderer.deleteRecord("pso3wtsg");
                    GameHelper.showMessage(GameState.getString2(123), 20, true, true, -1);
                    return;

                case 21:
                    if (GameState.bonusState == 0) {
                        GameState.seedBytes = new byte[6];
                        GameState.recountCompletedItems();
                    }
                    GameState.dealMode = 2;
                    SolitaireHelper.selectLevel(GameState.cursor);
                    GameState.currentStage = 39;
                    GameState.showHint = true;
                    GameState.keyCode = GameState.gameMode;
                    GameState.actionParam = 11;
                    GameState.notifyFlag = true;
                    GameState.canDraw = true;
                    return;

                default:
                    return;
            }
            // Only commands 0 and 17 reach this point, and both go to state 23.
            GameState.keyCode = GameState.gameMode;
            GameState.actionParam = 23;
            GameState.notifyFlag = true;
            GameState.canDraw = true;
        } else if (GameState.queueSelected == 1) {
            switch (GameState.lastState) {
                // With bonusState other than 0, this deletes the save and then falls through to the
                // plain wait below.
                case 21: {
                    if (GameState.bonusState != 0) {
                        GameState.recordPlayStats(false);
                        GameState.saveRecord("pso", GameState.flagBytes);
                    }
                    String dbName;
                    if (GameState.bonusState == 0) {
                        GameState.seedBytes = new byte[6];
                        GameState.recountCompletedItems();
                        dbName = "pso3wtsg";
                    } else {
                        dbName = GameState.bonusState == 1 ? "pso3fpsg" : "pso3fqply";
                    }
                    ScreenRenderer.deleteRecord(dbName);
                    if (GameState.bonusState == 0) {
                        GameHelper.saveDiaryEntry(GameState.cursor, false);
                        GameState.pendingLoad = true;
                        SolitaireHelper.loadSave(GameState.bonusState, false);
                        GameState.currentStage = 18;
                        GameState.showHint = true;
                        GameState.keyCode = GameState.gameMode;
                        GameState.actionParam = 11;
                        GameState.notifyFlag = true;
                        GameState.canDraw = true;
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
                    // The flag passed to recordPlayStats is whether mode is 62.
                    GameState.recordPlayStats(GameState.currentScreen == 62);
                    GameState.saveRecord("pso", GameState.flagBytes);
                    resetGame();
                    GameState.currentStage = 19;
                    GameState.showHint = true;
                    GameState.keyCode = GameState.gameMode;
                    GameState.actionParam = 11;
                    GameState.notifyFlag = true;
                    GameState.canDraw = true;
                    return;

                case 7:
                    if (GameState.bonusState == 0) {
                        GameState.resumeScreen = 13;
                        GameState.restartPending = true;
                        GameState.keyCode = GameState.gameMode;
                        GameState.actionParam = 32;
                        GameState.notifyFlag = true;
                        return;
                    }
                    GameState.recordPlayStats(false);
                    GameState.saveRecord("pso", GameState.flagBytes);
                    resetGame();
                    GameState.currentStage = 13;
                    GameState.showHint = true;
                    GameState.keyCode = GameState.gameMode;
                    GameState.actionParam = 11;
                    GameState.notifyFlag = true;
                    GameState.canDraw = true;
                    return;

                case 12: {
                    GameState.flagBytes[449 + GameState.cursor] = 1;
                    GameState.saveRecord("pso", GameState.flagBytes);
                    GameState.entryChanged = false;
                    int addr1 = GameState.bonusState != 0 ? 32 : 27;
                    GameState.keyCode = GameState.gameMode;
                    GameState.actionParam = addr1;
                    GameState.notifyFlag = true;
                    GameState.canDraw = true;
                    return;
                }

                case 16:
                    GameState.flagBytes[1] = 1;
                    GameState.flagBytes[2] = 1;
                    GameState.saveRecord("pso", GameState.flagBytes);
                    ScreenRenderer.changeScreen(12);
                    return;

                default:
                    break;
            }
            // keyCode is read before it is overwritten, so the menu returns to the state it came
            // from.
            int addr = GameState.keyCode;
            GameState.keyCode = GameState.gameMode;
            GameState.actionParam = addr;
            GameState.notifyFlag = true;
            GameState.canDraw = true;
        }
    }

    /**
     * Page-9 input and animation phases. lastHitId 0-7 are the dealtRows piles, 8-15 the
     * columns (board[lastHitId - 8]), 16 the stock and 17 the waste. hitAreas uses the
     * same numbers with four shorts each, so the stock's x is at index 65 and the waste's at 69.
     */
    public static void handleTouchAction() {
        switch (GameState.currentScreen) {
            case 62:
            case 63:
                GameHelper.updateState();
                break;

            case 64:
                // The keys move the cursor (currentItem) over the places: piles 0-2, 3-4 and 5-7
                // in three rows, columns 8-11 and 12-15 in two, the stock 16 and the waste 17.
                // Fire makes the place under the cursor the touched one (lastHitId).
                if (tryAutoMove(3, 3)) {
                    if (GameState.currentItem >= 12 && GameState.currentItem < 16) {
                        if (GameState.currentLevel == -1) {
                            GameState.currentItem -= 4;
                        } else {
                            GameState.currentItem = 2;
                        }
                    } else if (GameState.currentItem < 8) {
                        if (GameState.currentItem != 0 && GameState.currentItem != 3 && GameState.currentItem != 5) {
                            --GameState.currentItem;
                        } else {
                            GameState.currentItem = 8;
                        }
                    } else if (GameState.currentItem == 16) {
                        // Back to the column the cursor came from.
                        GameState.currentItem = GameState.stockReturnItem;
                    } else if (GameState.currentItem == 17) {
                        if (GameState.currentLevel != -1 && GameState.currentLevel == 17) {
                            GameState.currentItem = 2;
                        } else {
                            GameState.currentItem = GameState.stockReturnItem;
                        }
                    }
                } else if (tryAutoMove(4, 3)) {
                    if (GameState.currentItem >= 8 && GameState.currentItem < 12) {
                        if (GameState.currentLevel == -1) {
                            GameState.currentItem += 4;
                        } else {
                            GameState.currentItem = 0;
                        }
                    } else if (GameState.currentItem < 8) {
                        if (GameState.currentItem != 2 && GameState.currentItem != 4 && GameState.currentItem != 7) {
                            ++GameState.currentItem;
                        } else {
                            GameState.currentItem = 12;
                        }
                    } else if (GameState.currentItem >= 12 && GameState.currentItem < 16) {
                        GameState.stockReturnItem = GameState.currentItem;
                        GameState.currentItem = 16;
                    }
                } else if (tryAutoMove(1, 3)) {
                    if (GameState.currentItem == 8) {
                        GameState.currentItem = 11;
                    } else if (GameState.currentItem == 12) {
                        GameState.currentItem = 15;
                    } else if (GameState.currentItem >= 8 && GameState.currentItem < 16) {
                        --GameState.currentItem;
                    } else if (GameState.currentItem == 17) {
                        GameState.currentItem = 16;
                    } else if (GameState.currentItem < 8) {
                        if (GameState.currentItem == 3) {
                            GameState.currentItem = 0;
                        } else if (GameState.currentItem == 6) {
                            GameState.currentItem = 1;
                        } else if (GameState.currentItem == 4) {
                            GameState.currentItem = 2;
                        } else if (GameState.currentItem == 5) {
                            GameState.currentItem = 3;
                        } else if (GameState.currentItem == 7) {
                            GameState.currentItem = 4;
                        }
                    }
                } else if (tryAutoMove(2, 3)) {
                    if (GameState.currentItem == 11) {
                        GameState.currentItem = 8;
                    } else if (GameState.currentItem == 15) {
                        GameState.currentItem = 12;
                    } else if (GameState.currentItem >= 8 && GameState.currentItem < 16) {
                        ++GameState.currentItem;
                    } else if (GameState.currentItem == 16 && GameState.shuffleKeys[0] != -1) {
                        GameState.currentItem = 17;
                    } else if (GameState.currentItem < 8) {
                        if (GameState.currentItem == 0) {
                            GameState.currentItem = 3;
                        } else if (GameState.currentItem == 1) {
                            GameState.currentItem = 6;
                        } else if (GameState.currentItem == 2) {
                            GameState.currentItem = 4;
                        } else if (GameState.currentItem == 3) {
                            GameState.currentItem = 5;
                        } else if (GameState.currentItem == 4) {
                            GameState.currentItem = 7;
                        }
                    }
                } else if (tryAutoMove(5, 3)) {
                    GameState.skipMenuDraw = true;
                    GameState.lastHitId = GameState.currentItem;
                } else {
                    // A queued move or undo step takes the whole frame.
                    if (SolitaireHelper.processMoveCommand()) {
                        if (GameState.gridReady) {
                            ScreenRenderer.drawItemAt(GameState.rowGap, 53, GameState.rowGap);
                            ScreenRenderer.drawItemAt(GameState.colSpan, 53, GameState.colSpan);
                        }
                        return;
                    }
                    // Undo (soft key or '#'), never in daily mode.
                    if (!GameState.entryChanged && GameHelper.isTutorialStep(1)) {
                        tryConsumeTurn(false);
                        return;
                    }
                    // A hint request (soft key or '*') within 200 ms of dialogTime is ignored.
                    if (GameHelper.isTutorialStep(2) && System.currentTimeMillis() - GameState.dialogTime >= 200L) {
                        if (hasAvailableMove() && GameHelper.tryConsumeCredit()) {
                            GameHelper.beginPause();
                        } else {
                            GameState.send(13, 0);
                            GameState.widgets[12].setAnimation(4, 1);
                        }
                    }
                }
                GameState.noRepeat = true;
                if (GameState.isPointerDrag() && GameState.lastHitId != -1 && GameState.lastX == -1) {
                    if (GameState.lastHitId >= 8 && GameState.lastHitId < 16) {
                        GameState.currentLevel = GameState.lastHitId;
                        GameState.lastY = GameState.lastHitId - 8;
                        // Columns are played from board[i][0] only. That cell is emptied while the
                        // card is carried, and phase 67 restores it if the card goes back.
                        GameState.lastX = GameState.board[GameState.lastY][0];
                        GameState.board[GameState.lastY][0] = -1;
                        GameState.menuState = -1;
                        GameState.hintShown = false;
                        GameState.send(3, 0);
                        return;
                    }
                    if (GameState.lastHitId == 17 && GameState.shuffleKeys[0] != -1) {
                        GameState.currentLevel = GameState.lastY = GameState.lastHitId;
                        int top = GameHelper.countCards(GameState.shuffleKeys) - 1;
                        short card = GameState.shuffleKeys[top];
                        GameState.shuffleKeys[top] = -1;
                        GameState.lastX = card;
                        GameState.menuState = -1;
                        GameState.hintShown = false;
                        GameState.send(3, 0);
                        return;
                    }
                    GameHelper.placeSlot(GameState.lastHitId);
                    return;
                }
                // On release, the first other pile under the carried card (isCardHit) becomes the
                // target. The card lands there only if isSequentialCard accepts it; otherwise
                // phase 75 sends it back.
                if (GameState.isAreaActive() && GameState.lastX != -1 && GameState.currentLevel != -1) {
                    int index = -1;
                    for (int i = 0; i < 8; i++) {
                        if (i == GameState.currentLevel) {
                            continue;
                        }
                        ScreenRenderer.drawCell(i, 53, i);
                        if (GameHelper.isCardHit(GameState.currentLevel, i)) {
                            GameHelper.setScrollPosition2(i, 53, i);
                            index = i;
                            break;
                        }
                        GameHelper.setScrollPosition2(i, 53, i);
                    }

                    GameState.foundSlot = index;
                    if (index != -1 && isSequentialCard(GameState.lastX, GameState.peek(GameState.dealtRows[GameState.foundSlot]))) {
                        short[] pile = GameState.dealtRows[GameState.foundSlot];
                        pile[GameHelper.countCards(pile)] = (short) GameState.lastX;
                        GameState.soundState++;
                        GameState.widgets[12].setAnimation(2, 1);
                        GameHelper.onCardPlaced(3, GameState.lastX);
                        GameState.lastX = -1;
                        GameHelper.placeSlot(GameState.currentLevel);
                        new StringBuffer().append("Add card to suit. Drag stack index = ").append(GameState.currentLevel);
                        // A card taken from a column leaves the column empty, so phase 78 refills
                        // it. A card from the waste ends the move here.
                        if (GameState.currentLevel != 17) {
                            GameState.sendCommand(-124, GameState.foundSlot, 0, GameState.currentLevel - 8, 8, -1, false);
                            GameState.currentLevel = GameState.lastY;
                            GameState.focusCol = 78;
                            return;
                        }
                        GameState.sendCommand(-114, GameState.foundSlot, 0, 17, 0, -1, false);
                        GameState.currentLevel = -1;
                        GameState.foundSlot = -1;
                        GameState.lastY = -1;
                        chooseNextState();
                        return;
                    }
                    GameState.focusCol = 75;
                }
                if (GameState.lastHitId != -1 && GameState.lastX == -1 && (GameState.isPointerDown() || tryAutoMove(5, 3))) {
                    GameState.hintShown = false;
                    // A double tap (or a second fire) on a column or the waste goes straight to phase 71.
                    if (GameState.lastHitId >= 8 && GameState.lastHitId < 16 && GameState.findSlot(GameState.board[GameState.lastHitId - 8])) {
                        int tapped = GameState.lastHitId;
                        System.out.println("yes rect double clicked");
                        if (GameState.selectItem(tapped, true) || GameHelper.isDoubleTap(5)) {
                            GameState.currentLevel = GameState.lastHitId - 8;
                            GameState.focusCol = 71;
                            return;
                        }
                    }
                    if (GameState.currentLevel == -1) {
                        if (GameState.lastHitId < 8) {
                            return;
                        }
                        if (GameState.lastHitId >= 8 && GameState.lastHitId < 16) {
                            GameState.menuState = GameState.currentLevel = GameState.lastHitId - 8;
                        }
                    } else if (GameState.lastHitId < 8) {
                        GameState.foundSlot = GameState.lastHitId;
                        GameState.focusCol = 71;
                    } else if (GameState.lastHitId < 16) {
                        GameState.menuState = GameState.currentLevel = GameState.lastHitId - 8;
                    }
                    if (GameState.lastHitId == 17) {
                        if (GameState.findSlot(GameState.shuffleKeys)) {
                            int tapped = GameState.lastHitId;
                            System.out.println("yes rect double clicked");
                            if (GameState.selectItem(tapped, true) || GameHelper.isDoubleTap(5)) {
                                GameState.currentLevel = GameState.lastHitId;
                                GameState.focusCol = 71;
                                return;
                            }
                        }
                        GameState.menuState = GameState.currentLevel = GameState.lastHitId;
                    }
                }
                // A stock tap moves the top card, with bit 0x80 set, to the waste through phase
                // 77. An empty stock is refilled from the waste at most twice, counted by
                // drawCount, and each refill logs -115 through queueCardMove.
                if ((GameState.hitTestFrame(GameState.hitAreas, 16) || GameState.isKeyJustPressed(5) && GameState.lastHitId == 16) && GameState.lastX == -1) {
                    GameState.moveStreak = 0;
                    GameState.roundTick++;
                    if (GameState.boardState[0] != -1) {
                        int top = GameHelper.countCards(GameState.boardState) - 1;
                        short card = GameState.boardState[top];
                        GameState.boardState[top] = -1;
                        GameState.lastX = (short) (card | 0x80);
                        GameState.startCardTween(GameState.getSpriteX(16), GameState.getSpriteY(16), GameState.getSpriteX(17), GameState.getSpriteY(17), GameState.lastX, true, 6, 0);
                        GameState.sendCommand(-121, 17, 0, 16, 0, 1, true);
                        GameState.noRepeat = false;
                        GameState.focusCol = 77;
                    } else if (GameState.drawCount < 2) {
                        GameState.drawCount++;
                        GameHelper.shuffleInto(GameState.boardState, GameState.shuffleKeys, false);
                        queueCardMove(-115);
                    }
                    // statsEnabled is off only for this one onCardPlaced call.
                    GameState.statsEnabled = false;
                    GameHelper.onCardPlaced(-1, -1);
                    GameState.statsEnabled = true;
                    GameState.currentLevel = -1;
                    GameState.menuState = -1;
                    return;
                }
                break;

            case 67:
                GameState.noRepeat = false;
                if (GameState.stepCardTween(0)) {
                    // In phase 67, currentLevel is a position number 8-15, hence the - 8.
                    new StringBuffer().append("Add card to stack #").append(GameState.currentLevel - 8);
                    GameState.board[GameState.currentLevel - 8][0] = (short) GameState.lastX;
                    GameState.currentLevel = -1;
                    GameState.lastX = -1;
                    GameState.lastY = -1;
                    GameState.send(2, 0);
                    GameState.noRepeat = true;
                    chooseNextState();
                    return;
                }
                break;

            case 71:
                // In phase 71, currentLevel is a column index 0-7, or 17 for the waste, so
                // positions are read at currentLevel + 8.
                if (GameState.currentLevel != 17) {
                    if (!isSequentialCard(GameState.board[GameState.currentLevel][0], GameState.peek(GameState.dealtRows[GameState.foundSlot]))) {
                        GameState.focusCol = 64;
                        return;
                    }
                    int fromX = GameState.getSpriteX(GameState.currentLevel + 8);
                    int fromY = GameState.getSpriteY(GameState.currentLevel + 8);
                    GameState.lastX = GameState.board[GameState.currentLevel][0];
                    GameState.board[GameState.currentLevel][0] = -1;
                    GameState.menuState = -1;
                    GameState.pileMoveActive = true;
                    GameState.startCardTween(fromX, fromY, GameState.getSpriteX(GameState.foundSlot), GameState.getSpriteY(GameState.foundSlot), GameState.lastX, false, 6, 0);
                    GameState.sendCommand(-124, GameState.foundSlot, 0, GameState.currentLevel, 8, -1, false);
                    GameState.focusCol = 72;
                    return;
                }
                if (GameState.shuffleKeys[0] != -1) {
                    if (!isSequentialCard(GameState.peek(GameState.shuffleKeys), GameState.peek(GameState.dealtRows[GameState.foundSlot]))) {
                        GameState.focusCol = 64;
                        return;
                    }
                    int fromX = GameState.getSpriteX(GameState.currentLevel);
                    int fromY = GameState.getSpriteY(GameState.currentLevel);
                    int top = GameHelper.countCards(GameState.shuffleKeys) - 1;
                    short card = GameState.shuffleKeys[top];
                    GameState.shuffleKeys[top] = -1;
                    GameState.lastX = card;
                    GameState.pileMoveActive = false;
                    GameState.menuState = -1;
                    GameState.startCardTween(fromX, fromY, GameState.getSpriteX(GameState.foundSlot), GameState.getSpriteY(GameState.foundSlot), GameState.lastX, false, 6, 0);
                    GameState.sendCommand(-114, GameState.foundSlot, 0, 17, 0, -1, false);
                    GameState.focusCol = 72;
                    return;
                }
                break;

            case 72:
                GameState.noRepeat = false;
                if (GameState.stepCardTween(0)) {
                    short[] pile = GameState.dealtRows[GameState.foundSlot];
                    pile[GameHelper.countCards(pile)] = (short) GameState.lastX;
                    GameState.soundState++;
                    GameHelper.onCardPlaced(3, GameState.lastX);
                    GameState.lastX = -1;
                    GameState.lastY = -1;
                    GameState.send(5, 0);
                    ScreenRenderer.drawItemAt(GameState.foundSlot, 53, GameState.foundSlot);
                    // pileMoveActive marks a card that came from a column, and that column now
                    // needs refilling in phase 78.
                    if (GameState.pileMoveActive) {
                        GameState.focusCol = 78;
                        return;
                    }
                    GameState.currentLevel = -1;
                    GameState.menuState = -1;
                    chooseNextState();
                    GameState.noRepeat = true;
                    return;
                }
                break;

            case 74:
                if (GameState.stepCardTween(0)) {
                    GameState.shuffleKeys[GameHelper.countCards(GameState.shuffleKeys)] = (short) GameState.lastX;
                    GameState.send(2, 0);
                    GameState.lastX = -1;
                    GameState.currentLevel = -1;
                    GameState.lastY = -1;
                    GameState.focusCol = 64;
                    return;
                }
                break;

            case 75: {
                new StringBuffer().append("try return card. card index = ").append(GameState.currentLevel);
                int fromX = GameState.getSpriteX(GameState.currentLevel);
                int fromY = GameState.getSpriteY(GameState.currentLevel);
                GameHelper.placeSlot(GameState.currentLevel);
                int toX = GameState.getSpriteX(GameState.currentLevel);
                int toY = GameState.getSpriteY(GameState.currentLevel);
                GameState.startCardTween(fromX, fromY, toX, toY, GameState.lastX, false, 6, 0);
                // Position 17 sends the card back to the waste through phase 74; any other sends
                // it to its column through phase 67.
                if (GameState.currentLevel == 17) {
                    GameState.focusCol = 74;
                    return;
                }
                GameState.focusCol = 67;
                return;
            }

            case 77:
                if (GameState.stepCardTween(0)) {
                    GameState.shuffleKeys[GameHelper.countCards(GameState.shuffleKeys)] = (short) GameState.lastX;
                    GameState.send(2, 0);
                    ScreenRenderer.drawItemAt(16, 53, 16);
                    GameState.lastX = -1;
                    GameState.lastY = -1;
                    GameState.noRepeat = true;
                    chooseNextState();
                    return;
                }
                break;

            case 78:
                // Turns the column index into its position number 8-15. The refill comes from the
                // waste first, then the stock, and each refill logs -128 in the move ring.
                GameState.currentLevel += 8;
                if (GameState.shuffleKeys[0] != -1) {
                    int fromX = GameState.getSpriteX(17);
                    int fromY = GameState.getSpriteY(17);
                    int toX = GameState.getSpriteX(GameState.currentLevel);
                    int toY = GameState.getSpriteY(GameState.currentLevel);
                    int top = GameHelper.countCards(GameState.shuffleKeys) - 1;
                    short card = GameState.shuffleKeys[top];
                    GameState.shuffleKeys[top] = -1;
                    GameState.startCardTween(fromX, fromY, toX, toY, GameState.lastX = (short) (card | 0x80), false, 6, 0);
                    GameState.send(3, 0);
                    GameState.rowStartX[GameState.rowSlot++ % 2000] = -128;
                    GameState.sendCommand(-112, GameState.currentLevel - 8, 8, 17, 0, 1, false);
                    GameState.lastY = GameState.currentLevel;
                    GameState.focusCol = 67;
                    return;
                }
                if (GameState.boardState[0] != -1) {
                    GameState.roundTick++;
                    int fromX = GameState.getSpriteX(16);
                    int fromY = GameState.getSpriteY(16);
                    int toX = GameState.getSpriteX(GameState.currentLevel);
                    int toY = GameState.getSpriteY(GameState.currentLevel);
                    int top = GameHelper.countCards(GameState.boardState) - 1;
                    short card = GameState.boardState[top];
                    GameState.boardState[top] = -1;
                    GameState.startCardTween(fromX, fromY, toX, toY, GameState.lastX = (short) (card | 0x80), true, 6, 0);
                    GameState.send(6, 0);
                    GameState.rowStartX[GameState.rowSlot++ % 2000] = -128;
                    GameState.sendCommand(-120, GameState.currentLevel - 8, 8, 16, 0, 1, true);
                    GameState.focusCol = 67;
                    return;
                }
                // With nothing left to refill from, the column stays empty.
                GameState.noRepeat = true;
                clearSelection();
                chooseNextState();
                return;

            default:
                break;
        }
    }

    /**
     * Turn loop for page 14. The player and the computer place cards in turn, and cells listed in
     * undoData change sides after each move.
     */
    public static void handleAiTurn() {
        switch (GameState.currentScreen) {
            case 62:
            case 63:
            case 82:
                GameHelper.updateState();
                break;

            case 64:
                // With autoFinish set and no move available, the turn passes straight to phase 76.
                if (GameState.autoFinish && !ScreenRenderer.hasAnyMove()) {
                    GameState.autoFinish = false;
                    GameState.focusCol = 76;
                    return;
                }
                moveGridCursor();
                if (GameState.lastHitId != -1 && (GameState.isPointerDown() || GameState.isKeyJustPressed(5))) {
                    GameState.cellX = GameState.lastHitId % 6;
                    GameState.cellY = GameState.lastHitId / 6;
                    GameState.recordCaptures = true;
                    // A successful canPlace is counted for the player at once. The card is
                    // then shown through a placeholder and animation in phase 75, and phase 76
                    // answers after that.
                    if (ScreenRenderer.canPlace(GameState.cellX, GameState.cellY)) {
                        GameState.statBestStreak++;
                        GameState.lastMoveX = GameState.cellX;
                        GameState.lastMoveY = GameState.cellY;
                        GameState.moveStarted = true;
                        GameState.turnOwner = 1;
                        GameState.focusCol = 75;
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
                        GameState.widgets[10].setAnimation(Sprite.START, 1);
                        GameState.widgets[10].setAnimation(2, 1);
                    } else {
                        marker = 0;
                        GameState.widgets[9].setAnimation(Sprite.START, 1);
                        GameState.widgets[9].setAnimation(1, 1);
                    }
                    GameState.board[GameState.lastMoveX][GameState.lastMoveY] = (short) marker;
                    GameState.savedReturnPhase = GameState.returnPhase;
                    GameState.returnPhase = 75;
                    GameState.savedTurnOwner = GameState.turnOwner;
                    GameState.send(4, 0);
                    GameState.focusCol = 87;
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
                while (GameState.captureCount > 0) {
                    byte y = GameState.undoData[--GameState.captureCount];
                    byte x = GameState.undoData[--GameState.captureCount];
                    if (GameState.board[x][y] == GameState.sourceLength) {
                        GameState.board[x][y] = 0;
                        GameState.statBestStreak--;
                        GameState.statsLeft++;
                        toAi = true;
                        continue;
                    }
                    if (GameState.board[x][y] == GameState.playerLives) {
                        // flipped counts only cells turned to the player's side, and stats are
                        // updated only when it is above zero.
                        flipped++;
                        GameState.board[x][y] = 1;
                        GameState.statBestStreak++;
                        GameState.statsLeft--;
                        toPlayer = true;
                    }
                }
                GameState.flippedCount = flipped;
                if (flipped > 0) {
                    GameHelper.onCardPlaced(-1, -1);
                }
                if (toAi) {
                    GameState.widgets[9].setAnimation(Sprite.START, 1);
                    GameState.widgets[9].setAnimation(1, 1);
                }
                if (toPlayer) {
                    GameState.widgets[10].setAnimation(Sprite.START, 1);
                    GameState.widgets[10].setAnimation(2, 1);
                }
                GameState.send(4, 0);
                GameState.focusCol = 87;
                return;
            }

            case 76: {
                GameState.autoFinish = true;
                // The computer waits until animTick has added up to 500 ms before moving.
                // autoFinish is set on every call, so phase 64 checks for a stuck player on its
                // next pass.
                if (GameState.aiDelay < 500) {
                    GameState.aiDelay += GameState.animTick;
                    return;
                }
                GameState.aiDelay = 0;
                // maxScore starts at 0, so a legal move whose rating plus cell weight is not above
                // 0 is never picked.
                int maxScore = 0;
                int bestX = -1;
                int bestY = -1;
                GameState.recordCaptures = true;
                for (int row = 0; row < 6; row++) {
                    for (int col = 0; col < 6; col++) {
                        GameState.statsWidth = 0;
                        if (ScreenRenderer.tryPlace(col, row)) {
                            new StringBuffer().append("We can set red card at X = ").append(col).append("; Y = ").append(row);
                            new StringBuffer().append("Current raiting = ").append(maxScore);
                            GameState.statsWidth += GameState.aiWeights[col][row];
                            new StringBuffer().append("AI_score = ").append(GameState.statsWidth);
                            if (GameState.statsWidth > maxScore) {
                                maxScore = GameState.statsWidth;
                                bestX = col;
                                bestY = row;
                            }
                            // Each trial fills undoData, so it is emptied after every trial to
                            // keep results from adding up. The chosen move is tried again below to
                            // fill it for real.
                            GameState.captureCount = 0;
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
                    result = ScreenRenderer.tryPlace(bestX, bestY);
                } else {
                    result = false;
                }
                if (result) {
                    GameState.statsLeft++;
                    GameState.lastMoveX = GameState.cellX;
                    GameState.lastMoveY = GameState.cellY;
                    GameState.moveStarted = true;
                    GameState.turnOwner = 0;
                    GameState.focusCol = 75;
                    GameState.returnPhase = 64;
                    return;
                }
                // When the computer cannot move and no move is left anywhere, the game ends: 62 if
                // the player holds more cards, 63 if fewer, 82 on a tie. Otherwise the computer
                // passes and play returns to phase 64.
                if (!ScreenRenderer.hasAnyMove()) {
                    GameState.vibraEnabled = true;
                    GameHelper.onCardPlaced(-1, -1);
                    if (GameState.statBestStreak > GameState.statsLeft) {
                        GameState.focusCol = 62;
                        return;
                    }
                    if (GameState.statBestStreak < GameState.statsLeft) {
                        GameState.focusCol = 63;
                        return;
                    }
                    GameState.focusCol = 82;
                    return;
                }
                GameState.aiPassed = true;
                GameHelper.onCardPlaced(7, -1);
                GameState.focusCol = 64;
                return;
            }

            case 87:
                // Only the animator of the side that moved is advanced. replacePlaceholders runs
                // after it ends, so the drawing still sees 0 and 1 on the board until then.
                if (GameState.turnOwner == 1) {
                    if (!GameState.widgets[10].isFinished()) {
                        GameState.widgets[10].update(GameState.animTick);
                    }
                    if (GameState.widgets[10].isFinished()) {
                        GameState.turnOwner = -1;
                        replacePlaceholders();
                        GameState.focusCol = GameState.returnPhase;
                        return;
                    }
                    break;
                }
                if (GameState.turnOwner == 0) {
                    if (!GameState.widgets[9].isFinished()) {
                        GameState.widgets[9].update(GameState.animTick);
                    }
                    if (GameState.widgets[9].isFinished()) {
                        GameState.turnOwner = -1;
                        replacePlaceholders();
                        GameState.focusCol = GameState.returnPhase;
                        return;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Records column iX and row iY in fromPile and toPile and animates the cell: frame 2 for touch
     * moves, 1 for phase-81 moves. Phase 87 places the card when the animation ends.
     */
    private static void startMove(int iX, int iY, boolean goToDrag) {
        GameState.fromPile = iX;
        GameState.toPile = iY;
        int frame = 0 + (goToDrag ? 2 : 1);
        GameState.widgets[9].setAnimation(Sprite.START, 1);
        GameState.widgets[9].setAnimation(frame, 1);
        GameState.focusCol = 87;
        GameState.send(4, 0);
    }

    /**
     * Finds the next hint after the one last shown and stores it in dragSource/frameStart and
     * saveSlot/hintIndex. dialogWidth holds the number of the last candidate returned, so repeated
     * calls cycle through all legal moves. When none lies after the cursor, the search restarts
     * once from 0. False comes back only when no candidate exists at all.
     */
    private static boolean hasAvailableMove() {
        do {
            // The kinds are cleared at the start of each pass, so a failed search leaves no old
            // hint marked.
            GameState.dragSource = -1;
            GameState.frameStart = -1;
            // Candidates are numbered from 2. Column i onto pile j is 2 + i * 8 + j, and the waste
            // onto pile i follows from 66. A hint at column 0, pile 3 stores 5, so the next call
            // skips candidates 2 to 5.
            int cellCount = 1;
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 8; j++) {
                    cellCount++;
                    // Only slot 0 of each column is tested, matching the page-9 handling, which
                    // always takes and returns board[i][0].
                    if (cellCount > GameState.dialogWidth && isSequentialCard(GameState.board[i][0], GameState.peek(GameState.dealtRows[j]))) {
                        GameState.dragSource = 2;
                        GameState.saveSlot = i;
                        GameState.frameStart = 1;
                        GameState.hintIndex = j;
                        GameState.dialogWidth = cellCount;
                        return true;
                    }
                }

            }

            if (GameState.shuffleKeys[0] != -1) {
                for (int i = 0; i < 8; i++) {
                    cellCount++;
                    if (cellCount > GameState.dialogWidth && isSequentialCard(GameState.peek(GameState.shuffleKeys), GameState.peek(GameState.dealtRows[i]))) {
                        GameState.dragSource = 0;
                        GameState.frameStart = 1;
                        GameState.hintIndex = i;
                        GameState.dialogWidth = cellCount;
                        return true;
                    }
                }

            }
            // A cursor above 0 means the search began mid-list, so resetting it lets a second pass
            // cover the earlier candidates. A second failure with the cursor at 0 ends the loop.
            if (GameState.dialogWidth > 0) {
                GameState.dialogWidth = 0;
            } else {
                return false;
            }
        } while (true);
    }

    /**
     * Scores the four lines through cell (horizontal, vertical and both diagonals) and returns the
     * longest count. The count includes the cell itself and every neighbour whose isSingleCard
     * result matches the cell's. Cell is numbered row * 6 + col. The best line's cells are copied
     * into cardBits, so that array must hold at least four bytes. bestTarget and altTarget get
     * the first empty cell met on that line's lower and higher side, or -1.
     */
    public static final int findBestRun(int cell, boolean findOpen) {
        GameState.bestTarget = -1;
        GameState.altTarget = -1;
        // A negative cell clears both targets but leaves packetLength and cardBits as they
        // were, and returns 0.
        if (cell < 0) {
            return 0;
        }
        int row = cell / 6;
        int col = cell % 6;
        // board is indexed [column][row] while cell numbers run row by row. So cell 14 is
        // board[2][2] and cell 9 is board[3][1].
        boolean color = GameHelper.isSingleCard(GameState.board[col][row]);
        byte[] run = new byte[4];
        GameState.packetLength = 0;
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
        if (GameState.packetLength < count && (!findOpen || empty >= 4 - count)) {
            GameState.packetLength = count;
            System.arraycopy(run, 0, GameState.cardBits, 0, GameState.packetLength);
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
        if (GameState.packetLength < count && (!findOpen || empty >= 4 - count)) {
            GameState.packetLength = count;
            System.arraycopy(run, 0, GameState.cardBits, 0, GameState.packetLength);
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
        if (GameState.packetLength < count && (!findOpen || empty >= 4 - count)) {
            GameState.packetLength = count;
            System.arraycopy(run, 0, GameState.cardBits, 0, GameState.packetLength);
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
        if (GameState.packetLength < count && (!findOpen || empty >= 4 - count)) {
            GameState.packetLength = count;
            System.arraycopy(run, 0, GameState.cardBits, 0, GameState.packetLength);
            GameState.bestTarget = firstEmpty;
            GameState.altTarget = lastEmpty;
        }
        return GameState.packetLength;
    }

    /**
     * Starts page 14 unless dealMode is 2. The centre 2x2 gets player cards on one diagonal and
     * ai cards on the other, two each.
     */
    public static void initBoardState() {
        if (GameState.dealMode != 2) {
            (GameState.board = ScreenRenderer.newShortGrid(6, 6))[2][2] = (short) GameState.sourceLength;
            GameState.board[3][2] = (short) GameState.playerLives;
            GameState.board[2][3] = (short) GameState.playerLives;
            GameState.board[3][3] = (short) GameState.sourceLength;
            for (int i = 0; i < 36; i++) {
                GameState.setFrame(60, i + 1, 63);
            }

            GameState.statsLeft = 2;
            GameState.statBestStreak = 2;
            GameState.soundState = GameState.statsLeft;
            GameState.selectY = GameState.statBestStreak;
            GameState.turnOwner = -1;
            GameState.autoFinish = true;
            // 50 bytes hold 25 x, y pairs of cells to flip.
            GameState.undoData = new byte[50];
            GameState.captureCount = 0;
            GameState.aiDelay = 0;
            GameState.aiWeights = new byte[6][6];
            // A copy of the template, so the corner bumps made in handleAiTurn never change
            // textTable.
            for (int i = 0; i < GameState.textTable.length; i++) {
                System.arraycopy(GameState.textTable[i], 0, GameState.aiWeights[i], 0, GameState.aiWeights[i].length);
            }
        } else {
            // A resumed game has its counts in the saved selectY and soundState, where drawScreen
            // copies them.
            GameState.statsLeft = GameState.selectY;
            GameState.statBestStreak = GameState.soundState;
        }
        int player = GameState.sourceLength;
        // Display value is suit * 13 + rank, as in dealNewGame.
        GameState.setFrame(60, 13, (player == -1 ? -1 : player >> 4 & 3) * 13 + (player == -1 ? -1 : player & 0xf));
        int ai = GameState.playerLives;
        GameState.setFrame(60, 18, (ai == -1 ? -1 : ai >> 4 & 3) * 13 + (ai == -1 ? -1 : ai & 0xf));
        GameHelper.onCardPlaced(8, -1);
        GameState.hitAreas = GameState.hitIds = new short[144];
        GameState.boardLeft = 60;
        ScreenRenderer.drawGrid(60, 0, 6, 6);
        // The key cursor starts in the middle, as game 15's does.
        GameState.currentItem = 21;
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

    /**
     * Suit of a card from bits 4-5, or -1 for the empty marker -1.
     */
    public static final int getSuit(int card) {
        return card == -1 ? -1 : card >> 4 & 3;
    }

    /**
     * Pushes a value onto the 2000-entry event ring that tryConsumeTurn pops from.
     */
    public static final void recordEvent(int value) {
        GameState.rowStartX[GameState.rowSlot++ % 2000] = (short) value;
    }

    /**
     * Sets bits of the key-flag mask; handleKeyRepeat turns the soft keys off while bit 8 is set.
     */
    public static final void addFlag(int flag) {
        GameState.cursorY |= flag;
    }

    /**
     * True on the frame key is pressed, then every rate frames while it stays held.
     */
    public static final boolean tryAutoMove(int key, int rate) {
        return GameState.isKeyJustPressed(key) || GameState.isKeyDown(key) && GameState.frameCount % rate == 0;
    }

    /**
     * Keys on the 6x6 grids of pages 13 to 15, read as the memory game reads them: the arrows move
     * currentItem (row * 6 + column) and wrap at the edges, and fire takes the cell under it as the
     * touched one (lastHitId) for that frame.
     */
    static void moveGridCursor() {
        if (tryAutoMove(3, 3)) {
            if (GameState.currentItem % 6 == 0) {
                GameState.currentItem += 5;
            } else {
                GameState.currentItem--;
            }
        } else if (tryAutoMove(4, 3)) {
            if (GameState.currentItem % 6 == 5) {
                GameState.currentItem -= 5;
            } else {
                GameState.currentItem++;
            }
        } else if (tryAutoMove(1, 3)) {
            if (GameState.currentItem / 6 == 0) {
                GameState.currentItem += 30;
            } else {
                GameState.currentItem -= 6;
            }
        } else if (tryAutoMove(2, 3)) {
            if (GameState.currentItem / 6 == 5) {
                GameState.currentItem %= 6;
            } else {
                GameState.currentItem += 6;
            }
        } else if (GameState.isKeyJustPressed(5)) {
            GameState.skipMenuDraw = true;
            GameState.lastHitId = GameState.currentItem;
        }
    }

    /**
     * Number of menu items whose label makes them selectable.
     */
    public static final int countOccupied() {
        int count = 0;
        for (int i = 0; i < GameState.musicState; i++) {
            if (ScreenRenderer.hasText(i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Moves the write position on by count bytes without writing them.
     */
    public static final void skipWrite(int count) {
        GameState.byteCount += count;
        GameState.saveLength += count;
    }

    /**
     * Number of complete sets 6 to 8 of game, the third tier after ScreenRenderer's
     * countCompletedThree (0 to 2) and countCompleted (3 to 5).
     */
    public static final int countMatches(int game) {
        int count = 0;
        for (int i = 6; i < 9; i++) {
            if (GameHelper.checkFlag(game, i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Goes back to the mode this one was entered from.
     */
    public static final void close(boolean keepPopup, boolean keepScroll) {
        ScreenRenderer.switchScreen(GameState.keyCode, keepPopup, keepScroll);
    }

    /**
     * Hides the banner that showBanner places.
     */
    public static final void disableHint() {
        GameState.hasFocus = false;
    }

    /**
     * Puts the item-rect table of the board back in use, as handleCommand does when a game
     * resumes.
     */
    public static final void restoreMenu() {
        GameState.hitAreas = GameState.hitIds;
    }

    /**
     * Page-13 phases (joined from the other build's copy, SolitaireGame.java case 13). A tap or fire
     * on a cell next to the cursor whose card is still face down turns it over in phase 87. A card
     * that passes isSingleCard scores and the walk goes on; any other card ends the run, and after a
     * one-second pause (timer 11) phases 88 and 75 turn the grid face down again and restart from
     * cell (0,0).
     */
    public static final void updateMode13() {
        switch (GameState.currentScreen) {
            case 62:
            case 63:
                GameHelper.updateState();
                break;

            case 64:
                moveGridCursor();
                if (ScreenRenderer.getTappedStack() != -1 && (GameState.isPointerDown() || GameState.isKeyJustPressed(5))) {
                    int col = ScreenRenderer.getTappedStack() % 6;
                    int row = ScreenRenderer.getTappedStack() / 6;
                    if ((GameState.fromPile == col && Math.abs(GameState.toPile - row) == 1
                            || GameState.toPile == row && Math.abs(GameState.fromPile - col) == 1)
                            && !((GameState.board[col][row] >> 7 & 1) == 1 && GameState.board[col][row] != -1)) {
                        GameState.fromPile = col;
                        GameState.toPile = row;
                        GameState.widgets[9].setAnimation(Sprite.START, 1);
                        GameState.widgets[9].setAnimation(GameHelper.isSingleCard(GameState.board[col][row]) ? 2 : 1, 1);
                        if (GameHelper.isSingleCard(GameState.board[GameState.fromPile][GameState.toPile])) {
                            GameState.send(4, 0);
                        }
                        GameState.focusCol = 87;
                    }
                }
                break;

            case 75:
                if (!GameState.widgets[9].isFinished()) {
                    GameState.widgets[9].update(GameState.animTick);
                }
                if (!GameState.widgets[10].isFinished()) {
                    GameState.widgets[10].update(GameState.animTick);
                }
                if (GameState.widgets[9].isFinished() && GameState.widgets[10].isFinished()) {
                    // Cells 1 to 34 are turned face down again; the two corners keep bit 0x80.
                    for (int i = 1; i < 35; i++) {
                        int row = i % 6;
                        int column = i / 6;
                        GameState.board[column][row] = (short) (GameState.board[column][row] & 0x37f);
                    }
                    GameState.fromPile = 0;
                    GameState.toPile = 0;
                    GameState.soundState = 0;
                    GameState.focusCol = 64;
                }
                break;

            case 87:
                if (!GameState.widgets[9].isFinished()) {
                    GameState.widgets[9].update(GameState.animTick);
                }
                if (GameState.widgets[9].isFinished()) {
                    GameState.board[GameState.fromPile][GameState.toPile] = (short) (GameState.board[GameState.fromPile][GameState.toPile] | 0x80);
                    if (!GameHelper.isSingleCard(GameState.board[GameState.fromPile][GameState.toPile])) {
                        if (GameState.bestComboCount < GameState.golfCombo) {
                            GameState.bestComboCount = GameState.golfCombo;
                        }
                        GameState.send(13, 0);
                        GameState.widgets[12].setAnimation(4, 1);
                        GameState.seeds[11] = System.currentTimeMillis() + 1000L;
                        GameState.levelSeeds[11] = 0L;
                        GameHelper.onCardPlaced(-1, -1);
                        GameState.focusCol = 88;
                    } else {
                        GameState.widgets[12].setAnimation(2, 1);
                        GameState.soundState++;
                        GameHelper.onCardPlaced(3, -1);
                        // Each good step scores one point, and reaching selectY wins.
                        GameState.focusCol = GameState.soundState >= GameState.selectY ? 62 : 64;
                    }
                }
                break;

            case 88:
                if (GameHelper.isCooldownOver(11)) {
                    // With the cursor at -1, -1 no cell passes the adjacency test until phase 75
                    // puts it back at 0, 0.
                    GameState.fromPile = -1;
                    GameState.toPile = -1;
                    GameState.widgets[9].setAnimation(Sprite.START, 1);
                    GameState.widgets[9].setAnimation(4, 1);
                    GameState.widgets[10].setAnimation(Sprite.START, 1);
                    GameState.widgets[10].setAnimation(3, 1);
                    GameState.send(4, 0);
                    GameState.focusCol = 75;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Page-3 phases (joined from the other build's copy, SolitaireGame.java case 3). The grid is five
     * slots wide, and tapping two touching cards of equal rank (diagonals included) removes both.
     * Slot 25 is the control that closes the gaps: phase 77 slides one card per pass into the first
     * empty slot, or deals the top stock card there, and phase 66 waits for the card to land.
     */
    public static final void updateMode5() {
        switch (GameState.currentScreen) {
            case 62:
            case 63:
                GameHelper.updateState();
                break;

            case 64:
                // Keys: the arrows move the cursor over the 5 x 5 cells, wrapping within a row;
                // down from the bottom row reaches the gap control (item 25) and up from it goes
                // back to the cell it came from. Fire picks the item under the cursor as a tap does.
                if (tryAutoMove(3, 3)) {
                    if (GameState.currentItem < 25) {
                        GameState.currentItem = GameState.currentItem % 5 == 0 ? GameState.currentItem + 4 : GameState.currentItem - 1;
                    }
                } else if (tryAutoMove(4, 3)) {
                    if (GameState.currentItem < 25) {
                        GameState.currentItem = GameState.currentItem % 5 == 4 ? GameState.currentItem - 4 : GameState.currentItem + 1;
                    }
                } else if (tryAutoMove(1, 3)) {
                    if (GameState.currentItem == 25) {
                        GameState.currentItem = GameState.savedCursorColumn;
                    } else if (GameState.currentItem >= 5) {
                        GameState.currentItem -= 5;
                    }
                } else if (tryAutoMove(2, 3)) {
                    if (GameState.currentItem >= 20 && GameState.currentItem < 25) {
                        GameState.savedCursorColumn = GameState.currentItem;
                        GameState.currentItem = 25;
                    } else if (GameState.currentItem < 20) {
                        GameState.currentItem += 5;
                    }
                } else if (GameState.isKeyJustPressed(5)) {
                    GameState.skipMenuDraw = true;
                    GameState.lastHitId = GameState.currentItem;
                }
                if (!SolitaireHelper.processMoveCommand()) {
                    if (GameState.needsRefresh) {
                        GameState.updateHintState();
                        GameState.needsRefresh = false;
                    }
                    if (!GameState.entryChanged && GameHelper.isTutorialStep(1)) {
                        if (tryConsumeTurn(false)) {
                            GameState.lastY = -1;
                            GameState.boxLeft = -1;
                            GameState.needsRefresh = true;
                        }
                    } else if (GameHelper.isTutorialStep(2) && SolitaireHelper.isDelayPassed()) {
                        if (GameState.findMatchingRun() && GameHelper.tryConsumeCredit()) {
                            GameHelper.beginPause();
                        } else {
                            GameState.send(13, 0);
                            GameState.widgets[12].setAnimation(4, 1);
                        }
                    }
                    // A first tap selects a slot, and tapping it again deselects it. A different
                    // non-empty slot becomes the second pick and goes to 76. Empty slots ignore taps.
                    if (ScreenRenderer.getTappedStack() != -1 && ScreenRenderer.getTappedStack() != 25
                            && (GameState.isPointerDown() || GameState.isKeyJustPressed(5))) {
                        GameState.hintShown = false;
                        if (GameState.board[ScreenRenderer.getTappedStack()][0] != -1) {
                            if (GameState.lastY == -1) {
                                GameState.lastY = ScreenRenderer.getTappedStack();
                            } else if (GameState.lastY == ScreenRenderer.getTappedStack()) {
                                GameState.lastY = -1;
                            } else if (GameState.lastY != ScreenRenderer.getTappedStack()) {
                                GameState.boxLeft = ScreenRenderer.getTappedStack();
                                GameState.focusCol = 76;
                            }
                        }
                    } else if (ScreenRenderer.isStackTapped(25, false) || ScreenRenderer.getTappedStack() == 25 && GameState.isKeyJustPressed(5)) {
                        // countMove is false when gap-closing starts. 66 sets it to true, so 77
                        // counts a move only if at least one card actually slid.
                        GameState.countMove = false;
                        GameState.focusCol = 77;
                    }
                }
                break;

            case 66:
                if (ScreenRenderer.isMoveFinished()) {
                    // Places the card that finished sliding, with bit 7 set.
                    GameState.board[GameState.lastY][0] = (short) (GameState.boxLeft | 0x80);
                    GameState.boxLeft = -1;
                    GameState.lastY = -1;
                    GameState.countMove = true;
                    GameState.focusCol = 77;
                }
                break;

            case 76: {
                short first = GameState.board[GameState.lastY][0];
                short second = GameState.board[GameState.boxLeft][0];
                // Ranks compare through the low four bits, and an empty slot compares as -1.
                if ((first == -1 ? -1 : first & 0xf) == (second == -1 ? -1 : second & 0xf)) {
                    // Example: slots 7 and 13 are in rows 1 and 2 and columns 2 and 3, so they
                    // touch diagonally.
                    int firstRow = GameState.lastY / 5;
                    int firstCol = GameState.lastY % 5;
                    int secondRow = GameState.boxLeft / 5;
                    if (Math.abs(firstCol - GameState.boxLeft % 5) <= 1 && Math.abs(firstRow - secondRow) <= 1
                            && GameState.board[GameState.lastY][0] != -1 && GameState.board[GameState.boxLeft][0] != -1) {
                        GameState.widgets[12].setAnimation(2, 1);
                        // Records the pair for undo before either card is cleared. Replaying -119
                        // puts both back and takes the 2 points away.
                        GameHelper.writeSixInts(GameState.board[GameState.lastY][0], GameState.lastY, 0,
                                GameState.board[GameState.boxLeft][0], GameState.boxLeft, 0);
                        GameState.soundState += 2;
                        GameHelper.onCardPlaced(3, GameState.board[GameState.lastY][0]);
                        GameHelper.onCardPlaced(3, GameState.board[GameState.boxLeft][0]);
                        short matched = GameState.board[GameState.lastY][0];
                        GameState.lastRank = matched == -1 ? -1 : matched & 0xf;
                        GameState.board[GameState.lastY][0] = -1;
                        GameState.board[GameState.boxLeft][0] = -1;
                        GameState.boxLeft = -1;
                        // Clearing the board ends the game on the result screen, with undo turned
                        // off.
                        if (GameState.soundState == GameState.selectY) {
                            GameState.canUndo = false;
                            GameState.focusCol = 62;
                            break;
                        }
                        GameState.updateHintState();
                    }
                }
                // After a match boxLeft is -1, so the selection clears. After a miss, the second
                // card becomes the new first pick.
                GameState.lastY = GameState.boxLeft;
                GameState.focusCol = 64;
                break;
            }

            case 77: {
                for (int i = 0; i < GameState.board.length; i++) {
                    if (GameState.board[i][0] == -1) {
                        int next;
                        // Empty loop body: next stops on the first non-empty slot at or after i,
                        // or on the last slot.
                        for (next = i; next < GameState.board.length - 1 && GameState.board[next][0] == -1; next++) {
                        }
                        if (GameState.board[next][0] != -1) {
                            GameState.lastY = i;
                            GameState.boxLeft = GameState.board[next][0];
                            GameState.board[next][0] = -1;
                            GameState.startCardTween(GameState.getSpriteX(next), GameState.getSpriteY(next), GameState.getSpriteX(i), GameState.getSpriteY(i), GameState.boxLeft, false, 6, 0);
                            GameState.send(3, 0);
                            // The steps after the first in one gap-closing run come from 66, not
                            // 64, and each gets a -128 entry, so undo replays them together with
                            // the first step.
                            if (GameHelper.getRecentValue() != 64) {
                                recordEvent(-128);
                            }
                            GameState.sendCommand(-126, i, 0, next, 0, 1, false);
                            GameState.canUndo = false;
                            GameState.hintShown = false;
                            setChannelMuted(2, false);
                            setChannelMuted(1, false);
                            GameState.focusCol = 66;
                            return;
                        }
                        if (GameState.boardState[0] != -1) {
                            int handCount = GameHelper.countCards(GameState.boardState);
                            GameState.boxLeft = GameState.boardState[handCount - 1];
                            GameState.boardState[handCount - 1] = -1;
                            GameState.lastY = i;
                            GameState.startCardTween(GameState.tutorialX, GameState.tutorialY, GameState.getSpriteX(i), GameState.getSpriteY(i), GameState.boxLeft, true, 6, 0);
                            if (GameHelper.getRecentValue() != 64) {
                                recordEvent(-128);
                            }
                            // Replaying -120 takes the card from the slot back into the stock.
                            GameState.sendCommand(-120, i, 0, 25, 0, 1, true);
                            GameHelper.onCardPlaced(5, -1);
                            GameState.send(6, 0);
                            GameState.canUndo = false;
                            GameState.hintShown = false;
                            setChannelMuted(2, false);
                            setChannelMuted(1, false);
                            GameState.focusCol = 66;
                            return;
                        }
                    }
                }
                // With no moves left and exactly autoSolveThreshold points still missing, the deal
                // is over.
                boolean movesLeft = GameState.findMatchingRun();
                if (!movesLeft && GameState.selectY - GameState.soundState == GameState.autoSolveThreshold) {
                    GameState.vibraEnabled = true;
                    GameHelper.onCardPlaced(7, -1);
                }
                // Only a gap-closing run that moved cards counts as a move and resets lastRank and
                // statTime.
                if (GameState.countMove) {
                    GameState.roundTick++;
                    GameState.lastRank = -1;
                    GameState.statTime = 0;
                    if (movesLeft) {
                        setChannelMuted(2, true);
                        setChannelMuted(1, true);
                        GameState.checkCoinLimits();
                    }
                }
                // With no moves left, the round ends on 63.
                GameState.focusCol = movesLeft ? 64 : 63;
                break;
            }

            default:
                break;
        }
    }

    /**
     * End of a frame, after render (the other build's canvas does this inline after its render):
     * clears this frame's press and drag flags. A release that came with a press keeps areaHit
     * set into the next frame.
     */
    public static final void lateTick() {
        if (GameState.touchStarted && GameState.areaHit) {
            GameState.touchStarted = false;
        } else {
            GameState.touchStarted = false;
            GameState.areaHit = false;
        }
        GameState.hasPendingHit = false;
    }

    /**
     * Game 5, Pyramid. Items 0 to 27 are the pyramid slots (columnHeights; row r starts at slot
     * r * (r + 1) / 2), 28 the stock (boardState) and 29 the waste (shuffleKeys). A pyramid card is
     * free once the two cards on it are gone (GameHelper.isSlotActive); the free cards and the top
     * of the waste are playable. Two playable cards whose ranks add up to 13 (ace 1 to king 13) are
     * removed together and a king alone; soundState counts the removed cards. A tap on the stock
     * turns its top card onto the waste, and the empty stock is refilled from the waste at most
     * twice, counted by drawCount as in game 9. The game is won when the pyramid is cleared and lost
     * when the stock can neither be drawn nor refilled and no pair is left.
     * The cursor: currentItem below 28 is a place in itemOrder (the hiddenCounter free cards sorted
     * by x, see GameState.drawSelection), 28 and 29 are the stock and the waste. lastY holds the
     * first pick and targetStack the second; phase 76 matches them, 78 draws from the stock and 66
     * lands the drawn card on the waste.
     */
    public static final void updatePyramid() {
        switch (GameState.currentScreen) {
            case 62:
            case 63:
                GameHelper.updateState();
                break;

            case 64: {
                keepPyramidCursor();
                int pick = -1;
                // Left and right run along the free cards and wrap, or switch between stock and
                // waste. Down goes to the stock and up back to the free card the cursor came from.
                if (tryAutoMove(3, 3)) {
                    if (GameState.currentItem < 28) {
                        GameState.currentItem = GameState.currentItem == 0 ? GameState.hiddenCounter - 1 : GameState.currentItem - 1;
                    } else {
                        GameState.currentItem = GameState.currentItem == 28 ? 29 : 28;
                    }
                } else if (tryAutoMove(4, 3)) {
                    if (GameState.currentItem < 28) {
                        GameState.currentItem = GameState.currentItem == GameState.hiddenCounter - 1 ? 0 : GameState.currentItem + 1;
                    } else {
                        GameState.currentItem = GameState.currentItem == 28 ? 29 : 28;
                    }
                } else if (tryAutoMove(2, 3)) {
                    if (GameState.currentItem < 28) {
                        GameState.savedCursorColumn = GameState.currentItem;
                        GameState.currentItem = 28;
                    }
                } else if (tryAutoMove(1, 3)) {
                    if (GameState.currentItem >= 28 && GameState.hiddenCounter > 0) {
                        GameState.currentItem = GameState.savedCursorColumn < GameState.hiddenCounter ? GameState.savedCursorColumn : GameState.hiddenCounter - 1;
                    }
                } else if (GameState.isKeyJustPressed(5)) {
                    pick = GameState.currentItem < 28 ? GameState.itemOrder[GameState.currentItem] : GameState.currentItem;
                }

                if (SolitaireHelper.processMoveCommand()) {
                    keepPyramidCursor();
                    break;
                }
                if (!GameState.entryChanged && GameHelper.isTutorialStep(1)) {
                    GameState.lastY = -1;
                    tryConsumeTurn(false);
                    break;
                }
                if (GameHelper.isTutorialStep(2) && SolitaireHelper.isDelayPassed()) {
                    if (findPyramidPair() && GameHelper.tryConsumeCredit()) {
                        GameHelper.beginPause();
                    } else {
                        GameState.showFailure();
                    }
                    break;
                }
                if (pick == -1 && GameState.isPointerDown() && GameState.lastHitId != -1) {
                    pick = findPyramidTouch();
                }
                if (pick == -1) {
                    break;
                }
                GameState.hintShown = false;
                if (pick == 28) {
                    GameState.lastY = -1;
                    if (GameState.boardState[0] != -1) {
                        GameState.roundTick++;
                        GameState.focusCol = 78;
                    } else if (GameState.drawCount < 2 && GameState.shuffleKeys[0] != -1) {
                        // The waste goes back face up, its first card on top; -115 undoes it.
                        GameState.roundTick++;
                        GameState.drawCount++;
                        GameHelper.shuffleInto(GameState.boardState, GameState.shuffleKeys, true);
                        queueCardMove(-115);
                    } else {
                        GameState.showFailure();
                    }
                    break;
                }
                short card = pyramidCard(pick);
                // A covered pyramid card or an empty waste cannot be played.
                if (card == -1 || pick < 28 && !GameHelper.isSlotActive(pick)) {
                    GameState.showFailure();
                    break;
                }
                if (SolitaireHelper.getRank(card) == 12 || GameState.lastY != -1 && GameState.lastY != pick) {
                    GameState.targetStack = pick;
                    GameState.focusCol = 76;
                } else {
                    GameState.lastY = GameState.lastY == pick ? -1 : pick;
                }
                break;
            }

            case 76: {
                short second = pyramidCard(GameState.targetStack);
                short first = pyramidCard(GameState.lastY);
                if (SolitaireHelper.getRank(second) == 12) {
                    removePyramidCard(GameState.targetStack);
                } else if (first != -1 && SolitaireHelper.getRank(first) + SolitaireHelper.getRank(second) == 11) {
                    // Two undo entries joined by -128, so one undo puts both cards back.
                    removePyramidCard(GameState.lastY);
                    recordEvent(-128);
                    removePyramidCard(GameState.targetStack);
                } else {
                    // No pair: the second card becomes the first pick.
                    GameState.lastY = GameState.targetStack;
                    GameState.targetStack = -1;
                    GameState.focusCol = 64;
                    break;
                }
                GameHelper.setScreenNumber(2, false, false);
                GameHelper.onCardPlaced(-1, -1);
                GameState.lastY = -1;
                GameState.targetStack = -1;
                GameState.sortSlots();
                keepPyramidCursor();
                endPyramidMove();
                break;
            }

            case 78: {
                int count = GameHelper.countCards(GameState.boardState);
                GameState.lastX = GameState.boardState[count - 1];
                GameState.boardState[count - 1] = -1;
                // The stock is dealt face up, so the card only slides to the waste.
                ScreenRenderer.drawAtWithFlag(GameState.score, GameState.menuIndex,
                        GameState.shuffleKeys[0] != -1 ? GameState.cardX : GameState.getSpriteX(29),
                        GameState.shuffleKeys[0] != -1 ? GameState.cardY : GameState.getSpriteY(29),
                        GameState.lastX, false);
                GameState.send(4, 0);
                GameState.focusCol = 66;
                break;
            }

            case 66:
                if (ScreenRenderer.isMoveFinished()) {
                    GameState.push(GameState.shuffleKeys, GameState.lastX);
                    // Replaying -121 slides the card from the waste (29) back onto the stock (28),
                    // still face up.
                    ScreenRenderer.drawSprite(-121, 0, 29, 28, 1, false);
                    GameHelper.onCardPlaced(5, -1);
                    GameState.lastX = -1;
                    endPyramidMove();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Keeps the Pyramid cursor among the free cards, whose number changes when cards are removed
     * or put back; with none left it goes to the stock.
     */
    private static void keepPyramidCursor() {
        if (GameState.currentItem < 28 && GameState.currentItem >= GameState.hiddenCounter) {
            GameState.currentItem = GameState.hiddenCounter > 0 ? GameState.hiddenCounter - 1 : 28;
        }
    }

    /**
     * Card of Pyramid item {@code item}: a pyramid slot, or the waste top for 29; -1 for an empty
     * place, the stock and no item.
     */
    private static short pyramidCard(int item) {
        if (item == 29) {
            return GameState.peek(GameState.shuffleKeys);
        }
        if (item < 0 || item > 27) {
            return -1;
        }
        return GameState.columnHeights[item];
    }

    /**
     * The Pyramid item under a tap: the stock, the waste or the lowest pyramid card still there.
     * Removed cards keep their rects, so their slots are passed over here.
     */
    private static int findPyramidTouch() {
        for (int i = 29; i >= 0; i--) {
            if ((i >= 28 || GameState.columnHeights[i] != -1) && isRectVisible(GameState.hitAreas, i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes the card of Pyramid item {@code item} (a pyramid slot or 29, the waste) off the board
     * and records its undo entry: -118 puts a pyramid card back into columnHeights and -116 a
     * waste card back into shuffleKeys (SolitaireHelper.processMoveCommand).
     */
    private static void removePyramidCard(int item) {
        short card;
        if (item == 29) {
            int index = GameHelper.countCards(GameState.shuffleKeys) - 1;
            card = GameState.shuffleKeys[index];
            GameState.shuffleKeys[index] = -1;
            recordRestore(-116, card, 0, index);
        } else {
            card = GameState.columnHeights[item];
            GameState.columnHeights[item] = -1;
            recordRestore(-118, card, item, 0);
        }
        GameState.soundState++;
        GameHelper.onCardPlaced(3, card);
    }

    /**
     * Records a one-card restore in the move ring, in the order processMoveCommand pops it: the
     * code, then the card, its pile and its index.
     */
    private static void recordRestore(int code, int card, int pile, int index) {
        recordEvent(index);
        recordEvent(pile);
        recordEvent(card);
        recordEvent(code);
        GameState.checkCoinLimits();
    }

    /**
     * Next Pyramid phase after a move: 62 once the pyramid is empty, 63 when the stock can be
     * neither drawn nor refilled and no pair is left, 64 otherwise.
     */
    private static void endPyramidMove() {
        if (GameState.hiddenCounter == 0) {
            GameState.vibraEnabled = true;
            GameHelper.onCardPlaced(7, -1);
            GameState.focusCol = 62;
        } else if (GameState.boardState[0] == -1 && (GameState.drawCount >= 2 || GameState.shuffleKeys[0] == -1) && !findPyramidPair()) {
            GameState.vibraEnabled = true;
            GameHelper.onCardPlaced(7, -1);
            GameState.focusCol = 63;
        } else {
            GameState.focusCol = 64;
        }
    }

    /**
     * Finds the next Pyramid move in turn among the free cards and the waste top: a king alone, or
     * two cards whose ranks add up to 13. The hint is saveSlot and hintIndex (-1 for a king), and
     * dialogWidth numbers the candidates so that each call gives the next one, as in
     * ScreenRenderer.findHint.
     *
     * @return true if a move was found
     */
    private static boolean findPyramidPair() {
        while (true) {
            int position = 0;
            // Place hiddenCounter stands for the waste.
            for (int i = 0; i <= GameState.hiddenCounter; i++) {
                int first = i < GameState.hiddenCounter ? GameState.itemOrder[i] : 29;
                short card = pyramidCard(first);
                if (card == -1) {
                    continue;
                }
                int rank = SolitaireHelper.getRank(card);
                if (rank == 12) {
                    position++;
                    if (position > GameState.dialogWidth) {
                        GameState.saveSlot = first;
                        GameState.hintIndex = -1;
                        GameState.dialogWidth = position;
                        return true;
                    }
                    continue;
                }
                for (int j = i + 1; j <= GameState.hiddenCounter; j++) {
                    int second = j < GameState.hiddenCounter ? GameState.itemOrder[j] : 29;
                    short other = pyramidCard(second);
                    if (other == -1) {
                        continue;
                    }
                    position++;
                    if (position > GameState.dialogWidth && rank + SolitaireHelper.getRank(other) == 11) {
                        GameState.saveSlot = first;
                        GameState.hintIndex = second;
                        GameState.dialogWidth = position;
                        return true;
                    }
                }
            }
            // A pass from the start without a move ends the search.
            if (GameState.dialogWidth <= 0) {
                return false;
            }
            GameState.dialogWidth = 0;
        }
    }

    /**
     * Draws the Pyramid board (page 5 of drawScreen): stock, waste and the pyramid row by row, so
     * that each row covers the one above; the first pick is raised and the hint lit.
     */
    public static final void drawPyramid(Graphics g) {
        boolean hint = GameState.hintShown;
        GameState.drawPile(g, GameState.boardState, 28, false, false, GameState.drawCount < 2, -1);
        GameState.drawHeldPile(g, 29, GameState.lastY == 29, hint && (GameState.saveSlot == 29 || GameState.hintIndex == 29), -1);
        for (int i = 0; i < 28; i++) {
            if (GameState.columnHeights[i] != -1) {
                GameHelper.drawCard(g, GameState.columnHeights[i], GameState.getSpriteX(i), GameState.getSpriteY(i), GameState.lastY == i,
                        hint && (GameState.saveSlot == i || GameState.hintIndex == i), true);
            }
        }

        GameHelper.drawSlots(g);
    }

    /**
     * Game 8: six columns of six open cards (items 0 to 5, board[0..5]), sixteen single open cards
     * (items 6 to 21, board[6..21][0]) and four foundations (items 22 to 25, dealtRows by suit).
     * The rules, the plainest that fit this deal: the top card of a column and every single card
     * are free. A free card goes onto the foundation of its suit, built up from the ace
     * (GameHelper.isValidMove), or onto the top card of another column one rank higher in any
     * suit; an empty column takes any free card. Single cards take nothing, and foundation cards
     * stay. The game is won when all 52 cards are on the foundations (soundState reaches selectY)
     * and lost when no free card has a move left. After each move, cards that fit their foundation
     * go up on their own as in game 10 (option 3 turns this off).
     * The cursor runs through four rows: foundations, columns and the two rows of single cards. A
     * first pick (currentLevel) is moved by picking a foundation or a column; picking it again
     * sends it to its foundation when it fits. Phases 71 and 72 move a card to a foundation, 69
     * and 67 onto a column, and 94 waits before the first automatic move.
     */
    public static final void updateMode3() {
        switch (GameState.currentScreen) {
            case 62:
            case 63:
                GameHelper.updateState();
                break;

            case 64: {
                int item = GameState.currentItem;
                if (tryAutoMove(3, 3)) {
                    int first = item < 6 ? 0 : item < 14 ? 6 : item < 22 ? 14 : 22;
                    int last = item < 6 ? 5 : item < 14 ? 13 : item < 22 ? 21 : 25;
                    GameState.currentItem = item == first ? last : item - 1;
                } else if (tryAutoMove(4, 3)) {
                    int first = item < 6 ? 0 : item < 14 ? 6 : item < 22 ? 14 : 22;
                    int last = item < 6 ? 5 : item < 14 ? 13 : item < 22 ? 21 : 25;
                    GameState.currentItem = item == last ? first : item + 1;
                } else if (tryAutoMove(1, 3)) {
                    // Up: columns to foundations, singles to the row above, foundations round to
                    // the lower row of singles.
                    if (item < 6) {
                        GameState.currentItem = 22 + item * 2 / 3;
                    } else if (item < 14) {
                        GameState.currentItem = (item - 6) * 3 / 4;
                    } else if (item < 22) {
                        GameState.currentItem = item - 8;
                    } else {
                        GameState.currentItem = 14 + (item - 22) * 2;
                    }
                } else if (tryAutoMove(2, 3)) {
                    if (item < 6) {
                        GameState.currentItem = 6 + item * 4 / 3;
                    } else if (item < 14) {
                        GameState.currentItem = item + 8;
                    } else if (item < 22) {
                        GameState.currentItem = 22 + (item - 14) / 2;
                    } else {
                        GameState.currentItem = (item - 22) * 3 / 2;
                    }
                } else if (GameState.isKeyJustPressed(5)) {
                    GameState.lastHitId = GameState.currentItem;
                }

                if (SolitaireHelper.processMoveCommand()) {
                    if (GameState.gridReady) {
                        if (GameState.rowGap < 22) {
                            refreshMode3Pile(GameState.rowGap);
                        }
                        if (GameState.colSpan < 22) {
                            refreshMode3Pile(GameState.colSpan);
                        }
                    }
                    break;
                }
                if (!GameState.entryChanged && GameHelper.isTutorialStep(1)) {
                    GameState.currentLevel = -1;
                    tryConsumeTurn(false);
                    break;
                }
                if (GameHelper.isTutorialStep(2) && SolitaireHelper.isDelayPassed()) {
                    if (findMode3Move() && GameHelper.tryConsumeCredit()) {
                        GameHelper.beginPause();
                    } else {
                        GameState.showFailure();
                    }
                    break;
                }

                // Automatic moves run one per frame while ScreenRenderer.tryAutoMove finds a card
                // for a foundation; the first waits a second in phase 94.
                if (GameState.cardsFaceUp) {
                    if (ScreenRenderer.tryAutoMove()) {
                        SolitaireHelper.sendEnterKey();
                        if (GameState.cursorX == 0) {
                            GameHelper.setCooldown(15, 1000L);
                            GameState.sendForced(0, 1, true);
                            GameState.focusCol = 94;
                        } else {
                            GameState.focusCol = GameState.afterTransition;
                        }
                        GameState.cursorX++;
                        break;
                    }
                    GameState.cardsFaceUp = false;
                    GameState.cursorX = 0;
                }

                int tapped = ScreenRenderer.getTappedStack();
                if (tapped == -1 || !GameState.touchStarted && !GameState.isKeyJustPressed(5)) {
                    break;
                }
                GameState.hintShown = false;
                if (tapped >= 22) {
                    if (GameState.currentLevel != -1) {
                        if (GameHelper.isValidMove(tapped - 22, GameState.peek(GameState.board[GameState.currentLevel]))) {
                            GameState.foundSlot = tapped - 22;
                            GameState.focusCol = 71;
                        } else {
                            GameState.showFailure();
                            GameState.currentLevel = -1;
                        }
                    }
                } else if (GameState.currentLevel == -1) {
                    if (GameState.board[tapped][0] != -1) {
                        GameState.currentLevel = tapped;
                    }
                } else if (GameState.currentLevel == tapped) {
                    short top = GameState.peek(GameState.board[tapped]);
                    if (GameHelper.isValidMove(getSuit(top), top)) {
                        GameState.foundSlot = getSuit(top);
                        GameState.focusCol = 71;
                    } else {
                        GameState.currentLevel = -1;
                    }
                } else if (tapped < 6) {
                    short top = GameState.peek(GameState.board[tapped]);
                    if (top == -1 || ScreenRenderer.isOneRankAbove(GameState.peek(GameState.board[GameState.currentLevel]), top)) {
                        GameState.rowIndex = tapped;
                        GameHelper.onCardPlaced(-1, -1);
                        GameState.focusCol = 69;
                    } else {
                        GameState.showFailure();
                        GameState.currentLevel = -1;
                    }
                } else if (GameState.board[tapped][0] != -1) {
                    // Single cards take nothing: the pick moves to the tapped one.
                    GameState.currentLevel = tapped;
                }
                break;
            }

            case 71:
                GameHelper.resetTimers();
                GameState.lastX = (short) (GameHelper.popCard(GameState.board[GameState.currentLevel]) & 0x2ff);
                ScreenRenderer.drawAtWithFlag(GameState.getSpriteX(GameState.currentLevel), GameState.getSpriteY(GameState.currentLevel),
                        GameState.getSpriteX(GameState.foundSlot + 22), GameState.getSpriteY(GameState.foundSlot + 22), GameState.lastX, false);
                // Replaying -124 takes the card from the foundation back onto its pile.
                ScreenRenderer.drawSprite(-124, GameState.foundSlot, 22, GameState.currentLevel, -1, false);
                refreshMode3Pile(GameState.currentLevel);
                GameState.focusCol = 72;
                break;

            case 72:
                if (ScreenRenderer.isMoveFinished()) {
                    GameState.push(GameState.dealtRows[GameState.foundSlot], GameState.lastX);
                    GameState.soundState++;
                    GameHelper.onCardPlaced(3, GameState.lastX);
                    GameState.send(5, 1);
                    GameState.lastX = -1;
                    GameState.currentLevel = -1;
                    GameState.cardsFaceUp = true;
                    // The win check comes first, so the last card always wins.
                    if (GameState.soundState == GameState.selectY) {
                        GameState.focusCol = 62;
                    } else if (!findMode3Move()) {
                        GameState.focusCol = 63;
                    } else {
                        GameState.focusCol = 64;
                    }
                }
                break;

            case 69:
                GameHelper.resetTimers();
                GameState.lastX = GameHelper.popCard(GameState.board[GameState.currentLevel]);
                ScreenRenderer.drawAtWithFlag(GameState.getSpriteX(GameState.currentLevel), GameState.getSpriteY(GameState.currentLevel),
                        GameState.getSpriteX(GameState.rowIndex), GameState.getSpriteY(GameState.rowIndex) + (GameState.board[GameState.rowIndex][0] == -1 ? 0 : GameState.cardWidth),
                        GameState.lastX, false);
                // Replaying -126 takes the card from the target column back to its pile.
                ScreenRenderer.drawSprite(-126, GameState.rowIndex, 0, GameState.currentLevel, 1, false);
                refreshMode3Pile(GameState.currentLevel);
                GameState.focusCol = 67;
                break;

            case 67:
                if (ScreenRenderer.isMoveFinished()) {
                    GameState.push(GameState.board[GameState.rowIndex], GameState.lastX);
                    GameState.send(2, 1);
                    refreshMode3Pile(GameState.rowIndex);
                    GameState.currentLevel = -1;
                    GameState.lastX = -1;
                    GameState.rowIndex = -1;
                    GameState.cardsFaceUp = true;
                    GameState.focusCol = findMode3Move() ? 64 : 63;
                }
                break;

            case 94:
                GameHelper.resetTimers();
                if (GameHelper.isCooldownOver(15)) {
                    GameState.focusCol = GameState.afterTransition;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Puts the rect of game-8 pile {@code pile} back on its cards: a column on its top card, a
     * single card through ScreenRenderer.prepareColumns.
     */
    private static void refreshMode3Pile(int pile) {
        if (pile < 6) {
            GameHelper.setDrawRect(57, 0, pile, 10);
        } else {
            ScreenRenderer.prepareColumns();
        }
    }

    /**
     * Finds the next game-8 move in turn: a free card (column top or single card) onto its
     * foundation or onto a column, as updateMode3 allows. A lone column card is not offered to an
     * empty column. The hint is stored as for Klondike (dragSource 2 with saveSlot and dialogX for
     * the card; frameStart 1 with hintIndex for a foundation, 2 with hintIndex and dialogY for a
     * column), and dialogWidth numbers the candidates so that each call gives the next one.
     *
     * @return true if a move was found
     */
    private static boolean findMode3Move() {
        while (true) {
            GameState.dragSource = -1;
            GameState.frameStart = -1;
            int position = 0;
            for (int i = 0; i < 22; i++) {
                short top = GameState.peek(GameState.board[i]);
                if (top == -1) {
                    continue;
                }
                position++;
                if (position > GameState.dialogWidth && GameHelper.isValidMove(getSuit(top), top)) {
                    GameState.dragSource = 2;
                    GameState.saveSlot = i;
                    GameState.dialogX = GameState.stackCount(i) - 1;
                    GameState.frameStart = 1;
                    GameState.hintIndex = getSuit(top);
                    GameState.dialogWidth = position;
                    return true;
                }
                for (int column = 0; column < 6; column++) {
                    if (column == i) {
                        continue;
                    }
                    short target = GameState.peek(GameState.board[column]);
                    if (target == -1 && i < 6 && GameState.stackCount(i) == 1) {
                        continue;
                    }
                    position++;
                    if (position > GameState.dialogWidth && (target == -1 || ScreenRenderer.isOneRankAbove(top, target))) {
                        GameState.dragSource = 2;
                        GameState.saveSlot = i;
                        GameState.dialogX = GameState.stackCount(i) - 1;
                        GameState.frameStart = 2;
                        GameState.hintIndex = column;
                        GameState.dialogY = target == -1 ? 0 : GameState.stackCount(column) - 1;
                        GameState.dialogWidth = position;
                        return true;
                    }
                }
            }
            // A pass from the start without a move ends the search.
            if (GameState.dialogWidth <= 0) {
                return false;
            }
            GameState.dialogWidth = 0;
        }
    }

    /**
     * Accepts a game-8 deal that has a first move (findMode3Move). The deal loop in the mode-32
     * set-up lays the same boardState out again after a refusal, so a refused deck is reshuffled
     * here unless keepOrder is set.
     */
    public static final boolean isDealValid(boolean keepOrder) {
        if (findMode3Move()) {
            return true;
        }
        if (!keepOrder) {
            GameHelper.shuffle(GameState.boardState);
        }
        return false;
    }

    /**
     * Draws the game-8 board (page 8 of drawScreen): foundations, then the columns and single
     * cards as piles of layout 57 with the first pick raised and the hint lit.
     */
    public static final void drawMode3(Graphics g) {
        boolean hint = GameState.hintShown;
        for (int i = 0; i < 4; i++) {
            GameState.loadFrame(57, i + 22);
            boolean lit = hint && GameState.frameStart == 1 && GameState.hintIndex == i;
            short top = GameState.peek(GameState.dealtRows[i]);
            if (top != -1) {
                GameHelper.drawCard(g, top, GameState.drawX, GameState.drawY, false, lit, true);
            } else {
                GameState.sprites[5].setMode(lit ? 1 : -1);
                GameState.sprites[5].drawFrame(g, i + 56, GameState.drawX, GameState.drawY, 0);
            }
        }

        for (int i = 0; i < 22; i++) {
            int highlight = -1;
            if (hint) {
                if (GameState.dragSource == 2 && GameState.saveSlot == i) {
                    highlight = GameState.dialogX;
                }
                if (GameState.frameStart == 2 && GameState.hintIndex == i) {
                    highlight = GameState.dialogY;
                }
            }
            GameState.loadFrame(57, i);
            ScreenRenderer.drawSlotRow(g, i, GameState.drawX, GameState.drawY, GameState.cardWidth, 10, 1, i == GameState.currentLevel ? 1 : -1, highlight);
        }

        GameHelper.drawSlots(g);
    }

    /**
     * Spider (two suits) update for game 2. Slots as in layout 58: 0-9 columns (board), 10-17 the
     * finished runs (dealtRows, filled in order), 18 the stock (boardState). As in Klondike a
     * selection is the source column in currentLevel with its cards in frameY, top card first,
     * and lastMove of them. Cards build down in any suit, but only a run of one suit moves;
     * soundState counts the cards of the finished runs, so 104 wins.
     */
    public static final void updateTurn() {
        switch (GameState.currentScreen) {
            case 62:
            case 63:
                GameHelper.updateState();
                break;

            case 64:
                // Left and right wrap over the columns, up goes to the stock and down back to the
                // column it came from.
                if (tryAutoMove(3, 3)) {
                    if (GameState.currentItem < 10) {
                        GameState.currentItem = GameState.currentItem == 0 ? 9 : GameState.currentItem - 1;
                    }
                } else if (tryAutoMove(4, 3)) {
                    if (GameState.currentItem < 10) {
                        GameState.currentItem = GameState.currentItem == 9 ? 0 : GameState.currentItem + 1;
                    }
                } else if (tryAutoMove(1, 3)) {
                    if (GameState.currentItem < 10) {
                        GameState.savedCursorColumn = GameState.currentItem;
                        GameState.currentItem = 18;
                    }
                } else if (tryAutoMove(2, 3)) {
                    if (GameState.currentItem == 18) {
                        GameState.currentItem = GameState.savedCursorColumn;
                    }
                } else if (tryAutoMove(5, 3)) {
                    GameState.lastHitId = GameState.currentItem;
                    GameState.skipMenuDraw = true;
                } else {
                    // A queued move command (undo) takes priority over all other input.
                    if (SolitaireHelper.processMoveCommand()) {
                        if (GameState.gridReady) {
                            if (GameState.rowGap < 10) {
                                GameHelper.setDrawRect(58, 0, GameState.rowGap, 5);
                            }
                            if (GameState.colSpan < 10) {
                                GameHelper.setDrawRect(58, 0, GameState.colSpan, 5);
                            }
                        }
                        return;
                    }
                    if (!GameState.entryChanged && GameHelper.isTutorialStep(1)) {
                        clearSelection();
                        tryConsumeTurn(false);
                        return;
                    }
                    if (GameHelper.isTutorialStep(2) && SolitaireHelper.isDelayPassed()) {
                        if (SolitaireHelper.findHint() && GameHelper.tryConsumeCredit()) {
                            GameHelper.beginPause();
                            return;
                        }
                        GameState.showFailure();
                        return;
                    }
                }

                GameState.noRepeat = true;
                if (GameState.isPointerDrag() && GameState.lastHitId != -1 && GameState.lastY == -1) {
                    // A drag lifts the selected run of a column (its top card when the column is
                    // not the selection); the column's rect then follows the pointer. Other slots
                    // are put back in place.
                    GameState.hintShown = false;
                    int slot = GameState.lastHitId;
                    if (slot < 10 && GameState.board[slot][0] != -1) {
                        if (GameState.currentLevel != slot || GameState.lastMove == 0) {
                            selectRun(slot);
                        }
                        GameState.lastX = ScreenRenderer.clearLastMove();
                        GameState.lastY = slot;
                        GameState.send(3, 1);
                    } else if (slot < 10) {
                        GameHelper.setDrawRect(58, 0, slot, 5);
                    } else {
                        ScreenRenderer.drawCell(slot, 58, slot);
                    }
                } else if (GameState.isAreaActive() && GameState.lastY != -1) {
                    // The run is dropped on the first column under it that takes it, without an
                    // animation; otherwise state 75 sends it back.
                    GameState.noRepeat = false;
                    int target = -1;
                    for (int j = 0; j < 10; j++) {
                        if (j == GameState.currentLevel) {
                            continue;
                        }
                        ScreenRenderer.drawItemAt(j, 58, j);
                        boolean hit = GameHelper.isCardHit(GameState.currentLevel, j);
                        GameHelper.setScrollPosition2(j, 58, j);
                        if (hit) {
                            target = j;
                            break;
                        }
                    }
                    if (target != -1 && canTakeRun(target)) {
                        GameState.rowIndex = target;
                        ScreenRenderer.drawSprite(-126, target, 0, GameState.currentLevel, GameState.lastMove, false);
                        moveStackToColumn();
                        GameHelper.onCardPlaced(-1, -1);
                        GameState.send(2, 1);
                        GameHelper.setDrawRect(58, 0, target, 5);
                        GameHelper.setDrawRect(58, 0, GameState.currentLevel, 5);
                        clearSelection();
                        settleColumns();
                    } else {
                        GameState.focusCol = 75;
                    }
                } else if (GameState.lastHitId != -1 && !GameState.isPointerDrag() && GameState.lastY == -1
                        && (GameState.isPointerDown() || GameState.isKeyJustPressed(5))) {
                    GameState.hintShown = false;
                    int slot = GameState.lastHitId;
                    if (slot == 18) {
                        // A row is dealt only while the stock holds cards and no column is empty.
                        clearSelection();
                        boolean emptyColumn = false;
                        for (int i = 0; i < 10; i++) {
                            if (GameState.board[i][0] == -1) {
                                emptyColumn = true;
                            }
                        }
                        if (GameState.boardState[0] != -1 && !emptyColumn) {
                            ++GameState.roundTick;
                            GameState.bonusStep = 0;
                            GameState.focusCol = 80;
                        } else {
                            GameState.showFailure();
                        }
                    } else if (slot < 10) {
                        if (GameState.currentLevel == -1) {
                            selectRun(slot);
                        } else if (slot == GameState.currentLevel) {
                            // Touching the selected column again takes one more card while the
                            // run stays in one suit; otherwise the selection is dropped.
                            int nextIndex = GameState.stackCount(slot) - 1 - GameState.lastMove;
                            if (nextIndex >= 0 && GameState.canStack(peekCardStack(), GameState.board[slot][nextIndex], true)) {
                                GameHelper.countRemaining();
                            } else {
                                clearSelection();
                            }
                        } else if (canTakeRun(slot)) {
                            GameState.rowIndex = slot;
                            GameState.focusCol = 83;
                        } else {
                            selectRun(slot);
                        }
                    }
                }
                break;

            // Waits for the run to land on column rowIndex.
            case 67:
                GameState.noRepeat = false;
                if (GameState.stepCardTween(0)) {
                    moveStackToColumn();
                    GameState.send(2, 1);
                    GameHelper.setDrawRect(58, 0, GameState.rowIndex, 5);
                    clearSelection();
                    settleColumns();
                }
                break;

            // Dropped cards that no column took fly back to their column.
            case 75: {
                GameState.noRepeat = false;
                int fromX = GameState.getSpriteX(GameState.currentLevel);
                int fromY = GameState.getSpriteY(GameState.currentLevel);
                GameHelper.setDrawRect(58, 0, GameState.currentLevel, 5);
                GameState.rowIndex = GameState.currentLevel;
                ScreenRenderer.drawAtWithFlag(fromX, fromY, GameState.getSpriteX(GameState.rowIndex), landingY(GameState.rowIndex), GameState.lastX, false);
                GameState.focusCol = 67;
                return;
            }

            // The king-to-ace run on top of column currentLevel goes to the first empty
            // foundation; undo takes it back together with the move that finished it.
            case 76: {
                GameState.noRepeat = false;
                int foundation = 0;
                while (GameState.dealtRows[foundation][0] != -1) {
                    foundation++;
                }
                GameState.foundSlot = foundation;
                GameState.lastMove = 0;
                for (int i = 0; i < 13; i++) {
                    GameHelper.countRemaining();
                }
                GameState.lastX = ScreenRenderer.clearLastMove();
                recordEvent(-128);
                GameState.sendCommand(-124, foundation, 10, GameState.currentLevel, 0, -13, false);
                GameHelper.setDrawRect(58, 0, GameState.currentLevel, 5);
                ScreenRenderer.drawAtWithFlag(GameState.getSpriteX(GameState.currentLevel), landingY(GameState.currentLevel),
                        GameState.getSpriteX(foundation + 10), GameState.getSpriteY(foundation + 10), GameState.lastX, false);
                GameState.focusCol = 77;
                return;
            }

            case 77:
                GameState.noRepeat = false;
                if (GameState.stepCardTween(0)) {
                    // The king goes in first, so undo gets the run back in its column order.
                    for (int i = GameState.lastMove - 1; i >= 0; i--) {
                        GameState.push(GameState.dealtRows[GameState.foundSlot], GameState.frameY[i]);
                    }
                    GameState.soundState += 13;
                    GameHelper.setScreenNumber(2, false, false);
                    GameState.send(5, 1);
                    GameHelper.onCardPlaced(3, GameState.lastX);
                    clearSelection();
                    settleColumns();
                }
                break;

            // Deals the stock card for column bonusStep; one undo takes back the whole row.
            case 80: {
                GameState.noRepeat = false;
                int column = GameState.bonusStep;
                GameState.lastX = GameState.setFaceUp(GameHelper.popCard(GameState.boardState), true);
                if (column > 0) {
                    recordEvent(-128);
                }
                GameState.sendCommand(-120, column, 0, 18, 0, 1, true);
                GameState.send(4, 1);
                ScreenRenderer.drawAtWithFlag(GameState.getSpriteX(18), GameState.getSpriteY(18), GameState.getSpriteX(column), landingY(column), GameState.lastX, true);
                GameState.focusCol = 81;
                return;
            }

            case 81:
                GameState.noRepeat = false;
                if (GameState.stepCardTween(0)) {
                    GameState.push(GameState.board[GameState.bonusStep], GameState.lastX);
                    GameHelper.setDrawRect(58, 0, GameState.bonusStep, 5);
                    GameState.lastX = -1;
                    if (++GameState.bonusStep < 10) {
                        GameState.focusCol = 80;
                        return;
                    }
                    settleColumns();
                }
                break;

            // The selected run of column currentLevel goes onto column rowIndex.
            case 83: {
                GameState.noRepeat = false;
                int fromX = GameState.getSpriteX(GameState.currentLevel);
                int fromY = GameState.getSpriteY(GameState.currentLevel);
                GameState.lastX = ScreenRenderer.clearLastMove();
                ScreenRenderer.drawSprite(-126, GameState.rowIndex, 0, GameState.currentLevel, GameState.lastMove, false);
                GameHelper.setDrawRect(58, 0, GameState.currentLevel, 5);
                ScreenRenderer.drawAtWithFlag(fromX, fromY, GameState.getSpriteX(GameState.rowIndex), landingY(GameState.rowIndex), GameState.lastX, false);
                GameHelper.onCardPlaced(-1, -1);
                GameState.focusCol = 67;
                return;
            }

            // The uncovered card of column lastSelected is turned face up, as in Klondike.
            case 87:
                GameState.noRepeat = false;
                if (GameState.stepCardTween(0)) {
                    recordEvent(-128);
                    ScreenRenderer.drawSprite(-126, GameState.lastSelected, 0, GameState.lastSelected, 1, true);
                    ++GameState.statsHeight;
                    GameState.push(GameState.board[GameState.lastSelected], GameState.setFaceUp(GameState.hitIndex, true));
                    GameHelper.setDrawRect(58, 0, GameState.lastSelected, 5);
                    if (GameState.bonusState == 0 && !GameState.entryChanged) {
                        GameHelper.drawOverlays();
                    }
                    settleColumns();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Makes the top card of column the selection of game 2; an empty column leaves nothing
     * selected.
     */
    private static void selectRun(int column) {
        clearSelection();
        if (GameState.board[column][0] != -1) {
            GameState.currentLevel = column;
            GameHelper.countRemaining();
        }
    }

    /**
     * Tells whether column takes the selected run of game 2: an empty column, or a top card one
     * rank above the run's lowest card, in any suit.
     */
    private static boolean canTakeRun(int column) {
        short top = GameState.peek(GameState.board[column]);
        return top == -1 || GameState.canStack(peekCardStack(), top, false);
    }

    /**
     * Where a card landing on column of game 2 goes: one cardWidth below an open top card, half
     * that below a face-down one, and on the slot itself for an empty column.
     */
    private static int landingY(int column) {
        short top = GameState.peek(GameState.board[column]);
        if (top == -1) {
            return GameState.getSpriteY(column);
        }
        return GameState.getSpriteY(column) + (GameHelper.isFaceUp(top) ? GameState.cardWidth : GameState.cardWidth >> 1);
    }

    /**
     * After every move of game 2: a column topped by a king-to-ace run of one suit sends it off
     * (76), then a face-down top card is turned (87), then the end is checked: 62 when all runs
     * are off, 63 when the stock is empty and findHint finds no move, otherwise 64.
     */
    private static void settleColumns() {
        for (int i = 0; i < 10; i++) {
            int count = GameState.stackCount(i);
            int k = count - 1;
            while (k > count - 13 && k > 0 && GameState.canStack(GameState.board[i][k], GameState.board[i][k - 1], true)) {
                k--;
            }
            if (count >= 13 && k == count - 13) {
                GameState.currentLevel = i;
                GameState.focusCol = 76;
                return;
            }
        }
        for (int i = 0; i < 10; i++) {
            GameState.currentLevel = i;
            if (GameState.selectCell2(0)) {
                GameState.focusCol = 87;
                return;
            }
        }
        GameState.currentLevel = -1;
        if (GameState.soundState == GameState.selectY) {
            GameState.focusCol = 62;
        } else if (GameState.boardState[0] == -1 && !SolitaireHelper.findHint()) {
            GameState.focusCol = 63;
        } else {
            GameState.focusCol = 64;
        }
    }

    /**
     * drawScreen page of game 1 (layout 45): free cells, foundations and columns with the
     * selection and the hint marked, then the carried cards.
     */
    private static void drawFreeCell(Graphics g) {
        for (int i = 0; i < 4; i++) {
            GameState.loadFrame(45, i + 8);
            short card = GameState.boardCopy[i][0];
            if (card != -1) {
                GameHelper.drawCard(g, card, GameState.drawX, GameState.drawY, GameState.currentLevel == i + 8 && GameState.lastX == -1,
                        GameState.hintShown && GameState.dragSource == 1 && GameState.saveSlot == i + 8, true);
            } else {
                GameState.sprites[5].setMode(-1);
                GameState.sprites[5].drawFrame(g, 77, GameState.drawX, GameState.drawY, 0);
            }

            boolean hinted = GameState.hintShown && GameState.frameStart == 1 && GameState.hintIndex == i;
            GameState.loadFrame(45, i + 12);
            card = GameState.peek(GameState.dealtRows[i]);
            if (card != -1) {
                GameHelper.drawCard(g, card, GameState.drawX, GameState.drawY, false, hinted, true);
            } else {
                GameState.sprites[5].setMode(hinted ? 1 : -1);
                GameState.sprites[5].drawFrame(g, i + 56, GameState.drawX, GameState.drawY, 0);
            }
        }

        for (int i = 0; i < 8; i++) {
            GameState.loadFrame(45, i);
            ScreenRenderer.drawSlotRow(g, i, GameState.drawX, GameState.drawY, GameState.cardWidth, 5, 0,
                    i == GameState.currentLevel && GameState.lastX == -1 ? GameState.lastMove : -1, hintedCard(i));
        }

        drawCarriedCards(g);
    }

    /**
     * drawScreen page of game 2 (layout 58): the stock, the king of each finished run and the
     * columns with the selection and the hint marked, then the carried cards.
     */
    private static void drawSpider(Graphics g) {
        GameState.drawPile(g, GameState.boardState, 18, false, false, false, -1);
        for (int i = 0; i < 8; i++) {
            GameState.loadFrame(58, i + 10);
            if (GameState.dealtRows[i][0] != -1) {
                GameHelper.drawCard(g, GameState.dealtRows[i][0], GameState.drawX, GameState.drawY, false, false, true);
            } else {
                GameState.sprites[5].setMode(-1);
                GameState.sprites[5].drawFrame(g, 77, GameState.drawX, GameState.drawY, 0);
            }
        }

        for (int i = 0; i < 10; i++) {
            GameState.loadFrame(58, i);
            ScreenRenderer.drawSlotRow(g, i, GameState.drawX, GameState.drawY, GameState.cardWidth, 5, 0,
                    i == GameState.currentLevel && GameState.lastX == -1 ? GameState.lastMove : -1, hintedCard(i));
        }

        drawCarriedCards(g);
    }

    /**
     * First card of column marked by the shown hint of games 1 and 2, read as Klondike's page
     * reads it (source dragSource 2, target frameStart 2), or -1.
     */
    private static int hintedCard(int column) {
        int highlight = -1;
        if (GameState.hintShown) {
            if (GameState.dragSource == 2 && GameState.saveSlot == column) {
                highlight = GameState.dialogX;
            }
            if (GameState.frameStart == 2 && GameState.hintIndex == column) {
                highlight = GameState.dialogY;
            }
        }
        return highlight;
    }

    /**
     * Cards of games 1 and 2 on the move: those lifted by a drag, at the dragged rect, and those
     * of the tween in slot 0 (the selected cards while there are any, else the single card or
     * its flip).
     */
    private static void drawCarriedCards(Graphics g) {
        if (GameState.currentLevel != -1 && GameState.lastX != -1 && !GameState.cellFlags[0]) {
            drawCardStack(g, GameState.frameY, GameState.lastMove, GameState.getSpriteX(GameState.currentLevel), GameState.getSpriteY(GameState.currentLevel), GameState.cardWidth);
        }
        if (GameState.cellFlags[0] && !GameState.flags[0] && GameState.lastMove > 0) {
            drawCardStack(g, GameState.frameY, GameState.lastMove, GameState.curX[0], GameState.curY[0], GameState.cardWidth);
        } else {
            GameHelper.drawSlots(g);
        }
    }
}
