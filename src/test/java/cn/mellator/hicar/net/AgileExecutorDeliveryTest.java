package cn.mellator.hicar.net;

import static org.junit.Assert.assertEquals;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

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
        final List<String> outcomes = new ArrayList<>();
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
        request.enablePostResponseOnUIThread(false);
        request.enablePostErrorOnUIThread(false);
        // The UI-thread executor never runs, so only calling-thread delivery can reach a listener.
        AgileExecutorDelivery delivery = new AgileExecutorDelivery(new Executor() {
            @Override
            public void execute(Runnable command) {
            }
        });

        delivery.postResponse(request, Response.success("ok", null));
        delivery.postError(request, new TimeoutError());
        assertEquals(Arrays.asList("ok", "error"), outcomes);
    }
}
