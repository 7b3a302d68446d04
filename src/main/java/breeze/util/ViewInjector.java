package breeze.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.app.ThrottledClickListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Binds each {@link FieldIndices} field of a class to the view whose id has the field's name (or
 * the id in indices[0]), and makes each {@link MethodLabel} method the click handler of the views
 * named, comma-separated, in its label. Runs after the layout is inflated.
 */
public class ViewInjector {

	public static void bindActivity(Activity activity) {
		bindView(activity.getWindow().getDecorView(), activity, activity.getClass());
	}

	public static void bindView(View root, Object target) {
		bindView(root, target, target.getClass());
	}

	public static void bindView(View root, final Object target, Class<?> cls) {
		Context context = root.getContext();
		for (Field field : cls.getDeclaredFields()) {
			FieldIndices indices = field.getAnnotation(FieldIndices.class);
			if (indices != null) {
				int id = indices.indices()[0] != -1 ? indices.indices()[0] : idOf(context, field.getName());
				View view = id == 0 ? null : root.findViewById(id);
				if (view != null) {
					try {
						field.setAccessible(true);
						field.set(target, view);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		for (final Method method : cls.getDeclaredMethods()) {
			MethodLabel label = method.getAnnotation(MethodLabel.class);
			if (label != null) {
				method.setAccessible(true);
				for (String name : label.label().split(",")) {
					int id = idOf(context, name.trim());
					View view = id == 0 ? null : root.findViewById(id);
					if (view != null) {
						view.setOnClickListener(new ThrottledClickListener() {
							@Override
							public void onClick(View v, long currTime) {
								try {
									method.invoke(target, v);
								} catch (java.lang.reflect.InvocationTargetException e) {
									throw new RuntimeException(e.getCause());
								} catch (IllegalAccessException e) {
									throw new IllegalStateException(e);
								}
							}
						});
					}
				}
			}
		}
	}

	private static int idOf(Context context, String name) {
		return name.isEmpty() ? 0 : context.getResources().getIdentifier(name, "id", context.getPackageName());
	}
}
