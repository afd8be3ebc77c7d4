package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import app.item.RouteNpc;
import com.basic.GameScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The sign's cut scene: the camera goes to the villager, who walks to the sign (the script waits),
 * then black bars, a camera glide, a flash, a shake and subtitles, each resuming the script.
 */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class StoryTest {
    @Test
    public void signCutSceneRunsAndResumesTheScript() {
        toMainMenu();
        newGame();
        WalkTest.walk(-1);
        RouteNpc villager = (RouteNpc) BattleScene.findUnitInList(2, BattleScene.npcs);
        // the script takes the control, then points the camera at the villager
        press(-4);
        assertTrue(waitFor(() -> !BattleScene.controllable && get(BattleScene.class, "cameraTarget") == villager, 10000));
        release(-4);
        // searchWay parks the script until the villager stands below the sign, then he speaks
        assertTrue(waitFor(() -> TextMenu.boxOpen, 15000));
        assertEquals(232, villager.anchorX, 4);
        assertEquals(96, villager.anchorY, 4);
        assertTrue(waitFor(() -> {
            tap(160, 210);
            return (Boolean) get(BattleScene.class, "letterbox");
        }, 8000));
        // the bars close, the camera glides to the pond's tile (22,14), kept inside the map's
        // bottom-right corner, then a flash and a shake, set one after the other in one step
        assertTrue(waitFor(() -> (Boolean) get(BattleScene.class, "flashing")
                && ((Number) get(BattleScene.class, "shakeTime")).intValue() > 0
                && BattleScene.camera.getViewX() == 480 - 320 && BattleScene.camera.getViewY() == 320 - 240, 10000));
        // the subtitles wait for their end or the skip corner
        assertTrue(waitFor(() -> (Boolean) get(GameScreen.class, "scriptActive"), 5000));
        tap(310, 232);
        assertTrue(waitFor(() -> !(Boolean) get(GameScreen.class, "scriptActive"), 3000));
        // back to the hero, the bars open, the villager walks a new route, control returns
        assertTrue(waitFor(() -> BattleScene.controllable, 10000));
        assertFalse((Boolean) get(BattleScene.class, "letterbox"));
        assertSame(BattleScene.player, get(BattleScene.class, "cameraTarget"));
        assertNotNull(get(villager, "routeSteps"));
        // a subtitle's break keeps the short line after it; the log keeps a blank line between two
        java.util.Vector<String> lines = new java.util.Vector<>();
        com.basic.GameUtil.splitLines("ab/ncd", GameScreen.screenWidth, lines);
        assertEquals("[ab, cd]", lines.toString());
        lines.clear();
        com.basic.GameUtil.wrapByWidth("a\n\nb", GameScreen.font, GameScreen.screenWidth, GameScreen.screenWidth, lines);
        assertEquals("[a, , b]", lines.toString());
    }
}
