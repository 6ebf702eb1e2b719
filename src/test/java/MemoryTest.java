import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Game 12, memory: 36 face-down cells, 18 pairs; a pair turned up is taken, two other cards turn back. */
public class MemoryTest {
    static boolean faceUp(short card) {
        return card != -1 && (card & 0x80) != 0;
    }

    /** Fire on the cell given (0 to 35, six to a row), then waits until the flip is over. */
    static void pick(Phone phone, int cell) throws Exception {
        phone.set("currentItem", Integer.valueOf(cell));
        phone.press(Phone.FIRE);
        long end = System.currentTimeMillis() + 10000;
        phone.waitFor("currentScreen", Integer.valueOf(87), 1000);
        while (phone.getInt("currentScreen") != 64 && phone.getInt("currentScreen") != 62 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** The pixels of the back buffer, the layer the deal is drawn over. */
    static int[] pixels(Phone phone) throws Exception {
        int[] rgb = new int[176 * 205];
        ((Image) phone.get("backBuffer")).getRGB(rgb, 0, 176, 0, 0, 176, 205);
        return rgb;
    }

    @Test
    public void turnsPairsAndEndsWhenAllAreTaken() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        phone.startGame(12);
        assertTrue("play", phone.waitFor("currentScreen", Integer.valueOf(64), 20000));
        short[] cells = (short[]) phone.get("columnHeights");
        assertEquals(36, cells.length);
        for (int i = 0; i < 36; i++) {
            assertTrue("dealt face down", cells[i] != -1 && !faceUp(cells[i]));
        }

        // The cursor moves on the grid: right from cell 0 is cell 1, down is cell 7.
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        assertEquals(7, phone.getInt("currentItem"));

        int a = 0, same = -1, other = -1;
        for (int i = 1; i < 36; i++) {
            if ((cells[i] & 0x3f) == (cells[a] & 0x3f)) {
                same = i;
            } else if (other == -1) {
                other = i;
            }
        }
        pick(phone, a);
        assertTrue("first card turned up", faceUp(cells[a]));
        // Two cards that differ are turned back, and nothing is taken.
        pick(phone, other);
        assertEquals(0, phone.getInt("soundState"));
        assertTrue(!faceUp(cells[a]) && !faceUp(cells[other]));

        // A pair is taken.
        pick(phone, a);
        pick(phone, same);
        assertEquals(2, phone.getInt("soundState"));
        assertEquals(-1, cells[a]);
        assertEquals(-1, cells[same]);

        // The last pair ends the game won (phase 62).
        int b = -1, c = -1;
        for (int i = 0; i < 36; i++) {
            if (cells[i] != -1 && b == -1) {
                b = i;
            }
        }
        for (int i = 0; i < 36; i++) {
            if (i != b && cells[i] != -1 && (cells[i] & 0x3f) == (cells[b] & 0x3f)) {
                c = i;
            }
        }
        for (int i = 0; i < 36; i++) {
            if (i != b && i != c) {
                cells[i] = -1;
            }
        }
        phone.set("soundState", Integer.valueOf(34));
        pick(phone, b);
        pick(phone, c);
        // Dialog 4, and "yes" deals this game again.
        SingleDeckGamesTest.wins(phone);
    }

    /** Timed (key '0' on the free-play grid, as career times this game): the clock running out loses. */
    @Test
    public void timedGameIsLostWhenTheClockRunsOut() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        phone.pick(1);
        assertTrue(phone.waitForMode(19, 20000));
        assertTrue(phone.waitFor("fireKeyDown", Boolean.TRUE, 10000));
        phone.set("cursorRow", Integer.valueOf(12));
        phone.press('0');
        assertEquals(Boolean.TRUE, phone.get("autoPlay"));
        phone.press(Phone.FIRE);
        assertTrue("tutorial offered", phone.waitForMode(33, 20000));
        phone.pick(1);
        // The time limit (/1 #76: 300 s) is shown in a box first; OK goes on to the deal.
        assertTrue("time limit box", phone.waitForMode(35, 20000));
        assertEquals(phone.call("formatTime", Integer.valueOf(300)), phone.get("hintText"));
        phone.pick(0);
        assertTrue("play", phone.waitFor("currentScreen", Integer.valueOf(64), 20000));
        assertTrue("time to play", phone.getInt("layoutWidth") > 0);
        // The deal goes on over its own layer (background 2, as the untimed deal), not over the
        // box's picture of the board and of the clock at 5:00.
        int[] layer = pixels(phone);
        phone.callIn("SolitaireHelper", "drawScreen", Integer.valueOf(2));
        assertArrayEquals("layer after the box", pixels(phone), layer);
        // The clock is set near its end instead of waiting for it.
        phone.set("layoutWidth", Integer.valueOf(300));
        assertTrue("lost", phone.waitFor("currentScreen", Integer.valueOf(63), 5000));
        // A timed deal whose time is out says so in a box (text 154), then goes to the dialog.
        assertTrue("time out box", phone.waitForMode(35, 10000));
        assertEquals("Time's up!", phone.get("hintText"));
        phone.pick(0);
        assertTrue("dialog", phone.waitForMode(33, 10000));
        assertEquals("lose dialog", 5, phone.getInt("lastState"));
        phone.pick(1);
        assertTrue("back to the games", phone.waitForMode(19, 20000));
    }
}
