package game.battle;

import app.item.Collectible;
import app.item.Hero;
import actor.Item;
import actor.Overlay;
import app.item.RouteNpc;
import app.item.SkillEffect;
import app.item.SpriteActor;
import com.basic.DataTable;
import com.basic.GameScreen;
import com.basic.GameUtil;
import com.basic.Sprite;
import com.basic.SpriteCache;
import com.basic.Widget;
import java.util.Vector;
import app.net.ScriptEngine;
import app.net.ScriptListener;
import game2.Handler;
import world.TileMap;

public final class BattleScene extends Widget
        implements ScriptListener, Handler
{

    private static short stageCounter;

    private static SpriteActor[] activeActors;

    private static DataTable npcTable;

    private static short zoneCounter;

    private static boolean boundsVisible;
    private static short boundTop;
    private static short boundMid;
    private static short boundBottom;

    public static byte battleMode;

    private static Hero bossTarget;
    private static byte bossBarTicks;

    private static boolean flashSolid;
    private static int flashEnd;

    private static boolean effectActive;
    private static Sprite effectSprite;
    private static int effectLoops;
    private static int effectLoopCount;
    private static int effectX;
    private static int effectY;

    private static short bannerWidth;
    private static short bannerHeight;
    private static byte bannerTicks;
    private static boolean bannerShowing;

    private static boolean letterboxClosing;
    private static boolean letterbox;
    private static short letterboxHeight;

    public static TileMap camera;

    public static Hero player;

    public static ScriptEngine callback;

    public static Object[][] eventTable;

    public static RouteNpc activeEnemy;

    public static short[][] regionData;

    public static SkillEffect activeSkill;

    public static boolean flashing;

    public static byte heroType = 0;

    private static Vector skillEffects = new Vector();
    private static Vector sceneObjects = new Vector();
    private static Vector droppedItems = new Vector();
    private static Vector pendingActors = new Vector();

    private static boolean canSpawn;

    private static int frameCount;

    public static boolean cameraRunning;

    private static Vector[] laneQueues;

    public static boolean inputEnabled;

    private static byte letterboxStep;
    private static short letterboxLimit;

    private static boolean hudVisible;

    private static int flashColor;

    private static String bannerText;

    public static String[] textLines;

    private static short mapOffsetX;
    private static short mapOffsetY;
    private static byte[][] pointStates;

    private short markerX;
    private short markerY;
    private short markerLayer;

    private ScriptEngine waitingScript;
    private boolean scriptWaiting;

    private short savedIndex;
    private byte[] saveData;

    public Overlay overlay;

    private boolean inMenu;

    private short targetX;
    private short targetY;
    private short arrowTimer;
    private boolean arrowVisible;
    private Sprite arrowSprite;

    private byte[][] minimapCells;
    private short markedCol;
    private short markedRow;
    private javax.microedition.graphics.Image minimapFrame;

    private Sprite faceBackground;

    private int shownHp;    //用于显示扣血的效果
    private int shownRage;     //用于显示集气的效果

    private String[] pointNames;
    private short selectedIndex;
    private short selectDelay;
    private String detailText;
    private short menuState;
    private javax.microedition.graphics.Image menuBackground;

    public boolean ready;

    private byte markerDelay = -1;

    private short[] pointX = {174, 158, 230, 59, 23, 66, 111, 128, 131, 53, 82, 144, 178, 184, 193, 241, 273, 248};
    private short[] pointY = {170, 199, 193, 160, 148, 128, 106, 151, 74, 57, 28, 28, 113, 73, 30, 128, 89, 34};
    private byte labelScale = 1;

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
            inputEnabled = false;

            SpriteCache.drawBox(0, 0,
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
                            GameMenu.drawPanel(boxX, boxY, (boxWidth * this.labelScale) / 2, (boxHeight * this.labelScale) / 2, 12103246, 15788455, (byte) 2, 2110);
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
                    GameMenu.drawPanel(0 + 20, 0 + 41, GameScreen.screenWidth - 40, 75, 4868682, 0, (byte) 2, 2100);
                    SpriteCache.setClipRect(0 + 20, 0 + 41, GameScreen.screenWidth - 40, 75);
                    GameUtil.drawScrollingText(this.detailText, 0 + 25, 0 + 44, (GameScreen.screenWidth - 40 - 10), 67, 0, 5914657, 16768957, 2100);
                    SpriteCache.disableClip();
                    GameMenu.drawCursor(boxLeft + 120, 0 + 76, 2100);
                }
            }

            GameMenu.endPanel();
        } else {
            if (camera != null) {
                if (GameScreen.hasScreen(GameScreen.noteScreen) && !GameMenu.enabled) return;

                camera.paint(g);

                // Blanks everything above boundTop and below boundBottom, then draws a border
                // strip along each edge.
                if (boundsVisible) {
                    SpriteCache.drawBox(0, 0,
                            GameScreen.screenWidth, boundTop - camera.getViewY(),
                            true, 0, 0, 2000);
                    SpriteCache.drawBox(0, boundBottom - camera.getViewY(),
                            clearWidth, GameScreen.screenHeight - (boundBottom - camera.getViewY()),
                            true, 0, 0, 2000);

                    // The + 1 adds a tile for the partial column at the edge. For example, a 240
                    // wide screen gives 240 / 32 + 1 = 8 tiles, which covers 256 pixels.
                    int k1 = GameScreen.screenWidth / 32 + 1;
                    for (int k2 = 0; k2 < k1; k2++) {
                        SpriteCache.addImageSprite(94, k2 * 32, boundTop - camera.getViewY(), 0);
                        SpriteCache.drawFrame(94, k2 * 32, boundBottom - camera.getViewY(), 4, 1, 2000);
                    }
                }

                int M = GameScreen.screenWidth / 2;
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
                    GameScreen.drawTiledBackground(M - (bannerWidth >> 1), 80 - (bannerHeight >> 1), bannerWidth, bannerHeight);
                    if (grown) {
                        if (++bannerTicks > 20)
                            bannerShowing = false;
                        SpriteCache.addText(bannerText, M, 80 - GameScreen.fontLineHeight / 2, 2, 16777215, 2000);
                    }
                }
            }
            int j2;
            if (activeActors != null) {
                j2 = activeActors.length;
                for (int i3 = 0; i3 < j2; i3++) {
                    if (activeActors[i3] != null && activeActors[i3].visible) {
                        activeActors[i3].paintAt(activeActors[i3].anchorX - camera.getViewX(), activeActors[i3].anchorY - camera.getViewY());
                    }
                }
            }
            // Each scene object is updated and drawn from the end of the list to the start.
            for (j2 = sceneObjects.size() - 1; j2 >= 0; j2--) {
                SpriteActor spriteActor = (SpriteActor) sceneObjects.elementAt(j2);
                spriteActor.update();
                spriteActor.paintAt(spriteActor.anchorX - camera.getViewX(), spriteActor.anchorY - camera.getViewY());
            }
            int j4;
            for (j4 = droppedItems.size() - 1; j4 >= 0; j4--) {
                Item item = (Item) droppedItems.elementAt(j4);
                // A dropped item waits 50 frames and then plays the shared Item.icon animation.
                // When that animation reaches its last frame, the item goes back to waiting. Every
                // waiting item calls update on the same shared sprite in the same frame.
                if (item.idleTicks < 50) {
                    item.idleTicks++;
                } else {
                    if (Item.icon == null) {
                        Item.icon = SpriteCache.getSprite("/ui/wqjf.sprite", "/ui/wqjf.png");
                    }
                    Item.icon.update();
                    Item.icon.drawAt(item.anchorX - camera.getViewX(), item.anchorY - camera.getViewY(), item.anchorY - camera.getViewY());
                    if (Item.icon.isLastFrame()) {
                        item.idleTicks = 0;
                    }
                }

            }
            j4 = skillEffects.size();
            for (int k4 = 0; k4 < j4; k4++) {
                ((SkillEffect) skillEffects.elementAt(k4)).draw();
            }

            if (laneQueues != null) {
                for (int i5 = 0; i5 < laneQueues.length; i5++) {
                    if (laneQueues[i5] != null) {
                        for (int k5 = laneQueues[i5].size() - 1; k5 >= 0; k5--) {
                            // Each entry is a pair: [0] is the base sprite and [1] is an optional
                            // animated sprite drawn at the same spot. Both get their world
                            // position written back after drawing, so the next frame reads world
                            // coordinates again.
                            Sprite pair[] = (Sprite[]) laneQueues[i5].elementAt(k5);
                            int l5 = pair[0].getPosX();
                            int i6 = pair[0].getPosY();
                            pair[0].drawAt(l5 - camera.getViewX(), i6 - camera.getViewY(), 2000);
                            pair[0].setPosition(l5, i6);
                            if (pair[1] != null) {
                                pair[1].update();
                                pair[1].drawAt(l5 - camera.getViewX(), i6 - camera.getViewY(), 2000);
                                pair[1].setPosition(l5, i6);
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
            if (hudVisible && !TextMenu.active) {

                int k6 = GameScreen.screenWidth >> 1;
                short s7 = GameScreen.screenHeight;

                if (faceBackground == null) {
                    faceBackground = SpriteCache.getSprite("/face_bg.sprite", "/face_bg.png");
                }
                faceBackground.drawFrame(null, k6, s7, 2000);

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
                SpriteCache.queueFrame(114, k6 - 89 - 40, s7 - 3, 0, Math.max(player.getTotalHp() - shownHp, 0) * 24 / player.getTotalHp(), 24, 24, 4, 0, 2000);
                SpriteCache.queueFrame(113, k6 - 89 - 40, s7 - 3, 0, Math.max(player.getTotalHp() - player.hp, 0) * 24 / player.getTotalHp(), 24, 24, 4, 0, 2000);
                SpriteCache.queueFrame(146, k6 + 89 + 40, s7 - 3, 0, Math.max(player.maxRage - shownRage, 0) * 24 / player.maxRage, 24, 24, 5, 0, 2000);
                SpriteCache.queueFrame(145, k6 + 89 + 40, s7 - 3, 0, Math.max(player.maxRage - player.rage, 0) * 24 / player.maxRage, 24, 24, 5, 0, 2000);

                //绘制经验值条
                SpriteCache.drawBox(k6 - 50 - 40, s7 - 5, (player.expPending * 143) / player.sumExp(player.level), 2, true, 0, 15714888, 2000);

                //绘制等级数字
                GameUtil.drawNumber(156, "" + (int) player.level, k6 + 37 + 40, s7 - 8, 5, 7, 2000, 1, 0);

                //绘制升级
                if (frameCount % 10 <= 3 && Hero.levelUps > 0) {
                    // Blinks the level-up icon: it shows on 4 of every 10 frames, while frameCount
                    // % 10 is 0 to 3.
                    SpriteCache.drawFrame(206, 34, GameScreen.screenHeight - 33, 4, 0, 2000);
                }

                drawSlotsUi();

            }

            if (bossTarget != null) {
                // The panel is at least 75 wide, or the name width plus 16, and sits against the
                // right edge. The fill is (max - 18) * hp / totalHp, so totalHp must not be zero.
                int max = Math.max(75, GameScreen.font.measureWidth(bossTarget.displayName) + 16);
                int i7 = GameScreen.screenWidth - max;
                String s2 = bossTarget.displayName;
                int currentHp = bossTarget.hp;
                int totalHp = bossTarget.getTotalHp();

                GameMenu.drawBox(77, i7, 0, max,
                        GameScreen.fontLineHeight + 15, 5914657);
                SpriteCache.addText(s2, i7 + max / 2, 3,
                        2, 16777215, 2000);
                SpriteCache.drawBox(i7 + 8, GameScreen.fontLineHeight + 0 + 4,
                        max - 16, 7, true, 0, 4402439, 2000);
                SpriteCache.drawBox(i7 + 9, GameScreen.fontLineHeight + 0 + 5,
                        (max - 18) * currentHp / totalHp, 5, true, 0, 16318498, 2000);
                // Hides the boss bar after 25 frames, or at once when the boss reaches 0 hp.
                if (++bossBarTicks > 25 || bossTarget.hp <= 0) {
                    bossBarTicks = 0;
                    bossTarget = null;
                }
            }
            // markerDelay -1 turns the marker off. 0 waits one frame, and from 1 on the box is
            // drawn every frame.
            if (markerDelay >= 0) {
                if (markerDelay <= 0) {
                    markerDelay++;
                } else {

                    SpriteCache.drawBox(markerX - 15 - camera.getViewX(),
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
                        int j7 = player.anchorX - targetX;
                        int i8 = player.anchorY - targetY;
                        // The larger axis gap picks the arrow, and a tie goes to the horizontal. 0
                        // means up, 1 down, 2 left and 3 right, matching the cases below, where 2
                        // falls to default.
                        if (Math.abs(player.anchorX - targetX) >= Math.abs(player.anchorY - targetY)) {
                            if (j7 > 0) {
                                i = 2;
                            } else {
                                i = 3;
                            }
                        } else {
                            if (i8 > 0) {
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
            drawEffects(GameScreen.screenWidth - 1,
                    GameScreen.screenHeight * 3 / 4);
            drawBusySlots(player.anchorX
                    - camera.getViewX(),
                    player.anchorY
                            - camera.getViewY());

            drawCentered(GameScreen.screenHeight >> 1);
            GameScreen.hasScreen(GameScreen.noteScreen);
            if (flashing) {
                // Flashes on every other frame unless flashSolid is set. A flashEnd of 0 keeps
                // flashing until it is turned off elsewhere.
                if (++frameCount % 2 == 0 || flashSolid)
                    SpriteCache.drawBox(0, 0, GameScreen.screenWidth,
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
                    inputEnabled = true;
                    callback.setRunning(true);
                    callback = null;
                    GameScreen.endPause();
                }

                SpriteCache.drawBox(0, 0, GameScreen.screenWidth, letterboxHeight, true, 0, 0, 2200);
                SpriteCache.drawBox(0, GameScreen.screenHeight - letterboxHeight, GameScreen.screenWidth, letterboxHeight, true, 0, 0, 2200);

            }
            if (overlay != null) {
                overlay.update();
                overlay.paint();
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
        if (heroType == 0) {
            hero.sprite = SpriteCache.getSprite("/actor1.sprite", "/actor1.png");
            if (!flag)
                hero.setSword(SpriteCache.getSpriteCached("/sword.sprite", "sword0_0", GameUtil.paused));
            hero.setAuraEffect(SpriteCache.getSpriteCached("/effect1.sprite", "effect1", GameUtil.paused));
        } else if (heroType == 1) {
            hero.sprite = SpriteCache.getSprite("/actor2.sprite", "/actor2.png");
            if (!flag)
                hero.setSword(SpriteCache.getSpriteCached("/sword1.sprite", "sword1_0", GameUtil.paused));
            hero.setAuraEffect(SpriteCache.getSpriteCached("/effect2.sprite", "effect2", GameUtil.paused));
        }

        hero.loadActor(heroType);
        // Starts the shown bars at the real values, so a new hero does not play a draining
        // animation.
        shownHp = hero.hp;
        shownRage = hero.rage;
        BattleScene.player = hero;

    }

    @Override
    public final boolean handle(int typeId, int index, int x, int y, String data, int sequence) {
        int i1;
        int j1;
        String[] as = GameUtil.split(data, ',');

        System.out.println("objectID   =" + typeId);
        switch (typeId) {
            case 2:
                if (canSpawn) {
                    // Snaps to the 16 pixel grid: x to the tile center, y to the tile bottom. For
                    // example, x 37 and y 37 give tile (2, 2), so the spawn point is (40, 48).
                    i1 = x / 16;
                    j1 = y / 16;

                    Hero hero = new Hero(this);
                    // data lists enemy ids, and one is picked at random.
                    hero.loadFromEnemy(Integer.parseInt(as[GameUtil.randomBelow(as.length)]));
                    hero.spawnX = (short) (i1 * 16 + 8);
                    hero.spawnY = (short) ((j1 + 1) * 16);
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
                    as = GameUtil.getRowStrings(npcTable, data);
                    collectible.sprite = SpriteCache.getSprite(as[1], as[2]);

                    String[] as3 = GameUtil.split(as[4], ',');
                    collectible.payload = new byte[as3.length];
                    for (i1 = 0; i1 < as3.length; i1++) {
                        collectible.payload[i1] = (byte) Integer.parseInt(as3[i1]);
                    }
                    String[] as4 = GameUtil.split(as[5], ',');
                    collectible.values = new short[as4.length];
                    for (j1 = 0; j1 < as4.length; j1++) {
                        collectible.values[j1] = (short) Integer.parseInt(as4[j1]);
                    }
                    collectible.payloadLength = (byte) Integer.parseInt(as[6]);
                    collectible.spawnChance = (short) Integer.parseInt(as[7]);
                    collectible.valueB = (short) Integer.parseInt(as[8]);
                } else if (typeId == 3) {
                    collectible.kind = Collectible.collectKind;
                    // index selects the sprite pair, and data is parsed as byte values.
                    collectible.sprite = SpriteCache.getSprite(Collectible.spritePaths[index], Collectible.imagePaths[index]);
                    collectible.payload = new byte[as.length];
                    for (i1 = 0; i1 < as.length; i1++) {
                        collectible.payload[i1] = (byte) Integer.parseInt(as[i1]);
                    }
                    collectible.spawnChance = 1000;
                }
                collectible.anchorX = (short) x;
                collectible.anchorY = (short) y;
                // Takes the hit size from the sprite bounds: [2] is the width and [3] is the
                // height.
                short as2[] = collectible.sprite.getBounds();
                collectible.hitWidth = as2[2];
                collectible.hitHeight = as2[3];
                collectible.playAnim(0);
                // spawnChance is out of 1000. Collectibles of type 3 use 1000, so they are added
                // whenever randomBelow(1000) stays below 1000.
                if ((collectible.spawnChance) >= GameUtil.randomBelow(1000)) {
                    addCollectible(collectible);
                }
                break;

            case 4:
                addEffect(x, y);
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
            int k = camera.viewX / 16;
            int j = camera.viewY / 16;
            g.a(0);
            g.a(1, 1, 60, 50);
            int px = 4;
            int i1 = 0;
            for (; k < minimapCells.length; k++) {
                int py = 4;
                for (int m = j; m < minimapCells[k].length; m++) {

                    // Values outside 0 to 3 reuse the color of the previous cell.
                    switch (minimapCells[k][m]) {
                        case 0:
                            i1 = 5460819;
                            break;

                        case 1:
                            i1 = 0;
                            break;

                        case 2:
                            i1 = 13697024;
                            break;

                        case 3:
                            i1 = 2610722;
                            break;

                        default:
                            break;
                    }
                    g.a(i1);
                    // The marked cell is drawn as 4x4, centered on its normal 2x2 spot.
                    if (k == markedCol && m == markedRow) {
                        g.a(px - 2, py - 2, 4, 4);
                    } else {
                        g.a(px, py, 2, 2);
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
            GameMenu.drawImage(g, minimapFrame, 1, 1, 60, 50, false, 0);
        }
    }

}
