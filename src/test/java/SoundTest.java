import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Job 16: the sound setting (title entry 3, screen 1003) and the MIDI tracks (track 3, played
 * once, is checked at game over in EndTest). Playing needs an audio line for javax.sound.midi
 * (on a machine without a sound card: an ALSA null device in ~/.asoundrc).
 */
public class SoundTest {
    static void waitTurn() throws Exception {
        Host.waitFor(() -> Host.screen() == 20 && Host.step() == 1, 15000);
    }

    /** Whether the host shows text at (x,y) in colour rgb: its pixels in that colour are exactly those of the text. */
    static boolean shows(String text, int x, int y, int rgb) {
        Font font = Font.getFont(0, 0, 8);
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(rgb ^ 0xffffff);
        g.fillRect(0, 0, 240, 320);
        g.setFont(font);
        g.setColor(rgb);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        int[] want = new int[240 * 320];
        image.getRGB(want, 0, 240, 0, 0, 240, 320);
        int[] got = new int[240 * 320];
        org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(got, 0, 240, 0, 0, 240, 320);
        for (int row = y; row < y + font.getHeight(); row++) {
            for (int col = x; col < Math.min(240, x + font.stringWidth(text) + 6); col++) {
                if (((want[row * 240 + col] & 0xffffff) == rgb) != ((got[row * 240 + col] & 0xffffff) == rgb)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Waits until the setting screen shows strings[index] on its strip. */
    static void showsSetting(int index) throws Exception {
        Font font = Font.getFont(0, 0, 8);
        String text = Host.text(index);
        Host.waitFor(() -> shows(text, (240 - font.stringWidth(text)) / 2, 116 + font.getHeight() * 3 + 2, 0), 3000);
    }

    static int state() throws Exception {
        return ((Player) Host.get("musicPlayer")).getState();
    }

    @Test
    public void settingMutesAndTrackZeroPlaysLooped() throws Exception {
        Host.start();
        Host.press(Host.RIGHT, 3);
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
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.waitFor(() -> {
            if (Host.screen() == 60 && Host.step() == 0) {
                Host.press(Host.FIRE);
            }
            return Host.screen() == 60 && Host.step() == 12 && Host.text(280).equals(Host.label(0));
        }, 20000);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor(() -> Host.screen() == 40 && Host.step() == 21, 5000);
        Host.press(Host.FIRE);
        waitTurn();
        Host.press(Host.LEFT_SOFT);
        Host.waitFor(() -> Host.screen() == 80 && Host.step() == 1, 3000);
        Host.press(Host.RIGHT_SOFT);
        waitTurn();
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
        waitTurn();
        assertEquals("audio/midi", ((Player) Host.get("musicPlayer")).getContentType());
        assertEquals("started", Player.STARTED, state());
        Thread.sleep(3500);
        assertEquals("still playing past its 3 s", Player.STARTED, state());
    }
}
