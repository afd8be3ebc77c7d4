/*
 * Callback for pointer input, given an action code and x, y coordinates.
 */
package com.basic;

public interface PointerListener {
	public void onPointer(int action, int x, int y);
}
