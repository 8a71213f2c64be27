/*
 * Adds the parsed server response to the base check result; the response stays null until
 * setResponse, so readers must handle a bean without one.
 */
package com.quamedex.bases.upgrade.impl.universal;

import com.quamedex.bases.upgrade.BaseBean;

/**
 * 检查结果，带服务器响应
 */
public class UpgradeBean extends BaseBean {
    private Response mResponse;

    public UpgradeBean(boolean success, Exception exception) {
        super(success, exception);
    }

    public Response getResponse() {
        return mResponse;
    }

    public void setResponse(Response response) {
        mResponse = response;
    }
}
