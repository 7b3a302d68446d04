/*
 * Callback that receives an integer error code and returns a boolean.
 */
package com.zendarix.ywzz.app.list;

public interface ErrorCallback {
    /** 发生错误时调用 **/
    boolean onError(int errorCode);
}
