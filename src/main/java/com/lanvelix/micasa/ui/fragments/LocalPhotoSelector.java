/*
 * Shows a grid of local photos chosen by a LocalMediaFilter taken from the launching Intent, and
 * lets the user filter, sort, rescan, delete and upload them. Settings are read once when the
 * activity is created. Deletes and filter or sort changes all end in loadItems, which runs
 * ItemLoadTask to query LocalPhotoHelper off the UI thread and hand the list to the base class.
 * The shared mFilter carries the sort and the extra clause into each query, and it is passed on to
 * the browser when an item is clicked.
 */
package com.lanvelix.micasa.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.compat.AsyncTask;
import com.lanvelix.micasa.db.LocalMediaFilter;
import com.lanvelix.micasa.db.LocalPhotoHelper;
import com.lanvelix.micasa.managers.MediaRescanQueue;
import com.lanvelix.micasa.managers.PhotoUploadQueue;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.LocalMedia;
import com.lanvelix.micasa.models.LocalMediaUploadInfo;
import com.lanvelix.micasa.services.MediaRescanService;
import com.lanvelix.micasa.services.PhotoUploadService;
import com.lanvelix.micasa.services.UploadService;
import com.lanvelix.micasa.ui.activities.BrowserContainer;
import com.lanvelix.micasa.ui.activities.base.ActionBarActivity;
import com.lanvelix.micasa.ui.fragments.base.LocalMediaSelector;

import java.util.ArrayList;

/**
 * Allows the user to navigate through the local album and perform
 * some basic operations on it, like selecting items for multiple uploads.
 */
public class LocalPhotoSelector extends LocalMediaSelector {

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Settings go into inherited fields: the sort id feeds getSort, and mDefaultAlbumId becomes
    // the target album of every upload.
    mSortId = SettingsManager.getLocalPhotoSort(getActivity());
    mPromptForAlbum = SettingsManager.getPromptForAlbum(getActivity());
    mDefaultAlbumId = SettingsManager.getDefaultAlbumId(getActivity());
    mPromptForCaption = SettingsManager.getPromptForDescriptionOnManualUpload(getActivity());
    mCacheRoot = SettingsManager.getLocalPhotoCachePath(getActivity());
    setAdapter(new ImageAdapter(getActivity()));
    Intent intent = getActivity().getIntent();
    // Items load only when the Intent names this selector's action and carries a filter; otherwise
    // mFilter is left as it was and nothing is queried here.
    if (intent != null) {
      if (intent.getIntExtra("actionId", 0) == ActionBarActivity.ACTION_LOCALPHOTO_SELECTOR
          && intent.hasExtra("filter")) {
        mFilter = (LocalMediaFilter) intent.getSerializableExtra("filter");
        setTitle(mFilter.getTitle());
        loadItems(2);
      }
    }
  }

  @Override
  public void loadItems(int refreshMode) {
    // Each call starts a new ItemLoadTask, which reads mFilter and mSortId when it runs.
    new ItemLoadTask().execute((Void)null);
  }

  private String getSort() {
    // Maps mSortId to an ORDER BY string: 1, 2 and 3 give oldest first, title A to Z and title Z
    // to A; any other id, 0 included, gives newest first by date taken.
    String sort;
    switch (mSortId) {
      case 1:
        sort = "datetaken ASC";
        break;
      case 2:
        sort = "title ASC";
        break;
      case 3:
        sort = "title DESC";
        break;
      default:
        sort = "datetaken DESC";
    }
    return sort;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_localphoto_selector_opt, menu);
    // Sorting is hidden when there is no filter or the filter has a positive limit, which matches
    // ItemLoadTask: it only applies the sort when the limit is zero or less.
    if (mFilter == null || mFilter.getLimit() > 0) {
      menu.findItem(R.id.action_sort).setVisible(false);
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean success = true;
    switch (item.getItemId()) {
      case R.id.action_filter:
        showFilterDialog();
        break;
      case R.id.action_refresh:
        loadItems(2);
        break;
      case R.id.action_sort:
        showSortDialog();
        break;
      case R.id.action_rescan:
        rescan();
        break;
      default:
        success = false;
    }
    // Returns false for unhandled ids so the menu event is not treated as consumed.
    return success;
  }

  @Override
  protected void upload() {
    ArrayList<LocalMediaUploadInfo> items = new ArrayList<LocalMediaUploadInfo>();
    // Each selected item is wrapped with the default album id, and the whole batch is pushed to
    // the queue before the service start request is sent.
    for (Object item : getSelectedItems()) {
      LocalMedia photo = (LocalMedia) item;
      LocalMediaUploadInfo info = new LocalMediaUploadInfo(photo, mDefaultAlbumId);
      items.add(info);
    }
    PhotoUploadQueue.getInstance().push(items);
    Intent intent = new Intent(getActivity(), PhotoUploadService.class);
    intent.putExtra("requestType", UploadService.UPLOAD_MANY);
    getActivity().startService(intent);
    Toast.makeText(getActivity(), R.string.toast_launch_upload, Toast.LENGTH_SHORT).show();
  }
  
  private void rescan() {
    // Queues every listed item for MediaRescanService, not just the selected ones.
    ArrayList<LocalMedia> items = (ArrayList<LocalMedia>) getItemList();
    MediaRescanQueue.getInstance().push(items);
    Intent intent = new Intent(getActivity(), MediaRescanService.class);
    getActivity().startService(intent);
    Toast.makeText(getActivity(), R.string.action_rescan, Toast.LENGTH_LONG).show();
  }
  
  @Override
  protected void delete() {
    LocalMedia[] photos = getSelectedItems().toArray(new LocalMedia[0]);
    new ItemDeleteTask().execute(photos);
  }

  private void showSortDialog() {
    String[] items  = getResources().getStringArray(R.array.MEDIA_SORT_LABELS);
    int selectedIndex = SettingsManager.getLocalPhotoSort(getActivity());
    AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
    ab.setTitle(R.string.action_sort);
    // The checked row is the saved sort id, and the tapped position becomes the new id, so
    // MEDIA_SORT_LABELS must list its entries in the order getSort numbers them.
    ab.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        onSortChange(which);
        dialog.dismiss();
      }
    });
    ab.show();
  }

  private void onSortChange(int newSort) {
    mSortId = newSort;
    // The new sort is saved before reloading, so it is restored the next time onActivityCreated
    // reads it.
    SettingsManager.setLocalPhotoSort(getActivity(), mSortId);
    loadItems(2);
  }

  private class ItemLoadTask extends AsyncTask<Void,Void,ArrayList<LocalMedia>> {

    @Override
    protected void onPreExecute() {
      showProgress(PROGRESS_ON);
    }

    @Override
    protected ArrayList<LocalMedia> doInBackground(Void...params) {
      ArrayList<LocalMedia> items = null;
      Context context = getActivity();
      // With no activity or no filter the task returns null, which onPostExecute shows as empty.
      if (context != null && mFilter != null) {
        if (mFilter.getLimit() <= 0) {
          mFilter.setSort(getSort());
        }
        items = LocalPhotoHelper.list(context, mFilter);
      }
      return items;
    }

    @Override
    protected void onPostExecute(ArrayList<LocalMedia> result) {
      // Results that arrive after the fragment is detached are dropped.
      if (isAdded()) {
        int status = PROGRESS_OFF;
        // Null and empty results both show PROGRESS_EMPTY. Any other result shows PROGRESS_OFF.
        if (result == null || result.size() == 0) {
          status = PROGRESS_EMPTY;
        }
        showProgress(status);
        setItemList(result);
        showItems();
      }
    }
  }

  private void showFilterDialog() {
    if (mFilter == null) {
      return;
    }
    String[] items = {getString(R.string.label_filter_all), getString(R.string.label_filter_not_uploaded)};
    // Row 1 is checked when any extra clause is set.
    int i = mFilter.getExtraFilter() != null ? 1 : 0;
    AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
    ab.setTitle(R.string.label_contact_show_albums);
    ab.setSingleChoiceItems(items, i, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        onFilterChange(which);
        dialog.dismiss();
      }
    });
    ab.show();
  }

  protected void onFilterChange(int which) {
    String s = null;
    // Position 0 clears the extra clause; any other position restricts the query to rows whose
    // picasa_id is null, the row labelled as not uploaded.
    if (which == 0) {
      s = null;
    }
    else {
      s = "picasa_id IS NULL";
    }
    mFilter.setExtraFilter(s);
    loadItems(2);
  }

  @Override
  protected void onItemClick(int itemIndex) {
    // The browser is started for a result with request code 24, given the tapped index and the
    // same filter object.
    Intent intent = new Intent(getActivity(), BrowserContainer.class);
    intent.putExtra("actionId", ActionBarActivity.ACTION_LOCALPHOTO_BROWSER);
    intent.putExtra("itemIndex", itemIndex);
    intent.putExtra("filter", mFilter);
    startActivityForResult(intent, 24);
  }

  private class ItemDeleteTask extends AsyncTask<LocalMedia,Void,Void> {

    @Override
    protected void onPreExecute() {
      showProgress(PROGRESS_ON);
    }

    @Override
    protected Void doInBackground(LocalMedia...photos) {
      // Each photo is deleted on its own; one that throws is logged and the rest still run, and
      // the list reloads afterwards.
      for (LocalMedia photo : photos) {
        try {
          LocalPhotoHelper.delete(getActivity(), photo.getMediaStoreId());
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
        showProgress(PROGRESS_OFF);
        loadItems(2);
      }
    }
  }
}
