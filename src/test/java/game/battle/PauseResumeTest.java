/*
 * Pauses the activity on the main menu and checks that taps are ignored while the splash waits,
 * then resumes and checks that a first tap clears the splash so the next tap moves the selection.
 */
package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import com.basic.BeginMidlet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** onPause goes back to "tap to continue"; after onResume a tap lets the game go on. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class PauseResumeTest extends MainMenuTestBase {
    @Test
    public void pauseWaitsForATapAfterResume() {
        toMainMenu();
        controller.pause();
        assertTrue(BeginMidlet.splashActive);
        assertFalse(BeginMidlet.ready);
        // While paused, this tap must not move the selection off NEW_GAME.
        tap(240, 190);
        waitMs(300);
        assertEquals(NEW_GAME, selected());
        controller.resume();
        assertTrue(BeginMidlet.ready);
        tap(100, 100);
        assertFalse(BeginMidlet.splashActive);
        tap(240, 190);
        assertTrue(waitFor(() -> selected() == HELP, 3000));
    }
}
