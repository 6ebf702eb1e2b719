/*
 * Tables of the 17 games (0 to 16, in the order of their names, texts 41 to 57).
 */
public final class LayoutConstants {

    /**
     * Statistics place of each game (selectLevel puts it in GameState.clearSlot, which the payout
     * and the statistics read as the game's number: score thresholds below 12, per-game offsets).
     */
    public static final int[] stackCounts = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };

    /**
     * Pixels a card is drawn below the top card of the pile it lands on (for Pyramid, the step from
     * one row to the next); 0 where piles are not fanned downwards.
     */
    public static final int[] cardOffsets = { 10, 10, 8, 0, 10, 12, 8, 0, 10, 0, 8, 0, 0, 0, 0, 0, 0 };

    /** Games left and right skip on the per-game pages: none. */
    public static final int[] skippedEntries = {};

    /** Games the game lists do not show: none. */
    public static final int[] hiddenSlots = {};

    /** Game at each place of the game lists; buildBetOrder rebuilds it without the hidden games. */
    public static final int[] slotOrder = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
}
