package game.battle;

import app.item.Collectible;
import app.item.DungeonStage;
import app.item.Hero;
import app.item.Item;
import app.item.RouteNpc;
import app.item.SkillEffect;
import app.item.SkillInfo;
import app.item.SpriteActor;
import app.net.ScriptApi;
import app.net.ScriptEngine;
import app.net.ScriptListener;
import com.basic.BeginMidlet;
import com.basic.ConfigData;
import com.basic.GameScreen;
import com.basic.GameStateStore;
import com.basic.GameUtil;
import com.basic.RecordStream;
import com.basic.Sprite;
import com.basic.SpriteCache;
import com.basic.Widget;
import game2.Handler;
import game2.TileMap2;

import java.io.IOException;
import java.util.Vector;

/**
 * All scene state is static, so there is only one current scene however many instances exist.
 * onHidden builds that scene step by step.
 */
public final class BattleScene extends Widget implements ScriptListener, Handler {
   private static byte eventKind;
   private static short heroCount;
   private static SpriteActor focusHero;
   private static ScriptEngine cursorEffect;
   private static byte phase;
   private static ScriptEngine ambientTrack;
   private static ScriptEngine hudSprite;
   private static short bonusPoints;
   private static boolean demoMode;
   private static boolean dirty;
   private static boolean eventActive;
   private static byte effectType;
   private static short fieldOffset;
   private static byte[] flagBytes;
   private static byte mapTone;
   private static short cameraOffsetY;
   private static short cameraOffsetX;
   private static short cameraX;
   private static short cameraX2;
   private static boolean cameraLocked;
   private static short gridWidth;
   private static short bannerY;
   private static short bannerX;
   private static short bannerBottom;
   private static boolean autoMode;
   private static SpriteActor cameraTarget;
   public static byte difficulty;
   private static String[] labelNames;
   private static byte levelIndex;
   private static int attackTicks;
   private static byte cameraMode;
   private static String mapName;
   private static short cursorX;
   private static short cursorY;
   private static byte cursorMode;
   private static boolean loaded2;
   public static TileMap2 camera;
   public static Hero player;
   public static ScriptEngine callback;
   public static boolean restored;
   public static Vector eventList;
   public static SkillEffect activeSkill;
   public static Object[][] itemTable;
   public static RouteNpc activeEnemy;
   public static short[][] positionTable;
   public static boolean gameOver;
   public static SkillEffect activeSkill2;
   public static byte sceneId = 0;
   public static Vector npcs = new Vector();
   private static Vector boxes = new Vector();
   private static Vector enemies = new Vector();
   private static Vector buildingList = new Vector();
   private static Vector corpseList = new Vector();
   private static boolean autoFire = true;
   private static short[] costTable = {0, 0, 0};
   private static boolean alwaysMove = false;
   private static String sceneScript = "";
   private static Vector areaList = new Vector();
   private static int[][] attrTable;
   private static boolean checkpointDone;
   private static boolean canSpawn;
   public static Vector configs;
   private static Vector itemList;
   private static int scoreValue;
   private static byte attackMode;
   private static int attackValue;
   public static boolean bossCartoonPlaying;
   private static short judgeEnemyCount;
   private static short comboCounter;
   public static byte[] dataBuffer;
   public static byte[] tileFlags;
   public static boolean enabled;
   private static RecordStream recordStream;
   private static String bannerText;
   private static byte[][] dropTable;
   private ScriptEngine currentScene;
   private boolean busy;
   private byte hudMode;
   private boolean blinking;
   private Sprite animation;
   private short posX;
   private byte[] posY;
   private Sprite bossSprite;
   public DungeonStage copyView;
   private boolean areaVisible;
   private short selectedHard;
   public boolean paused;
   private byte arrowDelay = -1;
   private short[] heroIds = new short[2];

    // Loads the scene one step per call and draws the loading screen.
    @Override
    public final void onHidden() {
        // While the splash is active no loading step runs, but the loading screen below is still
        // drawn.
        if (!BeginMidlet.splashActive) {
            // 1: enter a new scene, 2: restore the scene from recordStream
            switch (hudMode) {
                case 1:
                    switch (zOrder) {
                        case 1:
                            GameScreen.pointerVisible = false;
                            SpriteCache.enableDirtyTracking();
                            alwaysMove = false;
                            blinking = false;
                            areaVisible = false;
                            mapTone = 0;
                            attackMode = 0;
                            effectType = 2;
                            attackValue = 0;
                            checkpointDone = true;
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
                            camera = new TileMap2();
                            camera.paint(this);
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
                            cameraOffsetY = 0;
                            cameraOffsetX = 0;
                            // Camera and banner limits start at the full map size in pixels, and
                            // the banner starts at y 0.
                            cameraX = camera.pixelWidth;
                            cameraX2 = camera.pixelHeight;
                            cameraLocked = false;
                            bannerBottom = camera.pixelHeight;
                            bannerX = camera.pixelWidth;
                            bannerY = 0;
                            gridWidth = 0;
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
                            int size = corpseList.size();

                            for (int i = 0; i < size; ++i) {
                                SpriteActor actor = (SpriteActor) corpseList.elementAt(i);
                                SpriteCache.clearDirty(actor.sprite.imageHandle);
                                // In mode 1, mapTone was zeroed at step 1, so this adds nothing
                                // unless mapTone has changed since then.
                                actor.sprite.imageHandle += mapTone;
                                SpriteCache.markDirty(actor.sprite.imageHandle);
                            }

                            if (copyView != null) {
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

                            SpriteCache.markDirty(SpriteCache.getDirtyList());
                            rebuildObjectList(checkpointDone);
                            restored = false;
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
                                GameUtil.clear();
                                blinking = false;
                                areaVisible = false;
                                resetGame();
                                GameScreen.stopMusic();
                                if (camera != null) {
                                    camera.release();
                                    camera = null;
                                }

                                // The save begins with scene id, map name and banner text. mapName
                                // must be set here because step 3 loads the map from it.
                                sceneId = recordStream.readByte();
                                mapName = recordStream.readUTF();
                                bannerText = recordStream.readUTF();
                                cursorX = 0;
                                cursorY = 0;
                                cursorMode = 0;
                                loaded2 = true;
                                break;
                            case 3:
                                camera = new TileMap2();
                                camera.paint(this);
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
                                cameraOffsetY = recordStream.readShort();
                                cameraOffsetX = recordStream.readShort();
                                cameraX = recordStream.readShort();
                                cameraX2 = recordStream.readShort();
                                cameraLocked = recordStream.readBoolean();
                                gridWidth = recordStream.readShort();
                                bannerY = recordStream.readShort();
                                bannerX = recordStream.readShort();
                                bannerBottom = recordStream.readShort();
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
                                player.disabled = recordStream.readBoolean();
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
                                    player.lifetime = in.readShort();
                                    player.rowY = in.readShort();
                                    player.rowW = in.readShort();
                                    player.rowH = in.readShort();
                                    player.panels = in.readShort();
                                    player.handActive = in.readShort();
                                    player.handSprite = in.readShort();
                                    player.speedY = in.readShort();
                                    player.equipBonus = in.readInt();
                                    player.expTotal = in.readInt();
                                    Hero.levelUps = in.readShort();
                                    player.queue = in.readShort();
                                    Hero.growthRate = in.readShort();
                                    Hero.defensePctBonus = in.readShort();
                                    Hero.attackPct = in.readShort();
                                    Hero.hpPct = in.readShort();
                                    player.locked = in.readBoolean();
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

                                    // configs is cleared first, so the restored list replaces the
                                    // current one.
                                    configs.removeAllElements();
                                    byte configCount = stream.readByte();

                                    for (int i = 0; i < configCount; ++i) {
                                        ConfigData config = new ConfigData();
                                        config.firstCount = stream.readByte();
                                        config.secondCount = stream.readByte();
                                        config.kind = stream.readByte();
                                        config.stage = stream.readByte();
                                        config.name = stream.readUTF();
                                        config.description = stream.readUTF();
                                        config.acceptText = stream.readUTF();
                                        config.progressText = stream.readUTF();
                                        config.finishText = stream.readUTF();
                                        config.done = stream.readBoolean();
                                        config.level = stream.readByte();
                                        config.grade = stream.readByte();
                                        config.status = stream.readByte();
                                        // Detail arrays are allocated only when the count is
                                        // positive. With a count of zero, no entries follow in the
                                        // stream.
                                        if (config.firstCount > 0) {
                                            config.firstTypes = new byte[config.firstCount];
                                            config.firstIds = new byte[config.firstCount];
                                            config.firstAmounts = new byte[config.firstCount];
                                            config.firstNames = new String[config.firstCount];

                                            for (int j = 0; j < config.firstCount; ++j) {
                                                config.firstTypes[j] = stream.readByte();
                                                config.firstIds[j] = stream.readByte();
                                                config.firstAmounts[j] = stream.readByte();
                                                config.firstNames[j] = stream.readUTF();
                                            }
                                        }

                                        if (config.secondCount > 0) {
                                            config.secondTypes = new byte[config.secondCount];
                                            config.secondIds = new byte[config.secondCount];
                                            config.secondAmounts = new byte[config.secondCount];
                                            config.secondNames = new String[config.secondCount];

                                            for (int j = 0; j < config.secondCount; ++j) {
                                                config.secondTypes[j] = stream.readByte();
                                                config.secondIds[j] = stream.readByte();
                                                config.secondAmounts[j] = stream.readByte();
                                                config.secondNames[j] = stream.readUTF();
                                            }
                                        }

                                        configs.addElement(config);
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
                                        registerId(npc.sprite.imageHandle);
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

                                            hero.setDodgeSlot(in.readByte());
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
                                            box.setState(in.readShort());
                                            box.moveAnim = in.readShort();
                                            if (box.moveAnim != -1) {
                                                box.useExtendedMove = true;
                                            }

                                            registerId(box.sprite.imageHandle);
                                            boxes.addElement(box);
                                            dirty = true;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    sceneScript = in.readUTF();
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
                                restored = true;
                                phase = 1;
                                buildCellMap();
                                autoMode = recordStream.readBoolean();
                                checkpointDone = recordStream.readBoolean();
                                autoFire = recordStream.readBoolean();
                                GameMenu.autoScroll = recordStream.readBoolean();
                                rebuildObjectList(checkpointDone);

                                // dataBuffer and tileFlags are stored interleaved, one byte of
                                // each per index. Both arrays must already exist, and tileFlags
                                // must be at least as long as dataBuffer.
                                for (int i = 0; i < dataBuffer.length; ++i) {
                                    dataBuffer[i] = recordStream.readByte();
                                    tileFlags[i] = recordStream.readByte();
                                }

                                // Only the second column of each dropTable row is restored.
                                for (int i = 0; i < dropTable.length; ++i) {
                                    dropTable[i][1] = recordStream.readByte();
                                }

                                attackTicks = recordStream.readInt();
                                if (recordStream.readByte() == 1) {
                                    copyView = new DungeonStage(this);
                                    copyView.readState(recordStream);
                                    // The selected difficulty follows the restored stage.
                                    selectedHard = (short) copyView.difficulty;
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
                                    Item.totalGained = in.readInt();
                                    Item.equipCount = in.readByte();
                                    Item.propCount = in.readByte();
                                    Item.costCount = in.readByte();
                                    Item.taskCount = in.readByte();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                canSpawn = true;
                                ScriptApi.currentScene = recordStream.readUTF();
                                bossCartoonPlaying = recordStream.readBoolean();
                                mapTone = recordStream.readByte();
                                // Each corpse sprite's handle is shifted by the restored tone,
                                // with the old handle's dirty mark cleared first. Example: handle
                                // 40 with mapTone 2 becomes 42.
                                camera.shiftTileSets(mapTone);
                                int size = corpseList.size();

                                for (int i = 0; i < size; ++i) {
                                    SpriteActor actor = (SpriteActor) corpseList.elementAt(i);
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
                                        paint(GameMenu.equipments[i]);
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

                                enabled = recordStream.readBoolean();
                                Hero.killCount = recordStream.readInt();
                                Hero.captureCount = recordStream.readInt();
                                GameMenu.canDelete = recordStream.readBoolean();
                                // This is the last read from the save. Nothing after this point
                                // may read recordStream.
                                recordStream.close();
                                if (copyView != null) {
                                    SpriteCache.markDirty(144);
                                    SpriteCache.markDirty(115);
                                    SpriteCache.markDirty(116);
                                    SpriteCache.markDirty(117);
                                    SpriteCache.markDirty(118);
                                    SpriteCache.markDirty(119);
                                    bossSprite = SpriteCache.getSpriteCached("/xgg.sprite", "xgg", GameUtil.paused);
                                    SpriteCache.markDirty(99);
                                }

                                SpriteCache.markDirty(SpriteCache.getDirtyList());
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

        SpriteCache.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight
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
                // The index wraps over half the list length. With six tips, (5 + 1) % 3 = 0.
                levelIndex = (byte) ((levelIndex + 1) % (labelNames.length / 2));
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
        SpriteCache.fillRect(GameScreen.screenWidth / 2 - 55
                , GameScreen.screenHeight - 18, zOrder * 10, 2
                , true, 0, 5497087, 2000);
        // The line runs along the top of the bar and ends at the same x as the bar's right edge.
        SpriteCache.addRect(GameScreen.screenWidth / 2 - 55
                , GameScreen.screenHeight - 18, GameScreen.screenWidth / 2 - 55 + zOrder * 10
                , GameScreen.screenHeight - 18, 1934065, 2000);
        // At step 11 this gives 11 * 9 + 1 = 100%. The numbers are added before the "%" is
        // appended.
        String percent = zOrder * 9 + 1 + "%";
    }
}
