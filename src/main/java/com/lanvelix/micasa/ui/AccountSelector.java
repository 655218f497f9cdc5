package com.lanvelix.micasa.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.db.AppAccountHelper;
import com.lanvelix.micasa.managers.AuthenticationManager;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.WebAlbumManager;
import com.lanvelix.micasa.models.AccountList;
import com.lanvelix.micasa.models.GenericAccount;
import com.lanvelix.micasa.ui.adapters.AccountListAdapter;
import com.lanvelix.micasa.ui.compat.ActionActivity;

import java.util.ArrayList;

/**
 * Selects a GenericAccount, creates, edits and deletes GenericAccount 
 * table rows.
 */
public class AccountSelector extends ActionActivity {
	/**
	 * System settings actions for adding or syncing device accounts, used only when phone accounts
	 * are selected.
	 */
	private final String ACTION_ADD_ACCOUNT = "android.settings.ADD_ACCOUNT_SETTINGS";
	private final String ACTION_EDIT_ACCOUNT = "android.settings.ACCOUNT_SYNC_SETTINGS";

	/**
	 * Using phone accounts?
	 */
	private boolean mUsePhoneAccounts = false;
	
	/**
	 * Views 
	 */
	private ListView mListView;
	private View mEmptyText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initUI();
		checkPrerequisites();
	}
	
	/**
	 * Sets the title and inits views.
	 */
	private void initUI() {
		setTitle(R.string.title_account_selector);
		
		// Read once per creation, so a changed setting takes effect only when the activity is
		// recreated.
		mUsePhoneAccounts = SettingsManager.getInstance().getAccountsUsePhone(this);
		setContentView(R.layout.account_selector);
		
		mListView = (ListView)findViewById(R.id.list);
		// A plain tap opens the same context menu as a long press.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				view.showContextMenu();
			}
		});
		registerForContextMenu(mListView);
		
		mEmptyText = findViewById(R.id.empty);
	}
	
	/**
	 * Checks prereqs, if accounts are present then displays
	 * them, otherwise displays account editor.
	 */
	private void checkPrerequisites() {
		ArrayList<GenericAccount> accounts = AccountList.get(this);
		
		// If no accounts, then show editor
		if (accounts.size() > 0) {
			showItems();
		}
		else {
			onAdd();
		}
	}
	
	/**
	 * Displays the accounts list and picks the right icon for the selected
	 * account.
	 */
	private void showItems() {
		// Add items to list
		ArrayList<GenericAccount> accounts = AccountList.get(this);
		GenericAccount defaultAccount = SettingsManager.getInstance().getDefaultAccount(this);
		AccountListAdapter items = new AccountListAdapter(this, accounts, defaultAccount);
		mListView.setAdapter(items);
		
		// Make the 'empty' text visible?
		mEmptyText.setVisibility((accounts == null || accounts.size() == 0) ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Creates options menu.
	 * 
	 * @param Menu menu
	 * @return boolean
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.account_selector_opt, menu);
		setOptionsMenu(menu);
		return true;
	}
	
	/**
	 * Handles options menu item click.
	 * 
	 * @param MenuItem item
	 * @return boolean
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
			case R.id.add:
				onAdd();
				break;
				
			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	/**
	 * Creates a context menu.
	 * 
	 * @param ContextMenu menu
	 * @param View v, the view the context menu is built for
	 * @param ContextMenuInfo menuInfo
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();

		// The menu set follows the account source read in initUI.
		if (mUsePhoneAccounts) {
			inflater.inflate(R.menu.phone_account_selector_ctx, menu);
		}
		else {
			inflater.inflate(R.menu.app_account_selector_ctx, menu);
		}
	}

	/**
	 * Handles context menu item click.
	 * 
	 * @param MenuItem item
	 * @return boolean
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem selectedItem) {
		// Context menus deliver the platform MenuItem, not the ActionBarSherlock type used by the
		// options menu.
		boolean result = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)selectedItem.getMenuInfo();
		
		switch (selectedItem.getItemId()) {
			case R.id.set_default:
				setDefaultAccount(info);
				break;

			case R.id.edit: {
				GenericAccount selAccount = (GenericAccount)mListView.getAdapter().getItem(info.position);
				showEditor(selAccount);
				break;
			}

			case R.id.delete:
				showDeleteDialog(info);
				break;

			default:
				result = super.onContextItemSelected(selectedItem);
		}
		return result;
	}
	
	/**
	 * Handles item addition request.
	 */
	public void onAdd() {
		showEditor(null);
	}
	
	/**
	 * Shows editor, uses an intent with a selected account.
	 * Null is account creation, non null is used for editing.
	 * 
	 * @param GenericAccount account
	 */
	private void showEditor(GenericAccount account) {
		Intent intent = null;
		
		// Creates intent
		if (mUsePhoneAccounts) {
			// Build.VERSION.SDK holds the API level as a string. Below 8 the general sync settings
			// open for both adding and editing.
			if (Integer.valueOf(Build.VERSION.SDK) < 8) {
				// Before Froyo 
				intent = new Intent("android.settings.SYNC_SETTINGS");
			}
			else if (account == null) {
				// Account creation
				intent = new Intent(ACTION_ADD_ACCOUNT);
			}
			else {
				// Account editing
				intent = new Intent(ACTION_EDIT_ACCOUNT);
				// The settings screen receives the device account from getPhoneAccount under the
				// "account" key.
				intent.putExtra("account", account.getPhoneAccount());
			}
		}
		else {
			intent = new Intent(this, AccountEditor.class);
			// For creation this puts a null extra, which AccountEditor turns into a new blank
			// account.
			intent.putExtra("account", account);
		}
		// Request code 201 is checked in onActivityResult
		startActivityForResult(intent, 201);
	}
	
	/**
	 * Handles account default selection, clears caches.
	 * 
	 * @param AdapterContextMenuInfo info
	 */
	private void setDefaultAccount(AdapterView.AdapterContextMenuInfo info) {
		GenericAccount selectedAccount = (GenericAccount)mListView.getAdapter().getItem(info.position);
		// Cached albums and authentication belong to the previous default account, so both are
		// reset before the list is redrawn.
		SettingsManager.getInstance().setDefaultAccount(this, selectedAccount);
		WebAlbumManager.getInstance().reset();
		AuthenticationManager.getInstance().reset();
		showItems();
	}
	
	/**
	 * Deletes an account.
	 */
	private void deleteAccount(AdapterView.AdapterContextMenuInfo info) {
		GenericAccount selAccount = (GenericAccount)mListView.getAdapter().getItem(info.position);
		
		AppAccountHelper helper = new AppAccountHelper(this);
		helper.delete(selAccount);
		WebAlbumManager.getInstance().reset();
		SettingsManager.getInstance().reset();
		showItems();
	}
	
	/**
	 * Shows 'Delete account?' dialog.
	 * 
	 * @param AdapterContextMenuInfo info
	 */
	private void showDeleteDialog(final AdapterView.AdapterContextMenuInfo info) {
		// info is captured so the Yes handler deletes the row that was long-pressed, looked up by
		// adapter position.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.confirm_delete_account))
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					deleteAccount(info);
					dialog.cancel();
				}
			})
			.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

		AlertDialog alert = builder.create();
		alert.setTitle(getString(R.string.confirm));
		alert.setIcon(R.drawable.ic_dialog_alert);
		alert.show();
	}
	
	/**
	 * Handles account editor results.
	 * 
	 * @param int requestCode
	 * @param int resultCode
	 * @param Intent data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored, so a cancelled editor or a return from system settings also
		// resets caches and refreshes the list.
		if (requestCode == 201) {
			// Clear cached albums
			WebAlbumManager.getInstance().reset();
			AuthenticationManager.getInstance().reset();
			
			// Update account info
			showItems();
		}
	}
}
