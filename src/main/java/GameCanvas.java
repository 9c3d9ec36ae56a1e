import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;

/**
 * Most fields are static, so they are shared by every GameCanvas and outlive any one instance.
 * Only the final size fields and per-canvas state are instance fields.
 */
final class GameCanvas extends Canvas implements Runnable {
  // Key codes of the digits 7, 3, 7, 4, 4
  private static final int[] SECRET_KEY_CODES = {55, 51, 55, 52, 52};
  private int secretKeyIndex = 0;
  private boolean paused = false;
  private boolean running = true;
  /**
   * Arguments 0, 0 and 8 are the MIDP constants FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
   */
  private static Font font = Font.getFont(0, 0, 8);
  /**
   * Static initializers run in declaration order, so font must stay above this line or getHeight
   * is called on null.
   */
  private static final int fontHeight = font.getHeight();
  /**
   * Final, so every constructor must assign both dimensions exactly once.
   */
  private final int screenWidth;
  private final int screenHeight;
  private boolean dirty;
  private byte[] resourceData;
  private Main midlet;
  private String[] labels;
  private int currentStage;
  private int loadProgress;
  private int bestScore;
  private int currentSong;
  private String[] menuLabels;
  private Player musicPlayer;
  private MIDIControl midiControl;
  private String[] messageLines;
  private boolean soundEnabled;
  private int score;
  private Scene engine;
  private int[] stageValues;
  private static int frameCounter;
  private static String[] strings;
  private int cursorX;
  private int cursorY;
  private int cursorRow;
  private int cursorCol;
  private boolean loaded;
  private int scrollPos;
  private int lineCount;
  private int cachedLineCount;
  private int selectedIndex;
  private String[] cachedLines;
  private boolean fadeOut;
  private boolean canAfford;
  private int fadeLevel;
  private int menuIndex;
  /**
   * One 10240-byte (10 KiB) buffer is shared by all instances, so two reads into it at the same
   * time would overwrite each other.
   */
  private static byte[] readBuffer = new byte[10240];
  private static Random random = new Random();
  private static int dataOffset;
  private static int dataLength;
  private static String errorText;
  private static int viewX;
  private static int viewY;
  private static long lastFrameTime;
  private static int frameDelay;
  private static int tick;
  private static Image[] tileImages;
  private static Image[] spriteImages;
  private static byte[] paletteData;
  private static int tileCount;
  private static int spriteCount;
  private static int mapWidth;
  private static int mapHeight;
  private static int layerCount;
  private static boolean mapLoaded = false;
  private static byte[][] mapLayers;
  private static byte[][] collisionLayers;
  private static int cameraX;
  private static int cameraY;
  private static int cameraTargetX;
  private static int cameraTargetY;
  private static int playerX;
  private static int playerY;
  private static int playerDir;
  private static int playerFrame;
  private static int playerState;
  private static Image backgroundImage;
  private static int[] objectX;
  private static int[] objectY;
  private static int[] objectType;
  private static String[] dialogLines;
  private static int dialogIndex;
  private static int dialogTimer;
  private static int dialogX;
  private static int dialogY;
  /**
   * Public and static, so any class can read or set it without a GameCanvas reference.
   */
  public static boolean suspended;
  private int[] keyStates;
  private int keyCount;
  /**
   * Final like the screen size, so every constructor must set these too.
   */
  private final int centerX;
  private final int centerY;
  private final int statusBarHeight;
  private static int[] enemyX;
  private static int[] enemyY;
  private static short[] shapeIndices;
  private static short[][] shapeVertices;
  private static short[] polygonX;
  private static short[] polygonY;
  private static short[][] frameOffsetsX;
  private static short[][] frameOffsetsY;
  private static short[][][] animationFrames;
  private static short[][] animationTimes;
  private static short[] partX;
  private static short[] partY;
  private static short[] partImage;
  private static short[][] partRects;
  private static short[] partFlags;
  private static short[][] moduleRects;
  private static int[] moduleWidths;
  private static int[] moduleHeights;
  private static byte[][] spriteData;
  private static int[] effectX;
  private static int[] effectY;
  private static int[] effectTimer;
  private static int[] effectType;
  private static byte[][] triggerData;
  private static byte[][] scriptData;
  private static short[] textOffsets;
  private static short[] textLengths;
  private static int gameState;
  private static int nextState;
  private static int stateTimer;
  private static int level;
  private static int lives;
  private static int time;
  private static int bonus;
  private static int combo;
  private static int hudScore;
  private static int hudLives;
  private static int hudTime;
  private static int menuSelection;
  private static int menuTop;
  private static int menuCount;
  private static int pageIndex;
  private static int pageCount;
  private static int textScroll;
  private static int textSpeed;
  private static byte[] saveData;
  private static int[] highScores;
  private static int[] highLevels;
  private static int[][] levelStats;
  private static int[] itemX;
  private static int[] itemY;
  private static int[] itemType;
  private static int itemCount;
  private static int enemyCount;
  private static int effectCount;
  /**
   * Package-private, so other classes in the same package can read and set it.
   */
  boolean repaintPending;
  private Image offscreenImage;
  private int offscreenWidth;
  private int offscreenHeight;
  private String titleText;
  private String messageText;
  private int messageTimer;
  private boolean messageVisible;

}
