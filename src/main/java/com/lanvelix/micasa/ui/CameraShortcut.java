/*
 * Builds a home-screen shortcut result: an intent that opens CameraLauncher is paired with a label
 * and icon and returned to the caller with RESULT_OK. The activity then finishes at once without
 * showing any layout.
 */
package com.lanvelix.micasa.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.ui.activities.CameraLauncher;

public class CameraShortcut extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent shortcutIntent = new Intent(this, CameraLauncher.class);
		
        Intent.ShortcutIconResource iconResource = 
        		Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_picasa_camera);
        
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.title_shortcut_camera));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        // The result has to be set before finish so that the caller receives these extras.
        setResult(RESULT_OK, intent);

        Log.d(getClass().getName(), "Shortcut intent created.");

        finish();
	}

}
