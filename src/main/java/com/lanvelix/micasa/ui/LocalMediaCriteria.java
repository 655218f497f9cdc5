/*
 * Fragment listing groups of local photos or videos, chosen by mTarget; tapping a group opens
 * LocalPhotoSelector or LocalVideoSelector for it. createMenuItems reads the saved grouping for
 * the target: mode 1 builds folder groups in a background PathListTask, and any other mode uses a
 * fixed list of time ranges. Both paths end in initUI, which binds a new adapter. The group-by
 * menu item opens a dialog whose choice is saved and runs createMenuItems again.
 */
package com.lanvelix.micasa.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.db.LocalPhotoHelper;
import com.lanvelix.micasa.db.LocalVideoHelper;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.MediaGroup;
import com.lanvelix.micasa.ui.adapters.MediaGroupAdapter;
import com.lanvelix.micasa.ui.compat.ActionActivity;
import com.lanvelix.micasa.ui.compat.AsyncTask;

public class LocalMediaCriteria extends SherlockFragment {
	public static final int TARGET_PHOTOS = 0;
	public static final int TARGET_VIDEOS = 1;
	public static final String TARGET = "target";

	private ListView mListView;
	private MediaGroup[] mMenuItems;

	/**
	 * Only TARGET_VIDEOS selects the video settings, paths and selector; any other value is
	 * treated as photos.
	 */
	protected int mTarget = TARGET_PHOTOS;
	/**
	 * Mode 1 means folders and any other value means time ranges, matching the dialog order of
	 * time first and folder second.
	 */
	private int mGroupMode = 0;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		// The inflated list is the whole fragment view, and items are built again each time the
		// view is created.
		mListView = (ListView) inflater.inflate(R.layout.list_fragment, null);
		
		createMenuItems();

		return mListView;
	}

	private void initUI() {
		mListView.setAdapter(new MediaGroupAdapter(getActivity(), mMenuItems, mTarget));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onMenuClick(position);
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.local_media_criteria_opt, menu);
		((ActionActivity)getSherlockActivity()).setOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.group_by:
			showFilterDialog();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void onMenuClick(int target) {
		// The position indexes mMenuItems directly, since the adapter was built from that same
		// array.
		MediaGroup mediaGroup = mMenuItems[target];

		Intent intent;
		if (mTarget == TARGET_VIDEOS) {
			intent = new Intent(getActivity(), LocalVideoSelector.class);
		} else {
			intent = new Intent(getActivity(), LocalPhotoSelector.class);
		}

		intent.putExtra("mediaGroup", mediaGroup);

		startActivity(intent);
	}
	
	private void createMenuItems() {
		
		if (mTarget == TARGET_VIDEOS) {
			mGroupMode = SettingsManager.getInstance().getLocalVideoGrouping(
					getActivity());
		} else {
			mGroupMode = SettingsManager.getInstance().getLocalPhotoGrouping(
					getActivity());
		}
		
		// Group mode 1 lists folders, which are looked up in the background
		if (mGroupMode == 1) {
			new PathListTask().execute(new Void[] { null });
		} else {
			// The list order here is the order of the on-screen rows, so position 0 is today and
			// the last position is all.
			mMenuItems = new MediaGroup[] { 
					new MediaGroup(1L, 0L, getString(R.string.label_range_today)), 
					new MediaGroup(2L, 1L, getString(R.string.label_range_yesterday)),
					new MediaGroup(7L, 0L, getString(R.string.label_range_week)),
					new MediaGroup(30L, 0L, getString(R.string.label_range_month)),
					new MediaGroup(90L, 0L, getString(R.string.label_range_quarter)),
					new MediaGroup(365L, 0L, getString(R.string.label_range_year)),
					new MediaGroup(-1L, 0L, getString(R.string.label_range_all)), 
			};
			initUI();
		}
	}

	public void showFilterDialog() {
		final String[] items = { getString(R.string.label_group_by_time),
				getString(R.string.label_group_by_folder) };

		// The saved grouping doubles as the checked row: 0 is time and 1 is folder.
		int selectedIndex = 0;
		SettingsManager settingsManager = SettingsManager.getInstance();

		if (mTarget == TARGET_VIDEOS) {
			selectedIndex = settingsManager.getLocalVideoGrouping(getActivity());
		} else {
			selectedIndex = settingsManager.getLocalPhotoGrouping(getActivity());
		}

		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		ab.setTitle(R.string.group_by);
		ab.setSingleChoiceItems(items, selectedIndex,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the row index, so it is saved as the new grouping mode.
						onFilterChange(which);
						dialog.dismiss();
					}
				});
		ab.show();
	}

	private void onFilterChange(int newFilter) {
		if (mTarget == TARGET_VIDEOS) {
			SettingsManager.getInstance().setLocalVideoGrouping(getActivity(), newFilter);
		} else {
			SettingsManager.getInstance().setLocalPhotoGrouping(getActivity(), newFilter);
		}
		createMenuItems();
	}
	
	private class PathListTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog mProgressDialog = null;
		Context mContext = null;
		MediaGroup[] mPaths = null;
		@Override
		protected void onPreExecute() {
			// The application context is used for the background lookup, and the activity is used
			// only for the dialog.
			mContext = LocalMediaCriteria.this.getActivity().getApplicationContext();
			mProgressDialog = new ProgressDialog(LocalMediaCriteria.this.getActivity());
			mProgressDialog.setMessage(getString(R.string.msg_searching));
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(false);
				}
			});
			mProgressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread; mMenuItems and the adapter are replaced only in
			// onPostExecute.
			if (mTarget == TARGET_VIDEOS) {
				mPaths = LocalVideoHelper.listPaths(mContext).toArray(new MediaGroup[0]);
			} else {
				mPaths = LocalPhotoHelper.listPaths(mContext).toArray(new MediaGroup[0]);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (mProgressDialog != null) {
				mProgressDialog.cancel();
			}

			// If the fragment was detached during the lookup there is no activity to bind to, so
			// only the dialog is closed.
			if (getActivity() == null) {
				return;
			}
			mMenuItems = mPaths;
			initUI();
		}
	}
}
