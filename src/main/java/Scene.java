/*
 * Draws the title menu's help and about pages from two fixed string tables, one page at a time.
 * Both paint methods share the single page index and hand its row to paintPage, which clears the
 * whole screen, draws a title with a page counter, then the page's lines and an Up/Down hint.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The help and about pages of the title menu. page is the page shown; lastHelpPage is the last
 * help page and lastAboutPage the last about page.
 */
final class Scene {
    private static final String[][] HELP = {
        {"Title menu", "Left/Right or 4/6: choose an entry", "Fire or 5: select it", "Right soft key: exit", "7 3 7 4 4: cheat mode on/off"},
        {"Moving", "2/8 or Up/Down: step forward/back", "4/6 or Left/Right: turn", "1/3: sidestep", "0: pass the turn", "Right soft key: act on the cell", "or object in front"},
        {"Attack", "5 or Fire: show the weapon's reach", "pick a target, then fire", "0: cancel", "Left soft key: reload"},
        {"Pause menu", "Left soft key in play: pause menu", "weapons, items, ammo, keys,", "documents, sound, help, quit", "Up/Down: choose, Fire: use"}
    };
    private static final String[][] ABOUT = {
        {"Game", "Version 1.0.0"},
        {"MIDP-2.0", "CLDC-1.1"}
    };
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final int width;
    private final int height;
    int page;
    /**
     * These are 3 and 1, so page must stay within 0..3 for help and 0..1 for about, or HELP[page]
     * or ABOUT[page] throws.
     */
    int lastHelpPage = HELP.length - 1;
    int lastAboutPage = ABOUT.length - 1;

    Scene(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Draws the help page shown.
     */
    void paintHelp(Graphics g) {
        paintPage(g, "Help", HELP[page], lastHelpPage);
    }

    /**
     * Draws the about page shown.
     */
    void paintAbout(Graphics g) {
        paintPage(g, "About", ABOUT[page], lastAboutPage);
    }

    private void paintPage(Graphics g, String title, String[] lines, int limit) {
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(0xffd200);
        // Counts shown from one: help page 0 reads "Help 1/4".
        g.drawString(title + " " + (page + 1) + "/" + (limit + 1), width / 2, 4, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], width / 2, 8 + (i + 2) * (font.getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
        }
        // On the first page only "Down: next" shows, on the last only "Up: back".
        g.drawString((page > 0 ? "Up: back  " : "") + (page < limit ? "Down: next" : ""), width / 2, height - 4, Graphics.BOTTOM | Graphics.HCENTER);
    }
}
