/*
 * Shows the user's collected business items in a paged list with pull-to-refresh, and an edit mode
 * for selecting items and removing them from the collection. onCreate binds the views, builds the
 * collection event subscriber, sets up the list and loads page 1. The row renderer reads rows from
 * the PagedList's items, and each row's selection lives in its own "check" flag. The Edit flag
 * switches between browse and edit mode through showEdit and hideEdit, which change the row
 * checkboxes, the bottom bar and the title button. checkChange recomputes the delete button after
 * every selection change, and the collection event prepends new items or drops un-collected ids
 * without a full reload.
 */
package com.zendarix.ywzz.app.view.business;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.app.ThrottledClickListener;
import breeze.data.KeyValueMap;
import breeze.events.EventSubscriber;
import breeze.util.TextUtil;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.ActionSheet;
import breeze.view.SwipeRefreshView;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.list.ListController;
import com.zendarix.ywzz.app.business.PagedList;
import com.zendarix.ywzz.app.business.ProjectDetailModel;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.view.LoadView;
import com.zendarix.ywzz.app.view.base.view.RecyclerView;
import com.zendarix.ywzz.app.view.base.view.TitleView;
import com.zendarix.ywzz.app.view.business.view.BusinessItem;

import java.util.ArrayList;
import java.util.List;

public class BusinessCollectionListActivity extends BaseActivity {
	/*** Title */
	TitleView titlev;
	/*** Load */
	LoadView loadv;
	@FieldIndices
	SwipeRefreshView srv;
	@FieldIndices
	RecyclerView rv;
	@FieldIndices
	RelativeLayout rl_check;
	@FieldIndices
	TextView textv_delete_all;
	@FieldIndices
	TextView textv_delete;

	/*** 模型 */
	private PagedList BusinessCollectionModel = new PagedList();
	/*** 模型 */
	private ProjectDetailModel BusinessModel = new ProjectDetailModel();

	/*** Dialog */
	ActionSheet dialogv;
	/*** 事件 */
	private EventSubscriber BusinessCollectionEvent;
	/*** 编辑 */
	private boolean Edit = false;

	/*** 勾选Change */
	private void checkChange() {
		// Counts the checked rows and gathers their ids. The delete listener captures this id
		// list, so it removes exactly the selection as of this call. Every selection change calls
		// this method again, which replaces the listener.
		int select = 0;
		final List<String> checkIdList = new ArrayList<String>();
		for (KeyValueMap item : BusinessCollectionModel.items) {
			if (item.getBoolean("check", false)) {
				checkIdList.add(item.getString("id", ""));
				select++;
			}
		}
		// With nothing selected the button is disabled and dimmed, so the previous listener stays
		// attached but cannot fire.
		if (select == 0) {
			textv_delete.setEnabled(false);
			textv_delete.setAlpha(0.5f);
		} else {
			textv_delete.setEnabled(true);
			textv_delete.setAlpha(1);

			// 删除
			textv_delete.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onClick(View v, long currTime) {
					showLockScreenLoad();
					// The ids are joined with commas, so ["a","b"] becomes "a,b", and false asks
					// for them to be un-collected. On success only edit mode ends; this callback
					// does not reload the list.
					BusinessModel.setCollection(false, TextUtil.joinStrings(checkIdList, ","),
							new ProjectDetailModel.CollectionCallback() {
								@Override
								public boolean onError(int code) {
									hideLockScreenLoad();
									return true;
								}

								@Override
								public void onResult(boolean result, String error) {
									hideLockScreenLoad();
									if (result) {
										hideEdit();
									}
								}
							});
				}
			});
		}
	}

	/*** 隐藏编辑 */
	private void hideEdit() {
		// Clears every check flag, so entering edit mode again starts with nothing selected and
		// checkChange then disables delete.
		Edit = false;
		for (KeyValueMap item : BusinessCollectionModel.items) {
			item.put("check", false);
		}
		// Makes the list the swipe-refresh target again, turning back on the pull-to-refresh that
		// showEdit switched off by passing null.
		srv.setTarget(rv);
		rv.notifyDataSetChanged();
		checkChange();

		// Drops the bottom padding that showEdit reserved for the action bar.
		srv.setPadding(0, 0, 0, 0);
		rl_check.setVisibility(View.GONE);

		// 编辑
		titlev.showRightButton("编辑", new ThrottledClickListener() {
			@Override
			public void onClick(View v, long currTime) {
				showEdit();
			}
		});
	}

	/*** 加载数据 */
	private void initData(int page) {
		// Loads the given page, where 1 is the first, into items. The ListController ties items to
		// srv, rv and loadv, and shows the data_null text when there is nothing to show. Its retry
		// reloads page 1.
		BusinessCollectionModel.loadPage(page, new ListController(BusinessCollectionModel.items, srv, rv, loadv,
				new LoadView.OnLoadErrorListener() {
					@Override
					public void onRefresh() {
						initData(1);
					}
				}, ViewEffects.getString(this, R.string.data_null)), new PagedList.EditVisibilityListener() {
			@Override
			public void onShowEdit(boolean enabled) {
				// The model reports whether editing is available: if so, the list resets to browse
				// mode with the "编辑" button; if not, the title button is hidden.
				if (enabled) {
					hideEdit();
				} else {
					titlev.hideRightButton();
				}
				checkChange();
			}
		});
	}

	/** 事件 */
	private void initEvent() {
		// 收藏
		BusinessCollectionEvent = new EventSubscriber() {
			@Override
			public String getCode() {
				return "Code_Business_Collection";
			}

			@Override
			public void onEvent(Object args) {
				// Ignores events that arrive before the list view is bound.
				if (rv == null) {
					return;
				}
				// The payload is an array: index 0 is the Boolean collected state, index 1 is a
				// String[] of the affected ids.
				Object[] values = (Object[]) args;
				String[] ids = (String[]) values[1];
				boolean state = (Boolean) values[0];
				if (state) {
					// A newly collected item is prepended from the model, and the list is redrawn
					// once that finishes.
					BusinessCollectionModel.prependNewItems(new PagedList.RefreshListener() {
						@Override
						public void onRefresh() {
							rv.notifyDataSetChanged();
						}
					});
				} else {
					// Matching rows are gathered first and removed in a second loop, so items is
					// not changed while it is being iterated.
					List<KeyValueMap> removed = new ArrayList<KeyValueMap>();
					for (KeyValueMap item : BusinessCollectionModel.items) {
						for (String id : ids) {
							if (item.getString("id", "").equals(id)) {
								removed.add(item);
								break;
							}
						}
					}
					for (KeyValueMap item : removed) {
						BusinessCollectionModel.items.remove(item);
					}
					// This keeps paging consistent after removals: rows that end a page go on with
					// the next page (40 rows left: page 2, and load-more fetches page 3). Other
					// counts give page 0, so load-more fetches page 1 again and replaces the rows,
					// as appending any page would repeat rows already shown.
					int page = BusinessCollectionModel.items.size() % 20 == 0 ? BusinessCollectionModel.items.size() / 20 : 0;
					if (page < 0) {
						page = 0;
					}
					rv.setPage(page).setPageCount(page + 1).notifyDataSetChanged();

					// If every row was removed, page 1 is reloaded so that fresh data or the empty
					// state appears.
					if (BusinessCollectionModel.items.size() == 0) {
						initData(1);
					}
				}
			}
		};
	}

	/*** 初始化View */
	private void initView() {
		ViewEffects.attachFocusEffects(new View[] { textv_delete_all, textv_delete });

		loadv = new LoadView(this);
		dialogv = new ActionSheet(this);
		textv_delete_all.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onClick(View v, long currTime) {
				// Asks for confirmation first; the cancel action only closes the sheet.
				dialogv.setTitle(null).setMessage("清空收藏列表？").clearCancelActions()
						.addCancelAction("取消", ViewEffects.getColor(BusinessCollectionListActivity.this, R.color.textHint), new ThrottledClickListener() {
							@Override
							public void onClick(View v, long currTime) {
								dialogv.dismiss();
							}
						}).addAction("清空", new ThrottledClickListener() {
					@Override
					public void onClick(View v, long currTime) {
						showLockScreenLoad();
						// "*" un-collects everything. On success, edit mode ends, page 1 is
						// reloaded and the sheet closes. On failure the sheet stays open.
						BusinessModel.setCollection(false, "*", new ProjectDetailModel.CollectionCallback() {
							@Override
							public boolean onError(int code) {
								hideLockScreenLoad();
								return true;
							}

							@Override
							public void onResult(boolean result, String error) {
								hideLockScreenLoad();
								if (result) {
									hideEdit();
									initData(1);
									dialogv.dismiss();
								}
							}
						});
					}
				}).show();
			}
		});

		// 列表
		init_rv();
	}

	private void init_rv() {
		// 下拉刷新
		rv.initSwipeRefreshView(srv, new RecyclerView.OnSwipeRefreshListener() {
			@Override
			public void onRefresh() {
				initData(1);
			}
		});

		// 上拉加载更多
		rv.setOnLoadMoreListener(new RecyclerView.OnLoadMoreListener() {
			@Override
			public void onLoad() {
				// Load-more asks for the page after rv's current page, which the removal handler
				// may have reset.
				initData(rv.getPage() + 1);
			}
		});

		// Setting
		rv.setLayoutManagerLinear();
		rv.setGetItemCount(new breeze.view.RecyclerView.ItemCountProvider() {
			@Override
			public int getItemCount() {
				// The count reads the model's items live, so calling notifyDataSetChanged after
				// changing items is enough to update the list.
				return BusinessCollectionModel.items.size();
			}
		});

		rv.setGetView(new breeze.view.RecyclerView.ItemViewRenderer() {
			@Override
			public void getView(Context context, RelativeLayout parent, int position) {
				final KeyValueMap item = BusinessCollectionModel.items.get(position);
				final BusinessItem view = BusinessItem.getView(position, context, parent, item);
				view.v_line_top.setVisibility(View.VISIBLE);

				// 勾选
				view.showCheck(Edit);
				view.check(item.getBoolean("check", false), false);

				// 按钮Effect
				ViewEffects.removeFocusEffect(view.ll_root);
				// The focus effect is removed before it is attached, so rendering the same row
				// view again keeps a single effect.
				ViewEffects.attachFocusEffects(new View[] { view.ll_root });

				// In edit mode a tap flips the row's flag, for example false to true, animates the
				// box (the true argument) and updates the delete button. A long press only sets
				// the flag.
				if (Edit) {
					// 编辑
					view.ll_root.setOnClickListener(new ThrottledClickListener() {
						@Override
						public void onClick(View v, long currTime) {
							item.put("check", !item.getBoolean("check", false));
							view.check(item.getBoolean("check", false), true);
							checkChange();
						}
					});

					// 长按
					view.ll_root.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							item.put("check", true);
							view.check(item.getBoolean("check", false), true);
							checkChange();
							return true;
						}
					});
				} else {
					// 长按
					view.ll_root.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							item.put("check", true);
							showEdit();
							return true;
						}
					});
				}
			}
		});

		rv.setAdapter();
	}

	/*** 显示编辑 */
	private void showEdit() {
		Edit = true;
		// 修改列表
		srv.setTarget(null);
		rv.notifyDataSetChanged();
		checkChange();

		// 显示底部操作栏
		srv.setPadding(0, 0, 0, dipToPixel(60));
		rl_check.setVisibility(View.VISIBLE);

		// 完成
		titlev.showRightButton("完成", new ThrottledClickListener() {
			@Override
			public void onClick(View v, long currTime) {
				hideEdit();
			}
		});
	}

	@Override
	protected Object getRootView() {
		return R.layout.activity_business_collection_list;
	}

	@Override
	protected View getTitleView() {
		titlev = new TitleView(this);
		titlev.setTitle("我的收藏");
		return titlev;
	}

	@Override
	public void onBackPressed() {
		// Dialog
		if (dialogv != null && dialogv.isShown()) {
			dialogv.dismiss();
			return;
		} else if (Edit) {
			hideEdit();
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views must be bound before initView, because it uses the @FieldIndices fields.
		ViewInjector.bindActivity(this);

		initEvent();
		initView();

		initData(1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removes the subscription and cancels the pending requests of both models.
		if (BusinessCollectionEvent != null) {
			BusinessCollectionEvent.remove();
		}

		BusinessCollectionModel.cancelAll();
		BusinessModel.cancelAll();
	}
}
