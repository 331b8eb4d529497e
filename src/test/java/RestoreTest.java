import static org.junit.Assert.*;

import org.junit.Test;

/** A unit on skill id 0 restores an own unit in range: 机体恢复 heals, 武器恢复 refills uses. */
public class RestoreTest {

    @Test
    public void healThenRefill() throws Exception {
        Game.toMap();
        Object medic = Game.call("GameMap", "findEntity", 13, 1);
        Object hurt = Game.call("GameMap", "findEntity", 13, 3);
        Object spent = Game.call("GameMap", "findEntity", 14, 2);
        int max = Game.num(hurt, "maxHp");
        Game.set(hurt, "hp", (short) (max - 100));
        Game.set(hurt, "fuel", (short) 0);

        // After a move: 攻击, slot 0 (id 0), the own unit, 机体恢复.
        Game.moveOne(Game.RIGHT);
        Game.press(Game.SELECT);
        Game.press(Game.SELECT);
        assertEquals(6, Game.state());
        Game.cursorTo(13, 3);
        Game.press(Game.SELECT);
        assertEquals(31, Game.state());
        Game.tap(Game.SELECT);
        Game.frames(1);
        assertEquals(max - 20, Game.num(hurt, "hp"));
        assertEquals(Game.num(hurt, "maxFuel"), Game.num(hurt, "fuel"));
        assertEquals(Boolean.TRUE, Game.get(medic, "acted"));
        assertTrue("heal effect", Game.isTrue("BattleView", "zhiliaoActive"));

        Game.press(Game.SOFT_L);
        Game.press(Game.SELECT);
        Game.enemyTurn();
        short[] uses = (short[]) Game.get(spent, "uses");
        uses[0] = 0;
        uses[1] = 0;
        // From the command menu: 攻击, slot 0, the own unit, 武器恢复.
        Game.cursorTo(13, 2);
        Game.press(Game.SELECT);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.press(Game.SELECT);
        assertEquals(10, Game.state());
        Game.cursorTo(14, 2);
        Game.press(Game.SELECT);
        assertEquals(30, Game.state());
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        assertArrayEquals((short[]) Game.get(spent, "maxUses"), uses);
    }
}
