/*
 * Runs an OAuth authorization-code sign-in in a WebView with JavaScript enabled, keeping every
 * link inside the view. When a loaded page's title contains "=", the text after the first "=" is
 * taken as the code. Unless that code equals "access_denied", AuthenticationProxy exchanges it on
 * a background AsyncTask. The activity finishes only when that exchange throws no exception.
 */
package com.lanvelix.micasa.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.net.proxies.AuthenticationProxy;
import com.lanvelix.micasa.net.proxies.AuthenticationResult;

public class WebAuthView extends Activity {

    private WebView mWebView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_auth_view);
        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
          // Returning true after loading the URL here keeps every navigation in this WebView
          // rather than handing it to another app.
          public boolean shouldOverrideUrlLoading(WebView view, String url){
              view.loadUrl(url);
              return true;
          }
          public void onPageFinished(WebView view, String url) {
              String title = view.getTitle();
              // The auth code is delivered in the page title after "="
              if (title != null && title.contains("=")) {
                  // indexOf finds the first "=", so a title "a=b=c" yields "b=c".
                  String authCode = title.substring(title.indexOf("=")+1);
                  getAccessToken(authCode);
              }
          }
        });
        startAuthentication();
    }
    
    private void startAuthentication() {
        mWebView.loadUrl("https://accounts.google.com"
                + "/o/oauth2/auth?client_id="
                + "YOUR_CLIENT_ID.apps.googleusercontent.com"
                + "&redirect_uri=urn:ietf:wg:oauth:2.0:oob&scope=https://picasaweb.google.com/data&response_type=code");    
    }
    
    private void getAccessToken(String authCode) {
        Log.d(WebAuthView.class.getName(), "Auth code received");
        if (!"access_denied".equals(authCode)) {
            new AuthenticationTask().execute(authCode);
        }
    }
    
    private class AuthenticationTask extends AsyncTask<String, Void, AuthenticationResult>  {
                
        /**
         * Set on the background thread and read in onPostExecute; a non-null value leaves the
         * activity open on the sign-in page.
         */
        Exception mException = null;
       
        @Override
        protected AuthenticationResult doInBackground(String... authCodes) {
            AuthenticationResult result = null;
            String authCode = authCodes[0];
            try {
                result = AuthenticationProxy.getAuthToken(authCode);
            }
            catch (Exception e) {
                mException = e;
                Log.e(getClass().getName(), e.toString());
            }
            return result;
        }
        
        protected void onPostExecute(AuthenticationResult result) {
            // Success is judged only by the absence of an exception; the returned result is not
            // read here.
            if (mException == null) {
                finish();
            }
        }
        
    }  

}
