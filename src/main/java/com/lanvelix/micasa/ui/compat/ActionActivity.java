/*
 * Activity base for screens that use the ActionBarSherlock bar. onCreate applies the language
 * setting and, on Honeycomb or later, clears ViewConfiguration's permanent-menu-key flag, so the
 * bar shows its overflow menu even on devices with a hardware menu button. Bar show, hide and
 * background calls go through reflection, and any failure is logged and swallowed. A local flag
 * tracks whether the bar is visible. On older versions the menu key opens the stored options
 * menu's action_more item instead.
 */
package com.lanvelix.micasa.ui.compat;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.ui.misc.Language;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class ActionActivity extends SherlockFragmentActivity {

	/**
	 * Tracks only this class's own show and hide calls; it starts false, so the first
	 * toggleActionBar shows the bar.
	 */
	private boolean mActionBarVisible = false;
	private Menu mOptionsMenu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Language.update(this);
		forceOverlayMenu();
	}	
	
	public void toggleActionBar()
	{
		if (mActionBarVisible)
		{
			hideActionBar();
		}
		else
		{
			showActionBar();
		}
	}
	
	public void showActionBar()
	{
		try
		{
			ActionBar actionBar = getSupportActionBar();
			
			if (actionBar != null)
			{
				// Looks up show by name on the runtime class, so a bar that lacks it throws and
				// the error is logged.
				Method method = actionBar.getClass().getMethod("show");
				method.invoke(actionBar);
			}			
		}
		catch (Exception ex)
		{
			Log.e(getClass().getName(),ex.toString());
		}
			
		// Set even if the bar was null or the call failed, so the flag can disagree with what is
		// on screen.
		mActionBarVisible = true;		
	}
	
	public void hideActionBar()
	{
		try
		{
			ActionBar actionBar = getSupportActionBar();

			if (actionBar != null)
			{
				Method method = actionBar.getClass().getMethod("hide");
				method.invoke(actionBar);
			}
		}
		catch (Exception ex)
		{
			Log.e(getClass().getName(),ex.toString());
		}
			
		mActionBarVisible = false;		
	}	
	
	public void setActionBarBackground(int drawableId)
	{
		try
		{
			ActionBar actionBar = getSupportActionBar();
			
			if (actionBar != null)
			{
				Method method = actionBar.getClass().getMethod("setBackgroundDrawable", Drawable.class);
				// Resolved only when a bar exists; an unknown id throws here and is logged like a
				// reflection failure.
				Drawable drawable = getResources().getDrawable(drawableId);
				method.invoke(actionBar, drawable);
			}			
		}
		catch (Exception ex)
		{
			Log.e(getClass().getName(),ex.toString());
		}		
	}
	public boolean isActionBarVisible()
	{
		return mActionBarVisible;
	}
	
	public void forceOverlayMenu()
	{
		if (hasNativeActionBar())
		{
			try 
	        {
				ViewConfiguration config = ViewConfiguration.get(this);
				// The field is static, so clearing it changes what hasPermanentMenuKey reports for
				// the whole process, not just this activity.
				Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");			
				
				if(menuKeyField != null) 
				{
				    menuKeyField.setAccessible(true);
				    menuKeyField.setBoolean(config, false);
				}
	        }
			catch (NoSuchFieldException ex)
			{
				// A missing field is logged at info level and leaves menu-key behavior unchanged.
				Log.i(getClass().getName(), "No physical Menu button found.");
			}
			catch (Exception ex) 
			{	        	
	        	Log.e(getClass().getName(),ex.toString());       
			}			
		}
	}
	
	public boolean hasNativeActionBar()
	{
		// HONEYCOMB is API level 11, the first with a built-in action bar.
		return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB);	
	}
	
	public Menu getOptionsMenu()
	{
		return mOptionsMenu;
	}
	
	public void setOptionsMenu(Menu menu)
	{
		mOptionsMenu = menu;
	}
	
	@Override 
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean result = super.onKeyUp(keyCode, event); 
		
		// Only before API 11, and only after a subclass has stored a menu with setOptionsMenu,
		// does a released menu key trigger action_more. The result from super is still returned.
		if (!hasNativeActionBar() && keyCode == KeyEvent.KEYCODE_MENU && mOptionsMenu != null)
		{
			 mOptionsMenu.performIdentifierAction(R.id.action_more, 0);
		}		
		
	    return result; 
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {	
	    	// Respond to the action bar's Up/Home button
			case android.R.id.home:
			{
				// The home button closes the activity rather than moving to a parent screen.
				finish();
				return true;
			}
	    }
		
	    return super.onOptionsItemSelected(item);
	}	
}
