/*
 * Lists groups of local photos, either albums from LocalPhotoHelper or time-based filters from the
 * base class, according to the grouping kept in settings. Each loadItems call runs ItemListTask,
 * whatever the mode. Once the groups are shown, FilterInfoTask fetches aggregated info for every
 * filter in the background and redraws. Choosing a group opens the photo selector for that filter.
 * getSelectionField and getSort supply column names matching the current grouping.
 */
package com.lanvelix.micasa.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.compat.AsyncTask;
import com.lanvelix.micasa.db.LocalMediaFilter;
import com.lanvelix.micasa.db.LocalPhotoHelper;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.StateManager;
import com.lanvelix.micasa.ui.activities.SelectorContainer;
import com.lanvelix.micasa.ui.activities.base.ActionBarActivity;
import com.lanvelix.micasa.ui.fragments.base.LocalMediaAlbumSelector;

import java.util.ArrayList;

public class LocalPhotoAlbumSelector extends LocalMediaAlbumSelector{


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.menu_local_photos);
		setGroupById(SettingsManager.getLocalPhotoGroup(getActivity()));
		setAdapter(new LocalMediaAlbumSelector.ItemAdapter(getActivity()));
		// The mode value is ignored by loadItems here.
		loadItems(2);
	}


	@Override
	public void loadItems(int mode) {
		new ItemListTask().execute();
	}

	@Override
	protected void onFilterChange(LocalMediaFilter filter) {
		// Resets the saved scroll position of LocalPhotoSelector, so the newly chosen group opens
		// at the top.
		StateManager.getInstance().put(LocalPhotoSelector.class, "scrollPosition", 0);
		Intent intent = new Intent(getActivity(), SelectorContainer.class);
		intent.putExtra("actionId", ActionBarActivity.ACTION_LOCALPHOTO_SELECTOR);
		intent.putExtra("filter", filter);
		startActivityForResult(intent, REQUEST_SELECTOR);
	}

	private void getFilterInfo(LocalMediaFilter[] filters){
		new FilterInfoTask().execute(filters);
	}

	@Override
	protected String getSelectionField() {
		// Only GROUP_BY_DATE_TAKEN uses the date-taken column. Albums and any other group use
		// date_added.
		return getGroupById() == GROUP_BY_DATE_TAKEN ? "datetaken" : "date_added";
	}

	@Override
	protected void storeGroupBy(int groupBy) {
		SettingsManager.setLocalPhotoGroup(getActivity(), groupBy);
	}

	@Override
	protected String getSort() {
		String sort;
		switch(getGroupById()){
		// Album and any other grouping fall to the default and sort by _id, newest first.
		case GROUP_BY_DATE_ADDED:
			sort = "date_added DESC";
			break;
		case GROUP_BY_DATE_TAKEN:
			sort = "datetaken DESC";
			break;
		default:
			sort = "_id DESC";
			break;
		}

		return sort;
	}


	private class FilterInfoTask extends AsyncTask<LocalMediaFilter, Void, Void>{

		@Override
		protected Void doInBackground(LocalMediaFilter... filters) {
			for (LocalMediaFilter filter : filters){
				try {
					// The return value is unused; a failure is logged and the loop moves on, so
					// one bad filter does not stop the rest.
					LocalPhotoHelper.getAggregatedInfo(getActivity(), filter);
				} catch (Exception e) {
					Log.e(getClass().getName(), e.toString());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result){
			if (isAdded()) {
				showItems();
			}

		}

	}

	private class ItemListTask extends AsyncTask<Void, Void, ArrayList<LocalMediaFilter>>{


		private Exception mException;

		@Override
		protected void onPreExecute(){
			showProgress(PROGRESS_ON);
		}

		@Override
		protected ArrayList<LocalMediaFilter> doInBackground(Void... params) {
			ArrayList<LocalMediaFilter> itemList = null;
			try {
				if (getGroupById() == GROUP_BY_ALBUM){
					itemList = LocalPhotoHelper.getAlbums(getActivity());
				}
				else{
					itemList = getTimeFilter();
				}
			} catch (Exception ex) {
				Log.e(getClass().getName(), ex.toString());
				mException = ex;
			}
			return itemList;
		}

		@Override
		protected void onPostExecute(ArrayList<LocalMediaFilter> result){
			if (isAdded()){
				showProgress(PROGRESS_OFF);
				// The list is set even when null after an exception, and the error is shown after
				// the items.
				setItemList(result);
				showItems();
				if (mException != null){
					showException(mException);
				}
				if (result != null){
					// Aggregated info is fetched only after the groups are on screen, so the list
					// appears without waiting for it.
					getFilterInfo(result.toArray(new LocalMediaFilter[0]));
				}
			}

		}
	}

}
