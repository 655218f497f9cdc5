/*
 * Base list fragment that holds an item list, its adapter and a list of selected item indices, and
 * turns taps into either opening an item or toggling its selection. While at least one index is
 * selected, a support action mode is kept open. Its custom title button shows the selection count
 * and opens a popup offering select-all. Each change to the selection goes through
 * toggleItemSelection, selectAll or removeSelected, which refresh the adapter and then call
 * onSelectionModeChanged to start, retitle or finish the action mode. Selected indices survive
 * recreation through the saved instance state.
 */
package com.lanvelix.micasa.ui.fragments.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.Size;
import com.lanvelix.micasa.ui.activities.base.ActionBarActivity;

import java.util.ArrayList;

public abstract class SelectorFragment extends ActionFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionMode.Callback {
	public static final int SELECTION_MODE_NONE = 0;
	public static final int SELECTION_MODE_ONE = 1;
	public static final int SELECTION_MODE_MANY = 2;

	public static final String SELECTED_ITEMS = "selectedItems";
	public static final String ITEM_INDEX = "itemIndex";
	
	/**
	 * Set by subclasses; toggleItemSelection, clearSelection and selectAll call it without a null
	 * check, so it must be set before any selection happens.
	 */
	private BaseAdapter mAdapter;
	private ArrayList<?> mItemList;
	private Size mThumbnailSize;
	/**
	 * Non-null only while the selection action mode is open; onDestroyActionMode resets it so the
	 * next selection starts a fresh mode.
	 */
	private ActionMode mActionMode;
	/**
	 * Holds positions into mItemList, not the items themselves, in the order they were selected;
	 * the indices are not re-mapped when mItemList is replaced.
	 */
	private ArrayList<Integer> mSelectedIndices = new ArrayList<Integer>();
	
	public static final boolean USE_LRU = true;
	
	protected int getFragmentResource() {
		return R.layout.fragment_grid_selector;
	}
	
	public abstract void loadItems(int loadMode);
	protected abstract void onItemClick(int itemIndex);

	protected BaseAdapter getAdapter() {
		return mAdapter;
	}

	protected void setAdapter(BaseAdapter adapter) {
		mAdapter = adapter;
	}

	protected ArrayList<?> getItemList() {
		return mItemList;
	}

	/**
	 * Adapter refresh failures are logged rather than thrown, so replacing the list cannot crash
	 * the caller.
	 */
	protected void setItemList(ArrayList<?> mItemList) {
		this.mItemList = mItemList;
		
		try {
			if (getAdapter() != null) {
				getAdapter().notifyDataSetChanged();
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), e.toString());
		}
	}
	
	/**
	 * Maps the selected positions to items in selection order, dropping any position at or beyond
	 * the current list size. For example, selected [4, 1] over a 3-item list gives just the item
	 * at 1. If there is no list, the result is empty.
	 */
	protected ArrayList<?> getSelectedItems() {
		ArrayList<Object> result = new ArrayList<Object>(mSelectedIndices.size());
		
		if (mItemList != null) {
			for (int idx : mSelectedIndices) {
				if (idx < mItemList.size()) {
					Object item = mItemList.get(idx);
					result.add(item);
				}
			}
		}
		
		return result;
	}
	
	protected Size getThumbnailSize() {
		return mThumbnailSize;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(savedInstanceState != null) {
			if (savedInstanceState.containsKey(SELECTED_ITEMS)) {
				// Restoring a non-empty selection reopens the action mode straight away, so the
				// count title reappears after recreation.
				mSelectedIndices = (ArrayList<Integer>)savedInstanceState.getSerializable(SELECTED_ITEMS);
				onSelectionModeChanged();
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mThumbnailSize = SettingsManager.getThumbnailSize(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Only a non-empty selection is stored, so an absent key on restore means nothing was
		// selected.
		if (mSelectedIndices != null && mSelectedIndices.size() > 0) {
			outState.putSerializable(SELECTED_ITEMS, mSelectedIndices);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Returns false and shows a long toast when offline; any error while querying connectivity is
	 * logged and also yields false.
	 */
	protected boolean checkNetwork() {
		boolean result = false;
		
		try {
			result = isNetworkAvailable();
			
			if (!result) {
				Toast.makeText(getActivity(), getText(R.string.toast_no_network), Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), e.toString());
		}
		
		return result;
	}
	
	/**
	 * Derived purely from the count: 0 gives NONE, 1 gives ONE, 2 or more gives MANY.
	 */
	protected int selectionMode() {
		int result = SELECTION_MODE_ONE;
		int selectionCount = mSelectedIndices.size();
		
		if (selectionCount == 0) {
			result = SELECTION_MODE_NONE;
		} else if (selectionCount == 1) {
			result = SELECTION_MODE_ONE;
		} else {
			result = SELECTION_MODE_MANY;
		}
	
		return result;
	}
	
	/**
	 * With the default false, long clicks are ignored, and taps made while a selection exists do
	 * nothing.
	 */
	protected boolean isSelectable() {
		return false;
	}
	
	protected boolean isSelected(int itemIndex) {
		return mSelectedIndices.contains(itemIndex);
	}
	
	/**
	 * The Integer parameter makes remove pick List.remove(Object), deleting the value rather than
	 * a position. With indices [5, 2], toggling 2 leaves [5], whereas remove(int) would try to
	 * delete position 2.
	 */
	private void toggleItemSelection(Integer itemIndex) {
		if (isSelected(itemIndex)) { 
			mSelectedIndices.remove(itemIndex);
		} else {
			mSelectedIndices.add(itemIndex); 
		}
		
		getAdapter().notifyDataSetChanged();
		onSelectionModeChanged();
	}
	
	/**
	 * Does not touch the action mode; callers that need the title or mode updated call
	 * onSelectionModeChanged themselves.
	 */
	protected void clearSelection() {
		mSelectedIndices.clear();
		getAdapter().notifyDataSetChanged();
	}
	
	/**
	 * Replaces any partial selection with every position 0..size-1, so 4 items give [0, 1, 2, 3];
	 * with no list it does nothing.
	 */
	protected void selectAll() {
		if (mItemList != null) {
			mSelectedIndices.clear();
			
			for (int ii = 0; ii < mItemList.size(); ii++) {
				mSelectedIndices.add(ii);
			}
			
			getAdapter().notifyDataSetChanged();
		    onSelectionModeChanged();
		}
	}

	/**
	 * Items are looked up before anything is removed, so the index-to-item mapping is not
	 * disturbed by removals shifting positions. Each item is then removed by equality, meaning the
	 * first equal element in the list goes.
	 */
	protected void removeSelected() {
		ArrayList<Object> selectedItems = (ArrayList<Object>)getSelectedItems(); 
		
		for (Object selectedItem : selectedItems) {
			mItemList.remove(selectedItem);
		}
		
		// The stored indices would now point at shifted positions, so they are dropped. The
		// following call then sees a count of 0 and finishes the action mode.
		clearSelection();

		onSelectionModeChanged();
	}

	/**
	 * With nothing selected, a tap opens the item through the subclass hook; once a selection
	 * exists, taps extend or shrink it instead.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (selectionMode() == SELECTION_MODE_NONE) {
			onItemClick(position);
		} else if (isSelectable()) {
			toggleItemSelection(position);
		}
	}
	
	/**
	 * A long click is what starts a selection from an empty state, followed by a short 50 ms
	 * vibration. A missing or failing vibrator is only logged.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		boolean result = false;

		if (isSelectable()) {
			toggleItemSelection(position);
			
			try {
				Vibrator vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(50);
			} catch (Exception e) {
				Log.e(getClass().getName(), e.toString());
			}

			// Returning true consumes the long press, so the list does not also deliver a regular
			// click for it.
			result = true;
		}

		return result;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		setOptionsMenu(menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);	
	}

	/**
	 * Replaces the mode's title with an inflated button so the count can be tapped to open the
	 * select-all popup. Returning true lets the mode start; a null mode returns false, which stops
	 * it.
	 */
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		boolean result = false;
		
        if (mode != null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View contentView = inflater.inflate(R.layout.view_actionmode_title, null);
            final Button button = (Button)contentView.findViewById(R.id.button_actionmode_title);
            
            button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTitlePopup(v);
				}
			});

            mode.setCustomView(contentView);
            result = true;
        }
        
		return result;
	}
	
	/**
	 * Shows a cancelable, untitled dialog with a select-all button placed just under the anchor.
	 * The button's handler is attached after show, since findViewById on the dialog needs the
	 * content view set.
	 */
	protected void showTitlePopup(View anchor) {
		int[] location = { 0, 0 };
		anchor.getLocationInWindow(location);
		
		final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Picasa_Popup);
	    Window window = dialog.getWindow();
	    WindowManager.LayoutParams wlp = window.getAttributes();
	    
	    wlp.gravity = Gravity.TOP | Gravity.LEFT;
	    // The x position comes from the anchor's window location, but y is only the anchor's
	    // height. For an anchor at x=120 with height 48, the dialog's top-left lands at (120, 48),
	    // which sits right below an anchor at the top of the window.
	    wlp.x = location[0];
	    wlp.y = anchor.getHeight();
	    
	    window.setAttributes(wlp);
	    
	    // Android requires window features to be requested before content is set, so this must
	    // stay ahead of setContentView.
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(R.layout.view_actionmode_select_all);
	    dialog.setCancelable(true);
	    dialog.show();
	    
		Button selectAllButton = (Button)dialog.findViewById(R.id.button_select_all);
	    selectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				selectAll();
			}
		});
	}
	
	/**
	 * Returning false tells the framework the menu was not changed.
	 */
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		boolean result = false;
		
		
		return result;
	}

	/**
	 * No action items are handled here, so every click is reported as unhandled.
	 */
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean result = false;
		
		return result;
	}

	/**
	 * Runs whether the mode was finished by code or dismissed by the user. Clearing the selection
	 * makes dismissing the bar deselect everything.
	 */
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		mActionMode = null;
		clearSelection();
	}
	
	/**
	 * Central sync point between the selection count and the action mode: a count of 0 finishes
	 * it, any other count starts it if needed and shows the count as its title.
	 */
	protected void onSelectionModeChanged() {
		if (selectionMode() == SELECTION_MODE_NONE) {
			if (mActionMode != null) {
				// Finishing leads to onDestroyActionMode, which nulls the field and clears the
				// selection.
				mActionMode.finish();
			}
		} else {
			if (mActionMode == null) {
				// Requires the host activity to be an ActionBarActivity; any other host fails on
				// this cast.
				mActionMode = ((ActionBarActivity)getActivity()).startSupportActionMode(this);
			}
			
			if (mActionMode != null) {
				// The title is the bare count, so three selected items show "3". It goes on the
				// custom button when one was installed by onCreateActionMode, otherwise on the
				// plain mode title.
				String title = Integer.toString(mSelectedIndices.size());
				
				View customView = mActionMode.getCustomView();
				if (customView == null) {
					mActionMode.setTitle(title);
				} else {
					Button button = (Button)customView.findViewById(R.id.button_actionmode_title);
					button.setText(title);
				}
			}
		}
	}
	
	protected ActionMode getActionMode() {
		return mActionMode;
	}
}
