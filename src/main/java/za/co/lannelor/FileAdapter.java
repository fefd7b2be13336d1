/*
 * Feeds a list of LannelorAsset items into grid cells, inflating a larger cell layout on tablets
 * and a standard one otherwise. For each position it looks up the asset and asks the application's
 * download manager whether that download is paused. Only in that case does it pass the saved
 * progress percent to the cell, and it always hides the delete icon.
 */
package za.co.lannelor;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import za.co.lannelor.util.DeviceType;
import za.co.lannelor.view.GridCellView;

class FileAdapter extends ArrayAdapter<LannelorAsset>
{

	private ArrayList<LannelorAsset> mItems;
	private LayoutInflater mInflater;
	private LannelorMainActivity context;
	DecimalFormat df = new DecimalFormat("0.00");

	public FileAdapter(LannelorMainActivity context, int textViewResourceId,
					   LayoutInflater inflater,
					   ArrayList<LannelorAsset> items)
	{
		super(context, textViewResourceId, items);
		this.mItems = items;
		this.mInflater = inflater;
		this.context = context;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		// Recycled views are reused as they are, so the tablet or phone layout choice happens only
		// when a new row has to be inflated.
		if (v == null)
		{
			LayoutInflater li = mInflater;
			if (DeviceType.isTabletDevice(context))
			{
				v = li.inflate(R.layout.book_image_title_display_large, null);
			} else
			{
				v = li.inflate(R.layout.book_image_title_display, null);
			}
		}

		LannelorAsset asset = mItems.get(position);

		GridCellView gridCell = (GridCellView)v.findViewById(R.id.grid_cell_view);

		boolean isPaused = LannelorApplication.getInstance().getDownloadManager().isPausedDownload(asset);
		if(isPaused)
		{
			gridCell.setLannelorAsset(asset, LannelorApplication.getInstance().getDownloadManager().getDownloadProgressPercent(asset));
		} else
		{
			gridCell.setLannelorAsset(asset);
		}

		ImageView deleteIcon = (ImageView) v.findViewById(R.id.icon_delete);
		// INVISIBLE rather than GONE keeps the icon's space in the cell, so every cell keeps the
		// same layout.
		deleteIcon.setVisibility(View.INVISIBLE);

		return v;
	}

}
