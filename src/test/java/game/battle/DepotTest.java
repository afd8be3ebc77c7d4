package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import app.item.Item;
import com.basic.GameScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The chief's depot stores a weapon from the backpack, gives it back, and its close resumes the chief. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class DepotTest extends MenuTestBase {
    @Test
    public void storeAndTake() {
        newGame();
        Item sword = chest(3);
        talkToChief(2);
        assertTrue(waitFor(() -> menuShown() && GameMenu.mode == 11, 3000));
        assertFalse(BattleScene.controllable);

        // DOWN: the backpack side; its equipment tab, the sword, 存入
        key(DOWN);
        key(RIGHT);
        key(OK);
        key(OK);
        assertArrayEquals(new int[]{19, 2}, (int[]) get(GameMenu.class, "itemIndices"));
        key(OK);
        assertSame(sword, Item.bag[0]);
        assertNull(Item.backpack[0]);
        assertEquals(1, Item.storageCount);

        // UP: the depot side, the sword, 取出
        key(SOFT_RIGHT);
        key(UP);
        key(OK);
        key(OK);
        assertArrayEquals(new int[]{20, 2}, (int[]) get(GameMenu.class, "itemIndices"));
        key(OK);
        assertSame(sword, Item.backpack[0]);
        assertNull(Item.bag[0]);
        assertEquals(0, Item.storageCount);

        key(SOFT_RIGHT);
        key(SOFT_RIGHT);
        assertTrue(waitFor(() -> GameScreen.topScreen() == GameScreen.mapScreen && BattleScene.controllable, 5000));
    }
}
