/*
 * Tests the native library update and the resource packs. soUpdate adds an entry for the device's
 * first ABI, and isoUpdate adds a remote pack set, both pointing at the localhost server. The
 * bundled iso_base.zip is unpacked without any server. Tests check the unpacked files under the
 * app's files folder, the boot screen's texts and the paths set in the engine's static fields.
 */
package ex.view;

import alib.DataIo;

import android.os.Build;

import java.io.ByteArrayInputStream;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 4 and 5: the native library update and the resource packs. */
public class BootPacksTest extends BootCase {
	static String md5(byte[] data) { return DataIo.getHexMd5ByStream(new ByteArrayInputStream(data)); }

	File data(String path) { return new File(app().getFilesDir(), path); }

	String text(File file) throws Exception { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8); }

	void soUpdate(String md5) throws Exception {
		// The key is the lowercased first supported ABI, and maxAppVer 1.6 is above the app's 1.5.
		// The boot fills $NO in the file name, and the tests serve the result as libgame_7.zip.
		// {fileName} in the URL is replaced by that name.
		conf.getJSONObject("soUpdate").put(Build.SUPPORTED_ABIS[0].toLowerCase(), new JSONObject().put("maxAppVer", 1.6)
				.put("fileName", "libgame_$NO.zip").put("loadName", "libgame.so").put("md5", md5)
				.put("downloadUrl", "http://localhost:8731/files/{fileName}"));
	}

	@Test
	public void theNativeLibraryIsDownloadedCheckedUnzippedAndHandedToTheEngine() throws Exception {
		// The static field outlives a single boot, so it is cleared to prove that this boot sets
		// it.
		Cocos2dxActivity.cocos2dluaLoadUri = null;
		byte[] zip = zip("libgame.so", "native");
		// The expected md5 is uppercased, so the boot's check must ignore case.
		soUpdate(md5(zip).toUpperCase());
		serve("libgame_7.zip", zip);
		assertTrue(boot() instanceof MainViewCocos);
		assertTrue(screen(), screen().contains("prompt: load:100.00%\n"));
		assertEquals("native", text(data("__so__/libgame.so")));
		assertEquals(data("__so__/libgame.so").getAbsolutePath(), Cocos2dxActivity.cocos2dluaLoadUri);
	}

	@Test
	public void aNativeLibraryOfAnotherMd5ShowsTheErrorAndBootGoesOn() throws Exception {
		// The wrong md5 makes the boot show the error, skip unzipping and still reach the game
		// screen.
		soUpdate("0123456789abcdef0123456789abcdef");
		serve("libgame_7.zip", zip("libgame.so", "native"));
		assertTrue(boot() instanceof MainViewCocos);
		assertTrue(screen(), screen().contains("error: Error md5 code of file:libgame_7.zip\n"));
		assertFalse(data("__so__/libgame.so").exists());
	}

	@Test
	public void theBundledPackIsUnpackedOncePerMd5() throws Exception {
		// With no server, only the bundled pack is unpacked. The marker file records the asset
		// zip's md5, so a later boot can skip the unzip when the md5 is unchanged.
		assertTrue(boot() instanceof MainViewCocos);
		assertEquals("base 1\n", text(data("__iso3__/res/version.txt")));
		assertEquals(data("__iso3__").getAbsolutePath() + "/", Cocos2dxHelper.sAssetUri);
		assertEquals(md5(DataIo.assetToBin("iso_base.zip")), text(data("__ver_ctrl__/1.5/iso_base.zip.unzipped")));
	}

	JSONObject isoFile(String name, byte[] zip) throws Exception {
		return new JSONObject().put("type", 1).put("fileName", name).put("url", "{DU}/{FN}").put("md5", md5(zip));
	}

	void isoUpdate(JSONObject... files) throws Exception {
		// The key is spelled rumTimes as it stands. The version range 1.1 to 1.9 contains the
		// app's 1.5, and the channel list holds google.
		conf.put("isoUpdates", new JSONArray().put(new JSONObject().put("rumTimes", 0).put("minAppVer", 1.1).put("maxAppVer", 1.9)
				.put("chans", new JSONArray("[\"google\"]")).put("maxPreLoadMs", 3000)
				.put("downloadHost", "http://localhost:8731/files").put("files", new JSONArray(files))));
	}

	@Test
	public void remotePacksForThisAppAreDownloadedWithProgressCheckedAndUnpacked() throws Exception {
		byte[] pack = zip("res/pack.txt", "pack p1"), other = zip("res/other.txt", "pack p2");
		// p1's url points to the slow server on port 8732. p2 is served normally, yet its
		// res/other.txt must not appear after boot.
		isoUpdate(isoFile("pack_p-p1.zip", pack).put("url", "http://localhost:8732/{FN}"), isoFile("pack_p-p2.zip", other));
		serve("pack_p-p2.zip", other);
		// a slow server, so that the progress shows: half the file, then the rest 0.4 s later
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8732), 0);
		slow.createContext("/pack_p-p1.zip", exchange -> {
			// The header carries the full length, so the client can show a percentage while the
			// second half is delayed.
			exchange.sendResponseHeaders(200, pack.length);
			OutputStream out = exchange.getResponseBody();
			out.write(pack, 0, pack.length / 2);
			out.flush();
			try { Thread.sleep(400); } catch (InterruptedException e) { }
			out.write(pack, pack.length / 2, pack.length - pack.length / 2);
			out.close();
		});
		slow.start();
		try {
			assertTrue(boot() instanceof MainViewCocos);
		} finally {
			// The server is stopped in finally, so port 8732 is freed even when the boot assertion
			// fails.
			slow.stop(0);
		}
		assertTrue(screen(), screen().matches("(?s).*prompt: load:[0-9.]+%\n.*"));
		assertEquals("pack p1", text(data("__iso3__/res/pack.txt")));
		assertFalse(data("__iso3__/res/other.txt").exists());
	}

	@Test
	public void aFailedPackShowsLoadFailAndItsError() throws Exception {
		byte[] pack = zip("res/pack.txt", "pack");
		// missing.zip is not served, so its download fails with the FileNotFoundException text
		// checked below, and the screen shows load fail.
		isoUpdate(isoFile("pack.zip", pack), isoFile("missing.zip", pack));
		serve("pack.zip", pack);
		assertTrue(boot() instanceof MainViewCocos);
		assertTrue(screen(), screen().contains("load fail!"));
		assertTrue(screen(), screen().contains("error: java.io.FileNotFoundException: http://localhost:8731/files/missing.zip\n"));
	}
}
