package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import com.basic.GameScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The town's exit opens the world map; the field picked there loads with its enemies, and its exit leads back. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class WorldMapTest {
    @Test
    public void exitOpensWorldMapAndFieldLoads() throws Exception {
        toMainMenu();
        newGame();
        // below the chief, along the town to its east wall, then up onto the exit tile (28,9)
        press(-2);
        waitMs(600);
        release(-2);
        WalkTest.walk(-4);
        // the town (0), the field (1) and the mine (2) are open; the UP still held when the map
        // opens steps its cursor from the town to the field on the map's next update
        press(-1);
        assertTrue(waitFor(() -> (Boolean) get(GameScreen.mapScreen, "inMenu")
                && ((Number) get(GameScreen.mapScreen, "selectedIndex")).intValue() == 1, 5000));
        release(-1);
        byte[][] points = (byte[][]) get(GameScreen.mapScreen, "pointStates");
        assertEquals(1, points[2][1]);
        shot("worldmap");
        // OK opens the point's box with its text, OK again enters it
        hold(-5);
        assertTrue(waitFor(() -> get(GameScreen.mapScreen, "detailText") != null, 3000));
        assertEquals("史莱姆出没的树林，深处住着史莱姆王。", get(GameScreen.mapScreen, "detailText"));
        Object town = BattleScene.camera;
        hold(-5);
        assertTrue(waitFor(() -> FieldTestBase.onField(town), 10000));
        assertFalse((Boolean) get(GameScreen.mapScreen, "inMenu"));
        assertEquals(3 * 16 + 8, BattleScene.player.anchorX);
        assertEquals(5, ((java.util.Vector) get(BattleScene.class, "enemies")).size());
        shot("field");
        // the field's exit, the same script as the town's, opens the world map again
        press(-3);
        assertTrue(waitFor(() -> (Boolean) get(GameScreen.mapScreen, "inMenu"), 5000));
        release(-3);
    }
}
