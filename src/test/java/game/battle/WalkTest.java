package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The keys and the on-screen pad walk the hero; roofs and walls stop it; the camera follows. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class WalkTest {
    /** Holds the key until the hero has not moved for half a second. */
    static void walk(int key) {
        press(key);
        int[] last = {-1, -1};
        waitFor(() -> {
            int x = BattleScene.player.anchorX, y = BattleScene.player.anchorY;
            boolean still = x == last[0] && y == last[1];
            last[0] = x;
            last[1] = y;
            waitMs(500);
            return still;
        }, 15000);
        release(key);
        waitMs(100);
    }

    @Test
    public void keysAndPadWalkUntilBlocked() {
        toMainMenu();
        newGame();
        // up from (88,160): the house's roof (rows 2-4 over columns 3-7) stops the hero at y 88
        walk(-1);
        assertEquals(88, BattleScene.player.anchorX);
        assertEquals(88, BattleScene.player.anchorY);
        // down to the south wall (row 19, y 304): the hero stops within one 4-pixel step of it and
        // the camera at the map's bottom edge
        walk(-2);
        assertEquals(300, BattleScene.player.anchorY);
        assertTrue(waitFor(() -> BattleScene.camera.getViewY() == 320 - 240, 3000));
        // the pad: a finger held right of its centre; the camera follows the hero
        touch(0, 80, 129);
        waitMs(2500);
        touch(1, 80, 129);
        int x = BattleScene.player.anchorX;
        assertTrue(x > 88 + 60);
        assertTrue(waitFor(() -> BattleScene.camera.getViewX() == x - 160, 3000));
        // the west wall (column 0) stops the hero at its edge, the camera at the map's edge
        walk(-3);
        assertTrue(BattleScene.player.anchorX >= 16 + 8 && BattleScene.player.anchorX < 16 + 8 + 4);
        assertTrue(waitFor(() -> BattleScene.camera.getViewX() == 0, 3000));
    }
}
