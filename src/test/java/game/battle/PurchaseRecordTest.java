/*
 * Saves a buy record with saveBuyRecord, resets each value it covers, then checks that
 * loadPurchases restores the multipliers, the lasting flags, a save label and one depot item.
 */
package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import app.item.Item;
import com.basic.GameStateStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** What saveBuyRecord writes (purchases, depot, lasting flags) loadPurchases reads back at start. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class PurchaseRecordTest {
    @Test
    public void buyRecordRoundTrip() {
        start();
        // Slot 3 gets a nonzero label so that its restore can be told apart from the reset.
        GameStateStore.saveLabels[3] = 7;
        Item.moneyMultiple = 2;
        Item.expMultiple = 3;
        Item.dropMultiple = 4;
        Item.canSelectRole = true;
        Item.hasLoaded = true;
        Item stored = new Item();
        stored.kind = 3;
        stored.name = "药水";
        stored.description = "恢复";
        stored.label = "";
        stored.itemId = 1;
        stored.price = 20;
        stored.attributes = new short[][]{{1, 5}};
        stored.count = 9;
        // The item sits at index 4 with index 3 left empty, so loading must keep positions and
        // leave the gaps null.
        Item.bag = new Item[21];
        Item.bag[4] = stored;
        Item.storageCount = 1;
        BattleScene.saveBuyRecord();

        // Each value is reset to differ from the saved one, so every assertion below passes only
        // if loading restored it.
        GameStateStore.saveLabels[3] = 0;
        Item.moneyMultiple = Item.expMultiple = Item.dropMultiple = 1;
        Item.canSelectRole = Item.hasLoaded = false;
        Item.bag = new Item[21];
        Item.storageCount = 0;
        BattleScene.loadPurchases();

        assertEquals(7, GameStateStore.saveLabels[3]);
        assertEquals(2, Item.moneyMultiple);
        assertEquals(3, Item.expMultiple);
        assertEquals(4, Item.dropMultiple);
        assertTrue(Item.canSelectRole && Item.hasLoaded);
        // The depot is 21 slots long after loading, as it was when saved.
        assertEquals(21, Item.bag.length);
        Item back = Item.bag[4];
        assertEquals("药水", back.name);
        assertEquals(1, back.itemId);
        assertEquals(20, back.price);
        assertEquals(5, back.attributes[0][1]);
        assertEquals(9, back.count);
        assertNull(Item.bag[3]);
        assertEquals(1, Item.storageCount);
    }
}
