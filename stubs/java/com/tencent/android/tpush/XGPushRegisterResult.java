/*
 * Stand-in for the Tencent push SDK (not served by any registry): a result type the push
 * receiver's callbacks take; nothing in this project reads it.
 */
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
