/*
 * Wraps an Android Bitmap for the game's image API, creating it empty, from a bundled asset, as a
 * crop of another image, from encoded bytes or from an ARGB pixel array. The static midlet must be
 * set before createImageFromAsset is called, because it supplies the asset manager.
 */
package javax.microedition.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import javax.microedition.midlet.MIDlet;

public final class Image {

	
	public Bitmap bitmap ;
	
	public static MIDlet midlet ;
	
	private Image(){
	}
	
	private Image(Bitmap bitmap){
		this.bitmap = bitmap;
	}
	
	public static Image createImage(int width, int height){
		Image img = new Image();
		img.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		return img;
	}
	
	public static Image createImageFromAsset(String filename){
		Image img = new Image();
		StringBuffer sb = new StringBuffer();
		sb.append(filename);
		// strip everything up to and including the first '/' to get the asset name
		int i = sb.indexOf("/");
		if (i!=-1) {
			sb.delete(0, i+1);
		}
		try {
			System.out.println("ImageName  : "+sb.toString());
			System.out.println("midlet  : "+midlet);
			java.io.InputStream in = midlet.getAssets().open(sb.toString());
			img.bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return img;
	}
	
	public static Image cropImage(Image src,int x,int y, int w, int h){
		// Bitmap.createBitmap throws if the rectangle runs past the source bitmap.
		Bitmap bitmap = Bitmap.createBitmap(src.bitmap, x, y, w, h, null, false);
		return new Image(bitmap);
	}
	
	public static Image createImageFromBytes(byte[] imageData, int imageLength){
		Image img = new Image();
		img.bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageLength);
		return img;
	}
	
	public static Image createImageFromArray(int[] rgb,int width,int height){
		Image img = new Image();
		img.bitmap = Bitmap.createBitmap(rgb, width, height, Bitmap.Config.ARGB_8888);
		return img;
	}
	
}
