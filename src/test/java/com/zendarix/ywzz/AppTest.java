package com.zendarix.ywzz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Server;

import breeze.task.TaskRunner;

import com.zendarix.ywzz.app.login.LoginApi;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's tests. The app boots from its manifest under Robolectric; background tasks
 * run on real threads, and settle() waits for them and runs the main looper.
 */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {

	/**
	 * Starts the backend replacement and points this machine's settings at it (api.base, the
	 * object store) before any app class loads. Backend classes stay outside the sandbox, so tests
	 * see the state the app's requests changed.
	 */
	public static class Runner extends RobolectricTestRunner {
		/** The backend replacement, one per JVM, shared by every test. */
		public static Server server;

		static {
			try {
				server = Server.start(0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("api.base", server.base());
			System.setProperty("jni.ossEndpoint", server.base());
			System.setProperty("jni.ossBucket", "ywzz");
			System.setProperty("jni.ossAccessKeyId", "local");
			System.setProperty("jni.ossAccessKeySecret", "local");
		}

		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("backend.").doNotAcquireClass(Runner.class).build();
		}
	}

	public static Server server() {
		return Runner.server;
	}

	/** A pool that counts the tasks handed to it until each has run, so that settle() misses none. */
	static class Pool extends ThreadPoolExecutor {
		final AtomicInteger pending = new AtomicInteger();

		Pool(int threads) {
			super(threads, threads, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}

		@Override
		public void execute(Runnable task) {
			pending.incrementAndGet();
			super.execute(task);
		}

		@Override
		protected void afterExecute(Runnable task, Throwable t) {
			pending.decrementAndGet();
		}
	}

	/** Background tasks run on counted pools. */
	@Before
	public void watchExecutors() {
		if (!(TaskRunner.threadPool instanceof Pool)) TaskRunner.threadPool = new Pool(5);
		if (!(TaskRunner.serialExecutor instanceof Pool)) TaskRunner.serialExecutor = new Pool(1);
	}

	private static boolean busy(Object executor) {
		return ((Pool) executor).pending.get() > 0;
	}

	/** Waits for background tasks and runs the main looper until both are idle. */
	private static void drain() {
		long end = System.currentTimeMillis() + 20000;
		do {
			while (busy(TaskRunner.threadPool) || busy(TaskRunner.serialExecutor)) {
				if (System.currentTimeMillis() > end) throw new AssertionError("background tasks still running");
				sleep(5);
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while (busy(TaskRunner.threadPool) || busy(TaskRunner.serialExecutor));
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Lets ms pass, on the main looper's clock and on the real one that the app's timers use,
	 * running background tasks and the main looper as it goes; returns when all is idle.
	 */
	public static void settle(long ms) {
		drain();
		for (long left = ms; left > 0; left -= 20) {
			sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			drain();
		}
	}

	public static void settle() {
		settle(0);
	}

	/** Logs in as a seeded user (password 123456) through the app's own LoginApi. */
	public static void login(String phone) {
		final boolean[] succeeded = {false};
		new LoginApi().login(phone, "123456", new LoginApi.LoginCallback() {
			@Override
			public void onResult(boolean succeed, String message) {
				succeeded[0] = succeed;
			}

			@Override
			public boolean onError(int code) {
				return false;
			}
		});
		settle();
		if (!succeeded[0]) throw new AssertionError("login of " + phone + " failed");
	}

	public static void click(View v) {
		v.performClick();
		settle(500);
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return activity;
	}

	public static <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/** The intent of the activity the app last asked to start, or null; it is taken off the list. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Launches the activity the app last asked to start, as the system would. */
	@SuppressWarnings("unchecked")
	public static Activity launchNext() throws ClassNotFoundException {
		Intent intent = nextStarted();
		return launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** The first view under v that shows the text, or null. */
	public static View findText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = findText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** Types the text into the field of this id. */
	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
		settle();
	}

	/** The text of the latest message the app showed; a message shows 100 ms after the app asks. */
	public static String toast() {
		settle(300);
		return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}
}
