/*
 * Shows the account's writable web albums as a one-column list from which the user picks one, and
 * returns that album's id to the calling activity. Once the activity exists, the selection is
 * seeded from the stored default album id, read-only albums are hidden, an ItemAdapter is
 * installed and the first page is loaded. Tapping a row stores its id and redraws all rows so the
 * highlight moves. OK returns the id as TARGET_ALBUM_ID with RESULT_OK, Cancel finishes with
 * RESULT_CANCELED, and Add opens a modal album form whose RESULT_FIRST_USER reply triggers a live
 * reload.
 */
package com.lanvelix.micasa.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.models.WebAlbumList;
import com.lanvelix.micasa.models.WebPhoto;
import com.lanvelix.micasa.ui.activities.ModalContainer;
import com.lanvelix.micasa.ui.activities.base.ActionBarActivity;
import com.lanvelix.micasa.ui.components.WebImageView;
import com.lanvelix.micasa.ui.fragments.base.WebAlbumFragment;

import java.io.File;

public class WebAlbumPicker extends WebAlbumFragment {
    /**
     * arguments
     */
    public static final String TARGET_ALBUM_ID = "targetAlbumId";

    /***
     * state
     */
    public String mTargetAlbumId;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setHasOptionsMenu(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If the stored id can't be read, the error is only logged and mTargetAlbumId stays null,
        // so rows fall back to marking the album of type "Default".
        try{
            mTargetAlbumId = SettingsManager.getDefaultAlbumId(getActivity(), getAccount());
        } catch (Exception ex) {
            Log.e(getClass().getName(), ex.toString());
        }
        setHideReadonlyAlbums(true);
        setAdapter(new ItemAdapter(getActivity()));
        loadItems(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  super.onCreateView(inflater, container, savedInstanceState);
        v.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });
        v.findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addAlbum();
            }
        });
        v.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The launching intent is reused as the result, so the caller's own extras come
                // back beside the id; the id is null if nothing was tapped and no default was
                // stored.
                Intent intent = getActivity().getIntent();
                intent.putExtra(TARGET_ALBUM_ID, mTargetAlbumId);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });
        return v;
    }

    @Override
    protected int getFragmentResource() {
        return R.layout.fragment_webalbum_picker;
    }

    @Override
    protected void onTreeLayout() {
        // A single column makes the grid behave as a list, with tiny_padding between rows.
        getGrid().setNumColumns(1);
        int imageMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.tiny_padding);
        getGrid().setVerticalSpacing(imageMargin);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_FIRST_USER from the album form causes a live reload of page 1, so a newly
        // created album appears; other results leave the list untouched.
        if (resultCode == Activity.RESULT_FIRST_USER) {
            loadLiveItems(1);
        }
    }

    @Override
    protected void onItemClick(int position) {
        WebAlbum album = (WebAlbum)getAdapter().getItem(position);
        mTargetAlbumId = album.getId();
        // Refetches the list and redraws every row, so the old highlight clears and the tapped row
        // gains it.
        getAdapter().notifyDataSetChanged();
    }

    /**
     * opens the create album modal window
     */
    private void addAlbum(){
        // start the modal container
        if(checkNetwork()){
            // actionId tells ModalContainer which screen to show; the same constant doubles as the
            // request code. Without a network nothing opens.
            Intent intent = new Intent(getActivity(), ModalContainer.class);
            intent.putExtra("actionId", ActionBarActivity.ACTION_WEBALBUM_INFO);
            this.startActivityForResult(intent, ActionBarActivity.ACTION_WEBALBUM_INFO);
        }
    }

    /**
     * Caches the fragment's item list lazily in mItems and rebuilds it on each
     * notifyDataSetChanged.
     */
    protected class ItemAdapter extends BaseAdapter
    {
        private WebAlbumList mItems;
        private final LayoutInflater mInflater;

        public ItemAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public void notifyDataSetChanged() {
            // The list is refetched before the base call so redrawn rows use current data rather
            // than the list cached at first use.
            mItems = getItemList(true);
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (mItems == null) mItems  = getItemList(true);
            // A list that is still null after fetching counts as empty.
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public WebAlbum getItem(int position) {
            if (mItems == null) mItems  = getItemList(true);
            return mItems == null ? null : mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            WebAlbum item = getItem(position);
            // Row ids are the hash of the album's string id, so one album keeps the same row id
            // across refreshes, which hasStableIds promises.
            return item.getId().hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WebAlbum item = getItem(position);
            boolean selected;
            // For example, with a stored id "abc" only the album whose id is "abc" is marked; with
            // none, any album typed "Default" is.
            if(mTargetAlbumId == null) {
                selected = "Default".equals(item.getAlbumType());
            } else {
                selected = item.getId().equals(mTargetAlbumId);
            }
            View view = convertView;
            if (view == null) {
                // The expander is hidden only on fresh inflation; recycled rows already have it
                // hidden.
                view = mInflater.inflate(R.layout.view_web_album, null);
                // the picker shows no expander
                view.findViewById(R.id.expander).setVisibility(View.GONE);
            }
            // Resource 0 clears the background, so a recycled row that was once selected loses its
            // highlight.
            view.setBackgroundResource(selected?R.drawable.bg_list_item_selected:0);
            WebImageView thumb = (WebImageView)view.findViewById(R.id.image);

            WebPhoto thumbPic = item.getThumbnail();
            // The thumbnail is cached in a file under the media cache path named by the photo's
            // Picasa id.
            WebPhoto.LoadInfo info = thumbPic.getThumbnailLoadInfo(
                    getThumbnailSize(), new File(getMediaCachePath(), thumbPic.getPicasaId()));
            thumb.load(info);


            TextView title = (TextView)view.findViewById(R.id.title);
            title.setText(item.getTitle());

            TextView desc = (TextView)view.findViewById(R.id.description);
            desc.setText(item.getDescription());

            TextView count = (TextView)view.findViewById(R.id.item_count);
            count.setText(Integer.toString(item.getNumPhotos()));
            return view;
        }
    }
}
