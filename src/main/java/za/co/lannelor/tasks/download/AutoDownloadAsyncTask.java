package za.co.lannelor.tasks.download;

import android.os.AsyncTask;

import java.util.List;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorAsset;
import za.co.lannelor.LannelorMainActivity;

public class AutoDownloadAsyncTask extends AsyncTask<Void, Void, Void> {

	private LannelorMainActivity activity;
	private List<LannelorAsset> assets;

	public AutoDownloadAsyncTask(LannelorMainActivity activity, List<LannelorAsset> assets) {
		this.activity = activity;
		this.assets = assets;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// Runs on the worker thread, so the pauses never block the UI; with five assets the last
		// is queued after about five seconds.
		for(final LannelorAsset asset: assets){
			
			// Wait a second between queueing each download
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt (the task cancelled) is logged, and no further asset is queued.
				e.printStackTrace();
				return null;
			}
			
			// On the UI thread, as a tap's download is (mockDownload shows a toast), and only while
			// the asset is neither downloaded nor queued by then.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (!LannelorApplication.getInstance().getUserManager().isUserDownload(asset.getProduct_id())
							&& !LannelorApplication.getInstance().getDownloadManager().isDownloading(asset)) {
						LannelorApplication.getInstance().getDownloadManager().prepareDownload(activity, asset);
					}
				}
			});
		}
		return null;
	}

}
