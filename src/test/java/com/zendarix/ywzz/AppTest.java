package com.zendarix.ywzz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Server;
import backend.State;

import breeze.task.HttpTaskManager;
import breeze.task.TaskRunner;
import breeze.view.RecyclerView;

import com.zendarix.ywzz.app.login.LoginApi;
import com.zendarix.ywzz.app.view.base.StartActivity;
import com.zendarix.ywzz.app.view.home.HomeActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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

	/** The pools that background tasks run on: the task runners' and the HTTP cache's. */
	private static Pool[] pools;

	/** The screens the test opened, closed at its end. */
	private static final List<ActivityController<?>> screens = new ArrayList<>();

	/** Background tasks run on counted pools. */
	@Before
	public void watchExecutors() throws Exception {
		if (!(TaskRunner.threadPool instanceof Pool)) TaskRunner.threadPool = new Pool(5);
		if (!(TaskRunner.serialExecutor instanceof Pool)) TaskRunner.serialExecutor = new Pool(1);
		Field cache = HttpTaskManager.class.getDeclaredField("executor");
		cache.setAccessible(true);
		if (!(cache.get(null) instanceof Pool)) cache.set(null, new Pool(2));
		pools = new Pool[] {(Pool) TaskRunner.threadPool, (Pool) TaskRunner.serialExecutor, (Pool) cache.get(null)};
	}

	/**
	 * Lets a message the test's last step asked for show, then closes the screens the test opened,
	 * as the system does, so that their timers stop within the test and not in the next one's set-up.
	 */
	@After
	public void closeScreens() {
		settle(300);
		for (ActivityController<?> c : screens) if (!c.get().isDestroyed()) c.pause().stop().destroy();
		screens.clear();
		settle();
	}

	private static boolean busy() {
		for (Pool p : pools) if (p.pending.get() > 0) return true;
		return false;
	}

	/** Waits for background tasks and runs the main looper until both are idle. */
	private static void drain() {
		long end = System.currentTimeMillis() + 20000;
		do {
			while (busy()) {
				if (System.currentTimeMillis() > end) throw new AssertionError("background tasks still running");
				sleep(5);
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while (busy());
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

	/** Logs in through the app's own LoginApi; true on success. */
	public static boolean logIn(String phone, String password) {
		final boolean[] succeeded = {false};
		new LoginApi().login(phone, password, new LoginApi.LoginCallback() {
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
		return succeeded[0];
	}

	/** Logs in as a seeded or test user (password 123456) through the app's own LoginApi. */
	public static void login(String phone) {
		if (!logIn(phone, "123456")) throw new AssertionError("login of " + phone + " failed");
	}

	private static int serial = (int) (System.nanoTime() % 10000000);

	/** A phone number the server knows no user or SMS code of. */
	public static String freshPhone() {
		synchronized (server().state) {
			String phone;
			do phone = String.format("139%08d", serial++); while (server().state.userByPhone(phone) != null || server().state.captchas.containsKey(phone));
			return phone;
		}
	}

	/** A new user on the server with a fresh phone and password 123456 (kept as the MD5 the app sends). */
	public static State.User account() {
		State.User u = new State.User();
		synchronized (server().state) {
			u.id = server().state.nextId("U");
			u.phone = freshPhone();
			u.password = "e10adc3949ba59abbe56e057f20f883e";
			server().state.users.add(u);
		}
		return u;
	}

	/** A new user (account()), logged in. */
	public static State.User newUser() {
		State.User u = account();
		login(u.phone);
		return u;
	}

	/** A coupon of the user's, valid for a day. */
	public static State.Coupon coupon(State.User u, String title, long worthF) {
		State.Coupon c = new State.Coupon();
		synchronized (server().state) {
			c.id = server().state.nextId("T");
			c.title = title;
			c.worthF = worthF;
			c.expires = System.currentTimeMillis() + 86400000L;
			u.coupons.add(c);
		}
		return c;
	}

	/** Marks a top-up paid, which test code alone may do (payment is billing): its money goes to the wallet. */
	public static void paid(State.Recharge r) {
		synchronized (server().state) {
			State.User u = server().state.user(r.userId);
			r.paid = true;
			u.balance += r.money;
			u.trades.add(new State.Trade("充值", "+", r.money));
		}
	}

	public static void click(View v) {
		v.performClick();
		settle(500);
	}

	/** Builds and shows a screen, as the system does; the test's end closes it. */
	public static <T extends Activity> ActivityController<T> show(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		screens.add(c);
		return c;
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		T activity = show(cls, intent).get();
		settle();
		return activity;
	}

	public static <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, intent(cls));
	}

	/** An intent for cls with the given string extras (name, value, ...). */
	public static Intent intent(Class<?> cls, String... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
		for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		return i;
	}

	/** Launches cls with the given string extras and lets 100 ms pass. */
	public static <T extends Activity> T open(Class<T> cls, String... extras) {
		T a = launch(cls, intent(cls, extras));
		settle(100);
		return a;
	}

	/** Starts the app at its launcher and runs Home, which it starts, past its splash. */
	public static ActivityController<HomeActivity> home() {
		launch(StartActivity.class);
		ActivityController<HomeActivity> c = show(HomeActivity.class, started(HomeActivity.class));
		settle(2000);
		return c;
	}

	/** Starts Home (home()) and shows its My-center tab. */
	public static ActivityController<HomeActivity> myCenter() {
		ActivityController<HomeActivity> c = home();
		click(c.get().findViewById(R.id.ll_my_center));
		return c;
	}

	/** Home's fragment of the class. */
	public static <T extends Fragment> T fragment(HomeActivity home, Class<T> cls) {
		for (Fragment f : home.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
		throw new AssertionError("no " + cls.getSimpleName());
	}

	/** The intent of the activity the app last asked to start, or null; it is taken off the list. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The intent the app last asked to start, which must be for cls; it is taken off the list. */
	public static Intent started(Class<?> cls) {
		Intent i = nextStarted();
		assertEquals(cls.getName(), i == null ? null : i.getComponent().getClassName());
		return i;
	}

	/** Empties the list of activities the app asked to start. */
	public static void clearStarted() {
		while (nextStarted() != null) ;
	}

	/** Launches the activity the app last asked to start, as the system would. */
	@SuppressWarnings("unchecked")
	public static Activity launchNext() throws ClassNotFoundException {
		Intent intent = nextStarted();
		return launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** Scrolls a list to its end, as a user does, so that it loads its next page. */
	public static void scrollToEnd(RecyclerView rv) {
		rv.scrollToPosition(rv.getItemCount() - 1);
		settle(100);
		rv.onScrolled(0, 0);
		settle(1500);
	}

	/** The first view under v that shows the text, or null. */
	public static View findText(View v, String text) {
		return findText(v, text, false);
	}

	/** The first view under v that shows the text, or null; with shown, only one that is on screen. */
	public static TextView findText(View v, String text, boolean shown) {
		if (v instanceof TextView && (!shown || v.isShown()) && text.contentEquals(((TextView) v).getText())) return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView found = findText(((ViewGroup) v).getChildAt(i), text, shown);
			if (found != null) return found;
		}
		return null;
	}

	/** The first view of the screen on screen that shows the text, or null. */
	public static TextView text(Activity a, String text) {
		return findText(a.getWindow().getDecorView(), text, true);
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

	/**
	 * The device's media store as a targetSdk 28 app sees it, which keeps pictures by their path
	 * (Robolectric's own refuses _data): the rows inserted, queried with SQL.
	 */
	public static class Media extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT, date_added INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			return db.query("images", columns, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, db.insert("images", null, values));
		}

		@Override
		public String getType(Uri uri) { return null; }

		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
