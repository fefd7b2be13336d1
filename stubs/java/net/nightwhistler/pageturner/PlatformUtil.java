package net.nightwhistler.pageturner;

import android.content.Context;
import android.view.LayoutInflater;

/*
 * Stand-in for PageTurner's PlatformUtil, as the search result adapter calls it: the layout
 * inflater of a context.
 */
public class PlatformUtil {

	public static LayoutInflater getLayoutInflater(Context context) {
		return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
}
