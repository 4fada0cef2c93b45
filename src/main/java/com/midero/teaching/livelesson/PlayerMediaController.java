package com.midero.teaching.livelesson;

import android.content.Context;
import android.widget.MediaController;

/**
 * Playback controls of the live player. LessonVideoView attaches itself as the player and enables
 * the controls once the stream is prepared; seeking follows the view's source type. It is not
 * anchored to a view, so it never pops up: the player fragment draws its own play/pause bar.
 */
public class PlayerMediaController extends MediaController {

	public PlayerMediaController(Context context) {
		super(context);
	}
}
