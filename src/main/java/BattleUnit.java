/*
 * Models one player unit in a turn-based grid battle. The constructor copies a per-kind stat row
 * into inherited fields. A turn then runs through tryStartMove, which searches a path and frees
 * the start cell, and advanceMove once per frame until the path or the fuel ends; undoMove can
 * reverse it. The attack side is skill choice, the range tests, rollHit and attackUnit, which pays
 * experience and gold when the enemy's hp reaches zero. Draw methods load static images when they
 * find them null, and the release methods null them so the next draw reloads them. Much state is
 * static and so shared between units: the images, WeaponData.path, WeaponData.skillPower and
 * WarChessCanvas.money.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A player unit on the battle map. It holds the unit's stats, its movement along a path, skill
 * selection, combat math, upgrades and all of its drawing. Every method first compares one of
 * checkValue14..17 with the matching Guard.protect entry. On a mismatch it does nothing
 * and returns 0, false or null.
 */
public final class BattleUnit extends WeaponData {

    /**
     * Fuel points spent by the current move. advanceMove zeroes it on the move's first frame and
     * counts each paid node, and undoMove refunds exactly this amount.
     */
    public short stepCount;

    /**
     * Holds {row, col}. advanceMove writes it on the first frame of a move, before any step, and
     * undoMove moves the unit back there.
     */
    public int savedPosition[];

    public boolean hasMoved;

    /**
     * advanceMove sets it the first time the last kind (index heroNames.length - 1, so 5) steps
     * onto a path node. Nothing in this class clears it.
     */
    public boolean finalStageReached;

    /**
     * Upgrades bought per track: index 0 HP, 1 fuel, 2 weapons. Each runs 0..3 and indexes the
     * price and growth tables by the number already bought.
     */
    public short upgradeCount[];

    /**
     * This and the other static Image fields are loaded by the draw methods when null and set back
     * to null by the release methods. Because they are static, one copy serves every unit.
     */
    public static Image upAttackRangeImage;

    public static Image statusImage;

    /**
     * Highlighted command row. moveMenuUp and moveMenuDown keep it in 0..commandItems.length - 1,
     * and renderMenu shifts the selection rect down by rowHeight * menuCursor.
     */
    public int menuCursor;

    /**
     * Only the length of this array is read here. It bounds menuCursor and the number of rows
     * renderMenu draws; the visible labels come from the 11-pixel rows of sm.png.
     */
    public String commandItems[] = { "\u79FB\u52A8", "\u653B\u51FB", "\u80FD\u529B" };

    public static Image menuImage;

    public static Image menuItemImage;

    public static Image selectRectImage;

    /**
     * Highlighted sub-menu row, kept in 0..subMenuItems.length - 1. undoMove puts it back to 0.
     */
    public int subMenuCursor;

    /**
     * As with commandItems, only the length is read. The labels drawn come from sm3.png.
     */
    public String subMenuItems[] = { "\u653B\u51FB", "\u5F85\u673A", "\u53D6\u6D88" };

    public static Image menuItem3Image;

    public static Image attackRectImage;

    public static Image attackPanelImage;

    public static Image attackNameImage;

    public static Image moveRangeImage;

    public static Image attackRangeImage;

    public static Image fightImage;

    public static Image toggleImage;

    public static Image arrowImage;

    public static int checkValue14;

    public static int checkValue15;

    public static int checkValue16;

    public static int checkValue17;
    /**
     * One row per unit kind (0..5). The constructor fixes the columns: 0 accuracy, 1 evasion, 2
     * hp and maxHp, 3 fuel and maxFuel, 4 moveRange, 6 level, 7 exp, 8 expToNext, 9 defense.
     */
    private static final short unitStats[][];
    /**
     * hpGrowth, hpPrice, fuelGrowth and fuelPrice are indexed
     * [kind][upgrades already bought]. Each has three entries per kind, matching the limit of
     * three upgrades per track.
     */
    private static final short hpGrowth[][];
    private static final short hpPrice[][];
    private static final short fuelGrowth[][];
    private static final short fuelPrice[][];
    /**
     * Per weapon upgrade, row 0 is added to skillPower and row 1 to maxUses. weaponPrice
     * is its price, shared by all kinds.
     */
    private static final short weaponGrowth[][];
    private static final short weaponPrice[];
    /**
     * Only the length is read in this class. heroNames.length - 1 marks the last kind, which
     * isFinalUnit and advanceMove test.
     */
    public static final String heroNames[] = { "\u6885\u5C14", "\u4E3D\u8D1D\u5361", "\u79D1\u5C3C\u838E", "\u963F\u82CF\u5C14", "\u5361\u897F", "\u897F\u5229\u4E9A" };

    /**
     * Three skill ids per kind. The ids 0..6 index skillPower, skillUses, getSkillRangeTable
     * and the rows of attackname.png. Ids 0 and 6 are treated specially when spending uses.
     */
    public static final short skillTable[][] = { 
        {0, 1, 2}, 
        {3, 2, 4}, 
        {2, 4, 5}, 
        {0, 0, 1}, 
        {6, 1, 2}, 
        {6, 2, 4}
    };

    /**
     * Each of the three quote arrays bounds its own random index: seven start lines, eight hit
     * lines and six dodge lines.
     */
    public static final String startQuotes[] = { 
    "\u53EF\u6076\u7684\u5BB6\u4F19\uFF0C\u8BA9\u4F60\u77E5\u9053\u6211\u7684\u5389\u5BB3\uFF01", 
    "\u88AB\u6211\u9501\u5B9A\u4E0A\u4F60\u662F\u9003\u4E0D\u6389\u7684\u3002", 
    "\u76EE\u6807\u786E\u8BA4\uFF0C\u5F00\u59CB\u653B\u51FB\u3002", "\u788D\u4E8B\u7684\u5BB6\u4F19\u6D88\u5931\u5427\u3002", "\u72E9\u730E\u5F00\u59CB\u4E86\uFF01", "\u6765\u5427\uFF0C\u51B3\u4E00\u80DC\u8D1F\uFF01", "\u8FD9\u5C31\u662F\u4F60\u4EEC\u5E94\u5F97\u7684\u62A5\u5E94\u3002"
    };

    public static final String hitQuotes[] = { 
    "\u4E0D\u8981\u8BA9\u6211\u902E\u5230\u673A\u4F1A\uFF0C\u5426\u5219\u8981\u4F60\u597D\u770B\u3002", 
    "\u554A~\u6211\u88AB\u51FB\u4E2D\u4E86\uFF0C\u4E3A\u4EC0\u4E48\u5F97\u4E0D\u5230\u4E0D\u63f4\u62A4\u2026\u2026", "\u5443\uFF0C\u597D\u5F3A\u3002", "\u54C7\u554A~~~\u600E\u4E48\u4F1A\u8FD9\u6837\uFF01", "\u600E\u4E48\u4F1A\uFF0C\u600E\u4E48\u4F1A\u88AB\u51FB\u4E2D\uFF01\uFF1F", "\u7ED9\u6211\u8BB0\u4F4F\uFF0C\u4E0B\u6B21\u4E00\u5B9A\u8981\u4F60\u52A0\u500D\u507F\u8FD8\u3002", "\u5443\u2026\u2026\u554A\u2026\u2026", "\u592A\u5927\u610F\u4E86\u3002"
    };

    public static final String dodgeQuotes[] = { 
    "\u5509~\u5DEE\u52B2\u7684\u547D\u4E2D\u7387\u554A\u3002", "\u8FD9\u79CD\u6C34\u5E73\u4E5F\u80FD\u4E0A\u6218\u573A\uFF1F", 
    "\u8FD9\u6837\u8FDB\u653B\u662F\u4E0D\u80FD\u4F24\u5230\u6211\u7684\u3002", "\u6211\u8FD8\u4E0D\u60F3\u5728\u8FD9\u91CC\u7ED3\u675F\u3002", "\u54FC\u54FC\uFF0C\u6210\u529F\u8EB2\u907F\u3002", "\u770B\u5230\u4E86\u5427\uFF0C\u8FD9\u5C31\u662F\u6211\u64CD\u7EB5\u7684\u80FD\u529B\u3002"
    };

    public static Image mapImage;

    /**
     * Sprite sheet for units that have acted, with one tile-wide column per kind. renderWorld
     * loads it on first use.
     */
    public static Image npcImage;


    /**
     * kind must be 0..5, the row count of unitStats and skillTable. hp and fuel start equal
     * to their maxima, maxHp and maxFuel.
     */
    public BattleUnit(byte kind, int row, int col)
    {
        int temp;
        
        savedPosition = new int[2];
        menuCursor = 0;
        subMenuCursor = 0;
        // statRow is allocated only when it is still null, with the unitStats row width of 10, and
        // is then overwritten with this kind's row. The named stat fields below read from that
        // copy.
        if(statRow == null)
            statRow = new short[unitStats[0].length];
        System.arraycopy(unitStats[kind], 0, statRow, 0, statRow.length);
        this.kind = kind;
        // Throughout the class posY is the row and posX the column. Every GameMap call passes
        // (posY, posX) in (row, col) order.
        posY = row;
        posX = col;
        accuracy = statRow[0];
        evasion = statRow[1];
        maxHp = hp = statRow[2];
        maxFuel = fuel = statRow[3];
        level = statRow[6];
        exp = statRow[7];
        expToNext = statRow[8];
        defense = statRow[9];
        upgradeCount = new short[3];
        moveRange = statRow[4];
        damagePercent = 100;
        // uses.length must not exceed 3, the width of a skillTable row. maxUses holds the
        // per-battle use counts that resetSkillUses copies back into uses.
        for(temp = 0; temp < this.uses.length; temp++)
            maxUses[temp] = WeaponData.skillUses[skillTable[this.kind][temp]];

        // uses starts as a copy of maxUses, so a new unit begins the battle with full counts for
        // its three slots.
        System.arraycopy(maxUses, 0, this.uses, 0, this.uses.length);
        // The resource name is built from the kind, so kind 2 reads /W2.anim. renderAnimation
        // later loads the matching /W2.png sprite sheet.
        data = ResourceData.load((new StringBuffer()).append("/W").append(this.kind).append(".anim").toString());
        animPlayer = new AnimPlayer(data);
        // The path vector is static, so every unit shares it. Whichever unit is built first
        // creates it, and tryStartMove passes it to Pathfinder.findPath on each move.
        if(WeaponData.path == null)
            WeaponData.path = new Vector();
    }

    /**
     * Skill id of the slot that skillSlot (0..2) points at.
     */
    public final short getCurrentSkill()
    {
            if(checkValue16 != Guard.protect[16])
            return 0;
        else
            return skillTable[kind][skillSlot];
    }

    /**
     * True when the selected slot holds skill id 0. That id is exempt from use counting:
     * consumeSkillUse never decrements it and getAttackStatus never reports it as exhausted.
     */
    public final boolean isCurrentSkillNone()
    {
        if(checkValue15 != Guard.protect[15])
            return false;
        if(skillTable[kind][skillSlot] == 0)
            return true;
        return false;
    }

    /**
     * True for skill id 6. getAttackStatus returns 1 for it before any other test, consumeSkillUse
     * never spends its uses, and renderSkillRange draws its cells with upfw.png.
     */
    public final boolean isCurrentSkillUpgraded()
    {
        if(checkValue15 != Guard.protect[15])
            return false;
        if(skillTable[kind][skillSlot] == 6)
            return true;
        return false;
    }

    /**
     * Takes (row, col) and writes posY, then posX. Unlike undoMove and advanceMove, it leaves
     * GameMap's cell occupancy unchanged.
     */
    public final void setPosition(int i, int j)
    {
        if(checkValue15 != Guard.protect[15])    
	{
        }else {
            posX = j;
            posY = i;
        }
        return;
    }

    /**
     * Movement mask for moveRange 3..7; any other value gives null. renderMoveRange and
     * isInMoveRange read its length without a check, so moveRange must stay in that range.
     */
    private static short[][] getMoveRangeTable(short skillIndex)
    {
        if(checkValue15 != Guard.protect[15])
            return null;
        // The moveRange values in unitStats column 4 are 5, 4, 4, 5, 4 and 3, all inside the 3..7
        // cases.
        switch(skillIndex)
        {
        case 3:
            return WeaponData.moveMask3;

        case 4:
            return WeaponData.moveMask4;

        case 5:
            return WeaponData.moveMask5;

        case 6:
            return WeaponData.moveMask6;

        case 7:
            return WeaponData.moveMask7;
        }
        return null;
    }

    /**
     * Range mask for skill ids 0..6, the ids skillTable holds; any other id gives null. Callers
     * treat the mask as a square centred on the unit, using its length and the width of row 0.
     */
    private static short[][] getSkillRangeTable(short skillIndex)
    {
        if(checkValue16 != Guard.protect[16])
            return null;
        switch(skillIndex)
        {
        case 0:
            return WeaponData.skillMask0;

        case 1:
            return WeaponData.skillMask1;

        case 2:
            return WeaponData.skillMask2;

        case 3:
            return WeaponData.skillMask3;

        case 4:
            return WeaponData.skillMask4;

        case 5:
            return WeaponData.skillMask5;

        case 6:
            return WeaponData.skillMask6;
        }
        return null;
    }

    /**
     * Reverses a finished move by giving back the stepCount points spent and putting the unit on
     * savedPosition. It uses the same pairing as advanceMove: freeCell() on the cell left,
     * occupyCell() on the cell now held.
     */
    public final void undoMove()
    {
        if(checkValue15 != Guard.protect[15])   
	{
        }
        else {
            // If the move ended early because fuel ran out, stepCount still counts only the nodes
            // actually paid for, so the refund matches what was spent.
            fuel += stepCount;
            // The cell is freed before posY and posX change, because freeCell must get the cell
            // the unit is leaving. occupyCell then marks the restored cell.
            GameMap.freeCell(posY, posX);
            posY = savedPosition[0];
            posX = savedPosition[1];
            GameMap.occupyCell(posY, posX);
            // The sub-menu opens on its first row again next time.
            subMenuCursor = 0;
        }
        return;
    }

    /**
     * Called once per frame during a move; returns 1 when the move ends, else 0. moveFrame counts
     * frames, pathStep is the next path node, and pathLength is set by tryStartMove.
     */
    public final int advanceMove()
    {
        if(checkValue16 != Guard.protect[16])
            return 0;
        if(!dirty)
            dirty = true;
        moveFrame++;
        // The start cell is saved on the first frame, before any node is applied, so undoMove has
        // the true origin even when the move later stops early.
        if(moveFrame == 1)
        {
            stepCount = 0;
            savedPosition[0] = posY;
            savedPosition[1] = posX;
        }
        // Frames 1 to 4 only wait. From frame 5 on, moveFrame keeps rising and every frame moves
        // the unit one node further along the path.
        if(moveFrame >= 5)
        {
            PathNode pathnode = (PathNode)WeaponData.path.elementAt(pathStep);
            posX = pathnode.col;
            posY = pathnode.row;
            pathStep++;
            if(kind == heroNames.length - 1 && !finalStageReached)
                finalStageReached = true;
            // The first node costs nothing, and each later one spends one fuel point. Example: 4
            // nodes with fuel 20 leave fuel 17 and stepCount 3, and the move ends on frame 8.
            if(pathStep > 1)
            {
                fuel--;
                stepCount++;
            }
            // Running dry stops the unit on the node just reached, even with nodes left, and
            // occupies that cell. Example: a unit starting with fuel 0 stops on node 0, because
            // that node costs nothing and the fuel test then fires.
            if(fuel <= 0)
            {
                fuel = 0;
                moveFrame = 0;
                pathStep = 0;
                GameMap.occupyCell(posY, posX);
                return 1;
            }
            // Both exits set moveFrame and pathStep back to 0, so the next move again records
            // savedPosition and zeroes stepCount on its first frame.
            if(pathStep == pathLength)
            {
                moveFrame = 0;
                pathStep = 0;
                GameMap.occupyCell(posY, posX);
                return 1;
            }
        }
        return 0;
    }

    public final void moveMenuUp()
    {
        if(checkValue16 != Guard.protect[16])    
	{
        } else if(menuCursor > 0)
            menuCursor--;
        return;
    }

    public final void subMenuUp()
    {
        if(checkValue14 != Guard.protect[14])
        {
        } else if(subMenuCursor > 0)
            subMenuCursor--;
        return;
    }

    /**
     * skillSlot stays in 0..2, the width of a skillTable row. Every skillTable[kind][skillSlot]
     * lookup in the class depends on that.
     */
    public final void selectPrevSkill()
    {
        if(checkValue15 != Guard.protect[15])
        {
        } else if(skillSlot > 0)
            skillSlot--;
        return;
    }

    /**
     * panelCursor moves only between 0 and 1, the two rows renderBattle highlights under the
     * toggle image.
     */
    public final void panelCursorUp()
    {
        if(checkValue14 != Guard.protect[14])
        {
        } else if(panelCursor > 0)
            panelCursor--;
        return;
    }

    public final void moveMenuDown()
    {
        if(checkValue17 != Guard.protect[17])
        {
        } else if(menuCursor < commandItems.length - 1)
            menuCursor++;
        return;
    }

    public final void subMenuDown()
    {
        if(checkValue14 != Guard.protect[14])
        {
        } else if(subMenuCursor < subMenuItems.length - 1)
            subMenuCursor++;
        return;
    }

    public final void selectNextSkill()
    {
        if(checkValue16 != Guard.protect[16])    
	{
        } else if(skillSlot < skillTable[kind].length - 1)
            skillSlot++;
        return;
    }

    public final void panelCursorDown()
    {
        if(checkValue14 != Guard.protect[14])
        {
        } else if(panelCursor < 1)
            panelCursor++;
        return;
    }

    /**
     * Starts a move to GameMap's selected cell if that cell is in the visible move range. The
     * start cell is freed only when a path is found, and advanceMove occupies the end cell. On an
     * empty path it returns false with the unit still on its cell, though targetRow and targetCol
     * already hold the selection.
     */
    public final boolean tryStartMove()
    {
        if(checkValue16 != Guard.protect[16])
            return false;
        if(!isInMoveRange(GameMap.selRow, GameMap.selCol))
            return false;
        targetRow = GameMap.selRow;
        targetCol = GameMap.selCol;
        Pathfinder.findPath(posY, posX, targetRow, targetCol, WeaponData.path);
        if(!WeaponData.path.isEmpty())
        {
            GameMap.freeCell(posY, posX);
            pathLength = WeaponData.path.size();
            pathStep = 0;
            moveFrame = 0;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Only 0 counts as exhausted. A negative count, such as the -1 the status screens draw
     * specially for slot 0, reads as available.
     */
    public final boolean hasSkillUses()
    {
        if(checkValue17 != Guard.protect[17])
            return false;
        if(uses[skillSlot] == 0)
            return false;
        else
            return true;
    }

    public final int getPanelCursor()
    {
        if(checkValue15 != Guard.protect[15])
            return 0;
        else
            return panelCursor;
    }

    /**
     * Each quote picker draws its index with randomInt(0, length - 1).
     */
    public static String randomStartQuote()
    {
        if(checkValue14 != Guard.protect[14])
            return null;
        else
            return startQuotes[WarChessCanvas.randomInt(0, startQuotes.length - 1)];
    }

    public static String randomHitQuote()
    {
        if(checkValue15 != Guard.protect[15])
            return null;
        else
            return hitQuotes[WarChessCanvas.randomInt(0, hitQuotes.length - 1)];
    }

    public static String randomDodgeQuote()
    {
        if(checkValue16 != Guard.protect[16])
            return null;
        else
            return dodgeQuotes[WarChessCanvas.randomInt(0, dodgeQuotes.length - 1)];
    }

    /**
     * enemy.hp serves as the enemy's remaining hit points. Returns true when this hit removes
     * the enemy; the reward is paid before the enemy leaves the map.
     */
    public final boolean attackUnit(Enemy enemy)
    {
        if(checkValue15 != Guard.protect[15])
            return false;
        // Damage is applied unconditionally; hit or miss is decided by the separate rollHit call.
        // Example: enemy.hp 20 and calcDamage 30 leave -10, which counts as a kill.
        enemy.hp -= calcDamage(enemy);
        if(enemy.hp <= 0)
        {
            applyAttackResult(enemy);
            // The cell is freed while the enemy's position is still readable, and only then is the
            // enemy removed from the map's item list.
            GameMap.freeCell(enemy.posY, enemy.posX);
            GameMap.removeItem(enemy);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * (skillPower[skill] - enemy.defense) * enemy.damagePercent / 100, truncated. Example: 50
     * with defense 20 and damagePercent 100 gives 30; with damagePercent 50 it gives 15.
     */
    public final int calcDamage(Enemy enemy)
    {
        if(checkValue15 != Guard.protect[15])
            return 0;
        else
            return ((WeaponData.skillPower[skillTable[kind][skillSlot]] - enemy.defense) * enemy.damagePercent) / 100;
    }

    public final boolean rollHit(Enemy enemy)
    {
        if(checkValue15 != Guard.protect[15])
            return false;
        // calcHitChance is a percentage. Multiplied by 10, it is compared with a roll from
        // 0..1000. Example: chance 67 hits when the roll is at most 670. The result is kept in
        // hit.
        hit = WarChessCanvas.randomInt(0, 1000) <= calcHitChance(enemy) * 10;
        return hit;
    }

    /**
     * Example: accuracy 127, enemy.evasion 60 and damagePercent 100 give 67.
     */
    public final int calcHitChance(Enemy enemy)
    {
        if(checkValue14 != Guard.protect[14])
            return 0;
        else
            return ((accuracy - enemy.evasion) * enemy.damagePercent) / 100;
    }

    /**
     * attackUnit calls this once per kill, after the enemy's hp has dropped to 0 or below. It pays
     * experience first, then gold.
     */
    public final void applyAttackResult(Enemy enemy)
    {
        if(checkValue14 != Guard.protect[14])
        {
        } else
        {
            gainExp(enemy);
            addGold(enemy);
        }
        return;
    }

    /**
     * level stops rising at 50. Each step adds 3 accuracy and 5 evasion.
     */
    private void levelUp()
    {
        if(checkValue17 != Guard.protect[17])
        {
        } else if(level < 50)
        {
            level++;
            accuracy += 3;
            evasion += 5;
        }
        return;
    }

    private void gainExp(Enemy enemy)
    {
        if(checkValue15 != Guard.protect[15])
        {
        } else
        {
            // enemy.exp is scaled down 3 percent per level. Example: level 5 and enemy.exp
            // 40 give exp += 34.
            int gain = (enemy.exp * (100 - level * 3)) / 100;
            exp += gain;
            // expToNext counts down by this kill's gain. At 0 or below it refills to 200 and levelUp
            // runs once.
            expToNext -= gain;
            // Only one level comes per kill, because the counter refills to a flat 200 and drops
            // any overflow. Example: expToNext 10 and a gain of 250 give -240, then 200 and one
            // levelUp.
            if(expToNext <= 0)
            {
                expToNext = 200;
                levelUp();
            }
        }
        return;
    }

    private static void addGold(Enemy enemy)
    {
        if(checkValue17 != Guard.protect[17])
        {
        } else
        {
            // Gold goes straight into the shared WarChessCanvas.money total.
            WarChessCanvas.money += enemy.gold;
        }
        return;
    }

    /**
     * Heals 80, capped at the maximum, maxHp, and refills fuel to maxFuel.
     */
    public final void restoreHp()
    {
        if(checkValue14 != Guard.protect[14])    
	{
        } else {
            hp += 80;
            if(hp > maxHp)
                hp = maxHp;
            fuel = maxFuel;
        }
        return;
    }

    public final void resetSkillUses()
    {
        if(checkValue14 != Guard.protect[14])
        {
        } else
        {
            // uses is refilled from maxUses, so a weapon upgrade bought earlier takes effect from
            // this call on.
            System.arraycopy(maxUses, 0, uses, 0, uses.length);
        }
        return;
    }

    /**
     * The tests run in this order: 1 for skill id 6, 2 when the slot has no uses left (skill id 0
     * is exempt), 3 when the enemy's cell is outside the skill mask, otherwise 0. So skill 6
     * returns 1 even with zero uses or an enemy out of range.
     */
    public final int getAttackStatus(Enemy enemy)
    {
        if(checkValue14 != Guard.protect[14])
            return 0;
        if(isCurrentSkillUpgraded())
            return 1;
        if(uses[skillSlot] == 0 && !isCurrentSkillNone())
            return 2;
        if(!isCellInSkillRange(enemy.posY, enemy.posX))
            return 3;
        else
            return 0;
    }

    /**
     * Only skill ids other than 0 and 6 are counted down. There is no zero check here;
     * getAttackStatus reports that case as 2.
     */
    public final void consumeSkillUse()
    {
        if(checkValue17 != Guard.protect[17])
        {
        } else if(!isCurrentSkillUpgraded() && !isCurrentSkillNone())
            uses[skillSlot]--;
        return;
    }

    public final void setSkillIndex(int i)
    {
        if(checkValue14 != Guard.protect[14])
        {
        } else
        {
            // No range check is made. i must be 0..2, or later skillTable[kind][skillSlot] lookups
            // throw ArrayIndexOutOfBoundsException.
            skillSlot = i;
        }
        return;
    }

    /**
     * True only for kind 5, the last index of heroNames.
     */
    public final boolean isFinalUnit()
    {
        if(checkValue17 != Guard.protect[17])
            return false;
        if(kind == heroNames.length - 1)
            return true;
        else
            return false;
    }

    /**
     * The acted branch draws column kind of npc1.png, clipped to one tile. Otherwise the unit
     * plays its action animation while selected, or idles.
     */
    public final void renderWorld(Graphics g)
    {
        if(checkValue14 != Guard.protect[14])
        {
        } else
        {
            WarChessCanvas.clipScreen(g);
            if(acted)
            {
                if(npcImage == null)
                    npcImage = WarChessCanvas.loadImage("/npc1.png");
                // The sheet is drawn shifted left by kind tiles, so only column kind falls inside
                // the one-tile clip. Example: kind 2 with a tile width of 16 draws the sheet 32
                // pixels left of the unit's cell.
                g.setClip((posX * GameMap.tileWidth) - GameMap.cameraX + drawOffset, (posY * GameMap.tileHeight) - GameMap.cameraY + drawOffset, GameMap.tileWidth, GameMap.tileHeight);
                g.drawImage(npcImage, (posX * GameMap.tileWidth - kind * GameMap.tileWidth - GameMap.cameraX) + drawOffset, (posY * GameMap.tileHeight - GameMap.cameraY) + drawOffset, 0);
            } else
            if(isAtPosition(GameMap.selRow, GameMap.selCol))
                renderAction(g);
            else
            {
                renderIdle(g);
                // Resetting animPhase makes the next selection start the action animation from
                // state 1.
                if(animPhase != 0)
                    animPhase = 0;
            }
            WarChessCanvas.clipScreen(g);
        }
        return;
    }

    /**
     * Returns true on the frame its animation finishes. It also re-arms needsReset, so the next call
     * starts state afresh.
     */
    private boolean renderAnimation(Graphics g, int state)
    {
        if(checkValue17 != Guard.protect[17])
            return false;
        if(frames == null)
        {
            if(WeaponData.effectImage == null)
                WeaponData.effectImage = WarChessCanvas.loadImage("/tx.png");
            // frames is built once per unit: this kind's sprite sheet plus the static tx.png
            // effect image, which all units share.
            frames = (new Image[] {
                WarChessCanvas.loadImage((new StringBuffer()).append("/W").append(kind).append(".png").toString()), WeaponData.effectImage
            });
        }
        // start(state) runs only while needsReset is set. A different state passed mid-animation
        // therefore waits until the running animation finishes; deselecting during the action
        // animation lets it play out before the idle state starts.
        if(animPlayer.needsReset)
        {
            animPlayer.start(state);
            animPlayer.needsReset = false;
        }
        animPlayer.draw(g, frames, posX * GameMap.tileWidth - GameMap.cameraX + drawOffset, posY * GameMap.tileHeight - GameMap.cameraY + drawOffset, false);
        if(animPlayer.finished)
        {
            animPlayer.needsReset = true;
            return true;
        } else
        {
            return false;
        }
    }

    private void renderIdle(Graphics g)
    {
        if(checkValue14 != Guard.protect[14])
        {
        } else
        {
            renderAnimation(g, 0);
        }
        return;
    }

    private void renderAction(Graphics g)
    {
        if(checkValue17 != Guard.protect[17])
        {
        } else {
            // Phase 0 plays state 1 once. When it finishes, animPhase becomes 1, and state 3 then
            // restarts each time it finishes, for as long as the unit stays selected.
            switch(animPhase)
            {
            case 0:
                if(renderAnimation(g, 1))
                    animPhase++;
                break;

            case 1:
                renderAnimation(g, 3);
                break;
            }
        }
        return;
    }

    public final void renderInfoPanel(Graphics g)
    {
        if(checkValue15 != Guard.protect[15])
        {
        } else
        {
            if(WeaponData.infoImage == null)
                WeaponData.infoImage = WarChessCanvas.loadImage("/jianyi.png");
            // The panel sits on the bottom of the 208-pixel-high screen. Its top y is 208 minus
            // the image height, and each text position is an offset from that top.
            int i = 208 - WeaponData.infoImage.getHeight();
            g.drawImage(WeaponData.infoImage, 0, i, 0);
            renderNameTag(g, 3, i + 13);
            BattleView.drawSmallNumber(g, 48, i + 16, level);
            BattleView.drawSmallNumber(g, 86, i + 16, expToNext);
            drawStatPair(g, hp, maxHp, 122, i + 8);
            drawStatPairAlt(g, fuel, maxFuel, 122, i + 22);
        }
        return;
    }

    public final void renderNameTag(Graphics g, int i, int j)
    {
        if(checkValue14 != Guard.protect[14])    
	{
        } else {
            if(WeaponData.nameImage == null)
                WeaponData.nameImage = WarChessCanvas.loadImage("/name.png");
            // name.png stacks one 11-pixel row per kind. The sheet is drawn kind * 11 pixels
            // higher, so the clip shows only that row; kind 3 is drawn 33 pixels up.
            g.setClip(i, j, WeaponData.nameImage.getWidth(), 11);
            g.drawImage(WeaponData.nameImage, i, j - kind * 11, 0);
            WarChessCanvas.clipScreen(g);
        }
        return;
    }

    private static void drawStatPair(Graphics g, short first, short second, int x, int y)
    {
        if(checkValue14 != Guard.protect[14])
        {
        } else
        {
            // drawSmallNumber returns the x just past the first number. drawSmallNumLeft is drawn
            // at that x, and the second number starts 6 pixels further right.
            int nextX = BattleView.drawSmallNumber(g, x, y, first);
            BattleView.drawSmallNumLeft(g, nextX, y);
            BattleView.drawSmallNumber(g, nextX + 6, y, second);
        }
        return;
    }

    private static void drawStatPairAlt(Graphics g, short first, short second, int x, int y)
    {
        if(checkValue16 != Guard.protect[16])
        {
        } else
        {
            // Same layout as drawStatPair. renderInfoPanel uses it for the fuel line, 14 pixels
            // below the hp line.
            int nextX = BattleView.drawSmallNumber(g, x, y, first);
            BattleView.drawSmallNumLeft(g, nextX, y);
            BattleView.drawSmallNumber(g, nextX + 6, y, second);
        }
        return;
    }

    private static void drawBarPair(Graphics g, short first, short second, int x, int y)
    {
        if(checkValue17 != Guard.protect[17])    
	{
        } else
        {
            // The same three-part layout as drawStatPair, drawn with the drawSmallNum1 digit set
            // used on the status and battle screens.
            int nextX = BattleView.drawSmallNum1(g, x, y, first);
            BattleView.drawSmallNum1Left(g, nextX, y);
            BattleView.drawSmallNum1(g, nextX + 6, y, second);
        }
        return;
    }

    private static void drawBarPairAlt(Graphics g, short first, short second, int x, int y)
    {
        if(checkValue15 != Guard.protect[15])
        {
        } else
        {
            int nextX = BattleView.drawSmallNum1(g, x, y, first);
            BattleView.drawSmallNum1Left(g, nextX, y);
            BattleView.drawSmallNum1(g, nextX + 6, y, second);
        }
        return;
    }

    /**
     * Drops the images renderStatus loads, plus attackname.png and the digit set, so they reload
     * on the next draw.
     */
    public static void releaseStatusImages()
    {
        if(checkValue17 != Guard.protect[17])
        {
        } else
        {
            if(statusImage != null)
                statusImage = null;
            if(WeaponData.heroFaceImage != null)
                WeaponData.heroFaceImage = null;
            if(WeaponData.nameImage != null)
                WeaponData.nameImage = null;
            if(attackNameImage != null)
                attackNameImage = null;
            BattleView.releaseSmallNum1();
        }
        return;
    }

    public final void renderStatus(Graphics g)
    {
        if(checkValue17 != Guard.protect[17])
        {
        } else
        {
            if(statusImage == null)
                statusImage = WarChessCanvas.loadImage("/shuxing.png");
            g.drawImage(statusImage, 0, 0, 0);
            renderFace(g, 0, 0);
            WarChessCanvas.fontHeight();
            BattleView.drawSmallNum1(g, 27, 80, exp);
            BattleView.drawSmallNum1(g, 20, 108, expToNext);
            renderNameTag(g, 87, 27);
            BattleView.drawSmallNum1(g, 146, 35, level);
            drawBarPair(g, hp, maxHp, 112, 66);
            drawBarPairAlt(g, fuel, maxFuel, 112, 80);
            BattleView.drawSmallNum1(g, 103, 93, moveRange);
            BattleView.drawSmallNum1(g, 148, 94, defense);
            BattleView.drawSmallNum1(g, 96, 108, accuracy);
            BattleView.drawSmallNum1(g, 148, 108, evasion);
            // One row per skill slot, 18 pixels apart: names at y 158 + 18 * i and numbers at y
            // 160 + 18 * i.
            for(int i = 0; i < skillTable[kind].length; i++)
            {
                drawAttackName(g, skillTable[kind][i], 7, 158 + i * 18);
                BattleView.drawSmallNum1(g, 70, 160 + i * 18, WeaponData.skillPower[skillTable[kind][i]]);
                BattleView.drawSkillRange(g, 108, 160 + i * 18, skillTable[kind][i]);
                // Slot 0 with a use count of -1 gets drawSmallNum1Pair instead of a number. Any
                // other count, negative ones included, is drawn as a number.
                if(i == 0 && uses[i] == -1)
                    BattleView.drawSmallNum1Pair(g, 150, 160 + i * 18);
                else
                    BattleView.drawSmallNum1(g, 150, 160 + i * 18, uses[i]);
            }

        }
        return;
    }

    public final void renderMenu(Graphics g)
    {
        if(checkValue14 != Guard.protect[14])
        {
        } else
        {
            if(menuImage == null)
                menuImage = WarChessCanvas.loadImage("/smr.png");
            int i = 0;
            int j = 0;
            // i and j shift the menu left or up when it would cross the 176-pixel right edge or
            // the 208-pixel bottom edge. Example: a menu whose right edge falls at screen x 190
            // gets i = -14.
            int k = menuImage.getWidth();
            int l = menuImage.getHeight();
            // smr.png holds three rows of equal height, one per command.
            int rowHeight = l / 3;
            if((posX * GameMap.tileWidth + k) - GameMap.cameraX > 176)
                i = 176 - ((posX * GameMap.tileWidth + k) - GameMap.cameraX);
            if((posY * GameMap.tileHeight + l) - GameMap.cameraY > 208)
                j = 208 - ((posY * GameMap.tileHeight + l) - GameMap.cameraY);
            g.drawImage(menuImage, (posX * GameMap.tileWidth + i) - GameMap.cameraX, (posY * GameMap.tileHeight + j) - GameMap.cameraY, 0);
            // The selection rect lands on row menuCursor, 8 pixels below the menu's top. Labels
            // use the same row spacing and sit 9 pixels in from the left.
            drawSelectRect(g, (posX * GameMap.tileWidth + i) - GameMap.cameraX, ((posY * GameMap.tileHeight + j) - GameMap.cameraY + rowHeight * menuCursor) + 8);
            for(int item = 0; item < commandItems.length; item++)
                drawMenuItem(g, item, ((posX * GameMap.tileWidth + i) - GameMap.cameraX) + 9, ((posY * GameMap.tileHeight + j) - GameMap.cameraY + rowHeight * item) + 8);

        }
        return;
    }

    public static void releaseMenuImages()
    {
        if(checkValue16 != Guard.protect[16])
        {
        } else
        {
            if(menuImage != null)
                menuImage = null;
            if(menuItemImage != null)
                menuItemImage = null;
            if(selectRectImage != null)
                selectRectImage = null;
            if(menuItem3Image != null)
                menuItem3Image = null;
        }
        return;
    }

    private static void drawSelectRect(Graphics g, int i, int j)
    {
        if(checkValue14 != Guard.protect[14])
        {
        } else
        {
            if(selectRectImage == null)
                selectRectImage = WarChessCanvas.loadImage("/rect.png");
            g.drawImage(selectRectImage, i, j, 0);
        }
        return;
    }

    private static void drawMenuItem(Graphics g, int i, int j, int k)
    {
        if(checkValue14 != Guard.protect[14])
        {
        } else
        {
            if(menuItemImage == null)
                menuItemImage = WarChessCanvas.loadImage("/sm.png");
            g.setClip(j, k, menuItemImage.getWidth(), 11);
            g.drawImage(menuItemImage, j, k - i * 11, 0);
            WarChessCanvas.clipScreen(g);
        }
        return;
    }

    /**
     * Same placement and clamping as renderMenu, but the cursor is subMenuCursor and the labels
     * come from sm3.png.
     */
    public final void renderSubMenu(Graphics g)
    {
        if(checkValue15 != Guard.protect[15])
        {
        } else
        {
            if(menuImage == null)
                menuImage = WarChessCanvas.loadImage("/smr.png");
            g.setColor(0);
            int i = 0;
            int j = 0;
            int k = menuImage.getWidth();
            int l = menuImage.getHeight();
            int rowHeight = l / 3;
            if((posX * GameMap.tileWidth + k) - GameMap.cameraX > 176)
                i = 176 - ((posX * GameMap.tileWidth + k) - GameMap.cameraX);
            if((posY * GameMap.tileHeight + l) - GameMap.cameraY > 208)
                j = 208 - ((posY * GameMap.tileHeight + l) - GameMap.cameraY);
            g.drawImage(menuImage, (posX * GameMap.tileWidth + i) - GameMap.cameraX, (posY * GameMap.tileHeight + j) - GameMap.cameraY, 0);
            drawSelectRect(g, (posX * GameMap.tileWidth + i) - GameMap.cameraX, ((posY * GameMap.tileHeight + j) - GameMap.cameraY + rowHeight * subMenuCursor) + 8);
            for(int item = 0; item < subMenuItems.length; item++)
                drawSubMenuItem(g, item, ((posX * GameMap.tileWidth + i) - GameMap.cameraX) + 9, ((posY * GameMap.tileHeight + j) - GameMap.cameraY + rowHeight * item) + 8);

        }
        return;
    }

    private static void drawSubMenuItem(Graphics g, int i, int j, int k)
    {
        if(checkValue16 != Guard.protect[16])    
	{
        } else {
            if(menuItem3Image == null)
                menuItem3Image = WarChessCanvas.loadImage("/sm3.png");
            g.setClip(j, k, menuItem3Image.getWidth(), 11);
            g.drawImage(menuItem3Image, j, k - i * 11, 0);
            WarChessCanvas.clipScreen(g);
        }
        return;
    }

    /**
     * attackrect.png marks the selected skill row on the attack panel.
     */
    private static void drawAttackCursor(Graphics g, int i, int j)
    {
        if(checkValue14 != Guard.protect[14])
        {
        } else
        {
            if(attackRectImage == null)
                attackRectImage = WarChessCanvas.loadImage("/attackrect.png");
            g.drawImage(attackRectImage, i, j, 0);
        }
        return;
    }

    public final void renderAttackPanel(Graphics g)
    {
        if(checkValue14 != Guard.protect[14])
        {
        } else
        {
            if(attackPanelImage == null)
                attackPanelImage = WarChessCanvas.loadImage("/attackui.png");
            int i = attackPanelImage.getHeight();
            // Centres the panel vertically. Shift binds looser than minus, so this is (208 -
            // height) >> 1.
            int j = 208 - i >> 1;
            // Rows are (height - 27) / 3 apart, and the first starts at panel top + 30. Example: a
            // height of 99 gives a spacing of 24.
            int k = (i - 27) / 3;
            g.drawImage(attackPanelImage, 0, j, 0);
            drawAttackCursor(g, 0, j + k * skillSlot + 30);
            for(int l = 0; l < skillTable[kind].length; l++)
            {
                drawAttackName(g, skillTable[kind][l], 5, j + k * l + 30);
                BattleView.drawSmallNum1(g, 70, j + k * l + 30, WeaponData.skillPower[skillTable[kind][l]]);
                BattleView.drawSkillRange(g, 105, j + k * l + 30, skillTable[kind][l]);
                if(l == 0 && uses[l] == -1)
                    BattleView.drawSmallNum1Pair(g, 150, j + k * l + 30);
                else
                    BattleView.drawSmallNum1(g, 150, j + k * l + 30, uses[l]);
            }

        }
        return;
    }

    public static void releaseAttackImages()
    {
        if(checkValue15 != Guard.protect[15])
        {
        } else
        {
            // These three fields are nulled without a null test, which is harmless because
            // assigning null to a null field changes nothing.
            attackPanelImage = null;
            attackNameImage = null;
            attackRectImage = null;
            BattleView.releaseSmallNum1();
        }
        return;
    }

    private static void drawAttackName(Graphics g, int i, int j, int k)
    {
        if(checkValue16 != Guard.protect[16])
        {
        } else
        {
            if(attackNameImage == null)
                attackNameImage = WarChessCanvas.loadImage("/attackname.png");
            // attackname.png has one 11-pixel row per skill id. The sheet is drawn i * 11 pixels
            // higher, so skill 4 is drawn 44 pixels up.
            g.setClip(j, k, attackNameImage.getWidth(), 11);
            g.drawImage(attackNameImage, j, k - i * 11, 0);
            WarChessCanvas.clipScreen(g);
        }
        return;
    }

    public final void renderMoveRange(Graphics g)
    {
        if(checkValue17 != Guard.protect[17])
        {
        } else
        {
            if(moveRangeImage == null)
                moveRangeImage = WarChessCanvas.loadImage("/mfw.png");
            int screenX = 0;
            short rangeMask[][] = getMoveRangeTable(moveRange);
            // j is the mask's half size: a 9-row mask gives 4, so the mask's top-left cell is 4
            // rows and 4 columns before the unit.
            int j = rangeMask.length - 1 >> 1;
            int k = posX - j;
            int l = posY - j;
            for(int row = 0; row < rangeMask.length; row++)
            {
                for(int col = 0; col < rangeMask[0].length; col++)
                {
                    if(rangeMask[row][col] == 0)
                        continue;
                    screenX = (k + col) * GameMap.tileWidth - GameMap.cameraX;
                    int screenY = (l + row) * GameMap.tileHeight - GameMap.cameraY;
                    // The screen test runs first and short-circuits the collisionMap lookup. Only
                    // cells whose collisionMap entry is -1 get the mfw.png marker.
                    if(screenX < 0 || screenY < 0 || screenX >= 176 || screenY >= 208 || GameMap.collisionMap[l + row][k + col] != -1)
                        continue;
                    g.drawImage(moveRangeImage, screenX, screenY, 0);
                }

            }

        }
        return;
    }

    public static void releaseMoveImage()
    {
        if(checkValue17 != Guard.protect[17])
        {
        } else
        {
            if(moveRangeImage != null)
                moveRangeImage = null;
        }
        return;
    }

    public final boolean isAtPosition(int i, int j)
    {
        if(checkValue17 != Guard.protect[17])
            return false;
        if(i == posY && j == posX)
            return true;
        else
            return false;
    }

    // True when the cell (i, j) is a visible cell of the movement range mask.
    private boolean isInMoveRange(int i, int j)
    {
        if(checkValue15 != Guard.protect[15])
            return false;
        int screenX = 0;
        int screenY = 0;
        short rangeMask[][] = getMoveRangeTable(moveRange);
        int half = rangeMask.length - 1 >> 1;
        int startCol = posX - half;
        int startRow = posY - half;
        for(int row = 0; row < rangeMask.length; row++)
        {
            for(int col = 0; col < rangeMask[0].length; col++)
                if(rangeMask[row][col] != 0)
                {
                    // The match is made in screen coordinates, so a cell scrolled off screen never
                    // counts as in range. Unlike renderMoveRange, this test does not read
                    // collisionMap.
                    screenX = (startCol + col) * GameMap.tileWidth - GameMap.cameraX;
                    screenY = (startRow + row) * GameMap.tileHeight - GameMap.cameraY;
                    if(screenX >= 0 && screenY >= 0 && screenX < 176 && screenY < 208 && screenX == (j * GameMap.tileWidth - GameMap.cameraX) && screenY == (i * GameMap.tileHeight - GameMap.cameraY))
                        return true;
                }

        }

        return false;
    }

    public final boolean isInAttackRange()
    {
        if(checkValue15 != Guard.protect[15])
            return false;
        // Matches GameMap's selected cell against the current skill's mask. It also requires uses
        // != 0, so a negative count passes, and it makes no screen-bounds test.
        short rangeMask[][] = getSkillRangeTable(skillTable[kind][skillSlot]);
        int i = rangeMask.length - 1 >> 1;
        int j = posX - i;
        int k = posY - i;
        for(int row = 0; row < rangeMask.length; row++)
        {
            for(int col = 0; col < rangeMask[0].length; col++)
                if(rangeMask[row][col] != 0 && GameMap.selRow == k + row && GameMap.selCol == j + col && uses[skillSlot] != 0)
                    return true;

        }

        return false;
    }

    private boolean isCellInSkillRange(int i, int j)
    {
        if(checkValue17 != Guard.protect[17])
            return false;
        // The same mask test as isInAttackRange, but for any given cell and without the use-count
        // test. getAttackStatus passes the enemy's cell here.
        short rangeMask[][] = getSkillRangeTable(skillTable[kind][skillSlot]);
        int half = rangeMask.length - 1 >> 1;
        int startCol = posX - half;
        int startRow = posY - half;
        for(int row = 0; row < rangeMask.length; row++)
        {
            for(int col = 0; col < rangeMask[0].length; col++)
                if(rangeMask[row][col] != 0 && i == startRow + row && j == startCol + col)
                    return true;

        }

        return false;
    }

    public final void renderSkillRange(Graphics g)
    {
        if(checkValue16 != Guard.protect[16])    
	{
        } else {
            int i = 0;
            int j = 0;
            short rangeMask[][] = getSkillRangeTable(skillTable[kind][skillSlot]);
            int k = rangeMask.length - 1 >> 1;
            int l = posX - k;
            int startRow = posY - k;
            g.setColor(0xffff);
            for(int row = 0; row < rangeMask.length; row++)
            {
                for(int col = 0; col < rangeMask[0].length; col++)
                {
                    if(rangeMask[row][col] == 0)
                        continue;
                    i = (l + col) * GameMap.tileWidth - GameMap.cameraX;
                    j = (startRow + row) * GameMap.tileHeight - GameMap.cameraY;
                    if(i < 0 || j < 0 || i >= 176 || j >= 208)
                        continue;
                    // Skill id 6 draws its cells with upfw.png and every other id with afw.png.
                    // Each image is loaded the first time it is needed.
                    if(getCurrentSkill() != 6)
                    {
                        if(attackRangeImage == null)
                            attackRangeImage = WarChessCanvas.loadImage("/afw.png");
                        g.drawImage(attackRangeImage, i, j, 0);
                    } else
                    {
                        if(upAttackRangeImage == null)
                            upAttackRangeImage = WarChessCanvas.loadImage("/upfw.png");
                        g.drawImage(upAttackRangeImage, i, j, 0);
                    }
                }

            }

        }
        return;
    }

    public static void releaseRangeImages()
    {
        if(checkValue16 != Guard.protect[16])
        {
        } else
        {
            if(attackRangeImage != null)
                attackRangeImage = null;
            if(upAttackRangeImage != null)
                upAttackRangeImage = null;
        }
        return;
    }

    public static void releaseAllImages()
    {
        if(checkValue15 != Guard.protect[15])
        {
        } else
        {
            if(fightImage != null)
                fightImage = null;
            if(toggleImage != null)
                toggleImage = null;
            if(selectRectImage != null)
                selectRectImage = null;
            if(arrowImage != null)
                arrowImage = null;
            if(WeaponData.enemyFaceImage != null)
                WeaponData.enemyFaceImage = null;
            if(WeaponData.heroFaceImage != null)
                WeaponData.heroFaceImage = null;
            if(mapImage != null)
                mapImage = null;
            // Besides the battle-screen images, this also drops mapImage and the two face images,
            // and tells BattleView to release its own images.
            BattleView.releaseGongfan();
            BattleView.releaseSmallNum1();
        }
        return;
    }

    public final void renderBattle(Graphics g, Enemy enemy)
    {
        if(checkValue16 != Guard.protect[16])
        {
        } else
        {
            if(fightImage == null)
                fightImage = WarChessCanvas.loadImage("/fight.png");
            if(toggleImage == null)
                toggleImage = WarChessCanvas.loadImage("/openclose.png");
            if(selectRectImage == null)
                selectRectImage = WarChessCanvas.loadImage("/rect.png");
            if(arrowImage == null)
                arrowImage = WarChessCanvas.loadImage("/jiantou.png");
            g.drawImage(fightImage, 0, 0, 0);
            // Anchor 3 is HCENTER|VCENTER, so the arrow is centred on (88, 47).
            g.drawImage(arrowImage, 88, 47, 3);
            g.setColor(0xffffff);
            // Hero face on the left and enemy face on the right. Below them the hp bars and the
            // two hit chances: this unit's chance against the enemy at x 31, the enemy's chance
            // against this unit at x 122.
            renderFace(g, 16, 27);
            enemy.drawFace(g, 102, 27);
            drawBarPair(g, hp, maxHp, 36, 108);
            drawBarPair(g, enemy.hp, enemy.maxHp, 122, 108);
            BattleView.drawGongfanIcon(g, 36, 140, true);
            BattleView.drawGongfanIcon(g, 130, 140, false);
            BattleView.drawSmallNum1(g, 31, 182, calcHitChance(enemy));
            BattleView.drawSmallNum1(g, 122, 182, enemy.calcHitChance(this));
            g.drawImage(toggleImage, 76, 145, 0);
            // Anchor 17 is HCENTER|TOP. panelCursor (0 or 1) picks one of two rows 17 pixels apart.
            g.drawImage(selectRectImage, 88, 162 + panelCursor * 17, 17);
        }
        return;
    }

    public final void renderFace(Graphics g, int i, int j)
    {
        if(checkValue14 != Guard.protect[14])
        {
        } else
        {
            if(WeaponData.heroFaceImage == null)
                WeaponData.heroFaceImage = WarChessCanvas.loadImage("/heroFace.png");
            // heroFace.png is a row of 60-pixel-wide faces, one per kind. The sheet is shifted
            // left by kind * 60, and the 60x45 clip shows the top part of that face.
            g.setClip(i, j, 60, 45);
            g.drawImage(WeaponData.heroFaceImage, i - kind * 60, j, 0);
            WarChessCanvas.clipScreen(g);
        }
        return;
    }

    public final void renderFaceLarge(Graphics g, int i, int j)
    {
        if(checkValue14 != Guard.protect[14])
        {
        } else
        {
            if(WeaponData.heroFaceImage == null)
                WeaponData.heroFaceImage = WarChessCanvas.loadImage("/heroFace.png");
            // Same sheet and offset as renderFace, but the clip is 60x60 and shows a taller part
            // of the face.
            g.setClip(i, j, 60, 60);
            g.drawImage(WeaponData.heroFaceImage, i - kind * 60, j, 0);
            WarChessCanvas.clipScreen(g);
        }
        return;
    }

    public static void releaseFaceImages()
    {
        if(checkValue16 != Guard.protect[16])    
	{
        } else {
            WeaponData.heroFaceImage = null;
            WeaponData.nameImage = null;
        }
        return;
    }

    /**
     * At most three HP upgrades are allowed. The price is hpPrice[kind][upgrades done].
     */
    public final boolean canUpgradeHp(short gold)
    {
        if(checkValue16 != Guard.protect[16])
            return false;
        // The count test must come first. When three are bought it short-circuits, so the price
        // lookup never indexes past the three-entry row.
        if(upgradeCount[0] >= 3 || gold < hpPrice[kind][upgradeCount[0]])
            return false;
        else
            return true;
    }

    /**
     * Raises only the maximum, maxHp; the current value, hp, is left alone. Example for kind
     * 1: prices 30, 40 and 50 for +10 each. upgradeCount is not checked here, so callers must pass
     * canUpgradeHp first; a fourth call would index past the three-entry tables.
     */
    private void upgradeHp()
    {
        if(checkValue15 != Guard.protect[15])
        {
        } else
        {
            maxHp += hpGrowth[kind][upgradeCount[0]];
            WarChessCanvas.spendMoney(hpPrice[kind][upgradeCount[0]]);
            upgradeCount[0]++;
        }
        return;
    }

    /**
     * Returns 0 once all three HP upgrades are bought; otherwise the price of the next one.
     */
    private short getHpUpgradeCost()
    {
        if(checkValue16 != Guard.protect[16])
            return 0;
        if(upgradeCount[0] >= 3)
            return 0;
        else
            return hpPrice[kind][upgradeCount[0]];
    }

    public final boolean canUpgradeFuel(short gold)
    {
        if(checkValue17 != Guard.protect[17])
            return false;
        if(upgradeCount[1] >= 3 || gold < fuelPrice[kind][upgradeCount[1]])
            return false;
        else
            return true;
    }

    /**
     * Raises maxFuel, the value fuel refills to, by 3, 3 and 5 for 10, 20 and 30 gold. Like
     * upgradeHp, it needs canUpgradeFuel checked first.
     */
    private void upgradeFuel()
    {
        if(checkValue17 != Guard.protect[17])
        {
        } else
        {
            maxFuel += fuelGrowth[kind][upgradeCount[1]];
            WarChessCanvas.spendMoney(fuelPrice[kind][upgradeCount[1]]);
            upgradeCount[1]++;
        }
        return;
    }

    private short getFuelUpgradeCost()
    {
        if(checkValue15 != Guard.protect[15])
            return 0;
        if(upgradeCount[1] >= 3)
            return 0;
        else
            return fuelPrice[kind][upgradeCount[1]];
    }

    public final boolean canUpgradeWeapons(short gold)
    {
        if(checkValue15 != Guard.protect[15])
            return false;
        if(upgradeCount[2] >= 3 || gold < weaponPrice[upgradeCount[2]])
            return false;
        else
            return true;
    }

    /**
     * skillPower is a static WeaponData table, so the raise applies to every kind using these
     * skill ids. The new use counts go into maxUses and reach uses on the next resetSkillUses.
     * Needs canUpgradeWeapons checked first.
     */
    private void upgradeWeapons()
    {
        if(checkValue14 != Guard.protect[14])    
	{
        } else {
            // A skill id listed twice in the row, as in kind 3's, is raised once.
            for(int i = 0; i < 3; i++)
                if(i == 0 || skillTable[kind][i] != skillTable[kind][i - 1])
                    WeaponData.skillPower[skillTable[kind][i]] += weaponGrowth[0][upgradeCount[2]];

            // maxUses is rebuilt from the base skillUses plus this step's bonus, not added to its
            // previous value. With the flat bonus of 3, a slot with base 5 ends at 8 after any
            // number of upgrades.
            for(int j = 0; j < 3; j++)
            {
                maxUses[j] = WeaponData.skillUses[skillTable[kind][j]];
                maxUses[j] += weaponGrowth[1][upgradeCount[2]];
            }

            WarChessCanvas.spendMoney(weaponPrice[upgradeCount[2]]);
            // Incremented last, because every growth and price lookup above indexes by the number
            // of upgrades already bought.
            upgradeCount[2]++;
        }
        return;
    }

    private short getWeaponUpgradeCost()
    {
        if(checkValue14 != Guard.protect[14])
            return 0;
        if(upgradeCount[2] >= 3)
            return 0;
        else
            return weaponPrice[upgradeCount[2]];
    }

    /**
     * 0 is HP, 1 fuel, 2 weapons; any other value does nothing.
     */
    public final void upgrade(int i)
    {
        if(checkValue15 != Guard.protect[15])    
	{
        } else {
            switch(i)
            {
            case 0:
                upgradeHp();
                break;

            case 1:
                upgradeFuel();
                break;

            case 2:
                upgradeWeapons();
                break;
            }
        }
        return;
    }

    /**
     * Uses the same index mapping as upgrade. It returns 0 both for a track with all three bought
     * and for any index other than 0..2.
     */
    public final short getUpgradeCost(int i)
    {
        if(checkValue16 != Guard.protect[16])
            return 0;
        switch(i)
        {
        case 0:
            return getHpUpgradeCost();

        case 1:
            return getFuelUpgradeCost();

        case 2:
            return getWeaponUpgradeCost();
        }
        return 0;
    }

    /**
     * Sets checkValue14..17, which every guard compares with Guard.protect.
     */
    static 
    {
        checkValue14 = 7790;
        checkValue15 = 55433;
        checkValue16 = 29399;
        checkValue17 = 50092;
        // Example: kind 0 starts with accuracy 127, evasion 58, 490 hp, 20 fuel, moveRange 5,
        // level 5, exp 0, expToNext 200 and defense 25.
        unitStats = (new short[][] {
            new short[] {
                127, 58, 490, 20, 5, 3, 5, 0, 200, 25
            }, new short[] {
                131, 61, 450, 17, 4, 3, 5, 0, 200, 20
            }, new short[] {
                130, 59, 430, 17, 4, 3, 5, 0, 200, 20
            }, new short[] {
                134, 62, 480, 20, 5, 3, 5, 0, 200, 25
            }, new short[] {
                134, 65, 360, 20, 4, 3, 5, 0, 200, 30
            }, new short[] {
                125, 67, 620, 100, 3, 4, 5, 0, 200, 30
            }
        });
        // After all three upgrades maxHp rises by 45 for kinds 0, 3 and 4, by 30 for kinds 1 and
        // 2, and by 60 for kind 5.
        hpGrowth = (new short[][] {
            new short[] {
                15, 15, 15
            }, new short[] {
                10, 10, 10
            }, new short[] {
                10, 10, 10
            }, new short[] {
                15, 15, 15
            }, new short[] {
                15, 15, 15
            }, new short[] {
                20, 20, 20
            }
        });
        // The full HP track costs 45 for kinds 0 and 2, 120 for kinds 1 and 3, 60 for kind 4 and
        // 115 for kind 5.
        hpPrice = (new short[][] {
            new short[] {
                15, 15, 15
            }, new short[] {
                30, 40, 50
            }, new short[] {
                15, 15, 15
            }, new short[] {
                30, 40, 50
            }, new short[] {
                20, 20, 20
            }, new short[] {
                40, 15, 60
            }
        });
        // All kinds share the same growth: three fuel upgrades add 3 + 3 + 5 = 11 to maxFuel.
        fuelGrowth = (new short[][] {
            new short[] {
                3, 3, 5
            }, new short[] {
                3, 3, 5
            }, new short[] {
                3, 3, 5
            }, new short[] {
                3, 3, 5
            }, new short[] {
                3, 3, 5
            }, new short[] {
                3, 3, 5
            }
        });
        // The fuel track costs 10 + 20 + 30 = 60 gold for every kind.
        fuelPrice = (new short[][] {
            new short[] {
                10, 20, 30
            }, new short[] {
                10, 20, 30
            }, new short[] {
                10, 20, 30
            }, new short[] {
                10, 20, 30
            }, new short[] {
                10, 20, 30
            }, new short[] {
                10, 20, 30
            }
        });
        // Power bonuses add up, since skillPower grows with +=: after all three upgrades each
        // skill id has gained 10 + 15 + 20 = 45. The uses bonus is a flat 3 each time.
        weaponGrowth = (new short[][] {
            new short[] {
                10, 15, 20
            }, new short[] {
                3, 3, 3
            }
        });
        // The full weapon track costs 20 + 40 + 80 = 140 gold, the same for every kind.
        weaponPrice = (new short[] {
            20, 40, 80
        });
    }
}
