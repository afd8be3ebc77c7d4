/*
 * Runs one skill's effect in battle. The effect reads skill rows from four data tables, spawns
 * short-lived sprite particles around a source actor and moves them frame by frame until each one
 * expires. start picks the row, sizes the particle arrays for the effect type and hands off to
 * placeParticles for layout. After that, update advances positions and countdowns, and draw
 * projects particles into screen space. configure and the load methods fill damage, hit-box and
 * passive stats from the same tables, and the passive path writes bonuses into Hero's static
 * fields.
 */
package app.item;

import game.battle.BattleScene;
import com.basic.DataTable;
import com.basic.GameScreen;
import com.basic.GameUtil;
import com.basic.Sprite;
import com.basic.SpriteCache;

public final class SkillEffect {

	/**
	 * Each table stays null until loadRecord first needs it, then stays cached for every instance.
	 */
	public static DataTable skillDb;
	private static DataTable activeDb;
	private static DataTable triggerDb;
	private static DataTable passiveDb;

	/** 스킬 스프라이트 경로 배열 */
	public static String[] skillSpritePaths = { "/skill_01", "/skill_02", "/skill_03", "/skill_04", "/skill_05", "/skill_06", "/skill_07", "/skill_08", "/skill_09", "/skill_10",
			"/skill_11", "/skill_12", "/skill_13", "/skill_14", "/skill_15", "/skill_16", "/skill_17", "/skill_18", "/skill_19", "/skill_20", "/skill_21", "/skill_22", "/skill_23",
			"/skill_24", "/skill_25", "/skill_26", "/skill_27", "/skill_28", "/skill_29", "/skill_30", "/skill_31",
			"/skill_32" };
	/**
	 * Indexed by a growth kind from the tables minus one: kind 1 divides growth by 1 and kind 2
	 * divides it by 10.
	 */
	private static short[] growthDivisors = new short[]{1, 10};
	/**
	 * Companion actors used only by effect type 23, one per particle. They are updated inside
	 * draw, not update.
	 */
	private SpriteActor[] spawned;
	private byte activeCount;
	/**
	 * Frames each particle waits before it is shown and starts moving. Only counts down once
	 * countdown is zero.
	 */
	private short[] delays;
	/**
	 * Shared hold before any delay starts ticking. Only effect type 19 sets it, to 20.
	 */
	private int countdown;
	/**
	 * Orbit angles in degrees for effect types 18 and 25, wrapped into 0..360 during update.
	 */
	private short[] angles;
	private short[] spinAngles;
	/**
	 * Frame counter that ends effect types 18 and 25 once it passes 45 or 90.
	 */
	private short sweep;
	private short radius;
	/**
	 * Per-particle spin radius for effect type 18. Starts at 5 and grows by 15 per frame.
	 */
	private short[] radii;
	/**
	 * Set to 1 once a type-23 particle reaches its target, after which its sprite animation
	 * decides when it is removed.
	 */
	private short[] returning;
	public int damage;
	public int exType;
	public int exValue;
	public int effectType;
	public short spareA;
	public short spareB;
	public short spareC;
	public short spareD;
	public int power;
	public short[][] entries;
	public int span;
	public int extra;
	public int cooldown;
	public Sprite sprite;
	public boolean active;
	public byte level;
	public SpriteActor[] particles;
	private byte type;

	private boolean enabled;

	private BattleScene game;
	public RouteNpc source;

	public SkillEffect(BattleScene game, RouteNpc source) {
		this.enabled = true;
		this.game = game;
		this.source = source;
	}

	/**
	 * role: 0=skill, 1/4=active, 2=trigger, 3=passive; returns the row for id
	 */
	public static String[] loadRecord(int role, int id) {
		// A role outside 0 to 4 matches no case and returns null. The row key is the id's decimal
		// text.
		String[] tokens = null;
		switch (role) {
		case 0:
			if (skillDb == null)
				skillDb = GameUtil.loadTable("/gamedb/skill.db");
			tokens = GameUtil.getRowStrings(skillDb, "" + id);
			break;
		case 1:
		case 4:
			if (activeDb == null)
				activeDb = GameUtil.loadTable("/gamedb/active.db");
			tokens = GameUtil.getRowStrings(activeDb, "" + id);
			break;
		case 2:
			if (triggerDb == null)
				triggerDb = GameUtil.loadTable("/gamedb/trigger.db");
			tokens = GameUtil.getRowStrings(triggerDb, "" + id);
			break;
		case 3:
			if (passiveDb == null)
				passiveDb = GameUtil.loadTable("/gamedb/passive.db");
			tokens = GameUtil.getRowStrings(passiveDb, "" + id);
			break;
		}
		return tokens;
	}

	/**
	 * Expects particles and delays to be sized to activeCount, as start does just before calling
	 * this. Particle fields idleFrame and attackFrame serve as per-frame x and y steps in update.
	 */
	private void placeParticles(int mode) {
		int i = 0;

		switch (mode) {
		default:
			break;

		case 19: // homing toward player
			// Keeps every delay frozen for 20 frames, and the particles drift during the last 5.
			this.countdown = 20;
			i = 0;
			while (i < this.particles.length) {
				// Delays of 15, 30, 45 and 60, so the four particles launch one after another.
				this.delays[i] = (short) ((i + 1) * 15);
				// The start target sits 90 above the source, and the particles themselves start 45
				// above it.
				this.particles[i].boundsY = (short) ((this.source.anchorY - 45) - 45);
				if (i < 2) {
					this.particles[i].anchorX = (short) (this.source.anchorX - 38);
					this.particles[i].anchorY = (short) (this.source.anchorY - 45);
				} else {
					this.particles[i].anchorX = (short) (this.source.anchorX + 38);
					this.particles[i].anchorY = (short) (this.source.anchorY - 45);
				}
				// Particles 0 and 2 step left by 5, particles 1 and 3 step right, and all rise 15
				// per frame.
				this.particles[i].idleFrame = (byte) ((i == 0 || i == 2) ? -5 : 5);
				this.particles[i].attackFrame = -15;
				this.particles[i].useExtendedMove = true;
				this.particles[i].moveAnim = 2000;
				i++;
			}
			break;

		case 24:
		case 17:
			this.particles[0].anchorX = this.source.anchorX;
			this.particles[0].anchorY = this.source.anchorY;
			this.particles[0].idleFrame = 0;
			this.particles[0].attackFrame = 0;
			break;

		case 18: // orbit spin
			this.angles = new short[this.activeCount];
			this.spinAngles = new short[this.activeCount];
			this.radius = 5;
			this.radii = new short[this.activeCount];
			for (i = 0; i < this.particles.length; i++) {
				// With 18 particles, i/6 gives delays 0, 3 and 6, so three rings of six appear in
				// turn.
				this.delays[i] = (byte) ((i / 6) * 3);
				this.particles[i].anchorX = this.source.anchorX;
				this.particles[i].anchorY = this.source.anchorY;
				this.particles[i].useExtendedMove = true;
				this.particles[i].moveAnim = 2000;
				// 360/(18/3) is 60, so each ring places particles at 0, 60, ..., 300 degrees. The
				// spin angle starts at 90 minus that.
				this.angles[i] = (short) ((i % 6) * (360 / (this.activeCount / 3)));
				this.spinAngles[i] = (short) (90 - this.angles[i]);
				this.radii[i] = 5;
			}
			break;

		case 25: // single orbit
			this.angles = new short[this.activeCount];
			this.radius = 50;
			// The new angles array holds 0, so the particle starts 50 units right of the source.
			int orbitX = (GameUtil.cosine(((this.angles[0]) * 1000) / 360) * this.radius) / 1000;
			int orbitY = -((GameUtil.sine((this.angles[0] * 1000) / 360) * this.radius) / 1000);
			this.particles[0].anchorX = (short) (orbitX + this.source.anchorX);
			this.particles[0].anchorY = (short) (orbitY + this.source.anchorY);
			this.particles[0].idleFrame = 0;
			this.particles[0].attackFrame = 0;
			break;

		case 20:
			i = 0;
			while (i < this.particles.length) {
				this.delays[i] = 10;
				// Spreads the six particles 60 apart, centred on the source: x offsets run -180,
				// -120, ..., 120, and each falls 10 per frame.
				this.particles[i].anchorX = (short) (this.source.anchorX - (this.activeCount * 60) / 2 + i * 60);
				this.particles[i].anchorY = (short) (this.source.anchorY - 80);
				this.particles[i].idleFrame = 0;
				this.particles[i].attackFrame = 10;
				this.particles[i].useExtendedMove = true;
				this.particles[i].moveAnim = 2000;
				this.particles[i].sprite.loaded = true;
				i++;
			}
			break;

		case 21:
			for (i = 0; i < this.particles.length; i++) {
				this.delays[i] = (short) ((i / 3) * 3);
				// Picks a random point inside the camera view and re-rolls until isOutOfRange
				// accepts it. This mode casts source to Hero, so it needs a Hero source.
				int r1 = GameUtil.randomRange(BattleScene.camera.getViewX() + 5, (BattleScene.camera.viewX + GameScreen.screenWidth) - 10);
				int r2 = GameUtil.randomRange(BattleScene.camera.getViewY() + 5, (BattleScene.camera.viewY + GameScreen.screenHeight) - 10);
				while (!((Hero) this.source).isOutOfRange(r1, r2, 48, 48)) {
					r1 = GameUtil.randomRange(BattleScene.camera.getViewX() + 5, (BattleScene.camera.viewX + GameScreen.screenWidth) - 10);
					r2 = GameUtil.randomRange(BattleScene.camera.getViewY() + 5, (BattleScene.camera.viewY + GameScreen.screenHeight) - 10);
				}
				this.particles[i].anchorX = (short) r1;
				this.particles[i].anchorY = (short) r2;
				this.particles[i].idleFrame = 0;
				this.particles[i].attackFrame = 0;
				this.particles[i].useExtendedMove = true;
				this.particles[i].moveAnim = 2000;
			}
			break;

		case 22:
			this.particles[0].anchorX = BattleScene.player.anchorX;
			this.particles[0].anchorY = BattleScene.player.anchorY;
			this.particles[0].useExtendedMove = true;
			this.particles[0].idleFrame = 0;
			this.particles[0].attackFrame = 0;
			break;

		case 23:
			// Each companion clones the first particle's sprite and stays hidden until its
			// particle's delay expires.
			this.spawned = new SpriteActor[this.activeCount];
			this.returning = new short[this.activeCount];
			for (i = 0; i < spawned.length; i++) {
				this.spawned[i] = new SpriteActor(this.game);
				this.spawned[i].sprite = SpriteCache.cloneSprite(this.particles[0].sprite);
				this.spawned[i].playAnim(0);
				this.spawned[i].sprite.loaded = false;
			}
			for (i = 0; i < this.particles.length; i++) {
				// Delays of 3, 13 and 23 stagger the three strikes. Each one falls 16 per frame.
				this.delays[i] = (byte) ((i * 10) + 3);
				this.particles[i].idleFrame = 0;
				this.particles[i].attackFrame = 16;
				this.particles[i].playAnim(1);
				this.returning[i] = 0;
			}
			break;

		case 26:
			int h = 0;
			int q = 0;
			// facing picks one of four directions. Particle i sits (i+1) steps away, e.g. facing 3
			// gives x offsets 33, 66, 99 and 132. Any other value leaves both steps 0, so all
			// particles stack on the source.
			switch (this.source.facing) {
			case 0:
				q = -20;
				h = 0;
				break;
			case 1:
				q = 20;
				h = 0;
				break;
			case 2:
				q = 0;
				h = -33;
				break;
			case 3:
				h = 33;
				q = 0;
				break;
			}
			for (i = 0; i < this.particles.length; i++) {
				this.delays[i] = (byte) (i * 3);
				this.particles[i].anchorX = (short) (this.source.anchorX + (i + 1) * h);
				this.particles[i].anchorY = (short) (this.source.anchorY + (i + 1) * q);
				this.particles[i].idleFrame = 0;
				this.particles[i].attackFrame = 0;
			}
			break;

		case 27: // four points around the source
			for (i = 0; i < this.particles.length; i++) {
				// Particle 0 goes 25 right, 1 goes 25 left, 2 goes 25 down and 3 goes 25 up from
				// the source.
				int f = (i < 2) ? ((i % 2 == 0) ? 1 : -1) : 0;
				int db = (i >= 2) ? ((i % 2 == 0) ? 1 : -1) : 0;
				this.particles[i].anchorX = (short) (this.source.anchorX + f * 25);
				this.particles[i].anchorY = (short) (this.source.anchorY + db * 25);
				this.particles[i].idleFrame = 0;
				this.particles[i].attackFrame = 0;
			}
			break;
		}
	}

	/**
	 * Call once per frame after start. Particles leave by being set to null, and the effect ends
	 * when activeCount drops to zero.
	 */
	public final void update() {
		if (!this.active)
			return;
		if (this.countdown > 0)
			this.countdown--;
		int i = 0;
		if (this.effectType == 17 || this.effectType == 21 || this.effectType == 23)
			BattleScene.startShake(2, 1, 1);

		for (i = 0; i < this.particles.length; i++) {
			if (this.particles[i] == null)
				continue;

			this.particles[i].update();

			// A particle with an expired delay is made visible and moved by its step before any
			// type-specific steering runs.
			if (this.delays[i] == 0) {
				this.particles[i].sprite.loaded = true;

				this.particles[i].anchorX += this.particles[i].idleFrame;
				this.particles[i].anchorY += this.particles[i].attackFrame;

				if (this.effectType == 18 || this.effectType == 25) {
					// Angles are wrapped only on these two orbit types. For example, 370 becomes
					// 10 and -9 becomes 351.
					if (this.angles[i] > 0) {
						if (this.angles[i] >= 360)
							this.angles[i] -= 360;
					} else if (this.angles[i] <= 0) {
						this.angles[i] += 360;
					}
					// The degree angle is rescaled to thousandths of a turn before GameUtil.cosine
					// and sine are called. The product with radius is then divided by 1000, so for
					// angle 90 the argument is 250.
					int orbitX = (GameUtil.cosine((this.angles[i] * 1000) / 360) * this.radius) / 1000;
					int orbitY = -((GameUtil.sine((this.angles[i] * 1000) / 360) * this.radius) / 1000);
					if (this.effectType == 25) {
						this.particles[i].anchorX = (short) (orbitX + this.source.anchorX);
						this.particles[i].anchorY = (short) (orbitY + this.source.anchorY);
						this.angles[0] += 9;
					} else if (this.effectType == 18) {
						// Adds a spiral around each orbit point: the spin angle falls 4 and the
						// radius grows 15 per frame, so the particles fly outward.
						int spinX = -((GameUtil.sine((this.spinAngles[i] * 1000) / 360) * this.radii[i]) / 1000);
						int spinY = -((GameUtil.cosine((this.spinAngles[i] * 1000) / 360) * this.radii[i]) / 1000);
						this.particles[i].anchorX = (short) (orbitX + this.source.anchorX + spinX);
						this.particles[i].anchorY = (short) (orbitY + this.source.anchorY + spinY);
						this.spinAngles[i] -= 4;
						this.radii[i] += 15;
					}
				} else if (this.effectType == 19) {
					int bx = this.particles[i].boundsX - this.particles[i].anchorX;
					int by = this.particles[i].boundsY - this.particles[i].anchorY;
					// The step is a quarter of the distance to the target, but at least 4 in size.
					// For bx of 10, 10/4 is 2, so it becomes 10*4/10 = 4. For bx of 2 it stays 2.
					this.particles[i].idleFrame = (byte) (bx / 4);
					this.particles[i].attackFrame = (byte) (by / 4);
					int ax = Math.abs(bx);
					int ay = Math.abs(by);
					if (Math.abs(this.particles[i].idleFrame) < 4 && ax != 0)
						this.particles[i].idleFrame = (byte) ((bx * Math.min(4, ax)) / ax);
					if (Math.abs(this.particles[i].attackFrame) < 4 && ay != 0)
						this.particles[i].attackFrame = (byte) ((by * Math.min(4, ay)) / ay);
					// A homing particle is removed once it is within 3 on both axes of its target,
					// or when its visible flag is set.
					if ((Math.abs(bx) <= 3 && Math.abs(by) <= 3) || this.particles[i].visible) {
						this.particles[i].sprite = null;
						this.particles[i] = null;
						this.activeCount--;
					}
				} else if (this.effectType == 23) {
					// Within 8 of the target, the falling strike stops, plays animation 2 and
					// switches to animation-based removal.
					if (this.particles[i].boundsY - this.particles[i].anchorY < 8) {
						this.particles[i].attackFrame = 0;
						this.particles[i].playAnim(2);
						this.returning[i] = 1;
					}
				}
			} else {
				if (this.countdown <= 0)
					this.delays[i]--;
				if (this.effectType == 19) {
					// During the last 5 hold frames the type-19 particles drift by their step and
					// stop once they reach the target row.
					if (this.countdown < 5) {
						this.particles[i].sprite.loaded = true;
						this.particles[i].anchorX += this.particles[i].idleFrame;
						this.particles[i].anchorY += this.particles[i].attackFrame;
						if (this.particles[i].boundsY == this.particles[i].anchorY) {
							this.particles[i].idleFrame = 0;
							this.particles[i].attackFrame = 0;
						}
					}
					// Re-aims at the player's current position whenever the remaining delay is a
					// multiple of 15.
					if (this.delays[i] % 15 == 0 && this.countdown <= 0) {
						this.particles[i].boundsX = BattleScene.player.anchorX;
						this.particles[i].boundsY = BattleScene.player.anchorY;
					}
				} else if (this.effectType == 23) {
					// When a type-23 delay reaches zero, the particle restarts just above the view
					// at the player's x, aimed at the player's y, and its companion appears on the
					// player.
					if (this.delays[i] == 0) {
						this.particles[i].boundsY = BattleScene.player.anchorY;
						this.particles[i].anchorX = BattleScene.player.anchorX;
						this.particles[i].anchorY = (short) (BattleScene.camera.viewY - 10);
						this.spawned[i].anchorX = BattleScene.player.anchorX;
						this.spawned[i].anchorY = BattleScene.player.anchorY;
						this.spawned[i].sprite.loaded = true;
					}
				}
			}
			// sweep rises 2 per frame, only on particle 0, so every type-18 particle is removed on
			// frame 23, when sweep reaches 46.
			if (this.effectType == 18) {
				if (i == 0)
					this.sweep += 2;
				if (this.sweep > 45) {
					this.particles[i].sprite = null;
					this.particles[i] = null;
					this.activeCount--;
				}
			} else if (this.effectType == 25) {
				// This type has one particle, so sweep rises once per frame and the particle goes
				// after 91 frames.
				this.sweep++;
				if (this.sweep > 90) {
					this.particles[i].sprite = null;
					this.particles[i] = null;
					this.activeCount--;
				}
			} else if (this.effectType != 19) {
				if (this.effectType == 20) {
					// Falling particles are removed once they pass 10 below the bottom of the
					// view.
					if (this.particles[i].anchorY > ((BattleScene.camera.getViewY() + GameScreen.screenHeight) + 10)) {
						this.particles[i].sprite = null;
						this.particles[i] = null;
						this.activeCount--;
					}
				} else if (this.effectType == 23) {
					if (this.returning[i] == 1) {
						if (this.particles[i].sprite.tickRepeat()) {
							this.particles[i].sprite = null;
							this.particles[i] = null;
							this.spawned[i] = null;
							this.activeCount--;
						}
					}
				} else if (this.particles[i].sprite.tickRepeat()) {
					this.particles[i].sprite = null;
					this.particles[i] = null;
					this.activeCount--;
				}
			}
		}
		// Drops the arrays so draw and update do nothing more until the next start.
		if (this.activeCount <= 0) {
			this.active = false;
			this.spawned = null;
			this.particles = null;
		}
	}

	/**
	 * level receives the skill id, and stats load with level 0, so no per-level growth applies.
	 * The row gives the effect type in column 10, the type in column 2 and the sprite slot in
	 * column 11.
	 */
	public final void start(int skillId) {
		this.active = true;
		this.sweep = 0;
		this.level = (byte) skillId;
		this.loadStats(skillId, 0);
		String[] row = SkillEffect.loadRecord(1, skillId);
		this.effectType = Integer.parseInt(row[10]);
		this.type = (byte) Integer.parseInt(row[2]);
		int slot = Integer.parseInt(row[11]);
		// These cases set the particle count per effect type. Any other type keeps the previous
		// activeCount.
		switch (this.effectType) {
		case 17:
		case 22:
		case 24:
		case 25:
			this.activeCount = 1;
			break;
		case 19:
			this.activeCount = 4;
			break;
		case 27:
			this.activeCount = 4;
			break;
		case 26:
			this.activeCount = 4;
			break;
		case 20:
			this.activeCount = 6;
			break;
		case 21:
			this.activeCount = 96;
			break;
		case 18:
			this.activeCount = 18;
			break;
		case 23:
			this.activeCount = 3;
			break;
		}
		this.particles = new SpriteActor[this.activeCount];
		this.delays = new short[this.activeCount];
		int i = 0;
		while (i < this.particles.length) {
			this.particles[i] = new SpriteActor(this.game);
			// The slot indexes skillSpritePaths, so it must fall between 0 and 31. Every particle
			// asks SpriteCache for the same path pair.
			this.particles[i].sprite = SpriteCache.getSprite(SkillEffect.skillSpritePaths[slot] + ".sprite", SkillEffect.skillSpritePaths[slot] + ".png");
			this.particles[i].playAnim(0);
			this.particles[i].sprite.setFrame(0);
			// Hidden until update sees its delay reach zero.
			this.particles[i].sprite.loaded = false;
			++i;
		}
		// Layout must follow the array allocation, because placeParticles writes into particles
		// and delays.
		this.placeParticles(this.effectType);
	}

	/**
	 * Chooses the table from info.trigger, with info.target as the row id and info.rarity as the
	 * level. It writes the heal value back into info.
	 */
	public final void configure(SkillInfo info) {
		switch (info.trigger) {
		case 1:
		case 4: {
			int skillIndex = info.target;
			int level = info.rarity;
			String[] row = SkillEffect.loadRecord(1, skillIndex);
			this.loadStats(skillIndex, level);
			// Table values for heal and span are multiplied by 12 before use.
			info.heal = Integer.parseInt(row[9]) * 12;
			this.effectType = Integer.parseInt(row[10]);
			int slot = Integer.parseInt(row[11]);
			this.sprite = SpriteCache.getSprite(SkillEffect.skillSpritePaths[slot] + ".sprite", SkillEffect.skillSpritePaths[slot] + ".png");
			this.type = (byte) info.trigger;
			break;
		}
		case 2: {
			int skillIndex = info.target;
			int level = info.rarity;
			String[] row = SkillEffect.loadRecord(2, skillIndex);
			this.loadHitBoxes(skillIndex, level);
			this.span = Integer.parseInt(row[10]) * 12;
			// Only exType 10 grows the span. For example, span 120, delta 30, level 3 and column 8
			// equal to 2 gives 120 + 60/10 = 126.
			if (this.exType == 10) {
				int base = this.span;
				int delta = Integer.parseInt(row[9]);
				int scale = Integer.parseInt(row[8]) == 2 ? 10 : 1;
				this.span = base + delta * (level - 1) / scale;
			}
			info.heal = Integer.parseInt(row[11]) * 12;
			this.type = (byte) info.trigger;
			this.effectType = Integer.parseInt(row[12]);
			this.cooldown = Integer.parseInt(row[13]);
			break;
		}
		case 3: {
			int skillIndex = info.target;
			int level = info.rarity;
			String[] row = SkillEffect.loadRecord(3, skillIndex);
			int value = Integer.parseInt(row[4]);
			if (level > 1) {
				int delta = Integer.parseInt(row[6]);
				// Column 5 holds the growth kind, so it must be 1 or 2 to index growthDivisors.
				int scale = growthDivisors[Integer.parseInt(row[5]) - 1];
				value += delta * (level - 1) / scale;
			}
			this.exType = Integer.parseInt(row[2]);
			System.out.println("exPropertiesType =" + this.exType);
			// The passive value goes into the Hero static field that matches exType, and any other
			// exType writes nothing.
			switch (this.exType) {
			case 2:
				Hero.hpPct = (short) value;
				break;
			case 8:
				Hero.critDamagePct = (short) value;
				break;
			case 4:
				Hero.defenseBonusPct = (short) value;
				break;
			case 9:
				Hero.skillPct = (short) value;
				break;
			case 3:
				Hero.attackBonusPct = (short) value;
				break;
			case 1:
				Hero.growthRate = (short) value;
				break;
			}
			this.type = (byte) info.trigger;
			this.effectType = Integer.parseInt(row[7]);
			// Hero totals are recomputed only when a player exists, so the new bonus shows at
			// once.
			if (BattleScene.player != null) {
				BattleScene.player.recalcHp();
				BattleScene.player.recalcBonus();
			}
			break;
		}
		default: break;
		}
	}

	/**
	 * Converts world anchors to screen positions by subtracting the camera view origin.
	 */
	public final void draw() {
		int i = 0;
		if (!this.active)
			return;

		i = 0;
		while (this.particles != null && i < this.particles.length) {
			if (this.particles[i] != null)
				this.particles[i].moveTo((this.particles[i].anchorX - BattleScene.camera.getViewX()), (this.particles[i].anchorY - BattleScene.camera.getViewY()));
			++i;
		}
		if (this.spawned == null)
			return;

		i = 0;
		while (i < this.spawned.length) {
			if (this.spawned[i] != null) {
				this.spawned[i].moveTo((this.spawned[i].anchorX - BattleScene.camera.getViewX()), (this.spawned[i].anchorY - BattleScene.camera.getViewY()));
				this.spawned[i].update();
			}
			++i;
		}
	}

	/**
	 * Damage grows linearly: base 100, a step of 20 and level 3 give 140.
	 */
	public final void loadStats(int skillIndex, int level) {
		String[] record = SkillEffect.loadRecord(1, skillIndex);
		int damage = Integer.parseInt(record[3]);
		if (level > 1)
			damage += Integer.parseInt(record[4]) * (level - 1);
		this.damage = damage;
		this.exType = Integer.parseInt(record[5]);
		if (this.exType != 0) {
			int exV = Integer.parseInt(record[6]);
			int g = Integer.parseInt(record[7]);
			// With growth kind 2, a step of 15 at level 3 adds 30/10 = 3 to exValue. A kind of 0
			// disables growth.
			if (level > 1 && g > 0) {
				int gInc = Integer.parseInt(record[8]) * (level - 1);
				int gDiv = SkillEffect.growthDivisors[g - 1];
				exV += gInc / gDiv;
			}
			this.exValue = exV;
		}
	}

	/**
	 * Builds one entries row per comma item in column 3. Columns 4, 5 and 6 must have at least as
	 * many items.
	 */
	public final void loadHitBoxes(int skillIndex, int level) {
		String[] record = SkillEffect.loadRecord(2, skillIndex);
		this.power = Integer.parseInt(record[2]);
		this.exType = Integer.parseInt(record[7]);
		// Power grows only when exType is 7, using the same rule of dividing by 10 when column 8
		// is 2.
		if (level > 1 && this.exType == 7) {
			this.power += Integer.parseInt(record[9]) * (level - 1) / (Integer.parseInt(record[8]) == 2 ? 10 : 1);
		}
		String[] fieldA = GameUtil.split(record[3], ',');
		String[] extended = GameUtil.split(record[4], ',');
		String[] fieldC = GameUtil.split(record[5], ',');
		String[] fieldD = GameUtil.split(record[6], ',');
		int count = fieldA.length;
		this.entries = new short[count][3];
		int i = 0;
		while (i < this.entries.length) {
			this.entries[i][0] = Short.parseShort(fieldA[i]);
			this.entries[i][1] = Short.parseShort(fieldC[i]);
			this.entries[i][2] = Short.parseShort(fieldD[i]);
			// Growth goes only to the entry whose first value matches exType.
			if (level > 1 && this.entries[i][0] == this.exType) {
				int scale = Integer.parseInt(record[9]);
				int div = Integer.parseInt(record[8]);
				this.entries[i][2] += scale * (level - 1) / (div == 2 ? 10 : 1);
			}
			// A positive flag in column 4 negates that entry's magnitude.
			if (Integer.parseInt(extended[i]) > 0)
				this.entries[i][2] = (short) (-this.entries[i][2]);
			++i;
		}
	}

	public final void loadPassive(int skillIndex, int level) {
		String[] lines = SkillEffect.loadRecord(3, skillIndex);
		int value = Integer.parseInt(lines[4]);
		if (level > 1) {
			int div = Integer.parseInt(lines[6]);
			// Uses the same growth rule as configure's passive case, then stores a single
			// three-value entry.
			value += div * (level - 1) / growthDivisors[Integer.parseInt(lines[5]) - 1];
		}
		this.entries = new short[1][3];
		this.entries[0][0] = (short) Integer.parseInt(lines[2]);
		this.entries[0][1] = (short) Integer.parseInt(lines[3]);
		this.entries[0][2] = (short) value;
	}


}
