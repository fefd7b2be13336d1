/*
 * Captures a view's drawing cache as a bitmap and writes it as a timestamped PNG under the
 * Pictures folder of external storage. It then opens an app chooser with an email intent that
 * attaches the file and carries a subject and body filled in with the application title. Any
 * exception at any step is logged and ends the method, and a file already written stays on disk.
 */
package za.co.lannelor.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.R;
import za.co.lannelor.helpers.SettingsHelper;

public class LannelorScreenshot {
	
	/**
	 * Saves a screenshot of the view as a PNG and offers to send it by email.
	 */
	public static void takeScreenshot(View v, Context context, String assetTitle){
		try {
	        File fileDir = new File(Environment.getExternalStorageDirectory(), "Pictures");
	         // The result of mkdirs is not checked; if the folder can't be created, the
	         // FileOutputStream below throws and the catch logs it.
	         if(!fileDir.exists()) {
	             fileDir.mkdirs();
	         }
	         
	         // createBitmap copies the cache, so the bitmap stays usable after caching is turned
	         // off again. A view with zero size yields a null cache, and the NullPointerException
	         // that follows is caught below.
	         v.setDrawingCacheEnabled(true);
	         Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
	         v.setDrawingCacheEnabled(false);
	         // Names carry the time in milliseconds, so two shots taken in the same millisecond
	         // write to the same file.
	         File imagePath = new File(fileDir, "Screenshot_"+ System.currentTimeMillis() + ".png");
	         FileOutputStream fos;
	         fos = new FileOutputStream(imagePath);
	         // PNG is lossless, so the quality argument of 100 has no effect.
	         bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
	         fos.close();

	      
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

			// The message/rfc822 type narrows the chooser to apps that handle email messages.
			emailIntent.setType("message/rfc822");

			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(context.getString(R.string.email_screenshot_subject), SettingsHelper.getApplicationTitle()));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, String.format(context.getString(R.string.email_screenshot_text), SettingsHelper.getApplicationTitle()));
			Uri myUri = Uri.fromFile(imagePath);
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, myUri);
			
			// createChooser shows the picker every time, even when the user has set a default app.
			context.startActivity(Intent.createChooser(emailIntent, "Send your email in:"));
		}
		catch (Exception ex) {
			Log.e("LannelorScreenshot", "Screenshot not saved", ex);
		}
	}

}
