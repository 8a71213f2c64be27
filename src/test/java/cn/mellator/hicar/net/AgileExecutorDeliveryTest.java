/*
 * Checks that AgileExecutorDelivery, for a request that has turned off UI-thread delivery of both
 * responses and errors, calls the request's listeners on the calling thread. The delivery is given
 * an executor that drops every task, so any outcome recorded must have run inline. Each request is
 * attached to a Volley RequestQueue whose finished listener records "finished" after each outcome.
 */
package cn.mellator.hicar.net;

import static org.junit.Assert.assertEquals;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A request that opts out of UI-thread delivery gets its outcome on the calling thread.
 */
@RunWith(RobolectricTestRunner.class)
public class AgileExecutorDeliveryTest {
    @Test
    public void outcomeReachesTheListenersOnTheCallingThread() {
        // Response listener, error listener and the queue's finished listener all append to this
        // one list, so its order shows the order of the calls.
        final List<String> outcomes = new ArrayList<>();
        // Each outcome also finishes its request, so the queue lets it go.
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        queue.addRequestFinishedListener(finished -> outcomes.add("finished"));
        // The UI-thread executor never runs, so only calling-thread delivery can reach a listener.
        AgileExecutorDelivery delivery = new AgileExecutorDelivery(new Executor() {
            @Override
            public void execute(Runnable command) {
            }
        });

        // A success and then an error are posted on separate requests; the expected list shows
        // that each listener runs before its request finishes, and that both finish before the
        // method returns.
        delivery.postResponse(request(queue, outcomes), Response.success("ok", null));
        delivery.postError(request(queue, outcomes), new TimeoutError());
        assertEquals(Arrays.asList("ok", "finished", "error", "finished"), outcomes);
    }

    private static AgileStringRequest request(RequestQueue queue, final List<String> outcomes) {
        AgileStringRequest request = new AgileStringRequest("http://localhost/", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                outcomes.add(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                outcomes.add("error");
            }
        });
        // Without the queue the request's finish could not reach the queue's finished listener,
        // and "finished" would not appear.
        request.setRequestQueue(queue);
        // Both flags are set to false, so a response and an error are each delivered on the
        // calling thread.
        request.enablePostResponseOnUIThread(false);
        request.enablePostErrorOnUIThread(false);
        return request;
    }
}
