/*
 * Base fragment that wires a cast sender and an options-menu cast button into the fragment
 * lifecycle. onActivityCreated creates the sender and a broadcast receiver. onResume registers the
 * receiver and onPause unregisters it, so connection-state broadcasts only arrive while the
 * fragment is resumed. Each broadcast, menu preparation and resume runs updateCastButton, which
 * shows or hides the cast item and picks its icon from the CastManager state. The menu lives on
 * the host when the host is an ActionBarActivity, and otherwise in this fragment.
 */
package com.lanvelix.micasa.ui.fragments.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.lanvelix.cast.managers.CastManager;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.ui.activities.base.ActionBarActivity;

public class ActionFragment extends AuthenticatedFragment {

    /**
     * Each group of constants (progress, request, result) reuses small values starting at 1, so a
     * code only has meaning within its own group.
     */
    public static final int PROGRESS_OFF = 1;
    public static final int PROGRESS_ON = 2;
    public static final int PROGRESS_EMPTY = 3;
    public static final int REQUEST_BROWSER = 1;
    public static final int REQUEST_SEND = 2;
    public static final int REQUEST_SEND_MULTIPLE = 3;
    public static final int RESULT_NEEDS_REFRESH = 1;

    /**
     * Read and written only when the host activity is not an ActionBarActivity; otherwise the menu
     * is kept on the activity.
     */
    private Menu mOptionsMenu;
    private BroadcastReceiver mStateChangeReceiver;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A sender is created against the current activity each time the activity is created,
        // before any resume tries to reconnect its channels.
        CastManager.getInstance().createSender(this.getActivity());
        // The receiver is only built here; it does not receive anything until onResume registers
        // it.
        mStateChangeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.lanvelix.cast.CONNECTION_STATE_CHANGE".equals(action)) {
                    onConnectionStateChange();
                }
            }

        };

    }

    @Override
    public void onResume() {
        // A registration failure is logged so that the rest of onResume still runs.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lanvelix.cast.CONNECTION_STATE_CHANGE");
            this.getActivity().registerReceiver(mStateChangeReceiver, filter);

        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        }

        super.onResume();

        // Broadcasts are missed while paused, so the button is refreshed from the current state
        // here and the sender's channels are reconnected.
        try {
            updateCastButton();
            CastManager.getInstance().getSender().reconnectChannels();
        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        }
    }

    @Override
    public void onPause() {
        try {
            // unregisterReceiver throws if the receiver is not registered, for example when
            // registration failed in onResume; that case is only logged.
            this.getActivity().unregisterReceiver(mStateChangeReceiver);
        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        }

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first chance at the item. The cast item still reports as handled
        // when the device prompt throws.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
        case R.id.action_cast:
            try {
                CastManager.getInstance().getSender().promptSelectDevice(getActivity());
            } catch (Exception e) {
                Log.e(getClass().getName(), e.toString());
            }
            return true;

        default:
            return false;
        }
    }

    /**
     * Prefers the host activity's menu, falling back to the locally kept one when the host is not
     * an ActionBarActivity.
     */
    public Menu getOptionsMenu() {
        ActionBarActivity actionActivity = getActionActivity();
        return (actionActivity != null ? actionActivity.getOptionsMenu() : mOptionsMenu);
    }

    public void setOptionsMenu(Menu options) {
        ActionBarActivity actionActivity = getActionActivity();
        if (actionActivity != null) {
            actionActivity.setOptionsMenu(options);
        } else {
            mOptionsMenu = options;
        }
    }

    /**
     * True from API 11 onward, where the platform supplies its own action bar.
     */
    public boolean hasNativeActionBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void nativeInvalidateOptionsMenu() {
        if (hasNativeActionBar()) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        }
    }

    /**
     * Returns null when the fragment is detached or hosted by any other kind of activity, so
     * callers must handle null.
     */
    public ActionBarActivity getActionActivity() {
        FragmentActivity activity = getActivity();
        ActionBarActivity result = null;
        if (activity != null && activity instanceof ActionBarActivity) {
            result = (ActionBarActivity) activity;
        }
        return result;
    }

    /**
     * Detached fragments report false, because getResources needs an attached activity.
     */
    public boolean isTablet() {
        Activity activity = getActivity();
        if (activity != null) {
            Resources resources = getResources();
            return resources.getBoolean(R.bool.is_tablet);
        }
        return false;
    }

    public void setTitle(int resources) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(resources);
        }
    }

    public void setTitle(String text) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(text);
        }
    }

    /**
     * Resolves each string id in order, so an input of two ids gives a two-element array and an
     * empty input gives an empty array. An attached activity is required.
     */
    public CharSequence[] getCharSequences(int[] resources) {
        CharSequence[] result = new CharSequence[resources.length];

        Resources activityResources = getActivity().getResources();
        for (int i = 0; i < resources.length; i++) {
            result[i] = activityResources.getString(resources[i]);
        }

        return result;
    }

    /**
     * Keeps the cast icon in step with the state every time the menu is about to be shown.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateCastButton();
    }

    protected void onConnectionStateChange() {
        updateCastButton();
    }

    /**
     * Exits silently unless the fragment has an options menu, that menu is known and it contains
     * the cast item. The item is hidden when CastManager lists no routes, and the icon is only
     * changed while the item is visible. Any exception from CastManager is logged rather than
     * thrown.
     */
    protected void updateCastButton() {
        try {
            if (!hasOptionsMenu()) {
                return;
            }

            Menu menu = getOptionsMenu();
            if (menu == null) {
                return;
            }

            MenuItem item = menu.findItem(R.id.action_cast);
            if (item == null) {
                return;
            }

            CastManager manager = CastManager.getInstance();

            boolean hasRoutes = (manager.getRoutes().size() > 0);
            item.setVisible(hasRoutes);

            if (!hasRoutes) {
                return;
            }

            int state = manager.getConnectionState();
            // Any state other than connecting or connected shows the "off" icon.
            switch (state) {
            case CastManager.STATE_CONNECTED:
                item.setIcon(R.drawable.ic_media_route_on_mono_dark);
                break;
            case CastManager.STATE_CONNECTING:
                item.setIcon(R.drawable.ic_media_route_connecting_mono_dark);
                break;
            default:
                item.setIcon(R.drawable.ic_media_route_off_mono_dark);
                break;
            }

        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        }
    }

}
