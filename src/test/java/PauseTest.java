/*
 * Switches sound on before entering the map so that bgm is playing. It then checks that the right
 * soft key sets paused and stops the player, that a held up key and select change neither selRow
 * nor state, and that a second press clears paused and restarts the track.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** The right soft key pauses the map and stops the music; it also resumes. */
public class PauseTest {

    @Test
    public void pauseAndResume() throws Exception {
        Game.toMenu();
        // This must happen before toMapFromMenu, because SoundTest shows that with sound off no
        // track is picked and bgm would stay null.
        Game.set("WarChessCanvas", "api", Boolean.TRUE);
        Game.toMapFromMenu();
        Player bgm = (Player) Game.get("WarChessCanvas", "bgm");
        assertEquals(Player.STARTED, bgm.getState());
        Game.press(Game.SOFT_R);
        assertTrue(Game.isTrue("WarChessCanvas", "paused"));
        assertTrue(bgm.getState() != Player.STARTED);
        int y = Game.num("GameMap", "selRow");
        Game.hold(Game.UP, 3);
        assertEquals("the map stands still", y, Game.num("GameMap", "selRow"));
        Game.press(Game.SELECT);
        assertEquals("select on a unit opens no menu while paused", 0, Game.state());
        Game.press(Game.SOFT_R);
        assertFalse(Game.isTrue("WarChessCanvas", "paused"));
        assertEquals(Player.STARTED, bgm.getState());
    }
}
