import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: the attack of screen 20 (steps 10-33), and the rules of damage, criticals and ammo. */
public class AttackTest {
    /**
     * Builds room 0 afresh (screen 19, as a warp does) with the player at (x,y) facing f, every
     * roll 50, score 0, level 0, sound off (opening a MIDI player takes long) and weapon 2
     * (kind 2) with a full clip. Roll 50 puts the type-0 unit 0 at (2,3) facing 2 with 30 hit
     * points; units 1..3 are the barrels (type 7, 0 hit points) at (2,1), (2,2), (1,2).
     */
    static int[] room(int x, int y, int f) throws Exception {
        if (Host.canvas == null || Host.flags()[80] == 0) {
            Host.toMap();
        }
        Host.waitTurn();
        Host.set("random", new Host.Roll(50));
        Host.set("difficultyLevel", 0);
        Host.set("muted", true);
        int[] s = Host.vars();
        s[14] = 100;
        s[21] = 0;
        s[69] = 0;
        equip(2, 2, 17);
        s[62] = 0;
        Host.rebuild(0, x, y, f);
        int[] c = Host.ints("units");
        assertEquals("unit 0 at (2,3) with 30 hp", 2 * 100 + 3 * 10 + 30, c[1] * 100 + c[2] * 10 + c[14]);
        return s;
    }

    static boolean present(int unit) throws Exception {
        return Host.ints("units")[20 * unit] != 0;
    }

    @Test
    public void attackShowsReachHitsCriticallyAndKillsForScore() throws Exception {
        int[] s = room(5, 4, 3);
        int[] c = Host.ints("units");
        int turns = s[80];
        Host.press('5');
        Host.waitFor(() -> Host.step() == 11, 3000);
        assertEquals("one target in reach", 1, Host.i("targetCount"));
        assertNull("no reload offered without reserve ammo", Host.label(0));
        // the reach marker (red sprite 136) on the free cell in front, (4,4), as the host shows it
        Host.waitFor(() -> (shown()[144 * 240 + 104] & 0xffffff) == 0xff0000, 3000);
        Host.press('0');
        Host.waitTurn();
        assertEquals("0 cancels without using the turn", turns, s[80]);
        assertEquals(17, s[48]);
        Host.waitFor(() -> (shown()[144 * 240 + 104] & 0xffffff) != 0xff0000, 3000);

        Host.press('5');
        Host.press('5');
        Host.waitTurn();
        // unit at distance 3, one column off: power 70, 70*13/100 = 9 a shot; the first shot on
        // the unaware unit is critical (18), the second is not (roll 50 >= 5%)
        assertEquals(30 - 18 - 9, c[14]);
        assertEquals("two shots used", 15, s[48]);
        assertEquals(turns + 1, s[80]);
        assertEquals("a hit alerts the unit", 1, c[8]);

        // an alerted unit: roll 2 < 5% makes both shots critical and kills it (39 hp)
        c[14] = 39;
        int x = c[1], y = c[2];
        Host.set("random", new Host.Roll(2));
        Host.press('5');
        Host.press('5');
        Host.waitTurn();
        assertTrue("killed", !present(0));
        assertEquals("cell freed", 0, ((byte[][]) Host.get("occupants"))[x][y]);
        assertEquals("type 0: 50 points, a quarter at level 0", 12, s[21]);
        assertEquals("kill mask of room 0", 1, Host.ints("cooldowns")[37] & 1);
    }

    @Test
    public void bossKillDropsItsDocument() throws Exception {
        room(5, 4, 3);
        // room 33 of episode 0: the type-5 unit (slot 0) at (4,4); the player below it, facing up
        Host.set("random", new Host.Roll(51));
        int[] s = Host.ints("stateVars");
        s[68] = 33;
        s[1] = 4;
        s[2] = 6;
        s[9] = 0;
        Host.set("screen", 19);
        Host.set("step", 0);
        Host.waitTurn();
        int[] c = Host.ints("units");
        assertEquals(5, c[11]);
        c[14] = 1;
        Host.press('5');
        Host.press('5');
        Host.waitTurn();
        assertTrue(!present(0));
        assertEquals("type 5: 1000 points, a quarter at level 0", 250, s[21]);
        int object = ((byte[][]) Host.get("occupants"))[5][1];
        assertEquals("an object lies at (5,1)", 2, object >> 5);
        int[] drop = ((int[][]) Host.get("objects"))[object & 0x1f];
        assertEquals("a note", 5, drop[5]);
        assertEquals(44, drop[10]);
    }

    @Test
    public void reloadFillsTheClipFromTheReserveAndAnEmptyClipCannotFire() throws Exception {
        int[] s = room(5, 4, 3);
        int[] c = Host.ints("units");
        int turns = s[80];
        s[48] = 0;
        s[62] = 0;
        Host.press('5');
        Host.waitFor(() -> Host.step() == 11, 3000);
        assertEquals(1, Host.i("targetCount"));
        Host.press('5');
        Host.waitTurn();
        assertEquals("no damage from an empty clip", 30, c[14]);
        assertEquals(0, s[48]);
        assertEquals(turns + 1, s[80]);

        s[48] = 10;
        s[62] = 20;
        Host.press('5');
        Host.waitFor(() -> Host.step() == 11, 3000);
        assertEquals(Host.text(313), Host.label(0));
        Host.press(Host.LEFT_SOFT);
        Host.waitTurn();
        assertEquals("clip of 17 filled", 17, s[48]);
        assertEquals(13, s[62]);
        assertEquals("reloading uses the turn", turns + 2, s[80]);

        s[48] = 3;
        s[62] = 6;
        Host.press('5');
        Host.waitFor(() -> Host.step() == 11, 3000);
        Host.press(Host.LEFT_SOFT);
        Host.waitTurn();
        assertEquals("only what the reserve holds", 9, s[48]);
        assertEquals(0, s[62]);
    }

    /** Equips weapon id (its kind from weaponStats) with a full clip. */
    static void equip(int id, int kind, int clip) throws Exception {
        int[] s = Host.ints("stateVars");
        s[29] = id;
        s[22] = kind;
        s[46 + id] = clip;
    }

    @Test
    public void allTargetsKindHitsEveryTargetAndSplashKindHitsTheCellsAround() throws Exception {
        // kind 5 (weapon 7) from (5,3): unit 0 (2,3) and the barrel (2,2) are in reach; the
        // burning barrel takes the other two with it
        int[] s = room(5, 3, 3);
        equip(7, 5, 7);
        Host.press('5');
        Host.waitFor(() -> Host.step() == 11, 3000);
        assertEquals(2, Host.i("targetCount"));
        Host.press('5');
        Host.waitTurn();
        for (int u = 0; u < 4; u++) {
            assertTrue("unit " + u + " killed", !present(u));
        }
        assertEquals("one shot", 6, s[53]);

        // kind 7 (weapon 12) from (5,4): only unit 0 is in reach; the splash around it takes
        // the barrels (1,2) and (2,2)
        room(5, 4, 3);
        equip(12, 7, 1);
        Host.press('5');
        Host.waitFor(() -> Host.step() == 11, 3000);
        assertEquals(1, Host.i("targetCount"));
        Host.press('5');
        Host.waitTurn();
        for (int u = 0; u < 4; u++) {
            assertTrue("unit " + u + " killed", !present(u));
        }
        assertEquals(0, s[58]);
        assertEquals(100, s[14]);

        // the same splash on two unaware type-0 units in the barrels' place (2,2) and (1,2):
        // each takes a critical (double) splash, no more
        room(5, 4, 3);
        equip(12, 7, 1);
        int[] c = Host.ints("units");
        for (int u = 2; u <= 3; u++) {
            c[20 * u + 8] = c[20 * u + 11] = 0;
            c[20 * u + 14] = 500;
        }
        Host.press('5');
        Host.waitFor(() -> Host.step() == 11, 3000);
        Host.press('5');
        Host.waitTurn();
        int splash = ((short[]) Host.get("weaponStats"))[12 * 5] * 7 / 10;
        assertEquals("(1,2) first", 500 - 2 * splash, c[20 * 3 + 14]);
        assertEquals("(2,2) after it", 500 - 2 * splash, c[20 * 2 + 14]);
    }

    /** The screen as the host shows it. */
    static int[] shown() {
        int[] rgb = new int[240 * 320];
        org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }
}
