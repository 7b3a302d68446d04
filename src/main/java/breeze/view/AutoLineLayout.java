/*
 * Lays out children left to right and wraps them onto new rows, like a flow of tags. onMeasure
 * does all the placement work: it measures each child unconstrained, decides wraps against
 * maxWidth, records each child's top-left corner in two parallel lists, removes children that fall
 * past the line limit and sets the layout's own size. onLayout only replays those recorded
 * positions, so it depends on onMeasure having run for the current children.
 */
package breeze.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/*
    自动换行流式布局（类似于label流标签的那种换行方式）
 */
public class AutoLineLayout extends ViewGroup {

    public AutoLineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoLineLayout(Context context) {
        super(context);
    }

    //最大可用宽度（决定多大范围内能放控件多少）
    private int maxWidth = 0;

    //横向间隔
    private float horizontalSpacing = 0;

    //纵向间隔
    private float verticalSpacing = 0;

    //最大行数（默认为无限）
    private int maxLines = -1;

    //每行最大子控件数量（默认为无限）
    private int maxItemsPerLine = -1;

    //记录子控件位置
    private List<Float> xPositions = new ArrayList<>();
    /**
     * Both lists are indexed by child index and are rebuilt on every measure pass.
     */
    private List<Float> yPositions = new ArrayList<>();

    public AutoLineLayout setVerticalSpacing(float verticalSpacing) {
        // Negative values are clamped to zero, as in the other setters.
        this.verticalSpacing = verticalSpacing < 0 ? 0 : verticalSpacing;
        return this;
    }

    /**
     * The layout always reports this value as its measured width and ignores the parent's width
     * spec, so with the default of zero it measures zero wide.
     */
    public AutoLineLayout setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth < 0 ? 0 : maxWidth;
        return this;
    }

    public AutoLineLayout setHorizontalSpacing(float horizontalSpacing) {
        this.horizontalSpacing = horizontalSpacing < 0 ? 0 : horizontalSpacing;
        return this;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        for (int index = 0; index < childCount; index++) {
            View view = getChildAt(index);
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            // Float positions are truncated to int. The index always has a recorded position
            // because onMeasure removed every child it did not place.
            int left = xPositions.get(index).intValue();
            int top = yPositions.get(index).intValue();
            /*left, top	int: The position of the upper left corner, relative to this view's parent.
              right, bottom	int: The position of the lower right corner, relative to this view's parent.*/
            view.layout(left, top, left+width, top+height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        //每一个子控件位置和换行的关键
        float x = getPaddingLeft();   //x记录当前可用水平轴位置
        float y = getPaddingTop();    //y记录当前可用垂直轴位置
        xPositions.clear();
        yPositions.clear();

        int childCount = getChildCount();
        int currentLine = 0;      //当前行
        int currentLineItems = 0; //记录此时此刻本行项目数量
        int currentLineMaxHeight = 0;
        for(int index=0; index<childCount; index++){

            View view = getChildAt(index);   //得到子控件项目
            //让子控件以UNSPECIFIED自我测量，得到其所需尺寸
            view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();

            //行数达到最大时退出
            //若添加后超过最大宽度或本行项目已满，进入下一行
            if(x + width + getPaddingRight() > maxWidth && x > 0  || currentLineItems == maxItemsPerLine){
                currentLine ++;                     //加一行
                // currentLine counts wraps, so with maxLines 2 the loop stops at the second wrap
                // and every child from that index on is removed below. The default of -1 never
                // matches.
                if(currentLine == maxLines) break;  //达到最大行数时，不再有新行
                x = getPaddingLeft();               //调整x,y为新行首位置
                y = y + currentLineMaxHeight + verticalSpacing;
                if(index + 1 != childCount){        //若还没到最后，重置行高
                    currentLineMaxHeight = 0;       //一定要先计算y，再重置此高度
                }
                currentLineItems = 0;
            }
            // 记录本行子控件项目数量
            // 并记录定位
            currentLineItems++;
            if(height > currentLineMaxHeight) currentLineMaxHeight = height;
            xPositions.add(x);
            yPositions.add(y);
            // 下一个子控件位于此控件之后，还需加上一个间距
            x = x + width + horizontalSpacing;
        }
        //移除所有超出最大行数的元素
        while (xPositions.size() != getChildCount()) removeView(getChildAt(getChildCount() - 1));

        // The height is the top of the last row plus that row's tallest child plus the bottom
        // padding.
        setMeasuredDimension(maxWidth, (int) (y + currentLineMaxHeight + getPaddingBottom()));
    }
}
