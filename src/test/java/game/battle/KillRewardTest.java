package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import app.item.Hero;
import app.item.Item;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** A killed slime gives its exp (a level up here), and its gold, item and chest by the table chances times the multipliers. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class KillRewardTest extends FieldTestBase {
    @Test
    public void killGivesExpLevelGoldItemAndChest() throws Exception {
        toField();
        // bought multipliers: exp x2, gold x3, drop chances x10 (item 500, gold 1000 and chest
        // 100 per thousand all come up)
        Item.expMultiple = 2;
        Item.moneyMultiple = 3;
        Item.dropMultiple = 10;
        Hero slime = meetSlime();
        Hero hero = BattleScene.player;
        int points = Hero.levelUps, total = hero.getTotalHp();
        // follow the knocked-back slime and strike until it falls
        assertTrue(waitFor(() -> {
            int key = slime.anchorX - hero.anchorX > 30 ? -4 : -5;
            press(key);
            waitMs(100);
            release(key);
            return slime.battleState != 0;
        }, 20000));
        // the kill, then its exp: 30 x2 is the 60 that level 1 needs: level 2, a skill point, hp
        // refilled past the old total (another enemy may hit since), the effect from the hero's
        // next update
        assertTrue(waitFor(() -> Hero.killCount == 1 && hero.level == 2 && hero.expPending == 0
                && Hero.levelUps == points + 1 && hero.getTotalHp() > total && hero.hp > total, 2000));
        assertTrue(waitFor(() -> hero.layer == 7, 2000));
        shot("levelup");
        Vector drops = (Vector) get(BattleScene.class, "droppedItems");
        assertEquals(3, drops.size());
        Item item = (Item) drops.elementAt(0), gold = (Item) drops.elementAt(1), chest = (Item) drops.elementAt(2);
        assertEquals(100, item.itemId);
        assertEquals(10 * 3, gold.value);
        // gold on the ground shows its own icon, goods.sprite's sequence 26
        assertEquals(26, gold.sprite.getAnimIndex());
        assertEquals(1, chest.chestType);
        // walking over the gold picks it up
        int money = Item.money;
        assertTrue(waitFor(() -> hero.layer != 7, 10000));
        hero.anchorX = (short) (gold.anchorX - 8);
        hero.anchorY = (short) (gold.anchorY + 8);
        assertTrue(waitFor(() -> {
            press(-4);
            waitMs(100);
            release(-4);
            return Item.money == money + 30;
        }, 5000));
    }
}
