package com.lanvelix.micasa.testing;

import com.lanvelix.micasa.net.GenericProxy;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

import standin.server.WebAlbumServer;

/**
 * Starts the stand-in web-album server on a free port, trusts its key (the host's part) and
 * points the app at it.
 */
public final class StandinServer {

	/** The server last started; the device's Google authenticator issues its tokens. */
	static WebAlbumServer sLast;

	public static WebAlbumServer start() throws Exception {
		return start(null);
	}

	/**
	 * Starts the server over the data folder, or empty with null.
	 */
	public static WebAlbumServer start(File dataDir) throws Exception {
		WebAlbumServer server = sLast = new WebAlbumServer(0, dataDir);
		HttpsURLConnection.setDefaultSSLSocketFactory(server.getSslContext().getSocketFactory());
		System.setProperty(GenericProxy.SERVER_PROPERTY, "https://localhost:" + server.getPort());
		return server;
	}

	/**
	 * Writes the album folder data/email/id with its album.properties, as the server's data folder
	 * holds an album; returns the folder, for the album's files.
	 */
	public static File album(File data, String email, String id, String properties) throws IOException {
		File dir = new File(data, email + "/" + id);
		dir.mkdirs();
		Files.write(new File(dir, "album.properties").toPath(), properties.getBytes(StandardCharsets.ISO_8859_1));
		return dir;
	}

	/**
	 * Writes a small JPEG of the given size to the file, in a colour taken from its name.
	 */
	public static File jpeg(File file, int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.getHSBColor((file.getName().hashCode() & 0xff) / 255f, 0.5f, 0.8f));
		graphics.fillRect(0, 0, width, height);
		graphics.dispose();
		ImageIO.write(image, "jpg", file);
		return file;
	}
}
