package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import app.item.DungeonStage;
import app.item.Hero;
import app.item.Item;
import java.util.Vector;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The battle rules: exp needed per level, growth per role, kill drops with multipliers, combo multiplier. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class BattleRulesTest {
    @Before
    public void startWithEmptyBags() {
        start();
        Item.resetBags();
    }

    private static Hero hero(int role) {
        BattleScene.difficulty = (byte) role;
        Hero h = new Hero(null);
        h.setMaxHp(200);
        return h;
    }

    @Test
    public void expPerLevel() {
        Hero h = hero(0);
        assertEquals(60, h.sumExp(1));
        assertEquals(122, h.sumExp(2));
        assertEquals(1094, h.sumExp(10));
        assertEquals(9749, h.sumExp(20));
    }

    @Test
    public void levelUpGrowsByRole() {
        Hero.growthRate = 0;
        Hero warrior = hero(0);
        int points = Hero.levelUps;
        warrior.addExp(60 + 122);
        assertEquals(3, warrior.level);
        assertEquals(0, warrior.expPending);
        assertEquals(4, warrior.attackGrowth);
        assertEquals(200 + 4 * 5, warrior.getTotalHp());
        assertEquals(points + 2, Hero.levelUps);
        Hero archer = hero(1);
        archer.addExp(59);
        assertEquals(1, archer.level);
        archer.addExp(1);
        assertEquals(2, archer.level);
        assertEquals(1, archer.attackGrowth);
        assertEquals(2, archer.defenseBonus);
        assertEquals(2, archer.speedY);
        assertEquals(200 + 5, archer.getTotalHp());
    }

    @Test
    public void killDropsFollowChancesTimesMultipliers() {
        BattleScene scene = new BattleScene(320, 240);
        BattleScene.player = new Hero(scene);
        Vector drops = (Vector) get(BattleScene.class, "droppedItems");
        Hero slime = new Hero(scene);
        slime.loadFromEnemy(1);
        // no drop multiplier: every chance is zero; exp x3 of 30 levels up once with 30 left
        Item.dropMultiple = 0;
        Item.expMultiple = 3;
        slime.tryDrop();
        assertEquals(0, drops.size());
        assertEquals(2, BattleScene.player.level);
        assertEquals(30, BattleScene.player.expPending);
        // x10: item 500, gold 1000 and chest 100 per thousand all come up; gold x4
        Item.dropMultiple = 10;
        Item.moneyMultiple = 4;
        slime.tryDrop();
        assertEquals(3, drops.size());
        assertEquals(10 * 4, ((Item) drops.elementAt(1)).value);
    }

    @Test
    public void comboRaisesTheStageMultiplier() {
        DungeonStage stage = new DungeonStage(null);
        Hero.comboCount = 9;
        stage.updateMultiplier();
        assertEquals(10, stage.multiplier);
        Hero.comboCount = 10;
        stage.updateMultiplier();
        assertEquals(12, stage.multiplier);
        Hero.comboCount = 40;
        stage.updateMultiplier();
        assertEquals(15, stage.multiplier);
    }
}
