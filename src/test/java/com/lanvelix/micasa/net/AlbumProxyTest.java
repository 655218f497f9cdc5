package com.lanvelix.micasa.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.Size;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.models.WebAlbumList;
import com.lanvelix.micasa.testing.StandinServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.server.WebAlbumServer;

@RunWith(RobolectricTestRunner.class)
public class AlbumProxyTest {

	private static final String EMAIL = "ann@example.com";

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	private WebAlbumServer mServer;
	private PicasaAccount mAccount = new PicasaAccount();

	@Before
	public void setUp() throws Exception {
		mServer = StandinServer.start();
		mAccount.setEmail(EMAIL);
		mAccount.setAuthToken(mServer.issueToken(EMAIL));
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void listsAlbumsWithQuotaThenCreatesUpdatesAndDeletesOne() throws Exception {
		byte[] jpeg = Files.readAllBytes(StandinServer.jpeg(mTemp.newFile("a.jpg"), 40, 30).toPath());
		mServer.addPhoto(EMAIL, mServer.addAlbum(EMAIL, "Garden", "private"), "Rose", null, jpeg);
		AlbumListProxy proxy = new AlbumListProxy(new AlbumListProxy.LoadInfo(new Size("1024u"), new Size("160c")));
		proxy.getLoadInfo().setCachePath(new File(mTemp.getRoot(), "cache/albums"));

		WebAlbum album = new WebAlbum();
		album.setTitle("Coast");
		album.setDescription("Cliffs & sea");
		album.setAccess("public");
		assertEquals(201, AlbumProxy.insert(mAccount, album).responseCode);

		WebAlbumList albums = proxy.load(mAccount, 1, null);
		assertEquals(2, albums.size());
		assertEquals(1, albums.get(0).getNumPhotos());
		assertEquals(jpeg.length, albums.getQuota().getCurrent());
		assertEquals(WebAlbumServer.QUOTA_LIMIT, albums.getQuota().getLimit());
		WebAlbum coast = albums.get(1);
		assertEquals("Coast", coast.getTitle());
		assertEquals("public", coast.getAccess());
		assertEquals(2, proxy.loadFromCache().size());
		assertNull(proxy.load(mAccount, 1, albums.getETag()));

		coast.setTitle("Bay");
		coast.setAccess("private");
		AlbumProxy.update(mAccount, coast);
		albums = proxy.load(mAccount, 1, albums.getETag());
		assertEquals("Bay", albums.get(1).getTitle());
		assertEquals("private", albums.get(1).getAccess());

		AlbumProxy.delete(mAccount, coast);
		assertEquals(1, proxy.load(mAccount, 1, albums.getETag()).size());
	}

	@Test
	public void aTokenTheServerDidNotIssueIsForbidden() throws Exception {
		mAccount.setAuthToken("not-issued");
		try {
			AlbumProxy.insert(mAccount, new WebAlbum());
			fail();
		} catch (Exception e) {
			assertEquals("Forbidden", e.getMessage());
		}
	}
}
