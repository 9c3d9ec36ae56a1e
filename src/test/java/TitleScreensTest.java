import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Jobs 17, 18, 20 and 19: help and about, more games, hide and resume, exit (last: it ends the MIDlet). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleScreensTest {
    static final String PORTAL = "http://portal.example/gamecms/go/jpgd";
    /**
     * The buffer is shared by all tests and never cleared, so the tests compare the count before
     * and after a key press, not an absolute count.
     */
    static final StringBuffer messages = new StringBuffer();

    static {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (level == Message.INFO) {
                    messages.append(text).append('\n');
                }
            }
        });
    }

    static int portalMessages() {
        // With limit -1 the trailing empty pieces are kept, so the piece count is always one more
        // than the number of occurrences. For example, a text holding the address twice splits
        // into 3 pieces, giving 2.
        return messages.toString().split(PORTAL, -1).length - 1;
    }

    /** The page as the host shows it, once two pictures in a row agree. */
    static int[] page() throws Exception {
        // A one-element array lets the lambda keep the previous capture. The first comparison is
        // against null, so at least two captures are needed before it returns.
        int[][] last = {null};
        return MenuTest.waitShown(px -> {
            boolean same = Arrays.equals(px, last[0]);
            last[0] = px;
            return same;
        });
    }

    static void waitMusic() throws Exception {
        Host.waitFor(() -> Host.get("musicPlayer") != null && ((Player) Host.get("musicPlayer")).getState() == Player.STARTED, 5000);
    }

    static void backToTitle() throws Exception {
        Host.press(Host.RIGHT_SOFT);
        Host.waitScreen(11);
        assertEquals("选择", Host.label(0));
        assertEquals(Host.text(276), Host.label(1));
    }

    @Test
    public void a_helpAndAboutPageWithinTheirLimits() throws Exception {
        Host.start();
        MenuTest.toEntry(4);
        Host.press(Host.FIRE);
        assertEquals(1004, Host.screen());
        assertNull(Host.label(0));
        assertEquals(Host.text(278), Host.label(1));
        Scene scene = (Scene) Host.get("scene");
        assertEquals(0, scene.page);
        // Waits for yellow text in the top strip, one font height tall from y 4, so the first page
        // has drawn before it is captured.
        MenuTest.waitShown(0, 4, 240, 4 + Host.i("fontHeight"), MenuTest.YELLOW, true);
        int[] first = page();
        Host.press(Host.UP);
        assertEquals(0, scene.page);
        // Pressing DOWN one more time than needed checks that paging stops at the last page. With
        // lastHelpPage 3, four presses leave page 3.
        Host.press(Host.DOWN, scene.lastHelpPage + 1);
        assertEquals(3, scene.lastHelpPage);
        assertEquals(scene.lastHelpPage, scene.page);
        assertFalse("another page is drawn", Arrays.equals(first, page()));
        Host.press(Host.UP);
        assertEquals(scene.lastHelpPage - 1, scene.page);
        backToTitle();

        // RIGHT moves from entry 4 to the about entry. That is why menuIndex is 5 after returning.
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        assertEquals(1005, Host.screen());
        assertEquals(0, scene.page);
        first = page();
        Host.press(Host.DOWN, scene.lastAboutPage + 1);
        assertEquals(1, scene.lastAboutPage);
        assertEquals(scene.lastAboutPage, scene.page);
        assertFalse("another page is drawn", Arrays.equals(first, page()));
        // The first UP reaches page 0. The second checks that paging stops there.
        Host.press(Host.UP, 2);
        assertEquals(0, scene.page);
        backToTitle();
        assertEquals(5, Host.i("menuIndex"));
    }

    @Test
    public void b_moreGamesAsksTheHostToOpenThePortal() throws Exception {
        Host.start();
        MenuTest.toEntry(2);
        int before = portalMessages();
        Host.press(Host.FIRE);
        Host.waitFor(() -> portalMessages() == before + 1, 5000);
        assertEquals(11, Host.screen());
    }

    @Test
    public void c_hideNotifyPausesAndLeftSoftKeyRestoresScreenLabelsAndMusic() throws Exception {
        Host.start();
        MenuTest.newGame(1);
        Host.press(Host.LEFT_SOFT);
        Host.press(Host.RIGHT_SOFT);
        Host.at(20, 1);
        waitMusic();
        Player music = (Player) Host.get("musicPlayer");
        String left = Host.label(0), right = Host.label(1);
        int view = Host.view(), row = Host.ints("stateVars")[2];

        // Making another Displayable current hides the canvas. The game answers with pause screen
        // 1006 and drops its player.
        Host.display().setCurrent(new Form("other"));
        Host.waitScreen(1006);
        assertEquals("确定", Host.label(0));
        assertNull(Host.label(1));
        Host.waitFor(() -> Host.get("musicPlayer") == null, 5000);
        // A state of 0 is Player.CLOSED in JSR-135.
        assertEquals("the music stopped", 0, music.getState());
        Host.display().setCurrent(Host.canvas);
        MenuTest.waitShown(100, 150, 140, 150 + Host.i("fontHeight"), MenuTest.WHITE, true);
        // The number key '2' and FIRE must leave both the screen and stateVars[2] unchanged.
        Host.press('2');
        Host.press(Host.FIRE);
        assertEquals("only the left soft key resumes", 1006, Host.screen());
        assertEquals(row, Host.ints("stateVars")[2]);

        // The left soft key restores screen 20, step 1, the same view and both labels. The music
        // comes back from a new Player.
        Host.press(Host.LEFT_SOFT);
        assertEquals(20, Host.screen());
        assertEquals(1, Host.step());
        assertEquals(view, Host.view());
        assertEquals(left, Host.label(0));
        assertEquals(right, Host.label(1));
        waitMusic();
        assertTrue("a new player", music != Host.get("musicPlayer"));
        MenuTest.quitToTitle();
    }

    @Test
    public void d_exitPromptNoReturnsYesOffersMoreGamesOrEndsTheMidlet() throws Exception {
        Host.start();
        Host.press(Host.RIGHT_SOFT);
        assertEquals(1007, Host.screen());
        assertEquals("否", Host.label(0));
        assertEquals("是", Host.label(1));
        MenuTest.waitShown(80, 150, 160, 150 + Host.i("fontHeight"), MenuTest.WHITE, true);
        Host.press(Host.LEFT_SOFT);
        assertEquals(11, Host.screen());
        assertEquals(Host.text(276), Host.label(1));

        // The first press opens the prompt. The second answers yes and opens screen 1008.
        Host.press(Host.RIGHT_SOFT);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(1008, Host.screen());
        assertEquals("确定", Host.label(0));
        assertEquals("退出", Host.label(1));
        // This area is 200×160 centred at (120,150): (20+220)/2 = 120 and (70+230)/2 = 150.
        MenuTest.waitShown(20, 70, 220, 230, 0x404080, true);
        int before = portalMessages();
        // The portal request leaves the game on screen 1008.
        Host.press(Host.LEFT_SOFT);
        Host.waitFor(() -> portalMessages() == before + 1, 5000);
        assertEquals(1008, Host.screen());
        Main main = (Main) MIDletBridge.getCurrentMIDlet();
        // The right soft key goes straight to the display. The test then waits until the bridge's
        // current MIDlet is no longer the one saved above.
        Host.display().keyPressed(Host.RIGHT_SOFT);
        Host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != main, 5000);
        assertNull("the MIDlet's context is destroyed", MIDletBridge.getMIDletContext(main));
    }
}
