/*
 * Starts the game, answers the music prompt with a tap at the bottom-right corner, and checks that
 * the title stays in menu state 1 until its prompt near the bottom centre is tapped.
 */
package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The title waits for a tap on its prompt, then shows the menu entries. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class TitleTest {
    @Test
    public void titleWaitsForATap() {
        start();
        assertTrue(waitFor(() -> promptMode() == 3, 8000));
        tap(310, 228);
        assertTrue(waitFor(() -> menuState() == 1, 5000));
        waitMs(1500);
        assertEquals(1, menuState());
        // Neither waiting nor a tap far from the prompt moves the menu out of state 1.
        tap(20, 20);
        waitMs(300);
        assertEquals(1, menuState());
        tap(150, 190);
        assertTrue(waitFor(() -> menuState() == 2, 3000));
    }
}
