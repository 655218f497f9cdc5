/*
 * Adapts a list of Contact objects to rows of view_contact_item. Each row shows the display name,
 * the email and the contact's image, and recycled rows are refilled.
 */
package com.lanvelix.micasa.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.models.Contact;
import com.lanvelix.micasa.ui.components.ContactImageView;

import java.util.ArrayList;

/**
 * Rows of contacts: photo, name and email. A null list shows no rows.
 */
public class ContactAdapter extends ArrayAdapter<Contact> {

	public ContactAdapter(Context context, ArrayList<Contact> items) {
		// A null list is replaced by an empty one, so the base adapter always holds a list and the
		// count is 0.
		super(context, R.layout.view_contact_item, items == null ? new ArrayList<Contact>() : items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// The row is inflated against the parent for its layout params but not attached,
			// because the list view adds it itself.
			view = LayoutInflater.from(getContext()).inflate(R.layout.view_contact_item, parent, false);
		}

		Contact contact = getItem(position);
		((TextView) view.findViewById(R.id.title)).setText(contact.getDisplayName());
		((TextView) view.findViewById(R.id.description)).setText(contact.getEmail());
		((ContactImageView) view.findViewById(R.id.image)).load(contact);

		return view;
	}
}
