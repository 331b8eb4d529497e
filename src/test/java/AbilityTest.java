import static org.junit.Assert.*;

import org.junit.Test;

/** 能力 shows the unit's full status screen; L goes back to its menu. */
public class AbilityTest {

    @Test
    public void statusScreenAndBack() throws Exception {
        Game.toMap();
        Game.press(Game.SELECT);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        assertEquals(12, Game.state());
        assertEquals(0x3f5448, Game.pixel(172, 4));
        Game.press(Game.SOFT_L);
        assertEquals(1, Game.state());
    }
}
