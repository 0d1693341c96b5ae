/*
 * Runs DataIo's file, asset, download, JSON, encoding and MD5 helpers under Robolectric. Download
 * tests start a ConfServer on 8731 over the temporary folder and keep it in server, so stop frees
 * the port for the next test. The time-out test uses its own JDK HttpServer on 8733 and stops it
 * in finally.
 */
package alib;

import air.pool.App;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ConfServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Job 13: data I/O. */
@RunWith(RobolectricTestRunner.class)
public class DataIoTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	ConfServer server;

	@After
	public void stop() {
		// Null when the test started no server; a live one would keep 8731 bound.
		if (server != null) server.stop();
	}

	@Test
	public void filesAndAssetsAreReadAndWritten() throws Exception {
		File file = new File(tmp.getRoot(), "a/b/c.txt");
		// The parent folders a/b do not exist yet and must be made. The mix of Chinese and Latin
		// text checks UTF-8 both ways.
		DataIo.utf8ToFile("台球 pool", file);
		assertEquals("台球 pool", DataIo.fileToUtf8(file));
		// A missing file or asset gives null, not an exception.
		assertNull(DataIo.fileToBin(new File(tmp.getRoot(), "none")));
		File copy = new File(tmp.getRoot(), "d/iso.zip");
		DataIo.assetToFile("iso_base.zip", copy);
		assertArrayEquals(DataIo.assetToBin("iso_base.zip"), DataIo.fileToBin(copy));
		assertTrue(DataIo.assetToUtf8("app_language_support.csv").startsWith("field:string,"));
		assertNull(DataIo.assetToBin("none"));
	}

	@Test
	public void urlsAreDownloadedWithTheListenerToldOfCodeAndProgress() throws Exception {
		byte[] data = new byte[3 * 1024 * 1024];
		data[7] = 7;
		Files.write(new File(tmp.getRoot(), "big.bin").toPath(), data);
		server = new ConfServer(8731, tmp.getRoot());
		assertArrayEquals(data, DataIo.urlToBin("http://localhost:8731/files/big.bin", false, 900, 900, 0));
		// Keeps the latest read and size; it is an array because the anonymous class may only
		// capture effectively final locals.
		int[] last = new int[2];
		DataIoListener listener = new DataIoListener() {
			public void onLoading(int read, int size) { last[0] = read; last[1] = size; }
		};
		File file = new File(tmp.getRoot(), "copy.bin");
		assertTrue(DataIo.urlToFile(file, "http://localhost:8731/files/big.bin", listener, false, 0, 0, 0));
		assertArrayEquals(data, DataIo.fileToBin(file));
		assertEquals(200, listener.code);
		// At the end read equals all 3145728 bytes and size is that same length, so the length was
		// known to the listener.
		assertArrayEquals(new int[] {data.length, data.length}, last);
		try {
			// Expected to throw FileNotFoundException yet still leave 404 in listener.code.
			DataIo.urlToFile(file, "http://localhost:8731/files/none", listener, false, 0, 0, 0);
			fail("no error for a missing file");
		} catch (FileNotFoundException e) {
			assertEquals(404, listener.code);
		}
	}

	@Test
	public void aDownloadPastItsTimeLimitIsShortAndFails() throws Exception {
		Files.write(new File(tmp.getRoot(), "big.bin").toPath(), new byte[3 * 1024 * 1024]);
		server = new ConfServer(8731, tmp.getRoot());
		DataIoListener slow = new DataIoListener() {
			// Each block sleeps 600 ms, so two blocks already pass the 1000 ms given below.
			public void onLoading(int read, int size) { try { Thread.sleep(600); } catch (InterruptedException e) { } }
		};
		// The last argument is the limit in ms; going past it returns false, not an exception.
		assertFalse(DataIo.urlToFile(new File(tmp.getRoot(), "part.bin"), "http://localhost:8731/files/big.bin", slow, false, 0, 0, 1000));
	}

	@Test
	public void aServerThatDoesNotAnswerTimesOut() throws Exception {
		// The handler sleeps 1.5 s and then closes unanswered, longer than the 500 and 200 passed
		// below, so the call must time out.
		HttpServer mute = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8733), 0);
		mute.createContext("/", exchange -> {
			try { Thread.sleep(1500); } catch (InterruptedException e) { }
			exchange.close();
		});
		mute.start();
		try {
			DataIo.urlToBin("http://localhost:8733/conf", false, 500, 200, 0);
			fail("no time-out");
		} catch (SocketTimeoutException expected) {
		} finally {
			mute.stop(0);
		}
	}

	@Test
	public void jsonConvertsToMapsAndArraysAndBack() throws Exception {
		// A // comment sits between members and must be skipped; objects become HashMap, arrays
		// Object[].
		HashMap map = (HashMap) DataIo.jsonStrToObj("{\"a\": [1, {\"b\": \"x\"}], // the note\n \"c\": 1.5}");
		Object[] a = (Object[]) map.get("a");
		// Whole numbers come back as Integer and 1.5 as Double; assertEquals compares the boxed
		// types.
		assertEquals(1, a[0]);
		assertEquals("x", ((HashMap) a[1]).get("b"));
		assertEquals(1.5, map.get("c"));
		assertEquals(2, ((Object[]) DataIo.jsonStrToObj("[1,2]")).length);
		// Empty text gives null.
		assertNull(DataIo.jsonStrToObj(""));
		HashMap back = (HashMap) DataIo.jsonStrToObj(DataIo.objToJsonStr(map));
		assertEquals("x", ((HashMap) ((Object[]) back.get("a"))[1]).get("b"));
	}

	@Test
	public void theEncodingsUndoThemselvesAndMd5sAgree() throws Exception {
		String text = "{\"versionName\":\"3\",\"台球\":\"pool\"}";
		assertEquals(text, DataIo.decodeBase64(DataIo.encodeBase64(text)));
		assertNull(DataIo.decodeBase64(""));
		byte[] bin = new byte[300];
		// 0 to 299 cast to byte covers every byte value.
		for (int i = 0; i < bin.length; i++) bin[i] = (byte) i;
		// The clone is taken before either call, so the check holds even if the array is changed
		// in place.
		assertArrayEquals(bin.clone(), DataIo.encodeOrDecodeBin(DataIo.encodeOrDecodeBin(bin)));
		// The MD5 of abc; the string, stream and file forms must all give this lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", DataIo.getHexMd5ByString("abc"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", DataIo.getHexMd5ByStream(new ByteArrayInputStream("abc".getBytes())));
		File file = new File(tmp.getRoot(), "abc");
		DataIo.utf8ToFile("abc", file);
		assertEquals("900150983cd24fb0d6963f7d28e17f72", DataIo.getHexMd5ByFile(file));
		assertNull(DataIo.getHexMd5ByFile(new File(tmp.getRoot(), "none")));
	}
}
