/*
 * Handler that ScriptCache.dispatchEvent calls with the engine and the event's data string.
 */
package app.net;

public interface ScriptListener {
    public void onEvent(ScriptEngine engine, String eventName);
}
