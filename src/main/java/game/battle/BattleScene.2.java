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
import com.basic.ConfigData;
import com.basic.GameData;
import com.basic.GameScreen;
import com.basic.GameUtil;
import com.basic.RecordStream;
import com.basic.Sprite;
import com.basic.SpriteCache;
import com.basic.Widget;
import game2.Handler;

import java.io.IOException;
import java.util.Vector;

/**
 * The scene keeps the world state in static fields, runs script commands and writes save records.
 */
public final class BattleScene extends Widget implements ScriptListener, Handler {
    public static Vector npcs = new Vector();
    private static Vector boxes = new Vector();
    private static Vector enemies = new Vector();
    private static Vector buildingList = new Vector();
    private static boolean autoFire = true;
    /**
     * Entries are stored flat, in groups of four: String, Integer, Integer, String.
     */
    private static Vector archiveEntries = new Vector();
    private static boolean alwaysMove = false;
    private static String archiveTitle = "";
    private static boolean checkpointDone;
    private static short bonusPoints;

    public static Vector areaList;

    public static boolean bossCartoonPlaying;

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
    private static boolean demoMode;
    private static int attackTicks;
    private static byte eventKind;
    private static boolean effectActive;
    private static Sprite backgroundSprite;
    private static int effectFrame;
    private static int effectLength;
    private static int effectX;
    private static int effectSpeed;
    private static String lastMessage;
    private static String bannerText;
    private static RecordStream menuScreen;
    private static short mapOffsetX;
    private static short mapOffsetY;

    public static Hero player;
    public static ScriptEngine itemList2;
    public static boolean autoMode2;
    public static Vector actorList;
    public static SkillEffect activeSkill;
    public static Object[][] objectTable;
    public static RouteNpc activeNpc;
    public static short[][] positionTable;
    public static boolean sceneActive;
    public static boolean sceneVisible;
    public static byte difficulty = 0;

    public DungeonStage copyView;
    private boolean inMenu;
    private Rect2[] hotspots;
    private String[] worldNames;
    private short selectedIndex;
    private short selectedHard;
    private ScriptEngine detailLabel;
    private String detailText;
    private short menuState;
    private javax.microedition.graphics.Image detailSprite;
    public boolean finished;
    /**
     * These two arrays are the X and Y coordinates of the 18 world-map hotspots. They are indexed
     * by the world selection and line up with worldNames.
     */
    private short[]   healthTable = {174, 158, 230, 59, 23, 66, 111, 128, 131, 53, 82, 144, 178, 184, 193, 241, 273, 248};
    private short[]   damageTable = {170, 199, 193, 160, 148, 128, 106, 151, 74, 57, 28, 28, 113, 73, 30, 128, 89, 34};
    private byte labelScale = 1;

    public static byte[] dataBuffer;
    public static byte[] tileFlags;
    private static Item[] slotEffects;
    public static short[][] cellOffsets;
    public static boolean busy;
    public  static String[] labels;
    private static byte[][] dropTable;

    public static void saveRecord(int idx) {
        menuScreen = new RecordStream();
        // The old record is deleted before opening, so the new save fully replaces slot idx
        // instead of adding to it.
        RecordStream.deleteRecord("dxc_record" + idx);
        menuScreen.open("dxc_record" + idx, 6);
        // writeState must come before saveState and before the fields below, because that is the
        // order in which the record is laid out.
        writeState(menuScreen);
        saveState(menuScreen);

        try {
            menuScreen.writeByteValue(ScriptApi.currentScript);
            // While GameScreen holds a saved render state, that value is stored in place of
            // bossCartoonPlaying.
            if (GameScreen.stateSaved) {
                menuScreen.writeBoolean(GameScreen.savedRenderState);
            } else {
                menuScreen.writeBoolean(bossCartoonPlaying);
            }

            menuScreen.writeByte(mapTone);
            menuScreen.writeUTF(GameScreen.musicName);
            menuScreen.writeShort(GameHud.icons.length);

            int i;
            for (i = 0; i < GameHud.icons.length; ++i) {
                // An empty icon slot takes one false boolean, and a filled slot writes true
                // followed by its fields. The count written above lets a loader size the array.
                if (GameHud.icons[i] == null) {
                    menuScreen.writeBoolean(false);
                } else {
                    menuScreen.writeBoolean(true);
                    menuScreen.writeByteValue(GameHud.icons[i].kind);
                    menuScreen.writeByteValue(GameHud.icons[i].slot);
                    menuScreen.writeByteValue(GameHud.icons[i].rarity);
                    menuScreen.writeUTF(GameHud.icons[i].name);
                    menuScreen.writeUTF(GameHud.icons[i].summary);
                    menuScreen.writeUTF(GameHud.icons[i].detail);
                    menuScreen.writeInt(GameHud.icons[i].bonusPower);
                    menuScreen.writeInt(GameHud.icons[i].durationSeconds);
                    menuScreen.writeByteValue(GameHud.icons[i].trigger);
                    menuScreen.writeByteValue(GameHud.icons[i].startLevel);
                    menuScreen.writeByteValue(GameHud.icons[i].chance);
                    menuScreen.writeByteValue(GameHud.icons[i].target);
                    menuScreen.writeInt(GameHud.icons[i].damage);
                    menuScreen.writeInt(GameHud.icons[i].heal);
                }
            }
            // The archive points and the enabled flag are only written when the achievements table
            // exists, so a loader has to check the presence flag before reading them.
            if (GameHud.achievements == null) {
                menuScreen.writeBoolean(false);
            } else {
                menuScreen.writeBoolean(true);
                i = (short) GameHud.achievements.length;
                menuScreen.writeShort(i);

                // Each achievement row writes exactly six bytes, from columns 0 to 5.
                for (int j = 0; j < i; ++j) {
                    menuScreen.writeByteValue(GameHud.achievements[j][0]);
                    menuScreen.writeByteValue(GameHud.achievements[j][1]);
                    menuScreen.writeByteValue(GameHud.achievements[j][2]);
                    menuScreen.writeByteValue(GameHud.achievements[j][3]);
                    menuScreen.writeByteValue(GameHud.achievements[j][4]);
                    menuScreen.writeByteValue(GameHud.achievements[j][5]);
                }

                menuScreen.writeInt(GameHud.archivePoints);
                menuScreen.writeBoolean(GameHud.achievementsEnabled);
            }
            menuScreen.writeBoolean(busy);
            menuScreen.writeInt(Hero.killCount);
            menuScreen.writeInt(Hero.captureCount);
            menuScreen.writeBoolean(GameHud.showHand);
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
        menuScreen.close();
        saveStrings();
        saveBuyRecord();
        GameScreen.advanceCue();
    }

    public static void setSlot(int idx, int type) {
        // The slot kind is always set to 2 before the switch, so the switch always takes case 2.
        dataBuffer[idx] = 2;
        // The type is stored as a byte and read back as an index into GameHud.icons, so it must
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
                    SkillInfo def = GameHud.icons[tileFlags[idx]];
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
                player.overlaps(SpriteCache.getSpriteCached("/sword.sprite", "sword0_0", GameUtil.paused));
            } else {
                player.overlaps(SpriteCache.getSpriteCached("/sword.sprite", item.label, GameUtil.paused));
            }
        } else if (difficulty == 1) {
            if (item == null) {
                player.overlaps(SpriteCache.getSpriteCached("/sword1.sprite", "sword1_0", GameUtil.paused));
            } else {
                player.overlaps(SpriteCache.getSpriteCached("/sword1.sprite", item.label, GameUtil.paused));
            }
        }

        // keep the weapon animation in step with the body sprite
        player.weaponAnim.start(player.sprite.getAnimIndex());
    }

    private static void moveIdle(Hero hero, int targetX, int targetY) {
        // Once the counter passes 100, the idle cycle stops and the action resets.
        if (hero.baseAtk > 100) {
            hero.baseAtk = (byte) 0;
            hero.resetAction(false);
        } else {
            hero.hitHeight2 = hero.hitRange;
            if (hero.layer != 1) {
                hero.layer = (byte) 1;
            } else if (!hero.dead) {
                hero.baseAtk = (byte) 0;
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
                hero.facing = (byte) 2;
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
                        hero.hitHeight2 = (byte) 0;
                        hero.baseAtk = (byte) 0;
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
                hotspots = new Rect2[healthTable.length];
                for (int i = 0; i < healthTable.length; ++i) {
                    hotspots[i] = new Rect2(
                            healthTable[i] + mapOffsetX,
                            damageTable[i] + mapOffsetY,
                            20, 20, i
                    );
                }
            }
            if (worldNames == null) {
                worldNames = new String[]{
                        "\u6469\u6839", "\u66ae\u8272\u68ee\u6797", "\u535a\u5361\u77ff\u4e95", "\u83f2\u65af\u7279",
                        "\u83f2\u65af\u7279\u6d77\u5cb8", "\u5e7d\u6697\u68ee\u6797", "\u7cbe\u7075\u6751\u5e84",
                        "\u83f2\u65af\u7279\u6d77\u5cb8\u6df1\u5904", "\u7cbe\u7075\u5723\u5730", "\u62c9\u7c73\u4e9a",
                        "\u65e7\u57ce\u533a", "\u535a\u62c9\u53e4\u5821", "\u5188\u6735\u5c71\u8109\u8425\u5730",
                        "\u4e3b\u6218\u573a", "\u517d\u4eba\u8425\u5730", "\u9ea6\u65af\u7279",
                        "\u8def\u897f\u6cd5\u5de2\u7a74", "\u9ed1\u6697\u6df1\u6e0a"
                };
            }
            labelScale = 1;
            menuState = (short) 0;
            // selectedIndex must be within the 18 entries of healthTable and damageTable.
            GameHud.handPos[0] = this.healthTable[this.selectedIndex];
            GameHud.handPos[1] = this.damageTable[this.selectedIndex];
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
            detailSprite = null;
            detailLabel = null;
            menuState = (short) 0;
            detailText = null;
            inMenu = false;
        } else if (command.equals("3_setWorldMapType")) {
            int v2 = engine.popInt();
            int v = engine.popInt();
            // Pops the type and then the world index, and writes column 1 of that dropTable row.
            // writeState saves this column.
            dropTable[v][1] = (byte) v2;
        } else if (command.equals("3_initCopyDate")) {
            int worldIdx = engine.popInt();
            copyView = new DungeonStage(this, worldIdx);
        } else if (command.equals("3_toCopyView")) {
            if (copyView != null) {
                player.resetAction(true);
                activeSkill = null;
                player.guardEffect = null;
                autoMode2 = true;
                copyView.prepare();
                copyView.running = true;
            }
            // The engine is kept in itemList2 and paused, so the script waits while the dungeon
            // view runs.
            itemList2 = engine;
            engine.setRunning(false);
        } else if (command.equals("3_toBuy")) {
            int v1 = engine.popInt();
            int v2 = engine.popInt();
            int v3 = engine.popInt();
            // The arguments go to the screen in push order, which is the reverse of the pop order.
            GameScreen.pushNoteScreen(v3, v2, v1);
        } else if (command.equals("3_toStore")) {
            GameScreen.openNoteEdit();
        } else if (command.equals("3_toStrengThen")) {
            int v1 = engine.popInt();
            GameScreen.openNoteScreen(v1);
        } else if (command.equals("3_addProp")) {
            int v1 = engine.popInt();
            int v2 = engine.popInt();
            Item p1 = new Item();
            if (v1 == 0) {
                p1.openChest(v2);
            } else if (v1 == 1) {
                p1.initById(v2);
            }
            Item.addToBackpack(p1);
        } else if (command.equals("3_addStren")) {
            int v1 = engine.popInt();
            Item.addCurrency(v1);
        } else if (command.equals("3_getFighting")) {
            engine.pushInt(player.calcPower());
        } else if (command.equals("3_getExMissionId")) {
            engine.pushInt(findPlayerById(1).stage);
        } else if (command.equals("3_addArchivesPoint")) {
            int num = engine.popInt();
            int i = GameHud.archivePoints;
            GameHud.archivePoints = i + num;
        } else if (command.equals("3_getArchivesPoint")) {
            engine.pushInt(GameHud.archivePoints);
        } else if (command.equals("3_delArchivesPoint")) {
            int num = engine.popInt();
            int i = GameHud.archivePoints;
            GameHud.archivePoints = i - num;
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
            GameHud.needsRedraw = engine.popBoolean();
        } else if (command.equals("3_openArchives")) {
            GameHud.achievementsEnabled = engine.popBoolean();
        } else if (command.equals("3_setArchives")) {
            int v1 = engine.popInt();
            GameHud.setArchive(v1);
        } else if (command.equals("3_addSkillNum")) {
            int num = engine.popInt();
            Hero.levelUps = (short) (Hero.levelUps + num);
        } else if (command.equals("3_setDemo")) {
            demoMode = engine.popBoolean();
        } else if (command.equals("3_drawEffect")) {
            // Six values are popped: length, speed, x, sequence, sprite name and then file. The
            // script must push them in the reverse order. Like 3_toCopyView, it then pauses the
            // engine.
            effectLength = engine.popInt();
            effectFrame = 0;
            effectSpeed = engine.popInt();
            effectX = engine.popInt();
            int v2 = engine.popInt();
            String sprite = engine.popString();
            String file = engine.popString();
            effectActive = true;
            backgroundSprite = SpriteCache.getSprite(file, sprite);
            backgroundSprite.setSequence(v2);
            itemList2 = engine;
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

    // Writes the scene state (player, map objects, archive entries and flags) into the save record.
    private static void writeState(RecordStream stream) {
        // The write order here is the save format. A loader must read the fields in exactly this
        // order, so any change on one side needs the same change on the other.
        try {
            stream.writeByteValue(difficulty);
            stream.writeUTF(lastMessage);
            stream.writeUTF(bannerText);
            stream.writeShort(cameraOffsetY);
            stream.writeShort(cameraOffsetX);
            stream.writeShort(cameraX);
            stream.writeShort(cameraX2);
            stream.writeBoolean(cameraLocked);
            stream.writeShort(gridWidth);
            stream.writeShort(bannerY);
            stream.writeShort(bannerX);
            stream.writeShort(bannerBottom);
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
                stream.writeShort(player.extraA);
                stream.writeShort(player.extraB);
                stream.writeShort(player.extraC);
                stream.writeShort(player.extraD);
                stream.writeShort(player.extraE);
                stream.writeShort(player.extraF);
                stream.writeShort(player.speedY);
                stream.writeShort(player.equipBonus);
                stream.writeInt(player.expTotal);
                stream.writeInt(player.lifetime);
                stream.writeShort(Hero.levelUps);
                stream.writeShort(player.extraG);
                stream.writeShort(Hero.growthRate);
                stream.writeShort(Hero.defensePctBonus);
                stream.writeShort(Hero.attackPct);
                stream.writeShort(Hero.hpPct);
                stream.writeBoolean(player.disabled);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                int length = GameData.values.length;
                stream.writeShort(length);

                int i;
                for (i = 0; i < length; ++i) {
                    stream.writeShort(GameData.values[i]);
                }

                int boxCount = GameData.boxValues.length;
                stream.writeShort(boxCount);
                for (i = 0; i < boxCount; ++i) {
                    stream.writeUTF(GameData.boxValues[i]);
                }

                int size = areaList.size();
                // The area count is written as a byte. Each area then writes versionMajor and
                // versionMinor groups of four bytes, so its arrays need at least that many
                // elements.
                stream.writeByteValue(size);

                for (i = 0; i < size; ++i) {
                    ConfigData d = (ConfigData) areaList.elementAt(i);
                    stream.writeByteValue(d.versionMajor);
                    stream.writeByteValue(d.versionMinor);
                    stream.writeByteValue(d.level);
                    stream.writeByteValue(d.stage);
                    stream.writeUTF(d.title);
                    stream.writeUTF(d.author);
                    stream.writeUTF(d.description);
                    stream.writeUTF(d.url);
                    stream.writeUTF(d.tag);
                    stream.writeBoolean(d.loaded);
                    stream.writeByteValue(d.startIndex);
                    stream.writeByteValue(d.endIndex);
                    stream.writeByteValue(d.mode);

                    int j;
                    if (d.versionMajor > 0) {
                        for (j = 0; j < d.versionMajor; ++j) {
                            stream.writeByteValue(d.cellData[j]);
                            stream.writeByteValue(d.rowData[j]);
                            stream.writeByteValue(d.colData[j]);
                            stream.writeByteValue(d.labels[j]);
                        }
                    }

                    if (d.versionMinor > 0) {
                        for (j = 0; j < d.versionMinor; ++j) {
                            stream.writeByteValue(d.flagsC[j]);
                            stream.writeByteValue(d.flagsA[j]);
                            stream.writeByteValue(d.flagsB[j]);
                            stream.writeByteValue(d.names[j]);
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
                        stream.writeShort(d.posX);
                        stream.writeShort(d.posY);
                        stream.writeByteValue(d.sprite.getAnimIndex());
                        stream.writeByteValue(d.dodgeSlot);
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
                int size = archiveEntries.size();
                // The group count is written instead of the element count. The size is assumed to
                // be a multiple of four, and any leftover elements are not saved.
                stream.writeShort(size / 4);

                for (int i = 0; i < size; i += 4) {
                    stream.writeUTF((String) archiveEntries.elementAt(i));
                    stream.writeShort(((Integer) archiveEntries.elementAt(i + 1)).intValue());
                    stream.writeShort(((Integer) archiveEntries.elementAt(i + 2)).intValue());
                    stream.writeUTF((String) archiveEntries.elementAt(i + 3));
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
            stream.writeBoolean(checkpointDone);
            stream.writeBoolean(autoFire);
            stream.writeBoolean(GameHud.autoScroll);

            // dataBuffer and tileFlags are written in pairs for each index, so tileFlags must be
            // at least as long as dataBuffer.
            for (int i = 0; i < dataBuffer.length; ++i) {
                stream.writeByteValue(dataBuffer[i]);
                stream.writeByteValue(tileFlags[i]);
            }

            // Only column 1 of each dropTable row is saved, which is the column set by
            // 3_setWorldMapType.
            for (int i = 0; i < dropTable.length; ++i) {
                stream.writeByteValue(dropTable[i][1]);
            }

            stream.writeInt(attackTicks);
            // The dungeon view is read from GameScreen.mapScreen, not from this instance. A
            // leading byte of 0 or 1 tells the loader whether its state follows.
            if (GameScreen.mapScreen.copyView == null) {
                stream.writeByteValue(0);
            } else {
                stream.writeByteValue(1);
                GameScreen.mapScreen.copyView.writeState(stream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Archive entries take four consecutive elements; the fourth is the key matched here.
    private static void removeEntry(String name) {
        // Walking backwards from the last group means removing a matched group never shifts a
        // group still to be checked. Every group whose key matches is removed, not just the first.
        for (int i = archiveEntries.size() - 4; i >= 0; i -= 4) {
            if (!((String) archiveEntries.elementAt(i + 3)).equals(name)) {
                continue;
            }
            // Each removal pulls the next element down into slot i, so four removals at the same
            // index delete the whole group.
            archiveEntries.removeElementAt(i);
            archiveEntries.removeElementAt(i);
            archiveEntries.removeElementAt(i);
            archiveEntries.removeElementAt(i);
        }
    }
}
