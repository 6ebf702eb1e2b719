import java.util.Calendar;

public final class SolitaireHelper
{
    /**
     * Used by updateAnimState, so results are sent only when no move is busy or waiting.
     */
    public static boolean isIdle()
    {
        return !GameState.isBusy && !GameState.isWaiting;
    }

    /**
     * Sets autoMovePending so the next update looks for automatic foundation moves. Piles 0 to 6
     * are redrawn as tableau piles and the other slots through SolitaireGame.drawCard. firstCard
     * is redrawn first.
     */
    private static void drawStacks(int lastCard, int firstCard)
    {
        GameState.autoMovePending = true;

        if (firstCard <= 6) CardGame.drawCard(56, 0, firstCard, 4);
        else SolitaireGame.drawCard(firstCard, 56, firstCard);
        if (lastCard <= 6) CardGame.drawCard(56, 0, lastCard, 4);
        else SolitaireGame.drawCard(lastCard, 56, lastCard);
    }

    /**
     * The win check comes first, so a finished board never counts as stuck. The game is lost (63)
     * only when findMove finds nothing and both stock and waste are empty. findMove also moves the
     * hint position.
     */
    private static void selectNextScreen()
    {
        if (GameState.cardsPlaced == GameState.cardsTotal) GameState.nextState = 62;
        else if (!findMove() && GameState.stock[0] == -1 && GameState.waste[0] == -1) GameState.nextState = 63;
        else GameState.nextState = 64;
    }

    /**
     * A -1 target means an empty pile, and an empty pile takes only a king (rank 12). A face-down
     * target card takes nothing, so the canPlaceOn rule is asked only about open cards.
     */
    private static boolean isPlayable(int fromCard, int targetCard)
    {
        if (fromCard != -1 && !CardGame.isOpen(fromCard)) return false;

        if (fromCard == -1)
        {
            if (getRank(targetCard) == 12) return true;
            return false;
        }
        else return SolitaireGame.canPlaceOn(fromCard, targetCard);
    }

    /**
     * Runs one step of the queued move command in GameState.moveCommand. It returns false only for
     * codes it does not handle, so callers can fall through to their own input handling. Every
     * handled code ends with setDelay(-127) or setDelay(-125), which picks the command for the
     * next call: -125 continues the card animation and -127 goes back to the idle check at the top
     * of this switch.
     */
    public static final boolean processMoveCommand()
    {
        switch (GameState.moveCommand)
        {
            case -127 :
                GameState.moveFinished = false;
                SolitaireGame.setDelay(0);
                // History is indexed modulo 2000. Once historySize passes 2000, the newest entry
                // wraps around, so historySize 2001 reads slot 0. The -128 entry tested here is
                // the same value that sendEnterKey and the auto-move code record.
                if (GameState.historySize > 0 && GameState.history[(GameState.historySize - 1) % 2000] == -128)
                {
                    --GameState.historySize;
                    GameCore.tryLeaveRound(true);
                }
                break;
            // -115 is the command queued by state 80 right after the waste was turned over into
            // the stock. Here the two piles are passed in the opposite order, and one redeal is
            // taken back.
            case -115 :
                CardGame.moveStackBack(GameState.waste, GameState.stock, true);
                --GameState.redealCount;
                SolitaireGame.setDelay(-127);
                break;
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
                // pushMoveOffset in this file) has to supply them in a matching order, or the
                // piles and screen positions get mixed up.
                GameState.moveSource = SolitaireGame.popCard();
                GameState.moveCount = SolitaireGame.popCard();
                short sourceIndex = SolitaireGame.popCard();
                GameState.moveTarget = SolitaireGame.popCard();
                short destinationIndex = SolitaireGame.popCard();
                final boolean isOpen = SolitaireGame.popCard() != 0;
                int yOffset = 0;

                short[] sourceStack = null;
                switch (GameState.moveCommand)
                {
                    case -126 :
                        sourceStack = GameState.tableau[GameState.moveSource];
                        GameState.moveTargetStack = GameState.tableau[GameState.moveTarget];
                        break;
                    case -124 :
                        sourceStack = GameState.foundations[GameState.moveSource];
                        GameState.moveTargetStack = GameState.tableau[GameState.moveTarget];
                        break;
                    case -123 :
                        sourceStack = GameState.stock;
                        GameState.moveTargetStack = GameState.tableau[GameState.moveTarget];
                        break;
                    case -122 :
                        sourceStack = GameState.waste;
                        GameState.moveTargetStack = GameState.tableau[GameState.moveTarget];
                        break;
                    case -121 :
                        sourceStack = GameState.waste;
                        GameState.moveTargetStack = GameState.stock;
                        break;
                    case -120 :
                        sourceStack = GameState.tableau[GameState.moveSource];
                        GameState.moveTargetStack = GameState.stock;
                        break;
                    case -114 :
                        sourceStack = GameState.foundations[GameState.moveSource];
                        GameState.moveTargetStack = GameState.waste;
                        break;
                    case -113 :
                        sourceStack = GameState.tableau[GameState.moveSource];
                        GameState.moveTargetStack = GameState.foundations[GameState.moveTarget];
                        ++GameState.cardsPlaced;
                        break;
                    case -112 :
                        sourceStack = GameState.tableau[GameState.moveSource];
                        GameState.moveTargetStack = GameState.waste;
                        break;
                    case -111 :
                        sourceStack = GameState.tableau[GameState.moveSource];
                        GameState.moveTargetStack = GameState.reserves[GameState.moveTarget];
                        break;
                    case -110 :
                        sourceStack = GameState.reserves[GameState.moveSource];
                        GameState.moveTargetStack = GameState.tableau[GameState.moveTarget];
                        break;
                    case -109 :
                        sourceStack = GameState.reserves[GameState.moveTarget];
                        GameState.moveTargetStack = GameState.foundations[GameState.moveTarget];
                        break;
                    case -108 :
                        sourceStack = GameState.foundations[GameState.moveSource];
                        GameState.moveTargetStack = GameState.reserves[GameState.moveTarget];
                        break;
                }

                switch (GameState.moveCommand)
                {
                    case -126 :
                    case -124 :
                    case -123 :
                    case -122 :
                    case -119 :
                    case -118 :
                    case -110 :
                        // A card landing on an occupied pile is drawn one cardOffsetY lower so it
                        // shows below the current top card. On an empty pile it lands exactly on
                        // the slot.
                        yOffset = GameState.moveTargetStack[0] == -1 ? 0 : GameState.cardOffsetY;
                        break;
                }

                // a negative count means the moved cards are taken back from the foundations
                if (GameState.moveCount < 0)
                {
                    GameState.moveCount = -GameState.moveCount;
                    GameState.cardsPlaced -= GameState.moveCount;
                }

                // The moved cards get the face state opposite to the popped flag. When the flag is
                // set, the flip animation below runs for them.
                final boolean moveOpen = !isOpen;
                final int cardMoveCount = GameState.moveCount;
                short[] fromStack = sourceStack;
                int cardCountBefore = CardGame.count(sourceStack);

                for (int i = 0; i < cardMoveCount; ++i)
                {
                    // The moved run keeps its order. Example: with 5 cards in the source and a
                    // count of 2, slots 3 and 4 go to movingCards[0] and [1]. Masking with 0xbf
                    // clears only bit 0x40, the bit the auto-move search tests with (card >>> 6 &
                    // 1), so cards in flight never carry it. For instance, 0x6B & 0xBF gives 0x2B.
                    GameState.movingCards[i] = (short) (GameState.withFaceUp(fromStack[cardCountBefore - cardMoveCount + i], moveOpen) & 0xbf);
                    // Cleared slots get -1, the empty-slot marker every stack in this file uses.
                    // The source then ends where the moved run started.
                    fromStack[cardCountBefore - cardMoveCount + i] = -1;
                }

                // Screen slots are addressed as base index plus pile number. For example, base 13
                // and foundation 2 give slot 15. The same sum has to be used for both the start
                // point and the end point.
                int animStartX = GameState.stackX(sourceIndex + GameState.moveSource);
                int animStartY = GameState.stackY(sourceIndex + GameState.moveSource);
                int animTargetX = GameState.stackX(destinationIndex + GameState.moveTarget);
                int animTargetY = GameState.stackY(destinationIndex + GameState.moveTarget) + yOffset;
                GameState.animating = true;
                GameState.animStartX = animStartX;
                GameState.animX = animStartX;
                GameState.animStartY = animStartY;
                GameState.animY = animStartY;
                GameState.animEndX = animTargetX;
                GameState.animEndY = animTargetY;
                GameState.animStep = 0;
                GameState.animFlip = isOpen;

                if (isOpen)
                {
                    GameState.anims[10].setAnimation(0 + (CardGame.isRed(GameState.movingCards[0]) ? 4 : 3), 1, true);
                    GameState.anims[10].setPosition(animStartX, animStartY);
                    // The flip advances a quarter of its frames per animation step, so it keeps
                    // pace with the four-step slide. The minimum of 1 keeps an animation with
                    // fewer than four frames from stalling.
                    GameState.flipStep = GameState.anims[10].frameCount() / 4;
                    if (GameState.flipStep == 0) GameState.flipStep = 1;
                }

                // This first call already uses up step 1 of the four. Each later -125 call
                // advances one more step.
                stepAnimation();
                GameState.markRegion(animStartX - 8, animStartY - 13, 35, 50, GameState.cardLayer);
                // Nothing is placed on the target yet. The cards stay in movingCards until the
                // -125 step sees the animation finish.
                SolitaireGame.setDelay(-125);
                break;
            }
            // The cards are added to the target only after stepAnimation reports the end.
            // moveFinished is set only here, and the mode update functions use it to redraw the
            // affected piles.
            case -125 :
                if (stepAnimation())
                {
                    short[] toStack = GameState.moveTargetStack;
                    final int cardCount = CardGame.count(GameState.movingCards);
                    final int fromCount = CardGame.count(toStack);

                    // New cards go right after the current top of the target. Clearing movingCards
                    // afterwards keeps count() of it at zero for the next move.
                    for (int i = 0; i < cardCount; ++i)
                    {
                        toStack[fromCount + i] = GameState.movingCards[i];
                        GameState.movingCards[i] = -1;
                    }

                    SolitaireGame.setDelay(-127);
                    GameState.moveFinished = true;
                }
                break;
            case -119 :
            {
                final short firstValue = SolitaireGame.popCard();
                final short firstStack = SolitaireGame.popCard();
                final short firstIndex = SolitaireGame.popCard();
                final short secondValue = SolitaireGame.popCard();
                final short secondStack = SolitaireGame.popCard();
                final short secondIndex = SolitaireGame.popCard();
                GameState.moveSource = firstStack;
                GameState.moveTarget = secondStack;
                GameState.tableau[firstStack][firstIndex] = firstValue;
                GameState.tableau[secondStack][secondIndex] = secondValue;
                // This restores two tableau cards in one step, so two placed cards are subtracted
                // to keep cardsPlaced matched to the cards that are really placed.
                GameState.cardsPlaced -= 2;
                GameState.moveFinished = true;
                SolitaireGame.setDelay(-127);
                break;
            }
            case -118 :
            case -117 :
            case -116 :
            {
                final short cardValue = SolitaireGame.popCard();
                final short stackIndex = SolitaireGame.popCard();
                final short cardIndex = SolitaireGame.popCard();

                switch (GameState.moveCommand)
                {
                    case -118 :
                        // In layouts with free cells, pile index -118 addresses the free cells
                        // instead of the tableau.
                        if (GameState.freeCells != null)
                        {
                            GameState.freeCells[stackIndex] = cardValue;
                            GameState.refreshFreeCells();
                        }
                        else GameState.tableau[stackIndex][cardIndex] = cardValue;
                        break;
                    case -117 :
                        GameState.stock[cardIndex] = cardValue;
                        break;
                    case -116 :
                        GameState.waste[cardIndex] = cardValue;
                        break;
                }
                // Each of these three restores puts back one card, so exactly one placement is
                // taken off the count.
                --GameState.cardsPlaced;
                SolitaireGame.setDelay(-127);
                break;
            }
            default :
                return false;
        }

        return true;
    }

    /**
     * Picks one of five icons in a row of icon slots. Category 1 starts at 235. Category 2 picks a
     * start by seedValue: 0 gives 240, 1 to 35 gives 245, 36 to 60 gives 250, 61 to 99 gives 255,
     * and 100 gives 260. Example: seedValue 50 gives 250 plus the offset from random(0, 5). Any
     * other category, or a seed outside 0 to 100, leaves the start at -1, and the offset is added
     * to that.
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
        return baseIndex + GameState.random(0, 5);
    }

    /**
     * Runs the hint and challenge popup through hintState: -1 off, 0 waiting, 1 popup shown, 2
     * challenge running, 3 result shown, 4 decide the result. Only state 0 starts anything, so -1
     * and 3 stay put until other code changes hintState.
     */
    private static void updateHintState()
    {
        switch (GameState.hintState)
        {
            case 0 :
                // The popup appears only after hintDelay of play time, on the main game state 64,
                // and while the pointer is up, so it never covers a drag in progress.
                if (GameState.elapsedTime > GameState.hintDelay && GameState.state == 64 && !GameState.isPointerDown())
                {
                    if (GameState.hintsEnabled())
                    {
                        if (GameState.canShowHint())
                        {
                            GameState.showPopup(GameState.hintText, false, GameState.screen, false, false, 9, !GameState.popupsHidden, true, true, 2, false);
                            GameState.hintState = 1;
                            // Timer 19 limits the offer to 20 seconds. State 1 closes the popup
                            // once it has run out.
                            CardGame.setTimer(19, 20000L);
                            return;
                        }

                        GameState.closePopup();
                        GameState.stopHints();
                        return;
                    }

                    GameState.hintState = -1;
                    return;
                }
                break;
            case 1 :
                if (!GameState.hintsEnabled())
                {
                    GameState.closePopup();
                    GameState.hintState = -1;
                    return;
                }

                // Soft key 18 accepts the offer, but only after the popup has closed. Progress,
                // start time and start card count are saved at once, so the challenge survives a
                // restart.
                if (GameState.lastSoftKey == 18 && !GameState.isPopupOpen())
                {
                    GameState.challengeActive = true;
                    GameState.hintState = 2;
                    GameState.challengeStart = GameState.elapsedTime;
                    GameState.challengeStartCards = GameState.cardsPlaced;
                    // Each challenge has its own progress slot, starting at 1204.
                    GameState.progress[1204 + GameState.challengeIndex] = 1;
                    CardGame.saveGame();
                    return;
                }

                // && binds tighter than ||, so an open popup alone keeps this state. Otherwise the
                // state is kept only while no key 19 was pressed, timer 19 is still running and
                // canShowHint still holds.
                if (GameState.lastSoftKey != 19 && !CardGame.timerDone(19) && GameState.canShowHint() || GameState.isPopupOpen())
                {
                    break;
                }

                GameState.closePopup();
                GameState.stopHints();
                return;
            // Challenge types: 0 never ends here; 1 ends when the time limit passes; 2 is won by
            // placing challengeGoal cards within the limit; 3 fails once a hint is shown; 4 fails
            // once a move command is pending. Every ending goes to state 4.
            case 2 :
                switch (GameState.challengeType)
                {
                    case 0 :
                        return;
                    case 1 :
                        if (GameState.elapsedTime - GameState.challengeStart > GameState.challengeTimeLimit)
                        {
                            break;
                        }

                        return;
                    // Example for type 2: with a start count of 10 and a goal of 5, placing the
                    // 15th card wins. Reaching the limit first ends the challenge as lost.
                    case 2 :
                        GameState.challengeWon = GameState.cardsPlaced - GameState.challengeStartCards >= GameState.challengeGoal;

                        if (!GameState.challengeWon && GameState.elapsedTime - GameState.challengeStart <= GameState.challengeTimeLimit)
                        {
                            return;
                        }

                        break;
                    case 3 :
                        GameState.challengeWon = !GameState.hintVisible;

                        if (!GameState.challengeWon)
                        {
                            break;
                        }

                        return;
                    case 4 :
                        GameState.challengeWon = GameState.moveCommand == 0;

                        if (!GameState.challengeWon)
                        {
                            break;
                        }

                        return;
                    default :
                        return;
                }

                GameState.hintState = 4;
                return;
            case 3 :
                return;
            case 4 :
                GameState.challengeActive = false;
                switch (GameState.challengeType)
                {
                    case 1 :
                        // For type 1 the result is decided only now: the challenge counts as won
                        // only if every card is placed.
                        GameState.challengeWon = GameState.cardsPlaced == GameState.cardsTotal;
                        break;
                }

                // forceWin turns any result into a win and is used up here, so it affects only one
                // challenge.
                if (GameState.forceWin)
                {
                    GameState.challengeWon = true;
                    GameState.forceWin = false;
                }

                GameState.endChallenge();
                // Text 433 is shown for a win and 434 for a loss. The loss also plays sound 13
                // below.
                GameState.showPopup(GameState.getText(GameState.challengeWon ? 433 : 434), false, GameState.screen, false, false, 9, false, false, false, 2, true);
                GameState.challengeResultTime = GameState.currentTime();
                GameState.hintState = 3;

                if (!GameState.challengeWon) GameState.playSound(13, 1);

                GameState.hintState = 3;
                break;
        }
    }

    /**
     * Each touch area takes four ints, so entry n starts at n << 2. Example: entry 3 uses slots 12
     * to 15. The full-screen fills in drawScreen cover 176 by 205, so the point 177, 206 lies just
     * past that edge, and the size is 0 by 0.
     */
    public static final void setColorEntry(int index)
    {
        // moves the touch area out of the visible screen
        index = index << 2;
        GameState.touchAreas[index + 0] = 177;
        GameState.touchAreas[index + 1] = 206;
        GameState.touchAreas[index + 2] = 0;
        GameState.touchAreas[index + 3] = 0;
    }

    /**
     * Compares the argument against the stored card values and clears only the first match to -1.
     * Later cards do not move down, so a hole can remain in the middle of the pile. If there is no
     * match, nothing changes.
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
     * True when the top card can go to the foundation of its suit: one rank above that
     * foundation's top, or an ace on an empty foundation. An empty pile gives false.
     */
    public static boolean canAutoMoveTop(short[] fromStack)
    {
        short TopCard;
        short[] LastCard;
        short TopCard2;
        if ((TopCard = GameState.top(fromStack)) != -1)
        {
            if ((TopCard2 = GameState.top(LastCard = GameState.foundations[GameCore.getSuit(TopCard)])) != -1)
            {
                if (getRank(TopCard) - getRank(TopCard2) == 1) return true;
            }
            else if (getRank(TopCard) == 0) return true;
        }

        return false;
    }

    /**
     * Text ids come in pairs per difficulty, and random(0, 2) picks one of the pair. Example:
     * difficulty 2 gives 383 or 384 after a win, or 395 or 396 otherwise.
     */
    public static String getDayMessage()
    {
        if (GameState.state == 62 || GameState.gameWon)
            return GameState.getText(379 + (GameState.difficulty << 1) + GameState.random(0, 2));

        return GameState.getText(391 + (GameState.difficulty << 1) + GameState.random(0, 2));
    }

    /**
     * Picks the state that puts a dropped card back where it came from: 85 for the waste (pile
     * 12), 75 for a tableau pile (below 7), and 79 for a foundation.
     */
    private static void selectEndState()
    {
        if (GameState.sourceStack == 12)
            GameState.nextState = 85;
        else if (GameState.sourceStack < 7) GameState.nextState = 75;
        else GameState.nextState = 79;
    }

    /**
     * Moves the selected day by direction days and keeps dayOffset in step with it. dayCursor goes
     * back to 0 each time.
     */
    public static void advanceDay(int direction)
    {
        GameState.dayCursor = 0;
        GameState.dayOffset += direction;
        new StringBuffer().append("m_nDayOffset = ").append(GameState.dayOffset);
        GameState.shiftDay(direction);
        CardGame.updateDiaryPage();
    }

    /**
     * Returns false during the first three calls and true on the fourth, when it also clears
     * animating. Each step sets the position to a quarter more of the path. Example: from x 0 to
     * 100 the calls give 25, 50, 75 and then report the end. Multiplying before dividing by 4
     * keeps the rounding error below one pixel.
     */
    public static final boolean stepAnimation()
    {
        if (GameState.animating && GameState.animFlip)
        {
            // The flip frame only moves while it is below the last frame. A large step can still
            // jump past the last frame, because only the starting frame is checked.
            if (GameState.anims[10].frame() < GameState.anims[10].frameCount() - 1)
                GameState.anims[10].setFrame(GameState.anims[10].frame() + GameState.flipStep);
        }

        if (GameState.animStep < 3)
        {
            ++GameState.animStep;
            GameState.animX = GameState.animStartX + GameState.animStep * (GameState.animEndX - GameState.animStartX) / 4;
            GameState.animY = GameState.animStartY + GameState.animStep * (GameState.animEndY - GameState.animStartY) / 4;
            return false;
        }

        GameState.animating = false;
        return true;
    }

    /**
     * Sets the layout to mode 4 and takes the pile count and card spacing for the level from the
     * tables.
     */
    public static void selectLevel(int levelIndex)
    {
        GameState.layoutMode = 4;
        GameState.mode = levelIndex;
        GameState.stackCount = LayoutConstants.stackCounts[levelIndex];
        GameState.cardOffsetY = LayoutConstants.cardOffsets[levelIndex];
    }

    /**
     * Sets the shown month and keeps the selected day inside it. newMonth counts from 0, as
     * Calendar.MONTH does, so 1 is February.
     */
    public static void setMonth(int newMonth)
    {
        GameState.daysInMonth = GameState.monthLengths[newMonth];

        // Gregorian leap rule: divisible by 4, except years divisible by 100 that are not
        // divisible by 400. Only February gets the extra day.
        if (((GameState.year % 4 == 0) && (GameState.year % 100 != 0)) || (GameState.year % 400 == 0))
        {
            if (newMonth == 1) ++GameState.daysInMonth;
        }

        // The day is clamped to 1 to daysInMonth, so moving from a day-31 month into a shorter one
        // keeps a valid day.
        if (GameState.day > GameState.daysInMonth) GameState.day = GameState.daysInMonth;
        if (GameState.day < 1) GameState.day = 1;

        GameState.calendar.set(Calendar.MONTH, newMonth);
        GameState.calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so subtracting 1 gives 0 for
        // Sunday up to 6 for Saturday.
        GameState.firstWeekday = (GameState.calendar.get(Calendar.DAY_OF_WEEK) - 1);

        GameState.firstWeekdayShown = GameState.firstWeekday;
        GameState.firstWeekdayCursor = GameState.firstWeekday;
        CardGame.drawRecords();
    }

    /**
     * Clears every stats entry to 0 and saves the cleared values at once.
     */
    public static void resetKeys()
    {
        for (int i = 0; i < GameState.stats.length; ++i)
        {
            GameState.stats[i] = 0;
        }

        SolitaireGame.saveAchievements();
    }

    /**
     * Gives the next tableau-to-tableau hint in turn. Each candidate move gets a running number,
     * and the first number above hintSkip is returned and stored back in hintSkip, so repeated
     * calls step through all the hints. When no candidate lies beyond hintSkip, the scan starts
     * over from the first one. If hintSkip was already 0 and nothing was found, there is no hint,
     * so the loop runs at most twice.
     */
    public static boolean findHint()
    {
        // A second pass happens only after hintSkip was reset to 0, so the loop always ends.
        while (true)
        {
            int scannedCount = 0;
            GameState.hintFromType = -1;
            GameState.hintToType = -1;
            int firstEmptyStack = -1;

            // stackIndex_1 is the pile that would receive a run, and stackIndex_2 is the pile
            // whose run would move.
            for (int stackIndex_1 = 0; stackIndex_1 < GameState.tableau.length; ++stackIndex_1)
            {
                short sourceStackTopCard = -1;

                if (CardGame.count(GameState.tableau[stackIndex_1]) > 0)
                {
                    sourceStackTopCard = GameState.tableau[stackIndex_1][CardGame.count(GameState.tableau[stackIndex_1]) - 1];
                }
                else
                {
                    // only the first empty stack is tried as a target
                    if (firstEmptyStack <= stackIndex_1 && firstEmptyStack != -1) continue;
                    firstEmptyStack = stackIndex_1;
                }

                for (int stackIndex_2 = 0; stackIndex_2 < GameState.tableau.length; ++stackIndex_2)
                {
                    if (GameState.tableau[stackIndex_2][0] != -1 && stackIndex_2 != stackIndex_1)
                    {
                        int sourceStackCardCount = CardGame.count(GameState.tableau[stackIndex_2]);

                        // Walks down from the top card for as long as the cards form a run that
                        // canStack accepts. The first break in the run ends the walk, since no
                        // deeper card can move together with the cards above it.
                        for (int sourceStackIndex = sourceStackCardCount; sourceStackIndex > 0; --sourceStackIndex)
                        {
                            short packedCard1 = GameState.tableau[stackIndex_2][sourceStackIndex - 1];

                            if (sourceStackIndex != sourceStackCardCount && !GameState.canStack(GameState.tableau[stackIndex_2][sourceStackIndex], GameState.tableau[stackIndex_2][sourceStackIndex - 1], true))
                                break;

                            ++scannedCount;

                            // Candidates up to hintSkip were already shown. They are counted but
                            // skipped, which keeps the numbering the same between calls.
                            if (scannedCount > GameState.hintSkip)
                            {
                                boolean checkFirst = false;

                                if (sourceStackIndex > 1)
                                {
                                    // Without partial moves, only the lowest card of a run may
                                    // start a move. A start point that still has a matching card
                                    // under it is skipped.
                                    if (!GameState.allowPartialMoves && GameState.canStack(GameState.tableau[stackIndex_2][sourceStackIndex - 1], GameState.tableau[stackIndex_2][sourceStackIndex - 2], true))
                                        continue;

                                    if (GameState.canStack(GameState.tableau[stackIndex_2][sourceStackIndex - 1], GameState.tableau[stackIndex_2][sourceStackIndex - 2], false))
                                        checkFirst = true;
                                }

                                // Moving the whole pile onto an empty pile gains nothing, so an
                                // empty target is offered only when the run does not start at the
                                // bottom.
                                if (sourceStackTopCard == -1 && sourceStackIndex - 1 > 0)
                                {
                                    GameState.hintFromType = 2;
                                    GameState.hintToType = 2;
                                    GameState.hintFromStack = stackIndex_2;
                                    GameState.hintFromIndex = sourceStackIndex - 1;
                                    GameState.hintToStack = stackIndex_1;
                                    GameState.hintToIndex = 0;
                                    GameState.hintSkip = scannedCount;
                                    return true;
                                }

                                // The hint stores the receiving pile's top card as "from" and the
                                // first card of the moving run as "to". findMove uses the same
                                // layout for its tableau moves.
                                if (sourceStackTopCard != -1 && CardGame.isOpen(sourceStackTopCard)
                                        && GameState.canStack(packedCard1, sourceStackTopCard, false)
                                        && (!checkFirst || GameState.canStack(packedCard1, sourceStackTopCard, true)))
                                {
                                    GameState.hintFromType = 2;
                                    GameState.hintToType = 2;
                                    GameState.hintFromStack = stackIndex_1;
                                    GameState.hintFromIndex = CardGame.count(GameState.tableau[stackIndex_1]) - 1;
                                    GameState.hintToStack = stackIndex_2;
                                    GameState.hintToIndex = sourceStackIndex - 1;
                                    GameState.hintSkip = scannedCount;
                                    return true;
                                }
                            }
                        }
                    }
                }
            }

            // nothing new found: restart from the first hint
            if (GameState.hintSkip <= 0) return false;
            // Starting from 0 makes the next pass give the first hint again, so the hints cycle
            // instead of running out.
            GameState.hintSkip = 0;
        }
    }

    public static void dumpDeck(short[] cardStack)
    {
        int deckCardCount = CardGame.count(cardStack);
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

    /**
     * Gives a number from 0 to 51 with 13 numbers per suit. Example: suit 2, rank 11 gives 2 * 13
     * + 11 = 37. Extra flag bits in the card code do not change the result, as long as getSuit and
     * getRank ignore them as getRank does.
     */
    public static final int makeCardValue(int packedCard)
    {
        return (GameCore.getSuit(packedCard) * 13) + getRank(packedCard);
    }

    /**
     * A line whose buffer is null is left out silently.
     */
    public static final void setTextLine(int lineIndex, String text)
    {
        if (GameState.textLines[lineIndex] == null) return;

        GameState.textLines[lineIndex].setLength(0);
        GameState.textLines[lineIndex].append(text);
    }

    /**
     * Draws a fanned pile of card backs, one back per started ten cards, at most five. Example: 23
     * cards give 3 backs and 47 or more give 5. A pile of 0 or 1 draws nothing.
     */
    public static void drawFannedPile(int startX, int startY, int pileCount, int iconIndex, boolean keepPosition)
    {
        int fanCount = (pileCount > 1 ? (pileCount / 10) + 1 : 0);
        if (fanCount > 5) fanCount = 5;

        final int rankIconWidth = GameState.images[5].width(0);
        final int rankIconHeight = GameState.images[5].height(0);

        int offsetY = rankIconHeight + 10;
        // The first back uses a quarter of the icon width. Later backs use at least 8, and each
        // back moves right by a quarter of that.
        int offsetX = rankIconWidth >> 2;

        for (int i = 0; i < fanCount; ++i)
        {
            GameState.drawCardBack(GameState.graphics, startX, startY, offsetX, offsetY, iconIndex);
            if (offsetX < 8) offsetX = 8;
            startX += offsetX >> 2;
        }

        // keepPosition picks whether the end point is stored in pileEnd or in pile.
        if (keepPosition)
        {
            GameState.pileEndX = startX;
            GameState.pileEndY = startY;
        }
        else
        {
            GameState.pileX = startX;
            GameState.pileY = startY;
        }
    }

    /**
     * Per-frame update: the tutorial skip key, then the update for the current mode, then the
     * shared work of popups, hover, hints and time. State 112 (the intro) also runs while paused.
     */
    public static final void updateGame()
    {
        if (!GameState.isDragging() || GameState.dragCard == -1 && GameState.selectedStack == -1)
        {
            CardGame.resetDrag();
        }

        // Key 19 skips the tutorial: during the intro it leaves the game, otherwise it marks the
        // tutorial done and opens screen 38.
        if (GameState.tutorialMode && GameState.keyPressed(19))
        {
            GameCore.setToggle(1, true);
            GameCore.setToggle(2, true);
            GameCore.setOptions(true, 0, 8);

            if (GameState.state == 112)
            {
                GameState.leaveGame();
            }
            else
            {
                GameState.showCursor = false;
                GameState.tutorialDone = true;
                GameState.finishTutorial();
                GameState.playSound(16, 1);
                SolitaireGame.switchScreen(38, false, false);
            }

            return;
        }

        // When paused, or while soft key 0 is pressed, only the else branch runs and switches to
        // screen 24. End states 62 and 63 are left alone.
        if ((!GameState.paused && !CardGame.softKeyPressed(0)) || GameState.state == 112)
        {
            SolitaireGame.updateTimers();
            switch (GameState.state)
            {
                case 112 :
                    GameState.updateWidget(GameState.introWidget, GameState.frameTime);
                    GameState.layoutWidget(GameState.introWidget);
                    if (GameState.isWidgetDone(GameState.introWidget))
                    {
                        GameState.started = true;
                        if (GameState.tutorialMode)
                        {
                            SolitaireGame.switchScreen(38, false, true);
                            drawScreen(GameState.tutorialReturnRound ? 2 : 9);
                        }
                        else
                        {
                            GameState.startGame();
                            if (GameState.timedGame && GameState.gameType != 0)
                            {
                                GameState.showMessage(GameState.timeText(GameState.timeLimit), 32, false, false, 20, 2);
                            }
                        }

                        GameState.nextState = 64;
                    }
                    break;
                default :
                    GameState.anims[11].update(GameState.frameTime);

                    // Hint animation 27 runs at half the frame time.
                    if (GameState.hintBlinkTime > 0)
                    {
                        GameState.anims[27].update(GameState.frameTime >> 1);
                        --GameState.hintBlinkTime;
                    }

                    if (GameState.hintVisible)
                    {
                        GameState.anims[27].update(GameState.frameTime >> 1);
                        --GameState.hintBlinkTime;
                    }

                    if (GameState.isSuspended() && GameState.screen != 40 && GameState.canPause() && GameState.effectsIdle)
                    {
                        SolitaireGame.switchScreen(40, false, true);
                    }

                    // The label lets deeper cases end the whole mode switch and go straight to the
                    // shared code below.
                    modeSwitch:
                    switch (GameState.mode)
                    {
                        case 0 :
                            updateKlondike();
                            break;
                        case 1 :
                            SolitaireGame.processInput();
                            break;
                        case 2 :
                            GameCore.updateTurn();
                            break;
                        case 3 :
                            GameCore.updateMode5();
                            break;
                        case 4 :
                            CardGame.updateGameplay();
                            break;
                        case 5 :
                            GameCore.updateState();
                            break;
                        case 6 :
                            SolitaireGame.updateMode6();
                            break;
                        // Mode 7: each pick takes a tableau top card onto the waste. Cursor slots
                        // 0 to 16 lie in rows 0-5, 6-9 and 10-16.
                        case 7 :
                            switch (GameState.state)
                            {
                                case 62 :
                                case 63 :
                                    CardGame.updateMenu();
                                    break;
                                case 64 :
                                    if (GameCore.tryAutoMove(3, 3))
                                    {
                                        // Up and down wrap within a row: 0 to 5, 6 to 9, 10 to 16.
                                        switch (GameState.cursor)
                                        {
                                            case 0 :
                                                GameState.cursor = 5;
                                                break;
                                            case 6 :
                                                GameState.cursor = 9;
                                                break;
                                            case 10 :
                                                GameState.cursor = 16;
                                                break;
                                            default :
                                                --GameState.cursor;
                                                break;
                                        }
                                    }
                                    else if (GameCore.tryAutoMove(4, 3))
                                    {
                                        switch (GameState.cursor)
                                        {
                                            case 5 :
                                                GameState.cursor = 0;
                                                break;
                                            case 9 :
                                                GameState.cursor = 6;
                                                break;
                                            case 16 :
                                                GameState.cursor = 10;
                                                break;
                                            default :
                                                ++GameState.cursor;
                                                break;
                                        }
                                    }
                                    else if (GameCore.tryAutoMove(1, 3))
                                    {
                                        // The left table is the exact reverse of the right table
                                        // (for example 0 goes to 10 and 10 goes back to 0). A
                                        // change to one has to be mirrored in the other.
                                        switch (GameState.cursor)
                                        {
                                            case 0 :
                                                GameState.cursor = 10;
                                                break;
                                            case 1 :
                                                GameState.cursor = 11;
                                                break;
                                            case 2 :
                                                GameState.cursor = 12;
                                                break;
                                            case 3 :
                                                GameState.cursor = 14;
                                                break;
                                            case 4 :
                                                GameState.cursor = 15;
                                                break;
                                            case 5 :
                                                GameState.cursor = 16;
                                                break;
                                            case 6 :
                                                GameState.cursor = 0;
                                                break;
                                            case 7 :
                                                GameState.cursor = 1;
                                                break;
                                            case 8 :
                                                GameState.cursor = 4;
                                                break;
                                            case 9 :
                                                GameState.cursor = 5;
                                                break;
                                            case 10 :
                                                GameState.cursor = 6;
                                                break;
                                            case 11 :
                                                GameState.cursor = 7;
                                                break;
                                            case 12 :
                                                GameState.cursor = 2;
                                                break;
                                            case 14 :
                                                GameState.cursor = 3;
                                                break;
                                            case 15 :
                                                GameState.cursor = 8;
                                                break;
                                            case 16 :
                                                GameState.cursor = 9;
                                                break;
                                        }
                                    }
                                    else if (GameCore.tryAutoMove(2, 3))
                                    {
                                        switch (GameState.cursor)
                                        {
                                            case 0 :
                                                GameState.cursor = 6;
                                                break;
                                            case 1 :
                                                GameState.cursor = 7;
                                                break;
                                            case 2 :
                                                GameState.cursor = 12;
                                                break;
                                            case 3 :
                                                GameState.cursor = 14;
                                                break;
                                            case 4 :
                                                GameState.cursor = 8;
                                                break;
                                            case 5 :
                                                GameState.cursor = 9;
                                                break;
                                            case 6 :
                                                GameState.cursor = 10;
                                                break;
                                            case 7 :
                                                GameState.cursor = 11;
                                                break;
                                            case 8 :
                                                GameState.cursor = 15;
                                                break;
                                            case 9 :
                                                GameState.cursor = 16;
                                                break;
                                            case 10 :
                                                GameState.cursor = 0;
                                                break;
                                            case 11 :
                                                GameState.cursor = 1;
                                                break;
                                            case 12 :
                                                GameState.cursor = 2;
                                                break;
                                            case 14 :
                                                GameState.cursor = 3;
                                                break;
                                            case 15 :
                                                GameState.cursor = 4;
                                                break;
                                            case 16 :
                                                GameState.cursor = 5;
                                                break;
                                        }
                                    }
                                    else if (GameState.keyPressed(5))
                                    {
                                        GameState.selectPressed = true;
                                        GameState.touchedStack = GameState.cursor; // store a new selected position
                                    }

                                    if (processMoveCommand())
                                    {
                                        if (GameState.moveFinished)
                                        {
                                            CardGame.drawCard(54, 0, GameState.moveTarget, 3);
                                        }

                                        break;
                                    }

                                    if (!GameState.tutorialMode && CardGame.softKeyPressed(1))
                                    {
                                        // cancel button pressed
                                        GameCore.tryLeaveRound(false);
                                        break;
                                    }

                                    if (CardGame.softKeyPressed(2) && isDelayPassed())
                                    {
                                        if (SolitaireGame.canAutoMove() && CardGame.autoMoveAllowed())
                                        {
                                            CardGame.startAnimation();
                                            break;
                                        }

                                        GameState.cancelMove();
                                        break;
                                    }

                                    // The pile is taken only if its bottom card is face up, by a
                                    // double tap or by key 5 through tryAutoMove(5, 3).
                                    if (SolitaireGame.getSelectedIndex() != -1
                                            && SolitaireGame.getSelectedIndex() < 17
                                            && CardGame.count(GameState.tableau[SolitaireGame.getSelectedIndex()]) > 0
                                            && SolitaireGame.isFaceUp(GameState.tableau[SolitaireGame.getSelectedIndex()][0])
                                            && (GameState.doubleTap || GameCore.tryAutoMove(5, 3)))
                                    {
                                        GameState.hintVisible = false;
                                        // Ranks 0 and 12 count as neighbours here. Example: a king
                                        // on an ace gives 12 and is accepted, the same as any two
                                        // cards one rank apart.
                                        final int cardsToScroll = GameState.abs(getRank(GameState.top(GameState.waste)) - getRank(SolitaireGame.topCardOf(SolitaireGame.getSelectedIndex())));

                                        if (cardsToScroll != 1 && cardsToScroll != 12)
                                        {
                                            GameState.cancelMove();
                                        }
                                        else
                                        {
                                            GameState.selectedStack = SolitaireGame.getSelectedIndex();
                                            CardGame.setPhase(65);
                                        }
                                    }
                                    break;
                                case 65 :
                                    GameState.dragCard = SolitaireGame.topCardOf(GameState.selectedStack);
                                    // The card leaves the pile here. State 66 puts it on the waste
                                    // once the action finishes.
                                    GameState.tableau[GameState.selectedStack][CardGame.count(GameState.tableau[GameState.selectedStack]) - 1] = -1;
                                    SolitaireGame.drawCardAnimated(GameState.stackX(GameState.selectedStack), GameState.stackY(GameState.selectedStack), GameState.pileEndX, GameState.pileEndY, GameState.dragCard, false);
                                    CardGame.setPhase(66);
                                    break;
                                case 66 :
                                    if (SolitaireGame.isActionPressed())
                                    {
                                        CardGame.setCursorState(2, false, false);
                                        SolitaireGame.markDirty(17);
                                        GameState.push(GameState.waste, GameState.dragCard);
                                        ++GameState.cardsPlaced;
                                        CardGame.setStatus(3, GameState.dragCard);
                                        GameState.dragCard = -1;

                                        // Every card taken is counted, so win and loss are checked
                                        // each time one is added.
                                        if (GameState.cardsPlaced == GameState.cardsTotal)
                                        {
                                            CardGame.setPhase(62);
                                        }
                                        else if (!SolitaireGame.canAutoMove() && !GameState.tutorialMode)
                                        {
                                            CardGame.setPhase(63);
                                        }
                                        else
                                        {
                                            SolitaireGame.drawArea(-122, 0, 17, GameState.selectedStack, -1, false);
                                            CardGame.drawCard(54, 0, GameState.selectedStack, 3);
                                            CardGame.setPhase(64);
                                        }
                                    }
                                    break;
                            }
                            break;
                        case 8 :
                            GameCore.updateMode3();
                            break;
                        case 9 :
                            GameCore.updateMode2();
                            break;
                        // Mode 10: tableau piles 0 to 12, and foundations from slot 13 (foundation
                        // = slot - 13).
                        case 10 :
                            switch (GameState.state)
                            {
                                case 62 :
                                case 63 :
                                    CardGame.updateMenu();
                                    break;
                                case 64 :
                                    if (GameCore.tryAutoMove(3, 3))
                                    {
                                        switch (GameState.cursor)
                                        {
                                            case 0 :
                                                GameState.cursor = 13;
                                                break;
                                            case 6 :
                                                GameState.cursor = 16;
                                                break;
                                            case 13 :
                                            case 14 :
                                                GameState.cursor = 5;
                                                break;
                                            case 15 :
                                            case 16 :
                                                GameState.cursor = 12;
                                                break;
                                            default :
                                                --GameState.cursor;
                                                break;
                                        }
                                    }
                                    else if (GameCore.tryAutoMove(4, 3))
                                    {
                                        switch (GameState.cursor)
                                        {
                                            case 5 :
                                                GameState.cursor = 13;
                                                break;
                                            case 12 :
                                                GameState.cursor = 16;
                                                break;
                                            case 13 :
                                            case 14 :
                                                GameState.cursor = 0;
                                                break;
                                            case 15 :
                                            case 16 :
                                                GameState.cursor = 6;
                                                break;
                                            default :
                                                ++GameState.cursor;
                                                break;
                                        }
                                    }
                                    else if (GameCore.tryAutoMove(1, 3))
                                    {
                                        // Slots 0 to 5 and 6 to 11 form two rows of six, and left
                                        // and right move between them. Example: 2 goes to 8 and 8
                                        // goes back to 2.
                                        if (GameState.cursor <= 5) GameState.cursor += 6;
                                        else if (GameState.cursor <= 11) GameState.cursor -= 6;
                                        else if (GameState.cursor >= 14 && GameState.cursor <= 16) --GameState.cursor;
                                        else if (GameState.cursor == 12) GameState.cursor = 5;
                                        else GameState.cursor = 16;
                                    }
                                    else if (GameCore.tryAutoMove(2, 3))
                                    {
                                        if (GameState.cursor <= 5) GameState.cursor += 6;
                                        else if (GameState.cursor <= 11) GameState.cursor -= 6;
                                        else if (GameState.cursor >= 13 && GameState.cursor <= 15) ++GameState.cursor;
                                        else if (GameState.cursor == 12) GameState.cursor = 5;
                                        else GameState.cursor = 13;
                                    }
                                    else if (GameState.keyPressed(5))
                                    {
                                        GameState.selectPressed = true;
                                        GameState.touchedStack = GameState.cursor; // store a new selected position
                                    }
                                    else
                                    {
                                        if (processMoveCommand())
                                        {
                                            if (GameState.moveFinished)
                                            {
                                                if (GameState.moveTarget < 13)
                                                {
                                                    CardGame.drawCard(47, 0, GameState.moveTarget, 5);
                                                }

                                                if (GameState.moveSource < 13)
                                                {
                                                    CardGame.drawCard(47, 0, GameState.moveSource, 5);
                                                }
                                            }
                                            break;
                                        }
                                        else if (!GameState.tutorialMode && CardGame.softKeyPressed(1))
                                        {
                                            // cancel button pressed
                                            GameCore.tryLeaveRound(false);
                                            break;
                                        }
                                        else if (CardGame.softKeyPressed(2) && isDelayPassed())
                                        {
                                            if (SolitaireGame.findHint() && CardGame.autoMoveAllowed())
                                            {
                                                CardGame.startAnimation();
                                            }
                                            else GameState.cancelMove();
                                            break;
                                        }
                                    }

                                    // Automatic moves carry on one per frame while
                                    // SolitaireGame.tryAutoMove finds one. The first one waits one
                                    // second in state 94, and later ones go straight to
                                    // autoMoveState.
                                    if (GameState.autoMovePending)
                                    {
                                        if (SolitaireGame.tryAutoMove())
                                        {
                                            sendEnterKey();

                                            if (GameState.autoMoveCount == 0)
                                            {
                                                CardGame.setTimer(15, 1000L);
                                                GameState.playSoundForced(0, 1, true);
                                                CardGame.setPhase(94);
                                            }
                                            else CardGame.setPhase(GameState.autoMoveState);

                                            ++GameState.autoMoveCount;
                                            break;
                                        }

                                        GameState.autoMovePending = false;
                                        GameState.autoMoveCount = 0;
                                    }

                                    GameCore.setRedrawPending();

                                    if (GameState.isPointerDown() && SolitaireGame.getSelectedIndex() != -1)
                                    {
                                        // pick up the top card of the touched stack
                                        GameState.sourceStack = SolitaireGame.getSelectedIndex();
                                        GameState.hintVisible = false;

                                        if (GameState.dragCard == -1)
                                        {
                                            // Taking a card back off a foundation lowers
                                            // cardsPlaced, so the count stays equal to the cards
                                            // lying on foundations.
                                            if (GameState.sourceStack < 13)
                                            {
                                                if (GameState.tableau[GameState.sourceStack][0] != -1)
                                                {
                                                    GameState.dragCard = CardGame.pop(GameState.tableau[GameState.sourceStack]);
                                                    GameState.dragMode = -1;
                                                    GameState.foundationSelected = -1;
                                                    GameState.playSound(3, 1);
                                                }
                                            }
                                            else
                                            {
                                                final int realIndex = GameState.sourceStack - 13;

                                                if (GameState.foundations[realIndex][0] != -1)
                                                {
                                                    GameState.dragCard = CardGame.pop(GameState.foundations[realIndex]);
                                                    --GameState.cardsPlaced;
                                                    GameState.foundationSelected = -1;
                                                    GameState.playSound(3, 1);
                                                }
                                                else SolitaireGame.drawPile(realIndex);
                                            }
                                        }
                                        break;
                                    }

                                    if (GameState.dragCard != -1 && GameState.isPointerReleased())
                                    {
                                        // try to drop the dragged card on the field or on a foundation
                                        final int freeStack = SolitaireGame.findEmptySlot();

                                        if (freeStack != -1)
                                        {
                                            GameState.autoMovePending = true;
                                            // A drop below slot 13 is a tableau pile. An empty
                                            // pile sends the card back to where it came from,
                                            // picked as in selectEndState.
                                            if (freeStack < 13)
                                            {
                                                if (GameState.tableau[freeStack][0] == -1)
                                                {
                                                    if (GameState.sourceStack < 13)
                                                    {
                                                        CardGame.setPhase(75);
                                                        break;
                                                    }
                                                    CardGame.setPhase(79);
                                                    break;
                                                }

                                                final int FreeStackTopCard = CardGame.topCard(GameState.tableau[freeStack]);

                                                // On the tableau the dragged card must be one rank
                                                // below the pile top. For foundations below, the
                                                // argument order is reversed.
                                                if (SolitaireGame.isOneRankAbove(GameState.dragCard, FreeStackTopCard))
                                                {
                                                    SolitaireGame.updateCardAt(freeStack, GameState.dragCard);
                                                    SolitaireGame.markDirty(freeStack);
                                                    CardGame.drawCard(47, 0, freeStack, 5);

                                                    if (GameState.sourceStack < 13)
                                                    {
                                                        SolitaireGame.drawArea(-126, freeStack, 0, GameState.sourceStack, 1, false);
                                                        CardGame.drawCard(47, 0, GameState.sourceStack, 5);
                                                    }
                                                    else
                                                    {
                                                        GameState.pushMoveOffset(-113, freeStack, 0, GameState.sourceStack - 13, 13, 1, false);
                                                        SolitaireGame.drawPile(GameState.sourceStack - 13);
                                                    }

                                                    GameState.dragCard = -1;
                                                    CardGame.setStatus(-1, -1);
                                                    GameState.sourceStack = -1;
                                                    break;
                                                }

                                                if (GameState.sourceStack < 13)
                                                {
                                                    CardGame.setPhase(75);
                                                    break;
                                                }
                                                CardGame.setPhase(79);
                                                break;
                                            }

                                            // A card from a foundation may only go to the tableau.
                                            // Dropped anywhere else, it goes back.
                                            if (GameState.sourceStack >= 13)
                                            {
                                                CardGame.setPhase(79);
                                                break;
                                            }

                                            final int StackIndex = GameCore.getSuit(GameState.dragCard);

                                            // An empty foundation takes only rank 0. Otherwise the
                                            // card must be one rank above the foundation top.
                                            if (GameState.foundations[StackIndex][0] == -1 ? getRank(GameState.dragCard) == 0
                                                    : SolitaireGame.isOneRankAbove(CardGame.topCard(GameState.foundations[StackIndex]), GameState.dragCard))
                                            {
                                                CardGame.setCursorState(2, false, false);
                                                GameState.push(GameState.foundations[StackIndex], GameState.dragCard);
                                                SolitaireGame.drawArea(-124, StackIndex, 13, GameState.sourceStack, -1, false);
                                                GameState.playSound(5, 1);
                                                ++GameState.cardsPlaced;
                                                SolitaireGame.markDirty(StackIndex + 13);
                                                CardGame.drawCard(47, 0, GameState.sourceStack, 5);
                                                CardGame.setStatus(3, GameState.dragCard);
                                                GameState.dragCard = -1;
                                                GameState.sourceStack = -1;
                                                break;
                                            }

                                            if (GameState.sourceStack < 13)
                                            {
                                                CardGame.setPhase(75);
                                                break;
                                            }
                                            CardGame.setPhase(79);
                                            break;
                                        }

                                        if (GameState.sourceStack < 13)
                                        {
                                            CardGame.setPhase(75);
                                            break;
                                        }

                                        new StringBuffer().append("Return card to suit. drag stack = ").append(GameState.sourceStack);
                                        CardGame.setPhase(79);
                                        break;
                                    }

                                    if (SolitaireGame.getSelectedIndex() != -1 && !GameState.dragging
                                            && (GameState.doubleTap || GameState.keyPressed(5)))
                                    {
                                        GameState.hintVisible = false;

                                        if (SolitaireGame.getSelectedIndex() < 13)
                                        {
                                            short[] SourceStack = GameState.tableau[SolitaireGame.getSelectedIndex()];
                                            int TopCard = CardGame.topCard(SourceStack);

                                            // A double tap sends the top card to its foundation
                                            // when the move is allowed, or at once while key 5 is
                                            // held.
                                            if (CardGame.canMoveHome(GameCore.getSuit(TopCard), TopCard)
                                                    && (SolitaireGame.canPlaceOnFoundation(SolitaireGame.getSelectedIndex(), true) || CardGame.keyHeld(5)))
                                            {
                                                GameState.sourceStack = SolitaireGame.getSelectedIndex();
                                                GameState.foundationIndex = GameCore.getSuit(CardGame.topCard(GameState.tableau[SolitaireGame.getSelectedIndex()]));
                                                CardGame.setPhase(71);
                                            }
                                            else if (GameState.sourceStack == -1)
                                            {
                                                if (GameState.tableau[SolitaireGame.getSelectedIndex()][0] != -1)
                                                {
                                                    GameState.sourceStack = SolitaireGame.getSelectedIndex();
                                                    GameState.dragMode = 1;
                                                }
                                            }
                                            else if (GameState.sourceStack != SolitaireGame.getSelectedIndex())
                                            {
                                                if (GameState.sourceStack < 13)
                                                {
                                                    GameState.targetStack = SolitaireGame.getSelectedIndex();

                                                    if (GameState.tableau[GameState.targetStack][0] != -1
                                                            && SolitaireGame.isOneRankAbove(CardGame.topCard(GameState.tableau[GameState.sourceStack]), CardGame.topCard(GameState.tableau[GameState.targetStack])))
                                                    {
                                                        CardGame.setStatus(-1, -1);
                                                        CardGame.setPhase(69);
                                                        break;
                                                    }

                                                    if (GameState.tableau[SolitaireGame.getSelectedIndex()][0] == -1)
                                                    {
                                                        break;
                                                    }
                                                }
                                                else
                                                {
                                                    CardGame.setStatus(-1, -1);
                                                    GameState.foundationIndex = GameState.sourceStack - 13;
                                                    GameState.targetStack = SolitaireGame.getSelectedIndex();
                                                    int targetTopCard = CardGame.topCard(GameState.tableau[GameState.targetStack]);
                                                    int movingTopCard = CardGame.topCard(GameState.foundations[GameState.foundationIndex]);

                                                    GameState.foundationSelected = -1;
                                                    GameState.dragMode = -1;

                                                    // A foundation card may go onto a tableau card
                                                    // exactly one rank higher. Taking it off lowers
                                                    // cardsPlaced.
                                                    if (targetTopCard != -1 && movingTopCard != -1 && getRank(targetTopCard) - getRank(movingTopCard) == 1)
                                                    {
                                                        new StringBuffer().append("Init moving card to stack #").append(GameState.targetStack);
                                                        GameState.locateSlot(47, 13 + GameState.foundationIndex);
                                                        int ST2QX = GameState.slotX;
                                                        int ST2QY = GameState.slotY;

                                                        GameState.locateSlot(47, 0 + GameState.targetStack);
                                                        int STQX = GameState.slotX;
                                                        int STQY = GameState.slotY + CardGame.stackOffset(GameState.targetStack, 5);
                                                        GameState.dragCard = CardGame.pop(GameState.foundations[GameState.foundationIndex]);
                                                        SolitaireGame.drawCardAnimated(ST2QX, ST2QY, STQX, STQY, GameState.dragCard, false);
                                                        GameState.pushMoveOffset(-113, GameState.targetStack, 0, GameState.foundationIndex, 13, 1, false);
                                                        --GameState.cardsPlaced;
                                                        CardGame.setPhase(67);
                                                        break;
                                                    }
                                                }

                                                GameState.sourceStack = GameState.targetStack;
                                                GameState.dragMode = 1;
                                            }
                                        }
                                        else
                                        {
                                            GameState.foundationIndex = SolitaireGame.getSelectedIndex() - 13;

                                            if (GameState.sourceStack != -1 && GameState.sourceStack < 13)
                                            {
                                                if (CardGame.canMoveHome(GameState.foundationIndex, CardGame.topCard(GameState.tableau[GameState.sourceStack])))
                                                {
                                                    CardGame.setPhase(71);
                                                }
                                                else
                                                {
                                                    GameState.sourceStack = SolitaireGame.getSelectedIndex();
                                                    GameState.foundationSelected = GameState.foundationIndex;
                                                    GameState.dragMode = -1;
                                                }
                                            }
                                            else if (GameState.foundations[GameState.foundationIndex][0] != -1)
                                            {
                                                GameState.sourceStack = SolitaireGame.getSelectedIndex();
                                                GameState.foundationSelected = GameState.foundationIndex;
                                            }
                                        }
                                    }
                                    break;

                                case 67 :
                                    if (SolitaireGame.isActionPressed())
                                    {
                                        GameState.push(GameState.tableau[GameState.targetStack], GameState.dragCard);
                                        GameState.playSound(2, 1);
                                        if (GameState.redrawPending)
                                        {
                                            GameState.redrawPending = false;
                                            SolitaireGame.markDirty(GameState.targetStack);
                                        }

                                        CardGame.drawCard(47, 0, GameState.targetStack, 5);
                                        GameState.sourceStack = -1;
                                        GameState.dragCard = -1;
                                        GameState.targetStack = -1;
                                        GameState.dragCount = -1;

                                        // After a card lands, a board with no moves goes to state
                                        // 63. Otherwise automatic moves are searched again.
                                        if (SolitaireGame.isStuck())
                                        {
                                            CardGame.setPhase(63);
                                        }
                                        else
                                        {
                                            GameState.autoMovePending = true;
                                            CardGame.setPhase(64);
                                        }
                                    }
                                    break;

                                case 69 :
                                    CardGame.clearHighlight();
                                    GameState.dragCard = CardGame.pop(GameState.tableau[GameState.sourceStack]);
                                    SolitaireGame.drawCardAnimated(GameState.stackX(GameState.sourceStack), GameState.stackY(GameState.sourceStack),
                                            GameState.stackX(GameState.targetStack), GameState.stackY(GameState.targetStack) + GameState.cardOffsetY, GameState.dragCard, false);
                                    SolitaireGame.drawArea(-126, GameState.targetStack, 0, GameState.sourceStack, 1, false);
                                    CardGame.drawCard(47, 0, GameState.sourceStack, 5);
                                    CardGame.setPhase(67);
                                    GameState.dragMode = -1;
                                    GameState.redrawPending = true;
                                    break;

                                case 71 :
                                    CardGame.clearHighlight();
                                    GameState.dragCard = GameCore.withFlag(CardGame.pop(GameState.tableau[GameState.sourceStack]), false);

                                    SolitaireGame.drawCardAnimated(GameState.stackX(GameState.sourceStack), GameState.stackY(GameState.sourceStack),
                                            GameState.stackX(GameState.foundationIndex + 13), GameState.stackY(GameState.foundationIndex + 13), GameState.dragCard, false);

                                    GameState.dragMode = -1;
                                    SolitaireGame.drawArea(-124, GameState.foundationIndex, 13, GameState.sourceStack, -1, false);
                                    CardGame.drawCard(47, 0, GameState.sourceStack, 5);
                                    CardGame.setPhase(72);
                                    break;

                                case 72 :
                                    if (SolitaireGame.isActionPressed())
                                    {
                                        GameState.push(GameState.foundations[GameState.foundationIndex], GameState.dragCard);
                                        ++GameState.cardsPlaced;
                                        CardGame.setStatus(3, GameState.dragCard);

                                        SolitaireGame.markDirty(GameState.foundationIndex + 13);
                                        GameState.playSound(5, 1);
                                        GameState.dragCard = -1;
                                        GameState.sourceStack = -1;

                                        GameState.autoMovePending = true;

                                        // The win check comes before the stuck check, so the last
                                        // card always ends as a win.
                                        if (GameState.cardsPlaced == GameState.cardsTotal)
                                        {
                                            CardGame.setPhase(62);
                                        }
                                        else if (SolitaireGame.isStuck())
                                        {
                                            CardGame.setPhase(63);
                                        }
                                        else CardGame.setPhase(64);
                                    }
                                    break;

                                case 75 :
                                {
                                    CardGame.clearHighlight();
                                    int targetCardX = GameState.stackX(GameState.sourceStack);
                                    int targetCardY = GameState.stackY(GameState.sourceStack);
                                    CardGame.drawCard(47, 0, GameState.sourceStack, 5);
                                    // The card goes back 23 pixels below the pile slot.
                                    SolitaireGame.drawCardAnimated(targetCardX, targetCardY, GameState.stackX(GameState.sourceStack), GameState.stackY(GameState.sourceStack) + 23, GameState.dragCard, false);

                                    GameState.targetStack = GameState.sourceStack;
                                    GameState.sourceStack = -1;
                                    GameState.dragMode = -1;
                                    CardGame.setPhase(67);
                                    break;
                                }

                                case 79 :
                                {
                                    CardGame.clearHighlight();
                                    GameState.foundationIndex = GameState.sourceStack - 13;
                                    int targetCardX = GameState.stackX(GameState.sourceStack);
                                    int targetCardY = GameState.stackY(GameState.sourceStack);
                                    SolitaireGame.drawPile(GameState.foundationIndex);
                                    SolitaireGame.drawCardAnimated(targetCardX, targetCardY, GameState.stackX(GameState.sourceStack), GameState.stackY(GameState.sourceStack), GameState.dragCard, false);
                                    GameState.sourceStack = -1;
                                    CardGame.setPhase(72);
                                    break;
                                }

                                case 94 :
                                    CardGame.clearHighlight();
                                    if (CardGame.timerDone(15)) CardGame.setPhase(GameState.autoMoveState);
                                    break;
                            }
                            break;
                        // Mode 11: pile numbers follow ranks. A card belongs under the pile whose
                        // number equals its rank, and the card taken from that pile's top is
                        // played next.
                        case 11 :
                            switch (GameState.state)
                            {
                                case 62 :
                                case 63 :
                                    CardGame.updateMenu();
                                    break;
                                case 64 :
                                    if (GameCore.tryAutoMove(3, 3)) // key up
                                    {
                                        switch (GameState.cursor)
                                        {
                                            case 0 :
                                                GameState.cursor = 11;
                                                break;
                                            case 1 :
                                            case 9 :
                                            case 10 :
                                            case 11 :
                                                --GameState.cursor;
                                                break;
                                            case 2 :
                                                GameState.cursor = 12;
                                                break;
                                            case 3 :
                                            case 4 :
                                            case 5 :
                                            case 6 :
                                            case 7 :
                                                ++GameState.cursor;
                                                break;
                                            case 8 :
                                                GameState.cursor = 2;
                                                break;
                                            case 12 :
                                                GameState.cursor = 8;
                                                break;
                                        }
                                    }
                                    else if (GameCore.tryAutoMove(4, 3)) // move down
                                    {
                                        switch (GameState.cursor)
                                        {
                                            case 0 :
                                            case 1 :
                                            case 9 :
                                            case 10 :
                                                ++GameState.cursor;
                                                break;
                                            case 2 :
                                                GameState.cursor = 8;
                                                break;
                                            case 3 :
                                            case 4 :
                                            case 5 :
                                            case 6 :
                                            case 7 :
                                                --GameState.cursor;
                                                break;
                                            case 8 :
                                                GameState.cursor = 12;
                                                break;
                                            case 11 :
                                                GameState.cursor = 0;
                                                break;
                                            case 12 :
                                                GameState.cursor = 2;
                                                break;
                                        }
                                    }
                                    else if (GameCore.tryAutoMove(1, 3)) // move left
                                    {
                                        switch (GameState.cursor)
                                        {
                                            case 2 :
                                            case 12 :
                                                --GameState.cursor;
                                                break;
                                            case 3 :
                                            case 4 :
                                                // Slots 3 and 4 mirror around 2: 3 goes to 1 and 4
                                                // goes to 0.
                                                GameState.cursor -= (GameState.cursor - 2) << 1;
                                                break;
                                            case 5 :
                                                GameState.cursor = 12;
                                                break;
                                            case 6 :
                                            case 7 :
                                                // Slots 6 and 7 mirror around 8: 6 goes to 10 and 7
                                                // goes to 9.
                                                GameState.cursor += (8 - GameState.cursor) << 1;
                                                break;
                                            case 8 :
                                                ++GameState.cursor;
                                                break;
                                        }
                                    }
                                    else if (GameCore.tryAutoMove(2, 3)) // move right
                                    {
                                        switch (GameState.cursor)
                                        {
                                            case 0 :
                                            case 1 :
                                                // 0 goes to 4 and 1 goes to 3, mirroring around 2.
                                                GameState.cursor += (2 - GameState.cursor) << 1;
                                                break;
                                            case 2 :
                                            case 11 :
                                                ++GameState.cursor;
                                                break;
                                            case 8 :
                                                --GameState.cursor;
                                                break;
                                            case 9 :
                                            case 10 :
                                                // 9 goes to 7 and 10 goes to 6, mirroring around 8.
                                                GameState.cursor -= (GameState.cursor - 8) << 1;
                                                break;
                                            case 12 :
                                                GameState.cursor = 5;
                                                break;
                                        }
                                    }
                                    else if (GameState.keyPressed(5))
                                    {
                                        GameState.selectPressed = true;
                                        GameState.touchedStack = GameState.cursor; // store a new selected position
                                    }

                                    if (GameState.touchedStack != -1)
                                    {
                                        if (GameState.isTapped() || GameState.keyPressed(5))
                                        {
                                            // A tapped pile accepts the held pile's top card only
                                            // if the tapped number equals that card's rank.
                                            // Tapping the card's own pile counts only when
                                            // sameStackAllowed is set.
                                            if (!GameState.isPointerDown() && GameState.selectedStack != -1 && getRank(SolitaireGame.topCardOf(GameState.selectedStack)) == GameState.touchedStack
                                                    && (GameState.touchedStack != GameState.selectedStack || GameState.sameStackAllowed))
                                            {
                                                GameState.showCursor = false;
                                                GameState.destStack = GameState.touchedStack;
                                                GameState.nextState = 69;
                                            }
                                            else if (GameState.canPick(GameState.touchedStack))
                                            {
                                                GameState.showCursor = true;
                                                GameState.selectedStack = GameState.touchedStack;
                                            }
                                            else if (GameState.selectedStack != -1 && GameState.selectedStack != GameState.touchedStack)
                                            {
                                                GameState.showCursor = false;
                                                SolitaireGame.cancelDrag(GameState.touchedStack);
                                            }
                                        }

                                        if (GameState.isPointerDown() && GameState.selectedStack != -1 && GameState.dragCard == -1 && GameState.canPick(GameState.touchedStack))
                                        {
                                            // a card is dragged with the pointer: take it from the stack
                                            GameState.selectedStack = GameState.touchedStack;
                                            final int index = CardGame.count(GameState.tableau[GameState.selectedStack]) - 1;
                                            GameState.dragCard = GameState.tableau[GameState.selectedStack][index];
                                            GameState.tableau[GameState.selectedStack][index] = -1;
                                            GameState.playSound(3, 1);
                                        }
                                        break;
                                    }

                                    if (!GameState.isTapped() && !GameState.keyPressed(5))
                                    {
                                        if (GameState.dragCard != -1)
                                        {
                                            GameState.showCursor = false;
                                            // The drop target is fixed by the card's rank, not by
                                            // where the pointer is released.
                                            final int s_Index = getRank(GameState.dragCard); // find target move stack
                                            if (GameState.selectedStack == s_Index && !GameState.sameStackAllowed || !CardGame.canDrop(GameState.selectedStack, s_Index))
                                            {
                                                GameState.nextState = 75;
                                            }
                                            else
                                            {
                                                GameState.destStack = s_Index;
                                                GameState.nextState = 73;
                                            }
                                        }
                                        break;
                                    }

                                    GameState.showCursor = false;
                                    GameState.selectedStack = -1; // cancel card selection
                                    break;
                                case 66 :
                                    if (SolitaireGame.wasKeyPressed())
                                    {
                                        if (CardGame.previousPhase() == 69)
                                        {
                                            CardGame.setPhase(73);
                                        }
                                        else
                                        {
                                            SolitaireGame.updateCardAt(GameState.selectedStack, GameState.dragCard);
                                            GameState.playSound(2, 1);
                                            SolitaireGame.cancelDrag(GameState.selectedStack);
                                            GameState.dragCard = -1;
                                            CardGame.setPhase(64);
                                        }
                                    }
                                    break;
                                case 69 :
                                    GameState.dragCard = SolitaireGame.topCardOf(GameState.selectedStack);
                                    GameState.tableau[GameState.selectedStack][CardGame.count(GameState.tableau[GameState.selectedStack]) - 1] = -1;
                                    SolitaireGame.cancelDrag(GameState.selectedStack);
                                    SolitaireGame.startReturnAnim(GameState.stackX(GameState.selectedStack), GameState.stackY(GameState.selectedStack), GameState.stackX(GameState.destStack), GameState.stackY(GameState.destStack));
                                    GameState.selectedStack = GameState.destStack;
                                    GameState.nextState = 66;
                                    break;
                                case 73 :
                                {
                                    CardGame.setCursorState(2, false, false);
                                    final int SuitStackIndex = GameState.destStack;
                                    final int Card = GameState.dragCard;

                                    int ReturnCardsCount = 0;

                                    // the card goes under the stack
                                    short[] Suits = new short[GameState.tableau[SuitStackIndex].length];
                                    System.arraycopy(GameState.tableau[SuitStackIndex], 0, Suits, 0, ReturnCardsCount);
                                    // Every entry moves up one slot, and the new card goes into
                                    // slot 0. The array keeps its length, so the last slot is
                                    // dropped and has to be empty (-1) to lose nothing.
                                    System.arraycopy(GameState.tableau[SuitStackIndex], 0, Suits, 1, Suits.length - 1);
                                    Suits[0] = (short) Card;
                                    GameState.tableau[SuitStackIndex] = Suits;
                                    ++GameState.cardsPlaced;
                                    CardGame.setStatus(3, GameState.dragCard);
                                    GameState.lastRank = getRank(GameState.dragCard);
                                    GameState.dragCard = -1;

                                    // The top card of the pile is taken next and turned over in
                                    // state 87.
                                    final int index = CardGame.count(GameState.tableau[GameState.destStack]) - 1;
                                    GameState.flippedCard = GameState.tableau[GameState.destStack][index];
                                    GameState.tableau[GameState.destStack][index] = -1;

                                    SolitaireGame.cancelDrag(GameState.destStack);
                                    SolitaireGame.cancelDrag(GameState.selectedStack);
                                    GameState.selectedStack = -1;

                                    SolitaireGame.markDirty(GameState.destStack);
                                    if (!CardGame.isOpen(GameState.flippedCard))
                                        GameState.anims[9].setAnimation(0 + (CardGame.isRed(GameState.flippedCard) ? 2 : 1), 1, true);

                                    GameState.playSound(4, 1);
                                    GameState.nextState = 87;
                                    break;
                                }
                                case 75 :
                                {
                                    final int deckCardX = GameState.stackX(GameState.selectedStack);
                                    final int deckCardY = GameState.stackY(GameState.selectedStack);

                                    SolitaireGame.cancelDrag(GameState.selectedStack);
                                    SolitaireGame.startReturnAnim(deckCardX, deckCardY, GameState.stackX(GameState.selectedStack), GameState.stackY(GameState.selectedStack));
                                    CardGame.setPhase(66);
                                    break;
                                }
                                case 87 :
                                    if (!GameState.anims[9].isFinished())
                                    {
                                        GameState.anims[9].update(GameState.frameTime);
                                    }

                                    if (GameState.anims[9].isFinished())
                                    {
                                        SolitaireGame.updateCardAt(GameState.destStack, GameState.withFaceUp(GameState.flippedCard, true));
                                        // If the uncovered card belongs to its own pile, it may be
                                        // placed there on the next move.
                                        GameState.sameStackAllowed = getRank(GameState.flippedCard) == GameState.destStack;
                                        GameState.destStack = -1;

                                        // Win when every card is placed, otherwise stuck when
                                        // noMovesLeft holds. Either way gameOver is set before the
                                        // end screen.
                                        if (GameState.cardsPlaced == GameState.cardsTotal)
                                        {
                                            GameState.gameOver = true;
                                            CardGame.setStatus(7, -1);
                                            GameState.nextState = 62;
                                        }
                                        else if (SolitaireGame.noMovesLeft())
                                        {
                                            GameState.gameOver = true;
                                            CardGame.setStatus(7, -1);
                                            GameState.nextState = 63;
                                        }
                                        else GameState.nextState = 64;
                                    }
                                    break;
                            }
                            break;

                        case 12 :
                            CardGame.updateMode12();
                            break;

                        case 13 :
                            GameCore.updateMode13();
                            break;

                        case 14 :
                            GameCore.updateMode14();
                            break;

                        case 15 :
                            GameCore.updateMode15();
                            break;

                        // Mode 16: five hand cards and two centre piles (pileTopLeft and
                        // pileTopRight) against an opponent. cardsPlaced counts the player's cards
                        // and cardsTotal the opponent's, and 20 ends the game for either side.
                        case 16 :
                            switch (GameState.state)
                            {
                                case 62 :
                                case 63 :
                                case 82 :
                                    CardGame.updateMenu();
                                    // The menu states end the mode switch here, so the opponent's
                                    // steps below do not run on the end screens.
                                    break modeSwitch;
                                case 64 :
                                    if (GameCore.tryAutoMove(3, 3)) // key up
                                    {
                                        if (GameState.cursor < 5)
                                        {
                                            if (GameState.cursor == 0)
                                                GameState.cursor = 4;
                                            else --GameState.cursor;

                                            // With nothing selected, the cursor skips empty hand
                                            // slots. This needs at least one card in hand, or the
                                            // loop never ends.
                                            if (GameState.sourceStack == -1)
                                                while (GameState.handCards[GameState.cursor] == -1)
                                                {
                                                    if (GameState.cursor == 0) GameState.cursor = 4;
                                                    else --GameState.cursor;
                                                }
                                        }
                                    }
                                    else if (GameCore.tryAutoMove(4, 3)) // move down
                                    {
                                        if (GameState.cursor < 5)
                                        {
                                            if (GameState.cursor == 4)
                                                GameState.cursor = 0;
                                            else ++GameState.cursor;

                                            if (GameState.sourceStack == -1)
                                                while (GameState.handCards[GameState.cursor] == -1)
                                                {
                                                    if (GameState.cursor == 4) GameState.cursor = 0;
                                                    else ++GameState.cursor;
                                                }
                                        }
                                    }
                                    else if (GameState.keyPressed(5))
                                    {
                                        GameState.selectPressed = true;
                                        if (GameState.touchedStack != GameState.cursor)
                                        {
                                            GameState.touchedStack = GameState.cursor; // store a new selected position
                                        }
                                    }

                                    GameState.showCursor = true;

                                    if (GameState.touchedStack != -1 && GameState.dragCard == -1 && (GameState.isPointerDown() || GameState.keyPressed(5))
                                            && (GameState.cursor == -1 || GameState.handCards[GameState.cursor] != -1)) // drag some card
                                    {
                                        GameState.selectedStack = GameState.touchedStack;

                                        GameState.dragCard = GameState.handCards[GameState.selectedStack];
                                        GameState.handCards[GameState.selectedStack] = -1;
                                        GameState.pileIndex = 0;

                                        // The card is tried on pile 0 first and then on pile 1.
                                        // pileIndex is set before each check and stays at the pile
                                        // that took the card.
                                        if (CardGame.canPlay(GameState.dragCard))
                                        {
                                            GameState.locateSlot(44, 0);
                                            SolitaireGame.drawCardAnimated(GameState.stackX(GameState.selectedStack), GameState.stackY(GameState.selectedStack),
                                                    GameState.slotX, GameState.slotY, GameState.withFaceUp(GameState.dragCard, true), false);
                                            GameState.dragCard = -1;
                                            GameState.nextState = 66;
                                            break;
                                        }

                                        GameState.pileIndex = 1;
                                        if (CardGame.canPlay(GameState.dragCard))
                                        {
                                            GameState.locateSlot(44, 1);
                                            SolitaireGame.drawCardAnimated(GameState.stackX(GameState.selectedStack), GameState.stackY(GameState.selectedStack),
                                                    GameState.slotX, GameState.slotY, GameState.withFaceUp(GameState.dragCard, true), false);
                                            GameState.dragCard = -1;
                                            GameState.nextState = 66;
                                            break;
                                        }

                                        // cancel selection
                                        GameState.handCards[GameState.selectedStack] = (short) GameState.dragCard;
                                        GameState.selectedStack = -1;
                                        GameState.dragCard = -1;
                                    }
                                    break;

                                case 65 :
                                {
                                    boolean canPlace = false;

                                    if (CardGame.isOverSlot(GameState.selectedStack, 44, 0))
                                    {
                                        GameState.pileIndex = 0;
                                        canPlace = true;
                                    }
                                    else if (CardGame.isOverSlot(GameState.selectedStack, 44, 1))
                                    {
                                        GameState.pileIndex = 1;
                                        canPlace = true;
                                    }

                                    if (canPlace && CardGame.canPlay(GameState.dragCard))
                                    {
                                        if (GameState.pileIndex == 0)
                                        {
                                            GameState.pileTopLeft = GameState.dragCard;
                                            GameState.refreshSlot(44, 0);
                                        }
                                        else if (GameState.pileIndex == 1)
                                        {
                                            GameState.pileTopRight = GameState.dragCard;
                                            GameState.refreshSlot(44, 1);
                                        }

                                        ++GameState.cardsPlaced;
                                        CardGame.setStatus(3, GameState.dragCard);
                                        GameState.playSoundDelayed(5, 1, true, 0);

                                        GameState.dragCard = -1;

                                        // The player's twentieth card wins at once.
                                        if (GameState.cardsPlaced == 20)
                                        {
                                            GameState.gameOver = true;
                                            CardGame.setStatus(-1, -1);
                                            GameState.nextState = 62;
                                            break modeSwitch;
                                        }

                                        SolitaireGame.drawCard(GameState.selectedStack, 44, 9 + GameState.selectedStack);
                                        boolean accessAdd = false;
                                        // The emptied hand slot is refilled from drawPile while
                                        // cards remain. Otherwise its touch area is moved off
                                        // screen by setColorEntry.
                                        if (GameState.drawPile[0] != -1)
                                        {
                                            GameState.locateSlot(44, 7);
                                            SolitaireGame.drawCardAnimated(GameState.slotX, GameState.slotY,
                                                    GameState.stackX(GameState.selectedStack), GameState.stackY(GameState.selectedStack), CardGame.pop(GameState.drawPile), true);
                                            accessAdd = true;
                                        }

                                        if (accessAdd)
                                        {
                                            GameState.nextState = 66;
                                            break;
                                        }

                                        setColorEntry(GameState.selectedStack);
                                        GameState.nextState = 64;

                                        new StringBuffer().append("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa: ").append(GameState.selectedStack);
                                        // When the played slot was under the cursor, the cursor
                                        // moves to the next card to the right, or failing that to
                                        // the left.
                                        if (GameState.cursor == GameState.selectedStack)
                                        {
                                            // move the cursor to a hand card that is still there
                                            for (int possibleSelection = GameState.cursor + 1; possibleSelection < 5; ++possibleSelection)
                                            {
                                                if (GameState.handCards[possibleSelection] != -1)
                                                {
                                                    GameState.cursor = possibleSelection;
                                                    break;
                                                }
                                            }

                                            if (GameState.cursor == GameState.selectedStack)
                                            {
                                                for (int possibleSelection = GameState.cursor - 1; possibleSelection >= 0; --possibleSelection)
                                                {
                                                    if (GameState.handCards[possibleSelection] != -1)
                                                    {
                                                        GameState.cursor = possibleSelection;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    }

                                    GameState.nextState = 75; // return card to destanation
                                    break;
                                }

                                case 66 :
                                    if (GameState.isMoveDone(0))
                                    {
                                        CardGame.setStatus(-1, -1);
                                        if (CardGame.previousPhase() == 64)
                                        {
                                            if (GameState.pileIndex == 0)
                                                GameState.locateSlot(44, 0);
                                            else GameState.locateSlot(44, 1);
                                            GameState.markRegion(GameState.selectedStack, GameState.slotX, GameState.slotY, GameState.stackWidth(GameState.selectedStack), GameState.stackHeight(GameState.selectedStack));
                                            GameState.dragCard = GameState.animCards[0];
                                            GameState.nextState = 65;
                                            break;
                                        }

                                        GameState.handCards[GameState.selectedStack] = GameState.animCards[0];
                                        GameState.animCards[0] = -1;
                                        GameState.selectedStack = -1;
                                        GameState.nextState = 64;
                                    }
                                    break;

                                case 75 :
                                    GameState.showCursor = false;
                                    GameState.locateSlot(44, 9 + GameState.selectedStack);
                                    SolitaireGame.drawCardAnimated(GameState.stackX(GameState.selectedStack), GameState.stackY(GameState.selectedStack), GameState.slotX, GameState.slotY, GameState.withFaceUp(GameState.dragCard, true), false);
                                    SolitaireGame.drawCard(GameState.selectedStack, 44, 9 + GameState.selectedStack);
                                    GameState.dragCard = -1;
                                    GameState.nextState = 66;
                                    break;

                                default :
                                    break;
                            }

                            // The opponent's step changes only here, at the start of a frame, so a
                            // step set in one frame runs in the next.
                            if (GameState.opponentNextStep != GameState.opponentStep) GameState.opponentStep = GameState.opponentNextStep;
                            switch (GameState.opponentStep)
                            {
                                // Opponent steps: 0 picks a card every 1800 ms (timer 16), 1
                                // checks it against the pile, 2 refills the hand slot, 3 refills
                                // both centre piles, 4 takes a rejected card back.
                                case 0 :
                                    if (!CardGame.timerDone(16)) break;

                                    GameState.opponentIndex = CardGame.firstCardIndex(GameState.opponentHand);

                                    if (GameState.opponentIndex != -1)
                                    {
                                        GameState.opponentCard = GameState.opponentHand[GameState.opponentIndex];
                                        GameState.opponentHand[GameState.opponentIndex] = -1;

                                        GameState.locateSlot(44, 2 + GameState.opponentIndex);
                                        final int animStartX = GameState.slotX;
                                        final int animStartY = GameState.slotY;

                                        if (GameState.opponentPile == 0)
                                            GameState.locateSlot(44, 0);
                                        else GameState.locateSlot(44, 1);

                                        GameState.startCardAnim(animStartX, animStartY, GameState.slotX, GameState.slotY, GameState.opponentCard, false, 24, 1);
                                        GameState.playSoundDelayed(3, 1, false, 15);
                                        GameState.opponentNextStep = 1;
                                    }
                                    else if (GameState.state == 64 && CardGame.firstCardIndex(GameState.handCards) == -1)
                                    {
                                        // no hand cards remain: refill both piles from the reserves
                                        boolean accessCardsFound = false;

                                        // When neither side has hand cards left, each centre pile
                                        // gets the top card of its reserve, if that reserve has
                                        // one.
                                        if (GameState.leftReserve[0] != -1)
                                        {
                                            GameState.locateSlot(44, 15);
                                            final int acId0 = GameState.slotX;
                                            final int acId1 = GameState.slotY;

                                            GameState.locateSlot(44, 0);
                                            GameState.startCardAnim(acId0, acId1, GameState.slotX, GameState.slotY, CardGame.pop(GameState.leftReserve), true, 4, 2);
                                            accessCardsFound = true;
                                        }

                                        if (GameState.rightReserve[0] != -1)
                                        {
                                            GameState.locateSlot(44, 14);
                                            final int acId0 = GameState.slotX;
                                            final int acId1 = GameState.slotY;

                                            GameState.locateSlot(44, 1);
                                            GameState.startCardAnim(acId0, acId1, GameState.slotX, GameState.slotY, CardGame.pop(GameState.rightReserve), true, 4, 3);
                                            accessCardsFound = true;
                                        }

                                        // With both reserves empty the game ends on the counts:
                                        // more player cards wins, fewer loses, and equal counts
                                        // give state 82.
                                        if (accessCardsFound)
                                        {
                                            GameState.opponentNextStep = 3;
                                        }
                                        else
                                        {
                                            // game finished win or lose
                                            if (GameState.cardsPlaced > GameState.cardsTotal)
                                                GameState.nextState = 62; // player win
                                            else if (GameState.cardsPlaced < GameState.cardsTotal)
                                                GameState.nextState = 63; // player lose
                                            else GameState.nextState = 82; // draw
                                        }
                                    }

                                    CardGame.setTimer(16, 1800L);
                                    break;
                                case 1 : // wait for card animation to finish
                                    if (!GameState.isMoveDone(1)) break;
                                    if (GameState.opponentPile == 0)
                                    {
                                        if (!CardGame.isHigher(GameState.pileTopLeft, GameState.opponentCard))
                                        {
                                            CardGame.rejectCard();
                                            GameState.opponentNextStep = 4;
                                            break;
                                        }

                                        GameState.pileTopLeft = GameState.opponentCard;
                                        GameState.refreshSlot(44, 0);
                                        GameState.playSoundDelayed(5, 1, true, 0);
                                    }
                                    else
                                    {
                                        if (!CardGame.isHigher(GameState.pileTopRight, GameState.opponentCard))
                                        {
                                            CardGame.rejectCard();
                                            GameState.opponentNextStep = 4;
                                            break;
                                        }

                                        GameState.pileTopRight = GameState.opponentCard;
                                        GameState.refreshSlot(44, 1);
                                        GameState.playSoundForced(5, 1, true);
                                    }

                                    // Each accepted opponent card raises cardsTotal, the
                                    // opponent's count. Twenty ends the game as a loss.
                                    ++GameState.cardsTotal;
                                    GameState.idleTime = 0;

                                    CardGame.setStatus(-1, -1);

                                    GameState.opponentCard = -1;

                                    if (GameState.cardsTotal == 20)
                                        GameState.nextState = 63;
                                    else
                                    {
                                        boolean accessCardSelected = false;
                                        if (GameState.opponentDraw[0] != -1)
                                        {
                                            GameState.locateSlot(44, 8);
                                            final int acId0 = GameState.slotX;
                                            final int acId1 = GameState.slotY;
                                            GameState.locateSlot(44, 2 + GameState.opponentIndex);
                                            GameState.startCardAnim(acId0, acId1, GameState.slotX, GameState.slotY, CardGame.pop(GameState.opponentDraw), true, 4, 1);
                                            accessCardSelected = true;
                                        }

                                        if (accessCardSelected)
                                        {
                                            GameState.opponentNextStep = 2;
                                        }
                                        else
                                        {
                                            GameState.opponentNextStep = 0;
                                        }
                                    }
                                    break;
                                case 2 :
                                    if (!GameState.isMoveDone(1)) break;
                                    GameState.opponentHand[GameState.opponentIndex] = GameState.animCards[1];
                                    GameState.animCards[1] = -1;
                                    GameState.opponentCard = -1;
                                    GameState.opponentIndex = -1;
                                    GameState.opponentNextStep = 0;
                                    break;
                                case 3 :
                                    if (!GameState.leftRefilled && GameState.isMoveDone(2))
                                    {
                                        GameState.pileTopLeft = GameState.animCards[2];
                                        GameState.animCards[2] = -1;
                                        GameState.leftRefilled = true;
                                        GameState.playSoundDelayed(2, 1, false, 15);
                                    }

                                    if (!GameState.rightRefilled && GameState.isMoveDone(3))
                                    {
                                        GameState.pileTopRight = GameState.animCards[3];
                                        GameState.animCards[3] = -1;
                                        GameState.rightRefilled = true;
                                    }

                                    // Both piles have to finish before the step ends. The two
                                    // flags keep the pile card from being taken twice if one
                                    // animation ends first.
                                    if (GameState.leftRefilled && GameState.rightRefilled)
                                    {
                                        ++GameState.moves;
                                        GameState.leftRefilled = false;
                                        GameState.rightRefilled = false;
                                        GameState.opponentNextStep = 0;
                                    }
                                    break;
                                case 4 :
                                    // the rejected card goes back to its place
                                    GameState.opponentBlocked = true;

                                    if (GameState.isMoveDone(1))
                                    {
                                        CardGame.setStatus(-1, -1);

                                        GameState.opponentHand[GameState.opponentIndex] = (short) GameState.opponentCard;
                                        GameState.opponentCard = -1;
                                        GameState.opponentIndex = -1;

                                        GameState.opponentNextStep = 0;
                                    }
                                    break;
                            }

                            break;
                    }

                    if (GameState.tutorialMode)
                    {
                        GameCore.setOptions(true, 0, 8);
                        boolean move2Result = false;

                        // Tutorial goals: type -4 needs cards placed and -7 needs cards turned
                        // over. The threshold is the entry right after goalIndex.
                        if (GameState.goalType == -4 && GameState.cardsPlaced >= GameState.goals[GameState.goalIndex + 1]
                                || GameState.goalType == -7 && GameState.flipCount >= GameState.goals[GameState.goalIndex + 1])
                            move2Result = true;

                        if (move2Result || CardGame.softKeyPressed(1))
                        {
                            GameCore.runScript();
                            SolitaireGame.switchScreen(38, false, false);
                        }
                    }

                    // Shown once per save: progress[12] is set and saved before the popup opens.
                    if (!GameState.tutorialMode && GameState.progress[12] == 0
                            && (GameState.mode == 0 || GameState.mode == 1 || GameState.mode == 2 || GameState.mode == 8 || GameState.mode == 10)
                            && CardGame.timerDone(14) && GameState.state == 64 && GameState.dragCard == -1)
                    {
                        GameState.progress[12] = 1;
                        CardGame.saveGame();
                        GameState.showPopup(GameState.getText(328), false, 32, false, false, 9, !GameState.popupsHidden, false, false, 2, true);
                    }

                    if (GameState.nextState == 64 && GameState.hintVisible && CardGame.timerDone(12))
                    {
                        GameState.hintVisible = false;
                    }

                    // The hover shift is undone when it is reset, when another pile is touched,
                    // when a drag starts, or after 1000 ms.
                    if (GameState.hoverReset || GameState.hoverStack != -1 && GameState.touchedStack != -1 && GameState.touchedStack != GameState.hoverStack
                            || GameState.hoverStack != -1 && (GameState.dragging || GameState.now - GameState.hoverTime > 1000))
                    {
                        if (GameState.hoverShifted)
                        {
                            GameState.hoverShifted = false;
                            CardGame.shiftStack(GameState.hoverStack, -GameState.hoverShift);
                        }

                        GameState.hoverReset = false;
                        GameState.hoverStack = -1;
                    }

                    GameState.updateHud();

                    if (GameState.gameType == 0 && !GameState.tutorialMode && GameState.mode < 12)
                    {
                        updateHintState();
                    }

                    // account time
                    if (GameState.state != 62 && GameState.state != 63 && GameState.state != 82)
                    {
                        // Time does not count on the end screens 62, 63 and 82.
                        GameState.elapsedTime += (long) GameState.frameTime;

                        if (!GameState.tutorialMode && GameState.timedGame)
                        {
                            // account limit time
                            GameState.timeLeft -= GameState.frameTime;
                            // The clock stops at zero. The game is lost only from the main state
                            // 64, so a move in progress can finish first.
                            if (GameState.timeLeft <= 0)
                            {
                                GameState.timeLeft = 0;
                                if (GameState.state == 64) CardGame.setPhase(63);
                            }
                        }
                    }

                    if (GameState.inputPending)
                    {
                        GameState.flushInput();
                        GameState.inputPending = false;
                    }
                    break;
            }
        }
        else
        {
            // The pause screen is not shown during the tutorial or on the end screens 62 and 63.
            if (!GameState.tutorialMode && GameState.state != 62 && GameState.state != 63)
                SolitaireGame.switchScreen(24, false, true);
        }
    }

    /**
     * True once 200 ms have passed since lastMoveTime. The hint key uses it so that holding the
     * key does not fire a new hint every frame.
     */
    public static final boolean isDelayPassed()
    {
        if (System.currentTimeMillis() - GameState.lastMoveTime >= 200L) return true;
        return false;
    }

    /**
     * Effects use a ring of 10 slots. The eleventh effect replaces the first, so at most 10 run at
     * once.
     */
    public static final void addEffect(Icon icon, int fxState, int frame, int positionX, int positionY, int animId)
    {
        GameState.effectsIdle = false;
        GameState.effectStates[GameState.effectIndex] = (byte) fxState;
        GameState.effects[GameState.effectIndex] = new Sprite(icon, positionX, positionY);
        GameState.effects[GameState.effectIndex].setAnimation(0, animId, true);

        if (++GameState.effectIndex >= 10)
            GameState.effectIndex = 0;
    }

    /**
     * Shows the text pages four lines at a time. From screens 38 or 33, soft key 19 leaves the
     * game instead of turning the page.
     */
    public static final void loadLevelCards()
    {
        SolitaireGame.updateTimers();
        GameState.updateWidget(24, GameState.frameTime);
        GameState.anims[25].update(GameState.frameTime);

        if (GameState.prevScreen != 38 && GameState.prevScreen != 33 || GameState.softKey != 19)
        {
            // Moving to the next page takes soft key 18, soft key 19 on a page with a choice, or
            // key 5 on a page without one. Any other input only scrolls.
            if (GameState.softKey != 18 && (!GameState.keyPressed(5) || GameState.pageHasChoice[GameState.page])
                    && (GameState.softKey != 19 || !GameState.pageHasChoice[GameState.page]))
            {
                // scroll the page text
                if (GameState.keyPressed(2))
                {
                    // Scrolling moves four lines, and only while a further line exists. Example:
                    // with 10 lines the start goes 0, 4, 8 and stops there.
                    if (GameState.scroll + 4 < GameState.lineCount)
                    {
                        GameState.scroll += 4;
                        GameState.locateSlot(24, 2);
                        GameState.widgetScroll = GameState.scroll;
                        GameState.applyWidget(24, 2);
                    }
                }
                else if (GameState.keyPressed(1) && GameState.scroll - 4 >= 0)
                {
                    GameState.scroll -= 4;
                    GameState.locateSlot(24, 2);
                    GameState.widgetScroll = GameState.scroll;
                    GameState.applyWidget(24, 2);
                }
            }
            else
            {
                if (GameState.focusedItem == -1)
                {
                    GameState.playSound(9, 1);
                }

                if (GameState.keyPressed(5))
                {
                    GameState.softKey = 18;
                }

                GameState.lastSoftKey = GameState.softKey;

                // With no page count set, page 3 is treated as the last page.
                if (GameState.page == (GameState.pageCount > 0 ? GameState.pageCount - 1 : 3))
                {
                    if (GameState.returnToMenu)
                        GameState.switchTo(GameState.nextScreenId, true);
                    else SolitaireGame.switchScreen(GameState.nextScreenId, true, GameState.resumeFlag);
                }
                else
                {
                    // Page numbers wrap at 4, so no more than four pages are ever stepped through.
                    GameState.page = (GameState.page + 1) % 4;
                    showPage();
                }
            }

            // The up arrow is shown only when the text is scrolled, and the down arrow only while
            // lines are left below.
            if (GameState.scroll == 0) GameState.setWidgetVisible(24, 4, false);
            else GameState.setWidgetVisible(24, 4, true);

            if (GameState.scroll + 4 >= GameState.lineCount)
            {
                GameState.setWidgetVisible(24, 3, false);
                return;
            }

            GameState.setWidgetVisible(24, 3, true);
            return;
        }

        GameState.leaveGame();
    }

    /**
     * Gives the next Klondike move in turn, in this fixed order: waste to foundation, waste to
     * tableau, tableau to foundation, tableau to tableau. It uses the same hintSkip numbering as
     * findHint, so each call gives the next candidate and restarts when the list runs out.
     * selectNextScreen calls it too, which moves the hint position as a side effect.
     */
    private static boolean findMove()
    {
        while (true)
        {
            GameState.hintFromType = -1;
            GameState.hintToType = -1;
            // The count starts at 1, so the waste-to-foundation move is always candidate 1. Both
            // of its branches store hintSkip = 1.
            int scannedCount = 1;

            // The waste is looked at only while hintSkip is 0. Once candidate 1 has been shown,
            // later calls skip the whole waste part.
            if (GameState.waste[0] != -1 && 1 > GameState.hintSkip)
            {
                final short ST2Card = GameState.waste[CardGame.count(GameState.waste) - 1];
                final int ST2CardRank = getRank(ST2Card);
                final int ST2CardSuit = GameCore.getSuit(ST2Card);

                // ace on an empty foundation?
                if (ST2CardRank == 0 && GameState.foundations[ST2CardSuit][0] == -1)
                {
                    GameState.hintFromType = 3;
                    GameState.hintToType = 1;
                    GameState.hintToStack = ST2CardSuit;
                    GameState.hintSkip = 1;
                    return true;
                }

                // The waste card fits when it is exactly one rank above the foundation top.
                // Example: a rank 4 card on a foundation showing rank 3.
                if (GameState.foundations[ST2CardSuit][0] != -1)
                {
                    short topFreeCard = GameState.foundations[ST2CardSuit][CardGame.count(GameState.foundations[ST2CardSuit]) - 1];

                    if (ST2CardRank - getRank(topFreeCard) == 1)
                    {
                        GameState.hintFromType = 3;
                        GameState.hintToType = 1;
                        GameState.hintToStack = ST2CardSuit;
                        GameState.hintSkip = 1;
                        return true;
                    }
                }

                // The tableau loop counts one candidate per pile, whether the pile is empty or
                // not, so the numbering stays fixed for a given board.
                for (int sourceStackIndex = 0; sourceStackIndex < GameState.tableau.length; ++sourceStackIndex)
                {
                    ++scannedCount;

                    if (scannedCount > GameState.hintSkip)
                    {
                        if (GameState.tableau[sourceStackIndex][0] == -1)
                        {
                            // king to empty place?
                            if (ST2CardRank == 12)
                            {
                                GameState.hintFromType = 3;
                                GameState.hintToType = 2;
                                GameState.hintToStack = sourceStackIndex;
                                GameState.hintToIndex = 0;
                                GameState.hintSkip = scannedCount;
                                return true;
                            }
                        }
                        else
                        {
                            // card can be added to the stack?
                            short topStackCard = GameState.tableau[sourceStackIndex][CardGame.count(GameState.tableau[sourceStackIndex]) - 1];

                            if (isPlayable(topStackCard, ST2Card))
                            {
                                GameState.hintFromType = 3;
                                GameState.hintToType = 2;
                                GameState.hintToStack = sourceStackIndex;
                                GameState.hintToIndex = CardGame.count(GameState.tableau[sourceStackIndex]) - 1;
                                GameState.hintSkip = scannedCount;
                                return true;
                            }
                        }
                    }
                }
            }

            // move from a stack to a foundation
            for (int sourceStackIndex = 0; sourceStackIndex < GameState.tableau.length; ++sourceStackIndex)
            {
                if (GameState.tableau[sourceStackIndex][0] == -1) continue;
                final short topCard = GameState.tableau[sourceStackIndex][CardGame.count(GameState.tableau[sourceStackIndex]) - 1];

                // Face-down tops are not counted. A card turned over between calls therefore
                // changes the numbering that follows it.
                if (CardGame.isOpen(topCard))
                {
                    ++scannedCount;

                    if (scannedCount > GameState.hintSkip)
                    {
                        final int topCardSuit = GameCore.getSuit(topCard);
                        final int topCardRank = getRank(topCard);

                        if (CardGame.count(GameState.foundations[topCardSuit]) > 0)
                        {
                            short topSuitCard = GameState.foundations[topCardSuit][CardGame.count(GameState.foundations[topCardSuit]) - 1];
                            final int topSuitCardRank = getRank(topSuitCard);

                            // The difference check alone already covers rank 1 on rank 0. A
                            // foundation with count 0 is handled by the ace branch below.
                            if ((topCardRank == 1 && topSuitCardRank == 0) || (topCardRank - topSuitCardRank == 1))
                            {
                                GameState.hintFromType = 2;
                                GameState.hintFromStack = sourceStackIndex;
                                GameState.hintFromIndex = CardGame.count(GameState.tableau[sourceStackIndex]) - 1;
                                GameState.hintToType = 1;
                                GameState.hintToStack = topCardSuit;
                                GameState.hintSkip = scannedCount;
                                return true;
                            }
                        }
                        else if (topCardRank == 0)
                        {
                            GameState.hintFromType = 2;
                            GameState.hintFromStack = sourceStackIndex;
                            GameState.hintFromIndex = CardGame.count(GameState.tableau[sourceStackIndex]) - 1;
                            GameState.hintToType = 1;
                            GameState.hintToStack = topCardSuit;
                            GameState.hintSkip = scannedCount;
                            return true;
                        }
                    }
                }
            }

            // stack vs stack move
            for (int destinationStackIndex = 0; destinationStackIndex < GameState.tableau.length; ++destinationStackIndex)
            {
                short targetCard = -1;

                if (CardGame.count(GameState.tableau[destinationStackIndex]) > 0) targetCard = GameState.tableau[destinationStackIndex][CardGame.count(GameState.tableau[destinationStackIndex]) - 1];

                for (int sourceStackIndex = 0; sourceStackIndex < GameState.tableau.length; ++sourceStackIndex)
                {
                    if (GameState.tableau[sourceStackIndex][0] == -1 || sourceStackIndex == destinationStackIndex) continue;
                    final int stackCardSize = CardGame.count(GameState.tableau[sourceStackIndex]);

                    for (int km = stackCardSize; km > 0; --km)
                    {
                        final short movedCard = GameState.tableau[sourceStackIndex][km - 1];

                        // The movable run ends at the first face-down card, or where a card cannot
                        // be placed on the one below it.
                        if (!CardGame.isOpen(movedCard) || (km != stackCardSize && !isPlayable(GameState.tableau[sourceStackIndex][km - 1], GameState.tableau[sourceStackIndex][km])))
                        {
                            break;
                        }

                        ++scannedCount;

                        // A run start is offered only if it uncovers something useful: it is the
                        // bottom card, or the card under it does not take it, or the card under it
                        // can go to its foundation. This avoids hints that only swap equal
                        // positions.
                        if (scannedCount > GameState.hintSkip
                                && (km <= 1 || !isPlayable(GameState.tableau[sourceStackIndex][km - 2], GameState.tableau[sourceStackIndex][km - 1])
                                || CardGame.canMoveHome(GameCore.getSuit(GameState.tableau[sourceStackIndex][km - 2]), GameState.tableau[sourceStackIndex][km - 2])))
                        {
                            // A king is moved to an empty pile only if it does not already sit at
                            // the bottom of its own pile.
                            if (targetCard == -1 && getRank(movedCard) == 12 && km - 1 > 0)
                            {
                                // king moves to an empty stack
                                GameState.hintFromType = 2;
                                GameState.hintToType = 2;
                                GameState.hintFromStack = sourceStackIndex;
                                GameState.hintFromIndex = km - 1;
                                GameState.hintToStack = destinationStackIndex;
                                GameState.hintToIndex = 0;
                                GameState.hintSkip = scannedCount;
                                return true;
                            }

                            if (CardGame.isOpen(targetCard) && isPlayable(targetCard, movedCard))
                            {
                                GameState.hintFromType = 2;
                                GameState.hintToType = 2;
                                GameState.hintFromStack = destinationStackIndex;
                                GameState.hintFromIndex = CardGame.count(GameState.tableau[destinationStackIndex]) - 1;
                                GameState.hintToStack = sourceStackIndex;
                                GameState.hintToIndex = km - 1;
                                GameState.hintSkip = scannedCount;
                                return true;
                            }
                        }
                    }
                }
            }

            // Same restart rule as in findHint: one full pass from 0 without a hit means there is
            // no move.
            if (GameState.hintSkip <= 0) return false;
            GameState.hintSkip = 0;
        }
    }

    /**
     * Has to run before addEffect, which writes into these arrays at effectIndex.
     */
    public static final void initEffectQueue()
    {
        GameState.clearEffects();
        GameState.effectsIdle = true;
        GameState.effectIndex = 0;
        GameState.effects = new Sprite[10];
        GameState.effectStates = new byte[10];
    }

    /**
     * Draws the background picked by backgroundId into the back buffer, stores the id in
     * GameState.background, and then points graphics back at the screen. Ids -1 and 0 return early
     * and leave the stored id as it was.
     */
    public static final void drawScreen(int backgroundId)
    {
        if (backgroundId == -1 || backgroundId == 0) return;

        GameState.graphics = GameState.backBuffer.getGraphics();

        switch (backgroundId)
        {
            case 1 :
                GameState.drawBackdrop(GameState.graphics, GameState.wallpaper, 0, 0, 20, false);
                CardGame.refreshSlots();
                GameState.drawOverlay(GameState.graphics);
                break;
            case 2 :
                GameState.images[60].draw(GameState.graphics, 0, 0, 0, 0);
                GameState.backgrounds[32].draw(GameState.graphics, 0, 0, 44, 0);

                if (!GameState.tutorialMode && !GameState.boardHidden)
                    GameState.drawBoard(GameState.graphics);
                break;
            case 3 :
                GameState.images[60].draw(GameState.graphics, 0, 0, 0, 0);
                GameState.backgrounds[32].draw(GameState.graphics, 0, 0, 44, 0);
                CardGame.prepareBoard();
                GameCore.paint(GameState.graphics);
                GameState.fillGradient(0, 0, 88, 205, -100663296, -1778384896);
                GameState.fillGradient(88, 0, 176, 205, -100663296, -1778384896);
                break;
            case 4 :
                GameState.setColor(3368448);
                GameState.fillRect(0, 0, 176, 205);
                break;
            case 5 :
                GameState.backgrounds[46].draw(GameState.graphics, 0, 0, 0, 0);
                GameState.drawWidget(GameState.graphics, 22, 0, 0);
                break;
            case 6 :
                GameState.backgrounds[46].draw(GameState.graphics, 0, 0, 0, 0);
                break;
            case 8 :
                if (GameState.images[37 + GameState.difficulty] != null)
                {
                    GameState.images[35] = GameState.images[37 + GameState.difficulty];
                }

            // There is no break above, so background 8 swaps in the difficulty image and then
            // continues with the drawing for 7.
            case 7 :
                GameState.images[43].draw(GameState.graphics, 0, 0, 0, 0);

                if (GameState.showTitle)
                {
                    GameState.setWidgetText(1, 0, GameState.getText(GameState.titleTextId()), 0);
                    GameState.drawWidget(GameState.graphics, 1, 0, 0);
                }
                break;
            case 9 :
                GameState.images[60].draw(GameState.graphics, 0, 0, 0, 0);
                GameState.backgrounds[32].draw(GameState.graphics, 0, 0, 44, 0);

                if (!GameState.tutorialMode)
                    GameState.drawBoard(GameState.graphics);

                CardGame.drawScore(GameState.graphics, false);
                GameCore.paint(GameState.graphics);
                break;
            case 11 :
                GameState.drawBackdrop(GameState.graphics, GameState.wallpaper, 0, 0, 20, false);
                GameCore.paint(GameState.graphics);

            // Background 11 falls through to here after painting the game, so 10 and 11 share the
            // menu and the two shaded halves.
            case 10 :
                SolitaireGame.paintScreen(GameState.graphics);
                GameState.fillGradient(0, 0, 88, 205, -100663296, -1778384896);
                GameState.fillGradient(88, 0, 176, 205, -100663296, -1778384896);
                break;
            case 12 :
                GameState.images[60].draw(GameState.graphics, 0, 0, 0, 0);
                GameState.backgrounds[32].draw(GameState.graphics, 0, 0, 44, 0);
                GameState.drawWidget(GameState.graphics, 25, 0, 0);
                break;
            case 13 :
                GameState.images[60].draw(GameState.graphics, 0, 0, 0, 0);
                GameState.backgrounds[32].draw(GameState.graphics, 0, 0, 44, 0);
                break;
            case 14 :
                GameState.drawBackdrop(GameState.graphics, GameState.wallpaper, 0, 0, 20, false);
                break;
            case 15 :
                if (GameState.prevScreen != 13)
                    GameState.drawBackdrop(GameState.graphics, GameState.wallpaper, 0, 0, 20, false);
                if (GameState.screen == 31)
                    GameState.drawWidget(GameState.graphics, 29, 0, 0);
                break;
            case 16 :
                GameState.drawBackdrop(GameState.graphics, GameState.wallpaper, 0, -16, 20, false);
                break;
            case 17 :
                GameState.images[60].draw(GameState.graphics, 0, 0, 0, 0);
                GameState.backgrounds[32].draw(GameState.graphics, 0, 0, 44, 0);
                CardGame.prepareBoard();
                SolitaireGame.drawMenuList(GameState.graphics);
                GameState.fillGradient(0, 0, 88, 205, -100663296, -1778384896);
                GameState.fillGradient(88, 0, 176, 205, -100663296, -1778384896);
                break;
            case 18 :
                GameState.images[60].draw(GameState.graphics, 0, 0, 0, 0);
                GameState.backgrounds[32].draw(GameState.graphics, 0, 0, 44, 0);
                SolitaireGame.drawMenuList(GameState.graphics);
                CardGame.drawScore(GameState.graphics, false);
                break;
            case 19 :
                GameState.setColor(3368448);
                GameState.fillRect(0, 0, 176, 205);
                CardGame.drawTable(GameState.graphics);
                SolitaireGame.paintHand(GameState.graphics);
                break;
            case 20 :
                CardGame.prepareBoard();
                GameCore.paint(GameState.graphics);
                CardGame.drawScore(GameState.graphics, false);
                break;
            case 21 :
                GameState.setColor(3368448);
                GameState.fillRect(0, 0, 176, 205);
                GameState.drawWidget(GameState.graphics, 9, 0, 0);
                break;
            case 22 :
                GameState.drawBackdrop(GameState.graphics, GameState.wallpaper, 0, 0, 20, false);
                GameState.drawWidget(GameState.graphics, 14, 0, 0);
                break;
            case 23 :
                GameState.drawBackdrop(GameState.graphics, GameState.wallpaper, 0, 0, 20, false);
                GameState.drawWidget(GameState.graphics, 16, 0, 0);
                break;
            case 24 :
                GameState.drawBackdrop(GameState.graphics, GameState.wallpaper, 0, 0, 20, false);
                GameState.drawWidget(GameState.graphics, 17, 0, 0);
                break;
            case 25 :
                GameState.drawBackdrop(GameState.graphics, GameState.wallpaper, 0, 0, 20, false);
                GameState.drawWidget(GameState.graphics, 15, 0, 0);
                break;
            case 26 :
                GameState.images[60].draw(GameState.graphics, 0, 0, 0, 0);
                GameState.backgrounds[32].draw(GameState.graphics, 0, 0, 44, 0);

                if (!GameState.tutorialMode && !GameState.boardHidden)
                {
                    GameState.drawBoard(GameState.graphics);
                    CardGame.drawScore(GameState.graphics, false);
                }
                break;
            case 27 :
                GameState.drawBackdrop(GameState.graphics, GameState.wallpaper, 0, 0, 20, false);
                GameState.setWidgetText(6, 11, null, -1);
                GameState.drawOverlay(GameState.graphics);
                break;
            case 28 :
                GameState.drawBackdrop(GameState.graphics, GameState.wallpaper, 0, 0, 20, false);
                GameState.fillGradient(0, 0, 176, 205, -1610612736, -1610612736);
                GameState.drawWidget(GameState.graphics, 7, 0, 0);
                break;
            case 29 :
                GameState.drawWidget(GameState.graphics, 61, 0, 0);
                break;
            case 31 :
                GameState.drawBackdrop(GameState.graphics, GameState.splash, 0, 0, 20, false);
                break;
        }

        // Stored only after drawing, so the stored id always matches what the back buffer shows.
        GameState.background = backgroundId;
        GameState.graphics = GameState.screenGraphics();
    }

    /**
     * The card code keeps the rank in the low 4 bits and the suit in bits 4 and 5. Example: rank
     * 11, suit 2 gives 0x0B | 0x20 = 0x2B. A rank above 15 or a suit above 3 is cut down by the
     * masks. A -1 in either argument gives 0x200 instead of a card code.
     */
    public static short packCard(int rank, int suit)
    {
        return (short) ((rank == -1 || suit == -1) ? 0x200 : ((rank & 0xF) | ((suit & 0x3) << 4)));
    }

    /**
     * Reports the finished round to the online quest only when nothing is busy or waiting and the
     * game is online. Quest types 0 to 5 apply only to their own mode and only while the status
     * column is 0. All other cases use types 6 to 9.
     */
    public static void updateAnimState()
    {
        if (SolitaireHelper.isIdle() && CardGame.isOnline())
        {
            if (GameState.questTable[GameState.questType][GameState.statusColumn] == 0
                    && GameState.questMode == GameState.mode)
            {
                switch (GameState.questType)
                {
                    case 0 :
                        if (GameState.gameWon && GameState.cardsPlaced == GameState.cardsTotal)
                        {
                            GameState.submitScore(1);
                            break;
                        }
                        if (GameState.progress[466] > 0)
                        {
                            GameCore.completeQuest(false);
                        }
                        return;
                    case 1 :
                        if (GameState.gameWon)
                        {
                            GameState.submitScore(1);
                            break;
                        }
                        GameCore.completeQuest(false);
                        return;
                    case 2 :
                        if (GameState.gameWon)
                        {
                            // elapsedTime is in milliseconds and questValue in seconds, so the
                            // time is divided by 1000 before comparing.
                            if (GameState.elapsedTime / 1000L < GameState.questValue)
                            {
                                GameCore.completeQuest(true);
                                break;
                            }
                            GameCore.completeQuest(false);
                        }
                        return;
                    case 3 :
                        GameState.submitScore(1);
                        return;
                    case 4 :
                        if (!GameState.gameWon)
                        {
                            GameState.submitScore(1);
                        }
                        return;
                    case 5 :
                        if (GameState.gameWon)
                        {
                            GameState.submitScore(1);
                        }
                        return;
                    default :
                        return;
                }
            }
            else
            {
                switch (GameState.questType)
                {
                    case 6 :
                        GameState.submitScore(GameState.cardsPlaced);
                        return;
                    case 7 :
                        GameState.submitScore(GameState.bestChain);
                        return;
                    case 8 :
                        GameState.submitScore(GameState.comboCount);
                        return;
                    case 9 :
                        GameState.submitScore(GameState.streak);
                        break;
                }
            }
        }
    }

    /**
     * Frees the cards and timers before the piles are set to null, then runs the exit action.
     * Codes 0 and 1 open screens 50 and 51, code 2 quits, and any other code only cleans up.
     * touchAreas is cleared last.
     */
    public static void resetGame()
    {
        CardGame.freeCards();
        GameCore.releaseCards();
        CardGame.stopTimers();

        GameState.tableau = null;
        GameState.stock = null;
        GameState.waste = null;
        GameState.boardHidden = false;

        switch (GameState.exitAction)
        {
            case 0 :
                GameState.openScreen(50);
                break;
            case 1 :
                GameState.openScreen(51);
                break;
            case 2 :
                GameState.quit();
                break;
        }

        GameState.touchAreas = null;
    }

    /**
     * Sets zone 0 or 1. Any index of 2 or more returns false, and a negative index throws
     * ArrayIndexOutOfBoundsException. zoneCount keeps the highest index used, so index 1 gives 1
     * and not 2.
     */
    public static boolean addFlag(int index, int x1, int y1, int x2, int y2, int cards, int frames, int scale, int state)
    {
        if (index >= 2) return false;
        if (GameState.zoneCount < index) GameState.zoneCount = index;

        // The bounds are put in order, and zoneX and zoneY keep the first point. Example: x1 30,
        // x2 10 gives left 10 and right 30, while zoneX stays 30.
        GameState.zoneLeft[index] = (short) (x1 < x2 ? x1 : x2);
        GameState.zoneTop[index] = (short) (y1 < y2 ? y1 : y2);
        GameState.zoneRight[index] = (short) (x1 > x2 ? x1 : x2);
        GameState.zoneBottom[index] = (short) (y1 > y2 ? y1 : y2);
        GameState.zoneX[index] = (short) x1;
        GameState.zoneY[index] = (short) y1;
        GameState.zoneValue[index] = (short) cards;
        GameState.zoneTimer[index] = 0;
        GameState.zoneDuration[index] = 13;
        GameState.zoneType[index] = (short) state;
        GameState.zoneActive[index] = true;
        return true;
    }

    /**
     * Moves the day cursor on the calendar page. Left and right stay within one week row, up and
     * down jump a week, and the month row changes the month.
     */
    public static void updateCalendar()
    {
        GameState.arrowLeft.update(GameState.frameTime);
        GameState.arrowRight.update(GameState.frameTime);

        // Column of the selected day, from 0 for Sunday to 6 for Saturday. Example: a month whose
        // first day has column 3, day 5: (4 % 7 + 3) % 7 = 0, a Sunday, so moving left is blocked
        // there.
        final int dayOfWeek = ((GameState.day - 1) % 7 + GameState.firstWeekdayCursor) % 7;

        if (GameState.keyPressed(3))
        {
            if (!GameState.monthFocus)
            {
                if (GameState.day != 1 && dayOfWeek != 0) advanceDay(-1);
            }
            else
            {
                // The month is changed first, so the length subtracted here is that of the month
                // just entered.
                changeDay(-1);
                GameState.dayOffset -= (GameState.monthLengths[GameState.month]);
                GameState.refreshCalendar();
            }
            drawScreen(24);
        }
        else if (GameState.keyPressed(4))
        {
            if (!GameState.monthFocus)
            {
                if (GameState.day != GameState.daysInMonth && dayOfWeek != 6) advanceDay(1);
            }
            else
            {
                // Going forward adds the length of the month that is left, so the month has to be
                // saved before changeDay replaces it.
                int oldMonth = GameState.month;
                changeDay(1);
                GameState.dayOffset += (GameState.monthLengths[oldMonth]);
                GameState.refreshCalendar();
            }
            drawScreen(24);
        }
        else if (GameState.keyPressed(1))
        {
            if (!GameState.monthFocus)
            {
                if (GameState.day - 7 > 0) advanceDay(-7);
            }
            else GameState.monthFocus = false;
            drawScreen(24);
        }
        else if (GameState.keyPressed(2))
        {
            // Moving down from the last week has no day to go to, so the focus moves to the month
            // row instead.
            if (GameState.day + 7 <= GameState.daysInMonth) advanceDay(7);
            else GameState.monthFocus = true;
            drawScreen(24);
        }

        final int lastCheckedDay = GameState.touchedDay(GameState.dayAreas);

        // touchedDay returns a zero-based day, so 1 is added. Touches past the month's length are
        // ignored.
        if (lastCheckedDay != -1 && lastCheckedDay + 1 <= GameState.monthLengths[GameState.month])
        {
            if (lastCheckedDay + 1 == 31) GameState.lastDayTouched = true;
            GameState.moveDay(lastCheckedDay + 1 - GameState.day);
            drawScreen(24);
            GameState.playSound(9, 1);
        }

        if (GameState.softKey == 18
                || GameState.softKey == 19
                || GameState.keyPressed(5))
        {
            // The single | evaluates keyPressed(5) even when softKey is already 18. Either way
            // counts as confirming, and softKey 19 alone counts as declining.
            GameState.calendarConfirmed = GameState.softKey == 18 | GameState.keyPressed(5);
            GameCore.refresh(true, true);
        }
    }

    /**
     * Clears all sprite state and any key waiting to be handled.
     */
    public static void clearPendingInput()
    {
        Sprite.resetAll();
        GameState.pendingKey = -1;
    }

    /**
     * Rank is the low 4 bits of the card code, as built by packCard. Rank 0 is treated as the ace
     * and 12 as the king throughout this file.
     */
    public static final int getRank(int cardValue)
    {
        // The -1 "no card" value is passed through as -1, so it never matches any rank from 0 to
        // 12 in the rank comparisons.
        if (cardValue == -1) return -1;
        return (cardValue) & 0xF;
    }

    /**
     * Case 2 is worth target * 1000 minus factor points for each started 10 units above the base.
     * Example: target 3, questValue 250, base 100, factor 2 gives 3000 - 15 * 2 = 2970. The
     * division is integer, so the 10-unit step is always rounded down.
     */
    public static void computeReward()
    {
        switch (GameState.questType)
        {
            case 2 :
                GameState.dayReward = GameState.questTable[GameState.questType][GameState.targetColumn] * 1000 - (GameState.questValue - GameState.questTable[GameState.questType][GameState.baseColumn]) / 10 * GameState.questTable[GameState.questType][GameState.factorColumn];
                break;
            default :
                // A target of 0 pays out the raw questValue, and any other target pays the
                // distance to it. Example: target 10, value 4, level 2 with the multiplier column
                // set, factor 5: (10 - 4) * (2 + 1) * 5 = 90.
                GameState.dayReward = GameState.questTable[GameState.questType][GameState.targetColumn] == 0 ? GameState.questValue : (GameState.questTable[GameState.questType][GameState.targetColumn] - GameState.questValue);
                GameState.dayReward *= GameState.questTable[GameState.questType][GameState.multiplierColumn] == 0 ? 1 : ((short) GameState.questLevels[GameState.questType] + 1);
                GameState.dayReward *= GameState.questTable[GameState.questType][GameState.factorColumn];
                break;
        }

        GameState.rewardIcon = GameState.random(2, 4);
        new StringBuffer().append("_m_nDayBetReward: ").append(GameState.dayReward).append("\n");
    }

    /**
     * Menu items are StringBuffers, and a leading '!' marks a disabled one. The item must not be
     * empty, because charAt(0) on an empty buffer throws StringIndexOutOfBoundsException.
     */
    public static final void setItemEnabled(int menuIndex, boolean isEnabled)
    {
        if (GameState.menuItems[menuIndex] == null) return;

        int offsetAction = 0;

        // a leading '!' marks a disabled item
        if (isEnabled)
        {
            if (GameState.menuItems[menuIndex].charAt(0) == '!')
            {
                GameState.menuItems[menuIndex].deleteCharAt(0);
                offsetAction = -1;
            }
        }
        else
        {
            if (GameState.menuItems[menuIndex].charAt(0) != '!')
            {
                GameState.menuItems[menuIndex].insert(0, '!');
                offsetAction = 1;
            }
        }

        // menuHeight changes by 14 only when the mark was really added or removed. Calling this
        // twice with the same value changes nothing.
        if (offsetAction == 0) return;

        if (offsetAction == 1)
            GameState.menuHeight += 14;
        else GameState.menuHeight -= 14;
    }

    /**
     * An empty pile is left as it is.
     */
    public static void flipTopCard(short[] stack)
    {
        int topCardIndex = CardGame.count(stack) - 1;
        if (topCardIndex >= 0)
        {
            stack[topCardIndex] = GameState.withFaceUp(stack[topCardIndex], true);
        }
    }

    /**
     * Loads one of three save records, picked by saveType. The fields are read in one fixed
     * sequence, so any change here has to match the code that writes the record, field by field. A
     * missing or empty record gives false and changes nothing.
     */
    public static boolean loadSave(int saveType, boolean lightweightLoad)
    {
        String saveName = saveType == 0 ? "pso3wtsg" : (saveType == 1 ? "pso3fpsg" : "pso3fqply");
        byte saveData[] = GameState.loadRecord(saveName);

        if (saveData == null || saveData.length == 0) return false;

        SolitaireGame.setReadSource(saveData, 0);

        GameState.mode = SolitaireGame.readByte();
        GameState.theme = SolitaireGame.readByte();
        // The record stores whole seconds, and elapsedTime is kept in milliseconds.
        GameState.elapsedTime = SolitaireGame.readIntValue() * 1000;
        GameState.difficulty = SolitaireGame.readByte();

        // -1 is not a valid difficulty here, and it is read as 0.
        if (GameState.difficulty == -1)
            GameState.difficulty = 0;

        GameState.cardsTotal = SolitaireGame.readByte();
        GameState.cardsPlaced = SolitaireGame.readByte();
        GameState.moves = SolitaireGame.readShort();
        GameState.soundOn = CardGame.readBoolean();
        GameState.score = SolitaireGame.readShort();
        GameState.bonusLevel = SolitaireGame.readByte();
        GameState.bonusType = SolitaireGame.readByte();
        GameState.bonusTime = SolitaireGame.readIntValue();
        GameState.bonusScore = SolitaireGame.readIntValue();
        GameState.bonusMoves = SolitaireGame.readIntValue();

        if (saveType == 0) GameState.restoreWorldState();
        // A light load stops after the header fields and world state, and it does not delete the
        // record.
        if (lightweightLoad) return true;

        GameState.started = CardGame.readBoolean();
        GameState.timedGame = CardGame.readBoolean();
        GameState.timeLeft = SolitaireGame.readIntValue();
        GameState.redealCount = SolitaireGame.readByte();
        GameState.stock = GameCore.readShortArray();
        GameState.waste = GameCore.readShortArray();
        GameState.freeCells = GameCore.readShortArray();
        GameState.reserves = CardGame.readCardStacks();
        GameState.tableau = CardGame.readCardStacks();
        GameState.foundations = CardGame.readCardStacks();

        GameState.state = SolitaireGame.readShort();
        GameState.nextState = SolitaireGame.readShort();
        GameState.prevState = SolitaireGame.readShort();

        GameState.stackBuffer = GameCore.readShortArray();
        GameState.animCards = GameCore.readShortArray();
        GameState.leftBuffer = GameCore.readShortArray();
        GameState.rightBuffer = GameCore.readShortArray();
        GameState.topBuffer = GameCore.readShortArray();
        GameState.bottomBuffer = GameCore.readShortArray();
        GameState.spareBuffer = GameCore.readShortArray();
        GameState.swapBuffer = GameCore.readShortArray();
        GameState.tempBuffer = GameCore.readShortArray();
        GameState.moveBuffer = GameCore.readShortArray();
        GameState.animCards = GameCore.readShortArray();

        GameState.dealOrder = CardGame.readBytes();
        GameState.unlockedModes = SolitaireGame.readBooleanArray();
        GameState.completedModes = SolitaireGame.readBooleanArray();

        GameState.targetFoundation = SolitaireGame.readShort();
        GameState.targetStack = SolitaireGame.readShort();
        GameState.foundationIndex = SolitaireGame.readShort();
        GameState.hintFromStack = SolitaireGame.readShort();
        GameState.hintFromIndex = SolitaireGame.readShort();
        GameState.destStack = SolitaireGame.readByte();

        GameState.savedDragCard = SolitaireGame.readShort();
        GameState.savedTarget = SolitaireGame.readShort();
        GameState.savedDragging = SolitaireGame.readShort();
        GameState.savedSource = SolitaireGame.readShort();
        GameState.flippedCard = SolitaireGame.readShort();

        GameState.dragCard = SolitaireGame.readShort();
        GameState.selectedStack = SolitaireGame.readShort();
        GameState.sourceStack = SolitaireGame.readShort();
        GameState.dragOrigin = SolitaireGame.readShort();
        GameState.shuffleSeed = CardGame.readBytes();
        GameState.dragCards = GameCore.readShortArray();
        GameState.dragCount = SolitaireGame.readShort();

        GameState.autoMovePending = CardGame.readBoolean();
        GameState.dealt = CardGame.readBoolean();
        GameState.dealStep = SolitaireGame.readByte();
        GameState.passCount = SolitaireGame.readByte();

        GameState.leftDone = CardGame.readBoolean();
        GameState.rightDone = CardGame.readBoolean();
        GameState.flipStack = SolitaireGame.readByte();
        GameState.dragMode = SolitaireGame.readShort();
        GameState.dealSpeed = SolitaireGame.readByte();
        GameState.autoComplete = CardGame.readBoolean();
        GameState.deckOrder = CardGame.readBytes();
        GameState.rounds = SolitaireGame.readByte();
        GameState.roundTime = SolitaireGame.readIntValue();
        GameState.playerName = GameState.loadName();
        GameState.redrawPending = CardGame.readBoolean();

        // The two saved sprites are restored only when their animation id is above 0.
        byte animId_1 = SolitaireGame.readByte();
        byte animId_2 = SolitaireGame.readByte();
        byte animFrame_1 = SolitaireGame.readByte();
        byte animFrame_2 = SolitaireGame.readByte();

        if (animId_1 > 0) GameState.anims[9].setAnimation(animFrame_1, animId_1, true);
        if (animId_2 > 0) GameState.anims[10].setAnimation(animFrame_2, animId_2, true);
        if (GameState.mode == 16) GameState.setupTwoPiles();

        // After a full load the record is deleted, so each save can be resumed only once.
        if (!lightweightLoad)
            SolitaireGame.deleteRecordStore(saveType == 0 ? "pso3wtsg" : (saveType == 1 ? "pso3fpsg" : "pso3fqply"));
        return true;
    }

    /**
     * Moves the viewed month in the calendar page mode.
     *
     * @param changeMonth -1 or +1 to change the month
     */
    private static void changeDay(int changeMonth)
    {
        // The month wraps between 0 and 11, and the year in the calendar changes with it. setMonth
        // then recomputes the length and the first weekday.
        GameState.month += changeMonth;
        if (GameState.month < 0)
        {
            GameState.month = 11;
            --GameState.year;
            GameState.calendar.set(Calendar.YEAR, GameState.year);
        }
        else if (GameState.month > 11)
        {
            GameState.month = 0;
            ++GameState.year;
            GameState.calendar.set(Calendar.YEAR, GameState.year);
        }

        setMonth(GameState.month);
        CardGame.updateDiaryPage();
    }

    /**
     * Bit 8 of pressedKeys drives a two-stage confirmation. The first press sets confirmShown.
     * Once confirmArmed is set, the next press opens the screen, and confirmDone keeps it from
     * opening twice.
     */
    public static final void handleSoftKeys()
    {
        if ((GameState.pressedKeys & 8) != 0)
        {
            if (GameState.isWidgetDone(GameState.okWidget))
            {
                if (!GameState.confirmShown && !GameState.confirmArmed)
                {
                    GameState.confirmShown = true;
                }
                else if (GameState.confirmArmed && !GameState.confirmDone)
                {
                    GameState.confirmDone = true;
                    GameState.openScreen(GameState.okWidget);
                }
            }
            else GameState.layoutWidget(GameState.okWidget);
        }
    }

    /**
     * Records -128, the same marker that command -127 looks for at the end of the history.
     */
    public static final void sendEnterKey()
    {
        GameCore.recordEvent(-128);
    }

    /**
     * Opens the current text page with four visible lines and the scroll at the top. The down
     * arrow (widget 4 slot 3) is shown only when the page has more than four lines.
     */
    public static final void showPage()
    {
        GameState.setWidgetVisible(24, 1, false);
        GameState.locateSlot(24, 2);
        int wrapWidth;
        GameState.wrapWidth = wrapWidth = GameState.wrapWidth;
        // wrapText returns the line count in element 0.
        short[] lines = GameState.images[GameState.fontIndex].wrapText(GameState.pageTexts[GameState.page], wrapWidth, false);
        GameState.lineCount = lines[0];
        GameState.scroll = 0;
        GameState.widgetScroll = 0;
        GameState.visibleLines = 4;
        GameState.applyWidget(24, 2);
        GameState.setWidgetVisible(24, 4, false);

        if (lines[0] > 4)
        {
            GameState.setWidgetVisible(24, 3, true);
        }

        GameState.setWidgetText(24, 2, GameState.pageTexts[GameState.page], 0);
        GameState.resetWidget(24);
        GameState.pressedKeys = 0;
        GameState.savedCursor = GameState.showCursor;
        GameState.showCursor = false;

        if (GameState.pageBackground != -1)
        {
            drawScreen(GameState.pageBackground);
            GameCore.addFlag(16);
        }

        if (GameState.pageHasChoice[GameState.page])
        {
            GameState.setWidgetVisible(24, 5, false);
        }
        else GameState.setWidgetVisible(24, 5, true);

        // The option set passed to setOptions depends on where the page was opened from: 8 after
        // screens 38 and 33, 4 on a page with a choice, otherwise -1.
        int disabledOptions;
        if (GameState.prevScreen != 38 && GameState.prevScreen != 33)
            disabledOptions = GameState.pageHasChoice[GameState.page] ? 4 : -1;
        else
            disabledOptions = 8;

        GameCore.setOptions(true, GameState.pageHasBack[GameState.page] ? 6 : 0, disabledOptions);
        GameCore.setHudAlpha(GameState.pageAlpha[GameState.page]);

        if (GameState.prevScreen != 27 && (GameState.prevScreen != 32 || !GameState.tutorialMode)
                && (GameState.prevScreen != 38 || GameState.goalIndex + GameState.goalStep < GameState.goals.length - 1))
        {
            GameState.playSound(17, 1);
        }
    }

    /**
     * Moves between game modes and scrolls the mode list. Modes run from 0 to 17 and wrap at both
     * ends.
     */
    public static void updateMonthView()
    {
        GameState.updateWidget(15, GameState.frameTime);
        GameState.arrowUp.update(GameState.frameTime);
        GameState.arrowDown.update(GameState.frameTime);
        GameState.arrowLeft.update(GameState.frameTime);
        GameState.arrowRight.update(GameState.frameTime);

        if (GameState.softKey == 19)
        {
            SolitaireGame.switchScreen(54, true, true);
            return;
        }

        if (GameState.keyPressed(3))
        {
            // skip locked modes
            while (CardGame.isLocked(GameState.mode - 1, LayoutConstants.lockedModes))
                --GameState.mode;
            // Locked neighbours are passed over first, and then one more step lands on the next
            // open mode. Example: from mode 5 with 4 and 3 locked, the loop stops at 3 and the
            // step gives 2.
            --GameState.mode;
            if (GameState.mode < 0) GameState.mode = 17;
            if (GameState.mode <= 17) GameState.applyMode();
            GameState.playSound(9, 1);
        }
        else if (GameState.keyPressed(4))
        {
            while (CardGame.isLocked(GameState.mode + 1, LayoutConstants.lockedModes))
                ++GameState.mode;
            ++GameState.mode;
            if (GameState.mode > 17) GameState.mode = 0;
            if (GameState.mode <= 17) GameState.applyMode();
            GameState.playSound(9, 1);
        }
        else if (GameState.keyPressed(1))
        {
            // The list offset stays between 13 and 19 (19 + 3 < 22 fails). Each step also moves
            // the two highlight widgets by one row.
            if (GameState.menuScroll > 13)
            {
                --GameState.menuScroll;
                GameState.layoutMenu();
                GameState.moveWidget(15, 13, 9, 0, GameState.rowHeight);
                GameState.moveWidget(15, 4, 9, 0, GameState.rowHeight);
                GameState.playSound(9, 1);
                drawScreen(25);
            }
        }
        else if (GameState.keyPressed(2))
        {
            if (GameState.menuScroll + 3 < 22)
            {
                ++GameState.menuScroll;
                GameState.layoutMenu();
                GameState.moveWidget(15, 13, 9, 0, -GameState.rowHeight);
                GameState.moveWidget(15, 4, 9, 0, -GameState.rowHeight);
                GameState.playSound(9, 1);
                drawScreen(25);
            }
        }
    }

    public static final void setOptionsTimer(int key, int timeoutSec)
    {
        GameState.setProgress(GameState.progress, key, timeoutSec);
    }

    /**
     * Klondike update for mode 0. It works out the card under the cursor, then runs the current
     * state. Slot numbers as in the comment below: 0-6 tableau, 7-10 foundations, 11 stock, 12
     * waste.
     */
    private static void updateKlondike()
    {
        short topCard = -1;

        if (GameState.cursor < 7)
        {
            topCard = GameState.top(GameState.tableau[GameState.cursor]);
        }
        else if (GameState.cursor == 11)
        {
            topCard = -1;
        }
        else if (GameState.cursor == 12)
        {
            topCard = GameState.top(GameState.waste);
        }
        else if (GameState.cursor >= 7 && GameState.cursor <= 10)
        {
            topCard = GameState.top(GameState.foundations[GameState.cursor - 7]);
        }

        // The hover preview is hidden whenever the card under the cursor changes or there is none.
        if (topCard == -1 || topCard != GameState.hoverCard)
        {
            GameState.setHoverVisible(false);
            GameState.hoverCard = topCard;
        }

        switch (GameState.state)
        {
            case 62 :
            case 63 :
                CardGame.updateMenu();
                break;

            case 64 :
            {
                // cursor: 0-6 stacks, 7-10 foundations, 11 stock, 12 waste
                if (GameCore.tryAutoMove(3, 3))
                {
                    if (GameState.cursor < 7)
                    {
                        if (GameState.cursor == 0) GameState.cursor = 6;
                        else --GameState.cursor;

                        // Empty piles are skipped unless the held card is a king. This needs a
                        // non-empty pile or a held king to end.
                        while (GameState.tableau[GameState.cursor][0] == -1 && getRank(GameCore.draggedCard()) != 12)
                        {
                            if (GameState.cursor == 0) GameState.cursor = 6;
                            else --GameState.cursor;
                        }
                    }
                    else if (GameState.cursor >= 7 && GameState.cursor <= 10)
                    {
                        // Moving up from the foundations passes empty ones and ends on the waste,
                        // or on the stock when the waste is empty.
                        if (GameState.cursor != 7)
                        {
                            --GameState.cursor;
                            while (true)
                            {
                                if (GameState.foundations[GameState.cursor - 7][0] != -1) break;

                                if (GameState.cursor == 7)
                                {
                                    if (GameState.waste[0] != -1)
                                    {
                                        GameState.cursor = 12;
                                        break;
                                    }
                                    GameState.cursor = 11;
                                    break;
                                }

                                --GameState.cursor;
                            }
                        }
                        else if (GameState.waste[0] != -1)
                        {
                            GameState.cursor = 12;
                        }
                        else GameState.cursor = 11;
                    }
                    else if (GameState.cursor == 12)
                    {
                        --GameState.cursor;
                    }
                }
                else if (GameCore.tryAutoMove(4, 3))
                {
                    if (GameState.cursor < 7)
                    {
                        if (GameState.cursor == 6) GameState.cursor = 0;
                        else ++GameState.cursor;

                        while (GameState.tableau[GameState.cursor][0] == -1 && getRank(GameCore.draggedCard()) != 12)
                        {
                            if (GameState.cursor == 6) GameState.cursor = 0;
                            else ++GameState.cursor;
                        }
                    }
                    else if (GameState.cursor >= 7 && GameState.cursor < 10)
                    {
                        int position = ++GameState.cursor;
                        boolean found = false;
                        // Moving down goes to the next non-empty foundation. If there is none, the
                        // cursor stays where it was.
                        for (; position - 7 < GameState.foundations.length; ++position)
                        {
                            if (GameState.foundations[position - 7][0] != -1)
                            {
                                found = true;
                                GameState.cursor = position;
                                break;
                            }
                        }

                        if (!found) --GameState.cursor;
                    }
                    else if (GameState.cursor == 11)
                    {
                        if (GameState.waste[0] != -1)
                        {
                            ++GameState.cursor;
                        }
                        else
                        {
                            int suit;
                            // Lands on the first non-empty foundation. If all are empty, this
                            // gives 11, the stock slot.
                            for (suit = 0; suit < GameState.foundations.length && GameState.foundations[suit][0] == -1; ++suit) {}
                            GameState.cursor = suit + 7;
                        }
                    }
                    else if (GameState.cursor == 12)
                    {
                        if (GameState.waste[0] != -1 && CardGame.canMoveWasteHome())
                        {
                            GameState.cursor = GameCore.getSuit(GameState.top(GameState.waste)) + 7;
                        }
                        else
                        {
                            int suit;
                            for (suit = 0; suit < GameState.foundations.length && GameState.foundations[suit][0] == -1; ++suit) {}
                            GameState.cursor = suit + 7;
                        }
                    }
                }
                else if (GameCore.tryAutoMove(1, 3))
                {
                    // Moving left from the tableau goes to the stock, or with one card held to the
                    // foundation of its suit (the waste for a waste card).
                    if (GameState.cursor < 7)
                    {
                        if (GameState.sourceStack == -1)
                        {
                            GameState.cursor = 11;
                        }
                        else if (GameState.dragCount == 1)
                        {
                            if (GameState.sourceStack == 12) GameState.cursor = 12;
                            else GameState.cursor = GameCore.getSuit(GameState.top(GameState.tableau[GameState.sourceStack])) + 7;
                        }
                    }
                }
                else if (GameCore.tryAutoMove(2, 3))
                {
                    if (GameState.cursor >= 7)
                    {
                        GameState.cursor = 0;
                        while (GameState.tableau[GameState.cursor][0] == -1 && getRank(GameCore.draggedCard()) != 12)
                        {
                            if (GameState.cursor == 6) GameState.cursor = 0;
                            else ++GameState.cursor;
                        }
                    }
                }
                else if (GameCore.tryAutoMove(5, 3))
                {
                    GameState.touchedStack = GameState.cursor;
                    GameState.selectPressed = true;
                }
                else
                {
                    // A queued move command takes priority over all other input in this frame.
                    if (processMoveCommand())
                    {
                        if (GameState.moveFinished)
                        {
                            if (GameState.moveTarget < 7)
                            {
                                CardGame.drawCard(56, 0, GameState.moveTarget, 4);
                            }

                            if (GameState.moveSource < 7)
                            {
                                CardGame.drawCard(56, 0, GameState.moveSource, 4);
                            }
                        }
                        return;
                    }

                    if (!GameState.tutorialMode && CardGame.softKeyPressed(1))
                    {
                        GameCore.clearSelection();
                        GameCore.tryLeaveRound(false);
                        return;
                    }

                    if (CardGame.softKeyPressed(2) && isDelayPassed())
                    {
                        if (findMove() && CardGame.autoMoveAllowed())
                        {
                            CardGame.startAnimation();
                            return;
                        }

                        GameState.cancelMove();
                        return;
                    }
                }

                if (GameState.autoMovePending)
                {
                    // look for a card that can go to its foundation on its own
                    boolean found;
                    autoSearch:
                    {
                        // Setting progress[3] to 1 turns the automatic foundation moves off
                        // completely.
                        if (GameState.progress[3] != 1)
                        {
                            for (int stackIndex = 0; stackIndex < 7; ++stackIndex)
                            {
                                if (GameState.tableau[stackIndex][0] != -1)
                                {
                                    int cardIndex = CardGame.count(GameState.tableau[stackIndex]) - 1;
                                    short card = GameState.tableau[stackIndex][cardIndex];

                                    // Bit 0x40 marks a card that was already chosen for an
                                    // automatic move. Checking it keeps the same card from being
                                    // chosen twice while its move is still running.
                                    if ((card >>> 6 & 1) == 0 && CardGame.canMoveHome(GameCore.getSuit(card), card) && !isNeededOnTableau(card))
                                    {
                                        GameState.targetFoundation = (GameState.foundationIndex = GameCore.getSuit(card)) + 7;
                                        GameState.sourceStack = stackIndex;
                                        // The copy in dragCards carries the 0x40 marker, and the
                                        // card on the pile is flagged through withFlag. Both
                                        // copies are marked, so neither the pile scan nor the drag
                                        // code starts a second move for it.
                                        GameState.dragCards[0] = (short) (card | 0x40);
                                        GameState.tableau[stackIndex][cardIndex] = GameCore.withFlag(card, true);
                                        GameState.dragCount = 1;
                                        GameState.autoMoveState = 71;
                                        found = true;
                                        break autoSearch;
                                    }
                                }
                            }

                            if (GameState.waste[0] != -1)
                            {
                                int cardIndex = CardGame.count(GameState.waste) - 1;
                                short card = GameState.waste[cardIndex];

                                if ((card >>> 6 & 1) == 0 && CardGame.canMoveHome(GameCore.getSuit(card), card) && !isNeededOnTableau(card))
                                {
                                    GameState.targetFoundation = (GameState.foundationIndex = GameCore.getSuit(card)) + 7;
                                    GameState.sourceStack = 12;
                                    GameState.autoMoveState = 84;
                                    GameState.waste[cardIndex] = GameCore.withFlag(card, true);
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
                        GameCore.recordEvent(-128);

                        // Only the first automatic move of a chain waits in state 94 for timer 15
                        // (1000 ms) and plays the sound. Later moves go straight to their state,
                        // so a long chain runs without pauses.
                        if (GameState.autoMoveCount == 0)
                        {
                            CardGame.setTimer(15, 1000L);
                            GameState.playSoundForced(0, 1, true);
                            GameState.nextState = 94;
                        }
                        else GameState.nextState = GameState.autoMoveState;

                        ++GameState.autoMoveCount;
                        return;
                    }

                    // Resetting the counter here means the next chain starts with the one-second
                    // pause again.
                    GameState.autoMovePending = false;
                    GameState.autoMoveCount = 0;
                }

                GameState.showCursor = true;

                touchHandling:
                {
                    // Touching a pile picks it up. On a tableau pile, a new touch takes the top
                    // card, while touching the same pile again asks takeCardsFromStack for more
                    // cards.
                    if (GameState.isPointerDown() && GameState.touchedStack != -1 && GameState.selectedStack == -1)
                    {
                        GameState.hintVisible = false;

                        if (GameState.touchedStack < 7)
                        {
                            GameState.selectedStack = GameState.touchedStack;

                            if (GameState.tableau[GameState.selectedStack][0] == -1)
                            {
                                SolitaireGame.drawCard(GameState.selectedStack, 56, GameState.selectedStack);
                                GameState.selectedStack = -1;
                            }
                            else
                            {
                                if (GameState.dragCount == 0)
                                {
                                    GameState.selectedStack = GameState.sourceStack = GameState.touchedStack;
                                    GameState.dragCards[0] = CardGame.pop(GameState.tableau[GameState.touchedStack]);
                                    GameState.dragCount = 1;
                                    GameState.dragCard = GameState.dragCards[0];
                                }
                                else if (GameState.sourceStack == GameState.touchedStack)
                                {
                                    new StringBuffer().append("take this cards (from stack #").append(GameState.sourceStack).append(")");
                                    GameState.dragCard = SolitaireGame.takeCardsFromStack();
                                }
                                else
                                {
                                    GameState.dragCount = 0;
                                    GameState.selectedStack = GameState.sourceStack = GameState.touchedStack;
                                    GameState.dragCards[GameState.dragCount++] = CardGame.pop(GameState.tableau[GameState.touchedStack]);
                                    GameState.dragCard = GameState.dragCards[0];
                                }

                                GameState.playSound(3, 1);
                            }
                        }
                        else if (GameState.touchedStack >= 7 && GameState.touchedStack <= 10)
                        {
                            GameState.selectedStack = GameState.touchedStack;
                            int suit = GameState.touchedStack - 7;

                            if (GameState.foundations[suit][0] != -1)
                            {
                                GameState.dragCard = CardGame.pop(GameState.foundations[suit]);
                                GameState.dragCards[0] = (short) GameState.dragCard;
                                GameState.dragCount = 1;
                                GameState.foundationIndex = suit;
                                GameState.selectedStack = GameState.sourceStack = GameState.touchedStack;
                                GameState.foundationSelected = -1;
                                // A card taken off a foundation is no longer placed.
                                --GameState.cardsPlaced;
                                GameState.playSound(3, 1);
                            }
                            else
                            {
                                GameState.selectedStack = -1;
                                SolitaireGame.drawCard(GameState.touchedStack, 56, GameState.touchedStack);
                            }
                        }
                        else if (GameState.touchedStack == 12)
                        {
                            if (GameState.waste[0] != -1)
                            {
                                GameState.sourceStack = GameState.selectedStack = GameState.touchedStack;
                                GameState.dragCount = 0;
                                GameState.dragCard = GameState.dragCards[GameState.dragCount++] = CardGame.pop(GameState.waste);
                                GameState.wasteSelected = false;
                                GameState.playSound(3, 1);
                            }
                            else
                            {
                                GameState.selectedStack = -1;
                                SolitaireGame.drawCard(GameState.touchedStack, 56, GameState.touchedStack);
                            }
                        }
                        else
                        {
                            GameState.selectedStack = -1;
                            SolitaireGame.drawCard(GameState.touchedStack, 56, GameState.touchedStack);
                        }
                    }
                    else if (GameState.isPointerReleased() && GameState.selectedStack != -1)
                    {
                        GameState.showCursor = false;
                        int freeStack = findFreeStack();
                        new StringBuffer().append("add card to stack #").append(freeStack);

                        // No target accepted the cards, so they go back to where they came from.
                        if (freeStack == -1)
                        {
                            selectEndState();
                        }
                        else if (freeStack < 7)
                        {
                            // The command that records the move depends on where the cards came
                            // from: the tableau (below 7), a foundation (7 to 10) or the waste
                            // (12).
                            if (isPlayable(GameState.top(GameState.tableau[freeStack]), GameCore.draggedCard()))
                            {
                                CardGame.setStatus(-1, -1);
                                GameState.targetStack = freeStack;
                                int movedCount = GameState.dragCount;

                                if (GameState.sourceStack < 7)
                                {
                                    SolitaireGame.drawArea(-126, GameState.targetStack, 0, GameState.sourceStack, movedCount, false);
                                }
                                else if (GameState.sourceStack >= 7 && GameState.sourceStack <= 10)
                                {
                                    GameState.pushMoveOffset(-113, GameState.targetStack, 0, GameState.sourceStack - 7, 7, movedCount, false);
                                }
                                else if (GameState.sourceStack == 12)
                                {
                                    GameState.pushMoveOffset(-112, GameState.targetStack, 0, GameState.sourceStack - 12, 12, movedCount, false);
                                }

                                GameCore.applyDrag();
                                SolitaireGame.markDirty(freeStack);
                                GameState.playSound(2, 1);
                                drawStacks(GameState.sourceStack, freeStack);

                                // If a face-down card lies under the moved cards, state 87 turns
                                // it over before the next move.
                                if (GameState.sourceStack < 7 && GameState.flipNeeded(0))
                                {
                                    GameState.nextState = 87;
                                }
                                else GameCore.clearSelection();
                            }
                            else selectEndState();
                        }
                        else if (freeStack >= 7 && freeStack <= 10)
                        {
                            int suit = freeStack - 7;

                            // Foundations take only single cards. The card is stored with bit 0x40
                            // set.
                            if (GameState.dragCount == 1 && CardGame.canMoveHome(suit, GameState.dragCard))
                            {
                                GameState.push(GameState.foundations[suit], (short) (GameState.dragCard | 0x40));

                                if (GameState.sourceStack < 7)
                                {
                                    SolitaireGame.drawArea(-124, suit, 7, GameState.sourceStack, -1, false);
                                }
                                else if (GameState.sourceStack == 12)
                                {
                                    GameState.pushMoveOffset(-114, suit, 7, GameState.sourceStack - 12, 12, -1, false);
                                }

                                drawStacks(GameState.sourceStack, freeStack);
                                ++GameState.cardsPlaced;
                                GameState.foundationChanged = true;
                                CardGame.setStatus(3, GameState.dragCard);
                                SolitaireGame.markDirty(freeStack);

                                if (GameState.sourceStack < 7 && GameState.flipNeeded(0))
                                {
                                    GameState.nextState = 87;
                                }
                                else
                                {
                                    selectNextScreen();
                                    GameCore.clearSelection();
                                }
                            }
                            else
                            {
                                CardGame.setCursorState(4, false, false);
                                selectEndState();
                            }
                        }
                    }
                    else if (GameState.touchedStack != -1 && !GameState.isPointerDown() && GameState.selectedStack == -1)
                    {
                        GameState.hintVisible = false;

                        if (GameState.touchedStack < 7)
                        {
                            if (canAutoMoveTop(GameState.tableau[GameState.touchedStack]))
                            {
                                if (GameState.canAutoPlay(GameState.touchedStack, true) || CardGame.keyHeld(5))
                                {
                                    GameState.wasteSelected = false;
                                    GameState.sourceStack = GameState.touchedStack;
                                    GameState.dragCount = 0;
                                    GameState.targetFoundation = GameCore.getSuit(GameState.top(GameState.tableau[GameState.touchedStack])) + 7;
                                    GameState.nextState = 71;
                                    break touchHandling;
                                }
                            }

                            // The || GameState.touchedStack != -1 part is true here anyway, so the
                            // isSelectable result never blocks this selection.
                            if (GameState.sourceStack == -1 && (SolitaireGame.isSelectable(GameState.touchedStack, true) || GameState.touchedStack != -1))
                            {
                                GameState.sourceStack = GameState.touchedStack;
                                CardGame.selectStack();
                                GameState.wasteSelected = false;
                            }
                            else if (GameState.touchedStack == GameState.sourceStack && (SolitaireGame.isSelectable(GameState.touchedStack, true) || GameState.touchedStack != -1))
                            {
                                // Index of the next card under the current selection, used to grow
                                // the selection by one card. A negative index means the whole pile
                                // is already selected.
                                int nextIndex = CardGame.count(GameState.tableau[GameState.sourceStack]) - 1 - GameState.dragCount;

                                if (nextIndex < 0)
                                {
                                    if (GameState.keyPressed(5))
                                    {
                                        SolitaireGame.deselect();
                                    }
                                }
                                else
                                {
                                    short nextCard = GameState.tableau[GameState.sourceStack][nextIndex];
                                    short selectedCard = GameCore.draggedCard();

                                    if (nextIndex >= 0 && isPlayable(nextCard, selectedCard))
                                    {
                                        if (GameState.fullStackSelected)
                                        {
                                            SolitaireGame.deselect();
                                        }
                                        else CardGame.selectStack();
                                    }
                                    else if (GameState.isTapped() || GameState.keyPressed(5))
                                    {
                                        SolitaireGame.deselect();
                                    }
                                }
                            }
                            else if (GameState.touchedStack != GameState.sourceStack && (SolitaireGame.isSelectable(GameState.touchedStack, true) || GameState.touchedStack != -1))
                            {
                                if (GameState.sourceStack < 7)
                                {
                                    short targetTop = GameState.top(GameState.tableau[GameState.touchedStack]);

                                    if (isPlayable(targetTop, GameCore.draggedCard()))
                                    {
                                        GameState.targetStack = GameState.touchedStack;
                                        GameState.nextState = 83;
                                    }
                                    else if (targetTop != -1)
                                    {
                                        GameState.dragCount = 0;
                                        GameState.sourceStack = GameState.touchedStack;
                                        CardGame.selectStack();
                                    }
                                }
                                else if (GameState.sourceStack >= 7 && GameState.sourceStack <= 10)
                                {
                                    boolean moved = false;
                                    short targetTop;

                                    // A foundation card may go onto an empty pile or onto a card
                                    // that canPlaceOn accepts.
                                    if (GameState.dragCards[0] != -1 && ((targetTop = GameState.top(GameState.tableau[GameState.touchedStack])) == -1 || SolitaireGame.canPlaceOn(targetTop, GameState.dragCards[0])))
                                    {
                                        GameState.targetStack = GameState.touchedStack;
                                        moved = true;
                                        GameState.foundationSelected = -1;
                                        GameState.nextState = 90;
                                    }

                                    if (!moved)
                                    {
                                        GameState.sourceStack = GameState.touchedStack;
                                        GameState.foundationSelected = -1;
                                        GameState.dragCount = 0;
                                        CardGame.selectStack();
                                    }
                                }
                                else if (GameState.sourceStack == 12)
                                {
                                    short wasteTop = GameState.top(GameState.waste);
                                    short targetTop;

                                    // An empty pile takes only a king from the waste. Otherwise
                                    // the usual placing rule applies.
                                    if ((targetTop = GameState.top(GameState.tableau[GameState.touchedStack])) == -1 ? getRank(wasteTop) == 12 : isPlayable(targetTop, wasteTop))
                                    {
                                        CardGame.setStatus(-1, -1);
                                        GameState.targetStack = GameState.touchedStack;
                                        GameState.nextState = 78;
                                    }
                                    else
                                    {
                                        GameState.sourceStack = GameState.touchedStack;
                                        GameState.wasteSelected = false;
                                        GameState.dragCount = 0;
                                        CardGame.selectStack();
                                    }
                                }
                            }
                        }
                        else if (GameState.touchedStack == 12)
                        {
                            if (CardGame.canMoveWasteHome())
                            {
                                if (GameState.canAutoPlay(GameState.touchedStack, true) || CardGame.keyHeld(5))
                                {
                                    GameState.nextState = 84;
                                    return;
                                }
                            }

                            if (GameState.waste[0] != -1 && !GameState.wasteSelected)
                            {
                                GameState.sourceStack = GameState.touchedStack;
                                GameState.wasteSelected = true;
                                GameState.foundationSelected = -1;
                                GameState.dragCards[0] = (short) GameState.top(GameState.waste);
                                GameState.dragCount = 1;
                            }
                        }
                        else if (GameState.touchedStack >= 7 && GameState.touchedStack <= 10)
                        {
                            int suit = GameState.touchedStack - 7;

                            if (GameState.sourceStack == -1)
                            {
                                SolitaireGame.selectFoundation(suit);
                            }
                            else if (GameState.sourceStack != -1)
                            {
                                if (GameState.sourceStack < 7)
                                {
                                    if (GameState.dragCount == 1 && CardGame.canMoveHome(suit, GameState.dragCards[0]))
                                    {
                                        GameState.dragCard = GameState.dragCards[0];
                                        GameState.targetFoundation = GameState.touchedStack;
                                        GameState.foundationIndex = suit;
                                        GameState.nextState = 71;
                                    }
                                    else SolitaireGame.selectFoundation(suit);
                                }
                                else if (GameState.sourceStack == 12)
                                {
                                    short wasteTop = GameState.top(GameState.waste);

                                    if (CardGame.canMoveHome(suit, wasteTop))
                                    {
                                        GameState.targetFoundation = (GameState.foundationIndex = GameCore.getSuit(wasteTop)) + 7;
                                        GameState.sourceStack = 12;
                                        GameState.nextState = 84;
                                    }
                                    else SolitaireGame.selectFoundation(suit);
                                }
                                else if (CardGame.canMoveWasteHome())
                                {
                                    GameState.nextState = 84;
                                }
                                else SolitaireGame.selectFoundation(suit);
                            }
                        }
                    }
                }

                // the stock was touched: deal the next card
                if (!GameState.isAreaTouched(GameState.touchAreas, 11) && (!GameState.keyPressed(5) || GameState.touchedStack != 11) || GameState.selectedStack != -1)
                {
                    break;
                }

                // A touch on the stock counts as a move and resets the idle counter before
                // dealing.
                ++GameState.moves;
                GameState.idleTicks = 0;
                SolitaireGame.drawCard(11, 56, 11);
                GameState.showCursor = false;
                GameState.nextState = 80;
                return;
            }

            // Waits for the card to land, applies the drag, then checks for a flip (only after the
            // state 83 tableau move), the win and a stuck board.
            case 67 :
                GameState.showCursor = false;

                if (GameState.isMoveDone(0))
                {
                    GameCore.applyDrag();

                    if (GameState.redrawPending)
                    {
                        SolitaireGame.markDirty(GameState.targetStack);
                        GameState.redrawPending = false;
                    }

                    GameState.playSound(2, 1);
                    CardGame.drawCard(56, 0, GameState.targetStack, 4);

                    if (CardGame.previousPhase() == 83)
                    {
                        CardGame.setStatus(-1, -1);

                        if (GameState.flipNeeded(0))
                        {
                            GameState.nextState = 87;
                            return;
                        }
                    }

                    GameCore.clearSelection();
                    GameState.autoMovePending = true;
                    selectNextScreen();
                    return;
                }
                break;

            case 71 :
            {
                GameState.showCursor = false;
                new StringBuffer().append("Source = ").append(GameState.sourceStack);
                new StringBuffer().append("Destanation = ").append(GameState.targetFoundation);

                // The card is taken off the pile at once, and the foundation gets it in state 72
                // once the animation finishes.
                GameState.dragCard = CardGame.pop(GameState.tableau[GameState.sourceStack]);
                GameState.dragMode = -1;
                GameState.foundationIndex = GameState.targetFoundation - 7;

                SolitaireGame.drawCardAnimated(GameState.stackX(GameState.sourceStack), GameState.stackY(GameState.sourceStack), GameState.stackX(GameState.targetFoundation), GameState.stackY(GameState.targetFoundation), GameState.dragCard, false);
                SolitaireGame.drawArea(-124, GameState.foundationIndex, 7, GameState.sourceStack, -1, false);
                GameState.redrawPending = true;
                GameState.nextState = 72;
                return;
            }

            case 72 :
                GameState.showCursor = false;

                if (GameState.isMoveDone(0))
                {
                    SolitaireGame.drawCard(11, 56, 11);

                    new StringBuffer().append("Moving to suit finished. Source index = ").append(GameState.sourceStack);

                    // Cards on foundations carry bit 0x40, and the withFlag mark from the
                    // auto-move search is removed.
                    GameState.push(GameState.foundations[GameState.foundationIndex], GameCore.withFlag((short) (GameState.dragCard | 0x40), false));

                    if (GameState.redrawPending)
                    {
                        SolitaireGame.markDirty(GameState.targetFoundation);
                        GameState.redrawPending = false;
                    }

                    CardGame.setCursorState(2, false, false);
                    ++GameState.cardsPlaced;
                    GameState.foundationChanged = true;

                    CardGame.setStatus(3, GameState.dragCard);
                    GameState.dragCard = -1;
                    GameState.dragCount = 0;
                    GameState.autoMovePending = true;

                    // A tableau source may have uncovered a face-down card. That card is turned
                    // over first, and the win check waits for it.
                    if (GameState.sourceStack < 7)
                    {
                        CardGame.drawCard(56, 0, GameState.sourceStack, 4);

                        if (GameState.flipNeeded(0))
                        {
                            GameState.nextState = 87;
                            return;
                        }
                    }

                    selectNextScreen();
                    GameCore.clearSelection();
                    return;
                }
                break;

            case 75 :
            {
                GameState.showCursor = false;

                final int lastCardIndex = CardGame.count(GameState.tableau[GameState.sourceStack]) - 1;
                final int cardOnDeckX = GameState.stackX(GameState.sourceStack);
                final int cardOnDeckY = GameState.stackY(GameState.sourceStack);

                int cardYOffset;

                CardGame.drawCard(56, 0, GameState.sourceStack, 4);

                // The card returns one cardOffsetY below an open top card and half that below a
                // face-down one. On an empty pile it returns one pixel above the slot.
                if (lastCardIndex >= 0)
                {
                    cardYOffset = GameState.stackY(GameState.sourceStack)
                            + (CardGame.isOpen(GameState.tableau[GameState.sourceStack][lastCardIndex])
                            ? GameState.cardOffsetY
                            : (GameState.cardOffsetY >> 1));
                }
                else cardYOffset = GameState.stackY(GameState.sourceStack) - 1;

                SolitaireGame.drawCardAnimated(cardOnDeckX, cardOnDeckY, GameState.stackX(GameState.sourceStack), cardYOffset, GameState.dragCard, false);
                GameState.dragCard = -1;
                GameState.targetStack = GameState.sourceStack;
                GameState.sourceStack = -1;
                GameState.nextState = 67;
                return;
            }

            case 77 :
                GameState.showCursor = false;

                if (GameState.isMoveDone(0))
                {
                    GameState.push(GameState.waste, GameState.dragCards[0]);
                    GameState.dragCount = 0;
                    GameState.autoMovePending = true;
                    SolitaireGame.drawCard(11, 56, 11);
                    GameCore.clearSelection();
                    GameState.nextState = 64;
                    return;
                }
                break;

            case 78 :
            {
                GameState.showCursor = false;
                GameState.dragCard = CardGame.pop(GameState.waste);

                GameState.locateSlot(56, 12);
                SolitaireGame.drawCardAnimated(GameState.slotX, GameState.slotY, GameState.stackX(GameState.targetStack),
                        GameState.stackY(GameState.targetStack) + (GameState.tableau[GameState.targetStack][0] == -1 ? 0 : GameState.cardOffsetY), GameState.dragCard, false);
                SolitaireGame.drawArea(-112, GameState.targetStack, 0, 12, 1, false);

                GameState.redrawPending = true;
                GameState.nextState = 67;
                GameState.wasteSelected = false;
                return;
            }

            case 79 : // return the card to its foundation
            {
                GameState.showCursor = false;
                // The foundation slot is the pile number plus 7, so the suit index is the slot
                // minus 7.
                GameState.foundationIndex = (GameState.targetFoundation = GameState.sourceStack) - 7;
                final int suitStackCardX = GameState.stackX(GameState.sourceStack);
                final int suitStackCardY = GameState.stackY(GameState.sourceStack);
                final int suitIndex = GameState.foundationIndex;

                GameState.locateSlot(56, suitIndex + 7);
                GameState.markRegion(suitIndex + 7, GameState.slotX, GameState.slotY, GameState.images[GameState.fontIndex].width(0), GameState.images[GameState.fontIndex].height(0));
                SolitaireGame.drawCardAnimated(suitStackCardX, suitStackCardY, GameState.stackX(GameState.sourceStack), GameState.stackY(GameState.sourceStack), GameState.dragCard, false);
                GameState.nextState = 72;
                return;
            }

            case 80 :
            {
                GameState.showCursor = false;

                // One face-up card goes from the stock to the waste, and state 77 puts it on the
                // waste when it lands.
                if (GameState.stock[0] != -1)
                {
                    // deal the next stock card to the waste
                    GameState.dragCards[0] = GameState.withFaceUp(CardGame.pop(GameState.stock), true);
                    GameState.dragCount = 1;

                    final int stockX = GameState.stackX(11);
                    final int stockY = GameState.stackY(11);
                    final int wasteX = GameState.stackX(12);
                    final int wasteY = GameState.stackY(12);

                    GameState.playSound(4, 1);
                    SolitaireGame.drawCardAnimated(stockX, stockY, wasteX, wasteY, GameState.dragCards[0], true);
                    GameState.flipStack = 11;
                    SolitaireGame.drawArea(-121, 12, 0, 11, 1, true);
                    GameState.nextState = 77;
                    return;
                }

                // the stock is empty: turn the waste over
                CardGame.moveStackBack(GameState.stock, GameState.waste, false);
                // The turnover is queued as -115, so the history holds one command for it.
                GameCore.pushCommand(-115);
                GameState.nextState = 64;
                return;
            }

            case 83 :
            {
                GameState.showCursor = false;
                GameState.dragCard = SolitaireGame.takeCardsFromStack();

                SolitaireGame.drawCardAnimated(GameState.stackX(GameState.sourceStack), GameState.stackY(GameState.sourceStack), GameState.stackX(GameState.targetStack),
                        GameState.stackY(GameState.targetStack) + (GameState.tableau[GameState.targetStack][0] == -1 ? 0 : GameState.cardOffsetY), GameState.dragCard, false);
                SolitaireGame.drawArea(-126, GameState.targetStack, 0, GameState.sourceStack, GameState.dragCount, false);
                CardGame.drawCard(56, 0, GameState.sourceStack, 4);
                GameState.redrawPending = true;
                GameState.nextState = 67;
                return;
            }

            case 84 :
            {
                GameState.showCursor = false;

                // The waste top goes to its foundation without the auto-move mark. Its slot is
                // cleared at once.
                GameState.dragCard = GameCore.withFlag(GameState.waste[CardGame.count(GameState.waste) - 1], false);
                GameState.waste[CardGame.count(GameState.waste) - 1] = -1;
                int PosX = GameState.stackX(GameState.targetFoundation);
                int PosY = GameState.stackY(GameState.targetFoundation);

                GameState.locateSlot(56, 12);
                SolitaireGame.drawCardAnimated(GameState.slotX, GameState.slotY, PosX, PosY, GameState.dragCard, false);
                SolitaireGame.drawArea(-114, GameState.foundationIndex, 7, 12, -1, false);

                GameState.redrawPending = true;
                GameState.nextState = 72;
                return;
            }

            case 85 :
            {
                GameState.showCursor = false;

                int PosX = GameState.stackX(GameState.sourceStack);
                int PosY = GameState.stackY(GameState.sourceStack);
                GameState.locateSlot(56, 12);
                GameState.markRegion(GameState.sourceStack, GameState.slotX, GameState.slotY, GameState.stackWidth(GameState.sourceStack), GameState.stackHeight(GameState.sourceStack));

                SolitaireGame.drawCardAnimated(PosX, PosY, GameState.slotX, GameState.slotY, GameState.dragCard, false);

                GameState.dragCard = -1;
                GameState.sourceStack = -1;
                GameState.nextState = 86;
                return;
            }

            case 86 :
                GameState.showCursor = false;

                if (GameState.isMoveDone(0))
                {
                    GameState.push(GameState.waste, GameState.animCards[0]);
                    GameState.autoMovePending = true;
                    GameCore.clearSelection();
                    GameState.playSound(2, 1);
                    GameState.nextState = 64;
                    return;
                }
                break;

            case 87 : // the uncovered card is turned face up
                GameState.showCursor = false;

                // The uncovered card is turned face up. A new move history entry and the quest
                // check follow.
                if (GameState.isMoveDone(0))
                {
                    GameCore.recordEvent(-128);
                    SolitaireGame.drawArea(-126, GameState.flipStack, 0, GameState.flipStack, 1, true);

                    ++GameState.flipCount;
                    SolitaireGame.updateCardAt(GameState.flipStack, GameState.withFaceUp(GameState.flipCard, true));

                    selectNextScreen();
                    GameState.autoMovePending = true;

                    if (GameState.gameType == 0 && !GameState.tutorialMode)
                    {
                        CardGame.checkQuest();
                    }

                    GameCore.clearSelection();
                    return;
                }
                break;

            case 90 :
            {
                GameState.showCursor = false;

                // A card taken back off a foundation lowers cardsPlaced, as every foundation pick
                // does.
                GameState.dragCard = CardGame.pop(GameState.foundations[GameState.sourceStack - 7]);
                --GameState.cardsPlaced;

                SolitaireGame.drawCardAnimated(GameState.stackX(GameState.sourceStack), GameState.stackY(GameState.sourceStack), GameState.stackX(GameState.targetStack), GameState.stackY(GameState.targetStack), GameState.dragCard, false);
                GameState.pushMoveOffset(-113, GameState.targetStack, 0, GameState.sourceStack - 7, 7, 1, false);
                GameState.playSound(3, 1);
                GameState.nextState = 67;
                return;
            }

            // The one-second pause before the first automatic move of a chain.
            case 94 :
                if (CardGame.timerDone(15))
                {
                    GameState.nextState = GameState.autoMoveState;
                    return;
                }
                break;
        }
    }

    /**
     * Returns the first slot from 0 to 10 that accepts the held cards, skipping the source. The
     * stock (11) and waste (12) are never returned, and -1 means no slot accepts them.
     */
    private static int findFreeStack()
    {
        for (int j = 0; j <= 10; ++j)
        {
            if (j == GameState.sourceStack) continue;
            // The highlight is on only during the canDrop check and is cleared before moving on or
            // returning.
            SolitaireGame.highlight(j, 56, j);

            if (CardGame.canDrop(GameState.sourceStack, j))
            {
                CardGame.unhighlight(j, 56, j);
                return j;
            }

            CardGame.unhighlight(j, 56, j);
        }

        return -1;
    }

    /**
     * Tells whether a card should stay on the tableau because a lower card of the other colour may
     * still need it. Aces and twos (rank below 2) never count as needed.
     */
    public static boolean isNeededOnTableau(int card)
    {
        int rank;

        if ((rank = getRank(card)) < 2) return false;

        // foundations of the opposite colour
        int firstSuit;
        int secondSuit;
        // Red cards look at foundations 2 and 3, black cards at 1 and 0, as the comment above
        // says, so the suit numbering has to keep the colours in these pairs.
        if (CardGame.isRed(card))
        {
            firstSuit = 2;
            secondSuit = 3;
        }
        else
        {
            firstSuit = 1;
            secondSuit = 0;
        }

        short surtCard_1 = GameState.top(GameState.foundations[firstSuit]);
        short surtCard_2 = GameState.top(GameState.foundations[secondSuit]);

        // The card may go up only when both other-colour foundations already hold rank - 1 or
        // higher. Example: a rank 5 card is free once both other-colour foundations show rank 4 or
        // more. An empty foundation always keeps the card on the tableau.
        if (surtCard_1 != -1 && getRank(surtCard_1) >= rank - 1 && surtCard_2 != -1 && getRank(surtCard_2) >= rank - 1)
        {
            return false;
        }

        return true;
    }
}
