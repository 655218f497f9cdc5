/*
 * Attaches listeners to the preferences loaded from settings_editor and reports back to its caller
 * through the result code. The result starts as RESULT_CANCELED and becomes RESULT_NEEDS_REFRESH
 * when the resolution, special-album or account-type preference changes. One shared listener turns
 * the LocalPhotoScanManager schedule on or off for the scan toggle and its interval. Other entries
 * start an upload, open queue screens, check input, or restart the app for a new language. Two
 * background tasks share mCacheSize: ScanCacheTask totals the cache when the screen opens, and
 * ClearCacheTask deletes it; both then write the size into the clear-cache title.
 */
package com.lanvelix.micasa.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.LocalPhotoScanManager;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.services.UploadLauncherService;
import com.lanvelix.micasa.ui.activities.base.ActionBarActivity;
import com.lanvelix.micasa.ui.util.Language;

import java.io.File;

/**
 * Preference screen. Some change handlers apply a scheduling change or validate
 * input before the value is stored.
 */
public class SettingsActivity extends PreferenceActivity {
    
    /**
     * Cache size in bytes shown in the clear-cache title; -1 means the scan failed, and the title
     * then shows no size.
     */
    private long mCacheSize;
    
    /**
     * Shared by scanUpload and scanUploadInterval. It starts from the stored values and replaces
     * only the one being changed with newValue, since that value is not stored until this returns
     * true.
     */
    Preference.OnPreferenceChangeListener scanUploadChangeListener = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Log.d(getClass().getName(), preference.getKey() + "=" + newValue);
            Context context = SettingsActivity.this;
            boolean enable = SettingsManager.getUploadPhotosFromOtherApps(context);
            int interval = SettingsManager.getScanUploadInterval(context);

            // Turning the scan on records a start time through setPhotoScannerStartTime; turning
            // it off records nothing.
            if (preference.getKey().equals("scanUpload"))
            {
                enable = Boolean.parseBoolean(newValue.toString());
                if (enable)
                {
                    SettingsManager.setPhotoScannerStartTime(context);
                }
            }
            else if (preference.getKey().equals("scanUploadInterval"))
            {
                interval = Integer.parseInt(newValue.toString());
            }
            else
            {
                // Any other key is rejected, so its value is not stored.
                return false;
            }
            
            // Either change re-applies the schedule. For example, changing the interval to 60
            // while the scan is on calls enable(context, 60), and changing it while the scan is
            // off calls disable again.
            if (enable)
            {
                LocalPhotoScanManager.getInstance().enable(context, interval);
            }
            else
            {
                LocalPhotoScanManager.getInstance().disable(context);
            }
            return true;
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved language is applied before the title and preferences load, so they appear in
        // that language.
        Language.update(this);

        setTitle(R.string.title_settings_editor);

        // The result stays canceled unless a change handler sets RESULT_NEEDS_REFRESH before the
        // screen closes.
        setResult(RESULT_CANCELED);
        
        addPreferencesFromResource(R.xml.settings_editor);
        
        findPreference("browsingResolution").setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Result 1 makes MainActivity reload the open view with the new value.
                        setResult(ActionBarActivity.RESULT_NEEDS_REFRESH);
                        return true;
                    }
        });
        
        findPreference("hideSpecialAlbums").setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Like the resolution handler, this asks the caller to refresh.
                        setResult(ActionBarActivity.RESULT_NEEDS_REFRESH);
                        return true;
                    }
        });
        
        findPreference("browsingClearCache").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Toast.makeText(
                                SettingsActivity.this
                                , getString(R.string.msg_browsing_clearing_cache)
                                , Toast.LENGTH_SHORT
                        ).show();
                        // Deletion runs in ClearCacheTask off the UI thread; this toast shows at
                        // once, and a second one shows on completion.
                        new ClearCacheTask().execute((Void) null);
                        return true;
                    }
        });
        
        
        findPreference("slideShowInterval").setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object val) {
                        boolean success = true;
                        String stringVal = val.toString();
                        // The fallback of 3 is never stored: it only matters when parsing fails,
                        // and then success is already false.
                        int intval = 3;
                        try
                        {
                            intval = Integer.parseInt(stringVal);
                        }
                        catch (Exception e)
                        {
                            success = false;
                        }

                        if (success)
                        {
                            // Accepts whole numbers from 1 to 30: "5" passes, while "0", "45" or
                            // "abc" are rejected, a long toast shows, and the old value stays.
                            success = intval >= 1 && intval <= 30;
                        }

                        if (!success)
                        {
                            Toast.makeText(
                                    SettingsActivity.this
                                    , R.string.msg_slideshow_interval_error
                                    , Toast.LENGTH_LONG
                            ).show();
                        }

                        return success;
                    }
                }
        );
        
        // set scanUpload change handler
        findPreference("scanUpload").setOnPreferenceChangeListener(scanUploadChangeListener);
        
        // set interval change handler
        findPreference("scanUploadInterval").setOnPreferenceChangeListener(scanUploadChangeListener);
        
        // scan now handler
        findPreference("scanUploadNow").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                scanUploadNow();
                return true;
            }
        });
        
        // show photo upload queue handler
        findPreference("photoUploadQueue").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(SettingsActivity.this, PhotoUploadQueueRenderer.class);
                startActivity(intent);
                return true;
            }
        });
        
        // show video upload queue handler
        findPreference("videoUploadQueue").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(SettingsActivity.this, VideoUploadQueueRenderer.class);
                startActivity(intent);
                return true;
            }
        });
        
        // store the download dir and show it in the summary
        String downloadLocation = SettingsManager.getDownloadLocation(this);
        SettingsManager.setDownloadLocation(this, downloadLocation);
        final EditTextPreference downloadLocationPreference = (EditTextPreference) (findPreference("downloadLocation"));
        downloadLocationPreference.setSummary(downloadLocation);
        downloadLocationPreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // mkdirs runs first so a new directory exists before the validity check; a failure
                // is logged and left to that check.
                String dir = newValue.toString();
                try
                {
                    File downloadPath = new File(dir);
                    downloadPath.mkdirs();
                }
                catch (Exception e) {
                    Log.e(SettingsActivity.class.getName(), e.toString());
                }
                boolean valid = SettingsManager.isDownloadLocationValid(dir);
                // An invalid entry resets the stored location to the local photo directory and
                // returns false, so the typed path is not stored; the summary then shows the
                // fallback.
                if (!valid)
                {
                    dir = SettingsManager.getLocalPhotoDirectory();
                    SettingsManager.setDownloadLocation(
                            SettingsActivity.this
                            , dir
                    );
                    Toast.makeText(SettingsActivity.this, R.string.msg_invalid_download_directory, Toast.LENGTH_LONG).show();
                }
                downloadLocationPreference.setSummary(dir);
                return valid;
            }
        });

        // set download queue handler
        findPreference("downloadQueue").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(SettingsActivity.this, MediaDownloadQueueRenderer.class);
                startActivity(intent);
                return true;
            }
        });
        
        // account authentication handler
        findPreference("accountsUseNative").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The current account belongs to the other kind; MainActivity asks for one anew.
                SettingsManager.setCurrentAccount(SettingsActivity.this, null);
                setResult(ActionBarActivity.RESULT_NEEDS_REFRESH);
                return true;
            }
        });

        // language handler
        findPreference("uiLanguage").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // updateLanguage finishes this screen, so no result code is set here.
                updateLanguage();
                return true;
            }
        });
        
        // compute cache size
        new ScanCacheTask().execute((Void) null);
    }
    
    private void deleteRecursive(File fileOrDirectory) {
        // Directories are recursed into and each file in them is deleted; directory entries
        // themselves are not deleted.
        if (fileOrDirectory.isDirectory())
        {
            for (File child : fileOrDirectory.listFiles())
            {
                deleteRecursive(child);
            }
        }
        else
        {
            fileOrDirectory.delete();
        }
    }
    
    private void scanUploadNow() {
        // Starts UploadLauncherService at once with a plain intent, without checking the
        // scanUpload toggle.
        Intent serviceIntent = new Intent(this, UploadLauncherService.class);
        startService(serviceIntent);
    }
    
    private void scanCacheRecursive(File fileOrDirectory) {
        // Adds each file's length to mCacheSize; an exception from one child is logged, and the
        // other children still count.
        if (fileOrDirectory.isDirectory())
        {
            for (File child : fileOrDirectory.listFiles())
            {
                try
                {
                    scanCacheRecursive(child);
                }
                catch (Exception ex)
                {
                    Log.e(ClearCacheTask.class.getName(), ex.toString());
                }
            }
        }
        else
        {
            mCacheSize += fileOrDirectory.length();
        }
    }

    private void showCacheSize() {
        Preference pref = findPreference("browsingClearCache");
        String title = getString(R.string.title_browsing_clear_cache);
        // A -1 from a failed scan leaves the plain title. Otherwise bytes become decimal
        // megabytes, rounded: 2,500,000 bytes gives 2.5, which rounds to 3 MB, and anything under
        // 500,000 bytes shows 0 MB.
        if (mCacheSize > -1)
        {
            title += " (" + Math.round(((float)mCacheSize / 1E6f)) + " MB)";
        }
        pref.setTitle(title);
    }
    
    private void updateLanguage() {
        // The locale is applied, then MainActivity is restarted with CLEAR_TOP | NEW_TASK and this screen
        // finishes, so the open screens are rebuilt in the new language.
        Language.update(this);
        Intent parentActivityIntent = new Intent(this, MainActivity.class);
        parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(parentActivityIntent);
        finish();
    }
    
    private class ClearCacheTask extends AsyncTask<Void, Void, Void> {
        /**
         * Clears the same root, getRootCachePath with false, that ScanCacheTask measures.
         */
        protected Void doInBackground(Void... input) {
            try
            {
                // An exception is logged, and onPostExecute runs either way.
                deleteRecursive(SettingsManager.getRootCachePath(SettingsActivity.this, false));
            }
            catch (Exception ex)
            {
                Log.e(ClearCacheTask.class.getName(), ex.toString());
            }
            return null;
        }
        
        protected void onPostExecute(Void result) {
            Toast.makeText(
                    SettingsActivity.this
                    , getString(R.string.msg_browsing_clear_cache)
                    , Toast.LENGTH_LONG
            ).show();
            
            // clear cache size
            mCacheSize = 0;
            showCacheSize();
        }
    }

    private class ScanCacheTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... input) {
            // Starts at zero so the scan adds file lengths; a failed scan marks the size unknown.
            // onPostExecute reads the result on the UI thread.
            mCacheSize = 0;
            try
            {
                scanCacheRecursive(SettingsManager.getRootCachePath(SettingsActivity.this, false));
            }
            catch (Exception ex)
            {
                mCacheSize = -1;
                Log.e(ClearCacheTask.class.getName(), ex.toString());
            }
            return null;
        }
        
        protected void onPostExecute(Void result) {
            showCacheSize();
        }
    }
}
