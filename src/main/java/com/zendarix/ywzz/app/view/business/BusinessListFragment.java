/*
 * Shows a paged product list for one tag, loaded through a TagProductList model whose products
 * list backs the RecyclerView. Every reload goes through initData. It loads page 1 for a fresh
 * load (pull to refresh, error retry, login or logout events, or a tag change set by the owning
 * activity) and the next page for load-more. TagId, Hot and Type are the filters sent with each
 * load, so they must be set before initData runs.
 */
package com.zendarix.ywzz.app.view.business;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import breeze.annotation.FieldIndices;
import breeze.app.Fragment;
import breeze.events.EventSubscriber;
import breeze.util.ViewEffects;
import breeze.view.SwipeRefreshView;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.business.TagProductList;
import com.zendarix.ywzz.app.list.ListController;
import com.zendarix.ywzz.app.view.base.view.LoadView;
import com.zendarix.ywzz.app.view.base.view.RecyclerView;
import com.zendarix.ywzz.app.view.business.view.BusinessItem;

public class BusinessListFragment extends Fragment
{
    private TagProductList BusinessListModel = new TagProductList();
    public String TagId = "";
    public String Hot = "";
    public String Type = "";
    @FieldIndices
    RecyclerView rv;
    @FieldIndices
    SwipeRefreshView srv;
    @FieldIndices
    FrameLayout fl_load;
    LoadView loadv;

    private EventSubscriber LoginEvent;
    private EventSubscriber LogoutEvent;

    /**
     * Subscribers for the login and logout codes; each reloads page 1. They are built in onCreate
     * and removed in onDestroy.
     */
    private void initEvent()
    {
        LoginEvent = new EventSubscriber()
        {
            @Override
            public String getCode()
            {
                return "Code_Login";
            }

            @Override
            public void onEvent(Object object)
            {
                initData(1);
            }
        };

        LogoutEvent = new EventSubscriber()
        {
            @Override
            public String getCode()
            {
                return "Code_Logout";
            }

            @Override
            public void onEvent(Object object)
            {
                initData(1);
            }
        };
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_list;
    }

    /**
     * initView must run before initData, because the load needs loadv and the configured rv.
     */
    @Override
    protected void initWindow()
    {
        initView();
        initData(1);
    }

    private void initView()
    {
        loadv = new LoadView(fl_load);
        init_rv();
    }

    private void init_rv()
    {
        rv.initSwipeRefreshView(srv, new RecyclerView.OnSwipeRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                initData(1);
            }
        });
        // Shifts the content up by half a dip using integer division: at density 3 that is -(3 /
        // 2) = -1px, and at density 1 it is 0.
        rv.setPadding(0, -(dipToPixel(1) / 2), 0, 0);
        rv.setOnLoadMoreListener(new RecyclerView.OnLoadMoreListener()
        {
            @Override
            public void onLoad()
            {
                // Requests the page after the one rv reports as last loaded.
                initData(rv.getPage() + 1);
            }
        });
        rv.setLayoutManagerLinear();
        rv.setGetItemCount(new breeze.view.RecyclerView.ItemCountProvider()
        {
            @Override
            public int getItemCount()
            {
                return BusinessListModel.products.size();
            }
        });
        rv.setGetView(new breeze.view.RecyclerView.ItemViewRenderer()
        {
            @Override
            public void getView(Context context, RelativeLayout root, int position)
            {
                // Each item is drawn with its top divider line visible.
                BusinessItem v = BusinessItem.getView(position, context, root, BusinessListModel.products.get(position));
                v.v_line_top.setVisibility(View.VISIBLE);
            }
        });
        rv.setAdapter();
    }

    public void initData(int page)
    {
        // ListController gets the product list, refresh view, list and load view to show the
        // result; a retry from the error view reloads page 1, and the data_null string is passed
        // for the empty state.
        BusinessListModel.loadTagProducts(page, TagId, Hot, Type, new ListController(BusinessListModel.products, srv, rv, loadv, dipToPixel(48), new LoadView.OnLoadErrorListener()
        {
            @Override
            public void onRefresh()
            {
                initData(1);
            }
        }, ViewEffects.getString(activity(), R.string.data_null)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initEvent();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancel the model's work and detach both subscribers, so reload callbacks don't reach the
        // destroyed fragment.
        BusinessListModel.cancelAll();
        if (LoginEvent != null)
            LoginEvent.remove();
        if (LogoutEvent != null)
            LogoutEvent.remove();
    }
}
