/*
 * Plays a lesson full-screen: it reads the lesson from the "lesson_detail" extra, builds a
 * LiveLessonPlayerFragment flagged as full screen, and places it in content_fl. The volume keys
 * are mapped to the media stream, as in the classroom screen.
 */
package com.midero.teaching.livelesson.activity;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.livelesson.LessonItemBean;
import com.midero.teaching.livelesson.LiveLessonPlayerFragment;

public class LiveLessonFullScreenActivity extends BaseActivity {
	private LiveLessonPlayerFragment playerFragment;
	private LessonItemBean lesson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_lesson_full_screen_activity);
		// The launching intent must carry a LessonItemBean under "lesson_detail".
		lesson = (LessonItemBean) getIntent().getExtras().get("lesson_detail");
		showPlayer();
	}

	private void showPlayer() {
		if (playerFragment == null) {
			playerFragment = LiveLessonPlayerFragment.newInstance(lesson);
			// The full-screen flag is set only when the fragment is first created, before it is
			// attached.
			playerFragment.setFullScreen(true);
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_fl, playerFragment);
		// A plain commit, which throws if it runs after the activity state has been saved; here it
		// runs from onCreate.
		transaction.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys raise or lower the media stream with the system UI and are reported as
		// handled; all other keys fall through to the superclass.
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI);
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}
}
