package com.lanvelix.micasa.net;

import com.lanvelix.micasa.models.PicasaAccount;

import java.net.HttpURLConnection;

/**
 * Base of the web-album proxies: the request headers they share, XML escaping, and the address of
 * the service.
 */
public class GenericProxy {

	/**
	 * System property that points every proxy and the sign-in page at another server, given as
	 * scheme, host and port (for example https://localhost:8443). Unset, the fixed addresses hold.
	 */
	public static final String SERVER_PROPERTY = "micasa.server";

	/**
	 * Receives the byte count of each chunk a transfer moves.
	 */
	public interface ProgressReceiver {
		void updateProgress(long value);
	}

	public GenericProxy() {
	}

	/**
	 * Returns the fixed service address, or the same path on the server that SERVER_PROPERTY names.
	 */
	public static String serviceUrl(String fixedUrl) {
		String server = System.getProperty(SERVER_PROPERTY);
		return (server == null) ? fixedUrl : fixedUrl.replaceFirst("^https?://[^/]+", server);
	}

	/**
	 * Sets the protocol version and, when the account holds a token, its authorization: a bearer
	 * token for OAuth2 accounts, the device's login token otherwise.
	 */
	protected static void addCommonHeaders(HttpURLConnection conn, PicasaAccount account) {
		conn.setRequestProperty("GData-Version", "2");
		if (account != null && account.getAuthToken() != null) {
			if (account.isOauth2())
				conn.setRequestProperty("Authorization", "Bearer " + account.getAuthToken());
			else
				conn.setRequestProperty("Authorization", "GoogleLogin auth=" + account.getAuthToken());
		}
	}

	/**
	 * Escapes text for an XML element or attribute; null gives an empty string.
	 */
	public static String escapeXML(String value) {
		if (value == null)
			return "";
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
