/*
 * Runs Request objects over HttpURLConnection on a pool of three worker threads and delivers
 * parsed results to each request's callback. request submits a RequestCallable and records the
 * request with its Future in a shared set. The callable connects, sends any POST body, reads the
 * whole response into a byte array with pooled buffers, runs the request's parser and then removes
 * the entry through finish. cancel marks matching requests and interrupts their futures, and the
 * callbacks check isCanceled so that results arriving afterwards are dropped. Each request chooses
 * whether its callback runs on the main looper or on the worker thread.
 */
package com.quamedex.bases.net.request;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.quamedex.bases.net.impl.Header;
import com.quamedex.bases.net.impl.NetworkResponse;
import com.quamedex.bases.net.utils.ByteArrayPool;
import com.quamedex.bases.net.utils.PoolingByteArrayOutputStream;
import com.quamedex.bases.utils.DFLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 基于 HttpURLConnection 的请求执行器，在线程池中执行 Request 并回调结果
 */
public class CommonRequestManager implements IRequestManager, ThreadFactory {
	/**
	 * Gives each worker thread its own numbered name.
	 */
	private AtomicInteger mCounter = new AtomicInteger();
	private ThreadPoolExecutor mExecutor;
	private final Handler mMainThreadHandler;
	/**
	 * Holds requests that were submitted and have not yet finished or been cancelled. Every access
	 * is synchronized on the set itself, because both callers and workers change it.
	 */
	private final Set<RequestTask> mRequests;
	/**
	 * Pool for byte[] arrays. This is used to get buffers for each HTTP read operation.
	 */
	private final ByteArrayPool mPool;

	public CommonRequestManager() {
		mPool = new ByteArrayPool(4096);
		mRequests = new HashSet<>();
		mMainThreadHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * @param requestOption 全局默认的配置，由 HttpUtils 初始化时传入
	 */
	@Override
	public void onConfig(RequestOption requestOption) {

	}

	@Override
	public final void request(Request request) {
		if (request == null) throw new IllegalArgumentException("request is not be null.");
		// The request learns which manager runs it before it is submitted, so this is already set
		// when the worker starts.
		request.requestManager(this);
		synchronized (mRequests) {
			// Submit and add happen under the same lock that finish takes, so a fast worker cannot
			// try to remove the entry before it has been added.
			mRequests.add(new RequestTask(request, getExecutor().submit(new RequestCallable(request))));
		}
	}

	@Override
	public void cancel(Request.Filter filter) {
		synchronized (mRequests) {
			Iterator<RequestTask> it = mRequests.iterator();
			while (it.hasNext()) {
				RequestTask task = it.next();
				// Each matching task is cancelled and removed in the same pass; removing through
				// the iterator keeps the loop valid while the set shrinks.
				if (filter.apply(task.mRequest)) {
					task.cancel();
					it.remove();
					DFLog.d("cancel request. %s", task.mRequest);
				}
			}
		}
	}

	private ExecutorService getExecutor() {
		if (mExecutor == null) {
			// Three core threads that may time out after 60 idle seconds; further requests wait in
			// the unbounded queue.
			mExecutor = new ThreadPoolExecutor(3, 3, 60, TimeUnit.SECONDS,
				new LinkedBlockingQueue<>(), this);
			mExecutor.allowCoreThreadTimeOut(true);
		}
		return mExecutor;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread thread = new Thread(r);
		thread.setName("NetworkRequestThread_" + mCounter.incrementAndGet());
		DFLog.e("create network thread, name = %s", thread.getName());
		return thread;
	}

	/**
	 * 包装 request 及其执行的 Future，用于取消
	 */
	private static class RequestTask {
		private Request mRequest;
		private Future<Void> mFuture;

		public RequestTask(Request request, Future<Void> future) {
			mRequest = request;
			mFuture = future;
		}

		public void cancel() {
			mRequest.justCancelSelf();
			mFuture.cancel(true);
		}
	}

	private class RequestCallable implements Callable<Void> {
		private Request mRequest;

		public RequestCallable(Request request) {
			mRequest = request;
		}

		@Override
		public Void call() throws Exception {
			InputStream inputStream = null;
			long start = SystemClock.elapsedRealtime();
			DFLog.e("request url = %s", mRequest.url());
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(mRequest.url()).openConnection();
				conn.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());

				RequestOption requestOption = mRequest.requestOption();
				conn.setConnectTimeout(requestOption.connectTimeOut());
				conn.setReadTimeout(requestOption.readTimeout());
				conn.setUseCaches(false);
				conn.setDoInput(true);

				// The headers come from the request's own option, which HttpUtils has already
				// merged with the global headers if the request passed through it.
				Map<String, String> headers = requestOption.requestHeaders();
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.addRequestProperty(header.getKey(), header.getValue());
				}
				// getResponseCode below sends the request, so the method and any body must be set
				// before it is called.
				setRequestMethod(conn, mRequest);

				// Initialize HttpResponse with data from the HttpURLConnection.
				int responseCode = conn.getResponseCode();
				// Only 200 counts as success; a 204 or a 206, for example, goes to failCallback
				// and nothing is parsed.
				if (responseCode != 200) {
					conn.disconnect();
					failCallback(mRequest, new IOException("connect fail : responseCode = " + responseCode));
					finish(mRequest);
					return null;
				}
				inputStream = conn.getInputStream();
				// header
				List<Header> responseHeader = convertHeaders(conn.getHeaderFields());
				// The Content-Length value only sizes the output buffer; the read loop still reads
				// to the end of the stream whatever the header says.
				NetworkResponse response = new NetworkResponse(responseCode, inputStreamToBytes(inputStream, conn.getContentLength()), false,
					SystemClock.elapsedRealtime() - start, responseHeader);
				successCallback(mRequest, response);
			} catch (Exception e) {
				// Catches connection and read failures, exceptions thrown by the parser inside
				// successCallback, and failures caused by cancel interrupting the thread; all of
				// them are delivered through failCallback.
				failCallback(mRequest, e);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Reached after success and after a caught failure; the non-200 path returns earlier,
			// after its own call to finish.
			finish(mRequest);
			return null;
		}
	}

	private void setRequestMethod(HttpURLConnection conn, Request request) throws IOException {
		conn.setRequestMethod(request.requestMethod());
		// Only POST sends a body; for any other method request.body() is not read here.
		if ("POST".equals(request.requestMethod())) {
			addBodyIfExists(conn, request);
		}
	}

	private void addBodyIfExists(HttpURLConnection connection, Request request) throws IOException {
		byte[] body = request.body();
		if (body != null) {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.addRequestProperty("Content-Type", request.bodyContentType());
			connection.addRequestProperty("Content-Length", String.valueOf(body.length));
			// Opening the output stream and writing the body have to happen before getResponseCode
			// is called in call().
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			out.write(body);
			out.close();
		}
	}

	/**
	 * Skips the null key, which HttpURLConnection uses for the status line, and turns each value
	 * of a multi-valued header into a separate Header.
	 */
	static List<Header> convertHeaders(Map<String, List<String>> headers) {
		List<Header> result = new ArrayList<>(headers.size());
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			if (entry.getKey() != null) {
				for (String value : entry.getValue()) {
					result.add(new Header(entry.getKey(), value));
				}
			}
		}
		return result;
	}

	private byte[] inputStreamToBytes(InputStream in, int contentLength)
		throws IOException {
		PoolingByteArrayOutputStream bytes = new PoolingByteArrayOutputStream(mPool, contentLength);
		byte[] buffer = null;
		try {
			if (in == null) {
				return null;
			}
			// Borrowed from the shared pool and handed back in finally, so buffers are reused
			// across reads.
			buffer = mPool.getBuf(1024);
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			return bytes.toByteArray();
		} finally {
			try {
				// Close the InputStream and release the resources.
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				DFLog.d("Error occurred when closing InputStream");
			}
			mPool.returnBuf(buffer);
			bytes.close();
		}
	}

	/**
	 * Matches by identity, so only the exact Request object that was submitted is removed; if
	 * cancel has already removed it, nothing matches.
	 */
	private void finish(Request req) {
		synchronized (mRequests) {
			for (Iterator<RequestTask> iterator = mRequests.iterator(); iterator.hasNext(); ) {
				RequestTask requestTask = iterator.next();
				if (requestTask.mRequest == req) {
					iterator.remove();
				}
			}
		}
	}

	private void successCallback(Request request, NetworkResponse response) {
		// Parsing runs on the worker thread even when the callback is posted to the main thread,
		// so the parse work stays off the UI thread.
		final Object result = request.parser().parse(request, response.data, response.headers,
			request.clazz());
		if (request.isCallbackOnMainThread()) {
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					// Cancellation is checked again when the posted runnable runs, so a cancel
					// between parsing and delivery still stops onSuccess.
					if (!request.isCanceled() && request.callback() != null) {
						request.callback().onSuccess(result);
					} else {
						DFLog.d("ignore success request successCallback %s", request);
					}
				}
			});
		} else {
			if (!request.isCanceled() && request.callback() != null) {
				request.callback().onSuccess(result);
			} else {
				DFLog.e("ignore success request successCallback %s", request);
			}
		}
	}

	private void failCallback(final Request request, final Exception e) {
		// Uses the same delivery rule as successCallback: onError runs only if, at delivery time,
		// the request is not cancelled and has a callback.
		if (request.isCallbackOnMainThread()) {
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!request.isCanceled() && request.callback() != null) {
						request.callback().onError(e);
					} else {
						DFLog.e("ignore failed request failCallback %s, Exception msg = %s", request, e.getMessage());
					}
				}
			});
		} else {
			if (!request.isCanceled() && request.callback() != null) {
				request.callback().onError(e);
			} else {
				DFLog.e("ignore failed request failCallback %s, Exception msg = %s", request, e.getMessage());
			}
		}
	}

}
