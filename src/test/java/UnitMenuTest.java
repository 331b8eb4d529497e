import static org.junit.Assert.*;

import org.junit.Test;

/** Select on an own unit opens 移动 攻击 能力; L goes back; an acted unit opens its read-only panel. */
public class UnitMenuTest {

    @Test
    public void commandMenuAndActedPanel() throws Exception {
        Game.toMap();
        Object hero = Game.call("GameMap", "findEntity", 13, 1);
        Game.press(Game.SELECT);
        assertEquals(1, Game.state());
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(2, Game.num(hero, "menuCursor"));
        Game.press(Game.DOWN);
        assertEquals(2, Game.num(hero, "menuCursor"));
        Game.press(Game.SOFT_L);
        assertEquals(0, Game.state());
        assertEquals(0, Game.num(hero, "menuCursor"));
        Game.set(hero, "acted", Boolean.TRUE);
        Game.press(Game.SELECT);
        assertEquals(25, Game.state());
        assertEquals(0x3f5448, Game.pixel(172, 4));
        Game.press(Game.SOFT_L);
        assertEquals(0, Game.state());
    }
}
