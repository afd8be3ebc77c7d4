/*
 * Handles the script-switching native calls "loadMapScript", "toScript" and "returnScript" for a
 * script engine, keeping a shared stack of ScriptRequest links. The first two pop a script name
 * from the caller's value stack, pause the caller, load that script through SpriteCache, push the
 * link and start its "main" function. "returnScript" pops the newest link and lets its caller run
 * again.
 */
package app.net;

import java.util.Vector;

public final class ScriptApi implements ScriptListener {

    @Override
    public final void onEvent(ScriptEngine engine, String functionName) {
        System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>temp callApi:" + functionName);
        ScriptRequest script;
        String scriptName;

        if (functionName.equals("loadMapScript")) {
            scriptName = engine.popString();
            currentScript = scriptName;
            // Pausing the caller makes its run loop stop after this call instruction;
            // returnScript's setRunning(true) later lets it continue with the next instruction.
            engine.setRunning(false);

            script = new ScriptRequest();
            script.caller = engine;
            script.script = com.basic.SpriteCache.loadScript(scriptName, script);
            ScriptApi.frames.addElement(script);
            script.script.callFunctionByName("main");
        } else if (functionName.equals("toScript")) {
            scriptName = engine.popString();

            engine.setRunning(false);

            script = new ScriptRequest();
            script.caller = engine;
            script.script = com.basic.SpriteCache.loadScript(scriptName, script);
            ScriptApi.frames.addElement(script);
            script.script.callFunctionByName("main");
        } else if (functionName.equals("returnScript")) {
            int topIndex = frames.size();
            // An empty stack gives null, so a returnScript with nothing pending does nothing.
            script = topIndex <= 0 ? null : (ScriptRequest) ScriptApi.frames.elementAt(topIndex - 1);

            if (script != null) {
                ScriptApi.frames.removeElementAt(topIndex - 1);
            }

            if (script != null) {
                script.caller.setRunning(true);
            }
        }
    }

    public ScriptApi() {
        frames = new Vector();
    }

    public static Vector frames;
    public static String currentScript = "";
}
