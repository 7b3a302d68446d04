/*
 * Shows a spinning load icon over a view while a file uploads through OssTools. init must be
 * called first, since up uses the icon view that init creates. up starts the spin, fades the
 * overlay in, cancels any earlier task and starts the upload. Either callback clears the task,
 * hides the overlay and stops the animations on the UI thread, then forwards the result to the
 * caller's listener.
 */
package com.zendarix.ywzz.app.view.base.view;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import breeze.app.Activity;
import breeze.util.ViewEffects;

import cloud.oss.OssTools;

import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.zendarix.ywzz.R;

import java.io.File;

/**
 * 用于显示组件上传的视图
 * */
public class UpView extends RelativeLayout {

    private View v_load;
    /**
     * Set by up and cleared in either upload callback; cancel does not clear it, so isUp stays
     * true until a callback runs.
     */
    private OSSAsyncTask<PutObjectResult> OSSAsyncTask;

    public UpView(Context context) {
        super(context);
    }

    public UpView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void cancel() {
        if (OSSAsyncTask != null) {
            OSSAsyncTask.cancel();
        }
    }

    /**
     * The overlay starts hidden. loadSize is the icon's width and height in pixels.
     */
    public void init(int loadSize, float radius, int background) {
        this.setVisibility(View.GONE);
        this.setGravity(Gravity.CENTER);

        ViewEffects.setRoundedBackground(this, radius, background);

        v_load = new View(this.getContext());
        v_load.setBackgroundResource(R.drawable.ic_load_lock);
        addView(v_load);

        ViewEffects.setSize(v_load, loadSize, loadSize);
    }

    public boolean isUp() {
        return (OSSAsyncTask != null);
    }

    public void up(String path, final OssTools.OnUpListener onUpListener) {
        v_load.setRotation(0);
        // When each 2-second, 360-degree turn ends, the listener resets the rotation to 0 and
        // starts another turn, so the spin repeats until the listener is removed.
        v_load.animate().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                v_load.setRotation(0);
                v_load.animate().rotation(360).setDuration(2000).start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).rotation(360).setDuration(2000).start();
        // The fade-in waits 500ms and then lasts 400ms, so an upload that finishes quickly may
        // hide the overlay before it becomes visible.
        setAlpha(0);
        setVisibility(View.VISIBLE);
        animate().alpha(1).setDuration(400).setStartDelay(500).start();
        // Any upload still running from an earlier call is cancelled before the new one replaces
        // the field.
        if (OSSAsyncTask != null) {
            OSSAsyncTask.cancel();
        }
        // The object key is built from the file's name only, not from its full path.
        OSSAsyncTask = OssTools.upload(path, OssTools.getObjectKey(new File(path).getName()), new OssTools.OnUpListener() {
            @Override
            public void onError(final String path) {
                // The field is cleared before the UI work is posted, so isUp returns false as soon
                // as the callback arrives.
                OSSAsyncTask = null;
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(View.GONE);
                        animate().cancel();
                        v_load.setRotation(0);
                        // The listener is removed before cancelling, because ending the animation
                        // would otherwise start another turn.
                        v_load.animate().setListener(null).cancel();
                        onUpListener.onError(path);
                    }
                });
            }

            @Override
            public void onSuccess(final String path) {
                OSSAsyncTask = null;
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(View.GONE);
                        animate().cancel();
                        v_load.setRotation(0);
                        // The listener is removed here for the same reason as in the error path,
                        // before the result is forwarded.
                        v_load.animate().setListener(null).cancel();
                        onUpListener.onSuccess(path);
                    }
                });
            }
        });
    }
}
