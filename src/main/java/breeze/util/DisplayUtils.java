/*
 * Converts dp to pixels and reads screen size, status bar height and the OpenGL texture limit from
 * a Context. An instance only holds a Context for toPixels; everything else is static. The texture
 * limit is cached in a static field inside a synchronized method, so the EGL probe runs once per
 * process at most.
 */
package breeze.util;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

/**
 * Screen metrics and dp conversion.
 */
public class DisplayUtils {
	/** Used when no GL context can be made to ask for the real limit. */
	private static final int DEFAULT_TEXTURE_SIZE = 2048;
	private static int maxTextureSize;
	private final Context context;

	public DisplayUtils(Context context) {
		this.context = context;
	}

	public int toPixels(int dp) {
		return dpToPx(dp, context);
	}

	public static int dpToPx(int dp, Context context) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5 and
		// becomes 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// The lookup returns 0 when the platform defines no such dimen, which gives a height of 0.
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * The largest texture side OpenGL takes, as a new {width, height} array each call (callers
	 * overwrite it). Asked once from a throwaway EGL context.
	 */
	public static synchronized int[] getMaxTextureSize() {
		if (maxTextureSize == 0) {
			// The default is set before the probe, so a thrown error or a failed step leaves 2048
			// cached and the probe is not repeated.
			maxTextureSize = DEFAULT_TEXTURE_SIZE;
			try {
				EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
				int[] version = new int[2];
				EGLConfig[] configs = new EGLConfig[1];
				int[] count = new int[1];
				if (display != null && EGL14.eglInitialize(display, version, 0, version, 1)
						&& EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE}, 0, configs, 0, 1, count, 0)
						&& count[0] > 0) {
					EGLContext glContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
					// The 1x1 pbuffer gives the context a surface to be made current on, because
					// glGetIntegerv needs a current context.
					EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
					if (EGL14.eglMakeCurrent(display, surface, surface, glContext)) {
						int[] size = new int[1];
						GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
						if (size[0] > 0) {
							maxTextureSize = size[0];
						}
						// Unbinds before destroying, so the context and surface are not left
						// current on this thread.
						EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
					}
					EGL14.eglDestroySurface(display, surface);
					EGL14.eglDestroyContext(display, glContext);
					EGL14.eglTerminate(display);
				}
			} catch (Throwable e) {
				// no GL here: keep the default
			}
		}
		return new int[]{maxTextureSize, maxTextureSize};
	}
}
