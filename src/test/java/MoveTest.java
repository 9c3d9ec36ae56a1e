import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: moving on the map (screen 20) and the noise level stateVars[69] shown in the HUD. */
public class MoveTest {
    /** New game, episode 0, through the intro to the first turn; no enemies; start cell (5,4) facing 3. */
    static void play() throws Exception {
        if (Host.canvas == null) {
            Host.start();
            Host.press(Host.FIRE);
            Host.waitScreen(1000);
            Host.press(Host.FIRE);
            Host.waitScreen(60);
            while (Host.screen() == 60 && Host.step() == 0) {
                Host.press(Host.FIRE);
            }
            Host.waitFor(() -> Host.step() == 12 && Host.label(0) != null, 10000);
            Host.press(Host.LEFT_SOFT);
            Host.waitScreen(40);
            Host.press(Host.FIRE);
        }
        ready();
        int[] units = Host.ints("colorTable");
        byte[][] cells = (byte[][]) Host.get("mapFlags");
        for (int u = 0; u < 8; u++) {
            if (units[20 * u] != 0) {
                cells[units[20 * u + 1]][units[20 * u + 2]] = 0;
                units[20 * u] = 0;
            }
        }
        int[] v = vars();
        cells[v[1]][v[2]] = 0;
        v[1] = 5;
        v[2] = 4;
        v[9] = 3;
        cells[5][4] = 1;
        Host.set("cameraX2", Integer.valueOf(0));
        ready();
    }

    /** Waits for the player's turn (screen 20 step 1, reading keys). */
    static void ready() throws Exception {
        Host.waitFor(() -> Host.screen() == 20 && Host.step() == 1, 10000);
    }

    static int[] vars() throws Exception {
        return Host.ints("stateVars");
    }

    /** One key that uses the turn; returns when the next turn starts. */
    static void move(int key) throws Exception {
        ready();
        final int turns = vars()[80];
        Host.press(key);
        Host.waitFor(() -> vars()[80] > turns && Host.screen() == 20 && Host.step() == 1, 10000);
    }

    /** 5 shows the weapon's reach (step 11); 0 cancels back to the same turn. */
    static void aimAndCancel() throws Exception {
        ready();
        Host.press('5');
        Host.waitFor(() -> Host.step() == 11, 10000);
        Host.press('0');
        Host.waitFor(() -> Host.step() != 11, 10000);
        ready();
    }

    static void at(int col, int row, int facing) throws Exception {
        int[] v = vars();
        assertEquals("cell and facing", col + "," + row + " " + facing, v[1] + "," + v[2] + " " + v[9]);
        assertEquals("player marker", 1, ((byte[][]) Host.get("mapFlags"))[col][row]);
    }

    /** Tallest noise bar (x 137..149, up from y 294, green at these hit points) in frames drawn at pulse step 0. */
    static int bar() throws Exception {
        int most = 0;
        for (int n = 0; n < 6; n++) {
            Host.set("delay", Integer.valueOf(8)); // the next frame starts the pulse again
            int[] px = Host.paint();
            int h = 0;
            while (h < 60 && (px[(294 - h) * 240 + 143] & 0xffffff) == 0x00ff00) {
                h++;
            }
            most = Math.max(most, h);
        }
        return most;
    }

    @Test
    public void keysStepTurnSidestepPassAndNoiseShowsInHud() throws Exception {
        play();
        at(5, 4, 3);
        int turns = vars()[80];
        move('6');
        at(5, 4, 0);
        move(Host.LEFT);
        at(5, 4, 3);
        move('2');
        at(4, 4, 3);
        assertEquals("old cell cleared", 0, ((byte[][]) Host.get("mapFlags"))[5][4]);
        move(Host.DOWN);
        at(5, 4, 3);
        move('1');
        at(5, 5, 3);
        move('3');
        at(5, 4, 3);
        move('1');
        // (5,6) is the wall: the step is refused but the turn is used
        move('1');
        at(5, 5, 3);
        move('0');
        at(5, 5, 3);
        assertEquals("one turn per key", turns + 9, vars()[80]);

        vars()[69] = 0;
        int quiet = bar();
        for (int n = 0; n < 4; n++) {
            aimAndCancel();
        }
        assertEquals("cancelled aims use no turn", turns + 9, vars()[80]);
        int noise = vars()[69];
        assertTrue("noise " + noise, noise >= 15);
        int loud = bar();
        assertTrue("HUD bar " + quiet + " -> " + loud, loud > quiet + 8);
        move('0');
        assertTrue("passing quiets", vars()[69] <= noise - 8);
    }

    @Test
    public void noiseLevelRisesFallsAndStaysWithin0To19() throws Exception {
        play();
        vars()[69] = 0;
        for (int n = 1; n <= 6; n++) {
            aimAndCancel();
            assertEquals("aiming adds 4, up to 19", Math.min(19, 4 * n), vars()[69]);
        }
        move('6');
        assertEquals("a turn at score level 0: -1", 18, vars()[69]);
        move('0');
        assertEquals("a pass: -8", 10, vars()[69]);
        move('0');
        move('0');
        assertEquals("never below 0", 0, vars()[69]);
    }
}
