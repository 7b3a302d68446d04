package com.zendarix.ywzz.app.tools;

import android.app.PendingIntent;
import android.content.Context;

import breeze.app.NotificationHelper;
import breeze.task.HttpTaskManager;
import breeze.util.ViewEffects;

import com.zendarix.ywzz.R;

/**
 * The user's data kept on this device, and the notifications that tell of new data.
 */
public class LocalDataManager {

	/**
	 * Clears the cached replies made with the user's data; callers clear the user data first.
	 */
	public static void clearAll() {
		if (HttpTaskManager.cache != null) HttpTaskManager.cache.clear();
	}

	/**
	 * All of these share one id, so a new one replaces the one shown: their intents are one
	 * PendingIntent, which would open the newest target from any of them.
	 */
	public static void showNotification(Context context, String text, PendingIntent pendingIntent, boolean ring) {
		NotificationHelper.showNotification(context, 1, R.drawable.ic_my_center_message, ViewEffects.getString(context, R.string.app_name), text, pendingIntent, true, ring);
	}
}
