/*
 * Plays a looping ringtone from an app asset and stops it again, through a lazily created
 * singleton. startRing and stopRing only queue work with BackgroundExecutor.executeSerial and time
 * it with TimeTracker. playRingtone and releasePlayer then create and tear down the one
 * MediaPlayer kept in player. A start is skipped while that player is still playing, and the field
 * is set only once a new player has actually started.
 */
package com.midero.uplus.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.midero.teaching.activity.AppContext;

public class RingPlayer {
    private static final String TAG = RingPlayer.class.getSimpleName();
    private static RingPlayer ourInstance = null;
    /**
     * Captured once, when the singleton is built.
     */
    private Context context = AppContext.sharedContext;
    private MediaPlayer player;

    private RingPlayer() {

    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static RingPlayer getInstance() {
        if (ourInstance == null) {
            ourInstance = new RingPlayer();
        }
        return ourInstance;
    }

    public void startRing() {
        BackgroundExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                TimeTracker.startTiming(TAG, "ring");
                playRingtone();
                TimeTracker.stopTiming(TAG, "ring");
            }
        });
    }

    private void playRingtone() {


        do {
            AppLogger.info(TAG, "ring()");
            if (isPlaying(player)) {
                AppLogger.info(TAG, "already is ring");
                break;
            }

            try {
                AppLogger.info(TAG, "player start()");
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_RINGTONE);
                AssetManager s = context.getAssets();
                AssetFileDescriptor descriptor = s.openFd("audio/teacher_call_ring.mp3");
                MediaPlayer lPlayer = new MediaPlayer();
                try {
                    try {
                        // An asset inside the package is played through its descriptor, using its
                        // start offset and length. The descriptor is closed right after
                        // setDataSource, whether or not that call succeeds.
                        lPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                        lPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    } finally {
                        descriptor.close();
                    }
                    // prepare is synchronous and blocks the executor thread until the player can
                    // start.
                    lPlayer.prepare();
                    //set looping
                    lPlayer.setLooping(true);
                    lPlayer.start();
                } catch (Exception e) {
                    // A failed new player is released here and the exception rethrown, so the
                    // outer catch only logs it and player keeps its previous value.
                    lPlayer.release();
                    throw e;
                }
                this.player = lPlayer;
            } catch (Exception e) {
                AppLogger.error(TAG, "ring Exception:" + e.getMessage());
                e.printStackTrace();
            }

        } while (false);
    }

    public void stopRing() {
        BackgroundExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                TimeTracker.startTiming(TAG, "stopRing");
                releasePlayer();
                TimeTracker.stopTiming(TAG, "stopRing");
            }
        });
    }

    private void releasePlayer() {
        AppLogger.info(TAG, "stopRing()");
        try {
            MediaPlayer tempPlayer = player;
            // Stop and release happen whenever a player exists. The field is cleared first so later
            // calls see no player.
            if (tempPlayer != null) {
                player = null;
                try {
                    // release runs in finally so the player is freed even when stop throws.
                    tempPlayer.stop();
                } finally {
                    tempPlayer.release();
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "stopRing Exception:" + e.getMessage());
            e.printStackTrace();
        }
    }


    private boolean isPlaying(MediaPlayer player) {
        return null != player && player.isPlaying();
    }
}
