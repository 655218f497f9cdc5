/*
 * SlideShowContainer adds no members and behaves exactly as BrowserContainer.
 */
package com.lanvelix.micasa.ui.activities;

public class SlideShowContainer extends BrowserContainer {

}
