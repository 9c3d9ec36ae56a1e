import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Test helper: starts Main in MicroEmulator's headless host, presses keys on the shown canvas as
 * a player does, and reads what the game shows (screen, step, labels, what paint draws).
 */
final class Host {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static Canvas canvas;

    /** A Random whose every roll is v, so each outcome can be worked out by hand. */
    static class Roll extends Random {
        final int v;
        Roll(int v) {
            this.v = v;
        }
        public int nextInt() {
            return v;
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts Main and waits for the title menu (screen 11). */
    static void start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "Main"});
            waitFor(new Condition() {
                public boolean holds() {
                    MIDletAccess access = MIDletBridge.getMIDletAccess();
                    return access != null && access.getDisplayAccess() != null && access.getDisplayAccess().getCurrent() instanceof Canvas;
                }
            }, 10000);
            canvas = (Canvas) display().getCurrent();
        }
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return screen() == 11;
            }
        }, 20000);
    }

    static void waitTurn() throws Exception {
        waitFor(() -> screen() == 20 && step() == 1, 15000);
    }

    /** Title → new game → episode 0 → through the intro to the map of room 0. */
    static void toMap() throws Exception {
        start();
        press(FIRE);
        press(FIRE);
        waitFor(() -> {
            if (screen() == 60 && step() == 0) {
                press(FIRE);
            }
            return screen() == 60 && step() == 12 && text(280).equals(label(0));
        }, 20000);
        press(LEFT_SOFT);
        waitFor(() -> screen() == 40 && step() == 21, 5000);
        press(FIRE);
        waitTurn();
    }

    static void at(int screen, int step) throws Exception {
        waitFor(() -> screen() == screen && step() == step, 15000);
    }

    static int[] vars() throws Exception {
        return ints("stateVars");
    }

    /** Builds the room afresh (screen 19, as a warp does) with the player at (x,y) facing f. */
    static int[] rebuild(int room, int x, int y, int f) throws Exception {
        int[] s = vars();
        s[68] = room;
        s[1] = x;
        s[2] = y;
        s[9] = f;
        set("screen", Integer.valueOf(19));
        set("step", Integer.valueOf(0));
        waitTurn();
        return s;
    }

    /** Takes the room's enemies off the map. */
    static void clearUnits() throws Exception {
        int[] units = ints("units");
        byte[][] cells = (byte[][]) get("occupants");
        for (int u = 0; u < 8; u++) {
            if (units[20 * u] != 0) {
                cells[units[20 * u + 1]][units[20 * u + 2]] = 0;
                units[20 * u] = 0;
            }
        }
    }

    /** Puts the player on a cell with the room's enemies gone, and lets step 0 look at it again. */
    static void place(int col, int row, int facing) throws Exception {
        at(20, 1);
        clearUnits();
        int[] v = vars();
        byte[][] cells = (byte[][]) get("occupants");
        cells[v[1]][v[2]] = 0;
        v[1] = col;
        v[2] = row;
        v[9] = facing;
        cells[col][row] = 1;
        set("step", Integer.valueOf(0));
        at(20, 1);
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
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(got, 0, 240, 0, 0, 240, 320);
        for (int row = y; row < y + font.getHeight(); row++) {
            for (int col = x; col < Math.min(240, x + font.stringWidth(text) + 6); col++) {
                if (((want[row * 240 + col] & 0xffffff) == rgb) != ((got[row * 240 + col] & 0xffffff) == rgb)) {
                    return false;
                }
            }
        }
        return true;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases one key, then waits until the game loop has handled it. */
    static void press(int key) throws Exception {
        final boolean[] delivered = new boolean[1];
        display().keyPressed(key);
        display().keyReleased(key);
        // The host delivers keys on its event thread; this runs after them.
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                delivered[0] = true;
            }
        });
        waitFor(new Condition() {
            public boolean holds() {
                return delivered[0];
            }
        }, 5000);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return i("pendingKey") == 0;
            }
        }, 5000);
        Thread.sleep(250);
    }

    static void press(int key, int times) throws Exception {
        for (int n = 0; n < times; n++) {
            press(key);
        }
    }

    static void waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen " + screen() + " step " + step() + " view " + view());
            }
            Thread.sleep(20);
        }
    }

    static void waitScreen(final int screen) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return screen() == screen;
            }
        }, 10000);
    }

    static Field field(String name) throws Exception {
        Field f = Class.forName("GameCanvas").getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    static int i(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static int[] ints(String name) throws Exception {
        return (int[]) get(name);
    }

    static byte[] flags() throws Exception {
        return (byte[]) get("flags");
    }

    static int screen() throws Exception {
        return i("screen");
    }

    static int step() throws Exception {
        return i("step");
    }

    static int view() throws Exception {
        return i("view");
    }

    static String label(int index) throws Exception {
        return ((String[]) get("labels"))[index];
    }

    static String text(int index) throws Exception {
        return ((String[]) get("strings"))[index];
    }

    /** What paint draws now, as 240x320 RGB pixels. */
    static int[] paint() {
        Image image = Image.createImage(240, 320);
        display().paint(image.getGraphics());
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }
}
