/*
 * Serializable ArrayList of Contact objects, adding nothing beyond its own serialVersionUID.
 */
package com.lanvelix.micasa.models;

import java.util.ArrayList;

public class ContactList extends ArrayList<Contact> {
	private static final long serialVersionUID = -7170146383763283931L;
}
