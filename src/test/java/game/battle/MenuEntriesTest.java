/*
 * Taps the main menu's arrows and middle, checking that the selection steps forward, steps back
 * and wraps, and that the middle opens the entry shown.
 */
package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The entries turn with the arrows, wrap around, and the middle opens the one shown. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class MenuEntriesTest extends MainMenuTestBase {
    @Test
    public void arrowsTurnTheEntriesAndTheMiddleOpensThem() {
        toMainMenu();
        assertEquals(NEW_GAME, selected());
        tap(240, 190);
        waitMs(300);
        assertEquals(HELP, selected());
        // From HELP, two steps left pass NEW_GAME and wrap round to EXIT, the last entry.
        tap(70, 190);
        waitMs(300);
        tap(70, 190);
        waitMs(300);
        assertEquals(EXIT, selected());
        tap(160, 190);
        assertTrue(waitFor(() -> menuState() == 5, 3000));
    }
}
