package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** New game: an empty save slot leads to the role select; the chosen role starts the game. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class NewGameTest extends MainMenuTestBase {
    @Test
    public void emptySlotLeadsToRoleSelectAndNewGame() {
        toMainMenu();
        open(NEW_GAME);
        assertEquals(3, menuState());
        tap(160, 45);
        assertTrue(waitFor(() -> menuState() == 9, 3000));
        assertEquals(2, ((Object[]) get(get(com.basic.GameScreen.class, "menuScreen"), "roleSprites")).length);
        tap(190, 70);
        waitMs(300);
        tap(80, 210);
        // the intro (setStart) is skipped at its corner
        assertTrue(waitFor(() -> (Boolean) get(com.basic.GameScreen.class, "scriptActive"), 5000));
        assertTrue(waitFor(() -> {
            tap(310, 232);
            return com.basic.GameScreen.topScreen() == com.basic.GameScreen.mapScreen;
        }, 15000));
        assertEquals(1, BattleScene.difficulty);
    }
}
