/*
 * Edits a web album's title, description and visibility and stores it through WebAlbumManager.
 * onCreate reads the album and two pass-through values from the intent, then fills the form. The
 * save menu item copies the form back into the album and stores it asynchronously. On the callback
 * it returns the stored album with RESULT_OK, together with the photos and auth token it was
 * given.
 */
package com.lanvelix.micasa.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.WebAlbumCallback;
import com.lanvelix.micasa.managers.WebAlbumManager;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.net.proxies.WebAlbumResult;
import com.lanvelix.micasa.ui.compat.ActionActivity;
import com.lanvelix.micasa.ui.menus.KeyValueMenuItem;
import com.lanvelix.micasa.ui.menus.VisibilityMenu;

import java.io.Serializable;

public class WebAlbumEditor extends ActionActivity {

    public static final String EXTRA_ALBUM = "album";
    public static final String EXTRA_ITEMS = "photos";
    public static final String EXTRA_AUTH_TOKEN = "authToken";
    
    /**
     * Album being edited; a new WebAlbum when the intent carries none.
     */
    private WebAlbum mAlbum;
    /**
     * mPhotos and mAuthToken are not used by the editor itself; close returns them unchanged to
     * the caller.
     */
    private Serializable mPhotos;
    private String mAuthToken;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_new_web_album);
        setContentView(R.layout.web_album_editor);
        parseIntent();
        updateUI();
    }
    
    private void parseIntent() {
        // Requires the launching intent to have extras. A missing album extra means a new album is
        // being created, and only an existing album sets the screen title.
        mAlbum = (WebAlbum)getIntent().getExtras().getSerializable(EXTRA_ALBUM);
        if (mAlbum == null) {
            mAlbum = new WebAlbum();
        }
        else {
            setTitle(mAlbum.getTitle());
        }
        mPhotos = getIntent().getExtras().getSerializable(EXTRA_ITEMS);
        mAuthToken = getIntent().getExtras().getString(EXTRA_AUTH_TOKEN);
    }
        
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater()
                .inflate(R.menu.generic_item_editor_opt, menu);
        setOptionsMenu(menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.save:
                save();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    private void updateUI() {
        TextView titleInput = (TextView) findViewById(R.id.title);
        titleInput.setText(mAlbum.getTitle());
        TextView descriptionInput = (TextView) findViewById(R.id.description);
        descriptionInput.setText(mAlbum.getDescription());
        VisibilityMenu visibilityMenu = new VisibilityMenu(this);
        // The spinner lists VisibilityMenu entries and selects the entry whose key matches the
        // album's access value; readUI stores the selected entry's key back, so the two stay in
        // step.
        ArrayAdapter<KeyValueMenuItem> adapter = new ArrayAdapter<KeyValueMenuItem>(this,
                android.R.layout.simple_spinner_item, visibilityMenu);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        getVisiblityInput().setAdapter(adapter);
        getVisiblityInput().setSelection(adapter.getPosition(visibilityMenu.find(mAlbum.getAccess()))); 
    }
    
    private void readUI() {
        mAlbum.setTitle(((TextView) findViewById(R.id.title)).getText().toString());
        mAlbum.setDescription(((TextView) findViewById(R.id.description)).getText().toString());
        mAlbum.setAccess(((KeyValueMenuItem)getVisiblityInput().getSelectedItem()).getKey());
    }

    public void save() {
        // Form values must be copied into mAlbum before storing, otherwise the previous values
        // would be sent.
        readUI();
        WebAlbumManager manager = WebAlbumManager.getInstance();
        manager.storeAlbum(this, mAlbum, new WebAlbumCallback() {
            @Override
            public void onWebAlbumResult(WebAlbumResult result) {
                close(result);
            }
            
        });
    }
    
    public void close(WebAlbumResult result) {
        Intent intent = new Intent();
        // The first item of the result is taken as the stored album, so the result must hold at
        // least one item.
        intent.putExtra(EXTRA_ALBUM, result.items.get(0));
        intent.putExtra(EXTRA_ITEMS, mPhotos);
        intent.putExtra(EXTRA_AUTH_TOKEN, mAuthToken);
        setResult(RESULT_OK, intent);
        finish();
    }
    
    private Spinner getVisiblityInput() {
        return (Spinner) findViewById(R.id.visibility);
    }
}
