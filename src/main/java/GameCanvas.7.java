import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {
    private static final int[] cheatCode = {55, 51, 55, 52, 52};
    private int frameCounter2 = 0;
    private boolean paused = false;
    private boolean running = true;

    private static Font font = Font.getFont(0, 0, 8);
    /**
     * The static field is read through a null-typed expression, which Java allows because static
     * access never dereferences the reference. The height is fixed once at class load, so it goes
     * stale if font is later reassigned.
     */
    private static final int fontHeight = ((GameCanvas) null).font.getHeight();

    private final int screenWidth;
    private final int screenHeight;
    private String[] labels;
    private int cursorCol;
    private String[] labels2;
    private Scene engine;
    private static int eventCode;
    private static String[] strings;
    private int scrollPos;
    private int lineCount;
    private int linesPerPage;
    private String[] cachedLines;
    private int difficulty;
    private int loadProgress;
    private static byte[] buffer = new byte[10240];
    private static String currentText;
    private static int hudEnabled;
    private static int difficulty2;
    private static int delay;
    private static int pauseTimer;
    private static Image[] sprites;
    private static int cameraX;
    private static int cameraY;
    private static int focusX;
    private static int focusY;
    private static boolean initialized = false;
    private static int mapWidth;
    private static int mapHeight;
    private static Image backdrop;
    private static String[] menuLabels;
    private static int keyPressed;
    private static int selectedRow;
    private static int menuIndex;
    public static boolean muted;
    private int bufferPos;
    private static short[] enemyTypes;
    private static short[][] animFrames;
    private static int prevScreen;
    private static int cameraX2;
    private static int cameraY2;
    private static int screenSubId;
    private static int selectedLine;
    private static int cursor;
    private static int amount;
    private static int fadeCounter;
    private static int attackTimer;
    private static int blinkCounter;
    private static byte[] flags;
    private static int[] stateVars;
    boolean dirty2;

    public void paint(Graphics g) {
        g.setFont(font);
        // The state cases form a chain. A "draw" state paints the full screen once and increments
        // cameraY2. The following "wait" state paints nothing and steps back only when keyPressed
        // is 1, which forces a full redraw. Several cases fall through on purpose so the draw and
        // the first wait check happen in the same frame.
        subSwitch:
        switch (cameraY2) {
            case -2:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 320);
                for (int i = 0; i < 5; i++) {
                    g.setColor(255, 255, 255);
                    if (cursorCol == i) {
                        g.setColor(255, 255, 0);
                    }
                    // Labels are centred horizontally and spaced 60 px apart; the one at cursorCol
                    // is drawn in yellow.
                    g.drawString(labels2[i], (240 - font.stringWidth(labels2[i])) / 2, 60 * i + 20, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case -1:
                // Any exception while drawing the loading screen is turned into a message for
                // unusedHook, so paint itself does not throw from this state.
                try {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 240, 320);
                    drawLoading(g, loadProgress, 273, 324);
                    break;
                } catch (Exception e) {
                    unusedHook(new StringBuffer("paint ").append(e).toString());
                    break;
                }
            case 0:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 320);
                break;
            case 1:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 300);
                g.setColor(255, 255, 255);
                // Falls into case 2 so the wait check runs on the same frame the screen was
                // cleared.
                cameraY2++;
            case 2:
                if (keyPressed == 1) cameraY2--;
                break;
            case 10: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 300);
                g.drawImage(sprites[126], 10, 15, Graphics.TOP | Graphics.LEFT);
                g.drawImage(sprites[131], 76, 277, Graphics.TOP | Graphics.LEFT);
                g.setColor(255, 255, 255);
                int i = fontHeight + 2;
                // bufferPos holds the y of the highlighted menu strip, which the label and arrow
                // icons align to. The icons are centred vertically in the strip assuming an 8 px
                // image height.
                bufferPos = 116 + fontHeight * 3;
                g.setColor(255, 210, 0);
                g.fillRect(0, bufferPos, getWidth(), i);
                g.drawImage(sprites[137], 2, 116 + fontHeight * 3 + (i - 8) / 2, Graphics.TOP | Graphics.LEFT);
                g.drawImage(sprites[138], 226, 116 + fontHeight * 3 + (i - 8) / 2, Graphics.TOP | Graphics.LEFT);
                // 16711680 is 0xFF0000, the same red as setColor(255, 0, 0).
                if (menuIndex == 2) g.setColor(16711680);
                else g.setColor(0, 0, 0);
                // Item 1 is drawn grey while flags[132] is 0, overriding the colour chosen above.
                if (flags[132] == 0 && menuIndex == 1) g.setColor(127, 127, 127);
                g.drawString(menuLabels[menuIndex], (240 - font.stringWidth(menuLabels[menuIndex])) / 2, bufferPos + difficulty - 1, Graphics.TOP | Graphics.LEFT);
                if (paused) {
                    g.setColor(255, 255, 255);
                    g.drawString(strings[296], (240 - font.stringWidth(strings[296])) / 2, bufferPos + difficulty + fontHeight * 2, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(0, 255, 0);
                cameraY2++;
                break;
            }
            case 11:
                if (keyPressed == 1) cameraY2--;
                break;
            case 20: {
                // Skips drawing for exactly one frame and clears the flag, so the next paint
                // renders normally.
                if (initialized) {
                    initialized = false;
                    break;
                }
                // The camera places the player's tile at the playfield centre (120, 150). Tile
                // steps are 12 px across and 6 px down, e.g. stateVars[1] = 3, stateVars[2] = 1
                // gives cameraX = 24 + mapWidth - 120 and cameraY = 24 + mapHeight - 150. The
                // divisions by 2 are exact because 12 is even.
                cameraX = stateVars[1] * 12 * 1 - stateVars[2] * 12 * 1 + mapWidth - 120;
                cameraY = stateVars[1] * 12 * 1 / 2 + stateVars[2] * 12 * 1 / 2 + mapHeight - 150;
                spawnScriptedObjects(stateVars[68] * 3 + 2);
                updateSprites();
                drawEffects();
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 300);
                // Order sets depth: two map layers, then sprite group 0, then the queued player,
                // then sprite group 1 above it, then the overlay. Each map index gets two layers
                // and three sprite groups, the third of which is passed to spawnScriptedObjects.
                drawMapLayer(g, stateVars[68] * 2 + 0);
                drawMapLayer(g, stateVars[68] * 2 + 1);
                drawSprites(g, stateVars[68] * 3 + 0);
                focusX = cameraX;
                focusY = cameraY;
                g.setColor(0, 255, 0);
                drawPlayfield(g);
                queueSprite((short) 41, 120, 150, 0);
                // each animation entry holds seven values
                int frameBase = stateVars[5] * 7;
                // Offsets 0 and 4 are optional sprite ids, where 0 means nothing is drawn, each
                // followed by an x offset from the centre and a third value. Offset 3 is always
                // drawn. Nothing here runs unless stateVars[0] is positive.
                if (stateVars[0] > 0) {
                    if (animFrames[stateVars[20]][frameBase] != 0)
                        queueSpriteRow(animFrames[stateVars[20]][frameBase], 120 + animFrames[stateVars[20]][frameBase + 1], 150, animFrames[stateVars[20]][frameBase + 2]);
                    queueSpriteRow(animFrames[stateVars[20]][frameBase + 3], 120, 150, 0);
                    if (animFrames[stateVars[20]][frameBase + 4] != 0)
                        queueSpriteRow(animFrames[stateVars[20]][frameBase + 4], 120 + animFrames[stateVars[20]][frameBase + 5], 150, animFrames[stateVars[20]][frameBase + 6]);
                }
                flushDrawQueue(g);
                drawSprites(g, stateVars[68] * 3 + 1);
                drawOverlay(g);
                break;
            }
            case 30:
                fadeCounter = 0;
                cameraY2++;
                break;
            case 31:
                spawnScriptedObjects(stateVars[68] * 3 + 2);
                updateSprites();
                drawEffects();
                drawPlayfield(g);
                queueSpriteRow((short) 24, 120, 150, 0);
                queueSprite((short) 41, 120, 150, 0);
                flushDrawQueue(g);
                drawSprites(g, stateVars[68] * 3 + 1);
                g.setColor(0, 0, 0);
                // Two black bars grow 2 px per frame, one from the top and one from the bottom of
                // the 300 px playfield.
                g.fillRect(0, 0, 240, fadeCounter * 2);
                g.fillRect(0, 300 - fadeCounter * 2, 240, fadeCounter * 2);
                // The post-increment compares the old value, so text appears once fadeCounter has
                // reached 76. By then each bar is at least 150 px tall: the top bar spans 0..2f
                // and the bottom bar spans 300-2f..300, so at f = 75 together they already cover
                // the whole 300 px area.
                if (fadeCounter++ * 2 > 150) {
                    g.setColor(255, 0, 0);
                    g.drawString(
                            strings[326],
                            (240 - font.stringWidth(strings[326])) / 2, (38 - fontHeight) / 2,
                            Graphics.TOP | Graphics.LEFT);
                    queueSpriteRow((short) 24, 120, 150, 0);
                    g.fillRect(0, 202, 240, fontHeight);
                    g.setColor(255, 255, 255);
                    g.drawString(
                            new StringBuffer().append(stateVars[21]).toString(),
                            (240 - font.stringWidth(
                                    new StringBuffer().append(stateVars[21]).toString()))
                                    / 2,
                            fontHeight * 2, Graphics.TOP | Graphics.LEFT);
                    g.drawString(
                            strings[277],
                            (240 - font.stringWidth(
                                    strings[277])) / 2,
                            200 - fontHeight / 3 + 7,
                            Graphics.TOP | Graphics.LEFT);
                    // Advances to the wait state only after the bars have closed and the result
                    // text has been drawn.
                    cameraY2++;
                }
                flushDrawQueue(g);
                break;
            case 32:
                if (keyPressed == 1) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 240, 300);
                    cameraY2--;
                }
                break;
            case 50:
                cameraY2++;
                break;
            case 51:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 300);
                g.setColor(255, 255, 255);
                // Wraps once to record lineCount, then draws the same text, leaving room for three
                // lines of choices below.
                cachedLines = wrapText(currentText, 236);
                if (cachedLines != null) lineCount = (cachedLines.length);
                drawWrappedText(g, currentText, 236, 300 - fontHeight * 3, 2, 5);
                cameraY2++;
            // This state always advances to 53 before it can bail out. The early break covers the
            // case where amount is 0 or the first choice string is empty, and then no choice box
            // is drawn.
            case 52: {
                cameraY2++;
                // amount indexes a pair of choice strings, amount and amount + 1. A zero amount
                // means there are no choices.
                if (amount == 0 || strings[amount + 0].length() == 0)
                    break;
                g.setColor(255, 0, 0);
                int rowHeight = font.getHeight();
                // The highlight tracks selectedRow within the two choice lines that start at 252 -
                // 3 * fontHeight.
                bufferPos = 252 - fontHeight * 3 + fontHeight * selectedRow;
                g.fillRect(4, bufferPos, 234, rowHeight);
                g.setColor(255, 255, 255);
                g.drawString(
                        strings[amount + 0],
                        (240 - font.stringWidth(
                                strings[amount + 0])) / 2, 252 - fontHeight * 3,
                        Graphics.TOP | Graphics.LEFT);
                if (strings[amount + 1].length() != 0)
                    g.drawString(
                            strings[amount + 1],
                            (240 - font.stringWidth(
                                    strings[amount + 1])) / 2, 252 - fontHeight * 3 + fontHeight,
                            Graphics.TOP | Graphics.LEFT);
            }
            // Falls through from 52. A key press jumps back to 50, which advances to 51 and
            // redraws the text with the next content.
            case 53:
                if (keyPressed == 1)
                    cameraY2 = 50;
                break;
            case 60:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 300);
                g.setColor(255, 255, 255);
                drawWrappedText(g, strings[attackTimer], 238, 280, 6, 2);
                break;
            case 61:
                if (keyPressed == 1)
                    cameraY2--;
                break;
            case 70:
                fadeCounter = 0;
                cameraY2++;
                break;
            case 71:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 300);
                cameraY2++;
                break;
            case 72:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 300);
                g.setColor(255, 255, 255);
                cachedLines = wrapText(strings[0 + attackTimer], 236);
                if (cachedLines != null) lineCount = (cachedLines.length);
                drawWrappedText(g, strings[0 + attackTimer], 238, 300 - fontHeight, 2, 5);
                break;
            case 73:
                if (keyPressed == 1)
                    cameraY2--;
                break;
            case 74:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 300);
                g.setColor(255, 0, 0);
                g.drawString(
                        strings[328],
                        (240 - font.stringWidth(
                                strings[328])) / 2,
                        (38 - fontHeight) / 2,
                        Graphics.TOP | Graphics.LEFT);
                g.setColor(255, 255, 255);
                g.drawString(
                        strings[330],
                        (240 - font.stringWidth(
                                strings[330])) / 2,
                        fontHeight * 4,
                        Graphics.TOP | Graphics.LEFT);
                if (stateVars[20] == 0)
                    drawLines(g, wrapText(strings[331], 236), 4, fontHeight * 5, true);
                else if (stateVars[20] == 1)
                    drawLines(g, wrapText(strings[332], 236), 4, fontHeight * 5, true);
                g.drawString(
                        strings[298], 120
                                - font.stringWidth(
                                strings[298]),
                        fontHeight + 7,
                        Graphics.TOP | Graphics.LEFT);
                g.drawString(
                        " " + stateVars[21],
                        121, fontHeight + 7,
                        Graphics.TOP | Graphics.LEFT);
                g.drawString(
                        strings[329], 120
                                - font.stringWidth(
                                strings[329]),
                        fontHeight * 2 + 7,
                        Graphics.TOP | Graphics.LEFT);
                g.drawString(
                        " " + stateVars[80],
                        121, fontHeight * 2 + 7,
                        Graphics.TOP | Graphics.LEFT);
                g.setColor(255, 0, 0);
                g.fillRect(0, 300 - (fontHeight * 2 + 6), 240, fontHeight);
                g.setColor(255, 255, 255);
                g.drawString(
                        strings[277],
                        (240 - font.stringWidth(
                                strings[277])) / 2,
                        300 - fontHeight * 2 - fontHeight / 3 + 5,
                        Graphics.TOP | Graphics.LEFT);
                break;
            case 80:
                // Inner cases exit with "break subSwitch" to leave both switches. A plain break
                // here would only leave this inner switch and then hit the outer break below.
                switch (screenSubId) {
                    case 0: {
                        int rowHeight = font.getHeight();
                        bufferPos = fontHeight * selectedLine + 38;
                        g.fillRect(0, 0, 240, 300);
                        g.setColor(255, 0, 0);
                        g.fillRect(0, bufferPos, 240, rowHeight);
                        g.drawImage(sprites[1], 0, 2, Graphics.TOP | Graphics.LEFT);
                        bufferPos += font.getHeight();
                        g.setColor(255, 255, 255);
                        g.drawString(
                                strings[301],
                                (240 - font.stringWidth(
                                        strings[301])) / 2, (38 - fontHeight) / 2,
                                Graphics.TOP | Graphics.LEFT);
                        g.drawString(
                                strings[302], 5,
                                38,
                                Graphics.TOP | Graphics.LEFT);
                        g.drawString(
                                strings[303], 5, fontHeight * 1
                                        + 38,
                                Graphics.TOP | Graphics.LEFT);
                        g.drawString(
                                strings[304], 5, fontHeight * 2
                                        + 38,
                                Graphics.TOP | Graphics.LEFT);
                        g.drawString(
                                strings[305], 5, fontHeight * 3
                                        + 38,
                                Graphics.TOP | Graphics.LEFT);
                        g.drawString(
                                strings[306], 5, fontHeight * 4
                                        + 38,
                                Graphics.TOP | Graphics.LEFT);
                        g.drawString(
                                strings[307], 5, fontHeight * 5
                                        + 38,
                                Graphics.TOP | Graphics.LEFT);
                        g.drawString(
                                strings[309], 5, fontHeight * 6
                                        + 38,
                                Graphics.TOP | Graphics.LEFT);
                        break subSwitch;
                    }
                    case 10: {// inventory
                        g.drawImage(sprites[1], 0, 0, Graphics.TOP
                                | Graphics.LEFT);
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 38, 240, 300);
                        g.setColor(138, 102, 51);
                        g.drawRect(1, 150, 237, 149);
                        g.drawRect(2, 151, 236, 148);
                        g.setColor(255, 0, 0);
                        int rowHeight = font.getHeight();
                        bufferPos = fontHeight * cursor + 5 + 38;
                        g.fillRect(0, bufferPos, 240, rowHeight);
                        bufferPos += font.getHeight();
                        g.setColor(255, 255, 255);
                        g.drawString(strings[302], (240 - font.stringWidth(strings[302])) / 2, (38 - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                        // Shows a window of at most 3 rows starting at the scroll offset amount. A
                        // negative entry ends the list early.
                        for (int j = 0; j < 3 && stateVars[29 + j + amount] >= 0; j++) {
                            // Arrows show more entries below when amount is under the count minus
                            // 3, and more above when amount is positive.
                            if (amount < (stateVars)[45] - 3)
                                g.drawImage(sprites[44], 116, 116, Graphics.TOP | Graphics.LEFT);
                            if (amount > 0)
                                g.drawImage(sprites[43], 116, 38, Graphics.TOP | Graphics.LEFT);
                            g.setColor(255, 255, 255);
                            g.drawString(strings[205 + stateVars[29 + j + amount]], 5, fontHeight * j + 5 + 38, Graphics.TOP | Graphics.LEFT);
                            if (cursor == j) {
                                g.drawImage(backdrop, 240 - backdrop.getWidth() - 5, 154, Graphics.TOP | Graphics.LEFT);
                                g.drawString(String.valueOf(strings[315])
                                        + (stateVars)[29 + amount + j], 8, 150, Graphics.TOP | Graphics.LEFT);
                                g.drawString(strings[243 + stateVars[29 + amount + j]], 8, 150 + fontHeight, Graphics.TOP | Graphics.LEFT);

                                drawLines(
                                        g,
                                        wrapText(
                                                strings[227 + stateVars[29 + amount + j]], 228),
                                        8, 150 + fontHeight * 2 + 2, false);
                            }
                            g.setColor(204, 204, 51);
                            // Right-aligned 5 px from the edge. The value is looked up by the
                            // entry's id at offset 46.
                            g.drawString(
                                    new StringBuffer()
                                            .append(
                                                    stateVars[46
                                                            + stateVars[29 + amount
                                                            + j]]).toString(),
                                    240
                                            - font.stringWidth(
                                            new StringBuffer().append(
                                                    stateVars[46
                                                            + stateVars[29 + amount + j]])
                                                    .toString()) - 5, j * fontHeight + 5 + 38,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    break subSwitch;
                    case 11:
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 38, 240, 300);
                        break subSwitch;
                    case 20: {
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, 240, 300);
                        g.drawImage(sprites[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                        g.setColor(255, 255, 255);
                        g.drawString(strings[303], (240 - font.stringWidth(strings[303])) / 2, (38 - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                        g.setColor(138, 102, 51);
                        g.drawRect(1, 200, 238, 96);
                        g.drawRect(2, 201, 237, 97);
                        g.setColor(255, 255, 255);
                        int rowHeight = font.getHeight();
                        bufferPos = fontHeight * cursor + 5 + 38;
                        // A count of zero or less shows only the empty message, with no highlight
                        // bar or list.
                        if ((stateVars)[28] <= 0) {
                            g.setColor(255, 255, 255);
                            g.drawString(strings[273], 10, 38, Graphics.TOP | Graphics.LEFT);
                            break subSwitch;
                        }
                        g.setColor(255, 0, 0);
                        g.fillRect(0, bufferPos, 240, rowHeight);
                        g.setColor(255, 255, 255);
                        // Up to 5 entries; a negative value ends the list.
                        for (int k = 0; k < 5 && stateVars[23 + k] >= 0; k++) {
                            g.setColor(255, 255, 255);
                            g.drawString(strings[259 + stateVars[23 + k]], 6, k * fontHeight + 5 + 38, Graphics.TOP | Graphics.LEFT);
                            if (cursor == k) {
                                g.setColor(255, 255, 255);
                                drawLines(g, wrapText(strings[263 + stateVars[23 + cursor]], 234), 4, 202, false);
                            }
                        }
                        break subSwitch;
                    }
                    case 30: {
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, 240, 300);
                        g.drawImage(sprites[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                        int rowHeight = font.getHeight();
                        bufferPos = fontHeight * 6 + 2 + 38;
                        g.setColor(255, 255, 255);
                        g.drawString(strings[304], (240 - font.stringWidth(strings[304])) / 2, (38 - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                        g.setColor(128, 128, 128);
                        // Five shorts per type. Subtracting 2 gives the row to highlight, and a
                        // negative result means no row is highlighted.
                        int selectedStat = enemyTypes[(stateVars)[29] * 5 + 4] - 2;
                        for (int stat = 0; stat < 6; stat++) {
                            g.drawString(strings[221 + stat], 10, fontHeight * stat + 38, Graphics.TOP | Graphics.LEFT);
                            g.drawString(
                                    new StringBuffer().append(
                                            stateVars[62 + stat]).toString(),
                                    232
                                            - font.stringWidth(
                                            new StringBuffer().append(
                                                    stateVars[62 + stat]).toString()),
                                    fontHeight * stat + 38, Graphics.TOP | Graphics.LEFT);
                        }
                        if (selectedStat >= 0) {
                            g.setColor(255, 255, 255);
                            g.drawString(strings[221 + selectedStat], 10, fontHeight * selectedStat + 38, Graphics.TOP | Graphics.LEFT);
                            g.drawString(
                                    new StringBuffer().append(
                                            stateVars[62 + selectedStat]).toString(),
                                    232
                                            - font.stringWidth(
                                            new StringBuffer().append(
                                                    stateVars[62 + selectedStat]).toString()),
                                    fontHeight * selectedStat + 38, Graphics.TOP
                                            | Graphics.LEFT);
                            // The highlight box and the prompt appear only when the selected stat
                            // is positive.
                            if (stateVars[62 + selectedStat] > 0) {
                                g.setColor(255, 0, 0);
                                g.fillRect(0, bufferPos, 240, rowHeight);
                                g.setColor(255, 255, 255);
                                g.drawString(strings[313], 10, fontHeight * 6 + 2 + 38, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        screenSubId++;
                    }
                    // Reached by fall-through from case 30 after screenSubId was incremented. A
                    // key press steps back to 30 for a redraw.
                    case 31:
                        if (keyPressed == 1)
                            screenSubId--;
                        break subSwitch;
                    case 40: {
                        g.drawImage(sprites[1], 0, 0, Graphics.TOP
                                | Graphics.LEFT);
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 38, 240, 238);
                        int rowHeight = font.getHeight();
                        // Rows are offset by one extra font height because the first line holds
                        // the header value drawn at y = 43.
                        bufferPos = fontHeight * cursor + 5 + 38
                                + fontHeight;
                        // With no entries the highlight bar is skipped, since there is nothing to
                        // select.
                        if (attackTimer > 0) {
                            g.setColor(255, 0, 0);
                            g.fillRect(0, bufferPos, 240, rowHeight);
                        }
                        g.setColor(255, 255, 255);
                        g.drawString(
                                strings[305],
                                (240 - font.stringWidth(
                                        strings[305])) / 2, (38 - fontHeight) / 2,
                                Graphics.TOP | Graphics.LEFT);
                        g.setColor(255, 0, 0);
                        g.drawString(
                                strings[298], 120
                                        - font.stringWidth(
                                        strings[298]), 43,
                                Graphics.TOP | Graphics.LEFT);
                        g.drawString(
                                " " + stateVars[21], 121, 43,
                                Graphics.TOP | Graphics.LEFT);
                        g.setColor(255, 255, 255);
                        for (int j = 0; j < attackTimer; j++) {
                            g.drawString(strings[153 + buffer[j]], 6, fontHeight * (j + 1) + 5 + 38, Graphics.TOP | Graphics.LEFT);
                        }
                        break subSwitch;
                    }
                    case 41:
                        g.drawImage(sprites[1], 0, 0, Graphics.TOP
                                | Graphics.LEFT);
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 38, 240, 262);
                        g.setColor(255, 255, 255);
                        g.drawString(
                                strings[153 + buffer[cursor]],
                                (240 - font.stringWidth(
                                        strings[153 + buffer[cursor]])) / 2,
                                (38 - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                        drawLines(g, wrapText(strings[163 + buffer[cursor]], 236), 4, 38 + fontHeight, false);

                        break subSwitch;
                    case 50: {
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, 240, 300);
                        g.drawImage(sprites[1], 0, 0, Graphics.TOP
                                | Graphics.LEFT);
                        g.setColor(255, 0, 0);
                        int rowHeight = font.getHeight();
                        bufferPos = fontHeight * cursor + 5 + 38;
                        g.fillRect(0, bufferPos, 240, rowHeight);
                        g.setColor(255, 255, 255);
                        g.drawString(
                                strings[306],
                                (240 - font.stringWidth(
                                        strings[306])) / 2, (38 - fontHeight) / 2,
                                Graphics.TOP | Graphics.LEFT);
                        int j = 0;
                        // at most eight rows are shown
                        for (int index = amount; index < attackTimer; index++) {
                            g.drawString(strings[173 + buffer[index]], 10, fontHeight * j + 5 + 38, Graphics.TOP | Graphics.LEFT);
                            if (++j >= 8) break;
                        }
                    }
                    break subSwitch;
                    case 51:
                        g.drawImage(sprites[1], 0, 0, Graphics.TOP
                                | Graphics.LEFT);
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 38, 240, 300);
                        g.setColor(255, 255, 255);
                        g.drawString(
                                strings[173 + buffer[amount + cursor]],
                                (240 - font.stringWidth(
                                        strings[173 + buffer[amount + cursor]])) / 2,
                                (38 - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                        // lineCount is refreshed from the same text before drawing, so the arrow
                        // checks below use the current line count.
                        cachedLines = wrapText(strings[189 + buffer[amount + cursor]], 236);
                        if (cachedLines != null) lineCount = (cachedLines.length);
                        drawWrappedText(
                                (g),
                                strings[189 + buffer[amount + cursor]], 236,
                                300 - (38 + fontHeight), 4, 38);
                        // Down arrow when more wrapped lines lie below the current page, up arrow
                        // when a full page lies above it.
                        if (scrollPos + linesPerPage < lineCount)
                            g.drawImage(sprites[44], 116, 291, Graphics.TOP
                                    | Graphics.LEFT);
                        if (scrollPos - linesPerPage >= 0)
                            g.drawImage(sprites[43], 116, 38, Graphics.TOP
                                    | Graphics.LEFT);
                        break subSwitch;
                    case 60: {
                        g.drawImage(sprites[1], 0, 0, Graphics.TOP
                                | Graphics.LEFT);
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 38, 240, 238);
                        int rowHeight = font.getHeight();
                        // Options sit two font rows apart, so the highlight moves by 2 *
                        // fontHeight per selectedRow.
                        bufferPos = fontHeight * (selectedRow * 2) + 5 + 38;
                        g.setColor(255, 0, 0);
                        g.fillRect(0, bufferPos, 240, rowHeight);
                        g.setColor(255, 255, 255);
                        g.drawString(
                                strings[307],
                                (240 - font.stringWidth(
                                        strings[307])) / 2, (38 - fontHeight) / 2,
                                Graphics.TOP | Graphics.LEFT);
                        g.drawString(muted ? strings[284] : strings[283], 6, 43, Graphics.TOP | Graphics.LEFT);
                        break subSwitch;
                    }
                    case 61:
                        g.drawImage(sprites[1], 0, 0, Graphics.TOP
                                | Graphics.LEFT);
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 38, 240, 300);
                        g.setColor(255, 255, 255);
                        g.drawString(
                                strings[309],
                                (240 - font.stringWidth(
                                        strings[309])) / 2, (38 - fontHeight) / 2,
                                Graphics.TOP | Graphics.LEFT);
                        cachedLines = wrapText(
                                String.valueOf(strings[318]) + " "
                                        + strings[319] + " "
                                        + strings[320] + " "
                                        + strings[321] + " "
                                        + strings[322] + " "
                                        + strings[323], 236);
                        if (cachedLines != null) lineCount = (cachedLines.length);
                        drawWrappedText(
                                (g),
                                String.valueOf(strings[318]) + " "
                                        + strings[319] + " "
                                        + strings[320] + " "
                                        + strings[321] + " "
                                        + strings[322] + " "
                                        + strings[323], 236,
                                300 - (38 + fontHeight), 4, 43);
                        if (scrollPos + linesPerPage < lineCount)
                            g.drawImage(sprites[44], 116, 291, Graphics.TOP
                                    | Graphics.LEFT);
                        if (scrollPos - linesPerPage >= 0)
                            g.drawImage(sprites[43], 116, 38, Graphics.TOP
                                    | Graphics.LEFT);
                }
                break;
            case 100: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 300);
                g.setColor(255, 0, 0);
                g.drawString(
                        strings[335],
                        (240 - font.stringWidth(
                                strings[335])) / 2, (38 - fontHeight) / 2,
                        Graphics.TOP | Graphics.LEFT);
                int rowHeight = font.getHeight();
                bufferPos = 252 - fontHeight * 3 + fontHeight * selectedRow;
                g.fillRect(4, bufferPos, 234, rowHeight);
                g.setColor(255, 255, 255);
                g.drawString(
                        strings[290],
                        (240 - font.stringWidth(
                                strings[290])) / 2, 252 - fontHeight * 3,
                        Graphics.TOP | Graphics.LEFT);
                g.drawString(
                        strings[291],
                        (240 - font.stringWidth(
                                strings[291])) / 2, 252 - fontHeight * 3
                                + fontHeight,
                        Graphics.TOP | Graphics.LEFT);
                drawLines(g, wrapText(strings[269], 236), 4, fontHeight * 3, true);
                // Falls into case 101 so the wait check happens on the same frame.
                cameraY2++;
            }
            case 101:
                if (keyPressed == 1) cameraY2--;
                break;
            case 102:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 300);
                cameraY2 = 50;
                break;
            case 199:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 300);
                g.setColor(255, 255, 255);
                drawLines(g, wrapText(currentText, 236), 4, 18, false);
                break;
            case 1000: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 300);
                int i = fontHeight + 2;
                // Each option block is four font rows tall; the highlight moves by 4 * fontHeight
                // per selectedRow.
                bufferPos = fontHeight * 2 + fontHeight * (selectedRow * 4);
                g.setColor(255, 0, 0);
                g.drawString(strings[300], (240 - font.stringWidth(strings[300])) / 2, difficulty, Graphics.TOP | Graphics.LEFT);
                g.fillRect(2, bufferPos, 220, i);
                g.setColor(255, 255, 255);
                g.drawString(
                        String.valueOf(strings[299]) + " 1",
                        (220 - font.stringWidth(
                                String.valueOf(strings[299]) + " 1")) / 2,
                        fontHeight * 2 + difficulty, Graphics.TOP | Graphics.LEFT);
                g.drawString(
                        String.valueOf(strings[299]) + " 2",
                        (220 - font.stringWidth(
                                String.valueOf(strings[299]) + " 1")) / 2,
                        fontHeight * 2 + fontHeight * 4 + difficulty,
                        Graphics.TOP | Graphics.LEFT);

                g.drawString(
                        "摩根埃利斯", (220 - font.stringWidth(
                                        "Morgan Ellis")) / 2,
                        difficulty + fontHeight * 3, Graphics.TOP | Graphics.LEFT);
                g.drawString(
                        strings[316], (220 - font.stringWidth(strings[316])) / 2,
                        difficulty + fontHeight * 4, Graphics.TOP | Graphics.LEFT);
                g.drawString(
                        "凯西罗文", (220 - font.stringWidth(
                                        "Casey Rowan")) / 2,
                        difficulty + fontHeight * 7, Graphics.TOP | Graphics.LEFT);
                g.drawString(
                        strings[317], (220 - font.stringWidth(strings[317])) / 2,
                        difficulty + fontHeight * 8, Graphics.TOP | Graphics.LEFT);
                g.drawImage(sprites[153], 220, fontHeight * 2,
                        Graphics.TOP | Graphics.LEFT);
                g.drawImage(sprites[157], 220, fontHeight * 6,
                        Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 1003: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 300);
                g.drawImage(sprites[126], 10, 15, Graphics.TOP | Graphics.LEFT);
                g.setColor(255, 255, 255);
                String mark = muted ? strings[284] : strings[283];
                int i = fontHeight + 2;
                bufferPos = 116 + fontHeight * 3;
                g.setColor(255, 210, 0);
                g.fillRect(0, bufferPos, getWidth(), i);
                g.drawImage(sprites[137], 2, 116 + fontHeight * 3 + (i - 8) / 2, Graphics.TOP | Graphics.LEFT);
                g.drawImage(sprites[138], 226, 116 + fontHeight * 3 + (i - 8) / 2, Graphics.TOP | Graphics.LEFT);
                g.setColor(0, 0, 0);
                g.drawString(mark, (240 - font.stringWidth(mark)) / 2, bufferPos + difficulty - 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(0, 255, 0);
                break;
            }
            case 1004:
                this.engine.paintSecondary(g);
                break;
            case 1005:
                this.engine.paintPrimary(g);
                break;
            case 1006:
                drawPauseScreen(g);
                break;
            case 1007:
                drawExitDialog(g);
                break;
            case 1008:
                drawBackground(g);
                break;
            default:
                break;
        }
        // status bar
        if (hudEnabled == 1 && cameraY2 != 1006) {
            blinkCounter++;
            // On these screens the blink counter wraps after 50 instead of 10, giving a slower
            // cycle.
            if ((prevScreen == 20 && cameraX2 == 1) || prevScreen == 40 || (prevScreen == 80 && cameraX2 == 81) || (prevScreen == 80 && cameraX2 == 31)) {
                if (blinkCounter > 50) blinkCounter = 0;
            } else if (blinkCounter > 10) blinkCounter = 0;
            // With a selected item whose count has reached zero, one of two messages is shown,
            // chosen by whether the matching stat is positive. It is suppressed on screens 40, 50
            // and 80.
            if ((stateVars)[29] != 0) {
                if ((stateVars)[46 + (stateVars)[29]] == 0
                        && (stateVars)[62 + (stateVars)[22] - 2] > 0 && prevScreen != 80 && prevScreen != 40 && prevScreen != 50 && hudEnabled != 0)
                    drawShadowText(g, strings[313], 4, 252);
                if ((stateVars)[46 + (stateVars)[29]] == 0
                        && (stateVars)[62 + (stateVars)[22] - 2] <= 0 && prevScreen != 80 && prevScreen != 40 && prevScreen != 50 && hudEnabled != 0)
                    drawShadowText(g, strings[314], 4, 252);
            }
            g.drawImage(sprites[35], 0, 252, Graphics.TOP
                    | Graphics.LEFT);
            if ((stateVars)[14] >= 0) {
                int iconIndex;
                // Thresholds: 60 and above uses green with icon 37, 20 to 59 uses yellow with icon
                // 38, and below 20 uses red with icon 39.
                if ((stateVars)[14] >= 60) {
                    {
                        iconIndex = 37;
                        g.setColor(0, 255, 0);
                    }
                } else if ((stateVars)[14] >= 20) {
                    {
                        g.setColor(255, 255, 0);
                        iconIndex = 38;
                    }
                } else {
                    {
                        g.setColor(255, 0, 0);
                        iconIndex = 39;
                    }
                }
                g.drawImage(sprites[iconIndex], 160, 257, Graphics.TOP
                        | Graphics.LEFT);
                // delay cycles from 0 to 8 - pauseTimer. Only the first three steps have a
                // non-zero pulse height, so later steps show a 1 px bar and hide icon 36.
                if (++delay > 8 - pauseTimer)
                    delay = 0;
                // value shown as three digits
                String mark = "00" + (stateVars)[14];
                mark = mark.substring(mark.length() - 3);
                g.drawString(mark, 190, 252 + fontHeight - 7, Graphics.TOP | Graphics.LEFT);
                short[] pulseHeights = new short[10];
                pulseHeights[0] = 35;
                pulseHeights[1] = 18;
                pulseHeights[2] = 7;
                // Pulse height is scaled by stateVars[69]. For example stateVars[69] = 8 gives
                // factor 6 + 4 = 10, so step 0 is 35 * 10 / 16 = 21 px. The integer division by 4
                // drops remainders, so values 8 to 11 all give the same factor.
                int i = (pulseHeights)[delay]
                        * (6 + (stateVars)[69] / 4 * 2) / 16;
                // The bar grows upward from y = 294 and is always at least 1 px tall.
                g.fillRect(137, 294 - i, 13, i + 1);
                if (i != 0)
                    g.drawImage(sprites[36], 164, 276, Graphics.TOP
                            | Graphics.LEFT);
            }
            g.setColor(255, 255, 255);
            if (difficulty2 == 0) {
                g.drawImage(backdrop, 120 - backdrop.getWidth(), 252
                        + (48 - backdrop.getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT);
                // The item count is shown only when stateVars[22] is at least 2.
                if ((stateVars)[22] >= 2) {
                    g.drawImage(sprites[0], 9, 276, Graphics.TOP
                            | Graphics.LEFT);
                    g.drawString("x" + (stateVars)[46 + (stateVars)[29]], 17, 252 + fontHeight - 7, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // soft key labels
        if (eventCode != -1 && eventCode != -2) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 300, 240, 20);
            g.setColor(0, 0, 0);
            if (labels[0] != null)
                g.drawString(labels[0], 1, 318, Graphics.BOTTOM | Graphics.LEFT);
            if (labels[1] != null)
                g.drawString(labels[1], 240, 318, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // The key flag is cleared only after every state above has seen it. Each wait state
        // therefore reacts to one press exactly once, on a single paint.
        if (keyPressed == 1)
            keyPressed = 0;
    }
}
