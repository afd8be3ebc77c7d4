/*
 * Drives a full save-and-continue round trip. The hero walks left until the statue's box opens,
 * and choice 0 saves to the current slot. The settings tab then leads back to the main menu, and
 * the slot's first row reloads the map. The position recorded after the save must come back
 * exactly.
 */
package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import app.item.Rect2;
import com.basic.GameScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Saved at the town's statue, back at the main menu, the slot's continue brings the hero back there. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class ContinueTest extends MenuTestBase {
    @Test
    public void continueRestoresTheSavedPlace() throws Exception {
        newGame();
        press(LEFT);
        // LEFT stays held until the box opens, so the walk needs no fixed distance.
        assertTrue(waitFor(() -> TextMenu.boxOpen, 10000));
        release(LEFT);
        choose(0);
        // A non-empty label for the current slot shows the save was written.
        assertTrue(waitFor(() -> BattleScene.labels[BattleScene.saveSlot].length() > 0, 5000));
        assertTrue(waitFor(() -> !GameScreen.cueActive && BattleScene.controllable && !TextMenu.boxOpen, 8000));
        // Read only once the cue and box are gone and control is back, so it matches the saved
        // state.
        int x = BattleScene.player.anchorX, y = BattleScene.player.anchorY;

        // settings: back to the main menu, then the slot's continue row
        openMenuTab(6);
        key(DOWN);
        key(SOFT_LEFT);
        assertTrue(waitFor(() -> menuState() != -1, 5000));
        tap(160, 190);
        assertTrue(waitFor(() -> menuState() == 3 && menuSettled(), 5000));
        tap(160, 45);
        // Also waits for hotspots, since the row rectangle is read from them next.
        assertTrue(waitFor(() -> GameMenu.choiceListOpen && get(GameMenu.class, "hotspots") != null, 5000));
        Rect2 row = ((Rect2[]) get(GameMenu.class, "hotspots"))[0];
        // The tap point is the centre of the first hotspot's rectangle, so it follows the layout.
        tap(row.x + row.width / 2, row.y + row.height / 2);
        tap(row.x + row.width / 2, row.y + row.height / 2);
        assertTrue(waitFor(() -> GameScreen.topScreen() == GameScreen.mapScreen && GameScreen.mapScreen.state == 1
                && BattleScene.controllable, 15000));
        assertEquals(x, BattleScene.player.anchorX);
        assertEquals(y, BattleScene.player.anchorY);
    }
}
