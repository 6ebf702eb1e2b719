/*
 * Tables of the 17 games (0 to 16, in the order of their names, texts 41 to 57).
 */
public final class LayoutConstants {

    /**
     * Piles each game lays out: 0 Klondike 7, 1 FreeCell 8, 2 Spider 10, 3 the 5x5 grid 25, 4 four
     * piles, 5 Pyramid 28, 6 Golf 7, 7 Black Hole 17, 8 six columns, 9 Sultan 8, 10 thirteen piles,
     * 11 Clock 13, 12 to 15 the 6x6 boards 36, 16 two hands.
     */
    public static final int[] stackCounts = { 7, 8, 10, 25, 4, 28, 7, 17, 6, 8, 13, 13, 36, 36, 36, 36, 2 };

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
