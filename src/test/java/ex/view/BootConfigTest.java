/*
 * Checks which config the boot ends up with. A reachable server's config is used and saved. With
 * no server the boot retries once, then falls back to the bundled config. A remote config with a
 * different versionName is rejected. Between a saved and a bundled config, the higher versionName
 * wins. Each test boots to MainViewCocos and then inspects app().g.conf or the saved file.
 */
package ex.view;

import alib.DataIo;

import android.net.http.HttpResponseCache;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;


import server.ConfServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 1 and 2: the start, the boot screen and where the config comes from. */
public class BootConfigTest extends BootCase {
	/**
	 * This is where the boot keeps an accepted remote config. The 1.5 folder matches the app
	 * version that the update offer shows.
	 */
	File saved() { return new File(app().getFilesDir(), "__ver_ctrl__/1.5/app_conf.json"); }

	@Test
	public void startsAndUsesTheRemoteConfigSavingIt() throws Exception {
		conf.put("statIds", new org.json.JSONArray("[\"remote\"]"));
		serve();
		assertTrue(boot() instanceof MainViewCocos);
		assertNotNull(HttpResponseCache.getInstalled());
		assertFalse(ShadowLog.getLogsForTag("Patch").stream().anyMatch(item -> item.msg.startsWith("VK initialize failed")));
		assertTrue(screen(), screen().startsWith("logo: Air Pool\nstep: ○○○○○\nprompt: ~0.0s\n"));
		assertEquals("remote", ((Object[]) app().g.conf.get("statIds"))[0]);
		// The saved file holds base64 of the JSON and may be split into lines, so line breaks are
		// stripped before decoding. JSON arrays come back as Object[].
		HashMap kept = (HashMap) DataIo.jsonStrToObj(DataIo.decodeBase64(DataIo.fileToUtf8(saved()).replaceAll("\\r|\\n", "")));
		assertEquals("remote", ((Object[]) kept.get("statIds"))[0]);
	}

	@Test
	public void withoutTheServerRetriesOnceThenTakesTheBundledConfig() throws Exception {
		assertTrue(boot() instanceof MainViewCocos);
		// No serve call here, so every request fails and the screen shows the single retry.
		assertTrue(screen(), screen().contains("error: Loading settings failed and retrying(1)\n"));
		// The prompt's elapsed time must read 1.x seconds, which the retry accounts for.
		assertTrue(screen(), screen().matches("(?s).*prompt: ~1\\.[0-9]s\n.*"));
		// "3" is the bundled config's versionName: a saved "4" beats it, and a remote or saved "2"
		// loses to it.
		assertEquals("3", app().g.conf.get("versionName"));
		assertFalse(saved().exists());
	}

	@Test
	public void aRemoteConfigOfAnotherVersionIsNotTaken() throws Exception {
		conf.put("versionName", "2");
		serve();
		assertTrue(boot() instanceof MainViewCocos);
		assertEquals("3", app().g.conf.get("versionName"));
		assertFalse(saved().exists());
	}

	@Test
	public void aSavedConfigWinsOverAnOlderBundledOne() throws Exception {
		conf.put("versionName", "4");
		// The config is written with the same encoding the server uses, and nothing is served, so
		// only the saved and bundled configs compete.
		DataIo.utf8ToFile(ConfServer.encode(conf.toString()), saved());
		assertTrue(boot() instanceof MainViewCocos);
		assertEquals("4", app().g.conf.get("versionName"));
	}

	@Test
	public void theBundledConfigWinsOverAnOlderSavedOne() throws Exception {
		conf.put("versionName", "2");
		DataIo.utf8ToFile(ConfServer.encode(conf.toString()), saved());
		assertTrue(boot() instanceof MainViewCocos);
		assertEquals("3", app().g.conf.get("versionName"));
	}
}
