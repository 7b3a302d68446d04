/*
 * Installs a process-wide uncaught-exception handler that turns the throwable's message and stack
 * frames into one JSON string. The string also carries device details from DeviceInfo and version
 * details from PackageHelper, and is handed to a listener before the exception goes on to the
 * handler installed earlier. Version fields are left out when package info cannot be read. It also
 * offers error logging that splits long messages into 4096-character pieces, switched off through
 * the public logEnabled flag.
 */
package breeze.app;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

// 捕获程序崩溃,将错误信息以及设备信息以JSON字符串交给监听器
public class CrashHandler {
	public static boolean logEnabled = true;

	/**
	 * 注册程序崩溃监听
	 */
	public static void registerCrashReporter(final Context context,final CrashListener listener) {
		// Replaces the default uncaught exception handler; the one installed before (the system's,
		// which ends the process) gets the exception after the report.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				JSONObject info = new JSONObject();
				JSONObject errorInfo = new JSONObject();
				// ErrorInfo keys are consecutive indexes as strings: index 0 is used for the
				// message, then one index per stack frame in order, so a throwable with 3 frames
				// uses keys 0 to 3.
				int index = 0;
				try {
					errorInfo.put(String.valueOf(index++),ex.getMessage());
					for (StackTraceElement element : ex.getStackTrace()) {
						errorInfo.put(String.valueOf(index++),element.toString());
					}
					info.put("PhoneModel",DeviceInfo.getPhoneModel());
					info.put("SystemVersion",DeviceInfo.getSystemVersion());
					info.put("SDK",DeviceInfo.getSdkVersion());
					PackageHelper helper = PackageHelper.create(context);
					if (helper != null) {
						info.put("VersionCode", helper.getVersionCode());
						info.put("VersionName", helper.getVersionName());
					}
					info.put("ErrorInfo",errorInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A JSONException only cuts the report short; the listener still receives whatever
				// fields were put before it failed.
				listener.onCrash(info.toString());
				if (previous != null) {
					previous.uncaughtException(thread, ex);
				}
			}
		});
	}

	/**
	 * 打印错误日志
	 */
	public static void logError(String tag,String msg) {
		logMessage(tag,msg,false);
	}

	private static void logMessage(String tag,String msg,boolean debug) {
		if (!logEnabled || msg==null || tag==null) {
			return;
		}
		// Long messages are logged in consecutive 4096-character pieces; a 9000-character message
		// logs as 4096, 4096 and 808 characters.
		while (msg.length() > 4*1024) {
			if (debug) {
				Log.d(tag,msg.substring(0,4*1024));
			} else {
				Log.e(tag,msg.substring(0,4*1024));
			}
			msg = msg.substring(4*1024);
		}
		if (debug) {
			Log.d(tag,msg);
		} else {
			Log.e(tag,msg);
		}
	}

	public interface CrashListener{
		/**
		 * 当程序出现异常后触发
		 */
		void onCrash(String msg);
	}
}
