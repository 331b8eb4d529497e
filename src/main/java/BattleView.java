/*
 * Renders the side-view battle scene between a hero and an enemy, one frame per call, and draws
 * the small sprite-strip numbers and icons used elsewhere. The three drawFight methods are
 * per-frame state machines that share the static phase, attackStep, frameTick, damage counters and
 * dialogLines. In each, an attack phase plays animations and rolls hit and damage, a damage phase
 * drains HP ten points per frame while the target reacts, and a fade phase removes a defeated unit
 * and returns true. Images load lazily on first draw and stay cached in static fields until a
 * release method nulls them. loadAnimations must run before any fight, skill effect or zhiliao
 * drawing, because those dereference its players.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleView {
    /**
     * Counts frames inside the damage phases. A phase ends when it reaches 25, and the damage
     * number shows only while it is below 15. Every exit from a damage phase resets it to 0.
     */
    public static int frameTick = 0;
    /**
     * Current step of whichever drawFight method is running. All three methods share it, so only
     * one battle can be in progress at a time. Each method sets it back to 0 on the frame it
     * returns true.
     */
    public static byte phase = 0;

    /**
     * Filled by loadAnimations from /hero0.anim to /hero5.anim, one resource per array slot.
     */
    public static ResourceData[] heroAnims = new ResourceData[6];
    /**
     * Indexed by hero.kind, so hero kinds run 0 to 5.
     */
    public static AnimPlayer[] heroAnimators = new AnimPlayer[heroAnims.length];
    /**
     * Three images handed to AnimPlayer.draw: the hero sheet for hero.kind, then tx1 and tx2. It
     * is built only while null, so it keeps the first battle's sheet until releaseBattleImages
     * clears it.
     */
    public static Image[] heroFrames;

    /**
     * Filled by loadAnimations from /enemy0.anim to /enemy4.anim, one resource per array slot.
     */
    public static ResourceData[] enemyAnims = new ResourceData[5];
    /**
     * Indexed by Enemy.attackTypeOf(enemy.kind), which runs 0 to 4.
     */
    public static AnimPlayer[] enemyAnimators = new AnimPlayer[enemyAnims.length];
    /**
     * Same layout as heroFrames, keyed by Enemy.attackTypeOf(enemy.kind), and likewise kept until
     * releaseBattleImages nulls it.
     */
    public static Image[] enemyFrames;

    public static ResourceData aidaAnim;
    public static ResourceData zhiliaoAnim;

    /**
     * Plays skill effects through drawSkillEffect. The fight methods set its needsReset at each
     * damage-phase exit so the next effect starts from its beginning.
     */
    public static AnimPlayer aidaAnimator;
    /**
     * Drives drawZhiliao, and is started at animation 0 whenever needsReset is set.
     */
    public static AnimPlayer zhiliaoAnimator;

    public static Image tx1;
    public static Image tx2;
    /**
     * Alias of tx1 that drawSkillEffect passes to playAnimFrame as a single image.
     */
    public static Image tx1Frame;
    public static Image zhiliaoImage;
    /**
     * Set by setZhiliaoPosition and cleared by drawZhiliao when its animation finishes.
     */
    public static boolean zhiliaoActive = false;
    /**
     * Screen coordinates fixed once in setZhiliaoPosition from the camera at that moment, so later
     * camera moves do not shift the effect.
     */
    public static int zhiliaoX;
    public static int zhiliaoY;
    public static int pendingA = 0;
    public static int pendingB = 0;

    /**
     * Wrapped lines of the quote on screen. Null means "pick and wrap a new random line on the
     * next frame", which is why every phase change nulls it. A fade phase keeps the previous
     * phase's lines so the last quote stays visible.
     */
    public static String[] dialogLines;
    /**
     * Sub-step inside a phase. 0 runs the first animation and 1 the second. In attack phases, 2
     * means the attack is done and the phase should end on this frame.
     */
    public static int attackStep = 0;
    /**
     * Pending damage, always a multiple of ten. A damage phase subtracts 10 per frame from both
     * this and the target's hp. A missed roll leaves it unassigned.
     */
    public static int damageLeft = 0;
    /**
     * Rounded damage kept unchanged for the on-screen number while damageLeft counts down.
     */
    public static int damageShown = 0;

    public static Image bloodRect;
    public static Image bloodBar;
    public static Image gongfanImage;

    /**
     * Horizontal offset shared by the three background scroll methods. It falls when scrolling
     * leftward and rises otherwise. Each phase change resets it to 0 so the new view starts
     * aligned.
     */
    public static int scrollX = 0;
    public static Image back0Image;
    public static Image back1Top, back1Bottom;
    public static Image back2Top, back2Bottom;

    /**
     * Wrap width passed to wrapText. It also places dialog text at x = 176 - 110 - 5 = 61.
     */
    public static int dialogWidth = 110;
    public static Image dialogBox;
    public static Image titleImage;
    public static Image dtitleImage;
    public static Image numImage;
    public static Image smallNumImage;
    public static Image smallNum1Image;

    // Each method only runs while its key matches the shared guard table.
    public static int guardKey8 = 64592;
    /**
     * On a mismatch a method returns at once with false, 0 or null as its result and draws or
     * loads nothing.
     */
    public static int guardKey9 = 25898;
    public static int guardKey10 = 62489;
    public static int guardKey11 = 61472;
    public static int guardKey12 = 29399;
    public static int guardKey13 = 61325;

    /**
     * Loads every animation resource and builds one AnimPlayer per resource, numbering file names
     * by array index. Only the hero players are flipped.
     */
    public static void loadAnimations() {
        if (guardKey9 != Guard.protect[9]) return;
        for (int i = 0; i < heroAnims.length; ++i)
            heroAnims[i] = ResourceData.load("/hero" + i + ".anim");
        for (int i = 0; i < heroAnimators.length; ++i) {
            heroAnimators[i] = new AnimPlayer(heroAnims[i]);
            // Flipped players are drawn 20 px left of centre by playAnimFrames and unflipped ones
            // 20 px right, so the hero stands at x 68 and the enemy at x 108.
            heroAnimators[i].flipped = true;
        }
        for (int i = 0; i < enemyAnims.length; ++i)
            enemyAnims[i] = ResourceData.load("/enemy" + i + ".anim");
        for (int i = 0; i < enemyAnimators.length; ++i)
            enemyAnimators[i] = new AnimPlayer(enemyAnims[i]);
        aidaAnim = ResourceData.load("/aida.anim");
        aidaAnimator = new AnimPlayer(aidaAnim);
        zhiliaoAnim = ResourceData.load("/zhiliao.anim");
        zhiliaoAnimator = new AnimPlayer(zhiliaoAnim);
    }

    /**
     * Converts a tile position to screen pixels by subtracting the camera offset; row gives y and
     * col gives x. For example, with 16-pixel tiles and cameraX 32, col 5 gives x 48.
     */
    public static void setZhiliaoPosition(int row, int col) {
        if (guardKey12 != Guard.protect[12]) return;
        zhiliaoActive = true;
        zhiliaoX = col * GameMap.tileWidth - GameMap.cameraX;
        zhiliaoY = row * GameMap.tileHeight - GameMap.cameraY;
    }

    /**
     * Draws one frame of the zhiliao animation and returns true while it is still playing. On the
     * frame it finishes, the method re-arms the player, frees the image and clears zhiliaoActive,
     * then returns false. The next call after that reloads the image and restarts the animation.
     */
    public static boolean drawZhiliao(Graphics g) {
        if (guardKey10 != Guard.protect[10]) return false;
        if (zhiliaoImage == null) zhiliaoImage = WarChessCanvas.loadImage("/zhiliao.png");
        if (zhiliaoAnimator.needsReset) {
            zhiliaoAnimator.start(0);
            zhiliaoAnimator.needsReset = false;
        }
        zhiliaoAnimator.draw(g, zhiliaoImage, zhiliaoX, zhiliaoY, false);
        if (zhiliaoAnimator.finished) {
            zhiliaoAnimator.needsReset = true;
            releaseZhiliao();
            zhiliaoActive = false;
            return false;
        }
        return true;
    }

    /**
     * Drops the cached image and asks the VM to collect it. The next drawZhiliao loads it again.
     */
    public static void releaseZhiliao() {
        if (guardKey8 != Guard.protect[8]) return;
        zhiliaoImage = null;
        System.gc();
    }

    /**
     * Plays animation animIndex of player over the frame images at y 124. It starts the animation
     * on the first call after needsReset and returns true only on the frame it finishes. It then
     * sets needsReset, so calling on after completion restarts the same animation. The fight code
     * relies on this to loop index 7 for the waiting side every frame.
     */
    private static boolean playAnimFrames(Graphics g, AnimPlayer player, int animIndex, Image[] frames) {
        if (guardKey11 != Guard.protect[11]) return false;
        if (player.needsReset) {
            player.start(animIndex);
            player.needsReset = false;
        }
        int offsetX = player.flipped ? -20 : 20;
        player.draw(g, frames, 88 + offsetX, 124, false);
        // The draw may leave a narrowed clip, so the full-screen clip is restored before anything
        // else is drawn.
        WarChessCanvas.clipScreen(g);
        if (player.finished) {
            player.needsReset = true;
            return true;
        }
        return false;
    }

    /**
     * Single-image variant of playAnimFrames, drawn at x 88 with no side offset. It is used only
     * for skill effects via drawSkillEffect.
     */
    private static boolean playAnimFrame(Graphics g, AnimPlayer player, int animIndex, Image image) {
        if (guardKey13 != Guard.protect[13]) return false;
        if (player.needsReset) {
            player.start(animIndex);
            player.needsReset = false;
        }
        player.draw(g, image, 88, 124, false);
        WarChessCanvas.clipScreen(g);
        if (player.finished) {
            player.needsReset = true;
            return true;
        }
        return false;
    }

    /**
     * Nulls the per-battle images so the next battle reloads them. This matters most for
     * heroFrames and enemyFrames, which would otherwise keep the sheets of the previous hero kind
     * and enemy type.
     */
    public static void releaseBattleImages() {
        if (guardKey8 != Guard.protect[8]) return;
        if (tx1 != null) tx1 = null;
        if (tx2 != null) tx2 = null;
        heroFrames = null;
        enemyFrames = null;
        tx1Frame = null;
        if (back0Image != null) back0Image = null;
        if (back1Top != null) back1Top = null;
        if (back2Top != null) back2Top = null;
        if (bloodRect != null) bloodRect = null;
        if (bloodBar != null) bloodBar = null;
        if (dialogBox != null) dialogBox = null;
        if (numImage != null) numImage = null;
        if (dtitleImage != null) dtitleImage = null;
        if (titleImage != null) titleImage = null;
    }

    /**
     * Draws one frame of a battle in which the hero attacks first and returns true on the frame
     * the battle ends. Call it once per frame with the same pair until then. loadAnimations must
     * have run, hero.kind indexes heroAnimators (0 to 5) and Enemy.attackTypeOf(enemy.kind)
     * enemyAnimators (0 to 4).
     */
    public static boolean drawFightHeroFirst(Graphics g, BattleUnit hero, Enemy enemy) {
        // Phases: 0 hero attacks, 1 enemy takes damage, 2 enemy counterattacks, 3 hero takes
        // damage, 4 fade-out. The method returns true at the end of phase 1 if the enemy dies,
        // otherwise at the end of phase 4.
        if (guardKey11 != Guard.protect[11]) return false;
        if (tx1 == null) tx1 = WarChessCanvas.loadImage("/tx1.png");
        if (tx2 == null) tx2 = WarChessCanvas.loadImage("/tx2.png");
        // The frame arrays are built from this battle's hero.kind and enemy type only when null.
        if (heroFrames == null) heroFrames = new Image[]{WarChessCanvas.loadImage("/hero" + hero.kind + ".png"), tx1, tx2};
        if (enemyFrames == null) enemyFrames = new Image[]{WarChessCanvas.loadImage("/enemy" + Enemy.attackTypeOf(enemy.kind) + ".png"), tx1, tx2};

        switch (phase) {
            case 0:
                // Phase 0 scrolls the hero-side background and shows the hero's HP bar and dialog.
                if (dialogLines == null) dialogLines = WarChessCanvas.wrapText(BattleUnit.randomStartQuote(), dialogWidth);
                drawBackgroundByIndex(g, WarChessCanvas.level);
                drawHeroBlood(g, hero);
                // A plain attack plays animation 3, then plays skillSlot while the enemy loops
                // index 7. A skill attack plays skillSlot straight away and skips step 1.
                if (hero.isCurrentSkillNone()) {
                    switch (attackStep) {
                        case 0:
                            // Breaking without changing attackStep makes the same animation
                            // continue on the next call.
                            if (!playAnimFrames(g, heroAnimators[hero.kind], 3, heroFrames)) break;
                            attackStep = 1;
                            break;
                        case 1:
                            playAnimFrames(g, enemyAnimators[Enemy.attackTypeOf(enemy.kind)], 7, enemyFrames);
                            // The enemy's looping pose is drawn first, so the attacking hero
                            // appears on top of it.
                            if (!playAnimFrames(g, heroAnimators[hero.kind], hero.skillSlot, heroFrames)) break;
                            attackStep = 2;
                            break;
                    }
                } else {
                    switch (attackStep) {
                        case 0:
                            if (!playAnimFrames(g, heroAnimators[hero.kind], hero.skillSlot, heroFrames)) break;
                            attackStep = 2;
                            break;
                    }
                }
                drawDialog(g, dialogLines, hero.kind);
                // The attack animation is done. Both players are re-armed so the damage phase
                // starts its animations fresh, then hit and damage are rolled. Phase 1 branches on
                // hero.hit.
                if (attackStep == 2) {
                    if (!heroAnimators[hero.kind].needsReset) heroAnimators[hero.kind].needsReset = true;
                    if (!enemyAnimators[Enemy.attackTypeOf(enemy.kind)].needsReset) enemyAnimators[Enemy.attackTypeOf(enemy.kind)].needsReset = true;
                    attackStep = 0;
                    scrollX = 0;
                    phase = 1;
                    dialogLines = null;
                    hero.acted = true;
                    // Damage is truncated to tens so it drains evenly at 10 per frame. For
                    // example, 57 becomes 50 and drains over five frames, while 7 becomes 0, so a
                    // hit drains nothing and shows 0.
                    if (hero.rollHit(enemy)) damageLeft = damageShown = hero.calcDamage(enemy) / 10 * 10;
                }
                break;
            // Both counters are clamped at 0 so overshoot never makes hp negative. For example,
            // enemy hp 25 with 40 damage drains to 15, then 5, then 0.
            case 1:
                ++frameTick;
                drawBackgroundByIndex(g, WarChessCanvas.level);
                if (damageLeft > 0) {
                    damageLeft -= 10;
                    if (damageLeft <= 0) damageLeft = 0;
                    enemy.hp -= 10;
                    if (enemy.hp <= 0) enemy.hp = 0;
                }
                drawEnemyBlood(g, enemy);
                // On a hit the enemy plays reaction 6 after a plain attack or 5 after a skill,
                // then loops index 7. On a miss it plays 4, with the skill effect drawn over it.
                if (hero.hit) {
                    if (dialogLines == null) dialogLines = WarChessCanvas.wrapText(Enemy.randomHitMessage(), dialogWidth);
                    if (hero.isCurrentSkillNone()) {
                        switch (attackStep) {
                            case 0:
                                if (!playAnimFrames(g, enemyAnimators[Enemy.attackTypeOf(enemy.kind)], 6, enemyFrames)) break;
                                attackStep = 1;
                                break;
                            case 1:
                                playAnimFrames(g, enemyAnimators[Enemy.attackTypeOf(enemy.kind)], 7, enemyFrames);
                                break;
                        }
                    } else {
                        switch (attackStep) {
                            case 0:
                                if (!playAnimFrames(g, enemyAnimators[Enemy.attackTypeOf(enemy.kind)], 5, enemyFrames)) break;
                                attackStep = 1;
                                break;
                            case 1:
                                playAnimFrames(g, enemyAnimators[Enemy.attackTypeOf(enemy.kind)], 7, enemyFrames);
                                break;
                        }
                    }
                    // The number is visible on frames 1 to 14 of the 25-frame phase, at x 88, y
                    // 104.
                    if (frameTick < 15) drawNumber(g, 88, 104, damageShown);
                } else {
                    if (dialogLines == null) dialogLines = WarChessCanvas.wrapText(Enemy.randomDodgeMessage(), dialogWidth);
                    switch (attackStep) {
                        case 0:
                            // Skill numbers start at 1, so skill 1 plays aida animation 0. The
                            // effect is drawn unmirrored and only during step 0.
                            if (!hero.isCurrentSkillNone()) drawSkillEffect(g, hero.getCurrentSkill() - 1, false);
                            if (!playAnimFrames(g, enemyAnimators[Enemy.attackTypeOf(enemy.kind)], 4, enemyFrames)) break;
                            attackStep = 1;
                            break;
                        case 1:
                            playAnimFrames(g, enemyAnimators[Enemy.attackTypeOf(enemy.kind)], 7, enemyFrames);
                            break;
                    }
                }
                drawDialogTitle(g, Enemy.attackTypeOf(enemy.kind));
                // After 25 frames, a dead enemy ends the battle at once. The hero gets the attack
                // result, an explosion is placed on the enemy's tile (row first, then column) and
                // the enemy leaves the map, so the counterattack and fade are skipped.
                if (frameTick >= 25) {
                    if (enemy.hp == 0) {
                        hero.applyAttackResult(enemy);
                        attackStep = 0;
                        dialogLines = null;
                        frameTick = 0;
                        scrollX = 0;
                        phase = 0;
                        WarChessCanvas.setExplosion(enemy.posY, enemy.posX);
                        GameMap.removeItem(enemy);
                        aidaAnimator.needsReset = true;
                        return true;
                    }
                    if (!enemyAnimators[Enemy.attackTypeOf(enemy.kind)].needsReset) enemyAnimators[Enemy.attackTypeOf(enemy.kind)].needsReset = true;
                    // Called before phase 2, whose branches read enemy.isNoTarget() and
                    // enemy.skillSlot.
                    enemy.findTargetIndex(hero);
                    attackStep = 0;
                    dialogLines = null;
                    frameTick = 0;
                    scrollX = 0;
                    phase = 2;
                    aidaAnimator.needsReset = true;
                }
                break;
            // Mirrors phase 0 with the roles swapped. The background scrolls the other way and the
            // enemy's title box replaces the hero's dialog.
            case 2:
                if (dialogLines == null) dialogLines = WarChessCanvas.wrapText(Enemy.randomTaunt(), dialogWidth);
                drawBackgroundReverse(g, WarChessCanvas.level);
                drawEnemyBlood(g, enemy);
                if (enemy.isNoTarget()) {
                    switch (attackStep) {
                        case 0:
                            if (!playAnimFrames(g, enemyAnimators[Enemy.attackTypeOf(enemy.kind)], 3, enemyFrames)) break;
                            attackStep = 1;
                            break;
                        case 1:
                            playAnimFrames(g, heroAnimators[hero.kind], 7, heroFrames);
                            if (!playAnimFrames(g, enemyAnimators[Enemy.attackTypeOf(enemy.kind)], enemy.skillSlot, enemyFrames)) break;
                            attackStep = 2;
                            break;
                    }
                } else {
                    switch (attackStep) {
                        case 0:
                            if (!playAnimFrames(g, enemyAnimators[Enemy.attackTypeOf(enemy.kind)], enemy.skillSlot, enemyFrames)) break;
                            attackStep = 2;
                            break;
                    }
                }
                drawDialogTitle(g, Enemy.attackTypeOf(enemy.kind));
                if (attackStep == 2) {
                    if (!enemyAnimators[Enemy.attackTypeOf(enemy.kind)].needsReset) enemyAnimators[Enemy.attackTypeOf(enemy.kind)].needsReset = true;
                    if (!heroAnimators[hero.kind].needsReset) heroAnimators[hero.kind].needsReset = true;
                    attackStep = 0;
                    dialogLines = null;
                    scrollX = 0;
                    phase = 3;
                    // Same truncation to tens as the hero's roll. Phase 3 then branches on
                    // enemy.hit.
                    if (enemy.rollHitChance(hero)) damageLeft = damageShown = enemy.computeDamage(hero) / 10 * 10;
                }
                break;
            // The hero loses 10 hp per frame, clamped at 0, and reacts with 6 or 5 on a hit and 4
            // on a dodge.
            case 3:
                ++frameTick;
                drawBackgroundReverse(g, WarChessCanvas.level);
                if (damageLeft > 0) {
                    damageLeft -= 10;
                    if (damageLeft <= 0) damageLeft = 0;
                    hero.hp -= 10;
                    if (hero.hp <= 0) hero.hp = 0;
                }
                drawHeroBlood(g, hero);
                if (enemy.hit) {
                    if (dialogLines == null) dialogLines = WarChessCanvas.wrapText(BattleUnit.randomHitQuote(), dialogWidth);
                    if (enemy.isNoTarget()) {
                        switch (attackStep) {
                            case 0:
                                if (!playAnimFrames(g, heroAnimators[hero.kind], 6, heroFrames)) break;
                                attackStep = 1;
                                break;
                            case 1:
                                playAnimFrames(g, heroAnimators[hero.kind], 7, heroFrames);
                                break;
                        }
                    } else {
                        switch (attackStep) {
                            case 0:
                                if (!playAnimFrames(g, heroAnimators[hero.kind], 5, heroFrames)) break;
                                attackStep = 1;
                                break;
                            case 1:
                                playAnimFrames(g, heroAnimators[hero.kind], 7, heroFrames);
                                break;
                        }
                    }
                    if (frameTick < 15) {
                        g.setColor(0);
                        drawNumber(g, 88, 104, damageShown);
                    }
                } else {
                    if (dialogLines == null) dialogLines = WarChessCanvas.wrapText(BattleUnit.randomDodgeQuote(), dialogWidth);
                    switch (attackStep) {
                        case 0:
                            // The enemy's skill effect is drawn mirrored to face the hero.
                            if (!enemy.isNoTarget()) drawSkillEffect(g, enemy.currentAttackType() - 1, true);
                            if (!playAnimFrames(g, heroAnimators[hero.kind], 4, heroFrames)) break;
                            attackStep = 1;
                            break;
                        case 1:
                            playAnimFrames(g, heroAnimators[hero.kind], 7, heroFrames);
                            break;
                    }
                }
                drawDialog(g, dialogLines, hero.kind);
                // Unlike phase 1, a dead hero is not handled here. Phase 4 checks hp only after
                // the fade completes.
                if (frameTick >= 25) {
                    if (!heroAnimators[hero.kind].needsReset) heroAnimators[hero.kind].needsReset = true;
                    attackStep = 0;
                    frameTick = 0;
                    phase = 4;
                    aidaAnimator.needsReset = true;
                }
                break;
            // Keeps redrawing the scene, with the hero looping index 7, until fadeScreen reports
            // the fade done. It then removes the hero if its hp is 0 and hands over with
            // setFadeState(1).
            case 4:
                drawBackgroundReverse(g, WarChessCanvas.level);
                drawHeroBlood(g, hero);
                playAnimFrames(g, heroAnimators[hero.kind], 7, heroFrames);
                drawDialog(g, dialogLines, hero.kind);
                if (WarChessCanvas.fadeScreen(g, true)) {
                    if (!heroAnimators[hero.kind].needsReset) heroAnimators[hero.kind].needsReset = true;
                    if (hero.hp == 0) {
                        WarChessCanvas.setExplosion(hero.posY, hero.posX);
                        GameMap.removeEntity(hero);
                    }
                    dialogLines = null;
                    scrollX = 0;
                    phase = 0;
                    WarChessCanvas.setFadeState(1);
                    return true;
                }
        }
        return false;
    }

    /**
     * Runs the same five phases as drawFightHeroFirst with the order reversed. Phase 0 is the
     * enemy's attack and phase 1 drains the hero's hp, ending the battle at once if the hero dies.
     * Phase 2 is the hero's counter, phase 3 drains the enemy and phase 4 is the fade. It marks
     * enemy.acted instead of hero.acted, and it removes a dead enemy only after the fade.
     */
    public static boolean drawFightEnemyFirst(Graphics g, BattleUnit hero, Enemy enemy) {
        if (guardKey8 != Guard.protect[8]) return false;
        if (tx1 == null) tx1 = WarChessCanvas.loadImage("/tx1.png");
        if (tx2 == null) tx2 = WarChessCanvas.loadImage("/tx2.png");
        if (heroFrames == null) heroFrames = new Image[]{WarChessCanvas.loadImage("/hero" + hero.kind + ".png"), tx1, tx2};
        if (enemyFrames == null) enemyFrames = new Image[]{WarChessCanvas.loadImage("/enemy" + Enemy.attackTypeOf(enemy.kind) + ".png"), tx1, tx2};

        switch (phase) {
            case 0:
                if (dialogLines == null) dialogLines = WarChessCanvas.wrapText(Enemy.randomTaunt(), dialogWidth);
                drawBackgroundReverse(g, WarChessCanvas.level);
                drawEnemyBlood(g, enemy);
                if (enemy.isNoTarget()) {
                    switch (attackStep) {
                        case 0:
                            if (!playAnimFrames(g, enemyAnimators[Enemy.attackTypeOf(enemy.kind)], 3, enemyFrames)) break;
                            attackStep = 1;
                            break;
                        case 1:
                            playAnimFrames(g, heroAnimators[hero.kind], 7, heroFrames);
                            if (!playAnimFrames(g, enemyAnimators[Enemy.attackTypeOf(enemy.kind)], enemy.skillSlot, enemyFrames)) break;
                            attackStep = 2;
                            break;
                    }
                } else {
                    switch (attackStep) {
                        case 0:
                            if (!playAnimFrames(g, enemyAnimators[Enemy.attackTypeOf(enemy.kind)], enemy.skillSlot, enemyFrames)) break;
                            attackStep = 2;
                            break;
                    }
                }
                drawDialogTitle(g, Enemy.attackTypeOf(enemy.kind));
                if (attackStep == 2) {
                    if (!enemyAnimators[Enemy.attackTypeOf(enemy.kind)].needsReset) enemyAnimators[Enemy.attackTypeOf(enemy.kind)].needsReset = true;
                    if (!heroAnimators[hero.kind].needsReset) heroAnimators[hero.kind].needsReset = true;
                    attackStep = 0;
                    dialogLines = null;
                    scrollX = 0;
                    phase = 1;
                    if (enemy.rollHitChance(hero)) damageLeft = damageShown = enemy.computeDamage(hero) / 10 * 10;
                    // Set after the roll, whether or not the attack hit.
                    enemy.acted = true;
                }
                break;
            case 1:
                ++frameTick;
                drawBackgroundReverse(g, WarChessCanvas.level);
                if (damageLeft > 0) {
                    damageLeft -= 10;
                    if (damageLeft <= 0) damageLeft = 0;
                    hero.hp -= 10;
                    if (hero.hp <= 0) hero.hp = 0;
                }
                drawHeroBlood(g, hero);
                if (enemy.hit) {
                    if (dialogLines == null) dialogLines = WarChessCanvas.wrapText(BattleUnit.randomHitQuote(), dialogWidth);
                    if (enemy.isNoTarget()) {
                        switch (attackStep) {
                            case 0:
                                if (!playAnimFrames(g, heroAnimators[hero.kind], 6, heroFrames)) break;
                                attackStep = 1;
                                break;
                            case 1:
                                playAnimFrames(g, heroAnimators[hero.kind], 7, heroFrames);
                                break;
                        }
                    } else {
                        switch (attackStep) {
                            case 0:
                                if (!playAnimFrames(g, heroAnimators[hero.kind], 5, heroFrames)) break;
                                attackStep = 1;
                                break;
                            case 1:
                                playAnimFrames(g, heroAnimators[hero.kind], 7, heroFrames);
                                break;
                        }
                    }
                    if (frameTick < 15) drawNumber(g, 88, 104, damageShown);
                } else {
                    if (dialogLines == null) dialogLines = WarChessCanvas.wrapText(BattleUnit.randomDodgeQuote(), dialogWidth);
                    switch (attackStep) {
                        case 0:
                            if (!enemy.isNoTarget()) drawSkillEffect(g, enemy.currentAttackType() - 1, true);
                            if (!playAnimFrames(g, heroAnimators[hero.kind], 4, heroFrames)) break;
                            attackStep = 1;
                            break;
                        case 1:
                            playAnimFrames(g, heroAnimators[hero.kind], 7, heroFrames);
                            break;
                    }
                }
                drawDialog(g, dialogLines, hero.kind);
                if (frameTick >= 25) {
                    // A dead hero ends the battle here without a counterattack or fade. No attack
                    // result is applied, and the hero's tile gets the explosion.
                    if (hero.hp == 0) {
                        attackStep = 0;
                        dialogLines = null;
                        frameTick = 0;
                        scrollX = 0;
                        phase = 0;
                        WarChessCanvas.setExplosion(hero.posY, hero.posX);
                        GameMap.removeEntity(hero);
                        aidaAnimator.needsReset = true;
                        return true;
                    }
                    if (!heroAnimators[hero.kind].needsReset) heroAnimators[hero.kind].needsReset = true;
                    attackStep = 0;
                    dialogLines = null;
                    frameTick = 0;
                    scrollX = 0;
                    phase = 2;
                    aidaAnimator.needsReset = true;
                }
                break;
            case 2:
                if (dialogLines == null) dialogLines = WarChessCanvas.wrapText(BattleUnit.randomStartQuote(), dialogWidth);
                drawBackgroundByIndex(g, WarChessCanvas.level);
                drawHeroBlood(g, hero);
                if (hero.isCurrentSkillNone()) {
                    switch (attackStep) {
                        case 0:
                            if (!playAnimFrames(g, heroAnimators[hero.kind], 3, heroFrames)) break;
                            attackStep = 1;
                            break;
                        case 1:
                            playAnimFrames(g, enemyAnimators[Enemy.attackTypeOf(enemy.kind)], 7, enemyFrames);
                            if (!playAnimFrames(g, heroAnimators[hero.kind], hero.skillSlot, heroFrames)) break;
                            attackStep = 2;
                            break;
                    }
                } else {
                    switch (attackStep) {
                        case 0:
                            if (!playAnimFrames(g, heroAnimators[hero.kind], hero.skillSlot, heroFrames)) break;
                            attackStep = 2;
                            break;
                    }
                }
                drawDialog(g, dialogLines, hero.kind);
                if (attackStep == 2) {
                    if (!heroAnimators[hero.kind].needsReset) heroAnimators[hero.kind].needsReset = true;
                    if (!enemyAnimators[Enemy.attackTypeOf(enemy.kind)].needsReset) enemyAnimators[Enemy.attackTypeOf(enemy.kind)].needsReset = true;
                    // The roll happens before attackStep and dialogLines are reset; phase 3 reads
                    // hero.hit and damageLeft.
                    if (hero.rollHit(enemy)) damageLeft = damageShown = hero.calcDamage(enemy) / 10 * 10;
                    attackStep = 0;
                    scrollX = 0;
                    phase = 3;
                    dialogLines = null;
                }
                break;
            case 3:
                ++frameTick;
                drawBackgroundByIndex(g, WarChessCanvas.level);
                if (damageLeft > 0) {
                    damageLeft -= 10;
                    if (damageLeft <= 0) damageLeft = 0;
                    enemy.hp -= 10;
                    if (enemy.hp <= 0) enemy.hp = 0;
                }
                drawEnemyBlood(g, enemy);
                if (hero.hit) {
                    if (dialogLines == null) dialogLines = WarChessCanvas.wrapText(Enemy.randomHitMessage(), dialogWidth);
                    if (hero.isCurrentSkillNone()) {
                        switch (attackStep) {
                            case 0:
                                if (!playAnimFrames(g, enemyAnimators[Enemy.attackTypeOf(enemy.kind)], 6, enemyFrames)) break;
                                attackStep = 1;
                                break;
                            case 1:
                                playAnimFrames(g, enemyAnimators[Enemy.attackTypeOf(enemy.kind)], 7, enemyFrames);
                                break;
                        }
                    } else {
                        switch (attackStep) {
                            case 0:
                                if (!playAnimFrames(g, enemyAnimators[Enemy.attackTypeOf(enemy.kind)], 5, enemyFrames)) break;
                                attackStep = 1;
                                break;
                            case 1:
                                playAnimFrames(g, enemyAnimators[Enemy.attackTypeOf(enemy.kind)], 7, enemyFrames);
                                break;
                        }
                    }
                    if (frameTick < 15) drawNumber(g, 88, 104, damageShown);
                } else {
                    if (dialogLines == null) dialogLines = WarChessCanvas.wrapText(Enemy.randomDodgeMessage(), dialogWidth);
                    switch (attackStep) {
                        case 0:
                            if (!hero.isCurrentSkillNone()) drawSkillEffect(g, hero.getCurrentSkill() - 1, false);
                            if (!playAnimFrames(g, enemyAnimators[Enemy.attackTypeOf(enemy.kind)], 4, enemyFrames)) break;
                            attackStep = 1;
                            break;
                        case 1:
                            playAnimFrames(g, enemyAnimators[Enemy.attackTypeOf(enemy.kind)], 7, enemyFrames);
                            break;
                    }
                }
                drawDialogTitle(g, Enemy.attackTypeOf(enemy.kind));
                if (frameTick >= 25) {
                    if (!enemyAnimators[Enemy.attackTypeOf(enemy.kind)].needsReset) enemyAnimators[Enemy.attackTypeOf(enemy.kind)].needsReset = true;
                    // Clears the hero's skill choice once its counterattack has been shown.
                    hero.setSkillIndex(0);
                    attackStep = 0;
                    frameTick = 0;
                    phase = 4;
                    aidaAnimator.needsReset = true;
                }
                break;
            case 4:
                drawBackgroundByIndex(g, WarChessCanvas.level);
                drawEnemyBlood(g, enemy);
                playAnimFrames(g, enemyAnimators[Enemy.attackTypeOf(enemy.kind)], 7, enemyFrames);
                drawDialogTitle(g, Enemy.attackTypeOf(enemy.kind));
                if (WarChessCanvas.fadeScreen(g, true)) {
                    if (!enemyAnimators[Enemy.attackTypeOf(enemy.kind)].needsReset) enemyAnimators[Enemy.attackTypeOf(enemy.kind)].needsReset = true;
                    // Enemy death is checked only here, so the dying enemy's reaction and the fade
                    // still play before it is removed.
                    if (enemy.hp == 0) {
                        hero.applyAttackResult(enemy);
                        WarChessCanvas.setExplosion(enemy.posY, enemy.posX);
                        GameMap.removeItem(enemy);
                    }
                    dialogLines = null;
                    scrollX = 0;
                    phase = 0;
                    WarChessCanvas.setFadeState(1);
                    return true;
                }
        }
        return false;
    }

    /**
     * Three-phase battle in which only the enemy attacks: 0 attack, 1 hero takes damage, 2
     * fade-out. A dead hero is removed only after the fade. Neither side's acted flag is set here.
     */
    public static boolean drawFightNoCounter(Graphics g, BattleUnit hero, Enemy enemy) {
        if (guardKey12 != Guard.protect[12]) return false;
        if (tx1 == null) tx1 = WarChessCanvas.loadImage("/tx1.png");
        if (tx2 == null) tx2 = WarChessCanvas.loadImage("/tx2.png");
        if (heroFrames == null) heroFrames = new Image[]{WarChessCanvas.loadImage("/hero" + hero.kind + ".png"), tx1, tx2};
        if (enemyFrames == null) enemyFrames = new Image[]{WarChessCanvas.loadImage("/enemy" + Enemy.attackTypeOf(enemy.kind) + ".png"), tx1, tx2};

        switch (phase) {
            case 0:
                if (dialogLines == null) dialogLines = WarChessCanvas.wrapText(Enemy.randomTaunt(), dialogWidth);
                drawBackgroundReverse(g, WarChessCanvas.level);
                drawEnemyBlood(g, enemy);
                if (enemy.isNoTarget()) {
                    switch (attackStep) {
                        case 0:
                            if (!playAnimFrames(g, enemyAnimators[Enemy.attackTypeOf(enemy.kind)], 3, enemyFrames)) break;
                            attackStep = 1;
                            break;
                        case 1:
                            playAnimFrames(g, heroAnimators[hero.kind], 7, heroFrames);
                            // Uses fixed animation 0 where the other fight methods use
                            // enemy.skillSlot.
                            if (!playAnimFrames(g, enemyAnimators[Enemy.attackTypeOf(enemy.kind)], 0, enemyFrames)) break;
                            attackStep = 2;
                            break;
                    }
                } else {
                    switch (attackStep) {
                        case 0:
                            if (!playAnimFrames(g, enemyAnimators[Enemy.attackTypeOf(enemy.kind)], enemy.skillSlot, enemyFrames)) break;
                            attackStep = 2;
                            break;
                    }
                }
                drawDialogTitle(g, Enemy.attackTypeOf(enemy.kind));
                if (attackStep == 2) {
                    if (!enemyAnimators[Enemy.attackTypeOf(enemy.kind)].needsReset) enemyAnimators[Enemy.attackTypeOf(enemy.kind)].needsReset = true;
                    if (!heroAnimators[hero.kind].needsReset) heroAnimators[hero.kind].needsReset = true;
                    attackStep = 0;
                    dialogLines = null;
                    scrollX = 0;
                    phase = 1;
                    if (enemy.rollHitChance(hero)) damageLeft = damageShown = enemy.computeDamage(hero) / 10 * 10;
                }
                break;
            case 1:
                ++frameTick;
                drawBackgroundReverse(g, WarChessCanvas.level);
                if (damageLeft > 0) {
                    damageLeft -= 10;
                    if (damageLeft <= 0) damageLeft = 0;
                    hero.hp -= 10;
                    if (hero.hp <= 0) hero.hp = 0;
                }
                drawHeroBlood(g, hero);
                if (enemy.hit) {
                    if (dialogLines == null) dialogLines = WarChessCanvas.wrapText(BattleUnit.randomHitQuote(), dialogWidth);
                    if (enemy.isNoTarget()) {
                        switch (attackStep) {
                            case 0:
                                if (!playAnimFrames(g, heroAnimators[hero.kind], 6, heroFrames)) break;
                                attackStep = 1;
                                break;
                            case 1:
                                playAnimFrames(g, heroAnimators[hero.kind], 7, heroFrames);
                                break;
                        }
                    } else {
                        switch (attackStep) {
                            case 0:
                                if (!playAnimFrames(g, heroAnimators[hero.kind], 5, heroFrames)) break;
                                attackStep = 1;
                                break;
                            case 1:
                                playAnimFrames(g, heroAnimators[hero.kind], 7, heroFrames);
                                break;
                        }
                    }
                    if (frameTick < 15) drawNumber(g, 88, 104, damageShown);
                } else {
                    if (dialogLines == null) dialogLines = WarChessCanvas.wrapText(BattleUnit.randomDodgeQuote(), dialogWidth);
                    switch (attackStep) {
                        case 0:
                            if (!enemy.isNoTarget()) drawSkillEffect(g, enemy.currentAttackType() - 1, true);
                            if (!playAnimFrames(g, heroAnimators[hero.kind], 4, heroFrames)) break;
                            attackStep = 1;
                            break;
                        case 1:
                            playAnimFrames(g, heroAnimators[hero.kind], 7, heroFrames);
                            break;
                    }
                }
                drawDialog(g, dialogLines, hero.kind);
                // dialogLines is not cleared here, so the hero's last quote stays on screen
                // through the fade.
                if (frameTick >= 25) {
                    if (!heroAnimators[hero.kind].needsReset) heroAnimators[hero.kind].needsReset = true;
                    attackStep = 0;
                    frameTick = 0;
                    scrollX = 0;
                    phase = 2;
                    aidaAnimator.needsReset = true;
                }
                break;
            // Loops the hero's index 7 under the fade. It removes the hero if its hp reached 0,
            // then returns true.
            case 2:
                drawBackgroundByIndex(g, WarChessCanvas.level);
                drawHeroBlood(g, hero);
                playAnimFrames(g, heroAnimators[hero.kind], 7, heroFrames);
                drawDialog(g, dialogLines, hero.kind);
                if (WarChessCanvas.fadeScreen(g, true)) {
                    if (!heroAnimators[hero.kind].needsReset) heroAnimators[hero.kind].needsReset = true;
                    if (hero.hp == 0) {
                        WarChessCanvas.setExplosion(hero.posY, hero.posX);
                        GameMap.removeEntity(hero);
                    }
                    scrollX = 0;
                    phase = 0;
                    dialogLines = null;
                    WarChessCanvas.setFadeState(1);
                    return true;
                }
        }
        return false;
    }

    /**
     * Draws the hero HP frame at the top left, then reveals the left part of the bar in proportion
     * to hp. For example, a 60 px bar with 45 of 90 hp gives 45*100/90 = 50 percent, which is 30
     * px. maxHp must be nonzero.
     */
    private static void drawHeroBlood(Graphics g, BattleUnit hero) {
        if (guardKey9 != Guard.protect[9]) return;
        if (bloodRect == null) bloodRect = WarChessCanvas.loadImage("/bloodRect.png");
        if (bloodBar == null) bloodBar = WarChessCanvas.loadImage("/blood.png");
        WarChessCanvas.drawRegion(bloodRect, 0, 0, bloodRect.getWidth(), bloodRect.getHeight(), 2, 0, 0, 0);
        int width = bloodBar.getWidth() * (hero.hp * 100 / hero.maxHp) / 100;
        g.setClip(11, 6, width, bloodBar.getHeight());
        g.drawImage(bloodBar, 11, 6, 0);
        WarChessCanvas.clipScreen(g);
        g.setColor(0x00FFFFFF);
        // Anchor 17 is HCENTER | TOP, so the text is centred on the frame's midpoint.
        g.drawString(hero.hp + "/" + hero.maxHp, bloodRect.getWidth() >> 1, 14, 17);
    }

    /**
     * Enemy counterpart at the top right. Anchor 24 is TOP | RIGHT, which puts the frame's right
     * edge at x 176.
     */
    private static void drawEnemyBlood(Graphics g, Enemy enemy) {
        if (guardKey9 != Guard.protect[9]) return;
        if (bloodRect == null) bloodRect = WarChessCanvas.loadImage("/bloodRect.png");
        if (bloodBar == null) bloodBar = WarChessCanvas.loadImage("/blood.png");
        g.drawImage(bloodRect, 176, 0, 24);
        int width = bloodBar.getWidth() * (enemy.hp * 100 / enemy.maxHp) / 100;
        // Simplifies to 165 - width, so the visible part is the rightmost width pixels, ending at
        // x 165. For example, a 60 px bar at 30 px shows x 135 to 165, so the bar empties from
        // left to right.
        int clipX = 165 - bloodBar.getWidth() + (bloodBar.getWidth() - width);
        g.setClip(clipX, 6, width, bloodBar.getHeight());
        g.drawImage(bloodBar, 165 - bloodBar.getWidth(), 6, 0);
        WarChessCanvas.clipScreen(g);
        g.setColor(0x00FFFFFF);
        g.drawString(enemy.hp + "/" + enemy.maxHp, 165 - bloodBar.getWidth() + (bloodRect.getWidth() >> 1), 14, 17);
    }

    /**
     * Clears the screen to black, then draws the scrolling scene for the level. Levels 0, 1, 2 and
     * 7 use back0, levels 3 and 4 back1, and levels 5 and 6 back2. Any other level leaves only the
     * black fill.
     */
    private static void drawBackgroundByIndex(Graphics g, int mapIndex) {
        if (guardKey10 != Guard.protect[10]) return;
        WarChessCanvas.fillScreen(g, 0);
        switch (mapIndex) {
            case 0:
                drawBack0Scroll(g, true);
                break;
            case 1:
                drawBack0Scroll(g, true);
                break;
            case 2:
                drawBack0Scroll(g, true);
                break;
            case 3:
                drawBack1Scroll(g, true);
                break;
            case 4:
                drawBack1Scroll(g, true);
                break;
            case 5:
                drawBack2Scroll(g, true);
                break;
            case 6:
                drawBack2Scroll(g, true);
                break;
            case 7:
                drawBack0Scroll(g, true);
                break;
        }
    }

    /**
     * Same level mapping scrolling the opposite way. The fight methods use it while the enemy
     * attacks, so the scroll direction follows the attacker.
     */
    private static void drawBackgroundReverse(Graphics g, int mapIndex) {
        if (guardKey12 != Guard.protect[12]) return;
        WarChessCanvas.fillScreen(g, 0);
        switch (mapIndex) {
            case 0:
                drawBack0Scroll(g, false);
                break;
            case 1:
                drawBack0Scroll(g, false);
                break;
            case 2:
                drawBack0Scroll(g, false);
                break;
            case 3:
                drawBack1Scroll(g, false);
                break;
            case 4:
                drawBack1Scroll(g, false);
                break;
            case 5:
                drawBack2Scroll(g, false);
                break;
            case 6:
                drawBack2Scroll(g, false);
                break;
            case 7:
                drawBack0Scroll(g, false);
                break;
        }
    }

    /**
     * Shows one 11 x 11 cell of the icon image. Active draws the cell at the image origin, while
     * inactive shifts the image 11 px left so the next cell shows through the clip.
     */
    public static void drawGongfanIcon(Graphics g, int x, int y, boolean active) {
        if (guardKey13 != Guard.protect[13]) return;
        if (gongfanImage == null) gongfanImage = WarChessCanvas.loadImage("/gongfan.png");
        g.setClip(x, y, 11, 11);
        if (active) g.drawImage(gongfanImage, x, y, 0);
        else g.drawImage(gongfanImage, x - 11, y, 0);
        WarChessCanvas.clipScreen(g);
    }

    /**
     * Moves the scene one pixel per call and tiles a second copy to cover the gap. Leftward, the
     * copy goes to the right once the first copy's right edge passes x 176, and scrollX wraps to 0
     * when that edge is off screen. For example, a 200 px image wraps at scrollX -201. Rightward,
     * the copy goes to the left once scrollX > 0, and scrollX wraps after passing 176.
     */
    private static void drawBack0Scroll(Graphics g, boolean leftToRight) {
        if (guardKey9 != Guard.protect[9]) return;
        if (back0Image == null) back0Image = WarChessCanvas.loadImage("/back0_0.png");
        if (leftToRight) {
            scrollX--;
            g.drawImage(back0Image, scrollX, 0, 0);
            if (scrollX + back0Image.getWidth() < 176) {
                g.drawImage(back0Image, scrollX + back0Image.getWidth(), 0, 0);
                if (scrollX + back0Image.getWidth() < 0) scrollX = 0;
            }
        } else {
            scrollX++;
            g.drawImage(back0Image, scrollX, 0, 0);
            if (scrollX > 0) {
                g.drawImage(back0Image, scrollX - back0Image.getWidth(), 0, 0);
                if (scrollX > 176) scrollX = 0;
            }
        }
    }

    /**
     * Same scroll as drawBack0Scroll, with the bottom half stacked under the top half and moved by
     * the same offset. The wrap tests use only the top image's width.
     */
    private static void drawBack1Scroll(Graphics g, boolean leftToRight) {
        if (guardKey10 != Guard.protect[10]) return;
        if (back1Top == null) back1Top = WarChessCanvas.loadImage("/back1_0.png");
        if (back1Bottom == null) back1Bottom = WarChessCanvas.loadImage("/back1_1.png");
        if (leftToRight) {
            scrollX--;
            g.drawImage(back1Top, scrollX, 0, 0);
            g.drawImage(back1Bottom, scrollX, back1Top.getHeight(), 0);
            if (scrollX + back1Top.getWidth() < 176) {
                g.drawImage(back1Top, scrollX + back1Top.getWidth(), 0, 0);
                g.drawImage(back1Bottom, scrollX + back1Bottom.getWidth(), back1Top.getHeight(), 0);
                if (scrollX + back1Top.getWidth() < 0) scrollX = 0;
            }
        } else {
            scrollX++;
            g.drawImage(back1Top, scrollX, 0, 0);
            g.drawImage(back1Bottom, scrollX, back1Top.getHeight(), 0);
            if (scrollX > 0) {
                g.drawImage(back1Top, scrollX - back1Top.getWidth(), 0, 0);
                g.drawImage(back1Bottom, scrollX - back1Bottom.getWidth(), back1Top.getHeight(), 0);
                if (scrollX > 176) scrollX = 0;
            }
        }
    }

    /**
     * Same two-part scroll as drawBack1Scroll with the back2 images.
     */
    private static void drawBack2Scroll(Graphics g, boolean leftToRight) {
        if (guardKey9 != Guard.protect[9]) return;
        if (back2Top == null) back2Top = WarChessCanvas.loadImage("/back2_0.png");
        if (back2Bottom == null) back2Bottom = WarChessCanvas.loadImage("/back2_1.png");
        if (leftToRight) {
            scrollX--;
            g.drawImage(back2Top, scrollX, 0, 0);
            g.drawImage(back2Bottom, scrollX, back2Top.getHeight(), 0);
            if (scrollX + back2Top.getWidth() < 176) {
                g.drawImage(back2Top, scrollX + back2Top.getWidth(), 0, 0);
                g.drawImage(back2Bottom, scrollX + back2Bottom.getWidth(), back2Top.getHeight(), 0);
                if (scrollX + back2Top.getWidth() < 0) scrollX = 0;
            }
        } else {
            scrollX++;
            g.drawImage(back2Top, scrollX, 0, 0);
            g.drawImage(back2Bottom, scrollX, back2Top.getHeight(), 0);
            if (scrollX > 0) {
                g.drawImage(back2Top, scrollX - back2Top.getWidth(), 0, 0);
                g.drawImage(back2Bottom, scrollX - back2Bottom.getWidth(), back2Top.getHeight(), 0);
                if (scrollX > 176) scrollX = 0;
            }
        }
    }

    /**
     * Hero-side dialog on a 176 x 208 screen. The box sits 1 px above the bottom and the title is
     * anchored to the bottom-left corner. Text lines start 8 px below the box top at x 61, spaced
     * by font height. lines must be non-null.
     */
    public static void drawDialog(Graphics g, String[] lines, int type) {
        if (guardKey9 != Guard.protect[9]) return;
        if (dialogBox == null) dialogBox = WarChessCanvas.loadImage("/dialog.png");
        int height = dialogBox.getHeight();
        int dialogLeftX = 176 - dialogWidth - 5;
        int dialogTopY = 208 - height - 1;

        // The title is chosen only while null, so it keeps the first type drawn until releaseTitle
        // or releaseDialog. A type outside 0 to 5 leaves it null.
        if (titleImage == null) {
            switch (type) {
                case 0:
                    titleImage = WarChessCanvas.loadImage("/title0.png");
                    break;
                case 1:
                    titleImage = WarChessCanvas.loadImage("/title1.png");
                    break;
                case 2:
                    titleImage = WarChessCanvas.loadImage("/title2.png");
                    break;
                case 3:
                    titleImage = WarChessCanvas.loadImage("/title3.png");
                    break;
                case 4:
                    titleImage = WarChessCanvas.loadImage("/title4.png");
                    break;
                case 5:
                    titleImage = WarChessCanvas.loadImage("/title5.png");
                    break;
            }
        }

        g.drawImage(dialogBox, 0, dialogTopY, 0);
        g.drawImage(titleImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(0x00FFFFFF);
        for (int i = 0; i < lines.length; ++i)
            g.drawString(lines[i], dialogLeftX, dialogTopY + 8 + i * WarChessCanvas.fontHeight(), 0);
    }

    /**
     * Lets the next drawDialog load the title for a possibly different type.
     */
    public static void releaseTitle() {
        if (guardKey12 != Guard.protect[12]) return;
        titleImage = null;
        System.gc();
    }

    public static void releaseDialog() {
        if (guardKey11 != Guard.protect[11]) return;
        titleImage = null;
        dialogBox = null;
        System.gc();
    }

    /**
     * Enemy-side dialog with the box at fixed y 157 and text from y 165. It reads the shared
     * dialogLines rather than a parameter and sets no colour, so it uses whatever colour earlier
     * drawing left. dtitleImage is chosen by type 0 to 4 only while null and cleared by
     * releaseBattleImages.
     */
    private static void drawDialogTitle(Graphics g, int type) {
        if (guardKey8 != Guard.protect[8]) return;
        if (dialogBox == null) dialogBox = WarChessCanvas.loadImage("/dialog.png");
        int dialogLeftX = 176 - dialogWidth - 5;

        if (dtitleImage == null) {
            switch (type) {
                case 0:
                    dtitleImage = WarChessCanvas.loadImage("/Dtitle0.png");
                    break;
                case 1:
                    dtitleImage = WarChessCanvas.loadImage("/Dtitle1.png");
                    break;
                case 2:
                    dtitleImage = WarChessCanvas.loadImage("/Dtitle2.png");
                    break;
                case 3:
                    dtitleImage = WarChessCanvas.loadImage("/Dtitle3.png");
                    break;
                case 4:
                    dtitleImage = WarChessCanvas.loadImage("/Dtitle4.png");
                    break;
            }
        }

        g.drawImage(dialogBox, 0, 157, 0);
        g.drawImage(dtitleImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        for (int i = 0; i < dialogLines.length; ++i)
            g.drawString(dialogLines[i], dialogLeftX, 165 + i * WarChessCanvas.fontHeight(), 0);
    }

    /**
     * Draws cell 10 of the 11 x 15 strip at x, then each digit in the following cells. For
     * example, 40 at x 88 puts cell 10 at 88, '4' at 99 and '0' at 110.
     */
    private static void drawNumber(Graphics g, int x, int y, int number) {
        if (guardKey9 != Guard.protect[9]) return;
        if (numImage == null) numImage = WarChessCanvas.loadImage("/num.png");
        g.setClip(x, y, 11, 15);
        g.drawImage(numImage, x - 110, y, 0);
        int[] digits = splitDigits(number);
        for (int i = 0; i < digits.length; ++i) {
            g.setClip(x + 11 + i * 11, y, 11, 15);
            // Shifting the strip left by digit * 11 lines up that digit's cell under the one-cell
            // clip.
            g.drawImage(numImage, x + 11 + i * 11 - digits[i] * 11, y, 0);
        }
        WarChessCanvas.clipScreen(g);
    }

    /**
     * Draws digits from 6 x 9 cells of the small strip and returns the x just past the last digit,
     * so callers can chain more drawing. For example, 305 at x 20 draws at 20, 26 and 32 and
     * returns 38.
     */
    public static int drawSmallNumber(Graphics g, int x, int y, int number) {
        if (guardKey8 != Guard.protect[8]) return 0;
        if (smallNumImage == null) smallNumImage = WarChessCanvas.loadImage("/smallnum.png");
        int[] digits = splitDigits(number);
        for (int i = 0; i < digits.length; ++i) {
            g.setClip(x + i * 6, y, 6, 9);
            g.drawImage(smallNumImage, x + i * 6 - digits[i] * 6, y, 0);
        }
        WarChessCanvas.clipScreen(g);
        return x + 6 * digits.length;
    }

    public static void releaseSmallNum() {
        if (guardKey9 != Guard.protect[9]) return;
        if (smallNumImage != null) smallNumImage = null;
    }

    /**
     * Draws cell 10 of the smallnum1 strip twice, side by side, in 6 x 11 cells.
     */
    public static void drawSmallNum1Pair(Graphics g, int x, int y) {
        if (guardKey9 != Guard.protect[9]) return;
        if (smallNum1Image == null) smallNum1Image = WarChessCanvas.loadImage("/smallnum1.png");
        g.setClip(x, y, 6, 11);
        g.drawImage(smallNum1Image, x - 60, y, 0);
        g.setClip(x + 6, y, 6, 11);
        g.drawImage(smallNum1Image, x + 6 - 60, y, 0);
        WarChessCanvas.clipScreen(g);
    }

    /**
     * Same as drawSmallNumber but reads the smallnum1 strip. It returns the x after the last
     * digit.
     */
    public static int drawSmallNum1(Graphics g, int x, int y, int number) {
        if (guardKey13 != Guard.protect[13]) return 0;
        if (smallNum1Image == null) smallNum1Image = WarChessCanvas.loadImage("/smallnum1.png");
        int[] digits = splitDigits(number);
        for (int i = 0; i < digits.length; ++i) {
            g.setClip(x + i * 6, y, 6, 9);
            g.drawImage(smallNum1Image, x + i * 6 - digits[i] * 6, y, 0);
        }
        WarChessCanvas.clipScreen(g);
        return x + 6 * digits.length;
    }

    public static void releaseSmallNum1() {
        if (guardKey13 != Guard.protect[13]) return;
        if (smallNum1Image != null) smallNum1Image = null;
    }

    public static void releaseGongfan() {
        if (guardKey12 != Guard.protect[12]) return;
        if (gongfanImage != null) gongfanImage = null;
    }

    /**
     * Draws a glyph sequence chosen by level. Each x - k offset selects cell k / 6 of the strip.
     * Levels 0 and 6 draw cell 1 alone. Level 1 draws cells 1, 10 and 3. Levels 2 and 4 draw 1, 10
     * and 2. Level 3 draws 1, 10 and 4. Level 5 draws 2, 10 and 4. Any other level draws nothing.
     */
    public static void drawSkillRange(Graphics g, int x, int y, int level) {
        if (guardKey12 != Guard.protect[12]) return;
        if (smallNum1Image == null) smallNum1Image = WarChessCanvas.loadImage("/smallnum1.png");
        switch (level) {
            case 0:
                g.setClip(x, y, 6, 11);
                g.drawImage(smallNum1Image, x - 6, y, 0);
                WarChessCanvas.clipScreen(g);
                break;
            case 1:
                g.setClip(x, y, 6, 11);
                g.drawImage(smallNum1Image, x - 6, y, 0);
                g.setClip(x + 6, y, 6, 11);
                g.drawImage(smallNum1Image, x + 6 - 60, y, 0);
                g.setClip(x + 12, y, 6, 11);
                g.drawImage(smallNum1Image, x + 12 - 18, y, 0);
                WarChessCanvas.clipScreen(g);
                break;
            case 2:
                g.setClip(x, y, 6, 11);
                g.drawImage(smallNum1Image, x - 6, y, 0);
                g.setClip(x + 6, y, 6, 11);
                g.drawImage(smallNum1Image, x + 6 - 60, y, 0);
                g.setClip(x + 12, y, 6, 11);
                g.drawImage(smallNum1Image, x + 12 - 12, y, 0);
                WarChessCanvas.clipScreen(g);
                break;
            case 3:
                g.setClip(x, y, 6, 11);
                g.drawImage(smallNum1Image, x - 6, y, 0);
                g.setClip(x + 6, y, 6, 11);
                g.drawImage(smallNum1Image, x + 6 - 60, y, 0);
                g.setClip(x + 12, y, 6, 11);
                g.drawImage(smallNum1Image, x + 12 - 24, y, 0);
                WarChessCanvas.clipScreen(g);
                break;
            case 4:
                g.setClip(x, y, 6, 11);
                g.drawImage(smallNum1Image, x - 6, y, 0);
                g.setClip(x + 6, y, 6, 11);
                g.drawImage(smallNum1Image, x + 6 - 60, y, 0);
                g.setClip(x + 12, y, 6, 11);
                g.drawImage(smallNum1Image, x + 12 - 12, y, 0);
                WarChessCanvas.clipScreen(g);
                break;
            case 5:
                g.setClip(x, y, 6, 11);
                g.drawImage(smallNum1Image, x - 12, y, 0);
                g.setClip(x + 6, y, 6, 11);
                g.drawImage(smallNum1Image, x + 6 - 60, y, 0);
                g.setClip(x + 12, y, 6, 11);
                g.drawImage(smallNum1Image, x + 12 - 24, y, 0);
                WarChessCanvas.clipScreen(g);
                break;
            case 6:
                g.setClip(x, y, 6, 11);
                g.drawImage(smallNum1Image, x - 6, y, 0);
                WarChessCanvas.clipScreen(g);
                break;
        }
    }

    /**
     * Shows cell 10 of the small strip at x = right. The return value is the strip origin, right -
     * 60, not the glyph's position.
     */
    public static int drawSmallNumLeft(Graphics g, int right, int y) {
        if (guardKey8 != Guard.protect[8]) return 0;
        if (smallNumImage == null) smallNumImage = WarChessCanvas.loadImage("/smallnum.png");
        int x = right - 60;
        g.setClip(right, y, 6, 9);
        g.drawImage(smallNumImage, x, y, 0);
        WarChessCanvas.clipScreen(g);
        return x;
    }

    /**
     * Shows cell 11 of the smallnum1 strip at x = right and returns the strip origin, right - 66.
     */
    public static int drawSmallNum1Left(Graphics g, int right, int y) {
        if (guardKey8 != Guard.protect[8]) return 0;
        if (smallNum1Image == null) smallNum1Image = WarChessCanvas.loadImage("/smallnum1.png");
        int x = right - 66;
        g.setClip(right, y, 6, 9);
        g.drawImage(smallNum1Image, x, y, 0);
        WarChessCanvas.clipScreen(g);
        return x;
    }

    /**
     * Counts decimal digits by repeated division. Both 0 and 9 give 1, and 305 gives 3 (305, 30,
     * 3). A negative number also gives 1, because its quotient never exceeds 0.
     */
    private static int digitCount(int number) {
        if (guardKey9 != Guard.protect[9]) return 0;
        int count = 1;
        for (int remaining = number; remaining / 10 > 0; remaining /= 10) ++count;
        return count;
    }

    /**
     * Multiplies by ten exponent times. An exponent of 0 or less gives 1, and exponents above 9
     * overflow int.
     */
    private static int powerOfTen(int exponent) {
        if (guardKey8 != Guard.protect[8]) return 0;
        int result = 1;
        for (int i = 0; i < exponent; ++i) result *= 10;
        return result;
    }

    /**
     * Returns the digits most significant first. For 305 that is 305/100%10 = 3, 305/10%10 = 0 and
     * 305%10 = 5. Any number below 10, negatives included, comes back as a single element holding
     * the number itself.
     */
    private static int[] splitDigits(int number) {
        if (guardKey11 != Guard.protect[11]) return null;
        if (number < 10) return new int[]{number};
        int[] result = new int[digitCount(number)];
        for (int i = 0; i < result.length; ++i)
            result[i] = number / powerOfTen(result.length - 1 - i) % 10;
        return result;
    }

    /**
     * Plays the aida effect animIndex at screen centre over tx1, flipped to match mirror. It
     * returns true on the frame the effect finishes; the fight methods ignore the result. tx1Frame
     * is only an alias, so releaseBattleImages clears both together.
     */
    private static boolean drawSkillEffect(Graphics g, int animIndex, boolean mirror) {
        if (guardKey8 != Guard.protect[8]) return false;
        if (aidaAnimator.flipped != mirror) aidaAnimator.flipped = mirror;
        if (tx1Frame == null) {
            if (tx1 == null) tx1 = WarChessCanvas.loadImage("/tx1.png");
            tx1Frame = tx1;
        }
        return playAnimFrame(g, aidaAnimator, animIndex, tx1Frame);
    }
}
