/*
 * Two result codes: one asking for a refresh, one for a reset.
 */
package com.lanvelix.micasa.ui.misc;

public class ResponseCodes {
	
	public static final int NEEDS_REFRESH = 101;
	public static final int NEEDS_RESET = 102;

}
