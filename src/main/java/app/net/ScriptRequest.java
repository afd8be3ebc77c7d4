/*
 * Links a loaded script engine to the engine that started it; ignores all events.
 */
package app.net;

public final class ScriptRequest implements ScriptListener {
    @Override
    public final void onEvent(ScriptEngine engine, String eventName) {
    }

    public ScriptEngine caller;
    public ScriptEngine script;

}
