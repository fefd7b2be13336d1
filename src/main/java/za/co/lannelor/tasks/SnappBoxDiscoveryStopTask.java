/*
 * Stops the application's discovery scan on a background thread, printing any exception's stack
 * trace instead of passing it on.
 */
package za.co.lannelor.tasks;

import android.os.AsyncTask;

import za.co.lannelor.LannelorApplication;

public class SnappBoxDiscoveryStopTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {

        try {
            LannelorApplication.getInstance().getLannelorDiscovery().stopScan();
        } catch (Exception e) {

            e.printStackTrace();
        }
        return null;
    }
}
