package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.assertTrue;

import app.item.Hero;
import app.net.ScriptApi;
import app.net.ScriptEngine;
import com.basic.GameScreen;
import java.util.Vector;

/** A new game, then a map script loaded the way the world map's main loads it. */
abstract class BattleTestBase {
    static void toMap(String script) throws Exception {
        toMainMenu();
        newGame();
        // temp_loadMapScript with the script name on the engine's argument stack
        ((ScriptApi) get(GameScreen.class, "scriptApi")).onEvent(args(script), "loadMapScript");
        assertTrue(waitFor(() -> ScriptApi.currentScript.equals(script) && BattleScene.controllable
                && GameScreen.mapScreen.state == 1 && BattleScene.busy && TransitionEffect.done, 10000));
        waitMs(2000);
    }

    /** An engine whose argument stack holds the values, ints and strings, pushed in this order. */
    static ScriptEngine args(Object... values) throws Exception {
        ScriptEngine engine = new ScriptEngine(null);
        for (Object v : values) {
            Object value = new app.net.CachedValue();
            set(value, "valueType", (byte) (v instanceof String ? 2 : 0));
            set(value, v instanceof String ? "stringValue" : "intValue", v);
            ((Vector) get(engine, "valueStack")).addElement(value);
        }
        return engine;
    }

    static void set(Object target, String field, Object value) throws Exception {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    static Vector<?> enemies() {
        return (Vector<?>) get(BattleScene.class, "enemies");
    }

    static Hero enemy(int id) {
        for (Object o : enemies()) {
            if (((Hero) o).index == id) {
                return (Hero) o;
            }
        }
        return null;
    }

    /** Holds a direction key until the condition holds. */
    static boolean walkUntil(int key, java.util.function.BooleanSupplier done, long ms) {
        press(key);
        boolean ok = waitFor(done, ms);
        release(key);
        return ok;
    }
}
