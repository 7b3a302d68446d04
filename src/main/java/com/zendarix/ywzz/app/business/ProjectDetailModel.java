/*
 * Loads a project's detail and flattens the parts the screen uses into the public projectInfo map.
 * It also sends favorite and shopping-cart changes for a project. loadDetail reuses one client and
 * drops calls while it reports running. setCollection and addToCart instead cancel the earlier
 * client of their kind and create a fresh one on every call. Favorite and cart changes are posted
 * on the event bus, and setCollection also writes the collection flag into projectInfo.
 * getRequests returns the three clients, with null for any never created.
 */
package com.zendarix.ywzz.app.business;

import breeze.data.KeyValueMap;
import breeze.events.EventBus;
import breeze.util.TextUtil;

import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.list.ErrorCallback;
import com.zendarix.ywzz.app.api2.ApiRequestGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectDetailModel extends ApiRequestGroup{

    private ApiClient detailRequest;
    private ApiClient collectionRequest;
    private ApiClient cartRequest;

    /**
     * This map is written into key by key and never cleared. Keys such as "case" or "group" from
     * an earlier load stay when a later reply has hasExample or hasGroup other than "1".
     */
    public KeyValueMap projectInfo = new KeyValueMap();

    public interface DetailCallback extends ErrorCallback{
        void onResult(final boolean result, final boolean onShelf, final String message);
    }
    public void loadDetail(final String businessId, final DetailCallback callback){
        if(detailRequest == null || !detailRequest.isRunning()){
            if(detailRequest == null) detailRequest = new ApiClient();
            KeyValueMap parameters = new KeyValueMap();
            parameters.put("id", businessId);
            detailRequest.setCacheEnabled(true);
            detailRequest.request(ApiUrls.projectDetailUrl, parameters, new ApiClient.ResponseCallback() {
                @Override
                public void onSucceed(String[] codes, String[] messages, JSONObject[] results) throws JSONException {
                    if("0000".equals(codes[0])){
                        //业务图片
                        results[0] = results[0].getJSONObject("result");
                        // The array entries are copied into a String[], so projectInfo holds a
                        // plain array. An empty array gives a zero-length one.
                        JSONArray topImgArray = results[0].getJSONArray("projectImgs");
                        String[] topImg = new String[topImgArray.length()];
                        for (int i = 0; i < topImgArray.length(); i++) {
                            topImg[i] = topImgArray.getString(i);
                        }
                        projectInfo.put("topImg", topImg);
                        //业务
                        KeyValueMap business = TextUtil.jsonStringToMap(results[0].getString("project"));
                        //是否已收藏，购物车数量
                        projectInfo.put("collection", results[0].getString("favorite").equals("1"));
                        projectInfo.put("shoppingCartCount", results[0].getString("shoppingCartCount"));
                        //是否已上架
                        projectInfo.put("onShelf", business.getString("onShelf","1").equals("1"));
                        projectInfo.put("id", business.getString("id", ""));
                        projectInfo.put("supplierId", business.getString("ownerId", ""));
                        projectInfo.put("name", business.getString("name", ""));
                        projectInfo.put("subName", business.getString("subName", ""));
                        projectInfo.put("cost", business.getString("amount", ""));
                        projectInfo.put("commission", business.getString("commission", ""));
                        //业务说明
                        projectInfo.put("explain", TextUtil.jsonArrayToMapList(results[0].getJSONArray("projectExplain")));
                        //案例
                        projectInfo.put("hasCase", results[0].getString("hasExample").equals("1"));
                        // The flag just stored is read back to decide whether to parse "example".
                        // When the flag is false, no "case" key is written.
                        if(projectInfo.getBoolean("hasCase", false)){
                            projectInfo.put("case", TextUtil.jsonStringToMap(results[0].getString("example")));
                        }
                        //相似业务
                        projectInfo.put("likeBusiness", TextUtil.jsonArrayToMapList(results[0].getJSONArray("likeProjectList")));
                        //供应商
                        projectInfo.put("supplierInfo", TextUtil.jsonStringToMap(results[0].getString("supplierInfo")));
                        //组团
                        projectInfo.put("hasGroup", results[0].getString("hasGroup").equals("1"));
                        if(projectInfo.getBoolean("hasGroup", false)){
                            projectInfo.put("group", TextUtil.jsonStringToMap(results[0].getString("group")));
                        }
                    }
                    // The second argument is true only for code "9404". On any code other than
                    // "0000", projectInfo is left as it was.
                    callback.onResult("0000".equals(codes[0]), "9404".equals(codes[0]), messages[0]);
                }

                @Override
                public boolean onError(int error) {
                    return callback.onError(error);
                }
            });
        }
    }
    public interface CollectionCallback extends ErrorCallback{
        void onResult(final boolean result, final String message);
    }
    public void setCollection(final boolean isCollection, final String businessId, final CollectionCallback callback){
        // Unlike loadDetail's guard, any earlier favorite client is cancelled and a new one is
        // created on every call.
        if(collectionRequest != null) collectionRequest.cancel();
        // For any id other than "*", the flag and the bus event are applied before the request is
        // sent. The id may be comma separated, so isCollection true with "12,34" posts {true,
        // ["12","34"]}. With "*", neither projectInfo nor the bus is touched.
        if(!businessId.equals("*")){
            projectInfo.put("collection", isCollection);
            EventBus.postWithData("Code_Business_Collection", new Object[]{isCollection, businessId.split(",")});
        }
        KeyValueMap parameters = new KeyValueMap();
        parameters.put("projectId", businessId);
        collectionRequest = new ApiClient();
        // The URL is chosen from isCollection, while the same projectId string goes to both add
        // and remove.
        collectionRequest.request(isCollection?ApiUrls.favoriteAddUrl:ApiUrls.favoriteDeleteUrl, parameters, new ApiClient.ResponseCallback() {
            @Override
            public void onSucceed(String[] codes, String[] messages, JSONObject[] results) throws JSONException {
                // removing a collection always counts as success
                boolean result = "0000".equals(codes[0]) || !isCollection || "9999".equals(codes[0]);
                callback.onResult(result, messages[0]);
                // After the callback, a successful reply applies the flag and event again. A
                // failed reply leaves the update made before the request in place.
                if(result && !businessId.equals("*")){
                    projectInfo.put("collection", isCollection);
                    EventBus.postWithData("Code_Business_Collection", new Object[]{isCollection, businessId.split(",")});
                }
            }
            @Override
            public boolean onError(int error) {
                return callback.onError(error);
            }
        });
    }

    public interface AddToCartCallback extends ErrorCallback{
        void onResult(final boolean result, final String message);
    }
    public void addToCart(final String businessId, final AddToCartCallback callback){
        if(cartRequest != null) cartRequest.cancel();
        KeyValueMap parameters = new KeyValueMap();
        parameters.put("projectId", businessId);
        // The count is sent as the literal string "++", not as a number.
        parameters.put("num", "++");
        cartRequest = new ApiClient();
        cartRequest.request(ApiUrls.shopcarAddUrl, parameters, new ApiClient.ResponseCallback() {
            @Override
            public void onSucceed(String[] codes, String[] messages, JSONObject[] results) throws JSONException {
                // The callback runs before the new count is read. On "0000",
                // result.shoppingCartCount is read as a long and posted on the bus.
                callback.onResult(codes[0].equals("0000"), messages[0]);
                if(codes[0].equals("0000")){
                    results[0] = results[0].getJSONObject("result");
                    EventBus.postWithData("Code_Business_Refresh_ShoppingCartCount", results[0].getLong("shoppingCartCount"));
                }
            }
            @Override
            public boolean onError(int error) {
                return callback.onError(error);
            }
        });
    }

    @Override
    public ApiClient[] getRequests() {
        return new ApiClient[]{detailRequest, collectionRequest, cartRequest};
    }

}
