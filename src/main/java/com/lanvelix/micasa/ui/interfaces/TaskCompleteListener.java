/*
 * Callback reporting, through a single boolean, whether a task completed successfully.
 */
package com.lanvelix.micasa.ui.interfaces;

public interface TaskCompleteListener {
	void onComplete(boolean success);
}
