/*
 * Turns a downward drag on a scrollable target, begun while the target sits at its top, into a
 * pull offset reported to a listener. dispatchTouchEvent spots the vertical swipe and sends CANCEL
 * to the target's child views. After that it feeds events to a GestureDetector whose onScroll
 * changes the offset with increasing resistance. On release an animator moves the offset back to
 * zero or to the refresh position, where onRefresh fires; recycle later animates it home. Touches
 * are ignored while an animation runs, and setTarget plus a positive setSwipeHeight must come
 * before use.
 */
package breeze.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import breeze.util.ViewEffects;

import java.util.List;

public class SwipeRefreshView extends FrameLayout {
    /**
     * Pixel pull at which progress reaches 1; onScroll clamps the offset to it and every progress
     * value divides by it.
     */
    private int swipeHeight=0;
    /**
     * Duration of an animation that covers the whole swipeHeight; shorter pulls scale it down.
     */
    private long maxDuration=0;
    /**
     * Used only by the recycle animation, not by the release animation.
     */
    private long startDelay=0;
    /**
     * Fraction of swipeHeight a release must exceed to trigger a refresh, and also where the view
     * waits while refreshing.
     */
    private float refreshPercent=0f;
    private SwipeRefreshListener listener;
    /**
     * downX/downY hold where the current gesture began, or where onScroll restarts it after the
     * pull is pushed back above zero; offset is the current pull in pixels.
     */
    private float downX=0f,downY=0f,offset=0f;
    /**
     * Non-null only while a release or recycle animation runs; both end and cancel callbacks clear
     * it, which lets touches through again.
     */
    private ObjectAnimator animator;
    private ViewGroup target;
    private int touchSlop;
    /**
     * swiping lasts from detection until the offset returns to 0; startFromHead makes later MOVE
     * checks reuse downX, so horizontal drift is ignored once this gesture has started a swipe.
     */
    private boolean enabled=true,swiping=false,startFromHead=false;
    private GestureDetector gestureDetector;
    /**
     * Reset on detection so the first onScroll, whose distance is measured from the down event, is
     * not applied to the offset.
     */
    private boolean scrollStarted=false;
    private boolean pullEnabled=true;
    /**
     * Set when the release animation lands on the refresh offset; recycle only acts while it is
     * true, and releases are ignored until then.
     */
    private boolean refreshing=false;
    private boolean fingerUp=false;

    public SwipeRefreshView(Context context) {
        super(context);
        init();
    }

    public SwipeRefreshView(Context context, AttributeSet attrs) {
        super(context,attrs);
        init();
    }

    private void init(){
        touchSlop= ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }
    public SwipeRefreshView setRefreshPercent(float percent){
        refreshPercent=percent;
        return this;
    }
    public SwipeRefreshView setSwipeHeight(int height){
        swipeHeight=height;
        return this;
    }

    public SwipeRefreshView setMaxDuration(long duration){
        maxDuration=duration;
        return this;
    }
    public SwipeRefreshView setSwipeListener(SwipeRefreshListener listener){
        this.listener=listener;
        return this;
    }
    /**
     * Animates from the current offset back to 0 and does nothing unless a refresh is pending and
     * no animation is running. Duration is offset/swipeHeight*maxDuration, raised to at least 30%
     * of maxDuration and at least 200 ms. With offset 60, swipeHeight 300 and maxDuration 1000
     * this gives 200, which is raised to 300.
     */
    public void recycle(final boolean byUser){
        if(refreshing&&animator==null) {
            // Cleared before animating so the next release in dispatchTouchEvent is handled
            // normally.
            refreshing=false;
            long duration=((long)(offset / swipeHeight * maxDuration));
            if(duration<maxDuration*0.3f)
                duration = ((long) (maxDuration * 0.3f));
            if(duration<200)
                duration=200;
            animator = ObjectAnimator.ofFloat(SwipeRefreshView.this, "recycle", offset, 0);
            animator.setDuration(duration);
            animator.setStartDelay(startDelay);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (listener != null)
                        listener.onRecycle(byUser);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animator = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animator = null;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (listener != null) {
                        offset = (float) animation.getAnimatedValue();
                        float p = offset / swipeHeight;
                        // 进度在0 - 1 之间
                        if (p < 0f) {
                            p = 0f;
                        } else if (p > 1f) {
                            p = 1f;
                        }
                        listener.onSwipe(p, offset);
                        // The final animation frame yields exactly 0, so this test is reached
                        // once; clearing swiping lets the next gesture detect a new pull.
                        if (offset == 0) {
                            swiping = false;
                            listener.onStop();
                        }
                    }
                }
            });

            animator.start();
        }
    }

    /**
     * With touchSlop 8, a move 10 px down and 20 px sideways counts, but 25 px sideways does not,
     * and any upward move never counts.
     */
    public boolean isVerticalSwipe(float downY,float currentY,float downX,float currentX,int touchSlop){
        float offsetX=currentX-downX;
        return currentY>(downY+touchSlop)&&(offsetX<=(touchSlop*3)&&offsetX>=(-touchSlop*3));//Y方向滑动&&在X方向的偏移不超过3*touchSlop
    }

    /**
     * A null target counts as at top. A CollapsibleScrollLayout counts only when collapsed, and
     * any other view counts when it cannot scroll further up.
     */
    public boolean isChildAtTop(View target){
        boolean atTop=true;
        if(target!=null){
            if(target instanceof CollapsibleScrollLayout){
                atTop =((CollapsibleScrollLayout)target).isCollapsed();
            }
            else if((target).canScrollVertically(-1)){
                atTop =false;
            }
        }
        return atTop;
    }

    public SwipeRefreshView setStartDelay(long startDelay){
        this.startDelay=startDelay;
        return this;
    }

    public SwipeRefreshView setTarget(View target){
        // The cast means a view that is not a ViewGroup throws ClassCastException here.
        this.target=(ViewGroup)target;
        return this;
    }

    /**
     * Calls arrive as onStart, repeated onSwipe(progress 0..1, pixels), onRefresh on reaching the
     * refresh position, onRecycle when recycle starts, and onStop once the offset is back at 0.
     */
    public interface SwipeRefreshListener{
        public void onStart();
        public void onStop();
        public void onRecycle(boolean byUser);
        public void onSwipe(float percent,float offset);
        public void onRefresh();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(target==null)
            return super.dispatchTouchEvent(ev);
        // Created lazily on the first event that arrives with a target set.
        if(gestureDetector==null){
            gestureDetector=new GestureDetector(getContext(),new ScrollGestureListener());
        }

        if(ev.getAction()==MotionEvent.ACTION_UP||ev.getAction()==MotionEvent.ACTION_CANCEL){
            fingerUp=false;
        }
        if(!enabled||ev.getY()<getPaddingTop())//顶部内边距区域不响应触摸
            return false;
        if(animator!=null)//动画运行时不处理触摸
            return false;
        if (target == null)
            return super.onInterceptTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture clears startFromHead so its first swipe check looks at horizontal
                // drift again.
                downY = ev.getY();
                downX = ev.getX();
                startFromHead=false;
                break;
            case MotionEvent.ACTION_MOVE:
                // 拖动过程中x或y方向有误差
                if (!swiping&&isVerticalSwipe(downY, ev.getY(), downX, startFromHead ? downX : ev.getX(), touchSlop) && isChildAtTop(target)) {
                    //监测到触摸目标滑动时，触摸目标接收CANCEL事件，通知父结构处理
                    offset=0;
                    swiping=true;
                    scrollStarted=false;
                    startFromHead=true;
                    List<View> views = ViewEffects.collectViews(target);
                    // The same event object is briefly turned into CANCEL for each collected view
                    // except RecyclerView and ScrollView. It is then set back to MOVE because the
                    // gesture detector and super still receive it.
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    for (View v : views) {
                        if (!(v instanceof RecyclerView) && !(v instanceof android.widget.ScrollView))
                            v.dispatchTouchEvent(ev);
                    }
                    ev.setAction(MotionEvent.ACTION_MOVE);
                    if (listener != null) {
                        listener.onStart();
                        listener.onSwipe(0, 0);
                    }

                }

                break;
        }

        // While swiping, every event goes to the gesture detector, and MOVE events are not passed
        // down to the children.
        if(swiping){
            gestureDetector.onTouchEvent(ev);
            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                return false;
            }else if((ev.getAction()==MotionEvent.ACTION_UP||ev.getAction()==MotionEvent.ACTION_CANCEL)&&!refreshing){
                // A touch while the view waits at the refresh position for recycle releases
                // nothing. Release timing is proportional to the pull, with a floor of 200 ms.
                // With offset 150, swipeHeight 300 and maxDuration 1000, p = 0.5 gives 500 ms.
                float p=offset/swipeHeight;
                long time=(((long)(maxDuration*p)));
                float upOffset=0;
                if(time<200)
                    time=200;
                // With refreshPercent 0.6, swipeHeight 300 and offset 200, p is about 0.67, so the
                // view settles at 180 and refreshes; at offset 150 it returns to 0.
                if(p>refreshPercent) {
                    upOffset=refreshPercent * swipeHeight;

                }

                // 回到0时不触发刷新
                final float refreshOffset=upOffset==0?-1:upOffset;

                animator=ObjectAnimator.ofFloat(SwipeRefreshView.this,"up",offset,upOffset);
                animator.setDuration(time);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        offset=(float)animation.getAnimatedValue();
                        float p=offset/swipeHeight;
                        if(p<0f){
                            p=0f;
                        }
                        else if(p>1f){
                            p=1f;
                        }
                        if (listener!=null) {
                            listener.onSwipe(p,offset);
                            if(offset==0){
                                swiping=false;
                                listener.onStop();
                            }
                            // Exact comparison works because the last frame equals the end value;
                            // the -1 marker can never match, so a return to 0 never refreshes.
                            if(offset==refreshOffset){
                                refreshing=true;
                                listener.onRefresh();
                            }
                        }
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animator=null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        animator=null;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animator.start();
            }
        }


        return super.dispatchTouchEvent(ev);
    }

    public float getRefreshPercent(){
        return refreshPercent;
    }
    public int getSwipeHeight(){
        return swipeHeight;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a swipe is detected, children stop receiving further events.
        return swiping||super.onInterceptTouchEvent(ev);
    }

    private class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Skips the first scroll after detection, and any scroll while fingerUp is set or
            // pulling is disabled.
            if (!scrollStarted||fingerUp||!pullEnabled) {
                if(!scrollStarted) scrollStarted= true;
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
            else {
                // Pushing back up (positive distanceY) removes 0.8 of the move, while pulling down
                // meets growing resistance: 0.4 below half of swipeHeight, 0.3 to 70%, 0.2 to 90%
                // and 0.1 beyond. With swipeHeight 300 and offset 100, a 20 px downward move adds
                // 8.
                if (distanceY > 0)
                    offset -= distanceY * 0.8f;
                else if (offset < swipeHeight * 0.5f)
                    offset -= distanceY * 0.4f;
                else if (offset < swipeHeight * 0.7f)
                    offset -= distanceY * 0.3f;
                else if (offset < swipeHeight * 0.9f)
                    offset -= distanceY * 0.2f;
                else
                    offset -= distanceY * 0.1f;
                // Pushed above the start, the swipe ends and the down point moves here, so a fresh
                // pull can be detected from this position.
                if(offset<0f){
                    swiping=false;
                    downX=e2.getX();
                    downY=e2.getY();
                    if (listener != null) {
                        listener.onSwipe(0,0);
                        listener.onStop();
                    }
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }
                else {
                    offset=offset>swipeHeight?swipeHeight:offset;
                    float p=offset/swipeHeight;
                    if(p<0f){
                        p=0f;
                    }
                    else if(p>1f){
                        p=1f;
                    }
                    if (listener != null) {
                        listener.onSwipe(p,offset);
                    }
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }
            }
        }
    }
}
