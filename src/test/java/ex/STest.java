/*
 * Checks that S posts saved purchase receipts to ConfServer, which records each body in posts and
 * answers with postStatus. A receipt stays in the __S__ preferences until a 201 and is retried
 * after a delay. waitFor advances the paused main looper while the real HTTP calls run.
 */
package ex;

import air.pool.App;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ConfServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: purchase receipts are sent to the server one at a time. */
@RunWith(RobolectricTestRunner.class)
public class STest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	ConfServer server;

	@Before
	public void start() throws Exception {
		server = new ConfServer(8731, tmp.getRoot());
	}

	@After
	public void stop() {
		server.stop();
	}

	SharedPreferences saved() { return App.ins.getSharedPreferences("__S__", Context.MODE_PRIVATE); }

	/** Runs the main looper in real time until the server has n receipts and the sender is idle, or 3 s. */
	void waitFor(int n) throws Exception {
		// Stops once n posts have come and __S__ is empty, or after 300 rounds of 10 ms.
		for (int i = 0; i < 300 && (server.posts.size() < n || saved().getAll().size() != 0); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// Runs any tasks still due.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachReceiptIsPostedAndRemovedOn201() throws Exception {
		S.init("http://localhost:8731/receipt", 1);
		S.save("{\"order\":1}");
		S.save("{\"order\":2}");
		waitFor(2);
		// Sorted, so the check does not depend on which receipt was sent first.
		assertEquals("[{\"order\":1}, {\"order\":2}]", new TreeSet<>(server.posts).toString());
		assertEquals(0, saved().getAll().size());
	}

	@Test
	public void aReceiptIsKeptAndRetriedAfterTheDelayUntil201() throws Exception {
		server.postStatus = 500;
		S.init("http://localhost:8731/receipt", 1);
		S.save("{\"order\":3}");
		// Waits in real time for the first post, which is answered with 500.
		for (int i = 0; i < 100 && server.posts.isEmpty(); i++) Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The post was refused, so the receipt is still saved.
		assertEquals(1, saved().getAll().size());
		server.postStatus = 201;
		waitFor(2);
		// Sent twice: refused with 500, then accepted with 201.
		assertEquals("[{\"order\":3}, {\"order\":3}]", server.posts.toString());
		assertEquals(0, saved().getAll().size());
	}
}
