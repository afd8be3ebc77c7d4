package game.battle;

import com.basic.GameScreen;
import com.basic.GameUtil;
import com.basic.Sprite;
import com.basic.Widget;
import app.item.DungeonStage;
import app.item.Hero;
import app.item.RouteNpc;
import app.item.SkillEffect;
import app.item.SpriteActor;
import java.util.Vector;
import app.net.ScriptEngine;
import app.net.ScriptListener;
import world.Camera;
import game2.Handler;

/**
 * Battle widget ticked once per frame. Almost all state is static, so every instance shares one
 * camera, one enemy list and one set of triggers.
 */
public final class BattleScene extends Widget implements ScriptListener, Handler {
    /**
     * 1 centres on focusTileX/Y, 2 follows cameraTarget. Any other value steers the view to the
     * left and top bounds.
     */
    private static byte cameraMode;
    private static short focusTileX;
    private static short focusTileY;
    private static SpriteActor cameraTarget;
    private static ScriptEngine cameraScript;
    private static SpriteActor[] activeActors;
    private static byte battleMode;
    private static ScriptEngine sceneScript;
    private static ScriptEngine talkScript;
    private static ScriptEngine storyScript;
    private static boolean dirty;
    private static byte shakeAmplitude;
    /**
     * 0 means fire on the boss's defeat, otherwise a percentage of its max hp.
     */
    private static short bossHpTrigger;
    private static Hero bossTarget;
    private static String sceneName;
    private static short sceneId;
    private static byte sceneType;
    // camera bounds
    private static short boundLeft;
    private static short boundTop;
    private static short boundRight;
    private static short boundBottom;
    private static boolean waitingInput;
    private static short waitTimer;
    /**
     * Shared by boss subtypes 1, 2 and 6 as a counter of attacks, dash ticks or wait intervals.
     */
    private static int attackCount;
    /**
     * Once-per-cast latch for boss subtype 1's skill frame.
     */
    private static byte skillTriggered;
    private static byte[] bossSkillIds;
    private static short phaseTimer;
    /**
     * Shared by boss subtypes 2 and 6 to mark the hidden half of their vanish cycle.
     */
    private static boolean vanished;
    private static byte bossTick;
    /**
     * Shared by boss subtypes 6 and 7. Subtype 7 writes row 0.
     */
    private static short[][] warpPoints;
    private static boolean loading;
    private static byte[] eventQueue;
    private static int eventDelay;
    private static byte eventIndex;
    private static ScriptEngine triggerScript;
    public static Camera camera;
    public static Hero player;
    public static boolean inputEnabled;
    public static Vector actors;
    public static SkillEffect playerSkill;
    public static Object[][] scriptData;
    public static RouteNpc routeNpc;
    public static short[][] routes;
    public static boolean bossDefeated;
    public static SkillEffect activeSkill;
    public static boolean showGrid;
    /**
     * Largest camera step per tick, in pixels.
     */
    private static byte cameraSpeed = 10;
    public static Vector objects = new Vector();
    private static Vector items = new Vector();
    private static Vector enemies = new Vector();
    private static Vector bullets = new Vector();
    private static Vector effects = new Vector();
    private static Vector drops = new Vector();
    private static boolean firstFrame = true;
    private static short[] sceneState = {0, 0, 0};
    private static Vector pendingEvents = new Vector();
    private static short[] pathNodes = null;
    private static boolean pathLocked = false;
    private static String statusText = "";
    private static boolean battleStarted;
    public static Vector npcs;
    private static Vector animations;
    // screen shake
    private static int shakeFrame;
    private static byte shakeMode;
    /**
     * Frames of shake left. 0 means the current shake does not time out.
     */
    private static int shakeTime;
    public static boolean gameRunning;
    /**
     * Fires triggerScript when the enemy count drops to this value. -1 means off.
     */
    private static short enemyCountTrigger;
    private static short playerHpTrigger;
    private static Vector[] effectLayers;
    /**
     * Four rows of two: the x and y of the points above, below, left and right of the player.
     */
    private static short[][] followSlots;
    private static boolean bossAiEnabled;
    private static byte bossSkillThreshold;
    public static byte[] mapData;
    public static byte[] layerData;
    public static short[][] tileIds;
    public static boolean mapLoaded;
    public static String[] labels;
    private boolean visible;
    private Sprite cursor;
    private int frameCounter;
    public DungeonStage copyView;
    private boolean inMenu;
    public boolean finished;
    private Vector removedEnemies = new Vector();
    private int selectedIndex = 0;

    @Override
    public final void release() {
        if (inMenu) {
            GameScreen.pointerVisible = false;
        } else {
            if (!GameScreen.hasScreen(GameScreen.noteScreen)) {
                // The pointer shows only when the player's battleState is not 1, input is enabled,
                // battleMode is 1 and no copy view is running. While a note screen is up, or while
                // a copy view runs, the pointer keeps whatever value it had.
                if (player.battleState != 1 && inputEnabled && battleMode == 1) {
                    if (copyView == null || !copyView.running) {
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
                int clampedX = Math.max(targetX, boundLeft);
                int clampedY = Math.max(targetY, boundTop);
                int destX = Math.min(clampedX, boundRight - GameScreen.screenWidth);
                int destY = Math.min(clampedY, boundBottom - GameScreen.screenHeight);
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
                    // Actors in state 7 or disabled never update. Actors in state 5 update only
                    // while gameRunning.
                    if (activeActors[i] != null && activeActors[i].state != 7 && activeActors[i].enabled
                            && (activeActors[i].state != 5 || BattleScene.gameRunning)) {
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
                } else if (bossTarget.hp <= bossTarget.getMaxHp() * bossHpTrigger / 100) {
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
            if (playerHpTrigger != -1 && player != null && player.hp <= player.getMaxHp() * playerHpTrigger / 100) {
                if (triggerScript != null) {
                    triggerScript.callFunctionByName("main");
                    triggerScript = null;
                }
                playerHpTrigger = -1;
            }
            // Enemy AI, contact damage, scripted bullets and bullet movement all run only while
            // the battle has started, the game is running and battleMode is not 0.
            if (battleStarted && BattleScene.gameRunning && battleMode != 0) {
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
                                releaseKind(enemy.kind);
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
                                                if (enemy.action == 0) {
                                                    enemy.playAnim(0);
                                                } else {
                                                    // Charge mode: slides horizontally toward the player
                                                    // with a shake each tick until within 70. Entry at
                                                    // more than 85 and exit below 70 leave a gap, so the
                                                    // boss does not flip between charging and standing.
                                                    if (enemy.action == 20) {
                                                        enemy.playAnim(1);
                                                        int direction = enemy.anchorX - player.anchorX > 0 ? -1 : 1;
                                                        startShake(2, 1, 1);
                                                        moveEntity((RouteNpc) enemy, direction, 0);
                                                        if (Math.abs(enemy.anchorX - player.anchorX) < 70) {
                                                            enemy.action = 0;
                                                        }
                                                        break;
                                                    }
                                                    // Keeps replaying every tick while action stays 5.
                                                    // Setting bossDefeated here is what lets a hp-0 boss
                                                    // trigger fire.
                                                    if (enemy.action == 5) {
                                                        enemy.playAnim(0);
                                                        releaseKind(enemy.kind);
                                                        finishBattle();
                                                        bossDefeated = true;
                                                        break;
                                                    }
                                                    // The skill is queued on a level-dependent frame:
                                                    // frame 10 for level 9, frame 14 for level 10, frame
                                                    // 0 otherwise. skillTriggered latches it so a frame
                                                    // that lasts several ticks queues the skill only
                                                    // once per cast.
                                                    if (enemy.action == 3) {
                                                        if (activeSkill.level == 9) {
                                                            enemy.playAnim(3);
                                                            if (enemy.sprite.getFrameIndex() == 10 && skillTriggered == 0) {
                                                                skillTriggered = 1;
                                                                queueSkill(activeSkill);
                                                            }
                                                        } else {
                                                            enemy.playAnim(4);
                                                            if ((activeSkill.level != 10 && enemy.sprite.getFrameIndex() == 0
                                                                    || activeSkill.level == 10 && enemy.sprite.getFrameIndex() == 14)
                                                                    && skillTriggered == 0) {
                                                                skillTriggered = 1;
                                                                queueSkill(activeSkill);
                                                            }
                                                        }
                                                        if (enemy.sprite.isLastFrame()) {
                                                            enemy.action = 30;
                                                        }
                                                        break;
                                                    }
                                                    // Holds the idle pose until the skill finishes, then
                                                    // drops it so a new one can be chosen.
                                                    if (enemy.action == 30) {
                                                        enemy.playAnim(0);
                                                        if (!activeSkill.active) {
                                                            activeSkill = null;
                                                            enemy.action = 0;
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.action == 2) {
                                                        enemy.playAnim(2);
                                                        if (enemy.sprite.getFrameIndex() == 9) {
                                                            startShake(1, 4, 2);
                                                        }
                                                        if (enemy.sprite.isLastFrame()) {
                                                            enemy.action = 0;
                                                        }
                                                        break;
                                                    }
                                                }
                                                // Defeat disables input and clears effectLayers.
                                                // bossDefeated is cleared so the hp-0 trigger waits
                                                // for the action 5 pass above.
                                                if (enemy.hp <= 0) {
                                                    enemy.action = 5;
                                                    effectLayers = null;
                                                    bossDefeated = false;
                                                    inputEnabled = false;
                                                    clearTaskInfo();
                                                    player.resetAction(true);
                                                    break;
                                                }
                                                // Once bossTick passes 5 it is cleared and the
                                                // attack timer is primed, so the next check can
                                                // attack at once.
                                                if (bossTick > 5) {
                                                    bossTick = 0;
                                                    enemy.attackTimer = enemy.attackDelay;
                                                }
                                                if (Math.abs(enemy.anchorX - player.anchorX) > 85) {
                                                    enemy.setState(20);
                                                    break;
                                                }
                                                if (enemy.attackTimer < enemy.attackDelay) {
                                                    enemy.attackTimer++;
                                                    break;
                                                }
                                                boolean useSkill = false;
                                                // A skill comes either after bossSkillThreshold
                                                // attacks or on a 20 in 100 chance whenever the
                                                // timer is ready.
                                                if (attackCount >= bossSkillThreshold || GameUtil.randomBelow(100) < 20) {
                                                    useSkill = true;
                                                    activeSkill = new SkillEffect(this, enemy);
                                                    bossSkillIds = new byte[] {9, 10, 11, 12};
                                                    // randomBelow(100) / 25 maps 0..99 onto indices 0..3
                                                    // with equal weight. The array has four entries, so
                                                    // the random value must stay below 100.
                                                    activeSkill.start(bossSkillIds[GameUtil.randomBelow(100) / 25]);
                                                }
                                                if (useSkill) {
                                                    attackCount = 0;
                                                    enemy.attackTimer = 0;
                                                    enemy.animStep = 0;
                                                    // Clearing skillTriggered re-arms the once-per-cast
                                                    // latch used in action 3.
                                                    skillTriggered = 0;
                                                    enemy.setState(3);
                                                    break;
                                                }
                                                boolean inReach = false;
                                                if (Math.abs(player.anchorX - enemy.anchorX) < enemy.attackRangeX
                                                        && Math.abs(player.anchorY - enemy.anchorY) < enemy.attackRangeY) {
                                                    inReach = true;
                                                }
                                                if (inReach) {
                                                    enemy.setState(2);
                                                    enemy.attackTimer = 0;
                                                    enemy.moveTimer = 0;
                                                    attackCount++;
                                                    break;
                                                }
                                                // Waiting out of reach also builds toward the skill:
                                                // attackCount rises once every 11 ticks. With a
                                                // threshold of 3, three attacks or about 33 ticks of
                                                // waiting force a skill.
                                                if (enemy.moveTimer > 10) {
                                                    attackCount++;
                                                    enemy.moveTimer = 0;
                                                    break;
                                                }
                                                enemy.moveTimer++;
                                                break;
                                            }
                                            case 2: {
                                                short playerX = player.anchorX;
                                                short playerY = player.anchorY;
                                                // Action 4 leaves the timer full, so this boss may
                                                // attack the moment it leaves that state.
                                                if (enemy.action == 4) {
                                                    enemy.attackTimer = enemy.attackDelay;
                                                    break;
                                                }
                                                // Dash: moves by speedX and speedY each tick and
                                                // ends after 16 ticks. attackCount is the same
                                                // counter the other boss subtypes use, so it is
                                                // zeroed when the dash ends.
                                                if (enemy.action == 20) {
                                                    attackCount++;
                                                    enemy.moveBy(enemy.speedX, enemy.speedY);
                                                    if (attackCount > 15) {
                                                        enemy.resetAction(true);
                                                        attackCount = 0;
                                                    }
                                                    break;
                                                }
                                                if (enemy.action == 5) {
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
                                                if (enemy.action == 2) {
                                                    enemy.attackTimer++;
                                                    break;
                                                }
                                                // bossDefeated is cleared here, and in this method
                                                // only subtype 1 sets it true again.
                                                if (enemy.hp <= 0) {
                                                    bossDefeated = false;
                                                    enemy.action = 5;
                                                    effectLayers = null;
                                                    break;
                                                }
                                                // At half hp or below, and once bossTick passes 10,
                                                // the boss starts a vanish cycle. The enabled check
                                                // stops it re-entering while already hidden, and the
                                                // cycle repeats for as long as hp stays at half or
                                                // below.
                                                if (enemy.hp <= enemy.getMaxHp() / 2 && bossTick > 10 && enemy.enabled) {
                                                    bossTick = 0;
                                                    enemy.actionPhase = 1;
                                                }
                                                if (enemy.actionPhase == 1) {
                                                    // Reappearing: enabled again, it plays animation 21,
                                                    // and at its end returns to phase 0 with the attack
                                                    // timer full.
                                                    if (vanished) {
                                                        enemy.enabled = true;
                                                        enemy.playAnim(21);
                                                        if (enemy.sprite.isLastFrame()) {
                                                            vanished = false;
                                                            enemy.resetAction(true);
                                                            enemy.actionPhase = 0;
                                                            enemy.attackTimer = enemy.attackDelay;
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
                                                            enemy.actionPhase = 2;
                                                            enemy.enabled = false;
                                                            if (enemy.floatTexts != null) {
                                                                enemy.floatTexts.removeAllElements();
                                                            }
                                                        }
                                                    }
                                                } else if (enemy.actionPhase == 2 && --phaseTimer < 0) {
                                                    enemy.setAnchor(playerX, playerY);
                                                    enemy.actionPhase = 1;
                                                }
                                                if (enemy.actionPhase == 0) {
                                                    // Unlike subtype 3, sight here is lost while
                                                    // player.blocked is set.
                                                    if (!player.blocked && !enemy.isOutOfRange(player.anchorX, player.anchorY,
                                                            enemy.sightRangeX, enemy.sightRangeY)) {
                                                        enemy.attackTimer++;
                                                        if (!enemy.isOutOfRange(player.anchorX, player.anchorY,
                                                                enemy.chaseRangeX, enemy.chaseRangeY)) {
                                                            boolean attack = false;
                                                            if (!enemy.isOutOfRange(player.anchorX, player.anchorY,
                                                                    enemy.attackRangeX, enemy.attackRangeY)) {
                                                                // Picks the dominant axis from body centres (anchorY
                                                                // - height/2). Facing 3 when the player is at equal
                                                                // or greater x, 2 when less; 1 at equal or greater
                                                                // y, 0 when less. The else-if is the exact
                                                                // complement, so one branch always runs.
                                                                if (Math.abs(player.anchorX - enemy.anchorX) > Math.abs(player.anchorY
                                                                        - player.height / 2 - (enemy.anchorY - enemy.height / 2))) {
                                                                    if (enemy.anchorX - player.anchorX <= 0) {
                                                                        enemy.facing = 3;
                                                                    } else if (enemy.anchorX - player.anchorX > 0) {
                                                                        enemy.facing = 2;
                                                                    }
                                                                    if (enemy.attackTimer >= enemy.attackDelay) {
                                                                        attack = true;
                                                                    }
                                                                } else if (Math.abs(player.anchorX - enemy.anchorX) <= Math.abs(player.anchorY
                                                                        - player.height / 2 - (enemy.anchorY - enemy.height / 2))) {
                                                                    if (enemy.anchorY - player.anchorY <= 0) {
                                                                        enemy.facing = 1;
                                                                    } else if (enemy.anchorY - player.anchorY > 0) {
                                                                        enemy.facing = 0;
                                                                    }
                                                                    if (enemy.attackTimer >= enemy.attackDelay) {
                                                                        attack = true;
                                                                    }
                                                                }
                                                            }
                                                            // attackTimer counts only while the player is in
                                                            // sight. moveTimer is reset only by an attack, so
                                                            // once it passes moveDelay the enemy steps every
                                                            // tick until it next attacks.
                                                            if (attack) {
                                                                enemy.setState(2);
                                                                enemy.skillDamages = new short[7];
                                                                enemy.attackTimer = 0;
                                                                enemy.moveTimer = 0;
                                                            } else if (enemy.moveTimer > enemy.moveDelay) {
                                                                moveToward(enemy, playerX, playerY);
                                                            }
                                                            enemy.moveTimer++;
                                                            break;
                                                        }
                                                        // Not yet ready: keep closing in rather than
                                                        // waiting.
                                                        if (enemy.attackTimer < enemy.attackDelay) {
                                                            moveToward(enemy, playerX, playerY);
                                                            break;
                                                        }
                                                        // Ready but out of chase range: a dash is started
                                                        // only when lined up with the player within one body
                                                        // width or height, at double baseSpeed. The byte
                                                        // cast wraps when baseSpeed is above 63.
                                                        if (Math.abs(player.anchorX - enemy.anchorX) <= enemy.width) {
                                                            if (enemy.anchorY - player.anchorY <= 0) {
                                                                enemy.facing = 1;
                                                            } else {
                                                                enemy.facing = 0;
                                                            }
                                                            enemy.speedY = (byte) (enemy.baseSpeed * 2);
                                                            enemy.setState(20);
                                                            enemy.attackTimer = 0;
                                                            break;
                                                        }
                                                        if (Math.abs(player.anchorY - enemy.anchorY) <= enemy.height) {
                                                            if (enemy.anchorX - player.anchorX <= 0) {
                                                                enemy.facing = 3;
                                                            } else {
                                                                enemy.facing = 2;
                                                            }
                                                            enemy.speedX = (byte) (enemy.baseSpeed * 2);
                                                            enemy.setState(20);
                                                            enemy.attackTimer = 0;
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
                                                if (enemy.action == 4) {
                                                    // Leaving action 4 with a random timer spreads out
                                                    // when several of these enemies next attack.
                                                    enemy.attackTimer = (byte) GameUtil.randomRange(0, enemy.attackDelay);
                                                    break;
                                                }
                                                if (enemy.action == 5) {
                                                    if (enemy.sprite.getFrameIndex() == 1) {
                                                        clearTaskInfo();
                                                    }
                                                    if (enemy.sprite.isLastFrame()) {
                                                        removeEnemy(enemy);
                                                    }
                                                    break;
                                                }
                                                if (enemy.action != 2) {
                                                    if (enemy.action == 3) {
                                                        if (enemy.actionPhase == 0) {
                                                            enemy.playAnim(20);
                                                            if (enemy.sprite.getFrameIndex() == 9) {
                                                                queueSkill(activeSkill);
                                                            }
                                                            if (enemy.sprite.isLastFrame()) {
                                                                enemy.actionPhase = 1;
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.actionPhase == 1) {
                                                            enemy.playAnim(21);
                                                            if (!activeSkill.active) {
                                                                activeSkill = null;
                                                                enemy.action = 0;
                                                                enemy.resetAction(true);
                                                                enemy.actionPhase = 0;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    // Sight here ignores player.blocked, unlike subtypes
                                                    // 2, 6, 7 and 8.
                                                    if (!enemy.isOutOfRange(player.anchorX, player.anchorY,
                                                            enemy.sightRangeX, enemy.sightRangeY)) {
                                                        enemy.attackTimer++;
                                                        boolean attack = false;
                                                        // Attacks need the player lined up. For a horizontal
                                                        // attack the centres must be within height/2 + 2
                                                        // vertically: with height 32, a gap under 18. The
                                                        // vertical case mirrors this with width. A ready
                                                        // timer alone does not attack.
                                                        if (Math.abs(player.anchorX - enemy.anchorX) < enemy.attackRangeX
                                                                && Math.abs(player.anchorY - player.height / 2
                                                                - (enemy.anchorY - enemy.height / 2)) < enemy.height / 2 + 2) {
                                                            if (enemy.anchorX - player.anchorX <= 0) {
                                                                enemy.facing = 3;
                                                            } else if (enemy.anchorX - player.anchorX > 0) {
                                                                enemy.facing = 2;
                                                            }
                                                            if (enemy.attackTimer >= enemy.attackDelay) {
                                                                attack = true;
                                                            }
                                                        } else if (Math.abs(player.anchorY - player.height / 2
                                                                - (enemy.anchorY - enemy.height / 2)) < enemy.attackRangeY
                                                                && Math.abs(player.anchorX - enemy.anchorX) < enemy.width / 2 + 2) {
                                                            if (enemy.anchorY - player.anchorY <= 0) {
                                                                enemy.facing = 1;
                                                            } else if (enemy.anchorY - player.anchorY > 0) {
                                                                enemy.facing = 0;
                                                            }
                                                            if (enemy.attackTimer >= enemy.attackDelay) {
                                                                attack = true;
                                                            }
                                                        }
                                                        // animStep is zeroed on every tick the player is in
                                                        // sight.
                                                        enemy.animStep = 0;
                                                        if (attack) {
                                                            enemy.setState(2);
                                                            enemy.skillDamages = new short[] {0, 0, 0, 0, 4, 4, 0};
                                                            enemy.attackTimer = 0;
                                                            enemy.moveTimer = 0;
                                                        } else if (enemy.moveTimer > enemy.moveDelay) {
                                                            moveToward(enemy, playerX, playerY);
                                                        }
                                                        enemy.moveTimer++;
                                                        break;
                                                    }
                                                    // Out of sight, each tick has a 10 in 100 chance to
                                                    // cast skill 13 from range instead of walking.
                                                    if (GameUtil.randomBelow(100) < 10) {
                                                        enemy.setState(3);
                                                        activeSkill = new SkillEffect(this, enemy);
                                                        activeSkill.start(13);
                                                        enemy.attackTimer = 10;
                                                        enemy.moveTimer = 0;
                                                        enemy.actionPhase = 0;
                                                        break;
                                                    }
                                                    moveToward(enemy, playerX, playerY);
                                                }
                                                break;
                                            }
                                            case 4: {
                                                short playerX = player.anchorX;
                                                short playerY = player.anchorY;
                                                if (enemy.action == 4) {
                                                    // Recovers at between half and all of attackDelay:
                                                    // with delay 40, the timer restarts at 20 to 40.
                                                    enemy.attackTimer = (byte) GameUtil.randomRange(enemy.attackDelay >> 1, enemy.attackDelay);
                                                    break;
                                                }
                                                if (enemy.action == 5) {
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
                                                if (enemy.action != 2) {
                                                    if (enemy.action == 3) {
                                                        if (enemy.actionPhase == 0) {
                                                            enemy.playAnim(16);
                                                            if (enemy.sprite.getFrameIndex() == 5) {
                                                                queueSkill(activeSkill);
                                                            }
                                                            if (enemy.sprite.isLastFrame()) {
                                                                enemy.resetAction(true);
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.actionPhase == 1) {
                                                            enemy.playAnim(17);
                                                            // Follows at a quarter of its speed once more than
                                                            // 10 pixels off an axis. The multiply happens before
                                                            // the divide and Java truncates toward zero, so a
                                                            // speed of 8 gives 2 pixels a tick and any speed
                                                            // below 4 gives no movement.
                                                            if (Math.abs(enemy.anchorX - playerX) >= 10) {
                                                                byte speed = enemy.speedX;
                                                                moveEntity((RouteNpc) enemy, (enemy.anchorX > playerX ? -1 : 1) * speed / 4, 0);
                                                            }
                                                            if (Math.abs(enemy.anchorY - playerY) >= 10) {
                                                                byte speed = enemy.speedY;
                                                                moveEntity((RouteNpc) enemy, 0, (enemy.anchorY > playerY ? -1 : 1) * speed / 4);
                                                            }
                                                            // With phaseTimer 20 the pursuit lasts 20 ticks
                                                            // before the closing animation.
                                                            if (--phaseTimer <= 0) {
                                                                enemy.actionPhase = 2;
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.actionPhase == 2) {
                                                            enemy.playAnim(18);
                                                            if (enemy.sprite.hasLooped()) {
                                                                enemy.resetAction(true);
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    if (!enemy.isOutOfRange(player.anchorX, player.anchorY,
                                                            enemy.sightRangeX, enemy.sightRangeY)) {
                                                        enemy.attackTimer++;
                                                        boolean attack = false;
                                                        // Alignment is checked only once the timer is ready.
                                                        // The windows are a full height or width, wider than
                                                        // the half-size windows of subtypes 3 and 8.
                                                        if (enemy.attackTimer >= enemy.attackDelay) {
                                                            if (Math.abs(player.anchorX - enemy.anchorX) < enemy.attackRangeX
                                                                    && Math.abs(player.anchorY - player.height / 2
                                                                    - (enemy.anchorY - enemy.height / 2)) < enemy.height) {
                                                                if (enemy.anchorX - player.anchorX <= 0) {
                                                                    enemy.facing = 3;
                                                                } else if (enemy.anchorX - player.anchorX > 0) {
                                                                    enemy.facing = 2;
                                                                }
                                                                attack = true;
                                                            } else if (Math.abs(player.anchorY - player.height / 2
                                                                    - (enemy.anchorY - enemy.height / 2)) < enemy.attackRangeY
                                                                    && Math.abs(player.anchorX - enemy.anchorX) < enemy.width) {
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
                                                                enemy.attackTimer = 0;
                                                            } else {
                                                                enemy.setState(3);
                                                                enemy.attackTimer = 10;
                                                                if (GameUtil.randomBelow(100) >= 50) {
                                                                    enemy.actionPhase = 0;
                                                                    activeSkill = new SkillEffect(this, enemy);
                                                                    activeSkill.start(14);
                                                                } else {
                                                                    phaseTimer = 20;
                                                                    enemy.actionPhase = 1;
                                                                }
                                                            }
                                                            enemy.moveTimer = 0;
                                                        } else if (enemy.moveTimer > enemy.moveDelay) {
                                                            moveToward(enemy, playerX, playerY);
                                                        }
                                                        enemy.moveTimer++;
                                                        break;
                                                    }
                                                    moveToward(enemy, playerX, playerY);
                                                }
                                                break;
                                            }
                                            case 5:
                                                updateGuardActor(enemy);
                                                break;
                                            case 6:
                                                if (enemy.action == 4) {
                                                    enemy.attackTimer = (byte) GameUtil.randomBelow(enemy.attackDelay);
                                                    // While in action 4 the timer is rerolled each tick.
                                                    // After bossTick passes 3 the boss warps.
                                                    if (bossTick > 3) {
                                                        enemy.setState(20);
                                                        bossTick = 0;
                                                    }
                                                    break;
                                                }
                                                if (enemy.action == 20) {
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
                                                    if (enemy.actionPhase == 1) {
                                                        if (--phaseTimer < 0) {
                                                            enemy.actionPhase = 0;
                                                            int point = GameUtil.randomBelow(warpPoints.length);
                                                            enemy.setAnchor(warpPoints[point][0], warpPoints[point][1]);
                                                        }
                                                        break;
                                                    }
                                                    if (vanished) {
                                                        enemy.enabled = true;
                                                        if (enemy.sprite.hasLooped()) {
                                                            vanished = false;
                                                            enemy.resetAction(true);
                                                            enemy.attackTimer = enemy.attackDelay;
                                                        }
                                                        break;
                                                    }
                                                    // Vanishing starts when the facing animation has
                                                    // looped once. The enemy is disabled so contact
                                                    // combat ignores it.
                                                    if (enemy.sprite.hasLooped()) {
                                                        vanished = true;
                                                        phaseTimer = 10;
                                                        enemy.actionPhase = 1;
                                                        enemy.enabled = false;
                                                        enemy.floatTexts.removeAllElements();
                                                    }
                                                    break;
                                                }
                                                if (enemy.action == 2) {
                                                    if (enemy.sprite.getFrameIndex() == 5) {
                                                        spawnBullet(enemy, 4, 0);
                                                    }
                                                    break;
                                                }
                                                if (enemy.action == 3) {
                                                    if (enemy.actionPhase == 0) {
                                                        enemy.playAnim(24);
                                                        // The skill is queued on the last frame of the
                                                        // wind-up, and phase 1 waits until the shared
                                                        // activeSkill ends.
                                                        if (enemy.sprite.isLastFrame()) {
                                                            enemy.actionPhase = 1;
                                                            queueSkill(activeSkill);
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.actionPhase == 1) {
                                                        enemy.playAnim(25);
                                                        if (!activeSkill.active) {
                                                            enemy.actionPhase = 2;
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.actionPhase == 2) {
                                                        enemy.playAnim(26);
                                                        if (enemy.sprite.isLastFrame()) {
                                                            enemy.actionPhase = 0;
                                                            enemy.resetAction(true);
                                                        }
                                                    }
                                                    break;
                                                }
                                                if (enemy.action == 5) {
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
                                                        enemy.sightRangeX, enemy.sightRangeY)) {
                                                    if (!enemy.isOutOfRange(player.anchorX, player.anchorY,
                                                            enemy.attackRangeX, enemy.attackRangeY)) {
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
                                                            // with 3 and 0 with 1. retreated is cleared only
                                                            // when the player leaves the 48 box, so it cannot
                                                            // back off twice in a row at close range.
                                                            if (!enemy.retreated && GameUtil.randomBelow(100) < 20) {
                                                                enemy.attackTimer = 20;
                                                                enemy.setState(1);
                                                                enemy.facing = (byte) (direction ^ 1);
                                                                attack = false;
                                                                enemy.retreated = true;
                                                            } else {
                                                                attack = true;
                                                            }
                                                        } else {
                                                            enemy.retreated = false;
                                                            attack = true;
                                                        }
                                                        // Even a chosen attack waits for the timer. The
                                                        // timer check comes after the retreat roll, so
                                                        // backing off can happen while the timer is still
                                                        // charging.
                                                        if (enemy.attackTimer < enemy.attackDelay) {
                                                            enemy.attackTimer++;
                                                            attack = false;
                                                        }
                                                        if (attack) {
                                                            enemy.attackTimer = 0;
                                                            enemy.moveTimer = 0;
                                                            enemy.skillDamages = new short[7];
                                                            // attackCount is shared with the other boss
                                                            // subtypes. Every sixth attack here becomes skill 16
                                                            // instead of a plain hit.
                                                            if (++attackCount > 5) {
                                                                enemy.actionPhase = 0;
                                                                activeSkill = new SkillEffect(this, enemy);
                                                                activeSkill.start(16);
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
                                                    if (enemy.moveTimer <= 10) {
                                                        enemy.moveTimer++;
                                                        break;
                                                    }
                                                }
                                                moveToward(enemy, player.anchorX, player.anchorY);
                                                break;
                                            case 7:
                                                // Action 4 does nothing for this subtype; the whole
                                                // branch is skipped.
                                                if (enemy.action != 4) {
                                                    if (enemy.action == 2) {
                                                        if (enemy.sprite.getFrameIndex() == 4) {
                                                            spawnBullet(enemy, 5, 0);
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.action == 20) {
                                                        if (enemy.actionPhase == 1) {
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
                                                                enemy.actionPhase = 2;
                                                                enemy.setAnchor(warpPoints[0][0], warpPoints[0][1]);
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.actionPhase == 2) {
                                                            enemy.playAnim(20);
                                                            if (enemy.sprite.isLastFrame()) {
                                                                enemy.actionPhase = 0;
                                                                enemy.resetAction(true);
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.action == 3) {
                                                        enemy.playAnim(21);
                                                        if (enemy.sprite.getFrameIndex() == 12) {
                                                            startShake(2, 1, 1);
                                                            queueSkill(activeSkill);
                                                        }
                                                        if (enemy.sprite.isLastFrame()) {
                                                            enemy.resetAction(true);
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.action == 5) {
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
                                                            enemy.sightRangeX, enemy.sightRangeY)) {
                                                        if (!enemy.isOutOfRange(player.anchorX, player.anchorY,
                                                                enemy.attackRangeX, enemy.attackRangeY)) {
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
                                                                if (!enemy.retreated) {
                                                                    if (GameUtil.randomBelow(100) < 20) {
                                                                        enemy.attackTimer = 0;
                                                                        activeSkill = new SkillEffect(this, enemy);
                                                                        activeSkill.start(17);
                                                                        enemy.setState(3);
                                                                        break;
                                                                    }
                                                                    if (GameUtil.randomBelow(100) < 20) {
                                                                        enemy.attackTimer = 20;
                                                                        enemy.setState(1);
                                                                        enemy.facing = (byte) (direction ^ 1);
                                                                        attack = false;
                                                                        enemy.retreated = true;
                                                                    }
                                                                }
                                                            } else {
                                                                enemy.retreated = false;
                                                            }
                                                            // The timer check also guards the retreat path.
                                                            // Facing is set to the attack direction only when
                                                            // the attack actually fires.
                                                            if (enemy.attackTimer < enemy.attackDelay) {
                                                                enemy.attackTimer++;
                                                                break;
                                                            }
                                                            if (attack) {
                                                                enemy.attackTimer = 0;
                                                                enemy.moveTimer = 0;
                                                                enemy.facing = (byte) direction;
                                                                enemy.skillDamages = new short[7];
                                                                enemy.retreated = false;
                                                                enemy.setState(2);
                                                            }
                                                        } else if (enemy.moveTimer > 10) {
                                                            enemy.actionPhase = 1;
                                                        } else {
                                                            enemy.actionPhase = 0;
                                                            enemy.moveTimer++;
                                                        }
                                                    } else {
                                                        enemy.actionPhase = 0;
                                                        updateActor(enemy);
                                                    }
                                                    // Outside action 20, actionPhase 1 just marks "wants
                                                    // to move this tick". There is about a 6 in 100
                                                    // chance (values 0 to 5) that it becomes a warp to
                                                    // where the player stands now. Otherwise the enemy
                                                    // takes one step and the flag is cleared.
                                                    if (enemy.actionPhase == 1) {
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
                                                        moveToward(enemy, player.anchorX, player.anchorY);
                                                        enemy.actionPhase = 0;
                                                    }
                                                }
                                                break;
                                            case 8: {
                                                short playerX = player.anchorX;
                                                short playerY = player.anchorY;
                                                if (enemy.action == 4) {
                                                    enemy.attackTimer = (byte) GameUtil.randomBelow(enemy.attackDelay);
                                                    break;
                                                }
                                                if (enemy.action == 5) {
                                                    enemy.playAnim(enemy.sprite.getSequenceCount() - 1);
                                                    if (enemy.sprite.getFrameIndex() == 1) {
                                                        clearTaskInfo();
                                                    }
                                                    if (enemy.sprite.isLastFrame()) {
                                                        removeEnemy(enemy);
                                                    }
                                                    break;
                                                }
                                                if (enemy.action != 2) {
                                                    // This subtype keeps its skill in enemy.skillEffect
                                                    // rather than the shared activeSkill, so several of
                                                    // them can cast at once without overwriting each
                                                    // other.
                                                    if (enemy.action == 3) {
                                                        if (enemy.actionPhase == 0) {
                                                            enemy.playAnim(16);
                                                            if (enemy.sprite.getFrameIndex() == 8) {
                                                                queueSkill(enemy.skillEffect);
                                                            }
                                                            if (enemy.sprite.isLastFrame()) {
                                                                enemy.actionPhase = 1;
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.actionPhase == 1) {
                                                            enemy.playAnim(17);
                                                            if (!enemy.skillEffect.active) {
                                                                enemy.resetAction(true);
                                                                enemy.skillEffect = null;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    if (!player.blocked && !enemy.isOutOfRange(player.anchorX, player.anchorY,
                                                            enemy.sightRangeX, enemy.sightRangeY)) {
                                                        enemy.attackTimer++;
                                                        boolean attack = false;
                                                        if (Math.abs(player.anchorX - enemy.anchorX) < enemy.attackRangeX
                                                                && Math.abs(player.anchorY - player.height / 2
                                                                - (enemy.anchorY - enemy.height / 2)) < enemy.height / 2 + 2) {
                                                            if (enemy.anchorX - player.anchorX <= 0) {
                                                                enemy.facing = 3;
                                                            } else if (enemy.anchorX - player.anchorX > 0) {
                                                                enemy.facing = 2;
                                                            }
                                                            if (enemy.attackTimer >= enemy.attackDelay) {
                                                                attack = true;
                                                            }
                                                        } else if (Math.abs(player.anchorY - player.height / 2
                                                                - (enemy.anchorY - enemy.height / 2)) < enemy.attackRangeY
                                                                && Math.abs(player.anchorX - enemy.anchorX) < enemy.width / 2 + 2) {
                                                            if (enemy.anchorY - player.anchorY <= 0) {
                                                                enemy.facing = 1;
                                                            } else if (enemy.anchorY - player.anchorY > 0) {
                                                                enemy.facing = 0;
                                                            }
                                                            if (enemy.attackTimer >= enemy.attackDelay) {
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
                                                                enemy.actionPhase = 0;
                                                                enemy.skillEffect = new SkillEffect(this, enemy);
                                                                enemy.skillEffect.start(18);
                                                            } else {
                                                                enemy.setState(2);
                                                                enemy.skillDamages = new short[] {8, 6, 4, 2, 0, 0, 0};
                                                            }
                                                            enemy.attackTimer = 0;
                                                            enemy.moveTimer = 0;
                                                        } else if (enemy.moveTimer > enemy.moveDelay) {
                                                            moveToward(enemy, playerX, playerY);
                                                        }
                                                        enemy.moveTimer++;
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
                                    if (enemy.action == 4) {
                                        enemy.playAnim(1);
                                        if (enemy.sprite.isLastFrame()) {
                                            enemy.action = 0;
                                        }
                                    } else if (enemy.action == 5) {
                                        enemy.playAnim(2);
                                        if (enemy.sprite.isLastFrame()) {
                                            enemy.battleState = 1;
                                            enemy.tryDrop();
                                        }
                                    } else if (enemy.hp <= 0) {
                                        enemy.action = 5;
                                    } else {
                                        enemy.playAnim(0);
                                    }
                                }
                                // Only enemies in battleState 0, not in action 5 or 6, and enabled
                                // take part in contact combat and AI. A hidden boss (enabled
                                // false) can neither be hit nor hit back.
                                if (enemy.battleState == 0 && enemy.action != 5 && enemy.action != 6 && enemy.enabled) {
                                    if (enemy.collidable) {
                                        // Type 3 bosses count as overlapping whatever their
                                        // position, so hit tests reach them even when the overlap
                                        // check would fail.
                                        if (player.overlaps(enemy) || enemy.unitType == 3) {
                                            hitCount++;
                                            // The partner hits only in partnerState 2, and it is
                                            // tested before the player's own attack box.
                                            if (player.partnerState == 2 && player.partner.hitBox.collidesWith(enemy.sprite)) {
                                                hitByPartner(player.partner, enemy);
                                            }
                                            if (player.attackBox.collidesWith(enemy.sprite)) {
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
                                    if ((enemy.action == 2 || enemy.unitType == 3) && player.collidable
                                            && (enemy.overlaps(player) || enemy.unitType == 3)) {
                                        if (enemy.weaponBox != null) {
                                            if (enemy.weaponBox.collidesWith(player.sprite)) {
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
                    spawnBullet(null, eventQueue[eventIndex], 0);
                    if (++eventIndex >= eventQueue.length) {
                        eventIndex = 0;
                    }
                }
                // Walked backwards so removeBullet by index keeps later indices valid.
                for (int index = bullets.size() - 1; index >= 0; index--) {
                    SpriteActor bullet = (SpriteActor) bullets.elementAt(index);
                    switch (bullet.kind) {
                        case 1:
                        case 5:
                        case 6:
                            bullet.anchorX += bullet.speedX;
                            bullet.anchorY += bullet.speedY;
                            break;
                        case 2:
                        case 3:
                            // Kinds 2 and 3 are fixed animations that disappear after one loop.
                            if (bullet.sprite.hasLooped()) {
                                removeBullet(bullet, index);
                            }
                            break;
                        case 4:
                            bullet.anchorX += bullet.speedX;
                            bullet.anchorY += bullet.speedY;
                            // Kind 4 travels horizontally until within 4 pixels of targetX, then
                            // turns vertical at speed 5 toward targetY. The speedY == 0 test makes
                            // that turn happen only once.
                            if (Math.abs(bullet.targetX - bullet.anchorX) <= 4 && bullet.speedY == 0) {
                                bullet.speedX = 0;
                                if (bullet.targetY > bullet.anchorY) {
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
                    if (player.collidable && bullet.sprite != null && bullet.sprite.collidesWith(player.sprite)) {
                        attackTarget(bullet, player, 0);
                        removeBullet(bullet, index);
                    }
                    if (bullet.kind == 1) {
                        // Kind 1 expires when its 4x4 box meets a 10x10 box around its target.
                        // Kinds 4 to 6 expire only off screen.
                        if (bullet.sprite != null && GameUtil.isIntersecting(bullet.anchorX - 2, bullet.anchorY - 2, 4, 4,
                                bullet.targetX - 5, bullet.targetY - 5, 10, 10)) {
                            removeBullet(bullet, index);
                        }
                    } else if ((bullet.kind == 4 || bullet.kind == 5 || bullet.kind == 6) && bullet.sprite != null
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
            items.size();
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
                            sprites[0].nextFrame();
                            if (sprites[0].hasLooped()) {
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
                if (player != null && Handler.needsRedraw) {
                    player.setActionTimer(player.animEnd);
                    // Dodge slot is stateTimer / 10 + 1, so a stateTimer of 35 gives slot 4.
                    player.setDodgeSlot(player.stateTimer / 10 + 1);
                }
            }
        }
    }
}
