/*
 * Lists the albums supplied by HiddenWebAlbumManager, under a title passed in the ALBUM_TITLE
 * extra. Tapping an album opens WebPhotoSelector with request code 404, and its result codes 101
 * and 102 trigger a further query, or a reset followed by a query; the refresh menu item also
 * resets. Long-press menu items hand the pressed album to the download, invite, share and copy
 * helpers of GenericWebAlbumSelector.
 */
package com.lanvelix.micasa.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.WebAlbumCallback;
import com.lanvelix.micasa.managers.HiddenWebAlbumManager;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.net.proxies.WebAlbumResult;

public class HiddenWebAlbumSelector extends GenericWebAlbumSelector {
	public static final String ALBUM_TITLE = "albumTitle";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title starts empty and is replaced only when an intent is present.
		setTitle("");
		Intent intent = getIntent();
		if (intent != null) {
			setTitle(intent.getStringExtra(ALBUM_TITLE));
		}

		// initUI has to run before queryItems, because showItems uses the list view that
		// getListView fetches there.
		initUI();
		queryItems(false);
	}

	private void initUI() {
		setContentView(R.layout.web_album_selector);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				WebAlbum album = (WebAlbum) parent.getItemAtPosition(position);
				launchPhotoSelector(album);
			}
		});

		registerForContextMenu(getListView());

		// The shared layout has a filter bar that this screen does not use.
		findViewById(R.id.filter_bar).setVisibility(View.GONE);
	}

	private void queryItems(boolean forceReset) {
		HiddenWebAlbumManager manager = HiddenWebAlbumManager.getInstance();

		// Only the refresh menu item and result code 102 pass true, clearing the manager before
		// the albums are requested.
		if (forceReset) {
			manager.reset();
		}

		manager.getAlbums(this, 0, 
				null, new WebAlbumCallback() {
					@Override
					public void onWebAlbumResult(WebAlbumResult result) {
						// Each result replaces the whole list with result.items, and null items
						// show the empty label.
						HiddenWebAlbumSelector.this.showItems(result.items);
					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.hidden_web_album_selector_opt,
				menu);
		setOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.refresh:
			queryItems(true);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater()
				.inflate(R.menu.hidden_web_album_selector_ctx, menu);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		// info.position indexes the adapter, which was built from the same list the user pressed.
		WebAlbum album = getAdapter().getItem(info.position);

		switch (item.getItemId()) {
		case R.id.download:
			download(album);
			break;
		case R.id.send_invite:
			sendInvite(album);
			break;
		case R.id.share_link:
			shareOneLink(album);
			break;
		case R.id.copy_link:
			copyOneLink(album);
			break;
		default:
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Returning from the photo selector
		case 404:
			// Request code 404 matches launchPhotoSelector, and any other result code from it
			// leaves the list as it is.
			if (resultCode == 101) {
				// More items were requested
				queryItems(false);
			} else if (resultCode == 102) {
				// A full reload was requested
				queryItems(true);
			}
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
	}

	private void launchPhotoSelector(WebAlbum album) {
		Intent intent = new Intent(this, WebPhotoSelector.class);
		intent.putExtra(USER_ID, "default");
		intent.putExtra("album", album);

		// The request code 404 is what onActivityResult matches on.
		startActivityForResult(intent, 404);
	}
}
