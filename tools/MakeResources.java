import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes every resource file the game's loaders read, in its plainest working form: blank
 * single-colour art, short plain texts, simple rectangular rooms and short MIDI tunes.
 * Run from the repository root: java tools/MakeResources.java [output folder]
 * (default src/main/resources). The layouts follow the loaders in GameCanvas (loadTexts,
 * loadTextPage, readImageOffsets, sliceImage, loadImage, loadData, loadMap, playTrack).
 */
public class MakeResources {

    static final int ROOMS = 37, STRINGS = 338, PAGES = 5, SLICES = 289, IMG_END = 92774;

    /**
     * Cells that populateRoom (spawnUnit, addObject, the mapTiles doors of rooms 26/28) uses in
     * each room, both episodes together, plus the start cells (room 0 (5,4), room 35 (4,4)) and
     * the cells of the drops a kill adds (room 33 (5,1), room 1 (2,7)). Each is "col,row" = the first
     * and second index of mapTiles.
     */
    static final String[] CELLS = {
        "1,1 1,2 1,4 2,1 2,2 3,4 5,4 6,1 6,3", "2,7 3,2 3,5 5,3 5,7 6,3 7,6 8,3",
        "2,5 2,6 3,1 3,8 3,9 6,7 6,11 9,7 9,8", "1,8 2,3 2,11 3,3 3,7 4,1 5,10 6,2 8,2 9,2",
        "2,1 2,3 3,3 4,4 5,6 6,3", "1,3 1,4 2,2 2,6", "2,6 2,9 2,10 5,11",
        "5,1 7,1 8,2 12,6 12,11 13,1", "1,3 2,4 3,6 4,1 4,5 4,7 4,9 5,4 6,3 6,9", "1,3 2,5 4,3 5,2",
        "1,1 1,3 3,1 4,4 4,8 5,6 6,1 6,6 7,5", "1,3 2,2 2,3 3,3 3,5", "1,1 3,5 4,1",
        "1,9 1,10 2,9 2,10 3,5 3,9 4,9 5,2 5,5 6,4 7,5 8,2 9,3 10,5",
        "1,1 2,8 3,5 7,8 7,10 12,7", "1,3 2,3 2,10 3,7 4,3 4,6 5,2 5,10 6,7 6,9", "2,3 3,3",
        "2,4 3,7 3,9 4,2 4,6 5,3 6,3 6,7", "2,4 2,7 5,2 5,7", "4,5 8,5 10,6",
        "1,1 1,2 1,5 2,5 3,2 3,5 4,1 5,2", "1,1 2,3 5,1 8,1", "1,5 2,3 3,6", "1,4 8,4",
        "4,13 6,5 8,6", "2,1 2,7 2,11 2,15 2,18 5,5", "4,2 7,2 8,2 10,1 11,1 13,2",
        "3,2 4,6 5,1 5,4", "7,3 8,3 13,2 16,2", "1,7 3,7 4,5 7,6", "3,4 6,3 8,4 9,4",
        "1,5 2,2 4,4 5,3", "1,9 2,5", "2,6 3,3 3,6 3,8 4,4 5,1 6,6 7,2 7,3 7,6", "1,3 3,4",
        "3,4 3,10 4,4 5,4", "4,1 4,4"
    };

    // Tile bytes of the m maps. Negative blocks; its low 7 bits are a 1-based record id acted on
    // from the cell in front. Positive on the player's cell is the 1-based first record there.
    static final byte FLOOR = 0, WALL = (byte) 0x80;
    static final byte DOOR_NEXT = (byte) (0x80 | 1), SIGN = (byte) (0x80 | 2), DOOR_BACK = (byte) (0x80 | 3);
    static final byte STEP = 4;
    /** Rooms with a step-on text (record 3) and the flag that gates it once read. */
    static final int[][] STEP_EVENTS = {{0, 60, 6}, {35, 61, 7}, {36, 62, 8}}; // room, flag, text

    static int[] cols = new int[ROOMS], rows = new int[ROOMS];
    static byte[][][] maps = new byte[ROOMS][][];

    public static void main(String[] args) throws IOException {
        File out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        buildMaps();
        write(out, "all.txt", texts());
        write(out, "m", mapFile());
        write(out, "b", layerFile());
        write(out, "c", eventFile());
        write(out, "p", scriptFile());
        write(out, "o", anchorFile());
        write(out, "img", imageFile());
        write(out, "126.png", png(220, 100, 0x806040));   // title image, drawn at (10,15)
        write(out, "131.png", png(88, 20, 0x606060));     // image under the title, at (76,277)
        write(out, "037.png", png(20, 20, 0x00c000));     // hit-point icons (>=60, >=20, <20)
        write(out, "038.png", png(20, 20, 0xe0e000));
        write(out, "039.png", png(20, 20, 0xe00000));
        write(out, "add.png", png(200, 160, 0x404080));   // exit screen, centred at (120,150)
        int[][] tunes = {{60, 64, 67, 64, 60, 67}, {57, 60, 57, 63, 57, 60}, {60, 64, 67, 72},
            {67, 63, 60, 55}, {64, 60, 57, 52}};
        String[] songs = {"bgm_a_1", "bgm_a_2", "bgm_clear_all", "bgm_gameover1", "bgm_gameover2"};
        for (int i = 0; i < 5; i++)
            write(out, songs[i] + ".mid", midi(i == 1 ? 48 : 0, tunes[i], i == 1 ? 48 : 96));
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(data);
        }
        System.out.printf("%-20s %6d bytes%n", name, data.length);
    }

    static void check(boolean ok, String what) {
        if (!ok) throw new IllegalStateException(what);
    }

    // ---------------------------------------------------------------- texts (all.txt)

    static String[] s = new String[STRINGS];

    static void put(int i, String v) {
        check(s[i] == null, "string " + i + " set twice");
        s[i] = v;
    }

    /** n numbered lines, so the text needs more than one page where it is paged. */
    static String lines(String what, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 1; i <= n; i++) b.append(i > 1 ? "\n" : "").append(what).append(", line ").append(i).append('.');
        return b.toString();
    }

    static int signText(int room) {
        return room < 17 ? 28 + room : 51 + room - 17;
    }

    static byte[] texts() throws IOException {
        // Warp offers (record [7]); the two strings after each are the yes/no rows (amount = [7]+1).
        put(0, "Go to the next room?"); put(1, "Yes"); put(2, "No");
        put(3, "Go back to the previous room?"); put(4, "Yes"); put(5, "No");
        for (int[] e : STEP_EVENTS) put(e[2], "Floor event in room " + e[0]);
        put(13, "OK"); put(14, "");          // choice rows of text sub-kinds 2..4 and "full" notices
        put(88, "OK"); put(89, "");          // choice rows of text sub-kind 0
        put(20, "End of the intro of episode 1 (sign in room 0)");
        put(21, "End of the intro of episode 2 (sign in room 35)");
        for (int r = 0; r < ROOMS; r++) put(signText(r), "Sign in room " + r);
        // Notes and documents lying in the rooms (object param = text; the next two strings are
        // its choice rows: one row, "Take"; the empty second row is not drawn).
        int[] notes = {9, 15, 24, 45, 48, 75, 90, 96, 105, 114, 123, 126, 129};
        for (int n : notes) {
            put(n, "Note " + n);
            put(n + 1, "Take");
            put(n + 2, "");
        }
        put(27, "Note already taken");                       // type 128 taken before
        put(132, "Quit to the title menu?");                 // choices strings[1], strings[2]
        put(138, "The saved game will be lost. Start a new game?");
        put(141, "The saved game is kept.");
        put(144, "Take"); put(145, "Leave");
        put(146, lines("Intro of episode 1", 24));
        put(147, lines("Intro of episode 2", 24));
        put(148, lines("Ending of episode 1", 24));
        put(149, lines("Ending of episode 2", 24));
        put(150, "Save the game here?"); put(151, "Save"); put(152, "Cancel");
        for (int i = 0; i < 10; i++) {
            put(153 + i, "Key " + (i + 1));
            put(163 + i, "Description of key " + (i + 1));
        }
        for (int i = 0; i < 16; i++) {
            put(173 + i, "Document " + (i + 1));
            put(189 + i, lines("Document " + (i + 1), 20));
            put(205 + i, "Weapon " + (i + 1));
            put(227 + i, "Description of weapon " + (i + 1));
            put(243 + i, "Weapon " + (i + 1) + " details");
        }
        for (int i = 0; i < 6; i++) put(221 + i, "Ammo " + (i + 1));
        for (int i = 0; i < 4; i++) {
            put(259 + i, "Item " + (i + 1));
            put(263 + i, "Description of item " + (i + 1));
        }
        put(269, "A saved game exists. Start a new game?");
        put(271, "Close");
        put(272, "You cannot carry more.");
        put(273, "No items");
        put(276, "Exit");
        put(277, "Main menu");     // loadTextPage puts its own text here
        put(278, "Back");
        put(279, "Menu");
        put(280, "Act");
        put(281, "Next");
        put(283, "Sound: on"); put(284, "Sound: off");
        put(290, "Yes"); put(291, "No");
        put(296, "Cheat mode on");
        put(298, "Score");
        put(299, "Character");
        put(300, "Choose a character");
        put(301, "Pause");
        put(302, "Weapons"); put(303, "Items"); put(304, "Ammo"); put(305, "Keys");
        put(306, "Documents"); put(307, "Sound"); put(309, "Help");
        put(310, "New game");
        put(311, "New game (a save exists)");
        put(313, "Reload");
        put(314, "No ammo");
        put(315, "Weapon no. ");
        put(316, "Character of episode 1");
        put(317, "Character of episode 2");
        put(318, "2/8: step forward or back.");
        put(319, "4/6: turn.");
        put(320, "1/3: sidestep.");
        put(321, "0: pass the turn.");
        put(322, "5: show the reach, pick a target, fire again.");
        put(323, "Right soft key: act on what is in front.");
        put(324, "Loading");
        put(326, "Game over");
        put(328, "Results");
        put(329, "Turns");
        put(330, "Episode complete");
        put(331, "Episode 1 is over.");
        put(332, "Episode 2 is over.");
        put(333, "Ammo found:");
        put(334, "Take the ammo?");
        put(335, "New game");
        put(336, "Message 336");
        put(337, "Message 337");
        for (int i = 0; i < STRINGS; i++) if (s[i] == null) s[i] = "Text " + i + " (unused)";

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        for (int p = 0; p < PAGES; p++) d.writeUTF("Language " + (p + 1) + " (English)");
        for (int p = 0; p < PAGES; p++) for (String t : s) d.writeUTF(t); // every page the same
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- rooms (m, b, c)

    /**
     * Each room is a rectangle with a wall border, every inner cell floor. Column cols-2 and row
     * rows-2 hold no populateRoom cell, so the doors' cells are always free:
     * (cols-1, 1) door to the next room, read from (cols-2, 1) facing 1 (+col);
     * (cols-2, 0) sign, read from (cols-2, 1) facing 0 (-row);
     * (1, rows-1) door to the previous room, read from (1, rows-2) facing 2 (+row);
     * (cols-2, rows-2) step-on text, in the rooms of STEP_EVENTS.
     */
    static void buildMaps() {
        for (int r = 0; r < ROOMS; r++) {
            int mc = 0, mr = 0;
            for (String cell : CELLS[r].split(" ")) {
                String[] xy = cell.split(",");
                mc = Math.max(mc, Integer.parseInt(xy[0]));
                mr = Math.max(mr, Integer.parseInt(xy[1]));
            }
            int c = cols[r] = Math.max(6, mc + 3), h = rows[r] = Math.max(6, mr + 3);
            byte[][] t = maps[r] = new byte[c][h];
            for (int x = 0; x < c; x++)
                for (int y = 0; y < h; y++)
                    t[x][y] = (x == 0 || y == 0 || x == c - 1 || y == h - 1) ? WALL : FLOOR;
            t[c - 1][1] = DOOR_NEXT;
            t[c - 2][0] = SIGN;
            t[1][h - 1] = DOOR_BACK;
            for (int[] e : STEP_EVENTS) if (e[0] == r) t[c - 2][h - 2] = STEP;
            for (String cell : CELLS[r].split(" ")) {
                String[] xy = cell.split(",");
                int x = Integer.parseInt(xy[0]), y = Integer.parseInt(xy[1]);
                check(x >= 1 && y >= 1 && x <= c - 3 && y <= h - 3 && t[x][y] == FLOOR, "room " + r + " cell " + cell);
            }
        }
    }

    static byte[] mapFile() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(body);
        int[] start = new int[ROOMS];
        for (int r = 0; r < ROOMS; r++) {
            start[r] = 4 + 2 * ROOMS + body.size();
            m.writeShort(cols[r]);
            m.writeShort(rows[r]);
            m.writeShort(originX(r));
            m.writeShort(originY(r));
            for (int x = 0; x < cols[r]; x++) m.write(maps[r][x]); // column by column
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeInt(0);
        // loadMap skips 2*room bytes, reads this short, then skips that many bytes to the map.
        for (int r = 0; r < ROOMS; r++) d.writeShort(start[r] - (4 + 2 * r + 2));
        body.writeTo(d);
        return bytes.toByteArray();
    }

    /** World pixel of cell (c, r) is (originX + 12(c-r), originY + 6(c+r)): keep it >= 0. */
    static int originX(int r) {
        return 12 * rows[r];
    }

    static int originY(int r) {
        return 12;
    }

    /**
     * Two 12-px tile layers per room (origin 0,0) that paint the isometric map as blocks: each
     * tile takes the cell whose diamond holds the tile's centre. Layer 0 is floor (tile 0) under
     * every cell, layer 1 marks walls (1), doors (2), signs (3) and step-on cells (4).
     */
    static byte[] layerFile() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeInt(0);
        d.writeShort(2 * ROOMS);
        for (int r = 0; r < ROOMS; r++) {
            int w = cols[r] + rows[r] + 1, h = (cols[r] + rows[r]) / 2 + 2;
            for (int layer = 0; layer < 2; layer++) {
                d.writeShort(w);
                d.writeShort(h);
                d.writeShort(0);
                d.writeShort(0);
                for (int j = 0; j < h; j++)
                    for (int i = 0; i < w; i++) {
                        double u = (12 * i + 6 - originX(r)) / 12.0, v = (12 * j + 6 - originY(r)) / 6.0;
                        int c = (int) Math.round((u + v) / 2), y = (int) Math.round((v - u) / 2);
                        int tile = -1;
                        if (c >= 0 && y >= 0 && c < cols[r] && y < rows[r]) {
                            byte t = maps[r][c][y];
                            int mark = t == FLOOR ? -1 : t == WALL ? 1 : t == DOOR_NEXT || t == DOOR_BACK ? 2 : t == SIGN ? 3 : 4;
                            tile = layer == 0 ? 0 : mark;
                        }
                        d.writeByte(tile);
                    }
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Event records, 8 bytes each, per room and episode (entry room + 37*episode):
     * record 0 warp to the next room (ring 0..36..0), record 1 the wall sign (text), record 2
     * warp to the previous room, record 3 the step-on text where there is one. Record 1 of
     * room 0 / episode 0 and of room 35 / episode 1 is the text the intro ends with (step 12 of
     * screen 60 runs record 1 of the room); it sets flag 80 (88), so the intro plays once.
     */
    static byte[] eventFile() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeInt(0);
        d.writeShort(2 * ROOMS);
        for (int ep = 0; ep < 2; ep++)
            for (int r = 0; r < ROOMS; r++) {
                int next = (r + 1) % ROOMS, prev = (r + ROOMS - 1) % ROOMS;
                List<int[]> recs = new ArrayList<>();
                // [0] gate flag, [1] next+1, [2] kind; warp: [3] room, [4]/[5] cell, [6] facing, [7] text
                recs.add(new int[]{0, 0, 1, next, 1, rows[next] - 2, 0, 0});
                boolean intro = (r == 0 && ep == 0) || (r == 35 && ep == 1);
                // text: [3] test flag, [4]/[5] texts (flag clear/set), [6] flag to set, [7] sub-kind
                if (intro) recs.add(new int[]{0, 0, 2, 0, 20 + ep, 20 + ep, ep == 0 ? 80 : 88, 0});
                else recs.add(new int[]{0, 0, 2, 0, signText(r), signText(r), 0, 2});
                recs.add(new int[]{0, 0, 1, prev, cols[prev] - 2, 1, 3, 3});
                for (int[] e : STEP_EVENTS)
                    if (e[0] == r) recs.add(new int[]{e[1], 0, 2, e[1], e[2], e[2], e[1], 0});
                for (int[] rec : recs)
                    if (rec[2] == 1) check(maps[rec[3]][rec[4]][rec[5]] == FLOOR, "warp target in room " + rec[3]);
                d.writeShort(8 * recs.size());
                for (int[] rec : recs) for (int b : rec) d.writeByte(b);
            }
        return bytes.toByteArray();
    }

    /** Draw scripts, three per room; all empty (no decorations). */
    static byte[] scriptFile() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeInt(0);
        d.writeShort(3 * ROOMS);
        for (int i = 0; i < 3 * ROOMS; i++) d.writeShort(0);
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- art (o, img)

    static final int PLAYER = 0x3060ff, ENEMY = 0xe03030, BOSS = 0x900000, GREY = 0x808080, WHITE = 0xf0f0f0,
        YELLOW = 0xe0e000, GREEN = 0x30c030, RED = 0xff0000, ORANGE = 0xff8000, CYAN = 0x00c0c0;

    /** Sprite i: {width, height, anchor x, anchor y, colour}, sized as the code draws it. */
    static int[] sprite(int i) {
        if (i == 0) return new int[]{8, 8, 0, 0, GREEN};              // item icon in the HUD
        if (i == 1) return new int[]{240, 38, 0, 0, 0x604020};        // header bar of menus
        if (i == 4) return new int[]{16, 20, 8, 17, ORANGE};          // unit kind 7
        if (i == 5) return new int[]{10, 10, 5, 8, WHITE};            // note / key object
        if (i == 24) return new int[]{24, 10, 12, 6, 0x203080};       // player down
        if (i >= 11 && i <= 23) return new int[]{16, 28, 8, 25, PLAYER};
        if (i == 25) return new int[]{8, 8, 4, 40, YELLOW};           // "something in front"
        if (i == 26) return new int[]{20, 20, 10, -60, ORANGE};       // enemy attack flash
        if (i >= 27 && i <= 32) return new int[]{12, 12, 0, 0, i % 2 == 1 ? WHITE : YELLOW}; // hits
        if (i == 33) return new int[]{6, 10, 3, 38, RED};             // alert mark over a unit
        if (i == 35) return new int[]{240, 48, 0, 0, 0x303848};       // HUD
        if (i == 36) return new int[]{10, 12, 0, 0, WHITE};           // noise icon
        if (i == 40) return new int[]{20, 10, 10, 5, RED};            // target cursor
        if (i == 41) return new int[]{20, 10, 10, 5, 0x202020};       // shadow under units
        if (i == 43 || i == 44) return new int[]{8, 8, 0, 0, WHITE};  // scroll arrows
        if (i >= 45 && i <= 56) return new int[]{10, 4, 5, 2, 0xc0c0c0}; // weapon in hand
        if (i == 77) return new int[]{24, 24, 0, 0, 0x705030};        // opened door
        if (i == 88) return new int[]{14, 10, 7, 7, CYAN};            // weapon object
        if (i == 89) return new int[]{14, 10, 7, 7, YELLOW};          // ammo object
        if (i == 90) return new int[]{14, 10, 7, 7, GREEN};           // item object
        if (i == 94 || (i >= 96 && i <= 120)) return new int[]{16, 28, 8, 25, ENEMY};
        if (i >= 121 && i <= 125) return new int[]{20, 32, 10, 29, BOSS};
        if (i >= 127 && i <= 129) return new int[]{12, 12, 6, 9, WHITE}; // documents
        if (i == 130) return new int[]{14, 20, 7, 16, 0xc040c0};      // save point
        if (i >= 132 && i <= 135) return new int[]{5, 5, 0, 0, GREEN}; // step arrows
        if (i == 136) return new int[]{16, 8, 0, 0, RED};             // reach marker
        if (i == 137 || i == 138) return new int[]{12, 8, 0, 0, YELLOW}; // title menu arrows
        if (i == 150) return new int[]{24, 10, 0, 0, 0x203080};       // player down, episode 2
        if (i >= 139 && i <= 166) return new int[]{16, 28, 0, 0, PLAYER};
        if (i >= 167 && i <= 171) return new int[]{20, 32, 0, 0, BOSS};
        return new int[]{8, 8, 0, 0, GREY};
    }

    /** 4-byte header, then an (x, y) anchor byte pair per sprite 0..135. */
    static byte[] anchorFile() {
        byte[] o = new byte[4 + 272];
        for (int i = 0; i < 136; i++) {
            int[] sp = sprite(i);
            o[4 + 2 * i] = (byte) sp[2];
            o[5 + 2 * i] = (byte) sp[3];
        }
        return o;
    }

    static final int[] TILE_COLOURS = {0x507050, 0x705030, 0x3050c0, 0x9050b0, 0xc0a040}; // floor, wall, door, sign, step

    /**
     * 289 int offsets (slice k spans offsets[k]..offsets[k+1], the end fixed at 92774), then the
     * PNGs. Slices 37, 38, 39, 126 and 131 are never sliced (those sprites are PNG files): they
     * stay empty except 131, which holds the padding up to 92774.
     */
    static byte[] imageFile() throws IOException {
        byte[][] slice = new byte[SLICES][];
        for (int k = 0; k < SLICES; k++) {
            if (k == 37 || k == 38 || k == 39 || k == 126 || k == 131) slice[k] = new byte[0];
            else if (k < 172) { int[] sp = sprite(k); slice[k] = png(sp[0], sp[1], sp[4]); }
            else if (k < 189) slice[k] = png(60, 24, 0x60a0a0);  // weapon pictures (HUD, inventory)
            else slice[k] = png(12, 12, k - 189 < TILE_COLOURS.length ? TILE_COLOURS[k - 189] : GREY);
        }
        int used = 4 * SLICES;
        for (byte[] b : slice) used += b.length;
        check(used <= IMG_END, "images too big: " + used);
        slice[131] = new byte[IMG_END - used];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        int at = 4 * SLICES;
        for (int k = 0; k < SLICES; k++) { d.writeInt(at); at += slice[k].length; }
        for (byte[] b : slice) d.write(b);
        check(bytes.size() == IMG_END, "img size");
        return bytes.toByteArray();
    }

    /** A plain single-colour RGB PNG. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int p = y * (1 + 3 * w) + 1 + 3 * x;
                raw[p] = (byte) (rgb >> 16);
                raw[p + 1] = (byte) (rgb >> 8);
                raw[p + 2] = (byte) rgb;
            }
        Deflater z = new Deflater(9);
        z.setInput(raw);
        z.finish();
        byte[] buf = new byte[raw.length + 64];
        int n = z.deflate(buf);
        z.end();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream i = new DataOutputStream(ihdr);
        i.writeInt(w);
        i.writeInt(h);
        i.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB, deflate, no filter, no interlace
        chunk(d, "IHDR", ihdr.toByteArray());
        chunk(d, "IDAT", java.util.Arrays.copyOf(buf, n));
        chunk(d, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- music

    /** A Standard MIDI file, format 0: one track, 96 ticks a beat, 120 bpm, the given notes. */
    static byte[] midi(int program, int[] notes, int ticks) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(new byte[]{0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20}); // tempo 500000 us
        t.write(new byte[]{0, (byte) 0xc0, (byte) program});
        for (int note : notes) {
            t.write(new byte[]{0, (byte) 0x90, (byte) note, 100});
            writeDelta(t, ticks);
            t.write(new byte[]{(byte) 0x80, (byte) note, 0});
        }
        t.write(new byte[]{0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(t.size());
        t.writeTo(d);
        return bytes.toByteArray();
    }

    static void writeDelta(ByteArrayOutputStream t, int v) {
        if (v >= 0x80) t.write(0x80 | (v >> 7));
        t.write(v & 0x7f);
    }
}
