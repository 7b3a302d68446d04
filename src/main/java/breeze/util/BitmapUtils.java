/*
 * Decodes images from files and streams and makes transformed copies: scaled, centre-cropped,
 * rounded or rotated. Decoding pairs getStreamBounds with decodeStreamScaled. The bounds pass
 * reads only the header and closes its stream, so the real decode needs a second stream, and
 * sampleSize picks a power-of-two reduction from those bounds. compressImage chains decodeFile and
 * scaleTo, and toRoundBitmap chains cropCenterSquare and masked, recycling each intermediate
 * bitmap it created itself.
 */
package breeze.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Bitmap decoding and transforms. Each transform returns a new bitmap and leaves its input to the
 * caller, who recycles it; streams passed in are closed here.
 */
public class BitmapUtils {

	public static Bitmap scaleTo(Bitmap bitmap, int width, int height) {
		// Sizes are clamped to at least 1 because bitmap creation rejects zero or negative
		// dimensions, so a 0x0 request yields a 1x1 bitmap.
		width = Math.max(width, 1);
		height = Math.max(height, 1);
		if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
			// An equal size still yields a mutable copy, so this branch does not hand back the
			// input itself. A bitmap with no reported config is copied as ARGB_8888.
			return bitmap.copy(bitmap.getConfig() == null ? Bitmap.Config.ARGB_8888 : bitmap.getConfig(), true);
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static Bitmap cropCenterSquare(Bitmap bitmap) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap result = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		// The offsets centre the square: a 300x200 bitmap gives side 200, left 50 and top 0.
		int left = (bitmap.getWidth() - side) / 2, top = (bitmap.getHeight() - side) / 2;
		new Canvas(result).drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, side, side), null);
		return result;
	}

	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		Bitmap square = cropCenterSquare(bitmap);
		float radius = square.getWidth() / 2f;
		Bitmap result = masked(square, radius);
		// Only the intermediate square made here is recycled; the caller's bitmap is left alone.
		square.recycle();
		return result;
	}

	public static Bitmap roundCorners(Bitmap bitmap, int radiusPx) {
		return masked(bitmap, radiusPx);
	}

	/** Draws the bitmap inside a rounded rectangle, transparent outside it. */
	private static Bitmap masked(Bitmap bitmap, float radius) {
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
		// SRC_IN keeps the bitmap's pixels only where the rounded rectangle was drawn, so the mask
		// must be drawn before the image.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return result;
	}

	public static Bitmap rotate(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public static int[] getStreamBounds(InputStream in) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, options);
		close(in);
		// When decoding fails, BitmapFactory leaves outWidth and outHeight at -1.
		return new int[]{options.outWidth, options.outHeight};
	}

	public static boolean isGif(InputStream in) {
		// One read of at most 4 bytes, null at the end of the stream; readBytes leaves the stream open.
		byte[] head = FileIoUtil.readBytes(in, 4);
		close(in);
		// A stream shorter than 4 bytes gives fewer bytes and fails the match.
		return head != null && "GIF8".equals(new String(head));
	}

	public static Bitmap decodeFile(String path, int inSampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap decodeStreamScaled(InputStream in, int[] bounds, int[] viewSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// bounds must come from getStreamBounds on an earlier stream, because this stream is
		// decoded from its start.
		options.inSampleSize = sampleSize(bounds[0], bounds[1], viewSize);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		close(in);
		return bitmap;
	}

	public static Bitmap decodeRegionScaled(BitmapRegionDecoder decoder, Rect region, int[] viewSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize(region.width(), region.height(), viewSize);
		return decoder.decodeRegion(region, options);
	}

	/** The largest power of 2 that keeps width x height at least the view's size. */
	private static int sampleSize(int width, int height, int[] viewSize) {
		int sample = 1;
		if (viewSize[0] > 0 && viewSize[1] > 0) {
			// Both sides must stay at least the view's size. With 4000x3000 and a 1000x700 view,
			// halving to 2000x1500 and then 1000x750 passes, but 500x375 fails, so the sample is
			// 4. A view size of 0 or less in either dimension keeps 1.
			while (width / (sample * 2) >= viewSize[0] && height / (sample * 2) >= viewSize[1]) {
				sample *= 2;
			}
		}
		return sample;
	}

	public static int getExifRotation(String path) {
		try {
			// Mirrored and transposed orientations fall through to 0, the same as normal.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
			}
		} catch (Exception e) {
			// unreadable: no rotation
		}
		return 0;
	}

	/**
	 * Writes srcPath as a JPEG to dstPath, scaled down so its longer side is at most maxSidePx.
	 * The source is decoded whole first, so both paths may be the same.
	 */
	public static boolean compressImage(int maxSidePx, String srcPath, String dstPath) {
		Bitmap bitmap = decodeFile(srcPath, 1);
		if (bitmap == null) {
			return false;
		}
		int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (side > maxSidePx) {
			// Integer arithmetic keeps the aspect ratio: 4000x3000 with maxSidePx 1000 gives
			// 1000x750.
			Bitmap scaled = scaleTo(bitmap, bitmap.getWidth() * maxSidePx / side, bitmap.getHeight() * maxSidePx / side);
			bitmap.recycle();
			bitmap = scaled;
		}
		try {
			FileOutputStream out = new FileOutputStream(dstPath);
			boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return written;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// The bitmap is recycled whichever way the write ended, so the caller gets only the
			// boolean.
			bitmap.recycle();
		}
	}

	private static void close(Closeable closeable) {
		try {
			if (closeable != null) {
				// Close errors are swallowed, so a caller that has already decoded its result
				// still returns it.
				closeable.close();
			}
		} catch (Exception e) {
			// already closed
		}
	}
}
