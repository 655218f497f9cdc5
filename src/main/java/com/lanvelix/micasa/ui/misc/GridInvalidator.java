/*
 * A Handler that redraws a grid's item views on every message it receives, whatever the message
 * holds.
 */
package com.lanvelix.micasa.ui.misc;

import android.os.Handler;
import android.os.Message;
import android.widget.GridView;

import java.lang.ref.WeakReference;

public class GridInvalidator extends Handler{
	
	/**
	 * Held weakly so queued messages do not keep the grid alive; once it has been collected,
	 * messages are ignored.
	 */
	private WeakReference<GridView> mGrid;
	
	public GridInvalidator(GridView grid){
		mGrid = new WeakReference<GridView>(grid);
	}
	
	@Override
	public void handleMessage (Message msg){
		GridView grid = mGrid.get();
		if (grid!=null){
			grid.invalidateViews();
		}
	}

}
