import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 12 and 13: game over (screen 30) and the ending of episode 0 (screens 70-75). */
public class EndTest {
    static Font FONT;
    static int H;

    /**
     * Builds the room afresh (screen 19, as a warp does), the player at (x,y) facing f, every
     * roll the given one, sound on or off (opening a MIDI player takes long).
     */
    static int[] warp(int room, int x, int y, int f, int roll, boolean muted) throws Exception {
        if (Host.canvas == null || Host.screen() != 20) {
            Host.toMap();
            FONT = Font.getFont(0, 0, 8);
            H = FONT.getHeight();
        }
        Host.waitTurn();
        Host.set("random", new Host.Roll(roll));
        Host.set("muted", muted);
        return Host.rebuild(room, x, y, f);
    }

    static int centred(String text) {
        return (240 - FONT.stringWidth(text)) / 2;
    }

    @Test
    public void hitPointsBelowZeroEndInGameOverWithTheScore() throws Exception {
        // roll 5: the type-0 unit stands at (3,4) facing the player at (4,4); it is alerted
        int[] s = warp(0, 4, 4, 3, 5, false);
        int[] c = Host.ints("units");
        assertEquals(34, c[1] * 10 + c[2]);
        c[8] = 1;
        s[14] = 3;
        s[21] = 40;
        int best = Host.ints("counters")[7];
        Host.set("random", new Host.Roll(12));
        Host.press('0');
        Host.waitFor(() -> Host.screen() == 32, 10000);
        assertEquals("hit for 6", -3, s[14]);
        assertEquals(3, Host.i("currentSong"));
        String over = Host.text(326);
        Host.waitFor(() -> Host.shows(over, centred(over), (38 - H) / 2, 0xff0000) && Host.shows("40", centred("40"), H * 2, 0xffffff), 15000);
        assertEquals("best score", Math.max(best, 40), Host.ints("counters")[7]);
        // track 3 (2 s) played once: by now its player has closed itself (stopSong drops it)
        assertEquals(Player.CLOSED, ((Player) Host.get("musicPlayer")).getState());
        Host.press(Host.FIRE);
        Host.waitScreen(11);
        assertEquals("flags cleared", 0, Host.flags()[80]);
    }

    @Test
    public void endingFlagLeadsToEndingTextResultsAndTitle() throws Exception {
        // room 35 of episode 0, facing up at the ending object (type 5, flag 87) at (4,4)
        int[] s = warp(35, 4, 5, 0, 50, true);
        s[21] = 77;
        Host.press('0');
        Host.waitTurn();
        int[] counters = Host.ints("counters");
        int best = counters[7];
        assertEquals(Host.text(280), Host.label(1));
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor(() -> Host.screen() == 50 && Host.step() == 1, 5000);
        Host.press(Host.FIRE);
        assertEquals(1, Host.flags()[87]);
        Host.waitFor(() -> Host.screen() == 80 && Host.step() == 51, 5000);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor(() -> Host.step() == 1, 5000);
        Host.press(Host.RIGHT_SOFT);
        Host.waitScreen(70);
        String first = Host.text(148).substring(0, Host.text(148).indexOf('\n'));
        Host.waitFor(() -> Host.shows(first, 2, 5, 0xffffff), 5000);
        Host.waitFor(() -> {
            if (Host.screen() == 70) {
                Host.press(Host.FIRE);
            }
            return Host.screen() == 75;
        }, 15000);
        int turns = s[80];
        assertEquals(77, counters[9]);
        assertEquals(turns, counters[10]);
        assertEquals("fewest turns", turns, counters[8]);
        assertEquals("best score", Math.max(best, 77), counters[7]);
        Host.waitFor(() -> Host.shows(" 77", 121, H + 7, 0xffffff) && Host.shows(" " + turns, 121, H * 2 + 7, 0xffffff), 5000);
        Host.waitFor(() -> {
            Host.press(Host.FIRE);
            return Host.screen() != 75;
        }, 15000);
        Host.waitScreen(11);
    }
}
