/*
 * Pages through local videos that match mFilter, one per screen, and each page shows a zoomable
 * preview and a play button that opens LocalVideoPlayer. ItemLoadTask loads the list through
 * LocalVideoHelper, and the menu offers upload, share and delete for the page in view. Deleting
 * removes the item from the shown list at once, while the store deletion runs in the background.
 */
package com.lanvelix.micasa.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.compat.AsyncTask;
import com.lanvelix.micasa.db.LocalVideoHelper;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.VideoUploadQueue;
import com.lanvelix.micasa.models.LocalMedia;
import com.lanvelix.micasa.models.LocalMediaUploadInfo;
import com.lanvelix.micasa.models.Size;
import com.lanvelix.micasa.services.UploadService;
import com.lanvelix.micasa.services.VideoUploadService;
import com.lanvelix.micasa.ui.activities.LocalVideoPlayer;
import com.lanvelix.micasa.ui.components.LocalImageView;
import com.lanvelix.micasa.ui.components.ZoomableImageAdapter;
import com.lanvelix.micasa.ui.fragments.base.LocalMediaBrowser;

public class LocalVideoBrowser extends LocalMediaBrowser {

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mSortId = SettingsManager.getLocalVideoSort(getActivity());
    // Without a filter no adapter is set and nothing loads; with one, the saved sort is written
    // into it only when its limit is zero or less.
    if (mFilter != null) {
      if (mFilter.getLimit() <= 0) {
        mFilter.setSort(getSort());
      }
      setAdapter(new ItemAdapter(getActivity()));
      loadItems(2);
    }
  }

  @Override
  protected void loadItems(int loadMode) {
    (new ItemLoadTask()).execute();
  }

  private void playVideo(LocalMedia item) {
    try {
      Intent intent = new Intent(getActivity(), LocalVideoPlayer.class);
      intent.putExtra("video", item);
      startActivity(intent);
    }
    catch (Exception ex) {
      Log.e(getClass().getName(), ex.toString());
    }
  }

  @Override
  public void onPageSelected(int position) {
    super.onPageSelected(position);
    // The caption follows the page in view, using the title of that list entry.
    setCaption(getItemList().get(position).getTitle());
  }

  private String getSort() {
    // Uses the same mapping as the photo selector: 1, 2 and 3 give oldest first, title A to Z and
    // title Z to A; any other id gives newest first by date taken.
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
    inflater.inflate(R.menu.local_video_opt, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean success = true;
    switch (item.getItemId()) {
      case R.id.action_upload:
        // Upload goes through promptForCaption rather than calling upload directly.
        promptForCaption();
        break;
      case R.id.action_share:
        share();
        break;
      case R.id.action_delete:
        confirmDelete();
        break;
      default:
        success = false;
    }
    return success;
  }

  @Override
  protected void upload() {
    LocalMedia item = getCurrentItem();
    // Only items whose getFileSize() is below 100000000 are queued: 99,999,999 is uploaded, while
    // 100,000,000 or more shows the too-big message.
    if (item.getFileSize() < 100000000L) {
      LocalMediaUploadInfo info = new LocalMediaUploadInfo(item, mDefaultAlbumId);
      VideoUploadQueue.getInstance().push(info);
      Intent intent = new Intent(getActivity(), VideoUploadService.class);
      intent.putExtra("requestType", UploadService.UPLOAD_MANY);
      getActivity().startService(intent);
      Toast.makeText(getActivity(), R.string.toast_launch_upload, Toast.LENGTH_SHORT).show();
    }
    else {
      Toast.makeText(getActivity(), R.string.msg_file_too_big, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected void delete() {
    // The adapter's current page is made the current item first, so getCurrentItem returns the
    // video on screen.
    int index = getAdapter().getPosition();
    setItemIndex(index);
    LocalMedia item = getCurrentItem();
    LocalMedia[] items = {item};
    new ItemDeleteTask().execute(items);
    // The activity result is marked RESULT_NEEDS_REFRESH, and the item is dropped from the list
    // right away without waiting for the background deletion.
    getActivity().setResult(RESULT_NEEDS_REFRESH);
    getItemList().remove(item);
    showItems();
  }

  private class ItemDeleteTask extends AsyncTask<LocalMedia,Void,Void> {

    @Override
    protected Void doInBackground(LocalMedia...photos) {
      // Each video is deleted on its own; one that throws is logged and the rest still run.
      for (LocalMedia photo : photos) {
        try {
          LocalVideoHelper.delete(getActivity(), photo.getMediaStoreId());
        }
        catch (Exception ex) {
          Log.e(LocalPhotoSelector.class.getName(), ex.toString());
        }
      }
      return null;
    }
  }

  private class ItemLoadTask extends AsyncTask<Void,Void,Void> {

    @Override
    protected Void doInBackground(Void... params) {
      Context context = getActivity();
      if (context != null) {
        setItemList(LocalVideoHelper.list(context, mFilter));
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      if (isAdded()) {
        showItems();
      }
    }
  }

  private class ItemAdapter extends ZoomableImageAdapter {
    private final LayoutInflater mInflater;

    public ItemAdapter(Context context) {
      mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      // A null list counts as zero pages.
      return getItemList() == null ? 0 : getItemList().size();
    }

    @SuppressLint("InflateParams")
    @Override
    public Object instantiateItem(View collection, int position) {
      View view = mInflater.inflate(R.layout.view_localvideo, null);
      ((ViewPager) collection).addView(view, 0);

      // The item is final so the play button's listener opens the video of this page; the preview
      // is requested at 384 by 384.
      final LocalMedia item = getItemList().get(position);
      LocalMedia.LoadInfo loadInfo = item.getImageLoadInfo(new Size(384, 384));
      LocalImageView image = (LocalImageView) view.findViewById(R.id.image);
      image.setProgressBar(view.findViewById(R.id.progressBar));
      image.load(loadInfo);
      image.setZoomable(true);

      View playButton = view.findViewById(R.id.play);
      playButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          playVideo(item);
        }
      });
      // The page view itself is returned as the pager's key object.
      return view;
    }
  }
}
