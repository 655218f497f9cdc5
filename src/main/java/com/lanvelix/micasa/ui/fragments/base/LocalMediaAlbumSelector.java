/*
 * Shows a grid of LocalMediaFilter cards and passes the tapped one to a subclass through
 * onFilterChange. On each layout the column count is recomputed from the grid width. ItemAdapter
 * reads the item list kept by the parent class. getTimeFilter builds one filter per entry of four
 * parallel resource arrays, turning day offsets from today's local midnight into a placeholder
 * selection. mGroupById is chosen in a dialog, persisted by the subclass through storeGroupBy and
 * followed by a reload, and it also decides whether time bounds are given in seconds or
 * milliseconds.
 */
package com.lanvelix.micasa.ui.fragments.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.db.LocalMediaFilter;
import com.lanvelix.micasa.models.LocalMedia;
import com.lanvelix.micasa.ui.components.LocalImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class LocalMediaAlbumSelector extends GridSelectorFragment {
	
	public static final int REQUEST_SELECTOR = 1;
	
	/**
	 * Each group id is also the index of its choice in the promptGroupBy dialog, because the
	 * chosen index is stored directly. The values must therefore follow the dialog's item order:
	 * date added, date taken, folder.
	 */
	public static final int GROUP_BY_DATE_ADDED = 0;
	public static final int GROUP_BY_DATE_TAKEN = 1;
	public static final int GROUP_BY_ALBUM = 2;
	
	/**
	 * Adds grouping separators from the default locale. For example, 1234567 shows as 1,234,567
	 * where the comma is the grouping sign.
	 */
	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("###,###,###");
	/**
	 * Current grouping, held as the dialog index. It is 0 (GROUP_BY_DATE_ADDED) until setGroupById
	 * or the dialog changes it.
	 */
	private int mGroupById;
	
	public class ItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		
		public ItemAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// A null list counts as empty, so the grid shows nothing instead of failing.
			return getItemList() == null ? 0 : getItemList().size();
		}

		@Override
		public LocalMediaFilter getItem(int position) {
			return getItemList() == null ? null : (LocalMediaFilter) getItemList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LocalMediaFilter item = getItem(position);
			// A recycled row is reused as is, and only a null convertView is inflated. Inflating
			// against parent without attaching gives the row the grid's layout params.
			View row = convertView;
		    
		    if (row == null) {		    	
		    	row = mInflater.inflate(R.layout.view_media_filter_item, parent, false);
		    }
		    
		    TextView txtTitle = (TextView) row.findViewById(R.id.title);
		    txtTitle.setText(item.getTitle());
		    
		    TextView txtCount = (TextView) row.findViewById(R.id.count);
		    // A negative count shows a blank instead of a number.
		    txtCount.setText(item.getItemCount() < 0 ? "" : DECIMAL_FORMAT.format(item.getItemCount()));
		    
		    LocalImageView imgCover =  (LocalImageView) row.findViewById(R.id.image);
		    LocalMedia icon = item.getIcon();
		    
		    if (icon == null) {
		    	// Clearing the image keeps a recycled row from still showing the cover of the
		    	// filter it showed before.
		    	imgCover.setImageDrawable(null);
		    } else {
		    	LocalMedia.LoadInfo loadInfo = icon.getThumbnailLoadInfo();
		    	imgCover.load(loadInfo);
		    }		    
		    
		    return row;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
	}
	
	@Override
	protected void onTreeLayout() {

		// getDimension returns the card width already converted to pixels, so the division
		// compares pixels with pixels. For example, a 1000 px grid with 320 px cards gives
		// floor(3.125) = 3 columns.
		float width_dp = getActivity().getResources().getDimension(R.dimen.card_width);
		int grid_width = getGrid().getWidth();
		
	    int column_count = (int)Math.floor(grid_width / width_dp);
	    // A grid narrower than one card, or one not yet measured at width 0, would get zero
	    // columns, so it is clamped to 1.
	    if (column_count == 0)
	    	column_count = 1;
	    
	    getGrid().setNumColumns(column_count);

	    Log.d(getClass().getName(), column_count + " columns");

	    // Several columns get the same spacing both ways. A single column only needs the smaller
	    // vertical gap.
	    if (column_count > 1) {
	    	int margin = getActivity().getResources().getDimensionPixelSize(R.dimen.small_padding);
	    	getGrid().setVerticalSpacing(margin); 
        	getGrid().setHorizontalSpacing(margin);
	    } else {
        	getGrid().setVerticalSpacing(getActivity().getResources().getDimensionPixelSize(R.dimen.tiny_padding));
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_NEEDS_REFRESH) {						
			loadItems(GROUP_BY_ALBUM);
		}
		
	}
	
	@Override
	protected void onItemClick(int position) {
		// The position indexes the shared item list directly, so the list must match what the
		// adapter shows.
		LocalMediaFilter filter = (LocalMediaFilter)getItemList().get(position);
		onFilterChange(filter);
	}
	
	protected abstract void onFilterChange(LocalMediaFilter filter);
	/**
	 * The column that time filters compare their bounds against.
	 */
	protected abstract String getSelectionField();
	/**
	 * The sort order, applied only to filters that have a non-negative limit.
	 */
	protected abstract String getSort();
	protected abstract void storeGroupBy(int groupById);
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_localphoto_album_selector_opt, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids not listed below return false so that other menu handlers can take them.
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.action_refresh:
			    loadItems(GROUP_BY_ALBUM);
			    break;
			case R.id.action_group_by:
				promptGroupBy();
				break;			
			default:
				handled = false;				
		}
		
		return handled;
	}
	
	/**
	 * The four resource arrays are read by the same index, so each of them needs at least as many
	 * entries as the labels. With no activity attached the method returns an empty list.
	 */
	protected ArrayList<LocalMediaFilter> getTimeFilter() {
		
		String dateField = getSelectionField();		
		long midnight = getMidnight();
		
		ArrayList<LocalMediaFilter> filter = new ArrayList<LocalMediaFilter>();
		
		if (getActivity() != null) {
			Resources resources = getActivity().getResources();			
			String[] all_labels = resources.getStringArray(R.array.MEDIA_TIME_FILTER_LABEL);
			int[] start_days = resources.getIntArray(R.array.MEDIA_TIME_FILTER_START);
			int[] end_days = resources.getIntArray(R.array.MEDIA_TIME_FILTER_END);
			int[] limits = resources.getIntArray(R.array.MEDIA_TIME_FILTER_LIMIT); 
					
			for (int i = 0; i < all_labels.length; i++) {
				LocalMediaFilter item = new LocalMediaFilter(); 				
				filter.add(item);
	
				item.setTitle(all_labels[i]);
				
				int limit = limits[i];;
				// A negative limit leaves the sort unset, but the limit itself is still stored.
				if (limit >= 0)
					item.setSort(getSort());
				
				item.setLimit(limit);				
	
				int startDays = start_days[i];
				int endDays = end_days[i];
				
				// If both bounds are open, the selection stays null and the argument array is
				// empty, so the filter applies no time bound.
				String selection = null;
				ArrayList<String> selection_args = new ArrayList<String>();
				
				// Integer.MIN_VALUE marks an open start. For example, a start of -7 and an end of
				// 1 give "field > ? AND field < ?" with midnight minus 7 days and midnight plus 1
				// day.
				if (startDays > Integer.MIN_VALUE) {
					
					if (selection == null)
						selection = "";
					else
						selection += " AND ";
					
					selection += dateField + " > ?";
					// Only date-added grouping divides by 1000, turning milliseconds into seconds.
					// The other groupings compare milliseconds.
					selection_args.add(Long.toString(addDays(midnight, startDays) / (mGroupById == GROUP_BY_DATE_ADDED ? 1000 : 1)));
				}
				
				// Integer.MAX_VALUE marks an open end.
				if (endDays < Integer.MAX_VALUE) {
					
					if (selection == null)
						selection = "";
					else
						selection += " AND ";				
				
					selection += dateField + " < ?";
					selection_args.add(Long.toString(addDays(midnight, endDays) / (mGroupById == GROUP_BY_DATE_ADDED ? 1000 : 1)));
				}
				
				item.setSelection(selection);
				item.setSelectionArgs(selection_args.toArray(new String[selection_args.size()]));				
			}			
		}
		
		return filter;
	}	
	
	private long getMidnight() {
		// A new GregorianCalendar holds the current time in the default time zone. Zeroing the
		// time fields below leaves the start of today.
		Calendar date = new GregorianCalendar();
		
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		
		return date.getTimeInMillis();
	}
	
	private long addDays(long milliseconds, int days) {
		// The 24L literal makes the product a long. In int arithmetic, 30 days (2,592,000,000 ms)
		// would overflow.
		return milliseconds + days * 24L * 60 * 60 * 1000;
	}
	
	protected void promptGroupBy() {
		
		// The order of these strings must match the GROUP_BY_ constants, because the selected
		// index becomes mGroupById.
		CharSequence[] items = getCharSequences(new int[] {
				R.string.prompt_opt_group_by_date_added,
				R.string.prompt_opt_group_by_date_taken,
				R.string.prompt_opt_group_by_folder,				
			}
		);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.prompt_title_group_by);
	    // The current grouping is preselected. Picking an item updates the field first, then
	    // persists it and reloads, so the reload sees the new value.
	    builder.setSingleChoiceItems(items, mGroupById, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int i) {
	            mGroupById = i;
	            storeGroupBy(mGroupById);
	            loadItems(GROUP_BY_ALBUM);
	            dialog.dismiss();
	        }
	    });
	    
	    // Cancel leaves the grouping unchanged.
	    builder.setNegativeButton(android.R.string.cancel, null);        
	    
	    AlertDialog dialog = builder.create();
	    dialog.show();		
	}

	protected int getGroupById() {
		return mGroupById;
	}

	protected void setGroupById(int mGroupById) {
		this.mGroupById = mGroupById;
	}
	
}
