/*
 * Shows one short custom-styled toast at a time, shared through static fields. Each call cancels
 * the visible toast and stops the pending timer, then schedules the new text, so rapid calls show
 * only the last one.
 */
package breeze.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

import breeze.task.RepeatTimer;
import breeze.util.DisplayUtils;
import breeze.util.ViewEffects;

public class ToastHelper {
	
	private static Toast toast;
	private static RepeatTimer toastTask;
	
	public static void show(Context context, final CharSequence text) {
		
		// A null context or a null or empty text does nothing and leaves any current toast in
		// place.
		if (context != null && text != null && text.length() != 0) {
			if (toast != null) {
				toast.cancel();
			}
			
			toast = null;
		
			if (toastTask != null) {
				 toastTask.stop();
			}
			
			// Show the toast after a short delay
			toastTask = new RepeatTimer();
			final Context finalContext = context;
			toastTask.setListener(new RepeatTimer.TickListener() {
				
				@Override
				public void onTime(Object userObj) {
					// Uses the application context when it is non-null, otherwise the given
					// context.
					Context context = finalContext.getApplicationContext() == null ? finalContext : finalContext.getApplicationContext();
					
					DisplayUtils displayUtils = new DisplayUtils(context);
					TextView textView = new TextView(context);
					textView.setTextSize(16);
					textView.setTextColor(Color.WHITE);
					textView.setPadding(displayUtils.toPixels(9), displayUtils.toPixels(3), 
							displayUtils.toPixels(9), displayUtils.toPixels(3));
					textView.setText(text);
					
					ViewEffects.setRoundedBackground(textView, displayUtils.toPixels(3), 0xff333333);
					// The default toast view is replaced by the styled rounded TextView.
					toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);	
					toast.setView(textView);
					toast.show();
				}

			});
			toastTask.start(100);

		}
	}


}
