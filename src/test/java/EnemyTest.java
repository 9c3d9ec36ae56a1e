import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 9: the enemy turn (screen 21): notice by noise, move, attack, summon; the alert music. */
public class EnemyTest {
    /**
     * Builds the room afresh (screen 19, as a warp does), the player at (x,y), every roll v,
     * sound on or off (opening a MIDI player takes long).
     */
    static int[] warp(int room, int x, int y, int v, boolean muted) throws Exception {
        if (Host.canvas == null || Host.flags()[80] == 0) {
            Host.toMap();
        }
        Host.waitTurn();
        Host.set("random", new Host.Roll(v));
        Host.set("difficultyLevel", 0);
        Host.set("muted", muted);
        int[] s = Host.vars();
        s[14] = 100;
        s[69] = 0;
        return Host.rebuild(room, x, y, 3);
    }

    static int cell(int[] c, int unit) {
        return c[20 * unit + 1] * 10 + c[20 * unit + 2];
    }

    @Test
    public void unitNoticesByNoiseThenStepsUpAndHits() throws Exception {
        // roll 5: the type-0 unit 0 stands at (3,4) facing 1 (+col), two cells from the player
        int[] s = warp(0, 5, 4, 5, false);
        int[] c = Host.ints("units");
        assertEquals(34, cell(c, 0));
        assertEquals(1, c[9]);
        // quiet (noise 0): 5 in 16 is not below noticeChances[3*5+0] = 2, so it does not notice
        Host.press('0');
        Host.waitTurn();
        assertEquals(0, c[8]);
        assertEquals(34, cell(c, 0));
        // loud (noise 16, 8 after the pass): noticeChances[3*5+2] = 8 > 5, it notices
        s[69] = 16;
        Host.press('0');
        Host.waitTurn();
        assertEquals("alerted", 1, c[8]);
        assertEquals("the alert music", 1, Host.i("currentSong"));
        assertNotNull(Host.get("musicPlayer"));
        assertEquals(100, s[14]);
        // roll 12: not idle (12 >= 6+4), the player straight ahead: a step forward
        Host.set("random", new Host.Roll(12));
        Host.press('0');
        Host.waitTurn();
        assertEquals(44, cell(c, 0));
        assertEquals(100, s[14]);
        // next to the player, in its attack area: 12 < 18-1+1, one hit of 6*(11-1)/10
        Host.press('0');
        Host.waitTurn();
        assertEquals(94, s[14]);
    }

    @Test
    public void alertedBossSummonsAUnitTwoCellsFromThePlayer() throws Exception {
        // room 33 of episode 0, roll 7: the type-5 unit 0 at (4,4) facing 3; slot 3 stays empty
        warp(33, 6, 5, 7, true);
        int[] c = Host.ints("units");
        assertEquals(5, c[11]);
        assertEquals(0, c[60]);
        c[8] = 1;
        // not idle (7 >= 3+4), the player behind it: choice moveChoices[5][6*8+7] = 7, summon
        Host.press('0');
        Host.waitTurn();
        assertEquals("a unit in slot 3", 1, c[60]);
        assertEquals(2, c[60 + 11]);
        assertEquals("two cells from the player", 45, cell(c, 3));
        assertEquals(0x20 | 3, ((byte[][]) Host.get("occupants"))[4][5]);
    }
}
