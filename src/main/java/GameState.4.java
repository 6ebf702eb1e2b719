/*
 * Holds the card-game state as static fields and supplies the shared helpers that act on it: card
 * packing and piles, tween and card-flip motion, clip save and restore, pile drawing, and the
 * end-of-round payout and statistics pass. Piles are short arrays where -1 marks an empty place,
 * and cards carry a face-up bit. finishRound computes payouts, writes progress and statistics into
 * saveData-backed slots, saves, then fills the eight summary rows that isSummaryValueReached and
 * animateSummaryValue later step through. saveState and loadState must read and write the same
 * fields in the same order.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all instances and callers share one game state; the Canvas and
 * Runnable parts are not used by the methods below.
 */
public final class GameState extends Canvas implements Runnable {
    public static SpriteSheet[] sprites;
    public static Animation[] animations;
    public static boolean clipEnabled;
    /**
     * Absolute x, y, width and height of a frame of sprite 2, filled by loadFrameBounds.
     */
    private static int[] frameBounds;
    private static int[] savedBounds;
    private static int[] targetBounds;
    private static int[] spareBounds;
    /**
     * One shared four-entry rectangle reset by every startTween call, whatever the slot.
     */
    public static int[] tweenBounds;
    public static int unlockMessageIndex;
    public static int unlockNameIndex;
    public static int unlockValue;
    public static int unlockType;
    public static int selection;
    public static int selectionOffset;
    public static int bonusPoints;
    public static boolean paused;
    public static boolean roundWon;
    public static boolean gameOver;
    public static boolean unlockPending;
    public static int levelIndex;
    public static int marginX;
    public static int marginY;
    public static int cardGap;
    public static long elapsedMillis;
    public static int moveCount;
    public static short[] cardBuffer;
    public static int stepCount;
    public static int penalty;
    public static int extraPenalty;
    public static byte[] deckData;
    public static int gameType;
    public static short[] pileBuffer;
    public static StringBuffer textBuffer;
    public static int playMode;
    public static boolean altStyle;
    private static boolean unlockShown;
    /**
     * Per-group, per-item bonus that finishRound pays when the score equals perfectScore on a
     * level below 12.
     */
    public static short[][] itemBonus;
    private static int maxRoundCount;
    private static int maxScoreTotal;
    public static boolean bonusClaimed;
    public static int summaryGroup;
    public static int summaryRowOffset;
    public static int summaryParam;
    public static int summaryIndex;
    public static int summaryCount;
    /**
     * The four summary arrays are parallel and indexed by summaryIndex; finishRound allocates them
     * with eight entries, one per summary row.
     */
    public static int[] summaryValues;
    public static int[] summaryTargets;
    public static int[] summarySteps;
    public static boolean[] summaryDone;
    public static boolean summaryActive;
    public static long[] timestamps;
    public static byte[] levelData;
    public static int featuredItem;
    public static int secondFeaturedItem;
    public static int itemIndex;
    public static Image backgroundImage;
    /**
     * Parallel per-slot tween arrays: start, end and current position, current step, step count,
     * the card shown, and whether the slot is running or flipping.
     */
    public static short[] tweenStep;
    public static short[] tweenStartX;
    public static short[] tweenStartY;
    public static short[] tweenEndX;
    public static short[] tweenEndY;
    public static short[] tweenX;
    public static short[] tweenY;
    public static boolean[] tweenActive;
    public static short[] flipFrameStep;
    public static short[] tweenCard;
    public static byte[] tweenSteps;
    public static boolean[] tweenFlipping;
    static int savedClipX;
    static int savedClipY;
    static int savedClipWidth;
    static int savedClipHeight;
    public static int cardX;
    public static int cardY;
    public static int heldCardX;
    public static int heldCardY;
    public static int perfectScore;
    /**
     * Tableau piles, indexed by pile number; findBestRuns reads the first six as columns of a 6 by
     * 6 grid, and findNextPlayablePile scans up to pile 21.
     */
    public static short[][] piles;
    public static short[] slotCards;
    public static short[][] savedPiles;
    /**
     * Slot numbers ordered left to right by sortSlots; only the first slotOrderCount entries are
     * valid.
     */
    static int[] slotOrder;
    static int slotOrderCount;
    public static int lastRunLength;
    public static int bestRunCard;
    public static int bestOtherRunCard;
    public static int bestRunLength;
    public static int bestOtherRunLength;
    public static short[] stockCards;
    public static short[] wasteCards;
    public static short[] reserveCards;
    public static short[] extraCards;
    public static int stockPosition;
    public static int wastePosition;
    public static short[] historyCards;
    public static short[] historyMoves;
    public static int dealCount;
    public static int passCount;
    public static int moveCounter;
    public static int hintCount;
    public static int undoCount;
    static boolean firstRoundFlag;
    static boolean secondRoundFlag;
    public static int score;
    public static byte[][] layouts;
    public static final byte[][] textTable;
    public static short[] heldCards;
    public static int groupIndex;
    public static byte[] completedItems;
    /**
     * Four shorts per slot (x, y, width, height), so slot s starts at index s << 2; pileRects uses
     * the same layout.
     */
    static short[] slotRects;
    static short[] pileRects;
    public static String[] texts;
    static int year;
    static int month;
    static int day;
    static int weekdayOffset;
    public static boolean fixedDeal;
    public static byte[] fixedDealCards;
    /**
     * Persistent byte store; other fields and methods write to fixed offsets such as 22 to 26, 421
     * plus groupIndex, and 1218 to 1226.
     */
    static byte[] saveData;
    public static int timeBonus;
    public static int targetRank;
    public static int totalScore;
    public static short[][] itemTargets;
    public static byte[][] scoreThresholds;
    public static int balance;
    public static int stake;
    public static int payoutPercent;
    static int cellX;
    static int cellY;
    public static Graphics screenGraphics = null;
    /**
     * Ticks drive isBlinkOn; each 256 ticks count as one blink phase.
     */
    static int frameCounter;
    private static Random random;

    /**
     * Blink is on for phases 3 and 4 of every five 256-tick phases, so it is on for two fifths of
     * the time. For example, frameCounter 800 gives 800 >> 8 = 3 and 3 % 5 = 3, so blink is on. A
     * negative counter gives a remainder of 0 or less, so blink stays off.
     */
    public static final boolean isBlinkOn() {
        if ((frameCounter >> 8) % 5 > 2) {
            return true;
        }
        return false;
    }

    /**
     * Applies the clip only while clipEnabled is set; otherwise the call does nothing, and drawing
     * stays unclipped.
     */
    public static void setClipRect(int x, int y, int width, int height) {
        Graphics graphics = screenGraphics;
        if (clipEnabled) {
            applyClip(graphics, x, y, width, height);
        }
    }

    /**
     * Builds text such as "weekday month day, year". The weekday is counted from weekdayOffset,
     * the weekday of the month's first day. For example, offset 3 and day 10 give (3 + 9) % 7 = 5,
     * read from text 271. The month name comes from text 280 + month.
     */
    public static final String formatDate() {
        int weekday = (weekdayOffset + day - 1) % 7;
        String monthName = getText(280 + month);
        String dayName = getText(weekday + 266);
        return new StringBuffer().append(dayName).append(" ").append(monthName).append(" ").append(day).append(", ").append(year)
                .toString();
    }

    public static void startResultAnimation() {
        // Picks sprite 57's variant from altStyle before the banner animation restarts, so
        // drawResultBanner draws with that style.
        sprites[57].setVariant(altStyle ? 0 : 1);
        animations[16].setAnimation(0, 1, true);
    }

    /**
     * Draws only in playMode 2. While animation 16 runs, it is only advanced; its frame is drawn
     * once it reports done. The label text under the banner is drawn on every call.
     */
    public static final void drawResultBanner(Graphics graphics) {
        if (playMode == 2) {
            if (!animations[16].isDone()) {
                animations[16].update();
            } else {
                sprites[57].drawAnimationFrame(graphics, animations[16].getAnimationIndex(), animations[16].getFrameId(), 88, 102, 0);
            }
            String label = getText(gameType == 62 ? 146 : 147);
            // The label is wrapped to 166 pixels, and the line breaks are passed on to drawText.
            short[] lines = sprites[56].layoutText(label, 166, -1);
            sprites[56].drawText(graphics, label, lines, 88, 102, 0, -1, 3);
        }
    }

    /**
     * Shows the pending unlock once, because unlockShown latches. The template fills %sn with an
     * unlock name and %sc with unlockValue as decimal text, and is shown below a heading on its
     * own line.
     */
    public static void showUnlockMessage() {
        if (unlockPending && !unlockShown) {
            String template = getText(661 + unlockMessageIndex);
            String withName = CardGame.replace(template, "%sn", getText(41 + unlockNameIndex));
            String body = CardGame.replace(withName, "%sc",
                    new StringBuffer().append("").append(unlockValue).toString());
            String message = new StringBuffer().append(getText(149)).append("\n").append(body).toString();
            SolitaireGame.showMessage(message, false, 36, false, true, 9, false, false);
            unlockShown = true;
        }
    }

    /**
     * Adds the round's whole seconds to a per-level total at 932 + levelIndex * 4 and adds one to
     * a per-level play count at 1000 + levelIndex * 2. In special mode it also counts at 1034 +
     * levelIndex * 2. For example, levelIndex 3 uses offsets 944, 1006 and 1040.
     */
    public static final void recordPlayStats(boolean specialMode) {
        int timeOffset = 932 + (levelIndex << 2);
        int totalTime = SolitaireGame.readInt(timeOffset) + (int) (elapsedMillis / 1000L);
        SolitaireHelper.setFlag(timeOffset, totalTime);
        int playedOffset = 1000 + (levelIndex << 1);
        int played = CardGame.readShort(playedOffset) + 1;
        GameCore.writeShort(playedOffset, played);
        if (specialMode) {
            int specialOffset = 1034 + (levelIndex << 1);
            int specialPlayed = CardGame.readShort(specialOffset) + 1;
            GameCore.writeShort(specialOffset, specialPlayed);
        }
    }

    public static boolean shouldShowCompletion() {
        // True only at 100 percent completion while saveData[26] is still 0.
        if (CardGame.getCompletionPercent() == 100 && saveData[26] == 0) {
            return true;
        }
        return false;
    }

    public static boolean groupStateDiffers(int state) {
        if (saveData[421 + groupIndex] != state) {
            return true;
        }
        return false;
    }

    /**
     * Works out the round's rank and payout, updates progress, completion and statistics, saves,
     * then queues the eight summary rows. Labels 0 and 1 in group 28 show balance and stake before
     * anything changes. Each outcome path records a result unless saveData[1218] is 1.
     */
    public static void finishRound() {
        int payout = 0;
        int extraPayout = 0;
        int featuredBonus = 0;
        setLabel(28, 0, GameCore.coinFormat(balance, true), 1);
        setLabel(28, 1, GameCore.coinFormat(stake, true), 2);
        int rank = -1;
        // The rank is the number of thresholds the score meets, minus one. For example, thresholds
        // {10, 20, 30} and score 25 give rank 1, and a score under 10 gives -1. Levels 12 and
        // above get targetRank only in game type 62; otherwise they keep -1.
        if (levelIndex < 12) {
            for (int i = 0; i < scoreThresholds[levelIndex].length && score >= scoreThresholds[levelIndex][i]; i++) {
                rank++;
            }
        } else if (gameType == 62) {
            rank = targetRank;
        }
        // A rank below target loses the stake. For example, a stake of 100 gives a payout of -100.
        if (rank < targetRank) {
            payout = -stake;
            roundWon = false;
            if (saveData[1218] != 1) {
                SolitaireHelper.recordResult();
            }
        } else if (rank == targetRank) {
            roundWon = true;
            if (saveData[1218] != 1) {
                SolitaireHelper.recordResult();
            }
            // Hitting the target pays stake * payoutPercent / 100. For example, 100 at 150 percent
            // pays 150. A featured item pays the same amount again as featuredBonus.
            payout = stake * payoutPercent / 100;
            if (itemIndex == featuredItem || itemIndex == secondFeaturedItem) {
                featuredBonus = payout;
            }
        } else if (rank > targetRank) {
            roundWon = true;
            if (saveData[1218] != 1) {
                SolitaireHelper.recordResult();
            }
            payout = stake * payoutPercent / 100;
            // extraPayout is the rank's own percentage minus the base payout. For example, a rank
            // entry of 200 with a stake of 100 gives 200 - 150 = 50. A featured item then adds
            // 200.
            extraPayout = stake * itemTargets[itemIndex + 8][rank] / 100 - payout;
            if (itemIndex == featuredItem || itemIndex == secondFeaturedItem) {
                featuredBonus = payout + extraPayout;
            }
        }
        // bonusPoints count only in the first finishRound after bonusClaimed was cleared, since
        // the flag is set just below.
        if (bonusClaimed) {
            bonusPoints = 0;
        }
        short perfectBonus = 0;
        if (levelIndex < 12 && score == perfectScore) {
            perfectBonus = itemBonus[groupIndex][itemIndex];
        }
        int total = payout + extraPayout + timeBonus + bonusPoints + featuredBonus + perfectBonus;
        bonusClaimed = true;
        totalScore += total;
        // Progress counts only positive gains. bonusPoints and a negative timeBonus are left out,
        // so a losing round never lowers progress.
        int gained = payout + extraPayout + (timeBonus > 0 ? timeBonus : 0) + featuredBonus + perfectBonus;
        // The progress int sits at 37 + groupIndex * 32 + itemIndex * 4, so there are eight 4-byte
        // items per group. The matching percent slot is 229 plus the same offset.
        int progressOffset = 37 + (groupIndex << 3 << 2) + (itemIndex << 2);
        int progress = SolitaireGame.readInt(progressOffset);
        if (gained > 0) {
            progress += gained;
            SolitaireHelper.setFlag(37 + (groupIndex << 3 << 2) + (itemIndex << 2), progress);
            if (CardGame.readSlot(groupIndex, itemIndex) < 100) {
                // Percent is progress against the last target value scaled by the last payout
                // percentage. For example, a target of 1000 at 200 percent gives 2000, so progress
                // 500 stores 25; the value is capped at 100.
                int percent = progress * 100
                        / (itemTargets[itemIndex][itemTargets[itemIndex].length - 1]
                                * itemTargets[itemIndex + 8][itemTargets[itemIndex + 8].length - 1] / 100);
                SolitaireHelper.setFlag(229 + (groupIndex << 3 << 2) + (itemIndex << 2), percent > 100 ? 100 : percent);
            }
        }
        // An item is marked complete once, guarded by its bit. Each completion while the group
        // already has four or more completed items increments the group counter again.
        if (progress >= itemTargets[itemIndex][itemTargets[itemIndex].length - 1]
                * itemTargets[itemIndex + 8][itemTargets[itemIndex].length - 1] / 100
                && !SolitaireGame.isBitSet(groupIndex, itemIndex)) {
            CardGame.markBit(groupIndex, itemIndex);
            completedItems[groupIndex]++;
            if (completedItems[groupIndex] >= 4) {
                GameCore.incrementCounter(groupIndex);
            }
        }
        if (levelData != null) {
            SolitaireGame.loadCardLevels();
        }
        SolitaireHelper.setFlag(1210, totalScore);
        recordPlayStats(gameType == 62);
        // A positive total adds to the per-level won amount at 1068 + levelIndex * 4. Zero or a
        // loss adds its absolute value to the lost amount at 1136 + levelIndex * 4.
        if (total > 0) {
            int wonOffset = 1068 + (levelIndex << 2);
            int won = SolitaireGame.readInt(wonOffset) + total;
            SolitaireHelper.setFlag(wonOffset, won);
        } else {
            int lostOffset = 1136 + (levelIndex << 2);
            int lost = SolitaireGame.readInt(lostOffset);
            SolitaireHelper.setFlag(lostOffset, lost + Math.abs(total));
        }
        if (playMode == 0) {
            short scoreSum;
            // The running score sum is clamped at maxScoreTotal. Win and loss counters both stop
            // once the win count at 1225 reaches maxRoundCount.
            if ((scoreSum = CardGame.readShort(1223)) + score < maxScoreTotal) {
                GameCore.writeShort(1223, scoreSum + score);
            } else {
                GameCore.writeShort(1223, maxScoreTotal);
            }
            if (saveData[1225] < maxRoundCount) {
                if (roundWon) {
                    saveData[1225]++;
                } else {
                    saveData[1226]++;
                }
            }
        }
        // The save happens before the result labels and summary are set up, so the stored data
        // already reflects this round.
        CardGame.saveGame();
        String sign = payout > 0 ? "+" : "";
        setLabel(28, 2, new StringBuffer().append(sign).append(GameCore.coinFormat(payout, true)).toString(), 3);
        setLabel(28, 3, SolitaireGame.formatTime((int) (elapsedMillis / 1000L), false), 4);
        // The summary shows rows 4 to 11 of group 28, one per value. The values are set after the
        // arrays are allocated, and the first six rows are the itemised parts of the total.
        summaryGroup = 28;
        summaryRowOffset = 4;
        summaryParam = 5;
        summaryIndex = 0;
        summaryCount = 8;
        summaryValues = new int[8];
        summaryTargets = new int[8];
        summarySteps = new int[8];
        summaryDone = new boolean[8];
        summaryActive = true;
        CardGame.setStateDelayed(6, 50L);
        SolitaireGame.addMenuItems();
        GameCore.setSummaryValue(extraPayout, 0, true);
        GameCore.setSummaryValue(featuredBonus, 1, true);
        GameCore.setSummaryValue(-(extraPenalty + penalty), 2, true);
        GameCore.setSummaryValue(timeBonus, 3, true);
        GameCore.setSummaryValue(bonusPoints, 4, true);
        GameCore.setSummaryValue(perfectBonus, 5, true);
        GameCore.setSummaryValue(total - extraPenalty - penalty, 6, false);
        GameCore.setSummaryValue(totalScore, 7, false);
    }

    /**
     * Negative targets are counted down toward, so reaching means going at or below the target.
     * Other targets are reached at or above it.
     */
    public static boolean isSummaryValueReached() {
        if (summaryTargets[summaryIndex] < 0) {
            if (summaryValues[summaryIndex] <= summaryTargets[summaryIndex]) {
                return true;
            }
            return false;
        }
        if (summaryValues[summaryIndex] >= summaryTargets[summaryIndex]) {
            return true;
        }
        return false;
    }

    /**
     * Starts the highlight animation at the cell position left by loadFrame for the current
     * summary row, but only while that row has not yet reached its target.
     */
    public static void animateSummaryValue() {
        if (summaryValues[summaryIndex] != summaryTargets[summaryIndex]) {
            loadFrame(summaryGroup, summaryRowOffset + summaryIndex);
            animations[15].setAnimation(2, 1, true);
            animations[15].setPosition(cellX, cellY);
        }
    }

    /**
     * Converts frame offsets of sprite 2 into screen space by adding animation 4's position.
     */
    public static void loadFrameBounds(int frame) {
        frameBounds[0] = animations[4].x + sprites[2].getFrameOffsetX(frame);
        frameBounds[1] = animations[4].y + sprites[2].getFrameOffsetY(frame);
        frameBounds[2] = sprites[2].getFrameWidth(frame);
        frameBounds[3] = sprites[2].getFrameHeight(frame);
    }

    /**
     * Sets a persistent hint-seen flag: hint 1 sets byte 24, hint 2 byte 23, and hint 3 byte 22 (3
     * + 22 - 3). Other values change nothing.
     */
    public static void markHintShown(int hint) {
        switch (hint) {
            case 1:
                saveData[24] = 1;
                return;
            case 2:
                saveData[23] = 1;
                return;
            case 3:
                saveData[hint + 22 - 3] = 1;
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
        if (completedItems != null) {
            for (int group = 0; group < 6; group++) {
                completedItems[group] = (byte) countCompletedItems(group);
            }
        }
    }

    public static int countCompletedItems(int group) {
        int count = 0;
        for (int item = 0; item < 8; item++) {
            if (SolitaireGame.isBitSet(group, item)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns a text index starting at 73, offset by randomBetween(0, 14).
     */
    public static int randomTipIndex() {
        return 73 + randomBetween(0, 14);
    }

    /**
     * The tween begins with its first step already taken. For example, start 0, end 100 and 5
     * steps move x through 20, 40, 60 and 80, then the next step ends the tween.
     */
    public static final void startTween(int startX, int startY, int endX, int endY, int steps, int slot) {
        setRect(startX, startY, 19, 20, tweenBounds);
        tweenActive[slot] = true;
        tweenX[slot] = tweenStartX[slot] = (short) startX;
        tweenY[slot] = tweenStartY[slot] = (short) startY;
        tweenStep[slot] = 0;
        tweenEndX[slot] = (short) endX;
        tweenEndY[slot] = (short) endY;
        tweenSteps[slot] = (byte) steps;
        stepTween(slot);
    }

    /**
     * Positions use integer division of the whole distance, so they never accumulate rounding. A
     * step count of 1 or less ends the tween on the first call without changing the position.
     */
    public static final boolean stepTween(int slot) {
        if (tweenStep[slot] < tweenSteps[slot] - 1) {
            tweenStep[slot]++;
            tweenX[slot] = (short) (tweenStartX[slot] + tweenStep[slot] * (tweenEndX[slot] - tweenStartX[slot]) / tweenSteps[slot]);
            tweenY[slot] = (short) (tweenStartY[slot] + tweenStep[slot] * (tweenEndY[slot] - tweenStartY[slot]) / tweenSteps[slot]);
            return false;
        }
        tweenActive[slot] = false;
        return true;
    }

    /**
     * The flip shares animation 9 across every slot. Its frames are spread over steps - 1 moves,
     * because startTween has already used the first step. For example, 8 frames over 5 steps
     * advance 2 per move; 3 frames would give 0, which is raised to 1.
     */
    public static final void startCardTween(int startX, int startY, int endX, int endY, int card, boolean flip, int steps, int slot) {
        tweenFlipping[slot] = flip;
        startTween(startX, startY, endX, endY, steps, slot);
        tweenCard[slot] = (short) card;
        if (flip) {
            // Blank cards play animation 2 and other cards play animation 1.
            animations[9].setAnimation(CardGame.isBlank(card) ? 2 : 1, 1, true);
            animations[9].setPosition(startX, startY);
            flipFrameStep[slot] = (short) (animations[9].getFrameCount() / (tweenSteps[slot] - 1));
            if (flipFrameStep[slot] == 0) {
                flipFrameStep[slot] = 1;
            }
        }
    }

    /**
     * Advances the flip frame first. When the next frame would pass the end, it holds the last
     * frame and turns the card face up. Then it moves the position and returns true once the tween
     * has finished.
     */
    public static final boolean stepCardTween(int slot) {
        if (tweenFlipping[slot]) {
            if (animations[9].getFrame() + flipFrameStep[slot] < animations[9].getFrameCount()) {
                animations[9].setFrame(animations[9].getFrame() + flipFrameStep[slot]);
            } else {
                animations[9].setFrame(animations[9].getFrameCount() - 1);
                tweenFlipping[slot] = false;
                tweenCard[slot] = setFaceUp(tweenCard[slot], true);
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
        if (fixedDeal) {
            for (int i = 0; i < count; i++) {
                deck[i] = SolitaireHelper.packCard(fixedDealCards[(i << 1) + 1], fixedDealCards[i << 1]);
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
        pile[CardGame.countFilled(pile)] = (short) card;
    }

    /**
     * Returns the top card, or -1 for an empty pile.
     */
    public static short peek(short[] pile) {
        int count;
        if ((count = CardGame.countFilled(pile)) > 0) {
            return pile[count - 1];
        }
        return -1;
    }

    /**
     * Records the current clip only while clipEnabled is set. There is one saved rectangle, so
     * calls cannot be nested.
     */
    public static void saveClip() {
        Graphics graphics = screenGraphics;
        if (clipEnabled) {
            savedClipX = getClipX(graphics);
            savedClipY = getClipY(graphics);
            savedClipWidth = getClipWidth(graphics);
            savedClipHeight = getClipHeight(graphics);
        }
    }

    public static void restoreClip() {
        setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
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
     * cardX/cardY position; a face-down top card uses frame 63 there. An empty pile draws frame 60
     * or 61 at the slot origin.
     */
    public static final void drawPile(Graphics graphics, short[] pile, int slot, boolean selected, boolean highlighted,
            boolean emptyHighlight, int countPosition) {
        short x = pileRects[slot << 2];
        short y = pileRects[(slot << 2) + 1];
        if (pile[0] != -1) {
            int count = CardGame.countFilled(pile);
            sprites[5].setMode(-1);
            boolean faceUp = CardGame.isFaceUp(pile[count - 1]);
            SolitaireHelper.drawFannedPile(x, y, count, faceUp ? 62 : 63, false);
            if (faceUp) {
                CardGame.drawCardAt(graphics, pile[count - 1], cardX, cardY, selected, highlighted, true);
            } else {
                sprites[5].drawFrame(graphics, 63, cardX, cardY, 0);
            }
            if (countPosition != -1) {
                short width = pileRects[(slot << 2) + 2];
                short height = pileRects[(slot << 2) + 3];
                int labelY = y;
                int labelX;
                int anchor;
                // Read as Graphics anchor bits: 4 places the count left of the pile with
                // RIGHT|VCENTER (10), 8 right of it with LEFT|VCENTER (6), and 16 above centre
                // with BOTTOM|HCENTER (33). Any other value places it below centre with
                // TOP|HCENTER (17).
                if (countPosition == 4) {
                    labelX = x - (cardGap >> 2);
                    labelY += height >> 1;
                    anchor = 10;
                } else if (countPosition == 8) {
                    labelX = x + (width + (cardGap >> 2));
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
                sprites[0].drawNumber(graphics, count, 0, labelX, labelY, anchor);
            }
            return;
        }
        sprites[5].setMode(-1);
        sprites[5].drawFrame(graphics, emptyHighlight ? 60 : 61, x, y, 0);
    }

    /**
     * Works like drawPile for the held cards, but always fans face-up frame 62 and draws the top
     * card at heldCardX/heldCardY. When empty it draws frame 77, or 78 when highlighted.
     */
    public static final void drawHeldPile(Graphics graphics, int slot, boolean selected, boolean highlighted, int countPosition) {
        short x = pileRects[slot << 2];
        short y = pileRects[(slot << 2) + 1];
        if (heldCards[0] != -1) {
            int count = CardGame.countFilled(heldCards);
            sprites[5].setMode(-1);
            SolitaireHelper.drawFannedPile(x, y, count, 62, true);
            CardGame.drawCardAt(graphics, peek(heldCards), heldCardX, heldCardY, selected, highlighted, true);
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
        if (heldCards[0] != -1) {
            int count = CardGame.countFilled(heldCards);
            sprites[5].setMode(-1);
            SolitaireHelper.drawFannedPile(cellX, cellY, count, 62, true);
            CardGame.drawCardAt(graphics, peek(heldCards), heldCardX, heldCardY, selected, highlighted, true);
            return;
        }
        sprites[5].drawFrame(graphics, highlighted ? 78 : 77, cellX, cellY, 0);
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
        int top = CardGame.countFilled(piles[pileIndex]) - 1;
        int below = CardGame.countFilled(piles[pileIndex]) - 2;
        short topCard = piles[pileIndex][top];
        short belowCard = piles[pileIndex][below];
        if (CardGame.isFaceUp(topCard)
                && (!CardGame.isFaceUp(belowCard) || SolitaireHelper.getRank(topCard) != SolitaireHelper.getRank(belowCard))) {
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
        if (!CardGame.isFaceUp(target)) {
            return false;
        }
        if (SolitaireHelper.getRank(target) - SolitaireHelper.getRank(card) == 1) {
            if (sameSuit && GameCore.getSuit(target) != GameCore.getSuit(card)) {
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
        while (pile < 22 && (piles[pile][0] == -1 || !SolitaireGame.isPlayable(piles[pile][0]))) {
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
        savedPiles = null;
    }

    // orders the active slots by their x position
    public static final void sortSlots() {
        slotOrderCount = 0;
        for (int slot = 0; slot < 28; slot++) {
            if (CardGame.isSlotActive(slot) && slotCards[slot] != -1) {
                if (slotOrderCount == 0) {
                    slotOrder[slotOrderCount++] = slot;
                } else {
                    short slotX = slotRects[slot << 2];
                    int[] sorted = new int[7];
                    int count = 0;
                    boolean inserted = false;
                    slotOrderCount++;
                    for (int i = 0; i < slotOrderCount - 1 && count < slotOrderCount; i++) {
                        if (!inserted) {
                            if (slotX < slotRects[slotOrder[i] << 2]) {
                                sorted[count++] = slot;
                                inserted = true;
                            }
                        }
                        sorted[count++] = slotOrder[i];
                    }
                    if (!inserted) {
                        sorted[slotOrderCount - 1] = slot;
                    }
                    slotOrder = sorted;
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
        bestRunLength = 0;
        bestRunCard = -1;
        bestOtherRunLength = 0;
        bestOtherRunCard = -1;
        for (int i = 0; i < 36; i++) {
            int column = i % 6;
            int row = i / 6;
            if (piles[column][row] != -1) {
                if (CardGame.isBlank(piles[column][row])) {
                    if (GameCore.findRunCandidates(i, true) > bestRunLength) {
                        bestRunLength = lastRunLength;
                        bestRunCard = i;
                    }
                } else if (GameCore.findRunCandidates(i, true) > bestOtherRunLength) {
                    bestOtherRunLength = lastRunLength;
                    bestOtherRunCard = i;
                }
            }
        }
    }

    /**
     * The fields are written by position with no tags, so this order must stay identical to
     * loadState.
     */
    public static void saveState() {
        CardGame.writeStack(stockCards);
        CardGame.writeStack(wasteCards);
        CardGame.writeStack(reserveCards);
        CardGame.writeStack(extraCards);
        CardGame.writeStack(historyCards);
        CardGame.writeStack(historyMoves);
        SolitaireGame.writeIntField(stockPosition);
        SolitaireGame.writeIntField(wastePosition);
        SolitaireGame.writeIntField(dealCount);
        SolitaireGame.writeIntField(passCount);
        SolitaireGame.writeIntField(moveCounter);
        SolitaireGame.writeIntField(hintCount);
        SolitaireGame.writeIntField(undoCount);
        CardGame.writeBoolean(firstRoundFlag);
        CardGame.writeBoolean(secondRoundFlag);
    }

    /**
     * Reads back in exactly saveState's order; adding or moving a field here needs the same change
     * there.
     */
    public static void loadState() {
        stockCards = GameCore.readShortArray();
        wasteCards = GameCore.readShortArray();
        reserveCards = GameCore.readShortArray();
        extraCards = GameCore.readShortArray();
        historyCards = GameCore.readShortArray();
        historyMoves = GameCore.readShortArray();
        stockPosition = SolitaireGame.readIntValue();
        wastePosition = SolitaireGame.readIntValue();
        dealCount = SolitaireGame.readIntValue();
        passCount = SolitaireGame.readIntValue();
        moveCounter = SolitaireGame.readIntValue();
        hintCount = SolitaireGame.readIntValue();
        undoCount = SolitaireGame.readIntValue();
        firstRoundFlag = CardGame.readFlag();
        secondRoundFlag = CardGame.readFlag();
    }
}
