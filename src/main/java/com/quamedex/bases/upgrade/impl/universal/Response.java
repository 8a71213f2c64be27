/*
 * Maps the check response's code, message and data; of these, only the data bean can be read back.
 */
package com.quamedex.bases.upgrade.impl.universal;

/**
 * 检查更新接口的响应：code、msg、data
 */
public class Response {
    private String mCode;
    private String mMsg;
    private Bean mBody;

    public void setCode(String code) {
        mCode = code;
    }

    public void setMsg(String msg) {
        mMsg = msg;
    }

    public Bean getBody() {
        return mBody;
    }

    public void setBody(Bean body) {
        mBody = body;
    }

    @Override
    public String toString() {
        // Leaves out the body, so logs show only code and message.
        return "code = " + mCode + ", msg = " + mMsg;
    }
}
