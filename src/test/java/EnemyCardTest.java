import static org.junit.Assert.*;

import org.junit.Test;

/** Select on an enemy shows its status card; L goes back to the map. */
public class EnemyCardTest {

    @Test
    public void cardAndBack() throws Exception {
        Game.toMap();
        Game.press(Game.POUND);
        Game.press(Game.POUND);
        Game.hold(Game.UP, 12);
        assertNotNull(Game.call("GameMap", "findItem", 9, 2));
        Game.press(Game.SELECT);
        assertEquals(1, Game.state());
        assertEquals(1, Game.num("WarChessCanvas", "selectionKind"));
        assertEquals(0x23523b, Game.pixel(172, 4));
        Game.press(Game.SOFT_L);
        assertEquals(0, Game.state());
    }
}
