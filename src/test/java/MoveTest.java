/*
 * moveUpTwo selects the unit at (13, 1), opens its move range, steps up two cells and confirms,
 * then returns the unit at row 11 once subState is 4. The test checks that fuel drops by two and
 * that cancel restores row 13 and full fuel. After the turn is handed back, it moves again and
 * waits.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The move range, the walk along the found path spending move points, then cancel and wait. */
public class MoveTest {

    static Object moveUpTwo() throws Exception {
        Object hero = Game.call("GameMap", "findEntity", 13, 1);
        Game.press(Game.SELECT);
        // The pixel is sampled before the range is opened, so the overlay is detected by a change
        // in colour whatever that colour is.
        int before = Game.pixel(24, 152);
        Game.press(Game.SELECT);
        assertEquals(2, Game.state());
        assertTrue("move range shown", Game.pixel(24, 152) != before);
        Game.step(Game.UP);
        Game.step(Game.UP);
        Game.press(Game.SELECT);
        Game.waitFor("after-move menu", "subState", 4);
        assertEquals(11, Game.num(hero, "posY"));
        assertEquals(1, Game.num(hero, "posX"));
        return hero;
    }

    @Test
    public void walkCancelAndWait() throws Exception {
        Game.toMap();
        Object hero = moveUpTwo();
        // maxFuel is read after the move because full − 2 and the later refund are both measured
        // against it.
        int full = Game.num(hero, "maxFuel");
        assertEquals("two steps spent", full - 2, Game.num(hero, "fuel"));
        // 取消 puts the unit back and refunds its points.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        assertEquals(2, Game.state());
        assertEquals(13, Game.num(hero, "posY"));
        assertEquals(full, Game.num(hero, "fuel"));
        Game.press(Game.SOFT_L);
        Game.press(Game.SOFT_L);
        Game.playerTurn();
        // The same two-step move is repeated so the wait command acts on a unit that has just
        // moved.
        moveUpTwo();
        // 待机 ends its action.
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        assertEquals(0, Game.state());
        assertEquals(Boolean.TRUE, Game.get(hero, "acted"));
    }
}
