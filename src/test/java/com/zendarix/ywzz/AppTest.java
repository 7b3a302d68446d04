package com.zendarix.ywzz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import breeze.task.TaskRunner;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Base of the app's tests. The app boots from its manifest under Robolectric; background tasks
 * run on real threads, and settle() waits for them and runs the main looper.
 */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {

	/** Sets this machine's settings before any app class loads. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("backend.").build();
		}
	}

	@Before
	public void watchExecutors() {
		if (!(TaskRunner.threadPool instanceof ThreadPoolExecutor)) TaskRunner.threadPool = Executors.newFixedThreadPool(5);
		if (!(TaskRunner.serialExecutor instanceof ThreadPoolExecutor)) TaskRunner.serialExecutor = Executors.newFixedThreadPool(1);
	}

	private static boolean busy(Object executor) {
		ThreadPoolExecutor e = (ThreadPoolExecutor) executor;
		return e != null && (e.getActiveCount() > 0 || !e.getQueue().isEmpty());
	}

	/** Runs background tasks to completion and the main looper, for ms of clock time, until all is idle. */
	public static void settle(long ms) {
		long end = System.currentTimeMillis() + 20000;
		do {
			while (busy(TaskRunner.threadPool) || busy(TaskRunner.serialExecutor)) {
				if (System.currentTimeMillis() > end) throw new AssertionError("background tasks still running");
				try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
			ms = 0;
		} while (busy(TaskRunner.threadPool) || busy(TaskRunner.serialExecutor));
	}

	public static void settle() {
		settle(0);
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
}
