import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 11: the pause menu (screen 80), opened with the left soft key in play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {
    static void play() throws Exception {
        if (Host.canvas == null) {
            Host.toMap();
        }
        Host.at(20, 1);
        // no enemies about while the menu is used
        Host.clearUnits();
    }

    /** Presses a key and waits for the step it leads to. */
    static void press(int key, int screen, int step) throws Exception {
        Host.press(key);
        Host.at(screen, step);
    }

    /** Left soft key in play, then row r of the menu (0 weapons .. 6 help) with fire, to the given step. */
    static void open(int row, int step) throws Exception {
        Host.at(20, 1);
        press(Host.LEFT_SOFT, 80, 1);
        for (int n = 1; n <= row; n++) {
            final int line = n;
            Host.press(Host.DOWN);
            Host.waitFor(() -> Host.i("selectedLine") == line, 5000);
        }
        press(Host.FIRE, 80, step);
    }

    /** True when sprite 43/44 (an 8x8 scroll arrow, 0xf0f0f0) is drawn at (116, y). */
    static boolean arrow(int[] px, int y) {
        for (int p = 0; p < 64; p++) {
            if ((px[(y + p / 8) * 240 + 116 + p % 8] & 0xffffff) != 0xf0f0f0) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void a_itemsHealUpTo100() throws Exception {
        play();
        int[] v = Host.vars();
        v[23] = 0; // item 1 heals 15
        v[24] = 3; // item 4 heals 100
        v[28] = 2;
        v[14] = 50;
        int turns = v[80];
        open(1, 21);
        press(Host.FIRE, 20, 1);
        assertEquals(65, v[14]);
        assertEquals("list shifts up", "1 3 -1", v[28] + " " + v[23] + " " + v[24]);
        assertEquals("using an item takes the turn", turns + 1, v[80]);
        v[14] = 90;
        open(1, 21);
        press(Host.FIRE, 20, 1);
        assertEquals("capped", 100, v[14]);
        assertEquals(0, v[28]);
        // at 100 hit points an item is kept
        v[23] = 2;
        v[28] = 1;
        open(1, 21);
        Host.press(Host.FIRE);
        Thread.sleep(300);
        assertEquals(21, Host.step());
        assertEquals("1 2 100", v[28] + " " + v[23] + " " + v[14]);
        press(Host.RIGHT_SOFT, 80, 1);
        press(Host.RIGHT_SOFT, 20, 1);
        assertEquals(turns + 2, v[80]);
    }

    @Test
    public void b_textsWrapToTheWidthAndPage() throws Exception {
        play();
        // help (row 6, up from row 0): one paragraph, wrapped at 236 px
        Host.at(20, 1);
        press(Host.LEFT_SOFT, 80, 1);
        Host.press(Host.UP);
        Host.waitFor(() -> Host.i("selectedLine") == 6, 5000);
        press(Host.FIRE, 80, 62);
        Host.paint();
        String[] lines = (String[]) Host.get("cachedLines");
        String help = "";
        for (int i = 318; i <= 323; i++) {
            help += (i > 318 ? " " : "") + Host.text(i);
        }
        Font font = Font.getFont(0, 0, 8);
        String joined = "";
        for (int i = 0; i < lines.length; i++) {
            assertTrue("line " + i + " fits: " + lines[i], font.stringWidth(lines[i]) < 236);
            joined += (i > 0 ? " " : "") + lines[i].trim();
        }
        assertTrue("split: " + lines.length, lines.length > 1);
        assertEquals("nothing lost", help, joined);
        assertArrayEquals("a text that ends in a newline", new String[] {"a", ""}, GameCanvas.wrapText("a\n", 236));
        press(Host.RIGHT_SOFT, 80, 1);

        // documents (row 4): document 1 has 20 lines, read a page at a time
        Host.flags()[80] = 1;
        for (int n = 1; n <= 4; n++) {
            Host.press(Host.DOWN);
        }
        Host.waitFor(() -> Host.i("selectedLine") == 4, 5000);
        press(Host.FIRE, 80, 51);
        press(Host.FIRE, 80, 52);
        int[] px = Host.paint();
        int page = Host.i("linesPerPage");
        assertEquals(20, ((String[]) Host.get("cachedLines")).length);
        assertTrue("page of " + page, page > 1 && page < 20);
        assertTrue("more below", arrow(px, 291) && !arrow(px, 38));
        Host.press(Host.DOWN);
        Host.waitFor(() -> Host.i("scrollPos") == page, 5000);
        px = Host.paint();
        assertTrue("more above", arrow(px, 38) && !arrow(px, 291));
        Host.press(Host.DOWN);
        Host.press(Host.UP);
        Host.waitFor(() -> Host.i("scrollPos") == 0, 5000);
        press(Host.RIGHT_SOFT, 80, 51);
        press(Host.RIGHT_SOFT, 80, 1);
        press(Host.RIGHT_SOFT, 20, 1);
    }

    @Test
    public void c_equipReloadKeysSoundAndQuit() throws Exception {
        play();
        int[] v = Host.vars();
        short[] table = (short[]) Host.get("weaponStats");
        press(Host.LEFT_SOFT, 80, 1);
        assertEquals(Host.text(277) + "/" + Host.text(278), Host.label(0) + "/" + Host.label(1));
        press(Host.RIGHT_SOFT, 20, 1);

        // ammo: weapon 2 (kind 2, clip 17) reloads from the reserve of kind 2
        assertEquals(2, v[29]);
        v[48] = 10;
        v[62] = 5;
        open(2, 31);
        press(Host.FIRE, 20, 1);
        assertEquals("clip and reserve", "15 0", v[48] + " " + v[62]);

        // weapons: equip the second in the list
        v[30] = 0;
        v[45] = 2;
        open(0, 11);
        Host.press(Host.DOWN);
        Host.waitFor(() -> Host.i("cursor") == 1, 5000);
        press(Host.FIRE, 20, 1);
        assertEquals("0 2", v[29] + " " + v[30]);
        assertEquals("kind of weapon 0", table[4], v[22]);

        // keys: flag 40 lists key 1; fire shows it, right soft key goes back
        Host.flags()[40] = 1;
        open(3, 41);
        assertEquals(1, Host.i("attackTimer"));
        press(Host.FIRE, 80, 42);
        press(Host.RIGHT_SOFT, 80, 41);
        press(Host.RIGHT_SOFT, 80, 1);

        // sound (row 5) toggles mute
        final boolean muted = ((Boolean) Host.get("muted")).booleanValue();
        for (int n = 1; n <= 5; n++) {
            Host.press(Host.DOWN);
        }
        Host.waitFor(() -> Host.i("selectedLine") == 5, 5000);
        press(Host.FIRE, 80, 61);
        Host.press(Host.FIRE);
        Host.waitFor(() -> ((Boolean) Host.get("muted")).booleanValue() != muted, 5000);
        Host.press(Host.FIRE);
        Host.waitFor(() -> ((Boolean) Host.get("muted")).booleanValue() == muted, 5000);
        press(Host.RIGHT_SOFT, 80, 1);

        // quit: the prompt starts on "no"; "yes" returns to the title menu
        press(Host.LEFT_SOFT, 80, 81);
        assertEquals(Host.text(132), Host.get("currentText"));
        press(Host.FIRE, 80, 1);
        press(Host.LEFT_SOFT, 80, 81);
        Host.press(Host.UP);
        Host.waitFor(() -> Host.i("selectedRow") == 0, 5000);
        Host.press(Host.FIRE);
        Host.waitScreen(11);
        assertEquals(0, Host.flags()[40]);
    }
}
