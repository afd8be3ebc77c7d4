package game.battle;

import app.item.Collectible;
import app.item.Hero;
import item.Item;
import app.item.RouteNpc;
import app.item.SkillEffect;
import app.item.SpriteActor;
import app.net.ScriptEngine;
import app.net.ScriptListener;
import com.basic.ConfigData;
import com.basic.DataTable;
import com.basic.GameScreen;
import com.basic.GameUtil;
import com.basic.RecordStream;
import com.basic.SpriteCache;
import com.basic.Widget;
import game2.FrameInfo;
import game2.Handler;
import game2.TileMap2;
import java.util.Vector;

/**
 * Almost all state is static, so every instance shares the same units, lists and view bounds.
 */
public final class BattleScene extends Widget implements ScriptListener, Handler {

    public static byte difficulty = 0;

    private static byte phase;

    private static ScriptEngine activeTalk;

    public static Hero player;

    private static ScriptEngine currentScene;

    private static boolean paused;

    public static Vector npcs = new Vector();

    private static boolean dirty;

    private static Vector boxes = new Vector();

    private static DataTable fontCache;

    private static byte effectType;

    private static byte phaseTimer;

    private static String currentText;

    private static short viewLeft;

    private static short viewTop;

    private static short viewRight;

    private static short viewBottom;

    private static Vector unitActors = new Vector();

    private static short mapLeft;

    private static short mapTop;

    private static short mapRight;

    private static short mapBottom;

    private static SpriteActor focusHero;

    public static byte difficulty2;

    private static byte alarmCount;

    private static Hero bossAiTarget;

    private static byte attackPhase;

    private static Vector actors = new Vector();

    private static boolean autoBattle;

    private static short battleSpeed;

    private static Vector corpseList = new Vector();

    private static Vector archiveEntries = new Vector();

    private static short[] blockBounds = null;

    private static Vector bagMessages = new Vector();

    private static byte[] buffTimers = new byte[0];

    private static int[][] attrTable;

    private static String currentMapName;

    private static boolean checkpointDone;

    public static Vector itemList2;

    private static byte attackMode;

    private static int attackValue;

    public static Vector pendingList;

    public static short[][] positionTable;

    public static boolean gameOver;

    public static boolean sceneReady;

    public static byte[] stateBytes;

    public static short[][] pointTable;

    public static String[] textLines;

    private short arrowX;

    private short arrowY;

    private boolean loaded;

    private byte blinkCount;

    public boolean finished;

    public static TileMap2 camera;


    // ====== UNIT EVENTS ======
    // 构建显示对象
    private void planAction(Hero g,int index,int param) {
        SpriteActor sp = new SpriteActor(this);
        switch (index) {
            case 3:

                sp.facing = 1;
                sp.index = (short) index;
                sp.physAtk = g.physAtk;
                sp.critChance = g.critChance;
                sp.spreadX = g.spreadX;
                {
                    short x = player.posX;
                    short y = player.posY;
                    sp.posX = (short) x;
                    sp.posY = (short) y;
                }
                sp.useExtendedMove = true;
                sp.sprite = SpriteCache.getSprite(SkillEffect.skillSpritePaths[13] + ".sprite",
                        SkillEffect.skillSpritePaths[13]);
                sp.moveX = 0;
                sp.moveY = 0;
                break;

            case 4:
                setupUnitSprite(sp, g, index, 0);

                // The target is fixed at the player's position at creation. Movement is horizontal
                // only, 5 per step toward it.
                sp.boundsX = player.posX;
                sp.boundsY = player.posY;
                if (g.posX > sp.boundsX) {
                    sp.moveX = -5;
                } else if (g.posX < sp.boundsX) {
                    sp.moveX = 5;
                } else {
                    sp.moveX = 0;
                }
                sp.moveY = 0;
                break;
            case 6:
                sp.moveY = 0;
                sp.moveX = 0;
                // Facing 1, 2, 0, 3 map to param 0, 1, 2, 3. Any other facing keeps the caller's
                // param and leaves both speeds at 0.
                if(g.facing == 1) {
                	sp.moveY = 8;
                	param = 0;
                }else if(g.facing == 2) {
                	sp.moveX = -8;
                	param = 1;
                }else if(g.facing==0){
                	sp.moveY = -8;
                	param = 2;
                }else if(g.facing==3) {
                	sp.moveX = 8;
                	param = 3;
                }
                setupUnitSprite(sp, g, index, param);
                break;
            case 2:
            {
                sp.index = (short) index;
                short x = g.posX;
                short y = g.posY;
                sp.posX = (short) x;
                sp.posY = (short) y;
            }

            sp.useExtendedMove = true;
            sp.sprite = SpriteCache.getSprite(SkillEffect.skillSpritePaths[12] + ".sprite",
                    SkillEffect.skillSpritePaths[12]);
            sp.moveX = 0;
            sp.moveY = 0;
            break;

            case 1:
            case 5:
                setupUnitSprite(sp, g, index, 0);

                sp.boundsX = player.posX;
                sp.boundsY = player.posY;
                int mx = Math.abs(player.posX - g.posX);
                int my = Math.abs(player.posY - g.posY);

                // The longer axis moves at 6 per step, the other one in proportion
                if (mx >= my) {
                    sp.moveX = 6;
                    // Math.max keeps the divisor at 1 or more when the long axis is under 6.
                    // Example: mx=60, my=20 gives moveX=6, moveY=20/(60/6)=2. Example: mx=3, my=2
                    // gives moveX=6, moveY=2/1=2.
                    sp.moveY = (byte) (my / Math.max(1, mx / sp.moveX));
                } else {
                    sp.moveY = 6;
                    sp.moveX = (byte) (mx / Math.max(1, my / sp.moveY));
                }
                // The speeds above are magnitudes; the signs are applied here so the actor heads
                // toward the player's position.
                if (player.posX - g.posX < 0) {
                    sp.moveX = (byte) (-sp.moveX);
                }
                if (player.posY - g.posY < 0) {
                    sp.moveY = (byte) (-sp.moveY);
                }
                break;
            default:

                break;
        }

        unitActors.addElement(sp);
        dirty = true;

    }

    private static void updateMonsterState(Hero g, int i, int z, int y) {
        // Mode 5 is left untouched, and mode 2 only advances hitHeight2.
        if (g.mode == 4) {
            // Example: i=2 means a value below 10 is redrawn with randomRange(10, 15).
            if (g.hitHeight2 < i * 4 + 2) {
                g.hitHeight2 = (byte) GameUtil.randomRange(i * 4 + 2, i * 5 + 5);
            }
        } else if (g.mode != 5) {
            if (g.mode==2){
                g.hitHeight2++;
            }
            else if(player.hidden || g.isOutOfRange(player.posX, player.posY, g.maxMoveX , g.maxMoveY)) {
                g.moveX = g.moveSpeed;
                g.moveY = g.moveSpeed;
                g.actionStep = 0;
                updateActor(g);
            }else {
                g.hitHeight2++;
                if (g.hitHeight2 >= g.hitRange) {
                    boolean flag = false;
                    // Same-row test: horizontal distance under moveSpeedX and body centres within
                    // half the body height plus 2. The next branch is the same test with the axes
                    // swapped.
                    if (Math.abs(player.posX - g.posX) < g.moveSpeedX
                            && Math.abs(player.posY - player.bodyHeight / 2 - (g.posY - g.bodyHeight / 2)) < g.bodyHeight
                            / 2 + 2) {
                        if (g.posX - player.posX <= 0) {
                            g.facing = 3;
                            flag = true;
                        } else if (g.posX - player.posX > 0) {
                            g.facing = 2;
                            flag = true;
                        }

                    } else if (Math.abs(player.posY - player.bodyHeight / 2 - (g.posY - g.bodyHeight / 2)) < g.moveSpeedY && Math
                            .abs(player.posX - g.posX) < g.bodyWidth / 2 + 2) {
                        if (g.posY - player.posY <= 0) {
                            g.facing = 1;
                            flag = true;
                        } else if (g.posY - player.posY > 0) {
                            g.facing = 0;
                            flag = true;
                        }
                    }
                    if (flag) {
                        g.mode = 2;
                        g.skillDamages = new short[7];
                        g.hitHeight2 = 0;
                        g.baseAtk = 0;
                    } else {
                        if (g.baseAtk>g.baseDef){
                            g.moveX = (byte) (g.moveSpeed * 2);
                            g.moveY = (byte) (g.moveSpeed * 2);
                            g.actionStep = 4;
                            moveIdle(g, z, y);
                        }
                    }
                    // This runs even right after the reset to 0, so baseAtk is 1 once an attack
                    // starts. After that it counts failed checks; once above baseDef the monster
                    // moves at double speed.
                    g.baseAtk++;

                } else{
                    g.moveX = g.moveSpeed;
                    g.moveY = g.moveSpeed;
                    g.actionStep = 0;
                    updateActor(g);
                }

            }
        }

    }

    public static void addTrigger(RouteNpc npc) {
        registerSprite(npc.sprite.frameIndex);
        npcs.addElement(npc);
        dirty = true;
    }

    // ====== SKILL EFFECTS ======
    public static void queueSkill(SkillEffect actor) {
        actors.addElement(actor);
    }
    private void applySkill(SkillEffect e, Hero g) {
        int dir = 0;
        if (g.equals(player)){
            if (!GameUtil.soundOn){
                return;
            }
            blinkCount = 0;
            dir = 0;
        }else{
            dir = 1;
            bossAiTarget = g;
            attackPhase = 0;
        }

        if (g.disabled || g.stunTime > 0){
            return;
        }
        if (g.unitType==3){
            alarmCount++;
        }
        else {
            if (e.effectType != 22){
                g.mode = 4;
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
                g.pendingLevelUp = true;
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
            int power = attacker.getSpeed() + attacker.bonusPower;
            // Negative values are hp lost, passed to healHp. Example: e.damage=150, power=40,
            // defenseRaw=200 gives -(60-8) = -52, before the 95..105 percent spread.
            damage = -(e.damage * power / 100 - power * g.defenseRaw / 1000)
                    * GameUtil.randomRange(95, 105) / 100;
            if (GameUtil.randomBelow(attacker.getAttackPower() + attacker.hpBase) > GameUtil
                    .randomBelow(g.maxHp)) {
                // Example with defensePct 0: difficulty 0 doubles damage and difficulty 1
                // multiplies it by 1.5. Other difficulties keep the base damage but still count as
                // critical.
                if (difficulty == 0){
                    damage = damage * (Hero.defensePct+ 200) / 100;
                }
                else if(difficulty== 1){
                    damage =(Hero.defensePct+ 150) * damage / 100;
                }
                attackMode = 1;
                effectType = 4;
                attackValue = 2;
                critical = true;
            }
        } else {
            if (attacker.physAtk > 0) {
                damage += -Math.max(0, attacker.physAtk * e.damage / 100
                        - g.stepRoute() - g.magicDef);
            }
            if (attacker.magicAtk > 0) {
                damage += -Math.max(0, attacker.magicAtk * e.damage / 100
                        - g.getDefense());
            }
            // Damage is negative, so min enforces at least 15% of the combined attack. Example:
            // physAtk 40, magicAtk 0 gives at least 6.
            damage = Math.min(-(attacker.physAtk + attacker.magicAtk)
                    * 15 / 100, damage);
            // critChance is out of 1000, and a critical multiplies damage by 1.5.
            if ((GameUtil.randomBelow(10 * 100)) < attacker.critChance) {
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
            showEffect(1,g,1);
        } else {
            showEffect(0,g,1);
        }

        // While phase is 4, hp at or below zero does not set mode 5.
        if (g.hp <= 0 && phase != 4) {
            if (g.unitType == 3)
                gameOver = false;
            g.mode = 5;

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
        refreshView();

    }

    // Grows the parallel arrays by one and fills in the new entry
    private static void addByteEntry(ConfigData d, byte id, int val) {
        // versionMajor is the entry count and must equal the length of all four arrays. It is
        // incremented first so the new arrays have room for one more entry.
        d.versionMajor++;
        if (d.cellData == null) {
            d.cellData = new byte[0];
            d.rowData = new byte[0];
            d.colData = new byte[0];
            d.labels = new String[0];
        }

        byte[] a1 = d.cellData;
        byte[] a2 = d.rowData;
        byte[] a3 = d.colData;
        String[] a4 = d.labels;
        d.cellData = new byte[d.versionMajor];
        d.rowData = new byte[d.versionMajor];
        d.colData = new byte[d.versionMajor];
        d.labels = new String[d.versionMajor];
        System.arraycopy(a1, 0, d.cellData, 0, a1.length);
        System.arraycopy(a2, 0, d.rowData, 0, a2.length);
        System.arraycopy(a3, 0, d.colData, 0, a3.length);
        System.arraycopy(a4, 0, d.labels, 0, a4.length);

        String[] arr = Hero.getEnemyRecord(id);
        d.cellData[d.versionMajor - 1] = id;
        d.rowData[d.versionMajor - 1] = 0;
        d.colData[d.versionMajor - 1] = (byte) val;
        d.labels[d.versionMajor - 1] = arr[2];

    }

    private static void addRecord(ConfigData d, int id, int x) {
        // versionMinor counts the entries, like versionMajor in addByteEntry.
        d.versionMinor++;
        if (d.flagsC == null) {
            d.flagsC = new byte[0];
            d.flagsA = new byte[0];
            d.flagsB = new byte[0];
            d.names = new String[0];
        }
        byte[] a1 = d.flagsC;
        byte[] a2 = d.flagsA;
        byte[] a3 = d.flagsB;
        String[] a4 = d.names;
        d.flagsC = new byte[d.versionMinor];
        d.flagsA = new byte[d.versionMinor];
        d.flagsB = new byte[d.versionMinor];
        d.names = new String[d.versionMinor];
        System.arraycopy(a1, 0, d.flagsC, 0, a1.length);
        System.arraycopy(a2, 0, d.flagsA, 0, a2.length);
        System.arraycopy(a3, 0, d.flagsB, 0, a3.length);
        System.arraycopy(a4, 0, d.names, 0, a4.length);

        String[] arr = Item.getPhysicRecord(id);
        // flagsA for the new entry keeps its default 0.
        d.flagsC[d.versionMinor - 1] = (byte) id;
        d.flagsB[d.versionMinor - 1] = (byte) x;
        d.names[d.versionMinor - 1] = arr[1];

    }

    /**
     * Fields are written in a fixed order that the loader must read back the same way. Equipped
     * slots come first, each with a presence byte. Then comes the backpack length as a short, with
     * each slot's presence byte, item and count. Money, totalGained and the four counters follow.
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
            out.writeInt(Item.totalGained);

            out.writeByteValue(Item.equipCount);
            out.writeByteValue(Item.propCount);
            out.writeByteValue(Item.costCount);
            out.writeByteValue(Item.taskCount);

        } catch (Exception err) {
        }
    }
    private static void removeObjectEntry(String name) {
        // archiveEntries holds four elements per object: name, Integer x, Integer y, tag. Walking
        // backwards in steps of 4 keeps unvisited groups at their indices. Every group with a
        // matching name is removed.
        for (int i = archiveEntries.size() - 4; i >= 0; i -= 4) {
            if (((String) archiveEntries.elementAt(i)).equals(name)) {
                // Each removal shifts the next field down to i, so four removals at i delete the
                // whole group.
                archiveEntries.removeElementAt(i);
                archiveEntries.removeElementAt(i);
                archiveEntries.removeElementAt(i);
                archiveEntries.removeElementAt(i);
            }
        }
    }

    public static void addZone(String name, int x, int y, int w, int h) {
        bagMessages.addElement(name);
        byte[] a1 = buffTimers;
        int[][] a2 = attrTable;
        attrTable = new int[bagMessages.size()][4];
        buffTimers = new byte[bagMessages.size()];
        System.arraycopy(a1, 0, buffTimers, 0, a1.length);
        System.arraycopy(a2, 0, attrTable, 0, a2.length);

        // buffTimers stores the 1-based position of the zone, for example 1 for the first.
        buffTimers[buffTimers.length - 1] = (byte) bagMessages.size();
        attrTable[attrTable.length - 1][0] = x;
        attrTable[attrTable.length - 1][1] = y;
        attrTable[attrTable.length - 1][2] = w;
        attrTable[attrTable.length - 1][3] = h;
    }

    private static void addObject(String name, int x, int y, String tag) {
        System.out.println("obj ="+ name);
        // x and y are in tiles; collision multiplies them by 16.
        archiveEntries.addElement(name);
        archiveEntries.addElement(new Integer(x));
        archiveEntries.addElement(new Integer(y));
        archiveEntries.addElement(tag);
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

            if (!player.hidden && GameUtil.isIntersecting(x, y,x2 ,y2 ,
                            player.posX - player.bodyWidth / 2, player.posY - player.bodyHeight,
                            player.bodyWidth, player.bodyHeight)){
                blockBounds[0] = (short) (player.posY - player.bodyHeight - 1);
                blockBounds[1] = (short) (player.posY + 1);
                blockBounds[2] = (short) (player.posX - player.bodyWidth / 2);
                blockBounds[3] = (short) (player.posX + player.bodyWidth / 2);
                return false;
            }
        }

        // hitsAny returns true when the area is clear, so a false result here means blocked.
        if (!hitsAny(isNpc, x, y, x2, y2, corpseList)) {
            return false;
        }
        if ((i==3 ||i==5) && !hitsAny(isNpc, x, y, x2, y2, boxes)) {
            return false;
        }

        if (hitsAny(isNpc, x, y, x2, y2, npcs)) {

            if (camera.getObjects() != null) {
                FrameInfo[] ip = camera.getObjects();
                for (int k = 0; k < ip.length; k++) {
                    // Each map object fills one 16-pixel tile at tile coordinates (getWidth,
                    // getHeight).
                    int px = ip[k].getWidth() * 16;
                    int py = ip[k].getHeight() * 16;

                    if (GameUtil.isIntersecting(x, y, x2, y2, px, py, 16, 16)) {
                        blockBounds[0] = (short) (py - 2);
                        blockBounds[1] = (short) (py + 16 + 1);
                        blockBounds[2] = (short) (px - 1);
                        blockBounds[3] = (short) (px + 16 + 2);
                        if (isNpc) {
                            String path = ip[k].getPath();
                            // The loaded talk script is reused when its path matches. Otherwise
                            // the old one is released before the new one is loaded.
                            if (!currentMapName.equals(path) || activeTalk == null) {
                                if (activeTalk != null) {
                                    GameUtil.releaseScript(activeTalk);
                                    activeTalk = null;
                                }
                                activeTalk = SpriteCache.loadScript(path, GameScreen.mapScreen);
                                currentMapName = path;
                            }
                            currentText = "main";
                            paused = true;
                        }
                        return false;
                    }
                }
            }

            int n = archiveEntries.size();
            for (int i2 = 0; i2 < n; i2 += 4) {
                int px = ((Integer) archiveEntries.elementAt(i2 + 1)).intValue() * 16;
                int py = ((Integer) archiveEntries.elementAt(i2 + 2)).intValue() * 16;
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
        // Actors are anchored at bottom centre: posX is the horizontal middle and posY the bottom
        // edge.
        return GameUtil.isIntersecting(a.posX - a.bodyWidth / 2, a.posY - a.bodyHeight,
                a.bodyWidth, a.bodyHeight, b.posX - b.bodyWidth / 2, b.posY - b.bodyHeight,
                b.bodyWidth, b.bodyHeight);
    }

    private static boolean playMissionScript(ConfigData data) {

        boolean ok = false;
        String path = "/npc/finish.s";
        ScriptEngine eng = SpriteCache.loadScript(path, GameScreen.mapScreen);
        if (eng != null) {
            // Stage 0 calls "mission" and any other stage "exMission". The result is false only
            // when the script fails to load.
            if (data.stage == 0) {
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
                int px = o.posX;
                int py = o.posY;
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
                            sd = o.sprite.getImage(n2);
                            n2++;
                            if (sd != null
                                    && GameUtil.isIntersecting(px + sd[0], py + sd[1], sd[2], sd[3], x, y, w, h)) {
                                // For a Collectible of kind typeG the first rectangle never
                                // blocks. A continue inside a do-while jumps to the null test, so
                                // scanning goes on. Only a hit on the second rectangle can set
                                // focusHero; later rectangles still block but leave focusHero
                                // alone.
                                if (o.state==2 && ((Collectible)o).kind==Collectible.typeG){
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
                    } else if (GameUtil.isIntersecting(x, y, w, h, px - o.bodyWidth / 2, py - o.bodyHeight, o.bodyWidth,
                            o.bodyHeight)) {

                        if (flag) {
                            focusHero = o;
                        }
                        blockBounds[0] = (short) (py - o.bodyHeight - 3);
                        blockBounds[1] = (short) (py + 2);
                        blockBounds[2] = (short) (px - o.bodyWidth / 2 - 1);
                        blockBounds[3] = (short) (px + o.bodyWidth / 2 + 2);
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

}
