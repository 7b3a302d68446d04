/*
 * Draws a horizontal pill-shaped gauge: an outline of 1 dp around a rounded track whose fill
 * covers the left share of the width set by setProportion. Each frame is built in an off-screen
 * bitmap the size of the view, which is recreated when the size changes, and the bitmap is then
 * copied onto the view's canvas. The paints, bitmap and rect are made on the first draw and reused
 * afterward. setProportion stores the share and invalidates the view so onDraw runs again; the
 * default of 1 fills the whole track.
 */
package com.zendarix.ywzz.app.view.business.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import breeze.util.DisplayUtils;

public class InventoryCountView extends View {

    private Canvas Canvas;
    private Bitmap CanvasBitmap;
    private Paint Paint;
    private PorterDuffXfermode PorterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);
    private RectF RectF;
    private Paint StrokePaint;
    private float Proportion = 1;

    public InventoryCountView(Context context) {
        super(context);
    }

    public InventoryCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A view laid out with no width or height has nothing to draw, and no bitmap is made of
        // that size.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        // 画笔宽度
        int strokeWidth = DisplayUtils.dpToPx(1, getContext());
        // The fill paint is shared by the steps below and keeps its transfer mode between frames.
        if (Paint == null) {
            Paint = new Paint();
        }
        // 空边画笔
        if (StrokePaint == null) {
            StrokePaint = new Paint();
            StrokePaint.setColor(0xFFE9AA00);
            StrokePaint.setStrokeWidth(strokeWidth);
            StrokePaint.setStyle(android.graphics.Paint.Style.STROKE);
            StrokePaint.setAntiAlias(true);
        }
        if (CanvasBitmap == null) {
            // The first draw allocates the bitmap, and the check below replaces it after a resize.
            CanvasBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas = new Canvas(CanvasBitmap);
        }
        // View大小是否发生了改变
        if (CanvasBitmap != null) {
            if (CanvasBitmap.getWidth() != getWidth() || CanvasBitmap.getHeight() != getHeight()) {
                CanvasBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                Canvas = new Canvas(CanvasBitmap);
            }
        }
        if (RectF == null) {
            RectF = new RectF();
        }
        if (CanvasBitmap != null) {
            RectF.set(0, 0, CanvasBitmap.getWidth(), CanvasBitmap.getHeight());

            // The transfer mode is reset because the last frame left SRC_OUT set. An opaque rect
            // then covers the whole bitmap, which also wipes the previous frame.
            Paint.setColor(0xFFFFC21D);
            Paint.setXfermode(null);
            Canvas.drawRect(0, 0, CanvasBitmap.getWidth(), CanvasBitmap.getHeight(), Paint);

            RectF.set(strokeWidth, strokeWidth, CanvasBitmap.getWidth() - strokeWidth, CanvasBitmap.getHeight() - strokeWidth);
            // With SRC_OUT over opaque pixels, the inset pill is cleared to transparent and only
            // its outside corners stay coloured. The radius is half the height, so a 30 px tall
            // view gets 15 px and fully round ends.
            Paint.setXfermode(PorterDuffXfermode);
            Canvas.drawRoundRect(RectF, CanvasBitmap.getHeight() / 2, CanvasBitmap.getHeight() / 2, Paint);

            // Still in SRC_OUT: inside the cleared pill the left share becomes coloured again,
            // while the opaque corners in that share turn transparent. For example, width 200 and
            // proportion 0.4 fill x from 0 to 80.
            Canvas.drawRect(0, 0, CanvasBitmap.getWidth() * Proportion, CanvasBitmap.getHeight(), Paint);
            // A transparent source under SRC_OUT clears everything right of the share, including
            // the corners left there. At proportion 1 nothing is left to clear.
            Paint.setColor(Color.TRANSPARENT);
            if (Proportion != 1) {
                Canvas.drawRect(CanvasBitmap.getWidth() * Proportion, 0, CanvasBitmap.getWidth(), CanvasBitmap.getHeight(), Paint);
            }

            RectF.set(strokeWidth, strokeWidth, CanvasBitmap.getWidth() - strokeWidth, CanvasBitmap.getHeight() - strokeWidth);
            // The outline uses its own paint with no transfer mode, so it is drawn on top of the
            // finished fill.
            Canvas.drawRoundRect(RectF, CanvasBitmap.getHeight() / 2, CanvasBitmap.getHeight() / 2, StrokePaint);

            canvas.drawBitmap(CanvasBitmap, 0, 0, null);
        }
    }

    public void setProportion(float proportion) {
        this.Proportion = proportion;
        invalidate();
    }

}
