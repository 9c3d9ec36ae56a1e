import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布类，负责游戏的主要图形渲染和用户交互处理
 * 继承Canvas并实现Runnable接口
 */
final class GameCanvas extends Canvas implements Runnable {

	private static final int[] cheatCode = {
		Canvas.KEY_NUM7, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM4, Canvas.KEY_NUM4
	};

	private boolean paused = false;

	private boolean running = true;

	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private final static int fontHeight = font.getHeight();
	private final int screenWidth;

	private boolean canRender;

    private byte[] dataBuffer;
	private Main midlet;
    private String[] labels;
	private int cursorX2;
	private String[] labels2;
	private int[] imageOffsets;
	private static int screenMode;

	private static String[] menuTexts;

	private int scrollPos;

	private int lineCount;

	private int linesPerPage;
    private String[] cachedLines;
	private int loadProgress;
	private static int currentKey;
	private static Image[] bigImages;
	private static Image[] sprites;

	private static byte[] paletteData;

	private static boolean initialized = false;

	private static int keyPressed;
	public static boolean muted;

	private static short[] enemyTypes;
	private static byte[][] mapLayers2;

	private static int[] mapWidths;
	private static int[] mapHeights;

	private static int[] layerOriginX;

	private static int[] layerOriginY;
	private static byte[][] drawScripts;

	private static byte[][] dataChunks;

	private static int bgmState;

	private static int cameraY2;

	private static int animFrame;

	private static int baseIndex;

	private static int lastBase;

	private static byte[] savedFlags;

	private static int[] savedUnlocks;

	private static int[] savedPosition;

	private static int[] savedStats;

	boolean dirty2;

	private int logoX;

	private int logoY;

	private String saveName;

	private String errorText;
	private int currentSongIndex;

	private boolean exiting;

    private void initTables(int case0, int diff) {
		savedPosition = new int[96];
        savedUnlocks = new int[160];
		savedStats = new int[74];
		savedPosition[17 + 4] = 0;
		savedPosition[0] = 1;
        savedPosition[17 + 3] = case0;
        screenMode = 0;
        switch (case0) {
			case 0:
				savedPosition[1] = 5;
				savedPosition[2] = 4;
                savedPosition[9] = 3;
				savedPosition[17 + 0x33] = 0;
				// Each start case presets exactly one of flags 0x65/0x66, so the loop below always
				// finds the entry it swaps to the front (index 2 for case 0, index 1 for case 1).
				savedFlags[0x65] = 0;
                savedFlags[0x66] = 1;
				break;
			case 1:
				savedPosition[1] = 4;
				savedPosition[2] = 4;
                savedPosition[9] = 2;
				savedPosition[17 + 0x33] = 0x23;
				savedFlags[0x65] = 1;
                savedFlags[0x66] = 0;
				break;
        }
        int a[] = new int[]{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
		System.arraycopy(a, 0, savedPosition, 17 + 12, 16);

		System.arraycopy(new int[16], 0, savedPosition, 17 + 29, 16);
		savedPosition[17 + 28] = 0;

		// 收集已设置的标志位，记下需要与首位交换的位置
		int offset = 0;
		// This must run after the switch, which sets flags the loop reads, and before the clear
		// below, which only wipes flags 0 to 99, so 0x64 onward survive.
		for (int i1 = 0; i1 < 16; i1++) {
			if (savedFlags[0x64 + i1] != 0) {
				if (i1 == 2 && case0 == 0)
					offset = savedPosition[17 + 28];
				if (i1 == 1 && case0 == 1)
					offset = savedPosition[17 + 28];
				// savedPosition[45] is the running count; indices of set flags are packed from
				// slot 29, and each flag's enemyTypes value goes to slot 46 + flag index.
				savedPosition[29 + savedPosition[17 + 28]++] = i1;
                savedPosition[17 + 29 + i1] = enemyTypes[i1 * 5 + 2];
			}
		}
		// The chosen index is swapped into slot 29. For example, with case 0 and flags 0, 2 and 5
		// set, the list [0, 2, 5] becomes [2, 0, 5].
		savedPosition[29 + offset] = savedPosition[29];
		savedPosition[29] = case0 == 0 ? 2 : 1;
        for (int a2 = 0; a2 < 100; a2++)
			savedFlags[a2] = 0;

		savedStats = new int[74];
        System.arraycopy(new int[]{ -1, -1, -1, -1, -1}, 0, savedPosition, 23, 5);
		System.arraycopy(new int[6], 0, savedPosition, 17 + 45, 6);
		savedPosition[17 + 11] = 0;
		savedPosition[17 + 5] = 2;
		savedPosition[14] = 100;
		savedPosition[17 + 52] = 0;
		savedPosition[17 + 63] = 0;
		animFrame = 0;
		lastBase = baseIndex;
	}

    public void loadData() {
        DataInputStream is = null;
        try {
            is = new DataInputStream(getClass().getResourceAsStream("p"));
            // 跳过4字节文件头
            skipBytes(is, 4);
            // Every table file starts with a 4-byte header, then an entry count, then
            // length-prefixed entries.
            int n = is.readShort();
            drawScripts = new byte[n][];
            int len = 0;
            for (int i = 0; i < n; i++) {
                len = is.readShort();
                drawScripts[i] = new byte[len];
                is.read(drawScripts[i], 0, len);
            }
            is.close();
            is = new DataInputStream(getClass().getResourceAsStream("c"));
            skipBytes(is, 4);
            // This count is read unsigned, unlike the counts in the other files.
            n = is.readUnsignedShort();
            dataChunks = new byte[n][];
            for (int i = 0; i < n; i++) {
                len = is.readShort();
                dataChunks[i] = new byte[len];
                is.read(dataChunks[i], 0, len);
            }
            is.close();
            is = new DataInputStream(getClass().getResourceAsStream("b"));
            skipBytes(is, 4);
            n = is.readShort();
            mapLayers2 = new byte[n][];
            mapWidths = new int[n];
            mapHeights = new int[n];
            layerOriginX = new int[n];
            layerOriginY = new int[n];
            for (int i = 0; i < n; i++) {
                // Each map entry has width, height and two origin shorts, then width*height tile
                // bytes.
                mapWidths[i] = is.readShort();
                mapHeights[i] = is.readShort();
                layerOriginX[i] = is.readShort() * 1;
                layerOriginY[i] = is.readShort() * 1;
                len = mapWidths[i] * mapHeights[i];
                mapLayers2[i] = new byte[len];
                is.read(mapLayers2[i], 0, len);
            }
            is.close();
            int i = 0;
            i = 0x88;
			is = new DataInputStream(getClass().getResourceAsStream("o"));
            skipBytes(is, 4);
            // The palette is 0x88 << 1 = 272 bytes.
            i <<= 1;
			paletteData = new byte[i];
			is.read(paletteData, 0, i);
            is.close();
		} catch (Exception ex) {
        }
	}

    private void skipBytes(DataInputStream is, int n) {
        try {
            for (int i = 0; i < n; i++) {
				is.read();
			}
        } catch (Exception ex) {
		}
	}

	private void loadImages() {
        loadProgress = 0;
		repaint();
        imageOffsets = new int[290];
        // The progress counter ends at 1 + 172 + 101 = 274 steps, with a repaint after each so the
        // loading screen can advance.
        readImageOffsets(imageOffsets, 0L, 289);
		loadProgress += 1;
		repaint();
		sprites = new Image[172];
		for (int i = 0; i < 172; i++) {
			// Sprites 126 and 131 come from "/126.png" and "/131.png", and sprites 37 to 39 come
			// from zero-padded names like "/037.png". All others are slices of the packed buffer.
			if (i == 126 || i == 131) {
				sprites[i] = loadImage("/" + i + ".png");
			} else if (i == 37 || i == 38 || i == 39)
				sprites[i] = loadImage("/0" + i + ".png");
			else
				sprites[i] = sliceImage(i);
			loadProgress += 1;
			repaint();
		}
		bigImages = new Image[101];
		for (int i = 0; i < 101; i++) {
			// bigImages[i] is packed slice 189 + i.
			bigImages[i] = sliceImage(189 + i);
			loadProgress += 1;
			repaint();
		}
	}

	private Image loadImage(String n) {
		Image image = null;
		try {
			image = Image.createImage(n);
        } catch (Exception ex) {
			ex.printStackTrace();
		}
		return image;
	}

    private void readImageOffsets(int[] offsets, long offset, int num) {
        DataInputStream stream = null;
		int i = 0;
		try {
            stream = new DataInputStream(getClass().getResourceAsStream("img"));
            for (int j = 0; j < num; j++) {
				offsets[j] = stream.readInt();
				i++;
			}
			// The end offset is fixed rather than read. The buffer keeps the bytes from offsets[0]
			// up to this end, so slice k spans offsets[k] to offsets[k+1], shifted by offsets[0].
			offsets[289] = 92774;
			int numBytes = offsets[289] - offsets[0];
			dataBuffer = new byte[numBytes];
            for (int k = 0; k < numBytes; k++) {
                dataBuffer[k] = stream.readByte();
            }
        } catch (Exception ex) {
		}
		try {
			stream.close();
		} catch (Exception ex) {
		}
	}

	private Image sliceImage(int num) {
		DataInputStream is = null;
		try {
			// For example, with offsets[0]=1156, offsets[5]=3000 and offsets[6]=3400, slice 5 is
			// 400 bytes at buffer index 1844. Any failure yields null.
			return Image.createImage(dataBuffer, imageOffsets[num] - imageOffsets[0],
					imageOffsets[num + 1] - imageOffsets[num]);
		} catch (Exception ex) {
			return null;
		} finally {
			is = null;
			System.gc();
		}
	}

	private void drawShadowText(Graphics g, String str, int x, int y) {
		g.setColor(0xff, 0xff, 0);
		// y marks the bottom of the text. Four yellow copies offset by one pixel form an outline,
		// and the red copy is drawn over them.
		g.drawString(str, x + 1, (y + 1) - fontHeight, Graphics.TOP | Graphics.LEFT);
		g.drawString(str, x + 1, (y - 1) - fontHeight, Graphics.TOP | Graphics.LEFT);

		g.drawString(str, x - 1, (y + 1) - fontHeight, Graphics.TOP | Graphics.LEFT);
		g.drawString(str, x - 1, (y - 1) - fontHeight, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xff, 0, 0);
        g.drawString(str, x, y - fontHeight, Graphics.TOP | Graphics.LEFT);
    }

    public void drawWrappedText(Graphics g, String text, int width, int maxHeight, int x, int y) {
        String[] lines;
		int i = y;
		linesPerPage = maxHeight / fontHeight;
        // Without cached lines, the text is rewrapped on every paint.
        if (cachedLines != null) {
            lines = cachedLines;
        } else
            lines = wrapText(text, width);
        lineCount = lines.length;
        g.setColor(0xff, 0xff, 0xff);
        if (scrollPos >= lineCount)
            return;
        // scrollPos is the first visible line. For example, maxHeight 200 with a 16-pixel font
        // shows 12 lines.
        for (int j = scrollPos; j < scrollPos + linesPerPage; j++) {
			if (j < lines.length) {
                g.drawString(lines[j], x, i, Graphics.TOP | Graphics.LEFT);
                i += fontHeight;
			}
		}
    }

    public void drawLines(Graphics g, String[] txts, int x, int y, boolean centered) {
        g.setColor(0xff, 0xff, 0xff);
        for (int i = 0; i < txts.length; i++) {
            if (centered) {
                // Centering assumes a 240-pixel-wide screen.
                g.drawString(txts[i], (240 - font.stringWidth(txts[i])) / 2, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(txts[i], x, y, Graphics.TOP | Graphics.LEFT);
            }
            y += fontHeight;
        }
    }

	// 按空格和换行符把文本折成不超过指定宽度的若干行
	public static final String[] wrapText(String txt, int width) {
		int lastSpace = 0;
		int lineStart = 0;
		String[] w = null;
		// There is room for at most 100 lines.
		w = new String[100];
		int idx = 0;
		for (int i1 = 0; i1 < txt.length(); i1++) {
			if (txt.charAt(i1) == ' ' || txt.charAt(i1) == '\n') {
				// When the text up to this separator reaches the width, the line is cut at the
				// previous space.
				if (font.stringWidth(txt.substring(lineStart, i1)) >= width) {
					w[idx++] = txt.substring(lineStart, lastSpace);
					lineStart = lastSpace + 1;
					lastSpace = i1;
				} else if (txt.charAt(i1) == '\n') {
					w[idx++] = txt.substring(lineStart, i1);
					lineStart = i1 + 1;
					lastSpace = i1;
				} else
					lastSpace = i1;
			}
		}
		// The leftover tail gets one more split. The next line then starts at the space itself.
		if (font.stringWidth(txt.substring(lineStart, txt.length() - 1)) >= width) {
			w[idx++] = txt.substring(lineStart, lastSpace);
			lineStart = lastSpace;
		}
		w[idx++] = txt.substring(lineStart);
		String[] r = new String[idx];
		System.arraycopy(w, 0, r, 0, r.length);
		return r;
	}

    private void setLabel(int index, String text) {
        labels[index] = text;
    }

	private final String[] loadTexts() {
		DataInputStream dis = null;
		StringBuffer sb = new StringBuffer();
		menuTexts = new String[5];
		try {
			dis = new DataInputStream(getClass().getResourceAsStream("all.txt"));
			for (int i = 0; i < 5; i++) {
				menuTexts[i] = dis.readUTF();
			}
		} catch (Throwable ex) {
		} finally {
			if (dis != null)
				try {
					dis.close();
				} catch (Exception e2) {
				}
		}
		return menuTexts;
	}

	private final void loadTextPage(int page) {
		DataInputStream dis = null;
		int len = 0;
		StringBuffer sb = new StringBuffer();
		menuTexts = new String[338];
		StringBuffer temp = null;
		// The first 5 strings are menu texts, and each page holds 338 strings.
		int startIdx = 5 + page * 338;
		try {
			dis = new DataInputStream(getClass().getResourceAsStream("all.txt"));
			for (int i1 = 0; i1 < startIdx; i1++)
				dis.readUTF();
			// 读到文件末尾或数组填满时由异常结束
			String s;
			// The loop ends only when a read throws, at end of file or once all 338 slots are
			// filled.
			while ((s = dis.readUTF()) != null)
            {
                if (len == 277)
					menuTexts[len] = "\u4e3b\u83dc\u5355";
				else
					menuTexts[len] = s;
				len++;
			}
        } catch (Throwable ex) {
		} finally {
			if (dis != null)
				try {
					dis.close();
				} catch (Exception e2) {
				}
		}
	}

	private void unusedHook(String txt) {
		StringBuffer sb = null;
		StringBuffer tt = null;
		StringBuffer t = null;
		char[] str = null;
	}

	protected void hideNotify() {
        // The guard keeps a second hide from overwriting the saved state and labels with 1006.
        if ((cameraY2 != 1006) && (cameraY2 != -1)) {
			logoX = bgmState;
			logoY = cameraY2;

			saveName = labels[0];
			errorText = labels[1];
			setLabel(0, "\u786e\u5b9a");
			setLabel(1, null);
            bgmState = 1006;
			cameraY2 = 1006;
			stopSong();
			currentKey = -1;
		}
	}

	private void restoreMenu() {
		// This acts once, because currentKey is reset below.
		if (currentKey == -6) {
			initialized = false;
			bgmState = logoX;
			cameraY2 = logoY;
			setLabel(0, saveName);
            setLabel(1, errorText);
			if (exiting)
				playTrack(currentSongIndex);
			currentKey = -1;
			keyPressed = 1;
		}
	}

	private void drawPauseScreen(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 300);
		g.setColor(0xffffff);
		g.drawString("已暂停", 120, 150, Graphics.TOP | Graphics.HCENTER);
	}

}
