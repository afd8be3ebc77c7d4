package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import app.item.RouteNpc;
import com.basic.GameScreen;
import com.basic.SpriteCache;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Route strings: direction and tile-count pairs, runs merged, odd strings refused, walked back. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class RouteTest {
    static Object call(RouteNpc npc, String name, Object... args) throws Exception {
        for (Method m : RouteNpc.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(npc, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static RouteNpc npc() {
        RouteNpc npc = new RouteNpc(GameScreen.mapScreen);
        npc.sprite = SpriteCache.getSprite("/npc1.sprite", "/npc1.png");
        npc.anchorX = 100;
        npc.anchorY = 200;
        npc.facing = 1;
        return npc;
    }

    @Test
    public void routesParseMergeAndReverse() throws Exception {
        start();
        RouteNpc npc = npc();
        call(npc, "buildRoute", "R1R2U1", -1);
        assertArrayEquals(new String[]{"R1", "R2", "U1"}, (String[]) get(npc, "routeSteps"));
        assertEquals(1, ((Number) get(npc, "savedDir")).intValue());
        assertEquals(30, npc.layer);
        // the first step merges R1 and R2 into one walk of 3 tiles to the right
        call(npc, "stepRoute");
        assertEquals(100 + 3 * 16, npc.boundsX);
        assertEquals(200, npc.boundsY);
        assertEquals(1, ((Number) get(npc, "stepIndex")).intValue());
        // an odd-length route is refused and the current one kept
        call(npc, "buildRoute", "R1U", 2);
        assertEquals(3, ((String[]) get(npc, "routeSteps")).length);
        // a count of 0 only turns: the next step is taken without a walk
        RouteNpc turner = npc();
        call(turner, "buildRoute", "L0D1", 0);
        call(turner, "stepRoute");
        assertEquals(1, ((Number) get(turner, "stepIndex")).intValue());
        assertEquals(1, ((Number) get(turner, "routePhase")).intValue());
        // a patrol with a negative delay walks its route, and after the next delay walks it back
        RouteNpc walker = npc();
        walker.addRoute("L2U1", -3, new byte[0]);
        for (String[] expected : new String[][]{{"L2", "U1"}, {"D1", "R2"}}) {
            walker.layer = 0;
            for (int i = 0; i < 3; i++) {
                walker.update();
            }
            assertArrayEquals(expected, (String[]) get(walker, "routeSteps"));
        }
    }
}
