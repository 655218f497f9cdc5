package com.lanvelix.micasa.testing;

import com.lanvelix.micasa.net.GenericProxy;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

import standin.server.WebAlbumServer;

/**
 * Starts the stand-in web-album server on a free port, trusts its key (the host's part) and
 * points the app at it.
 */
public final class StandinServer {

	public static WebAlbumServer start() throws Exception {
		return start(null);
	}

	/**
	 * Starts the server over the data folder, or empty with null.
	 */
	public static WebAlbumServer start(File dataDir) throws Exception {
		WebAlbumServer server = new WebAlbumServer(0, dataDir);
		HttpsURLConnection.setDefaultSSLSocketFactory(server.getSslContext().getSocketFactory());
		System.setProperty(GenericProxy.SERVER_PROPERTY, "https://localhost:" + server.getPort());
		return server;
	}

	/**
	 * Writes a small JPEG of the given size to the file.
	 */
	public static File jpeg(File file, int width, int height) throws Exception {
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}
}
