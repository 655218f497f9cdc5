/*
 * Builds a launcher screen from two icon grids, each filled from its own menu object, and turns a
 * tapped icon into the start of another screen or a browser view of the help page. onCreate hides
 * the title bar and calls Language.update before initUI inflates the layout and wires both grids.
 * After that, a handler fires 100 ms later and evens out the label heights in both grids. The
 * grids are kept in fields so that this delayed pass can still reach them after initUI has
 * returned.
 */
package com.lanvelix.micasa.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.ui.adapters.MainMenuAdapter;
import com.lanvelix.micasa.ui.menus.BottomMenu;
import com.lanvelix.micasa.ui.menus.IconMenuItem;
import com.lanvelix.micasa.ui.menus.TopMenu;
import com.lanvelix.micasa.ui.misc.Language;

public class Main extends Activity{
	public static final String AVIARY_API_KEY="YOUR_AVIARY_API_KEY";


	private GridView mTopGrid;
	private GridView mBottomGrid;

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Language.update runs before initUI, so it takes effect before any view is inflated or
		// labelled.
		Language.update(this);		
		initUI();
	}


	private void initUI(){
		setContentView(R.layout.main_menu);
		final TopMenu topMenu = new TopMenu();
		mTopGrid = (GridView) findViewById(R.id.top_grid);
		mTopGrid.setAdapter( new MainMenuAdapter(this, topMenu));
		mTopGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter and this listener share the same TopMenu instance, so the click
				// position indexes straight into the menu to get the tapped item.
				Main.this.onMenuItemClick((IconMenuItem) topMenu.get(position));

			}
		});

		final BottomMenu bottomMenu = new BottomMenu();
		mBottomGrid = (GridView) findViewById(R.id.bottom_grid);
		mBottomGrid.setAdapter( new MainMenuAdapter(this,bottomMenu));
		mBottomGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Main.this.onMenuItemClick((IconMenuItem) bottomMenu.get(position));
			}
		});

		try
		{
			// Finally, make the labels of all the icons the same height
			GridEqualizer equalizer = new GridEqualizer();
			// The delay lets the grids lay out their children first; before layout the grid has no
			// children and a TextView reports a line count of 0, so an immediate pass would change
			// nothing.
			equalizer.sendEmptyMessageDelayed(0, 100);
		}
		catch(Exception ex)
		{
			Log.e(getClass().getName(),ex.toString());
		}

	}


	private void onMenuItemClick(IconMenuItem item){
		Intent intent=null;
		// Items are matched by their option id, which is the string resource of their label; an id
		// that no case matches does nothing.
		switch(item.getOptionId()){
		case R.string.menu_settings:				
			intent = new Intent(this, SettingsEditor.class);
			startActivity(intent);
			break;
		case R.string.menu_local_pictures:
			intent = new Intent(this, LocalMediaContainer.class);
			startActivity(intent);
			break;
		case R.string.menu_online_albums:
			intent = new Intent(this, WebAlbumSelector.class);
			startActivity(intent);
			break;
		case R.string.menu_camera:
			intent = new Intent(this, CameraLauncher.class);
			startActivity(intent);
			break;
		case R.string.menu_social:
			intent = new Intent(this, SocialContainer.class);
			startActivity(intent);
			break;
		case R.string.about:
			intent = new Intent(this, About.class);
			startActivity(intent);
			break;
		case R.string.menu_accounts:
			intent = new Intent(this, AccountSelector.class);
			startActivity(intent);
			break;
		case R.string.menu_help:
			// Help does not open a screen of this app; an ACTION_VIEW intent in the browsable
			// category hands the page to a browser.
			intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			Uri uri = Uri.parse("http://help.example/picasa/android/help/");
			intent.setData(uri);
			startActivity(intent);
			break;
		}
	}	

	/**
	 * Created inside initUI on the main thread, so handleMessage also runs there, where changing
	 * views is allowed.
	 */
	private class GridEqualizer extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{			
			try
			{
				equalizeItems(mTopGrid);
				equalizeItems(mBottomGrid);
			}
			catch(Exception ex)
			{
				Log.e(getClass().getName(),ex.toString());
			}
		}
	}

	/**
	 * Works in two passes over the grid's attached children: first it finds the largest label line
	 * count, then it raises shorter labels to that count. For example, labels of 1, 2 and 1 lines
	 * give maxLines 2, so the first and third are set to 2 lines. Labels never shrink, because
	 * maxLines starts at 1.
	 */
	private void equalizeItems(GridView grid)
	{
		try
		{
			int itemCount = grid.getChildCount();

			// First find the item that needs the most lines.
			int maxLines = 1;
			for(int i = 0; i < itemCount; i++)
			{
				TextView textView = (TextView) grid.getChildAt(i).findViewById(R.id.label);
				if(textView.getLineCount() > maxLines)
				{
					maxLines = textView.getLineCount();
				}
			}

			// Next, adjust all the display items so they at least have the 
			// same number of lines
			for(int i = 0; i < itemCount; i++)
			{
				TextView textView = (TextView) grid.getChildAt(i).findViewById(R.id.label);
				if(textView.getLineCount() < maxLines)
				{
					textView.setLines(maxLines);
				}
			}
		}
		catch(Exception ex)
		{
			// Any failure, such as a child without a label view, stops the pass for this grid only
			// and is logged.
			Log.e(getClass().getName(),ex.toString());
		}
	}

}
