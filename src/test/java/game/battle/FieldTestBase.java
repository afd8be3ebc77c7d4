package game.battle;

import static com.basic.GameHarness.*;

import app.item.Hero;
import com.basic.GameScreen;
import com.basic.SpriteCache;
import java.util.Vector;

/** A new game taken straight to the field, the way the world map's "main" loads it. */
public abstract class FieldTestBase {
    static void toField() {
        toMainMenu();
        newGame();
        Object town = BattleScene.camera;
        SpriteCache.loadScript("/maps/field.s", GameScreen.mapScreen).callFunctionByName("main");
        check(waitFor(() -> onField(town), 10000), "field");
    }

    /**
     * The field loaded in place of the map whose camera was before: loadMap names the map before
     * it starts the load, so until the new camera the old map's state would pass.
     */
    static boolean onField(Object before) {
        return "/maps/field.ini".equals(get(BattleScene.class, "mapName")) && BattleScene.camera != before
                && BattleScene.controllable && GameScreen.topScreen() == GameScreen.mapScreen && GameScreen.mapScreen.state == 1;
    }

    static Hero enemy(int i) {
        return (Hero) ((Vector) get(BattleScene.class, "enemies")).elementAt(i);
    }

    /** Walks right to the first slime, which comes to meet the hero on the path. */
    static Hero meetSlime() {
        Hero slime = enemy(0);
        check(waitFor(() -> slime.anchorY == 160 && slime.anchorX < 110, 10000), "slime on the path");
        while (slime.anchorX - BattleScene.player.anchorX > 30) {
            press(-4);
            waitMs(60);
            release(-4);
        }
        return slime;
    }
}
