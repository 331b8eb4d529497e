/*
 * Calls startChapter for each of the eight chapters straight from the main menu. Each chapter must
 * place at least two units and three enemies on a collision map of at least 13 rows by 11 columns.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

/** All eight chapters load from the shipped data with their units and enemies placed. */
public class ChaptersTest {

    @Test
    public void everyChapterLoads() throws Exception {
        Game.toMenu();
        Set<Integer> kinds = new HashSet<Integer>();
        for (int level = 0; level < 8; level++) {
            Game.call(Game.canvas(), "startChapter", level);
            Vector units = (Vector) Game.get("GameMap", "entityList");
            Vector enemies = (Vector) Game.get("GameMap", "itemList");
            assertTrue("units in chapter " + level, units.size() >= 2);
            assertTrue("enemies in chapter " + level, enemies.size() >= 3);
            short[][] collision = (short[][]) Game.get("GameMap", "collisionMap");
            assertTrue(collision.length >= 13 && collision[0].length >= 11);
            for (int i = 0; i < enemies.size(); i++) {
                Object e = enemies.elementAt(i);
                kinds.add(Game.num(e, "kind"));
                // collisionMap is indexed by row then column, so posY comes first, and an enemy's
                // cell must hold 0.
                assertEquals("occupied", 0, collision[Game.num(e, "posY")][Game.num(e, "posX")]);
            }
        }
        // Across all eight chapters, every one of the 24 enemy kinds appears at least once.
        assertEquals(24, kinds.size());
    }
}
