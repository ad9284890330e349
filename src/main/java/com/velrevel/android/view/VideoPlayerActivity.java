/*
 * Builds a VideoView in code with a MediaController for play and seek controls, points it at the
 * trailer address from the intent and starts playback at once.
 */
package com.velrevel.android.view;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.velrevel.android.utils.Logger;

/**
 * Plays the trailer whose address is given in the VIDEO_URL extra.
 */
public class VideoPlayerActivity extends Activity {

	public static final String EXTRA_VIDEO_URL = "com.amazon.velrevel.android.VIDEO_URL";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra must be present: Uri.parse throws on a null address.
		String videoURL = getIntent().getStringExtra(EXTRA_VIDEO_URL);
		Logger.d("APP_DEBUG", "Playing trailer:" + videoURL);
		VideoView videoView = new VideoView(this);
		videoView.setMediaController(new MediaController(this));
		setContentView(videoView);
		videoView.setVideoURI(Uri.parse(videoURL));
		videoView.start();
	}
}
