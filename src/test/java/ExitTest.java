/*
 * Picks the main menu item one RIGHT from the first. It then waits until the emulator drops the
 * MIDlet's context, with screen 6 and exitFlag set.
 */
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 退出游戏 ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitItemEndsTheMidlet() throws Exception {
        Game.toMenu();
        MIDlet main = MIDletBridge.getCurrentMIDlet();
        assertNotNull(MIDletBridge.getMIDletContext(main));
        Game.press(Game.RIGHT);
        Game.tap(Game.SELECT);
        Game.waitUntil("MIDlet destroyed", new Game.Check() {
            public boolean ok() { return MIDletBridge.getMIDletContext(main) == null; }
        });
        // Screen 6 is the one for which WarChessCanvas calls Main.quit.
        assertEquals(6, Game.screen());
        assertTrue(Game.isTrue("WarChessCanvas", "exitFlag"));
    }
}
