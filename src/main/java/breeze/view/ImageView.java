/*
 * Shows an image loaded from a local file, a remote URL or a raw resource id, and keeps the
 * processed result in a shared memory LRU cache and a JPEG disk cache. load() resets the view and
 * shows any memory-cache hit at once. It then either downloads the file through HttpTaskManager,
 * whose success calls load() again, or calls loadImage(). loadImage() decodes on a TaskRunner and
 * posts "setImageBitmap", "gif" and "hd" messages, which its listener applies to the view's
 * fields. When keepBitmap is set, onDraw paints displayBitmap itself through imageMatrix, and
 * TileLayer lays sharper regions from the BitmapRegionDecoder over it. Touch, pinch, double tap,
 * fling and zoom animations all end in scaleAt or translateWithinBounds, which centre the image or
 * clamp it to the view edges.
 */
package breeze.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import breeze.codec.Sha256Util;
import breeze.task.HttpTaskManager;
import breeze.task.RepeatTimer;
import breeze.task.TaskRunner;
import breeze.util.BitmapUtils;
import breeze.util.DisplayUtils;
import breeze.util.FileIoUtil;
import breeze.util.FileUtils;
import breeze.util.MediaPathUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageView extends android.widget.ImageView {

	/**
	 * Explicit file path for a downloaded URL; when null, getDownloadCachePath(url) names the
	 * file.
	 */
	private String cacheFileName = null;
	/**
	 * When non-null, loadImage uses it instead of the resolved file path as the key for the EXIF
	 * rotation lookup.
	 */
	private String baseKey = null;
	/**
	 * String source, either an existing local file path or a URL to download; set through setUrl
	 * and read by load().
	 */
	private String url = null;
	/**
	 * Raw resource id used when url is null; -1 means none, and load() treats any value of 0 or
	 * less as no source.
	 */
	private int resourceId = -1;
	/**
	 * Decode target size, resolved in loadImage from layout params, then ancestors, then the
	 * screen; GifPlayer also scales frames down to it.
	 */
	private int viewWidth = 0;
	private int viewHeight = 0;
	/**
	 * EXIF rotation in degrees. Only 90 and 270 rotate bitmaps in processBitmap and swap the axes
	 * through isRotated90.
	 */
	private int rotation = 0;

	/**
	 * Shape and size options applied by processBitmap and folded into getCacheKey; 0 or -1
	 * disables each one.
	 */
	private int cornerRadius = 0;
	private int targetWidth = -1;
	private int targetHeight = -1;
	private int minSize = -1;
	private int maxSize = -1;
	/**
	 * regionWidth/Height are the decoder's raw dimensions; fullWidth/Height are the same sizes in
	 * display orientation, swapped when the image is rotated by 90 or 270.
	 */
	private int regionWidth = 0;
	private int regionHeight = 0;
	private int fullWidth = 0;
	private int fullHeight = 0;
	/**
	 * Time and position of the last ACTION_DOWN, used for double-tap detection; setting
	 * lastTapTime to 0 stops the next tap from counting as a second tap.
	 */
	private long lastTapTime = 0;
	/**
	 * Scratch array filled by getMatrixValues: index 0 and 4 hold the x and y scale, index 2 and 5
	 * the x and y translation.
	 */
	private float[] matrixValues = new float[9];
	private float maxScale = 8.0f;
	private float lastTapX = 0.0f;
	private float lastTapY = 0.0f;
	/**
	 * Focus of the last pinch, kept so a snap-back zoom after release scales around the same
	 * point.
	 */
	private float focusX = 0.0f;
	private float focusY = 0.0f;

	private boolean cacheEnabled = true;
	private boolean cropToSquare = false;
	private boolean cropFlag = false;
	private boolean circleCrop = false;
	private boolean keepBitmap = false;
	/**
	 * Set on ACTION_DOWN and cleared by movement beyond 25dp, extra pointers or a consumed long
	 * press; if still set on ACTION_UP, a delayed click fires.
	 */
	private boolean longClickPending = false;
	/**
	 * True while a double-tap zoom animation runs; onTouchEvent then hands every event to the
	 * superclass.
	 */
	private boolean zooming = false;
	private boolean gifEnabled = false;
	/**
	 * Set by each "setImageBitmap" message and consumed by the next onDraw, so initDrawListener
	 * fires once per delivered bitmap; initDrawCached records whether that load began from a
	 * memory-cache hit.
	 */
	private boolean initDrawPending = false;
	private boolean initDrawCached = false;
	private boolean isGif = false;

	/**
	 * Bitmap drawn through imageMatrix when keepBitmap is set; isReady needs it, so zoom, pan and
	 * tiles do nothing while it is null.
	 */
	private Bitmap displayBitmap;
	/**
	 * Memory-cache hit found by load(); loadImage takes it as reuseBitmap and clears this field.
	 */
	private Bitmap sourceBitmap;
	/**
	 * Created anew by each load(); while it is null, onDraw draws only what the superclass draws.
	 */
	private Matrix imageMatrix;
	private GifPlayer gifPlayer;

	private TaskRunner loadTask;
	private HttpTaskManager downloader;
	private GestureDetector gestureDetector;
	private RepeatTimer longPressTimer;
	private RepeatTimer clickTimer;
	private ScaleGestureDetector scaleDetector;
	private ImageGestureListener gestureListener;
	private VelocityTracker velocityTracker;
	private ObjectAnimator zoomAnimator;
	private ObjectAnimator flingAnimator;

	private OnImageClickListener clickListener;
	private OnImageLongClickListener longClickListener;
	private OnScaleListener scaleListener;
	private OnPanListener panListener;
	private OnInitDrawListener initDrawListener;

	/**
	 * Created when the "hd" message delivers a region decoder; it draws full-resolution regions
	 * over displayBitmap.
	 */
	private TileLayer tileLayer;
	private BitmapRegionDecoder regionDecoder;

	/**
	 * Shared by all instances and created lazily by initCache, which every constructor and load()
	 * calls.
	 */
	public static String diskCacheDir;
	public static String downloadCacheDir;
	public static LruCache<String, Bitmap> memoryCache;

	public ImageView(Context context) {
		super(context);
		initCache(context);
	}

	public ImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initCache(context);
	}

	/**
	 * Pans the image on scroll. After each ACTION_DOWN, suppressScroll makes the first onScroll
	 * move nothing; later scrolls of 10dp or more in one callback also stop the pending long
	 * press.
	 */
	private class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {

		private boolean suppressScroll = false;

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (suppressScroll) {
				suppressScroll = false;
				return super.onScroll(e1, e2, distanceX, distanceY);
			}
			int delta = DisplayUtils.dpToPx(10, getContext());
			if (Math.abs(distanceX) >= delta || Math.abs(distanceY) >= delta) {
				if (longPressTimer != null) {
					longPressTimer.stop();
				}
			}
			translateWithinBounds(-distanceX, -distanceY);
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	/**
	 * Records the pinch focus in the outer fields and scales around it. Returning true from
	 * onScaleBegin accepts every pinch.
	 */
	private class ImageScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
			focusX = scaleGestureDetector.getFocusX();
			focusY = scaleGestureDetector.getFocusY();
			// scaleAt returns false until a bitmap is ready, so the detector keeps accumulating
			// the factor instead of consuming it.
			return scaleAt(scaleGestureDetector.getScaleFactor(), focusX, focusY);
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}
	}

	/**
	 * onDown fires on every single-pointer down; onClick fires 500 ms after a release close to the
	 * down point, unless another touch event comes first.
	 */
	public interface OnImageClickListener {
		void onDown(ImageView imageView);

		void onClick(ImageView imageView);
	}

	public interface OnImageLongClickListener {
		/**
		 * @return consuming this event
		 */
		boolean onLongClick(ImageView imageView);
	}

	public interface OnScaleListener {
		void onScale(ImageView imageView, float scale);
	}

	/**
	 * The edge flags show which sides of the image touch or lie inside the view at release;
	 * velocities are in pixels per 200 ms.
	 */
	public interface OnPanListener {
		void onPan(ImageView imageView, boolean leftEdge, boolean topEdge, boolean rightEdge, boolean bottomEdge, float velocityX, float velocityY);
	}

	public interface OnInitDrawListener {
		void initDraw(ImageView imageView, boolean isCacheFile);
	}

	/**
	 * Walks up the ancestors until one has a positive explicit width (type 0) or height (any other
	 * type). MATCH_PARENT and WRAP_CONTENT are negative, so the walk goes past them. It returns 0
	 * when the chain ends or a parent has no layout params. Example: this view in a wrap_content
	 * layout inside a 600px-wide frame gives 600 for type 0.
	 */
	private int getParentSize(View view, int type) {
		int size = 0;
		if (view == null) {
			return size;
		}
		ViewParent parent = view.getParent();
		View parentView = parent != null && parent instanceof View ? (View) parent : null;
		if (parentView == null || parentView.getLayoutParams() == null) {
			return size;
		}
		if (type == 0) {
			size = parentView.getLayoutParams().width;
			if (size <= 0) {
				size = getParentSize(parentView, type);
			}
		} else {
			size = parentView.getLayoutParams().height;
			if (size <= 0) {
				size = getParentSize(parentView, type);
			}
		}
		return size;
	}

	/**
	 * Applies, in this order, square crop, circle, cornerRadius, targetWidth,
	 * targetHeight, minSize and maxSize, then rotation. Each step recycles its input, so the
	 * caller's bitmap is recycled unless it comes back unchanged. Null returns null.
	 */
	private Bitmap processBitmap(Bitmap bitmap, int rotation) {
		if (bitmap == null) {
			return null;
		}
		Bitmap nextBitmap;
		if (cropToSquare && bitmap.getWidth() != bitmap.getHeight()) {
			nextBitmap = BitmapUtils.cropCenterSquare(bitmap);
			bitmap.recycle();
			bitmap = nextBitmap;
		}
		if (circleCrop) {
			nextBitmap = BitmapUtils.toRoundBitmap(bitmap);
			bitmap.recycle();
			bitmap = nextBitmap;
		}
		if (cornerRadius > 0) {
			nextBitmap = BitmapUtils.roundCorners(bitmap, cornerRadius);
			bitmap.recycle();
			bitmap = nextBitmap;
		}
		if (targetWidth > 0) {
			// Scales the width to targetWidth and keeps the aspect ratio: 400x300 with targetWidth
			// 200 gives scale 0.5 and 200x150.
			float scale = ((float) targetWidth) / ((float) bitmap.getWidth());
			Bitmap tempBitmap = BitmapUtils.scaleTo(bitmap, (int) (scale * ((float) bitmap.getWidth())), (int) (scale * ((float) bitmap.getHeight())));
			bitmap.recycle();
			bitmap = tempBitmap;
		}
		if (targetHeight > 0) {
			float scale = ((float) targetHeight) / ((float) bitmap.getHeight());
			Bitmap tempBitmap = BitmapUtils.scaleTo(bitmap, (int) (scale * ((float) bitmap.getWidth())), (int) (scale * ((float) bitmap.getHeight())));
			bitmap.recycle();
			bitmap = tempBitmap;
		}
		// Scales the shorter side up to minSize: 100x300 with minSize 200 gives scale 2 and
		// 200x600.
		if (minSize > 0 && (bitmap.getWidth() < minSize || bitmap.getHeight() < minSize)) {
			float scale;
			if (bitmap.getWidth() < bitmap.getHeight()) {
				scale = ((float) minSize) / ((float) bitmap.getWidth());
			} else {
				scale = ((float) minSize) / ((float) bitmap.getHeight());
			}
			Bitmap tempBitmap = BitmapUtils.scaleTo(bitmap, (int) (scale * ((float) bitmap.getWidth())), (int) (scale * ((float) bitmap.getHeight())));
			bitmap.recycle();
			bitmap = tempBitmap;
		}
		// Scales the longer side down to maxSize: 2000x1000 with maxSize 1000 gives scale 0.5 and
		// 1000x500.
		if (maxSize > 0 && (bitmap.getWidth() > maxSize || bitmap.getHeight() > maxSize)) {
			float scale;
			if (bitmap.getWidth() > bitmap.getHeight()) {
				scale = ((float) maxSize) / ((float) bitmap.getWidth());
			} else {
				scale = ((float) maxSize) / ((float) bitmap.getHeight());
			}
			nextBitmap = BitmapUtils.scaleTo(bitmap, (int) (scale * ((float) bitmap.getWidth())), (int) (scale * ((float) bitmap.getHeight())));
			bitmap.recycle();
		} else {
			nextBitmap = bitmap;
		}
		// Only 90 and 270 rotate; any other value leaves the orientation as it is.
		if (rotation == 90 || rotation == 270) {
			bitmap = BitmapUtils.rotate(nextBitmap, rotation);
			nextBitmap.recycle();
		} else {
			bitmap = nextBitmap;
		}
		return bitmap;
	}

	/**
	 * Decodes one region of the full-resolution image at a sample size matched to the current zoom
	 * and draws it over displayBitmap. sampleSize -1 means nothing has been decoded for the
	 * current zoom. tileRect is in full-image display coordinates. While dirty is false, drawTiles
	 * does nothing, which is the case during a zoom back to the base scale.
	 */
	private class TileLayer {
		int[] tileSize;
		int sampleSize;
		Rect tileRect;
		Bitmap tileBitmap;
		TaskRunner loadTask;
		TaskRunner decodeTask;
		boolean dirty = true;
		Matrix tileMatrix = new Matrix();

		TileLayer() {
			// The tile is capped at twice the screen size and at the maximum texture size, and the
			// returned array is overwritten in place. Example: a 1080x1920 screen with a 4096
			// limit gives 2160x3840.
			tileSize = DisplayUtils.getMaxTextureSize();
			int screenWidth = DisplayUtils.getScreenWidth(getContext()) * 2;
			int screenHeight = DisplayUtils.getScreenHeight(getContext()) * 2;
			tileSize[0] = screenWidth > tileSize[0] ? tileSize[0] : screenWidth;
			tileSize[1] = screenHeight > tileSize[1] ? tileSize[1] : screenHeight;
			sampleSize = -1;
		}

		/**
		 * Returns a region of the full image, in display orientation, sized to the tile times the
		 * sample size. The tile is cut to 75% at sample 1 and 85% at sample 2. The region is
		 * centred on rect and shifted to stay inside the image. Example: a 2000x2000 tile at
		 * sample 1 gives 1500x1500; with a 4000x3000 image and rect (1000,1000,1500,1500), the
		 * offsets are 500, so the region is (500,500,2000,2000).
		 */
		private Rect computeRegion(Rect rect, int sampleSize) {
			int[] realTileSize;
			if (sampleSize == 1) {
				realTileSize = new int[]{(int) (tileSize[0] * 0.75f), (int) (tileSize[1] * 0.75f)};
			} else if (sampleSize == 2) {
				realTileSize = new int[]{(int) (tileSize[0] * 0.85f), (int) (tileSize[1] * 0.85f)};
			} else {
				realTileSize = new int[]{tileSize[0], tileSize[1]};
			}
			int sampledWidth = realTileSize[0] * sampleSize;
			int sampledHeight = realTileSize[1] * sampleSize;
			if (fullWidth < sampledWidth) {
				sampledWidth = fullWidth;
			}
			if (fullHeight < sampledHeight) {
				sampledHeight = fullHeight;
			}
			// Half of the spare room around rect; if rect lies closer than this to an edge, the
			// region is pinned to that edge instead.
			int horiOffset = (sampledWidth - rect.width()) / 2;
			int vertOffset = (sampledHeight - rect.height()) / 2;
			boolean atEdgeLeft = rect.left <= horiOffset;
			boolean atEdgeTop = rect.top <= vertOffset;
			boolean atEdgeRight = fullWidth - rect.right <= horiOffset;
			boolean atEdgeBottom = fullHeight - rect.bottom <= vertOffset;
			Rect result = new Rect();
			if (atEdgeLeft) {
				result.left = 0;
				result.right = sampledWidth;
			} else if (atEdgeRight) {
				result.left = fullWidth - sampledWidth;
				result.right = fullWidth;
			} else {
				result.left = rect.left - horiOffset;
				result.right = result.left + sampledWidth;
			}
			if (atEdgeTop) {
				result.top = 0;
				result.bottom = sampledHeight;
			} else if (atEdgeBottom) {
				result.top = fullHeight - sampledHeight;
				result.bottom = fullHeight;
			} else {
				result.top = rect.top - vertOffset;
				result.bottom = result.top + sampledHeight;
			}
			return result;
		}

		/**
		 * Swaps in a decoded tile and its region. The old tile is recycled only after the field
		 * points to the new one, so a draw never meets a recycled tileBitmap. A null message is
		 * ignored.
		 */
		private void onTileResult(Object msg) {
			if (msg == null) {
				return;
			}
			Bitmap prevTile = tileBitmap;
			tileBitmap = (Bitmap) ((Object[]) msg)[0];
			tileRect = (Rect) ((Object[]) msg)[1];
			invalidate();
			if (prevTile != null && !prevTile.isRecycled()) {
				prevTile.recycle();
			}
		}

		private Object[] decodeTile(int sampleSize, Rect visibleRect) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			Rect region = computeRegion(visibleRect, sampleSize);
			// The decoder works on the unrotated image
			Rect decodeRect = isRotated90() ? new Rect(region.top, fullWidth - region.right, region.top + region.height(), (fullWidth - region.right) + region.width()) : region;
			Bitmap tile = regionDecoder.decodeRegion(decodeRect, options);
			return new Object[]{processBitmap(tile, rotation), region};
		}

		/**
		 * Returns the shown part of the image in full-resolution display coordinates. It starts
		 * from the whole scaled bitmap, narrows to the viewport on each axis where the image
		 * overflows the view, then scales by full size over scaled size. Example: a 1000-wide
		 * bitmap at matrix scale 2 in a 1000px view with translateX -500 gives 500..1500, which
		 * becomes 1000..3000 for fullWidth 4000.
		 */
		private Rect getVisibleRect() {
			if (!isReady()) {
				return null;
			}
			getMatrixValues();
			float translateX = matrixValues[2];
			float translateY = matrixValues[5];
			int scaledWidth = (int) (displayBitmap.getWidth() * matrixValues[0]);
			int scaledHeight = (int) (displayBitmap.getHeight() * matrixValues[4]);
			Rect rect = new Rect(0, 0, scaledWidth, scaledHeight);
			if (getWidth() < scaledWidth) {
				rect.left = (int) (-translateX);
				rect.right = getWidth() + rect.left;
			}
			if (getHeight() < scaledHeight) {
				rect.top = (int) (-translateY);
				rect.bottom = rect.top + getHeight();
			}
			float rateX = ((float) fullWidth) / ((float) scaledWidth);
			float rateY = ((float) fullHeight) / ((float) scaledHeight);
			rect.left = (int) (rect.left * rateX);
			rect.top = (int) (rect.top * rateY);
			rect.right = (int) (rect.right * rateX);
			rect.bottom = (int) (rect.bottom * rateY);
			return rect;
		}

		// Sample size for the current zoom: 1 or 2 below a rate of 2, else the nearer power of two
		private int calcSampleSize() {
			if (!isReady()) {
				return -1;
			}
			getMatrixValues();
			int scaledWidth = (int) (displayBitmap.getWidth() * matrixValues[0]);
			int scaledHeight = (int) (displayBitmap.getHeight() * matrixValues[4]);
			float rateX = ((float) fullWidth) / ((float) scaledWidth);
			float rateY = ((float) fullHeight) / ((float) scaledHeight);
			// Averages the two downscale ratios and never lets them fall below 1, so any zoom at
			// or above full resolution returns 1.
			float rate = (rateX + rateY) / 2.0f;
			if (rate < 1.0f) {
				rate = 1.0f;
			}
			if (rate <= 1.0f) {
				return (int) rate;
			}
			int power = 1;
			do {
				power *= 2;
			} while (power < rate);
			int prev = power / 2;
			if (rate < 2.0f) {
				return rate < 1.5f ? 1 : 2;
			} else {
				// Chooses the nearer power of two, with ties going up, using integer half-steps.
				// Rate 2.5: power 4, prev 2, 1.5 > 1, so 2. Rate 3: 1 > 1 fails, so 4. Rate 5: 3 >
				// 2, so 4.
				return power - rate > ((float) ((power - prev) / 2)) ? prev : power;
			}
		}

		/**
		 * Setting the tag to 0 before cancelling lets a task that has already decoded see a tag
		 * other than 1 and recycle its tile instead of posting it. Resetting sampleSize to -1
		 * makes the next drawTiles start a fresh decode.
		 */
		void release() {
			if (decodeTask != null) {
				decodeTask.setTag(0);
				decodeTask.cancel();
				decodeTask = null;
			}
			if (loadTask != null) {
				loadTask.setTag(0);
				loadTask.cancel();
				loadTask = null;
			}
			Bitmap prevTile = tileBitmap;
			tileBitmap = null;
			if (prevTile != null && !prevTile.isRecycled()) {
				prevTile.recycle();
			}
			sampleSize = -1;
		}

		/**
		 * On each draw, detects a change of sample size, starts background decodes, places the
		 * current tile with tileMatrix and draws it.
		 */
		void drawTiles(final Canvas canvas) {
			if (!dirty) {
				return;
			}
			final Rect visibleRect = getVisibleRect();
			final int sampleSize = calcSampleSize();
			// With no ready bitmap there is nothing to align a tile to, so any held tile is
			// dropped.
			if (visibleRect == null || sampleSize == -1) {
				if (tileBitmap == null) {
					return;
				}
				if (!tileBitmap.isRecycled()) {
					tileBitmap.recycle();
				}
				tileBitmap = null;
				return;
			}
			// A new sample size discards the old tile and decodes again: the whole image if it
			// fits the tile at this sample, else a region around the visible rect.
			if (this.sampleSize != sampleSize) {
				release();
				decodeTask = new TaskRunner().setExecutor(TaskRunner.serialExecutor).setTag(1);
				decodeTask.setTask(new TaskRunner.Task() {
					@Override
					public void onTask(TaskRunner taskRunner, Object object) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = sampleSize;
						final Rect trueRegion;
						if ((fullWidth / sampleSize) <= tileSize[0] && (fullHeight / sampleSize) <= tileSize[1]) {
							trueRegion = new Rect(0, 0, fullWidth, fullHeight);
						} else {
							trueRegion = computeRegion(visibleRect, sampleSize);
						}
						Rect rect = isRotated90() ? new Rect(trueRegion.top, fullWidth - trueRegion.right, trueRegion.top + trueRegion.height(), (fullWidth - trueRegion.right) + trueRegion.width()) : trueRegion;
						Bitmap tile = regionDecoder.decodeRegion(rect, options);
						// Release sets the tag to 0, so the result is posted only while this task
						// is still current.
						if ((Integer) taskRunner.getTag() == 1) {
							taskRunner.sendMessage(new Object[]{processBitmap(tile, rotation), trueRegion});
						} else if (!tile.isRecycled()) {
							tile.recycle();
						}
					}
				});
				decodeTask.setMessageListener(new TaskRunner.MessageListener() {
					@Override
					public void onMessage(TaskRunner taskRunner, Object o) {
						onTileResult(o);
					}
				});
				// Decodes only when the sample is finer than displayBitmap's own downscale, which
				// uses integer division. Example: full 4000 and display 1000 give 4, so sample 4
				// adds nothing and sample 2 decodes.
				boolean xDirty = sampleSize < (fullWidth / displayBitmap.getWidth());
				boolean yDirty = sampleSize < (fullHeight / displayBitmap.getHeight());
				if (xDirty || yDirty) {
					decodeTask.start();
				}
				// Recorded even when no decode starts, so the same zoom level does not schedule it
				// again on the next draw.
				this.sampleSize = sampleSize;
			}
			if (tileBitmap == null || tileBitmap.isRecycled()) {
				return;
			}
			// Maps tile pixels, whose size is the full size divided by the sample, onto the
			// screen. Example: shown width 2000, fullWidth 4000, sample 2 gives scaleX 2000/2000 =
			// 1.
			getMatrixValues();
			float bmpWidth = displayBitmap.getWidth() * matrixValues[0];
			float bmpHeight = displayBitmap.getHeight() * matrixValues[4];
			float scaleX = bmpWidth / (fullWidth / sampleSize);
			float scaleY = bmpHeight / (fullHeight / sampleSize);
			tileMatrix.setScale(scaleX, scaleY);
			if (tileRect.width() == fullWidth && tileRect.height() == fullHeight) {
				// A tile of the whole image takes the image's translation, divided by the scale
				// because preTranslate acts before the scale.
				tileMatrix.preTranslate(matrixValues[2] / scaleX, matrixValues[5] / scaleY);
			} else {
				// A partial tile is offset by its distance from the visible rect, in screen
				// pixels; on an axis where the image is smaller than the view, it is centred
				// instead.
				float deltaX = ((tileRect.left / sampleSize) * scaleX) - ((visibleRect.left / sampleSize) * scaleX);
				float deltaY = ((tileRect.top / sampleSize) * scaleY) - ((visibleRect.top / sampleSize) * scaleY);
				if (bmpWidth <= getWidth()) {
					deltaX = (getWidth() - bmpWidth) * 0.5f;
				}
				if (bmpHeight <= getHeight()) {
					deltaY = (getHeight() - bmpHeight) * 0.5f;
				}
				tileMatrix.preTranslate(deltaX / scaleX, deltaY / scaleY);
				// Once the viewport leaves the tile, another tile is decoded around it. Only one
				// runs at a time: a new task starts only when none exists or the last one is done
				// and handled.
				boolean outOfBounds = visibleRect.left < tileRect.left || visibleRect.top < tileRect.top || visibleRect.right > tileRect.right || visibleRect.bottom > tileRect.bottom;
				if (outOfBounds) {
					if (loadTask == null || (loadTask.isDone() && loadTask.isHandled())) {
						loadTask = new TaskRunner().setExecutor(TaskRunner.serialExecutor).setTag(1);
						loadTask.setTask(new TaskRunner.Task() {
							@Override
							public void onTask(TaskRunner taskRunner, Object o) {
								Object[] results = decodeTile(sampleSize, visibleRect);
								Bitmap bitmap = (Bitmap) results[0];
								if ((Integer) taskRunner.getTag() == 1) {
									taskRunner.sendMessage(results);
								} else if (!bitmap.isRecycled()) {
									bitmap.recycle();
								}
							}
						});
						loadTask.setMessageListener(new TaskRunner.MessageListener() {
							@Override
							public void onMessage(TaskRunner taskRunner, Object o) {
								onTileResult(o);
							}
						});
						loadTask.start();
					}
				}
			}
			if (tileBitmap == null || tileBitmap.isRecycled()) {
				return;
			}
			canvas.drawBitmap(tileBitmap, tileMatrix, null);
		}
	}

	/**
	 * Decodes GIF bytes into a Movie and renders frames on demand, 23 ms apart. frameCount is
	 * duration/23, so 2300 ms gives 100 frames. When the movie is null or shorter than one step,
	 * frameCount is 0.
	 */
	private class GifPlayer {
		private ImageView owner;
		private int frameIndex = 0;
		private int frameCount = 0;
		private Canvas frameCanvas;
		private Movie movie;

		boolean playing = false;

		GifPlayer(ImageView view, byte[] data) {
			owner = view;
			movie = Movie.decodeByteArray(data, 0, data.length);
			if (movie != null) {
				frameCount = movie.duration() / 23;
			}
		}

		/**
		 * Wraps to frame 0 after the last frame; with frameCount 0, renderFrame returns null on
		 * every call.
		 */
		Bitmap nextFrame() {
			Bitmap bitmap = renderFrame(frameIndex++);
			if (frameIndex >= frameCount) {
				frameIndex = 0;
			}
			return bitmap;
		}

		/**
		 * Each call allocates a new frame bitmap and scales it down to fit the view: an 800x600
		 * frame in a 400px-wide view gives scale 0.5 and 400x300. It then runs processBitmap
		 * without rotation.
		 */
		Bitmap renderFrame(int index) {
			if (index < 0 || index > (frameCount - 1)) {
				return null;
			}
			Bitmap bitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
			frameCanvas = new Canvas(bitmap);
			movie.setTime(index * 23);
			movie.draw(frameCanvas, 0.0f, 0.0f);
			Bitmap originBitmap = bitmap;
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			if ((width > owner.viewWidth && owner.viewWidth > 0) || (height > owner.viewHeight && owner.viewHeight > 0)) {
				float scale;
				if (width > height) {
					scale = ((float) owner.viewWidth) / ((float) width);
				} else {
					scale = ((float) owner.viewHeight) / ((float) height);
				}
				bitmap = BitmapUtils.scaleTo(originBitmap, (int) (((float) width) * scale), (int) (scale * ((float) height)));
				originBitmap.recycle();
			}
			Bitmap scaledBitmap = bitmap;
			bitmap = owner.processBitmap(scaledBitmap, 0);
			if (scaledBitmap != bitmap && !scaledBitmap.isRecycled()) {
				scaledBitmap.recycle();
			}
			return bitmap;
		}

		/**
		 * Only sets the flag; while it is set, onDraw pulls a frame on every draw and invalidates
		 * again.
		 */
		void start() {
			playing = true;
		}
	}

	// Keeps the image moving along the release velocity
	private void startFling(MotionEvent event) {
		// Reads the tracker set up by onTouchEvent, so ACTION_UP must call this before releasing
		// the tracker. Velocities are in pixels per 200 ms, and over the 400 ms animation the
		// image moves up to one velocity unit. Example: velocityX 300 shifts it up to 300px to the
		// right.
		final float releaseX = event.getX();
		final float releaseY = event.getY();
		final float velocityX = velocityTracker.getXVelocity();
		final float velocityY = velocityTracker.getYVelocity();
		flingAnimator = ObjectAnimator.ofFloat(this, "Move", 0.0f, 1.0f).setDuration(400);
		flingAnimator.setInterpolator(new DecelerateInterpolator(1.3f));
		flingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			float lastMoveX = releaseX;
			float lastMoveY = releaseY;

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float offset = ((Float) (animation.getAnimatedValue())).floatValue();
				float moveX = releaseX + velocityX * offset;
				float moveY = releaseY + velocityY * offset;
				// Applies only the change since the last update, clamped by translateWithinBounds,
				// so each step adds to the earlier ones.
				translateWithinBounds(-(lastMoveX - moveX), -(lastMoveY - moveY));
				lastMoveX = moveX;
				lastMoveY = moveY;
			}
		});
		flingAnimator.start();
	}

	/**
	 * Scales around the focus, with a floor of 70% of the fit scale. The floor resets the matrix
	 * and drops the translation, which the steps below rebuild. An axis larger than the view is
	 * pinned so no gap shows at its edges; a smaller axis is centred. Returns false when no bitmap
	 * is ready.
	 */
	private boolean scaleAt(float scaleFactor, float focusX, float focusY) {
		if (!isReady()) {
			return false;
		}
		float transX;
		float transY;
		RectF rectF = new RectF(0.0f, 0.0f, displayBitmap.getWidth(), displayBitmap.getHeight());
		float scaleValue = fitScale(0.7f);
		imageMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
		if (getScale() < scaleValue) {
			imageMatrix.setScale(scaleValue, scaleValue);
		}
		imageMatrix.mapRect(rectF);
		if (rectF.width() > ((float) getWidth())) {
			transX = rectF.left > 0.0f ? -rectF.left : 0.0f;
			if (rectF.right < ((float) getWidth())) {
				transX = ((float) getWidth()) - rectF.right;
			}
		} else {
			// Centres a narrow axis. Example: view 1000, rect 100..700 (width 600) gives 500 - 700
			// + 300 = 100, which moves the rect to 200..800.
			transX = ((((float) getWidth()) * 0.5f) - rectF.right) + (rectF.width() * 0.5f);
		}
		if (rectF.height() > ((float) getHeight())) {
			transY = rectF.top > 0.0f ? -rectF.top : 0.0f;
			if (rectF.bottom < ((float) getHeight())) {
				transY = ((float) getHeight()) - rectF.bottom;
			}
		} else {
			transY = ((((float) getHeight()) * 0.5f) - rectF.bottom) + (rectF.height() * 0.5f);
		}
		imageMatrix.postTranslate(transX, transY);
		invalidate();
		if (scaleListener != null) {
			scaleListener.onScale(this, getScale());
		}
		return true;
	}

	/**
	 * The superclass draws the drawable, which is a placeholder or the real bitmap. Then initDraw
	 * fires once, and either the next GIF frame is drawn in a continuous invalidate loop with no
	 * tiles, or displayBitmap and then the tiles are drawn through the matrix.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (imageMatrix == null) {
			return;
		}
		if (initDrawPending) {
			initDrawPending = false;
			if (initDrawListener != null) {
				initDrawListener.initDraw(this, initDrawCached);
			}
		}
		if (gifPlayer != null && gifPlayer.playing) {
			displayBitmap = gifPlayer.nextFrame();
			if (displayBitmap != null && !displayBitmap.isRecycled()) {
				canvas.drawBitmap(displayBitmap, imageMatrix, null);
			}
			invalidate();
			return;
		}
		if (displayBitmap != null && !displayBitmap.isRecycled() && keepBitmap) {
			canvas.drawBitmap(displayBitmap, imageMatrix, null);
		}
		if (tileLayer != null) {
			tileLayer.drawTiles(canvas);
		}
	}

	/**
	 * Handles gestures only when keepBitmap is set and no double-tap zoom runs. Every event
	 * cancels the fling and any pending click, so a second tap within 500 ms removes the first
	 * tap's click. Detectors and the velocity tracker are created lazily.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!keepBitmap || zooming) {
			return super.onTouchEvent(event);
		}
		if (flingAnimator != null) {
			flingAnimator.cancel();
		}
		if (clickTimer != null) {
			clickTimer.stop();
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		if (gestureListener == null) {
			gestureListener = new ImageGestureListener();
		}
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(getContext(), gestureListener);
		}
		if (scaleDetector == null) {
			scaleDetector = new ScaleGestureDetector(getContext(), new ImageScaleListener());
		}
		int doubleTapWidth = DisplayUtils.dpToPx(25, getContext());
		if (event.getPointerCount() <= 1) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					gestureListener.suppressScroll = true;
					longClickPending = true;
					float currTapX = event.getX();
					float currTapY = event.getY();
					long currTapTime = System.currentTimeMillis();
					// A double tap is two downs within 400 ms and 25dp of each other.
					boolean doubleTap = currTapTime - lastTapTime <= 400 && Math.abs(event.getX() - lastTapX) <= doubleTapWidth && Math.abs(event.getY() - lastTapY) <= doubleTapWidth;
					lastTapX = currTapX;
					lastTapY = currTapY;
					lastTapTime = currTapTime;
					if (clickListener != null) {
						clickListener.onDown(this);
					}
					if (doubleTap) {
						// Before the bitmap is ready animateZoom does nothing, so no zoom is pending.
						zooming = isReady();
						animateZoom(false);
						return true;
					}
					// The long press fires after 750 ms unless movement or extra pointers stop it;
					// if the listener returns true, longClickPending is cleared so no click
					// follows.
					int timer = 750;
					if (longPressTimer != null) {
						longPressTimer.stop();
					}
					if (longPressTimer == null) {
						longPressTimer = new RepeatTimer();
					}
					longPressTimer.setListener(new RepeatTimer.TickListener() {
						@Override
						public void onTime(Object o) {
							if (longClickListener != null ? longClickListener.onLongClick(ImageView.this) : false) {
								longClickPending = false;
							}
						}
					}).start(timer);
					return true;
				case MotionEvent.ACTION_MOVE:
					if (Math.abs(event.getX() - lastTapX) > doubleTapWidth || Math.abs(event.getY() - lastTapY) > doubleTapWidth) {
						longClickPending = false;
						if (longPressTimer != null) {
							longPressTimer.stop();
						}
					}
					break;
				// A cancel falls through to the release handling after clearing lastTapTime, so it
				// cannot begin a double tap.
				case MotionEvent.ACTION_CANCEL:
					lastTapTime = 0;
				case MotionEvent.ACTION_UP:
					// Velocity unit is pixels per 200 ms.
					velocityTracker.computeCurrentVelocity(200);
					if (panListener != null && displayBitmap != null && !displayBitmap.isRecycled()) {
						getMatrixValues();
						float transX = matrixValues[2];
						float transY = matrixValues[5];
						float bmpWidth = displayBitmap.getWidth() * matrixValues[0];
						float bmpHeight = displayBitmap.getHeight() * matrixValues[4];
						// Example: view 1000, image 1500, translateX -500 gives -500 <= -500, so
						// the right edge flag is true.
						panListener.onPan(this, transX >= 0.0f, transY >= 0.0f, transX <= ((float) getWidth()) - bmpWidth, transY <= ((float) getHeight()) - bmpHeight, velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
					}
					if (longPressTimer != null) {
						longPressTimer.stop();
					}
					// Outside a double-tap zoom, every release flings and may snap back;
					// animateZoom(true) only animates when the scale is below fit or above the
					// limit.
					if (!zooming) {
						startFling(event);
						animateZoom(true);
					}
					velocityTracker.clear();
					velocityTracker = null;
					// A click needs the release within half of the double-tap distance from the
					// down point.
					if (!(Math.abs(event.getX() - lastTapX) <= doubleTapWidth / 2 && Math.abs(event.getY() - lastTapY) <= doubleTapWidth / 2)) {
						longClickPending = false;
					}
					if (longClickPending) {
						if (clickTimer == null) {
							clickTimer = new RepeatTimer();
							clickTimer.setListener(new RepeatTimer.TickListener() {
								@Override
								public void onTime(Object o) {
									if (clickListener != null) {
										clickListener.onClick(ImageView.this);
									}
								}
							});
						}
						int clickDelay = 500;
						clickTimer.start(clickDelay);
					}
					break;
				default:
					break;
			}
		} else {
			// Extra pointers mean a pinch, which cancels the long press, the click and double-tap
			// tracking.
			lastTapTime = 0;
			longClickPending = false;
			if (longPressTimer != null) {
				longPressTimer.stop();
			}
		}
		// Both detectors see every event. After a release, the tracker is null until the next
		// event obtains a new one.
		gestureDetector.onTouchEvent(event);
		scaleDetector.onTouchEvent(event);
		if (velocityTracker != null) {
			velocityTracker.addMovement(event);
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Decodes the image on a background TaskRunner and delivers it through messages, after working
	 * out the decode size from layout params, then ancestors, then the screen.
	 */
	private void loadImage() {
		if (loadTask != null) {
			loadTask.cancel();
		}
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		Context context = getContext();
		viewWidth = layoutParams.width;
		viewHeight = layoutParams.height;
		if (viewWidth <= 0) {
			int width = getParentSize(this, 0);
			if (width > 0) {
				viewWidth = width;
			} else {
				viewWidth = DisplayUtils.getScreenWidth(context);
			}
		}
		if (viewHeight <= 0) {
			int height = getParentSize(this, 1);
			if (height > 0) {
				viewHeight = height;
			} else {
				viewHeight = DisplayUtils.getScreenHeight(context);
			}
		}
		// The disk cache file is named by the cache key, so each set of processing options has its
		// own file.
		final String cacheKey = getCacheKey();
		final String cacheFile = diskCacheDir + "/" + cacheKey;
		// Copies the fields into finals, so setter calls made while the task runs do not change
		// this load.
		final Bitmap reuseBitmap = sourceBitmap;
		final String sourceUrl = url;
		final int sourceResId = resourceId;
		final int sourceCornerRadius = cornerRadius;
		final boolean sourceCacheEnabled = cacheEnabled;
		sourceBitmap = null;
		loadTask = new TaskRunner();
		loadTask.setTask(new TaskRunner.Task() {
			private String path = null;

			// Each call opens a new stream, which lets bounds reading, GIF detection and decoding
			// each start from the beginning: the resolved file when a URL was given, else the raw
			// resource.
			private InputStream openSource() {
				if (path != null) {
					return FileIoUtil.openInputStream(path);
				} else {
					return ImageView.this.getContext().getResources().openRawResource(sourceResId);
				}
			}

			private int[] viewSize() {
				return new int[]{viewWidth, viewHeight};
			}

			@Override
			public void onTask(TaskRunner taskRunner, Object object) {
				Bitmap bitmap = null;
				byte[] imageData;
				int[] boundsSize;
				float boundsRate;
				boolean extremeRate;
				Rect oriRegion;
				Bitmap rawBitmap = null;
				BitmapRegionDecoder regionDecoder = null;
				boolean bmpDispatched = false;
				GifPlayer player = null;
				FileUtils.makeDirs(ImageView.diskCacheDir);
				// A URL that names an existing file is read directly, otherwise its downloaded
				// copy is used; if that file is missing, the task ends without a message.
				if (sourceUrl != null) {
					if (FileUtils.exists(sourceUrl)) {
						path = sourceUrl;
					} else {
						path = cacheFileName == null ? getDownloadCachePath(sourceUrl) : cacheFileName;
					}
					if (!FileUtils.exists(path)) {
						return;
					}
				}
				String exifKey = baseKey != null ? baseKey : path;
				boundsSize = BitmapUtils.getStreamBounds(openSource());
				// Example: a 4000x1000 image has a ratio of 4.0 and counts as extreme, so a crop
				// decodes only a square taken from its top-left corner.
				boundsRate = ((float) boundsSize[0]) / ((float) boundsSize[1]);
				extremeRate = boundsRate >= 3.7f || boundsRate <= 0.27f;
				isGif = BitmapUtils.isGif(openSource());
				bitmap = reuseBitmap;
				// The disk copy is JPEG, which stores no alpha, so the round shape is applied
				// again after decoding.
				if (sourceCacheEnabled && reuseBitmap == null && FileUtils.exists(cacheFile)) {
					rawBitmap = BitmapUtils.decodeFile(cacheFile, 1);
					if (circleCrop && rawBitmap != null) {
						bitmap = BitmapUtils.toRoundBitmap(rawBitmap);
						rawBitmap.recycle();
					} else if (rawBitmap != null && sourceCornerRadius > 0) {
						bitmap = BitmapUtils.roundCorners(rawBitmap, sourceCornerRadius);
						rawBitmap.recycle();
					} else {
						bitmap = rawBitmap;
					}
					if (bitmap != null) {
						memoryCache.put(cacheKey, bitmap);
					}
				}
				if (bitmap != null) {
					bmpDispatched = true;
					if (keepBitmap) {
						// When the view already shows reuseBitmap, the bitmap slot is null. With
						// keepBitmap, the third element is a blank ALPHA_8 bitmap of the same size
						// that becomes the drawable, while displayBitmap is drawn through the
						// matrix.
						taskRunner.sendMessage(new Object[]{"setImageBitmap", reuseBitmap != null ? null : bitmap, Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ALPHA_8)});
					} else {
						taskRunner.sendMessage(new Object[]{"setImageBitmap", reuseBitmap != null ? null : bitmap});
					}
					// Only zoomable images and playing gifs need more than the cached bitmap
					if (!keepBitmap && (!isGif || !gifEnabled)) {
						return;
					}
				}
				// A GIF gets a static first image scaled for the view; its bytes are read for a
				// player only when playback is enabled.
				if (isGif) {
					bitmap = BitmapUtils.decodeStreamScaled(openSource(), boundsSize, viewSize());
					if (gifEnabled) {
						imageData = FileIoUtil.readBytes(openSource());
						if (imageData != null) {
							player = new GifPlayer(ImageView.this, imageData);
						}
					}
				} else {
					// Every non-GIF source gets a region decoder. It makes the first decode when
					// the caches gave nothing and is later handed to the view for tiles. A failure
					// ends the task with no message.
					try {
						InputStream inputStream = openSource();
						regionDecoder = BitmapRegionDecoder.newInstance(inputStream, false);
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
					if (!bmpDispatched) {
						if (extremeRate && (cropFlag || cropToSquare || circleCrop)) {
							int side = boundsSize[0] > boundsSize[1] ? boundsSize[1] : boundsSize[0];
							oriRegion = new Rect(0, 0, side, side);
						} else {
							oriRegion = new Rect(0, 0, boundsSize[0], boundsSize[1]);
						}
						bitmap = BitmapUtils.decodeRegionScaled(regionDecoder, oriRegion, viewSize());
					}
				}
				// Set on the background thread before the "hd" message, which reads it to swap the
				// full dimensions.
				rotation = isGif ? 0 : BitmapUtils.getExifRotation(exifKey);
				if (!bmpDispatched) {
					rawBitmap = bitmap;
					bitmap = processBitmap(rawBitmap, rotation);
					if (rawBitmap != bitmap && !rawBitmap.isRecycled()) {
						rawBitmap.recycle();
					}
					// Zoomable views and GIF players get the placeholder form; otherwise the
					// processed bitmap becomes the drawable directly.
					if (bitmap != null && (keepBitmap || (player != null))) {
						taskRunner.sendMessage(new Object[]{"setImageBitmap", bitmap, Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ALPHA_8)});
					} else {
						taskRunner.sendMessage(new Object[]{"setImageBitmap", bitmap});
					}
					// New results go into the memory cache and, when caching is on and no file
					// exists yet, into the disk cache as JPEG at quality 95.
					if (bitmap != null && !bitmap.isRecycled()) {
						memoryCache.put(cacheKey, bitmap);
						if (sourceCacheEnabled && !FileUtils.exists(cacheFile)) {
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
							imageData = stream.toByteArray();
							FileIoUtil.writeBytes(cacheFile, imageData);
						}
					}
				}
				// The player and the decoder are sent after the bitmap message, in that order.
				if (player != null) {
					taskRunner.sendMessage(new Object[]{"gif", player});
				}
				if (regionDecoder != null) {
					taskRunner.sendMessage(new Object[]{"hd", regionDecoder});
				}
			}
		});
		// Applies each message on delivery: a new bitmap, a GIF player, or a region decoder that
		// creates the tile layer.
		loadTask.setMessageListener(new TaskRunner.MessageListener() {
			@Override
			public void onMessage(TaskRunner taskRunner, Object o) {
				Object[] messageArray = (Object[]) o;
				String action = (String) messageArray[0];
				switch (action) {
					case "setImageBitmap":
						initDrawPending = true;
						initDrawCached = reuseBitmap != null;
						if (messageArray[1] != null) {
							if (keepBitmap) {
								displayBitmap = (Bitmap) messageArray[1];
							}
							Bitmap setBitmap;
							if (messageArray.length == 3) {
								setBitmap = (Bitmap) messageArray[2];
							} else {
								setBitmap = (Bitmap) messageArray[1];
							}
							// A recycled bitmap is shown as no image instead.
							setImageBitmap(setBitmap.isRecycled() ? null : setBitmap);
						} else if (messageArray.length == 3) {
							Bitmap setBitmap = (Bitmap) messageArray[2];
							setImageBitmap(setBitmap.isRecycled() ? null : setBitmap);
						} else {
							invalidate();
						}
						// Zoomable views start at the fit scale and centred.
						if (keepBitmap) {
							setScale(1.0f);
							translateWithinBounds(0.0f, 0.0f);
						}
						break;
					case "gif":
						gifPlayer = (GifPlayer) messageArray[1];
						gifPlayer.start();
						invalidate();
						break;
					case "hd":
						regionDecoder = (BitmapRegionDecoder) messageArray[1];
						regionWidth = regionDecoder.getWidth();
						regionHeight = regionDecoder.getHeight();
						// Full dimensions are given in display orientation, so a 90 or 270
						// rotation swaps the decoder's width and height.
						fullWidth = isRotated90() ? regionHeight : regionWidth;
						fullHeight = isRotated90() ? regionWidth : regionHeight;
						tileLayer = new TileLayer();
						break;
					default:
						break;
				}
			}
		});
		loadTask.start();
	}

	public ImageView setPanListener(OnPanListener onPanListener) {
		this.panListener = onPanListener;
		return this;
	}

	public ImageView setInitDrawListener(OnInitDrawListener initDrawListener) {
		this.initDrawListener = initDrawListener;
		return this;
	}

	public ImageView setScaleListener(OnScaleListener onScaleListener) {
		this.scaleListener = onScaleListener;
		return this;
	}

	public ImageView setClickListener(OnImageClickListener onImageClickListener) {
		this.clickListener = onImageClickListener;
		return this;
	}

	public ImageView setLongClickListener(OnImageLongClickListener onImageLongClickListener) {
		this.longClickListener = onImageLongClickListener;
		return this;
	}

	/**
	 * A String sets url and an Integer sets resourceId; anything else clears both. The change
	 * takes effect on the next load().
	 */
	public ImageView setUrl(Object source) {
		this.resourceId = -1;
		this.url = null;
		if (source != null) {
			if (source instanceof String) {
				url = (String) source;
			} else if (source instanceof Integer) {
				resourceId = (Integer) source;
			}
		}
		return this;
	}

	public ImageView setCacheFileName(String name) {
		this.cacheFileName = name;
		return this;
	}

	public ImageView setGifEnabled(boolean enabled) {
		this.gifEnabled = enabled;
		return this;
	}

	/**
	 * Stops tile decoding, loading, downloading, timers, animations and GIF playback. It does not
	 * release the region decoder or any bitmap, which recycle() handles.
	 */
	public ImageView cancelTasks() {
		if (tileLayer != null) {
			tileLayer.release();
		}
		if (loadTask != null) {
			loadTask.cancel();
		}
		if (downloader != null) {
			downloader.cancel();
		}
		if (clickTimer != null) {
			clickTimer.stop();
		}
		if (longPressTimer != null) {
			longPressTimer.stop();
		}
		if (flingAnimator != null) {
			flingAnimator.cancel();
		}
		if (zoomAnimator != null) {
			zoomAnimator.cancel();
		}
		if (gifPlayer != null) {
			gifPlayer.playing = false;
			gifPlayer = null;
		}
		return this;
	}

	/**
	 * Sets an absolute scale as a multiple of the fit scale and drops any translation, which is
	 * why callers follow it with translateWithinBounds. Example: fit 0.5 and setScale(2) give 1.0.
	 */
	public ImageView setScale(float scale) {
		if (isReady()) {
			float scaleValue = fitScale(scale);
			getMatrixValues();
			if (scaleValue != matrixValues[0] || scaleValue != matrixValues[4]) {
				imageMatrix.setScale(scaleValue, scaleValue);
				invalidate();
			}
		}
		return this;
	}

	public ImageView setKeepBitmap(boolean keep) {
		this.keepBitmap = keep;
		return this;
	}

	/**
	 * Detaches the bitmaps without recycling them, because the same objects may still sit in the
	 * memory cache. The region decoder is detached before it is recycled.
	 */
	public ImageView recycle() {
		cancelTasks();
		if (gifPlayer != null) {
			gifPlayer.playing = false;
			gifPlayer = null;
		}
		displayBitmap = null;
		sourceBitmap = null;
		BitmapRegionDecoder tempRegionDecoder = regionDecoder;
		regionDecoder = null;
		setImageBitmap(null);
		if (tempRegionDecoder != null && !tempRegionDecoder.isRecycled()) {
			tempRegionDecoder.recycle();
		}
		return this;
	}

	private boolean isRotated90() {
		return rotation == 90 || rotation == 270;
	}

	/**
	 * Animates one zoom at a time. isUp is true for the snap-back after a release and false for a
	 * double tap.
	 */
	private ImageView animateZoom(final boolean isUp) {
		if (zoomAnimator != null || !isReady()) {
			return this;
		}
		final float currScale = getScale();
		float toScale;
		// The zoom limit is the larger of maxScale and fitScale(maxScale).
		if (fitScale(maxScale) < maxScale) {
			toScale = maxScale;
		} else {
			toScale = fitScale(maxScale);
		}
		// With tiles available, the release limit is raised so the shorter side can reach 1.5
		// times the larger of the full size and the view. Example: fullWidth 12000 and bitmap
		// width 1000 give 8000 <= 12000, so the limit becomes 18.
		if (isUp && regionDecoder != null) {
			if (displayBitmap.getWidth() <= displayBitmap.getHeight()) {
				if (!(toScale * displayBitmap.getWidth() > (fullWidth > getWidth() ? fullWidth : getWidth()))) {
					toScale = ((float) (fullWidth > getWidth() ? fullWidth : getWidth())) / ((float) displayBitmap.getWidth()) * 1.5f;
				}
			} else {
				if (!(toScale * displayBitmap.getHeight() > (fullHeight > getHeight() ? fullHeight : getHeight()))) {
					toScale = ((float) (fullHeight > getHeight() ? fullHeight : getHeight())) / ((float) displayBitmap.getHeight()) * 1.5f;
				}
			}
		}
		// A release within [fit - 0.01, limit] needs no snap-back.
		if (isUp && !(currScale + 0.01f < fitScale(1.0f)) && !(currScale > toScale)) {
			return this;
		}
		getMatrixValues();
		float baseScale = fitScale(1.0f);
		float widthRate = ((float) getWidth()) / ((float) displayBitmap.getWidth());
		float heightRate = ((float) getHeight()) / ((float) displayBitmap.getHeight());
		// The default double-tap target is the larger of the scale that fills the view and twice
		// the fit scale. Example: a 1000x500 bitmap in a 1000x2000 view gives 4 over 2.
		float dstScale = widthRate > heightRate ? widthRate : heightRate;
		if (!(fitScale(2.0f) < dstScale)) {
			dstScale = fitScale(2.0f);
		}
		// At the base scale a double tap zooms in; elsewhere it returns to the base scale
		if (currScale > toScale && isUp) {
			dstScale = toScale;
		} else if (!(currScale + 0.01f >= baseScale) || !(currScale <= 0.1f + baseScale)) {
			if (getScale() / fitScale(1.0f) <= 0.3f) {
				dstScale = fitScale(0.1f);
			} else {
				dstScale = baseScale;
			}
		}
		// Shrinking to exactly the base scale uses a faster accelerating animation, keeps the
		// image inside the base frame, and pauses tile drawing until it ends.
		final boolean zoomToBase = currScale > dstScale;
		final boolean zoomToZero = zoomToBase && dstScale == baseScale;
		// Maps the horizontal scroll fraction onto the view width as the zoom-out anchor. Example:
		// translateX -500 with 2000 scaled in a 1000px view gives 500, the middle. It is negative
		// when the image is narrower than the view, and then the centre is used.
		float fixedX = (Math.abs(matrixValues[2]) / (matrixValues[0] * displayBitmap.getWidth() - getWidth())) * getWidth();
		float fixedY = (Math.abs(matrixValues[5]) / (matrixValues[4] * displayBitmap.getHeight() - getHeight())) * getHeight();
		// The base frame is the bitmap at fit scale, centred in the view.
		final int scaledWidth = (int) (displayBitmap.getWidth() * baseScale);
		final int scaledHeight = (int) (displayBitmap.getHeight() * baseScale);
		final int offsetLeft = (getWidth() - scaledWidth) / 2;
		final int offsetTop = (getHeight() - scaledHeight) / 2;
		final int offsetRight = offsetLeft + scaledWidth;
		final int offsetBottom = offsetTop + scaledHeight;
		// Anchors: the pinch focus on release, the scroll position when zooming out, the tapped
		// point when zooming in.
		final float anchorX = isUp ? focusX : (zoomToBase ? (fixedX < 0.0f ? getWidth() / 2 : fixedX) : lastTapX);
		final float anchorY = isUp ? focusY : (zoomToBase ? (fixedY < 0.0f ? getHeight() / 2 : fixedY) : lastTapY);
		zoomAnimator = ObjectAnimator.ofFloat(this, "Zoom", currScale, dstScale);
		zoomAnimator.setDuration(zoomToZero ? 200L : 300L);
		if (zoomToZero) {
			zoomAnimator.setInterpolator(new AccelerateInterpolator(1.3f));
		} else {
			zoomAnimator.setInterpolator(new DecelerateInterpolator(1.3f));
		}
		zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// The animated value is an absolute scale, so dividing by the current scale gives
				// the step factor: current 2 and animated 1.8 give 0.9.
				float scaleAnimate = (Float) animation.getAnimatedValue() / getScale();
				if (zoomToZero) {
					RectF rectF = new RectF(0.0f, 0.0f, displayBitmap.getWidth(), displayBitmap.getHeight());
					int innerLeft = offsetLeft + (scaledWidth / 3);
					int innerTop = offsetTop + (scaledHeight / 3);
					int innerRight = offsetRight - (scaledWidth / 3);
					int innerBottom = offsetBottom - (scaledHeight / 3);
					// On the axis the fitted image fills, the raw anchor is used; on the other,
					// the anchor is held inside the frame's middle third, or the view centre is
					// used when it already lies there.
					float postX = anchorX < ((float) innerLeft) ? innerLeft : (anchorX > ((float) innerRight) ? (float) innerRight : ((float) (getWidth() / 2)));
					float postY = anchorY < ((float) innerTop) ? innerTop : (anchorY > ((float) innerBottom) ? (float) innerBottom : ((float) (getHeight() / 2)));
					imageMatrix.postScale(scaleAnimate, scaleAnimate, widthRate < heightRate ? anchorX : postX, widthRate > heightRate ? anchorY : postY);
					imageMatrix.mapRect(rectF);
					float transX = 0.0f;
					float transY = 0.0f;
					// Pulls any edge that has moved inside the base frame back out to it, so the
					// image settles onto the centred frame.
					if (rectF.left > offsetLeft) {
						transX = offsetLeft - rectF.left;
					} else if (rectF.right < offsetRight) {
						transX = offsetRight - rectF.right;
					}
					if (rectF.top > offsetTop) {
						transY = offsetTop - rectF.top;
					} else if (rectF.bottom < offsetBottom) {
						transY = offsetBottom - rectF.bottom;
					}
					imageMatrix.postTranslate(transX, transY);
					invalidate();
				} else {
					scaleAt(scaleAnimate, anchorX < 0.0f ? 0.0f : (anchorX > ((float) getWidth()) ? ((float) getWidth()) : anchorX), anchorY < 0.0f ? 0.0f : (anchorY > ((float) getHeight()) ? ((float) getHeight()) : anchorY));
				}
			}
		});
		zoomAnimator.addListener(new Animator.AnimatorListener() {
			// cancel() also triggers onAnimationEnd, so this runs either way. It clears the
			// double-tap timing, re-enables touch handling and allows the next zoom.
			private void finishZoom() {
				if (zoomToZero && tileLayer != null) {
					tileLayer.dirty = true;
				}
				lastTapTime = 0;
				zooming = false;
				zoomAnimator = null;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				finishZoom();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animator) {
				if (zoomToZero && tileLayer != null) {
					tileLayer.dirty = false;
				}
			}
		});
		zoomAnimator.start();
		return this;
	}

	/**
	 * Returns scale times the ratio that fits the bitmap inside the available area, which is the
	 * smaller of the width and height ratios. Example: a 540x1200 bitmap in a 1080x1920 view gives
	 * 2 and 1.6, so 1.6 * scale. When no bitmap is ready, the input is returned unchanged.
	 */
	public float fitScale(float scale) {
		if (!isReady()) {
			return scale;
		}
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		int availableWidth;
		if (layoutParams.width > 0) {
			availableWidth = layoutParams.width;
		} else {
			availableWidth = getWidth();
		}
		int availableHeight;
		if (layoutParams.height > 0) {
			availableHeight = layoutParams.height;
		} else {
			availableHeight = getHeight();
		}
		// The fallback applies when the width is unknown, or when the height is unknown while both
		// minSize and maxSize are set; each bitmap side is then clamped into [minSize, maxSize].
		if (!(availableWidth > 0) || !(availableHeight > 0 || minSize == -1 || maxSize == -1)) {
			if (displayBitmap.getWidth() > maxSize) {
				availableWidth = maxSize;
			} else if (displayBitmap.getWidth() < minSize) {
				availableWidth = minSize;
			} else {
				availableWidth = displayBitmap.getWidth();
			}
			if (displayBitmap.getHeight() > maxSize) {
				availableHeight = maxSize;
			} else if (displayBitmap.getHeight() < minSize) {
				availableHeight = minSize;
			} else {
				availableHeight = displayBitmap.getHeight();
			}
		}
		float widthScale = (((float) availableWidth) / ((float) displayBitmap.getWidth())) * scale;
		float heightScale = (((float) availableHeight) / ((float) displayBitmap.getHeight())) * scale;
		if (widthScale > heightScale) {
			scale = heightScale;
		} else {
			scale = widthScale;
		}
		return scale;
	}

	/**
	 * Clears the previous state, then shows a memory-cache hit at once. The hit also goes to
	 * loadImage through sourceBitmap, so the GIF player and the region decoder still load. A URL
	 * with no local file and no downloaded copy is downloaded first, and the download's success
	 * calls load() again.
	 */
	public ImageView load() {
		initCache(getContext());
		cancelTasks();
		imageMatrix = new Matrix();
		displayBitmap = null;
		sourceBitmap = null;
		rotation = 0;
		isGif = false;
		String cacheKey = getCacheKey();
		Bitmap bitmap = memoryCache.get(cacheKey);
		if (bitmap != null && !bitmap.isRecycled()) {
			sourceBitmap = bitmap;
			setImageBitmap(bitmap);
			if (keepBitmap) {
				displayBitmap = bitmap;
				setScale(1.0f);
				translateWithinBounds(0.0f, 0.0f);
			}
		}
		if (url == null && resourceId <= 0) {
			return this;
		}
		if (resourceId > 0) {
			loadImage();
		} else {
			if (!FileUtils.exists(url)) {
				String downloadFile = cacheFileName;
				if (downloadFile == null) {
					downloadFile = getDownloadCachePath(url);
				}
				if (!FileUtils.exists(downloadFile)) {
					loadUrl(url);
					return this;
				}
			}
			loadImage();
		}
		return this;
	}

	/**
	 * Zoom, pan and tile code does nothing until a drawn bitmap and a matrix both exist.
	 */
	private boolean isReady() {
		return displayBitmap != null && imageMatrix != null;
	}

	/**
	 * Refreshes the shared array from the matrix; when not ready, it leaves earlier values in
	 * place.
	 */
	private float[] getMatrixValues() {
		if (isReady()) {
			imageMatrix.getValues(matrixValues);
		}
		return matrixValues;
	}

	/**
	 * Square crop and circle crop exclude each other, and a circle also clears the corner radius.
	 */
	public ImageView setCropToSquare(boolean value) {
		this.cropToSquare = value;
		circleCrop = false;
		return this;
	}

	public ImageView setCircleCrop(boolean value) {
		this.circleCrop = value;
		cropToSquare = false;
		cornerRadius = 0;
		return this;
	}

	public ImageView setCacheEnabled(boolean value) {
		this.cacheEnabled = value;
		return this;
	}

	/**
	 * Clamps a requested shift. An axis narrower than the view is centred whatever the request. On
	 * a wider axis, the translation stays within [view - scaled, 0]. Example: view 1000, scaled
	 * 1500, current -400 and request -200 would reach -600, so the shift becomes -100 and the
	 * translation ends at -500.
	 */
	public ImageView translateWithinBounds(float translateX, float translateY) {
		if (!isReady()) {
			return this;
		}
		getMatrixValues();
		float prevTransX = matrixValues[2];
		float prevTransY = matrixValues[5];
		float scaledWidth = matrixValues[0] * displayBitmap.getWidth();
		float scaledHeight = matrixValues[4] * displayBitmap.getHeight();
		float viewWidth = getLayoutParams().width > 0 ? getLayoutParams().width : getWidth();
		float viewHeight = getLayoutParams().height > 0 ? getLayoutParams().height : getHeight();
		if (viewWidth > scaledWidth) {
			translateX = (-prevTransX) + ((viewWidth - scaledWidth) / 2.0f);
		} else if (viewWidth <= scaledWidth && prevTransX + translateX <= viewWidth - scaledWidth) {
			translateX = -((-(viewWidth - scaledWidth)) + prevTransX);
		} else if (prevTransX + translateX > 0.0f) {
			translateX = -prevTransX;
		}
		if (viewHeight > scaledHeight) {
			translateY = (-prevTransY) + ((viewHeight - scaledHeight) / 2.0f);
		} else if (viewHeight <= scaledHeight && prevTransY + translateY <= viewHeight - scaledHeight) {
			translateY = -((-(viewHeight - scaledHeight)) + prevTransY);
		} else if (prevTransY + translateY > 0.0f) {
			translateY = -prevTransY;
		}
		if (!(prevTransX == prevTransX + translateX && prevTransY == prevTransY + translateY)) {
			// Divided by the scale because preTranslate works in bitmap coordinates; the view is
			// redrawn only when something moved.
			imageMatrix.preTranslate(translateX / matrixValues[0], translateY / matrixValues[4]);
			invalidate();
		}
		return this;
	}

	public static String getDiskCacheDir(Context context) {
		initCache(context);
		return diskCacheDir;
	}

	/**
	 * Average of the x and y scale; 0 when no bitmap is ready.
	 */
	public float getScale() {
		if (!isReady()) {
			return 0.0f;
		}
		imageMatrix.getValues(matrixValues);
		return (matrixValues[0] + matrixValues[4]) * 0.5f;
	}

	public Object getUrl() {
		return url;
	}

	public String getCacheKey() {
		// Every processing option is part of the key, so differently processed versions of one
		// source get separate memory and disk entries.
		String keyString = (url == null ? "" : url) + resourceId + targetWidth + cropToSquare + targetHeight + minSize + cropFlag + maxSize + circleCrop + cornerRadius;
		return Sha256Util.sha256(keyString.getBytes());
	}

	/**
	 * The same URL always maps to the same file: the hash of the URL plus its hash, followed by
	 * the hash of the URL.
	 */
	public static String getDownloadCachePath(String url) {
		String hashId = Sha256Util.sha256(url.getBytes());
		String urlKey = Sha256Util.sha256((url + hashId).getBytes());
		return downloadCacheDir + "/" + urlKey + hashId;
	}

	/**
	 * Downloads into the cache file and calls load() on success, which then finds the file and
	 * goes on to loadImage. Before resuming, it creates the download directory and always returns
	 * true.
	 */
	private void loadUrl(String url) {
		String cacheFile = cacheFileName == null ? getDownloadCachePath(url) : cacheFileName;
		if (downloader != null) {
			downloader.cancel();
		}
		downloader = new HttpTaskManager(getContext());
		downloader.download(url, null, null, false, cacheFile, true, new HttpTaskManager.HttpListener() {
			@Override
			public void onProgress(int percent, long finished, long total) {
			}

			@Override
			public void onStatus(int status) {
			}

			@Override
			public void onSuccess(String path) {
				load();
			}

			@Override
			public boolean onResumeCheck(String url, String path, int status, long downloaded, long total) {
				FileUtils.makeDirs(downloadCacheDir);
				return true;
			}
		});
	}

	/**
	 * Each static is created on the first call only. The memory cache holds up to 20% of the
	 * maximum heap, counted in bitmap bytes, so a 256 MB heap gives about 51 MB. A recycled bitmap
	 * counts as 0.
	 */
	public static void initCache(Context context) {
		if (diskCacheDir == null) {
			diskCacheDir = MediaPathUtil.getExternalCacheDirectory(context).concat("/imageDiskCache");
		}
		if (downloadCacheDir == null) {
			downloadCacheDir = MediaPathUtil.getExternalCacheDirectory(context).concat("/imageDownloadCache");
		}
		if (memoryCache == null) {
			int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() * 0.2f);
			memoryCache = new LruCache<String, Bitmap>(memoryCacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					return value.isRecycled() ? 0 : value.getByteCount();
				}
			};
		}
	}
}
