/*
 * Plays a new game to a spot in the town, then changes hero stats, money, a backpack slot, a
 * GameStateStore label, a box value and the mission list, and saves to the current slot. It then
 * walks elsewhere, undoes those changes and loads the slot. It waits for the map screen to settle,
 * then compares a fifteen-value snapshot and the other fields against the reloaded hero. A closing
 * check covers the size RecordStream keeps.
 */
package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import app.item.Hero;
import app.item.Item;
import com.basic.ConfigData;
import com.basic.GameScreen;
import com.basic.GameStateStore;
import com.basic.RecordStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** A save (saveRMS) restored by loadRecord gives back the map, place, stats, bag, money and flags. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class SaveLoadTest {
    @Test
    public void saveRestoresFieldForField() throws Exception {
        toMainMenu();
        newGame();
        WalkTest.walk(-1);
        Hero p = BattleScene.player;
        p.addExp(200);
        p.hp -= 7;
        Item.addMoney(123);
        Item potion = new Item();
        potion.kind = 3;
        potion.name = "药水";
        potion.description = "";
        potion.label = "";
        potion.itemId = 1;
        potion.count = 4;
        Item.backpack[2] = potion;
        GameStateStore.labels[5] = 9;
        GameStateStore.boxValues[3] = 1;
        ConfigData quest = new ConfigData();
        quest.missionId = 0;
        quest.title = "讨伐史莱姆";
        BattleScene.missions.addElement(quest);
        // Hero.levelUps and Item.money are static, so the matching array built after loading
        // checks them too; both arrays must list the values in the same order.
        int[] stats = {p.anchorX, p.anchorY, p.facing, p.level, p.expPending, p.hp, p.getTotalHp(), p.rage,
                p.offsetX, p.attackGrowth, p.baseDefense, p.defenseBonus, p.hpLevel, Hero.levelUps, Item.money};
        BattleScene.saveRecord(BattleScene.saveSlot);
        assertTrue(BattleScene.labels[BattleScene.saveSlot].contains("等级 " + p.level));

        // the game goes on and changes everything; then the save is loaded
        WalkTest.walk(-2);
        // Each change here differs from the saved value, so a match after loading can only come
        // from the record.
        Item.addMoney(1000);
        Item.backpack[2] = null;
        GameStateStore.labels[5] = 0;
        BattleScene.missions.removeAllElements();
        assertTrue(GameScreen.mapScreen.loadRecord(BattleScene.saveSlot));
        assertTrue(waitFor(() -> GameScreen.mapScreen.state == 1 && GameScreen.mapScreen.zOrder == 11, 15000));

        Hero q = BattleScene.player;
        // Loading creates a new Hero, so the values below come from the loaded record and not from
        // the old object.
        assertNotSame(p, q);
        assertArrayEquals(stats, new int[]{q.anchorX, q.anchorY, q.facing, q.level, q.expPending, q.hp, q.getTotalHp(),
                q.rage, q.offsetX, q.attackGrowth, q.baseDefense, q.defenseBonus, q.hpLevel, Hero.levelUps, Item.money});
        assertEquals("药水", Item.backpack[2].name);
        assertEquals(4, Item.backpack[2].count);
        assertEquals(9, GameStateStore.labels[5]);
        assertEquals(1, GameStateStore.boxValues[3]);
        assertEquals("讨伐史莱姆", BattleScene.findMission(0).title);
        assertEquals(2, BattleScene.npcs.size());
        assertTrue(BattleScene.controllable);
        // a record keeps the bytes written, not the spare room of its buffer
        RecordStream record = new RecordStream();
        // The record is opened with room for six bytes but only three are written; reopening it
        // must report a size of 3.
        record.open("t", 6);
        record.writeByte(1);
        record.writeByte(2);
        record.writeByte(3);
        record.close();
        record.open("t", 1);
        assertEquals(3, get(record, "size"));
    }
}
