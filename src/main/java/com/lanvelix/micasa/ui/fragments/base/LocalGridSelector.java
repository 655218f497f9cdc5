/*
 * Declares nothing of its own; all grid behavior comes from GridSelectorFragment.
 */
package com.lanvelix.micasa.ui.fragments.base;

public abstract class LocalGridSelector extends GridSelectorFragment {
}
