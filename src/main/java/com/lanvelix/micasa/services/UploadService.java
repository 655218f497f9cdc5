/*
 * Shared base for upload intent services. It defines the requestType codes that PhotoUploadService
 * switches on and adds no behavior.
 */
package com.lanvelix.micasa.services;

public abstract class UploadService extends GenericService {
    public static final int UPLOAD_ONE = 1;
    public static final int UPLOAD_MANY = 2;
    public static final int UPLOAD_AUTO = 3;

    public UploadService(String name) {
        super(name);
    }

}
