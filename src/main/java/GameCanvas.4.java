import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Runnable
{

    private final int screenWidth = 240;
    private final int screenHeight = 300;

    private boolean loaded = true;
    private Main midlet;
    private String st[] = new String[] {
        " ", " "
    };
   

    private int cursorX2 = 0;
    private int cursorY = 0;
    private int cursorRow = 0;
    private int cursorCol = 0;

    private String str2[] = null;

    //秘籍按键序列
    private static final int cheatCode[] = { 55, 51, 55, 52, 52 };
    private int frameCounter2 = 0;
    private boolean paused = false;
    
    private boolean running = true;
    
    private static final int fontHeight =  font.getHeight();
   
    private String labels[] = new String[] {
        "/bgm_a_1.mid", "/bgm_a_2.mid", "/bgm_clear_all.mid", 
        "/bgm_gameover1.mid", "/bgm_gameover2.mid"
    };

    private Player musicPlayer;
    private MIDIControl midiControl = null;
  
    private boolean soundEnabled = true;
    private int score = 0x53;
    private Scene engine;
    private int currentStage;
    private int currentSong = -1;
    private int frameCounter;
    private boolean dirty;
    private int cursorX;
    private int scrollPos;
    private int lineCount;
    private int linesPerPage;
    private boolean fadeOut = true;
    private boolean canAfford;
    private int difficulty = 3;
    private int loadProgress;

    private static int stageX, stageY;
    private static byte mapTiles[][];
    private static byte mapFlags[][];
    private static int mapColumns, mapRows;
    private static int mapWidth, mapHeight;

    private static Image bannerImage;
    
    public static boolean muted = false;


    private int[] buffer2 = new int[9];
    private int bufferPos = 0;

    private final int maxWidth = 120;
    private final int maxHeight = 150;
    private final int maxLength = 50;

    private static int counters[] = null;

    private static int bgmState;

    //记录
    
    private static byte[] savedFlags;
    private static int[] savedUnlocks;
    private static int savedPosition[];
    private static int savedStats[];
    boolean dirty2 = true;
    private Image backdrop = null;
    private int currentSongIndex;
    private boolean exiting = false;

    GameCanvas(Main midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
        // Full-screen mode is set before the scene is sized to the fixed 240 x 300 area.
        engine = new Scene(screenWidth,screenHeight);
    }

    /**
     * The reads must follow saveRecords field for field: for type 0, savedFlags bytes, then 96
     * position ints, then savedUnlocks, then savedStats; for type 1, counters only. The arrays
     * must be the same lengths as when saved. Any failure is swallowed and leaves the arrays
     * partly filled.
     */
    private void loadRecords(int type)
    {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("CR", true);
			byte[] saveData = recordStore.getRecord(1);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(saveData));
            
            if (type == 0) {
                for (int i = 0; i < savedFlags.length; i++)
                {
                    savedFlags[i] = dis.readByte();
                }
                // 24 * 4 = 96 ints, so savedPosition needs at least 96 entries.
                for (int i = 0; i < 24 * 4; i++)
                {
                    savedPosition[i] = dis.readInt();
                }

                for (int i = 0; i < savedUnlocks.length; i++) {
                    savedUnlocks[i] = dis.readInt();
                }
                for (int i = 0; i < savedStats.length; i++) {
                    savedStats[i] = dis.readInt();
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
            // Deleting and recreating the store means the new data is always its first record, id
            // 1, which is the id loadRecords reads. Saving either type replaces the whole store,
            // so only the type saved last can be read back.
            RecordStore.deleteRecordStore("CR");
            recordStore = RecordStore.openRecordStore("CR", true);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            if (type == 0) {
                for (int i = 0; i < savedFlags.length; i++)
                {
                    d.writeByte(savedFlags[i]);

                }
                for (int i = 0; i < 24 * 4; i++)
                {
                    d.writeInt(savedPosition[i]);
                }
                for (int i = 0; i < savedUnlocks.length; i++) {
                    d.writeInt(savedUnlocks[i]);
                }
                for (int i = 0; i < savedStats.length; i++) {
                    d.writeInt(savedStats[i]);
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
 
    public void loadBanner(int index)
    {
        bannerImage = sliceImage(172 + index);
    }

    public void loadMap(int mapId)
    {
		DataInputStream input = null;
		int i;
		// Stays -1 unless other code sets a stage position later.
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
            mapWidth = input.readUnsignedShort() * 1;
            mapHeight = input.readUnsignedShort() * 1;
            // Both grids are indexed [column][row], and the file stores each column's rows one
            // after another.
            mapTiles = new byte[mapColumns][mapRows];
            mapFlags = new byte[mapColumns][mapRows];
            // Entries 1 and 2 of savedPosition must lie inside this map. Otherwise the exception
            // is swallowed before any tiles are read, and mapTiles stays all zero.
            mapFlags[savedPosition[1]][savedPosition[2]] = 1;
            for (i = 0; i < mapColumns; i++) {
                input.read(mapTiles[i], 0, mapRows);
            }
            input.close();

        } catch (Exception e) {
            
        }
    }

    public void playSong(String fileName) {
        if (this.musicPlayer != null) {
            releasePlayer();
        }
        try {
            this.musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(fileName),
                    "Audio/midi");
            this.musicPlayer.realize();
            // VolumeControl is only available once the player is realized, so the volume is set
            // after realize().
            setVolume(100);
            this.musicPlayer.prefetch();
            this.midiControl = (MIDIControl) ((Controllable) this.musicPlayer).getControl("MIDIControl");
        } catch (Exception e) {
            
            debug(new StringBuffer().append("playSong ").append(e).toString());
        }
    }

    public boolean isPlaying() {
        // 300 is Player.PREFETCHED, so this is true for a player that is ready but not yet
        // started.
        if (this.musicPlayer.getState() == 300) {
            return true;
        }
        return false;
    }

    public void playLooped(int times) {
        if (this.musicPlayer == null) {
            return;
        }
        try {
            this.musicPlayer.setLoopCount(times);
            // The player is started only from PREFETCHED. A player that is already running just
            // takes the new loop count.
            if (isPlaying()) {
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
        // 400 is Player.STARTED, so a player in any other state is left open and kept.
        if (this.musicPlayer.getState() == 400) {
            try {
                this.musicPlayer.stop();
                this.musicPlayer.close();
                this.musicPlayer = null;
                // exiting becomes true only when a started song is stopped while bgmState is 1006.
                if (bgmState != 1006) {
                    this.exiting = false;
                } else
                {
                    this.exiting = true;
                }
               
            } catch (Exception e) {
                
                debug(new StringBuffer().append("soundStop ").append(e).toString());
            }
        }
    }

    public void releasePlayer() {
        try {
            if (this.musicPlayer != null) {
                stopSong();
                while (this.musicPlayer.getState() == 400) {
                }
            }
        } catch (Exception e) {
            
            debug(new StringBuffer().append("destroySound ").append(e).toString());
        }
    }

    private void setVolume(int volume) {
        ((VolumeControl) ((Controllable) this.musicPlayer).getControl("VolumeControl")).setLevel(volume);
    }

    public void playTrack(int songId) {
        // Only ids 0 to 4 are stored. The id is kept even when muted, before the early return.
        if(songId > -1 && songId < 5)
            currentSong = songId;
        if (muted) {
			return;
		}
        try {
            for (int i = 0; i < 5; i++)
                stopSong();

            if (songId > -1) {
                currentSongIndex = songId;
                playSong(labels[songId]);
                //前两首循环播放，其余只播放一次
                if (songId != 0 && songId != 1) {
                    playLooped(1);
                } else {
                    // -1 loops forever, and 1 plays the song once.
                    playLooped(-1);
                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * The finally block runs after the return value is taken, so each key press is reported once
     * and then cleared to 0.
     */
    private int consumeKey()
    {
        try
        {
            return cursorRow;
        }
        finally
        {
            cursorRow = 0;
        }
    }

    public void keyPressed(int key)
    {
        cursorRow = key;
       
        //在状态11下依次输入秘籍按键可切换开关
        if (bgmState == 11) {

            // A wrong key resets progress to 0 without checking it against the first code, so the
            // sequence must be entered exactly in order.
            if (cheatCode[frameCounter2] == key) {

                if (frameCounter2 == cheatCode.length - 1) {
                    paused = !paused;
                    running = false;

                    frameCounter2 = 0;
                } else {

                    frameCounter2++;
                }

            } else {

                frameCounter2 = 0;
            }
        }
    }
 
}
