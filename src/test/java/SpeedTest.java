import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 16, the speed race: five cards in hand, a card goes on a middle pile one rank above or
 * below (king and ace touch); the computer plays from its own hand; twenty cards win.
 */
public class SpeedTest {
    /** A card of the rank given that a hand holds (face up). */
    static short card(int rank) {
        return (short) (0x80 | rank);
    }

    static int rank(int card) {
        return card & 0xf;
    }

    static boolean touches(int card, int pile) {
        int d = Math.abs(rank(card) - rank(pile));
        return d == 1 || d == 12;
    }

    static int count(short[] cards) {
        int n = 0;
        while (n < cards.length && cards[n] != -1) {
            n++;
        }
        return n;
    }

    /** Holds the computer back (its clock, timer 16) once its card in flight has landed. */
    static void holdComputer(Phone phone, long millis) throws Exception {
        phone.callIn("GameHelper", "setCooldown", Integer.valueOf(16), Long.valueOf(millis));
        assertTrue(phone.waitFor("savedMode", Integer.valueOf(0), 5000));
        assertTrue(phone.waitFor("savedOffset", Integer.valueOf(0), 5000));
    }

    /** Puts the card in hand slot i and plays it with the keys. */
    static void play(Phone phone, int slot, short card) throws Exception {
        ((short[]) phone.get("shortCache"))[slot] = card;
        while (phone.getInt("currentItem") != slot) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.FIRE);
    }

    @Test
    public void raceAgainstTheComputer() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        phone.startGame(16);
        assertTrue(GridGamesTest.phase(phone, 64));
        holdComputer(phone, 60000);
        assertEquals(15, count((short[]) phone.get("hasScript")));
        assertEquals(15 - phone.getInt("selectY"), count((short[]) phone.get("redoStack")));
        assertEquals(5, count((short[]) phone.get("undoStack")));
        int left = phone.getInt("loadStart");
        int right = phone.getInt("loadEnd");

        // A card next in rank to neither pile stays in the hand.
        int wrong = 0;
        while (touches(wrong, left) || touches(wrong, right)) {
            wrong++;
        }
        play(phone, 1, card(wrong));
        assertEquals(card(wrong), ((short[]) phone.get("shortCache"))[1]);
        assertEquals(0, phone.getInt("soundState"));

        // One above the left pile goes there, and the slot is refilled from the draw pile.
        play(phone, 2, card((rank(left) + 1) % 13));
        assertTrue(phone.waitFor("soundState", Integer.valueOf(1), 5000));
        assertEquals((rank(left) + 1) % 13, rank(phone.getInt("loadStart")));
        assertTrue(GridGamesTest.phase(phone, 64));
        assertEquals(14, count((short[]) phone.get("hasScript")));

        // The computer plays a card of its own.
        int played = phone.getInt("selectY");
        ((short[]) phone.get("undoStack"))[0] = card((rank(phone.getInt("loadEnd")) + 1) % 13);
        holdComputer(phone, 0);
        assertTrue("computer played", phone.waitFor("selectY", Integer.valueOf(played + 1), 8000));

        // The twentieth card wins at once.
        holdComputer(phone, 60000);
        phone.set("soundState", Integer.valueOf(19));
        play(phone, 3, card((rank(phone.getInt("loadStart")) + 1) % 13));
        assertTrue("won", GridGamesTest.phase(phone, 62));
        GridGamesTest.endDialog(phone);
    }
}
