/*
 * Keeps one Volley request queue for the whole process and sends signed JSON POST requests through
 * it. getInstance builds the queue on its first call: a disk cache under the app cache directory,
 * four network threads and a delivery tied to a main-looper Handler. The queue is started at once.
 * doJson copies the caller's parameters into a sorted map, adds the app id and a signature, and
 * queues a CacheJsonObjectRequest that reports to an HttpCallback.
 */
package cn.mellator.hicar.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.mellator.hicar.Constant;
import cn.mellator.hicar.utils.DFLog;
import cn.mellator.hicar.utils.StringUtil;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Volley queue of the app. Responses are delivered through AgileExecutorDelivery.
 */
public class HttpManager {
    private static HttpManager sInstance;

    private RequestQueue mRequestQueue;

    private HttpManager(Context context) {
        File cacheDir = new File(context.getCacheDir(), "volley");
        // 4 is the number of network dispatcher threads. The Handler given to the delivery is
        // bound to the main looper.
        mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()), 4,
                new AgileExecutorDelivery(new Handler(Looper.getMainLooper())));
        mRequestQueue.start();
    }

    public static synchronized HttpManager getInstance(Context context) {
        if (sInstance == null) {
            // The constructor receives only the application context, and uses it just to find the
            // cache directory.
            sInstance = new HttpManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * POST 参数（含appid和签名）以JSON提交，返回JSON
     */
    public void doJson(String url, Map<String, String> map, HttpCallback callback) {
        // The TreeMap keeps keys sorted by name, so signing and logging always see the parameters
        // in the same order. The caller's map is copied, not changed, and a null map throws here.
        final Map<String, String> params = new TreeMap<>(map);
        params.put("appid", Constant.Api.APP_ID);
        // The signature is built after appid is added, so appid is covered by it, and before sig
        // itself is in the map.
        params.put("sig", StringUtil.buildSig(params));
        DFLog.d("doJson %s %s", url, params.toString());
        CacheJsonObjectRequest request = new CacheJsonObjectRequest(Request.Method.POST, url,
                new JSONObject(params), callback) {
            // Returns the same signed map that is sent as the JSON body.
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        mRequestQueue.add(request);
    }

    /**
     * 缓存的key：url加按名排序的参数
     */
    public static String createKey(String url, Map<String, String> params) {
        // Example: createKey("u", {b=2, a=1}) gives "u{a=1, b=2}". Null or empty params give the
        // bare URL.
        if (params == null || params.isEmpty()) {
            return url;
        }
        return url + new TreeMap<>(params).toString();
    }

    public interface HttpCallback {
        void onSuccess(JSONObject jsonObject);

        void onFail(Exception e);
    }
}
