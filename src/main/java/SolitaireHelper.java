/*
 * Holds the per-frame logic of several card-game modes and the helpers they share: hint searches,
 * a runner for queued pile-move commands, the challenge popup, calendar paging, save loading and
 * background drawing. updateGame is the frame entry point. It picks a mode by GameState.cursor,
 * and each mode walks a small state machine keyed by GameState.currentScreen, choosing the next
 * state through focusCol or GameHelper.setDisplayDirect. A card move usually spans frames: one
 * state pops the card into lastX or frameY and starts a flight, and a later state waits for the
 * flight to finish before pushing the card onto its target. Cards are shorts with the rank in the
 * low four bits, and -1 marks an empty slot. Every value that must survive between frames lives in
 * static GameState fields, which these methods read and overwrite freely.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

/**
 * All members are static, and every value they keep between calls is stored in GameState rather
 * than in this class.
 */
public final class SolitaireHelper
{
    /**
     * True only when GameState.isBusy and GameState.canDraw are both false. updateAnimState
     * requires this before it counts any finished game.
     */
    public static boolean isIdle()
    {
        return !GameState.isBusy && !GameState.canDraw;
    }

    /**
     * Sets cardsFaceUp so the next update looks for automatic foundation moves. Piles 0 to 6
     * are redrawn as tableau piles and the other slots through ScreenRenderer.drawCell. firstCard
     * is redrawn first.
     */
    private static void drawStacks(int lastCard, int firstCard)
    {
        GameState.cardsFaceUp = true;

        // Callers pass the source slot as lastCard and the target slot as firstCard, so both ends
        // of a move are repainted. Slots 0 to 6 go through setDrawRect with layout 56 and
        // parameter 4, the same call the Klondike states use for a single board pile.
        if (firstCard <= 6) GameHelper.setDrawRect(56, 0, firstCard, 4);
        else ScreenRenderer.drawCell(firstCard, 56, firstCard);
        if (lastCard <= 6) GameHelper.setDrawRect(56, 0, lastCard, 4);
        else ScreenRenderer.drawCell(lastCard, 56, lastCard);
    }

    /**
     * Chooses the Klondike state after a move. 62 is chosen when soundState, the count of cards on
     * foundations, reaches selectY. 63 is chosen when findMove finds nothing and both boardState
     * (the stock) and shuffleKeys (the waste) are empty. Any other case gives 64, which keeps play
     * going. findMove is evaluated first inside the second condition, so it runs on every call
     * that is not a win, even when the stock still has cards.
     */
    private static void selectNextScreen()
    {
        if (GameState.soundState == GameState.selectY) GameState.focusCol = 62;
        else if (!findMove() && GameState.boardState[0] == -1 && GameState.shuffleKeys[0] == -1) GameState.focusCol = 63;
        else GameState.focusCol = 64;
    }

    /**
     * Decides whether targetCard may be laid on fromCard in Klondike. A fromCard of -1 stands for
     * an empty pile, and an empty pile takes only a king, which is rank 12. A face-down fromCard
     * never takes anything. In every other case ScreenRenderer.canStack decides, so colour and
     * rank rules live there and not here.
     */
    private static boolean isPlayable(int fromCard, int targetCard)
    {
        if (fromCard != -1 && !GameHelper.isFaceUp(fromCard)) return false;

        if (fromCard == -1)
        {
            if (getRank(targetCard) == 12) return true;
            return false;
        }
        else return ScreenRenderer.canStack(fromCard, targetCard);
    }

    /**
     * Runs one step of the queued move command in GameState.colSlot. It returns false only for
     * codes it does not handle, so callers can fall through to their own input handling. Every
     * handled code ends with setDelay(-127) or setDelay(-125), which picks the command for the
     * next call: -125 continues the card animation and -127 goes back to the idle check at the top
     * of this switch.
     */
    public static final boolean processMoveCommand()
    {
        // colSlot holds the pending command code. A code of 0 matches no case, so this method
        // returns false and the caller goes on to its own input handling; challenge type 4 in
        // updateHintState tests colSlot == 0 for the same reason.
        switch (GameState.colSlot)
        {
            // This is the idle step. gridReady is cleared here, so a finished move is reported to
            // the mode's redraw code on one frame only. After this step the delay is set to 0, a
            // value that has no case in this switch.
            case -127 :
                GameState.gridReady = false;
                ScreenRenderer.setDelay(0);
                // History is indexed modulo 2000. Once rowSlot passes 2000, the newest entry
                // wraps around, so rowSlot 2001 reads slot 0. The -128 entry tested here is
                // the same value that sendEnterKey and the auto-move code record.
                if (GameState.rowSlot > 0 && GameState.rowStartX[(GameState.rowSlot - 1) % 2000] == -128)
                {
                    // rowSlot is lowered before tryConsumeTurn(true) runs, so that call sees the
                    // history without the -128 marker entry at its top.
                    --GameState.rowSlot;
                    SolitaireGame2.tryConsumeTurn(true);
                }
                break;
            // Calls shuffleInto with shuffleKeys first and boardState second, the reverse of the
            // call that case 80 of updateKlondike makes right before it queues -115. It then
            // lowers drawCount by one and selects the idle code -127 for the next call.
            case -115 :
                GameHelper.shuffleInto(GameState.shuffleKeys, GameState.boardState, true);
                --GameState.drawCount;
                ScreenRenderer.setDelay(-127);
                break;
            // These thirteen codes share one block. Each moves a run of cards from one pile array
            // to another with a four-step flight, and the inner switch below only picks the source
            // and target arrays for the code.
            case -126 :
            case -124 :
            case -123 :
            case -122 :
            case -121 :
            case -120 :
            case -114 :
            case -113 :
            case -112 :
            case -111 :
            case -110 :
            case -109 :
            case -108 :
            {
                // The six values are always read in this order: source, count, source base index,
                // target, target base index, flip flag. Whatever queues the command (drawArea and
                // sendCommand in this file) has to supply them in a matching order, or the
                // piles and screen positions get mixed up.
                GameState.colSpan = ScreenRenderer.popShort();
                GameState.rowSpan = ScreenRenderer.popShort();
                short sourceIndex = ScreenRenderer.popShort();
                GameState.rowGap = ScreenRenderer.popShort();
                short destinationIndex = ScreenRenderer.popShort();
                final boolean isOpen = ScreenRenderer.popShort() != 0;
                int yOffset = 0;

                short[] sourceStack = null;
                // Sources and targets by code: -126 board to board, -124 dealtRows to board, -123
                // boardState to board, -122 shuffleKeys to board, -121 shuffleKeys to boardState,
                // -120 board to boardState, -114 dealtRows to shuffleKeys, -113 board to
                // dealtRows, -112 board to shuffleKeys, -111 board to boardCopy, -110 boardCopy to
                // board, -109 boardCopy to dealtRows and -108 dealtRows to boardCopy. The target
                // array is kept in rowEndY until the -125 step.
                switch (GameState.colSlot)
                {
                    case -126 :
                        sourceStack = GameState.board[GameState.colSpan];
                        GameState.rowEndY = GameState.board[GameState.rowGap];
                        break;
                    case -124 :
                        sourceStack = GameState.dealtRows[GameState.colSpan];
                        GameState.rowEndY = GameState.board[GameState.rowGap];
                        break;
                    case -123 :
                        sourceStack = GameState.boardState;
                        GameState.rowEndY = GameState.board[GameState.rowGap];
                        break;
                    case -122 :
                        sourceStack = GameState.shuffleKeys;
                        GameState.rowEndY = GameState.board[GameState.rowGap];
                        break;
                    case -121 :
                        sourceStack = GameState.shuffleKeys;
                        GameState.rowEndY = GameState.boardState;
                        break;
                    case -120 :
                        sourceStack = GameState.board[GameState.colSpan];
                        GameState.rowEndY = GameState.boardState;
                        break;
                    case -114 :
                        sourceStack = GameState.dealtRows[GameState.colSpan];
                        GameState.rowEndY = GameState.shuffleKeys;
                        break;
                    case -113 :
                        sourceStack = GameState.board[GameState.colSpan];
                        GameState.rowEndY = GameState.dealtRows[GameState.rowGap];
                        // For -113 soundState rises by one whatever the count is. Case 90 of
                        // updateKlondike lowers soundState when it takes a card off a foundation
                        // and then sends -113, so running that command later brings the count back
                        // to where it was.
                        ++GameState.soundState;
                        break;
                    case -112 :
                        sourceStack = GameState.board[GameState.colSpan];
                        GameState.rowEndY = GameState.shuffleKeys;
                        break;
                    case -111 :
                        sourceStack = GameState.board[GameState.colSpan];
                        GameState.rowEndY = GameState.boardCopy[GameState.rowGap];
                        break;
                    case -110 :
                        sourceStack = GameState.boardCopy[GameState.colSpan];
                        GameState.rowEndY = GameState.board[GameState.rowGap];
                        break;
                    case -109 :
                        sourceStack = GameState.boardCopy[GameState.rowGap];
                        GameState.rowEndY = GameState.dealtRows[GameState.rowGap];
                        break;
                    case -108 :
                        sourceStack = GameState.dealtRows[GameState.colSpan];
                        GameState.rowEndY = GameState.boardCopy[GameState.rowGap];
                        break;
                }

                // Of the codes in this block, the ones listed here all target a board pile. A move
                // into boardState, shuffleKeys, dealtRows or boardCopy keeps yOffset at 0.
                switch (GameState.colSlot)
                {
                    case -126 :
                    case -124 :
                    case -123 :
                    case -122 :
                    case -119 :
                    case -118 :
                    case -110 :
                        // A card landing on an occupied pile is drawn one cardWidth lower so it
                        // shows below the current top card. On an empty pile it lands exactly on
                        // the slot.
                        yOffset = GameState.rowEndY[0] == -1 ? 0 : GameState.cardWidth;
                        break;
                }

                // a negative count means the moved cards are taken back from the foundations
                if (GameState.rowSpan < 0)
                {
                    // Example: a count of -3 becomes 3, and soundState drops by 3 before the three
                    // cards are lifted. updateKlondike uses a count of -1 when it queues -124 and
                    // -114 after a foundation placement, so running those commands later takes
                    // back the +1 that state 72 added.
                    GameState.rowSpan = -GameState.rowSpan;
                    GameState.soundState -= GameState.rowSpan;
                }

                // isOpen is inverted before it reaches setFaceUp. A flip flag of 1 stores the
                // cards with setFaceUp(card, false) and also starts the flip animation on widget
                // 10 below. A flag of 0 stores them with setFaceUp(card, true).
                final boolean moveOpen = !isOpen;
                final int cardMoveCount = GameState.rowSpan;
                short[] fromStack = sourceStack;
                // The count is taken before the loop clears any slot, so the run is always the top
                // cardMoveCount entries of the source. If the source holds fewer cards than the
                // count, the start index goes negative and the array access throws.
                int cardCountBefore = GameHelper.countCards(sourceStack);

                for (int i = 0; i < cardMoveCount; ++i)
                {
                    // The moved run keeps its order. Example: with 5 cards in the source and a
                    // count of 2, slots 3 and 4 go to rowEndX[0] and [1]. Masking with 0xbf
                    // clears only bit 0x40, the bit the auto-move search tests with (card >>> 6 &
                    // 1), so cards in flight never carry it. For instance, 0x6B & 0xBF gives 0x2B.
                    GameState.rowEndX[i] = (short) (GameState.setFaceUp(fromStack[cardCountBefore - cardMoveCount + i], moveOpen) & 0xbf);
                    fromStack[cardCountBefore - cardMoveCount + i] = -1;
                }

                // The base index shifts a pile number into the sprite numbering of the screen. In
                // Klondike the foundations sit at sprites 7 to 10, so base 7 with foundation 2
                // reads sprite 9.
                int animStartX = GameState.getSpriteX(sourceIndex + GameState.colSpan);
                int animStartY = GameState.getSpriteY(sourceIndex + GameState.colSpan);
                int animTargetX = GameState.getSpriteX(destinationIndex + GameState.rowGap);
                int animTargetY = GameState.getSpriteY(destinationIndex + GameState.rowGap) + yOffset;
                // These fields form the flight state. dragEndX and dragEndY keep the start point,
                // dragOffsetX and dragOffsetY keep the end point, dragCard and dragCount hold the
                // current position, and dragStartY is the step counter that stepAnimation raises
                // from 0 to 3.
                GameState.dragging = true;
                GameState.dragEndX = animStartX;
                GameState.dragCard = animStartX;
                GameState.dragEndY = animStartY;
                GameState.dragCount = animStartY;
                GameState.dragOffsetX = animTargetX;
                GameState.dragOffsetY = animTargetY;
                GameState.dragStartY = 0;
                GameState.dragDropped = isOpen;

                // With the flip flag set, widget 10 plays animation 4 for cards that isSingleCard
                // reports and animation 3 for the rest, starting at the source. dragTarget is the
                // frame step: a quarter of the frame count, so the flip spans the four steps of
                // the flight, and at least 1, so a clip of fewer than four frames still advances.
                if (isOpen)
                {
                    GameState.widgets[10].setAnimation(0 + (GameHelper.isSingleCard(GameState.rowEndX[0]) ? 4 : 3), 1, true);
                    GameState.widgets[10].setPosition(animStartX, animStartY);
                    GameState.dragTarget = GameState.widgets[10].getFrameCount() / 4;
                    if (GameState.dragTarget == 0) GameState.dragTarget = 1;
                }

                // The first step runs at once, so on the frame the command starts the card is
                // already a quarter of the way to its target.
                stepAnimation();
                GameState.setRect(animStartX - 8, animStartY - 13, 35, 50, GameState.actorFrames);
                // Nothing is placed on the target yet. The cards stay in rowEndX until the
                // -125 step sees the animation finish.
                ScreenRenderer.setDelay(-125);
                break;
            }
            // The cards are added to the target only after stepAnimation reports the end.
            // gridReady is set only here, and the mode update functions use it to redraw the
            // affected piles.
            case -125 :
                if (stepAnimation())
                {
                    short[] toStack = GameState.rowEndY;
                    // cardCount counts rowEndX, which the block above fills from slot 0. It
                    // therefore equals the length of the moved run as long as rowEndX held no
                    // cards before that block ran.
                    final int cardCount = GameHelper.countCards(GameState.rowEndX);
                    final int fromCount = GameHelper.countCards(toStack);

                    // New cards go right after the current top of the target. Clearing rowEndX
                    // afterwards keeps count() of it at zero for the next move.
                    for (int i = 0; i < cardCount; ++i)
                    {
                        // Example: a target with 4 cards and 2 cards in flight puts them at slots
                        // 4 and 5, in the order they had on the source. The target array must have
                        // room for them, or the write throws.
                        toStack[fromCount + i] = GameState.rowEndX[i];
                        GameState.rowEndX[i] = -1;
                    }

                    ScreenRenderer.setDelay(-127);
                    GameState.gridReady = true;
                }
                break;
            // Writes two cards straight back into board piles without any flight. Each card comes
            // as three values: the card, its pile and its slot. colSpan and rowGap get the two
            // piles, so the gridReady handling in updateKlondike and mode 10 redraws both of them.
            case -119 :
            {
                final short firstValue = ScreenRenderer.popShort();
                final short firstStack = ScreenRenderer.popShort();
                final short firstIndex = ScreenRenderer.popShort();
                final short secondValue = ScreenRenderer.popShort();
                final short secondStack = ScreenRenderer.popShort();
                final short secondIndex = ScreenRenderer.popShort();
                GameState.colSpan = firstStack;
                GameState.rowGap = secondStack;
                GameState.board[firstStack][firstIndex] = firstValue;
                GameState.board[secondStack][secondIndex] = secondValue;
                // This restores two tableau cards in one step, so two placed cards are subtracted
                // to keep soundState matched to the cards that are really placed.
                GameState.soundState -= 2;
                GameState.gridReady = true;
                ScreenRenderer.setDelay(-127);
                break;
            }
            // Writes one card back without any flight. -118 writes into board at the popped pile
            // and slot, or, when columnHeights exists, into columnHeights at the pile index
            // followed by sortSlots. -117 writes into boardState and -116 into shuffleKeys, each
            // at the popped slot. Unlike -119, gridReady stays false here, so the callers' pile
            // redraw does not run for these codes.
            case -118 :
            case -117 :
            case -116 :
            {
                final short cardValue = ScreenRenderer.popShort();
                final short stackIndex = ScreenRenderer.popShort();
                final short cardIndex = ScreenRenderer.popShort();

                switch (GameState.colSlot)
                {
                    case -118 :
                        if (GameState.columnHeights != null)
                        {
                            GameState.columnHeights[stackIndex] = cardValue;
                            GameState.sortSlots();
                        }
                        else GameState.board[stackIndex][cardIndex] = cardValue;
                        break;
                    case -117 :
                        GameState.boardState[cardIndex] = cardValue;
                        break;
                    case -116 :
                        GameState.shuffleKeys[cardIndex] = cardValue;
                        break;
                }
                // Each single-card restore lowers soundState by one, as -119 lowers it by two for
                // its two cards.
                --GameState.soundState;
                ScreenRenderer.setDelay(-127);
                break;
            }
            default :
                return false;
        }

        return true;
    }

    /**
     * Picks an icon index from a block of consecutive indices. Category 1 always uses the block at
     * 235. Category 2 picks the block by seedValue in the buckets 0, 1 to 35, 36 to 60, 61 to 99
     * and exactly 100, which start at 240, 245, 250, 255 and 260. Any other category, or a
     * category-2 value outside 0 to 100, leaves baseIndex at -1, so the result is -1 plus the
     * random offset.
     */
    public static int randomIconIndex(int category, int seedValue)
    {
        int baseIndex = -1;

        // determine the start icon index for the specified category
        switch (category)
        {
            case 1:
                baseIndex = 235;
                break;
            case 2:
                if (seedValue == 0)
                {
                    baseIndex = 240;
                }
                else if (seedValue > 0 && seedValue <= 35)
                {
                    baseIndex = 245;
                }
                else if (seedValue > 35 && seedValue <= 60)
                {
                    baseIndex = 250;
                }
                else if (seedValue > 60 && seedValue <= 99)
                {
                    baseIndex = 255;
                }
                else if (seedValue == 100)
                {
                    baseIndex = 260;
                }
                break;
        }

        // add a random offset within the 5-icon category
        return baseIndex + GameState.randomRange(0, 5);
    }

    /**
     * Runs the hint and challenge popup through roundState: -1 off, 0 waiting, 1 popup shown, 2
     * challenge running, 3 result shown, 4 decide the result. Only state 0 starts anything, so -1
     * and 3 stay put until other code changes roundState.
     */
    private static void updateHintState()
    {
        switch (GameState.roundState)
        {
            case 0 :
                // The popup appears only after startMillis of play time, on the main game state 64,
                // and while the pointer is up, so it never covers a drag in progress.
                if (GameState.elapsedMillis > GameState.startMillis && GameState.currentScreen == 64 && !GameState.isPointerDrag())
                {
                    // canPayStake failing turns the popup off for good by setting roundState to
                    // -1. isWithinLevelLimit failing instead clears the queue and calls
                    // cancelChallenge, and this method leaves roundState at 0 in that case.
                    if (GameState.canPayStake())
                    {
                        if (GameState.isWithinLevelLimit())
                        {
                            // The message is queued once, and roundState moves to 1 so it is not
                            // queued again. Timer 19 gets 20000 ms, and state 1 ends the popup
                            // once that timer has run out.
                            GameState.enqueueMessage(GameState.resultText, false, GameState.gameMode, false, false, 9, !GameState.hasFocus, true, true, 2, false);
                            GameState.roundState = 1;
                            GameHelper.setCooldown(19, 20000L);
                            return;
                        }

                        GameState.resetQueue();
                        GameState.cancelChallenge();
                        return;
                    }

                    GameState.roundState = -1;
                    return;
                }
                break;
            case 1 :
                if (!GameState.canPayStake())
                {
                    GameState.resetQueue();
                    GameState.roundState = -1;
                    return;
                }

                // Choice 18 accepts the challenge. The current elapsedMillis and soundState are
                // saved in endMillis and slotRounds as baselines, which the time and card-count
                // checks of state 2 subtract. Flag byte 1204 plus roundSlot is set, and
                // saveProgress stores it at once.
                if (GameState.queueSelected == 18 && !GameState.isSpecialScreen())
                {
                    GameState.winFlag = true;
                    GameState.roundState = 2;
                    GameState.endMillis = GameState.elapsedMillis;
                    GameState.slotRounds = GameState.soundState;
                    GameState.flagBytes[1204 + GameState.roundSlot] = 1;
                    GameHelper.saveProgress();
                    return;
                }

                // && binds tighter than ||, so an open popup alone keeps this state. Otherwise the
                // state is kept only while no key 19 was pressed, timer 19 is still running and
                // isWithinLevelLimit still holds.
                if (GameState.queueSelected != 19 && !GameHelper.isCooldownOver(19) && GameState.isWithinLevelLimit() || GameState.isSpecialScreen())
                {
                    break;
                }

                GameState.resetQueue();
                GameState.cancelChallenge();
                return;
            // Challenge types: 0 never ends here; 1 ends when the time limit passes; 2 is won by
            // placing slotTimeLimit cards within the limit; 3 fails once a hint is shown; 4 fails
            // once a move command is pending. Every ending goes to state 4.
            case 2 :
                switch (GameState.gameModeIndex)
                {
                    case 0 :
                        return;
                    case 1 :
                        if (GameState.elapsedMillis - GameState.endMillis > GameState.timeLimitMillis)
                        {
                            break;
                        }

                        return;
                    case 2 :
                        // Example: with slotRounds 10 and slotTimeLimit 5, the challenge succeeds
                        // once soundState reaches 15. If it has not, it fails once more than
                        // timeLimitMillis has passed since endMillis.
                        GameState.successFlag = GameState.soundState - GameState.slotRounds >= GameState.slotTimeLimit;

                        if (!GameState.successFlag && GameState.elapsedMillis - GameState.endMillis <= GameState.timeLimitMillis)
                        {
                            return;
                        }

                        break;
                    case 3 :
                        GameState.successFlag = !GameState.hintShown;

                        if (!GameState.successFlag)
                        {
                            break;
                        }

                        return;
                    case 4 :
                        GameState.successFlag = GameState.colSlot == 0;

                        if (!GameState.successFlag)
                        {
                            break;
                        }

                        return;
                    default :
                        return;
                }

                GameState.roundState = 4;
                return;
            case 3 :
                return;
            case 4 :
                // winFlag is cleared first. Only type 1 recomputes success here, as soundState
                // equal to selectY, the same all-cards-placed test that selectNextScreen uses.
                // Every other type keeps the successFlag that state 2 left.
                GameState.winFlag = false;
                switch (GameState.gameModeIndex)
                {
                    case 1 :
                        GameState.successFlag = GameState.soundState == GameState.selectY;
                        break;
                }

                // scoreSaved turns any result into a win and is used up here, so it affects only one
                // challenge.
                if (GameState.scoreSaved)
                {
                    GameState.successFlag = true;
                    GameState.scoreSaved = false;
                }

                GameState.finishChallenge();
                // String 433 is shown for a success and 434 for a failure. roundScore takes
                // getChallengeResult, and a failure also sends event 13.
                GameState.enqueueMessage(GameState.getString2(GameState.successFlag ? 433 : 434), false, GameState.gameMode, false, false, 9, false, false, false, 2, true);
                GameState.roundScore = GameState.getChallengeResult();
                GameState.roundState = 3;

                if (!GameState.successFlag) GameState.send(13, 1);

                GameState.roundState = 3;
                break;
        }
    }

    public static final void setColorEntry(int index)
    {
        // moves the touch area out of the visible screen
        index = index << 2;
        // hitAreas keeps four slots per entry, so index 3 writes slots 12 to 15. The point 177,
        // 206 lies just past the 176 by 205 area that paintTable and drawScreen fill, and the last
        // two slots are set to 0.
        GameState.hitAreas[index + 0] = 177;
        GameState.hitAreas[index + 1] = 206;
        GameState.hitAreas[index + 2] = 0;
        GameState.hitAreas[index + 3] = 0;
    }

    /**
     * Clears the first slot whose value equals cardIndex and stops there. The argument is a card
     * value, not a position. Later equal values stay, nothing changes when the value is absent,
     * and the slots after the cleared one are not shifted down.
     */
    public static final void removeCard(short[] stack, int cardIndex)
    {
        for (int i = 0; i < stack.length; ++i)
        {
            if (stack[i] == cardIndex)
            {
                stack[i] = -1;
                return;
            }
        }
    }

    /**
     * True when the top card of fromStack may go onto the foundation of its own suit: an ace (rank
     * 0) onto an empty foundation, or a card exactly one rank above the foundation's top. An empty
     * fromStack gives false. Only ranks are compared, because the foundation is already chosen by
     * the card's suit.
     */
    public static boolean canAutoMoveTop(short[] fromStack)
    {
        short TopCard;
        short[] LastCard;
        short TopCard2;
        if ((TopCard = GameState.peek(fromStack)) != -1)
        {
            if ((TopCard2 = GameState.peek(LastCard = GameState.dealtRows[SolitaireGame2.getSuit(TopCard)])) != -1)
            {
                if (getRank(TopCard) - getRank(TopCard2) == 1) return true;
            }
            else if (getRank(TopCard) == 0) return true;
        }

        return false;
    }

    public static String getDayMessage()
    {
        // Picks one of a pair of string ids for the selected level. The pair starts at 379 + 2 *
        // selectedLevel on screen 62 or when changed is set, and at 391 + 2 * selectedLevel
        // otherwise; randomRange(0, 2) picks within the pair. Example: level 3 on screen 62 uses
        // the pair starting at 385.
        if (GameState.currentScreen == 62 || GameState.changed)
            return GameState.getString2(379 + (GameState.selectedLevel << 1) + GameState.randomRange(0, 2));

        return GameState.getString2(391 + (GameState.selectedLevel << 1) + GameState.randomRange(0, 2));
    }

    /**
     * Chooses the state that sends a held card back to where it came from. Slot 12 (the waste)
     * goes to 85, a board pile below 7 goes to 75, and anything else goes to 79, which handles the
     * foundations 7 to 10. Each of these states in updateKlondike flies lastX back to
     * currentLevel.
     */
    private static void selectEndState()
    {
        if (GameState.currentLevel == 12)
            GameState.focusCol = 85;
        else if (GameState.currentLevel < 7) GameState.focusCol = 75;
        else GameState.focusCol = 79;
    }

    /**
     * Moves the selected day by direction days and keeps exitCode in step with it. extraX goes
     * back to 0 each time.
     */
    public static void advanceDay(int direction)
    {
        GameState.extraX = 0;
        GameState.exitCode += direction;
        new StringBuffer().append("m_nDayOffset = ").append(GameState.exitCode);
        // advanceDays moves the stored date first, so showDiaryPage draws the page for the new
        // day.
        GameState.advanceDays(direction);
        GameHelper.showDiaryPage();
    }

    public static final boolean stepAnimation()
    {
        // During a flip, widget 10 moves on by dragTarget frames per call while it has not reached
        // its last frame.
        if (GameState.dragging && GameState.dragDropped)
        {
            if (GameState.widgets[10].frame < GameState.widgets[10].getFrameCount() - 1)
                GameState.widgets[10].setFrame(GameState.widgets[10].frame + GameState.dragTarget);
        }

        // Returns false on the first three calls after dragStartY is reset to 0, placing dragCard
        // and dragCount at 1/4, 2/4 and 3/4 of the way. The fourth call clears dragging and
        // returns true. Example: start x 10 and end x 50 give 20, 30 and 40, then true. The
        // division is integer, so odd distances are rounded toward zero at each step.
        if (GameState.dragStartY < 3)
        {
            ++GameState.dragStartY;
            GameState.dragCard = GameState.dragEndX + GameState.dragStartY * (GameState.dragOffsetX - GameState.dragEndX) / 4;
            GameState.dragCount = GameState.dragEndY + GameState.dragStartY * (GameState.dragOffsetY - GameState.dragEndY) / 4;
            return false;
        }

        GameState.dragging = false;
        return true;
    }

    public static void selectLevel(int levelIndex)
    {
        // cursor becomes levelIndex, and updateGame switches on it to pick the mode. clearSlot and
        // cardWidth come from per-mode tables in LayoutConstants. cardWidth is the vertical step
        // between open cards, which processMoveCommand and the Klondike return flights use.
        GameState.actorIds = 4;
        GameState.cursor = levelIndex;
        GameState.clearSlot = LayoutConstants.stackCounts[levelIndex];
        GameState.cardWidth = LayoutConstants.cardOffsets[levelIndex];
    }

    public static void setMonth(int newMonth)
    {
        GameState.dayLimit = GameState.daysInMonth[newMonth];

        // focusRow holds the year. A year divisible by 4 but not by 100, or one divisible by 400,
        // adds one day to month 1, February. So a year divisible by 100 but not by 400 keeps 28
        // days.
        if (((GameState.focusRow % 4 == 0) && (GameState.focusRow % 100 != 0)) || (GameState.focusRow % 400 == 0))
        {
            if (newMonth == 1) ++GameState.dayLimit;
        }

        // The day is clamped to 1 to dayLimit, so moving from a day-31 month into a shorter one
        // keeps a valid day.
        if (GameState.badgeIndex > GameState.dayLimit) GameState.badgeIndex = GameState.dayLimit;
        if (GameState.badgeIndex < 1) GameState.badgeIndex = 1;

        // The calendar moves to day 1 of the new month, so DAY_OF_WEEK gives the weekday of that
        // day. The minus one makes Sunday 0. drawRow and drawColumn both take this value as the
        // grid column of day 1, which updateCalendar uses to place every other day.
        GameState.calendar.set(Calendar.MONTH, newMonth);
        GameState.calendar.set(Calendar.DAY_OF_MONTH, 1);
        GameState.yearCode = (GameState.calendar.get(Calendar.DAY_OF_WEEK) - 1);

        GameState.drawRow = GameState.yearCode;
        GameState.drawColumn = GameState.yearCode;
        GameHelper.drawCards();
    }

    public static void resetKeys()
    {
        // Every slot of replayBuffer is zeroed before saveAchievements runs.
        for (int i = 0; i < GameState.replayBuffer.length; ++i)
        {
            GameState.replayBuffer[i] = 0;
        }

        ScreenRenderer.saveAchievements();
    }

    /**
     * Gives the next tableau-to-tableau hint in turn. Each candidate move gets a running number,
     * and the first number above dialogWidth is returned and stored back in dialogWidth, so repeated
     * calls step through all the hints. When no candidate lies beyond dialogWidth, the scan starts
     * over from the first one. If dialogWidth was already 0 and nothing was found, there is no hint,
     * so the loop runs at most twice.
     */
    public static boolean findHint()
    {
        // A second pass happens only after dialogWidth was reset to 0, so the loop always ends.
        while (true)
        {
            int scannedCount = 0;
            GameState.dragSource = -1;
            GameState.frameStart = -1;
            int firstEmptyStack = -1;

            // stackIndex_1 is the target pile and stackIndex_2 is the source. sourceStackTopCard
            // is the top card of the target, or -1 when the target is empty.
            for (int stackIndex_1 = 0; stackIndex_1 < GameState.board.length; ++stackIndex_1)
            {
                short sourceStackTopCard = -1;

                if (GameHelper.countCards(GameState.board[stackIndex_1]) > 0)
                {
                    sourceStackTopCard = GameState.board[stackIndex_1][GameHelper.countCards(GameState.board[stackIndex_1]) - 1];
                }
                else
                {
                    // only the first empty stack is tried as a target
                    if (firstEmptyStack <= stackIndex_1 && firstEmptyStack != -1) continue;
                    firstEmptyStack = stackIndex_1;
                }

                for (int stackIndex_2 = 0; stackIndex_2 < GameState.board.length; ++stackIndex_2)
                {
                    if (GameState.board[stackIndex_2][0] != -1 && stackIndex_2 != stackIndex_1)
                    {
                        int sourceStackCardCount = GameHelper.countCards(GameState.board[stackIndex_2]);

                        // The source pile is walked from its top card downward. Each step adds one
                        // more card under the run while canStack(upper, lower, true) holds for the
                        // pair, and the walk stops at the first pair that fails.
                        for (int sourceStackIndex = sourceStackCardCount; sourceStackIndex > 0; --sourceStackIndex)
                        {
                            short packedCard1 = GameState.board[stackIndex_2][sourceStackIndex - 1];

                            if (sourceStackIndex != sourceStackCardCount && !GameState.canStack(GameState.board[stackIndex_2][sourceStackIndex], GameState.board[stackIndex_2][sourceStackIndex - 1], true))
                                break;

                            // Every run length counts as its own candidate. Example: a run of
                            // three at the top of a pile gives three candidates: the top card
                            // alone, the top two, and all three.
                            ++scannedCount;

                            // Candidates up to dialogWidth were already shown. They are counted but
                            // skipped, which keeps the numbering the same between calls.
                            if (scannedCount > GameState.dialogWidth)
                            {
                                boolean checkFirst = false;

                                // If the card under the run also fits the run's bottom card under
                                // the strict check, the run is skipped unless allowPartialMoves is
                                // set, so a run is not split. If it fits only under the loose
                                // check, checkFirst makes the target pass the strict check as
                                // well.
                                if (sourceStackIndex > 1)
                                {
                                    if (!GameState.allowPartialMoves && GameState.canStack(GameState.board[stackIndex_2][sourceStackIndex - 1], GameState.board[stackIndex_2][sourceStackIndex - 2], true))
                                        continue;

                                    if (GameState.canStack(GameState.board[stackIndex_2][sourceStackIndex - 1], GameState.board[stackIndex_2][sourceStackIndex - 2], false))
                                        checkFirst = true;
                                }

                                // Only a run that does not start at slot 0 is offered onto the
                                // empty target, since moving a whole pile into an empty pile
                                // changes nothing. In this branch saveSlot and dialogX hold the
                                // source pile and the run's first slot, and hintIndex holds the
                                // empty target with dialogY 0.
                                if (sourceStackTopCard == -1 && sourceStackIndex - 1 > 0)
                                {
                                    GameState.dragSource = 2;
                                    GameState.frameStart = 2;
                                    GameState.saveSlot = stackIndex_2;
                                    GameState.dialogX = sourceStackIndex - 1;
                                    GameState.hintIndex = stackIndex_1;
                                    GameState.dialogY = 0;
                                    GameState.dialogWidth = scannedCount;
                                    return true;
                                }

                                // The target's top must be face up and take the run's bottom card
                                // under the loose check, and under the strict check too when
                                // checkFirst is set. In this branch saveSlot and dialogX hold the
                                // target pile and its top slot, and hintIndex and dialogY hold the
                                // source pile and the run's first slot.
                                if (sourceStackTopCard != -1 && GameHelper.isFaceUp(sourceStackTopCard)
                                        && GameState.canStack(packedCard1, sourceStackTopCard, false)
                                        && (!checkFirst || GameState.canStack(packedCard1, sourceStackTopCard, true)))
                                {
                                    GameState.dragSource = 2;
                                    GameState.frameStart = 2;
                                    GameState.saveSlot = stackIndex_1;
                                    GameState.dialogX = GameHelper.countCards(GameState.board[stackIndex_1]) - 1;
                                    GameState.hintIndex = stackIndex_2;
                                    GameState.dialogY = sourceStackIndex - 1;
                                    GameState.dialogWidth = scannedCount;
                                    return true;
                                }
                            }
                        }
                    }
                }
            }

            // nothing new found: restart from the first hint
            if (GameState.dialogWidth <= 0) return false;
            GameState.dialogWidth = 0;
        }
    }

    public static void dumpDeck(short[] cardStack)
    {
        // Walks the cards from the bottom slot upward, so the order follows the array and not the
        // play order.
        int deckCardCount = GameHelper.countCards(cardStack);
        new StringBuffer().append("Out Deck. Deck length = ").append(deckCardCount);

        for (int i = 0; i < deckCardCount; ++i)
        {
            short currentCard = cardStack[i];
            int cardRank = getRank(currentCard);

            switch (cardRank)
            {
                case 0 :
                case 10 :
                case 11 :
                case 12 :
                    break;
                default :
                    new StringBuffer().append("").append(cardRank + 1);
                    break;
            }
        }
    }

    public static final int makeCardValue(int packedCard)
    {
        // Gives one number for each suit and rank pair, suit * 13 + rank. Example: suit 2 and rank
        // 4 give 30. Ranks run from 0 to 12, so the numbers of different suits never overlap.
        return (SolitaireGame2.getSuit(packedCard) * 13) + getRank(packedCard);
    }

    /**
     * Frame of sheet 61 that the item banner (GameState.updateBanner, drawBanner) draws over its
     * frame 54. No copy holds this method; the icon frames are taken to follow the item ids.
     */
    public static final int getIconFrame(int item)
    {
        return item;
    }

    public static final void setTextLine(int lineIndex, String text)
    {
        // Replaces the contents of an existing buffer in lineFlags in place. A null slot stays
        // null, and the text is dropped.
        if (GameState.lineFlags[lineIndex] == null) return;

        GameState.lineFlags[lineIndex].setLength(0);
        GameState.lineFlags[lineIndex].append(text);
    }

    public static void drawFannedPile(int startX, int startY, int pileCount, int iconIndex, boolean keepPosition)
    {
        // Draws one copy of the pile frame per ten cards plus one, capped at five, and none for a
        // pile of 0 or 1 cards. Example: 23 cards give 23 / 10 + 1 = 3 copies, and 60 cards give
        // 7, capped to 5.
        int fanCount = (pileCount > 1 ? (pileCount / 10) + 1 : 0);
        if (fanCount > 5) fanCount = 5;

        final int rankIconWidth = GameState.sprites[5].getFrameWidth(0);
        final int rankIconHeight = GameState.sprites[5].getFrameHeight(0);

        int offsetY = rankIconHeight + 10;
        // offsetX starts as a quarter of the width of frame 0 of sprite 5 and is raised to at
        // least 8 inside the loop before the first shift. The fan therefore moves right by offsetX
        // / 4, at least 2 pixels, per copy.
        int offsetX = rankIconWidth >> 2;

        for (int i = 0; i < fanCount; ++i)
        {
            GameState.drawClippedFrame(GameState.graphics, startX, startY, offsetX, offsetY, iconIndex);
            if (offsetX < 8) offsetX = 8;
            startX += offsetX >> 2;
        }

        // The point after the last shift is kept, in cardX and cardY when keepPosition is set and
        // in score and menuIndex otherwise. Case 65 of mode 7 flies a card to cardX and cardY.
        if (keepPosition)
        {
            GameState.cardX = startX;
            GameState.cardY = startY;
        }
        else
        {
            GameState.score = startX;
            GameState.menuIndex = startY;
        }
    }

    /**
     * Runs one frame of play. It handles the tutorial skip key first. Then, when hasSaveData is
     * false and tutorial step 0 is not active, or on screen 112, it updates the HUD and runs the
     * mode chosen by cursor; otherwise it only switches to screen 24. After the mode step it
     * checks tutorial goals, a one-time tip, the hover highlight, the banner, the challenge popup
     * and the play timers, in that order.
     */
    public static final void updateGame()
    {
        // && binds tighter than ||, so the HUD updates while the pointer is up, or when both lastX
        // and lastY are -1.
        if (!GameState.isPointerDown() || GameState.lastX == -1 && GameState.lastY == -1)
        {
            GameHelper.updateHud();
        }

        // Key 19 skips the tutorial: during the intro it leaves the game, otherwise it ends the
        // tutorial as its script's end does and marks it done.
        if (GameState.entryChanged && GameState.isKeyJustPressed(19))
        {
            SolitaireGame2.setChannelMuted(1, true);
            SolitaireGame2.setChannelMuted(2, true);
            SolitaireGame2.setScrollTargets(true, 0, 8);

            if (GameState.currentScreen == 112)
            {
                GameState.playSound();
            }
            else
            {
                GameState.noRepeat = false;
                GameState.forceReload = true;
                // Screen 38 alone cannot end it: runScript's end turns the tutorial mode off and
                // goes to the list or the game's deal, as after the last text.
                GameState.entryOffset = GameState.entries.length;
                SolitaireGame2.runScript();
                GameState.markSpecialSlot();
                GameState.send(16, 1);
            }

            return;
        }

        if ((!GameState.hasSaveData && !GameHelper.isTutorialStep(0)) || GameState.currentScreen == 112)
        {
            ScreenRenderer.updateHud();
            switch (GameState.currentScreen)
            {
                // Intro screen. The script in slot boardLeft runs every frame until the slot is
                // free. Then the screen is marked ready and play moves to state 64. In tutorial
                // mode it first shows screen 38 and draws background 2 or 9 by entryVisible.
                // Otherwise it checks coin limits and, in autoPlay with bonusState set, shows
                // formatTime(cursorPos).
                case 112 :
                    GameState.notifyOwner(GameState.boardLeft, GameState.animTick);
                    GameState.runScript(GameState.boardLeft);
                    if (GameState.isSlotFree(GameState.boardLeft))
                    {
                        GameState.screenReady = true;
                        if (GameState.entryChanged)
                        {
                            ScreenRenderer.switchScreen(38, false, true);
                            drawScreen(GameState.entryVisible ? 2 : 9);
                        }
                        else
                        {
                            GameState.checkCoinLimits();
                            if (GameState.autoPlay && GameState.bonusState != 0)
                            {
                                GameState.showMessage(GameState.formatTime(GameState.cursorPos), 32, false, false, 20, 2);
                            }
                        }

                        GameState.focusCol = 64;
                    }
                    break;
                default :
                    // Widget 27 advances at half the frame time while runScript is positive and
                    // again while a hint is shown. Each of the two blocks lowers runScript by one.
                    GameState.widgets[11].update(GameState.animTick);

                    if (GameState.runScript > 0)
                    {
                        GameState.widgets[27].update(GameState.animTick >> 1);
                        --GameState.runScript;
                    }

                    if (GameState.hintShown)
                    {
                        GameState.widgets[27].update(GameState.animTick >> 1);
                        --GameState.runScript;
                    }

                    if (GameState.isSpecialState() && GameState.gameMode != 40 && GameState.hasPendingChange() && GameState.isRedrawing)
                    {
                        ScreenRenderer.switchScreen(40, false, true);
                    }

                    // cursor picks the game mode. Modes 7, 10, 11 and 16 are handled inline below,
                    // and the others in their own update methods. The modeSwitch label lets mode
                    // 16 leave the whole switch from inside its nested switches.
                    modeSwitch:
                    switch (GameState.cursor)
                    {
                        case 0 :
                            updateKlondike();
                            break;
                        case 1 :
                            ScreenRenderer.processInput();
                            break;
                        case 2 :
                            SolitaireGame2.updateTurn();
                            break;
                        case 3 :
                            SolitaireGame2.updateMode5();
                            break;
                        case 4 :
                            GameHelper.updatePairsGame();
                            break;
                        case 5 :
                            SolitaireGame2.updatePyramid();
                            break;
                        case 6 :
                            ScreenRenderer.updateGame();
                            break;
                        // Mode 7: tryAutoMove(3, 3) and tryAutoMove(4, 3) step the cursor within
                        // the ranges 0 to 5, 6 to 9 and 10 to 16, wrapping at each end.
                        // tryAutoMove(1, 3) and tryAutoMove(2, 3) jump between those ranges
                        // through the fixed tables below.
                        case 7 :
                            switch (GameState.currentScreen)
                            {
                                case 62 :
                                case 63 :
                                    GameHelper.updateState();
                                    break;
                                case 64 :
                                    if (SolitaireGame2.tryAutoMove(3, 3))
                                    {
                                        switch (GameState.currentItem)
                                        {
                                            case 0 :
                                                GameState.currentItem = 5;
                                                break;
                                            case 6 :
                                                GameState.currentItem = 9;
                                                break;
                                            case 10 :
                                                GameState.currentItem = 16;
                                                break;
                                            default :
                                                --GameState.currentItem;
                                                break;
                                        }
                                    }
                                    else if (SolitaireGame2.tryAutoMove(4, 3))
                                    {
                                        switch (GameState.currentItem)
                                        {
                                            case 5 :
                                                GameState.currentItem = 0;
                                                break;
                                            case 9 :
                                                GameState.currentItem = 6;
                                                break;
                                            case 16 :
                                                GameState.currentItem = 10;
                                                break;
                                            default :
                                                ++GameState.currentItem;
                                                break;
                                        }
                                    }
                                    else if (SolitaireGame2.tryAutoMove(1, 3))
                                    {
                                        switch (GameState.currentItem)
                                        {
                                            case 0 :
                                                GameState.currentItem = 10;
                                                break;
                                            case 1 :
                                                GameState.currentItem = 11;
                                                break;
                                            case 2 :
                                                GameState.currentItem = 12;
                                                break;
                                            case 3 :
                                                GameState.currentItem = 14;
                                                break;
                                            case 4 :
                                                GameState.currentItem = 15;
                                                break;
                                            case 5 :
                                                GameState.currentItem = 16;
                                                break;
                                            case 6 :
                                                GameState.currentItem = 0;
                                                break;
                                            case 7 :
                                                GameState.currentItem = 1;
                                                break;
                                            case 8 :
                                                GameState.currentItem = 4;
                                                break;
                                            case 9 :
                                                GameState.currentItem = 5;
                                                break;
                                            case 10 :
                                                GameState.currentItem = 6;
                                                break;
                                            case 11 :
                                                GameState.currentItem = 7;
                                                break;
                                            case 12 :
                                                GameState.currentItem = 2;
                                                break;
                                            case 14 :
                                                GameState.currentItem = 3;
                                                break;
                                            case 15 :
                                                GameState.currentItem = 8;
                                                break;
                                            case 16 :
                                                GameState.currentItem = 9;
                                                break;
                                        }
                                    }
                                    else if (SolitaireGame2.tryAutoMove(2, 3))
                                    {
                                        switch (GameState.currentItem)
                                        {
                                            case 0 :
                                                GameState.currentItem = 6;
                                                break;
                                            case 1 :
                                                GameState.currentItem = 7;
                                                break;
                                            case 2 :
                                                GameState.currentItem = 12;
                                                break;
                                            case 3 :
                                                GameState.currentItem = 14;
                                                break;
                                            case 4 :
                                                GameState.currentItem = 8;
                                                break;
                                            case 5 :
                                                GameState.currentItem = 9;
                                                break;
                                            case 6 :
                                                GameState.currentItem = 10;
                                                break;
                                            case 7 :
                                                GameState.currentItem = 11;
                                                break;
                                            case 8 :
                                                GameState.currentItem = 15;
                                                break;
                                            case 9 :
                                                GameState.currentItem = 16;
                                                break;
                                            case 10 :
                                                GameState.currentItem = 0;
                                                break;
                                            case 11 :
                                                GameState.currentItem = 1;
                                                break;
                                            case 12 :
                                                GameState.currentItem = 2;
                                                break;
                                            case 14 :
                                                GameState.currentItem = 3;
                                                break;
                                            case 15 :
                                                GameState.currentItem = 4;
                                                break;
                                            case 16 :
                                                GameState.currentItem = 5;
                                                break;
                                        }
                                    }
                                    else if (GameState.isKeyJustPressed(5))
                                    {
                                        GameState.skipMenuDraw = true;
                                        GameState.lastHitId = GameState.currentItem; // store a new selected position
                                    }

                                    // In this mode the queued command runs every frame, even on a
                                    // frame that moved the cursor. While it handles a code, the
                                    // rest of state 64 is skipped. gridReady redraws pile rowGap
                                    // through layout 54.
                                    if (processMoveCommand())
                                    {
                                        if (GameState.gridReady)
                                        {
                                            GameHelper.setDrawRect(54, 0, GameState.rowGap, 3);
                                        }

                                        break;
                                    }

                                    if (!GameState.entryChanged && GameHelper.isTutorialStep(1))
                                    {
                                        // cancel button pressed
                                        SolitaireGame2.tryConsumeTurn(false);
                                        break;
                                    }

                                    // Tutorial step 2, once the 200 ms gap has passed, asks for a
                                    // hint. && stops at a failed search, so a credit is used only
                                    // when a hint exists. A found hint pauses the game; no hint,
                                    // or no credit left, shows the failure message.
                                    if (GameHelper.isTutorialStep(2) && isDelayPassed())
                                    {
                                        if (ScreenRenderer.findHint() && GameHelper.tryConsumeCredit())
                                        {
                                            GameHelper.beginPause();
                                            break;
                                        }

                                        GameState.showFailure();
                                        break;
                                    }

                                    // A tap on a pile below 17 that has cards, and whose bottom
                                    // card passes isBit9Clear, acts when touchStarted is set or
                                    // tryAutoMove(5, 3) holds.
                                    if (ScreenRenderer.getTappedStack() != -1
                                            && ScreenRenderer.getTappedStack() < 17
                                            && GameHelper.countCards(GameState.board[ScreenRenderer.getTappedStack()]) > 0
                                            && ScreenRenderer.isBit9Clear(GameState.board[ScreenRenderer.getTappedStack()][0])
                                            && (GameState.touchStarted || SolitaireGame2.tryAutoMove(5, 3)))
                                    {
                                        GameState.hintShown = false;
                                        // The pile's top card must differ by exactly one rank from
                                        // the top of shuffleKeys, with a difference of 12 allowing
                                        // the wrap between rank 0 and rank 12. Example: ranks 12
                                        // and 0 give 12 and are accepted, while ranks 5 and 7 give
                                        // 2 and show the failure message.
                                        final int cardsToScroll = GameState.abs(getRank(GameState.peek(GameState.shuffleKeys)) - getRank(ScreenRenderer.topOfStack(ScreenRenderer.getTappedStack())));

                                        if (cardsToScroll != 1 && cardsToScroll != 12)
                                        {
                                            GameState.showFailure();
                                        }
                                        else
                                        {
                                            GameState.lastY = ScreenRenderer.getTappedStack();
                                            GameHelper.setDisplayDirect(65);
                                        }
                                    }
                                    break;
                                // Takes the top card of pile lastY into lastX, clears its slot and
                                // starts its flight to cardX, cardY, the fan end that
                                // drawFannedPile keeps. State 66 finishes the move.
                                case 65 :
                                    GameState.lastX = ScreenRenderer.topOfStack(GameState.lastY);
                                    GameState.board[GameState.lastY][GameHelper.countCards(GameState.board[GameState.lastY]) - 1] = -1;
                                    ScreenRenderer.drawAtWithFlag(GameState.getSpriteX(GameState.lastY), GameState.getSpriteY(GameState.lastY), GameState.cardX, GameState.cardY, GameState.lastX, false);
                                    GameHelper.setDisplayDirect(66);
                                    break;
                                // When the flight ends, the card is pushed onto shuffleKeys and
                                // counted in soundState. The game is then won at selectY, lost
                                // when ScreenRenderer.findHint finds nothing outside the tutorial,
                                // and otherwise the pile is redrawn, -122 is queued for it, and
                                // play goes back to 64.
                                case 66 :
                                    if (ScreenRenderer.isMoveFinished())
                                    {
                                        GameHelper.setScreenNumber(2, false, false);
                                        GameState.push(GameState.shuffleKeys, GameState.lastX);
                                        ++GameState.soundState;
                                        GameHelper.onCardPlaced(3, GameState.lastX);
                                        GameState.lastX = -1;

                                        if (GameState.soundState == GameState.selectY)
                                        {
                                            GameHelper.setDisplayDirect(62);
                                        }
                                        else if (!ScreenRenderer.findHint() && !GameState.entryChanged)
                                        {
                                            GameHelper.setDisplayDirect(63);
                                        }
                                        else
                                        {
                                            ScreenRenderer.drawSprite(-122, 0, 17, GameState.lastY, -1, false);
                                            GameHelper.setDrawRect(54, 0, GameState.lastY, 3);
                                            GameHelper.setDisplayDirect(64);
                                        }
                                    }
                                    break;
                            }
                            break;
                        case 8 :
                            SolitaireGame2.updateMode3();
                            break;
                        case 9 :
                            SolitaireGame2.handleTouchAction();
                            break;
                        // Mode 10 numbers board piles 0 to 12 and the four dealtRows piles 13 to
                        // 16, as getTappedStack values below 13 and from 13 show. The cursor
                        // tables below move between the rows 0 to 5 and 6 to 11, pile 12 and the
                        // dealtRows slots.
                        case 10 :
                            switch (GameState.currentScreen)
                            {
                                case 62 :
                                case 63 :
                                    GameHelper.updateState();
                                    break;
                                case 64 :
                                    if (SolitaireGame2.tryAutoMove(3, 3))
                                    {
                                        switch (GameState.currentItem)
                                        {
                                            case 0 :
                                                GameState.currentItem = 13;
                                                break;
                                            case 6 :
                                                GameState.currentItem = 16;
                                                break;
                                            case 13 :
                                            case 14 :
                                                GameState.currentItem = 5;
                                                break;
                                            case 15 :
                                            case 16 :
                                                GameState.currentItem = 12;
                                                break;
                                            default :
                                                --GameState.currentItem;
                                                break;
                                        }
                                    }
                                    else if (SolitaireGame2.tryAutoMove(4, 3))
                                    {
                                        switch (GameState.currentItem)
                                        {
                                            case 5 :
                                                GameState.currentItem = 13;
                                                break;
                                            case 12 :
                                                GameState.currentItem = 16;
                                                break;
                                            case 13 :
                                            case 14 :
                                                GameState.currentItem = 0;
                                                break;
                                            case 15 :
                                            case 16 :
                                                GameState.currentItem = 6;
                                                break;
                                            default :
                                                ++GameState.currentItem;
                                                break;
                                        }
                                    }
                                    else if (SolitaireGame2.tryAutoMove(1, 3))
                                    {
                                        // Example for a side step: item 3 becomes 9 and item 9
                                        // becomes 3, so the two rows of six mirror each other. 12
                                        // goes to 5, and each side step steps through 13 to 16 in
                                        // its own direction.
                                        if (GameState.currentItem <= 5) GameState.currentItem += 6;
                                        else if (GameState.currentItem <= 11) GameState.currentItem -= 6;
                                        else if (GameState.currentItem >= 14 && GameState.currentItem <= 16) --GameState.currentItem;
                                        else if (GameState.currentItem == 12) GameState.currentItem = 5;
                                        else GameState.currentItem = 16;
                                    }
                                    else if (SolitaireGame2.tryAutoMove(2, 3))
                                    {
                                        if (GameState.currentItem <= 5) GameState.currentItem += 6;
                                        else if (GameState.currentItem <= 11) GameState.currentItem -= 6;
                                        else if (GameState.currentItem >= 13 && GameState.currentItem <= 15) ++GameState.currentItem;
                                        else if (GameState.currentItem == 12) GameState.currentItem = 5;
                                        else GameState.currentItem = 13;
                                    }
                                    else if (GameState.isKeyJustPressed(5))
                                    {
                                        GameState.skipMenuDraw = true;
                                        GameState.lastHitId = GameState.currentItem; // store a new selected position
                                    }
                                    else
                                    {
                                        // Unlike mode 7, the queued command runs here only on a
                                        // frame where no cursor key was handled. gridReady redraws
                                        // the source and target when they are board piles below
                                        // 13.
                                        if (processMoveCommand())
                                        {
                                            if (GameState.gridReady)
                                            {
                                                if (GameState.rowGap < 13)
                                                {
                                                    GameHelper.setDrawRect(47, 0, GameState.rowGap, 5);
                                                }

                                                if (GameState.colSpan < 13)
                                                {
                                                    GameHelper.setDrawRect(47, 0, GameState.colSpan, 5);
                                                }
                                            }
                                            break;
                                        }
                                        else if (!GameState.entryChanged && GameHelper.isTutorialStep(1))
                                        {
                                            // cancel button pressed
                                            SolitaireGame2.tryConsumeTurn(false);
                                            break;
                                        }
                                        else if (GameHelper.isTutorialStep(2) && isDelayPassed())
                                        {
                                            if (ScreenRenderer.findPileHint() && GameHelper.tryConsumeCredit())
                                            {
                                                GameHelper.beginPause();
                                            }
                                            else GameState.showFailure();
                                            break;
                                        }
                                    }

                                    // Automatic moves carry on one per frame while
                                    // ScreenRenderer.tryAutoMove finds one. The first one waits one
                                    // second in state 94, and later ones go straight to
                                    // afterTransition.
                                    if (GameState.cardsFaceUp)
                                    {
                                        if (ScreenRenderer.tryAutoMove())
                                        {
                                            sendEnterKey();

                                            // cursorX counts the chained automatic moves. The
                                            // first one also sends forced event 0 and starts timer
                                            // 15, which state 94 waits on. When a search finds
                                            // nothing, cursorX goes back to 0 so the next chain
                                            // waits again.
                                            if (GameState.cursorX == 0)
                                            {
                                                GameHelper.setCooldown(15, 1000L);
                                                GameState.sendForced(0, 1, true);
                                                GameHelper.setDisplayDirect(94);
                                            }
                                            else GameHelper.setDisplayDirect(GameState.afterTransition);

                                            ++GameState.cursorX;
                                            break;
                                        }

                                        GameState.cardsFaceUp = false;
                                        GameState.cursorX = 0;
                                    }

                                    // The touched pile's area follows the pointer while it is dragged.
                                    GameState.noRepeat = true;

                                    if (GameState.isPointerDrag() && ScreenRenderer.getTappedStack() != -1)
                                    {
                                        // pick up the top card of the touched stack
                                        GameState.currentLevel = ScreenRenderer.getTappedStack();
                                        GameState.hintShown = false;

                                        if (GameState.lastX == -1)
                                        {
                                            // Taking a card back off a foundation lowers
                                            // soundState, so the count stays equal to the cards
                                            // lying on foundations.
                                            if (GameState.currentLevel < 13)
                                            {
                                                // Picking from a board pile sets menuState and
                                                // comboCount to -1 and sends event 3. An empty board
                                                // pile gives nothing.
                                                if (GameState.board[GameState.currentLevel][0] != -1)
                                                {
                                                    GameState.lastX = GameHelper.popCard(GameState.board[GameState.currentLevel]);
                                                    GameState.menuState = -1;
                                                    GameState.comboCount = -1;
                                                    GameState.send(3, 1);
                                                }
                                            }
                                            else
                                            {
                                                // dealtRows piles are tapped as 13 to 16, so 13 is
                                                // subtracted to get the suit slot. An empty one only
                                                // calls drawPile.
                                                final int realIndex = GameState.currentLevel - 13;

                                                if (GameState.dealtRows[realIndex][0] != -1)
                                                {
                                                    GameState.lastX = GameHelper.popCard(GameState.dealtRows[realIndex]);
                                                    --GameState.soundState;
                                                    GameState.comboCount = -1;
                                                    GameState.send(3, 1);
                                                }
                                                else ScreenRenderer.drawPile(realIndex);
                                            }
                                        }
                                        break;
                                    }

                                    // When the pointer is released over an area with a card held,
                                    // findEmptySlot gives the pile under the drop point. Each
                                    // failed drop sends the card back: through state 75 to a board
                                    // pile, or through state 79 to its dealtRows pile, chosen by
                                    // where it came from.
                                    if (GameState.lastX != -1 && GameState.isAreaActive())
                                    {
                                        // try to drop the dragged card on the field or on a foundation
                                        final int freeStack = ScreenRenderer.findEmptySlot();

                                        if (freeStack != -1)
                                        {
                                            GameState.cardsFaceUp = true;
                                            if (freeStack < 13)
                                            {
                                                // An empty board pile takes nothing in this mode, so
                                                // the card goes back.
                                                if (GameState.board[freeStack][0] == -1)
                                                {
                                                    if (GameState.currentLevel < 13)
                                                    {
                                                        GameHelper.setDisplayDirect(75);
                                                        break;
                                                    }
                                                    GameHelper.setDisplayDirect(79);
                                                    break;
                                                }

                                                final int FreeStackTopCard = GameHelper.readShortCard(GameState.board[freeStack]);

                                                // A board pile takes the card only when
                                                // isOneRankAbove(card, top) holds. The matching
                                                // command is then queued: drawSprite with -126 for a
                                                // board source, or sendCommand with -113 and base 13
                                                // for a dealtRows source.
                                                if (ScreenRenderer.isOneRankAbove(GameState.lastX, FreeStackTopCard))
                                                {
                                                    GameState.push(GameState.board[freeStack], GameState.lastX);
                                                    GameHelper.setDrawRect(47, 0, freeStack, 5);

                                                    if (GameState.currentLevel < 13)
                                                    {
                                                        ScreenRenderer.drawSprite(-126, freeStack, 0, GameState.currentLevel, 1, false);
                                                        GameHelper.setDrawRect(47, 0, GameState.currentLevel, 5);
                                                    }
                                                    else
                                                    {
                                                        GameState.sendCommand(-113, freeStack, 0, GameState.currentLevel - 13, 13, 1, false);
                                                        ScreenRenderer.drawPile(GameState.currentLevel - 13);
                                                    }

                                                    GameState.lastX = -1;
                                                    GameHelper.onCardPlaced(-1, -1);
                                                    GameState.currentLevel = -1;
                                                    break;
                                                }

                                                if (GameState.currentLevel < 13)
                                                {
                                                    GameHelper.setDisplayDirect(75);
                                                    break;
                                                }
                                                GameHelper.setDisplayDirect(79);
                                                break;
                                            }

                                            if (GameState.currentLevel >= 13)
                                            {
                                                GameHelper.setDisplayDirect(79);
                                                break;
                                            }

                                            // A card dropped in the dealtRows area always goes to
                                            // the pile of its own suit, so the exact pile under
                                            // the pointer does not matter. A card that came from
                                            // dealtRows itself is sent back instead.
                                            final int StackIndex = SolitaireGame2.getSuit(GameState.lastX);

                                            // An empty pile of the suit takes only rank 0;
                                            // otherwise the card must be one rank above the pile's
                                            // top.
                                            if (GameState.dealtRows[StackIndex][0] == -1 ? getRank(GameState.lastX) == 0
                                                    : ScreenRenderer.isOneRankAbove(GameHelper.readShortCard(GameState.dealtRows[StackIndex]), GameState.lastX))
                                            {
                                                GameHelper.setScreenNumber(2, false, false);
                                                GameState.push(GameState.dealtRows[StackIndex], GameState.lastX);
                                                ScreenRenderer.drawSprite(-124, StackIndex, 13, GameState.currentLevel, -1, false);
                                                GameState.send(5, 1);
                                                ++GameState.soundState;
                                                GameHelper.setDrawRect(47, 0, GameState.currentLevel, 5);
                                                GameHelper.onCardPlaced(3, GameState.lastX);
                                                GameState.lastX = -1;
                                                GameState.currentLevel = -1;
                                                break;
                                            }

                                            if (GameState.currentLevel < 13)
                                            {
                                                GameHelper.setDisplayDirect(75);
                                                break;
                                            }
                                            GameHelper.setDisplayDirect(79);
                                            break;
                                        }

                                        if (GameState.currentLevel < 13)
                                        {
                                            GameHelper.setDisplayDirect(75);
                                            break;
                                        }

                                        new StringBuffer().append("Return card to suit. drag stack = ").append(GameState.currentLevel);
                                        GameHelper.setDisplayDirect(79);
                                        break;
                                    }

                                    if (ScreenRenderer.getTappedStack() != -1 && !GameState.hasPendingHit
                                            && (GameState.touchStarted || GameState.isKeyJustPressed(5)))
                                    {
                                        GameState.hintShown = false;

                                        // A board card that isValidMove allows on its suit's pile
                                        // goes there through state 71 when its pile is tapped
                                        // again or double-tapped. Otherwise the first tap selects
                                        // a pile, and a tap on another pile tries to move the
                                        // selected top card there through state 69. A tap on an
                                        // empty target changes nothing.
                                        if (ScreenRenderer.getTappedStack() < 13)
                                        {
                                            short[] SourceStack = GameState.board[ScreenRenderer.getTappedStack()];
                                            int TopCard = GameHelper.readShortCard(SourceStack);

                                            if (GameHelper.isValidMove(SolitaireGame2.getSuit(TopCard), TopCard)
                                                    && (ScreenRenderer.isStackTapped(ScreenRenderer.getTappedStack(), true) || GameHelper.isDoubleTap(5)))
                                            {
                                                GameState.currentLevel = ScreenRenderer.getTappedStack();
                                                GameState.foundSlot = SolitaireGame2.getSuit(GameHelper.readShortCard(GameState.board[ScreenRenderer.getTappedStack()]));
                                                GameHelper.setDisplayDirect(71);
                                            }
                                            else if (GameState.currentLevel == -1)
                                            {
                                                if (GameState.board[ScreenRenderer.getTappedStack()][0] != -1)
                                                {
                                                    GameState.currentLevel = ScreenRenderer.getTappedStack();
                                                    GameState.menuState = 1;
                                                }
                                            }
                                            else if (GameState.currentLevel != ScreenRenderer.getTappedStack())
                                            {
                                                if (GameState.currentLevel < 13)
                                                {
                                                    GameState.rowIndex = ScreenRenderer.getTappedStack();

                                                    if (GameState.board[GameState.rowIndex][0] != -1
                                                            && ScreenRenderer.isOneRankAbove(GameHelper.readShortCard(GameState.board[GameState.currentLevel]), GameHelper.readShortCard(GameState.board[GameState.rowIndex])))
                                                    {
                                                        GameHelper.onCardPlaced(-1, -1);
                                                        GameHelper.setDisplayDirect(69);
                                                        break;
                                                    }

                                                    if (GameState.board[ScreenRenderer.getTappedStack()][0] == -1)
                                                    {
                                                        break;
                                                    }
                                                }
                                                else
                                                {
                                                    GameHelper.onCardPlaced(-1, -1);
                                                    GameState.foundSlot = GameState.currentLevel - 13;
                                                    GameState.rowIndex = ScreenRenderer.getTappedStack();
                                                    int targetTopCard = GameHelper.readShortCard(GameState.board[GameState.rowIndex]);
                                                    int movingTopCard = GameHelper.readShortCard(GameState.dealtRows[GameState.foundSlot]);

                                                    GameState.comboCount = -1;
                                                    GameState.menuState = -1;

                                                    // A foundation card may go onto a tableau card
                                                    // exactly one rank higher. Taking it off lowers
                                                    // soundState.
                                                    if (targetTopCard != -1 && movingTopCard != -1 && getRank(targetTopCard) - getRank(movingTopCard) == 1)
                                                    {
                                                        new StringBuffer().append("Init moving card to stack #").append(GameState.rowIndex);
                                                        GameState.loadFrame(47, 13 + GameState.foundSlot);
                                                        // The flight starts at the dealtRows frame, element
                                                        // 13 + suit of layout 47, and ends at the target
                                                        // pile's frame, lowered by stackOffset for the
                                                        // pile's current height.
                                                        int ST2QX = GameState.drawX;
                                                        int ST2QY = GameState.drawY;

                                                        GameState.loadFrame(47, 0 + GameState.rowIndex);
                                                        int STQX = GameState.drawX;
                                                        int STQY = GameState.drawY + GameHelper.stackOffset(GameState.rowIndex, 5);
                                                        GameState.lastX = GameHelper.popCard(GameState.dealtRows[GameState.foundSlot]);
                                                        ScreenRenderer.drawAtWithFlag(ST2QX, ST2QY, STQX, STQY, GameState.lastX, false);
                                                        GameState.sendCommand(-113, GameState.rowIndex, 0, GameState.foundSlot, 13, 1, false);
                                                        --GameState.soundState;
                                                        GameHelper.setDisplayDirect(67);
                                                        break;
                                                    }
                                                }

                                                // When no move applies, the tapped pile becomes the
                                                // new selection.
                                                GameState.currentLevel = GameState.rowIndex;
                                                GameState.menuState = 1;
                                            }
                                        }
                                        else
                                        {
                                            // A tap on a dealtRows pile either takes the selected
                                            // board card there through state 71, or makes that
                                            // pile the selection and remembers it in comboCount.
                                            GameState.foundSlot = ScreenRenderer.getTappedStack() - 13;

                                            if (GameState.currentLevel != -1 && GameState.currentLevel < 13)
                                            {
                                                if (GameHelper.isValidMove(GameState.foundSlot, GameHelper.readShortCard(GameState.board[GameState.currentLevel])))
                                                {
                                                    GameHelper.setDisplayDirect(71);
                                                }
                                                else
                                                {
                                                    GameState.currentLevel = ScreenRenderer.getTappedStack();
                                                    GameState.comboCount = GameState.foundSlot;
                                                    GameState.menuState = -1;
                                                }
                                            }
                                            else if (GameState.dealtRows[GameState.foundSlot][0] != -1)
                                            {
                                                GameState.currentLevel = ScreenRenderer.getTappedStack();
                                                GameState.comboCount = GameState.foundSlot;
                                            }
                                        }
                                    }
                                    break;

                                // End of a flight onto board pile rowIndex. The card is pushed,
                                // the pile is redrawn, and the selection fields go back to -1. The
                                // game then ends as stuck (63), or returns to 64 with cardsFaceUp
                                // set so the automatic search runs.
                                case 67 :
                                    if (ScreenRenderer.isMoveFinished())
                                    {
                                        GameState.push(GameState.board[GameState.rowIndex], GameState.lastX);
                                        GameState.send(2, 1);
                                        if (GameState.needsRefresh)
                                        {
                                            GameState.needsRefresh = false;
                                        }

                                        GameHelper.setDrawRect(47, 0, GameState.rowIndex, 5);
                                        GameState.currentLevel = -1;
                                        GameState.lastX = -1;
                                        GameState.rowIndex = -1;
                                        GameState.lastMove = -1;

                                        if (ScreenRenderer.isStuck())
                                        {
                                            GameHelper.setDisplayDirect(63);
                                        }
                                        else
                                        {
                                            GameState.cardsFaceUp = true;
                                            GameHelper.setDisplayDirect(64);
                                        }
                                    }
                                    break;

                                // Moves the selected pile's top card to pile rowIndex, landing one
                                // cardWidth below that pile's sprite position, and queues -126
                                // with the two piles and a count of 1.
                                case 69 :
                                    GameHelper.resetTimers();
                                    GameState.lastX = GameHelper.popCard(GameState.board[GameState.currentLevel]);
                                    ScreenRenderer.drawAtWithFlag(GameState.getSpriteX(GameState.currentLevel), GameState.getSpriteY(GameState.currentLevel),
                                            GameState.getSpriteX(GameState.rowIndex), GameState.getSpriteY(GameState.rowIndex) + GameState.cardWidth, GameState.lastX, false);
                                    ScreenRenderer.drawSprite(-126, GameState.rowIndex, 0, GameState.currentLevel, 1, false);
                                    GameHelper.setDrawRect(47, 0, GameState.currentLevel, 5);
                                    GameHelper.setDisplayDirect(67);
                                    GameState.menuState = -1;
                                    GameState.needsRefresh = true;
                                    break;

                                case 71 :
                                    GameHelper.resetTimers();
                                    // The mask 0x2ff clears bit 0x100 and every bit above 0x200.
                                    // Example: 0x13A becomes 0x03A. State 72 then pushes the card
                                    // onto dealtRows pile foundSlot.
                                    GameState.lastX = (short) (GameHelper.popCard(GameState.board[GameState.currentLevel]) & 0x2ff);

                                    ScreenRenderer.drawAtWithFlag(GameState.getSpriteX(GameState.currentLevel), GameState.getSpriteY(GameState.currentLevel),
                                            GameState.getSpriteX(GameState.foundSlot + 13), GameState.getSpriteY(GameState.foundSlot + 13), GameState.lastX, false);

                                    GameState.menuState = -1;
                                    ScreenRenderer.drawSprite(-124, GameState.foundSlot, 13, GameState.currentLevel, -1, false);
                                    GameHelper.setDrawRect(47, 0, GameState.currentLevel, 5);
                                    GameHelper.setDisplayDirect(72);
                                    break;

                                // When the flight lands, the card is pushed onto its suit's pile
                                // and counted in soundState. The game is then won at selectY,
                                // stuck when isStuck holds, or goes on in 64, with the automatic
                                // search armed in every case.
                                case 72 :
                                    if (ScreenRenderer.isMoveFinished())
                                    {
                                        GameState.push(GameState.dealtRows[GameState.foundSlot], GameState.lastX);
                                        ++GameState.soundState;
                                        GameHelper.onCardPlaced(3, GameState.lastX);

                                        GameState.send(5, 1);
                                        GameState.lastX = -1;
                                        GameState.currentLevel = -1;

                                        GameState.cardsFaceUp = true;

                                        if (GameState.soundState == GameState.selectY)
                                        {
                                            GameHelper.setDisplayDirect(62);
                                        }
                                        else if (ScreenRenderer.isStuck())
                                        {
                                            GameHelper.setDisplayDirect(63);
                                        }
                                        else GameHelper.setDisplayDirect(64);
                                    }
                                    break;

                                case 75 :
                                {
                                    GameHelper.resetTimers();
                                    int targetCardX = GameState.getSpriteX(GameState.currentLevel);
                                    int targetCardY = GameState.getSpriteY(GameState.currentLevel);
                                    GameHelper.setDrawRect(47, 0, GameState.currentLevel, 5);
                                    // The return flight lands 23 pixels below the pile's sprite
                                    // position, and state 67 pushes the card back onto the pile,
                                    // now stored in rowIndex.
                                    ScreenRenderer.drawAtWithFlag(targetCardX, targetCardY, GameState.getSpriteX(GameState.currentLevel), GameState.getSpriteY(GameState.currentLevel) + 23, GameState.lastX, false);

                                    GameState.rowIndex = GameState.currentLevel;
                                    GameState.currentLevel = -1;
                                    GameState.menuState = -1;
                                    GameHelper.setDisplayDirect(67);
                                    break;
                                }

                                case 79 :
                                {
                                    GameHelper.resetTimers();
                                    // Sends a held card back to dealtRows pile currentLevel - 13.
                                    // State 72 pushes it and counts it in soundState again, which
                                    // balances the decrease made when it was picked up.
                                    GameState.foundSlot = GameState.currentLevel - 13;
                                    int targetCardX = GameState.getSpriteX(GameState.currentLevel);
                                    int targetCardY = GameState.getSpriteY(GameState.currentLevel);
                                    ScreenRenderer.drawPile(GameState.foundSlot);
                                    ScreenRenderer.drawAtWithFlag(targetCardX, targetCardY, GameState.getSpriteX(GameState.currentLevel), GameState.getSpriteY(GameState.currentLevel), GameState.lastX, false);
                                    GameState.currentLevel = -1;
                                    GameHelper.setDisplayDirect(72);
                                    break;
                                }

                                case 94 :
                                    GameHelper.resetTimers();
                                    // Waits until timer 15, set by the first automatic move of a
                                    // chain, runs out before continuing to afterTransition.
                                    if (GameHelper.isCooldownOver(15)) GameHelper.setDisplayDirect(GameState.afterTransition);
                                    break;
                            }
                            break;
                        case 11 :
                            // Mode 11 keeps thirteen items, 0 to 12, and a card's rank is the
                            // number of the pile it belongs on. A held card played on pile
                            // getRank(card) is slid under that pile, and that pile's top card is
                            // turned over (states 73 and 87).
                            switch (GameState.currentScreen)
                            {
                                case 62 :
                                case 63 :
                                    GameHelper.updateState();
                                    break;
                                case 64 :
                                    if (SolitaireGame2.tryAutoMove(3, 3)) // key up
                                    {
                                        switch (GameState.currentItem)
                                        {
                                            case 0 :
                                                GameState.currentItem = 11;
                                                break;
                                            case 1 :
                                            case 9 :
                                            case 10 :
                                            case 11 :
                                                --GameState.currentItem;
                                                break;
                                            case 2 :
                                                GameState.currentItem = 12;
                                                break;
                                            case 3 :
                                            case 4 :
                                            case 5 :
                                            case 6 :
                                            case 7 :
                                                ++GameState.currentItem;
                                                break;
                                            case 8 :
                                                GameState.currentItem = 2;
                                                break;
                                            case 12 :
                                                GameState.currentItem = 8;
                                                break;
                                        }
                                    }
                                    else if (SolitaireGame2.tryAutoMove(4, 3)) // move down
                                    {
                                        switch (GameState.currentItem)
                                        {
                                            case 0 :
                                            case 1 :
                                            case 9 :
                                            case 10 :
                                                ++GameState.currentItem;
                                                break;
                                            case 2 :
                                                GameState.currentItem = 8;
                                                break;
                                            case 3 :
                                            case 4 :
                                            case 5 :
                                            case 6 :
                                            case 7 :
                                                --GameState.currentItem;
                                                break;
                                            case 8 :
                                                GameState.currentItem = 12;
                                                break;
                                            case 11 :
                                                GameState.currentItem = 0;
                                                break;
                                            case 12 :
                                                GameState.currentItem = 2;
                                                break;
                                        }
                                    }
                                    else if (SolitaireGame2.tryAutoMove(1, 3)) // move left
                                    {
                                        switch (GameState.currentItem)
                                        {
                                            case 2 :
                                            case 12 :
                                                --GameState.currentItem;
                                                break;
                                            case 3 :
                                            case 4 :
                                                // Example: item 3 becomes 3 - 2 = 1 and item 4
                                                // becomes 4 - 4 = 0, mirroring 3 and 4 onto 1 and 0.
                                                GameState.currentItem -= (GameState.currentItem - 2) << 1;
                                                break;
                                            case 5 :
                                                GameState.currentItem = 12;
                                                break;
                                            case 6 :
                                            case 7 :
                                                // Example: item 6 becomes 6 + 4 = 10 and item 7
                                                // becomes 7 + 2 = 9.
                                                GameState.currentItem += (8 - GameState.currentItem) << 1;
                                                break;
                                            case 8 :
                                                ++GameState.currentItem;
                                                break;
                                        }
                                    }
                                    else if (SolitaireGame2.tryAutoMove(2, 3)) // move right
                                    {
                                        switch (GameState.currentItem)
                                        {
                                            case 0 :
                                            case 1 :
                                                // Example: item 0 becomes 0 + 4 = 4 and item 1
                                                // becomes 1 + 2 = 3.
                                                GameState.currentItem += (2 - GameState.currentItem) << 1;
                                                break;
                                            case 2 :
                                            case 11 :
                                                ++GameState.currentItem;
                                                break;
                                            case 8 :
                                                --GameState.currentItem;
                                                break;
                                            case 9 :
                                            case 10 :
                                                // Example: item 9 becomes 9 - 2 = 7 and item 10
                                                // becomes 10 - 4 = 6.
                                                GameState.currentItem -= (GameState.currentItem - 8) << 1;
                                                break;
                                            case 12 :
                                                GameState.currentItem = 5;
                                                break;
                                        }
                                    }
                                    else if (GameState.isKeyJustPressed(5))
                                    {
                                        GameState.skipMenuDraw = true;
                                        GameState.lastHitId = GameState.currentItem; // store a new selected position
                                    }

                                    // With an item chosen, a release or select on the item whose
                                    // number equals the rank of lastY's top card plays that card
                                    // there through state 69. This is refused when the item is
                                    // lastY itself and sameStackAllowed is off. Otherwise an item
                                    // with a separate top card becomes the selection, and any
                                    // other item is only redrawn.
                                    if (GameState.lastHitId != -1)
                                    {
                                        if (GameState.isPointerUp() || GameState.isKeyJustPressed(5))
                                        {
                                            if (!GameState.isPointerDrag() && GameState.lastY != -1 && getRank(ScreenRenderer.topOfStack(GameState.lastY)) == GameState.lastHitId
                                                    && (GameState.lastHitId != GameState.lastY || GameState.sameStackAllowed))
                                            {
                                                GameState.noRepeat = false;
                                                GameState.bonusBase = GameState.lastHitId;
                                                GameState.focusCol = 69;
                                            }
                                            else if (GameState.isTopCardSeparate(GameState.lastHitId))
                                            {
                                                GameState.noRepeat = true;
                                                GameState.lastY = GameState.lastHitId;
                                            }
                                            else if (GameState.lastY != -1 && GameState.lastY != GameState.lastHitId)
                                            {
                                                GameState.noRepeat = false;
                                                ScreenRenderer.drawRow(GameState.lastHitId);
                                            }
                                        }

                                        if (GameState.isPointerDrag() && GameState.lastY != -1 && GameState.lastX == -1 && GameState.isTopCardSeparate(GameState.lastHitId))
                                        {
                                            // a card is dragged with the pointer: take it from the stack
                                            GameState.lastY = GameState.lastHitId;
                                            final int index = GameHelper.countCards(GameState.board[GameState.lastY]) - 1;
                                            GameState.lastX = GameState.board[GameState.lastY][index];
                                            GameState.board[GameState.lastY][index] = -1;
                                            GameState.send(3, 1);
                                        }
                                        break;
                                    }

                                    // While nothing is released or selected, a held card is aimed
                                    // at pile getRank(card). When isCardHit confirms it, state 73
                                    // places it; otherwise state 75 sends it back.
                                    if (!GameState.isPointerUp() && !GameState.isKeyJustPressed(5))
                                    {
                                        if (GameState.lastX != -1)
                                        {
                                            GameState.noRepeat = false;
                                            final int s_Index = getRank(GameState.lastX); // find target move stack
                                            if (GameState.lastY == s_Index && !GameState.sameStackAllowed || !GameHelper.isCardHit(GameState.lastY, s_Index))
                                            {
                                                GameState.focusCol = 75;
                                            }
                                            else
                                            {
                                                GameState.bonusBase = s_Index;
                                                GameState.focusCol = 73;
                                            }
                                        }
                                        break;
                                    }

                                    GameState.noRepeat = false;
                                    GameState.lastY = -1; // cancel card selection
                                    break;
                                case 66 :
                                    if (ScreenRenderer.isMoveFinished())
                                    {
                                        // When getRecentValue returns 69, the flight was a play
                                        // and continues to state 73. Otherwise it was a return,
                                        // and the card is pushed back onto lastY.
                                        if (GameHelper.getRecentValue() == 69)
                                        {
                                            GameHelper.setDisplayDirect(73);
                                        }
                                        else
                                        {
                                            GameState.push(GameState.board[GameState.lastY], GameState.lastX);
                                            GameState.send(2, 1);
                                            ScreenRenderer.drawRow(GameState.lastY);
                                            GameState.lastX = -1;
                                            GameHelper.setDisplayDirect(64);
                                        }
                                    }
                                    break;
                                case 69 :
                                    GameState.lastX = ScreenRenderer.topOfStack(GameState.lastY);
                                    GameState.board[GameState.lastY][GameHelper.countCards(GameState.board[GameState.lastY]) - 1] = -1;
                                    ScreenRenderer.drawRow(GameState.lastY);
                                    ScreenRenderer.drawAt(GameState.getSpriteX(GameState.lastY), GameState.getSpriteY(GameState.lastY), GameState.getSpriteX(GameState.bonusBase), GameState.getSpriteY(GameState.bonusBase));
                                    GameState.lastY = GameState.bonusBase;
                                    GameState.focusCol = 66;
                                    break;
                                case 73 :
                                {
                                    GameHelper.setScreenNumber(2, false, false);
                                    final int SuitStackIndex = GameState.bonusBase;
                                    final int Card = GameState.lastX;

                                    int ReturnCardsCount = 0;

                                    // the card goes under the stack
                                    short[] Suits = new short[GameState.board[SuitStackIndex].length];
                                    System.arraycopy(GameState.board[SuitStackIndex], 0, Suits, 0, ReturnCardsCount);
                                    // The pile is rebuilt one slot longer at the bottom: every
                                    // card moves up one slot and the held card goes into slot 0.
                                    // The copy drops the array's last slot, which must hold -1 for
                                    // no card to be lost.
                                    System.arraycopy(GameState.board[SuitStackIndex], 0, Suits, 1, Suits.length - 1);
                                    Suits[0] = (short) Card;
                                    GameState.board[SuitStackIndex] = Suits;
                                    ++GameState.soundState;
                                    GameHelper.onCardPlaced(3, GameState.lastX);
                                    GameState.statLost = getRank(GameState.lastX);
                                    GameState.lastX = -1;

                                    // The top card of the same pile, now uncovered, is lifted into
                                    // boxLeft. It flips on widget 9 when it is face down, and
                                    // state 87 pushes it back face up.
                                    final int index = GameHelper.countCards(GameState.board[GameState.bonusBase]) - 1;
                                    GameState.boxLeft = GameState.board[GameState.bonusBase][index];
                                    GameState.board[GameState.bonusBase][index] = -1;

                                    ScreenRenderer.drawRow(GameState.bonusBase);
                                    ScreenRenderer.drawRow(GameState.lastY);
                                    GameState.lastY = -1;

                                    if (!GameHelper.isFaceUp(GameState.boxLeft))
                                        GameState.widgets[9].setAnimation(0 + (GameHelper.isSingleCard(GameState.boxLeft) ? 2 : 1), 1, true);

                                    GameState.send(4, 1);
                                    GameState.focusCol = 87;
                                    break;
                                }
                                case 75 :
                                {
                                    final int deckCardX = GameState.getSpriteX(GameState.lastY);
                                    final int deckCardY = GameState.getSpriteY(GameState.lastY);

                                    ScreenRenderer.drawRow(GameState.lastY);
                                    ScreenRenderer.drawAt(deckCardX, deckCardY, GameState.getSpriteX(GameState.lastY), GameState.getSpriteY(GameState.lastY));
                                    GameHelper.setDisplayDirect(66);
                                    break;
                                }
                                case 87 :
                                    if (!GameState.widgets[9].isFinished())
                                    {
                                        GameState.widgets[9].update(GameState.animTick);
                                    }

                                    if (GameState.widgets[9].isFinished())
                                    {
                                        GameState.push(GameState.board[GameState.bonusBase], GameState.setFaceUp(GameState.boxLeft, true));
                                        // sameStackAllowed is set only when the turned card's rank
                                        // equals the pile it lies on. That is the one case where a
                                        // card may be played onto its own pile.
                                        GameState.sameStackAllowed = getRank(GameState.boxLeft) == GameState.bonusBase;
                                        GameState.bonusBase = -1;

                                        // Win when every card is placed, otherwise stuck when
                                        // noMovesLeft holds. Either way vibraEnabled is set before the
                                        // end screen.
                                        if (GameState.soundState == GameState.selectY)
                                        {
                                            GameState.vibraEnabled = true;
                                            GameHelper.onCardPlaced(7, -1);
                                            GameState.focusCol = 62;
                                        }
                                        else if (ScreenRenderer.isRowFull())
                                        {
                                            GameState.vibraEnabled = true;
                                            GameHelper.onCardPlaced(7, -1);
                                            GameState.focusCol = 63;
                                        }
                                        else GameState.focusCol = 64;
                                    }
                                    break;
                            }
                            break;

                        case 12 :
                            GameHelper.updateMemoryGame();
                            break;

                        case 13 :
                            SolitaireGame2.updateMode13();
                            break;

                        case 14 :
                            SolitaireGame2.handleAiTurn();
                            break;

                        case 15 :
                            SolitaireGame2.processState();
                            break;

                        // Mode 16: five hand cards and two centre piles (loadStart and
                        // loadEnd) against an opponent. soundState counts the player's cards
                        // and selectY the opponent's, and 20 ends the game for either side.
                        case 16 :
                            switch (GameState.currentScreen)
                            {
                                case 62 :
                                case 63 :
                                case 82 :
                                    GameHelper.updateState();
                                    break modeSwitch;
                                case 64 :
                                    if (SolitaireGame2.tryAutoMove(3, 3)) // key up
                                    {
                                        if (GameState.currentItem < 5)
                                        {
                                            if (GameState.currentItem == 0)
                                                GameState.currentItem = 4;
                                            else --GameState.currentItem;

                                            // With nothing selected, the cursor skips empty hand
                                            // slots, which hold -1 in shortCache.
                                            if (GameState.currentLevel == -1)
                                                while (GameState.shortCache[GameState.currentItem] == -1)
                                                {
                                                    if (GameState.currentItem == 0) GameState.currentItem = 4;
                                                    else --GameState.currentItem;
                                                }
                                        }
                                    }
                                    else if (SolitaireGame2.tryAutoMove(4, 3)) // move down
                                    {
                                        if (GameState.currentItem < 5)
                                        {
                                            if (GameState.currentItem == 4)
                                                GameState.currentItem = 0;
                                            else ++GameState.currentItem;

                                            if (GameState.currentLevel == -1)
                                                while (GameState.shortCache[GameState.currentItem] == -1)
                                                {
                                                    if (GameState.currentItem == 4) GameState.currentItem = 0;
                                                    else ++GameState.currentItem;
                                                }
                                        }
                                    }
                                    else if (GameState.isKeyJustPressed(5))
                                    {
                                        GameState.skipMenuDraw = true;
                                        if (GameState.lastHitId != GameState.currentItem)
                                        {
                                            GameState.lastHitId = GameState.currentItem; // store a new selected position
                                        }
                                    }

                                    GameState.noRepeat = true;

                                    // Select or a drag on a hand card lifts it from shortCache and
                                    // tries both centre piles. If neither takes it, it goes
                                    // straight back to its slot.
                                    if (GameState.lastHitId != -1 && GameState.lastX == -1 && (GameState.isPointerDrag() || GameState.isKeyJustPressed(5))
                                            && (GameState.currentItem == -1 || GameState.shortCache[GameState.currentItem] != -1)) // drag some card
                                    {
                                        GameState.lastY = GameState.lastHitId;

                                        GameState.lastX = GameState.shortCache[GameState.lastY];
                                        GameState.shortCache[GameState.lastY] = -1;
                                        GameState.savedRow = 0;

                                        // The card is tried on pile 0 first and then on pile 1.
                                        // savedRow is set before each check and stays at the pile
                                        // that took the card.
                                        if (GameHelper.isAdjacentToBoard(GameState.lastX))
                                        {
                                            GameState.loadFrame(44, 0);
                                            // On a match the card flies to that pile's frame,
                                            // element 0 or 1 of layout 44, face up, and state 66
                                            // completes the play.
                                            ScreenRenderer.drawAtWithFlag(GameState.getSpriteX(GameState.lastY), GameState.getSpriteY(GameState.lastY),
                                                    GameState.drawX, GameState.drawY, GameState.setFaceUp(GameState.lastX, true), false);
                                            GameState.lastX = -1;
                                            GameState.focusCol = 66;
                                            break;
                                        }

                                        GameState.savedRow = 1;
                                        if (GameHelper.isAdjacentToBoard(GameState.lastX))
                                        {
                                            GameState.loadFrame(44, 1);
                                            ScreenRenderer.drawAtWithFlag(GameState.getSpriteX(GameState.lastY), GameState.getSpriteY(GameState.lastY),
                                                    GameState.drawX, GameState.drawY, GameState.setFaceUp(GameState.lastX, true), false);
                                            GameState.lastX = -1;
                                            GameState.focusCol = 66;
                                            break;
                                        }

                                        // cancel selection
                                        GameState.shortCache[GameState.lastY] = (short) GameState.lastX;
                                        GameState.lastY = -1;
                                        GameState.lastX = -1;
                                    }
                                    break;

                                // The card is placed on the pile whose line checkLineAt finds at
                                // hand slot lastY, if isAdjacentToBoard still accepts it. Each
                                // placement counts for the player, and the 20th ends the game as a
                                // win at once.
                                case 65 :
                                {
                                    boolean canPlace = false;

                                    if (GameHelper.checkLineAt(GameState.lastY, 44, 0))
                                    {
                                        GameState.savedRow = 0;
                                        canPlace = true;
                                    }
                                    else if (GameHelper.checkLineAt(GameState.lastY, 44, 1))
                                    {
                                        GameState.savedRow = 1;
                                        canPlace = true;
                                    }

                                    if (canPlace && GameHelper.isAdjacentToBoard(GameState.lastX))
                                    {
                                        if (GameState.savedRow == 0)
                                        {
                                            GameState.loadStart = GameState.lastX;
                                            GameState.drawCenteredIcon(44, 0);
                                        }
                                        else if (GameState.savedRow == 1)
                                        {
                                            GameState.loadEnd = GameState.lastX;
                                            GameState.drawCenteredIcon(44, 1);
                                        }

                                        ++GameState.soundState;
                                        GameHelper.onCardPlaced(3, GameState.lastX);
                                        GameState.sendSignalEx(5, 1, true, 0);

                                        GameState.lastX = -1;

                                        if (GameState.soundState == 20)
                                        {
                                            GameState.vibraEnabled = true;
                                            GameHelper.onCardPlaced(-1, -1);
                                            GameState.focusCol = 62;
                                            break modeSwitch;
                                        }

                                        // The hand slot is redrawn empty before any refill flight
                                        // starts.
                                        ScreenRenderer.drawCell(GameState.lastY, 44, 9 + GameState.lastY);
                                        boolean accessAdd = false;
                                        // The emptied hand slot is refilled from hasScript while
                                        // cards remain. Otherwise its touch area is moved off
                                        // screen by setColorEntry.
                                        if (GameState.hasScript[0] != -1)
                                        {
                                            GameState.loadFrame(44, 7);
                                            ScreenRenderer.drawAtWithFlag(GameState.drawX, GameState.drawY,
                                                    GameState.getSpriteX(GameState.lastY), GameState.getSpriteY(GameState.lastY), GameHelper.popCard(GameState.hasScript), true);
                                            accessAdd = true;
                                        }

                                        if (accessAdd)
                                        {
                                            GameState.focusCol = 66;
                                            break;
                                        }

                                        setColorEntry(GameState.lastY);
                                        GameState.focusCol = 64;

                                        new StringBuffer().append("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa: ").append(GameState.lastY);
                                        // The search goes right first and then left. If no hand
                                        // card remains, the cursor stays on the empty slot.
                                        if (GameState.currentItem == GameState.lastY)
                                        {
                                            // move the cursor to a hand card that is still there
                                            for (int possibleSelection = GameState.currentItem + 1; possibleSelection < 5; ++possibleSelection)
                                            {
                                                if (GameState.shortCache[possibleSelection] != -1)
                                                {
                                                    GameState.currentItem = possibleSelection;
                                                    break;
                                                }
                                            }

                                            if (GameState.currentItem == GameState.lastY)
                                            {
                                                for (int possibleSelection = GameState.currentItem - 1; possibleSelection >= 0; --possibleSelection)
                                                {
                                                    if (GameState.shortCache[possibleSelection] != -1)
                                                    {
                                                        GameState.currentItem = possibleSelection;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    }

                                    GameState.focusCol = 75; // return card to destanation
                                    break;
                                }

                                case 66 :
                                    // When the flight ends, the flown card sits in pageShorts[0].
                                    // If getRecentValue is 64 it was a play and goes on to state
                                    // 65 for the placement check. Otherwise it was a return and is
                                    // put back into hand slot lastY.
                                    if (GameState.stepCardTween(0))
                                    {
                                        GameHelper.onCardPlaced(-1, -1);
                                        if (GameHelper.getRecentValue() == 64)
                                        {
                                            if (GameState.savedRow == 0)
                                                GameState.loadFrame(44, 0);
                                            else GameState.loadFrame(44, 1);
                                            GameState.drawSprite(GameState.lastY, GameState.drawX, GameState.drawY, GameState.getSpriteWidth(GameState.lastY), GameState.getSpriteHeight(GameState.lastY));
                                            GameState.lastX = GameState.pageShorts[0];
                                            GameState.focusCol = 65;
                                            break;
                                        }

                                        GameState.shortCache[GameState.lastY] = GameState.pageShorts[0];
                                        GameState.pageShorts[0] = -1;
                                        GameState.lastY = -1;
                                        GameState.focusCol = 64;
                                    }
                                    break;

                                case 75 :
                                    GameState.noRepeat = false;
                                    GameState.loadFrame(44, 9 + GameState.lastY);
                                    ScreenRenderer.drawAtWithFlag(GameState.getSpriteX(GameState.lastY), GameState.getSpriteY(GameState.lastY), GameState.drawX, GameState.drawY, GameState.setFaceUp(GameState.lastX, true), false);
                                    ScreenRenderer.drawCell(GameState.lastY, 44, 9 + GameState.lastY);
                                    GameState.lastX = -1;
                                    GameState.focusCol = 66;
                                    break;

                                default :
                                    break;
                            }

                            // The opponent's side runs every frame beside the player's, as its own
                            // state machine in savedOffset: 0 picks and launches a card, 1 checks
                            // it on arrival, 2 refills the opponent slot, 3 refills both centre
                            // piles, and 4 sends a rejected card back. savedMode holds the state
                            // to use from the next frame on.
                            if (GameState.savedMode != GameState.savedOffset) GameState.savedOffset = GameState.savedMode;
                            switch (GameState.savedOffset)
                            {
                                case 0 :
                                    // Timer 16 paces the opponent. It is restarted to 1800 ms at
                                    // the end of every state-0 frame that gets past this check, so
                                    // a play or a refill starts at most every 1.8 seconds.
                                    if (!GameHelper.isCooldownOver(16)) break;

                                    GameState.savedDepth = GameHelper.findPlayableCard(GameState.undoStack);

                                    if (GameState.savedDepth != -1)
                                    {
                                        GameState.savedPile = GameState.undoStack[GameState.savedDepth];
                                        GameState.undoStack[GameState.savedDepth] = -1;

                                        GameState.loadFrame(44, 2 + GameState.savedDepth);
                                        final int animStartX = GameState.drawX;
                                        final int animStartY = GameState.drawY;

                                        // savedCard picks the opponent's centre pile: 0 aims at
                                        // pile 0 (frame 0, loadStart), and any other value at pile
                                        // 1 (frame 1, loadEnd).
                                        if (GameState.savedCard == 0)
                                            GameState.loadFrame(44, 0);
                                        else GameState.loadFrame(44, 1);

                                        GameState.startCardTween(animStartX, animStartY, GameState.drawX, GameState.drawY, GameState.savedPile, false, 24, 1);
                                        GameState.sendSignalEx(3, 1, false, 15);
                                        GameState.savedMode = 1;
                                    }
                                    else if (GameState.currentScreen == 64 && GameHelper.findPlayableCard(GameState.shortCache) == -1)
                                    {
                                        // no hand cards remain: refill both piles from the reserves
                                        boolean accessCardsFound = false;

                                        // Each reserve feeds its own pile: moveStack goes to pile
                                        // 0 through tween slot 2, and pileStack goes to pile 1
                                        // through slot 3. State 3 waits for both slots.
                                        if (GameState.moveStack[0] != -1)
                                        {
                                            GameState.loadFrame(44, 15);
                                            final int acId0 = GameState.drawX;
                                            final int acId1 = GameState.drawY;

                                            GameState.loadFrame(44, 0);
                                            GameState.startCardTween(acId0, acId1, GameState.drawX, GameState.drawY, GameHelper.popCard(GameState.moveStack), true, 4, 2);
                                            accessCardsFound = true;
                                        }

                                        if (GameState.pileStack[0] != -1)
                                        {
                                            GameState.loadFrame(44, 14);
                                            final int acId0 = GameState.drawX;
                                            final int acId1 = GameState.drawY;

                                            GameState.loadFrame(44, 1);
                                            GameState.startCardTween(acId0, acId1, GameState.drawX, GameState.drawY, GameHelper.popCard(GameState.pileStack), true, 4, 3);
                                            accessCardsFound = true;
                                        }

                                        if (accessCardsFound)
                                        {
                                            GameState.savedMode = 3;
                                        }
                                        else
                                        {
                                            // game finished win or lose
                                            if (GameState.soundState > GameState.selectY)
                                                GameState.focusCol = 62; // player win
                                            else if (GameState.soundState < GameState.selectY)
                                                GameState.focusCol = 63; // player lose
                                            else GameState.focusCol = 82; // draw
                                        }
                                    }

                                    GameHelper.setCooldown(16, 1800L);
                                    break;
                                case 1 : // wait for card animation to finish
                                    if (!GameState.stepCardTween(1)) break;
                                    if (GameState.savedCard == 0)
                                    {
                                        // A card that isAdjacentRank rejects against the pile's
                                        // top goes back through animatePileMove and state 4.
                                        if (!GameHelper.isAdjacentRank(GameState.loadStart, GameState.savedPile))
                                        {
                                            GameHelper.animatePileMove();
                                            GameState.savedMode = 4;
                                            break;
                                        }

                                        GameState.loadStart = GameState.savedPile;
                                        GameState.drawCenteredIcon(44, 0);
                                        GameState.sendSignalEx(5, 1, true, 0);
                                    }
                                    else
                                    {
                                        if (!GameHelper.isAdjacentRank(GameState.loadEnd, GameState.savedPile))
                                        {
                                            GameHelper.animatePileMove();
                                            GameState.savedMode = 4;
                                            break;
                                        }

                                        GameState.loadEnd = GameState.savedPile;
                                        GameState.drawCenteredIcon(44, 1);
                                        GameState.sendForced(5, 1, true);
                                    }

                                    // Each accepted opponent card raises selectY, the
                                    // opponent's count. Twenty ends the game as a loss.
                                    ++GameState.selectY;
                                    GameState.tileCount = 0;

                                    GameHelper.onCardPlaced(-1, -1);

                                    GameState.savedPile = -1;

                                    if (GameState.selectY == 20)
                                        GameState.focusCol = 63;
                                    else
                                    {
                                        boolean accessCardSelected = false;
                                        // After an accepted play, the emptied opponent slot
                                        // savedDepth is refilled from redoStack through tween slot
                                        // 1, and state 2 stores the card. With redoStack empty the
                                        // slot stays -1.
                                        if (GameState.redoStack[0] != -1)
                                        {
                                            GameState.loadFrame(44, 8);
                                            final int acId0 = GameState.drawX;
                                            final int acId1 = GameState.drawY;
                                            GameState.loadFrame(44, 2 + GameState.savedDepth);
                                            GameState.startCardTween(acId0, acId1, GameState.drawX, GameState.drawY, GameHelper.popCard(GameState.redoStack), true, 4, 1);
                                            accessCardSelected = true;
                                        }

                                        if (accessCardSelected)
                                        {
                                            GameState.savedMode = 2;
                                        }
                                        else
                                        {
                                            GameState.savedMode = 0;
                                        }
                                    }
                                    break;
                                case 2 :
                                    if (!GameState.stepCardTween(1)) break;
                                    GameState.undoStack[GameState.savedDepth] = GameState.pageShorts[1];
                                    GameState.pageShorts[1] = -1;
                                    GameState.savedPile = -1;
                                    GameState.savedDepth = -1;
                                    GameState.savedMode = 0;
                                    break;
                                case 3 :
                                    // dealLocked and moveLocked record which of the two refill
                                    // flights has landed, so each card is stored once even while
                                    // the other is still moving. When both have landed, roundTick
                                    // rises and both flags are reset for the next refill.
                                    if (!GameState.dealLocked && GameState.stepCardTween(2))
                                    {
                                        GameState.loadStart = GameState.pageShorts[2];
                                        GameState.pageShorts[2] = -1;
                                        GameState.dealLocked = true;
                                        GameState.sendSignalEx(2, 1, false, 15);
                                    }

                                    if (!GameState.moveLocked && GameState.stepCardTween(3))
                                    {
                                        GameState.loadEnd = GameState.pageShorts[3];
                                        GameState.pageShorts[3] = -1;
                                        GameState.moveLocked = true;
                                    }

                                    if (GameState.dealLocked && GameState.moveLocked)
                                    {
                                        ++GameState.roundTick;
                                        GameState.dealLocked = false;
                                        GameState.moveLocked = false;
                                        GameState.savedMode = 0;
                                    }
                                    break;
                                case 4 :
                                    // the rejected card goes back to its place
                                    GameState.tutorialEnabled = true;

                                    if (GameState.stepCardTween(1))
                                    {
                                        GameHelper.onCardPlaced(-1, -1);

                                        GameState.undoStack[GameState.savedDepth] = (short) GameState.savedPile;
                                        GameState.savedPile = -1;
                                        GameState.savedDepth = -1;

                                        GameState.savedMode = 0;
                                    }
                                    break;
                            }

                            break;
                    }

                    if (GameState.entryChanged)
                    {
                        SolitaireGame2.setScrollTargets(true, 0, 8);
                        boolean move2Result = false;

                        // Tutorial goals: type -4 needs cards placed and -7 needs cards turned
                        // over. The threshold is the entry right after entryOffset.
                        if (GameState.scriptOp == -4 && GameState.soundState >= GameState.entries[GameState.entryOffset + 1]
                                || GameState.scriptOp == -7 && GameState.statsHeight >= GameState.entries[GameState.entryOffset + 1])
                            move2Result = true;

                        // A reached goal, or tutorial step 1, advances the script and returns to
                        // screen 38.
                        if (move2Result || GameHelper.isTutorialStep(1))
                        {
                            SolitaireGame2.runScript();
                            ScreenRenderer.switchScreen(38, false, false);
                        }
                    }

                    // A one-time tip, string 328, appears after timer 14 in modes 0, 1, 2, 8 and
                    // 10, during normal play in state 64 with no card held. Flag byte 12 is set
                    // and saved before the message is queued, so it is never shown again.
                    if (!GameState.entryChanged && GameState.flagBytes[12] == 0
                            && (GameState.cursor == 0 || GameState.cursor == 1 || GameState.cursor == 2 || GameState.cursor == 8 || GameState.cursor == 10)
                            && GameHelper.isCooldownOver(14) && GameState.currentScreen == 64 && GameState.lastX == -1)
                    {
                        GameState.flagBytes[12] = 1;
                        GameHelper.saveProgress();
                        GameState.enqueueMessage(GameState.getString2(328), false, 32, false, false, 9, !GameState.hasFocus, false, false, 2, true);
                    }

                    // A shown hint is cleared once timer 12 runs out, but only while state 64 is
                    // active.
                    if (GameState.focusCol == 64 && GameState.hintShown && GameHelper.isCooldownOver(12))
                    {
                        GameState.hintShown = false;
                    }

                    // The hover highlight on hitY is removed in any of these cases: hoverDone is
                    // set; the selection moved to another item; a hit is pending; or more than
                    // 1000 units of tickCount have passed since hoverTime. highlightCard with the
                    // negated step undoes the earlier highlight.
                    if (GameState.hoverDone || GameState.hitY != -1 && GameState.lastHitId != -1 && GameState.lastHitId != GameState.hitY
                            || GameState.hitY != -1 && (GameState.hasPendingHit || GameState.tickCount - GameState.hoverTime > 1000))
                    {
                        if (GameState.hoverActive)
                        {
                            GameState.hoverActive = false;
                            GameHelper.highlightCard(GameState.hitY, -GameState.hoverStep);
                        }

                        GameState.hoverDone = false;
                        GameState.hitY = -1;
                    }

                    GameState.updateBanner();

                    // The challenge popup runs only outside tutorials, with bonusState 0, and in
                    // modes below 12.
                    if (GameState.bonusState == 0 && !GameState.entryChanged && GameState.cursor < 12)
                    {
                        updateHintState();
                    }

                    // account time
                    if (GameState.currentScreen != 62 && GameState.currentScreen != 63 && GameState.currentScreen != 82)
                    {
                        // Time runs only outside the end screens 62, 63 and 82. In autoPlay,
                        // layoutWidth is the time left; it stops at 0, and from state 64 the game
                        // then moves to 63.
                        GameState.elapsedMillis += (long) GameState.animTick;

                        if (!GameState.entryChanged && GameState.autoPlay)
                        {
                            // account limit time
                            GameState.layoutWidth -= GameState.animTick;
                            if (GameState.layoutWidth <= 0)
                            {
                                GameState.layoutWidth = 0;
                                if (GameState.currentScreen == 64) GameHelper.setDisplayDirect(63);
                            }
                        }
                    }

                    // scoreLoaded is a one-shot request: achievements are checked once and the
                    // flag is cleared.
                    if (GameState.scoreLoaded)
                    {
                        GameState.checkAchievements();
                        GameState.scoreLoaded = false;
                    }
                    break;
            }
        }
        else
        {
            // Outside tutorials and the end screens 62 and 63, a frame that cannot play switches
            // to screen 24.
            if (!GameState.entryChanged && GameState.currentScreen != 62 && GameState.currentScreen != 63)
                ScreenRenderer.switchScreen(24, false, true);
        }
    }

    /**
     * True once 200 ms have passed since dialogTime. The hint key uses it so that holding the
     * key does not fire a new hint every frame.
     */
    public static final boolean isDelayPassed()
    {
        if (System.currentTimeMillis() - GameState.dialogTime >= 200L) return true;
        return false;
    }

    public static final void addEffect(Icon icon, int fxState, int frame, int positionX, int positionY, int animId)
    {
        GameState.isRedrawing = false;
        GameState.scoreBuffer[GameState.effectIndex] = (byte) fxState;
        // Effects live in a ring of ten slots. The state byte goes into scoreBuffer and a new
        // Sprite at the given position into enemies, both at effectIndex.
        GameState.enemies[GameState.effectIndex] = new Sprite(icon, positionX, positionY);
        GameState.enemies[GameState.effectIndex].setAnimation(0, animId, true);

        // After slot 9 the index wraps to 0, so the eleventh effect replaces the first.
        if (++GameState.effectIndex >= 10)
            GameState.effectIndex = 0;
    }

    /**
     * Runs the message page that showPage opens. Keys 1 and 2 scroll four lines at a time, and a
     * confirm or a session result moves to the next queued message or closes the queue.
     */
    public static final void loadLevelCards()
    {
        ScreenRenderer.updateHud();
        GameState.notifyOwner(24, GameState.animTick);
        GameState.widgets[25].update(GameState.animTick);

        // Only keyCode 38 or 33 together with sessionState 19 skips all page handling and calls
        // playSound.
        if (GameState.keyCode != 38 && GameState.keyCode != 33 || GameState.sessionState != 19)
        {
            if (GameState.sessionState != 18 && (!GameState.isKeyJustPressed(5) || GameState.pressed[GameState.queueSize])
                    && (GameState.sessionState != 19 || !GameState.pressed[GameState.queueSize]))
            {
                // scroll the page text
                if (GameState.isKeyJustPressed(2))
                {
                    // Example: with 10 lines and pageScroll 4 the page scrolls to 8, since 8 < 10.
                    // At 8 it stops, because 12 is not below 10.
                    if (GameState.pageScroll + 4 < GameState.pageLineCount)
                    {
                        GameState.pageScroll += 4;
                        GameState.loadFrame(24, 2);
                        GameState.headerX = GameState.pageScroll;
                        GameState.playFrame(24, 2);
                    }
                }
                else if (GameState.isKeyJustPressed(1) && GameState.pageScroll - 4 >= 0)
                {
                    GameState.pageScroll -= 4;
                    GameState.loadFrame(24, 2);
                    GameState.headerX = GameState.pageScroll;
                    GameState.playFrame(24, 2);
                }
            }
            else
            {
                // replayLength -1 adds event 9 to the confirm step.
                if (GameState.replayLength == -1)
                {
                    GameState.send(9, 1);
                }

                if (GameState.isKeyJustPressed(5))
                {
                    GameState.sessionState = 18;
                }

                GameState.queueSelected = GameState.sessionState;

                // The page is the last one when queueSize equals queueTail - 1, or 3 when
                // queueTail is 0, as in a ring of four slots. The last page closes the queue
                // through setStage or switchScreen; any other page moves on to the next slot and
                // shows it.
                if (GameState.queueSize == (GameState.queueTail > 0 ? GameState.queueTail - 1 : 3))
                {
                    if (GameState.queueClosing)
                        GameState.setStage(GameState.queueKind, true);
                    else ScreenRenderer.switchScreen(GameState.queueKind, true, GameState.queueModal);
                }
                else
                {
                    GameState.queueSize = (GameState.queueSize + 1) % 4;
                    showPage();
                }
            }

            // Element 4 is shown only when the page is scrolled, and element 3 only while lines
            // remain below.
            if (GameState.pageScroll == 0) GameState.setVisible(24, 4, false);
            else GameState.setVisible(24, 4, true);

            if (GameState.pageScroll + 4 >= GameState.pageLineCount)
            {
                GameState.setVisible(24, 3, false);
                return;
            }

            GameState.setVisible(24, 3, true);
            return;
        }

        GameState.playSound();
    }

    /**
     * Gives the next Klondike move in turn, in this fixed order: waste to foundation, waste to
     * tableau, tableau to foundation, tableau to tableau. It uses the same dialogWidth numbering as
     * findHint, so each call gives the next candidate and restarts when the list runs out.
     * selectNextScreen calls it too, which moves the hint position as a side effect.
     */
    private static boolean findMove()
    {
        while (true)
        {
            GameState.dragSource = -1;
            GameState.frameStart = -1;
            // The count starts at 1, so the waste-to-foundation move is always candidate 1. Both
            // of its branches store dialogWidth = 1.
            int scannedCount = 1;

            // The waste-to-foundation move is looked at only while dialogWidth is 0. The waste
            // block still counts its tableau candidates on every call.
            if (GameState.shuffleKeys[0] != -1)
            {
                final short ST2Card = GameState.shuffleKeys[GameHelper.countCards(GameState.shuffleKeys) - 1];
                final int ST2CardRank = getRank(ST2Card);
                final int ST2CardSuit = SolitaireGame2.getSuit(ST2Card);

                // ace on an empty foundation?
                if (ST2CardRank == 0 && GameState.dealtRows[ST2CardSuit][0] == -1 && 1 > GameState.dialogWidth)
                {
                    GameState.dragSource = 3;
                    GameState.frameStart = 1;
                    GameState.hintIndex = ST2CardSuit;
                    GameState.dialogWidth = 1;
                    return true;
                }

                if (GameState.dealtRows[ST2CardSuit][0] != -1 && 1 > GameState.dialogWidth)
                {
                    short topFreeCard = GameState.dealtRows[ST2CardSuit][GameHelper.countCards(GameState.dealtRows[ST2CardSuit]) - 1];

                    if (ST2CardRank - getRank(topFreeCard) == 1)
                    {
                        GameState.dragSource = 3;
                        GameState.frameStart = 1;
                        GameState.hintIndex = ST2CardSuit;
                        GameState.dialogWidth = 1;
                        return true;
                    }
                }

                // Waste-to-board candidates are numbered per board pile, from 2 upward, even when
                // a pile cannot take the card, so the numbers stay fixed between calls.
                for (int sourceStackIndex = 0; sourceStackIndex < GameState.board.length; ++sourceStackIndex)
                {
                    ++scannedCount;

                    if (scannedCount > GameState.dialogWidth)
                    {
                        if (GameState.board[sourceStackIndex][0] == -1)
                        {
                            // king to empty place?
                            if (ST2CardRank == 12)
                            {
                                GameState.dragSource = 3;
                                GameState.frameStart = 2;
                                GameState.hintIndex = sourceStackIndex;
                                GameState.dialogY = 0;
                                GameState.dialogWidth = scannedCount;
                                return true;
                            }
                        }
                        else
                        {
                            // card can be added to the stack?
                            short topStackCard = GameState.board[sourceStackIndex][GameHelper.countCards(GameState.board[sourceStackIndex]) - 1];

                            if (isPlayable(topStackCard, ST2Card))
                            {
                                GameState.dragSource = 3;
                                GameState.frameStart = 2;
                                GameState.hintIndex = sourceStackIndex;
                                GameState.dialogY = GameHelper.countCards(GameState.board[sourceStackIndex]) - 1;
                                GameState.dialogWidth = scannedCount;
                                return true;
                            }
                        }
                    }
                }
            }

            // move from a stack to a foundation
            for (int sourceStackIndex = 0; sourceStackIndex < GameState.board.length; ++sourceStackIndex)
            {
                if (GameState.board[sourceStackIndex][0] == -1) continue;
                final short topCard = GameState.board[sourceStackIndex][GameHelper.countCards(GameState.board[sourceStackIndex]) - 1];

                // Only face-up tops count as candidates, numbered after the waste ones. With the
                // waste empty these numbers start at 2, so they shift when the waste empties.
                if (GameHelper.isFaceUp(topCard))
                {
                    ++scannedCount;

                    if (scannedCount > GameState.dialogWidth)
                    {
                        final int topCardSuit = SolitaireGame2.getSuit(topCard);
                        final int topCardRank = getRank(topCard);

                        if (GameHelper.countCards(GameState.dealtRows[topCardSuit]) > 0)
                        {
                            short topSuitCard = GameState.dealtRows[topCardSuit][GameHelper.countCards(GameState.dealtRows[topCardSuit]) - 1];
                            final int topSuitCardRank = getRank(topSuitCard);

                            if ((topCardRank == 1 && topSuitCardRank == 0) || (topCardRank - topSuitCardRank == 1))
                            {
                                GameState.dragSource = 2;
                                GameState.saveSlot = sourceStackIndex;
                                GameState.dialogX = GameHelper.countCards(GameState.board[sourceStackIndex]) - 1;
                                GameState.frameStart = 1;
                                GameState.hintIndex = topCardSuit;
                                GameState.dialogWidth = scannedCount;
                                return true;
                            }
                        }
                        else if (topCardRank == 0)
                        {
                            GameState.dragSource = 2;
                            GameState.saveSlot = sourceStackIndex;
                            GameState.dialogX = GameHelper.countCards(GameState.board[sourceStackIndex]) - 1;
                            GameState.frameStart = 1;
                            GameState.hintIndex = topCardSuit;
                            GameState.dialogWidth = scannedCount;
                            return true;
                        }
                    }
                }
            }

            // stack vs stack move
            for (int destinationStackIndex = 0; destinationStackIndex < GameState.board.length; ++destinationStackIndex)
            {
                short targetCard = -1;

                if (GameHelper.countCards(GameState.board[destinationStackIndex]) > 0) targetCard = GameState.board[destinationStackIndex][GameHelper.countCards(GameState.board[destinationStackIndex]) - 1];

                for (int sourceStackIndex = 0; sourceStackIndex < GameState.board.length; ++sourceStackIndex)
                {
                    if (GameState.board[sourceStackIndex][0] == -1 || sourceStackIndex == destinationStackIndex) continue;
                    final int stackCardSize = GameHelper.countCards(GameState.board[sourceStackIndex]);

                    // km is one more than the slot of the run's bottom card. The run grows
                    // downward from the top card while each face-up card can take the card above
                    // it.
                    for (int km = stackCardSize; km > 0; --km)
                    {
                        final short movedCard = GameState.board[sourceStackIndex][km - 1];

                        if (!GameHelper.isFaceUp(movedCard) || (km != stackCardSize && !isPlayable(GameState.board[sourceStackIndex][km - 1], GameState.board[sourceStackIndex][km])))
                        {
                            break;
                        }

                        ++scannedCount;

                        // A run is offered only in three cases: it starts at the pile's bottom,
                        // the card below it would not take it, or that card could go to its
                        // foundation under isValidMove. Splitting a run just to move it sideways
                        // is skipped.
                        if (scannedCount > GameState.dialogWidth
                                && (km <= 1 || !isPlayable(GameState.board[sourceStackIndex][km - 2], GameState.board[sourceStackIndex][km - 1])
                                || GameHelper.isValidMove(SolitaireGame2.getSuit(GameState.board[sourceStackIndex][km - 2]), GameState.board[sourceStackIndex][km - 2])))
                        {
                            if (targetCard == -1 && getRank(movedCard) == 12 && km - 1 > 0)
                            {
                                // king moves to an empty stack
                                GameState.dragSource = 2;
                                GameState.frameStart = 2;
                                GameState.saveSlot = sourceStackIndex;
                                GameState.dialogX = km - 1;
                                GameState.hintIndex = destinationStackIndex;
                                GameState.dialogY = 0;
                                GameState.dialogWidth = scannedCount;
                                return true;
                            }

                            // Otherwise the target's top must be face up and take the run's bottom
                            // card.
                            if (GameHelper.isFaceUp(targetCard) && isPlayable(targetCard, movedCard))
                            {
                                GameState.dragSource = 2;
                                GameState.frameStart = 2;
                                GameState.saveSlot = sourceStackIndex;
                                GameState.dialogX = km - 1;
                                GameState.hintIndex = destinationStackIndex;
                                GameState.dialogY = GameHelper.countCards(GameState.board[destinationStackIndex]) - 1;
                                GameState.dialogWidth = scannedCount;
                                return true;
                            }
                        }
                    }
                }
            }

            if (GameState.dialogWidth <= 0) return false;
            GameState.dialogWidth = 0;
        }
    }

    /**
     * Bit 0x1 of cursorY fills the whole 176 by 205 screen with black; bit 0x10 then copies the
     * back buffer onto the given Graphics.
     */
    public static final void paintTable(Graphics graphics)
    {
        if ((GameState.cursorY & 0x1) != 0)
        {
            GameState.setDrawColor(0);
            GameState.fillRect(0, 0, 176, 205);
        }
        if ((GameState.cursorY & 0x10) != 0) GameState.drawImage(graphics, GameState.backBuffer, 0, 0, 20, false);
    }

    public static final void initEffectQueue()
    {
        // Must run before addEffect, which writes into the two arrays made here. effectIndex
        // starts at 0, and isRedrawing is set until the first effect clears it.
        GameState.clearSprites();
        GameState.isRedrawing = true;
        GameState.effectIndex = 0;
        GameState.enemies = new Sprite[10];
        GameState.scoreBuffer = new byte[10];
    }

    /**
     * Draws the background picked by backgroundId into the back buffer, stores the id in
     * GameState.cardHeight, and then points graphics back at the screen. Ids -1 and 0 return early
     * and leave the stored id as it was.
     */
    public static final void drawScreen(int backgroundId)
    {
        if (backgroundId == -1 || backgroundId == 0) return;

        // Every case draws through GameState.graphics, which now paints into backBuffer.
        // paintTable copies that buffer to the screen when bit 0x10 of cursorY is set.
        GameState.graphics = GameState.backBuffer.getGraphics();

        // An id with no case, such as 30, draws nothing but is still stored in cardHeight at the
        // end.
        switch (backgroundId)
        {
            case 1 :
                GameState.drawImage(GameState.graphics, GameState.background, 0, 0, 20, false);
                GameHelper.updateTimer();
                GameState.paintSelection(GameState.graphics);
                break;
            case 2 :
                GameState.sprites[60].drawFrame(GameState.graphics, 0, 0, 0, 0);
                GameState.icons[32].drawFrame(GameState.graphics, 0, 0, 44, 0);

                if (!GameState.entryChanged && !GameState.boardHidden)
                    GameState.paintHelp(GameState.graphics);
                break;
            case 3 :
                GameState.sprites[60].drawFrame(GameState.graphics, 0, 0, 0, 0);
                GameState.icons[32].drawFrame(GameState.graphics, 0, 0, 44, 0);
                GameHelper.drawOverlays2();
                SolitaireGame2.drawScreen(GameState.graphics);
                GameState.drawTile(0, 0, 88, 205, -100663296, -1778384896);
                GameState.drawTile(88, 0, 176, 205, -100663296, -1778384896);
                break;
            case 4 :
                GameState.setDrawColor(3368448);
                GameState.fillRect(0, 0, 176, 205);
                break;
            case 5 :
                GameState.icons[46].drawFrame(GameState.graphics, 0, 0, 0, 0);
                GameState.drawFrame(GameState.graphics, 22, 0, 0);
                break;
            case 6 :
                GameState.icons[46].drawFrame(GameState.graphics, 0, 0, 0, 0);
                break;
            // Case 8 swaps the per-level sprite 37 + selectedLevel in as sprite 35 when it is
            // loaded, then falls through to case 7's drawing.
            case 8 :
                if (GameState.sprites[37 + GameState.selectedLevel] != null)
                {
                    GameState.sprites[35] = GameState.sprites[37 + GameState.selectedLevel];
                }

            case 7 :
                GameState.sprites[43].drawFrame(GameState.graphics, 0, 0, 0, 0);

                if (GameState.inputReady)
                {
                    // When inputReady is set, a random tip string is put into text element 1
                    // before frame 1 is drawn.
                    GameState.setText(1, 0, GameState.getString2(GameState.randomTipIndex()), 0);
                    GameState.drawFrame(GameState.graphics, 1, 0, 0);
                }
                break;
            case 9 :
                GameState.sprites[60].drawFrame(GameState.graphics, 0, 0, 0, 0);
                GameState.icons[32].drawFrame(GameState.graphics, 0, 0, 44, 0);

                if (!GameState.entryChanged)
                    GameState.paintHelp(GameState.graphics);

                GameHelper.drawGameScreen(GameState.graphics, false);
                SolitaireGame2.drawScreen(GameState.graphics);
                break;
            // Case 11 draws the plain background and the second game's screen, then falls through
            // to case 10's painting and the two half-screen tiles.
            case 11 :
                GameState.drawImage(GameState.graphics, GameState.background, 0, 0, 20, false);
                SolitaireGame2.drawScreen(GameState.graphics);

            case 10 :
                ScreenRenderer.paintScreen(GameState.graphics);
                GameState.drawTile(0, 0, 88, 205, -100663296, -1778384896);
                GameState.drawTile(88, 0, 176, 205, -100663296, -1778384896);
                break;
            case 12 :
                GameState.sprites[60].drawFrame(GameState.graphics, 0, 0, 0, 0);
                GameState.icons[32].drawFrame(GameState.graphics, 0, 0, 44, 0);
                GameState.drawFrame(GameState.graphics, 25, 0, 0);
                break;
            case 13 :
                GameState.sprites[60].drawFrame(GameState.graphics, 0, 0, 0, 0);
                GameState.icons[32].drawFrame(GameState.graphics, 0, 0, 44, 0);
                break;
            case 14 :
                GameState.drawImage(GameState.graphics, GameState.background, 0, 0, 20, false);
                break;
            case 15 :
                if (GameState.keyCode != 13)
                    GameState.drawImage(GameState.graphics, GameState.background, 0, 0, 20, false);
                if (GameState.gameMode == 31)
                    GameState.drawFrame(GameState.graphics, 29, 0, 0);
                break;
            case 16 :
                GameState.drawImage(GameState.graphics, GameState.background, 0, -16, 20, false);
                break;
            case 17 :
                GameState.sprites[60].drawFrame(GameState.graphics, 0, 0, 0, 0);
                GameState.icons[32].drawFrame(GameState.graphics, 0, 0, 44, 0);
                GameHelper.drawOverlays2();
                GameState.paintMenu(GameState.graphics);
                GameState.drawTile(0, 0, 88, 205, -100663296, -1778384896);
                GameState.drawTile(88, 0, 176, 205, -100663296, -1778384896);
                break;
            case 18 :
                GameState.sprites[60].drawFrame(GameState.graphics, 0, 0, 0, 0);
                GameState.icons[32].drawFrame(GameState.graphics, 0, 0, 44, 0);
                GameState.paintMenu(GameState.graphics);
                GameHelper.drawGameScreen(GameState.graphics, false);
                break;
            case 19 :
                GameState.setDrawColor(3368448);
                GameState.fillRect(0, 0, 176, 205);
                GameHelper.drawTable(GameState.graphics);
                ScreenRenderer.drawItems(GameState.graphics);
                break;
            case 20 :
                GameHelper.drawOverlays2();
                SolitaireGame2.drawScreen(GameState.graphics);
                GameHelper.drawGameScreen(GameState.graphics, false);
                break;
            case 21 :
                GameState.setDrawColor(3368448);
                GameState.fillRect(0, 0, 176, 205);
                GameState.drawFrame(GameState.graphics, 9, 0, 0);
                break;
            case 22 :
                GameState.drawImage(GameState.graphics, GameState.background, 0, 0, 20, false);
                GameState.drawFrame(GameState.graphics, 14, 0, 0);
                break;
            case 23 :
                GameState.drawImage(GameState.graphics, GameState.background, 0, 0, 20, false);
                GameState.drawFrame(GameState.graphics, 16, 0, 0);
                break;
            case 24 :
                GameState.drawImage(GameState.graphics, GameState.background, 0, 0, 20, false);
                GameState.drawFrame(GameState.graphics, 17, 0, 0);
                break;
            case 25 :
                GameState.drawImage(GameState.graphics, GameState.background, 0, 0, 20, false);
                GameState.drawFrame(GameState.graphics, 15, 0, 0);
                break;
            case 26 :
                GameState.sprites[60].drawFrame(GameState.graphics, 0, 0, 0, 0);
                GameState.icons[32].drawFrame(GameState.graphics, 0, 0, 44, 0);

                if (!GameState.entryChanged && !GameState.boardHidden)
                {
                    GameState.paintHelp(GameState.graphics);
                    GameHelper.drawGameScreen(GameState.graphics, false);
                }
                break;
            case 27 :
                GameState.drawImage(GameState.graphics, GameState.background, 0, 0, 20, false);
                GameState.setText(6, 11, null, -1);
                GameState.paintSelection(GameState.graphics);
                break;
            case 28 :
                GameState.drawImage(GameState.graphics, GameState.background, 0, 0, 20, false);
                GameState.drawTile(0, 0, 176, 205, -1610612736, -1610612736);
                GameState.drawFrame(GameState.graphics, 7, 0, 0);
                break;
            case 29 :
                GameState.drawFrame(GameState.graphics, 61, 0, 0);
                break;
            case 31 :
                GameState.drawImage(GameState.graphics, GameState.titleImage, 0, 0, 20, false);
                break;
        }

        GameState.cardHeight = backgroundId;
        GameState.graphics = GameState.getClipGraphics();
    }

    public static short packCard(int rank, int suit)
    {
        // The rank goes into bits 0 to 3 and the suit into bits 4 to 5; getRank reads the low four
        // bits back. Example: rank 11 and suit 2 give 11 | 32 = 43, 0x2B. A rank or suit of -1
        // gives 0x200 instead, whose rank bits read as 0.
        return (short) ((rank == -1 || suit == -1) ? 0x200 : ((rank & 0xF) | ((suit & 0x3) << 4)));
    }

    public static void updateAnimState()
    {
        // Reports a finished game to a goal table. previousScreen picks the goal type, and
        // endOfArea[previousScreen][lastTick] is its parameter. Types 0 to 5 act only when that
        // parameter is 0 and boardRows equals the current mode (cursor); types 6 to 9 act only
        // when it is not.
        if (SolitaireHelper.isIdle() && GameHelper.isSaveCurrent())
        {
            if (GameState.endOfArea[GameState.previousScreen][GameState.lastTick] == 0
                    && GameState.boardRows == GameState.cursor)
            {
                switch (GameState.previousScreen)
                {
                    case 0 :
                        // Type 0 counts one when changed is set and the game is won (soundState
                        // equals selectY). Otherwise setDailyBetTaken(false) is called only when
                        // flag byte 466 is positive.
                        if (GameState.changed && GameState.soundState == GameState.selectY)
                        {
                            GameState.increaseCounter(1);
                            break;
                        }
                        if (GameState.flagBytes[466] > 0)
                        {
                            SolitaireGame2.setDailyBetTaken(false);
                        }
                        return;
                    case 1 :
                        // Type 1 counts one when changed is set and otherwise calls
                        // setDailyBetTaken(false).
                        if (GameState.changed)
                        {
                            GameState.increaseCounter(1);
                            break;
                        }
                        SolitaireGame2.setDailyBetTaken(false);
                        return;
                    case 2 :
                        if (GameState.changed)
                        {
                            // elapsedMillis is in milliseconds and levelTotal in seconds, so the
                            // time is divided by 1000 before comparing.
                            if (GameState.elapsedMillis / 1000L < GameState.levelTotal)
                            {
                                // Example: 95000 ms is 95 seconds, which is below a levelTotal of
                                // 120, so setDailyBetTaken(true) is called.
                                SolitaireGame2.setDailyBetTaken(true);
                                break;
                            }
                            SolitaireGame2.setDailyBetTaken(false);
                        }
                        return;
                    case 3 :
                        // Type 3 counts every game, type 4 only games where changed is false, and
                        // type 5 only games where it is true.
                        GameState.increaseCounter(1);
                        return;
                    case 4 :
                        if (!GameState.changed)
                        {
                            GameState.increaseCounter(1);
                        }
                        return;
                    case 5 :
                        if (GameState.changed)
                        {
                            GameState.increaseCounter(1);
                        }
                        return;
                    default :
                        return;
                }
            }
            else
            {
                // Types 6 to 9 add an amount instead of one: soundState, dragStartX, dialogHeight
                // or loadLength.
                switch (GameState.previousScreen)
                {
                    case 6 :
                        GameState.increaseCounter(GameState.soundState);
                        return;
                    case 7 :
                        GameState.increaseCounter(GameState.dragStartX);
                        return;
                    case 8 :
                        GameState.increaseCounter(GameState.dialogHeight);
                        return;
                    case 9 :
                        GameState.increaseCounter(GameState.loadLength);
                        break;
                }
            }
        }
    }

    /**
     * Frees the game through SolitaireGame2.resetGame before the piles are set to null, then runs
     * the exit action. Codes 0 and 1 open screens 50 and 51, code 2 quits, and any other code only
     * cleans up. hitAreas is cleared last.
     */
    public static void resetGame()
    {
        SolitaireGame2.resetGame();

        GameState.board = null;
        GameState.boardState = null;
        GameState.shuffleKeys = null;
        GameState.boardHidden = false;

        switch (GameState.exitAction)
        {
            case 0 :
                GameState.setPage(50);
                break;
            case 1 :
                GameState.setPage(51);
                break;
            case 2 :
                GameState.stopRunning();
                break;
        }

        GameState.hitAreas = null;
    }

    /**
     * Sets zone 0 or 1. Any index of 2 or more returns false, and a negative index throws
     * ArrayIndexOutOfBoundsException. textFrame keeps the highest index used, so index 1 gives 1
     * and not 2.
     */
    public static boolean addFlag(int index, int x1, int y1, int x2, int y2, int cards, int frames, int scale, int state)
    {
        if (index >= 2) return false;
        if (GameState.textFrame < index) GameState.textFrame = index;

        // The bounds are put in order, and arrowColors and arrowTargets keep the first point. Example: x1 30,
        // x2 10 gives left 10 and right 30, while arrowColors stays 30.
        GameState.arrowXs[index] = (short) (x1 < x2 ? x1 : x2);
        GameState.arrowYs[index] = (short) (y1 < y2 ? y1 : y2);
        GameState.arrowWidths[index] = (short) (x1 > x2 ? x1 : x2);
        GameState.arrowHeights[index] = (short) (y1 > y2 ? y1 : y2);
        GameState.arrowColors[index] = (short) x1;
        GameState.arrowTargets[index] = (short) y1;
        GameState.arrowSpeeds[index] = (short) cards;
        GameState.arrowDelays[index] = 0;
        GameState.arrowStates[index] = 13;
        GameState.arrowTypes[index] = (short) state;
        GameState.arrowVisible[index] = true;
        return true;
    }

    /**
     * Runs the calendar page each frame. Without showBadge, keys 3 and 4 move one day and keys 1
     * and 2 one week inside the month; with it, keys 3 and 4 change the month and key 1 clears
     * showBadge. A touched day jumps straight to that day, and a confirm or a session result
     * closes the page.
     */
    public static void updateCalendar()
    {
        GameState.hudTop.update(GameState.animTick);
        GameState.bottomPanel.update(GameState.animTick);

        // dayOfWeek is the grid column of badgeIndex, since drawColumn holds the column of day 1.
        // Example: day 10 in a month starting on column 3 gives (9 % 7 + 3) % 7 = 5.
        final int dayOfWeek = ((GameState.badgeIndex - 1) % 7 + GameState.drawColumn) % 7;

        if (GameState.isKeyJustPressed(3))
        {
            if (!GameState.showBadge)
            {
                // Day steps stay inside the grid row: there is no step back from day 1 or column
                // 0, and no step forward past dayLimit or column 6.
                if (GameState.badgeIndex != 1 && dayOfWeek != 0) advanceDay(-1);
            }
            else
            {
                changeDay(-1);
                // Going back subtracts the length of the month just entered, read after changeDay
                // has already set dayLimit to it.
                GameState.exitCode -= (GameState.dayLimit);
                GameState.cancelPending();
            }
            drawScreen(24);
        }
        else if (GameState.isKeyJustPressed(4))
        {
            if (!GameState.showBadge)
            {
                if (GameState.badgeIndex != GameState.dayLimit && dayOfWeek != 6) advanceDay(1);
            }
            else
            {
                // Going forward adds the length of the month that is left, so its length has to be
                // saved before changeDay replaces it.
                int oldLimit = GameState.dayLimit;
                changeDay(1);
                GameState.exitCode += (oldLimit);
                GameState.cancelPending();
            }
            drawScreen(24);
        }
        else if (GameState.isKeyJustPressed(1))
        {
            if (!GameState.showBadge)
            {
                // A week step back needs a day above 7, so the target day is at least 1.
                if (GameState.badgeIndex - 7 > 0) advanceDay(-7);
            }
            else GameState.showBadge = false;
            drawScreen(24);
        }
        else if (GameState.isKeyJustPressed(2))
        {
            // On the last week, key 2 sets showBadge instead of moving.
            if (GameState.badgeIndex + 7 <= GameState.dayLimit) advanceDay(7);
            else GameState.showBadge = true;
            drawScreen(24);
        }

        final int lastCheckedDay = GameState.findHitFrame(GameState.badgeFrames);

        // findHitFrame returns a zero-based day, so 1 is added. Touches past the month's length are
        // ignored.
        if (lastCheckedDay != -1 && lastCheckedDay + 1 <= GameState.dayLimit)
        {
            if (lastCheckedDay + 1 == 31) GameState.pendingAck = true;
            // advanceDate gets the difference to the touched day. Example: with badgeIndex 12, a
            // touch on zero-based day 19 moves by 20 - 12 = 8.
            GameState.advanceDate(lastCheckedDay + 1 - GameState.badgeIndex);
            drawScreen(24);
            GameState.send(9, 1);
        }

        if (GameState.sessionState == 18
                || GameState.sessionState == 19
                || GameState.isKeyJustPressed(5))
        {
            // The single | evaluates isKeyJustPressed(5) even when sessionState is already 18. Either way
            // counts as confirming, and sessionState 19 alone counts as declining.
            GameState.recordSaved = GameState.sessionState == 18 | GameState.isKeyJustPressed(5);
            SolitaireGame2.close(true, true);
        }
    }

    /**
     * Stops all sounds and clears the id of the current sound (soundVolume).
     */
    public static void clearPendingInput()
    {
        Sprite.stopAll();
        GameState.soundVolume = -1;
    }

    public static final int getRank(int cardValue)
    {
        // Rank is the low four bits, 0 for the ace up to 12 for the king, as the ace and king
        // checks in this class use it. -1, which means no card, stays -1 instead of giving 15.
        if (cardValue == -1) return -1;
        return (cardValue) & 0xF;
    }

    /**
     * Case 2 is worth target * 1000 minus factor points for each started 10 units above the base.
     * Example: target 3, levelTotal 250, base 100, factor 2 gives 3000 - 15 * 2 = 2970. The
     * division is integer, so the 10-unit step is always rounded down.
     */
    public static void computeReward()
    {
        switch (GameState.previousScreen)
        {
            case 2 :
                GameState.dayStep = GameState.endOfArea[GameState.previousScreen][GameState.applyCondition] * 1000 - (GameState.levelTotal - GameState.endOfArea[GameState.previousScreen][GameState.difficulty]) / 10 * GameState.endOfArea[GameState.previousScreen][GameState.levelThree];
                break;
            default :
                // A target of 0 pays out the raw levelTotal, and any other target pays the
                // distance to it. Example: target 10, value 4, level 2 with the multiplier column
                // set, factor 5: (10 - 4) * (2 + 1) * 5 = 90.
                GameState.dayStep = GameState.endOfArea[GameState.previousScreen][GameState.applyCondition] == 0 ? GameState.levelTotal : (GameState.endOfArea[GameState.previousScreen][GameState.applyCondition] - GameState.levelTotal);
                GameState.dayStep *= GameState.endOfArea[GameState.previousScreen][GameState.levelFour] == 0 ? 1 : ((short) GameState.redoData[GameState.previousScreen] + 1);
                GameState.dayStep *= GameState.endOfArea[GameState.previousScreen][GameState.levelThree];
                break;
        }

        GameState.boxHeight = GameState.randomRange(2, 4);
        new StringBuffer().append("_m_nDayBetReward: ").append(GameState.dayStep).append("\n");
    }

    /**
     * Rebuilds the touch rectangles of the two soft keys from elements 10 and 11 of layout 4. A key
     * whose icon (boxX left, boxWidth right) is -1 keeps an empty rectangle, and so do both while
     * the soft-key icons are hidden.
     */
    public static final void initSoftKeys()
    {
        GameState.leftKeyRect = new short[4];
        GameState.rightKeyRect = new short[4];
        if (GameState.showMoves)
        {
            if (GameState.boxX != -1)
            {
                GameState.loadFrame(4, 10);
                ScreenRenderer.putQuad(GameState.leftKeyRect, 0, GameState.drawX, GameState.drawY, GameState.drawW, GameState.drawH);
            }
            if (GameState.boxWidth != -1)
            {
                GameState.loadFrame(4, 11);
                ScreenRenderer.putQuad(GameState.rightKeyRect, 0, GameState.drawX, GameState.drawY, GameState.drawW, GameState.drawH);
            }
        }
    }

    public static final void setItemEnabled(int menuIndex, boolean isEnabled)
    {
        // A non-null buffer must hold at least one character, as charAt(0) is read before any
        // change.
        if (GameState.lineBuffers[menuIndex] == null) return;

        int offsetAction = 0;

        // a leading '!' marks a disabled item
        if (isEnabled)
        {
            if (GameState.lineBuffers[menuIndex].charAt(0) == '!')
            {
                GameState.lineBuffers[menuIndex].deleteCharAt(0);
                offsetAction = -1;
            }
        }
        else
        {
            if (GameState.lineBuffers[menuIndex].charAt(0) != '!')
            {
                GameState.lineBuffers[menuIndex].insert(0, '!');
                offsetAction = 1;
            }
        }

        // menuY changes by 14 only when the mark was really added or removed. Calling this
        // twice with the same value changes nothing.
        if (offsetAction == 0) return;

        if (offsetAction == 1)
            GameState.menuY += 14;
        else GameState.menuY -= 14;
    }

    public static void flipTopCard(short[] stack)
    {
        // Only the top card is turned face up. An empty stack, where countCards gives 0, is left
        // alone.
        int topCardIndex = GameHelper.countCards(stack) - 1;
        if (topCardIndex >= 0)
        {
            stack[topCardIndex] = GameState.setFaceUp(stack[topCardIndex], true);
        }
    }

    public static boolean loadSave(int saveType, boolean lightweightLoad)
    {
        // saveType 0 and 1 pick their own records, and any other value picks the third one. The
        // same choice names the record that is deleted at the end.
        String saveName = saveType == 0 ? "pso3wtsg" : (saveType == 1 ? "pso3fpsg" : "pso3fqply");
        byte saveData[] = GameState.loadRecord(saveName);

        // A missing or empty record returns false and leaves GameState untouched.
        if (saveData == null || saveData.length == 0) return false;

        // Every value comes from this one buffer in a fixed order, so the order of the reads below
        // is the record's format. Moving, adding or dropping one read shifts every field after it.
        ScreenRenderer.setReadBuffer(saveData, 0);

        GameState.cursor = ScreenRenderer.readByte();
        GameState.iconX = ScreenRenderer.readByte();
        // The record stores whole seconds, and elapsedMillis is kept in milliseconds.
        GameState.elapsedMillis = ScreenRenderer.readInt() * 1000;
        GameState.selectedLevel = ScreenRenderer.readByte();

        // A stored level of -1 is read as level 0.
        if (GameState.selectedLevel == -1)
            GameState.selectedLevel = 0;

        GameState.selectY = ScreenRenderer.readByte();
        GameState.soundState = ScreenRenderer.readByte();
        GameState.roundTick = ScreenRenderer.readShort();
        GameState.tutorialActive = GameHelper.readBoolean();
        GameState.bonusTotal = ScreenRenderer.readShort();
        GameState.roundCount = ScreenRenderer.readByte();
        GameState.betCount = ScreenRenderer.readByte();
        GameState.betTotal = ScreenRenderer.readInt();
        GameState.arrowRight = ScreenRenderer.readInt();
        GameState.winnings = ScreenRenderer.readInt();

        if (saveType == 0) GameState.loadChallenge();
        // A lightweight load returns here, before the delete at the end, so the record stays for a
        // later full load.
        if (lightweightLoad) return true;

        GameState.screenReady = GameHelper.readBoolean();
        GameState.autoPlay = GameHelper.readBoolean();
        GameState.layoutWidth = ScreenRenderer.readInt();
        GameState.drawCount = ScreenRenderer.readByte();
        GameState.boardState = SolitaireGame2.readShortArray();
        GameState.shuffleKeys = SolitaireGame2.readShortArray();
        GameState.columnHeights = SolitaireGame2.readShortArray();
        GameState.boardCopy = GameHelper.readCardGrid();
        GameState.board = GameHelper.readCardGrid();
        GameState.dealtRows = GameHelper.readCardGrid();

        GameState.currentScreen = ScreenRenderer.readShort();
        GameState.focusCol = ScreenRenderer.readShort();
        GameState.transitionTimer = ScreenRenderer.readShort();

        GameState.shortTable = SolitaireGame2.readShortArray();
        GameState.pageShorts = SolitaireGame2.readShortArray();
        GameState.cardFaces = SolitaireGame2.readShortArray();
        GameState.flagMap = SolitaireGame2.readShortArray();
        GameState.cardBacks = SolitaireGame2.readShortArray();
        GameState.spawnY = SolitaireGame2.readShortArray();
        GameState.cardShapes = SolitaireGame2.readShortArray();
        GameState.curX = SolitaireGame2.readShortArray();
        GameState.curY = SolitaireGame2.readShortArray();
        GameState.cardOrder = SolitaireGame2.readShortArray();
        GameState.pageShorts = SolitaireGame2.readShortArray();

        GameState.iconData = GameHelper.readBytes();
        GameState.cellFlags = ScreenRenderer.readBoolArray();
        GameState.flags = ScreenRenderer.readBoolArray();

        GameState.levelCount = ScreenRenderer.readShort();
        GameState.rowIndex = ScreenRenderer.readShort();
        GameState.foundSlot = ScreenRenderer.readShort();
        GameState.saveSlot = ScreenRenderer.readShort();
        GameState.dialogX = ScreenRenderer.readShort();
        GameState.bonusBase = ScreenRenderer.readByte();

        GameState.fromPile = ScreenRenderer.readShort();
        GameState.toPile = ScreenRenderer.readShort();
        GameState.lastPile = ScreenRenderer.readShort();
        GameState.targetPile = ScreenRenderer.readShort();
        GameState.boxLeft = ScreenRenderer.readShort();

        GameState.lastX = ScreenRenderer.readShort();
        GameState.lastY = ScreenRenderer.readShort();
        GameState.currentLevel = ScreenRenderer.readShort();
        GameState.selectedOffset = ScreenRenderer.readShort();
        GameState.pathCells = GameHelper.readBytes();
        GameState.frameY = SolitaireGame2.readShortArray();
        GameState.lastMove = ScreenRenderer.readShort();

        GameState.cardsFaceUp = GameHelper.readBoolean();
        GameState.dealPending = GameHelper.readBoolean();
        GameState.rawCount = ScreenRenderer.readByte();
        GameState.cardCount = ScreenRenderer.readByte();

        GameState.hasWon = GameHelper.readBoolean();
        GameState.hasLost = GameHelper.readBoolean();
        GameState.lastSelected = ScreenRenderer.readByte();
        GameState.menuState = ScreenRenderer.readShort();
        GameState.turnOwner = ScreenRenderer.readByte();
        GameState.autoFinish = GameHelper.readBoolean();
        GameState.undoData = GameHelper.readBytes();
        GameState.captureCount = ScreenRenderer.readByte();
        GameState.aiDelay = ScreenRenderer.readInt();
        GameState.aiWeights = GameState.readBlocks();
        GameState.needsRefresh = GameHelper.readBoolean();

        // Widgets 9 and 10 have their animation set again with the saved id and frame when the id
        // is above 0.
        byte animId_1 = ScreenRenderer.readByte();
        byte animId_2 = ScreenRenderer.readByte();
        byte animFrame_1 = ScreenRenderer.readByte();
        byte animFrame_2 = ScreenRenderer.readByte();

        if (animId_1 > 0) GameState.widgets[9].setAnimation(animFrame_1, animId_1, true);
        if (animId_2 > 0) GameState.widgets[10].setAnimation(animFrame_2, animId_2, true);
        // Mode 16 also restores its extra state through loadState.
        if (GameState.cursor == 16) GameState.loadState();

        if (!lightweightLoad)
            ScreenRenderer.deleteRecord(saveType == 0 ? "pso3wtsg" : (saveType == 1 ? "pso3fpsg" : "pso3fqply"));
        return true;
    }

    /**
     * Moves the viewed month in the calendar page mode.
     *
     * @param changeMonth -1 or +1 to change the month
     */
    private static void changeDay(int changeMonth)
    {
        GameState.calendarCol += changeMonth;
        // Stepping before month 0 wraps to month 11 of the year before, and stepping past 11 wraps
        // to month 0 of the next year. The year is set in the calendar before setMonth reads
        // focusRow for its leap-year test.
        if (GameState.calendarCol < 0)
        {
            GameState.calendarCol = 11;
            --GameState.focusRow;
            GameState.calendar.set(Calendar.YEAR, GameState.focusRow);
        }
        else if (GameState.calendarCol > 11)
        {
            GameState.calendarCol = 0;
            ++GameState.focusRow;
            GameState.calendar.set(Calendar.YEAR, GameState.focusRow);
        }

        setMonth(GameState.calendarCol);
        GameHelper.showDiaryPage();
    }

    /**
     * Bit 8 of cursorY drives a two-stage confirmation. The first press sets fireKeyDown.
     * Once showHelp is set, the next press opens the screen, and musicPlaying keeps it from
     * opening twice.
     */
    public static final void handleSoftKeys()
    {
        if ((GameState.cursorY & 8) != 0)
        {
            if (GameState.isSlotFree(GameState.boardIndex))
            {
                if (!GameState.fireKeyDown && !GameState.showHelp)
                {
                    GameState.fireKeyDown = true;
                }
                else if (GameState.showHelp && !GameState.musicPlaying)
                {
                    GameState.musicPlaying = true;
                    GameState.setPage(GameState.boardIndex);
                }
            }
            else GameState.runScript(GameState.boardIndex);
        }
    }

    public static final void sendEnterKey()
    {
        // updateKlondike and mode 10 call this before each automatic foundation move, so those
        // moves are marked in the move history with -128.
        SolitaireGame2.recordEvent(-128);
    }

    /**
     * Opens the message page for queue slot queueSize. It wraps the text to the width of element 2
     * of layout 24, resets scrolling, sets the arrows and soft keys from the slot's flags, and
     * sends event 17 unless the key code rules below prevent it.
     */
    public static final void showPage()
    {
        GameState.setVisible(24, 1, false);
        GameState.loadFrame(24, 2);
        int wrapWidth;
        GameState.drawW = wrapWidth = GameState.drawW;
        short[] lines = GameState.sprites[GameState.headerId].wrapText(GameState.queueText[GameState.queueSize], wrapWidth, false);
        // wrapText returns the line count in slot 0. More than four lines shows element 3,
        // matching the four-line scroll step of loadLevelCards.
        GameState.pageLineCount = lines[0];
        GameState.pageScroll = 0;
        GameState.headerX = 0;
        GameState.headerY = 4;
        GameState.playFrame(24, 2);
        GameState.setVisible(24, 4, false);

        if (lines[0] > 4)
        {
            GameState.setVisible(24, 3, true);
        }

        GameState.setText(24, 2, GameState.queueText[GameState.queueSize], 0);
        GameState.clearScript(24);
        GameState.cursorY = 0;
        // cursorVisible takes the noRepeat value the caller left, and noRepeat is then cleared for
        // the page.
        GameState.cursorVisible = GameState.noRepeat;
        GameState.noRepeat = false;

        if (GameState.queueX != -1)
        {
            drawScreen(GameState.queueX);
            SolitaireGame2.addFlag(16);
        }

        if (GameState.pressed[GameState.queueSize])
        {
            GameState.setVisible(24, 5, false);
        }
        else GameState.setVisible(24, 5, true);

        int disabledOptions;
        if (GameState.keyCode != 38 && GameState.keyCode != 33)
            disabledOptions = GameState.pressed[GameState.queueSize] ? 4 : -1;
        else
            disabledOptions = 8;

        SolitaireGame2.setScrollTargets(true, GameState.queueBlocking[GameState.queueSize] ? 6 : 0, disabledOptions);
        SolitaireGame2.showBanner(GameState.enabled[GameState.queueSize]);

        // Event 17 is not sent for keyCode 27, for keyCode 32 in a tutorial, or for keyCode 38 on
        // the last tutorial entry.
        if (GameState.keyCode != 27 && (GameState.keyCode != 32 || !GameState.entryChanged)
                && (GameState.keyCode != 38 || GameState.entryIndex + GameState.entryOffset < GameState.entries.length - 1))
        {
            GameState.send(17, 1);
        }
    }

    /**
     * Scrolls the mode list. Keys 3 and 4 step cursor through modes 0 to 17, wrapping and skipping
     * entries in LayoutConstants.skippedEntries. Keys 1 and 2 scroll the visible rows, keeping
     * scrollPos between 13 and 19.
     */
    public static void updateMonthView()
    {
        GameState.notifyOwner(15, GameState.animTick);
        GameState.topScrollbar.update(GameState.animTick);
        GameState.bottomScrollbar.update(GameState.animTick);
        GameState.hudTop.update(GameState.animTick);
        GameState.bottomPanel.update(GameState.animTick);

        if (GameState.sessionState == 19)
        {
            ScreenRenderer.switchScreen(54, true, true);
            return;
        }

        if (GameState.isKeyJustPressed(3))
        {
            // skip locked modes
            while (GameHelper.containsValue(GameState.cursor - 1, LayoutConstants.skippedEntries))
                --GameState.cursor;
            --GameState.cursor;
            // Wrapping happens after the skip, so the value wrapped to, 17 or 0, is not checked
            // against the skip list.
            if (GameState.cursor < 0) GameState.cursor = 17;
            if (GameState.cursor <= 17) GameState.redrawPageList();
            GameState.send(9, 1);
        }
        else if (GameState.isKeyJustPressed(4))
        {
            while (GameHelper.containsValue(GameState.cursor + 1, LayoutConstants.skippedEntries))
                ++GameState.cursor;
            ++GameState.cursor;
            if (GameState.cursor > 17) GameState.cursor = 0;
            if (GameState.cursor <= 17) GameState.redrawPageList();
            GameState.send(9, 1);
        }
        else if (GameState.isKeyJustPressed(1))
        {
            if (GameState.scrollPos > 13)
            {
                --GameState.scrollPos;
                GameState.refreshSlots();
                GameState.moveLayer(15, 13, 9, 0, GameState.rowHeight);
                GameState.moveLayer(15, 4, 9, 0, GameState.rowHeight);
                GameState.send(9, 1);
                drawScreen(25);
            }
        }
        else if (GameState.isKeyJustPressed(2))
        {
            // Example: scrollPos 18 may still go to 19, since 21 < 22, but 19 stops, since 22 is
            // not below 22.
            if (GameState.scrollPos + 3 < 22)
            {
                ++GameState.scrollPos;
                GameState.refreshSlots();
                GameState.moveLayer(15, 13, 9, 0, -GameState.rowHeight);
                GameState.moveLayer(15, 4, 9, 0, -GameState.rowHeight);
                GameState.send(9, 1);
                drawScreen(25);
            }
        }
    }

    public static final void setOptionsTimer(int key, int timeoutSec)
    {
        // Stores timeoutSec in flagBytes at offset key through writeIntLE.
        GameState.writeIntLE(GameState.flagBytes, key, timeoutSec);
    }

    /**
     * Runs one frame of Klondike. State 64 takes input, runs queued commands and chains automatic
     * foundation moves. The numbered states after it animate one move each and then return to 64,
     * or end the game through selectNextScreen.
     */
    private static void updateKlondike()
    {
        short topCard = -1;

        if (GameState.currentItem < 7)
        {
            topCard = GameState.peek(GameState.board[GameState.currentItem]);
        }
        else if (GameState.currentItem == 11)
        {
            topCard = -1;
        }
        else if (GameState.currentItem == 12)
        {
            topCard = GameState.peek(GameState.shuffleKeys);
        }
        else if (GameState.currentItem >= 7 && GameState.currentItem <= 10)
        {
            topCard = GameState.peek(GameState.dealtRows[GameState.currentItem - 7]);
        }

        // The hover banner is hidden whenever the card under the cursor changes or there is no
        // card, and hoverCard remembers the new card.
        if (topCard == -1 || topCard != GameState.hoverCard)
        {
            GameState.hideBanner(false);
            GameState.hoverCard = topCard;
        }

        switch (GameState.currentScreen)
        {
            case 62 :
            case 63 :
                GameHelper.updateState();
                break;

            case 64 :
            {
                // cursor: 0-6 stacks, 7-10 foundations, 11 stock, 12 waste
                if (SolitaireGame2.tryAutoMove(3, 3))
                {
                    if (GameState.currentItem < 7)
                    {
                        if (GameState.currentItem == 0) GameState.currentItem = 6;
                        else --GameState.currentItem;

                        // Empty piles are skipped unless the held card is a king. The search
                        // stops after one round of the piles.
                        for (int tries = 0; tries < 6 && GameState.board[GameState.currentItem][0] == -1 && getRank(SolitaireGame2.peekCardStack()) != 12; ++tries)
                        {
                            if (GameState.currentItem == 0) GameState.currentItem = 6;
                            else --GameState.currentItem;
                        }
                    }
                    else if (GameState.currentItem >= 7 && GameState.currentItem <= 10)
                    {
                        // Moving back among foundations steps to the previous non-empty one. Past
                        // foundation 7 it goes to the waste when the waste has cards, and to the
                        // stock otherwise.
                        if (GameState.currentItem != 7)
                        {
                            --GameState.currentItem;
                            while (true)
                            {
                                if (GameState.dealtRows[GameState.currentItem - 7][0] != -1) break;

                                if (GameState.currentItem == 7)
                                {
                                    if (GameState.shuffleKeys[0] != -1)
                                    {
                                        GameState.currentItem = 12;
                                        break;
                                    }
                                    GameState.currentItem = 11;
                                    break;
                                }

                                --GameState.currentItem;
                            }
                        }
                        else if (GameState.shuffleKeys[0] != -1)
                        {
                            GameState.currentItem = 12;
                        }
                        else GameState.currentItem = 11;
                    }
                    else if (GameState.currentItem == 12)
                    {
                        --GameState.currentItem;
                    }
                }
                else if (SolitaireGame2.tryAutoMove(4, 3))
                {
                    if (GameState.currentItem < 7)
                    {
                        if (GameState.currentItem == 6) GameState.currentItem = 0;
                        else ++GameState.currentItem;

                        for (int tries = 0; tries < 6 && GameState.board[GameState.currentItem][0] == -1 && getRank(SolitaireGame2.peekCardStack()) != 12; ++tries)
                        {
                            if (GameState.currentItem == 6) GameState.currentItem = 0;
                            else ++GameState.currentItem;
                        }
                    }
                    else if (GameState.currentItem >= 7 && GameState.currentItem < 10)
                    {
                        // Moving forward picks the next non-empty foundation. If there is none,
                        // the cursor goes back to where it was.
                        int position = ++GameState.currentItem;
                        boolean found = false;
                        for (; position - 7 < GameState.dealtRows.length; ++position)
                        {
                            if (GameState.dealtRows[position - 7][0] != -1)
                            {
                                found = true;
                                GameState.currentItem = position;
                                break;
                            }
                        }

                        if (!found) --GameState.currentItem;
                    }
                    else if (GameState.currentItem == 11)
                    {
                        if (GameState.shuffleKeys[0] != -1)
                        {
                            ++GameState.currentItem;
                        }
                        else
                        {
                            int suit;
                            // From the stock the cursor lands on the first non-empty foundation,
                            // or on 7 + 4 = 11, the stock itself, when all four are empty.
                            for (suit = 0; suit < GameState.dealtRows.length && GameState.dealtRows[suit][0] == -1; ++suit) {}
                            GameState.currentItem = suit + 7;
                        }
                    }
                    else if (GameState.currentItem == 12)
                    {
                        // When GameHelper.tryAutoMove() holds, the cursor goes to the foundation
                        // of the waste top's suit.
                        if (GameState.shuffleKeys[0] != -1 && GameHelper.tryAutoMove())
                        {
                            GameState.currentItem = SolitaireGame2.getSuit(GameState.peek(GameState.shuffleKeys)) + 7;
                        }
                        else
                        {
                            int suit;
                            for (suit = 0; suit < GameState.dealtRows.length && GameState.dealtRows[suit][0] == -1; ++suit) {}
                            GameState.currentItem = suit + 7;
                        }
                    }
                }
                else if (SolitaireGame2.tryAutoMove(1, 3))
                {
                    if (GameState.currentItem < 7)
                    {
                        // Stepping left from a board pile goes to the stock when nothing is
                        // selected. With a single held card (lastMove 1) it goes to that card's
                        // foundation, or to the waste when the selection came from it.
                        if (GameState.currentLevel == -1)
                        {
                            GameState.currentItem = 11;
                        }
                        else if (GameState.lastMove == 1)
                        {
                            if (GameState.currentLevel == 12) GameState.currentItem = 12;
                            else GameState.currentItem = SolitaireGame2.getSuit(GameState.peek(GameState.board[GameState.currentLevel])) + 7;
                        }
                    }
                }
                else if (SolitaireGame2.tryAutoMove(2, 3))
                {
                    if (GameState.currentItem >= 7)
                    {
                        GameState.currentItem = 0;
                        for (int tries = 0; tries < 6 && GameState.board[GameState.currentItem][0] == -1 && getRank(SolitaireGame2.peekCardStack()) != 12; ++tries)
                        {
                            if (GameState.currentItem == 6) GameState.currentItem = 0;
                            else ++GameState.currentItem;
                        }
                    }
                }
                else if (SolitaireGame2.tryAutoMove(5, 3))
                {
                    GameState.lastHitId = GameState.currentItem;
                    GameState.skipMenuDraw = true;
                }
                else
                {
                    // gridReady redraws the source and target when they are board piles below 7.
                    if (processMoveCommand())
                    {
                        if (GameState.gridReady)
                        {
                            if (GameState.rowGap < 7)
                            {
                                GameHelper.setDrawRect(56, 0, GameState.rowGap, 4);
                            }

                            if (GameState.colSpan < 7)
                            {
                                GameHelper.setDrawRect(56, 0, GameState.colSpan, 4);
                            }
                        }
                        return;
                    }

                    // Tutorial step 1 outside the script clears the selection before the turn is
                    // used.
                    if (!GameState.entryChanged && GameHelper.isTutorialStep(1))
                    {
                        SolitaireGame2.clearSelection();
                        SolitaireGame2.tryConsumeTurn(false);
                        return;
                    }

                    if (GameHelper.isTutorialStep(2) && isDelayPassed())
                    {
                        // && stops at a failed search, so a credit is used only when findMove
                        // found a move.
                        if (findMove() && GameHelper.tryConsumeCredit())
                        {
                            GameHelper.beginPause();
                            return;
                        }

                        GameState.showFailure();
                        return;
                    }
                }

                // cardsFaceUp doubles as the request for the automatic foundation search.
                // drawStacks and the landing states set it, and it is cleared once a search finds
                // nothing.
                if (GameState.cardsFaceUp)
                {
                    // look for a card that can go to its foundation on its own
                    boolean found;
                    autoSearch:
                    {
                        // Flag byte 3 equal to 1 turns the automatic moves off.
                        if (GameState.flagBytes[3] != 1)
                        {
                            for (int stackIndex = 0; stackIndex < 7; ++stackIndex)
                            {
                                if (GameState.board[stackIndex][0] != -1)
                                {
                                    int cardIndex = GameHelper.countCards(GameState.board[stackIndex]) - 1;
                                    short card = GameState.board[stackIndex][cardIndex];

                                    // A candidate is a top card without the 0x40 bit that
                                    // isValidMove allows onto its suit's foundation and that no
                                    // lower card of the other colour group might still need,
                                    // according to isNeededOnTableau.
                                    if ((card >>> 6 & 1) == 0 && GameHelper.isValidMove(SolitaireGame2.getSuit(card), card) && !isNeededOnTableau(card))
                                    {
                                        GameState.levelCount = (GameState.foundSlot = SolitaireGame2.getSuit(card)) + 7;
                                        GameState.currentLevel = stackIndex;
                                        // The copy in frameY carries the 0x40 marker, and the
                                        // card on the pile is flagged with bit 0x100. Both
                                        // copies are marked, so neither the pile scan nor the drag
                                        // code starts a second move for it.
                                        GameState.frameY[0] = (short) (card | 0x40);
                                        GameState.board[stackIndex][cardIndex] = (short) (card | 0x100);
                                        GameState.lastMove = 1;
                                        GameState.afterTransition = 71;
                                        found = true;
                                        break autoSearch;
                                    }
                                }
                            }

                            // Board piles are tried before the waste, so the waste card moves only
                            // when no board top qualifies.
                            if (GameState.shuffleKeys[0] != -1)
                            {
                                int cardIndex = GameHelper.countCards(GameState.shuffleKeys) - 1;
                                short card = GameState.shuffleKeys[cardIndex];

                                if ((card >>> 6 & 1) == 0 && GameHelper.isValidMove(SolitaireGame2.getSuit(card), card) && !isNeededOnTableau(card))
                                {
                                    GameState.levelCount = (GameState.foundSlot = SolitaireGame2.getSuit(card)) + 7;
                                    GameState.currentLevel = 12;
                                    // A waste card continues in state 84 and a board card in state
                                    // 71; afterTransition keeps which one for the chain.
                                    GameState.afterTransition = 84;
                                    GameState.shuffleKeys[cardIndex] = (short) (card | 0x100);
                                    found = true;
                                }
                                else found = false;
                            }
                            else found = false;
                        }
                        else found = false;
                    }

                    if (found)
                    {
                        SolitaireGame2.recordEvent(-128);

                        if (GameState.cursorX == 0)
                        {
                            GameHelper.setCooldown(15, 1000L);
                            GameState.sendForced(0, 1, true);
                            GameState.focusCol = 94;
                        }
                        else GameState.focusCol = GameState.afterTransition;

                        ++GameState.cursorX;
                        return;
                    }

                    GameState.cardsFaceUp = false;
                    GameState.cursorX = 0;
                }

                GameState.noRepeat = true;

                touchHandling:
                {
                    // lastMove is the number of cards in the current selection, taken from the top
                    // of pile currentLevel, and frameY holds those cards. A drag starts only when
                    // nothing is lifted yet (lastY is -1).
                    if (GameState.isPointerDrag() && GameState.lastHitId != -1 && GameState.lastY == -1)
                    {
                        GameState.hintShown = false;

                        if (GameState.lastHitId < 7)
                        {
                            GameState.lastY = GameState.lastHitId;

                            if (GameState.board[GameState.lastY][0] == -1)
                            {
                                ScreenRenderer.drawCell(GameState.lastY, 56, GameState.lastY);
                                GameState.lastY = -1;
                            }
                            else
                            {
                                // With no selection, one card is popped. Dragging the pile that is
                                // already selected takes the whole selected run through
                                // clearLastMove. Dragging another pile starts a new one-card
                                // selection there.
                                if (GameState.lastMove == 0)
                                {
                                    GameState.lastY = GameState.currentLevel = GameState.lastHitId;
                                    GameState.frameY[0] = GameHelper.popCard(GameState.board[GameState.lastHitId]);
                                    GameState.lastMove = 1;
                                    GameState.lastX = GameState.frameY[0];
                                }
                                else if (GameState.currentLevel == GameState.lastHitId)
                                {
                                    new StringBuffer().append("take this cards (from stack #").append(GameState.currentLevel).append(")");
                                    GameState.lastX = ScreenRenderer.clearLastMove();
                                }
                                else
                                {
                                    GameState.lastMove = 0;
                                    GameState.lastY = GameState.currentLevel = GameState.lastHitId;
                                    GameState.frameY[GameState.lastMove++] = GameHelper.popCard(GameState.board[GameState.lastHitId]);
                                    GameState.lastX = GameState.frameY[0];
                                }

                                GameState.send(3, 1);
                            }
                        }
                        else if (GameState.lastHitId >= 7 && GameState.lastHitId <= 10)
                        {
                            GameState.lastY = GameState.lastHitId;
                            int suit = GameState.lastHitId - 7;

                            if (GameState.dealtRows[suit][0] != -1)
                            {
                                // Taking a card off a foundation lowers soundState, so the count
                                // stays equal to the cards lying on foundations.
                                GameState.lastX = GameHelper.popCard(GameState.dealtRows[suit]);
                                GameState.frameY[0] = (short) GameState.lastX;
                                GameState.lastMove = 1;
                                GameState.foundSlot = suit;
                                GameState.lastY = GameState.currentLevel = GameState.lastHitId;
                                GameState.comboCount = -1;
                                --GameState.soundState;
                                GameState.send(3, 1);
                            }
                            else
                            {
                                GameState.lastY = -1;
                                ScreenRenderer.drawCell(GameState.lastHitId, 56, GameState.lastHitId);
                            }
                        }
                        else if (GameState.lastHitId == 12)
                        {
                            if (GameState.shuffleKeys[0] != -1)
                            {
                                GameState.currentLevel = GameState.lastY = GameState.lastHitId;
                                GameState.lastMove = 0;
                                GameState.lastX = GameState.frameY[GameState.lastMove++] = GameHelper.popCard(GameState.shuffleKeys);
                                GameState.wasteSelected = false;
                                GameState.send(3, 1);
                            }
                            else
                            {
                                GameState.lastY = -1;
                                ScreenRenderer.drawCell(GameState.lastHitId, 56, GameState.lastHitId);
                            }
                        }
                        else
                        {
                            GameState.lastY = -1;
                            ScreenRenderer.drawCell(GameState.lastHitId, 56, GameState.lastHitId);
                        }
                    }
                    else if (GameState.isAreaActive() && GameState.lastY != -1)
                    {
                        GameState.noRepeat = false;
                        int freeStack = findFreeStack();
                        new StringBuffer().append("add card to stack #").append(freeStack);

                        if (freeStack == -1)
                        {
                            selectEndState();
                        }
                        else if (freeStack < 7)
                        {
                            if (isPlayable(GameState.peek(GameState.board[freeStack]), SolitaireGame2.peekCardStack()))
                            {
                                GameHelper.onCardPlaced(-1, -1);
                                GameState.rowIndex = freeStack;
                                int movedCount = GameState.lastMove;

                                // The command code follows the source: -126 for a board pile, -113
                                // with base 7 for a foundation, and -112 with base 12 for the
                                // waste. movedCount is lastMove, the length of the run.
                                if (GameState.currentLevel < 7)
                                {
                                    ScreenRenderer.drawSprite(-126, GameState.rowIndex, 0, GameState.currentLevel, movedCount, false);
                                }
                                else if (GameState.currentLevel >= 7 && GameState.currentLevel <= 10)
                                {
                                    GameState.sendCommand(-113, GameState.rowIndex, 0, GameState.currentLevel - 7, 7, movedCount, false);
                                }
                                else if (GameState.currentLevel == 12)
                                {
                                    GameState.sendCommand(-112, GameState.rowIndex, 0, GameState.currentLevel - 12, 12, movedCount, false);
                                }

                                SolitaireGame2.moveStackToColumn();
                                GameState.send(2, 1);
                                drawStacks(GameState.currentLevel, freeStack);

                                // Leaving a board pile may uncover a card. When selectCell2(0)
                                // holds, state 87 turns it over; otherwise the selection is
                                // cleared.
                                if (GameState.currentLevel < 7 && GameState.selectCell2(0))
                                {
                                    GameState.focusCol = 87;
                                }
                                else SolitaireGame2.clearSelection();
                            }
                            else selectEndState();
                        }
                        else if (freeStack >= 7 && freeStack <= 10)
                        {
                            int suit = freeStack - 7;

                            if (GameState.lastMove == 1 && GameHelper.isValidMove(suit, GameState.lastX))
                            {
                                GameState.push(GameState.dealtRows[suit], (short) (GameState.lastX | 0x40));

                                if (GameState.currentLevel < 7)
                                {
                                    ScreenRenderer.drawSprite(-124, suit, 7, GameState.currentLevel, -1, false);
                                }
                                else if (GameState.currentLevel == 12)
                                {
                                    GameState.sendCommand(-114, suit, 7, GameState.currentLevel - 12, 12, -1, false);
                                }

                                drawStacks(GameState.currentLevel, freeStack);
                                ++GameState.soundState;
                                GameState.autoEnabled = true;
                                GameHelper.onCardPlaced(3, GameState.lastX);

                                // The same uncover check follows a foundation drop from a board
                                // pile. From the waste, selectNextScreen decides between a win, a
                                // stuck game and further play.
                                if (GameState.currentLevel < 7 && GameState.selectCell2(0))
                                {
                                    GameState.focusCol = 87;
                                }
                                else
                                {
                                    selectNextScreen();
                                    SolitaireGame2.clearSelection();
                                }
                            }
                            else
                            {
                                GameHelper.setScreenNumber(4, false, false);
                                selectEndState();
                            }
                        }
                    }
                    else if (GameState.lastHitId != -1 && !GameState.isPointerDrag() && GameState.lastY == -1)
                    {
                        GameState.hintShown = false;

                        if (GameState.lastHitId < 7)
                        {
                            if (canAutoMoveTop(GameState.board[GameState.lastHitId]))
                            {
                                if (GameState.selectItem(GameState.lastHitId, true) || GameHelper.isDoubleTap(5))
                                {
                                    GameState.wasteSelected = false;
                                    GameState.currentLevel = GameState.lastHitId;
                                    GameState.lastMove = 0;
                                    GameState.levelCount = SolitaireGame2.getSuit(GameState.peek(GameState.board[GameState.lastHitId])) + 7;
                                    GameState.focusCol = 71;
                                    break touchHandling;
                                }
                            }

                            // The || GameState.lastHitId != -1 part is true here anyway, so the
                            // isSelectable result never blocks this selection.
                            if (GameState.currentLevel == -1 && (ScreenRenderer.isStackTapped(GameState.lastHitId, true) || GameState.lastHitId != -1))
                            {
                                GameState.currentLevel = GameState.lastHitId;
                                GameHelper.countRemaining();
                                GameState.wasteSelected = false;
                            }
                            else if (GameState.lastHitId == GameState.currentLevel && (ScreenRenderer.isStackTapped(GameState.lastHitId, true) || GameState.lastHitId != -1))
                            {
                                // Tapping the selected pile again tries to grow the selection by
                                // one card. nextIndex is the card just below the selected run.
                                // When that card takes the selected bottom card, countRemaining
                                // runs, or resetAimVars when pendingSave is set; otherwise a
                                // release or select clears the aim.
                                int nextIndex = GameHelper.countCards(GameState.board[GameState.currentLevel]) - 1 - GameState.lastMove;

                                if (nextIndex < 0)
                                {
                                    if (GameState.isKeyJustPressed(5))
                                    {
                                        ScreenRenderer.resetAimVars();
                                    }
                                }
                                else
                                {
                                    short nextCard = GameState.board[GameState.currentLevel][nextIndex];
                                    short selectedCard = SolitaireGame2.peekCardStack();

                                    if (nextIndex >= 0 && isPlayable(nextCard, selectedCard))
                                    {
                                        if (GameState.pendingSave)
                                        {
                                            ScreenRenderer.resetAimVars();
                                        }
                                        else GameHelper.countRemaining();
                                    }
                                    else if (GameState.isPointerUp() || GameState.isKeyJustPressed(5))
                                    {
                                        ScreenRenderer.resetAimVars();
                                    }
                                }
                            }
                            else if (GameState.lastHitId != GameState.currentLevel && (ScreenRenderer.isStackTapped(GameState.lastHitId, true) || GameState.lastHitId != -1))
                            {
                                if (GameState.currentLevel < 7)
                                {
                                    // Tapping another board pile moves the selection there through
                                    // state 83 when its top takes the selected card. A non-empty
                                    // pile that cannot take it becomes the new selection, and an
                                    // empty one changes nothing.
                                    short targetTop = GameState.peek(GameState.board[GameState.lastHitId]);

                                    if (isPlayable(targetTop, SolitaireGame2.peekCardStack()))
                                    {
                                        GameState.rowIndex = GameState.lastHitId;
                                        GameState.focusCol = 83;
                                    }
                                    else if (targetTop != -1)
                                    {
                                        GameState.lastMove = 0;
                                        GameState.currentLevel = GameState.lastHitId;
                                        GameHelper.countRemaining();
                                    }
                                }
                                else if (GameState.currentLevel >= 7 && GameState.currentLevel <= 10)
                                {
                                    boolean moved = false;
                                    short targetTop;

                                    // From a foundation, the single card in frameY[0] goes through
                                    // state 90 to an empty board pile, or to one whose top
                                    // canStack accepts it.
                                    if (GameState.frameY[0] != -1 && ((targetTop = GameState.peek(GameState.board[GameState.lastHitId])) == -1 || ScreenRenderer.canStack(targetTop, GameState.frameY[0])))
                                    {
                                        GameState.rowIndex = GameState.lastHitId;
                                        moved = true;
                                        GameState.comboCount = -1;
                                        GameState.focusCol = 90;
                                    }

                                    if (!moved)
                                    {
                                        GameState.currentLevel = GameState.lastHitId;
                                        GameState.comboCount = -1;
                                        GameState.lastMove = 0;
                                        GameHelper.countRemaining();
                                    }
                                }
                                else if (GameState.currentLevel == 12)
                                {
                                    short wasteTop = GameState.peek(GameState.shuffleKeys);
                                    short targetTop;

                                    // From the waste, an empty board pile takes only a king;
                                    // otherwise isPlayable decides, and state 78 moves the card.
                                    if ((targetTop = GameState.peek(GameState.board[GameState.lastHitId])) == -1 ? getRank(wasteTop) == 12 : isPlayable(targetTop, wasteTop))
                                    {
                                        GameHelper.onCardPlaced(-1, -1);
                                        GameState.rowIndex = GameState.lastHitId;
                                        GameState.focusCol = 78;
                                    }
                                    else
                                    {
                                        GameState.currentLevel = GameState.lastHitId;
                                        GameState.wasteSelected = false;
                                        GameState.lastMove = 0;
                                        GameHelper.countRemaining();
                                    }
                                }
                            }
                        }
                        else if (GameState.lastHitId == 12)
                        {
                            // A repeated or double tap on the waste while GameHelper.tryAutoMove()
                            // holds sends the waste card to its foundation through state 84.
                            // Otherwise the first tap selects the waste top as a one-card run, and
                            // wasteSelected stops a second tap from selecting it again.
                            if (GameHelper.tryAutoMove())
                            {
                                if (GameState.selectItem(GameState.lastHitId, true) || GameHelper.isDoubleTap(5))
                                {
                                    GameState.focusCol = 84;
                                    return;
                                }
                            }

                            if (GameState.shuffleKeys[0] != -1 && !GameState.wasteSelected)
                            {
                                GameState.currentLevel = GameState.lastHitId;
                                GameState.wasteSelected = true;
                                GameState.comboCount = -1;
                                GameState.frameY[0] = (short) GameState.peek(GameState.shuffleKeys);
                                GameState.lastMove = 1;
                            }
                        }
                        else if (GameState.lastHitId >= 7 && GameState.lastHitId <= 10)
                        {
                            int suit = GameState.lastHitId - 7;

                            // A foundation tap with nothing selected goes to selectCandidate. With
                            // a held single board card or the waste top that isValidMove allows,
                            // the card moves there (states 71 and 84). Anything else falls back to
                            // selectCandidate.
                            if (GameState.currentLevel == -1)
                            {
                                ScreenRenderer.selectCandidate(suit);
                            }
                            else if (GameState.currentLevel != -1)
                            {
                                if (GameState.currentLevel < 7)
                                {
                                    if (GameState.lastMove == 1 && GameHelper.isValidMove(suit, GameState.frameY[0]))
                                    {
                                        GameState.lastX = GameState.frameY[0];
                                        GameState.levelCount = GameState.lastHitId;
                                        GameState.foundSlot = suit;
                                        GameState.focusCol = 71;
                                    }
                                    else ScreenRenderer.selectCandidate(suit);
                                }
                                else if (GameState.currentLevel == 12)
                                {
                                    short wasteTop = GameState.peek(GameState.shuffleKeys);

                                    if (GameHelper.isValidMove(suit, wasteTop))
                                    {
                                        GameState.levelCount = (GameState.foundSlot = SolitaireGame2.getSuit(wasteTop)) + 7;
                                        GameState.currentLevel = 12;
                                        GameState.focusCol = 84;
                                    }
                                    else ScreenRenderer.selectCandidate(suit);
                                }
                                else if (GameHelper.tryAutoMove())
                                {
                                    GameState.focusCol = 84;
                                }
                                else ScreenRenderer.selectCandidate(suit);
                            }
                        }
                    }
                }

                // the stock was touched: deal the next card
                if (!GameState.hitTestFrame(GameState.hitAreas, 11) && (!GameState.isKeyJustPressed(5) || GameState.lastHitId != 11) || GameState.lastY != -1)
                {
                    break;
                }

                ++GameState.roundTick;
                GameState.bonusCount = 0;
                ScreenRenderer.drawCell(11, 56, 11);
                GameState.noRepeat = false;
                GameState.focusCol = 80;
                return;
            }

            // End of a flight onto a board pile. moveStackToColumn places the run. When
            // getRecentValue is 83, a board-to-board move, the source may have uncovered a card
            // for state 87.
            case 67 :
                GameState.noRepeat = false;

                if (GameState.stepCardTween(0))
                {
                    SolitaireGame2.moveStackToColumn();

                    if (GameState.needsRefresh)
                    {
                        GameState.needsRefresh = false;
                    }

                    GameState.send(2, 1);
                    GameHelper.setDrawRect(56, 0, GameState.rowIndex, 4);

                    if (GameHelper.getRecentValue() == 83)
                    {
                        GameHelper.onCardPlaced(-1, -1);

                        if (GameState.selectCell2(0))
                        {
                            GameState.focusCol = 87;
                            return;
                        }
                    }

                    SolitaireGame2.clearSelection();
                    GameState.cardsFaceUp = true;
                    selectNextScreen();
                    return;
                }
                break;

            // Pops the top of board pile currentLevel and flies it to foundation sprite
            // levelCount, which is 7 + suit. -124 is queued with a count of -1, so running that
            // command later lowers soundState by one, offsetting the increase in state 72.
            case 71 :
            {
                GameState.noRepeat = false;
                new StringBuffer().append("Source = ").append(GameState.currentLevel);
                new StringBuffer().append("Destanation = ").append(GameState.levelCount);

                GameState.lastX = GameHelper.popCard(GameState.board[GameState.currentLevel]);
                GameState.menuState = -1;
                GameState.foundSlot = GameState.levelCount - 7;

                ScreenRenderer.drawAtWithFlag(GameState.getSpriteX(GameState.currentLevel), GameState.getSpriteY(GameState.currentLevel), GameState.getSpriteX(GameState.levelCount), GameState.getSpriteY(GameState.levelCount), GameState.lastX, false);
                ScreenRenderer.drawSprite(-124, GameState.foundSlot, 7, GameState.currentLevel, -1, false);
                GameState.needsRefresh = true;
                GameState.focusCol = 72;
                return;
            }

            case 72 :
                GameState.noRepeat = false;

                if (GameState.stepCardTween(0))
                {
                    ScreenRenderer.drawCell(11, 56, 11);

                    new StringBuffer().append("Moving to suit finished. Source index = ").append(GameState.currentLevel);

                    // Cards on foundations carry bit 0x40, and the 0x100 mark from the
                    // auto-move search is removed.
                    GameState.push(GameState.dealtRows[GameState.foundSlot], (GameState.lastX | 0x40) & 0x2ff);

                    if (GameState.needsRefresh)
                    {
                        GameState.needsRefresh = false;
                    }

                    GameHelper.setScreenNumber(2, false, false);
                    ++GameState.soundState;
                    GameState.autoEnabled = true;

                    GameHelper.onCardPlaced(3, GameState.lastX);
                    GameState.lastX = -1;
                    GameState.lastMove = 0;
                    GameState.cardsFaceUp = true;

                    // A board source may have uncovered a card for state 87. Otherwise
                    // selectNextScreen decides between a win, a stuck game and further play.
                    if (GameState.currentLevel < 7)
                    {
                        GameHelper.setDrawRect(56, 0, GameState.currentLevel, 4);

                        if (GameState.selectCell2(0))
                        {
                            GameState.focusCol = 87;
                            return;
                        }
                    }

                    selectNextScreen();
                    SolitaireGame2.clearSelection();
                    return;
                }
                break;

            case 75 :
            {
                GameState.noRepeat = false;

                final int lastCardIndex = GameHelper.countCards(GameState.board[GameState.currentLevel]) - 1;
                final int cardOnDeckX = GameState.getSpriteX(GameState.currentLevel);
                final int cardOnDeckY = GameState.getSpriteY(GameState.currentLevel);

                int cardYOffset;

                GameHelper.setDrawRect(56, 0, GameState.currentLevel, 4);

                // The card returns one cardWidth below an open top card and half that below a
                // face-down one. On an empty pile it returns one pixel above the slot.
                if (lastCardIndex >= 0)
                {
                    // Example: a pile whose top card is open and a cardWidth of 12 put the
                    // returning card 12 pixels below the pile's sprite position; a face-down top
                    // puts it 6 pixels below.
                    cardYOffset = GameState.getSpriteY(GameState.currentLevel)
                            + (GameHelper.isFaceUp(GameState.board[GameState.currentLevel][lastCardIndex])
                            ? GameState.cardWidth
                            : (GameState.cardWidth >> 1));
                }
                else cardYOffset = GameState.getSpriteY(GameState.currentLevel) - 1;

                ScreenRenderer.drawAtWithFlag(cardOnDeckX, cardOnDeckY, GameState.getSpriteX(GameState.currentLevel), cardYOffset, GameState.lastX, false);
                GameState.lastX = -1;
                GameState.rowIndex = GameState.currentLevel;
                GameState.currentLevel = -1;
                GameState.focusCol = 67;
                return;
            }

            // After the stock-to-waste flight, the dealt card kept in frameY[0] is pushed onto the
            // waste.
            case 77 :
                GameState.noRepeat = false;

                if (GameState.stepCardTween(0))
                {
                    GameState.push(GameState.shuffleKeys, GameState.frameY[0]);
                    GameState.lastMove = 0;
                    GameState.cardsFaceUp = true;
                    ScreenRenderer.drawCell(11, 56, 11);
                    SolitaireGame2.clearSelection();
                    GameState.focusCol = 64;
                    return;
                }
                break;

            // Moves the waste top to board pile rowIndex: the flight starts at frame 12 of layout
            // 56 and lands one cardWidth lower on an occupied pile. -112 is queued with the pile
            // and slot 12.
            case 78 :
            {
                GameState.noRepeat = false;
                GameState.lastX = GameHelper.popCard(GameState.shuffleKeys);

                GameState.loadFrame(56, 12);
                ScreenRenderer.drawAtWithFlag(GameState.drawX, GameState.drawY, GameState.getSpriteX(GameState.rowIndex),
                        GameState.getSpriteY(GameState.rowIndex) + (GameState.board[GameState.rowIndex][0] == -1 ? 0 : GameState.cardWidth), GameState.lastX, false);
                ScreenRenderer.drawSprite(-112, GameState.rowIndex, 0, 12, 1, false);

                GameState.needsRefresh = true;
                GameState.focusCol = 67;
                GameState.wasteSelected = false;
                return;
            }

            case 79 : // return the card to its foundation
            {
                GameState.noRepeat = false;
                // Sends the held card back to its foundation: foundSlot is the slot minus 7, and
                // the foundation frame is drawn before the flight. State 72 then pushes the card
                // and counts it in soundState again, balancing the decrease made when it was
                // picked up.
                GameState.foundSlot = (GameState.levelCount = GameState.currentLevel) - 7;
                final int suitStackCardX = GameState.getSpriteX(GameState.currentLevel);
                final int suitStackCardY = GameState.getSpriteY(GameState.currentLevel);
                final int suitIndex = GameState.foundSlot;

                GameState.loadFrame(56, suitIndex + 7);
                GameState.drawSprite(suitIndex + 7, GameState.drawX, GameState.drawY, GameState.sprites[GameState.headerId].getFrameWidth(0), GameState.sprites[GameState.headerId].getFrameHeight(0));
                ScreenRenderer.drawAtWithFlag(suitStackCardX, suitStackCardY, GameState.getSpriteX(GameState.currentLevel), GameState.getSpriteY(GameState.currentLevel), GameState.lastX, false);
                GameState.focusCol = 72;
                return;
            }

            case 80 :
            {
                GameState.noRepeat = false;

                if (GameState.boardState[0] != -1)
                {
                    // deal the next stock card to the waste
                    GameState.frameY[0] = GameState.setFaceUp(GameHelper.popCard(GameState.boardState), true);
                    GameState.lastMove = 1;

                    final int stockX = GameState.getSpriteX(11);
                    final int stockY = GameState.getSpriteY(11);
                    final int wasteX = GameState.getSpriteX(12);
                    final int wasteY = GameState.getSpriteY(12);

                    GameState.send(4, 1);
                    ScreenRenderer.drawAtWithFlag(stockX, stockY, wasteX, wasteY, GameState.frameY[0], true);
                    GameState.lastSelected = 11;
                    ScreenRenderer.drawSprite(-121, 12, 0, 11, 1, true);
                    GameState.focusCol = 77;
                    return;
                }

                // the stock is empty: turn the waste over
                GameHelper.shuffleInto(GameState.boardState, GameState.shuffleKeys, false);
                SolitaireGame2.queueCardMove(-115);
                GameState.focusCol = 64;
                return;
            }

            case 83 :
            {
                GameState.noRepeat = false;
                // clearLastMove supplies the card drawn in flight. The landing point is one
                // cardWidth below an occupied target, and -126 is queued with lastMove cards.
                GameState.lastX = ScreenRenderer.clearLastMove();

                ScreenRenderer.drawAtWithFlag(GameState.getSpriteX(GameState.currentLevel), GameState.getSpriteY(GameState.currentLevel), GameState.getSpriteX(GameState.rowIndex),
                        GameState.getSpriteY(GameState.rowIndex) + (GameState.board[GameState.rowIndex][0] == -1 ? 0 : GameState.cardWidth), GameState.lastX, false);
                ScreenRenderer.drawSprite(-126, GameState.rowIndex, 0, GameState.currentLevel, GameState.lastMove, false);
                GameHelper.setDrawRect(56, 0, GameState.currentLevel, 4);
                GameState.needsRefresh = true;
                GameState.focusCol = 67;
                return;
            }

            case 84 :
            {
                GameState.noRepeat = false;

                // The mask 0x2ff drops the 0x100 mark that the automatic search sets. -114 is
                // queued with a count of -1, so running it later lowers soundState by one again.
                GameState.lastX = (short) (GameState.shuffleKeys[GameHelper.countCards(GameState.shuffleKeys) - 1] & 0x2ff);
                GameState.shuffleKeys[GameHelper.countCards(GameState.shuffleKeys) - 1] = -1;
                int PosX = GameState.getSpriteX(GameState.levelCount);
                int PosY = GameState.getSpriteY(GameState.levelCount);

                GameState.loadFrame(56, 12);
                ScreenRenderer.drawAtWithFlag(GameState.drawX, GameState.drawY, PosX, PosY, GameState.lastX, false);
                ScreenRenderer.drawSprite(-114, GameState.foundSlot, 7, 12, -1, false);

                GameState.needsRefresh = true;
                GameState.focusCol = 72;
                return;
            }

            // Sends a held waste card back to slot 12. State 86 then pushes the flown card, kept
            // in pageShorts[0], onto the waste.
            case 85 :
            {
                GameState.noRepeat = false;

                int PosX = GameState.getSpriteX(GameState.currentLevel);
                int PosY = GameState.getSpriteY(GameState.currentLevel);
                GameState.loadFrame(56, 12);
                GameState.drawSprite(GameState.currentLevel, GameState.drawX, GameState.drawY, GameState.getSpriteWidth(GameState.currentLevel), GameState.getSpriteHeight(GameState.currentLevel));

                ScreenRenderer.drawAtWithFlag(PosX, PosY, GameState.drawX, GameState.drawY, GameState.lastX, false);

                GameState.lastX = -1;
                GameState.currentLevel = -1;
                GameState.focusCol = 86;
                return;
            }

            case 86 :
                GameState.noRepeat = false;

                if (GameState.stepCardTween(0))
                {
                    GameState.push(GameState.shuffleKeys, GameState.pageShorts[0]);
                    GameState.cardsFaceUp = true;
                    SolitaireGame2.clearSelection();
                    GameState.send(2, 1);
                    GameState.focusCol = 64;
                    return;
                }
                break;

            case 87 : // the uncovered card is turned face up
                GameState.noRepeat = false;

                if (GameState.stepCardTween(0))
                {
                    SolitaireGame2.recordEvent(-128);
                    ScreenRenderer.drawSprite(-126, GameState.lastSelected, 0, GameState.lastSelected, 1, true);

                    // statsHeight counts each card turned here, the measure used by tutorial goal
                    // -7.
                    ++GameState.statsHeight;
                    GameState.push(GameState.board[GameState.lastSelected], GameState.setFaceUp(GameState.hitIndex, true));

                    selectNextScreen();
                    GameState.cardsFaceUp = true;

                    if (GameState.bonusState == 0 && !GameState.entryChanged)
                    {
                        GameHelper.drawOverlays();
                    }

                    SolitaireGame2.clearSelection();
                    return;
                }
                break;

            case 90 :
            {
                GameState.noRepeat = false;

                // A card taken back off a foundation lowers soundState, as every foundation pick
                // does.
                GameState.lastX = GameHelper.popCard(GameState.dealtRows[GameState.currentLevel - 7]);
                --GameState.soundState;

                ScreenRenderer.drawAtWithFlag(GameState.getSpriteX(GameState.currentLevel), GameState.getSpriteY(GameState.currentLevel), GameState.getSpriteX(GameState.rowIndex), GameState.getSpriteY(GameState.rowIndex), GameState.lastX, false);
                GameState.sendCommand(-113, GameState.rowIndex, 0, GameState.currentLevel - 7, 7, 1, false);
                GameState.send(3, 1);
                GameState.focusCol = 67;
                return;
            }

            case 94 :
                if (GameHelper.isCooldownOver(15))
                {
                    GameState.focusCol = GameState.afterTransition;
                    return;
                }
                break;
        }
    }

    /**
     * Finds the slot from 0 to 10, board piles and foundations, that the held card is over,
     * skipping its own source. On each candidate, drawItemAt runs before isCardHit and
     * setScrollPosition2 after it, whether or not it hit. The first hit wins, so overlapping areas
     * favour lower slots. -1 means no hit, and the stock and waste are never returned.
     */
    private static int findFreeStack()
    {
        for (int j = 0; j <= 10; ++j)
        {
            if (j == GameState.currentLevel) continue;
            ScreenRenderer.drawItemAt(j, 56, j);

            if (GameHelper.isCardHit(GameState.currentLevel, j))
            {
                GameHelper.setScrollPosition2(j, 56, j);
                return j;
            }

            GameHelper.setScrollPosition2(j, 56, j);
        }

        return -1;
    }

    /**
     * Keeps a card on the table while a lower card of the other group of suits might still need
     * it. Ranks below 2 are never needed. The other group is suits 2 and 3 for cards that
     * isSingleCard reports and suits 1 and 0 for the rest. Example: a card of rank 6 stays needed
     * until both of those foundations show rank 5 or higher; if either is empty, it stays needed.
     */
    public static boolean isNeededOnTableau(int card)
    {
        int rank;

        if ((rank = getRank(card)) < 2) return false;

        // foundations of the opposite colour
        int firstSuit;
        int secondSuit;
        if (GameHelper.isSingleCard(card))
        {
            firstSuit = 2;
            secondSuit = 3;
        }
        else
        {
            firstSuit = 1;
            secondSuit = 0;
        }

        short surtCard_1 = GameState.peek(GameState.dealtRows[firstSuit]);
        short surtCard_2 = GameState.peek(GameState.dealtRows[secondSuit]);

        if (surtCard_1 != -1 && getRank(surtCard_1) >= rank - 1 && surtCard_2 != -1 && getRank(surtCard_2) >= rank - 1)
        {
            return false;
        }

        return true;
    }
}
