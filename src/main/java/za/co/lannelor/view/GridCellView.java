/*
 * A grid cell that shows one asset: its cover image, a title caption that appears only while the
 * cached cover is missing or empty, a price label, a download progress bar and a pause or resume
 * overlay. While attached to a window it listens for local broadcasts. Progress and pause events
 * for its own product id update the bar and overlay, and entitlement updates refresh the price.
 * setLannelorAsset refreshes every part, but only when a different asset object is passed in.
 * Child views are looked up by id, so the layout must contain icon_image, icon_price, icon_text
 * and progress_bar_download_pdf.
 */
package za.co.lannelor.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorAsset;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.helpers.SettingsHelper;

public class GridCellView extends RelativeLayout {

	/**
	 * This context is used for the main-activity check in updatePrice and for creating the overlay
	 * views.
	 */
	private Context context;
	/**
	 * The bar is looked up on first use, not in the constructor, because child views of an
	 * inflated layout are added after the constructor has run.
	 */
	private ProgressBar mDownloadProgressBar = null;

	private LannelorAsset lannelorAsset = null;
	public LannelorAsset getLannelorAsset() {
		return lannelorAsset;
	}

	/**
	 * Each field is non-null only while its overlay is a child view. Adding one overlay removes
	 * the other, so at most one is shown at a time.
	 */
	private ImageView pauseOverlay, resumeOverlay;

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.lannelor.download.progress".equals(intent.getAction())) {
				// Product ids are compared ignoring case, and broadcasts about other assets are
				// ignored.
				if (lannelorAsset != null && intent.getStringExtra("com.lannelor.download.progress.product_id").equalsIgnoreCase(lannelorAsset.getProduct_id())) {
					int percent = intent.getIntExtra("com.lannelor.download.progress.percent", 0);
					// A missing file-size extra defaults to true, which treats the total size as
					// known and keeps the bar determinate.
					updateDownloadProgress(percent, intent.getBooleanExtra("com.lannelor.download.progress.file.size", true));
				}
			} else if("com.lannelor.usermanager.entitlements_updated".equals(intent.getAction())) {
				updatePrice();
			} else if("com.lannelor.download.paused".equals(intent.getAction())) {
				if (lannelorAsset != null && intent.getStringExtra("com.lannelor.download.progress.product_id").equalsIgnoreCase(lannelorAsset.getProduct_id())) {
					// The resume overlay is set first, and then updateDownloadProgress picks the
					// overlay again from the download manager's state.
					overlayResumeDownload();

					updateDownloadProgress(intent.getIntExtra("com.lannelor.download.progress.percent", 0), intent.getBooleanExtra("com.lannelor.download.progress.file.size", true));
				}
			}
		}
	};

	public GridCellView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).unregisterReceiver(mMessageReceiver);

		this.context = context;
	}

	// The cell hears the app-wide broadcasts only while it is in a window, so a cell let go is not kept by them
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).registerReceiver((mMessageReceiver), new IntentFilter("com.lannelor.download.progress"));
		LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).registerReceiver((mMessageReceiver), new IntentFilter("com.lannelor.download.paused"));
		LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).registerReceiver((mMessageReceiver), new IntentFilter("com.lannelor.usermanager.entitlements_updated"));
	}

	@Override
	protected void onDetachedFromWindow() {
		// A single unregister call removes the receiver from all three filters registered on
		// attach.
		LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).unregisterReceiver(mMessageReceiver);
		super.onDetachedFromWindow();
	}

	public void setLannelorAsset(LannelorAsset asset) {
		setLannelorAsset(asset, 0);
	}
	
	public void setLannelorAsset(LannelorAsset asset, int percent_progress) {
		// The comparison is by identity: passing the same instance again does nothing, even with a
		// new percentage.
		if(lannelorAsset != asset)
		{
			lannelorAsset = asset;
			updateImage();
			updateCaption();
			updatePrice();
			updateDownloadProgress(percent_progress, true);
		}
	}

	/**
	 * The bar shows when percent is from 1 to 99, or when it is 0 and the download is paused. For
	 * example, 100 hides the bar and removes both overlays, and 0 with no pause also hides them.
	 */
	private void updateDownloadProgress(int percent, boolean totalFileSize) {

        if (mDownloadProgressBar == null) {
            mDownloadProgressBar = (ProgressBar) findViewById(R.id.progress_bar_download_pdf);
            mDownloadProgressBar.setIndeterminate(false);
            mDownloadProgressBar.setVisibility(INVISIBLE);
			mDownloadProgressBar.setMax(100);
        }
		
        // show the progress bar while a download is paused or running
        if ((LannelorApplication.getInstance().getDownloadManager().isPausedDownload(lannelorAsset) == true && percent == 0) || (percent > 0 && percent < 100)) {
			// Without a known total size the bar cannot show a percentage, so it switches to
			// indeterminate, and back once a size is known.
			if(totalFileSize)
			{
				mDownloadProgressBar.setIndeterminate(false);
				mDownloadProgressBar.setProgress(percent);
			} else
				mDownloadProgressBar.setIndeterminate(true);
			mDownloadProgressBar.setVisibility(VISIBLE);

			// The pause icon is shown while a download runs and the resume icon while it is
			// paused. In any other state the current overlay is left as it is.
			if (LannelorApplication.getInstance().getDownloadManager().isDownloadInProgress(lannelorAsset) == true) {
				overlayPauseDownload();
			}
			else if (LannelorApplication.getInstance().getDownloadManager().isPausedDownload(lannelorAsset) == true) {
				overlayResumeDownload();
			}
        } else {

            mDownloadProgressBar.setVisibility(INVISIBLE);
			removeOverlayPauseDownload();
			removeOverlayResumeDownload();
        }
    }

	/**
	 * The label shows only in store mode and only when the cell sits in the main activity. A buy
	 * option applies when the asset has no file or the user has not downloaded it. A price of
	 * "4.5" is shown as "$4.50", and 0 shows the buy text instead. Without a buy option,
	 * signed-out users see the free text and signed-in users see no label. Any exception, such as
	 * a null asset or a price that won't parse, is logged and leaves the label as it was.
	 */
	private void updatePrice(){
		try {
			boolean booDisplayBuyOption = false;

			TextView tvprice = (TextView) findViewById(R.id.icon_price);
			if (SettingsHelper.isStore() && context instanceof LannelorMainActivity) {
				tvprice.setVisibility(View.VISIBLE);
				
				if (lannelorAsset.getAssetFile() == null) {
					booDisplayBuyOption = true;
				}
				else if ((lannelorAsset.getAssetFile() != null) && (LannelorApplication.getInstance().getUserManager().isUserDownload(lannelorAsset.getProduct_id()) == false)) {
					booDisplayBuyOption = true;
				}

				if (booDisplayBuyOption == true && lannelorAsset.isShowPrice()) {
					double price = Double.valueOf(lannelorAsset.getGoogle_price());

					if (price > 0) {
						tvprice.setText("$" + String.format("%.2f", price));
					} else
						tvprice.setText(R.string.price_buy);
				} else if (LannelorApplication.getInstance().getUserManager().isUserSignedIn() == false) {
					tvprice.setText(R.string.price_free);
				} else {
					tvprice.setVisibility(View.INVISIBLE);
				}
			} else {
				tvprice.setVisibility(View.INVISIBLE);
			}
		}catch (Exception ex) {
			Log.i("exception",ex.getLocalizedMessage());
		}
	}
		
	private void updateImage()
	{
		LannelorImageView iv = (LannelorImageView) findViewById(R.id.icon_image);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

		iv.draw(new Canvas());
		iv.setImageUrl(this.lannelorAsset.getJacket_image(), this.lannelorAsset.getAsset_url(), this);
	}

	private void updateCaption()
	{
		// The cached cover's name is the last path segment of the jacket image URL, so
		// ".../covers/a.jpg" maps to "a.jpg" under the images cache folder.
		File coverFile = new File(LannelorApplication.getInstance().getFilesDir() + LannelorImageView.imagesCachePath + "/" + this.lannelorAsset.getJacket_image().substring(this.lannelorAsset.getJacket_image().lastIndexOf("/") + 1));

		// A zero-byte file counts as an image not yet received, so the caption stays visible.
		if (coverFile.exists() == true) {
			if (coverFile.length() > 0) {
				updateCaption(true);
			} else
				updateCaption(false);
		} else
			updateCaption(false);
	}

	public void updateCaption(boolean hasReceivedImage) {
		TextView tv = (TextView) findViewById(R.id.icon_text);

		if (hasReceivedImage == false) {
			if (this.lannelorAsset != null) {
				float scale = getContext().getResources().getDisplayMetrics().density;
				// This converts 30dp to pixels and rounds: at density 2.0 it gives 60.5, which
				// truncates to 60, and at 1.5 it gives 45.
				int pixels = (int) (30 * scale + 0.5f);

				tv.setVisibility(View.VISIBLE);
				tv.setHeight(pixels);
				tv.setText(this.lannelorAsset.getTitle());
			}
			else
				tv.setText("");
		} else {
			tv.setVisibility(View.INVISIBLE);
			// An INVISIBLE view still takes up its space, so the height is set to 0 as well to
			// collapse it.
			tv.setHeight(0);
		}
	}

	@Override
	protected void finalize() throws Throwable {}


	private void overlayPauseDownload() {
		removeOverlayResumeDownload();

		if(pauseOverlay == null)
		{
			pauseOverlay = new ImageView(this.context);
			LannelorImageView iv = (LannelorImageView) findViewById(R.id.icon_image);
			TextView tvprice = (TextView) findViewById(R.id.icon_price);
			LayoutParams params = new RelativeLayout.LayoutParams(iv.getLayoutParams().width, LayoutParams.WRAP_CONTENT);
			pauseOverlay.setImageResource(R.drawable.pause);
			pauseOverlay.setAlpha(1f);
			// With image params of 200 wide and 260 tall and a price label 40 tall, the top margin
			// is (260-200)/2 + 40/2 = 50. The values come from layout params, not from measured
			// sizes.
			int topMargin = (iv.getLayoutParams().height - iv.getLayoutParams().width) / 2;
            int topAdd = tvprice.getLayoutParams().height / 2;
			params.topMargin = topMargin + topAdd;
			params.leftMargin = 2;
			pauseOverlay.setLayoutParams(params);
		
			pauseOverlay.setId(2);
			addView(pauseOverlay);
		}
	}

	private void overlayResumeDownload() {
		removeOverlayPauseDownload();

		if(resumeOverlay == null)
		{
			resumeOverlay = new ImageView(this.context);
			LannelorImageView iv = (LannelorImageView) findViewById(R.id.icon_image);
            TextView tvprice = (TextView) findViewById(R.id.icon_price);
			LayoutParams params = new RelativeLayout.LayoutParams(iv.getLayoutParams().width, LayoutParams.WRAP_CONTENT);
			resumeOverlay.setImageResource(R.drawable.resume);
			resumeOverlay.setAlpha(1f);
			int topMargin = (iv.getLayoutParams().height - iv.getLayoutParams().width) / 2;
            int topAdd = tvprice.getLayoutParams().height / 2;
			params.topMargin = topMargin + topAdd;
			params.leftMargin = 2;
			resumeOverlay.setLayoutParams(params);
		
			resumeOverlay.setId(3);
			addView(resumeOverlay);
		}
	}

    /**
     * The field is nulled after removal, so the next overlay call creates a fresh view.
     */
    private void removeOverlayPauseDownload() {
		try {
			if(pauseOverlay != null)
			{
				removeView(pauseOverlay);
				pauseOverlay = null;
			}
		} catch(Exception ex) {

		}
    }

	private void removeOverlayResumeDownload() {
		try {
			if(resumeOverlay != null)
			{
				removeView(resumeOverlay);
				resumeOverlay = null;
			}
		} catch(Exception ex) {

		}
	}
}
