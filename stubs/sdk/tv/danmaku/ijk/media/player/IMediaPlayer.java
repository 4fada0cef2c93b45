// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IMediaPlayer: the player interface and its listener
// interfaces, with only the members the app calls.
package tv.danmaku.ijk.media.player;

import android.view.SurfaceHolder;

import java.io.IOException;

public interface IMediaPlayer {

	void setDisplay(SurfaceHolder sh);

	void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException,
			IllegalStateException;

	void prepareAsync() throws IllegalStateException;

	void start() throws IllegalStateException;

	void stop() throws IllegalStateException;

	void pause() throws IllegalStateException;

	int getVideoWidth();

	int getVideoHeight();

	boolean isPlaying();

	void seekTo(long msec) throws IllegalStateException;

	long getCurrentPosition();

	long getDuration();

	void release();

	void reset();

	void setAudioStreamType(int streamtype);

	void setOnPreparedListener(OnPreparedListener listener);

	void setOnCompletionListener(OnCompletionListener listener);

	void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

	void setOnSeekCompleteListener(OnSeekCompleteListener listener);

	void setOnErrorListener(OnErrorListener listener);

	interface OnPreparedListener {
		void onPrepared(IMediaPlayer mp);
	}

	interface OnCompletionListener {
		void onCompletion(IMediaPlayer mp);
	}

	interface OnBufferingUpdateListener {
		void onBufferingUpdate(IMediaPlayer mp, int percent);
	}

	interface OnSeekCompleteListener {
		void onSeekComplete(IMediaPlayer mp);
	}

	interface OnErrorListener {
		boolean onError(IMediaPlayer mp, int what, int extra);
	}
}
