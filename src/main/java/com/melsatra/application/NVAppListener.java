/*
 * Callbacks through which a logout reports failure or completion.
 */
package com.melsatra.application;

/** 退出登录结果回调 */
public interface NVAppListener {
    void onUILogoutFail();

    void onUILogoutComplete();
}
