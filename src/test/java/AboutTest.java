/*
 * Opens the about screen from the main menu, checks that its text lines were loaded and scroll,
 * then goes back with the right soft key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** about.txt shown, scrolled, right soft key back. */
public class AboutTest {

    @Test
    public void aboutScrollsAndGoesBack() throws Exception {
        Game.toMenu();
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.SELECT);
        assertEquals(4, Game.screen());
        assertTrue(((String[]) Game.get("WarChessCanvas", "aboutLines")).length > 0);
        Game.press(Game.DOWN);
        // One DOWN moves scrollPos to 1 only when scrollMax leaves room to scroll; otherwise it
        // stays at 0.
        assertEquals(Game.num("WarChessCanvas", "scrollMax") > 0 ? 1 : 0, Game.num("WarChessCanvas", "scrollPos"));
        Game.press(Game.SOFT_R);
        assertEquals(1, Game.screen());
    }
}
