import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 10: 13 open piles of 4 (items 0 to 12) and a foundation per suit (items 13 to 16). A pile
 * top goes onto a pile top one rank higher, or onto its foundation from the ace up.
 */
public class ThirteenPilesTest {
    static int count(short[] pile) {
        int n = 0;
        while (n < pile.length && pile[n] != -1) {
            n++;
        }
        return n;
    }

    static void fireOn(Phone phone, int item) throws Exception {
        phone.set("currentItem", Integer.valueOf(item));
        phone.press(Phone.FIRE);
    }

    static void waitForPlay(Phone phone) throws Exception {
        Thread.sleep(100);
        assertTrue(phone.waitFor("currentScreen", Integer.valueOf(64), 5000));
    }

    /**
     * Deals game 10 with option 3 off (no automatic moves to the foundations, so each step is one
     * move) and, by swaps within the deal, a five on pile 0, a six on pile 1 and a ten on pile 2:
     * no ace (a first press sends an ace up at once) and the ten not one rank from the five
     * either way (a refused target takes the pick, and the five's pile would then take a four).
     */
    static short[][] deal(Phone phone) throws Exception {
        phone.startGame(10);
        assertTrue("play", phone.waitFor("currentScreen", Integer.valueOf(64), 20000));
        ((byte[]) phone.get("flagBytes"))[3] = 1;
        short[][] piles = (short[][]) phone.get("board");
        int[] ranks = {4, 5, 9};
        for (int pile = 0; pile < 3; pile++) {
            for (int i = 0; i < 13 * 4 && (piles[pile][3] & 0xf) != ranks[pile]; i++) {
                short card = piles[i / 4][i % 4];
                if ((card & 0xf) == ranks[pile]) {
                    piles[i / 4][i % 4] = piles[pile][3];
                    piles[pile][3] = card;
                }
            }
        }
        return piles;
    }

    @Test
    public void buildsDownUndoesHintsAndEndsWhenAllAreOnTheFoundations() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        short[][] piles = deal(phone);
        for (int i = 0; i < 13; i++) {
            assertEquals(4, count(piles[i]));
        }
        int from = 0, to = 1, wrong = 2;
        short card = piles[from][3];

        // Not one rank higher: nothing moves, and the pick goes to the pile pressed.
        fireOn(phone, from);
        fireOn(phone, wrong);
        assertEquals("pick moved", wrong, phone.getInt("currentLevel"));
        assertEquals(4, count(((short[][]) phone.get("board"))[from]));
        assertEquals(4, count(((short[][]) phone.get("board"))[wrong]));

        fireOn(phone, from);
        fireOn(phone, to);
        waitForPlay(phone);
        piles = (short[][]) phone.get("board");
        assertEquals(3, count(piles[from]));
        assertEquals(card, piles[to][4]);

        // Undo plays the move back within the play phase (the queued command colSlot, 0 when done).
        phone.press('#');
        Thread.sleep(100);
        assertTrue(phone.waitFor("colSlot", Integer.valueOf(0), 5000));
        assertEquals("undone", card, piles[from][3]);
        assertEquals(4, count(piles[to]));

        phone.press('*');
        assertTrue("hint", phone.waitFor("hintShown", Boolean.TRUE, 2000));

        // The last card: a king onto its foundation, the other 51 already there.
        short[][] foundations = (short[][]) phone.get("dealtRows");
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 0; rank < 13; rank++) {
                foundations[suit][rank] = (short) (suit == 3 && rank == 12 ? -1 : 0x80 | suit << 4 | rank);
            }
        }
        for (int i = 0; i < 13; i++) {
            for (int j = 0; j < piles[i].length; j++) {
                piles[i][j] = -1;
            }
        }
        piles[0][0] = (short) (0x80 | 3 << 4 | 12);
        phone.set("soundState", Integer.valueOf(51));
        fireOn(phone, 0);
        // From pile 0 the cursor goes left to the first foundation, then down to the fourth.
        phone.press(Phone.LEFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals(16, phone.getInt("currentItem"));
        phone.press(Phone.FIRE);
        assertTrue("won", phone.waitFor("currentScreen", Integer.valueOf(62), 5000));
        assertEquals(52, phone.getInt("soundState"));
        // Dialog 4, and "yes" deals this game again.
        SingleDeckGamesTest.wins(phone);
    }

    @Test
    public void dragsAPileTopOntoAPileOneRankHigher() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        short[][] piles = deal(phone);
        int from = 0, to = 1;
        short card = piles[from][3];
        SultanTest.drag(phone, from, to);
        waitForPlay(phone);
        assertEquals(3, count(piles[from]));
        assertEquals(card, piles[to][4]);
    }
}
