/*
 * Keeps two fixed pools of 100 slots: ScriptFile objects looked up by name, and ScriptEngine
 * instances built from them. The static arrays are created only in the private constructor, so
 * getInstance must run before any static method is called. A script slot is freed once the engines
 * counted against it are released.
 */
package app.net;

import java.util.Hashtable;

/**
 * Pool of loaded scripts and their engines. A script's slot number is stored in a byte. An
 * engine keeps its own slot number (getSlot).
 */
public final class ScriptCache {
	private static ScriptCache instance;

	private static int scriptCapacity = 100;
	private static int instanceCapacity = 100;

	public static ScriptFile[] scripts;

	private static ScriptEngine[] instances;

	/**
	 * Only this array decides whether a script slot is free; the constructor fills scripts with
	 * empty ScriptFile objects, whose null names keep them from matching in acquireScript.
	 */
	private static boolean[] scriptInUse;

	private static boolean[] instanceInUse;

	/**
	 * Maps an event name to its listener; registering the same name again replaces the listener.
	 */
	private Hashtable handlers;

	private ScriptCache() {
		scripts = new ScriptFile[scriptCapacity];
		scriptInUse = new boolean[scriptCapacity];
		for (int i = 0; i < scriptCapacity; i++) {
			scripts[i] = new ScriptFile();
		}
		instances = new ScriptEngine[instanceCapacity];
		instanceInUse = new boolean[instanceCapacity];
		for (int i = 0; i < instanceCapacity; i++) {
			instanceInUse[i] = false;
			instances[i] = null;
		}
		handlers = new Hashtable();
	}

	/**
	 * Returns the slot of a script whose stored name equals scriptName exactly, else loads it into
	 * the lowest free slot; -1 only when it is not found and every slot is taken.
	 */
	public static int acquireScript(String scriptName) {
		int index = -1;
		int i = 0;
		while (true) {
			if (i >= scriptCapacity) {
				index = -1;
				break;
			}
			if (scripts[i] == null || scripts[i].name == null)
				;
			else {
				if (!scripts[i].name.equals(scriptName))
					;
				else {
					index = i;
					break;
				}
			}

			i++;
		}
		if (index >= 0) {
			return index;
		}
		// load the script into the first free slot
		index = -1;
		for (i = 0; i < scriptCapacity; i++) {
			if (!scriptInUse[i]) {
				index = i;
				break;
			}
		}
		if (index == -1) {
			return -1;
		}

		scripts[index] = new ScriptFile();
		scripts[index].index = (byte) index;
		// The slot is marked taken before load runs, and load stores the name first, so
		// dependencies acquired inside load take other slots, and one that points back here finds
		// this script by name instead of loading it again.
		scriptInUse[index] = true;
		scripts[index].load(scriptName);
		return index;
	}

	/**
	 * An engine in state 3 can be reused if its stored slot still equals the slot it sits in and
	 * its script and listener match. Listeners are compared with equals.
	 */
	public static ScriptEngine createInstance(String scriptName,
			ScriptListener target) {
		int scriptIndex = acquireScript(scriptName);
		if (scriptIndex != -1) {
			// reuse a finished instance of the same script and listener
			for (int i = 0; i < instanceCapacity; i++) {
				if ((instances[i] != null)
						&& (instances[i].state == 3)
						&& (instances[i].getSlot() == i)
						&& (instances[i].scriptIndex == scriptIndex)
						&& instances[i].callback.equals(target)) {
					// The old engine is dropped and a fresh one takes the same slot, made with
					// countRef false so the script's reference count is not raised for the reuse.
					instanceInUse[i] = true;
					instances[i] = scripts[scriptIndex].newInstance(target,
							false);
					instances[i].setSlot(i);
					instances[i].scriptIndex = (byte) scriptIndex;
					return instances[i];
				}
			}
		}
		// With no reusable engine, the lowest unmarked slot gets a new engine that adds one to the
		// script's reference count.
		int availableSlot = -1;
		for (int i = 0; i < instanceCapacity; i++) {
			if (!instanceInUse[i]) {
				availableSlot = i;
				break;
			}

		}
		instanceInUse[availableSlot] = true;
		instances[availableSlot] = scripts[scriptIndex].newInstance(target,
				true);
		instances[availableSlot].setSlot(availableSlot);
		instances[availableSlot].scriptIndex = (byte) scriptIndex;
		return instances[availableSlot];
	}

	public static ScriptCache getInstance() {
		if (instance == null) {
			instance = new ScriptCache();
		}
		return instance;
	}

	public static void releaseInstance(ScriptEngine engine) {
		if (engine == null) {
			return;
		}

		byte scriptIndex = engine.scriptIndex;
		int slot = engine.getSlot();
		// If the engine now held in that slot has state 2, nothing is released and the script's
		// count is left unchanged.
		if ((instances[slot] != null)
				&& (instances[slot].state == 2)) {
			return;
		}
		instanceInUse[slot] = false;
		instances[slot] = null;
		if (scripts[scriptIndex] == null) {
			return;
		}

		// Each release lowers the count by one; at zero the script slot is freed, so the next
		// acquireScript for that name loads it again.
		scripts[scriptIndex].release();
		if (scripts[scriptIndex].getRefCount() == 0) {
			scriptInUse[scriptIndex] = false;
			scripts[scriptIndex] = null;
		}
	}

	public static int findScript(String scriptName) {
		int slot = -1;
		// Takes a bare name and builds the stored form, e.g. "intro" becomes "/intro.s"; only
		// slots marked in use are searched, and -1 means not loaded.
		String sourceName = "/" + scriptName + ".s";
		for (int i = 0; i < scriptCapacity; i++) {
			if (scriptInUse[i]) {
				if (scripts[i].name.equals(sourceName)) {
					slot = i;
					break;
				}
			}
		}
		return slot;
	}

	public static void updateInstances() {
		for (int i = 0; i < instanceCapacity; i++) {
			if (instanceInUse[i] && instances[i] != null) {
				instances[i].run();
			}
		}
	}

	/**
	 * Empties every script and instance slot except the two the given engine uses, then sets its
	 * script's count to 1, so one later release of that engine also frees the script.
	 */
	public static void releaseAllExcept(ScriptEngine engine) {
		int scriptCount = scripts.length;
		for (int i = 0; i < scriptCount; i++) {
			if (engine.scriptIndex != i) {
				scriptInUse[i] = false;
				scripts[i] = null;
			}
		}
		int instanceCount = instances.length;
		for (int i = 0; i < instanceCount; i++) {
			if (engine.getSlot() != i) {
				instanceInUse[i] = false;
				instances[i] = null;
			}
		}
		scripts[engine.scriptIndex].markPermanent();
	}

	public static void clearAll() {
		int scriptCount = scripts.length;
		for (int i = 0; i < scriptCount; i++) {
			scriptInUse[i] = false;
			scripts[i] = null;
		}
		int instanceCount = instances.length;
		for (int i = 0; i < instanceCount; i++) {
			instanceInUse[i] = false;
			instances[i] = null;
		}
	}

	public final void dispatchEvent(ScriptEngine engine, String eventType,
			String eventData) {
		ScriptListener listener = (ScriptListener) handlers.get(eventType);
		if (listener != null)
			listener.onEvent(engine, eventData);
	}

	public final void registerHandler(ScriptListener listener,
			String eventType) {
		handlers.put(eventType, listener);
	}
}
