/*
 * Hands a game canvas to its activity as the visible view, and lazily creates one shared instance
 * through getInstance.
 */
package javax.microedition.graphics;

public final class DisplayManager {
	private static DisplayManager instance;

	private DisplayManager() {
	}
	
	public static DisplayManager getInstance(){
		if(instance == null)
			instance = new DisplayManager();
		return instance;
	}
	
	public static void showCanvas(GameCanvas canvas){
		canvas.midlet.setContentView(canvas);
	}
	
	
}
