package com.lanvelix.micasa.net;

import com.lanvelix.micasa.models.PicasaAccount;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * OAuth2 proxy for the app's own accounts: turns the code of the sign-in page into an account and
 * refreshes its access token.
 */
public class AuthenticationProxy extends GenericProxy {

    private static final String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";


    /**
     * Exchange an authorization code for tokens and read the account's email.
     * @param authCode code from the sign-in page
     * @return PicasaAccount with email, tokens and auth time set
     */
    public static PicasaAccount createAccount(String authCode) throws Exception {

        JSONObject token = requestToken("grant_type=authorization_code&code=" +
                URLEncoder.encode(authCode, "UTF-8") +
                "&redirect_uri=urn:ietf:wg:oauth:2.0:oob");

        PicasaAccount account = new PicasaAccount();
        account.setAuthToken(token.getString("access_token"));
        account.setRefreshToken(token.getString("refresh_token"));
        account.setAuthTime(System.currentTimeMillis());

        URL url = new URL(serviceUrl("https://www.googleapis.com/oauth2/v1/userinfo"));
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestProperty("Authorization", "Bearer " + account.getAuthToken());
        account.setEmail(readJson(con).getString("email"));

        return account;

    }


    /**
     * Get a new access token with the account's refresh token.
     * @param account OAuth2 account; its token and auth time are updated in place
     */
    public static void refreshAccount(PicasaAccount account) throws Exception {

        JSONObject token = requestToken("grant_type=refresh_token&refresh_token=" +
                URLEncoder.encode(account.getRefreshToken(), "UTF-8"));

        account.setAuthToken(token.getString("access_token"));
        account.setAuthTime(System.currentTimeMillis());

    }


    private static JSONObject requestToken(String params) throws Exception {
        URL url = new URL(serviceUrl("https://accounts.google.com/o/oauth2/token"));
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
        wr.write(params + "&client_id=" + URLEncoder.encode(CLIENT_ID, "UTF-8") +
                "&client_secret=" + URLEncoder.encode(CLIENT_SECRET, "UTF-8"));
        wr.flush();
        wr.close();

        return readJson(con);
    }


    /**
     * Reads a JSON answer; any status besides 200 throws with the response message.
     */
    private static JSONObject readJson(HttpURLConnection con) throws Exception {
        try {
            if(con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception(con.getResponseMessage());
            }

            StringBuilder sb = new StringBuilder();
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            String line;
            while((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();

            return new JSONObject(sb.toString());
        } finally {
            con.disconnect();
        }
    }

}
