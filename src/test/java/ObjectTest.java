import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 10: objects in front (screen 50) taken with the right soft key, in rooms 0, 1, 2, 3 and 5. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ObjectTest {
    static void play() throws Exception {
        if (Host.canvas == null) {
            Host.toMap();
        }
        Host.at(20, 1);
    }

    /** Through the room's forward door to the next room. */
    static void nextRoom() throws Exception {
        Host.place(((byte[][]) Host.get("mapTiles")).length - 2, 1, 1);
        Host.press(Host.RIGHT_SOFT);
        Host.at(40, 11);
        Host.press(Host.FIRE);
        Host.at(20, 1);
    }

    /** Right soft key on the object in front: its text shows in screen 50 with the choices. */
    static String offer(int col, int row, int facing) throws Exception {
        Host.place(col, row, facing);
        assertEquals(Host.text(280), Host.label(1));
        Host.press(Host.RIGHT_SOFT);
        Host.at(50, 1);
        return (String) Host.get("currentText");
    }

    static void taken(int col, int row, int flag) throws Exception {
        assertEquals("gone from the map", 0, ((byte[][]) Host.get("occupants"))[col][row]);
        assertEquals("flag " + flag, 1, Host.flags()[flag]);
    }

    @Test
    public void a_weaponAmmoAndItem() throws Exception {
        play();
        assertEquals(0, Host.vars()[68]);
        int[] v = Host.vars();
        int weapons = v[45];
        int turns = v[80];
        // room 0: weapon 1 (id 0, flag 100) at (1,4)
        String text = offer(2, 4, 3);
        assertTrue(text, text.startsWith(Host.text(205)));
        Host.press(Host.FIRE);
        Host.at(20, 1);
        taken(1, 4, 100);
        assertEquals(weapons + 1, v[45]);
        assertEquals("weapon 0 listed", 0, v[29 + weapons]);
        assertEquals("taking uses the turn", turns + 1, v[80]);

        nextRoom();
        assertEquals(1, Host.vars()[68]);
        v = Host.vars();
        // room 1: ammo of kind 0 (flag 3) at (5,3); first "Leave" keeps it, then take it
        int reserve = v[62];
        text = offer(5, 4, 0);
        assertTrue(text, text.indexOf(Host.text(221)) > 0);
        Host.press(Host.DOWN);
        Host.waitFor(() -> Host.i("selectedLine") == 1, 5000);
        Host.press(Host.FIRE);
        Host.at(20, 1);
        assertTrue("left in place", ((byte[][]) Host.get("occupants"))[5][3] >= 64);
        offer(5, 4, 0);
        Host.press(Host.FIRE);
        Host.at(20, 1);
        taken(5, 3, 3);
        assertEquals("a pack added", reserve + 30, v[62]);
        // room 1: item 4 (flag 2) at (3,5)
        int items = v[28];
        text = offer(3, 4, 2);
        assertTrue(text, text.startsWith(Host.text(262)));
        Host.press(Host.FIRE);
        Host.at(20, 1);
        taken(3, 5, 2);
        assertEquals(items + 1, v[28]);
        assertEquals("item 3 carried", 3, v[23 + items]);
    }

    @Test
    public void b_savePointNoteAndDocument() throws Exception {
        play();
        if (Host.vars()[68] == 0) {
            nextRoom();
        }
        nextRoom();
        assertEquals(2, Host.vars()[68]);
        // room 2: save point at (3,1) writes the "CR" record store
        assertEquals(Host.text(150), offer(3, 2, 0));
        Host.press(Host.FIRE);
        Host.at(20, 1);
        assertEquals(1, Host.flags()[132]);
        RecordStore store = RecordStore.openRecordStore("CR", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
        in.skipBytes(136 + 68 * 4);
        assertEquals("saved room", 2, in.readInt());
        assertEquals(1, saved[132]);
        assertEquals(136 + 4 * (96 + 160 + 74), saved.length);

        nextRoom();
        // room 3: note type 5 (text 9, flag 40: a key list entry) at (2,3)
        assertEquals(Host.text(9), offer(2, 4, 0));
        Host.press(Host.FIRE);
        Host.at(20, 1);
        taken(2, 3, 40);

        nextRoom();
        nextRoom();
        assertEquals(5, Host.vars()[68]);
        // room 5: document type 127 (text 90, flag 82) at (1,4) opens the document list on it,
        // not on the later document 5 (flag 84, room 16) read before
        Host.flags()[84] = 1;
        assertEquals(Host.text(90), offer(2, 4, 3));
        Host.press(Host.FIRE);
        Host.at(80, 51);
        taken(1, 4, 82);
        assertEquals(1, Host.flags()[82 + 36]);
        assertEquals(50, Host.i("pausePage"));
        byte[] list = (byte[]) Host.get("buffer");
        assertEquals("document 3 highlighted", 2, list[Host.i("amount") + Host.i("cursor")]);
        Host.press(Host.RIGHT_SOFT);
        Host.at(80, 1);
        Host.press(Host.RIGHT_SOFT);
        Host.at(20, 1);
    }
}
