import static org.junit.Assert.*;

import org.junit.Test;

/** An enemy that survives the last unit's map attack answers in 27 before its own turn starts. */
public class MapCounterTest {

    @Test
    public void lastUnitsHitIsAnsweredBeforeTheEnemyTurn() throws Exception {
        Game.toMap();
        Game.set(Game.call("GameMap", "findEntity", 13, 3), "acted", Boolean.TRUE);
        Game.set(Game.call("GameMap", "findEntity", 14, 2), "acted", Boolean.TRUE);
        Object enemy = Game.call("GameMap", "findItem", 9, 2);
        Game.place(enemy, 11, 2);
        Game.set(enemy, "evasion", (short) -1000);
        Game.mapAttack(11, 2);
        Game.tap(Game.SELECT);
        assertTrue(Game.statesUntil(13).endsWith("26 27 13"));
    }
}
