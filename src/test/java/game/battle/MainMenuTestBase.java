package game.battle;

import static com.basic.GameHarness.get;
import static com.basic.GameHarness.tap;
import static com.basic.GameHarness.waitFor;
import static org.junit.Assert.assertTrue;

import com.basic.GameHarness;

/** Opens main-menu entries the way a player does: arrows to the entry, then the entry itself. */
abstract class MainMenuTestBase {
    static final int NEW_GAME = 0, HELP = 1, SOUND = 2, EXIT = 3;

    static int selected() {
        return ((Number) get(get(com.basic.GameScreen.class, "menuScreen"), "selectedIndex")).intValue();
    }

    /** Waits until the menu's slide and turn animations are over, when it takes input again. */
    static void settle() {
        assertTrue(waitFor(GameHarness::menuSettled, 3000));
    }

    static void open(int entry) {
        settle();
        while (selected() != entry) {
            tap(240, 190);
            settle();
        }
        tap(160, 190);
        assertTrue("entry " + entry + " opened", waitFor(() -> GameHarness.menuState() != 2, 3000));
        settle();
    }
}
