/*
 * Integer request codes grouped by hundreds: uploads and downloads in 1xx, accounts 2xx, albums
 * 3xx, photos 4xx, camera 5xx and retouching 6xx.
 */
package com.lanvelix.micasa.ui.misc;

public class RequestCodes {
	
	public static final int UPLOAD_ONE = 101;
	public static final int UPLOAD_MANY = 102;
	public static final int UPLOAD_OTHERS = 103;
	
	
	@Deprecated
	public static final int DOWNLOAD_ONE = 104;
	
	public static final int DOWNLOAD_MANY = 105;
	public static final int DOWNLOAD_ALBUM = 106;
	public static final int EDIT_ACCOUNT = 201;
	public static final int PHONE_ACCOUNT = 202;
	public static final int VALIDATE_ACCOUNT = 203;
	public static final int INSERT_ALBUM = 301;
	public static final int UPDATE_ALBUM = 301;
	public static final int BROWSE_PHOTO = 401;
	public static final int EDIT_PHOTO = 402;
	public static final int LAUNCH_CAMERA = 403;
	public static final int SELECT_PHOTO = 404;
	public static final int EMAIL_PHOTO = 405;
	
	/**
	 * Camera codes sit in their own range, so they cannot equal any of the photo codes in 4xx.
	 */
	public static final int CAMERA_MANAGER = 501;
	public static final int NATIVE_CAMERA = 502;
	
	public static final int RETOUCH = 601;

}
