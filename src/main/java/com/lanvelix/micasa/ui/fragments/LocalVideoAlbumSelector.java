/*
 * Lists local video groups as LocalMediaFilter items, either the store's albums or time ranges,
 * according to the saved grouping. ItemListTask builds and shows the list, then FilterInfoTask
 * asks LocalVideoHelper for aggregated info on each filter and redraws. Tapping a group opens
 * SelectorContainer on the video selector with that group's filter.
 */
package com.lanvelix.micasa.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.compat.AsyncTask;
import com.lanvelix.micasa.db.LocalMediaFilter;
import com.lanvelix.micasa.db.LocalVideoHelper;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.StateManager;
import com.lanvelix.micasa.ui.activities.SelectorContainer;
import com.lanvelix.micasa.ui.activities.base.ActionBarActivity;
import com.lanvelix.micasa.ui.fragments.base.LocalMediaAlbumSelector;

import java.util.ArrayList;

public class LocalVideoAlbumSelector extends LocalMediaAlbumSelector {

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setTitle(R.string.menu_local_videos);
    // The saved grouping must be set before the first load, since both the list task and getSort
    // read it.
    setGroupById(SettingsManager.getLocalVideoGroup(getActivity()));
    setAdapter(new LocalMediaAlbumSelector.ItemAdapter(getActivity()));
    loadItems(2);
  }

  @Override
  public void loadItems(int refreshMode) {
    // Each call starts a new ItemListTask.
    new ItemListTask().execute((Void)null);
  }

  @Override
  protected void onFilterChange(LocalMediaFilter filter) {
    StateManager stateManager = StateManager.getInstance();
    // The video selector's stored scroll position is reset to 0 before it is opened with the new
    // filter.
    stateManager.put(LocalVideoSelector.class, "scrollPosition", 0);
    Intent intent = new Intent(getActivity(), SelectorContainer.class);
    intent.putExtra("actionId", ActionBarActivity.ACTION_LOCALVIDEO_SELECTOR);
    intent.putExtra("filter", filter);
    startActivityForResult(intent, REQUEST_SELECTOR);
  }

  private void getFilterInfo(LocalMediaFilter[] filters) {
    new FilterInfoTask().execute(filters);
  }

  @Override
  protected String getSelectionField() {
    // GROUP_BY_DATE_TAKEN selects by date taken. Every other grouping selects by date added.
    return getGroupById() == GROUP_BY_DATE_TAKEN ? "datetaken" : "date_added";
  }

  @Override
  protected void storeGroupBy(int groupById) {
    // Persists the grouping so the next onActivityCreated restores it.
    SettingsManager.setLocalVideoGroup(getActivity(), groupById);
  }

  /**
   * GROUP_BY_DATE_ADDED sorts by date added, GROUP_BY_DATE_TAKEN by date taken, and anything
   * else by _id, all newest first.
   */
  @Override
  protected String getSort() {
    String sort;
    switch (getGroupById()) {
      case GROUP_BY_DATE_ADDED:
        sort = "date_added DESC";
        break;
      case GROUP_BY_DATE_TAKEN:
        sort = "datetaken DESC";
        break;
      default:
        sort = "_id DESC";
    }
    return sort;
  }

  private class FilterInfoTask extends AsyncTask<LocalMediaFilter, Void, Void> {

    @Override
    protected Void doInBackground(LocalMediaFilter... filters) {
      // Filters are handled one by one; one that throws is logged and the rest still run. Once all
      // are done, the list is redrawn if the fragment is still attached.
      for (LocalMediaFilter filter : filters) {
        try {
          LocalVideoHelper.getAggregatedInfo(getActivity(), filter);
        }
        catch (Exception ex) {
          Log.e(getClass().getName(), ex.toString());
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void v) {
      if (isAdded()) {
        showItems();
      }
    }
  }

  private class ItemListTask extends AsyncTask<Void,Void, ArrayList<LocalMediaFilter>> {
    private Exception mException;

    @Override
    protected void onPreExecute() {
      showProgress(PROGRESS_ON);
    }

    @Override
    protected ArrayList<LocalMediaFilter> doInBackground(Void... params) {
      ArrayList<LocalMediaFilter> items = null;
      try {
        // GROUP_BY_ALBUM lists the store's albums. Other groupings build time-range filters.
        if (getGroupById() == GROUP_BY_ALBUM) {
          items = LocalVideoHelper.getAlbums(getActivity());
        }
        else {
          items = getTimeFilter();
        }
      }
      catch (Exception ex) {
        // On failure items stays null, and the exception is kept for onPostExecute to show.
        mException = ex;
        Log.e(getClass().getName(), ex.toString());
      }
      return items;
    }

    @Override
    protected void onPostExecute(ArrayList<LocalMediaFilter> result) {
      if (isAdded()) {
        showProgress(PROGRESS_OFF);
        // The list is shown first, even when it is null; per-filter info is fetched only for a
        // non-null result, after the list is on screen.
        setItemList(result);
        showItems();
        if (mException != null) {
          showException(mException);
        }
        if (result != null) {
          LocalMediaFilter[] filters = result.toArray(new LocalMediaFilter[0]);
          getFilterInfo(filters);
        }
      }
    }
  }
}
