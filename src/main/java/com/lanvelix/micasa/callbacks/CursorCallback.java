/*
 * Hands its implementer the Cursor that a database query produced.
 */
package com.lanvelix.micasa.callbacks;

import android.database.Cursor;

public interface CursorCallback
{
    void onCursorResult( Cursor cursor );
}
