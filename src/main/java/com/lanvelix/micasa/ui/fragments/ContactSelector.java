/*
 * Fragment listing contacts returned by a ContactQueryTask, with an empty label shown when none
 * come back. The saved contact filter is read on each query and passed to the task as true for 0,
 * the favorites row of the filter dialog. A choice in the dialog saves the filter and runs the
 * query again. Tapping a contact opens ModalContainer on the web album selector action, passing
 * the contact's email.
 */
package com.lanvelix.micasa.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.ContactQueryCallback;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.Contact;
import com.lanvelix.micasa.tasks.ContactQueryTask;
import com.lanvelix.micasa.ui.activities.ModalContainer;
import com.lanvelix.micasa.ui.activities.base.ActionBarActivity;
import com.lanvelix.micasa.ui.adapters.ContactAdapter;
import com.lanvelix.micasa.ui.fragments.base.ActionFragment;

import java.util.ArrayList;

public class ContactSelector extends ActionFragment {
	private ListView mListView;
	private View mEmptyText;
	private ContactAdapter mAdapter;
	private int mFilter = 0;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		// The list and empty label are looked up here, before onActivityCreated attaches the
		// listener and starts the query.
		View view = inflater.inflate(R.layout.contact_selector, null);

		mListView = (ListView) view.findViewById(R.id.list);
		mEmptyText = view.findViewById(R.id.empty);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.menu_contacts);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Contact contact = (Contact) parent.getItemAtPosition(position);
				// The email is sent as the userName extra read by the album selector.
				launchPhotoSelector(contact.getEmail());
			}
		});

		queryItems();
	}

	private void queryItems() {
		ContactQueryTask task = new ContactQueryTask(getActivity(),
				new ContactQueryCallback() {
					@Override
					public void onResult(ArrayList<Contact> items) {
						showItems(items);
					}
				});

		// mFilter stores the value read here, and the task's flag is derived from it.
		mFilter = SettingsManager.getContactFilter(getActivity());

		task.execute(mFilter == 0);
	}

	private void showItems(ArrayList<Contact> items) {
		// Each result gets a new adapter, and both a null list and an empty list show the empty
		// label.
		mAdapter = new ContactAdapter(getActivity(), items);
		mListView.setAdapter(mAdapter);

		mEmptyText.setVisibility(items == null || items.size() == 0 ? View.VISIBLE
				: View.GONE);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contact_selector_opt, menu);
		setOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.filter:
			showFilterDialog();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void showFilterDialog() {
		final String[] items = { getString(R.string.label_filter_favorites),
				getString(R.string.label_filter_all) };

		// Row 0 is favorites and row 1 is all, so the saved filter selects the checked row.
		int selectedIndex = SettingsManager.getContactFilter(
				getActivity());

		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		ab.setTitle(R.string.label_contact_show_albums);
		ab.setSingleChoiceItems(items, selectedIndex,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onFilterChange(which);
						dialog.dismiss();
					}
				});
		ab.show();
	}

	private void onFilterChange(int newFilter) {
		// The filter is saved before the query, because queryItems reads it back from settings.
		SettingsManager.setContactFilter(getActivity(), newFilter);
		queryItems();
	}

	private void launchPhotoSelector(String userId) {
		Intent intent = new Intent(getActivity(), ModalContainer.class);
		intent.putExtra(ModalContainer.ACTION_ID, ActionBarActivity.ACTION_WEBALBUM_SELECTOR);
		intent.putExtra(USER_NAME, userId);
		startActivity(intent);
	}
}
