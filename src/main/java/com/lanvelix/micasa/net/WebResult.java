/*
 * Holds the status code and reason phrase of one HTTP response. A result counts as success only
 * for code 200 or 201.
 */
package com.lanvelix.micasa.net;

/**
 * Models HTTP responses in a web request.
 */
public class WebResult {


    public static int STATUS_OK = 200;
    public static  int STATUS_CREATED = 201;
    public final int responseCode;
    public final String responsePhrase;
    

    public WebResult(int responseCode, String phrase) {
        this.responseCode = responseCode;
        this.responsePhrase = phrase;
    }
    

    public boolean isSuccess() {
        return responseCode == STATUS_OK || responseCode == STATUS_CREATED;
    }

}
