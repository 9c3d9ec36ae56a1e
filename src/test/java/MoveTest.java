import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: moving on the map (screen 20) and the noise level stateVars[69] shown in the HUD. */
public class MoveTest {
    /** New game, episode 0, through the intro to the first turn; no enemies; start cell (5,4) facing 3. */
    static void play() throws Exception {
        if (Host.canvas == null) {
            Host.toMap();
        }
        Host.place(5, 4, 3);
    }

    /** One key that uses the turn; returns when the next turn starts. */
    static void move(int key) throws Exception {
        Host.at(20, 1);
        final int turns = Host.vars()[80];
        Host.press(key);
        Host.waitFor(() -> Host.vars()[80] > turns && Host.screen() == 20 && Host.step() == 1, 10000);
    }

    /** 5 shows the weapon's reach (step 11); 0 cancels back to the same turn. */
    static void aimAndCancel() throws Exception {
        Host.at(20, 1);
        Host.press('5');
        Host.waitFor(() -> Host.step() == 11, 10000);
        Host.press('0');
        Host.waitFor(() -> Host.step() != 11, 10000);
        Host.at(20, 1);
    }

    static void at(int col, int row, int facing) throws Exception {
        int[] v = Host.vars();
        assertEquals("cell and facing", col + "," + row + " " + facing, v[1] + "," + v[2] + " " + v[9]);
        assertEquals("player marker", 1, ((byte[][]) Host.get("occupants"))[col][row]);
    }

    /** Tallest noise bar (x 137..149, up from y 294, green at these hit points) in frames drawn at pulse step 0. */
    static int bar() throws Exception {
        int most = 0;
        for (int n = 0; n < 6; n++) {
            Host.set("pulseStep", Integer.valueOf(8)); // the next frame starts the pulse again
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
        int turns = Host.vars()[80];
        move('6');
        at(5, 4, 0);
        move(Host.LEFT);
        at(5, 4, 3);
        move('2');
        at(4, 4, 3);
        assertEquals("old cell cleared", 0, ((byte[][]) Host.get("occupants"))[5][4]);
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
        assertEquals("one turn per key", turns + 9, Host.vars()[80]);

        Host.vars()[69] = 0;
        int quiet = bar();
        for (int n = 0; n < 4; n++) {
            aimAndCancel();
        }
        assertEquals("cancelled aims use no turn", turns + 9, Host.vars()[80]);
        int noise = Host.vars()[69];
        assertTrue("noise " + noise, noise >= 15);
        int loud = bar();
        assertTrue("HUD bar " + quiet + " -> " + loud, loud > quiet + 8);
        move('0');
        assertTrue("passing quiets", Host.vars()[69] <= noise - 8);
    }

    @Test
    public void noiseLevelRisesFallsAndStaysWithin0To19() throws Exception {
        play();
        Host.vars()[69] = 0;
        for (int n = 1; n <= 6; n++) {
            aimAndCancel();
            assertEquals("aiming adds 4, up to 19", Math.min(19, 4 * n), Host.vars()[69]);
        }
        move('6');
        assertEquals("a turn at score level 0: -1", 18, Host.vars()[69]);
        move('0');
        assertEquals("a pass: -8", 10, Host.vars()[69]);
        move('0');
        move('0');
        assertEquals("never below 0", 0, Host.vars()[69]);
    }
}
