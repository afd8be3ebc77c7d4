package game.battle;

import app.item.Collectible;
import app.item.Hero;
import app.item.RouteNpc;
import app.item.SkillEffect;
import app.item.Unit;
import app.net.ScriptEngine;
import app.net.ScriptListener;
import com.basic.Flags;
import com.basic.GameScreen;
import com.basic.GameStateStore;
import com.basic.GameUtil;
import com.basic.RecordStream;
import com.basic.Sprite;
import com.basic.SpriteCache;
import com.basic.Widget;
import game2.Handler;
import game2.TileMap2;
import java.util.Vector;

public final class BattleScene extends Widget implements ScriptListener, Handler {

	private static byte cameraMode;
	private static short viewGridX;
	private static short viewGridY;
	private static Unit cameraTarget;
	private static ScriptEngine cameraScript;
	private static Unit[] activeActors;
	private static byte phase;
	private static ScriptEngine queuedScript;
	private static ScriptEngine buildingScript;
	private static short npcId;
	private static boolean listsDirty;
	private static boolean minusMp;
	private static byte tremorRange;
	private static short enemyHpPercent;
	private static Hero bossTarget;
	private static byte[] repetitionIds;
	private static byte repetitionType;
	private static byte repetitionStep;
	private static short boxId;
	private static byte mapTone;
	private static boolean sceneFlag;
	public static byte saveSlot;
	private static boolean repetitionOn;
	private static short repetitionValue;
	private static String repetitionName;
	private static boolean repetitionWin;
	private static byte[] byteData;
	private static int intValue;
	private static byte byteValue;
	private static ScriptEngine judgeScript;
	private static int flashEnd;
	private static String mapName;
	private static short mapTitleTimer;
	private static short mapTitleOffset;
	private static byte mapTitleStep;
	private static boolean showMapTitle;
	private static boolean blackFade;
	private static boolean blackHold;
	private static short blackLevel;
	public static TileMap2 tileMap;
	public static Hero player;
	public static ScriptEngine waitingScript;
	public static boolean controllable;
	public static Vector teachKeys;
	public static SkillEffect mainEffect;
	public static Object[][] objectTable;
	public static RouteNpc focusNpc;
	public static short[][] shortTable;
	public static boolean sceneSwitch;
	public static SkillEffect auxEffect;
	public static boolean flashing;
	/**
	 * This is the camera speed and can be changed by setCameraSpeed.
	 */
	private static byte defaultSpeed = 10;
	public static Vector npcs = new Vector<>();
	private static Vector buildings = new Vector<>();
	private static Vector enemies = new Vector<>();
	private static Vector extraList = new Vector<>();
	private static String touchName = "";
	private static Vector waitList = new Vector<>();
	private static byte[] byteFlags = new byte[0];
	private static boolean showEnemies;
	private static boolean loadEnemies;
	private static int frameCount;
	private static byte tremorMode;
	private static int tremorTime;
	public static boolean enemyRun;
	private static short judgeEnemyCount;
	private static short playerHpPercent;
	private static byte modeByte;
	private static Vector repetitionSites;
	private static short shortValue;
	private static byte stepByte;
	private static boolean extraFlag;
	public static byte[] dataBytes;
	public static byte[] moreBytes;
	public static short[][] shortGrid;
	public static boolean blackDone;
	private static byte blackMode;
	private static short blackSpeed;
	private static boolean drawPlayerState;
	private static int flashColor;
	private static String mapTitle;
	public static String[] texts;
	private short longRectRange;
	private short longRectY;
	private short longRectX;
	private ScriptEngine teachScript;
	private boolean teachTalk;
	private byte loadState;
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
	public boolean lastControllable;
	private byte longRectState = -1;
	private short[] coords = new short[2];

	/**
	 * Runs one named script command against the battle scene. Names are matched exactly by string
	 * equality, and a name with no branch does nothing. Each branch reads its arguments from the
	 * engine in a fixed order that runs from the last script argument back to the first. Moving,
	 * adding or dropping a read shifts every value read after it, including those of the next
	 * command.
	 */
	private void handleCommand(ScriptEngine scriptengine, String s) {
		if (s.equals("addBldg")) {
			int groundY = scriptengine.readInt();
			int extent = scriptengine.readInt();
			int y = scriptengine.readInt();
			int x = scriptengine.readInt();

			String scriptName = scriptengine.readString();
			String imagePath = scriptengine.readString();
			String spritePath = scriptengine.readString();

			int id = scriptengine.readInt();

			createBullet(scriptengine.readInt(), id, spritePath, imagePath, scriptName, x, y, extent, groundY);
		} else if (s.equals("setPlayerActionBack")) {
			player.sprite.reversed = scriptengine.readBoolean();
		} else if (s.equals("setPlayerNextAction")) {
			player.nextAction = (byte) scriptengine.readInt();
		} else if (s.equals("isMinusMp")) {
			minusMp = scriptengine.readBoolean();

		} else if (s.equals("setBldgTarget")) {
			boolean done = scriptengine.readBoolean();
			int speed = scriptengine.readInt();
			int targetY = scriptengine.readInt();
			int targetX = scriptengine.readInt();
			Collectible building = (Collectible) findUnitInList(scriptengine.readInt(), buildings);
			if (building != null) {
				building.kind = Collectible.KIND_MOVE;
				building.targetX = (short) targetX;
				building.targetY = (short) targetY;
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
			Collectible building = (Collectible) findUnitInList(scriptengine.readInt(), buildings);
			if (building != null) {
				scriptengine.pushResult(building.posX);
			}
		} else if (s.equals("getBldgY")) {
			Collectible building = (Collectible) findUnitInList(scriptengine.readInt(), buildings);
			if (building != null)
				scriptengine.pushResult(building.posY);
		} else if (s.equals("removeEnemy")) {
			Unit enemy = findUnitInList(scriptengine.readInt(), enemies);
			if (enemy != null) {
				// Enemies of type 3 hold a sprite from SpriteCache by resourceKey, which is
				// released before the enemy leaves the list.
				if (((Hero) enemy).type == 3) {
					SpriteCache.release(enemy.sprite.resourceKey);
				}
				enemies.removeElement(enemy);

				// listsDirty marks the draw and update lists for rebuilding after any change to
				// the npc, enemy or building vectors.
				listsDirty = true;
			}
		} else if (s.equals("addFireArea")) {
			int groundY = scriptengine.readInt();
			int extent = scriptengine.readInt();
			int bottom = scriptengine.readInt();
			int right = scriptengine.readInt();
			int top = scriptengine.readInt();
			int left = scriptengine.readInt();
			String imagePath = scriptengine.readString();
			String spritePath = scriptengine.readString();
			int id = scriptengine.readInt();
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
			int count = scriptengine.readInt();
			for (int index = 0; index < count; index++) {
				// Each site is stored as three string entries, so whoever reads repetitionSites
				// must read it in triples. Entries are appended to what is already there, never
				// cleared here.
				repetitionSites.addElement("" + scriptengine.readInt());
				repetitionSites.addElement("" + scriptengine.readInt());
				repetitionSites.addElement("" + scriptengine.readInt());
			}
		} else if (s.equals("setRepetitionId")) {
			int count = scriptengine.readInt();
			repetitionIds = new byte[count];
			// The values arrive last argument first, so the array is filled from the end to keep
			// the script's left-to-right order in repetitionIds.
			for (int index = count - 1; index >= 0; index--) {
				repetitionIds[index] = (byte) scriptengine.readInt();
			}
		} else if (s.equals("setRepetition")) {
			// Starting a repetition resets its step to 0 and loads its sprite into this instance.
			repetitionStep = 0;
			repetitionOn = true;
			repetitionName = scriptengine.readString();
			repetitionValue = (short) scriptengine.readInt();
			repetitionType = (byte) scriptengine.readInt();
			repetitionSprite = SpriteCache.load("/djs.sprite", "djs");
		} else if (s.equals("getRepetitionWin")) {
			scriptengine.pushResult(repetitionWin);
		} else if (s.equals("longAttackRect")) {
			longRectX = (short) scriptengine.readInt();
			longRectY = (short) scriptengine.readInt();
			longRectRange = (short) scriptengine.readInt();
			// longRectState 0 turns the long attack rectangle on, and -1 (its starting value)
			// turns it off.
			longRectState = 0;
		} else if (s.equals("closeLongRect")) {
			longRectState = -1;
		} else if (s.equals("mapToning")) {
			mapTone = (byte) scriptengine.readInt();
		} else if (s.equals("addBossBox")) {
			int y = scriptengine.readInt();
			int x = scriptengine.readInt();

			String imagePath = scriptengine.readString();
			String spritePath = scriptengine.readString();
			int id = scriptengine.readInt();
			Collectible bossBox = new Collectible(this, id);
			bossBox.posX = (short) x;
			bossBox.posY = (short) y;
			bossBox.kind = Collectible.KIND_BOSS_BOX;
			bossBox.sprite = SpriteCache.load(spritePath, imagePath);
			// The box's collision size comes from entries 2 and 3 of the sprite's rect.
			short[] rect = bossBox.sprite.getRect();
			bossBox.width = rect[2];
			bossBox.height = rect[3];
			bossBox.nextAction = 1;
			addActor(bossBox);
		} else if (s.equals("addBossMoney")) {
			// Each boss loot command replaces the earlier value or arrays. Ids and counts come in
			// interleaved pairs, id first, and each count is truncated to a byte.
			this.bossMoney = (short) scriptengine.readInt();
		} else if (s.equals("addBossPhysic")) {
			int count = scriptengine.readInt();
			bossPhysicIds = new short[count];
			this.bossPhysicCounts = new byte[count];

			for (int index = 0; index < count; index++) {
				bossPhysicIds[index] = (short) scriptengine.readInt();
				this.bossPhysicCounts[index] = (byte) scriptengine.readInt();
			}
		} else if (s.equals("addBossWeapon")) {
			int count = scriptengine.readInt();

			bossWeaponCounts = new byte[count];
			bossWeaponIds = new short[count];
			for (int index = 0; index < count; index++) {
				bossWeaponIds[index] = (short) scriptengine.readInt();
				bossWeaponCounts[index] = (byte) scriptengine.readInt();
			}
		} else if (s.equals("addBossRecovery")) {
			int count = scriptengine.readInt();
			bossRecoveryCounts = new byte[count];
			bossRecoveryIds = new short[count];
			for (int index = 0; index < count; index++) {
				bossRecoveryIds[index] = (short) scriptengine.readInt();
				bossRecoveryCounts[index] = (byte) scriptengine.readInt();
			}
		} else if (s.equals("setBldgAction")) {
			int nextAction = scriptengine.readInt();
			int action = scriptengine.readInt();
			Collectible building = (Collectible) findUnitInList(scriptengine.readInt(),
					buildings);
			if (building != null) {
				building.setAction(action);
				building.nextAction = (byte) nextAction;
			}
		} else if (s.equals("setNpcNextAction")) {
			int action = scriptengine.readInt();
			RouteNpc npc;
			npc = (RouteNpc) findUnitInList(scriptengine.readInt(), npcs);
			if (npc != null) {
				npc.followAction = (byte) action;
			}
		} else if (s.equals("setMissionEnemy")) {
			int mission = scriptengine.readInt();
			int enemyId = scriptengine.readInt();
			// Enemy ids may repeat, so every enemy with a matching enemyId is updated.
			for (int index = enemies.size() - 1; index >= 0; index--) {
				Hero enemy = (Hero) enemies
						.elementAt(index);
				if (enemy.enemyId == enemyId) {
					enemy.setMission(mission);
				}
			}

		} else if (s.equals("setRevivalEnemy")) {
			int revival = scriptengine.readInt();
			int enemyId = scriptengine.readInt();
			for (int index = enemies.size() - 1; index >= 0; index--) {
				Hero enemy = (Hero) enemies
						.elementAt(index);
				if (enemy.enemyId == enemyId) {
					enemy.revival = (byte) revival;
				}
			}

		} else if (s.equals("removeBldg")) {
			int id = scriptengine.readInt();
			// The loop walks backwards so that removing an element does not skip the next one.
			// Every building with this id is removed, not only the first.
			for (int index = buildings.size() - 1; index >= 0; index--) {
				Collectible building = (Collectible) buildings
						.elementAt(index);
				if (building.id == id) {
					buildings.removeElement(building);
					listsDirty = true;
				}
			}

		} else if (s.equals("addNpcEffect")) {
			int effect = scriptengine.readInt();

			int id = scriptengine.readInt();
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
			boolean tf = scriptengine.readBoolean();
			int state = scriptengine.readInt();
			RouteNpc npc = (RouteNpc) findUnitInList(scriptengine.readInt(), npcs);
			if (npc != null) {
				// When tf is true the cue icon is cleared. Otherwise the icon is loaded, and it
				// only replaces an existing cue when none is set or the load gave null. The action
				// is applied in either case.
				if (tf) {
					npc.cueSprite = null;
				} else {
					Sprite icon = SpriteCache.load(
							"/tanhao.sprite", "/tanhao.png");
					if (npc.cueSprite == null || icon == null) {
						npc.cueSprite = icon;
					}
					npc.setAction(state);
				}
			}
		} else if (s.equals("toMapCue")) {
			addZone(scriptengine.readString(), -1, -1, -1, -1);
		} else if (s.equals("toPropMenu")) {
			GameScreen.showMenu();
			GameMenu.showProps = true;
		} else if (s.equals("toGameMenu")) {
			GameScreen.showMenu();
		} else if (s.equals("removeMenu")) {
			GameScreen.removeWidget(GameScreen.menu);
			GameScreen.menu.close();
		} else if (s.equals("isTeach")) {
			GameScreen.teachMode = scriptengine.readBoolean();
		} else if (s.equals("setWorldMapKey")) { // 模拟地图按键
			int index = scriptengine.readInt();
			// scriptedKey is raised only around the synthetic key press so the key handler can
			// tell it apart from a real one. It must be lowered again before returning. keyState
			// is then cleared so the menu does not treat the key as still held.
			Flags.keyMode = 1;
			GameScreen.scriptedKey = true;
			GameScreen.getInstance().keyPressed(Flags.keyCodes[index]);
			GameScreen.scriptedKey = false;
			GameScreen.menu.keyState = 0;
			GameScreen.worldMap.refresh();
		} else if (s.equals("setMenuKey")) { // 模拟菜单按键
			int index = scriptengine.readInt();
			Flags.keyMode = 1;
			GameScreen.scriptedKey = true;
			GameScreen.getInstance().keyPressed(Flags.keyCodes[index]);
			GameScreen.scriptedKey = false;
			GameScreen.menu.keyState = 0;
			GameScreen.menu.update();
		} else if (s.equals("setUserIsKepress")) {
			GameScreen.scriptedKey = scriptengine.readBoolean();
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
			teachTalk = scriptengine.readBoolean();
			int kc = scriptengine.readInt();
			// All kc strings are read so that the arguments are fully consumed, even though only
			// entries equal to "5" add a key.
			for (int i = 0; i < kc; i++) {
				if (scriptengine.readString().equals("5")) {
					teachKeys.addElement(new Integer(131136));
				}
			}
			// The script stays paused while the teaching key is shown and is kept in teachScript.
			teachScript = scriptengine;
			scriptengine.setRunning(false);
		} else if (s.equals("setBlackScreen")) {
			blackMode = (byte) scriptengine.readInt();
			blackSpeed = (short) scriptengine.readInt();
			// 按屏幕高度缩放速度
			blackSpeed = (short) (GameScreen.screenHeight * blackSpeed / 320);
			// A fading black screen always starts from level 0. Without fading, the current level
			// is kept.
			blackFade = scriptengine.readBoolean();
			if (blackFade) {
				blackLevel = 0;
			}
			blackDone = false;
			blackHold = scriptengine.readBoolean();
			// The engine is parked in waitingScript and paused, so the script does not continue
			// until something sets it running again. Input is reset so a key held during the fade
			// is not carried over.
			waitingScript = scriptengine;
			GameScreen.resetInput();
			scriptengine.setRunning(false);
		} else if (s.equals("playFlash")) {
			flashing = true;
			// flashEnd is an absolute frame number, the current frameCount plus the duration.
			flashEnd = frameCount + scriptengine.readInt();
			String col = scriptengine.readString(); // 颜色
			// The colour string is parsed as hexadecimal. A string that is not hex throws
			// NumberFormatException out of this handler.
			flashColor = Integer.parseInt(col, 16); // 十六进制
		} else if (s.equals("playSkill")) {
		} else if (s.equals("enemyPlaySkill")) {
			// The skill id is read only to consume the argument. The command itself only logs an
			// unknown id.
			scriptengine.readInt(); // skillid
			int enemyId = scriptengine.readInt();

			if (findUnitInList(enemyId, enemies) == null) {
				GameScreen
						.log("enemyVector id null:" + enemyId);
			}
		} else if (s.equals("setEnemyAi")) {
			int ai = scriptengine.readInt();
			for (int i = enemies.size() - 1; i >= 0; i--) {
				Hero enemy = (Hero) enemies
						.elementAt(i);
				enemy.ai = (byte) ai;
			}
		} else if (s.equals("npcPlaySkill")) {
			scriptengine.readInt(); // skillid
			int npcIndex = scriptengine.readInt();

			if (findUnitInList(npcIndex, npcs) == null) {
				GameScreen.log("normalNpcVector id null:"
						+ npcIndex);
			}
		} else if (s.equals("drawPlaerState")) {
			drawPlayerState = scriptengine.readBoolean();
		} else if (s.equals("addBox")) {
			int row = scriptengine.readInt();
			int col = scriptengine.readInt();
			String scriptName = scriptengine.readString();
			int kind = scriptengine.readInt();
			int id = scriptengine.readInt();

			// Box state 2 means the box is not placed at all. States 0 and 1 select the first
			// action. Any other state creates the box but never adds it.
			int state = GameStateStore.getBoxState(id);
			if (state != 2) {
				Collectible box = new Collectible(this, id);
				// row is advanced first so that posY becomes the bottom edge of the tile, matching
				// the other placement commands.
				row++;
				box.posX = (short) (col * 16 + 8);
				box.posY = (short) (row * 16);
				box.kind = (byte) kind;
				// kind indexes Collectible.spritePaths and imagePaths, so it must be within those
				// arrays.
				box.sprite = SpriteCache.load(
						Collectible.spritePaths[kind],
						Collectible.imagePaths[kind]);
				box.scriptName = scriptName;
				box.width = 20;
				box.height = 10;

				if (state == 0) {
					box.setAction(0);
					addActor(box);
				} else if (state == 1) {
					box.setAction(1);
					addActor(box);
				}
			}
		} else if (s.equals("openBox")) {
			int state = scriptengine.readInt();
			int id = scriptengine.readInt();

			// The box state is stored even when no box with this id is in the buildings list.
			GameStateStore.setBoxState(id, state);
			Collectible box = (Collectible) findUnitInList(id,
					buildings);
			if (box != null) {
				if (state == 1) {
					box.setAction(1);
				} else if (state == 2) {
					buildings.removeElement(box);
					listsDirty = true;
				}
			} else
				GameScreen.log("openBox :" + id + "没有找到");
		} else if (s.equals("setMapView")) {
			int row = scriptengine.readInt();
			viewGridX = (short) scriptengine.readInt();
			viewGridY = (short) row;
			// The camera moves towards the tile while the script stays paused in cameraScript.
			// setToView below jumps at once and does not pause.
			cameraMode = 1;
			cameraScript = scriptengine;
			scriptengine.setRunning(false);
		} else if (s.equals("setToView")) {
			int row = scriptengine.readInt();
			viewGridX = (short) scriptengine.readInt();
			viewGridY = (short) row;
			// The view's left and top put the target tile's centre in the middle of the screen.
			// They are clamped to zero first and then to the map size minus the screen size.
			// Because the min comes last, a map narrower than the screen gives a negative left.
			// Example: column 2 on a 240-wide screen gives 40 - 120 = -80, which is clamped to 0.
			int left = viewGridX * 16 + 8 - GameScreen.screenWidth / 2;
			int top = viewGridY * 16 + 8 - GameScreen.screenHeight / 2;
			left = Math.max(left, 0);
			top = Math.max(top, 0);
			left = Math.min(left, tileMap.getColumns() * 16
					- GameScreen.screenWidth);
			top = Math.min(top, tileMap.getRows() * 16
					- GameScreen.screenHeight);
			tileMap.setView(left, top);
			cameraMode = 1;
			cameraScript = null;
		} else if (s.equals("addNpc")) {
			int dir = scriptengine.readInt();
			int row = scriptengine.readInt();
			int col = scriptengine.readInt();
			String name = scriptengine.readString();
			String imagePath = scriptengine.readString();
			String spritePath = scriptengine.readString();
			int id = scriptengine.readInt();

			RouteNpc npc = new RouteNpc(this);
			npc.id = (short) id;
			// The spawn point is also stored as the npc's home: x is the tile centre and y is the
			// tile's bottom edge.
			npc.homeX = (short) (col * 16 + 8);
			npc.homeY = (short) ((row + 1) * 16);
			npc.posX = npc.homeX;
			npc.posY = npc.homeY;
			npc.name = name;
			npc.sprite = SpriteCache.load(spritePath, imagePath,
					GameUtil.spriteMode);
			npc.dir = (byte) dir;
			npc.width = 20;
			npc.height = 10;
			npc.resetAction(true);
			addActor(npc);
		} else if (s.equals("addEnemy")) { // 怪物
			boolean flag = scriptengine.readBoolean();
			int first = scriptengine.readInt();
			int second = scriptengine.readInt();
			int third = scriptengine.readInt();
			int fourth = scriptengine.readInt();
			// The reads run last argument first, so spawnUnit receives them in script order.
			spawnUnit(scriptengine.readInt(), fourth, third, second, first, flag);
		} else if (s.equals("getBoxId")) {
			scriptengine.pushResult(boxId);
		} else if (s.equals("getNpcId")) {
			scriptengine.pushResult(npcId);
		} else if (s.equals("setViewToEnemy")) { // 怪物视图
			boolean wait = scriptengine.readBoolean();
			int targetId = scriptengine.readInt(); // 对象ID
			Unit target = findUnitInList(targetId, enemies);
			if (target == null) {
				GameScreen.log("setViewToNpc id 错误：" + targetId);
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
			boolean wait = scriptengine.readBoolean();
			int targetId = scriptengine.readInt(); // 对象ID
			Unit target = findUnitInList(targetId, npcs);
			if (target == null) {
				GameScreen.log("setViewToNpc id 错误：" + targetId);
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
			boolean wait = scriptengine.readBoolean();
			cameraTarget = hero;
			cameraMode = 2;
			if (wait) {
				cameraScript = scriptengine;
				scriptengine.setRunning(false);
			} else {
				cameraScript = null;
			}
		} else if (s.equals("setViewToGrid")) {
			int row = scriptengine.readInt();
			viewGridX = (short) scriptengine.readInt();
			viewGridY = (short) row;
			cameraMode = 1;
			cameraScript = scriptengine;
			scriptengine.setRunning(false);
		} else if (s.equals("setCameraSpeed")) { // 相机速度
			defaultSpeed = (byte) scriptengine.readInt();
		} else if (s.equals("setNpcAction")) {
			int id = scriptengine.readInt();
			RouteNpc npc;
			npc = (RouteNpc) findUnitInList(id, npcs);
			if (npc == null) {
				GameScreen.log("setNpcAction wrong:"
						+ id);
			} else {
				npc.onEvent(scriptengine, "setAction");
				npc.frameTimer = 0;
			}
		} else if (s.equals("setNpcCartoon")) {
			// Reads run follow action last, so the script lists id, cartoon action, then follow
			// action. frameTimer starts at 10 here, while setNpcAction resets it to 0.
			int followAction = scriptengine.readInt();
			int cartoonAction = scriptengine.readInt();
			int id = scriptengine.readInt();
			RouteNpc npc;
			npc = (RouteNpc) findUnitInList(id, npcs);
			if (npc == null) {
				GameScreen.log("setNpcCartoon wrong:"
						+ id);
			} else {
				npc.cartoonAction = (byte) cartoonAction;
				npc.cartoonLoop = false;
				npc.followAction = (byte) followAction;
				npc.setAction(npc.cartoonAction);
				npc.frameTimer = 10;
			}
		} else if (s.equals("setEnemyCartoon")) {
			int followAction = scriptengine.readInt();
			int cartoonAction = scriptengine.readInt();
			int id = scriptengine.readInt();
			RouteNpc enemy;
			enemy = findActorById(id);
			if (enemy == null) {
				GameScreen.log("setEnemyCartoon wrong:"
						+ id);
			} else {
				enemy.cartoonAction = (byte) cartoonAction;
				enemy.cartoonLoop = false;
				enemy.followAction = (byte) followAction;
				enemy.setAction(enemy.cartoonAction);
				enemy.frameTimer = 10;
			}
		} else if (s.equals("setEnemyDir")) {
			int dir = scriptengine.readInt();
			int id = scriptengine.readInt();
			Hero enemy;
			enemy = findActorById(id);
			if (enemy == null) {
				GameScreen.log("setNpcDir wrong:"
						+ id);
			} else {
				enemy.dir = (byte) dir;
				enemy.resetAction(true);
			}
		} else if (s.equals("setNpcFlash")) {
			int id = scriptengine.readInt();
			RouteNpc npc;
			npc = (RouteNpc) findUnitInList(id, npcs);
			if (npc == null) {
				GameScreen.log("setNpcAction wrong:"
						+ id);
			} else {
				// These reads happen only when the npc is found. For an unknown id the remaining
				// flash arguments are left unread.
				npc.flashOn = scriptengine.readBoolean();
				npc.flashTimes = (byte) scriptengine.readInt();
				npc.flashCount = 0;
				npc.flashFlag = scriptengine.readBoolean();
				npc.flashImage = null;
			}
		} else if (s.equals("linkPlayer_npc")) {
			int dir = scriptengine.readInt();
			RouteNpc npc;
			npc = (RouteNpc) findUnitInList(scriptengine.readInt(), npcs);
			if (npc != null) {
				npc.linked = true;
				player.dir = (byte) dir;
				player.resetAction(true);
			}
		} else if (s.equals("setNpcRoute")) {
			int id = scriptengine.readInt();
			RouteNpc npc;
			npc = (RouteNpc) findUnitInList(id, npcs);
			if (npc == null) {
				GameScreen.log("setNpcRoute wrong:"
						+ id);
			} else {
				npc.onEvent(scriptengine, "setRoute");
			}
		} else if (s.equals("addNpcSaunter")) { // 人物行走路线
			int length = scriptengine.readInt(); // 路径长度
			// The step count comes first and is followed by exactly that many step values, then
			// speed, name and id.
			byte[] steps = new byte[length];
			for (int index = 0; index < length; index++) {
				steps[index] = (byte) scriptengine.readInt();
			}
			int speed = scriptengine.readInt();
			String name = scriptengine.readString(); // 名称
			int id = scriptengine.readInt();
			RouteNpc npc;
			npc = (RouteNpc) findUnitInList(id, npcs);
			if (npc == null) {
				GameScreen.log("setNpcSaunter wrong:"
						+ id);
			} else {
				npc.addSaunter(name, speed, steps);
			}
		} else if (s.equals("setEnemyAction")) {
			int id = scriptengine.readInt();
			Hero enemy = (Hero) findUnitInList(id, enemies);
			if (enemy == null) {
				GameScreen.log("setEnemyAction wrong:"
						+ id);
			} else {
				enemy.onEvent(scriptengine, "setAction");
				enemy.frameTimer = 0;
			}
		} else if (s.equals("setEnemyRoute")) {
			int id;
			id = scriptengine.readInt();
			Hero enemy;
			enemy = findActorById(id);
			if (enemy == null) {
				GameScreen.log("setEnemyRoute wrong:"
						+ id);
			} else {
				enemy.onEvent(scriptengine, "setRoute");
			}
		} else if (s.equals("setEnemySpeed")) {
			int id;
			id = scriptengine.readInt();
			Hero enemy;
			enemy = findActorById(id);
			if (enemy == null) {
				GameScreen.log("setNpcSpeed id wrong:"
						+ id);
			} else {
				enemy.onEvent(scriptengine, "setSpeed");
			}
		} else if (s.equals("addEnemyEffect")) {
			int effect = scriptengine.readInt();
			Hero enemy;
			enemy = findActorById(scriptengine.readInt());
			if (enemy != null) {
				showDamageEffect(12, enemy, effect);
			}
		} else if (s.equals("setEnemyFlash")) {
			Hero enemy;
			enemy = findActorById(scriptengine.readInt());
			if (enemy != null) {
				enemy.flashOn = scriptengine.readBoolean();
				enemy.flashTimes = (byte) scriptengine.readInt();
				enemy.flashCount = 0;
				enemy.flashFlag = scriptengine.readBoolean();
			}
		} else if (s.equals("setControl")) { // 操控
			boolean flag = scriptengine.readBoolean();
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
			mapName = scriptengine.readString(); // 名称
			// loadMode 0 starts a map load, while clearMemory uses 2. All widgets are removed and
			// only this scene is added back, and an open menu is closed first.
			loadProgress = 0;
			loadMode = 0;
			loadState = 1;
			MapState.loading = true;
			if (GameScreen.hasWidget(GameScreen.menu))
				GameScreen.menu.close();
			GameScreen.clearWidgets();
			GameScreen.addWidget(this);
			// The loading script is paused and kept in waitingScript until loading finishes.
			waitingScript = scriptengine;
			if (scriptengine != null) {
				waitingScript.setRunning(false);
			}
		} else if (s.equals("setPlayerTo")) { // 设置玩家位置到某个砖块
			boolean keepView = scriptengine.readBoolean();
			int row = scriptengine.readInt(); // 纵坐标
			int col = scriptengine.readInt(); // 横坐标
			Unit hero = player;
			hero.posX = (short) (col * 16 + 8);
			hero.posY = (short) ((row + 1) * 16);
			// keepView true leaves the camera where it is. Otherwise the view follows the moved
			// player.
			if (!keepView) {
				scrollView();
			}
		} else if (s.equals("setPlayerSite")) {
			int y = scriptengine.readInt();
			int x = scriptengine.readInt();
			Unit hero = player;
			hero.posX = (short) x;
			hero.posY = (short) y;
			scrollView();
		} else if (s.equals("setNpcSite")) {
			int row = scriptengine.readInt();
			int col = scriptengine.readInt();
			Unit npc;
			npc = (RouteNpc) findUnitInList(scriptengine.readInt(), npcs);
			if (npc != null) {
				row++;
				npc.posX = (short) (col * 16 + 8);
				npc.posY = (short) (row * 16);
			}
		} else if (s.equals("setEnemySite")) { // 设置敌人位置
			int row = scriptengine.readInt(); // 纵坐标
			int col = scriptengine.readInt(); // 横坐标
			int id = scriptengine.readInt(); // 对象ID
			Hero enemy;
			enemy = null;
			for (int index = enemies.size() - 1; index >= 0; index--) {
				enemy = (Hero) enemies.elementAt(index);
				if (enemy.enemyId == id) {
					break;
				}
			}
			if (enemy == null) {
				GameScreen.log("setEnemyCartoon wrong:" + id);
				return;
			}
			row++;
			enemy.posX = (short) (col * 16 + 8);
			enemy.posY = (short) (row * 16);
		} else if (s.equals("setNpcAlive")) {
			boolean alive = scriptengine.readBoolean();
			RouteNpc npc = (RouteNpc) findUnitInList(scriptengine.readInt(), npcs);
			if (npc != null) {
				npc.alive = alive;
			}
		} else if (s.equals("getPlayerMapX")) {
			// This is posX divided by 16, the column index. The Y variant divides a bottom-edge
			// posY, so a unit placed on row 2 (posY 48) reports 3.
			scriptengine.pushResult(player.posX / 16);
		} else if (s.equals("getPlayerMapY")) {
			scriptengine.pushResult(player.posY / 16);
		} else if (s.equals("getPlayerX")) {
			scriptengine.pushResult(player.posX);
		} else if (s.equals("getPlayerY")) {
			scriptengine.pushResult(player.posY);
		} else if (s.equals("setPlayerAction")) { // 设置玩家动作
			int action = scriptengine.readInt(); // 动作ID
			player.setAction(action);
			player.frameTimer = 0;
		} else if (s.equals("setPlayerAlive")) { // 设置玩家存活
			player.alive = scriptengine.readBoolean();
		} else if (s.equals("setPlayerRoute")) {
			// Control is saved and then taken away while the player follows a scripted route.
			lastControllable = controllable;
			controllable = false;
			player.onEvent(scriptengine, "setRoute");
		} else if (s.equals("setNpcLook")) {
			int look = scriptengine.readInt();
			setSpriteForHero(scriptengine.readInt(), look);
		} else if (s.equals("closeNpcLook")) {
			int id = scriptengine.readInt();
			RouteNpc npc;
			npc = (RouteNpc) findUnitInList(id, npcs);
			if (npc == null) {
				GameScreen.log("closeNpcLook id wrong:"
						+ id);
			} else {
				npc.lookSprite = null;
				if (npc.lookSprite != null)
					npc.lookSprite.setFrame(npc.lookSprite.getFrame() - 1);
			}
		} else if (s.equals("setEnemyLook")) {
			int look = scriptengine.readInt();
			setActorSprite(scriptengine.readInt(), look);
		} else if (s.equals("closeEnemyLook")) {
			int id = scriptengine.readInt();
			Hero enemy;
			enemy = null;
			for (int index = enemies.size() - 1; index >= 0; index--) {
				enemy = (Hero) enemies
						.elementAt(index);
				if (enemy.enemyId == id) {
					break;
				}
			}
			if (enemy == null) {
				return;
			}
			enemy.lookSprite = null;
			if (enemy.lookSprite != null)
				enemy.lookSprite.setFrame(enemy.lookSprite.getFrame() - 1);
		} else if (s.equals("isHaveEnemy")) {
			int id = scriptengine.readInt();

			boolean found = false;
			for (int index = enemies.size() - 1; index >= 0; index--) {
				Hero enemy = (Hero) enemies
						.elementAt(index);
				if (enemy.enemyId == id) {
					found = true;
					break;
				}
			}

			scriptengine.pushResult(found);
		} else if (s.equals("setPlayerLook")) {
			setSpriteForHero(0, scriptengine.readInt());
		} else if (s.equals("closePlayerLook")) {
			if (player != null) {
				RouteNpc hero = player;
				hero.lookSprite = null;
				if (hero.lookSprite != null)
					hero.lookSprite.setFrame(hero.lookSprite.getFrame() - 1);
			}
		} else if (s.equals("addScriptTile")) {
			int row = scriptengine.readInt();
			int col = scriptengine.readInt();
			addObject(scriptengine.readString(), col, row, "main");
		} else if (s.equals("addMoreScript")) {
			int bottom = scriptengine.readInt();
			int right = scriptengine.readInt();
			int top = scriptengine.readInt();
			int left = scriptengine.readInt();
			String scriptName = scriptengine.readString();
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
			removeObjectEntry(scriptengine.readString());

		} else if (s.equals("addTouchScript")) {
			int bottom = scriptengine.readInt();
			int right = scriptengine.readInt();
			int top = scriptengine.readInt();
			int left = scriptengine.readInt();
			String scriptName = scriptengine.readString();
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
			removeEntry(scriptengine.readString());

		} else if (s.equals("setTouchName")) {
			touchName = scriptengine.readString();

		} else if (s.equals("hideEnemy")) {
			// Both toggles only flip the flag and mark the lists for rebuilding. The enemies stay
			// in their vector.
			showEnemies = false;
			listsDirty = true;

		} else if (s.equals("showEnemy")) {
			showEnemies = true;
			listsDirty = true;

		} else if (s.equals("setLoadEnemy")) {
			loadEnemies = scriptengine.readBoolean();
		} else if (s.equals("moveNpcTo")) {
			int id = scriptengine.readInt();
			RouteNpc npc;
			npc = (RouteNpc) findUnitInList(id, npcs);
			if (npc == null) {
				GameScreen.log("moveNpcTo id wrong:"
						+ id);
			} else {
				npc.onEvent(scriptengine, "moveTo");
			}
		} else if (s.equals("movePlayerTo")) {
			player.onEvent(scriptengine, "moveTo");
		} else if (s.equals("setNpcSpeed")) {
			int id = scriptengine.readInt();
			RouteNpc npc;
			npc = (RouteNpc) findUnitInList(id, npcs);
			if (npc == null) {
				GameScreen.log("setNpcSpeed id wrong:"
						+ id);
			} else {
				npc.onEvent(scriptengine, "setSpeed");
			}
		} else if (s.equals("setPlayerSpeed")) {
			int speedY = scriptengine.readInt();
			int speedX = scriptengine.readInt();
			RouteNpc hero;
			hero = player;
			hero.speedX = (byte) speedX;
			hero.speedY = (byte) speedY;
		} else if (s.equals("clearMemory")) {
			GameUtil.freeMemory(scriptengine);
			// loadMode 2 marks a reload after clearing. The tile map is released before its
			// reference is dropped, and the actor array and camera target are cleared so nothing
			// points into the old map.
			loadProgress = 0;
			loadMode = 2;
			loadState = 1;
			phase = 0;

			if (tileMap != null) {
				tileMap.release();
				tileMap = null;
			}
			activeActors = null;
			resetGame();
			cameraTarget = null;
		} else if (s.equals("saveRMS")) {
			// The save goes to the current saveSlot. isHaveRMS and loadRMS take the record number
			// from the script.
			saveRecord(saveSlot);
		} else if (s.equals("loadRMS")) {
			int record = scriptengine.readInt();
			// Memory is freed before the record is loaded.
			GameUtil.freeMemory(scriptengine);
			loadRecord(record);
		} else if (s.equals("isHaveRMS")) {
			int record = scriptengine.readInt();
			scriptengine.pushResult(new RecordStream().exists("dxc_record" + record,
					1));
		} else if (s.equals("removeNpc")) {
			Unit npc = findUnitInList(scriptengine.readInt(), npcs);

			if (npc != null) {
				npcs.removeElement(npc);
				listsDirty = true;
			}
		} else if (s.equals("showMapName")) {
			mapTitle = scriptengine.readString();
			mapTitleTimer = 0;
			mapTitleOffset = 0;
			mapTitleStep = 0;
			showMapTitle = true;
		} else if (s.equals("getNowEnemyHp")) { // 获取当前敌人血量
			short enemyId = (short) scriptengine.readInt(); // 敌人ID
			Hero enemy = (Hero) findUnitInList(
					enemyId, enemies);

			if (enemy == null) {
				GameScreen.log("enemyVector id null:"
						+ (int) enemyId);
			} else {
				// The HP is pushed as an integer percentage: 37 of 120 gives 30.
				scriptengine.pushResult(enemy.hp * 100 / enemy.getTotalHp());
			}
		} else if (s.equals("getNowEnemyNum")) {
			scriptengine.pushResult(enemies.size());
		} else if (s.equals("judgeEnemyHp")) {
			String scriptName = scriptengine.readString();
			enemyHpPercent = (short) scriptengine.readInt();

			bossTarget = (Hero) findUnitInList(
					(short) scriptengine.readInt(), enemies);
			if (bossTarget != null) {
				// The threshold is stored in HP units: 30 percent of 500 total HP gives 150. The
				// judge script is loaded only when the enemy exists.
				bossTarget.hpThreshold = (short) (bossTarget
						.getTotalHp() * enemyHpPercent / 100);
				judgeScript = SpriteCache.loadScript(scriptName, this);
			}
		} else if (s.equals("judgeEnemyNum")) {
			String scriptName = scriptengine.readString();
			judgeEnemyCount = (short) scriptengine.readInt(); // 数量
			judgeScript = SpriteCache.loadScript(scriptName, this);
		} else if (s.equals("judgePlayerHp")) {

			String scriptName = scriptengine.readString();
			playerHpPercent = (short) scriptengine.readInt();
			judgeScript = SpriteCache.loadScript(scriptName, this);
		} else if (s.equals("judgeProp")) { // 判断物品
			String scriptName = scriptengine.readString();
			propId = scriptengine.readInt();
			propScript = SpriteCache.loadScript(scriptName, this);
			judgingProp = true;
		} else if (s.equals("addExp")) {
			player.addExp(scriptengine.readInt());
		} else if (s.equals("addExpStr")) {
			String exp = scriptengine.readString();
			player.addExp(Integer.parseInt(exp));
		} else if (s.equals("upgrade")) {
			int levels = scriptengine.readInt();
			// levelUp is called once per level, and leveledUp is set even when levels is 0.
			for (int index = 0; index < levels; index++) {
				player.levelUp();
			}
			player.leveledUp = true;
		} else if (s.equals("revertHp")) {
			int percent = scriptengine.readInt();
			// The heal is a percentage of total HP, truncated: 50 percent of 300 gives 150.
			// revertMp does the same with maxMp.
			player.healHp(percent * player.getTotalHp() / 100);
		} else if (s.equals("revertMp")) {
			int percent = scriptengine.readInt();
			player.healMp(percent * player.maxMp / 100);
		} else if (s.equals("relivePlayer")) {
			player.relive();
		} else if (s.equals("getCurPlayerHp")) {
			scriptengine.pushResult(player.hp);
		} else if (s.equals("hpIsFull")) {
			scriptengine.pushResult(player.hp == player.getTotalHp());
		} else if (s.equals("mpIsFull")) {
			scriptengine.pushResult(player.mp == player.maxMp);
		} else if (s.equals("minusEnemyHp")) {
			int percent = scriptengine.readInt();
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
							&& !overlaps(enemy)) {
						// The damage is a negative heal: 25 percent of 200 total HP gives -50.
						enemy.healHp(-enemy.getTotalHp() * percent / 100);
					}
				}

			}
		} else if (s.equals("setInvincibility")) {
			player.invincibleTime = (short) scriptengine.readInt(); // 无敌时间
		} else if (s.equals("addAttribute")) {
			// One amount is added to four stats: defense, attack, max-HP level and base defense.
			int amount = scriptengine.readInt();
			player.addDefense(amount);
			player.addAttack(amount);
			player.addMaxHpLevel(amount);
			player.addBaseDefense(amount);
		} else if (s.equals("addForce")) {
			int amount = scriptengine.readInt();
			player.addAttack(amount);
		} else if (s.equals("addPhysical")) {
			int amount = scriptengine.readInt();
			player.addMaxHpLevel(amount);
		} else if (s.equals("tremorScreen")) { // 震动屏幕
			// Reads run time, then range, then mode, so the script lists mode first.
			int time = scriptengine.readInt();
			int range = scriptengine.readInt();
			int mode = scriptengine.readInt();
			System.out.println("////////////////////");
			tremorMode = (byte) mode;
			tremorRange = (byte) range;
			tremorTime = time;
		} else if (s.equals("addEnemyHp")) {
			int percent = scriptengine.readInt();

			int id = scriptengine.readInt();

			Hero enemy;
			enemy = (Hero) findUnitInList(id, enemies);

			if (enemy == null) {
				GameScreen.log("enemyVector id null:"
						+ id);
			} else {
				enemy.healHp(percent * enemy.getTotalHp() / 100);
			}
		} else if (s.equals("isEnemyRun")) {
			enemyRun = scriptengine.readBoolean();
		} else if (s.equals("setNpcDir")) {
			int dir = scriptengine.readInt();
			int id = scriptengine.readInt();

			RouteNpc npc;
			npc = (RouteNpc) findUnitInList(id, npcs);

			if (npc == null) {
				GameScreen.log("setNpcDir wrong:"
						+ id);
			} else {
				npc.dir = (byte) dir;
				npc.resetAction(true);
			}
		} else if (s.equals("setPlayerDir")) {
			player.dir = (byte) scriptengine.readInt();
			player.resetAction(true);
		} else if (s.equals("setPlayerInv")) { // 玩家无敌
			player.invincible = scriptengine.readBoolean();
		} else if (s.equals("setEnemyInv")) {
			int id = scriptengine.readInt();
			Hero enemy = (Hero) findUnitInList(id, enemies);
			if (enemy == null) {
				GameScreen.log("enemyVector id null:"
						+ id);
			} else {
				System.out.println("enemy.mostHp    " + enemy.getTotalHp());
				// This read only happens when the enemy exists. With an unknown id the flag
				// argument is left unread.
				enemy.invincible = scriptengine.readBoolean();
			}
		} else if (s.equals("setBossDead")) {
			int id = scriptengine.readInt();
			if (findUnitInList(id, enemies) == null) {
				GameScreen.log("enemyVector id null:"
						+ id);
			}
		} else if (s.equals("revivalTime")) {
			// This sets the shared revival time for all Hero instances, not just one enemy.
			Hero.revivalTime = (short) scriptengine.readInt();
		}
	}
}
