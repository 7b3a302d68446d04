/*
 * Stand-in for the QQ open SDK (not served by any registry): the error a QQ share answers with;
 * its callers read nothing from it.
 */
package com.tencent.tauth;

public class UiError {
}
