package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import com.basic.GameScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** New game: the town loads step by step, shows with its name and minimap, the hero placed. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class TownMapTest {
    @Test
    public void townLoadsAndShows() {
        toMainMenu();
        newGame();
        assertNotNull(BattleScene.camera);
        assertEquals(30 * 16, BattleScene.camera.pixelWidth);
        assertEquals(11, GameScreen.mapScreen.zOrder);
        assertEquals(5 * 16 + 8, BattleScene.player.anchorX);
        assertEquals(10 * 16, BattleScene.player.anchorY);
        assertEquals(2, BattleScene.npcs.size());
        assertEquals("新手村", get(BattleScene.class, "bannerText"));
        assertTrue(waitFor(() -> BattleScene.busy && GameScreen.pointerVisible, 5000));
        assertNotNull(get(GameScreen.mapScreen, "minimapCells"));
    }
}
