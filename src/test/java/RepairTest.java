/*
 * Makes the unit at (14, 2) fall by zeroing its hp and removing it, then opens it from the pass
 * menu through states 18, 19 and 20 and back to 19. A repair is tried one coin short of
 * getRepairCost for the unit's level and then with seven to spare. It passes state 21 back to 18,
 * leaves 7 money and empties units; select reaches state 17 with level still 1.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The fallen units' list, a unit's info, and a repair priced by its level, refused when
 * money is short; leaving and coming back keeps the chapter. */
public class RepairTest {

    @Test
    public void infoRefusedThenRepaired() throws Exception {
        Game.toMap();
        Object fallen = Game.call("GameMap", "findEntity", 14, 2);
        Game.set(fallen, "hp", (short) 0);
        Game.call("GameMap", "removeEntity", fallen);
        Game.toPassMenu();
        Vector list = (Vector) Game.get("WarChessCanvas", "units");
        assertSame(fallen, list.elementAt(0));
        Game.press(Game.SELECT);
        assertEquals(18, Game.state());
        Game.press(Game.SELECT);
        assertEquals(19, Game.state());
        Game.press(Game.SELECT);
        assertEquals(20, Game.state());
        Game.press(Game.SOFT_R);
        assertEquals(19, Game.state());
        int price = ((Number) Game.call("WarChessCanvas", "getRepairCost", Game.get(fallen, "level"))).intValue();
        // Setting money to price − 1 tests the exact edge: a price of 50 gives 49, one coin too
        // few, so state stays 19.
        Game.set("WarChessCanvas", "money", (short) (price - 1));
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        assertEquals("too little money", 19, Game.state());
        // price + 7 leaves exactly 7 after payment, which is what the later money assertion
        // checks.
        Game.set("WarChessCanvas", "money", (short) (price + 7));
        Game.press(Game.SELECT);
        assertEquals(21, Game.state());
        Game.press(Game.SELECT);
        assertEquals(18, Game.state());
        assertEquals(7, Game.num("WarChessCanvas", "money"));
        // list is the same Vector object read before the repair, so the check sees the repaired
        // unit taken out of units.
        assertTrue(list.isEmpty());
        Game.press(Game.SELECT);
        assertEquals(17, Game.state());
        assertEquals("the chapter stays", 1, Game.num("WarChessCanvas", "level"));
        // The next fallen unit opens as the list's first row.
        Object next = Game.call("GameMap", "entityAt", 0);
        Game.set(next, "hp", (short) 0);
        Game.call("GameMap", "removeEntity", next);
        Game.press(Game.SELECT);
        Game.press(Game.SELECT);
        Game.press(Game.UP);
        Game.press(Game.SELECT);
        assertEquals(20, Game.state());
        assertSame(next, Game.get("WarChessCanvas", "selectedUnit"));
    }
}
