package game.battle;

import com.basic.Flags;
import com.basic.GameScreen;
import com.basic.RecordStream;
import com.basic.Sprite;
import com.basic.Widget;
import game2.Handler;
import app.item.DungeonStage;
import app.item.Hero;
import app.item.RouteNpc;
import java.util.Vector;
import app.net.ScriptEngine;
import app.net.ScriptListener;

public final class BattleScene extends Widget implements ScriptListener, Handler {

   private static byte focusIndex;

   private static Sprite annSprite;

   public static Hero player;

   public static boolean autoMode2;

   public static Vector itemList2;

   public static RouteNpc activeNpc;

   public static boolean sceneReady;

   public static boolean sceneDone;

   private static boolean autoFire = true;

   private static RecordStream recordStream;

   private ScriptEngine scriptEngine;
   private boolean loaded;
   private byte entryMode;
   private int idleTicks;
   public DungeonStage dungeon;
   private boolean inMenu;

   private byte[][] areaCells;
   private short areaLeft;
   private short areaTop;
   private byte areaMode;
   public boolean finished;

   @Override
   public final void update() {
      if (this.state == 1) {
         switch(focusIndex) {
         case 1:
            if (autoMode2) {
               if (this.inMenu) {
                  this.updateMenu();
                  return;
               }

               if (player.hp > 0 && player.layer != 3 && player.layer != 7 && player.layer != 4 && !player.dying && activeNpc == null) {
                  if (this.dungeon != null && this.dungeon.running) {
                     this.dungeon.updateInput();
                     return;
                  }

                  if (itemList2 != null) {
                     // Scans from the end so removing an entry does not shift any entry not yet
                     // visited. The break lets at most one entry match per tick.
                     for(int index = itemList2.size() - 1; index >= 0; --index) {
                        if ((((Integer)itemList2.elementAt(index)).intValue() & Flags.flags) != 0) {
                           // When loaded, only the matched entry is dropped. Otherwise the first
                           // match ends the whole list and resumes the script engine.
                           if (this.loaded) {
                              itemList2.removeElementAt(index);
                           } else {
                              if (this.scriptEngine != null) {
                                 this.scriptEngine.setRunning(true);
                                 this.scriptEngine = null;
                              }

                              itemList2 = null;
                              annSprite = null;
                              autoMode2 = this.finished;
                           }
                           break;
                        }
                     }

                     // The loaded check comes first, so this never reads the list after the branch
                     // above set it to null.
                     if (this.loaded && itemList2.size() == 0) {
                        if (this.scriptEngine != null) {
                           this.scriptEngine.setRunning(true);
                           this.scriptEngine = null;
                        }

                        itemList2 = null;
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
                        EventScript.run("init");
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
                  if (this.areaCells != null) {
                     // Cells are 16 pixels wide; an anchor of 40 falls in cell 2.
                     short cellX = (short)(player.anchorX / 16);
                     short cellY = (short)(player.anchorY / 16);
                     // Writes back the saved value of the cell just left. It then saves the new
                     // cell's value and marks that cell with 3. The upper bounds are checked
                     // before each write.
                     if (cellX != this.areaLeft || cellY != this.areaTop) {
                        if (this.areaLeft < this.areaCells.length && this.areaTop < this.areaCells[this.areaLeft].length) {
                           this.areaCells[this.areaLeft][this.areaTop] = this.areaMode;
                        }

                        this.areaLeft = cellX;
                        this.areaTop = cellY;
                        if (cellX < this.areaCells.length && cellY < this.areaCells[cellX].length) {
                           this.areaMode = this.areaCells[cellX][cellY];
                           this.areaCells[cellX][cellY] = 3;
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
      if (!(recordStream = new RecordStream()).load("dxc_record" + slot, 1)) {
         GameScreen.showTip("\u6ca1\u6709\u5b58\u6863");
      } else {
         GameScreen.clear();
         // Set before the scene is shown. State 0 and zero ticks restart the scene's entry
         // sequence in mode 2.
         EventScript.restoring = true;
         this.entryMode = 2;
         this.stateTicks = 0;
         this.state = 0;
         GameScreen.show(this);
         ok = true;
      }
      return ok;
   }
}
