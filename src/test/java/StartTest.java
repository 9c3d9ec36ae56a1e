/*
 * Starts the game through the host and checks that it reaches title screen 11 with text 324,
 * sprites 126 and 131 and the right soft label text 276 loaded, and that the title draws.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 1: the host starts Main, the images and texts load, and the title menu shows. */
public class StartTest {
    @Test
    public void startReachesTitleMenuWithTextsAndImages() throws Exception {
        Host.start();
        assertEquals(11, Host.screen());
        assertNotNull(Host.text(324));
        Image[] sprites = (Image[]) Host.get("sprites");
        assertNotNull(sprites[126]);
        assertNotNull(sprites[131]);
        assertEquals(Host.text(276), Host.label(1));
        int[] screen = Host.paint();
        int lit = 0;
        for (int p = 0; p < screen.length; p++) {
            // Masking with 0xffffff drops the alpha byte, so only pixels with a non-zero RGB
            // colour count as lit.
            if ((screen[p] & 0xffffff) != 0) {
                lit++;
            }
        }
        assertTrue("the title menu draws", lit > 1000);
    }
}
