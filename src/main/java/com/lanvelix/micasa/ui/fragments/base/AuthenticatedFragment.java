/*
 * Fragment base that supplies the current account, with the user name taken from the launching
 * intent, plus small helpers for error dialogs, directory creation and an OpenGL ES capability
 * check.
 */
package com.lanvelix.micasa.ui.fragments.base;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.PicasaAccount;

import java.io.File;

public abstract class AuthenticatedFragment extends Fragment {

    public static final String USER_NAME = "userName";

    /**
     * Once read from an intent extra, the name is kept across calls even if a later intent lacks
     * the extra; it stays null if no extra was ever seen.
     */
    private String mUserName;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The stored account is fetched again on every call, and its user name is always overwritten,
     * either with the intent's USER_NAME extra or with the last value remembered in mUserName.
     */
    public PicasaAccount getAccount() {
        PicasaAccount account = SettingsManager.getCurrentAccount(getContext());

        Intent intent = getActivity().getIntent();
        if (intent != null && intent.hasExtra(USER_NAME)) {
            mUserName = intent.getStringExtra(USER_NAME);
        }

        account.setUserName(mUserName);

        return account;
    }

    public void setAccount(PicasaAccount account) {
        SettingsManager.setCurrentAccount(getActivity(), account);
    }

    /**
     * Shows the exception's message in an OK-only dialog. A failure while building or showing it,
     * such as having no activity, is only logged.
     */
    protected void showException(Exception e) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(e.getMessage());
            builder.setTitle(R.string.title_error);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

        } catch (Exception exception) {
            Log.e(getClass().getName(), exception.toString());
        }
    }

    /**
     * Creates the directory and any missing parents, then returns the same File so the call can be
     * chained.
     */
    protected File ensurePathExists(File path) {
        if (!path.exists()) {
            path.mkdirs();
        }

        return path;
    }

    /**
     * Returns false whenever the configuration lookup throws, including when there is no activity.
     */
    protected boolean hasOpenGlEs2() {
        boolean result = false;
        try {
            ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            ConfigurationInfo info = am.getDeviceConfigurationInfo();
            if (info.reqGlEsVersion >= 0x20000) {
                result = true;
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        }

        return result;
    }
}
