/*
 * Scores a dungeon stage and shows a two-phase results panel. The stage row gives a rank range,
 * reward tables, score thresholds and three factors; callers count kills and debuff during play,
 * and updateMultiplier keeps the best combo as streak. prepare must run before render: it scales
 * the counters, sums totalScore, picks the rank level and loads the sprite render plays. Once
 * render sets animating, a press from updateInput or handleTouch runs applyResults and moves to
 * phase 1, and a second press closes the panel. writeState and readState persist the same fields
 * in the same order.
 */
package app.item;

import com.basic.DataTable;
import com.basic.Flags;
import com.basic.GameScreen;
import com.basic.GameUtil;
import com.basic.RecordStream;
import com.basic.Sprite;
import com.basic.SpriteCache;
import game.battle.BattleScene;
import game.battle.GameMenu;

import java.io.IOException;
import javax.microedition.graphics.Image;

public final class DungeonStage {
    private BattleScene battle;

    public byte stageId;
    /**
     * Holds the table only while the id constructor parses its row; it is null afterwards.
     */
    private DataTable stageData;
    /**
     * A player level from minRank to maxRank gets the normal reward rate; see applyResults.
     */
    private byte minRank;
    private byte maxRank;
    public byte difficulty;
    /**
     * One comma-separated drop list per rank level; applyResults reads the list at index level.
     */
    private String[] rewardTables;
    /**
     * Parsed as integers in prepare; the index of the highest one the total reaches becomes level.
     */
    private String[] scoreThresholds;
    /**
     * Multipliers applied in place to kills, debuff and streak by prepare.
     */
    private int killFactor;
    private int debuffFactor;
    private int streakFactor;

    /**
     * Raw counts during play; prepare multiplies them in place by their factors.
     */
    public int kills;
    public int debuff;

    /**
     * 0 while the score tally is shown, 1 after applyResults has granted the rewards.
     */
    private byte phase;
    private Rect2 button;
    private int totalScore;
    private int totalProgress;
    /**
     * Set by render when a phase's animation finishes; presses are ignored until then, and each
     * accepted reward press clears it again.
     */
    private boolean animating;
    private Image backdrop;
    /**
     * Per-row animation state: barValue is the row's x position sliding in from the right,
     * barDelay the frames left before it moves, barStep the current slide step.
     */
    private int[] barValue;
    private int[] barDelay;
    private int[] barStep;
    private int scoreProgress;
    private int killProgress;
    private int debuffProgress;
    private int streakProgress;
    /**
     * Divided by 10 in prepare before it joins totalScore.
     */
    public int score;
    private int streak;
    /**
     * Rank index chosen in prepare; it selects the reward table, the rank frame drawn at y offset
     * level*20 and the wave event fired on close.
     */
    private byte level;
    private int gold;
    private int exp;
    private Item item;
    /**
     * Computed in applyResults; exp and gold count up toward these in render.
     */
    private int targetExp;
    private int targetGold;
    private Sprite sprite;
    /**
     * Reset to 10 and raised to 12 or 15 by combo count in updateMultiplier.
     */
    public byte multiplier = 10;
    /**
     * Calls left before multiplier falls back to 10.
     */
    private int cooldown;
    /**
     * Static, so shared by every DungeonStage; holds the combo count at which the last cooldown
     * started and is zeroed by reset.
     */
    public static int lastTime;
    /**
     * render draws nothing while false; updateInput and handleTouch clear it on close.
     */
    public boolean running;

    /**
     * Leaves the stage row fields unset (null arrays, zero factors), so prepare and applyResults
     * need readState to fill them first.
     */
    public DungeonStage(BattleScene scene) {
        this.battle = scene;
        reset();
    }

    /**
     * Reads row id of the stage table: field 1 is "min,max" rank, 2 difficulty, 3 reward tables
     * split by '|', 4 score thresholds split by '|', 5 to 7 the kill, debuff and streak factors.
     */
    public DungeonStage(BattleScene scene, int id) {
        this.battle = scene;
        reset();
        this.stageId = (byte) id;
        if (this.stageData == null)
            this.stageData = GameUtil.loadTable("/gamedb/copy.db");
        // row[0] is not read; a row with fewer than eight fields ends in
        // ArrayIndexOutOfBoundsException, and a non-numeric field in NumberFormatException.
        String[] row = GameUtil.getRowStrings(this.stageData, id + "");
        // Example: "3,8" gives minRank 3 and maxRank 8.
        String[] rankRange = GameUtil.split(row[1], ',');
        this.minRank = (byte) Integer.parseInt(rankRange[0]);
        this.maxRank = (byte) Integer.parseInt(rankRange[1]);
        this.difficulty = (byte) Integer.parseInt(row[2]);
        this.rewardTables = GameUtil.split(row[3], '|');
        this.scoreThresholds = GameUtil.split(row[4], '|');
        this.killFactor = Integer.parseInt(row[5]);
        this.debuffFactor = Integer.parseInt(row[6]);
        this.streakFactor = Integer.parseInt(row[7]);
        this.stageData = null;
    }

    /**
     * Four score rows. Each starts at screenWidth and waits i*5 frames, so row 0 moves at once
     * and row 3 after 15 frames.
     */
    private void reset() {
        this.animating = false;
        this.phase = 0;
        this.multiplier = 10;
        this.score = 0;
        this.cooldown = 0;
        // lastTime is static, so building a new stage also clears it for any other instance.
        lastTime = 0;
        this.kills = 0;
        this.streak = 0;
        this.debuff = 0;
        this.barValue = new int[4];
        this.barDelay = new int[4];
        this.barStep = new int[4];
        for (int i = 0; i < this.barValue.length; i++) {
            this.barValue[i] = GameScreen.screenWidth;
            this.barDelay[i] = i * 5;
            this.barStep[i] = 5;
        }
    }

    /**
     * Phase 1 has three rows (exp, gold, item), each restarting its slide from the right edge with
     * the same staggered delays.
     */
    private void applyResults() {
        this.barValue = new int[3];
        this.barDelay = new int[3];
        this.barStep = new int[3];
        for (int i = 0; i < this.barValue.length; i++) {
            this.barValue[i] = GameScreen.screenWidth;
            this.barDelay[i] = i * 5;
            this.barStep[i] = 5;
        }
        // reward rate in tenths: bonus below the stage's rank range, reduced above it
        int rate;
        if (BattleScene.player.level < this.minRank) {
            rate = 12;
        } else if (BattleScene.player.level > this.maxRank) {
            // The penalty is measured from minRank: level 6 with range 3 to 5 gives 10 - 3*2 = 4,
            // and level 9 gives -2, raised to 0.
            rate = Math.max(0, 10 - (BattleScene.player.level - this.minRank) * 2);
        } else {
            rate = 10;
        }
        // Example: totalScore 1000 at rate 12 gives 1200 * Item.expMultiple exp
        // and 12 * 1000 / 500 = 24 gold. The gold value is then capped at 10000.
        this.targetExp = this.totalScore * rate / 10 * Item.expMultiple;
        this.targetGold = rate * this.totalScore / 500;
        this.targetGold = Math.min(10000, this.targetGold);
        // level indexes rewardTables; one id is picked by scaling randomBelow(100) to the list
        // length, e.g. a draw of 70 over three ids gives 70*3/100 = 2.
        String[] dropData = GameUtil.split(this.rewardTables[this.level], ',');
        int dropId = Integer.parseInt(dropData[GameUtil.randomBelow(100) * dropData.length / 100]);
        // No item is made when fullMessage(2) is not null; only the full-backpack cue is shown.
        if (Item.fullMessage(2) == null) {
            this.item = new Item();
            // The same Item is later drawn as the third phase-1 row.
            this.item.openChest(dropId);
            Item.addToBackpack(this.item);
        } else {
            GameScreen.showCueMessage("道具背包已满", 2000, 200);
        }
        // Exp and gold are granted here at once; the phase-1 count-up in render only displays
        // them.
        BattleScene.player.addExp(this.targetExp);
        Item.addMoney(this.targetGold);
        // Phase 1 makes render draw the reward rows; the callers clear animating right after, so
        // the next press waits for that animation.
        this.phase = 1;
    }

    /**
     * A press counts only once animating is true. In phase 0 it grants the rewards. In phase 1 it
     * closes the screen: it fires the wave event for level, drops the images and resumes the
     * callback.
     */
    public final void updateInput() {
        if (this.animating)
            if (phase == 0) {
                if (Flags.consume(131136)) {
                    applyResults();
                    // Blocks a second press until render's phase-1 rows finish and set animating
                    // again.
                    animating = false;
                }
            } else if (phase == 1) {
                if (Flags.consume(131136)) {
                    // Closing order: stop rendering, fire the wave event with the rank level, drop
                    // the images, detach from the battle, then resume the callback if one exists.
                    running = false;
                    BattleScene.triggerWaveEvent(level, this);
                    backdrop = null;
                    sprite = null;
                    battle.dungeonStage = null;
                    if (BattleScene.callback != null)
                        BattleScene.callback.setRunning(true);
                }
            }
    }

    /**
     * Touch counterpart of updateInput with the same phase steps, a hit inside button replacing
     * the flag check. render creates button before it can set animating, so button is set whenever
     * it is read here.
     */
    public final void handleTouch(float x, float y) {
        if (this.animating)
            if (phase == 0) {
                if (GameUtil.isOverlapMixed(x, y, button.x, button.y, button.width, button.height)) {
                    applyResults();
                    animating = false;
                }
            } else if (phase == 1) {
                if (GameUtil.isOverlapMixed(x, y, button.x, button.y, button.width, button.height)) {
                    running = false;
                    BattleScene.triggerWaveEvent(level, this);
                    backdrop = null;
                    sprite = null;
                    battle.dungeonStage = null;
                    if (BattleScene.callback != null)
                        BattleScene.callback.setRunning(true);
                }
            }
    }

    /**
     * The order must match readState field for field: factors as kill, streak, debuff, then phase,
     * counters, rank data, and the two string arrays each prefixed by its length. totalScore,
     * level and the reward targets are not written. On IOException the trace is printed and the
     * remaining fields are skipped.
     */
    public final void writeState(RecordStream out) {
        try {
            out.writeInt(this.killFactor);
            out.writeInt(this.streakFactor);
            out.writeInt(this.debuffFactor);
            out.writeByteValue(this.phase);
            out.writeInt(this.score);
            out.writeInt(this.kills);
            out.writeInt(this.streak);
            out.writeInt(this.debuff);
            out.writeByteValue(this.difficulty);
            out.writeByteValue(this.minRank);
            out.writeByteValue(this.maxRank);
            out.writeByteValue(this.stageId);
            out.writeInt(this.scoreThresholds.length);
            for (int i = 0; i < this.scoreThresholds.length; i++)
                out.writeUTF(this.scoreThresholds[i]);
            out.writeInt(this.rewardTables.length);
            for (int i = 0; i < this.rewardTables.length; i++)
                out.writeUTF(this.rewardTables[i]);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Scales the counters in place, so a second call would apply the factors and the division by
     * 10 again.
     */
    public final void prepare() {
        this.kills *= this.killFactor;
        this.streak *= this.streakFactor;
        this.debuff *= this.debuffFactor;
        this.score /= 10;
        // Example: score 5000 becomes 500, kills 3*4 = 12, streak 20*2 = 40 and debuff 2*5 = 10,
        // for a total of 542. A negative total becomes 0.
        this.totalScore = this.score + this.kills + this.streak - this.debuff;
        if (this.totalScore < 0)
            this.totalScore = 0;
        // highest rank whose threshold the total reaches
        for (byte i = (byte) (this.scoreThresholds.length - 1); i >= 0; i--) {
            // Example: thresholds 0|300|600 and total 542 stop at i = 1; if none is reached, level
            // keeps its previous value.
            if (this.totalScore >= Integer.parseInt(this.scoreThresholds[i])) {
                this.level = i;
                break;
            }
        }
        // render plays this sprite once the total finishes and needs it non-null, so prepare must
        // run first.
        this.sprite = SpriteCache.getSprite("/ui/pjtx.sprite", "/ui/pjtx.png");
        GameMenu.checkAchievements(4, this.totalScore);
    }

    /**
     * Mirror of writeState; each array is sized from the stored length before its strings are
     * read. On IOException the unread fields keep their previous values.
     */
    public final void readState(RecordStream in) {
        try {
            this.killFactor = in.readInt();
            this.streakFactor = in.readInt();
            this.debuffFactor = in.readInt();
            this.phase = in.readByte();
            this.score = in.readInt();
            this.kills = in.readInt();
            this.streak = in.readInt();
            this.debuff = in.readInt();
            this.difficulty = in.readByte();
            this.minRank = in.readByte();
            this.maxRank = in.readByte();
            this.stageId = in.readByte();
            this.scoreThresholds = new String[in.readInt()];
            for (int i = 0; i < this.scoreThresholds.length; i++)
                this.scoreThresholds[i] = in.readUTF();
            this.rewardTables = new String[in.readInt()];
            for (int i = 0; i < this.rewardTables.length; i++)
                this.rewardTables[i] = in.readUTF();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each call draws the panel and advances every animation by one step, so the pace follows how
     * often it is called.
     */
    public final void render() {
        if (this.running) {
            GameScreen.pointerVisible = false;
            // The backdrop image and the button rect are made on first draw; close releases the
            // backdrop but keeps the button.
            if (this.backdrop == null)
                this.backdrop = SpriteCache.createSolidImage(202, 189, 170);
            if (this.button == null)
                this.button = new Rect2(60, 26, 204, 190, 0);
            SpriteCache.addPrimitive(60, 26, 203, 190, false, 0, 5200993, 2000);
            SpriteCache.addImage(this.backdrop, 61, 27, 0, 2000);
            SpriteCache.enableClip(60, 26, 204, 190);
            boolean scoreCounted = false;
            if (this.phase == 0) {
                SpriteCache.queueFrame(46, 162, 30, 0, 0, 38, 22, 2, 0, 2000);
                // A row whose delay is still counting draws only its divider line.
                for (int i = 0; i < this.barValue.length; i++) {
                    if (this.barDelay[i] == 0) {
                        SpriteCache.queueFrame(45, this.barValue[i], i * 21 + 60, 0, i * 13, 49, 13, 0, 0, 2000);
                        // Slide example with screenWidth 240: the row moves to 235, 222, 201, 172,
                        // 135, then stops at 92, the step growing by 8 each frame.
                        if (this.barValue[i] > 92) {
                            this.barValue[i] = Math.max(92, this.barValue[i] - this.barStep[i]);
                            this.barStep[i] += 8;
                        } else if (i == 0) {
                            // Count-up: add a fifteenth of the target per frame, or the whole
                            // target when it is under 15, capped at the target. Kills 300 rises by
                            // 20 over 15 frames; kills 12 shows 12 at once.
                            this.killProgress = Math.min(this.kills, this.killProgress += this.kills / 15 == 0 ? this.kills : this.kills / 15);
                            GameUtil.drawNumber(153, this.killProgress + "", 180, i * 21 + 62, 7, 7, 2000, 1, 0);
                        } else if (i == 1) {
                            this.streakProgress = Math.min(this.streak, this.streakProgress += this.streak / 15 == 0 ? this.streak : this.streak / 15);
                            GameUtil.drawNumber(153, this.streakProgress + "", 180, i * 21 + 62, 7, 7, 2000, 1, 0);
                        } else if (i == 2) {
                            this.debuffProgress = Math.min(this.debuff, this.debuffProgress += this.debuff / 15 == 0 ? this.debuff : this.debuff / 15);
                            GameUtil.drawNumber(155, this.debuffProgress + "", 180, i * 21 + 62, 7, 7, 2000, 1, 0);
                        } else if (i == 3) {
                            this.scoreProgress = Math.min(this.score, this.scoreProgress += this.score / 15 == 0 ? this.score : this.score / 15);
                            GameUtil.drawNumber(153, this.scoreProgress + "", 180, i * 21 + 62, 7, 7, 2000, 1, 0);
                            // Only the score row, the last to start, can set scoreCounted.
                            if (this.scoreProgress == this.score)
                                scoreCounted = true;
                        }
                    } else {
                        this.barDelay[i]--;
                    }
                    SpriteCache.addRect(74, i * 21 + 75, 250, i * 21 + 75, 4868682, 2000);
                }
                // scoreCounted is recomputed every frame, so the total row keeps drawing while the
                // score row stays at its target.
                if (scoreCounted) {
                    SpriteCache.queueFrame(45, 114, 144, 0, 91, 49, 13, 0, 0, 2000);
                    // The total counts up by tenths: 542 grows 54 per frame and reaches 542 on the
                    // eleventh frame; a total of 0 is complete at once.
                    this.totalProgress = Math.min(this.totalScore, this.totalProgress += this.totalScore / 10 == 0 ? this.totalScore : this.totalScore / 10);
                    GameUtil.drawNumber(154, this.totalProgress + "", 150, 146, 7, 7, 2000, 1, 0);
                    if (this.totalProgress == this.totalScore) {
                        SpriteCache.queueFrame(45, 99, 181, 0, 104, 49, 13, 0, 0, 2000);
                        SpriteCache.queueFrame(47, 164, 177, 0, this.level * 20, 38, 20, 0, 0, 2000);
                        // animating becomes true only after the rank sprite reaches its last
                        // frame, which enables the first press.
                        if (!this.sprite.isLastFrame()) {
                            this.sprite.drawAt(164, 177, 2010);
                            this.sprite.update();
                        } else {
                            animating = true;
                        }
                    }
                }
            } else if (this.phase == 1) {
                // Same slide as phase 0, with strip offsets (i + 4) * 13, i.e. 52, 65 and 78 for
                // the three reward rows.
                SpriteCache.queueFrame(46, 162, 30, 0, 22, 38, 22, 2, 0, 2000);
                for (int i = 0; i < this.barValue.length; i++) {
                    if (this.barDelay[i] == 0) {
                        SpriteCache.queueFrame(45, this.barValue[i], i * 21 + 60, 0, (i + 4) * 13, 49, 13, 0, 0, 2000);
                        if (this.barValue[i] > 92) {
                            this.barValue[i] = Math.max(92, this.barValue[i] - this.barStep[i]);
                            this.barStep[i] += 8;
                        } else if (i == 0) {
                            // Same count-up as phase 0; these values are display only, since
                            // applyResults already granted the rewards.
                            this.exp = Math.min(this.targetExp, this.exp += this.targetExp / 15 == 0 ? this.targetExp : this.targetExp / 15);
                            GameUtil.drawNumber(153, this.exp + "", 180, i * 21 + 62, 7, 7, 2000, 1, 0);
                        } else if (i == 1) {
                            this.gold = Math.min(this.targetGold, this.gold += this.targetGold / 15 == 0 ? this.targetGold : this.targetGold / 15);
                            GameUtil.drawNumber(153, this.gold + "", 180, i * 21 + 62, 7, 7, 2000, 1, 0);
                        } else {
                            // The third row has no number; it draws the dropped item, if one was
                            // made, at the row position.
                            if (this.item != null)
                                this.item.playAnimAt(180, i * 21 + 60, 2000);
                            // Input is enabled as soon as the gold row finishes, whatever the exp
                            // row shows.
                            if (this.gold == this.targetGold)
                                animating = true;
                        }
                    } else {
                        this.barDelay[i]--;
                    }
                    SpriteCache.addRect(74, i * 21 + 75, 250, i * 21 + 75, 4868682, 2000);
                }
            }
            SpriteCache.disableClip();
        }
    }

    /**
     * Called during play: keeps the best combo as streak, sets multiplier from Hero.comboCount and
     * draws the score with a multiplier badge.
     */
    public final void updateMultiplier() {
        if (Hero.comboCount > this.streak)
            this.streak = Hero.comboCount;
        // Each call counts the cooldown down; once it is spent the multiplier falls back to 10,
        // and the combo checks below can raise it again in the same call.
        if (this.cooldown <= 0) {
            this.multiplier = 10;
        } else {
            this.cooldown--;
        }
        // Every 10 combo since the last mark restarts a 130-call cooldown: lastTime 0 and combo 10
        // set lastTime 10, so the next start needs combo 20. A combo that falls below lastTime
        // must climb past the old mark plus 10.
        if (Hero.comboCount - lastTime >= 10) {
            this.cooldown = 130;
            lastTime = Hero.comboCount;
        }
        // From 10 to 39 the floor of 12 is reapplied every call and a 15 is kept; at 40 or more it
        // is 15. Below 10 a raised value lasts only until the cooldown ends.
        if (Hero.comboCount >= 10 && Hero.comboCount < 40) {
            if (this.multiplier < 12)
                this.multiplier = 12;
        } else if (Hero.comboCount >= 40) {
            this.multiplier = 15;
        }
        SpriteCache.drawFrame(71, 80, 5, 0, 0, 2000);
        GameUtil.drawNumber(156, this.score + "", 110, 8, 5, 7, 2000, 1, 0);
        // No badge is drawn at 10.
        if (this.multiplier == 12) {
            SpriteCache.queueFrame(66, 80, 20, 0, 0, 32, 13, 0, 0, 2000);
        } else if (this.multiplier == 15) {
            SpriteCache.queueFrame(66, 80, 20, 0, 13, 32, 13, 0, 0, 2000);
        }
    }
}
