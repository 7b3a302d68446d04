package breeze.util;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.obtebex.library.breeze.R;

public class ViewEffects {
    private static AtomicInteger idCounter = new AtomicInteger(1);

    /**
     * Returns the current value and advances the counter with a compare-and-set loop, so
     * concurrent callers never get the same id. Results stay within 1..0xFFFFFF and are never 0.
     * Example: when the counter holds 0xFFFFFF, that value is returned and the counter wraps to 1.
     */
    public static int nextId() {
        int result;
        for (; ; ) {
            result = idCounter.get();
            // Wrap around to 1 once the value exceeds 0xFFFFFF
            int newValue = result + 1;
            if (newValue > 0xFFFFFF) newValue = 1;
            if (idCounter.compareAndSet(result, newValue)) break;
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    public static int getColor(Context context, int color) {
        // From API 23 the theme-aware overload is used, here with no theme.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            return context.getResources().getColor(color, null);
        } else {
            return context.getResources().getColor(color);
        }
    }

    private static AnimationDrawable createAnimation(Context context, int[] sprites, int speed) {
        Drawable[] frames = new Drawable[sprites.length];

        // frames keeps the same order and length as sprites.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            int counter = 0;
            for (int sprite : sprites) {

                frames[counter++] = context.getResources()
                        .getDrawable(sprite);
            }
        } else {
            int counter = 0;
            for (int sprite : sprites) {
                frames[counter++] = context.getDrawable(sprite);
            }
        }

        return buildAnimation(frames, speed);
    }

    private static AnimationDrawable buildAnimation(Drawable[] frames, int speed) {
        // Any non-positive duration falls back to 17 ms per frame.
        if (speed <= 0) {
            speed = 17;
        }

        AnimationDrawable ad = new AnimationDrawable();
        // The animation loops until stopAnimation is called.
        ad.setOneShot(false);
        for (Drawable frame : frames) {
            ad.addFrame(frame, speed);
        }
        return ad;
    }

    public static List<View> collectViews(View view) {
        return collectViews(view, true);
    }

    /**
     * Depth-first list of descendants. With excludeRoot true the root itself is left out,
     * but nested ViewGroups are included before their children. A null view gives an empty list.
     */
    public static List<View> collectViews(View view, boolean excludeRoot) {
        List<View> allViews = new ArrayList<View>();

        final ViewGroup viewGroup;

        if (view != null) {
            if (!excludeRoot) {
                allViews.add(view);
            }

            if (view instanceof ViewGroup) {
                viewGroup = (ViewGroup) view;
                final int childCount = viewGroup.getChildCount();

                for (int i = 0; i < childCount; i++) {
                    final View child = viewGroup.getChildAt(i);

                    if (child instanceof ViewGroup) {
                        allViews.addAll(collectViews(child, false));
                    } else {
                        allViews.add(child);
                    }
                }
            }
        }

        return allViews;
    }

    /**
     * Attaches a generic focus effect.
     *
     * @param view  the view to which the focus effect should be attached
     * @param corner  the corner radius of the background shadow of the attached view
     */
    public static void attachFocusEffect(View view, float corner) {
        new FocusEffect(view, corner);
    }

    /**
     * Sets a precisely measured background to a View, but as a color and
     * an amount of rounded corner.
     *
     * @param view   the view to place the background on
     * @param radius the corner radius
     * @param fill   the fill color
     */
    public static void setRoundedBackground(View view, float radius, int fill) {
        setRoundedBackground(view, new float[]{radius, radius, radius, radius}, fill);
    }

    /**
     * Sets a precisely measured background to a View, but as an amount of rounded corner only.
     *
     * @param view  the view to place the background on
     * @param color the stroke color
     */
    public static void setStrokeBackground(View view,
            int strokeWidth,
            float radius,
            int color
    ) {


        view.setBackgroundResource(R.drawable.breeze_drawable);
        GradientDrawable ourDrawable = (GradientDrawable) view.getBackground()
                .mutate();

        ourDrawable.setStroke(strokeWidth, color);
        // A fill color of 0 leaves only the stroke visible.
        ourDrawable.setColor(Color.TRANSPARENT);
        ourDrawable.setCornerRadius(radius);
    }

    /**
     * Sets a precisely measured background to a View, but as a fill color, a stroke and
     * an amount of rounded corner.
     *
     * @param view        the view to place the background on
     * @param strokeWidth the stroke width
     * @param radius      the corner radius
     * @param fill        the fill color
     * @param color       the stroke color
     */
    public static void setFilledStrokeBackground(View view,
            int strokeWidth,
            float radius,
            int fill,
            int color
    ) {

        view.setBackgroundResource(R.drawable.breeze_drawable);
        GradientDrawable ourDrawable = (GradientDrawable) view.getBackground()
                .mutate();

        ourDrawable.setStroke(strokeWidth, color);
        ourDrawable.setColor(fill);
        ourDrawable.setCornerRadius(radius);
    }

    /**
     * Sets the layout size of a View in a FrameLayout.
     *
     * @param view   the view to resize
     * @param width  resulting width
     * @param height resulting height
     */
    public static void setFrameSize(View view, int width, int height) {
        // Replaces the whole layout params, so earlier margins and gravity are reset to the
        // defaults.
        view.setLayoutParams(new FrameLayout.LayoutParams(width, height));
    }

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Does nothing when the view has no layout params yet. Otherwise they must be
        // MarginLayoutParams.
        if (params != null) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    /**
     * Sets a background composed of multiple images that make up a frame
     * animation.
     */
    private static void setAnimatedBackground(View view, AnimationDrawable animation) {
        if (view != null) {
            // Stops and rewinds any frame animation already in the background before replacing it.
            stopAnimation(view);
            // Set the background to our new AnimationDrawable
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
                view.setBackgroundDrawable(animation);
            else
                view.setBackground(animation);

            // Start our animation
            animation.start();
        }
    }


    public interface DoubleClickListener {
        void onDoubleClick(View view);
    }


    public static void setOnDoubleClickListener(View view, final DoubleClickListener dcl) {

        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            long lastTapTime = 0;
            float lastX=0, lastY=0;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        long thisTapTime = System.currentTimeMillis();
                        float x = motionEvent.getX();
                        float y = motionEvent.getY();

                        // A second ACTION_DOWN counts as a double click if it comes within 300 ms
                        // and 24 dp of the previous one on both axes.
                        if (thisTapTime - lastTapTime <= 300
                                && Math.abs(x-lastX)<= DisplayUtils.dpToPx(24,view.getContext())
                                && Math.abs(y-lastY)<= DisplayUtils.dpToPx(24,view.getContext()) ) {
                            dcl.onDoubleClick(view);
                        }

                        // Every down is recorded, so in three quick taps both the second and the
                        // third fire the listener.
                        lastTapTime = thisTapTime;
                        lastX = x;
                        lastY = y;
                        break;
                }
                // Returning false leaves the event for the view's own handling.
                return false;
            }
        };
        view.setOnTouchListener(onTouchListener);
    }

    public interface FocusListener {
        void onFocused(View v, boolean active);
    }

    /**
     * Attaches a generic focus event listener.
     *
     * @param view       the view to attach this focus listener to
     * @param listener   the listener
     */
    public static void setOnFocusListener(View view,
                                          final FocusListener listener) {


        View.OnTouchListener onTouchListener = new View.OnTouchListener() {

            boolean outside = false;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        listener.onFocused(view, false);

                        break;
                    case MotionEvent.ACTION_DOWN:
                        outside = false;
                        listener.onFocused(view, true);

                        break;
                    case MotionEvent.ACTION_MOVE:
                        // outside makes leaving the bounds report false only once per gesture.
                        // Moving back inside does not report true again, and ACTION_UP still
                        // reports false.
                        if (!outside && (x < 0 || x > view.getWidth() || y < 0
                                || y > view.getHeight())) {
                            outside = true;
                            listener.onFocused(view, false);
                        }
                        break;
                }
                return false;
            }

        };
        view.setOnTouchListener(onTouchListener);
    }

    @SuppressWarnings("ConstantConditions")
    private static class FocusEffect {

        ScrollTracker scrollTracker;

        GestureDetector detector;
        View effectView;
        ViewGroup container;
        /**
         * Default overlay color. The color constructor overrides it.
         */
        int color = 0x15333333;
        float[] radii = new float[]{0, 0, 0, 0};
        boolean isRemoving = false;

        FocusEffect(View view,
                    float corner
        ) {
            setup(view, new float[]{corner, corner, corner, corner});
        }

        FocusEffect(View view,
                    float corner,
                    int color
        ) {

            // Only this constructor clears an existing tagged effect before setting up.
            removeFocusEffect(view);
            this.color = color;
            setup(view, new float[]{corner, corner, corner, corner});
        }

        FocusEffect(View view, float[] radius) {
            this.setup(view, radius);
        }

        /**
         * Walks up the parents to the nearest RelativeLayout or FrameLayout, because the effect
         * view is placed there as an overlay. Returns null when no such ancestor exists.
         */
        private ViewGroup findContainer(View v) {
            final ViewGroup result;

            ViewParent p = v.getParent();
            if (p != null && (p instanceof RelativeLayout || p instanceof FrameLayout)) {
                result = (ViewGroup) p;
            } else {
                if (p != null) {
                    result = findContainer((View) p);
                } else {
                    result = null;
                }
            }
            return result;
        }

        private void setup(final View view, float[] radius) {

            this.radii = radius;

            // Each FocusEffect is a new instance, so this always creates the detector.
            if (detector == null) {
                scrollTracker = new ScrollTracker();
                detector = new GestureDetector(view.getContext(), scrollTracker);
            }

            View.OnTouchListener onTouchListener = new View.OnTouchListener() {
                private void dismissEffect() {
                    // isRemoving keeps repeated out-of-bounds MOVE events from restarting the
                    // fade-out. It is cleared again on the next ACTION_DOWN.
                    if (!isRemoving && effectView != null) {
                        isRemoving = true;
                        // Captured locally because a new ACTION_DOWN can replace effectView before
                        // this fade-out ends. The removal must then still target this view.
                        final View effect = effectView;
                        effectView.animate().setListener(new Animator.AnimatorListener() {
                            boolean started = false;
                            boolean removed = false;

                            private void removeIfFinished() {
                                // Removes the view only after the fade has started, and at most
                                // once, whether the fade ends or is cancelled.
                                if (started && !removed) {
                                    removed = true;
                                    ViewParent vp = effect.getParent();
                                    if (vp != null) {
                                        ((ViewGroup) vp).removeView(effect);
                                    }
                                }
                            }

                            @Override
                            public void onAnimationStart(Animator animation) {
                                started = true;
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                removeIfFinished();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                removeIfFinished();
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        }).setInterpolator(new DecelerateInterpolator()).alpha(0.0f).setDuration(750).start();
                    }
                }

                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    final float x = motionEvent.getX();
                    final float y = motionEvent.getY();
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            dismissEffect();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
                                dismissEffect();
                            }
                            break;
                        case MotionEvent.ACTION_DOWN:
                            container = findContainer(v);

                            if (container != null) {

                                // Drops the previous effect view before creating a new one, so
                                // only one overlay per FocusEffect stays in the container.
                                if (effectView != null) {
                                    ViewParent vp = effectView.getParent();
                                    if (vp != null) {
                                        ((ViewGroup) vp).removeView(effectView);
                                    }
                                }

                                showEffect(v);

                                // Two-stage fade-in: alpha 0 to 0.5 over 700 ms, then to 1.0 over
                                // 500 ms. The second stage clears the listener so the chain does
                                // not repeat.
                                effectView.animate().setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {

                                        effectView.animate().setListener(null)
                                                .setInterpolator(new DecelerateInterpolator())
                                                .alpha(1.0f)
                                                .setDuration(500)
                                                .start();

                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                }).setInterpolator(new DecelerateInterpolator())
                                        .alpha(0.5f)
                                        .setDuration(700)
                                        .start();

                                scrollTracker.skipNext = false;
                                isRemoving = false;

                                // Scroll tracking restarts from the touch-down point.
                                scrollTracker.offsetX = x;
                                scrollTracker.offsetY = y;

                            } else {
                                // With no RelativeLayout or FrameLayout ancestor, no effect is
                                // shown and the detector is not fed this event.
                                return false;
                            }
                            break;
                    }

                    // Every event reaches the detector so ScrollTracker sees the whole gesture.
                    detector.onTouchEvent(motionEvent);

                    // Never consumes the event, so the view's own click and press handling still
                    // runs.
                    return false;
                }
            };
            // A view holds one touch listener, so this replaces any listener set by
            // setOnDoubleClickListener or setOnFocusListener, and vice versa.
            view.setOnTouchListener(onTouchListener);
        }

        class ScrollTracker extends GestureDetector.SimpleOnGestureListener {

            float offsetX = 0;
            float offsetY = 0;

            boolean skipNext = false;

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (skipNext) {
                    skipNext = false;
                    return super.onScroll(e1, e2, distanceX, distanceY);
                } else {
                    // distanceX/Y is the previous position minus the current one, so subtracting
                    // moves the offset with the finger. Example: offsetX 10 and distanceX -5 give
                    // 15.
                    offsetX -= distanceX;
                    offsetY -= distanceY;

                    return super.onScroll(e1, e2, distanceX, distanceY);
                }
            }
        }


        /**
         * Converts a position into the container's coordinates by adding each ancestor's offset
         * until the direct parent is the container. getX/getY is used when left/top is 0.
         */
        private float[] computePosition(float x, float y, View v) {
            float[] result;
            if (v.getParent() != container) {
                View vp = (View) v.getParent();

                float vx = vp.getLeft() == 0 ? vp.getX() + x : vp.getLeft() + x;
                float vy = vp.getTop() == 0 ? vp.getY() + y : vp.getTop() + y;

                result = computePosition(vx, vy, vp);
            } else {
                result = new float[]{x, y};
            }
            return result;
        }

        private void showEffect(View v) {

            effectView = new View(v.getContext());
            // removeFocusEffect finds the effect by this tag.
            effectView.setTag("FocusedEffect");
            // Starts fully transparent so the fade-in on ACTION_DOWN begins from invisible.
            effectView.setAlpha(0);

            // Example: v directly in the container with left 12 and container paddingLeft 4 gives
            // x = 8.
            float x = v.getLeft() == 0 ? v.getX() - container.getPaddingLeft()
                    : v.getLeft() - container.getPaddingLeft();
            float y = v.getTop() == 0 ? v.getY() - container.getPaddingTop()
                    : v.getTop() - container.getPaddingTop();

            float[] pos = computePosition(x, y, v);

            // The effect must be added to the container before setSize, because setSize does
            // nothing while the view has no layout params, and addView assigns them.
            container.addView(effectView);
            effectView.setX(pos[0]);
            effectView.setY(pos[1]);

            ViewEffects.setRoundedBackground(effectView, this.radii, this.color);

            ViewEffects.setSize(effectView, v.getWidth(), v.getHeight());
        }

    }

    /**
     * Attaches a focus effect, allowing non-uniform corner radius definition
     *
     * @param view   the view to which the focus effect should be attached
     * @param radius a float array which describes the corner radius of the background shadow of the attached view from top-left to bottom-left corner (see {@link GradientDrawable#setCornerRadii(float[])})
     */

    public static void attachFocusEffect(View view, float[] radius) {
        new FocusEffect(view, radius);
    }

    /**
     * Sets a precisely measured background to a View, but as a color and
     * an array of rounded corners.
     *
     * @param view   the view to place the background on
     * @param radius a float array which describes the corner radius of the background shadow of the attached view from top-left to bottom-left corner (see {@link GradientDrawable#setCornerRadii(float[])})
     * @param fill   the fill color
     */
    public static void setRoundedBackground(View view, float[] radius, int fill) {
        view.setBackgroundResource(R.drawable.breeze_drawable);
        // mutate() lets the changes below apply to this view's background only, not to other users
        // of the same resource.
        GradientDrawable ourDrawable = (GradientDrawable) view.getBackground().mutate();
        ourDrawable.setStroke(0, 0);
        ourDrawable.setColor(fill);
        // Expects at least four radii, ordered top-left, top-right, bottom-right, bottom-left.
        // Each becomes an equal x/y pair. Example: {4, 8, 0, 0} gives {4, 4, 8, 8, 0, 0, 0, 0}.
        ourDrawable.setCornerRadii(new float[]{radius[0], radius[0], radius[1], radius[1], radius[2], radius[2], radius[3], radius[3]});
    }

    /**
     * Creates and assigns a frame animation as the background of a View.
     *
     * @param view   the view on which the animation is shown
     * @param images images forming the frame animation
     * @param speed  the time in millis how long each frame is shown
     */

    public static void startFrameAnimation(View view, int[] images, int speed) {
        setAnimatedBackground(view, createAnimation(view.getContext(), images, speed));
    }


    public static void attachFocusEffects(View... views) {
        for (View view : views) {
            // A corner radius of 0 gives square-cornered effects.
            attachFocusEffect(view, 0);
        }
    }



    public static String getString(Context context, int id) {
        return context.getResources()
                .getString(id);
    }

    public static void stopAnimation(View view) {
        if (view != null && view.getBackground() instanceof AnimationDrawable) {
            AnimationDrawable ad = (AnimationDrawable) (view.getBackground());
            ad.stop();
            // Rewinds to the first frame so the stopped view shows its starting image.
            ad.selectDrawable(0);
        }
    }

    public static void attachFocusEffectWithColor(View view,
                                         float corner,
                                         int color
    ) {
        new FocusEffect(view, corner, color);
    }

    public static void setLinearSize(View view, int width, int height) {
        // Replaces the whole layout params, so earlier margins, weight and gravity are reset to
        // the defaults.
        view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
    }


    public static void removeFocusEffect(View v) {
        if (v.getParent() != null) {
            // Searches every view below v's parent and removes only the first one carrying the
            // effect tag. The parent must be a ViewGroup.
            for (View child : collectViews((ViewGroup) v.getParent())) {
                if (child.getTag() == "FocusedEffect") {
                    ViewParent vp = child.getParent();
                    if (vp != null) {
                        ((ViewGroup) vp).removeView(child);
                    }
                    break;
                }
            }
        }
    }

    public static void setSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Does nothing when the view has no layout params yet or already has this size. Otherwise
        // only width and height change, and other params are kept.
        if (params != null && (params.width != width || params.height != height)) {
            params.width = width;
            params.height = height;
            view.requestLayout();
        }
    }

    public static FrameLayout.LayoutParams getFrameParams(View view) {
        // The view's layout params must be FrameLayout params, or the cast throws.
        return ((FrameLayout.LayoutParams) view.getLayoutParams());
    }

    public static RelativeLayout.LayoutParams getRelativeParams(View view) {
        // The view's layout params must be RelativeLayout params, or the cast throws.
        return ((RelativeLayout.LayoutParams) view.getLayoutParams());
    }


}
