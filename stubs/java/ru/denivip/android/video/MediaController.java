package ru.denivip.android.video;

import android.content.Context;

/*
 * Stand-in for denivip's MediaController: the platform MediaController, for the stand-in
 * VideoView.
 */
public class MediaController extends android.widget.MediaController {

	public MediaController(Context context) {
		super(context);
	}
}
