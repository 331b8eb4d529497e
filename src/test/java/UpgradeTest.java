/*
 * Opens state 22 from the pass menu, then picks the entity at index 1, which becomes selectedUnit
 * in state 23. Upgrade track 0 is refused one coin short of its price. With three coins to spare
 * it passes state 24 back to 23, raises maxHp, leaves 3 money and counts one upgrade.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The chapter's units, a unit's three tracks with prices, and an upgrade paid from money,
 * refused when money is short. */
public class UpgradeTest {

    @Test
    public void refusedThenBought() throws Exception {
        Game.toMap();
        Game.toPassMenu();
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        assertEquals(22, Game.state());
        Game.press(Game.DOWN);
        Object unit = Game.call("GameMap", "entityAt", 1);
        Game.press(Game.SELECT);
        assertEquals(23, Game.state());
        assertSame(unit, Game.get("WarChessCanvas", "selectedUnit"));
        // A positive price is required, since at a price of 0 the one-coin-short case would set
        // money to −1 and test nothing.
        int price = ((Number) Game.call(unit, "getUpgradeCost", 0)).intValue();
        assertTrue(price > 0);
        Game.set("WarChessCanvas", "money", (short) (price - 1));
        Game.press(Game.SELECT);
        assertEquals("too little money", 23, Game.state());
        // price + 3 leaves exactly 3 after payment, so the money check confirms the full price was
        // taken once.
        Game.set("WarChessCanvas", "money", (short) (price + 3));
        int maxHp = Game.num(unit, "maxHp");
        Game.press(Game.SELECT);
        assertEquals(24, Game.state());
        Game.press(Game.SELECT);
        assertEquals(23, Game.state());
        assertTrue(Game.num(unit, "maxHp") > maxHp);
        assertEquals(3, Game.num("WarChessCanvas", "money"));
        assertEquals(1, ((short[]) Game.get(unit, "upgradeCount"))[0]);
    }
}
