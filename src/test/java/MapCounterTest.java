import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** An enemy that survives the last unit's map attack answers in 27 before its own turn starts. */
public class MapCounterTest {

    @Test
    public void lastUnitsHitIsAnsweredBeforeTheEnemyTurn() throws Exception {
        Game.toMap();
        Game.set(Game.call("GameMap", "findEntity", 13, 3), "visible", Boolean.TRUE);
        Game.set(Game.call("GameMap", "findEntity", 14, 2), "visible", Boolean.TRUE);
        Object enemy = Game.call("GameMap", "findItem", 9, 2);
        Game.place(enemy, 11, 2);
        Game.set(enemy, "range", (short) -1000);
        Game.press(Game.SELECT);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.cursorTo(11, 2);
        Game.press(Game.SELECT);
        Game.press(Game.DOWN);
        Game.tap(Game.SELECT);
        List<Integer> seen = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && Game.state() != 13) {
            if (seen.isEmpty() || seen.get(seen.size() - 1) != Game.state()) seen.add(Game.state());
            Thread.sleep(5);
        }
        assertEquals("[11, 26, 27]", seen.toString());
    }
}
