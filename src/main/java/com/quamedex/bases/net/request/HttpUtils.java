/*
 * Process-wide entry point that forwards requests and cancellations to a pluggable IRequestManager
 * set through init. Before it forwards a request, it gives the request the global RequestOption
 * when it has none, or else copies in any global header that the request's own option lacks. It
 * then points the request at the delegate and, when DFLog.DEBUG is set, logs the method, URL, tag,
 * headers and body. init can first cancel everything running on the previous delegate, and calling
 * request or cancel before any init throws IllegalStateException.
 */
package com.quamedex.bases.net.request;

import com.quamedex.bases.utils.DFLog;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils implements IRequestManager {

	private IRequestManager mIRequestManager;
	private RequestOption mGlobalRequestOption;

	/**
	 * 内部类实现 单例.
	 */
	private static class InstanceHolder {
		/**
		 * Created when get() first touches the holder class; class initialization runs only once,
		 * so every caller gets the same instance.
		 */
		private static HttpUtils INSTANCE = new HttpUtils();
	}

	private HttpUtils() {
	}

	public static HttpUtils get() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * 初始化 http 网络请求，RequestOption 默认配置，以及设置 代理的类
	 *
	 * @param requestManager Request 具体的执行
	 */
	public void init(IRequestManager requestManager) {
		init(RequestOption.getDefault(), requestManager, false);
	}

	/**
	 * 初始化 http 网络请求，RequestOption 默认配置，以及设置 代理的类
	 *
	 * @param requestOption   Request 默认配置
	 * @param requestManager  Request 具体的执行
	 * @param cancelAllRuning 是否需要取消所有的 Request
	 */
	public void init(RequestOption requestOption, IRequestManager requestManager, boolean cancelAllRuning) {
		if (requestManager == null) {
			throw new IllegalArgumentException("requestManager can not be null!");
		}
		// A null option falls back to the defaults for the stored global value.
		this.mGlobalRequestOption = requestOption == null ? RequestOption.getDefault() : requestOption;
		// A filter that accepts every request cancels all of the old delegate's requests before
		// that delegate is replaced.
		if (cancelAllRuning && mIRequestManager != null) {
			mIRequestManager.cancel(new Request.Filter() {
				@Override
				public boolean apply(Request request) {
					return true;
				}
			});
		}
		this.mIRequestManager = requestManager;
		this.mIRequestManager.onConfig(requestOption);
	}

	@Override
	public void onConfig(RequestOption option) {
		DFLog.d("HttpUtils", "Proxy is do nothing in here.");
	}

	@Override
	public void request(Request request) {
		checkInit();
		RequestOption globalRequestOption = getGlobalRequestOption();
		if (request.mRequestOption == null) {
			request.mRequestOption = getGlobalRequestOption();
		} else {
			Map<String, String> globalHeaders = globalRequestOption.requestHeaders();
			if (globalHeaders.size() > 0) {
				// Request-specific headers win: a global header is added only when the request has
				// no header with the same key, e.g. global {A=1,B=2} and own {A=9} give {A=9,B=2}.
				// The request's own map is changed in place.
				Map<String, String> ownHeaders = request.mRequestOption.mRequestHeaders;
				if (ownHeaders != null) {
					for (Map.Entry<String, String> header : globalHeaders.entrySet()) {
						if (!ownHeaders.containsKey(header.getKey())) {
							ownHeaders.put(header.getKey(), header.getValue());
						}
					}
				} else {
					// The global headers are copied rather than shared, so later changes to the
					// request's headers do not touch the global map.
					request.mRequestOption.mRequestHeaders = new HashMap<>(globalHeaders);
				}
			}
		}
		request.requestManager(mIRequestManager);
		if (DFLog.DEBUG) logRequestParams(request);
		mIRequestManager.request(request);
	}

	@SuppressWarnings("HardCodedStringLiteral")
	private void logRequestParams(Request request) {
		IRequestBodyProvider requestBodyProvider = request.bodyProvider();
		StringBuilder sb = new StringBuilder();
		String logTitle = "";
		String params = "Empty/Null params";
		byte[] body = request.body();
		try {
			if (body != null) {
				if (requestBodyProvider instanceof JsonBody) {
					JsonBody json = (JsonBody) requestBodyProvider;
					logTitle = "json request";
					// JSON bodies are decoded with the body's own charset and pretty-printed with
					// a two-space indent; all other bodies are shown as UTF-8 text.
					params = new JSONObject(new String(body, json.getCharset())).toString(2);//json
				} else {
					params = new String(body, "UTF-8");
				}
			}
		} catch (JSONException | UnsupportedEncodingException e) {
			e.printStackTrace();
			// When the body cannot be decoded or parsed, the params text is replaced by the error
			// message, and the request still goes ahead.
			params = "get params error:" + e.getMessage();
		}

		sb.append("\n");
		sb.append(logTitle).append(":\n");
		sb.append("\t").append(request.requestMethod()).append("\t");
		sb.append("url:").append(request.url()).append("\n");
		sb.append("\t").append("tag:").append(request.tag()).append("\n");
		sb.append("\t").append("headers:").append("\n");
		Map<String, String> headers = request.requestOption().requestHeaders();
		for (Map.Entry<String, String> header : headers.entrySet()) {
			sb.append("\t\t").append(header.getKey()).append("=").append(header.getValue()).append("\n");
		}
		sb.append("\t").append("params:\n").append(params);
		DFLog.d("HttpUtils", sb.toString());
	}

	private RequestOption getGlobalRequestOption() {
		if (mGlobalRequestOption == null) {
			mGlobalRequestOption = RequestOption.getDefault();
		}
		return mGlobalRequestOption;
	}

	@Override
	public void cancel(Request.Filter filter) {
		checkInit();
		mIRequestManager.cancel(filter);
	}

	private void checkInit() {
		if (mIRequestManager == null) {
			throw new IllegalStateException("mIRequestManager must not be null! Call init()...");
		}
	}

}
