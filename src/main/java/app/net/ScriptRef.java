/*
 * A name and index pair read from a script file and tied to the file that owns it.
 */
package app.net;

public final class ScriptRef {
	public String name;

	public int index;

	private ScriptFile owner;

	public ScriptRef(ScriptFile parent) {
		owner = parent;
	}
}
