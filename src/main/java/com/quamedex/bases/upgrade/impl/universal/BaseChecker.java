/*
 * Sends the update check request and turns the server reply into an UpgradeBean passed to
 * transmitResult. Subclasses supply the request builder, cid and strategy id. check() tags the
 * request with the session tag, so cancelCheck() can drop every pending request carrying that tag.
 * A parsed reply also records in shared preferences whether an upgrade exists and which version
 * code was offered.
 */
package com.quamedex.bases.upgrade.impl.universal;

import android.text.TextUtils;

import com.quamedex.bases.net.request.HttpUtils;
import com.quamedex.bases.net.request.Request;
import com.quamedex.bases.net.request.RequestCallback;
import com.quamedex.bases.upgrade.UpgradeChecker;
import com.quamedex.bases.upgrade.UpgradeManager;
import com.quamedex.bases.utils.AppUtils;
import com.quamedex.bases.utils.CoverterUtil;
import com.quamedex.bases.utils.DFLog;
import com.quamedex.bases.utils.Objects;
import com.quamedex.bases.utils.SpUtils;

import org.json.JSONObject;

public abstract class BaseChecker extends UpgradeChecker implements RequestCallback<String> {

    //获取参数和请求信息交给子类去做，父类只负责发送Request和接收响应数据等与网络相关的操作。
    public abstract Request.Builder getRequest();

    public abstract String cid();

    public abstract String getStrategyId();


    @Override
    public void check() {
        // The request is built with main-thread delivery switched off, and this checker itself is
        // the callback that receives onSuccess or onError.
        HttpUtils.get().request(Objects.requireNonNull(getRequest()).tag(mSession.tag()).callbackOnMainThread(false).callback(this).build());
    }

    @Override
    public void cancelCheck() {
        HttpUtils.get().cancel(new Request.Filter() {
            @Override
            public boolean apply(Request request) {
                return Objects.equals(request.tag(), mSession.tag());
            }
        });
    }

    @Override
    public void onSuccess(String result) {
        DFLog.json(result);
        // This bean is reported as "Success" unless parsing or storing throws, in which case a
        // failed bean carrying the exception is sent instead.
        UpgradeBean bean = new UpgradeBean(true, null);
        try {
            JSONObject json = new JSONObject(result);
            Response response = new Response();
            response.setCode(json.optString("code"));
            response.setMsg(json.optString("msg"));
            JSONObject objectBody = json.optJSONObject("data");
            // Stays -1 when the reply has no data object, and that -1 is what gets stored as
            // newVersionCode.
            int versionCode = -1;
            if (objectBody != null) {
                Bean bodyBean = new Bean();
                // path is read with getString, so a data object without it throws and the whole
                // reply is reported as an error. The other fields fall back to empty strings. The
                // "flag" field carries the offered version code.
                bodyBean.setPath(objectBody.getString("path"))
                        .setName(objectBody.optString("name"))
                        .setPackageName(objectBody.optString("packageName"))
                        .setVersionName(objectBody.optString("version"))
                        .setVersionCode(objectBody.optString("flag"))
                        .setTitle(objectBody.optString("title"))
                        .setDescribe(objectBody.optString("describe"))
                        .setKey(objectBody.optString("key"))
                        .setAppId(objectBody.optString("appId"))
                        .setForcedUpgrade(objectBody.optString("force"));
                response.setBody(bodyBean);

                versionCode = CoverterUtil.parseInt(bodyBean.getVersionCode());
                // An upgrade is flagged only when flag is non-empty and its parsed value exceeds
                // the installed version code. For example, flag "105" against installed 104 sets
                // it, and "104" does not.
                if (!TextUtils.isEmpty(bodyBean.getVersionCode()) &&
                        versionCode > AppUtils.getVerCode(UpgradeManager.get().getHostContext())) {
                    bean.setUpgrade(true);
                }
            }
            SpUtils.putBoolean(UpgradeManager.get().getHostContext(), "haveUpgrade", bean.isUpgrade());
            SpUtils.putInt(UpgradeManager.get().getHostContext(), "newVersionCode", versionCode);
            bean.setResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
            transmitResult("Error", new UpgradeBean(false, e));
            return;
        }
        transmitResult("Success", bean);
    }

    @Override
    public void onError(Exception exception) {
        exception.printStackTrace();
        transmitResult("Error", new UpgradeBean(false, exception));
    }
}
