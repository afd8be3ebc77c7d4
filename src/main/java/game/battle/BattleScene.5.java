package game.battle;

import app.item.DungeonStage;
import app.item.Hero;
import item.Item;
import app.item.SkillEffect;
import app.item.SpriteActor;
import app.net.ScriptEngine;
import app.net.ScriptListener;
import com.basic.ConfigData;
import com.basic.GameScreen;
import com.basic.GameStateStore;
import com.basic.GameUtil;
import com.basic.RecordStream;
import com.basic.Sprite;
import com.basic.SpriteCache;
import com.basic.Widget;
import game2.Handler;
import game2.Tile;
import game2.TileMap2;
import java.lang.reflect.Array;
import java.util.Vector;

public final class BattleScene extends Widget implements ScriptListener, Handler {
    private static byte cameraMode;
    private static short comboCounter;
    private static byte phase;
    private static ScriptEngine activeTalk;
    private static ScriptEngine ambientTrack;
    private static boolean paused;
    private static boolean dirty;
    private static String currentText;
    private static short attackInterval;
    private static short cameraOffsetY;
    private static short cameraOffsetX;
    private static short cameraX;
    private static short cameraX2;
    private static boolean cameraLocked;
    private static int attackCount;
    private static short livesLeft;
    private static byte alarmCount;
    private static short[][] gridCosts;
    private static boolean autoBattle;
    private static boolean flashReset;
    private static int flashEnd;
    public static TileMap2 camera;
    public static Hero player;
    public static Vector itemList2;
    public static short[][] positionTable;
    public static boolean gameOver;
    public static SkillEffect activeSkill2;
    public static boolean flashing;
    private static Vector enemies = new Vector();
    private static Vector actors = new Vector();
    private static Vector buildingList = new Vector();
    private static Vector droppedItems = new Vector();
    private static boolean autoFire = true;
    private static Vector archiveEntries = new Vector();
    private static short[] blockBounds = null;
    private static boolean alwaysMove = false;
    private static String archiveTitle = "";
    private static Vector bagMessages = new Vector();
    private static String currentMapName;
    public static Vector areaList;
    private static int frameCount;
    public static boolean bossCartoonPlaying;
    private static byte bossPhase;
    private static byte actionStep;
    private static byte attackLimit;
    public static byte[] dataBuffer;
    public static byte[] tileFlags;
    public static short[][] cellOffsets;
    private static int flashColor;
    public static String[] labels;
    private boolean loaded;
    private Sprite animation;
    private short posX;
    private byte[] posY;
    private ScriptEngine mainTalk;
    private int mainTalkId;
    private boolean mainTalkOpen;
    public DungeonStage copyView;
    public boolean finished;
    private int bossPhaseIndex = 0;

    /**
     * The first argument is tested against cameraOffsetY and cameraX, the second against
     * cameraOffsetX and cameraX2. blockBounds must already hold at least four entries, because the
     * area edges are written into it whenever the point falls outside.
     */
    private static boolean isOutOfBounds(int x, int y) {
        boolean blocked = false;
        if ((x < cameraOffsetY) || (x >= cameraX)) {
            blocked = true;
        } else if ((y < cameraOffsetX) || (y >= cameraX2)) {
            blocked = true;
        }
        // Slots 0 and 1 get the second-axis limits and slots 2 and 3 the first-axis limits.
        // canMoveTo uses the same slot layout for a blocking tile.
        if (blocked) {
            blockBounds[0] = (short) (cameraX2 - 1);
            blockBounds[1] = cameraOffsetX;
            blockBounds[2] = cameraX;
            blockBounds[3] = cameraOffsetY;
        }
        return blocked;
    }

    /**
     * Scans dropped items under the player's hit box. Kind 3 items with a nonzero position are
     * used on contact even when allowPickup is false. Everything else goes into the backpack only
     * when allowPickup is true. The result is always false.
     */
    private boolean pickUpItems(boolean allowPickup) {
        int fullCount = bagMessages.size();
        // If the newest bag message is one of the four bag-full notices, nothing is picked up or
        // used in this call.
        if (fullCount > 0) {
            String msg = (String) bagMessages.elementAt(fullCount - 1);
            if (msg.equals("装备背包已满") || msg.equals("道具背包已满") || msg.equals("消耗背包已满") || msg.equals("任务背包已满")) {
                return false;
            }
        }
        // Walking from the end means removing the current item leaves the indices still to visit
        // unchanged.
        int i = droppedItems.size() - 1;
        while (i >= 0) {
            Item candidate = (Item) droppedItems.elementAt(i);
            if (GameUtil.isIntersecting(player.anchorX - player.hitWidth / 2, player.anchorY - player.hitHeight, player.hitWidth, player.hitHeight, candidate.hitX, candidate.hitY, candidate.hitWidth, candidate.hitHeight)) {
                if (candidate.kind == 3 && candidate.position != 0) {
                    Item.useItem(player, candidate);
                    Item.icon = null;
                    droppedItems.removeElement(candidate);
                    dirty = true;
                    // Position 4 reports the item as obtained; any other position reports it as a
                    // restore.
                    if (candidate.position == 4) {
                        addZone("获得:" + candidate.name, 16695040, 11687424, 16702061, 13017210);
                    } else {
                        addZone("恢复:" + candidate.name, 16777215, 5069915, 16777215, 10068641);
                    }
                } else if (allowPickup) {
                    String hitText = Item.fullMessage(candidate.kind);
                    // A non-null message means this kind cannot be taken now, so the item stays on
                    // the ground.
                    if (hitText != null) {
                        addZone(hitText, -1, -1, -1, -1);
                        GameScreen.showCueMessage(hitText, 2000, 200);
                    } else {
                        Item.addToBackpack(candidate);
                        Item.icon = null;
                        droppedItems.removeElement(candidate);
                        dirty = true;
                        byte pickKind = candidate.kind;
                        // A pending main talk waits for one item kind. Picking that kind up runs
                        // "main" once and clears the wait.
                        if (mainTalkOpen && pickKind == mainTalkId && mainTalk != null) {
                            mainTalk.callFunctionByName("main");
                            mainTalk = null;
                            mainTalkOpen = false;
                        }
                        checkTriggers(candidate);
                        addZone("获得:" + candidate.name, 2424320, 0, 2424320, 0);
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
        if (GameUtil.isIntersecting(actor.anchorX, actor.anchorY, 1, 1, actor.homeX - (int) (bossPhase / 2), actor.homeY - (int) (bossPhase / 2), bossPhase, bossPhase)) {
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
            short sx = actor.homeX;
            short sy = actor.homeY;
            actor.boundsX = (short) sx;
            actor.boundsY = (short) sy;
        }
    }

    // True when the point is inside the camera area on a free tile; otherwise blockBounds
    // receives the edges of whatever stopped it.
    private static boolean canMoveTo(int x, int y) {
        boolean walkable = false;
        if (x >= cameraOffsetY && x < cameraX && y >= cameraOffsetX && y < cameraX2) {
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
                        // While TileMap2.smoothScroll is set, any tile with a positive type also
                        // blocks.
                        if (TileMap2.smoothScroll && ct.getType() > 0) {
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
            blockBounds[0] = (short) (cameraX2 - 1);
            blockBounds[1] = cameraOffsetX;
            blockBounds[2] = cameraX;
            blockBounds[3] = cameraOffsetY;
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
                    positionTable[i][0] = (short) (-1);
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
                actors.addElement(strike);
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
                gameOver = true;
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
            phase = (byte) (0);
            activeTalk.callFunctionByName(currentText);
        } else if (phase != 0) {
            int i = 0;
            int n = archiveEntries.size();
            // Entries come in groups of four: script name, tile x, tile y, function name.
            while (i < n) {
                // Trigger coordinates are in tiles: tile (3, 5) covers pixels 48..63 by 80..95.
                // The entry count must be a multiple of four, or elementAt reads past the end.
                int ix = ((Integer) archiveEntries.elementAt(i + 1)).intValue() * 16;
                int iy = ((Integer) archiveEntries.elementAt(i + 2)).intValue() * 16;
                if (GameUtil.isIntersecting(px - player.hitWidth / 2, py - player.hitHeight, player.hitWidth, player.hitHeight, ix, iy, 16, 16)) {
                    hit = true;
                    String t = (String) archiveEntries.elementAt(i);
                    // A script is loaded only when its name differs from the one last loaded. The
                    // old script goes to GameUtil.addItem unless its name equals archiveTitle.
                    if (!currentMapName.equals(t) || activeTalk == null) {
                        if (activeTalk != null && !t.equals(archiveTitle)) {
                            GameUtil.addItem(activeTalk);
                            activeTalk = null;
                        }
                        activeTalk = SpriteCache.loadScript(t, this);
                        currentMapName = t;
                    }
                    if (activeTalk != null) {
                        phase = (byte) (0);
                        String dia = (String) archiveEntries.elementAt(i + 3);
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
            if (enemy.heroId == target) {
                return enemy;
            }
            i--;
        }
        return null;
    }

    public static void triggerFlash() {
        flashing = true;
        // This white flash ends at the current frame, unlike the six-frame red one, and it raises
        // flashReset.
        flashEnd = frameCount;
        flashColor = 16777215;
        flashReset = true;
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
        registerId(flSpr.imageHandle);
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
                    int paramX = gridCosts[0][0];
                    int paramY = gridCosts[0][1];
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
                actors.addElement(beam);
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
                gameOver = true;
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
                    if (gridCosts == null) {
                        // gridCosts is allocated once as a 1 by 2 array and reused for every jump
                        // target.
                        gridCosts = (short[][]) Array.newInstance(Short.TYPE, new int[]{1, 2});
                    }
                    gridCosts[0][0] = player.anchorX;
                    gridCosts[0][1] = player.anchorY;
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
            int count = GameStateStore.records.length;
            while (li < count) {
                stream.writeShort(GameStateStore.records[li]);
                li++;
            }
            stream.writeByteValue(Item.slotTypeU);
            stream.writeByteValue(Item.slotTypeT);
            stream.writeByteValue(Item.slotTypeV);
            stream.writeBoolean(Item.inBattle);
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
            if (candidate.heroId == targetId) {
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
                    if (other.index == copyView.difficulty + 127) {
                        other.layer = 5;
                    }
                    i++;
                }
            }
            if (h.sprite.isLastFrame()) {
                resetTileData();
                gameOver = true;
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
                    if (copyView != null) {
                        spawnUnit(copyView.difficulty + 127, 10, 12, 14, 1, true);
                        spawnUnit(copyView.difficulty + 127, 10, 16, 14, 1, true);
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
                    actors.addElement(beam);
                    h.subState = 0;
                }
            } else if (h.subState == 0 && h.sprite.tickRepeat()) {
                h.resetAction(true);
            }
        } else if (alarmCount > 5) {
            h.subState = 2;
            h.hitHeight2 = 0;
            alarmCount = 0;
            h.layer = 3;
        } else if (!h.isOutOfRange(player.anchorX, player.anchorY, h.maxMoveX, h.maxMoveY)) {
            h.hitHeight2++;
            if (h.hitHeight2 > h.hitRange) {
                h.hitHeight2 = 0;
                // livesLeft grows by 10 per decision and resets to 0 on a summon, so summons grow
                // likelier over time. With livesLeft 300, a roll under 100 volleys, a roll under
                // 500 fires the beam, and anything else summons.
                int roll = GameUtil.randomBelow(1000);
                h.layer = 3;
                livesLeft += 10;
                if (livesLeft + roll < 400) {
                    h.subState = 2;
                    attackCount = 0;
                    // Below half health the volley fires five times instead of three.
                    if (h.hp < h.getTotalHp() / 2) {
                        attackLimit = 5;
                    } else {
                        attackLimit = 3;
                    }
                } else if (roll + livesLeft < 800) {
                    h.subState = 3;
                    SkillEffect beam = new SkillEffect(this, h);
                    activeSkill2 = beam;
                    activeSkill2.start(15);
                } else {
                    h.subState = 1;
                    livesLeft = 0;
                }
            }
        }
    }

    /**
     * Major counters take precedence over minor ones. A record with neither counts as done when
     * loaded is set, and an unknown id gives false.
     */
    private static boolean isQuestDone(int playerIndex) {
        ConfigData record = findPlayerById(playerIndex);
        boolean valid = false;
        if (record != null) {
            if (record.versionMajor != 0) {
                int hits = 0;
                int i = 0;
                while (i < record.versionMajor) {
                    if (record.rowData[i] >= record.colData[i]) {
                        hits++;
                    }
                    i++;
                }
                if (hits == record.versionMajor) {
                    valid = true;
                }
            } else if (record.versionMinor != 0) {
                int hits = 0;
                int i = 0;
                while (i < record.versionMinor) {
                    if (record.flagsA[i] >= record.flagsB[i]) {
                        hits++;
                    }
                    i++;
                }
                if (hits == record.versionMinor) {
                    valid = true;
                }
            } else {
                valid = record.loaded;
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

    private static void updateQuestProgress(int questId) {
        int i = 0;
        int count = areaList.size();
        while (i < count) {
            ConfigData record = (ConfigData) areaList.elementAt(i);
            // Records already loaded are skipped. A cellData of 0 counts progress for any quest
            // id. rowData is clamped at colData: with colData 3, a count of 2 steps to 3 and that
            // slot is done.
            if (!record.loaded) {
                if (record.versionMajor > 0) {
                    int doneCount = 0;
                    int ti = 0;
                    while (ti < record.versionMajor) {
                        if (record.cellData[ti] == questId || record.cellData[ti] == 0) {
                            record.rowData[ti]++;
                        }
                        if (record.rowData[ti] >= record.colData[ti]) {
                            record.rowData[ti] = record.colData[ti];
                            doneCount++;
                        }
                        ti++;
                    }
                    // At most one record completes per call, since its script runs and the loop
                    // stops.
                    if (doneCount == record.versionMajor) {
                        record.loaded = true;
                        playMissionScript(record);
                        break;
                    }
                } else if (record.startIndex != -1 && record.startIndex == questId) {
                    record.loaded = true;
                    record.startIndex = -1;
                    playMissionScript(record);
                    break;
                }
            }
            i++;
        }
    }
}
