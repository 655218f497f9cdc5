/*
 * Receives the list of Contact items produced by a contact query.
 */
package com.lanvelix.micasa.callbacks;

import com.lanvelix.micasa.models.Contact;

import java.util.ArrayList;

public interface ContactQueryCallback
{
    void onResult( ArrayList<Contact> items );
}
