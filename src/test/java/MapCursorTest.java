import static org.junit.Assert.*;

import org.junit.Test;

/** The map cursor moves while a key is held, the camera follows, units and enemies stop it
 * under their info strip, and '*' and '#' jump between own units. */
public class MapCursorTest {

    static void at(int row, int col) throws Exception {
        assertEquals("row", row, Game.num("GameMap", "selRow"));
        assertEquals("col", col, Game.num("GameMap", "selCol"));
    }

    @Test
    public void cursorCameraStripAndJumps() throws Exception {
        Game.toMap();
        at(13, 1);
        Game.press(Game.POUND);
        at(13, 3);
        Game.press(Game.POUND);
        at(14, 2);
        Game.press(Game.STAR);
        at(13, 3);
        Game.press(Game.POUND);
        // Held up from (14, 2), the cursor stops on the enemy at (9, 2) and shows its strip.
        Game.hold(Game.UP, 12);
        at(9, 2);
        assertEquals(0x768e7f, Game.pixel(1, 206));
        int cameraY = Game.num("GameMap", "cameraY");
        assertTrue(cameraY > 0);
        Game.hold(Game.UP, 12);
        at(0, 2);
        assertEquals(0, Game.num("GameMap", "cameraY"));
        assertTrue("no strip on an empty cell", Game.pixel(1, 206) != 0x768e7f);
    }
}
