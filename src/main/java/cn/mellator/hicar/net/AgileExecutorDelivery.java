package cn.mellator.hicar.net;

import android.os.Handler;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.concurrent.Executor;

@SuppressWarnings("rawtypes")
public class AgileExecutorDelivery extends ExecutorDelivery {
    /**
     * Runs Volley's own delivery at once, on the thread that posts it.
     */
    private static final ExecutorDelivery CALLING_THREAD_DELIVERY = new ExecutorDelivery(new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    });

    public AgileExecutorDelivery(Handler handler) {
        super(handler);
    }

    public AgileExecutorDelivery(Executor executor) {
        super(executor);
    }

    /**
     * Only an ISchedulable request that opts out of the UI thread skips super. Its delivery then
     * runs on the calling thread instead of the handler or executor given to the constructor.
     */
    @SuppressWarnings({ "unchecked" })
    @Override
    public void postResponse(Request<?> request, Response<?> response) {
        // If need not post the response in UI Thread, do not call super method
        if (request instanceof ISchedulable) {
            ISchedulable schedulable = (ISchedulable) request;
            if (!schedulable.postResponseToUIThread()) {
                // The request is marked delivered and tagged before dispatch, the same steps super
                // takes on its own path.
                request.markDelivered();
                request.addMarker("post-response");
                responseDelivery(request, response);
                return;
            }
        }
        super.postResponse(request, response);
    }

    @SuppressWarnings({ "unchecked" })
    @Override
    public void postError(Request<?> request, VolleyError error) {
        // If need not post the response in UI Thread, do not call super method
        if (request instanceof ISchedulable) {
            ISchedulable schedulable = (ISchedulable) request;
            // Same choice for errors, decided by a separate flag, so success and failure may
            // arrive on different threads.
            if (!schedulable.postErrorToUIThread()) {
                request.addMarker("post-error");
                responseDelivery(request, Response.error(error));
                return;
            }
        }
        super.postError(request, error);
    }

    @SuppressWarnings("unchecked")
    private static void responseDelivery(Request request, Response response) {
        // Drops the outcome of a request that was canceled before delivery.
        if (request.isCanceled()) {
            return;
        }

        if (!response.isSuccess()) {
            // Volley's delivery also finishes the request, so the queue lets it go.
            CALLING_THREAD_DELIVERY.postError(request, response.error);
        } else {
            // Request.deliverResponse is not public, so Volley's delivery hands the result to the
            // response listener, here on the calling thread, and finishes the request.
            CALLING_THREAD_DELIVERY.postResponse(request, response);
        }

        if (response.intermediate) {
            request.addMarker("intermediate-response");
        }
    }
}
