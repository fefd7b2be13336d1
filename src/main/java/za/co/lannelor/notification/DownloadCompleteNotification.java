package za.co.lannelor.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.activities.TabMain;
import za.co.lannelor.helpers.SettingsHelper;
import za.co.lannelor.util.LANNELOR_CONSTANTS;

/**
 * Tells the user a download has finished. One notification is kept and replaced by the next; it
 * shows the number of downloads finished since the library was last shown.
 */
public class DownloadCompleteNotification {

    /**
     * The number the next notification shows. The library resets it to 1 when it comes to the
     * front.
     */
    public static int NEW_DOWNLOADS = 1;

    public static void sendNotification(String title) {
        Context context = LannelorApplication.getInstance().getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification opens the app.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, TabMain.class), 0);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(SettingsHelper.getApplicationTitle())
                .setContentText(context.getString(R.string.alert_dialog_download_complete, title))
                .setNumber(NEW_DOWNLOADS)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .getNotification();

        notificationManager.notify(LANNELOR_CONSTANTS.NOTIFICATION_ID_DOWNLOAD_COMPLETE, notification);
        NEW_DOWNLOADS++;
    }
}
