package app.net;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import com.basic.TestMidlet;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * /t/engine.s, packed in /t.rc (src/test/resources/testassets), runs through ScriptCache,
 * ResourceArchive, ScriptFile and ScriptEngine:
 * <pre>
 * export total
 * func main 2:  L0 = ((6*7 - 2) / 4 + 5) % 4; CALL addTen; CALL addTen; JEQ L0 3 right
 *               (else t_report("wrong")); right: t_report("sum", total); t_wait; t_answer;
 *               L1 = RESULT + 1; t_report("answer", L1); L0 = 5; CPL L0 (op 13, L0 = ~L0);
 *               t_report("cpl", L0)
 * func addTen 0: total += 10
 * </pre>
 */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class ScriptEngineTest {
    final Vector<String> calls = new Vector<>();
    ScriptEngine parked;

    @Test
    public void scriptRunsAndReachesItsHandler() {
        Robolectric.buildActivity(TestMidlet.class).setup();
        ScriptCache.getInstance().registerHandler((engine, event) -> {
            if (event.equals("report")) {
                int n = engine.popInt();
                calls.add(engine.popString() + "=" + n);
            } else if (event.equals("wait")) {
                engine.setRunning(false);
                parked = engine;
            } else if (event.equals("answer")) {
                engine.pushInt(41);
            }
        }, "t");
        ScriptEngine engine = ScriptCache.createInstance("/t/engine.s", (e, event) -> { });
        engine.callFunctionByName("main");
        assertTrue(waitFor(() -> parked != null, 5000));
        assertEquals("[sum=20]", calls.toString());
        waitMs(300);
        assertEquals(1, calls.size());
        parked.setRunning(true);
        // the reports come before main returns and the engine idles
        assertTrue(waitFor(() -> calls.size() == 3 && engine.state == 3, 5000));
        assertEquals("answer=42", calls.get(1));
        assertEquals("cpl=-6", calls.get(2));
    }
}
