/*
 * Opens screen 5 with two right presses and select, and toggles api with select, pressing again if
 * needed so that sound ends up on. It checks that bgm is the started mapMusic player, that the
 * next toggle stops it, and that the map entered with sound off leaves bgm null.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** The sound switch starts and stops the map track; with sound off no track starts later. */
public class SoundTest {

    @Test
    public void switchStartsAndStopsMusic() throws Exception {
        Game.toMenu();
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.SELECT);
        assertEquals(5, Game.screen());
        boolean on = Game.isTrue("WarChessCanvas", "api");
        Player map = (Player) Game.get("WarChessCanvas", "mapMusic");
        Game.press(Game.SELECT);
        assertEquals(!on, Game.isTrue("WarChessCanvas", "api"));
        // Toggling from on leaves sound off, so a second press reaches the on state that the
        // following checks need, whichever state the test began in.
        if (on) Game.press(Game.SELECT);
        assertTrue(Game.isTrue("WarChessCanvas", "api"));
        assertSame(map, Game.get("WarChessCanvas", "bgm"));
        assertEquals(Player.STARTED, map.getState());
        Game.press(Game.SELECT);
        assertFalse(Game.isTrue("WarChessCanvas", "api"));
        assertTrue(map.getState() != Player.STARTED);
        Game.press(Game.SOFT_R);
        assertEquals(1, Game.screen());
        // Clearing bgm makes any later pick visible, because the stopped mapMusic would otherwise
        // still be sitting in the field.
        Game.set("WarChessCanvas", "bgm", null);
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        Game.toMapFromMenu();
        assertNull("no track is picked while sound is off", Game.get("WarChessCanvas", "bgm"));
    }
}
