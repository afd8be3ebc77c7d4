/*
 * Drives a scripted map NPC whose update() treats the layer byte as a state code: 0 schedules
 * patrol routes, 1 and 40 step in the facing direction toward boundsX/boundsY, 10 plays an idle
 * animation, and 30 walks a route. A route string is split by buildRoute into two-character steps,
 * then stepRoute alternates between phase 1, which picks the next step and sets a target, and
 * phase 2, which moves toward it each tick. addRoute fills routeTable and routeCounts for patrols,
 * and update() in layer 0 picks the next route once routeDelay runs out. Scripts control the NPC
 * through onEvent, and a setRoute with a callback pauses that script until the route ends. moveTo
 * draws the sprite with its shadow and its effect or back sprite, and can skip frames.
 */
package app.item;

import com.basic.GameScreen;
import com.basic.GameUtil;
import com.basic.Sprite;
import com.basic.SpriteCache;
import app.net.ScriptEngine;
import app.net.ScriptListener;
import game.battle.BattleScene;
import java.util.Vector;

public class RouteNpc extends SpriteActor implements ScriptListener {

   /**
    * Static, so one value is shared by all NPCs; faceToPlayer and backToPlayer overwrite it with
    * the player's facing.
    */
   private static byte playerDir;
   public boolean blocked = false;
   /**
    * Facing restored when a route ends; in layer 40 a value of -1 means the facing is not
    * restored.
    */
   public byte savedDir;
   /**
    * Alternating entries: an even index holds a route String, and the next odd index holds a
    * byte[] of route indices that may follow it.
    */
   public Vector routeTable;
   private String[] routeSteps;
   /**
    * One signed delay per route: the magnitude is the idle ticks before the next route, and a
    * negative value asks for a reversed walk-back.
    */
   public byte[] routeCounts;
   private byte stepIndex;
   public boolean routing;
   /**
    * 1 means the next step is being chosen; 2 means the NPC is moving toward boundsX/boundsY.
    */
   private byte routePhase;
   public short paramValue;
   public short spawnX;
   public short spawnY;
   /**
    * Facing captured in phase 1 and reapplied on every phase-2 tick, so other code changing facing
    * mid-step does not stick.
    */
   private byte lastDir;
   public boolean chasing;
   /**
    * Counts down only while in layer 0, which is after the previous route has finished and
    * resetAction has set layer 0.
    */
   private byte routeDelay;
   private byte routeIndex;
   /**
    * When true, steps play the walk animation of their direction and turn the NPC. When false, the
    * opposite walk animation plays and facing is kept.
    */
   private boolean moveAnimated;
   public Sprite effectSprite;
   public Sprite shadowSprite;
   public Sprite backSprite;
   public Sprite markSprite;
   /**
    * While set, each stepRoute tick pins the player's anchor one pixel below this NPC; it is
    * cleared when the route ends.
    */
   public boolean carryPlayer;
   public boolean marked;
   public int userData;
   /**
    * Sequence that effectSprite switches back to whenever its current sequence reaches the last
    * frame.
    */
   private byte lookAction;
   /**
    * Offset added to animation indices in resetAction and layer 1, selecting an alternate set of
    * sequences.
    */
   public byte baseAction;
   public boolean idleWaiting;
   public byte idleAction;
   public boolean skipFrames;
   public boolean keepSkipping;
   public byte frameSkipCount;
   public byte maxSkip;
   public ScriptEngine listener;
   private ScriptEngine routeCallback;
   public String label;
   /**
    * True means the reversed walk of the current route has already been done, so the next expiry
    * moves on to another route.
    */
   private boolean reversed;
   public short yOffset;
   /**
    * -1 means none. In layer 10, once the idle animation has finished, a pending action is played
    * and the NPC returns to layer 0.
    */
   public byte pendingAction;


   public RouteNpc(BattleScene game) {
      super(game);
      this.moveAnimated = true;
      this.label = "";
      this.reversed = true;
      this.yOffset = 0;
      this.pendingAction = -1;
      this.maxSkip = 10;
      this.state = 1;
   }

   // A route is a string of two-character steps: a direction letter (U, D, L, R) and a digit counting 16-pixel tiles.
   private void buildRoute(String route, int dir) {
      // An odd length is reported and ignored, leaving the previous routeSteps and layer
      // untouched. For example, "R2U1" becomes {"R2","U1"}.
      int steps = route.length();
      if(steps % 2 != 0) {
         GameScreen.appendText("setRoute wrong:" + route);
      } else {
         steps /= 2;
         this.routeSteps = new String[steps];

         for(int i = 0; i < steps; ++i) {
            this.routeSteps[i] = route.substring(i * 2, i * 2 + 2);
         }

         this.stepIndex = 0;
         this.routePhase = 1;
         // A dir of -1 keeps the current facing as the direction restored at the end of the route.
         if(dir == -1) {
            this.savedDir = this.facing;
         } else {
            this.savedDir = (byte)dir;
         }

         // Layer 30 makes update() call stepRoute every tick.
         this.layer = 30;
      }
   }

   /**
    * Called each tick in layer 30. Phase 1 turns the current step into a pixel target, phase 2
    * walks toward it, and reaching the target returns to phase 1 with the next step.
    */
   private void stepRoute() {
      short canMove;
      int dist;
      if(this.routePhase == 1) {
         // At the route's end the facing is restored and resetAction(true) sets layer 0. A script
         // paused by setRoute is resumed, and player control is restored if state is 3.
         if(this.stepIndex >= this.routeSteps.length) {
            this.facing = this.savedDir;
            this.resetAction(true);
            if(this.routeCallback != null) {
               this.routeCallback.setRunning(true);
               if(this.state == 3) {
                  BattleScene.controllable = BattleScene.lastControllable;
               }
            }

            this.carryPlayer = false;
            this.routeSteps = null;
            return;
         }

         int dirChar = this.routeSteps[this.stepIndex].charAt(0);
         // Subtracting 48 turns '0'..'9' into 0..9. Anything else is reported, and the method
         // returns without consuming the step.
         int count = this.routeSteps[this.stepIndex].charAt(1) - 48;
         if(count < 0 || count > 9) {
            GameScreen.appendText("routeLogic step wrong:" + this.routeSteps[this.stepIndex]);
            return;
         }

         // consecutive steps in the same direction are merged into one move
         for(int i = this.stepIndex + 1; i < this.routeSteps.length && this.routeSteps[i].charAt(0) == dirChar; ++i) {
            count += this.routeSteps[i].charAt(1) - 48;
            ++this.stepIndex;
         }

         // Case labels are character codes for upper- and lower-case L, R, U, D. A count of 0 only
         // turns the NPC in place and consumes the step in the same tick. Otherwise the target
         // lies count*16 pixels away; for example, anchorX 100 with "L3" gives boundsX 52. Merging
         // "R2R3" yields 5 and leaves stepIndex on the last merged step, so the later increment
         // skips them all.
         switch(dirChar) {
         case 76:
         case 108:
            if(count == 0) {
               if(this.moveAnimated) {
                  this.playAnim(1);
               }

               ++this.stepIndex;
            } else {
               if(this.moveAnimated) {
                  this.playAnim(5);
                  this.facing = 2;
               } else {
                  this.playAnim(7);
               }

               canMove = this.anchorY;
               dist = this.anchorX - count * 16;
               this.boundsX = (short)dist;
               this.boundsY = canMove;
               this.routePhase = 2;
            }
            break;
         case 82:
         case 114:
            if(count == 0) {
               if(this.moveAnimated) {
                  this.playAnim(3);
               }

               ++this.stepIndex;
            } else {
               if(this.moveAnimated) {
                  this.playAnim(7);
                  this.facing = 3;
               } else {
                  this.playAnim(5);
               }

               canMove = this.anchorY;
               dist = count * 16 + this.anchorX;
               this.boundsX = (short)dist;
               this.boundsY = canMove;
               this.routePhase = 2;
            }
            break;
         case 85:
         case 117:
            if(count == 0) {
               if(this.moveAnimated) {
                  this.playAnim(2);
               }

               ++this.stepIndex;
            } else {
               if(this.moveAnimated) {
                  this.playAnim(6);
                  this.facing = 0;
               } else {
                  this.playAnim(4);
               }

               canMove = this.anchorX;
               dist = this.anchorY - count * 16;
               this.boundsX = (short)canMove;
               this.boundsY = (short)dist;
               this.routePhase = 2;
            }
            break;
         case 68:
         case 100:
            if(count == 0) {
               if(this.moveAnimated) {
                  this.playAnim(0);
               }

               ++this.stepIndex;
            } else {
               if(this.moveAnimated) {
                  this.playAnim(4);
                  this.facing = 1;
               } else {
                  this.playAnim(6);
               }

               canMove = this.anchorX;
               dist = this.anchorY + count * 16;
               this.boundsX = (short)canMove;
               this.boundsY = (short)dist;
               this.routePhase = 2;
            }
            break;
         // An unknown letter is reported; routePhase stays 1 and the step is not consumed.
         default:
            GameScreen.appendText("routeLogic dir wrong:" + this.routeSteps[this.stepIndex]);
         }

         this.lastDir = this.facing;
      } else if(this.routePhase == 2) {
         // The anchor moves by idleFrame horizontally and attackFrame vertically, clamped to the
         // target. For example, x 60 toward 52 at speed 3 goes 57, 54, 52.
         this.facing = this.lastDir;
         int prevX = this.anchorX;
         int modify = this.anchorY;
         if(this.anchorX < this.boundsX) {
            this.anchorX = (short)Math.min(this.anchorX + this.idleFrame, this.boundsX);
         } else if(this.anchorX > this.boundsX) {
            this.anchorX = (short)Math.max(this.anchorX - this.idleFrame, this.boundsX);
         }

         if(this.anchorY < this.boundsY) {
            this.anchorY = (short)Math.min(this.boundsY, this.anchorY + this.attackFrame);
         } else if(this.anchorY > this.boundsY) {
            this.anchorY = (short)Math.max(this.boundsY, this.anchorY - this.attackFrame);
         }

         // A patrolling NPC halts when it is the active NPC, turning opposite the player's facing
         // via ^1 (0/1 and 2/3 are opposite pairs), or when it overlaps an unblocked player.
         // Halting undoes this tick's movement and plays the standing animation; otherwise the
         // walk animation continues and savedDir follows facing.
         if(this.routing) {
            boolean stopped = false;
            if(BattleScene.activeNpc == this) {
               this.facing = (byte)(BattleScene.player.facing ^ 1);
               stopped = true;
            }

            if(!BattleScene.player.blocked && BattleScene.overlaps(this, BattleScene.player)) {
               stopped = true;
            } else {
               this.savedDir = this.facing;
               if(this.facing == 1) {
                  this.playAnim(4);
               } else if(this.facing == 0) {
                  this.playAnim(6);
               } else if(this.facing == 2) {
                  this.playAnim(5);
               } else if(this.facing == 3) {
                  this.playAnim(7);
               }
            }

            if(stopped) {
               this.anchorX = (short)prevX;
               this.anchorY = (short)modify;
               if(this.facing == 1) {
                  this.playAnim(0);
               } else if(this.facing == 0) {
                  this.playAnim(2);
               } else if(this.facing == 2) {
                  this.playAnim(1);
               } else if(this.facing == 3) {
                  this.playAnim(3);
               }
            }
         }

         // The step counts as done only when both axes have reached the target.
         if(this.anchorX == this.boundsX && this.anchorY == this.boundsY) {
            ++this.stepIndex;
            this.routePhase = 1;
         }
      }

      if(this.carryPlayer) {
         SpriteActor target = BattleScene.player;
         canMove = this.anchorX;
         dist = this.anchorY + 1;
         target.anchorX = (short)canMove;
         target.anchorY = (short)dist;
      }

   }

   /**
    * When chasing, the NPC turns toward (fromX, fromY) while it is still at least one step and
    * half its hitbox away on an axis, checking right, left, down, then up. For example, hitWidth
    * 16, idleFrame 2, anchorX 40 and fromX 50 give a difference of -10 <= -8, so it faces 3. Once
    * close enough on both axes chasing ends.
    */
   private void chaseTarget(int fromX, int fromY) {
      if(this.chasing) {
         if(Math.abs(this.anchorX - fromX) >= this.idleFrame && Math.abs(this.anchorX - fromX) >= this.hitWidth / 2 || Math.abs(this.anchorY - fromY) >= this.attackFrame && Math.abs(this.anchorY - fromY) >= this.hitHeight / 2) {
            if(this.anchorX - fromX <= -(this.hitWidth / 2) && Math.abs(this.anchorX - fromX) >= this.idleFrame) {
               this.facing = 3;
            } else if(this.anchorX - fromX >= this.hitWidth / 2 && Math.abs(this.anchorX - fromX) >= this.idleFrame) {
               this.facing = 2;
            } else if(this.anchorY - fromY <= -(this.hitHeight / 2) && Math.abs(this.anchorY - fromY) >= this.attackFrame) {
               this.facing = 1;
            } else if(this.anchorY - fromY >= this.hitHeight / 2 && Math.abs(this.anchorY - fromY) >= this.attackFrame) {
               this.facing = 0;
            }
         } else {
            this.chasing = false;
            this.resetAction(true);
         }

         // Whenever dead is false, resetAction(true) puts the NPC back in layer 0.
         if(!this.dead) {
            this.resetAction(true);
         }
      }

   }

   @Override
   public void update() {
      super.update();
      switch(this.layer) {
      // When routeDelay expires, a random entry of the current route's choice array is tried
      // first. If it names a different route, that route starts. Otherwise a negative count
      // triggers a single reversed walk, and after that the routes advance in order, wrapping to
      // 0.
      case 0:
         this.dead = false;
         if(this.routing) {
            --this.routeDelay;
            if(this.routeDelay <= 0) {
               byte[] choices = (byte[])this.routeTable.elementAt(this.routeIndex * 2 + 1);
               byte next;
               if(choices.length > 0) {
                  next = choices[GameUtil.randomBelow(choices.length)];
                  if(next != this.routeIndex) {
                     this.routeIndex = next;
                     this.buildRoute((String)this.routeTable.elementAt(this.routeIndex * 2), this.facing);
                     this.routeDelay = (byte)Math.abs(this.routeCounts[this.routeIndex]);
                     this.reversed = false;
                     return;
                  }
               }

               // a negative count means the route is walked back in reverse before moving on
               if(this.routeCounts[this.routeIndex] < 0 && !this.reversed) {
                  String steps = (String)this.routeTable.elementAt(this.routeIndex * 2);
                  StringBuffer buf = new StringBuffer();

                  // Pairs are read from the end, and each letter is swapped for its opposite in
                  // upper case; for example, "R2U1" becomes "D1L2".
                  for(int raw = steps.length() - 1; raw >= 0; raw -= 2) {
                     char dir = steps.charAt(raw - 1);
                     switch(dir) {
                     case 76:
                     case 108:
                        dir = 82;
                        break;
                     case 82:
                     case 114:
                        dir = 76;
                        break;
                     case 85:
                     case 117:
                        dir = 68;
                        break;
                     case 68:
                     case 100:
                        dir = 85;
                     }

                     buf.append(dir);
                     buf.append(steps.charAt(raw));
                  }

                  this.buildRoute(buf.toString(), this.facing);
                  this.routeDelay = (byte)Math.abs(this.routeCounts[this.routeIndex]);
                  this.reversed = true;
               } else {
                  ++this.routeIndex;
                  if(this.routeIndex >= this.routeCounts.length) {
                     this.routeIndex = 0;
                  }

                  this.buildRoute((String)this.routeTable.elementAt(this.routeIndex * 2), this.facing);
                  this.routeDelay = (byte)Math.abs(this.routeCounts[this.routeIndex]);
                  this.reversed = false;
               }
            }
         }
         break;
      // Moves one step through game.moveEntity in the facing direction. Unless dead is set or
      // currentAnim is -1, it then plays a perpendicular walk and moves along the other axis, with
      // the side chosen by currentAnim. After that it checks the chase against boundsX/boundsY.
      case 1:
         switch(this.facing) {
         case 0:
            this.playAnim(this.baseAction + 6);
            this.game.moveEntity(this, 0, -this.attackFrame);
            if(!this.dead && this.currentAnim != -1) {
               this.playAnim(this.currentAnim == 2?5:7);
               this.game.moveEntity(this, this.currentAnim == 2?-this.idleFrame:this.idleFrame, 0);
            }
            break;
         case 1:
            this.playAnim(this.baseAction + 4);
            this.game.moveEntity(this, 0, this.attackFrame);
            if(!this.dead && this.currentAnim != -1) {
               this.playAnim(this.currentAnim == 2?5:7);
               this.game.moveEntity(this, this.currentAnim == 2?-this.idleFrame:this.idleFrame, 0);
            }
            break;
         case 2:
            this.playAnim(this.baseAction + 5);
            this.game.moveEntity(this, -this.idleFrame, 0);
            if(!this.dead && this.currentAnim != -1) {
               this.playAnim(this.currentAnim == 0?6:4);
               this.game.moveEntity(this, 0, this.currentAnim == 0?-this.attackFrame:this.attackFrame);
            }
            break;
         case 3:
            this.playAnim(this.baseAction + 7);
            this.game.moveEntity(this, this.idleFrame, 0);
            if(!this.dead && this.currentAnim != -1) {
               this.playAnim(this.currentAnim == 0?6:4);
               this.game.moveEntity(this, 0, this.currentAnim == 0?-this.attackFrame:this.attackFrame);
            }
         }

         this.chaseTarget(this.boundsX, this.boundsY);
         break;
      case 10:
         // After idleAction reaches its last frame, the sprite and shadow are held on their last
         // frame each tick until pendingAction is set.
         if(this.idleWaiting) {
            if(this.pendingAction == -1) {
               this.sprite.setFrame(this.sprite.getSequenceLength() - 1);
               if(this.shadowSprite != null) {
                  this.shadowSprite.setFrame(this.shadowSprite.getSequenceLength() - 1);
               }
            } else {
               this.playAnim(this.pendingAction);
               this.layer = 0;
               this.pendingAction = -1;
            }
         } else {
            this.playAnim(this.idleAction);
            if(this.sprite.isLastFrame()) {
               this.idleWaiting = true;
            }
         }
         break;
      case 30:
         this.dead = true;
         this.stepRoute();
         break;
      // Like layer 1, but the anchor is moved directly without moveEntity, and dead stays true, so
      // chaseTarget never resets the layer.
      case 40:
         this.dead = true;
         switch(this.facing) {
         case 0:
            this.playAnim(6);
            this.anchorY -= this.attackFrame;
            break;
         case 1:
            this.playAnim(4);
            this.anchorY += this.attackFrame;
            break;
         case 2:
            this.playAnim(5);
            this.anchorX -= this.idleFrame;
            break;
         case 3:
            this.playAnim(7);
            this.anchorX += this.idleFrame;
         }

         this.chaseTarget(this.boundsX, this.boundsY);
         // After the chase ends, savedDir is restored unless it is -1, and the script paused in
         // callback is resumed and released exactly once.
         if(!this.chasing && BattleScene.callback != null) {
            if(this.savedDir != -1) {
               this.facing = this.savedDir;
               this.resetAction(true);
            }

            BattleScene.callback.setRunning(true);
            BattleScene.callback = null;
         }
      }

   }

   @Override
   public void playAnim(int index) {
      if(this.sprite != null && index < this.sprite.getSequenceCount()) {
         this.sprite.setSequence(index);
         if(this.shadowSprite != null) {
            this.shadowSprite.setSequence(index);
         }
      }

   }

   @Override
   public final void onEvent(ScriptEngine e, String event) {
      if(event.equals("addToMap")) {
         BattleScene.addTrigger(this);
      } else if(event.equals("initKSpriteX")) {
         String spriteKey = e.popString();
         this.sprite = SpriteCache.getSprite(e.popString(), spriteKey);
         SpriteCache.markDirtyByName(spriteKey);
      } else if(event.equals("faceToPlayer")) {
         playerDir = BattleScene.player.facing;
         this.facing = (byte)(playerDir ^ 1);
         switch(playerDir) {
         case 0:
            this.playAnim(0);
            break;
         case 1:
            this.playAnim(2);
            break;
         case 2:
            this.playAnim(3);
            break;
         case 3:
            this.playAnim(1);
         }
      } else if(event.equals("backToPlayer")) {
         playerDir = BattleScene.player.facing;
         this.playAnim(playerDir);
      } else if(event.equals("setAction")) {
         this.playAnim(e.popInt());
      } else {
         boolean hasCallback;
         if(event.equals("getId")) {
            e.pushInt(this.index);
         } else if(event.equals("setRoute")) {
            int dir = e.popInt();
            this.moveAnimated = e.popBoolean();
            hasCallback = e.popBoolean();
            String route = e.popString();
            boolean lock = this.moveAnimated;
            this.buildRoute(route, dir);
            this.moveAnimated = lock;
            if(hasCallback) {
               this.routeCallback = e;
               this.routeCallback.setRunning(false);
            } else {
               this.routeCallback = null;
            }
         } else if(!event.equals("moveTo")) {
            if(event.equals("setSpeed")) {
               this.attackFrame = (byte)e.popInt();
               this.idleFrame = (byte)e.popInt();
            }
         }
      }

   }

   /**
    * The first call creates the table and takes the initial routeDelay from this route. Each call
    * appends a route/choices pair and grows routeCounts by one through a copy, so two calls give 4
    * table entries and 2 counts.
    */
   public final void addRoute(String route, int delay, byte[] disturbIndices) {
      if(this.routeTable == null) {
         this.routeTable = new Vector();
         this.routeCounts = new byte[0];
         this.routeDelay = (byte)Math.abs(delay);
      }

      this.routing = true;
      this.routeTable.addElement(route);
      this.routeTable.addElement(disturbIndices);
      byte[] newArray = this.routeCounts;
      this.routeCounts = new byte[this.routeTable.size() / 2];
      System.arraycopy(newArray, 0, this.routeCounts, 0, newArray.length);
      this.routeCounts[this.routeCounts.length - 1] = (byte)delay;
   }

   /**
    * Plays the standing sequence for the facing (baseAction + 0 down, 1 left, 2 up, 3 right) and
    * sets layer 0. Without force it acts only in layer 1.
    */
   public void resetAction(boolean force) {
      if(this.layer == 1 || force) {
         this.layer = 0;
         if(this.facing == 1) {
            this.playAnim(this.baseAction + 0);
         } else if(this.facing == 0) {
            this.playAnim(this.baseAction + 2);
         } else if(this.facing == 2) {
            this.playAnim(this.baseAction + 1);
         } else if(this.facing == 3) {
            this.playAnim(this.baseAction + 3);
         }
      }

   }

   @Override
   public void moveTo(int x, int y) {
      if(this.skipFrames) {
         if(this.frameSkipCount > this.maxSkip) {
            if(this.keepSkipping) {
               return;
            }

            this.skipFrames = false;
         }

         ++this.frameSkipCount;
         if(this.frameSkipCount % 2 == 1) {
            return;
         }
      }

      super.moveTo(x, y);
      if(this.shadowSprite != null) {
         this.shadowSprite.update();
         this.shadowSprite.drawWithAnchor(x, y);
      }

      // The sprite height places the effect sprite above the NPC, and the back sprite 5 pixels
      // higher still.
      if(this.sprite != null) {
         this.yOffset = (short)this.sprite.getHeight();
      }

      if(this.effectSprite != null) {
         this.effectSprite.update();
         if(this.useExtendedMove) {
            this.effectSprite.drawAt(x, y - this.yOffset, this.moveAnim);
         } else {
            this.effectSprite.drawAt(x, y - this.yOffset, y);
         }

         if(this.effectSprite.isLastFrame()) {
            this.effectSprite.setSequence(this.lookAction);
         }
      } else if(this.layer == 0 && (BattleScene.activeNpc != this && this.backSprite != null)) {
         this.backSprite.update();
         this.backSprite.drawAt(x, y - this.yOffset - 5, y);
      }

   }

   public final void setState(int value) {
      // The value chosen here selects which branch of update() runs on later ticks.
      this.layer = (byte)value;
   }

   public final void setLookAction(int action) {
      // Only action 5 takes effect at once; any other action is applied when the current effect
      // sequence reaches its last frame.
      if(this.effectSprite != null) {
         this.lookAction = (byte)action;
         if(action == 5) {
            this.effectSprite.setSequence(action);
         }
      } else {
         GameScreen.appendText("setLookAction wrong: null");
      }

   }
}
