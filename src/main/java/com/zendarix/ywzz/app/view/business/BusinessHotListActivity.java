/*
 * Hosts a BusinessListFragment for hot businesses inside a FrameLayout under a title bar. Before
 * adding the fragment it sets Hot to "1" and Type to the "type" extra, which callers fill with
 * Type_Ofline or Type_Online. Double-tapping the title scrolls the fragment's list back to the
 * top.
 */
package com.zendarix.ywzz.app.view.business;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import breeze.util.ViewEffects;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.view.TitleView;

public class BusinessHotListActivity extends BaseActivity {

    public static final String Type_Ofline="1";
    public static final String Type_Online="2";

    BusinessListFragment BusinessListFragment;
    FrameLayout fl_root;

    @Override
    protected Object getRootView() {

        fl_root = new FrameLayout(this);
        // The fragment is placed by container id, so the root needs an id; a fixed one, as the
        // fragment that a recreated screen restores goes back to the id it was saved with.
        fl_root.setId(R.id.fl);

        return fl_root;

    }

    @Override
    protected View getTitleView() {
        TitleView titleView = new TitleView(this);
        titleView.setTitle("热门业务");
//标题栏双击跳转到顶部
        ViewEffects.setOnDoubleClickListener(titleView, new ViewEffects.DoubleClickListener() {
            @Override
            public void onDoubleClick(View view) {
                // The checks cover taps before the fragment is created or before its rv is bound.
                if ((BusinessListFragment != null) && (BusinessListFragment.rv != null)){
                    BusinessListFragment.rv.scrollToTop();
                }

            }
        });
        return titleView;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView reads fl_root's id, so getRootView must have run by this point.
        initView();
    }

    private void initView() {
        BusinessListFragment=new BusinessListFragment();
        BusinessListFragment.Hot="1";
        // Type stays null when the intent has no "type" extra.
        BusinessListFragment.Type=getIntent().getStringExtra("type");
        // The fields are set before the transaction commits, and replace leaves this fragment as
        // the only one in the container.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(fl_root.getId(), BusinessListFragment)
                .commit();
    }
}
