/*
 * Launches the game and polls screen every 10 ms for up to 20 seconds, recording each change; the
 * distinct screens seen must be exactly 0, 8, then 1.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Logo, intro animation, main menu. */
public class StartTest {

    @Test
    public void logoThenIntroThenMenu() throws Exception {
        Game.launch();
        List<Integer> seen = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && Game.screen() != 1) {
            if (seen.isEmpty() || seen.get(seen.size() - 1) != Game.screen()) seen.add(Game.screen());
            Thread.sleep(10);
        }
        seen.add(Game.screen());
        assertEquals("[0, 8, 1]", seen.toString());
    }
}
