package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import app.item.Hero;
import app.item.Item;
import com.basic.GameScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Item's rules on the shipped tables: stacking and the bag limits, the stones' stacks, what each equipment
 * attribute code adds to the hero, the enhance success rate by level and its gain, the sell prices.
 */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class ItemRulesTest {
    static int[] stats(Hero h) {
        return new int[]{h.offsetX, h.offsetY, h.baseAttack, h.defenseStat, h.getBaseHp(), h.maxRage, h.attackGrowth,
            h.baseDefense, h.defenseBonus, h.hpLevel, h.speedY};
    }

    static Item equipment(int code, int value) {
        Item item = new Item();
        item.kind = 1;
        item.attributes = new short[][]{{(short) code, (short) value}};
        return item;
    }

    @Test
    public void rules() {
        toMainMenu();
        BattleScene.difficulty = 0;
        GameScreen.mapScreen.initPlayer(false);
        Hero hero = BattleScene.player;
        Item.resetBags();

        // stacking: a consumable stacks on its kind and id below 99, equipment takes a slot each
        Item potion = Item.create(1);
        assertTrue(Item.addToBackpack(potion));
        assertTrue(Item.addToBackpack(Item.create(1)));
        assertEquals(2, potion.count);
        assertNull(Item.backpack[1]);
        potion.count = 99;
        assertTrue(Item.addToBackpack(Item.create(1)));
        assertNotNull(Item.backpack[1]);
        assertEquals(2, Item.costCount);
        Item.resetBags();
        // the limits: 35 of a kind, 21 in the depot
        for (int i = 0; i < 35; i++) {
            assertNull(Item.fullMessage(1));
            Item sword = new Item();
            sword.openChest(3);
            Item.addToBackpack(sword);
        }
        assertEquals("装备背包已满", Item.fullMessage(1));
        assertNull(Item.fullMessage(3));
        Item.storageCount = 21;
        assertEquals("仓库已满", Item.fullMessage(5));
        for (int i = 35; i < 140; i++) {
            Item.backpack[i] = potion;
        }
        assertTrue(Item.isBackpackFull());
        assertFalse(Item.addToBackpack(Item.create(2)));
        Item.resetBags();
        // stones stack to 999 in items 25; spending takes from the first stack
        Item.addStackedItems(1500);
        assertEquals("强化石", Item.backpack[0].name);
        assertEquals(999, Item.backpack[0].count);
        assertEquals(501, Item.backpack[1].count);
        Item.addStackedItems(-600);
        assertEquals(399, Item.backpack[0].count);
        assertEquals(900, Item.stoneCount);
        Item.resetBags();

        // equipment codes: 1 attack, 2 magic attack, 3 phys def, 4 magic def, 5 hp, 6 rage, 7 strength (+phys def,
        // + growth x attack for the warrior), 8 intellect (+magic def), 9 agility (+crit), 10 vitality (5 hp a
        // point), 11 crit; taking the piece off takes it all back
        Hero.growthRate = 3;
        int[][] gains = {{2}, {0, 2}, {0, 0, 2}, {0, 0, 0, 2}, {0, 0, 0, 0, 2}, {0, 0, 0, 0, 0, 2}, {6, 0, 2, 0, 0, 0, 2},
            {0, 0, 0, 2, 0, 0, 0, 2}, {0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2}, {0, 0, 0, 0, 10, 0, 0, 0, 0, 2}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2}};
        for (int code = 1; code <= 11; code++) {
            int[] before = stats(hero);
            Item piece = equipment(code, 2);
            Item.addToBackpack(piece);
            assertTrue(Item.equipItem(hero, 1, piece, 0));
            int[] after = stats(hero);
            for (int s = 0; s < before.length; s++) {
                int gain = s < gains[code - 1].length ? gains[code - 1][s] : 0;
                assertEquals("code " + code + " stat " + s, before[s] + gain, after[s]);
            }
            Item.equipItem(hero, 1, null, 0);
            assertArrayEquals("code " + code + " off", before, stats(hero));
            Item.resetBags();
        }
        Hero.growthRate = 0;
        // a piece put on over another with the backpack full: the old piece takes the new one's slot
        Item worn = equipment(1, 2), next = equipment(1, 3);
        Item.addToBackpack(worn);
        Item.equipItem(hero, 1, worn, 0);
        Item.addToBackpack(next);
        for (int i = 1; i < 140; i++) {
            Item.backpack[i] = potion;
        }
        assertTrue(Item.equipItem(hero, 1, next, 0));
        assertSame(next, Item.equipped[1]);
        assertSame(worn, Item.backpack[0]);
        Item.resetBags();

        // enhance: 100% at +0 falling 10 a level, 5 a level from +5, 25% at +10 down to 5% at +14; +15 is the end
        Item sword = new Item();
        sword.openChest(3);
        int[] rates = {100, 90, 80, 70, 60, 55, 50, 45, 40, 35, 25, 20, 15, 10, 5};
        for (int level = 0; level < rates.length; level++) {
            sword.enhanceLevel = (short) level;
            assertEquals("level " + level, rates[level], sword.getSuccessRate());
        }
        sword.enhanceLevel = 15;
        assertFalse(sword.enhance());
        assertEquals(15, sword.enhanceLevel);
        // a success (+0 always) adds 8% of the power to the power and, cost 1 for attack, to the first attribute
        sword.enhanceLevel = 0;
        int attack = sword.attributes[0][1];
        assertTrue(sword.enhance());
        assertEquals(1, sword.enhanceLevel);
        assertEquals(216, sword.basePower);
        assertEquals(attack + 16, sword.attributes[0][1]);
        // its costs: a tenth of the power in money, 1.08% in stones
        assertEquals(21, sword.getMoneyCost());
        assertEquals(2, sword.getStoneCost());

        // sell prices: half the price of a physic item, a tenth of the power of equipment, a chest's own
        assertEquals(10, Item.create(1).sellPrice);
        Item armour = new Item();
        armour.openChest(4);
        assertEquals(400, armour.price);
        assertEquals(40, armour.sellPrice);
        Item chest = new Item();
        chest.openChest(1);
        assertEquals(2, chest.sellPrice);
        assertEquals(200, chest.price);

        // a fine piece from the gold chest: its second attribute is any one of 5, 7 and 10, worth 5% of the
        // power over the code's cost (1 for hp, 4 for strength and vitality)
        java.util.Set<Integer> codes = new java.util.TreeSet<>();
        for (int i = 0; i < 1000 && codes.size() < 3; i++) {
            chest.openChest(2);
            chest.initRandom();
            if (chest.attributes.length == 2) {
                int code = chest.attributes[1][0];
                codes.add(code);
                assertEquals("code " + code, 5 * chest.basePower / 100 / (code == 5 ? 1 : 4), chest.attributes[1][1]);
            }
        }
        assertEquals("[5, 7, 10]", codes.toString());
    }
}
