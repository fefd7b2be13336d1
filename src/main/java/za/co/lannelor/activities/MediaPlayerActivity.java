package za.co.lannelor.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import za.co.lannelor.R;

/**
 * Plays a downloaded mp3 or mp4 asset with the platform's video view and media controls.
 */
public class MediaPlayerActivity extends Activity {

	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The keys AssetManager.openMediaFile puts
		String mediaUrl = getIntent().getExtras().getString("mediaUrl");
		String mediaTitle = getIntent().getExtras().getString("mediaTitle");

		setTitle(mediaTitle);
		setContentView(R.layout.media_player);

		videoView = (VideoView) findViewById(R.id.media_player_video_view);

		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);

		videoView.setVideoPath(mediaUrl);
		videoView.requestFocus();
		videoView.start();
	}

	/**
	 * Stops the playback before the activity closes.
	 */
	@Override
	public void finish() {
		if (videoView != null) {
			videoView.stopPlayback();
			videoView = null;
		}

		super.finish();
	}
}
