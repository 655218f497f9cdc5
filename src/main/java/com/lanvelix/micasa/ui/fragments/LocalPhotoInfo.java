/*
 * Shows and edits one local photo's details in a modal screen, taking the photo from the activity
 * intent's LOCAL_PHOTO extra. populateUI fills title, description, date, size, path and location,
 * and ExifTask reads selected EXIF tags in the background into key/value rows. Save copies the
 * edited title and description onto the same LocalMedia object and SaveTask writes it through
 * LocalPhotoHelper.update. On success the photo is returned in the result intent with
 * RESULT_NEEDS_REFRESH before the activity finishes; cancel finishes with RESULT_CANCELED.
 * onCreateView must look up the views before onActivityCreated fills them.
 */
package com.lanvelix.micasa.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.compat.AsyncTask;
import com.lanvelix.micasa.db.LocalPhotoHelper;
import com.lanvelix.micasa.models.LocalMedia;
import com.lanvelix.micasa.ui.activities.LocalMapActivity;
import com.lanvelix.micasa.ui.activities.base.AuthenticatedActivity;
import com.lanvelix.micasa.ui.fragments.base.ActionFragment;

import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Map;

public class LocalPhotoInfo extends ActionFragment {

	/**
	 * Extra key shared with the browser: the browser sends the photo under it and reads the edited
	 * photo back under it.
	 */
	public static final String LOCAL_PHOTO = "localPhoto";
	
	/**
	 * One shared formatter in the default locale; it is used only from populateUI on the UI
	 * thread.
	 */
	private static final DateFormat DATE_TIME_FORMAT = DateFormat.getDateTimeInstance();
	
	/**
	 * Read from the intent in onActivityCreated; SaveTask mutates and returns this same instance.
	 */
	private LocalMedia mPhoto;
	
	// Components
	private ProgressBar mProgressBar;
	private EditText mTitleInput;
	private EditText mDescriptionInput;
	private TextView mDateTakenView;
	private TextView mFileSizeView;
	private TextView mFilePathView;
	private TextView mLocationView;
	private View mMapButton;
	private View mLocationSection;
	private LinearLayout mExifContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_localmedia_info, container, false);

		View button = view.findViewById(R.id.button_cancel);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        LocalPhotoInfo.this.getActivity().setResult(Activity.RESULT_CANCELED);
		        LocalPhotoInfo.this.getActivity().finish();
			}
		});

		button = view.findViewById(R.id.button_save);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LocalPhotoInfo.this.save();
			}
		});
		
		// Init components
		this.mProgressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        this.mTitleInput = (EditText) view.findViewById(R.id.title);
        this.mDescriptionInput = (EditText) view.findViewById(R.id.description);
        this.mDateTakenView = (TextView) view.findViewById(R.id.date_taken);
        this.mFileSizeView = (TextView) view.findViewById(R.id.file_size);
        this.mFilePathView = (TextView) view.findViewById(R.id.file_path);
        this.mLocationSection = view.findViewById(R.id.location_section);
        this.mLocationView = (TextView) view.findViewById(R.id.location);
        this.mMapButton = view.findViewById(R.id.action_map);
        this.mExifContainer = (LinearLayout) view.findViewById(R.id.exif_container);

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // Ensure authentication if expired
        try {
        	((AuthenticatedActivity) this.getActivity()).authenticateIfExpired(null);
        }
        catch (Exception ex) {
        	Log.e(this.getClass().getName(), ex.toString());
        }

        Intent i = this.getActivity().getIntent();
        // A missing extra leaves mPhoto null, and populateUI then leaves every field blank and
        // never starts ExifTask.
        this.mPhoto = (LocalMedia) i.getSerializableExtra(LocalPhotoInfo.LOCAL_PHOTO);
        this.populateUI();        
	}
	
	private void populateUI() {
		if (this.mPhoto != null) {
			try {
				// Populate input fields
				(new ExifTask()).execute();
				this.mTitleInput.setText(this.mPhoto.getTitle());
				this.mDescriptionInput.setText(this.mPhoto.getDescription());
				// getDateTaken is passed to Date, which takes milliseconds since the epoch.
				Date dateTaken = new Date(this.mPhoto.getDateTaken());
				this.mDateTakenView.setText(DATE_TIME_FORMAT.format(dateTaken));
				// Dividing by 1000, not 1024, gives kilobytes; 1536000 bytes shows as "1,536 KB"
				// with the default locale's grouping.
				String fileSize = NumberFormat.getNumberInstance().format(Math.round(this.mPhoto.getFileSize() / 1000L));
				this.mFileSizeView.setText(fileSize + " KB");
				this.mFilePathView.setText(this.mPhoto.getLocalPath());
				boolean hasLocation = this.mPhoto.getLocation() != null;
				if (hasLocation) {
					this.mLocationSection.setVisibility(View.VISIBLE);
					// Spaces in the location text become commas, so "48.85 2.35" would show as
					// "48.85,2.35".
					String latLong = this.mPhoto.getLocation().toString().replace(' ', ',');
					this.mLocationView.setText(latLong);
					// Without OpenGL ES 2 the map button keeps its layout visibility and gets no
					// click listener.
					boolean canShowMap = this.hasOpenGlEs2();
					if (canShowMap) {
						this.mMapButton.setVisibility(View.VISIBLE);
						this.mMapButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(LocalPhotoInfo.this.getActivity(), LocalMapActivity.class);
								intent.putExtra("localMedia", LocalPhotoInfo.this.mPhoto);
								LocalPhotoInfo.this.startActivity(intent);
							}
						});
					}
				}
			}
			catch (Exception ex) {
	        	// A failure partway through is logged, and the fields after it keep their previous
	        	// contents.
	        	Log.e(this.getClass().getName(), ex.toString());
			}
		}
	}
	
	protected void save() {
		(new SaveTask()).execute();
	}

	
	private class SaveTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Holds a background failure for onPostExecute, which runs on the UI thread.
		 */
		private Exception mException;
		
		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread, so the EditTexts are read here rather than in
			// doInBackground.
			LocalPhotoInfo.this.mProgressBar.setVisibility(View.VISIBLE);
			try {
				// Set values on model
				LocalPhotoInfo.this.mPhoto.setTitle(LocalPhotoInfo.this.mTitleInput.getText().toString());
				LocalPhotoInfo.this.mPhoto.setDescription(LocalPhotoInfo.this.mDescriptionInput.getText().toString());
			}
			catch (Exception ex) {
				Log.e(this.getClass().getName(), ex.toString());
			}
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// Persists mPhoto as changed in onPreExecute.
				LocalPhotoHelper.update(LocalPhotoInfo.this.getActivity(), LocalPhotoInfo.this.mPhoto);
			}
			catch (Exception ex) {
				this.mException = ex;
				Log.e(this.getClass().getName(), ex.toString());
			}
			return null;
		}
		
        @Override
        protected void onPostExecute(Void result) {
        	// If the fragment was detached meanwhile, nothing is shown and no result is set.
        	if (LocalPhotoInfo.this.isAdded()) {
	        	LocalPhotoInfo.this.mProgressBar.setVisibility(View.INVISIBLE);
	            if (this.mException != null) {
	                LocalPhotoInfo.this.showException(this.mException);
	            }
	            else {
	            	// The launching intent is reused as result data so the browser's
	            	// onActivityResult finds the updated photo under LOCAL_PHOTO.
	            	Intent intent = LocalPhotoInfo.this.getActivity().getIntent();
	        		intent.putExtra(LocalPhotoInfo.LOCAL_PHOTO, LocalPhotoInfo.this.mPhoto);
	        		LocalPhotoInfo.this.getActivity().setResult(RESULT_NEEDS_REFRESH, intent);
	        		LocalPhotoInfo.this.getActivity().finish();
	            }
        	}
        }		
	}
	

	/**
	 * Reads a fixed set of EXIF tags from the photo's file and renders each present tag as a
	 * key/value row.
	 */
	private class ExifTask extends AsyncTask<Void, Void, Map<String, String>> {
		@Override
		protected Map<String, String> doInBackground(Void... params) {
			final Map<String,String> exifMap = new ArrayMap<>();
			// TAG_DATETIME appears twice in this list, but since the map is keyed by tag it still
			// yields one row.
			final String[] IMAGE_TAGS = {
				ExifInterface.TAG_ORIENTATION,
		        ExifInterface.TAG_DATETIME,
		        ExifInterface.TAG_MAKE,
		        ExifInterface.TAG_MODEL,
		        ExifInterface.TAG_FLASH,
		        ExifInterface.TAG_GPS_LATITUDE_REF,
		        ExifInterface.TAG_GPS_LATITUDE,
		        ExifInterface.TAG_GPS_LONGITUDE_REF,
		        ExifInterface.TAG_GPS_LONGITUDE,
		        ExifInterface.TAG_DATETIME,
		        ExifInterface.TAG_EXPOSURE_TIME,
		        ExifInterface.TAG_F_NUMBER,
		        ExifInterface.TAG_ISO_SPEED_RATINGS
			};
			try {
				ExifInterface srcExifInterface = new ExifInterface(LocalPhotoInfo.this.mPhoto.getLocalPath());
				for (String tag : IMAGE_TAGS) {
		            String value = srcExifInterface.getAttribute(tag);
		            // Absent tags are skipped, so they get no row.
		            if (value != null) {
		                exifMap.put(tag, value);
		            }				
				}
			}
			catch (IOException ex) {
				// An unreadable file yields an empty or partial map, so fewer rows, or none, are
				// shown.
				ex.printStackTrace();
			}
			
			return exifMap;
		}
		
		@Override
		protected void onPostExecute(Map<String, String> result) {
			if (LocalPhotoInfo.this.isAdded()) {
				// Cleared first so a rerun does not append duplicate rows.
				LocalPhotoInfo.this.mExifContainer.removeAllViews();
				LayoutInflater inflater = LayoutInflater.from(LocalPhotoInfo.this.getActivity());
				// Rows follow the ArrayMap's own key order, not the order of IMAGE_TAGS.
				for (Map.Entry<String, String> item : result.entrySet()) {
					String key = item.getKey();
					String value = item.getValue();
					
					View view = inflater.inflate(R.layout.view_exif_item, LocalPhotoInfo.this.mExifContainer, false);
					
					TextView keyView = (TextView) view.findViewById(R.id.key);
					keyView.setText(key);
					
					TextView valueView = (TextView) view.findViewById(R.id.value);
					valueView.setText(value);
					
					LocalPhotoInfo.this.mExifContainer.addView(view);
				}
			}
		}
	}
}
