/*
 * Applies the user's chosen interface language to the context's resources; on any failure it logs
 * the error and resets the stored choice.
 */
package com.lanvelix.micasa.ui.misc;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lanvelix.micasa.managers.SettingsManager;

import java.util.Locale;

public class Language {
	
	public static void update(Context context){
		try {
			String language = SettingsManager.getInstance().getUILanguage(context);
			// Null leaves the configuration untouched; an empty string keeps the default locale,
			// and any other value such as "fr" builds a locale from it.
			if (language != null){
				Locale locale = Locale.getDefault();
				if (!language.equals("")){
					locale = new Locale(language);
				}
		        Resources resources = context.getResources();
		        DisplayMetrics dm = resources.getDisplayMetrics();
		        Configuration config = resources.getConfiguration();
		        config.locale = locale;
		        resources.updateConfiguration(config, dm);
			}
		} catch (Exception e){
			Log.e(Language.class.getName(), e.toString());
			try {
				// Clears the stored language so a value that failed is not reused; a failure of
				// the reset itself is only logged.
				SettingsManager.getInstance().resetUILanguage(context);
			} catch (Exception e1){
				Log.e(Language.class.getName(), e1.toString());
			}
		}
	}

}
