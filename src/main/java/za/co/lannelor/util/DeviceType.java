package za.co.lannelor.util;

import android.content.Context;

/**
 * Tells tablets from phones for the layouts that differ between them.
 */
public class DeviceType {

    /**
     * A device counts as a tablet when its smallest screen width is 600 dp or more.
     */
    public static boolean isTabletDevice(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
