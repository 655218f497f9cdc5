package com.lanvelix.micasa.ui.activities.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.Toast;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.ui.fragments.AccountSelector;
import com.lanvelix.micasa.ui.fragments.ContactSelector;
import com.lanvelix.micasa.ui.fragments.FeaturedPhotoBrowser;
import com.lanvelix.micasa.ui.fragments.FeaturedPhotoSelector;
import com.lanvelix.micasa.ui.fragments.FolderSelector;
import com.lanvelix.micasa.ui.fragments.LocalPhotoAlbumSelector;
import com.lanvelix.micasa.ui.fragments.LocalPhotoBrowser;
import com.lanvelix.micasa.ui.fragments.LocalPhotoInfo;
import com.lanvelix.micasa.ui.fragments.LocalPhotoSelector;
import com.lanvelix.micasa.ui.fragments.LocalVideoAlbumSelector;
import com.lanvelix.micasa.ui.fragments.LocalVideoBrowser;
import com.lanvelix.micasa.ui.fragments.LocalVideoSelector;
import com.lanvelix.micasa.ui.fragments.PublicPhotoSearchBrowser;
import com.lanvelix.micasa.ui.fragments.PublicPhotoSearchSelector;
import com.lanvelix.micasa.ui.fragments.RecentOnlineBrowser;
import com.lanvelix.micasa.ui.fragments.RecentOnlineSelector;
import com.lanvelix.micasa.ui.fragments.WebAlbumInfo;
import com.lanvelix.micasa.ui.fragments.WebAlbumPicker;
import com.lanvelix.micasa.ui.fragments.WebAlbumSelector;
import com.lanvelix.micasa.ui.fragments.WebAlbumSlideshow;
import com.lanvelix.micasa.ui.fragments.WebPhotoBrowser;
import com.lanvelix.micasa.ui.fragments.WebPhotoInfo;
import com.lanvelix.micasa.ui.fragments.WebPhotoSelector;
import com.lanvelix.micasa.ui.fragments.base.ActionFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Base ActionBar class to be used to provide a consistent action bar across all supported Android versions.
 * Remember that the actual implementation of the ActionBar depends on the phone.
 *
 */
public abstract class ActionBarActivity extends AppCompatActivity {

    /**
     * Request code to be used when calling the settings activity
     */
    public static final int REQUEST_CODE_SETTINGS = 103;
    /**
     * Request code to be used when calling external applications (such as a camera)
     */
    public static final int REQUEST_CODE_INSTANT_CAMERA = 104;
    /**
     * Request code to be used when calling built-in UI for authorization
     */
    public static final int REQUEST_AUTH_CONFIRM = 101;
    /**
     * Request code to be used when need user to authorize the account
     */
    public static final int REQUEST_OAUTH = 102;
    /**
     * Request code to be used when need a new account to be added
     */
    public static final int REQUEST_ACCOUNT_EDITOR = 105;
    /**
     * Request code to be used when choosing a download path
     */
    public static final int REQUEST_DOWNLOAD_PATH = 107;
    /**
     * Request code to be used when picking from the gallery
     */
    public static final int REQUEST_GALLERY_PICKER = 106;
    /**
     * Returned result code to indicate that internal state may have been modified
     * Usually refresh lists with data after invoking this dialog.
     */
    public static final int RESULT_NEEDS_REFRESH = 1;
    /**
     * Action id key for the Intent or Bundle extra
     */
    public static final String ACTION_ID = "actionId";
    /**
     * Action id indicating recent photos
     */
    public static final int ACTION_RECENT_SELECTOR = 1;
    /**
     * Action id indicating web albums
     */
    public static final int ACTION_WEBALBUM_SELECTOR = 2;
    /**
     * Action id indicating web photos
     */
    public static final int ACTION_WEBPHOTO_SELECTOR = 3;
    /**
     * Action id indicating local photo albums
     */
    public static final int ACTION_LOCALPHOTO_ALBUM_SELECTOR = 4;
    /**
     * Action id indicating local video albums
     */
    public static final int ACTION_LOCALVIDEO_ALBUM_SELECTOR = 5;
    /**
     * Action id indicating local photos
     */
    public static final int ACTION_LOCALPHOTO_SELECTOR = 6;
    /**
     * Action id indicating local videos
     */
    public static final int ACTION_LOCALVIDEO_SELECTOR = 7;
    /**
     * Action id indicating contact search
     */
    public static final int ACTION_CONTACT_SELECTOR = 8;
    /**
     * Action id indicating featured photo search
     */
    public static final int ACTION_FEATURED_SELECTOR = 9;
    /**
     * Action id indicating public search
     */
    public static final int ACTION_SEARCH_SELECTOR = 10;
    /**
     * Action id indicating account management
     */
    public static final int ACTION_ACCOUNT_SELECTOR = 11;
    /**
     * Action id indicating folder selection dialog
     */
    public static final int ACTION_FOLDER_SELECTOR = 12;
    /**
     * Action id indicating recent photos slideshow
     */
    public static final int ACTION_RECENT_WEBPHOTO_BROWSER = 21;
    /**
     * Action id indicating online photo slideshow
     */
    public static final int ACTION_WEBPHOTO_BROWSER = 22;
    /**
     * Action id indicating local photo slideshow
     */
    public static final int ACTION_LOCALPHOTO_BROWSER = 23;
    /**
     * Action id indicating local video slideshow
     */
    public static final int ACTION_LOCALVIDEO_BROWSER = 24;
    /**
     * Action id indicating photos of a contact
     */
    public static final int ACTION_CONTACT_WEBPHOTO_BROWSER = 25;
    /**
     * Action id indicating featured photo slideshow
     */
    public static final int ACTION_FEATURED_WEBPHOTO_BROWSER = 26;
    /**
     * Action id indicating search photo slideshow
     */
    public static final int ACTION_SEARCH_WEBPHOTO_BROWSER = 27;
    /**
     * Action id indicating slideshow of a web album
     */
    public static final int ACTION_WEBALBUM_SLIDESHOW = 28;
    /**
     * Action id indicating web album picker dialog
     */
    public static final int ACTION_WEBALBUM_PICKER = 41;
    /**
     * Action id indicating web album info dialog
     */
    public static final int ACTION_WEBALBUM_INFO = 61;
    /**
     * Action id indicating web photo info dialog
     */
    public static final int ACTION_WEBPHOTO_INFO = 62;
    /**
     * Action id indicating local photo info dialog
     */
    public static final int ACTION_LOCALPHOTO_INFO = 63;

    /**
     * ActionBar visibility flag
     */
    private boolean mActionBarVisible = true;
    /**
     * Menu from options | actionbar (minus icons)
     */
    private Menu mOptionsMenu;
    /**
     * Last fragment used in showFragment() call
     */
    private Fragment mCurrentFragment;

    /**
     * Provide an indication whether the current activity should show indeterminate progress in the action bar
     * may be set permanently by overriding this method
     */
    protected boolean hasActionbarProgress() {
        // Returning true makes onCreate request the indeterminate progress feature. Subclasses
        // override this to return false. onCreate calls it twice, so it must return the same value
        // both times.
        return true;
    };

    /**
     * Initialization-specific callback, shared across all activities to ensure consistency
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // application has to have progressbar property set to true before setContentView
        if ( hasActionbarProgress() ) {
            // Window features must be requested before any content is added to the window, so this
            // step runs before super.onCreate and initLayout.
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        }
        super.onCreate(savedInstanceState);

        // forceOverlayMenu and readSettings run before initLayout, so the layout is built with the
        // overflow setting applied and the subclass settings already read.
        forceOverlayMenu();
        readSettings();

        initLayout();

        // The spinner is switched off here, so it appears only after showProgress(true).
        if ( hasActionbarProgress() ) {
            // set progress on/off
            setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Callback to read settings from storage
     */
    protected void readSettings() {
    }

    /**
     * Convenience method for showing the indeterminate progressbar
     * if you use horizontal determinate progressbars, you need to do
     * setSupportProgressBarVisibility( true | false ) directly.
     * @param state
     */
    public void showProgress(boolean state) {
        // The spinner exists only if hasActionbarProgress() returned true when onCreate ran.
        setSupportProgressBarIndeterminateVisibility( state );
    }

    /**
     * Get fragment currently being in use (passed to last (!) show*Fragment() call)
     * @return
     */
    public Fragment getCurrentFragment() {
        // This is null until the first showFragment call that resolves a fragment. It may be an
        // older instance kept by the reuse branch rather than the one passed in.
        return mCurrentFragment;
    }

    /**
     * Check whether activity is in tablet mode (based on layouts)
     * @return true for tablet mode, false otherwise
     */
    public boolean isTablet() {
        // The value comes from a boolean resource, so it follows the resource qualifiers of the
        // current configuration.
        return getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Create new fragment based on the incoming action id (see {@link #ACTION_LOCALPHOTO_BROWSER})
     * @param actionId
     * @return
     */
    protected ActionFragment createFragment(int actionId) {
        ActionFragment fragment = null;
        // Action ids and the string resource ids of the menu labels are both accepted, so either
        // kind of id opens the same fragment. Action id values must stay distinct from those
        // resource ids.
        switch (actionId) {
            case ACTION_ACCOUNT_SELECTOR:
                // create fragment with a list o accounts
                fragment = new AccountSelector();
                break;

            case ACTION_CONTACT_SELECTOR:
            case R.string.menu_contacts:
                // hierarchical tree - contacts
                fragment = new ContactSelector();
                break;

            case ACTION_RECENT_SELECTOR:
            case R.string.menu_recent:
                // hierarchical tree - recent
                fragment = new RecentOnlineSelector();
                break;

            case ACTION_FEATURED_SELECTOR:
            case R.string.menu_featured:
                // hierarchical tree - featured photos
                fragment = new FeaturedPhotoSelector();
                break;

            case ACTION_SEARCH_SELECTOR:
            case R.string.menu_public_search:
                // hierarchical tree - public search
                fragment = new PublicPhotoSearchSelector();
                break;

            case ACTION_WEBALBUM_SELECTOR:
            case R.string.menu_web_albums:
                // hierarchical tree - web albums
                fragment = new WebAlbumSelector();
                break;

            case ACTION_LOCALPHOTO_ALBUM_SELECTOR:
            case R.string.menu_local_photos:
                // hierarchical tree - local albums
                fragment = new LocalPhotoAlbumSelector();
                break;

            case ACTION_WEBPHOTO_SELECTOR:
                // icon view - web photos (except recent)
                fragment = new WebPhotoSelector();
                break;

            case ACTION_LOCALPHOTO_SELECTOR:
                // icon view - local photos
                fragment = new LocalPhotoSelector();
                break;

            case ACTION_LOCALVIDEO_SELECTOR:
                // icon view - local videos
                fragment = new LocalVideoSelector();
                break;

            case ACTION_LOCALVIDEO_ALBUM_SELECTOR:
            case R.string.menu_local_videos:
                // hierarchical tree - local video folders
                fragment = new LocalVideoAlbumSelector();
                break;


            case ACTION_RECENT_WEBPHOTO_BROWSER:
                // slideshow - recent web photos
                fragment = new RecentOnlineBrowser();
                break;

            case ACTION_FEATURED_WEBPHOTO_BROWSER:
                // slideshow - featured web photos
                fragment = new FeaturedPhotoBrowser();
                break;

            case ACTION_SEARCH_WEBPHOTO_BROWSER:
                // slideshow - public search web photos
                fragment = new PublicPhotoSearchBrowser();
                break;

            case ACTION_WEBPHOTO_BROWSER:
                // slideshow - web photos
                fragment = new WebPhotoBrowser();
                break;

            case ACTION_WEBALBUM_SLIDESHOW:
                // slideshow - web album slideshow
                fragment = new WebAlbumSlideshow();
                break;

            case ACTION_LOCALPHOTO_BROWSER:
                // slideshow - local photos
                fragment = new LocalPhotoBrowser();
                break;

            case ACTION_LOCALVIDEO_BROWSER:
                // slideshow - local videos
                fragment = new LocalVideoBrowser();
                break;

            case ACTION_FOLDER_SELECTOR:
                // dialog to select folder for saving files
                fragment = new FolderSelector();
                break;

            case ACTION_WEBALBUM_PICKER:
                // dialog to select web album from various location
                fragment = new WebAlbumPicker();
                break;


            case ACTION_WEBPHOTO_INFO:
                // info dialog for web photo
                fragment = new WebPhotoInfo();
                break;
            case ACTION_LOCALPHOTO_INFO:
                // info dialog for local photo
                fragment = new LocalPhotoInfo();
                break;
            case ACTION_WEBALBUM_INFO:
                // info dialog for web album
                fragment = new WebAlbumInfo();
                break;

            // Unknown ids return null. showFragment(int, int, boolean) checks for that.
            default:
                break;
        }

        return fragment;
    }

    /**
     * Simple version of method showFragment() with reuse of an existing fragment of the same class
     * @param fragment
     * @param targetResource
     * @return
     */
    protected Fragment showFragment(ActionFragment fragment, int targetResource) {
        // Reuse is on. If the container already holds a fragment of the same class, the passed
        // instance is dropped.
        return showFragment(fragment, targetResource, true);
    }

    /**
     * Show preallocated fragment instance
     * @param fragment
     * @return
     */
    protected Fragment showFragment(ActionFragment fragment, int targetResource, boolean reuse) {
        FragmentManager fm = getSupportFragmentManager();
        // Reuse is decided by class alone. A fragment of the same class but with different
        // arguments is kept, and the new instance is discarded.
        Fragment existingFragment = fm.findFragmentById(targetResource);

        boolean reuseExisting =
                reuse &&
                existingFragment != null &&
                existingFragment.getClass().equals( fragment.getClass() );

        if ( reuseExisting == false ) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(targetResource, fragment);
            // commit() schedules the transaction instead of running it. Until the manager executes
            // it, findFragmentById on this container can still return the old fragment.
            ft.commit();
            mCurrentFragment = fragment;
        } else {
            // The caller gets the existing instance back, not the one it passed, so it has to use
            // the return value.
            mCurrentFragment = existingFragment;
        }

        return mCurrentFragment;
    }

    /**
     * Reuse defaults to true, as in the ActionFragment overload.
     */
    protected Fragment showFragment(int actionId, int targetResource) {
        return showFragment(actionId, targetResource, true);
    }

    /**
     * Create fragment based on {@link #createFragment} and show it
     * @param actionId
     * @param targetResource
     */
    protected Fragment showFragment(int actionId, int targetResource, boolean reuse) {
        Fragment fragment = null;
        ActionFragment appFragment = createFragment(actionId);
        // For an unknown action id nothing is shown and null is returned. mCurrentFragment keeps
        // its previous value.
        if ( appFragment != null ) {
            fragment = showFragment(appFragment, targetResource, reuse);
        }
        return fragment;
    }

    /**
     * Make sure the actionbar is visible
     * Wrapped in try/catch around real implementation to ensure no action
     * will prevent the user from using the activity
     */
    public void showActionBar() {
        try {
            ActionBar actionBar = getSupportActionBar();
            if ( actionBar != null ) {
                actionBar.show();
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        }
        // The flag is set even when there is no action bar or show() threw. isActionBarVisible
        // therefore reports the last request, not the real state of the bar.
        mActionBarVisible = true;
    }

    /**
     * Hde the actionbar if it is visible
     * Wrapped in try/catch around real implementation to ensure no action
     * will prevent the user from using the activity
     */
    public void hideActionBar() {
        try {
            ActionBar actionBar = getSupportActionBar();
            if ( actionBar != null ) {
                actionBar.hide();
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        }
        // As in showActionBar, the flag follows the request even when hiding failed.
        mActionBarVisible = false;
    }

    /**
     * Set actionbar background color or pattern.
     *
     * Pass drawable resource id like R.drawable.xxx
     *
     * Wrapped in try/catch around real implementation to ensure no action
     * will prevent the user from using the activity
     *
     * On some devices this might not work but will
     * not cause an exception to be thrown
     *
     * @param color
     */
    public void setActionBarBackground(int color) {
        try {
            ActionBar actionBar = getSupportActionBar();
            if ( actionBar != null ) {
                // The method is looked up by name on the runtime class of the action bar. The
                // parameter is a drawable resource id despite its name. A missing method or
                // resource is only logged, and the background stays unchanged.
                Method method = actionBar.getClass().getMethod("setBackgroundDrawable", Drawable.class);
                Drawable drawable = getResources().getDrawable(color);
                method.invoke(actionBar, drawable);
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        }
    }

    /**
     * Returns whether actionbar is visible
     * @return true if actionbar is visible, false otherwise
     */
    public boolean isActionBarVisible() {
        // This is the last requested state; see showActionBar.
        return mActionBarVisible;
    }

    /**
     * Ths method makes the current activity display the overflow
     * menu in the action bar even on devices with a hardware menu key
     */
    public void forceOverlayMenu() {
        if ( hasNativeActionBar() ) {
            try {
                // this code will make the overflow menu appear on the screen
                ViewConfiguration config = ViewConfiguration.get(this);
                // This sets the private ViewConfiguration field that records a permanent menu key
                // to false, so the framework shows the overflow button in the action bar.
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if(menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch(NoSuchFieldException nE) {
                // Where the field does not exist, the default menu behaviour is kept and the
                // exception is logged at info level only.
                Log.i(getClass().getName(), "No physical Menu button found.", nE);
            } catch(Exception e) {
                Log.e(getClass().getName(),e.toString());
            }
        }
    }

    /**
     * Check whether this device has native actionbar
     * @return true if input device has native action bar
     */
    public boolean hasNativeActionBar() {
        // API level 11 is the first level with a framework action bar. Below it, onKeyUp opens the
        // options menu from the menu key.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Get Menu instance that is currently being displayed.
     * Keep in mind, under native ActionBar this menu
     * will be visible only partially
     * @return Menu instance or null if none was received
     */
    public Menu getOptionsMenu() {
        // This stays null until a subclass calls setOptionsMenu. onKeyUp depends on it.
        return mOptionsMenu;
    }

    /**
     * Set the Menu instance to be returned from {@link #getOptionsMenu}
     * @param menu
     */
    public void setOptionsMenu(Menu menu) {
        mOptionsMenu = menu;
    }

    /**
     * Opens the options menu on release of the menu key
     * on platforms without a native action bar.
     *
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = super.onKeyUp(keyCode, event);

        // On API 11 and higher nothing extra happens. The result of super.onKeyUp is returned
        // unchanged in either case.
        if ( hasNativeActionBar() == false ) {
            if ( event.getAction() == KeyEvent.ACTION_UP ) {
                if ( keyCode == KeyEvent.KEYCODE_MENU ) {
                    // The menu opens only after a subclass has stored a Menu with setOptionsMenu.
                    if ( mOptionsMenu != null ) {
                        openOptionsMenu();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Create Layout of this activity (wrapper around setContentView)
     */
    protected abstract void initLayout();

    /**
     * Show main exception to the user (with title 'error' and the exception message)
     * @param e exception to be displayed
     */
    protected void showException(Exception e) {
        try {
            // If creating or showing the dialog fails, the failure is only logged and nothing is
            // rethrown.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The message may be null for exceptions created without one, and then only the title
            // is shown.
            builder.setMessage(e.getMessage());
            builder.setTitle( R.string.title_error );
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } catch (Exception e2) {
            Log.e(getClass().getName(), e2.toString());
        }
    }

    protected File ensurePathExists(File path) {
        // The mkdirs result is not checked, so the same path is returned whether or not the
        // directories could be created.
        if (path.exists() == false) {
            path.mkdirs();
        }
        return path;
    }

    /**
     * Check whether network is available
     *
     * @return true if network is available, otherwise returns false
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only an active network that is connected counts. Null means there is no default network.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Check whether network is available and notify user with toast if not
     *
     * @return result of operation
     */
    protected boolean checkNetwork() {
        boolean bNet = false;
        // If the connectivity check throws, this returns false and shows no toast.
        try {
            bNet = isNetworkAvailable();
            if ( bNet == false ) {
                Toast.makeText(this, getText(R.string.toast_no_network), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        }
        return bNet;
    }

}
