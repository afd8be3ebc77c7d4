package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import app.item.Item;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The chief's smith: decompose turns an armour into enhance stones; enhance spends money and stones and
 * raises a weapon's level, its power and one attribute (level 0 succeeds always).
 */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class EnhanceTest extends MenuTestBase {
    /** The smith's panel of the given mode, then the piece at cell, then OK on its dialog's question. */
    static void smith(int choice, int mode, int cell) {
        talkToChief(1);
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
        Item sword = chest(3);
        Item armour = chest(4);
        Item.money = 100;

        smith(1, 10, 1);
        assertEquals(2, ((Number) grid("enhanceStage")).intValue());
        int stones = ((Number) grid("gemCount")).intValue();
        // 5-20 per mille of the armour's power 400
        assertTrue(stones >= 2 && stones <= 8);
        assertEquals(stones, Item.totalGained);
        assertNull(Item.backpack[1]);
        assertEquals(stones, Item.backpack[2].count);
        assertEquals("强化石", Item.backpack[2].name);
        close();

        int attack = sword.attributes[0][1];
        smith(0, 9, 0);
        assertEquals(3, ((Number) grid("enhanceStage")).intValue());
        assertEquals(1, sword.enhanceLevel);
        assertEquals(216, sword.basePower);
        assertEquals(attack + 16, sword.attributes[0][1]);
        // the cost: a tenth of the power in money, 1.08% in stones
        assertEquals(80, Item.money);
        assertEquals(stones - 2, Item.totalGained);
        close();
    }
}
