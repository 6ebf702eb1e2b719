import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.IntUnaryOperator;

import org.junit.Test;

/**
 * Games 3 (5x5 pairs), 4 (pair discard), 6 (Golf), 7 (Black Hole) and 8 (6 columns and 16 cards)
 * from free play, by keys: the deal, the hint ('*') naming a legal move that changes the board, an
 * illegal move that leaves it as it was, undo ('#'), and the last card reaching the win dialog,
 * whose "yes" deals again. Cards: rank in bits 0-3, suit in bits 4-5, -1 is no card.
 */
public class SingleDeckGamesTest {
    static final int UNDO = '#', HINT = '*';

    interface Check {
        boolean ok() throws Exception;
    }

    static void until(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static Phone deal(int game) throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        phone.startGame(game);
        assertTrue("game " + game + " in play", phone.waitFor("currentScreen", 64, 20000));
        return phone;
    }

    static short[][] board(Phone phone) throws Exception {
        short[][] board = ((short[][]) phone.get("board")).clone();
        for (int i = 0; i < board.length; i++) {
            board[i] = board[i].clone();
        }
        return board;
    }

    static int count(short[] pile) {
        int n = 0;
        while (n < pile.length && pile[n] != -1) {
            n++;
        }
        return n;
    }

    static int top(short[] pile) {
        return count(pile) == 0 ? -1 : pile[count(pile) - 1] & 0x3f;
    }

    static int top(Phone phone, String pile) throws Exception {
        return top((short[]) phone.get(pile));
    }

    /** Asks for a hint; true when one is shown. */
    static boolean hint(Phone phone) throws Exception {
        Thread.sleep(250);
        phone.press(HINT);
        return phone.waitFor("hintShown", Boolean.TRUE, 500);
    }

    /** Moves the cursor to the item (step gives the key for the cursor's item), fires, and waits for the play. */
    static void fireOn(Phone phone, int item, IntUnaryOperator step) throws Exception {
        for (int i = 0; i < 40 && phone.getInt("currentItem") != item; i++) {
            phone.press(step.applyAsInt(phone.getInt("currentItem")));
        }
        assertEquals("cursor", item, phone.getInt("currentItem"));
        phone.press(Phone.FIRE);
        settle(phone);
    }

    static void settle(Phone phone) throws Exception {
        until("play waits", () -> phone.getInt("focusCol") == phone.getInt("currentScreen")
                && (phone.getInt("currentScreen") == 64 || phone.getInt("currentScreen") == 62));
        phone.nextFrame();
    }

    /** Undo goes back through the move ring to the slot and the board given. */
    static void undo(Phone phone, int slot, short[][] before) throws Exception {
        phone.press(UNDO);
        // The last step of the replay leaves the move command idle (colSlot 0).
        until("undone", () -> phone.getInt("rowSlot") == slot && phone.getInt("colSlot") == 0);
        settle(phone);
        assertArrayEquals("undone", before, board(phone));
    }

    /** The win (62): after its intro a key opens dialog 4, whose "yes" deals the game again. */
    static void wins(Phone phone) throws Exception {
        assertTrue("win", phone.waitFor("currentScreen", 62, 10000));
        assertTrue("intro over", phone.waitFor("introStep", 2, 10000));
        phone.press('0');
        assertTrue("dialog", phone.waitForMode(33, 10000));
        assertEquals("win dialog", 4, phone.getInt("lastState"));
        phone.pick(0);
        assertTrue("dealt again", phone.waitForMode(32, 10000));
        assertTrue("in play", phone.waitFor("currentScreen", 64, 20000));
        assertTrue("a new deal", phone.getInt("soundState") < phone.getInt("selectY") / 2);
    }

    /** Counts all but the given cards as played (soundState against the deal's selectY), so the next move wins. */
    static void lastCardWins(Phone phone, int cards) throws Exception {
        phone.set("soundState", Integer.valueOf(phone.getInt("selectY") - cards));
    }

    /** Game 3: rows of 5 cells, right wraps in a row; down from the bottom row reaches the gap control 25. */
    static IntUnaryOperator cell(int target) {
        return item -> item == 25 || item / 5 > target / 5 ? Phone.UP : item / 5 < target / 5 ? Phone.DOWN : Phone.RIGHT;
    }

    @Test
    public void gridPairs() throws Exception {
        Phone phone = deal(3);
        assertTrue("the deal has a pair", hint(phone));
        int a = phone.getInt("dragSource"), b = phone.getInt("frameStart");
        short[][] before = board(phone);
        int other = 0;
        while ((before[other][0] & 15) == (before[a][0] & 15)) {
            other++;
        }
        fireOn(phone, a, cell(a));
        assertEquals("first pick", a, phone.getInt("lastY"));
        // Illegal: a card of another rank picked second takes the pick over; nothing leaves.
        fireOn(phone, other, cell(other));
        assertEquals("pick moved", other, phone.getInt("lastY"));
        assertArrayEquals(before, board(phone));
        fireOn(phone, other, cell(other));
        fireOn(phone, a, cell(a));
        fireOn(phone, b, cell(b));
        short[][] paired = board(phone);
        assertEquals(-1, paired[a][0]);
        assertEquals(-1, paired[b][0]);
        // The gap control slides the cards up and fills the last two cells from the stock.
        fireOn(phone, 25, item -> Phone.DOWN);
        until("gaps closed", () -> board(phone)[24][0] != -1 && phone.getInt("currentScreen") == 64);
        undo(phone, 7, paired);
        undo(phone, 0, before);
        lastCardWins(phone, 2);
        fireOn(phone, a, cell(a));
        fireOn(phone, b, cell(b));
        wins(phone);
    }

    /** Game 4: a pile whose top is of another suit than the top of pile a, or -1. */
    static int otherSuit(short[][] board, int a) {
        for (int other = 0; other < 4; other++) {
            if (count(board[other]) > 0 && top(board[other]) >> 4 != top(board[a]) >> 4) {
                return other;
            }
        }
        return -1;
    }

    @Test
    public void pairDiscard() throws Exception {
        Phone phone = deal(4);
        // Piles 0-3; down goes to the stock (4), which deals a card on each pile.
        IntUnaryOperator toStock = item -> Phone.DOWN, toPile = item -> item == 4 ? Phone.UP : Phone.RIGHT;
        short[][] before = board(phone);
        fireOn(phone, 4, toStock);
        assertEquals("dealt on each pile", 2, count(board(phone)[3]));
        undo(phone, 0, before);
        // Dealt until a pair shows beside a top of another suit.
        int other;
        while (!hint(phone) || (other = otherSuit(board(phone), phone.getInt("saveSlot"))) == -1) {
            fireOn(phone, 4, toStock);
        }
        int a = phone.getInt("saveSlot"), b = phone.getInt("hintIndex"), slot = phone.getInt("rowSlot");
        before = board(phone);
        // Illegal: tops of two suits stay, and the second becomes the pick.
        fireOn(phone, a, toPile);
        fireOn(phone, other, toPile);
        assertEquals("pick moved", other, phone.getInt("lastY"));
        assertArrayEquals(before, board(phone));
        fireOn(phone, other, toPile);
        fireOn(phone, a, toPile);
        fireOn(phone, b, toPile);
        assertEquals("pair gone", count(before[a]) - 1, count(board(phone)[a]));
        undo(phone, slot, before);
        lastCardWins(phone, 2);
        fireOn(phone, a, toPile);
        fireOn(phone, b, toPile);
        wins(phone);
    }

    /** Golf and Black Hole: a pile that does not fit the waste (rank not one off, king and ace fit). */
    static int misfit(short[][] board, int waste) {
        for (int i = 0; i < board.length; i++) {
            int d = Math.abs((top(board[i]) & 15) - (waste & 15));
            if (count(board[i]) > 0 && d != 1 && d != 12) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void golf() throws Exception {
        Phone phone = deal(6);
        // Piles 0-6; up reaches the stock (7), which turns a card onto the waste; down goes back.
        IntUnaryOperator piles = item -> item == 7 ? Phone.DOWN : Phone.RIGHT;
        for (int i = 0; i < 16 && !hint(phone); i++) {
            fireOn(phone, 7, item -> Phone.UP);
        }
        int pile = phone.getInt("saveSlot"), slot = phone.getInt("rowSlot");
        int waste = count((short[]) phone.get("shuffleKeys"));
        short[][] before = board(phone);
        int bad = misfit(before, top(phone, "shuffleKeys"));
        if (bad >= 0) {
            fireOn(phone, bad, piles);
            assertArrayEquals("refused", before, board(phone));
        }
        fireOn(phone, pile, piles);
        assertEquals("card on the waste", waste + 1, count((short[]) phone.get("shuffleKeys")));
        assertEquals(count(before[pile]) - 1, count(board(phone)[pile]));
        undo(phone, slot, before);
        lastCardWins(phone, 1);
        fireOn(phone, pile, piles);
        wins(phone);
    }

    /** Black Hole: rows 0-5, 6-9 and 10-16; down moves between rows, 13 has nothing above or below. */
    static IntUnaryOperator fan(int target) {
        return item -> row(item) != row(target) && item != 13 ? Phone.DOWN : Phone.RIGHT;
    }

    static int row(int item) {
        return item < 6 ? 0 : item < 10 ? 1 : 2;
    }

    @Test
    public void blackHole() throws Exception {
        Phone phone = deal(7);
        assertTrue("the deal has a move", hint(phone));
        int pile = phone.getInt("saveSlot");
        short[][] before = board(phone);
        // 17 tops, and only the 8 twos and kings fit the ace.
        int bad = misfit(before, top(phone, "shuffleKeys"));
        fireOn(phone, bad, fan(bad));
        assertArrayEquals("refused", before, board(phone));
        fireOn(phone, pile, fan(pile));
        assertEquals("card in the hole", 2, count((short[]) phone.get("shuffleKeys")));
        undo(phone, 0, before);
        lastCardWins(phone, 1);
        fireOn(phone, pile, fan(pile));
        wins(phone);
    }

    /** Game 8: rows foundations 22-25, columns 0-5, single cards 6-13 and 14-21; down runs round them. */
    static IntUnaryOperator rows(int target) {
        return item -> band(item) != band(target) ? Phone.DOWN : Phone.RIGHT;
    }

    static int band(int item) {
        return item < 6 ? 1 : item < 14 ? 2 : item < 22 ? 3 : 0;
    }

    /**
     * Game 8: after a deal or a move, cards that fit a foundation go up on their own, one by one.
     * A chain may hold most of the deck, so the wait runs while cards still go up (soundState).
     */
    static void autoMoves(Phone phone) throws Exception {
        for (int i = 0; i < 3; i++) {
            phone.nextFrame();
        }
        int played;
        do {
            played = phone.getInt("soundState");
            try {
                until("automatic moves done", () -> !((Boolean) phone.get("cardsFaceUp")).booleanValue());
            } catch (AssertionError stillRunning) {
                assertTrue("automatic moves done", phone.getInt("soundState") != played);
            }
        } while (((Boolean) phone.get("cardsFaceUp")).booleanValue());
        settle(phone);
    }

    @Test
    public void sixColumns() throws Exception {
        Phone phone = deal(8);
        autoMoves(phone);
        assertTrue("the deal has a move", hint(phone));
        int from = phone.getInt("saveSlot"), slot = phone.getInt("rowSlot");
        // frameStart 1: to the foundation of suit hintIndex (item 22 + suit); 2: onto column hintIndex.
        boolean up = phone.getInt("frameStart") == 1;
        int to = up ? 22 + phone.getInt("hintIndex") : phone.getInt("hintIndex");
        short[][] before = board(phone);
        fireOn(phone, from, rows(from));
        assertEquals("picked", from, phone.getInt("currentLevel"));
        for (int c = 0; c < 6; c++) {
            if (c != from && count(before[c]) > 0 && (top(before[c]) & 15) != (top(before[from]) & 15) + 1) {
                // Illegal: a column whose top is not one rank higher refuses the card and drops the pick.
                fireOn(phone, c, rows(c));
                assertEquals("pick dropped", -1, phone.getInt("currentLevel"));
                assertArrayEquals("refused", before, board(phone));
                fireOn(phone, from, rows(from));
                break;
            }
        }
        fireOn(phone, to, rows(to));
        autoMoves(phone);
        assertEquals("card moved", -1, board(phone)[from][count(before[from]) - 1]);
        undo(phone, slot, before);
        // Win on any deal: with option 3 off, the foundation of the picked card's suit is given the
        // ranks below it, and the card goes up last.
        ((byte[]) phone.get("flagBytes"))[3] = 1;
        int card = top(before[from]), item = 22 + (card >> 4);
        short[] foundation = ((short[][]) phone.get("dealtRows"))[card >> 4];
        for (int rank = 0; rank < foundation.length; rank++) {
            foundation[rank] = (short) (rank < (card & 15) ? 0x80 | card & 0x30 | rank : -1);
        }
        lastCardWins(phone, 1);
        fireOn(phone, from, rows(from));
        fireOn(phone, item, rows(item));
        wins(phone);
    }
}
