/*
 * Wins the first chapter. All enemies but one are removed, and the last is moved beside the
 * heroes, weakened and hit through the map sequence. After the clear tip and pass menu, SOFT_L
 * starts the next chapter's dialogue, which has its own units and three enemies.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Removing the last enemy shows the clear tip, then the pass menu; L starts the next chapter. */
public class ChapterWonTest {

    @Test
    public void lastEnemyThenPassMenuThenNextChapter() throws Exception {
        Game.toMap();
        Game.removeEnemies(9, 2);
        Object last = Game.call("GameMap", "findItem", 9, 2);
        Game.place(last, 11, 2);
        Game.set(last, "evasion", (short) -1000);
        Game.set(last, "hp", (short) 10);
        Game.mapAttack(11, 2);
        Game.tap(Game.SELECT);
        Game.waitUntil("clear tip", new Game.Check() {
            public boolean ok() throws Exception { return Game.isTrue("WarChessCanvas", "showingEnd"); }
        });
        Game.waitFor("pass menu", "subState", 17);
        // level already reads 1 on the pass menu, so the chapter index is advanced before the next
        // chapter starts.
        assertEquals(1, Game.num("WarChessCanvas", "level"));
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        // Three DOWN presses leave the pass menu cursor on item 3.
        assertEquals(3, Game.num("WarChessCanvas", "cursor"));
        Game.press(Game.SOFT_L);
        assertEquals(0, Game.state());
        assertTrue(Game.isTrue("WarChessCanvas", "showDialog"));
        Game.toMapFromMenuDialogue();
        assertEquals(1, Game.num("WarChessCanvas", "level"));
        assertNotNull("chapter 1's units", Game.call("GameMap", "findEntity", 12, 1));
        assertEquals(3, ((java.util.Vector) Game.get("GameMap", "itemList")).size());
    }
}
