package javax.microedition.midlet;

import java.io.IOException;
import java.io.InputStream;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import javax.microedition.graphics.Image;

/**
 * The J2ME application life cycle over an Android Activity.
 */
public abstract class MIDlet extends Activity {
	private static MIDlet current;

	public static Context getContext() {
		return current;
	}

	protected abstract void startApp();

	protected abstract void pauseApp();

	protected abstract void resumeApp();

	public abstract void exit();

	/**
	 * Reads an asset by its absolute path ("/gamess/begin.s"); null when it is missing.
	 */
	public InputStream openResource(String path) {
		try {
			return getAssets().open(path.startsWith("/") ? path.substring(1) : path);
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		Image.midlet = this;
		startApp();
	}

	@Override
	protected void onPause() {
		super.onPause();
		pauseApp();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumeApp();
	}

	@Override
	protected void onDestroy() {
		exit();
		super.onDestroy();
	}
}
