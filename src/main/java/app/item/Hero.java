/*
 * Runs one battle actor, the player or an enemy, through its per-frame states, draws it with its
 * effect sprites, and keeps its stats, experience and drops. The player's stats come from actor.db
 * through loadActor and an enemy's from enemy.db through loadFromEnemy. update advances
 * battleState (fallen or waiting to respawn), actionState (the passive effect) and the action held
 * in layer (attack combo, skill cast, hit, fall, rising from the ground, level-up). moveTo is
 * called with screen coordinates and does the drawing, including the combo counter HUD and the
 * floating damage numbers. The static fields are shared by every instance. The growth methods feed
 * expTotal, which calcPower adds to the equipment power.
 */
package app.item;

import com.basic.ConfigData;
import com.basic.DataTable;
import com.basic.Flags;
import com.basic.GameScreen;
import com.basic.GameUtil;
import com.basic.SpriteCache;
import com.basic.Sprite;
import com.tencent.webnet.WebNetInterface;
import game.battle.BattleScene;
import game.battle.GameMenu;
import game.battle.TextMenu;

import java.util.Vector;

public final class Hero extends RouteNpc {
   /**
    * Percent added on top of baseAttack in getPhysicalDefense and on top of defenseStat in
    * getDefense; it is static, so every instance uses the same value.
    */
   public static short defenseBonusPct;
   /**
    * Multiplied by hpLevel in recalcHp to give exHp, the extra hit points added to maxHp.
    */
   public static short hpPct;
   /**
    * Percent of defenseBonus stored in equipBonus by loadActor, levelUp and recalcBonus.
    */
   public static short skillPct;
   public static short critDamagePct;
   /**
    * Loaded by the first getEnemyRecord call and kept for the rest of the run.
    */
   public static DataTable enemyDb;
   /**
    * Hit counter shown by moveTo for the state 3 actor; moveTo sets it back to 0 once it stays
    * unchanged for more than maxCombo draws.
    */
   public static int comboCount;
   /**
    * Points of offsetX gained per point given to addAttack on difficulty 0, or per point given to
    * addDefense on difficulty 1.
    */
   public static short growthRate;
   /**
    * Percent added on top of offsetX in getAttack.
    */
   public static short attackBonusPct;
   /**
    * Set when the fallen player answers the dialog with the second choice; the next frame on which
    * stateTimer is above 20 then runs the exit script and leaves the dungeon.
    */
   private static boolean pendingSelect;
   /**
    * comboCount as it was on the previous HUD draw; an equal value means no new hit, which picks
    * the small digits and grows comboStreak.
    */
   private static int lastComboCount;
   /**
    * While the fallen player has this set, update reads GameScreen.selectedOption as the answer to
    * the item menu.
    */
   public static boolean selecting;
   /**
    * Incremented once per tryDrop call; from 100 on, each kill checks achievement 2.
    */
   public static int killCount = 0;
   /**
    * Counts the items used from the fallen player's menu; each use checks achievement 7.
    */
   public static int captureCount = 0;
   /**
    * Frames an enemy waits in battleState 2 before it respawns.
    */
   public static short castDelay = 20;
   /**
    * Counts levelUp calls; loadActor sets it back to 0.
    */
   public static short levelUps = 0;
   /**
    * Level ceiling checked by levelUpAll, levelUp, levelUpTo and the experience message in
    * tryDrop.
    */
   private static short maxLevel = 60;
   /**
    * Extra level ceiling for levelUpAll; 0 means that only maxLevel applies.
    */
   private static short levelCap = 0;
   private static byte tickCounter = 0;
   /**
    * Multiplier on the experience gained and on every drop chance in tryDrop.
    */
   public static byte damageMultiplier = 1;
   /**
    * Distance the caster moves per frame on the first two frames of a skill with effectType 2.
    */
   private static int healAmount = 32;
   /**
    * Finisher effect for the player's third combo hit; its effectType chooses comboAnim and the
    * step table, and moveTo draws its sprite while comboStep is 2.
    */
   public SkillEffect partner;
   public SkillEffect secondPartner;
   public int hitTimer;
   public int hitX;
   public int hitY;
   public int hitFrame;
   public short bonusPower;
   public short hpBase;
   public short magicDef;
   public short hpThreshold;
   public byte ai;
   public boolean isFlying;
   public boolean hasOverlay;
   public boolean idle;
   public short equipBonus;
   public short extraSpeed;
   public short extraAtk;
   public short extraRange;
   public short extraGrowth;
   public short moveBase;
   public short attackGrowth;
   public short defenseBonus;
   public short baseDefense;
   public short hpLevel;
   public short baseAttack;
   public short defenseStat;
   /**
    * Each growth point from addAttack, addDefense, addBaseDefense or addMaxHpLevel adds 15;
    * calcPower starts from this sum.
    */
   public int expTotal;
   public short resetCount;
   /**
    * Texts to float above the actor; entry i belongs to entry i of floatPositions, so both vectors
    * must always be changed together.
    */
   public Vector floatTexts;
   public short spawnX2;
   public short extraDef;
   public boolean invincible;
   public byte animStep;
   public byte comboStep;
   public short alertRange;
   public short alertRangeY;
   public short spawnDelay;
   public int exHp;
   public short maxRage;
   public int hp;
   /**
    * Kept between 0 and maxRage by addRage.
    */
   public short rage;
   /**
    * Lower bound that healHp keeps hp at after clamping.
    */
   public short shieldValue;
   private short bodyHeight;
   private Sprite passivityEffect;
   private Sprite auxSprite;
   private boolean hidden;
   /**
    * How many pixels of the body have risen out of the ground during layer 6; moveTo moves the
    * clip line down by this amount.
    */
   private short riseOffset;
   public short stateTimer;
   private int comboAnim;
   /**
    * Field 30 of the enemy record; tryDrop adds it, times the stage multiplier, to the dungeon
    * score.
    */
   private int killScore;
   private int maxHp;
   /**
    * Each entry is a short[6] holding x, y, step x, step y, age in frames and a crit flag of 0 or
    * 1.
    */
   private Vector floatPositions;
   private short goldBase;
   private int dropItemId;
   private byte chestId;
   private short dropSkillId;
   private short goldChance;
   private short dropChance;
   private short chestChance;
   private short dropSkillChance;
   private byte stateCode;
   private Sprite levelUpEffect;
   public boolean pendingPassive;
   public boolean pendingLevelUp;
   public boolean dying;
   private Sprite markEffect;
   private Sprite deathEffect;
   /**
    * Backpack indices from Item.uniqueIndices offered to the fallen player; the option menu lists
    * their names in this order.
    */
   private int[] selectedIds;
   /**
    * Number of HUD draws in a row without a new combo hit.
    */
   private int comboStreak;
   /**
    * Step counter whose cube gives the slide offset of the combo panel.
    */
   private int comboPhase;
   public short animFrame;
   public short animEnd;
   public int cooldown;
   public Sprite weaponEffect;
   public Sprite auraEffect;
   public Sprite guardEffect;
   public Sprite tailEffect;
   /**
    * 1 plays the passive effect, with update counting animFrame up to animEnd; moveTo sets it back
    * to 0 when hp reaches 0.
    */
   public byte actionState = 0;
   /**
    * 0 is normal play, 1 is fallen (menu for the player, loot and timeout for an enemy), 2 is an
    * enemy waiting to respawn.
    */
   public byte battleState = 0;
   /**
    * Respawns left; each respawn from battleState 2 uses one.
    */
   public byte charges = 0;
   public boolean disabled = false;
   /**
    * loadActor leaves this at 0, while loadFromEnemy reads it from field 19; the branches treat 0
    * as the player.
    */
   public byte unitType = 0;
   public short baseAtk = 20;
   public short baseDef = 20;
   public byte hitRange = 30;
   public byte hitHeight2 = 20;
   public boolean guarded = false;
   public short maxMoveX = 100;
   public short maxMoveY = 100;
   public short moveSpeedX = 70;
   public short moveSpeedY = 70;
   public byte subType = 0;
   public byte subState = 0;
   private byte depth = 7;
   public String displayName = "凯文";
   public short level = 1;
   public int expPending = 0;
   /**
    * -1 lets tryDrop roll the random drops; setFixedDrop stores any other value, and a
    * non-negative one becomes the only drop.
    */
   public byte fixedDropId = -1;
   /**
    * 0 slides the combo panel in, 1 slides it out, 2 hides it.
    */
   private byte comboMode = 2;
   /**
    * Number of unchanged HUD draws the combo survives.
    */
   private int maxCombo = 30;
   /**
    * Per-frame step distances used in the attack (layer 2) and hit (layer 4) actions; the frame
    * index is clamped to the last entry, so a short table repeats its last step.
    */
   public short[] skillDamages = new short[7];

   /**
    * Starts facing 1, the direction that update maps to moving toward larger y.
    */
   public Hero(BattleScene scene) {
      super(scene);
      this.facing = 1;
   }

   /**
    * Returns the enemy.db row whose key is the decimal form of cardId, split into fields.
    */
   public static String[] getEnemyRecord(int cardId) {
      if (enemyDb == null) {
         enemyDb = GameUtil.loadTable("/gamedb/enemy.db");
      }

      return GameUtil.getRowStrings(enemyDb, "" + cardId);
   }

   /**
    * Runs the "touch" function of the mfcsz script, drops the dungeon stage and ends the pause;
    * update repeats the same three steps inline where the player leaves a dungeon.
    */
   public static void finishTouch() {
      SpriteCache.loadScript("/npc/mfcsz.s", GameScreen.mapScreen).callFunctionByName("touch");
      GameScreen.mapScreen.dungeonStage = null;
      GameScreen.endPause();
   }

   /**
    * Draws and advances each floating text once. It walks from the end so removing entry i never
    * shifts an entry not yet visited. Age decides the style: crit entries draw with font 118 up to
    * age 4 and 119 up to 8 and move two steps a frame, while normal entries draw with 115 at age 0
    * and stand still, with 116 up to 7 and with 117 at 8 and move one step. With step y -1, a
    * normal text rises 8 pixels in its 9 frames.
    */
   private void showFloatTexts() {
      if (this.floatTexts != null) {
         for(int i = this.floatTexts.size() - 1; i >= 0; --i) {
            short[] floatText = (short[])this.floatPositions.elementAt(i);
            // Entries live for ages 0 through 8 and are removed from both vectors on the draw
            // after that.
            if (floatText[4] <= 8) {
               String text = (String)this.floatTexts.elementAt(i);
               // A value of 0 is drawn as sprite frame 0 for ages 0 to 4 and frame 16 at age 5,
               // and as nothing after that, though it keeps moving.
               if (text.equals("0")) {
                  if (floatText[4] <= 4) {
                     SpriteCache.drawSpriteAt(floatText[0] - BattleScene.camera.getViewX(), floatText[1] - BattleScene.camera.getViewY(), 0);
                  } else if (floatText[4] <= 5) {
                     SpriteCache.drawSpriteAt(floatText[0] - BattleScene.camera.getViewX(), floatText[1] - BattleScene.camera.getViewY(), 16);
                  }

                  floatText[0] += floatText[2] * 2;
                  floatText[1] += floatText[3] * 2;
               } else if (floatText[5] == 1) {
                  if (floatText[4] <= 4) {
                     GameUtil.drawNumber(118, text, floatText[0] - BattleScene.camera.getViewX(), floatText[1] - BattleScene.camera.getViewY(), 14, 15, 2000, 0, 0);
                  } else if (floatText[4] <= 8) {
                     GameUtil.drawNumber(119, text, floatText[0] - BattleScene.camera.getViewX(), floatText[1] - BattleScene.camera.getViewY(), 14, 15, 2000, 0, 0);
                  }

                  floatText[0] += floatText[2] * 2;
                  floatText[1] += floatText[3] * 2;
               } else if (floatText[4] <= 0) {
                  GameUtil.drawNumber(115, text, floatText[0] - BattleScene.camera.getViewX(), floatText[1] - BattleScene.camera.getViewY(), 10, 10, 2000, 0, 0);
               } else {
                  if (floatText[4] <= 7) {
                     GameUtil.drawNumber(116, text, floatText[0] - BattleScene.camera.getViewX(), floatText[1] - BattleScene.camera.getViewY(), 10, 10, 2000, 0, 0);
                  } else if (floatText[4] <= 8) {
                     GameUtil.drawNumber(117, text, floatText[0] - BattleScene.camera.getViewX(), floatText[1] - BattleScene.camera.getViewY(), 10, 10, 2000, 0, 0);
                  }

                  floatText[0] += floatText[2];
                  floatText[1] += floatText[3];
               }

               // The age is stored in the array itself; setElementAt puts the same array back.
               ++floatText[4];
               this.floatPositions.setElementAt(floatText, i);
            } else {
               this.floatTexts.removeElementAt(i);
               this.floatPositions.removeElementAt(i);
            }
         }
      }

   }

   /**
    * Spends pending experience on levels: while below maxLevel and below a non-zero levelCap, it
    * takes away sumExp(level) for the current level and calls levelUp. The recursion repeats until
    * the rest is too small, so one large gain can give several levels in one call. pendingLevelUp
    * starts the level-up effect on the next update.
    */
   private void levelUpAll() {
      if (this.level < maxLevel && (this.level < levelCap || levelCap == 0)) {
         int need = this.sumExp(this.level);
         if (this.expPending >= need) {
            this.expPending -= need;
            if (this.level >= 60) {
               this.expPending = 0;
            }

            this.levelUp();
            this.levelUpAll();
            this.pendingLevelUp = true;
         }
      }

   }

   /**
    * Per-frame logic. The battleState branches run first and usually return; after them come the
    * passive action, the cooldown and effect updates, the level-up start, super.update, the dying
    * slide and finally the action chosen by layer.
    */
   @Override
   public final void update() {
      // Fallen: the player waits for a dialog answer and then an item choice, while an enemy only
      // counts down to battleState 2.
      if (this.battleState == 1) {
         if (this.unitType == 0) {
            if (GameScreen.dialogActive) {
               // The first choice (or its flag bit) builds the option menu from the offered item
               // names plus one closing entry, so the last index always means no item.
               if (Flags.consume(262144) || GameScreen.dialogChoice == 1) {
                  GameScreen.clearDialog(false);
                  StringBuffer sb = new StringBuffer();

                  for(int i = 0; i < this.selectedIds.length; ++i) {
                     sb.append(Item.backpack[this.selectedIds[i]].name + ",");
                  }

                  GameScreen.showOptionMenu(sb.append("取消").toString());
                  TextMenu.enabled = true;
               } else if (Flags.consume(524288) || GameScreen.dialogChoice == 2) {
                  pendingSelect = true;
                  GameScreen.clearDialog(true);
               } else {
                  // While the dialog is open and unanswered, nothing else in the frame runs.
                  return;
               }
            }

            // A fallen player who has neither chosen an item menu nor asked to leave stops here
            // each frame, so its timer does not run.
            if (!selecting && !pendingSelect) {
               return;
            }
         }

         // stateTimer counts frames in the fallen state; after 20 an enemy moves to battleState 2,
         // which restarts the timer for castDelay.
         ++this.stateTimer;
         if (this.stateTimer > 20) {
            if (this.unitType == 0) {
               if (pendingSelect) {
                  pendingSelect = false;
                  SpriteCache.loadScript("/npc/mfcsz.s", GameScreen.mapScreen).callFunctionByName("touch");
                  GameScreen.mapScreen.dungeonStage = null;
                  GameScreen.endPause();
               }
            } else {
               this.battleState = 2;
               this.stateTimer = 0;
            }
         }

         // Enemies and a player not yet picking an item only advance the sprite.
         if (this.unitType != 0 || !selecting) {
            this.sprite.update();
            return;
         }

         // An index inside selectedIds picks an item and revives the player; the closing entry
         // leaves the dungeon.
         if (GameScreen.selectedOption < this.selectedIds.length) {
            this.cooldown = 120;
            this.battleState = 0;
            this.resetAction(true);
            GameScreen.pointerVisible = true;
            // Hit points and rage return as the item's value in percent of their maximums; value
            // 50 with maxHp 400 and exHp 100 gives 250 hp.
            this.hp = (short)(Item.backpack[this.selectedIds[GameScreen.selectedOption]].value * (this.maxHp + this.exHp) / 100);
            this.rage = (short)(Item.backpack[this.selectedIds[GameScreen.selectedOption]].value * this.maxRage / 100);
            if (this.game.dungeonStage != null) {
               // Integer scoring: a value below 100 turns a score of 1000 into 950, exactly 100
               // turns it into 1100 and clears debuff, and above 100 only clears debuff.
               if (Item.backpack[this.selectedIds[GameScreen.selectedOption]].value < 100) {
                  this.game.dungeonStage.score = this.game.dungeonStage.score * 95 / 100;
               } else {
                  if (Item.backpack[this.selectedIds[GameScreen.selectedOption]].value == 100) {
                     this.game.dungeonStage.score = this.game.dungeonStage.score * 11 / 10;
                  }

                  this.game.dungeonStage.debuff = 0;
               }
            }

            // The used item leaves the backpack before the capture count and its achievement
            // check.
            Item.removeBackpack(this.selectedIds[GameScreen.selectedOption]);
            ++captureCount;
            GameMenu.checkAchievements(7, captureCount);
         } else {
            SpriteCache.loadScript("/npc/mfcsz.s", GameScreen.mapScreen).callFunctionByName("touch");
            GameScreen.mapScreen.dungeonStage = null;
            GameScreen.endPause();
         }
      } else if (this.battleState == 2) {
         if (this.stateTimer > castDelay && this.charges > 0) {
            --this.charges;
            this.hp = this.maxHp + this.exHp;
            this.anchorX = this.spawnX;
            this.anchorY = this.spawnY;
            this.facing = 1;
            this.layer = 6;
            // setCarried hides the body and pushes it below the ground line; layer 6 then raises
            // it while the cxdh sprite plays.
            this.setCarried(SpriteCache.getSprite("/cxdh.sprite", "/cxdh.png"));
            this.battleState = 0;
            this.stateTimer = 0;
            return;
         }

         ++this.stateTimer;
         return;
      }

      // The first frame of a passive action drops any other action and plays idle; the action ends
      // after animEnd frames.
      switch(this.actionState) {
      case 1:
         if (this.layer != 0) {
            this.layer = 0;
            this.resetAction(true);
         }

         ++this.animFrame;
         if (this.animFrame > this.animEnd) {
            this.actionState = 0;
            this.animFrame = 0;
            this.animEnd = 0;
         }
         break;
      default:
         break;
      }

      // The actor is idle only when the cooldown has run out and it is not blocked; a blocked
      // actor keeps counting the cooldown down.
      if (this.cooldown <= 0 && !this.blocked) {
         this.idle = true;
      } else {
         --this.cooldown;
         this.idle = false;
      }

      if (this.weaponEffect != null) {
         this.weaponEffect.update();
      }

      if (this.auraEffect != null) {
         this.auraEffect.update();
      }

      if (this.guardEffect != null) {
         this.guardEffect.update();
      }

      if (this.partner != null) {
         this.partner.sprite.update();
      }

      // Starts the level-up effect unless a skill (layer 3) or the effect itself (layer 7) is
      // running; it pauses the game and takes control away until moveTo sees the effect finish.
      if (this.pendingLevelUp && this.layer != 3 && this.layer != 7) {
         this.layer = 7;
         this.levelUpEffect = SpriteCache.getSprite("/shengji.sprite", "/shengji.png");
         this.stateCode = -2;
         if (!this.blocked) {
            this.playAnim(16);
         }

         GameMenu.checkAchievements(0, this.level);
         BattleScene.controllable = false;
         GameScreen.beginPause();
      }

      super.update();
      // The dying slide lowers baseOffset by 8 a frame; from 0 it reaches -32 on the fourth frame,
      // which ends the slide and drops the death effect.
      if (this.dying) {
         this.baseOffset = (byte)(this.baseOffset - 8);
         if (this.baseOffset < -31) {
            this.baseOffset = 0;
            this.resetAction(true);
            this.dying = false;
            this.deathEffect = null;
         }
      }

      // The action selected by layer: 2 attack, 3 skill cast, 4 hit, 5 fall, 6 rise from the
      // ground.
      switch(this.layer) {
      case 2:
         {
            // Type 6 units, and type 3 units outside subtypes 2, 3, 4 and 6 to 10, have no attack
            // motion here.
            if (this.unitType == 3 && this.subType != 2 && this.subType != 3 && this.subType != 4 && this.subType != 6 && this.subType != 7 && this.subType != 8 && this.subType != 9 && this.subType != 10 || this.unitType == 6) {
               break;
            }

            // Outside the finisher the player gets an all-zero step table, so its basic hits do
            // not move it.
            if (this.unitType == 0 && this.comboStep != 2) {
               this.skillDamages = new short[7];
            }

            int frameIdx = this.sprite.getFrameIndex() < this.skillDamages.length ? this.sprite.getFrameIndex() : this.skillDamages.length - 1;
            if (this.facing == 1) {
               // Facings 1, 0, 2 and 3 use the base attack animation plus 0, 4, 2 and 6 for the
               // player's basic hits (8 to 15), plus 0, 2, 1 and 3 for the finisher and others,
               // and move toward +y, -y, -x and +x in that order.
               this.playAnim(this.unitType == 0 ? (this.comboStep == 2 ? this.comboAnim : this.comboStep + 8) : 8);
               this.game.moveEntity(this, 0, this.skillDamages[frameIdx]);
            } else if (this.facing == 0) {
               this.playAnim(this.unitType == 0 ? (this.comboStep == 2 ? this.comboAnim + 2 : this.comboStep + 12) : 10);
               this.game.moveEntity(this, 0, -this.skillDamages[frameIdx]);
            } else if (this.facing == 2) {
               this.playAnim(this.unitType == 0 ? (this.comboStep == 2 ? this.comboAnim + 1 : this.comboStep + 10) : 9);
               this.game.moveEntity(this, -this.skillDamages[frameIdx], 0);
            } else if (this.facing == 3) {
               this.playAnim(this.unitType == 0 ? (this.comboStep == 2 ? this.comboAnim + 3 : this.comboStep + 14) : 11);
               this.game.moveEntity(this, this.skillDamages[frameIdx], 0);
            }

            // At the end of each loop of the animation the player moves to the next combo step,
            // while an enemy or a player whose animStep is too low ends the attack.
            if (this.sprite.tickRepeat()) {
               if (this.unitType == 0 && this.animStep >= this.sprite.getSequenceLength() - 2) {
                  this.animStep = 0;
                  // The step cycles 0, 1, 2, 0; step 2 is the finisher, which needs a partner, and
                  // without one the count returns to 0.
                  this.comboStep = (byte)((this.comboStep + 1) % 3);
                  if (this.comboStep == 2) {
                     if (this.partner != null) {
                        // The partner's effectType picks the finisher animation and its steps;
                        // type 5, for example, plays animation 25 when facing 1 and 27 when facing
                        // 0 and moves 1, 2 and 3 pixels on its first three frames. Other types
                        // keep the previous comboAnim and table.
                        switch(this.partner.effectType) {
                        case 5:
                           this.comboAnim = 25;
                           this.skillDamages = new short[]{1, 2, 3, 0, 0, 0, 0};
                           break;
                        case 7:
                           this.comboAnim = 46;
                           this.skillDamages = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 0};
                           break;
                        case 28:
                           this.comboAnim = 25;
                           this.skillDamages = new short[]{0, 0, -1, 0, 0, 0, 0};
                           break;
                        case 29:
                           this.comboAnim = 46;
                           this.skillDamages = new short[]{0, 0, 0, 0, 0, 0, -2};
                           break;
                        default:
                           break;
                        }

                        if (this.facing == 1) {
                           this.playAnim(this.comboAnim);
                           this.partner.sprite.setSequence(0);
                        } else if (this.facing == 0) {
                           this.playAnim(this.comboAnim + 2);
                           this.partner.sprite.setSequence(2);
                        } else if (this.facing == 2) {
                           this.playAnim(this.comboAnim + 1);
                           this.partner.sprite.setSequence(1);
                        } else if (this.facing == 3) {
                           this.playAnim(this.comboAnim + 3);
                           this.partner.sprite.setSequence(3);
                        }

                        // The partner effect restarts on its first frame in the sequence matching
                        // the facing.
                        this.partner.sprite.setFrame(0);
                     } else {
                        this.comboStep = 0;
                     }
                  }

                  // Steps 0 and 1 replay the basic hit animation for the new step.
                  if (this.comboStep != 2) {
                     if (this.facing == 1) {
                        this.playAnim(this.comboStep + 8);
                     } else if (this.facing == 0) {
                        this.playAnim(this.comboStep + 12);
                     } else if (this.facing == 2) {
                        this.playAnim(this.comboStep + 10);
                     } else if (this.facing == 3) {
                        this.playAnim(this.comboStep + 14);
                     }
                  }
               } else {
                  this.resetAction(true);
                  this.comboStep = 0;
                  this.animStep = 0;
               }
            }

            // Type 1 units with a subType above 10 shake the screen on frame 7 of their attack.
            if (this.unitType == 1 && this.subType > 10 && this.sprite.getFrameIndex() == 7) {
               BattleScene.startShake(1, 2, 2);
            }
            break;
         }
      // Skill cast. Enemies step through animStep: step 0 plays the wind-up (28 to 31) and at its
      // end the attack animation and queues the scene's active skill, step 1 ends the cast, and
      // step 4 plays 32 to 35 and queues the skill again. The player plays the skill's own
      // animation until its last frame.
      case 3:
         if (this.unitType != 3 && this.unitType != 6) {
            if (this.unitType != 0) {
               if (this.animStep == 0 || this.animStep == 4) {
                  if (this.facing == 1) {
                     this.playAnim(this.animStep + 28);
                  } else if (this.facing == 0) {
                     this.playAnim(this.animStep + 30);
                  } else if (this.facing == 2) {
                     this.playAnim(this.animStep + 29);
                  } else if (this.facing == 3) {
                     this.playAnim(this.animStep + 31);
                  }
               }
            } else if (this.unitType != 0) {
               if (this.facing == 1) {
                  this.playAnim(20);
               } else if (this.facing == 0) {
                  this.playAnim(22);
               } else if (this.facing == 2) {
                  this.playAnim(21);
               } else if (this.facing == 3) {
                  this.playAnim(23);
               }
            }

            // A cooldown of 1 keeps the actor from being idle during the whole cast.
            this.cooldown = 1;
            this.idle = false;
            if (this.unitType != 0 && this.sprite.tickRepeat()) {
               if (this.animStep == 0) {
                  if (this.facing == 1) {
                     this.playAnim(8);
                  } else if (this.facing == 0) {
                     this.playAnim(12);
                  } else if (this.facing == 2) {
                     this.playAnim(10);
                  } else if (this.facing == 3) {
                     this.playAnim(14);
                  }

                  // subType 6 enemies cast activeSkill2; all others cast activeSkill.
                  if (this.subType == 6) {
                     BattleScene.queueSkill(BattleScene.activeSkill2);
                  } else {
                     BattleScene.queueSkill(BattleScene.activeSkill);
                  }
               } else if (this.animStep == 1) {
                  this.resetAction(true);
               } else if (this.animStep == 4) {
                  if (this.subType == 6) {
                     BattleScene.queueSkill(BattleScene.activeSkill2);
                  } else {
                     BattleScene.queueSkill(BattleScene.activeSkill);
                  }
               }

               // animStep moves on once per animation loop, so step 1 ends the cast right after
               // the first queued skill.
               ++this.animStep;
               break;
            }

            if (this.unitType == 0) {
               // manaCost stays -1 for effectType 7 and unlisted types; here it only decides
               // whether the skill sprite is taken as guardEffect.
               int manaCost = -1;
               int animId;
               switch(BattleScene.activeSkill.effectType) {
               case 1:
                  animId = 50;
                  manaCost = 21;
                  break;
               case 2:
                  animId = 29;
                  manaCost = 5;
                  break;
               case 3:
                  animId = 45;
                  manaCost = 0;
                  break;
               case 4:
                  animId = 33;
                  manaCost = 1;
                  break;
               case 5:
                  animId = 25;
                  manaCost = 4;
                  break;
               case 6:
                  animId = 41;
                  manaCost = 3;
                  break;
               case 7:
                  animId = 0;
                  break;
               case 8:
                  animId = 37;
                  manaCost = 2;
                  break;
               case 30:
                  animId = 37;
                  manaCost = 2;
                  break;
               case 31:
                  animId = 33;
                  manaCost = 2;
                  break;
               case 32:
                  animId = 41;
                  manaCost = 2;
                  break;
               case 33:
                  animId = 50;
                  manaCost = 2;
                  break;
               case 34:
                  animId = 29;
                  manaCost = 2;
                  break;
               case 35:
                  animId = 54;
                  manaCost = 2;
                  break;
               default:
                  animId = 0;
                  break;
               }

               // The skill sprite is attached and rewound only once per cast, because guardEffect
               // stays set until the last frame clears it.
               if (manaCost != -1 && this.guardEffect == null) {
                  this.guardEffect = BattleScene.activeSkill.sprite;
                  this.guardEffect.setFrame(0);
               }

               // Type 3 ignores facing and always uses the base anim and sequence 0. Without a
               // guardEffect (types 7 and unlisted) only the caster's anim plays.
               if (BattleScene.activeSkill.effectType == 3) {
                  this.playAnim(animId);
                  if (this.guardEffect != null) this.guardEffect.setSequence(0);
               } else if (this.facing == 1) {
                  this.playAnim(animId);
                  if (this.guardEffect != null) this.guardEffect.setSequence(0);
               } else if (this.facing == 0) {
                  this.playAnim(animId + 2);
                  if (this.guardEffect != null) this.guardEffect.setSequence(2);
               } else if (this.facing == 2) {
                  this.playAnim(animId + 1);
                  if (this.guardEffect != null) this.guardEffect.setSequence(1);
               } else if (this.facing == 3) {
                  this.playAnim(animId + 3);
                  if (this.guardEffect != null) this.guardEffect.setSequence(3);
               }

               // x is a step along the facing for this frame: type 2 moves healAmount on frames 0
               // and 1, type 5 moves 0, 2 and 4 on frames 0 to 2, type 32 moves 2 on frame 6, and
               // type 35 moves back 2 on frames 2 to 9. Types 8 and 30 shake on frames 4 and 5,
               // and type 4 flashes on frames 0 and 6.
               int x = 0;
               if (BattleScene.activeSkill.effectType == 8 && this.sprite.getFrameIndex() == 4) {
                  BattleScene.startShake(1, 2, 2);
               } else if (BattleScene.activeSkill.effectType == 2) {
                  if (this.sprite.getFrameIndex() < 2) {
                     x = healAmount;
                  }
               } else if (BattleScene.activeSkill.effectType == 5) {
                  if (this.sprite.getFrameIndex() < 3) {
                     x = this.sprite.getFrameIndex() * 2;
                  }
               } else if (BattleScene.activeSkill.effectType == 4) {
                  if (this.sprite.getFrameIndex() == 0 || this.sprite.getFrameIndex() == 6) {
                     BattleScene.triggerFlash();
                  }
               } else if (BattleScene.activeSkill.effectType == 32) {
                  if (this.sprite.getFrameIndex() == 6) {
                     BattleScene.startShake(1, 2, 2);
                     x = 2;
                  }
               } else if (BattleScene.activeSkill.effectType == 30) {
                  if (this.sprite.getFrameIndex() == 5) {
                     BattleScene.startShake(1, 2, 2);
                  }
               } else if (BattleScene.activeSkill.effectType == 35 && this.sprite.getFrameIndex() >= 2 && this.sprite.getFrameIndex() <= 9) {
                  x = -2;
               }

               // Same direction mapping as the attack: facing 1 adds to y, 0 takes away from y, 2
               // takes away from x and 3 adds to x.
               if (x != 0) {
                  if (this.facing == 1) {
                     this.game.moveEntity(this, 0, x);
                  } else if (this.facing == 0) {
                     this.game.moveEntity(this, 0, -x);
                  } else if (this.facing == 2) {
                     this.game.moveEntity(this, -x, 0);
                  } else if (this.facing == 3) {
                     this.game.moveEntity(this, x, 0);
                  }
               }

               // Clearing activeSkill and restoring controllable ends the cast for the whole scene.
               if (this.sprite.isLastFrame()) {
                  this.resetAction(true);
                  BattleScene.activeSkill = null;
                  this.guardEffect = null;
                  BattleScene.controllable = BattleScene.lastControllable;
               }
            }
         }
         break;
      // Hit reaction. Type 3 units outside the listed subtypes skip the knockback and go straight
      // to the fall (at 0 hp) or back to layer 0.
      case 4:
         if (this.unitType != 6) {
            if (this.unitType == 3 && this.subType != 2 && this.subType != 3 && this.subType != 4 && this.subType != 6 && this.subType != 7 && this.subType != 8 && this.subType != 9 && this.subType != 10) {
               if (this.hp <= 0) {
                  this.layer = 5;
                  BattleScene.bossDefeated = false;
                  break;
               }

               this.layer = 0;
               break;
            }

            // Knockback runs opposite to the attack direction, so a unit facing 1 is pushed toward
            // -y by the step table.
            int frameIdx = this.sprite.getFrameIndex() < this.skillDamages.length ? this.sprite.getFrameIndex() : this.skillDamages.length - 1;
            if (this.facing == 1) {
               this.playAnim(this.unitType == 0 ? 17 : 12);
               this.game.moveEntity(this, 0, -this.skillDamages[frameIdx]);
            } else if (this.facing == 0) {
               this.playAnim(this.unitType == 0 ? 19 : 14);
               this.game.moveEntity(this, 0, this.skillDamages[frameIdx]);
            } else if (this.facing == 2) {
               this.playAnim(this.unitType == 0 ? 18 : 13);
               this.game.moveEntity(this, this.skillDamages[frameIdx], 0);
            } else if (this.facing == 3) {
               this.playAnim(this.unitType == 0 ? 20 : 15);
               this.game.moveEntity(this, -this.skillDamages[frameIdx], 0);
            }

            // When the hit animation loops, a unit at 0 hp starts to fall; otherwise a pending
            // passive action starts and the unit returns to idle.
            if (this.sprite.tickRepeat()) {
               this.animStep = 0;
               if (this.hp <= 0) {
                  this.layer = 5;
                  if (this.unitType == 3) {
                     BattleScene.bossDefeated = false;
                  }

                  this.stateTimer = 0;
                  break;
               }

               if (this.pendingPassive) {
                  this.actionState = 1;
                  this.pendingPassive = false;
               }

               this.resetAction(true);
            }
         }
         break;
      case 5:
         {
            // Type 6 units, and type 3 units other than subtypes 3 and 10, have no falling motion.
            if (this.unitType == 3 && this.subType != 3 && this.subType != 10 || this.unitType == 6) {
               break;
            }

            // The fall slides the unit back against its facing by 6, 4, 3 and 2 pixels on frames 0
            // to 3 and then stops; frames past the table use entry 5.
            int[] fallSpeed = new int[]{6, 4, 3, 2, 0, 0};
            int frameIdx = this.sprite.getFrameIndex();
            if (frameIdx >= fallSpeed.length) {
               frameIdx = 5;
            }

            if (this.facing == 1) {
               this.playAnim(this.unitType == 0 ? 21 : 16);
               this.game.moveEntity(this, 0, -fallSpeed[frameIdx]);
            } else if (this.facing == 0) {
               this.playAnim(this.unitType == 0 ? 23 : 18);
               this.game.moveEntity(this, 0, fallSpeed[frameIdx]);
            } else if (this.facing == 2) {
               this.playAnim(this.unitType == 0 ? 22 : 17);
               this.game.moveEntity(this, fallSpeed[frameIdx], 0);
            } else if (this.facing == 3) {
               this.playAnim(this.unitType == 0 ? 24 : 19);
               this.game.moveEntity(this, -fallSpeed[frameIdx], 0);
            }

            // Large type 1 units shake the screen on frame 4 of the fall.
            if (this.unitType == 1 && this.subType > 10 && this.sprite.getFrameIndex() == 4) {
               BattleScene.startShake(1, 2, 2);
            }

            // When the fall loops, every unit except type 3 becomes fallen: an enemy drops its
            // loot, while the player either gets the item dialog or the exit in a dungeon, or,
            // outside one, uploads its score and returns to the main menu.
            if (this.sprite.tickRepeat() && this.unitType != 3) {
               this.stateTimer = 0;
               if (this.unitType != 0) {
                  this.battleState = 1;
                  this.tryDrop();
                  break;
               }

               selecting = false;
               pendingSelect = false;
               this.battleState = 1;
               if (GameScreen.mapScreen.dungeonStage != null) {
                  // Without any item to offer, the dungeon is left at once through the script
                  // below.
                  this.selectedIds = Item.uniqueIndices();
                  if (this.selectedIds.length != 0) {
                     GameScreen.pointerVisible = false;
                     GameScreen.showDialogText("是否使用“重生十字章”复活主角");
                     break;
                  }

                  SpriteCache.loadScript("/npc/mfcsz.s", GameScreen.mapScreen).callFunctionByName("touch");
                  GameScreen.mapScreen.dungeonStage = null;
                  GameScreen.endPause();
                  break;
               }

               // The uploaded score is the player's calcPower total, sent through
               // WebNetInterface.UpdateScore.
               WebNetInterface.UpdateScore(0, BattleScene.player.calcPower(), "上传积分成功");
               if (BattleScene.teachKeys != null) {
                  BattleScene.teachKeys.removeAllElements();
               }

               GameScreen.getInstance().showMainMenu();
               GameScreen.endPause();
            }
            break;
         }
      case 6:
         // A respawning unit waits while the player, if not blocked, stands on its spawn
         // footprint.
         if (!BattleScene.player.blocked && GameUtil.isIntersecting(this.anchorX - this.hitWidth / 2, this.spawnY - this.hitHeight, this.hitWidth, this.hitHeight, BattleScene.player.anchorX - BattleScene.player.hitWidth / 2, BattleScene.player.anchorY - BattleScene.player.hitHeight, BattleScene.player.hitWidth, BattleScene.player.hitHeight)) {
            break;
         }

         this.cooldown = 1;
         if (this.auxSprite != null) {
            this.auxSprite.update();
            // Type 3 subType 2 units keep updating their aux sprite here and never reach the loop
            // check, so they stay in this layer.
            if (this.unitType == 3 && this.subType == 2) {
               break;
            }

            // When the carried effect loops, the clips are removed and the unit returns to idle.
            if (this.auxSprite.tickRepeat()) {
               this.resetAction(true);
               this.sprite.setClip((short[])null);
               if (this.weaponEffect != null) {
                  this.weaponEffect.setClip((short[])null);
               }

               this.auxSprite = null;
               break;
            }

            // rise out of the ground while the carrying effect plays
            if (this.auxSprite.getFrameIndex() > 4 && this.sprite != null) {
               this.hidden = false;
               // Each frame rises a sixth of the sprite height, so a 48 pixel sprite rises 8
               // pixels a frame and is fully out after 6 frames, where it snaps to spawnY.
               this.riseOffset = (short)(this.riseOffset + this.sprite.getHeight() / 6);
               this.anchorY = (short)(this.anchorY - this.sprite.getHeight() / 6);
               if (this.anchorY <= this.spawnY) {
                  this.anchorY = this.spawnY;
                  this.riseOffset = (short)this.sprite.getHeight();
               }
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * An id past the sprite's sequence count is printed and ignored. Otherwise the weapon and aura
    * follow the same sequence, except on type 3 units with subtypes other than 1, 3 and 6. Any
    * animation change outside layer 2 also ends a pending finisher.
    */
   @Override
   public final void playAnim(int animId) {
      if (this.sprite != null) {
         if (animId >= this.sprite.getSequenceCount()) {
            System.out.println((int)this.index + " playeraction  " + animId);
         } else {
            super.playAnim(animId);
            if (this.unitType != 3 || this.subType == 1 || this.subType == 3 || this.subType == 6) {
               if (this.weaponEffect != null) {
                  this.weaponEffect.setSequence(animId);
               }

               if (this.auraEffect != null) {
                  this.auraEffect.setSequence(animId);
               }
            }

            if (this.unitType == 0 && this.comboStep == 2 && this.layer != 2) {
               this.comboStep = 0;
            }
         }
      }
   }

   /**
    * Queues one floating number. A positive value gets a plus sign, and zero or a negative value
    * shows its absolute value, so 0 becomes the "0" that showFloatTexts draws as a sprite. The
    * text starts bodyHeight + 16 above the anchor and rises one pixel a step; anchorY 200 with
    * bodyHeight 40 starts at 144.
    */
   public final void addFloatText(int value, boolean crit) {
      if (this.floatTexts == null) {
         this.floatTexts = new Vector();
         this.floatPositions = new Vector();
      }

      if (value > 0) {
         this.floatTexts.addElement("+" + value);
      } else {
         this.floatTexts.addElement("" + Math.abs(value));
      }

      int startY = this.bodyHeight + 16;
      short[] pos = new short[]{this.anchorX, (short)(this.anchorY - startY), 0, -1, 0, (short)(crit ? 1 : 0)};
      this.floatPositions.addElement(pos);
   }

   public final void setWeaponEffect(Sprite sprite) {
      this.weaponEffect = sprite;
   }

   /**
    * Type 3 subType 2 units first make their current frame both their idle and attack frame and
    * clear baseAction, so the reset keeps their present look.
    */
   @Override
   public final void resetAction(boolean playIdle) {
      if (this.unitType == 3 && this.subType == 2) {
         this.idleFrame = this.frame;
         this.attackFrame = this.frame;
         this.baseAction = 0;
      }

      super.resetAction(playIdle);
   }

   /**
    * Compares against the body centre (anchorY less half of hitHeight); x 130 against anchorX 100
    * with rangeX 20 is out of range.
    */
   public final boolean isOutOfRange(int x, int y, int rangeX, int rangeY) {
      return Math.abs(x - this.anchorX) > rangeX || Math.abs(y - (this.anchorY - this.hitHeight / 2)) > rangeY;
   }

   /**
    * Returns true when the centres are close on either axis: within half the summed widths
    * horizontally or half the summed heights vertically.
    */
   public final boolean overlaps(SpriteActor other) {
      return Math.abs(other.anchorX - this.anchorX) <= this.hitWidth / 2 + other.hitWidth / 2 || Math.abs(other.anchorY - other.hitHeight / 2 - (this.anchorY - this.hitHeight / 2)) <= this.hitHeight / 2 + other.hitHeight / 2;
   }

   public final int getPhysicalDefense() {
      // baseAttack raised by defenseBonusPct percent, so 50 with 20 gives 60.
      return this.baseAttack + defenseBonusPct * this.baseAttack / 100;
   }

   public final void setMaxHp(int maxHp) {
      this.maxHp = maxHp;
   }

   /**
    * Draws the actor at screen position x, y. A fallen enemy and a respawning one are not drawn; a
    * fallen player draws its base sprite here and again below with its effects.
    */
   @Override
   public final void moveTo(int x, int y) {
      if (this.battleState == 1) {
         if (this.unitType != 0) {
            return;
         }

         super.moveTo(x, y);
      } else if (this.battleState == 2) {
         return;
      }

      // Combo HUD for the state 3 actor: a new count is drawn in the large font and an unchanged
      // one in the small font, and the panel slides by the cube of comboPhase.
      if (this.state == 3) {
         int baseX = GameScreen.screenWidth - 5;
         int cellWidth = SpriteCache.getWidth(99);
         int cellHeight = SpriteCache.getHeight(99);
         if (comboCount != 0) {
            this.comboMode = 0;
            if (lastComboCount != comboCount) {
               GameUtil.drawNumber(90, "" + comboCount, baseX - 3 - cellWidth - 3, 32, 35, 37, 2100, 0, 1);
            } else {
               GameUtil.drawNumber(91, "" + comboCount, baseX - cellWidth - 3, 40, 20, 21, 2100, 0, 1);
            }

            if (comboCount >= 50) {
               GameMenu.checkAchievements(3, comboCount);
            }

            if (lastComboCount == comboCount) {
               ++this.comboStreak;
            } else {
               this.comboStreak = 0;
            }

            // the combo counter expires after it stays unchanged for too long
            if (this.comboStreak > this.maxCombo) {
               // With maxCombo 30, the combo resets on the 31st draw in a row without a new hit
               // and starts sliding out from phase 3.
               comboCount = 0;
               DungeonStage.lastTime = 0;
               this.comboStreak = 0;
               this.comboMode = 1;
               this.comboPhase = 3;
            }

            lastComboCount = comboCount;
         }

         int slide = 0;
         if (this.comboMode == 0) {
            ++this.comboPhase;
            // Sliding in moves 1, 8, 27 pixels and so on, capped at the cell width.
            slide = Math.min(cellWidth, this.comboPhase * this.comboPhase * this.comboPhase);
         } else if (this.comboMode == 1) {
            --this.comboPhase;
            // Sliding out from phase 3 moves 8, then 1, then 0, where the panel hides.
            slide = Math.max(0, this.comboPhase * this.comboPhase * this.comboPhase);
            if (slide == 0) {
               this.comboPhase = 0;
               this.comboMode = 2;
            }
         }

         if (this.comboMode != 2) {
            SpriteCache.queueFrame(99, baseX - slide, 42, 0, 0, cellWidth, cellHeight, 0, 0, 2100);
         }
      }

      // The tail overlay is drawn under the body at depth y + 1 and advanced here.
      if (this.hasOverlay) {
         this.tailEffect.drawAt(x, y, y + 1);
         this.tailEffect.update();
      }

      if (this.auxSprite != null) {
         // While the aux sprite plays, the body and weapon are clipped at the ground line lowered
         // by riseOffset, so only the part that has risen shows.
         this.sprite.setClip(new short[]{0, 0, 0, (short)(y - 3 - this.sprite.getHeight() + this.riseOffset)});
         if (this.weaponEffect != null) {
            this.weaponEffect.setClip(new short[]{0, 0, 0, (short)(y - 3 - this.sprite.getHeight() + this.riseOffset)});
         }

         if (this.unitType == 3 && this.subType == 2) {
            this.auxSprite.drawAt(x, this.riseOffset + y - this.sprite.getHeight(), 0);
         } else {
            this.auxSprite.drawAt(x, this.spawnY - BattleScene.camera.getViewY() + 10, 0);
         }
      }

      // depthOffset orders the guard and partner effects against the body: -1 draws them behind
      // the player when facing 0 and +1 in front for the other facings.
      int depthOffset = 0;
      if ((this.unitType == 0 || this.unitType == 3 && this.subType == 6) && this.facing == 0 && this.layer != 7) {
         depthOffset = -1;
      }

      if (this.unitType == 0 && (this.facing == 1 || this.facing == 2 || this.facing == 3)) {
         depthOffset = 1;
      } else if (this.unitType == 0 && this.facing == 0) {
         depthOffset = -1;
      }

      // While hidden is set, the body and overlays are not drawn. Layer 6 clears it once the rise
      // starts.
      if (!this.hidden) {
         super.moveTo(x, y);
         if (this.weaponEffect != null) {
            // A weapon frame with a positive region id is drawn in front of the body and any other
            // one behind it.
            if (this.weaponEffect.getFrameRegionId() > 0) {
               this.weaponEffect.drawAt(x, this.baseOffset + y, y + 1);
            } else {
               this.weaponEffect.drawAt(x, this.baseOffset + y, y - 1);
            }
         }

         if (!this.dying) {
            if (this.auraEffect != null) {
               this.auraEffect.drawAt(x, y, 2000);
            }

            if (this.guardEffect != null) {
               // Animations 45 and 37 put the guard effect behind the body and 29 puts it in
               // front.
               if (this.sprite.getAnimIndex() != 45 && this.sprite.getAnimIndex() != 37) {
                  if (this.sprite.getAnimIndex() == 29) {
                     depthOffset = 1;
                  }
               } else {
                  depthOffset = -1;
               }

               this.guardEffect.drawAt(x, y, y + depthOffset);
            }

            if (this.comboStep == 2) {
               if (this.partner.effectType == 29 && this.partner.sprite.getFrameIndex() == 5) {
                  BattleScene.startShake(1, 2, 2);
               }

               this.partner.sprite.drawAt(x, y, depthOffset + y);
            }
         }
      }

      if (this.deathEffect != null) {
         this.deathEffect.update();
         this.deathEffect.drawWithAnchor(x, y);
      }

      // The passive effect sprite is loaded on first use and dropped, with the passive action,
      // once hp reaches 0.
      if (this.actionState != 0) {
         if (this.passivityEffect == null) {
            this.passivityEffect = SpriteCache.getSprite("/passivity.sprite", "/passivity.png");
         }

         if (this.hp <= 0) {
            this.actionState = 0;
            this.animFrame = 0;
            this.animEnd = 0;
            this.passivityEffect = null;
         }
      }

      switch(this.actionState) {
      case 1:
         this.passivityEffect.setSequence(0);
         this.passivityEffect.update();
         this.passivityEffect.drawAt(x, y - this.bodyHeight, y);
         break;
      default:
         break;
      }

      // The fixed drop mark shows only while the actor is in normal play.
      if (this.battleState == 0 && this.markEffect != null) {
         this.markEffect.update();
         this.markEffect.drawAt(x, y - this.yOffset - 2, y);
      }

      // The level-up effect lives only in layer 7. When it loops, control returns and the pause
      // begun in update ends; pendingLevelUp is cleared here so update does not start it again.
      if (this.levelUpEffect != null) {
         if (this.layer != 7) {
            this.levelUpEffect = null;
            return;
         }

         this.pendingLevelUp = false;
         this.levelUpEffect.update();
         if (this.levelUpEffect.tickRepeat()) {
            this.resetAction(true);
            this.levelUpEffect = null;
            BattleScene.controllable = true;
            GameScreen.endPause();
            return;
         }

         this.levelUpEffect.drawWithAnchor(x, y + 0);
      }

      // Floating texts age only on frames where the actor is drawn, since this call also moves
      // them.
      this.showFloatTexts();
   }

   public final void setAuraEffect(Sprite sprite) {
      this.auraEffect = sprite;
   }

   public final int getDefense() {
      // defenseStat raised by defenseBonusPct percent, so 40 with 25 gives 50.
      return this.defenseStat + defenseBonusPct * this.defenseStat / 100;
   }

   /**
    * Plays walk animations 16 to 19 by facing and moves dy along y for facings 1 and 0 or dx along
    * x for facings 2 and 3, with the same signs as an attack.
    */
   public final void chaseTarget(int dx, int dy) {
      if (this.facing == 1) {
         this.playAnim(16);
         this.game.moveEntity(this, 0, dy);
      } else if (this.facing == 0) {
         this.playAnim(18);
         this.game.moveEntity(this, 0, -dy);
      } else if (this.facing == 2) {
         this.playAnim(17);
         this.game.moveEntity(this, -dx, 0);
      } else if (this.facing == 3) {
         this.playAnim(19);
         this.game.moveEntity(this, dx, 0);
      }

   }

   /**
    * Stores the sprite that moveTo draws under the actor while hasOverlay is set.
    */
   public final void setGuardEffect(Sprite sprite) {
      this.tailEffect = sprite;
   }

   public final int getAttack() {
      // offsetX raised by attackBonusPct percent, so 80 with 10 gives 88.
      return this.offsetX + attackBonusPct * this.offsetX / 100;
   }

   /**
    * Builds an enemy from its enemy.db row: field 4 is an "x,y" pair, fields 10, 12 and 14 are
    * lists from which one id is picked at random, and a "0" in fields 23 or 25 means no weapon or
    * aura sprite. Field 28 gives the move limits in 16 pixel cells, so 3 gives 48.
    */
   public final void loadFromEnemy(int index) {
      this.state = 5;
      this.index = (short)index;
      this.idleFrame = 4;
      this.attackFrame = 4;
      String[] fields = getEnemyRecord(index);
      // Every field is parsed with Integer.parseInt, so a missing or non-numeric entry throws and
      // leaves the actor partly set.
      this.level = (short)Integer.parseInt(fields[1]);
      this.displayName = fields[2];
      this.maxHp = Integer.parseInt(fields[3]);
      this.hp = this.maxHp;
      System.out.println("hp =" + this.hp);
      String[] parts = GameUtil.split(fields[4], ',');
      this.offsetX = (short)Integer.parseInt(parts[0]);
      this.offsetY = (short)Integer.parseInt(parts[1]);
      this.baseAttack = (short)Integer.parseInt(fields[5]);
      this.speedX = (short)Integer.parseInt(fields[6]);
      this.moveBase = (short)Integer.parseInt(fields[7]);
      this.speedY = (short)Integer.parseInt(fields[8]);
      this.maxSpeed = (short)Integer.parseInt(fields[9]);
      String[] dropIds = GameUtil.split(fields[10], ',');
      this.dropItemId = (short)Integer.parseInt(dropIds[GameUtil.randomBelow(dropIds.length)]);
      this.dropChance = (short)Integer.parseInt(fields[11]);
      String[] chestIds = GameUtil.split(fields[12], ',');
      int randIdx = GameUtil.randomBelow(chestIds.length);
      this.chestId = (byte)Integer.parseInt(chestIds[randIdx]);
      // The chest chance is read with the same random index as the chest id, so fields 12 and 13
      // must line up entry for entry.
      this.chestChance = (short)Integer.parseInt(GameUtil.split(fields[13], ',')[randIdx]);
      String[] skillIds = GameUtil.split(fields[14], ',');
      this.dropSkillId = (short)Integer.parseInt(skillIds[GameUtil.randomBelow(skillIds.length)]);
      this.dropSkillChance = (short)Integer.parseInt(fields[15]);
      this.goldBase = (short)Integer.parseInt(fields[16]);
      this.goldChance = (short)Integer.parseInt(fields[17]);
      this.expPending = Integer.parseInt(fields[18]);
      this.unitType = (byte)Integer.parseInt(fields[19]);
      // bodyHeight, the float text start height, comes from this sprite, so the sprite must load
      // before it is read.
      this.sprite = SpriteCache.getSpriteCached(fields[20], fields[21], GameUtil.paused);
      this.bodyHeight = (short)this.sprite.getHeight();
      this.subType = (byte)Integer.parseInt(fields[22]);
      if (!fields[23].equals("0")) {
         this.weaponEffect = SpriteCache.getSpriteCached(fields[23], fields[24], GameUtil.paused);
      }

      if (!fields[25].equals("0")) {
         this.auraEffect = SpriteCache.getSpriteCached(fields[25], fields[26], GameUtil.paused);
      }

      this.idleFrame = (byte)Integer.parseInt(fields[27]);
      this.attackFrame = (byte)Integer.parseInt(fields[27]);
      int size = Integer.parseInt(fields[28]);
      this.spawnDelay = (short)Integer.parseInt(fields[29]);
      this.killScore = Integer.parseInt(fields[30]);
      this.maxMoveX = (short)(size * 16);
      this.maxMoveY = (short)(size * 16);
      this.subState = 0;
      this.frame = this.idleFrame;
      // Movement and reach by unit type; for types 1, 2, 4 and 5, reach shrinks by 5 per unit of
      // subType mod 10, so type 1 subType 4 gets 60 - 20 = 40.
      switch(this.unitType) {
      case 1:
      case 5:
         this.moveSpeedX = 50;
         this.moveSpeedY = 30;
         this.hitRange = (byte)(60 - this.subType % 10 * 5);
         break;
      case 2:
         this.moveSpeedX = 80;
         this.moveSpeedY = 80;
         this.hitRange = (byte)(80 - this.subType % 10 * 5);
         break;
      case 3:
         if (this.subType == 1) {
            this.hitWidth = 40;
            this.hitHeight = 20;
            this.moveSpeedX = 70;
            this.moveSpeedY = 100;
            break;
         }

         if (this.subType == 2) {
            this.hitWidth = 20;
            this.hitHeight = 20;
            this.moveSpeedX = 40;
            this.moveSpeedY = 40;
            this.alertRange = 80;
            this.alertRangeY = 80;
            // Type 3 subType 2 units start marked dead.
            this.dead = true;
            break;
         }

         if (this.subType == 3) {
            this.moveSpeedX = 40;
            this.moveSpeedY = 20;
            break;
         }

         if (this.subType == 4) {
            this.moveSpeedX = 60;
            this.moveSpeedY = 40;
            this.hitRange = 60;
            this.baseDef = 40;
            break;
         }

         if (this.subType == 5) {
            this.hitWidth = 32;
            this.hitHeight = 16;
            this.moveSpeedX = 120;
            this.moveSpeedY = 120;
            this.hitRange = 30;
            break;
         }

         if (this.subType == 6) {
            this.moveSpeedX = 55;
            this.moveSpeedY = 55;
            this.hitRange = 25;
            break;
         }

         if (this.subType == 7) {
            this.moveSpeedX = 60;
            this.moveSpeedY = 60;
            this.hitRange = 25;
            this.isFlying = true;
            break;
         }

         if (this.subType == 8) {
            this.moveSpeedX = 50;
            this.moveSpeedY = 40;
            this.hitRange = 30;
            this.baseDef = 10;
            break;
         }

         if (this.subType == 9) {
            this.moveSpeedX = 50;
            this.moveSpeedY = 45;
            this.hitRange = 30;
            this.baseDef = 20;
            break;
         }

         if (this.subType == 10) {
            this.moveSpeedX = 80;
            this.moveSpeedY = 80;
            this.hitRange = 30;
            this.isFlying = true;
         }
         break;
      case 4:
         this.moveSpeedX = 100;
         this.moveSpeedY = 100;
         this.hitRange = (byte)(80 - this.subType % 10 * 5);
         break;
      default:
         break;
      }

   }

   /**
    * Hides the body and pushes it down by its own height. It then clips the body and weapon at the
    * ground line so layer 6 can raise them into view; the weapon switches to its last sequence for
    * the rise.
    */
   public final void setCarried(Sprite sprite) {
      this.auxSprite = sprite;
      this.hidden = true;
      if (this.sprite != null) {
         this.sprite.setSequence(0);
         this.riseOffset = 0;
         this.anchorY = (short)(this.anchorY + this.sprite.getHeight());
         this.sprite.setClip(new short[]{0, 0, 0, (short)(this.anchorY - BattleScene.camera.getViewY() - this.sprite.getHeight())});
         if (this.weaponEffect != null) {
            this.weaponEffect.setSequence(this.weaponEffect.getSequenceCount() - 1);
            this.weaponEffect.setClip(new short[]{0, 0, 0, (short)(this.anchorY - BattleScene.camera.getViewY() - this.sprite.getHeight())});
         }
      }

   }

   /**
    * Full hit points: base maxHp plus the exHp from recalcHp.
    */
   public final int getTotalHp() {
      return this.maxHp + this.exHp;
   }

   /**
    * Ignored while fallen or falling. Otherwise hp is clamped to between 0 and the total and then
    * raised to at least shieldValue, so hp 10 with amount -30 and shield 5 ends at 5.
    */
   public final void healHp(int amount) {
      if (this.battleState != 1 && this.layer != 5) {
         this.hp += amount;
         if (this.hp < 0) {
            this.hp = 0;
         } else if (this.hp > this.maxHp + this.exHp) {
            this.hp = this.maxHp + this.exHp;
         }

         this.hp = Math.max(this.shieldValue, this.hp);
      }
   }

   public final int getBaseHp() {
      return this.maxHp;
   }

   /**
    * Ignored while fallen or falling; the result is clamped to between 0 and maxRage.
    */
   public final void addRage(int amount) {
      if (this.battleState != 1 && this.layer != 5) {
         this.rage = (short)(this.rage + amount);
         if (this.rage < 0) {
            this.rage = 0;
         } else if (this.rage > this.maxRage) {
            this.rage = this.maxRage;
         }

      }
   }

   /**
    * Sets up the player from actor.db: profession 0 reads row 1 and profession 1 reads row 2,
    * while any other value keeps the current index. expTotal is read before the four growth calls,
    * so their 15 points per unit are added on top of the stored value.
    */
   public final void loadActor(int profession) {
      this.state = 3;
      if (profession == 0) {
         this.index = 1;
      } else if (profession == 1) {
         this.index = 2;
      }

      this.level = 1;
      this.expPending = 0;
      this.resetCount = 0;
      DataTable rows = GameUtil.loadTable("/gamedb/actor.db");
      String[] fields = GameUtil.getRowStrings(rows, "" + (int)this.index);
      // The table is only needed for this one row and is cleared right after reading.
      rows.clear();
      GameUtil.resetText();
      // sprite must already be set before this call.
      this.bodyHeight = (short)this.sprite.getHeight();
      this.offsetX = (short)Integer.parseInt(fields[1]);
      this.baseAttack = (short)Integer.parseInt(fields[2]);
      this.defenseStat = (short)Integer.parseInt(fields[3]);
      this.maxHp = (short)Integer.parseInt(fields[4]);
      this.hp = this.maxHp;
      this.maxRage = (short)Integer.parseInt(fields[5]);
      this.rage = this.maxRage;
      this.speedY = (short)Integer.parseInt(fields[6]);
      short addAtk = (short)Integer.parseInt(fields[7]);
      short addDef = (short)Integer.parseInt(fields[8]);
      short addAtkWithItem = (short)Integer.parseInt(fields[9]);
      short addExHp = (short)Integer.parseInt(fields[10]);
      this.displayName = fields[11];
      this.expTotal = Integer.parseInt(fields[12]);
      this.addAttack(addAtk);
      this.addBaseDefense(addDef);
      this.addDefense(addAtkWithItem);
      this.addMaxHpLevel(addExHp);
      // recalcHp must run after addMaxHpLevel, because exHp is derived from hpLevel.
      this.recalcHp();
      this.equipBonus = (short)(skillPct * this.defenseBonus / 100);
      levelUps = 0;
   }

   /**
    * Kill rewards: dungeon score and kill counts, quest progress, experience for the player, and
    * then either the fixed drop or four independent random rolls (mission skill item, item, gold,
    * chest), each out of 1000.
    */
   public final void tryDrop() {
      if (this.game.dungeonStage != null) {
         // Every kill passed here adds killScore times the stage multiplier to the stage score.
         this.game.dungeonStage.score += this.killScore * this.game.dungeonStage.multiplier;
         this.game.dungeonStage.kills++;
      }

      ++killCount;
      BattleScene.updateQuestProgress(this.index);
      if (killCount >= 100) {
         GameMenu.checkAchievements(2, killCount);
      }

      if (this.expPending != 0) {
         int expGain = this.expPending;
         // An enemy two or more levels above the player gives 1.2 times the experience, so 50
         // becomes 60. For a player more than three levels above, each extra level takes away 20
         // percent: a gap of 5 gives 60 percent and a gap of 8 or more gives none.
         if (this.level - BattleScene.player.level >= 2) {
            expGain = this.expPending * 12 / 10;
         } else if (BattleScene.player.level - this.level > 3) {
            expGain = this.expPending * Math.max(0, 10 - (BattleScene.player.level - this.level - 3) * 2) / 10;
         }

         BattleScene.player.addExp(Item.expMultiple * expGain * damageMultiplier);
         if (BattleScene.player.level < maxLevel) {
            BattleScene.addMessage("获得经验:" + expGain * Item.expMultiple * damageMultiplier, 16777215, 5069915, 16777215, 10068641);
         }
      }

      // Values below -1 drop nothing; a non-negative id drops that item already marked selected.
      if (this.fixedDropId != -1) {
         if (this.fixedDropId >= 0) {
            Item drop = Item.create(this.fixedDropId);
            drop.anchorX = (short)(this.anchorX - 8);
            drop.anchorY = (short)(this.anchorY - 16);
            drop.selected = true;
            drop.boundsX = (short)(this.anchorX - 8);
            drop.boundsY = (short)(this.anchorY - 16);
            BattleScene.addEffect(drop);
         }
      } else {
         // The skill item roll uses dropSkillChance per thousand with no multipliers, and the item
         // drops only if some unfinished mission lists it among its item goals.
         int rand1 = GameUtil.randomBelow(1000);
         if (this.dropSkillId != 0 && rand1 < this.dropSkillChance) {
            short id = this.dropSkillId;
            int missionCount = BattleScene.missions.size();
            boolean found = false;

            // the skill only drops when an open mission can still use it
            for(int i = 0; i < missionCount; ++i) {
               ConfigData mission = (ConfigData)BattleScene.missions.elementAt(i);
               if (!mission.finished && mission.itemGoalCount > 0) {
                  for(int j = 0; j < mission.itemGoalCount; ++j) {
                     if (mission.itemIds[j] == id) {
                        found = true;
                     }
                  }
               }
            }

            if (found) {
               Item drop = Item.create(id);
               drop.anchorX = (short)(this.anchorX - 8);
               drop.anchorY = (short)(this.anchorY - 16);
               drop.dropType = 3;
               drop.boundsX = (short)(this.anchorX - 8);
               drop.boundsY = (short)(this.anchorY - 16);
               BattleScene.addEffect(drop);
            }
         }

         int rand2 = GameUtil.randomBelow(1000);
         // The chance per thousand is dropChance * dropMultiple * damageMultiplier. For example 50 *
         // 1 * 1 gives 5%, and a product of 1000 or more always drops.
         if (this.dropItemId != 0 && rand2 < this.dropChance * Item.dropMultiple * damageMultiplier) {
            Item drop = Item.create(this.dropItemId);
            drop.anchorX = (short)(this.anchorX - 8);
            drop.anchorY = (short)(this.anchorY - 16);
            drop.dropType = 2;
            drop.boundsX = (short)(this.anchorX - 8);
            drop.boundsY = (short)(this.anchorY - 16);
            BattleScene.addEffect(drop);
         }

         // The gold amount is goldBase * Item.moneyMultiple, rolled against goldChance.
         if (GameUtil.randomBelow(1000) < this.goldChance * Item.dropMultiple * damageMultiplier) {
            Item gold = new Item();
            gold.initGold(this.goldBase * Item.moneyMultiple);
            gold.anchorX = (short)(this.anchorX - 8);
            gold.anchorY = (short)(this.anchorY - 16);
            gold.dropType = 2;
            gold.boundsX = (short)(this.anchorX - 8);
            gold.boundsY = (short)(this.anchorY - 16);
            BattleScene.addEffect(gold);
         }

         // Chest roll: chestChance per thousand, scaled by dropMultiple and damageMultiplier in
         // the same way as the item roll.
         int rand3 = GameUtil.randomBelow(1000);
         if (this.chestId != 0 && rand3 < this.chestChance * Item.dropMultiple * damageMultiplier) {
            byte itemId = this.chestId;
            Item chest = new Item();
            chest.openChest(itemId);
            System.out.println("id =" + itemId);
            chest.anchorX = (short)(this.anchorX - 8);
            chest.anchorY = (short)(this.anchorY - 16);
            chest.dropType = 3;
            chest.boundsX = (short)(this.anchorX - 8);
            chest.boundsY = (short)(this.anchorY - 16);
            BattleScene.addEffect(chest);
         }
      }

   }

   /**
    * Experience is ignored from level 60 on; below that it is added and spent on levels at once.
    */
   public final void addExp(int amount) {
      if (this.level < 60) {
         this.expPending += amount;
         this.levelUpAll();
      }
   }

   /**
    * Brings the actor back to normal play with full hp and rage and a 10 frame cooldown.
    */
   public final void resetState() {
      this.cooldown = 10;
      this.battleState = 0;
      this.hp = this.maxHp + this.exHp;
      this.rage = this.maxRage;
   }

   /**
    * Each point raises attackGrowth and baseAttack, adds growthRate points of offsetX on
    * difficulty 0 and adds 15 to expTotal; amount 2 with growthRate 3 gives offsetX +6 and
    * expTotal +30.
    */
   public final void addAttack(int amount) {
      this.attackGrowth += amount;
      this.baseAttack += amount;
      if (BattleScene.difficulty == 0) {
         this.offsetX += growthRate * amount;
      }

      this.expTotal += amount * 15;
   }

   /**
    * Difficulty 0 grows attack and the hp level by 2 each, and difficulty 1 grows attack by 1,
    * defense by 2 and the hp level by 1; other difficulties grow nothing. Each level then
    * refreshes the derived stats, heals in full and checks achievement 1 with the new power.
    */
   public final void levelUp() {
      if (this.level < maxLevel) {
         if (BattleScene.difficulty == 0) {
            this.addAttack(2);
            this.addMaxHpLevel(2);
         } else if (BattleScene.difficulty == 1) {
            this.addAttack(1);
            this.addDefense(2);
            this.addMaxHpLevel(1);
         }

         this.recalcHp();
         this.equipBonus = (short)(skillPct * this.defenseBonus / 100);
         ++levelUps;
         ++this.level;
         this.hp = this.maxHp + this.exHp;
         this.rage = this.maxRage;
         GameMenu.checkAchievements(1, this.calcPower());
      }

   }

   /**
    * Each point raises defenseBonus and speedY, adds growthRate points of offsetX on difficulty 1
    * and adds 15 to expTotal.
    */
   public final void addDefense(int amount) {
      this.defenseBonus += amount;
      this.speedY += amount;
      if (BattleScene.difficulty == 1) {
         this.offsetX += growthRate * amount;
      }

      this.expTotal += amount * 15;
   }

   /**
    * Keeps the total in the lifetime field and returns it: expTotal plus basePower of each filled
    * equipment slot.
    */
   public final int calcPower() {
      this.lifetime = 0;
      this.lifetime += this.expTotal;

      for(int i = 0; i < Item.equipped.length; ++i) {
         if (Item.equipped[i] != null) {
            this.lifetime += Item.equipped[i].basePower;
         }
      }

      return this.lifetime;
   }

   /**
    * Each point raises baseDefense and defenseStat and adds 15 to expTotal.
    */
   public final void addBaseDefense(int amount) {
      this.baseDefense += amount;
      this.defenseStat += amount;
      this.expTotal += amount * 15;
   }

   /**
    * hpPct 10 with hpLevel 12 gives exHp 120.
    */
   public final void recalcHp() {
      this.exHp = hpPct * this.hpLevel;
      System.out.println("physical_Hp =" + (int)hpPct);
      System.out.println("exMostHp =" + this.exHp);
   }

   /**
    * Each hp level adds 5 to maxHp and 15 to expTotal.
    */
   public final void addMaxHpLevel(int amount) {
      this.hpLevel += amount;
      this.maxHp += amount * 5;
      this.expTotal += amount * 15;
   }

   /**
    * Experience needed to leave the given level, summed over all levels up to it. Each level adds
    * (6 - level / 10) * powerOfTen(level / 10 + 1), and each level above 1 also adds its own
    * number. With P standing for powerOfTen(1), level 1 needs 6P and level 2 needs 6P + 2 + 6P.
    */
   public final int sumExp(int level) {
      return level == 1 ? (6 - level / 10) * GameUtil.powerOfTen(level / 10 + 1) : (6 - level / 10) * GameUtil.powerOfTen(level / 10 + 1) + level + this.sumExp(level - 1);
   }

   /**
    * Recomputes equipBonus after skillPct or defenseBonus changes, as loadActor and levelUp do.
    */
   public final void recalcBonus() {
      this.equipBonus = (short)(skillPct * this.defenseBonus / 100);
   }

   /**
    * Returns speedY plus equipBonus.
    */
   public final int getCritChance() {
      return this.speedY + this.equipBonus;
   }

   /**
    * The loop count is fixed at targetLevel minus the starting level, so level 5 to 8 calls
    * levelUp three times; maxLevel stops the growth early.
    */
   public final void levelUpTo(int targetLevel) {
      for(int i = this.level; i < targetLevel; ++i) {
         if (this.level < maxLevel) {
            this.levelUp();
         }
      }

   }

   public final void setActionTimer(int timer) {
      this.stateTimer = (short)timer;
   }

   public final void setFixedDrop(int itemId) {
      // -1 keeps the current drop. Any other value is stored and shows the drop mark.
      if (itemId != -1) {
         this.fixedDropId = (byte)itemId;
         this.markEffect = SpriteCache.getSprite("/djts.sprite", "/djts.png");
      }

   }
}
