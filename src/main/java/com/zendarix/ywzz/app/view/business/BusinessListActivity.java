/*
 * Shows a list of promotion products filtered by one tag, picked either from a horizontal strip or
 * from a four-column grid that drops down over the content. Both lists render the same TypeList of
 * maps through getView. The selection lives in those maps' "check" flag plus the TypeMap
 * reference, so a click in either list updates both. initData reads the intent's "type" and
 * "tagId" extras, numbers each map's "position" so one list can scroll the other to the same item,
 * and hands the tag to a BusinessListFragment placed in fl. showType and hideType swap the strip
 * for the grid with 500 ms animations, guarded by ShowType.
 */
package com.zendarix.ywzz.app.view.business;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.app.ThrottledClickListener;
import breeze.data.KeyValueMap;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.RecyclerView;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.config.AppConfig;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.view.TitleView;

import java.util.List;

public class BusinessListActivity extends BaseActivity
{
    public final static String Type_Ofline = "1";//线下推广
    public final static String Type_Online = "2";//线上推广
    /**
     * Created in initData; getView's click handler writes its TagId, and the title double-click
     * reads its rv, which is why that handler checks it for null.
     */
    BusinessListFragment BusinessListFragment;
    @FieldIndices
    FrameLayout fl;
    @FieldIndices
    FrameLayout fl_type;
    @FieldIndices
    RecyclerView rv_top_type;
    @FieldIndices
    RecyclerView rv_type;
    @FieldIndices
    View v_more;
    @FieldIndices
    TextView textv_all_type;
    TitleView titlev;
    /**
     * True while the grid panel is open; showType and hideType return early when it already holds
     * the wanted value, so repeated calls don't restart the animations.
     */
    private boolean ShowType = false;
    /**
     * Tag maps shared by both lists; initData and the click handler also write the "position" and
     * "check" keys into each map.
     */
    private List<KeyValueMap> TypeList;
    /**
     * The selected tag map, compared by reference in getView's click handler; null until initData
     * finds a map whose id matches the intent's tagId.
     */
    private KeyValueMap TypeMap;


    /**
     * Binds one tag cell for either list; isTop tells the strip from the grid, so the click
     * handler knows which other view to sync.
     */
    private void getView(final boolean isTop, Context context, RelativeLayout root, int position)
    {
        // Cell width is a quarter of the screen less 48dp, e.g. a 1080px screen at density 3 gives
        // (1080 - 144) / 4 = 234px.
        int wid = (getDisplayWidth() - dipToPixel(48)) / 4;
        TextView textv;
        // The TextView is built once per recycled root and kept in its tag, so rebinding only
        // resets text, color and listener.
        if (root.getTag() == null)
        {
            textv = new TextView(context);
            textv.setGravity(Gravity.CENTER_VERTICAL);
            textv.setTextSize(13);
            textv.setPadding(dipToPixel(10), 0, 0, 0);
            root.addView(textv);
            root.setTag(textv);
        } else
        {
            textv = (TextView) root.getTag();
        }
        final KeyValueMap map = TypeList.get(position);
        boolean checked = map.getBoolean("check", false);
        textv.setTextColor(checked ? 0xffd6a41d : 0xffffffff);
        textv.setText(map.getString("name", ""));
        textv.setOnClickListener(new ThrottledClickListener()
        {
            @Override
            public void onClick(View v, long currTime)
            {
                // Clicking the tag that is already selected does nothing, so the same list is not
                // reloaded.
                if (TypeMap != map)
                {
                    // Clear the old flag first so only one map reads checked, then both adapters
                    // redraw with the new colors.
                    if (TypeMap != null)
                        TypeMap.put("check", false);
                    map.put("check", true);
                    TypeMap = map;
                    rv_top_type.notifyDataSetChanged();
                    rv_type.notifyDataSetChanged();
                    // A strip click leaves the grid closed but scrolls it to match; a grid click
                    // closes the panel and scrolls the strip so the choice stays visible.
                    if (isTop)
                        rv_type.scrollToPosition(map.getInt("position", 0));
                    else
                    {
                        hideType();
                        rv_top_type.scrollToPosition(map.getInt("position", 0));
                    }

                    // Point the fragment at the new tag and reload from page 1, since the pages
                    // already shown belong to the previous tag.
                    BusinessListFragment.TagId = TypeMap.getString("id", "");
                    BusinessListFragment.initData(1);
                }
            }
        });
        ViewEffects.attachFocusEffectWithColor(textv, 0, 0x10ffffff);
        ViewEffects.setSize(textv, wid, dipToPixel(48));
    }

    @Override
    protected Object getRootView()
    {
        return R.layout.activity_business_list;
    }

    @Override
    protected View getTitleView()
    {
        // Kept in a field because initData sets the title on it later; a double tap on the title
        // scrolls the product list back to the top.
        titlev = new TitleView(this);
        ViewEffects.setOnDoubleClickListener(titlev, new ViewEffects.DoubleClickListener()
        {
            @Override
            public void onDoubleClick(View v)
            {
                if (BusinessListFragment != null && BusinessListFragment.rv != null)
                    BusinessListFragment.rv.scrollToTop();
            }
        });
        return titlev;
    }

    private void initData()
    {
        // Picks the title and the tag list from the "type" extra, matched against the two
        // constants above.
        switch (getIntent().getStringExtra("type"))
        {
            case Type_Ofline:
                titlev.setTitle("线下推广");
                TypeList = AppConfig.getOfflineTag();
                break;
            case Type_Online:
                titlev.setTitle("线上推广");
                TypeList = AppConfig.getOnlineTag();
                break;
        }
        String tagId = getIntent().getStringExtra("tagId");
        int i = 0;
        // Record each map's index for cross-list scrolling and mark the one whose id equals tagId;
        // if tagId is absent, nothing matches and TypeMap stays null.
        for (KeyValueMap m : TypeList)
        {
            m.put("position", i++);
            if (m.getString("id", "").equals(tagId))
            {
                TypeMap = m;
                TypeMap.put("check", true);
            }
        }
        // Scroll only when a tag was preselected; otherwise both lists stay at the start.
        if (TypeMap != null)
        {
            rv_type.scrollToPosition(TypeMap.getInt("position", 0));
            rv_top_type.scrollToPosition(TypeMap.getInt("position", 0));
        }
        BusinessListFragment = new BusinessListFragment();
        // An empty TagId is passed when no tag matched; Type is copied too, so the fragment's
        // loads carry the same type.
        BusinessListFragment.TagId = TypeMap != null ? TypeMap.getString("id", "") : "";
        BusinessListFragment.Type = getIntent().getStringExtra("type");
        getSupportFragmentManager().beginTransaction().replace(fl.getId(), BusinessListFragment).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Injection must come first, because initView and initData use the annotated view fields.
        ViewInjector.bindActivity(this);
        initView();
        initData();
    }

    private void initView()
    {
        ViewEffects.attachFocusEffectWithColor(v_more, 0, 0x10ffffff);
        // The overlay consumes every touch so nothing beneath it reacts while the panel is open; a
        // press on it closes the panel.
        fl_type.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    hideType();
                    return true;
                }
                return true;
            }
        });
        init_rv_top_type();
        init_rv_type();
    }

    private void init_rv_top_type()
    {
        // Horizontal strip shown while the panel is closed; the grid in init_rv_type uses four
        // columns, matching the quarter-width cells.
        rv_top_type.setLayoutManagerLinear(LinearLayoutManager.HORIZONTAL);
        rv_top_type.setGetItemCount(new RecyclerView.ItemCountProvider()
        {
            @Override
            public int getItemCount()
            {
                return TypeList.size();
            }
        });
        rv_top_type.setGetView(new RecyclerView.ItemViewRenderer()
        {
            @Override
            public void getView(Context context, RelativeLayout root, int position)
            {
                BusinessListActivity.this.getView(true, context, root, position);
            }
        });
        rv_top_type.setAdapter();
    }

    private void init_rv_type()
    {

        rv_type.setLayoutManagerGrid(4);
        rv_type.setGetItemCount(new RecyclerView.ItemCountProvider()
        {
            @Override
            public int getItemCount()
            {
                return TypeList.size();
            }
        });
        rv_type.setGetView(new RecyclerView.ItemViewRenderer()
        {
            @Override
            public void getView(Context context, RelativeLayout root, int position)
            {
                BusinessListActivity.this.getView(false, context, root, position);
            }
        });
        rv_type.setAdapter();
    }


    /**
     * Bound through the label to the v_more arrow; opens or closes the panel according to
     * ShowType.
     */
    @MethodLabel(label = "v_more")
    private void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.v_more:
                if (!ShowType)
                    showType();
                else
                    hideType();
                break;
        }
    }

    public void hideType()
    {
        if (ShowType)
        {
            ShowType = false;
            // Slide the grid up by its own height so it moves fully out of view.
            rv_type.animate().translationY(-rv_type.getHeight()).setDuration(500).setInterpolator(new DecelerateInterpolator()).start();
            // The listener stays on v_more's animator and runs when the rotation ends, so the
            // strip comes back and the label and overlay disappear only after the slide finishes.
            v_more.animate().setListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {

                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    rv_top_type.setVisibility(View.VISIBLE);
                    textv_all_type.setVisibility(View.GONE);
                    fl_type.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {

                }
            }).rotation(0).setDuration(500).start();

            // Fade the overlay out over the same 500 ms as the slide and rotation.
            fl_type.animate().alpha(0).setDuration(500).start();
        }
    }

    public void showType()
    {
        if (!ShowType)
        {
            ShowType = true;
            // The strip is hidden at once and textv_all_type is shown in its place.
            rv_top_type.setVisibility(View.GONE);
            textv_all_type.setVisibility(View.VISIBLE);
            // On the first open the grid starts 36dp × 4 = 144dp above its spot, so the slide
            // comes from above; later opens start where hideType left it.
            if (rv_type.getVisibility() == View.GONE)
                rv_type.setTranslationY(-dipToPixel(36 * 4));
            rv_type.setVisibility(View.VISIBLE);

            rv_type.animate().translationY(0).setDuration(500).setInterpolator(new DecelerateInterpolator()).start();
            // Clearing the listener is needed because the animator keeps the one hideType set;
            // without this, the end of this rotation would hide the overlay and restore the strip.
            v_more.animate().setListener(null).rotation(180).setDuration(500).start();

            // Start the overlay transparent on the first show so it fades in instead of appearing
            // at full alpha.
            if (fl_type.getVisibility() == View.GONE)
                fl_type.setAlpha(0);
            fl_type.setVisibility(View.VISIBLE);
            fl_type.animate().alpha(1).setDuration(500).start();
        }
    }
}
