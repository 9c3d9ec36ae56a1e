import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 14 and 15 and the save rule: a save point writes "CR", continue restores it field by field. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /** The "CR" record as saveRecords writes it: flags, stateVars, units, cooldowns. */
    static Object[] readSave() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("CR", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        // 136 flag bytes plus 330 four-byte ints, so the record is 136 + 1320 = 1456 bytes.
        assertEquals(136 + 4 * (96 + 160 + 74), data.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        byte[] flags = new byte[136];
        in.readFully(flags);
        // The arrays are read in the order the record holds them: stateVars (96), units (160),
        // cooldowns (74); reading them in another order would shift every later value.
        int[][] ints = {new int[96], new int[160], new int[74]};
        for (int a = 0; a < 3; a++) {
            for (int i = 0; i < ints[a].length; i++) {
                ints[a][i] = in.readInt();
            }
        }
        return new Object[] {flags, ints[0], ints[1], ints[2]};
    }

    /** Puts the player on a cell (as a precondition), then passes a turn so the game looks at what is in front. */
    static void place(int col, int row, int facing) throws Exception {
        Host.at(20, 1);
        int[] v = Host.ints("stateVars");
        byte[][] cells = (byte[][]) Host.get("occupants");
        // The old cell is cleared before the new one gets the player marker 1, so only one cell
        // holds the player.
        cells[v[1]][v[2]] = 0;
        v[1] = col;
        v[2] = row;
        v[9] = facing;
        cells[col][row] = 1;
        Host.set("moveX", col);
        Host.set("moveY", row);
        Host.press('0');
        Host.at(20, 1);
        assertEquals(Host.text(280), Host.label(1));
    }

    /** Through the door in front, answering yes to the offer. */
    static void warp(int room) throws Exception {
        Host.press(Host.RIGHT_SOFT);
        // Waits for the text box to be drawn before reading currentText; text 0 is the door's
        // offer.
        MenuTest.waitText();
        assertEquals(Host.text(0), Host.get("currentText"));
        Host.press(Host.FIRE);
        Host.at(20, 1);
        assertEquals(room, Host.ints("stateVars")[68]);
    }

    @Test
    public void a_savePointWritesCrAndContinueRestoresEveryField() throws Exception {
        Host.start();
        RecordStore language = RecordStore.openRecordStore("LANGUAGE", false);
        assertEquals("the start reads LANGUAGE, which holds nothing until a language is chosen", 0, language.getNumRecords());
        language.closeRecordStore();
        MenuTest.newGame(0);
        // Column 7, row 1, facing 1 puts the player before room 0's door; warp checks that
        // stateVars[68], the room, becomes 1.
        place(7, 1, 1);
        warp(1);
        place(9, 1, 1);
        warp(2);
        place(3, 2, 0);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(50, Host.screen());
        MenuTest.waitText();
        assertEquals(Host.text(150), Host.get("currentText"));
        // Arrange values that differ from a fresh start: hit points, score, ammo, an enemy's hit
        // points, and flag 29 (the ammo box of room 2 taken).
        int[] v = Host.ints("stateVars");
        v[14] = 57;
        v[21] = 345;
        // The equipped weapon's clip: 46 plus the weapon number in stateVars[29].
        v[46 + v[29]] = 5;
        v[62] = 9;
        Host.ints("units")[14] = 7;
        Host.flags()[29] = 1;
        Host.press(Host.FIRE);
        Object[] save = readSave();
        byte[] flags = (byte[]) save[0];
        int[] state = (int[]) save[1], units = (int[]) save[2], cool = (int[]) save[3];
        assertEquals(1, flags[132]);
        assertEquals(0, flags[133]);
        assertEquals(1, flags[29]);
        assertEquals(1, flags[80]);
        assertEquals(2, state[68]);
        assertEquals(3, state[1]);
        assertEquals(2, state[2]);
        assertEquals(0, state[9]);
        assertEquals(57, state[14]);
        assertEquals(345, state[21]);
        assertEquals(5, state[46 + state[29]]);
        assertEquals(9, state[62]);
        assertEquals(7, units[14]);
        // Cooldowns 0 and 1 belong to the rooms already left, which must be counting down when
        // saved.
        assertTrue("rooms 0 and 1 count down", cool[0] > 0 && cool[1] > 0);
        // the counters go to a store of their own, made on their first save, and keep the game's
        ((GameCanvas) Host.canvas).saveRecords(1);
        RecordStore counters = RecordStore.openRecordStore("CR1", false);
        // The counters record holds 14 ints, 14 × 4 = 56 bytes.
        assertEquals(14 * 4, counters.getRecord(1).length);
        counters.closeRecordStore();
        // Saving the counters must leave the flags in "CR" unchanged.
        assertArrayEquals(flags, (byte[]) readSave()[0]);

        MenuTest.quitToTitle();
        assertEquals("the save is offered", 1, Host.i("menuIndex"));
        assertEquals(Host.text(311), ((String[]) Host.get("menuLabels"))[0]);
        // Nothing of the save left in memory: continue must read it back.
        Host.set("stateVars", new int[96]);
        Host.set("units", new int[160]);
        Host.set("cooldowns", new int[74]);
        byte[] empty = new byte[136];
        // Flag 132 stays 1 so that title entry 1 still continues; without a save, MenuTest shows
        // that entry doing nothing.
        empty[132] = 1;
        Host.set("flags", empty);
        Host.press(Host.FIRE);
        Host.at(20, 1);
        v = Host.ints("stateVars");
        for (int i = 0; i < 96; i++) {
            // Indices 5, 12 and 70 are left out of the comparison.
            if (i != 5 && i != 12 && i != 70) {
                assertEquals("stateVars[" + i + "]", state[i], v[i]);
            }
        }
        assertArrayEquals(flags, Host.flags());
        assertArrayEquals(units, Host.ints("units"));
        int[] c = Host.ints("cooldowns");
        for (int i = 0; i < 74; i++) {
            // Loading ticks the first 37 cooldowns down once, never below 0: a saved 3 comes back
            // as 2 and a saved 0 stays 0. The other 37 come back unchanged.
            assertEquals("cooldowns[" + i + "]", i < 37 ? Math.max(cool[i] - 1, 0) : cool[i], c[i]);
        }
        assertEquals(12, Host.i("mapColumns"));
        assertEquals(14, Host.i("mapRows"));
        byte[][] cells = (byte[][]) Host.get("occupants");
        assertEquals(1, cells[3][2]);
        // units holds 20 ints per enemy: [20u] nonzero for a living one, [20u+1] its column,
        // [20u+2] its row. Its cell holds 0x20 | slot, so slot 3 shows as 0x23.
        for (int u = 0; u < 8; u++) {
            if (units[20 * u] != 0) {
                assertEquals("enemy " + u, 0x20 | u, cells[units[20 * u + 1]][units[20 * u + 2]]);
            }
        }
        int[][] objects = (int[][]) Host.get("objects");
        // An object cell keeps its kind in the bits above 5 (here 2) and an index into objects in
        // the low 5 bits.
        assertEquals(2, cells[3][1] >> 5);
        assertEquals(130, objects[cells[3][1] & 0x1f][5]);
        // Flag 29, restored as 1, keeps room 2's ammo box at (9,7) off the map.
        assertEquals("the taken ammo box stays away", 0, cells[9][7]);
        assertEquals(Host.text(280), Host.label(1));
        Host.press('6');
        Host.at(20, 1);
        assertEquals("play goes on", 1, Host.ints("stateVars")[9]);
        MenuTest.quitToTitle();
    }

    @Test
    public void b_newGameOverSaveAsksTwiceNoKeepsItYesStartsAfresh() throws Exception {
        Host.start();
        assertEquals(1, Host.flags()[132]);
        MenuTest.toEntry(0);
        Host.press(Host.FIRE);
        assertEquals(102, Host.screen());
        assertNull(Host.label(0));
        assertNull(Host.label(1));
        int fh = Host.i("fontHeight");
        // The prompt's first row starts 3 font heights above y 252; the red highlight moves down
        // one font height per row.
        int rows = 252 - fh * 3;
        MenuTest.waitShown(4, rows, 238, rows + 2, MenuTest.RED, true);
        Host.press(Host.DOWN);
        MenuTest.waitShown(4, rows + fh, 238, rows + fh + 2, MenuTest.RED, true);
        // The second row answers no, which goes back to the title and leaves flag 132 set in the
        // store.
        Host.press(Host.FIRE);
        Host.waitScreen(11);
        assertEquals("no keeps the save", 1, ((byte[]) readSave()[0])[132]);
        assertEquals(Host.text(311), ((String[]) Host.get("menuLabels"))[0]);

        MenuTest.toEntry(0);
        Host.press(Host.FIRE);
        // The first fire opens prompt 102 and the second, on its first row, opens the second
        // question, text 138, on screen 100.
        Host.press(Host.FIRE);
        assertEquals(100, Host.screen());
        MenuTest.waitText();
        assertEquals(Host.text(138), Host.get("currentText"));
        // Answering no here goes back to 102 with the save untouched; fire then fire again answers
        // yes twice.
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitScreen(102);
        assertEquals(1, ((byte[]) readSave()[0])[132]);
        Host.press(Host.FIRE);
        assertEquals(100, Host.screen());
        Host.press(Host.FIRE);
        Host.waitScreen(11);
        Object[] save = readSave();
        int[] state = (int[]) save[1];
        // A yes clears the record to a fresh start: room 0, cell (5,4), 100 hit points, score 0.
        assertEquals("the old save is gone", 0, ((byte[]) save[0])[132]);
        assertEquals(0, ((byte[]) save[0])[29]);
        assertEquals(0, state[68]);
        assertEquals(5, state[1]);
        assertEquals(4, state[2]);
        assertEquals(100, state[14]);
        assertEquals(0, state[21]);
        assertEquals(Host.text(310), ((String[]) Host.get("menuLabels"))[0]);
        assertEquals(0, Host.i("menuIndex"));
        Host.press(Host.RIGHT);
        int top = Host.i("highlightY");
        // With the save gone, the continue entry is drawn grey again.
        MenuTest.waitShown(14, top, 226, top + fh + 2, MenuTest.GREY, true);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        // Without a save, new game skips the prompts; the right soft key leaves the character
        // choice for the title.
        assertEquals("a new game now starts with the character choice", 1000, Host.screen());
        Host.press(Host.RIGHT_SOFT);
        Host.waitScreen(11);
    }
}
