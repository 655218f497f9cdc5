/*
 * Lets the user browse directories and pick a writable one, returning it to the calling activity.
 * The start folder comes from the DEFAULT_PATH extra and is created if missing. TARGET_NAMESPACE
 * optionally names a subfolder that save adds below the current folder. Every change of
 * mCurrentPath is followed by refreshView, which relists subfolders into the mItemList field the
 * adapter reads. Save proves the target is writable with a test file before finishing with
 * RESULT_OK, and otherwise shows an alert.
 */
package com.lanvelix.micasa.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.ui.fragments.base.ActionFragment;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;

public class FolderSelector extends ActionFragment{

	public static final String DEFAULT_PATH = "defaultPath";
	public static final String TARGET_NAMESPACE = "targetNamespace";

	private TextView mPathText;
	private ListView mListView;
	private ItemAdapter mAdapter;

	private File mCurrentPath;
	/**
	 * Subdirectories of mCurrentPath; null when listFiles fails, which the adapter treats as an
	 * empty list.
	 */
	private File[] mItemList;
	private String mTargetNamespace;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragment = inflater.inflate(R.layout.fragment_folder_selector, container, false);
		mPathText = (TextView) fragment.findViewById(R.id.path);
		mListView = (ListView) fragment.findViewById(R.id.list);
		mListView.setEmptyView(fragment.findViewById(R.id.empty));
		fragment.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				getActivity().finish();
			}
		});
		fragment.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				save();
			}
		});
		fragment.findViewById(R.id.button_up).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				goUp();
			}
		});

		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Expects a File under DEFAULT_PATH in the launching intent.
		mCurrentPath = (File) getActivity().getIntent().getSerializableExtra(DEFAULT_PATH);
		if (!mCurrentPath.exists()){
			mCurrentPath.mkdirs();
		}
		mTargetNamespace = getActivity().getIntent().getStringExtra(TARGET_NAMESPACE);
		mAdapter = new ItemAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		refreshView();
	}

	private void refreshView(){
		displayPath();
		displaySubfolders();
	}

	private void displayPath(){
		mPathText.setText(mCurrentPath.toString());
	}

	private void displaySubfolders(){
		// Only directories are listed; plain files never appear.
		mItemList = mCurrentPath.listFiles(new FileFilter(){
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		mAdapter.notifyDataSetChanged();
	}

	private void goUp(){
		File parent = mCurrentPath.getParentFile();
		// At the filesystem root the parent is null and the view stays where it is.
		if (parent != null){
			mCurrentPath = parent;
			refreshView();
		}
	}
	
	private void save() {
		boolean canwrite;
		File targetPath;
		// Example: at /sdcard/Pictures with namespace "photos" the target is
		// /sdcard/Pictures/photos, but if the current path already ends in "/photos" it is used as
		// is, avoiding photos/photos.
		if (mTargetNamespace == null || mCurrentPath.toString().endsWith("/" + mTargetNamespace)){
			targetPath = mCurrentPath;
		}
		else{
			targetPath = new File(mCurrentPath, mTargetNamespace);
		}
		
		// If the folder cannot be created, the test is skipped and saving fails.
		if (targetPath.exists() || targetPath.mkdirs()){
			// Check that the folder is writable by writing and deleting a test file
			File testFile = new File(targetPath, "test" + System.currentTimeMillis());
			byte[] b = new byte[] { 0 };
			FileOutputStream fos = null;
			try{
				fos = new FileOutputStream(testFile);
				fos.write(b);
				fos.flush();
				// Counts as writable only when the file was written and could also be deleted
				// again.
				canwrite = (testFile.exists() && testFile.delete());
			}
			catch(Exception ex){
				canwrite = false;
				Log.e(getClass().getName(), ex.toString());
			}
			finally{
				if (fos != null){
					try{
						fos.close();
					}
					catch(Exception ex){
						Log.e(getClass().getName(), ex.toString());
					}
				}
			}
		}
		else{
			canwrite = false;
		}

		if (canwrite){
			Activity activity = getActivity();
			// The launching intent is reused as the result, so the caller gets back its own extras
			// with DEFAULT_PATH replaced by the chosen folder.
			Intent returnIntent = activity.getIntent();
			returnIntent.putExtra(DEFAULT_PATH, targetPath);
			activity.setResult(Activity.RESULT_OK, returnIntent);
			activity.finish();
		}
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// The message names the browsed folder, not the namespace subfolder.
			String msg = String.format(getString(R.string.alert_folder_readonly), mCurrentPath);
			
			builder.setMessage(msg);
			builder.setNegativeButton(android.R.string.ok, null);
			builder.show();
			
			// Remove the target folder again if it is empty
			if (targetPath.exists() && targetPath.list().length == 0){
				targetPath.delete();
			}
		}
	}

	private class ItemAdapter extends BaseAdapter{

		private final LayoutInflater mInflater;

		public ItemAdapter(Context ctx){
			mInflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return mItemList == null ? 0 : mItemList.length;
		}

		@Override
		public File getItem(int position) {
			// Returns null on an empty list, and getView then renders a blank row without a click
			// handler.
			return getCount() == 0 ? null : mItemList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds(){
			// Positions double as IDs.
			return true;
		}

		@Override
		public View getView(int position, View view, ViewGroup container) {
			if (view == null){
				view = mInflater.inflate(R.layout.view_folder_item, null);
			}
			TextView title = (TextView)view.findViewById(R.id.title);
			final File item = getItem(position);
			if (item == null){
				title.setText("");
				view.setOnClickListener(null);
			}
			else{
				title.setText(item.getName());
				view.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View clicked){
						// Tapping a row moves into that folder and relists.
						mCurrentPath = item;
						refreshView();
					}
				});
			}
			return view;
		}

	}
}
