/*
 * Shows the current account's web albums as a grid of cards and offers album actions: edit,
 * delete, download, cache, share, invite, set as default, plus sort, filter, quota, slideshow and
 * account change. ItemAdapter reads the album list from the base fragment through
 * getItemList(true) and keeps it until notifyDataSetChanged, so every filter, sort or default
 * change is followed by that call to rebuild the cards. Per-album actions are reached from the
 * card's expander popup and mostly hand the album to another activity or to a background service
 * as an intent extra. Deletion runs in DeleteTask and then reloads the list with loadLiveItems(1).
 */
package com.lanvelix.micasa.ui.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.compat.AsyncTask;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.StateManager;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.Quota;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.models.WebAlbumList;
import com.lanvelix.micasa.models.WebPhoto;
import com.lanvelix.micasa.net.AlbumProxy;
import com.lanvelix.micasa.services.MediaDownloadService;
import com.lanvelix.micasa.services.WebPhotoCacheService;
import com.lanvelix.micasa.ui.activities.ModalContainer;
import com.lanvelix.micasa.ui.activities.SelectorContainer;
import com.lanvelix.micasa.ui.activities.SlideShowContainer;
import com.lanvelix.micasa.ui.activities.base.ActionBarActivity;
import com.lanvelix.micasa.ui.activities.base.AuthenticatedActivity;
import com.lanvelix.micasa.ui.components.WebImageView;
import com.lanvelix.micasa.ui.fragments.base.WebAlbumFragment;
import com.lanvelix.micasa.ui.interfaces.AccountChangeListener;
import com.lanvelix.micasa.ui.interfaces.AuthenticationCompleteListener;

import java.io.File;
import java.util.ArrayList;

/**
 * The base fragment supplies the account, the album list, filter, sort, default album id, grid,
 * thumbnail size and cache path used throughout.
 */
public class WebAlbumSelector extends WebAlbumFragment {

    // @formatter:off
    // =============================================================================================
    // properties
    // =============================================================================================
    // @formatter:on

    private int mDefaultAlbumColor;

    // @formatter:off
    // =============================================================================================
    // life cycle
    // =============================================================================================
    // @formatter:on

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    /**
     * The default-album color is read before the adapter is built and the first load runs, because
     * getView tints the default album with it. The adapter is created here rather than in onCreate
     * because its constructor reads getAccount().
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // When viewing another user's public albums, the title shows that user's name instead of
        // the generic albums label.
        if (getAccount().isImpersonating()) {
            setTitle(getAccount().getUserName());
        } else {
            setTitle(R.string.menu_web_albums);
        }

        // nowhere else to put this...
        mDefaultAlbumColor = getActivity().getResources().getColor(R.color.default_album);

        // we need a preloaded adapter
        setAdapter(new ItemAdapter(getActivity()));

        // display items
        loadItems(1);
    }

    /**
     * Only delegates; this class adds no state of its own to the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Fits as many card-width columns as the grid's current width allows, with at least one.
     */
    @Override
    protected void onTreeLayout() {
        float minColumnWidth = getActivity().getResources().getDimension(R.dimen.card_width);
        int treeWidth = getGrid().getWidth();
        // The int width divided by the float card width is float division before flooring. For
        // example, with a 1080 px grid and 300 px cards, 1080 / 300 = 3.6 gives 3 columns.
        int numColumns = (int) Math.floor(treeWidth / minColumnWidth);
        // A grid narrower than one card, or one not yet measured at width 0, would give 0 columns,
        // so the minimum is forced to 1.
        if (numColumns == 0) {
            numColumns = 1;
        }
        getGrid().setNumColumns(numColumns);
        Log.d(getClass().getName(), numColumns + " columns");
        // With several columns, small padding is set on both axes. A single column sets only a
        // tiny vertical gap and leaves horizontal spacing as it was.
        if (numColumns > 1) {
            int padding = getActivity().getResources().getDimensionPixelSize(R.dimen.small_padding);
            getGrid().setVerticalSpacing(padding);
            getGrid().setHorizontalSpacing(padding);
        } else {
            int padding = getActivity().getResources().getDimensionPixelSize(R.dimen.tiny_padding);
            getGrid().setVerticalSpacing(padding);
        }
    }

    // @formatter:off
    // =============================================================================================
    // activity result callbacks
    // =============================================================================================
    // @formatter:on

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, so any child started for a result here that returns
        // RESULT_NEEDS_REFRESH, whether the album editor or the photo selector, triggers a live
        // reload.
        if (resultCode == RESULT_NEEDS_REFRESH) {
            // reload live
            loadLiveItems(1);
        }
    }

    // @formatter:off
    // =============================================================================================
    // event handlers
    // =============================================================================================
    // @formatter:on

    private void changeAccount() {
        // The hosting activity must be an AuthenticatedActivity, since both the account dialog and
        // authentication come from it.
        final AuthenticatedActivity activity = (AuthenticatedActivity) getActivity();
        AccountChangeListener listener = new AccountChangeListener() {
            @Override
            public void onAccountChange(PicasaAccount account) {
                Log.d(getClass().getName(), "Account set to " + account.getEmail());
                // The account is set before any load so the reload below fetches the chosen
                // account's albums. With a network, the reload waits until authentication
                // completes.
                setAccount(account);
                if (checkNetwork()) {
                    activity.authenticate(new AuthenticationCompleteListener() {
                        @Override
                        public void onAuthenticationComplete() {
                            loadItems(1);
                        }
                    });
                } else {
                    // no network, load without authenticating
                    loadItems(1);
                }
            }
        };
        // The activity builds the account picker; picking an account calls the listener above.
        AlertDialog.Builder builder = activity.getAccountDialogBuilder(listener);
        builder.show();
    }

    /**
     * Each time the menu is prepared, the search text and the filter are cleared, so the grid
     * returns to the unfiltered list. This happens only when the inflated menu contains the search
     * item.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        MenuItem filterMenu = menu.findItem(R.id.album_search);

        if (filterMenu != null) {
            // clear any previous search text and filter
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(filterMenu);
            if (searchView != null) {
                // Passing false sets the text without submitting it as a query.
                searchView.setQuery(null, false);
            }
            setFilter(null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // menu selection depends on whether the current account
        // represents the managed account or a public account
        // where the permitted actions are more limited
        int resId = R.menu.web_album_selector_opt;
        // isAdded() is checked first so getAccount() is only consulted while attached; otherwise
        // the managed-account menu is inflated.
        if (isAdded() && getAccount().isImpersonating()) {
            resId = R.menu.public_album_selector_opt;
        }
        inflater.inflate(resId, menu);

        // set up the expandable filter search text box
        final MenuItem filterMenu = menu.findItem(R.id.album_search);
        // The search item may be absent from the inflated menu, or may have no action view, so
        // both lookups are null-checked before wiring listeners.
        if (filterMenu != null) {
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(filterMenu);
            if (searchView != null) {
                searchView.setIconifiedByDefault(true);
                MenuItemCompat.setOnActionExpandListener(filterMenu,
                        new MenuItemCompat.OnActionExpandListener() {
                            @Override
                            public boolean onMenuItemActionExpand(MenuItem item) {
                                // Returning true lets the search box expand.
                                return true;
                            }

                            @Override
                            public boolean onMenuItemActionCollapse(MenuItem item) {
                                // Collapsing the search box drops the filter and rebuilds the
                                // adapter's list.
                                setFilter(null);
                                getAdapter().notifyDataSetChanged();
                                return true;
                            }
                        });
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Text is applied as a filter only while the search box is expanded, so
                        // query changes made while it is collapsed leave the filter alone.
                        if (MenuItemCompat.isActionViewExpanded(filterMenu)) {
                            setFilter(query);
                            getAdapter().notifyDataSetChanged();
                        }
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (MenuItemCompat.isActionViewExpanded(filterMenu)) {
                            setFilter(newText);
                            // Unlike the submit handler, this one checks for a null adapter before
                            // notifying.
                            if (getAdapter() != null) {
                                getAdapter().notifyDataSetChanged();
                            }
                        }
                        return true;
                    }
                });
            }
        }

        // The base class is called after this menu is inflated, so anything it adds comes after
        // these items.
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class gets the first chance at every item; only items it leaves unhandled reach
        // this switch, and unknown ids return false.
        if (!super.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case R.id.action_sort:
                    promptSort();
                    return true;
                case R.id.refresh:
                    // Refresh calls loadItems with 2, unlike the 1 used on first display and after
                    // an account change.
                    loadItems(2);
                    return true;
                case R.id.slideshow:
                    startSlideShow();
                    return true;
                case R.id.account:
                    changeAccount();
                    return true;
                case R.id.add:
                    // A null album skips the locked check in edit, and the editor is opened with a
                    // null webAlbum extra.
                    edit(null);
                    return true;
                case R.id.quota:
                    showQuota();
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Displays the quick action menu as a popup menu anchored to a view
     *
     * @param album to be acted upon
     */
    private void showQuickActionMenu(final WebAlbum album, View anchor) {
        // Public albums of another user get the social context menu; the account's own albums get
        // the full one. Ids not listed in the switch report the click as unhandled.
        boolean isImpersonating = getAccount().isImpersonating();
        PopupMenu popup = new PopupMenu(getContext(), anchor);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = true;
                switch (item.getItemId()) {
                    case R.id.action_delete:
                        prepareDelete(album);
                        break;
                    case R.id.action_download:
                        confirmDownload(album);
                        break;
                    case R.id.action_copy_link:
                        copyLink(album);
                        break;
                    case R.id.action_edit:
                        edit(album);
                        break;
                    case R.id.action_set_default:
                        setDefault(album);
                        break;
                    case R.id.action_send_album_invite:
                        sendInvite(album);
                        break;
                    case R.id.action_share_link:
                        shareLink(album);
                        break;
                    case R.id.action_cache:
                        promptCache(album);
                        break;
                    default:
                        handled = false;
                }
                return handled;
            }
        });
        popup.inflate(isImpersonating ? R.menu.web_album_selector_social_ctx
                : R.menu.web_album_selector_ctx);
        popup.show();
    }

    /**
     * Dialog form of the quick actions. The keys array is both the label source and the dispatch
     * table: the tapped position indexes back into it to recover the string resource id. Public
     * albums offer four actions, the account's own albums eight.
     */
    private void showQuickActionMenu(final WebAlbum item) {

        boolean isImpersonating = getAccount().isImpersonating();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final int[] keys;
        if (isImpersonating) {
            // impersonating a public album
            keys = new int[] {
                    R.string.action_download,
                    R.string.action_send_album_invite,
                    R.string.action_share_link,
                    R.string.action_copy_link
            };
        } else {
            // managing albums belonging to the current account
            keys = new int[] {
                    R.string.action_edit,
                    R.string.action_set_default,
                    R.string.action_download,
                    R.string.action_delete,
                    R.string.action_send_album_invite,
                    R.string.action_share_link,
                    R.string.action_copy_link,
                    R.string.action_cache
            };
        }
        // The labels come out in the same order as keys, so dialog position n always maps to
        // keys[n].
        CharSequence[] choices = getCharSequences(keys);
        builder.setItems(choices, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // For example, in the public list, position 1 gives action_send_album_invite and
                // calls sendInvite.
                int key = keys[which];

                switch (key) {
                    case R.string.action_cache:
                        promptCache(item);
                        break;
                    case R.string.action_copy_link:
                        copyLink(item);
                        break;
                    case R.string.action_delete:
                        prepareDelete(item);
                        break;
                    case R.string.action_download:
                        confirmDownload(item);
                        break;
                    case R.string.action_edit:
                        edit(item);
                        break;
                    case R.string.action_send_album_invite:
                        sendInvite(item);
                        break;
                    case R.string.action_set_default:
                        setDefault(item);
                        break;
                    case R.string.action_share_link:
                        shareLink(item);
                        break;
                    default:
                        break;
                }

            }

        });

        builder.setTitle(item.getTitle());
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Stores the picasa album id of the specified item as the default
     * album for the current account in preferences
     *
     * @param item
     *            the album to set as the default
     */
    private void setDefault(WebAlbum item) {
        // Both the stored preference and the fragment's in-memory id are updated. Any failure is
        // logged and swallowed, and the adapter is still notified below.
        try {
            // persist setting in preferences
            SettingsManager.setDefaultAlbumId(getActivity(), getAccount(), item.getId());

            // cache in memory by the fragment
            setDefaultAlbumId(item.getId());

        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        }
        // getView works out the default album again on the next bind, so the title and description
        // tint move to the new default.
        getAdapter().notifyDataSetChanged();
    }

    /**
     * Sends an invitation to view the album through a chosen email client
     *
     * @param album to be shared
     */
    @SuppressLint("StringFormatInvalid")
    private void sendInvite(WebAlbum album) {
        // The subject takes the title; the body takes the title then the alternate link, in that
        // order of format arguments.
        String subject = String.format(getString(R.string.msg_album_invite_subject),
                album.getTitle());
        String body = String.format(getString(R.string.msg_album_invite_body),
                album.getTitle(), album.getAlternateLink());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(intent,
                getString(R.string.msg_choose_email_client)));
    }

    /**
     * Displays the share intent dialog
     *
     * @param album to be shared
     */
    private void shareLink(WebAlbum album) {
        // Shares the album's alternate link as plain text, using the title as subject, through a
        // chooser with no title.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, album.getAlternateLink());
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, album.getTitle());
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, null));
    }

    /**
     * Copies the album link to the clipboard
     *
     * @param item to be copied
     */
    protected void copyLink(WebAlbum item) {
        // Uses the android.text ClipboardManager, whose setText stores plain text.
        ClipboardManager clipman =
                (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipman.setText(item.getAlternateLink());
        Toast.makeText(getActivity(), R.string.toast_copied_to_clipboard, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Opens editor dialog for web album
     *
     * @param album to edit
     */
    private void edit(WebAlbum album) {
        // When checkNetwork() returns false, nothing else happens here.
        if (checkNetwork()) {
            // A null album, for a new one, skips this check; an existing album that is not
            // editable only gets a toast.
            if (album != null && !album.isEditable()) {
                Toast.makeText(getActivity(), R.string.msg_web_album_locked,
                        Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(getActivity(), ModalContainer.class);
                intent.putExtra("actionId", ActionBarActivity.ACTION_WEBALBUM_INFO);
                intent.putExtra("webAlbum", album);
                // Started for a result so an editor returning RESULT_NEEDS_REFRESH reloads the
                // list live in onActivityResult.
                startActivityForResult(intent, ActionBarActivity.ACTION_WEBALBUM_INFO);
            }
        }

    }

    /**
     * Displays a download confirmation prompt dialog
     *
     * @param album to be downloaded
     */
    protected void confirmDownload(final WebAlbum album) {

        // Only the positive button starts a download; negative and any other button do nothing.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        download(album);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // do nothing
                        break;
                }
            }

        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The prompt is formatted with the album's photo count so the size of the download is
        // shown before confirming.
        String message = String.format(getString(R.string.prompt_msg_download_photos),
                album.getNumPhotos());
        builder.setTitle(R.string.prompt_title_confirm)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, dialogClickListener)
                .setNegativeButton(android.R.string.no, dialogClickListener);
        builder.show();
    }

    /**
     * Downloads an album (in the background)
     *
     * @param album to download
     */
    private void download(WebAlbum album) {
        // download the contents of this album in the background
        Intent downloadPhotosIntent = new Intent(getActivity(), MediaDownloadService.class);
        // The whole album goes to the service as an extra, with request type DOWNLOAD_ALBUM.
        downloadPhotosIntent.putExtra("requestType", MediaDownloadService.DOWNLOAD_ALBUM);
        // The album itself goes as the "album" extra; the service works out the photos from it.
        downloadPhotosIntent.putExtra("album", album);
        getActivity().startService(downloadPhotosIntent);
        // The toast appears as soon as the service is started and says nothing about whether the
        // download finishes.
        Toast.makeText(getActivity(), R.string.msg_downloading, Toast.LENGTH_SHORT).show();
    }

    /**
     * Prepares for deleting an album
     *
     * @param album
     */
    private void prepareDelete(WebAlbum album) {
        // Checks run in order: network, then editable, then empty. Only an editable album with
        // zero photos reaches the confirmation, so one with 3 photos gets the not-empty toast
        // instead.
        if (checkNetwork()) {
            if (album != null && !album.isEditable()) {
                Toast.makeText(getActivity(), R.string.msg_web_album_locked,
                        Toast.LENGTH_LONG).show();
            } else if (album.getNumPhotos() > 0) {
                Toast.makeText(getActivity(), R.string.msg_web_album_not_empty,
                        Toast.LENGTH_LONG).show();
            } else {
                confirmDelete(album);
            }
        }
    }

    /**
     * Confirms that the user wishes to delete an album
     *
     * @param album to delete
     */
    private void confirmDelete(final WebAlbum album) {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Deletion runs off the UI thread in DeleteTask, which reloads live on
                        // success.
                        new DeleteTask().execute(album);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // do nothing
                        break;
                }
            }

        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = getString(R.string.msg_confirm_delete_album);
        builder.setTitle(R.string.prompt_title_confirm)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, dialogClickListener)
                .setNegativeButton(android.R.string.no, dialogClickListener);
        builder.show();
    }

    @Override
    protected void onItemClick(int itemIndex) {

        // The index must be inside the current list. Before opening the album, the photo
        // selector's saved scroll position is reset to 0 so the new album opens at the top.
        if (getItemList() != null && getItemList().size() > itemIndex) {

            // reset scroll position for new folders
            StateManager.getInstance().put(WebPhotoSelector.class, "scrollPosition", 0);
            // The album is read through the adapter, the same list the grid shows, so the tapped
            // position matches the card.
            WebAlbum album = (WebAlbum) getAdapter().getItem(itemIndex);

            // we need to pass the container model
            Intent i = new Intent(getActivity(), SelectorContainer.class);
            i.putExtra("actionId", ActionBarActivity.ACTION_WEBPHOTO_SELECTOR);
            i.putExtra("webAlbum", album);
            // The user name is passed so the photo selector works with the same user, including an
            // impersonated one.
            i.putExtra("userName", getAccount().getUserName());
            startActivityForResult(i, ActionBarActivity.ACTION_WEBPHOTO_SELECTOR);
        }
    }

    /**
     * A slideshow starts only when there is at least one album; only the action id is passed, not
     * an album.
     */
    private void startSlideShow() {
        if (getItemList() != null && getItemList().size() > 0) {
            Intent slideshow = new Intent(getActivity(), SlideShowContainer.class);
            slideshow.putExtra("actionId", ActionBarActivity.ACTION_WEBALBUM_SLIDESHOW);
            startActivity(slideshow);
        }
    }

    /**
     * Displays a sort order selection dialog
     */
    private void promptSort() {

        // the keys correspond positionally with the descriptions
        // in the WEB_ALBUM_SORT_LABELS array
        final String[] keys = getResources().getStringArray(R.array.WEB_ALBUM_SORT_VALUES);
        // Scans the sort values from the end for the current sort; i and index step together. For
        // example, with three values and the current sort equal to the second, the loop stops at
        // 1. With no match, index ends at -1, which the dialog shows as no checked item.
        int i = keys.length - 1;
        int index = i;
        while (i >= 0 && !keys[i].equals(getSort())) {
            i--;
            index--;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.action_sort);

        // this shows a list of radio buttons
        builder.setSingleChoiceItems(R.array.WEB_ALBUM_SORT_LABELS, index,
                new DialogInterface.OnClickListener() {
                    // This index is the tapped label's position and shadows the outer index; since
                    // labels and values line up by position, keys[index] is the chosen sort value.
                    public void onClick(DialogInterface dialog, int index) {
                        dialog.dismiss();
                        setSort(keys[index]);
                        getAdapter().notifyDataSetChanged();
                    }
                }
        );

        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Displays the quota
     */
    private void showQuota() {

        // Called with false, unlike the adapter's getItemList(true). Nothing is shown if the list
        // or its quota is missing.
        WebAlbumList list = getItemList(false);
        if (list != null && list.getQuota() != null) {

            Quota quota = list.getQuota();
            // Current and limit are divided by 1048576, so a current value of 52428800 shows as
            // 50; usage is passed unchanged.
            long mb = 1024 * 1024;
            String message = String.format(getString(R.string.msg_quota),
                    (quota.getCurrent() / mb), quota.getUsage(), (quota.getLimit() / mb));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message);
            builder.setTitle(getAccount().getEmail());
            AlertDialog alert = builder.create();
            alert.show();

        }
    }

    private void promptCache(final WebAlbum album) {

        // Only the positive button starts caching; the prompt shows the album's photo count.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        cache(album);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // do nothing
                        break;
                }
            }

        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = String.format(getString(R.string.msg_confirm_cache_album),
                album.getNumPhotos());
        builder.setTitle(R.string.prompt_title_confirm)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, dialogClickListener)
                .setNegativeButton(android.R.string.no, dialogClickListener);
        builder.show();
    }

    /**
     * Triggers a background service to cache the contents of an album
     *
     * @param album contains the items to cache
     */
    protected void cache(WebAlbum album) {
        // The cache service takes a list of albums under "albums", so the single album is wrapped
        // in a one-element ArrayList.
        Intent cache = new Intent(getActivity(), WebPhotoCacheService.class);

        ArrayList<WebAlbum> albums = new ArrayList<WebAlbum>();
        albums.add(album);
        cache.putExtra("albums", albums);
        getActivity().startService(cache);
    }

    // @formatter:off
    // =============================================================================================
    // task helpers
    // =============================================================================================
    // @formatter:on

    /**
     * Asynchronously delete albums with the back-end and refresh data from a live source
     */
    private class DeleteTask extends AsyncTask<WebAlbum, Void, Void> {

        /**
         * Set in doInBackground and read in onPostExecute to pick between an error report and a
         * reload.
         */
        private Exception mException;

        /**
         * Shows the activity's progress indicator while the delete runs.
         */
        @Override
        protected void onPreExecute() {
            ((ActionBarActivity) getActivity()).showProgress(true);
        }

        @Override
        protected Void doInBackground(WebAlbum... albums) {
            try {
                // Only the first album passed to execute is deleted.
                AlbumProxy.delete(getAccount(), albums[0]);
            } catch (Exception e) {
                mException = e;
                Log.e(getClass().getName(), e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the fragment has been detached by the time the task ends, no UI work is done, so
            // progress is neither hidden nor an error shown.
            if (isAdded()) {
                ((ActionBarActivity) getActivity()).showProgress(false);
                if (mException != null) {
                    showException(mException);
                } else {
                    // After a successful delete, the list is reloaded from the live source so the
                    // removed album disappears.
                    loadLiveItems(1);
                }
            }
        }
    }

    // @formatter:off
    // =============================================================================================
    // object helpers
    // =============================================================================================
    // @formatter:on

    protected class ItemAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;
        /**
         * Cached album list, filled lazily by getCount or getItem and replaced on each
         * notifyDataSetChanged.
         */
        private WebAlbumList mItems;
        private boolean mShowCollaborative = false;

        public ItemAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            // The collaborative badge is used only on API 18 (JELLY_BEAN_MR2) or later and only
            // when viewing another user's albums. It is computed once, when the adapter is built.
            mShowCollaborative = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) &&
                    getAccount().isImpersonating();
        }

        @Override
        public void notifyDataSetChanged() {
            // The list is re-read before the superclass notifies observers, so rebinding views see
            // the new filter, sort or contents.
            mItems = getItemList(true);
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (mItems == null) {
                mItems = getItemList(true);
            }
            // A missing list counts as empty, so the grid shows no cards rather than failing.
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public WebAlbum getItem(int position) {
            if (mItems == null) {
                mItems = getItemList(true);
            }
            return mItems == null ? null : mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            long itemId;
            try {
                WebAlbum item = getItem(position);
                // The id is the hash of the album id. If anything fails, such as a null item or
                // id, the position is used instead. hasStableIds() below relies on these ids.
                itemId = item.getId().hashCode();
            } catch (Exception e) {
                Log.e(getClass().getName(), e.toString());
                itemId = position;
            }
            return itemId;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View view, ViewGroup container) {

            final WebAlbum item = getItem(position);

            final boolean isDefault;

            // With no stored default id, the album whose type is "Default" is treated as the
            // default. Once an id is set, only the album with that exact id is, so after
            // setDefault a different album is tinted.
            if (getDefaultAlbumId() == null) {
                // no id set yet, the default is the album of type "Default"
                isDefault = "Default".equals(item.getAlbumType());
            } else {
                // we have a default id, this item is the default album if it matches the key
                isDefault = item.getId().equals(getDefaultAlbumId());
            }

            // Recycled card views are reused; every field below is reset on each bind, so no state
            // from another album carries over.
            if (view == null) {
                view = mInflater.inflate(R.layout.view_web_album, container, false);
            }

            WebImageView image = (WebImageView) view.findViewById(R.id.image);
            WebPhoto thumb = item.getThumbnail();
            // The thumbnail is loaded at the fragment's thumbnail size, with a cache file named by
            // the photo's Picasa id under the media cache path.
            WebPhoto.LoadInfo loadInfo = thumb.getThumbnailLoadInfo(getThumbnailSize(),
                    new File(getMediaCachePath(), thumb.getPicasaId()));
            image.load(loadInfo);

            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(item.getTitle());

            // The default album's title and description use the default-album color; all others
            // are white.
            title.setTextColor(isDefault ? mDefaultAlbumColor : Color.WHITE);

            TextView description = (TextView) view.findViewById(R.id.description);
            description.setText(item.getDescription());
            description.setTextColor(isDefault ? mDefaultAlbumColor : Color.WHITE);

            TextView itemCount = (TextView) view.findViewById(R.id.item_count);
            itemCount.setText(Integer.toString(item.getNumPhotos()));

            View shared = view.findViewById(R.id.collaborative);
            // The badge shows only when the adapter allows it and the album is collaborative;
            // otherwise it is removed from layout.
            shared.setVisibility(mShowCollaborative && item.isCollaborative() ? View.VISIBLE : View.GONE);

            View expander = view.findViewById(R.id.expander);
            // Each bind sets a new listener capturing this position's album, so a recycled view's
            // expander opens the menu for the album it now shows.
            expander.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showQuickActionMenu(item, v);
                }
            });
            return view;
        }
    }
}
