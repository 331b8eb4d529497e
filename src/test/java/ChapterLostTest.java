import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** When the last unit is removed the loss screen shows, then the main menu. */
public class ChapterLostTest {

    @Test
    public void lastUnitRemovedThenMenu() throws Exception {
        Game.toMap();
        Object[] units = ((Vector) Game.get("GameMap", "entityList")).toArray();
        for (int i = 0; i < units.length; i++) {
            Game.set(units[i], "hp", (short) 0);
            Game.call("GameMap", "removeEntity", units[i]);
        }
        assertTrue("loss screen", Game.isTrue("WarChessCanvas", "defeated"));
        Game.waitFor("main menu", "screenState", 1);
        assertFalse(Game.isTrue("WarChessCanvas", "defeated"));
        // 开始游戏 then plays the chapter again from its dialogue, with its units.
        Game.toMapFromMenu();
        assertEquals(3, ((Vector) Game.get("GameMap", "entityList")).size());
    }
}
