import static org.junit.Assert.*;

import org.junit.Test;

/** Chapter 0's dialogue, then its map with the player-turn banner and the cursor on a unit. */
public class NewGameTest {

    @Test
    public void dialogueThenMap() throws Exception {
        Game.toMenu();
        Game.press(Game.SELECT);
        assertEquals(2, Game.screen());
        assertEquals(0, Game.num("WarChessCanvas", "level"));
        int lines = 0;
        while (Game.isTrue("WarChessCanvas", "showDialog")) {
            assertEquals(lines, Game.num("WarChessCanvas", "cursor"));
            Game.press(Game.SELECT);
            lines++;
        }
        assertTrue("several lines", lines > 1);
        Game.playerTurn();
        assertNotNull("cursor on a unit", Game.call("GameMap", "findEntity", Game.get("GameMap", "selRow"), Game.get("GameMap", "selCol")));
    }
}
