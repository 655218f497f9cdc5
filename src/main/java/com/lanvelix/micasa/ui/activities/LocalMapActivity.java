/*
 * Shows local photos as thumbnail markers on a Google map, either the single item passed in the
 * LOCAL_MEDIA extra or a list built by a background task. Each photo with a location becomes a
 * PhotoMarker, and showItems runs only once both the marker list exists and the map has reported
 * itself loaded, with both paths meeting in onStateChange. showItems fits the camera to the
 * markers and starts one MediaLoadTask per marker, which loads a thumbnail, draws a white frame
 * and pointer on it off the main thread and adds the marker on the main thread. The map type comes
 * from settings and can be changed from the options menu, which saves it back.
 */
package com.lanvelix.micasa.ui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.lanvelix.micasa.models.LocalMedia;
import com.lanvelix.micasa.models.Location;
import com.lanvelix.micasa.models.Size;
import com.lanvelix.micasa.tasks.LocalPhotoLoadTask;
import com.lanvelix.micasa.ui.activities.base.AuthenticatedActivity;

import java.util.ArrayList;

public class LocalMapActivity extends AuthenticatedActivity {
    /**
     * Intent extra key for the single LocalMedia to show; without it the activity works in list
     * mode and info-window clicks drill down.
     */
    public static final String LOCAL_MEDIA = "localMedia";

    private GoogleMap mMap;
    private SupportMapFragment mMapFragment;
    /**
     * Set by the map-loaded callback; together with a non-null mMarkerList it gates showItems.
     */
    private boolean mMapReady;
    private TextView mCaption;
    private LocalMedia mMedia;

    // List of photos
    private ArrayList<LocalMedia> mPhotos;

    /**
     * Requested thumbnail edge in pixels; it also sets the border thickness (96 / 20 = 4.8), the
     * pointer triangle size and the camera padding (96 / 2 = 48).
     */
    private int mThumbSize = 96;
    /**
     * Counts finished thumbnail loads in the current showItems pass; progress is hidden once it
     * reaches the marker count.
     */
    private int mPlotCount = 0;

    // Marker data structures
    private ArrayList<PhotoMarker> mMarkerList;

    // Geo-marker drawing tools
    private Paint mBorderPaint;
    private Path mTrianglePath;
    private Paint mTrianglePaint;
    private float mBorderThickness;

    /**
     * Overwritten from settings in readSettings and by the map-type dialog; it reaches the map
     * only in showItems and on a dialog choice.
     */
    private int mMapType = com.google.android.gms.maps.GoogleMap.MAP_TYPE_HYBRID;

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Display fullscreen.
        requestWindowFeature(Window.FEATURE_OPTIONS_PANEL);
        // requestWindowFeature has to run before any content view is set, so the window setup
        // comes ahead of super.onCreate.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        // Configure marker drawing tools.
        initDrawingTools();
    }

    @Override
    protected void readSettings() {
        // Null when the extra is absent, which selects list mode in initLayout and loadItems;
        // initLayout depends on this having run first.
        mMedia = (LocalMedia) getIntent().getSerializableExtra(
                LocalMapActivity.LOCAL_MEDIA);
        mMapType = SettingsManager.getDefaultMapType(LocalMapActivity.this);
    }

    @Override
    protected void initLayout() {
        // Initialize map layout
        setContentView(R.layout.activity_map);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        setTitle(mMedia == null ? "" : mMedia.getTitle());

        mMapFragment = ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map));

        // The map starts with MAP_TYPE_NONE and only gets the chosen type when showItems draws the
        // markers.
        mMap = mMapFragment.getMap();
        mMap.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NONE);
        // Markers wait until the map has loaded because showItems moves the camera to fitted
        // bounds; the callback marks readiness and retries onStateChange in case the markers were
        // ready first.
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                mMapReady = true;
                onStateChange();
            }
        });

        mCaption = (TextView) findViewById(R.id.caption);

        // Info window clicks drill down into the photo when several photos are shown
        if (mMedia == null) {
            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // A marker only gets its id after its thumbnail load finishes, so the lookup
                    // can return null, and that click is ignored.
                    PhotoMarker photoMarker = findPhotoMarker(marker.getId());
                    if (photoMarker != null)
                        drillDown(photoMarker);
                }
            });
        } else {
            // With a single photo the count caption is hidden.
            mCaption.setVisibility(View.GONE);
        }

        loadItems();
    }

    // Initializes the drawing tools used to render map markers.
    private void initDrawingTools() {
        // For a 96-pixel thumb this gives 4.8 pixels, used both as the stroke width and as the
        // height of the pointer strip under the image.
        mBorderThickness = (float) mThumbSize / 20;

        mBorderPaint = new Paint();
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderThickness);

        mTrianglePaint = new Paint();
        mTrianglePaint.setColor(Color.WHITE);
        mTrianglePaint.setStyle(Paint.Style.FILL);
        mTrianglePaint.setStrokeWidth(1);

        mTrianglePath = new Path();
        mTrianglePath.reset();
        // The pointer is a triangle below the image: for 96 its base runs from x 38.4 to 57.6 at y
        // 96 and its tip sits at (48, 100.8), inside the extra rows that addGeoMarkerBorder adds.
        mTrianglePath.moveTo((float) mThumbSize / 2 - mBorderThickness * 2,
                mThumbSize);
        mTrianglePath.lineTo((float) mThumbSize / 2 + mBorderThickness * 2,
                mThumbSize);
        mTrianglePath.lineTo((float) mThumbSize / 2, mThumbSize
                + mBorderThickness);
        mTrianglePath.close();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void loadItems() {
        // Without a single item the markers are built in LoadCacheTask; with one, the list holds
        // just that photo, markers are built at once, and onStateChange shows them if the map has
        // already loaded.
        if (mMedia == null) {
            new LoadCacheTask().execute();
        } else {
            mPhotos = new ArrayList<LocalMedia>();
            mPhotos.add(mMedia);
            initMarkers();
            onStateChange();
        }
    }

    protected void onStateChange() {
        // Called from both the map-loaded callback and the marker-building paths, so whichever
        // finishes second triggers showItems.
        if (mMarkerList != null && mMapReady)
            showItems();
    }

    // Initializes the photo marker data structures.
    private void initMarkers() {
        // Photos without a location are skipped, but the index still advances so mPhotoIndex keeps
        // the position in mPhotos; for example, photos [located, unlocated, located] give markers
        // with indexes 0 and 2. A null mPhotos leaves mMarkerList unchanged.
        if (mPhotos != null) {
            mMarkerList = new ArrayList<LocalMapActivity.PhotoMarker>();
            int photoIndex = 0;
            for (LocalMedia photo : mPhotos) {
                if (photo.getLocation() != null) {
                    PhotoMarker marker = new PhotoMarker(photo, photoIndex);
                    mMarkerList.add(marker);
                }
                photoIndex++;
            }
        }
    }

    // Renders markers on the map.
    protected void showItems() {
        if (mMarkerList != null) {
            // The count is of markers, meaning photos that have a location, not of all photos
            // passed in.
            mCaption.setText(String.format(getString(R.string.label_geo_info_count), mMarkerList.size()));
            // The starting values are inverted extremes so the first marker sets every bound; with
            // one marker the box collapses to a point.
            double minLat = 89.99, maxLat = -89.99, minLng = 179.99, maxLng = -179.99;
            // Clearing first removes markers from an earlier pass, since each pass adds a fresh
            // set.
            mMap.clear();
            mMap.setMapType(mMapType);

            if (mMarkerList.size() > 0) {
                // The counter resets for each pass; the matching showProgress(false) comes from
                // the last MediaLoadTask to finish.
                mPlotCount = 0;
                showProgress(true);

                // Start photo thumb creation.
                ContentResolver cr = getContentResolver();
                for (final PhotoMarker photoMarker : mMarkerList) {
                    final LocalMedia photo = (LocalMedia) photoMarker
                            .getPhoto();
                    LocalMedia.LoadInfo loadInfo = photo.getThumbnailLoadInfo(new Size(mThumbSize, mThumbSize));
                    LatLng latLng = photoMarker.getLatLng();

                    // Find the bounding box coordinates.
                    if (latLng.latitude < minLat)
                        minLat = latLng.latitude;
                    if (latLng.latitude > maxLat)
                        maxLat = latLng.latitude;
                    if (latLng.longitude < minLng)
                        minLng = latLng.longitude;
                    if (latLng.longitude > maxLng)
                        maxLng = latLng.longitude;

                    // Start async loads.
                    new MediaLoadTask(loadInfo, photoMarker).execute(cr);
                }
            }

            // Defines the bounding box to enclose all photo locations.
            try {
                // With no markers the inverted starting values reach the bounds constructor, which
                // rejects a southwest latitude above the northeast one; the exception is logged
                // and the camera stays where it is.
                LatLng ne = new LatLng(minLat, minLng);
                LatLng sw = new LatLng(maxLat, maxLng);
                LatLngBounds bounds = new LatLngBounds(ne, sw);
                // The padding of half a thumbnail, 48 pixels, keeps markers at the edges of the
                // box inside the view.
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                        mThumbSize / 2));
            } catch (Exception ex) {
                Log.e(getClass().getName(), ex.toString());
            }
        }
    }

    // Used by the marker creator, adds a drawn border to the thumb image.
    protected Bitmap addGeoMarkerBorder(Bitmap source) {
        // If drawing fails the untouched source is returned.
        Bitmap result = source;

        // Create a white border and draw it on a new bitmap.
        try {
            Bitmap.Config config = source.getConfig();
            // getConfig can return null for some bitmap formats; ARGB_8888 is used then so the
            // copy can still be drawn on.
            if (config == null)
                config = Bitmap.Config.ARGB_8888;
            // The copy is taller by the rounded thickness (5 pixels for 4.8) to make room for the
            // pointer triangle under the image.
            result = Bitmap.createBitmap(source.getWidth(),
                    source.getHeight() + Math.round(mBorderThickness), config);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(source, 0, 0, null);
            // Each edge line is offset by half the stroke width so the whole stroke falls inside
            // the image, drawn top, right, bottom, then left.
            canvas.drawLine(0, mBorderThickness / 2, source.getWidth(),
                    mBorderThickness / 2, mBorderPaint);
            canvas.drawLine(source.getWidth() - mBorderThickness / 2, 0,
                    source.getWidth() - mBorderThickness / 2,
                    source.getHeight(), mBorderPaint);
            canvas.drawLine(source.getWidth(),
                    source.getHeight() - mBorderThickness / 2, 0,
                    source.getHeight() - mBorderThickness / 2, mBorderPaint);
            canvas.drawLine(mBorderThickness / 2, source.getHeight(),
                    mBorderThickness / 2, 0, mBorderPaint);
            // The triangle is drawn last, partly over the extra rows below the bottom edge.
            canvas.drawPath(mTrianglePath, mTrianglePaint);
        } catch (Exception ex) {
            Log.e(getClass().getName(), ex.toString());
        }

        return result;
    }

    // A clean way of accessing a photo marker from by it's ID.
    protected PhotoMarker findPhotoMarker(String id) {
        PhotoMarker result = null;
        // Linear search; markers whose id is still null never match.
        for (PhotoMarker photoMarker : mMarkerList) {
            if (id.equals(photoMarker.getId())) {
                result = photoMarker;
                break;
            }
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optMenu) {
        // Inflate the menu items for use in the action bar.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_map_opt, optMenu);
        setOptionsMenu(optMenu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Back/up button goes one step back in the navigation stack.
                finish();
                break;

            case R.id.action_map_type:
                promptMapType();
                // falls through: the item is reported as not consumed

            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Hook for subclasses, reached only from info-window clicks in list mode.
     */
    protected void drillDown(PhotoMarker photoMarker) {
        // Do nothing by default.
    }

    // Photo marker data strucure.
    public static class PhotoMarker {
        /**
         * Held as Object; showItems casts it back to LocalMedia.
         */
        private Object mPhoto;
        private int mPhotoIndex;
        private LatLng mLatLng;
        private String mTitle;
        private String mDescription;
        /**
         * Id of the map marker, null until MediaLoadTask has added the marker.
         */
        private String mId;

        /**
         * The photo must have a location, and initMarkers only builds markers for photos where it
         * is non-null.
         */
        public PhotoMarker(LocalMedia photo, int photoIndex) {
            mPhoto = photo;
            mPhotoIndex = photoIndex;
            Location coordinates = photo.getLocation();
            LatLng position = new LatLng(coordinates.getLatitude(),
                    coordinates.getLongitude());
            mLatLng = position;
            mTitle = photo.getTitle();
            mDescription = photo.getDescription();
        }

        public String getId() {
            return mId;
        }

        public void setId(String id) {
            mId = id;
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

    private void promptMapType() {
        final int[] keys = getResources().getIntArray(R.array.MAP_TYPE_VALUES);
        // Scans from the end and lowers selection on each miss, so it ends at the index of the
        // current type; for example, values [1, 2, 3, 4] with type 2 give 1. If the type is not in
        // the array it ends at -1 and no item is checked.
        int selection = keys.length - 1;
        for (int key = keys.length - 1; key >= 0; key--) {
            if (keys[key] == mMapType)
                break;
            else
                selection--;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.action_map_type);
        builder.setSingleChoiceItems(R.array.MAP_TYPE_LABELS, selection,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The chosen label index is used directly as an index into the values
                        // array, so the labels and values arrays must list the types in the same
                        // order.
                        mMapType = keys[which];
                        // The choice is saved as the default and applied to the map at once,
                        // without redrawing the markers.
                        SettingsManager.setDefaultMapType(LocalMapActivity.this, mMapType);
                        mMap.setMapType(mMapType);
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    // The photo marker loader/creator.
    private class MediaLoadTask extends LocalPhotoLoadTask {
        private final PhotoMarker mPhotoPin;

        public MediaLoadTask(LocalMedia.LoadInfo loadInfo, PhotoMarker photoPin) {
            super(loadInfo);
            mPhotoPin = photoPin;
        }

        @Override
        protected Bitmap doInBackground(ContentResolver... cr) {
            // The border is drawn here on the background thread; a null load is passed on
            // unchanged.
            Bitmap result = super.doInBackground(cr);
            if (result != null)
                result = addGeoMarkerBorder(result);
            return result;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread, where map calls belong; a failed marker add is logged but
            // still counts toward finishing.
            try {
                Marker marker = mMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                        .title(mPhotoPin.getTitle())
                        .snippet(mPhotoPin.getDescription())
                        .position(mPhotoPin.getLatLng()));
                // Stores the marker id so info-window clicks can find this PhotoMarker again.
                mPhotoPin.setId(marker.getId());
            } catch (Exception ex) {
                Log.e(getClass().getName(), ex.toString());
            }

            // Progress hides after the last load of the pass, whether or not that load succeeded.
            if ((++mPlotCount) >= mMarkerList.size())
                showProgress(false);
        }
    }

    // This asynchronous task manages the creation of photo markers.
    private class LoadCacheTask extends AsyncTask<Void, Void, Void> {
        /**
         * Captured on the background thread and reported in onPostExecute on the main thread.
         */
        private Exception mException;

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Builds the markers off the main thread; showing them waits for onPostExecute.
                initMarkers();
            } catch (Exception ex) {
                Log.e(getClass().getName(), ex.toString());
                mException = ex;
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void success) {
            showProgress(false);
            if (mException != null) {
                showException(mException);
            } else {
                // onStateChange shows the markers only if the map has also loaded; otherwise the
                // map-loaded callback does it later.
                onStateChange();
            }
        }
    }

}
