/*
 * Measures text drawn with a fixed 14-pixel paint, the size drawString uses, through one lazily
 * created shared instance.
 */
package javax.microedition.graphics;

import android.graphics.Paint;
import android.graphics.Rect;

public final class TextMetrics {
	private static TextMetrics instance;
	private int lineHeight = 14;
	private int charWidth = 14;
	private Paint paint;

	private TextMetrics() {
		paint = new Paint();
		paint.setTextSize(14);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// The line height is the font's ascent-to-descent span rounded up, plus 2 pixels of
		// spacing.
		this.lineHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent) + 2;

		Rect rect = new Rect();
		paint.getTextBounds("我", 0, 1, rect);
		charWidth = rect.width();
	}

	public static TextMetrics getInstance() {
		if (instance == null) {
			instance = new TextMetrics();
		}
		return instance;
	}

	public final int measureWidth(String str) {
		// Every character is assumed to be as wide as one CJK glyph, so "ab" measures 2 ×
		// charWidth.
		return charWidth * str.length();
	}

	public final int getLineHeight() {
		return lineHeight;
	}

	public final int getCharWidth() {
		return charWidth;
	}
}
