/*
 * Two down presses in the pass menu reach the save item. Select at level 0 leaves saved false; at
 * level 1 with money 123 it sets saved and writes record 1 of the "WarChess" store.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** 保存进度 writes the record store "WarChess" and shows the confirmation; at level 0 it is refused. */
public class SaveTest {

    @Test
    public void saveRefusedAtLevelZeroThenWritten() throws Exception {
        Game.toMap();
        Game.toPassMenu();
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.set("WarChessCanvas", "level", 0);
        Game.press(Game.SELECT);
        assertFalse("refused at level 0", Game.isTrue("WarChessCanvas", "saved"));
        Game.set("WarChessCanvas", "level", 1);
        Game.set("WarChessCanvas", "money", (short) 123);
        Game.press(Game.SELECT);
        assertTrue(Game.isTrue("WarChessCanvas", "saved"));
        RecordStore store = RecordStore.openRecordStore("WarChess", false);
        // Reads follow the write order: a 4-byte big-endian int for the level, then a 2-byte short
        // for money.
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
        assertEquals(1, in.readInt());
        assertEquals(123, in.readShort());
        store.closeRecordStore();
    }
}
