/*
 * Stands in for the web-album service and its sign-in, which can't be had here: an HTTPS server on
 * this machine that keeps users, albums and photos (in memory and, when given a data folder, on
 * disk) and answers the app's proxies with the Atom feeds, entries, images and tokens they read.
 *
 * Start: java -cp target/classes standin.server.WebAlbumServer PORT [DATA_FOLDER]
 * Data folder: DATA_FOLDER/EMAIL/ALBUM_ID/ holds album.properties (title, summary, access, type,
 * cover, collaborative, and per photo PHOTO_ID.title, .summary, .timestamp, .pos) and the image
 * files, each named PHOTO_ID.EXTENSION (.mp4 for a video).
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebAlbumServer {

	public static final long QUOTA_LIMIT = 1L << 30;
	private static final File KEY_STORE = new File("target", "standin-server.p12");
	private static final char[] PASSWORD = "standin".toCharArray();
	private static final String ATOM = "http://www.w3.org/2005/Atom";
	private static final String GPHOTO = "http://schemas.google.com/photos/2007";
	private static final String MEDIA = "http://search.yahoo.com/mrss/";
	private static final String GML = "http://www.opengis.net/gml";
	private static final String NAMESPACES = " xmlns='" + ATOM + "' xmlns:gphoto='" + GPHOTO
			+ "' xmlns:media='" + MEDIA + "' xmlns:gml='" + GML + "' xmlns:georss='http://www.georss.org/georss'"
			+ " xmlns:exif='http://schemas.google.com/photos/exif/2007' xmlns:gd='http://schemas.google.com/g/2005'";

	private final Map<String, User> mUsers = new LinkedHashMap<>();
	private final Map<String, String> mTokens = new HashMap<>();
	private final Map<String, String> mRefreshTokens = new HashMap<>();
	private final Map<String, String> mCodes = new HashMap<>();
	private final AtomicLong mIds = new AtomicLong(1000);
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
	private final File mDataDir;
	private final SSLContext mSslContext;
	private final HttpsServer mServer;

	static class User {
		final String email;
		final Map<String, Album> albums = new LinkedHashMap<>();

		User(String email) {
			this.email = email;
		}
	}

	static class Album {
		User user;
		String id, title, summary, access = "private", type, cover;
		long published, updated;
		boolean collaborative;
		final Map<String, Photo> photos = new LinkedHashMap<>();
	}

	static class Photo {
		Album album;
		String id, file, title, summary, type, pos;
		byte[] bytes;
		int width, height;
		long timestamp, published, updated;
	}

	public static void main(String[] args) throws Exception {
		WebAlbumServer server = new WebAlbumServer(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
		System.out.println("Serving https://localhost:" + server.getPort() + "/ with the key in " + KEY_STORE.getAbsolutePath());
	}

	/**
	 * Starts on the port (0 for a free one), reading the data folder first when one is given.
	 */
	public WebAlbumServer(int port, File dataDir) throws Exception {
		mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		mDataDir = dataDir;
		if (dataDir != null)
			load();
		mSslContext = sslContext();
		mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(mSslContext));
		mServer.createContext("/", this::handle);
		mServer.setExecutor(Executors.newFixedThreadPool(4));
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/**
	 * Holds the server's key as trusted: a host installs it with
	 * HttpsURLConnection.setDefaultSSLSocketFactory(getSslContext().getSocketFactory()).
	 */
	public SSLContext getSslContext() {
		return mSslContext;
	}

	public void stop() {
		mServer.stop(0);
		((ExecutorService)mServer.getExecutor()).shutdown();
	}

	private User addUser(String email) {
		User user = mUsers.get(email);
		if (user == null) {
			mUsers.put(email, user = new User(email));
			if (mDataDir != null)
				new File(mDataDir, email).mkdirs();
		}
		return user;
	}

	/**
	 * Issues an access token for the user, as the device's account manager hands out for 'lh2'
	 * (sent as "GoogleLogin auth=TOKEN"); the same tokens serve as OAuth2 bearer tokens.
	 */
	public synchronized String issueToken(String email) {
		addUser(email);
		String token = UUID.randomUUID().toString().replace("-", "");
		mTokens.put(token, email);
		return token;
	}

	public synchronized String addAlbum(String email, String title, String access) throws IOException {
		Album album = newAlbum(addUser(email), title, access);
		save(album);
		return album.id;
	}

	public synchronized String addPhoto(String email, String albumId, String title, String summary, byte[] bytes) throws IOException {
		Album album = mUsers.get(email).albums.get(albumId);
		Photo photo = newPhoto(album, title, summary, "image/jpeg", bytes);
		save(album);
		return photo.id;
	}

	private Album newAlbum(User user, String title, String access) {
		Album album = new Album();
		album.user = user;
		album.id = Long.toString(mIds.incrementAndGet());
		album.title = title;
		album.access = access == null ? "private" : access;
		album.published = album.updated = System.currentTimeMillis();
		user.albums.put(album.id, album);
		return album;
	}

	private Photo newPhoto(Album album, String title, String summary, String type, byte[] bytes) {
		Photo photo = new Photo();
		photo.id = Long.toString(mIds.incrementAndGet());
		photo.file = photo.id + "." + type.substring(type.indexOf('/') + 1).replace("jpeg", "jpg");
		photo.title = title;
		photo.summary = summary;
		photo.type = type;
		photo.published = photo.updated = photo.timestamp = System.currentTimeMillis();
		setBytes(photo, bytes);
		add(album, photo);
		return photo;
	}

	private static void setBytes(Photo photo, byte[] bytes) {
		photo.bytes = bytes;
		BufferedImage image = image(photo);
		photo.width = image == null ? 0 : image.getWidth();
		photo.height = image == null ? 0 : image.getHeight();
		// A video's size is its widest track's: an MP4 track header ('tkhd' box) ends in width and
		// height, 16.16 fixed point.
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		byte[] tkhd = "tkhd".getBytes(StandardCharsets.ISO_8859_1);
		for (int i = indexOf(bytes, tkhd, 4); image == null && i >= 0; i = indexOf(bytes, tkhd, i + 1)) {
			int end = i - 4 + buffer.getInt(i - 4);
			if (end >= i + 8 && end <= bytes.length && (buffer.getShort(end - 8) & 0xffff) > photo.width) {
				photo.width = buffer.getShort(end - 8) & 0xffff;
				photo.height = buffer.getShort(end - 4) & 0xffff;
			}
		}
	}

	private static void add(Album album, Photo photo) {
		photo.album = album;
		album.photos.put(photo.id, photo);
		album.updated = System.currentTimeMillis();
	}

	// ---------------------------------------------------------------- requests

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = readAll(ex.getRequestBody());
			synchronized (this) {
				route(ex, body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, byte[] body) throws Exception {
		String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
		String[] p = path.split("/");
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String email = auth == null ? null : mTokens.get(auth.replaceFirst("^(Bearer |GoogleLogin auth=)", ""));
		User me = email == null ? null : mUsers.get(email);
		String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
		if (method == null)
			method = ex.getRequestMethod();
		String host = "https://" + ex.getRequestHeaders().getFirst("Host");

		// The userinfo id below is the email's hashCode, which can be negative; Google's userinfo
		// endpoint gives the account's numeric id instead.
		if (path.equals("/o/oauth2/auth"))
			signIn(ex, q.get("user"));
		else if (path.equals("/o/oauth2/token"))
			token(ex, query(new String(body, StandardCharsets.UTF_8)));
		else if (path.equals("/oauth2/v1/userinfo") && me != null)
			reply(ex, 200, "application/json", ("{\"id\":\"" + me.email.hashCode() + "\",\"email\":\"" + me.email
					+ "\",\"verified_email\":true}").getBytes(StandardCharsets.UTF_8));
		else if (path.equals("/oauth2/v1/userinfo"))
			reply(ex, 401, "text/plain", new byte[0]);
		else if (p.length >= 4 && p[1].equals("media"))
			media(ex, p, q.get("s"));
		else if (path.equals("/data/feed/api/all") || path.equals("/data/feed/api/featured"))
			publicFeed(ex, host, q);
		else if (p.length >= 6 && p[1].equals("data") && p[4].equals("user") && auth != null && me == null)
			reply(ex, 403, "text/plain", new byte[0]);	// a token it did not issue is refused, not taken as no sign-in
		else if (p.length >= 6 && p[1].equals("data") && p[4].equals("user"))
			user(ex, host, p, q, me, method, body);
		else
			reply(ex, 404, "text/plain", new byte[0]);
	}

	private void user(HttpExchange ex, String host, String[] p, Map<String, String> q, User me, String method, byte[] body) throws Exception {
		User owner = p[5].equals("default") ? me : mUsers.get(p[5]);
		boolean mine = owner != null && owner == me;
		Album album = (p.length >= 8 && p[6].equals("albumid") && owner != null) ? owner.albums.get(p[7]) : null;
		String photoId = p.length >= 10 ? p[9] : (p.length >= 8 && p[6].equals("photoid")) ? p[7] : null;
		// Another signed-in user may add a photo to a collaborative album and delete one from it.
		boolean shared = me != null && album != null && album.collaborative && (method.equals("POST") || method.equals("DELETE") && photoId != null);
		Photo photo = album != null && photoId != null ? album.photos.get(photoId) : null;

		if (owner == null) {
			reply(ex, p[5].equals("default") ? 403 : 404, "text/plain", new byte[0]);
		} else if (p[2].equals("feed") && method.equals("GET")) {
			List<Photo> photos = new ArrayList<>();
			for (Album a : owner.albums.values())
				if (mine || a.access.equals("public"))
					if (album == null || album == a)
						for (Photo ph : a.photos.values())
							if (photoId == null || ph.id.equals(photoId))
								photos.add(ph);
			if (p.length >= 8 && album == null && photoId == null)
				reply(ex, 404, "text/plain", new byte[0]);
			else if (album != null && !mine && !album.access.equals("public"))
				reply(ex, 403, "text/plain", new byte[0]);
			else if (p.length == 6 && !"photo".equals(q.get("kind")))
				albumFeed(ex, host, owner, mine, q);
			else {
				if (p.length == 6)
					photos.sort(Comparator.comparingLong((Photo ph) -> -ph.updated));
				photoFeed(ex, host, owner.email, photos, q);
			}
		} else if (!mine && !shared) {
			reply(ex, 403, "text/plain", new byte[0]);
		} else if (p[2].equals("feed") && method.equals("POST") && p.length == 6) {
			Element e = parse(body);
			Album a = newAlbum(owner, text(e, ATOM, "title"), text(e, GPHOTO, "access"));
			a.summary = text(e, ATOM, "summary");
			save(a);
			reply(ex, 201, entryXml(albumEntry(host, a, "160c")));
		} else if (p[2].equals("feed") && method.equals("POST") && p.length == 8) {
			upload(ex, host, album != null ? album : p[7].equals("default") ? dropBox(owner) : null, ex.getRequestHeaders().getFirst("Content-Type"), body, q);
		} else if (album == null || (photoId != null && photo == null)) {
			reply(ex, 404, "text/plain", new byte[0]);
		} else if (!matches(ex.getRequestHeaders().getFirst("If-Match"), photo != null ? etag(photo) : etag(album))) {
			reply(ex, 412, "text/plain", new byte[0]);
		} else if (method.equals("DELETE")) {
			if (photo != null)
				remove(photo);
			else
				delete(album);
			reply(ex, 200, "text/plain", new byte[0]);
		} else if (method.equals("PATCH")) {
			Element e = parse(body);
			String title = text(e, ATOM, "title"), summary = text(e, ATOM, "summary");
			if (photo != null) {
				photo.title = title != null ? title : photo.title;
				photo.summary = summary != null ? summary : photo.summary;
				Album target = owner.albums.get(text(e, GPHOTO, "albumid"));
				if (target != null && target != album) {
					remove(photo);
					add(target, photo);
					save(album);
				}
				photo.updated = System.currentTimeMillis();
				save(photo.album);
				reply(ex, 200, entryXml(photoEntry(host, photo, new String[0])));
			} else {
				album.title = title != null ? title : album.title;
				album.summary = summary != null ? summary : album.summary;
				String access = text(e, GPHOTO, "access");
				album.access = access != null ? access : album.access;
				NodeList thumbnails = e.getElementsByTagNameNS(MEDIA, "thumbnail");
				if (thumbnails.getLength() > 0) {
					String url = ((Element)thumbnails.item(0)).getAttribute("url").replaceFirst("\\?.*", "");
					String coverId = url.substring(url.lastIndexOf('/') + 1);
					album.cover = album.photos.containsKey(coverId) ? coverId : album.cover;
				}
				album.updated = System.currentTimeMillis();
				save(album);
				reply(ex, 200, entryXml(albumEntry(host, album, "160c")));
			}
		} else {
			// PUT also ends here with 405, whereas the real GData service accepts PUT to replace
			// an album or photo entry.
			reply(ex, 405, "text/plain", new byte[0]);
		}
	}

	/**
	 * The multipart/related upload: a preamble, an Atom part and a media part, split on the
	 * boundary whether lines end in LF or CRLF.
	 */
	private void upload(HttpExchange ex, String host, Album album, String contentType, byte[] body, Map<String, String> q) throws Exception {
		// Only multipart uploads are taken here; a bare media POST, which the real service accepts
		// with a Slug header as the title, gets 400.
		if (album == null || contentType == null || !contentType.contains("boundary=")) {
			reply(ex, album == null ? 404 : 400, "text/plain", new byte[0]);
			return;
		}
		byte[] delimiter = ("--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
		Element entry = null;
		String type = null;
		byte[] media = null;
		for (int i = indexOf(body, delimiter, 0); i >= 0; ) {
			int start = i + delimiter.length;
			int next = indexOf(body, delimiter, start);
			if (next < 0 || body[start] == '-')
				break;
			int end = next;
			end -= (end > start && body[end - 1] == '\n') ? 1 : 0;
			end -= (end > start && body[end - 1] == '\r') ? 1 : 0;
			String text = new String(body, start, end - start, StandardCharsets.ISO_8859_1);
			int lf = text.indexOf("\n\n", 1), crlf = text.indexOf("\r\n\r\n");
			int blank = (crlf >= 0 && (lf < 0 || crlf < lf)) ? crlf + 4 : lf + 2;
			String partType = text.substring(0, blank).replaceFirst("(?is).*content-type:\\s*([^\\s;]+).*", "$1").trim();
			byte[] content = Arrays.copyOfRange(body, start + blank, end);
			if (partType.contains("atom")) {
				entry = parse(content);
			} else {
				type = partType;
				media = content;
			}
			i = next;
		}
		if (entry == null || media == null) {
			reply(ex, 400, "text/plain", new byte[0]);
			return;
		}
		Photo photo = newPhoto(album, text(entry, ATOM, "title"), text(entry, ATOM, "summary"), type, media);
		String timestamp = text(entry, GPHOTO, "timestamp");
		photo.timestamp = timestamp != null && timestamp.matches("\\d+") ? Long.parseLong(timestamp) : photo.timestamp;
		photo.pos = text(entry, GML, "pos");
		save(album);
		reply(ex, 201, entryXml(photoEntry(host, photo, sizes(q, "72,144,288"))));
	}

	private Album dropBox(User owner) {
		for (Album a : owner.albums.values())
			if ("Default".equals(a.type))
				return a;
		Album album = newAlbum(owner, "Drop Box", "private");
		album.type = "Default";
		return album;
	}

	private void remove(Photo photo) {
		if (mDataDir != null)
			new File(dir(photo.album), photo.file).delete();
		photo.album.photos.remove(photo.id);
		photo.album.updated = System.currentTimeMillis();
	}

	private void delete(Album album) {
		album.user.albums.remove(album.id);
		if (mDataDir != null) {
			File[] files = dir(album).listFiles();
			for (File f : files == null ? new File[0] : files)
				f.delete();
			dir(album).delete();
		}
	}

	/**
	 * Search (q, all terms over title and caption) and the featured feed: public photos of every
	 * user, newest first.
	 */
	private void publicFeed(HttpExchange ex, String host, Map<String, String> q) throws IOException {
		String[] terms = q.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("\\s+");
		List<Photo> photos = new ArrayList<>();
		for (User u : mUsers.values())
			for (Album a : u.albums.values())
				if (a.access.equals("public"))
					for (Photo ph : a.photos.values()) {
						String text = (ph.title + " " + ph.summary).toLowerCase(Locale.ROOT);
						boolean found = true;
						for (String t : terms)
							found &= text.contains(t);
						if (found)
							photos.add(ph);
					}
		photos.sort(Comparator.comparingLong((Photo ph) -> -ph.published));
		photoFeed(ex, host, "all", photos, q);
	}

	private void albumFeed(HttpExchange ex, String host, User owner, boolean mine, Map<String, String> q) throws IOException {
		long used = 0;
		StringBuilder sb = new StringBuilder("<title>" + esc(owner.email) + "</title>");
		for (Album a : owner.albums.values()) {
			for (Photo ph : a.photos.values())
				used += ph.bytes.length;
			if (mine || a.access.equals("public"))
				sb.append(albumEntry(host, a, q.getOrDefault("thumbsize", "160c")));
		}
		sb.insert(0, "<gphoto:quotalimit>" + QUOTA_LIMIT + "</gphoto:quotalimit><gphoto:quotacurrent>" + used + "</gphoto:quotacurrent>");
		feed(ex, sb);
	}

	private void photoFeed(HttpExchange ex, String host, String title, List<Photo> photos, Map<String, String> q) throws IOException {
		int start = Math.min(Integer.parseInt(q.getOrDefault("start-index", "1")) - 1, photos.size());
		int end = Math.min(start + Integer.parseInt(q.getOrDefault("max-results", "1000")), photos.size());
		StringBuilder sb = new StringBuilder("<title>" + esc(title) + "</title>");
		for (Photo ph : photos.subList(start, end))
			sb.append(photoEntry(host, ph, sizes(q, "72,144,288")));
		feed(ex, sb);
	}

	private void feed(HttpExchange ex, StringBuilder body) throws IOException {
		String etag = "W/\"" + Integer.toHexString(body.toString().hashCode()) + "\"";
		if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
			ex.sendResponseHeaders(304, -1);
			return;
		}
		ex.getResponseHeaders().set("ETag", etag);
		reply(ex, 200, "<feed" + NAMESPACES + " gd:etag='" + etag + "'>" + body + "</feed>");
	}

	private String albumEntry(String host, Album a, String thumbSize) {
		String self = a.user.email + "/albumid/" + a.id;
		Photo cover = cover(a);
		int[] size = size(cover == null ? 0 : cover.width, cover == null ? 0 : cover.height, thumbSize);
		return "<entry gd:etag='" + etag(a) + "'><id>" + host + "/data/entry/api/user/" + self + "</id>"
				+ "<published>" + mDateFormat.format(a.published) + "</published><updated>" + mDateFormat.format(a.updated) + "</updated>"
				+ "<title>" + esc(a.title) + "</title><summary>" + esc(a.summary) + "</summary>"
				+ "<link rel='alternate' type='application/atom+xml' href='" + host + "/data/feed/api/user/" + self + "'/>"
				+ "<gphoto:id>" + a.id + "</gphoto:id><gphoto:access>" + a.access + "</gphoto:access>"
				+ "<gphoto:numphotos>" + a.photos.size() + "</gphoto:numphotos>"
				+ (a.type == null ? "" : "<gphoto:albumType>" + a.type + "</gphoto:albumType>")
				+ "<gphoto:collaborative>" + a.collaborative + "</gphoto:collaborative>"
				+ "<media:group><media:thumbnail url='" + host + "/media/" + a.user.email + "/" + a.id + "?s=" + thumbSize
				+ "' width='" + size[0] + "' height='" + size[1] + "'/></media:group></entry>";
	}

	private String photoEntry(String host, Photo ph, String[] thumbSizes) {
		String url = host + "/media/" + ph.album.user.email + "/" + ph.album.id + "/" + ph.id;
		// A video is reported with videostatus final at once; the real service first processes an
		// upload and reports it as pending until that ends.
		boolean video = ph.type.startsWith("video/");
		StringBuilder sb = new StringBuilder("<entry gd:etag='" + etag(ph) + "'><id>" + host + "/data/entry/api/user/"
				+ ph.album.user.email + "/albumid/" + ph.album.id + "/photoid/" + ph.id + "</id>"
				+ "<published>" + mDateFormat.format(ph.published) + "</published><updated>" + mDateFormat.format(ph.updated) + "</updated>"
				+ "<title>" + esc(ph.title) + "</title><summary>" + esc(ph.summary) + "</summary>"
				+ "<content type='" + ph.type + "' src='" + url + "'/>"
				+ "<gphoto:id>" + ph.id + "</gphoto:id><gphoto:albumid>" + ph.album.id + "</gphoto:albumid>"
				+ "<gphoto:width>" + ph.width + "</gphoto:width><gphoto:height>" + ph.height + "</gphoto:height>"
				+ "<gphoto:size>" + ph.bytes.length + "</gphoto:size><gphoto:timestamp>" + ph.timestamp + "</gphoto:timestamp>"
				+ (video ? "<gphoto:videostatus>final</gphoto:videostatus>" : "")
				+ "<media:group><media:content url='" + url + "' type='" + (video ? "video/mpeg4" : ph.type) + "' medium='"
				+ (video ? "video" : "image") + "' width='" + ph.width
				+ "' height='" + ph.height + "'/><media:description type='plain'>" + esc(ph.summary) + "</media:description>");
		for (String s : thumbSizes) {
			int[] size = size(ph.width, ph.height, s);
			sb.append("<media:thumbnail url='" + url + "?s=" + s + "' width='" + size[0] + "' height='" + size[1] + "'/>");
		}
		sb.append("</media:group>");
		if (ph.pos != null)
			sb.append("<georss:where><gml:Point><gml:pos>" + esc(ph.pos) + "</gml:pos></gml:Point></georss:where>");
		return sb.append("</entry>").toString();
	}

	private static String entryXml(String entry) {
		return entry.replaceFirst("<entry", "<entry" + NAMESPACES);
	}

	private static String etag(Album a) {
		return "\"" + Integer.toHexString(Arrays.hashCode(new Object[] { a.title, a.summary, a.access, a.cover, a.photos.keySet() })) + "\"";
	}

	private static String etag(Photo ph) {
		return "\"" + Integer.toHexString(Arrays.hashCode(new Object[] { ph.title, ph.summary, ph.album.id, ph.pos, ph.bytes.length })) + "\"";
	}

	private static boolean matches(String ifMatch, String etag) {
		return ifMatch == null || ifMatch.equals("*") || ifMatch.equals(etag);
	}

	// ---------------------------------------------------------------- images

	/**
	 * The original bytes, or (with s) a rendition whose longest side is N, or N x N cropped for
	 * Nc. An album without a photo of its own gets a plain grey square.
	 */
	private void media(HttpExchange ex, String[] p, String spec) throws IOException {
		User user = mUsers.get(p[2]);
		Album album = user == null ? null : user.albums.get(p[3]);
		Photo photo = album == null ? null : p.length > 4 ? album.photos.get(p[4]) : cover(album);
		if (album == null || (p.length > 4 && photo == null)) {
			reply(ex, 404, "text/plain", new byte[0]);
		} else if (photo != null && (spec == null || spec.equals("d"))) {
			reply(ex, 200, photo.type, photo.bytes);
		} else {
			spec = spec == null ? "160c" : spec;
			BufferedImage source = photo == null ? null : image(photo);
			int w = source == null ? 0 : source.getWidth(), h = source == null ? 0 : source.getHeight();
			int[] size = size(w, h, spec);
			BufferedImage out = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			g.setColor(Color.GRAY);
			g.fillRect(0, 0, size[0], size[1]);
			if (source != null) {
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				int side = Math.min(w, h), x = spec.endsWith("c") ? (w - side) / 2 : 0, y = spec.endsWith("c") ? (h - side) / 2 : 0;
				g.drawImage(source, 0, 0, size[0], size[1], x, y, spec.endsWith("c") ? x + side : w, spec.endsWith("c") ? y + side : h, null);
			}
			g.dispose();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ImageIO.write(out, "jpg", bytes);
			reply(ex, 200, "image/jpeg", bytes.toByteArray());
		}
	}

	private static BufferedImage image(Photo photo) {
		try {
			return ImageIO.read(new ByteArrayInputStream(photo.bytes));
		} catch (IOException e) {
			return null;
		}
	}

	private static Photo cover(Album album) {
		Photo cover = album.cover == null ? null : album.photos.get(album.cover);
		return cover != null || album.photos.isEmpty() ? cover : album.photos.values().iterator().next();
	}

	/**
	 * Size of a rendition: N x N for "Nc" (or an unknown image); else the longest side N, never
	 * larger than the original.
	 */
	private static int[] size(int width, int height, String spec) {
		int n = Integer.parseInt(spec.replaceAll("\\D", ""));
		int max = Math.max(width, height);
		if (spec.endsWith("c") || max == 0)
			return new int[] { n, n };
		if (max <= n)
			return new int[] { width, height };
		return new int[] { Math.max(1, width * n / max), Math.max(1, height * n / max) };
	}

	private static String[] sizes(Map<String, String> q, String defaults) {
		return q.getOrDefault("thumbsize", defaults).split(",");
	}

	// ---------------------------------------------------------------- sign-in

	/**
	 * The authorisation page: with a user (given, or the only one), a page whose title carries
	 * code=...; otherwise a page that asks for the email.
	 */
	private void signIn(HttpExchange ex, String email) throws IOException {
		// Any email, given or the only user's, signs in with no password or consent step, and an
		// unknown email becomes a new user; the real sign-in asks for the account's credentials.
		if (email == null && mUsers.size() == 1)
			email = mUsers.keySet().iterator().next();
		String html;
		if (email == null) {
			StringBuilder links = new StringBuilder();
			for (String u : mUsers.keySet())
				links.append("<li><a href='?user=" + URLEncoder.encode(u, "UTF-8") + "'>" + esc(u) + "</a></li>");
			html = "<html><head><title>Sign in</title></head><body><form>Email: <input name='user'/> <input type='submit'/></form><ul>" + links + "</ul></body></html>";
		} else {
			addUser(email);
			String code = UUID.randomUUID().toString().replace("-", "");
			mCodes.put(code, email);
			html = "<html><head><title>Success code=" + code + "</title></head><body>Signed in as " + esc(email) + "</body></html>";
		}
		reply(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Exchanges a code (once) or a refresh token for an access token.
	 */
	private void token(HttpExchange ex, Map<String, String> form) throws IOException {
		// Client id, client secret and redirect_uri in the form are not checked, as an OAuth 2.0
		// token endpoint would check them, and a code never lapses until it is used.
		boolean byCode = "authorization_code".equals(form.get("grant_type"));
		String email = byCode ? mCodes.remove(form.get("code"))
				: "refresh_token".equals(form.get("grant_type")) ? mRefreshTokens.get(form.get("refresh_token")) : null;
		if (email == null) {
			reply(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// expires_in says an hour, but no token is ever dropped from mTokens, so an access token
		// works until the server stops; under OAuth 2.0 it would lapse after that time.
		String json = "{\"access_token\":\"" + issueToken(email) + "\",\"token_type\":\"Bearer\",\"expires_in\":3600";
		if (byCode) {
			String refresh = UUID.randomUUID().toString().replace("-", "");
			mRefreshTokens.put(refresh, email);
			json += ",\"refresh_token\":\"" + refresh + "\"";
		}
		reply(ex, 200, "application/json", (json + "}").getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- data folder

	private File dir(Album album) {
		return new File(new File(mDataDir, album.user.email), album.id);
	}

	private void save(Album album) throws IOException {
		if (mDataDir == null)
			return;
		File dir = dir(album);
		dir.mkdirs();
		Properties props = new Properties();
		put(props, "title", album.title);
		put(props, "summary", album.summary);
		put(props, "access", album.access);
		put(props, "type", album.type);
		put(props, "cover", album.cover);
		put(props, "collaborative", album.collaborative ? "true" : null);
		for (Photo ph : album.photos.values()) {
			put(props, ph.id + ".title", ph.title);
			put(props, ph.id + ".summary", ph.summary);
			put(props, ph.id + ".timestamp", Long.toString(ph.timestamp));
			put(props, ph.id + ".pos", ph.pos);
			File file = new File(dir, ph.file);
			if (!file.exists())
				Files.write(file.toPath(), ph.bytes);
		}
		try (OutputStream out = new FileOutputStream(new File(dir, "album.properties"))) {
			props.store(out, null);
		}
	}

	private static void put(Properties props, String key, String value) {
		if (value != null)
			props.setProperty(key, value);
	}

	private void load() throws IOException {
		for (File userDir : files(mDataDir, File::isDirectory)) {
			User user = addUser(userDir.getName());
			for (File albumDir : files(userDir, File::isDirectory)) {
				Properties props = new Properties();
				File propsFile = new File(albumDir, "album.properties");
				if (propsFile.exists())
					try (InputStream in = new FileInputStream(propsFile)) {
						props.load(in);
					}
				Album album = new Album();
				album.user = user;
				album.id = albumDir.getName();
				album.title = props.getProperty("title", album.id);
				album.summary = props.getProperty("summary");
				album.access = props.getProperty("access", "private");
				album.type = props.getProperty("type");
				album.cover = props.getProperty("cover");
				album.collaborative = Boolean.parseBoolean(props.getProperty("collaborative"));
				album.published = album.updated = albumDir.lastModified();
				user.albums.put(album.id, album);
				bumpIds(album.id);
				for (File f : files(albumDir, f -> !f.getName().equals("album.properties") && f.getName().contains("."))) {
					Photo ph = new Photo();
					ph.file = f.getName();
					ph.id = ph.file.substring(0, ph.file.lastIndexOf('.'));
					String ext = ph.file.substring(ph.file.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
					ph.type = (ext.equals("mp4") ? "video/" : "image/") + (ext.equals("jpg") ? "jpeg" : ext);
					ph.title = props.getProperty(ph.id + ".title", ph.file);
					ph.summary = props.getProperty(ph.id + ".summary");
					ph.timestamp = Long.parseLong(props.getProperty(ph.id + ".timestamp", Long.toString(f.lastModified())));
					ph.pos = props.getProperty(ph.id + ".pos");
					ph.published = ph.updated = f.lastModified();
					setBytes(ph, Files.readAllBytes(f.toPath()));
					add(album, ph);
					bumpIds(ph.id);
				}
			}
		}
	}

	private static File[] files(File dir, FileFilter filter) {
		File[] files = dir.listFiles(filter);
		Arrays.sort(files == null ? files = new File[0] : files);
		return files;
	}

	private void bumpIds(String id) {
		if (id.matches("\\d{1,18}"))
			mIds.accumulateAndGet(Long.parseLong(id), Math::max);
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * The key store (made with keytool under target/ when absent) as both key and trust material.
	 */
	private static SSLContext sslContext() throws Exception {
		// The key is self-signed for localhost, so default trust stores reject it, unlike the real
		// service's certificate; clients need getSslContext to connect.
		if (!KEY_STORE.exists()) {
			KEY_STORE.getParentFile().mkdirs();
			Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
					"-keystore", KEY_STORE.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
					.inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IOException("keytool failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}

	private static void reply(HttpExchange ex, int code, String xml) throws IOException {
		reply(ex, code, "application/atom+xml; charset=UTF-8",
				("<?xml version='1.0' encoding='UTF-8'?>\n" + xml).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Gzips the body only when the request asks for it.
	 */
	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		String encoding = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (body.length > 0 && encoding != null && encoding.contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
				out.write(body);
			}
			body = zipped.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	private static Element parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
	}

	private static String text(Element e, String namespace, String name) {
		NodeList nodes = e.getElementsByTagNameNS(namespace, name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> map = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return map;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}
}
