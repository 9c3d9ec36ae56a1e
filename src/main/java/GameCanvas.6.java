import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable
{
    private static final int[] sizes = {
        55, 51, 55, 52, 52
    };
    private int frameCounter2 = 0;
    private boolean paused = false;
    private boolean running = true;
    private static Font default_font;
    private static final int fontHeight;
    private final int screenWidth;
    private final int screenHeight;
    private boolean loaded;
    private byte[] dataBuffer;
    private Main midlet;
    private static String[] strings;
    private static Random random = new Random();
    private static int currentKey;
    private static Image[] sprites;
    private static int scrollX;
    private static int scrollY;
    private static byte[][] cellMap;
    private static byte[][] cellState;
    private static int originX;
    private static int originY;
    private static int effectCount;
    public static boolean muted;
    private static short[] damageTable;
    private static short[][] codeLengths;
    private static short[][] spriteFrames;
    private static int prevScreen;
    private static int cameraY;
    private static int checkpoint;
    private static int lastBase;
    private static byte[] flags;
    // 8 unit slots of 20 ints each
    private static int[] colorTable;
    private static int[] stateVars;
    private static int[][] boardGrid;
    private static int[] cooldowns;
    boolean dirty2;
    private Image banner;

    public void quit()
    {
        try
        {
            midlet.notifyDestroyed();
        }
        catch(Exception exception) { }
    }

    public void scrollIndex(int i)
    {
        // keep the value in 0..19
        stateVars[69] = stateVars[69] + i + lastBase - 2;
        if(stateVars[69] < 0)
            stateVars[69] = 0;
        if(stateVars[69] > 19)
            stateVars[69] = 19;
    }

    public void spawnEnemy(int kind, int x, int y, int slot)
    {
        // New units only go into slots 0..7, and never while a checkpoint is active.
        if(slot >= 8 || checkpoint != 0)
            return;
        // The offset is -1 or 0, never +1: abs of nextInt() % 2 is 0 or 1, minus 1.
        x += Math.abs(random.nextInt() % 2) - 1;
        y += Math.abs(random.nextInt() % 2) - 1;
        // Keeps the cell at least one away from every edge of the map.
        if(x <= 0 || y <= 0 || cellMap.length - 2 < x || cellMap[0].length - 2 < y)
            return;
        if(cellMap[x][y] == 0 && cellState[x][y] == 0)
        {
            int j = x;
            int k = y;
            colorTable[20 * slot + 0] = 1;
            colorTable[20 * slot + 11] = 2;
            colorTable[20 * slot + 1] = j;
            colorTable[20 * slot + 2] = k;
            // Scaled by a random 0..15 column of the lastBase row, then divided by 10, e.g. 30 *
            // 12 / 10 = 36. Index 15 starts as the same value.
            colorTable[20 * slot + 14] = (damageTable[18] * codeLengths[lastBase][Math.abs(random.nextInt() % 16)]) / 10;
            colorTable[20 * slot + 15] = colorTable[20 * slot + 14];
            colorTable[20 * slot + 8] = 0;
            colorTable[20 * slot + 9] = Math.abs(random.nextInt() % 4);
            colorTable[20 * slot + 5] = 0;
            colorTable[20 * slot + 12] = 0;
            colorTable[20 * slot + 13] = 0;
            // Units mark their cell as slot + 32 (32..39). Effects use index + 64.
            cellState[j][k] = (byte)(slot + 32);
        }
    }

    private void spawnUnit(int kind, int row, int col, int param, int level)
    {
        // Every path past the first check uses up the slot in stateVars[71]. A skipped spawn
        // leaves index 0 at 0, so that slot stays inactive.
        label0:
        {
            if(stateVars[71] >= 8 || checkpoint != 0)
                return;
            if(level > lastBase)
                break label0;
            // Skip when this group's counter is positive and its mask in cooldowns[37 + group] has
            // this slot's bit set.
            if(cooldowns[stateVars[68]] > 0 && (cooldowns[37 + stateVars[68]] & 1 << stateVars[71]) != 0)
                break label0;
            colorTable[20 * stateVars[71] + 0] = 1;
            colorTable[20 * stateVars[71] + 11] = kind;
            int i = row + (Math.abs(random.nextInt() % 2) - 1);
            int j = col + (Math.abs(random.nextInt() % 2) - 1);
            // Kinds 7 and up never take the random offset. They keep the exact cell given.
            if(cellMap[i][j] == 0 && cellState[i][j] == 0 && kind < 7)
            {
                row = i;
                col = j;
            }
            colorTable[20 * stateVars[71] + 1] = row;
            colorTable[20 * stateVars[71] + 2] = col;
            // damageTable holds 7 entries per kind. Entry 4 is the base value.
            colorTable[20 * stateVars[71] + 14] = (damageTable[(7 * kind) + 4] * codeLengths[lastBase][Math.abs(random.nextInt() % 16)]) / 10;
            colorTable[20 * stateVars[71] + 15] = colorTable[20 * stateVars[71] + 14];
            colorTable[20 * stateVars[71] + 8] = 0;
            colorTable[20 * stateVars[71] + 9] = Math.abs(random.nextInt() % 4);
            colorTable[20 * stateVars[71] + 5] = 0;
            colorTable[20 * stateVars[71] + 12] = 0;
            colorTable[20 * stateVars[71] + 13] = 0;
            if(kind > 6)
                colorTable[20 * stateVars[71] + 8] = 2;
            cellState[row][col] = (byte)(stateVars[71] + 32);
            stateVars[71]++;
            return;
        }
        colorTable[20 * stateVars[71] + 0] = 0;
        stateVars[71]++;
    }

    private void addEffectEntry(int type, int col, int row, int screenY, int renderY, int targetSlot, int targetOffset, int cooldownSlot, int duration)
    {
        if(flags[cooldownSlot] != 0)
            return;
        boardGrid[effectCount][0] = 1;
        boardGrid[effectCount][1] = col;
        boardGrid[effectCount][2] = row;
        boardGrid[effectCount][5] = type;
        // Isometric projection, e.g. col 3, row 1 gives originX + 24 and originY + 24, minus the
        // given offsets.
        boardGrid[effectCount][3] = (originX - (row * 12)) + col * 12 - targetSlot;
        boardGrid[effectCount][4] = originY + (row * 6) + col * 6 - targetOffset;
        // Depth value. drawEffects divides it by 6 for draw order.
        boardGrid[effectCount][8] = originY + (renderY * 6) + screenY * 6;
        boardGrid[effectCount][10] = cooldownSlot;
        boardGrid[effectCount][9] = duration;
        // cellState is indexed col first here, the reverse of the names passed in.
        cellState[col][row] = (byte)(effectCount + 64);
        effectCount++;
    }

    private void drawSprites(Graphics graphics)
    {
        for(int i = 0; i < 8; i++)
        {
            if(colorTable[20 * i + 0] <= 0 || colorTable[20 * i + 17] == 0)
                continue;
            graphics.drawImage(sprites[colorTable[20 * i + 17]], (colorTable[20 * i + 3] + colorTable[20 * i + 18]) - scrollX, (colorTable[20 * i + 4] + colorTable[20 * i + 19]) - scrollY, Graphics.TOP | Graphics.LEFT);
            // Frames 27/29/31 show once, then step to 28/30/32. Those clear to 0, so each pair
            // plays once, one frame per draw.
            switch(colorTable[20 * i + 17])
            {
                case 27:
                case 29:
                case 31:
                    colorTable[20 * i + 17]++;
                    break;

                case 28:
                case 30:
                case 32:
                    colorTable[20 * i + 17] = 0;
                    break;
            }
        }

        if(stateVars[0] <= 0 || stateVars[17] == 0)
            return;
        // This sprite is always drawn at the screen centre, 120,150, plus its own offset.
        // Scrolling does not move it.
        graphics.drawImage(sprites[stateVars[17]], 120 + stateVars[18], 150 + stateVars[19], Graphics.TOP | Graphics.LEFT);
        switch(stateVars[17])
        {
            case 31:
                stateVars[17]++;
                break;

            case 32:
                stateVars[17] = 0;
                break;
        }
    }

    private void updateSprites()
    {
        for(int k = 0; k < 8; k++)
        {
            int l = k * 20;
            if(colorTable[l + 0] != 0)
            {
                // isometric screen position from the cell coordinates
                colorTable[l + 3] = originX - colorTable[l + 2] * 12 * 1 + colorTable[l + 1] * 12;
                colorTable[l + 4] = originY + (colorTable[l + 2] * 12 * 1) / 2 + colorTable[l + 1] * 6;
                // Negative values keep the screen position updated but queue nothing.
                if(colorTable[l + 0] >= 0)
                {
                    int j = colorTable[l + 3] - scrollX;
                    int i1 = colorTable[l + 4] - scrollY;
                    // Index 12 is drawn under the body when positive. When negative it is drawn
                    // over the body. When it is zero, sprite 41 is drawn under instead.
                    if(colorTable[l + 12] > 0)
                        queueSpriteRow((short)colorTable[l + 12], j, i1, 0);
                    else
                        queueSprite((short)41, j, i1, 0);
                    queueSpriteRow(spriteFrames[colorTable[l + 11]][colorTable[l + 5] + colorTable[l + 9]], j, i1, 0);
                    if(colorTable[l + 12] < 0)
                        queueSpriteRow((short)-colorTable[l + 12], j, i1, 0);
                }
            }
        }

    }

    private void drawEffects()
    {
        // Only the first 8 entries are drawn, however many were added.
        for(int i = 0; i < 8; i++)
        {
            int j = boardGrid[i][0];
            if(j == 0)
                continue;
            j = boardGrid[i][3] - scrollX;
            int k = boardGrid[i][4] - scrollY;
            queueSprite((short)boardGrid[i][5], j, k, (boardGrid[i][8] - scrollY) / 6);
        }

    }

    private void drawLoading(Graphics graphics, int current, int max, int restartMode)
    {
        // Clears any translation so the screen is drawn from the real origin.
        graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 240, 300);
        int i = 150;
        graphics.setColor(255, 255, 255);
        String as[] = wrapText(strings[restartMode], 230);
        for(int k = 0; k <= as.length - 1; k++)
            graphics.drawString(as[k], (240 - default_font.stringWidth(as[k])) / 2, 150 + (k * (fontHeight + 2)) + fontHeight * 2, 36);

        graphics.drawRect(10, i, 220, 4);
        // max must be nonzero. For example, 50 of 100 gives a 109-pixel bar.
        graphics.fillRect(12, i + 2, (218 * current) / max, 1);
    }

    private void drawExitDialog(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 300);
        // -1 keeps only its low 24 bits, which is white.
        graphics.setColor(-1);
        graphics.drawString("\u662F\u5426\u9000\u51FA\u6E38\u620F", 120, 150, Graphics.TOP | Graphics.HCENTER);
    }

    private void setMenuLabels()
    {
        if(currentKey == -6)
        {
            // Set to -1 so the same key press is not handled again on the next pass.
            currentKey = -1;
            cameraY = 10;
            prevScreen = 11;
            currentKey = -1;
            setLabel(0, "\u9009\u62e9");
            setLabel(1, strings[276]);
        } else if(currentKey == -7)
        {
            currentKey = -1;
            cameraY = 1008;
            prevScreen = 1008;
            setLabel(0, "\u786E\u5B9A");
            setLabel(1, "\u9000\u51FA");
        }
    }

    private void drawBackground(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 300);
        if(banner != null)
            graphics.drawImage(banner, 120, 150, Graphics.VCENTER | Graphics.HCENTER);
    }

    private void handleSoftKey()
    {
        if(currentKey == -6)
        {
            currentKey = -1;
            startGame();
        } else
        if(currentKey == -7)
        {
            currentKey = -1;
            midlet.notifyDestroyed();
        }
    }

    private void startGame()
    {
        LoaderThread loader = new LoaderThread(this);
        loader.start();
    }

    private void openWebsite()
    {
        try
        {
            midlet.platformRequest("http://portal.example/gamecms/go/jpgd");
        }
        catch(Exception exception)
        {
            // A failed request is ignored, and the game continues.
            exception.toString();
        }
    }

    static 
    {
        default_font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // fontHeight is final, so it must be set here once the font exists.
        fontHeight = default_font.getHeight();
    }
}
