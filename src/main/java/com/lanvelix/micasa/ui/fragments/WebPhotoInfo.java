/*
 * Shows an editable detail screen for a web photo passed in the host activity's intent: title,
 * description, taken and published dates, an optional location with a map button, and EXIF tag
 * rows. onCreateView binds the views and the cancel and save buttons, onActivityCreated reads the
 * photo and album extras and fills the views, and the EXIF rows are added 100 ms later. Saving
 * copies the edited text into the photo on the UI thread and sends it in a background task. On
 * success the updated photo goes back to the caller with RESULT_FIRST_USER; cancel finishes with
 * RESULT_CANCELED.
 */
package com.lanvelix.micasa.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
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
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.models.WebPhoto;
import com.lanvelix.micasa.net.PhotoRefreshProxy;
import com.lanvelix.micasa.net.PhotoUpdateProxy;
import com.lanvelix.micasa.net.WebResult;
import com.lanvelix.micasa.ui.activities.WebMapActivity;
import com.lanvelix.micasa.ui.activities.base.AuthenticatedActivity;
import com.lanvelix.micasa.ui.fragments.base.ActionFragment;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

public class WebPhotoInfo extends ActionFragment {
	/**
	 * These two keys are used for the incoming extras, the map intent and the result intent, so
	 * all three must agree.
	 */
	public static final String WEB_PHOTO = "webPhoto";
	public static final String WEB_ALBUM = "webAlbum";

	/**
	 * This formatter is shared and uses the default locale; every use here runs on the main
	 * thread.
	 */
	private static final DateFormat DATE_TIME_FORMAT = DateFormat
			.getDateTimeInstance();

	private WebPhoto mPhoto;
	/**
	 * When the album is absent, the map button is not enabled and save always refreshes the photo
	 * before updating it.
	 */
	@Nullable
	private WebAlbum mAlbum;
	private ProgressBar mProgressBar;
	private EditText mTitleInput;
	private EditText mDescriptionInput;
	private TextView mDateTakenView;
	private TextView mDatePublishedView;

	private View mLocationSection; // expandable section container
	private TextView mLocationView; // location text
	private View mMapButton; // map action

	private LinearLayout mExifContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_webphoto_info,
				container, false);
		view.findViewById(R.id.button_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getActivity().setResult(Activity.RESULT_CANCELED);
						getActivity().finish();
					}
				});
		view.findViewById(R.id.button_save).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						save();
					}
				});

		mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		mTitleInput = (EditText) view.findViewById(R.id.title);
		mDescriptionInput = (EditText) view.findViewById(R.id.description);
		mDateTakenView = (TextView) view.findViewById(R.id.date_taken);
		mDatePublishedView = (TextView) view.findViewById(R.id.date_published);
		mLocationSection = view.findViewById(R.id.location_section);
		mLocationView = (TextView) view.findViewById(R.id.location);
		mMapButton = view.findViewById(R.id.action_map);
		mExifContainer = (LinearLayout) view.findViewById(R.id.exif_container);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The cast fails if the host is not an AuthenticatedActivity; the exception is only logged
		// and population continues.
		try {
			((AuthenticatedActivity) getActivity())
					.authenticateIfExpired(null);
		} catch (Exception e) {
			Log.e(getClass().getName(), e.toString());
		}

		Intent intent = getActivity().getIntent();
		// This photo object is the one save mutates and returns, so edits never touch any other
		// copy.
		mPhoto = (WebPhoto) intent.getSerializableExtra(WEB_PHOTO);
		mAlbum = (WebAlbum) intent.getSerializableExtra(WEB_ALBUM);

		populateUI();
	}

	/**
	 * Read photo and populate UI with values
	 */
	private void populateUI() {
		// A missing photo leaves every field empty; an exception partway through is logged and
		// skips the remaining fields, including the EXIF rows.
		if (mPhoto != null) {
			try {

				mTitleInput.setText(mPhoto.getTitle());
				mDescriptionInput.setText(mPhoto.getDescription());

				Calendar calendar = new GregorianCalendar();
				TimeZone timeZone = calendar.getTimeZone();
				// getRawOffset excludes daylight saving, so summer time is added by hand below.
				int offset = timeZone.getRawOffset();

				// The taken date is formatted without any offset adjustment, unlike the published
				// date.
				Date dateTaken = new Date(mPhoto.getDateTaken());
				mDateTakenView.setText(DATE_TIME_FORMAT.format(dateTaken));

				// For example, with a raw offset of 3,600,000 ms on a summer date, the published
				// time moves forward by two hours in total.
				Date datePublished = new Date(mPhoto.getDatePublished()
						+ offset);
				if (timeZone.inDaylightTime(datePublished)) {
					datePublished = new Date(datePublished.getTime()
							+ 60 * 60 * 1000);
				}
				mDatePublishedView.setText(DATE_TIME_FORMAT
						.format(datePublished));
				if (mPhoto.getLocation() != null) {
					mLocationSection.setVisibility(View.VISIBLE);
					// A space-separated pair such as "48.85 2.35" is shown as "48.85,2.35".
					mLocationView.setText(mPhoto.getLocation().replace(' ', ','));
					// When either condition fails, the map button keeps the visibility set in the
					// layout and gets no click listener.
					boolean canShowMap = mAlbum != null &&
							hasOpenGlEs2();

					if (canShowMap) {
						mMapButton.setVisibility(View.VISIBLE);
						mMapButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(getActivity(),
										WebMapActivity.class);
								intent.putExtra(WebPhotoInfo.WEB_ALBUM, mAlbum);
								intent.putExtra(WebPhotoInfo.WEB_PHOTO, mPhoto);
								startActivity(intent);
							}
						});
					}
				}

				populateExif(timeZone, offset);

			} catch (Exception e) {
				Log.e(getClass().getName(), e.toString());
			}
		}
	}

	private void populateExif(final TimeZone timeZone, final int offset) {
		Handler handler = new Handler();
		// The Handler is created on the calling main thread, so the Runnable also runs there;
		// isAdded guards against the fragment being detached during the delay.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					if (isAdded()) {
						// Clearing first keeps repeated runs from duplicating rows.
						mExifContainer.removeAllViews();
						if (mPhoto.exifTags != null) {
							LayoutInflater inflater = LayoutInflater
									.from(getActivity());
							for (Map.Entry<String, String> item : mPhoto.exifTags
									.entrySet()) {
								String key = item.getKey();
								String value;
								// The "time" value is parsed as milliseconds and shifted opposite
								// to the published date. For example, 1,000,000,000 with an offset
								// of 3,600,000 becomes 996,400,000, then one more hour is
								// subtracted if that falls in daylight time. A non-numeric value
								// is shown unchanged.
								if ("time".equals(key)) {
									try {
										Date date = new Date(Long
												.parseLong(item.getValue())
												- offset);
										if (timeZone.inDaylightTime(date)) {
											date = new Date(date.getTime()
													- 60 * 60 * 1000);
										}
										value = DATE_TIME_FORMAT.format(date);
									} catch (Exception e) {
										Log.w(getClass().getName(),
												"Can't parse time", e);
										value = item.getValue();
									}
								} else {
									value = item.getValue();
								}
								// The row is inflated without attaching, so the container's layout
								// params apply and addView attaches it once.
								View view = inflater.inflate(
										R.layout.view_exif_item,
										mExifContainer, false);
								((TextView) view.findViewById(R.id.key))
										.setText(key);
								((TextView) view.findViewById(R.id.value))
										.setText(value);
								mExifContainer.addView(view);
							}
						}
					}
				} catch (Exception e) {
					Log.e(getClass().getName(), e.toString());
				}
			}
		}, 100);
	}

	protected void save() {
		new SaveTask().execute();
	}

	/**
	 * Task saving the edited title and description of the photo
	 */
	private class SaveTask extends AsyncTask<Void, Void, Void> {
		private Exception mException;

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread, so the EditTexts are read here before any
			// background work.
			mProgressBar.setVisibility(View.VISIBLE);
			try {

				mPhoto.setTitle(mTitleInput.getText().toString());
				mPhoto.setDescription(mDescriptionInput.getText().toString());

			} catch (Exception e) {
				Log.e(getClass().getName(), e.toString());
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The refresh uses SettingsManager's current account, while the update uses
				// getAccount().
				if (mAlbum == null || mAlbum.isInstantUpload()) {
					PhotoRefreshProxy.refresh(
							SettingsManager.getCurrentAccount(getActivity()), mPhoto);
				}
				WebResult result = PhotoUpdateProxy.update(getAccount(), mPhoto);
				Log.d(getClass().getName(), result.responsePhrase);
			} catch (Exception e) {
				// The failure is stored so onPostExecute, on the UI thread, can show it instead of
				// finishing.
				mException = e;
				Log.e(getClass().getName(), e.toString());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// If the fragment is no longer added, no result is set and the activity stays open.
			if (isAdded()) {
				mProgressBar.setVisibility(View.INVISIBLE);
				if (mException != null) {
					showException(mException);
				} else {
					// The activity's own incoming intent is reused as the result data, with its
					// photo extra replaced by the edited photo.
					Intent intent = getActivity().getIntent();
					intent.putExtra(WEB_PHOTO, mPhoto);
					getActivity().setResult(Activity.RESULT_FIRST_USER, intent);
					getActivity().finish();
				}
			}
		}
	}
}
