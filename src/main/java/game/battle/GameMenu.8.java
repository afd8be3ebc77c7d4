package game.battle;

import app.net.ScriptListener;

import app.item.Hero;
import app.item.Item;
import app.item.Rect2;
import app.item.SkillInfo;
import app.net.ScriptEngine;
import com.basic.ConfigData;
import com.basic.GameScreen;
import com.basic.Sprite;
import com.basic.SpriteCache;
import com.basic.Widget;
import com.tencent.webnet.WebNetInterface;

// 游戏菜单：各面板的打开、每帧处理、布局与资源加载，以及短信计费线程
public final class GameMenu extends Widget implements ScriptListener, Runnable {

    /**
     * Panel size in pixels, set by computeLayout; the open methods place their grids relative to
     * panelX/panelY, so computeLayout must run before them.
     */
    static short panelWidth;

    static short panelHeight;

    private static byte selectedIndex;

    private static Thread sendThread;

    private static boolean awaitingChoice;

    public static ScriptEngine smsScript;

    public static boolean paused;

    public static String[][] labels;

    public static int archiveCount;

    public static byte mode;

    public static short messageTimer;

    public static byte actionType;

    public static boolean billingPending;

    public static SkillInfo[] equipments;

    public static String[][] helpTexts;

    public static boolean enabled = true;

    public static boolean active2 = false;

    public static int[] originPos = new int[2];

    public static int[] clickPos = new int[2];

    private static boolean idle = true;

    private static byte pendingAction = -1;

    private static byte nextAction = 0;

    /**
     * Answer to the SMS prompt: -1 means no answer yet, 1 resumes the script with true, any other
     * value with false.
     */
    public static byte pending = -1;

    private byte layout;

    private ScrollGrid nextButton;

    private ScrollGrid okButton;

    Item[] inventoryItems;

    private boolean interactive;

    private boolean busy;

    private Item currentSlot;

    private int gemCount;

    private ScrollGrid[] bagCells;

    private ScrollGrid backButton;

    private Sprite buttonBar;

    private int focusIndex;

    private javax.microedition.graphics.Image backdrop;

    private Sprite arrowSprite;

    private Hero player;

    public byte displayMode;

    private byte pageSize;

    private boolean highlight;

    ScrollGrid cursorCell;

    ConfigData detailDialog;

    ConfigData bottomPanel;

    public short panelX;

    public short panelY;

    /**
     * Order of the labels in the help view's left-hand tab strip; the label count and itemAreas
     * size both follow this array's length.
     */
    private byte[] altSlotOrder = {0, 1, 4, 2, 3, 5, 6, 7};

    ScrollGrid[] tabs = new ScrollGrid[8];

    private ScrollGrid[] learnCells = new ScrollGrid[3];

    private ScrollGrid[] dialogButtons = new ScrollGrid[2];

    public final void openStrengthenPanel(int s) {
        // 设置菜单消息定时器为0
        messageTimer = 0;
        // 设置暂停为假
        paused = false;
        // 设置状态为0
        state = 0;
        // 设置菜单层为0
        zOrder = 0;
        // 菜单类型为装备强化
        if (s == 0)
            mode = 9;
        else
            mode = 10;
        // 强化特效
        buttonBar = SpriteCache.getSprite("/ui/strengflash.sprite", "/ui/strengflash.png");

        // The material grid is built once and then reused until clearButtons clears it, so
        // changing s on a later open does not move or resize an existing grid.
        if (okButton == null) {
            if (s == 0)
                okButton = new ScrollGrid(this, (byte) 14, 7, panelX + 17 + 12, panelY + 115 + 23,
                        18, 18, 3, 5);
            else if (s == 1)
                okButton = new ScrollGrid(this, (byte) 14, 7, panelX + 17 + 12, panelY + 115, 18,
                        18, 3, 5);
            // 设置材料格子滚动条
            if (s == 0) {
                // With s == 0 the grid sits 23px lower and shows 2 rows with a 45px bar; with s ==
                // 1 it shows 3 rows with a 67px bar. The bar starts 2px above the grid.
                okButton.visibleRows = 2;
                okButton.barX = (short) (panelX + 17 + 192 - 22);
                okButton.barY = (short) (panelY + 115 + 23 - 2);
                okButton.barWidth = 4;
                okButton.barHeight = 45;
            } else if (s == 1) {
                okButton.visibleRows = 3;
                okButton.barX = (short) (panelX + 17 + 192 - 22);
                okButton.barY = (short) (panelY + 115 - 2);
                okButton.barWidth = 4;
                okButton.barHeight = 67;
            }
            // 35 empty cells, matching the 35 itemAreas below.
            for (int i = 0; i < 35; i++) {
                okButton.labels.addElement("");
                okButton.itemCount += 1;
            }

            okButton.itemAreas = new Rect2[35];
            okButton.focused = true;
            okButton.active = true;
        }

        buildIndexLists(false, false, false);
    }

    public final void openItemRange(int min, int max, int type) {
        // [起始ID,结束ID(包括同等)]
        // 恢复消息定时器
        messageTimer = 0;
        zOrder = 0;
        state = 0;
        // 关闭暂停
        paused = false;
        mode = 8;

        buildIndexLists(true, true, true); 

        highlight = true;
        // 初始化操作的物品格子
        bagCells = new ScrollGrid[2];

        // bagCells was just replaced by a new array, so this branch runs on every open.
        if (bagCells[0] == null) {
            bagCells[0] = new ScrollGrid(this, (byte) 5, 1, panelX + 17, panelY + 35,
                    167, 23 + 38, 0, 0);
            bagCells[0].labels.addElement("");
            bagCells[0].itemCount += 1;
            bagCells[0].focused = true;
            bagCells[0].active = true;
            bagCells[0].itemAreas = new Rect2[1];
        }

        // tabs[2] is shared with openSlotsView, which gives it 2 buttons instead of 4. Whichever
        // panel opens first keeps its buttons until clearButtons nulls them.
        if (tabs[2] == null) {
            tabs[2] = new ScrollGrid(this, (byte) 23, 4, panelX + 17, panelY + 35 + 46 + 34, 41,
                    18, 2, 0);
            tabs[2].labels.addElement("12");
            tabs[2].itemCount += 1;
            tabs[2].labels.addElement("11");
            tabs[2].itemCount += 1;
            tabs[2].labels.addElement("13");
            tabs[2].itemCount += 1;
            tabs[2].labels.addElement("14");
            tabs[2].itemCount += 1;

            tabs[2].focused = false;
            tabs[2].active = false;
            tabs[2].itemAreas = new Rect2[4];
        }

        layout = 0;

        // Page count of 7 cells, rounded up, never below 2. For example, min=10 and max=20 give
        // (20-10+2)=12, so 12/7=1 with a remainder, which is 2 pages or 14 slots. If max < min,
        // there are still 14 empty slots.
        int focus = Math.max(((max - min + 2) / 7) + (((max - min + 2) % 7 == 0) ? 0 : 1), 2);// 最少2页
        // 创建物品容器
        inventoryItems = new Item[focus * 7];

        // Slots are filled in id order from index 0. A type other than 0 or 1 leaves every slot
        // null.
        for (int k = 0, id = min; id <= max; id++) {

            if (type == 0) {
                inventoryItems[k] = new Item();
                inventoryItems[k].initById(id);
            } else if (type == 1) {
                inventoryItems[k] = Item.create(id);
            }
            k++;
        }
    }

    /**
     * Open methods set state to 0, so input is only handled after onHidden sets state to 1.
     */
    @Override
    public final void update() {
        // 菜单没暂停，菜单可实时激活，菜单可触屏操作
        if (state == 1 && !paused) {
            if (interactive) {
                handleInput();
            }
        }
    }

    @Override
    public final void release() {
        if (paused)
            return;
        // Counts calls only while not paused. The open methods reset it to 0.
        messageTimer += 1;

        switch (mode) {
            case 12:
                if (busy) {
                    busy = false;
                }
                // 短信处理
                if (awaitingChoice) {
                    // The answer is passed to the script only once: clearing awaitingChoice stops
                    // a repeat. pending itself is not reset here.
                    if (pending != -1) {
                        if (pending == 1) {
                            smsScript.pushBoolean(true);
                        } else {
                            smsScript.pushBoolean(false);
                        }

                        smsScript.setRunning(true);

                        awaitingChoice = false;
                        sendThread = null;
                    }
                }
                break;
        }
    }

    @Override
    public final void onHidden() {
        state = 1;
    }

    /**
     * Requires player to be set first by openHelpView or openStrengthMode, and every entry of
     * equipments to be non-null.
     */
    public final void releaseResources() {
        if (equipments != null) {
            for (int q = 0; q < equipments.length; q++) {
                // Points in every equipment except kinds 1 and 17 go back into Hero.levelUps and
                // then drop to 0.
                if (equipments[q].kind != 1 && equipments[q].kind != 17) {
                    Hero.levelUps += equipments[q].rarity;
                    equipments[q].rarity = 0;
                }
            }
        }

        for (int q = 0; q < BattleScene.dataBuffer.length; q++) {
            if (BattleScene.dataBuffer[q] == 2)
                BattleScene.dataBuffer[q] = 0;
        }

        BattleScene.eventTable = null;
        BattleScene.eventFlags = null;
        // The percentage bonuses are zeroed before recalcHp/recalcBonus so that the recalculation
        // no longer includes them.
        Hero.defensePctBonus = 0;
        Hero.attackPct = 0;
        Hero.hpPct = 0;
        Hero.skillPct = 0;
        Hero.defensePct = 0;
        player.recalcHp();
        player.recalcBonus();
        player.partner = null;
        player.hitTimer = 0;
        player.hitX = 0;
        player.hitY = 0;
        player.hitFrame = 0;
    }

    /**
     * 如何操作
     */
    public final void openHelpView() {
        player = BattleScene.player;

        // 恢复定时器
        paused = false;
        messageTimer = 0;
        zOrder = 0;

        // 激活该菜单
        state = 0;
        // 制作格子左边标签指示器
        if (cursorCell == null) {
            cursorCell = new ScrollGrid(this, (byte) 11, 8, panelX + 29, panelY + 8, 14, 13, 1, 0);
            // 设置格子指示器高亮颜色
            cursorCell.highlightColor = 0xACACAC;
            // 设置格子指示器覆盖颜色
            cursorCell.frameColor = 0xACACAC;
            // scrollDelta and dragSteps are given the same value.
            cursorCell.scrollDelta = 3947833;
            cursorCell.dragSteps = 3947833;

            String name = "";
            int lim = altSlotOrder.length;
            for (int s = 0; s < lim; s++) {

                // The label is the slot number from altSlotOrder, not the loop index.
                name = "" + altSlotOrder[s];// 给予编号

                cursorCell.labels.addElement(name);
                cursorCell.itemCount += 1;
            }

            cursorCell.itemAreas = new Rect2[lim];

        }
        cursorCell.focused = true;// 格子要获焦点

        // 制作返回按钮
        if (backButton == null) {
            backButton = new ScrollGrid(this, (byte) 22, 1, panelX + 17, panelY + 35, 167, 0, 0, 0);
            backButton.labels.addElement("");
            backButton.itemCount += 1;
            backButton.scrollLimit = 165;
            backButton.active = false;
            backButton.focused = false;
        }
        cursorCell.cursor = 0;// 默认选中
        // Pointer start is (panelX+40, panelY+18). clearButtons and openStrengthMode reset it to
        // the same point.
        originPos[0] = panelX + 29 + 14 - 3;
        originPos[1] = panelY + 8 + 13 - 3;
        clickPos[0] = originPos[0];
        clickPos[1] = originPos[1];

        focusIndex = 0;// 计数

        buildIndexLists(true, true, true);
        
        loadSkills();

        // 打开一个窗口,获取指定索引的配置
        detailDialog = BattleScene.getConfig(0);
        openDialog(detailDialog);

        bottomPanel = BattleScene.getConfig(1);
        openDialog(bottomPanel);

        // 帮助提示说明
        helpTexts = new String[][]{
            // 属性
            {"人物属性", "力量：影响人物物防与战士攻击" + "/n" + "敏捷：影响人物致命与魔统士攻击" + "/n"
                + "智慧：影响人物魔防与恢复魔力速度" + "/n" + "体质：影响人物生命值与生命恢复速度" + "/n" + "物攻：决定人物的攻击力大小" + "/n"
                + "物防：减少怪物普通攻击对你造成的伤害" + "/n" + "魔防：减少怪物魔法攻击对你造成的伤害" + "/n" + "致命：决定你对怪物的暴击几率"},
            // 技能
            {"人物技能", "人物技能分为四个类型" + "/n" + "主动技能：需要放在快捷栏上按对应键释放技能效果" + "/n"
                + "被动技能：加点成功后直接发生作用的技能" + "/n" + "触发技能：角色攻击时，有一定几率自动释放技能效果" + "/n"
                + "终结技能：普通攻击后自动连接普通攻击而释放的技能" + "/n" + "在学习技能后，主动技能与终结技能需要在设置中设置" + "/n"
                + "按左右键可以确定需要设置技能的键位/n" + "如果5个技能全满时可以使用数字1键循环释放"},
            // 成就
            {"成就系统", "完成成就可以获得对应的技能点，可以到公会相应NPC处兑换奖励"},
            // 任务
            {"任务系统", "分支任务每次只能接取一个，如果一个任务没完成时想要接取另一个任务,需要放弃当前任务。再接取其他分支任务。"},
            // 副本
            {"副本系统",
            "每一个副本有3种难度可供选择，副本评价分为“菜鸟”“老鸟”“精英”“至尊”“神将”。评价越高奖励越好，影响副本评价的因素是通过杀敌获得的副本积分，敌人对你造成的伤害次数以及当前副本获得的最大连击数。确保消灭全部敌人获得的评价会越好。"},
            // 宝箱
            {"宝箱系统",
            "宝箱分为“青铜”“白银”“黑铁”“黄金”“白金”五个级别，级别越高的宝箱得到高级装备的几率会越高。"},
            // 强化
            {"分解与强化",
            "装备可以到专门的商人处进行强化与分解，分解可以得到分解石，是强化时需要使用的道具，强化最大等级为15级。"}};

    }

    public final void openSlotsView() {
        // 恢复提示定时器
        messageTimer = 0;
        zOrder = 0;
        state = 0;
        // 取消暂停
        paused = false;
        mode = 11;

        buildIndexLists(true, false, false);
        highlight = true;

        bagCells = new ScrollGrid[2];
        // 创建背包格子
        if (bagCells[0] == null) {
            bagCells[0] = new ScrollGrid(this, (byte) 5, 1, panelX + 17, panelY + 35, 167,
                    84, 0, 0);
            bagCells[0].labels.addElement("");
            bagCells[0].itemCount += 1;
            bagCells[0].focused = true;
            bagCells[0].active = true;
            bagCells[0].itemAreas = new Rect2[1];
        }

        // 创建按钮格子
        if (tabs[2] == null) {
            tabs[2] = new ScrollGrid(this, (byte) 24, 4, panelX + 17, panelY + 35 + 102, 41, 18, 2,
                    0);
            tabs[2].labels.addElement("12");
            tabs[2].itemCount += 1;
            tabs[2].labels.addElement("11");
            tabs[2].itemCount += 1;

            tabs[2].focused = false;
            tabs[2].active = false;
            tabs[2].itemAreas = new Rect2[2];
        }

        // 设置layout布局为0
        layout = 0;
    }

    public final void computeLayout() {
        // 菜单的长宽，像素单位
        panelWidth = 201;

        panelHeight = 230;

        // 根据屏幕大小和菜单大小来计算菜单初始位置
        panelY = (short) ((GameScreen.screenHeight - panelHeight) >> 1);
        panelX = (short) ((GameScreen.screenWidth - panelWidth) >> 1);

        // 根据上面计算得到页面大小
        pageSize = (byte) ((panelHeight - 20) / (GameScreen.fontLineHeight + 6));
    }

    public final void loadSprites() {

        arrowSprite = SpriteCache.getSprite("/ui/main_arrow.sprite", "/ui/main_arrow");
        // Return values are discarded; only the calls on SpriteCache matter.
        SpriteCache.getImage(64);
        SpriteCache.getImage(63);
        SpriteCache.getImage(59);
        SpriteCache.getImage(40);
        SpriteCache.getImage(41);
    }

    /**
     * Nulling the grids makes the next open method rebuild them with the current panelX/panelY.
     */
    public final void clearButtons() {
        for (int q = 0; q < tabs.length; q++) {
            tabs[q] = null;
        }

        okButton = null;
        nextButton = null;
        for (int q = 0; q < learnCells.length; q++) {
            learnCells[q] = null;
        }

        for (int q = 0; q < dialogButtons.length; q++) {
            dialogButtons[q] = null;
        }

        bagCells = null;
        inventoryItems = null;
        currentSlot = null;
        gemCount = 0;
        layout = 0;
        idle = true;
        backdrop = null;
        originPos[0] = panelX + 29 + 14 - 3;
        originPos[1] = panelY + 8 + 13 - 3;
        clickPos[0] = originPos[0];
        clickPos[1] = originPos[1];
    }

    /**
     * 提升属性
     */
    public final void openStrengthMode() {
        // 人物实例
        player = BattleScene.player;

        paused = false;

        messageTimer = 0;

        zOrder = 0;
        // 激活该菜单
        state = 0;

        // 隐藏指针
        GameScreen.pointerVisible = false;

        // 设置菜单类型
        mode = 12;

        actionType = 0;
        // 选中的索引
        selectedIndex = 0;

        pendingAction = -1;
        // Must follow the mode assignment so that nextAction holds 12.
        nextAction = mode;

        originPos[0] = panelX + 29 + 14 - 3;
        originPos[1] = panelY + 8 + 13 - 3;
        clickPos[0] = originPos[0];
        clickPos[1] = originPos[1];
    }

    @Override
    public final void run() {
        int audits = mapBillingType();
        // The description carries the current time in milliseconds, so repeated sends get
        // different text.
        WebNetInterface.SMSBillingPoint(audits, "发送短信" + System.currentTimeMillis());
    }
}
