/*
 * Starts chapter 7 from the menu, removes every enemy and waits for screenState 9. It checks that
 * level is already 0 while that screen shows, and again after select reaches screen 1. It then
 * confirms that entering the map loads chapter 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Winning chapter 7 shows the end card; select returns to the main menu at chapter 0. */
public class GameFinishedTest {

    @Test
    public void endCardThenMenuAtChapterZero() throws Exception {
        Game.toMenu();
        Game.set("WarChessCanvas", "level", 7);
        Game.call(Game.canvas(), "startChapter", 7);
        Game.toMapFromMenu();
        Game.removeEnemies(-1, -1);
        Game.waitFor("end card", "screenState", 9);
        assertEquals(0, Game.num("WarChessCanvas", "level"));
        Game.press(Game.SELECT);
        assertEquals(1, Game.screen());
        assertEquals(0, Game.num("WarChessCanvas", "level"));
        Game.toMapFromMenu();
        assertNotNull("chapter 0's units", Game.call("GameMap", "findEntity", 13, 1));
    }
}
