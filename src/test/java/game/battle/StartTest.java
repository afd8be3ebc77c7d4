/*
 * Launches the game and follows the logo screen from prompt mode 1 to mode 3, then answers the
 * music prompt by touch and checks the title menu that follows.
 */
package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import com.basic.GameScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The Activity starts: logo, then the music prompt; "yes" (bottom left) turns music on. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class StartTest {
    @Test
    public void logoThenMusicPromptThenTitle() {
        start();
        assertTrue(waitFor(() -> promptMode() == 1, 5000));
        assertSame(GameScreen.logoScreen, GameScreen.topScreen());
        assertTrue(waitFor(() -> promptMode() == 3, 5000));
        tap(8, 228);
        assertTrue(waitFor(() -> menuState() == 1, 5000));
        // Turning music on sets the volume to 50, and the logo screen's reference is cleared once
        // the menu takes over.
        assertEquals(50, GameScreen.volume);
        assertNull(GameScreen.logoScreen);
    }
}
