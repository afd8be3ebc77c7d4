/*
 * A named frame: a size value plus a list of byte arrays, filled by ScriptFile.load.
 */
package app.net;

public final class FrameData {
	String name;

	byte[][] frameData;

	int size;
}
