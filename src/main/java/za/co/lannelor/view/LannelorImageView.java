package za.co.lannelor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.util.LANNELOR_CONSTANTS;

/**
 * Shows an asset's cover. The cover is fetched off the UI thread with the ETag stored for it and
 * kept under imagesCachePath in the app's files directory, named after the last path segment of
 * its URL; a 304 or a failed request shows the cached copy. The grid cell, if any, is told whether
 * a cover was received.
 */
public class LannelorImageView extends ImageView {

	public static final String imagesCachePath = "/Downloads/Images";

	// The cover this view shows now; a fetch for an earlier cover (a recycled cell) is dropped.
	private String imageUrl;

	public LannelorImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String jacketUrl, String assetUrl, GridCellView gridCellView) {
		imageUrl = jacketUrl;
		setImageDrawable(null);

		if (StringUtils.isBlank(jacketUrl)) {
			if (gridCellView != null) {
				gridCellView.updateCaption(false);
			}
			return;
		}

		new ImageLoader(jacketUrl, gridCellView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class ImageLoader extends AsyncTask<Void, Void, Bitmap> {

		private String jacketUrl;
		private GridCellView gridCellView;

		public ImageLoader(String jacketUrl, GridCellView gridCellView) {
			this.jacketUrl = jacketUrl;
			this.gridCellView = gridCellView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			String fileName = jacketUrl.substring(jacketUrl.lastIndexOf("/") + 1);
			File cacheDir = new File(LannelorApplication.getInstance().getFilesDir() + imagesCachePath);
			File imageFile = new File(cacheDir, fileName);
			String eTagIdentifier = LANNELOR_CONSTANTS.PREFIX_JACKET_IMAGE_ETAG + fileName;

			HttpURLConnection c = null;
			try {
				cacheDir.mkdirs();

				c = (HttpURLConnection) new URL(jacketUrl).openConnection();
				c = PlatformApiHelper.addAgentUserHeader(c);
				// The stored tag only helps while the cached cover is still there.
				if (imageFile.length() > 0) {
					c = PlatformApiHelper.addETagHeaderToRequest(c, eTagIdentifier);
				}
				c.setUseCaches(false);

				if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// Written aside first, so a broken transfer never replaces a good cover.
					File partFile = new File(cacheDir, fileName + ".part");
					InputStream in = c.getInputStream();
					FileOutputStream out = new FileOutputStream(partFile);
					IOUtils.copy(in, out);
					out.close();
					in.close();

					imageFile.delete();
					partFile.renameTo(imageFile);
					PlatformApiHelper.persistETag(eTagIdentifier, c.getHeaderField("ETag"));
				}
			} catch (Exception e) {
				if (!StringUtils.isBlank(e.getMessage())) {
					Log.e("LannelorImageView", e.getMessage());
				}
			} finally {
				if (c != null) {
					c.disconnect();
				}
			}

			if (imageFile.length() > 0) {
				return BitmapFactory.decodeFile(imageFile.getAbsolutePath());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (!StringUtils.equals(jacketUrl, imageUrl)) {
				return;
			}

			if (bitmap != null) {
				setImageBitmap(bitmap);
			}

			if (gridCellView != null) {
				gridCellView.updateCaption(bitmap != null);
			}
		}
	}
}
