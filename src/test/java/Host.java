import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts Main in MicroEmulator's headless host, presses keys on the shown canvas as
 * a player does, and reads what the game shows (screen, step, labels, what paint draws).
 */
final class Host {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static Canvas canvas;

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
                return i("cursorRow") == 0;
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
        return i("prevScreen");
    }

    static int step() throws Exception {
        return i("cameraX2");
    }

    static int view() throws Exception {
        return i("cameraY2");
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
