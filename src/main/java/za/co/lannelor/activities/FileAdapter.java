/*
 * Supplies the grid cells for a list of LannelorAsset items, reusing a recycled view when one is
 * given and otherwise inflating a larger layout on tablets and a smaller one elsewhere. Each cell
 * passes its asset to a GridCellView. A delete icon is shown only while the owning
 * LannelorLibraryActivity reports delete mode and the asset has a file.
 */
package za.co.lannelor.activities;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;

import za.co.lannelor.R;
import za.co.lannelor.LannelorAsset;
import za.co.lannelor.util.DeviceType;
import za.co.lannelor.view.GridCellView;

class FileAdapter extends ArrayAdapter<LannelorAsset> {

	DecimalFormat df = new DecimalFormat("0.00");
	private ArrayList<LannelorAsset> 		mItems;
	private LayoutInflater 					mInflater;
	private LannelorLibraryActivity 		context;

	public FileAdapter(LannelorLibraryActivity context, int textViewResourceId, LayoutInflater inflater,
			ArrayList<LannelorAsset> items)
	{
		super(context, textViewResourceId, items);
		mItems = items;
		mInflater = inflater;
		this.context = context;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		// A new view is inflated only when nothing is recycled, so the tablet or phone layout is
		// fixed when the view is first created.
		if (v == null) {
			LayoutInflater li = mInflater;
			if(DeviceType.isTabletDevice(context)){
				v = li.inflate(R.layout.book_image_title_display_large, null);
			}
			else{
				v = li.inflate(R.layout.book_image_title_display, null);
			}
		} 

		LannelorAsset book = mItems.get(position);
		GridCellView gridCell = (GridCellView) v.findViewById(R.id.grid_cell_view);
		
		gridCell.setLannelorAsset(book);

		// The icon is hidden first because a recycled view may still show it from an earlier
		// position.
		v.findViewById(R.id.icon_delete).setVisibility(View.INVISIBLE);
		if(context.isDelete() && book.getAssetFile()!=null){
			
			v.findViewById(R.id.icon_delete).setVisibility(View.VISIBLE);
			
		}
		

		return v;
	}


}
