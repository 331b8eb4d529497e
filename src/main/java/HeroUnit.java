/*
 * Defines a player hero for a grid battle: per-type stat tables, walking along a found path,
 * choosing and resolving attacks, experience and levels, point-bought upgrades, and all of its
 * map, menu and status drawing. The constructor copies one row of baseStats into inherited fields.
 * tryStartAttack plans a route into pathNodes, and stepAttack then walks it frame by frame,
 * spending mp. Each method first compares one static checkKey value with the IntegrityCheck.keys
 * entry of the same number, and returns 0, false, null or nothing on a mismatch. Images are
 * static, loaded lazily on first draw and set back to null by the release methods.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stats, position, mp, ammo, animation and path fields used throughout are inherited from
 * BattleBase.
 */
public final class HeroUnit extends BattleBase {
    /**
     * Indexed by hero type 0-5. The constructor reads column 0 as attack, 1 as agility, 2 as hp, 3
     * as mp, 4 as rangeType (the shape id passed to moveShape), 6 as level, 7 as exp, 8 as
     * expToNext and 9 as armor. No field is set from column 5 here.
     */
    private static final short[][] baseStats = {
            {127, 58, 490, 20, 5, 3, 5, 0, 200, 25},
            {131, 61, 450, 17, 4, 3, 5, 0, 200, 20},
            {130, 59, 430, 17, 4, 3, 5, 0, 200, 20},
            {134, 62, 480, 20, 5, 3, 5, 0, 200, 25},
            {134, 65, 360, 20, 4, 3, 5, 0, 200, 30},
            {125, 67, 620, 100, 3, 4, 5, 0, 200, 30}
    };// 角色基础属性

    /**
     * One row per hero type and one entry per hp upgrade level 0-2. upgradeHp adds the entry for
     * the current level to maxHp, so type 0 ends three upgrades 45 above its base 490.
     */
    private static final short[][] hpGrowth = {{15, 15, 15}, {10, 10, 10}, {10, 10, 10}, {15, 15, 15}, {15, 15, 15}, {20, 20, 20}};// 生命值等级成长
    /**
     * These are the point costs of each hp upgrade. canUpgradeHp compares against the entry at
     * upgradeLevels[0], and upgradeHp spends it; for example, type 5 costs 40, then 15, then 60.
     */
    private static final short[][] hpThresholds = {{15, 15, 15}, {30, 40, 50}, {15, 15, 15}, {30, 40, 50}, {20, 20, 20}, {40, 15, 60}};// 生命值等级升级阈值
    /**
     * Added to maxMp by upgradeMove and indexed [hero type][upgradeLevels[1]]; every type gains 3,
     * 3, then 5, for 11 in total.
     */
    private static final short[][] atkGrowth = {{3, 3, 5}, {3, 3, 5}, {3, 3, 5}, {3, 3, 5}, {3, 3, 5}, {3, 3, 5}};// 移动点数等级成长
    /**
     * Point costs of the three mp upgrades, read by canUpgradeMove, upgradeMove and
     * moveUpgradeCost.
     */
    private static final short[][] atkThresholds = {{10, 20, 30}, {10, 20, 30}, {10, 20, 30}, {10, 20, 30}, {10, 20, 30}, {10, 20, 30}};// 移动点数等级升级阈值
    /**
     * Row 0 is added to attackPower for each of the hero's attack ids, and row 1 is added on top
     * of the table ammo count. Both are indexed by upgradeLevels[2] in upgradeSkill.
     */
    private static final short[][] defGrowth = {{10, 15, 20}, {3, 3, 3}};// 招式威力与次数成长
    /**
     * Point costs of skill upgrades, shared by every hero type and indexed by upgradeLevels[2].
     */
    private static final short[] skillThresholds = {20, 40, 80};// 技能等级升级阈值
    /**
     * Only its length is used in this class, to find the last hero type (5) in stepAttack and
     * isFinalHero.
     */
    public static final String[] nationNames = {"梅尔", "丽贝卡", "科尼莎", "阿苏尔", "卡西", "西利亚"};
    /**
     * Three attack ids per hero type, one per slot; selectedTarget is the slot index into this
     * row. The id indexes attackPower, attackAmmoTable and attackShape, and ids 0 and 6 get
     * special handling in isIdleAttack, isUltimate and consumeAmmo.
     */
    public static final short[][] attackTable = {
            {0, 1, 2},
            {3, 2, 4},
            {2, 4, 5},
            {0, 0, 1},
            {6, 1, 2},
            {6, 2, 4}
    };// 角色初始招式表
    public static final String[] battleTaunts = {"可恶的家伙！", "你是逃不掉的。",
            "开始攻击。", "碍事的家伙。", "狩猎开始了！", "来吧！",
            "这就是报应。"};// 挑衅语
    public static final String[] attackQuotes = {"等着瞧。", "啊~我被击中了。",
            "呃，好强。", "怎么会这样！", "怎么会被击中！？", "给我记住。", "呃…啊…",
            "太大意了。"};//攻击台词
    public static final String[] dodgeQuotes = {"唉~真差劲。", "就这水平？",
            "这样的进攻？", "还没结束。", "成功躲避。"};//躲避台词
    public static Image cachedImage;// 缓存图像
    public static Image npcImage;// NPC图像
    /**
     * Movement points spent by the current walk in stepAttack; undoMove gives exactly this many
     * back.
     */
    public short stepCount;// 移动步数
    /**
     * Row then column, saved on the first tick of a walk and restored by undoMove.
     */
    public int[] savedPos = new int[2];// 角色移动前位置

    public boolean visible;
    /**
     * Set the first time hero type 5 takes a walk step; nothing in this class clears it.
     */
    public boolean reachedLast;// 是否到达最后一个角色标志

    /**
     * Upgrade counts for hp, mp and skill in slots 0, 1 and 2. Each runs from 0 to 3 and indexes
     * the matching growth and threshold rows.
     */
    public short[] upgradeLevels;// 各项升级等级
    public static Image upFireImage;// 上攻击图片
    public static Image statusImage;// 状态栏图片

    /**
     * Highlighted row of menuItems, kept between 0 and menuItems.length - 1 by moveMenuUp and
     * moveMenuDown.
     */
    public int menuIndex = 0;// 技能选择索引
    public String[] menuItems = {"移动", "攻击", "能力"};// 技能选择菜单数据
    public static Image skillMenuImage;// 技能菜单图片
    public static Image smallMarkerImage;
    public static Image rectImage;

    /**
     * Highlighted row of subMenuItems; undoMove sets it back to 0.
     */
    public int subMenuIndex = 0;// 子菜单选项索引
    public String[] subMenuItems = {"攻击", "待机", "取消"};// 子菜单技能选择菜单数据
    public static Image subMarkerImage;// 子菜单标记图片
    public static Image attackRectImage;// 选中攻击矩形图片
    public static Image attackUiImage;// 攻击招式图片
    public static Image attackNameImage;// 攻击招式名称图片

    public static Image moveRangeImage;// 移动范围图片
    public static Image attackRangeImage;// 攻击范围图片
    public static Image fightImage;// 战斗背景图片
    public static Image openCloseImage;// 开闭选项图片
    public static Image arrowImage;// 攻击方向图片

    /**
     * Each is compared at the top of a method with the IntegrityCheck.keys entry of the same
     * number; a mismatch makes that method return early.
     */
    public static int checkKey14 = 17776;
    public static int checkKey15 = 9679;
    public static int checkKey16 = 53483;
    public static int checkKey17 = 62728;


    /**
     * Builds a hero of the given type (0-5, the row used in baseStats and the other per-type
     * tables) at a map cell. stats is allocated only while still null and is then filled from the
     * type's row. baseAmmo is filled slot by slot from attackAmmoTable for the type's three attack
     * ids and copied into ammo, so ammo starts full. The animation data file is chosen by type;
     * for example, type 2 loads /W2.anim.
     */
    public HeroUnit(byte type, int row, int col) {
        if (stats == null) {
            stats = new short[baseStats[0].length];
        }
        System.arraycopy(baseStats[type], 0, stats, 0, stats.length);
        heroType = type;
        this.row = row;
        this.col = col;
        attack = stats[0];
        agility = stats[1];
        hp = maxHp = stats[2];
        mp = maxMp = stats[3];// 移动点数
        level = stats[6];
        exp = stats[7];
        expToNext = stats[8];
        armor = stats[9];
        upgradeLevels = new short[3];
        rangeType = stats[4];
        // damageRate is a percentage applied when this unit is the target. calcDamage and
        // calcHitPower on the attacker multiply by it and divide by 100, so 100 leaves values
        // unchanged.
        damageRate = 100;
        for (int i = 0; i < ammo.length; i++) {
            baseAmmo[i] = attackAmmoTable[attackTable[heroType][i]];
        }
        System.arraycopy(baseAmmo, 0, ammo, 0, ammo.length);
        animData = ResourceLoader.loadBytes("/W" + heroType + ".anim");
        animPlayer = new AnimPlayer(animData);
        if (pathNodes == null) {
            pathNodes = new Vector<>();
        }
    }

    /**
     * Returns the attack id in the selected slot; for example, type 1 with slot 2 gives 4.
     */
    public short getCurrentAttack() {
        if (checkKey16 != IntegrityCheck.keys[16]) {
            return 0;
        }
        return attackTable[heroType][selectedTarget];
    }

    /**
     * Attack id 0 is exempt from the ammo check in validateAttack and from consumeAmmo.
     */
    public boolean isIdleAttack() {
        if (checkKey15 != IntegrityCheck.keys[15]) {
            return false;
        }
        return attackTable[heroType][selectedTarget] == 0;
    }

    /**
     * Attack id 6 passes validateAttack with no ammo or range check, uses no ammo and is drawn
     * with upfw.png in drawAttackRange.
     */
    public boolean isUltimate() {
        if (checkKey15 != IntegrityCheck.keys[15]) {
            return false;
        }
        return attackTable[heroType][selectedTarget] == 6;
    }

    public void setPosition(int row, int col) {
        if (checkKey15 != IntegrityCheck.keys[15]) {
            return;
        }
        this.col = col;
        this.row = row;
    }

    /**
     * Maps a rangeType to its square move-range grid. Types outside 3 to 7 give null, and the
     * callers index the result directly, so rangeType must stay within 3-7 (the baseStats rows use
     * 3, 4 and 5).
     */
    private static short[][] moveShape(short type) {
        if (checkKey16 != IntegrityCheck.keys[16]) {
            return null;
        }
        switch (type) {
            case 3:
                return moveShape3;
            case 4:
                return moveShape4;
            case 5:
                return moveShape5;
            case 6:
                return moveShape6;
            case 7:
                return moveShape7;
        }
        return null;
    }

    /**
     * Returns the square grid of cells an attack id 0-6 reaches. Any other id gives null, and the
     * callers read its length without a null check.
     */
    private static short[][] attackShape(short attackId) {
        if (checkKey14 != IntegrityCheck.keys[14]) {
            return null;
        }
        switch (attackId) {
            case 0:
                return attackShape0;
            case 1:
                return attackShape1;
            case 2:
                return attackShape2;
            case 3:
                return attackShape3;
            case 4:
                return attackShape4;
            case 5:
                return attackShape5;
            case 6:
                return attackShape6;
        }
        return null;
    }

    /**
     * Reverses a finished walk: it refunds the stepCount points, moves the occupancy mark from the
     * current cell back to savedPos and resets the sub-menu to its first row. It relies on
     * stepAttack having recorded savedPos and stepCount for this walk.
     */
    public void undoMove() {
        if (checkKey16 != IntegrityCheck.keys[16]) {
            return;
        }
        mp += stepCount;
        GameMap.clearTile(row, col);
        row = savedPos[0];
        col = savedPos[1];
        GameMap.occupyTile(row, col);
        subMenuIndex = 0;
    }

    /**
     * Advances the walk planned by tryStartAttack by at most one path node per call, returning 1
     * when the walk ends and 0 otherwise. stepTicks resets only at the end, so calls 1-4 only wait
     * and each call from the fifth moves one node. The first node is free; each later node costs
     * one mp and adds to stepCount. For example, a 4-node path with mp 5 ends on the fourth node
     * with mp 2 and stepCount 3; with mp 2 it stops on the third node.
     */
    public int stepAttack() {
        if (checkKey15 != IntegrityCheck.keys[15]) {
            return 0;
        }
        if (!moving) moving = true;
        stepTicks++;
        // First tick of a walk: remember where it started so undoMove can return here.
        if (stepTicks == 1) {
            stepCount = 0;
            savedPos[0] = row;
            savedPos[1] = col;
        }
        if (stepTicks >= 5) {
            PathNode node = pathNodes.elementAt(pathIndex);
            col = node.col;
            row = node.row;
            pathIndex++;
            if (heroType == nationNames.length - 1 && !reachedLast) {
                reachedLast = true;
            }
            if (pathIndex > 1) {
                mp--;
                stepCount++;
            }
            // Running out of points ends the walk early on the current node. Both ending branches
            // re-mark the unit's cell, because tryStartAttack cleared the starting cell.
            if (mp <= 0) {
                mp = 0;
                stepTicks = 0;
                pathIndex = 0;
                GameMap.occupyTile(row, col);
                return 1;
            } else if (pathIndex == pathLength) {
                stepTicks = 0;
                pathIndex = 0;
                GameMap.occupyTile(row, col);
                return 1;
            }
        }
        return 0;
    }

    public void moveMenuUp() {
        if (checkKey14 != IntegrityCheck.keys[14]) {
            return;
        }
        if (menuIndex > 0) {
            menuIndex--;
        }
    }

    public void moveSubMenuUp() {
        if (checkKey16 != IntegrityCheck.keys[16]) {
            return;
        }
        if (subMenuIndex > 0) {
            subMenuIndex--;
        }
    }

    /**
     * selectedTarget is a slot in the hero's attackTable row, not a unit; it stays between 0 and
     * the row length minus one.
     */
    public void selectPrevTarget() {
        if (checkKey17 != IntegrityCheck.keys[17]) {
            return;
        }
        if (selectedTarget > 0) {
            selectedTarget--;
        }
    }

    public void selectPrevSkill() {
        if (checkKey17 != IntegrityCheck.keys[17]) {
            return;
        }
        if (choiceIndex > 0) {
            choiceIndex--;
        }
    }

    public void moveMenuDown() {
        if (checkKey14 != IntegrityCheck.keys[14]) {
            return;
        }
        if (menuIndex < menuItems.length - 1) {
            menuIndex++;
        }
    }

    public void moveSubMenuDown() {
        if (checkKey17 != IntegrityCheck.keys[17]) {
            return;
        }
        if (subMenuIndex < subMenuItems.length - 1) {
            subMenuIndex++;
        }
    }

    public void selectNextTarget() {
        if (checkKey17 != IntegrityCheck.keys[17]) {
            return;
        }
        if (selectedTarget < attackTable[heroType].length - 1) {
            selectedTarget++;
        }
    }

    /**
     * choiceIndex only toggles between 0 and 1; drawFightScreen draws its selection rectangle 17
     * pixels lower for 1.
     */
    public void selectNextSkill() {
        if (checkKey16 != IntegrityCheck.keys[16]) {
            return;
        }
        if (choiceIndex < 1) {
            choiceIndex++;
        }
    }

    /**
     * Plans a walk to the map cursor. It succeeds only if the cursor cell is in the hero's move
     * shape and on screen, and Pathfinder fills pathNodes with a non-empty route. On success the
     * hero's cell is cleared from the map and the walk counters are reset, so stepAttack must then
     * run to the end to mark the new cell. No damage is dealt here.
     */
    public boolean tryStartAttack() {
        if (checkKey15 != IntegrityCheck.keys[15]) {
            return false;
        }
        if (!isInAttackRange(GameMap.cursorRow, GameMap.cursorCol)) {
            return false;
        } else {
            targetRow = GameMap.cursorRow;
            targetCol = GameMap.cursorCol;
            Pathfinder.findPath(row, col, targetRow, targetCol, pathNodes);
            if (!pathNodes.isEmpty()) {
                GameMap.clearTile(row, col);
                pathLength = pathNodes.size();
                pathIndex = 0;
                stepTicks = 0;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * False only when the selected slot's count is exactly 0; a negative count such as -1 counts
     * as having ammo.
     */
    public boolean hasAmmo() {
        if (checkKey17 != IntegrityCheck.keys[17]) {
            return false;
        }
        if (ammo[selectedTarget] == 0) {
            return false;
        } else {
            return true;
        }
    }

    public int getSkillIndex() {
        if (checkKey17 != IntegrityCheck.keys[17]) {
            return 0;
        }
        return choiceIndex;
    }

    /**
     * Uses the full index range, passing length - 1 as the upper bound to Utils.randomInt; the two
     * quote pickers below work the same way.
     */
    public static String randomTaunt() {
        if (checkKey17 != IntegrityCheck.keys[17]) {
            return null;
        }
        return battleTaunts[Utils.randomInt(0, battleTaunts.length - 1)];
    }

    public static String randomHitQuote() {
        if (checkKey14 != IntegrityCheck.keys[14]) {
            return null;
        }
        return attackQuotes[Utils.randomInt(0, attackQuotes.length - 1)];
    }

    public static String randomDodgeQuote() {
        if (checkKey17 != IntegrityCheck.keys[17]) {
            return null;
        }
        return dodgeQuotes[Utils.randomInt(0, dodgeQuotes.length - 1)];
    }

    /**
     * Subtracts calcDamage from the enemy's hp. If that hp drops to 0 or below, it grants
     * experience and gold through applyHitEffects and removes the enemy from the map grid and unit
     * list. Returns true only for a kill.
     */
    public boolean attackEnemy(UnitSprite enemy) {
        if (checkKey17 != IntegrityCheck.keys[17]) {
            return false;
        }
        enemy.hp -= calcDamage(enemy);
        if (enemy.hp <= 0) {
            applyHitEffects(enemy);
            GameMap.clearTile(enemy.row, enemy.col);
            GameMap.removeUnit(enemy);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Damage is the selected attack's power minus the target's armor, scaled by the target's
     * damageRate percent with integer division. For example, power 50 and armor 20 give 30 at rate
     * 100 and 15 at rate 50.
     */
    public int calcDamage(UnitSprite target) {
        if (checkKey15 != IntegrityCheck.keys[15]) {
            return 0;
        }
        int damage = (attackPower[attackTable[heroType][selectedTarget]] - target.armor) * target.damageRate / 100;
        return damage;
    }

    /**
     * Rolls Utils.randomInt(0, 1000) against ten times the hit power, so a hit power of 67 hits on
     * rolls up to 670. The result is also kept in the inherited hit field.
     */
    public boolean rollHit(UnitSprite target) {
        if (checkKey14 != IntegrityCheck.keys[14]) {
            return false;
        }
        hit = Utils.randomInt(0, 1000) <= calcHitPower(target) * 10;
        return hit;
    }

    /**
     * Hit power in percent: own attack minus the target's agility, scaled by the target's
     * damageRate. For example, attack 127 against agility 60 at rate 100 gives 67. drawFightScreen
     * shows this value.
     */
    public int calcHitPower(UnitSprite target) {
        if (checkKey16 != IntegrityCheck.keys[16]) {
            return 0;
        }
        return (this.attack - target.agility) * target.damageRate / 100;
    }

    /**
     * Runs only on a kill, awarding experience first and then gold.
     */
    public void applyHitEffects(UnitSprite target) {
        if (checkKey16 != IntegrityCheck.keys[16]) {
            return;
        }
        addCombo(target);
        addReward(target);
    }

    /**
     * Returns a code for attacking a sprite: 1 for attack id 6, which skips every other check; 2
     * when the slot has no ammo and the id is not 0; 3 when the sprite's cell is outside the
     * attack shape; 0 when none of these apply. Because of this order, an id-6 attack is never
     * reported as out of range.
     */
    public int validateAttack(UnitSprite sprite) {
        if (checkKey15 != IntegrityCheck.keys[15]) {
            return 0;
        }
        if (isUltimate()) {
            return 1;
        } else if (ammo[selectedTarget] == 0 && !isIdleAttack()) {
            return 2;
        } else if (!isInSkillRange(sprite.row, sprite.col)) {
            return 3;
        }
        return 0;
    }

    /**
     * Grants the target's experience, scaled down by 3% per own level; for example, target exp 40
     * at level 5 gives 40 * 85 / 100 = 34. When expToNext reaches 0 or less it is reset to 200 and
     * any excess is dropped, so at most one level is gained per call.
     */
    private void addCombo(UnitSprite target) {
        if (checkKey15 != IntegrityCheck.keys[15]) {
            return;
        }
        int gain = target.exp * (100 - level * 3) / 100;
        exp += gain;
        expToNext -= gain;
        if (expToNext <= 0) {
            expToNext = 200;
            levelUp();
        }
    }

    /**
     * Levels stop at 50. Each level adds 3 attack and 5 agility and leaves hp and mp unchanged.
     */
    private void levelUp() {
        if (checkKey15 != IntegrityCheck.keys[15]) {
            return;
        }
        if (level >= 50) {
            return;
        }
        level++;
        attack += 3;
        agility += 5;
    }

    /**
     * Adds the target's gold to the shared total kept in Utils.
     */
    private static void addReward(UnitSprite target) {
        if (checkKey15 != IntegrityCheck.keys[15]) {
            return;
        }
        Utils.totalGold += target.gold;
    }

    /**
     * Heals a flat 80 hp, capped at maxHp, and refills mp completely.
     */
    public void restoreHp() {
        if (checkKey16 != IntegrityCheck.keys[16]) {
            return;
        }
        hp += 80;
        if (hp > maxHp) {
            hp = maxHp;
        }
        mp = maxMp;
    }

    /**
     * Refills every ammo slot from baseAmmo, which upgradeSkill raises.
     */
    public void resetAmmo() {
        if (checkKey16 != IntegrityCheck.keys[16]) {
            return;
        }
        System.arraycopy(baseAmmo, 0, ammo, 0, ammo.length);
    }

    /**
     * Spends one ammo from the selected slot unless its attack id is 0 or 6.
     */
    public void consumeAmmo() {
        if (checkKey14 != IntegrityCheck.keys[14]) {
            return;
        }
        if (!(isUltimate() || isIdleAttack())) {
            ammo[selectedTarget]--;
        }
    }

    public void setSelectedTarget(int target) {
        if (checkKey16 != IntegrityCheck.keys[16]) {
            return;
        }
        selectedTarget = target;
    }

    /**
     * True only for hero type 5, the last index of nationNames.
     */
    public boolean isFinalHero() {
        if (checkKey17 != IntegrityCheck.keys[17]) {
            return false;
        }
        return heroType == nationNames.length - 1;
    }

    /**
     * Draws the hero at its cell, offset by the camera and drawOffset. An NPC is cut from the
     * npc1.png strip by clipping one tile and shifting the sheet left by heroType tiles. A hero
     * under the cursor plays its attack sequence. Any other hero plays the idle animation and
     * resets animStage, so the sequence restarts from its first stage the next time the cursor
     * reaches it.
     */
    public void drawSprite(Graphics g) {
        if (checkKey14 != IntegrityCheck.keys[14]) {
            return;
        }
        Utils.resetClip(g);
        if (isNpc) {
            if (npcImage == null) {
                npcImage = Utils.loadImage("/npc1.png");
            }
            g.setClip(col * GameMap.tileWidth - GameMap.cameraX + drawOffset, row * GameMap.tileHeight - GameMap.cameraY + drawOffset, GameMap.tileWidth, GameMap.tileHeight);
            g.drawImage(npcImage, col * GameMap.tileWidth - heroType * GameMap.tileWidth - GameMap.cameraX + drawOffset, row * GameMap.tileHeight - GameMap.cameraY + drawOffset, Graphics.LEFT | Graphics.TOP);
        } else if (isAt(GameMap.cursorRow, GameMap.cursorCol)) {
            drawAttackFrame(g);
        } else {
            drawIdle(g);
            if (animStage != 0) {
                animStage = 0;
            }
        }
        Utils.resetClip(g);
    }

    /**
     * Plays animation number frame, lazily loading the hero's sheet (W plus type, .png) and the
     * shared tx.png. start is called only while needsStart is set. Once the animation reports
     * finished, needsStart is set again and true is returned, so the next call restarts it.
     */
    private boolean drawAnimFrame(Graphics g, int frame) {
        if (checkKey17 != IntegrityCheck.keys[17]) {
            return false;
        }
        if (spriteImages == null) {
            if (tileSheet == null) {
                tileSheet = Utils.loadImage("/tx.png");
            }
            spriteImages = new Image[]{Utils.loadImage("/W" + heroType + ".png"), tileSheet};
        }
        if (animPlayer.needsStart) {
            animPlayer.start(frame);
            animPlayer.needsStart = false;
        }
        animPlayer.draw(g, spriteImages, col * GameMap.tileWidth - GameMap.cameraX + drawOffset, row * GameMap.tileHeight - GameMap.cameraY + drawOffset, false);
        if (animPlayer.finished) {
            animPlayer.needsStart = true;
            return true;
        }
        return false;
    }

    private void drawIdle(Graphics g) {
        if (checkKey15 != IntegrityCheck.keys[15]) {
            return;
        }
        drawAnimFrame(g, 0);
    }

    /**
     * Stage 0 plays animation 1 once; when it finishes, the stage becomes 1 and animation 3
     * repeats, since drawAnimFrame re-arms it each time it ends.
     */
    private void drawAttackFrame(Graphics g) {
        if (checkKey16 != IntegrityCheck.keys[16]) {
            return;
        }
        switch (animStage) {
            case 0:
                if (drawAnimFrame(g, 1)) {
                    animStage++;
                }
                break;
            case 1:
                drawAnimFrame(g, 3);
        }
    }

    /**
     * Draws the compact status bar along the bottom of a 320-pixel-high screen: the name, level
     * and expToNext, then hp and mp as current/max pairs.
     */
    public void drawStatusPanel(Graphics g) {
        if (checkKey15 != IntegrityCheck.keys[15]) {
            return;
        }
        if (hudImage == null) {
            hudImage = Utils.loadImage("/jianyi.png");
        }
        // Places the panel so its bottom edge meets y = 320.
        int panelY = 320 - hudImage.getHeight();
        g.drawImage(hudImage, 0, panelY, Graphics.LEFT | Graphics.TOP);
        drawNameTag(g, 35, panelY + 13);
        StatDrawer.drawStatValue(g, 80, panelY + 16, level);
        StatDrawer.drawStatValue(g, 118, panelY + 16, expToNext);
        drawHpStat(g, hp, maxHp, 154, panelY + 8);
        drawMpStat(g, mp, maxMp, 154, panelY + 22);
    }

    /**
     * name.png holds one 11-pixel row per hero type. The clip shows a single row and the image is
     * shifted up by heroType rows; for example, type 3 draws from y - 33.
     */
    public void drawNameTag(Graphics g, int x, int y) {
        if (checkKey15 != IntegrityCheck.keys[15]) {
            return;
        }
        if (nameImage == null) {
            nameImage = Utils.loadImage("/name.png");
        }
        g.setClip(x, y, nameImage.getWidth(), 11);
        g.drawImage(nameImage, x, y - heroType * 11, Graphics.LEFT | Graphics.TOP);
        Utils.resetClip(g);
    }

    /**
     * Draws current, then a separator at the x returned by drawStatValue, then max 6 pixels
     * further right; drawMpStat uses the same layout.
     */
    private static void drawHpStat(Graphics g, short current, short max, int x, int y) {
        if (checkKey14 != IntegrityCheck.keys[14]) {
            return;
        }
        int xAfter = StatDrawer.drawStatValue(g, x, y, current);
        StatDrawer.drawSeparator(g, xAfter, y);
        StatDrawer.drawStatValue(g, xAfter + 6, y, max);
    }

    private static void drawMpStat(Graphics g, short current, short max, int x, int y) {
        if (checkKey17 != IntegrityCheck.keys[17]) {
            return;
        }
        int xAfter = StatDrawer.drawStatValue(g, x, y, current);
        StatDrawer.drawSeparator(g, xAfter, y);
        StatDrawer.drawStatValue(g, xAfter + 6, y, max);
    }

    /**
     * Same layout as drawHpStat but with the bar-style digits and the small separator;
     * drawMpStatLarge is identical.
     */
    private static void drawHpStatLarge(Graphics g, short current, short max, int x, int y) {
        if (checkKey17 != IntegrityCheck.keys[17]) {
            return;
        }
        int xAfter = StatDrawer.drawBarValue(g, x, y, current);
        StatDrawer.drawSmallSeparator(g, xAfter, y);
        StatDrawer.drawBarValue(g, xAfter + 6, y, max);
    }

    private static void drawMpStatLarge(Graphics g, short current, short max, int x, int y) {
        if (checkKey17 != IntegrityCheck.keys[17]) {
            return;
        }
        int xAfter = StatDrawer.drawBarValue(g, x, y, current);
        StatDrawer.drawSmallSeparator(g, xAfter, y);
        StatDrawer.drawBarValue(g, xAfter + 6, y, max);
    }

    /**
     * Dropping these static references lets the images be collected; each draw method reloads its
     * image when it finds null.
     */
    public static void releaseStatusImages() {
        if (checkKey15 != IntegrityCheck.keys[15]) {
            return;
        }
        if (statusImage != null) {
            statusImage = null;
        }
        if (heroFaceImage != null) {
            heroFaceImage = null;
        }
        if (nameImage != null) {
            nameImage = null;
        }
        if (attackNameImage != null) {
            attackNameImage = null;
        }
        StatDrawer.releaseImages();
    }

    // 角色属性界面
    public void drawStatusScreen(Graphics g) {
        if (checkKey15 != IntegrityCheck.keys[15]) {
            return;
        }
        if (statusImage == null) {
            statusImage = Utils.loadImage("/shuxing.png");
        }
        g.drawImage(statusImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        drawFace(g, 32, 57);
        Utils.prepareText();
        StatDrawer.drawBarValue(g, 59, 137, exp);
        StatDrawer.drawBarValue(g, 52, 165, expToNext);
        drawNameTag(g, 119, 84);
        StatDrawer.drawBarValue(g, 178, 92, level);
        drawHpStatLarge(g, hp, maxHp, 144, 123);
        drawMpStatLarge(g, mp, maxMp, 144, 137);
        StatDrawer.drawBarValue(g, 135, 150, rangeType);
        StatDrawer.drawBarValue(g, 180, 151, armor);
        StatDrawer.drawBarValue(g, 128, 165, attack);
        StatDrawer.drawBarValue(g, 180, 165, agility);
        // One row per attack slot, 18 pixels apart and starting near y 215: the name strip, power,
        // the attack id itself, and the ammo count.
        for (int i = 0; i < attackTable[heroType].length; i++) {
            drawAttackName(g, attackTable[heroType][i], 39, 158 + i * 18 + 57);
            StatDrawer.drawBarValue(g, 102, 160 + i * 18 + 57, attackPower[attackTable[heroType][i]]);
            StatDrawer.drawSmallValue(g, 140, 160 + i * 18 + 57, attackTable[heroType][i]);
            // A -1 count in slot 0 is drawn as an empty value instead of a number; every other
            // slot shows its count.
            if (i == 0 && ammo[i] == -1) {
                StatDrawer.drawEmptyValue(g, 182, 160 + i * 18 + 57);
            } else {
                StatDrawer.drawBarValue(g, 182, 160 + i * 18 + 57, ammo[i]);
            }
        }
    }

    /**
     * sm.png holds one 11-pixel row per menu entry, and index picks the row the same way
     * drawNameTag picks a hero; drawSubMarker does the same with sm3.png.
     */
    private static void drawSmallMarker(Graphics g, int index, int x, int y) {
        if (checkKey17 != IntegrityCheck.keys[17]) {
            return;
        }
        if (smallMarkerImage == null) {
            smallMarkerImage = Utils.loadImage("/sm.png");
        }
        g.setClip(x, y, smallMarkerImage.getWidth(), 11);
        g.drawImage(smallMarkerImage, x, y - index * 11, Graphics.LEFT | Graphics.TOP);
        Utils.resetClip(g);
    }

    private static void drawSubMarker(Graphics g, int index, int x, int y) {
        if (checkKey17 != IntegrityCheck.keys[17]) {
            return;
        }
        if (subMarkerImage == null) {
            subMarkerImage = Utils.loadImage("/sm3.png");
        }
        g.setClip(x, y, subMarkerImage.getWidth(), 11);
        g.drawImage(subMarkerImage, x, y - index * 11, Graphics.LEFT | Graphics.TOP);
        Utils.resetClip(g);
    }

    /**
     * attackname.png holds one 11-pixel row per attack id, so the id selects the row.
     */
    private static void drawAttackName(Graphics g, int index, int x, int y) {
        if (checkKey16 != IntegrityCheck.keys[16]) {
            return;
        }
        if (attackNameImage == null) {
            attackNameImage = Utils.loadImage("/attackname.png");
        }
        g.setClip(x, y, attackNameImage.getWidth(), 11);
        g.drawImage(attackNameImage, x, y - index * 11, Graphics.LEFT | Graphics.TOP);
        Utils.resetClip(g);
    }

    private static void drawSelectRect(Graphics g, int x, int y) {
        if (checkKey16 != IntegrityCheck.keys[16]) {
            return;
        }
        if (rectImage == null) {
            rectImage = Utils.loadImage("/rect.png");
        }
        g.drawImage(rectImage, x, y, Graphics.LEFT | Graphics.TOP);
    }

    private static void drawAttackRect(Graphics g, int x, int y) {
        if (checkKey15 != IntegrityCheck.keys[15]) {
            return;
        }
        if (attackRectImage == null) {
            attackRectImage = Utils.loadImage("/attackrect.png");
        }
        g.drawImage(attackRectImage, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the three-item action menu beside the hero and keeps it on a 240x320 screen. If its
     * right or bottom edge would pass the screen edge, dx or dy is the negative overhang; for
     * example, a left edge at 200 with width 60 gives dx = -20. The highlight sits itemHeight *
     * menuIndex + 8 below the top, where itemHeight is a third of the image height.
     */
    public void drawSkillMenu(Graphics g) {
        if (checkKey14 != IntegrityCheck.keys[14]) {
            return;
        }
        if (skillMenuImage == null) {
            skillMenuImage = Utils.loadImage("/smr.png");
        }
        int dx = 0;
        int dy = 0;
        int menuWidth = skillMenuImage.getWidth();
        int menuHeight = skillMenuImage.getHeight();
        int itemHeight = menuHeight / 3;
        if (col * GameMap.tileWidth + menuWidth - GameMap.cameraX > 240) {
            dx = 240 - (col * GameMap.tileWidth + menuWidth - GameMap.cameraX);
        }
        if (row * GameMap.tileHeight + menuHeight - GameMap.cameraY > 320) {
            dy = 320 - (row * GameMap.tileHeight + menuHeight - GameMap.cameraY);
        }
        g.drawImage(skillMenuImage, col * GameMap.tileWidth + dx - GameMap.cameraX, row * GameMap.tileHeight + dy - GameMap.cameraY, Graphics.LEFT | Graphics.TOP);
        drawSelectRect(g, col * GameMap.tileWidth + dx - GameMap.cameraX, row * GameMap.tileHeight + dy - GameMap.cameraY + itemHeight * menuIndex + 8);
        for (int i = 0; i < menuItems.length; i++) {
            drawSmallMarker(g, i, col * GameMap.tileWidth + dx - GameMap.cameraX + 9, row * GameMap.tileHeight + dy - GameMap.cameraY + itemHeight * i + 8);
        }
    }

    public static void releaseSkillMenuImages() {
        if (checkKey17 != IntegrityCheck.keys[17]) {
            return;
        }
        if (skillMenuImage != null) {
            skillMenuImage = null;
        }
        if (smallMarkerImage != null) {
            smallMarkerImage = null;
        }
        if (rectImage != null) {
            rectImage = null;
        }
        if (subMarkerImage != null) {
            subMarkerImage = null;
        }
    }

    /**
     * Same placement and smr.png background as drawSkillMenu, but it highlights subMenuIndex and
     * takes its labels from sm3.png.
     */
    public void drawSubMenu(Graphics g) {
        if (checkKey16 != IntegrityCheck.keys[16]) {
            return;
        }
        if (skillMenuImage == null) {
            skillMenuImage = Utils.loadImage("/smr.png");
        }
        g.setColor(0);
        int dx = 0;
        int dy = 0;
        int menuWidth = skillMenuImage.getWidth();
        int menuHeight = skillMenuImage.getHeight();
        int itemHeight = menuHeight / 3;
        if (col * GameMap.tileWidth + menuWidth - GameMap.cameraX > 240) {
            dx = 240 - (col * GameMap.tileWidth + menuWidth - GameMap.cameraX);
        }
        if (row * GameMap.tileHeight + menuHeight - GameMap.cameraY > 320) {
            dy = 320 - (row * GameMap.tileHeight + menuHeight - GameMap.cameraY);
        }
        g.drawImage(skillMenuImage, col * GameMap.tileWidth + dx - GameMap.cameraX, row * GameMap.tileHeight + dy - GameMap.cameraY, Graphics.LEFT | Graphics.TOP);
        drawSelectRect(g, col * GameMap.tileWidth + dx - GameMap.cameraX, row * GameMap.tileHeight + dy - GameMap.cameraY + itemHeight * subMenuIndex + 8);
        for (int i = 0; i < subMenuItems.length; i++) {
            drawSubMarker(g, i, col * GameMap.tileWidth + dx - GameMap.cameraX + 9, row * GameMap.tileHeight + dy - GameMap.cameraY + itemHeight * i + 8);
        }
    }

    public static void releaseAttackMenuImages() {
        if (checkKey16 != IntegrityCheck.keys[16]) {
            return;
        }
        attackUiImage = null;
        attackNameImage = null;
        attackRectImage = null;
        StatDrawer.releaseImages();
    }

    /**
     * Centers attackui.png on the 240x320 screen. Subtraction binds tighter than >>, so 240 -
     * width >> 1 is half the leftover width; for example, width 200 gives 20. Rows start 30 pixels
     * down and split the height left after 27 pixels into three equal parts.
     */
    public void drawAttackMenu(Graphics g) {
        if (checkKey15 != IntegrityCheck.keys[15]) {
            return;
        }
        if (attackUiImage == null) {
            attackUiImage = Utils.loadImage("/attackui.png");
        }
        int menuHeight = attackUiImage.getHeight();
        int menuX = 240 - attackUiImage.getWidth() >> 1;
        int menuY = 320 - menuHeight >> 1;
        int rowHeight = (menuHeight - 27) / 3;
        g.drawImage(attackUiImage, menuX, menuY, Graphics.LEFT | Graphics.TOP);
        drawAttackRect(g, menuX, menuY + rowHeight * selectedTarget + 30);
        for (int i = 0; i < attackTable[heroType].length; i++) {
            drawAttackName(g, attackTable[heroType][i], menuX + 5, menuY + rowHeight * i + 30);
            StatDrawer.drawBarValue(g, menuX + 70, menuY + rowHeight * i + 30, attackPower[attackTable[heroType][i]]);
            StatDrawer.drawSmallValue(g, menuX + 105, menuY + rowHeight * i + 30, attackTable[heroType][i]);
            if (i == 0 && ammo[i] == -1) {
                StatDrawer.drawEmptyValue(g, menuX + 150, menuY + rowHeight * i + 30);
            } else {
                StatDrawer.drawBarValue(g, menuX + 150, menuY + rowHeight * i + 30, ammo[i]);
            }
        }
    }

    /**
     * Marks the free cells of the hero's move shape. The shape is a square grid centered on the
     * hero, so a 5x5 grid gives halfSize 2 and starts two cells up and left. Only cells that are
     * nonzero in the grid, on screen and have an occupancy entry of -1 get the marker.
     */
    public void drawMoveRange(Graphics g) {
        if (checkKey14 != IntegrityCheck.keys[14]) {
            return;
        }
        if (moveRangeImage == null) {
            moveRangeImage = Utils.loadImage("/mfw.png");
        }
        short[][] rangeMap = moveShape(rangeType);
        int halfSize = (rangeMap.length - 1) >> 1;
        int startCol = col - halfSize;
        int startRow = row - halfSize;
        for (int r = 0; r < rangeMap.length; r++) {
            for (int c = 0; c < rangeMap[0].length; c++) {
                if (rangeMap[r][c] != 0) {
                    int screenX = (startCol + c) * GameMap.tileWidth - GameMap.cameraX;
                    int screenY = (startRow + r) * GameMap.tileHeight - GameMap.cameraY;
                    if (screenX >= 0 && screenY >= 0 && screenX < 240 && screenY < 320) {
                        int mapRow = startRow + r;
                        int mapCol = startCol + c;
                        if (GameMap.occupancy[mapRow][mapCol] == -1) {
                            g.drawImage(moveRangeImage, screenX, screenY, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
            }
        }
    }

    public static void releaseMoveRangeImage() {
        if (checkKey14 != IntegrityCheck.keys[14]) {
            return;
        }
        if (moveRangeImage != null) {
            moveRangeImage = null;
        }
    }

    public boolean isAt(int row, int col) {
        if (checkKey15 != IntegrityCheck.keys[15]) {
            return false;
        }
        if (row == this.row && col == this.col) {
            return true;
        }
        return false;
    }

    /**
     * Tests a map cell against the same move shape and on-screen filter as drawMoveRange, but
     * without the occupancy check. Each cell maps to one screen position, so comparing screen
     * coordinates is the same as comparing row and column.
     */
    private boolean isInAttackRange(int row, int col) {
        if (checkKey15 != IntegrityCheck.keys[15]) {
            return false;
        }
        short[][] rangeMap = moveShape(rangeType);
        int halfSize = (rangeMap.length - 1) >> 1;
        int startCol = this.col - halfSize;
        int startRow = this.row - halfSize;
        for (int r = 0; r < rangeMap.length; r++) {
            for (int c = 0; c < rangeMap[0].length; c++) {
                if (rangeMap[r][c] != 0) {
                    int screenX = (startCol + c) * GameMap.tileWidth - GameMap.cameraX;
                    int screenY = (startRow + r) * GameMap.tileHeight - GameMap.cameraY;
                    if (screenX >= 0 && screenY >= 0 && screenX < 240 && screenY < 320) {
                        int targetScreenX = col * GameMap.tileWidth - GameMap.cameraX;
                        int targetScreenY = row * GameMap.tileHeight - GameMap.cameraY;
                        if (screenX == targetScreenX && screenY == targetScreenY) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when the map cursor lies on a cell of the selected attack's shape and that slot's ammo
     * is not 0. Unlike drawAttackRange, it does not exclude off-screen cells.
     */
    public boolean isCursorInAttackRange() {
        if (checkKey16 != IntegrityCheck.keys[16]) {
            return false;
        }
        short attackId = attackTable[heroType][selectedTarget];//current attack
        short[][] attackMap = attackShape(attackId);
        int halfSize = (attackMap.length - 1) >> 1;
        int startCol = col - halfSize;
        int startRow = row - halfSize;
        for (int r = 0; r < attackMap.length; r++) {
            for (int c = 0; c < attackMap[0].length; c++) {
                if (attackMap[r][c] != 0) {
                    int targetRow = startRow + r;
                    int targetCol = startCol + c;
                    if (GameMap.cursorRow == targetRow && GameMap.cursorCol == targetCol && ammo[selectedTarget] != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same shape test as isCursorInAttackRange, but for any cell and with no ammo check;
     * validateAttack uses it for code 3.
     */
    private boolean isInSkillRange(int row, int col) {
        if (checkKey14 != IntegrityCheck.keys[14]) {
            return false;
        }
        short attackId = attackTable[heroType][selectedTarget];
        short[][] attackMap = attackShape(attackId);
        int halfSize = (attackMap.length - 1) >> 1;
        int startCol = this.col - halfSize;
        int startRow = this.row - halfSize;
        for (int r = 0; r < attackMap.length; r++) {
            for (int c = 0; c < attackMap[0].length; c++) {
                if (attackMap[r][c] != 0) {
                    int targetRow = startRow + r;
                    int targetCol = startCol + c;
                    if (row == targetRow && col == targetCol) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Draws each on-screen cell of the selected attack's shape, using afw.png, or upfw.png when
     * the attack id is 6; both images load on first use.
     */
    public void drawAttackRange(Graphics g) {
        if (checkKey15 != IntegrityCheck.keys[15]) {
            return;
        }
        short currentAttackId = attackTable[heroType][selectedTarget];
        short[][] rangeMap = attackShape(currentAttackId);
        int halfSize = (rangeMap.length - 1) >> 1;
        int startCol = col - halfSize;
        int startRow = row - halfSize;

        g.setColor(65535);
        for (int r = 0; r < rangeMap.length; r++) {
            for (int c = 0; c < rangeMap[0].length; c++) {
                if (rangeMap[r][c] != 0) {
                    int screenX = (startCol + c) * GameMap.tileWidth - GameMap.cameraX;
                    int screenY = (startRow + r) * GameMap.tileHeight - GameMap.cameraY;
                    if (screenX >= 0 && screenY >= 0 && screenX < 240 && screenY < 320) {
                        if (getCurrentAttack() != 6) {
                            if (attackRangeImage == null) {
                                attackRangeImage = Utils.loadImage("/afw.png");//攻击范围图片
                            }
                            g.drawImage(attackRangeImage, screenX, screenY, Graphics.LEFT | Graphics.TOP);
                        } else {
                            if (upFireImage == null) {
                                upFireImage = Utils.loadImage("/upfw.png");
                            }
                            g.drawImage(upFireImage, screenX, screenY, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
            }
        }
    }

    public static void releaseAttackRangeImages() {
        if (checkKey14 != IntegrityCheck.keys[14]) {
            return;
        }
        if (attackRangeImage != null) {
            attackRangeImage = null;
        }
        if (upFireImage != null) {
            upFireImage = null;
        }
    }

    /**
     * Releases what drawFightScreen loads, plus the shared face, menu background and cached
     * images, and StatDrawer's fonts and images. rectImage is shared with the menus, which reload
     * it when needed.
     */
    public static void releaseFightImages() {
        if (checkKey17 != IntegrityCheck.keys[17]) {
            return;
        }
        if (fightImage != null) {
            fightImage = null;
        }
        if (openCloseImage != null) {
            openCloseImage = null;
        }
        if (rectImage != null) {
            rectImage = null;
        }
        if (arrowImage != null) {
            arrowImage = null;
        }
        if (menuBackground != null) {
            menuBackground = null;
        }
        if (heroFaceImage != null) {
            heroFaceImage = null;
        }
        if (cachedImage != null) {
            cachedImage = null;
        }
        StatDrawer.releaseFonts();
        StatDrawer.releaseImages();
    }

    /**
     * Lays out a duel: the hero's face and hp on the left and the target's on the right, hit power
     * under the hero and the target's counter damage under the target. The choice rectangle is
     * drawn 17 pixels lower when choiceIndex is 1.
     */
    public void drawFightScreen(Graphics g, UnitSprite target) {
        if (checkKey15 != IntegrityCheck.keys[15]) {
            return;
        }
        if (fightImage == null) {
            fightImage = Utils.loadImage("/fight.png");
        }
        if (openCloseImage == null) {
            openCloseImage = Utils.loadImage("/openclose.png");
        }
        if (rectImage == null) {
            rectImage = Utils.loadImage("/rect.png");
        }
        if (arrowImage == null) {
            arrowImage = Utils.loadImage("/jiantou.png");
        }
        g.drawImage(fightImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(arrowImage, 120, 104, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(0x00FFFFFF);
        drawFace(g, 48, 84);
        target.drawPortrait(g, 134, 84);
        drawHpStatLarge(g, hp, maxHp, 68, 165);
        drawHpStatLarge(g, target.hp, target.maxHp, 154, 165);
        StatDrawer.drawToggle(g, 68, 197, true);
        StatDrawer.drawToggle(g, 162, 197, false);
        StatDrawer.drawBarValue(g, 63, 239, calcHitPower(target));
        StatDrawer.drawBarValue(g, 154, 239, target.computeCounterDamage(this));
        g.drawImage(openCloseImage, 108, 202, Graphics.LEFT | Graphics.TOP);
        g.drawImage(rectImage, 120, 219 + choiceIndex * 17, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * heroFace.png holds one 60-pixel column per hero type. This method clips a 60x45 window of
     * it; drawFaceLarge clips a 60x60 one.
     */
    public void drawFace(Graphics g, int x, int y) {
        if (checkKey14 != IntegrityCheck.keys[14]) {
            return;
        }
        if (heroFaceImage == null) {
            heroFaceImage = Utils.loadImage("/heroFace.png");
        }
        g.setClip(x, y, 60, 45);
        g.drawImage(heroFaceImage, x - heroType * 60, y, Graphics.LEFT | Graphics.TOP);
        Utils.resetClip(g);
    }

    public void drawFaceLarge(Graphics g, int x, int y) {
        if (checkKey15 != IntegrityCheck.keys[15]) {
            return;
        }
        if (heroFaceImage == null) {
            heroFaceImage = Utils.loadImage("/heroFace.png");
        }
        g.setClip(x, y, 60, 60);
        g.drawImage(heroFaceImage, x - heroType * 60, y, Graphics.LEFT | Graphics.TOP);
        Utils.resetClip(g);
    }

    public static void releaseFaceImages() {
        if (checkKey14 != IntegrityCheck.keys[14]) {
            return;
        }
        heroFaceImage = null;
        nameImage = null;
    }

    /**
     * True while fewer than three hp upgrades have been bought and value covers the next cost; for
     * example, type 1 at level 0 needs at least 30.
     */
    public boolean canUpgradeHp(short value) {
        if (checkKey17 != IntegrityCheck.keys[17]) {
            return false;
        }
        return upgradeLevels[0] < 3 && value >= hpThresholds[heroType][upgradeLevels[0]];
    }

    /**
     * Adds this level's hp growth, spends its cost and moves to the next level. It indexes the
     * tables with upgradeLevels[0] unchecked, so it must run only after canUpgradeHp returned
     * true; at level 3 the index would pass the end of the three-entry rows.
     */
    private void upgradeHp() {
        if (checkKey17 != IntegrityCheck.keys[17]) {
            return;
        }
        maxHp += hpGrowth[heroType][upgradeLevels[0]];
        Utils.spendPoints(hpThresholds[heroType][upgradeLevels[0]]);
        upgradeLevels[0]++;
    }

    /**
     * Cost of the next hp upgrade, or 0 once all three are bought.
     */
    private short hpUpgradeCost() {
        if (checkKey15 != IntegrityCheck.keys[15]) {
            return 0;
        }
        return upgradeLevels[0] < 3 ? hpThresholds[heroType][upgradeLevels[0]] : 0;
    }

    public boolean canUpgradeMove(short value) {
        if (checkKey16 != IntegrityCheck.keys[16]) {
            return false;
        }
        return upgradeLevels[1] < 3 && value >= atkThresholds[heroType][upgradeLevels[1]];
    }

    /**
     * Raises maxMp only; current mp reaches the new maximum on the next restoreHp. It has the same
     * precondition as upgradeHp, checked here by canUpgradeMove.
     */
    private void upgradeMove() {
        if (checkKey17 != IntegrityCheck.keys[17]) {
            return;
        }
        maxMp += atkGrowth[heroType][upgradeLevels[1]];
        Utils.spendPoints(atkThresholds[heroType][upgradeLevels[1]]);
        upgradeLevels[1]++;
    }

    private short moveUpgradeCost() {
        if (checkKey16 != IntegrityCheck.keys[16]) {
            return 0;
        }
        return upgradeLevels[1] < 3 ? atkThresholds[heroType][upgradeLevels[1]] : 0;
    }

    public boolean canUpgradeSkill(short value) {
        if (checkKey17 != IntegrityCheck.keys[17]) {
            return false;
        }
        return upgradeLevels[2] < 3 && value >= skillThresholds[upgradeLevels[2]];
    }

    /**
     * Raises the power of each of the hero's attack ids by defGrowth[0] at the current level, then
     * rebuilds baseAmmo from attackAmmoTable plus defGrowth[1]. Because baseAmmo restarts from the
     * table each time, the ammo bonus does not stack: every slot holds its table count + 3 after
     * any number of upgrades. Power does stack, reaching 10 + 15 + 20 = 45 after all three.
     * Current ammo changes only on resetAmmo.
     */
    private void upgradeSkill() {
        if (checkKey17 != IntegrityCheck.keys[17]) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            // An id listed twice in the row, as in type 3's, gets the bonus once.
            if (i > 0 && attackTable[heroType][i] == attackTable[heroType][i - 1]) {
                continue;
            }
            attackPower[attackTable[heroType][i]] += defGrowth[0][upgradeLevels[2]];
        }
        for (int i = 0; i < 3; i++) {
            baseAmmo[i] = attackAmmoTable[attackTable[heroType][i]];
            baseAmmo[i] += defGrowth[1][upgradeLevels[2]];
        }
        Utils.spendPoints(skillThresholds[upgradeLevels[2]]);
        upgradeLevels[2]++;
    }

    private short skillUpgradeCost() {
        if (checkKey17 != IntegrityCheck.keys[17]) {
            return 0;
        }
        return upgradeLevels[2] < 3 ? skillThresholds[upgradeLevels[2]] : 0;
    }

    /**
     * Sends option 0, 1 or 2 to the hp, mp or skill upgrade; other values do nothing. It checks
     * neither affordability nor the level cap, so callers must call the matching canUpgrade method
     * first.
     */
    public void applyUpgrade(int option) {
        if (checkKey16 != IntegrityCheck.keys[16]) {
            return;
        }
        switch (option) {
            case 0:
                upgradeHp();
                break;
            case 1:
                upgradeMove();
                break;
            case 2:
                upgradeSkill();
                break;
        }
    }

    /**
     * Cost of the next upgrade for the same option numbers, or 0 for an unknown option or a maxed
     * upgrade.
     */
    public short getUpgradeCost(int option) {
        if (checkKey15 != IntegrityCheck.keys[15]) {
            return 0;
        }
        switch (option) {
            case 0:
                return hpUpgradeCost();
            case 1:
                return moveUpgradeCost();
            case 2:
                return skillUpgradeCost();
            default:
                return 0;
        }
    }
}
