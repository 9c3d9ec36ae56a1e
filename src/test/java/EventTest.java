import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 6 and 7: event texts (screen 40, kind 2) and warps (kind 1) from the shipped records. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventTest {
    /** New game, episode 0, through the intro to the first turn in room 0 (9x7). */
    static void play() throws Exception {
        if (Host.canvas == null) {
            Host.toMap();
        }
        Host.at(20, 1);
    }

    /** Right soft key on the cell in front; waits for screen 40 at the given step. */
    static void act(int step) throws Exception {
        assertEquals(Host.text(280), Host.label(1));
        Host.press(Host.RIGHT_SOFT);
        Host.at(40, step);
    }

    /** Fire on a text or offer; waits for the next turn of the player. */
    static void confirm() throws Exception {
        Host.press(Host.FIRE);
        Host.at(20, 1);
    }

    /** White pixels of the first text line as paint draws the text screen (view 51). */
    static int textPixels() throws Exception {
        int lit = 0;
        for (int n = 0; n < 20 && lit == 0; n++) {
            Host.set("view", Integer.valueOf(51));
            int[] px = Host.paint();
            for (int p = 5 * 240; p < 20 * 240; p++) {
                if ((px[p] & 0xffffff) == 0xffffff) {
                    lit++;
                }
            }
        }
        return lit;
    }

    @Test
    public void a_stepOnCellAndSoftKeyOnSignShowTextAndSetFlags() throws Exception {
        play();
        byte[] flags = Host.flags();
        // room 0's floor event at (7,5): record 3, text 6, gated by and setting flag 60
        flags[60] = 0;
        Host.place(7, 4, 2);
        int turns = Host.vars()[80];
        Host.press('2');
        Host.at(40, 21);
        assertEquals(Host.text(6), Host.get("currentText"));
        assertTrue("text drawn", textPixels() > 20);
        assertEquals(0, flags[60]);
        confirm();
        assertEquals("flag set as the record says", 1, flags[60]);
        Host.press('0');
        Host.waitFor(() -> Host.vars()[80] == turns + 2, 10000);
        Host.at(20, 1);
        assertEquals("read once, not again", "7,5", Host.vars()[1] + "," + Host.vars()[2]);

        // the wall sign at (7,0), read from (7,1) facing 0: record 1 sets flag 80
        Host.place(7, 1, 0);
        flags[80] = 0;
        act(21);
        assertEquals(Host.text(20), Host.get("currentText"));
        assertTrue("text drawn", textPixels() > 20);
        confirm();
        assertEquals(1, flags[80]);
        assertEquals("reading uses no turn", turns + 2, Host.vars()[80]);
    }

    @Test
    public void b_warpOfferNoStaysYesBuildsTheRoomAndSetsCooldowns() throws Exception {
        play();
        assertEquals(0, Host.vars()[68]);
        // room 0's door at (8,1): record 0, warp to room 1
        Host.place(7, 1, 1);
        act(11);
        assertEquals(Host.text(0), Host.get("currentText"));
        assertTrue("offer drawn", textPixels() > 20);
        Host.press(Host.DOWN);
        Host.waitFor(() -> Host.i("selectedRow") == 1, 5000);
        confirm();
        assertEquals("no: stays", "0 7,1 1", Host.vars()[68] + " " + Host.vars()[1] + "," + Host.vars()[2] + " " + Host.vars()[9]);

        act(11);
        confirm();
        int[] v = Host.vars();
        int rows = ((byte[][]) Host.get("mapTiles"))[0].length;
        assertEquals("room 1, cell (1, rows-2), facing 0", "1 1," + (rows - 2) + " 0", v[68] + " " + v[1] + "," + v[2] + " " + v[9]);
        byte[][] cells = (byte[][]) Host.get("occupants");
        assertEquals(1, cells[1][rows - 2]);
        assertTrue("item of room 1 at (3,5)", cells[3][5] >= 64);
        assertTrue("ammo of room 1 at (5,3)", cells[5][3] >= 64);
        int[] units = Host.ints("units");
        int enemies = 0;
        for (int u = 0; u < 8; u++) {
            if (units[20 * u] != 0 && cells[units[20 * u + 1]][units[20 * u + 2]] == 32 + u) {
                enemies++;
            }
        }
        assertEquals("room 1's two enemies", 2, enemies);
        int[] cool = Host.ints("cooldowns");
        assertTrue("room 0 counts down from 250: " + cool[0], cool[0] <= 250 && cool[0] > 240);

        // back through room 1's door at (1, rows-1), used from (1, rows-2) facing 2
        Host.place(1, rows - 2, 2);
        int ticking = cool[0];
        Host.press('0');
        Host.waitFor(() -> cool[0] < ticking, 10000);
        Host.at(20, 1);
        assertEquals("one tick per turn", ticking - 1, cool[0]);
        act(11);
        assertEquals(Host.text(3), Host.get("currentText"));
        confirm();
        v = Host.vars();
        assertEquals("room 0, cell (7,1), facing 3", "0 7,1 3", v[68] + " " + v[1] + "," + v[2] + " " + v[9]);
        assertTrue("room 1 counts down: " + cool[1], cool[1] <= 250 && cool[1] > 240);
        // leaving room 0 again while its count runs does not restart it
        int running = cool[0];
        Host.place(7, 1, 1);
        act(11);
        confirm();
        assertEquals(1, Host.vars()[68]);
        assertTrue("still counting: " + running + " -> " + cool[0], cool[0] <= running);
    }
}
