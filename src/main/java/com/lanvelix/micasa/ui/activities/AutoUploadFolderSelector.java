/*
 * Lets the user mark local media folders for automatic upload. onCreate starts a background task
 * that fills mMenuItems from LocalPhotoHelper.listPaths while a progress bar shows, and when the
 * task ends, updateUI binds that array to the list. Each tap flips a folder's selected flag,
 * redraws the list and stores the group through AutoUploadFolderHelper.put. The task's
 * onPreExecute uses mProgressBar and the click path uses mListView, both assigned in initLayout,
 * so initLayout must have run before loadItems.
 */
package com.lanvelix.micasa.ui.activities;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.compat.AsyncTask;
import com.lanvelix.micasa.db.AutoUploadFolderHelper;
import com.lanvelix.micasa.db.LocalPhotoHelper;
import com.lanvelix.micasa.models.MediaGroup;
import com.lanvelix.micasa.ui.activities.base.ActionBarActivity;

public class AutoUploadFolderSelector extends ActionBarActivity {
	
	/**
	 * Null until PathListTask fills it off the main thread. The adapter and the click handler both
	 * index it by list position.
	 */
	public MediaGroup[] mMenuItems;
	private ListView mListView;
	private View mProgressBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadItems();
	}

	@Override
	protected void initLayout() {
		setTitle(R.string.title_upload_folders);
		setContentView(R.layout.fragment_list_loader);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}		
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		mListView = (ListView) findViewById(R.id.list);
		
		// Before Lollipop the list gets an explicit selector drawable; from Lollipop on, the theme
		// default is kept.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			
			mListView.setSelector(R.drawable.bg_list_item);
		}
		mProgressBar = findViewById(R.id.progress_bar);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = false;
		
		// Only the up button is handled: it closes the screen and reports the item as consumed,
		// and every other item returns false.
		switch(item.getItemId()){
		case android.R.id.home:
			result = true;
			finish();
		}
		return result;
	}
	
	private void loadItems() {
		
		new PathListTask().execute();
	}
	
	public void updateUI() {
		
		mListView.setAdapter(new ItemAdapter(this));
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Each tap saves the new state at once, so there is no separate save step.
				// notifyDataSetChanged redraws the checkbox from the flipped flag.
				MediaGroup group = mMenuItems[position];
				group.setSelected(!group.getSelected());
				((ArrayAdapter<?>) mListView.getAdapter()).notifyDataSetChanged();
				
				AutoUploadFolderHelper helper = new AutoUploadFolderHelper(AutoUploadFolderSelector.this);
				helper.put(group);
			}			
		});
	}
	
	public class ItemAdapter extends ArrayAdapter<MediaGroup>{

		public ItemAdapter(Context context) {
			// The adapter wraps mMenuItems directly, so a flag toggled on a group object shows on
			// the next redraw.
			super(context, R.layout.view_selectable_list_item, mMenuItems);
		}

		public MediaGroup[] getItems(){
			
			return mMenuItems;
		}
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view = convertView;
	
	        // Only freshly inflated rows are switched to multi-line descriptions; recycled rows
	        // already carry that setting.
	        if (view == null) {
	            LayoutInflater inflater = 
	            		(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            view = inflater.inflate(R.layout.view_selectable_list_item, null);
	            TextView description = (TextView) view.findViewById(R.id.description);
	            description.setSingleLine(false);
	        }
	        
	        MediaGroup group = mMenuItems[position];
	
	        TextView title = (TextView) view.findViewById(R.id.title);
	        TextView description = (TextView) view.findViewById(R.id.description);
	        CheckBox selector = (CheckBox) view.findViewById(R.id.selector);
	        
	        title.setText(group.toString());
	        description.setText(group.getPath());
	        selector.setChecked(group.getSelected());
	        
	        return view;
		}
	}
	
	private class PathListTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			
			mProgressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Void doInBackground(Void... params) {

			// Runs on the background thread. The returned list is turned into an array so that
			// later code can index it by position.
			mMenuItems = LocalPhotoHelper.listPaths(AutoUploadFolderSelector.this, true).toArray(new MediaGroup[0]);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			mProgressBar.setVisibility(View.INVISIBLE);
			
			updateUI();
		}
	}
}
