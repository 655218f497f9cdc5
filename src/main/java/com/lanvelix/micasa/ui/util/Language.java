/*
 * Applies the saved UI language to the context's resource configuration; if any step throws, the
 * error is logged and the saved language is reset.
 */
package com.lanvelix.micasa.ui.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lanvelix.micasa.managers.SettingsManager;

import java.util.Locale;

public class Language {
	public static void update(Context context){
		try{
			String uiLangCode = SettingsManager.getUILanguage(context);
			// A null code leaves the configuration untouched.
			if(uiLangCode != null){
				Locale locale = Locale.getDefault();

				// An empty code keeps the default locale; any other code builds a new Locale from
				// it.
				if(!uiLangCode.equals(""))
					locale = new Locale(uiLangCode);

	    	    Resources res = context.getResources();
	    	    DisplayMetrics dm = res.getDisplayMetrics();
	    	    Configuration conf = res.getConfiguration();
	    	    conf.locale = locale;
	    	    res.updateConfiguration(conf, dm);
			}
    	}
    	catch(Exception e){
    		Log.e(Language.class.getName(), e.toString());
    		// The reset has its own try, so a failing reset is only logged and no Exception
    		// escapes update.
    		try {
				SettingsManager.resetUILanguage(context);
			} catch (Exception e1) {
				Log.e(Language.class.getName(), e1.toString());
			}
    	}
	}
}
