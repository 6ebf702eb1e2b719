import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.IntUnaryOperator;

import org.junit.Test;

/**
 * Games 0 (Klondike) and 1 (FreeCell) from free play, by keys: the deal, a pick refused by a place
 * that does not take it, the hint naming a move that is then played, undo ('#'), and an automatic
 * move to a foundation that ends the game in the win dialog. An ace is put where the test needs it.
 */
public class KlondikeFreeCellTest {
    /** Puts the ace of suit 0 at to[at], where an ace was not, and the card there where the ace was. */
    static void aceAt(Phone phone, short[] to, int at) throws Exception {
        short[][] piles = (short[][]) phone.get("board");
        short[][] all = new short[piles.length + 1][];
        System.arraycopy(piles, 0, all, 0, piles.length);
        all[piles.length] = (short[]) phone.get("boardState");
        for (short[] pile : all) {
            for (int i = 0; i < pile.length; i++) {
                if (pile[i] != -1 && (pile[i] & 0x3f) == 0) {
                    short card = to[at];
                    to[at] = (short) (card & ~0x3f | pile[i] & 0x3f);
                    pile[i] = (short) (pile[i] & ~0x3f | card & 0x3f);
                    return;
                }
            }
        }
    }

    static boolean stacks(int under, int card) {
        return (under & 15) == (card & 15) + 1 && (under >> 5 & 1) != (card >> 5 & 1);
    }

    /** Two columns (of the first count) whose tops do not stack; the first of them holds the ace on top. */
    static int misfit(short[][] board, int count, int from) {
        for (int i = 0; i < count; i++) {
            if (i != from && SingleDeckGamesTest.count(board[i]) > 0 && !stacks(SingleDeckGamesTest.top(board[i]), SingleDeckGamesTest.top(board[from]))) {
                return i;
            }
        }
        return -1;
    }

    /** Klondike: 0-6 tableau, 7-10 foundations, 11 stock, 12 waste; up from a pile reaches the stock, or the held card's foundation. */
    static IntUnaryOperator klondike(int target) {
        return item -> target < 7 ? (item >= 7 ? Phone.DOWN : Phone.RIGHT) : item < 7 ? Phone.UP : Phone.RIGHT;
    }

    @Test
    public void klondike() throws Exception {
        Phone phone = SingleDeckGamesTest.deal(0);
        short[][] board = (short[][]) phone.get("board");
        assertEquals("24 in the stock", 24, SingleDeckGamesTest.count((short[]) phone.get("boardState")));
        aceAt(phone, board[3], 3);
        assertTrue("hint", SingleDeckGamesTest.hint(phone));
        assertEquals("the ace to its foundation", 1, phone.getInt("frameStart"));
        int from = phone.getInt("saveSlot"), to = 7 + phone.getInt("hintIndex");
        short[][] before = SingleDeckGamesTest.board(phone);
        int bad = misfit(before, 7, from);
        SingleDeckGamesTest.fireOn(phone, from, klondike(from));
        assertEquals("picked", from, phone.getInt("currentLevel"));
        // Illegal: a pile whose top does not take the card becomes the pick; nothing moves.
        SingleDeckGamesTest.fireOn(phone, bad, klondike(bad));
        assertEquals("pick moved", bad, phone.getInt("currentLevel"));
        assertArrayEquals("refused", before, SingleDeckGamesTest.board(phone));
        SingleDeckGamesTest.fireOn(phone, from, klondike(from));
        assertEquals("picked again", from, phone.getInt("currentLevel"));
        SingleDeckGamesTest.fireOn(phone, to, klondike(to));
        SingleDeckGamesTest.autoMoves(phone);
        assertEquals("on the foundation", 1, SingleDeckGamesTest.count(((short[][]) phone.get("dealtRows"))[to - 7]));
        assertEquals(SingleDeckGamesTest.count(before[from]) - 1, SingleDeckGamesTest.count(SingleDeckGamesTest.board(phone)[from]));
        assertTrue("the card under it turned", (SingleDeckGamesTest.board(phone)[from][SingleDeckGamesTest.count(before[from]) - 2] & 0x80) != 0);
        SingleDeckGamesTest.undo(phone, 0, before);
        // The stock's next card, an ace, goes to the waste and on by itself to its foundation: the last card.
        short[] stock = (short[]) phone.get("boardState");
        aceAt(phone, stock, SingleDeckGamesTest.count(stock) - 1);
        SingleDeckGamesTest.lastCardWins(phone, 1);
        SingleDeckGamesTest.fireOn(phone, 11, item -> item < 7 ? Phone.UP : Phone.LEFT);
        SingleDeckGamesTest.wins(phone);
    }

    /** FreeCell: 0-7 columns, 8-11 free cells, 12-15 foundations; up and down move between a column and the place above it. */
    static IntUnaryOperator freeCell(int target) {
        return item -> (item < 8) != (target < 8) ? (target < 8 ? Phone.DOWN : Phone.UP) : Phone.RIGHT;
    }

    @Test
    public void freeCell() throws Exception {
        Phone phone = SingleDeckGamesTest.deal(1);
        short[][] board = (short[][]) phone.get("board");
        assertEquals("52 cards in 8 columns", 7, SingleDeckGamesTest.count(board[3]));
        assertEquals(6, SingleDeckGamesTest.count(board[4]));
        aceAt(phone, board[2], 6);
        assertTrue("hint", SingleDeckGamesTest.hint(phone));
        assertEquals("the ace to its foundation", 1, phone.getInt("frameStart"));
        int from = phone.getInt("saveSlot"), to = 12 + phone.getInt("hintIndex");
        short[][] before = SingleDeckGamesTest.board(phone);
        int bad = misfit(before, 8, from);
        SingleDeckGamesTest.fireOn(phone, from, freeCell(from));
        // Illegal: a column whose top does not take the card becomes the pick; a foundation of another suit refuses it.
        SingleDeckGamesTest.fireOn(phone, bad, freeCell(bad));
        assertEquals("pick moved", bad, phone.getInt("currentLevel"));
        SingleDeckGamesTest.fireOn(phone, from, freeCell(from));
        SingleDeckGamesTest.fireOn(phone, to == 15 ? 14 : 15, freeCell(to == 15 ? 14 : 15));
        assertArrayEquals("refused", before, SingleDeckGamesTest.board(phone));
        assertEquals("still picked", from, phone.getInt("currentLevel"));
        SingleDeckGamesTest.fireOn(phone, to, freeCell(to));
        SingleDeckGamesTest.autoMoves(phone);
        assertEquals("on the foundation", 1, SingleDeckGamesTest.count(((short[][]) phone.get("dealtRows"))[to - 12]));
        assertEquals(SingleDeckGamesTest.count(before[from]) - 1, SingleDeckGamesTest.count(SingleDeckGamesTest.board(phone)[from]));
        SingleDeckGamesTest.undo(phone, 0, before);
        // The ace under the top card: that card goes to the free cell above, and the ace goes up by itself, the last card.
        short[] column = ((short[][]) phone.get("board"))[from];
        int n = SingleDeckGamesTest.count(column);
        short card = column[n - 1];
        column[n - 1] = column[n - 2];
        column[n - 2] = card;
        SingleDeckGamesTest.lastCardWins(phone, 1);
        SingleDeckGamesTest.fireOn(phone, from, freeCell(from));
        SingleDeckGamesTest.fireOn(phone, 8 + from % 4, freeCell(8 + from % 4));
        SingleDeckGamesTest.wins(phone);
    }
}
