/*
 * Taps left six times, waiting after each tap for the cursor to reach i % 6 and for menuTransition
 * to clear, then taps right once.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Left and right cycle the six main menu items and replay the cursor animation. */
public class MainMenuTest {

    @Test
    public void leftAndRightCycleTheItems() throws Exception {
        Game.toMenu();
        for (int i = 1; i <= 6; i++) {
            Game.tap(Game.LEFT);
            // The sixth tap expects 6 % 6 = 0, so left wraps from the last item back to the first,
            // and the later right tap wraps 0 back to 5.
            Game.waitFor("cursor " + i % 6, "cursor", i % 6);
            assertTrue("cursor animation replays", Game.isTrue("WarChessCanvas", "menuTransition"));
            Game.waitUntil("cursor animation", new Game.Check() {
                public boolean ok() throws Exception { return !Game.isTrue("WarChessCanvas", "menuTransition"); }
            });
        }
        Game.tap(Game.RIGHT);
        Game.waitFor("cursor back on the last item", "cursor", 5);
    }
}
