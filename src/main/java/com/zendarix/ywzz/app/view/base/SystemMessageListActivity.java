/*
 * Paged list of system messages. The layout's RecyclerView and SwipeRefreshView are bound after
 * BaseActivity inflates it, initView wires them, and page 1 is loaded. Each load hands
 * PagedListApi a ListController that ties the model's items to the refresh view, the list and the
 * LoadView, with data_null as the empty text.
 */
package com.zendarix.ywzz.app.view.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import breeze.annotation.FieldIndices;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.SwipeRefreshView;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.config.UserConfig;
import com.zendarix.ywzz.app.list.ListController;
import com.zendarix.ywzz.app.api2.PagedListApi;
import com.zendarix.ywzz.app.view.base.view.LoadView;
import com.zendarix.ywzz.app.view.base.view.RecyclerView;
import com.zendarix.ywzz.app.view.base.view.SystemMessageItem;
import com.zendarix.ywzz.app.view.base.view.TitleView;

public class SystemMessageListActivity extends BaseActivity
{
	/**
	 * Not injected; it is created in initView before the first load, so the ListController
	 * receives a non-null LoadView.
	 */
	LoadView loadv;
	@FieldIndices RecyclerView rv;
	@FieldIndices SwipeRefreshView srv;
	private PagedListApi SystemMessageListModel = new PagedListApi();
	
	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ViewInjector.bindActivity(this);
		
		initView();
		initData(1);
	}

	@Override
	protected Object getRootView()
	{
		return R.layout.activity_system_message_list;
	}
	
	@Override
	protected View getTitleView()
	{
		TitleView titlev = new TitleView(this);
		titlev.setTitle("系统消息");
		return titlev;
	}

	private void initData(int page)
	{
		// A new ListController is built for every page request, and its error retry, like
		// pull-to-refresh, restarts from page 1.
		SystemMessageListModel.loadPage(page, new ListController(SystemMessageListModel.items, srv, rv, loadv, new LoadView.OnLoadErrorListener()
		{
			@Override
			public void onRefresh()
			{
				initData(1);
			}
		}, ViewEffects.getString(this, R.string.data_null)));
		// The red flag is cleared whenever a load is requested, not only when a load succeeds.
		UserConfig.setMessageRed(false);
	}
	
	private void initView()
	{
		loadv = new LoadView(this);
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
		rv.setOnLoadMoreListener(new RecyclerView.OnLoadMoreListener()
		{
			@Override
			public void onLoad()
			{
				// Asks for the list's current page plus one; for example, after page 2 it requests
				// page 3.
				initData(rv.getPage() + 1);
			}
		});
		rv.setLayoutManagerLinear();
		rv.setGetItemCount(new breeze.view.RecyclerView.ItemCountProvider()
		{
			@Override
			public int getItemCount()
			{
				// Both the count and the rendering read the model's items list directly, so the
				// adapter shows whatever the loads have put there.
				return SystemMessageListModel.items.size();
			}
		});
		rv.setGetView(new breeze.view.RecyclerView.ItemViewRenderer()
		{
			@Override
			public void getView(Context context, RelativeLayout rl, int position)
			{
				SystemMessageItem.getView(context, rl, SystemMessageListModel.items.get(position));
			}
		});
		rv.setAdapter();
	}
	
}
