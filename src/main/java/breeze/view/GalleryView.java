/*
 * Shows a swipeable gallery of images, one per page, on top of PageView. setItems installs a
 * PagerAdapter that builds each page from a pooled PageItem and loads the item image. When
 * originalFiles is set, the adapter also downloads the original and may offer a tap-to-load size
 * label. setItems also installs a page-change listener that maps looped positions back to item
 * indexes. PageItem wires the image's zoom and pan callbacks to setScrollEnabled, previousPage and
 * nextPage, so swiping pages only while the image sits near its fit scale. setLoop and
 * setPageListener belong before setItems, which reads loop and pageListener at once.
 */
package breeze.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.app.ThrottledClickListener;
import breeze.task.HttpTaskManager;
import breeze.task.TaskRunner;
import breeze.util.DisplayUtils;
import breeze.util.FileUtils;
import breeze.util.ViewEffects;

import java.util.ArrayList;
import java.util.List;

/*
    画廊浏览控件
 */

public class GalleryView extends PageView{

    /**
     * Receives item indexes, already reduced modulo the item count when looping. setItems also
     * calls it once with 0.
     */
    private OnPageSelectedListener pageListener = null;

    //初始化监听器
    public interface OnImageInitListener{
        void onInit(ImageView i, int position);
    }
    /**
     * Called at the end of each instantiateItem, after the page's loads have started, with the
     * reduced item index.
     */
    GalleryView.OnImageInitListener initListener = null;

    //原图缓存文件数组（文件存在时直接加载）
    String[] originalFiles;
    //占位图文件
    String[] placeholders;
    //项目数组
    Object[] items;
    //原图url数组
    String[] urls;
    //显示“点击查看原图”的大小阈值（若大于此值）
    long sizeLimitKb = 512;
    //传给图片控件的setKeepBitmap
    boolean zoomable = false;
    //无限循环滚动
    boolean loop = false;


    public GalleryView(Context ctx){
        super(ctx);
    }

    public GalleryView(Context ctx, AttributeSet attrs){
        super(ctx, attrs);
    }

    //页面选中监听器
    public interface OnPageSelectedListener{
        void onPageSelected(int position);
    }


    public GalleryView setInitListener(GalleryView.OnImageInitListener l) {
        initListener = l;
        return this;
    }

    //配置方法
    public GalleryView setPageListener(OnPageSelectedListener l){
        pageListener = l;
        return this;
    }

    public GalleryView setZoomable(boolean flag){
        zoomable = flag;
        return this;
    }

    public GalleryView setItems(final Object[] imageUrls) {
        return setItems(imageUrls, null);
    }

    public GalleryView setItems(final Object[] imageUrls, String[] placeholders){
        this.items = imageUrls;
        this.placeholders = placeholders;
        // The page count used when looping is 100 copies of the list, so 5 items give 500 pages.
        // It is fixed here from the array passed in.
        final int count = imageUrls.length * 100;
        setGalleryMode(true);

        setBackgroundColor(Color.BLACK);
        setOffscreenPageLimit(1);   //限制预加载页数为1
        //设置数据源
        setAdapter(new PagerAdapter() {
            // Created on the first instantiateItem and then reused. Its task refills the recycled
            // pool.
            TaskRunner taskRunner;
            //回收的项目
            List<PageItem> recycled = new ArrayList<>();

            @Override
            public int getCount() {
                // loop is read on every call, but count was fixed when setItems ran.
                return items == null ? 0 : loop ? count : items.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == ((PageItem)o).container;
            }

            //销毁当前项目,添加到回收列表中
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {

                // The page's image is recycled and its container detached before the item is
                // pooled for a later instantiateItem.
                PageItem item = (PageItem) object;
                item.recycle();
                recycled.add(item);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {

                //预先创建回收项目
                if(taskRunner == null){
                    taskRunner = new TaskRunner();
                    taskRunner.setTask(new TaskRunner.Task() {
                        @Override
                        public void onTask(TaskRunner taskRunner, Object data) {
                            // Tops the pool up to three PageItems, using the Context passed to
                            // start. The runner is started again only once its previous run
                            // reports done.
                            while(recycled.size() < 3){
                                recycled.add(new PageItem((Context) data)); //初始化图片项目
                            }
                        }
                    });
                }
                if(taskRunner.isDone()){
                    taskRunner.start(container.getContext());
                }
                //无限循环功能修正
                if(loop) position = position % imageUrls.length;

                // Example: with 5 items, position 253 becomes 3. Every array lookup below uses the
                // reduced position.
                PageItem item;
                //从回收中获取项目
                if(recycled.size() != 0){
                    item = recycled.get(0);
                    recycled.remove(item);
                }else{
                    item = new PageItem(container.getContext());
                }

                // The container has to be in the pager's container, and isViewFromObject matches
                // the returned PageItem by this same container.
                container.addView(item.container);

                //重置缓存区
                item.image.setTag(null);
                // A reused page drops the original-size label of the image it showed before.
                item.label.setVisibility(View.GONE);
                item.label.setOnClickListener(null);
                //调用ImageView设置
                item.image.setKeepBitmap(zoomable);
                final int pos = position;

                // When originalFiles is set, urls must also be set and indexed the same way.
                if(originalFiles != null && FileUtils.exists(originalFiles[position])) {

                    // A cached original already on disk is shown directly, and neither the
                    // download nor the placeholder load happens.
                    item.image.setCacheFileName(null).setUrl(originalFiles[position]).load();

                } else {

                    // Whether or not a download starts, the line after this block loads
                    // items[pos], passing placeholders[pos] (or null) as the cache file name.
                    // placeholders must therefore cover the same indexes as items.
                    if (originalFiles != null) {

                        final ImageView i = item.image;
                        //设置底部标签控件（显示点击查看原图）
                        final TextView label = item.label;
                        final String url = urls[pos];
                        final String originalFile = originalFiles[pos];

                        // The tag records which original file this image is waiting for. Every
                        // download callback checks it, and a reused page has its tag cleared to
                        // null above, so late callbacks from a page's earlier item change nothing.
                        i.setTag(originalFile);
                        //执行加载网络图片
                        (new HttpTaskManager(i.getContext())).download(url, null, null, false
                                , originalFile, true, new HttpTaskManager.HttpListener() {

                            //查看原图标签文字
                            String originalLabel;

                            @Override
                            public boolean onResumeCheck(String url, String cacheFile, int status, long readedSize, long totalFileSize) {
                                // Sizes use 1000-based units: 800,000 bytes give 800KB, and
                                // 2,500,000 bytes give kb 2500, shown as 2.5M. The text is built
                                // every time, but the method returns true only when kb is within
                                // sizeLimitKb (512 by default), so 800KB returns false and 400KB
                                // returns true.
                                long kb = totalFileSize / 1000;
                                String size = kb < 1000 ? kb + "KB" : (kb / 1000f) + "M";
                                originalLabel = "查看原图" + "(" + size + ")";
                                return sizeLimitKb >= kb;
                            }
                            @Override
                            public void onStatus(int status) {
                                //状态为-2时显示查看原图标签
                                if(status == -2 && originalLabel != null && originalFile.equals(i.getTag())){
                                    // The label only appears when onResumeCheck has already built
                                    // its text, and while the page still shows this image.
                                    label.setText(originalLabel);
                                    label.setVisibility(View.VISIBLE);
                                    // The handler first removes itself, so a second tap finds no
                                    // listener while the original is being fetched.
                                    label.setOnClickListener(new ThrottledClickListener() {
                                        @Override
                                        public void onClick(View v, long currTime) {

                                            //重置
                                            label.setOnClickListener(null);
                                            // If the first download has already written the file,
                                            // it is simply shown. Otherwise a second download runs
                                            // and its progress replaces the label text.
                                            if(FileUtils.exists(originalFile)){
                                                i.setCacheFileName(null).setUrl(originalFile).load();
                                                label.setVisibility(View.GONE);
                                            }else{
                                                (new HttpTaskManager(i.getContext())).download(url, null, null, false
                                                        , originalFile, true, new HttpTaskManager.HttpListener() {

                                                    @Override
                                                    public boolean onResumeCheck(String url, String cacheFile, int status, long readedSize, long totalFileSize) {
                                                        // This download skips the size check and returns
                                                        // true for every size.
                                                        return true;
                                                    }

                                                    @Override
                                                    public void onStatus(int status) { }

                                                    @Override
                                                    public void onProgress(int percent, long readed, long total) {
                                                        // Progress text is written only while the page still
                                                        // shows this item.
                                                        if(originalFile.equals(i.getTag())) label.setText(percent+"%");
                                                    }

                                                    @Override
                                                    public void onSuccess(String url) {
                                                        //若当前页面还有这个项目
                                                        // The label is left alone when the page now shows
                                                        // another item.
                                                        if(i.getTag() != null && i.getTag().equals(url)) {
                                                            i.setCacheFileName(null).setUrl(url).load();
                                                            label.setVisibility(View.GONE);
                                                        }
                                                    }

                                                });
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onProgress(int percent, long readed, long total) {

                            }

                            @Override
                            public void onSuccess(String url) {
                                // The image reloads only when the received string equals the tag,
                                // that is, the original file this page is still waiting for.
                                if(i.getTag() != null && i.getTag().equals(url))
                                    i.setCacheFileName(null).setUrl(url).load();

                            }
                        });
                    }
                    //加载占位图片与项目图片
                    item.image.setCacheFileName(placeholders == null ? null : placeholders[pos]).setUrl(items[pos]).load();
                }

                // position is already reduced modulo the item count when looping.
                if(initListener != null) initListener.onInit(item.image, position);

                return item;
            }

        });

        //配置页面切换监听器（回调方法）
        setOnPageChangeListener(new OnPageChangeListener() {
            //页面滚动过程中发生变化时被调用
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            // A looped gallery is re-centred once scrolling stops. With 5 items the allowed window
            // is pages 50 to 449, so an idle position of 48 jumps without animation to 250 + 48 %
            // 5 = 253, which shows the same item and keeps the user away from both ends of the 500
            // pages.
            @Override
            public void onPageScrollStateChanged(int state) {
                //达到循环显示的临界时刻（再去修正）
                if(state != SCROLL_STATE_IDLE || !loop || imageUrls.length == 0
                        || getPosition() >= imageUrls.length * 10 && getPosition() <= imageUrls.length * 90 - 1) return;

                //将滑动重置到中间的对应项目
                setPosition(imageUrls.length * 50 + (getPosition() % imageUrls.length), false);

            }
            @Override
            public void onPageSelected(int position) {
                // The zero-length guard avoids a modulo by zero when looping.
                if(pageListener != null && imageUrls.length != 0){
                    if(loop) position = position % imageUrls.length;
                    pageListener.onPageSelected(position);
                }
            }
        });
        //通知初始页面
        if(pageListener != null){
            // Index 0 is reported directly once, before any swipe happens.
            pageListener.onPageSelected(0);
        }
        //初始化光标位置
        if(loop){
            // Start in the middle copy: 5 items give page 250, which maps to item 0 and leaves
            // room to scroll both ways.
            setPosition(imageUrls.length * 50, false);

        }
        return this;

    }

    /**
     * The starting position only reflects this if it is set before setItems. getCount reads it on
     * each call.
     */
    public GalleryView setLoop(boolean b){
        loop = b;
        return this;
    }

    //图片项目类
    class PageItem{
        RelativeLayout container;
        ImageView image;
        TextView label;
        PageItem(Context ctx){
            container = new RelativeLayout(ctx);
            // The container and image take the gallery's current size. Before the gallery is laid
            // out, getWidth and getHeight are zero, and the image falls back to MATCH_PARENT
            // below.
            container.setLayoutParams(new ViewGroup.LayoutParams(getWidth(), getHeight()));
            //配置Image
            image = new ImageView(ctx);
            image.setGifEnabled(true);
            image.setScaleListener(new ImageView.OnScaleListener() {
                //缩放偏离适配大小时禁止翻页
                @Override
                public void onScale(ImageView i, float scale) {
                    if(scale == 0) return;
                    // Paging is disabled once the scale leaves 97% to 103% of the fit scale. A
                    // scale of 0 is ignored.
                    if(scale < i.fitScale(0.97f) || scale > i.fitScale(1.03f)) setScrollEnabled(false);
                }
            });
            image.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, final MotionEvent e) {

                    switch(e.getAction()){
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_DOWN:
                            // On each press, paging is allowed only if the image is near its fit
                            // scale or reports scale 0. Release or cancel always re-enables it.
                            // Returning false leaves the event to the image's own touch handling.
                            float scale = image.getScale();
                            boolean fit = scale == 0
                                    || scale >= image.fitScale(0.97f) && scale <= image.fitScale(1.03f);
                            setScrollEnabled(fit);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            setScrollEnabled(true);
                            break;
                    }
                    return false;
                }
            });
            image.setPanListener(new ImageView.OnPanListener() {
                @Override
                public void onPan(ImageView i, boolean fromLeft, boolean fromTop, boolean fromRight, boolean fromBottom, float translateX, float translateY) {

                    //当图片大于适配大小时符合
                    if(!(i.getScale() > i.fitScale(1.03f))) return;

                    // With DIST at 200dp, a zoomed-in pan that began at the left edge and moved
                    // right at least DIST, with less than DIST vertical movement, goes to the
                    // previous page. A pan from the right edge that moved left at least DIST goes
                    // to the next page. The image is reset to scale 1, and paging re-enabled, only
                    // when that call reports true.
                    final int DIST = DisplayUtils.dpToPx(200,getContext());
                    //当拖动滑过一定区域后切到相邻画廊图片
                    if(Math.abs(translateY) < DIST){
                        boolean turnLeft = fromLeft && translateX >= DIST;
                        boolean turnRight = fromRight && translateX <= -DIST;
                        if(turnLeft && previousPage() || turnRight && nextPage()) {
                            i.setScale(1);
                            setScrollEnabled(true);
                        }
                    }

                }
            });
            //添加图片
            container.addView(image);
            //设置图片控件尺寸跟随画廊适配（尺寸未定义 => MATCH）
            if(getWidth() > 0 && getHeight() > 0) ViewEffects.setSize(image, getWidth(), getHeight());
            else ViewEffects.setSize(image, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            //配置view
            label = new TextView(ctx);
            // The label starts hidden and is shown only after a download reports status -2 with
            // its text built.
            label.setVisibility(View.GONE);
            label.setPadding(DisplayUtils.dpToPx(10,ctx),0,DisplayUtils.dpToPx(10,ctx),0);
            label.setGravity(Gravity.CENTER);
            label.setTextSize(13);
            label.setTextColor(0x99FFFFFF);
            //添加按钮
            container.addView(label);
            //设置底部标签控件（显示点击查看原图）背景样式
            ViewEffects.setFilledStrokeBackground(label, DisplayUtils.dpToPx(1,ctx)/2, DisplayUtils.dpToPx(4,ctx), 0x80000000, 0x99FFFFFF);
            //配置标签控件的尺寸、位置
            ViewEffects.setSize(label, ViewGroup.LayoutParams.WRAP_CONTENT,DisplayUtils.dpToPx(30,ctx));
            // The label sits centred, 50dp above the container's bottom.
            ViewEffects.setMargins(label, 0,0,0,DisplayUtils.dpToPx(50,ctx));
            ViewEffects.getRelativeParams(label).addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
            ViewEffects.getRelativeParams(label).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        }
        //回收该项目
        void recycle(){
            // Called from destroyItem. Detaching the container lets the pool hand it to a later
            // page, which adds it again.
            image.recycle();
            //将该项目视图从父布局中移除
            ViewParent parent = container.getParent();
            if(parent != null) ((ViewGroup)parent).removeView(container);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return super.onTouchEvent(e);
    }
}
