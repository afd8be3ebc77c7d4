/*
 * Adapts an Android view to a keypad-style game. The constructor fixes scale factors from the
 * screen to a 320x240 game surface. On the logo screen, onDraw lets the subclass paint straight
 * onto the view canvas; otherwise it paints into a fresh 320x240 bitmap that is then stretched to
 * the screen. Touch and key events are converted to game coordinates and character codes before
 * they reach the overridable hooks. One Graphics object is reused for every frame, and only its
 * canvas field is swapped before each paint call.
 */
package javax.microedition.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.basic.GameScreen;
import com.basic.Widget;

import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends View {
	private Canvas offscreenCanvas = new Canvas();
	private int keyCode = 0;
	private int keyAction = 0;
	protected MIDlet midlet;
	private Graphics graphics;
	private int screenWidth;
	private int screenHeight;
	private float scaleX;
	private float scaleY;

	public GameCanvas(MIDlet midlet) {
		super(midlet);
		this.midlet = midlet;
		Display display = this.midlet.getWindowManager().getDefaultDisplay();
		// The size is read once, so the scale factors stay fixed for the life of the view; for
		// example, a 640x480 screen gives scaleX = scaleY = 2.0.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		// the game draws on a fixed 320x240 surface that is scaled to the screen
		scaleX = (float) screenWidth / 320.0F;
		scaleY = (float) screenHeight / 240.0F;
		this.setFocusable(true);
		graphics = new Graphics();
	}

	public void onPointerPressed(float x, float y, float rawX, float rawY,
			float scaleX, float scaleY) {
	}

	public void onPointerReleased() {
	}

	protected abstract void paint(Graphics g);

	public void onKeyPressed(int keyCode) {
	}

	public void onKeyReleased(int keyCode) {
	}

	@Override
	public void onDraw(Canvas canvas) {
		
		Widget top = GameScreen.topScreen();
		// The logo screen is painted at device resolution, without the 320x240 scaling.
		if (top != null && top.equals(GameScreen.logoScreen)) {
			graphics.canvas = canvas;
			paint(graphics);
		} else {
			// A new bitmap is made for every frame, and the offscreen canvas is pointed at it
			// before paint so that all drawing lands at game resolution.
			Bitmap bitmap = Bitmap.createBitmap(320,
					240, Bitmap.Config.ARGB_8888);
			offscreenCanvas.setBitmap(bitmap);
			graphics.canvas = offscreenCanvas;
			paint(graphics);
			Matrix matrix = new Matrix();
			matrix.postScale(scaleX, scaleY);
			canvas.drawBitmap(bitmap, matrix, null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The game's code of a key is its character, as on a phone keypad: '5' is 53, '*' 42.
		this.keyCode = event.getUnicodeChar();
		System.out.println("keyCode : ----------  "+this.keyCode);
		this.onKeyPressed(this.keyCode);
		// Passing the event on to the superclass keeps the default view handling for key presses,
		// while onKeyUp reports every release as handled.
		return super.onKeyDown(keyCode, event);
		
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		this.keyCode = event.getUnicodeChar();
		System.out.println("keyCode : ----------  "+this.keyCode);
		this.onKeyReleased(this.keyCode);
		return true;
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Dividing by the scale maps the touch back into game space: on a 640x480 screen, a
			// tap at (320, 240) becomes (160, 120).
			onPointerPressed(event.getX() / scaleX, event.getY() / scaleY,
					event.getX(), event.getY(), scaleX, scaleY);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			onPointerReleased();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && GameScreen.pointerVisible) {
			// While the pointer is visible, a move is reported as a release followed by a press at
			// the new position.
			onPointerReleased();
			onPointerPressed(event.getX() / scaleX, event.getY() / scaleY,
					event.getX(), event.getY(), scaleX, scaleY);
		}
		return true;
	}

	public final void setFullScreen() {
		midlet.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android accepts a window feature request only before the activity's content view is set,
		// so this must run before showCanvas.
		midlet.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public final int getScreenWidth() {
		return screenWidth;
	}

	public final int getScreenHeight() {
		return screenHeight;
	}
}
