import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The whole game runs from run() as one state machine. prevScreen picks the screen and cameraX2
 * the step within it, and cameraY2 is assigned alongside them at most transitions. Nearly all game
 * state lives in static arrays, so every instance shares it.
 */
final class GameCanvas extends Canvas implements Runnable {

    private static final int[] cheatCode = new int[]{55, 51, 55, 52, 52};
    private int frameCounter2 = 0;
    private boolean paused = false;
    private boolean running = true;

    private static Font font = Font.getFont(0, 0, 8);
    private static final int fontHeight = font.getHeight();
    private final int screenHeight;
    private boolean loaded;
    private byte[] dataBuffer;
    private Main midlet;
    private String[] labels;
    private int cursorX2;

    private int cursorCol;
    private String[] labels2;
    private Scene engine;

    private static int eventCode;
    private static String[] strings;

    private int bestScore;
    private int currentSong;

    private int scrollPos;
    private int lineCount;
    private int linesPerPage;
    private String[] cachedLines;

    private boolean fadeOut;
    private boolean canAfford;

    private static byte[] buffer = new byte[10240];
    private static Random random = new Random();
    private static int frame;
    private static int currentKey;
    private static String currentText;
    private static int hudEnabled;
    private static long lastFrameTime;
    private static int stageX;
    private static int stageY;
    private static int frameDelay;
    private static boolean initialized = false;
    /**
     * Per-cell tile byte. 0 is plain floor. A negative value blocks movement, and its low 7 bits,
     * if non-zero, name something the player can act on from the cell in front. A positive value
     * on the player's cell is the 1-based index of the first event record for that cell. Alerted
     * enemies only step onto tiles that are exactly 0, while unaware ones accept any non-negative
     * tile.
     */
    private static byte[][] mapTiles;
    /**
     * Cell occupancy byte. 0 is empty and 1 is the player. 0x20|u marks enemy unit u (top bits 1).
     * Top bits 2 mark an object whose low 5 bits are its boardGrid slot. Tests use value >> 5: 1
     * means unit, 2 means object, and "<= 1 and not 0" means player or unit.
     */
    private static byte[][] mapFlags;
    private static int combo;
    private static int multiplier;
    private static int bonus;
    private static int candidateIndex;
    private static int effectCount;
    private static int[] rotateDeltaB;
    private static int[] jumpOffsets;
    private static String[] menuLabels;

    private static int keyPressed;
    private static int selectedRow;
    private static int menuIndex;
    private static int fireCooldown;
    public static boolean muted;
    private static int[] counters;
    private static int[] levelThresholds;
    private static short[] clearBonuses;
    private static short[][] abilityPower;
    private static short[] enemyTypes;
    private static short[] damageTable;
    private static short[][] bulletX;
    private static short[][][] mapLayers;
    private static short[][] doorIds;
    private static short[] comboTable;
    private static short[] orbitX;
    private static short[] hitboxes;
    private static short[] dropDelays;

    private static int[] cosTable;
    private static int[] dirDy;
    /**
     * One byte row per room and episode, at index room + 37*episode, holding 8-byte records. [0]
     * is a flag that skips the record once set (0 never skips), and [1] is the next record plus
     * one (0 ends the chain). [2] is the kind; screen 40 runs step kind*10. [3..7] depend on the
     * kind. Kind 1 is a warp: [3] room, [4]/[5] cell, [6] facing, [7] text. Kind 2 is conditional
     * text: [3] test flag, [4]/[5] texts, [6] flag to set, [7] sub-kind.
     */
    private static byte[][] dataChunks;
    private static short[] drawQueue;
    private static short[] drawQueueSizes;
    private static int levelIndex;
    private static int nextY;
    private static int prevScreen;
    private static int cameraX2;
    private static int cameraY2;
    private static int screenSubId;
    private static int selectedLine;
    private static int cursor;
    private static int amount;
    private static int pauseTimer2;
    private static int hasActiveUnit;
    private static int fadeCounter;
    private static int attackTimer;
    private static int animFrame;
    private static int checkpoint;
    private static int baseIndex;
    private static int lastBase;

    private static byte[] flags;
    /**
     * Enemy records: 8 records of 20 ints, record u starting at 20*u, which is why the array is
     * made with 160 slots. Fields as the loop uses them: 0 is presence (0 none, 1 shown, -1 during
     * a blink) and 1/2 are the map cell. 5 is set to 4 when a unit of type 6 or below dies, and
     * 6/7 are per-action counters. 8 is alert state (0 unaware, 1 alerted); only units with 8
     * below 2 take turns. 9 is facing 0..3, 11 is the type (a row of 7 in damageTable), 12 is
     * cleared or set to -33 on alert, and 13 is the unit's AI step. 14 is hit points, 16 is damage
     * waiting to be applied, 17 is the hit effect id and 18/19 are random hit offsets.
     */
    private static int[] colorTable;
    /**
     * Slots used here: 1/2 are the player cell and 9 the facing. 5 is the sprite frame, weapon
     * kind*4 + facing, or 32 more while attacking. 14 is hit points, capped at 100 by items, and
     * 16..19 hold pending damage and the hit effect on the player. 20 is the episode (0 or 1), 21
     * the score and 22 the equipped weapon kind. 23..27 hold items with their count in 28. Weapons
     * start at 29 (29 is the equipped one) with their count in 45. 46+weapon id is that weapon's
     * loaded ammo, and 62+kind-2 is the reserve for a kind. 68 is the room, 69/70 are idle
     * counters, 71 is the number of unit records restored, and 80 counts turns.
     */
    private static int[] stateVars;

    /**
     * Object slots 0..7. [0] is presence, [1]/[2] the cell, [5] the type, [9] a parameter (text,
     * weapon, ammo kind or item) and [10] the flag set when the object is taken.
     */
    private static int[][] boardGrid;
    private static int[] indexMap;
    private static int[] colHeights;
    /**
     * The first 37 slots are per-room countdowns, in player turns. Slot 37+room is a bitmask of
     * the units killed in that room, bit u for unit u. The mask is cleared on the turn a countdown
     * goes from 1 to 0, and the countdown starts at 250 when the player warps out of the room.
     */
    private static int[] cooldowns;
    private static int currentNode;
    private static int activeUnit;
    private static int choice;
    boolean stateFlag;
    private Image addImage;

    /**
     * Runs while loaded is true. Each pass reads one key, advances the current screen by one step,
     * repaints and sleeps 60 ms. An exception in a pass is printed and the loop goes on, so a
     * failing step is tried again on the next pass.
     */
    public final void run() {
        // A -7 recorded before the loop starts ends the app at once.
        if (currentKey == -7) {
            midlet.exitApp();
        }
        drawQueue = new short[1500];
        drawQueueSizes = new short[50];

        frame = -1;

        // restore language preference
        RecordStore loadRs = null;
        try {
            try {
                // Record 1 holds one int, the language choice 0..4. Opening with create set makes
                // an empty store on first start; getRecord then throws, the exception is ignored,
                // and cursorCol keeps its value.
                loadRs = RecordStore.openRecordStore("LANGUAGE", true);
                final byte[] data = loadRs.getRecord(1);
                final DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                cursorCol = input.readInt();
                input.close();
            } catch (final Exception ignored) {
            } finally {
                if (loadRs != null) {
                    loadRs.closeRecordStore();
                }
            }
        } catch (final Exception ignored) {
        }
        // Texts for the restored language are loaded before any screen is shown.
        loadTextPage(cursorCol);

        prevScreen = 0;
        eventCode = -1;
        cameraY2 = -1;
        cameraX2 = 0;
        currentText = "";
        while (loaded) {
            try {
                if (!paused) {
                    // While not paused, a pass arriving sooner than frameDelay ms after the last
                    // one is skipped by continue. That also skips the key read, repaint and sleep,
                    // so the loop keeps checking the clock until the frame is due. While paused
                    // this throttle is off.
                    if (System.currentTimeMillis() - lastFrameTime < frameDelay) {
                        continue;
                    }
                    lastFrameTime = System.currentTimeMillis();
                }
                // One key is consumed per pass, and every handler compares against it. Negative
                // codes are handled together with keypad digits: -1 with 2, -2 with 8, -3 with 4,
                // -4 with 6 and -5 with 5. -6 and -7 are handled on their own.
                currentKey = consumeKey();
                // break frameLogic ends the pass from any nested switch. A plain break inside an
                // inner switch instead continues with the code after it in the same case.
                frameLogic:
                switch (prevScreen) {
                    // Language screen: texts are reloaded every pass so the preview follows the
                    // cursor. The five choices wrap between 0 and 4.
                    case -2:
                        labels2 = loadTexts();
                        loadTextPage(cursorCol);
                        cameraY2 = -2;
                        if (currentKey == Canvas.KEY_NUM2 || currentKey == -1) {
                            if (cursorCol == 0) {
                                cursorCol = 4;
                            } else {
                                cursorCol--;
                            }
                        }
                        if (currentKey == Canvas.KEY_NUM8 || currentKey == -2) {
                            if (cursorCol == 4) {
                                cursorCol = 0;
                            } else {
                                cursorCol++;
                            }
                        }
                        if (currentKey == Canvas.KEY_NUM5 || currentKey == -5) {
                            loadTextPage(cursorCol);
                            setLabel(0, "");
                            setLabel(1, strings[276]);
                            RecordStore saveRs = null;
                            try {
                                try {
                                    final String rsName3 = "LANGUAGE";
                                    // The store is deleted and recreated so the single record
                                    // added gets id 1, the id the loader reads.
                                    RecordStore.deleteRecordStore(rsName3);
                                    saveRs = RecordStore.openRecordStore(rsName3, true);
                                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    final DataOutputStream out = new DataOutputStream(baos);
                                    out.writeInt(cursorCol);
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

                            prevScreen = 0;
                            eventCode = -1;
                            cameraY2 = -1;
                        }
                        break;
                    // Screen 0 loads images; a failure ends the app. Screens 6 and 7 then lead to
                    // the main menu over the next passes.
                    case 0:
                        try {
                            loadImages();
                        } catch (final Exception ie) {
                            unusedHook("run " + ie);
                            midlet.exitApp();
                        }
                        eventCode = 0;
                        prevScreen = 6;
                        loadData();
                        break;
                    case 6:
                        keyPressed = 1;
                        prevScreen++;
                        break;
                    case 7:
                        prevScreen = 10;
                        currentKey = -1;
                        break;
                    case 10:
                        stopSong();
                        fadeOut = true;
                        loadRecords(0);
                        fireCooldown = 0;
                        cameraY2 = 10;
                        hudEnabled = 0;
                        checkpoint = 0;
                        selectedRow = 0;
                        // flags[132] becomes non-zero once a save point has been used; screen 50
                        // sets it when saving. The first label and the default highlight follow
                        // it.
                        menuLabels[0] = flags[132] == 0 ? strings[310] : strings[311];
                        if (flags[132] != 0) {
                            menuIndex = 1;
                        }
                        // When counters 11 and 12 are both 1, the highlight returns to entry 0.
                        if (counters[11] == 1 && counters[12] == 1) {
                            menuIndex = 0;
                        }
                        setLabel(0, "选 择");
                        setLabel(1, strings[276]);
                        prevScreen++;
                        currentKey = -1;
                        break;
                    case 11: {
                        fadeOut = true;
                        if (currentKey == -5 || currentKey == Canvas.KEY_NUM5 || currentKey == -6) {
                            // Entry 0 starts a new game: episode choice when there is no save, an
                            // overwrite prompt otherwise. Entry 1 continues only with a save, and
                            // flags[133] chooses a restore (15) or a fresh episode start (16).
                            // Entry 2 calls startGame, 3 opens sound, and 4 and 5 open the engine
                            // lists.
                            switch (menuIndex) {
                                case 0:
                                    if (flags[132] == 0) {
                                        prevScreen = 1000;
                                        selectedRow = 0;
                                        setLabel(1, strings[278]);
                                        break;
                                    }
                                    prevScreen = 101;
                                    cameraY2 = 100;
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
                                    prevScreen = flags[133] == 0 ? 15 : 16;
                                    setLabel(0, null);
                                    break;
                                case 2:
                                    startGame();
                                    break;
                                case 3:
                                    setLabel(0, "切换");
                                    setLabel(1, strings[278]);
                                    prevScreen = 1003;
                                    cameraY2 = 1003;
                                    break;
                                case 4:
                                    engine.selection = 0;
                                    prevScreen = 1004;
                                    cameraY2 = 1004;
                                    setLabel(0, null);
                                    setLabel(1, strings[278]);
                                    break;
                                case 5:
                                    engine.selection = 0;
                                    prevScreen = 1005;
                                    cameraY2 = 1005;
                                    setLabel(0, null);
                                    setLabel(1, strings[278]);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // -7 opens the exit prompt and loads its image only then.
                        if (currentKey == -7) {
                            addImage = loadImage("/add.png");
                            cameraY2 = 1007;
                            prevScreen = 1007;
                            setLabel(0, "否");
                            setLabel(1, "是");
                        }
                        // Left and right wrap over menuLabels.length entries.
                        int step = 1;
                        if (currentKey == Canvas.KEY_NUM6 || currentKey == -4) {
                            menuIndex++;
                            if (menuIndex > menuLabels.length - step) {
                                menuIndex = 0;
                            }
                            cameraY2 = 10;
                        }
                        if (currentKey != Canvas.KEY_NUM4 && currentKey != -3) {
                            break;
                        }
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = menuLabels.length - step;
                        }
                        cameraY2 = 10;
                        break;
                    }
                    case 15:
                        // Screen 15 resumes a save. Saved unit records are re-marked in mapFlags
                        // before drawStage runs, and checkpoint is 1 only for that drawStage call.
                        frameDelay = 100;
                        loadRecords(0);
                        checkpoint = 1;
                        prevScreen = 20;
                        cameraY2 = 0;
                        loadMap(stateVars[68]);
                        // Only the first stateVars[71] records are marked, each as unit|0x20.
                        for (int unit = 0; unit < stateVars[71]; unit++) {
                            if (colorTable[20 * unit + 0] != 0) {
                                mapFlags[colorTable[20 * unit + 1]][colorTable[20 * unit + 2]] = (byte) (unit | 0x20);
                            }
                        }
                        effectCount = 0;
                        drawStage(stateVars[68]);
                        // Slots from effectCount to 7 are emptied so only objects drawStage added
                        // remain.
                        for (int effect = effectCount; effect < 8; effect++) {
                            boardGrid[effect][0] = 0;
                        }
                        checkpoint = 0;
                        initTables(stateVars[29]);
                        hasActiveUnit = 0;
                        // Track 1 plays while any present unit is alerted (field 8 == 1), track 0
                        // otherwise. fireCooldown remembers the track in play so later screens
                        // restart it only on a change.
                        for (int unit = 0; unit < 8; unit++) {
                            if (colorTable[20 * unit + 0] != 0 && colorTable[20 * unit + 8] == 1) {
                                hasActiveUnit = 1;
                            }
                        }
                        fireCooldown = hasActiveUnit;
                        currentSong = fireCooldown;
                        if (!muted) {
                            playTrack(fireCooldown);
                        }
                        break;
                    case 16:
                        frameDelay = 100;
                        // Fresh start of episode stateVars[20]; screen 19 then builds the room.
                        initGame(stateVars[20], 0);
                        prevScreen = 19;
                        initTables(stateVars[29]);
                        currentSong = 0;
                        break;
                    case 19:
                        selectedRow = 0;
                        // Screen 19 builds the room. stateVars[71] is zeroed before drawStage, and
                        // records from its count onward are cleared afterwards, so units from the
                        // previous room do not carry over.
                        loadMap(stateVars[68]);
                        prevScreen++;
                        cameraY2 = 0;
                        effectCount = 0;
                        stateVars[71] = 0;
                        drawStage(stateVars[68]);
                        for (int unit = stateVars[71]; unit < 8; unit++) {
                            colorTable[20 * unit + 0] = 0;
                        }
                        for (int effect = effectCount; effect < 8; effect++) {
                            boardGrid[effect][0] = 0;
                        }
                        hasActiveUnit = 0;
                        for (int unit = 0; unit < 8; unit++) {
                            if (colorTable[20 * unit + 0] != 0 && colorTable[20 * unit + 8] == 1) {
                                hasActiveUnit = 1;
                            }
                        }
                        if (fireCooldown != hasActiveUnit) {
                            fireCooldown = hasActiveUnit;
                            currentSong = fireCooldown;
                            if (!muted) {
                                playTrack(fireCooldown);
                            }
                        }
                        checkpoint = 0;
                        break;
                    case 20:
                        scrollPos = 0;
                        switch (cameraX2) {
                            // Step -1 ends the player's action. Hit points below 0 lead to game
                            // over with track 3; otherwise the enemy phase starts.
                            case -1:
                                setLabel(0, null);
                                if (stateVars[14] < 0) {
                                    fadeOut = false;
                                    currentSong = 3;
                                    playTrack(3);
                                    prevScreen = 30;
                                    cameraX2 = 0;
                                    break frameLogic;
                                }
                                initialized = true;
                                prevScreen++;
                                // Sprite frame = kind*4 + facing; for example, kind 3 facing 2
                                // gives 14.
                                stateVars[5] = stateVars[22] * 4 + stateVars[9];
                                animFrame = 0;
                                cameraX2 = 0;
                                for (int unit = 0; unit < 8; unit++) {
                                    colorTable[20 * unit + 12] = 0;
                                }
                                break frameLogic;
                            case 0:
                                // Room countdowns tick once per player turn. A countdown at 1
                                // clears that room's kill mask, so its units come back the next
                                // time the room is built. Countdowns stop at 0.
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
                                cameraY2 = 20;
                                selectedRow = 0;
                                stateVars[70] = 8;
                                animFrame = 1;
                                combo = stateVars[1];
                                multiplier = stateVars[2];
                                stateVars[5] = stateVars[22] * 4 + stateVars[9];
                                stateVars[12] = 0;
                                // A positive tile value n on the player's cell starts the chain at
                                // record n-1. Records whose gate flag is set are skipped. The
                                // first open record's kind*10 becomes the step of screen 40, and
                                // kind 0 ends the search with no event.
                                currentNode = mapTiles[stateVars[1]][stateVars[2]];
                                if (currentNode > 0) {
                                    currentNode--;
                                    do {
                                        if (dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8] == 0
                                                || flags[dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8]] == 0) {
                                            int eventStep = dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 2] * 10;
                                            if (eventStep == 0) {
                                                break;
                                            }
                                            cameraX2 = eventStep;
                                            cameraY2 = 50;
                                            selectedLine = 0;
                                            prevScreen = 40;
                                            break frameLogic;
                                        }
                                        currentNode = dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 1] - 1;
                                    } while (currentNode >= 0);
                                }
                                // The cell in front uses rotateDeltaB[facing*2] and [facing*2+1].
                                // An object there, or a blocked tile with a non-zero id, offers
                                // the -7 action. currentNode keeps the raw value for step 1.
                                currentNode = mapFlags[stateVars[1] + rotateDeltaB[stateVars[9] * 2]][stateVars[2] + rotateDeltaB[stateVars[9] * 2 + 1]];
                                if (currentNode >> 5 == 2) {
                                    setLabel(1, strings[280]);
                                    addObject((short) 25, 120, 150, 0);
                                } else {
                                    currentNode = mapTiles[stateVars[1] + rotateDeltaB[stateVars[9] * 2]][stateVars[2] + rotateDeltaB[stateVars[9] * 2 + 1]];
                                    if (currentNode < 0) {
                                        currentNode &= 0x7f;
                                        if (currentNode != 0) {
                                            setLabel(1, strings[280]);
                                            addObject((short) 25, 120, 150, 0);
                                        }
                                    } else {
                                        currentNode = 0;
                                        setLabel(1, null);
                                    }
                                }
                                cameraX2++;
                                break frameLogic;
                            case 1:
                                setLabel(0, strings[279]);
                                levelIndex = stateVars[9];
                                if (currentKey == -6) {
                                    stopSong();
                                    prevScreen = 80;
                                    cameraX2 = 0;
                                    selectedLine = 0;
                                    break frameLogic;
                                }
                                // -7 acts on what is in front. An object goes to screen 50 with
                                // its boardGrid slot (low 5 bits); a tile goes to screen 40 with
                                // record index id-1.
                                if (currentNode > 0) {
                                    if (currentKey == -7) {
                                        cameraX2 = 0;
                                        setLabel(0, null);
                                        setLabel(1, null);
                                        if (currentNode >> 5 != 2) {
                                            prevScreen = 40;
                                            currentNode--;
                                            break frameLogic;
                                        }
                                        currentNode &= 0x1f;
                                        prevScreen = 50;
                                        break frameLogic;
                                    }
                                } else {
                                    setLabel(1, null);
                                }
                                if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                    // 0 passes the turn: step 2 commits with the position and
                                    // facing unchanged.
                                    if (currentKey == Canvas.KEY_NUM0) {
                                        playSound(-6);
                                        cameraX2++;
                                        break frameLogic;
                                    }
                                    initialized = false;
                                    switch (currentKey) {
                                        case -4:
                                        case Canvas.KEY_NUM6:
                                            eventCode = 10;
                                            // + binds tighter than &, so this is (facing+1)&3, a
                                            // quarter turn one way; for example, facing 3 becomes
                                            // 0. +3 is the same as -1 modulo 4.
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
                                            // directions facing-1 and facing+1. combo and
                                            // multiplier hold the candidate cell.
                                            combo -= rotateDeltaB[stateVars[9] * 2 + 0];
                                            multiplier -= rotateDeltaB[stateVars[9] * 2 + 1];
                                            break;
                                        case -1:
                                        case Canvas.KEY_NUM2:
                                            eventCode = 10;
                                            combo += rotateDeltaB[stateVars[9] * 2 + 0];
                                            multiplier += rotateDeltaB[stateVars[9] * 2 + 1];
                                            break;
                                        case Canvas.KEY_NUM1:
                                            eventCode = 10;
                                            combo += rotateDeltaB[(stateVars[9] + 3 & 3) * 2 + 0];
                                            multiplier += rotateDeltaB[(stateVars[9] + 3 & 3) * 2 + 1];
                                            break;
                                        case Canvas.KEY_NUM3:
                                            eventCode = 10;
                                            combo += rotateDeltaB[(stateVars[9] + 1 & 3) * 2 + 0];
                                            multiplier += rotateDeltaB[(stateVars[9] + 1 & 3) * 2 + 1];
                                            break;
                                        default:
                                            initialized = true;
                                            // Every 8 passes with no key, stateVars[69] drops by
                                            // 1, never below 0. The enemies' notice chance reads
                                            // stateVars[69]/4.
                                            if (--stateVars[70] <= 0) {
                                                stateVars[70] = 8;
                                                if (--stateVars[69] < 0) {
                                                    stateVars[69] = 0;
                                                }
                                            }
                                            break frameLogic;
                                    }
                                    // A move key leads to step 2, which commits. Turning always
                                    // commits. A step onto an occupied or negative tile plays -2
                                    // and jumps to step 3, which uses the turn without moving.
                                    animFrame = 4;
                                    fadeCounter = 2;
                                    cameraX2++;
                                    if (levelIndex != stateVars[9]) {
                                        playSound(1);
                                        break frameLogic;
                                    }
                                    if (mapFlags[combo][multiplier] == 0 && mapTiles[combo][multiplier] >= 0) {
                                        break frameLogic;
                                    }
                                    playSound(-2);
                                    cameraX2++;
                                    break frameLogic;
                                }
                                cameraX2 = 10;
                                break frameLogic;
                            case 2:
                                // The old cell is cleared before the new one is marked, so a pass
                                // or turn that keeps the same cell still ends with the player
                                // marker in place.
                                mapFlags[stateVars[1]][stateVars[2]] = 0;
                                stateVars[1] = combo;
                                stateVars[2] = multiplier;
                                stateVars[9] = levelIndex;
                                stateVars[5] = stateVars[22] * 4 + stateVars[9];
                                mapFlags[combo][multiplier] = 1;
                                initialized = false;
                                fadeCounter = 2;
                                cameraX2++;
                                break frameLogic;
                            case 3:
                                // End of move: on to the enemy phase.
                                prevScreen++;
                                cameraX2 = 0;
                                animFrame = 0;
                                break frameLogic;
                            case 10:
                                setLabel(1, null);
                                playSound(6);
                                // Attack pose frames sit 32 past the normal ones: (kind+8)*4 +
                                // facing.
                                stateVars[5] = (stateVars[22] + 8) * 4 + stateVars[9];
                                // enemyTypes holds 5 values per weapon id: +0 damage, +1 shots, +2
                                // clip size, +3 critical percent, +4 kind. amount is the ammo
                                // missing from the clip; for example, clip 12 with 5 loaded gives
                                // 7. Reload is offered only when the clip is short and the reserve
                                // for the kind is above 0.
                                amount = enemyTypes[stateVars[29] * 5 + 2];
                                setLabel(0, null);
                                canAfford = false;
                                if (amount > 0 && stateVars[62 + stateVars[22] - 2] > 0) {
                                    amount -= stateVars[46 + stateVars[29]];
                                    if (amount > 0) {
                                        setLabel(0, strings[313]);
                                        canAfford = true;
                                    }
                                }
                                candidateIndex = 0;
                                bonus = 0;
                                // collect the enemies inside the weapon's reach
                                for (int slot = 0; slot < 15; slot++) {
                                    try {
                                        if (abilityPower[stateVars[22]][slot] > 0) {
                                            int offsetX = orbitX[slot] * dirDy[stateVars[9]] - hitboxes[slot] * cosTable[stateVars[9]];
                                            int offsetY = orbitX[slot] * cosTable[stateVars[9]] + hitboxes[slot] * dirDy[stateVars[9]];
                                            byte occupant = mapFlags[stateVars[1] + offsetX][stateVars[2] + offsetY];
                                            if (occupant >> 5 == 1) {
                                                indexMap[bonus] = occupant & 0x1f;
                                                colHeights[bonus] = slot;
                                                bonus++;
                                            }
                                        }
                                    } catch (final Exception ignored) {
                                    }
                                }
                                // Pending damage is cleared on every unit before the first shot.
                                for (int unit = 0; unit < 8; unit++) {
                                    colorTable[20 * unit + 12] = 0;
                                    colorTable[20 * unit + 16] = 0;
                                }
                                attackTimer = enemyTypes[stateVars[29] * 5 + 1];
                                // Step 11 waits for input. Steps 10 and 11 leave the inner switch
                                // with a plain break, so the input code after it runs in the same
                                // pass.
                                cameraX2++;
                                break;
                            case 11:
                                break;
                            case 12: {
                                // One shot per two passes, because step 13 steps back here. Kinds
                                // 0 and 1 use no ammo; other kinds spend one per shot unless
                                // paused and stop at an empty clip. Both exhaustion paths resolve
                                // at step 30.
                                if (--attackTimer < 0) {
                                    cameraX2 = 30;
                                    break frameLogic;
                                }
                                if (stateVars[22] >= 2) {
                                    if (stateVars[46 + stateVars[29]] <= 0) {
                                        cameraX2 = 30;
                                        break frameLogic;
                                    }
                                    if (!paused) {
                                        stateVars[46 + stateVars[29]]--;
                                    }
                                }
                                colorTable[20 * activeUnit + 0] = 1;
                                colorTable[20 * activeUnit + 18] = Math.abs(random.nextInt() % 5) - 10;
                                colorTable[20 * activeUnit + 19] = Math.abs(random.nextInt() % 10) - 30;
                                // Damage = reach-slot power × weapon damage / 100, with integer
                                // division; for example, 80 × 25 / 100 gives 20. It is doubled as
                                // a critical (effect 29) when the roll is below the critical
                                // percent, or when the target is unaware and not yet hit in this
                                // attack; otherwise the effect is 27.
                                int damage = abilityPower[stateVars[22]][colHeights[candidateIndex]] * enemyTypes[stateVars[29] * 5 + 0] / 100;
                                if (Math.abs(random.nextInt() % 100) >= enemyTypes[stateVars[29] * 5 + 3]
                                        && (colorTable[20 * activeUnit + 8] != 0 || colorTable[20 * activeUnit + 16] != 0)) {
                                    colorTable[20 * activeUnit + 17] = 27;
                                } else {
                                    colorTable[20 * activeUnit + 17] = 29;
                                    damage *= 2;
                                }
                                colorTable[20 * activeUnit + 16] += damage;
                                cameraX2++;
                                break frameLogic;
                            }
                            case 13:
                                cameraX2--;
                                break frameLogic;
                            case 14:
                                if (--attackTimer < 0) {
                                    cameraX2 = 30;
                                    break frameLogic;
                                }
                                if (stateVars[46 + stateVars[29]] <= 0) {
                                    cameraX2 = 30;
                                    break frameLogic;
                                }
                                if (!paused) {
                                    stateVars[46 + stateVars[29]]--;
                                }
                                // Kind 5 hits every collected target on every shot.
                                for (int target = 0; target < bonus; target++) {
                                    colorTable[20 * indexMap[target] + 18] = Math.abs(random.nextInt() % 5) - 10;
                                    colorTable[20 * indexMap[target] + 19] = Math.abs(random.nextInt() % 10) - 30;
                                    int damage = abilityPower[stateVars[22]][colHeights[target]] * enemyTypes[stateVars[29] * 5 + 0] / 100;
                                    if (Math.abs(random.nextInt() % 100) >= enemyTypes[stateVars[29] * 5 + 3]
                                            && (colorTable[20 * indexMap[target] + 8] != 0 || colorTable[20 * indexMap[target] + 16] != 0)) {
                                        colorTable[20 * indexMap[target] + 17] = 27;
                                    } else {
                                        colorTable[20 * indexMap[target] + 17] = 29;
                                        damage *= 2;
                                    }
                                    colorTable[20 * indexMap[target] + 16] += damage;
                                    colorTable[20 * indexMap[target] + 0] = 1;
                                }
                                cameraX2++;
                                break frameLogic;
                            case 15:
                                cameraX2--;
                                break frameLogic;
                            case 16: {
                                if (--attackTimer < 0) {
                                    cameraX2 = 30;
                                    break frameLogic;
                                }
                                if (stateVars[46 + stateVars[29]] <= 0) {
                                    cameraX2 = 30;
                                    break frameLogic;
                                }
                                if (!paused) {
                                    stateVars[46 + stateVars[29]]--;
                                }
                                colorTable[20 * activeUnit + 0] = 1;
                                colorTable[20 * activeUnit + 18] = Math.abs(random.nextInt() % 5) - 10;
                                colorTable[20 * activeUnit + 19] = Math.abs(random.nextInt() % 10) - 30;
                                // Explosive kind: full weapon damage to the chosen target with
                                // effect 31, then a 2-pass delay before the splash in step 17.
                                int damage = enemyTypes[stateVars[29] * 5 + 0];
                                if (Math.abs(random.nextInt() % 100) < enemyTypes[stateVars[29] * 5 + 3]
                                        || colorTable[20 * activeUnit + 8] == 0 && colorTable[20 * activeUnit + 16] == 0) {
                                    damage *= 2;
                                }
                                colorTable[20 * activeUnit + 17] = 31;
                                cameraX2++;
                                colorTable[20 * activeUnit + 16] += damage;
                                fadeCounter = 2;
                                break frameLogic;
                            }
                            case 17: {
                                if (--fadeCounter >= 0) {
                                    break frameLogic;
                                }
                                // splash damage on the 3x3 area around the target
                                int left = colorTable[20 * activeUnit + 1] - 1;
                                int top = colorTable[20 * activeUnit + 2] - 1;
                                int splash = enemyTypes[stateVars[29] * 5 + 0] * 7 / 10;
                                for (int cell = 0; cell < 9; cell++) {
                                    byte occupant = mapFlags[left + cell / 3][top + cell % 3];
                                    if (occupant >> 5 <= 1 && cell != 4 && occupant != 0) {
                                        if (occupant == 1) {
                                            stateVars[18] = Math.abs(random.nextInt() % 5) - 10;
                                            stateVars[19] = Math.abs(random.nextInt() % 10) - 30;
                                            stateVars[17] = 31;
                                            stateVars[16] += splash;
                                        } else {
                                            int target = occupant & 0x1f;
                                            colorTable[20 * target + 0] = 1;
                                            colorTable[20 * target + 18] = Math.abs(random.nextInt() % 5) - 10;
                                            colorTable[20 * target + 19] = Math.abs(random.nextInt() % 10) - 30;
                                            if (Math.abs(random.nextInt() % 100) < enemyTypes[stateVars[29] * 5 + 3]
                                                    || colorTable[20 * target + 8] == 0 && colorTable[20 * target + 16] == 0) {
                                                splash *= 2;
                                            }
                                            colorTable[20 * target + 17] = 31;
                                            colorTable[20 * target + 16] += splash;
                                        }
                                    }
                                }
                                cameraX2--;
                                break frameLogic;
                            }
                            case 30:
                                // Step 30 applies all pending damage. The player's hit points drop
                                // by stateVars[16] unless paused.
                                fadeCounter = 2;
                                animFrame = 12;
                                attackTimer = 0;
                                if (!paused) {
                                    stateVars[14] -= stateVars[16];
                                }
                                stateVars[16] = 0;
                                for (int unit = 0; unit < 8; unit++) {
                                    if (colorTable[20 * unit + 0] != 0) {
                                        colorTable[20 * unit + 14] -= colorTable[20 * unit + 16];
                                        // Types 6 and below: at hit points below 0, field 5
                                        // becomes 4 and the pending damage is left as is. A
                                        // survivor hit while unaware becomes alerted. Types above
                                        // 6 skip both checks.
                                        if (colorTable[20 * unit + 11] <= 6) {
                                            if (colorTable[20 * unit + 14] < 0) {
                                                colorTable[20 * unit + 5] = 4;
                                                continue;
                                            }
                                            if (colorTable[20 * unit + 8] == 0 && colorTable[20 * unit + 16] > 0) {
                                                colorTable[20 * unit + 8] = 1;
                                                colorTable[20 * unit + 12] = -33;
                                            }
                                        }
                                        colorTable[20 * unit + 16] = 0;
                                    }
                                }
                                cameraX2++;
                                selectedLine = 0;
                                attackTimer = 0;
                                break frameLogic;
                            case 31:
                                // Holds the hit display for 2 passes, then clears field 12 on
                                // every unit.
                                if (--fadeCounter < 0) {
                                    cameraX2++;
                                    for (int unit = 0; unit < 8; unit++) {
                                        colorTable[20 * unit + 12] = 0;
                                    }
                                }
                                break frameLogic;
                            case 32:
                                // Step 32 scans from selectedLine for units with hit points below
                                // 0. Types above 6 burst when they die, adding
                                // damageTable[type*7+2] to everyone in the surrounding 3x3.
                                // attackTimer counts those hits so step 30 runs again to apply
                                // them, which can chain. With no deaths left, the turn ends at -1.
                                while (selectedLine < 8) {
                                    if (colorTable[20 * selectedLine + 0] != 0 && colorTable[20 * selectedLine + 14] < 0) {
                                        animFrame = 9;
                                        activeUnit = selectedLine;
                                        fadeCounter = 5;
                                        if (colorTable[20 * selectedLine + 11] > 6) {
                                            colorTable[20 * selectedLine + 17] = 31;
                                            colorTable[20 * selectedLine + 18] = Math.abs(random.nextInt() % 5) - 10;
                                            colorTable[20 * selectedLine + 19] = Math.abs(random.nextInt() % 10) - 30;
                                            int left = colorTable[20 * selectedLine + 1] - 1;
                                            int top = colorTable[20 * selectedLine + 2] - 1;
                                            for (int cell = 0; cell < 9; cell++) {
                                                byte occupant = mapFlags[left + cell / 3][top + cell % 3];
                                                if (occupant >> 5 <= 1 && cell != 4 && occupant != 0) {
                                                    if (occupant == 1) {
                                                        stateVars[16] += damageTable[colorTable[20 * selectedLine + 11] * 7 + 2];
                                                        stateVars[18] = Math.abs(random.nextInt() % 5) - 10;
                                                        stateVars[19] = Math.abs(random.nextInt() % 10) - 30;
                                                    } else {
                                                        int target = occupant & 0x1f;
                                                        colorTable[20 * target + 16] += damageTable[colorTable[20 * selectedLine + 11] * 7 + 2];
                                                        colorTable[20 * target + 18] = Math.abs(random.nextInt() % 5) - 10;
                                                        colorTable[20 * target + 19] = Math.abs(random.nextInt() % 10) - 30;
                                                    }
                                                    attackTimer++;
                                                }
                                            }
                                        }
                                        cameraX2++;
                                        break frameLogic;
                                    }
                                    selectedLine++;
                                }
                                if (attackTimer != 0) {
                                    cameraX2 = 30;
                                    break frameLogic;
                                }
                                cameraX2 = -1;
                                fadeCounter = 0;
                                break frameLogic;
                            case 33:
                                // Step 33 blinks the dying unit for 5 passes, with field 0
                                // alternating 1 and -1, and removes it on the pass that reaches 0.
                                // The following pass moves to the next unit and back to step 32.
                                if (--fadeCounter < 0) {
                                    selectedLine++;
                                    cameraX2--;
                                    break frameLogic;
                                }
                                colorTable[20 * selectedLine + 0] = (fadeCounter & 1) == 0 ? 1 : -1;
                                if (fadeCounter == 0) {
                                    // Points are halved when lastBase is below 2 and halved again
                                    // when below 1. For example, 100 gives 25 at lastBase 0 and 50
                                    // at 1. Points are added only while running.
                                    int points = damageTable[colorTable[20 * selectedLine + 11] * 7];
                                    if (lastBase < 2) {
                                        points /= 2;
                                    }
                                    if (lastBase < 1) {
                                        points /= 2;
                                    }
                                    if (running) {
                                        stateVars[21] += points;
                                    }
                                    int level;
                                    // level counts how many of the 5 thresholds the score has
                                    // reached. lastBase never drops below baseIndex.
                                    for (level = 0; level < 5 && stateVars[21] >= levelThresholds[level]; level++) {
                                    }
                                    lastBase = baseIndex > level ? baseIndex : level;
                                    mapFlags[colorTable[20 * selectedLine + 1]][colorTable[20 * selectedLine + 2]] = 0;
                                    if (colorTable[20 * selectedLine + 11] == 5) {
                                        spawnDrop(5, 5, 1, 6, 3, 0, 3, 44, 75);
                                    }
                                    if (colorTable[20 * selectedLine + 11] == 6) {
                                        spawnDrop(5, 2, 7, 3, 4, 0, 1, 49, 15);
                                    }
                                    for (int field = 0; field < 20; field++) {
                                        colorTable[20 * selectedLine + field] = 0;
                                    }
                                    // Sets this unit's bit in the room's kill mask, which stays
                                    // until the room's countdown expires.
                                    cooldowns[37 + stateVars[68]] |= 1 << selectedLine;
                                    animFrame = 0;
                                }
                                break frameLogic;
                            default:
                                break frameLogic;
                        }
                        // Reached only from steps 10 and 11. -6 moves min(missing, reserve) from
                        // the reserve into the clip and ends the turn; without canAfford it does
                        // nothing.
                        if (currentKey == -6 && amount > 0) {
                            if (!canAfford) {
                                break;
                            }
                            if (amount > stateVars[62 + stateVars[22] - 2]) {
                                amount = stateVars[62 + stateVars[22] - 2];
                            }
                            stateVars[46 + stateVars[29]] += amount;
                            stateVars[62 + stateVars[22] - 2] -= amount;
                            cameraX2 = -1;
                            animFrame = 0;
                            break;
                        }
                        // 0 cancels the attack and returns to step 0 without using the turn.
                        if (currentKey == Canvas.KEY_NUM0) {
                            cameraX2 = 0;
                            animFrame = 0;
                            break;
                        }
                        // Kind 5 fires at all targets. Other kinds pick one target, cycling
                        // candidateIndex through the bonus entries with the direction keys. With
                        // no targets, fire ends the turn doing nothing. Kind 7 takes the splash
                        // path at step 16.
                        switch (stateVars[22]) {
                            case 5:
                                animFrame = 10;
                                if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                    break frameLogic;
                                }
                                if (bonus == 0) {
                                    cameraX2 = -1;
                                    animFrame = 0;
                                    break frameLogic;
                                }
                                cameraX2 = 14;
                                break frameLogic;
                            default:
                                animFrame = 2;
                                if (currentKey != Canvas.KEY_NUM4 && currentKey != -3 && currentKey != Canvas.KEY_NUM2 && currentKey != -1) {
                                    if (currentKey != Canvas.KEY_NUM6 && currentKey != -4 && currentKey != Canvas.KEY_NUM8 && currentKey != -2) {
                                        if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                            break frameLogic;
                                        }
                                        if (bonus == 0) {
                                            cameraX2 = -1;
                                            animFrame = 0;
                                            break frameLogic;
                                        }
                                        activeUnit = indexMap[candidateIndex];
                                        if (stateVars[22] == 7) {
                                            animFrame = 5;
                                            cameraX2 = 16;
                                            break frameLogic;
                                        }
                                        animFrame = 9;
                                        cameraX2++;
                                        break frameLogic;
                                    }
                                    if (++candidateIndex >= bonus) {
                                        candidateIndex = 0;
                                    }
                                    break frameLogic;
                                }
                                if (--candidateIndex < 0) {
                                    candidateIndex = bonus - 1;
                                }
                                break frameLogic;
                        }
                    case 21:
                        switch (cameraX2) {
                            // stateVars[80] counts enemy phases, which is the turn count kept in
                            // counters. The plain break runs the selection code below in the same
                            // pass.
                            case 0:
                                selectedLine = 0;
                                hasActiveUnit = 0;
                                cameraY2 = 20;
                                cameraX2++;
                                stateVars[80]++;
                                break;
                            case 1:
                                break;
                            case 10:
                                // Waits fadeCounter passes between unit steps.
                                if (fadeCounter > 0) {
                                    fadeCounter--;
                                    initialized = true;
                                    break frameLogic;
                                }
                                // 1002 is set by a hit on the player and survives until a later
                                // step sets something else.
                                if (eventCode != 1002) {
                                    eventCode = 0;
                                }
                                // Field 13 is this unit's AI step.
                                switch (colorTable[20 * selectedLine + 13]) {
                                    case 0:
                                        animFrame = 6;
                                        if (colorTable[20 * selectedLine + 0] == -1) {
                                            animFrame = 0;
                                        }
                                        fadeCounter = 1;
                                        colorTable[20 * selectedLine + 13]++;
                                        break frameLogic;
                                    case 1: {
                                        fadeCounter = 2;
                                        // Player offset turned into the unit's own frame by
                                        // rotating with direction 4 - facing. The type's grid in
                                        // mapLayers is read at [relY+4][relX+2], and offsets
                                        // outside that grid read as 0. A value of 1 means the
                                        // player is inside the unit's attack area; amount also
                                        // picks the comboTable row below.
                                        int dx = stateVars[1] - colorTable[20 * selectedLine + 1];
                                        int dy = stateVars[2] - colorTable[20 * selectedLine + 2];
                                        // player position relative to the enemy's facing
                                        int relX = dirDy[4 - colorTable[20 * selectedLine + 9] & 3] * dx - cosTable[4 - colorTable[20 * selectedLine + 9] & 3] * dy;
                                        int relY = cosTable[4 - colorTable[20 * selectedLine + 9] & 3] * dx + dirDy[4 - colorTable[20 * selectedLine + 9] & 3] * dy;
                                        try {
                                            amount = mapLayers[colorTable[20 * selectedLine + 11]][relY + 4][relX + 2];
                                        } catch (final Exception e) {
                                            amount = 0;
                                        }
                                        // An alerted unit with the player in its area attacks when
                                        // a 0..31 roll is below damageTable[type*7+3] - Manhattan
                                        // distance + 1. For example, a stat of 10 at distance 3
                                        // gives a threshold of 8, so 8 rolls in 32 attack.
                                        if (colorTable[20 * selectedLine + 8] != 0 && amount == 1 && Math.abs(random.nextInt() % 32) < damageTable[colorTable[20
                                                * selectedLine + 11] * 7 + 3] - Math.abs(stateVars[1] - colorTable[20 * selectedLine + 1])
                                                - Math.abs(stateVars[2] - colorTable[20 * selectedLine + 2]) + 1) {
                                            colorTable[20 * selectedLine + 13] = 10;
                                            animFrame = 8;
                                            hudEnabled = 1;
                                            break frameLogic;
                                        }
                                        // An unaware unit notices the player when a 0..15 roll is
                                        // below comboTable[amount*5 + stateVars[69]/4].
                                        // stateVars[69] must stay below 20 for the column to stay
                                        // inside the row. Noticing uses up this action.
                                        if (colorTable[20 * selectedLine + 8] == 0
                                                && Math.abs(random.nextInt() % 16) < comboTable[amount * 5 + stateVars[69] / 4]) {
                                            colorTable[20 * selectedLine + 8] = 1;
                                            colorTable[20 * selectedLine + 12] = -33;
                                            colorTable[20 * selectedLine + 13]++;
                                            break frameLogic;
                                        }
                                        // Default outcome: the target cell is the unit's own cell
                                        // and the step becomes 2, which ends the action, unless a
                                        // move below raises it to 3.
                                        levelIndex = colorTable[20 * selectedLine + 1];
                                        nextY = colorTable[20 * selectedLine + 2];
                                        colorTable[20 * selectedLine + 13]++;
                                        if (colorTable[20 * selectedLine + 8] != 0) {
                                            // An alerted unit idles when a 0..31 roll is below
                                            // damageTable[type*7+5] + 4 - 2*lastBase, so a higher
                                            // lastBase means fewer idle turns. For example, 6 + 4
                                            // - 2*1 gives 8 in 32.
                                            if (Math.abs(random.nextInt() % 32)
                                                    < damageTable[colorTable[20 * selectedLine + 11] * 7 + 5] + 4 - lastBase * 2) {
                                                break frameLogic;
                                            }
                                            // Picks the doorIds row. Row 6 is used when the player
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
                                            switch (doorIds[colorTable[20 * selectedLine + 11]][Math.abs(random.nextInt() % 8) + cursor * 8]) {
                                                // Choices 0 (step forward), 1 (jump by jumpOffsets)
                                                // and 2 (sidestep toward the player's side) need a
                                                // free cell with tile exactly 0, and then go to step
                                                // 3 to commit. When blocked, fadeCounter is zeroed
                                                // and the step stays 2, so the action ends without
                                                // moving.
                                                case 0:
                                                    levelIndex = colorTable[20 * selectedLine + 1] + rotateDeltaB[colorTable[20 * selectedLine + 9] * 2 + 0];
                                                    nextY = colorTable[20 * selectedLine + 2] + rotateDeltaB[colorTable[20 * selectedLine + 9] * 2 + 1];
                                                    if (mapFlags[levelIndex][nextY] == 0 && mapTiles[levelIndex][nextY] == 0) {
                                                        colorTable[20 * selectedLine + 13]++;
                                                        animFrame++;
                                                        if (colorTable[20 * selectedLine + 0] == -1) {
                                                            animFrame = 0;
                                                        }
                                                        break;
                                                    }
                                                    fadeCounter = 0;
                                                    break;
                                                case 1:
                                                    levelIndex = colorTable[20 * selectedLine + 1] + jumpOffsets[colorTable[20 * selectedLine + 9] * 2 + 0];
                                                    nextY = colorTable[20 * selectedLine + 2] + jumpOffsets[colorTable[20 * selectedLine + 9] * 2 + 1];
                                                    if (mapFlags[levelIndex][nextY] == 0 && mapTiles[levelIndex][nextY] == 0) {
                                                        colorTable[20 * selectedLine + 13]++;
                                                        animFrame++;
                                                        if (colorTable[20 * selectedLine + 0] == -1) {
                                                            animFrame = 0;
                                                        }
                                                        break;
                                                    }
                                                    fadeCounter = 0;
                                                    break;
                                                case 2:
                                                    if (relX < 0) {
                                                        levelIndex = colorTable[20 * selectedLine + 1] + rotateDeltaB[(colorTable[20 * selectedLine + 9] + 3 & 3) * 2 + 0];
                                                        nextY = colorTable[20 * selectedLine + 2] + rotateDeltaB[(colorTable[20 * selectedLine + 9] + 3 & 3) * 2 + 1];
                                                    } else {
                                                        levelIndex = colorTable[20 * selectedLine + 1] + rotateDeltaB[(colorTable[20 * selectedLine + 9] + 1 & 3) * 2 + 0];
                                                        nextY = colorTable[20 * selectedLine + 2] + rotateDeltaB[(colorTable[20 * selectedLine + 9] + 1 & 3) * 2 + 1];
                                                    }
                                                    if (mapFlags[levelIndex][nextY] == 0 && mapTiles[levelIndex][nextY] == 0) {
                                                        colorTable[20 * selectedLine + 13]++;
                                                        animFrame++;
                                                        break;
                                                    }
                                                    fadeCounter = 0;
                                                    break;
                                                // Choices 3 and 4 turn toward the player's side, and
                                                // 4 turns a random way when the player is straight
                                                // ahead. The &3 keeps facing in 0..3 after a
                                                // decrement from 0.
                                                case 3:
                                                    if (relX > 0) {
                                                        colorTable[20 * selectedLine + 9]++;
                                                    } else {
                                                        colorTable[20 * selectedLine + 9]--;
                                                    }
                                                    colorTable[20 * selectedLine + 9] &= 3;
                                                    break;
                                                case 4:
                                                    if (relX == 0) {
                                                        colorTable[20 * selectedLine + 9] += (new short[]{1, -1})[Math.abs(random.nextInt()
                                                                % 2)];
                                                    } else if (relX > 0) {
                                                        colorTable[20 * selectedLine + 9]++;
                                                    } else {
                                                        colorTable[20 * selectedLine + 9]--;
                                                    }
                                                    colorTable[20 * selectedLine + 9] &= 3;
                                                    break;
                                                // Choice 5 vanishes and reappears (step 20), 6
                                                // charges over several turns (step 30) and 7 summons
                                                // (step 40).
                                                case 5:
                                                    attackTimer = 6;
                                                    colorTable[20 * selectedLine + 13] = 20;
                                                    break;
                                                case 6:
                                                    colorTable[20 * selectedLine + 6] = Math.abs(random.nextInt() % 3);
                                                    colorTable[20 * selectedLine + 7] = 1;
                                                    colorTable[20 * selectedLine + 13] = 30;
                                                    break;
                                                case 7:
                                                    attackTimer = 6;
                                                    colorTable[20 * selectedLine + 13] = 40;
                                                    colorTable[20 * selectedLine + 6] = Math.abs(random.nextInt() % 3) + 1;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (colorTable[20 * selectedLine + 0] == -1) {
                                                animFrame = 0;
                                            }
                                            break frameLogic;
                                        }
                                        // Unaware wandering: 2 in 8 step forward onto any
                                        // non-negative tile, 1 in 8 turn each way, and the rest
                                        // stay put. Zeroing pauseTimer2 limits the unit to this
                                        // one action.
                                        switch (Math.abs(random.nextInt() % 8)) {
                                            case 0:
                                            case 1:
                                                levelIndex = colorTable[20 * selectedLine + 1] + rotateDeltaB[colorTable[20 * selectedLine + 9] * 2 + 0];
                                                nextY = colorTable[20 * selectedLine + 2] + rotateDeltaB[colorTable[20 * selectedLine + 9] * 2 + 1];
                                                if (mapFlags[levelIndex][nextY] == 0 && mapTiles[levelIndex][nextY] >= 0) {
                                                    colorTable[20 * selectedLine + 13]++;
                                                    animFrame++;
                                                    break;
                                                }
                                                fadeCounter = 0;
                                                break;
                                            case 2:
                                                colorTable[20 * selectedLine + 9] = (colorTable[20 * selectedLine + 9] + 1) % 4;
                                                break;
                                            case 3:
                                                colorTable[20 * selectedLine + 9] = (colorTable[20 * selectedLine + 9] + 3) % 4;
                                                break;
                                            default:
                                                break;
                                        }
                                        pauseTimer2 = 0;
                                        break frameLogic;
                                    }
                                    // End of one action. pauseTimer2 counts the actions left this
                                    // turn; when it runs out, cameraX2 1 moves on to the next
                                    // unit.
                                    case 2:
                                        colorTable[20 * selectedLine + 12] = 0;
                                        colorTable[20 * selectedLine + 13] = 0;
                                        if (--pauseTimer2 <= 0) {
                                            cameraX2 = 1;
                                            selectedLine++;
                                        }
                                        break frameLogic;
                                    // Commit the move: the old cell is cleared before the new one
                                    // is marked, and the record takes the new cell.
                                    case 3:
                                        mapFlags[colorTable[20 * selectedLine + 1]][colorTable[20 * selectedLine + 2]] = 0;
                                        mapFlags[levelIndex][nextY] = (byte) (selectedLine | 0x20);
                                        colorTable[20 * selectedLine + 1] = levelIndex;
                                        colorTable[20 * selectedLine + 2] = nextY;
                                        fadeCounter = 2;
                                        colorTable[20 * selectedLine + 13]++;
                                        break frameLogic;
                                    case 4:
                                        colorTable[20 * selectedLine + 12] = 0;
                                        colorTable[20 * selectedLine + 13] = 0;
                                        if (--pauseTimer2 <= 0) {
                                            cameraX2 = 1;
                                            selectedLine++;
                                        }
                                        break frameLogic;
                                    case 10:
                                        colorTable[20 * selectedLine + 12] = 0;
                                        colorTable[20 * selectedLine + 13]++;
                                        // activeUnit equals selectedLine here, set by the
                                        // selection loop. Hits are the type's base count plus
                                        // bulletX[lastBase][random 0..15], and always at least 1.
                                        attackTimer = damageTable[colorTable[20 * activeUnit + 11] * 7 + 6] + bulletX[lastBase][Math.abs(random.nextInt() % 16)];
                                        if (attackTimer == 0) {
                                            attackTimer++;
                                        }
                                        break frameLogic;
                                    case 11:
                                        eventCode = 1002;
                                        addEffect((short) 26, 120, 120, 50);
                                        if (!paused) {
                                            // Damage loses a tenth per cell of distance: base ×
                                            // (11 - distance) / 10. For example, base 20 at
                                            // distance 3 gives 16. No damage is taken while
                                            // paused.
                                            stateVars[14] -= damageTable[colorTable[20 * activeUnit + 11] * 7 + 2] * (11
                                                    - Math.abs(stateVars[1] - colorTable[20 * activeUnit + 1])
                                                    - Math.abs(stateVars[2] - colorTable[20 * activeUnit + 2])) / 10;
                                        }
                                        colorTable[20 * activeUnit + 13]++;
                                        break frameLogic;
                                    case 12:
                                        // The player's death is checked after every hit, before
                                        // the next one.
                                        if (stateVars[14] < 0) {
                                            prevScreen = 30;
                                            cameraX2 = 0;
                                            break frameLogic;
                                        }
                                        if (--attackTimer > 0) {
                                            colorTable[20 * activeUnit + 13] = 11;
                                        } else {
                                            colorTable[20 * activeUnit + 13] = 0;
                                            if (--pauseTimer2 <= 0) {
                                                cameraX2 = 1;
                                                selectedLine++;
                                            }
                                        }
                                        fadeCounter = 3;
                                        break frameLogic;
                                    // Vanish: the unit blinks for attackTimer passes (6, set by
                                    // choice 5), then leaves its cell.
                                    case 20:
                                        colorTable[20 * selectedLine + 0] = -colorTable[20 * selectedLine + 0];
                                        if (attackTimer-- <= 0) {
                                            mapFlags[colorTable[20 * selectedLine + 1]][colorTable[20 * selectedLine + 2]] = 0;
                                            colorTable[20 * selectedLine + 13]++;
                                            cameraX2 = 1;
                                            selectedLine++;
                                        }
                                        break frameLogic;
                                    case 21: {
                                        attackTimer = 6;
                                        int dir = Math.abs(random.nextInt() % 4);
                                        int tries = 0;
                                        // look for a free cell two steps away from the player
                                        while (true) {
                                            // With no place found, the unit comes back on its old
                                            // cell if that is still empty; otherwise its action
                                            // ends here.
                                            if (tries >= 4) {
                                                if (mapFlags[colorTable[20 * selectedLine + 1]][colorTable[20 * selectedLine + 2]] == 0) {
                                                    colorTable[20 * selectedLine + 13]++;
                                                    break frameLogic;
                                                }
                                                cameraX2 = 1;
                                                selectedLine++;
                                                break frameLogic;
                                            }
                                            levelIndex = stateVars[1] + rotateDeltaB[dir * 2] * 2;
                                            nextY = stateVars[2] + rotateDeltaB[dir * 2 + 1] * 2;
                                            try {
                                                if (mapTiles[levelIndex][nextY] >= 0 && mapFlags[levelIndex][nextY] == 0) {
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
                                        colorTable[20 * selectedLine + 1] = levelIndex;
                                        colorTable[20 * selectedLine + 2] = nextY;
                                        colorTable[20 * selectedLine + 9] = dir + 2 & 3;
                                        colorTable[20 * selectedLine + 13]++;
                                        break frameLogic;
                                    }
                                    // Reappear: blink for the same count, then re-mark the new
                                    // cell and restart at step 0.
                                    case 22:
                                        animFrame = 6;
                                        colorTable[20 * selectedLine + 0] = -colorTable[20 * selectedLine + 0];
                                        if (attackTimer-- <= 0) {
                                            mapFlags[colorTable[20 * selectedLine + 1]][colorTable[20 * selectedLine + 2]] = (byte) (selectedLine | 0x20);
                                            colorTable[20 * selectedLine + 13] = 0;
                                            cameraX2 = 1;
                                            selectedLine++;
                                        }
                                        break frameLogic;
                                    // Charge: field 6 (0..2 at the start) counts the remaining
                                    // turns, and each turn adds 1 to field 7. Once field 6 drops
                                    // below 0, the release is at step 32.
                                    case 30:
                                        animFrame = 6;
                                        if (colorTable[20 * selectedLine + 6] < 0) {
                                            colorTable[20 * activeUnit + 13] = 32;
                                            break frameLogic;
                                        }
                                        colorTable[20 * selectedLine + 6]--;
                                        colorTable[20 * selectedLine + 7]++;
                                        colorTable[20 * activeUnit + 13]++;
                                        attackTimer = 5;
                                        break frameLogic;
                                    // Blink 5 passes, then end the turn so the charge continues at
                                    // step 30 next turn.
                                    case 31:
                                        colorTable[20 * selectedLine + 0] = -colorTable[20 * selectedLine + 0];
                                        if (attackTimer-- <= 0) {
                                            colorTable[20 * activeUnit + 13] = 30;
                                            cameraX2 = 1;
                                            selectedLine++;
                                        }
                                        break frameLogic;
                                    // Release: if the player is in the attack area, attack with
                                    // field 7 hits through step 11; otherwise reset to step 0.
                                    case 32: {
                                        int dx = stateVars[1] - colorTable[20 * selectedLine + 1];
                                        int dy = stateVars[2] - colorTable[20 * selectedLine + 2];
                                        int relX = dirDy[4 - colorTable[20 * selectedLine + 9] & 3] * dx - cosTable[4 - colorTable[20 * selectedLine + 9] & 3] * dy;
                                        int relY = cosTable[4 - colorTable[20 * selectedLine + 9] & 3] * dx + dirDy[4 - colorTable[20 * selectedLine + 9] & 3] * dy;
                                        try {
                                            amount = mapLayers[colorTable[20 * selectedLine + 11]][relY + 4][relX + 2];
                                        } catch (final Exception e) {
                                            amount = 0;
                                        }
                                        if (amount == 1) {
                                            colorTable[20 * selectedLine + 12] = 0;
                                            attackTimer = colorTable[20 * selectedLine + 7];
                                            colorTable[20 * activeUnit + 13] = 11;
                                            break frameLogic;
                                        }
                                        colorTable[20 * activeUnit + 13] = 0;
                                        cameraX2 = 1;
                                        selectedLine++;
                                        break frameLogic;
                                    }
                                    // Summon windup: blink 6 passes, then show the unit and go to
                                    // step 41.
                                    case 40:
                                        colorTable[20 * selectedLine + 0] = -colorTable[20 * selectedLine + 0];
                                        if (attackTimer-- <= 0) {
                                            colorTable[20 * selectedLine + 0] = 1;
                                            colorTable[20 * selectedLine + 13]++;
                                            animFrame = 0;
                                        }
                                        break frameLogic;
                                    case 41: {
                                        // Field 6 (1..3 at the start) counts summon rounds, one
                                        // per turn. Each round adds up to 2 units in empty slots
                                        // 0..4, so slots 5..7 are never filled this way, placed
                                        // two cells from the player in a random cardinal
                                        // direction. When the rounds run out, field 7 becomes 6
                                        // for step 42.
                                        if (colorTable[20 * selectedLine + 6]-- < 0) {
                                            colorTable[20 * selectedLine + 13]++;
                                            colorTable[20 * selectedLine + 7] = 6;
                                            break frameLogic;
                                        }
                                        int freeSlots = 0;
                                        for (int slot = 0; slot < 5; slot++) {
                                            if (colorTable[20 * slot + 0] == 0) {
                                                freeSlots++;
                                            }
                                        }
                                        if (freeSlots > 0) {
                                            int summoned = 0;
                                            for (int slot = 0; slot < 5; slot++) {
                                                if (colorTable[20 * slot + 0] == 0) {
                                                    if (summoned >= 2) {
                                                        break;
                                                    }
                                                    int dir = Math.abs(random.nextInt() % 4);
                                                    addObject(2, stateVars[1] + cosTable[dir] * 2, stateVars[2] + dirDy[dir] * 2, slot);
                                                    summoned++;
                                                }
                                            }
                                        }
                                        cameraX2 = 1;
                                        colorTable[20 * activeUnit + 13] = 0;
                                        selectedLine++;
                                        break frameLogic;
                                    }
                                    case 42:
                                        // Counts field 7 down once per pass, then re-marks the
                                        // unit's cell and ends its action.
                                        if (colorTable[20 * selectedLine + 7]-- <= 0) {
                                            mapFlags[colorTable[20 * selectedLine + 1]][colorTable[20 * selectedLine + 2]] = (byte) (selectedLine | 0x20);
                                            colorTable[20 * selectedLine + 13] = 0;
                                            cameraX2 = 1;
                                            selectedLine++;
                                        }
                                        break frameLogic;
                                    default:
                                        break frameLogic;
                                }
                            default:
                                break frameLogic;
                        }
                        // Reached after steps 0 and 1. The music follows whether any present unit
                        // is alerted and changes only when that changes.
                        for (int unit = 0; unit < 8; unit++) {
                            if (colorTable[20 * unit + 0] != 0 && colorTable[20 * unit + 8] == 1) {
                                hasActiveUnit = 1;
                            }
                        }
                        if (fireCooldown != hasActiveUnit) {
                            fireCooldown = hasActiveUnit;
                            currentSong = fireCooldown;
                            if (!muted) {
                                playTrack(fireCooldown);
                            }
                        }
                        // find the next enemy that still has to act this turn
                        while (true) {
                            if (selectedLine >= 8) {
                                prevScreen = 20;
                                cameraX2 = 0;
                                animFrame = 0;
                                break frameLogic;
                            }
                            activeUnit = selectedLine;
                            if (colorTable[20 * selectedLine + 0] != 0 && colorTable[20 * selectedLine + 8] < 2) {
                                pauseTimer2 = damageTable[colorTable[20 * selectedLine + 11] * 7 + 1];
                                cameraX2 = 10;
                                fadeCounter = 0;
                                break frameLogic;
                            }
                            selectedLine++;
                        }
                    // Game over. The best score goes to counters[7] only while running.
                    case 30:
                        stateVars[5] = 64;
                        stateVars[12] = 0;
                        animFrame = 0;
                        hudEnabled = 0;
                        setLabel(1, null);
                        lastBase = baseIndex;
                        if (running && counters[7] < stateVars[21]) {
                            counters[7] = stateVars[21];
                        }
                        prevScreen++;
                        break;
                    // Screen 31 falls into 32 without a break.
                    case 31:
                        cameraY2 = 30;
                        ++prevScreen;
                        fadeOut = false;
                        currentSong = 3;
                        playTrack(3);
                    case 32:
                        // Waits until fadeCounter is above 75 and a confirm key is pressed, then
                        // returns to the menu with every flag cleared.
                        if (fadeCounter * 2 > 150 && (currentKey == Canvas.KEY_NUM5 || currentKey == -5)) {
                            cameraX2 = 0;
                            if (running && bestScore < stateVars[21]) {
                                bestScore = stateVars[21];
                            }
                            prevScreen = 10;
                            for (int idx = 0; idx < flags.length; ++idx) {
                                flags[idx] = 0;
                            }
                        }
                        break;
                    case 40:
                        switch (cameraX2) {
                            case 0:
                                selectedRow = 0;
                                // Skips gated records along the chain, then runs step kind*10 of
                                // the first open one.
                                while (dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8] != 0
                                        && flags[dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8]] != 0) {
                                    currentNode = dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 1] - 1;
                                }
                                cameraX2 = dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 2] * 10;
                                break frameLogic;
                            case 10:
                                cameraY2 = 50;
                                hudEnabled = 1;
                                // Warp text; amount is the string index plus one.
                                currentText = strings[dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 7]];
                                amount = dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 7] + 1;
                                cameraX2++;
                                break frameLogic;
                            case 11:
                                if (currentKey != Canvas.KEY_NUM2 && currentKey != -1 && currentKey != Canvas.KEY_NUM8 && currentKey != -2) {
                                    if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                        break frameLogic;
                                    }
                                    // Confirming warps the player. The departing room's countdown
                                    // starts at 250 only if it is not already running, and the
                                    // room index changes last because the lines before it read the
                                    // old room's records.
                                    if (selectedRow == 0) {
                                        prevScreen = 19;
                                        cameraX2 = 0;
                                        cameraY2 = 0;
                                        stateVars[1] = dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 4];
                                        stateVars[2] = dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 5];
                                        stateVars[9] = dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 6];
                                        if (cooldowns[stateVars[68]] <= 0) {
                                            cooldowns[stateVars[68]] = 250;
                                        }
                                        stateVars[68] = dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 3];
                                        stageX = -1;
                                        stageY = -1;
                                        break frameLogic;
                                    }
                                    if (!muted) {
                                        playTrack(currentSong);
                                    }
                                    prevScreen = 20;
                                    cameraX2 = 0;
                                    break frameLogic;
                                }
                                // Up and down toggle between confirm and cancel.
                                selectedRow ^= 1;
                                cameraY2 = 51;
                                break frameLogic;
                            case 20:
                                cameraY2 = 50;
                                hudEnabled = 1;
                                // The text is chosen by flag [3]. Sub-kind 0 sets amount to 88,
                                // 2..4 set it to 13, and others keep string index plus one.
                                if (flags[dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 3]] == 0) {
                                    currentText = strings[dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 4]];
                                    amount = dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 4] + 1;
                                } else {
                                    currentText = strings[dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 5]];
                                    amount = dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 5] + 1;
                                }
                                switch (dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 7]) {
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
                                cameraX2++;
                                break frameLogic;
                            case 21:
                                // Pages advance by linesPerPage on each confirm; a confirm on the
                                // last page closes the text.
                                if (scrollPos + linesPerPage < lineCount) {
                                    if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                        break frameLogic;
                                    }
                                    scrollPos += linesPerPage;
                                    cameraY2 = 51;
                                    break frameLogic;
                                }
                                if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                    break frameLogic;
                                }
                                prevScreen = 20;
                                cameraX2 = 0;
                                switch (dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 7]) {
                                    case 0:
                                        // Sub-kind 0: selectedRow keeps the flag id for the
                                        // document list, and flag [6] is set only while [3] is
                                        // unset. Flags 80..95 also set the flag 36 above
                                        // (116..131) and open the document list at step 49.
                                        selectedRow = dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 3];
                                        if (flags[dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 3]] == 0) {
                                            flags[dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 6]] = 1;
                                        }
                                        if (dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 3] >= 80
                                                && dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 3] <= 95) {
                                            flags[dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 3] + 36] = 1;
                                            prevScreen = 80;
                                            cameraX2 = 49;
                                        }
                                        break frameLogic;
                                    case 1:
                                        if (flags[dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 3]] != 0) {
                                            flags[dataChunks[stateVars[68] + 37 * stateVars[20]][currentNode * 8 + 6]] = 1;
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
                    case 50:
                        // Screen 50 handles the object in front, by type.
                        switch (boardGrid[currentNode][5]) {
                            case 5:
                            case 14:
                            case 23:
                            case 127:
                            case 128:
                            case 129:
                                switch (cameraX2) {
                                    case 0:
                                        cameraY2 = 50;
                                        animFrame = 0;
                                        selectedLine = 0;
                                        selectedRow = 0;
                                        cursor = boardGrid[currentNode][9];
                                        amount = cursor + 1;
                                        cameraX2++;
                                        currentText = strings[cursor];
                                        // Type 128 already taken: an alternative text is shown,
                                        // and the string after it is replaced by strings[271] in
                                        // the shared array for the rest of the session.
                                        if (flags[boardGrid[currentNode][10]] == 1 && boardGrid[currentNode][5] == 128) {
                                            currentText = strings[27];
                                            strings[amount + 0] = strings[271];
                                        }
                                        break frameLogic;
                                    case 1:
                                        if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                            break frameLogic;
                                        }
                                        // Taking an object removes it, except type 128. A document
                                        // flag in 80..95 opens the document list the first time it
                                        // is taken. Flag [10] is then set.
                                        if (selectedLine == 0) {
                                            prevScreen = 21;
                                            cameraX2 = 0;
                                            cameraY2 = 20;
                                            if (boardGrid[currentNode][5] != 128) {
                                                boardGrid[currentNode][0] = 0;
                                                mapFlags[boardGrid[currentNode][1]][boardGrid[currentNode][2]] = 0;
                                            }
                                            if (boardGrid[currentNode][10] >= 80 && boardGrid[currentNode][10] <= 95 && flags[boardGrid[currentNode][10]] == 0) {
                                                prevScreen = 80;
                                                cameraX2 = 49;
                                                cameraY2 = 0;
                                            }
                                            flags[boardGrid[currentNode][10]] = 1;
                                            if (boardGrid[currentNode][10] >= 80 && boardGrid[currentNode][10] <= 95) {
                                                flags[boardGrid[currentNode][10] + 36] = 1;
                                            }
                                            break frameLogic;
                                        }
                                        if (!muted) {
                                            playTrack(currentSong);
                                        }
                                        prevScreen = 20;
                                        cameraX2 = 0;
                                        break frameLogic;
                                    default:
                                        break frameLogic;
                                }
                            case 88:
                                switch (cameraX2) {
                                    case 0:
                                        cameraY2 = 50;
                                        selectedLine = 0;
                                        selectedRow = 0;
                                        cursor = boardGrid[currentNode][9];
                                        amount = 144;
                                        currentText = strings[205 + cursor] + " \n" + strings[243 + cursor] + " \n" + strings[227 + cursor];
                                        cameraX2++;
                                        break frameLogic;
                                    case 1:
                                        if (currentKey == Canvas.KEY_NUM2 || currentKey == -1 || currentKey == Canvas.KEY_NUM8 || currentKey == -2) {
                                            selectedLine ^= 1;
                                            selectedRow = selectedLine;
                                            cameraY2 = 51;
                                        }
                                        if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                            break frameLogic;
                                        }
                                        if (selectedLine == 0) {
                                            cameraY2 = 20;
                                            prevScreen = 21;
                                            cameraX2 = 0;
                                            animFrame = 0;
                                            flags[boardGrid[currentNode][10]] = 1;
                                            boardGrid[currentNode][0] = 0;
                                            mapFlags[boardGrid[currentNode][1]][boardGrid[currentNode][2]] = 0;
                                            // The weapon is appended at 29 + count and its clip
                                            // filled, so the weapon count can reach at most 16
                                            // before the list runs into slot 45.
                                            stateVars[29 + stateVars[45]++] = cursor;
                                            stateVars[46 + cursor] = enemyTypes[cursor * 5 + 2];
                                            break frameLogic;
                                        }
                                        if (!muted) {
                                            playTrack(currentSong);
                                        }
                                        prevScreen = 20;
                                        cameraX2 = 0;
                                        break frameLogic;
                                    default:
                                        break frameLogic;
                                }
                            case 89:
                                switch (cameraX2) {
                                    case 0:
                                        cameraY2 = 50;
                                        selectedLine = 0;
                                        selectedRow = 0;
                                        cursor = boardGrid[currentNode][9];
                                        amount = 144;
                                        cameraX2++;
                                        currentText = strings[333] + " \n(" + strings[221 + cursor] + ") \n" + strings[334];
                                        // When the reserve already holds at least two packs, only
                                        // a full notice is shown and step 2 just acknowledges it.
                                        if (stateVars[62 + cursor] >= dropDelays[cursor] * 2) {
                                            String text = currentText;
                                            currentText = text + " \n" + strings[272];
                                            amount = 13;
                                            cameraX2++;
                                        }
                                        break frameLogic;
                                    case 1:
                                        if (currentKey == Canvas.KEY_NUM2 || currentKey == -1 || currentKey == Canvas.KEY_NUM8 || currentKey == -2) {
                                            selectedLine ^= 1;
                                            selectedRow = selectedLine;
                                            cameraY2 = 51;
                                        }
                                        if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                            break frameLogic;
                                        }
                                        if (selectedLine == 0) {
                                            prevScreen = 21;
                                            cameraX2 = 0;
                                            cameraY2 = 20;
                                            animFrame = 0;
                                            flags[boardGrid[currentNode][10]] = 1;
                                            boardGrid[currentNode][0] = 0;
                                            mapFlags[boardGrid[currentNode][1]][boardGrid[currentNode][2]] = 0;
                                            stateVars[62 + cursor] += dropDelays[cursor];
                                            break frameLogic;
                                        }
                                        if (!muted) {
                                            playTrack(currentSong);
                                        }
                                        prevScreen = 20;
                                        cameraX2 = 0;
                                        break frameLogic;
                                    case 2:
                                        if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                            break frameLogic;
                                        }
                                        cameraY2 = 50;
                                        if (!muted) {
                                            playTrack(currentSong);
                                        }
                                        prevScreen = 20;
                                        cameraX2 = 0;
                                        break frameLogic;
                                    default:
                                        break frameLogic;
                                }
                            case 90:
                                switch (cameraX2) {
                                    case 0:
                                        cameraY2 = 50;
                                        selectedLine = 0;
                                        selectedRow = 0;
                                        cursor = boardGrid[currentNode][9];
                                        amount = 144;
                                        animFrame = 0;
                                        cameraX2++;
                                        currentText = strings[259 + cursor] + " \n" + strings[263 + cursor];
                                        // At most 5 items, so the list at 23..27 stops before the
                                        // count in slot 28.
                                        if (stateVars[28] >= 5) {
                                            String text = currentText;
                                            currentText = text + " \n" + strings[272];
                                            amount = 13;
                                            cameraX2++;
                                        }
                                        break frameLogic;
                                    case 1:
                                        if (currentKey == Canvas.KEY_NUM2 || currentKey == -1 || currentKey == Canvas.KEY_NUM8 || currentKey == -2) {
                                            selectedLine ^= 1;
                                            selectedRow = selectedLine;
                                            cameraY2 = 51;
                                        }
                                        if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                            break frameLogic;
                                        }
                                        if (selectedLine == 0) {
                                            prevScreen = 21;
                                            cameraX2 = 0;
                                            cameraY2 = 20;
                                            flags[boardGrid[currentNode][10]] = 1;
                                            boardGrid[currentNode][0] = 0;
                                            mapFlags[boardGrid[currentNode][1]][boardGrid[currentNode][2]] = 0;
                                            stateVars[23 + stateVars[28]] = cursor;
                                            stateVars[28]++;
                                            break frameLogic;
                                        }
                                        if (!muted) {
                                            playTrack(currentSong);
                                        }
                                        prevScreen = 20;
                                        cameraX2 = 0;
                                        break frameLogic;
                                    case 2:
                                        if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                            break frameLogic;
                                        }
                                        cameraY2 = 50;
                                        if (!muted) {
                                            playTrack(currentSong);
                                        }
                                        prevScreen = 20;
                                        cameraX2 = 0;
                                        break frameLogic;
                                    default:
                                        break frameLogic;
                                }
                            case 130:
                                switch (cameraX2) {
                                    case 0:
                                        cameraY2 = 50;
                                        animFrame = 0;
                                        selectedLine = 0;
                                        selectedRow = 0;
                                        cursor = 150;
                                        amount = cursor + 1;
                                        cameraX2++;
                                        currentText = strings[cursor];
                                        break frameLogic;
                                    case 1:
                                        if (currentKey == Canvas.KEY_NUM2 || currentKey == -1 || currentKey == Canvas.KEY_NUM8 || currentKey == -2) {
                                            selectedLine ^= 1;
                                            selectedRow = selectedLine;
                                            cameraY2 = 51;
                                        }
                                        if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                            break frameLogic;
                                        }
                                        if (selectedLine == 0) {
                                            prevScreen = 21;
                                            cameraX2 = 0;
                                            cameraY2 = 20;
                                            // Save point: 132 marks that a save exists, and 133
                                            // cleared makes continue restore through screen 15.
                                            flags[132] = 1;
                                            flags[133] = 0;
                                            saveRecords(0);
                                            break frameLogic;
                                        }
                                        if (!muted) {
                                            playTrack(currentSong);
                                        }
                                        prevScreen = 20;
                                        cameraX2 = 0;
                                        break frameLogic;
                                    default:
                                        break frameLogic;
                                }
                            default:
                                break frameLogic;
                        }
                    case 60:
                        switch (cameraX2) {
                            case 0:
                                setLabel(0, strings[281]);
                                // attackTimer holds the intro string index, 146 + episode.
                                attackTimer = 146 + stateVars[20];
                                cachedLines = wrapText(strings[146 + stateVars[20]], 238);
                                cameraY2 = 60;
                                if (cachedLines != null) {
                                    lineCount = cachedLines.length;
                                }
                                // Each confirm shows the next page; step 10 follows once past the
                                // last line.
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
                                cameraX2 = 10;
                                cameraY2 = 0;
                                break frameLogic;
                            case 10:
                                hudEnabled = 0;
                                cameraY2 = 20;
                                stateVars[12] = 0;
                                // Episode 0 flips the sign of stateVars[0] during the last 9 of 20
                                // passes; episode 1 skips straight to step 12.
                                if (stateVars[20] == 0) {
                                    stateVars[5] = 64;
                                    fadeCounter = 20;
                                    cameraX2++;
                                    break frameLogic;
                                }
                                stateVars[5] = 10;
                                cameraX2 = 12;
                                fadeCounter = 2;
                                break frameLogic;
                            case 11:
                                if (fadeCounter < 10) {
                                    stateVars[0] = -stateVars[0];
                                }
                                if (--fadeCounter > 0) {
                                    break frameLogic;
                                }
                                stateVars[0] = 1;
                                stateVars[5] = stateVars[22] * 4 + stateVars[9];
                                fadeCounter = 5;
                                cameraX2++;
                                break frameLogic;
                            case 12:
                                if (--fadeCounter > 0) {
                                    break frameLogic;
                                }
                                addObject((short) 25, 120, 150, 0);
                                setLabel(0, strings[280]);
                                currentNode = 1;
                                // -6 starts event record 1 at its text step 20.
                                if (currentKey == -6) {
                                    setLabel(0, null);
                                    stateVars[0] = 1;
                                    prevScreen = 40;
                                    cameraX2 = 20;
                                    selectedLine = 0;
                                }
                                break frameLogic;
                            default:
                                break frameLogic;
                        }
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
                            prevScreen = 70;
                            scrollPos += linesPerPage;
                            break;
                        }
                        scrollPos = 0;
                        lineCount = 0;
                        setLabel(0, null);
                        // counters 10 and 9 store this run's turns and score. 8 keeps the fewest
                        // turns (0 means none yet) and 7 the best score.
                        counters[10] = stateVars[80];
                        counters[9] = stateVars[21];
                        if (counters[8] > stateVars[80] || counters[8] == 0) {
                            counters[8] = stateVars[80];
                        }
                        if (counters[7] < stateVars[21]) {
                            counters[7] = stateVars[21];
                        }
                        prevScreen = 75;
                        cameraY2 = 74;
                        break;
                    case 71:
                        cameraY2 = 70;
                        ++prevScreen;
                        break;
                    case 72:
                        ++cameraY2;
                        ++prevScreen;
                        break;
                    case 73:
                        if (currentKey == Canvas.KEY_NUM5 || currentKey == -5) {
                            --cameraY2;
                            ++prevScreen;
                        }
                        break;
                    case 74:
                        if (currentKey == Canvas.KEY_NUM5 || currentKey == -5) {
                            cameraY2 = 74;
                            ++prevScreen;
                        }
                        break;
                    case 75:
                        --fadeCounter;
                        // fadeCounter drops every pass; a confirm is accepted only once it is 0 or
                        // below.
                        if (fadeCounter > 0 || currentKey != Canvas.KEY_NUM5 && currentKey != -5) {
                            break;
                        }
                        stopSong();
                        cameraX2 = 0;
                        prevScreen = 10;
                        cameraY2 = 0;
                        if (running && bestScore < stateVars[21]) {
                            bestScore = stateVars[21];
                        }
                        break;
                    case 80:
                        // The pauseMenu block exits to the main pause input, and weaponList exits
                        // to the weapon list input. The plain break from steps 49 and 50 falls
                        // into building the document list right after the switch.
                        pauseMenu:
                        {
                            weaponList:
                            {
                                switch (cameraX2) {
                                    case -1:
                                        cameraY2 = 20;
                                        hudEnabled = 1;
                                        if (!muted) {
                                            playTrack(currentSong);
                                        }
                                        setLabel(1, strings[279]);
                                        prevScreen = 21;
                                        cameraX2 = 0;
                                        animFrame = 0;
                                        // Ending flags are 87 for episode 0 and 95 for episode 1;
                                        // either sends a resume to the ending screen 70.
                                        if (flags[87] == 1 && stateVars[20] == 0 || flags[95] == 1 && stateVars[20] == 1) {
                                            prevScreen = 70;
                                            cameraY2 = 72;
                                            hudEnabled = 0;
                                        }
                                        fadeCounter--;
                                        break frameLogic;
                                    case 0:
                                        hudEnabled = 1;
                                        setLabel(0, strings[277]);
                                        setLabel(1, strings[278]);
                                        cameraY2 = 80;
                                        screenSubId = 0;
                                        selectedLine = 0;
                                        cursor = 0;
                                        amount = 0;
                                        cameraX2++;
                                        break pauseMenu;
                                    case 1:
                                        break pauseMenu;
                                    case 10:
                                        cameraX2++;
                                        cursor = 0;
                                        amount = 0;
                                        screenSubId = 10;
                                        hudEnabled = 0;
                                        break weaponList;
                                    case 11:
                                        break weaponList;
                                    case 20:
                                        hudEnabled = 0;
                                        screenSubId = 20;
                                        cameraX2++;
                                        break frameLogic;
                                    case 21:
                                        if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                            screenSubId = 20;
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
                                                cameraX2 = 0;
                                            }
                                            break frameLogic;
                                        }
                                        // An item works only below 100 hit points. It heals by
                                        // clearBonuses[item] up to 100, then the list shifts down
                                        // and the freed slot becomes -1.
                                        if (stateVars[14] < 100 && stateVars[28] > 0) {
                                            stateVars[14] += clearBonuses[stateVars[23 + cursor]];
                                            if (stateVars[14] > 100) {
                                                stateVars[14] = 100;
                                            }
                                            stateVars[28]--;
                                            while (cursor < stateVars[28]) {
                                                stateVars[23 + cursor] = stateVars[23 + cursor + 1];
                                                cursor++;
                                            }
                                            stateVars[23 + stateVars[28]] = -1;
                                            fadeCounter = 5;
                                            cameraX2 = -1;
                                        }
                                        break frameLogic;
                                    case 30:
                                        screenSubId = 30;
                                        cameraX2++;
                                        break frameLogic;
                                    case 31: {
                                        if (currentKey == -7) {
                                            cameraX2 = 0;
                                            break frameLogic;
                                        }
                                        if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                            break frameLogic;
                                        }
                                        // enemyTypes +4 is the kind, so kind-2 is the same reserve
                                        // index as stateVars[22]-2, which is set from that field.
                                        int ammoType = enemyTypes[stateVars[29] * 5 + 4] - 2;
                                        if (stateVars[62 + ammoType] <= 0) {
                                            break frameLogic;
                                        }
                                        cursor = enemyTypes[stateVars[29] * 5 + 2];
                                        cursor -= stateVars[46 + stateVars[29]];
                                        if (cursor > 0) {
                                            if (cursor > stateVars[62 + stateVars[22] - 2]) {
                                                cursor = stateVars[62 + stateVars[22] - 2];
                                            }
                                            stateVars[46 + stateVars[29]] += cursor;
                                            stateVars[62 + stateVars[22] - 2] -= cursor;
                                        }
                                        cameraY2 = 50;
                                        fadeCounter = 5;
                                        cameraX2 = -1;
                                        break frameLogic;
                                    }
                                    case 40:
                                        screenSubId = 40;
                                        cursor = 0;
                                        attackTimer = 0;
                                        // Five entries per episode, at flags 40..49.
                                        for (int entry = stateVars[20] * 5; entry < stateVars[20] * 5 + 5; entry++) {
                                            if (flags[40 + entry] != 0) {
                                                buffer[attackTimer++] = (byte) entry;
                                            }
                                        }
                                        cameraX2++;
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
                                                cameraX2++;
                                                screenSubId++;
                                            }
                                        }
                                        if (currentKey == -7) {
                                            cameraX2 = 0;
                                        }
                                        break frameLogic;
                                    case 42:
                                        if (currentKey == -7) {
                                            screenSubId = 40;
                                            cameraX2 = 41;
                                        }
                                        break frameLogic;
                                    case 49:
                                        hudEnabled = 1;
                                        setLabel(0, null);
                                        setLabel(1, strings[278]);
                                        cameraY2 = 80;
                                        screenSubId = 50;
                                        cursor = 0;
                                        amount = 0;
                                        // Places the cursor on document selectedRow inside a 7-row
                                        // window, counting the set document flags up to it.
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
                                                    cameraX2 = 0;
                                                    break frameLogic;
                                                }
                                                if (currentKey != -5 && currentKey != Canvas.KEY_NUM5) {
                                                    break frameLogic;
                                                }
                                                scrollPos = 0;
                                                cameraX2++;
                                                screenSubId++;
                                                pauseTimer2 = 0;
                                                fadeCounter = 0;
                                                break frameLogic;
                                            }
                                            // 7-row window: cursor is the row 0..6 and amount the
                                            // scroll offset; moving past an edge scrolls.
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
                                            screenSubId = 50;
                                            cameraX2 = 50;
                                        }
                                        break frameLogic;
                                    case 60:
                                        screenSubId = 60;
                                        selectedRow = 0;
                                        cameraX2++;
                                        setLabel(0, "更改");
                                    case 61:
                                        // Row 0 toggles mute, and muting also stops the song.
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
                                            cameraX2 = 0;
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
                                            cameraX2 = 0;
                                            selectedRow = 0;
                                            scrollPos = 0;
                                        }
                                        break frameLogic;
                                    case 70:
                                        cameraX2 = 62;
                                        screenSubId = 61;
                                        selectedRow = 0;
                                        hudEnabled = 0;
                                        break frameLogic;
                                    case 80:
                                        cameraY2 = 50;
                                        currentText = strings[132];
                                        amount = 1;
                                        selectedRow = 1;
                                        cameraX2++;
                                    // Step 80 falls into 81 with the second row highlighted.
                                    case 81:
                                        if (currentKey != Canvas.KEY_NUM2 && currentKey != -1) {
                                            if (currentKey != Canvas.KEY_NUM8 && currentKey != -2) {
                                                if (currentKey == -5 || currentKey == Canvas.KEY_NUM5) {
                                                    // Row 0 quits to the menu, keeping the best score
                                                    // and wiping flags and turn state.
                                                    if (selectedRow == 0) {
                                                        hudEnabled = 0;
                                                        if (running && bestScore < stateVars[21]) {
                                                            bestScore = stateVars[21];
                                                        }
                                                        prevScreen = 10;
                                                        cameraX2 = 0;
                                                        setLabel(0, null);
                                                        setLabel(1, null);
                                                        cameraY2 = 0;
                                                        hasActiveUnit = 0;
                                                        pauseTimer2 = 0;
                                                        amount = 0;
                                                        cursor = 0;
                                                        selectedLine = 0;
                                                        for (int idx = 0; idx < flags.length; idx++) {
                                                            flags[idx] = 0;
                                                        }
                                                    } else {
                                                        cameraX2 = 0;
                                                    }
                                                }
                                                if (currentKey == -7) {
                                                    cameraX2 = 0;
                                                }
                                                break frameLogic;
                                            }
                                            selectedRow = 1;
                                            cameraY2 = 50;
                                            break frameLogic;
                                        }
                                        selectedRow = 0;
                                        cameraY2 = 50;
                                        break frameLogic;
                                    default:
                                        cameraX2 = 0;
                                        break frameLogic;
                                }
                                // buffer collects the indices of the set document flags 80..95.
                                selectedRow = 0;
                                screenSubId = 50;
                                hudEnabled = 0;
                                attackTimer = 0;
                                for (int entry = 0; entry < 16; entry++) {
                                    if (flags[80 + entry] != 0) {
                                        buffer[attackTimer++] = (byte) entry;
                                    }
                                }
                                cameraX2 = 51;
                                break;
                            }
                            // Weapon list with a 3-row window. The highlighted weapon is previewed
                            // through initTables, and -7 restores the equipped weapon's tables.
                            if (currentKey != Canvas.KEY_NUM2 && currentKey != -1) {
                                if (currentKey != Canvas.KEY_NUM8 && currentKey != -2) {
                                    if (currentKey == -7) {
                                        initTables(stateVars[29]);
                                        cameraX2 = 0;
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
                                    stateVars[22] = enemyTypes[stateVars[29] * 5 + 4];
                                    stateVars[5] = stateVars[22] * 4 + stateVars[9];
                                    screenSubId++;
                                    fadeCounter = 5;
                                    cameraX2 = -1;
                                    break;
                                }
                                if (cursor == 2) {
                                    if (amount < stateVars[45] - 3) {
                                        amount++;
                                    }
                                } else if (cursor < stateVars[45] - 1) {
                                    cursor++;
                                }
                                initTables(stateVars[29 + cursor + amount]);
                                break;
                            }
                            if (cursor == 0) {
                                if (amount > 0) {
                                    amount--;
                                }
                            } else {
                                cursor--;
                            }
                            initTables(stateVars[29 + cursor + amount]);
                            break;
                        }
                        // Main pause input: -6 asks to quit, -7 resumes, checking the ending
                        // flags.
                        if (currentKey == -6) {
                            setLabel(0, null);
                            setLabel(1, null);
                            cameraX2 = 80;
                        }
                        if (currentKey == -7) {
                            if (!muted) {
                                playTrack(currentSong);
                            }
                            cameraX2 = 0;
                            prevScreen = 20;
                            cameraY2 = 20;
                            setLabel(1, null);
                            setLabel(0, strings[279]);
                            if (flags[87] == 1 && stateVars[20] == 0 || flags[95] == 1 && stateVars[20] == 1) {
                                hudEnabled = 0;
                                stopSong();
                                attackTimer = 148 + stateVars[20];
                                prevScreen = 70;
                                cameraY2 = 72;
                            }
                            break;
                        }
                        if (currentKey != Canvas.KEY_NUM5 && currentKey != -5) {
                            if (currentKey != Canvas.KEY_NUM2 && currentKey != -1) {
                                if (currentKey != Canvas.KEY_NUM8 && currentKey != -2) {
                                    break;
                                }
                                screenSubId = 0;
                                if (++selectedLine > 6) {
                                    selectedLine = 0;
                                }
                                break;
                            }
                            screenSubId = 0;
                            if (--selectedLine < 0) {
                                selectedLine = 6;
                            }
                            break;
                        }
                        setLabel(0, null);
                        // Rows 0..6 open steps 10..70.
                        cameraX2 = (selectedLine + 1) * 10;
                        break;
                    case 90:
                        if (currentKey == -5 || currentKey == Canvas.KEY_NUM5) {
                            prevScreen = 10;
                        }
                        break;
                    case 91:
                        choice = -1;
                        currentText = choice == 2 ? strings[336] : strings[337];
                        if (choice != -1) {
                            ++prevScreen;
                        }
                        break;
                    case 92:
                        if (currentKey == -5 || currentKey == Canvas.KEY_NUM5) {
                            prevScreen = 90;
                            screenSubId = 80;
                            selectedRow = 1;
                        }
                        break;
                    case 100:
                        newGame:
                        {
                            if (currentKey == -5 || currentKey == Canvas.KEY_NUM5) {
                                prevScreen = selectedRow != 0 ? 101 : 16;
                                if (prevScreen == 16) {
                                    counters[11] = counters[12] = 0;
                                    // 96 state slots, 8×20 unit records, 37 room countdowns plus
                                    // 37 kill masks, and 136 flags.
                                    stateVars = new int[96];
                                    colorTable = new int[160];
                                    cooldowns = new int[74];
                                    flags = new byte[136];
                                    counters[7] = 0;
                                    counters[8] = 0;
                                    counters[9] = 0;
                                    counters[10] = 0;
                                    initGame(hasActiveUnit, 0);
                                    prevScreen = 10;
                                    switch (hasActiveUnit) {
                                        case 0:
                                        case 1:
                                            break;
                                        case 2:
                                            counters[11] = counters[12] = 0;
                                            prevScreen = 10;
                                            break;
                                        default:
                                            break newGame;
                                    }
                                    stateVars = new int[96];
                                    colorTable = new int[160];
                                    cooldowns = new int[74];
                                    if (hasActiveUnit == 2) {
                                        flags = new byte[136];
                                        counters[7] = 0;
                                        counters[8] = 0;
                                    }
                                    // &=1 turns mode 2 into episode 0 for the rebuild that gets
                                    // saved.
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
                        cameraY2 = 50;
                        break;
                    case 101:
                        selectedRow = 0;
                        cameraY2 = 100;
                        ++prevScreen;
                        hasActiveUnit = 0;
                    case 102:
                        // Row 0 clears the save flag, marks a fresh start and asks for
                        // confirmation on screen 100; row 1 goes back to the menu.
                        if (currentKey == -5 || currentKey == Canvas.KEY_NUM5) {
                            hasActiveUnit = selectedRow;
                            currentText = strings[141];
                            switch (selectedRow) {
                                case 0:
                                    flags[132] = 0;
                                    currentText = strings[138];
                                    flags[133] = 1;
                                    prevScreen = 100;
                                    cameraY2 = 102;
                                    break;
                                case 1:
                                    prevScreen = 10;
                                    cameraY2 = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (currentKey == Canvas.KEY_NUM2 || currentKey == -1 || currentKey == Canvas.KEY_NUM8 || currentKey == -2) {
                            selectedRow ^= 1;
                            cameraY2 = 100;
                        }
                        break;
                    case 201:
                        if (currentKey == -7) {
                            quit();
                        }
                        break;
                    case 1000:
                        cameraY2 = 1000;
                        scrollPos = 0;
                        if (currentKey == Canvas.KEY_NUM2 || currentKey == -1 || currentKey == Canvas.KEY_NUM8 || currentKey == -2) {
                            selectedRow ^= 1;
                        }
                        if (currentKey != Canvas.KEY_NUM5 && currentKey != -5 && currentKey != -6) {
                            if (currentKey != -7) {
                                break;
                            }
                            prevScreen = 10;
                            cameraY2 = 10;
                            selectedRow = 0;
                            break;
                        }
                        if (selectedRow == 0) {
                            stateVars[20] = 0;
                        } else {
                            stateVars[20] = 1;
                        }
                        prevScreen = 16;
                        cameraY2 = 0;
                        setLabel(1, null);
                        break;
                    case 1003:
                        if (currentKey == -5 || currentKey == Canvas.KEY_NUM5 || currentKey == -6) {
                            muted = !muted; // toggle
                        } else if (currentKey == -7) {
                            cameraY2 = 10;
                            prevScreen = 11;
                            currentKey = -1;
                            setLabel(0, "选择");
                            setLabel(1, strings[276]);
                        }
                        break;
                    case 1004:
                        if (currentKey == -1 || currentKey == Canvas.KEY_NUM2) {
                            // Kept within 0..listLimit.
                            engine.selection = --engine.selection < 0 ? 0 : engine.selection;
                        } else if (currentKey == -2 || currentKey == Canvas.KEY_NUM8) {
                            engine.selection = ++engine.selection > engine.listLimit ? engine.listLimit : engine.selection;
                        } else if (currentKey == -7) {
                            cameraY2 = 10;
                            prevScreen = 11;
                            currentKey = -1;
                            setLabel(0, "选择");
                            setLabel(1, strings[276]);
                        }
                        break;
                    case 1005:
                        if (currentKey == -1 || currentKey == Canvas.KEY_NUM2) {
                            engine.selection = --engine.selection < 0 ? 0 : engine.selection;
                        } else if (currentKey == -2 || currentKey == Canvas.KEY_NUM8) {
                            engine.selection = ++engine.selection > engine.levelLimit ? engine.levelLimit : engine.selection;
                        } else if (currentKey == -7) {
                            cameraY2 = 10;
                            prevScreen = 11;
                            currentKey = -1;
                            setLabel(0, "选择");
                            setLabel(1, strings[276]);
                        }
                        break;
                    case 1006:
                        restoreMenu();
                        break;
                    case 1007:
                        setMenuLabels();
                        break;
                    case 1008:
                        handleSoftKey();
                        break;
                    default:
                        break;
                }

                // The 60 ms sleep adds to the frameDelay pacing.
                repaint();
                Thread.sleep(60);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
