package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import app.item.Item;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The items tab opens a chest into a piece of equipment; a chest above the hero's level, or one opened
 * into a full equipment bag, stays a chest and says why.
 */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class MenuItemsTest extends MenuTestBase {
    static void use(int cell) {
        while (cursor(grid("okButton")) != cell) {
            key(cell > cursor(grid("okButton")) ? RIGHT : LEFT);
        }
        key(OK);
        assertArrayEquals(new int[]{0, 2}, (int[]) get(GameMenu.class, "itemIndices"));
        key(OK);
    }

    @Test
    public void chestsOpenIntoEquipmentWithinLevelAndBagSpace() {
        newGame();
        Item bronze = chest(1);
        Item gold = chest(2);
        Item second = chest(1);
        // 34 pieces of equipment: the first chest opened fills the equipment bag (35)
        for (int i = 0; i < 34; i++) {
            chest(3);
        }
        openMenuTab(2);
        key(OK);
        assertEquals(2, layout());
        assertEquals("prop0", ((java.util.Vector<?>) get(grid("okButton"), "labels")).get(0));

        use(0);
        assertNull(popup());
        assertEquals(1, bronze.kind);
        assertTrue(bronze.isNew);
        assertTrue(bronze.name.endsWith("甲") || bronze.name.endsWith("剑") || bronze.name.endsWith("盔")
                || bronze.name.endsWith("腕") || bronze.name.endsWith("靴"));
        assertTrue(bronze.attributes.length > 0);
        assertEquals(35, Item.equipCount);

        // the list now holds the gold chest (level 5) and the second bronze chest
        use(0);
        assertEquals("等级不足", popup());
        assertEquals(2, gold.kind);
        use(1);
        assertEquals("装备背包已满", popup());
        assertEquals(2, second.kind);
    }
}
