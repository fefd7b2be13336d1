package ru.denivip.android.video;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

/*
 * Stand-in for denivip's VideoView: the platform VideoView that can also play from an open file
 * descriptor (a file the app's content provider opened).
 */
public class VideoView extends android.widget.VideoView {

	private ParcelFileDescriptor videoFile;

	public VideoView(Context context) {
		super(context);
	}

	/**
	 * Plays from fd: a copy of the descriptor is kept open until stopPlayback and played through
	 * its /proc/self/fd path, which the media player opens in this process.
	 */
	public void setVideoFD(FileDescriptor fd) throws IOException {
		videoFile = ParcelFileDescriptor.dup(fd);
		setVideoPath("/proc/self/fd/" + videoFile.getFd());
	}

	@Override
	public void stopPlayback() {
		super.stopPlayback();
		if (videoFile != null) {
			try {
				videoFile.close();
			} catch (IOException e) {
				// already closed
			}
			videoFile = null;
		}
	}
}
