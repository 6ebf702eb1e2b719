/*
 * Runs the per-frame play logic for several solitaire variants, with all of their data held in
 * static GameState fields. updateGame is the frame entry: it checks that play is enabled, then
 * switches on gameType and, inside most variants, on screenCode, a step number whose handlers pick
 * the next step by writing screenState, usually 64 to wait for input. processCommand acts on the
 * command in animCommand. It puts cards back the way the forward steps took them: the pair cases
 * add 2 to moveCount and its -119 case subtracts 2. It lifts the cards, slides them over four
 * stepAnimation calls and drops them on the target pile. Cards are shorts with the rank in the low
 * four bits, the suit in bits 4 and 5 and flag bits above, and -1 marks an empty entry. The same
 * class also holds a cycling hint search, calendar and info-page screens, save loading and bet
 * reward arithmetic.
 */
import javax.microedition.lcdui.Graphics;

public final class SolitaireGame {

    /**
     * True only when neither a dialog nor a menu is open. updateDailyReward checks this first, so
     * a bet is never settled while either one covers the board.
     */
    public static boolean isIdle() {
        return !GameState.dialogOpen && !GameState.menuOpen;
    }

    /**
     * Repaints the two slots a drop touched, right one first. Indices 0 to 6 are the seven columns
     * and go through GameLogic.drawCardAt with layout 56. Higher indices go through
     * GameHelper.drawCard with the same index; in updateGameplay these are the suit piles 7 to 10,
     * the hand 11 and the waste 12. Setting redrawRequested makes the next state-64 frame of
     * updateGameplay run its automatic foundation pass.
     */
    private static void drawSlots(int leftCol, int rightCol) {
        GameState.redrawRequested = true;
        if (rightCol <= 6) {
            GameLogic.drawCardAt(56, 0, rightCol, 6);
        } else {
            GameHelper.drawCard(rightCol, 56, rightCol);
        }
        if (leftCol <= 6) {
            GameLogic.drawCardAt(56, 0, leftCol, 6);
        } else {
            GameHelper.drawCard(leftCol, 56, leftCol);
        }
    }

    /**
     * Chooses where play goes after a card has landed. It picks 62 when moveCount has reached
     * targetMoves exactly, 63 when no hint exists and both hand and waste are empty so nothing is
     * left to draw, and 64 otherwise. Example: with targetMoves 52 and moveCount 52, 62 is picked
     * without running the hint search.
     */
    private static void setResultState() {
        if (GameState.moveCount == GameState.targetMoves) {
            GameState.screenState = 62;
        } else if (!findHintMove() && GameState.handCards[0] == -1 && GameState.discardPile[0] == -1) {
            GameState.screenState = 63;
        } else {
            GameState.screenState = 64;
        }
    }

    /**
     * Column rule used by updateGameplay and findHintMove. lead is the card already on top of the
     * target column, or -1 for an empty column, and target is the card to be placed on it.
     */
    private static boolean isValidMove(int lead, int target) {
        // Because lead != -1 is tested first, this condition is true exactly when lead is a real
        // card whose bit 7 (0x80) is clear, and such a lead accepts nothing.
        if (lead != -1 && ((lead >> 7 & 1) != 1 || lead == -1)) {
            return false;
        }
        // An empty column accepts only rank 12; a target of -1 maps to rank -1 and is refused.
        // Example: target 0x2C has rank 0xC, which is 12, so it may open an empty column.
        if (lead == -1) {
            return (target == -1 ? -1 : target & 15) == 12;
        }
        // For two real cards the whole adjacency rule is left to GameHelper.isAdjacentMove.
        return GameHelper.isAdjacentMove(lead, target);
    }

    /**
     * Advances the command in GameState.animCommand by one frame. It returns true when a command
     * was handled, and callers in updateGame and updateGameplay use that to skip input for the
     * frame. Slide commands span several frames. Setup reads six values, lifts the cards into
     * movingCards and switches to -125. -125 steps the slide until stepAnimation reports the end,
     * appends the cards to targetStack and switches to -127. -127 closes the command and sets
     * animCommand back to 0. -119, -118 to -116 and -115 act at once and also go to -127.
     */
    public static final boolean processCommand() {
        switch (GameState.animCommand) {
            // Closing step shared by every command. boardDirty is cleared here because callers
            // redraw the touched columns on the frame it was set, so each move redraws once.
            // turnCounter counts every finished command.
            case -127:
                GameState.boardDirty = false;
                ++GameState.turnCounter;
                GameState.animCommand = 0;
                // undoHistory is a 2000-entry ring indexed by historyLength modulo 2000, and
                // several forward steps push -128 ahead of their records. When the newest entry is
                // such a marker, it is dropped and SolitaireGame2.tryConsumeTurn(true) is called
                // in this same frame.
                if (GameState.historyLength > 0 && GameState.undoHistory[(GameState.historyLength - 1) % 2000] == -128) {
                    --GameState.historyLength;
                    SolitaireGame2.tryConsumeTurn(true);
                    break;
                }
                // With the history empty, audio channel 1 is unmuted through
                // SolitaireGame2.setChannelMuted.
                if (GameState.historyLength <= 0) {
                    SolitaireGame2.setChannelMuted(1, false);
                }
                break;
            // Setup for every command that slides cards between piles. The six values are read in
            // a fixed order: source index, card count, source depth, destination index,
            // destination depth, flip flag. Whatever fills the read source must use that same
            // order, or every later field is shifted.
            case -126: case -124: case -123: case -122: case -121: case -120: case -114: case -113:
            case -112: {
                GameState.srcStack = GameHelper.readShortValue();
                GameState.amount = GameHelper.readShortValue();
                short srcDepth = GameHelper.readShortValue();
                GameState.dstStack = GameHelper.readShortValue();
                short dstDepth = GameHelper.readShortValue();
                boolean faceUp = GameHelper.readShortValue() != 0;
                int offset = 0;
                short[] sourcePile = null;
                // Picks the source and target arrays for the command. updateGameplay queues -124
                // after sending a card to a suit pile, and here -124 takes a card from a suit pile
                // onto a column. -113 goes the other way and adds one to moveCount, matching the
                // decrement made when a card leaves a suit pile.
                switch (GameState.animCommand) {
                    case -126:
                        sourcePile = GameState.stacks[GameState.srcStack];
                        GameState.targetStack = GameState.stacks[GameState.dstStack];
                        break;
                    case -124:
                        sourcePile = GameState.suitPiles[GameState.srcStack];
                        GameState.targetStack = GameState.stacks[GameState.dstStack];
                        break;
                    case -123:
                        sourcePile = GameState.handCards;
                        GameState.targetStack = GameState.stacks[GameState.dstStack];
                        break;
                    case -122:
                        sourcePile = GameState.discardPile;
                        GameState.targetStack = GameState.stacks[GameState.dstStack];
                        break;
                    case -121:
                        sourcePile = GameState.discardPile;
                        GameState.targetStack = GameState.handCards;
                        break;
                    case -120:
                        sourcePile = GameState.stacks[GameState.srcStack];
                        GameState.targetStack = GameState.handCards;
                        break;
                    case -114:
                        sourcePile = GameState.suitPiles[GameState.srcStack];
                        GameState.targetStack = GameState.discardPile;
                        break;
                    case -113:
                        sourcePile = GameState.stacks[GameState.srcStack];
                        GameState.targetStack = GameState.suitPiles[GameState.dstStack];
                        ++GameState.moveCount;
                        break;
                    case -112:
                        sourcePile = GameState.stacks[GameState.srcStack];
                        GameState.targetStack = GameState.discardPile;
                        break;
                    default:
                        break;
                }
                // Only -126, -124, -123 and -122 reach this offset among the setup commands, since
                // they target a column. The card lands one cardSpacing below the current top when
                // the column holds a card, and at the slot's own y when it is empty. Hand, waste
                // and suit-pile targets keep offset 0.
                switch (GameState.animCommand) {
                    case -126: case -124: case -123: case -122: case -119: case -118:
                        offset = GameState.targetStack[0] == -1 ? 0 : GameState.cardSpacing;
                        break;
                    default:
                        break;
                }
                // A negative count is made positive and also taken off moveCount. Forward steps
                // that raise moveCount, such as a card sent to a suit pile, queue -1 in this
                // place. Example: amount -1 becomes 1 and moveCount 30 drops to 29.
                if (GameState.amount < 0) {
                    GameState.amount = -GameState.amount;
                    GameState.moveCount -= GameState.amount;
                }
                int count = GameState.amount;
                boolean showFront = !faceUp;
                int sourceCount = GameLogic.countCards(sourcePile);
                // Takes the top count cards in their existing order. With sourceCount 6 and count
                // 2, entries 4 and 5 go to movingCards[0] and [1] and both become -1 in the
                // source. The source must hold at least count cards, or the index goes negative.
                for (int i = 0; i < count; i++) {
                    short card = sourcePile[sourceCount - count + i];
                    // faceUp false sets bit 7 (0x80) and faceUp true clears it through the 0x37f
                    // mask. The final 0xbf mask keeps only bits 0 to 5 and bit 7, so rank, suit
                    // and that one flag survive while bit 6, bit 8 and above are dropped. Example:
                    // 0x145 with faceUp false gives 0x1C5, then 0x85.
                    GameState.movingCards[i] = (short) ((showFront ? (short) (card | 0x80) : (short) (card & 0x37f)) & 0xbf);
                    sourcePile[sourceCount - count + i] = -1;
                }
                // cardSlots keeps four shorts per slot, and entry 1 of each group is the x; the
                // slot number is depth plus stack index. Example: stack 2 at depth 7 is slot 9,
                // whose x is cardSlots[37]. The y comes from GameHelper.computeY for the same
                // slot.
                short startX = GameState.cardSlots[((srcDepth + GameState.srcStack) << 2) + 1];
                int startY = GameHelper.computeY(GameState.cardSlots, srcDepth + GameState.srcStack);
                short endX = GameState.cardSlots[((dstDepth + GameState.dstStack) << 2) + 1];
                // The end y includes the column offset chosen above, so the card stops below the
                // existing top card.
                int endY = GameHelper.computeY(GameState.cardSlots, dstDepth + GameState.dstStack) + offset;
                GameState.animating = true;
                GameState.animStartX = startX;
                GameState.animCurX = startX;
                GameState.animStartY = startY;
                GameState.animCurY = startY;
                GameState.animEndX = endX;
                GameState.animEndY = endY;
                GameState.animStep = 0;
                GameState.animFaceUp = faceUp;
                // With the flip flag set, animator 10 plays alongside the slide, using frame set 4
                // or 3 as GameLogic.isBaseSuitLow decides for the first moving card. animStepSize
                // is a quarter of its frame count so the flip spreads over the four slide steps.
                // Example: 12 frames gives 3 per step, and 3 frames gives 0, which is raised to 1.
                if (faceUp) {
                    Animator animator = GameState.animators[10];
                    int frameSet = GameLogic.isBaseSuitLow(GameState.movingCards[0]) ? 4 : 3;
                    animator.setParam(Animator.START, 1);
                    animator.setParam(frameSet, 1);
                    animator.posX = startX;
                    animator.posY = startY;
                    if ((GameState.animStepSize = GameState.animators[10].getFrameCount() / 4) == 0) {
                        GameState.animStepSize = 1;
                    }
                }
                // One step is taken on the setup frame, so animStep is already 1 before the first
                // -125 frame. The sprite rect is then set around the start point with 10 and 20
                // pixel margins over a 45 by 75 area.
                stepAnimation();
                GameState.setSpriteRect(startX - 10, startY - 20, 45, 75, GameState.animSprite);
                GameState.animCommand = -125;
                break;
            }
            case -125:
                // stepAnimation returns true on its fourth call, so the cards land on the third
                // -125 frame after setup. They are appended above the target's current count in
                // the order they were lifted, and movingCards is reset to -1 so the next count
                // starts from an empty array.
                if (stepAnimation()) {
                    short[] tmpTarget = GameState.targetStack;
                    int tmpCount = GameLogic.countCards(GameState.movingCards);
                    int targetCount = GameLogic.countCards(tmpTarget);
                    for (int i = 0; i < tmpCount; i++) {
                        tmpTarget[targetCount + i] = GameState.movingCards[i];
                        GameState.movingCards[i] = -1;
                    }
                    // boardDirty stays true through this frame, so the callers redraw the touched
                    // columns before -127 clears it.
                    GameState.animCommand = -127;
                    GameState.boardDirty = true;
                }
                break;
            // Puts two cards back at exact stack positions with no animation. The pair steps in
            // updateGame add 2 to moveCount when they remove a pair, and this takes the 2 back.
            // Values are read as card, stack and depth for the first card, then the same three for
            // the second.
            case -119: {
                short firstCard = GameHelper.readShortValue();
                short srcStack = GameHelper.readShortValue();
                short srcDepth = GameHelper.readShortValue();
                short secondCard = GameHelper.readShortValue();
                short dstStack = GameHelper.readShortValue();
                short dstDepth = GameHelper.readShortValue();
                GameState.srcStack = srcStack;
                GameState.dstStack = dstStack;
                GameState.stacks[srcStack][srcDepth] = firstCard;
                GameState.stacks[dstStack][dstDepth] = secondCard;
                GameState.moveCount -= 2;
                GameState.boardDirty = true;
                GameState.animCommand = -127;
                break;
            }
            // Puts one card back at a given spot. -118 writes into cellCards when that array
            // exists, indexed by the stack value with depth ignored, or else into stacks. -117
            // writes into the hand and -116 into the discard pile at the given depth. Each of them
            // lowers moveCount by one.
            case -118: case -117: case -116: {
                short card = GameHelper.readShortValue();
                short stackIndex = GameHelper.readShortValue();
                short depth = GameHelper.readShortValue();
                switch (GameState.animCommand) {
                    case -118:
                        if (GameState.cellCards != null) {
                            GameState.cellCards[stackIndex] = card;
                            break;
                        }
                        GameState.stacks[stackIndex][depth] = card;
                        break;
                    case -117:
                        GameState.handCards[depth] = card;
                        break;
                    case -116:
                        GameState.discardPile[depth] = card;
                        break;
                    default:
                        break;
                }
                --GameState.moveCount;
                GameState.animCommand = -127;
                break;
            }
            // Moves the discard pile back into the hand with GameLogic.moveCards and lowers
            // redealCount. State 80 of updateGameplay, on an empty hand, calls moveCards with the
            // piles in the other order and passes -115 to SolitaireGame2.setSecondary.
            case -115:
                GameLogic.moveCards(GameState.discardPile, GameState.handCards, true);
                --GameState.redealCount;
                GameState.animCommand = -127;
                break;
            // 0, the idle value, and any unknown command land here, so false tells the caller that
            // input may be handled this frame.
            default:
                return false;
        }
        return true;
    }

    /**
     * Returns a base value plus GameState.randomInt(0, 5). Level 1 always uses 235. Level 2
     * buckets n: 0 gives 240, 1 to 35 gives 245, 36 to 60 gives 250, 61 to 99 gives 255 and 100
     * gives 260. Any other n, and any other level, keeps -1. Example: level 2 with n 50 returns
     * 250 plus the random part.
     */
    public static int rollBonus(final int level, final int n) {
        final int n2 = -1;
        int n3 = n2;
        switch (level) {
            case 1: {
                n3 = 235;
                break;
            }
            case 2: {
                if (n == 0) {
                    n3 = 240;
                    break;
                }
                if (n > 0 && n <= 35) {
                    n3 = 245;
                    break;
                }
                if (n > 35 && n <= 60) {
                    n3 = 250;
                    break;
                }
                if (n > 60 && n <= 99) {
                    n3 = 255;
                    break;
                }
                // Reached only when n is negative or above 99. n2 is -1, so only n == 100 changes
                // the base.
                n3 = n2;
                if (n == 100) {
                    n3 = 260;
                    break;
                }
                break;
            }
        }
        return n3 + GameState.randomInt(0, 5);
    }

    /**
     * State machine in flowState for an optional timed bonus offer. updateGame calls it each frame
     * only when there is no autoplay, no saveCount and gameType is below 12. State 0 waits for the
     * trigger, 1 shows the offer, 2 watches the bonus goal, and 4 shows the result once and moves
     * to 3. States 3 and -1 do nothing more.
     */
    private static void updateFlowState() {
        switch (GameState.flowState) {
            case 0:
                // Triggers only once gameClock passes clockLimit while screenCode is 64 and the
                // pointer is up, so the offer never opens during a drag.
                if (GameState.gameClock > GameState.clockLimit && GameState.screenCode == 64 && !GameState.isPointerDown()) {
                    // Without level time the machine parks at -1, which no case handles, so
                    // nothing is checked again. With level time but no room for a bonus, the flow
                    // is reset and the next screen opened instead.
                    if (GameState.hasLevelTime()) {
                        if (GameState.hasRoomForBonus()) {
                            GameState.showDialog(GameState.bonusText, false, GameState.elapsedValue, false, false, 9, !GameState.isRepeatMode, true, true, 2, false, true);
                            GameState.flowState = 1;
                            // Offer deadline: timer 19 expires 20000 ms from now, and state 1
                            // closes the offer when it does.
                            GameState.timers[19] = System.currentTimeMillis() + 20000L;
                            GameState.timerStarts[19] = 0L;
                            return;
                        }
                        GameState.resetFlow();
                        GameState.openNextScreen();
                        return;
                    }
                    GameState.flowState = -1;
                    return;
                }
                break;
            case 1:
                if (!GameState.hasLevelTime()) {
                    GameState.resetFlow();
                    GameState.flowState = -1;
                    return;
                }
                // Soft key 18, the key handleDayInput counts as confirmed, starts the bonus unless
                // locked. The current clock and moveCount become the baselines that modes 1 and 2
                // measure from. statFlags[1210 + bonusIndex] is set and saved under pso, so this
                // offer stays recorded across sessions.
                if (GameState.clickType == 18 && !GameState.isLocked()) {
                    GameState.bonusPending = true;
                    GameState.flowState = 2;
                    GameState.bonusBaseClock = GameState.gameClock;
                    GameState.bonusBaseMoves = GameState.moveCount;
                    GameState.statFlags[1210 + GameState.bonusIndex] = 1;
                    GameState.saveArray("pso", GameState.statFlags);
                    return;
                }
                // The offer stays open while key 19 is not pressed, timer 19 has not expired and
                // there is still room. A lock keeps it open regardless. Anything else resets the
                // flow and opens the next screen.
                if (GameState.clickType != 19 && !GameLogic.isTimerExpired(19) && GameState.hasRoomForBonus() || GameState.isLocked()) {
                    break;
                }
                GameState.resetFlow();
                GameState.openNextScreen();
                return;
            case 2:
                // Each mode decides when the bonus run ends; breaking out of this switch moves to
                // state 4, and returning keeps waiting. Mode 0 never ends here. Mode 1 ends only
                // once bonusTimeout has passed since the baseline. Mode 2 sets bonusReady when
                // moveCount is bonusMoveNeeded above the baseline, ending then or at the timeout;
                // with baseline 10 and need 5, moveCount 15 ends it ready. Mode 3 ends when
                // bonusLocked turns true, and mode 4 when animCommand is not 0, both with
                // bonusReady false.
                switch (GameState.bonusMode) {
                    case 0:
                        return;
                    case 1:
                        if (GameState.gameClock - GameState.bonusBaseClock > GameState.bonusTimeout) {
                            break;
                        }
                        return;
                    case 2:
                        if (!(GameState.bonusReady = GameState.moveCount - GameState.bonusBaseMoves >= GameState.bonusMoveNeeded)
                                && GameState.gameClock - GameState.bonusBaseClock <= GameState.bonusTimeout) {
                            return;
                        }
                        break;
                    case 3:
                        if (!(GameState.bonusReady = !GameState.bonusLocked)) {
                            break;
                        }
                        return;
                    case 4:
                        if (!(GameState.bonusReady = GameState.animCommand == 0)) {
                            break;
                        }
                        return;
                    default:
                        return;
                }
                GameState.flowState = 4;
                return;
            case 3:
                return;
            // Shows the outcome once. Mode 1 judges success only here, by moveCount equalling
            // targetMoves. forceBonus turns any result into success and is consumed. Message 433
            // is shown for success and 434 otherwise, sound 13 plays on failure, and state 3 stops
            // further work.
            case 4: {
                GameState.bonusPending = false;
                switch (GameState.bonusMode) {
                    case 1:
                        GameState.bonusReady = GameState.moveCount == GameState.targetMoves;
                        break;
                    default:
                        break;
                }
                if (GameState.forceBonus) {
                    GameState.bonusReady = true;
                    GameState.forceBonus = false;
                }
                GameState.clearBonusState();
                String message = GameState.getMessage(GameState.bonusReady ? 433 : 434);
                GameState.showDialog(message, false, GameState.elapsedValue, false, false, 9, false, false, false, 2, true, true);
                GameState.bonusResult = GameState.randomInt2();
                GameState.flowState = 3;
                if (!GameState.bonusReady) {
                    GameState.playSfx(13);
                }
                GameState.flowState = 3;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Clears only the first entry equal to n and leaves later ones alone; nothing changes when n
     * is absent. Passing -1 rewrites an empty entry with -1, so it has no effect.
     */
    public static void removeCard(final short[] array, final int n) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == n) {
                array[i] = -1;
                break;
            }
        }
    }

    /**
     * Picks a message id with a stride of 2 per difficulty plus a random part. Ids start at 379
     * when screenCode is 62 or debug is on, and at 391 otherwise. Example: difficulty 2 on screen
     * 62 starts at 383.
     */
    public static String getStatusText() {
        if (GameState.screenCode == 62 || GameState.isDebug) {
            return GameState.getMessage(379 + (GameState.difficulty << 1) + GameState.randomInt(0, 2));
        }
        return GameState.getMessage(391 + (GameState.difficulty << 1) + GameState.randomInt(0, 2));
    }

    /**
     * Chooses the step that slides a held card back to where it was picked up after a drop found
     * no home. The waste (index 12) gives 85 and columns 0 to 6 give 75. Any other source gives
     * 79; in updateGameplay that is a suit pile 7 to 10.
     */
    private static void setPostMoveState() {
        if (GameState.sourceIndex == 12) {
            GameState.screenState = 85;
        }
        else if (GameState.sourceIndex < 7) {
            GameState.screenState = 75;
        }
        else {
            GameState.screenState = 79;
        }
    }

    /**
     * Moves the slide used by processCommand a quarter of the path per call. Calls one to three
     * place the card at 1/4, 2/4 and 3/4, and the fourth call returns true without moving, since
     * the final placement comes from the pile write. Example: x from 0 to 100 gives 25, 50, 75.
     * From 100 to 0 it gives 75, 50, 25, as the division truncates toward zero.
     */
    public static final boolean stepAnimation() {
        // The flip animator advances by animStepSize only while it is short of its last frame;
        // processCommand sets animStepSize when the slide begins.
        if (GameState.animating && GameState.animFaceUp) {
            final Animator animator = GameState.animators[10];
            if (animator.frame < GameState.animators[10].getFrameCount() - 1) {
                GameState.animators[10].setFrame(animator.frame + GameState.animStepSize);
            }
        }
        if (GameState.animStep < 3) {
            ++GameState.animStep;
            GameState.animCurX = GameState.animStartX + GameState.animStep * (GameState.animEndX - GameState.animStartX) / 4;
            GameState.animCurY = GameState.animStartY + GameState.animStep * (GameState.animEndY - GameState.animStartY) / 4;
            return false;
        }
        // animating is cleared on the fourth call but animStep is not reset, so a new slide must
        // set animStep to 0 first, as processCommand does.
        GameState.animating = false;
        return true;
    }

    /**
     * Selects a variant. Column count and card spacing come from the Constants tables at index
     * type, so type must be a valid index into both.
     */
    public static void loadLevel(final int type) {
        GameState.loadStep = 4;
        GameState.gameType = type;
        GameState.columnCount = Constants.levelCols[type];
        GameState.cardSpacing = Constants.levelRows[type];
    }

    /**
     * Moves the calendar to month n, 0 to 11, of GameState.year. dayCount comes from monthDays,
     * plus one for month 1 in a Gregorian leap year: divisible by 4 and not by 100, or divisible
     * by 400. So month 1 of 2000 gets the extra day and month 1 of 1900 does not.
     */
    public static void setCalendarMonth(final int n) {
        GameState.dayCount = GameState.monthDays[n];
        final int year = GameState.year;
        if ((year % 4 == 0 && year % 100 != 0 || year % 400 == 0) && n == 1) {
            ++GameState.dayCount;
        }
        // The selected day is clamped into 1..dayCount, so moving from the 31st into a 30-day
        // month leaves day 30.
        if (GameState.day > GameState.dayCount) {
            GameState.day = GameState.dayCount;
        }
        if (GameState.day < 1) {
            GameState.day = 1;
        }
        // Fields 2 and 5 are java.util.Calendar MONTH and DAY_OF_MONTH, and 7 below is
        // DAY_OF_WEEK. Setting day 1 makes the weekday read below that of the first of the month.
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so n2 is 0 for Sunday through 6 for Saturday. It
        // is stored in all three weekday fields before GameLogic.refreshDayCounters runs.
        GameState.calendar.set(2, n);
        GameState.calendar.set(5, 1);
        final int n2 = GameState.calendar.get(7) - 1;
        GameState.weekdayCur = n2;
        GameState.firstWeekday = n2;
        GameState.weekdayStart = n2;
        GameLogic.refreshDayCounters();
    }

    /**
     * Zeroes every achievement entry and writes the array under Achievements, so the reset
     * persists.
     */
    public static void clearAchievements() {
        for (int i = 0; i < GameState.achievements.length; ++i) {
            GameState.achievements[i] = 0;
        }
        GameState.saveArray("Achievements", GameState.achievements);
    }

    /**
     * Draws a pile's back as a few narrow strips and records where its top ends. There is one
     * strip per started ten cards, none for a single card or fewer, and at most 5: 25 cards gives
     * 3, 45 gives 5, and 60 would give 7 but is capped at 5. The end point goes to secondX/secondY
     * or primaryX/primaryY. updateGame uses these as the start of deals from the hand and the
     * landing spot on the waste.
     */
    public static void fanCards(int x, int y, int cardCount, int style, boolean isSecond) {
        int pileCount = cardCount > 1 ? cardCount / 10 + 1 : 0;
        if (pileCount > 5) {
            pileCount = 5;
        }
        int width = GameState.sprites[5].getFrameWidth(0);
        int height = GameState.sprites[5].getFrameHeight(0) + 10;
        // Strips are a quarter of the card frame wide. The first strip keeps that width even below
        // 8, and later ones are at least 8 wide, while each strip moves x by a quarter of the
        // current width. Example: frame width 24 draws a 6-wide strip, then 8-wide strips 2 pixels
        // apart.
        int step = width >> 2;
        for (int i = 0; i < pileCount; i++) {
            GameState.drawCardStrip(GameState.graphics, x, y, step, height, style);
            if (step < 8) {
                step = 8;
            }
            x += step >> 2;
        }
        if (isSecond) {
            GameState.secondX = x;
            GameState.secondY = y;
            return;
        }
        GameState.primaryX = x;
        GameState.primaryY = y;
    }

    /**
     * Per-frame update of the play screen. HUD keys come first. If play is running, animators tick
     * and the variant chosen by gameType runs one step of its screenCode machine. Shared checks
     * then run in order: script goals, a one-time tip, lock and press timeouts, the bonus offer,
     * the clock and time limit, and a pending save. When play is not running, the method
     * transitions to screen 49 or 24.
     */
    public static final void updateGame() {
        // HUD keys are polled while the game itself may not act, or while nothing is selected or
        // held (selectedA and selectedB both -1), so they never compete with a drag.
        if (!GameState.canRunGame || GameState.selectedA == -1 && GameState.selectedB == -1) {
            GameLogic.updateHudKeys();
        }
        // Play runs only while cardSelectionMode is non-zero and there is no menu input or
        // menuLocked[0] holds; otherwise control drops to the transition at the end.
        if (GameState.cardSelectionMode != 0 && (!GameState.hasMenuInput || GameState.menuLocked[0])) {
            // In autoplay, a ready pick in selection mode 2 resets the game, plays sound 16 and
            // points the transition at screen 38 in the same frame.
            if (GameState.hasAutoPlay && GameState.pickReady && GameState.cardSelectionMode == 2) {
                GameState.canRunGame = false;
                GameState.resetGame();
                GameState.playSfx(16);
                GameState.transitionTarget = GameState.elapsedValue;
                GameState.transitionScreen = 38;
                return;
            }
            GameHelper.updateAnimations();
            switch (GameState.screenCode) {
                // Screen 112 runs one frame of pointer handling, then returns the variant to state
                // 64. In autoplay it transitions to screen 38 and draws background 2 or 9.
                // Otherwise it mutes channel 2 and clears board data. When a save trigger is set
                // and saves were counted, it also prepares the save text and transitions to screen
                // 35.
                case 112:
                    GameState.handlePointerAction(GameState.gameValue, GameState.frameDelta);
                    GameState.playerFlag = true;
                    if (GameState.hasAutoPlay) {
                        GameState.transitionTarget = GameState.elapsedValue;
                        GameState.transitionScreen = 38;
                        GameState.isTransitioning = true;
                        drawScreen(GameState.hasSelectionMode ? 2 : 9);
                    } else {
                        SolitaireGame2.setChannelMuted(2, true);
                        GameState.clearBoardData();
                        if (GameState.hasSaveTrigger && GameState.saveCount != 0) {
                            GameState.saveText = GameState.getText(GameState.playerIndex);
                            GameState.saveTextX = 32;
                            GameState.saveFlag1 = false;
                            GameState.saveFlag2 = false;
                            GameState.saveTextY = 20;
                            GameState.saveTextZ = 2;
                            GameState.transitionTarget = GameState.elapsedValue;
                            GameState.transitionScreen = 35;
                            GameState.isTransitioning = true;
                        }
                    }
                    GameState.screenState = 64;
                    return;
                default:
                    GameState.animators[11].tick(GameState.frameDelta);
                    // A pending dialog switches to screen 40 unless that screen is already
                    // current.
                    if (GameState.isDialogActive() && GameState.elapsedValue != 40 && GameState.hasPendingDialog() && GameState.isVisibleFlag) {
                        GameState.transitionTarget = GameState.elapsedValue;
                        GameState.transitionScreen = 40;
                        GameState.isTransitioning = true;
                    }
                    // Labelled so that deep branches can leave the variant switch at once and
                    // still run the shared checks that follow it.
                    gameTypeSwitch:
                    switch (GameState.gameType) {
                        // gameType 0 is the seven-column game handled in updateGameplay.
                        case 0:
                            updateGameplay();
                            break;
                        // gameType 3: a grid five slots wide in which each slot keeps a single
                        // card at index 0, and two touching cards of equal rank are removed. A tap
                        // on slot 25 starts a gap fill. States: 64 input, 76 match test, 77 gap
                        // fill, 66 waiting for a card to land.
                        case 3:
                            switch (GameState.screenCode) {
                                case 62:
                                case 63:
                                    GameLogic.setupTable();
                                    break;
                                case 64:
                                    // While a recorded command plays, input is ignored.
                                    // needsRefresh defers one board refresh to the first idle
                                    // frame after it.
                                    if (!processCommand()) {
                                        if (GameState.needsRefresh) {
                                            GameState.refreshBoard();
                                            GameState.needsRefresh = false;
                                        }
                                        // In selection mode 1 the turn goes to
                                        // SolitaireGame2.tryConsumeTurn; when that succeeds, the
                                        // selection is cleared and the board is refreshed on the
                                        // next frame.
                                        if (!GameState.hasAutoPlay && GameState.cardSelectionMode == 1) {
                                            if (SolitaireGame2.tryConsumeTurn(false)) {
                                                GameState.selectedB = -1;
                                                GameState.selectedX = -1;
                                                GameState.needsRefresh = true;
                                            }
                                        } else if (GameState.cardSelectionMode == 2
                                                && System.currentTimeMillis() - GameState.lastTapTime >= 200L) {
                                            // Mode 2 asks for help at most once per 200 ms after
                                            // the last tap. Credits are taken only when
                                            // hasMovesLeft is true, because && stops first.
                                            // Otherwise sound 13 and the animator 12 cue play.
                                            if (GameState.hasMovesLeft() && GameLogic.tryDeductCredits()) {
                                                GameLogic.startTimedEvent();
                                            } else {
                                                GameState.playSfx(13);
                                                GameState.animators[12].setParam(4, 1);
                                            }
                                        }
                                        // A tap on a real slot other than 25 handles selection.
                                        // The first tap selects. Tapping the same slot again
                                        // clears it. Tapping another filled slot stores it in
                                        // selectedX and moves to the match test in state 76. Empty
                                        // slots are ignored.
                                        if (GameHelper.getTappedSlot() != -1 && GameHelper.getTappedSlot() != 25 && GameState.isPointerTapped()) {
                                            GameState.bonusLocked = false;
                                            if (GameState.stacks[GameHelper.getTappedSlot()][0] != -1) {
                                                if (GameState.selectedB == -1) {
                                                    GameState.selectedB = GameHelper.getTappedSlot();
                                                } else if (GameState.selectedB == GameHelper.getTappedSlot()) {
                                                    GameState.selectedB = -1;
                                                } else if (GameState.selectedB != GameHelper.getTappedSlot()) {
                                                    GameState.selectedX = GameHelper.getTappedSlot();
                                                    GameState.screenState = 76;
                                                }
                                            }
                                        } else if (GameState.isTapInRect(GameState.cardSlots, 25, false)) {
                                            // Slot 25 starts a gap fill with countMove false, so a
                                            // fill that moves nothing is not counted as a move in
                                            // state 77.
                                            GameState.countMove = false;
                                            GameState.screenState = 77;
                                        }
                                    }
                                    break;
                                // When the card on animation slot 0 lands, it is written into the
                                // empty slot chosen by state 77 with bit 7 set, and state 77 runs
                                // again for the next gap. countMove becomes true, so the finished
                                // fill counts once as a move.
                                case 66:
                                    if (GameState.waitAnimation(0)) {
                                        GameState.stacks[GameState.selectedB][0] = (short) (GameState.selectedX | 0x80);
                                        GameState.selectedX = -1;
                                        GameState.selectedB = -1;
                                        GameState.countMove = true;
                                        GameState.screenState = 77;
                                    }
                                    break;
                                case 76: {
                                    short first = GameState.stacks[GameState.selectedB][0];
                                    short second = GameState.stacks[GameState.selectedX][0];
                                    if ((first == -1 ? -1 : first & 0xf) == (second == -1 ? -1 : second & 0xf)) {
                                        // Row is slot / 5 and column is slot % 5. Example: slots 7
                                        // and 13 are row 1 column 2 and row 2 column 3, so they
                                        // touch. Slots 4 and 5 are consecutive but sit in columns
                                        // 4 and 0, so they do not.
                                        int firstRow = GameState.selectedB / 5;
                                        int firstCol = GameState.selectedB % 5;
                                        int secondRow = GameState.selectedX / 5;
                                        // matched cards must touch, diagonals included
                                        if (Math.abs(firstCol - GameState.selectedX % 5) <= 1 && Math.abs(firstRow - secondRow) <= 1
                                                && GameState.stacks[GameState.selectedB][0] != -1 && GameState.stacks[GameState.selectedX][0] != -1) {
                                            GameState.animators[12].setParam(2, 1);
                                            // The pair is recorded before both cards are cleared
                                            // so that the record still holds their values and
                                            // slots. moveCount rises by 2, which processCommand's
                                            // -119 case takes back when it puts two cards back.
                                            GameLogic.pushEventRecord(GameState.stacks[GameState.selectedB][0], GameState.selectedB, 0,
                                                    GameState.stacks[GameState.selectedX][0], GameState.selectedX, 0);
                                            GameState.moveCount += 2;
                                            GameLogic.updateStatsOnAction(3, GameState.stacks[GameState.selectedB][0]);
                                            GameLogic.updateStatsOnAction(3, GameState.stacks[GameState.selectedX][0]);
                                            short matched = GameState.stacks[GameState.selectedB][0];
                                            GameState.lastSuit = matched == -1 ? -1 : matched & 0xf;
                                            GameState.stacks[GameState.selectedB][0] = -1;
                                            GameState.stacks[GameState.selectedX][0] = -1;
                                            GameState.selectedX = -1;
                                            // Clearing the last needed pair ends the round in 62
                                            // with undo disabled. The break leaves the case before
                                            // the selection lines below, so screenState stays 62.
                                            if (GameState.moveCount == GameState.targetMoves) {
                                                GameState.canUndo = false;
                                                GameState.screenState = 62;
                                                break;
                                            }
                                            GameState.refreshBoard();
                                        }
                                    }
                                    // After a match selectedX is already -1, so the selection
                                    // clears; after a mismatch, the second tapped slot becomes the
                                    // new selection.
                                    GameState.selectedB = GameState.selectedX;
                                    GameState.screenState = 64;
                                    break;
                                }
                                // Gap fill: for the first empty slot i, the next filled slot after
                                // it is slid into i. If none follows, the hand's top card is dealt
                                // into i instead. Each move ends in state 66, which writes the
                                // card and returns here, so gaps close one per animation.
                                case 77: {
                                    for (int i = 0; i < GameState.stacks.length; i++) {
                                        if (GameState.stacks[i][0] == -1) {
                                            int next;
                                            // next stops at the last slot even when that slot is
                                            // empty, which is why the slot is checked again below.
                                            for (next = i; next < GameState.stacks.length - 1 && GameState.stacks[next][0] == -1; next++) {
                                            }
                                            if (GameState.stacks[next][0] != -1) {
                                                GameState.selectedB = i;
                                                GameState.selectedX = GameState.stacks[next][0];
                                                GameState.stacks[next][0] = -1;
                                                short fromX = GameState.cardSlots[(next << 2) + 1];
                                                int fromY = GameHelper.computeY(GameState.cardSlots, next);
                                                short toX = GameState.cardSlots[(i << 2) + 1];
                                                int toY = GameHelper.computeY(GameState.cardSlots, i);
                                                GameState.animateCard(fromX, fromY, toX, toY, GameState.selectedX, false, 6, 0);
                                                GameState.playSfx(3);
                                                // stateHistory is a ring of the last 5 states. A
                                                // -128 marker goes before the record unless the most
                                                // recent entry is 64, so the first move after the
                                                // tap has none and each later move in the same fill
                                                // has one.
                                                if (GameState.stateHistory[(GameState.stateHistoryPos - 1) % 5] != 64) {
                                                    GameState.undoHistory[GameState.historyLength++ % 2000] = -128;
                                                }
                                                // Records a -126 command naming slots i and next
                                                // with count 1. Channels 2 and 1 are unmuted, and
                                                // canUndo and bonusLocked are cleared.
                                                GameState.queueMove(-126, i, 0, next, 0, 1, false);
                                                GameState.canUndo = false;
                                                GameState.bonusLocked = false;
                                                SolitaireGame2.setChannelMuted(2, false);
                                                SolitaireGame2.setChannelMuted(1, false);
                                                GameState.screenState = 66;
                                                break gameTypeSwitch;
                                            }
                                            // With no filled slot after the gap, the hand's last
                                            // card is dealt into slot i from primaryX/primaryY,
                                            // the hand position recorded by fanCards. A -120
                                            // record naming slot i and slot 25 is queued.
                                            if (GameState.handCards[0] != -1) {
                                                int handCount = GameLogic.countCards(GameState.handCards);
                                                GameState.selectedX = GameState.handCards[handCount - 1];
                                                GameState.handCards[handCount - 1] = -1;
                                                GameState.selectedB = i;
                                                short toX = GameState.cardSlots[(i << 2) + 1];
                                                int toY = GameHelper.computeY(GameState.cardSlots, i);
                                                GameState.animateCard(GameState.primaryX, GameState.primaryY, toX, toY, GameState.selectedX, true, 6, 0);
                                                if (GameState.stateHistory[(GameState.stateHistoryPos - 1) % 5] != 64) {
                                                    GameState.undoHistory[GameState.historyLength++ % 2000] = -128;
                                                }
                                                GameState.queueMove(-120, i, 0, 25, 0, 1, true);
                                                GameLogic.updateStatsOnAction(5, -1);
                                                GameState.playSfx(6);
                                                GameState.canUndo = false;
                                                GameState.bonusLocked = false;
                                                SolitaireGame2.setChannelMuted(2, false);
                                                SolitaireGame2.setChannelMuted(1, false);
                                                GameState.screenState = 66;
                                                break gameTypeSwitch;
                                            }
                                        }
                                    }
                                    // Reached once no gap remains to fill. If no moves remain and
                                    // the cards still missing from targetMoves equal
                                    // autoSolveThreshold, autoSolveFlag is set and stat 7 updated.
                                    boolean movesLeft = GameState.hasMovesLeft();
                                    if (!movesLeft && GameState.targetMoves - GameState.moveCount == GameState.autoSolveThreshold) {
                                        GameState.autoSolveFlag = true;
                                        GameLogic.updateStatsOnAction(7, -1);
                                    }
                                    // Only a fill that moved something counts: movesMade rises and
                                    // lastSuit and comboCount reset. With moves left, channels 1
                                    // and 2 are muted and board data cleared. The round continues
                                    // in 64 or ends in 63.
                                    if (GameState.countMove) {
                                        GameState.movesMade++;
                                        GameState.lastSuit = -1;
                                        GameState.comboCount = 0;
                                        if (movesLeft) {
                                            SolitaireGame2.setChannelMuted(2, true);
                                            SolitaireGame2.setChannelMuted(1, true);
                                            GameState.clearBoardData();
                                        }
                                    }
                                    GameState.screenState = movesLeft ? 64 : 63;
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        // gameType 4: four columns (stacks 0 to 3) and a hand at slot 4. Tapping
                        // two column tops of the same suit removes both. Tapping slot 4 deals one
                        // hand card onto each column in turn through states 78 and 66.
                        case 4:
                            switch (GameState.screenCode) {
                                case 62:
                                case 63:
                                    GameLogic.setupTable();
                                    break;
                                case 64:
                                    // After a recorded command, only touched column indices below
                                    // 4 are redrawn.
                                    if (processCommand()) {
                                        if (GameState.boardDirty) {
                                            if (GameState.srcStack < 4) {
                                                GameLogic.drawCardAt(49, 0, GameState.srcStack, 15);
                                            }
                                            if (GameState.dstStack < 4) {
                                                GameLogic.drawCardAt(49, 0, GameState.dstStack, 15);
                                            }
                                        }
                                        break;
                                    }
                                    if (!GameState.hasAutoPlay && GameState.cardSelectionMode == 1) {
                                        SolitaireGame2.tryConsumeTurn(false);
                                        break;
                                    }
                                    // Help requests follow the same 200 ms throttle as gameType 3,
                                    // using GameLogic.findMatchingPair. Credits are deducted only
                                    // when a pair exists.
                                    if (GameState.cardSelectionMode == 2 && System.currentTimeMillis() - GameState.lastTapTime >= 200L) {
                                        if (GameLogic.findMatchingPair() && GameLogic.tryDeductCredits()) {
                                            GameLogic.startTimedEvent();
                                            break;
                                        }
                                        GameState.playSfx(13);
                                        GameState.animators[12].setParam(4, 1);
                                        break;
                                    }
                                    // A tap counts only when it also falls inside the slot's rect.
                                    // Selection then works as in gameType 3, with the second slot
                                    // kept in secondStack. A tap inside a column ends the frame
                                    // here even if it selects nothing.
                                    if (GameHelper.getTappedSlot() != -1 && GameHelper.getTappedSlot() != 4) {
                                        int slot = GameHelper.getTappedSlot();
                                        if (GameState.isTapInRect(GameState.cardSlots, slot, false)) {
                                            GameState.bonusLocked = false;
                                            if (GameState.stacks[GameHelper.getTappedSlot()][0] != -1) {
                                                if (GameState.selectedB == -1) {
                                                    GameState.selectedB = GameHelper.getTappedSlot();
                                                } else if (GameState.selectedB == GameHelper.getTappedSlot()) {
                                                    GameState.selectedB = -1;
                                                } else if (GameState.selectedB != GameHelper.getTappedSlot()) {
                                                    GameState.secondStack = GameHelper.getTappedSlot();
                                                    GameState.screenState = 76;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                    // A tap on slot 4 counts as a move and resets chain and combo,
                                    // but dealing starts only when the hand holds cards.
                                    if (GameState.isTapInRect(GameState.cardSlots, 4, false)) {
                                        GameState.bonusLocked = false;
                                        GameState.movesMade++;
                                        GameState.chainLength = 0;
                                        GameState.chainStart = -1;
                                        GameState.comboCount = 0;
                                        if (GameLogic.countCards(GameState.handCards) > 0) {
                                            GameState.selectedB = -1;
                                            GameState.dealIndex = 0;
                                            GameState.screenState = 78;
                                        }
                                    }
                                    break;
                                // Writes the dealt card with bit 7 onto column dealIndex, redraws
                                // it and records a -120 command. Columns 1 to 3 each get a -128
                                // marker first and column 0 does not. After column 3 the deal
                                // ends: with an empty hand and no pair left the round ends in 63,
                                // otherwise play resumes at 64.
                                case 66:
                                    if (GameState.waitAnimation(0)) {
                                        short[] column = GameState.stacks[GameState.dealIndex];
                                        column[GameLogic.countCards(column)] = (short) (GameState.selectedX | 0x80);
                                        GameState.selectedX = -1;
                                        GameLogic.drawCardAt(49, 0, GameState.dealIndex, 15);
                                        if (GameState.dealIndex > 0) {
                                            GameState.undoHistory[GameState.historyLength++ % 2000] = -128;
                                        }
                                        GameState.queueMove(-120, GameState.dealIndex, 0, 4, 0, 1, true);
                                        if (++GameState.dealIndex == 4) {
                                            GameLogic.updateStatsOnAction(5, -1);
                                            if (GameLogic.countCards(GameState.handCards) == 0 && !GameLogic.findMatchingPair()) {
                                                GameState.screenState = 63;
                                            } else {
                                                GameState.screenState = 64;
                                            }
                                        } else {
                                            GameState.screenState = 78;
                                        }
                                    }
                                    break;
                                // The value GameHelper.getRowFlag returns for each column is
                                // compared by suit, bits 4 and 5. A match removes both tops, adds
                                // 2 to moveCount, records both cards with their depths and redraws
                                // both columns. Depth is count minus one, so a column of 3 cards
                                // gives depth 2.
                                case 76: {
                                    short firstTop = GameHelper.getRowFlag(GameState.selectedB);
                                    short secondTop = GameHelper.getRowFlag(GameState.secondStack);
                                    if ((firstTop == -1 ? -1 : firstTop >> 4 & 3) == (secondTop == -1 ? -1 : secondTop >> 4 & 3)) {
                                        int firstDepth = GameLogic.countCards(GameState.stacks[GameState.selectedB]) - 1;
                                        int secondDepth = GameLogic.countCards(GameState.stacks[GameState.secondStack]) - 1;
                                        GameState.moveCount += 2;
                                        GameLogic.pushEventRecord(GameState.stacks[GameState.selectedB][firstDepth], GameState.selectedB, firstDepth,
                                                GameState.stacks[GameState.secondStack][secondDepth], GameState.secondStack, secondDepth);
                                        GameLogic.updateStatsOnAction(3, GameState.stacks[GameState.selectedB][firstDepth]);
                                        GameLogic.updateStatsOnAction(3, GameState.stacks[GameState.secondStack][secondDepth]);
                                        GameState.stacks[GameState.selectedB][firstDepth] = -1;
                                        GameState.stacks[GameState.secondStack][secondDepth] = -1;
                                        GameLogic.drawCardAt(49, 0, GameState.selectedB, 15);
                                        GameLogic.drawCardAt(49, 0, GameState.secondStack, 15);
                                        GameState.animators[12].setParam(2, 1);
                                        GameLogic.updateStatsOnAction(-1, -1);
                                        GameState.selectedB = -1;
                                        if (GameState.moveCount == GameState.targetMoves) {
                                            GameState.screenState = 62;
                                            break;
                                        }
                                        if (GameLogic.countCards(GameState.handCards) == 0 && !GameLogic.findMatchingPair()) {
                                            GameState.screenState = 63;
                                            break;
                                        }
                                    } else {
                                        // Different suits: the second column becomes the new
                                        // selection.
                                        GameState.selectedB = GameState.secondStack;
                                    }
                                    GameState.screenState = 64;
                                    break;
                                }
                                // Deal step: the hand's last card flies from primaryX/primaryY to
                                // column dealIndex, one cardSpacing lower when the column already
                                // holds a card, and state 66 then writes it.
                                case 78: {
                                    int handCount = GameLogic.countCards(GameState.handCards);
                                    GameState.selectedX = GameState.handCards[handCount - 1];
                                    GameState.handCards[handCount - 1] = -1;
                                    short toX = GameState.cardSlots[(GameState.dealIndex << 2) + 1];
                                    int toY = GameHelper.computeY(GameState.cardSlots, GameState.dealIndex);
                                    int offset = GameState.stacks[GameState.dealIndex][0] == -1 ? 0 : GameState.cardSpacing;
                                    GameState.animateCard(GameState.primaryX, GameState.primaryY, toX, toY + offset, GameState.selectedX, true, 6, 0);
                                    GameState.playSfx(4);
                                    GameState.screenState = 66;
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        // gameType 6: seven columns (0 to 6), a hand at slot 7 and a waste at slot
                        // 8. Tapping the hand turns its last card onto the waste. Tapping a column
                        // whose top fits the waste rank rule moves that top onto the waste.
                        case 6:
                            switch (GameState.screenCode) {
                                case 62:
                                case 63:
                                    GameLogic.setupTable();
                                    break;
                                case 64:
                                    if (processCommand()) {
                                        // After a recorded command, only a destination column
                                        // below 7 is redrawn.
                                        if (GameState.boardDirty && GameState.dstStack < 7) {
                                            GameLogic.drawCardAt(48, 0, GameState.dstStack, 10);
                                        }
                                        break;
                                    }
                                    if (!GameState.hasAutoPlay && GameState.cardSelectionMode == 1) {
                                        SolitaireGame2.tryConsumeTurn(false);
                                        break;
                                    }
                                    if (GameState.cardSelectionMode == 2 && System.currentTimeMillis() - GameState.lastTapTime >= 200L) {
                                        if (GameHelper.findPlayable() && GameLogic.tryDeductCredits()) {
                                            GameLogic.startTimedEvent();
                                            break;
                                        }
                                        GameState.playSfx(13);
                                        GameState.animators[12].setParam(4, 1);
                                        break;
                                    }
                                    if (GameHelper.getTappedSlot() != -1) {
                                        int slot = GameHelper.getTappedSlot();
                                        if (GameState.isTapInRect(GameState.cardSlots, slot, false)) {
                                            GameState.bonusLocked = false;
                                            if (GameHelper.getTappedSlot() < 7 && GameLogic.countCards(GameState.stacks[GameHelper.getTappedSlot()]) > 0) {
                                                short top = GameHelper.getRowFlag(GameHelper.getTappedSlot());
                                                short wasteTop = GameState.lastCard(GameState.discardPile);
                                                // Example: waste rank 4 against column rank 5 gives
                                                // diff 1. Rank 0 against rank 12 gives 12. Rank 3
                                                // against 7 gives 4, which plays sound 13 and the
                                                // animator 12 cue instead of moving.
                                                int diff = Math.abs((wasteTop == -1 ? -1 : wasteTop & 0xf) - (top == -1 ? -1 : top & 0xf));
                                                // ranks one apart, or king and ace
                                                if (diff != 1 && diff != 12) {
                                                    GameState.playSfx(13);
                                                    GameState.animators[12].setParam(4, 1);
                                                } else {
                                                    GameState.selectedB = GameHelper.getTappedSlot();
                                                    GameState.screenState = 65;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                    // Releasing on the hand with cards left starts a deal and
                                    // clears runLength, streak and the 13 rank counters.
                                    if (GameState.isSlotReleased(GameState.cardSlots, 7) && GameLogic.countCards(GameState.handCards) > 0) {
                                        GameState.runLength = 0;
                                        GameState.streak = 0;
                                        for (int i = 0; i < 13; i++) {
                                            GameState.rankCounts[i] = 0;
                                        }
                                        GameState.screenState = 78;
                                    }
                                    break;
                                // Lifts the column top into selectedA and slides it to
                                // secondX/secondY, the waste top position recorded by fanCards.
                                case 65: {
                                    GameState.selectedA = GameHelper.getRowFlag(GameState.selectedB);
                                    GameState.stacks[GameState.selectedB][GameLogic.countCards(GameState.stacks[GameState.selectedB]) - 1] = -1;
                                    short fromX = GameState.cardSlots[(GameState.selectedB << 2) + 1];
                                    int fromY = GameHelper.computeY(GameState.cardSlots, GameState.selectedB);
                                    GameState.animateCard(fromX, fromY, GameState.secondX, GameState.secondY, GameState.selectedA, false, 6, 0);
                                    GameState.screenState = 66;
                                    break;
                                }
                                // Lands the card on the waste with bit 7 set. If the previous
                                // state was 65 the card came from a column: moveCount rises and a
                                // -122 record is queued with -1 as its count, so processCommand
                                // takes that point back. Otherwise the card came from the hand and
                                // a -121 record is queued.
                                case 66:
                                    if (GameState.waitAnimation(0)) {
                                        short[] waste = GameState.discardPile;
                                        waste[GameLogic.countCards(waste)] = (short) (GameState.selectedA | 0x80);
                                        if (GameState.stateHistory[(GameState.stateHistoryPos - 1) % 5] == 65) {
                                            GameState.animators[12].setParam(2, 1);
                                            GameState.moveCount++;
                                            GameLogic.updateStatsOnAction(3, GameState.selectedA);
                                            GameLogic.drawCardAt(48, 0, GameState.selectedB, 10);
                                            GameState.queueMove(-122, 0, 8, GameState.selectedB, 0, -1, false);
                                        } else {
                                            GameState.queueMove(-121, 0, 8, 7, 0, 1, true);
                                        }
                                        GameState.selectedA = -1;
                                        // moveCount at or above targetMoves ends the round in 62.
                                        // An empty hand with nothing playable ends it in 63. Both
                                        // set autoSolveFlag and update stat 7.
                                        if (GameState.moveCount >= GameState.targetMoves) {
                                            GameState.autoSolveFlag = true;
                                            GameLogic.updateStatsOnAction(7, -1);
                                            GameState.screenState = 62;
                                        } else if (GameLogic.countCards(GameState.handCards) == 0 && !GameHelper.findPlayable()) {
                                            GameState.autoSolveFlag = true;
                                            GameLogic.updateStatsOnAction(7, -1);
                                            GameState.screenState = 63;
                                        } else {
                                            GameState.screenState = 64;
                                        }
                                    }
                                    break;
                                // An empty waste has no fanned position yet, so the target is slot
                                // 8's own rect: cardSlots[33] is its x because (8 << 2) + 1 is 33.
                                case 78: {
                                    int handCount = GameLogic.countCards(GameState.handCards);
                                    GameState.selectedA = GameState.handCards[handCount - 1];
                                    GameState.handCards[handCount - 1] = -1;
                                    int toX = GameState.discardPile[0] != -1 ? GameState.secondX : (int) GameState.cardSlots[33];
                                    int toY = GameState.discardPile[0] != -1 ? GameState.secondY : GameHelper.computeY(GameState.cardSlots, 8);
                                    GameState.animateCard(GameState.primaryX, GameState.primaryY, toX, toY, GameState.selectedA, true, 6, 0);
                                    GameState.playSfx(4);
                                    GameState.screenState = 66;
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        // gameTypes 7, 9, 12, 14 and 15 run entirely in GameLogic or
                        // SolitaireGame2.
                        case 7:
                            GameLogic.handlePlayInput();
                            break;
                        case 9:
                            SolitaireGame2.updateModeNine();
                            break;
                        // gameType 11: columns are indexed so that a card of rank r is sent to
                        // column r. A card sent there is tucked under that column in state 73, and
                        // the column's top card comes out next. hasHintFlag records whether that
                        // card's rank equals the column it ends on.
                        case 11:
                            switch (GameState.screenCode) {
                                case 62:
                                case 63:
                                    GameLogic.setupTable();
                                    break;
                                case 64:
                                    // hintCard holds the slot the pointer is on, or -1 for none.
                                    if (GameState.hintCard != -1) {
                                        if (GameState.isPointerTapped()) {
                                            short top;
                                            // On a tap with the pointer up, the card goes to the
                                            // tapped column through state 69 when the selected
                                            // column's top rank equals the tapped slot. A tap on
                                            // the selected column itself needs hasHintFlag.
                                            if (!GameState.isPointerDown() && GameState.selectedB != -1
                                                    && ((top = GameHelper.getRowFlag(GameState.selectedB)) == -1 ? -1 : top & 0xf) == GameState.hintCard
                                                    && (GameState.hintCard != GameState.selectedB || GameState.hasHintFlag)) {
                                                GameState.canRunGame = false;
                                                GameState.hintSource = GameState.hintCard;
                                                GameState.screenState = 69;
                                            } else if (GameState.canPickHint(GameState.hintCard)) {
                                                GameState.canRunGame = true;
                                                GameState.selectedB = GameState.hintCard;
                                            } else if (GameState.selectedB != -1 && GameState.selectedB != GameState.hintCard) {
                                                GameState.canRunGame = false;
                                                GameHelper.drawTile(GameState.hintCard);
                                            }
                                        }
                                        // Pressing a selectable column while nothing is held lifts
                                        // its top into selectedA for dragging.
                                        if (GameState.isPointerDown() && GameState.selectedB != -1 && GameState.selectedA == -1
                                                && GameState.canPickHint(GameHelper.getTappedSlot())) {
                                            GameState.selectedB = GameHelper.getTappedSlot();
                                            int depth = GameLogic.countCards(GameState.stacks[GameState.selectedB]) - 1;
                                            GameState.selectedA = GameState.stacks[GameState.selectedB][depth];
                                            GameState.stacks[GameState.selectedB][depth] = -1;
                                            GameState.playSfx(3);
                                        }
                                        break;
                                    }
                                    if (GameState.isPointerTapped()) {
                                        GameState.canRunGame = false;
                                        GameState.selectedB = -1;
                                        break;
                                    }
                                    // On release with a held card, two cases send it back through
                                    // state 75: its rank equals its own column without
                                    // hasHintFlag, or GameLogic.isCardValid refuses. Otherwise the
                                    // column for its rank becomes hintSource and state 73 tucks it
                                    // in.
                                    if (GameState.selectedA != -1) {
                                        GameState.canRunGame = false;
                                        int held = GameState.selectedA;
                                        int rank = held == -1 ? -1 : held & 0xf;
                                        if (GameState.selectedB == rank && !GameState.hasHintFlag || !GameLogic.isCardValid(GameState.selectedB, rank)) {
                                            GameState.screenState = 75;
                                        } else {
                                            GameState.hintSource = rank;
                                            GameState.screenState = 73;
                                        }
                                    }
                                    break;
                                // After the landing on slot 0, a card sent by state 69 continues
                                // to 73, while a returning card is put back on top of selectedB.
                                case 66:
                                    if (GameState.canDropCard(0)) {
                                        if (GameState.stateHistory[(GameState.stateHistoryPos - 1) % 5] == 69) {
                                            GameState.screenState = 73;
                                        } else {
                                            short[] column = GameState.stacks[GameState.selectedB];
                                            column[GameLogic.countCards(column)] = (short) GameState.selectedA;
                                            GameState.playSfx(2);
                                            GameHelper.drawTile(GameState.selectedB);
                                            GameState.selectedA = -1;
                                            GameState.screenState = 64;
                                        }
                                    }
                                    break;
                                // Lifts the selected top and slides it to column hintSource, the
                                // card's rank. selectedB then names that target column for state
                                // 73.
                                case 69: {
                                    GameState.selectedA = GameHelper.getRowFlag(GameState.selectedB);
                                    GameState.stacks[GameState.selectedB][GameLogic.countCards(GameState.stacks[GameState.selectedB]) - 1] = -1;
                                    GameHelper.drawTile(GameState.selectedB);
                                    short fromX = GameState.cardSlots[(GameState.selectedB << 2) + 1];
                                    int fromY = GameHelper.computeY(GameState.cardSlots, GameState.selectedB);
                                    short toX = GameState.cardSlots[(GameState.hintSource << 2) + 1];
                                    int toY = GameHelper.computeY(GameState.cardSlots, GameState.hintSource);
                                    GameState.animateMove(fromX, fromY, toX, toY, 6, 0);
                                    GameState.selectedB = GameState.hintSource;
                                    GameState.screenState = 66;
                                    break;
                                }
                                // Tucks the held card under column hintSource. A new array gets
                                // the held card at index 0 with the old entries shifted up by one,
                                // so the old last entry falls off. Example: [5, 9, -1, -1] with
                                // held 7 becomes [7, 5, 9, -1]. stacks[hintSource] is replaced, so
                                // a reference kept to the old array no longer sees this column.
                                case 73: {
                                    GameState.animators[12].setParam(2, 1);
                                    int hintSource = GameState.hintSource;
                                    int held = GameState.selectedA;
                                    short[] column = new short[GameState.stacks[hintSource].length];
                                    System.arraycopy(GameState.stacks[hintSource], 0, column, 0, 0);
                                    System.arraycopy(GameState.stacks[hintSource], 0, column, 1, column.length - 1);
                                    column[0] = (short) held;
                                    GameState.stacks[hintSource] = column;
                                    GameState.moveCount++;
                                    GameLogic.updateStatsOnAction(3, GameState.selectedA);
                                    int placed = GameState.selectedA;
                                    GameState.lastSuit2 = placed == -1 ? -1 : placed & 0xf;
                                    GameState.selectedA = -1;
                                    // The column's top card comes out into selectedX. If it lacks
                                    // bit 7, animator 9 plays frame set 2 or 1 by
                                    // GameLogic.isBaseSuitLow before state 87 places it.
                                    int depth = GameLogic.countCards(GameState.stacks[GameState.hintSource]) - 1;
                                    GameState.selectedX = GameState.stacks[GameState.hintSource][depth];
                                    GameState.stacks[GameState.hintSource][depth] = -1;
                                    GameHelper.drawTile(GameState.hintSource);
                                    GameHelper.drawTile(GameState.selectedB);
                                    GameState.selectedB = -1;
                                    int next = GameState.selectedX;
                                    if (!((next >> 7 & 1) == 1 && next != -1)) {
                                        Animator animator = GameState.animators[9];
                                        int frameSet = GameLogic.isBaseSuitLow(GameState.selectedX) ? 2 : 1;
                                        animator.setParam(Animator.START, 1);
                                        animator.setParam(frameSet, 1);
                                    }
                                    GameState.playSfx(4);
                                    GameState.screenState = 87;
                                    break;
                                }
                                // Sends the held card back: start and end are both the selectedB
                                // column's slot, and state 66 puts it back on top.
                                case 75: {
                                    short fromX = GameState.cardSlots[(GameState.selectedB << 2) + 1];
                                    int fromY = GameHelper.computeY(GameState.cardSlots, GameState.selectedB);
                                    GameHelper.drawTile(GameState.selectedB);
                                    short toX = GameState.cardSlots[(GameState.selectedB << 2) + 1];
                                    GameState.animateMove(fromX, fromY, toX, GameHelper.computeY(GameState.cardSlots, GameState.selectedB), 6, 0);
                                    GameState.screenState = 66;
                                    break;
                                }
                                // Once animator 9 has finished, the taken card goes back on top of
                                // column hintSource with bit 7 set.
                                case 87:
                                    if (!GameState.animators[9].isFinished()) {
                                        GameState.animators[9].tick(GameState.frameDelta);
                                    }
                                    if (GameState.animators[9].isFinished()) {
                                        short[] column = GameState.stacks[GameState.hintSource];
                                        column[GameLogic.countCards(column)] = (short) (GameState.selectedX | 0x80);
                                        int next = GameState.selectedX;
                                        // Example: a rank 4 card placed on column 4 sets
                                        // hasHintFlag.
                                        GameState.hasHintFlag = (next == -1 ? -1 : next & 0xf) == GameState.hintSource;
                                        GameState.hintSource = -1;
                                        if (GameState.moveCount == GameState.targetMoves) {
                                            GameState.autoSolveFlag = true;
                                            GameLogic.updateStatsOnAction(7, -1);
                                            GameState.screenState = 62;
                                        } else {
                                            // stuck when the last column holds only kings and every column is full
                                            boolean stuck = false;
                                            // Example: column 12 holding four flagged cards, all
                                            // rank 12, with every column at exactly 4 cards, ends
                                            // the round in 63. One flagged card of another rank
                                            // there, or any column not at 4 cards, keeps play
                                            // going.
                                            if (GameHelper.countFlagged(GameState.stacks[12]) == 4) {
                                                stuck = true;
                                                for (int i = 0; i < GameState.stacks[12].length; i++) {
                                                    short card = GameState.stacks[12][i];
                                                    if (card != -1 && (card >> 7 & 1) == 1 && card != -1 && (card == -1 ? -1 : card & 0xf) != 12) {
                                                        stuck = false;
                                                        break;
                                                    }
                                                }
                                                if (stuck) {
                                                    for (int i = 0; i < GameState.stacks.length; i++) {
                                                        if (GameLogic.countCards(GameState.stacks[i]) != 4) {
                                                            stuck = false;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            if (stuck) {
                                                GameState.autoSolveFlag = true;
                                                GameLogic.updateStatsOnAction(7, -1);
                                                GameState.screenState = 63;
                                            } else {
                                                GameState.screenState = 64;
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 12:
                            GameLogic.handleGameInput();
                            break;
                        // gameType 13: a grid addressed as stacks[column][row], six slots per row.
                        // The cursor moves one step up, down, left or right onto a cell without
                        // bit 7. The cell plays animator 9 and is judged by
                        // GameLogic.isBaseSuitLow in state 87.
                        case 13:
                            switch (GameState.screenCode) {
                                case 62:
                                case 63:
                                    GameLogic.setupTable();
                                    break;
                                case 64:
                                    if (GameHelper.getTappedSlot() != -1 && (GameState.isPointerTapped() || GameState.isKeyPressed(5))) {
                                        int col = GameHelper.getTappedSlot() % 6;
                                        int row = GameHelper.getTappedSlot() / 6;
                                        // Example: with the cursor at column 2, row 3, slot 26
                                        // (column 2, row 4) and slot 21 (column 3, row 3) are
                                        // accepted. Slot 27 (column 3, row 4) is diagonal and
                                        // refused.
                                        if ((GameState.cursorCol == col && Math.abs(GameState.cursorRow - row) == 1
                                                || GameState.cursorRow == row && Math.abs(GameState.cursorCol - col) == 1)
                                                && !((GameState.stacks[col][row] >> 7 & 1) == 1 && GameState.stacks[col][row] != -1)) {
                                            GameState.cursorCol = col;
                                            GameState.cursorRow = row;
                                            Animator animator = GameState.animators[9];
                                            int frameSet = GameLogic.isBaseSuitLow(GameState.stacks[col][row]) ? 2 : 1;
                                            animator.setParam(Animator.START, 1);
                                            animator.setParam(frameSet, 1);
                                            if (GameLogic.isBaseSuitLow(GameState.stacks[GameState.cursorCol][GameState.cursorRow])) {
                                                GameState.playSfx(4);
                                            }
                                            GameState.screenState = 87;
                                        }
                                    }
                                    break;
                                // Reset after a miss, once both animators finish. The 0x37f mask
                                // clears bit 7, and bits 10 and up, on indices 1 to 34, using row
                                // i % 6 and column i / 6. stacks[0][0] keeps its flag, and the
                                // cursor and moveCount restart there.
                                case 75:
                                    if (!GameState.animators[9].isFinished()) {
                                        GameState.animators[9].tick(GameState.frameDelta);
                                    }
                                    if (!GameState.animators[10].isFinished()) {
                                        GameState.animators[10].tick(GameState.frameDelta);
                                    }
                                    if (GameState.animators[9].isFinished() && GameState.animators[10].isFinished()) {
                                        for (int i = 1; i < 35; i++) {
                                            int row = i % 6;
                                            int column = i / 6;
                                            GameState.stacks[column][row] = (short) (GameState.stacks[column][row] & 0x37f);
                                        }
                                        GameState.cursorCol = 0;
                                        GameState.cursorRow = 0;
                                        GameState.moveCount = 0;
                                        GameState.screenState = 64;
                                    }
                                    break;
                                // Marks the cell with bit 7. A cell isBaseSuitLow rejects is a
                                // miss: the best streak is kept, sound 13 plays and timer 11 waits
                                // 1000 ms in state 88. Otherwise moveCount rises, and the round
                                // ends in 62 once it reaches targetMoves.
                                case 87:
                                    if (!GameState.animators[9].isFinished()) {
                                        GameState.animators[9].tick(GameState.frameDelta);
                                    }
                                    if (GameState.animators[9].isFinished()) {
                                        GameState.stacks[GameState.cursorCol][GameState.cursorRow] =
                                                (short) (GameState.stacks[GameState.cursorCol][GameState.cursorRow] | 0x80);
                                        if (!GameLogic.isBaseSuitLow(GameState.stacks[GameState.cursorCol][GameState.cursorRow])) {
                                            if (GameState.maxStreak < GameState.streak) {
                                                GameState.maxStreak = GameState.streak;
                                            }
                                            GameState.playSfx(13);
                                            GameState.animators[12].setParam(4, 1);
                                            GameState.timers[11] = System.currentTimeMillis() + 1000L;
                                            GameState.timerStarts[11] = 0L;
                                            GameLogic.updateStatsOnAction(-1, -1);
                                            GameState.screenState = 88;
                                        } else {
                                            GameState.animators[12].setParam(2, 1);
                                            GameState.moveCount++;
                                            GameLogic.updateStatsOnAction(3, -1);
                                            GameState.screenState = GameState.moveCount >= GameState.targetMoves ? 62 : 64;
                                        }
                                    }
                                    break;
                                // After the 1 s pause the cursor is cleared and animators 9 and 10
                                // start frame sets 4 and 3. State 75 waits for both before
                                // resetting the grid.
                                case 88:
                                    if (GameLogic.isTimerExpired(11)) {
                                        GameState.cursorCol = -1;
                                        GameState.cursorRow = -1;
                                        Animator first = GameState.animators[9];
                                        first.setParam(Animator.START, 1);
                                        first.setParam(4, 1);
                                        Animator second = GameState.animators[10];
                                        second.setParam(Animator.START, 1);
                                        second.setParam(3, 1);
                                        GameState.playSfx(4);
                                        GameState.screenState = 75;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 14:
                            SolitaireGame2.updateModeFourteen();
                            break;
                        case 15:
                            SolitaireGame2.updateModeFifteen();
                            break;
                        // gameType 16: two centre piles (layout 44 rects 0 and 1) take cards from
                        // board slots. A phase machine below also draws from drawRow onto
                        // activePile every 1800 ms. moveCount counts board plays and targetMoves
                        // counts accepted draws, and the round result compares them.
                        case 16:
                            switch (GameState.screenCode) {
                                case 62:
                                case 63:
                                // 62, 63 and 82 leave the variant switch at once, so the phase
                                // machine below does not run on those screens.
                                case 82:
                                    GameLogic.setupTable();
                                    break gameTypeSwitch;
                                // A tap on a board slot with nothing held tries the left pile
                                // first, then the right; targetPile is set before each
                                // GameLogic.canPlayCard call. A playable card slides to that
                                // pile's rect with bit 7 set, and state 66 reroutes it through
                                // state 65 to score it.
                                case 64:
                                    if (GameState.hintCard != -1 && GameState.selectedA == -1 && GameState.isPointerTapped()) {
                                        GameState.selectedB = GameState.hintCard;
                                        GameState.selectedA = GameState.boardCards[GameState.selectedB];
                                        GameState.boardCards[GameState.selectedB] = -1;
                                        GameState.targetPile = 0;
                                        if (GameLogic.canPlayCard(GameState.selectedA)) {
                                            GameState.loadRect(44, 0);
                                            short fromX = GameState.cardSlots[(GameState.selectedB << 2) + 1];
                                            int fromY = GameHelper.computeY(GameState.cardSlots, GameState.selectedB);
                                            GameState.animateCard(fromX, fromY, GameState.rectX, GameState.rectY, (short) (GameState.selectedA | 0x80), false, 6, 0);
                                            GameState.selectedA = -1;
                                            GameState.screenState = 66;
                                            break;
                                        }
                                        GameState.targetPile = 1;
                                        if (GameLogic.canPlayCard(GameState.selectedA)) {
                                            GameState.loadRect(44, 1);
                                            short fromX = GameState.cardSlots[(GameState.selectedB << 2) + 1];
                                            int fromY = GameHelper.computeY(GameState.cardSlots, GameState.selectedB);
                                            GameState.animateCard(fromX, fromY, GameState.rectX, GameState.rectY, (short) (GameState.selectedA | 0x80), false, 6, 0);
                                            GameState.selectedA = -1;
                                            GameState.screenState = 66;
                                            break;
                                        }
                                        // Neither pile takes it: the card goes back into its board
                                        // slot at once, without animation.
                                        GameState.boardCards[GameState.selectedB] = (short) GameState.selectedA;
                                        GameState.selectedB = -1;
                                        GameState.selectedA = -1;
                                    }
                                    break;
                                // Drop check after a drag. A card on either pile's rect that
                                // canPlayCard accepts replaces that pile's top and scores, and the
                                // twentieth play ends the round in 62. The emptied board slot is
                                // refilled from reserveCards through state 66. With no reserve
                                // left, its rect is moved to (321, 241) with zero size, just
                                // outside the 320 by 240 area drawScreen fills.
                                case 65:
                                    if (GameState.hintCard == -1) {
                                        boolean onPile;
                                        if (GameLogic.isSlotHit(GameState.selectedB, 44, 0)) {
                                            GameState.targetPile = 0;
                                            onPile = true;
                                        } else if (GameLogic.isSlotHit(GameState.selectedB, 44, 1)) {
                                            GameState.targetPile = 1;
                                            onPile = true;
                                        } else {
                                            onPile = false;
                                        }
                                        if (onPile && GameLogic.canPlayCard(GameState.selectedA)) {
                                            if (GameState.targetPile == 0) {
                                                GameState.leftPileCard = GameState.selectedA;
                                            } else if (GameState.targetPile == 1) {
                                                GameState.rightPileCard = GameState.selectedA;
                                            }
                                            GameState.moveCount++;
                                            GameLogic.updateStatsOnAction(3, GameState.selectedA);
                                            GameState.playEffect(5, 1, true, 0);
                                            GameState.selectedA = -1;
                                            if (GameState.moveCount == 20) {
                                                GameState.autoSolveFlag = true;
                                                GameLogic.updateStatsOnAction(-1, -1);
                                                GameState.screenState = 62;
                                                break gameTypeSwitch;
                                            }
                                            GameHelper.drawCard(GameState.selectedB, 44, 9 + GameState.selectedB);
                                            boolean refilled;
                                            if (GameState.reserveCards[0] != -1) {
                                                GameState.loadRect(44, 7);
                                                int fromX = GameState.rectX;
                                                int fromY = GameState.rectY;
                                                short toX = GameState.cardSlots[(GameState.selectedB << 2) + 1];
                                                int toY = GameHelper.computeY(GameState.cardSlots, GameState.selectedB);
                                                short[] reserve = GameState.reserveCards;
                                                int last = GameLogic.countCards(reserve) - 1;
                                                short card = reserve[last];
                                                reserve[last] = -1;
                                                GameState.animateCard(fromX, fromY, toX, toY, card, true, 6, 0);
                                                refilled = true;
                                            } else {
                                                refilled = false;
                                            }
                                            if (refilled) {
                                                GameState.screenState = 66;
                                                break;
                                            }
                                            int base = GameState.selectedB << 2;
                                            GameState.cardSlots[base] = 321;
                                            GameState.cardSlots[base + 1] = 241;
                                            GameState.cardSlots[base + 2] = 0;
                                            GameState.cardSlots[base + 3] = 0;
                                            GameState.screenState = 64;
                                            break;
                                        }
                                        // Not on a pile, or not playable: state 75 slides the card
                                        // back.
                                        GameState.screenState = 75;
                                    }
                                    break;
                                // After animation slot 0 lands. Coming from state 64, the slot's
                                // rect is moved onto the chosen pile with its width and height
                                // kept, so state 65 finds the card on that pile and scores it. Any
                                // other arrival, a refill or a return, writes animCards[0] into
                                // the board slot.
                                case 66:
                                    if (GameState.waitAnimation(0)) {
                                        GameLogic.updateStatsOnAction(-1, -1);
                                        if (GameState.stateHistory[(GameState.stateHistoryPos - 1) % 5] == 64) {
                                            if (GameState.targetPile == 0) {
                                                GameState.loadRect(44, 0);
                                            } else {
                                                GameState.loadRect(44, 1);
                                            }
                                            int base = GameState.selectedB << 2;
                                            short width = GameState.cardSlots[(GameState.selectedB << 2) + 3];
                                            short height = GameState.cardSlots[(GameState.selectedB << 2) + 2];
                                            GameHelper.setRect(GameState.cardSlots, base, GameState.rectX, GameState.rectY, width, height);
                                            GameState.selectedA = GameState.animCards[0];
                                            GameState.screenState = 65;
                                            break;
                                        }
                                        GameState.boardCards[GameState.selectedB] = GameState.animCards[0];
                                        GameState.animCards[0] = -1;
                                        GameState.selectedB = -1;
                                        GameState.screenState = 64;
                                    }
                                    break;
                                // Return slide from the slot to its home rect, 9 + selectedB in
                                // layout 44; state 66 then writes the card back.
                                case 75: {
                                    GameState.canRunGame = false;
                                    GameState.loadRect(44, 9 + GameState.selectedB);
                                    short fromX = GameState.cardSlots[(GameState.selectedB << 2) + 1];
                                    int fromY = GameHelper.computeY(GameState.cardSlots, GameState.selectedB);
                                    GameState.animateCard(fromX, fromY, GameState.rectX, GameState.rectY, (short) (GameState.selectedA | 0x80), false, 6, 0);
                                    GameHelper.drawCard(GameState.selectedB, 44, 9 + GameState.selectedB);
                                    GameState.selectedA = -1;
                                    GameState.screenState = 66;
                                    break;
                                }
                                default:
                                    break;
                            }
                            // A nextPhase request takes effect at the start of the phase step, so
                            // a phase set while this switch runs starts on the next frame.
                            if (GameState.nextPhase != GameState.phase) {
                                GameState.phase = GameState.nextPhase;
                            }
                            switch (GameState.phase) {
                                // Phase 0 acts once per expiry of timer 16. It draws the first
                                // card of drawRow onto activePile through animation slot 1 and
                                // waits in phase 1. With drawRow empty and every board slot empty,
                                // it refills both piles from leftReserve (rect 15) and
                                // rightReserve (rect 14) through slots 2 and 3. With neither
                                // reserve left, moveCount against targetMoves ends the round:
                                // above gives 62, below 63, equal 82.
                                case 0:
                                    if (GameLogic.isTimerExpired(16)) {
                                        if ((GameState.drawSlotIndex = GameLogic.findFirstIndex(GameState.drawRow)) != -1) {
                                            GameState.drawnCard = GameState.drawRow[GameState.drawSlotIndex];
                                            GameState.drawRow[GameState.drawSlotIndex] = -1;
                                            GameState.loadRect(44, 2 + GameState.drawSlotIndex);
                                            int fromX = GameState.rectX;
                                            int fromY = GameState.rectY;
                                            if (GameState.activePile == 0) {
                                                GameState.loadRect(44, 0);
                                            } else {
                                                GameState.loadRect(44, 1);
                                            }
                                            GameState.animateCard(fromX, fromY, GameState.rectX, GameState.rectY, GameState.drawnCard, false, 24, 1);
                                            GameState.playEffect(3, 1, false, 15);
                                            GameState.nextPhase = 1;
                                        } else if (GameState.screenCode == 64 && GameLogic.findFirstIndex(GameState.boardCards) == -1) {
                                            boolean refilling = false;
                                            if (GameState.leftReserve[0] != -1) {
                                                GameState.loadRect(44, 15);
                                                int fromX = GameState.rectX;
                                                int fromY = GameState.rectY;
                                                GameState.loadRect(44, 0);
                                                int toX = GameState.rectX;
                                                int toY = GameState.rectY;
                                                short[] reserve = GameState.leftReserve;
                                                int last = GameLogic.countCards(reserve) - 1;
                                                short card = reserve[last];
                                                reserve[last] = -1;
                                                GameState.animateCard(fromX, fromY, toX, toY, card, true, 6, 2);
                                                refilling = true;
                                            }
                                            if (GameState.rightReserve[0] != -1) {
                                                GameState.loadRect(44, 14);
                                                int fromX = GameState.rectX;
                                                int fromY = GameState.rectY;
                                                GameState.loadRect(44, 1);
                                                int toX = GameState.rectX;
                                                int toY = GameState.rectY;
                                                short[] reserve = GameState.rightReserve;
                                                int last = GameLogic.countCards(reserve) - 1;
                                                short card = reserve[last];
                                                reserve[last] = -1;
                                                GameState.animateCard(fromX, fromY, toX, toY, card, true, 6, 3);
                                                refilling = true;
                                            }
                                            if (refilling) {
                                                GameState.nextPhase = 3;
                                            } else {
                                                int result;
                                                if (GameState.moveCount > GameState.targetMoves) {
                                                    result = 62;
                                                } else if (GameState.moveCount < GameState.targetMoves) {
                                                    result = 63;
                                                } else {
                                                    result = 82;
                                                }
                                                GameState.screenState = result;
                                            }
                                        }
                                        // The 1800 ms timer is re-armed on every expiry, whether
                                        // or not a card was drawn.
                                        GameState.timers[16] = System.currentTimeMillis() + 1800L;
                                        GameState.timerStarts[16] = 0L;
                                    }
                                    break;
                                // Phase 1 judges the drawn card once slot 1 lands, with
                                // GameLogic.canPlaceOn against the active pile top. A refusal
                                // calls rejectDraw and waits in phase 4. An accepted card becomes
                                // the pile top and raises targetMoves; at 20 the round ends in 63.
                                // Otherwise the emptied drawRow slot is refilled from spareCards
                                // (rect 8) in phase 2, or phase 0 resumes.
                                case 1:
                                    if (GameState.waitAnimation(1)) {
                                        if (GameState.activePile == 0) {
                                            if (!GameLogic.canPlaceOn(GameState.leftPileCard, GameState.drawnCard)) {
                                                GameLogic.rejectDraw();
                                                GameState.nextPhase = 4;
                                                break;
                                            }
                                            GameState.leftPileCard = GameState.drawnCard;
                                            GameState.playEffect(5, 1, true, 0);
                                        } else {
                                            if (!GameLogic.canPlaceOn(GameState.rightPileCard, GameState.drawnCard)) {
                                                GameLogic.rejectDraw();
                                                GameState.nextPhase = 4;
                                                break;
                                            }
                                            GameState.rightPileCard = GameState.drawnCard;
                                            GameState.playEffectShort(5, 1, true);
                                        }
                                        GameState.targetMoves++;
                                        GameState.drawMisses = 0;
                                        GameLogic.updateStatsOnAction(-1, -1);
                                        GameState.drawnCard = -1;
                                        if (GameState.targetMoves == 20) {
                                            GameState.screenState = 63;
                                        } else {
                                            boolean refilled;
                                            if (GameState.spareCards[0] != -1) {
                                                GameState.loadRect(44, 8);
                                                int fromX = GameState.rectX;
                                                int fromY = GameState.rectY;
                                                GameState.loadRect(44, 2 + GameState.drawSlotIndex);
                                                int toX = GameState.rectX;
                                                int toY = GameState.rectY;
                                                short[] spare = GameState.spareCards;
                                                int last = GameLogic.countCards(spare) - 1;
                                                short card = spare[last];
                                                spare[last] = -1;
                                                GameState.animateCard(fromX, fromY, toX, toY, card, true, 6, 1);
                                                refilled = true;
                                            } else {
                                                refilled = false;
                                            }
                                            if (refilled) {
                                                GameState.nextPhase = 2;
                                            } else {
                                                GameState.nextPhase = 0;
                                            }
                                        }
                                    }
                                    break;
                                // Phase 2 writes the refill card into the drawRow slot it was sent
                                // to.
                                case 2:
                                    if (GameState.waitAnimation(1)) {
                                        GameState.drawRow[GameState.drawSlotIndex] = GameState.animCards[1];
                                        GameState.animCards[1] = -1;
                                        GameState.drawnCard = -1;
                                        GameState.drawSlotIndex = -1;
                                        GameState.nextPhase = 0;
                                    }
                                    break;
                                // Phase 3 waits on animation slots 2 and 3 separately, so either
                                // pile may land first; leftDone and rightDone remember which have.
                                // The refill counts as one move once both are down.
                                case 3:
                                    if (!GameState.leftDone && GameState.waitAnimation(2)) {
                                        GameState.leftPileCard = GameState.animCards[2];
                                        GameState.animCards[2] = -1;
                                        GameState.leftDone = true;
                                        GameState.playEffect(2, 1, false, 15);
                                    }
                                    if (!GameState.rightDone && GameState.waitAnimation(3)) {
                                        GameState.rightPileCard = GameState.animCards[3];
                                        GameState.animCards[3] = -1;
                                        GameState.rightDone = true;
                                    }
                                    if (GameState.leftDone && GameState.rightDone) {
                                        GameState.movesMade++;
                                        GameState.leftDone = false;
                                        GameState.rightDone = false;
                                        GameState.nextPhase = 0;
                                    }
                                    break;
                                // Phase 4 sets drawRejected every frame until slot 1 lands, then
                                // puts the drawn card back into its drawRow slot.
                                case 4:
                                    GameState.drawRejected = true;
                                    if (GameState.waitAnimation(1)) {
                                        GameLogic.updateStatsOnAction(-1, -1);
                                        GameState.drawRow[GameState.drawSlotIndex] = (short) GameState.drawnCard;
                                        GameState.drawnCard = -1;
                                        GameState.drawSlotIndex = -1;
                                        GameState.nextPhase = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // Autoplay script: op -4 waits for moveCount and op -7 for autoMoves to reach
                    // scriptData[scriptPos + 1]. Reaching it, or selection mode 1, runs
                    // SolitaireGame2.runScript and points the transition at screen 38.
                    if (GameState.hasAutoPlay) {
                        boolean goalReached = false;
                        if (GameState.scriptOp == -4 && GameState.moveCount >= GameState.scriptData[GameState.scriptPos + 1]
                                || GameState.scriptOp == -7 && GameState.autoMoves >= GameState.scriptData[GameState.scriptPos + 1]) {
                            goalReached = true;
                        }
                        if (goalReached || GameState.cardSelectionMode == 1) {
                            SolitaireGame2.runScript();
                            GameState.transitionTarget = GameState.elapsedValue;
                            GameState.transitionScreen = 38;
                        }
                    }
                    // One-time tip in gameType 0. After timer 14 expires on state 64 with nothing
                    // held, statFlags[12] is set and saved under pso before message 328 is shown,
                    // so the tip never shows again.
                    if (!GameState.hasAutoPlay && GameState.statFlags[12] == 0 && GameState.gameType == 0 && GameLogic.isTimerExpired(14)
                            && GameState.screenCode == 64 && GameState.selectedA == -1) {
                        GameState.statFlags[12] = 1;
                        GameState.saveArray("pso", GameState.statFlags);
                        GameState.showDialog(GameState.getMessage(328), false, 32, false, false, 9, !GameState.isRepeatMode, false, false, 2, true, true);
                    }
                    // bonusLocked drops by itself once timer 12 expires while play waits for
                    // input.
                    if (GameState.screenState == 64 && GameState.bonusLocked && GameLogic.isTimerExpired(12)) {
                        GameState.bonusLocked = false;
                    }
                    // Clears a pressed slot when a release is requested, when the pointer now
                    // reports another slot, or when the press was cancelled or has lasted over
                    // 1000 ms. The highlight is undone through GameLogic.cleanupState only if one
                    // was shown.
                    if (GameState.releaseRequested || GameState.pressedSlot != -1 && GameState.hintCard != -1 && GameState.hintCard != GameState.pressedSlot
                            || GameState.pressedSlot != -1 && (GameState.pointerCancelled || GameState.currentTime - GameState.pressTime > 1000)) {
                        if (GameState.slotHighlighted) {
                            GameState.slotHighlighted = false;
                            GameLogic.cleanupState(GameState.pressedSlot, 0);
                        }
                        GameState.releaseRequested = false;
                        GameState.pressedSlot = -1;
                    }
                    // The bonus offer runs only in normal play: no saveCount, no autoplay and
                    // gameType below 12.
                    if (GameState.saveCount == 0 && !GameState.hasAutoPlay && GameState.gameType < 12) {
                        updateFlowState();
                    }
                    // gameClock advances by frameDelta except on screens 62, 63 and 82. Without
                    // autoplay, and only with hasSaveTrigger set, timeLeft counts down by the same
                    // amount. At 0 or below it is clamped to 0 and, if play waits for input, the
                    // round ends in 63. Example: timeLeft 30 with frameDelta 50 becomes -20, then
                    // 0.
                    if (GameState.screenCode != 62 && GameState.screenCode != 63 && GameState.screenCode != 82) {
                        GameState.gameClock += (long) GameState.frameDelta;
                        if (!GameState.hasAutoPlay && GameState.hasSaveTrigger && (GameState.timeLeft -= GameState.frameDelta) <= 0) {
                            GameState.timeLeft = 0;
                            if (GameState.screenCode == 64) {
                                GameState.screenState = 63;
                            }
                        }
                    }
                    // A requested save runs last, after this frame's state changes, and the flag
                    // is cleared so it runs once.
                    if (GameState.pendingSave) {
                        GameState.saveGame();
                        GameState.pendingSave = false;
                    }
                    return;
            }
        }
        // Reached when play is not running: screen 49 when useAltMenu is set, else 24.
        int nextScreen = GameState.useAltMenu ? 49 : 24;
        GameState.transitionTarget = GameState.elapsedValue;
        GameState.transitionScreen = nextScreen;
        GameState.isTransitioning = true;
    }

    /**
     * Advances the paged info screen. Without a left soft key, a tap followed by a release turns
     * the page; with soft keys, key 18 or 19 does. The pressed key is copied into clickType, which
     * updateFlowState reads.
     */
    public static final void updateInfoScreen() {
        GameHelper.updateAnimations();
        GameState.handlePointerAction(24, GameState.frameDelta);
        GameState.animators[25].tick(GameState.frameDelta);
        if (GameState.isPointerTapped()) {
            GameState.tapped = true;
        }
        if (GameState.leftSoftKey == -1 ? GameState.tapped && GameState.isPointerReleased()
                : GameState.pressedSoftKey == 18 || GameState.pressedSoftKey == 19) {
            if (GameState.leftSoftKey == -1) {
                GameState.playSfx(9);
            }
            GameState.clickType = GameState.pressedSoftKey;
            // The last page is pageCount - 1, or 3 when pageCount is 0 or less. From it the screen
            // closes. With returnToGame it goes through screen 11 with pendingScreen set;
            // otherwise it goes straight to returnScreen, animated only when transitionOnClose is
            // set.
            if (GameState.pageIndex == (GameState.pageCount > 0 ? GameState.pageCount - 1 : 3)) {
                if (GameState.returnToGame) {
                    GameState.pendingScreen = GameState.returnScreen;
                    GameState.showHeader = true;
                    GameState.transitionTarget = GameState.elapsedValue;
                    GameState.transitionScreen = 11;
                    GameState.transitionFlag = true;
                    GameState.isTransitioning = true;
                    return;
                }
                int target = GameState.returnScreen;
                boolean animate = GameState.transitionOnClose;
                GameState.transitionTarget = GameState.elapsedValue;
                GameState.transitionScreen = target;
                GameState.transitionFlag = true;
                if (animate) {
                    GameState.isTransitioning = true;
                }
                return;
            }
            // Otherwise the next page is laid out, with the index wrapping at 4, the same count as
            // the fallback. Example: page 2 becomes 3.
            GameState.pageIndex = (GameState.pageIndex + 1) % 4;
            layoutPile();
        }
    }

    /**
     * Returns the next possible move after the last one shown and writes it into the hint fields.
     * Candidates are numbered in a fixed order, and hintCursor holds the number last returned, so
     * only higher numbers are offered. When none lies above a non-zero cursor, the cursor resets
     * to 0 and the loop searches again, so hints cycle. With cursor 0 and nothing found, the
     * result is false. Example: cursor 0 returns candidate 3 and sets the cursor to 3, so the next
     * call starts at 4.
     */
    private static boolean findHintMove() {
        while (true) {
            GameState.hintType = -1;
            GameState.hintTargetType = -1;
            int candidate = 1;
            // This waste block runs whenever the waste holds a card, so the numbering stays the
            // same on every call. Candidate 1 is the waste card going to its suit pile, and it is
            // offered only while hintCursor is below 1.
            if (GameState.discardPile[0] != -1) {
                short wasteTop = GameState.discardPile[GameLogic.countCards(GameState.discardPile) - 1];
                int rank = wasteTop == -1 ? -1 : wasteTop & 0xf;
                int suit = wasteTop == -1 ? -1 : wasteTop >> 4 & 3;
                // hintType 3 marks a move from the waste and 2 a move from a column.
                // hintTargetType 1 means a suit pile, with hintTarget the suit, and 2 means a
                // column. A rank 0 card goes to an empty suit pile; otherwise the pile's top must
                // be exactly one rank lower.
                if (1 > GameState.hintCursor && rank == 0 && GameState.suitPiles[suit][0] == -1) {
                    GameState.hintType = 3;
                    GameState.hintTargetType = 1;
                    GameState.hintTarget = suit;
                    GameState.hintCursor = 1;
                    return true;
                }
                if (1 > GameState.hintCursor && GameState.suitPiles[suit][0] != -1) {
                    short suitTop = GameState.suitPiles[suit][GameLogic.countCards(GameState.suitPiles[suit]) - 1];
                    if (rank - (suitTop == -1 ? -1 : suitTop & 0xf) == 1) {
                        GameState.hintType = 3;
                        GameState.hintTargetType = 1;
                        GameState.hintTarget = suit;
                        GameState.hintCursor = 1;
                        return true;
                    }
                }
                // Waste card to each column, numbered from 2 upward, one per column. An empty
                // column takes only rank 12, and any other is tested with isValidMove against its
                // top card.
                for (int i = 0; i < GameState.stacks.length; i++) {
                    candidate++;
                    if (candidate > GameState.hintCursor) {
                        if (GameState.stacks[i][0] == -1) {
                            if (rank == 12) {
                                GameState.hintType = 3;
                                GameState.hintTargetType = 2;
                                GameState.hintTarget = i;
                                GameState.hintTargetDepth = 0;
                                GameState.hintCursor = candidate;
                                return true;
                            }
                        } else if (isValidMove(GameState.stacks[i][GameLogic.countCards(GameState.stacks[i]) - 1], wasteTop)) {
                            GameState.hintType = 3;
                            GameState.hintTargetType = 2;
                            GameState.hintTarget = i;
                            GameState.hintTargetDepth = GameLogic.countCards(GameState.stacks[i]) - 1;
                            GameState.hintCursor = candidate;
                            return true;
                        }
                    }
                }
            }
            // Column tops carrying bit 7 are offered to their suit pile: rank 0 when the pile is
            // empty, otherwise one rank above its top. Tops without bit 7 get no number.
            for (int i = 0; i < GameState.stacks.length; i++) {
                if (GameState.stacks[i][0] != -1) {
                    short top = GameState.stacks[i][GameLogic.countCards(GameState.stacks[i]) - 1];
                    if ((top >> 7 & 1) == 1 && top != -1) {
                        candidate++;
                        if (candidate > GameState.hintCursor) {
                            int suit = top == -1 ? -1 : top >> 4 & 3;
                            int rank = top == -1 ? -1 : top & 0xf;
                            if (GameLogic.countCards(GameState.suitPiles[suit]) > 0) {
                                short suitTop = GameState.suitPiles[suit][GameLogic.countCards(GameState.suitPiles[suit]) - 1];
                                int suitRank = suitTop == -1 ? -1 : suitTop & 0xf;
                                if (rank == 1 && suitRank == 0 || rank - suitRank == 1) {
                                    GameState.hintType = 2;
                                    GameState.hintSourceStack = i;
                                    GameState.hintSourceDepth = GameLogic.countCards(GameState.stacks[i]) - 1;
                                    GameState.hintTargetType = 1;
                                    GameState.hintTarget = suit;
                                    GameState.hintCursor = candidate;
                                    return true;
                                }
                            } else if (rank == 0) {
                                GameState.hintType = 2;
                                GameState.hintSourceStack = i;
                                GameState.hintSourceDepth = GameLogic.countCards(GameState.stacks[i]) - 1;
                                GameState.hintTargetType = 1;
                                GameState.hintTarget = suit;
                                GameState.hintCursor = candidate;
                                return true;
                            }
                        }
                    }
                }
            }
            // Moves between columns. For each target column i, every other column j is walked down
            // from its top while the cards carry bit 7 and each one accepts the card above it.
            // Each start card k - 1 found this way is a candidate, so a run of three on top gives
            // three candidates.
            for (int i = 0; i < GameState.stacks.length; i++) {
                short targetTop = -1;
                if (GameLogic.countCards(GameState.stacks[i]) > 0) {
                    targetTop = GameState.stacks[i][GameLogic.countCards(GameState.stacks[i]) - 1];
                }
                for (int j = 0; j < GameState.stacks.length; j++) {
                    if (GameState.stacks[j][0] != -1 && j != i) {
                        int count = GameLogic.countCards(GameState.stacks[j]);
                        for (int k = count; k > 0; k--) {
                            short card = GameState.stacks[j][k - 1];
                            if (!((card >> 7 & 1) == 1 && card != -1)
                                    || k != count && !isValidMove(GameState.stacks[j][k - 1], GameState.stacks[j][k])) {
                                break;
                            }
                            candidate++;
                            // A run is offered only if moving it helps: it starts at the bottom of
                            // its column (k <= 1), or the card under it does not continue the run,
                            // or that card could go to its suit pile. A card without bit 7 under
                            // the run also counts as not continuing it.
                            if (candidate > GameState.hintCursor && (k <= 1 || !isValidMove(GameState.stacks[j][k - 2], GameState.stacks[j][k - 1])
                                    || GameLogic.isValidMove(GameState.stacks[j][k - 2] == -1 ? -1 : GameState.stacks[j][k - 2] >> 4 & 3, GameState.stacks[j][k - 2]))) {
                                // An empty target takes a run starting with rank 12 unless that
                                // card already lies at the bottom of its own column.
                                if (targetTop == -1 && (card == -1 ? -1 : card & 0xf) == 12 && k - 1 > 0) {
                                    GameState.hintType = 2;
                                    GameState.hintTargetType = 2;
                                    GameState.hintSourceStack = j;
                                    GameState.hintSourceDepth = k - 1;
                                    GameState.hintTarget = i;
                                    GameState.hintTargetDepth = 0;
                                    GameState.hintCursor = candidate;
                                    return true;
                                }
                                // Otherwise the target's top needs bit 7 and must accept the run's
                                // first card.
                                if ((targetTop >> 7 & 1) == 1 && targetTop != -1 && isValidMove(targetTop, card)) {
                                    GameState.hintType = 2;
                                    GameState.hintTargetType = 2;
                                    GameState.hintSourceStack = j;
                                    GameState.hintSourceDepth = k - 1;
                                    GameState.hintTarget = i;
                                    GameState.hintTargetDepth = GameLogic.countCards(GameState.stacks[i]) - 1;
                                    GameState.hintCursor = candidate;
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            if (GameState.hintCursor <= 0) {
                return false;
            }
            // start over from the first hint
            GameState.hintCursor = 0;
        }
    }

    /**
     * Paints the numbered background into the off-screen screenImage, then restores graphics to
     * screenGraphics and stores the number in currentBackground. -1 and 0 change nothing,
     * currentBackground included. Full-screen fills cover a 320 by 240 area.
     */
    public static final void drawScreen(int screen) {
        if (screen != -1 && screen != 0) {
            GameState.graphics = GameState.screenImage.getGraphics();
            switch (screen) {
                case 1:
                    GameState.sprites[59].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
                    GameLogic.drawTitle();
                    GameState.drawOverlay(GameState.graphics);
                    break;
                case 2:
                    GameState.sprites[60].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
                    GameState.backgrounds[32].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
                    if (!GameState.hasAutoPlay) {
                        GameState.drawTextBlock(GameState.graphics, GameState.gameType == 15 ? 38 : 37, 0, 0);
                    }
                    break;
                case 3:
                    // -16777216 is 0xFF000000, and Graphics.setColor takes the low 24 bits as RGB,
                    // so this is black. 3368448 in other cases is 0x336600.
                    GameState.graphics.setColor(-16777216);
                    GameState.setClip(GameState.graphics, 0, 0, 320, 240);
                    GameState.fillRect(GameState.graphics, 0, 0, 320, 240);
                    break;
                case 4:
                    GameState.graphics.setColor(3368448);
                    GameState.fillRect(GameState.graphics, 0, 0, 320, 240);
                    break;
                case 5:
                    GameState.backgrounds[46].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
                    GameState.drawTextBlock(GameState.graphics, 22, 0, 0);
                    break;
                case 6:
                    GameState.backgrounds[46].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
                    GameState.sprites[60].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
                    GameState.sprites[32].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
                    break;
                // Swaps sprite 35 for this difficulty's variant when that one is loaded, then
                // falls into case 7 to draw the same background and optional header.
                case 8:
                    if (GameState.sprites[37 + GameState.difficulty] != null) {
                        GameState.sprites[35] = GameState.sprites[37 + GameState.difficulty];
                    }
                case 7:
                    GameState.sprites[43].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
                    if (GameState.showHeader) {
                        GameState.setTextBlock(1, 0, GameState.getMessage(GameState.getTitleId()), 0);
                        GameState.drawTextBlock(GameState.graphics, 1, 0, 0);
                    }
                    break;
                case 9:
                    GameState.sprites[60].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
                    GameState.backgrounds[32].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
                    if (!GameState.hasAutoPlay) {
                        GameState.drawTextBlock(GameState.graphics, GameState.gameType == 15 ? 38 : 37, 0, 0);
                    }
                    GameLogic.drawBoard(GameState.graphics, false);
                    SolitaireGame2.drawTable(GameState.graphics);
                    break;
                // Case 11 has no break, so it continues into case 10's drawing.
                case 11:
                    GameState.drawMenu(GameState.graphics, null, 0, 0, 20, false);
                    SolitaireGame2.drawTable(GameState.graphics);
                case 10:
                    GameHelper.drawCalendar(GameState.graphics);
                    GameState.graphics.setColor(-16777216);
                    GameState.fillRect(GameState.graphics, 0, 0, 320, 240);
                    break;
                case 12:
                    GameState.sprites[60].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
                    GameState.backgrounds[32].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
                    GameState.drawTextBlock(GameState.graphics, 25, 0, 0);
                    break;
                case 13:
                    GameState.sprites[60].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
                    GameState.backgrounds[32].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
                    break;
                case 14:
                    GameState.sprites[49].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
                    break;
                case 15:
                    if (GameState.transitionTarget != 13) {
                        GameState.sprites[49].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
                    }
                    if (GameState.elapsedValue == 31) {
                        GameState.drawTextBlock(GameState.graphics, 29, 0, 0);
                    }
                    break;
                case 16:
                    GameState.sprites[59].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
                    break;
                case 19:
                    GameState.graphics.setColor(3368448);
                    GameState.fillRect(GameState.graphics, 0, 0, 320, 240);
                    if (GameState.elapsedValue != 33) {
                        GameLogic.drawStatsBackground(GameState.graphics);
                        GameHelper.drawStats(GameState.graphics);
                    }
                    break;
                case 20:
                    if (GameState.isRepeatMode || GameState.hasAutoPlay) {
                        GameState.animators[12].render();
                        if (GameState.showExtraAnim) {
                            GameState.animators[14].render();
                        }
                    }
                    SolitaireGame2.drawTable(GameState.graphics);
                    GameLogic.drawBoard(GameState.graphics, false);
                    break;
                case 21:
                    GameState.graphics.setColor(3368448);
                    GameState.fillRect(GameState.graphics, 0, 0, 320, 240);
                    GameState.drawTextBlock(GameState.graphics, 9, 0, 0);
                    GameState.drawTextBlock(GameState.graphics, 3, 0, 0);
                    break;
                case 22:
                    GameState.sprites[49].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
                    GameState.drawTextBlock(GameState.graphics, 14, 0, 0);
                    break;
                case 23:
                    GameState.sprites[49].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
                    GameState.drawTextBlock(GameState.graphics, 16, 0, 0);
                    GameState.drawTextBlock(GameState.graphics, 3, 0, 0);
                    break;
                case 24:
                    GameState.sprites[49].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
                    GameState.drawTextBlock(GameState.graphics, 17, 0, 0);
                    break;
                case 25:
                    GameState.sprites[49].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
                    GameState.drawTextBlock(GameState.graphics, 15, 0, 0);
                    break;
                case 26:
                    GameState.sprites[60].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
                    GameState.backgrounds[32].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
                    if (!GameState.hasAutoPlay) {
                        GameState.drawTextBlock(GameState.graphics, GameState.gameType == 15 ? 38 : 37, 0, 0);
                        GameLogic.drawBoard(GameState.graphics, false);
                    }
                    break;
                case 27:
                    GameState.sprites[59].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
                    GameState.drawOverlay(GameState.graphics);
                    break;
                case 28:
                    if (GameState.elapsedValue == 46) {
                        GameState.graphics.setColor(3368448);
                        GameState.fillRect(GameState.graphics, 0, 0, 320, 240);
                    } else {
                        GameState.sprites[59].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
                    }
                    GameState.drawTextBlock(GameState.graphics, 7, 0, 0);
                    break;
                case 29:
                    GameState.drawTextBlock(GameState.graphics, 61, 0, 0);
                    break;
                case 31:
                    GameState.sprites[52].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
                    break;
                default:
                    break;
            }
            GameState.currentBackground = screen;
            GameState.graphics = GameState.screenGraphics;
        }
    }

    /**
     * Packs a card the way the rest of the class reads it: suit in bits 4 and 5, rank in the low
     * four bits. Example: rank 5, suit 2 gives 0x25, which is 37. A missing rank or suit (-1)
     * gives 512, which sets only bit 9 and so differs from the -1 empty marker.
     */
    public static short makeCard(int rank, int suit) {
        int card;
        if (rank != -1 && suit != -1) {
            card = (suit & 3) << 4 | rank & 0xf;
        } else {
            card = 512;
        }
        return (short) card;
    }

    public static void updateDailyReward() {
        // Settles the daily bet only while no dialog or menu is open and dailyFlag equals flag
        // 1225.
        if (isIdle() && GameState.dailyFlag == GameHelper.getFlag(1225)) {
            // When the bet table cell at betColLevel is 0 and the bet was made for this gameType,
            // bet types 0 to 5 apply their own rules. Otherwise types 6 to 9 submit a counter as
            // the result.
            if (GameState.betTable[GameState.betType][GameState.betColLevel] == 0 && GameState.betGameType == GameState.gameType) {
                switch (GameState.betType) {
                    case 0:
                        // Type 0 completes with 1 in debug mode once moveCount equals targetMoves.
                        // Otherwise, when statFlags[469] is positive, the bet is marked as not
                        // taken.
                        if (GameState.isDebug && GameState.moveCount == GameState.targetMoves) {
                            GameState.completeBet(1);
                            break;
                        }
                        if (GameState.statFlags[469] > 0) {
                            SolitaireGame2.setDailyBetTaken(false);
                        }
                        return;
                    case 1:
                        if (GameState.isDebug) {
                            GameState.completeBet(1);
                            break;
                        }
                        SolitaireGame2.setDailyBetTaken(false);
                        return;
                    // Type 2 in debug mode compares whole seconds of gameClock with betTarget:
                    // under it the bet is marked taken, at or over it not taken. Example: 95000 ms
                    // is 95 s, so betTarget 100 marks it taken. Types 3 to 5 complete with 1
                    // always, only outside debug, or only in debug.
                    case 2:
                        if (GameState.isDebug) {
                            if (GameState.gameClock / 1000L < GameState.betTarget) {
                                SolitaireGame2.setDailyBetTaken(true);
                                break;
                            }
                            SolitaireGame2.setDailyBetTaken(false);
                        }
                        return;
                    case 3:
                        GameState.completeBet(1);
                        return;
                    case 4:
                        if (!GameState.isDebug) {
                            GameState.completeBet(1);
                        }
                        return;
                    case 5:
                        if (GameState.isDebug) {
                            GameState.completeBet(1);
                        }
                        return;
                    default:
                        return;
                }
            } else {
                // Types 6 to 9 report moveCount, turnCounter, comboRecord or flipRecord as the
                // result.
                switch (GameState.betType) {
                    case 6:
                        GameState.completeBet(GameState.moveCount);
                        return;
                    case 7:
                        GameState.completeBet(GameState.turnCounter);
                        return;
                    case 8:
                        GameState.completeBet(GameState.comboRecord);
                        return;
                    case 9:
                        GameState.completeBet(GameState.flipRecord);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Fills animation slot 0 or 1 with a move from start to end: bounding box, origin, card,
     * progress 0 and a duration of 13 whatever the speed. Slot 2 or above returns false and
     * changes nothing. animSlotMax tracks the highest slot used. Example: start (50, 80) and end
     * (10, 120) give min (10, 80) and max (50, 120).
     */
    public static boolean startAnimation(int slot, int startX, int startY, int endX, int endY, int cardId, int speed, int delay, int kind) {
        if (slot >= 2) {
            return false;
        }
        if (GameState.animSlotMax < slot) {
            GameState.animSlotMax = slot;
        }
        GameState.animMinX[slot] = (short) (startX < endX ? startX : endX);
        GameState.animMinY[slot] = (short) (startY < endY ? startY : endY);
        GameState.animMaxX[slot] = (short) (startX > endX ? startX : endX);
        GameState.animMaxY[slot] = (short) (startY > endY ? startY : endY);
        GameState.animOriginX[slot] = (short) startX;
        GameState.animOriginY[slot] = (short) startY;
        GameState.animCardId[slot] = (short) cardId;
        GameState.animProgress[slot] = 0;
        GameState.animDuration[slot] = 13;
        GameState.animKind[slot] = (short) kind;
        GameState.animActive[slot] = true;
        return true;
    }

    public static void handleDayInput() {
        int hit;
        // hit is 0-based, and only days within dayCount of the current month can be picked.
        if ((hit = GameState.findHit(GameState.dayRects)) != -1 && hit + 1 <= GameState.dayCount) {
            // Picking day 31 sets lastDaySelected. moveDay gets the difference from the current
            // day; example: day 10 and cell index 14, day 15, moves by 5. Screen 24 is then
            // redrawn.
            if (hit + 1 == 31) {
                GameState.lastDaySelected = true;
            }
            GameState.moveDay(hit + 1 - GameState.day);
            drawScreen(24);
            GameState.playSfx(9);
        }
        // Without soft key 18 or 19, only month steps are handled here: action 0 goes back one
        // month, action 1 forward, and -1 does nothing.
        if (GameState.pressedSoftKey != 18 && GameState.pressedSoftKey != 19) {
            switch (GameLogic.pollInputAction()) {
                case -1:
                    return;
                case 0:
                    shiftDate(-1);
                    // Going back subtracts the length of the month just entered. Going forward
                    // adds the length of the month just left, which is read before shiftDate
                    // changes it. Example: March to April adds 31, while March to February
                    // subtracts dayCount, 29 in a leap year.
                    GameState.dayOffset -= GameState.dayCount;
                    GameState.refreshCalendar();
                    drawScreen(24);
                    GameState.playSfx(9);
                    return;
                case 1: {
                    int previousCount = GameState.dayCount;
                    shiftDate(1);
                    GameState.dayOffset += previousCount;
                    GameState.refreshCalendar();
                    drawScreen(24);
                    GameState.playSfx(9);
                    break;
                }
                default:
                    break;
            }
            return;
        }
        // Key 18 sets confirmed and key 19 clears it. The screen held in transitionTarget becomes
        // the destination, and the current screen becomes the new transitionTarget.
        GameState.confirmed = GameState.pressedSoftKey == 18;
        int previous = GameState.transitionTarget;
        GameState.transitionTarget = GameState.elapsedValue;
        GameState.transitionScreen = previous;
        GameState.transitionFlag = true;
        GameState.isTransitioning = true;
    }

    /**
     * Only stops sound channel 0 through GameHelper.stopSound.
     */
    public static void resetBoardView() {
        GameHelper.stopSound(0);
    }

    /**
     * Computes dayBetReward from the bet table row for betType, then rolls betBonusRoll with
     * randomInt(2, 4).
     */
    public static void calculateDayBet() {
        // For types other than 2, the base is betTarget when the reward column is 0, else the
        // column minus betTarget. It is multiplied by betMultipliers[betType] + 1 when the
        // multiplier column is set, then by the factor column. Example: reward 50, target 20,
        // multiplier 2 and factor 4 give 30 * 3 * 4 = 360.
        if (GameState.betType != 2) {
            GameState.dayBetReward = ((GameState.betTable[GameState.betType][GameState.betColReward] == 0) ? GameState.betTarget : (GameState.betTable[GameState.betType][GameState.betColReward] - GameState.betTarget));
            GameState.dayBetReward *= ((GameState.betTable[GameState.betType][GameState.betColMultiplier] == 0) ? 1 : ((short)GameState.betMultipliers[GameState.betType] + 1));
            GameState.dayBetReward *= GameState.betTable[GameState.betType][GameState.betColFactor];
        }
        else {
            // Type 2 starts from the reward column times 1000 and subtracts the factor once for
            // every whole 10 of betTarget above the base column, with integer division dropping
            // the remainder. Example: reward 3, target 95, base 60 and factor 5 give 3000 - 3 * 5
            // = 2985.
            GameState.dayBetReward = GameState.betTable[GameState.betType][GameState.betColReward] * 1000 - (GameState.betTarget - GameState.betTable[GameState.betType][GameState.betColBase]) / 10 * GameState.betTable[GameState.betType][GameState.betColFactor];
        }
        GameState.betBonusRoll = GameState.randomInt(2, 4);
        new StringBuffer().append("_m_nDayBetReward: ").append(GameState.dayBetReward).append("\n");
    }

    public static final void initSoftKeys() {
        System.out.println("here in innit in softkeys");
        // Both soft key rects are replaced with zeroed four-short arrays, so an absent key, or
        // every key when hasSoftKeys is false, keeps a zero-size rect. Assigned keys copy layout 4
        // rect 10 (left) or rect 11 (right).
        GameState.leftKeyRect = new short[4];
        GameState.rightKeyRect = new short[4];
        if (GameState.hasSoftKeys) {
            if (GameState.leftSoftKey != -1) {
                GameState.loadRect(4, 10);
                GameHelper.setRect(GameState.leftKeyRect, 0, GameState.rectX, GameState.rectY, GameState.rectW, GameState.rectH);
            }
            if (GameState.rightSoftKey != -1) {
                GameState.loadRect(4, 11);
                GameHelper.setRect(GameState.rightKeyRect, 0, GameState.rectX, GameState.rectY, GameState.rectW, GameState.rectH);
            }
        }
    }

    /**
     * b true removes a leading '!' from the item's text and b false adds one. menuWidth grows by 7
     * when a mark is added and shrinks by 7 when one is removed. Nothing changes when the item
     * already matches. A null item is skipped; a non-null item must hold at least one character.
     */
    public static final void setItemSelected(final int n, final boolean b) {
        if (GameState.menuItems[n] != null) {
            int n2;
            if (b && GameState.menuItems[n].charAt(0) == '!') {
                GameState.menuItems[n].deleteCharAt(0);
                n2 = -1;
            }
            else if (!b && GameState.menuItems[n].charAt(0) != '!') {
                GameState.menuItems[n].insert(0, '!');
                n2 = 1;
            }
            else {
                n2 = 0;
            }
            if (n2 != 0) {
                if (n2 == 1) {
                    GameState.menuWidth += 7;
                    return;
                }
                GameState.menuWidth -= 7;
            }
        }
    }

    public static boolean loadGame(int slot, boolean headerOnly) {
        byte[] data;
        // Reads slot 0, 1 or any other value from its own record store and returns false when that
        // record is missing or empty. Values are read in one fixed sequence, so a field read out
        // of turn shifts every field after it.
        if ((data = GameState.readSave(slot == 0 ? "pso3wtsg" : slot == 1 ? "pso3fpsg" : "pso3fqply")) != null && data.length != 0) {
            GameHelper.setReadSource(data, 0);
            GameState.gameType = GameHelper.readByte();
            GameState.savedStage = GameHelper.readByte();
            // gameClock is stored in seconds and kept in milliseconds. A stored difficulty of -1
            // becomes 0.
            GameState.gameClock = GameHelper.readIntValue() * 1000;
            if ((GameState.difficulty = GameHelper.readByte()) == -1) {
                GameState.difficulty = 0;
            }
            GameState.targetMoves = GameHelper.readByte();
            GameState.moveCount = GameHelper.readByte();
            GameState.movesMade = GameHelper.readShort();
            GameState.optionFlag = GameLogic.readBoolean();
            GameState.savedScore = GameHelper.readShort();
            GameState.sessionWins = GameHelper.readByte();
            GameState.sessionLosses = GameHelper.readByte();
            GameState.totalPlayTime = GameHelper.readIntValue();
            GameState.bestPlayTime = GameHelper.readIntValue();
            GameState.lastPlayTime = GameHelper.readIntValue();
            // Slot 0 also restores its special game before the header-only check, so a header read
            // does that too.
            if (slot == 0) {
                GameState.restoreSpecialGame();
            }
            // A header-only read returns here and leaves the record in place.
            if (headerOnly) {
                return true;
            }
            GameState.playerFlag = GameLogic.readBoolean();
            GameState.hasSaveTrigger = GameLogic.readBoolean();
            GameState.timeLeft = GameHelper.readIntValue();
            GameState.redealCount = GameHelper.readByte();
            GameState.handCards = SolitaireGame2.readShortArray();
            GameState.discardPile = SolitaireGame2.readShortArray();
            GameState.cellCards = SolitaireGame2.readShortArray();
            GameState.stacks = GameLogic.readShortMatrix();
            GameState.suitPiles = GameLogic.readShortMatrix();
            GameState.screenCode = GameHelper.readShort();
            GameState.screenState = GameHelper.readShort();
            GameState.stateHistoryPos = GameHelper.readShort();
            GameState.stateHistory = SolitaireGame2.readShortArray();
            GameState.animCards = SolitaireGame2.readShortArray();
            GameState.extraPile1 = SolitaireGame2.readShortArray();
            GameState.extraPile2 = SolitaireGame2.readShortArray();
            GameState.extraPile3 = SolitaireGame2.readShortArray();
            GameState.extraPile4 = SolitaireGame2.readShortArray();
            GameState.extraPile5 = SolitaireGame2.readShortArray();
            GameState.extraPile6 = SolitaireGame2.readShortArray();
            GameState.extraPile7 = SolitaireGame2.readShortArray();
            GameState.extraPile8 = SolitaireGame2.readShortArray();
            GameState.animCards = SolitaireGame2.readShortArray();
            GameState.stackFlags = GameLogic.readByteArray();
            GameState.faceFlags = GameHelper.readBooleanArray();
            GameState.lockFlags = GameHelper.readBooleanArray();
            GameState.destIndex = GameHelper.readShort();
            GameState.dropStack = GameHelper.readShort();
            GameState.destSuit = GameHelper.readShort();
            GameState.hintSourceStack = GameHelper.readShort();
            GameState.hintSourceDepth = GameHelper.readShort();
            GameState.hintSource = GameHelper.readByte();
            GameState.cursorCol = GameHelper.readShort();
            GameState.cursorRow = GameHelper.readShort();
            GameState.secondStack = GameHelper.readShort();
            GameState.partnerStack = GameHelper.readShort();
            GameState.selectedX = GameHelper.readShort();
            GameState.selectedA = GameHelper.readShort();
            GameState.selectedB = GameHelper.readShort();
            GameState.sourceIndex = GameHelper.readShort();
            GameState.dealCount = GameHelper.readShort();
            GameState.columnFlags = GameLogic.readByteArray();
            GameState.dragCards = SolitaireGame2.readShortArray();
            GameState.dragCount = GameHelper.readShort();
            GameState.redrawRequested = GameLogic.readBoolean();
            GameState.dragActive = GameLogic.readBoolean();
            GameState.bonusLevel = GameHelper.readByte();
            GameState.roundCount = GameHelper.readByte();
            GameState.wonBefore = GameLogic.readBoolean();
            GameState.hintUsed = GameLogic.readBoolean();
            GameState.autoTarget = GameHelper.readByte();
            GameState.lastMoveIndex = GameHelper.readShort();
            GameState.themeIndex = GameHelper.readByte();
            GameState.undoUsed = GameLogic.readBoolean();
            GameState.slotFlags = GameLogic.readByteArray();
            GameState.drawMode = GameHelper.readByte();
            GameState.drawTimer = GameHelper.readIntValue();
            GameState.boardFlags = GameState.readBoardFlags();
            GameState.moveInProgress = GameLogic.readBoolean();
            // Four bytes restore the two animators: both counts first, then both frame sets. A
            // count of 0 leaves that animator untouched.
            byte firstCount = GameHelper.readByte();
            byte secondCount = GameHelper.readByte();
            byte firstSet = GameHelper.readByte();
            byte secondSet = GameHelper.readByte();
            if (firstCount > 0) {
                Animator animator = GameState.animators[9];
                animator.setParam(Animator.START, 1);
                animator.setParam(firstSet, firstCount);
            }
            if (secondCount > 0) {
                Animator animator = GameState.animators[10];
                animator.setParam(Animator.START, 1);
                animator.setParam(secondSet, secondCount);
            }
            // gameType 16 has its level setup run again after loading.
            if (GameState.gameType == 16) {
                GameState.enterLevelSetup();
            }
            // After a full read the record store is deleted, so a saved game can be resumed only
            // once.
            if (!headerOnly) {
                GameHelper.deleteRecordStore(slot == 0 ? "pso3wtsg" : slot == 1 ? "pso3fpsg" : "pso3fqply");
            }
            return true;
        }
        return false;
    }

    /**
     * Moves the calendar n months and wraps across years: month 0 minus 1 becomes 11 of the
     * previous year, and month 11 plus 1 becomes 0 of the next. Calendar field 1 is YEAR and is
     * set only on a wrap. setCalendarMonth then sets the month, and GameLogic.updateDate follows.
     */
    private static void shiftDate(final int n) {
        if ((GameState.month += n) < 0) {
            GameState.month = 11;
            --GameState.year;
            GameState.calendar.set(1, GameState.year);
        }
        else if (GameState.month > 11) {
            GameState.month = 0;
            ++GameState.year;
            GameState.calendar.set(1, GameState.year);
        }
        setCalendarMonth(GameState.month);
        GameLogic.updateDate();
    }

    public static final void handlePointerInput() {
        // Runs only while bit 3 (0x8) of inputFlags is set.
        if ((GameState.inputFlags & 0x8) != 0x0) {
            // With the pointer over hoverItem, the item is activated once when neither
            // selectorActive nor confirmMode is set. In confirm mode it is pressed once, with
            // confirmPressed stopping repeats. Moving off the item releases it.
            if (GameState.isPointerOver(GameState.hoverItem)) {
                if (!GameState.selectorActive && !GameState.confirmMode) {
                    GameState.selectorActive = true;
                    GameState.activateItem(GameState.hoverItem, GameState.hoverColumn, GameState.hoverStyle, GameState.hoverFlag, true);
                    return;
                }
                if (GameState.confirmMode && !GameState.confirmPressed) {
                    GameState.confirmPressed = true;
                    GameState.pressItem(GameState.hoverItem);
                }
            }
            else {
                GameState.releaseItem(GameState.hoverItem);
            }
        }
    }

    /**
     * Lays out the current info page: the left or right panel (layout 24 rect 0 or 1) by
     * pageIsLeft, the text rect 2 sized to the wrapped text, and arrow animator 25 at the panel's
     * last part. It also turns game input off, keeping the old value in savedInputEnabled, then
     * draws the page background and sets banner, soft keys and arrow.
     */
    public static final void layoutPile() {
        GameState.tapped = false;
        int keyIndex;
        if (GameState.pageIsLeft[GameState.pageIndex]) {
            keyIndex = 0;
            GameState.setRectVisible(24, 0, true);
            GameState.setRectVisible(24, 1, false);
        } else {
            keyIndex = 1;
            GameState.setRectVisible(24, 0, false);
            GameState.setRectVisible(24, 1, true);
        }
        GameState.loadRect(24, keyIndex);
        // Text width is the panel frame's width minus 10. wrapText returns the line count in
        // lines[0].
        int textWidth = GameState.sprites[GameState.rectFont].getFrameWidth(GameState.rectFrame) - 10;
        GameState.loadRect(24, 2);
        GameState.rectW = textWidth;
        short[] lines = GameState.sprites[GameState.rectFont].wrapText(GameState.pageTexts[GameState.pageIndex], textWidth, false);
        int maxFrame = keyIndex == 0 ? 3 : 6;
        // The panel frame follows the line count, capped at 3 on the left and 6 on the right, and
        // right frames are offset by 9. Example: 2 lines on the left give frame 1, and 8 lines on
        // the right give 6 + 9 = 15.
        int frame = lines[0] > maxFrame ? maxFrame : lines[0] - 1;
        // Text height is the line count times line height plus lineSpacing, plus 5; example: 4
        // lines at height 12 and spacing 2 give 61.
        GameState.rectH = lines[0] * (GameState.sprites[GameState.rectFont].getLineHeight() + GameState.lineSpacing) + 5;
        GameState.storeRect(24, 2);
        // The frame is set before the panel rect is reloaded, so rectFrame below is the new frame
        // and the arrow sits on its last part, 4 pixels in.
        GameState.setRectFrame(24, keyIndex, keyIndex == 0 ? frame : frame + 9);
        GameState.loadRect(24, keyIndex);
        int lastPart = GameState.sprites[GameState.rectFont].getPartCount(GameState.rectFrame) - 1;
        int originX = GameState.rectX;
        int originY = GameState.rectY;
        int arrowX = GameState.rectX + GameState.sprites[GameState.rectFont].getPartX(GameState.rectFrame, lastPart) + 4;
        int arrowY = GameState.rectY + GameState.sprites[GameState.rectFont].getPartY(GameState.rectFrame, lastPart) + 4;
        GameState.animators[25].setParam(1, -1);
        Animator arrow = GameState.animators[25];
        arrow.posX = arrowX;
        arrow.posY = arrowY;
        GameState.loadRect(24, 2);
        // The text rect is placed 5 pixels right of and 4 pixels below the panel origin.
        GameState.rectX = originX + 5;
        GameState.rectY = originY + 2 + 2;
        GameState.storeRect(24, 2);
        GameState.setRectText(24, 2, GameState.pageTexts[GameState.pageIndex], 0);
        GameState.applyLayout(24);
        // inputFlags is cleared and then gets bit 4 (0x10) when a page background is drawn.
        GameState.inputFlags = 0;
        GameState.savedInputEnabled = GameState.canRunGame;
        GameState.canRunGame = false;
        if (GameState.pageScreen != -1) {
            drawScreen(GameState.pageScreen);
            GameState.inputFlags |= 0x10;
        }
        if (GameState.pageHasBanner[GameState.pageIndex]) {
            SolitaireGame2.showBanner(true, 13, 11);
        } else {
            SolitaireGame2.showBanner(true, -1, 0);
        }
        initSoftKeys();
        SolitaireGame2.setArrowVisible(GameState.pageArrows[GameState.pageIndex]);
        // Page sound 17 plays except when transitionTarget is 27, or 32 during autoplay, or 38
        // once scriptPos plus scriptLength reaches scriptData.length - 1.
        if (GameState.transitionTarget != 27 && (GameState.transitionTarget != 32 || !GameState.hasAutoPlay)
                && (GameState.transitionTarget != 38 || GameState.scriptPos + GameState.scriptLength < GameState.scriptData.length - 1)) {
            GameState.playSfx(17);
        }
    }

    /**
     * Menu step for choosing a variant. With the selector active, action -2 exits, -1 does
     * nothing, and 0 and 1 step gameType down or up through 0 to 17, wrapping around and skipping
     * types in Constants.skippedModes. Without the selector, a confirmed press transitions to
     * screen 54.
     */
    public static void handleMenuNavigation() {
        GameState.handlePointerAction(15, GameState.frameDelta);
        if (GameState.selectorActive) {
            switch (GameLogic.pollInputAction()) {
                case -2:
                    SolitaireGame2.exitToMenu();
                    return;
                case -1:
                    return;
                case 0:
                    // Skipped types are stepped over before the final decrement. Example: with
                    // type 5 skipped, from 6 the loop moves to 5 and the decrement gives 4. From 0
                    // the decrement gives -1, which wraps to 17.
                    while (GameLogic.isPointInRegion(GameState.gameType - 1, Constants.skippedModes)) {
                        GameState.gameType--;
                    }
                    if (--GameState.gameType < 0) {
                        GameState.gameType = 17;
                    }
                    if (GameState.gameType <= 17) {
                        GameState.applyGameType();
                    }
                    GameState.playSfx(9);
                    return;
                case 1:
                    while (GameLogic.isPointInRegion(GameState.gameType + 1, Constants.skippedModes)) {
                        GameState.gameType++;
                    }
                    if (++GameState.gameType > 17) {
                        GameState.gameType = 0;
                    }
                    if (GameState.gameType <= 17) {
                        GameState.applyGameType();
                    }
                    GameState.playSfx(9);
                    break;
                default:
                    break;
            }
            return;
        }
        if (GameState.confirmPressed) {
            GameState.transitionTarget = GameState.elapsedValue;
            GameState.transitionScreen = 54;
            GameState.transitionFlag = true;
            GameState.isTransitioning = true;
        }
    }

    /**
     * Frame step for gameType 0: seven columns (slots 0 to 6), four suit piles (7 to 10, suit =
     * slot - 7), a hand (11) and a waste (12). State 64 handles replay, help, the automatic
     * foundation pass and pointer input. Each other state starts or finishes one card slide, then
     * returns to 64 or continues a chain. dragCards and dragCount hold the cards being moved, and
     * sourceIndex their slot.
     */
    private static void updateGameplay() {
        switch (GameState.screenCode) {
            case 62:
            case 63:
                GameLogic.setupTable();
                break;
            case 64:
                // While a recorded command plays, only the touched columns are redrawn and input
                // waits.
                if (processCommand()) {
                    if (GameState.boardDirty) {
                        if (GameState.dstStack < 7) {
                            GameLogic.drawCardAt(56, 0, GameState.dstStack, 6);
                        }
                        if (GameState.srcStack < 7) {
                            GameLogic.drawCardAt(56, 0, GameState.srcStack, 6);
                        }
                    }
                    return;
                }
                if (!GameState.hasAutoPlay && GameState.cardSelectionMode == 1) {
                    SolitaireGame2.clearSelection();
                    SolitaireGame2.tryConsumeTurn(false);
                    return;
                }
                // A hint costs credits only when findHintMove finds one, and the 200 ms gap since
                // lastTapTime stops repeats.
                if (GameState.cardSelectionMode == 2 && System.currentTimeMillis() - GameState.lastTapTime >= 200L) {
                    if (findHintMove() && GameLogic.tryDeductCredits()) {
                        GameLogic.startTimedEvent();
                        return;
                    }
                    GameState.playSfx(13);
                    GameState.animators[12].setParam(4, 1);
                    return;
                }
                // redrawRequested, set after each landing, runs this pass on each state-64 frame
                // until no card qualifies. statFlags[3] set to 1 turns the pass off.
                if (GameState.redrawRequested) {
                    // look for a card that can go to a foundation on its own
                    boolean moved = false;
                    search: {
                        if (GameState.statFlags[3] != 1) {
                            for (int i = 0; i < 7; i++) {
                                if (GameState.stacks[i][0] != -1) {
                                    int depth = GameLogic.countCards(GameState.stacks[i]) - 1;
                                    short card = GameState.stacks[i][depth];
                                    // A card qualifies when bit 6 is clear, GameLogic.isValidMove
                                    // accepts it on its suit pile and isCardBlocked is false. A
                                    // column card is copied to dragCards with bit 6 and left in
                                    // place with bit 8 (0x100) for state 71 to take. A waste card
                                    // gets the same bit 8 mark for state 84.
                                    if ((card >>> 6 & 1) == 0 && GameLogic.isValidMove(card == -1 ? -1 : card >> 4 & 3, card) && !isCardBlocked(card)) {
                                        GameState.destIndex = (GameState.destSuit = card == -1 ? -1 : card >> 4 & 3) + 7;
                                        GameState.sourceIndex = i;
                                        GameState.dragCards[0] = (short) (card | 0x40);
                                        GameState.stacks[i][depth] = (short) (card | 0x100);
                                        GameState.dragCount = 1;
                                        GameState.autoMoveState = 71;
                                        moved = true;
                                        break search;
                                    }
                                }
                            }
                            if (GameState.discardPile[0] != -1) {
                                int depth = GameLogic.countCards(GameState.discardPile) - 1;
                                short card = GameState.discardPile[depth];
                                if ((card >>> 6 & 1) == 0 && GameLogic.isValidMove(card == -1 ? -1 : card >> 4 & 3, card) && !isCardBlocked(card)) {
                                    GameState.destIndex = (GameState.destSuit = card == -1 ? -1 : card >> 4 & 3) + 7;
                                    GameState.sourceIndex = 12;
                                    GameState.autoMoveState = 84;
                                    GameState.discardPile[depth] = (short) (card | 0x100);
                                    moved = true;
                                }
                            }
                        }
                    }
                    // Each automatic move pushes a -128 marker. The first of a chain, with
                    // autoMoveCount 0, waits 1000 ms on timer 15 in state 94 while an effect
                    // plays; later ones go straight to their state. When nothing qualifies, the
                    // pass stops and the chain count resets.
                    if (moved) {
                        GameState.undoHistory[GameState.historyLength++ % 2000] = -128;
                        if (GameState.autoMoveCount == 0) {
                            GameState.timers[15] = System.currentTimeMillis() + 1000L;
                            GameState.timerStarts[15] = 0L;
                            GameState.playEffectShort(0, 1, true);
                            GameState.screenState = 94;
                        } else {
                            GameState.screenState = GameState.autoMoveState;
                        }
                        GameState.autoMoveCount++;
                        return;
                    }
                    GameState.redrawRequested = false;
                    GameState.autoMoveCount = 0;
                }
                // Pointer handling. A press picks cards up and a release drops them. A tap with
                // nothing lifted selects, extends a selection, sends a card to its suit pile on a
                // double tap, or moves by tapping the target.
                GameState.canRunGame = true;
                selection: {
                    if (GameState.isPointerDown() && GameState.hintCard != -1 && GameState.selectedB == -1) {
                        GameState.bonusLocked = false;
                        // Pressing a column: an empty one is only redrawn. With no tap selection
                        // (dragCount 0) the top card is taken. With a tap selection on this same
                        // column, GameHelper.takeDragCards takes the selected run. With a
                        // selection elsewhere, that selection is dropped and this column's top is
                        // taken.
                        if (GameState.hintCard < 7) {
                            GameState.selectedB = GameState.hintCard;
                            if (GameState.stacks[GameState.selectedB][0] == -1) {
                                GameHelper.drawCard(GameState.selectedB, 56, GameState.selectedB);
                                GameState.selectedB = -1;
                            } else {
                                if (GameState.dragCount == 0) {
                                    GameState.selectedB = GameState.sourceIndex = GameState.hintCard;
                                    short[] column = GameState.stacks[GameState.hintCard];
                                    int depth = GameLogic.countCards(column) - 1;
                                    short card = column[depth];
                                    column[depth] = -1;
                                    GameState.dragCards[0] = card;
                                    GameState.dragCount = 1;
                                    GameState.selectedA = GameState.dragCards[0];
                                } else if (GameState.sourceIndex == GameState.hintCard) {
                                    new StringBuffer().append("take this cards (from stack #").append(GameState.sourceIndex).append(")");
                                    GameState.selectedA = GameHelper.takeDragCards();
                                } else {
                                    GameState.dragCount = 0;
                                    GameState.selectedB = GameState.sourceIndex = GameState.hintCard;
                                    int index = GameState.dragCount++;
                                    short[] column = GameState.stacks[GameState.hintCard];
                                    int depth = GameLogic.countCards(column) - 1;
                                    short card = column[depth];
                                    column[depth] = -1;
                                    GameState.dragCards[index] = card;
                                    GameState.selectedA = GameState.dragCards[0];
                                }
                                GameState.playSfx(3);
                            }
                        } else if (GameState.hintCard >= 7 && GameState.hintCard <= 10) {
                            // Pressing a suit pile lifts its top and lowers moveCount at once;
                            // putting the card back on a suit pile raises it again, as does
                            // processCommand's -113 case.
                            GameState.selectedB = GameState.hintCard;
                            int suit = GameState.hintCard - 7;
                            if (GameState.suitPiles[suit][0] != -1) {
                                short[] pile = GameState.suitPiles[suit];
                                int depth = GameLogic.countCards(pile) - 1;
                                short card = pile[depth];
                                pile[depth] = -1;
                                GameState.selectedA = card;
                                GameState.dragCards[0] = (short) GameState.selectedA;
                                GameState.dragCount = 1;
                                GameState.destSuit = suit;
                                GameState.selectedB = GameState.sourceIndex = GameState.hintCard;
                                GameState.suitSource = -1;
                                GameState.moveCount--;
                                GameState.playSfx(3);
                            } else {
                                GameState.selectedB = -1;
                                GameHelper.drawCard(GameState.hintCard, 56, GameState.hintCard);
                            }
                        } else if (GameState.hintCard == 12) {
                            // Pressing the waste lifts its top and clears wasteSelected.
                            if (GameState.discardPile[0] != -1) {
                                GameState.sourceIndex = GameState.selectedB = GameState.hintCard;
                                GameState.dragCount = 0;
                                int index = GameState.dragCount++;
                                short[] waste = GameState.discardPile;
                                int depth = GameLogic.countCards(waste) - 1;
                                short card = waste[depth];
                                waste[depth] = -1;
                                GameState.dragCards[index] = card;
                                GameState.selectedA = card;
                                GameState.wasteSelected = false;
                                GameState.playSfx(3);
                            } else {
                                GameState.selectedB = -1;
                                GameHelper.drawCard(GameState.hintCard, 56, GameState.hintCard);
                            }
                        } else {
                            GameState.selectedB = -1;
                            GameHelper.drawCard(GameState.hintCard, 56, GameState.hintCard);
                        }
                    } else if (GameState.isPointerReleased() && GameState.selectedB != -1) {
                        // Release: findDropTarget returns the first slot that accepts the held
                        // cards, or -1. Any failure slides the cards back through
                        // setPostMoveState.
                        GameState.canRunGame = false;
                        int target = findDropTarget();
                        new StringBuffer().append("add card to stack #").append(target);
                        if (target == -1) {
                            setPostMoveState();
                        } else if (target < 7) {
                            // A column target must also accept the first dragged card under
                            // isValidMove. The recorded command follows the source kind: -126 from
                            // a column, -113 from a suit pile, -112 from the waste.
                            if (isValidMove(GameState.lastCard(GameState.stacks[target]), SolitaireGame2.firstDragCard())) {
                                GameLogic.updateStatsOnAction(-1, -1);
                                GameState.dropStack = target;
                                int count = GameState.dragCount;
                                if (GameState.sourceIndex < 7) {
                                    GameState.queueMove(-126, GameState.dropStack, 0, GameState.sourceIndex, 0, count, false);
                                } else if (GameState.sourceIndex >= 7 && GameState.sourceIndex <= 10) {
                                    GameState.queueMove(-113, GameState.dropStack, 0, GameState.sourceIndex - 7, 7, count, false);
                                } else if (GameState.sourceIndex == 12) {
                                    GameState.queueMove(-112, GameState.dropStack, 0, GameState.sourceIndex - 12, 12, count, false);
                                }
                                SolitaireGame2.moveStackToColumn();
                                GameState.playSfx(2);
                                drawSlots(GameState.sourceIndex, target);
                                // From a column, GameState.canPlayMore(0) may chain into state 87;
                                // otherwise the selection is cleared.
                                if (GameState.sourceIndex < 7 && GameState.canPlayMore(0)) {
                                    GameState.screenState = 87;
                                } else {
                                    SolitaireGame2.clearSelection();
                                }
                            } else {
                                setPostMoveState();
                            }
                        } else if (target >= 7 && target <= 10) {
                            int suit = target - 7;
                            // A suit pile takes exactly one card that GameLogic.isValidMove
                            // accepts. It is stored with bit 6 and recorded with -1 as its count,
                            // so replaying the record takes the point back off moveCount.
                            if (GameState.dragCount == 1 && GameLogic.isValidMove(suit, GameState.selectedA)) {
                                short[] pile = GameState.suitPiles[suit];
                                short card = (short) (GameState.selectedA | 0x40);
                                pile[GameLogic.countCards(pile)] = card;
                                if (GameState.sourceIndex < 7) {
                                    GameState.queueMove(-124, suit, 7, GameState.sourceIndex, 0, -1, false);
                                } else if (GameState.sourceIndex == 12) {
                                    GameState.queueMove(-114, suit, 7, GameState.sourceIndex - 12, 12, -1, false);
                                }
                                drawSlots(GameState.sourceIndex, target);
                                GameState.moveCount++;
                                GameState.foundationChanged = true;
                                GameLogic.updateStatsOnAction(3, GameState.selectedA);
                                if (GameState.sourceIndex < 7 && GameState.canPlayMore(0)) {
                                    GameState.screenState = 87;
                                } else {
                                    setResultState();
                                    SolitaireGame2.clearSelection();
                                }
                            } else {
                                GameState.animators[12].setParam(4, 1);
                                setPostMoveState();
                            }
                        }
                    } else if (GameState.hintCard != -1 && !GameState.isPointerDown() && GameState.selectedB == -1) {
                        // Tap handling. A column top that fits its suit pile (rank 0 on an empty
                        // pile, or one rank above the pile top) goes there on a double tap through
                        // state 71.
                        GameState.bonusLocked = false;
                        if (GameState.hintCard < 7) {
                            short top = GameState.lastCard(GameState.stacks[GameState.hintCard]);
                            short suitTop;
                            // suitTop is assigned in the left operand of ||, which always runs
                            // first, so the right operand reads the value just fetched.
                            if (top != -1 && ((suitTop = GameState.lastCard(GameState.suitPiles[top >> 4 & 3])) == -1 && (top & 0xf) == 0
                                    || suitTop != -1 && (top & 0xf) - (suitTop & 0xf) == 1)) {
                                System.out.println("yes rect double clicked");
                                if (GameState.isDoubleTap(GameState.hintCard, true)) {
                                    GameState.wasteSelected = false;
                                    GameState.sourceIndex = GameState.hintCard;
                                    GameState.dragCount = 0;
                                    short card = GameState.lastCard(GameState.stacks[GameState.hintCard]);
                                    GameState.destIndex = (card == -1 ? -1 : card >> 4 & 3) + 7;
                                    GameState.screenState = 71;
                                    break selection;
                                }
                            }
                            // The first tap on a column selects it as the source and shows the
                            // selection.
                            if (GameState.sourceIndex == -1) {
                                if (GameState.isTapInRect(GameState.cardSlots, GameState.hintCard, true)) {
                                    GameState.sourceIndex = GameState.hintCard;
                                    GameLogic.drawDraggedCard();
                                    GameState.wasteSelected = false;
                                    break selection;
                                }
                            }
                            // Tapping the source again extends the selection one card deeper when
                            // the card under the run accepts the run's first card. depth is the
                            // count minus one minus dragCount; example: 5 cards with 2 selected
                            // gives depth 2. A negative depth means the whole column is already
                            // selected.
                            if (GameState.hintCard == GameState.sourceIndex) {
                                if (GameState.isTapInRect(GameState.cardSlots, GameState.hintCard, true)) {
                                    int depth;
                                    if ((depth = GameLogic.countCards(GameState.stacks[GameState.sourceIndex]) - 1 - GameState.dragCount) < 0) {
                                        if (GameState.isPointerTapped()) {
                                            GameHelper.clearPointer();
                                        }
                                        break selection;
                                    }
                                    short card = GameState.stacks[GameState.sourceIndex][depth];
                                    short dragged = SolitaireGame2.firstDragCard();
                                    if (depth >= 0 && isValidMove(card, dragged)) {
                                        GameLogic.drawDraggedCard();
                                        break selection;
                                    }
                                    if (GameState.isPointerTapped()) {
                                        GameHelper.clearPointer();
                                    }
                                    break selection;
                                }
                            }
                            // Tapping another column: from a column source, a valid target takes
                            // the run through state 83; otherwise a non-empty tapped column
                            // becomes the new source.
                            if (GameState.hintCard != GameState.sourceIndex) {
                                if (GameState.isTapInRect(GameState.cardSlots, GameState.hintCard, true)) {
                                    if (GameState.sourceIndex < 7) {
                                        short tappedTop = GameState.lastCard(GameState.stacks[GameState.hintCard]);
                                        if (isValidMove(tappedTop, SolitaireGame2.firstDragCard())) {
                                            GameState.dropStack = GameState.hintCard;
                                            GameState.screenState = 83;
                                        } else if (tappedTop != -1) {
                                            GameState.dragCount = 0;
                                            GameState.sourceIndex = GameState.hintCard;
                                            GameLogic.drawDraggedCard();
                                        }
                                    } else if (GameState.sourceIndex >= 7 && GameState.sourceIndex <= 10) {
                                        // From a suit pile source, an empty column or one whose
                                        // top passes GameHelper.isAdjacentMove takes the card
                                        // through state 90. Otherwise the tapped column becomes
                                        // the source.
                                        boolean moving = false;
                                        short tappedTop;
                                        if (GameState.dragCards[0] != -1 && ((tappedTop = GameState.lastCard(GameState.stacks[GameState.hintCard])) == -1
                                                || GameHelper.isAdjacentMove(tappedTop, GameState.dragCards[0]))) {
                                            GameState.dropStack = GameState.hintCard;
                                            moving = true;
                                            GameState.suitSource = -1;
                                            GameState.screenState = 90;
                                        }
                                        if (!moving) {
                                            GameState.sourceIndex = GameState.hintCard;
                                            GameState.suitSource = -1;
                                            GameState.dragCount = 0;
                                            GameLogic.drawDraggedCard();
                                        }
                                    } else if (GameState.sourceIndex == 12) {
                                        short wasteTop = GameState.lastCard(GameState.discardPile);
                                        short tappedTop;
                                        // From the waste, an empty column needs rank 12 and any
                                        // other needs isValidMove. A valid move goes through state
                                        // 78.
                                        if ((tappedTop = GameState.lastCard(GameState.stacks[GameState.hintCard])) == -1
                                                ? (wasteTop == -1 ? -1 : wasteTop & 0xf) == 12
                                                : isValidMove(tappedTop, wasteTop)) {
                                            GameLogic.updateStatsOnAction(-1, -1);
                                            GameState.dropStack = GameState.hintCard;
                                            GameState.screenState = 78;
                                        } else {
                                            GameState.sourceIndex = GameState.hintCard;
                                            GameState.wasteSelected = false;
                                            GameState.dragCount = 0;
                                            GameLogic.drawDraggedCard();
                                        }
                                    }
                                }
                            }
                        } else if (GameState.hintCard == 12) {
                            // Tapping the waste: a top that fits its suit pile goes there on a
                            // double tap through state 84. Otherwise the first tap selects the
                            // waste top as a one-card drag.
                            short wasteTop;
                            boolean toFoundation;
                            if ((wasteTop = GameState.lastCard(GameState.discardPile)) != -1) {
                                if (GameLogic.isValidMove(wasteTop == -1 ? -1 : wasteTop >> 4 & 3, wasteTop)) {
                                    GameState.destIndex = (GameState.destSuit = wasteTop == -1 ? -1 : wasteTop >> 4 & 3) + 7;
                                    GameState.sourceIndex = 12;
                                    toFoundation = true;
                                } else {
                                    toFoundation = false;
                                }
                            } else {
                                toFoundation = false;
                            }
                            if (toFoundation) {
                                System.out.println("yes rect double clicked");
                                if (GameState.isDoubleTap(GameState.hintCard, true)) {
                                    GameState.screenState = 84;
                                    return;
                                }
                            }
                            if (GameState.discardPile[0] != -1 && !GameState.wasteSelected) {
                                GameState.sourceIndex = GameState.hintCard;
                                GameState.wasteSelected = true;
                                GameState.suitSource = -1;
                                GameState.dragCards[0] = GameState.lastCard(GameState.discardPile);
                                GameState.dragCount = 1;
                            }
                        } else if (GameState.hintCard >= 7 && GameState.hintCard <= 10) {
                            // Tapping a suit pile: a one-card column selection that fits goes up
                            // through state 71, and a fitting waste top through 84. Any other case
                            // starts a new selection from that pile.
                            int suit = GameState.hintCard - 7;
                            if (GameState.sourceIndex == -1) {
                                GameHelper.startSelection(suit);
                            } else if (GameState.sourceIndex != -1) {
                                if (GameState.sourceIndex < 7) {
                                    if (GameState.dragCount == 1 && GameLogic.isValidMove(suit, GameState.dragCards[0])) {
                                        GameState.selectedA = GameState.dragCards[0];
                                        GameState.destIndex = GameState.hintCard;
                                        GameState.destSuit = suit;
                                        GameState.screenState = 71;
                                    } else {
                                        GameHelper.startSelection(suit);
                                    }
                                } else if (GameState.sourceIndex == 12) {
                                    short wasteTop = GameState.lastCard(GameState.discardPile);
                                    if (GameLogic.isValidMove(suit, wasteTop)) {
                                        GameState.destIndex = (GameState.destSuit = wasteTop == -1 ? -1 : wasteTop >> 4 & 3) + 7;
                                        GameState.sourceIndex = 12;
                                        GameState.screenState = 84;
                                    } else {
                                        GameHelper.startSelection(suit);
                                    }
                                } else {
                                    GameHelper.startSelection(suit);
                                }
                            }
                        }
                    }
                }
                // A tap on the hand with nothing selected turns a card in state 80; it counts as a
                // move and resets streak.
                if (GameState.isTapInRect(GameState.cardSlots, 11, false) && GameState.selectedB == -1) {
                    GameState.movesMade++;
                    GameState.streak = 0;
                    GameHelper.drawCard(11, 56, 11);
                    GameState.canRunGame = false;
                    GameState.screenState = 80;
                    return;
                }
                break;
            // State 67 finishes a move onto a column. After animation slot 0 lands,
            // SolitaireGame2.moveStackToColumn places the cards and the column is redrawn. A tap
            // move from state 83 may chain into 87. Every other path clears the selection,
            // requests the automatic pass and picks the result.
            case 67:
                GameState.canRunGame = false;
                if (GameState.waitAnimation(0)) {
                    SolitaireGame2.moveStackToColumn();
                    if (GameState.moveInProgress) {
                        GameState.moveInProgress = false;
                    }
                    GameState.playSfx(2);
                    GameLogic.drawCardAt(56, 0, GameState.dropStack, 6);
                    if (GameState.stateHistory[(GameState.stateHistoryPos - 1) % 5] == 83) {
                        GameLogic.updateStatsOnAction(-1, -1);
                        if (GameState.canPlayMore(0)) {
                            GameState.screenState = 87;
                            return;
                        }
                    }
                    SolitaireGame2.clearSelection();
                    GameState.redrawRequested = true;
                    setResultState();
                    return;
                }
                break;
            // Takes the column top, which the automatic pass marked with bit 8, and slides it to
            // suit slot destIndex (suit + 7). It records -124 with -1 as its count.
            case 71: {
                GameState.canRunGame = false;
                new StringBuffer().append("Source = ").append(GameState.sourceIndex);
                new StringBuffer().append("Destanation = ").append(GameState.destIndex);
                short[] column = GameState.stacks[GameState.sourceIndex];
                int depth = GameLogic.countCards(column) - 1;
                short card = column[depth];
                column[depth] = -1;
                GameState.selectedA = card;
                GameState.lastMoveIndex = -1;
                GameState.destSuit = GameState.destIndex - 7;
                short fromX = GameState.cardSlots[(GameState.sourceIndex << 2) + 1];
                int fromY = GameHelper.computeY(GameState.cardSlots, GameState.sourceIndex);
                short toX = GameState.cardSlots[(GameState.destIndex << 2) + 1];
                GameState.animateCard(fromX, fromY, toX, GameHelper.computeY(GameState.cardSlots, GameState.destIndex), GameState.selectedA, false, 6, 0);
                GameState.queueMove(-124, GameState.destSuit, 7, GameState.sourceIndex, 0, -1, false);
                GameState.moveInProgress = true;
                GameState.screenState = 72;
                return;
            }
            case 72:
                GameState.canRunGame = false;
                if (GameState.waitAnimation(0)) {
                    GameHelper.drawCard(11, 56, 11);
                    new StringBuffer().append("Moving to suit finished. Source index = ").append(GameState.sourceIndex);
                    short[] pile = GameState.suitPiles[GameState.destSuit];
                    // The card lands with bit 6 set, and 0x2ff then clears bit 8 and every bit
                    // above bit 9. Example: 0x185 becomes 0x1C5, then 0xC5.
                    short faceUp = (short) (GameState.selectedA | 0x40);
                    pile[GameLogic.countCards(pile)] = (short) (faceUp & 0x2ff);
                    if (GameState.moveInProgress) {
                        GameState.moveInProgress = false;
                    }
                    GameState.animators[12].setParam(2, 1);
                    GameState.moveCount++;
                    GameState.foundationChanged = true;
                    GameLogic.updateStatsOnAction(3, GameState.selectedA);
                    GameState.selectedA = -1;
                    GameState.dragCount = 0;
                    GameState.redrawRequested = true;
                    // From a column, the source is redrawn and canPlayMore(0) may chain into 87.
                    // Otherwise the result is chosen and the selection cleared.
                    if (GameState.sourceIndex < 7) {
                        GameLogic.drawCardAt(56, 0, GameState.sourceIndex, 6);
                        if (GameState.canPlayMore(0)) {
                            GameState.screenState = 87;
                            return;
                        }
                    }
                    setResultState();
                    SolitaireGame2.clearSelection();
                    return;
                }
                break;
            // Slides a held card back onto its column. The end y adds cardSpacing when the new top
            // has bit 7, half of it when it does not, and -1 when the column is empty; with
            // spacing 14 that gives 14, 7 or -1. State 67 then places the card, with dropStack set
            // to this column.
            case 75: {
                GameState.canRunGame = false;
                int depth = GameLogic.countCards(GameState.stacks[GameState.sourceIndex]) - 1;
                short fromX = GameState.cardSlots[(GameState.sourceIndex << 2) + 1];
                int fromY = GameHelper.computeY(GameState.cardSlots, GameState.sourceIndex);
                GameLogic.drawCardAt(56, 0, GameState.sourceIndex, 6);
                short toX = GameState.cardSlots[(GameState.sourceIndex << 2) + 1];
                GameState.animateCard(fromX, fromY, toX,
                        GameHelper.computeY(GameState.cardSlots, GameState.sourceIndex) + (depth >= 0
                                ? (GameState.stacks[GameState.sourceIndex][depth] >> 7 & 1) == 1 && GameState.stacks[GameState.sourceIndex][depth] != -1
                                        ? GameState.cardSpacing : GameState.cardSpacing >> 1
                                : -1),
                        GameState.selectedA, false, 6, 0);
                GameState.selectedA = -1;
                GameState.dropStack = GameState.sourceIndex;
                GameState.sourceIndex = -1;
                GameState.screenState = 67;
                return;
            }
            // Hand-to-waste landing: the turned card in dragCards[0] goes on top of the waste.
            case 77:
                GameState.canRunGame = false;
                if (GameState.waitAnimation(0)) {
                    short[] waste = GameState.discardPile;
                    waste[GameLogic.countCards(waste)] = GameState.dragCards[0];
                    GameState.dragCount = 0;
                    GameState.redrawRequested = true;
                    GameHelper.drawCard(11, 56, 11);
                    SolitaireGame2.clearSelection();
                    GameState.screenState = 64;
                    return;
                }
                break;
            // Waste to column: the waste top slides from layout 56 rect 12, one cardSpacing lower
            // on a non-empty column, and a -112 record is queued.
            case 78: {
                GameState.canRunGame = false;
                short[] waste = GameState.discardPile;
                int depth = GameLogic.countCards(waste) - 1;
                short card = waste[depth];
                waste[depth] = -1;
                GameState.selectedA = card;
                GameState.loadRect(56, 12);
                int fromX = GameState.rectX;
                int fromY = GameState.rectY;
                short toX = GameState.cardSlots[(GameState.dropStack << 2) + 1];
                GameState.animateCard(fromX, fromY, toX,
                        GameHelper.computeY(GameState.cardSlots, GameState.dropStack) + (GameState.stacks[GameState.dropStack][0] == -1 ? 0 : GameState.cardSpacing),
                        GameState.selectedA, false, 6, 0);
                GameState.queueMove(-112, GameState.dropStack, 0, 12, 0, 1, false);
                GameState.moveInProgress = true;
                GameState.screenState = 67;
                GameState.wasteSelected = false;
                return;
            }
            // Returns a card taken from a suit pile. destIndex becomes its own slot, and the slot
            // rect is refreshed from layout 56 rect suit + 7 at the card sprite's size. State 72
            // puts the card back, and its moveCount++ undoes the decrement made at pickup.
            case 79: {
                GameState.canRunGame = false;
                GameState.destSuit = (GameState.destIndex = GameState.sourceIndex) - 7;
                short fromX = GameState.cardSlots[(GameState.sourceIndex << 2) + 1];
                int fromY = GameHelper.computeY(GameState.cardSlots, GameState.sourceIndex);
                int suit = GameState.destSuit;
                GameState.loadRect(56, suit + 7);
                int x = GameState.rectX;
                int y = GameState.rectY;
                int width = GameState.sprites[GameState.rectFont].getFrameWidth(0);
                int height = GameState.sprites[GameState.rectFont].getFrameHeight(0);
                GameHelper.setRect(GameState.cardSlots, suit + 7 << 2, x, y, width, height);
                short toX = GameState.cardSlots[(GameState.sourceIndex << 2) + 1];
                GameState.animateCard(fromX, fromY, toX, GameHelper.computeY(GameState.cardSlots, GameState.sourceIndex), GameState.selectedA, false, 6, 0);
                GameState.screenState = 72;
                return;
            }
            // Turns the hand's last card, with bit 7, onto the waste: from slot 11's x,
            // cardSlots[45] since (11 << 2) + 1 is 45, to slot 12's x, cardSlots[49]. A -121
            // record is queued, and state 77 adds the card.
            case 80:
                GameState.canRunGame = false;
                if (GameState.handCards[0] != -1) {
                    short[] hand = GameState.handCards;
                    int depth = GameLogic.countCards(hand) - 1;
                    short card = hand[depth];
                    hand[depth] = -1;
                    GameState.dragCards[0] = (short) (card | 0x80);
                    GameState.dragCount = 1;
                    short fromX = GameState.cardSlots[45];
                    int fromY = GameHelper.computeY(GameState.cardSlots, 11);
                    short toX = GameState.cardSlots[49];
                    int toY = GameHelper.computeY(GameState.cardSlots, 12);
                    GameState.playSfx(4);
                    GameState.animateCard(fromX, fromY, toX, toY, GameState.dragCards[0], true, 6, 0);
                    GameState.autoTarget = 11;
                    GameState.queueMove(-121, 12, 0, 11, 0, 1, true);
                    GameState.screenState = 77;
                    return;
                }
                // An empty hand takes the waste back with GameLogic.moveCards, and -115 is passed
                // to SolitaireGame2.setSecondary. processCommand's -115 case moves the cards the
                // other way and lowers redealCount.
                GameLogic.moveCards(GameState.handCards, GameState.discardPile, false);
                SolitaireGame2.setSecondary(-115);
                GameState.screenState = 64;
                return;
            // Tap move of the selected run onto dropStack, recorded as -126 with the run length.
            case 83: {
                GameState.canRunGame = false;
                GameState.selectedA = GameHelper.takeDragCards();
                short fromX = GameState.cardSlots[(GameState.sourceIndex << 2) + 1];
                int fromY = GameHelper.computeY(GameState.cardSlots, GameState.sourceIndex);
                short toX = GameState.cardSlots[(GameState.dropStack << 2) + 1];
                GameState.animateCard(fromX, fromY, toX,
                        GameHelper.computeY(GameState.cardSlots, GameState.dropStack) + (GameState.stacks[GameState.dropStack][0] == -1 ? 0 : GameState.cardSpacing),
                        GameState.selectedA, false, 6, 0);
                GameState.queueMove(-126, GameState.dropStack, 0, GameState.sourceIndex, 0, GameState.dragCount, false);
                GameLogic.drawCardAt(56, 0, GameState.sourceIndex, 6);
                GameState.moveInProgress = true;
                GameState.screenState = 67;
                return;
            }
            case 84: {
                GameState.canRunGame = false;
                // Waste top to suit pile; 0x2ff drops any bit 8 mark left by the automatic pass.
                GameState.selectedA = (short) (GameState.discardPile[GameLogic.countCards(GameState.discardPile) - 1] & 0x2ff);
                GameState.discardPile[GameLogic.countCards(GameState.discardPile) - 1] = -1;
                short toX = GameState.cardSlots[(GameState.destIndex << 2) + 1];
                int toY = GameHelper.computeY(GameState.cardSlots, GameState.destIndex);
                GameState.loadRect(56, 12);
                GameState.animateCard(GameState.rectX, GameState.rectY, toX, toY, GameState.selectedA, false, 6, 0);
                GameState.queueMove(-114, GameState.destSuit, 7, 12, 0, -1, false);
                GameState.moveInProgress = true;
                GameState.screenState = 72;
                return;
            }
            // Slides a waste card back. Slot sourceIndex's rect is moved to layout 56 rect 12
            // keeping its size, and state 86 adds animCards[0] to the waste.
            case 85: {
                GameState.canRunGame = false;
                short fromX = GameState.cardSlots[(GameState.sourceIndex << 2) + 1];
                int fromY = GameHelper.computeY(GameState.cardSlots, GameState.sourceIndex);
                GameState.loadRect(56, 12);
                int slot = GameState.sourceIndex;
                int x = GameState.rectX;
                int y = GameState.rectY;
                short width = GameState.cardSlots[(GameState.sourceIndex << 2) + 3];
                short height = GameState.cardSlots[(GameState.sourceIndex << 2) + 2];
                GameHelper.setRect(GameState.cardSlots, slot << 2, x, y, width, height);
                GameState.animateCard(fromX, fromY, GameState.rectX, GameState.rectY, GameState.selectedA, false, 6, 0);
                GameState.selectedA = -1;
                GameState.sourceIndex = -1;
                GameState.screenState = 86;
                return;
            }
            case 86:
                GameState.canRunGame = false;
                if (GameState.waitAnimation(0)) {
                    short[] waste = GameState.discardPile;
                    waste[GameLogic.countCards(waste)] = GameState.animCards[0];
                    GameState.redrawRequested = true;
                    SolitaireGame2.clearSelection();
                    GameState.playSfx(2);
                    GameState.screenState = 64;
                    return;
                }
                break;
            // After the chained slide, a -128 marker and a -126 record on autoTarget are pushed,
            // autoMoves rises, and autoCard goes on top of column autoTarget with bit 7.
            // Achievements are checked only outside autoplay with no saveCount.
            case 87:
                GameState.canRunGame = false;
                if (GameState.waitAnimation(0)) {
                    GameState.undoHistory[GameState.historyLength++ % 2000] = -128;
                    GameState.queueMove(-126, GameState.autoTarget, 0, GameState.autoTarget, 0, 1, true);
                    GameState.autoMoves++;
                    short[] column = GameState.stacks[GameState.autoTarget];
                    column[GameLogic.countCards(column)] = (short) (GameState.autoCard | 0x80);
                    setResultState();
                    GameState.redrawRequested = true;
                    if (GameState.saveCount == 0 && !GameState.hasAutoPlay) {
                        GameLogic.checkAchievements();
                    }
                    SolitaireGame2.clearSelection();
                    return;
                }
                break;
            // Suit pile to column: lowers moveCount, slides the pile's top card and records -113
            // with count 1.
            case 90: {
                GameState.canRunGame = false;
                short[] pile = GameState.suitPiles[GameState.sourceIndex - 7];
                int depth = GameLogic.countCards(pile) - 1;
                short card = pile[depth];
                pile[depth] = -1;
                GameState.selectedA = card;
                GameState.moveCount--;
                short fromX = GameState.cardSlots[(GameState.sourceIndex << 2) + 1];
                int fromY = GameHelper.computeY(GameState.cardSlots, GameState.sourceIndex);
                short toX = GameState.cardSlots[(GameState.dropStack << 2) + 1];
                GameState.animateCard(fromX, fromY, toX, GameHelper.computeY(GameState.cardSlots, GameState.dropStack), GameState.selectedA, false, 6, 0);
                GameState.queueMove(-113, GameState.dropStack, 0, GameState.sourceIndex - 7, 7, 1, false);
                GameState.playSfx(3);
                GameState.screenState = 67;
                return;
            }
            // Waits for timer 15, set when an automatic chain starts, then enters the move state
            // that the pass chose.
            case 94:
                if (GameLogic.isTimerExpired(15)) {
                    GameState.screenState = GameState.autoMoveState;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the first slot from 0 to 10, other than the source, that GameLogic.isCardValid
     * accepts for the source. Columns are tried before suit piles, and slots 11 and 12 never are.
     * Each test sits between highlightSlot and unhighlightSlot, so no highlight is left behind. -1
     * means no slot fits.
     */
    private static int findDropTarget() {
        for (int i = 0; i <= 10; i++) {
            if (i != GameState.sourceIndex) {
                GameHelper.highlightSlot(i, 56, i);
                if (GameLogic.isCardValid(GameState.sourceIndex, i)) {
                    GameLogic.unhighlightSlot(i, 56, i);
                    return i;
                }
                GameLogic.unhighlightSlot(i, 56, i);
            }
        }
        return -1;
    }

    /**
     * Decides whether the automatic pass must hold a card back. Ranks 0 and 1 never wait. For
     * higher ranks, two suit piles of the other group must both be non-empty with tops at least
     * one rank below the card: piles 2 and 3 for suits isBaseSuitLow accepts, piles 1 and 0
     * otherwise.
     */
    private static boolean isCardBlocked(final int n) {
        final int n2 = (n == -1) ? -1 : (n & 0xF);
        if (n2 < 2) {
            return false;
        }
        int n3;
        int n4;
        if (GameLogic.isBaseSuitLow(n)) {
            n3 = 2;
            n4 = 3;
        }
        else {
            n3 = 1;
            n4 = 0;
        }
        final short a = GameState.lastCard(GameState.suitPiles[n3]);
        final short a2 = GameState.lastCard(GameState.suitPiles[n4]);
        // Example: a rank 5 card may go when those tops are ranks 4 and 6. With tops 3 and 6, or
        // with one pile empty, it waits.
        if (a != -1 && (a == -1 ? -1 : (a & 0xF)) >= n2 - 1 && a2 != -1 && (a2 == -1 ? -1 : (a2 & 0xF)) >= n2 - 1) {
            return false;
        }
        return true;
    }
}
