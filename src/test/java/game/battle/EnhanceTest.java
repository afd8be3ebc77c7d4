package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import app.item.Item;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The chief's enhance: the first visit gives a sword, 5 stones and 100 money; decompose turns an armour into
 * stones; enhance spends money and stones and raises the sword's level, power and attribute (+0 always succeeds).
 */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class EnhanceTest extends MenuTestBase {
    /** The smith's panel of the given mode, then the piece at cell, then OK on its dialog's question. */
    static void smith(int choice, int mode, int cell) {
        talkToChief(1);
        assertTrue(waitFor(() -> {
            tap(160, 210);
            return (Boolean) get(box(), "optionMade");
        }, 8000));
        choose(choice);
        assertTrue(waitFor(() -> menuShown() && GameMenu.mode == mode, 3000));
        for (int i = 0; i < cell; i++) {
            key(RIGHT);
        }
        key(OK);
        key(OK);
        assertTrue((Boolean) grid("busy"));
        key(SOFT_LEFT);
    }

    /** The result shows until a key; then the right soft key closes the panel. */
    static void close() {
        waitMs(500);
        key(OK);
        key(SOFT_RIGHT);
        key(SOFT_RIGHT);
        assertTrue(waitFor(() -> !menuShown() && BattleScene.controllable, 3000));
    }

    @Test
    public void decomposeGivesStonesAndEnhanceSpendsThem() {
        newGame();
        chest(4);

        smith(1, 10, 0);
        Item sword = Item.backpack[1];
        assertEquals("铁剑", sword.name);
        assertEquals(100, Item.money);
        assertEquals(2, ((Number) grid("enhanceStage")).intValue());
        int stones = ((Number) grid("gemCount")).intValue();
        // 5-20 per mille of the armour's power 400, on the 5 given
        assertTrue(stones >= 2 && stones <= 8);
        assertEquals(5 + stones, Item.stoneCount);
        assertNull(Item.backpack[0]);
        assertEquals("强化石", Item.backpack[2].name);
        assertEquals(5 + stones, Item.backpack[2].count);
        close();

        int attack = sword.attributes[0][1];
        smith(0, 9, 0);
        assertEquals(3, ((Number) grid("enhanceStage")).intValue());
        assertEquals(1, sword.enhanceLevel);
        assertEquals(216, sword.basePower);
        assertEquals(attack + 16, sword.attributes[0][1]);
        // the cost: a tenth of the power in money, 1.08% in stones
        assertEquals(80, Item.money);
        assertEquals(5 + stones - 2, Item.stoneCount);
        close();

        // DOWN past the second row scrolls the two-row window; a tap on its first cell picks cell 7
        talkToChief(1);
        assertTrue(waitFor(() -> {
            tap(160, 210);
            return (Boolean) get(box(), "optionMade");
        }, 8000));
        choose(0);
        assertTrue(waitFor(() -> menuShown() && GameMenu.mode == 9, 3000));
        Object grid = grid("okButton");
        key(DOWN);
        key(DOWN);
        assertEquals(14, cursor(grid));
        int x = ((Number) get(grid, "left")).intValue(), y = ((Number) get(grid, "top")).intValue();
        tap(x + 9, y + 9);
        assertEquals(7, cursor(grid));
    }
}
