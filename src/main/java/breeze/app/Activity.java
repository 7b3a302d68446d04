/*
 * Base activity that layers shared helpers over AppCompatActivity. Each instance registers itself
 * in a static list in onCreate and leaves it in onDestroy, keyed by class name plus intent extra
 * values. A global layout listener compares the visible window frame with its first size and calls
 * the overridable onLayout when the soft keyboard opens or closes. Permission checks keep a
 * PermissionCallback that onRequestPermissionsResult answers later. Camera capture parks the
 * output path in a static field that getImageCapturePath() hands out once, and activity starts
 * pass through a debounce that all instances share.
 */
package breeze.app;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import breeze.util.FileIoUtil;
import breeze.util.MediaPathUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.obtebex.library.breeze.R;

public abstract class Activity extends AppCompatActivity {
	/**
	 * Receives the outcome of permissions(String[], PermissionCallback), either at once or later
	 * from onRequestPermissionsResult.
	 */
	public interface PermissionCallback {
		void onPermission();
		void onError();
	}
	/**
	 * Told by saveImage whether the copy was written; onSucceed receives the path of the new file.
	 */
	public interface SaveImageCallback {
		void onSucceed(String path);
		void onError();
	}
	/**
	 * PermissionsRequestCode tags runtime permission requests and is the only code
	 * onRequestPermissionsResult acts on; RequestCode is what the startActivityForResult(Class...)
	 * overloads pass.
	 */
	public static final int PermissionsRequestCode = 54322, RequestCode = 54321;
	/**
	 * Static, so it is shared by every instance of every subclass; each entry maps "activity",
	 * "name" and "key", and it holds the activity until onDestroy removes it.
	 */
	private static List<breeze.data.KeyValueMap> ActivityList = new ArrayList<breeze.data.KeyValueMap>();
	/**
	 * ImageCapturePath lives from imageCapture until the next getImageCapturePath() call;
	 * StartActivityName and StartActivityTime hold the last accepted start for the debounce.
	 */
	private static String ImageCapturePath, StartActivityName = "";
	private static long StartActivityTime = 0;
	private String ActivityKey;
	/**
	 * Only the latest callback is kept, so a second permissions call replaces the first before any
	 * result arrives.
	 */
	private PermissionCallback OnPermissionListener;
	private ViewTreeObserver.OnGlobalLayoutListener OnGlobalLayoutListener;
	/**
	 * Drops any earlier entry for this same instance first, so the list never holds it twice; the
	 * break after remove keeps the for-each iterator from running on and throwing
	 * ConcurrentModificationException.
	 */
	private void addActivity() {
		for (breeze.data.KeyValueMap activity : ActivityList) {
			if(activity.get("activity") == this) {
				ActivityList.remove(activity);
				break;
			}
		}
		breeze.data.KeyValueMap<String, Object> Activity = new breeze.data.KeyValueMap<String, Object>();
		Activity.put("activity", this);
		Activity.put("name", getClass().getName());
		// the key is the class name followed by all extras of the starting intent
		StringBuilder key = new StringBuilder();
		key.append(Activity.getString("name", ""));
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			Set<String> keys = bundle.keySet();
			for(String extraKey : keys) {
				// Only values are appended, not extra names, and a null value appends "null"; for
				// example class a.B with one extra id=7 gives the key "a.B7".
				key.append(bundle.get(extraKey));
			}
		}
		Activity.put("key", ActivityKey = key.toString());
		ActivityList.add(Activity);
	}
	/**
	 * Breaks right after the removal for the same iterator reason as addActivity.
	 */
	private void removeActivity() {
		for (breeze.data.KeyValueMap activity : ActivityList) {
			if(activity.get("activity") == this) {
				ActivityList.remove(activity);
				break;
			}
		}
	}
	public int dipToPixel(int Input) {
		return breeze.util.DisplayUtils.dpToPx(Input, this);
	}
	/**
	 * Every finish path, including the finish(int...) overloads below, ends here and so applies
	 * the same exit animation.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition();
	}
	public void finish(int ResultCode) {
		setResult(ResultCode);
		finish();
	}
	public void finish(int ResultCode, Intent Data) {
		setResult(ResultCode, Data);
		finish();
	}
	protected String getActivityKey() {
		return ActivityKey;
	}
	/**
	 * Returns the live static list itself, so changes by a caller affect every activity.
	 */
	protected List<breeze.data.KeyValueMap> getActivityList() {
		return ActivityList;
	}
	public int getDisplayHeight() {
		return breeze.util.DisplayUtils.getScreenHeight(this);
	}
	public int getDisplayWidth() {
		return breeze.util.DisplayUtils.getScreenWidth(this);
	}
	/**
	 * One-shot read: the field is cleared whether or not the file exists. After a capture that
	 * wrote a file, the first call returns its path and the second returns null; if no file was
	 * written, both return null.
	 */
	public String getImageCapturePath() {
		String Path = null;
		if(ImageCapturePath != null) {
			if(breeze.util.FileUtils.exists(ImageCapturePath)) {
				Path = ImageCapturePath;
			}
			ImageCapturePath = null;
		}
		return Path;
	}
	/**
	 * Builds BasePath/year_month_day_hour_minute_N.jpg from DateFormatter parts. Each recursive
	 * retry takes a fresh timestamp and a fresh random N.
	 */
	public String getImageCapturePath(String BasePath) {
		long Current = System.currentTimeMillis();
		StringBuilder Path = new StringBuilder();
		Path.append(BasePath);
		Path.append("/");
		Path.append(breeze.util.DateFormatter.formatYear(Current));
		Path.append("_");
		Path.append(breeze.util.DateFormatter.formatMonth(Current));
		Path.append("_");
		Path.append(breeze.util.DateFormatter.formatDay(Current));
		Path.append("_");
		Path.append(breeze.util.DateFormatter.formatHour(Current));
		Path.append("_");
		Path.append(breeze.util.DateFormatter.formatMinute(Current));
		Path.append("_");
		// Math.random() is below 1, so the cast yields a number from 0 to 99999.
		Path.append((int)(Math.random() * 100000));
		Path.append(".jpg");
		// retry until a file name is found that does not exist yet
		if(breeze.util.FileUtils.exists(Path.toString())) {
			Path = new StringBuilder(getImageCapturePath(BasePath));
		}
		return Path.toString();
	}
	public int[] getMaxTextureSize() {
		return breeze.util.DisplayUtils.getMaxTextureSize();
	}
	/**
	 * The theme-aware overload only exists from API 23; passing null keeps the old untinted
	 * behaviour.
	 */
	public int getResourcesColor(int ColorId) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return getResources().getColor(ColorId);
		}
		return getResources().getColor(ColorId, null);
	}
	public float getResourcesDimension(int DimensionId) {
		return getResources().getDimension(DimensionId);
	}
	public String getResourcesString(int StringId) {
		return getResources().getString(StringId);
	}
	public int getStatusBarHeight() {
		return breeze.util.DisplayUtils.getStatusBarHeight(this);
	}
	public String getText(EditText Input) {
		return Input.getText().toString();
	}
	public String getText(TextView Input) {
		return Input.getText().toString();
	}
	/**
	 * The window token comes from the focused view, so nothing happens when no view has focus.
	 */
	public void hideKeyBoard() {
		if(getCurrentFocus() != null) {
			InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	/**
	 * Reserves a unique file, registers it in MediaStore and passes the returned content Uri as
	 * EXTRA_OUTPUT, so the camera app writes there. The path stays in the static field, so result
	 * handling can fetch it with getImageCapturePath().
	 */
	public void imageCapture(int RequestCode) {
		String path = MediaPathUtil.getPicturesDirectory();
		breeze.util.FileUtils.makeDirs(path);
		ImageCapturePath = getImageCapturePath(path);
		ContentValues values = new ContentValues(2);
		values.put(MediaStore.Images.Media.DATA, ImageCapturePath);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
			getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
		startActivityForResult(intent, RequestCode);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		addActivity();
		super.onCreate(savedInstanceState);
		final ViewTreeObserver Observer = getWindow().getDecorView().getRootView().getViewTreeObserver();
		// reports via onLayout whether the soft keyboard is open: the visible frame is not at its
		// initial height
		Observer.addOnGlobalLayoutListener(OnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			// Reused on each layout pass instead of allocating a new Rect.
			Rect visibleFrame = new Rect();
			View decorView;
			boolean layoutActive = false;
			int initialWidth = -1, initialHeight = -1, lastWidth = -1, lastHeight = -1;
			@Override
			public void onGlobalLayout() {
				if(decorView == null) {
					decorView = getWindow().getDecorView();
				}
				decorView.getWindowVisibleDisplayFrame(visibleFrame);
				// The first frame with a positive size becomes the baseline; while the frame is
				// still empty, later passes keep trying.
				if(initialWidth <= 0 || initialHeight <= 0) {
					initialWidth = visibleFrame.width();
					initialHeight = visibleFrame.height();
				}
				int width = visibleFrame.width();
				int height = visibleFrame.height();
				// Only the height is compared with the baseline, so a width-only change updates
				// lastWidth but reports nothing.
				if(width != lastWidth || height != lastHeight) {
					lastWidth = width;
					lastHeight = height;
					// layoutActive makes each transition report once. For example, with an initial
					// height of 1800 the first layout reports nothing. A shrink to 1000 reports
					// true, and a return to 1800 reports false.
					if(initialHeight != lastHeight && !layoutActive) {
						layoutActive = true;
						onLayout(true, initialWidth, initialHeight, lastWidth, lastHeight);
					} else if(initialHeight == lastHeight && layoutActive) {
						layoutActive = false;
						onLayout(false, initialWidth, initialHeight, lastWidth, lastHeight);
					}
				}
			}
		});
	}
	@Override
	protected void onDestroy() {
		// Both steps undo onCreate: the list entry and the layout listener, which captures this
		// activity.
		removeActivity();
		super.onDestroy();
		// removeOnGlobalLayoutListener arrived in API 16, so older devices use the deprecated
		// name.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().getDecorView().getRootView().getViewTreeObserver()
				.removeGlobalOnLayoutListener(OnGlobalLayoutListener);
		} else {
			getWindow().getDecorView().getRootView().getViewTreeObserver()
				.removeOnGlobalLayoutListener(OnGlobalLayoutListener);
		}
	}
	/**
	 * Hook for subclasses and empty by default; it receives the keyboard state, the baseline frame
	 * size and the current frame size.
	 */
	protected void onLayout(boolean SoftInputViewVisible, int initialWidth, int initialHeight,
		int Width, int Height) {}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Any single result that is not granted gives onError, and so does an empty grantResults
		// array (the request was cancelled).
		if(requestCode == PermissionsRequestCode && OnPermissionListener != null) {
			for (int grantResult : grantResults) {
				if(grantResult != PackageManager.PERMISSION_GRANTED) {
					OnPermissionListener.onError();
					return;
				}
			}
			if(grantResults.length > 0) {
				OnPermissionListener.onPermission();
			} else {
				OnPermissionListener.onError();
			}
		}
	}
	/**
	 * Skips setRequestedOrientation when that orientation is already requested.
	 */
	protected void orientationLandscape() {
		if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	protected void orientationPortrait() {
		if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	public void overridePendingTransition() {
		overridePendingTransition(R.anim.breeze_anim_null_activity, R.anim.breeze_anim_null_activity);
	}
	/**
	 * The callback is stored before the check so onRequestPermissionsResult can answer later. An
	 * empty array counts as all granted. Below API 23 nothing can be requested at runtime, so a
	 * missing permission gives onError. With a null callback or a null PackageHelper, nothing
	 * is requested and nothing is called back.
	 */
	public void permissions(String[] Permissions, PermissionCallback OnPermissionListener) {
		this.OnPermissionListener = OnPermissionListener;
		PackageHelper helper = PackageHelper.create(this);
		if(helper != null) {
			boolean permission = true;
			// Stops at the first missing permission, so permission is false exactly when one is
			// missing.
			for (String pms : Permissions) {
				permission = helper.hasPermission(pms);
				if(!permission) {
					break;
				}
			}
			if(OnPermissionListener != null) {
				if(permission) {
					OnPermissionListener.onPermission();
				} else {
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						OnPermissionListener.onError();
					} else {
						// Requests the whole array, including permissions already held; the answer
						// arrives in onRequestPermissionsResult under PermissionsRequestCode.
						requestPermissions(Permissions, PermissionsRequestCode);
					}
				}
			}
		}
	}
	/**
	 * Returns false when there is no PackageHelper, and true for an empty array otherwise.
	 */
	public boolean permissions(String[] Permissions) {
		boolean permission = false;
		PackageHelper helper = PackageHelper.create(this);
		if(helper != null) {
			permission = true;
			for (String pms : Permissions) {
				permission = helper.hasPermission(pms);
				if(!permission) {
					break;
				}
			}
		}
		return permission;
	}
	/**
	 * Picks the target path up front, then copies savePath there on the serial executor. The
	 * Boolean from writeStream comes back as the message, and only on true is the file registered
	 * in MediaStore and onSucceed called.
	 */
	public void saveImage(final String savePath, final SaveImageCallback OnSaveImageStatusListener) {
		final String path = getImageCapturePath(MediaPathUtil.getPicturesDirectory());
		new breeze.task.TaskRunner().setExecutor(breeze.task.TaskRunner.serialExecutor).setTask(new breeze.task.TaskRunner.Task() {
			@Override
			public void onTask(breeze.task.TaskRunner self, Object Event) {
				self.sendMessage(FileIoUtil.writeStream(path, FileIoUtil.openInputStream(savePath)));
			}
		}).setMessageListener(new breeze.task.TaskRunner.MessageListener() {
			@Override
			public void onMessage(breeze.task.TaskRunner self, Object Event) {
				// The cast relies on onTask sending only the Boolean result of writeStream.
				if((Boolean)Event) {
					ContentValues values = new ContentValues(2);
					values.put(MediaStore.Images.Media.DATA, path);
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					if(OnSaveImageStatusListener != null) {
						OnSaveImageStatusListener.onSucceed(path);
					}
				} else {
					if(OnSaveImageStatusListener != null) {
						OnSaveImageStatusListener.onError();
					}
				}
			}
		}).start();
	}
	public void setBackgroundColor(int Color) {
		getWindow().getDecorView().setBackgroundColor(Color);
	}
	public void setBackgroundResource(int ResId) {
		getWindow().getDecorView().setBackgroundResource(ResId);
	}
	/**
	 * WindowManager takes 0 to 1 for this window, and a negative value falls back to the system
	 * setting.
	 */
	public void setBrightness(float Brightness) {
		WindowManager.LayoutParams WMLayoutParams = getWindow().getAttributes();
		WMLayoutParams.screenBrightness = Brightness;
		getWindow().setAttributes(WMLayoutParams);
	}
	/**
	 * No-op below Lollipop, where the window has no navigation bar colour setter.
	 */
	public void setNavigationBarColor(int Color) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setNavigationBarColor(Color);
		}
	}
	public void setStatusBarColor(int Color) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(Color);
		}
	}
	/**
	 * Toggles, so calling it while the keyboard is shown hides it.
	 */
	public void shiftKeyBoard() {
		((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE))
			.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	public void showMessage(CharSequence ShowText) {
		breeze.view.ToastHelper.show(this, ShowText);
	}
	/**
	 * true clears FLAG_FULLSCREEN to show the status bar; false hides it.
	 */
	public void showStatusBar(boolean Status) {
		if(Status) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	/**
	 * -1 selects a plain start with no result.
	 */
	public void startActivity(Class TargetClass) {
		startActivity(TargetClass, null, -1);
	}
	public void startActivity(Class TargetClass, int RequestCode) {
		startActivity(TargetClass, null, RequestCode);
	}
	public void startActivity(Class TargetClass, Bundle bundle) {
		startActivity(TargetClass, bundle, -1);
	}
	/**
	 * The key is this activity's class name, the target class name and the bundle values. The
	 * static name and time are shared by all instances. Two calls with the same key 100 ms apart
	 * start once, while calls 300 ms apart start twice.
	 */
	public void startActivity(Class TargetClass, Bundle bundle, int RequestCode) {
		StringBuilder key = new StringBuilder();
		key.append(getClass().getName());
		key.append(TargetClass.getName());
		if(bundle != null) {
			Set<String> keys = bundle.keySet();
			for(String extraKey : keys) {
				key.append(bundle.get(extraKey));
			}
		}
		long current = System.currentTimeMillis();
		// ignore the same start request repeated within 250 ms
		if(!StartActivityName.equals(key.toString()) || current - StartActivityTime > 250) {
			Intent intent = new Intent(this, TargetClass);
			if(bundle != null) {
				intent.putExtras(bundle);
			}
			// Any code of 0 or less starts without a result; startActivityForResult(Class) passes
			// 54321 and so waits for one.
			if(RequestCode <= 0) {
				startActivity(intent);
			} else {
				startActivityForResult(intent, RequestCode);
			}
			// Only accepted starts update the key and time, so the 250 ms window counts from the
			// last real start. With a start at 0 ms, a repeat at 200 ms is ignored and one at 300
			// ms goes through.
			StartActivityName = key.toString();
			StartActivityTime = current;
		}
	}
	/**
	 * ACTION_DIAL only opens the dialer with the number filled in, so it needs no call permission.
	 */
	public void startActivityCall(String PhoneNumber) {
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + PhoneNumber)));
	}
	public void startActivityForResult(Class TargetClass) {
		// No parameter shadows it here, so RequestCode is the static field.
		startActivity(TargetClass, null, RequestCode);
	}
	public void startActivityForResult(Class TargetClass, Bundle bundle) {
		startActivity(TargetClass, bundle, RequestCode);
	}
	/**
	 * Because of erasure, the cast is unchecked here, and a wrong V fails with ClassCastException
	 * where the caller assigns the result.
	 */
	public <V extends View> V toView(Object ViewObject) {
		return (V)ViewObject;
	}
}
