package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The help entry shows the script's text; the right soft key goes back. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class TextScreenTest extends MainMenuTestBase {
    @Test
    public void helpShowsTheScriptText() {
        toMainMenu();
        open(HELP);
        // setText starts the slide to state 4 before it sets the text
        Object menu = get(com.basic.GameScreen.class, "menuScreen");
        assertTrue(waitFor(() -> menuState() == 4 && String.valueOf(get(menu, "textContent")).startsWith("方向键"), 3000));
        waitMs(800);
        tap(308, 228);
        assertTrue(waitFor(() -> menuState() == 2, 3000));
    }
}
