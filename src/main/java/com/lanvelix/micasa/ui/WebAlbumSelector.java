/*
 * Lists web albums and launches the photo, hidden-album and album-editor screens from them. It
 * shows the signed-in account's albums, or the public albums of another user when the intent
 * carries a userId. Every list change goes through queryItems, which asks WebAlbumManager (with
 * the saved sort order and lowercased filter text) or PublicAlbumManager and passes the result to
 * showItems. A refresh argument of true resets WebAlbumManager first. Child screens are started
 * with request codes that onActivityResult maps back to a re-query. Sort order, filter bar
 * visibility, default album and default account are kept in SettingsManager.
 */
package com.lanvelix.micasa.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.AuthenticationCallback;
import com.lanvelix.micasa.callbacks.QuotaCallback;
import com.lanvelix.micasa.callbacks.WebAlbumCallback;
import com.lanvelix.micasa.callbacks.WebCallback;
import com.lanvelix.micasa.managers.AuthenticationManager;
import com.lanvelix.micasa.managers.PublicAlbumManager;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.WebAlbumManager;
import com.lanvelix.micasa.models.AccountList;
import com.lanvelix.micasa.models.GenericAccount;
import com.lanvelix.micasa.models.Quota;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.net.proxies.AuthenticationResult;
import com.lanvelix.micasa.net.proxies.WebAlbumResult;
import com.lanvelix.micasa.net.proxies.WebResult;
import com.lanvelix.micasa.tasks.QuotaTask;

import java.util.ArrayList;

public class WebAlbumSelector extends GenericWebAlbumSelector {

    /**
     * Bundle key under which the filter text survives recreation; onCreate restores it before the
     * first query so the list stays filtered.
     */
    private static final String FILTER = "filter";
    private TextView mSearchInput;  
    /**
     * Null means the signed-in user's own albums. Otherwise it holds the id of another user whose
     * public albums are shown, and it also selects which option and context menu resources are
     * inflated.
     */
    private String mUserId = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_online_albums);
        Intent intent = getIntent();
        if (intent != null) {
            mUserId = intent.getStringExtra("userId");
        }
        // initUI must run first because it assigns mSearchInput, which both the restore below and
        // queryItems read.
        initUI();
        if (savedInstanceState != null && savedInstanceState.containsKey(FILTER)) {
            mSearchInput.setText(savedInstanceState.getString(FILTER));
        }   
        queryItems(false);
    }
    
    private void initUI() {
        setContentView(R.layout.web_album_selector);
        if (mUserId != null) {
            setTitle(mUserId);
        }
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WebAlbum album = (WebAlbum)parent.getItemAtPosition(position);
                // Instant-upload albums open the hidden-album selector directly when they hold no
                // photos; otherwise the user picks between its hidden albums and its photos. Other
                // albums open the photo selector.
                if (album.isInstantUpload()) {
                    if (album.getNumPhotos() == 0) {
                        launchHiddenAlbumSelector(album);   
                    }
                    else {
                        showHiddenAlbumsDialog(album); 
                    }
                }
                else {
                    launchPhotoSelector(album);    
                }
            } 
        });
        // Long-press menus are built in onCreateContextMenu and dispatched in
        // onContextItemSelected.
        registerForContextMenu(getListView());
        // Filter bar visibility follows the stored preference, which showSearch and onSearchClose
        // update.
        findViewById(R.id.filter_bar).setVisibility((SettingsManager.getInstance().getShowAlbumFilter(this)) 
                ? View.VISIBLE 
                        : View.GONE);
        mSearchInput = (TextView) findViewById(R.id.input_filter);
        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
              boolean handled = true;
              // IME_NULL, Done and Next run the search and return false, so the event is not
              // consumed and default handling continues; any other action is consumed without
              // searching.
              if (actionId == EditorInfo.IME_NULL 
                      || actionId == EditorInfo.IME_ACTION_DONE 
                      || actionId == EditorInfo.IME_ACTION_NEXT) {
                  onSearchClick(null);
                  handled = false;
              }
              return handled;
            }
        });
    }
    
    private void queryItems(boolean refresh) {
        // The refresh flag, sort order and filter apply only to the user's own albums; the public
        // branch uses none of them.
        if (mUserId == null) {
            WebAlbumManager manager = WebAlbumManager.getInstance();
            if (refresh) {
                manager.reset();
            }
            int sortOrder = SettingsManager.getInstance().getAlbumSort(this);
            // Lowercased before it is passed to the manager; after onSearchClose the text is
            // empty.
            String filter = mSearchInput.getText().toString().toLowerCase();       
            manager.getAlbums(this, sortOrder, filter, new WebAlbumCallback() {
                @Override
                public void onWebAlbumResult(WebAlbumResult result) {
                showItems(result.items);
                }
            }); 
        }
        else {
            // Unlike the own-albums branch, the list is emptied first so the previous contents are
            // not shown while the public albums load.
            showItems(null);// Clear the list
            PublicAlbumManager manager = PublicAlbumManager.getInstance();
            manager.getAlbums(this, mUserId, new WebAlbumCallback() {
                @Override
                public void onWebAlbumResult(WebAlbumResult result) {
                    showItems(result.items);
                }
            });
        }
    }
        
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        // Own albums and another user's albums use different option menus, so the handler below
        // only receives ids present in the inflated menu.
        if (mUserId == null) {
            inflater.inflate(R.menu.web_album_selector_opt, menu);
        }
        else {
            inflater.inflate(R.menu.contact_album_selector_opt, menu);
        }
        setOptionsMenu(menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Opens the editor with no album, which makes it create a new one.
            case R.id.add:
                launchAlbumEditor(null);
                handled = true;
                break;
            case R.id.refresh:
                // Refresh resets the manager before querying, unlike most other re-queries in this
                // class.
                queryItems(true);
                handled = true;
                break;
            case R.id.sort:
                showSortDialog();
                handled = true;
                break;
            case R.id.search:
                showSearch();
                handled = true;
                break;
            case R.id.account:
                showAccountDialog();
                handled = true;
                break;
            case R.id.quota:
                queryQuota();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        android.view.MenuInflater inflater = getMenuInflater();
        // Context menus are likewise chosen by mUserId; ids not handled below fall through to
        // super.
        if (mUserId == null) {
            inflater.inflate(R.menu.web_album_selector_ctx, menu);
        }
        else {
            inflater.inflate(R.menu.web_album_selector_social_ctx, menu);
        }
    }
        
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The long-pressed row's album, looked up by position in the adapter.
        final WebAlbum album = getAdapter().getItem(menuInfo.position);
        switch (item.getItemId()) {
            case R.id.download:
                download(album);
                handled = true;
                break;
            case R.id.delete:
                showDeleteDialog(album);
                handled = true;
                break;
            case R.id.set_default:
                setDefault(album);
                handled = true;
                break;
            case R.id.edit:
                launchAlbumEditor(album);
                handled = true;
                break;
            case R.id.send_invite:
                sendInvite(album);
                handled = true;
                break;
            case R.id.share_link:
                shareOneLink(album);
                handled = true;
                break;
            case R.id.copy_link:
                copyOneLink(album);
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
         if (event.getAction() == KeyEvent.ACTION_DOWN) {
             
         }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes match those used by launchHiddenAlbumSelector (201), launchAlbumEditor
        // (301) and launchPhotoSelector (404). The 202 branch finishes the activity when the
        // result is not OK.
        switch (requestCode) {
            case 201: // hidden album selector
                queryItems(false);
                break;
            case 202: // authentication
                if (resultCode == RESULT_OK) {
                    queryItems(false);
                }
                else {
                   finish();
                }
                break;
            case 301: // album editor
                if (resultCode == RESULT_OK) {
                    queryItems(true);
                }
                break;
            case 404: // photo selector
                // Result code 101 re-queries from the current manager state and 102 resets the
                // manager first; any other result leaves the list as it is.
                if (resultCode == 101) {
                    queryItems(false);
                }
                else if (resultCode == 102) {
                    queryItems(true);
                }
                break;
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the filter text is saved; the user id comes back from the intent, and the list is
        // re-queried in onCreate.
        savedInstanceState.putString(FILTER, mSearchInput.getText().toString());
    }
        
    private void launchPhotoSelector(WebAlbum album) {
        Intent intent = new Intent(this, WebPhotoSelector.class);
        // With no userId the photo selector is given "default" instead of null.
        intent.putExtra("userId", (mUserId == null) ? "default" : mUserId);
        intent.putExtra("album", album);
        startActivityForResult(intent, 404);
    }
    
    private void launchAlbumEditor(WebAlbum album) {
        Intent intent = new Intent(this, WebAlbumEditor.class);
        // The "album" key equals WebAlbumEditor.EXTRA_ALBUM. A null album makes the editor start a
        // new one, matching the ACTION_INSERT set below.
        intent.putExtra("album", album);
        if (album == null) {
            intent.setAction(Intent.ACTION_INSERT);
        }
        else {
            intent.setAction(Intent.ACTION_EDIT);  
        }
        startActivityForResult(intent, 301);
    }

    private void showHiddenAlbumsDialog(final WebAlbum album) {
        // keys maps each dialog position to its string resource, so the click handler switches on
        // the resource id rather than on the raw position.
        final int[] keys = new int[] { R.string.opt_hidden_albums, 
                R.string.opt_hidden_photos };
        String[] items = new String[] { getString(keys[0]), 
                getString(keys[1]) };
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.label_contact_show_albums);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (keys[which]) {
                case R.string.opt_hidden_albums:
                    launchHiddenAlbumSelector(album);
                    break;
                case R.string.opt_hidden_photos:
                    launchPhotoSelector(album);
                    break;
                }
                dialog.dismiss();
            }
        });
        builder.show();        
    }
    
    private void launchHiddenAlbumSelector(WebAlbum album) {
        final Intent intent = new Intent(this, HiddenWebAlbumSelector.class);
        intent.putExtra("albumTitle", album.getTitle());
        // Returns with request code 201, after which onActivityResult re-queries without a reset.
        startActivityForResult(intent, 201); 
    }
    
    private void setDefault(WebAlbum album) {
        if (album != null) {
            SettingsManager.getInstance().setDefaultAlbumId(this, album.getId());
            // Re-submits the adapter's current items without a network query, so the list is
            // rebuilt after the default album id changes.
            showItems(getAdapter().getItems());
        } 
    }
    
    private void showDeleteDialog(final WebAlbum album) {
        // Only albums with no photos may be deleted; for any other count a toast is shown and no
        // dialog opens.
        if (album.getNumPhotos() != 0) {
            Toast.makeText(getApplicationContext(), 
                    getString(R.string.msg_web_album_not_empty), 
                    Toast.LENGTH_LONG).show();
        }
        else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(getString(R.string.msg_confirm_delete_album));
            alertDialogBuilder.setPositiveButton(
                    getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog,int id) {
	                        deleteAlbum(album);
	                        dialog.cancel();
	                    }
	                });
            alertDialogBuilder.setNegativeButton(
                    getString(R.string.no),
                    new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog,int id) {
	                         dialog.cancel();
	                    }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setTitle(getString(R.string.confirm));
            alertDialog.setIcon(R.drawable.ic_dialog_alert);
            alertDialog.show();
        }
    }
    
    private void deleteAlbum(WebAlbum album) {
        WebAlbumManager manager = WebAlbumManager.getInstance(); 
        manager.deleteAlbum(this, album, new WebCallback() {
            @Override
            public void onWebResult(WebResult result) {
                // The list is re-queried without a manager reset once the delete call reports
                // back, whatever the result.
                queryItems(false);
            }
        });        
    }
    
    public void showSearch() {
        findViewById(R.id.filter_bar).setVisibility(View.VISIBLE);
        mSearchInput.requestFocus();
        // The soft keyboard is shown in a Runnable posted 200 ms after the focus request, instead
        // of right away.
        mSearchInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = 
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(mSearchInput, 0);
            }         
                
        }, 200);
        // Stored so initUI also shows the filter bar the next time the screen is created.
        SettingsManager.getInstance().setShowAlbumFilter(this, true);
    }
    
    public void onSearchClick(View view) {
        // The keyboard is hidden before querying. The view argument is not used, so the editor
        // listener can pass null.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
        queryItems(false);
    }  
    
    public void onSearchClose(View view) {
        // Clearing the text first means the following query runs unfiltered.
        mSearchInput.setText("");
        findViewById(R.id.filter_bar).setVisibility(View.GONE);
        SettingsManager.getInstance().setShowAlbumFilter(this, false);
        queryItems(false);
    }
        
    private void showSortDialog() {
        String[] sortLabels = getResources().getStringArray(R.array.albumSortLabels);
        // The stored sort value is used as the dialog's checked position, and onSortChange stores
        // the picked position, so the sort value is an index into albumSortLabels.
        int selectedSortIndex = SettingsManager.getInstance().getAlbumSort(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sort);
        builder.setSingleChoiceItems(sortLabels, selectedSortIndex, 
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                onSortChange(item);
                dialog.dismiss();
            }
        });
        builder.show();
    }
    
    private void onSortChange(int newSort) {
        SettingsManager settings = SettingsManager.getInstance();
        settings.setAlbumSort(this, newSort);
        queryItems(false);    
    }
    
    private void showAccountDialog() {
        final GenericAccount defaultAccount = SettingsManager.getInstance().getDefaultAccount(WebAlbumSelector.this);
        if (defaultAccount != null) {
            final ArrayList<GenericAccount> accounts = AccountList.get(this);
            // Defaults to the last account when no id matches the default account. With three
            // accounts and a match at index 1 the dialog checks index 1; with no match it checks
            // index 2. No dialog is shown when there is no default account.
            int selectedIndex = accounts.size() - 1;
            String[] labels = new String[accounts.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = accounts.get(i).getEmail();
                if (accounts.get(i).getId().equals(defaultAccount.getId())) {
                	selectedIndex = i;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(WebAlbumSelector.this);
            builder.setTitle(R.string.menu_accounts);
            builder.setSingleChoiceItems(labels, selectedIndex,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is a position in labels, built in the same order as accounts,
                            // so it indexes the matching account.
                            GenericAccount selectedAccount = accounts.get(which);
                            onAccountChange(selectedAccount);
                            dialog.dismiss();
                        }
            });                
            builder.show();
        }
    }
    
    private void onAccountChange(GenericAccount account) {
        SettingsManager settings = SettingsManager.getInstance();
        settings.setDefaultAccount(this, account);
        // Re-queries with a reset, unlike sort or filter changes.
        queryItems(true);
    }
    
    private void queryQuota() {
        AuthenticationManager authMan = AuthenticationManager.getInstance();
        // Fetches an auth token first and then runs QuotaTask with it; showQuota runs from the
        // task's callback.
        authMan.getAuthToken(this, new AuthenticationCallback() {
            @Override
            public void onAuthenticationResult(AuthenticationResult result) {
                QuotaTask task = new QuotaTask(WebAlbumSelector.this, new QuotaCallback() {
                    @Override
                    public void onResult(Quota quota) {
                        showQuota(quota);
                    }
                });
                task.execute(result.authToken);
            }
            
        });
    }
    
    private void showQuota(Quota quota) {
        // Current use and limit are converted to megabytes by dividing by 1024*1024, so 10,485,760
        // bytes shows as 10; the usage value goes to the format string unchanged.
        long mb = 1024*1024;
        String quotaText = String.format(getString(R.string.msg_quota), 
                quota.getCurrent()/mb,
                quota.getUsage(),
                quota.getLimit()/mb);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(quotaText);
        // The dialog title is the default account's email, so a default account must be set when
        // this runs.
        builder.setTitle(SettingsManager.getInstance()
                .getDefaultAccount(WebAlbumSelector.this).getEmail());
        final AlertDialog alert = builder.create();
        alert.show();
    }
   
}
