/*
 * Runs a turn-based grid war game on a 176 × 208 full-screen Nokia canvas. A thread started in the
 * constructor requests a repaint every 80 ms. Each paint first advances frame logic in updateState
 * and then draws in paintScene. Both branch on screenState (logo, intro, main menu, game, help,
 * about, sound, controls, end card) and, inside the game, on subState, a numbered state machine
 * for dialogue, unit selection, movement, targeting, fights, the enemy turn and the repair and
 * upgrade menus between chapters. keyPressed branches on the same two values and gives each key to
 * a per-state handler; handlers change state through setSubState, which also switches music and
 * frees images. State lives in static fields here and in GameMap, BattleView, BattleUnit and
 * Enemy; draw methods load images lazily, paired release methods null them, and progress is saved
 * to a record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Extends FullCanvas, so the game covers the whole display and receives the soft keys as negative
 * key codes. As a Runnable it is also the body of the repaint thread started in its own
 * constructor. Nearly all game state is static, so a second instance would share it with the
 * first.
 */
public final class WarChessCanvas extends FullCanvas implements Runnable
{
    //
    // 变量(Fields)
    public static Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    //状态变量
    private static byte screenState;
    /**
     * Battle sub-state, read only while screenState is 2 and changed only through setSubState. 0
     * is the map; 1 to 12 and 25 are player menus, movement and targeting; 13 to 16 the enemy
     * turn; 17 to 24 the pass menu with its repair and upgrade screens; 26 to 29 and 36 map attack
     * sequences; 30 and 31 restore choices; 32 to 35 the player's answer to an enemy attack.
     */
    private static short subState;
    /**
     * Picks the panel that state 1 shows: 0 the action menu of selectedUnit, 1 the card of
     * selectedEnemy. handleMapKey sets it in the same step that enters state 1.
     */
    private static byte selectionKind;
    /**
     * State 2 reads it in key handling, updating and drawing, and only the value 0 is handled, so
     * any other value leaves state 2 without a panel, a cursor or keys.
     */
    private static byte turnState;
    /**
     * Step of the enemy turn in updateState: 0 picks the next enemy through findAvailableItem, 1
     * waits on that enemy's tickFrame and runs its chosen action. Every way out of step 1 sets it
     * back to 0.
     */
    private static byte enemyPhase;
    /**
     * Active page of the in-game menu: 0 is the end-turn items (endTurnItems), 1 the main items.
     */
    private static byte tab;
    /**
     * Step of the map attack sequences in states 26 to 29 and 36. 0 plays the bomb on a hit or the
     * ten-frame flash on a miss, 1 plays the m.anim result animation. Each sequence resets it to 0
     * when it ends, so the next sequence starts at step 0.
     */
    private static byte attackPhase;
    /**
     * Ends the loop in run; only setScreen(6) sets it.
     */
    private static boolean exitFlag;
    /**
     * While set, paint skips updateState, paintScene draws only the pause screen and keyPressed
     * accepts only the right soft key. Gameplay keys and hideNotify set it.
     */
    private static boolean paused;
    /**
     * In-game menu overlay. While it is set keyPressed sends every game key to handleMenuKey, and
     * paintScene draws the menu over whatever sub-state is current; updateState does not check it,
     * so that sub-state keeps updating underneath.
     */
    private static boolean menuOpen;
    /**
     * False until updateBattle has run the start-of-turn setup, and handleMapKey drops every key
     * until then. startChapter, continueGame, the end card and the pass menu clear it so the setup
     * runs again in a new chapter.
     */
    private static boolean playerTurnStarted;
    /**
     * Set when an enemy chooses to attack. updateState then counts frames in tempNum instead of
     * asking the enemy again, opens the counter choice (15) after six frames and clears it.
     */
    private static boolean thinking;
    /**
     * Set by setExplosion while an explosion is pending at explosionRow, explosionCol. It blocks
     * map input and the enemy turn until the explosion has played.
     */
    private static boolean explosionPending;
    /**
     * Set by flagDefeat. paintScene state 0 then shows loss.png, and handleMapKey ignores the map
     * until the loss timer clears it again.
     */
    public static boolean defeated;
    /**
     * Set by setShowingEnd; while true, state 0 draws drawPassScreen over the map, whose timer
     * opens the pass menu. Only init and startChapter clear it.
     */
    public static boolean showingEnd;
    /**
     * True while the chapter's opening dialogue runs. paintScene draws drawDialogScreen instead of
     * the battle, keys go to advanceDialogue, and updateState leaves state 0 alone.
     * advanceDialogue clears it after the last line.
     */
    public static boolean showDialog;
    /**
     * 1 while the band fade runs in state 0, 13 or 17; paintScene sets it back to 0 on the frame
     * fadeScreen completes. handleMapKey and handlePassMenuKey ignore keys while it is non-zero,
     * and updateState holds the enemy turn while it is 1.
     */
    public static short fadeState;
    /**
     * 1 while a turn banner shows: we.png in state 0, they.png in state 13, each for ten frames of
     * tempNum, after which paintScene sets it back to 0. Map input and the enemy turn both wait on
     * it.
     */
    public static short screenFlag;
    /**
     * Resources spent on repairs and upgrades, stored as a short. startChapter resets it to 0;
     * saveGame stores it and loadGame restores it; handleYesNoKey and spendMoney subtract from it.
     */
    public static short money;
    /**
     * Chapter index 0 to 7; it indexes dialogueLines and dialogueSpeakers.
     */
    public static int level;
    /**
     * Cell of the pending explosion, passed to GameMap.playBomb by drawPendingExplosion. It only
     * means something while explosionPending is set.
     */
    public static int explosionRow;
    public static int explosionCol;
    public static int evasionBonus;

    //绘画类
    private static DirectGraphics dg;
    /**
     * Graphics of the latest paint call; dg wraps it as DirectGraphics. drawRegion draws through
     * both, so it needs at least one paint to have run.
     */
    private static Graphics myG;
    /**
     * The enemy in play: the one whose card is open, the one acting in the enemy turn, or the
     * target of an attack. The fight states pass it to their key handlers and draw methods.
     */
    private static Enemy selectedEnemy;
    /**
     * The player's unit being commanded, or the roster unit a repair or upgrade screen works on.
     * handleInfoKey, handleYesNoKey, handleStatKey and handleReturnKey clear it when they leave
     * their screens.
     */
    private static BattleUnit selectedUnit;
    /**
     * Repair list, also saved by roster index. It is not GameMap.entityList, which feeds the upgrade
     * list.
     */
    public static Vector units = new Vector(5, 1);
    /**
     * Created once in init and reused. startChapter and continueGame call loadLevel on it for each
     * chapter.
     */
    public static GameMap board;

    //动画相关
    public static ResourceData mapAnim;
    /**
     * Animation data behind menuPlayer, which drawMenuCursor plays over 333.png.
     */
    public static ResourceData mainMenuAnim;
    /**
     * Plays m.anim for drawMapAnim at the end of each map attack, with sequence 1 for a hit and 0
     * for a miss.
     */
    public static AnimPlayer mapPlayer;
    /**
     * Drives the main-menu cursor: sequence 0 once after each move of the selection, then sequence
     * 1 while idle. Setting needsReset makes the next draw restart it.
     */
    public static AnimPlayer menuPlayer;
    /**
     * Frames m1.png and m2.png for mapPlayer. drawMapAnim loads them on first use, and the release
     * method of each attack sequence nulls them again.
     */
    public static Image[] mapImages;

    //游戏信息界面
    private static String[] helpLines;
    /**
     * helpLines, aboutLines and controlLines are wrapped once in init and paged later by
     * drawTextList.
     */
    private static String[] aboutLines;
    /**
     * Each '^' in this text forces a line break in wrapText and is dropped from the output.
     */
    private static String controlsText =
            "-操作-^2、4、6、8键与方向键控制光标移动，5键确认。*、#键切换主角，左、右软键为系统菜单，与暂停。";
    private static String[] controlLines;
    /**
     * drawChoiceButton compares its text with backLabel and okLabel through equals to pick a frame
     * of choose.png, so these strings act as keys and not only as labels.
     */
    private static String backLabel = "返回";
    private static String okLabel = "确定";
    /**
     * Only its length is read: it bounds the cursor in handleEndItemsKey and the loop over endMenu
     * in drawEndItems. The item pictures come from endMenu.
     */
    private static String[] endTurnItems = {"回合结束", "重玩本关", "退出游戏"};
    /**
     * Only its length is read, to wrap the main-menu cursor. The visible labels are rows of
     * menu.png picked by the same cursor, so row order, this array and the cases in
     * handleMainMenuKey must agree.
     */
    private static String[] mainMenuItems = {"开始游戏", "继续游戏", "帮助", "关于", "设置", "退出游戏"};
    /**
     * One row per chapter, indexed by level. advanceDialogue walks cursor through the row one line
     * per key press, and drawDialogScreen wraps each line to 110 pixels.
     */
    public static String[][] dialogueLines = {{"成功击退它们了？",
                                                     "嗯，周围清净了",
                                                     "呼，总算可以松口气了。",
                                                     "可恶的资源掠夺者。",
                                                     "是敌机。全员进入警戒状态",
                                                     "好，出击！"},
                                                    {"两位都还好吧。",
                                                            "我没什么啦。到是丽贝卡。。",
                                                            "你什么意思！小看我！",
                                                            "呵……你们两个……",
                                                            "还联系不到她们么丽贝卡？",
                                                            "是。始终没有反应。",
                                                            "也不清楚那边情况如何。。。",
                                                            "你们……两个……小心！",
                                                            "可恶！竟然敢偷袭我?！"},
                                                    {"我联络到主舰了。",
                                                            "哦，太好了。(宝软网分享)",
                                                            "西利亚你那边情况如何？",
                                                            "还行。不过主舰受损严重。",
                                                            "西利亚，后方发现掠夺者!",
                                                            "大家准备出击。"},
                                                    {"敌方来袭，马上备战。保护我方安全。"},
                                                    {"敌方又要向我们发起进攻", "什么！", "她们已经启动了能量填充装置", "一定要在填充完毕前解决敌人"},
                                                    {"大家休息吧，明早准备出发。"},
                                                    {"防御武器状况如何了？", "已经得到了控制。", "太好了，决不能掉以轻心。"},
                                                    {"最终时刻到了，大家上！"}};

    /**
     * Runs parallel to dialogueLines. dialogueSpeakers[level][i] is passed to BattleView.drawDialog
     * together with line i of that chapter. Each row must be exactly as long as the matching
     * dialogue row: 6, 9, 6, 1, 4, 1, 3 and 1 entries.
     */
    public static int[][] dialogueSpeakers = {{1, 5, 1, 0, 5, 1}, {5, 0, 1, 5, 5, 1, 0, 3, 2}, {2, 3, 4, 5, 4, 5}, {5}, {3, 5, 3, 5}, {5}, {5, 2, 5}, {5}};

    //游戏界面图像
    private static Image choose;
    /**
     * Final card, shown as screen 9 after the last chapter.
     */
    public Image stageClearImage;
    /**
     * Held cursor direction: 0 none, 1 up, 2 down, 3 left, 4 right. Key handlers set it on press
     * and keyReleased resets it; while it is non-zero, updateBattle moves the cursor one cell per
     * frame. clearDirection also resets it when GameMap.drawTargetAt returns true.
     */
    public static byte direction = 0;
    /**
     * Set after a successful save. drawPassMenu then shows savesuc.png for six frames and clears
     * it.
     */
    public boolean saved = false;
    public Image lossImage;
    /**
     * headAnim and headPlayer play the intro on screen 8 over the four images in heads;
     * releaseIntro drops heads afterwards.
     */
    public ResourceData headAnim;
    public AnimPlayer headPlayer;
    public Image imgD;
    public Image[] heads = new Image[4];
    public static Image we;
    public static Image they;
    /**
     * Step counter used by every fadeScreen call. It runs 1 to 10 and returns to 0 on the call
     * that completes, so only one fade may run at a time.
     */
    public static int fadeStep = 0;
    /**
     * Order must match the 11-pixel rows of passmenu.png and the cases in handlePassMenuKey.
     */
    public String[] passMenuItems = {"维修机体", "机体强化", "保存进度", "退出游戏"};
    /**
     * Backdrop of the dialogue and of the pass menu. releaseDialogBack and clearMenuAll drop it.
     */
    public static Image back;
    /**
     * passback.png, of which only one half shows at a time. The pass menu and the selected page of
     * the in-game menu show its left half; the page behind shows its right half.
     */
    public static Image passImage;
    public static Image passTip;
    public static Image saveSuccessImage;
    public Image passMenuImage;
    public Image selectRect;
    public Image xilian;
    public Image repairTitle;
    public Image resourceImage;
    public String[] repairMenuItems = {"能力查看", "维修机体"};
    /**
     * Cursor of the repair dialog, 0 or 1 over repairMenuItems. Each step moves the choice bar 14
     * pixels.
     */
    public int repairMenuIndex = 0;
    public Image xiufu;
    public Image xiufuUI;
    /**
     * Only its length is read, to bound xilian2 in handleYesNoKey.
     */
    public String[] yesNo = {"是", "否"};
    /**
     * Yes/no cursor, 0 yes and 1 no, used by both the repair confirm (21) and the upgrade confirm
     * (24). The highlight sits 13 pixels lower for no.
     */
    public int xilian2;
    public Image sfFont;
    /**
     * Cursor into GameMap.entityList on the upgrade list; leaving the list with the right soft key
     * resets it.
     */
    public int upgradeIndex = 0;
    /**
     * Visible row count of the upgrade list. setUpgradeCount2 computes it on a draw while it is 0
     * and keeps it after.
     */
    public int acount = 0;
    public Image upgradeImage;
    /**
     * Only its length is read, to bound statIndex; the row labels are drawn from qianghuafont.png.
     */
    public String[] statNames = {"耐久", "燃料", "武器"};
    public Image upgradeRect;
    public Image upgradeRowRect;
    public Image upgradeFont;
    public Image upgradeChoose;
    public Image shangshangUI;
    public Image sf;
    /**
     * Cursor of the restore choice in states 30 and 31: 0 calls restoreHp, 1 calls resetSkillUses.
     */
    public int menuState;
    public Image xfImage;
    public Image alertImage;
    /**
     * Result of getAttackStatus; a non-zero value selects the alert image.
     */
    public int alertType;
    /**
     * Stat row on the upgrade detail, 0 to 2. It selects the canUpgrade check and is passed to
     * BattleUnit.upgrade.
     */
    public int statIndex;
    /**
     * Cursor row of the repair list, an index into units.
     */
    public int num2;
    /**
     * Visible rows of the repair list. setRepairCount2 computes it while it is 0, as the smaller
     * of units.size() and the rows that fit.
     */
    public int visibleCount;
    /**
     * Index of the first visible row, shared by the repair and upgrade lists. Rows are drawn
     * shifted up by buildNum rows, and both lists reset it when they are left.
     */
    public int buildNum;
    /**
     * setUnitCount stores total minus visible rows here while it is 0. The list handlers reset it
     * when leaving.
     */
    public int scrollOffset2;
    public Image listRect;
    public Image repairNote;
    public Image upgradeNote;
    /**
     * General cursor reused by the current screen: logo image index, main-menu item, dialogue
     * line, pass-menu row and in-game menu row. Code that moves between these screens sets it to
     * the value the next screen expects, mostly 0.
     */
    public int cursor;
    public Image[] logoImages;
    /**
     * Frame counter for the logo, turn banners, loss and pass overlays, save message, alerts,
     * enemy thinking and hit flashes. Each of them returns it to 0 when its effect ends, so two
     * such effects in the same frames would advance each other's count.
     */
    public int tempNum;
    private static Image imgA;
    private static Image imgB;
    /**
     * Set by each main-menu move so drawMenuCursor plays sequence 0 once; cleared when that run
     * finishes.
     */
    public boolean menuTransition;
    private static Image imgC;
    /**
     * Largest scrollPos for the current text screen, recomputed by drawTextList each frame.
     * scrollPos is the first line drawn and is reset to 0 when help or about is left.
     */
    public int scrollMax;
    public int scrollPos;
    public Image soundswitch;
    public Image pauseImg;
    public Image[] menu;
    public Image continueImage;
    public Image replayImage;
    public Image soundOnImage;
    public Image soundclose;
    public Image mainMenuImage;
    public Image operImage;
    public Image exitImage;
    public Image endTurnImage;
    /**
     * slideDone and slideOffset animate the main-items page of the in-game menu. slideOffset rests
     * at -5; a tab switch sets it to 0 and clears slideDone, and drawMainItems then moves it one
     * pixel per frame to +5 or -5.
     */
    public boolean slideDone;
    public int slideOffset;
    /**
     * Item images of the end-turn page in drawing order. It is built once from the loaded images
     * and dropped by releaseMenuImages.
     */
    public Image[] endMenu;
    /**
     * Same slide as slideOffset for the end-turn page. It rests at +5, which puts that page in
     * front while tab is 0.
     */
    public int slideOffset2;
    public boolean slideDone2;
    /**
     * Sound switch. Music is only started or restarted while it is true, and setSound and the
     * in-game sound item flip it. It starts false, so no music plays until the intro ends and
     * calls setSound(true).
     */
    public static boolean api;
    /**
     * Created on the first randomInt call.
     */
    public static Random random;
    /**
     * Track currently chosen as background music. playBgMusic and stopBgMusic act on it, and
     * setSubState swaps it for one of the four tracks loaded in init.
     */
    public static Player bgm;
    public static Player passMenuMusic;
    public static Player enemyTurnMusic;
    public static Player mapMusic;
    public static Player m_battleMusic;
    /**
     * Fetched from each player that startPlayer starts and set to level 100.
     */
    public static VolumeControl volumeControl;

    // 校验值，与 Guard.protect 不符时各方法直接返回
    public static int protect0 = 61282;
    public static int protect1 = 25898;
    public static int protect2 = 13067;
    public static int protect3 = 61282;
    public static int protect4 = 55433;
    public static int protect5 = 55511;
    public static int protect6 = 37839;
    public static int protect7 = 42714;

    /**
     * Draws the current dialogue line: back.png as backdrop, then line cursor of the chapter's
     * row, wrapped to 110 pixels, with the speaker index at the same place in dialogueSpeakers.
     * advanceDialogue keeps cursor below the row length.
     */
    private void drawDialogScreen(Graphics gg) {
        if (protect2 != Guard.protect[2]) {
            return;
        }
        if (back == null) back = loadImage("/back.png");
        gg.drawImage(back, 0, 0, 0);
        BattleView.drawDialog(gg, wrapText(dialogueLines[level][cursor], 110), dialogueSpeakers[level][cursor]);
    }

    /**
     * Drops the dialogue backdrop and BattleView's dialogue images once the last line has been
     * read. drawDialogScreen reloads back.png if a dialogue shows again.
     */
    private static void releaseDialogBack() {
        if (protect2 != Guard.protect[2]) {
            return;
        }
        back = null;
        BattleView.releaseDialog();
    }

    /**
     * Lets other code set the unit that the battle states operate on.
     */
    public static void setSelectedUnit(BattleUnit unit) {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        selectedUnit = unit;
    }

    /**
     * Narrows the value to a short. paintScene calls it with 0 on the frame a fade completes.
     */
    public static void setFadeState(int v) {
        if (protect4 != Guard.protect[4]) {
            return;
        }
        fadeState = (short) v;
    }

    /**
     * After the explosion has played, paintScene state 0 clears the flag and settles the action
     * through advanceTo; state 13 only clears the flag, and updateState then carries the enemy
     * turn on.
     */
    public static void setExplosion(int row, int col) {
        if (protect6 != Guard.protect[6]) {
            return;
        }
        explosionRow = row;
        explosionCol = col;
        explosionPending = true;
    }

    /**
     * Puts the menu and list cursors and both slides at their rest values (-5 and 5, slides done)
     * and switches to full screen. It calls init before starting the repaint thread, so the first
     * frame is painted only after the resources are loaded.
     */
    public WarChessCanvas() {
        menuState = 0;
        alertType = 0;
        num2 = 0;
        visibleCount = 0;
        buildNum = 0;
        scrollOffset2 = 0;
        cursor = 0;
        menuTransition = false;
        slideDone = true;
        slideOffset = -5;
        slideOffset2 = 5;
        slideDone2 = true;
        setFullScreenMode(true);

        init();
        new Thread(this).start();
    }

    /**
     * Loads the long-lived resources and prepares chapter 0: four MIDI tracks, the help, about and
     * controls texts, the map, menu and intro animations, the logo as first screen, the map track
     * as bgm and a board with level 0. The map track is only chosen here and not started, because
     * api is still false.
     */
    private void init() {
        if (protect4 != Guard.protect[4]) {
            return;
        }
        level = 0;
        cursor = 0;
        showDialog = true;
        showingEnd = false;

        //初始化音乐模块
        passMenuMusic = loadMidi("/wo.mid");
        enemyTurnMusic = loadMidi("/di.mid");
        mapMusic = loadMidi("/jie.mid");
        m_battleMusic = loadMidi("/fight.mid");

        // Help and about wrap at 146 pixels, left of the scroll bar drawTextList puts at x 170;
        // the controls text wraps at 166.
        helpLines = wrapText(readText("/help.txt"), 146);
        aboutLines = wrapText(readText("/about.txt"), 146);
        controlLines = wrapText(controlsText, 166);

        mapAnim = ResourceData.load("/m.anim");
        mapPlayer = new AnimPlayer(mapAnim);

        mainMenuAnim = ResourceData.load("/menu.anim");
        menuPlayer = new AnimPlayer(mainMenuAnim);

        loadHeadAnim();

        // Screen 0 is the logo; updateLogo moves on to the intro (8), and the intro's end opens
        // the main menu (1).
        setScreen((byte) 0);
        setBgm(mapMusic);
        board = new GameMap();
        BattleView.loadAnimations();
        GameMap.initEntities();
        board.loadLevel(level);
    }

    /**
     * Raises the flag that paintScene state 0 turns into the loss screen and then a return to the
     * main menu.
     */
    public static void flagDefeat() {
        if (protect6 != Guard.protect[6]) {
            return;
        }
        defeated = true;
    }

    /**
     * Plays one run of m.anim at x, y over the two map images and returns true on the frame it
     * finishes. It then sets needsReset, so the next call starts a new run. flag picks sequence 1
     * (every caller passes the hit flag) or 0, and only when a run starts.
     */
    private static boolean drawMapAnim(Graphics gg, int x, int y, boolean flag) {
        if (protect6 != Guard.protect[6]) {
            return false;
        }
        // Loaded here, because each attack sequence's release method nulls mapImages when the
        // sequence ends.
        if (mapImages == null) mapImages = new Image[]{loadImage("/m1.png"), loadImage("/m2.png")};
        if (mapPlayer.needsReset) {
            mapPlayer.start(flag ? 1 : 0);
            mapPlayer.needsReset = false;
        }
        mapPlayer.draw(gg, mapImages, x, y, false);
        if (mapPlayer.finished) {
            mapPlayer.needsReset = true;
            return true;
        }
        return false;
    }

    /**
     * Puts the game at the start of chapter levelId. It clears the shared counters, money and
     * playerTurnStarted, turns the opening dialogue on and the pass overlay off, and returns to
     * state 0, which restarts the map track when sound is on. Then it calls initEntities and loads
     * the level. screenState is left alone, so callers set the screen themselves.
     */
    private void startChapter(int levelId) {
        if (protect1 != Guard.protect[1]) {
            return;
        }
        cursor = 0;
        tempNum = 0;
        // money restarts at 0 on every chapter start or restart; only loadGame brings back a
        // stored amount.
        money = 0;
        playerTurnStarted = false;
        showDialog = true;
        showingEnd = false;
        setSubState(0);
        GameMap.initEntities();
        board.loadLevel(levelId);
    }

    private void continueGame() {
        if (protect6 != Guard.protect[6]) {
            return;
        }
        // With a save, the stored chapter restarts with its dialogue. Without one, the caller goes
        // on to the battle screen with the chapter already set up. Either way the dialogue starts
        // at its first line; cursor still holds the menu item.
        cursor = 0;
        // On success, level, money and the roster come from the record. loadLevel then rebuilds
        // the board for that level without the initEntities call that startChapter makes.
        if (loadGame()) {
            tempNum = 0;
            showDialog = true;
            playerTurnStarted = false;
            setSubState(0);
            board.loadLevel(level);
            return;
        }
        setScreen((byte) 2);
    }

    /**
     * Draws one soft-key label from choose.png, a strip of three equal frames side by side: frame
     * 2 for backLabel, 1 for okLabel, 0 for any other text. Clipping to one frame and drawing the
     * strip frame × width to the left shows just that frame. Example: for a 96-pixel strip, back
     * is drawn from x - 64.
     */
    private static void drawChoiceButton(Graphics gg, int x, int y, String text) {
        if (protect4 != Guard.protect[4]) {
            return;
        }
        if (choose == null) {
            choose = loadImage("/choose.png");
        }
        int frameWidth = choose.getWidth() / 3;
        int frameHeight = choose.getHeight();
        int frame;
        if (text.equals(backLabel)) {
            frame = 2;
        } else if (text.equals(okLabel)) {
            frame = 1;
        } else {
            frame = 0;
        }
        gg.setClip(x, y, frameWidth, frameHeight);
        gg.drawImage(choose, x - frame * frameWidth, y, 0);
        // Restores the full-screen clip so that drawing after the button is not held inside its
        // frame.
        clipScreen(gg);
    }

    /**
     * Narrows the value to a short. 1 starts a turn banner, and paintScene writes 0 after the
     * banner has shown for ten frames.
     */
    private static void setScreenFlag(int v) {
        if (protect1 != Guard.protect[1]) {
            return;
        }
        screenFlag = (short) v;
    }

    /**
     * Switches the top-level screen: 0 logo, 1 main menu, 2 game, 3 help, 4 about, 5 sound, 7
     * controls, 8 intro, 9 end card. 6 is not a screen that gets drawn: it stops the repaint loop
     * and calls Main.quit at once.
     */
    private static void setScreen(byte screen) {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        screenState = screen;
        if (screenState == 6) {
            exitFlag = true;
            Main.quit();
        }
    }

    /**
     * Starts the chapter-clear overlay; drawPassScreen opens the pass menu once its tempNum count
     * passes 10.
     */
    public static void setShowingEnd() {
        if (protect2 != Guard.protect[2]) {
            return;
        }
        showingEnd = true;
    }

    /**
     * Keeps this Graphics and its DirectGraphics for drawRegion. Then it advances game state
     * unless paused, then draws, so a state change shows in the same frame.
     */
    public final void paint(Graphics g) {
        if (protect6 != Guard.protect[6]) {
            return;
        }
        // Both are refreshed on every frame, before anything in this frame draws through
        // drawRegion.
        myG = g;
        dg = DirectUtils.getDirectGraphics(g);
        if (!paused) {
            updateState();
        }
        paintScene(g);
    }

    /**
     * Enters a battle sub-state and applies its side effects. 0 switches to the map track and
     * clears the highlight and evasionBonus. 1 resets the skillSlot of the entity under the
     * cursor. 5 and 9 turn the highlight on. 8 and 16 switch to m_battleMusic. 13 switches to
     * enemyTurnMusic and clears the highlight and evasionBonus. 17 switches to passMenuMusic and
     * frees map images. Tracks are only restarted while api is true.
     */
    private static void setSubState(int state) {
        if (protect7 != Guard.protect[7]) {
            return;
        }
        subState = (short) state;
        switch (subState) {
            case 0:
                // stopBgMusic rewinds the old track before bgm is swapped, so a track that comes
                // back later starts from its beginning.
                if (api) {
                    stopBgMusic();
                    setBgm(mapMusic);
                    playBgMusic();
                }
                if (GameMap.isHighlighted()) {
                    GameMap.setHighlight(false);
                }
                if (evasionBonus != 0) {
                    evasionBonus = 0;
                }
                break;
            case 1: {
                WeaponData en = GameMap.findEntity(GameMap.selRow, GameMap.selCol);
                if (en != null && en.skillSlot != 0) {
                    en.skillSlot = 0;
                }
                break;
            }
            case 5:
            case 9:
                GameMap.setHighlight(true);
                break;
            case 8:
            case 16:
                if (api) {
                    stopBgMusic();
                    setBgm(m_battleMusic);
                    playBgMusic();
                }
                break;
            case 13:
                if (api) {
                    stopBgMusic();
                    setBgm(enemyTurnMusic);
                    playBgMusic();
                }
                if (GameMap.isHighlighted()) {
                    GameMap.setHighlight(false);
                }
                if (evasionBonus != 0) {
                    evasionBonus = 0;
                }
                break;
            case 17:
                if (api) {
                    stopBgMusic();
                    setBgm(passMenuMusic);
                    playBgMusic();
                }
                // The pass menu draws no map, so the tile and rectangle images go and a collection
                // is requested before its own images load.
                GameMap.releaseTileImage();
                GameMap.releaseRectImages();
                System.gc();
                break;
            default:
                break;
        }
    }

    /**
     * Clears to black and centres tongguan.png; 88, 104 is the centre of the 176 × 208 screen, as
     * in every centred draw here. handleEndCardKey leaves this screen.
     */
    private void drawEndCard(Graphics gg) {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        if (stageClearImage == null) stageClearImage = loadImage("/tongguan.png");
        fillScreen(gg, 0);
        gg.drawImage(stageClearImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Sends a key to the handler of the current screen; on the game screen, the in-game menu and
     * the dialogue come before the handler of the sub-state. The handlers fold codes with
     * Math.abs, since FullCanvas reports arrows and soft keys as negative codes: 1 to 4 are the
     * arrows, 5 the centre key, 6 and 7 the left and right soft keys. 50, 56, 52, 54 and 53 are
     * the digit keys 2, 8, 4, 6 and 5, 35 is '#' and 42 is '*'.
     */
    public final void keyPressed(int keyCode) {
        if (protect1 != Guard.protect[1]) {
            return;
        }
        // While paused, the right soft key resumes play, restarts music if sound is on and frees
        // the pause images. Other keys are ignored.
        if (paused) {
            switch (Math.abs(keyCode)) {
                case 7:
                    paused = false;
                    if (api) {
                        playBgMusic();
                    }
                    releasePause();
                    return;
                default:
                    return;
            }
        }
        switch (screenState) {
            case 0:
                handleAdjustKey(keyCode);
                return;
            case 1:
                handleMainMenuKey(keyCode);
                return;
            case 2:
                // While the menu or the dialogue is shown it takes every key, so no sub-state
                // handler runs beneath it.
                if (menuOpen) {
                    handleMenuKey(keyCode);
                    return;
                }
                if (showDialog) {
                    advanceDialogue(keyCode);
                    return;
                }
                // States 3, 8, 13, 14, 16, 26 to 29, 35 and 36 have no case, so keys are ignored
                // during moves, fight animations, the enemy turn and map attack sequences. The
                // intro screen (8) has no case either.
                switch (subState) {
                    case 0:
                        // While defeated is set the loss image is showing, and map input is ignored
                        // until paintScene returns to the main menu.
                        if (defeated) return;
                        handleMapKey(keyCode);
                        return;
                    case 1:
                        switch (selectionKind) {
                            case 0:
                                handleUnitKey(keyCode, selectedUnit);
                                return;
                            case 1:
                                handleEnemyCardKey(keyCode);
                                break;
                            default:
                                break;
                        }
                        return;
                    case 2:
                        switch (turnState) {
                            case 0:
                                handleMoveTargetKey(keyCode);
                                return;
                            default:
                                return;
                        }
                    case 4:
                        handleAfterMoveKey(keyCode, selectedUnit);
                        return;
                    case 5:
                        handleWeaponKey(keyCode, selectedUnit);
                        return;
                    case 6:
                        handleTargetKey(keyCode, selectedUnit);
                        return;
                    case 7:
                        handleFightPanelAfterMoveKey(keyCode, selectedUnit, selectedEnemy);
                        return;
                    case 9:
                        handleAttackKey(keyCode, selectedUnit);
                        return;
                    case 10:
                        handleAttackTargetKey(keyCode, selectedUnit);
                        return;
                    case 11:
                        handleFightPanelKey(keyCode, selectedUnit, selectedEnemy);
                        return;
                    case 12:
                        handleAbilityKey(keyCode);
                        return;
                    case 15:
                        handleCounterChoiceKey(keyCode, selectedEnemy);
                        return;
                    case 17:
                        handlePassMenuKey(keyCode);
                        return;
                    case 18:
                        handleListKey(keyCode);
                        return;
                    case 19:
                        handleRepairDialogKey(keyCode);
                        return;
                    case 20:
                        handleInfoKey(keyCode);
                        return;
                    case 21:
                        handleYesNoKey(keyCode);
                        return;
                    case 22:
                        handleUnitListKey(keyCode);
                        return;
                    case 23:
                        handleStatKey(keyCode);
                        return;
                    case 24:
                        handleUpgradeConfirmKey(keyCode);
                        return;
                    case 25:
                        handleReturnKey(keyCode);
                        return;
                    case 30:
                        handleUnitActionKey(keyCode, selectedUnit);
                        return;
                    case 31:
                        handleTargetActionKey(keyCode, selectedUnit);
                        return;
                    case 32:
                        handleSelectKey(keyCode, selectedUnit, selectedEnemy);
                        return;
                    case 33:
                        handleCounterKey(keyCode, selectedUnit, selectedEnemy);
                        return;
                    case 34:
                        handleDefendPanelKey(keyCode, selectedUnit, selectedEnemy);
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                handleHelpKey(keyCode);
                return;
            case 4:
                handleAboutKey(keyCode);
                return;
            case 5:
                handleSoundToggle(keyCode);
                break;
            case 7:
                handleControlsKey(keyCode);
                return;
            case 9:
                handleEndCardKey(keyCode);
                return;
            default:
                break;
        }
    }

    /**
     * Centre or 5 steps to the next line. After the last line it resets cursor, ends the dialogue
     * and frees its images, so the battle starts on the next frame; otherwise
     * BattleView.releaseTitle runs before the next line is drawn. Example: a six-line chapter ends
     * on the sixth press, when cursor would become 6.
     */
    private void advanceDialogue(int keyCode) {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 5:
            case 53:
                cursor++;
                if (cursor > dialogueLines[level].length - 1) {
                    cursor = 0;
                    showDialog = false;
                    releaseDialogBack();
                    return;
                }
                BattleView.releaseTitle();
                break;
            default:
                break;
        }
    }

    /**
     * Centre, 5 or the right soft key leaves the end card for the main menu with chapter 0
     * prepared again, since drawPassScreen has already wrapped level to 0.
     */
    private void handleEndCardKey(int keyCode) {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 5:
            case 7:
            case 53:
                cursor = 0;
                tempNum = 0;
                playerTurnStarted = false;
                startChapter(level);
                setScreen((byte) 1);
                break;
            default:
                break;
        }
    }

    /**
     * Player-turn map input. Keys are dropped until updateBattle has run the turn setup, and while
     * a fade, a turn banner or an explosion is pending. Direction keys only record direction;
     * updateBattle moves the cursor.
     */
    private static void handleMapKey(int keyCode) {
        if (protect1 != Guard.protect[1]) {
            return;
        }
        if (!playerTurnStarted) {
            return;
        }
        if (fadeState != 0) {
            return;
        }
        if (screenFlag != 0) {
            return;
        }
        if (explosionPending) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                direction = 1;
                return;
            case 2:
            case 56:
                direction = 2;
                return;
            case 3:
            case 52:
                direction = 3;
                return;
            case 4:
            case 54:
                direction = 4;
                return;
            case 5:
            case 53:
                // A unit that has not acted opens its action menu (1); one that has acted only
                // shows its panel (25).
                if ((selectedUnit = GameMap.findEntity(GameMap.selRow, GameMap.selCol)) != null) {
                    if (!selectedUnit.acted) {
                        setSubState(1);
                        selectionKind = 0;
                    } else {
                        setSubState(25);
                        selectionKind = 0;
                    }
                }
                // An enemy on the cell opens its card, and the map and WeaponData images are freed
                // because the card replaces the map view.
                if ((selectedEnemy = GameMap.findItem(GameMap.selRow, GameMap.selCol)) != null) {
                    setSubState(1);
                    selectionKind = 1;
                    GameMap.releaseTileImage();
                    GameMap.releaseRectImages();
                    WeaponData.releaseImages();
                    return;
                }
                break;
            // The left soft key opens the in-game menu over the map.
            case 6:
                menuOpen = true;
                break;
            case 7:
                paused = true;
                if (api) {
                    stopBgMusic();
                    return;
                }
                break;
            // With the cursor on a unit, '#' steps to the next unit and '*' to the previous one;
            // from any other cell both jump to the first unit.
            case 35:
                if (GameMap.indexOfEntity(GameMap.selRow, GameMap.selCol) != -1) {
                    GameMap.selectNext();
                    return;
                }
                GameMap.selectFirst();
                return;
            case 42:
                if (GameMap.indexOfEntity(GameMap.selRow, GameMap.selCol) != -1) {
                    GameMap.selectPrevious();
                    return;
                }
                GameMap.selectFirst();
                return;
            default:
                break;
        }
    }

    /**
     * Movement target picking (state 2). Select moves on to 3 only when tryStartMove is
     * true, and the panel images are freed either way. Back puts the cursor on the unit again.
     */
    private void handleMoveTargetKey(int keyCode) {
        if (protect4 != Guard.protect[4]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                direction = 1;
                return;
            case 2:
            case 56:
                direction = 2;
                return;
            case 3:
            case 52:
                direction = 3;
                return;
            case 4:
            case 54:
                direction = 4;
                return;
            case 5:
            case 53:
                if (selectedUnit.tryStartMove()) {
                    setSubState(3);
                }
                releaseMovePanel();
                return;
            case 6:
                setSubState(1);
                // The cursor goes back onto the unit, with posY, posX in the same row-then-column
                // order as every setCursor call here.
                GameMap.setCursor(selectedUnit.posY, selectedUnit.posX);
                releaseMovePanel();
                break;
            case 7:
                paused = true;
                if (api) {
                    stopBgMusic();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * On the enemy card (state 1, selectionKind 1) only the left soft key works; it returns to the
     * map and frees the card images.
     */
    private void handleEnemyCardKey(int keyCode) {
        if (protect3 != Guard.protect[3]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 6:
                setSubState(0);
                releaseCard();
                break;
            default:
                break;
        }
    }

    /**
     * Unit action menu: entries 0, 1 and 2 lead to states 2, 9 and 12. Back resets menuCursor so
     * the menu reopens on its first entry.
     */
    private void handleUnitKey(int keyCode, BattleUnit en) {
        if (protect4 != Guard.protect[4]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                // Bounds and wrapping of menuCursor are handled inside BattleUnit.
                en.moveMenuUp();
                return;
            case 2:
            case 56:
                en.moveMenuDown();
                return;
            case 5:
            case 53:
                switch (en.menuCursor) {
                    case 0:
                        setSubState(2);
                        clearUnitInfo2();
                        return;
                    case 1:
                        setSubState(9);
                        clearUnitInfo2();
                        return;
                    case 2:
                        setSubState(12);
                        clearUnitInfo2();
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                setSubState(0);
                en.menuCursor = 0;
                clearUnitInfo2();
                break;
            default:
                break;
        }
    }

    /**
     * Menu shown after a move (state 4); up and down move subMenuCursor inside BattleUnit. There
     * is no back key, so the only way to take the move back is entry 2.
     */
    private void handleAfterMoveKey(int keyCode, BattleUnit en) {
        if (protect2 != Guard.protect[2]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                en.subMenuUp();
                return;
            case 2:
            case 56:
                en.subMenuDown();
                return;
            case 5:
            case 53:
                // subMenuCursor 0 leads on to state 5. 1 ends the unit's action and lets advanceTo
                // decide whether the enemy turn starts. 2 calls undoMove and returns to state 2.
                switch (en.subMenuCursor) {
                    case 0:
                        setSubState(5);
                        clearSelectionAll2();
                        return;
                    case 1:
                        // subMenuCursor goes back to 0 so this menu opens on its first entry next
                        // time.
                        en.acted = true;
                        en.subMenuCursor = 0;
                        advanceTo(0);
                        clearSelectionAll2();
                        return;
                    case 2:
                        en.undoMove();
                        setSubState(2);
                        clearSelectionAll2();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Ends a player action. If every unit is done, the enemy turn starts with its banner
     * (screenFlag 1), state 13 with its music, and updateEntities; otherwise play goes on in
     * state. Every caller, all in this class, passes 0.
     */
    private static void advanceTo(int state) {
        if (protect2 != Guard.protect[2]) {
            return;
        }
        if (GameMap.allEntitiesDone()) {
            setScreenFlag(1);
            setSubState(13);
            GameMap.updateEntities();
            return;
        }
        setSubState(state);
    }

    /**
     * Skill list after a move (state 5). Select goes on to targeting (6) only if the chosen skill
     * has uses left. Back returns to the after-move menu (4) and turns off the range highlight
     * that entering 5 turned on. The right soft key is swallowed, so it cannot pause here.
     */
    private void handleWeaponKey(int keyCode, BattleUnit en) {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                en.selectPrevSkill();
                return;
            case 2:
            case 56:
                en.selectNextSkill();
                return;
            case 5:
            case 53:
                if (en.hasSkillUses()) {
                    setSubState(6);
                    clearWeapon2();
                    return;
                }
                break;
            case 6:
                setSubState(4);
                GameMap.setHighlight(false);
                clearWeapon2();
                break;
            case 7:
                return;
            default:
                break;
        }
    }

    /**
     * Target picking after a move (state 6). Direction keys move the cursor through updateBattle,
     * which updateState also runs in this state.
     */
    private void handleTargetKey(int keyCode, BattleUnit en) {
        if (protect4 != Guard.protect[4]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                direction = 1;
                return;
            case 2:
            case 56:
                direction = 2;
                return;
            case 3:
            case 52:
                direction = 3;
                return;
            case 4:
            case 54:
                direction = 4;
                return;
            case 5:
            case 53:
                // A skill reported as none needs a player unit in range under the cursor and leads
                // to the restore choice (31). Any other skill needs an enemy in range and leads to
                // the fight panel (7). Without such a target the key does nothing.
                if (selectedUnit.isCurrentSkillNone()) {
                    BattleUnit target = GameMap.findEntity(GameMap.selRow, GameMap.selCol);
                    if (target != null && en.isInAttackRange()) {
                        setSubState(31);
                        clearMenuAll3();
                        return;
                    }
                    break;
                }
                if ((selectedEnemy = GameMap.findItem(GameMap.selRow, GameMap.selCol)) != null && en.isInAttackRange()) {
                    setSubState(7);
                    clearMenuAll3();
                    return;
                }
                break;
            // Back returns to the skill list with the highlight turned off.
            case 6:
                setSubState(5);
                GameMap.setHighlight(false);
                clearMenuAll3();
                break;
            case 7:
                paused = true;
                if (api) {
                    stopBgMusic();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fight preview after a move (state 7). Up and down move panelCursor inside BattleUnit; back
     * returns to targeting (6) with panelCursor cleared. Every path that leaves the panel frees
     * BattleUnit's images through clearShop, while the right soft key pauses without freeing them.
     */
    private void handleFightPanelAfterMoveKey(int keyCode, BattleUnit en, Enemy card) {
        if (protect2 != Guard.protect[2]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                en.panelCursorUp();
                return;
            case 2:
            case 56:
                en.panelCursorDown();
                return;
            case 5:
            case 53:
                // Entry 0 confirms and starts the hero-first fight (8). Entry 1 clears panelCursor,
                // rolls against card and runs the attack sequence in 26.
                switch (en.getPanelCursor()) {
                    case 0:
                        en.consumeSkillUse();
                        setSubState(8);
                        clearShop();
                        return;
                    case 1:
                        setSubState(26);
                        en.panelCursor = 0;
                        en.rollHit(card);
                        clearShop();
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                setSubState(6);
                if (selectedUnit.panelCursor != 0) {
                    selectedUnit.panelCursor = 0;
                }
                break;
            case 7:
                paused = true;
                if (api) {
                    stopBgMusic();
                    return;
                }
                return;
            default:
                return;
        }
        // Only the back key reaches this call; every other branch returns before it.
        clearShop();
    }

    /**
     * Skill list without a move (state 9), with the same rules as handleWeaponKey. Select leads to
     * targeting in state 10, and back returns to the unit menu (1).
     */
    private void handleAttackKey(int keyCode, BattleUnit en) {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                en.selectPrevSkill();
                return;
            case 2:
            case 56:
                en.selectNextSkill();
                return;
            case 5:
            case 53:
                if (en.hasSkillUses()) {
                    setSubState(10);
                    clearAttack();
                    return;
                }
                break;
            case 6:
                setSubState(1);
                GameMap.setHighlight(false);
                clearAttack();
                break;
            case 7:
                return;
            default:
                break;
        }
    }

    /**
     * Targeting without a move (state 10), with the same rules as handleTargetKey. It leads to the
     * restore choice (30) or the fight panel (11), and back returns to the skill list (9).
     * setSubState frees nothing for 30 or 11, so calling clearRepair before or after it has the
     * same effect.
     */
    private void handleAttackTargetKey(int keyCode, BattleUnit en) {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                direction = 1;
                return;
            case 2:
            case 56:
                direction = 2;
                return;
            case 3:
            case 52:
                direction = 3;
                return;
            case 4:
            case 54:
                direction = 4;
                return;
            case 5:
            case 53:
                if (selectedUnit.isCurrentSkillNone()) {
                    BattleUnit target = GameMap.findEntity(GameMap.selRow, GameMap.selCol);
                    if (target != null && en.isInAttackRange()) {
                        clearRepair();
                        setSubState(30);
                        return;
                    }
                    break;
                }
                if ((selectedEnemy = GameMap.findItem(GameMap.selRow, GameMap.selCol)) != null && en.isInAttackRange()) {
                    setSubState(11);
                    clearRepair();
                    return;
                }
                break;
            case 6:
                setSubState(9);
                clearRepair();
                break;
            case 7:
                paused = true;
                if (api) {
                    stopBgMusic();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors handleFightPanelAfterMoveKey for the path from state 10: confirm leads to 8,
     * entry 1 to 26, back to 10.
     */
    private void handleFightPanelKey(int keyCode, BattleUnit en, Enemy card) {
        if (protect2 != Guard.protect[2]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                en.panelCursorUp();
                return;
            case 2:
            case 56:
                en.panelCursorDown();
                return;
            case 5:
            case 53:
                switch (en.getPanelCursor()) {
                    case 0:
                        en.consumeSkillUse();
                        setSubState(8);
                        clearRepair2();
                        return;
                    case 1:
                        setSubState(26);
                        en.panelCursor = 0;
                        en.rollHit(card);
                        clearRepair2();
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                setSubState(10);
                if (selectedUnit.panelCursor != 0) {
                    selectedUnit.panelCursor = 0;
                }
                break;
            case 7:
                paused = true;
                if (api) {
                    stopBgMusic();
                    return;
                }
                return;
            default:
                return;
        }
        // Only the back key reaches this call; every other branch returns before it.
        clearRepair2();
    }

    /**
     * Ability view (12); only the left soft key, back to the unit menu (1), is handled.
     */
    private void handleAbilityKey(int keyCode) {
        if (protect3 != Guard.protect[3]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 6:
                setSubState(1);
                clearBack2();
                break;
            default:
                break;
        }
    }

    /**
     * Enemy action card (15). Entry 0 opens the attack check (32). Entry 1 marks the enemy as
     * acted with panelCursor cleared and goes to 34.
     */
    private void handleCounterChoiceKey(int keyCode, Enemy card) {
        if (protect3 != Guard.protect[3]) {
            return;
        }
        int n = card.getCursor();
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                card.moveCursorUp();
                // evasionBonus follows this cursor: moving up clears it, moving down sets 15. It
                // stays set through the fight until setSubState 0 or 13 clears it.
                evasionBonus = 0;
                return;
            case 2:
            case 56:
                card.moveCursorDown();
                evasionBonus = 15;
                return;
            case 5:
            case 53:
                switch (n) {
                    case 0:
                        setSubState(32);
                        clearCardAll();
                        return;
                    case 1:
                        card.acted = true;
                        card.panelCursor = 0;
                        setSubState(34);
                        clearCardAll();
                        break;
                    default:
                        break;
                }
                return;
            // The right soft key pauses. There is no back key, so the player must answer the
            // attack.
            case 7:
                paused = true;
                if (api) {
                    stopBgMusic();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pass menu between chapters (17), with rows in passMenuItems order. Keys are ignored while
     * its fade runs. Centre, 5 and the right soft key all confirm; the left soft key starts the
     * next chapter, since drawPassScreen has already raised level.
     */
    private void handlePassMenuKey(int keyCode) {
        if (protect1 != Guard.protect[1]) {
            return;
        }
        if (fadeState != 0) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                if (cursor > 0) {
                    cursor--;
                    return;
                }
                break;
            case 2:
            case 56:
                if (cursor < passMenuItems.length - 1) {
                    cursor++;
                    return;
                }
                break;
            case 5:
            case 7:
            case 53:
                switch (cursor) {
                    case 0:
                        setSubState(18);
                        clearMenuAll();
                        return;
                    case 1:
                        setSubState(22);
                        clearMenuAll();
                        return;
                    case 2:
                        // saveGame refuses while level is 0 and returns false on a storage error;
                        // only a success shows the saved message.
                        if (saveGame()) {
                            saved = true;
                            return;
                        }
                        return;
                    case 3:
                        // Exit stops the repaint loop and quits through setScreen(6).
                        setScreen((byte) 6);
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                cursor = 0;
                tempNum = 0;
                playerTurnStarted = false;
                startChapter(level);
                // The pass-menu images go after the new chapter is set up; its dialogue draws next
                // and reloads back.png.
                clearMenuAll();
                break;
            default:
                break;
        }
    }

    /**
     * Repair list (18) over units with num2 as cursor. Up and down do nothing on an empty list,
     * and each step re-checks scrolling. Select or the left soft key opens the repair dialog (19),
     * or goes back to the pass menu when the list is empty. The right soft key returns to 17 and
     * resets cursor and scroll.
     */
    private void handleListKey(int keyCode) {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                if (units.isEmpty()) return;
                if (num2 > 0) num2--;
                updateRepairScroll();
                return;
            case 2:
            case 56:
                if (units.isEmpty()) return;
                if (num2 < units.size() - 1) num2++;
                updateRepairScroll();
                return;
            case 5:
            case 6:
            case 53:
                if (units.isEmpty()) {
                    setSubState(17);
                    releaseAdjust();
                    return;
                }
                releaseAdjust();
                setSubState(19);
                return;
            case 7:
                releaseAdjust();
                setSubState(17);
                num2 = 0;
                buildNum = 0;
                scrollOffset2 = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Repair dialog for units[num2]. Entry 0 shows the unit's info (20). Entry 1 asks for
     * confirmation (21) only if money covers getRepairCost; otherwise the key does nothing.
     */
    private void handleRepairDialogKey(int keyCode) {
        if (protect3 != Guard.protect[3]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                if (repairMenuIndex > 0) {
                    repairMenuIndex--;
                    return;
                }
                break;
            case 2:
            case 56:
                if (repairMenuIndex < repairMenuItems.length - 1) {
                    repairMenuIndex++;
                    return;
                }
                break;
            case 5:
            case 6:
            case 53:
                // The dialog acts on the unit at num2, kept in selectedUnit for the info and
                // confirm states that follow.
                selectedUnit = getUnit(num2);
                switch (repairMenuIndex) {
                    case 0:
                        releaseRepair();
                        setSubState(20);
                        return;
                    case 1:
                        // The cost is only checked here; handleYesNoKey takes it from money on a
                        // yes.
                        if (money >= getRepairCost(selectedUnit.level)) {
                            releaseRepair();
                            setSubState(21);
                            break;
                        }
                        return;
                    default:
                        break;
                }
                return;
            // The right soft key returns to the list with the dialog cursor reset to its first
            // entry.
            case 7:
                releaseRepair();
                setSubState(18);
                repairMenuIndex = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Unit info (20). Up and down do nothing; select, 5 and both soft keys free the status images
     * and return to the repair dialog.
     */
    private static void handleInfoKey(int keyCode) {
        if (protect1 != Guard.protect[1]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                return;
            case 2:
            case 56:
                return;
            case 5:
            case 6:
            case 53:
                BattleUnit.releaseStatusImages();
                setSubState(19);
                selectedUnit = null;
                return;
            case 7:
                BattleUnit.releaseStatusImages();
                setSubState(19);
                selectedUnit = null;
                break;
            default:
                break;
        }
    }

    /**
     * Repair confirm (21) for selectedUnit, with xilian2 as cursor. Select or the left soft key
     * acts on the answer and returns to the list (18); the right soft key returns to the repair
     * dialog (19).
     */
    private void handleYesNoKey(int keyCode) {
        if (protect3 != Guard.protect[3]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                if (xilian2 > 0) {
                    xilian2--;
                    return;
                }
                break;
            case 2:
            case 56:
                if (xilian2 < yesNo.length - 1) {
                    xilian2++;
                    return;
                }
                break;
            case 5:
            case 6:
            case 53:
                releaseStat();
                setSubState(18);
                switch (xilian2) {
                    case 0:
                        // Yes charges getRepairCost and takes the unit out of GameMap and out of
                        // units.
                        GameMap.removeUnit(selectedUnit);
                        money -= getRepairCost(selectedUnit.level);
                        // This must run before removeUnit, since afterwards lastElement is another
                        // unit. Stepping num2 back keeps the cursor on an existing row when the
                        // last row goes; an emptied list keeps it at 0 for the next one.
                        if (selectedUnit == units.lastElement() && num2 > 0) {
                            num2--;
                        }
                        removeUnit(selectedUnit);
                        selectedUnit = null;
                        return;
                    case 1:
                        // No only resets the cursor to yes for the next confirm.
                        xilian2 = 0;
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                releaseStat();
                setSubState(19);
                xilian2 = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Upgrade list over GameMap.entityList, with cursor upgradeIndex. Select opens the upgrade
     * detail (23) for entityAt(upgradeIndex).
     */
    private void handleUnitListKey(int keyCode) {
        if (protect2 != Guard.protect[2]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                if (upgradeIndex > 0) {
                    upgradeIndex--;
                }
                updateUpgradeScroll();
                return;
            case 2:
            case 56:
                if (upgradeIndex < GameMap.entityList.size() - 1) {
                    upgradeIndex++;
                }
                updateUpgradeScroll();
                return;
            case 5:
            case 6:
            case 53:
                selectedUnit = GameMap.entityAt(upgradeIndex);
                releaseUpgrade();
                setSubState(23);
                return;
            case 7:
                releaseUpgrade();
                setSubState(17);
                upgradeIndex = 0;
                buildNum = 0;
                scrollOffset2 = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Upgrade detail (23) for selectedUnit; statIndex picks the hp, fuel or weapon row. Select or
     * the left soft key opens the confirm (24) only if the matching canUpgrade check accepts the
     * current money, and otherwise does nothing. The right soft key returns to the upgrade list
     * and clears the selection.
     */
    private void handleStatKey(int keyCode) {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                if (statIndex > 0) {
                    statIndex--;
                    return;
                }
                break;
            case 2:
            case 56:
                if (statIndex < statNames.length - 1) {
                    statIndex++;
                    return;
                }
                break;
            case 5:
            case 6:
            case 53:
                switch (statIndex) {
                    case 0:
                        if (selectedUnit.canUpgradeHp(money)) {
                            releaseUpgradeAll();
                            setSubState(24);
                            return;
                        }
                        return;
                    case 1:
                        if (selectedUnit.canUpgradeFuel(money)) {
                            releaseUpgradeAll();
                            setSubState(24);
                            return;
                        }
                        return;
                    case 2:
                        if (selectedUnit.canUpgradeWeapons(money)) {
                            releaseUpgradeAll();
                            setSubState(24);
                            break;
                        }
                        return;
                    default:
                        break;
                }
                return;
            case 7:
                releaseUpgradeAll();
                setSubState(22);
                selectedUnit = null;
                statIndex = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Upgrade confirm (24). Yes (xilian2 0) applies selectedUnit.upgrade(statIndex). Any answer,
     * or the right soft key, returns to the detail (23); no and back also reset the cursor to yes.
     */
    private void handleUpgradeConfirmKey(int keyCode) {
        if (protect7 != Guard.protect[7]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                if (xilian2 > 0) {
                    xilian2--;
                    return;
                }
                break;
            case 2:
            case 56:
                if (xilian2 < 1) {
                    xilian2++;
                    return;
                }
                break;
            case 5:
            case 6:
            case 53:
                switch (xilian2) {
                    case 0:
                        selectedUnit.upgrade(statIndex);
                        releaseStat2();
                        setSubState(23);
                        return;
                    case 1:
                        xilian2 = 0;
                        releaseStat2();
                        setSubState(23);
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                releaseStat2();
                setSubState(23);
                xilian2 = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Panel of a unit that has already acted (25). Only the left soft key works, back to the map
     * with the selection cleared.
     */
    private void handleReturnKey(int keyCode) {
        if (protect1 != Guard.protect[1]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 6:
                setSubState(0);
                selectedUnit = null;
                clearUnitInfo3();
                break;
            default:
                break;
        }
    }

    /**
     * Restore choice (30): menuState 0 restores the unit, 1 its weapon. Both act on the entity
     * under the cursor, whose presence handleAttackTargetKey checked before entering 30. en, the
     * acting unit, is marked as acted. The left soft key confirms here too.
     */
    private void handleUnitActionKey(int keyCode, BattleUnit en) {
        if (protect1 != Guard.protect[1]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                if (menuState > 0) {
                    menuState--;
                    return;
                }
                break;
            case 2:
            case 56:
                if (menuState < 1) {
                    menuState++;
                    return;
                }
                break;
            case 5:
            case 6:
            case 53:
                // BattleView's zhiliao effect is placed on the target's cell before the choice is
                // applied; paintScene draws it while BattleView.zhiliaoActive is set.
                BattleView.setZhiliaoPosition(GameMap.findEntity(GameMap.selRow, GameMap.selCol).posY,
                        GameMap.findEntity(GameMap.selRow, GameMap.selCol).posX);
                switch (menuState) {
                    case 0:
                        releaseRestoreChoice();
                        GameMap.findEntity(GameMap.selRow, GameMap.selCol).restoreHp();
                        break;
                    case 1:
                        releaseRestoreChoice();
                        GameMap.findEntity(GameMap.selRow, GameMap.selCol).resetSkillUses();
                        break;
                    default:
                        break;
                }
                // en is the acting unit, not the target. advanceTo returns to the map or, when
                // this was the last unit, starts the enemy turn.
                en.acted = true;
                advanceTo(0);
                return;
            case 7:
                releaseRestoreChoice();
                setSubState(10);
                menuState = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Restore choice after a move (31). It works like handleUnitActionKey, except that the right
     * soft key returns to targeting after a move (6).
     */
    private void handleTargetActionKey(int keyCode, BattleUnit en) {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                if (menuState > 0) {
                    menuState--;
                    return;
                }
                break;
            case 2:
            case 56:
                if (menuState < 1) {
                    menuState++;
                    return;
                }
                break;
            case 5:
            case 6:
            case 53:
                BattleView.setZhiliaoPosition(GameMap.findEntity(GameMap.selRow, GameMap.selCol).posY,
                        GameMap.findEntity(GameMap.selRow, GameMap.selCol).posX);
                switch (menuState) {
                    case 0:
                        releaseRestoreChoice2();
                        GameMap.findEntity(GameMap.selRow, GameMap.selCol).restoreHp();
                        break;
                    case 1:
                        releaseRestoreChoice2();
                        GameMap.findEntity(GameMap.selRow, GameMap.selCol).resetSkillUses();
                        break;
                    default:
                        break;
                }
                en.acted = true;
                advanceTo(0);
                return;
            case 7:
                releaseRestoreChoice2();
                setSubState(6);
                menuState = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Attack check (32) during an enemy attack: the player picks the skill to answer with. Back
     * returns to the counter choice (15) with skillSlot reset; the right soft key is swallowed.
     */
    private void handleSelectKey(int keyCode, BattleUnit en, Enemy card) {
        if (protect7 != Guard.protect[7]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                en.selectPrevSkill();
                return;
            case 2:
            case 56:
                en.selectNextSkill();
                return;
            case 5:
            case 53:
                // getAttackStatus returns 0 when the attack may go ahead (on to 33). Any other value
                // stays in 32 while drawAlert shows the matching alert for six frames.
                alertType = en.getAttackStatus(card);
                if (alertType == 0) {
                    // Clears the count of an earlier alert, so the next timed effect starts from
                    // 0.
                    if (tempNum != 0) {
                        tempNum = 0;
                    }
                    clearAlert();
                    setSubState(33);
                    return;
                }
                break;
            case 6:
                setSubState(15);
                en.skillSlot = 0;
                break;
            case 7:
                return;
            default:
                break;
        }
    }

    /**
     * Fight panel for a counterattack (33); the enemy card owns the cursor here. The right soft
     * key pauses, and there is no back key.
     */
    private void handleCounterKey(int keyCode, BattleUnit en, Enemy card) {
        if (protect2 != Guard.protect[2]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                card.moveCursorUp();
                return;
            case 2:
            case 56:
                card.moveCursorDown();
                return;
            case 5:
            case 53:
                // Entry 0 spends an attack and starts the enemy-first fight (16). Entry 1 clears
                // panelCursor, rolls the hit chance and runs the sequence in 28. handleDefendPanelKey
                // is the same pair for 35 and 36.
                switch (card.getCursor()) {
                    case 0:
                        card.reduceAttackCount();
                        setSubState(16);
                        releaseEnemyAction();
                        return;
                    case 1:
                        setSubState(28);
                        card.panelCursor = 0;
                        card.rollHitChance(en);
                        releaseEnemyAction();
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                paused = true;
                if (api) {
                    stopBgMusic();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reached from entry 1 of the counter choice, where the enemy is already marked as acted. The
     * right soft key pauses, and there is no back key.
     */
    private void handleDefendPanelKey(int keyCode, BattleUnit en, Enemy card) {
        if (protect1 != Guard.protect[1]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                card.moveCursorUp();
                return;
            case 2:
            case 56:
                card.moveCursorDown();
                return;
            case 5:
            case 53:
                switch (card.getCursor()) {
                    case 0:
                        card.reduceAttackCount();
                        setSubState(35);
                        releaseEnemyAction2();
                        return;
                    case 1:
                        setSubState(36);
                        card.panelCursor = 0;
                        card.rollHitChance(en);
                        releaseEnemyAction2();
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                paused = true;
                if (api) {
                    stopBgMusic();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Frame logic that drawing does not do itself: the logo timer, cursor movement on the map and
     * in the targeting states, and the enemy turn in states 13 and 14. Moves, fights and attack
     * sequences advance inside their draw methods in paintScene instead.
     */
    private void updateState() {
        if (protect2 != Guard.protect[2]) {
            return;
        }
        if (paused) {
            return;
        }
        switch (screenState) {
            case 0:
                updateLogo();
                return;
            case 2:
                switch (subState) {
                    case 0:
                        // The cursor stays still while the opening dialogue is up.
                        if (showDialog) {
                            return;
                        }
                        updateBattle();
                        return;
                    // Moving and target picking move the cursor the same way as the map, through
                    // updateBattle.
                    case 2:
                        switch (turnState) {
                            case 0:
                                updateBattle();
                                return;
                            default:
                                return;
                        }
                    case 6:
                        updateBattle();
                        return;
                    case 10:
                        updateBattle();
                        return;
                    // Enemy turn. Nothing advances while the fade (fadeState 1), the turn banner
                    // (screenFlag 1) or an explosion (explosionPending) is still showing.
                    case 13:
                        if (fadeState == 1) {
                            return;
                        }
                        if (screenFlag == 1) {
                            return;
                        }
                        if (explosionPending) {
                            return;
                        }
                        switch (enemyPhase) {
                            case 0:
                                // Each enemy is put under the cursor before it acts. When none is
                                // left, the player's turn begins: we banner, item flags cleared,
                                // and state 0, which switches back to the map track.
                                selectedEnemy = GameMap.findAvailableItem();
                                if (selectedEnemy != null) {
                                    GameMap.setCursor(selectedEnemy.posY, selectedEnemy.posX);
                                    enemyPhase = 1;
                                    return;
                                }
                                setScreenFlag(1);
                                GameMap.clearItemFlags();
                                setSubState(0);
                                return;
                            case 1:
                                // Nothing happens until the enemy's tickFrame returns true.
                                // chooseAction then returns 0 to finish this enemy, 1 to move
                                // (state 14, which returns to 13) or 2 to attack.
                                if (!thinking) {
                                    if (selectedEnemy.tickFrame()) {
                                        switch (selectedEnemy.chooseAction()) {
                                            case 0:
                                                selectedEnemy.acted = true;
                                                enemyPhase = 0;
                                                return;
                                            case 1:
                                                setSubState(14);
                                                enemyPhase = 0;
                                                return;
                                            case 2:
                                                // Attack: findTargetIndex runs for selectedUnit, the
                                                // highlight goes on and the camera centres on that
                                                // unit. Six frames of the thinking branch then pass
                                                // before the counter choice (15) opens.
                                                thinking = true;
                                                selectedEnemy.findTargetIndex(selectedUnit);
                                                GameMap.setHighlight(true);
                                                GameMap.centerCamera(selectedUnit.posY, selectedUnit.posX);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    return;
                                }
                                tempNum++;
                                if (tempNum > 5) {
                                    tempNum = 0;
                                    clearCardAll2();
                                    setSubState(15);
                                    enemyPhase = 0;
                                    thinking = false;
                                }
                                return;
                            default:
                                return;
                        }
                    case 14:
                        // advancePath returns true once the enemy's path is done. The enemy turn
                        // then resumes at step 0 and picks the next available enemy.
                        if (selectedEnemy.advancePath()) {
                            clearMenuAll2();
                            setSubState(13);
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Draws loss.png over the map; unloadLoss drops it when the loss timer in paintScene ends.
     */
    private void drawLossScreen(Graphics gg) {
        if (protect4 != Guard.protect[4]) {
            return;
        }
        if (lossImage == null) lossImage = loadImage("/loss.png");
        gg.drawImage(lossImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
    }

    private void unloadLoss() {
        if (protect1 != Guard.protect[1]) {
            return;
        }
        lossImage = null;
        System.gc();
    }

    /**
     * Draws the frame for the current screen and sub-state, and advances whatever progresses with
     * drawing: banners, fades, explosions, the loss and pass overlays, fight animations, moves and
     * map attack sequences. While paused only the pause screen is drawn. The in-game menu is drawn
     * last, over any sub-state.
     */
    private void paintScene(Graphics g) {
        if (protect4 != Guard.protect[4]) {
            return;
        }
        g.setFont(smallFont);
        if (paused) {
            drawPauseScreen(g);
            return;
        }
        switch (screenState) {
            case 0:
                drawLogo(g);
                return;
            case 1:
                drawMainMenu(g);
                return;
            case 2:
                if (showDialog) {
                    drawDialogScreen(g);
                    return;
                }
                System.out.println("当前状态 === " + subState);
                switch (subState) {
                    case 0:
                        drawBattlefield(g);
                        // With isIn false, fadeScreen uncovers the map over ten frames; fadeState
                        // goes back to 0 on the last one.
                        if (fadeState == 1 && fadeScreen(g, false)) {
                            setFadeState(0);
                        }
                        // The we banner waits for the fade to end, then stays ten frames before
                        // screenFlag is cleared and its image dropped.
                        if (fadeState == 0 && screenFlag == 1) {
                            drawWeImage(g);
                            tempNum++;
                            if (tempNum >= 10) {
                                tempNum = 0;
                                setScreenFlag(0);
                                releaseWe();
                            }
                        }
                        // Plays the explosion at explosionRow, explosionCol. When it ends, the action is
                        // settled through advanceTo.
                        if (explosionPending && drawPendingExplosion(g)) {
                            explosionPending = false;
                            advanceTo(0);
                            GameMap.releaseBombImage();
                        }
                        // The zhiliao effect is drawn between two full-screen clip resets, and
                        // releaseZhiliao is called right after drawing it.
                        if (BattleView.zhiliaoActive) {
                            clipScreen(g);
                            BattleView.drawZhiliao(g);
                            clipScreen(g);
                            BattleView.releaseZhiliao();
                        }
                        // When defeated is set, loss.png shows for 11 frames before the game returns to
                        // the main menu with the chapter set up again, as the other ways back do.
                        if (defeated) {
                            drawLossScreen(g);
                            tempNum++;
                            if (tempNum > 10) {
                                tempNum = 0;
                                defeated = false;
                                startChapter(level);
                                setScreen((byte) 1);
                                unloadLoss();
                            }
                        }
                        // The chapter-clear overlay is drawn last, over everything else in state
                        // 0.
                        if (showingEnd) {
                            drawPassScreen(g);
                        }
                        break;
                    case 1:
                        switch (selectionKind) {
                            case 0:
                                drawUnitPanel(g, selectedUnit);
                                break;
                            case 1:
                                drawCard(g, selectedEnemy);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (turnState) {
                            case 0:
                                drawMovePanel(g, selectedUnit);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        drawMoving(g, selectedUnit);
                        break;
                    case 4:
                        drawAfterMoveMenu(g, selectedUnit);
                        break;
                    case 5:
                        drawSkillListAfterMove(g, selectedUnit);
                        break;
                    case 6:
                        drawTargetsAfterMove(g, selectedUnit);
                        break;
                    case 7:
                        drawFightPanelAfterMove(g, selectedUnit, selectedEnemy);
                        break;
                    case 8:
                        // When the hero-first fight animation ends, its images are freed. If it
                        // left an explosion pending, state 0 takes over so the explosion plays on
                        // the map, and advanceTo waits for it; a switch to the pass menu (17) made
                        // meanwhile is kept.
                        if (BattleView.drawFightHeroFirst(g, selectedUnit, selectedEnemy)) {
                            afterHeroFight(selectedUnit, selectedEnemy);
                            if (explosionPending) {
                                if (subState != 17) {
                                    setSubState(0);
                                }
                                return;
                            }
                            advanceTo(0);
                        }
                        break;
                    case 9:
                        drawSkillList(g, selectedUnit);
                        break;
                    case 10:
                        drawTargets(g, selectedUnit);
                        break;
                    case 11:
                        drawFightPanel(g, selectedUnit, selectedEnemy);
                        break;
                    case 12:
                        drawAbility(g, selectedUnit);
                        break;
                    case 13:
                        // Enemy turn: same fade and banner handling as state 0, with they.png.
                        drawBattleBack(g);
                        if (fadeState == 1 && fadeScreen(g, false)) {
                            setFadeState(0);
                        }
                        if (fadeState == 0 && screenFlag == 1) {
                            drawTheyImage(g);
                            tempNum++;
                            if (tempNum >= 10) {
                                tempNum = 0;
                                setScreenFlag(0);
                                releaseThey();
                            }
                        }
                        // Here the explosion is only cleared, without advanceTo, because
                        // updateState goes on with the enemy turn once explosionPending is false.
                        if (explosionPending && drawPendingExplosion(g)) {
                            explosionPending = false;
                            GameMap.releaseBombImage();
                        }
                        if (BattleView.zhiliaoActive) {
                            clipScreen(g);
                            BattleView.drawZhiliao(g);
                            clipScreen(g);
                        }
                        break;
                    case 14:
                        drawEnemyMove(g);
                        break;
                    case 15:
                        drawCounterChoice(g, selectedUnit, selectedEnemy);
                        break;
                    case 16:
                        // When the enemy-first fight ends, the enemy turn resumes in 13, unless
                        // subState is already 17.
                        if (BattleView.drawFightEnemyFirst(g, selectedUnit, selectedEnemy)) {
                            BattleView.releaseBattleImages();
                            if (subState != 17) {
                                setSubState(13);
                            }
                        }
                        break;
                    case 17:
                        drawPassMenu(g);
                        // The pass menu can also open with a fade over it.
                        if (fadeState == 1 && fadeScreen(g, false)) {
                            setFadeState(0);
                        }
                        break;
                    case 18:
                        drawRepairList(g);
                        break;
                    case 19:
                        drawRepairScreen(g);
                        break;
                    case 20:
                        drawAttrPanel(g, selectedUnit);
                        break;
                    case 21:
                        drawRepairConfirm(g);
                        break;
                    case 22:
                        drawUpgradeScreen(g);
                        break;
                    case 23:
                        drawUpgradeDetail(g, selectedUnit);
                        break;
                    case 24:
                        drawUpgradeConfirm(g, selectedUnit);
                        break;
                    case 25:
                        drawPanel(g, selectedUnit);
                        break;
                    case 26:
                        drawHeroMapAttack(g, selectedUnit, selectedEnemy);
                        break;
                    case 27:
                        drawEnemyMapCounter(g, selectedUnit, selectedEnemy);
                        break;
                    case 28:
                        drawEnemyMapAttack(g, selectedUnit, selectedEnemy, 29);
                        break;
                    case 29:
                        drawHeroMapCounter(g, selectedUnit, selectedEnemy);
                        break;
                    case 30:
                        drawRestoreChoice(g, selectedUnit);
                        break;
                    case 31:
                        drawRestoreChoice2(g, selectedUnit);
                        break;
                    case 32:
                        drawAlert(g, selectedUnit, selectedEnemy);
                        break;
                    case 33:
                        drawCounterFightPanel(g, selectedUnit, selectedEnemy);
                        break;
                    case 34:
                        drawDefendFightPanel(g, selectedUnit, selectedEnemy);
                        break;
                    case 35:
                        if (BattleView.drawFightNoCounter(g, selectedUnit, selectedEnemy)) {
                            BattleView.releaseBattleImages();
                            setSubState(13);
                        }
                        break;
                    case 36:
                        drawEnemyMapAttack(g, selectedUnit, selectedEnemy, 13);
                        break;
                    default:
                        break;
                }
                // Drawn after the sub-state, so the menu pages sit on top of it.
                if (menuOpen) {
                    drawInGameMenu(g);
                    return;
                }
                break;
            case 3:
                drawHelpScreen(g);
                return;
            case 4:
                drawAboutScreen(g);
                return;
            case 5:
                drawSoundScreen(g);
                break;
            case 7:
                drawControlsScreen(g);
                return;
            case 8:
                // When the intro finishes, the main menu opens, sound is switched on and the intro
                // images are dropped.
                if (playIntroAnim(g)) {
                    setScreen((byte) 1);
                    setSound(true);
                    releaseIntro();
                    return;
                }
                break;
            case 9:
                drawEndCard(g);
                return;
            default:
                break;
        }
    }

    /**
     * Loads the intro animation and its four frame images into heads. Its only caller is init, and
     * releaseIntro drops heads when the intro ends.
     */
    private void loadHeadAnim() {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        headAnim = ResourceData.load("/piantou.anim");
        headPlayer = new AnimPlayer(headAnim);
        heads[0] = loadImage("/111.png");
        heads[1] = loadImage("/222.png");
        heads[2] = loadImage("/333.png");
        heads[3] = loadImage("/jiemian.png");
    }

    /**
     * Plays one run of piantou.anim over black and returns true on the frame it ends, setting
     * needsReset again.
     */
    private boolean playIntroAnim(Graphics gg) {
        if (protect5 != Guard.protect[5]) {
            return false;
        }
        fillScreen(gg, 0);
        if (headPlayer.needsReset) {
            headPlayer.start(0);
            headPlayer.needsReset = false;
        }
        headPlayer.draw(gg, heads, 0, 0, false);
        if (headPlayer.finished) {
            headPlayer.needsReset = true;
            return true;
        }
        return false;
    }

    private void releaseIntro() {
        if (protect2 != Guard.protect[2]) {
            return;
        }
        heads = null;
        System.gc();
    }

    /**
     * Banner for the player's turn, centred; loaded here when needed and dropped by releaseWe
     * after ten frames.
     */
    private static void drawWeImage(Graphics gg) {
        if (protect4 != Guard.protect[4]) {
            return;
        }
        if (we == null) we = loadImage("/we.png");
        gg.drawImage(we, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static void releaseWe() {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        if (we != null) we = null;
        System.gc();
    }

    /**
     * Banner for the enemy turn, centred; loaded here when needed and dropped by releaseThey after
     * ten frames.
     */
    private static void drawTheyImage(Graphics gg) {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        if (they == null) they = loadImage("/they.png");
        gg.drawImage(they, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static void releaseThey() {
        if (protect4 != Guard.protect[4]) {
            return;
        }
        they = null;
        System.gc();
    }

    /**
     * Drops every image of both in-game menu pages. The menu and endMenu arrays hold references to
     * those images, so they are nulled too, and the next opening reloads everything.
     */
    private void releaseMenuImages() {
        if (protect1 != Guard.protect[1]) {
            return;
        }
        if (passImage != null) passImage = null;
        if (continueImage != null) continueImage = null;
        if (soundOnImage != null) soundOnImage = null;
        if (soundclose != null) soundclose = null;
        if (mainMenuImage != null) mainMenuImage = null;
        if (operImage != null) operImage = null;
        if (exitImage != null) exitImage = null;
        if (selectRect != null) selectRect = null;
        if (endTurnImage != null) endTurnImage = null;
        if (replayImage != null) replayImage = null;
        BattleView.releaseSmallNum();
        endMenu = null;
        menu = null;
        System.gc();
    }

    /**
     * Draws the page behind first so the selected page overlaps it. A page counter follows along y
     * 199: tab + 1 at x 79, drawSmallNum1Left at x 85 and the page count 2 at x 91.
     */
    private void drawInGameMenu(Graphics gg) {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        switch (tab) {
            case 0:
                drawMainItems(gg, false);
                drawEndItems(gg, true);
                break;
            case 1:
                drawEndItems(gg, false);
                drawMainItems(gg, true);
                break;
            default:
                break;
        }
        BattleView.drawSmallNum1(gg, 79, 199, tab + 1);
        BattleView.drawSmallNum1Left(gg, 85, 199);
        BattleView.drawSmallNum1(gg, 91, 199, 2);
    }

    /**
     * Fades with twenty black bands, 10 pixels apart from y 0. With isIn true each call grows them
     * by one pixel, from 1 to 10, covering the scene; with isIn false they shrink from 9 to 0,
     * uncovering it. The tenth call resets fadeStep and returns true. Example: the third call with
     * isIn false draws 7-pixel bands.
     */
    public static boolean fadeScreen(Graphics gg, boolean isIn) {
        if (protect3 != Guard.protect[3]) {
            return false;
        }
        if (isIn) {
            fadeStep++;
            gg.setColor(0x000000);
            for (int i = 0; i < 20; i++) {
                gg.fillRect(0, i * 10, 176, fadeStep);
            }
            if (fadeStep == 10) {
                fadeStep = 0;
                return true;
            }
            return false;
        }
        fadeStep++;
        gg.setColor(0x000000);
        for (int i = 0; i < 20; i++) {
            gg.fillRect(0, i * 10, 176, 10 - fadeStep);
        }
        if (fadeStep == 10) {
            fadeStep = 0;
            return true;
        }
        return false;
    }

    /**
     * Map, entities, then the cursor on top. When GameMap.drawTargetAt returns true the held
     * direction is cleared, so the cursor stops even while the key is still down.
     */
    private static void drawBattlefield(Graphics g) {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        GameMap.drawMap(g);
        GameMap.drawEntities(g);
        GameMap.drawCursor(g);
        if (GameMap.drawTargetAt(g)) {
            clearDirection();
        }
    }

    /**
     * Enemy card for state 1, drawn by the enemy itself.
     */
    private static void drawCard(Graphics gg, Enemy card) {
        if (protect3 != Guard.protect[3]) {
            return;
        }
        card.drawStatusScreen(gg);
    }

    /**
     * Frees Enemy's status images when the card is closed.
     */
    private static void releaseCard() {
        if (protect3 != Guard.protect[3]) {
            return;
        }
        Enemy.releaseStatusImages();
        System.gc();
    }

    /**
     * Map and entities without the cursor, with the unit's action menu over them.
     */
    private static void drawUnitPanel(Graphics gg, BattleUnit en) {
        if (protect6 != Guard.protect[6]) {
            return;
        }
        GameMap.drawMap(gg);
        GameMap.drawEntities(gg);
        en.renderMenu(gg);
    }

    /**
     * Frees the tile and unit-menu images when the unit menu is left for another state.
     */
    private static void clearUnitInfo2() {
        if (protect7 != Guard.protect[7]) {
            return;
        }
        GameMap.releaseTileImage();
        BattleUnit.releaseMenuImages();
        System.gc();
    }

    /**
     * Map, entities and cursor with the unit's movement range over them.
     */
    private static void drawMovePanel(Graphics gg, BattleUnit en) {
        if (protect7 != Guard.protect[7]) {
            return;
        }
        GameMap.drawMap(gg);
        GameMap.drawEntities(gg);
        GameMap.drawCursor(gg);
        en.renderMoveRange(gg);
    }

    /**
     * Frees the move-panel images whether or not the move started.
     */
    private static void releaseMovePanel() {
        if (protect7 != Guard.protect[7]) {
            return;
        }
        GameMap.releaseTileImage();
        GameMap.releaseRectImages();
        BattleUnit.releaseMoveImage();
        System.gc();
    }

    /**
     * Runs every frame until advanceMove returns 1 at the end of the move, then moves on to state 4.
     */
    private void drawMoving(Graphics gg, BattleUnit en) {
        if (protect4 != Guard.protect[4]) {
            return;
        }
        GameMap.drawMap(gg);
        int moveEnded = en.advanceMove();
        GameMap.drawEntities(gg);
        GameMap.drawCursor(gg);
        switch (moveEnded) {
            case 1:
                setSubState(4);
                releaseMoving();
                break;
            default:
                break;
        }
    }

    /**
     * Frees the map images at the end of a move, before the after-move menu.
     */
    private static void releaseMoving() {
        if (protect6 != Guard.protect[6]) {
            return;
        }
        GameMap.releaseTileImage();
        GameMap.releaseRectImages();
        System.gc();
    }

    /**
     * Map and entities with the after-move menu over them.
     */
    private static void drawAfterMoveMenu(Graphics gg, BattleUnit en) {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        GameMap.drawMap(gg);
        GameMap.drawEntities(gg);
        en.renderSubMenu(gg);
    }

    /**
     * Frees the map and menu images when the after-move menu is left, whichever entry was chosen.
     */
    private static void clearSelectionAll2() {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        GameMap.releaseTileImage();
        GameMap.releaseRectImages();
        BattleUnit.releaseMenuImages();
        System.gc();
    }

    /**
     * Map and entities with the skill list over them, for state 5.
     */
    private static void drawSkillListAfterMove(Graphics gg, BattleUnit en) {
        if (protect7 != Guard.protect[7]) {
            return;
        }
        GameMap.drawMap(gg);
        GameMap.drawEntities(gg);
        en.renderAttackPanel(gg);
    }

    /**
     * Frees the tile and range images when the skill list after a move is left.
     */
    private static void clearWeapon2() {
        if (protect2 != Guard.protect[2]) {
            return;
        }
        GameMap.releaseTileImage();
        BattleUnit.releaseRangeImages();
        System.gc();
    }

    /**
     * Map, entities and the skill's range, with the cursor drawn on top of the range.
     */
    private static void drawTargetsAfterMove(Graphics gg, BattleUnit en) {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        GameMap.drawMap(gg);
        GameMap.drawEntities(gg);
        en.renderSkillRange(gg);
        GameMap.drawCursor(gg);
    }

    /**
     * Frees the map and status images when targeting after a move is left.
     */
    private static void clearMenuAll3() {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        GameMap.releaseTileImage();
        GameMap.releaseRectImages();
        BattleUnit.releaseStatusImages();
        System.gc();
    }

    /**
     * Fight preview after a move, drawn entirely by the unit.
     */
    private static void drawFightPanelAfterMove(Graphics gg, BattleUnit en, Enemy card) {
        if (protect6 != Guard.protect[6]) {
            return;
        }
        en.renderBattle(gg, card);
    }

    /**
     * Frees every BattleUnit image once the fight preview is left.
     */
    private static void clearShop() {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        BattleUnit.releaseAllImages();
        System.gc();
    }

    /**
     * Frees BattleView's fight images once the hero-first fight has played.
     */
    private static void afterHeroFight(BattleUnit en, Enemy card) {
        if (protect3 != Guard.protect[3]) {
            return;
        }
        BattleView.releaseBattleImages();
    }

    /**
     * Map and entities with the skill list over them, for state 9.
     */
    private static void drawSkillList(Graphics gg, BattleUnit en) {
        if (protect6 != Guard.protect[6]) {
            return;
        }
        GameMap.drawMap(gg);
        GameMap.drawEntities(gg);
        en.renderAttackPanel(gg);
    }

    /**
     * Frees the tile and range images when the skill list is left.
     */
    private static void clearAttack() {
        if (protect2 != Guard.protect[2]) {
            return;
        }
        GameMap.releaseTileImage();
        BattleUnit.releaseRangeImages();
        System.gc();
    }

    /**
     * Map, entities and the skill's range, with the cursor on top, for state 10.
     */
    private static void drawTargets(Graphics gg, BattleUnit en) {
        if (protect4 != Guard.protect[4]) {
            return;
        }
        GameMap.drawMap(gg);
        GameMap.drawEntities(gg);
        en.renderSkillRange(gg);
        GameMap.drawCursor(gg);
    }

    /**
     * Frees the map and status images when targeting in state 10 is left; releaseRestoreChoice
     * also calls it.
     */
    private static void clearRepair() {
        if (protect6 != Guard.protect[6]) {
            return;
        }
        GameMap.releaseTileImage();
        GameMap.releaseRectImages();
        BattleUnit.releaseStatusImages();
        System.gc();
    }

    /**
     * Fight preview without a move, drawn entirely by the unit.
     */
    private static void drawFightPanel(Graphics gg, BattleUnit en, Enemy card) {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        en.renderBattle(gg, card);
    }

    /**
     * Frees every BattleUnit image once the fight preview in state 11 is left.
     */
    private static void clearRepair2() {
        if (protect3 != Guard.protect[3]) {
            return;
        }
        BattleUnit.releaseAllImages();
        System.gc();
    }

    /**
     * Ability view for state 12.
     */
    private static void drawAbility(Graphics gg, BattleUnit en) {
        if (protect3 != Guard.protect[3]) {
            return;
        }
        en.renderStatus(gg);
    }

    /**
     * Frees the status images when the ability view is left.
     */
    private static void clearBack2() {
        if (protect6 != Guard.protect[6]) {
            return;
        }
        BattleUnit.releaseStatusImages();
        System.gc();
    }

    /**
     * Enemy-turn view: map, entities and cursor. It has no drawTargetAt step, so direction is not
     * cleared here.
     */
    private static void drawBattleBack(Graphics gg) {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        GameMap.drawMap(gg);
        GameMap.drawEntities(gg);
        GameMap.drawCursor(gg);
    }

    /**
     * Frees the map images before the counter choice opens.
     */
    private static void clearCardAll2() {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        GameMap.releaseTileImage();
        GameMap.releaseRectImages();
        System.gc();
    }

    /**
     * Map, entities and cursor while an enemy walks its path (state 14).
     */
    private static void drawEnemyMove(Graphics gg) {
        if (protect1 != Guard.protect[1]) {
            return;
        }
        GameMap.drawMap(gg);
        GameMap.drawEntities(gg);
        GameMap.drawCursor(gg);
    }

    /**
     * Frees the map images when an enemy's move ends.
     */
    private static void clearMenuAll2() {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        GameMap.releaseTileImage();
        GameMap.releaseRectImages();
        System.gc();
    }

    /**
     * Counter choice (15), drawn by the enemy card with the unit it attacks.
     */
    private static void drawCounterChoice(Graphics gg, BattleUnit en, Enemy card) {
        if (protect7 != Guard.protect[7]) {
            return;
        }
        card.drawCounterMenu(gg, en);
    }

    /**
     * Frees Enemy's menu images when the counter choice is left.
     */
    private static void clearCardAll() {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        Enemy.releaseMenuImages();
        System.gc();
    }

    /**
     * Drops the pass-menu images, including back.png and passmenurect.png, which other screens
     * load again, when the pass menu is left for a list or a new chapter.
     */
    private void clearMenuAll() {
        if (protect7 != Guard.protect[7]) {
            return;
        }
        if (back != null) back = null;
        if (passImage != null) passImage = null;
        if (passTip != null) passTip = null;
        if (saveSuccessImage != null) saveSuccessImage = null;
        if (selectRect != null) selectRect = null;
        if (passMenuImage != null) passMenuImage = null;
        System.gc();
    }

    /**
     * Pass menu: backdrop, the left half of passback.png centred, a highlight at row cursor, and
     * one 11-pixel strip of passmenu.png per item, 16 pixels apart. Example: a 120 × 80
     * passback.png gives a 60-pixel panel at x 58, y 64, and row 2's highlight at y 64 + 5 + 32 =
     * 101.
     */
    private void drawPassMenu(Graphics gg) {
        if (protect1 != Guard.protect[1]) {
            return;
        }
        if (back == null) back = loadImage("/back.png");
        if (passImage == null) passImage = loadImage("/passback.png");
        if (passTip == null) passTip = loadImage("/passts.png");
        gg.drawImage(back, 0, 0, 0);
        int menuWidth = passImage.getWidth() >> 1;
        int menuHeight = passImage.getHeight();
        // The shift binds looser than the subtraction, so 176 - menuWidth >> 1 is half the free
        // width and centres the panel.
        int menuX = 176 - menuWidth >> 1;
        int menuY = 208 - menuHeight >> 1;
        gg.setClip(menuX, menuY, menuWidth, menuHeight);
        gg.drawImage(passImage, menuX, menuY, 0);
        clipScreen(gg);
        drawSelectRect(gg, menuX + 13, menuY + 5 + cursor * 16);
        gg.setColor(0);
        for (int i = 0; i < passMenuItems.length; i++) {
            drawMenuStrip(gg, menuX + 13, menuY + 5 + i * 16, i);
        }
        // The saved message counts six frames in tempNum, then its image is dropped.
        if (saved) {
            if (saveSuccessImage == null) saveSuccessImage = loadImage("/savesuc.png");
            gg.drawImage(saveSuccessImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            tempNum++;
            if (tempNum > 5) {
                tempNum = 0;
                saved = false;
                saveSuccessImage = null;
                System.gc();
            }
        }
        gg.setColor(0);
        drawChoiceButton(gg, 0, 193, okLabel);
        drawChoiceButton(gg, 161, 193, backLabel);
    }

    /**
     * Shows passts.png over the map until tempNum passes 10, then opens the pass menu.
     */
    private void drawPassScreen(Graphics gg) {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        if (passTip == null) passTip = loadImage("/passts.png");
        tempNum++;
        if (tempNum > 10) {
            tempNum = 0;
            setSubState(17);
            // level advances here, once per won chapter, before the pass menu is shown. The lists
            // that return to 17 leave it alone. Everything in that menu, such as saving or
            // starting the next chapter, already works on the following chapter.
            level++;
            // There are eight chapters, 0 to 7, matching the eight rows of dialogueLines and
            // dialogueSpeakers. After chapter 7, level wraps to 0 and the end card (screen 9) is
            // shown.
            if (level > 7) {
                level = 0;
                setScreen((byte) 9);
            }
        }
        gg.drawImage(passTip, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Shows row index of passmenu.png, a column of 11-pixel labels, by clipping to one row and
     * drawing the image index × 11 higher. Example: index 3 draws the image at y - 33.
     */
    private void drawMenuStrip(Graphics gg, int x, int y, int index) {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        if (passMenuImage == null) passMenuImage = loadImage("/passmenu.png");
        gg.setClip(x, y, passMenuImage.getWidth(), 11);
        gg.drawImage(passMenuImage, x, y - index * 11, 0);
        clipScreen(gg);
    }

    /**
     * Highlight bar, loaded when needed; several screens draw the same passmenurect.png.
     */
    private void drawSelectRect(Graphics gg, int x, int y) {
        if (protect1 != Guard.protect[1]) {
            return;
        }
        if (selectRect == null) selectRect = loadImage("/passmenurect.png");
        gg.drawImage(selectRect, x, y, 0);
    }

    /**
     * Repair list: background, title, and the resources image with money at the bottom right, then
     * rows from two text lines down. The visible count is computed on the first draw only, and the
     * highlight is drawn after the rows so that it sits over them.
     */
    private void drawRepairList(Graphics gg) {
        if (protect2 != Guard.protect[2]) {
            return;
        }
        if (xilian == null) xilian = loadImage("/tiaozhengback.png");
        if (repairTitle == null) repairTitle = loadImage("/weixiu.png");
        if (resourceImage == null) resourceImage = loadImage("/ziyuan.png");
        gg.drawImage(xilian, 0, 0, 0);
        gg.drawImage(repairTitle, 88, 0, Graphics.HCENTER | Graphics.TOP);
        int lineHeight = fontHeight();
        gg.drawImage(resourceImage, 176, 208, Graphics.RIGHT | Graphics.BOTTOM);
        BattleView.drawSmallNum1(gg, 156, 195, money);
        int top = lineHeight << 1;
        // Example with font height 12: the rows start at 24 and the bottom margin is 13, so
        // visibleRows gives (208 - 24 - 13) / 17 = 10 rows.
        setRepairCount2(lineHeight << 1, fontHeight() + 1);
        setUnitCount(units.size(), visibleCount);
        drawUnitList(gg, top, units.size());
        drawUnitRows(gg, top, units.size());
    }

    /**
     * Drops the repair-list images; releaseStat calls it too, so leaving the repair confirm frees
     * them as well.
     */
    private void releaseAdjust() {
        if (protect6 != Guard.protect[6]) {
            return;
        }
        if (xilian != null) xilian = null;
        if (repairTitle != null) repairTitle = null;
        if (resourceImage != null) resourceImage = null;
        if (repairNote != null) repairNote = null;
        if (listRect != null) listRect = null;
        BattleView.releaseSmallNum();
        System.gc();
    }

    /**
     * Repair dialog (19): the list is redrawn underneath, then weixiuback.png centred, with the
     * choice bar 10 pixels below its top plus 14 per entry.
     */
    private void drawRepairScreen(Graphics gg) {
        if (protect1 != Guard.protect[1]) {
            return;
        }
        drawRepairList(gg);
        if (xiufu == null) xiufu = loadImage("/weixiuback.png");
        if (xiufuUI == null) xiufuUI = loadImage("/weixiuchoose.png");
        int width = xiufu.getWidth();
        int height = xiufu.getHeight();
        // Centres the box; the shift applies after the subtraction, as in drawPassMenu.
        int tw = 176 - width >> 1;
        int th = 208 - height >> 1;
        gg.drawImage(xiufu, tw, th, 0);
        gg.drawImage(xiufuUI, 88, th + 10 + repairMenuIndex * 14, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Drops the dialog images when it is left for the info view, the confirm or the list.
     */
    private void releaseRepair() {
        if (protect6 != Guard.protect[6]) {
            return;
        }
        xiufu = null;
        xiufuUI = null;
        System.gc();
    }

    /**
     * Unit info (20), drawn by the unit.
     */
    private static void drawAttrPanel(Graphics gg, BattleUnit en) {
        if (protect7 != Guard.protect[7]) {
            return;
        }
        en.renderStatus(gg);
    }

    /**
     * Repair confirm (21): the list stays underneath, with sf.png centred vertically over it and
     * the yes/no highlight 30 pixels below its top plus 13 per entry.
     */
    private void drawRepairConfirm(Graphics gg) {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        drawRepairList(gg);
        if (sf == null) sf = loadImage("/sf.png");
        if (sfFont == null) sfFont = loadImage("/sfFont.png");
        if (selectRect == null) selectRect = loadImage("/passmenurect.png");
        // Top edge that centres sf.png in the 208-pixel height.
        int th = 208 - sf.getHeight() >> 1;
        gg.drawImage(sf, 88, th, Graphics.HCENTER | Graphics.TOP);
        // sfFont is clipped to one 23×11 row at y 84, so drawing it at 73 shows its second row.
        // drawUpgradeConfirm draws it at 84, showing the first.
        gg.setClip(88, 84, 23, 11);
        gg.drawImage(sfFont, 88, 73, 0);
        clipScreen(gg);
        gg.drawImage(selectRect, 88, th + 30 + xilian2 * 13, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Leaves the repair confirm: it frees the list images through releaseAdjust and the confirm
     * images; the list then reloads what it needs.
     */
    private void releaseStat() {
        if (protect6 != Guard.protect[6]) {
            return;
        }
        releaseAdjust();
        sf = null;
        sfFont = null;
        selectRect = null;
        System.gc();
    }

    /**
     * Upgrade list (22): the same layout as drawRepairList, over GameMap.entityList, with acount
     * as the cached visible count and upgradeIndex as cursor.
     */
    private void drawUpgradeScreen(Graphics gg) {
        if (protect3 != Guard.protect[3]) {
            return;
        }
        if (xilian == null) xilian = loadImage("/tiaozhengback.png");
        if (upgradeImage == null) upgradeImage = loadImage("/qianghua.png");
        if (resourceImage == null) resourceImage = loadImage("/ziyuan.png");
        gg.drawImage(xilian, 0, 0, 0);
        gg.drawImage(upgradeImage, 88, 0, Graphics.HCENTER | Graphics.TOP);
        int lineHeight = fontHeight();
        gg.drawImage(resourceImage, 176, 208, Graphics.RIGHT | Graphics.BOTTOM);
        BattleView.drawSmallNum1(gg, 156, 195, money);
        int top = lineHeight << 1;
        setUpgradeCount2(lineHeight << 1, fontHeight() + 1);
        setUnitCount(GameMap.entityList.size(), acount);
        drawUpgradeListRows(gg, top, GameMap.entityList.size());
        drawUpgradeRows(gg, top, GameMap.entityList.size());
    }

    /**
     * Drops the upgrade-list images without requesting a collection; the detail screen reloads the
     * background, title and resources image it shares with the list.
     */
    private void releaseUpgrade() {
        if (protect7 != Guard.protect[7]) {
            return;
        }
        xilian = null;
        upgradeImage = null;
        resourceImage = null;
        upgradeNote = null;
        listRect = null;
        BattleView.releaseSmallNum();
    }

    /**
     * Drops every image of the upgrade list and detail, plus BattleUnit's face images.
     */
    private void releaseUpgradeAll() {
        if (protect2 != Guard.protect[2]) {
            return;
        }
        xilian = null;
        upgradeImage = null;
        resourceImage = null;
        upgradeRect = null;
        upgradeRowRect = null;
        upgradeFont = null;
        upgradeChoose = null;
        shangshangUI = null;
        BattleView.releaseSmallNum();
        BattleUnit.releaseFaceImages();
        System.gc();
    }

    /**
     * Upgrade detail (23): the unit's large face in a 60-pixel frame at x 102, its name tag and
     * money on the left, then three stat rows. Each row shows its label and either the upgrade
     * cost or zhongji.png when getUpgradeCost returns 0. The highlight for statIndex comes last.
     */
    private void drawUpgradeDetail(Graphics gg, BattleUnit en) {
        if (protect7 != Guard.protect[7]) {
            return;
        }
        if (xilian == null) xilian = loadImage("/tiaozhengback.png");
        if (upgradeImage == null) upgradeImage = loadImage("/qianghua.png");
        if (resourceImage == null) resourceImage = loadImage("/ziyuan.png");
        if (upgradeRect == null) upgradeRect = loadImage("/namerect.png");
        if (upgradeRowRect == null) upgradeRowRect = loadImage("/qianghuarect.png");
        if (upgradeFont == null) upgradeFont = loadImage("/qianghuafont.png");
        if (upgradeChoose == null) upgradeChoose = loadImage("/qianghuachoose.png");
        if (shangshangUI == null) shangshangUI = loadImage("/zhongji.png");

        gg.drawImage(xilian, 0, 0, 0);
        gg.drawImage(upgradeImage, 88, 0, Graphics.HCENTER | Graphics.TOP);
        gg.setColor(0x00F0C0);
        int labelWidth = stringWidth(passMenuItems[0]) + 10;
        int fontHeight = fontHeight();
        int faceTop = fontHeight << 1;
        en.renderFaceLarge(gg, 102, faceTop);
        gg.drawRect(102, faceTop, 60, 60);

        int nameTop = fontHeight << 1;
        gg.drawImage(upgradeRect, 21, nameTop, 0);
        en.renderNameTag(gg, 36, nameTop + 2);
        int moneyTop = faceTop + 60 - fontHeight;
        gg.drawImage(resourceImage, 21, moneyTop, 0);
        String label = " 资源";
        // The money's x comes from two string widths: the first pass-menu label plus 10, and the
        // label string. Example: with widths 48 and 30, x is 21 + 30 + (58 - 30) / 2 + 3 = 68.
        BattleView.drawSmallNum1(gg, 21 + stringWidth(label) + (labelWidth - stringWidth(label) >> 1) + 3, moneyTop + 2, money);

        int offsetH = faceTop + 60 + fontHeight;
        for (int i = 0; i < 3; i++) {
            gg.drawImage(upgradeRowRect, 28, offsetH + i * (fontHeight + 15), 0);
            gg.setClip(48, offsetH + i * (fontHeight + 15) + 2, 23, 11);
            // Drawing the label strip i × 11 higher under an 11-pixel clip shows its row i, so the
            // strip's rows must follow statNames order.
            gg.drawImage(upgradeFont, 48, offsetH + i * (fontHeight + 15) - i * 11 + 2, 0);
            clipScreen(gg);
            // A cost of 0 is shown as the zhongji.png image instead of a number.
            if (en.getUpgradeCost(i) != 0) {
                BattleView.drawSmallNum1(gg, 128, offsetH + i * (fontHeight + 27) - i * 11 + 2, en.getUpgradeCost(i));
            } else {
                gg.drawImage(shangshangUI, 121, offsetH + i * (fontHeight + 27) - i * 11 + 2, 0);
            }
        }
        drawUpgradeRect(gg, offsetH, fontHeight);
    }

    /**
     * Drops the upgrade-confirm images and then everything of the upgrade detail.
     */
    private void releaseStat2() {
        if (protect7 != Guard.protect[7]) {
            return;
        }
        sf = null;
        sfFont = null;
        selectRect = null;
        releaseUpgradeAll();
    }

    /**
     * Upgrade confirm (24): the detail stays underneath, with the yes/no box over it and the
     * highlight 13 pixels lower for no.
     */
    private void drawUpgradeConfirm(Graphics gg, BattleUnit en) {
        if (protect4 != Guard.protect[4]) {
            return;
        }
        drawUpgradeDetail(gg, en);
        if (sf == null) sf = loadImage("/sf.png");
        if (sfFont == null) sfFont = loadImage("/sfFont.png");
        if (selectRect == null) selectRect = loadImage("/passmenurect.png");
        int offset = 208 - sf.getHeight() >> 1;
        gg.drawImage(sf, 88, offset, Graphics.HCENTER | Graphics.TOP);
        gg.setClip(88, 84, 23, 11);
        gg.drawImage(sfFont, 88, 84, 0);
        clipScreen(gg);
        gg.drawImage(selectRect, 88, offset + 30 + xilian2 * 13, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Panel of a unit that has already acted (25), drawn by the unit.
     */
    private static void drawPanel(Graphics gg, BattleUnit en) {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        en.renderStatus(gg);
    }

    /**
     * Frees the range images when that panel is closed.
     */
    private static void clearUnitInfo3() {
        if (protect2 != Guard.protect[2]) {
            return;
        }
        BattleUnit.releaseRangeImages();
        System.gc();
    }

    /**
     * Drops the map animation frames and the bomb image at the end of the hero's attack sequence.
     */
    private static void releaseHeroAttackAnim() {
        if (protect7 != Guard.protect[7]) {
            return;
        }
        mapImages = null;
        GameMap.releaseBombImage();
    }

    /**
     * Hero attack on the map (26), entered from a fight panel after rollHit. Step 0 shows the
     * result on the enemy's cell, step 1 plays the m.anim result. Then the skill use is spent, the
     * unit is marked acted and the enemy's answer is rolled with rollHitChance.
     */
    private void drawHeroMapAttack(Graphics gg, BattleUnit en, Enemy card) {
        if (protect4 != Guard.protect[4]) {
            return;
        }
        GameMap.drawMap(gg);
        GameMap.drawEntities(gg);
        switch (attackPhase) {
            case 0:
                // A hit plays the bomb on the enemy's cell; a miss runs the ten-frame flash on the
                // enemy instead.
                if (en.hit) {
                    if (GameMap.playBomb(gg, card.posY, card.posX)) {
                        attackPhase = 1;
                        return;
                    }
                    break;
                }
                //判断敌方是否受击
                if (tickCard(card)) {
                    attackPhase = 1;
                    return;
                }
                break;
            case 1:
                if (drawMapAnim(gg, 88, 104, en.hit)) {
                    attackPhase = 0;
                    en.consumeSkillUse();
                    en.acted = true;
                    card.rollHitChance(en);
                    if (en.hit) {
                        // attackUnit returning true ends the exchange. Otherwise the enemy may
                        // answer in 27, unless findTargetIndex returns −1.
                        if (en.attackUnit(card)) {
                            if (subState != 17) {
                                releaseHeroAttackAnim();
                                advanceTo(0);
                            }
                            return;
                        }
                        releaseHeroAttackAnim();
                        if (card.findTargetIndex(en) == -1) {
                            advanceTo(0);
                            return;
                        }
                        setSubState(27);
                        return;
                    }
                    // After a miss the enemy still answers in 27, unless findTargetIndex returns
                    // −1.
                    if (card.findTargetIndex(en) == -1) {
                        releaseHeroAttackAnim();
                        advanceTo(0);
                        return;
                    }
                    releaseHeroAttackAnim();
                    setSubState(27);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ten-frame flash: frames 3 to 9 set drawOffset 3, and frame 10 resets it to 0 and returns
     * true. It uses tempNum, so no other timed effect may run at the same time. tickCard is the
     * same for an Enemy.
     */
    private boolean tickAndCheck2(BattleUnit en) {
        if (protect1 != Guard.protect[1]) {
            return false;
        }
        tempNum++;
        if (tempNum > 2 && tempNum < 10) {
            en.drawOffset = 3;
        }
        if (tempNum >= 10) {
            tempNum = 0;
            en.drawOffset = 0;
            return true;
        }
        return false;
    }

    private boolean tickCard(Enemy card) {
        if (protect5 != Guard.protect[5]) {
            return false;
        }
        tempNum++;
        if (tempNum > 2 && tempNum < 10) {
            card.drawOffset = 3;
        }
        if (tempNum >= 10) {
            tempNum = 0;
            card.drawOffset = 0;
            return true;
        }
        return false;
    }

    /**
     * Plays one step of the bomb at the pending cell and returns true when it has finished.
     */
    private static boolean drawPendingExplosion(Graphics gg) {
        if (protect5 != Guard.protect[5]) {
            return false;
        }
        return GameMap.playBomb(gg, explosionRow, explosionCol);
    }

    /**
     * Drops the map animation frames and the bomb image at the end of the enemy's counterattack.
     */
    private static void releaseEnemyCounterAnim() {
        if (protect2 != Guard.protect[2]) {
            return;
        }
        mapImages = null;
        GameMap.releaseBombImage();
    }

    /**
     * Enemy counterattack (27). After the animation, the enemy's attack count drops, en is marked
     * acted, attackUnit runs if card.hit, and the turn check runs through advanceTo.
     */
    private void drawEnemyMapCounter(Graphics gg, BattleUnit en, Enemy card) {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        GameMap.drawMap(gg);
        GameMap.drawEntities(gg);
        switch (attackPhase) {
            case 0:
                if (card.hit) {
                    if (GameMap.playBomb(gg, en.posY, en.posX)) {
                        attackPhase = 1;
                        return;
                    }
                    break;
                }
                if (tickAndCheck2(en)) {
                    attackPhase = 1;
                    return;
                }
                break;
            case 1:
                if (drawMapAnim(gg, 88, 104, card.hit)) {
                    attackPhase = 0;
                    card.reduceAttackCount();
                    en.acted = true;
                    if (card.hit) {
                        card.attackUnit(en);
                    }
                    releaseEnemyCounterAnim();
                    advanceTo(0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drops the map animation frames and the bomb image at the end of an enemy attack sequence.
     */
    private static void releaseEnemyAttackAnim() {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        mapImages = null;
        GameMap.releaseBombImage();
    }

    /**
     * Enemy attack sequence for state 28 (nextState 29) and 36 (nextState 13). If the hit lands
     * and attackUnit returns true, the exchange ends in the enemy turn; otherwise it continues in
     * nextState.
     */
    private void drawEnemyMapAttack(Graphics gg, BattleUnit en, Enemy card, int nextState) {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        GameMap.drawMap(gg);
        GameMap.drawEntities(gg);
        switch (attackPhase) {
            case 0:
                if (card.hit) {
                    if (GameMap.playBomb(gg, en.posY, en.posX)) {
                        attackPhase = 1;
                        return;
                    }
                    break;
                }
                if (tickAndCheck2(en)) {
                    attackPhase = 1;
                    return;
                }
                break;
            case 1:
                if (drawMapAnim(gg, 88, 104, card.hit)) {
                    attackPhase = 0;
                    card.reduceAttackCount();
                    en.rollHit(card);
                    if (card.hit && card.attackUnit(en)) {
                        card.acted = true;
                        releaseEnemyAttackAnim();
                        setSubState(13);
                        return;
                    }
                    releaseEnemyAttackAnim();
                    setSubState(nextState);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drops the map animation frames and the tile image at the end of the hero's counterattack.
     */
    private static void releaseHeroCounterAnim() {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        mapImages = null;
        GameMap.releaseTileImage();
    }

    /**
     * Hero's counterattack on the map (29), after the enemy's attack in 28. Same two steps as
     * drawHeroMapAttack, but afterwards the enemy is marked acted, attackUnit runs only on a hit,
     * and the enemy turn resumes in 13 with no further answer.
     */
    private void drawHeroMapCounter(Graphics gg, BattleUnit en, Enemy card) {
        if (protect6 != Guard.protect[6]) {
            return;
        }
        GameMap.drawMap(gg);
        GameMap.drawEntities(gg);
        switch (attackPhase) {
            case 0:
                if (en.hit) {
                    if (GameMap.playBomb(gg, card.posY, card.posX)) {
                        attackPhase = 1;
                        return;
                    }
                    break;
                }
                if (tickCard(card)) {
                    attackPhase = 1;
                    return;
                }
                break;
            case 1:
                if (drawMapAnim(gg, 88, 104, en.hit)) {
                    attackPhase = 0;
                    en.consumeSkillUse();
                    card.acted = true;
                    if (en.hit) {
                        en.attackUnit(card);
                    }
                    releaseHeroCounterAnim();
                    setSubState(13);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drops the restore box images, then the targeting images through clearRepair.
     */
    private void releaseRestoreChoice() {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        xfImage = null;
        selectRect = null;
        clearRepair();
    }

    /**
     * Restore box over the targeting view: xf.png centred vertically, the bar 4 pixels below its
     * top plus 13 per entry, and both soft-key labels.
     */
    private void drawRestoreChoice(Graphics gg, BattleUnit en) {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        drawTargets(gg, en);
        if (xfImage == null) xfImage = loadImage("/xf.png");
        if (selectRect == null) selectRect = loadImage("/passmenurect.png");
        // Example: a 40-pixel xf.png gets top (208 - 40) / 2 = 84, so the bar for menuState 1 sits
        // at 84 + 4 + 13 = 101.
        int top = 208 - xfImage.getHeight() >> 1;
        gg.drawImage(xfImage, 88, top, Graphics.HCENTER | Graphics.TOP);
        gg.drawImage(selectRect, 88, top + 4 + menuState * 13, Graphics.HCENTER | Graphics.TOP);
        drawChoiceButton(gg, 0, 193, okLabel);
        drawChoiceButton(gg, 161, 193, backLabel);
    }

    /**
     * State 31 shares the cleanup of state 30.
     */
    private void releaseRestoreChoice2() {
        if (protect4 != Guard.protect[4]) {
            return;
        }
        releaseRestoreChoice();
    }

    /**
     * State 31 shares the drawing of state 30.
     */
    private void drawRestoreChoice2(Graphics gg, BattleUnit en) {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        drawRestoreChoice(gg, en);
    }

    /**
     * Frees the alert, the enemy menu and the range images once the attack check lets the attack
     * go ahead.
     */
    private void clearAlert() {
        if (protect7 != Guard.protect[7]) {
            return;
        }
        Enemy.releaseMenuImages();
        alertImage = null;
        BattleUnit.releaseRangeImages();
        System.gc();
    }

    /**
     * Attack check (32): black background, the enemy's counter menu and the unit's skill panel.
     * With a non-zero alertType, the matching alert image is centred until tempNum passes 5; then
     * alertType returns to 0 and the image is dropped.
     */
    private void drawAlert(Graphics gg, BattleUnit en, Enemy card) {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        fillScreen(gg, 0);
        card.drawCounterMenu(gg, en);
        en.renderAttackPanel(gg);
        if (alertType == 0) {
            return;
        }
        tempNum++;
        if (tempNum > 5) {
            tempNum = 0;
            alertType = 0;
            alertImage = null;
            return;
        }
        if (alertImage == null) {
            switch (alertType) {
                case 1:
                    alertImage = loadImage("/cuowu.png");
                    break;
                case 2:
                    alertImage = loadImage("/danyao.png");
                    break;
                case 3:
                    alertImage = loadImage("/shecheng.png");
                    break;
                default:
                    break;
            }
        }
        gg.drawImage(alertImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * States 33 and 34 draw the same attack menu; only their key handlers differ.
     */
    private static void drawCounterFightPanel(Graphics gg, BattleUnit en, Enemy card) {
        if (protect2 != Guard.protect[2]) {
            return;
        }
        card.drawAttackMenu(gg, en);
    }

    /**
     * Frees Enemy's fight images when the counter panel (33) is left.
     */
    private static void releaseEnemyAction() {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        Enemy.releaseBattleImages();
        System.gc();
    }

    /**
     * Same drawing as the counter panel, for the defend panel (34).
     */
    private static void drawDefendFightPanel(Graphics gg, BattleUnit en, Enemy card) {
        if (protect2 != Guard.protect[2]) {
            return;
        }
        card.drawAttackMenu(gg, en);
    }

    /**
     * Frees Enemy's fight images when the defend panel (34) is left.
     */
    private static void releaseEnemyAction2() {
        if (protect1 != Guard.protect[1]) {
            return;
        }
        Enemy.releaseBattleImages();
        System.gc();
    }

    /**
     * Highlight for statIndex; top and gap are offsetH and the font height from drawUpgradeDetail,
     * giving rows gap + 15 apart. Example: with gap 12, row 2 sits at top - 1 + 54.
     */
    private void drawUpgradeRect(Graphics gg, int top, int gap) {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        gg.drawImage(upgradeChoose, 88, top - 1 + statIndex * (gap + 15), Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Repair price by level tier: 5–10 costs 50, 11–20 costs 60, 21–30 costs 70, 31–40 costs
     * 80. Anything else, below 5 or above 40, costs 90. Example: 15 costs 60.
     */
    private static short getRepairCost(short upgradeCost) {
        if (protect6 != Guard.protect[6]) {
            return 0;
        }
        if (upgradeCost >= 5 && upgradeCost <= 10) {
            return 50;
        }
        if (upgradeCost >= 11 && upgradeCost <= 20) {
            return 60;
        }
        if (upgradeCost >= 21 && upgradeCost <= 30) {
            return 70;
        }
        if (upgradeCost >= 31 && upgradeCost <= 40) {
            return 80;
        }
        return 90;
    }

    /**
     * Stores total minus visible in scrollOffset2 only while it is 0; for example 7 units with 5
     * visible store 2. A result of 0 is computed again on the next call.
     */
    private void setUnitCount(int total, int visible) {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        if (scrollOffset2 == 0) {
            scrollOffset2 = difference(total, visible);
        }
    }

    private static int difference(int a, int b) {
        if (protect3 != Guard.protect[3]) {
            return 0;
        }
        return a - b;
    }

    /**
     * Caches the smaller of GameMap.entityList.size() and the rows that fit, only while acount is
     * 0. Example: 3 units and room for 10 rows give 3. An empty list leaves it at 0, so it is
     * computed again next frame.
     */
    private void setUpgradeCount2(int top, int bottom) {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        if (acount == 0) {
            int rows = visibleRows(top, bottom);
            int size = GameMap.entityList.size();
            acount = size < rows ? size : rows;
        }
    }

    /**
     * Same as setUpgradeCount2, for units and visibleCount.
     */
    private void setRepairCount2(int top, int bottom) {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        if (visibleCount == 0) {
            int rows = visibleRows(top, bottom);
            int size = units.size();
            visibleCount = size < rows ? size : rows;
        }
    }

    /**
     * Counts rows of fontHeight() + 5 pixels that fit between top and bottom margins of the
     * 208-pixel screen. Example: font height 12, top 24 and bottom 13 give 171 / 17 = 10 rows.
     */
    private static int visibleRows(int top, int bottom) {
        if (protect5 != Guard.protect[5]) {
            return 0;
        }
        return (208 - top - bottom) / (fontHeight() + 5);
    }

    /**
     * Highlight for the repair cursor, drawn num2 - buildNum rows below top; nothing is drawn for
     * an empty list.
     */
    private void drawUnitRows(Graphics gg, int top, int count) {
        if (protect7 != Guard.protect[7]) {
            return;
        }
        if (count <= 0) {
            return;
        }
        if (listRect == null) listRect = loadImage("/weixiurect.png");
        gg.drawImage(listRect, 0, top - 1 + (num2 - buildNum) * (fontHeight() + 5), 0);
    }

    /**
     * Scrolls the repair list by one row when the cursor row would leave the band from two text
     * lines down to one line plus a pixel above the bottom. Example with font height 12: rows step
     * 17 from y 24, so row 10 with buildNum 0 ends at 24 + 170 + 12 = 206, at least 195, and
     * buildNum becomes 1. A row above the band lowers buildNum by one.
     */
    private void updateRepairScroll() {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        if ((fontHeight() << 1) + (num2 - buildNum) * (fontHeight() + 5) + fontHeight() >= 208 - fontHeight() - 1) {
            buildNum++;
        }
        if ((fontHeight() << 1) + (num2 - buildNum) * (fontHeight() + 5) < fontHeight() << 1) {
            buildNum--;
        }
    }

    /**
     * Same rule for upgradeIndex in the upgrade list.
     */
    private void updateUpgradeScroll() {
        if (protect1 != Guard.protect[1]) {
            return;
        }
        if ((fontHeight() << 1) + (upgradeIndex - buildNum) * (fontHeight() + 5) + fontHeight() >= 208 - fontHeight() - 1) {
            buildNum++;
        }
        if ((fontHeight() << 1) + (upgradeIndex - buildNum) * (fontHeight() + 5) < fontHeight() << 1) {
            buildNum--;
        }
    }

    /**
     * Places every repair row at its scrolled y; drawRepairRow skips rows outside the list band,
     * so only the visible ones appear. An empty list shows a centred notice instead.
     */
    private void drawUnitList(Graphics gg, int top, int count) {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        if (count <= 0) {
            gg.drawString("无待修机体", 88, 104 - (fontHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
            return;
        }
        for (int i = 0; i < count; i++) {
            drawRepairRow(gg, top + (i - buildNum) * (fontHeight() + 5), getUnit(i));
        }
    }

    /**
     * Draws a row only when it lies wholly inside the list band, the same band updateRepairScroll
     * keeps the cursor in.
     */
    private void drawRepairRow(Graphics gg, int y, BattleUnit en) {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        if (y + fontHeight() < 208 - fontHeight() - 1 && y >= fontHeight() << 1) {
            if (repairNote == null) repairNote = loadImage("/weixiunote.png");
            gg.drawImage(repairNote, 88, y, Graphics.HCENTER | Graphics.TOP);
            en.renderNameTag(gg, 15, y + 2);
            // Shows the level and the repair price getRepairCost derives from it.
            BattleView.drawSmallNum1(gg, 72, y + 2, en.level);
            BattleView.drawSmallNum1(gg, 152, y + 2, getRepairCost(en.level));
        }
    }

    /**
     * Places every upgrade row at its scrolled y; rows outside the band are skipped by
     * drawUpgradeRow. An empty list shows a centred notice.
     */
    private void drawUpgradeListRows(Graphics gg, int top, int count) {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        if (count <= 0) {
            gg.drawString("无机体", 88, 104 - (fontHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
            return;
        }
        for (int i = 0; i < count; i++) {
            drawUpgradeRow(gg, top + (i - buildNum) * (fontHeight() + 5), GameMap.entityAt(i));
        }
    }

    /**
     * Draws one upgrade row, with the unit's name tag and level, when it lies wholly inside the
     * list band.
     */
    private void drawUpgradeRow(Graphics gg, int y, BattleUnit en) {
        if (protect6 != Guard.protect[6]) {
            return;
        }
        if (y + fontHeight() < 208 - fontHeight() - 1 && y >= fontHeight() << 1) {
            if (upgradeNote == null) upgradeNote = loadImage("/qianghuanote.png");
            gg.drawImage(upgradeNote, 88, y, Graphics.HCENTER | Graphics.TOP);
            en.renderNameTag(gg, 30, y + 2);
            BattleView.drawSmallNum1(gg, 120, y + 2, en.level);
        }
    }

    /**
     * Highlight for upgradeIndex, centred on the screen, one row step per entry below top after
     * scrolling.
     */
    private void drawUpgradeRows(Graphics gg, int top, int count) {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        if (count <= 0) {
            return;
        }
        if (listRect == null) listRect = loadImage("/weixiurect.png");
        gg.drawImage(listRect, 88, top - 1 + (upgradeIndex - buildNum) * (fontHeight() + 5), Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Any key release on the game screen stops the held direction, whichever key was released.
     */
    public final void keyReleased(int keyCode) {
        if (protect1 != Guard.protect[1]) {
            return;
        }
        switch (screenState) {
            case 2:
                if (direction != 0) {
                    direction = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops cursor movement when the map reports the target reached.
     */
    private static void clearDirection() {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        direction = 0;
    }

    /**
     * Repaint loop: it requests a repaint, then sleeps 80 ms, until setScreen(6) sets exitFlag.
     * All game logic runs inside paint, so this pacing sets the frame rate, at most about 12
     * frames a second.
     */
    public final void run() {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        try {
            while (!exitFlag) {
                repaint();
                try {
                    Thread.sleep(80L);
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * White background with logo image cursor centred. The images load here on the first frame,
     * before updateLogo needs their count.
     */
    private void drawLogo(Graphics gg) {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        fillScreen(gg, 0xffffff);
        if (logoImages == null) logoImages = new Image[]{loadImage("/logo1.png"), loadImage("/logo2.png")};
        gg.drawImage(logoImages[cursor], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
    }

    private void releaseLogo() {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        logoImages = null;
        System.gc();
    }

    /**
     * Moves to the next logo every 20 frames. After the last one it resets cursor and tempNum,
     * moves to the intro (8) and frees the logos. logoImages.length is first read at frame 20,
     * after drawLogo has loaded the array.
     */
    private void updateLogo() {
        if (protect2 != Guard.protect[2]) {
            return;
        }
        tempNum++;
        if (tempNum % 20 == 0) {
            cursor++;
            if (cursor > logoImages.length - 1) {
                cursor = 0;
                tempNum = 0;
                setScreen((byte) 8);
                releaseLogo();
            }
        }
    }

    /**
     * Main menu: uiface.png, one 13-pixel row of menu.png for the current item in a 49 × 13 window
     * at 63, 165, and the animated cursor.
     */
    private void drawMainMenu(Graphics gg) {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        fillScreen(gg, 0xffffff);
        if (imgA == null) imgA = loadImage("/uiface.png");
        if (imgB == null) imgB = loadImage("/menu.png");
        gg.drawImage(imgA, 0, 0, 0);
        gg.setClip(63, 165, 49, 13);
        // Example: cursor 4 draws menu.png at y 165 - 52 = 113, so its fifth row fills the window.
        gg.drawImage(imgB, 63, 165 - cursor * 13, 0);
        clipScreen(gg);
        drawMenuCursor(gg, 88, 172);
    }

    /**
     * Drops the main-menu images when a screen is chosen; drawMainMenu reloads them on return.
     */
    private void releaseMainMenu() {
        if (protect2 != Guard.protect[2]) {
            return;
        }
        imgA = null;
        imgB = null;
        imgD = null;
        System.gc();
    }

    /**
     * Plays menuPlayer over 333.png. After a selection move, sequence 0 runs once and
     * menuTransition is cleared; then sequence 1 is started once and drawn every frame until the
     * next move.
     */
    private void drawMenuCursor(Graphics gg, int x, int y) {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        if (imgD == null) imgD = loadImage("/333.png");
        if (menuTransition) {
            if (menuPlayer.needsReset) {
                menuPlayer.needsReset = false;
                menuPlayer.start(0);
            }
            menuPlayer.draw(gg, imgD, x, y, false);
            if (menuPlayer.finished) {
                menuPlayer.needsReset = true;
                menuTransition = false;
            }
        } else {
            if (menuPlayer.needsReset) {
                menuPlayer.needsReset = false;
                menuPlayer.start(1);
            }
            menuPlayer.draw(gg, imgD, x, y, false);
        }
    }

    /**
     * Controls text over jiemian.png. It is opened from the in-game menu, so handleControlsKey
     * returns to the game screen.
     */
    private void drawControlsScreen(Graphics gg) {
        if (protect1 != Guard.protect[1]) {
            return;
        }
        if (imgC == null) imgC = loadImage("/jiemian.png");
        gg.drawImage(imgC, 0, 0, 0);
        gg.setColor(0xffffff);
        drawTextList(gg, controlLines);
        drawChoiceButton(gg, 161, 193, backLabel);
    }

    /**
     * The controls, about, help, sound and pause screens all use imgC, so each of their release
     * methods drops it and the next such screen reloads jiemian.png.
     */
    private static void releaseControls() {
        if (protect6 != Guard.protect[6]) {
            return;
        }
        imgC = null;
        System.gc();
    }

    /**
     * About text over jiemian.png, scrolled by handleAboutKey.
     */
    private void drawAboutScreen(Graphics gg) {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        if (imgC == null) imgC = loadImage("/jiemian.png");
        gg.drawImage(imgC, 0, 0, 0);
        gg.setColor(0xffffff);
        drawTextList(gg, aboutLines);
        drawChoiceButton(gg, 161, 193, backLabel);
    }

    private static void releaseAbout() {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        imgC = null;
        System.gc();
    }

    /**
     * Help text over jiemian.png, scrolled by handleHelpKey.
     */
    private void drawHelpScreen(Graphics gg) {
        if (protect3 != Guard.protect[3]) {
            return;
        }
        if (imgC == null) imgC = loadImage("/jiemian.png");
        gg.drawImage(imgC, 0, 0, 0);
        gg.setColor(0xffffff);
        drawTextList(gg, helpLines);
        drawChoiceButton(gg, 161, 193, backLabel);
    }

    private static void releaseHelp() {
        if (protect6 != Guard.protect[6]) {
            return;
        }
        imgC = null;
        System.gc();
    }

    /**
     * Draws up to a page of lines from scrollPos, one font height apart from y 30, with a scroll
     * bar at x 170 when the text runs longer than a page. A page holds (208 - h - 30) / h lines;
     * with h 12 that is 13, so 20 lines give scrollMax 7.
     */
    private void drawTextList(Graphics gg, String[] texts) {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        int count = (208 - fontHeight() - 30) / fontHeight() > texts.length ? texts.length : (208 - fontHeight() - 30) / fontHeight();
        scrollMax = texts.length > (208 - fontHeight() - 30) / fontHeight() ? texts.length - (208 - fontHeight() - 30) / fontHeight() : 0;

        for (int i = 0; i < count; i++) {
            gg.drawString(texts[i + scrollPos], 0, 30 + i * fontHeight(), 0);
        }

        if (scrollMax == 0) return;
        int scrollBarHeight = 208 - (fontHeight() << 1);
        int scrollBarY = fontHeight();
        // Example: with h 12 and scrollMax 7, the 184-pixel bar splits into 8 slots of 23, and the
        // slider sits at 12 + scrollPos × 23.
        int sliderHeight = scrollBarHeight / (scrollMax + 1);
        int trackHeight = sliderHeight * (scrollMax + 1);
        int sliderY = scrollBarY + scrollPos * sliderHeight;
        gg.drawRect(170, scrollBarY, 5, trackHeight);
        gg.fillRect(170, sliderY, 5, sliderHeight);
    }

    /**
     * scrollMax comes from the last drawTextList call, so scrolling stays inside the page that was
     * drawn last.
     */
    private void scrollDown() {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        if (scrollPos < scrollMax) {
            scrollPos++;
        }
    }

    private void scrollUp() {
        if (protect7 != Guard.protect[7]) {
            return;
        }
        if (scrollPos > 0) {
            scrollPos--;
        }
    }

    /**
     * Sound setting: a 13-pixel window at y 97 onto soundswitch.png. Its first row shows while
     * sound is on; drawing the image 13 pixels higher shows the second row while it is off.
     */
    private void drawSoundScreen(Graphics gg) {
        if (protect4 != Guard.protect[4]) {
            return;
        }
        if (imgC == null) imgC = loadImage("/jiemian.png");
        if (soundswitch == null) soundswitch = loadImage("/soundswitch.png");
        gg.drawImage(imgC, 0, 0, 0);
        int switchWidth = soundswitch.getWidth();
        int switchX = 176 - switchWidth >> 1;
        gg.setClip(switchX, 97, switchWidth, 13);
        if (api) {
            gg.drawImage(soundswitch, switchX, 97, 0);
        } else {
            gg.drawImage(soundswitch, switchX, 84, 0);
        }
        drawChoiceButton(gg, 0, 193, okLabel);
        drawChoiceButton(gg, 161, 193, backLabel);
    }

    /**
     * Drops the sound screen images when it is left for the main menu.
     */
    private void releaseSound() {
        if (protect3 != Guard.protect[3]) {
            return;
        }
        imgC = null;
        soundswitch = null;
        System.gc();
    }

    /**
     * Pause screen; only the right soft key, handled in keyPressed, leaves it.
     */
    private void drawPauseScreen(Graphics gg) {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        if (imgC == null) imgC = loadImage("/jiemian.png");
        if (pauseImg == null) pauseImg = loadImage("/pause.png");
        gg.drawImage(imgC, 0, 0, 0);
        gg.drawImage(pauseImg, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        drawChoiceButton(gg, 161, 193, backLabel);
    }

    /**
     * Drops the pause images when play resumes.
     */
    private void releasePause() {
        if (protect7 != Guard.protect[7]) {
            return;
        }
        imgC = null;
        pauseImg = null;
        System.gc();
    }

    /**
     * Main-items page of the in-game menu. Selected, it shows the left half of passback.png with
     * the highlight and the soft-key labels; behind, it shows the right half. After a tab switch
     * slideOffset moves one pixel per frame, and the page comes to rest at offset 5 - 5 = 0 when
     * selected or 0 + 5 = 5 when behind.
     */
    private void drawMainItems(Graphics gg, boolean isSelected) {
        if (protect1 != Guard.protect[1]) {
            return;
        }
        if (passImage == null) passImage = loadImage("/passback.png");
        if (continueImage == null) continueImage = loadImage("/jixu.png");
        if (soundOnImage == null) soundOnImage = loadImage("/soundon.png");
        if (soundclose == null) soundclose = loadImage("/soundclose.png");
        if (mainMenuImage == null) mainMenuImage = loadImage("/mainmenu.png");
        if (operImage == null) operImage = loadImage("/oper.png");
        if (exitImage == null) exitImage = loadImage("/exit.png");
        if (selectRect == null) selectRect = loadImage("/passmenurect.png");
        int menuWidth = passImage.getWidth() >> 1;
        int menuHeight = passImage.getHeight();
        int menuX = 176 - menuWidth >> 1;
        int menuY = 208 - menuHeight >> 1;
        int offsetX = isSelected ? 5 : 0;
        int offsetY = isSelected ? 5 : 0;
        if (isSelected) {
            gg.setColor(0x6633);
            if (!slideDone) {
                slideOffset++;
                if (slideOffset == 5) {
                    slideDone = true;
                }
            }
            gg.setClip(menuX + offsetX - slideOffset, menuY + offsetY - slideOffset, menuWidth, menuHeight);
            gg.drawImage(passImage, menuX + offsetX - slideOffset, menuY + offsetY - slideOffset, 0);
            clipScreen(gg);
            gg.drawImage(selectRect, 88 + offsetX - slideOffset, menuY + 3 + offsetY - slideOffset + cursor * 13, Graphics.HCENTER | Graphics.TOP);
        } else {
            gg.setColor(0x6600);
            if (!slideDone) {
                slideOffset--;
                if (slideOffset == -5) {
                    slideDone = true;
                }
            }
            gg.setClip(menuX + offsetX - slideOffset, menuY + offsetY - slideOffset, menuWidth, menuHeight);
            gg.drawImage(passImage, menuX + offsetX - menuWidth - slideOffset, menuY + offsetY - slideOffset, 0);
            clipScreen(gg);
        }
        if (isSelected) {
            gg.setColor(0xffffff);
        } else {
            gg.setColor(0x999999);
        }
        // menu keeps references to the loaded images; entry 1 is set again each frame so the
        // current sound state shows.
        if (menu == null) menu = new Image[]{continueImage, api ? soundOnImage : soundclose, operImage, mainMenuImage, exitImage};
        menu[1] = api ? soundOnImage : soundclose;
        for (int i = 0; i < menu.length; i++) {
            if (isSelected) {
                if (i == cursor) {
                    gg.setColor(0xffffff);
                } else if (gg.getColor() != 0) {
                    gg.setColor(0x000000);
                }
            } else {
                gg.setColor(0x333333);
            }
            gg.drawImage(menu[i], 88 + offsetX - slideOffset, menuY + 3 + offsetY - slideOffset + i * 13, Graphics.HCENTER | Graphics.TOP);
        }
        if (!isSelected) return;
        drawChoiceButton(gg, 0, 193, okLabel);
        drawChoiceButton(gg, 161, 193, backLabel);
    }

    /**
     * End-turn page, drawn like drawMainItems with slideOffset2, and with rows one font height
     * apart from 12 below the panel top.
     */
    private void drawEndItems(Graphics gg, boolean isSelected) {
        if (protect4 != Guard.protect[4]) {
            return;
        }
        if (passImage == null) passImage = loadImage("/passback.png");
        if (endTurnImage == null) endTurnImage = loadImage("/jieshu.png");
        if (replayImage == null) replayImage = loadImage("/chongwan.png");
        if (exitImage == null) exitImage = loadImage("/exit.png");
        if (selectRect == null) selectRect = loadImage("/passmenurect.png");
        if (endMenu == null) endMenu = new Image[]{endTurnImage, replayImage, exitImage};
        int menuWidth = passImage.getWidth() >> 1;
        int menuHeight = passImage.getHeight();
        int menuX = 176 - menuWidth >> 1;
        int menuY = 208 - menuHeight >> 1;
        int offsetX = isSelected ? 5 : 0;
        int offsetY = isSelected ? 5 : 0;
        if (isSelected) {
            if (!slideDone2) {
                slideOffset2++;
                if (slideOffset2 == 5) {
                    slideDone2 = true;
                }
            }
            gg.setClip(menuX + offsetX - slideOffset2, menuY + offsetY - slideOffset2, menuWidth, menuHeight);
            gg.drawImage(passImage, menuX + offsetX - slideOffset2, menuY + offsetY - slideOffset2, 0);
            clipScreen(gg);
            gg.drawImage(selectRect, 88 + offsetX - slideOffset2, menuY + offsetY - slideOffset2 + cursor * fontHeight() + 12, Graphics.HCENTER | Graphics.TOP);
        } else {
            if (!slideDone2) {
                slideOffset2--;
                if (slideOffset2 == -5) {
                    slideDone2 = true;
                }
            }
            gg.setClip(menuX + offsetX - slideOffset2, menuY + offsetY - slideOffset2, menuWidth, menuHeight);
            gg.drawImage(passImage, menuX - menuWidth + offsetX - slideOffset2, menuY + offsetY - slideOffset2, 0);
            clipScreen(gg);
        }
        gg.setColor(0);
        // Loops over endTurnItems.length but draws endMenu, so both must keep the same length,
        // currently three.
        for (int i = 0; i < endTurnItems.length; i++) {
            gg.drawImage(endMenu[i], 88 + offsetX - slideOffset2, menuY + offsetY - slideOffset2 + i * fontHeight() + 12, Graphics.HCENTER | Graphics.TOP);
        }
        if (!isSelected) return;
        drawChoiceButton(gg, 0, 193, okLabel);
        drawChoiceButton(gg, 161, 193, backLabel);
    }

    /**
     * Logo-screen keys: up lowers BattleView.pendingA down to 0; down raises it and, past 7, wraps
     * it to 0 and increments pendingB.
     */
    private static void handleAdjustKey(int keyCode) {
        if (protect6 != Guard.protect[6]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                if (BattleView.pendingA > 0) {
                    BattleView.pendingA--;
                    return;
                }
                break;
            case 2:
            case 56:
                BattleView.pendingA++;
                if (BattleView.pendingA > 7) {
                    BattleView.pendingA = 0;
                    BattleView.pendingB++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Main menu: left and right cycle through the six items with wrap-around and restart the
     * cursor animation. Select opens the item's screen and frees the menu images, except exit,
     * which quits at once.
     */
    private void handleMainMenuKey(int keyCode) {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 3:
            case 52:
                cursor++;
                if (cursor > mainMenuItems.length - 1) {
                    cursor = 0;
                }
                menuTransition = true;
                menuPlayer.needsReset = true;
                return;
            case 4:
            case 54:
                cursor--;
                if (cursor < 0) {
                    cursor = mainMenuItems.length - 1;
                }
                menuTransition = true;
                menuPlayer.needsReset = true;
                return;
            case 5:
            case 6:
            case 53:
                // Item 0 enters the game with whatever chapter is prepared: chapter 0 after
                // startup, or the one startChapter set up on the way back to this menu.
                switch (cursor) {
                    case 0:
                        setScreen((byte) 2);
                        releaseMainMenu();
                        return;
                    case 1:
                        // continueGame either restores a save or keeps the prepared chapter; the
                        // game screen opens in both cases.
                        continueGame();
                        setScreen((byte) 2);
                        releaseMainMenu();
                        return;
                    case 2:
                        setScreen((byte) 3);
                        releaseMainMenu();
                        return;
                    case 3:
                        setScreen((byte) 4);
                        releaseMainMenu();
                        return;
                    case 4:
                        setScreen((byte) 5);
                        releaseMainMenu();
                        return;
                    case 5:
                        setScreen((byte) 6);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Only the right soft key works; it returns to the game screen, where the in-game menu is
     * still open.
     */
    private void handleControlsKey(int keyCode) {
        if (protect4 != Guard.protect[4]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 7:
                setScreen((byte) 2);
                releaseControls();
                break;
            default:
                break;
        }
    }

    /**
     * Player-turn frame update. On the first frame of a turn that has units, it raises the turn
     * banner and centres on the active entity, or on entity 0 when none is active. playerTurnStarted
     * then stays set and unlocks map input. After that the cursor moves one cell per frame while a
     * direction is held.
     */
    private static void updateBattle() {
        if (protect6 != Guard.protect[6]) {
            return;
        }
        if (!playerTurnStarted && GameMap.hasUnits()) {
            playerTurnStarted = true;
            setScreenFlag(1);
            WeaponData active = GameMap.findActiveEntity();
            if (active != null) {
                GameMap.centerCamera(active.posY, active.posX);
                GameMap.setCursor(active.posY, active.posX);
            } else {
                WeaponData first = GameMap.entityAt(0);
                GameMap.centerCamera(first.posY, first.posX);
                GameMap.setCursor(first.posY, first.posX);
            }
        }
        switch (direction) {
            case 1:
                GameMap.moveCursorUp();
                // Each cursor step also frees WeaponData's images.
                WeaponData.releaseImages();
                return;
            case 2:
                GameMap.moveCursorDown();
                WeaponData.releaseImages();
                return;
            case 3:
                GameMap.moveCursorLeft();
                WeaponData.releaseImages();
                return;
            case 4:
                GameMap.moveCursorRight();
                WeaponData.releaseImages();
                break;
            default:
                break;
        }
    }

    /**
     * Up and down scroll. The right soft key returns to the main menu, resets the scroll and frees
     * the background.
     */
    private void handleHelpKey(int keyCode) {
        if (protect1 != Guard.protect[1]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                scrollUp();
                return;
            case 2:
            case 56:
                scrollDown();
                return;
            case 7:
                setScreen((byte) 1);
                scrollPos = 0;
                releaseHelp();
                break;
            default:
                break;
        }
    }

    /**
     * Same keys as handleHelpKey, for the about text.
     */
    private void handleAboutKey(int keyCode) {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                scrollUp();
                return;
            case 2:
            case 56:
                scrollDown();
                return;
            case 7:
                setScreen((byte) 1);
                scrollPos = 0;
                releaseAbout();
                break;
            default:
                break;
        }
    }

    /**
     * Select or the left soft key flips sound, starting or stopping the current track at once; the
     * right soft key returns to the main menu.
     */
    private void handleSoundToggle(int keyCode) {
        if (protect3 != Guard.protect[3]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 5:
            case 6:
            case 53:
                if (!api) {
                    setSound(true);
                    return;
                }
                setSound(false);
                return;
            case 7:
                setScreen((byte) 1);
                releaseSound();
                break;
            default:
                break;
        }
    }

    /**
     * Sends keys to the page in front: tab 0 is the end-turn page, tab 1 the main items.
     */
    private void handleMenuKey(int keyCode) {
        if (protect2 != Guard.protect[2]) {
            return;
        }
        switch (tab) {
            case 0:
                handleEndItemsKey(keyCode);
                return;
            case 1:
                handleMainItemsKey(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * End-turn page. Up and down move cursor; left and right switch page and start both slides
     * from 0. Select runs the entry, and the right soft key closes the menu with both slides back
     * at rest.
     */
    private void handleEndItemsKey(int keyCode) {
        if (protect7 != Guard.protect[7]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                if (cursor > 0) {
                    cursor--;
                    return;
                }
                break;
            case 2:
            case 56:
                if (cursor < endTurnItems.length - 1) {
                    cursor++;
                    return;
                }
                break;
            case 3:
            case 4:
            case 52:
            case 54:
                tab = tab == 0 ? (byte) 1 : (byte) 0;
                cursor = 0;
                slideDone = false;
                slideDone2 = false;
                slideOffset = 0;
                slideOffset2 = 0;
                return;
            case 5:
            case 6:
            case 53:
                switch (cursor) {
                    // End turn: the menu closes and the enemy turn starts with its banner, as
                    // advanceTo does when every unit is done.
                    case 0:
                        releaseMenuImages();
                        menuOpen = false;
                        cursor = 0;
                        setScreenFlag(1);
                        GameMap.updateEntities();
                        setSubState(13);
                        slideDone2 = true;
                        slideDone = true;
                        slideOffset = -5;
                        slideOffset2 = 5;
                        return;
                    case 1:
                        releaseMenuImages();
                        menuOpen = false;
                        // Replay restarts the current chapter, dialogue included, on the game
                        // screen.
                        startChapter(level);
                        slideDone2 = true;
                        slideDone = true;
                        slideOffset = -5;
                        slideOffset2 = 5;
                        return;
                    case 2:
                        setScreen((byte) 6);
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                menuOpen = false;
                cursor = 0;
                slideDone2 = true;
                slideDone = true;
                slideOffset = -5;
                slideOffset2 = 5;
                releaseMenuImages();
                break;
            default:
                break;
        }
    }

    /**
     * Main-items page, with entries in menu order: resume, sound, controls, main menu, exit. Down
     * is bounded by menu.length, which drawMainItems builds while the page is shown.
     */
    private void handleMainItemsKey(int keyCode) {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                if (cursor > 0) {
                    cursor--;
                    return;
                }
                break;
            case 2:
            case 56:
                if (cursor < menu.length - 1) {
                    cursor++;
                    return;
                }
                break;
            case 3:
            case 4:
            case 52:
            case 54:
                tab = tab == 0 ? (byte) 1 : (byte) 0;
                cursor = 0;
                slideDone = false;
                slideDone2 = false;
                slideOffset = 0;
                slideOffset2 = 0;
                return;
            case 5:
            case 6:
            case 53:
                switch (cursor) {
                    case 0:
                        releaseMenuImages();
                        menuOpen = false;
                        cursor = 0;
                        tab = 0;
                        slideDone2 = true;
                        slideDone = true;
                        slideOffset = -5;
                        slideOffset2 = 5;
                        return;
                    case 1:
                        if (!api) {
                            api = true;
                            setSound(true);
                            return;
                        }
                        api = false;
                        setSound(false);
                        return;
                    case 2:
                        setScreen((byte) 7);
                        return;
                    // Going back to the main menu prepares the current chapter again, so a later
                    // new game replays it from its dialogue.
                    case 3:
                        releaseMenuImages();
                        menuOpen = false;
                        cursor = 0;
                        tab = 0;
                        startChapter(level);
                        setScreen((byte) 1);
                        slideDone2 = true;
                        slideDone = true;
                        slideOffset = -5;
                        slideOffset2 = 5;
                        return;
                    case 4:
                        setScreen((byte) 6);
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                menuOpen = false;
                tab = 0;
                cursor = 0;
                slideDone2 = true;
                slideDone = true;
                slideOffset = -5;
                slideOffset2 = 5;
                releaseMenuImages();
                break;
            default:
                break;
        }
    }

    /**
     * Resets the clip to the whole 176 × 208 screen before filling, so callers need not restore it
     * first.
     */
    public static final void fillScreen(Graphics gg, int color) {
        if (protect6 != Guard.protect[6]) {
            return;
        }
        gg.setClip(0, 0, 176, 208);
        gg.setColor(color);
        gg.fillRect(0, 0, 176, 208);
    }

    /**
     * Restores the full-screen clip after any clipped strip or frame drawing.
     */
    public static final void clipScreen(Graphics gg) {
        if (protect2 != Guard.protect[2]) {
            return;
        }
        gg.setClip(0, 0, 176, 208);
    }

    /**
     * Logs the failure and returns null when Image.createImage throws.
     */
    public static final Image loadImage(String path) {
        if (protect7 != Guard.protect[7]) {
            return null;
        }
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return image;
    }

    /**
     * Width in smallFont, the font every layout here measures with.
     */
    private static int stringWidth(String text) {
        if (protect5 != Guard.protect[5]) {
            return 0;
        }
        return smallFont.stringWidth(text);
    }

    /**
     * Height of smallFont; list rows, page sizes and scroll bands are all derived from it.
     */
    public static final int fontHeight() {
        if (protect7 != Guard.protect[7]) {
            return 0;
        }
        return smallFont.getHeight();
    }

    /**
     * Inclusive range: the remainder of nextInt by max - min + 1 is made non-negative with
     * Math.abs. Example: randomInt(1, 6) takes |n % 6|, 0 to 5, and returns 1 to 6.
     */
    public static int randomInt(int min, int max) {
        if (protect1 != Guard.protect[1]) {
            return 0;
        }
        if (random == null) {
            random = new Random();
        }
        return min + Math.abs(random.nextInt() % (max - min + 1));
    }

    /**
     * Splits text into lines no wider than maxWidth pixels in smallFont. '^' forces a break and is
     * dropped; a break at a space drops the space; a break at any other character keeps it for the
     * next line. Example with 6-pixel characters and maxWidth 18: "abcd^e" gives "abc", "d" and
     * "e".
     */
    public static String[] wrapText(String text, int maxWidth) {
        if (protect3 != Guard.protect[3]) {
            return null;
        }
        int lineWidth = 0;
        int lineStart = 0;
        int pos = 0;
        int length = text.length();
        // The initial capacity estimates the line count from the total width; the vector grows by
        // 4 beyond it.
        Vector lines = new Vector(smallFont.stringWidth(text) / maxWidth, 4);
        while (pos < length) {
            char ch;
            for (; pos < length && (ch = text.charAt(pos)) != '^'; pos++) {
                int charWidth = smallFont.charWidth(ch);
                if (lineWidth + charWidth > maxWidth) {
                    break;
                }
                lineWidth += charWidth;
            }
            // 断行处不是空格或 '^' 时，该字符留到下一行
            boolean keepChar = false;
            if (pos < length) {
                switch (text.charAt(pos)) {
                    case ' ':
                    case '^':
                        break;
                    default:
                        keepChar = true;
                        break;
                }
            }
            // An empty line is stored when a break falls right at lineStart, as with two '^' in a
            // row.
            lines.addElement(pos > lineStart ? text.substring(lineStart, pos) : "");
            pos++;
            lineStart = pos;
            if (keepChar) {
                lineStart--;
                pos--;
            }
            lineWidth = 0;
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = lines.elementAt(i).toString();
        }
        return result;
    }

    /**
     * Reads a resource to its end, skipping its first four bytes, decodes the rest as UTF-8 and
     * trims it. Returns null after printing the stack trace on any failure.
     */
    private static String readText(String path) {
        if (protect6 != Guard.protect[6]) {
            return null;
        }
        try {
            InputStream in = "".getClass().getResourceAsStream(path);
            in.skip(4L);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read;
            while ((read = in.read()) != -1) {
                out.write(read);
            }
            String text = new String(out.toByteArray(), "UTF-8");
            text = text.trim();
            out.close();
            in.close();
            return text;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Offset from an anchor point to the top-left corner of a region. Anchors are sums of MIDP
     * Graphics bits: 3 is HCENTER|VCENTER, 6 VCENTER|LEFT, 10 VCENTER|RIGHT, 17 HCENTER|TOP, 24
     * RIGHT|TOP, 33 HCENTER|BOTTOM, 36 LEFT|BOTTOM, 40 RIGHT|BOTTOM. Transforms 4 to 7 turn the
     * region a quarter, so width and height trade places; other anchors, such as LEFT|TOP (20),
     * give no offset.
     */
    private static int anchorOffset(int anchor, int transform, int width, int height) {
        if (protect7 != Guard.protect[7]) {
            return 0;
        }
        int dx = 0;
        int dy = 0;
        switch (anchor) {
            case 3:
                switch (transform) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        dx = width >> 1;
                        dy = height >> 1;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        dy = width >> 1;
                        dx = height >> 1;
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (transform) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        dy = height >> 1;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        dy = width >> 1;
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                switch (transform) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        dx = width;
                        dy = height >> 1;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        dx = height;
                        dy = width >> 1;
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                switch (transform) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        dx = width >> 1;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        dx = height >> 1;
                        break;
                    default:
                        break;
                }
                break;
            case 24:
                switch (transform) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        dx = width;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        dx = height;
                        break;
                    default:
                        break;
                }
                break;
            case 33:
                switch (transform) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        dx = width >> 1;
                        dy = height;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        dx = height >> 1;
                        dy = width;
                        break;
                    default:
                        break;
                }
                break;
            case 36:
                switch (transform) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        dy = height;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        dy = width;
                        break;
                    default:
                        break;
                }
                break;
            case 40:
                switch (transform) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        dx = width;
                        dy = height;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        dx = height;
                        dy = width;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // 高 16 位为 x 偏移，低 16 位为 y 偏移
        return (dx << 16) + dy;
    }

    /**
     * Draws the width × height part at srcX, srcY of image with a transform 0 to 7 through Nokia
     * DirectGraphics. The clip is set to the destination rectangle, and the whole image is drawn
     * flipped or rotated so that the wanted part lands inside it. 8192 and 16384 are
     * DirectGraphics' horizontal and vertical flips and 90, 180, 270 its rotations, combined by
     * adding them.
     */
    public static void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        int clipWidth = myG.getClipWidth();
        int clipHeight = myG.getClipHeight();
        // Example: anchor 3, transform 0 and a 20 × 10 region give (10 << 16) + 5, so the region
        // is drawn from x - 10, y - 5.
        int offset = anchorOffset(anchor, transform, width, height);
        int drawX = x - (short) (offset >> 16);
        int drawY = y - (short) (offset & 0xffff);
        switch (transform) {
            case 0:
                myG.setClip(drawX, drawY, width, height);
                dg.drawImage(image, drawX - srcX, drawY - srcY, 0, 0);
                break;
            case 1:
                myG.setClip(drawX, drawY, width, height);
                dg.drawImage(image, drawX - srcX, drawY - (image.getHeight() - srcY - height), 0, 16384);
                break;
            case 2:
                myG.setClip(drawX, drawY, width, height);
                dg.drawImage(image, drawX - (image.getWidth() - srcX - width), drawY - srcY, 0, 8192);
                break;
            case 3:
                myG.setClip(drawX, drawY, width, height);
                dg.drawImage(image, drawX - (image.getWidth() - srcX - width), drawY - (image.getHeight() - srcY - height), 0, 180);
                break;
            case 4:
                myG.setClip(drawX, drawY, height, width);
                dg.drawImage(image, drawX - srcY, drawY - srcX, 0, 8462);
                break;
            case 5:
                myG.setClip(drawX, drawY, height, width);
                dg.drawImage(image, drawX - (image.getHeight() - srcY - height), drawY - srcX, 0, 270);
                break;
            case 6:
                myG.setClip(drawX, drawY, height, width);
                dg.drawImage(image, drawX - srcY, drawY - (image.getWidth() - srcX - width), 0, 90);
                break;
            case 7:
                myG.setClip(drawX, drawY, height, width);
                dg.drawImage(image, drawX - (image.getHeight() - srcY - height), drawY - (image.getWidth() - srcX - width), 0, 8282);
                break;
            default:
                myG.setClip(drawX, drawY, width, height);
                dg.drawImage(image, drawX - srcX, drawY - srcY, 0, 0);
                break;
        }
        myG.setClip(0, 0, clipWidth, clipHeight);
    }

    /**
     * Only picks the track; playBgMusic starts it.
     */
    private static void setBgm(Player player) {
        if (protect4 != Guard.protect[4]) {
            return;
        }
        bgm = player;
    }

    /**
     * Starts the chosen track; callers only call it while api is true.
     */
    private static void playBgMusic() {
        if (protect7 != Guard.protect[7]) {
            return;
        }
        startPlayer(bgm);
    }

    private static void stopBgMusic() {
        if (protect1 != Guard.protect[1]) {
            return;
        }
        stopPlayer(bgm);
    }

    /**
     * Creates a MIDI player for a resource and realizes it at load time. Returns null after
     * printing the stack trace if either step fails.
     */
    private static Player loadMidi(String path) {
        if (protect2 != Guard.protect[2]) {
            return null;
        }
        Player player = null;
        try {
            player = Manager.createPlayer(new DataInputStream("".getClass().getResourceAsStream(path)), "audio/midi");
            player.realize();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return player;
    }

    /**
     * Starts player looping without end (loop count -1) at volume 100. A null player does nothing
     * and any exception is ignored.
     */
    private static void startPlayer(Player player) {
        if (protect7 != Guard.protect[7]) {
            return;
        }
        if (player == null) {
            return;
        }
        try {
            player.setLoopCount(-1);
            player.start();
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(100);
        } catch (Exception e) {
        }
    }

    /**
     * Rewinds to the start before stopping, so the next start plays the track from its beginning;
     * null and exceptions are ignored.
     */
    private static void stopPlayer(Player player) {
        if (protect5 != Guard.protect[5]) {
            return;
        }
        if (player == null) {
            return;
        }
        try {
            player.setMediaTime(0L);
            player.stop();
        } catch (Exception e) {
        }
    }

    /**
     * Flips the sound switch and starts or stops the current track with it.
     */
    private static void setSound(boolean on) {
        if (protect1 != Guard.protect[1]) {
            return;
        }
        if (on) {
            api = true;
            playBgMusic();
            return;
        }
        api = false;
        stopBgMusic();
    }

    /**
     * Called when the canvas is hidden: the music stops and the game pauses, so play resumes only
     * when the player presses the right soft key.
     */
    public final void hideNotify() {
        if (protect0 != Guard.protect[0]) {
            return;
        }
        if (api) {
            stopBgMusic();
        }
        if (!paused) {
            paused = true;
        }
    }

    /**
     * Appends to the repair list; Vector keeps duplicates, so a unit added twice shows twice.
     */
    public static void addUnit(BattleUnit unit) {
        if (protect1 != Guard.protect[1]) {
            return;
        }
        units.addElement(unit);
    }

    /**
     * Removes only the first occurrence of the unit.
     */
    private static void removeUnit(BattleUnit unit) {
        if (protect7 != Guard.protect[7]) {
            return;
        }
        units.removeElement(unit);
    }

    /**
     * elementAt throws for an index outside the list; callers pass num2 or a loop index below
     * units.size().
     */
    private static BattleUnit getUnit(int index) {
        if (protect3 != Guard.protect[3]) {
            return null;
        }
        return (BattleUnit) units.elementAt(index);
    }

    /**
     * Subtracts with no check against the balance.
     */
    public static void spendMoney(short amount) {
        if (protect3 != Guard.protect[3]) {
            return;
        }
        money -= amount;
    }

    /**
     * Writes the campaign state to record 1 of the WarChess store, adding the record while the
     * store is empty and overwriting it afterwards. Returns false without writing while level is
     * 0, and on any storage error.
     */
    private static boolean saveGame() {
        if (protect6 != Guard.protect[6]) {
            return false;
        }
        if (level == 0) {
            return false;
        }
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            store = RecordStore.openRecordStore("WarChess", true);
            // Record layout: int level, short money, then for every GameMap.entities unit int posY,
            // int posX, ten shorts (hp, maxHp, fuel, maxFuel, expToNext, defense, level, accuracy,
            // evasion, exp) and per upgradeCount entry three shorts (upgradeCount, maxUses,
            // uses). Then comes a byte with the size of GameMap.entityList and one byte of kind
            // per element, followed by the same for units. loadGame reads fields back in this
            // order and type, so a change here must be made there too.
            out.writeInt(level);
            out.writeShort(money);
            // One entry per GameMap.entities slot in array order; loadGame reads them back into
            // the same slots.
            for (int i = 0; i < GameMap.entities.length; i++) {
                BattleUnit unit = GameMap.entities[i];
                out.writeInt(unit.posY);
                out.writeInt(unit.posX);
                out.writeShort(unit.hp);
                out.writeShort(unit.maxHp);
                out.writeShort(unit.fuel);
                out.writeShort(unit.maxFuel);
                out.writeShort(unit.expToNext);
                out.writeShort(unit.defense);
                out.writeShort(unit.level);
                out.writeShort(unit.accuracy);
                out.writeShort(unit.evasion);
                out.writeShort(unit.exp);
                for (int j = 0; j < unit.upgradeCount.length; j++) {
                    out.writeShort(unit.upgradeCount[j]);
                    out.writeShort(unit.maxUses[j]);
                    out.writeShort(unit.uses[j]);
                }
            }
            out.writeByte(GameMap.entityList.size());
            for (int i = 0; i < GameMap.entityList.size(); i++) {
                // kind is stored as a signed byte, so indices above 127 would read back
                // negative.
                out.writeByte(((BattleUnit) GameMap.entityList.elementAt(i)).kind);
            }
            out.writeByte(units.size());
            for (int i = 0; i < units.size(); i++) {
                out.writeByte(((BattleUnit) units.elementAt(i)).kind);
            }
            byte[] data = bytes.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // The store opened before the failure is closed again.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeFailed) {
                }
            }
        }
        return false;
    }

    /**
     * Restores level, money and every GameMap.entities unit from record 1, then rebuilds
     * GameMap.entityList and units from stored kinds. Returns false on any exception, including when no save
     * exists, because getRecord(1) then throws. Roster fields read before a failure stay
     * overwritten.
     */
    private static boolean loadGame() {
        if (protect4 != Guard.protect[4]) {
            return false;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("WarChess", true);
            ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream in = new DataInputStream(bytes);
            level = in.readInt();
            money = in.readShort();
            for (int i = 0; i < GameMap.entities.length; i++) {
                GameMap.entities[i].posY = in.readInt();
                GameMap.entities[i].posX = in.readInt();
                GameMap.entities[i].hp = in.readShort();
                GameMap.entities[i].maxHp = in.readShort();
                GameMap.entities[i].fuel = in.readShort();
                GameMap.entities[i].maxFuel = in.readShort();
                GameMap.entities[i].expToNext = in.readShort();
                GameMap.entities[i].defense = in.readShort();
                GameMap.entities[i].level = in.readShort();
                GameMap.entities[i].accuracy = in.readShort();
                GameMap.entities[i].evasion = in.readShort();
                GameMap.entities[i].exp = in.readShort();
                for (int j = 0; j < GameMap.entities[i].upgradeCount.length; j++) {
                    GameMap.entities[i].upgradeCount[j] = in.readShort();
                    GameMap.entities[i].maxUses[j] = in.readShort();
                    GameMap.entities[i].uses[j] = in.readShort();
                }
            }
            // The lists are rebuilt as fresh Vectors that hold the GameMap.entities objects
            // themselves, so both lists share unit objects with the roster.
            GameMap.entityList = new Vector();
            for (int i = in.readByte(); i > 0; i--) {
                // Each stored kind is used as an index into GameMap.entities.
                GameMap.entityList.addElement(GameMap.entities[in.readByte()]);
            }
            units = new Vector();
            for (int i = in.readByte(); i > 0; i--) {
                units.addElement(GameMap.entities[in.readByte()]);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            // The store opened before the failure is closed again.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeFailed) {
                }
            }
            return false;
        }
    }
}
