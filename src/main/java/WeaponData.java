import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * What BattleUnit and Enemy share: a unit's stats, position, path and map animation, plus the
 * static tables both read. Most names do not say what they hold; the comments do.
 */
public class WeaponData {

    /** BattleUnit: unit kind 0..5. Enemy: enemy kind 0..23. */
    public byte kind;
    /** Map column and row. */
    public int posX, posY;
    /** Row and column of the cell a move goes to. */
    public int targetRow, targetCol;
    /** Hit stat and evasion, used in the hit chance. */
    public short damage, range;
    /** Current and maximum hit points. */
    public short speed, cooldown;
    /** Current and maximum move points. */
    public short reload, health;
    /** Level. */
    public short cost;
    /** BattleUnit: experience gathered. Enemy: experience it gives. */
    public short armor;
    /** Experience left to the next level. */
    public short level;
    /** Defence. */
    public short type;
    /** Movement range, 3..7, picking typeMasksH..L. */
    public short upgradeLevel;
    /** Damage percent. */
    public short timer;
    /** Gold an enemy gives. */
    public short state;
    /** This kind's row of the stat table, copied while constructing. */
    public short[] flags;
    /** Uses left per skill slot, and what resetSkillUses refills them to. */
    public short[] stats = new short[3];
    public short[] prevStats = new short[3];
    /** Selected skill slot 0..2. */
    public int counter;
    /** Cursor of the two-entry fight panels. */
    public int tick;
    /** Frame counter of a move, and index of its next path node. */
    public int lastY, lastX;
    /** Path length. */
    public int index;
    /** Pixel offset added to the map sprite. */
    public int count;
    /** 0 plays the selected animation once, 1 loops the next. */
    public int frameIndex;
    /** Result of the last hit roll. */
    public boolean active;
    /** Has acted this turn: drawn greyed. */
    public boolean visible;
    public boolean dirty;
    /** Already collected as a target in this scan. */
    public boolean paused;
    /** The map sprite and tx.png, handed to animPlayer. */
    public Image[] frames;
    public ResourceData data;
    public AnimPlayer animPlayer;

    /** The path Pathfinder.findPath fills, shared by all units. */
    public static Vector effects;
    /** tx.png, jianyi.png, name.png, heroFace.png and enemyFace.png. */
    public static Image bgImage, imageSheet, imageSheetCopy, gunImage, iconImage;

    /** Attack masks by skill id 0..6: ranges 1, 1-3, 1-2, 1-4, 1-2, 2-4 and 1. */
    public static short[][] typeMasksA = ring(1, 1);
    public static short[][] typeMasksB = ring(1, 3);
    public static short[][] typeMasksC = ring(1, 2);
    public static short[][] typeMasksD = ring(1, 4);
    public static short[][] typeMasksE = ring(1, 2);
    public static short[][] typeMasksF = ring(2, 4);
    public static short[][] typeMasksG = ring(1, 1);
    /** Movement masks by upgradeLevel 3..7. */
    public static short[][] typeMasksH = ring(1, 3);
    public static short[][] typeMasksI = ring(1, 4);
    public static short[][] typeMasksJ = ring(1, 5);
    public static short[][] typeMasksK = ring(1, 6);
    public static short[][] typeMasksL = ring(1, 7);

    /** Uses per skill id; -1 is never used up. */
    public static short[] weaponLevels = {-1, 5, 5, 5, 5, 5, -1};
    /** Power per skill id; defence upgrades raise it. */
    public static short[] weaponCosts = {50, 50, 50, 50, 50, 50, 50};

    /**
     * A square mask of side 2 * max + 1 whose cells at a distance of min to max steps from the
     * centre are 1.
     */
    private static short[][] ring(int min, int max) {
        short[][] mask = new short[2 * max + 1][2 * max + 1];
        for (int r = 0; r < mask.length; r++) {
            for (int c = 0; c < mask.length; c++) {
                int d = Math.abs(r - max) + Math.abs(c - max);
                if (d >= min && d <= max) {
                    mask[r][c] = 1;
                }
            }
        }
        return mask;
    }

    /** Frees the shared images; each is loaded again where it is next drawn. */
    public static void releaseImages() {
        imageSheet = null;
        imageSheetCopy = null;
        gunImage = null;
        iconImage = null;
    }
}
