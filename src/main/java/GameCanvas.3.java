import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

final class GameCanvas extends Canvas implements Runnable {

	private static byte[][] cellMap;
	private static byte[] flags;
	private static int prevScreen;
	private static int cameraX;
	private static int[] counters, stateVars;

	private static Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
	public static boolean active = false;
	
	boolean dirty2;
	

	/**
	 * Populates one stage from its number, adding effect entries and units, some of them only in
	 * one mode (stateVars[20]) or under certain flags.
	 */
	private void drawStage(int stage) {
		// index 0..3 picked from the current mode and its counter, used to select per-variant values
		int variant = stateVars[20] + (counters[11 + stateVars[20]] << 1);
		// Cleared on every call, including stage numbers outside 0..36, which add no entries or
		// units.
		flags[0] = 0;
		switch (stage) {
		case 0:
			addEffectEntry(90, 1, 1, 1, 1, 0, 0, 30, 1);
			if (stateVars[20] == 0) {
				addEffectEntry(88, 1, 4, 1, 4, 0, 0, 100, 0);
				spawnUnit(0, 3, 4, 1, 0);
				// prevScreen and cameraX are reset only while flags[80] is zero; otherwise their
				// current values are kept.
				if (flags[80] == 0) {
					prevScreen = 60;
					cameraX = 0;
				}
			} else {
				addEffectEntry(129, 6, 1, 6, 1, 0, 0, 95, 129);
				spawnUnit(3, 3, 4, 1, 0);
				spawnUnit(3, 6, 3, 0, 0);
			}
			spawnUnit(7, 2, 1, 0, 0);
			spawnUnit(7, 2, 2, 0, 0);
			spawnUnit(7, 1, 2, 0, 0);
			break;
		case 1:
			addEffectEntry(90, 3, 5, 5, 3, -3, 16, 2, 3);
			addEffectEntry(89, 5, 3, 5, 3, 3, 16, 3, 0);
			if (stateVars[20] == 0) {
				spawnUnit(0, 5, 7, 3, 0);
				spawnUnit(0, 6, 3, 2, 0);
			} else {
				spawnUnit(3, 8, 3, 0, 0);
				// flags[57] is written on both paths of mode 1: 0 when the two extra units are
				// spawned, 1 otherwise. Mode 0 leaves it unchanged.
				if (flags[94] != 0 && flags[49] == 0) {
					spawnUnit(3, 3, 2, 0, 0);
					spawnUnit(6, 7, 6, 0, 0);
					flags[57] = 0;
				} else
					flags[57] = 1;
			}
			break;
		case 2:
			addEffectEntry(130, 3, 1, 3, 1, -3, 8, 0, 0);
			addEffectEntry(89, 9, 7, 9, 7, 0, 0, 29, new short[]{ 0, 0, 2, 1 }[variant]);
			if (stateVars[20] == 0) {
				spawnUnit(1, 3, 9, 0, 0);
				spawnUnit(0, 6, 7, 0, 0);
				spawnUnit(0, 2, 6, 0, 0);
			} else {
				spawnUnit(3, 2, 5, 0, 5);
				spawnUnit(3, 3, 8, 0, 0);
				spawnUnit(3, 6, 11, 0, 0);
				spawnUnit(3, 9, 8, 0, 0);
			}
			break;
		case 3:
			addEffectEntry(89, 2, 11, 2, 11, 5, 18, 4, new short[]{ 4, 1, 4, 1 }[variant]);
			if (stateVars[20] == 0) {
				addEffectEntry(88, 3, 7, 4, 9, 0, 16, 108, 8);
				addEffectEntry(5, 2, 3, 2, 1, 0, 22, 40, 9);
				spawnUnit(2, 6, 2, 0, 0);
				spawnUnit(2, 9, 2, 0, 0);
			} else {
				spawnUnit(3, 8, 2, 0, 0);
				addEffectEntry(128, 4, 1, 4, 1, 0, 0, 93, 123);
				addEffectEntry(5, 3, 3, 3, 3, 0, 0, 47, 24);
			}
			spawnUnit(3, 5, 10, 2, 4);
			spawnUnit(3, 1, 8, 1, 5);
			break;
		case 4:
			addEffectEntry(90, 2, 1, 2, 1, 0, 0, 26, 1);
			if (stateVars[20] == 0) {
				spawnUnit(4, 4, 4, 0, 0);
				spawnUnit(2, 2, 3, 0, 3);
			} else {
				spawnUnit(4, 3, 3, 0, 0);
				spawnUnit(2, 5, 6, 0, 0);
			}
			spawnUnit(2, 6, 3, 0, 4);
			break;
		case 5:
			addEffectEntry(89, 2, 2, 2, 2, 0, 0, 6, new short[]{ 4, 4, 3, 4 }[variant]);
			if (stateVars[20] == 0) {
				addEffectEntry(127, 1, 4, 1, 4, 0, 0, 82, 90);
			} else {
				spawnUnit(1, 1, 3, 0, 0);
				spawnUnit(1, 2, 6, 0, 0);
			}
			break;
		case 6:
			if (stateVars[20] == 0){
				spawnUnit(0, 5, 11, 0, 0);
				spawnUnit(2, 2, 10, 0, 0);
			} else {
				spawnUnit(2, 5, 11, 0, 0);
				spawnUnit(2, 2, 6, 0, 0);
				spawnUnit(3, 2, 9, 0, 4);
			}
			break;
		case 7:
			addEffectEntry(130, 13, 1, 13, 1, -3, 8, 0, 0);
			if (stateVars[20] == 0) {
				spawnUnit(0, 5, 1, 0, 0);
				spawnUnit(1, 8, 2, 0, 0);
				spawnUnit(2, 12, 6, 0, 0);
			} else {
				spawnUnit(3, 7, 1, 0, 0);
				spawnUnit(3, 12, 6, 0, 0);
			}
			spawnUnit(3, 12, 11, 0, 4);
			break;
		case 8:
			addEffectEntry(89, 4, 1, 4, 1, 2, 18, 7, new short[] { 0, 4, 0, 4 }[variant]);
			if (variant == 2) {
				addEffectEntry(88, 4, 9, 5, 7, -5, 20, 103, 3);
			}
			if (stateVars[20] == 0) {
				spawnUnit(2, 2, 4, 0, 0);
				spawnUnit(2, 6, 3, 0, 0);
				spawnUnit(1, 4, 5, 0, 0);
			} else {
				addEffectEntry(89, 4, 7, 5, 7, 0, 16, 33, 1);
				spawnUnit(1, 1, 3, 0, 0);
				spawnUnit(1, 5, 4, 0, 0);
				spawnUnit(0, 3, 6, 0, 0);
			}
			spawnUnit(2, 6, 9, 0, 5);
			break;
		case 9:
			addEffectEntry(90, 1, 3, 1, 3, 0, 0, 8, 1);
			if (stateVars[20] == 0) {
				spawnUnit(2, 4, 3, 0, 0);
			} else {
				spawnUnit(3, 2, 5, 0, 0);
				spawnUnit(3, 5, 2, 0, 0);
			}
			break;
		case 10:
			addEffectEntry(89, 5, 6, 6, 6, 2, 14, 10, new short[]{ 3, 1, 3, 1 }[variant]);
			addEffectEntry(89, 3, 1, 3, 1, 0, 9, 34, new short[]{ 4, 0, 4, 0 }[variant]);
			addEffectEntry(90, 4, 8, 4, 8, 0, 0, 9, 2);
			if (stateVars[20] == 0) {
				addEffectEntry(88, 6, 6, 6, 6, 2, 18, 107, 7);
			} else{
				if (flags[93] != 0)
					addEffectEntry(5, 1, 1, 1, 1, 0, 5, 48, 45);
				addEffectEntry(88, 6, 6, 6, 6, 2, 18, 113, 13);
				spawnUnit(4, 1, 3, 0, 2);
			}
			spawnUnit(2, 7, 5, 0, 0);
			spawnUnit(2, 6, 1, 0, 0);
			spawnUnit(4, 4, 4, 0, 0);
			break;
		case 11:
			spawnUnit(7, 1, 3, 0, 0);
			spawnUnit(7, 2, 3, 0, 0);
			spawnUnit(7, 3, 3, 0, 0);
			if (stateVars[20] == 0) {
				spawnUnit(0, 2, 2, 0, 0);
			} else {
				spawnUnit(3, 3, 5, 0, 0);
			}
			break;
		case 12:
			addEffectEntry(130, 1, 1, 1, 1, -3, 8, 0, 0);
			if (variant == 2)
				addEffectEntry(88, 4, 1, 4, 1, 0, 0, 111, 11);
			if (stateVars[20] == 0)
				spawnUnit(2, 3, 5, 0, 0);
			else
				spawnUnit(3, 3, 5, 0, 0);
			break;
		case 13:
			addEffectEntry(89, 1, 10, 1, 10, 0, 0, 11, new short[]{ 4, 4, 0, 1 }[variant]);
			if (stateVars[20] == 0) {
				addEffectEntry(5, 1, 9, 1, 9, 0, 0, 41, 48);
				spawnUnit(0, 5, 2, 0, 0);
				spawnUnit(0, 8, 2, 0, 0);
				spawnUnit(0, 10, 5, 0, 0);
				spawnUnit(1, 7, 5, 0, 0);
			} else {
				addEffectEntry(90, 5, 5, 5, 5, -2, 9, 31, 1);
				spawnUnit(3, 3, 5, 0, 0);
				spawnUnit(3, 9, 3, 0, 0);
				spawnUnit(2, 6, 4, 0, 0);
			}
			spawnUnit(7, 2, 9, 0, 0);
			spawnUnit(7, 3, 9, 0, 0);
			spawnUnit(7, 4, 9, 0, 0);
			spawnUnit(7, 2, 10, 0, 0);
			break;
		case 14:
			addEffectEntry(130, 1, 1, 1, 1, -3, 8, 0, 0);
			addEffectEntry(90, 7, 8, 7, 7, 0, 0, 27, 1);
			addEffectEntry(89, 12, 7, 12, 7, 0, 10, 12, new short[] { 2, 4, 2, 4 }[variant]);
			if (stateVars[20] == 0) {
				addEffectEntry(88, 7, 10, 7, 10, 0, 0, 106, 6);
			} else {
				addEffectEntry(88, 7, 10, 7, 10, 0, 0, 109, 9);
			}
			spawnUnit(2, 3, 5, 0, 0);
			spawnUnit(2, 2, 8, 0, 0);
			break;
		case 15:
			addEffectEntry(89, 4, 3, 5, 3, 2, 15, 13, new short[]{ 3, 0, 4, 1 }[variant]);
			addEffectEntry(89, 1, 3, 1, 3, 0, 0, 14, new short[] { 0, 4, 4, 5 }[variant]);
			addEffectEntry(90, 2, 3, 2, 3, 0, 0, 32, 2);
			if (stateVars[20] == 0) {
				spawnUnit(0, 6, 7, 0, 0);
				spawnUnit(1, 3, 7, 0, 0);
				spawnUnit(1, 5, 10, 0, 0);
			} else {
				spawnUnit(2, 4, 6, 0, 0);
				spawnUnit(0, 6, 9, 0, 0);
			}
			spawnUnit(2, 2, 10, 0, 0);
			spawnUnit(2, 5, 2, 0, 0);
			break;
		case 16:
			if (stateVars[20] == 0) {
				addEffectEntry(23, 2, 3, 2, 3, 0, 0, 84, 96);
			} else {
				addEffectEntry(23, 3, 3, 2, 3, 0, 0, 90, 114);
			}
			break;
		case 17:
			addEffectEntry(90, 4, 6, 5, 6, 0, 16, 15, 1);
			addEffectEntry(89, 3, 9, 4, 9, 0, 18, 16, new short[]{ 4, 0, 4, 1 }[variant]);
			addEffectEntry(89, 4, 2, 4, 1, 0, 18, 35, 0);
			if (stateVars[20] == 0) {
				spawnUnit(1, 3, 7, 0, 0);
				spawnUnit(0, 2, 4, 0, 0);
				spawnUnit(0, 6, 7, 0, 0);
				spawnUnit(4, 5, 3, 0, 0);
			} else {
				spawnUnit(4, 2, 4, 0, 0);
				spawnUnit(1, 6, 3, 0, 0);
				spawnUnit(1, 3, 7, 0, 0);
			}
			break;
		case 18:
			addEffectEntry(130, 5, 2, 5, 2, -6, 18, 0, 0);
			spawnUnit(2, 2, 4, 0, 0);
			spawnUnit(2, 2, 7, 0, 0);
			spawnUnit(2, 5, 7, 0, 0);
			break;
		case 19:
			if (stateVars[20] == 0) {
				break;
			}{
				addEffectEntry(90, 10, 6, 10, 6, 0, 0, 36, 3);
				spawnUnit(1, 8, 5, 0, 0);
				spawnUnit(4, 4, 5, 0, 0);
			}
			break;
		case 20:
			// These two entries are added before the mode check, so they are not cut off by the
			// mode 0 break below.
			if (flags[93] != 0)
				addEffectEntry(5, 1, 2, 1, 2, 0, 22, 53, 45);
			// With both inputs limited to 0 or 1, variant 3 occurs only in mode 1 with
			// counters[12] set.
			if (variant ==3)
				addEffectEntry(88, 2, 5, 2, 5, -5, 9, 112, 12);
			if (stateVars[20] == 0) {
				break;
			} else {
				addEffectEntry(90, 4, 1, 5, 1, 0, 16, 38, 1);
				addEffectEntry(88, 1, 1, 1, 1, 0, 0, 115, 15);
				addEffectEntry(5, 5, 2, 5, 2, 0, 22, 94, 126);
				// Reached only in mode 1, so counters[12] is the same counter that fed variant and
				// must be 0 or 1 to index this two-entry table.
				addEffectEntry(89, 1, 5, 1, 5, 0, 8, 37, new short[]{ 1, 5 }[counters[12]]);
				spawnUnit(2, 3, 2, 0, 0);
				spawnUnit(2, 3, 5, 0, 0);
			}
			break;
		case 21:
			addEffectEntry(90, 1, 1, 1, 1, 0, 0, 28, 2);
			spawnUnit(2, 2, 3, 1, 0);
			spawnUnit(2, 8, 1, 3, 0);
			spawnUnit(1, 5, 1, 2, 0);
			break;
		case 22:
			addEffectEntry(90, 1, 5, 1, 5, 0, 9, 17, 0);
			spawnUnit(0, 2, 3, 0, 0);
			spawnUnit(0, 3, 6, 0, 0);
			break;
		case 23:
			if (stateVars[20] != 0)
				addEffectEntry(89, 1, 4, 1, 4, 0, 0, 18, 0);
			spawnUnit(1, 8, 4, 0, 0);
			break;
		case 24:
			if (stateVars[20] == 0) {
				spawnUnit(1, 6, 5, 0, 0);
			} else {
				addEffectEntry(88, 8, 6, 8, 6, 0, 0, 105, 5);
				spawnUnit(1, 4, 13, 0, 0);
			}
			break;
		case 25:
			if (stateVars[20] == 0) {
				spawnUnit(1, 2, 1, 0, 0);
				spawnUnit(1, 2, 7, 0, 0);
				spawnUnit(0, 5, 5, 0, 0);
			} else {
				spawnUnit(2, 2, 15, 0, 0);
				spawnUnit(2, 2, 18, 0, 0);
			}
			spawnUnit(4, 2, 11, 0, 0);
			break;
		case 26:
			addEffectEntry(130, 10, 1, 10, 1, -3, 8, 0, 0);
			// While flags[46] is set, both cells are zeroed before the units of this stage are
			// placed.
			if (flags[46] != 0) {
				cellMap[7][2] = 0;
				cellMap[8][2] = 0;
			}
			if (stateVars[20] == 0) {
				spawnUnit(2, 13, 2, 0, 0);
			} else {
				addEffectEntry(89, 11, 1, 11, 1, 0, 9, 19, new short[]{ 0, 4, 0, 4 }[variant]);
				spawnUnit(2, 4, 2, 0, 0);
			}
			break;
		case 27:
			addEffectEntry(89, 4, 6, 5, 5, -2, 18, 20, 0);
			if (variant == 3)
				addEffectEntry(88, 5, 1, 5, 1, 0, 0, 104, 4);
			spawnUnit(4, 5, 4, 0, 0);
			spawnUnit(2, 3, 2, 0, 0);
			break;
		case 28:
			// While flags[43] is set, both cells are zeroed before the units of this stage are
			// placed.
			if (flags[43] != 0) {
				cellMap[7][3] = 0;
				cellMap[8][3] = 0;
			}
			if (stateVars[20] == 0)
				spawnUnit(1, 16, 2, 0, 0);
			spawnUnit(0, 13, 2, 0, 0);
			break;
		case 29:
			addEffectEntry(90, 1, 7, 1, 7, 0, 0, 22, 1);
			spawnUnit(7, 3, 7, 0, 0);
			spawnUnit(2, 4, 5, 0, 0);
			spawnUnit(2, 7, 6, 0, 0);
			break;
		case 30:
			if (stateVars[20] == 0) {
				spawnUnit(1, 3, 4, 0, 0);
				spawnUnit(2, 6, 3, 0, 0);
				spawnUnit(1, 9, 4, 0, 0);
			} else {
				spawnUnit(1, 8, 4, 0, 0);
			}
			break;
		case 31:
			// With both inputs limited to 0 or 1, variant 2 means mode 0 with counters[11] set, so
			// at most one of these two entries is added.
			if (variant == 2) {
				addEffectEntry(88, 5, 3, 5, 1, 0, 18, 114, 14);
			}
			if (stateVars[20] != 0) {
				addEffectEntry(88, 5, 3, 5, 1, 0, 18, 110, 10);
			}
			spawnUnit(4, 2, 2, 0, 0);
			spawnUnit(2, 1, 5, 0, 0);
			spawnUnit(2, 4, 4, 0, 0);
			break;
		case 32:
			addEffectEntry(130, 1, 9, 1, 9, -3, 8, 0, 0);
			if (stateVars[20] == 0) {
				spawnUnit(0, 2, 5, 0, 0);
			} else {
				spawnUnit(1, 2, 5, 0, 0);
			}
			break;
		case 33:
			addEffectEntry(89, 2, 6, 2, 5, 0, 18, 25, new short[]{ 3, 0, 1, 0 }[variant]);
			if (stateVars[20] == 0) {
				// This unit is left out once flags[44] is nonzero.
				if (flags[44] == 0)
					spawnUnit(5, 4, 4, 0, 0);
				spawnUnit(2, 3, 8, 0, 0);
				spawnUnit(2, 7, 6, 0, 0);
			} else {
				addEffectEntry(90, 7, 3, 7, 3, 0, 18, 24, 2);
				addEffectEntry(5, 6, 6, 6, 6, 0, 0, 45, 75);
				spawnUnit(0, 3, 3, 0, 0);
				spawnUnit(2, 3, 6, 0, 0);
				spawnUnit(2, 7, 6, 0, 0);
			}
			spawnUnit(2, 7, 2, 0, 5);
			break;
		case 34:
			if (stateVars[20] == 0) {
				spawnUnit(0, 1, 3, 0, 0);
				break;
			}{
				addEffectEntry(89, 3, 4, 3, 4, 0, 0, 1, 0);
			}
			break;
		case 35:
			if (stateVars[20] == 0) {
				addEffectEntry(5, 3, 4, 3, 4, 0, 100, 87, 105);
				addEffectEntry(5, 4, 4, 4, 4, 0, 100, 87, 105);
				addEffectEntry(5, 5, 4, 5, 4, 0, 100, 87, 105);
			} else {
				// Same rule as stage 0, but gated on flags[88] instead of flags[80].
				if (flags[88] == 0) {
					prevScreen = 60;
					cameraX = 0;
				}
				addEffectEntry(88, 3, 10, 3, 10, 0, 0, 100, 0);
			}
			break;
		case 36:
			spawnUnit(2, 4, 1, 0, 0);
			spawnUnit(4, 4, 4, 0, 0);
			break;
		}
	}

}
