/*
 * Opens screen 3 with two left presses and select, and checks that every line in helpLines fits
 * 146 pixels when measured with smallFont. Up and down move scrollPos one line at a time, and the
 * right soft key leaves for screen 1 with scrollPos reset to 0.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** help.txt wrapped at 146 px, scrolled with up and down, right soft key back. */
public class HelpTest {

    @Test
    public void helpScrollsAndGoesBack() throws Exception {
        Game.toMenu();
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        Game.press(Game.SELECT);
        assertEquals(3, Game.screen());
        String[] lines = (String[]) Game.get("WarChessCanvas", "helpLines");
        assertTrue(lines.length > 10);
        Font font = (Font) Game.get("WarChessCanvas", "smallFont");
        for (int i = 0; i < lines.length; i++) {
            // The line itself is the failure message, so a line that is too wide shows up in the
            // report.
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 146);
        }
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(2, Game.num("WarChessCanvas", "scrollPos"));
        Game.press(Game.UP);
        assertEquals(1, Game.num("WarChessCanvas", "scrollPos"));
        Game.press(Game.SOFT_R);
        assertEquals(1, Game.screen());
        assertEquals(0, Game.num("WarChessCanvas", "scrollPos"));
    }
}
