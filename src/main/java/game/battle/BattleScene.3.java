package game.battle;

import app.item.Hero;
import item.Item;
import app.item.SpriteActor;
import app.net.ScriptListener;
import com.basic.ConfigData;
import com.basic.GameScreen;
import com.basic.GameUtil;
import com.basic.Widget;
import game2.Handler;
import game2.TileMap2;
import java.util.Vector;

public final class BattleScene extends Widget implements ScriptListener, Handler {
   // 可寻址物体
   private static SpriteActor[] activeActors;

   public static TileMap2 camera;
   public static Hero player;

   public static Vector itemList2;
   public static Vector npcs = new Vector<>();
   private static Vector boxes = new Vector<>();
   private static Vector enemies = new Vector<>();
   private static Vector allies = new Vector<>();
   private static Vector corpseList = new Vector<>();
   private static Vector droppedItems = new Vector<>();
   public static Vector areaList;

   public static short[][] triggerData;
   public static boolean bossCartoonPlaying;

   public boolean finished;

   private static void rebuildObjectList(boolean includeExtra) {
      // 第 0 格留给玩家，其余对象从第 1 格开始
      int cpos = 1;
      int npcCount = npcs.size();
      int boxCount = boxes.size();
      int enemyCount = enemies.size();
      int allyCount = allies.size();
      // Without extras, enemies and allies are left out of the list.
      if (!includeExtra) {
         enemyCount = 0;
         allyCount = 0;
      }

      int objList = 0;
      int corpseCount = corpseList.size();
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
         activeActors[cpos++] = (SpriteActor) allies.elementAt(i);
      }

      for (int i = 0; i < corpseCount; i++) {
         activeActors[cpos++] = (SpriteActor) corpseList.elementAt(i);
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

   // 累计物品计数，某个区域的条件全部满足时触发其脚本
   private static void checkTriggers(Item obj) {
      int sz = areaList.size();

      for (int i = 0; i < sz; i++) {
         ConfigData arr = (ConfigData) areaList.elementAt(i);
         // Areas that have already fired are skipped, so each one fires only once.
         if (!arr.loaded && arr.versionMinor > 0) {
            int succ = 0;
            for (int j = 0; j < arr.versionMinor; j++) {
               // A condition counts toward success only if its item id matches this item and its
               // count reaches the target in this same call, so the area fires only when every
               // condition is met here.
               if (arr.flagsC[j] == obj.itemId && ++arr.flagsA[j] >= arr.flagsB[j]) {
                  succ++;
               }
            }

            if (succ == arr.versionMinor) {
               arr.loaded = true;
               playMissionScript(arr);
               // Only the first area to fire is handled for each item.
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
         if (m.sprite.getFrame() == 6) {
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
         } else if (Math.abs(player.anchorY - player.hitHeight / 2 - (m.anchorY - m.hitHeight / 2)) < m.moveSpeedY && Math.abs(player.anchorX - m.anchorX) < m.width + 5) {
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
}
