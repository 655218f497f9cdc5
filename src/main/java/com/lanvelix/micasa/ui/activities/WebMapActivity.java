/*
 * Shows a web album's geotagged photos, or one passed-in web photo, as thumbnail pins on a Google
 * map, and opens the photo browser when a pin's info window is tapped. readSettings takes the
 * album or photo from the intent and builds the photo-list proxy. loadItems either wraps the
 * single photo or reads the album from cache, and falls back to a live load when the cache returns
 * null. initMarkers keeps only photos with a location. onStateChange runs showItems only once
 * markers exist and the map has loaded. showItems fits the camera and starts one MediaLoadTask per
 * pin, which draws a bordered thumbnail with a pointer and adds the map marker.
 */
package com.lanvelix.micasa.ui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.compat.AsyncTask;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.Location;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.Size;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.models.WebPhoto;
import com.lanvelix.micasa.models.WebPhotoList;
import com.lanvelix.micasa.net.AlbumPhotoListProxy;
import com.lanvelix.micasa.net.PhotoListProxy;
import com.lanvelix.micasa.tasks.WebImageLoadTask;
import com.lanvelix.micasa.ui.activities.base.AuthenticatedActivity;
import com.lanvelix.micasa.ui.interfaces.AuthenticationCompleteListener;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class WebMapActivity extends AuthenticatedActivity {
	/**
	 * Intent extra key for the album to map; it is read as a Serializable and may be absent,
	 * leaving mAlbum null.
	 */
	public static final String WEB_ALBUM = "webAlbum";
	/**
	 * Intent extra key for a single photo; when it is set, only that photo is plotted, info-window
	 * clicks are not wired and the caption is hidden.
	 */
	public static final String WEB_PHOTO = "webPhoto";
	@Nullable
	private WebAlbum mAlbum;
	private WebPhoto mWebPhoto;
	private File mMediaCachePath;
	private AlbumPhotoListProxy mProxy;
	private GoogleMap mMap;
	/**
	 * Set only by the map-loaded callback; together with a non-null mMarkerList it gates
	 * showItems.
	 */
	private boolean mMapReady;
	private TextView mCaption;
	/**
	 * Null until initMarkers runs; holds only photos that have a location, in the sorted order of
	 * mPhotos.
	 */
	private ArrayList<PhotoMarker> mMarkerList;
	WebPhotoList mPhotos;
	private Size mThumbnailSize;
	private Paint mBorderPaint;
	private Paint mTrianglePaint;
	private float mBorderThickness;
	private Path mTrianglePath;
	/**
	 * Counts MediaLoadTasks that have finished, whether or not they succeeded; progress is hidden
	 * once it reaches the marker count.
	 */
	private int mPlotCount = 0;
	/**
	 * Replaced in readSettings by the saved default and in promptMapType by the user's choice.
	 */
	private int mMapType = GoogleMap.MAP_TYPE_HYBRID;

	@Override
	@SuppressLint("InlinedApi")
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is set, so this comes before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_OPTIONS_PANEL);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		// Sizes are taken from mThumbnailSize, so readSettings must already have set it.
		initDrawingTools();
	}

	@Override
	protected void readSettings() {
		mAlbum = (WebAlbum) getIntent().getSerializableExtra(WEB_ALBUM);
		mWebPhoto = (WebPhoto) getIntent().getSerializableExtra(WEB_PHOTO);

		mMapType = SettingsManager.getDefaultMapType(this);
		mThumbnailSize = SettingsManager.getThumbnailSize(this);
		Size photoSize = SettingsManager.getPhotoSize(this);
		// With no album there is no album cache file, and the proxy gets a null cache path.
		File cacheFile = mAlbum == null ? null : SettingsManager.getAlbumCacheFile(this, getAccount(),
				mAlbum, true);
		// Thumbnails are cached per account and per thumbnail size, so changing the size uses a
		// different folder.
		mMediaCachePath = ensurePathExists(SettingsManager.getMediaCachePath(
				this, getAccount(), true, mThumbnailSize));
		PhotoListProxy.LoadInfo info = new PhotoListProxy.LoadInfo(photoSize,
				mThumbnailSize);
		mProxy = new AlbumPhotoListProxy(info, mAlbum);
		mProxy.getLoadInfo().setCachePath(cacheFile);
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_map);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		if (mAlbum != null)
			setTitle(mAlbum.getTitle());
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		mMap = mapFragment.getMap();
		// No tiles are drawn until showItems switches to mMapType, so the map stays blank until
		// markers are ready.
		mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
		// Markers may already be built when the map finishes loading, so this retries
		// onStateChange.
		mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				mMapReady = true;
				onStateChange();
			}
		});
		mCaption = (TextView) findViewById(R.id.caption);
		if (mWebPhoto == null)
			mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					PhotoMarker photoMarker = findPhotoMarker(marker.getId());
					if (photoMarker != null)
						drillDown(photoMarker);
				}
			});
		else
			mCaption.setVisibility(View.GONE);
		loadItems();
	}

	private void initDrawingTools() {
		// Example: a 160x160 thumbnail gives (160+160)/40 = 8 px.
		mBorderThickness = (mThumbnailSize.getWidth() + mThumbnailSize
				.getHeight()) / 40f;
		mBorderPaint = new Paint();
		mBorderPaint.setColor(Color.WHITE);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(mBorderThickness);
		mTrianglePaint = new Paint();
		mTrianglePaint.setColor(Color.WHITE);
		mTrianglePaint.setStyle(Paint.Style.FILL);
		mTrianglePaint.setStrokeWidth(1);
		// Pointer triangle below the thumbnail, pointing at the location
		mTrianglePath = new Path();
		mTrianglePath.reset();
		// With 160x160 and 8 px, the base runs from x=64 to x=96 at y=160 and the tip sits at
		// (80,168), in the strip that addGeoMarkerBorder adds below the image.
		mTrianglePath.moveTo(mThumbnailSize.getWidth() / 2f - 2
				* mBorderThickness, mThumbnailSize.getHeight());
		mTrianglePath.lineTo(mThumbnailSize.getWidth() / 2f + 2
				* mBorderThickness, mThumbnailSize.getHeight());
		mTrianglePath.lineTo(mThumbnailSize.getWidth() / 2f, mThumbnailSize
				.getHeight() + mBorderThickness);
		mTrianglePath.close();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * A single photo skips both cache and network, because it is already in memory.
	 */
	public void loadItems() {
		if (mWebPhoto == null)
			new LoadCacheTask().execute();
		else {
			mPhotos = new WebPhotoList();
			mPhotos.add(mWebPhoto);
			initMarkers();
			onStateChange();
		}
	}

	protected void loadLiveItems() {
		if (checkNetwork()) {
			authenticateIfExpired(new AuthenticationCompleteListener() {
				@Override
				public void onAuthenticationComplete() {
					// Mode 2 is not 1, so LoadLiveTask builds markers whenever no exception
					// occurs.
					new LoadLiveTask(2)
							.execute();
				}
			});
		}
	}

	/**
	 * Called both after the data loads and after the map loads; whichever of the two finishes
	 * second triggers the drawing.
	 */
	protected void onStateChange() {
		if ((mMarkerList != null) && mMapReady) {
			showItems();
		}
	}

	/**
	 * photoIndex counts every photo, including those without a location, so it matches the photo's
	 * position in the sorted list. Example: [A (no location), B] gives B the index 1, which
	 * drillDown passes on. With null mPhotos the list is left as it was.
	 */
	private void initMarkers() {
		if (mPhotos != null) {
			mMarkerList = new ArrayList<PhotoMarker>();
			int albumSort = SettingsManager.getWebPhotoSort(this);
			mPhotos.sort(albumSort);
			int photoIndex = 0;
			for (WebPhoto photo : mPhotos) {
				if (photo.getLocation() != null) {
					PhotoMarker marker = new PhotoMarker(photo, photoIndex);
					mMarkerList.add(marker);
				}
				photoIndex++;
			}
		}
	}

	protected void showItems() {
		if (mMarkerList != null) {
			mCaption.setText(String.format(getString(R.string.label_geo_info_count),
					mMarkerList.size()));
			// The starting values are replaced by the first pin. After the loop, north holds the
			// smallest latitude, south the largest, east the smallest longitude and west the
			// largest.
			double north = 89.99, south = -89.99;
			double east = 179.99, west = -179.99;
			// Clearing first avoids duplicate pins when showItems runs again.
			mMap.clear();
			mMap.setMapType(mMapType);
			if (mMarkerList.size() > 0) {
				// Reset before the tasks start, because each finishing task increments it.
				mPlotCount = 0;
				showProgress(true);
				for (PhotoMarker marker : mMarkerList) {
					WebPhoto photo = (WebPhoto) marker.getPhoto();
					File thumbFile = new File(mMediaCachePath,
							photo.getPicasaId());
					WebPhoto.LoadInfo info = photo.getThumbnailLoadInfo(
							mThumbnailSize, thumbFile);
					LatLng latLng = marker.getLatLng();
					if (latLng.latitude < north)
						north = latLng.latitude;
					if (latLng.latitude > south)
						south = latLng.latitude;
					if (latLng.longitude < east)
						east = latLng.longitude;
					if (latLng.longitude > west)
						west = latLng.longitude;
					// Each thumbnail loads asynchronously, so pins appear in whatever order their
					// tasks finish.
					new MediaLoadTask(marker).execute(info);
				}
			}
			// With no pins the starting values are kept, and any exception from building the
			// bounds or moving the camera is only logged. The padding is half the larger thumbnail
			// side.
			try {
				LatLng northEast = new LatLng(north, east);
				LatLng southWest = new LatLng(south, west);
				LatLngBounds bounds = new LatLngBounds(northEast, southWest);
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
						mThumbnailSize.getMaxSize() / 2));
			} catch (Exception e) {
				Log.e(getClass().getName(), e.toString());
			}

		}
	}

	/**
	 * Returns a copy that is taller by the rounded thickness. The four border lines are drawn half
	 * a thickness inside each edge, and the pointer is drawn into the extra strip. Example:
	 * 160x160 with 8 px becomes 160x168. On any exception the original bitmap is returned.
	 */
	protected Bitmap addGeoMarkerBorder(Bitmap bitmap) {
		Bitmap border = bitmap;
		try {
			Bitmap.Config config = bitmap.getConfig();
			// A bitmap can report a null config, so ARGB_8888 is used instead.
			if (config == null)
				config = Bitmap.Config.ARGB_8888;
			border = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight() + Math.round(mBorderThickness), config);

			Canvas canvas = new Canvas(border);
			canvas.drawBitmap(bitmap, 0, 0, null);
			canvas.drawLine(0, mBorderThickness / 2, bitmap.getWidth(),
					mBorderThickness / 2, mBorderPaint);
			canvas.drawLine(bitmap.getWidth() - mBorderThickness / 2, 0,
					bitmap.getWidth() - mBorderThickness / 2,
					bitmap.getHeight(), mBorderPaint);
			canvas.drawLine(bitmap.getWidth(), bitmap.getHeight()
					- mBorderThickness / 2, 0, bitmap.getHeight()
					- mBorderThickness / 2, mBorderPaint);
			canvas.drawLine(mBorderThickness / 2, bitmap.getHeight(),
					mBorderThickness / 2, 0, mBorderPaint);
			canvas.drawPath(mTrianglePath, mTrianglePaint);
		} catch (Exception e) {
			Log.e(getClass().getName(), e.toString());
		}
		return border;
	}

	/**
	 * A pin's id is set only after its map marker has been added, so pins still loading never
	 * match. Returns null when nothing matches.
	 */
	protected PhotoMarker findPhotoMarker(String id) {
		for (PhotoMarker marker : mMarkerList) {
			if (id.equals(marker.getId()))
				return marker;
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_map_opt, menu);
		setOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_map_type:
			promptMapType();
		}
		return false;
	}

	/**
	 * itemIndex is the photo's position in the sorted list, which the browser uses to open that
	 * photo within the same album.
	 */
	protected void drillDown(PhotoMarker photoMarker) {
		Intent intent = new Intent(this, BrowserContainer.class);
		intent.putExtra("actionId", ACTION_WEBPHOTO_BROWSER);
		intent.putExtra("webAlbum", mAlbum);
		intent.putExtra("userName", getAccount().getUserName());
		intent.putExtra("itemIndex",
				photoMarker.getPhotoIndex());
		startActivityForResult(intent, 1);
	}

	private void promptMapType() {

		// The values array must line up index-for-index with MAP_TYPE_LABELS. The loop scans from
		// the end, and selection ends at the matching index or at -1 if the current type is
		// absent, which leaves no item checked. Example: [1,2,3,4] with type 3 gives 2.
		final int keys[] = getResources().getIntArray(R.array.MAP_TYPE_VALUES);
		int selection = keys.length - 1;
		for (int i = keys.length - 1; i >= 0; --i) {
			if (keys[i] == mMapType)
				break;
			--selection;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.action_map_type);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The choice is saved as the default and applied at once, without redrawing the
				// pins.
				mMapType = keys[which];
				SettingsManager.setDefaultMapType(WebMapActivity.this, mMapType);
				mMap.setMapType(mMapType);
			}
		};
		builder.setSingleChoiceItems(R.array.MAP_TYPE_LABELS, selection,
				listener);
		builder.setNegativeButton(android.R.string.cancel, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Links one located photo to its map pin, holding its list index, position and info-window
	 * text. The id stays null until MediaLoadTask adds the marker.
	 */
	public static class PhotoMarker {
		private String mId;
		private Object mPhoto;
		private int mPhotoIndex;
		private LatLng mLatLng;
		private String mTitle;
		private String mDescription;

		/**
		 * The caller must pass a photo with a non-null location; initMarkers checks this.
		 */
		public PhotoMarker(WebPhoto photo, int photoIndex) {
			mPhoto = photo;
			mPhotoIndex = photoIndex;
			Location location = new Location(photo.getLocation());
			mLatLng = new LatLng(location.getLatitude(), location
					.getLongitude());
			mTitle = photo.getTitle();
			mDescription = photo.getDescription();
		}

		public String getId() {
			return mId;
		}

		public void setId(String id) {
			this.mId = id;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getDescription() {
			return mDescription;
		}

		public LatLng getLatLng() {
			return mLatLng;
		}

		public Object getPhoto() {
			return mPhoto;
		}

		public int getPhotoIndex() {
			return mPhotoIndex;
		}
	}

	/**
	 * Loads one pin's thumbnail and adds its border in the background, then adds the marker on the
	 * UI thread.
	 */
	private class MediaLoadTask extends WebImageLoadTask {
		private final PhotoMarker mPhotoPin;

		public MediaLoadTask(PhotoMarker photoPin) {
			mPhotoPin = photoPin;
		}

		@Override
		protected Bitmap doInBackground(WebPhoto.LoadInfo... params) {
			Bitmap output = null;
			try {
				output = super.doInBackground(params);
				// If the base load returns null, the border step is skipped and null is passed on.
				if (output != null)
					output = addGeoMarkerBorder(output);
			} catch (Exception e) {
				Log.e(this.getClass().getName(), e.toString());
			}
			return output;
		}

		@Override
		public void onPostExecute(Bitmap output) {
			try {
				// Any failure here is logged, and the pin then has no id, so its info window can
				// never be found by findPhotoMarker.
				Marker marker = mMap.addMarker(new MarkerOptions().icon(
						BitmapDescriptorFactory.fromBitmap(output)).title(
						mPhotoPin.getTitle()).snippet(
						mPhotoPin.getDescription()).position(
						mPhotoPin.getLatLng()));
				mPhotoPin.setId(marker.getId());
			} catch (Exception e) {
				Log.e(this.getClass().getName(), e.toString());
			}
			// Counted even after a failure, so the progress indicator still goes away when the
			// last task ends.
			mPlotCount++;
			if (mPlotCount >= mMarkerList.size()) {
				showProgress(false);
			}
		}

	}

	/**
	 * Loads the photo list from the network through the proxy in the given mode. Errors are kept
	 * and shown on the UI thread.
	 */
	private class LoadLiveTask extends AsyncTask<Void, Void, Void> {
		private Exception mException;
		private int mLoadMode;
		public LoadLiveTask(int loadMode){
			mLoadMode=loadMode;
		}
		@Override
		protected void onPreExecute() {
			// Progress is shown only when there are no pins yet.
			if (mMarkerList == null)
				showProgress(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				PicasaAccount account = getAccount();
				mPhotos = mProxy.load(account, mLoadMode, null);
			} catch (Exception e) {
				Log.e(this.getClass().getName(), e.toString());
				mException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void output) {
			showProgress(false);
			if (mException != null) {
				showException(mException);
			} else if ((mLoadMode!=1) || (mPhotos != null)) {
				initMarkers();
				onStateChange();
			}
		}
	}

	/**
	 * Reads the album's photo list from the local cache.
	 */
	private class LoadCacheTask extends AsyncTask<Void, Void, Void> {
		private Exception mException;

		@Override
		protected void onPreExecute() {
			showProgress(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				mPhotos = mProxy.loadFromCache();
			} catch (Exception e) {
				Log.e(this.getClass().getName(), e.toString());
				mException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void output) {
			showProgress(false);
			if (mException != null) {
				showException(mException);
			} else if (mPhotos == null) {
				loadLiveItems();
			} else {
				initMarkers();
				onStateChange();
			}
		}
	}
}
