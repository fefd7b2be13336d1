/*
 * Lists search hits and moves the reader to the one the user picks. The adapter builds each row in
 * getView. It also implements the dialog click listener in onClick. Both methods index the same
 * results list by position, so a row and its click refer to the same hit. A click stores the hit
 * on the reader activity. In fixed layout the activity reads straight to the hit's index.
 * Otherwise it switches to the hit's resource, first noting the old index in its links history.
 */
package za.co.lannelor.adapter;

import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import net.nightwhistler.pageturner.PlatformUtil;

import nl.siegmann.epublib.domain.Resource;

import za.co.lannelor.R;
import za.co.lannelor.activities.EpubReaderActivity;
import za.co.lannelor.helpers.SettingsHelper;
import za.co.lannelor.tasks.FixedLayoutSearchTextTask.SearchResult;

/**
 * Class is an adapter for the search results view
 *
 *
 */
public class FixedLayoutSearchResultAdapter extends ArrayAdapter<SearchResult> implements android.content.DialogInterface.OnClickListener{
		
	 /**
	  * The same list is also passed to the superclass, so getView and onClick look up rows by the
	  * same position.
	  */
	 private List<SearchResult> results;
	 private EpubReaderActivity activity;
	 
	public FixedLayoutSearchResultAdapter(EpubReaderActivity activity, List<SearchResult> results, String fileDir) {
		 // getView is overridden below, so rows are built from R.layout.progress_row rather than
		 // by the superclass.
		 super(activity, R.id.deviceName, results);
		this.results = results;
		this.activity = activity;
	}
	

	@Override
	public void onClick(DialogInterface dialog, int which) {

		try {
			
			// which is the tapped row's position, the same position getView used to draw that row.
			SearchResult searchResult = results.get(which);
			this.activity.setSearchResult(searchResult);
			// The fixed layout path returns early, after only setting the search result, so links
			// history and the current resource are left alone.
			if (this.activity.isFixedLayout()) {
				// readTo pairs the hit's page and shows it
				this.activity.readTo(searchResult.getIndex(), true);
				return;
			}
			Resource resource = searchResult.getResource();
			int resourceIndex = searchResult.getIndex();
		
			// The old index is recorded only when the hit is in another resource: at index 3,
			// picking a hit at 5 stores 3, and picking one at 3 stores nothing.
			if(this.activity.getResourceIndex() != resourceIndex) {
			this.activity.getLinksHistory().add(this.activity.getResourceIndex());
			}
			
			this.activity.setCurrentResource(resource);
			this.activity.setResourceIndex(resourceIndex);	
			this.activity.loadResources();
		
		} catch (IOException e) {
			// Any IOException from this block is only logged, and the steps that already ran are
			// not undone.
			Log.e(FixedLayoutSearchResultAdapter.class.getSimpleName(), e.getMessage());
		}
		
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;

		// Reuses the recycled row when one is passed in and inflates a new one only when there is
		// none.
		if (null == convertView) {
			rowView = PlatformUtil.getLayoutInflater(getContext()).inflate(R.layout.progress_row, parent, false);
		}

		TextView displayView = (TextView) rowView.findViewById(R.id.deviceName);
		TextView percentageView = (TextView) rowView.findViewById(R.id.timeStamp);
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			displayView.setTextColor(0xFF000000);
			percentageView.setTextColor(0xFF000000);
		}
		
		SearchResult result = results.get(position);
		displayView.setText(result.getDisplay());

		// The setting picks the label, such as "42%". Otherwise index 7 shows "Page: 7", and an
		// index of 0 or below shows "Cover Page".
		if (SettingsHelper.isShowSearchResultsAsPercentage()) {
			percentageView.setText(result.getPercentage() + "%");
		} else {
			if(result.getIndex() > 0)
				percentageView.setText("Page: " + result.getIndex());
			else
				percentageView.setText("Cover Page"); 	
			
		}

		return rowView;
	}
}
