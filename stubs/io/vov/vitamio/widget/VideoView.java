package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

/**
 * Stand-in for Vitamio's VideoView (a native video renderer that no registry here serves): it
 * decodes and draws nothing. It keeps the path it was given, the layout mode and the playing
 * state, and reports the stream prepared when it starts.
 */
public class VideoView extends SurfaceView {
	private final MediaPlayer player = new MediaPlayer();
	private String path;
	private boolean prepared;
	private MediaPlayer.OnPreparedListener onPrepared;

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVideoPath(String path) {
		this.path = path;
		prepared = false;
	}

	public void start() {
		if (path == null) return;
		player.start();
		if (!prepared) {
			prepared = true;
			if (onPrepared != null) onPrepared.onPrepared(player);
		}
	}

	public void pause() {
		player.pause();
	}

	public void stopPlayback() {
		player.pause();
		prepared = false;
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	public void setVideoLayout(int layout, float aspectRatio) {
	}

	public float getVideoAspectRatio() {
		return 16f / 9f;
	}

	public void setVideoChroma(int chroma) {
	}

	public void setBufferSize(int bufSize) {
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		onPrepared = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
	}

	public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener l) {
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
	}
}
