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
        assertEquals(4, menuState());
        String text = (String) get(get(com.basic.GameScreen.class, "menuScreen"), "textContent");
        assertTrue(text, text.startsWith("方向键"));
        waitMs(800);
        tap(308, 228);
        assertTrue(waitFor(() -> menuState() == 2, 3000));
    }
}
