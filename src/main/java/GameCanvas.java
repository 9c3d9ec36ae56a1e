/*
 * Runs a turn-based, tile-grid game on a MIDP canvas. run() loads the text, packed images and data
 * resources, then makes one pass per frame: it takes the last key pressed through consumeKey,
 * advances a state machine keyed by screen and step, and asks for a repaint, while paint() draws
 * whatever view selects. Rooms are built by loadMap and populateRoom, which fill mapTiles,
 * occupants, the units records and objects through spawnUnit and addObject. The player's turn
 * (screen 20) and the enemies' turn (screen 21) take turns over that shared static state. Sprites
 * are queued into depth rows and drawn by flushDrawQueue, and progress is kept in RecordStore by
 * saveRecords and loadRecords.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The play area is a fixed 240 by 300, and paint draws a 20 px soft-key strip below it, at rows
 * 300 to 319. The class is its own Runnable: run() holds the whole frame loop and begins by
 * loading every resource. paint reads the fields that run() changes between frames.
 */
final class GameCanvas extends Canvas implements Runnable {
  //秘籍按键序列
  private static final int[] SECRET_KEY_CODES = {Canvas.KEY_NUM7, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM4, Canvas.KEY_NUM4};
  /**
   * Position in SECRET_KEY_CODES matched so far. While screen is 11, keyPressed advances it on
   * each matching key. It goes back to 0 on any other key, and also after the fifth key completes
   * the sequence, so a new attempt always starts from the first code.
   */
  private int secretKeyIndex = 0;
  /**
   * Flipped each time the full key sequence is entered on the title menu. While true, run() skips
   * the frame-time throttle, shots do not spend clip ammunition, and damage to the player in the
   * turn screens is not taken from stateVars[14]. The title view also prints strings[296] under
   * the menu strip.
   */
  private boolean cheatMode = false;
  /**
   * Set false the first time the key sequence completes, and nothing in this class sets it back to
   * true. After cheating, kills add no points to stateVars[21], and the game-over and title-return
   * updates of counters[7] and bestScore are skipped, even if cheatMode is later switched off
   * again.
   */
  private boolean scoring = true;
  private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Computed once from the shared small system font when the class loads. Every row height,
   * highlight strip, text line step and page size in paint and drawWrappedText is derived from it,
   * so a different font changes all the layout together.
   */
  private static final int fontHeight = font.getHeight();
  /**
   * Set to 240 by the constructor. The widths passed to wrapText (230, 234, 236 and 238) are sized
   * just under it, and centred text uses (screenWidth - stringWidth) / 2.
   */
  private final int screenWidth;
  /**
   * Set to 300. The rows from 300 to 319 of the 320-high screen are left for the soft-key
   * captions, which paint draws at the end of each frame with a bottom anchor at y 318.
   */
  private final int screenHeight;
  private boolean dirty;
  private byte[] resourceData;
  private Main midlet;
  /**
   * Soft-key captions. Index 0 is drawn bottom-left and index 1 bottom-right, and a null entry is
   * not drawn. They show only while eventCode is neither -1 nor -2. hideNotify saves both so that
   * resumeGame can restore them.
   */
  private String[] labels = {" ", " "};
  private int currentStage;
  private int loadProgress;
  /**
   * Highest score seen since this canvas was created, and not written to any store. It is raised
   * when leaving game over, the ending or the pause menu's quit for the title, and only while
   * scoring is true. counters[7] holds the stored best.
   */
  private int bestScore;
  /**
   * Track id last asked for through playTrack, which stores only ids 0 to 4, or set directly by
   * the turn screens. Dialogs that close without changing room call playTrack(currentSong) to
   * bring the room's music back after an interruption.
   */
  private int currentSong = -1;
  private static String[] menuLabels;
  private Player musicPlayer;
  private MIDIControl midiControl;
  private String[] messageLines;
  private boolean soundEnabled = true;
  private int score = 0x53;
  /**
   * Draws the help and about pages. run() moves scene.page between 0 and scene.lastHelpPage or
   * scene.lastAboutPage, and paint hands the Graphics to paintHelp or paintAbout for views 1004
   * and 1005.
   */
  private Scene scene;
  private int[] stageValues;
  private static int frameCounter;
  private static String[] strings;
  private int cursorX;
  private int cursorY;
  /**
   * Last key code delivered to keyPressed. consumeKey reads and clears it once per frame, so when
   * several keys arrive between two frames only the most recent one is acted on and the earlier
   * ones are dropped.
   */
  private int pendingKey;
  /**
   * Language page 0 to 4. loadTextPage reads page n as the strings from 5 + n*338 onward in
   * all.txt. The value is kept as a single int in record 1 of the LANGUAGE store and read back at
   * the start of run().
   */
  private int language;
  /**
   * The frame loop in run() keeps going while this is true.
   */
  private boolean loaded = true;
  /**
   * Index of the first wrapped line that drawWrappedText shows. Paging adds or subtracts
   * linesPerPage. Once it reaches lineCount, drawWrappedText returns without drawing, which the
   * event and story screens use to detect the last page.
   */
  private int scrollPos;
  /**
   * Count of wrapped lines of the text on screen, refreshed each time paint wraps it. run()
   * compares scrollPos + linesPerPage with it to decide whether another page follows, so the
   * decision uses the count from the previous paint.
   */
  private int lineCount;
  private int cachedLineCount;
  private int selectedIndex;
  /**
   * When non-null, drawWrappedText draws these lines instead of wrapping its text argument.
   * Callers therefore set it from wrapText of the same text and width just before drawing. A value
   * left from earlier text would be drawn in place of the new text.
   */
  private String[] cachedLines;
  private boolean fadeOut = true;
  /**
   * Set in the attack screen only when the equipped weapon's clip is short and the reserve for its
   * kind is above zero. It gates the -6 reload there, so that key does nothing when there is
   * nothing to load.
   */
  private boolean canReload;
  private int fadeLevel;
  /**
   * Selected title menu entry, 0 to 5, matching menuLabels and the cases of screen 11. The left
   * and right keys wrap it at both ends, for example right from 5 gives 0.
   */
  private static int menuIndex;
  private static byte[] readBuffer = new byte[10240];
  /**
   * One shared generator. Math.abs(random.nextInt() % n) is used throughout to get a value from 0
   * to n-1; for example, n = 4 gives a facing from 0 to 3, and n = 16 picks a column of
   * healthScales or extraHits.
   */
  private static Random random = new Random();
  private static int dataOffset;
  private static int dataLength;
  private static String savedRightLabel;
  private static int viewX;
  private static int viewY;
  /**
   * Clock time in milliseconds of the last throttled frame. run() compares
   * System.currentTimeMillis() with it before doing any work in a pass.
   */
  private static long lastFrameTime;
  /**
   * Minimum gap between frames outside cheat mode. It stays 0 until screen 15 or 16 sets it to
   * 100. Before that, loading and the title run at the pace of the 60 ms sleep alone.
   */
  private static int frameDelay;
  private static int tick;
  /**
   * The 101 terrain tiles, which are packed image slices 189 to 289. drawMapLayer indexes them
   * with the bytes of layerTiles.
   */
  private static Image[] tileImages;
  private static Image[] spriteImages;
  /**
   * Anchor bytes that loadData reads from resource o: 0x88 sprites times two bytes, an x then a y
   * pixel offset per sprite index. flushDrawQueue subtracts them from each queued position before
   * drawing.
   */
  private static byte[] spriteAnchors;
  private static int tileCount;
  private static int spriteCount;
  private static int mapWidth;
  private static int mapHeight;
  private static int layerCount;
  private static boolean mapLoaded = false;
  /**
   * Sight and attack grids, one grid of 7 rows by 5 columns per unit type 0 to 6, read at
   * [type][relY+4][relX+2] with the player's position seen from the unit. A 1 marks cells the unit
   * can attack, and other values choose a noticeChances row. For example, type 0 has a single 1,
   * at row 3, column 2, which is the cell directly in front of it.
   */
  private static short[][][] unitZones;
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
  public static boolean suspended;
  private int[] keyStates;
  private int keyCount;
  /**
   * Screen position of the playfield centre, (120, 150). The player is queued here, and the camera
   * is placed so that the player's cell projects onto this point.
   */
  private final int centerX;
  private final int centerY;
  /**
   * Set to 50 by the constructor. The status bar itself is drawn from y 252 by fixed coordinates
   * in paint.
   */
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
  private static int targetCount;
  private static int moveX;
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
  private static int objectCount;
  boolean repaintPending;
  private Image offscreenImage;
  private int offscreenWidth;
  private int offscreenHeight;
  private String titleText;
  private String messageText;
  private int messageTimer;
  private boolean messageVisible;

    private static int[] directionCodes;
    /**
     * Pairs of (dx, dy) per facing, at index facing*2 and facing*2+1: facing 0 is (0,-1), 1 is
     * (1,0), 2 is (0,1) and 3 is (-1,0). Player and unit steps, the cell in front of the player,
     * and the relocation search all move with these pairs.
     */
    private static int[] forwardSteps;
    /**
     * Reverse step for each facing, used when a unit steps backwards. For example, facing 1 gives
     * (-1, 0), the opposite of its forward step (1, 0).
     */
    private static int[] backSteps;
    /**
     * Music switch, flipped in the sound screen and in the pause settings. playTrack returns at
     * once while it is set, but first records a valid requested id in currentSong, so the right
     * room music can be restarted later.
     */
    public static boolean muted;
    /**
     * Fourteen ints stored on their own as record type 1 in store CR1. As this code uses them, 7
     * is the best score, 8 the fewest turns to finish (0 means none yet), 9 and 10 the last
     * finish's score and turns, and 11 and 12 per-episode values that feed the room variant and
     * the title highlight.
     */
    private static int[] counters;
    /**
     * Score levels for difficultyLevel, where each threshold reached adds one. A score of 250
     * passes 21 and 210 and gives level 2. A score of 8000 or more gives 5, the last row of
     * healthScales and extraHits.
     */
    private static int[] scoreThresholds;
    /**
     * Hit points restored by item ids 0 to 3. The item list in stateVars[23..27] holds these ids,
     * and the pause menu caps the result at 100.
     */
    private static short[] itemHealing;
    /**
     * Percent of weapon damage for each reach slot, one row per weapon kind (stateVars[22]). Only
     * the first 15 columns are read, matching reachX and reachY, and a 0 means the slot lies
     * outside the pattern. For kind 2, slot 4, one cell straight ahead, gives 100, and slots 9 and
     * 11, three rows ahead and one column off, give 70.
     */
    private static short[][] reachPower;
    /**
     * Five values per weapon id 0 to 16, as the attack steps read them: damage, shots per attack,
     * clip size, critical percent and kind. Weapon 2, placed first in the episode 0 list, is 13
     * damage, 2 shots, clip 17, 5 percent critical and kind 2.
     */
    private static short[] weaponStats;
    /**
     * Seven values per unit type 0 to 8: kill points, actions per turn, attack damage, attack
     * chance, base hit points, idle chance and base hit count. Type 0 is 50 points, 1 action, 6
     * damage, chance 18, 38 hit points, idle 6 and 1 hit. Types 7 and 8 have 1 hit point and
     * damage only, which is what their burst deals.
     */
    private static short[] unitStats;
    /**
     * Hit point multipliers in tenths, one 16-entry row per difficultyLevel. A spawn picks a
     * random column, so a type 0 unit with base 38 gets 38*8/10 = 30 at level 0, or 34 if the pick
     * lands on a 9.
     */
    private static short[][] healthScales;
    /**
     * Extra hits added to a type's base hit count when a unit attacks. The row is difficultyLevel
     * and the column is random, and a total of 0 is raised to 1.
     */
    private static short[][] extraHits;
    /**
     * Move choices for unit types 0 to 6: seven rows of eight choices per type, read at row*8 plus
     * a random 0..7. Values 0 to 7 select the enemy turn's actions: step forward, step back,
     * sidestep, turn toward the player's side, turn, relocate, charge and summon.
     */
    private static short[][] moveChoices;
    /**
     * Six rows of five chances out of 16 that an unaware unit notices the player. The row is the
     * unitZones value and the column is stateVars[69]/4. Row 0 is all zero, so cells with zone
     * value 0 are never noticed. Row 1, the attack area, runs from 8 to 16 as the noise rises.
     */
    private static short[] noticeChances;
    private static short[] reachX;
    private static short[] reachY;
    /**
     * Player sprite recipes, one 455-entry row per episode: 65 entries of seven values, indexed by
     * stateVars[5]. Each entry holds a back sprite with its x offset and depth offset, a body
     * sprite, and a front sprite with its x offset and depth offset. stateVars[5] is kind*4 +
     * facing (0..31), (kind+8)*4 + facing while attacking (32..63), or 64 at game over.
     */
    private static short[][] animFrames;
    /**
     * Rounds per pickup for ammunition kinds 0 to 5. Screen 50 refuses a pickup once the reserve
     * stateVars[62+kind] has reached twice this value, for example 60 rounds for kind 0.
     */
    private static short[] ammoPacks;
    /**
     * Body sprite per unit type 0 to 8, indexed by units[5] + facing. units[5] is 0 while the unit
     * is alive, so columns 0 to 3 follow its facing, and 4 after it dies, where every column shows
     * the same frame. Types 5 and 6 share one row.
     */
    private static short[][] unitFrames;
    private static int[] sinTable;
    private static int[] cosTable;
    private static int spacingX;
    private static int spacingY;
    //记录
    private static byte[] flags;
    /**
     * Enemy records: 8 records of 20 ints, record u starting at 20*u, which is why the array is
     * made with 160 slots. Fields as the loop uses them: 0 is presence (0 none, 1 shown, -1 during
     * a blink) and 1/2 are the map cell. 5 is set to 4 when a unit of type 6 or below dies, and
     * 6/7 are per-action counters. 8 is alert state (0 unaware, 1 alerted); only units with 8
     * below 2 take turns. 9 is facing 0..3, 11 is the type (a row of 7 in unitStats), 12 is
     * cleared or set to -33 on alert, and 13 is the unit's AI step. 14 is hit points, 16 is damage
     * waiting to be applied, 17 is the hit effect id and 18/19 are random hit offsets.
     */
    // 8 unit slots of 20 ints each
    private static int[] units;
    /**
     * 96 ints of player and run state, saved with record type 0. 0 player shown (negative while
     * blinking), 1/2 cell, 5 animation index, 9 facing, 14 hit points, 16 to 19 pending damage and
     * hit effect, 20 episode, 21 score, 22 weapon kind, 23 to 27 items (-1 empty) with count 28,
     * 29 to 44 weapon ids with count 45 (29 equipped), 46+id clip, 62 to 67 reserve by kind-2, 68
     * room, 69 noise 0 to 19, 70 idle countdown, 71 units placed, 80 turns.
     */
    private static int[] stateVars;
    /**
     * Eight object slots of 13 ints. Index 0 is presence, 1/2 the cell, 3/4 the projected screen
     * position, 5 the type (also its sprite index), 8 the depth, 9 a type-specific parameter, and
     * 10 the flag that, once set, stops addObject placing the object again. occupants marks the
     * object's cell with slot + 64.
     */
    private static int[][] objects;
    /**
     * Unit slot and reach slot for each target found in the attack screen, filled in parallel up
     * to targetCount. Each unit occupies one cell and there are eight unit slots, so eight entries
     * are enough.
     */
    private static int[] targetUnits;
    private static int[] targetReach;
    /**
     * 74 ints saved with record type 0: 0 to 36 are per-room timers and 37 to 73 per-room masks of
     * defeated unit slots. Leaving a room starts its timer at 250 if it is idle. Each player turn
     * counts every timer down and clears a room's mask when its timer reaches 1, so defeated units
     * stay away for that many turns.
     */
    private static int[] cooldowns;
    /**
     * Per-instance flag, true until it is cleared.
     */
    boolean stateFlag = true;

	/**
	 * Room grid [column][row], filled by loadMap. 0 is open floor. Positive values are walkable
	 * cells whose event chain starts at record value - 1. Negative values block the player, and
	 * their low seven bits, when non-zero, name the record for the action key. Alerted units step
	 * only onto cells that are exactly 0.
	 */
	private static byte[][] mapTiles;
	private static int screen;
	private static int step;
   

    private int cursorX2 = 0;

    private String languageNames[] = null;

   
    /**
     * Track files by id: 0 and 1 loop (1 while any unit is alerted, 0 otherwise), and 3 plays once
     * at game over. playTrack stores only ids 0 to 4 in currentSong.
     */
    private String songFiles[] = new String[] {
        "/bgm_a_1.mid", "/bgm_a_2.mid", "/bgm_clear_all.mid", 
        "/bgm_gameover1.mid", "/bgm_gameover2.mid"
    };
    /**
     * Lines per page, set by drawWrappedText as its height divided by fontHeight. run() pages with
     * it, so it holds the value from the most recent text drawn.
     */
    private int linesPerPage;
    private int textPadding = 3;

    private static int stageX, stageY;
    /**
     * Cell occupancy byte. 0 is empty and 1 is the player. 0x20|u marks enemy unit u (top bits 1).
     * Top bits 2 mark an object whose low 5 bits are its slot in objects. Tests use value >> 5: 1
     * means unit, 2 means object, and "<= 1 and not 0" means player or unit.
     */
    private static byte occupants[][];
    /**
     * Size of the room read from the map header. mapTiles and occupants are both created with
     * these dimensions.
     */
    private static int mapColumns, mapRows;
    /**
     * Screen offset of cell (0, 0), read from the map header. A cell (x, y) projects to originX +
     * 12x - 12y and originY + 6x + 6y. Units, objects and queued scripts all use this projection.
     */
    private static int originX, originY;

    /**
     * Picture of the equipped or highlighted weapon, from loadBanner. The status bar and the
     * weapon list draw it.
     */
    private static Image bannerImage;


    private int[] buffer2 = new int[9];
    private int highlightY = 0;

    private final int maxWidth = 120;
    private final int maxHeight = 150;
    private final int maxLength = 50;
    private Image addImage = null;
    /**
     * Track id last started by playTrack. resumeGame restarts it after a suspend when resumeMusic
     * is set.
     */
    private int currentSongIndex;
    /**
     * Set by stopSong only when a playing song was stopped while screen is 1006, the suspend
     * screen. resumeGame checks it to decide whether to restart the music.
     */
    private boolean resumeMusic = false;
    /**
     * Packed image bytes read from resource img, starting at imageOffsets[0]. sliceImage decodes
     * each image from its own sub-range of this buffer.
     */
    private byte[] dataBuffer;

    /**
     * Drawing mode shared by run and paint. -1 hides the soft-key strip, 10 swaps the player
     * sprites for walking frames during a move, 1002 swaps them for hit frames during an enemy
     * attack, and 0 is normal. Sprites 45 to 56 are skipped while it is 10 or 1002.
     */
    private static int eventCode;

    /**
     * Scratch list of scene or document numbers that the pause menu collects, with the list length
     * kept in attackTimer. It is not saved.
     */
    private static byte[] buffer = new byte[10240];
    private static int frame;
    /**
     * Key code consumed for this frame. The loop tests number keys together with negative codes,
     * for example -1 with KEY_NUM2 and -5 with KEY_NUM5, and uses -6 and -7 alone for the two
     * command keys.
     */
    private static int currentKey;
    private static String currentText;
    /**
     * When 1, paint draws the status bar under the playfield: hit points, noise gauge, weapon
     * picture and ammo count. 0 hides it during full-screen texts and lists.
     */
    private static int hudEnabled;
    /**
     * When set, the playfield case of paint draws nothing for one frame and clears the flag. The
     * turn logic sets it on idle frames and right before the enemy turn.
     */
    private static boolean skipFrame = false;
    private static int moveY;
    private static int targetIndex;

    /**
     * Set to 1 to make the waiting paint states draw again. paint clears it at the end of every
     * call, so a request covers exactly one paint.
     */
    private static int redraw;
    private static int selectedRow;
    /**
     * Track the game means to play: 0 calm, 1 alert, -1 none. The room build and the enemy turn
     * compare hasActiveUnit with it and call playTrack only when the two differ.
     */
    private static int trackInPlay;
    /**
     * Event chains from resource c, one byte row per room and episode at index room + 37*episode.
     * Each record is 8 bytes: +0 a flag that skips the record once set, +1 the next record plus
     * one (0 ends the chain), +2 the type, run as step type*10 in screen 40, and +3 to +7 fields
     * that depend on the type.
     */
    private static byte[][] eventRecords;
    /**
     * Depth-ordered sprite queue: 50 rows of 30 shorts, each row holding up to ten (sprite, x, y)
     * triples. flushDrawQueue draws row 0 first, so sprites in higher rows appear on top.
     */
    private static short[] drawQueue;
    private static short[] drawQueueSizes;
    /**
     * Reused scratch value: the new facing during the player's move, and the target column for a
     * unit's move, with nextY holding the row.
     */
    private static int levelIndex;
    private static int nextY;
    /**
     * Paint state. paint switches on it, and several draw states advance it to a waiting state, so
     * the frame is painted once and left until redraw or run() moves it back.
     */
    private static int view;
    /**
     * Page shown by view 80: 0 main list, 10 weapons, 20 items, 30 ammunition, 40 and 41 scenes,
     * 50 to 52 documents, 60 sound, 61 help text.
     */
    private static int pausePage;
    private static int selectedLine;
    private static int cursor;
    /**
     * Scratch value. In the attack screen it is the missing ammunition, in the enemy logic the
     * unitZones value, and in the pause lists the scroll offset. For dialog views it is the
     * strings index of the choice row pair, where 0 means none.
     */
    private static int amount;
    private static int pauseTimer2;
    /**
     * 1 when any present unit is alerted, recomputed by the room build and the enemy turn. The
     * new-game screens also reuse it for the chosen row.
     */
    private static int hasActiveUnit;
    /**
     * Frame countdown for short pauses and blinks in the turn screens. paint's game-over view also
     * adds one per frame to widen its closing bars.
     */
    private static int fadeCounter;
    /**
     * Reused counter: shots left in an attack, hits left in an enemy attack, chain hits still to
     * apply, blink frames, the strings index of story text, or the length of a pause list.
     */
    private static int attackTimer;
    /**
     * Marker mode for drawMarkers: 1 shows the move arrows, 2 the reach pattern with one target,
     * and 10 the pattern with every target. Other values draw no markers.
     */
    private static int animFrame;
    /**
     * Set to 1 while screen 15 rebuilds a saved room. spawnUnit and spawnEnemy return at once
     * while it is set, so the restored unit records are not overwritten.
     */
    private static int restoring;
    /**
     * Lowest difficultyLevel. Game over and initGame reset difficultyLevel to it, and score-based
     * raises never go below it.
     */
    private static int baseDifficulty;
    /**
     * Row 0 to 5 into healthScales and extraHits. Below 2 it halves kill points, and it also
     * raises every noise change and shortens the idle roll of alerted units. It is recomputed from
     * the score after each kill.
     */
    private static int difficultyLevel;
    private static int currentNode;
    private static int activeUnit;
    private static int choice;
    /**
     * 172 images. Most are slices of the packed file; 126 and 131 are separate PNG files, and so
     * are 37 to 39, whose names carry a leading 0.
     */
    private static Image[] sprites;
    /**
     * While 0, the status bar shows the weapon picture and, for kinds 2 and up, the clip count.
     */
    private static int difficulty2;
    /**
     * Index into the status bar's pulse heights, advanced on every paint that draws hit points.
     */
    private static int pulseStep;
    private static int pauseTimer;
    private static int blinkCounter;

   /**
    * Tile layers from resource b, two per room at room*2 and room*2+1. Each is a row-major byte
    * array in which a negative value is empty.
    */
   private static byte     layerTiles[][];
   /**
    * Width and height in tiles per layer, plus a pixel origin that drawMapLayer subtracts from the
    * camera.
    */
   private static int      layerWidths[];
   private static int      layerHeights[];
   private static int      layerOriginX[];
   private static int      layerOriginY[];

   /**
    * Per-room sprite lists from resource p, three per room. room*3 is drawn under the queued
    * sprites, room*3+1 over them, and room*3+2 is queued by cell so it sorts with units. Each
    * entry is three shorts: x, y and sprite index.
    */
   private static byte     drawScripts[][];
	/**
	 * 290 offsets into the img stream. Entry 289 is fixed as the end, so slice n spans offsets n
	 * to n+1.
	 */
	private int[] imageOffsets;

	/**
	 * Screen, view and labels saved by hideNotify and put back by resumeGame.
	 */
	private int savedScreen;

	private int savedView;

	private String savedLeftLabel;

/**
 * Game canvas that also implements Runnable. Every table below is static, so it is built once when
 * the class loads and all instances share it; only the stateFlag flag belongs to each instance.
 */

    // Static lookup tables; unset entries stay 0
    static {
        int[] iArr = new int[9];
        iArr[0] = 1;
        iArr[1] = 1;
        iArr[4] = 3;
        iArr[5] = 3;
        iArr[6] = 2;
        iArr[7] = 2;
        iArr[8] = -1;
        directionCodes = iArr;
        // forwardSteps and backSteps each have eight entries, and backSteps[i] is always the negative of
        // forwardSteps[i]. Indices 0, 3, 4 and 7 are 0 in both arrays.
        iArr = new int[8];
        iArr[1] = -1;
        iArr[2] = 1;
        iArr[5] = 1;
        iArr[6] = -1;
        forwardSteps = iArr;
        iArr = new int[8];
        iArr[1] = 1;
        iArr[2] = -1;
        iArr[5] = -1;
        iArr[6] = 1;
        backSteps = iArr;
        // Six title entries, matching the menuIndex cases 0 to 5 in screen 11. Screen 10 replaces
        // entry 0 with strings[310] or strings[311], depending on whether a save exists.
        menuLabels = new String[]{"\u5f00\u59cb", "\u7ee7\u7eed", "\u66f4\u591a\u6e38\u620f", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u5173\u4e8e"};
        menuIndex = 0;
        muted = false;
        counters = new int[14];
        // Example: a score of 2500 reaches 21, 210 and 2000 but not 4000, so the loop in attack
        // step 33 counts 3 levels.
        scoreThresholds = new int[]{21, 210, 2000, 4000, 8000};
        itemHealing = new short[]{15, 25, 50, 100};
        // Rows follow the weapon kind. Rows 0 and 1 reach only the two side cells and the three
        // front cells, rows 2 to 5 reach up to three rows ahead, and rows 6 and 7 reach four rows,
        // as their non-zero columns show.
        short[][] table = new short[8][];
        short[] sArr = new short[18];
        sArr[0] = 100;
        sArr[2] = 100;
        sArr[3] = 100;
        sArr[4] = 100;
        sArr[5] = 100;
        table[0] = sArr;
        sArr = new short[18];
        sArr[0] = 100;
        sArr[2] = 100;
        sArr[3] = 100;
        sArr[4] = 100;
        sArr[5] = 100;
        table[1] = sArr;
        sArr = new short[18];
        sArr[3] = 90;
        sArr[4] = 100;
        sArr[5] = 90;
        sArr[6] = 85;
        sArr[7] = 95;
        sArr[8] = 85;
        sArr[9] = 70;
        sArr[10] = 80;
        sArr[11] = 70;
        table[2] = sArr;
        sArr = new short[18];
        sArr[3] = 90;
        sArr[4] = 100;
        sArr[5] = 90;
        sArr[6] = 80;
        sArr[7] = 100;
        sArr[8] = 80;
        sArr[9] = 70;
        sArr[10] = 90;
        sArr[11] = 70;
        table[3] = sArr;
        sArr = new short[18];
        sArr[3] = 95;
        sArr[4] = 100;
        sArr[5] = 95;
        sArr[6] = 90;
        sArr[7] = 95;
        sArr[8] = 90;
        sArr[9] = 60;
        sArr[10] = 70;
        sArr[11] = 60;
        table[4] = sArr;
        sArr = new short[18];
        sArr[0] = 90;
        sArr[2] = 90;
        sArr[3] = 100;
        sArr[4] = 100;
        sArr[5] = 100;
        sArr[6] = 95;
        sArr[7] = 100;
        sArr[8] = 95;
        sArr[9] = 60;
        sArr[10] = 70;
        sArr[11] = 60;
        table[5] = sArr;
        sArr = new short[18];
        sArr[3] = 95;
        sArr[4] = 100;
        sArr[5] = 95;
        sArr[6] = 95;
        sArr[7] = 100;
        sArr[8] = 95;
        sArr[9] = 95;
        sArr[10] = 100;
        sArr[11] = 95;
        sArr[12] = 85;
        sArr[13] = 95;
        sArr[14] = 85;
        table[6] = sArr;
        sArr = new short[18];
        sArr[3] = 100;
        sArr[4] = 100;
        sArr[5] = 100;
        sArr[6] = 100;
        sArr[7] = 100;
        sArr[8] = 100;
        sArr[9] = 100;
        sArr[10] = 100;
        sArr[11] = 100;
        sArr[12] = 100;
        sArr[13] = 100;
        sArr[14] = 100;
        table[7] = sArr;
        reachPower = table;
        // Weapon 12, for example, is 150 damage, 1 shot, clip 1, 0 percent critical and kind 7,
        // the splash kind handled at attack step 16. Weapon 0 has a clip of 0 and kind 1, so it
        // neither spends nor reloads ammunition.
        sArr = new short[85];
        sArr[0] = 12;
        sArr[1] = 2;
        sArr[3] = 35;
        sArr[4] = 1;
        sArr[5] = 12;
        sArr[6] = 3;
        sArr[7] = 13;
        sArr[8] = 8;
        sArr[9] = 2;
        sArr[10] = 13;
        sArr[11] = 2;
        sArr[12] = 17;
        sArr[13] = 5;
        sArr[14] = 2;
        sArr[15] = 14;
        sArr[16] = 2;
        sArr[17] = 15;
        sArr[18] = 10;
        sArr[19] = 2;
        sArr[20] = 18;
        sArr[21] = 2;
        sArr[22] = 8;
        sArr[23] = 33;
        sArr[24] = 2;
        sArr[25] = 24;
        sArr[26] = 2;
        sArr[27] = 15;
        sArr[28] = 2;
        sArr[29] = 2;
        sArr[30] = 60;
        sArr[31] = 1;
        sArr[32] = 6;
        sArr[33] = 10;
        sArr[34] = 4;
        sArr[35] = 50;
        sArr[36] = 1;
        sArr[37] = 7;
        sArr[38] = 2;
        sArr[39] = 5;
        sArr[40] = 12;
        sArr[41] = 3;
        sArr[42] = 30;
        sArr[43] = 2;
        sArr[44] = 6;
        sArr[45] = 12;
        sArr[46] = 4;
        sArr[47] = 20;
        sArr[48] = 8;
        sArr[49] = 6;
        sArr[50] = 15;
        sArr[51] = 3;
        sArr[52] = 35;
        sArr[53] = 2;
        sArr[54] = 6;
        sArr[55] = 10;
        sArr[56] = 8;
        sArr[57] = 100;
        sArr[58] = 4;
        sArr[59] = 6;
        sArr[60] = 150;
        sArr[61] = 1;
        sArr[62] = 1;
        sArr[64] = 7;
        sArr[65] = 80;
        sArr[66] = 1;
        sArr[67] = 6;
        sArr[68] = 4;
        sArr[69] = 3;
        sArr[70] = 50;
        sArr[71] = 2;
        sArr[72] = 7;
        sArr[73] = 4;
        sArr[74] = 3;
        sArr[75] = 100;
        sArr[76] = 1;
        sArr[77] = 6;
        sArr[78] = 8;
        sArr[79] = 3;
        sArr[80] = 45;
        sArr[81] = 1;
        sArr[82] = 4;
        sArr[84] = 8;
        weaponStats = sArr;
        // Type 6 (entries 42 to 48), for example, is 1800 points, 1 action, 18 damage, attack
        // chance 28, 576 hit points, idle 2 and 1 hit.
        sArr = new short[63];
        sArr[0] = 50;
        sArr[1] = 1;
        sArr[2] = 6;
        sArr[3] = 18;
        sArr[4] = 38;
        sArr[5] = 6;
        sArr[6] = 1;
        sArr[7] = 80;
        sArr[8] = 1;
        sArr[9] = 2;
        sArr[10] = 22;
        sArr[11] = 72;
        sArr[12] = 3;
        sArr[13] = 2;
        sArr[14] = 60;
        sArr[15] = 2;
        sArr[16] = 6;
        sArr[17] = 18;
        sArr[18] = 48;
        sArr[19] = 2;
        sArr[20] = 1;
        sArr[21] = 100;
        sArr[22] = 1;
        sArr[23] = 2;
        sArr[24] = 22;
        sArr[25] = 88;
        sArr[26] = 3;
        sArr[27] = 3;
        sArr[28] = 200;
        sArr[29] = 2;
        sArr[30] = 4;
        sArr[31] = 22;
        sArr[32] = 134;
        sArr[33] = 2;
        sArr[34] = 2;
        sArr[35] = 1000;
        sArr[36] = 1;
        sArr[37] = 5;
        sArr[38] = 24;
        sArr[39] = 496;
        sArr[40] = 3;
        sArr[41] = 3;
        sArr[42] = 1800;
        sArr[43] = 1;
        sArr[44] = 18;
        sArr[45] = 28;
        sArr[46] = 576;
        sArr[47] = 2;
        sArr[48] = 1;
        sArr[51] = 12;
        sArr[53] = 1;
        sArr[58] = 8;
        sArr[60] = 1;
        unitStats = sArr;
        // Rows grow with difficultyLevel, and every value lies between 8 and 13 tenths. A spawned
        // unit therefore gets 80 to 130 percent of its base hit points, rounded down.
        healthScales = new short[][]{{8, 8, 8, 8, 8, 8, 9, 9, 9, 9, 10, 10, 10, 10, 10, 11}, {8, 8, 8, 8, 9, 9, 9, 9, 10, 10, 10, 10, 10, 10, 11, 11}, {8, 8, 8, 9, 9, 9, 10, 10, 10, 10, 10, 10, 11, 11, 11, 13}, {8, 8, 9, 9, 9, 10, 10, 10, 10, 10, 10, 11, 11, 11, 13, 13}, {8, 9, 9, 9, 10, 10, 10, 10, 10, 10, 11, 11, 11, 13, 13, 13}, {9, 9, 10, 10, 10, 10, 10, 10, 11, 11, 11, 11, 13, 13, 13, 13}};
        // Same 6 by 16 shape as healthScales. Every row is non-decreasing and stays within -1 to 2.
        // The count of leading -1 entries shrinks row by row: 9, 8, 6, 5, 4, 3.
        table = new short[6][];
        table[0] = new short[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 1};
        table[1] = new short[]{-1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 1, 1};
        table[2] = new short[]{-1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1};
        table[3] = new short[]{-1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2};
        table[4] = new short[]{-1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 2};
        table[5] = new short[]{-1, -1, -1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2};
        extraHits = table;
        // For each unit type, seven rows from four cells ahead (row 0) to two behind (row 6) and
        // five columns from two cells to one side to two to the other, as seen from the unit.
        short[][][] layouts = new short[7][][];
        table = new short[7][];
        sArr = new short[5];
        sArr[1] = 5;
        sArr[2] = 5;
        sArr[3] = 5;
        table[0] = sArr;
        table[1] = new short[]{5, 4, 3, 4, 5};
        table[2] = new short[]{5, 4, 3, 4, 5};
        table[3] = new short[]{5, 2, 1, 2, 5};
        table[4] = new short[]{5, 2, 0, 2, 5};
        table[5] = new short[]{5, 4, 4, 4, 5};
        sArr = new short[5];
        sArr[1] = 5;
        sArr[2] = 5;
        sArr[3] = 5;
        table[6] = sArr;
        layouts[0] = table;
        table = new short[7][];
        sArr = new short[5];
        sArr[1] = 5;
        sArr[2] = 5;
        sArr[3] = 5;
        table[0] = sArr;
        table[1] = new short[]{5, 4, 3, 4, 5};
        table[2] = new short[]{5, 2, 2, 2, 5};
        table[3] = new short[]{5, 1, 1, 1, 5};
        table[4] = new short[]{5, 2, 0, 2, 5};
        table[5] = new short[]{5, 4, 4, 4, 5};
        sArr = new short[5];
        sArr[1] = 5;
        sArr[2] = 5;
        sArr[3] = 5;
        table[6] = sArr;
        layouts[1] = table;
        table = new short[7][];
        sArr = new short[5];
        sArr[1] = 4;
        sArr[2] = 4;
        sArr[3] = 4;
        table[0] = sArr;
        table[1] = new short[]{3, 3, 3, 3, 3};
        table[2] = new short[]{3, 2, 2, 2, 3};
        table[3] = new short[]{3, 2, 1, 2, 3};
        table[4] = new short[]{3, 2, 0, 3, 3};
        table[5] = new short[]{3, 2, 2, 2, 3};
        sArr = new short[5];
        sArr[1] = 4;
        sArr[2] = 4;
        sArr[3] = 4;
        table[6] = sArr;
        layouts[2] = table;
        table = new short[7][];
        sArr = new short[5];
        sArr[1] = 1;
        sArr[2] = 1;
        sArr[3] = 1;
        table[0] = sArr;
        table[1] = new short[]{3, 1, 1, 1, 3};
        table[2] = new short[]{3, 1, 1, 1, 3};
        table[3] = new short[]{3, 1, 1, 1, 3};
        table[4] = new short[]{3, 2, 0, 2, 3};
        table[5] = new short[]{3, 2, 2, 2, 3};
        sArr = new short[5];
        sArr[1] = 3;
        sArr[2] = 3;
        sArr[3] = 3;
        table[6] = sArr;
        layouts[3] = table;
        table = new short[7][];
        sArr = new short[5];
        sArr[1] = 3;
        sArr[2] = 3;
        sArr[3] = 3;
        table[0] = sArr;
        table[1] = new short[]{3, 2, 2, 2, 3};
        table[2] = new short[]{3, 2, 2, 2, 3};
        table[3] = new short[]{3, 1, 1, 1, 3};
        table[4] = new short[]{3, 1, 0, 1, 3};
        table[5] = new short[]{3, 2, 2, 2, 3};
        sArr = new short[5];
        sArr[1] = 3;
        sArr[2] = 3;
        sArr[3] = 3;
        table[6] = sArr;
        layouts[4] = table;
        table = new short[7][];
        sArr = new short[5];
        sArr[1] = 3;
        sArr[2] = 3;
        sArr[3] = 3;
        table[0] = sArr;
        table[1] = new short[]{3, 2, 2, 2, 3};
        table[2] = new short[]{2, 2, 2, 2, 2};
        table[3] = new short[]{2, 1, 1, 1, 2};
        table[4] = new short[]{2, 1, 0, 1, 2};
        table[5] = new short[]{3, 2, 1, 2, 3};
        sArr = new short[5];
        sArr[1] = 3;
        sArr[2] = 3;
        sArr[3] = 3;
        table[6] = sArr;
        layouts[5] = table;
        table = new short[7][];
        sArr = new short[5];
        sArr[1] = 2;
        sArr[2] = 2;
        sArr[3] = 2;
        table[0] = sArr;
        table[1] = new short[]{3, 2, 2, 2, 3};
        table[2] = new short[]{3, 2, 2, 2, 3};
        table[3] = new short[]{3, 1, 1, 1, 3};
        table[4] = new short[]{3, 2, 0, 2, 3};
        table[5] = new short[]{5, 4, 4, 4, 5};
        sArr = new short[5];
        sArr[1] = 5;
        sArr[2] = 5;
        sArr[3] = 5;
        table[6] = sArr;
        layouts[6] = table;
        unitZones = layouts;
        // For type 0, rows 0 and 3 (player straight ahead) always pick 0, stepping forward, while
        // row 6 (player level or behind) always picks 4, turning.
        table = new short[7][];
        sArr = new short[56];
        sArr[12] = 2;
        sArr[13] = 2;
        sArr[14] = 2;
        sArr[15] = 2;
        sArr[20] = 3;
        sArr[21] = 3;
        sArr[22] = 3;
        sArr[23] = 3;
        sArr[34] = 2;
        sArr[35] = 2;
        sArr[36] = 2;
        sArr[37] = 2;
        sArr[38] = 2;
        sArr[39] = 2;
        sArr[44] = 3;
        sArr[45] = 3;
        sArr[46] = 3;
        sArr[47] = 3;
        sArr[48] = 4;
        sArr[49] = 4;
        sArr[50] = 4;
        sArr[51] = 4;
        sArr[52] = 4;
        sArr[53] = 4;
        sArr[54] = 4;
        sArr[55] = 4;
        table[0] = sArr;
        sArr = new short[56];
        sArr[12] = 2;
        sArr[13] = 2;
        sArr[14] = 2;
        sArr[15] = 2;
        sArr[21] = 3;
        sArr[22] = 3;
        sArr[23] = 3;
        sArr[37] = 1;
        sArr[38] = 2;
        sArr[39] = 2;
        sArr[44] = 3;
        sArr[45] = 3;
        sArr[46] = 3;
        sArr[47] = 3;
        sArr[48] = 4;
        sArr[49] = 4;
        sArr[50] = 4;
        sArr[51] = 4;
        sArr[52] = 4;
        sArr[53] = 4;
        sArr[54] = 4;
        sArr[55] = 4;
        table[1] = sArr;
        sArr = new short[56];
        sArr[13] = 2;
        sArr[14] = 2;
        sArr[15] = 2;
        sArr[19] = 3;
        sArr[20] = 3;
        sArr[21] = 3;
        sArr[22] = 3;
        sArr[23] = 3;
        sArr[38] = 2;
        sArr[39] = 2;
        sArr[43] = 3;
        sArr[44] = 3;
        sArr[45] = 3;
        sArr[46] = 3;
        sArr[47] = 3;
        sArr[48] = 4;
        sArr[49] = 4;
        sArr[50] = 4;
        sArr[51] = 4;
        sArr[52] = 4;
        sArr[53] = 4;
        sArr[54] = 4;
        sArr[55] = 4;
        table[2] = sArr;
        sArr = new short[56];
        sArr[14] = 2;
        sArr[15] = 2;
        sArr[19] = 3;
        sArr[20] = 3;
        sArr[21] = 3;
        sArr[22] = 3;
        sArr[23] = 3;
        sArr[26] = 1;
        sArr[27] = 1;
        sArr[28] = 1;
        sArr[29] = 1;
        sArr[30] = 1;
        sArr[31] = 1;
        sArr[34] = 1;
        sArr[35] = 1;
        sArr[36] = 1;
        sArr[37] = 1;
        sArr[38] = 2;
        sArr[39] = 2;
        sArr[42] = 3;
        sArr[43] = 3;
        sArr[44] = 3;
        sArr[45] = 3;
        sArr[46] = 3;
        sArr[47] = 3;
        sArr[48] = 4;
        sArr[49] = 4;
        sArr[50] = 4;
        sArr[51] = 4;
        sArr[52] = 4;
        sArr[53] = 4;
        sArr[54] = 4;
        sArr[55] = 4;
        table[3] = sArr;
        sArr = new short[56];
        sArr[7] = 5;
        sArr[14] = 2;
        sArr[15] = 5;
        sArr[20] = 3;
        sArr[21] = 3;
        sArr[22] = 3;
        sArr[23] = 5;
        sArr[30] = 5;
        sArr[31] = 5;
        sArr[36] = 2;
        sArr[37] = 2;
        sArr[38] = 2;
        sArr[39] = 5;
        sArr[44] = 3;
        sArr[45] = 3;
        sArr[46] = 3;
        sArr[47] = 5;
        sArr[48] = 4;
        sArr[49] = 4;
        sArr[50] = 4;
        sArr[51] = 4;
        sArr[52] = 4;
        sArr[53] = 4;
        sArr[54] = 4;
        sArr[55] = 5;
        table[4] = sArr;
        sArr = new short[56];
        sArr[6] = 7;
        sArr[7] = 7;
        sArr[12] = 2;
        sArr[13] = 2;
        sArr[14] = 2;
        sArr[15] = 7;
        sArr[20] = 3;
        sArr[21] = 3;
        sArr[22] = 3;
        sArr[23] = 7;
        sArr[28] = 7;
        sArr[29] = 7;
        sArr[30] = 7;
        sArr[31] = 7;
        sArr[36] = 2;
        sArr[37] = 2;
        sArr[38] = 7;
        sArr[39] = 7;
        sArr[44] = 3;
        sArr[45] = 3;
        sArr[46] = 7;
        sArr[47] = 7;
        sArr[48] = 4;
        sArr[49] = 4;
        sArr[50] = 4;
        sArr[51] = 4;
        sArr[52] = 4;
        sArr[53] = 7;
        sArr[54] = 7;
        sArr[55] = 7;
        table[5] = sArr;
        sArr = new short[56];
        sArr[13] = 2;
        sArr[14] = 2;
        sArr[15] = 2;
        sArr[19] = 3;
        sArr[20] = 3;
        sArr[21] = 3;
        sArr[22] = 3;
        sArr[23] = 3;
        sArr[29] = 6;
        sArr[30] = 6;
        sArr[31] = 6;
        sArr[35] = 2;
        sArr[36] = 2;
        sArr[37] = 2;
        sArr[38] = 6;
        sArr[39] = 6;
        sArr[42] = 3;
        sArr[43] = 3;
        sArr[44] = 3;
        sArr[45] = 3;
        sArr[46] = 3;
        sArr[47] = 3;
        sArr[48] = 4;
        sArr[49] = 4;
        sArr[50] = 4;
        sArr[51] = 4;
        sArr[52] = 4;
        sArr[53] = 4;
        sArr[54] = 4;
        sArr[55] = 4;
        table[6] = sArr;
        moveChoices = table;
        // Column 0 shows how the rows fall as the zone value grows: 0, 8, 6, 2, 1 and 0 for rows 0
        // to 5.
        sArr = new short[30];
        sArr[5] = 8;
        sArr[6] = 10;
        sArr[7] = 12;
        sArr[8] = 14;
        sArr[9] = 16;
        sArr[10] = 6;
        sArr[11] = 8;
        sArr[12] = 10;
        sArr[13] = 12;
        sArr[14] = 14;
        sArr[15] = 2;
        sArr[16] = 6;
        sArr[17] = 8;
        sArr[18] = 10;
        sArr[19] = 12;
        sArr[20] = 1;
        sArr[21] = 2;
        sArr[22] = 4;
        sArr[23] = 6;
        sArr[24] = 8;
        sArr[26] = 1;
        sArr[27] = 2;
        sArr[28] = 4;
        sArr[29] = 6;
        noticeChances = sArr;
        // Used with reachY at the same index i, the column shift is (i % 3) - 1. The pattern
        // -1, 0, 1 repeats five times, so index 7 gives column 0 and index 14 gives column 1.
        sArr = new short[15];
        sArr[0] = -1;
        sArr[2] = 1;
        sArr[3] = -1;
        sArr[5] = 1;
        sArr[6] = -1;
        sArr[8] = 1;
        sArr[9] = -1;
        sArr[11] = 1;
        sArr[12] = -1;
        sArr[14] = 1;
        reachX = sArr;
        // Row shift is -(i / 3): three zeros, then three each of -1 to -4. Index 7 gives row -2
        // and index 14 gives row -4. This array and reachX must keep the same length of 15
        // and the same order.
        sArr = new short[15];
        sArr[3] = -1;
        sArr[4] = -1;
        sArr[5] = -1;
        sArr[6] = -2;
        sArr[7] = -2;
        sArr[8] = -2;
        sArr[9] = -3;
        sArr[10] = -3;
        sArr[11] = -3;
        sArr[12] = -4;
        sArr[13] = -4;
        sArr[14] = -4;
        reachY = sArr;
        table = new short[2][];
        // Both animFrames rows are separate 455-entry arrays filled with identical values, so
        // a change to one must be repeated in the other to keep them equal. Non-zero values recur
        // at a stride of seven; for example, indices 3, 10, 17 and 24 hold 11, 12, 13 and 14.
        sArr = new short[455];
        sArr[3] = 11;
        sArr[10] = 12;
        sArr[17] = 13;
        sArr[24] = 14;
        sArr[28] = 45;
        sArr[29] = 7;
        sArr[30] = 17;
        sArr[31] = 11;
        sArr[38] = 12;
        sArr[39] = 45;
        sArr[40] = 1;
        sArr[41] = 16;
        sArr[45] = 13;
        sArr[46] = 46;
        sArr[47] = -12;
        sArr[48] = 14;
        sArr[52] = 14;
        sArr[56] = 47;
        sArr[57] = 8;
        sArr[58] = 16;
        sArr[59] = 11;
        sArr[66] = 12;
        sArr[67] = 47;
        sArr[68] = 2;
        sArr[69] = 16;
        sArr[73] = 13;
        sArr[74] = 48;
        sArr[75] = -8;
        sArr[76] = 14;
        sArr[80] = 14;
        sArr[84] = 47;
        sArr[85] = 8;
        sArr[86] = 16;
        sArr[87] = 11;
        sArr[94] = 12;
        sArr[95] = 47;
        sArr[96] = 2;
        sArr[97] = 16;
        sArr[101] = 13;
        sArr[102] = 48;
        sArr[103] = -8;
        sArr[104] = 14;
        sArr[108] = 14;
        sArr[112] = 47;
        sArr[113] = 8;
        sArr[114] = 16;
        sArr[115] = 11;
        sArr[122] = 12;
        sArr[123] = 47;
        sArr[124] = 2;
        sArr[125] = 16;
        sArr[129] = 13;
        sArr[130] = 48;
        sArr[131] = -8;
        sArr[132] = 14;
        sArr[136] = 14;
        sArr[143] = 19;
        sArr[144] = 49;
        sArr[145] = 6;
        sArr[146] = 30;
        sArr[150] = 20;
        sArr[151] = 50;
        sArr[152] = -3;
        sArr[153] = 24;
        sArr[154] = 51;
        sArr[155] = -16;
        sArr[156] = 23;
        sArr[157] = 21;
        sArr[161] = 52;
        sArr[162] = -13;
        sArr[163] = 32;
        sArr[164] = 22;
        sArr[171] = 19;
        sArr[172] = 53;
        sArr[173] = 3;
        sArr[174] = 29;
        sArr[178] = 20;
        sArr[179] = 54;
        sArr[180] = -7;
        sArr[181] = 26;
        sArr[182] = 55;
        sArr[183] = -16;
        sArr[184] = 27;
        sArr[185] = 21;
        sArr[189] = 56;
        sArr[190] = -12;
        sArr[191] = 32;
        sArr[192] = 22;
        sArr[199] = 19;
        sArr[200] = 49;
        sArr[201] = 6;
        sArr[202] = 30;
        sArr[206] = 20;
        sArr[207] = 50;
        sArr[208] = -3;
        sArr[209] = 24;
        sArr[210] = 51;
        sArr[211] = -16;
        sArr[212] = 23;
        sArr[213] = 21;
        sArr[217] = 52;
        sArr[218] = -13;
        sArr[219] = 32;
        sArr[220] = 22;
        sArr[227] = 11;
        sArr[234] = 12;
        sArr[241] = 13;
        sArr[248] = 14;
        sArr[252] = 45;
        sArr[253] = 7;
        sArr[254] = 17;
        sArr[255] = 11;
        sArr[262] = 12;
        sArr[263] = 45;
        sArr[264] = 1;
        sArr[265] = 16;
        sArr[269] = 13;
        sArr[270] = 46;
        sArr[271] = -12;
        sArr[272] = 14;
        sArr[276] = 14;
        sArr[283] = 15;
        sArr[290] = 16;
        sArr[297] = 17;
        sArr[304] = 18;
        sArr[311] = 15;
        sArr[318] = 16;
        sArr[325] = 17;
        sArr[332] = 18;
        sArr[339] = 15;
        sArr[346] = 16;
        sArr[353] = 17;
        sArr[360] = 18;
        sArr[367] = 19;
        sArr[368] = 49;
        sArr[369] = 6;
        sArr[370] = 30;
        sArr[374] = 20;
        sArr[375] = 50;
        sArr[376] = -3;
        sArr[377] = 24;
        sArr[378] = 51;
        sArr[379] = -16;
        sArr[380] = 23;
        sArr[381] = 21;
        sArr[385] = 52;
        sArr[386] = -13;
        sArr[387] = 32;
        sArr[388] = 22;
        sArr[395] = 19;
        sArr[396] = 53;
        sArr[397] = 3;
        sArr[398] = 29;
        sArr[402] = 20;
        sArr[403] = 54;
        sArr[404] = -7;
        sArr[405] = 26;
        sArr[406] = 55;
        sArr[407] = -16;
        sArr[408] = 27;
        sArr[409] = 21;
        sArr[413] = 56;
        sArr[414] = -12;
        sArr[415] = 32;
        sArr[416] = 22;
        sArr[423] = 19;
        sArr[424] = 49;
        sArr[425] = 6;
        sArr[426] = 30;
        sArr[430] = 20;
        sArr[431] = 50;
        sArr[432] = -3;
        sArr[433] = 24;
        sArr[434] = 51;
        sArr[435] = -16;
        sArr[436] = 23;
        sArr[437] = 21;
        sArr[441] = 52;
        sArr[442] = -13;
        sArr[443] = 32;
        sArr[444] = 22;
        sArr[451] = 24;
        table[0] = sArr;
        sArr = new short[455];
        sArr[3] = 11;
        sArr[10] = 12;
        sArr[17] = 13;
        sArr[24] = 14;
        sArr[28] = 45;
        sArr[29] = 7;
        sArr[30] = 17;
        sArr[31] = 11;
        sArr[38] = 12;
        sArr[39] = 45;
        sArr[40] = 1;
        sArr[41] = 16;
        sArr[45] = 13;
        sArr[46] = 46;
        sArr[47] = -12;
        sArr[48] = 14;
        sArr[52] = 14;
        sArr[56] = 47;
        sArr[57] = 8;
        sArr[58] = 16;
        sArr[59] = 11;
        sArr[66] = 12;
        sArr[67] = 47;
        sArr[68] = 2;
        sArr[69] = 16;
        sArr[73] = 13;
        sArr[74] = 48;
        sArr[75] = -8;
        sArr[76] = 14;
        sArr[80] = 14;
        sArr[84] = 47;
        sArr[85] = 8;
        sArr[86] = 16;
        sArr[87] = 11;
        sArr[94] = 12;
        sArr[95] = 47;
        sArr[96] = 2;
        sArr[97] = 16;
        sArr[101] = 13;
        sArr[102] = 48;
        sArr[103] = -8;
        sArr[104] = 14;
        sArr[108] = 14;
        sArr[112] = 47;
        sArr[113] = 8;
        sArr[114] = 16;
        sArr[115] = 11;
        sArr[122] = 12;
        sArr[123] = 47;
        sArr[124] = 2;
        sArr[125] = 16;
        sArr[129] = 13;
        sArr[130] = 48;
        sArr[131] = -8;
        sArr[132] = 14;
        sArr[136] = 14;
        sArr[143] = 19;
        sArr[144] = 49;
        sArr[145] = 6;
        sArr[146] = 30;
        sArr[150] = 20;
        sArr[151] = 50;
        sArr[152] = -3;
        sArr[153] = 24;
        sArr[154] = 51;
        sArr[155] = -16;
        sArr[156] = 23;
        sArr[157] = 21;
        sArr[161] = 52;
        sArr[162] = -13;
        sArr[163] = 32;
        sArr[164] = 22;
        sArr[171] = 19;
        sArr[172] = 53;
        sArr[173] = 3;
        sArr[174] = 29;
        sArr[178] = 20;
        sArr[179] = 54;
        sArr[180] = -7;
        sArr[181] = 26;
        sArr[182] = 55;
        sArr[183] = -16;
        sArr[184] = 27;
        sArr[185] = 21;
        sArr[189] = 56;
        sArr[190] = -12;
        sArr[191] = 32;
        sArr[192] = 22;
        sArr[199] = 19;
        sArr[200] = 49;
        sArr[201] = 6;
        sArr[202] = 30;
        sArr[206] = 20;
        sArr[207] = 50;
        sArr[208] = -3;
        sArr[209] = 24;
        sArr[210] = 51;
        sArr[211] = -16;
        sArr[212] = 23;
        sArr[213] = 21;
        sArr[217] = 52;
        sArr[218] = -13;
        sArr[219] = 32;
        sArr[220] = 22;
        sArr[227] = 11;
        sArr[234] = 12;
        sArr[241] = 13;
        sArr[248] = 14;
        sArr[252] = 45;
        sArr[253] = 7;
        sArr[254] = 17;
        sArr[255] = 11;
        sArr[262] = 12;
        sArr[263] = 45;
        sArr[264] = 1;
        sArr[265] = 16;
        sArr[269] = 13;
        sArr[270] = 46;
        sArr[271] = -12;
        sArr[272] = 14;
        sArr[276] = 14;
        sArr[283] = 15;
        sArr[290] = 16;
        sArr[297] = 17;
        sArr[304] = 18;
        sArr[311] = 15;
        sArr[318] = 16;
        sArr[325] = 17;
        sArr[332] = 18;
        sArr[339] = 15;
        sArr[346] = 16;
        sArr[353] = 17;
        sArr[360] = 18;
        sArr[367] = 19;
        sArr[368] = 49;
        sArr[369] = 6;
        sArr[370] = 30;
        sArr[374] = 20;
        sArr[375] = 50;
        sArr[376] = -3;
        sArr[377] = 24;
        sArr[378] = 51;
        sArr[379] = -16;
        sArr[380] = 23;
        sArr[381] = 21;
        sArr[385] = 52;
        sArr[386] = -13;
        sArr[387] = 32;
        sArr[388] = 22;
        sArr[395] = 19;
        sArr[396] = 53;
        sArr[397] = 3;
        sArr[398] = 29;
        sArr[402] = 20;
        sArr[403] = 54;
        sArr[404] = -7;
        sArr[405] = 26;
        sArr[406] = 55;
        sArr[407] = -16;
        sArr[408] = 27;
        sArr[409] = 21;
        sArr[413] = 56;
        sArr[414] = -12;
        sArr[415] = 32;
        sArr[416] = 22;
        sArr[423] = 19;
        sArr[424] = 49;
        sArr[425] = 6;
        sArr[426] = 30;
        sArr[430] = 20;
        sArr[431] = 50;
        sArr[432] = -3;
        sArr[433] = 24;
        sArr[434] = 51;
        sArr[435] = -16;
        sArr[436] = 23;
        sArr[437] = 21;
        sArr[441] = 52;
        sArr[442] = -13;
        sArr[443] = 32;
        sArr[444] = 22;
        sArr[451] = 24;
        table[1] = sArr;
        animFrames = table;
        // Six ammoPacks, so an index into this array must stay between 0 and 5.
        ammoPacks = new short[]{30, 15, 20, 15, 30, 10};
        unitFrames = new short[][]{{96, 97, 98, 99, 100, 100, 100, 100}, {101, 102, 103, 104, 105, 105, 105, 105}, {106, 107, 108, 109, 110, 110, 110, 110}, {111, 112, 113, 114, 115, 115, 115, 115}, {116, 117, 118, 119, 120, 120, 120, 120}, {121, 122, 123, 124, 125, 125, 125, 125}, {121, 122, 123, 124, 125, 125, 125, 125}, {4, 4, 4, 4, 4, 4, 4, 4}, {94, 94, 94, 94, 94, 94, 94, 94}};
        // cosTable and sinTable together give one unit step per index: 0 is +x, 1 is +y, 2 is -x,
        // 3 is -y. Only one axis moves per step, and index (d + 2) % 4 is the reverse of d.
        iArr = new int[4];
        iArr[1] = 1;
        iArr[3] = -1;
        sinTable = iArr;
        iArr = new int[4];
        iArr[0] = 1;
        iArr[2] = -1;
        cosTable = iArr;
        spacingX = 2;
        spacingY = 2;
        // These sizes are the save format. saveRecords and loadRecords walk flags, stateVars,
        // units and cooldowns by length, so resizing any of them makes an existing record read
        // into the wrong fields.
        flags = new byte[136];
        units = new int[160];
        stateVars = new int[96];
        // objects, targetUnits and targetReach all have 8 rows, so one row index addresses all three.
        objects = new int[8][13];
        targetUnits = new int[8];
        targetReach = new int[8];
        // 74 entries: 37 room timers followed by 37 room masks.
        cooldowns = new int[74];
    }
	

	/**
	 * Populates one room from its number, adding objects and units, some of them only in
	 * one mode (stateVars[20]) or under certain flags.
	 */
	private void populateRoom(int room) {
		// index 0..3 picked from the current mode and its counter, used to select per-variant values
		int variant = stateVars[20] + (counters[11 + stateVars[20]] << 1);
		// Cleared on every call, including room numbers outside 0..36, which add no objects or
		// units.
		flags[0] = 0;
		// Helper arguments as they are used: addObject(type, cell x, cell y, depth x, depth y,
		// pixel offset x, pixel offset y, flag, parameter) and spawnUnit(type, cell x, cell y,
		// param, minimum difficultyLevel). Object types here: 130 saves the game, 88 is a weapon
		// (parameter = weapon id), 89 ammunition (parameter = kind), 90 an item (parameter = item
		// id), and 5, 23, 127, 128 and 129 show messages.
		switch (room) {
		case 0:
			// Every object names a gate flag. Taking it sets flags[flag], and addObject then skips
			// it on later visits. Saving objects pass flag 0, which this method has just cleared,
			// so they are always added.
			addObject(90, 1, 1, 1, 1, 0, 0, 30, 1);
			if (stateVars[20] == 0) {
				addObject(88, 1, 4, 1, 4, 0, 0, 100, 0);
				// Units take slots in call order. The defeated mask in cooldowns uses those slot
				// numbers, so the order of these calls must stay the same between visits for a
				// defeated unit to stay away.
				spawnUnit(0, 3, 4, 1, 0);
				// screen and step are reset only while flags[80] is zero; otherwise their
				// current values are kept.
				if (flags[80] == 0) {
					// populateRoom runs from screen 19 after screen has already been moved to 20,
					// so this assignment sends a fresh visit of this room to the screen 60 story
					// sequence instead of the normal turn.
					screen = 60;
					step = 0;
				}
			} else {
				addObject(129, 6, 1, 6, 1, 0, 0, 95, 129);
				spawnUnit(3, 3, 4, 1, 0);
				spawnUnit(3, 6, 3, 0, 0);
			}
			spawnUnit(7, 2, 1, 0, 0);
			spawnUnit(7, 2, 2, 0, 0);
			spawnUnit(7, 1, 2, 0, 0);
			break;
		case 1:
			addObject(90, 3, 5, 5, 3, -3, 16, 2, 3);
			addObject(89, 5, 3, 5, 3, 3, 16, 3, 0);
			if (stateVars[20] == 0) {
				spawnUnit(0, 5, 7, 3, 0);
				spawnUnit(0, 6, 3, 2, 0);
			} else {
				spawnUnit(3, 8, 3, 0, 0);
				if (flags[94] != 0 && flags[49] == 0) {
					spawnUnit(3, 3, 2, 0, 0);
					spawnUnit(6, 7, 6, 0, 0);
					flags[57] = 0;
				} else
					flags[57] = 1;
			}
			break;
		case 2:
			addObject(130, 3, 1, 3, 1, -3, 8, 0, 0);
			// variant picks one of four parameters: episode plus twice counters[11 + episode]. For
			// example, episode 1 with counter 1 gives 3, so this ammunition object gets kind 1.
			addObject(89, 9, 7, 9, 7, 0, 0, 29, new short[]{ 0, 0, 2, 1 }[variant]);
			if (stateVars[20] == 0) {
				spawnUnit(1, 3, 9, 0, 0);
				spawnUnit(0, 6, 7, 0, 0);
				spawnUnit(0, 2, 6, 0, 0);
			} else {
				// The last argument is the minimum difficultyLevel, so this unit appears only at
				// level 5. Its slot is still used, so the units after it keep their slot numbers.
				spawnUnit(3, 2, 5, 0, 5);
				spawnUnit(3, 3, 8, 0, 0);
				spawnUnit(3, 6, 11, 0, 0);
				spawnUnit(3, 9, 8, 0, 0);
			}
			break;
		case 3:
			addObject(89, 2, 11, 2, 11, 5, 18, 4, new short[]{ 4, 1, 4, 1 }[variant]);
			if (stateVars[20] == 0) {
				addObject(88, 3, 7, 4, 9, 0, 16, 108, 8);
				addObject(5, 2, 3, 2, 1, 0, 22, 40, 9);
				spawnUnit(2, 6, 2, 0, 0);
				spawnUnit(2, 9, 2, 0, 0);
			} else {
				spawnUnit(3, 8, 2, 0, 0);
				addObject(128, 4, 1, 4, 1, 0, 0, 93, 123);
				addObject(5, 3, 3, 3, 3, 0, 0, 47, 24);
			}
			// Both episodes add these two after the branch. Minimum levels 4 and 5 keep them out
			// of play until the score has raised difficultyLevel that far.
			spawnUnit(3, 5, 10, 2, 4);
			spawnUnit(3, 1, 8, 1, 5);
			break;
		case 4:
			addObject(90, 2, 1, 2, 1, 0, 0, 26, 1);
			if (stateVars[20] == 0) {
				spawnUnit(4, 4, 4, 0, 0);
				spawnUnit(2, 2, 3, 0, 3);
			} else {
				spawnUnit(4, 3, 3, 0, 0);
				spawnUnit(2, 5, 6, 0, 0);
			}
			spawnUnit(2, 6, 3, 0, 4);
			break;
		case 5:
			addObject(89, 2, 2, 2, 2, 0, 0, 6, new short[]{ 4, 4, 3, 4 }[variant]);
			if (stateVars[20] == 0) {
				addObject(127, 1, 4, 1, 4, 0, 0, 82, 90);
			} else {
				spawnUnit(1, 1, 3, 0, 0);
				spawnUnit(1, 2, 6, 0, 0);
			}
			break;
		case 6:
			if (stateVars[20] == 0){
				spawnUnit(0, 5, 11, 0, 0);
				spawnUnit(2, 2, 10, 0, 0);
			} else {
				spawnUnit(2, 5, 11, 0, 0);
				spawnUnit(2, 2, 6, 0, 0);
				spawnUnit(3, 2, 9, 0, 4);
			}
			break;
		case 7:
			addObject(130, 13, 1, 13, 1, -3, 8, 0, 0);
			if (stateVars[20] == 0) {
				spawnUnit(0, 5, 1, 0, 0);
				spawnUnit(1, 8, 2, 0, 0);
				spawnUnit(2, 12, 6, 0, 0);
			} else {
				spawnUnit(3, 7, 1, 0, 0);
				spawnUnit(3, 12, 6, 0, 0);
			}
			spawnUnit(3, 12, 11, 0, 4);
			break;
		case 8:
			addObject(89, 4, 1, 4, 1, 2, 18, 7, new short[] { 0, 4, 0, 4 }[variant]);
			// Variant 2 means episode 0 with counters[11] equal to 1, and only that combination
			// adds this weapon.
			if (variant == 2) {
				addObject(88, 4, 9, 5, 7, -5, 20, 103, 3);
			}
			if (stateVars[20] == 0) {
				spawnUnit(2, 2, 4, 0, 0);
				spawnUnit(2, 6, 3, 0, 0);
				spawnUnit(1, 4, 5, 0, 0);
			} else {
				addObject(89, 4, 7, 5, 7, 0, 16, 33, 1);
				spawnUnit(1, 1, 3, 0, 0);
				spawnUnit(1, 5, 4, 0, 0);
				spawnUnit(0, 3, 6, 0, 0);
			}
			spawnUnit(2, 6, 9, 0, 5);
			break;
		case 9:
			addObject(90, 1, 3, 1, 3, 0, 0, 8, 1);
			if (stateVars[20] == 0) {
				spawnUnit(2, 4, 3, 0, 0);
			} else {
				spawnUnit(3, 2, 5, 0, 0);
				spawnUnit(3, 5, 2, 0, 0);
			}
			break;
		case 10:
			addObject(89, 5, 6, 6, 6, 2, 14, 10, new short[]{ 3, 1, 3, 1 }[variant]);
			addObject(89, 3, 1, 3, 1, 0, 9, 34, new short[]{ 4, 0, 4, 0 }[variant]);
			addObject(90, 4, 8, 4, 8, 0, 0, 9, 2);
			if (stateVars[20] == 0) {
				addObject(88, 6, 6, 6, 6, 2, 18, 107, 7);
			} else{
				if (flags[93] != 0)
					addObject(5, 1, 1, 1, 1, 0, 5, 48, 45);
				addObject(88, 6, 6, 6, 6, 2, 18, 113, 13);
				spawnUnit(4, 1, 3, 0, 2);
			}
			spawnUnit(2, 7, 5, 0, 0);
			spawnUnit(2, 6, 1, 0, 0);
			spawnUnit(4, 4, 4, 0, 0);
			break;
		case 11:
			// Type 7 units stay exactly on their given cells, start with alert value 2 so they
			// never take turns, and deal their burst damage to neighbours when destroyed.
			spawnUnit(7, 1, 3, 0, 0);
			spawnUnit(7, 2, 3, 0, 0);
			spawnUnit(7, 3, 3, 0, 0);
			if (stateVars[20] == 0) {
				spawnUnit(0, 2, 2, 0, 0);
			} else {
				spawnUnit(3, 3, 5, 0, 0);
			}
			break;
		case 12:
			addObject(130, 1, 1, 1, 1, -3, 8, 0, 0);
			if (variant == 2)
				addObject(88, 4, 1, 4, 1, 0, 0, 111, 11);
			if (stateVars[20] == 0)
				spawnUnit(2, 3, 5, 0, 0);
			else
				spawnUnit(3, 3, 5, 0, 0);
			break;
		case 13:
			addObject(89, 1, 10, 1, 10, 0, 0, 11, new short[]{ 4, 4, 0, 1 }[variant]);
			if (stateVars[20] == 0) {
				addObject(5, 1, 9, 1, 9, 0, 0, 41, 48);
				spawnUnit(0, 5, 2, 0, 0);
				spawnUnit(0, 8, 2, 0, 0);
				spawnUnit(0, 10, 5, 0, 0);
				spawnUnit(1, 7, 5, 0, 0);
			} else {
				addObject(90, 5, 5, 5, 5, -2, 9, 31, 1);
				spawnUnit(3, 3, 5, 0, 0);
				spawnUnit(3, 9, 3, 0, 0);
				spawnUnit(2, 6, 4, 0, 0);
			}
			spawnUnit(7, 2, 9, 0, 0);
			spawnUnit(7, 3, 9, 0, 0);
			spawnUnit(7, 4, 9, 0, 0);
			spawnUnit(7, 2, 10, 0, 0);
			break;
		case 14:
			addObject(130, 1, 1, 1, 1, -3, 8, 0, 0);
			addObject(90, 7, 8, 7, 7, 0, 0, 27, 1);
			addObject(89, 12, 7, 12, 7, 0, 10, 12, new short[] { 2, 4, 2, 4 }[variant]);
			if (stateVars[20] == 0) {
				addObject(88, 7, 10, 7, 10, 0, 0, 106, 6);
			} else {
				addObject(88, 7, 10, 7, 10, 0, 0, 109, 9);
			}
			spawnUnit(2, 3, 5, 0, 0);
			spawnUnit(2, 2, 8, 0, 0);
			break;
		case 15:
			addObject(89, 4, 3, 5, 3, 2, 15, 13, new short[]{ 3, 0, 4, 1 }[variant]);
			addObject(89, 1, 3, 1, 3, 0, 0, 14, new short[] { 0, 4, 4, 5 }[variant]);
			addObject(90, 2, 3, 2, 3, 0, 0, 32, 2);
			if (stateVars[20] == 0) {
				spawnUnit(0, 6, 7, 0, 0);
				spawnUnit(1, 3, 7, 0, 0);
				spawnUnit(1, 5, 10, 0, 0);
			} else {
				spawnUnit(2, 4, 6, 0, 0);
				spawnUnit(0, 6, 9, 0, 0);
			}
			spawnUnit(2, 2, 10, 0, 0);
			spawnUnit(2, 5, 2, 0, 0);
			break;
		case 16:
			if (stateVars[20] == 0) {
				// Only the start cell and flag differ between the episodes. Flags 84 and 90 keep
				// each version from coming back once taken.
				addObject(23, 2, 3, 2, 3, 0, 0, 84, 96);
			} else {
				addObject(23, 3, 3, 2, 3, 0, 0, 90, 114);
			}
			break;
		case 17:
			addObject(90, 4, 6, 5, 6, 0, 16, 15, 1);
			addObject(89, 3, 9, 4, 9, 0, 18, 16, new short[]{ 4, 0, 4, 1 }[variant]);
			addObject(89, 4, 2, 4, 1, 0, 18, 35, 0);
			if (stateVars[20] == 0) {
				spawnUnit(1, 3, 7, 0, 0);
				spawnUnit(0, 2, 4, 0, 0);
				spawnUnit(0, 6, 7, 0, 0);
				spawnUnit(4, 5, 3, 0, 0);
			} else {
				spawnUnit(4, 2, 4, 0, 0);
				spawnUnit(1, 6, 3, 0, 0);
				spawnUnit(1, 3, 7, 0, 0);
			}
			break;
		case 18:
			addObject(130, 5, 2, 5, 2, -6, 18, 0, 0);
			spawnUnit(2, 2, 4, 0, 0);
			spawnUnit(2, 2, 7, 0, 0);
			spawnUnit(2, 5, 7, 0, 0);
			break;
		case 19:
			if (stateVars[20] == 0) {
				// Episode 0 adds nothing to this room.
				break;
			}{
				addObject(90, 10, 6, 10, 6, 0, 0, 36, 3);
				spawnUnit(1, 8, 5, 0, 0);
				spawnUnit(4, 4, 5, 0, 0);
			}
			break;
		case 20:
			if (flags[93] != 0)
				addObject(5, 1, 2, 1, 2, 0, 22, 53, 45);
			if (variant ==3)
				addObject(88, 2, 5, 2, 5, -5, 9, 112, 12);
			if (stateVars[20] == 0) {
				break;
			} else {
				addObject(90, 4, 1, 5, 1, 0, 16, 38, 1);
				addObject(88, 1, 1, 1, 1, 0, 0, 115, 15);
				addObject(5, 5, 2, 5, 2, 0, 22, 94, 126);
				// Indexed by counters[12] directly, so that counter must be 0 or 1 here.
				addObject(89, 1, 5, 1, 5, 0, 8, 37, new short[]{ 1, 5 }[counters[12]]);
				spawnUnit(2, 3, 2, 0, 0);
				spawnUnit(2, 3, 5, 0, 0);
			}
			break;
		case 21:
			addObject(90, 1, 1, 1, 1, 0, 0, 28, 2);
			spawnUnit(2, 2, 3, 1, 0);
			spawnUnit(2, 8, 1, 3, 0);
			spawnUnit(1, 5, 1, 2, 0);
			break;
		case 22:
			addObject(90, 1, 5, 1, 5, 0, 9, 17, 0);
			spawnUnit(0, 2, 3, 0, 0);
			spawnUnit(0, 3, 6, 0, 0);
			break;
		case 23:
			if (stateVars[20] != 0)
				addObject(89, 1, 4, 1, 4, 0, 0, 18, 0);
			spawnUnit(1, 8, 4, 0, 0);
			break;
		case 24:
			if (stateVars[20] == 0) {
				spawnUnit(1, 6, 5, 0, 0);
			} else {
				addObject(88, 8, 6, 8, 6, 0, 0, 105, 5);
				spawnUnit(1, 4, 13, 0, 0);
			}
			break;
		case 25:
			if (stateVars[20] == 0) {
				spawnUnit(1, 2, 1, 0, 0);
				spawnUnit(1, 2, 7, 0, 0);
				spawnUnit(0, 5, 5, 0, 0);
			} else {
				spawnUnit(2, 2, 15, 0, 0);
				spawnUnit(2, 2, 18, 0, 0);
			}
			spawnUnit(4, 2, 11, 0, 0);
			break;
		case 26:
			addObject(130, 10, 1, 10, 1, -3, 8, 0, 0);
			// While flags[46] is set, both cells are zeroed before the units of this room are
			// placed.
			if (flags[46] != 0) {
				mapTiles[7][2] = 0;
				mapTiles[8][2] = 0;
			}
			if (stateVars[20] == 0) {
				spawnUnit(2, 13, 2, 0, 0);
			} else {
				addObject(89, 11, 1, 11, 1, 0, 9, 19, new short[]{ 0, 4, 0, 4 }[variant]);
				spawnUnit(2, 4, 2, 0, 0);
			}
			break;
		case 27:
			addObject(89, 4, 6, 5, 5, -2, 18, 20, 0);
			if (variant == 3)
				addObject(88, 5, 1, 5, 1, 0, 0, 104, 4);
			spawnUnit(4, 5, 4, 0, 0);
			spawnUnit(2, 3, 2, 0, 0);
			break;
		case 28:
			// While flags[43] is set, both cells are zeroed before the units of this room are
			// placed.
			if (flags[43] != 0) {
				mapTiles[7][3] = 0;
				mapTiles[8][3] = 0;
			}
			if (stateVars[20] == 0)
				spawnUnit(1, 16, 2, 0, 0);
			spawnUnit(0, 13, 2, 0, 0);
			break;
		case 29:
			addObject(90, 1, 7, 1, 7, 0, 0, 22, 1);
			spawnUnit(7, 3, 7, 0, 0);
			spawnUnit(2, 4, 5, 0, 0);
			spawnUnit(2, 7, 6, 0, 0);
			break;
		case 30:
			if (stateVars[20] == 0) {
				spawnUnit(1, 3, 4, 0, 0);
				spawnUnit(2, 6, 3, 0, 0);
				spawnUnit(1, 9, 4, 0, 0);
			} else {
				spawnUnit(1, 8, 4, 0, 0);
			}
			break;
		case 31:
			if (variant == 2) {
				addObject(88, 5, 3, 5, 1, 0, 18, 114, 14);
			}
			if (stateVars[20] != 0) {
				addObject(88, 5, 3, 5, 1, 0, 18, 110, 10);
			}
			spawnUnit(4, 2, 2, 0, 0);
			spawnUnit(2, 1, 5, 0, 0);
			spawnUnit(2, 4, 4, 0, 0);
			break;
		case 32:
			addObject(130, 1, 9, 1, 9, -3, 8, 0, 0);
			if (stateVars[20] == 0) {
				spawnUnit(0, 2, 5, 0, 0);
			} else {
				spawnUnit(1, 2, 5, 0, 0);
			}
			break;
		case 33:
			addObject(89, 2, 6, 2, 5, 0, 18, 25, new short[]{ 3, 0, 1, 0 }[variant]);
			if (stateVars[20] == 0) {
				// Leaving out type 5 once flags[44] is set matters because destroying a type 5
				// unit drops a message object with flag 44. Taking that object sets the flag, so
				// the unit does not return.
				if (flags[44] == 0)
					spawnUnit(5, 4, 4, 0, 0);
				spawnUnit(2, 3, 8, 0, 0);
				spawnUnit(2, 7, 6, 0, 0);
			} else {
				addObject(90, 7, 3, 7, 3, 0, 18, 24, 2);
				addObject(5, 6, 6, 6, 6, 0, 0, 45, 75);
				spawnUnit(0, 3, 3, 0, 0);
				spawnUnit(2, 3, 6, 0, 0);
				spawnUnit(2, 7, 6, 0, 0);
			}
			spawnUnit(2, 7, 2, 0, 5);
			break;
		case 34:
			if (stateVars[20] == 0) {
				spawnUnit(0, 1, 3, 0, 0);
				break;
			}{
				addObject(89, 3, 4, 3, 4, 0, 0, 1, 0);
			}
			break;
		case 35:
			if (stateVars[20] == 0) {
				// The three objects share flag 87, so taking any one sets it and none come back.
				// Flag 87 is also what the pause menu's exit checks before starting the episode 0
				// ending.
				addObject(5, 3, 4, 3, 4, 0, 100, 87, 105);
				addObject(5, 4, 4, 4, 4, 0, 100, 87, 105);
				addObject(5, 5, 4, 5, 4, 0, 100, 87, 105);
			} else {
				// Same rule as room 0, but gated on flags[88] instead of flags[80].
				if (flags[88] == 0) {
					screen = 60;
					step = 0;
				}
				addObject(88, 3, 10, 3, 10, 0, 0, 100, 0);
			}
			break;
		case 36:
			spawnUnit(2, 4, 1, 0, 0);
			spawnUnit(4, 4, 4, 0, 0);
			break;
		}
	}

    GameCanvas(Main midlet)
    {
        this.midlet = midlet;
        // Sizes are fixed here rather than read from getWidth or getHeight, so every layout below
        // assumes a 240 by 320 screen, with the soft-key strip in the bottom 20 rows.
        screenWidth = 240;
        screenHeight = 300;
        centerX = 120;
        centerY = 150;
        statusBarHeight = 50;
        setFullScreenMode(true);
        // Scene gets the playfield size, and paint delegates the help and about views to it.
        scene = new Scene(screenWidth,screenHeight);
    }

    /**
     * The reads must follow saveRecords field for field: for type 0, flags bytes, then the
     * stateVars ints, then units, then cooldowns; for type 1, counters only. The arrays
     * must be the same lengths as when saved. Any failure is swallowed and leaves the arrays
     * partly filled.
     */
    private void loadRecords(int type)
    {
        RecordStore recordStore = null;
        try {
            // Opening with create set makes an empty store when none exists. getRecord(1) then
            // throws, and every array keeps its current values.
            recordStore = RecordStore.openRecordStore(type == 0 ? "CR" : "CR1", true);
			byte[] saveData = recordStore.getRecord(1);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(saveData));
            
            if (type == 0) {
                for (int i = 0; i < flags.length; i++)
                {
                    flags[i] = dis.readByte();
                }
                for (int i = 0; i < stateVars.length; i++)
                {
                    stateVars[i] = dis.readInt();
                }

                for (int i = 0; i < units.length; i++) {
                    units[i] = dis.readInt();
                }
                for (int i = 0; i < cooldowns.length; i++) {
                    cooldowns[i] = dis.readInt();
                }
            }
            else if (type == 1) {
                for (int i = 0; i < counters.length; i++) {
                    counters[i] = dis.readInt();
                }
            }
            dis.close();
        } catch (Exception e) {
           
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e) {

            }
		}
        
    }

    public void saveRecords(int type) 
    {
        
        RecordStore recordStore = null;
        try {
            // Each type has its own store ("CR" for the game, "CR1" for counters), so saving one
            // keeps the other. Deleting and recreating the store means the new data is always its
            // first record, id 1, which is the id loadRecords reads. A store not made yet has
            // nothing to delete.
            final String rsName = type == 0 ? "CR" : "CR1";
            try {
                RecordStore.deleteRecordStore(rsName);
            } catch (Exception e) {

            }
            recordStore = RecordStore.openRecordStore(rsName, true);
            // Written in exactly the order loadRecords reads: flags as single bytes, and
            // everything else as four-byte ints.
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            if (type == 0) {
                for (int i = 0; i < flags.length; i++)
                {
                    d.writeByte(flags[i]);

                }
                for (int i = 0; i < stateVars.length; i++)
                {
                    d.writeInt(stateVars[i]);
                }
                for (int i = 0; i < units.length; i++) {
                    d.writeInt(units[i]);
                }
                for (int i = 0; i < cooldowns.length; i++) {
                    d.writeInt(cooldowns[i]);
                }
            } else if (type == 1) {
                for (int i = 0; i < counters.length; i++) {
                    d.writeInt(counters[i]);
                }
            }

            byte[] data2 = b.toByteArray();
            recordStore.addRecord(data2, 0, data2.length);
        } catch (Exception e) {

        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e) {

            }
        }
        
    }
 
    /**
     * Slices 172 to 188 hold one picture per weapon id 0 to 16, and the tiles begin at slice 189,
     * so index must be a weapon id. A failed slice leaves bannerImage null.
     */
    public void loadBanner(int index)
    {
        bannerImage = sliceImage(172 + index);
    }

    /**
     * Resource m as read here: 4 header bytes, then a table of 2-byte entries. For map n, the
     * entry at n gives the number of bytes to skip past that entry to reach the map header, which
     * is four unsigned shorts (columns, rows, origin x, origin y), followed by the tiles one
     * column at a time.
     */
    public void loadMap(int mapId)
    {
		DataInputStream input = null;
		int i;
		// Reset on every load; the playfield paint sets them to the camera position again.
		stageX = -1;
		stageY = -1;
        try {
			input = new DataInputStream(getClass().getResourceAsStream("m"));
			//跳过文件头和索引表，定位到该地图的数据
			skipBytes(input, 4);
			skipBytes(input, mapId * 2);
			skipBytes(input, input.readUnsignedShort());
            mapColumns = input.readUnsignedShort();
			mapRows = input.readUnsignedShort();
            originX = input.readUnsignedShort();
            originY = input.readUnsignedShort();
            // Both grids are replaced, which drops every unit and object mark of the previous
            // room. The callers then re-mark saved units and re-add objects.
            mapTiles = new byte[mapColumns][mapRows];
            occupants = new byte[mapColumns][mapRows];
            // Entries 1 and 2 of stateVars must lie inside this map. Otherwise the exception
            // is swallowed before any tiles are read, and mapTiles stays all zero.
            occupants[stateVars[1]][stateVars[2]] = 1;
            for (i = 0; i < mapColumns; i++) {
                // readFully fills column i with mapRows bytes, so the file stores the grid column
                // by column.
                input.readFully(mapTiles[i], 0, mapRows);
            }

        } catch (Exception e) {
            
        }
        try {
            input.close();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces any current player with a new one for the MIDI resource: it realizes it, sets full
     * volume and prefetches it, but does not start it. playLooped starts it. Failures go to debug.
     */
    public void playSong(String fileName) {
        if (this.musicPlayer != null) {
            releasePlayer();
        }
        try {
            this.musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(fileName),
                    "audio/midi");
            this.musicPlayer.realize();
            // getControl can find the VolumeControl only on a realized player, so this call has to
            // come after realize().
            setVolume(100);
            this.musicPlayer.prefetch();
            this.midiControl = (MIDIControl) this.musicPlayer.getControl("MIDIControl");
        } catch (Exception e) {
            
            debug(new StringBuffer().append("playSong ").append(e).toString());
        }
    }

    public boolean isPrefetched() {
        // True for a player that is ready but not yet started.
        if (this.musicPlayer.getState() == Player.PREFETCHED) {
            return true;
        }
        return false;
    }

    /**
     * setLoopCount(-1) loops indefinitely and 1 plays once. start is called only if the player
     * reached PREFETCHED, so a player whose prefetch failed stays silent.
     */
    public void playLooped(int times) {
        if (this.musicPlayer == null) {
            return;
        }
        try {
            this.musicPlayer.setLoopCount(times);
            if (isPrefetched()) {
                this.musicPlayer.start();
            }
        } catch (Exception e) {
            
            debug(new StringBuffer().append("play ").append(e).toString());
        }
    }

    public void stopSong() 
    {
        if (this.musicPlayer == null) {
            return;
        }
        // A player in any other state is left open and kept.
        if (this.musicPlayer.getState() == Player.STARTED) {
            try {
                this.musicPlayer.stop();
                // close releases the player, and the field is cleared so that later calls see no
                // player.
                this.musicPlayer.close();
                this.musicPlayer = null;
                // resumeMusic becomes true only when a started song is stopped while screen is 1006.
                if (screen != 1006) {
                    this.resumeMusic = false;
                } else
                {
                    this.resumeMusic = true;
                }
               
            } catch (Exception e) {
                
                debug(new StringBuffer().append("soundStop ").append(e).toString());
            }
        }
    }

    /**
     * Stops and closes the current player whatever its state, and clears the field so that
     * playSong can build a fresh one.
     */
    public void releasePlayer() {
        try {
            if (this.musicPlayer != null) {
                stopSong();
                // Waits while the player still reports STARTED after stopSong. A successful
                // stopSong has already cleared the field, which ends the wait at once.
                while (this.musicPlayer != null && this.musicPlayer.getState() == Player.STARTED) {
                }
                // stopSong closes only a started player; one that has ended or not yet started
                // is closed here, so it is not left open when the next song replaces it.
                if (this.musicPlayer != null) {
                    this.musicPlayer.close();
                    this.musicPlayer = null;
                }
            }
        } catch (Exception e) {
            
            debug(new StringBuffer().append("destroySound ").append(e).toString());
        }
    }

    private void setVolume(int volume) {
        ((VolumeControl) this.musicPlayer.getControl("VolumeControl")).setLevel(volume);
    }

    /**
     * Stops whatever is playing, then loads and starts songFiles[songId]. A negative id only
     * stops. stopSong acts only on a started player, so the calls after the first one that stopped
     * it do nothing.
     */
    public void playTrack(int songId) {
        if(songId > -1 && songId < songFiles.length)
            currentSong = songId;
        if (muted) {
			return;
		}
        try {
            for (int i = 0; i < 5; i++)
                stopSong();

            if (songId > -1) {
                currentSongIndex = songId;
                playSong(songFiles[songId]);
                //前两首循环播放，其余只播放一次
                if (songId != 0 && songId != 1) {
                    playLooped(1);
                } else {
                    playLooped(-1);
                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * The finally block runs after the return value has been taken, so the caller gets the pending
     * key and the field is cleared in the same call.
     */
    private int consumeKey()
    {
        try
        {
            return pendingKey;
        }
        finally
        {
            pendingKey = 0;
        }
    }

    /**
     * Only records the key; all handling happens in run() on the next frame. The cheat sequence is
     * matched here instead, because keyPressed sees every key while run() sees only the last one
     * per frame.
     */
    public void keyPressed(int key)
    {
        pendingKey = key;
       
        //在状态11下依次输入秘籍按键可切换开关
        if (screen == 11) {

            // For example, pressing 7, 3, 7, 4 and 4 in order flips cheatMode on the fifth key. A
            // wrong key in between starts over without checking whether that key begins a new
            // attempt.
            if (SECRET_KEY_CODES[secretKeyIndex] == key) {

                if (secretKeyIndex == SECRET_KEY_CODES.length - 1) {
                    cheatMode = !cheatMode;
                    scoring = false;

                    secretKeyIndex = 0;
                } else {

                    secretKeyIndex++;
                }

            } else {

                secretKeyIndex = 0;
            }
        }
    }

/**
 * The whole game runs from run() as one state machine. screen is the screen shown and step
 * the step within it, and view is assigned alongside them at most transitions. Nearly all game
 * state lives in static arrays, so every instance shares it.
 */

    public final void run() {
        // Leaves at once when the last consumed key was -7. currentKey starts at 0, so a first run
        // continues.
        if (currentKey == -7) {
            midlet.exitApp();
        }
        // Allocated here rather than when the class loads. queueSprite and queueSpriteRow index 50
        // rows of 30 shorts, which matches these sizes.
        drawQueue = new short[1500];
        drawQueueSizes = new short[50];

        frame = -1;

        // restore language preference
        RecordStore loadRs = null;
        try {
            try {
                // Record 1 holds one int, the language choice 0..4. Opening with create set makes
                // an empty store on first start; getRecord then throws, the exception is ignored,
                // and language keeps its value.
                loadRs = RecordStore.openRecordStore("LANGUAGE", true);
                final byte[] data = loadRs.getRecord(1);
                final DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                language = input.readInt();
                input.close();
            } catch (final Exception ignored) {
            } finally {
                if (loadRs != null) {
                    loadRs.closeRecordStore();
                }
            }
        } catch (final Exception ignored) {
        }
        // Loads the 338 strings of the chosen language page before anything draws text.
        loadTextPage(language);

        // Starts at screen 0, which loads images and data, with the soft-key strip hidden
        // (eventCode -1) and view -1, the loading screen.
        screen = 0;
        eventCode = -1;
        view = -1;
        step = 0;
        currentText = "";
        // One pass per frame: read a key, advance the current screen, repaint, then sleep 60 ms.
        // An exception in a pass is printed, and the loop goes on with the next frame.
        while (loaded) {
            try {
                if (!cheatMode) {
                    // Outside cheat mode, a pass arriving sooner than frameDelay ms after the last
                    // one is skipped by continue. That also skips the key read, repaint and sleep,
                    // so the loop keeps checking the clock until the frame is due. In cheat mode
                    // this throttle is off.
                    if (System.currentTimeMillis() - lastFrameTime < frameDelay) {
                        continue;
                    }
                    lastFrameTime = System.currentTimeMillis();
                }
                currentKey = consumeKey();
                // break frameLogic leaves the whole screen switch and goes straight to repaint. A
                // plain break inside a nested switch only leaves that nested switch.
                frameLogic:
                switch (screen) {
                    // Language picker: up and down cycle language through 0 to 4 with wrap, and
                    // fire stores it and returns to screen 0. languageNames keeps the five-name
                    // array even after loadTextPage replaces strings.
                    case -2:
                        languageNames = loadLanguageNames();
                        loadTextPage(language);
                        view = -2;
                        if (currentKey == Canvas.KEY_NUM2 || currentKey == -1) {
                            if (language == 0) {
                                language = 4;
                            } else {
                                language--;
                            }
                        }
                        if (currentKey == Canvas.KEY_NUM8 || currentKey == -2) {
                            if (language == 4) {
                                language = 0;
                            } else {
                                language++;
                            }
                        }
                        if (currentKey == Canvas.KEY_NUM5 || currentKey == -5) {
                            loadTextPage(language);
                            setLabel(0, "");
                            setLabel(1, strings[276]);
                            RecordStore saveRs = null;
                            try {
                                try {
                                    final String rsName3 = "LANGUAGE";
                                    // Deleting first makes the language record 1 of a fresh store,
                                    // which is the id run() reads at start.
                                    RecordStore.deleteRecordStore(rsName3);
                                    saveRs = RecordStore.openRecordStore(rsName3, true);
                                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    final DataOutputStream out = new DataOutputStream(baos);
                                    out.writeInt(language);
                                    final byte[] data = baos.toByteArray();
                                    saveRs.addRecord(data, 0, data.length);
                                } finally {
                                    if (saveRs != null) {
                                        saveRs.closeRecordStore();
                                    }
                                }
                            } catch (final Exception e) {
                                System.out.println("save language exception: " + e);
                            }

                            screen = 0;
                            eventCode = -1;
                            view = -1;
                        }
                        break;
                    // Loads every image, then the draw scripts, event records, tile layers and
                    // sprite anchors, and moves on through screens 6 and 7 to the title. If
                    // loadImages throws, the application exits.
                    case 0:
                        try {
                            loadImages();
                        } catch (final Exception ie) {
                            debug("run " + ie);
                            midlet.exitApp();
                        }
                        eventCode = 0;
                        screen = 6;
                        loadData();
                        break;
                    // Requests one forced redraw and moves on.
                    case 6:
                        redraw = 1;
                        screen++;
                        break;
                    case 7:
                        screen = 10;
                        currentKey = -1;
                        break;
                    // Title setup, run once before menu screen 11. It stops music and reloads the
                    // saved game, so that flags[132] and flags[133] reflect the store, then picks
                    // the entry to highlight.
                    case 10:
                        stopSong();
                        fadeOut = true;
                        loadRecords(0);
                        // No track plays on the title, so the first room a new game builds
                        // (screen 19) starts one.
                        trackInPlay = -1;
                        view = 10;
                        hudEnabled = 0;
                        restoring = 0;
                        selectedRow = 0;
                        // Entry 0 shows strings[310] without a save and strings[311] with one.
                        menuLabels[0] = flags[132] == 0 ? strings[310] : strings[311];
                        if (flags[132] != 0) {
                            menuIndex = 1;
                        }
                        // When both per-episode counters are 1, the highlight goes back to entry
                        // 0, even if a save exists.
                        if (counters[11] == 1 && counters[12] == 1) {
                            menuIndex = 0;
                        }
                        setLabel(0, "选 择");
                        setLabel(1, strings[276]);
                        screen++;
                        currentKey = -1;
                        break;
                    case 11: {
                        fadeOut = true;
                        if (currentKey == -5 || currentKey == Canvas.KEY_NUM5 || currentKey == -6) {
                            // Entry 0 starts a new game: episode choice when there is no save, an
                            // overwrite prompt otherwise. Entry 1 continues only with a save, and
                            // flags[133] chooses a restore (15) or a fresh episode start (16).
                            // Entry 2 calls showMoreGames, 3 opens sound, and 4 and 5 open the scene
                            // lists.
                            switch (menuIndex) {
                                case 0:
                                    // Without a save, entry 0 goes to the episode chooser (screen
                                    // 1000). With one, screen 101 asks before the save is
                                    // overwritten.
                                    if (flags[132] == 0) {
                                        screen = 1000;
                                        selectedRow = 0;
                                        setLabel(1, strings[278]);
                                        break;
                                    }
                                    screen = 101;
                                    view = 100;
                                    amount = 1;
                                    selectedRow = 0;
                                    stateVars[20] = 0;
                                    setLabel(0, null);
                                    setLabel(1, null);
                                    break;
                                case 1:
                                    if (flags[132] == 0) {
                                        setLabel(1, null);
                                        break;
                                    }
                                    screen = flags[133] == 0 ? 15 : 16;
                                    setLabel(0, null);
                                    break;
                                case 2:
                                    showMoreGames();
                                    break;
                                case 3:
                                    setLabel(0, "切换");
                                    setLabel(1, strings[278]);
                                    screen = 1003;
                                    view = 1003;
                                    break;
                                case 4:
                                    scene.page = 0;
                                    screen = 1004;
                                    view = 1004;
                                    setLabel(0, null);
                                    setLabel(1, strings[278]);
                                    break;
                                case 5:
                                    scene.page = 0;
                                    screen = 1005;
                                    view = 1005;
                                    setLabel(0, null);
                                    setLabel(1, strings[278]);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (currentKey == -7) {
                            // -7 shows the exit prompt and loads /add.png for the screen after it.
                            // The image stays null if loading fails, and drawAd then draws only
                            // the black fill.
                            addImage = loadImage("/add.png");
                            view = 1007;
                            screen = 1007;
                            setLabel(0, "否");
                            setLabel(1, "是");
                        }
                        if (currentKey == Canvas.KEY_NUM6 || currentKey == -4) {
                            menuIndex++;
                            if (menuIndex > menuLabels.length - 1) {
                                menuIndex = 0;
                            }
                            view = 10;
                        }
                        // Left keys continue below; every other key ends the case here.
                        if (currentKey != Canvas.KEY_NUM4 && currentKey != -3) {
                            break;
                        }
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = menuLabels.length - 1;
                        }
                        view = 10;
                        break;
                    }
                    case 15:
                        // Screen 15 resumes a save. Saved unit records are re-marked in occupants
                        // before populateRoom runs, and restoring is 1 only for that populateRoom call.
                        frameDelay = 100;
                        loadRecords(0);
                        restoring = 1;
                        screen = 20;
                        view = 0;
                        // loadMap replaces occupants, so the saved units must be re-marked after
                        // it and before populateRoom adds the objects.
                        loadMap(stateVars[68]);
                        for (int unit = 0; unit < stateVars[71]; unit++) {
                            if (units[20 * unit + 0] != 0) {
                                occupants[units[20 * unit + 1]][units[20 * unit + 2]] = (byte) (unit | 0x20);
                            }
                        }
                        objectCount = 0;
                        // Only objects come from this call; spawnUnit returns at once while
                        // restoring is 1.
                        populateRoom(stateVars[68]);
                        // Slots from objectCount to 7 are emptied so only objects populateRoom added
                        // remain.
                        for (int object = objectCount; object < 8; object++) {
                            objects[object][0] = 0;
                        }
                        restoring = 0;
                        loadBanner(stateVars[29]);
                        hasActiveUnit = 0;
                        // Track 1 plays while any present unit is alerted (field 8 == 1), track 0
                        // otherwise. trackInPlay remembers the track in play so later screens
                        // restart it only on a change.
                        for (int unit = 0; unit < 8; unit++) {
                            if (units[20 * unit + 0] != 0 && units[20 * unit + 8] == 1) {
                                hasActiveUnit = 1;
                            }
                        }
                        trackInPlay = hasActiveUnit;
                        currentSong = trackInPlay;
                        if (!muted) {
                            playTrack(trackInPlay);
                        }
                        break;
                    // Fresh episode start. initGame resets the player state for the episode in
                    // stateVars[20], screen 19 then builds the first room, and frameDelay turns on
                    // the 100 ms throttle.
                    case 16:
                        frameDelay = 100;
                        initGame(stateVars[20], 0);
                        screen = 19;
                        loadBanner(stateVars[29]);
                        currentSong = 0;
                        break;
                    case 19:
                        selectedRow = 0;
                        // Screen 19 builds the room. stateVars[71] is zeroed before populateRoom, and
                        // records from its count onward are cleared afterwards, so units from the
                        // previous room do not carry over.
                        loadMap(stateVars[68]);
                        screen++;
                        view = 0;
                        objectCount = 0;
                        stateVars[71] = 0;
                        populateRoom(stateVars[68]);
                        for (int unit = stateVars[71]; unit < 8; unit++) {
                            units[20 * unit + 0] = 0;
                        }
                        for (int object = objectCount; object < 8; object++) {
                            objects[object][0] = 0;
                        }
                        hasActiveUnit = 0;
                        for (int unit = 0; unit < 8; unit++) {
                            if (units[20 * unit + 0] != 0 && units[20 * unit + 8] == 1) {
                                hasActiveUnit = 1;
                            }
                        }
                        // Music switches only when alert state differs from the track already in
                        // play, so moving between calm rooms does not restart the song.
                        if (trackInPlay != hasActiveUnit) {
                            trackInPlay = hasActiveUnit;
                            currentSong = trackInPlay;
                            if (!muted) {
                                playTrack(trackInPlay);
                            }
                        }
                        restoring = 0;
                        break;
                    // Player turn, driven by step: -1 ends the turn or goes to game over, 0
                    // prepares it, 1 waits for a key, 2 and 3 commit a move, 10 and 11 choose a
                    // target, 12 to 17 fire, and 30 to 33 resolve damage and deaths.
                    case 20:
                        // Cleared every frame here, so the next text shown starts at its first
                        // line.
                        scrollPos = 0;
                        switch (step) {
                            case -1:
                                setLabel(0, null);
                                // Hit points below zero send the player to game over. Otherwise
                                // the turn passes to the enemies in screen 21, with every unit's
                                // marker cleared.
                                if (stateVars[14] < 0) {
                                    fadeOut = false;
                                    currentSong = 3;
                                    playTrack(3);
                                    screen = 30;
                                    step = 0;
                                    break frameLogic;
                                }
                                skipFrame = true;
                                screen++;
                                stateVars[5] = stateVars[22] * 4 + stateVars[9];
                                animFrame = 0;
                                step = 0;
                                for (int unit = 0; unit < 8; unit++) {
                                    units[20 * unit + 12] = 0;
                                }
                                break frameLogic;
                            case 0:
                                // Each player turn ages all 37 room timers by one and floors them
                                // at 0. A room's defeated mask is released just before its timer
                                // expires, so a timer started at 250 lets those units return on
                                // the 250th turn.
                                for (int room = 0; room < 37; room++) {
                                    if (cooldowns[room] == 1) {
                                        cooldowns[37 + room] = 0;
                                    }
                                    if (cooldowns[room] > 0) {
                                        cooldowns[room]--;
                                    }
                                    if (cooldowns[room] <= 0) {
                                        cooldowns[room] = 0;
                                    }
                                }
                                hudEnabled = 1;
                                view = 20;
                                selectedRow = 0;
                                stateVars[70] = 8;
                                animFrame = 1;
                                moveX = stateVars[1];
                                moveY = stateVars[2];
                                stateVars[5] = stateVars[22] * 4 + stateVars[9];
                                stateVars[12] = 0;
                                // A positive tile under the player starts its event chain. Records
                                // whose gate flag is set are skipped along the +1 links, and the
                                // first record with a non-zero type opens screen 40 at step
                                // type*10. A record of type 0 ends the search with no event.
                                currentNode = mapTiles[stateVars[1]][stateVars[2]];
                                if (currentNode > 0) {
                                    currentNode--;
                                    do {
                                        if (eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8] == 0
                                                || flags[eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8]] == 0) {
                                            int eventStep = eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 2] * 10;
                                            if (eventStep == 0) {
                                                break;
                                            }
                                            step = eventStep;
                                            view = 50;
                                            selectedLine = 0;
                                            screen = 40;
                                            break frameLogic;
                                        }
                                        currentNode = eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 1] - 1;
                                    } while (currentNode >= 0);
                                }
                                // The cell in front uses forwardSteps[facing*2] and [facing*2+1].
                                // An object there, or a blocked tile with a non-zero id, offers
                                // the -7 action. currentNode keeps the raw value for step 1.
                                currentNode = occupants[stateVars[1] + forwardSteps[stateVars[9] * 2]][stateVars[2] + forwardSteps[stateVars[9] * 2 + 1]];
                                if (currentNode >> 5 == 2) {
                                    setLabel(1, strings[280]);
                                    queueSprite((short) 25, centerX, centerY, 0);
                                } else {
                                    currentNode = mapTiles[stateVars[1] + forwardSteps[stateVars[9] * 2]][stateVars[2] + forwardSteps[stateVars[9] * 2 + 1]];
                                    if (currentNode < 0) {
                                        currentNode &= 0x7f;
                                        if (currentNode != 0) {
                                            setLabel(1, strings[280]);
                                            queueSprite((short) 25, centerX, centerY, 0);
                                        }
                                    } else {
                                        currentNode = 0;
                                        setLabel(1, null);
                                    }
                                }
                                step++;
                                break frameLogic;
                            case 1:
                                setLabel(0, strings[279]);
                                levelIndex = stateVars[9];
                                if (currentKey == -6) {
                                    stopSong();
                                    screen = 80;
                                    step = 0;
                                    selectedLine = 0;
                                    break frameLogic;
                                }
                                // -7 acts on what is in front. An object goes to screen 50 with
                                // its slot in objects (low 5 bits); a tile goes to screen 40 with
                                // record index id-1.
                                if (currentNode > 0) {
                                    if (currentKey == -7) {
                                        step = 0;
                                        setLabel(0, null);
                                        setLabel(1, null);
                                        if (currentNode >> 5 != 2) {
                                            screen = 40;
                                            currentNode--;
                                            break frameLogic;
                                        }
                                        currentNode &= 0x1f;
                                        screen = 50;
                                        break frameLogic;
                                    }
                                } else {
                                    setLabel(1, null);
                                }
                                if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                    if (currentKey == Canvas.KEY_NUM0) {
                                        makeNoise(-6);
                                        step++;
                                        break frameLogic;
                                    }
                                    skipFrame = false;
                                    switch (currentKey) {
                                        case -4:
                                        case Canvas.KEY_NUM6:
                                            // eventCode 10 makes flushDrawQueue show walking
                                            // frames until drawMarkers clears it at the next
                                            // turn's arrows.
                                            eventCode = 10;
                                            // Right turns with (facing + 1) & 3, so 3 becomes 0.
                                            // Left uses + 3, which is the same as minus 1 but
                                            // never goes negative.
                                            levelIndex = stateVars[9] + 1 & 3;
                                            break;
                                        case -3:
                                        case Canvas.KEY_NUM4:
                                            eventCode = 10;
                                            levelIndex = stateVars[9] + 3 & 3;
                                            break;
                                        case -2:
                                        case Canvas.KEY_NUM8:
                                            eventCode = 10;
                                            // 8 steps back and 2 forward. 1 and 3 sidestep in the
                                            // directions facing-1 and facing+1. moveX and
                                            // moveY hold the candidate cell.
                                            moveX -= forwardSteps[stateVars[9] * 2 + 0];
                                            moveY -= forwardSteps[stateVars[9] * 2 + 1];
                                            break;
                                        case -1:
                                        case Canvas.KEY_NUM2:
                                            eventCode = 10;
                                            moveX += forwardSteps[stateVars[9] * 2 + 0];
                                            moveY += forwardSteps[stateVars[9] * 2 + 1];
                                            break;
                                        case Canvas.KEY_NUM1:
                                            eventCode = 10;
                                            moveX += forwardSteps[(stateVars[9] + 3 & 3) * 2 + 0];
                                            moveY += forwardSteps[(stateVars[9] + 3 & 3) * 2 + 1];
                                            break;
                                        case Canvas.KEY_NUM3:
                                            eventCode = 10;
                                            moveX += forwardSteps[(stateVars[9] + 1 & 3) * 2 + 0];
                                            moveY += forwardSteps[(stateVars[9] + 1 & 3) * 2 + 1];
                                            break;
                                        default:
                                            // No movement key, so the turn waits another frame.
                                            // Every eighth idle frame lowers the noise in
                                            // stateVars[69] by one, down to 0.
                                            skipFrame = true;
                                            if (--stateVars[70] <= 0) {
                                                stateVars[70] = 8;
                                                if (--stateVars[69] < 0) {
                                                    stateVars[69] = 0;
                                                }
                                            }
                                            break frameLogic;
                                    }
                                    animFrame = 4;
                                    fadeCounter = 2;
                                    step++;
                                    // A turn changes only the facing and costs noise 1. moveX and
                                    // moveY are unchanged, so step 2 commits just the new facing.
                                    if (levelIndex != stateVars[9]) {
                                        makeNoise(1);
                                        break frameLogic;
                                    }
                                    // A free, walkable target keeps step 2, so the move is
                                    // committed next frame. A blocked one adds noise -2 and skips
                                    // to step 3, which ends the turn without moving.
                                    if (occupants[moveX][moveY] == 0 && mapTiles[moveX][moveY] >= 0) {
                                        break frameLogic;
                                    }
                                    makeNoise(-2);
                                    step++;
                                    break frameLogic;
                                }
                                // A fire key opens target selection at step 10.
                                step = 10;
                                break frameLogic;
                            case 2:
                                // Moves the player mark in occupants from the old cell to the new
                                // one. Units and attacks find the player by the value 1 there.
                                occupants[stateVars[1]][stateVars[2]] = 0;
                                stateVars[1] = moveX;
                                stateVars[2] = moveY;
                                stateVars[9] = levelIndex;
                                stateVars[5] = stateVars[22] * 4 + stateVars[9];
                                occupants[moveX][moveY] = 1;
                                skipFrame = false;
                                fadeCounter = 2;
                                step++;
                                break frameLogic;
                            case 3:
                                // Ends the player's turn; screen 21 runs the enemies.
                                screen++;
                                step = 0;
                                animFrame = 0;
                                break frameLogic;
                            case 10:
                                setLabel(1, null);
                                // Attacking is loud: makeNoise(6) raises the noise first, and
                                // stateVars[5] switches to the attack frames (kind + 8)*4 +
                                // facing.
                                makeNoise(6);
                                stateVars[5] = (stateVars[22] + 8) * 4 + stateVars[9];
                                // weaponStats holds 5 values per weapon id: +0 damage, +1 shots, +2
                                // clip size, +3 critical percent, +4 kind. amount is the ammo
                                // missing from the clip; for example, clip 12 with 5 loaded gives
                                // 7. Reload is offered only when the clip is short and the reserve
                                // for the kind is above 0.
                                amount = weaponStats[stateVars[29] * 5 + 2];
                                setLabel(0, null);
                                canReload = false;
                                // Weapon 0 has a clip of 0, fails the first test and is never
                                // offered a reload.
                                if (amount > 0 && stateVars[62 + stateVars[22] - 2] > 0) {
                                    amount -= stateVars[46 + stateVars[29]];
                                    if (amount > 0) {
                                        setLabel(0, strings[313]);
                                        canReload = true;
                                    }
                                }
                                targetIndex = 0;
                                targetCount = 0;
                                // collect the enemies inside the weapon's reach
                                for (int slot = 0; slot < 15; slot++) {
                                    try {
                                        if (reachPower[stateVars[22]][slot] > 0) {
                                            // Each reach slot is turned to the player's facing,
                                            // the same way as the markers. A cell off the grid
                                            // throws, and the empty catch skips that slot.
                                            int offsetX = reachX[slot] * cosTable[stateVars[9]] - reachY[slot] * sinTable[stateVars[9]];
                                            int offsetY = reachX[slot] * sinTable[stateVars[9]] + reachY[slot] * cosTable[stateVars[9]];
                                            byte occupant = occupants[stateVars[1] + offsetX][stateVars[2] + offsetY];
                                            if (occupant >> 5 == 1) {
                                                targetUnits[targetCount] = occupant & 0x1f;
                                                targetReach[targetCount] = slot;
                                                targetCount++;
                                            }
                                        }
                                    } catch (final Exception ignored) {
                                    }
                                }
                                // Markers and pending damage start empty, so step 30 applies only
                                // the damage of this attack.
                                for (int unit = 0; unit < 8; unit++) {
                                    units[20 * unit + 12] = 0;
                                    units[20 * unit + 16] = 0;
                                }
                                // Shots per attack come from weaponStats +1 for the equipped
                                // weapon.
                                attackTimer = weaponStats[stateVars[29] * 5 + 1];
                                step++;
                                break;
                            case 11:
                                break;
                            case 12: {
                                // One shot per two passes, because step 13 steps back here. Kinds
                                // 0 and 1 use no ammo; other kinds spend one per shot outside
                                // cheat mode and stop at an empty clip. Both exhaustion paths
                                // resolve at step 30.
                                if (--attackTimer < 0) {
                                    step = 30;
                                    break frameLogic;
                                }
                                if (stateVars[22] >= 2) {
                                    if (stateVars[46 + stateVars[29]] <= 0) {
                                        step = 30;
                                        break frameLogic;
                                    }
                                    if (!cheatMode) {
                                        stateVars[46 + stateVars[29]]--;
                                    }
                                }
                                // Presence must be positive for drawHits to show the effect, so a
                                // target in the middle of a blink is set visible.
                                units[20 * activeUnit + 0] = 1;
                                units[20 * activeUnit + 18] = Math.abs(random.nextInt() % 5) - 10;
                                units[20 * activeUnit + 19] = Math.abs(random.nextInt() % 10) - 30;
                                // Damage is the slot's percent of the weapon's base, for example
                                // 13*70/100 = 9 on a far corner slot. A critical roll, or a target
                                // that is unaware and untouched in this attack, takes double and
                                // shows effect 29 instead of 27.
                                int damage = reachPower[stateVars[22]][targetReach[targetIndex]] * weaponStats[stateVars[29] * 5 + 0] / 100;
                                if (Math.abs(random.nextInt() % 100) >= weaponStats[stateVars[29] * 5 + 3]
                                        && (units[20 * activeUnit + 8] != 0 || units[20 * activeUnit + 16] != 0)) {
                                    units[20 * activeUnit + 17] = 27;
                                } else {
                                    units[20 * activeUnit + 17] = 29;
                                    damage *= 2;
                                }
                                units[20 * activeUnit + 16] += damage;
                                step++;
                                break frameLogic;
                            }
                            case 13:
                                step--;
                                break frameLogic;
                            case 14:
                                if (--attackTimer < 0) {
                                    step = 30;
                                    break frameLogic;
                                }
                                if (stateVars[46 + stateVars[29]] <= 0) {
                                    step = 30;
                                    break frameLogic;
                                }
                                if (!cheatMode) {
                                    stateVars[46 + stateVars[29]]--;
                                }
                                // Kind 5 hits every target in reach with each shot, and each
                                // target gets its own slot percent and critical roll.
                                for (int target = 0; target < targetCount; target++) {
                                    units[20 * targetUnits[target] + 18] = Math.abs(random.nextInt() % 5) - 10;
                                    units[20 * targetUnits[target] + 19] = Math.abs(random.nextInt() % 10) - 30;
                                    int damage = reachPower[stateVars[22]][targetReach[target]] * weaponStats[stateVars[29] * 5 + 0] / 100;
                                    if (Math.abs(random.nextInt() % 100) >= weaponStats[stateVars[29] * 5 + 3]
                                            && (units[20 * targetUnits[target] + 8] != 0 || units[20 * targetUnits[target] + 16] != 0)) {
                                        units[20 * targetUnits[target] + 17] = 27;
                                    } else {
                                        units[20 * targetUnits[target] + 17] = 29;
                                        damage *= 2;
                                    }
                                    units[20 * targetUnits[target] + 16] += damage;
                                    units[20 * targetUnits[target] + 0] = 1;
                                }
                                step++;
                                break frameLogic;
                            case 15:
                                step--;
                                break frameLogic;
                            case 16: {
                                if (--attackTimer < 0) {
                                    step = 30;
                                    break frameLogic;
                                }
                                if (stateVars[46 + stateVars[29]] <= 0) {
                                    step = 30;
                                    break frameLogic;
                                }
                                if (!cheatMode) {
                                    stateVars[46 + stateVars[29]]--;
                                }
                                units[20 * activeUnit + 0] = 1;
                                units[20 * activeUnit + 18] = Math.abs(random.nextInt() % 5) - 10;
                                units[20 * activeUnit + 19] = Math.abs(random.nextInt() % 10) - 30;
                                // The splash kind deals full base damage to the chosen unit,
                                // doubled on a critical or an unaware, untouched target. Step 17
                                // then adds 70 percent to each neighbour.
                                int damage = weaponStats[stateVars[29] * 5 + 0];
                                if (Math.abs(random.nextInt() % 100) < weaponStats[stateVars[29] * 5 + 3]
                                        || units[20 * activeUnit + 8] == 0 && units[20 * activeUnit + 16] == 0) {
                                    damage *= 2;
                                }
                                units[20 * activeUnit + 17] = 31;
                                step++;
                                units[20 * activeUnit + 16] += damage;
                                fadeCounter = 2;
                                break frameLogic;
                            }
                            case 17: {
                                if (--fadeCounter >= 0) {
                                    break frameLogic;
                                }
                                // splash damage on the 3x3 area around the target
                                int left = units[20 * activeUnit + 1] - 1;
                                int top = units[20 * activeUnit + 2] - 1;
                                for (int cell = 0; cell < 9; cell++) {
                                    // Each cell's splash starts afresh, so a critical doubles it
                                    // for that target alone.
                                    int splash = weaponStats[stateVars[29] * 5 + 0] * 7 / 10;
                                    byte occupant = occupants[left + cell / 3][top + cell % 3];
                                    // Cell 4 is the target's own cell, already hit at step 16.
                                    // Values whose top bits are 0 or 1 are the player (1) or a
                                    // unit, so objects and empty cells are skipped, and the player
                                    // can be caught in the splash.
                                    if (occupant >> 5 <= 1 && cell != 4 && occupant != 0) {
                                        if (occupant == 1) {
                                            stateVars[18] = Math.abs(random.nextInt() % 5) - 10;
                                            stateVars[19] = Math.abs(random.nextInt() % 10) - 30;
                                            stateVars[17] = 31;
                                            stateVars[16] += splash;
                                        } else {
                                            int target = occupant & 0x1f;
                                            units[20 * target + 0] = 1;
                                            units[20 * target + 18] = Math.abs(random.nextInt() % 5) - 10;
                                            units[20 * target + 19] = Math.abs(random.nextInt() % 10) - 30;
                                            if (Math.abs(random.nextInt() % 100) < weaponStats[stateVars[29] * 5 + 3]
                                                    || units[20 * target + 8] == 0 && units[20 * target + 16] == 0) {
                                                splash *= 2;
                                            }
                                            units[20 * target + 17] = 31;
                                            units[20 * target + 16] += splash;
                                        }
                                    }
                                }
                                // Back to step 16 for the next shot, after the pause set by
                                // fadeCounter.
                                step--;
                                break frameLogic;
                            }
                            case 30:
                                // Step 30 applies all pending damage. The player's hit points drop
                                // by stateVars[16] outside cheat mode.
                                fadeCounter = 2;
                                animFrame = 12;
                                attackTimer = 0;
                                if (!cheatMode) {
                                    stateVars[14] -= stateVars[16];
                                }
                                stateVars[16] = 0;
                                for (int unit = 0; unit < 8; unit++) {
                                    if (units[20 * unit + 0] != 0) {
                                        units[20 * unit + 14] -= units[20 * unit + 16];
                                        // Types 7 and up skip both rules: they get no death frame
                                        // here and are never alerted. Step 32 handles their burst.
                                        if (units[20 * unit + 11] <= 6) {
                                            if (units[20 * unit + 14] < 0) {
                                                units[20 * unit + 5] = 4;
                                                continue;
                                            }
                                            if (units[20 * unit + 8] == 0 && units[20 * unit + 16] > 0) {
                                                units[20 * unit + 8] = 1;
                                                units[20 * unit + 12] = -33;
                                            }
                                        }
                                        units[20 * unit + 16] = 0;
                                    }
                                }
                                step++;
                                selectedLine = 0;
                                attackTimer = 0;
                                break frameLogic;
                            case 31:
                                // Holds the hit effects for two more frames, then clears the unit
                                // markers.
                                if (--fadeCounter < 0) {
                                    step++;
                                    for (int unit = 0; unit < 8; unit++) {
                                        units[20 * unit + 12] = 0;
                                    }
                                }
                                break frameLogic;
                            case 32:
                                // Step 32 scans from selectedLine for units with hit points below
                                // 0. Types above 6 burst when they die, adding
                                // unitStats[type*7+2] to everyone in the surrounding 3x3.
                                // attackTimer counts those hits so step 30 runs again to apply
                                // them, which can chain. With no deaths left, the turn ends at -1.
                                while (selectedLine < 8) {
                                    if (units[20 * selectedLine + 0] != 0 && units[20 * selectedLine + 14] < 0) {
                                        animFrame = 9;
                                        activeUnit = selectedLine;
                                        fadeCounter = 5;
                                        if (units[20 * selectedLine + 11] > 6) {
                                            units[20 * selectedLine + 17] = 31;
                                            units[20 * selectedLine + 18] = Math.abs(random.nextInt() % 5) - 10;
                                            units[20 * selectedLine + 19] = Math.abs(random.nextInt() % 10) - 30;
                                            int left = units[20 * selectedLine + 1] - 1;
                                            int top = units[20 * selectedLine + 2] - 1;
                                            for (int cell = 0; cell < 9; cell++) {
                                                byte occupant = occupants[left + cell / 3][top + cell % 3];
                                                if (occupant >> 5 <= 1 && cell != 4 && occupant != 0) {
                                                    if (occupant == 1) {
                                                        stateVars[16] += unitStats[units[20 * selectedLine + 11] * 7 + 2];
                                                        stateVars[18] = Math.abs(random.nextInt() % 5) - 10;
                                                        stateVars[19] = Math.abs(random.nextInt() % 10) - 30;
                                                    } else {
                                                        int target = occupant & 0x1f;
                                                        units[20 * target + 16] += unitStats[units[20 * selectedLine + 11] * 7 + 2];
                                                        units[20 * target + 18] = Math.abs(random.nextInt() % 5) - 10;
                                                        units[20 * target + 19] = Math.abs(random.nextInt() % 10) - 30;
                                                    }
                                                    attackTimer++;
                                                }
                                            }
                                        }
                                        step++;
                                        break frameLogic;
                                    }
                                    selectedLine++;
                                }
                                if (attackTimer != 0) {
                                    step = 30;
                                    break frameLogic;
                                }
                                step = -1;
                                fadeCounter = 0;
                                break frameLogic;
                            // fadeCounter counts 5 frames with presence flipping between 1 and -1,
                            // so the dying unit blinks before its record is cleared on the last
                            // frame.
                            case 33:
                                if (--fadeCounter < 0) {
                                    selectedLine++;
                                    step--;
                                    break frameLogic;
                                }
                                units[20 * selectedLine + 0] = (fadeCounter & 1) == 0 ? 1 : -1;
                                if (fadeCounter == 0) {
                                    // Points are halved when difficultyLevel is below 2 and halved again
                                    // when below 1. For example, 100 gives 25 at difficultyLevel 0 and 50
                                    // at 1. Points are added only while scoring.
                                    int points = unitStats[units[20 * selectedLine + 11] * 7];
                                    if (difficultyLevel < 2) {
                                        points /= 2;
                                    }
                                    if (difficultyLevel < 1) {
                                        points /= 2;
                                    }
                                    if (scoring) {
                                        stateVars[21] += points;
                                    }
                                    int level;
                                    // level counts how many of the 5 thresholds the score has
                                    // reached. difficultyLevel never drops below baseDifficulty.
                                    for (level = 0; level < 5 && stateVars[21] >= scoreThresholds[level]; level++) {
                                    }
                                    difficultyLevel = baseDifficulty > level ? baseDifficulty : level;
                                    occupants[units[20 * selectedLine + 1]][units[20 * selectedLine + 2]] = 0;
                                    // Types 5 and 6 leave a message object when destroyed. Each
                                    // object is gated by its own flag, 44 or 49.
                                    if (units[20 * selectedLine + 11] == 5) {
                                        addObject(5, 5, 1, 6, 3, 0, 3, 44, 75);
                                    }
                                    if (units[20 * selectedLine + 11] == 6) {
                                        addObject(5, 2, 7, 3, 4, 0, 1, 49, 15);
                                    }
                                    for (int field = 0; field < 20; field++) {
                                        units[20 * selectedLine + field] = 0;
                                    }
                                    // Marks this slot in the room's defeated mask, so spawnUnit
                                    // leaves it empty while the room timer runs.
                                    cooldowns[37 + stateVars[68]] |= 1 << selectedLine;
                                    animFrame = 0;
                                }
                                break frameLogic;
                            default:
                                break frameLogic;
                        }
                        // Reached only from steps 10 and 11. -6 moves min(missing, reserve) from
                        // the reserve into the clip and ends the turn; without canReload it does
                        // nothing.
                        if (currentKey == -6 && amount > 0) {
                            if (!canReload) {
                                break;
                            }
                            if (amount > stateVars[62 + stateVars[22] - 2]) {
                                amount = stateVars[62 + stateVars[22] - 2];
                            }
                            stateVars[46 + stateVars[29]] += amount;
                            stateVars[62 + stateVars[22] - 2] -= amount;
                            step = -1;
                            animFrame = 0;
                            break;
                        }
                        if (currentKey == Canvas.KEY_NUM0) {
                            step = 0;
                            animFrame = 0;
                            break;
                        }
                        // Kind 5 fires at all targets. Other kinds pick one target, cycling
                        // targetIndex through the targetCount entries with the direction keys. With
                        // no targets, fire ends the turn doing nothing. Kind 7 takes the splash
                        // path at step 16.
                        switch (stateVars[22]) {
                            case 5:
                                animFrame = 10;
                                if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                    break frameLogic;
                                }
                                if (targetCount == 0) {
                                    step = -1;
                                    animFrame = 0;
                                    break frameLogic;
                                }
                                step = 14;
                                break frameLogic;
                            default:
                                animFrame = 2;
                                if (currentKey != Canvas.KEY_NUM4 && currentKey != -3 && currentKey != Canvas.KEY_NUM2 && currentKey != -1) {
                                    if (currentKey != Canvas.KEY_NUM6 && currentKey != -4 && currentKey != Canvas.KEY_NUM8 && currentKey != -2) {
                                        if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                            break frameLogic;
                                        }
                                        if (targetCount == 0) {
                                            step = -1;
                                            animFrame = 0;
                                            break frameLogic;
                                        }
                                        activeUnit = targetUnits[targetIndex];
                                        if (stateVars[22] == 7) {
                                            animFrame = 5;
                                            step = 16;
                                            break frameLogic;
                                        }
                                        animFrame = 9;
                                        step++;
                                        break frameLogic;
                                    }
                                    // Right or down selects the next target with wrap; left or up,
                                    // handled below, selects the previous one.
                                    if (++targetIndex >= targetCount) {
                                        targetIndex = 0;
                                    }
                                    break frameLogic;
                                }
                                if (--targetIndex < 0) {
                                    targetIndex = targetCount - 1;
                                }
                                break frameLogic;
                        }
                    // Enemy turn. Step 0 counts the turn in stateVars[80]. Steps 0 and 1 hand over
                    // to the selection loop after this switch, which picks the next unit and sets
                    // step 10. Step 10 runs that unit's action machine in units[13] and returns to
                    // step 1 when its actions are spent.
                    case 21:
                        switch (step) {
                            case 0:
                                selectedLine = 0;
                                hasActiveUnit = 0;
                                view = 20;
                                step++;
                                stateVars[80]++;
                                break;
                            case 1:
                                break;
                            case 10:
                                // fadeCounter adds a pause of that many frames between actions,
                                // and those idle frames also skip the playfield redraw.
                                if (fadeCounter > 0) {
                                    fadeCounter--;
                                    skipFrame = true;
                                    break frameLogic;
                                }
                                // Once an attack has set 1002, it is kept for the rest of the
                                // enemy turn. drawMarkers resets eventCode when the move arrows
                                // show on the player's turn.
                                if (eventCode != 1002) {
                                    eventCode = 0;
                                }
                                switch (units[20 * selectedLine + 13]) {
                                    // Start of an action: the unit is shown briefly, and state 1
                                    // decides next frame. A unit whose presence is -1 shows no
                                    // marker mode.
                                    case 0:
                                        animFrame = 6;
                                        if (units[20 * selectedLine + 0] == -1) {
                                            animFrame = 0;
                                        }
                                        fadeCounter = 1;
                                        units[20 * selectedLine + 13]++;
                                        break frameLogic;
                                    case 1: {
                                        fadeCounter = 2;
                                        // Player offset turned into the unit's own frame by
                                        // rotating with direction 4 - facing. The type's grid in
                                        // unitZones is read at [relY+4][relX+2], and offsets
                                        // outside that grid read as 0. A value of 1 means the
                                        // player is inside the unit's attack area; amount also
                                        // picks the noticeChances row below.
                                        int dx = stateVars[1] - units[20 * selectedLine + 1];
                                        int dy = stateVars[2] - units[20 * selectedLine + 2];
                                        // player position relative to the enemy's facing
                                        int relX = cosTable[4 - units[20 * selectedLine + 9] & 3] * dx - sinTable[4 - units[20 * selectedLine + 9] & 3] * dy;
                                        int relY = sinTable[4 - units[20 * selectedLine + 9] & 3] * dx + cosTable[4 - units[20 * selectedLine + 9] & 3] * dy;
                                        try {
                                            amount = unitZones[units[20 * selectedLine + 11]][relY + 4][relX + 2];
                                        } catch (final Exception e) {
                                            amount = 0;
                                        }
                                        // An alerted unit with the player in its area attacks when
                                        // a 0..31 roll is below unitStats[type*7+3] - Manhattan
                                        // distance + 1. For example, a stat of 10 at distance 3
                                        // gives a threshold of 8, so 8 rolls in 32 attack.
                                        if (units[20 * selectedLine + 8] != 0 && amount == 1 && Math.abs(random.nextInt() % 32) < unitStats[units[20
                                                * selectedLine + 11] * 7 + 3] - Math.abs(stateVars[1] - units[20 * selectedLine + 1])
                                                - Math.abs(stateVars[2] - units[20 * selectedLine + 2]) + 1) {
                                            units[20 * selectedLine + 13] = 10;
                                            animFrame = 8;
                                            hudEnabled = 1;
                                            break frameLogic;
                                        }
                                        // An unaware unit notices the player when a 0..15 roll is
                                        // below noticeChances[amount*5 + stateVars[69]/4].
                                        // stateVars[69] must stay below 20 for the column to stay
                                        // inside the row. Noticing uses up this action.
                                        if (units[20 * selectedLine + 8] == 0
                                                && Math.abs(random.nextInt() % 16) < noticeChances[amount * 5 + stateVars[69] / 4]) {
                                            units[20 * selectedLine + 8] = 1;
                                            units[20 * selectedLine + 12] = -33;
                                            units[20 * selectedLine + 13]++;
                                            break frameLogic;
                                        }
                                        // Starts from the unit's own cell; each move choice below
                                        // replaces these with its target cell.
                                        levelIndex = units[20 * selectedLine + 1];
                                        nextY = units[20 * selectedLine + 2];
                                        units[20 * selectedLine + 13]++;
                                        if (units[20 * selectedLine + 8] != 0) {
                                            // An alerted unit idles when a 0..31 roll is below
                                            // unitStats[type*7+5] + 4 - 2*difficultyLevel, so a higher
                                            // difficultyLevel means fewer idle turns. For example, 6 + 4
                                            // - 2*1 gives 8 in 32.
                                            if (Math.abs(random.nextInt() % 32)
                                                    < unitStats[units[20 * selectedLine + 11] * 7 + 5] + 4 - difficultyLevel * 2) {
                                                break frameLogic;
                                            }
                                            // Picks the moveChoices row. Row 6 is used when the player
                                            // is level with or behind the unit (relY >= 0). Ahead
                                            // of the unit, row 0 is straight in line, 1 is one
                                            // column off and 2 is further off, plus 3 when the
                                            // player is within two rows. Each type has 7 rows of 8
                                            // choices, and one column is picked at random.
                                            if (relY >= 0) {
                                                cursor = 6;
                                            } else {
                                                if (relX == 0) {
                                                    cursor = 0;
                                                } else if (Math.abs(relX) < 2) {
                                                    cursor = 1;
                                                } else {
                                                    cursor = 2;
                                                }
                                                if (relY > -3) {
                                                    cursor += 3;
                                                }
                                            }
                                            switch (moveChoices[units[20 * selectedLine + 11]][Math.abs(random.nextInt() % 8) + cursor * 8]) {
                                                // Choices 0 (step forward), 1 (step back by backSteps)
                                                // and 2 (sidestep toward the player's side) need a
                                                // free cell with tile exactly 0, and then go to step
                                                // 3 to commit. When blocked, fadeCounter is zeroed
                                                // and the step stays 2, so the action ends without
                                                // moving.
                                                case 0:
                                                    levelIndex = units[20 * selectedLine + 1] + forwardSteps[units[20 * selectedLine + 9] * 2 + 0];
                                                    nextY = units[20 * selectedLine + 2] + forwardSteps[units[20 * selectedLine + 9] * 2 + 1];
                                                    if (occupants[levelIndex][nextY] == 0 && mapTiles[levelIndex][nextY] == 0) {
                                                        units[20 * selectedLine + 13]++;
                                                        animFrame++;
                                                        if (units[20 * selectedLine + 0] == -1) {
                                                            animFrame = 0;
                                                        }
                                                        break;
                                                    }
                                                    fadeCounter = 0;
                                                    break;
                                                case 1:
                                                    levelIndex = units[20 * selectedLine + 1] + backSteps[units[20 * selectedLine + 9] * 2 + 0];
                                                    nextY = units[20 * selectedLine + 2] + backSteps[units[20 * selectedLine + 9] * 2 + 1];
                                                    if (occupants[levelIndex][nextY] == 0 && mapTiles[levelIndex][nextY] == 0) {
                                                        units[20 * selectedLine + 13]++;
                                                        animFrame++;
                                                        if (units[20 * selectedLine + 0] == -1) {
                                                            animFrame = 0;
                                                        }
                                                        break;
                                                    }
                                                    fadeCounter = 0;
                                                    break;
                                                case 2:
                                                    if (relX < 0) {
                                                        levelIndex = units[20 * selectedLine + 1] + forwardSteps[(units[20 * selectedLine + 9] + 3 & 3) * 2 + 0];
                                                        nextY = units[20 * selectedLine + 2] + forwardSteps[(units[20 * selectedLine + 9] + 3 & 3) * 2 + 1];
                                                    } else {
                                                        levelIndex = units[20 * selectedLine + 1] + forwardSteps[(units[20 * selectedLine + 9] + 1 & 3) * 2 + 0];
                                                        nextY = units[20 * selectedLine + 2] + forwardSteps[(units[20 * selectedLine + 9] + 1 & 3) * 2 + 1];
                                                    }
                                                    if (occupants[levelIndex][nextY] == 0 && mapTiles[levelIndex][nextY] == 0) {
                                                        units[20 * selectedLine + 13]++;
                                                        animFrame++;
                                                        break;
                                                    }
                                                    fadeCounter = 0;
                                                    break;
                                                case 3:
                                                    if (relX > 0) {
                                                        units[20 * selectedLine + 9]++;
                                                    } else {
                                                        units[20 * selectedLine + 9]--;
                                                    }
                                                    units[20 * selectedLine + 9] &= 3;
                                                    break;
                                                case 4:
                                                    if (relX == 0) {
                                                        units[20 * selectedLine + 9] += (new short[]{1, -1})[Math.abs(random.nextInt()
                                                                % 2)];
                                                    } else if (relX > 0) {
                                                        units[20 * selectedLine + 9]++;
                                                    } else {
                                                        units[20 * selectedLine + 9]--;
                                                    }
                                                    units[20 * selectedLine + 9] &= 3;
                                                    break;
                                                case 5:
                                                    attackTimer = 6;
                                                    units[20 * selectedLine + 13] = 20;
                                                    break;
                                                case 6:
                                                    units[20 * selectedLine + 6] = Math.abs(random.nextInt() % 3);
                                                    units[20 * selectedLine + 7] = 1;
                                                    units[20 * selectedLine + 13] = 30;
                                                    break;
                                                case 7:
                                                    attackTimer = 6;
                                                    units[20 * selectedLine + 13] = 40;
                                                    units[20 * selectedLine + 6] = Math.abs(random.nextInt() % 3) + 1;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (units[20 * selectedLine + 0] == -1) {
                                                animFrame = 0;
                                            }
                                            break frameLogic;
                                        }
                                        // An unaware unit wanders. Two rolls in eight step forward
                                        // onto any free walkable cell (tile >= 0), one turns one
                                        // way, one turns the other, and the rest stay put.
                                        switch (Math.abs(random.nextInt() % 8)) {
                                            case 0:
                                            case 1:
                                                levelIndex = units[20 * selectedLine + 1] + forwardSteps[units[20 * selectedLine + 9] * 2 + 0];
                                                nextY = units[20 * selectedLine + 2] + forwardSteps[units[20 * selectedLine + 9] * 2 + 1];
                                                if (occupants[levelIndex][nextY] == 0 && mapTiles[levelIndex][nextY] >= 0) {
                                                    units[20 * selectedLine + 13]++;
                                                    animFrame++;
                                                    break;
                                                }
                                                fadeCounter = 0;
                                                break;
                                            case 2:
                                                units[20 * selectedLine + 9] = (units[20 * selectedLine + 9] + 1) % 4;
                                                break;
                                            case 3:
                                                units[20 * selectedLine + 9] = (units[20 * selectedLine + 9] + 3) % 4;
                                                break;
                                            default:
                                                break;
                                        }
                                        // With pauseTimer2 at 0, the next end-of-action state
                                        // finishes this unit's turn, so wandering uses a single
                                        // action.
                                        pauseTimer2 = 0;
                                        break frameLogic;
                                    }
                                    // End of one action. pauseTimer2 counts the actions left this
                                    // turn; when it runs out, step 1 moves on to the next
                                    // unit.
                                    case 2:
                                        units[20 * selectedLine + 12] = 0;
                                        units[20 * selectedLine + 13] = 0;
                                        if (--pauseTimer2 <= 0) {
                                            step = 1;
                                            selectedLine++;
                                        }
                                        break frameLogic;
                                    case 3:
                                        // Commits the move chosen in state 1: the old cell is
                                        // cleared, the new one is marked with slot + 32, and the
                                        // cell is stored in the record.
                                        occupants[units[20 * selectedLine + 1]][units[20 * selectedLine + 2]] = 0;
                                        occupants[levelIndex][nextY] = (byte) (selectedLine | 0x20);
                                        units[20 * selectedLine + 1] = levelIndex;
                                        units[20 * selectedLine + 2] = nextY;
                                        fadeCounter = 2;
                                        units[20 * selectedLine + 13]++;
                                        break frameLogic;
                                    case 4:
                                        units[20 * selectedLine + 12] = 0;
                                        units[20 * selectedLine + 13] = 0;
                                        if (--pauseTimer2 <= 0) {
                                            step = 1;
                                            selectedLine++;
                                        }
                                        break frameLogic;
                                    case 10:
                                        units[20 * selectedLine + 12] = 0;
                                        units[20 * selectedLine + 13]++;
                                        // activeUnit equals selectedLine here, set by the
                                        // selection loop. Hits are the type's base count plus
                                        // extraHits[difficultyLevel][random 0..15], and always at least 1.
                                        attackTimer = unitStats[units[20 * activeUnit + 11] * 7 + 6] + extraHits[difficultyLevel][Math.abs(random.nextInt() % 16)];
                                        if (attackTimer == 0) {
                                            attackTimer++;
                                        }
                                        break frameLogic;
                                    case 11:
                                        // 1002 makes flushDrawQueue show the player's hit frames
                                        // while the attack lands.
                                        eventCode = 1002;
                                        queueSpriteRow((short) 26, centerX, 120, 50);
                                        if (!cheatMode) {
                                            // Damage loses a tenth per cell of distance: base ×
                                            // (11 - distance) / 10. For example, base 20 at
                                            // distance 3 gives 16. No damage is taken in
                                            // cheat mode.
                                            stateVars[14] -= unitStats[units[20 * activeUnit + 11] * 7 + 2] * (11
                                                    - Math.abs(stateVars[1] - units[20 * activeUnit + 1])
                                                    - Math.abs(stateVars[2] - units[20 * activeUnit + 2])) / 10;
                                        }
                                        units[20 * activeUnit + 13]++;
                                        break frameLogic;
                                    case 12:
                                        // Each hit checks for death before the next one. With hits
                                        // left, the machine returns to state 11; otherwise the
                                        // action ends.
                                        if (stateVars[14] < 0) {
                                            screen = 30;
                                            step = 0;
                                            break frameLogic;
                                        }
                                        if (--attackTimer > 0) {
                                            units[20 * activeUnit + 13] = 11;
                                        } else {
                                            units[20 * activeUnit + 13] = 0;
                                            if (--pauseTimer2 <= 0) {
                                                step = 1;
                                                selectedLine++;
                                            }
                                        }
                                        fadeCounter = 3;
                                        break frameLogic;
                                    // First part of the relocate choice: the unit blinks for
                                    // attackTimer frames, then its cell mark is cleared and its
                                    // turn ends, to carry on at state 21 on its next turn.
                                    case 20:
                                        units[20 * selectedLine + 0] = -units[20 * selectedLine + 0];
                                        if (attackTimer-- <= 0) {
                                            occupants[units[20 * selectedLine + 1]][units[20 * selectedLine + 2]] = 0;
                                            units[20 * selectedLine + 13]++;
                                            step = 1;
                                            selectedLine++;
                                        }
                                        break frameLogic;
                                    // Tries the four directions from a random start, looking for a
                                    // free walkable cell two steps from the player. If none is
                                    // found and the old cell is still free, the unit reappears
                                    // there through state 22. If the old cell was taken, its turn
                                    // ends and it tries again next turn.
                                    case 21: {
                                        attackTimer = 6;
                                        int dir = Math.abs(random.nextInt() % 4);
                                        int tries = 0;
                                        // look for a free cell two steps away from the player
                                        while (true) {
                                            if (tries >= 4) {
                                                if (occupants[units[20 * selectedLine + 1]][units[20 * selectedLine + 2]] == 0) {
                                                    units[20 * selectedLine + 13]++;
                                                    break frameLogic;
                                                }
                                                step = 1;
                                                selectedLine++;
                                                break frameLogic;
                                            }
                                            levelIndex = stateVars[1] + forwardSteps[dir * 2] * 2;
                                            nextY = stateVars[2] + forwardSteps[dir * 2 + 1] * 2;
                                            try {
                                                if (mapTiles[levelIndex][nextY] >= 0 && occupants[levelIndex][nextY] == 0) {
                                                    break;
                                                }
                                                dir++;
                                                dir &= 3;
                                            } catch (final Exception e) {
                                                dir++;
                                                dir &= 3;
                                            }
                                            tries++;
                                        }
                                        units[20 * selectedLine + 1] = levelIndex;
                                        units[20 * selectedLine + 2] = nextY;
                                        // (dir + 2) & 3 is the reverse of the search direction, so
                                        // the unit ends up facing the player.
                                        units[20 * selectedLine + 9] = dir + 2 & 3;
                                        units[20 * selectedLine + 13]++;
                                        break frameLogic;
                                    }
                                    // Blinks back in, and restores its occupants mark once
                                    // attackTimer runs out.
                                    case 22:
                                        animFrame = 6;
                                        units[20 * selectedLine + 0] = -units[20 * selectedLine + 0];
                                        if (attackTimer-- <= 0) {
                                            occupants[units[20 * selectedLine + 1]][units[20 * selectedLine + 2]] = (byte) (selectedLine | 0x20);
                                            units[20 * selectedLine + 13] = 0;
                                            step = 1;
                                            selectedLine++;
                                        }
                                        break frameLogic;
                                    // Charge: units[6] holds turns still to wait and units[7] the
                                    // hits built up. Each turn spends one of the first and adds
                                    // one to the second, then blinks in state 31. When units[6]
                                    // drops below 0, state 32 attacks with units[7] hits if the
                                    // player is in its area. units[6] = 2 gives three turns of
                                    // build-up and an attack of 4 hits.
                                    case 30:
                                        animFrame = 6;
                                        if (units[20 * selectedLine + 6] < 0) {
                                            units[20 * activeUnit + 13] = 32;
                                            break frameLogic;
                                        }
                                        units[20 * selectedLine + 6]--;
                                        units[20 * selectedLine + 7]++;
                                        units[20 * activeUnit + 13]++;
                                        attackTimer = 5;
                                        break frameLogic;
                                    case 31:
                                        units[20 * selectedLine + 0] = -units[20 * selectedLine + 0];
                                        if (attackTimer-- <= 0) {
                                            units[20 * activeUnit + 13] = 30;
                                            step = 1;
                                            selectedLine++;
                                        }
                                        break frameLogic;
                                    case 32: {
                                        int dx = stateVars[1] - units[20 * selectedLine + 1];
                                        int dy = stateVars[2] - units[20 * selectedLine + 2];
                                        int relX = cosTable[4 - units[20 * selectedLine + 9] & 3] * dx - sinTable[4 - units[20 * selectedLine + 9] & 3] * dy;
                                        int relY = sinTable[4 - units[20 * selectedLine + 9] & 3] * dx + cosTable[4 - units[20 * selectedLine + 9] & 3] * dy;
                                        try {
                                            amount = unitZones[units[20 * selectedLine + 11]][relY + 4][relX + 2];
                                        } catch (final Exception e) {
                                            amount = 0;
                                        }
                                        if (amount == 1) {
                                            units[20 * selectedLine + 12] = 0;
                                            attackTimer = units[20 * selectedLine + 7];
                                            units[20 * activeUnit + 13] = 11;
                                            break frameLogic;
                                        }
                                        units[20 * activeUnit + 13] = 0;
                                        step = 1;
                                        selectedLine++;
                                        break frameLogic;
                                    }
                                    // Summon choice: the unit blinks first, then its presence is
                                    // set back to 1.
                                    case 40:
                                        units[20 * selectedLine + 0] = -units[20 * selectedLine + 0];
                                        if (attackTimer-- <= 0) {
                                            units[20 * selectedLine + 0] = 1;
                                            units[20 * selectedLine + 13]++;
                                            animFrame = 0;
                                        }
                                        break frameLogic;
                                    // On each turn while units[6] lasts, up to two empty slots
                                    // among 0 to 4 get type 2 units, each two cells from the
                                    // player in a random direction; spawnEnemy may still reject
                                    // the cell. Once the count runs out, state 42 waits seven
                                    // frames.
                                    case 41: {
                                        if (units[20 * selectedLine + 6]-- < 0) {
                                            units[20 * selectedLine + 13]++;
                                            units[20 * selectedLine + 7] = 6;
                                            break frameLogic;
                                        }
                                        int freeSlots = 0;
                                        for (int slot = 0; slot < 5; slot++) {
                                            if (units[20 * slot + 0] == 0) {
                                                freeSlots++;
                                            }
                                        }
                                        if (freeSlots > 0) {
                                            int summoned = 0;
                                            for (int slot = 0; slot < 5; slot++) {
                                                if (units[20 * slot + 0] == 0) {
                                                    if (summoned >= 2) {
                                                        break;
                                                    }
                                                    int dir = Math.abs(random.nextInt() % 4);
                                                    spawnEnemy(2, stateVars[1] + sinTable[dir] * 2, stateVars[2] + cosTable[dir] * 2, slot);
                                                    summoned++;
                                                }
                                            }
                                        }
                                        step = 1;
                                        units[20 * activeUnit + 13] = 0;
                                        selectedLine++;
                                        break frameLogic;
                                    }
                                    // After the wait, the unit's cell mark is restored and it goes
                                    // back to state 0 for its next turn.
                                    case 42:
                                        if (units[20 * selectedLine + 7]-- <= 0) {
                                            occupants[units[20 * selectedLine + 1]][units[20 * selectedLine + 2]] = (byte) (selectedLine | 0x20);
                                            units[20 * selectedLine + 13] = 0;
                                            step = 1;
                                            selectedLine++;
                                        }
                                        break frameLogic;
                                    default:
                                        break frameLogic;
                                }
                            default:
                                break frameLogic;
                        }
                        // Music follows alert state: track 1 while any present unit is alerted,
                        // otherwise 0, switched only on a change.
                        for (int unit = 0; unit < 8; unit++) {
                            if (units[20 * unit + 0] != 0 && units[20 * unit + 8] == 1) {
                                hasActiveUnit = 1;
                            }
                        }
                        if (trackInPlay != hasActiveUnit) {
                            trackInPlay = hasActiveUnit;
                            currentSong = trackInPlay;
                            if (!muted) {
                                playTrack(trackInPlay);
                            }
                        }
                        // find the next enemy that still has to act this turn
                        while (true) {
                            if (selectedLine >= 8) {
                                screen = 20;
                                step = 0;
                                animFrame = 0;
                                break frameLogic;
                            }
                            activeUnit = selectedLine;
                            // A unit acts only if present and with an alert value below 2. Types
                            // above 6 are spawned with 2 and never act.
                            if (units[20 * selectedLine + 0] != 0 && units[20 * selectedLine + 8] < 2) {
                                pauseTimer2 = unitStats[units[20 * selectedLine + 11] * 7 + 1];
                                step = 10;
                                fadeCounter = 0;
                                break frameLogic;
                            }
                            selectedLine++;
                        }
                    // Game over. The best score goes to counters[7] only while scoring.
                    case 30:
                        // stateVars[5] = 64 selects the game-over entry of animFrames.
                        stateVars[5] = 64;
                        stateVars[12] = 0;
                        animFrame = 0;
                        hudEnabled = 0;
                        setLabel(1, null);
                        difficultyLevel = baseDifficulty;
                        if (scoring && counters[7] < stateVars[21]) {
                            counters[7] = stateVars[21];
                        }
                        screen++;
                        break;
                    // Switches paint to the closing-bars view, starts track 3 and falls through to
                    // 32.
                    case 31:
                        view = 30;
                        ++screen;
                        fadeOut = false;
                        currentSong = 3;
                        playTrack(3);
                    case 32:
                        // The key works only after paint's bars have passed 150 px (fadeCounter
                        // above 75). Returning to the title clears every flag.
                        if (fadeCounter * 2 > 150 && (currentKey == Canvas.KEY_NUM5 || currentKey == -5)) {
                            step = 0;
                            if (scoring && bestScore < stateVars[21]) {
                                bestScore = stateVars[21];
                            }
                            screen = 10;
                            for (int idx = 0; idx < flags.length; ++idx) {
                                flags[idx] = 0;
                            }
                        }
                        break;
                    // Runs the chain at currentNode in the current room's eventRecords row. Step 0
                    // skips records whose gate flag is set, then jumps to step type*10: 10 is a
                    // room exit with a yes/no choice, and 20 is a message that can set a flag.
                    case 40:
                        switch (step) {
                            case 0:
                                selectedRow = 0;
                                while (eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8] != 0
                                        && flags[eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8]] != 0) {
                                    currentNode = eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 1] - 1;
                                }
                                step = eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 2] * 10;
                                break frameLogic;
                            case 10:
                                view = 50;
                                hudEnabled = 1;
                                // Exit records: +7 is the prompt string. amount = that index + 1
                                // makes the choice rows strings[+1] and strings[+2] after the
                                // prompt.
                                currentText = strings[eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 7]];
                                amount = eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 7] + 1;
                                step++;
                                break frameLogic;
                            case 11:
                                if (currentKey != Canvas.KEY_NUM2 && currentKey != -1 && currentKey != Canvas.KEY_NUM8 && currentKey != -2) {
                                    if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                        break frameLogic;
                                    }
                                    // Yes moves the player to cell +4,+5 with facing +6 in room
                                    // +3, starts the old room's timer and rebuilds the room
                                    // through screen 19. No returns to the turn.
                                    if (selectedRow == 0) {
                                        screen = 19;
                                        step = 0;
                                        view = 0;
                                        stateVars[1] = eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 4];
                                        stateVars[2] = eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 5];
                                        stateVars[9] = eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 6];
                                        // The timer starts only when idle, so leaving again does
                                        // not extend it.
                                        if (cooldowns[stateVars[68]] <= 0) {
                                            cooldowns[stateVars[68]] = 250;
                                        }
                                        stateVars[68] = eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 3];
                                        stageX = -1;
                                        stageY = -1;
                                        break frameLogic;
                                    }
                                    if (!muted) {
                                        playTrack(currentSong);
                                    }
                                    screen = 20;
                                    step = 0;
                                    break frameLogic;
                                }
                                selectedRow ^= 1;
                                view = 51;
                                break frameLogic;
                            // Message records show text +4 while flag +3 is clear and text +5 once
                            // it is set. Subtype +7 picks the choice rows: 0 uses strings[88] and
                            // [89], 2 to 4 use [13] and [14], and others the rows after the text.
                            case 20:
                                view = 50;
                                hudEnabled = 1;
                                if (flags[eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 3]] == 0) {
                                    currentText = strings[eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 4]];
                                    amount = eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 4] + 1;
                                } else {
                                    currentText = strings[eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 5]];
                                    amount = eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 5] + 1;
                                }
                                switch (eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 7]) {
                                    case 0:
                                        amount = 88;
                                        break;
                                    case 2:
                                    case 3:
                                    case 4:
                                        amount = 13;
                                        break;
                                    default:
                                        break;
                                }
                                step++;
                                break frameLogic;
                            // Fire pages through the text. On the last page it returns to the turn
                            // and applies the subtype: 0 sets flag +6 while flag +3 is clear, and
                            // when flag +3 is 80 to 95 it also sets the echo flag and opens the
                            // document list at it. 1 sets flag +6 once flag +3 is set.
                            case 21:
                                if (scrollPos + linesPerPage < lineCount) {
                                    if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                        break frameLogic;
                                    }
                                    scrollPos += linesPerPage;
                                    view = 51;
                                    break frameLogic;
                                }
                                if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                    break frameLogic;
                                }
                                screen = 20;
                                step = 0;
                                switch (eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 7]) {
                                    case 0:
                                        selectedRow = eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 3];
                                        if (flags[eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 3]] == 0) {
                                            flags[eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 6]] = 1;
                                        }
                                        if (eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 3] >= 80
                                                && eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 3] <= 95) {
                                            flags[eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 3] + 36] = 1;
                                            screen = 80;
                                            step = 49;
                                        }
                                        break frameLogic;
                                    case 1:
                                        if (flags[eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 3]] != 0) {
                                            flags[eventRecords[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 6]] = 1;
                                        }
                                        break frameLogic;
                                    case 2:
                                        amount = 0;
                                        break frameLogic;
                                    default:
                                        break frameLogic;
                                }
                            default:
                                break frameLogic;
                        }
                    // Interaction with the object in slot currentNode, by type: messages (5, 14,
                    // 23, 127 to 129), weapons (88), ammunition (89), items (90) and saving (130).
                    // Each shows text in view 50 with a yes/no pair. Taking costs the turn (screen
                    // 21), while declining returns to the player's turn (screen 20).
                    case 50:
                        switch (objects[currentNode][5]) {
                            case 5:
                            case 14:
                            case 23:
                            case 127:
                            case 128:
                            case 129:
                                switch (step) {
                                    case 0:
                                        view = 50;
                                        animFrame = 0;
                                        selectedLine = 0;
                                        selectedRow = 0;
                                        cursor = objects[currentNode][9];
                                        amount = cursor + 1;
                                        step++;
                                        currentText = strings[cursor];
                                        // Type 128 with its flag already set shows strings[27]
                                        // instead and overwrites the choice row strings[amount]
                                        // with strings[271]. That change to the shared strings
                                        // array lasts until the text page is reloaded.
                                        if (flags[objects[currentNode][10]] == 1 && objects[currentNode][5] == 128) {
                                            currentText = strings[27];
                                            strings[amount + 0] = strings[271];
                                        }
                                        break frameLogic;
                                    case 1:
                                        if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                            break frameLogic;
                                        }
                                        // Taking an object removes it, except type 128. A document
                                        // flag in 80..95 opens the document list on it the first
                                        // time it is taken. Flag [10] is then set.
                                        if (selectedLine == 0) {
                                            screen = 21;
                                            step = 0;
                                            view = 20;
                                            if (objects[currentNode][5] != 128) {
                                                objects[currentNode][0] = 0;
                                                occupants[objects[currentNode][1]][objects[currentNode][2]] = 0;
                                            }
                                            if (objects[currentNode][10] >= 80 && objects[currentNode][10] <= 95 && flags[objects[currentNode][10]] == 0) {
                                                screen = 80;
                                                step = 49;
                                                view = 0;
                                                selectedRow = objects[currentNode][10];
                                            }
                                            flags[objects[currentNode][10]] = 1;
                                            if (objects[currentNode][10] >= 80 && objects[currentNode][10] <= 95) {
                                                flags[objects[currentNode][10] + 36] = 1;
                                            }
                                            break frameLogic;
                                        }
                                        if (!muted) {
                                            playTrack(currentSong);
                                        }
                                        screen = 20;
                                        step = 0;
                                        break frameLogic;
                                    default:
                                        break frameLogic;
                                }
                            case 88:
                                switch (step) {
                                    case 0:
                                        view = 50;
                                        selectedLine = 0;
                                        selectedRow = 0;
                                        cursor = objects[currentNode][9];
                                        amount = 144;
                                        // Weapon text joins three strings per weapon id, at 205,
                                        // 243 and 227 plus the id. amount 144 makes strings[144]
                                        // and [145] the choice rows.
                                        currentText = strings[205 + cursor] + " \n" + strings[243 + cursor] + " \n" + strings[227 + cursor];
                                        step++;
                                        break frameLogic;
                                    case 1:
                                        if (currentKey == Canvas.KEY_NUM2 || currentKey == -1 || currentKey == Canvas.KEY_NUM8 || currentKey == -2) {
                                            selectedLine ^= 1;
                                            selectedRow = selectedLine;
                                            view = 51;
                                        }
                                        if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                            break frameLogic;
                                        }
                                        if (selectedLine == 0) {
                                            view = 20;
                                            screen = 21;
                                            step = 0;
                                            animFrame = 0;
                                            flags[objects[currentNode][10]] = 1;
                                            objects[currentNode][0] = 0;
                                            occupants[objects[currentNode][1]][objects[currentNode][2]] = 0;
                                            // Appends the weapon id to the list at 29 + count and
                                            // fills its clip to full size.
                                            stateVars[29 + stateVars[45]++] = cursor;
                                            stateVars[46 + cursor] = weaponStats[cursor * 5 + 2];
                                            break frameLogic;
                                        }
                                        if (!muted) {
                                            playTrack(currentSong);
                                        }
                                        screen = 20;
                                        step = 0;
                                        break frameLogic;
                                    default:
                                        break frameLogic;
                                }
                            case 89:
                                switch (step) {
                                    case 0:
                                        view = 50;
                                        selectedLine = 0;
                                        selectedRow = 0;
                                        cursor = objects[currentNode][9];
                                        amount = 144;
                                        step++;
                                        currentText = strings[333] + " \n(" + strings[221 + cursor] + ") \n" + strings[334];
                                        // A reserve at twice the pack size or more adds
                                        // strings[272] and jumps to step 2, where fire only closes
                                        // the dialog.
                                        if (stateVars[62 + cursor] >= ammoPacks[cursor] * 2) {
                                            currentText += " \n" + strings[272];
                                            amount = 13;
                                            step++;
                                        }
                                        break frameLogic;
                                    case 1:
                                        if (currentKey == Canvas.KEY_NUM2 || currentKey == -1 || currentKey == Canvas.KEY_NUM8 || currentKey == -2) {
                                            selectedLine ^= 1;
                                            selectedRow = selectedLine;
                                            view = 51;
                                        }
                                        if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                            break frameLogic;
                                        }
                                        if (selectedLine == 0) {
                                            screen = 21;
                                            step = 0;
                                            view = 20;
                                            animFrame = 0;
                                            flags[objects[currentNode][10]] = 1;
                                            objects[currentNode][0] = 0;
                                            occupants[objects[currentNode][1]][objects[currentNode][2]] = 0;
                                            // Adds one pack to this kind's reserve. The check is
                                            // made at step 0 only, so a reserve of 59 for kind 0
                                            // becomes 89.
                                            stateVars[62 + cursor] += ammoPacks[cursor];
                                            break frameLogic;
                                        }
                                        if (!muted) {
                                            playTrack(currentSong);
                                        }
                                        screen = 20;
                                        step = 0;
                                        break frameLogic;
                                    case 2:
                                        if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                            break frameLogic;
                                        }
                                        view = 50;
                                        if (!muted) {
                                            playTrack(currentSong);
                                        }
                                        screen = 20;
                                        step = 0;
                                        break frameLogic;
                                    default:
                                        break frameLogic;
                                }
                            case 90:
                                switch (step) {
                                    case 0:
                                        view = 50;
                                        selectedLine = 0;
                                        selectedRow = 0;
                                        cursor = objects[currentNode][9];
                                        amount = 144;
                                        animFrame = 0;
                                        step++;
                                        currentText = strings[259 + cursor] + " \n" + strings[263 + cursor];
                                        // The item list holds five entries; at five, the pickup is
                                        // refused the same way.
                                        if (stateVars[28] >= 5) {
                                            currentText += " \n" + strings[272];
                                            amount = 13;
                                            step++;
                                        }
                                        break frameLogic;
                                    case 1:
                                        if (currentKey == Canvas.KEY_NUM2 || currentKey == -1 || currentKey == Canvas.KEY_NUM8 || currentKey == -2) {
                                            selectedLine ^= 1;
                                            selectedRow = selectedLine;
                                            view = 51;
                                        }
                                        if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                            break frameLogic;
                                        }
                                        if (selectedLine == 0) {
                                            screen = 21;
                                            step = 0;
                                            view = 20;
                                            flags[objects[currentNode][10]] = 1;
                                            objects[currentNode][0] = 0;
                                            occupants[objects[currentNode][1]][objects[currentNode][2]] = 0;
                                            // Appends the item id at 23 + count.
                                            stateVars[23 + stateVars[28]] = cursor;
                                            stateVars[28]++;
                                            break frameLogic;
                                        }
                                        if (!muted) {
                                            playTrack(currentSong);
                                        }
                                        screen = 20;
                                        step = 0;
                                        break frameLogic;
                                    case 2:
                                        if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                            break frameLogic;
                                        }
                                        view = 50;
                                        if (!muted) {
                                            playTrack(currentSong);
                                        }
                                        screen = 20;
                                        step = 0;
                                        break frameLogic;
                                    default:
                                        break frameLogic;
                                }
                            case 130:
                                switch (step) {
                                    case 0:
                                        view = 50;
                                        animFrame = 0;
                                        selectedLine = 0;
                                        selectedRow = 0;
                                        cursor = 150;
                                        amount = cursor + 1;
                                        step++;
                                        currentText = strings[cursor];
                                        break frameLogic;
                                    case 1:
                                        if (currentKey == Canvas.KEY_NUM2 || currentKey == -1 || currentKey == Canvas.KEY_NUM8 || currentKey == -2) {
                                            selectedLine ^= 1;
                                            selectedRow = selectedLine;
                                            view = 51;
                                        }
                                        if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                            break frameLogic;
                                        }
                                        if (selectedLine == 0) {
                                            screen = 21;
                                            step = 0;
                                            view = 20;
                                            // Marks that a save exists and that continuing should
                                            // restore it (screen 15), then writes the type 0
                                            // record.
                                            flags[132] = 1;
                                            flags[133] = 0;
                                            saveRecords(0);
                                            break frameLogic;
                                        }
                                        if (!muted) {
                                            playTrack(currentSong);
                                        }
                                        screen = 20;
                                        step = 0;
                                        break frameLogic;
                                    default:
                                        break frameLogic;
                                }
                            default:
                                break frameLogic;
                        }
                    // Story sequence that populateRoom starts in rooms 0 and 35. Step 0 pages
                    // strings[146 + episode], 10 sets the appearance, 11 blinks the player in
                    // episode 0, and 12 waits for -6, then opens event record 1 of the room.
                    case 60:
                        switch (step) {
                            case 0:
                                setLabel(0, strings[281]);
                                attackTimer = 146 + stateVars[20];
                                cachedLines = wrapText(strings[146 + stateVars[20]], 238);
                                view = 60;
                                if (cachedLines != null) {
                                    lineCount = cachedLines.length;
                                }
                                if (scrollPos < lineCount) {
                                    if (currentKey != Canvas.KEY_NUM5 && currentKey != -5 && currentKey != -6) {
                                        break frameLogic;
                                    }
                                    scrollPos += linesPerPage;
                                    break frameLogic;
                                }
                                setLabel(0, null);
                                scrollPos = 0;
                                lineCount = 0;
                                step = 10;
                                view = 0;
                                break frameLogic;
                            case 10:
                                hudEnabled = 0;
                                view = 20;
                                stateVars[12] = 0;
                                if (stateVars[20] == 0) {
                                    stateVars[5] = 64;
                                    fadeCounter = 20;
                                    step++;
                                    break frameLogic;
                                }
                                stateVars[5] = 10;
                                step = 12;
                                fadeCounter = 2;
                                break frameLogic;
                            case 11:
                                if (fadeCounter < 10) {
                                    // Flips the player's visibility each frame for the last ten
                                    // frames of the countdown.
                                    stateVars[0] = -stateVars[0];
                                }
                                if (--fadeCounter > 0) {
                                    break frameLogic;
                                }
                                stateVars[0] = 1;
                                stateVars[5] = stateVars[22] * 4 + stateVars[9];
                                fadeCounter = 5;
                                step++;
                                break frameLogic;
                            case 12:
                                if (--fadeCounter > 0) {
                                    break frameLogic;
                                }
                                queueSprite((short) 25, centerX, centerY, 0);
                                setLabel(0, strings[280]);
                                currentNode = 1;
                                if (currentKey == -6) {
                                    setLabel(0, null);
                                    stateVars[0] = 1;
                                    screen = 40;
                                    step = 20;
                                    selectedLine = 0;
                                }
                                break frameLogic;
                            default:
                                break frameLogic;
                        }
                    // Ending text strings[148 + episode], paged by fire or -6. At the end it
                    // updates counters (last turns and score, fewest turns, best score) and shows
                    // the results view 74 through screen 75.
                    case 70:
                        animFrame = 0;
                        hudEnabled = 0;
                        setLabel(0, strings[281]);
                        setLabel(1, null);
                        attackTimer = 148 + stateVars[20];
                        cachedLines = wrapText(strings[148 + stateVars[20]], 238);
                        if (cachedLines != null) {
                            lineCount = cachedLines.length;
                        }
                        if (currentKey != Canvas.KEY_NUM5 && currentKey != -5 && currentKey != -6) {
                            break;
                        }
                        if (scrollPos + linesPerPage < lineCount) {
                            screen = 70;
                            scrollPos += linesPerPage;
                            break;
                        }
                        scrollPos = 0;
                        lineCount = 0;
                        setLabel(0, null);
                        counters[10] = stateVars[80];
                        counters[9] = stateVars[21];
                        // counters[8] of 0 means no finish yet, so the first finish always sets
                        // it.
                        if (counters[8] > stateVars[80] || counters[8] == 0) {
                            counters[8] = stateVars[80];
                        }
                        if (counters[7] < stateVars[21]) {
                            counters[7] = stateVars[21];
                        }
                        screen = 75;
                        view = 74;
                        break;
                    case 71:
                        view = 70;
                        ++screen;
                        break;
                    case 72:
                        ++view;
                        ++screen;
                        break;
                    case 73:
                        if (currentKey == Canvas.KEY_NUM5 || currentKey == -5) {
                            --view;
                            ++screen;
                        }
                        break;
                    case 74:
                        if (currentKey == Canvas.KEY_NUM5 || currentKey == -5) {
                            view = 74;
                            ++screen;
                        }
                        break;
                    // fadeCounter goes down by one per frame and is not reset on entry, so the key
                    // works once it is at or below 0.
                    case 75:
                        --fadeCounter;
                        if (fadeCounter > 0 || currentKey != Canvas.KEY_NUM5 && currentKey != -5) {
                            break;
                        }
                        stopSong();
                        step = 0;
                        screen = 10;
                        view = 0;
                        if (scoring && bestScore < stateVars[21]) {
                            bestScore = stateVars[21];
                        }
                        break;
                    // Pause menu. Step 0 shows the main list; fire opens step (selectedLine +
                    // 1)*10: 10 weapons, 20 items, 30 ammunition, 40 scenes, 50 documents, 60
                    // sound, 70 help. -6 asks to quit (80) and -7 resumes. Step -1 closes the menu
                    // and passes the turn to the enemies. break pauseMenu reaches the main list
                    // keys and break weaponList the weapon list keys.
                    case 80:
                        pauseMenu:
                        {
                            weaponList:
                            {
                                switch (step) {
                                    case -1:
                                        view = 20;
                                        hudEnabled = 1;
                                        if (!muted) {
                                            playTrack(currentSong);
                                        }
                                        setLabel(1, strings[279]);
                                        screen = 21;
                                        step = 0;
                                        animFrame = 0;
                                        // Once flag 87 (episode 0) or 95 (episode 1) is set,
                                        // closing the menu starts that episode's ending.
                                        if (flags[87] == 1 && stateVars[20] == 0 || flags[95] == 1 && stateVars[20] == 1) {
                                            screen = 70;
                                            view = 72;
                                            hudEnabled = 0;
                                        }
                                        fadeCounter--;
                                        break frameLogic;
                                    case 0:
                                        hudEnabled = 1;
                                        setLabel(0, strings[277]);
                                        setLabel(1, strings[278]);
                                        view = 80;
                                        pausePage = 0;
                                        selectedLine = 0;
                                        cursor = 0;
                                        amount = 0;
                                        step++;
                                        break pauseMenu;
                                    case 1:
                                        break pauseMenu;
                                    case 10:
                                        step++;
                                        cursor = 0;
                                        amount = 0;
                                        pausePage = 10;
                                        hudEnabled = 0;
                                        break weaponList;
                                    case 11:
                                        break weaponList;
                                    case 20:
                                        hudEnabled = 0;
                                        pausePage = 20;
                                        step++;
                                        break frameLogic;
                                    case 21:
                                        if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                            pausePage = 20;
                                            if (stateVars[28] > 0) {
                                                if (currentKey == Canvas.KEY_NUM2 || currentKey == -1) {
                                                    if (--cursor < 0) {
                                                        cursor = stateVars[28] - 1;
                                                    }
                                                    break frameLogic;
                                                }
                                                if (currentKey == Canvas.KEY_NUM8 || currentKey == -2) {
                                                    if (++cursor >= stateVars[28]) {
                                                        cursor = 0;
                                                    }
                                                    break frameLogic;
                                                }
                                            }
                                            if (currentKey == -7) {
                                                step = 0;
                                            }
                                            break frameLogic;
                                        }
                                        // An item works only below 100 hit points. It heals by
                                        // itemHealing[item] up to 100, then the list shifts down
                                        // and the freed slot becomes -1.
                                        if (stateVars[14] < 100 && stateVars[28] > 0) {
                                            stateVars[14] += itemHealing[stateVars[23 + cursor]];
                                            if (stateVars[14] > 100) {
                                                stateVars[14] = 100;
                                            }
                                            stateVars[28]--;
                                            // Shifts the later items down over the used one; for
                                            // example, items [2, 0, 3] using cursor 0 become [0,
                                            // 3, -1].
                                            while (cursor < stateVars[28]) {
                                                stateVars[23 + cursor] = stateVars[23 + cursor + 1];
                                                cursor++;
                                            }
                                            stateVars[23 + stateVars[28]] = -1;
                                            fadeCounter = 5;
                                            step = -1;
                                        }
                                        break frameLogic;
                                    case 30:
                                        pausePage = 30;
                                        step++;
                                        break frameLogic;
                                    case 31: {
                                        if (currentKey == -7) {
                                            step = 0;
                                            break frameLogic;
                                        }
                                        if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                            break frameLogic;
                                        }
                                        // weaponStats +4 is the kind, so kind-2 is the same reserve
                                        // index as stateVars[22]-2, which is set from that field.
                                        int ammoType = weaponStats[stateVars[29] * 5 + 4] - 2;
                                        // With an empty reserve the key does nothing. Otherwise it
                                        // reloads as the attack screen does and ends the turn
                                        // after a short pause.
                                        if (stateVars[62 + ammoType] <= 0) {
                                            break frameLogic;
                                        }
                                        cursor = weaponStats[stateVars[29] * 5 + 2];
                                        cursor -= stateVars[46 + stateVars[29]];
                                        if (cursor > 0) {
                                            if (cursor > stateVars[62 + stateVars[22] - 2]) {
                                                cursor = stateVars[62 + stateVars[22] - 2];
                                            }
                                            stateVars[46 + stateVars[29]] += cursor;
                                            stateVars[62 + stateVars[22] - 2] -= cursor;
                                        }
                                        view = 50;
                                        fadeCounter = 5;
                                        step = -1;
                                        break frameLogic;
                                    }
                                    case 40:
                                        pausePage = 40;
                                        cursor = 0;
                                        attackTimer = 0;
                                        // Scene entries of the current episode are flags 40 to 44
                                        // or 45 to 49. Their indices go into buffer for the list.
                                        for (int entry = stateVars[20] * 5; entry < stateVars[20] * 5 + 5; entry++) {
                                            if (flags[40 + entry] != 0) {
                                                buffer[attackTimer++] = (byte) entry;
                                            }
                                        }
                                        step++;
                                        break frameLogic;
                                    case 41:
                                        if (attackTimer > 0) {
                                            if (currentKey == Canvas.KEY_NUM2 || currentKey == -1) {
                                                if (cursor > 0) {
                                                    cursor--;
                                                }
                                                break frameLogic;
                                            }
                                            if (currentKey == Canvas.KEY_NUM8 || currentKey == -2) {
                                                if (cursor < attackTimer - 1) {
                                                    cursor++;
                                                }
                                                break frameLogic;
                                            }
                                            if (currentKey == -5 || currentKey == Canvas.KEY_NUM5) {
                                                step++;
                                                pausePage++;
                                            }
                                        }
                                        if (currentKey == -7) {
                                            step = 0;
                                        }
                                        break frameLogic;
                                    case 42:
                                        if (currentKey == -7) {
                                            pausePage = 40;
                                            step = 41;
                                        }
                                        break frameLogic;
                                    case 49:
                                        hudEnabled = 1;
                                        setLabel(0, null);
                                        setLabel(1, strings[278]);
                                        view = 80;
                                        pausePage = 50;
                                        cursor = 0;
                                        amount = 0;
                                        // Counts documents up to selectedRow so the list opens on
                                        // that entry. cursor becomes its row in a window of seven
                                        // (0 to 6 after the final decrement), and amount the
                                        // scroll needed beyond that, so the tenth document gives
                                        // cursor 6 and amount 3.
                                        for (int entry = 0; entry < 16; entry++) {
                                            if (flags[80 + entry] != 0) {
                                                cursor++;
                                            }
                                            if (cursor > 7) {
                                                amount = cursor - 7;
                                                cursor = 7;
                                            }
                                            if (80 + entry == selectedRow) {
                                                break;
                                            }
                                        }
                                        cursor--;
                                        break;
                                    case 50:
                                        break;
                                    case 51:
                                        if (currentKey != Canvas.KEY_NUM2 && currentKey != -1) {
                                            if (currentKey != Canvas.KEY_NUM8 && currentKey != -2) {
                                                if (currentKey == -7) {
                                                    step = 0;
                                                    break frameLogic;
                                                }
                                                if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                                    break frameLogic;
                                                }
                                                scrollPos = 0;
                                                step++;
                                                pausePage++;
                                                pauseTimer2 = 0;
                                                fadeCounter = 0;
                                                break frameLogic;
                                            }
                                            // Down on row 6 scrolls the window while entries
                                            // remain; attackTimer holds the list length.
                                            if (cursor == 6) {
                                                if (amount < attackTimer - 7) {
                                                    amount++;
                                                }
                                                break frameLogic;
                                            }
                                            if (cursor < attackTimer - 1) {
                                                cursor++;
                                            }
                                            break frameLogic;
                                        }
                                        if (cursor == 0) {
                                            if (amount > 0) {
                                                amount--;
                                            }
                                            break frameLogic;
                                        }
                                        cursor--;
                                        break frameLogic;
                                    case 52:
                                        if (scrollPos + linesPerPage < lineCount && (currentKey == Canvas.KEY_NUM8 || currentKey == -2)) {
                                            scrollPos += linesPerPage;
                                        }
                                        if (scrollPos - linesPerPage >= 0 && (currentKey == Canvas.KEY_NUM2 || currentKey == -1)) {
                                            scrollPos -= linesPerPage;
                                            if (scrollPos < 0) {
                                                scrollPos = 0;
                                            }
                                        }
                                        if (currentKey == -7) {
                                            scrollPos = 0;
                                            pausePage = 50;
                                            step = 50;
                                        }
                                        break frameLogic;
                                    case 60:
                                        pausePage = 60;
                                        selectedRow = 0;
                                        step++;
                                        setLabel(0, "更改");
                                    case 61:
                                        if (currentKey == -5 || currentKey == Canvas.KEY_NUM5 || currentKey == -6) {
                                            switch (selectedRow) {
                                                case 0:
                                                    muted = !muted; // toggle
                                                    if (muted) {
                                                        stopSong();
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        if (currentKey == -7) {
                                            step = 0;
                                            hudEnabled = 1;
                                        }
                                        break frameLogic;
                                    case 62:
                                        if (scrollPos + linesPerPage < lineCount && (currentKey == Canvas.KEY_NUM8 || currentKey == -2)) {
                                            scrollPos += linesPerPage;
                                        }
                                        if (scrollPos - linesPerPage >= 0 && (currentKey == Canvas.KEY_NUM2 || currentKey == -1)) {
                                            scrollPos -= linesPerPage;
                                            if (scrollPos < 0) {
                                                scrollPos = 0;
                                            }
                                        }
                                        if (currentKey == -7) {
                                            step = 0;
                                            selectedRow = 0;
                                            scrollPos = 0;
                                        }
                                        break frameLogic;
                                    case 70:
                                        step = 62;
                                        pausePage = 61;
                                        selectedRow = 0;
                                        hudEnabled = 0;
                                        break frameLogic;
                                    case 80:
                                        view = 50;
                                        currentText = strings[132];
                                        amount = 1;
                                        selectedRow = 1;
                                        step++;
                                    case 81:
                                        if (currentKey != Canvas.KEY_NUM2 && currentKey != -1) {
                                            if (currentKey != Canvas.KEY_NUM8 && currentKey != -2) {
                                                if (currentKey == -5 || currentKey == Canvas.KEY_NUM5) {
                                                    // Yes quits to the title and clears all flags and
                                                    // the turn scratch values. The stored record stays
                                                    // as it is until the next save.
                                                    if (selectedRow == 0) {
                                                        hudEnabled = 0;
                                                        if (scoring && bestScore < stateVars[21]) {
                                                            bestScore = stateVars[21];
                                                        }
                                                        screen = 10;
                                                        step = 0;
                                                        setLabel(0, null);
                                                        setLabel(1, null);
                                                        view = 0;
                                                        hasActiveUnit = 0;
                                                        pauseTimer2 = 0;
                                                        amount = 0;
                                                        cursor = 0;
                                                        selectedLine = 0;
                                                        for (int idx = 0; idx < flags.length; idx++) {
                                                            flags[idx] = 0;
                                                        }
                                                    } else {
                                                        step = 0;
                                                    }
                                                }
                                                if (currentKey == -7) {
                                                    step = 0;
                                                }
                                                break frameLogic;
                                            }
                                            selectedRow = 1;
                                            view = 50;
                                            break frameLogic;
                                        }
                                        selectedRow = 0;
                                        view = 50;
                                        break frameLogic;
                                    default:
                                        step = 0;
                                        break frameLogic;
                                }
                                // Reached from steps 49 and 50: rebuilds the document list from
                                // flags 80 to 95 and waits at step 51.
                                selectedRow = 0;
                                pausePage = 50;
                                hudEnabled = 0;
                                attackTimer = 0;
                                for (int entry = 0; entry < 16; entry++) {
                                    if (flags[80 + entry] != 0) {
                                        buffer[attackTimer++] = (byte) entry;
                                    }
                                }
                                step = 51;
                                break;
                            }
                            // Weapon list with a 3-row window. The highlighted weapon is previewed
                            // through loadBanner, and -7 restores the equipped weapon's picture.
                            if (currentKey != Canvas.KEY_NUM2 && currentKey != -1) {
                                if (currentKey != Canvas.KEY_NUM8 && currentKey != -2) {
                                    if (currentKey == -7) {
                                        loadBanner(stateVars[29]);
                                        step = 0;
                                        break;
                                    }
                                    if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                        break;
                                    }
                                    // move the chosen weapon to the front of the list
                                    int position = cursor + amount;
                                    int weapon = stateVars[29 + position];
                                    for (; position > 0; position--) {
                                        stateVars[29 + position] = stateVars[29 + position - 1];
                                    }
                                    stateVars[29] = weapon;
                                    stateVars[22] = weaponStats[stateVars[29] * 5 + 4];
                                    stateVars[5] = stateVars[22] * 4 + stateVars[9];
                                    pausePage++;
                                    fadeCounter = 5;
                                    step = -1;
                                    break;
                                }
                                // Three rows are visible. On row 2, down scrolls through amount
                                // while more weapons remain below.
                                if (cursor == 2) {
                                    if (amount < stateVars[45] - 3) {
                                        amount++;
                                    }
                                } else if (cursor < stateVars[45] - 1) {
                                    cursor++;
                                }
                                loadBanner(stateVars[29 + cursor + amount]);
                                break;
                            }
                            if (cursor == 0) {
                                if (amount > 0) {
                                    amount--;
                                }
                            } else {
                                cursor--;
                            }
                            loadBanner(stateVars[29 + cursor + amount]);
                            break;
                        }
                        if (currentKey == -6) {
                            setLabel(0, null);
                            setLabel(1, null);
                            step = 80;
                        }
                        if (currentKey == -7) {
                            if (!muted) {
                                playTrack(currentSong);
                            }
                            step = 0;
                            screen = 20;
                            view = 20;
                            setLabel(1, null);
                            setLabel(0, strings[279]);
                            if (flags[87] == 1 && stateVars[20] == 0 || flags[95] == 1 && stateVars[20] == 1) {
                                hudEnabled = 0;
                                stopSong();
                                attackTimer = 148 + stateVars[20];
                                screen = 70;
                                view = 72;
                            }
                            break;
                        }
                        if (currentKey != Canvas.KEY_NUM5 && currentKey != -5) {
                            if (currentKey != Canvas.KEY_NUM2 && currentKey != -1) {
                                if (currentKey != Canvas.KEY_NUM8 && currentKey != -2) {
                                    break;
                                }
                                pausePage = 0;
                                if (++selectedLine > 6) {
                                    selectedLine = 0;
                                }
                                break;
                            }
                            pausePage = 0;
                            if (--selectedLine < 0) {
                                selectedLine = 6;
                            }
                            break;
                        }
                        setLabel(0, null);
                        step = (selectedLine + 1) * 10;
                        break;
                    case 90:
                        if (currentKey == -5 || currentKey == Canvas.KEY_NUM5) {
                            screen = 10;
                        }
                        break;
                    case 91:
                        choice = -1;
                        currentText = choice == 2 ? strings[336] : strings[337];
                        if (choice != -1) {
                            ++screen;
                        }
                        break;
                    case 92:
                        if (currentKey == -5 || currentKey == Canvas.KEY_NUM5) {
                            screen = 90;
                            pausePage = 80;
                            selectedRow = 1;
                        }
                        break;
                    // Confirmation for starting over. Row 0 clears counters 7 to 12, the flags and
                    // every run array, runs initGame for the episode in hasActiveUnit, writes a
                    // fresh type 0 record and returns to the title. Row 1 goes back to screen 101.
                    case 100:
                        newGame:
                        {
                            if (currentKey == -5 || currentKey == Canvas.KEY_NUM5) {
                                screen = selectedRow != 0 ? 101 : 16;
                                if (screen == 16) {
                                    counters[11] = counters[12] = 0;
                                    stateVars = new int[96];
                                    units = new int[160];
                                    cooldowns = new int[74];
                                    flags = new byte[136];
                                    counters[7] = 0;
                                    counters[8] = 0;
                                    counters[9] = 0;
                                    counters[10] = 0;
                                    initGame(hasActiveUnit, 0);
                                    screen = 10;
                                    switch (hasActiveUnit) {
                                        case 0:
                                        case 1:
                                            break;
                                        case 2:
                                            counters[11] = counters[12] = 0;
                                            screen = 10;
                                            break;
                                        default:
                                            break newGame;
                                    }
                                    stateVars = new int[96];
                                    units = new int[160];
                                    cooldowns = new int[74];
                                    if (hasActiveUnit == 2) {
                                        flags = new byte[136];
                                        counters[7] = 0;
                                        counters[8] = 0;
                                    }
                                    hasActiveUnit &= 1;
                                    initGame(hasActiveUnit, 0);
                                    saveRecords(0);
                                }
                            }
                        }
                        if (currentKey != Canvas.KEY_NUM2 && currentKey != -1 && currentKey != Canvas.KEY_NUM8 && currentKey != -2) {
                            break;
                        }
                        selectedRow ^= 1;
                        view = 50;
                        break;
                    // Sets up the overwrite question and falls through to 102.
                    case 101:
                        selectedRow = 0;
                        view = 100;
                        ++screen;
                        hasActiveUnit = 0;
                    case 102:
                        // Row 0 clears the save marker and asks for confirmation in screen 100;
                        // row 1 returns to the title.
                        if (currentKey == -5 || currentKey == Canvas.KEY_NUM5) {
                            hasActiveUnit = selectedRow;
                            currentText = strings[141];
                            switch (selectedRow) {
                                case 0:
                                    flags[132] = 0;
                                    currentText = strings[138];
                                    flags[133] = 1;
                                    screen = 100;
                                    view = 102;
                                    break;
                                case 1:
                                    screen = 10;
                                    view = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (currentKey == Canvas.KEY_NUM2 || currentKey == -1 || currentKey == Canvas.KEY_NUM8 || currentKey == -2) {
                            selectedRow ^= 1;
                            view = 100;
                        }
                        break;
                    case 201:
                        if (currentKey == -7) {
                            quit();
                        }
                        break;
                    // Episode chooser: up and down toggle the row, fire or -6 starts episode 0 or
                    // 1 through screen 16, and -7 returns to the title.
                    case 1000:
                        view = 1000;
                        scrollPos = 0;
                        if (currentKey == Canvas.KEY_NUM2 || currentKey == -1 || currentKey == Canvas.KEY_NUM8 || currentKey == -2) {
                            selectedRow ^= 1;
                        }
                        if (currentKey != Canvas.KEY_NUM5 && currentKey != -5 && currentKey != -6) {
                            if (currentKey != -7) {
                                break;
                            }
                            screen = 10;
                            view = 10;
                            selectedRow = 0;
                            break;
                        }
                        if (selectedRow == 0) {
                            stateVars[20] = 0;
                        } else {
                            stateVars[20] = 1;
                        }
                        screen = 16;
                        view = 0;
                        setLabel(1, null);
                        break;
                    // Fire or -6 flips muted; paint shows strings[283] or [284] to match.
                    case 1003:
                        if (currentKey == -5 || currentKey == Canvas.KEY_NUM5 || currentKey == -6) {
                            muted = !muted; // toggle
                        } else if (currentKey == -7) {
                            view = 10;
                            screen = 11;
                            currentKey = -1;
                            setLabel(0, "选择");
                            setLabel(1, strings[276]);
                        }
                        break;
                    case 1004:
                        if (currentKey == -1 || currentKey == Canvas.KEY_NUM2) {
                            // Kept within 0..lastHelpPage.
                            scene.page = --scene.page < 0 ? 0 : scene.page;
                        } else if (currentKey == -2 || currentKey == Canvas.KEY_NUM8) {
                            scene.page = ++scene.page > scene.lastHelpPage ? scene.lastHelpPage : scene.page;
                        } else if (currentKey == -7) {
                            view = 10;
                            screen = 11;
                            currentKey = -1;
                            setLabel(0, "选择");
                            setLabel(1, strings[276]);
                        }
                        break;
                    case 1005:
                        if (currentKey == -1 || currentKey == Canvas.KEY_NUM2) {
                            scene.page = --scene.page < 0 ? 0 : scene.page;
                        } else if (currentKey == -2 || currentKey == Canvas.KEY_NUM8) {
                            scene.page = ++scene.page > scene.lastAboutPage ? scene.lastAboutPage : scene.page;
                        } else if (currentKey == -7) {
                            view = 10;
                            screen = 11;
                            currentKey = -1;
                            setLabel(0, "选择");
                            setLabel(1, strings[276]);
                        }
                        break;
                    case 1006:
                        resumeGame();
                        break;
                    case 1007:
                        handleExitPrompt();
                        break;
                    case 1008:
                        handleAdKeys();
                        break;
                    default:
                        break;
                }

                // repaint asks for a paint. The sleep spaces the passes at least 60 ms apart, even
                // in cheat mode.
                repaint();
                Thread.sleep(60);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends the MIDlet directly; errors are ignored.
     */
    public void quit()
    {
        try
        {
            midlet.notifyDestroyed();
        }
        catch(Exception exception) { }
    }

    /**
     * Adds noise + difficultyLevel - 2 to stateVars[69], then clamps it. At level 0 an attack (6)
     * adds 4 and waiting (-6) removes 8, and each level above 0 pushes every change up by one
     * more.
     */
    public void makeNoise(int noise)
    {
        // keep the value in 0..19
        stateVars[69] = stateVars[69] + noise + difficultyLevel - 2;
        if(stateVars[69] < 0)
            stateVars[69] = 0;
        if(stateVars[69] > 19)
            stateVars[69] = 19;
    }

    /**
     * Places a type 2 unit in the given slot near a cell, for the summon action. The cell may
     * shift by -1 on each axis, must lie at least one cell inside the map border, and must be open
     * floor with no occupant; otherwise nothing is placed.
     */
    public void spawnEnemy(int kind, int x, int y, int slot)
    {
        // New units only go into slots 0..7, and never while restoring is set.
        if(slot >= 8 || restoring != 0)
            return;
        x += Math.abs(random.nextInt() % 2) - 1;
        y += Math.abs(random.nextInt() % 2) - 1;
        if(x <= 0 || y <= 0 || mapTiles.length - 2 < x || mapTiles[0].length - 2 < y)
            return;
        if(mapTiles[x][y] == 0 && occupants[x][y] == 0)
        {
            units[20 * slot + 0] = 1;
            units[20 * slot + 11] = 2;
            units[20 * slot + 1] = x;
            units[20 * slot + 2] = y;
            // Scaled by a random 0..15 column of the difficultyLevel row, then divided by 10, e.g. 30 *
            // 12 / 10 = 36. Index 15 starts as the same value.
            units[20 * slot + 14] = (unitStats[18] * healthScales[difficultyLevel][Math.abs(random.nextInt() % 16)]) / 10;
            units[20 * slot + 15] = units[20 * slot + 14];
            units[20 * slot + 8] = 0;
            // Random facing 0 to 3.
            units[20 * slot + 9] = Math.abs(random.nextInt() % 4);
            units[20 * slot + 5] = 0;
            units[20 * slot + 12] = 0;
            units[20 * slot + 13] = 0;
            // Units mark their cell as slot + 32 (32..39). Objects use index + 64.
            occupants[x][y] = (byte)(slot + 32);
        }
    }

    /**
     * Adds the room's next unit in slot stateVars[71]. Nothing happens once eight are placed or
     * while restoring is set. A unit below its minimum level, or whose slot is marked defeated
     * while the room timer runs, still takes its slot but is left empty.
     */
    private void spawnUnit(int kind, int x, int y, int param, int minLevel)
    {
        skip:
        {
            if(stateVars[71] >= 8 || restoring != 0)
                return;
            if(minLevel > difficultyLevel)
                break skip;
            if(cooldowns[stateVars[68]] > 0 && (cooldowns[37 + stateVars[68]] & 1 << stateVars[71]) != 0)
                break skip;
            units[20 * stateVars[71] + 0] = 1;
            units[20 * stateVars[71] + 11] = kind;
            // Each axis may shift by -1. The shift is kept only when it lands on open, unoccupied
            // floor and the type is below 7.
            int i = x + (Math.abs(random.nextInt() % 2) - 1);
            int j = y + (Math.abs(random.nextInt() % 2) - 1);
            if(mapTiles[i][j] == 0 && occupants[i][j] == 0 && kind < 7)
            {
                x = i;
                y = j;
            }
            units[20 * stateVars[71] + 1] = x;
            units[20 * stateVars[71] + 2] = y;
            // unitStats holds 7 entries per kind. Entry 4 is the base value.
            units[20 * stateVars[71] + 14] = (unitStats[(7 * kind) + 4] * healthScales[difficultyLevel][Math.abs(random.nextInt() % 16)]) / 10;
            units[20 * stateVars[71] + 15] = units[20 * stateVars[71] + 14];
            units[20 * stateVars[71] + 8] = 0;
            units[20 * stateVars[71] + 9] = Math.abs(random.nextInt() % 4);
            units[20 * stateVars[71] + 5] = 0;
            units[20 * stateVars[71] + 12] = 0;
            units[20 * stateVars[71] + 13] = 0;
            if(kind > 6)
                units[20 * stateVars[71] + 8] = 2;
            occupants[x][y] = (byte)(stateVars[71] + 32);
            stateVars[71]++;
            return;
        }
        units[20 * stateVars[71] + 0] = 0;
        stateVars[71]++;
    }

    /**
     * Adds an object in the next slot unless flags[flag] is already set. It stores the cell,
     * projected position, depth and parameter, and marks the cell with slot + 64 so the player's
     * action key finds it. Slots fill from objectCount, which callers reset to 0 before populating
     * a room.
     */
    private void addObject(int type, int x, int y, int depthX, int depthY, int offsetX, int offsetY, int flag, int param)
    {
        if(flags[flag] != 0)
            return;
        objects[objectCount][0] = 1;
        objects[objectCount][1] = x;
        objects[objectCount][2] = y;
        objects[objectCount][5] = type;
        // Isometric projection, e.g. x 3, y 1 gives originX + 24 and originY + 24, minus the
        // given offsets.
        objects[objectCount][3] = (originX - (y * 12)) + x * 12 - offsetX;
        objects[objectCount][4] = originY + (y * 6) + x * 6 - offsetY;
        // Depth value. queueObjects divides it by 6 for draw order.
        objects[objectCount][8] = originY + (depthY * 6) + depthX * 6;
        objects[objectCount][10] = flag;
        objects[objectCount][9] = param;
        occupants[x][y] = (byte)(objectCount + 64);
        objectCount++;
    }

    /**
     * Draws the hit effect on each visible unit and on the player, then advances it. 27, 29 and 31
     * each show one frame and move to 28, 30 or 32, which show once more and then clear. Fields 18
     * and 19 jitter the position.
     */
    private void drawHits(Graphics graphics)
    {
        for(int i = 0; i < 8; i++)
        {
            if(units[20 * i + 0] <= 0 || units[20 * i + 17] == 0)
                continue;
            graphics.drawImage(sprites[units[20 * i + 17]], (units[20 * i + 3] + units[20 * i + 18]) - cameraX, (units[20 * i + 4] + units[20 * i + 19]) - cameraY, Graphics.TOP | Graphics.LEFT);
            switch(units[20 * i + 17])
            {
                case 27:
                case 29:
                case 31:
                    units[20 * i + 17]++;
                    break;

                case 28:
                case 30:
                case 32:
                    units[20 * i + 17] = 0;
                    break;
            }
        }

        // The player uses only effect 31, and stateVars[0] must be positive, so a blinking player
        // hides it.
        if(stateVars[0] <= 0 || stateVars[17] == 0)
            return;
        graphics.drawImage(sprites[stateVars[17]], centerX + stateVars[18], centerY + stateVars[19], Graphics.TOP | Graphics.LEFT);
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

    /**
     * Recomputes each present unit's screen position into fields 3 and 4, which drawHits and the
     * target markers read, and queues the unit in the depth row of its screen y. A negative
     * presence, mid-blink, skips the sprites for that frame.
     */
    private void queueUnits()
    {
        for(int k = 0; k < 8; k++)
        {
            int l = k * 20;
            if(units[l + 0] != 0)
            {
                // isometric screen position from the cell coordinates
                units[l + 3] = originX - units[l + 2] * 12 + units[l + 1] * 12;
                units[l + 4] = originY + (units[l + 2] * 12) / 2 + units[l + 1] * 6;
                if(units[l + 0] >= 0)
                {
                    int x = units[l + 3] - cameraX;
                    int y = units[l + 4] - cameraY;
                    // A positive field 12 queues that sprite before the body, otherwise sprite 41
                    // is queued. Negative values such as -33 queue sprite 33 after the body, so it
                    // draws on top within the row.
                    if(units[l + 12] > 0)
                        queueSpriteRow((short)units[l + 12], x, y, 0);
                    else
                        queueSprite((short)41, x, y, 0);
                    queueSpriteRow(unitFrames[units[l + 11]][units[l + 5] + units[l + 9]], x, y, 0);
                    if(units[l + 12] < 0)
                        queueSpriteRow((short)-units[l + 12], x, y, 0);
                }
            }
        }

    }

    /**
     * Queues each present object's sprite (its type) at its stored position, in the row given by
     * its depth minus the camera y, divided by 6.
     */
    private void queueObjects()
    {
        for(int i = 0; i < 8; i++)
        {
            if(objects[i][0] == 0)
                continue;
            int x = objects[i][3] - cameraX;
            int y = objects[i][4] - cameraY;
            queueSprite((short)objects[i][5], x, y, (objects[i][8] - cameraY) / 6);
        }

    }

    /**
     * Resets any translation and clears the screen, then draws the wrapped strings[textIndex]
     * centred below the middle and a bar 218 px wide when full; for example, 137 of 273 fills 109
     * px.
     */
    private void drawLoading(Graphics graphics, int current, int max, int textIndex)
    {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 255, 255);
        String as[] = wrapText(strings[textIndex], 230);
        for(int k = 0; k <= as.length - 1; k++)
            graphics.drawString(as[k], (screenWidth - font.stringWidth(as[k])) / 2, centerY + (k * (fontHeight + 2)) + fontHeight * 2, Graphics.BOTTOM | Graphics.LEFT);

        graphics.drawRect(10, centerY, 220, 4);
        graphics.fillRect(12, centerY + 2, (218 * current) / max, 1);
    }

    /**
     * A black screen with one fixed centred line. The soft keys that paint draws carry the
     * choices.
     */
    private void drawExitDialog(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        graphics.drawString("\u662F\u5426\u9000\u51FA\u6E38\u620F", centerX, centerY, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * -6 returns to the title menu; -7 moves on to the image screen 1008.
     */
    private void handleExitPrompt()
    {
        if(currentKey == -6)
        {
            currentKey = -1;
            view = 10;
            screen = 11;
            currentKey = -1;
            setLabel(0, "\u9009\u62e9");
            setLabel(1, strings[276]);
        } else if(currentKey == -7)
        {
            currentKey = -1;
            view = 1008;
            screen = 1008;
            setLabel(0, "\u786E\u5B9A");
            setLabel(1, "\u9000\u51FA");
        }
    }

    private void drawAd(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if(addImage != null)
            graphics.drawImage(addImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * -6 starts a LoaderThread for this canvas; -7 ends the MIDlet.
     */
    private void handleAdKeys()
    {
        if(currentKey == -6)
        {
            currentKey = -1;
            showMoreGames();
        } else
        if(currentKey == -7)
        {
            currentKey = -1;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Starts a new LoaderThread with this canvas each time it is called.
     */
    private void showMoreGames()
    {
        new LoaderThread(this).start();
    }

    void openWebsite()
    {
        // Asks the platform to open a fixed address through platformRequest; any exception is
        // ignored.
        try
        {
            midlet.platformRequest("http://portal.example/gamecms/go/jpgd");
        }
        catch(Exception exception)
        {
            exception.toString();
        }
    }

    public void paint(Graphics g) {
        // Each frame draws the current view, then the status bar while hudEnabled is 1, then the
        // soft-key strip, and finally clears redraw. paint also changes view, fadeCounter,
        // cachedLines, lineCount, highlightY and blinkCounter, which run() reads on its next pass.
        g.setFont(font);
        // The state cases form a chain. A "draw" state paints the full screen once and increments
        // view. The following "wait" state paints nothing and steps back only when redraw
        // is 1, which forces a full redraw. Several cases fall through on purpose so the draw and
        // the first wait check happen in the same frame.
        subSwitch:
        switch (view) {
            case -2:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, 320);
                for (int i = 0; i < 5; i++) {
                    g.setColor(255, 255, 255);
                    if (language == i) {
                        g.setColor(255, 255, 0);
                    }
                    // Labels are centred horizontally and spaced 60 px apart; the one at language
                    // is drawn in yellow.
                    g.drawString(languageNames[i], (screenWidth - font.stringWidth(languageNames[i])) / 2, 60 * i + 20, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case -1:
                // Any exception while drawing the loading screen is turned into a message for
                // debug, so paint itself does not throw from this state.
                try {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, screenWidth, 320);
                    drawLoading(g, loadProgress, 273, 324);
                    break;
                } catch (Exception e) {
                    debug(new StringBuffer("paint ").append(e).toString());
                    break;
                }
            // Blank black screen while rooms and screens are being set up.
            case 0:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, 320);
                break;
            case 1:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(255, 255, 255);
                view++;
            case 2:
                if (redraw == 1) view--;
                break;
            // Title: art from sprites 126 and 131, and the selected entry in a yellow strip with
            // arrows on both sides. Entry 2 is drawn red, and entry 1 grey when there is no save.
            // The view advances to 11, which waits for redraw.
            case 10: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(sprites[126], 10, 15, Graphics.TOP | Graphics.LEFT);
                g.drawImage(sprites[131], 76, 277, Graphics.TOP | Graphics.LEFT);
                g.setColor(255, 255, 255);
                int i = fontHeight + 2;
                // highlightY holds the y of the highlighted menu strip, which the label and arrow
                // icons align to. The icons are centred vertically in the strip assuming an 8 px
                // image height.
                highlightY = 116 + fontHeight * 3;
                g.setColor(255, 210, 0);
                g.fillRect(0, highlightY, getWidth(), i);
                g.drawImage(sprites[137], 2, 116 + fontHeight * 3 + (i - 8) / 2, Graphics.TOP | Graphics.LEFT);
                g.drawImage(sprites[138], 226, 116 + fontHeight * 3 + (i - 8) / 2, Graphics.TOP | Graphics.LEFT);
                if (menuIndex == 2) g.setColor(255, 0, 0);
                else g.setColor(0, 0, 0);
                if (flags[132] == 0 && menuIndex == 1) g.setColor(127, 127, 127);
                g.drawString(menuLabels[menuIndex], (screenWidth - font.stringWidth(menuLabels[menuIndex])) / 2, highlightY + textPadding - 1, Graphics.TOP | Graphics.LEFT);
                if (cheatMode) {
                    g.setColor(255, 255, 255);
                    g.drawString(strings[296], (screenWidth - font.stringWidth(strings[296])) / 2, highlightY + textPadding + fontHeight * 2, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(0, 255, 0);
                view++;
                break;
            }
            case 11:
                if (redraw == 1) view--;
                break;
            case 20: {
                if (skipFrame) {
                    skipFrame = false;
                    break;
                }
                // The camera places the player's tile at the playfield centre (120, 150). Tile
                // steps are 12 px across and 6 px down, e.g. stateVars[1] = 3, stateVars[2] = 1
                // gives cameraX = 24 + originX - 120 and cameraY = 24 + originY - 150. The
                // divisions by 2 are exact because 12 is even.
                cameraX = stateVars[1] * 12 - stateVars[2] * 12 + originX - centerX;
                cameraY = stateVars[1] * 12 / 2 + stateVars[2] * 12 / 2 + originY - centerY;
                // Script row 2 of the room is queued by cell, so its sprites sort by depth with
                // the units and objects.
                queueScript(stateVars[68] * 3 + 2);
                queueUnits();
                queueObjects();
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Order sets depth: two map layers, then sprite group 0, then the queued player,
                // then sprite group 1 above it, then the overlay. Each map index gets two layers
                // and three sprite groups, the third of which is passed to queueScript.
                drawMapLayer(g, stateVars[68] * 2 + 0);
                drawMapLayer(g, stateVars[68] * 2 + 1);
                drawScript(g, stateVars[68] * 3 + 0);
                stageX = cameraX;
                stageY = cameraY;
                g.setColor(0, 255, 0);
                drawMarkers(g);
                // Sprite 41 under the player goes into row 0, since queueSprite takes the row
                // directly, so it draws beneath the later rows.
                queueSprite((short) 41, centerX, centerY, 0);
                // each animation entry holds seven values
                int frameBase = stateVars[5] * 7;
                // A stateVars[0] of 0 or below hides the player; the story blink uses this.
                if (stateVars[0] > 0) {
                    if (animFrames[stateVars[20]][frameBase] != 0)
                        queueSpriteRow(animFrames[stateVars[20]][frameBase], centerX + animFrames[stateVars[20]][frameBase + 1], centerY, animFrames[stateVars[20]][frameBase + 2]);
                    queueSpriteRow(animFrames[stateVars[20]][frameBase + 3], centerX, centerY, 0);
                    if (animFrames[stateVars[20]][frameBase + 4] != 0)
                        queueSpriteRow(animFrames[stateVars[20]][frameBase + 4], centerX + animFrames[stateVars[20]][frameBase + 5], centerY, animFrames[stateVars[20]][frameBase + 6]);
                }
                flushDrawQueue(g);
                drawScript(g, stateVars[68] * 3 + 1);
                drawHits(g);
                break;
            }
            // Starts the closing bars from zero height.
            case 30:
                fadeCounter = 0;
                view++;
                break;
            // Redraws the scene each frame under two black bars that grow 2 px per frame from the
            // top and bottom. After 75 frames it adds the heading, the score and the prompt and
            // advances to view 32, which waits for redraw.
            case 31:
                queueScript(stateVars[68] * 3 + 2);
                queueUnits();
                queueObjects();
                drawMarkers(g);
                queueSpriteRow((short) 24, centerX, centerY, 0);
                queueSprite((short) 41, centerX, centerY, 0);
                flushDrawQueue(g);
                drawScript(g, stateVars[68] * 3 + 1);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, fadeCounter * 2);
                g.fillRect(0, screenHeight - fadeCounter * 2, screenWidth, fadeCounter * 2);
                if (fadeCounter++ * 2 > 150) {
                    g.setColor(255, 0, 0);
                    g.drawString(
                            strings[326],
                            (screenWidth - font.stringWidth(strings[326])) / 2, (38 - fontHeight) / 2,
                            Graphics.TOP | Graphics.LEFT);
                    queueSpriteRow((short) 24, centerX, centerY, 0);
                    g.fillRect(0, 202, screenWidth, fontHeight);
                    g.setColor(255, 255, 255);
                    g.drawString(
                            new StringBuffer().append(stateVars[21]).toString(),
                            (screenWidth - font.stringWidth(
                                    new StringBuffer().append(stateVars[21]).toString()))
                                    / 2,
                            fontHeight * 2, Graphics.TOP | Graphics.LEFT);
                    g.drawString(
                            strings[277],
                            (screenWidth - font.stringWidth(
                                    strings[277])) / 2,
                            200 - fontHeight / 3 + 7,
                            Graphics.TOP | Graphics.LEFT);
                    view++;
                }
                flushDrawQueue(g);
                break;
            case 32:
                if (redraw == 1) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    view--;
                }
                break;
            // Dialog views: 50 advances to 51, which wraps and draws currentText. 52 draws the
            // choice rows strings[amount] and [amount+1] with selectedRow highlighted, and 53
            // waits until redraw sends view back to 50.
            case 50:
                view++;
                break;
            case 51:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(255, 255, 255);
                cachedLines = wrapText(currentText, 236);
                if (cachedLines != null) lineCount = cachedLines.length;
                drawWrappedText(g, currentText, 236, screenHeight - fontHeight * 3, 2, 5);
                view++;
            case 52: {
                view++;
                if (amount == 0 || strings[amount + 0].length() == 0)
                    break;
                g.setColor(255, 0, 0);
                int rowHeight = font.getHeight();
                // The rows sit just above y 252, where the status bar begins: row 0 at 252 -
                // 3*fontHeight, and row 1 one line lower.
                highlightY = 252 - fontHeight * 3 + fontHeight * selectedRow;
                g.fillRect(4, highlightY, 234, rowHeight);
                g.setColor(255, 255, 255);
                g.drawString(
                        strings[amount + 0],
                        (screenWidth - font.stringWidth(
                                strings[amount + 0])) / 2, 252 - fontHeight * 3,
                        Graphics.TOP | Graphics.LEFT);
                if (strings[amount + 1].length() != 0)
                    g.drawString(
                            strings[amount + 1],
                            (screenWidth - font.stringWidth(
                                    strings[amount + 1])) / 2, 252 - fontHeight * 3 + fontHeight,
                            Graphics.TOP | Graphics.LEFT);
            }
            case 53:
                if (redraw == 1)
                    view = 50;
                break;
            case 60:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(255, 255, 255);
                // drawWrappedText uses the cachedLines that run() set from this same string.
                drawWrappedText(g, strings[attackTimer], 238, 280, 6, 2);
                break;
            case 61:
                if (redraw == 1)
                    view--;
                break;
            case 70:
                fadeCounter = 0;
                view++;
                break;
            case 71:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                view++;
                break;
            case 72:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(255, 255, 255);
                cachedLines = wrapText(strings[attackTimer], 236);
                if (cachedLines != null) lineCount = cachedLines.length;
                drawWrappedText(g, strings[attackTimer], 238, screenHeight - fontHeight, 2, 5);
                break;
            case 73:
                if (redraw == 1)
                    view--;
                break;
            // Results screen: headings, the episode's closing text, score and turns drawn right of
            // centre, and the prompt on a red strip near the bottom.
            case 74:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(255, 0, 0);
                g.drawString(
                        strings[328],
                        (screenWidth - font.stringWidth(
                                strings[328])) / 2,
                        (38 - fontHeight) / 2,
                        Graphics.TOP | Graphics.LEFT);
                g.setColor(255, 255, 255);
                g.drawString(
                        strings[330],
                        (screenWidth - font.stringWidth(
                                strings[330])) / 2,
                        fontHeight * 4,
                        Graphics.TOP | Graphics.LEFT);
                if (stateVars[20] == 0)
                    drawLines(g, wrapText(strings[331], 236), 4, fontHeight * 5, true);
                else if (stateVars[20] == 1)
                    drawLines(g, wrapText(strings[332], 236), 4, fontHeight * 5, true);
                g.drawString(
                        strings[298], centerX
                                - font.stringWidth(
                                strings[298]),
                        fontHeight + 7,
                        Graphics.TOP | Graphics.LEFT);
                g.drawString(
                        " " + stateVars[21],
                        121, fontHeight + 7,
                        Graphics.TOP | Graphics.LEFT);
                g.drawString(
                        strings[329], centerX
                                - font.stringWidth(
                                strings[329]),
                        fontHeight * 2 + 7,
                        Graphics.TOP | Graphics.LEFT);
                g.drawString(
                        " " + stateVars[80],
                        121, fontHeight * 2 + 7,
                        Graphics.TOP | Graphics.LEFT);
                g.setColor(255, 0, 0);
                g.fillRect(0, screenHeight - (fontHeight * 2 + 6), screenWidth, fontHeight);
                g.setColor(255, 255, 255);
                g.drawString(
                        strings[277],
                        (screenWidth - font.stringWidth(
                                strings[277])) / 2,
                        screenHeight - fontHeight * 2 - fontHeight / 3 + 5,
                        Graphics.TOP | Graphics.LEFT);
                break;
            case 80:
                switch (pausePage) {
                    case 0: {
                        int rowHeight = font.getHeight();
                        // The highlight sits under a 38 px header, one font line per entry.
                        highlightY = fontHeight * selectedLine + 38;
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(255, 0, 0);
                        g.fillRect(0, highlightY, screenWidth, rowHeight);
                        g.drawImage(sprites[1], 0, 2, Graphics.TOP | Graphics.LEFT);
                        highlightY += font.getHeight();
                        g.setColor(255, 255, 255);
                        g.drawString(
                                strings[301],
                                (screenWidth - font.stringWidth(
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
                        g.fillRect(0, 38, screenWidth, screenHeight);
                        g.setColor(138, 102, 51);
                        g.drawRect(1, 150, 237, 149);
                        g.drawRect(2, 151, 236, 148);
                        g.setColor(255, 0, 0);
                        int rowHeight = font.getHeight();
                        highlightY = fontHeight * cursor + 5 + 38;
                        g.fillRect(0, highlightY, screenWidth, rowHeight);
                        highlightY += font.getHeight();
                        g.setColor(255, 255, 255);
                        g.drawString(strings[302], (screenWidth - font.stringWidth(strings[302])) / 2, (38 - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                        // Up to three weapons from scroll offset amount, stopping at an empty (-1)
                        // entry. Arrows show when more weapons lie below or above. The highlighted
                        // row also shows the weapon picture and its texts in the lower box.
                        for (int j = 0; j < 3 && stateVars[29 + j + amount] >= 0; j++) {
                            if (amount < stateVars[45] - 3)
                                g.drawImage(sprites[44], 116, 116, Graphics.TOP | Graphics.LEFT);
                            if (amount > 0)
                                g.drawImage(sprites[43], 116, 38, Graphics.TOP | Graphics.LEFT);
                            g.setColor(255, 255, 255);
                            g.drawString(strings[205 + stateVars[29 + j + amount]], 5, fontHeight * j + 5 + 38, Graphics.TOP | Graphics.LEFT);
                            if (cursor == j) {
                                g.drawImage(bannerImage, screenWidth - bannerImage.getWidth() - 5, 154, Graphics.TOP | Graphics.LEFT);
                                g.drawString(String.valueOf(strings[315])
                                        + stateVars[29 + amount + j], 8, 150, Graphics.TOP | Graphics.LEFT);
                                g.drawString(strings[243 + stateVars[29 + amount + j]], 8, 150 + fontHeight, Graphics.TOP | Graphics.LEFT);

                                drawLines(
                                        g,
                                        wrapText(
                                                strings[227 + stateVars[29 + amount + j]], 228),
                                        8, 150 + fontHeight * 2 + 2, false);
                            }
                            g.setColor(204, 204, 51);
                            // Clip count, right-aligned 5 px from the edge.
                            g.drawString(
                                    new StringBuffer()
                                            .append(
                                                    stateVars[46
                                                            + stateVars[29 + amount
                                                            + j]]).toString(),
                                    screenWidth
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
                        g.fillRect(0, 38, screenWidth, screenHeight);
                        break subSwitch;
                    case 20: {
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.drawImage(sprites[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                        g.setColor(255, 255, 255);
                        g.drawString(strings[303], (screenWidth - font.stringWidth(strings[303])) / 2, (38 - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                        g.setColor(138, 102, 51);
                        g.drawRect(1, 200, 238, 96);
                        g.drawRect(2, 201, 237, 97);
                        g.setColor(255, 255, 255);
                        int rowHeight = font.getHeight();
                        highlightY = fontHeight * cursor + 5 + 38;
                        // With no items it shows strings[273] and stops.
                        if (stateVars[28] <= 0) {
                            g.setColor(255, 255, 255);
                            g.drawString(strings[273], 10, 38, Graphics.TOP | Graphics.LEFT);
                            break subSwitch;
                        }
                        g.setColor(255, 0, 0);
                        g.fillRect(0, highlightY, screenWidth, rowHeight);
                        g.setColor(255, 255, 255);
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
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.drawImage(sprites[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                        int rowHeight = font.getHeight();
                        highlightY = fontHeight * 6 + 2 + 38;
                        g.setColor(255, 255, 255);
                        g.drawString(strings[304], (screenWidth - font.stringWidth(strings[304])) / 2, (38 - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                        g.setColor(128, 128, 128);
                        // Highlights the reserve of the equipped weapon's kind (kind - 2). Kinds 0
                        // and 1 give a negative index, so nothing is highlighted, and the reload
                        // row appears only when that reserve is positive.
                        int selectedStat = weaponStats[stateVars[29] * 5 + 4] - 2;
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
                            if (stateVars[62 + selectedStat] > 0) {
                                g.setColor(255, 0, 0);
                                g.fillRect(0, highlightY, screenWidth, rowHeight);
                                g.setColor(255, 255, 255);
                                g.drawString(strings[313], 10, fontHeight * 6 + 2 + 38, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        pausePage++;
                    }
                    // Reached by fall-through from case 30 after pausePage was incremented. A
                    // key press steps back to 30 for a redraw.
                    case 31:
                        if (redraw == 1)
                            pausePage--;
                        break subSwitch;
                    case 40: {
                        g.drawImage(sprites[1], 0, 0, Graphics.TOP
                                | Graphics.LEFT);
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 38, screenWidth, 238);
                        int rowHeight = font.getHeight();
                        highlightY = fontHeight * cursor + 5 + 38
                                + fontHeight;
                        if (attackTimer > 0) {
                            g.setColor(255, 0, 0);
                            g.fillRect(0, highlightY, screenWidth, rowHeight);
                        }
                        g.setColor(255, 255, 255);
                        g.drawString(
                                strings[305],
                                (screenWidth - font.stringWidth(
                                        strings[305])) / 2, (38 - fontHeight) / 2,
                                Graphics.TOP | Graphics.LEFT);
                        g.setColor(255, 0, 0);
                        g.drawString(
                                strings[298], centerX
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
                        g.fillRect(0, 38, screenWidth, 262);
                        g.setColor(255, 255, 255);
                        g.drawString(
                                strings[153 + buffer[cursor]],
                                (screenWidth - font.stringWidth(
                                        strings[153 + buffer[cursor]])) / 2,
                                (38 - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                        // Scene text is strings[163 + entry], under its title strings[153 +
                        // entry].
                        drawLines(g, wrapText(strings[163 + buffer[cursor]], 236), 4, 38 + fontHeight, false);

                        break subSwitch;
                    case 50: {
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.drawImage(sprites[1], 0, 0, Graphics.TOP
                                | Graphics.LEFT);
                        g.setColor(255, 0, 0);
                        int rowHeight = font.getHeight();
                        highlightY = fontHeight * cursor + 5 + 38;
                        g.fillRect(0, highlightY, screenWidth, rowHeight);
                        g.setColor(255, 255, 255);
                        g.drawString(
                                strings[306],
                                (screenWidth - font.stringWidth(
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
                        g.fillRect(0, 38, screenWidth, screenHeight);
                        g.setColor(255, 255, 255);
                        g.drawString(
                                strings[173 + buffer[amount + cursor]],
                                (screenWidth - font.stringWidth(
                                        strings[173 + buffer[amount + cursor]])) / 2,
                                (38 - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                        // Document text is strings[189 + entry], under its title strings[173 +
                        // entry], with page arrows when more lines lie beyond the page.
                        cachedLines = wrapText(strings[189 + buffer[amount + cursor]], 236);
                        if (cachedLines != null) lineCount = cachedLines.length;
                        drawWrappedText(
                                g,
                                strings[189 + buffer[amount + cursor]], 236,
                                screenHeight - (38 + fontHeight), 4, 38);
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
                        g.fillRect(0, 38, screenWidth, 238);
                        int rowHeight = font.getHeight();
                        highlightY = fontHeight * (selectedRow * 2) + 5 + 38;
                        g.setColor(255, 0, 0);
                        g.fillRect(0, highlightY, screenWidth, rowHeight);
                        g.setColor(255, 255, 255);
                        g.drawString(
                                strings[307],
                                (screenWidth - font.stringWidth(
                                        strings[307])) / 2, (38 - fontHeight) / 2,
                                Graphics.TOP | Graphics.LEFT);
                        // Shows strings[284] while muted and strings[283] otherwise.
                        g.drawString(muted ? strings[284] : strings[283], 6, 43, Graphics.TOP | Graphics.LEFT);
                        break subSwitch;
                    }
                    case 61:
                        g.drawImage(sprites[1], 0, 0, Graphics.TOP
                                | Graphics.LEFT);
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 38, screenWidth, screenHeight);
                        g.setColor(255, 255, 255);
                        g.drawString(
                                strings[309],
                                (screenWidth - font.stringWidth(
                                        strings[309])) / 2, (38 - fontHeight) / 2,
                                Graphics.TOP | Graphics.LEFT);
                        cachedLines = wrapText(
                                String.valueOf(strings[318]) + " "
                                        + strings[319] + " "
                                        + strings[320] + " "
                                        + strings[321] + " "
                                        + strings[322] + " "
                                        + strings[323], 236);
                        if (cachedLines != null) lineCount = cachedLines.length;
                        drawWrappedText(
                                g,
                                String.valueOf(strings[318]) + " "
                                        + strings[319] + " "
                                        + strings[320] + " "
                                        + strings[321] + " "
                                        + strings[322] + " "
                                        + strings[323], 236,
                                screenHeight - (38 + fontHeight), 4, 43);
                        if (scrollPos + linesPerPage < lineCount)
                            g.drawImage(sprites[44], 116, 291, Graphics.TOP
                                    | Graphics.LEFT);
                        if (scrollPos - linesPerPage >= 0)
                            g.drawImage(sprites[43], 116, 38, Graphics.TOP
                                    | Graphics.LEFT);
                }
                break;
            // Overwrite question: red heading, two choice rows and the wrapped strings[269]. It
            // falls through to 101, which waits for redraw.
            case 100: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(255, 0, 0);
                g.drawString(
                        strings[335],
                        (screenWidth - font.stringWidth(
                                strings[335])) / 2, (38 - fontHeight) / 2,
                        Graphics.TOP | Graphics.LEFT);
                int rowHeight = font.getHeight();
                highlightY = 252 - fontHeight * 3 + fontHeight * selectedRow;
                g.fillRect(4, highlightY, 234, rowHeight);
                g.setColor(255, 255, 255);
                g.drawString(
                        strings[290],
                        (screenWidth - font.stringWidth(
                                strings[290])) / 2, 252 - fontHeight * 3,
                        Graphics.TOP | Graphics.LEFT);
                g.drawString(
                        strings[291],
                        (screenWidth - font.stringWidth(
                                strings[291])) / 2, 252 - fontHeight * 3
                                + fontHeight,
                        Graphics.TOP | Graphics.LEFT);
                drawLines(g, wrapText(strings[269], 236), 4, fontHeight * 3, true);
                view++;
            }
            case 101:
                if (redraw == 1) view--;
                break;
            case 102:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                view = 50;
                break;
            case 199:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(255, 255, 255);
                drawLines(g, wrapText(currentText, 236), 4, 18, false);
                break;
            // Episode chooser: two entries four lines apart, each with a fixed label, a text line
            // and a picture at x 220. The red strip follows selectedRow.
            case 1000: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                int i = fontHeight + 2;
                highlightY = fontHeight * 2 + fontHeight * (selectedRow * 4);
                g.setColor(255, 0, 0);
                g.drawString(strings[300], (screenWidth - font.stringWidth(strings[300])) / 2, textPadding, Graphics.TOP | Graphics.LEFT);
                g.fillRect(2, highlightY, 220, i);
                g.setColor(255, 255, 255);
                g.drawString(
                        String.valueOf(strings[299]) + " 1",
                        (220 - font.stringWidth(
                                String.valueOf(strings[299]) + " 1")) / 2,
                        fontHeight * 2 + textPadding, Graphics.TOP | Graphics.LEFT);
                g.drawString(
                        String.valueOf(strings[299]) + " 2",
                        (220 - font.stringWidth(
                                String.valueOf(strings[299]) + " 2")) / 2,
                        fontHeight * 2 + fontHeight * 4 + textPadding,
                        Graphics.TOP | Graphics.LEFT);

                g.drawString(
                        "摩根埃利斯", (220 - font.stringWidth(
                                        "摩根埃利斯")) / 2,
                        textPadding + fontHeight * 3, Graphics.TOP | Graphics.LEFT);
                g.drawString(
                        strings[316], (220 - font.stringWidth(strings[316])) / 2,
                        textPadding + fontHeight * 4, Graphics.TOP | Graphics.LEFT);
                g.drawString(
                        "凯西罗文", (220 - font.stringWidth(
                                        "凯西罗文")) / 2,
                        textPadding + fontHeight * 7, Graphics.TOP | Graphics.LEFT);
                g.drawString(
                        strings[317], (220 - font.stringWidth(strings[317])) / 2,
                        textPadding + fontHeight * 8, Graphics.TOP | Graphics.LEFT);
                g.drawImage(sprites[153], 220, fontHeight * 2,
                        Graphics.TOP | Graphics.LEFT);
                g.drawImage(sprites[157], 220, fontHeight * 6,
                        Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 1003: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(sprites[126], 10, 15, Graphics.TOP | Graphics.LEFT);
                g.setColor(255, 255, 255);
                String mark = muted ? strings[284] : strings[283];
                int i = fontHeight + 2;
                highlightY = 116 + fontHeight * 3;
                g.setColor(255, 210, 0);
                g.fillRect(0, highlightY, getWidth(), i);
                g.drawImage(sprites[137], 2, 116 + fontHeight * 3 + (i - 8) / 2, Graphics.TOP | Graphics.LEFT);
                g.drawImage(sprites[138], 226, 116 + fontHeight * 3 + (i - 8) / 2, Graphics.TOP | Graphics.LEFT);
                g.setColor(0, 0, 0);
                g.drawString(mark, (screenWidth - font.stringWidth(mark)) / 2, highlightY + textPadding - 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(0, 255, 0);
                break;
            }
            case 1004:
                this.scene.paintHelp(g);
                break;
            case 1005:
                this.scene.paintAbout(g);
                break;
            case 1006:
                drawPauseScreen(g);
                break;
            case 1007:
                drawExitDialog(g);
                break;
            case 1008:
                drawAd(g);
                break;
            default:
                break;
        }
        // status bar
        if (hudEnabled == 1 && view != 1006) {
            // blinkCounter wraps at 50 on the screens waiting for a choice and at 10 elsewhere.
            blinkCounter++;
            if ((screen == 20 && step == 1) || screen == 40 || (screen == 80 && step == 81) || (screen == 80 && step == 31)) {
                if (blinkCounter > 50) blinkCounter = 0;
            } else if (blinkCounter > 10) blinkCounter = 0;
            // With a weapon other than id 0 equipped and an empty clip, the bar shows strings[313]
            // while reserve ammunition remains and strings[314] when none does, except in the
            // pause, event and object screens.
            if (stateVars[29] != 0) {
                if (stateVars[46 + stateVars[29]] == 0
                        && stateVars[62 + stateVars[22] - 2] > 0 && screen != 80 && screen != 40 && screen != 50 && hudEnabled != 0)
                    drawShadowText(g, strings[313], 4, 252);
                if (stateVars[46 + stateVars[29]] == 0
                        && stateVars[62 + stateVars[22] - 2] <= 0 && screen != 80 && screen != 40 && screen != 50 && hudEnabled != 0)
                    drawShadowText(g, strings[314], 4, 252);
            }
            g.drawImage(sprites[35], 0, 252, Graphics.TOP
                    | Graphics.LEFT);
            // The icon follows hit points: 60 and above is green (37), 20 to 59 yellow (38) and
            // below 20 red (39).
            if (stateVars[14] >= 0) {
                int iconIndex;
                if (stateVars[14] >= 60) {
                    {
                        iconIndex = 37;
                        g.setColor(0, 255, 0);
                    }
                } else if (stateVars[14] >= 20) {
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
                // pulseStep cycles from 0 to 8 - pauseTimer. Only the first three steps have a
                // non-zero pulse height, so later steps show a 1 px bar and hide icon 36.
                if (++pulseStep > 8 - pauseTimer)
                    pulseStep = 0;
                // value shown as three digits
                String mark = "00" + stateVars[14];
                mark = mark.substring(mark.length() - 3);
                g.drawString(mark, 190, 252 + fontHeight - 7, Graphics.TOP | Graphics.LEFT);
                short[] pulseHeights = new short[10];
                pulseHeights[0] = 35;
                pulseHeights[1] = 18;
                pulseHeights[2] = 7;
                // The gauge height scales with noise: pulse height*(6 + 2*(noise/4))/16. For
                // example, 35*14/16 = 30 at noise 16 to 19, and 35*6/16 = 13 at 0 to 3.
                int i = pulseHeights[pulseStep]
                        * (6 + stateVars[69] / 4 * 2) / 16;
                g.fillRect(137, 294 - i, 13, i + 1);
                if (i != 0)
                    g.drawImage(sprites[36], 164, 276, Graphics.TOP
                            | Graphics.LEFT);
            }
            g.setColor(255, 255, 255);
            if (difficulty2 == 0) {
                g.drawImage(bannerImage, centerX - bannerImage.getWidth(), 252
                        + (48 - bannerImage.getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT);
                if (stateVars[22] >= 2) {
                    g.drawImage(sprites[0], 9, 276, Graphics.TOP
                            | Graphics.LEFT);
                    g.drawString("x" + stateVars[46 + stateVars[29]], 17, 252 + fontHeight - 7, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // soft key labels
        if (eventCode != -1 && eventCode != -2) {
            g.setColor(255, 255, 255);
            g.fillRect(0, screenHeight, screenWidth, 20);
            g.setColor(0, 0, 0);
            if (labels[0] != null)
                g.drawString(labels[0], 1, 318, Graphics.BOTTOM | Graphics.LEFT);
            if (labels[1] != null)
                g.drawString(labels[1], screenWidth, 318, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // Cleared after every paint, so one redraw request covers exactly one frame.
        if (redraw == 1)
            redraw = 0;
    }

   /**
    * Reads (x, y, sprite) shorts from drawScripts[which] until the stream runs out, which ends in
    * the exception caught below. Each sprite is shifted by the camera and skipped when it is
    * wholly off screen.
    */
   private void drawScript(final Graphics g, final int which) {
      final ByteArrayInputStream bais = new ByteArrayInputStream(drawScripts[which]);
      final DataInputStream dis = new DataInputStream(bais);
      try {
         while (true) {
            int x3 = dis.readShort() - cameraX;
            int y3 = dis.readShort() - cameraY;
            final short i = dis.readShort();

            if (x3 > screenWidth || y3 > screenHeight || x3 + sprites[i].getWidth() < 0 || y3 + sprites[i].getHeight() < 0) continue;

            /* add pixel offsets for sprites that are drawn at unusual places */
            if (i == 81)    { x3 -= 26; y3 -= 66; }

            g.drawImage(sprites[i], x3, y3, Graphics.TOP|Graphics.LEFT);
         }
      } catch(final Exception ignored) {
         /* the end of the script is reached; add the extra sprite for some scripts */
         if (which == 84 && flags[43] != 0) {
            g.drawImage(sprites[77], 144 - cameraX, 144 - cameraY,
               Graphics.TOP|Graphics.LEFT);
         }

         if (which == 78 && flags[46] != 0) {
            g.drawImage(sprites[77], 144 - cameraX, 144 - cameraY,
               Graphics.TOP|Graphics.LEFT);
         }
         return;
      }
   }

   /** queue the sprites of a draw script at their isometric screen positions */
   private void queueScript(final int which) {
      // Entries in this script are cell coordinates. Each is projected like units and objects and
      // queued in the depth row of its screen y.
      final ByteArrayInputStream bais = new ByteArrayInputStream(drawScripts[which]);
      final DataInputStream dis = new DataInputStream(bais);

      try {
         while (true) {
            final int u = dis.readShort();
            final int v = dis.readShort();
            final int sx = originX - v * 12 + u * 12 - cameraX;
            final int sy = originY + v * 12 / 2 + u * 12 / 2 - cameraY;

            queueSpriteRow(dis.readShort(), sx, sy, 0);
         }
      } catch (final Exception ignored) {
         return;
      }
   }

   /**
    * Draws marker sprite 136 on a cell relative to the player at the screen centre if the cell is
    * walkable (tile >= 0). Cells off the grid throw and are skipped.
    */
   private void drawCellMarker(final Graphics g, final int u, final int v) {
      try {
         if (mapTiles[u][v] >= 0) {
            final int u2 = u - stateVars[1];
            final int v2 = v - stateVars[2];

            g.drawImage(sprites[136], centerX - v2 * 12 + u2 * 12 - 8, centerY + v2 * 6 + u2 * 6 - 4,
               Graphics.TOP|Graphics.LEFT);
         }
      } catch(final Exception ignored) { }
   }

   /** draw the arrow sprite for direction 0..3 on a free neighbouring cell */
   private void drawDirectionArrow(final Graphics g, final int u, final int v, final int which) {
      try {
         if (mapTiles[u][v] >= 0) {
            // Only free cells get an arrow, so the arrows show where the player can step.
            if (occupants[u][v] == 0) {
               final int u2 = u - stateVars[1];
               final int v2 = v - stateVars[2];

               final int qx = centerX - v2 * 12 + u2 * 12 - 2;
               final int qy = centerY + v2 * 6 + u2 * 6 - 2;

               switch (which) {
                  case 0: g.drawImage(sprites[132], qx, qy, Graphics.TOP|Graphics.LEFT); break;
                  case 1: g.drawImage(sprites[133], qx, qy, Graphics.TOP|Graphics.LEFT); break;
                  case 2: g.drawImage(sprites[134], qx, qy, Graphics.TOP|Graphics.LEFT); break;
                  case 3: g.drawImage(sprites[135], qx, qy, Graphics.TOP|Graphics.LEFT); break;
                  default: break;
               }
            }
         }
      } catch(final Exception ignored) { }
   }

   /**
    * Draws the overlays for animFrame: 1 the four move arrows, 2 the reach pattern shaded by power
    * with the selected target marked, and 10 the pattern with every target marked. Mode 1 also
    * resets eventCode to 0, which ends the walking frames.
    */
   private void drawMarkers(final Graphics g) {
      switch (animFrame) {
         case 1:
            eventCode = 0;

            g.setColor(0,255,0);
            drawDirectionArrow(g, stateVars[1], stateVars[2] - 1, 0);
            drawDirectionArrow(g, stateVars[1] + 1, stateVars[2], 1);
            drawDirectionArrow(g, stateVars[1], stateVars[2] + 1, 2);
            drawDirectionArrow(g, stateVars[1] - 1, stateVars[2], 3);
         break;

         case 2: {
            if (targetCount > 0) {
               queueSprite((short)40,
                  units[20 * targetUnits[targetIndex] + 3] - cameraX + 1, units[20 * targetUnits[targetIndex] + 4] - cameraY + 1, 1);
            }

            /* mark the cells of the pattern, rotated to the facing direction */
            for (int i = 0; i < 15; i++) {
               if (reachPower[stateVars[22]][i] > 0) {
                  // The red deepens with the slot's power, 55 + 2*percent: 255 at 100 and 195 at
                  // 70.
                  g.setColor(55 + reachPower[stateVars[22]][i] * 2, 0, 0);

                  // Rotates the pattern offset (reachX[i], reachY[i]) by the facing in stateVars[9],
                  // using the cosTable and sinTable entries as cosine and sine.
                  final int v = reachX[i] * cosTable[stateVars[9]] - reachY[i] * sinTable[stateVars[9]];
                  final int u = reachX[i] * sinTable[stateVars[9]] + reachY[i] * cosTable[stateVars[9]];

                  drawCellMarker(g, stateVars[1] + v, stateVars[2] + u);
               }
            }
            break;
         }

         case 10: {
            /* mark the cells of the pattern, rotated to the facing direction */
            for (int i = 0; i < 15; i++) {
               if (reachPower[stateVars[22]][i] > 0) {
                  g.setColor(55 + reachPower[stateVars[22]][i] * 2, 0, 0);

                  final int v = reachX[i] * cosTable[stateVars[9]] - reachY[i] * sinTable[stateVars[9]];
                  final int u = reachX[i] * sinTable[stateVars[9]] + reachY[i] * cosTable[stateVars[9]];

                  drawCellMarker(g, stateVars[1] + v, stateVars[2] + u);
               }
            }
            for (int i = 0; i < targetCount; i++) {
               queueSprite((short)40,
                  units[20 * targetUnits[i] + 3] - cameraX + 1, units[20 * targetUnits[i] + 4] - cameraY + 1, 1);
            }
            break;
         }

         default:
            break;
      }
   }

   /**
    * Queues a sprite in depth row y/6, storing y - offset as its position; for example, y 150 goes
    * to row 25. A row outside 0 to 49 throws inside, and the sprite is dropped.
    */
   private void queueSpriteRow(final short which, final int x, final int y, final int offset) {
      try {
         int idx = drawQueueSizes[y / 6];
         drawQueue[30 * (y / 6) + idx++] = which;
         drawQueue[30 * (y / 6) + idx++] = (short)x;
         drawQueue[30 * (y / 6) + idx++] = (short)(y - offset);
         drawQueueSizes[y / 6] += 3;
      } catch(final Exception ignored) { }
   }

   /** queue a sprite in the given row for painting later */
   private void queueSprite(final short which, final int x, final int y, final int row) {
      // Like queueSpriteRow, but the depth row is given directly and there is no offset. Row 0
      // draws first.
      try {
         int idx = drawQueueSizes[row];
         drawQueue[30 * row + idx++] = which;
         drawQueue[30 * row + idx++] = (short)x;
         drawQueue[30 * row + idx++] = (short)y;
         drawQueueSizes[row] += 3;
      } catch(final Exception ignored) { }
   }

   /**
    * draw the queued sprites row by row, swapping sprite variants where
    * needed, then empty each row
    */
   private void flushDrawQueue(final Graphics g) {
      // Rows go from 0 to 49 and entries within a row in queue order, so later rows and later
      // entries paint over earlier ones.
      for (int k = 0; k < drawQueueSizes.length; k++) {
         if (drawQueueSizes[k] == 0) continue;

         for (int i = 0; i < drawQueueSizes[k]; i+=3) {
            short which = drawQueue[k * 30 + i];
            // spriteAnchors holds an x,y anchor pair per sprite at 2*index, looked up with the
            // queued index before any swap below; the anchor is subtracted from the queued
            // position.
            int x3 = drawQueue[k * 30 + i + 1] - spriteAnchors[drawQueue[k * 30 + i]*2 + 0];
            if (x3 > screenWidth || x3 + sprites[which].getWidth() < 0) continue;

            int y3 = drawQueue[k * 30 + i + 2] - spriteAnchors[drawQueue[k * 30 + i]*2 + 1];
            if (y3 > screenHeight || y3 + sprites[which].getHeight() < 0) continue;

            /* alternate sprite set */
            if (stateVars[20] == 1) {
               switch (which) {
                  case 11 : which = 139; break;
                  case 12 : which =  23; break;
                  case 13 : which = 140; break;
                  case 14 : which = 141; break;
                  case 15 : which = 142; break;
                  case 16 : which = 143; break;
                  case 17 : which = 144; break;
                  case 18 : which = 145; break;
                  case 19 : which = 146; break;
                  case 20 : which = 147; break;
                  case 21 : which = 148; break;
                  case 22 : which = 149; break;
                  case 23 : which =  14; break;
                  case 24 : which = 150; break;
                  case 121: which = 167; break;
                  case 122: which = 168; break;
                  case 123: which = 169; break;
                  case 124: which = 170; break;
                  case 125: which = 171; break;
                  default: break;
               }
            }

            // Hit frames for the player during an enemy attack, one table per episode set.
            if (eventCode == 1002) {
               if (stateVars[20] == 0) {
                  switch (which) {
                     case 11: case 15: case 19: which = 159; break;
                     case 12: case 16: case 20: which = 160; break;
                     case 13: case 17: case 21: which = 161; break;
                     case 14: case 18: case 22: which = 162; break;
                     default: break;
                  }
               }
               else {
                  switch (which) {
                     case 23: case 143: case 147: which = 164; break;
                     case 139: case 142: case 146: which = 163; break;
                     case 140: case 144: case 148: which = 165; break;
                     case 141: case 145: case 149: which = 166; break;
                     default: break;
                  }
               }
            }

            // Walking frames while the player moves.
            if (eventCode == 10) {
               if (stateVars[20] == 0) {
                  switch (which) {
                     case 11: case 15: case 19: which = 152; break;
                     case 12: case 16: case 20: which = 154; break;
                     case 13: case 17: case 21: which = 153; break;
                     case 14: case 18: case 22: which = 151; break;
                     default: break;
                  }
               }
               else {
                  switch (which) {
                     case 23: case 143: case 147 : which = 158; break;
                     case 139: case 142: case 146: which = 156; break;
                     case 140: case 144: case 148: which = 157; break;
                     case 141: case 145: case 149: which = 155; break;
                     default: break;
                  }
               }
            }

            if (which >= 45 && which <= 56) {
               /* these sprites are hidden while eventCode is 10 or 1002 */
               if (eventCode == 10 || eventCode == 1002) {
                  continue;
               }
               g.drawImage(sprites[which], x3, y3,
                  Graphics.TOP|Graphics.LEFT);
               continue;
            }

            /* add pixel offsets for sprites that are drawn at unusual places */
            if (which == 81)     { x3 -= 20; y3 -= 20; }
            if (which == 159 || which == 163) x3 -= 7;
            if (which >= 167 && which <= 171) { x3--; y3 -= 19; }

            g.drawImage(sprites[which], x3, y3,
               Graphics.TOP|Graphics.LEFT);
         }
         drawQueueSizes[k] = 0;
      }
   }

   /**
    * draw a 23x23 window of a tile layer at the camera's pixel offset
    */
   private void drawMapLayer(final Graphics g, final int t) {
      // The column and row under the camera come from dividing by 12, and the remainders shift the
      // grid so tiles scroll by the pixel. For example, x2 = 30 gives column 2 drawn from x -6.
      final int x2 = cameraX - layerOriginX[t], y2 = cameraY - layerOriginY[t];
      final int w = 22;
      final int h = 22;

      final int o1 = x2 / 12;
      final int o2 = y2 / 12;

      final int u = x2 % 12;
      final int v = y2 % 12;

      // Drawn from the last row and column back to the first, so earlier tiles paint over later
      // ones where they overlap.
      for (int j = h; j >= 0; j--) {
         for (int i = w; i >= 0; i--) {
            /* tiles with a negative index are empty */
            if (        i+o1 >= 0 &&
                        j+o2 >= 0 &&
                        i+o1 < layerWidths[t] &&
                        j+o2 < layerHeights[t] &&
                        layerTiles[t][(j+o2) * layerWidths[t] + i+o1] >= 0) {
               g.drawImage(tileImages[layerTiles[t][(j+o2) * layerWidths[t] + i+o1]],
                  i * 12 - u,
                  j * 12 - v,
                  Graphics.TOP|Graphics.LEFT);
            }
         }
      }
   }

/**
 * 游戏画布类，负责游戏的主要图形渲染和用户交互处理
 * 继承Canvas并实现Runnable接口
 */

    private void initGame(int episode, int diff) {
		// Resets all run state for a new episode: fresh stateVars, units and cooldowns, a start
		// cell, facing and room per episode, and a weapon list rebuilt from owned-weapon flags 100
		// to 115 with full clips. There are no items and no reserve, hit points are 100 and noise
		// is 0. Flags below 100 are cleared and 100 and up survive.
		stateVars = new int[96];
        units = new int[160];
		cooldowns = new int[74];
		stateVars[21] = 0;
		stateVars[0] = 1;
        stateVars[20] = episode;
        eventCode = 0;
        switch (episode) {
			case 0:
				// Episode 0 starts at cell (5, 4) facing 3 in room 0; episode 1 starts at (4, 4)
				// facing 2 in room 35.
				stateVars[1] = 5;
				stateVars[2] = 4;
                stateVars[9] = 3;
				stateVars[68] = 0;
				// Each start case presets exactly one of flags 101/102, so the loop below always
				// finds the entry it swaps to the front (index 2 for case 0, index 1 for case 1).
				flags[101] = 0;
                flags[102] = 1;
				break;
			case 1:
				stateVars[1] = 4;
				stateVars[2] = 4;
                stateVars[9] = 2;
				stateVars[68] = 35;
				flags[101] = 1;
                flags[102] = 0;
				break;
        }
		// -1 marks empty weapon list entries; the paint lists stop at the first one.
		System.arraycopy(new int[]{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, 0, stateVars, 29, 16);

		System.arraycopy(new int[16], 0, stateVars, 46, 16);
		stateVars[45] = 0;

		// 收集已设置的标志位，记下需要与首位交换的位置
		int offset = 0;
		// This must run after the switch, which sets flags the loop reads, and before the clear
		// below, which only wipes flags 0 to 99, so 100 onward survive.
		for (int i1 = 0; i1 < 16; i1++) {
			if (flags[100 + i1] != 0) {
				if (i1 == 2 && episode == 0)
					offset = stateVars[45];
				if (i1 == 1 && episode == 1)
					offset = stateVars[45];
				// stateVars[45] is the running count; indices of set flags are packed from
				// slot 29, and each flag's weaponStats value goes to slot 46 + flag index.
				stateVars[29 + stateVars[45]++] = i1;
                stateVars[46 + i1] = weaponStats[i1 * 5 + 2];
			}
		}
		// Swaps the episode's start weapon to the front. The slot where it was found gets whatever
		// was first, and slot 29 gets weapon 2 (episode 0) or 1 (episode 1). With flags 100 and
		// 102 set in episode 0, the list [0, 2] becomes [2, 0].
		stateVars[29 + offset] = stateVars[29];
		stateVars[29] = episode == 0 ? 2 : 1;
        for (int i = 0; i < 100; i++)
			flags[i] = 0;

		cooldowns = new int[74];
        System.arraycopy(new int[]{ -1, -1, -1, -1, -1}, 0, stateVars, 23, 5);
		System.arraycopy(new int[6], 0, stateVars, 62, 6);
		stateVars[28] = 0;
		// Weapons 1 and 2 are both kind 2, so this matches whichever weapon was just put first.
		stateVars[22] = 2;
		stateVars[14] = 100;
		stateVars[69] = 0;
		stateVars[80] = 0;
		animFrame = 0;
		difficultyLevel = baseDifficulty;
	}

    /**
     * Reads four resources in turn, each after a 4-byte header: p (a count, then length-prefixed
     * draw scripts), c (a count, then length-prefixed event rows), b (a count, then width, height,
     * origin x and y and width*height tile bytes per layer) and o (sprite anchors). An exception
     * stops at that point and leaves the later tables unset.
     */
    public void loadData() {
        DataInputStream is = null;
        try {
            is = new DataInputStream(getClass().getResourceAsStream("p"));
            // 跳过4字节文件头
            skipBytes(is, 4);
            int n = is.readShort();
            drawScripts = new byte[n][];
            int len = 0;
            for (int i = 0; i < n; i++) {
                len = is.readShort();
                drawScripts[i] = new byte[len];
                is.readFully(drawScripts[i], 0, len);
            }
            is.close();
            is = new DataInputStream(getClass().getResourceAsStream("c"));
            skipBytes(is, 4);
            n = is.readUnsignedShort();
            eventRecords = new byte[n][];
            for (int i = 0; i < n; i++) {
                len = is.readShort();
                eventRecords[i] = new byte[len];
                is.readFully(eventRecords[i], 0, len);
            }
            is.close();
            is = new DataInputStream(getClass().getResourceAsStream("b"));
            skipBytes(is, 4);
            n = is.readShort();
            layerTiles = new byte[n][];
            layerWidths = new int[n];
            layerHeights = new int[n];
            layerOriginX = new int[n];
            layerOriginY = new int[n];
            for (int i = 0; i < n; i++) {
                layerWidths[i] = is.readShort();
                layerHeights[i] = is.readShort();
                layerOriginX[i] = is.readShort();
                layerOriginY[i] = is.readShort();
                len = layerWidths[i] * layerHeights[i];
                layerTiles[i] = new byte[len];
                is.readFully(layerTiles[i], 0, len);
            }
            is.close();
            // 0x88 shifted left once is 272 bytes: an x and a y for each of 136 sprites.
            int i = 0x88;
			is = new DataInputStream(getClass().getResourceAsStream("o"));
            skipBytes(is, 4);
            i <<= 1;
			spriteAnchors = new byte[i];
			is.readFully(spriteAnchors, 0, i);
		} catch (Exception ex) {
        }
		try {
			is.close();
		} catch (Exception ex) {
		}
	}

    /**
     * Skips by reading single bytes. At the end of the stream read() returns -1 and the loop
     * simply runs out, and other errors stop it silently.
     */
    private void skipBytes(DataInputStream is, int n) {
        try {
            for (int i = 0; i < n; i++) {
				is.read();
			}
        } catch (Exception ex) {
		}
	}

	/**
	 * Reads the packed image table first, then builds the 172 sprites and 101 tiles. After each
	 * one it bumps loadProgress and asks for a repaint, so the loading bar advances in 1 + 172 +
	 * 101 = 274 steps.
	 */
	private void loadImages() {
        loadProgress = 0;
		repaint();
        imageOffsets = new int[290];
        readImageOffsets(imageOffsets, 0L, 289);
		loadProgress += 1;
		repaint();
		sprites = new Image[172];
		for (int i = 0; i < sprites.length; i++) {
			if (i == 126 || i == 131) {
				sprites[i] = loadImage("/" + i + ".png");
			} else if (i == 37 || i == 38 || i == 39)
				sprites[i] = loadImage("/0" + i + ".png");
			else
				sprites[i] = sliceImage(i);
			loadProgress += 1;
			repaint();
		}
		tileImages = new Image[101];
		for (int i = 0; i < tileImages.length; i++) {
			// tileImages[i] is packed slice 189 + i.
			tileImages[i] = sliceImage(189 + i);
			loadProgress += 1;
			repaint();
		}
	}

	/**
	 * Loads a standalone PNG resource, returning null when it cannot be created.
	 */
	private Image loadImage(String n) {
		Image image = null;
		try {
			image = Image.createImage(n);
        } catch (Exception ex) {
			ex.printStackTrace();
		}
		return image;
	}

    /**
     * Reads num ints as slice offsets, fixes entry 289 at 92774 as the end, then reads the bytes
     * that follow in the stream into dataBuffer. Slice n is then bytes offsets[n] - offsets[0] up
     * to offsets[n+1] - offsets[0] of the buffer.
     */
    private void readImageOffsets(int[] offsets, long offset, int num) {
        DataInputStream stream = null;
		try {
            stream = new DataInputStream(getClass().getResourceAsStream("img"));
            for (int j = 0; j < num; j++) {
				offsets[j] = stream.readInt();
			}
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

	/**
	 * Decodes slice num from dataBuffer and returns null on any failure. System.gc runs after
	 * every slice.
	 */
	private Image sliceImage(int num) {
		try {
			return Image.createImage(dataBuffer, imageOffsets[num] - imageOffsets[0],
					imageOffsets[num + 1] - imageOffsets[num]);
		} catch (Exception ex) {
			return null;
		} finally {
			System.gc();
		}
	}

	/**
	 * Draws the text four times in yellow, one pixel off diagonally each way, then once in red on
	 * top. y is the line under the text, so the text sits one fontHeight above it.
	 */
	private void drawShadowText(Graphics g, String str, int x, int y) {
		g.setColor(0xff, 0xff, 0);
		g.drawString(str, x + 1, (y + 1) - fontHeight, Graphics.TOP | Graphics.LEFT);
		g.drawString(str, x + 1, (y - 1) - fontHeight, Graphics.TOP | Graphics.LEFT);

		g.drawString(str, x - 1, (y + 1) - fontHeight, Graphics.TOP | Graphics.LEFT);
		g.drawString(str, x - 1, (y - 1) - fontHeight, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xff, 0, 0);
        g.drawString(str, x, y - fontHeight, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one page of wrapped text from scrollPos, one fontHeight per line, and sets
     * linesPerPage and lineCount for the paging code in run(). For example, a height of 280 with a
     * 20 px font gives 14 lines per page.
     */
    public void drawWrappedText(Graphics g, String text, int width, int maxHeight, int x, int y) {
        String[] lines;
		int i = y;
		linesPerPage = maxHeight / fontHeight;
        if (cachedLines != null) {
            lines = cachedLines;
        } else
            lines = wrapText(text, width);
        lineCount = lines.length;
        g.setColor(0xff, 0xff, 0xff);
        if (scrollPos >= lineCount)
            return;
        for (int j = scrollPos; j < scrollPos + linesPerPage; j++) {
			if (j < lines.length) {
                g.drawString(lines[j], x, i, Graphics.TOP | Graphics.LEFT);
                i += fontHeight;
			}
		}
    }

    /**
     * Draws each line one fontHeight below the last, either at x or centred on the screen width.
     */
    public void drawLines(Graphics g, String[] txts, int x, int y, boolean centered) {
        g.setColor(0xff, 0xff, 0xff);
        for (int i = 0; i < txts.length; i++) {
            if (centered) {
                g.drawString(txts[i], (screenWidth - font.stringWidth(txts[i])) / 2, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(txts[i], x, y, Graphics.TOP | Graphics.LEFT);
            }
            y += fontHeight;
        }
    }

	// 按空格和换行符把文本折成不超过指定宽度的若干行
	public static final String[] wrapText(String txt, int width) {
		// For example, when the width holds 'one two' but not 'one two three', reaching the space
		// after 'three' cuts the line 'one two' and measuring restarts at 'three'. A single word
		// wider than the width is not split.
		int lastSpace = 0;
		int lineStart = 0;
		String[] w = new String[100];
		int idx = 0;
		for (int i1 = 0; i1 < txt.length(); i1++) {
			if (txt.charAt(i1) == ' ' || txt.charAt(i1) == '\n') {
				// When the text up to this separator reaches the width, the line is cut at the
				// previous space. A newline still ends the line after that cut.
				if (font.stringWidth(txt.substring(lineStart, i1)) >= width) {
					w[idx++] = txt.substring(lineStart, lastSpace);
					lineStart = lastSpace + 1;
					lastSpace = i1;
				}
				if (txt.charAt(i1) == '\n') {
					w[idx++] = txt.substring(lineStart, i1);
					lineStart = i1 + 1;
					lastSpace = i1;
				} else
					lastSpace = i1;
			}
		}
		// The tail is measured without its last character before deciding whether one more cut at
		// the last space is needed.
		if (font.stringWidth(txt.substring(lineStart, Math.max(lineStart, txt.length() - 1))) >= width) {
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

	/**
	 * Reads the first five UTF strings of all.txt, the language names, into a new strings array
	 * and returns it. An error leaves the later entries null.
	 */
	private final String[] loadLanguageNames() {
		DataInputStream dis = null;
		strings = new String[5];
		try {
			dis = new DataInputStream(getClass().getResourceAsStream("all.txt"));
			for (int i = 0; i < 5; i++) {
				strings[i] = dis.readUTF();
			}
		} catch (Throwable ex) {
		} finally {
			if (dis != null)
				try {
					dis.close();
				} catch (Exception e2) {
				}
		}
		return strings;
	}

	/**
	 * Replaces strings with 338 entries from one page of all.txt. The file holds 5 names, then 338
	 * strings per language, so page 2 starts at string 681. Entry 277 is replaced with a fixed
	 * text.
	 */
	private final void loadTextPage(int page) {
		DataInputStream dis = null;
		int len = 0;
		strings = new String[338];
		int startIdx = 5 + page * 338;
		try {
			dis = new DataInputStream(getClass().getResourceAsStream("all.txt"));
			for (int i1 = 0; i1 < startIdx; i1++)
				dis.readUTF();
			// 读到文件末尾或数组填满时由异常结束
			String s;
			while ((s = dis.readUTF()) != null)
            {
                if (len == 277)
					strings[len] = "\u4e3b\u83dc\u5355";
				else
					strings[len] = s;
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

	/**
	 * Discards its message, so failures passed here leave no trace.
	 */
	private void debug(String txt) {
	}

	/**
	 * Called when the canvas is hidden. It saves screen, view and labels and switches to pause
	 * screen 1006, unless it is already there or still loading (view -1).
	 */
	protected void hideNotify() {
        if ((view != 1006) && (view != -1)) {
			savedScreen = screen;
			savedView = view;

			savedLeftLabel = labels[0];
			savedRightLabel = labels[1];
			setLabel(0, "\u786e\u5b9a");
			setLabel(1, null);
            // screen is set before stopSong is called because stopSong sets resumeMusic only when
            // screen is 1006. A song playing at this moment is therefore restarted by resumeGame.
            screen = 1006;
			view = 1006;
			stopSong();
			currentKey = -1;
		}
	}

	/**
	 * -6 restores the saved screen, view and labels, restarts the song if hideNotify stopped one,
	 * and forces one full redraw.
	 */
	private void resumeGame() {
		if (currentKey == -6) {
			skipFrame = false;
			screen = savedScreen;
			view = savedView;
			setLabel(0, savedLeftLabel);
            setLabel(1, savedRightLabel);
			if (resumeMusic)
				playTrack(currentSongIndex);
			currentKey = -1;
			redraw = 1;
		}
	}

	/**
	 * A black screen with one fixed centred line.
	 */
	private void drawPauseScreen(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		g.drawString("已暂停", centerX, centerY, Graphics.TOP | Graphics.HCENTER);
	}
}
