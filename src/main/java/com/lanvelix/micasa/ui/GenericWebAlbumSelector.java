/*
 * Base activity for lists of web albums. Subclasses call getListView to bind the list and then
 * pass fetched albums to showItems, which installs a WebAlbumAdapter carrying the default album id
 * and the thumbnail-cache setting read in onCreate. The remaining helpers each act on one album:
 * mailing an invite, sharing or copying its alternate link, and starting MediaDownloadService to
 * download it.
 */
package com.lanvelix.micasa.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.services.MediaDownloadService;
import com.lanvelix.micasa.ui.adapters.WebAlbumAdapter;
import com.lanvelix.micasa.ui.compat.ActionActivity;

import java.util.ArrayList;

public abstract class GenericWebAlbumSelector extends ActionActivity {
	private boolean mUseCache;
	private ListView mListView;

	public static final String USER_ID = "userId";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read once per creation, so a changed setting reaches new adapters only after the
		// activity is created again.
		mUseCache = SettingsManager.getInstance().getCacheThumbnails(this);
	}

	/**
	 * Uses mListView directly, so getListView must have run first. For a null list the empty label
	 * shows and the previous adapter stays in place, while an empty list gets a new, empty
	 * adapter.
	 */
	protected void showItems(ArrayList<WebAlbum> albums) {
		TextView empty = (TextView) findViewById(R.id.empty);
		empty.setText(R.string.label_no_albums);
		empty.setVisibility(albums == null || albums.size() == 0 ? View.VISIBLE
				: View.GONE);

		if (albums != null) {
			String albumId = SettingsManager.getInstance().getDefaultAlbumId(
					this);

			WebAlbumAdapter adapter = new WebAlbumAdapter(this, albums,
					albumId, mUseCache);
			mListView.setAdapter(adapter);
			mListView.requestFocus();
		}
	}

	protected ListView getListView() {
		if (mListView == null) {
			mListView = (ListView) findViewById(R.id.list);
		}
		return mListView;
	}

	/**
	 * Returns null until getListView has filled mListView, and also while the list has no adapter
	 * yet.
	 */
	protected WebAlbumAdapter getAdapter() {
		WebAlbumAdapter adapter = null;
		if (mListView != null) {
			adapter = (WebAlbumAdapter) mListView.getAdapter();
		}
		return adapter;
	}

	protected void sendInvite(WebAlbum album) {
		String subject = String.format(
				getString(R.string.msg_album_invite_subject), album.getTitle());
		String string = String.format(
				getString(R.string.msg_album_invite_body), album.getTitle(),
				album.getAlternateLink());

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("plain/text");
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, string);

		startActivity(Intent.createChooser(i,
				getString(R.string.msg_choose_email_client)));
	}

	protected void shareOneLink(WebAlbum album) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.putExtra(Intent.EXTRA_TEXT, album.getAlternateLink());
		share.putExtra(Intent.EXTRA_SUBJECT, album.getTitle());
		share.setType("text/plain");
		startActivity(Intent.createChooser(share, null));
	}

	protected void copyOneLink(WebAlbum album) {
		// This ClipboardManager holds only plain text, which is enough for the link.
		ClipboardManager clipman = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipman.setText(album.getAlternateLink());
		Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT)
				.show();
	}

	protected void download(WebAlbum album) {
		Intent intent = MediaDownloadService.createIntent(this, album, true);
		startService(intent);
	}
}
