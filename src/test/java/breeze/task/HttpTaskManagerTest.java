/*
 * Exercises the HTTP layer against local servers on loopback. It covers
 * HttpTaskManager.downloadAll sending a body and its running flag, HttpUtil.fetchData keeping
 * cookies per host, and HttpUtil.createDownloader restarting over a stale partial file. Each
 * server listens on port 0, so the system picks a free port, and each is stopped or closed once
 * the test's requests are done.
 */
package breeze.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import breeze.data.KeyValueMap;
import breeze.util.HttpUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
		// Holds the reply back until the test has seen isRunning() true, so that check is made
		// while the request is certainly in flight.
		final CountDownLatch checked = new CountDownLatch(1);
		// Port 0 picks a free port; a backlog of 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/echo", exchange -> {
			try {
				// The wait is bounded at 5 seconds, so a failing test cannot leave the handler
				// blocked for good.
				checked.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			// The \A delimiter makes next() return the whole request body as one token.
			String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			// Echoes method and body, so the expected "POST a=1&b=2" shows that a request given a
			// body went out as a POST.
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

				// A status report puts "status N" in place of any answer, so a failure shows in
				// the final assertion's message.
				public void onStatus(int status) {
					answer[0] = new String[]{"status " + status};
				}

				// The echoed reply arrives here as the first result.
				public void onCache(String[] result, KeyValueMap<String, String>[] maps) {
					answer[0] = result;
				}

				public boolean isCancelled() {
					return false;
				}
			});
			assertTrue(manager.isRunning());
			checked.countDown();
			// Polls up to 500 times at 10 ms, about five seconds, running the main looper each
			// round so posted work is delivered; it stops once an answer is in and the manager is
			// idle.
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

	@Test
	public void aCookieGoesBackOnlyToTheHostThatSetIt() throws Exception {
		final List<String> sent = new ArrayList<>();
		// A plain socket, since the JDK's server would write the header as "Set-cookie".
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread serving = new Thread(() -> {
			// Serves exactly the three requests below, one connection each; every reply sets sid=1
			// and closes.
			for (int i = 0; i < 3; i++) {
				try (Socket s = server.accept()) {
					String cookie = null;
					Scanner in = new Scanner(s.getInputStream(), "UTF-8");
					// Reads header lines up to the blank line that ends them, keeping the Cookie
					// header's value, or null if there is none.
					for (String line; !(line = in.nextLine()).isEmpty(); ) {
						if (line.startsWith("Cookie: ")) cookie = line.substring(8);
					}
					sent.add(cookie);
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nSet-Cookie: sid=1; Path=/\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		serving.start();
		for (String host : new String[]{"127.0.0.1", "127.0.0.1", "localhost"}) {
			HttpUtil.fetchData("http://" + host + ":" + server.getLocalPort() + "/", null, null, false, "utf-8", -1, 0);
		}
		// sent is filled on the serving thread, so it is read only after all three exchanges are
		// done.
		serving.join(5000);
		server.close();
		assertEquals(Arrays.asList(null, "sid=1", null), sent);
	}

	@Test
	public void aRestartedDownloadReplacesTheOldPartialFile() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/f", exchange -> { // answers 200, not 206, to a Range request
			exchange.sendResponseHeaders(200, 3);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("abc".getBytes("UTF-8"));
			}
		});
		server.start();
		String path = RuntimeEnvironment.getApplication().getCacheDir() + "/f.txt";
		// Seeds path + ".download" with ten stale bytes, as an earlier, unfinished download would
		// leave them.
		Files.write(Paths.get(path + ".download"), "0123456789".getBytes("UTF-8"));
		final boolean[] finished = {false};
		try {
			// The server ignores any Range and sends the whole body with 200, so the right result
			// is exactly "abc"; keeping the stale bytes would give "0123456789abc".
			HttpUtil.createDownloader("http://127.0.0.1:" + server.getAddress().getPort() + "/f", null, null, false, path, true, new HttpUtil.DownloadListener() {
				public boolean shouldContinue(String url, String path, int progress, long now, long total) {
					return true;
				}

				public void onProgress(int progress, long now, long total) {
				}

				public void onFinished(boolean isSuccessful) {
					finished[0] = isSuccessful;
				}
			}).start();
		} finally {
			server.stop(0);
		}
		// No wait follows start(), so onFinished must already have run when it returns.
		assertTrue(finished[0]);
		assertEquals("abc", new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
	}
}
