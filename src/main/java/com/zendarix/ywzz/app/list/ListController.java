/*
 * Drives a paged list screen: it turns server responses into the shared item list, tells the
 * recycler view what changed, and switches the load view between loading, empty, error and hidden
 * states. handleResponse and applyRefreshResult both go through applyPage, which updates the list
 * the adapter reads and then notifies the view. The items list passed to the constructor belongs
 * to the caller; it is changed in place and never replaced. Page 1 replaces the list contents,
 * while later pages are added once the load-more footer hides.
 */
package com.zendarix.ywzz.app.list;

import breeze.data.KeyValueMap;
import breeze.util.TextUtil;
import breeze.view.SwipeRefreshView;

import com.zendarix.ywzz.app.view.base.view.LoadView;
import com.zendarix.ywzz.app.view.base.view.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 列表控制器
 */
public class ListController {
    private List<KeyValueMap> items;
    private SwipeRefreshView swipeRefreshView;
    private RecyclerView recyclerView;
    private LoadView loadView;
    /**
     * Passed to every load view call, and stays -1 when the six-argument constructor is used.
     */
    private int stateCode = -1;
    private LoadView.OnLoadErrorListener errorListener;
    /**
     * A null message turns off the empty-state view in showNullIfEmpty.
     */
    private String emptyMessage;

    public ListController(List<KeyValueMap> items, SwipeRefreshView swipeRefreshView, RecyclerView recyclerView, LoadView loadView, LoadView.OnLoadErrorListener errorListener, String emptyMessage) {
        this.items = items;
        this.swipeRefreshView = swipeRefreshView;
        this.recyclerView = recyclerView;
        this.loadView = loadView;
        this.errorListener = errorListener;
        this.emptyMessage = emptyMessage;
    }

    public ListController(List<KeyValueMap> items, SwipeRefreshView swipeRefreshView, RecyclerView recyclerView, LoadView loadView, int stateCode, LoadView.OnLoadErrorListener errorListener, String emptyMessage) {
        this.items = items;
        this.swipeRefreshView = swipeRefreshView;
        this.recyclerView = recyclerView;
        this.loadView = loadView;
        this.stateCode = stateCode;
        this.errorListener = errorListener;
        this.emptyMessage = emptyMessage;
    }

    /** 处理响应 **/
    public void handleResponse(String code, JSONObject response, List<KeyValueMap> originItems) throws JSONException {
        List<KeyValueMap> resultListItems = originItems;
        // Only the code "0000" counts as success. Its result object must hold pageNumber,
        // totalPage and list, or a JSONException reaches the caller.
        if("0000".equals(code)) {
            JSONObject result = response.getJSONObject("result");
            int page = result.getInt("pageNumber");
            int pageCount = result.getInt("totalPage");
            resultListItems = mergeList(page, originItems, TextUtil.jsonArrayToMapList(result.getJSONArray("list")), "");
            applyPage(false, page, pageCount, resultListItems);
        } else {
            // 保留已显示的列表
            applyPage(true, 1, 1, originItems);
        }
        /** 显示空白 **/
        if(showNullIfEmpty(resultListItems)) {
        } else {
            // 隐藏加载图像
            hideLoading();
        }
    }

    public boolean showLoadIfEmpty(List items) {
        if(items == null || items.size() == 0) {
            // 显示加载图像
            loadView.showLoad(stateCode);
            return true;
        }
        return false;
    }

    public boolean showNullIfEmpty(List items) {
        // Both conditions are needed: an empty list with no configured message returns false, so
        // the caller hides the load view instead.
        if(emptyMessage != null && (items == null || items.size() == 0)) {
            loadView.showNull(stateCode, emptyMessage);
            return true;
        }
        return false;
    }

    public boolean showErrorIfEmpty(List items) {
        if(items == null || items.size() == 0) {
            loadView.showError(stateCode, errorListener);
            return true;
        }
        return false;
    }

    public void hideLoading() {
        loadView.hide();
    }

    /** 应用分页结果 **/
    public void applyRefreshResult(List<KeyValueMap> list) {
        // Hides the load view first, then shows the error view if the applied list turns out
        // empty. Refresh mode leaves the recycler's page numbers untouched.
        hideLoading();
        applyPage(true, 1, 1, list);
        // 显示错误
        if(showErrorIfEmpty(list)) {
        } else {
            // 隐藏加载图像
            hideLoading();
        }
    }

    /**
     * Builds a new list for the given page: on page 1 the old items are dropped, and on later
     * pages they are kept with the new ones added after them. Items are deduplicated by their
     * mainKey value, keeping the first occurrence, while items with an empty value are always
     * kept. For example, page 2 with old keys a, b and new keys b, c gives a, b, c. A null
     * resultItems returns originItems itself.
     */
    public static List<KeyValueMap> mergeList(int page, List<KeyValueMap> originItems, List<KeyValueMap> resultItems, String mainKey) {
        if(resultItems == null) {
            return originItems;
        }
        List<KeyValueMap> items = new ArrayList<>();
        List<String> mainKeyValues = new ArrayList<>();
        if(originItems != null && page != 1) {
            for(KeyValueMap item : originItems) {
                String mainKeyValue = item.getString(mainKey, "");
                if(mainKeyValue.length() == 0) {
                    items.add(item);
                    continue;
                }
                if(!mainKeyValues.contains(mainKeyValue)) {
                    items.add(item);
                }
                if(!mainKeyValues.contains(mainKeyValue)) {
                    mainKeyValues.add(mainKeyValue);
                }
            }
        }
        // With a null mainKey the new items are added as they come, with no duplicate check.
        if(mainKey != null) {
            for(KeyValueMap item : resultItems) {
                String mainKeyValue = item.getString(mainKey, "");
                if(mainKeyValue.length() == 0) {
                    items.add(item);
                    continue;
                }
                if(!mainKeyValues.contains(mainKeyValue)) {
                    items.add(item);
                }
                if(!mainKeyValues.contains(mainKeyValue)) {
                    mainKeyValues.add(mainKeyValue);
                }
            }
        } else {
            for(KeyValueMap item : resultItems) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * 应用分页结果
     * @param refresh 刷新结果
     * @param page 当前页处
     * @param pageCount 页码数量
     * @param resultItems 结果列表
     */
    public void applyPage(boolean refresh, int page, int pageCount, List<KeyValueMap> resultItems) {
        // Without a recycler view nothing happens, and the items list is not changed either.
        if(recyclerView != null) {
            // 分页处理
            if(!refresh) {
                recyclerView.setPage(page).setPageCount(pageCount);
            }
            // 第一页
            if(page == 1) {
                // 刷新列表
                if(items != resultItems) {
                    // 设置数据
                    items.clear();
                    // The enclosing identity check matters: if resultItems were this same list,
                    // clearing it first would leave nothing to copy back.
                    items.addAll(resultItems);
                    // 刷新列表
                    recyclerView.notifyDataSetChanged();
                }
                // 列表回收
                if(swipeRefreshView != null) {
                    swipeRefreshView.recycle(!refresh);
                    // After a load, the recycler is always the swipe target. After a refresh it is
                    // the target only when the list is non-empty, and otherwise the target is
                    // null.
                    swipeRefreshView.setTarget(!refresh ? recyclerView : resultItems.size() == 0 ? null : recyclerView);
                }
                // 隐藏加载提示
                recyclerView.hideLoadMore(null);
            } else {
                // 隐藏加载提示
                recyclerView.hideLoadMore(new RecyclerView.OnHideLoadMoreListener() {
                    // The data swap waits until the load-more footer has hidden. New rows start at
                    // the old size, plus one when a header row is present. For example, 10 shown
                    // items with a header and 20 merged items give position 11 and 10 inserted
                    // rows.
                    @Override
                    public void onHide() {
                        // 刷新列表
                        if(items != resultItems) {
                            int position = items.size();
                            if(recyclerView.isAddHeader()) {
                                ++position;
                            }
                            int positionCount = resultItems.size() - items.size();
                            // 设置数据
                            items.clear();
                            items.addAll(resultItems);
                            // 刷新列表
                            recyclerView.notifyItemInserted(position, positionCount);
                        }
                    }
                });
            }
        }
    }
}
