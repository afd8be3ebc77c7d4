package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import com.basic.BeginMidlet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

/** Exit asks first: the left soft key goes back, the right one finishes the Activity. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class ExitTest extends MainMenuTestBase {
    @Test
    public void exitAsksThenFinishes() {
        BeginMidlet midlet = toMainMenu();
        open(EXIT);
        assertEquals(5, menuState());
        waitMs(800);
        tap(8, 228);
        assertTrue(waitFor(() -> menuState() == 2, 3000));
        assertFalse(midlet.isFinishing());
        open(EXIT);
        waitMs(800);
        tap(308, 228);
        // exitApp finishes the Activity, then kills the process
        assertTrue(waitFor(() -> midlet.isFinishing() && ShadowProcess.wasKilled(android.os.Process.myPid()), 3000));
    }
}
