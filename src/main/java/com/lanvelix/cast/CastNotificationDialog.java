/*
 * Shows a dialog-styled activity for the current cast connection: a title that follows the
 * connection state, a slider that reads and sets the receiver volume, and a disconnect button.
 * onCreate wires the views and listeners, then calls setupUI once. While the activity is resumed,
 * a receiver registered for CastManager.CONNECTION_STATE_CHANGE calls setupUI again on every
 * broadcast. All state is read through the CastManager singleton, and calls on the sender are
 * skipped when it is null.
 */
package com.lanvelix.cast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;

import com.lanvelix.cast.managers.CastManager;

public class CastNotificationDialog extends Activity {
    private SeekBar mVolumeSlider;
    private BroadcastReceiver mStateChangeReceiver;

    private CastManager getManager() {
        return CastManager.getInstance();
    }

    private CastManager.Sender getSender() {
        return getManager().getSender();
    }

    /**
     * The activity closes even when there is no sender to disconnect.
     */
    private void disconnect() {
        if (getSender() != null) {
            getSender().disconnectReceiver();
        }
        finish();
    }

    /**
     * Picks the title from the connection state when a sender exists. Idle, and connected with no
     * selected route, both fall through to the not-connected title.
     */
    private String getDialogTitle() {
        if (getSender() != null) {
            switch (getManager().getConnectionState()) {
                case CastManager.STATE_CONNECTING:
                    return getString(R.string.toast_connecting);
                case CastManager.STATE_CONNECTED:
                    if (getManager().getSelectedRoute() != null)
                        return getManager().getSelectedRoute().getName();
                    // A connected state with no selected route reaches this break and uses the
                    // not-connected title below.
                    break;
                case CastManager.STATE_FAILED:
                    return getString(R.string.toast_connection_failed);
            }
        }
        return getString(R.string.title_not_connected);
    }

    /**
     * Refreshes the title and slider from current state, and runs on each state broadcast. The
     * slider moves only while connected. For example, with a max of 100 and a receiver volume of
     * 0.37, round(37.0) sets progress 37.
     */
    private void setupUI() {
        setTitle(getDialogTitle());
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_media_route_on_mono_dark);

        if (getSender() != null && getManager().getConnectionState() == CastManager.STATE_CONNECTED)
            mVolumeSlider.setProgress((int) Math.round(mVolumeSlider.getMax() * getSender().getVolume()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.activity_cast_notification_dialog);

        mVolumeSlider = (SeekBar)findViewById(R.id.volume_slider);

        mStateChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setupUI();
            }
        };

        findViewById(R.id.button_disconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disconnect();
            }
        });

        mVolumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // The fromUser check keeps setProgress in setupUI from sending the volume back to
                // the receiver. A user move to 37 of 100 sends 0.37.
                if (fromUser && getSender() != null && getManager().getConnectionState() == CastManager.STATE_CONNECTED) {
                    getSender().setVolume(((double)value) / mVolumeSlider.getMax());
                }
            }
        });

        setupUI();
    }

    @Override
    public void onResume() {
        // The receiver is registered only while resumed, so state changes while paused are not
        // shown until the next broadcast.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(CastManager.CONNECTION_STATE_CHANGE);
            registerReceiver(mStateChangeReceiver, filter);
        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        try {
            unregisterReceiver(mStateChangeReceiver);
        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        }
        super.onPause();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing zero for both animations closes the dialog without a transition.
        overridePendingTransition(0,0);
    }
}
