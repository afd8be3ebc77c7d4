package game.battle;

import app.item.Collectible;
import app.item.DungeonStage;
import app.item.Hero;
import app.item.Item;
import app.item.Rect2;
import app.item.RouteNpc;
import app.item.SkillEffect;
import app.item.SkillInfo;
import app.item.SpriteActor;
import app.net.ScriptApi;
import app.net.ScriptEngine;
import app.net.ScriptListener;
import com.basic.BeginMidlet;
import com.basic.ConfigData;
import com.basic.DataTable;
import com.basic.Flags;
import com.basic.GameScreen;
import com.basic.GameStateStore;
import com.basic.GameUtil;
import com.basic.RecordStream;
import com.basic.Sprite;
import com.basic.SpriteCache;
import com.basic.Widget;
import game2.FrameInfo;
import game2.Handler;
import game2.Tile;
import game2.TileMap;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

/**
 * Almost all state is static, so every instance shares the same units, lists and view bounds.
 */
public final class BattleScene extends Widget implements ScriptListener, Handler {

    public static byte difficulty = 0;

    private static byte phase;

    private static ScriptEngine activeTalk;

    public static Hero player;

    private static boolean paused;

    public static Vector npcs = new Vector();

    private static boolean dirty;

    private static Vector boxes = new Vector();

    private static byte effectType;

    private static String currentText;

    private static short viewLeft;

    private static short viewTop;

    private static short viewRight;

    private static short viewBottom;

    private static Vector bullets = new Vector();

    private static short mapLeft;

    private static short mapTop;

    private static short mapRight;

    private static short mapBottom;

    private static SpriteActor focusHero;

    public static byte saveSlot;

    private static byte bossTick;

    private static Hero bossAiTarget;

    private static byte bossBarTicks;

    private static Vector skillEffects = new Vector();

    private static Vector sceneObjects = new Vector();

    /**
     * Entries are stored flat, in groups of four: String, Integer, Integer, String.
     */
    private static Vector scriptTiles = new Vector();

    private static short[] blockBounds = null;

    private static Vector messages = new Vector();

    private static byte[] messageTimers = new byte[0];

    private static int[][] messageColors = new int[0][];

    private static String talkScriptName = "";

    private static boolean showEnemies;

    public static Vector teachKeys;

    private static byte attackMode;

    private static int attackValue;

    public static short[][] positionTable;

    public static boolean bossDefeated;

    public static String[] labels;

    private byte blinkCount;

    public static boolean lastControllable;

    public static TileMap camera;

    private static Vector enemies = new Vector();

    private static Vector buildingList = new Vector();

    private static boolean autoFire = true;

    private static boolean alwaysMove = false;

    private static String archiveTitle = "";

    public static Vector missions = new Vector();

    public static boolean bossCartoonPlaying;

    private static byte mapTone;

    private static boolean boundsVisible;

    private static boolean demoMode;

    private static int attackTicks;

    private static boolean effectActive;

    private static Sprite effectSprite;

    private static int effectLoops;

    private static int effectLoopCount;

    private static int effectX;

    private static int effectY;

    private static String mapName;

    private static String bannerText;

    private static RecordStream recordStream;

    private static short mapOffsetX;

    private static short mapOffsetY;

    public static ScriptEngine callback;

    public static boolean controllable;

    public static SkillEffect activeSkill;

    public static Object[][] eventTable;

    public static RouteNpc activeNpc;

    public static DungeonStage dungeonStage;

    private boolean inMenu;

    private Rect2[] hotspots;

    private String[] pointNames;

    private short selectedIndex;

    private short selectedHard;

    private ScriptEngine detailLabel;

    private String detailText;

    private short menuState;

    private javax.microedition.graphics.Image menuBackground;

    /**
     * These two arrays are the X and Y coordinates of the 18 world-map hotspots. They are indexed
     * by the world selection and line up with pointNames.
     */
    private short[] pointX = {174, 158, 230, 59, 23, 66, 111, 128, 131, 53, 82, 144, 178, 184, 193, 241, 273, 248};

    private short[] pointY = {170, 199, 193, 160, 148, 128, 106, 151, 74, 57, 28, 28, 113, 73, 30, 128, 89, 34};

    private byte labelScale = 1;

    public static byte[] dataBuffer;

    public static byte[] tileFlags;

    private static Item[] slotEffects;

    public static short[][] cellOffsets;

    public static boolean busy;

    private static byte[][] pointStates;

    private static SpriteActor[] activeActors;

    private static Vector droppedItems = new Vector();

    /**
     * 1 centres on focusTileX/Y, 2 follows cameraTarget. Any other value steers the view to the
     * left and top bounds.
     */
    private static byte cameraMode;

    private static short focusTileX;

    private static short focusTileY;

    private static SpriteActor cameraTarget;

    private static ScriptEngine cameraScript;

    private static ScriptEngine buildingScript;

    private static short npcId;

    private static boolean minusMp;

    private static byte shakeAmplitude;

    /**
     * 0 means fire on the boss's defeat, otherwise a percentage of its max hp.
     */
    private static short bossHpTrigger;

    private static Hero bossTarget;

    private static byte[] repetitionIds;

    private static byte repetitionType;

    private static byte repetitionStep;

    private static short boxId;

    private static boolean repetitionOn;

    private static short repetitionValue;

    private static String repetitionName;

    private static boolean repetitionWin;

    private static byte[] eventQueue;

    private static int eventDelay;

    private static byte eventIndex;

    private static ScriptEngine triggerScript;

    private static int flashEnd;

    private static short bannerWidth;

    private static short bannerHeight;

    private static byte bannerTicks;

    private static boolean bannerShowing;

    private static boolean letterboxClosing;

    private static boolean letterbox;

    private static short letterboxHeight;

    public static boolean flashing;

    /**
     * Largest camera step per tick, in pixels. It can be changed by setCameraSpeed.
     */
    private static byte cameraSpeed = 10;

    private static String touchName = "";

    private static int frameCount;

    private static byte shakeMode;

    /**
     * Frames of shake left. 0 means the current shake does not time out.
     */
    private static int shakeTime;

    public static boolean enemyRun;

    /**
     * Fires triggerScript when the enemy count drops to this value. -1 means off.
     */
    private static short enemyCountTrigger;

    private static short playerHpTrigger;

    private static Vector repetitionSites = new Vector();

    private static byte letterboxStep;

    private static short letterboxLimit;

    private static boolean hudVisible;

    private static boolean canSpawn;

    private static int flashColor;

    private short markerLayer;

    private short markerY;

    private short markerX;

    private ScriptEngine teachScript;

    private boolean teachTalk;

    private byte entryMode;

    private Sprite repetitionSprite;

    private short bossMoney;

    private byte[] bossPhysicCounts;

    private byte[] bossWeaponCounts;

    private byte[] bossRecoveryCounts;

    private short[] bossPhysicIds;

    private short[] bossWeaponIds;

    private short[] bossRecoveryIds;

    private ScriptEngine propScript;

    private int propId;

    private boolean judgingProp;

    private byte markerDelay = -1;

    /**
     * Shared by boss subtypes 1, 2 and 6 as a counter of attacks, dash ticks or wait intervals.
     */
    private static int attackCount;

    private static short phaseTimer;

    /**
     * Shared by boss subtypes 6 and 7. Subtype 7 writes row 0.
     */
    private static short[][] warpPoints;

    private static boolean flashSolid;

    public static SkillEffect activeSkill2;

    private static byte bossPhase;

    private static byte actionStep;

    private static byte attackLimit;

    private static ScriptEngine storyScript;

    private static byte bossSkillThreshold;

    private static byte cellSize;

    private static Vector[] effectLayers;

    private static short fieldOffset;

    private static byte fireType;

    private static boolean bossAiEnabled;

    private short targetY;

    private short targetX;

    private short arrowTimer;

    private boolean arrowVisible;

    private short selectDelay;

    private static DataTable npcTable;

    private Sprite arrowSprite;

    private byte[][] minimapCells;

    private short markedCol;

    private short markedRow;

    private javax.microedition.graphics.Image minimapFrame;

    private Sprite faceBackground;

    //用于显示扣血的效果
    private int shownHp;

    //用于显示集气的效果
    private int shownRage;

    private static Sprite annSprite;

    private int idleTicks;

    private byte areaMode;

    /**
     * Once-per-cast latch for boss subtype 1's skill frame.
     */
    private static byte skillTriggered;

    private static byte[] bossSkillIds;

    /**
     * Shared by boss subtypes 2 and 6 to mark the hidden half of their vanish cycle.
     */
    private static boolean vanished;

    private static boolean loading;

    // screen shake
    private static int shakeFrame;

    /**
     * Four rows of two: the x and y of the points above, below, left and right of the player.
     */
    private static short[][] followSlots;

    private int frameCounter;

    private Vector removedEnemies = new Vector();

    private static String[] labelNames;

    private static byte levelIndex;

    private boolean blinking;

    private Sprite bossSprite;

    public BattleScene(int width, int height) {
        super(width, height);
        // Read before anything assigns them: the three save-slot labels (MenuScreen), the cell
        // buttons' top-left corners (GameScreen taps them as keys '3', '7', '9', '0', '#' and the
        // two soft keys; the first five are the quick slots), the blocking bounds and follow
        // points the movement code writes into, and the 18 world-map point states.
        labels = new String[]{"", "", ""};
        cellOffsets = new short[][]{{200, 86}, {224, 86}, {248, 86}, {272, 86}, {296, 86}, {0, 218}, {298, 218}};
        blockBounds = new short[4];
        followSlots = new short[4][2];
        pointStates = new byte[18][2];
        // -1 is "off" for the two trigger thresholds.
        enemyCountTrigger = -1;
        playerHpTrigger = -1;
    }

    // ====== UNIT EVENTS ======
    // 构建显示对象
    private void planAction(Hero g,int index,int param) {
        SpriteActor sp = new SpriteActor(this);
        switch (index) {
            case 3:

                sp.facing = 1;
                sp.index = (short) index;
                sp.offsetX = g.offsetX;
                sp.speedY = g.speedY;
                sp.offsetY = g.offsetY;
                {
                    short x = player.anchorX;
                    short y = player.anchorY;
                    sp.anchorX = (short) x;
                    sp.anchorY = (short) y;
                }
                sp.useExtendedMove = true;
                sp.sprite = SpriteCache.getSprite(SkillEffect.skillSpritePaths[13] + ".sprite",
                        SkillEffect.skillSpritePaths[13]);
                sp.speedX = 0;
                sp.speedY = 0;
                break;

            case 4:
                setupUnitSprite(sp, g, index, 0);

                // The target is fixed at the player's position at creation. Movement is horizontal
                // only, 5 per step toward it.
                sp.boundsX = player.anchorX;
                sp.boundsY = player.anchorY;
                if (g.anchorX > sp.boundsX) {
                    sp.speedX = -5;
                } else if (g.anchorX < sp.boundsX) {
                    sp.speedX = 5;
                } else {
                    sp.speedX = 0;
                }
                sp.speedY = 0;
                break;
            case 6:
                sp.speedY = 0;
                sp.speedX = 0;
                // Facing 1, 2, 0, 3 map to param 0, 1, 2, 3. Any other facing keeps the caller's
                // param and leaves both speeds at 0.
                if(g.facing == 1) {
                	sp.speedY = 8;
                	param = 0;
                }else if(g.facing == 2) {
                	sp.speedX = -8;
                	param = 1;
                }else if(g.facing==0){
                	sp.speedY = -8;
                	param = 2;
                }else if(g.facing==3) {
                	sp.speedX = 8;
                	param = 3;
                }
                setupUnitSprite(sp, g, index, param);
                break;
            case 2:
            {
                sp.index = (short) index;
                short x = g.anchorX;
                short y = g.anchorY;
                sp.anchorX = (short) x;
                sp.anchorY = (short) y;
            }

            sp.useExtendedMove = true;
            sp.sprite = SpriteCache.getSprite(SkillEffect.skillSpritePaths[12] + ".sprite",
                    SkillEffect.skillSpritePaths[12]);
            sp.speedX = 0;
            sp.speedY = 0;
            break;

            case 1:
            case 5:
                setupUnitSprite(sp, g, index, 0);

                sp.boundsX = player.anchorX;
                sp.boundsY = player.anchorY;
                int mx = Math.abs(player.anchorX - g.anchorX);
                int my = Math.abs(player.anchorY - g.anchorY);

                // The longer axis moves at 6 per step, the other one in proportion
                if (mx >= my) {
                    sp.speedX = 6;
                    // Math.max keeps the divisor at 1 or more when the long axis is under 6.
                    // Example: mx=60, my=20 gives speedX=6, speedY=20/(60/6)=2. Example: mx=3, my=2
                    // gives speedX=6, speedY=2/1=2.
                    sp.speedY = (byte) (my / Math.max(1, mx / sp.speedX));
                } else {
                    sp.speedY = 6;
                    sp.speedX = (byte) (mx / Math.max(1, my / sp.speedY));
                }
                // The speeds above are magnitudes; the signs are applied here so the actor heads
                // toward the player's position.
                if (player.anchorX - g.anchorX < 0) {
                    sp.speedX = (byte) (-sp.speedX);
                }
                if (player.anchorY - g.anchorY < 0) {
                    sp.speedY = (byte) (-sp.speedY);
                }
                break;
            default:
                // addFire's timed shot (no unit): a flame drops from the top of the view beside the
                // player (ones digit 1-5: -16 to +16 pixels) at fieldOffset pixels a tick, as kind
                // 5; the tens digit times the next shot (x4 ticks) until the pattern's end.
                if (g == null) {
                    sp.index = 5;
                    sp.anchorX = (short) (player.anchorX + (index % 10 - 3) * 8);
                    sp.anchorY = (short) (camera.getViewY() + 16);
                    sp.speedY = fieldOffset;
                    sp.sprite = SpriteCache.getSprite("/fire.sprite", "/fire.png");
                    eventDelay = eventIndex + 1 < eventQueue.length ? index / 10 * 4 : 0;
                }
                break;
        }

        bullets.addElement(sp);
        dirty = true;

    }

    private static void updateMonsterState(Hero g, int i, int z, int y) {
        // Mode 5 is left untouched, and mode 2 only advances hitHeight2.
        if (g.layer == 4) {
            // Example: i=2 means a value below 10 is redrawn with randomRange(10, 15).
            if (g.hitHeight2 < i * 4 + 2) {
                g.hitHeight2 = (byte) GameUtil.randomRange(i * 4 + 2, i * 5 + 5);
            }
        } else if (g.layer != 5) {
            if (g.layer==2){
                g.hitHeight2++;
            }
            else if(player.blocked || g.isOutOfRange(player.anchorX, player.anchorY, g.maxMoveX , g.maxMoveY)) {
                g.idleFrame = (byte) g.moveBase;
                g.attackFrame = (byte) g.moveBase;
                g.baseAction = 0;
                updateActor(g);
            }else {
                g.hitHeight2++;
                if (g.hitHeight2 >= g.hitRange) {
                    boolean flag = false;
                    // Same-row test: horizontal distance under moveSpeedX and body centres within
                    // half the body height plus 2. The next branch is the same test with the axes
                    // swapped.
                    if (Math.abs(player.anchorX - g.anchorX) < g.moveSpeedX
                            && Math.abs(player.anchorY - player.hitHeight / 2 - (g.anchorY - g.hitHeight / 2)) < g.hitHeight
                            / 2 + 2) {
                        if (g.anchorX - player.anchorX <= 0) {
                            g.facing = 3;
                            flag = true;
                        } else if (g.anchorX - player.anchorX > 0) {
                            g.facing = 2;
                            flag = true;
                        }

                    } else if (Math.abs(player.anchorY - player.hitHeight / 2 - (g.anchorY - g.hitHeight / 2)) < g.moveSpeedY && Math
                            .abs(player.anchorX - g.anchorX) < g.hitWidth / 2 + 2) {
                        if (g.anchorY - player.anchorY <= 0) {
                            g.facing = 1;
                            flag = true;
                        } else if (g.anchorY - player.anchorY > 0) {
                            g.facing = 0;
                            flag = true;
                        }
                    }
                    if (flag) {
                        g.layer = 2;
                        g.skillDamages = new short[7];
                        g.hitHeight2 = 0;
                        g.baseAtk = 0;
                    } else {
                        if (g.baseAtk>g.baseDef){
                            g.idleFrame = (byte) (g.moveBase * 2);
                            g.attackFrame = (byte) (g.moveBase * 2);
                            g.baseAction = 4;
                            moveIdle(g, z, y);
                        }
                    }
                    // This runs even right after the reset to 0, so baseAtk is 1 once an attack
                    // starts. After that it counts failed checks; once above baseDef the monster
                    // moves at double speed.
                    g.baseAtk++;

                } else{
                    g.idleFrame = (byte) g.moveBase;
                    g.attackFrame = (byte) g.moveBase;
                    g.baseAction = 0;
                    updateActor(g);
                }

            }
        }

    }

    public static void addTrigger(RouteNpc npc) {
        SpriteCache.markDirty(npc.sprite.imageHandle);
        npcs.addElement(npc);
        dirty = true;
    }

    // ====== SKILL EFFECTS ======
    public static void queueSkill(SkillEffect actor) {
        skillEffects.addElement(actor);
    }
    private void applySkill(SkillEffect e, Hero g) {
        int dir = 0;
        if (g.equals(player)){
            if (!GameUtil.hurtEnabled){
                return;
            }
            blinkCount = 0;
            dir = 0;
        }else{
            dir = 1;
            bossAiTarget = g;
            bossBarTicks = 0;
        }

        if (g.disabled || g.actionState != 0){
            return;
        }
        if (g.unitType==3){
            bossTick++;
        }
        else {
            if (e.effectType != 22){
                g.layer = 4;
            }

            if (e.effectType == 8 || e.effectType == 24 || e.effectType == 30){

                g.skillDamages = new short[]{10, 8, 6, 0, 0, 0, 0};
            }
            else if (e.effectType == 6 || e.effectType == 32 || e.effectType == 1){

                g.skillDamages = new short[]{10, 8, 6, 0, 0, 0, 0};
            }
            else if (e.effectType==2){
                g.skillDamages = new short[]{6, 4, 2, 0, 0, 0, 0 };
            }
            else if(e.effectType==29){
                g.skillDamages = new short[]{5, 4, 3, 0, 0, 0, 0 };
            }
            else {
                g.skillDamages = new short[]{0, 0, 0, 0, 0, 0, 0};
            }
            if (e.exType == 6) {
                // Example: exValue 3 gives animEnd 36.
                g.animEnd = (short) (e.exValue * 12);
                g.animFrame = 0;
                g.pendingPassive = true;
            }

        }
        g.cooldown = 1;
        if (e.source.equals(player)) {
            Hero.comboCount++;
        }

        Hero attacker = (Hero) e.source;
        int damage = 0;
        boolean critical = false;
        if (dir != 0) {
            int power = attacker.getAttack() + attacker.bonusPower;
            // Negative values are hp lost, passed to healHp. Example: e.damage=150, power=40,
            // baseAttack=200 gives -(60-8) = -52, before the 95..105 percent spread.
            damage = -(e.damage * power / 100 - power * g.baseAttack / 1000)
                    * GameUtil.randomRange(95, 105) / 100;
            if (GameUtil.randomBelow(attacker.getCritChance() + attacker.hpBase) > GameUtil
                    .randomBelow(g.getBaseHp())) {
                // Example with critDamagePct 0: difficulty 0 doubles damage and difficulty 1
                // multiplies it by 1.5. Other difficulties keep the base damage but still count as
                // critical.
                if (difficulty == 0){
                    damage = damage * (Hero.critDamagePct+ 200) / 100;
                }
                else if(difficulty== 1){
                    damage =(Hero.critDamagePct+ 150) * damage / 100;
                }
                attackMode = 1;
                effectType = 4;
                attackValue = 2;
                critical = true;
            }
        } else {
            if (attacker.offsetX > 0) {
                damage += -Math.max(0, attacker.offsetX * e.damage / 100
                        - g.getPhysicalDefense() - g.magicDef);
            }
            if (attacker.offsetY > 0) {
                damage += -Math.max(0, attacker.offsetY * e.damage / 100
                        - g.getDefense());
            }
            // Damage is negative, so min enforces at least 15% of the combined attack. Example:
            // offsetX 40, offsetY 0 gives at least 6.
            damage = Math.min(-(attacker.offsetX + attacker.offsetY)
                    * 15 / 100, damage);
            // speedY is out of 1000, and a critical multiplies damage by 1.5.
            if ((GameUtil.randomBelow(10 * 100)) < attacker.speedY) {
                damage = damage * 15 / 10;
                critical = true;
            }
        }

        // Every hit removes at least 1 hp, even when defence cancels all damage.
        if (damage >= 0) {
            damage = -1;
        }

        g.healHp(damage);
        g.addFloatText(damage, critical);

        if (critical) {
            showDamageEffect(1,g,1);
        } else {
            showDamageEffect(0,g,1);
        }

        // While phase is 4, hp at or below zero does not set mode 5.
        if (g.hp <= 0 && phase != 4) {
            if (g.unitType == 3)
                bossDefeated = false;
            g.layer = 5;

        }
    }

    // Reads the map bounds in tiles; where the screen is larger than the map, the view is widened around it
    private static void setViewBounds(ScriptEngine engine) {

        // Four values are popped bottom first, each in tiles of 16 pixels.
        mapBottom = (short) (engine.popInt() * 16);
        mapRight = (short) (engine.popInt() * 16);
        mapTop = (short) (engine.popInt() * 16);
        mapLeft = (short) (engine.popInt() * 16);
        // Example: screenWidth 240 and a map 10 tiles wide (160 px) give vw 80, so the view
        // reaches 40 px past each side and the map sits centred.
        int vw = (GameScreen.screenWidth - (mapRight - mapLeft));
        int vh = (GameScreen.screenHeight - (mapBottom - mapTop));
        viewBottom = (short) (vh <= 0 ? mapBottom : mapBottom + vh / 2);
        viewTop = (short) (vh <= 0 ? mapTop : mapTop - vh / 2);
        viewRight = (short) (vw <= 0 ? mapRight : mapRight + vw / 2);
        viewLeft = (short) (vw <= 0 ? mapLeft : mapLeft - vw / 2);
        scrollView();

    }

    // Grows the parallel arrays by one and fills in the new entry
    private static void addEnemyGoal(ConfigData d, byte id, int val) {
        // enemyGoalCount is the entry count and must equal the length of all four arrays. It is
        // incremented first so the new arrays have room for one more entry.
        d.enemyGoalCount++;
        if (d.enemyIds == null) {
            d.enemyIds = new byte[0];
            d.enemyCounts = new byte[0];
            d.enemyTargets = new byte[0];
            d.enemyNames = new String[0];
        }

        byte[] oldIds = d.enemyIds;
        byte[] oldCounts = d.enemyCounts;
        byte[] oldTargets = d.enemyTargets;
        String[] oldNames = d.enemyNames;
        d.enemyIds = new byte[d.enemyGoalCount];
        d.enemyCounts = new byte[d.enemyGoalCount];
        d.enemyTargets = new byte[d.enemyGoalCount];
        d.enemyNames = new String[d.enemyGoalCount];
        System.arraycopy(oldIds, 0, d.enemyIds, 0, oldIds.length);
        System.arraycopy(oldCounts, 0, d.enemyCounts, 0, oldCounts.length);
        System.arraycopy(oldTargets, 0, d.enemyTargets, 0, oldTargets.length);
        System.arraycopy(oldNames, 0, d.enemyNames, 0, oldNames.length);

        String[] arr = Hero.getEnemyRecord(id);
        d.enemyIds[d.enemyGoalCount - 1] = id;
        d.enemyCounts[d.enemyGoalCount - 1] = 0;
        d.enemyTargets[d.enemyGoalCount - 1] = (byte) val;
        d.enemyNames[d.enemyGoalCount - 1] = arr[2];

    }

    private static void addItemGoal(ConfigData d, int id, int x) {
        // itemGoalCount counts the entries, like enemyGoalCount in addEnemyGoal.
        d.itemGoalCount++;
        if (d.itemIds == null) {
            d.itemIds = new byte[0];
            d.itemCounts = new byte[0];
            d.itemTargets = new byte[0];
            d.itemNames = new String[0];
        }
        byte[] oldIds = d.itemIds;
        byte[] oldCounts = d.itemCounts;
        byte[] oldTargets = d.itemTargets;
        String[] oldNames = d.itemNames;
        d.itemIds = new byte[d.itemGoalCount];
        d.itemCounts = new byte[d.itemGoalCount];
        d.itemTargets = new byte[d.itemGoalCount];
        d.itemNames = new String[d.itemGoalCount];
        System.arraycopy(oldIds, 0, d.itemIds, 0, oldIds.length);
        System.arraycopy(oldCounts, 0, d.itemCounts, 0, oldCounts.length);
        System.arraycopy(oldTargets, 0, d.itemTargets, 0, oldTargets.length);
        System.arraycopy(oldNames, 0, d.itemNames, 0, oldNames.length);

        String[] arr = Item.getPhysicRecord(id);
        // itemCounts for the new entry keeps its default 0.
        d.itemIds[d.itemGoalCount - 1] = (byte) id;
        d.itemTargets[d.itemGoalCount - 1] = (byte) x;
        d.itemNames[d.itemGoalCount - 1] = arr[1];

    }

    /**
     * Fields are written in a fixed order that the loader must read back the same way. Equipped
     * slots come first, each with a presence byte. Then comes the backpack length as a short, with
     * each slot's presence byte, item and count. Money, stoneCount and the four counters follow.
     * Any exception stops writing and is discarded.
     */
    private static void saveState(RecordStream out) {
        try {
            int i;
            for (i = 0; i < Item.equipped.length; i++) {
                if (Item.equipped[i] == null) {
                    out.writeByteValue((byte) 0);
                } else {
                    out.writeByteValue((byte) 1);
                    Item.equipped[i].writeTo(out);
                }
            }

            int len = Item.backpack.length;
            out.writeShort(len);
            for (i = 0; i < len; i++) {
                if (Item.backpack[i] == null) {
                    out.writeByteValue((byte) 0);
                } else {
                    out.writeByteValue((byte) 1);
                    Item.backpack[i].writeTo(out);
                    out.writeShort(Item.backpack[i].count);
                }
            }

            out.writeInt(Item.money);
            out.writeInt(Item.stoneCount);

            out.writeByteValue(Item.equipCount);
            out.writeByteValue(Item.propCount);
            out.writeByteValue(Item.costCount);
            out.writeByteValue(Item.taskCount);

        } catch (Exception err) {
        }
    }
    private static void removeObjectEntry(String name) {
        // scriptTiles holds four elements per object: name, Integer x, Integer y, tag. Walking
        // backwards in steps of 4 keeps unvisited groups at their indices. Every group with a
        // matching name is removed.
        for (int i = scriptTiles.size() - 4; i >= 0; i -= 4) {
            if (((String) scriptTiles.elementAt(i)).equals(name)) {
                // Each removal shifts the next field down to i, so four removals at i delete the
                // whole group.
                scriptTiles.removeElementAt(i);
                scriptTiles.removeElementAt(i);
                scriptTiles.removeElementAt(i);
                scriptTiles.removeElementAt(i);
            }
        }
    }

    public static void addMessage(String text, int color, int color2, int color3, int color4) {
        messages.addElement(text);
        byte[] oldTimers = messageTimers;
        int[][] oldColors = messageColors;
        messageColors = new int[messages.size()][4];
        messageTimers = new byte[messages.size()];
        System.arraycopy(oldTimers, 0, messageTimers, 0, oldTimers.length);
        System.arraycopy(oldColors, 0, messageColors, 0, oldColors.length);

        // messageTimers stores the 1-based position of the message, for example 1 for the first.
        messageTimers[messageTimers.length - 1] = (byte) messages.size();
        messageColors[messageColors.length - 1][0] = color;
        messageColors[messageColors.length - 1][1] = color2;
        messageColors[messageColors.length - 1][2] = color3;
        messageColors[messageColors.length - 1][3] = color4;
    }

    private static void addObject(String name, int x, int y, String tag) {
        System.out.println("obj ="+ name);
        // x and y are in tiles; collision multiplies them by 16.
        scriptTiles.addElement(name);
        scriptTiles.addElement(new Integer(x));
        scriptTiles.addElement(new Integer(y));
        scriptTiles.addElement(tag);
    }

    // Updates the value for index, else takes a free slot (-1), else grows the table by one row
    private static void setMapEntry(short index, short value) {

        if (positionTable == null) {
            // On first use, 10 rows are allocated and marked free with key -1.
            positionTable = new short[10][2];
            for (int i = 0; i < positionTable.length; i++) {
                positionTable[i][0] = -1;
            }
        }

        for (int i = 0; i < positionTable.length; i++) {
            if (positionTable[i][0] == index) {
                positionTable[i][1] = value;
                return;
            }
        }

        for (int i = 0; i < positionTable.length; i++) {
            if (positionTable[i][0] == -1) {
                positionTable[i][0] = index;
                positionTable[i][1] = value;
                return;
            }
        }

        // A full table grows by only one row per new key.
        short[][] np = new short[positionTable.length + 1][2];
        System.arraycopy(positionTable, 0, np, 0, positionTable.length);
        np[positionTable.length][0] = index;
        np[positionTable.length][1] = value;
        positionTable = np;
    }

    // ====== COLLISION DETECTION ======
    // Returns true when the rectangle is free; otherwise stores the blocking bounds and returns false
    private static boolean checkCollision(int x, int y, int x2, int y2, int i, RouteNpc g) {
        boolean isNpc = false;
        // Only type 3 can set focusHero or start a talk script. Type 5 also collides with the
        // visible player, unless g is flying.
        if (i==3){
            isNpc = true;
        }
        else if (i==5 && (g==null || !((Hero)g).isFlying) ){

            if (!player.blocked && GameUtil.isIntersecting(x, y,x2 ,y2 ,
                            player.anchorX - player.hitWidth / 2, player.anchorY - player.hitHeight,
                            player.hitWidth, player.hitHeight)){
                blockBounds[0] = (short) (player.anchorY - player.hitHeight - 1);
                blockBounds[1] = (short) (player.anchorY + 1);
                blockBounds[2] = (short) (player.anchorX - player.hitWidth / 2);
                blockBounds[3] = (short) (player.anchorX + player.hitWidth / 2);
                return false;
            }
        }

        // hitsAny returns true when the area is clear, so a false result here means blocked.
        if (!hitsAny(isNpc, x, y, x2, y2, sceneObjects)) {
            return false;
        }
        if ((i==3 ||i==5) && !hitsAny(isNpc, x, y, x2, y2, boxes)) {
            return false;
        }

        if (hitsAny(isNpc, x, y, x2, y2, npcs)) {

            if (camera.getObjects() != null) {
                FrameInfo[] objects = camera.getObjects();
                for (int k = 0; k < objects.length; k++) {
                    // Each map object fills one 16-pixel tile at tile coordinates (getCol,
                    // getRow).
                    int px = objects[k].getCol() * 16;
                    int py = objects[k].getRow() * 16;

                    if (GameUtil.isIntersecting(x, y, x2, y2, px, py, 16, 16)) {
                        blockBounds[0] = (short) (py - 2);
                        blockBounds[1] = (short) (py + 16 + 1);
                        blockBounds[2] = (short) (px - 1);
                        blockBounds[3] = (short) (px + 16 + 2);
                        if (isNpc) {
                            String path = objects[k].getPath();
                            // The loaded talk script is reused when its path matches. Otherwise
                            // the old one is released before the new one is loaded.
                            if (!talkScriptName.equals(path) || activeTalk == null) {
                                if (activeTalk != null) {
                                    GameUtil.releaseScript(activeTalk);
                                    activeTalk = null;
                                }
                                activeTalk = SpriteCache.loadScript(path, GameScreen.mapScreen);
                                talkScriptName = path;
                            }
                            currentText = "main";
                            paused = true;
                        }
                        return false;
                    }
                }
            }

            int n = scriptTiles.size();
            for (int i2 = 0; i2 < n; i2 += 4) {
                int px = ((Integer) scriptTiles.elementAt(i2 + 1)).intValue() * 16;
                int py = ((Integer) scriptTiles.elementAt(i2 + 2)).intValue() * 16;
                if (GameUtil.isIntersecting(x, y, x2, y2, px, py, 16, 16)) {
                    blockBounds[0] = (short) (py - 2);
                    blockBounds[1] = (short) (py + 16 + 1);
                    blockBounds[2] = (short) (px - 1);
                    blockBounds[3] = (short) (px + 16 + 2);
                    return false;
                }
            }

            return true;
        }
        // Reached when an actor in npcs blocks the area.
        return false;
    }

    public static boolean overlaps(SpriteActor a, SpriteActor b) {
        // Actors are anchored at bottom centre: anchorX is the horizontal middle and anchorY the bottom
        // edge.
        return GameUtil.isIntersecting(a.anchorX - a.hitWidth / 2, a.anchorY - a.hitHeight,
                a.hitWidth, a.hitHeight, b.anchorX - b.hitWidth / 2, b.anchorY - b.hitHeight,
                b.hitWidth, b.hitHeight);
    }

    private static boolean playMissionScript(ConfigData data) {

        boolean ok = false;
        String path = "/npc/finish.s";
        ScriptEngine eng = SpriteCache.loadScript(path, GameScreen.mapScreen);
        if (eng != null) {
            // Stage 0 calls "mission" and any other stage "exMission". The result is false only
            // when the script fails to load.
            if (data.missionId == 0) {
                eng.callFunctionByName("mission");
            } else {
                eng.callFunctionByName("exMission");
            }
            ok = true;
        }

        return ok;
    }

    // Returns true when no enabled actor in v blocks the rectangle; otherwise stores the blocking bounds
    private static boolean hitsAny(boolean flag, int x, int y, int w, int h, Vector v) {
        // The scan runs from the end, so when several actors overlap, the one added most recently
        // is reported.
        for (int i = v.size() - 1; i >= 0; i--) {
            SpriteActor o = (SpriteActor) v.elementAt(i);
            if (o.enabled) {
                int px = o.anchorX;
                int py = o.anchorY;
                // An actor in the middle of an extended move (useExtendedMove with moveAnim
                // nonzero) is ignored by collision.
                if (!o.useExtendedMove || o.moveAnim == 0) {
                    short[] sd;
                    if (o.state == 6||o.state==2) {
                        boolean yes = true;
                        int n2 = 0;
                        do {
                            // Each rectangle from getImage is {dx, dy, w, h} relative to the
                            // actor's position. The loop walks the rectangles until getImage
                            // returns null.
                            sd = o.sprite.getPart(n2);
                            n2++;
                            if (sd != null
                                    && GameUtil.isIntersecting(px + sd[0], py + sd[1], sd[2], sd[3], x, y, w, h)) {
                                // For a Collectible of kind gcType the first rectangle never
                                // blocks. A continue inside a do-while jumps to the null test, so
                                // scanning goes on. Only a hit on the second rectangle can set
                                // focusHero; later rectangles still block but leave focusHero
                                // alone.
                                if (o.state==2 && ((Collectible)o).kind==Collectible.gcType){
                                    if (n2 < 2){
                                        yes = false;
                                        continue;
                                    }
                                    yes = n2 == 2;
                                }

                                if (yes && flag) {
                                    focusHero = o;
                                }
                                // blockBounds is always filled as top, bottom, left, right, padded
                                // by a few pixels around the obstacle.
                                blockBounds[0] = (short) (py + sd[1] - 2);
                                blockBounds[1] = (short) (py + sd[1] + sd[3] + 2);
                                blockBounds[2] = (short) (px + sd[0] - 1);
                                blockBounds[3] = (short) (px + sd[0] + sd[2] + 2);
                                return false;
                            }
                        } while (sd != null);
                    } else if (GameUtil.isIntersecting(x, y, w, h, px - o.hitWidth / 2, py - o.hitHeight, o.hitWidth,
                            o.hitHeight)) {

                        if (flag) {
                            focusHero = o;
                        }
                        blockBounds[0] = (short) (py - o.hitHeight - 3);
                        blockBounds[1] = (short) (py + 2);
                        blockBounds[2] = (short) (px - o.hitWidth / 2 - 1);
                        blockBounds[3] = (short) (px + o.hitWidth / 2 + 2);
                        return false;
                    }
                }
            }
        }

        return true;
    }

    public static void resetPlayer() {
        player.resetAction(false);
    }

    public static void saveRecord(int idx) {
        recordStream = new RecordStream();
        // The old record is deleted before opening, so the new save fully replaces slot idx
        // instead of adding to it.
        RecordStream.deleteRecord("dxc_record" + idx);
        recordStream.open("dxc_record" + idx, 6);
        // writeState must come before saveState and before the fields below, because that is the
        // order in which the record is laid out.
        writeState(recordStream);
        saveState(recordStream);

        try {
            recordStream.writeUTF(ScriptApi.currentScript);
            // While GameScreen holds a saved render state, that value is stored in place of
            // bossCartoonPlaying.
            if (GameScreen.stateSaved) {
                recordStream.writeBoolean(GameScreen.savedRenderState);
            } else {
                recordStream.writeBoolean(bossCartoonPlaying);
            }

            recordStream.writeByte(mapTone);
            recordStream.writeUTF(GameScreen.musicName);
            recordStream.writeShort(GameMenu.equipments.length);

            int i;
            for (i = 0; i < GameMenu.equipments.length; ++i) {
                // An empty icon slot takes one false boolean, and a filled slot writes true
                // followed by its fields. The count written above lets a loader size the array.
                if (GameMenu.equipments[i] == null) {
                    recordStream.writeBoolean(false);
                } else {
                    recordStream.writeBoolean(true);
                    recordStream.writeByteValue(GameMenu.equipments[i].kind);
                    recordStream.writeByteValue(GameMenu.equipments[i].slot);
                    recordStream.writeByteValue(GameMenu.equipments[i].rarity);
                    recordStream.writeUTF(GameMenu.equipments[i].name);
                    recordStream.writeUTF(GameMenu.equipments[i].summary);
                    recordStream.writeUTF(GameMenu.equipments[i].detail);
                    recordStream.writeInt(GameMenu.equipments[i].bonusPower);
                    recordStream.writeInt(GameMenu.equipments[i].durationSeconds);
                    recordStream.writeByteValue(GameMenu.equipments[i].trigger);
                    recordStream.writeByteValue(GameMenu.equipments[i].startLevel);
                    recordStream.writeByteValue(GameMenu.equipments[i].chance);
                    recordStream.writeByteValue(GameMenu.equipments[i].target);
                    recordStream.writeInt(GameMenu.equipments[i].damage);
                    recordStream.writeInt(GameMenu.equipments[i].heal);
                }
            }
            // The archive points and the enabled flag are only written when the achievements table
            // exists, so a loader has to check the presence flag before reading them.
            if (GameMenu.labels == null) {
                recordStream.writeBoolean(false);
            } else {
                recordStream.writeBoolean(true);
                i = (short) GameMenu.labels.length;
                recordStream.writeShort(i);

                // Each achievement row writes exactly six bytes, from columns 0 to 5.
                for (int j = 0; j < i; ++j) {
                    recordStream.writeUTF(GameMenu.labels[j][0]);
                    recordStream.writeUTF(GameMenu.labels[j][1]);
                    recordStream.writeUTF(GameMenu.labels[j][2]);
                    recordStream.writeUTF(GameMenu.labels[j][3]);
                    recordStream.writeUTF(GameMenu.labels[j][4]);
                    recordStream.writeUTF(GameMenu.labels[j][5]);
                }

                recordStream.writeInt(GameMenu.archiveCount);
                recordStream.writeBoolean(GameMenu.achievementsEnabled);
            }
            recordStream.writeBoolean(busy);
            recordStream.writeInt(Hero.killCount);
            recordStream.writeInt(Hero.captureCount);
            recordStream.writeBoolean(GameMenu.canDelete);
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        String s = null;
        // The slot label prefix depends on difficulty, and only values 0 and 1 have a text.
        if (difficulty == 0) {
            s = "\u6218\u58eb";
        } else if (difficulty == 1) {
            s = "\u9b54\u7edf\u58eb";
        }
        labels[idx] = s + "  \u7b49\u7ea7 " + player.level + "   " + bannerText;
        System.out.println("-----" + bannerText);
        recordStream.close();
        saveStrings();
        saveBuyRecord();
        GameScreen.advanceCue();
    }

    public static void setSlot(int idx, int type) {
        // The slot kind is always set to 2 before the switch, so the switch always takes case 2.
        dataBuffer[idx] = 2;
        // The type is stored as a byte and read back as an index into GameMenu.equipments, so it must
        // fit in a byte.
        tileFlags[idx] = (byte) type;
        switch (dataBuffer[idx]) {
            default:
                break;
            case 1:
                slotEffects[idx] = Item.backpack[type];
                break;
            case 2:
                // Only slot 5 does anything: it builds a SkillEffect from that icon and makes it
                // the player's partner.
                if (idx == 5) {
                    SkillInfo def = GameMenu.equipments[tileFlags[idx]];
                    SkillEffect g = new SkillEffect(null, player);
                    g.configure(def);
                    player.partner = g;
                }
                break;
        }
    }

    public static void setSwordSprite(Item item) {
        // Difficulty picks the sprite file, and a null item falls back to the default frame name
        // for that file. For other difficulty values the sprite is left unchanged, but the
        // animation is still restarted.
        if (difficulty == 0) {
            if (item == null) {
                player.setWeaponEffect(SpriteCache.getSpriteCached("/sword.sprite", "sword0_0", GameUtil.paused));
            } else {
                player.setWeaponEffect(SpriteCache.getSpriteCached("/sword.sprite", item.label, GameUtil.paused));
            }
        } else if (difficulty == 1) {
            if (item == null) {
                player.setWeaponEffect(SpriteCache.getSpriteCached("/sword1.sprite", "sword1_0", GameUtil.paused));
            } else {
                player.setWeaponEffect(SpriteCache.getSpriteCached("/sword1.sprite", item.label, GameUtil.paused));
            }
        }

        // keep the weapon animation in step with the body sprite
        player.weaponEffect.setSequence(player.sprite.getAnimIndex());
    }

    private static void moveIdle(Hero hero, int targetX, int targetY) {
        // Once the counter passes 100, the idle cycle stops and the action resets.
        if (hero.baseAtk > 100) {
            hero.baseAtk = 0;
            hero.resetAction(false);
        } else {
            hero.hitHeight2 = hero.hitRange;
            if (hero.layer != 1) {
                hero.layer = 1;
            } else if (!hero.dead) {
                hero.baseAtk = 0;
                hero.facing = (byte) ((hero.facing + 1) % 4);
                return;
            }

            // The tolerance is half the hitbox minus 2. For example, with hitHeight 20 the hero
            // faces 1 when anchorY - targetY <= -8 and faces 0 when it is > 8. Inside both
            // tolerances the action is reset.
            if (hero.anchorY - targetY <= -hero.hitHeight / 2 + 2) {
                hero.facing = 1;
            } else if (hero.anchorY - targetY > hero.hitHeight / 2 - 2) {
                hero.facing = 0;
            } else if (hero.anchorX - targetX <= -hero.hitWidth / 2 + 2) {
                hero.facing = 3;
            } else if (hero.anchorX - targetX > hero.hitWidth / 2 - 2) {
                hero.facing = 2;
            } else {
                hero.resetAction(false);
            }
        }
    }

    private static void chasePlayer(Hero hero, int cooldown, int targetX, int targetY) {
        int canMove = 1;

        if (hero.layer == 4) {
            // On layer 4 the counter is raised to at least cooldown % 10 * 4 + 2. For example,
            // cooldown 23 gives a floor of 14 and a random value in 14..20.
            if (hero.hitHeight2 < cooldown % 10 * 4 + 2) {
                hero.hitHeight2 = (byte) GameUtil.randomRange(cooldown % 10 * 4 + 2, cooldown % 10 * 5 + 5);
            }
        } else if (hero.layer != 5) {
            // Layers 5 and 2 are left untouched here.
            if (hero.layer != 2) {
                // The hero only reacts when the player is not blocked and is within
                // maxMoveX/maxMoveY. Otherwise it runs its normal update.
                if (!player.blocked && !hero.isOutOfRange(player.anchorX, player.anchorY, hero.maxMoveX, hero.maxMoveY)) {
                    hero.hitHeight2++;
                    // player lined up horizontally or vertically within reach
                    if (Math.abs(player.anchorX - hero.anchorX) < hero.moveSpeedX
                            && Math.abs(player.anchorY - player.hitHeight / 2 - (hero.anchorY - hero.hitHeight / 2))
                            < hero.hitHeight / 2 + 2) {
                        if (hero.anchorX - player.anchorX <= 0) {
                            hero.facing = 3;
                        } else if (hero.anchorX - player.anchorX > 0) {
                            hero.facing = 2;
                        }
                        // While the counter is below hitRange, the hero stays put even when lined
                        // up.
                        if (hero.hitHeight2 < hero.hitRange) {
                            canMove = 0;
                        }
                    } else if (Math.abs(
                            player.anchorY - player.hitHeight / 2 - (hero.anchorY - hero.hitHeight / 2))
                            < hero.moveSpeedY
                            && Math.abs(player.anchorX - hero.anchorX) < hero.hitWidth / 2 + 2) {
                        if (hero.anchorY - player.anchorY <= 0) {
                            hero.facing = 1;
                        } else if (hero.anchorY - player.anchorY > 0) {
                            hero.facing = 0;
                        }
                        if (hero.hitHeight2 < hero.hitRange) {
                            canMove = 0;
                        }
                    } else {
                        canMove = 0;
                    }
                    hero.animStep = 0;

                    // canMove only stays 1 when the hero is lined up and the counter has reached
                    // hitRange. The hero then switches to layer 2 with a fresh seven-entry damage
                    // array and both counters cleared.
                    if (canMove != 0) {
                        hero.layer = 2;
                        hero.skillDamages = new short[7];
                        hero.hitHeight2 = 0;
                        hero.baseAtk = 0;
                    } else if (hero.baseAtk > hero.baseDef) {
                        moveIdle(hero, targetX, targetY);
                    }
                    // baseAtk is bumped on every path here, so right after switching to layer 2 it
                    // reads 1.
                    hero.baseAtk++;
                } else {
                    updateActor(hero);
                }
            }
        }
    }

    /**
     * Values are popped in reverse of the order the script pushed them. For 3_setShort the script
     * pushes the value first and the flag second.
     */
    private void handleScriptCommand(ScriptEngine engine, String command) {
        if (command.equals("3_alwaysMove")) {
            alwaysMove = engine.popBoolean();
        } else if (command.equals("3_setShort")) {
            int flag = engine.popInt();
            int value = engine.popInt();
            setSlot((short) flag, (short) value);
        } else if (command.equals("3_toWorldMap")) {
            detailLabel = SpriteCache.loadScript(engine.popString(), this);
            // Hotspots are built once, as 20x20 boxes at the table coordinates plus the map offset
            // at that moment. Later offset changes do not move them.
            if (hotspots == null) {
                hotspots = new Rect2[pointX.length];
                for (int i = 0; i < pointX.length; ++i) {
                    hotspots[i] = new Rect2(
                            pointX[i] + mapOffsetX,
                            pointY[i] + mapOffsetY,
                            20, 20, i
                    );
                }
            }
            if (pointNames == null) {
                pointNames = new String[]{
                        "\u6469\u6839", "\u66ae\u8272\u68ee\u6797", "\u535a\u5361\u77ff\u4e95", "\u83f2\u65af\u7279",
                        "\u83f2\u65af\u7279\u6d77\u5cb8", "\u5e7d\u6697\u68ee\u6797", "\u7cbe\u7075\u6751\u5e84",
                        "\u83f2\u65af\u7279\u6d77\u5cb8\u6df1\u5904", "\u7cbe\u7075\u5723\u5730", "\u62c9\u7c73\u4e9a",
                        "\u65e7\u57ce\u533a", "\u535a\u62c9\u53e4\u5821", "\u5188\u6735\u5c71\u8109\u8425\u5730",
                        "\u4e3b\u6218\u573a", "\u517d\u4eba\u8425\u5730", "\u9ea6\u65af\u7279",
                        "\u8def\u897f\u6cd5\u5de2\u7a74", "\u9ed1\u6697\u6df1\u6e0a"
                };
            }
            labelScale = 1;
            menuState = 0;
            // selectedIndex must be within the 18 entries of pointX and pointY.
            GameMenu.originPos[0] = this.pointX[this.selectedIndex];
            GameMenu.originPos[1] = this.pointY[this.selectedIndex];
            this.detailText = null;
            inMenu = true;
        } else if (command.equals("3_getWorldSelect")) {
            engine.pushInt(selectedIndex);
        } else if (command.equals("3_getHardSelect")) {
            engine.pushInt(selectedHard);
        } else if (command.equals("3_setWorldSelect")) {
            selectedIndex = (short) engine.popInt();
        } else if (command.equals("3_setCurWorldMapDes")) {
            detailText = engine.popString();
        } else if (command.equals("3_closeWorldMap")) {
            menuBackground = null;
            detailLabel = null;
            menuState = 0;
            detailText = null;
            inMenu = false;
        } else if (command.equals("3_setWorldMapType")) {
            int type = engine.popInt();
            int point = engine.popInt();
            // Pops the type and then the world index, and writes column 1 of that pointStates row.
            // writeState saves this column.
            pointStates[point][1] = (byte) type;
        } else if (command.equals("3_initCopyDate")) {
            int worldIdx = engine.popInt();
            dungeonStage = new DungeonStage(this, worldIdx);
        } else if (command.equals("3_toCopyView")) {
            if (dungeonStage != null) {
                player.resetAction(true);
                activeSkill = null;
                player.guardEffect = null;
                controllable = true;
                dungeonStage.prepare();
                dungeonStage.running = true;
            }
            // The engine is kept in callback and paused, so the script waits while the dungeon
            // view runs.
            callback = engine;
            engine.setRunning(false);
        } else if (command.equals("3_toBuy")) {
            int count = engine.popInt();
            int endIndex = engine.popInt();
            int startIndex = engine.popInt();
            // The arguments go to the screen in push order, which is the reverse of the pop order.
            GameScreen.pushNoteScreen(startIndex, endIndex, count);
        } else if (command.equals("3_toStore")) {
            GameScreen.openNoteEdit();
        } else if (command.equals("3_toStrengThen")) {
            GameScreen.openNoteScreen(engine.popInt());
        } else if (command.equals("3_addProp")) {
            int source = engine.popInt();
            int id = engine.popInt();
            Item item = new Item();
            if (source == 0) {
                item.openChest(id);
            } else if (source == 1) {
                item.initById(id);
            }
            Item.addToBackpack(item);
        } else if (command.equals("3_addStren")) {
            Item.addStackedItems(engine.popInt());
        } else if (command.equals("3_getFighting")) {
            engine.pushInt(player.calcPower());
        } else if (command.equals("3_getExMissionId")) {
            engine.pushInt(findMission(1).missionId);
        } else if (command.equals("3_addArchivesPoint")) {
            GameMenu.archiveCount += engine.popInt();
        } else if (command.equals("3_getArchivesPoint")) {
            engine.pushInt(GameMenu.archiveCount);
        } else if (command.equals("3_delArchivesPoint")) {
            GameMenu.archiveCount -= engine.popInt();
        } else if (command.equals("3_addChest")) {
            int tier = engine.popInt();
            Item p = new Item();
            p.openChest(tier);
            Item.addToBackpack(p);
        } else if (command.equals("3_clearProp")) {
            // Every equipment slot is emptied before the bags are reset.
            for (int i = 0; i < Item.equipped.length; ++i) {
                Item.equipItem(player, i, null, 0);
            }
            Item.resetBags();
        } else if (command.equals("3_getRoleType")) {
            engine.pushInt(difficulty);
        } else if (command.equals("3_getPropEquipType")) {
            engine.pushInt(Item.findFirstKind());
        } else if (command.equals("3_setDrawMap")) {
            GameMenu.enabled = engine.popBoolean();
        } else if (command.equals("3_openArchives")) {
            GameMenu.achievementsEnabled = engine.popBoolean();
        } else if (command.equals("3_setArchives")) {
            GameMenu.unlockAchievement(engine.popInt());
        } else if (command.equals("3_addSkillNum")) {
            int num = engine.popInt();
            Hero.levelUps = (short) (Hero.levelUps + num);
        } else if (command.equals("3_setDemo")) {
            demoMode = engine.popBoolean();
        } else if (command.equals("3_drawEffect")) {
            // Six values are popped: length, speed, x, sequence, sprite name and then file. The
            // script must push them in the reverse order. Like 3_toCopyView, it then pauses the
            // engine.
            effectLoopCount = engine.popInt();
            effectLoops = 0;
            effectY = engine.popInt();
            effectX = engine.popInt();
            int sequence = engine.popInt();
            String sprite = engine.popString();
            String file = engine.popString();
            effectActive = true;
            effectSprite = SpriteCache.getSprite(file, sprite);
            effectSprite.setSequence(sequence);
            callback = engine;
            engine.setRunning(false);
        } else if (command.equals("3_isFull")) {
            // Pushes true when Item.fullMessage returns a message, and false when it returns null.
            if (Item.fullMessage(engine.popInt()) == null) {
                engine.pushBoolean(false);
            } else {
                engine.pushBoolean(true);
            }
        }
    }

    // Writes the scene state (player, map objects, script tiles and flags) into the save record.
    private static void writeState(RecordStream stream) {
        // The write order here is the save format. A loader must read the fields in exactly this
        // order, so any change on one side needs the same change on the other.
        try {
            stream.writeByteValue(difficulty);
            stream.writeUTF(mapName);
            stream.writeUTF(bannerText);
            stream.writeShort(mapLeft);
            stream.writeShort(mapTop);
            stream.writeShort(mapRight);
            stream.writeShort(mapBottom);
            stream.writeBoolean(boundsVisible);
            stream.writeShort(viewLeft);
            stream.writeShort(viewTop);
            stream.writeShort(viewRight);
            stream.writeShort(viewBottom);
            stream.writeShort(player.anchorX);
            stream.writeShort(player.anchorY);
            stream.writeByteValue(player.facing);
            stream.writeBoolean(player.blocked);

            // Each section has its own try, so an exception only cuts that section short and the
            // later sections are still written. The record then lacks the rest of the failed
            // section.
            try {
                stream.writeUTF(player.displayName);
                stream.writeShort(player.level);
                stream.writeInt(player.expPending);
                stream.writeInt(player.getBaseHp());
                stream.writeInt(player.exHp);
                stream.writeInt(player.hp);
                stream.writeShort(player.maxRage);
                stream.writeShort(player.rage);
                stream.writeShort(player.offsetX);
                stream.writeShort(player.attackGrowth);
                stream.writeShort(player.defenseBonus);
                stream.writeShort(player.baseDefense);
                stream.writeShort(player.hpLevel);
                stream.writeShort(player.baseAttack);
                stream.writeShort(player.defenseStat);
                stream.writeShort(player.speedY);
                stream.writeShort(player.equipBonus);
                stream.writeInt(player.expTotal);
                stream.writeInt(player.lifetime);
                stream.writeShort(Hero.levelUps);
                stream.writeShort(player.resetCount);
                stream.writeShort(Hero.growthRate);
                stream.writeShort(Hero.attackBonusPct);
                stream.writeShort(Hero.defenseBonusPct);
                stream.writeShort(Hero.hpPct);
                stream.writeBoolean(player.disabled);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                int length = GameStateStore.labels.length;
                stream.writeShort(length);

                int i;
                for (i = 0; i < length; ++i) {
                    stream.writeShort(GameStateStore.labels[i]);
                }

                int boxCount = GameStateStore.boxValues.length;
                stream.writeShort(boxCount);
                for (i = 0; i < boxCount; ++i) {
                    stream.writeByteValue(GameStateStore.boxValues[i]);
                }

                int size = missions.size();
                // The mission count is written as a byte. Each mission then writes enemyGoalCount
                // and itemGoalCount groups of four bytes, so its arrays need at least that many
                // elements.
                stream.writeByteValue(size);

                for (i = 0; i < size; ++i) {
                    ConfigData d = (ConfigData) missions.elementAt(i);
                    stream.writeByteValue(d.enemyGoalCount);
                    stream.writeByteValue(d.itemGoalCount);
                    stream.writeByteValue(d.npcId);
                    stream.writeByteValue(d.missionId);
                    stream.writeUTF(d.title);
                    stream.writeUTF(d.giver);
                    stream.writeUTF(d.description);
                    stream.writeUTF(d.place);
                    stream.writeUTF(d.script);
                    stream.writeBoolean(d.finished);
                    stream.writeByteValue(d.armEnemyId);
                    stream.writeByteValue(d.endIndex);
                    stream.writeByteValue(d.mode);

                    int j;
                    if (d.enemyGoalCount > 0) {
                        for (j = 0; j < d.enemyGoalCount; ++j) {
                            stream.writeByteValue(d.enemyIds[j]);
                            stream.writeByteValue(d.enemyCounts[j]);
                            stream.writeByteValue(d.enemyTargets[j]);
                            stream.writeUTF(d.enemyNames[j]);
                        }
                    }

                    if (d.itemGoalCount > 0) {
                        for (j = 0; j < d.itemGoalCount; ++j) {
                            stream.writeByteValue(d.itemIds[j]);
                            stream.writeByteValue(d.itemCounts[j]);
                            stream.writeByteValue(d.itemTargets[j]);
                            stream.writeUTF(d.itemNames[j]);
                        }
                    }
                }

                // A presence byte comes first, then a byte count and two shorts per entry. Only
                // columns 0 and 1 of each row are saved.
                if (positionTable == null) {
                    stream.writeByteValue(0);
                } else {
                    stream.writeByteValue(1);
                    stream.writeByteValue(positionTable.length);
                    for (i = 0; i < positionTable.length; ++i) {
                        stream.writeShort(positionTable[i][0]);
                        stream.writeShort(positionTable[i][1]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                int size = npcs.size();
                stream.writeShort(size);

                for (int i = 0; i < size; ++i) {
                    RouteNpc d = (RouteNpc) npcs.elementAt(i);
                    stream.writeShort(d.index);
                    stream.writeUTF(d.label);
                    stream.writeUTF(d.sprite.spritePath);
                    stream.writeUTF(d.sprite.pngName);
                    stream.writeByteValue(d.sprite.getAnimIndex());
                    if (d.backSprite != null) {
                        stream.writeByteValue(1);
                        stream.writeByteValue(d.backSprite.getAnimIndex());
                    } else {
                        stream.writeByteValue(0);
                    }

                    stream.writeByteValue(d.facing);
                    // A routing NPC stores its spawn point instead of its current anchor, so after
                    // a load it sits at the start of its route.
                    if (d.routing) {
                        stream.writeShort(d.spawnX);
                        stream.writeShort(d.spawnY);
                    } else {
                        stream.writeShort(d.anchorX);
                        stream.writeShort(d.anchorY);
                    }

                    stream.writeByteValue(d.idleFrame);
                    stream.writeByteValue(d.attackFrame);
                    stream.writeBoolean(d.routing);
                    int j;
                    if (d.routing) {
                        int pathCount = d.routeCounts.length;
                        stream.writeByteValue(pathCount);

                        // routeTable holds a name followed by its byte path for each route
                        for (j = 0; j < pathCount; ++j) {
                            stream.writeUTF((String) d.routeTable.elementAt(j * 2));
                            stream.writeByteValue(d.routeCounts[j]);
                            byte[] path = (byte[]) d.routeTable.elementAt(j * 2 + 1);
                            stream.writeByteValue(path.length);

                            for (int k = 0; k < path.length; ++k) {
                                stream.writeByteValue(path[k]);
                            }
                        }
                    }
                    stream.writeBoolean(d.enabled);
                    stream.writeShort(d.moveAnim);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                int size = enemies.size();
                stream.writeShort(size);

                for (int i = 0; i < size; ++i) {
                    Hero d = (Hero) enemies.elementAt(i);
                    // Paused enemies are saved as the flag alone. Their index and position are not
                    // kept.
                    stream.writeBoolean(d.paused);
                    if (!d.paused) {
                        stream.writeShort(d.index);
                        stream.writeByteValue(d.facing);
                        stream.writeShort(d.anchorX);
                        stream.writeShort(d.anchorY);
                        stream.writeByteValue(d.sprite.getAnimIndex());
                        stream.writeByteValue(d.fixedDropId);
                        stream.writeByteValue(d.charges);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                int size = boxes.size();
                stream.writeShort(size);

                for (int i = 0; i < size; ++i) {
                    Collectible d = (Collectible) boxes.elementAt(i);
                    // As with enemies, a paused collectible writes only its flag.
                    stream.writeBoolean(d.paused);
                    if (!d.paused) {
                        stream.writeShort(d.index);
                        stream.writeByteValue(d.kind);
                        stream.writeUTF(d.label);
                        stream.writeShort(d.anchorX);
                        stream.writeShort(d.anchorY);
                        stream.writeUTF(d.sprite.spritePath);
                        stream.writeUTF(d.sprite.pngName);
                        stream.writeShort(d.sprite.getAnimIndex());
                        stream.writeShort(d.moveAnim);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                stream.writeUTF(archiveTitle);
                int size = scriptTiles.size();
                // The group count is written instead of the element count. The size is assumed to
                // be a multiple of four, and any leftover elements are not saved.
                stream.writeShort(size / 4);

                for (int i = 0; i < size; i += 4) {
                    stream.writeUTF((String) scriptTiles.elementAt(i));
                    stream.writeShort(((Integer) scriptTiles.elementAt(i + 1)).intValue());
                    stream.writeShort(((Integer) scriptTiles.elementAt(i + 2)).intValue());
                    stream.writeUTF((String) scriptTiles.elementAt(i + 3));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                int size = buildingList.size();
                stream.writeShort(size);

                for (int i = 0; i < size; ++i) {
                    SpriteActor d = (SpriteActor) buildingList.elementAt(i);
                    stream.writeShort(d.anchorX);
                    stream.writeShort(d.anchorY);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            stream.writeBoolean(demoMode);
            stream.writeBoolean(showEnemies);
            stream.writeBoolean(autoFire);
            stream.writeBoolean(GameMenu.autoScroll);

            // dataBuffer and tileFlags are written in pairs for each index, so tileFlags must be
            // at least as long as dataBuffer.
            for (int i = 0; i < dataBuffer.length; ++i) {
                stream.writeByteValue(dataBuffer[i]);
                stream.writeByteValue(tileFlags[i]);
            }

            // Only column 1 of each pointStates row is saved, which is the column set by
            // 3_setWorldMapType.
            for (int i = 0; i < pointStates.length; ++i) {
                stream.writeByteValue(pointStates[i][1]);
            }

            stream.writeInt(attackTicks);
            // The dungeon view is read from GameScreen.mapScreen, not from this instance. A
            // leading byte of 0 or 1 tells the loader whether its state follows.
            if (GameScreen.mapScreen.dungeonStage == null) {
                stream.writeByteValue(0);
            } else {
                stream.writeByteValue(1);
                GameScreen.mapScreen.dungeonStage.writeState(stream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Script tiles take four consecutive elements; the fourth, the function name, is the key
    // matched here.
    private static void removeEntry(String name) {
        // Walking backwards from the last group means removing a matched group never shifts a
        // group still to be checked. Every group whose key matches is removed, not just the first.
        for (int i = scriptTiles.size() - 4; i >= 0; i -= 4) {
            if (!((String) scriptTiles.elementAt(i + 3)).equals(name)) {
                continue;
            }
            // Each removal pulls the next element down into slot i, so four removals at the same
            // index delete the whole group.
            scriptTiles.removeElementAt(i);
            scriptTiles.removeElementAt(i);
            scriptTiles.removeElementAt(i);
            scriptTiles.removeElementAt(i);
        }
    }

   private static void rebuildObjectList(boolean includeExtra) {
      // 第 0 格留给玩家，其余对象从第 1 格开始
      int cpos = 1;
      int npcCount = npcs.size();
      int boxCount = boxes.size();
      int enemyCount = enemies.size();
      int allyCount = bullets.size();
      // Without extras, enemies and allies are left out of the list.
      if (!includeExtra) {
         enemyCount = 0;
         allyCount = 0;
      }

      int objList = 0;
      int corpseCount = sceneObjects.size();
      int itemCount = droppedItems.size();
      // Length is 1 + all counts. With 2 npcs, 1 box, 3 enemies, 0 allies, 0 corpses and 1 item it
      // is 8, or 5 without extras.
      activeActors = new SpriteActor[1 + npcCount + boxCount + enemyCount + allyCount + objList + corpseCount + itemCount];
      // With no player, slot 0 stays null.
      if (player != null) {
         activeActors[0] = player;
      }

      for (int i = 0; i < npcCount; i++) {
         activeActors[cpos++] = (SpriteActor) npcs.elementAt(i);
      }

      for (int i = 0; i < boxCount; i++) {
         activeActors[cpos++] = (SpriteActor) boxes.elementAt(i);
      }

      for (int i = 0; i < enemyCount; i++) {
         activeActors[cpos++] = (SpriteActor) enemies.elementAt(i);
      }

      for (int i = 0; i < allyCount; i++) {
         activeActors[cpos++] = (SpriteActor) bullets.elementAt(i);
      }

      for (int i = 0; i < corpseCount; i++) {
         activeActors[cpos++] = (SpriteActor) sceneObjects.elementAt(i);
      }

      for (int i = 0; i < itemCount; i++) {
         activeActors[cpos++] = (SpriteActor) droppedItems.elementAt(i);
      }
   }

   // 检查对象是否在屏幕之外
   private static boolean isOffScreen(SpriteActor act) {
      // A null actor or sprite counts as off-screen.
      if (act != null && act.sprite != null) {
         short x = act.anchorX;
         short y = act.anchorY;
         int w = act.sprite.getWidth();
         int h = act.sprite.getHeight();
         short sw = GameScreen.screenWidth;
         short sh = GameScreen.screenHeight;
         // The anchor is the sprite's bottom centre. Anchor (100,200) with a 32x48 sprite gives
         // the box (84,152,32,48).
         return !GameUtil.isIntersecting(x - (w >> 1), y - h, w, h, camera.getViewX(), camera.getViewY(), sw, sh);
      } else {
         return true;
      }
   }

   // 根据朝向获取身前一点的坐标
   private static int[] getNosePosition(Hero o) {
      int[] ps = new int[2];
      // Facings 0 and 1 shift y by attackFrame, and 2 and 3 shift x by idleFrame. Any other facing
      // returns (0,0).
      switch (o.facing) {
         case 0:
            ps[0] = o.anchorX;
            ps[1] = o.anchorY - o.attackFrame;
            break;
         case 1:
            ps[0] = o.anchorX;
            ps[1] = o.anchorY + o.attackFrame;
            break;
         case 2:
            ps[0] = o.anchorX - o.idleFrame;
            ps[1] = o.anchorY;
            break;
         case 3:
            ps[0] = o.anchorX + o.idleFrame;
            ps[1] = o.anchorY;
         default:
            break;
      }

      return ps;
   }

   // 累计物品计数，某个任务的条件全部满足时触发其脚本
   private static void checkTriggers(Item obj) {
      int sz = missions.size();

      for (int i = 0; i < sz; i++) {
         ConfigData arr = (ConfigData) missions.elementAt(i);
         // Missions that have already finished are skipped, so each one fires only once.
         if (!arr.finished && arr.itemGoalCount > 0) {
            int succ = 0;
            for (int j = 0; j < arr.itemGoalCount; j++) {
               // A condition of this item counts the pickup; the mission fires once every condition,
               // of this item or another, has reached its target.
               if (arr.itemIds[j] == obj.itemId) {
                  ++arr.itemCounts[j];
               }
               if (arr.itemCounts[j] >= arr.itemTargets[j]) {
                  succ++;
               }
            }

            if (succ == arr.itemGoalCount) {
               arr.finished = true;
               playMissionScript(arr);
               // Only the first mission to fire is handled for each item.
               return;
            }
         }
      }
   }

   private void updateEnemyAi(Hero m) {
      // Layer 4 rerolls the cooldown below hitRange, and layer 5 does nothing.
      if (m.layer == 4) {
         m.hitHeight2 = (byte) GameUtil.randomBelow(m.hitRange);
      } else if (m.layer == 2) {
         if (m.sprite.getFrameIndex() == 6) {
            planAction(m, 6, 0);
         }
      } else if (m.layer != 5) {
         if (player.blocked || m.isOutOfRange(player.anchorX, player.anchorY, m.maxMoveX, m.maxMoveY)) {
            m.invincible = false;
            updateActor(m);
            return;
         }

         m.hitHeight2++;

         // 选择攻击方向
         boolean shouldAttack = false;
         int attackFacing = 0;
         // Vertical positions are compared at body centres, found by subtracting half of
         // hitHeight.
         if (Math.abs(player.anchorX - m.anchorX) < m.moveSpeedX
                 && Math.abs(player.anchorY - player.hitHeight / 2 - (m.anchorY - m.hitHeight / 2)) < m.hitHeight + 5) {
            if (m.anchorX - player.anchorX <= 0) {
               attackFacing = 3;
            } else if (m.anchorX - player.anchorX > 0) {
               attackFacing = 2;
            }

            // An attack also needs hitHeight2, the cooldown, to have reached hitRange.
            shouldAttack = m.hitHeight2 >= m.hitRange;
         } else if (Math.abs(player.anchorY - player.hitHeight / 2 - (m.anchorY - m.hitHeight / 2)) < m.moveSpeedY && Math.abs(player.anchorX - m.anchorX) < m.hitWidth + 5) {
            if (m.anchorY - player.anchorY <= 0) {
               attackFacing = 1;
            } else if (m.anchorY - player.anchorY > 0) {
               attackFacing = 0;
            }

            shouldAttack = m.hitHeight2 >= m.hitRange;
         }

         // 离玩家过近时有一定几率反向移动
         if (!m.isOutOfRange(player.anchorX, player.anchorY, 40, 40)) {
            // The guarded flag allows one 20% retreat roll per approach inside 40x40.
            if (!m.guarded && GameUtil.randomBelow(100) < 20) {
               m.hitHeight2 = 20;
               m.layer = 1;
               // XOR 1 swaps 0 and 1, and 2 and 3, so the enemy faces away. With no alignment it
               // gets facing 1.
               m.facing = (byte) (attackFacing ^ 1);
               shouldAttack = false;
               m.guarded = true;
            }
         } else {
            m.guarded = false;
         }

         if (shouldAttack) {
            m.hitHeight2 = 0;
            m.baseAtk = 0;
            m.skillDamages = new short[7];
            m.facing = (byte) attackFacing;
            m.guarded = false;
            m.layer = 2;
         }
         else {
            // baseAtk must pass 10 before the enemy walks toward the player.
            if (m.baseAtk > 10 && !m.guarded) {
               if (m.hitHeight2 >= m.hitRange) {
                  moveIdle(m, player.anchorX, player.anchorY);
               }
            }
            else {
               if (!m.guarded) {
                  m.baseAtk++;
               }
            }
         }
      }
   }

	/**
	 * Runs one named script command against the battle scene. Names are matched exactly by string
	 * equality, and a name with no branch does nothing. Each branch reads its arguments from the
	 * engine in a fixed order that runs from the last script argument back to the first. Moving,
	 * adding or dropping a read shifts every value read after it, including those of the next
	 * command.
	 */
	private void handleCommand(ScriptEngine scriptengine, String s) {
		if (s.equals("addBldg")) {
			int groundY = scriptengine.popInt();
			int extent = scriptengine.popInt();
			int y = scriptengine.popInt();
			int x = scriptengine.popInt();

			String scriptName = scriptengine.popString();
			String imagePath = scriptengine.popString();
			String spritePath = scriptengine.popString();

			int id = scriptengine.popInt();

			createBullet(scriptengine.popInt(), id, spritePath, imagePath, scriptName, x, y, extent, groundY);
		} else if (s.equals("setPlayerActionBack")) {
			player.sprite.reversed = scriptengine.popBoolean();
		} else if (s.equals("setPlayerNextAction")) {
			player.pendingAnim = (byte) scriptengine.popInt();
		} else if (s.equals("isMinusMp")) {
			minusMp = scriptengine.popBoolean();

		} else if (s.equals("setBldgTarget")) {
			boolean done = scriptengine.popBoolean();
			int speed = scriptengine.popInt();
			int targetY = scriptengine.popInt();
			int targetX = scriptengine.popInt();
			Collectible building = (Collectible) findUnitInList(scriptengine.popInt(), boxes);
			if (building != null) {
				building.kind = Collectible.KIND_MOVE;
				building.boundsX = (short) targetX;
				building.boundsY = (short) targetY;
				building.speedX = (byte) speed;
				building.speedY = (byte) speed;
				// When done is false the calling script is paused and kept in buildingScript. When
				// done is true any previously parked engine is forgotten. Neither happens if the
				// building id is not found.
				if (!done) {
					scriptengine.setRunning(false);
					buildingScript = scriptengine;
				} else {
					buildingScript = null;
				}
			}
		} else if (s.equals("getBldgX")) {
			Collectible building = (Collectible) findUnitInList(scriptengine.popInt(), boxes);
			if (building != null) {
				scriptengine.pushInt(building.anchorX);
			}
		} else if (s.equals("getBldgY")) {
			Collectible building = (Collectible) findUnitInList(scriptengine.popInt(), boxes);
			if (building != null)
				scriptengine.pushInt(building.anchorY);
		} else if (s.equals("removeEnemy")) {
			SpriteActor enemy = findUnitInList(scriptengine.popInt(), enemies);
			if (enemy != null) {
				// Enemies of type 3 hold a sprite from SpriteCache by imageHandle, which is
				// released before the enemy leaves the list.
				if (((Hero) enemy).unitType == 3) {
					SpriteCache.resetFrameTable(enemy.sprite.imageHandle);
				}
				enemies.removeElement(enemy);

				// dirty marks the draw and update lists for rebuilding after any change to
				// the npc, enemy or building vectors.
				dirty = true;
			}
		} else if (s.equals("addFireArea")) {
			int groundY = scriptengine.popInt();
			int extent = scriptengine.popInt();
			int bottom = scriptengine.popInt();
			int right = scriptengine.popInt();
			int top = scriptengine.popInt();
			int left = scriptengine.popInt();
			String imagePath = scriptengine.popString();
			String spritePath = scriptengine.popString();
			int id = scriptengine.popInt();
			// The rectangle is inclusive on both edges: left 2 and right 4 give 3 columns. If
			// right is less than left the loops never run and nothing is placed.
			int cols = right + 1 - left;
			int rows = bottom + 1 - top;
			// 逐格铺设火焰区域
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					// Tile to pixel: x is the tile's horizontal centre and y is its bottom edge.
					// For column 3, row 2 that gives x = 56 and y = 48.
					int x = (left + col) * 16 + 8;
					int y = (top + row + 1) * 16;
					// A groundY of -1 means each fire tile uses its own bottom edge as ground. Any
					// other value is shared by every tile in the area.
					int tileGroundY = groundY == -1 ? y : groundY;
					createBullet(Collectible.KIND_FIRE, id,
							spritePath, imagePath, "", x, y, extent, tileGroundY);
				}

			}

		} else if (s.equals("setRepetitionSite")) {
			int count = scriptengine.popInt();
			for (int index = 0; index < count; index++) {
				// Each site is stored as three string entries, so whoever reads repetitionSites
				// must read it in triples. Entries are appended to what is already there, never
				// cleared here.
				repetitionSites.addElement("" + scriptengine.popInt());
				repetitionSites.addElement("" + scriptengine.popInt());
				repetitionSites.addElement("" + scriptengine.popInt());
			}
		} else if (s.equals("setRepetitionId")) {
			int count = scriptengine.popInt();
			repetitionIds = new byte[count];
			// The values arrive last argument first, so the array is filled from the end to keep
			// the script's left-to-right order in repetitionIds.
			for (int index = count - 1; index >= 0; index--) {
				repetitionIds[index] = (byte) scriptengine.popInt();
			}
		} else if (s.equals("setRepetition")) {
			// Starting a repetition resets its step to 0 and loads its sprite into this instance.
			repetitionStep = 0;
			repetitionOn = true;
			repetitionName = scriptengine.popString();
			repetitionValue = (short) scriptengine.popInt();
			repetitionType = (byte) scriptengine.popInt();
			repetitionSprite = SpriteCache.getSprite("/djs.sprite", "djs");
		} else if (s.equals("getRepetitionWin")) {
			scriptengine.pushBoolean(repetitionWin);
		} else if (s.equals("longAttackRect")) {
			markerX = (short) scriptengine.popInt();
			markerY = (short) scriptengine.popInt();
			markerLayer = (short) scriptengine.popInt();
			// markerDelay 0 turns the long attack rectangle on, and -1 (its starting value)
			// turns it off.
			markerDelay = 0;
		} else if (s.equals("closeLongRect")) {
			markerDelay = -1;
		} else if (s.equals("mapToning")) {
			mapTone = (byte) scriptengine.popInt();
		} else if (s.equals("addBossBox")) {
			int y = scriptengine.popInt();
			int x = scriptengine.popInt();

			String imagePath = scriptengine.popString();
			String spritePath = scriptengine.popString();
			int id = scriptengine.popInt();
			Collectible bossBox = new Collectible(this, id);
			bossBox.anchorX = (short) x;
			bossBox.anchorY = (short) y;
			bossBox.kind = Collectible.KIND_BOSS_BOX;
			bossBox.sprite = SpriteCache.getSprite(spritePath, imagePath);
			// The box's collision size comes from entries 2 and 3 of the sprite's rect.
			short[] rect = bossBox.sprite.getBounds();
			bossBox.hitWidth = rect[2];
			bossBox.hitHeight = rect[3];
			bossBox.pendingAnim = 1;
			addActor(bossBox);
		} else if (s.equals("addBossMoney")) {
			// Each boss loot command replaces the earlier value or arrays. Ids and counts come in
			// interleaved pairs, id first, and each count is truncated to a byte.
			this.bossMoney = (short) scriptengine.popInt();
		} else if (s.equals("addBossPhysic")) {
			int count = scriptengine.popInt();
			bossPhysicIds = new short[count];
			this.bossPhysicCounts = new byte[count];

			for (int index = 0; index < count; index++) {
				bossPhysicIds[index] = (short) scriptengine.popInt();
				this.bossPhysicCounts[index] = (byte) scriptengine.popInt();
			}
		} else if (s.equals("addBossWeapon")) {
			int count = scriptengine.popInt();

			bossWeaponCounts = new byte[count];
			bossWeaponIds = new short[count];
			for (int index = 0; index < count; index++) {
				bossWeaponIds[index] = (short) scriptengine.popInt();
				bossWeaponCounts[index] = (byte) scriptengine.popInt();
			}
		} else if (s.equals("addBossRecovery")) {
			int count = scriptengine.popInt();
			bossRecoveryCounts = new byte[count];
			bossRecoveryIds = new short[count];
			for (int index = 0; index < count; index++) {
				bossRecoveryIds[index] = (short) scriptengine.popInt();
				bossRecoveryCounts[index] = (byte) scriptengine.popInt();
			}
		} else if (s.equals("setBldgAction")) {
			int nextAction = scriptengine.popInt();
			int action = scriptengine.popInt();
			Collectible building = (Collectible) findUnitInList(scriptengine.popInt(),
					boxes);
			if (building != null) {
				building.playAnim(action);
				building.pendingAnim = (byte) nextAction;
			}
		} else if (s.equals("setNpcNextAction")) {
			int action = scriptengine.popInt();
			RouteNpc npc;
			npc = (RouteNpc) findUnitInList(scriptengine.popInt(), npcs);
			if (npc != null) {
				npc.pendingAction = (byte) action;
			}
		} else if (s.equals("setMissionEnemy")) {
			int mission = scriptengine.popInt();
			int enemyId = scriptengine.popInt();
			// Enemy ids may repeat, so every enemy with a matching index is updated.
			for (int index = enemies.size() - 1; index >= 0; index--) {
				Hero enemy = (Hero) enemies
						.elementAt(index);
				if (enemy.index == enemyId) {
					enemy.setFixedDrop(mission);
				}
			}

		} else if (s.equals("setRevivalEnemy")) {
			int revival = scriptengine.popInt();
			int enemyId = scriptengine.popInt();
			for (int index = enemies.size() - 1; index >= 0; index--) {
				Hero enemy = (Hero) enemies
						.elementAt(index);
				if (enemy.index == enemyId) {
					enemy.charges = (byte) revival;
				}
			}

		} else if (s.equals("removeBldg")) {
			int id = scriptengine.popInt();
			// The loop walks backwards so that removing an element does not skip the next one.
			// Every building with this id is removed, not only the first.
			for (int index = boxes.size() - 1; index >= 0; index--) {
				Collectible building = (Collectible) boxes
						.elementAt(index);
				if (building.index == id) {
					boxes.removeElement(building);
					dirty = true;
				}
			}

		} else if (s.equals("addNpcEffect")) {
			int effect = scriptengine.popInt();

			int id = scriptengine.popInt();
			RouteNpc target;
			// Id 0 targets the player. Any other id is looked up among the npcs.
			if (id == 0) {
				target = player;
			} else {
				target = (RouteNpc) findUnitInList(id, npcs);
			}
			if (target != null) {
				showDamageEffect(12, target, effect);
			}
		} else if (s.equals("setNpcCue")) {
			boolean tf = scriptengine.popBoolean();
			int state = scriptengine.popInt();
			RouteNpc npc = (RouteNpc) findUnitInList(scriptengine.popInt(), npcs);
			if (npc != null) {
				// When tf is true the cue icon is cleared. Otherwise the icon is loaded, and it
				// only replaces an existing cue when none is set or the load gave null. The action
				// is applied in either case.
				if (tf) {
					npc.backSprite = null;
				} else {
					Sprite icon = SpriteCache.getSprite(
							"/tanhao.sprite", "/tanhao.png");
					if (npc.backSprite == null || icon == null) {
						npc.backSprite = icon;
					}
					npc.playAnim(state);
				}
			}
		} else if (s.equals("toMapCue")) {
			addMessage(scriptengine.popString(), -1, -1, -1, -1);
		} else if (s.equals("toPropMenu")) {
			GameScreen.openNoteList();
			GameMenu.mode = 2;
		} else if (s.equals("toGameMenu")) {
			GameScreen.openNoteList();
		} else if (s.equals("removeMenu")) {
			GameScreen.removeScreen(GameScreen.gameMenu);
			GameScreen.endPause();
		} else if (s.equals("isTeach")) {
			GameScreen.interactionLocked = scriptengine.popBoolean();
		} else if (s.equals("setWorldMapKey")) { // 模拟地图按键
			int index = scriptengine.popInt();
			// scriptedKey is raised only around the synthetic key press so the key handler can
			// tell it apart from a real one. It must be lowered again before returning. keyState
			// is then cleared so the menu does not treat the key as still held.
			GameScreen.keysEnabled = true;
			GameScreen.getInstance().onKeyPressed(Flags.values[index]);
			GameScreen.keysEnabled = false;
			this.updateMenu();
		} else if (s.equals("setMenuKey")) { // 模拟菜单按键
			int index = scriptengine.popInt();
			GameScreen.keysEnabled = true;
			GameScreen.getInstance().onKeyPressed(Flags.values[index]);
			GameScreen.keysEnabled = false;
			GameScreen.gameMenu.update();
		} else if (s.equals("setUserIsKepress")) {
			GameScreen.keysEnabled = scriptengine.popBoolean();
		} else if (s.equals("setTeachKey")) { // 教学模式显示按键
			if (teachKeys == null) {
				teachKeys = new Vector<>();
			}
			// The current control state is saved before control is forced on, so it can be
			// restored after the teaching step. The camera is also pinned to the player with no
			// script waiting on it.
			lastControllable = controllable;
			controllable = true;
			phase = 1;
			cameraTarget = player;
			cameraMode = 2;
			cameraScript = null;
			teachTalk = scriptengine.popBoolean();
			int kc = scriptengine.popInt();
			// All kc strings are read so that the arguments are fully consumed, even though only
			// entries equal to "5" add a key.
			for (int i = 0; i < kc; i++) {
				if (scriptengine.popString().equals("5")) {
					teachKeys.addElement(new Integer(131136));
				}
			}
			// The script stays paused while the teaching key is shown and is kept in teachScript.
			teachScript = scriptengine;
			scriptengine.setRunning(false);
		} else if (s.equals("setBlackScreen")) {
			letterboxStep = (byte) scriptengine.popInt();
			letterboxLimit = (short) scriptengine.popInt();
			// 按屏幕高度缩放速度
			letterboxLimit = (short) (GameScreen.screenHeight * letterboxLimit / 320);
			// A fading black screen always starts from level 0. Without fading, the current level
			// is kept.
			letterboxClosing = scriptengine.popBoolean();
			if (letterboxClosing) {
				letterboxHeight = 0;
			}
			busy = false;
			letterbox = scriptengine.popBoolean();
			// The engine is parked in callback and paused, so the script does not continue
			// until something sets it running again. Input is reset so a key held during the fade
			// is not carried over.
			callback = scriptengine;
			Flags.flags = 0;
			scriptengine.setRunning(false);
		} else if (s.equals("playFlash")) {
			flashing = true;
			// flashEnd is an absolute frame number, the current frameCount plus the duration.
			flashEnd = frameCount + scriptengine.popInt();
			String col = scriptengine.popString(); // 颜色
			// The colour string is parsed as hexadecimal. A string that is not hex throws
			// NumberFormatException out of this handler.
			flashColor = Integer.parseInt(col, 16); // 十六进制
		} else if (s.equals("playSkill")) {
		} else if (s.equals("enemyPlaySkill")) {
			// The skill id is read only to consume the argument. The command itself only logs an
			// unknown id.
			scriptengine.popInt(); // skillid
			int enemyId = scriptengine.popInt();

			if (findUnitInList(enemyId, enemies) == null) {
				GameScreen
						.appendText("enemyVector id null:" + enemyId);
			}
		} else if (s.equals("setEnemyAi")) {
			int ai = scriptengine.popInt();
			for (int i = enemies.size() - 1; i >= 0; i--) {
				Hero enemy = (Hero) enemies
						.elementAt(i);
				enemy.ai = (byte) ai;
			}
		} else if (s.equals("npcPlaySkill")) {
			scriptengine.popInt(); // skillid
			int npcIndex = scriptengine.popInt();

			if (findUnitInList(npcIndex, npcs) == null) {
				GameScreen.appendText("normalNpcVector id null:"
						+ npcIndex);
			}
		} else if (s.equals("drawPlaerState")) {
			hudVisible = scriptengine.popBoolean();
		} else if (s.equals("addBox")) {
			int row = scriptengine.popInt();
			int col = scriptengine.popInt();
			String scriptName = scriptengine.popString();
			int kind = scriptengine.popInt();
			int id = scriptengine.popInt();

			// Box state 2 means the box is not placed at all. States 0 and 1 select the first
			// action. Any other state creates the box but never adds it.
			int state = GameStateStore.getBoxValue(id);
			if (state != 2) {
				Collectible box = new Collectible(this, id);
				// row is advanced first so that anchorY becomes the bottom edge of the tile, matching
				// the other placement commands.
				row++;
				box.anchorX = (short) (col * 16 + 8);
				box.anchorY = (short) (row * 16);
				box.kind = (byte) kind;
				// kind indexes Collectible.spritePaths and imagePaths, so it must be within those
				// arrays.
				box.sprite = SpriteCache.getSprite(
						Collectible.spritePaths[kind],
						Collectible.imagePaths[kind]);
				box.label = scriptName;
				box.hitWidth = 20;
				box.hitHeight = 10;

				if (state == 0) {
					box.playAnim(0);
					addActor(box);
				} else if (state == 1) {
					box.playAnim(1);
					addActor(box);
				}
			}
		} else if (s.equals("openBox")) {
			int state = scriptengine.popInt();
			int id = scriptengine.popInt();

			// The box state is stored even when no box with this id is in the boxes list.
			GameStateStore.setBoxValue(id, state);
			Collectible box = (Collectible) findUnitInList(id,
					boxes);
			if (box != null) {
				if (state == 1) {
					box.playAnim(1);
				} else if (state == 2) {
					boxes.removeElement(box);
					dirty = true;
				}
			} else
				GameScreen.appendText("openBox :" + id + "没有找到");
		} else if (s.equals("setMapView")) {
			int row = scriptengine.popInt();
			focusTileX = (short) scriptengine.popInt();
			focusTileY = (short) row;
			// The camera moves towards the tile while the script stays paused in cameraScript.
			// setToView below jumps at once and does not pause.
			cameraMode = 1;
			cameraScript = scriptengine;
			scriptengine.setRunning(false);
		} else if (s.equals("setToView")) {
			int row = scriptengine.popInt();
			focusTileX = (short) scriptengine.popInt();
			focusTileY = (short) row;
			// The view's left and top put the target tile's centre in the middle of the screen.
			// They are clamped to zero first and then to the map size minus the screen size.
			// Because the min comes last, a map narrower than the screen gives a negative left.
			// Example: column 2 on a 240-wide screen gives 40 - 120 = -80, which is clamped to 0.
			int left = focusTileX * 16 + 8 - GameScreen.screenWidth / 2;
			int top = focusTileY * 16 + 8 - GameScreen.screenHeight / 2;
			left = Math.max(left, 0);
			top = Math.max(top, 0);
			left = Math.min(left, camera.getColumnCount() * 16
					- GameScreen.screenWidth);
			top = Math.min(top, camera.getRowCount() * 16
					- GameScreen.screenHeight);
			camera.setViewPosition(left, top);
			cameraMode = 1;
			cameraScript = null;
		} else if (s.equals("addNpc")) {
			int dir = scriptengine.popInt();
			int row = scriptengine.popInt();
			int col = scriptengine.popInt();
			String name = scriptengine.popString();
			String imagePath = scriptengine.popString();
			String spritePath = scriptengine.popString();
			int id = scriptengine.popInt();

			RouteNpc npc = new RouteNpc(this);
			npc.index = (short) id;
			// The spawn point is also stored as the npc's home: x is the tile centre and y is the
			// tile's bottom edge.
			npc.spawnX = (short) (col * 16 + 8);
			npc.spawnY = (short) ((row + 1) * 16);
			npc.anchorX = npc.spawnX;
			npc.anchorY = npc.spawnY;
			npc.label = name;
			npc.sprite = SpriteCache.getSpriteCached(spritePath, imagePath, GameUtil.paused);
			npc.facing = (byte) dir;
			npc.hitWidth = 20;
			npc.hitHeight = 10;
			npc.resetAction(true);
			addTrigger(npc);
		} else if (s.equals("addEnemy")) { // 怪物
			boolean flag = scriptengine.popBoolean();
			int first = scriptengine.popInt();
			int second = scriptengine.popInt();
			int third = scriptengine.popInt();
			int fourth = scriptengine.popInt();
			// The reads run last argument first, so spawnUnit receives them in script order.
			spawnUnit(scriptengine.popInt(), fourth, third, second, first, flag);
		} else if (s.equals("getBoxId")) {
			scriptengine.pushInt(boxId);
		} else if (s.equals("getNpcId")) {
			scriptengine.pushInt(npcId);
		} else if (s.equals("setViewToEnemy")) { // 怪物视图
			boolean wait = scriptengine.popBoolean();
			int targetId = scriptengine.popInt(); // 对象ID
			SpriteActor target = findUnitInList(targetId, enemies);
			if (target == null) {
				GameScreen.appendText("setViewToNpc id 错误：" + targetId);
			} else {
				cameraTarget = target;
				cameraMode = 2;
				// When wait is true the script pauses in cameraScript until the camera reaches the
				// target. Otherwise any parked camera script is dropped.
				if (wait) {
					cameraScript = scriptengine;
					scriptengine.setRunning(false);
				} else {
					cameraScript = null;
				}
			}
		} else if (s.equals("setViewToNpc")) { // NPC视图
			boolean wait = scriptengine.popBoolean();
			int targetId = scriptengine.popInt(); // 对象ID
			SpriteActor target = findUnitInList(targetId, npcs);
			if (target == null) {
				GameScreen.appendText("setViewToNpc id 错误：" + targetId);
			} else {
				cameraTarget = target;
				cameraMode = 2;
				if (wait) {
					cameraScript = scriptengine;
					scriptengine.setRunning(false);
				} else {
					cameraScript = null;
				}
			}
		} else if (s.equals("setViewToPlayer")) {
			Hero hero = player;
			boolean wait = scriptengine.popBoolean();
			cameraTarget = hero;
			cameraMode = 2;
			if (wait) {
				cameraScript = scriptengine;
				scriptengine.setRunning(false);
			} else {
				cameraScript = null;
			}
		} else if (s.equals("setViewToGrid")) {
			int row = scriptengine.popInt();
			focusTileX = (short) scriptengine.popInt();
			focusTileY = (short) row;
			cameraMode = 1;
			cameraScript = scriptengine;
			scriptengine.setRunning(false);
		} else if (s.equals("setCameraSpeed")) { // 相机速度
			cameraSpeed = (byte) scriptengine.popInt();
		} else if (s.equals("setNpcAction")) {
			int id = scriptengine.popInt();
			RouteNpc npc;
			npc = (RouteNpc) findUnitInList(id, npcs);
			if (npc == null) {
				GameScreen.appendText("setNpcAction wrong:"
						+ id);
			} else {
				npc.onEvent(scriptengine, "setAction");
				npc.layer = 0;
			}
		} else if (s.equals("setNpcCartoon")) {
			// Reads run follow action last, so the script lists id, cartoon action, then follow
			// action. layer starts at 10 here, while setNpcAction resets it to 0.
			int followAction = scriptengine.popInt();
			int cartoonAction = scriptengine.popInt();
			int id = scriptengine.popInt();
			RouteNpc npc;
			npc = (RouteNpc) findUnitInList(id, npcs);
			if (npc == null) {
				GameScreen.appendText("setNpcCartoon wrong:"
						+ id);
			} else {
				npc.idleAction = (byte) cartoonAction;
				npc.idleWaiting = false;
				npc.pendingAction = (byte) followAction;
				npc.playAnim(npc.idleAction);
				npc.layer = 10;
			}
		} else if (s.equals("setEnemyCartoon")) {
			int followAction = scriptengine.popInt();
			int cartoonAction = scriptengine.popInt();
			int id = scriptengine.popInt();
			RouteNpc enemy;
			enemy = findActorById(id);
			if (enemy == null) {
				GameScreen.appendText("setEnemyCartoon wrong:"
						+ id);
			} else {
				enemy.idleAction = (byte) cartoonAction;
				enemy.idleWaiting = false;
				enemy.pendingAction = (byte) followAction;
				enemy.playAnim(enemy.idleAction);
				enemy.layer = 10;
			}
		} else if (s.equals("setEnemyDir")) {
			int dir = scriptengine.popInt();
			int id = scriptengine.popInt();
			Hero enemy;
			enemy = findActorById(id);
			if (enemy == null) {
				GameScreen.appendText("setNpcDir wrong:"
						+ id);
			} else {
				enemy.facing = (byte) dir;
				enemy.resetAction(true);
			}
		} else if (s.equals("setNpcFlash")) {
			int id = scriptengine.popInt();
			RouteNpc npc;
			npc = (RouteNpc) findUnitInList(id, npcs);
			if (npc == null) {
				GameScreen.appendText("setNpcAction wrong:"
						+ id);
			} else {
				// These reads happen only when the npc is found. For an unknown id the remaining
				// flash arguments are left unread.
				npc.skipFrames = scriptengine.popBoolean();
				npc.maxSkip = (byte) scriptengine.popInt();
				npc.frameSkipCount = 0;
				npc.keepSkipping = scriptengine.popBoolean();
			}
		} else if (s.equals("linkPlayer_npc")) {
			int dir = scriptengine.popInt();
			RouteNpc npc;
			npc = (RouteNpc) findUnitInList(scriptengine.popInt(), npcs);
			if (npc != null) {
				npc.carryPlayer = true;
				player.facing = (byte) dir;
				player.resetAction(true);
			}
		} else if (s.equals("setNpcRoute")) {
			int id = scriptengine.popInt();
			RouteNpc npc;
			npc = (RouteNpc) findUnitInList(id, npcs);
			if (npc == null) {
				GameScreen.appendText("setNpcRoute wrong:"
						+ id);
			} else {
				npc.onEvent(scriptengine, "setRoute");
			}
		} else if (s.equals("addNpcSaunter")) { // 人物行走路线
			int length = scriptengine.popInt(); // 路径长度
			// The step count comes first and is followed by exactly that many step values, then
			// speed, name and id.
			byte[] steps = new byte[length];
			for (int index = 0; index < length; index++) {
				steps[index] = (byte) scriptengine.popInt();
			}
			int speed = scriptengine.popInt();
			String name = scriptengine.popString(); // 名称
			int id = scriptengine.popInt();
			RouteNpc npc;
			npc = (RouteNpc) findUnitInList(id, npcs);
			if (npc == null) {
				GameScreen.appendText("setNpcSaunter wrong:"
						+ id);
			} else {
				npc.addRoute(name, speed, steps);
			}
		} else if (s.equals("setEnemyAction")) {
			int id = scriptengine.popInt();
			Hero enemy = (Hero) findUnitInList(id, enemies);
			if (enemy == null) {
				GameScreen.appendText("setEnemyAction wrong:"
						+ id);
			} else {
				enemy.onEvent(scriptengine, "setAction");
				enemy.layer = 0;
			}
		} else if (s.equals("setEnemyRoute")) {
			int id;
			id = scriptengine.popInt();
			Hero enemy;
			enemy = findActorById(id);
			if (enemy == null) {
				GameScreen.appendText("setEnemyRoute wrong:"
						+ id);
			} else {
				enemy.onEvent(scriptengine, "setRoute");
			}
		} else if (s.equals("setEnemySpeed")) {
			int id;
			id = scriptengine.popInt();
			Hero enemy;
			enemy = findActorById(id);
			if (enemy == null) {
				GameScreen.appendText("setNpcSpeed id wrong:"
						+ id);
			} else {
				enemy.onEvent(scriptengine, "setSpeed");
			}
		} else if (s.equals("addEnemyEffect")) {
			int effect = scriptengine.popInt();
			Hero enemy;
			enemy = findActorById(scriptengine.popInt());
			if (enemy != null) {
				showDamageEffect(12, enemy, effect);
			}
		} else if (s.equals("setEnemyFlash")) {
			Hero enemy;
			enemy = findActorById(scriptengine.popInt());
			if (enemy != null) {
				enemy.skipFrames = scriptengine.popBoolean();
				enemy.maxSkip = (byte) scriptengine.popInt();
				enemy.frameSkipCount = 0;
				enemy.keepSkipping = scriptengine.popBoolean();
			}
		} else if (s.equals("setControl")) { // 操控
			boolean flag = scriptengine.popBoolean();
			System.out.println("is =" + flag);
			// Losing control also resets the player's action with false. Regaining control returns
			// the camera to the player and ends phase 0.
			if (!flag) {
				controllable = false;
				player.resetAction(false);
			} else {
				controllable = true;
				phase = 1;
				cameraTarget = player;
				cameraMode = 2;
				cameraScript = null;
			}
		} else if (s.equals("loadMap")) { // 加载地图
			mapName = scriptengine.popString(); // 名称
			// state 0 starts a map load, while clearMemory uses 2. All widgets are removed and
			// only this scene is added back, and an open menu is closed first.
			zOrder = 0;
			state = 0;
			entryMode = 1;
			loading = true;
			if (GameScreen.hasScreen(GameScreen.gameMenu))
				GameScreen.endPause();
			GameScreen.resetStack();
			GameScreen.bringToFront(this);
			// The loading script is paused and kept in callback until loading finishes.
			callback = scriptengine;
			if (scriptengine != null) {
				callback.setRunning(false);
			}
		} else if (s.equals("setPlayerTo")) { // 设置玩家位置到某个砖块
			boolean keepView = scriptengine.popBoolean();
			int row = scriptengine.popInt(); // 纵坐标
			int col = scriptengine.popInt(); // 横坐标
			SpriteActor hero = player;
			hero.anchorX = (short) (col * 16 + 8);
			hero.anchorY = (short) ((row + 1) * 16);
			// keepView true leaves the camera where it is. Otherwise the view follows the moved
			// player.
			if (!keepView) {
				scrollView();
			}
		} else if (s.equals("setPlayerSite")) {
			int y = scriptengine.popInt();
			int x = scriptengine.popInt();
			SpriteActor hero = player;
			hero.anchorX = (short) x;
			hero.anchorY = (short) y;
			scrollView();
		} else if (s.equals("setNpcSite")) {
			int row = scriptengine.popInt();
			int col = scriptengine.popInt();
			SpriteActor npc;
			npc = (RouteNpc) findUnitInList(scriptengine.popInt(), npcs);
			if (npc != null) {
				row++;
				npc.anchorX = (short) (col * 16 + 8);
				npc.anchorY = (short) (row * 16);
			}
		} else if (s.equals("setEnemySite")) { // 设置敌人位置
			int row = scriptengine.popInt(); // 纵坐标
			int col = scriptengine.popInt(); // 横坐标
			int id = scriptengine.popInt(); // 对象ID
			Hero enemy;
			enemy = null;
			for (int index = enemies.size() - 1; index >= 0; index--) {
				enemy = (Hero) enemies.elementAt(index);
				if (enemy.index == id) {
					break;
				}
			}
			if (enemy == null) {
				GameScreen.appendText("setEnemyCartoon wrong:" + id);
				return;
			}
			row++;
			enemy.anchorX = (short) (col * 16 + 8);
			enemy.anchorY = (short) (row * 16);
		} else if (s.equals("setNpcAlive")) {
			boolean alive = scriptengine.popBoolean();
			RouteNpc npc = (RouteNpc) findUnitInList(scriptengine.popInt(), npcs);
			if (npc != null) {
				npc.enabled = alive;
			}
		} else if (s.equals("getPlayerMapX")) {
			// This is anchorX divided by 16, the column index. The Y variant divides a bottom-edge
			// anchorY, so a unit placed on row 2 (anchorY 48) reports 3.
			scriptengine.pushInt(player.anchorX / 16);
		} else if (s.equals("getPlayerMapY")) {
			scriptengine.pushInt(player.anchorY / 16);
		} else if (s.equals("getPlayerX")) {
			scriptengine.pushInt(player.anchorX);
		} else if (s.equals("getPlayerY")) {
			scriptengine.pushInt(player.anchorY);
		} else if (s.equals("setPlayerAction")) { // 设置玩家动作
			int action = scriptengine.popInt(); // 动作ID
			player.playAnim(action);
			player.layer = 0;
		} else if (s.equals("setPlayerAlive")) { // 设置玩家存活
			player.enabled = scriptengine.popBoolean();
		} else if (s.equals("setPlayerRoute")) {
			// Control is saved and then taken away while the player follows a scripted route.
			lastControllable = controllable;
			controllable = false;
			player.onEvent(scriptengine, "setRoute");
		} else if (s.equals("setNpcLook")) {
			int look = scriptengine.popInt();
			setSpriteForHero(scriptengine.popInt(), look);
		} else if (s.equals("closeNpcLook")) {
			int id = scriptengine.popInt();
			RouteNpc npc;
			npc = (RouteNpc) findUnitInList(id, npcs);
			if (npc == null) {
				GameScreen.appendText("closeNpcLook id wrong:"
						+ id);
			} else {
				npc.effectSprite = null;
				if (npc.effectSprite != null)
					npc.effectSprite.setFrame(npc.effectSprite.getFrameIndex() - 1);
			}
		} else if (s.equals("setEnemyLook")) {
			int look = scriptengine.popInt();
			setActorSprite(scriptengine.popInt(), look);
		} else if (s.equals("closeEnemyLook")) {
			int id = scriptengine.popInt();
			Hero enemy;
			enemy = null;
			for (int index = enemies.size() - 1; index >= 0; index--) {
				enemy = (Hero) enemies
						.elementAt(index);
				if (enemy.index == id) {
					break;
				}
			}
			if (enemy == null) {
				return;
			}
			enemy.effectSprite = null;
			if (enemy.effectSprite != null)
				enemy.effectSprite.setFrame(enemy.effectSprite.getFrameIndex() - 1);
		} else if (s.equals("isHaveEnemy")) {
			int id = scriptengine.popInt();

			boolean found = false;
			for (int index = enemies.size() - 1; index >= 0; index--) {
				Hero enemy = (Hero) enemies
						.elementAt(index);
				if (enemy.index == id) {
					found = true;
					break;
				}
			}

			scriptengine.pushBoolean(found);
		} else if (s.equals("setPlayerLook")) {
			setSpriteForHero(0, scriptengine.popInt());
		} else if (s.equals("closePlayerLook")) {
			if (player != null) {
				RouteNpc hero = player;
				hero.effectSprite = null;
				if (hero.effectSprite != null)
					hero.effectSprite.setFrame(hero.effectSprite.getFrameIndex() - 1);
			}
		} else if (s.equals("addScriptTile")) {
			int row = scriptengine.popInt();
			int col = scriptengine.popInt();
			addObject(scriptengine.popString(), col, row, "main");
		} else if (s.equals("addMoreScript")) {
			int bottom = scriptengine.popInt();
			int right = scriptengine.popInt();
			int top = scriptengine.popInt();
			int left = scriptengine.popInt();
			String scriptName = scriptengine.popString();
			// Inclusive rectangle, as in addFireArea. Every covered tile gets the same script
			// under the "main" group.
			int cols = right + 1 - left;
			int rows = bottom + 1 - top;
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					addObject(scriptName, left + col, top + row, "main");
				}
			}
		} else if (s.equals("delectScriptTile")) {
			removeObjectEntry(scriptengine.popString());

		} else if (s.equals("addTouchScript")) {
			int bottom = scriptengine.popInt();
			int right = scriptengine.popInt();
			int top = scriptengine.popInt();
			int left = scriptengine.popInt();
			String scriptName = scriptengine.popString();
			int cols = right + 1 - left;
			int rows = bottom + 1 - top;
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					// touchName, set earlier by setTouchName, becomes the object name and the
					// script name becomes its group. setTouchName must therefore run before this
					// command.
					addObject(touchName, left + col, top + row, scriptName);
				}
			}
		} else if (s.equals("delectTouchScript")) {
			removeEntry(scriptengine.popString());

		} else if (s.equals("setTouchName")) {
			touchName = scriptengine.popString();

		} else if (s.equals("hideEnemy")) {
			// Both toggles only flip the flag and mark the lists for rebuilding. The enemies stay
			// in their vector.
			showEnemies = false;
			dirty = true;

		} else if (s.equals("showEnemy")) {
			showEnemies = true;
			dirty = true;

		} else if (s.equals("setLoadEnemy")) {
			canSpawn = scriptengine.popBoolean();
		} else if (s.equals("moveNpcTo")) {
			int id = scriptengine.popInt();
			RouteNpc npc;
			npc = (RouteNpc) findUnitInList(id, npcs);
			if (npc == null) {
				GameScreen.appendText("moveNpcTo id wrong:"
						+ id);
			} else {
				npc.onEvent(scriptengine, "moveTo");
			}
		} else if (s.equals("movePlayerTo")) {
			player.onEvent(scriptengine, "moveTo");
		} else if (s.equals("setNpcSpeed")) {
			int id = scriptengine.popInt();
			RouteNpc npc;
			npc = (RouteNpc) findUnitInList(id, npcs);
			if (npc == null) {
				GameScreen.appendText("setNpcSpeed id wrong:"
						+ id);
			} else {
				npc.onEvent(scriptengine, "setSpeed");
			}
		} else if (s.equals("setPlayerSpeed")) {
			int speedY = scriptengine.popInt();
			int speedX = scriptengine.popInt();
			RouteNpc hero;
			hero = player;
			// The walk step per tick, read by RouteNpc.update as for an NPC's setSpeed.
			hero.idleFrame = (byte) speedX;
			hero.attackFrame = (byte) speedY;
		} else if (s.equals("clearMemory")) {
			GameUtil.releaseScript(scriptengine);
			// state 2 marks a reload after clearing. The tile map is released before its
			// reference is dropped, and the actor array and camera target are cleared so nothing
			// points into the old map.
			zOrder = 0;
			state = 2;
			entryMode = 1;
			phase = 0;

			if (camera != null) {
				camera.release();
				camera = null;
			}
			activeActors = null;
			resetGame();
			cameraTarget = null;
		} else if (s.equals("saveRMS")) {
			// The save goes to the current saveSlot. isHaveRMS and loadRMS take the record number
			// from the script.
			saveRecord(saveSlot);
		} else if (s.equals("loadRMS")) {
			int record = scriptengine.popInt();
			// Memory is freed before the record is loaded.
			GameUtil.releaseScript(scriptengine);
			loadRecord(record);
		} else if (s.equals("isHaveRMS")) {
			int record = scriptengine.popInt();
			scriptengine.pushBoolean(new RecordStream().open("dxc_record" + record,
					1));
		} else if (s.equals("removeNpc")) {
			SpriteActor npc = findUnitInList(scriptengine.popInt(), npcs);

			if (npc != null) {
				npcs.removeElement(npc);
				dirty = true;
			}
		} else if (s.equals("showMapName")) {
			bannerText = scriptengine.popString();
			bannerWidth = 0;
			bannerHeight = 0;
			bannerTicks = 0;
			bannerShowing = true;
		} else if (s.equals("getNowEnemyHp")) { // 获取当前敌人血量
			short enemyId = (short) scriptengine.popInt(); // 敌人ID
			Hero enemy = (Hero) findUnitInList(
					enemyId, enemies);

			if (enemy == null) {
				GameScreen.appendText("enemyVector id null:"
						+ (int) enemyId);
			} else {
				// The HP is pushed as an integer percentage: 37 of 120 gives 30.
				scriptengine.pushInt(enemy.hp * 100 / enemy.getTotalHp());
			}
		} else if (s.equals("getNowEnemyNum")) {
			scriptengine.pushInt(enemies.size());
		} else if (s.equals("judgeEnemyHp")) {
			String scriptName = scriptengine.popString();
			bossHpTrigger = (short) scriptengine.popInt();

			bossTarget = (Hero) findUnitInList(
					(short) scriptengine.popInt(), enemies);
			if (bossTarget != null) {
				// The threshold is stored in HP units: 30 percent of 500 total HP gives 150. The
				// judge script is loaded only when the enemy exists.
				bossTarget.hpThreshold = (short) (bossTarget
						.getTotalHp() * bossHpTrigger / 100);
				triggerScript = SpriteCache.loadScript(scriptName, this);
			}
		} else if (s.equals("judgeEnemyNum")) {
			String scriptName = scriptengine.popString();
			enemyCountTrigger = (short) scriptengine.popInt(); // 数量
			triggerScript = SpriteCache.loadScript(scriptName, this);
		} else if (s.equals("judgePlayerHp")) {

			String scriptName = scriptengine.popString();
			playerHpTrigger = (short) scriptengine.popInt();
			triggerScript = SpriteCache.loadScript(scriptName, this);
		} else if (s.equals("judgeProp")) { // 判断物品
			String scriptName = scriptengine.popString();
			propId = scriptengine.popInt();
			propScript = SpriteCache.loadScript(scriptName, this);
			judgingProp = true;
		} else if (s.equals("addExp")) {
			player.addExp(scriptengine.popInt());
		} else if (s.equals("addExpStr")) {
			String exp = scriptengine.popString();
			player.addExp(Integer.parseInt(exp));
		} else if (s.equals("upgrade")) {
			int levels = scriptengine.popInt();
			// levelUp is called once per level, and leveledUp is set even when levels is 0.
			for (int index = 0; index < levels; index++) {
				player.levelUp();
			}
			player.pendingLevelUp = true;
		} else if (s.equals("revertHp")) {
			int percent = scriptengine.popInt();
			// The heal is a percentage of total HP, truncated: 50 percent of 300 gives 150.
			// revertMp does the same with maxMp.
			player.healHp(percent * player.getTotalHp() / 100);
		} else if (s.equals("revertMp")) {
			int percent = scriptengine.popInt();
			player.addRage(percent * player.maxRage / 100);
		} else if (s.equals("relivePlayer")) {
			player.resetState();
		} else if (s.equals("getCurPlayerHp")) {
			scriptengine.pushInt(player.hp);
		} else if (s.equals("hpIsFull")) {
			scriptengine.pushBoolean(player.hp == player.getTotalHp());
		} else if (s.equals("mpIsFull")) {
			scriptengine.pushBoolean(player.rage == player.maxRage);
		} else if (s.equals("minusEnemyHp")) {
			int percent = scriptengine.popInt();
			// 100 percent removes every enemy and rebuilds the lists at once. Smaller values
			// damage only enemies for which overlaps returns false.
			if (percent == 100) {
				enemies.removeAllElements();
				rebuildObjectList(showEnemies);
			} else {
				int counter = enemies.size();
				for (int index = 0; index < counter; index++) {
					Hero enemy = (Hero) enemies
							.elementAt(index);
					if (enemy != null
							&& !isOffScreen(enemy)) {
						// The damage is a negative heal: 25 percent of 200 total HP gives -50.
						enemy.healHp(-enemy.getTotalHp() * percent / 100);
					}
				}

			}
		} else if (s.equals("setInvincibility")) {
			player.cooldown = (short) scriptengine.popInt(); // 无敌时间
		} else if (s.equals("addAttribute")) {
			// One amount is added to four stats: defense, attack, max-HP level and base defense.
			int amount = scriptengine.popInt();
			player.addDefense(amount);
			player.addAttack(amount);
			player.addMaxHpLevel(amount);
			player.addBaseDefense(amount);
		} else if (s.equals("addForce")) {
			int amount = scriptengine.popInt();
			player.addAttack(amount);
		} else if (s.equals("addPhysical")) {
			int amount = scriptengine.popInt();
			player.addMaxHpLevel(amount);
		} else if (s.equals("tremorScreen")) { // 震动屏幕
			// Reads run time, then range, then mode, so the script lists mode first.
			int time = scriptengine.popInt();
			int range = scriptengine.popInt();
			int mode = scriptengine.popInt();
			System.out.println("////////////////////");
			shakeMode = (byte) mode;
			shakeAmplitude = (byte) range;
			shakeTime = time;
		} else if (s.equals("addEnemyHp")) {
			int percent = scriptengine.popInt();

			int id = scriptengine.popInt();

			Hero enemy;
			enemy = (Hero) findUnitInList(id, enemies);

			if (enemy == null) {
				GameScreen.appendText("enemyVector id null:"
						+ id);
			} else {
				enemy.healHp(percent * enemy.getTotalHp() / 100);
			}
		} else if (s.equals("isEnemyRun")) {
			enemyRun = scriptengine.popBoolean();
		} else if (s.equals("setNpcDir")) {
			int dir = scriptengine.popInt();
			int id = scriptengine.popInt();

			RouteNpc npc;
			npc = (RouteNpc) findUnitInList(id, npcs);

			if (npc == null) {
				GameScreen.appendText("setNpcDir wrong:"
						+ id);
			} else {
				npc.facing = (byte) dir;
				npc.resetAction(true);
			}
		} else if (s.equals("setPlayerDir")) {
			player.facing = (byte) scriptengine.popInt();
			player.resetAction(true);
		} else if (s.equals("setPlayerInv")) { // 玩家无敌
			player.invincible = scriptengine.popBoolean();
		} else if (s.equals("setEnemyInv")) {
			int id = scriptengine.popInt();
			Hero enemy = (Hero) findUnitInList(id, enemies);
			if (enemy == null) {
				GameScreen.appendText("enemyVector id null:"
						+ id);
			} else {
				System.out.println("enemy.mostHp    " + enemy.getTotalHp());
				// This read only happens when the enemy exists. With an unknown id the flag
				// argument is left unread.
				enemy.invincible = scriptengine.popBoolean();
			}
		} else if (s.equals("setBossDead")) {
			int id = scriptengine.popInt();
			if (findUnitInList(id, enemies) == null) {
				GameScreen.appendText("enemyVector id null:"
						+ id);
			}
		} else if (s.equals("revivalTime")) {
			// This sets the shared revival time for all Hero instances, not just one enemy.
			Hero.castDelay = (short) scriptengine.popInt();
		}
	}

    /**
     * The first argument is tested against mapLeft and mapRight, the second against
     * mapTop and mapBottom. blockBounds must already hold at least four entries, because the
     * area edges are written into it whenever the point falls outside.
     */
    private static boolean isOutOfBounds(int x, int y) {
        boolean blocked = false;
        if ((x < mapLeft) || (x >= mapRight)) {
            blocked = true;
        } else if ((y < mapTop) || (y >= mapBottom)) {
            blocked = true;
        }
        // Slots 0 and 1 get the second-axis limits and slots 2 and 3 the first-axis limits.
        // canMoveTo uses the same slot layout for a blocking tile.
        if (blocked) {
            blockBounds[0] = (short) (mapBottom - 1);
            blockBounds[1] = mapTop;
            blockBounds[2] = mapRight;
            blockBounds[3] = mapLeft;
        }
        return blocked;
    }

    /**
     * Scans dropped items under the player's hit box. Kind 3 items with a nonzero position are
     * used on contact even when allowPickup is false. Everything else goes into the backpack only
     * when allowPickup is true. The result is always false.
     */
    private boolean pickUpItems(boolean allowPickup) {
        int fullCount = messages.size();
        // If the newest bag message is one of the four bag-full notices, nothing is picked up or
        // used in this call.
        if (fullCount > 0) {
            String msg = (String) messages.elementAt(fullCount - 1);
            if (msg.equals("装备背包已满") || msg.equals("道具背包已满") || msg.equals("消耗背包已满") || msg.equals("任务背包已满")) {
                return false;
            }
        }
        // Walking from the end means removing the current item leaves the indices still to visit
        // unchanged.
        int i = droppedItems.size() - 1;
        while (i >= 0) {
            Item candidate = (Item) droppedItems.elementAt(i);
            if (GameUtil.isIntersecting(player.anchorX - player.hitWidth / 2, player.anchorY - player.hitHeight, player.hitWidth, player.hitHeight, candidate.anchorX, candidate.anchorY, candidate.hitWidth, candidate.hitHeight)) {
                if (candidate.kind == 3 && candidate.position != 0) {
                    Item.useItem(player, candidate);
                    Item.sharedSprite = null;
                    droppedItems.removeElement(candidate);
                    dirty = true;
                    // Position 4 reports the item as obtained; any other position reports it as a
                    // restore.
                    if (candidate.position == 4) {
                        addMessage("获得:" + candidate.name, 16695040, 11687424, 16702061, 13017210);
                    } else {
                        addMessage("恢复:" + candidate.name, 16777215, 5069915, 16777215, 10068641);
                    }
                } else if (allowPickup) {
                    String hitText = Item.fullMessage(candidate.kind);
                    // A non-null message means this kind cannot be taken now, so the item stays on
                    // the ground.
                    if (hitText != null) {
                        addMessage(hitText, -1, -1, -1, -1);
                        GameScreen.showCueMessage(hitText, 2000, 200);
                    } else {
                        Item.addToBackpack(candidate);
                        Item.sharedSprite = null;
                        droppedItems.removeElement(candidate);
                        dirty = true;
                        byte pickKind = candidate.kind;
                        // A pending main talk waits for one item kind. Picking that kind up runs
                        // "main" once and clears the wait.
                        if (judgingProp && pickKind == propId && propScript != null) {
                            propScript.callFunctionByName("main");
                            propScript = null;
                            judgingProp = false;
                        }
                        checkTriggers(candidate);
                        addMessage("获得:" + candidate.name, 2424320, 0, 2424320, 0);
                    }
                }
            }
            i--;
        }
        return false;
    }

    /**
     * Idle behaviour shared by actor types. animStep counts updates since the last decision. The
     * home zone is a square of side bossPhase around homeX, homeY: bossPhase 8 with home (100, 60)
     * starts at 96, 56 and is 8 wide.
     */
    private static void updateActor(Hero actor) {
        actor.baseAtk = 0;
        actor.animStep++;
        if (GameUtil.isIntersecting(actor.anchorX, actor.anchorY, 1, 1, actor.spawnX - (int) (bossPhase / 2), actor.spawnY - (int) (bossPhase / 2), bossPhase, bossPhase)) {
            if (actor.layer == 1 || actor.animStep < 20) {
                if (actor.animStep >= actionStep || !actor.dead) {
                    actor.resetAction(false);
                }
            } else if (GameUtil.randomRange(0, 100) <= 50) {
                actor.animStep = 0;
                actor.facing = (byte) GameUtil.randomRange(0, 3);
                // actionStep is static, so the pause length chosen here applies to every actor
                // that reads it next.
                actionStep = (byte) GameUtil.randomRange(6, 10);
                actor.layer = 1;
            }
        } else if (actor.animStep >= 10) {
            actor.chasing = true;
            actor.layer = 1;
            short sx = actor.spawnX;
            short sy = actor.spawnY;
            actor.boundsX = (short) sx;
            actor.boundsY = (short) sy;
        }
    }

    // True when the point is inside the camera area on a free tile; otherwise blockBounds
    // receives the edges of whatever stopped it.
    private static boolean canMoveTo(int x, int y) {
        boolean walkable = false;
        if (x >= mapLeft && x < mapRight && y >= mapTop && y < mapBottom) {
            // Tiles are 16 pixels square. x 37, y 70 is column 2, row 4, and a block there reports
            // edges 63, 80, 32, 48.
            int col = x / 16;
            int row = y / 16;
            boolean freeCell = false;
            if ((col >= 0) && (col < camera.getColumnCount()) && (row >= 0) && (row < camera.getRowCount())) {
                freeCell = true;
                int mapLayers = camera.getLayerCount();
                int li = 0;
                // Layers are checked in order, and the first blocking tile decides the edges. A
                // cell whose layers are all null counts as free.
                while (li < mapLayers) {
                    Tile ct = camera.getTile(li, col, row);
                    if (ct != null) {
                        // A non-null tile blocks when isSolid() returns false.
                        if (!ct.isSolid()) {
                            freeCell = false;
                            blockBounds[0] = (short) (row * 16 - 1);
                            blockBounds[1] = (short) ((row + 1) * 16);
                            blockBounds[2] = (short) (col * 16);
                            blockBounds[3] = (short) ((col + 1) * 16);
                            break;
                        }
                        // While TileMap.smoothScroll is set, any tile with a positive type also
                        // blocks.
                        if (TileMap.smoothScroll && ct.getType() > 0) {
                            freeCell = false;
                            blockBounds[0] = (short) (row * 16 - 1);
                            blockBounds[1] = (short) ((row + 1) * 16);
                            blockBounds[2] = (short) (col * 16);
                            blockBounds[3] = (short) ((col + 1) * 16);
                            break;
                        }
                    }
                    li++;
                }
            }
            if (freeCell) {
                walkable = true;
            }
        } else {
            blockBounds[0] = (short) (mapBottom - 1);
            blockBounds[1] = mapTop;
            blockBounds[2] = mapRight;
            blockBounds[3] = mapLeft;
        }
        return walkable;
    }

    /**
     * Only the first matching row is marked. It gets -1 in column 0 rather than being removed, so
     * the table keeps its length and row order.
     */
    private static void removeMissionNpc(int npc) {
        if (positionTable != null) {
            int i = 0;
            while (i < positionTable.length) {
                System.out.println("missionNpc[i][0] =" + positionTable[i][0]);
                if (npc == positionTable[i][0]) {
                    positionTable[i][0] = -1;
                    return;
                }
                i++;
            }
        }
    }

    /**
     * layer selects the state: 4 rerolls the strike counter, 2 waits for the strike to land, 5
     * plays the death, and anything else hunts the player. hitHeight2 is the cooldown counter
     * compared with hitRange.
     */
    private void updateChasingActor(Hero h) {
        boolean guarded = true;
        if (h.layer == 4) {
            h.hitHeight2 = (byte) GameUtil.randomBelow(h.hitRange);
        } else if (h.layer == 2) {
            // The strike effect made when the attack began joins actors only on frame 4. It joins
            // only once, because secondPartner is then cleared.
            if (h.sprite.getFrameIndex() == 4) {
                SkillEffect strike = h.secondPartner;
                skillEffects.addElement(strike);
                h.secondPartner = null;
            }
        } else if (h.layer == 5) {
            if (h.sprite.getFrameIndex() == 1) {
                flashing = true;
                // A red flash ending six frames after the current frame count.
                flashEnd = frameCount + 6;
                flashColor = 16711680;
            }
            if (h.sprite.isLastFrame()) {
                resetTileData();
                bossDefeated = true;
                h.battleState = 1;
                h.tryDrop();
            }
        } else if (player.blocked || h.isOutOfRange(player.anchorX, player.anchorY, h.maxMoveX, h.maxMoveY)) {
            h.invincible = false;
            updateActor(h);
        } else {
            byte targetDir = 0;
            h.hitHeight2++;
            boolean strike = false;
            // When aligned within moveSpeedX, the actor faces 3 if the player is to the right or
            // level and 2 if to the left. The vertical test below uses 1 for a player below or
            // level and 0 for one above. Vertical centres are compared by subtracting half the hit
            // height from each anchor.
            if (Math.abs(player.anchorX - h.anchorX) < h.moveSpeedX && Math.abs(player.anchorY - player.hitHeight / 2 - (h.anchorY - h.hitHeight / 2)) < h.hitHeight) {
                if (h.anchorX - player.anchorX <= 0) {
                    targetDir = 3;
                } else if (h.anchorX - player.anchorX > 0) {
                    targetDir = 2;
                }
                if (h.hitHeight2 >= h.hitRange) {
                    strike = true;
                }
            } else if (Math.abs(player.anchorY - player.hitHeight / 2 - (h.anchorY - h.hitHeight / 2)) < h.moveSpeedY && Math.abs(player.anchorX - h.anchorX) < h.hitWidth) {
                if (h.anchorY - player.anchorY <= 0) {
                    targetDir = 1;
                } else if (h.anchorY - player.anchorY > 0) {
                    targetDir = 0;
                }
                if (h.hitHeight2 >= h.hitRange) {
                    strike = true;
                }
            }
            // Outside a 40 by 40 range the actor drops its guard and a strike starts effect 20.
            // Inside that range a strike starts effect 21.
            if (h.isOutOfRange(player.anchorX, player.anchorY, 40, 40)) {
                h.guarded = false;
                guarded = false;
            } else if (!h.guarded && GameUtil.randomBelow(100) < 20) {
                h.hitHeight2 = 20;
                h.layer = 1;
                h.facing = (byte) (targetDir ^ 1);
                h.guarded = true;
                strike = false;
            }
            if (strike) {
                h.hitHeight2 = 0;
                h.baseAtk = 0;
                // Each strike starts with seven fresh per-strike damage slots.
                h.skillDamages = new short[7];
                h.facing = (byte) targetDir;
                h.secondPartner = new SkillEffect(this, h);
                h.guarded = false;
                if (guarded) {
                    h.secondPartner.start(21);
                } else {
                    h.secondPartner.start(20);
                }
                h.layer = 2;
            } else if (h.baseAtk > 10 && !h.guarded) {
                if (h.hitHeight2 >= h.hitRange) {
                    moveIdle(h, player.anchorX, player.anchorY);
                }
            } else if (!h.guarded) {
                h.baseAtk++;
            }
        }
    }

    /**
     * A paused talk resumes first, at currentText, whatever the position. Otherwise triggers fire
     * only while phase is nonzero. Firing sets phase to 0, so no further trigger fires until phase
     * becomes nonzero again.
     */
    private boolean checkTalkTrigger(int px, int py) {
        boolean hit = false;
        if (paused && activeTalk != null) {
            hit = true;
            paused = false;
            phase = 0;
            activeTalk.callFunctionByName(currentText);
        } else if (phase != 0) {
            int i = 0;
            int n = scriptTiles.size();
            // Entries come in groups of four: script name, tile x, tile y, function name.
            while (i < n) {
                // Trigger coordinates are in tiles: tile (3, 5) covers pixels 48..63 by 80..95.
                // The entry count must be a multiple of four, or elementAt reads past the end.
                int ix = ((Integer) scriptTiles.elementAt(i + 1)).intValue() * 16;
                int iy = ((Integer) scriptTiles.elementAt(i + 2)).intValue() * 16;
                if (GameUtil.isIntersecting(px - player.hitWidth / 2, py - player.hitHeight, player.hitWidth, player.hitHeight, ix, iy, 16, 16)) {
                    hit = true;
                    String t = (String) scriptTiles.elementAt(i);
                    // A script is loaded only when its name differs from the one last loaded. The
                    // old script is released unless its name equals archiveTitle.
                    if (!talkScriptName.equals(t) || activeTalk == null) {
                        if (activeTalk != null && !talkScriptName.equals(archiveTitle)) {
                            GameUtil.releaseInstance(activeTalk);
                            activeTalk = null;
                        }
                        activeTalk = SpriteCache.loadScript(t, this);
                        talkScriptName = t;
                    }
                    if (activeTalk != null) {
                        phase = 0;
                        String dia = (String) scriptTiles.elementAt(i + 3);
                        activeTalk.callFunctionByName(dia);
                    }
                    // Only the first matching trigger runs per call.
                    break;
                }
                i = i + 4;
            }
        }
        return hit;
    }

    /**
     * Searching from the end returns the most recently added enemy with that id.
     */
    private static Hero findActorById(int target) {
        int i = enemies.size() - 1;
        while (i >= 0) {
            Hero enemy = (Hero) enemies.elementAt(i);
            if (enemy.index == target) {
                return enemy;
            }
            i--;
        }
        return null;
    }

    public static void triggerFlash() {
        flashing = true;
        // This white flash ends at the current frame, unlike the six-frame red one, and it raises
        // flashSolid.
        flashEnd = frameCount;
        flashColor = 16777215;
        flashSolid = true;
    }

    /**
     * The first argument becomes anchorY and the second anchorX.
     */
    private void addEffect(int tileY, int tileX) {
        SpriteActor flame = new SpriteActor(this);
        flame.anchorX = (short) tileX;
        flame.anchorY = (short) tileY;
        flame.sprite = SpriteCache.getSprite("/dtljd.sprite", "/dtljd");
        flame.useExtendedMove = true;
        flame.moveAnim = 0;
        Sprite flSpr = flame.sprite;
        SpriteCache.markDirty(flSpr.imageHandle);
        buildingList.addElement(flame);
    }

    /**
     * layer 20 is the jump, 3 the beam and 5 the death. Layers 2 and 4 are left untouched here.
     */
    private void updateSpecialActor(Hero h) {
        if (h.layer == 4 || h.layer == 2) {
            return;
        }
        if (h.layer == 20) {
            // Facing picks the take-off animation, 16 to 19, and the landing animation is 4
            // higher. The landing spot is the remembered player position pushed one player hit box
            // toward the facing side. For example, facing 2 with target x 100 and hitWidth 16
            // lands at x 116.
            if (h.subState == 1) {
                int playX = 0;
                int playY = 0;
                int playAnim = 0;
                switch (h.facing) {
                    case 0: {
                        playY = player.hitHeight;
                        playAnim = 18;
                        break;
                    }
                    case 1: {
                        playY = -player.hitHeight;
                        playAnim = 16;
                        break;
                    }
                    case 2: {
                        playX = player.hitWidth;
                        playAnim = 17;
                        break;
                    }
                    case 3: {
                        playX = -player.hitWidth;
                        playAnim = 19;
                        break;
                    }
                }
                h.playAnim(playAnim);
                if (h.sprite.isLastFrame()) {
                    playAnim = playAnim + 4;
                    h.playAnim(playAnim);
                    h.subState = 2;
                    int paramX = warpPoints[0][0];
                    int paramY = warpPoints[0][1];
                    playX += paramX;
                    playY += paramY;
                    h.anchorX = (short) playX;
                    h.anchorY = (short) playY;
                }
            } else if (h.subState == 2 && h.sprite.isLastFrame()) {
                h.subState = 0;
                // Setting the counter to hitRange lets the actor strike on its next aligned
                // update.
                h.hitHeight2 = h.hitRange;
                h.resetAction(true);
            }
        } else if (h.layer == 3) {
            if (h.subState == 0) {
                // The beam created once the jump count passed three is released here, once.
                // subState 1 then waits for the last frame.
                SkillEffect beam = activeSkill2;
                skillEffects.addElement(beam);
                switch (h.facing) {
                    case 0: {
                        h.playAnim(26);
                        break;
                    }
                    case 1: {
                        h.playAnim(24);
                        break;
                    }
                    case 2: {
                        h.playAnim(25);
                        break;
                    }
                    case 3: {
                        h.playAnim(27);
                        break;
                    }
                }
                h.subState = 1;
            } else if (h.subState == 1 && h.sprite.isLastFrame()) {
                h.subState = 0;
                h.resetAction(true);
            }
        } else if (h.layer == 5) {
            // The death animation is always the sprite's last sequence.
            h.playAnim(h.sprite.getSequenceCount() - 1);
            if (h.sprite.getFrameIndex() == 1) {
                flashing = true;
                flashEnd = frameCount + 6;
                flashColor = 16711680;
            }
            if (h.sprite.isLastFrame()) {
                resetTileData();
                bossDefeated = true;
                h.battleState = 1;
                h.tryDrop();
            }
        } else {
            boolean strike = false;
            if (player.blocked || h.isOutOfRange(player.anchorX, player.anchorY, h.maxMoveX, h.maxMoveY)) {
                h.subState = 0;
                updateActor(h);
            } else {
                h.hitHeight2++;
                // This uses the same alignment test as chasing actors, but the cross tolerance is
                // tighter: half the hit size plus 2.
                if (Math.abs(player.anchorX - h.anchorX) < h.moveSpeedX && Math.abs(player.anchorY - player.hitHeight / 2 - (h.anchorY - h.hitHeight / 2)) < h.hitHeight / 2 + 2) {
                    if (h.anchorX - player.anchorX <= 0) {
                        h.facing = 3;
                    } else if (h.anchorX - player.anchorX > 0) {
                        h.facing = 2;
                    }
                    if (h.hitHeight2 >= h.hitRange) {
                        strike = true;
                    }
                } else if (Math.abs(player.anchorY - player.hitHeight / 2 - (h.anchorY - h.hitHeight / 2)) < h.moveSpeedY && Math.abs(player.anchorX - h.anchorX) < h.hitWidth / 2 + 2) {
                    if (h.anchorY - player.anchorY <= 0) {
                        h.facing = 1;
                    } else if (h.anchorY - player.anchorY > 0) {
                        h.facing = 0;
                    }
                    if (h.hitHeight2 >= h.hitRange) {
                        strike = true;
                    }
                }
                if (strike) {
                    h.layer = 2;
                    h.skillDamages = new short[7];
                    h.hitHeight2 = 0;
                    h.baseAtk = 0;
                } else if (h.baseAtk > h.baseDef) {
                    h.subState = 1;
                }
                h.baseAtk++;
            }
            if (h.subState == 1) {
                int roll = GameUtil.randomBelow(100);
                // A roll of 8 or less starts a jump. Any other roll moves toward the player and
                // abandons the jump.
                if (roll <= 8) {
                    // Remember the player's position as the jump target.
                    h.layer = 20;
                    attackCount++;
                    if (warpPoints == null) {
                        // warpPoints is allocated once as a 1 by 2 array and reused for every jump
                        // target.
                        warpPoints = (short[][]) Array.newInstance(Short.TYPE, new int[]{1, 2});
                    }
                    warpPoints[0][0] = player.anchorX;
                    warpPoints[0][1] = player.anchorY;
                } else {
                    moveIdle(h, player.anchorX, player.anchorY);
                    h.subState = 0;
                }
            }
            // attackCount is static and shared. The fourth jump switches this actor to the beam
            // and resets the count.
            if (attackCount > 3) {
                h.layer = 3;
                attackCount = 0;
                h.subState = 0;
                h.hitHeight2 = 0;
                SkillEffect beam = new SkillEffect(this, h);
                activeSkill2 = beam;
                activeSkill2.start(19);
            }
        }
    }

    /**
     * The write order here is the stored layout and must match the reader exactly. records is
     * written without its length, so the reader must know it. Each bag slot is a 0 byte when
     * empty, or a 1 followed by the item data and its count. Because of the delete first, the
     * record holds only what this call writes.
     */
    public static void saveBuyRecord() {
        RecordStream stream = new RecordStream();
        RecordStream.deleteRecord("dxc_buyRecord");
        stream.open("dxc_buyRecord", 6);
        try {
            int li = 0;
            int count = GameStateStore.saveLabels.length;
            while (li < count) {
                stream.writeShort(GameStateStore.saveLabels[li]);
                li++;
            }
            stream.writeByteValue(Item.moneyMultiple);
            stream.writeByteValue(Item.expMultiple);
            stream.writeByteValue(Item.dropMultiple);
            stream.writeBoolean(Item.canSelectRole);
            stream.writeBoolean(Item.hasLoaded);
            int slotCount = Item.bag.length;
            stream.writeShort(slotCount);
            int bi = 0;
            while (bi < slotCount) {
                if (Item.bag[bi] == null) {
                    stream.writeByteValue(0);
                } else {
                    stream.writeByteValue(1);
                    Item.bag[bi].writeTo(stream);
                    stream.writeShort(Item.bag[bi].count);
                }
                bi++;
            }
            stream.writeByteValue(Item.storageCount);
            // Any exception after the delete ends the save without notice.
            stream.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * The last-added enemy with the id gets the look sprite, set to its final sequence.
     */
    private static void setActorSprite(int targetId, int animId) {
        int i = enemies.size() - 1;
        Hero target = null;
        while (i >= 0) {
            Hero candidate = (Hero) enemies.elementAt(i);
            if (candidate.index == targetId) {
                target = candidate;
                break;
            }
            i--;
        }
        if (target != null) {
            target.effectSprite = SpriteCache.getSprite("/look.sprite", "/look.png");
            if (target.effectSprite != null) {
                target.effectSprite.setSequence(target.effectSprite.getSequenceCount() - 1);
            }
            target.setLookAction(animId);
        }
    }

    private void updateGuardActor(Hero h) {
        if (h.layer == 4) {
            h.playAnim(4);
            if (h.sprite.tickRepeat()) {
                h.resetAction(true);
            }
        } else if (h.layer == 5) {
            h.playAnim(5);
            if (h.sprite.getFrameIndex() == 1) {
                flashing = true;
                flashEnd = frameCount + 6;
                flashColor = 16711680;
                // At frame 1 of this actor's death, every enemy of the type it summons also
                // switches to layer 5.
                int i = 0;
                while (i < enemies.size()) {
                    Hero other = (Hero) enemies.elementAt(i);
                    if (other.index == dungeonStage.difficulty + 127) {
                        other.layer = 5;
                    }
                    i++;
                }
            }
            if (h.sprite.isLastFrame()) {
                resetTileData();
                bossDefeated = true;
                h.battleState = 1;
                h.tryDrop();
            }
        } else if (h.layer == 3) {
            if (h.subState == 1) {
                int i = enemies.size() - 1;
                int count = 0;
                while (i >= 0) {
                    Hero other = (Hero) enemies.elementAt(i);
                    // Only enabled enemies with index 16 are counted. More than four of them turns
                    // the summon into a volley.
                    if (other != null && other.enabled && other.index == 16) {
                        count++;
                    }
                    i--;
                }
                if (count <= 4) {
                    h.playAnim(1);
                    planAction(h, 2, 0);
                    h.subState = 0;
                    if (dungeonStage != null) {
                        spawnUnit(dungeonStage.difficulty + 127, 10, 12, 14, 1, true);
                        spawnUnit(dungeonStage.difficulty + 127, 10, 16, 14, 1, true);
                    }
                } else {
                    h.subState = 2;
                }
            } else if (h.subState == 2) {
                h.playAnim(2);
                // planAction runs at frame 6 of each volley animation. The volley ends once
                // attackCount reaches attackLimit.
                if (h.sprite.getFrameIndex() == 6) {
                    planAction(h, 3, 0);
                    attackCount++;
                    if (attackCount >= attackLimit) {
                        h.subState = 0;
                    }
                }
            } else if (h.subState == 3) {
                h.playAnim(3);
                if (h.sprite.getFrameIndex() == 6) {
                    SkillEffect beam = activeSkill2;
                    skillEffects.addElement(beam);
                    h.subState = 0;
                }
            } else if (h.subState == 0 && h.sprite.tickRepeat()) {
                h.resetAction(true);
            }
        } else if (bossTick > 5) {
            h.subState = 2;
            h.hitHeight2 = 0;
            bossTick = 0;
            h.layer = 3;
        } else if (!h.isOutOfRange(player.anchorX, player.anchorY, h.maxMoveX, h.maxMoveY)) {
            h.hitHeight2++;
            if (h.hitHeight2 > h.hitRange) {
                h.hitHeight2 = 0;
                // phaseTimer grows by 10 per decision and resets to 0 on a summon, so summons grow
                // likelier over time. With phaseTimer 300, a roll under 100 volleys, a roll under
                // 500 fires the beam, and anything else summons.
                int roll = GameUtil.randomBelow(1000);
                h.layer = 3;
                phaseTimer += 10;
                if (phaseTimer + roll < 400) {
                    h.subState = 2;
                    attackCount = 0;
                    // Below half health the volley fires five times instead of three.
                    if (h.hp < h.getTotalHp() / 2) {
                        attackLimit = 5;
                    } else {
                        attackLimit = 3;
                    }
                } else if (roll + phaseTimer < 800) {
                    h.subState = 3;
                    SkillEffect beam = new SkillEffect(this, h);
                    activeSkill2 = beam;
                    activeSkill2.start(15);
                } else {
                    h.subState = 1;
                    phaseTimer = 0;
                }
            }
        }
    }

    /**
     * Major counters take precedence over minor ones. A record with neither counts as done when
     * loaded is set, and an unknown id gives false.
     */
    private static boolean isQuestDone(int missionId) {
        ConfigData record = findMission(missionId);
        boolean valid = false;
        if (record != null) {
            if (record.enemyGoalCount != 0) {
                int hits = 0;
                int i = 0;
                while (i < record.enemyGoalCount) {
                    if (record.enemyCounts[i] >= record.enemyTargets[i]) {
                        hits++;
                    }
                    i++;
                }
                if (hits == record.enemyGoalCount) {
                    valid = true;
                }
            } else if (record.itemGoalCount != 0) {
                int hits = 0;
                int i = 0;
                while (i < record.itemGoalCount) {
                    if (record.itemCounts[i] >= record.itemTargets[i]) {
                        hits++;
                    }
                    i++;
                }
                if (hits == record.itemGoalCount) {
                    valid = true;
                }
            } else {
                valid = record.finished;
            }
        }
        return valid;
    }

    /**
     * labels must already be sized to the stored count. If the record cannot be opened, labels
     * keep their current values.
     */
    public static void loadRecordStrings() {
        RecordStream stream = new RecordStream();
        boolean isReady = stream.open("dxc_rmsN", 1);
        if (!isReady) {
            return;
        }
        try {
            int li = 0;
            int labelCount = labels.length;
            while (li < labelCount) {
                labels[li] = stream.readUTF();
                li++;
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateQuestProgress(int enemyId) {
        int i = 0;
        int count = missions.size();
        while (i < count) {
            ConfigData record = (ConfigData) missions.elementAt(i);
            // Finished missions are skipped. An enemy id of 0 counts progress for any enemy.
            // A count is clamped at its target: with a target of 3, a count of 2 steps to 3 and
            // that goal is done.
            if (!record.finished) {
                if (record.enemyGoalCount > 0) {
                    int doneCount = 0;
                    int ti = 0;
                    while (ti < record.enemyGoalCount) {
                        if (record.enemyIds[ti] == enemyId || record.enemyIds[ti] == 0) {
                            record.enemyCounts[ti]++;
                        }
                        if (record.enemyCounts[ti] >= record.enemyTargets[ti]) {
                            record.enemyCounts[ti] = record.enemyTargets[ti];
                            doneCount++;
                        }
                        ti++;
                    }
                    // At most one record completes per call, since its script runs and the loop
                    // stops.
                    if (doneCount == record.enemyGoalCount) {
                        record.finished = true;
                        playMissionScript(record);
                        break;
                    }
                } else if (record.armEnemyId != -1 && record.armEnemyId == enemyId) {
                    record.finished = true;
                    record.armEnemyId = -1;
                    playMissionScript(record);
                    break;
                }
            }
            i++;
        }
    }

    /**
     * The store is deleted before it is rewritten. Any exception, including a null labels, is
     * swallowed, so the store can be left empty or partly written.
     */
    private static void saveStrings() {
        RecordStream rs = new RecordStream();
        RecordStream.deleteRecord("dxc_rmsN");
        rs.open("dxc_rmsN", 6);
        try {
            int i = 0;
            while (i < labels.length) {
                rs.writeUTF(labels[i]);
                i++;
            }
            rs.close();
        } catch (Exception e) {
        }
    }

    private static void decayCooldowns() {
        SkillInfo skill;
        int i = 0;
        // All but the last dataBuffer entry are walked. Entries equal to 2 tick down the cooldown
        // of the equipment that tileFlags maps them to, never below 0.
        while (i < dataBuffer.length - 1) {
            if (dataBuffer[i] == 2) {
                skill = GameMenu.equipments[tileFlags[i]];
                if (skill.damage > 0) {
                    skill.damage--;
                }
            }
            i++;
        }
        if (eventTable != null) {
            i = 0;
            while (i < eventTable.length) {
                // Column 0 of every eventTable row must hold a SkillInfo.
                skill = (SkillInfo) eventTable[i][0];
                if (skill.damage > 0) {
                    skill.damage--;
                }
                i++;
            }
        }
    }

    private void updateMenu() {
        switch (menuState) {
            case 0: {
                if (Flags.consume(8200) || Flags.consume(65664)) {
                    // Moving down needs an index below 17, so it stays within entries 0 to 17. It
                    // also needs the next entry's unlock byte to be 1, which means the cursor
                    // never lands on a locked entry.
                    if (selectedIndex < 17 && pointStates[selectedIndex + 1][1] == 1) {
                        selectedIndex++;
                    }
                    labelScale = 1;
                    selectDelay = 0;
                } else if (Flags.consume(16896) || Flags.consume(32800)) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    }
                    labelScale = 1;
                    selectDelay = 0;
                } else if (Flags.consume(131136)) {
                    detailLabel.callFunctionByName("init");
                    menuState = (short) (menuState + 1);
                    // Column 0 of the entry picks the submenu: kind 0 gets two options and kind 1
                    // gets four. Any other kind opens no options.
                    if (pointStates[selectedIndex][0] == 0) {
                        GameMenu.setItems(new int[]{18, 2}, new short[]{49, 49}, new byte[]{(byte) 21, (byte) 21});
                        return;
                    } else if (pointStates[selectedIndex][0] == (byte) 1) {
                        GameMenu.setItems(new int[]{15, 16, 17, 2}, new short[]{49, 49, 49, 49}, new byte[]{(byte) 21, (byte) 21, (byte) 21, (byte) 21});
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
                return;
            }
            case 1: {
                if (GameMenu.choiceListOpen) {
                    GameMenu.handleKeys();
                    if (Flags.consume(131136)) {
                        // The last option of each submenu (action 1 for kind 0, 3 for kind 1)
                        // backs out. Any other option is stored in selectedHard before "main"
                        // runs.
                        if ((pointStates[selectedIndex][0] == (byte) 0 && GameMenu.actionType == (byte) 1) || (pointStates[selectedIndex][0] == (byte) 1 && GameMenu.actionType == (byte) 3)) {
                            menuState = (short) (menuState - 1);
                            detailText = null;
                        } else {
                            selectedHard = (short) GameMenu.actionType;
                            detailLabel.callFunctionByName("main");
                        }
                        GameMenu.setItems(null, null, null);
                        return;
                    } else if (Flags.consume(524288)) {
                        menuState = (short) (menuState - 1);
                        detailText = null;
                        GameMenu.setItems(null, null, null);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            }
            default:
                return;
        }
    }

    @Override
    public final void move(float x2, float y2) {
        // Touch is handled only while the widget state is 1, the phase is 1 and controllable is set.
        if (state != 1) {
            return;
        }
        switch (phase) {
            case (byte) 1:
                if (controllable) {
                    if (inMenu) {
                        switch (menuState) {
                            case 0:
                                int i = 0;
                                while (hotspots != null && i < hotspots.length) {
                                    // A touch on an unlocked entry selects it. A touch on the
                                    // entry that is already selected opens its submenu, the same
                                    // as the confirm key.
                                    if (com.basic.GameUtil.isOverlapMixed(x2, y2, hotspots[i].x, hotspots[i].y, hotspots[i].width, hotspots[i].height) && pointStates[hotspots[i].type][1] == 1) {
                                        if (selectedIndex == hotspots[i].type) {
                                            detailLabel.callFunctionByName("init");
                                            menuState = (short) (menuState + 1);
                                            if (pointStates[selectedIndex][0] == 0) {
                                                GameMenu.setItems(new int[]{18, 2}, new short[]{49, 49}, new byte[]{(byte) 21, (byte) 21});
                                                break;
                                            }
                                            if (pointStates[selectedIndex][0] == (byte) 1) {
                                                GameMenu.setItems(new int[]{15, 16, 17, 2}, new short[]{49, 49, 49, 49}, new byte[]{(byte) 21, (byte) 21, (byte) 21, (byte) 21});
                                            }
                                            break;
                                        }
                                        selectedIndex = (byte) hotspots[i].type;
                                        selectDelay = 0;
                                        labelScale = 1;
                                        break;
                                    }
                                    i++;
                                }
                                break;
                            case 1:
                                //处理菜单的触摸
                                if (GameMenu.choiceListOpen) {
                                    GameMenu.selectHotspot(x2, y2);
                                    if (GameMenu.confirmed) {
                                        if ((pointStates[selectedIndex][0] == (byte) 0 && GameMenu.actionType == (byte) 1) || (pointStates[selectedIndex][0] == (byte) 1 && GameMenu.actionType == (byte) 3)) {
                                            menuState = (short) (menuState - 1);
                                            detailText = null;
                                        } else {
                                            selectedHard = (short) GameMenu.actionType;
                                            detailLabel.callFunctionByName("main");
                                        }
                                        GameMenu.setItems(null, null, null);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Touches reach dungeonStage only while no enemy is active and the player is
                    // alive, not dying, and not in layer 3, 4 or 7.
                    if (!(activeNpc != null || player.hp <= 0 || player.layer == 3 || player.layer == (byte) 7 || player.layer == (byte) 4 || player.dying)) {
                        if (dungeonStage != null && dungeonStage.running) {
                            dungeonStage.handleTouch(x2, y2);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void moveEntity(RouteNpc target, int dx, int dy) {
        byte layer = target.state;
        short ax = target.anchorX;
        short ay = target.anchorY;
        short hw = target.hitWidth;
        short hh = target.hitHeight;
        short dw = (short) (hw / 2);
        // The anchor is the bottom centre of the hit box, so dw is half the width and dh is the
        // top edge. For example, ay=200 and hh=32 give dh=168, and hw=16 gives dw=8.
        short dh = (short) (ay - hh);
        // dead is reused here as the flag for "this step may proceed". It stays true only when
        // both deltas are zero or every step succeeded, and it is cleared as soon as a step is
        // refused.
        target.dead = true;
        if (dx != 0) {
            int moved = 0;
            while (moved < Math.abs(dx)) {
                // move in steps of at most 4 pixels, shrinking the step until it fits
                int step = Math.min(Math.abs(dx) - moved, 4);
                boolean backward;
                if (dx > 0) {
                    backward = false;
                } else {
                    backward = true;
                }
                int checkX = step + dw;
                if (backward) {
                    checkX = -checkX;
                }
                // The edge probe is taken with the step before any shrinking, half a width ahead
                // of the anchor. With ax=100, dw=8 and step=4 it is 112 moving right and 88 moving
                // left.
                int edgeX = ax + checkX;
                boolean fits = false;
                while (!fits && step > 0) {
                    fits = checkCollision((backward ? -step : step) + (ax - dw), dh, hw, hh, layer, target);
                    if (!fits) {
                        step--;
                    }
                }
                // No step of 1 to 4 pixels fits, so the unit stops here with anim -1. Any steps
                // already taken on this axis are kept.
                if (!fits) {
                    target.dead = false;
                    target.currentAnim = -1;
                    break;
                }
                // This branch casts target to Hero, so a unit in state 5 must be a Hero. Such
                // units stop with anim -1 as soon as the top or bottom of the leading edge is out
                // of bounds.
                if (layer == (byte) 5 && ((Hero) target).unitType == 3 && ((Hero) target).subType == (byte) 1) {
                    if (isOutOfBounds(edgeX, dh)) {
                        target.dead = false;
                    } else if (isOutOfBounds(edgeX, ay)) {
                        target.dead = false;
                    }
                    if (!target.dead) {
                        target.currentAnim = -1;
                        break;
                    }
                } else {
                    // Only the middle probe decides whether the step proceeds, and canMoveTo
                    // returning true lets it through. The probes above the top and below the
                    // bottom, offset by attackFrame, only pick the anim when the step is refused:
                    // 0 if the upper probe passed, else 1 if the lower one did, else -1.
                    boolean upperFree = true;
                    boolean lowerFree = true;
                    if (!canMoveTo(edgeX, dh - target.attackFrame)) {
                        target.dead = false;
                        upperFree = false;
                    }
                    if (!canMoveTo(edgeX, target.attackFrame + ay)) {
                        target.dead = false;
                        lowerFree = false;
                    }
                    if (canMoveTo(edgeX, ay - hh / 2)) {
                        target.dead = true;
                    } else {
                        target.dead = false;
                    }
                    if (!target.dead) {
                        if (upperFree) {
                            target.currentAnim = 0;
                            break;
                        }
                        if (lowerFree) {
                            target.currentAnim = 1;
                            break;
                        }
                        target.currentAnim = -1;
                        break;
                    }
                }
                // The anchor advances only after a step is accepted, so a refused step leaves ax
                // at the last good position.
                if (target.dead) {
                    ax = (short) ((short) (backward ? -step : step) + ax);
                    moved = Math.abs(step) + moved;
                }
            }
        }
        if (dy != 0) {
            int moved = 0;
            while (moved < Math.abs(dy)) {
                int step = Math.min(Math.abs(dy) - moved, 4);
                boolean backward;
                if (dy > 0) {
                    backward = false;
                } else {
                    backward = true;
                }
                boolean fits = false;
                while (!fits && step > 0) {
                    fits = checkCollision(ax - dw, (backward ? -step : step) + (ay - hh), hw, hh, layer, null);
                    if (!fits) {
                        step--;
                    }
                }
                if (!fits) {
                    target.dead = false;
                    target.currentAnim = -1;
                    break;
                }
                if (layer == (byte) 5 && ((Hero) target).unitType == 3 && ((Hero) target).subType == (byte) 1) {
                    // Moving down probes ay+step, and moving up probes the top edge minus the
                    // step. With ay=200, hh=32 and step=4, that is 204 or 164.
                    if (isOutOfBounds(ax - dw, (backward ? -step - hh : step) + ay)) {
                        target.dead = false;
                    } else if (isOutOfBounds(ax + dw - 1, (backward ? -step - hh : step) + ay)) {
                        target.dead = false;
                    }
                    if (!target.dead) {
                        target.currentAnim = -1;
                        break;
                    }
                } else {
                    // The mirror of the horizontal case. The centre column decides the move, and
                    // the side probes, pushed out by idleFrame, pick anim 2 (left passed) or 3
                    // (right passed) when it is refused.
                    boolean rightFree = true;
                    boolean leftFree;
                    if (!canMoveTo(ax - dw - target.idleFrame, (backward ? -step - hh : step) + ay)) {
                        target.dead = false;
                        leftFree = false;
                    } else {
                        leftFree = true;
                    }
                    int rightX = ax + dw;
                    if (!canMoveTo(target.idleFrame + rightX, (backward ? -step - hh : step) + ay)) {
                        target.dead = false;
                        rightFree = false;
                    }
                    if (canMoveTo(ax, (backward ? -step - hh : step) + ay)) {
                        target.dead = true;
                    } else {
                        target.dead = false;
                    }
                    if (!target.dead) {
                        if (leftFree) {
                            target.currentAnim = 2;
                            break;
                        }
                        if (rightFree) {
                            target.currentAnim = 3;
                            break;
                        }
                        target.currentAnim = -1;
                        break;
                    }
                }
                if (target.dead) {
                    ay = (short) ((short) (backward ? -step : step) + ay);
                    moved = Math.abs(step) + moved;
                }
            }
        }
        // The position is written back once, after both axes, so a blocked axis keeps whatever
        // partial distance was covered.
        target.anchorX = ax;
        target.anchorY = ay;
        // After a move, talk triggers are checked at the unit's anchor and at the player's nose
        // point. A hit resets the player's current action.
        if (target.state == (byte) 3 && target.layer != (byte) 2 && target.layer != (byte) 3) {
            int[] pt = getNosePosition(player);
            if (checkTalkTrigger(ax, ay) || checkTalkTrigger(pt[0], pt[1])) {
                player.resetAction(true);
            }
        }
    }

    @Override
    public final void onEvent(ScriptEngine engine, String str) {
        System.out.println(">>>mapDraw callApi:" + str);
        // Commands with the "3_" prefix are routed before any name match.
        if (str.startsWith("3_")) {
            handleScriptCommand(engine, str);
        } else if (str.equals("changePlayerAction")) {
            player.baseAction = (byte) (engine.popInt() * 8);
        } else if (str.equals("addArrow")) {
            // Arguments are popped in reverse push order, and Java evaluates call arguments left
            // to right: after the unused last argument comes the row, whose bottom edge is the
            // flame's anchor y (row 3 gives 64), then the column, whose centre is its x (column 2
            // gives 40).
            engine.popInt();
            addEffect((engine.popInt() + 1) * 16, (engine.popInt() * 16) + 8);
        } else if (str.equals("addGoods")) {
            int type = engine.popInt();
            int a = engine.popInt();
            int b = engine.popInt();
            // The item is created only when the last popped flag is 1, with x taken from b and y
            // from a.
            if (engine.popInt() == 1) {
                Item g = Item.create(type);
                g.anchorX = (short) b;
                g.anchorY = (short) a;
                g.boundsX = (short) b;
                g.boundsY = (short) a;
                droppedItems.addElement(g);
                dirty = true;
            }
        } else if (str.equals("addArrowXY")) {
            addEffect(engine.popInt(), engine.popInt());
        } else if (str.equals("setNowCamera")) {
            mapBottom = (short) (camera.getViewY() + com.basic.GameScreen.screenHeight);
            mapRight = (short) (camera.getViewX() + com.basic.GameScreen.screenWidth);
            mapTop = (short) camera.getViewY();
            mapLeft = (short) camera.getViewX();
        } else if (str.equals("setOldCamera")) {
            mapBottom = camera.pixelHeight;
            mapRight = camera.pixelWidth;
            mapTop = 0;
            mapLeft = 0;
        } else if (str.equals("addNpcSprite")) {
            String actionName = engine.popString();
            String spritePath = engine.popString();
            ((RouteNpc) findUnitInList(engine.popInt(), npcs)).shadowSprite = com.basic.SpriteCache.getSprite(spritePath, actionName);
        } else if (str.equals("bossCartoon")) {
            int index = engine.popInt();
            Hero target = (Hero) findUnitInList(engine.popInt(), enemies);
            if (target != null) {
                target.subState = (byte) index;
                target.layer = 0;
                // The calling script is paused and kept in storyScript until the boss has played
                // sequence index once (tick). An unknown enemy id leaves the script running and
                // changes nothing.
                storyScript = engine;
                engine.setRunning(false);
                bossCartoonPlaying = true;
                bossAiEnabled = true;
            }
        } else if (str.equals("getKillEnemy")) {
            engine.pushInt(cellSize);
        } else if (str.equals("getPlayerLevel")) {
            engine.pushInt(player.level);
        } else if (str.equals("setPlayerLevel")) {
            player.levelUpTo(engine.popInt());
        } else if (str.equals("clearEnemy")) {
            int unitType = engine.popInt();
            // The loop walks backwards so that removeElementAt does not shift an unvisited element
            // into the current index.
            for (int i = enemies.size() - 1; i >= 0; i--) {
                if (((Hero) enemies.elementAt(i)).unitType == unitType) {
                    enemies.removeElementAt(i);
                }
            }
            // Clearing type 2 also empties the reserve queue.
            if (unitType == 2) {
                bullets.removeAllElements();
            }
            dirty = true;
        } else if (str.equals("setBossAiLevel")) {
            bossSkillThreshold = (byte) engine.popInt();
            // The boss target is dropped so that it is chosen again under the new level.
            bossAiTarget = null;
        } else if (str.equals("setBossState")) {
            int a = engine.popInt();
            int b = engine.popInt();
            // The boss id must exist in enemies, because the result is dereferenced unchecked.
            Hero boss = (Hero) findUnitInList(engine.popInt(), enemies);
            boss.layer = (byte) b;
            boss.subState = (byte) a;
        } else if (str.equals("setRunBoss")) {
            bossAiEnabled = engine.popBoolean();
        } else if (str.equals("playerChange")) {
            if (engine.popBoolean()) {
                player.sprite.imageHandle = player.pendingAction;
            } else {
                com.basic.SpriteCache.resetFrameTable(player.sprite.imageHandle);
                player.sprite.imageHandle = 82;
                // The current frame is saved before the temporary animation 8 used for the sword
                // overlap, then restored.
                int now = player.sprite.getAnimIndex();
                player.playAnim(8);
                player.setWeaponEffect(com.basic.SpriteCache.getSpriteCached("/sword.sprite", "sword2_0", com.basic.GameUtil.paused));
                player.playAnim(now);
            }
        } else if (str.equals("setHintSite")) {
            // Tile coordinates are converted to the tile centre, so tile 5 becomes pixel 88.
            targetX = (short) ((engine.popInt() * 16) + 8);
            targetY = (short) ((engine.popInt() * 16) + 8);
            arrowVisible = true;
            arrowTimer = 20;
        } else if (str.equals("addMission")) {
            // The strings are popped in reverse, so place is the last pushed value and title the
            // first.
            String place = engine.popString();
            String description = engine.popString();
            String giver = engine.popString();
            String title = engine.popString();
            int key = engine.popInt();
            ConfigData data = findMission(key);
            // A known id updates the existing entry in place, and an unknown one is appended.
            if (data == null) {
                data = new ConfigData();
                data.missionId = (byte) key;
                missions.addElement(data);
                System.out.println("添加任务---id" + key);
            } else {
                System.out.println("更新任务---id" + key);
            }
            data.title = title;
            data.giver = giver;
            data.description = description;
            data.place = place;
        } else if (str.equals("removeMission")) {
            int key = engine.popInt();
            int size = missions.size();
            for (int i = 0; i < size; i++) {
                ConfigData data = (ConfigData) missions.elementAt(i);
                if (data.missionId == key) {
                    if (data.npcId != 0) {
                        RouteNpc npc = (RouteNpc) findUnitInList(data.npcId, npcs);
                        if (npc != null) {
                            npc.backSprite = null;
                        }
                    }
                    // The method returns right after the removal, so the index shift from
                    // removeElementAt does not matter. Only the first matching entry is removed.
                    missions.removeElementAt(i);
                    return;
                }
            }
        } else if (str.equals("missionIsOver")) {
            engine.pushBoolean(isQuestDone(engine.popInt()));
        } else if (str.equals("setMissionFinish")) {
            boolean flag = engine.popBoolean();
            int key = engine.popInt();
            ConfigData data = findMission(key);
            if (data != null) {
                data.finished = flag;
            } else {
                System.out.println("任务已删除  " + key);
            }
        } else if (str.equals("setMissionLabel")) {
            String str2 = engine.popString();
            String label = engine.popString();
            int key = engine.popInt();
            ConfigData data = findMission(key);
            if (data != null) {
                data.finished = false;
                // The label must split on '|' into at least four parts, and a part of "#" keeps
                // the current field. All counters and lists are cleared first, so str2 fully
                // replaces the old objectives.
                String[] splitedLabel = com.basic.GameUtil.split(label, '|');
                if (!"#".equals(splitedLabel[0])) {
                    data.title = splitedLabel[0];
                }
                if (!"#".equals(splitedLabel[1])) {
                    data.giver = splitedLabel[1];
                }
                if (!"#".equals(splitedLabel[2])) {
                    data.description = splitedLabel[2];
                }
                if (!"#".equals(splitedLabel[3])) {
                    data.place = splitedLabel[3];
                }
                data.itemGoalCount = 0;
                data.enemyGoalCount = 0;
                data.enemyIds = null;
                data.enemyCounts = null;
                data.enemyTargets = null;
                data.itemIds = null;
                data.itemCounts = null;
                data.itemTargets = null;
                int i = 0;
                // The scan walks every character. '#' is followed by a one-digit count n and n
                // six-character entries, each a 3-digit byte and a 3-digit int, so
                // "#2001005002010" adds (1,5) and (2,10). '@' is followed by two 3-digit ints, so
                // "@012003" adds the record (12,3). A single digit caps n at 9.
                while (i < str2.length()) {
                    if (str2.charAt(i) == '#') {
                        int count = Integer.parseInt(str2.substring(i + 1, i + 2));
                        for (int j = 0; j < count; j++) {
                            addEnemyGoal(data, (byte) Integer.parseInt(str2.substring((i + 2) + (j * 6), (i + 5) + (j * 6))), Integer.parseInt(str2.substring((i + 5) + (j * 6), (i + 8) + (j * 6))));
                        }
                    } else if (str2.charAt(i) == '@') {
                        addItemGoal(data, Integer.parseInt(str2.substring(i + 1, i + 4)), Integer.parseInt(str2.substring(i + 4, i + 7)));
                    }
                    i++;
                }
            } else {
                System.out.println("任务已删除  " + key);
            }
        } else if (str.equals("addMissionEnemy")) {
            int a = engine.popInt();
            int b = engine.popInt();
            ConfigData data = findMission(engine.popInt());
            if (data != null) {
                addEnemyGoal(data, (byte) b, a);
            }
        } else if (str.equals("addMissionProp")) {
            int a = engine.popInt();
            int b = engine.popInt();
            ConfigData data = findMission(engine.popInt());
            if (data != null) {
                addItemGoal(data, b, a);
            }
        } else if (str.equals("addMissionArmEnemy")) {
            int a = engine.popInt();
            ConfigData data = findMission(engine.popInt());
            if (data != null) {
                data.armEnemyId = (byte) a;
            }
        } else if (str.equals("addMissionEvaluate")) {
            int a = engine.popInt();
            int b = engine.popInt();
            ConfigData data = findMission(engine.popInt());
            if (data != null) {
                data.endIndex = (byte) a;
                data.mode = (byte) b;
            }
        } else if (str.equals("getMissionName")) {
            ConfigData data = findMission(engine.popInt());
            if (data != null) {
                engine.pushString(data.title);
            }
        } else if (str.equals("setMissionScript")) {
            String script = engine.popString();
            ConfigData data = findMission(engine.popInt());
            if (data != null) {
                data.script = script;
            }
        } else if (str.equals("setMissionNpc")) {
            int a = engine.popInt();
            ConfigData data = findMission(engine.popInt());
            if (data != null) {
                // The old NPC loses its marker sprite before the entry points at the new one.
                RouteNpc npc = (RouteNpc) findUnitInList(data.npcId, npcs);
                if (npc != null) {
                    npc.backSprite = null;
                }
                data.npcId = (byte) a;
            }
        } else if (str.equals("addMissionNpc")) {
            int spriteId = engine.popInt();
            int a = engine.popInt();
            // A negative sprite id removes the mission marker from the NPC instead of setting one.
            if (spriteId < 0) {
                RouteNpc npc = (RouteNpc) findUnitInList(a, npcs);
                if (npc != null) {
                    npc.backSprite = null;
                }
                removeMissionNpc(a);
            } else {
                setMapEntry((short) a, (short) spriteId);
            }
        } else if (str.equals("addPlayerAttribute")) {
            player.resetCount += (short) engine.popInt();
        } else if (str.equals("addFire")) {
            String map = engine.popString();
            fireType = (byte) engine.popInt();
            fieldOffset = (short) engine.popInt();
            int len = map.length();
            // The map is read two characters at a time, so its length must be even unless the last
            // pair starts with '+'. "0512" becomes {5,12}, and a pair starting with '+' gets a
            // random value from two randomRange draws.
            eventQueue = new byte[(len + 1) / 2];
            for (int i2 = 0; i2 < len; i2 += 2) {
                if (map.substring(i2, i2 + 1).equals("+")) {
                    eventQueue[i2 / 2] = (byte) ((com.basic.GameUtil.randomRange(2, 4) * 10) + com.basic.GameUtil.randomRange(1, 5));
                } else {
                    eventQueue[i2 / 2] = (byte) Integer.parseInt(map.substring(i2, i2 + 2));
                }
            }
            eventIndex = 0;
            // A new fire pattern restarts at kind 0 and index 10.
            eventDelay = 10;
        } else if (str.equals("setIsSave")) {
            GameMenu.autoScroll = engine.popBoolean();
        } else if (str.equals("getIsSave")) {
            engine.pushBoolean(GameMenu.autoScroll);
        } else if (str.equals("setCamera")) {
            // All four values are tile counts, multiplied by 16 to give pixels.
            mapBottom = (short) (engine.popInt() * 16);
            mapRight = (short) (engine.popInt() * 16);
            mapTop = (short) (engine.popInt() * 16);
            mapLeft = (short) (engine.popInt() * 16);
        } else if (str.equals("setShowAreaNoBlack")) {
            // This differs from setShowArea only in leaving boundsVisible false.
            boundsVisible = false;
            setViewBounds(engine);
        } else if (str.equals("setShowArea")) {
            boundsVisible = true;
            setViewBounds(engine);
        } else if (str.equals("backShowArea")) {
            boundsVisible = false;
            // Banner and camera limits return to the whole map, which matches setOldCamera plus
            // the banner reset.
            viewBottom = camera.pixelHeight;
            viewRight = camera.pixelWidth;
            viewTop = 0;
            viewLeft = 0;
            mapBottom = camera.pixelHeight;
            mapRight = camera.pixelWidth;
            mapTop = 0;
            mapLeft = 0;
        } else if (str.equals("setCanAttack")) {
            autoFire = engine.popBoolean();
        } else if (str.equals("searchWay")) {
            int direction = engine.popInt();
            int a = engine.popInt();
            int b = engine.popInt();
            int unitId = engine.popInt();
            // Unit id 0 means the player. The script is paused and kept in callback only when
            // the unit exists, and keeps running otherwise.
            RouteNpc npc = unitId == 0 ? player : (RouteNpc) findUnitInList(unitId, npcs);
            if (npc != null) {
                npc.chasing = true;
                npc.boundsX = (short) b;
                npc.boundsY = (short) a;
                npc.layer = 40;
                npc.savedDir = (byte) direction;
                engine.setRunning(false);
                callback = engine;
            }
        } else if (str.equals("setNpcLayout")) {
            int anim = engine.popInt();
            int unitId = engine.popInt();
            if (unitId == 0) {
                player.useExtendedMove = true;
                player.moveAnim = (short) anim;
            } else {
                RouteNpc npc = (RouteNpc) findUnitInList(unitId, npcs);
                if (npc != null) {
                    npc.useExtendedMove = true;
                    npc.moveAnim = (short) anim;
                }
            }
        } else if (str.equals("resetNpcLayout")) {
            int unitId = engine.popInt();
            if (unitId == 0) {
                player.useExtendedMove = false;
            } else {
                RouteNpc npc = (RouteNpc) findUnitInList(unitId, npcs);
                if (npc != null) {
                    npc.useExtendedMove = false;
                }
            }
        } else if (str.equals("setNpcCollision")) {
            int width = engine.popInt();
            int height = engine.popInt();
            RouteNpc npc = (RouteNpc) findUnitInList(engine.popInt(), npcs);
            if (npc != null) {
                // The first value popped is stored as hitHeight and the second as hitWidth.
                npc.hitWidth = (short) height;
                npc.hitHeight = (short) width;
            }
        } else if (str.equals("setMultiple")) {
            // This multiplier is static, so it applies to every Hero.
            Hero.damageMultiplier = (byte) engine.popInt();
        } else {
            handleCommand(engine, str);
        }
    }

    /**
     * Draws either the full-screen world map menu or the battle view with its overlays. Later
     * calls sit on higher layers: 2000 for world UI, 2100 and 2110 for the map menu, 2200 for the
     * letterbox bars.
     */
    @Override
    public final void paint(javax.microedition.graphics.Graphics g) {
        int i;
        byte byte0 = 0;
        int k = byte0 + 0;

        if (this.inMenu) {
            busy = false;

            SpriteCache.addPrimitive(0, 0,
                    GameScreen.screenWidth,
                    GameScreen.screenHeight, true, 0, 0, 2100);
            SpriteCache.drawFrame(217, mapOffsetX + k, mapOffsetY + byte0, 0, 0, 2100);

            int label1X = 0;
            int label1Y = 0;
            for (int m = 0; m < this.pointX.length; m++) {
                // pointStates[m][1] must be 1 for a point to appear. pointStates[m][0] picks the
                // icon: 0 uses the 24x15 frame, 1 uses the 9x9 frame. The selected point uses the
                // first cell and the others use the second.
                if (pointStates[m][1] == 1) {
                    if (pointStates[m][0] == 0) {
                        if (m == this.selectedIndex) {
                            SpriteCache.queueFrame(140, this.pointX[m] + mapOffsetX + k, this.pointY[m] + mapOffsetY + byte0, 0, 0, 24, 15, 0, 0, 2100);
                            label1X = this.pointX[m] + mapOffsetX + k + 15;
                            label1Y = this.pointY[m] + mapOffsetY + byte0 + 10;
                        } else {
                            SpriteCache.queueFrame(140, this.pointX[m] + mapOffsetX + k, this.pointY[m] + mapOffsetY + byte0, 24, 0, 24, 15, 0, 0, 2100);
                        }
                    } else if (pointStates[m][0] == 1) {
                        if (m == this.selectedIndex) {
                            SpriteCache.queueFrame(141, this.pointX[m] + mapOffsetX + k, this.pointY[m] + mapOffsetY + byte0, 0, 0, 9, 9, 0, 0, 2100);
                            label1X = this.pointX[m] + mapOffsetX + k + 5;
                            label1Y = this.pointY[m] + mapOffsetY + byte0 + 5;
                        } else {
                            SpriteCache.queueFrame(141, this.pointX[m] + mapOffsetX + k, this.pointY[m] + mapOffsetY + byte0, 9, 0, 9, 9, 0, 0, 2100);
                        }
                    }
                    // The name label waits until selectDelay passes 5 frames. The box then grows
                    // from half size (labelScale 1) to full size (labelScale 2), and only then is
                    // the text drawn.
                    if ((m == this.selectedIndex) && this.menuState == 0) {
                        GameMenu.clickPos[0] = label1X;
                        GameMenu.clickPos[1] = label1Y;
                        if (this.selectDelay > 5) {
                            int boxHeight = GameScreen.fontLineHeight + 6;
                            int boxWidth = GameScreen.font.measureWidth(this.pointNames[m]) + 10;
                            int boxX = label1X - 10;
                            int boxY = label1Y + 22;
                            // Keeps the label box on screen by pulling it back from the right and
                            // bottom edges.
                            if (boxX + boxWidth > GameScreen.screenWidth) {
                                boxX = GameScreen.screenWidth - boxWidth;
                            }
                            if (boxY + boxHeight > GameScreen.screenHeight) {
                                boxY = GameScreen.screenHeight - boxHeight;
                            }
                            GameMenu.drawBorderedPanel(boxX, boxY, (boxWidth * this.labelScale) / 2, (boxHeight * this.labelScale) / 2, 12103246, 15788455, (byte) 2, 2110);
                            if (this.labelScale >= 2) {
                                SpriteCache.addText(this.pointNames[m], boxX + 5, boxY + 4, 0, 4006668, 2110);
                            } else {
                                this.labelScale++;
                            }
                        } else {
                            this.selectDelay++;
                        }
                    }
                }
            }

            if (this.menuState == 1) {
                int boxLeft = 0 + 0;
                if (menuBackground == null) {
                    menuBackground = SpriteCache.createSolidImage(160, 120, 0x000066);
                }
                for (i = 0; i < 4; i++) {
                    // Four 160x120 tiles in a 2x2 grid cover a 320x240 area. i / 2 picks the
                    // column and i % 2 picks the row.
                    SpriteCache.addImage(menuBackground, i / 2 * 160 + boxLeft, i % 2 * 120 + 0, byte0, 2100);
                }

                if (this.detailText != null) {
                    GameMenu.drawBorderedPanel(0 + 20, 0 + 41, GameScreen.screenWidth - 40, 75, 4868682, 0, (byte) 2, 2100);
                    SpriteCache.enableClip(0 + 20, 0 + 41, GameScreen.screenWidth - 40, 75);
                    GameUtil.drawScrollingText(this.detailText, 0 + 25, 0 + 44, (GameScreen.screenWidth - 40 - 10), 67, 0, 5914657, 16768957, 2100);
                    SpriteCache.disableClip();
                    GameMenu.drawChoiceList(boxLeft + 120, 0 + 76, 2100);
                }
            }

            GameMenu.drawHand();
        } else {
            if (camera != null) {
                if (GameScreen.hasScreen(GameScreen.gameMenu) && !GameMenu.enabled) return;

                camera.paint(g);

                // Blanks everything above mapTop and below mapBottom, then draws a border
                // strip along each edge.
                if (boundsVisible) {
                    SpriteCache.addPrimitive(0, 0,
                            GameScreen.screenWidth, mapTop - camera.getViewY(),
                            true, 0, 0, 2000);
                    SpriteCache.addPrimitive(0, mapBottom - camera.getViewY(),
                            width, GameScreen.screenHeight - (mapBottom - camera.getViewY()),
                            true, 0, 0, 2000);

                    // The + 1 adds a tile for the partial column at the edge. For example, a 240
                    // wide screen gives 240 / 32 + 1 = 8 tiles, which covers 256 pixels.
                    int tileCount = GameScreen.screenWidth / 32 + 1;
                    for (int tile = 0; tile < tileCount; tile++) {
                        SpriteCache.addImageSprite(94, tile * 32, mapTop - camera.getViewY(), 0);
                        SpriteCache.drawFrame(94, tile * 32, mapBottom - camera.getViewY(), 4, 1, 2000);
                    }
                }

                int centerX = GameScreen.screenWidth / 2;
                // The banner grows by a quarter of fontHeight + 2 each frame. Its text appears
                // only once it is fully grown, and it hides after more than 20 grown frames.
                if (bannerShowing && TransitionEffect.done) {
                    boolean grown = true;
                    if (bannerWidth < 200 - 28) {
                        grown = false;
                        bannerWidth += 28;
                    }
                    bannerWidth = (short) (GameScreen.screenWidth + 8);
                    if (bannerHeight < GameScreen.fontLineHeight + 2) {
                        grown = false;
                        bannerHeight += (GameScreen.fontLineHeight + 2) / 4;
                    }
                    GameScreen.drawTiledBackground(centerX - (bannerWidth >> 1), 80 - (bannerHeight >> 1), bannerWidth, bannerHeight);
                    if (grown) {
                        if (++bannerTicks > 20)
                            bannerShowing = false;
                        SpriteCache.addText(bannerText, centerX, 80 - GameScreen.fontLineHeight / 2, 2, 16777215, 2000);
                    }
                }
            }
            int index;
            if (activeActors != null) {
                index = activeActors.length;
                for (int actor = 0; actor < index; actor++) {
                    if (activeActors[actor] != null && activeActors[actor].visible) {
                        activeActors[actor].moveTo(activeActors[actor].anchorX - camera.getViewX(), activeActors[actor].anchorY - camera.getViewY());
                    }
                }
            }
            // Each scene object is updated and drawn from the end of the list to the start.
            for (index = sceneObjects.size() - 1; index >= 0; index--) {
                SpriteActor spriteActor = (SpriteActor) sceneObjects.elementAt(index);
                spriteActor.update();
                spriteActor.moveTo(spriteActor.anchorX - camera.getViewX(), spriteActor.anchorY - camera.getViewY());
            }
            for (index = droppedItems.size() - 1; index >= 0; index--) {
                Item item = (Item) droppedItems.elementAt(index);
                // A dropped item waits 50 frames and then plays the shared Item.sharedSprite animation.
                // When that animation reaches its last frame, the item goes back to waiting. Every
                // waiting item calls update on the same shared sprite in the same frame.
                if (item.lifetime < 50) {
                    item.lifetime++;
                } else {
                    if (Item.sharedSprite == null) {
                        Item.sharedSprite = SpriteCache.getSprite("/ui/wqjf.sprite", "/ui/wqjf.png");
                    }
                    Item.sharedSprite.update();
                    Item.sharedSprite.drawAt(item.anchorX - camera.getViewX(), item.anchorY - camera.getViewY(), item.anchorY - camera.getViewY());
                    if (Item.sharedSprite.isLastFrame()) {
                        item.lifetime = 0;
                    }
                }

            }
            index = skillEffects.size();
            for (int effect = 0; effect < index; effect++) {
                ((SkillEffect) skillEffects.elementAt(effect)).draw();
            }

            if (effectLayers != null) {
                for (int layer = 0; layer < effectLayers.length; layer++) {
                    if (effectLayers[layer] != null) {
                        for (int entry = effectLayers[layer].size() - 1; entry >= 0; entry--) {
                            // Each entry is a pair: [0] is the base sprite and [1] is an optional
                            // animated sprite drawn at the same spot. Both get their world
                            // position written back after drawing, so the next frame reads world
                            // coordinates again.
                            Sprite pair[] = (Sprite[]) effectLayers[layer].elementAt(entry);
                            int x = pair[0].getPosX();
                            int y = pair[0].getPosY();
                            pair[0].drawAt(x - camera.getViewX(), y - camera.getViewY(), 2000);
                            pair[0].setPosition(x, y);
                            if (pair[1] != null) {
                                pair[1].update();
                                pair[1].drawAt(x - camera.getViewX(), y - camera.getViewY(), 2000);
                                pair[1].setPosition(x, y);
                            }
                        }
                    }
                }
            }

            if (effectActive) {

                effectSprite.drawFrame(null, effectX - camera.getViewX(), effectY - camera.getViewY(), 2000);
                effectSprite.update();
                // Counts one loop each time the last frame is reached. After effectLoopCount
                // loops, the effect ends and the waiting script resumes once.
                if (effectSprite.isLastFrame())
                    effectLoops++;
                if (effectLoops >= effectLoopCount) {
                    effectActive = false;
                    effectSprite = null;
                    if (callback != null) {
                        callback.setRunning(true);
                        callback = null;
                    }
                }
            }
            if (hudVisible && !TextMenu.boxOpen) {

                int centerX = GameScreen.screenWidth >> 1;
                short bottom = GameScreen.screenHeight;

                if (faceBackground == null) {
                    faceBackground = SpriteCache.getSprite("/face_bg.sprite", "/face_bg.png");
                }
                faceBackground.drawFrame(null, centerX, bottom, 2000);

                // The shown values fall 2 per frame toward the real hp and rage, which leaves a
                // trailing bar after damage. Rises are shown at once.
                if (shownHp > player.hp) {
                    shownHp = shownHp - 2;
                } else {
                    shownHp = player.hp;
                }
                if (shownRage > player.rage) {
                    shownRage = shownRage - 2;
                } else {
                    shownRage = player.rage;
                }

                // Each bar is 24 pixels tall, and the source offset is the missing share of it.
                // For example, total 200 and hp 150 gives (200 - 150) * 24 / 200 = 6 pixels.
                // getTotalHp() and maxRage must not be zero.
                SpriteCache.queueFrame(114, centerX - 89 - 40, bottom - 3, 0, Math.max(player.getTotalHp() - shownHp, 0) * 24 / player.getTotalHp(), 24, 24, 4, 0, 2000);
                SpriteCache.queueFrame(113, centerX - 89 - 40, bottom - 3, 0, Math.max(player.getTotalHp() - player.hp, 0) * 24 / player.getTotalHp(), 24, 24, 4, 0, 2000);
                SpriteCache.queueFrame(146, centerX + 89 + 40, bottom - 3, 0, Math.max(player.maxRage - shownRage, 0) * 24 / player.maxRage, 24, 24, 5, 0, 2000);
                SpriteCache.queueFrame(145, centerX + 89 + 40, bottom - 3, 0, Math.max(player.maxRage - player.rage, 0) * 24 / player.maxRage, 24, 24, 5, 0, 2000);

                //绘制经验值条
                SpriteCache.addPrimitive(centerX - 50 - 40, bottom - 5, (player.expPending * 143) / player.sumExp(player.level), 2, true, 0, 15714888, 2000);

                //绘制等级数字
                GameUtil.drawNumber(156, "" + player.level, centerX + 37 + 40, bottom - 8, 5, 7, 2000, 1, 0);

                //绘制升级
                if (frameCounter % 10 <= 3 && Hero.levelUps > 0) {
                    // Blinks the level-up icon: it shows on 4 of every 10 frames, while frameCounter
                    // % 10 is 0 to 3.
                    SpriteCache.drawFrame(206, 34, GameScreen.screenHeight - 33, 4, 0, 2000);
                }

                drawSlotsUi();

            }

            if (bossAiTarget != null) {
                // The panel is at least 75 wide, or the name width plus 16, and sits against the
                // right edge. The fill is (max - 18) * hp / totalHp, so totalHp must not be zero.
                int max = Math.max(75, GameScreen.font.measureWidth(bossAiTarget.displayName) + 16);
                int left = GameScreen.screenWidth - max;
                String name = bossAiTarget.displayName;
                int currentHp = bossAiTarget.hp;
                int totalHp = bossAiTarget.getTotalHp();

                GameMenu.drawTiledImage(77, left, 0, max,
                        GameScreen.fontLineHeight + 15, 5914657);
                SpriteCache.addText(name, left + max / 2, 3,
                        2, 16777215, 2000);
                SpriteCache.addPrimitive(left + 8, GameScreen.fontLineHeight + 4,
                        max - 16, 7, true, 0, 4402439, 2000);
                SpriteCache.addPrimitive(left + 9, GameScreen.fontLineHeight + 5,
                        (max - 18) * currentHp / totalHp, 5, true, 0, 16318498, 2000);
                // Hides the boss bar after 25 frames, or at once when the boss reaches 0 hp.
                if (++bossBarTicks > 25 || bossAiTarget.hp <= 0) {
                    bossBarTicks = 0;
                    bossAiTarget = null;
                }
            }
            // markerDelay -1 turns the marker off. 0 waits one frame, and from 1 on the box is
            // drawn every frame.
            if (markerDelay >= 0) {
                if (markerDelay <= 0) {
                    markerDelay++;
                } else {

                    SpriteCache.addPrimitive(markerX - 15 - camera.getViewX(),
                            markerY - 17 - camera.getViewY(), 42, 180, true, 0, 16317688, markerLayer);

                }

            }
            //目标在屏幕外时显示指向目标的箭头
            if (arrowVisible) {
                // Tests the target as a 1x1 point against the screen. The arrow turns off for good
                // once the target is on screen.
                if (GameUtil.isIntersecting(targetX - camera.getViewX(), targetY - camera.getViewY(), 1, 1, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight)) {
                    arrowVisible = false;
                } else {
                    if (arrowSprite == null) {
                        arrowSprite = SpriteCache.getSprite("/arrow.sprite", "/arrow.png");
                    }
                    // Blink cycle: the arrow is drawn while the timer is above 0, which is 17
                    // frames after a reset to 18. It is then hidden from 0 down to -101, which is
                    // 102 frames, before the timer resets.
                    arrowTimer--;
                    if (arrowTimer <= 0) {
                        if (arrowTimer < -100) {
                            arrowTimer = 18;
                        }
                    } else {
                        int dx = player.anchorX - targetX;
                        int dy = player.anchorY - targetY;
                        // The larger axis gap picks the arrow, and a tie goes to the horizontal. 0
                        // means up, 1 down, 2 left and 3 right, matching the cases below, where 2
                        // falls to default.
                        if (Math.abs(player.anchorX - targetX) >= Math.abs(player.anchorY - targetY)) {
                            if (dx > 0) {
                                i = 2;
                            } else {
                                i = 3;
                            }
                        } else {
                            if (dy > 0) {
                                i = 0;
                            } else {
                                i = 1;
                            }
                        }
                        arrowSprite.setSequence(i);
                        arrowSprite.update();
                        switch (i) {
                            case 0:
                                arrowSprite.drawAt(GameScreen.screenWidth / 2, 52, 2000);
                                break;
                            case 1:
                                arrowSprite.drawAt(GameScreen.screenWidth / 2,
                                        GameScreen.screenHeight - 2, 2000);
                                break;
                            case 3:
                                arrowSprite.drawAt(GameScreen.screenWidth - 25 - 2,
                                        GameScreen.screenHeight / 2 + 21,
                                        2000);
                                break;
                            default:
                                arrowSprite
                                        .drawAt(27, GameScreen.screenHeight / 2 + 21, 2000);
                                break;
                        }
                    }
                }
            }
            drawMessages(GameScreen.screenWidth - 1,
                    GameScreen.screenHeight * 3 / 4);
            drawBusySlots(player.anchorX
                    - camera.getViewX(),
                    player.anchorY
                            - camera.getViewY());

            drawCentered(GameScreen.screenHeight >> 1);
            GameScreen.hasScreen(GameScreen.gameMenu);
            if (flashing) {
                // Flashes on every other frame unless flashSolid is set. A flashEnd of 0 keeps
                // flashing until it is turned off elsewhere.
                if (++frameCount % 2 == 0 || flashSolid)
                    SpriteCache.addPrimitive(0, 0, GameScreen.screenWidth,
                            GameScreen.screenHeight, true, 0, flashColor, 2000);
                if (flashEnd != 0 && frameCount > flashEnd) {
                    flashing = false;
                    flashEnd = 0;
                    flashSolid = false;
                }
            }
            //上下黑边
            if (letterbox) {
                // Closing grows the bars by letterboxStep each frame up to letterboxLimit, then
                // resumes the waiting script. Opening shrinks both the limit and the height, and
                // the letterbox ends and input returns only once the limit is at most 1 and a
                // callback is waiting.
                if (letterboxClosing) {
                    if (letterboxHeight < letterboxLimit) {
                        letterboxHeight += letterboxStep;
                    } else {
                        if (callback != null) {
                            callback.setRunning(true);
                            callback = null;
                        }
                    }
                } else if (letterboxLimit > 1) {
                    letterboxLimit -= letterboxStep;
                    letterboxHeight -= letterboxStep;
                } else if (callback != null) {
                    letterbox = false;
                    busy = true;
                    callback.setRunning(true);
                    callback = null;
                    GameScreen.endPause();
                }

                SpriteCache.addPrimitive(0, 0, GameScreen.screenWidth, letterboxHeight, true, 0, 0, 2200);
                SpriteCache.addPrimitive(0, GameScreen.screenHeight - letterboxHeight, GameScreen.screenWidth, letterboxHeight, true, 0, 0, 2200);

            }
            if (dungeonStage != null) {
                dungeonStage.updateMultiplier();
                dungeonStage.render();
            }

            // Runs last, after everything for this frame has been queued.
            processQueue();

        }
    }

    //战斗角色初始化
    public final void initPlayer(boolean flag)
    {
        Hero hero = new Hero(this);
        hero.hitHeight = 8;
        hero.hitWidth = 16;
        hero.maxMoveX = 100;
        hero.maxMoveY = 100;
        if (difficulty == 0) {
            hero.sprite = SpriteCache.getSprite("/actor1.sprite", "/actor1.png");
            if (!flag)
                hero.setWeaponEffect(SpriteCache.getSpriteCached("/sword.sprite", "sword0_0", GameUtil.paused));
            hero.setAuraEffect(SpriteCache.getSpriteCached("/effect1.sprite", "effect1", GameUtil.paused));
        } else if (difficulty == 1) {
            hero.sprite = SpriteCache.getSprite("/actor2.sprite", "/actor2.png");
            if (!flag)
                hero.setWeaponEffect(SpriteCache.getSpriteCached("/sword1.sprite", "sword1_0", GameUtil.paused));
            hero.setAuraEffect(SpriteCache.getSpriteCached("/effect2.sprite", "effect2", GameUtil.paused));
        }

        hero.loadActor(difficulty);
        // Starts the shown bars at the real values, so a new hero does not play a draining
        // animation.
        shownHp = hero.hp;
        shownRage = hero.rage;
        BattleScene.player = hero;

    }

    @Override
    public final boolean handle(int typeId, int index, int x, int y, String data, int sequence) {
        int i;
        String[] fields = GameUtil.split(data, ',');

        System.out.println("objectID   =" + typeId);
        switch (typeId) {
            case 2:
                if (canSpawn) {
                    // Snaps to the 16 pixel grid: x to the tile center, y to the tile bottom. For
                    // example, x 37 and y 37 give tile (2, 2), so the spawn point is (40, 48).
                    Hero hero = new Hero(this);
                    // data lists enemy ids, and one is picked at random.
                    hero.loadFromEnemy(Integer.parseInt(fields[GameUtil.randomBelow(fields.length)]));
                    hero.spawnX = (short) (x / 16 * 16 + 8);
                    hero.spawnY = (short) ((y / 16 + 1) * 16);
                    hero.anchorX = hero.spawnX;
                    hero.anchorY = hero.spawnY;
                    hero.idleFrame = 4;
                    hero.attackFrame = 4;
                    hero.facing = 1;
                    hero.layer = 6;
                    hero.setCarried(SpriteCache.getSprite("/cxdh.sprite", "/cxdh.png"));
                    hero.paused = true;
                    addHero(hero);
                }
                break;
            case 3:
            case 8:
                System.out.println("TYPE_COLLECTION =8");
                Collectible collectible = new Collectible(this, 0);
                if (typeId == 8) {
                    collectible.kind = Collectible.npcKind;
                    if (npcTable == null) {
                        npcTable = GameUtil.loadTable("/gamedb/npc.db");
                    }
                    fields = GameUtil.getRowStrings(npcTable, data);
                    collectible.sprite = SpriteCache.getSprite(fields[1], fields[2]);

                    String[] payloadValues = GameUtil.split(fields[4], ',');
                    collectible.payload = new byte[payloadValues.length];
                    for (i = 0; i < payloadValues.length; i++) {
                        collectible.payload[i] = (byte) Integer.parseInt(payloadValues[i]);
                    }
                    String[] valueStrings = GameUtil.split(fields[5], ',');
                    collectible.values = new short[valueStrings.length];
                    for (i = 0; i < valueStrings.length; i++) {
                        collectible.values[i] = (short) Integer.parseInt(valueStrings[i]);
                    }
                    collectible.payloadLength = (byte) Integer.parseInt(fields[6]);
                    collectible.valueA = (short) Integer.parseInt(fields[7]);
                    collectible.valueB = (short) Integer.parseInt(fields[8]);
                } else if (typeId == 3) {
                    collectible.kind = Collectible.collectKind;
                    // index selects the sprite pair, and data is parsed as byte values.
                    collectible.sprite = SpriteCache.getSprite(Collectible.spritePaths[index], Collectible.imagePaths[index]);
                    collectible.payload = new byte[fields.length];
                    for (i = 0; i < fields.length; i++) {
                        collectible.payload[i] = (byte) Integer.parseInt(fields[i]);
                    }
                    collectible.valueA = 1000;
                }
                collectible.anchorX = (short) x;
                collectible.anchorY = (short) y;
                // Takes the hit size from the sprite bounds: [2] is the width and [3] is the
                // height.
                short bounds[] = collectible.sprite.getBounds();
                collectible.hitWidth = bounds[2];
                collectible.hitHeight = bounds[3];
                collectible.playAnim(0);
                // spawnChance is out of 1000. Collectibles of type 3 use 1000, so they are added
                // whenever randomBelow(1000) stays below 1000.
                if ((collectible.valueA) >= GameUtil.randomBelow(1000)) {
                    addActor(collectible);
                }
                break;

            case 4:
                addEffect(y, x);
                break;

            case 6:
                // An empty data string adds nothing and is only logged.
                if (!data.equals("")) {
                    System.out.println("obj   " + data);
                    String[] parts = GameUtil.split(data, ',');
                    SpriteActor spriteActor = new SpriteActor(this);
                    spriteActor.anchorX = (short) x;
                    spriteActor.anchorY = (short) y;
                    spriteActor.sprite = SpriteCache.getSprite(parts[0], parts[1]);
                    spriteActor.sprite.setSequence(index);
                    // The top byte of sequence is a flag, and a value of 1 turns on extended
                    // movement.
                    if (sequence >> 24 == 1) {
                        spriteActor.useExtendedMove = true;
                        spriteActor.moveAnim = 0;
                    }
                    addSceneObject(spriteActor);
                } else {
                    System.out.println("地图添加OBJ的ID错误");
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 绘制小地图
     * @param g
     */
    public final void paintMinimap(javax.microedition.graphics.Graphics g) {
        // Draws the map from the camera's tile onward, 2 pixels per cell, inside the 60x50 box at
        // (1, 1).
        if (minimapCells != null && camera != null) {
            int col = camera.viewX / 16;
            int firstRow = camera.viewY / 16;
            g.setColor(0);
            g.fillRect(1, 1, 60, 50);
            int px = 4;
            int color = 0;
            for (; col < minimapCells.length; col++) {
                int py = 4;
                for (int row = firstRow; row < minimapCells[col].length; row++) {

                    // Values outside 0 to 3 reuse the color of the previous cell.
                    switch (minimapCells[col][row]) {
                        case 0:
                            color = 5460819;
                            break;

                        case 1:
                            color = 0;
                            break;

                        case 2:
                            color = 13697024;
                            break;

                        case 3:
                            color = 2610722;
                            break;

                        default:
                            break;
                    }
                    g.setColor(color);
                    // The marked cell is drawn as 4x4, centered on its normal 2x2 spot.
                    if (col == markedCol && row == markedRow) {
                        g.fillRect(px - 2, py - 2, 4, 4);
                    } else {
                        g.fillRect(px, py, 2, 2);
                    }
                    py += 2;
                    // Rows stop after py 46, which gives 22 cells (4 to 46). Columns stop after px
                    // 56, which gives 27 cells (4 to 56).
                    if (py > 46) {
                        break;
                    }
                }
                px += 2;
                if (px > 57) {
                    break;
                }
            }
            if (minimapFrame == null)
            {
                minimapFrame = SpriteCache.getImage(77);
            }
            // The frame image is drawn last, on top of the cells.
            GameMenu.drawNinePatch(g, minimapFrame, 1, 1, 60, 50, false, 0);
        }
    }

   @Override
   public final void update() {
      if (this.state == 1) {
         switch(phase) {
         case 1:
            if (controllable) {
               if (this.inMenu) {
                  this.updateMenu();
                  return;
               }

               if (player.hp > 0 && player.layer != 3 && player.layer != 7 && player.layer != 4 && !player.dying && activeNpc == null) {
                  if (this.dungeonStage != null && this.dungeonStage.running) {
                     this.dungeonStage.updateInput();
                     return;
                  }

                  if (teachKeys != null) {
                     // Scans from the end so removing an entry does not shift any entry not yet
                     // visited. The break lets at most one entry match per tick.
                     for(int index = teachKeys.size() - 1; index >= 0; --index) {
                        if ((((Integer)teachKeys.elementAt(index)).intValue() & Flags.flags) != 0) {
                           // When loaded, only the matched entry is dropped. Otherwise the first
                           // match ends the whole list and resumes the script engine.
                           if (this.teachTalk) {
                              teachKeys.removeElementAt(index);
                           } else {
                              if (this.teachScript != null) {
                                 this.teachScript.setRunning(true);
                                 this.teachScript = null;
                              }

                              teachKeys = null;
                              annSprite = null;
                              controllable = this.lastControllable;
                           }
                           break;
                        }
                     }

                     // The loaded check comes first, so this never reads the list after the branch
                     // above set it to null.
                     if (this.teachTalk && teachKeys.size() == 0) {
                        if (this.teachScript != null) {
                           this.teachScript.setRunning(true);
                           this.teachScript = null;
                        }

                        teachKeys = null;
                     }
                  }

                  // A pending 2048 flag suppresses every action below for this tick. Otherwise
                  // only the first matching flag in this chain acts.
                  if (!Flags.consume(2048)) {
                     if (Flags.consume(4096)) {
                        this.useSlot(4);
                     } else if (Flags.consume(256)) {
                        this.useSlot(1);
                     } else if (Flags.consume(1024)) {
                        this.useSlot(2);
                     } else if (Flags.consume(16)) {
                        this.useSlot(0);
                     } else if (Flags.consume(2)) {
                        this.useSlot(3);
                     } else if (Flags.consume(4)) {
                        if (autoFire && !player.blocked) {
                           // Cycles through slots 0 to 4: repeated presses use 0, 1, 2, 3, 4, then
                           // 0 again.
                           this.useSlot(this.idleTicks);
                           this.idleTicks = ++this.idleTicks % 5;
                        }
                     } else if (Flags.consume(262144)) {
                        GameScreen.openNoteList();
                        player.resetAction(false);
                     } else if (Flags.consume(524288)) {
                        // The right soft key ran EventScript.run("init"); no EventScript exists in the game.
                     }
                  }

                  if (Flags.isSet(131136)) {
                     this.pickUpItems(true);
                     // Returning here also skips the area-cell marking at the end of this method.
                     if (!autoFire || player.blocked) {
                        return;
                     }

                     // Keeps the current frame when already in layer 2, so the animation continues
                     // instead of restarting at 0.
                     if (player.layer == 2) {
                        player.animStep = (byte)player.sprite.getFrameIndex();
                     } else {
                        player.animStep = 0;
                     }

                     player.layer = 2;
                  } else if (Flags.isSet(32800)) {
                     player.facing = 2;
                     player.layer = 1;
                     this.resolvePendingAction();
                     this.pickUpItems(false);
                  } else if (Flags.isSet(65664)) {
                     player.facing = 3;
                     player.layer = 1;
                     this.resolvePendingAction();
                     this.pickUpItems(false);
                  } else if (Flags.isSet(8200)) {
                     player.facing = 0;
                     player.layer = 1;
                     this.resolvePendingAction();
                     this.pickUpItems(false);
                  } else if (Flags.isSet(16896)) {
                     player.facing = 1;
                     player.layer = 1;
                     this.resolvePendingAction();
                     this.pickUpItems(false);
                  } else {
                     // With no direction held, all flags are cleared and the action is reset.
                     Flags.flags = 0;
                     player.resetAction(false);
                  }

                  // mark the cell under the player, restoring the one it left
                  if (this.minimapCells != null) {
                     // Cells are 16 pixels wide; an anchor of 40 falls in cell 2.
                     short cellX = (short)(player.anchorX / 16);
                     short cellY = (short)(player.anchorY / 16);
                     // Writes back the saved value of the cell just left. It then saves the new
                     // cell's value and marks that cell with 3. The upper bounds are checked
                     // before each write.
                     if (cellX != this.markedCol || cellY != this.markedRow) {
                        if (this.markedCol < this.minimapCells.length && this.markedRow < this.minimapCells[this.markedCol].length) {
                           this.minimapCells[this.markedCol][this.markedRow] = this.areaMode;
                        }

                        this.markedCol = cellX;
                        this.markedRow = cellY;
                        if (cellX < this.minimapCells.length && cellY < this.minimapCells[cellX].length) {
                           this.areaMode = this.minimapCells[cellX][cellY];
                           this.minimapCells[cellX][cellY] = 3;
                        }
                     }
                  }
               }
            }
         // Case 1 falls through to this empty default.
         default:
         }
      }
   }

   public final boolean loadRecord(int slot) {
      boolean ok = false;
      // The record name is "dxc_record" followed by the slot number, so slot 2 loads
      // "dxc_record2". A failed load shows a tip and returns false.
      if (!(recordStream = new RecordStream()).open("dxc_record" + slot, 1)) {
         GameScreen.showCueMessage("\u6ca1\u6709\u5b58\u6863", 2000, 200);
      } else {
         GameScreen.resetStack();
         // Set before the scene is shown. State 0 and zero ticks restart the scene's entry
         // sequence in mode 2.
         loading = true;
         this.entryMode = 2;
         this.zOrder = 0;
         this.state = 0;
         GameScreen.bringToFront(this);
         ok = true;
      }
      return ok;
   }

    @Override
    public final void release() {
        if (inMenu) {
            GameScreen.pointerVisible = false;
        } else {
            if (!GameScreen.hasScreen(GameScreen.gameMenu)) {
                // The pointer shows only when the player's battleState is not 1, input is enabled,
                // phase is 1 and no copy view is running. While a note screen is up, or while
                // a copy view runs, the pointer keeps whatever value it had.
                if (player.battleState != 1 && controllable && phase == 1) {
                    if (dungeonStage == null || !dungeonStage.running) {
                        GameScreen.pointerVisible = true;
                    }
                } else {
                    GameScreen.pointerVisible = false;
                }
            }
            int targetX = -1;
            int targetY = -1;
            // camera follows the target or a focused tile, kept inside the bounds
            scroll: {
                if (cameraMode == 2) {
                    if (cameraTarget == null) {
                        // With no target to follow, the camera neither moves nor releases
                        // cameraScript this tick.
                        break scroll;
                    }
                    targetX = cameraTarget.anchorX - GameScreen.screenWidth / 2;
                    targetY = cameraTarget.anchorY - GameScreen.screenHeight / 2;
                } else if (cameraMode == 1) {
                    // Tiles are 16 pixels, and the +8 aims at the tile centre. Tile 10 on a
                    // 240-wide screen gives 10*16+8-120 = 48.
                    targetX = focusTileX * 16 + 8 - GameScreen.screenWidth / 2;
                    targetY = focusTileY * 16 + 8 - GameScreen.screenHeight / 2;
                }
                // The max is applied before the min, so when the bounded area is narrower than the
                // screen, the right and bottom bound wins. If cameraMode is neither 1 nor 2, the
                // target stays -1 and the clamp pulls the view to the left and top bounds.
                int clampedX = Math.max(targetX, viewLeft);
                int clampedY = Math.max(targetY, viewTop);
                int destX = Math.min(clampedX, viewRight - GameScreen.screenWidth);
                int destY = Math.min(clampedY, viewBottom - GameScreen.screenHeight);
                // Eases the camera in. Each tick it moves half the remaining distance, capped at
                // cameraSpeed. Once that step is 2 or less it snaps the full remainder, so it
                // never stalls one pixel short. With a gap of 30 the steps are 10, 10, 5, then a
                // snap of 5.
                int stepX = Math.min(cameraSpeed, Math.abs(destX - camera.getViewX()) / 2);
                int stepY = Math.min(cameraSpeed, Math.abs(destY - camera.getViewY()) / 2);
                if (camera.getViewY() < destY) {
                    if (stepY <= 2) {
                        stepY = destY - camera.getViewY();
                    }
                } else if (camera.getViewY() > destY) {
                    if (stepY <= 2) {
                        stepY = destY - camera.getViewY();
                    } else {
                        stepY = -stepY;
                    }
                } else {
                    stepY = 0;
                }
                int dx = camera.getViewX() < destX ? stepX <= 2 ? destX - camera.getViewX() : stepX
                        : camera.getViewX() > destX ? stepX <= 2 ? destX - camera.getViewX() : -stepX : 0;
                camera.scrollBy(dx, stepY);
                // The waiting camera script resumes only once the view sits exactly on the
                // destination, and it is cleared so it resumes a single time. With cameraMode 2
                // and no target, the block is skipped and the script keeps waiting.
                if (camera.getViewX() == destX && camera.getViewY() == destY && cameraScript != null) {
                    cameraScript.setRunning(true);
                    cameraScript = null;
                }
            }
            // Builds four approach points around the player for types 1 and 5 to chase. Slot 0 is
            // 24 above (y - 24), slot 1 is 24 below, slot 2 is 30 left (x - 30) and slot 3 is 30
            // right. The enemy loop reads rows 0 to 3, so followSlots needs at least four rows of
            // two.
            for (int slot = 0; slot < followSlots.length; slot++) {
                followSlots[slot][0] = (short) ((slot == 2 ? -1 : 1) * 30 * (slot < 2 ? 0 : 1) + player.anchorX);
                followSlots[slot][1] = (short) ((slot == 0 ? -1 : 1) * 24 * (slot < 2 ? 1 : 0) + player.anchorY);
            }
            if (camera != null) {
                shakeFrame++;
                // Modes 1 and 2 alternate +amplitude and -amplitude on one axis, so each pair of
                // frames cancels. Mode 3 walks a 4-frame cycle of x+4, y-4, x-4, y+4 that returns
                // to the start. Mode 4 jitters both axes by 1 together.
                switch (shakeMode) {
                    case 1:
                        if (shakeFrame % 2 == 0) {
                            camera.viewY += shakeAmplitude;
                            break;
                        }
                        camera.viewY -= shakeAmplitude;
                        break;
                    case 2:
                        if (shakeFrame % 2 == 0) {
                            camera.viewX += shakeAmplitude;
                            break;
                        }
                        camera.viewX -= shakeAmplitude;
                        break;
                    case 3:
                        if (shakeFrame % 4 == 0) {
                            camera.viewX += 4;
                        } else if (shakeFrame % 4 == 2) {
                            camera.viewX -= 4;
                        }
                        if (shakeFrame % 4 == 1) {
                            camera.viewY -= 4;
                            break;
                        }
                        if (shakeFrame % 4 == 3) {
                            camera.viewY += 4;
                        }
                        break;
                    case 4:
                        if (shakeFrame % 2 == 0) {
                            camera.viewX++;
                        } else {
                            camera.viewX--;
                        }
                        if (shakeFrame % 2 == 0) {
                            camera.viewY++;
                            break;
                        }
                        camera.viewY--;
                        break;
                    default:
                        break;
                }
                // shakeTime 0 means no countdown: a shake started with 0 keeps running until
                // shakeMode is reset elsewhere. Any offset left when the shake stops is pulled
                // back by the scroll block on later ticks.
                if (shakeTime > 0 && --shakeTime == 0) {
                    shakeMode = 0;
                }
            }
            if (activeActors != null) {
                for (int i = 0; i < activeActors.length; i++) {
                    // Only the actors on screen are drawn by paint.
                    if (activeActors[i] != null) {
                        activeActors[i].visible = !isOffScreen(activeActors[i]);
                    }
                    // Actors in state 7 or disabled never update. Actors in state 5 update only
                    // while enemyRun.
                    if (activeActors[i] != null && activeActors[i].state != 7 && activeActors[i].enabled
                            && (activeActors[i].state != 5 || BattleScene.enemyRun)) {
                        activeActors[i].update();
                    }
                }
            }
            // -1 disables this trigger. It is disarmed after firing even when no script is
            // waiting.
            if (enemyCountTrigger != -1 && enemies.size() <= enemyCountTrigger) {
                // All three triggers share triggerScript. Whichever condition is met first runs
                // "main" and consumes it, so the others then fire with nothing to run.
                if (triggerScript != null) {
                    triggerScript.callFunctionByName("main");
                    triggerScript = null;
                }
                enemyCountTrigger = -1;
            }
            if (bossTarget != null) {
                // bossHpTrigger 0 means "on defeat", not "at 0 percent". Type 3 bosses must also
                // have bossDefeated set. In this method only boss subtype 1 sets it true, after
                // its defeat animation runs finishBattle.
                if (bossHpTrigger == 0) {
                    if (bossTarget.hp == 0) {
                        if (bossTarget.unitType == 3) {
                            if (bossDefeated) {
                                if (triggerScript != null) {
                                    triggerScript.callFunctionByName("main");
                                    triggerScript = null;
                                }
                                bossTarget = null;
                            }
                        } else if (bossTarget.battleState == 2) {
                            if (triggerScript != null) {
                                triggerScript.callFunctionByName("main");
                                triggerScript = null;
                            }
                            bossTarget = null;
                        }
                    }
                } else if (bossTarget.hp <= bossTarget.getTotalHp() * bossHpTrigger / 100) {
                    if (triggerScript != null) {
                        triggerScript.callFunctionByName("main");
                        triggerScript = null;
                    }
                    // When the boss crosses the threshold its state is forced to 0 with cooldown
                    // 20, and it stops being watched.
                    bossTarget.setState(0);
                    bossTarget.cooldown = 20;
                    bossTarget = null;
                }
            }
            // Same percentage rule as the boss trigger, with -1 meaning off. Max 200 and trigger
            // 25 fires at hp 50 or below.
            if (playerHpTrigger != -1 && player != null && player.hp <= player.getTotalHp() * playerHpTrigger / 100) {
                if (triggerScript != null) {
                    triggerScript.callFunctionByName("main");
                    triggerScript = null;
                }
                playerHpTrigger = -1;
            }
            // The boss intro: the boss given to bossCartoon plays its sequence subState until the
            // last frame, then the paused script goes on.
            for (int i = 0; storyScript != null && i < enemies.size(); i++) {
                Hero boss = (Hero) enemies.elementAt(i);
                if (boss.unitType == 3 && boss.subState != 0) {
                    boss.playAnim(boss.subState);
                    if (boss.sprite.isLastFrame()) {
                        boss.subState = 0;
                        storyScript.setRunning(true);
                        storyScript = null;
                    }
                }
            }
            // Enemy AI, contact damage, scripted bullets and bullet movement all run only while
            // the battle has started, the game is running and phase is not 0.
            if (showEnemies && BattleScene.enemyRun && phase != 0) {
                int slot = 0;
                if (player != null) {
                    int size = enemies.size();
                    // critical and hitCount are declared outside the enemy loop on purpose, so one
                    // critical roll and one shake are shared by all enemies hit in the same tick.
                    int critical = 0;
                    int hitCount = 0;
                    // The loop walks backwards so removeElementAt on the current index does not
                    // shift enemies it has not visited yet.
                    for (int index = size - 1; index >= 0; index--) {
                        Hero enemy = (Hero) enemies.elementAt(index);
                        if (enemy != null) {
                            // Enemies in battleState 2 only release their kind. Once charges reach
                            // 0 they are queued in removedEnemies and the scene is marked dirty.
                            // battleState 1 is skipped entirely.
                            if (enemy.battleState == 2) {
                                SpriteCache.resetFrameTable(enemy.sprite.imageHandle);
                                if (enemy.charges == 0) {
                                    removedEnemies.addElement(enemy);
                                    dirty = true;
                                }
                            } else if (enemy.battleState != 1) {
                                if (enemy.unitType == 3) {
                                    byte subType = enemy.subType;
                                    // Boss movement and attacks are skipped while bossAiEnabled is
                                    // false, but the contact and damage checks below still run for
                                    // bosses.
                                    if (bossAiEnabled) {
                                        // boss behaviour by sub type
                                        switch (subType) {
                                            case 1: {
                                                // Each handled action below ends with break, so only
                                                // action 0 and unlisted actions reach the hp,
                                                // approach and attack checks.
                                                if (enemy.layer == 0) {
                                                    enemy.playAnim(0);
                                                } else {
                                                    // Charge mode: slides horizontally toward the player
                                                    // with a shake each tick until within 70. Entry at
                                                    // more than 85 and exit below 70 leave a gap, so the
                                                    // boss does not flip between charging and standing.
                                                    if (enemy.layer == 20) {
                                                        enemy.playAnim(1);
                                                        int direction = enemy.anchorX - player.anchorX > 0 ? -1 : 1;
                                                        startShake(2, 1, 1);
                                                        moveEntity((RouteNpc) enemy, direction, 0);
                                                        if (Math.abs(enemy.anchorX - player.anchorX) < 70) {
                                                            enemy.layer = 0;
                                                        }
                                                        break;
                                                    }
                                                    // Keeps replaying every tick while action stays 5.
                                                    // Setting bossDefeated here is what lets a hp-0 boss
                                                    // trigger fire.
                                                    if (enemy.layer == 5) {
                                                        enemy.playAnim(0);
                                                        SpriteCache.resetFrameTable(enemy.sprite.imageHandle);
                                                        resetTileData();
                                                        bossDefeated = true;
                                                        break;
                                                    }
                                                    // The skill is queued on a level-dependent frame:
                                                    // frame 10 for level 9, frame 14 for level 10, frame
                                                    // 0 otherwise. skillTriggered latches it so a frame
                                                    // that lasts several ticks queues the skill only
                                                    // once per cast.
                                                    if (enemy.layer == 3) {
                                                        if (activeSkill2.level == 9) {
                                                            enemy.playAnim(3);
                                                            if (enemy.sprite.getFrameIndex() == 10 && skillTriggered == 0) {
                                                                skillTriggered = 1;
                                                                queueSkill(activeSkill2);
                                                            }
                                                        } else {
                                                            enemy.playAnim(4);
                                                            if ((activeSkill2.level != 10 && enemy.sprite.getFrameIndex() == 0
                                                                    || activeSkill2.level == 10 && enemy.sprite.getFrameIndex() == 14)
                                                                    && skillTriggered == 0) {
                                                                skillTriggered = 1;
                                                                queueSkill(activeSkill2);
                                                            }
                                                        }
                                                        if (enemy.sprite.isLastFrame()) {
                                                            enemy.layer = 30;
                                                        }
                                                        break;
                                                    }
                                                    // Holds the idle pose until the skill finishes, then
                                                    // drops it so a new one can be chosen.
                                                    if (enemy.layer == 30) {
                                                        enemy.playAnim(0);
                                                        if (!activeSkill2.active) {
                                                            activeSkill2 = null;
                                                            enemy.layer = 0;
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.layer == 2) {
                                                        enemy.playAnim(2);
                                                        if (enemy.sprite.getFrameIndex() == 9) {
                                                            startShake(1, 4, 2);
                                                        }
                                                        if (enemy.sprite.isLastFrame()) {
                                                            enemy.layer = 0;
                                                        }
                                                        break;
                                                    }
                                                }
                                                // Defeat disables input and clears effectLayers.
                                                // bossDefeated is cleared so the hp-0 trigger waits
                                                // for the action 5 pass above.
                                                if (enemy.hp <= 0) {
                                                    enemy.layer = 5;
                                                    effectLayers = null;
                                                    bossDefeated = false;
                                                    controllable = false;
                                                    clearTaskInfo();
                                                    player.resetAction(true);
                                                    break;
                                                }
                                                // Once bossTick passes 5 it is cleared and the
                                                // attack timer is primed, so the next check can
                                                // attack at once.
                                                if (bossTick > 5) {
                                                    bossTick = 0;
                                                    enemy.hitHeight2 = enemy.hitRange;
                                                }
                                                if (Math.abs(enemy.anchorX - player.anchorX) > 85) {
                                                    enemy.setState(20);
                                                    break;
                                                }
                                                if (enemy.hitHeight2 < enemy.hitRange) {
                                                    enemy.hitHeight2++;
                                                    break;
                                                }
                                                boolean useSkill = false;
                                                // A skill comes either after bossSkillThreshold
                                                // attacks or on a 20 in 100 chance whenever the
                                                // timer is ready.
                                                if (attackCount >= bossSkillThreshold || GameUtil.randomBelow(100) < 20) {
                                                    useSkill = true;
                                                    activeSkill2 = new SkillEffect(this, enemy);
                                                    bossSkillIds = new byte[] {9, 10, 11, 12};
                                                    // randomBelow(100) / 25 maps 0..99 onto indices 0..3
                                                    // with equal weight. The array has four entries, so
                                                    // the random value must stay below 100.
                                                    activeSkill2.start(bossSkillIds[GameUtil.randomBelow(100) / 25]);
                                                }
                                                if (useSkill) {
                                                    attackCount = 0;
                                                    enemy.hitHeight2 = 0;
                                                    enemy.animStep = 0;
                                                    // Clearing skillTriggered re-arms the once-per-cast
                                                    // latch used in action 3.
                                                    skillTriggered = 0;
                                                    enemy.setState(3);
                                                    break;
                                                }
                                                boolean inReach = false;
                                                if (Math.abs(player.anchorX - enemy.anchorX) < enemy.moveSpeedX
                                                        && Math.abs(player.anchorY - enemy.anchorY) < enemy.moveSpeedY) {
                                                    inReach = true;
                                                }
                                                if (inReach) {
                                                    enemy.setState(2);
                                                    enemy.hitHeight2 = 0;
                                                    enemy.baseAtk = 0;
                                                    attackCount++;
                                                    break;
                                                }
                                                // Waiting out of reach also builds toward the skill:
                                                // attackCount rises once every 11 ticks. With a
                                                // threshold of 3, three attacks or about 33 ticks of
                                                // waiting force a skill.
                                                if (enemy.baseAtk > 10) {
                                                    attackCount++;
                                                    enemy.baseAtk = 0;
                                                    break;
                                                }
                                                enemy.baseAtk++;
                                                break;
                                            }
                                            case 2: {
                                                short playerX = player.anchorX;
                                                short playerY = player.anchorY;
                                                // Action 4 leaves the timer full, so this boss may
                                                // attack the moment it leaves that state.
                                                if (enemy.layer == 4) {
                                                    enemy.hitHeight2 = enemy.hitRange;
                                                    break;
                                                }
                                                // Dash: moves by speedX and speedY each tick and
                                                // ends after 16 ticks. attackCount is the same
                                                // counter the other boss subtypes use, so it is
                                                // zeroed when the dash ends.
                                                if (enemy.layer == 20) {
                                                    attackCount++;
                                                    moveEntity(enemy, enemy.speedX, enemy.speedY);
                                                    if (attackCount > 15) {
                                                        enemy.resetAction(true);
                                                        attackCount = 0;
                                                    }
                                                    break;
                                                }
                                                if (enemy.layer == 5) {
                                                    enemy.playAnim(22);
                                                    System.out.println("emy.spriteX.getFrame() =" + enemy.sprite.getFrameIndex());
                                                    if (enemy.sprite.getFrameIndex() == 2) {
                                                        clearTaskInfo();
                                                    }
                                                    if (enemy.sprite.isLastFrame()) {
                                                        removeEnemy(enemy);
                                                    }
                                                    break;
                                                }
                                                if (enemy.layer == 2) {
                                                    enemy.hitHeight2++;
                                                    break;
                                                }
                                                // bossDefeated is cleared here, and in this method
                                                // only subtype 1 sets it true again.
                                                if (enemy.hp <= 0) {
                                                    bossDefeated = false;
                                                    enemy.layer = 5;
                                                    effectLayers = null;
                                                    break;
                                                }
                                                // At half hp or below, and once bossTick passes 10,
                                                // the boss starts a vanish cycle. The enabled check
                                                // stops it re-entering while already hidden, and the
                                                // cycle repeats for as long as hp stays at half or
                                                // below.
                                                if (enemy.hp <= enemy.getTotalHp() / 2 && bossTick > 10 && enemy.enabled) {
                                                    bossTick = 0;
                                                    enemy.baseAction = 1;
                                                }
                                                if (enemy.baseAction == 1) {
                                                    // Reappearing: enabled again, it plays animation 21,
                                                    // and at its end returns to phase 0 with the attack
                                                    // timer full.
                                                    if (vanished) {
                                                        enemy.enabled = true;
                                                        enemy.playAnim(21);
                                                        if (enemy.sprite.isLastFrame()) {
                                                            vanished = false;
                                                            enemy.resetAction(true);
                                                            enemy.baseAction = 0;
                                                            enemy.hitHeight2 = enemy.hitRange;
                                                        }
                                                    } else {
                                                        enemy.playAnim(20);
                                                        startShake(1, 2, 1);
                                                        if (enemy.sprite.isLastFrame()) {
                                                            // Hidden for 30 to 50 ticks. The boss is disabled so
                                                            // it takes no hits, and pending float texts are
                                                            // dropped.
                                                            vanished = true;
                                                            phaseTimer = (short) GameUtil.randomRange(30, 50);
                                                            enemy.baseAction = 2;
                                                            enemy.enabled = false;
                                                            if (enemy.floatTexts != null) {
                                                                enemy.floatTexts.removeAllElements();
                                                            }
                                                        }
                                                    }
                                                } else if (enemy.baseAction == 2 && --phaseTimer < 0) {
                                                    enemy.setAnchor(playerX, playerY);
                                                    enemy.baseAction = 1;
                                                }
                                                if (enemy.baseAction == 0) {
                                                    // Unlike subtype 3, sight here is lost while
                                                    // player.blocked is set.
                                                    if (!player.blocked && !enemy.isOutOfRange(player.anchorX, player.anchorY,
                                                            enemy.maxMoveX, enemy.maxMoveY)) {
                                                        enemy.hitHeight2++;
                                                        if (!enemy.isOutOfRange(player.anchorX, player.anchorY,
                                                                enemy.alertRange, enemy.alertRangeY)) {
                                                            boolean attack = false;
                                                            if (!enemy.isOutOfRange(player.anchorX, player.anchorY,
                                                                    enemy.moveSpeedX, enemy.moveSpeedY)) {
                                                                // Picks the dominant axis from body centres (anchorY
                                                                // - height/2). Facing 3 when the player is at equal
                                                                // or greater x, 2 when less; 1 at equal or greater
                                                                // y, 0 when less. The else-if is the exact
                                                                // complement, so one branch always runs.
                                                                if (Math.abs(player.anchorX - enemy.anchorX) > Math.abs(player.anchorY
                                                                        - player.hitHeight / 2 - (enemy.anchorY - enemy.hitHeight / 2))) {
                                                                    if (enemy.anchorX - player.anchorX <= 0) {
                                                                        enemy.facing = 3;
                                                                    } else if (enemy.anchorX - player.anchorX > 0) {
                                                                        enemy.facing = 2;
                                                                    }
                                                                    if (enemy.hitHeight2 >= enemy.hitRange) {
                                                                        attack = true;
                                                                    }
                                                                } else if (Math.abs(player.anchorX - enemy.anchorX) <= Math.abs(player.anchorY
                                                                        - player.hitHeight / 2 - (enemy.anchorY - enemy.hitHeight / 2))) {
                                                                    if (enemy.anchorY - player.anchorY <= 0) {
                                                                        enemy.facing = 1;
                                                                    } else if (enemy.anchorY - player.anchorY > 0) {
                                                                        enemy.facing = 0;
                                                                    }
                                                                    if (enemy.hitHeight2 >= enemy.hitRange) {
                                                                        attack = true;
                                                                    }
                                                                }
                                                            }
                                                            // hitHeight2 counts only while the player is in
                                                            // sight. baseAtk is reset only by an attack, so
                                                            // once it passes moveDelay the enemy steps every
                                                            // tick until it next attacks.
                                                            if (attack) {
                                                                enemy.setState(2);
                                                                enemy.skillDamages = new short[7];
                                                                enemy.hitHeight2 = 0;
                                                                enemy.baseAtk = 0;
                                                            } else if (enemy.baseAtk > enemy.baseDef) {
                                                                moveIdle(enemy, playerX, playerY);
                                                            }
                                                            enemy.baseAtk++;
                                                            break;
                                                        }
                                                        // Not yet ready: keep closing in rather than
                                                        // waiting.
                                                        if (enemy.hitHeight2 < enemy.hitRange) {
                                                            moveIdle(enemy, playerX, playerY);
                                                            break;
                                                        }
                                                        // Ready but out of chase range: a dash is started
                                                        // only when lined up with the player within one body
                                                        // width or height, at double baseSpeed. The byte
                                                        // cast wraps when baseSpeed is above 63.
                                                        if (Math.abs(player.anchorX - enemy.anchorX) <= enemy.hitWidth) {
                                                            if (enemy.anchorY - player.anchorY <= 0) {
                                                                enemy.facing = 1;
                                                            } else {
                                                                enemy.facing = 0;
                                                            }
                                                            enemy.speedY = (byte) (enemy.moveBase * 2);
                                                            enemy.setState(20);
                                                            enemy.hitHeight2 = 0;
                                                            break;
                                                        }
                                                        if (Math.abs(player.anchorY - enemy.anchorY) <= enemy.hitHeight) {
                                                            if (enemy.anchorX - player.anchorX <= 0) {
                                                                enemy.facing = 3;
                                                            } else {
                                                                enemy.facing = 2;
                                                            }
                                                            enemy.speedX = (byte) (enemy.moveBase * 2);
                                                            enemy.setState(20);
                                                            enemy.hitHeight2 = 0;
                                                        }
                                                        break;
                                                    }
                                                    updateActor(enemy);
                                                }
                                                break;
                                            }
                                            case 3: {
                                                short playerX = player.anchorX;
                                                short playerY = player.anchorY;
                                                if (enemy.layer == 4) {
                                                    // Leaving action 4 with a random timer spreads out
                                                    // when several of these enemies next attack.
                                                    enemy.hitHeight2 = (byte) GameUtil.randomRange(0, enemy.hitRange);
                                                    break;
                                                }
                                                if (enemy.layer == 5) {
                                                    if (enemy.sprite.getFrameIndex() == 1) {
                                                        clearTaskInfo();
                                                    }
                                                    if (enemy.sprite.isLastFrame()) {
                                                        removeEnemy(enemy);
                                                    }
                                                    break;
                                                }
                                                if (enemy.layer != 2) {
                                                    if (enemy.layer == 3) {
                                                        if (enemy.baseAction == 0) {
                                                            enemy.playAnim(20);
                                                            if (enemy.sprite.getFrameIndex() == 9) {
                                                                queueSkill(activeSkill2);
                                                            }
                                                            if (enemy.sprite.isLastFrame()) {
                                                                enemy.baseAction = 1;
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.baseAction == 1) {
                                                            enemy.playAnim(21);
                                                            if (!activeSkill2.active) {
                                                                activeSkill2 = null;
                                                                enemy.layer = 0;
                                                                enemy.resetAction(true);
                                                                enemy.baseAction = 0;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    // Sight here ignores player.blocked, unlike subtypes
                                                    // 2, 6, 7 and 8.
                                                    if (!enemy.isOutOfRange(player.anchorX, player.anchorY,
                                                            enemy.maxMoveX, enemy.maxMoveY)) {
                                                        enemy.hitHeight2++;
                                                        boolean attack = false;
                                                        // Attacks need the player lined up. For a horizontal
                                                        // attack the centres must be within height/2 + 2
                                                        // vertically: with height 32, a gap under 18. The
                                                        // vertical case mirrors this with width. A ready
                                                        // timer alone does not attack.
                                                        if (Math.abs(player.anchorX - enemy.anchorX) < enemy.moveSpeedX
                                                                && Math.abs(player.anchorY - player.hitHeight / 2
                                                                - (enemy.anchorY - enemy.hitHeight / 2)) < enemy.hitHeight / 2 + 2) {
                                                            if (enemy.anchorX - player.anchorX <= 0) {
                                                                enemy.facing = 3;
                                                            } else if (enemy.anchorX - player.anchorX > 0) {
                                                                enemy.facing = 2;
                                                            }
                                                            if (enemy.hitHeight2 >= enemy.hitRange) {
                                                                attack = true;
                                                            }
                                                        } else if (Math.abs(player.anchorY - player.hitHeight / 2
                                                                - (enemy.anchorY - enemy.hitHeight / 2)) < enemy.moveSpeedY
                                                                && Math.abs(player.anchorX - enemy.anchorX) < enemy.hitWidth / 2 + 2) {
                                                            if (enemy.anchorY - player.anchorY <= 0) {
                                                                enemy.facing = 1;
                                                            } else if (enemy.anchorY - player.anchorY > 0) {
                                                                enemy.facing = 0;
                                                            }
                                                            if (enemy.hitHeight2 >= enemy.hitRange) {
                                                                attack = true;
                                                            }
                                                        }
                                                        // animStep is zeroed on every tick the player is in
                                                        // sight.
                                                        enemy.animStep = 0;
                                                        if (attack) {
                                                            enemy.setState(2);
                                                            enemy.skillDamages = new short[] {0, 0, 0, 0, 4, 4, 0};
                                                            enemy.hitHeight2 = 0;
                                                            enemy.baseAtk = 0;
                                                        } else if (enemy.baseAtk > enemy.baseDef) {
                                                            moveIdle(enemy, playerX, playerY);
                                                        }
                                                        enemy.baseAtk++;
                                                        break;
                                                    }
                                                    // Out of sight, each tick has a 10 in 100 chance to
                                                    // cast skill 13 from range instead of walking.
                                                    if (GameUtil.randomBelow(100) < 10) {
                                                        enemy.setState(3);
                                                        activeSkill2 = new SkillEffect(this, enemy);
                                                        activeSkill2.start(13);
                                                        enemy.hitHeight2 = 10;
                                                        enemy.baseAtk = 0;
                                                        enemy.baseAction = 0;
                                                        break;
                                                    }
                                                    moveIdle(enemy, playerX, playerY);
                                                }
                                                break;
                                            }
                                            case 4: {
                                                short playerX = player.anchorX;
                                                short playerY = player.anchorY;
                                                if (enemy.layer == 4) {
                                                    // Recovers at between half and all of attackDelay:
                                                    // with delay 40, the timer restarts at 20 to 40.
                                                    enemy.hitHeight2 = (byte) GameUtil.randomRange(enemy.hitRange >> 1, enemy.hitRange);
                                                    break;
                                                }
                                                if (enemy.layer == 5) {
                                                    // The last animation sequence is used as the defeat
                                                    // animation, so it works whatever the sprite's
                                                    // count.
                                                    enemy.playAnim(enemy.sprite.getSequenceCount() - 1);
                                                    if (enemy.sprite.getFrameIndex() == 1) {
                                                        clearTaskInfo();
                                                    }
                                                    if (enemy.sprite.isLastFrame()) {
                                                        removeEnemy(enemy);
                                                    }
                                                    break;
                                                }
                                                if (enemy.layer != 2) {
                                                    if (enemy.layer == 3) {
                                                        if (enemy.baseAction == 0) {
                                                            enemy.playAnim(16);
                                                            if (enemy.sprite.getFrameIndex() == 5) {
                                                                queueSkill(activeSkill2);
                                                            }
                                                            if (enemy.sprite.isLastFrame()) {
                                                                enemy.resetAction(true);
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.baseAction == 1) {
                                                            enemy.playAnim(17);
                                                            // Follows at a quarter of its speed once more than
                                                            // 10 pixels off an axis. The multiply happens before
                                                            // the divide and Java truncates toward zero, so a
                                                            // speed of 8 gives 2 pixels a tick and any speed
                                                            // below 4 gives no movement.
                                                            if (Math.abs(enemy.anchorX - playerX) >= 10) {
                                                                short speed = enemy.speedX;
                                                                moveEntity((RouteNpc) enemy, (enemy.anchorX > playerX ? -1 : 1) * speed / 4, 0);
                                                            }
                                                            if (Math.abs(enemy.anchorY - playerY) >= 10) {
                                                                short speed = enemy.speedY;
                                                                moveEntity((RouteNpc) enemy, 0, (enemy.anchorY > playerY ? -1 : 1) * speed / 4);
                                                            }
                                                            // With phaseTimer 20 the pursuit lasts 20 ticks
                                                            // before the closing animation.
                                                            if (--phaseTimer <= 0) {
                                                                enemy.baseAction = 2;
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.baseAction == 2) {
                                                            enemy.playAnim(18);
                                                            if (enemy.sprite.tickRepeat()) {
                                                                enemy.resetAction(true);
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    if (!enemy.isOutOfRange(player.anchorX, player.anchorY,
                                                            enemy.maxMoveX, enemy.maxMoveY)) {
                                                        enemy.hitHeight2++;
                                                        boolean attack = false;
                                                        // Alignment is checked only once the timer is ready.
                                                        // The windows are a full height or width, wider than
                                                        // the half-size windows of subtypes 3 and 8.
                                                        if (enemy.hitHeight2 >= enemy.hitRange) {
                                                            if (Math.abs(player.anchorX - enemy.anchorX) < enemy.moveSpeedX
                                                                    && Math.abs(player.anchorY - player.hitHeight / 2
                                                                    - (enemy.anchorY - enemy.hitHeight / 2)) < enemy.hitHeight) {
                                                                if (enemy.anchorX - player.anchorX <= 0) {
                                                                    enemy.facing = 3;
                                                                } else if (enemy.anchorX - player.anchorX > 0) {
                                                                    enemy.facing = 2;
                                                                }
                                                                attack = true;
                                                            } else if (Math.abs(player.anchorY - player.hitHeight / 2
                                                                    - (enemy.anchorY - enemy.hitHeight / 2)) < enemy.moveSpeedY
                                                                    && Math.abs(player.anchorX - enemy.anchorX) < enemy.hitWidth) {
                                                                if (enemy.anchorY - player.anchorY <= 0) {
                                                                    enemy.facing = 1;
                                                                } else if (enemy.anchorY - player.anchorY > 0) {
                                                                    enemy.facing = 0;
                                                                }
                                                                attack = true;
                                                            }
                                                        }
                                                        if (attack) {
                                                            // For values 0 to 999, 801 in 1000 ready attacks are
                                                            // plain. The rest split evenly between skill 14
                                                            // (phase 0) and a 20-tick pursuit (phase 1).
                                                            if (GameUtil.randomBelow(1000) <= 800) {
                                                                enemy.setState(2);
                                                                enemy.skillDamages = new short[7];
                                                                enemy.hitHeight2 = 0;
                                                            } else {
                                                                enemy.setState(3);
                                                                enemy.hitHeight2 = 10;
                                                                if (GameUtil.randomBelow(100) >= 50) {
                                                                    enemy.baseAction = 0;
                                                                    activeSkill2 = new SkillEffect(this, enemy);
                                                                    activeSkill2.start(14);
                                                                } else {
                                                                    phaseTimer = 20;
                                                                    enemy.baseAction = 1;
                                                                }
                                                            }
                                                            enemy.baseAtk = 0;
                                                        } else if (enemy.baseAtk > enemy.baseDef) {
                                                            moveIdle(enemy, playerX, playerY);
                                                        }
                                                        enemy.baseAtk++;
                                                        break;
                                                    }
                                                    moveIdle(enemy, playerX, playerY);
                                                }
                                                break;
                                            }
                                            case 5:
                                                updateGuardActor(enemy);
                                                break;
                                            case 6:
                                                if (enemy.layer == 4) {
                                                    enemy.hitHeight2 = (byte) GameUtil.randomBelow(enemy.hitRange);
                                                    // While in action 4 the timer is rerolled each tick.
                                                    // After bossTick passes 3 the boss warps.
                                                    if (bossTick > 3) {
                                                        enemy.setState(20);
                                                        bossTick = 0;
                                                    }
                                                    break;
                                                }
                                                if (enemy.layer == 20) {
                                                    if (warpPoints == null) {
                                                        // warpPoints is shared with subtype 7, which
                                                        // overwrites row 0 with the player's position.
                                                        // Whichever subtype creates the array first decides
                                                        // its length, so this table is built only while the
                                                        // array is still null.
                                                        warpPoints = new short[][] {{141, 203}, {322, 207}, {131, 307},
                                                                {323, 310}, {234, 265}};
                                                    }
                                                    switch (enemy.facing) {
                                                        case 0:
                                                            enemy.playAnim(18);
                                                            break;
                                                        case 1:
                                                            // Facing 1 uses animation 20 while reappearing and
                                                            // 16 while vanishing.
                                                            enemy.playAnim((vanished ? 4 : 0) + 16);
                                                            break;
                                                        case 2:
                                                            enemy.playAnim(17);
                                                            break;
                                                        case 3:
                                                            enemy.playAnim(19);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    // Hidden for 11 ticks from phaseTimer 10, then
                                                    // placed on a random warp point still flagged
                                                    // vanished, so the next ticks play the reappear
                                                    // branch.
                                                    if (enemy.baseAction == 1) {
                                                        if (--phaseTimer < 0) {
                                                            enemy.baseAction = 0;
                                                            int point = GameUtil.randomBelow(warpPoints.length);
                                                            enemy.setAnchor(warpPoints[point][0], warpPoints[point][1]);
                                                        }
                                                        break;
                                                    }
                                                    if (vanished) {
                                                        enemy.enabled = true;
                                                        if (enemy.sprite.tickRepeat()) {
                                                            vanished = false;
                                                            enemy.resetAction(true);
                                                            enemy.hitHeight2 = enemy.hitRange;
                                                        }
                                                        break;
                                                    }
                                                    // Vanishing starts when the facing animation has
                                                    // looped once. The enemy is disabled so contact
                                                    // combat ignores it.
                                                    if (enemy.sprite.tickRepeat()) {
                                                        vanished = true;
                                                        phaseTimer = 10;
                                                        enemy.baseAction = 1;
                                                        enemy.enabled = false;
                                                        enemy.floatTexts.removeAllElements();
                                                    }
                                                    break;
                                                }
                                                if (enemy.layer == 2) {
                                                    if (enemy.sprite.getFrameIndex() == 5) {
                                                        planAction(enemy, 4, 0);
                                                    }
                                                    break;
                                                }
                                                if (enemy.layer == 3) {
                                                    if (enemy.baseAction == 0) {
                                                        enemy.playAnim(24);
                                                        // The skill is queued on the last frame of the
                                                        // wind-up, and phase 1 waits until the shared
                                                        // activeSkill2 ends.
                                                        if (enemy.sprite.isLastFrame()) {
                                                            enemy.baseAction = 1;
                                                            queueSkill(activeSkill2);
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.baseAction == 1) {
                                                        enemy.playAnim(25);
                                                        if (!activeSkill2.active) {
                                                            enemy.baseAction = 2;
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.baseAction == 2) {
                                                        enemy.playAnim(26);
                                                        if (enemy.sprite.isLastFrame()) {
                                                            enemy.baseAction = 0;
                                                            enemy.resetAction(true);
                                                        }
                                                    }
                                                    break;
                                                }
                                                if (enemy.layer == 5) {
                                                    enemy.playAnim(30);
                                                    if (enemy.sprite.getFrameIndex() == 1) {
                                                        clearTaskInfo();
                                                    }
                                                    if (enemy.sprite.isLastFrame()) {
                                                        removeEnemy(enemy);
                                                    }
                                                    break;
                                                }
                                                if (!player.blocked && !enemy.isOutOfRange(player.anchorX, player.anchorY,
                                                        enemy.maxMoveX, enemy.maxMoveY)) {
                                                    if (!enemy.isOutOfRange(player.anchorX, player.anchorY,
                                                            enemy.moveSpeedX, enemy.moveSpeedY)) {
                                                        int dx = enemy.anchorX - player.anchorX;
                                                        int dy = enemy.anchorY - player.anchorY;
                                                        // Direction codes match the facing codes: 2 or 3 on
                                                        // the dominant x axis, 0 or 1 on y, with ties going
                                                        // to x.
                                                        int direction = Math.abs(dx) >= Math.abs(dy) ? dx > 0 ? 2 : 3
                                                                : dy > 0 ? 0 : 1;
                                                        boolean attack;
                                                        if (!enemy.isOutOfRange(player.anchorX, player.anchorY, 48, 48)) {
                                                            // Within 48 pixels there is a one-time 20 in 100
                                                            // chance to back off, facing away. XOR 1 swaps 2
                                                            // with 3 and 0 with 1. guarded is cleared only
                                                            // when the player leaves the 48 box, so it cannot
                                                            // back off twice in a row at close range.
                                                            if (!enemy.guarded && GameUtil.randomBelow(100) < 20) {
                                                                enemy.hitHeight2 = 20;
                                                                enemy.setState(1);
                                                                enemy.facing = (byte) (direction ^ 1);
                                                                attack = false;
                                                                enemy.guarded = true;
                                                            } else {
                                                                attack = true;
                                                            }
                                                        } else {
                                                            enemy.guarded = false;
                                                            attack = true;
                                                        }
                                                        // Even a chosen attack waits for the timer. The
                                                        // timer check comes after the retreat roll, so
                                                        // backing off can happen while the timer is still
                                                        // charging.
                                                        if (enemy.hitHeight2 < enemy.hitRange) {
                                                            enemy.hitHeight2++;
                                                            attack = false;
                                                        }
                                                        if (attack) {
                                                            enemy.hitHeight2 = 0;
                                                            enemy.baseAtk = 0;
                                                            enemy.skillDamages = new short[7];
                                                            // attackCount is shared with the other boss
                                                            // subtypes. Every sixth attack here becomes skill 16
                                                            // instead of a plain hit.
                                                            if (++attackCount > 5) {
                                                                enemy.baseAction = 0;
                                                                activeSkill2 = new SkillEffect(this, enemy);
                                                                activeSkill2.start(16);
                                                                attackCount = 0;
                                                                enemy.setState(3);
                                                                break;
                                                            }
                                                            enemy.setState(2);
                                                        }
                                                        break;
                                                    }
                                                    // In sight but out of attack range, the boss holds
                                                    // for 11 ticks and then walks every tick. Out of
                                                    // sight or while blocked, it always walks toward the
                                                    // player.
                                                    if (enemy.baseAtk <= 10) {
                                                        enemy.baseAtk++;
                                                        break;
                                                    }
                                                }
                                                moveIdle(enemy, player.anchorX, player.anchorY);
                                                break;
                                            case 7:
                                                // Action 4 does nothing for this subtype; the whole
                                                // branch is skipped.
                                                if (enemy.layer != 4) {
                                                    if (enemy.layer == 2) {
                                                        if (enemy.sprite.getFrameIndex() == 4) {
                                                            planAction(enemy, 5, 0);
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.layer == 20) {
                                                        if (enemy.baseAction == 1) {
                                                            switch (enemy.facing) {
                                                                case 0:
                                                                    enemy.playAnim(18);
                                                                    break;
                                                                case 1:
                                                                    enemy.playAnim(16);
                                                                    break;
                                                                case 2:
                                                                    enemy.playAnim(17);
                                                                    break;
                                                                case 3:
                                                                    enemy.playAnim(19);
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                            if (enemy.sprite.isLastFrame()) {
                                                                enemy.baseAction = 2;
                                                                enemy.setAnchor(warpPoints[0][0], warpPoints[0][1]);
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.baseAction == 2) {
                                                            enemy.playAnim(20);
                                                            if (enemy.sprite.isLastFrame()) {
                                                                enemy.baseAction = 0;
                                                                enemy.resetAction(true);
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.layer == 3) {
                                                        enemy.playAnim(21);
                                                        if (enemy.sprite.getFrameIndex() == 12) {
                                                            startShake(2, 1, 1);
                                                            queueSkill(activeSkill2);
                                                        }
                                                        if (enemy.sprite.isLastFrame()) {
                                                            enemy.resetAction(true);
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.layer == 5) {
                                                        enemy.playAnim(enemy.sprite.getSequenceCount() - 1);
                                                        if (enemy.sprite.getFrameIndex() == 1) {
                                                            clearTaskInfo();
                                                        }
                                                        if (enemy.sprite.isLastFrame()) {
                                                            removeEnemy(enemy);
                                                        }
                                                        break;
                                                    }
                                                    if (!player.blocked && !enemy.isOutOfRange(player.anchorX, player.anchorY,
                                                            enemy.maxMoveX, enemy.maxMoveY)) {
                                                        if (!enemy.isOutOfRange(player.anchorX, player.anchorY,
                                                                enemy.moveSpeedX, enemy.moveSpeedY)) {
                                                            boolean attack = true;
                                                            int dx = enemy.anchorX - player.anchorX;
                                                            int dy = enemy.anchorY - player.anchorY;
                                                            int direction;
                                                            if (Math.abs(dx) >= Math.abs(dy)) {
                                                                if (dx > 0) {
                                                                    direction = 2;
                                                                } else {
                                                                    direction = 3;
                                                                }
                                                            } else if (dy > 0) {
                                                                direction = 0;
                                                            } else {
                                                                direction = 1;
                                                            }
                                                            if (!enemy.isOutOfRange(player.anchorX, player.anchorY, 48, 48)) {
                                                                // At close range the first roll (20 in 100) casts
                                                                // skill 17 at once. Failing that, a second 20 in 100
                                                                // backs off as in subtype 6.
                                                                if (!enemy.guarded) {
                                                                    if (GameUtil.randomBelow(100) < 20) {
                                                                        enemy.hitHeight2 = 0;
                                                                        activeSkill2 = new SkillEffect(this, enemy);
                                                                        activeSkill2.start(17);
                                                                        enemy.setState(3);
                                                                        break;
                                                                    }
                                                                    if (GameUtil.randomBelow(100) < 20) {
                                                                        enemy.hitHeight2 = 20;
                                                                        enemy.setState(1);
                                                                        enemy.facing = (byte) (direction ^ 1);
                                                                        attack = false;
                                                                        enemy.guarded = true;
                                                                    }
                                                                }
                                                            } else {
                                                                enemy.guarded = false;
                                                            }
                                                            // The timer check also guards the retreat path.
                                                            // Facing is set to the attack direction only when
                                                            // the attack actually fires.
                                                            if (enemy.hitHeight2 < enemy.hitRange) {
                                                                enemy.hitHeight2++;
                                                                break;
                                                            }
                                                            if (attack) {
                                                                enemy.hitHeight2 = 0;
                                                                enemy.baseAtk = 0;
                                                                enemy.facing = (byte) direction;
                                                                enemy.skillDamages = new short[7];
                                                                enemy.guarded = false;
                                                                enemy.setState(2);
                                                            }
                                                        } else if (enemy.baseAtk > 10) {
                                                            enemy.baseAction = 1;
                                                        } else {
                                                            enemy.baseAction = 0;
                                                            enemy.baseAtk++;
                                                        }
                                                    } else {
                                                        enemy.baseAction = 0;
                                                        updateActor(enemy);
                                                    }
                                                    // Outside action 20, actionPhase 1 just marks "wants
                                                    // to move this tick". There is about a 6 in 100
                                                    // chance (values 0 to 5) that it becomes a warp to
                                                    // where the player stands now. Otherwise the enemy
                                                    // takes one step and the flag is cleared.
                                                    if (enemy.baseAction == 1) {
                                                        if (GameUtil.randomBelow(100) <= 5) {
                                                            // actionPhase is left at 1 here, and the action-20
                                                            // branch above handles only phases 1 and 2. It
                                                            // starts with the facing animation and teleports to
                                                            // warpPoints[0] on its last frame.
                                                            enemy.setState(20);
                                                            // If this branch creates warpPoints, it has one row,
                                                            // and a later subtype 6 will then warp only to that
                                                            // single point.
                                                            if (warpPoints == null) {
                                                                warpPoints = new short[1][2];
                                                            }
                                                            // The player's position is captured now, so the warp
                                                            // lands where the player was when it began, not
                                                            // where the player is when it finishes.
                                                            warpPoints[0][0] = player.anchorX;
                                                            warpPoints[0][1] = player.anchorY;
                                                            break;
                                                        }
                                                        moveIdle(enemy, player.anchorX, player.anchorY);
                                                        enemy.baseAction = 0;
                                                    }
                                                }
                                                break;
                                            case 8: {
                                                short playerX = player.anchorX;
                                                short playerY = player.anchorY;
                                                if (enemy.layer == 4) {
                                                    enemy.hitHeight2 = (byte) GameUtil.randomBelow(enemy.hitRange);
                                                    break;
                                                }
                                                if (enemy.layer == 5) {
                                                    enemy.playAnim(enemy.sprite.getSequenceCount() - 1);
                                                    if (enemy.sprite.getFrameIndex() == 1) {
                                                        clearTaskInfo();
                                                    }
                                                    if (enemy.sprite.isLastFrame()) {
                                                        removeEnemy(enemy);
                                                    }
                                                    break;
                                                }
                                                if (enemy.layer != 2) {
                                                    // This subtype keeps its skill in enemy.secondPartner
                                                    // rather than the shared activeSkill2, so several of
                                                    // them can cast at once without overwriting each
                                                    // other.
                                                    if (enemy.layer == 3) {
                                                        if (enemy.baseAction == 0) {
                                                            enemy.playAnim(16);
                                                            if (enemy.sprite.getFrameIndex() == 8) {
                                                                queueSkill(enemy.secondPartner);
                                                            }
                                                            if (enemy.sprite.isLastFrame()) {
                                                                enemy.baseAction = 1;
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.baseAction == 1) {
                                                            enemy.playAnim(17);
                                                            if (!enemy.secondPartner.active) {
                                                                enemy.resetAction(true);
                                                                enemy.secondPartner = null;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    if (!player.blocked && !enemy.isOutOfRange(player.anchorX, player.anchorY,
                                                            enemy.maxMoveX, enemy.maxMoveY)) {
                                                        enemy.hitHeight2++;
                                                        boolean attack = false;
                                                        if (Math.abs(player.anchorX - enemy.anchorX) < enemy.moveSpeedX
                                                                && Math.abs(player.anchorY - player.hitHeight / 2
                                                                - (enemy.anchorY - enemy.hitHeight / 2)) < enemy.hitHeight / 2 + 2) {
                                                            if (enemy.anchorX - player.anchorX <= 0) {
                                                                enemy.facing = 3;
                                                            } else if (enemy.anchorX - player.anchorX > 0) {
                                                                enemy.facing = 2;
                                                            }
                                                            if (enemy.hitHeight2 >= enemy.hitRange) {
                                                                attack = true;
                                                            }
                                                        } else if (Math.abs(player.anchorY - player.hitHeight / 2
                                                                - (enemy.anchorY - enemy.hitHeight / 2)) < enemy.moveSpeedY
                                                                && Math.abs(player.anchorX - enemy.anchorX) < enemy.hitWidth / 2 + 2) {
                                                            if (enemy.anchorY - player.anchorY <= 0) {
                                                                enemy.facing = 1;
                                                            } else if (enemy.anchorY - player.anchorY > 0) {
                                                                enemy.facing = 0;
                                                            }
                                                            if (enemy.hitHeight2 >= enemy.hitRange) {
                                                                attack = true;
                                                            }
                                                        }
                                                        if (attack) {
                                                            // comboCount is kept per enemy. Attacks 1 to 5 are
                                                            // plain hits using the fixed damage table, and the
                                                            // sixth becomes skill 18 and restarts the count.
                                                            enemy.comboCount++;
                                                            if (enemy.comboCount > 5) {
                                                                enemy.setState(3);
                                                                enemy.comboCount = 0;
                                                                enemy.baseAction = 0;
                                                                enemy.secondPartner = new SkillEffect(this, enemy);
                                                                enemy.secondPartner.start(18);
                                                            } else {
                                                                enemy.setState(2);
                                                                enemy.skillDamages = new short[] {8, 6, 4, 2, 0, 0, 0};
                                                            }
                                                            enemy.hitHeight2 = 0;
                                                            enemy.baseAtk = 0;
                                                        } else if (enemy.baseAtk > enemy.baseDef) {
                                                            moveIdle(enemy, playerX, playerY);
                                                        }
                                                        enemy.baseAtk++;
                                                        break;
                                                    }
                                                    updateActor(enemy);
                                                }
                                                break;
                                            }
                                            case 9:
                                                updateSpecialActor(enemy);
                                                break;
                                            case 10:
                                                updateChasingActor(enemy);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } else if (enemy.unitType == 6) {
                                    // Type 6 units have no AI: they play a hit animation in action
                                    // 4, and on hp 0 they play their end animation, then leave
                                    // combat and try a drop.
                                    if (enemy.layer == 4) {
                                        enemy.playAnim(1);
                                        if (enemy.sprite.isLastFrame()) {
                                            enemy.layer = 0;
                                        }
                                    } else if (enemy.layer == 5) {
                                        enemy.playAnim(2);
                                        if (enemy.sprite.isLastFrame()) {
                                            enemy.battleState = 1;
                                            enemy.tryDrop();
                                        }
                                    } else if (enemy.hp <= 0) {
                                        enemy.layer = 5;
                                    } else {
                                        enemy.playAnim(0);
                                    }
                                }
                                // Only enemies in battleState 0, not in action 5 or 6, and enabled
                                // take part in contact combat and AI. A hidden boss (enabled
                                // false) can neither be hit nor hit back.
                                if (enemy.battleState == 0 && enemy.layer != 5 && enemy.layer != 6 && enemy.enabled) {
                                    if (!enemy.invincible) {
                                        // Type 3 bosses count as overlapping whatever their
                                        // position, so hit tests reach them even when the overlap
                                        // check would fail.
                                        if (player.overlaps(enemy) || enemy.unitType == 3) {
                                            hitCount++;
                                            // The partner hits only in partnerState 2, and it is
                                            // tested before the player's own attack box.
                                            if (player.comboStep == 2 && player.partner.sprite.collidesWith(enemy.sprite)) {
                                                applySkill(player.partner, enemy);
                                            }
                                            if (player.weaponEffect.collidesWith(enemy.sprite)) {
                                                // critical is rolled only for the first enemy that
                                                // overlaps the player this tick and then reused for
                                                // every later enemy the swing hits, so one swing is
                                                // either critical on all targets or on none.
                                                // hitCount counts overlaps, not hits: if the first
                                                // overlapping enemy is outside attackBox, critical
                                                // stays 0 for the rest of the tick.
                                                if (hitCount <= 1) {
                                                    critical = rollCritical();
                                                    if (critical != 0) {
                                                        startShake(1, 2, 3);
                                                    }
                                                }
                                                attackTarget(player, enemy, critical);
                                            }
                                            // The skill being cast hits what its area touches,
                                            // once per hit reaction.
                                            if (activeSkill != null && player.guardEffect != null && enemy.layer != 4
                                                    && player.guardEffect.collidesWith(enemy.sprite)) {
                                                applySkill(activeSkill, enemy);
                                            }
                                        }
                                        // An enemy whose hp this tick's hit brought to 0 or below
                                        // skips its own counterattack and AI, and it does not take
                                        // a follow slot.
                                        if (enemy.hp <= 0) {
                                            continue;
                                        }
                                    }
                                    // Enemies hurt the player only while in action 2, except
                                    // bosses, which are checked every tick and skip the overlap
                                    // test. weaponBox, when present, replaces the whole-sprite
                                    // test.
                                    if ((enemy.layer == 2 || enemy.unitType == 3) && !player.invincible
                                            && (enemy.overlaps(player) || enemy.unitType == 3)) {
                                        if (enemy.weaponEffect != null) {
                                            if (enemy.weaponEffect.collidesWith(player.sprite)) {
                                                attackTarget(enemy, player, 0);
                                            }
                                        } else if (GameUtil.collides(enemy.sprite, player.sprite)) {
                                            attackTarget(enemy, player, 0);
                                        }
                                    }
                                    // AI dispatch by unitType. Only types 1 and 5 take a follow
                                    // slot as their destination.
                                    if (enemy.unitType == 1) {
                                        chasePlayer(enemy, enemy.subType, followSlots[slot][0], followSlots[slot][1]);
                                    } else if (enemy.unitType == 2) {
                                        updateUnitAI(enemy, enemy.subType);
                                    } else if (enemy.unitType == 5) {
                                        updateMonsterState(enemy, enemy.subType, followSlots[slot][0], followSlots[slot][1]);
                                    } else if (enemy.unitType == 4) {
                                        updateEnemyAi(enemy);
                                    }
                                    // Every enemy that gets this far moves the slot on, even types
                                    // 2 and 4 that ignore it. The cap of 3 means the fourth and
                                    // later enemies of types 1 and 5 all share slot 3.
                                    slot = Math.min(3, slot + 1);
                                }
                            }
                        } else {
                            // Null entries are dropped where they are found, which the backward
                            // walk allows.
                            enemies.removeElementAt(index);
                        }
                    }
                }
                // scripted bullet events, one per delay expiry
                if (eventDelay > 0 && --eventDelay == 0) {
                    planAction(null, eventQueue[eventIndex], 0);
                    if (++eventIndex >= eventQueue.length) {
                        eventIndex = 0;
                    }
                }
                // Walked backwards so removeBullet by index keeps later indices valid.
                for (int index = bullets.size() - 1; index >= 0; index--) {
                    SpriteActor bullet = (SpriteActor) bullets.elementAt(index);
                    switch (bullet.index) {
                        case 1:
                        case 5:
                        case 6:
                            bullet.anchorX += bullet.speedX;
                            bullet.anchorY += bullet.speedY;
                            break;
                        case 2:
                        case 3:
                            // Kinds 2 and 3 are fixed animations that disappear after one loop.
                            if (bullet.sprite.tickRepeat()) {
                                removeBullet(bullet, index);
                            }
                            break;
                        case 4:
                            bullet.anchorX += bullet.speedX;
                            bullet.anchorY += bullet.speedY;
                            // Kind 4 travels horizontally until within 4 pixels of targetX, then
                            // turns vertical at speed 5 toward targetY. The speedY == 0 test makes
                            // that turn happen only once.
                            if (Math.abs(bullet.boundsX - bullet.anchorX) <= 4 && bullet.speedY == 0) {
                                bullet.speedX = 0;
                                if (bullet.boundsY > bullet.anchorY) {
                                    bullet.speedY = 5;
                                    break;
                                }
                                bullet.speedY = -5;
                            }
                            break;
                        default:
                            break;
                    }
                    // Any bullet touching a collidable player deals damage and is removed.
                    if (!player.invincible && bullet.sprite != null && bullet.sprite.collidesWith(player.sprite)) {
                        attackTarget(bullet, player, 0);
                        removeBullet(bullet, index);
                    }
                    if (bullet.index == 1) {
                        // Kind 1 expires when its 4x4 box meets a 10x10 box around its target.
                        // Kinds 4 to 6 expire only off screen.
                        if (bullet.sprite != null && GameUtil.isIntersecting(bullet.anchorX - 2, bullet.anchorY - 2, 4, 4,
                                bullet.boundsX - 5, bullet.boundsY - 5, 10, 10)) {
                            removeBullet(bullet, index);
                        }
                    } else if ((bullet.index == 4 || bullet.index == 5 || bullet.index == 6) && bullet.sprite != null
                            && isOffScreen(bullet)) {
                        removeBullet(bullet, index);
                    }
                }
            }
            // These updates run every tick the scene is not in a menu, even when the battle gate
            // above is closed.
            updateUnits();
            updateTowers();
            updateEnemies();
            boxes.size();
            decayCooldowns();
            updateWaves();
            // Each entry is a sprite array whose first sprite drives it. The entry is dropped
            // after one loop, walked backwards for safe removal. A boss defeat sets effectLayers
            // to null, which drops every pending effect.
            if (effectLayers != null) {
                for (int layer = 0; layer < effectLayers.length; layer++) {
                    if (effectLayers[layer] != null) {
                        for (int k = effectLayers[layer].size() - 1; k >= 0; k--) {
                            Sprite[] sprites = (Sprite[]) effectLayers[layer].elementAt(k);
                            sprites[0].update();
                            if (sprites[0].tickRepeat()) {
                                effectLayers[layer].removeElementAt(k);
                            }
                        }
                    }
                }
            }
            frameCounter++;
            // Every 216 ticks. The counter resets once it passes a million, first at 1,000,080,
            // which is itself a multiple of 216, so the cadence stays even.
            if (frameCounter % 216 == 0) {
                if (frameCounter > 1000000) {
                    frameCounter = 0;
                }
                if (player != null && GameMenu.enabled) {
                    player.setActionTimer(player.animEnd);
                    // The fixed drop is stateTimer / 10 + 1, so a stateTimer of 35 gives item 4.
                    player.setFixedDrop(player.stateTimer / 10 + 1);
                }
            }
        }
    }

    // Loads the scene one step per call and draws the loading screen.
    @Override
    public final void onHidden() {
        // While the splash is active no loading step runs, but the loading screen below is still
        // drawn.
        if (!BeginMidlet.splashActive) {
            // 1: enter a new scene, 2: restore the scene from recordStream
            switch (entryMode) {
                case 1:
                    switch (zOrder) {
                        case 1:
                            GameScreen.pointerVisible = false;
                            SpriteCache.enableDirtyTracking();
                            alwaysMove = false;
                            blinking = false;
                            arrowVisible = false;
                            mapTone = 0;
                            attackMode = 0;
                            effectType = 2;
                            attackValue = 0;
                            showEnemies = true;
                            autoFire = true;
                            GameMenu.autoScroll = true;
                            resetGame();
                            GameScreen.stopMusic();
                            // The previous map is dropped here. camera stays null until step 3
                            // creates the new one, so no step in between may use it.
                            if (camera != null) {
                                camera.release();
                                camera = null;
                            }
                            break;
                        case 3:
                            camera = new TileMap();
                            camera.setListener(this);
                            camera.loadMap(mapName);
                            // Map loading is spread over steps 3 to 5, with one part done per
                            // call.
                            camera.loadStep(0);
                            break;
                        case 4:
                            camera.loadStep(1);
                            break;
                        case 5:
                            camera.loadStep(2);
                            camera.loadStep(3);
                            camera.setViewSize(GameScreen.screenWidth, GameScreen.screenHeight);
                            bossCartoonPlaying = true;
                            mapLeft = 0;
                            mapTop = 0;
                            // Camera and banner limits start at the full map size in pixels, and
                            // the banner starts at y 0.
                            mapRight = camera.pixelWidth;
                            mapBottom = camera.pixelHeight;
                            boundsVisible = false;
                            viewBottom = camera.pixelHeight;
                            viewRight = camera.pixelWidth;
                            viewTop = 0;
                            viewLeft = 0;
                            if (callback != null) {
                                // The pending callback is resumed once and then dropped, so a
                                // later load cannot resume it again.
                                callback.setRunning(true);
                                callback = null;
                            }

                            canSpawn = true;
                            break;
                        case 10:
                            if (camera != null) {
                                camera.shiftTileSets(mapTone);
                            }

                            scrollView();
                            int size = sceneObjects.size();

                            for (int i = 0; i < size; ++i) {
                                SpriteActor actor = (SpriteActor) sceneObjects.elementAt(i);
                                SpriteCache.clearDirty(actor.sprite.imageHandle);
                                // In mode 1, mapTone was zeroed at step 1, so this adds nothing
                                // unless mapTone has changed since then.
                                actor.sprite.imageHandle += mapTone;
                                SpriteCache.markDirty(actor.sprite.imageHandle);
                            }

                            if (dungeonStage != null) {
                                SpriteCache.markDirty(144);
                                SpriteCache.markDirty(115);
                                SpriteCache.markDirty(116);
                                SpriteCache.markDirty(117);
                                SpriteCache.markDirty(118);
                                SpriteCache.markDirty(119);
                                // While a dungeon stage exists, its sprite ids are marked and the
                                // boss sprite is loaded. The restore path does the same.
                                bossSprite = SpriteCache.getSpriteCached("/xgg.sprite", "xgg", GameUtil.paused);
                                SpriteCache.markDirty(99);
                            }

                            SpriteCache.flushQueue(SpriteCache.getDirtyList());
                            rebuildObjectList(showEnemies);
                            buildCellMap();
                            break;
                        default:
                            break;
                    }

                    // In mode 1 the counter is not advanced from 9, so this method alone never
                    // reaches step 10. Once the counter is at 10 or above, it advances again on
                    // every call.
                    if (zOrder < 9 || zOrder >= 10) {
                        ++zOrder;
                    }
                    break;
                case 2:
                    // Only IOException is caught at this level. Each block below catches its own
                    // exceptions, so one failed section does not stop the rest of the step.
                    try {
                        switch (zOrder) {
                            case 1:
                                SpriteCache.enableDirtyTracking();
                                GameUtil.reset();
                                blinking = false;
                                arrowVisible = false;
                                resetGame();
                                GameScreen.stopMusic();
                                if (camera != null) {
                                    camera.release();
                                    camera = null;
                                }

                                // The save begins with scene id, map name and banner text. mapName
                                // must be set here because step 3 loads the map from it.
                                difficulty = recordStream.readByte();
                                mapName = recordStream.readUTF();
                                bannerText = recordStream.readUTF();
                                bannerWidth = 0;
                                bannerHeight = 0;
                                bannerTicks = 0;
                                bannerShowing = true;
                                break;
                            case 3:
                                camera = new TileMap();
                                camera.setListener(this);
                                camera.loadMap(mapName);
                                camera.loadStep(0);
                                // Restore loads the map in the same way but also runs load step 4,
                                // at step 5.
                                camera.loadStep(1);
                                break;
                            case 4:
                                camera.loadStep(2);
                                break;
                            case 5:
                                camera.loadStep(3);
                                camera.loadStep(4);
                                camera.setViewSize(GameScreen.screenWidth, GameScreen.screenHeight);
                                // Camera and banner bounds are restored from the save in this
                                // fixed order, rather than derived from the map size as in mode 1.
                                mapLeft = recordStream.readShort();
                                mapTop = recordStream.readShort();
                                mapRight = recordStream.readShort();
                                mapBottom = recordStream.readShort();
                                boundsVisible = recordStream.readBoolean();
                                viewLeft = recordStream.readShort();
                                viewTop = recordStream.readShort();
                                viewRight = recordStream.readShort();
                                viewBottom = recordStream.readShort();
                                break;
                            case 7: {
                                player = null;
                                // The player is rebuilt from scratch before its saved fields are
                                // applied.
                                initPlayer(true);
                                SpriteActor playerActor = player;
                                short anchorX = recordStream.readShort();
                                short anchorY = recordStream.readShort();
                                playerActor.anchorX = anchorX;
                                playerActor.anchorY = anchorY;
                                player.facing = recordStream.readByte();
                                player.blocked = recordStream.readBoolean();
                                player.playAnim(4);
                                RecordStream in = recordStream;

                                // Read order must match the save layout exactly, and the Hero
                                // statics are interleaved with the player fields. A failure is
                                // swallowed silently, and every field after the failing read keeps
                                // its previous value.
                                try {
                                    player.displayName = in.readUTF();
                                    player.level = in.readShort();
                                    player.expPending = in.readInt();
                                    player.setMaxHp(in.readInt());
                                    player.exHp = in.readInt();
                                    // hp is assigned after setMaxHp, so the stored hp is the final
                                    // value whatever setMaxHp does.
                                    player.hp = in.readInt();
                                    player.maxRage = in.readShort();
                                    player.rage = in.readShort();
                                    player.offsetX = in.readShort();
                                    player.attackGrowth = in.readShort();
                                    player.defenseBonus = in.readShort();
                                    player.baseDefense = in.readShort();
                                    player.hpLevel = in.readShort();
                                    player.baseAttack = in.readShort();
                                    player.defenseStat = in.readShort();
                                    player.speedY = in.readShort();
                                    player.equipBonus = in.readShort();
                                    player.expTotal = in.readInt();
                                    player.lifetime = in.readInt();
                                    Hero.levelUps = in.readShort();
                                    player.resetCount = in.readShort();
                                    Hero.growthRate = in.readShort();
                                    Hero.attackBonusPct = in.readShort();
                                    Hero.defenseBonusPct = in.readShort();
                                    Hero.hpPct = in.readShort();
                                    player.disabled = in.readBoolean();
                                } catch (Exception e) {
                                }

                                player.resetAction(true);
                                RecordStream stream = recordStream;

                                try {
                                    short labelCount = stream.readShort();
                                    GameStateStore.labels = new short[labelCount];

                                    for (int i = 0; i < labelCount; ++i) {
                                        GameStateStore.labels[i] = stream.readShort();
                                    }

                                    short boxCount = stream.readShort();
                                    GameStateStore.boxValues = new byte[boxCount];

                                    for (int i = 0; i < boxCount; ++i) {
                                        GameStateStore.boxValues[i] = stream.readByte();
                                    }

                                    // missions is cleared first, so the restored list replaces the
                                    // current one.
                                    missions.removeAllElements();
                                    byte configCount = stream.readByte();

                                    for (int i = 0; i < configCount; ++i) {
                                        ConfigData config = new ConfigData();
                                        config.enemyGoalCount = stream.readByte();
                                        config.itemGoalCount = stream.readByte();
                                        config.npcId = stream.readByte();
                                        config.missionId = stream.readByte();
                                        config.title = stream.readUTF();
                                        config.giver = stream.readUTF();
                                        config.description = stream.readUTF();
                                        config.place = stream.readUTF();
                                        config.script = stream.readUTF();
                                        config.finished = stream.readBoolean();
                                        config.armEnemyId = stream.readByte();
                                        config.endIndex = stream.readByte();
                                        config.mode = stream.readByte();
                                        // Detail arrays are allocated only when the count is
                                        // positive. With a count of zero, no entries follow in the
                                        // stream.
                                        if (config.enemyGoalCount > 0) {
                                            config.enemyIds = new byte[config.enemyGoalCount];
                                            config.enemyCounts = new byte[config.enemyGoalCount];
                                            config.enemyTargets = new byte[config.enemyGoalCount];
                                            config.enemyNames = new String[config.enemyGoalCount];

                                            for (int j = 0; j < config.enemyGoalCount; ++j) {
                                                config.enemyIds[j] = stream.readByte();
                                                config.enemyCounts[j] = stream.readByte();
                                                config.enemyTargets[j] = stream.readByte();
                                                config.enemyNames[j] = stream.readUTF();
                                            }
                                        }

                                        if (config.itemGoalCount > 0) {
                                            config.itemIds = new byte[config.itemGoalCount];
                                            config.itemCounts = new byte[config.itemGoalCount];
                                            config.itemTargets = new byte[config.itemGoalCount];
                                            config.itemNames = new String[config.itemGoalCount];

                                            for (int j = 0; j < config.itemGoalCount; ++j) {
                                                config.itemIds[j] = stream.readByte();
                                                config.itemCounts[j] = stream.readByte();
                                                config.itemTargets[j] = stream.readByte();
                                                config.itemNames[j] = stream.readUTF();
                                            }
                                        }

                                        missions.addElement(config);
                                    }

                                    // The position table is optional. A flag of 1 is followed by a
                                    // byte count and one x,y pair of shorts per entry.
                                    if (stream.readByte() == 1) {
                                        positionTable = new short[stream.readByte()][2];

                                        for (int i = 0; i < positionTable.length; ++i) {
                                            positionTable[i][0] = stream.readShort();
                                            positionTable[i][1] = stream.readShort();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                            case 9: {
                                RecordStream in = recordStream;

                                try {
                                    short npcCount = in.readShort();

                                    for (int i = 0; i < npcCount; ++i) {
                                        RouteNpc npc = new RouteNpc(this);
                                        npc.index = in.readShort();
                                        npc.label = in.readUTF();
                                        // Arguments are evaluated left to right, so the first
                                        // string read becomes the first argument.
                                        npc.sprite = SpriteCache.getSprite(in.readUTF(), in.readUTF());
                                        npc.sprite.setSequence(in.readByte());
                                        // A flag of 1 means the NPC carries a mark sprite, and one
                                        // more byte follows for its sequence.
                                        if (in.readByte() == 1) {
                                            Sprite mark = SpriteCache.getSprite("/tanhao.sprite", "/tanhao.png");
                                            if (npc.backSprite == null || mark == null) {
                                                npc.backSprite = mark;
                                            }

                                            npc.backSprite.setSequence(in.readByte());
                                        }

                                        npc.facing = in.readByte();
                                        npc.hitWidth = 20;
                                        npc.hitHeight = 10;
                                        short spawnX = in.readShort();
                                        short spawnY = in.readShort();
                                        npc.spawnX = spawnX;
                                        npc.spawnY = spawnY;
                                        npc.anchorX = spawnX;
                                        npc.anchorY = spawnY;
                                        npc.idleFrame = in.readByte();
                                        npc.attackFrame = in.readByte();
                                        // Route data follows only when this flag is set. Each
                                        // route is a name, a type and a byte-counted list of
                                        // steps.
                                        if (in.readBoolean()) {
                                            npc.resetAction(true);
                                            byte routeCount = in.readByte();

                                            for (int j = 0; j < routeCount; ++j) {
                                                String routeName = in.readUTF();
                                                byte routeType = in.readByte();
                                                byte[] steps = new byte[in.readByte()];

                                                for (int k = 0; k < steps.length; ++k) {
                                                    steps[k] = in.readByte();
                                                }

                                                npc.addRoute(routeName, routeType, steps);
                                            }
                                        }

                                        npc.enabled = in.readBoolean();
                                        npc.moveAnim = in.readShort();
                                        // -1 means no move animation, so extended movement stays
                                        // off.
                                        if (npc.moveAnim != -1) {
                                            npc.useExtendedMove = true;
                                        }

                                        // Each restored NPC's image id is registered and the dirty
                                        // flag is set.
                                        SpriteCache.markDirty(npc.sprite.imageHandle);
                                        npcs.addElement(npc);
                                        dirty = true;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    short heroTotal = in.readShort();

                                    for (int i = 0; i < heroTotal; ++i) {
                                        // A true flag marks a skipped entry, and nothing else
                                        // follows for it in the stream.
                                        if (!in.readBoolean()) {
                                            Hero hero = new Hero(this);
                                            hero.paused = false;
                                            hero.loadFromEnemy(in.readShort());
                                            hero.facing = in.readByte();
                                            hero.spawnX = in.readShort();
                                            hero.spawnY = in.readShort();
                                            short spawnX = hero.spawnX;
                                            short spawnY = hero.spawnY;
                                            hero.anchorX = spawnX;
                                            hero.anchorY = spawnY;
                                            byte anim = in.readByte();
                                            // The animation byte is always read to keep the stream
                                            // aligned. Unit types 1 and 2 reset their action
                                            // instead of playing it.
                                            if (hero.unitType != 1 && hero.unitType != 2) {
                                                hero.playAnim(anim);
                                            } else {
                                                hero.resetAction(true);
                                            }

                                            hero.setFixedDrop(in.readByte());
                                            hero.charges = in.readByte();
                                            addHero(hero);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    short boxTotal = in.readShort();

                                    for (int i = 0; i < boxTotal; ++i) {
                                        // As with heroes, a true flag means the entry is skipped
                                        // and has no further data.
                                        if (!in.readBoolean()) {
                                            Collectible box = new Collectible(this, in.readShort());
                                            box.paused = false;
                                            box.kind = in.readByte();
                                            box.label = in.readUTF();
                                            short anchorX = in.readShort();
                                            short anchorY = in.readShort();
                                            box.anchorX = anchorX;
                                            box.anchorY = anchorY;
                                            box.sprite = SpriteCache.getSprite(in.readUTF(), in.readUTF());
                                            // Hit size comes from elements 2 and 3 of the sprite
                                            // bounds.
                                            short[] bounds = box.sprite.getBounds();
                                            box.hitWidth = bounds[2];
                                            box.hitHeight = bounds[3];
                                            box.playAnim(in.readShort());
                                            box.moveAnim = in.readShort();
                                            if (box.moveAnim != -1) {
                                                box.useExtendedMove = true;
                                            }

                                            SpriteCache.markDirty(box.sprite.imageHandle);
                                            boxes.addElement(box);
                                            dirty = true;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    archiveTitle = in.readUTF();
                                    short objectCount = in.readShort();

                                    for (int i = 0; i < objectCount; ++i) {
                                        // Java evaluates arguments left to right, so the fields
                                        // are read in the order they appear in the call.
                                        addObject(in.readUTF(), in.readShort(), in.readShort(), in.readUTF());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    short effectCount = recordStream.readShort();

                                    for (int i = 0; i < effectCount; ++i) {
                                        short first = recordStream.readShort();
                                        // The first short goes into a local because it is passed
                                        // as the second argument. Reading both inside the call
                                        // would swap them.
                                        addEffect(recordStream.readShort(), first);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                            case 10: {
                                // Set before buildCellMap and rebuildObjectList, so both calls
                                // already see the restored flag.
                                controllable = true;
                                phase = 1;
                                buildCellMap();
                                demoMode = recordStream.readBoolean();
                                showEnemies = recordStream.readBoolean();
                                autoFire = recordStream.readBoolean();
                                GameMenu.autoScroll = recordStream.readBoolean();
                                rebuildObjectList(showEnemies);

                                // dataBuffer and tileFlags are stored interleaved, one byte of
                                // each per index. Both arrays must already exist, and tileFlags
                                // must be at least as long as dataBuffer.
                                for (int i = 0; i < dataBuffer.length; ++i) {
                                    dataBuffer[i] = recordStream.readByte();
                                    tileFlags[i] = recordStream.readByte();
                                }

                                // Only the second column of each pointStates row is restored.
                                for (int i = 0; i < pointStates.length; ++i) {
                                    pointStates[i][1] = recordStream.readByte();
                                }

                                attackTicks = recordStream.readInt();
                                if (recordStream.readByte() == 1) {
                                    dungeonStage = new DungeonStage(this);
                                    dungeonStage.readState(recordStream);
                                    // The selected difficulty follows the restored stage.
                                    selectedHard = (short) dungeonStage.difficulty;
                                }

                                RecordStream in = recordStream;

                                try {
                                    // There are five equipment slots, each preceded by a presence
                                    // byte of 1. An empty slot stays null.
                                    Item.equipped = new Item[5];

                                    for (int i = 0; i < Item.equipped.length; ++i) {
                                        if (in.readByte() == 1) {
                                            Item.equipped[i] = new Item();
                                            Item.equipped[i].readFrom(in);
                                        }
                                    }

                                    // Slot 0 may be null here when the save had no item in it.
                                    setSwordSprite(Item.equipped[0]);
                                    short backpackSize = in.readShort();
                                    Item.backpack = new Item[backpackSize];

                                    // Each backpack entry carries an extra count short after the
                                    // item data.
                                    for (int i = 0; i < backpackSize; ++i) {
                                        if (in.readByte() == 1) {
                                            Item.backpack[i] = new Item();
                                            Item.backpack[i].readFrom(in);
                                            Item.backpack[i].count = in.readShort();
                                        }
                                    }

                                    Item.money = in.readInt();
                                    Item.stoneCount = in.readInt();
                                    Item.equipCount = in.readByte();
                                    Item.propCount = in.readByte();
                                    Item.costCount = in.readByte();
                                    Item.taskCount = in.readByte();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                canSpawn = true;
                                ScriptApi.currentScript = recordStream.readUTF();
                                bossCartoonPlaying = recordStream.readBoolean();
                                mapTone = recordStream.readByte();
                                // Each corpse sprite's handle is shifted by the restored tone,
                                // with the old handle's dirty mark cleared first. Example: handle
                                // 40 with mapTone 2 becomes 42.
                                camera.shiftTileSets(mapTone);
                                int size = sceneObjects.size();

                                for (int i = 0; i < size; ++i) {
                                    SpriteActor actor = (SpriteActor) sceneObjects.elementAt(i);
                                    SpriteCache.clearDirty(actor.sprite.imageHandle);
                                    actor.sprite.imageHandle += mapTone;
                                    SpriteCache.markDirty(actor.sprite.imageHandle);
                                }

                                GameScreen.playMusic(recordStream.readUTF());
                                GameMenu.equipments = new SkillInfo[recordStream.readShort()];

                                // Each skill slot has a presence flag, and absent slots stay null.
                                for (int i = 0; i < GameMenu.equipments.length; ++i) {
                                    if (recordStream.readBoolean()) {
                                        GameMenu.equipments[i] = new SkillInfo();
                                        GameMenu.equipments[i].kind = recordStream.readByte();
                                        GameMenu.equipments[i].slot = recordStream.readByte();
                                        GameMenu.equipments[i].rarity = recordStream.readByte();
                                        GameMenu.equipments[i].name = recordStream.readUTF();
                                        GameMenu.equipments[i].summary = recordStream.readUTF();
                                        GameMenu.equipments[i].detail = recordStream.readUTF();
                                        GameMenu.equipments[i].bonusPower = recordStream.readInt();
                                        GameMenu.equipments[i].durationSeconds = recordStream.readInt();
                                        GameMenu.equipments[i].trigger = recordStream.readByte();
                                        GameMenu.equipments[i].startLevel = recordStream.readByte();
                                        GameMenu.equipments[i].chance = recordStream.readByte();
                                        GameMenu.equipments[i].target = recordStream.readByte();
                                        GameMenu.equipments[i].damage = recordStream.readInt();
                                        GameMenu.equipments[i].heal = recordStream.readInt();
                                        learnSkill(GameMenu.equipments[i]);
                                    }
                                }

                                // A value of 2 at index 5 restores the partner skill. tileFlags[5]
                                // must index a non-null entry of GameMenu.equipments, which were
                                // read just above. Any error here other than IOException
                                // propagates out of this method.
                                if (dataBuffer[5] == 2) {
                                    SkillInfo skill = GameMenu.equipments[tileFlags[5]];
                                    SkillEffect effect = new SkillEffect(null, player);
                                    effect.configure(skill);
                                    player.partner = effect;
                                }

                                // This block is optional: rows of six strings each, then the
                                // archive count and the achievements flag.
                                if (recordStream.readBoolean()) {
                                    short labelCount = recordStream.readShort();
                                    GameMenu.labels = new String[labelCount][6];

                                    for (int i = 0; i < labelCount; ++i) {
                                        GameMenu.labels[i][0] = recordStream.readUTF();
                                        GameMenu.labels[i][1] = recordStream.readUTF();
                                        GameMenu.labels[i][2] = recordStream.readUTF();
                                        GameMenu.labels[i][3] = recordStream.readUTF();
                                        GameMenu.labels[i][4] = recordStream.readUTF();
                                        GameMenu.labels[i][5] = recordStream.readUTF();
                                    }

                                    GameMenu.archiveCount = recordStream.readInt();
                                    GameMenu.achievementsEnabled = recordStream.readBoolean();
                                }

                                busy = recordStream.readBoolean();
                                Hero.killCount = recordStream.readInt();
                                Hero.captureCount = recordStream.readInt();
                                GameMenu.canDelete = recordStream.readBoolean();
                                // This is the last read from the save. Nothing after this point
                                // may read recordStream.
                                recordStream.close();
                                if (dungeonStage != null) {
                                    SpriteCache.markDirty(144);
                                    SpriteCache.markDirty(115);
                                    SpriteCache.markDirty(116);
                                    SpriteCache.markDirty(117);
                                    SpriteCache.markDirty(118);
                                    SpriteCache.markDirty(119);
                                    bossSprite = SpriteCache.getSpriteCached("/xgg.sprite", "xgg", GameUtil.paused);
                                    SpriteCache.markDirty(99);
                                }

                                SpriteCache.flushQueue(SpriteCache.getDirtyList());
                                scrollView();
                                break;
                            }
                            default:
                                break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Restore advances on every call, even after an IOException. A failed step is
                    // not retried, and the next step reads from wherever the stream stopped.
                    ++zOrder;
                    break;
                default:
                    break;
            }
        }

        SpriteCache.addPrimitive(0, 0, GameScreen.screenWidth, GameScreen.screenHeight
                , true, 0, 0, 2000);
        // The tip list is built once and one tip is picked at random. It stays on screen for the
        // whole load.
        if (labelNames == null) {
            labelNames = new String[]{"\u526f\u672c\u8bc4\u4ef7\u5206\u4e3a\u201c\u83dc\u9e1f\u201d\u201c\u8001\u9e1f\u201d\u201c\u7cbe\u82f1\u201d\u201c\u81f3\u5c0a\u201d\u201c\u795e\u5c06\u201d",
                    "\u5b9d\u7bb1\u5206\u4e3a\u201c\u9752\u94dc\u201d\u201c\u767d\u94f6\u201d\u201c\u9ed1\u94c1\u201d\u201c\u9ec4\u91d1\u201d\u201c\u767d\u91d1\u201d",
                    "\u4e3b\u52a8\u6280\u80fd\u4e0e\u7ec8\u7ed3\u6280\u80fd\u9700\u8981\u5728\u6280\u80fd\u8bbe\u7f6e\u4e2d\u8bbe\u7f6e",
                    "\u5982\u679c5\u4e2a\u6280\u80fd\u5168\u6ee1\u65f6\u53ef\u4ee5\u4f7f\u7528\u6570\u5b57\u201c1\u201d\u952e\u5faa\u73af\u91ca\u653e",
                    "\u88c5\u5907\u53ef\u4ee5\u5230\u4e13\u95e8\u7684\u5546\u4eba\u5904\u8fdb\u884c\u5f3a\u5316\u4e0e\u5206\u89e3",
                    "\u526f\u672c\u8bc4\u4ef7\u8d8a\u9ad8\u5956\u52b1\u8d8a\u597d\u5f71\u54cd\u526f\u672c\u8bc4\u4ef7\u7684\u56e0\u7d20\u662f\u6740\u654c\uff0c\u8fde\u51fb\u4e0e\u53d7\u4f24"};
            levelIndex = (byte) GameUtil.randomBelow(labelNames.length);
        }

        GameUtil.drawTextAt(labelNames[levelIndex], 20, GameScreen.screenHeight / 2 - 30
                , GameScreen.screenWidth - 40, 0, 16777215, 2000);
        // Loading ends at step 12: advance the tip, drop Hero.enemyDb, reset GameUtil and switch
        // to state 1. zOrder is parked at 11.
        if (zOrder >= 12) {
            if (labelNames != null) {
                // The index wraps over the list length. With six tips, (5 + 1) % 6 = 0.
                levelIndex = (byte) ((levelIndex + 1) % labelNames.length);
            }

            Hero.enemyDb = null;
            GameUtil.reset();
            zOrder = 11;
            state = 1;
        }

        SpriteCache.addImageSprite(61, GameScreen.screenWidth / 2
                , GameScreen.screenHeight - 10, 6);
        // The bar grows 10 pixels per step, starting 55 pixels left of centre. At step 11 it is
        // 110 pixels wide and spans centre -55 to centre +55.
        SpriteCache.addPrimitive(GameScreen.screenWidth / 2 - 55
                , GameScreen.screenHeight - 18, zOrder * 10, 2
                , true, 0, 5497087, 2000);
        // The line runs along the top of the bar and ends at the same x as the bar's right edge.
        SpriteCache.addRect(GameScreen.screenWidth / 2 - 55
                , GameScreen.screenHeight - 18, GameScreen.screenWidth / 2 - 55 + zOrder * 10
                , GameScreen.screenHeight - 18, 1934065, 2000);
        // At step 11 this gives 11 * 9 + 1 = 100%. The numbers are added before the "%" is
        // appended.
        String percent = zOrder * 9 + 1 + "%";
        SpriteCache.addText(percent, GameScreen.screenWidth / 2 + 60, GameScreen.screenHeight - 18 - GameScreen.fontLineHeight / 2, 0, 16777215, 2000);
    }
    /**
     * The last element of v whose index is id, or null.
     */
    public static SpriteActor findUnitInList(int id, Vector v) {
        for (int i = v.size() - 1; i >= 0; i--) {
            SpriteActor unit = (SpriteActor) v.elementAt(i);
            if (unit.index == id) {
                return unit;
            }
        }
        return null;
    }

    /**
     * The mission entry of missions whose stage is id (0 the main quest, 1 the side quest), or
     * null.
     */
    public static ConfigData findMission(int id) {
        for (int i = 0; i < missions.size(); i++) {
            ConfigData data = (ConfigData) missions.elementAt(i);
            if (data.missionId == id) {
                return data;
            }
        }
        return null;
    }

    /**
     * Shows look (a face) above the player (id 0) or the npc with that id, as setActorSprite does
     * for an enemy.
     */
    public static void setSpriteForHero(int id, int look) {
        RouteNpc target = id == 0 ? player : (RouteNpc) findUnitInList(id, npcs);
        if (target != null) {
            target.effectSprite = SpriteCache.getSprite("/look.sprite", "/look.png");
            if (target.effectSprite != null) {
                target.effectSprite.setSequence(target.effectSprite.getSequenceCount() - 1);
            }
            target.setLookAction(look);
        }
    }

    /**
     * A shot fired by g from its own position with its weapon sprite at sequence param. It carries
     * g's attack for attackTarget.
     */
    private static void setupUnitSprite(SpriteActor sp, Hero g, int index, int param) {
        sp.index = (short) index;
        sp.anchorX = g.anchorX;
        sp.anchorY = g.anchorY;
        sp.offsetX = g.offsetX;
        sp.sprite = SpriteCache.cloneSprite(g.weaponEffect);
        sp.sprite.setSequence(param);
    }

    /**
     * Plays hit effect kind (a skill sprite) at sequence param on target, in the effect layer that
     * the scene draws and ticks until the sequence has played once.
     */
    private static void showDamageEffect(int kind, RouteNpc target, int param) {
        Sprite effect = SpriteCache.getSprite(SkillEffect.skillSpritePaths[kind] + ".sprite", SkillEffect.skillSpritePaths[kind] + ".png");
        effect.setSequence(param);
        effect.setPosition(target.anchorX, target.anchorY - target.hitHeight / 2);
        if (effectLayers == null) {
            effectLayers = new Vector[]{new Vector()};
        }
        effectLayers[0].addElement(new Sprite[]{effect, null});
    }

    /**
     * Puts the view on the player at once, kept inside the view bounds the way release() clamps
     * it.
     */
    private static void scrollView() {
        camera.setViewPosition(Math.min(Math.max(player.anchorX - GameScreen.screenWidth / 2, viewLeft), viewRight - GameScreen.screenWidth),
                Math.min(Math.max(player.anchorY - GameScreen.screenHeight / 2, viewTop), viewBottom - GameScreen.screenHeight));
    }

    /**
     * Empties the scene lists, so that the next map (or the restored one) starts from nothing.
     */
    private static void resetGame() {
        npcs.removeAllElements();
        boxes.removeAllElements();
        enemies.removeAllElements();
        bullets.removeAllElements();
        skillEffects.removeAllElements();
        sceneObjects.removeAllElements();
        droppedItems.removeAllElements();
        buildingList.removeAllElements();
        scriptTiles.removeAllElements();
        activeTalk = null;
        activeActors = null;
    }

    /**
     * Script "return": frees the scene and its map.
     */
    public static void releaseResources() {
        resetGame();
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * A building or fire tile (addBldg, addFireArea): a Collectible of kind with id, the script
     * name as its label, at x, y. extent and groundY have no reader.
     */
    private void createBullet(int kind, int id, String spritePath, String imagePath, String scriptName, int x, int y, int extent, int groundY) {
        Collectible building = new Collectible(this, id);
        building.kind = (byte) kind;
        building.label = scriptName;
        building.anchorX = (short) x;
        building.anchorY = (short) y;
        building.sprite = SpriteCache.getSprite(spritePath, imagePath);
        addActor(building);
    }

    private static void addActor(Collectible box) {
        SpriteCache.markDirty(box.sprite.imageHandle);
        boxes.addElement(box);
        dirty = true;
    }

    private static void addHero(Hero hero) {
        SpriteCache.markDirty(hero.sprite.imageHandle);
        enemies.addElement(hero);
        dirty = true;
    }

    private static void addSceneObject(SpriteActor object) {
        SpriteCache.markDirty(object.sprite.imageHandle);
        sceneObjects.addElement(object);
        dirty = true;
    }

    /**
     * Enemy id with charges revivals at tile (col, row) facing facing; appear plays the arrival
     * animation, as for the enemies a map places.
     */
    private void spawnUnit(int id, int charges, int col, int row, int facing, boolean appear) {
        Hero hero = new Hero(this);
        hero.loadFromEnemy(id);
        hero.spawnX = (short) (col * 16 + 8);
        hero.spawnY = (short) ((row + 1) * 16);
        hero.anchorX = hero.spawnX;
        hero.anchorY = hero.spawnY;
        hero.charges = (byte) charges;
        hero.facing = (byte) facing;
        if (appear) {
            hero.layer = 6;
            hero.setCarried(SpriteCache.getSprite("/cxdh.sprite", "/cxdh.png"));
        }
        addHero(hero);
    }

    public static void startShake(int mode, int amplitude, int time) {
        shakeMode = (byte) mode;
        shakeAmplitude = (byte) amplitude;
        shakeTime = time;
    }

    /**
     * A melee or shot hit, by the physical rule of applySkill: attack (offsetX) less defence, at
     * least 15% of the attack, half as much again on a critical. A unit that is not idle (its
     * cooldown runs), already reeling or dying, or in its level-up pose (7, which gives the control
     * back only when it ends) is not hit.
     */
    private void attackTarget(SpriteActor attacker, Hero target, int critical) {
        if (!target.idle || target.layer == 4 || target.layer == 5 || target.layer == 7) {
            return;
        }
        int damage = Math.min(-attacker.offsetX * 15 / 100, -Math.max(0, attacker.offsetX - target.getPhysicalDefense()));
        if (critical != 0) {
            damage = damage * 15 / 10;
        }
        if (damage >= 0) {
            damage = -1;
        }
        target.layer = 4;
        target.skillDamages = new short[]{6, 4, 2, 0, 0, 0, 0};
        target.healHp(damage);
        target.addFloatText(damage, critical != 0);
        showDamageEffect(critical, target, 1);
        if (attacker == player) {
            Hero.comboCount++;
            bossAiTarget = target;
            bossBarTicks = 0;
        }
    }

    /**
     * 1 when the player's critical chance (speedY, out of 1000) comes up.
     */
    private static int rollCritical() {
        return GameUtil.randomBelow(1000) < player.speedY ? 1 : 0;
    }

    /**
     * The red flash of a death.
     */
    private static void clearTaskInfo() {
        flashing = true;
        flashEnd = frameCount + 6;
        flashColor = 16711680;
    }

    /**
     * The end of a boss's death animation.
     */
    private static void removeEnemy(Hero h) {
        resetTileData();
        bossDefeated = true;
        h.battleState = 1;
        h.tryDrop();
    }

    /**
     * Ends a fight's shown area: walk and view bounds are the whole map again, without black bars
     * (as backShowArea).
     */
    private static void resetTileData() {
        boundsVisible = false;
        viewBottom = camera.pixelHeight;
        viewRight = camera.pixelWidth;
        viewTop = 0;
        viewLeft = 0;
        mapBottom = camera.pixelHeight;
        mapRight = camera.pixelWidth;
        mapTop = 0;
        mapLeft = 0;
    }

    /**
     * Drops a bullet; its sprite is cleared so the later checks of this tick skip it.
     */
    private static void removeBullet(SpriteActor bullet, int index) {
        bullets.removeElementAt(index);
        bullet.sprite = null;
        dirty = true;
    }

    /**
     * Ranged units (unitType 2) line up with the player as chasing units do and fire an aimed
     * shot at frame 6 of their attack.
     */
    private void updateUnitAI(Hero h, byte subType) {
        if (h.layer == 2 && h.sprite.getFrameIndex() == 6) {
            planAction(h, 1, 0);
        }
        chasePlayer(h, subType, player.anchorX, player.anchorY);
    }

    /**
     * Skills in play move on and the finished ones are dropped. A particle that touches a target
     * (the enemies for the player's skills, else the player) applies the skill to it. Then the
     * draw and update lists are rebuilt if anything changed.
     */
    private void updateUnits() {
        for (int i = skillEffects.size() - 1; i >= 0; i--) {
            SkillEffect effect = (SkillEffect) skillEffects.elementAt(i);
            effect.update();
            if (!effect.active) {
                skillEffects.removeElementAt(i);
                continue;
            }
            for (int k = 0; effect.particles != null && k < effect.particles.length; k++) {
                if (effect.particles[k] == null) {
                    continue;
                }
                if (effect.source == player) {
                    for (int j = enemies.size() - 1; j >= 0; j--) {
                        Hero enemy = (Hero) enemies.elementAt(j);
                        if (enemy.layer != 4 && enemy.layer != 5 && effect.particles[k].sprite.collidesWith(enemy.sprite)) {
                            applySkill(effect, enemy);
                        }
                    }
                } else if (player.layer != 4 && player.layer != 5 && effect.particles[k].sprite.collidesWith(player.sprite)) {
                    applySkill(effect, player);
                }
            }
        }
        if (dirty) {
            rebuildObjectList(showEnemies);
            dirty = false;
        }
    }

    /**
     * Buildings sent by setBldgTarget move toward their target; the script waiting in
     * buildingScript resumes once one arrives. Fire tiles hurt the player.
     */
    private void updateTowers() {
        for (int i = boxes.size() - 1; i >= 0; i--) {
            Collectible building = (Collectible) boxes.elementAt(i);
            // A fire tile (addFireArea) burns the player who touches it.
            if (building.kind == Collectible.KIND_FIRE && !player.invincible && building.sprite.collidesWith(player.sprite)) {
                attackTarget(building, player, 0);
            }
            if (building.kind == Collectible.KIND_MOVE) {
                building.anchorX += Math.max(-building.speedX, Math.min(building.speedX, building.boundsX - building.anchorX));
                building.anchorY += Math.max(-building.speedY, Math.min(building.speedY, building.boundsY - building.anchorY));
                if (building.anchorX == building.boundsX && building.anchorY == building.boundsY && buildingScript != null) {
                    buildingScript.setRunning(true);
                    buildingScript = null;
                }
            }
        }
    }

    /**
     * Enemies that are dead for good leave the list.
     */
    private void updateEnemies() {
        for (int i = 0; i < removedEnemies.size(); i++) {
            enemies.removeElement(removedEnemies.elementAt(i));
        }
        removedEnemies.removeAllElements();
    }

    /**
     * The repetition (setRepetition) counts its value down once a second (12 ticks); reaching 0
     * ends it as won.
     */
    private void updateWaves() {
        if (repetitionOn && frameCounter % 12 == 0 && --repetitionValue <= 0) {
            repetitionOn = false;
            repetitionWin = true;
        }
    }

    /**
     * A quick slot (0-4) holding a skill casts it when its cooldown is over and the rage covers
     * its cost (taken only while isMinusMp is set); the cooldown then starts.
     */
    private void useSlot(int slot) {
        if (dataBuffer[slot] == 2) {
            SkillInfo info = GameMenu.equipments[tileFlags[slot]];
            if (info.damage == 0 && player.rage >= info.bonusPower) {
                if (minusMp) {
                    player.addRage(-info.bonusPower);
                }
                info.damage = info.heal;
                activeSkill = new SkillEffect(this, player);
                activeSkill.configure(info);
                // the cast's end gives back the control it had
                lastControllable = controllable;
                player.animStep = 0;
                player.layer = 3;
            }
        }
    }

    /**
     * A direction key drops an animation queued by setPlayerNextAction, so the walk shows at once.
     */
    private void resolvePendingAction() {
        player.pendingAnim = -1;
    }

    /**
     * The addMessage messages, right-aligned at x and stacked upward from y, newest lowest. The
     * oldest goes after 30 frames.
     */
    private static void drawMessages(int x, int y) {
        int n = messages.size();
        for (int i = 0; i < n; i++) {
            SpriteCache.addText((String) messages.elementAt(i), x, y - (n - 1 - i) * (GameScreen.fontLineHeight + 2), 1, messageColors[i][0] == -1 ? 16777215 : messageColors[i][0], 2000);
        }
        if (n > 0 && ++messageTimers[0] > 30) {
            messages.removeElementAt(0);
            byte[] timers = new byte[n - 1];
            int[][] colors = new int[n - 1][];
            System.arraycopy(messageTimers, 1, timers, 0, n - 1);
            System.arraycopy(messageColors, 1, colors, 0, n - 1);
            messageTimers = timers;
            messageColors = colors;
        }
    }

    /**
     * While a tutorial key is awaited (setTeachKey), a mark above the player at (x, y) on screen.
     */
    private static void drawBusySlots(int x, int y) {
        if (teachKeys != null) {
            if (annSprite == null) {
                annSprite = SpriteCache.getSprite("/tanhao.sprite", "/tanhao.png");
            }
            annSprite.update();
            annSprite.drawAt(x, y - player.hitHeight - 20, 2000);
        }
    }

    /**
     * The running repetition at mid-screen height y: its countdown sprite and name with the value
     * left.
     */
    private void drawCentered(int y) {
        if (repetitionOn) {
            repetitionSprite.drawAt(GameScreen.screenWidth / 2, y, 2000);
            SpriteCache.addText(repetitionName + " " + repetitionValue, GameScreen.screenWidth / 2, y + 4, 2, 16777215, 2000);
        }
    }

    /**
     * The quick slots: a frame at each touch cell, and in the first five the bound skill's icon.
     */
    private static void drawSlotsUi() {
        for (int i = 0; i < cellOffsets.length; i++) {
            GameMenu.drawRectBorder(cellOffsets[i][0], cellOffsets[i][1], 22, 22, 5914657);
            if (i < 5 && dataBuffer[i] == 2) {
                GameMenu.drawSkillIcon(GameMenu.equipments[tileFlags[i]], cellOffsets[i][0] + 2, cellOffsets[i][1] + 2);
            }
        }
    }

    /**
     * Nothing in the scene queues work for the end of the frame.
     */
    private static void processQueue() {
    }

    /**
     * The minimap grid: one cell per tile, 1 where the tile blocks the way (as canMoveTo tests it),
     * else 0.
     */
    private void buildCellMap() {
        minimapCells = new byte[camera.getColumnCount()][camera.getRowCount()];
        for (int col = 0; col < minimapCells.length; col++) {
            for (int row = 0; row < minimapCells[col].length; row++) {
                if (!canMoveTo(col * 16, row * 16)) {
                    minimapCells[col][row] = 1;
                }
            }
        }
    }

    /**
     * Reads dxc_buyRecord in the order saveBuyRecord writes it.
     */
    public static void loadPurchases() {
        RecordStream stream = new RecordStream();
        if (!stream.open("dxc_buyRecord", 1)) {
            return;
        }
        try {
            for (int i = 0; i < GameStateStore.saveLabels.length; i++) {
                GameStateStore.saveLabels[i] = stream.readShort();
            }
            Item.moneyMultiple = stream.readByte();
            Item.expMultiple = stream.readByte();
            Item.dropMultiple = stream.readByte();
            Item.canSelectRole = stream.readBoolean();
            Item.hasLoaded = stream.readBoolean();
            Item.bag = new Item[stream.readShort()];
            for (int i = 0; i < Item.bag.length; i++) {
                if (stream.readByte() == 1) {
                    Item.bag[i] = new Item();
                    Item.bag[i].readFrom(stream);
                    Item.bag[i].count = stream.readShort();
                }
            }
            Item.storageCount = stream.readByte();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing the dungeon result screen: the rank goes to the script waiting in callback
     * (3_toCopyView), which resumes next.
     */
    public static void triggerWaveEvent(int rank, DungeonStage stage) {
        if (callback != null) {
            callback.pushInt(rank);
        }
    }

    /**
     * A drop of a killed enemy lies on the ground.
     */
    public static void addEffect(Item item) {
        droppedItems.addElement(item);
        dirty = true;
    }

    /**
     * A learned active or trigger skill (passives GameMenu applies itself): one eventTable row of
     * the skill and its configured effect, replaced when the skill is learned again. A restored
     * save hands every skill in; the unlearned ones and the passives are left out.
     */
    public static void learnSkill(SkillInfo info) {
        if (info.rarity == 0 || info.trigger == 3) {
            return;
        }
        SkillEffect effect = new SkillEffect(null, player);
        effect.configure(info);
        int n = eventTable == null ? 0 : eventTable.length;
        for (int i = 0; i < n; i++) {
            if (eventTable[i][0] == info) {
                eventTable[i][1] = effect;
                return;
            }
        }
        Object[][] table = new Object[n + 1][];
        if (n > 0) {
            System.arraycopy(eventTable, 0, table, 0, n);
        }
        table[n] = new Object[]{info, effect};
        eventTable = table;
    }
}
