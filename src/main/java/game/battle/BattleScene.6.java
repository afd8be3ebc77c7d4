package game.battle;

import app.item.DungeonStage;
import app.item.Hero;
import app.item.Item;
import app.item.Rect2;
import app.item.RouteNpc;
import app.item.SkillEffect;
import app.item.SkillInfo;
import app.net.ScriptEngine;
import app.net.ScriptListener;
import com.basic.ConfigData;
import com.basic.Flags;
import com.basic.RecordStream;
import com.basic.Widget;
import game2.Handler;
import game2.TileMap2;
import java.util.Vector;

/**
 * Battle scene widget. It handles touch and key input for its menu, moves units against the tile
 * collision, and serves as the script API for scripts through onEvent.
 */
public final class BattleScene extends Widget implements ScriptListener, Handler {
    private static byte bossPhase;
    private static byte phase;
    private static ScriptEngine storyScript;
    private static ScriptEngine callback;
    private static boolean dirty;
    private static Hero targetHero;
    private static byte sceneMode;
    private static short cameraOffsetY;
    private static short cameraOffsetX;
    private static short cameraX;
    private static short cameraX2;
    private static boolean cameraLocked;
    private static short bannerLeft;
    private static short bannerY;
    private static short bannerX;
    private static short bannerBottom;
    private static byte bossAiLevel;
    private static Hero bossAiTarget;
    private static byte[] eventData;
    private static int eventIndex;
    private static byte eventKind;
    private static byte cellSize;
    public static TileMap2 camera;
    public static Hero player;
    public static ScriptEngine ambientTrack;
    public static boolean autoMode2;
    public static Vector objectList;
    public static Object[][] eventTable;
    public static short[][] tileGrid;
    public static boolean sceneReady;
    public static SkillEffect skillEffect;
    public static boolean sceneLoaded;
    public static Vector npcs = new Vector<>();
    private static Vector effectList = new Vector<>();
    private static Vector enemies = new Vector<>();
    private static Vector reserves = new Vector<>();
    private static Vector droppedItems = new Vector<>();
    private static boolean autoFire = true;
    public static Vector areaList;
    public static boolean bossCartoonPlaying;
    private static short sceneTimer;
    private static Vector[] layerLists;
    private static short fieldOffset;
    private static byte fireType;
    private static byte stepCounter;
    private static byte frameCounter;
    private static boolean enemyActive;
    public static short[][] pathGrid;
    public static boolean sceneBusy;
    public static String[] labels;
    private static byte[][] dropTable;
    private Vector pendingEvents = new Vector<>();
    private int tickCount = 0;
    private byte selectStep = 1;

    public static byte[] tileFlags;

    public static byte[] dataBuffer;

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
                if (skill.attackPoints > 0) {
                    skill.attackPoints--;
                }
            }
            i++;
        }
        if (eventTable != null) {
            i = 0;
            while (i < eventTable.length) {
                // Column 0 of every eventTable row must hold a SkillInfo.
                skill = (SkillInfo) eventTable[i][0];
                if (skill.attackPoints > 0) {
                    skill.attackPoints--;
                }
                i++;
            }
        }
    }

    public DungeonStage copyView;

    private boolean inMenu;
    private Rect2[] hotspots;
    public static RouteNpc activeEnemy;

    private short areaY;
    private short areaX;
    private short areaW;

    private boolean areaVisible;
    private short selectedIndex;

    private short selectedHard;
    private short selectDelay;
    private ScriptEngine detailLabel;
    private String detailText;
    private short menuState;

    public boolean finished;

    public static byte difficulty = 0;

    private void updateMenu() {
        switch (menuState) {
            case 0: {
                if (Flags.consume(8200) || Flags.consume(65664)) {
                    // Moving down needs an index below 17, so it stays within entries 0 to 17. It
                    // also needs the next entry's unlock byte to be 1, which means the cursor
                    // never lands on a locked entry.
                    if (selectedIndex < 17 && dropTable[selectedIndex + 1][1] == 1) {
                        selectedIndex++;
                    }
                    selectStep = 1;
                    selectDelay = 0;
                } else if (Flags.consume(16896) || Flags.consume(32800)) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    }
                    selectStep = 1;
                    selectDelay = 0;
                } else if (Flags.consume(131136)) {
                    detailLabel.callFunctionByName("init");
                    menuState = (short) (menuState + 1);
                    // Column 0 of the entry picks the submenu: kind 0 gets two options and kind 1
                    // gets four. Any other kind opens no options.
                    if (dropTable[selectedIndex][0] == 0) {
                        GameMenu.setItemData(new int[]{18, 2}, new short[]{49, 49}, new byte[]{(byte) 21, (byte) 21});
                        return;
                    } else if (dropTable[selectedIndex][0] == (byte) 1) {
                        GameMenu.setItemData(new int[]{15, 16, 17, 2}, new short[]{49, 49, 49, 49}, new byte[]{(byte) 21, (byte) 21, (byte) 21, (byte) 21});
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
                if (GameMenu.active2) {
                    GameMenu.handleKeys();
                    if (Flags.consume(131136)) {
                        // The last option of each submenu (action 1 for kind 0, 3 for kind 1)
                        // backs out. Any other option is stored in selectedHard before "main"
                        // runs.
                        if ((dropTable[selectedIndex][0] == (byte) 0 && GameMenu.actionType == (byte) 1) || (dropTable[selectedIndex][0] == (byte) 1 && GameMenu.actionType == (byte) 3)) {
                            menuState = (short) (menuState - 1);
                            detailText = null;
                        } else {
                            selectedHard = (short) GameMenu.actionType;
                            detailLabel.callFunctionByName("main");
                        }
                        GameMenu.setItemData(null, null, null);
                        return;
                    } else if (Flags.consume(524288)) {
                        menuState = (short) (menuState - 1);
                        detailText = null;
                        GameMenu.setItemData(null, null, null);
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
        // Touch is handled only while the widget state is 1, the phase is 1 and autoMode2 is set.
        if (state != 1) {
            return;
        }
        switch (phase) {
            case (byte) 1:
                if (autoMode2) {
                    if (inMenu) {
                        switch (menuState) {
                            case 0:
                                int i = 0;
                                while (hotspots != null && i < hotspots.length) {
                                    // A touch on an unlocked entry selects it. A touch on the
                                    // entry that is already selected opens its submenu, the same
                                    // as the confirm key.
                                    if (com.basic.GameUtil.isOverlapMixed(x2, y2, hotspots[i].x, hotspots[i].y, hotspots[i].width, hotspots[i].height) && dropTable[hotspots[i].type][1] == 1) {
                                        if (selectedIndex == hotspots[i].type) {
                                            detailLabel.callFunctionByName("init");
                                            menuState = (short) (menuState + 1);
                                            if (dropTable[selectedIndex][0] == 0) {
                                                GameMenu.setItemData(new int[]{18, 2}, new short[]{49, 49}, new byte[]{(byte) 21, (byte) 21});
                                                break;
                                            }
                                            if (dropTable[selectedIndex][0] == (byte) 1) {
                                                GameMenu.setItemData(new int[]{15, 16, 17, 2}, new short[]{49, 49, 49, 49}, new byte[]{(byte) 21, (byte) 21, (byte) 21, (byte) 21});
                                            }
                                            break;
                                        }
                                        selectedIndex = (byte) hotspots[i].type;
                                        selectDelay = 0;
                                        selectStep = 1;
                                        break;
                                    }
                                    i++;
                                }
                                break;
                            case 1:
                                //处理菜单的触摸
                                if (GameMenu.active2) {
                                    GameMenu.selectHotspot(x2, y2);
                                    if (GameMenu.confirmed) {
                                        if ((dropTable[selectedIndex][0] == (byte) 0 && GameMenu.actionType == (byte) 1) || (dropTable[selectedIndex][0] == (byte) 1 && GameMenu.actionType == (byte) 3)) {
                                            menuState = (short) (menuState - 1);
                                            detailText = null;
                                        } else {
                                            selectedHard = (short) GameMenu.actionType;
                                            detailLabel.callFunctionByName("main");
                                        }
                                        GameMenu.setItemData(null, null, null);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Touches reach copyView only while no enemy is active and the player is
                    // alive, not dying, and not in layer 3, 4 or 7.
                    if (!(activeEnemy != null || player.hp <= 0 || player.layer == 3 || player.layer == (byte) 7 || player.layer == (byte) 4 || player.dying)) {
                        if (copyView != null && copyView.running) {
                            copyView.handleTouch(x2, y2);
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
                    // Only the middle probe decides whether the step proceeds, and isBlocked
                    // returning true lets it through. The probes above the top and below the
                    // bottom, offset by attackFrame, only pick the anim when the step is refused:
                    // 0 if the upper probe passed, else 1 if the lower one did, else -1.
                    boolean upperFree = true;
                    boolean lowerFree = true;
                    if (!isBlocked(edgeX, dh - target.attackFrame)) {
                        target.dead = false;
                        upperFree = false;
                    }
                    if (!isBlocked(edgeX, target.attackFrame + ay)) {
                        target.dead = false;
                        lowerFree = false;
                    }
                    if (isBlocked(edgeX, ay - hh / 2)) {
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
                    if (!isBlocked(ax - dw - target.idleFrame, (backward ? -step - hh : step) + ay)) {
                        target.dead = false;
                        leftFree = false;
                    } else {
                        leftFree = true;
                    }
                    int rightX = ax + dw;
                    if (!isBlocked(target.idleFrame + rightX, (backward ? -step - hh : step) + ay)) {
                        target.dead = false;
                        rightFree = false;
                    }
                    if (isBlocked(ax, (backward ? -step - hh : step) + ay)) {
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
            player.actionPhase = (byte) (engine.popInt() * 8);
        } else if (str.equals("addArrow")) {
            // Arguments are popped in reverse push order, and Java evaluates call arguments left
            // to right, so the first pop is x. Tile 3 gives x=64 and tile 2 gives y=40, which is
            // the tile centre.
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
            cameraX2 = (short) (camera.getViewY() + com.basic.GameScreen.screenHeight);
            cameraX = (short) (camera.getViewX() + com.basic.GameScreen.screenWidth);
            cameraOffsetX = (short) camera.getViewY();
            cameraOffsetY = (short) camera.getViewX();
        } else if (str.equals("setOldCamera")) {
            cameraX2 = camera.pixelHeight;
            cameraX = camera.pixelWidth;
            cameraOffsetX = (short) 0;
            cameraOffsetY = (short) 0;
        } else if (str.equals("addNpcSprite")) {
            String actionName = engine.popString();
            String spritePath = engine.popString();
            ((RouteNpc) findUnitInList(engine.popInt(), npcs)).shadowSprite = com.basic.SpriteCache.getSprite(spritePath, actionName);
        } else if (str.equals("bossCartoon")) {
            int index = engine.popInt();
            Hero target = (Hero) findUnitInList(engine.popInt(), enemies);
            if (target != null) {
                target.phaseIndex = (byte) index;
                target.layer = 0;
                // The calling script is paused and kept in callback. An unknown enemy id leaves
                // the script running and changes nothing.
                callback = engine;
                engine.setRunning(false);
                bossCartoonPlaying = true;
                enemyActive = true;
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
                reserves.removeAllElements();
            }
            dirty = true;
        } else if (str.equals("setBossAiLevel")) {
            bossAiLevel = (byte) engine.popInt();
            // The boss target is dropped so that it is chosen again under the new level.
            bossAiTarget = null;
        } else if (str.equals("setBossState")) {
            int a = engine.popInt();
            int b = engine.popInt();
            // The boss id must exist in enemies, because the result is dereferenced unchecked.
            Hero boss = (Hero) findUnitInList(engine.popInt(), enemies);
            boss.layer = (byte) b;
            boss.phaseIndex = (byte) a;
        } else if (str.equals("setRunBoss")) {
            enemyActive = engine.popBoolean();
        } else if (str.equals("playerChange")) {
            if (engine.popBoolean()) {
                player.sprite.spriteFrame = player.pendingAction;
            } else {
                com.basic.SpriteCache.resetFrameTable(player.sprite.spriteFrame);
                player.sprite.spriteFrame = (byte) 82;
                // The current frame is saved before the temporary animation 8 used for the sword
                // overlap, then restored.
                int now = player.sprite.currentFrame();
                player.playAnim(8);
                player.overlaps(com.basic.SpriteCache.getSpriteCached("/sword.sprite", "sword2_0", com.basic.GameUtil.paused));
                player.playAnim(now);
            }
        } else if (str.equals("setHintSite")) {
            // Tile coordinates are converted to the tile centre, so tile 5 becomes pixel 88.
            areaX = (short) ((engine.popInt() * 16) + 8);
            areaY = (short) ((engine.popInt() * 16) + 8);
            areaVisible = true;
            areaW = (short) 20;
        } else if (str.equals("addMission")) {
            // The strings are popped in reverse, so a2 is the last pushed value (url) and d the
            // first (title).
            String a2 = engine.popString();
            String b2 = engine.popString();
            String c = engine.popString();
            String d = engine.popString();
            int key = engine.popInt();
            ConfigData data = findPlayerById(key);
            // A known id updates the existing entry in place, and an unknown one is appended.
            if (data == null) {
                data = new ConfigData();
                data.stage = (byte) key;
                areaList.addElement(data);
                System.out.println("添加任务---id" + key);
            } else {
                System.out.println("更新任务---id" + key);
            }
            data.title = d;
            data.author = c;
            data.description = b2;
            data.url = a2;
        } else if (str.equals("removeMission")) {
            int key = engine.popInt();
            int size = areaList.size();
            for (int i = 0; i < size; i++) {
                ConfigData data = (ConfigData) areaList.elementAt(i);
                if (data.stage == key) {
                    if (data.level != 0) {
                        RouteNpc npc = (RouteNpc) findUnitInList(data.level, npcs);
                        if (npc != null) {
                            npc.backSprite = null;
                        }
                    }
                    // The method returns right after the removal, so the index shift from
                    // removeElementAt does not matter. Only the first matching entry is removed.
                    areaList.removeElementAt(i);
                    return;
                }
            }
        } else if (str.equals("missionIsOver")) {
            engine.pushBoolean(isQuestDone(engine.popInt()));
        } else if (str.equals("setMissionFinish")) {
            boolean flag = engine.popBoolean();
            int key = engine.popInt();
            ConfigData data = findPlayerById(key);
            if (data != null) {
                data.loaded = flag;
            } else {
                System.out.println("任务已删除  " + key);
            }
        } else if (str.equals("setMissionLabel")) {
            String str2 = engine.popString();
            String label = engine.popString();
            int key = engine.popInt();
            ConfigData data = findPlayerById(key);
            if (data != null) {
                data.loaded = false;
                // The label must split on '|' into at least four parts, and a part of "#" keeps
                // the current field. All counters and lists are cleared first, so str2 fully
                // replaces the old objectives.
                String[] splitedLabel = com.basic.GameUtil.split(label, '|');
                if (!"#".equals(splitedLabel[0])) {
                    data.title = splitedLabel[0];
                }
                if (!"#".equals(splitedLabel[1])) {
                    data.author = splitedLabel[1];
                }
                if (!"#".equals(splitedLabel[2])) {
                    data.description = splitedLabel[2];
                }
                if (!"#".equals(splitedLabel[3])) {
                    data.url = splitedLabel[3];
                }
                data.versionMinor = (byte) 0;
                data.versionMajor = (byte) 0;
                data.cellData = null;
                data.rowData = null;
                data.colData = null;
                data.flagsC = null;
                data.flagsA = null;
                data.flagsB = null;
                int i = 0;
                // The scan walks every character. '#' is followed by a one-digit count n and n
                // six-character entries, each a 3-digit byte and a 3-digit int, so
                // "#2001005002010" adds (1,5) and (2,10). '@' is followed by two 3-digit ints, so
                // "@012003" adds the record (12,3). A single digit caps n at 9.
                while (i < str2.length()) {
                    if (str2.charAt(i) == '#') {
                        int count = Integer.parseInt(str2.substring(i + 1, i + 2));
                        for (int j = 0; j < count; j++) {
                            addByteEntry(data, (byte) Integer.parseInt(str2.substring((i + 2) + (j * 6), (i + 5) + (j * 6))), Integer.parseInt(str2.substring((i + 5) + (j * 6), (i + 8) + (j * 6))));
                        }
                    } else if (str2.charAt(i) == '@') {
                        addRecord(data, Integer.parseInt(str2.substring(i + 1, i + 4)), Integer.parseInt(str2.substring(i + 4, i + 7)));
                    }
                    i++;
                }
            } else {
                System.out.println("任务已删除  " + key);
            }
        } else if (str.equals("addMissionEnemy")) {
            int a = engine.popInt();
            int b = engine.popInt();
            ConfigData data = findPlayerById(engine.popInt());
            if (data != null) {
                addByteEntry(data, (byte) b, a);
            }
        } else if (str.equals("addMissionProp")) {
            int a = engine.popInt();
            int b = engine.popInt();
            ConfigData data = findPlayerById(engine.popInt());
            if (data != null) {
                addRecord(data, b, a);
            }
        } else if (str.equals("addMissionArmEnemy")) {
            int a = engine.popInt();
            ConfigData data = findPlayerById(engine.popInt());
            if (data != null) {
                data.startIndex = (byte) a;
            }
        } else if (str.equals("addMissionEvaluate")) {
            int a = engine.popInt();
            int b = engine.popInt();
            ConfigData data = findPlayerById(engine.popInt());
            if (data != null) {
                data.endIndex = (byte) a;
                data.mode = (byte) b;
            }
        } else if (str.equals("getMissionName")) {
            ConfigData data = findPlayerById(engine.popInt());
            if (data != null) {
                engine.pushString(data.title);
            }
        } else if (str.equals("setMissionScript")) {
            String script = engine.popString();
            ConfigData data = findPlayerById(engine.popInt());
            if (data != null) {
                data.tag = script;
            }
        } else if (str.equals("setMissionNpc")) {
            int a = engine.popInt();
            ConfigData data = findPlayerById(engine.popInt());
            if (data != null) {
                // The old NPC loses its marker sprite before the entry points at the new one.
                RouteNpc npc = (RouteNpc) findUnitInList(data.level, npcs);
                if (npc != null) {
                    npc.backSprite = null;
                }
                data.level = (byte) a;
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
                setSpriteForHero((short) a, (short) spriteId);
            }
        } else if (str.equals("addPlayerAttribute")) {
            player.attributePoints += (short) engine.popInt();
        } else if (str.equals("addFire")) {
            String map = engine.popString();
            fireType = (byte) engine.popInt();
            fieldOffset = (short) engine.popInt();
            int len = map.length();
            // The map is read two characters at a time, so its length must be even unless the last
            // pair starts with '+'. "0512" becomes {5,12}, and a pair starting with '+' gets a
            // random value from two randomRange draws.
            eventData = new byte[(len / 2)];
            for (int i2 = 0; i2 < len; i2 += 2) {
                if (map.substring(i2, i2 + 1).equals("+")) {
                    eventData[i2 / 2] = (byte) ((com.basic.GameUtil.randomRange(2, 4) * 10) + com.basic.GameUtil.randomRange(1, 5));
                } else {
                    eventData[i2 / 2] = (byte) Integer.parseInt(map.substring(i2, i2 + 2));
                }
            }
            eventKind = (byte) 0;
            // A new fire pattern restarts at kind 0 and index 10.
            eventIndex = 10;
        } else if (str.equals("setIsSave")) {
            GameMenu.autoScroll = engine.popBoolean();
        } else if (str.equals("getIsSave")) {
            engine.pushBoolean(GameMenu.autoScroll);
        } else if (str.equals("setCamera")) {
            // All four values are tile counts, multiplied by 16 to give pixels.
            cameraX2 = (short) (engine.popInt() * 16);
            cameraX = (short) (engine.popInt() * 16);
            cameraOffsetX = (short) (engine.popInt() * 16);
            cameraOffsetY = (short) (engine.popInt() * 16);
        } else if (str.equals("setShowAreaNoBlack")) {
            // This differs from setShowArea only in leaving cameraLocked false.
            cameraLocked = false;
            paint(engine);
        } else if (str.equals("setShowArea")) {
            cameraLocked = true;
            paint(engine);
        } else if (str.equals("backShowArea")) {
            cameraLocked = false;
            // Banner and camera limits return to the whole map, which matches setOldCamera plus
            // the banner reset.
            bannerBottom = camera.pixelHeight;
            bannerX = camera.pixelWidth;
            bannerY = (short) 0;
            bannerLeft = (short) 0;
            cameraX2 = camera.pixelHeight;
            cameraX = camera.pixelWidth;
            cameraOffsetX = (short) 0;
            cameraOffsetY = (short) 0;
        } else if (str.equals("setCanAttack")) {
            autoFire = engine.popBoolean();
        } else if (str.equals("searchWay")) {
            int direction = engine.popInt();
            int a = engine.popInt();
            int b = engine.popInt();
            int unitId = engine.popInt();
            // Unit id 0 means the player. The script is paused and kept in ambientTrack only when
            // the unit exists, and keeps running otherwise.
            RouteNpc npc = unitId == 0 ? player : (RouteNpc) findUnitInList(unitId, npcs);
            if (npc != null) {
                npc.chasing = true;
                npc.boundsX = (short) b;
                npc.boundsY = (short) a;
                npc.layer = (byte) 40;
                npc.savedDir = (byte) direction;
                engine.setRunning(false);
                ambientTrack = engine;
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
}
