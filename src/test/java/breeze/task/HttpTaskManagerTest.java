package breeze.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import breeze.data.KeyValueMap;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

// The framework alone: a plain Application, not the app's.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpTaskManagerTest {

	@Test
	public void postReturnsTheServersBodyAndIsRunningUntilThen() throws Exception {
		final CountDownLatch checked = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/echo", exchange -> {
			try {
				checked.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			byte[] reply = (exchange.getRequestMethod() + " " + body).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		final String[][] answer = new String[1][];
		HttpTaskManager manager = new HttpTaskManager(RuntimeEnvironment.getApplication());
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
			assertFalse(manager.isRunning());
			manager.downloadAll(new String[]{url}, new String[]{"a=1&b=2"}, null, true, "utf-8", -1, new HttpTaskManager.TaskListener() {
				public void onSuccess(String[] result, KeyValueMap<String, String>[] maps) {
				}

				public void onStatus(int status) {
					answer[0] = new String[]{"status " + status};
				}

				public void onCache(String[] result, KeyValueMap<String, String>[] maps) {
					answer[0] = result;
				}

				public boolean isCancelled() {
					return false;
				}
			});
			assertTrue(manager.isRunning());
			checked.countDown();
			for (int i = 0; i < 500 && (answer[0] == null || manager.isRunning()); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} finally {
			server.stop(0);
		}
		assertEquals("POST a=1&b=2", answer[0][0]);
		assertFalse(manager.isRunning());
	}
}
