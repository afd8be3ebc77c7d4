/*
 * Marks slot 1 as used by writing its label directly, then drives the save panel by taps and
 * checks that the choice list opens for slot 1 and closes again.
 */
package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The save panel lists the 3 slots; a used slot offers continue or new game, back closes it. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class ContinueSlotsTest extends MainMenuTestBase {
    @Test
    public void usedSlotOffersContinueOrNewGame() {
        toMainMenu();
        assertEquals(3, BattleScene.labels.length);
        // A non-empty label is what makes slot 1 count as used here, with no save written.
        BattleScene.labels[1] = "Lv.3";
        open(NEW_GAME);
        // The tap at (160,70) is repeated after a short pause.
        tap(160, 70);
        waitMs(300);
        tap(160, 70);
        assertTrue(waitFor(() -> GameMenu.choiceListOpen, 3000));
        assertEquals(1, BattleScene.saveSlot);
        assertArrayEquals(new int[]{6, 7}, (int[]) get(GameMenu.class, "itemIndices"));
        tap(240, 210);
        assertTrue(waitFor(() -> !GameMenu.choiceListOpen, 3000));
        assertEquals(3, menuState());
    }
}
