/*
 * Full-screen photo browser base built on a zoomable pager with an optional automatic slideshow.
 * Subclasses provide the adapter through setAdapter and loadItems and then call showItems. The
 * current index comes from saved state or the launching intent and is tracked through
 * onPageSelected. SlideshowManager calls onSlideshowTick, which moves to the queued position and
 * queues the next one. Pausing or saving state records a running slideshow so onResume can restart
 * it. While it runs, the window is kept awake for at most SLIDE_SHOW_SLEEP_TIME, and the action
 * bar, caption and system UI are hidden or restored together.
 */
package com.lanvelix.micasa.ui.fragments.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.SlideshowManager;
import com.lanvelix.micasa.ui.activities.base.ActionBarActivity;
import com.lanvelix.micasa.ui.components.SingleTapListener;
import com.lanvelix.micasa.ui.components.ZoomableImageAdapter;
import com.lanvelix.micasa.ui.components.ZoomableViewPager;
import com.lanvelix.micasa.ui.interfaces.Resetable;

public abstract class BrowserFragment extends ActionFragment implements Resetable, ViewPager.OnPageChangeListener,
        SlideshowManager.SlideshowClient {

    public static final String ITEM_INDEX = "itemIndex";

    /**
     * 15 * 60 * 1000 = 900000 ms, or 15 minutes of slideshow before the screen is allowed to sleep
     * again.
     */
    private static final int SLIDE_SHOW_SLEEP_TIME = 15 * 60 * 1000;
    /**
     * Bundle key recording whether a slideshow must be resumed after recreation.
     */
    private static final String SLIDE_SHOW_IN_PROGRESS = "slideShowInProgress";

    private int mItemIndex = 0;
    /**
     * These defaults apply until startSlideShow reads the stored settings; before that, captions
     * are hidden along with the action bar.
     */
    private boolean mStickyCaptions = false;
    private boolean mSlideShowRandom = false;
    private long mSlideShowInterval = 3000;

    private ZoomableViewPager mPager;
    private TextView mCaption;
    private ZoomableImageAdapter mAdapter;

    /**
     * Set when a running slideshow is interrupted by onPause or restored from saved state, and
     * read by onResume to restart it. Cleared only by the back button.
     */
    private boolean mSlideShowInProgress = false;
    /**
     * Sum of tick intervals since the last start, compared against SLIDE_SHOW_SLEEP_TIME.
     */
    private int mSlideShowElapsedTime;

    /**
     * Captured once the view exists, so that showActionBar can undo low-profile mode.
     */
    private int mDefaultSystemUiVisibility;

    protected ZoomableViewPager getPager() {
        return mPager;
    }
    
    protected void setCaption(String caption) {
        mCaption.setText(caption);
    }
    
    protected String getCaption() {
        return mCaption.getText().toString();
    }

    protected ZoomableImageAdapter getAdapter() {
        return mAdapter;
    }

    protected void setAdapter(ZoomableImageAdapter adapter) {
        mAdapter = adapter;
    }

    protected int getItemIndex() {
        return mItemIndex;
    }

    /**
     * Jumps without animation. Before the view exists, only the index is stored, and showItems
     * applies it later.
     */
    protected void setItemIndex(int value) {
        mItemIndex = value;
        if (mPager != null) {
            mPager.setCurrentItem(mItemIndex, false);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_browser, container, false);

        // Both views must be set before onActivityCreated, which reads the pager's system UI
        // visibility.
        mPager = (ZoomableViewPager) view.findViewById(R.id.pager);
        mCaption = (TextView) view.findViewById(R.id.caption);

        mPager.setOnPageChangeListener(this);
        mPager.setSingleTapListener(new SingleTapListener() {

            @Override
            public void onSingleTap() {
                toggleActionBar();
            }
        });


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Intent intent = getActivity().getIntent();

        if (intent != null) {
            mItemIndex = intent.getIntExtra(ITEM_INDEX, mItemIndex);
        }

        // A saved index takes precedence over the intent extra, so rotation keeps the photo the
        // user moved to rather than the one first launched.
        if (savedInstanceState != null && savedInstanceState.containsKey(ITEM_INDEX)) {
            mItemIndex = savedInstanceState.getInt(ITEM_INDEX, mItemIndex);
        } else if (intent.hasExtra(ITEM_INDEX)) {
            mItemIndex = intent.getIntExtra(ITEM_INDEX, mItemIndex);
        }
        
        if (savedInstanceState != null && savedInstanceState.containsKey(SLIDE_SHOW_IN_PROGRESS)) {
            mSlideShowInProgress = savedInstanceState.getBoolean(SLIDE_SHOW_IN_PROGRESS, false);
        }

        // Relies on onCreateView having already set mPager.
        mDefaultSystemUiVisibility = getSystemUiVisibility();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mPager != null) {
            outState.putInt(ITEM_INDEX, mPager.getCurrentItem());
        }

        // The OR covers both call orders: state may be saved while the manager still runs, or
        // after onPause has stopped it and set the flag.
        outState.putBoolean(SLIDE_SHOW_IN_PROGRESS, mSlideShowInProgress || SlideshowManager.getInstance().isRunning());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts with isResume true, so the next position already queued in SlideshowManager is
        // kept rather than recomputed.
        if (mSlideShowInProgress) {
            startSlideShow(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The flag is set even when a subclass keeps the slideshow running, so a later resume will
        // still start it again.
        if (SlideshowManager.getInstance().isRunning()) {
            mSlideShowInProgress = true;

            if (this.allowPauseSlidehow()) {
                endSlideShow(false);
            }
        }

    }

    @Override
    public void onDestroyView() {
        // Stops a running slideshow without a toast before the fragment's views are torn down.
        if (SlideshowManager.getInstance().isRunning()) {
            try {
                endSlideShow(false);
            } catch (Exception e) {
                Log.e(getClass().getName(), e.toString());
            }
        }

        super.onDestroyView();
    }

    /**
     * Subclasses fetch their items here; the int is passed through unchanged as a page token.
     */
    protected abstract void loadItems(int nextPageToken);

    /**
     * False when detached, when no network is active, or when the active network is not connected.
     */
    protected boolean isNetworkAvailable() {
        boolean isAvailable = false;

        if (getActivity() != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // True only when an active network is connected. False when detached.
            if (networkInfo != null && networkInfo.isConnected()) {
                isAvailable = true;
            }
        }

        return isAvailable;
    }

    /**
     * Shows a long toast when offline. An exception is logged and reported as no network.
     */
    protected boolean checkNetwork() {
        boolean result = false;
        try {
            result = isNetworkAvailable();

            if (!result) {
                Toast.makeText(getActivity(), getText(R.string.toast_no_network), Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        }

        return result;
    }

    /**
     * Does nothing until onCreateView has created the pager. onPageSelected is called directly so
     * the selected item is handled even when setCurrentItem reports no change.
     */
    protected void showItems() {
        if (mPager != null) {
            mPager.setAdapter(mAdapter);
            mPager.setCurrentItem(mItemIndex);
            try {
                onPageSelected(mPager.getCurrentItem());
            } catch (Exception e) {
                Log.e(getClass().getName(), e.toString());
            }
        }
    }

    @Override
    public void onBackPressed() {
        boolean isHandled = false;

        // A single press can both reset the zoom and stop the slideshow; the activity finishes
        // only when neither applied.
        if (mPager != null && mPager.isZoomed()) {
            mPager.reset();
            isHandled = true;
        }

        if (SlideshowManager.getInstance().isRunning()) {
            endSlideShow(true);

            mSlideShowInProgress = false;

            isHandled = true;
        }

        if (!isHandled) {
            getActivity().finish();
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float percentOffset, int offset) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps mItemIndex in step with swipes, so the sequential next slide follows the photo the
        // user moved to.
        mItemIndex = position;
    }

    /**
     * The cast assumes the host is an ActionBarActivity; the isAdded check keeps taps on a
     * detached fragment from reaching getActivity.
     */
    private void toggleActionBar() {
        if (isAdded()) {
            ActionBarActivity activity = (ActionBarActivity) getActivity();
            if (activity.isActionBarVisible()) {
                hideActionBar();
            } else {
                showActionBar();
            }
        }
    }

    protected void hideActionBar() {
        try {
            ActionBarActivity activity = (ActionBarActivity) getActivity();
            activity.hideActionBar();

            // Sticky captions stay visible while the bar is hidden.
            mCaption.setVisibility(mStickyCaptions ? View.VISIBLE : View.INVISIBLE);

            // Low-profile mode is only entered during a slideshow, so a plain tap hides just the
            // bar and caption.
            if (isSlideShowInProgress()) {
                enterLowProfile();
            }

        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        }
    }

    protected void showActionBar() {
        try {
            ActionBarActivity activity = (ActionBarActivity) getActivity();
            activity.showActionBar();

            mCaption.setVisibility(View.VISIBLE);

            restoreSystemUiVisibility();

        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        }
    }

    /**
     * Returns 0 before API 14, where the pager has no system UI visibility to read.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected int getSystemUiVisibility() {
        int result = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            result = mPager.getSystemUiVisibility();
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void enterLowProfile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

            } catch (Exception nsme) {
                Log.w(getClass().getName(), "Cannot enter low profile", nsme);
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void restoreSystemUiVisibility() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                mPager.setSystemUiVisibility(mDefaultSystemUiVisibility);

            } catch (Exception nsme) {
                Log.e(getClass().getName(), "Cannot restore system UI visibility", nsme);
            }
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        this.setOptionsMenu(menu);
    }

    protected void startSlideShow() {
        this.startSlideShow(false);
    }

    /**
     * Settings are reread on every start, including resumes, so changes made while paused take
     * effect.
     */
    private void startSlideShow(boolean isResume) {
        mSlideShowInterval = SettingsManager.getSlideShowInterval(this.getContext());
        mSlideShowRandom = SettingsManager.getSlideshowRandom(this.getContext());
        mStickyCaptions = SettingsManager.getStickyCaptions(this.getContext());

        // On a fresh start the first slide is queued from the current index. On a resume, the
        // position that was already queued is used.
        if (!isResume) {
            SlideshowManager.getInstance().setNextPosition(getNextSlidePosition());
            if (mSlideShowRandom) {
                this.prepareNextPosition();
            }
        }

        SlideshowManager.getInstance().start(this, mSlideShowInterval);

        Toast.makeText(getActivity(), R.string.toast_slideshow_started, Toast.LENGTH_SHORT).show();

        // Restarting resets the sleep countdown, so each start or resume keeps the screen on for
        // another full period.
        mSlideShowElapsedTime = 0;


        this.hideActionBar();
        this.aquireWakeLock();
    }

    /**
     * Order matters: the pager first moves to the queued position, and the next one is then
     * computed from that new index.
     */
    @Override
    public void onSlideshowTick() {
        this.hideActionBar();

        this.setItemIndex(SlideshowManager.getInstance().getNextPosition());

        Log.v(getClass().getName(), "onSlideshowTick: index=" + mItemIndex);

        SlideshowManager.getInstance().setNextPosition(getNextSlidePosition());
        if (mSlideShowRandom) {
            this.prepareNextPosition();
        }

        // With the default 3000 ms interval, 300 ticks add up to 900000 ms, and from that tick on
        // the keep-screen-on flag is cleared while slides continue.
        mSlideShowElapsedTime += mSlideShowInterval;

        if (mSlideShowElapsedTime >= SLIDE_SHOW_SLEEP_TIME) {
            this.releaseWakeLock();
        }
    }

    /**
     * The stopped toast appears only if the manager was still running and showToast is true. The
     * action bar is shown again in every case.
     */
    protected void endSlideShow(boolean showToast) {
        this.releaseWakeLock();

        if (SlideshowManager.getInstance().isRunning() && showToast) {
            Toast.makeText(getActivity(), R.string.toast_slideshow_stopped, Toast.LENGTH_SHORT).show();
        }

        SlideshowManager.getInstance().stop();

        this.showActionBar();
    }

    /**
     * Subclasses return false to keep the slideshow running through onPause.
     */
    protected boolean allowPauseSlidehow() {
        return true;
    }

    /**
     * In random mode with 10 items, the result is floor(10 * r) for r in [0, 1), giving 0 to 9. In
     * sequential mode, index 9 of 10 fails the bound check and wraps to 0.
     */
    private int getNextSlidePosition() {
        int result = 0;

        if (mSlideShowRandom) {
            result = (int) Math.floor(getAdapter().getCount() * Math.random());
        } else if (mItemIndex + 1 < getAdapter().getCount()) {
            result = mItemIndex + 1;
        }

        return result;
    }

    /**
     * Hook run after each random next position is queued; empty by default.
     */
    protected void prepareNextPosition() {
    }

    /**
     * Uses the window's keep-screen-on flag, which needs an attached activity.
     */
    private void aquireWakeLock() {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void releaseWakeLock() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Reports only the manager's state, not mSlideShowInProgress, so it is false while a paused
     * slideshow waits for resume.
     */
    protected boolean isSlideShowInProgress() {
        return SlideshowManager.getInstance().isRunning();
    }
}
