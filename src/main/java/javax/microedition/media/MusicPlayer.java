/*
 * Plays a looping background track from the app's packaged assets through a single Android
 * MediaPlayer. The constructor records the music stream's maximum and current volume. play()
 * releases any playing track, trims the path, loads the asset and sets the system music volume
 * from volumePercent, then prepares the player.
 */
package javax.microedition.media;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.basic.BeginMidlet;

public final class MusicPlayer {
	private Activity activity;
	public AudioManager audioManager;
	public MediaPlayer player;
	// 声音大小
	public int volumePercent;
	/**
	 * play() sets the stream to maxVolume * volumePercent / 100 with integer division, e.g. 15 *
	 * 60 / 100 = 9; if volumePercent stays 0, the volume becomes 0.
	 */
	public int maxVolume;
	public int originalVolume;

	public MusicPlayer(Activity context) {
		this.activity = context;
		// 初始化音频管理器
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// 获取系统最大音量
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// 获取当前音量
		originalVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * 释放播放器
	 */
	public final void release() {
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
				player.reset();
				player.release();
				player = null;
			}
		}
	}

	public final void play(String musicPath) {
		release();
		if(player==null){
			player = new MediaPlayer();
		}
		try {
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append(musicPath);
			// Drops everything up to and including the first "/", so "res/bg.ogg" becomes "bg.ogg"
			// and "/a/b.mid" becomes "a/b.mid".
			int index = musicPath.indexOf("/");
			if (index != -1) {
				stringBuffer.delete(0, index + 1);
			}
			player.reset();
			System.out.println("music =" + stringBuffer.toString());
			
			AssetFileDescriptor descriptor=BeginMidlet.getActiveMidlet().getAssets().openFd(stringBuffer.toString());
           
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();
            
			
			// 循环播放
			player.setLooping(true);
			// 设置播放音量
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume
					* volumePercent / 100, 0);
			player.prepare();

		} catch (Exception e) {
			// Failures such as a missing asset are only printed, so play() returns normally.
			e.printStackTrace();
		}
	}

}
