import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Job 16: the sound setting (title entry 3, screen 1003) and the MIDI tracks (track 3, played
 * once, is checked at game over in EndTest). Playing needs an audio line for javax.sound.midi
 * (on a machine without a sound card: an ALSA null device in ~/.asoundrc).
 */
public class SoundTest {
    /** Waits until the setting screen shows strings[index] on its strip. */
    static void showsSetting(int index) throws Exception {
        Font font = Font.getFont(0, 0, 8);
        String text = Host.text(index);
        Host.waitFor(() -> Host.shows(text, (240 - font.stringWidth(text)) / 2, 116 + font.getHeight() * 3 + 2, 0), 3000);
    }

    static int state() throws Exception {
        return ((Player) Host.get("musicPlayer")).getState();
    }

    @Test
    public void newGamePlaysTrackZeroAndSettingMutesAndTrackZeroPlaysLooped() throws Exception {
        // sound on: a new game plays track 0 from its first room
        Host.toMap();
        assertEquals(Player.STARTED, state());
        MenuTest.quitToTitle();
        MenuTest.toEntry(3);
        Host.press(Host.FIRE);
        assertEquals(1003, Host.screen());
        assertEquals(Host.text(278), Host.label(1));
        showsSetting(283);
        Host.press(Host.FIRE);
        assertEquals(true, Host.get("muted"));
        showsSetting(284);
        Host.press(Host.RIGHT_SOFT);
        Host.waitScreen(11);
        Host.press(Host.LEFT, 3);

        // a new game while muted: resuming from the pause menu starts no track
        Host.toMap();
        Host.press(Host.LEFT_SOFT);
        Host.waitFor(() -> Host.screen() == 80 && Host.step() == 1, 3000);
        Host.press(Host.RIGHT_SOFT);
        Host.waitTurn();
        assertNull(Host.get("musicPlayer"));
        assertEquals(0, Host.i("currentSong"));

        // sound on in the pause menu (row 5); resuming plays track 0, looped
        Host.press(Host.LEFT_SOFT);
        Host.waitFor(() -> Host.screen() == 80 && Host.step() == 1, 3000);
        Host.press(Host.UP, 2);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        assertEquals(false, Host.get("muted"));
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor(() -> Host.step() == 1, 3000);
        Host.press(Host.RIGHT_SOFT);
        Host.waitTurn();
        assertEquals("audio/midi", ((Player) Host.get("musicPlayer")).getContentType());
        assertEquals("started", Player.STARTED, state());
        Thread.sleep(3500);
        assertEquals("still playing past its 3 s", Player.STARTED, state());
    }
}
