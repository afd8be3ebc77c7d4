/*
 * Implements a MIDP-style drawing API on an Android Canvas with one shared Paint. The color
 * setters reset the whole Paint, which clears any style, flags or text settings left by earlier
 * calls. Outline methods switch the style to STROKE for the draw and then restore it. The canvas
 * field must be set, either by the bitmap constructor or by the caller, before any draw call.
 * Anchors are bit flags that shift the drawing point, and drawRegion turns a transform code into a
 * Matrix that is applied to a cropped copy of the source.
 */
package javax.microedition.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;

public final class Graphics {
	private Paint paint;

	public Canvas canvas;
	private TextMetrics font;
	private int clipX, clipY, clipWidth, clipHeight;
	private Matrix matrix;
	
	
	public Graphics() {
		paint = new Paint();
	}

	public Graphics(Bitmap bitmap) {
		canvas = new Canvas(bitmap);
		paint = new Paint();
	}

	public final void setColor(int color) {
		paint.reset();
		// Only the red, green and blue channels are kept and alpha is forced to opaque, so
		// 0x00FF0000 draws solid red.
		paint.setColor(android.graphics.Color.rgb(android.graphics.Color.red(color), android.graphics.Color.green(color), android.graphics.Color.blue(color)));
	}

	public final void setColorRGB(int red, int green, int blue) {
		paint.reset();
		paint.setARGB(255, red, green, blue);
	}

	public final void fillRect(int x, int y, int width, int height) {
		canvas.save();
		canvas.clipRect(x,y,x+width,y+height);
		// The fill clips to the rectangle and floods it with drawColor, so the paint's style has
		// no effect; save and restore keep the clip from carrying over to later calls.
		canvas.drawColor(paint.getColor());
		canvas.restore();
	}
	
	public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle){
		RectF  oval = new RectF();
		oval.top = y;
		oval.left = x;
		oval.bottom = y+height;
		oval.right = x+width;
		// Passing useCenter as true draws a filled pie slice that includes the radii; the angles
		// go to Canvas.drawArc unchanged.
		canvas.drawArc(oval, startAngle, arcAngle, true, paint);
	}
	
	public final void drawString(String text, int x, int y, int anchor){
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		// The text size is fixed at 14, the same size TextMetrics measures with.
		paint.setTextSize(14);
		
		// anchor bits here: 2 left, 4 right, 1 centre, 16 top
		if ((anchor & 2) != 0) {
			paint.setTextAlign(Paint.Align.LEFT);
		}
		else if ((anchor & 4) != 0) {
			paint.setTextAlign(Paint.Align.RIGHT);
		}
		else if((anchor & 1) != 0){
			paint.setTextAlign(Paint.Align.CENTER);
		}
		
		 
		if ((anchor & 16) != 0) {
			// Canvas.drawText places y at the baseline, so a top anchor moves it down by the text
			// size: y = 10 with anchor 16 draws at baseline 24.
			y += 14;
		}
		
		if ("玛格丽特".equals(text)) {
			System.out.println("anthor =" + anchor);
			System.out.println("(anthor & LEFT) != 0 " + ((anchor & 2) != 0));
			System.out.println("(anthor & TOP) != 0 " + ((anchor & 16) != 0));
			System.out.println("x =" + x);
		}
		
		// If no horizontal anchor bit is set, the alignment left on the paint by an earlier call
		// still applies.
		canvas.drawText(text, x, y, paint);
	}
	
	public final void setFont(TextMetrics font) {
		this.font = font;
	}
	
	public final void drawImage(Image img, int x, int y , int anchor){
		paint.reset();
		paint.setAntiAlias(true); // 消除锯齿
		
		// anchor bits here: 8 vertical centre, 32 bottom, 4 right, 1 horizontal centre
		if ((anchor & 8) != 0) {
			// For example, a 20-pixel-high image at y = 50 with anchor 8 is drawn from y = 40.
			y -= (img.bitmap.getHeight() / 2);
		} else if ((anchor & 32) != 0) {
			y -= img.bitmap.getHeight();
		}
		
		if ((anchor & 4) != 0) {
			x -= img.bitmap.getWidth();
		}else if((anchor & 1) != 0){
			x -= img.bitmap.getWidth() / 2;
		}
		
		canvas.drawBitmap(img.bitmap, x, y, paint); 
	}
	
	public final void drawRegion(Image img, int srcX, int srcY,
			int width, int height, int transform, int destX, int destY,
			int anchor) {
		
		if ((anchor & 8) != 0) {
			destY -= (height / 2);
		} else if ((anchor & 32) != 0) {
			destY -= height;
		}
		
		if ((anchor & 4) != 0) {
			destX -= width;
		}else if((anchor & 1) != 0){
			destX -= width / 2;
		}
		
		
		canvas.save();

		if (matrix == null) {
			matrix = new Matrix();
		}
		matrix.reset();

		// tw and th hold the region's size after the transform; the 90- and 270-degree cases swap
		// them, and they size the clip rectangle below.
		int tw = width;
		int th = height;

		// A code not listed here leaves the matrix as identity, so the region is drawn
		// untransformed.
		switch (transform) {
		case 0 /* 0 */: {
			tw = width;
			th = height;
			break;
		}

		case 3 /* 180 */: {
			matrix.setRotate(180);
			tw = width;
			th = height;
			break;
		}

		// horizontal mirror
		case 2 /* MIRROR */: {
			matrix.setScale(-1, 1);
			tw = width;
			th = height;
			break;
		}

		// vertical mirror
		case 1 /* MIRROR_ROTATE180 */: {
			matrix.setScale(1, -1);
			tw = width;
			th = height;
			break;
		}

		case 4 /* MIRROR_ROTATE270 */: {
			matrix.setScale(-1, 1);
			matrix.postRotate(270);
			tw = height;
			th = width;
			break;
		}

		case 7 /* MIRROR_ROTATE90 */: {
			matrix.setScale(-1, 1);
			matrix.postRotate(90);
			tw = height;
			th = width;
			break;
		}

		case 5 /* 90 */: {
			matrix.setRotate(90);
			tw = height;
			th = width;
			break;
		}

		case 6 /* 270 */: {
			matrix.setRotate(270);
			tw = height;
			th = width;
			break;
		}
		}
		if (width > 0 && height > 0) {

			// Creating the bitmap with the matrix crops the source region and applies the rotation
			// or mirror in one step. A region with zero or negative width or height draws nothing.
			Bitmap tmp = Bitmap.createBitmap(img.bitmap, srcX, srcY, width,
					height, matrix, true);
			paint.reset();
			paint.setAntiAlias(true); // 消除锯齿
			canvas.clipRect(destX, destY, destX + tw, destY + th);
			canvas.drawBitmap(tmp, destX, destY, paint);
			
		}

		canvas.restore();

	}
	
	/**绘制矩形*/
	public final void drawRect(int x, int y, int width, int height){
		// The previous style is saved and put back so that a later fill is not left as an outline;
		// the stroke width of 1 stays set.
		Paint.Style style = paint.getStyle();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		canvas.drawRect(x, y, x+width, y+height, paint);
		paint.setStyle(style);
	}
	
	public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle){
		// save and restore bracket the call so that any canvas state it changes does not carry
		// over.
		canvas.save();
		
		Paint.Style style = paint.getStyle();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		RectF  oval = new RectF();
		oval.top = y;
		oval.left = x;
		oval.bottom = y+height;
		oval.right = x+width;
		// useCenter false: the outline of the arc alone, without the radii.
		canvas.drawArc(oval, startAngle, arcAngle, false, paint);
		paint.setStyle(style);
		
		canvas.restore();
	}
	
	public final void setClip(int x , int y , int width , int height){
		this.clipX = x;
		this.clipY = y;
		this.clipWidth = width;
		this.clipHeight = height;
		// REPLACE sets the clip to exactly this rectangle instead of intersecting it with the
		// current clip; the bounds are also kept in the clip fields.
		canvas.clipRect(x, y, x+width, y+height,Region.Op.REPLACE);
	}
	
	public final void drawRoundRect(int x, int y, int width, int height, int arcWidth,
			int arcHeight) {
		RectF rectangle = new RectF();
		// The half-pixel offset centres the 1-pixel outline on pixel centres, and the arc sizes
		// are halved into corner radii, so arcWidth 10 gives an x radius of 5.
		rectangle.set(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f);
		Paint.Style style = paint.getStyle();
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRoundRect(rectangle, (float) arcWidth * 0.5f, (float) arcHeight * 0.5f, paint);
		paint.setStyle(style);
	}
	
	public final void drawLine(int x1, int y1, int x2, int y2) {
		// Uses the paint as the last call left it, including its style and stroke width.
		canvas.drawLine(x1, y1, x2, y2, paint);
	}
	
	public final void fillRoundRect(int x, int y, int width, int height, int arcWidth,
			int arcHeight) {
		RectF rectangle = new RectF();
		// Unlike drawRoundRect, the fill has no half-pixel offset.
		rectangle.set(x, y, x + width, y + height);
		Paint.Style style = paint.getStyle();
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(rectangle, (float) arcWidth * 0.5f, (float) arcHeight * 0.5f, paint);
		paint.setStyle(style);
	}
	
}
