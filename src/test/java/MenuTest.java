import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.j2se.J2SEMutableImage;

/** Jobs 2, 3, 4 and 21: title menu, new game without a save, episode 0's intro, cheat code. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static final int WHITE = 0xffffff, BLACK = 0, GREY = 0x7f7f7f, RED = 0xff0000, YELLOW = 0xffd200;

    interface Check {
        boolean ok(int[] px) throws Exception;
    }

    /** The screen as the host shows it: the image MicroEmulator's headless display paints into. */
    static int[] shown() throws Exception {
        Field f = Common.class.getDeclaredField("emulatorContext");
        f.setAccessible(true);
        EmulatorContext c = (EmulatorContext) f.get(MIDletBridge.getMicroEmulator());
        J2SEMutableImage image = (J2SEMutableImage) ((NoUiDisplayComponent) c.getDisplayComponent()).getDisplayImage();
        return ((BufferedImage) image.getImage()).getRGB(0, 0, 240, 320, null, 0, 240);
    }

    /** Pixels near colour rgb (each channel within 0x30: text is anti-aliased) in x0..x1-1, y0..y1-1. */
    static int count(int[] px, int x0, int y0, int x1, int y1, int rgb) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int p = px[y * 240 + x];
                if (Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) < 0x30 && Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) < 0x30
                        && Math.abs((p & 255) - (rgb & 255)) < 0x30) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * The colour of the menu entry's text on the yellow strip. Anti-aliased text blends with the
     * yellow (255, 210, 0): only grey text gives blue above 0, only black text gives red below
     * 0x70, only red text gives full red with green below 0x90.
     */
    static int textColour(int[] px, int top, int bottom) {
        int colour = -1;
        for (int y = top; y < bottom; y++) {
            for (int x = 14; x < 226; x++) {
                int r = px[y * 240 + x] >> 16 & 255, g = px[y * 240 + x] >> 8 & 255, b = px[y * 240 + x] & 255;
                if (b > 0x20) {
                    return GREY;
                }
                colour = r < 0x70 ? BLACK : colour == -1 && r > 0xe0 && g < 0x90 ? RED : colour;
            }
        }
        return colour;
    }

    /** Waits until one picture of the screen passes the check; returns that picture. */
    static int[] waitShown(Check check) throws Exception {
        int[][] px = new int[1][];
        Host.waitFor(() -> check.ok(px[0] = shown()), 5000);
        return px[0];
    }

    /** Waits until colour rgb shows in the rectangle (or no longer shows, if !present). */
    static int[] waitShown(int x0, int y0, int x1, int y1, int rgb, boolean present) throws Exception {
        return waitShown(px -> count(px, x0, y0, x1, y1, rgb) > 0 == present);
    }

    static void waitLabel(int index, String text) throws Exception {
        Host.waitFor(() -> text.equals(Host.label(index)), 15000);
    }

    /** Waits until a text box (paint states 50..53) has been drawn. */
    static void waitText() throws Exception {
        Host.waitFor(() -> Host.view() == 53, 5000);
    }

    /** Left or right on the title until entry n is highlighted. */
    static void toEntry(int n) throws Exception {
        int d = Host.i("menuIndex") - n;
        Host.press(d > 0 ? Host.LEFT : Host.RIGHT, Math.abs(d));
        assertEquals(n, Host.i("menuIndex"));
    }

    /** From the title: new game with character row 0 or 1, through the intro into play. */
    static void newGame(int row) throws Exception {
        toEntry(0);
        Host.press(Host.FIRE);
        Host.waitScreen(1000);
        Host.press(Host.DOWN, row);
        Host.press(Host.FIRE);
        Host.waitScreen(60);
        intro();
    }

    /** Screen 60: pages through the intro text, acts at its end, closes the text; play (20, step 1). */
    static void intro() throws Exception {
        int fh = Host.i("fontHeight");
        waitShown(0, 2 + 20 * fh, 240, 2 + 21 * fh, WHITE, true);
        Host.press(Host.FIRE, 2);
        waitLabel(0, Host.text(280));
        Host.press(Host.LEFT_SOFT);
        waitText();
        Host.press(Host.FIRE);
        Host.at(20, 1);
    }

    /** From play (screen 20, step 1): pause menu, quit, yes: back to the title menu. */
    static void quitToTitle() throws Exception {
        Host.at(20, 1);
        Host.press(Host.LEFT_SOFT, 2);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.waitScreen(11);
    }

    @Test
    public void a_titleMenuCyclesSixEntriesAndGreysContinueWithoutSave() throws Exception {
        Host.start();
        assertEquals(0, Host.flags()[132]);
        assertEquals(0, Host.i("menuIndex"));
        assertEquals("选 择", Host.label(0));
        assertEquals(Host.text(276), Host.label(1));
        // paint sets the strip's y when it first draws the menu
        Host.waitFor(() -> Host.i("highlightY") > 0, 5000);
        int top = Host.i("highlightY"), bottom = top + Host.i("fontHeight") + 2;
        String[] strips = new String[7];
        for (int n = 0; n <= 6; n++) {
            assertEquals(n % 6, Host.i("menuIndex"));
            int colour = n % 6 == 1 ? GREY : n % 6 == 2 ? RED : BLACK;
            int[] px = waitShown(p -> textColour(p, top, bottom) == colour
                    && count(p, 0, 302, 40, 320, 0x404040) > 0 && count(p, 200, 302, 240, 320, 0x404040) > 0);
            assertTrue("soft-key bar", count(px, 0, 300, 240, 320, WHITE) > 3000);
            StringBuilder strip = new StringBuilder();
            for (int p = top * 240; p < bottom * 240; p++) {
                strip.append((px[p] & 0xffffff) == YELLOW ? '.' : '#');
            }
            strips[n] = strip.toString();
            Host.press(Host.RIGHT);
        }
        assertEquals("the right key wraps to entry 0", strips[0], strips[6]);
        for (int a = 0; a < 6; a++) {
            for (int b = a + 1; b < 6; b++) {
                assertFalse("entries " + a + " and " + b + " draw the same", strips[a].equals(strips[b]));
            }
        }
        Host.press(Host.LEFT, 2);
        assertEquals(5, Host.i("menuIndex"));
        Host.press(Host.RIGHT);
        assertEquals(0, Host.i("menuIndex"));
        Host.press(Host.LEFT, 5);
        assertEquals(1, Host.i("menuIndex"));
        Host.press(Host.FIRE);
        assertEquals("continue does nothing without a save", 11, Host.screen());
    }

    @Test
    public void b_newGameWithoutSaveChoosesCharacterAndStartsEpisode1InRoom35() throws Exception {
        Host.start();
        toEntry(0);
        Host.press(Host.FIRE);
        Host.waitScreen(1000);
        assertEquals(Host.text(278), Host.label(1));
        int fh = Host.i("fontHeight");
        waitShown(100, fh * 2, 120, fh * 2 + 2, RED, true);
        Host.press(Host.DOWN);
        waitShown(p -> count(p, 100, fh * 6, 120, fh * 6 + 2, RED) > 0 && count(p, 100, fh * 2, 120, fh * 2 + 2, RED) == 0);
        Host.press(Host.RIGHT_SOFT);
        Host.waitScreen(11);
        Host.press(Host.FIRE);
        Host.waitScreen(1000);
        assertEquals(0, Host.i("selectedRow"));
        Host.press(Host.DOWN);
        StringBuffer screens = new StringBuffer();
        Thread recorder = new Thread(() -> {
            try {
                long end = System.currentTimeMillis() + 10000;
                for (int last = 1000; last != 60 && System.currentTimeMillis() < end; Thread.sleep(2)) {
                    if (Host.screen() != last) {
                        last = Host.screen();
                        screens.append(last).append(' ');
                    }
                }
            } catch (Exception e) {
                screens.append(e);
            }
        });
        recorder.start();
        Host.press(Host.FIRE);
        recorder.join(10000);
        // Screen 19 steps to 20 and populateRoom turns that into the intro (60) in the same pass, so
        // a poll may or may not see the 20 in between.
        assertTrue(screens.toString(), screens.toString().matches("16 19 (20 )?60 "));
        int[] v = Host.ints("stateVars");
        assertEquals(1, v[20]);
        assertEquals(35, v[68]);
        assertEquals(4, v[1]);
        assertEquals(4, v[2]);
        assertEquals(2, v[9]);
        assertEquals(100, v[14]);
        assertEquals(8, Host.i("mapColumns"));
        assertEquals(13, Host.i("mapRows"));
        assertEquals(1, ((byte[][]) Host.get("occupants"))[4][4]);
        assertNull(Host.label(1));
        intro();
        assertEquals(1, Host.flags()[88]);
        assertEquals(35, Host.ints("stateVars")[68]);
        quitToTitle();
    }

    @Test
    public void c_episode0IntroPagesTextThenRunsEventRecord1() throws Exception {
        Host.start();
        toEntry(0);
        Host.press(Host.FIRE);
        Host.waitScreen(1000);
        Host.press(Host.FIRE);
        Host.waitScreen(60);
        int[] v = Host.ints("stateVars");
        assertEquals(0, v[20]);
        assertEquals(0, v[68]);
        assertEquals(5, v[1]);
        assertEquals(4, v[2]);
        assertEquals(3, v[9]);
        assertEquals(0, Host.flags()[80]);
        waitLabel(0, Host.text(281));
        // step 0 sets the label first and the view last
        Host.waitFor(() -> Host.view() == 60, 5000);
        assertEquals(146, Host.i("attackTimer"));
        int fh = Host.i("fontHeight");
        waitShown(0, 2 + 20 * fh, 240, 2 + 21 * fh, WHITE, true);
        assertEquals(24, Host.i("lineCount"));
        assertEquals(280 / fh, Host.i("linesPerPage"));
        Host.press(Host.FIRE);
        assertEquals(60, Host.screen());
        assertEquals(280 / fh, Host.i("scrollPos"));
        waitShown(p -> count(p, 0, 2 + 20 * fh, 240, 2 + 21 * fh, WHITE) == 0 && count(p, 0, 2, 240, 2 + fh, WHITE) > 0);
        boolean flashed = false;
        Host.press(Host.FIRE);
        while (!Host.text(280).equals(Host.label(0))) {
            assertEquals(60, Host.screen());
            flashed |= Host.ints("stateVars")[0] < 0;
            Thread.sleep(10);
        }
        assertTrue("the opening steps flash the player", flashed);
        assertEquals(12, Host.step());
        assertEquals(1, Host.ints("stateVars")[0]);
        assertEquals(0, Host.flags()[80]);
        Host.press(Host.LEFT_SOFT);
        assertEquals(40, Host.screen());
        assertEquals(21, Host.step());
        assertEquals(1, Host.i("currentNode"));
        assertEquals(Host.text(20), Host.get("currentText"));
        waitText();
        assertTrue("the text is drawn", count(shown(), 0, 5, 240, 5 + fh, WHITE) > 0);
        Host.press(Host.FIRE);
        Host.at(20, 1);
        assertEquals("record 1 sets flag 80", 1, Host.flags()[80]);
        v = Host.ints("stateVars");
        assertEquals(0, v[68]);
        assertEquals(5, v[1]);
        assertEquals(4, v[2]);
        quitToTitle();
    }

    @Test
    public void d_cheatCodeTogglesCheatModeThatStopsAmmoDamageAndScore() throws Exception {
        Host.start();
        toEntry(0);
        int y = Host.i("highlightY") + Host.i("textPadding") + Host.i("fontHeight") * 2;
        int y1 = y + Host.i("fontHeight");
        assertEquals("Cheat mode on", Host.text(296));
        for (int toggle = 0; toggle <= 3; toggle++) {
            assertEquals(toggle % 2 == 1, Host.get("cheatMode"));
            waitShown(0, y, 240, y1, WHITE, toggle % 2 == 1);
            if (toggle < 3) {
                for (char key : "73744".toCharArray()) {
                    Host.press(key);
                }
            }
        }
        newGame(0);
        // Arrange: the player at (3,2) facing the barrels at (2,1), (2,2) and (1,2), whose burst
        // reaches the player; the enemy (slot 0) beside the player at (3,3) with 1 hit point.
        int[] v = Host.ints("stateVars"), units = Host.ints("units");
        byte[][] cells = (byte[][]) Host.get("occupants");
        assertEquals(7, units[20 * 1 + 11]);
        cells[v[1]][v[2]] = 0;
        cells[units[1]][units[2]] = 0;
        v[1] = 3;
        v[2] = 2;
        v[9] = 3;
        cells[3][2] = 1;
        units[1] = 3;
        units[2] = 3;
        units[14] = 1;
        cells[3][3] = 0x20;
        int ammo = v[46 + v[29]];
        assertTrue(ammo > 0 && v[22] >= 2);
        Host.press(Host.FIRE);
        assertEquals(3, Host.i("targetCount"));
        Host.press(Host.FIRE);
        Host.waitFor(() -> Host.screen() == 21, 15000);
        v = Host.ints("stateVars");
        units = Host.ints("units");
        for (int u = 0; u < 4; u++) {
            assertEquals("unit " + u + " killed", 0, units[20 * u]);
        }
        assertEquals("no ammo used", ammo, v[46 + v[29]]);
        assertEquals("no damage taken", 100, v[14]);
        assertEquals("no score added", 0, v[21]);
    }
}
