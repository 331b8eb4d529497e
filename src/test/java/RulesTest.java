/*
 * Builds BattleUnit and Enemy objects by reflection and checks the battle formulas against the
 * game's own tables: damage and hit chance, the counter evasion bonus, hit rolls, experience and
 * level gain, move and attack reach, paths and enemy choice. All tests share the one chapter 0 map
 * entered in the class setup and read its units through GameMap. Tests that swap a static value
 * (evasionBonus, collisionMap) put it back in a finally block.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The battle rules, run on the game's own classes on chapter 0's map. */
public class RulesTest {

    /**
     * Runs once for the whole class, so units found by findEntity, such as (13, 1) and (13, 3),
     * come from the same map in every test.
     */
    @BeforeClass
    public static void chapterZero() throws Exception {
        Game.toMap();
    }

    /**
     * Calls the (byte, int, int) constructor with the kind narrowed to byte and the unit placed at
     * (0, 0).
     */
    static Object hero(int kind) throws Exception {
        return Game.cls("BattleUnit").getConstructor(byte.class, int.class, int.class).newInstance((byte) kind, 0, 0);
    }

    /**
     * Same reflective construction for Enemy, with the row and column passed straight through.
     */
    static Object enemy(int kind, int row, int col) throws Exception {
        return Game.cls("Enemy").getConstructor(byte.class, int.class, int.class).newInstance((byte) kind, row, col);
    }

    /**
     * Unwraps any Number result, so methods that return short, byte or int all compare as int.
     */
    static int num(Object o, String method, Object... args) throws Exception {
        return ((Number) Game.call(o, method, args)).intValue();
    }

    @Test
    public void damageAndHitChanceFollowTheStatsForEveryEnemyKind() throws Exception {
        Object h = hero(0);
        Game.call(h, "setSkillIndex", 1);
        for (int kind = 0; kind < 24; kind++) {
            Object e = enemy(kind, 0, 0);
            // Index 1 of skillPower matches the setSkillIndex(1) choice made above the loop.
            int power = ((short[]) Game.get("WeaponData", "skillPower"))[1];
            assertEquals((power - Game.num(e, "defense")) * Game.num(e, "damagePercent") / 100, num(h, "calcDamage", e));
            assertEquals((Game.num(h, "accuracy") - Game.num(e, "evasion")) * Game.num(e, "damagePercent") / 100, num(h, "calcHitChance", e));
            int slot = Game.num(e, "skillSlot");
            // The enemy's skill id comes from two lookups: attackTypeOf(kind) picks a row of
            // attackPatterns, its skillSlot picks the column, and that id then indexes skillPower.
            int id = ((short[][]) Game.get("Enemy", "attackPatterns"))[(Byte) Game.call("Enemy", "attackTypeOf", (byte) kind)][slot];
            int enemyPower = ((short[]) Game.get("WeaponData", "skillPower"))[id];
            assertEquals((enemyPower - Game.num(h, "defense")) * Game.num(e, "damagePercent") / 100, num(e, "computeDamage", h));
            // Besides matching the formulas, all 24 kinds must deal and take positive damage.
            assertTrue(num(h, "calcDamage", e) > 0 && num(e, "computeDamage", h) > 0);
        }
    }

    @Test
    public void declinedCounterAddsEvasionAndHidesTheHeroHitChance() throws Exception {
        Object h = hero(1);
        Object e = enemy(3, 0, 0);
        int plain = num(e, "calcHitChance", h);
        Game.set("WarChessCanvas", "evasionBonus", 15);
        try {
            assertEquals(plain - 15 * Game.num(h, "damagePercent") / 100, num(e, "calcHitChance", h));
        } finally {
            // The bonus is a static on WarChessCanvas, and resetting it in finally keeps a failed
            // assertion from leaking it into other tests.
            Game.set("WarChessCanvas", "evasionBonus", 0);
        }
    }

    @Test
    public void hitRollsFollowTheChance() throws Exception {
        Object h = hero(0);
        Object e = enemy(0, 0, 0);
        // An evasion of ±1000 pushes the chance far outside 0 to 100, so the roll is certain
        // either way without controlling the random source. rollHit also stores the outcome in
        // hit.
        Game.set(e, "evasion", (short) 1000);
        assertFalse((Boolean) Game.call(h, "rollHit", e));
        Game.set(e, "evasion", (short) -1000);
        assertTrue((Boolean) Game.call(h, "rollHit", e));
        assertTrue((Boolean) Game.get(h, "hit"));
    }

    @Test
    public void experienceRaisesTheLevelAndGoldIsPaid() throws Exception {
        Object h = hero(0);
        Object e = enemy(0, 0, 0);
        int level = Game.num(h, "level"), accuracy = Game.num(h, "accuracy"), evasion = Game.num(h, "evasion");
        int money = Game.num("WarChessCanvas", "money");
        Game.call(h, "applyAttackResult", e);
        // Gain is enemy exp × (100 − 3 × level) / 100. For example, exp 40 at level 1 gives 40 ×
        // 97 / 100 = 38, so expToNext falls from 200 to 162. Using the starting level holds
        // because the level only changes on the fourth kill.
        int exp = Game.num(e, "exp") * (100 - level * 3) / 100;
        assertEquals(exp, Game.num(h, "exp"));
        assertEquals(money + Game.num(e, "gold"), Game.num("WarChessCanvas", "money"));
        assertEquals(200 - exp, Game.num(h, "expToNext"));
        Game.call(h, "applyAttackResult", e);
        assertEquals("each kill counts its own gain", 200 - 2 * exp, Game.num(h, "expToNext"));
        Game.call(h, "applyAttackResult", e);
        assertEquals(level, Game.num(h, "level"));
        // Kind 23 gives enough to cross the threshold once. The level-up adds 3 accuracy and 5
        // evasion, and expToNext ends at exactly 200.
        Game.call(h, "applyAttackResult", enemy(23, 0, 0));
        assertEquals("one level up", level + 1, Game.num(h, "level"));
        assertEquals(accuracy + 3, Game.num(h, "accuracy"));
        assertEquals(evasion + 5, Game.num(h, "evasion"));
        assertEquals(200, Game.num(h, "expToNext"));
    }

    @Test
    public void masksBoundMovesAndAttacks() throws Exception {
        Object h = hero(0);
        Game.call(h, "setPosition", 10, 7);
        int reach = Game.num(h, "moveRange");
        // Reach is counted as row steps plus column steps. Straight up by moveRange is in range,
        // but the same rows plus one column is not, so the range is a diamond rather than a
        // square.
        assertTrue((Boolean) Game.call(h, "isInMoveRange", 10 - reach, 7));
        assertFalse((Boolean) Game.call(h, "isInMoveRange", 10 - reach, 8));
        // Skill 1 reaches 1 to 3 cells; its status codes: 0 allowed, 2 no uses, 3 out of range.
        Game.call(h, "setSkillIndex", 1);
        // From (10, 7), the enemy at (8, 6) is 2 + 1 = 3 steps away, inside 1 to 3. The enemy at
        // (7, 6) is 3 + 1 = 4 steps away, so it gets status 3.
        assertEquals(0, num(h, "getAttackStatus", enemy(0, 8, 6)));
        assertEquals(3, num(h, "getAttackStatus", enemy(0, 7, 6)));
        ((short[]) Game.get(h, "uses"))[1] = 0;
        // The uses array is edited in place on the hero, so the same in-range target now reports
        // status 2.
        assertEquals(2, num(h, "getAttackStatus", enemy(0, 8, 6)));
        Object sniper = hero(4);
        Game.call(sniper, "setPosition", 10, 7);
        assertEquals("skill id 6 cannot attack", 1, num(sniper, "getAttackStatus", enemy(0, 10, 8)));
        // Enemy pattern slots reach by their own masks; slot 0 of type 0 is a basic attack at 1.
        Object e = enemy(0, 7, 7);
        Object near = Game.call("GameMap", "findEntity", 13, 1);
        // posY is the row and posX the column. At (12, 1) the enemy is one cell from the unit at
        // (13, 1), which fits slot 0. At (8, 1) it is five rows away and no slot fits.
        Game.set(e, "posY", 12);
        Game.set(e, "posX", 1);
        assertEquals(0, num(e, "findTargetIndex", near));
        Game.set(e, "posY", 8);
        assertEquals(-1, num(e, "findTargetIndex", near));
    }

    @Test
    public void pathsGoAroundBlockedCellsAndNeverOntoThem() throws Exception {
        Vector path = new Vector();
        Game.call("Pathfinder", "findPath", 11, 7, 11, 10, path);
        assertFalse(path.isEmpty());
        for (int i = 0; i < path.size(); i++) {
            int row = Game.num(path.elementAt(i), "row"), col = Game.num(path.elementAt(i), "col");
            // Rows 11 to 12 and columns 8 to 9 are the blocked cells. Consecutive entries may
            // differ by one in both row and column, so diagonal steps are allowed.
            assertFalse(row + "," + col, (row == 11 || row == 12) && (col == 8 || col == 9));
            if (i > 0) {
                Object prev = path.elementAt(i - 1);
                assertTrue(Math.abs(row - Game.num(prev, "row")) <= 1 && Math.abs(col - Game.num(prev, "col")) <= 1);
            }
        }
        // The same Vector is reused. Because it held the earlier path, an empty result means
        // findPath clears it before failing.
        Game.call("Pathfinder", "findPath", 11, 7, 11, 8, path);
        assertTrue("a blocked end has no path", path.isEmpty());
        // A cell reached again more cheaply keeps its estimate, so the search still finds the
        // fewest steps: (0,1) to (3,5) is four steps on this map.
        String[] rows = {".....#", "..#...", "#.#...", "...#.."};
        short[][] map = new short[rows.length][rows[0].length()];
        for (int r = 0; r < rows.length; r++) {
            // '.' becomes −1 and every other character 0, and the result is set into both GameMap
            // and Pathfinder, since each holds the grid.
            for (int c = 0; c < rows[r].length(); c++) map[r][c] = (short) (rows[r].charAt(c) == '.' ? -1 : 0);
        }
        Object level = Game.get("GameMap", "collisionMap");
        Game.set("GameMap", "collisionMap", map);
        Game.call("Pathfinder", "initGrid", (Object) map);
        try {
            Game.call("Pathfinder", "findPath", 0, 1, 3, 5, path);
        } finally {
            Game.set("GameMap", "collisionMap", level);
            Game.call("Pathfinder", "initGrid", level);
        }
        // The four columns crossed make four steps the minimum even with diagonals, so five
        // entries hold the start, three cells between and the end.
        assertEquals(5, path.size());
    }

    @Test
    public void enemiesWaitApproachOrAttackTheWeakest() throws Exception {
        Object far = enemy(0, 0, 13);
        // chooseAction returns 0 to wait and mark acted, 1 to walk a path, and 2 to attack with
        // the target stored in selectedUnit.
        assertEquals(0, num(far, "chooseAction"));
        assertEquals(Boolean.TRUE, Game.get(far, "acted"));
        Object near = enemy(0, 8, 1);
        assertEquals(1, num(near, "chooseAction"));
        assertTrue(Game.num(near, "pathLength") > 1);
        assertTrue(Game.num(near, "targetRow") > 8);
        Object b = Game.call("GameMap", "findEntity", 13, 3);
        // At 1 hp, b becomes the weakest unit within reach of the enemy at (12, 2).
        Game.set(b, "hp", (short) 1);
        Object between = enemy(0, 12, 2);
        assertEquals(2, num(between, "chooseAction"));
        assertSame(b, Game.get("WarChessCanvas", "selectedUnit"));
        // A weaker unit that is only near, not in reach, is not the one attacked.
        Object c = Game.call("GameMap", "findEntity", 14, 2);
        Game.place(c, 12, 7);
        Game.set(c, "hp", (short) 0);
        assertEquals(2, num(between, "chooseAction"));
        assertSame(b, Game.get("WarChessCanvas", "selectedUnit"));
        // With the line toward its target blocked, an enemy waits instead of walking no path.
        Game.place(c, 13, 8);
        Object stuck = enemy(21, 10, 8);
        assertEquals(0, num(stuck, "chooseAction"));
        assertEquals(Boolean.TRUE, Game.get(stuck, "acted"));
        // c goes back to (14, 2), where findEntity found it at the start of the test.
        Game.place(c, 14, 2);
    }
}
