/*
 * Exercises ServiceUtils' POST helpers against the balance endpoint from a real activity. The
 * first test gives two of the helpers a listener that throws when it gets a reply. It then checks
 * that the listener next gets a ParseError and that the progress dialog ends up closed. The second
 * test sends the same request through the "Without" helper twice. It compares the number of live
 * Volley NetworkDispatcher threads after the first reply with the number after the second, so a
 * helper that started its own dispatchers on each call would show as a rise.
 */
package com.dalvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.android.volley.NetworkDispatcher;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.dalvania.controller.ServiceUtils;
import com.dalvania.controller.constants.ServiceConstants;
import com.dalvania.listener.WebServiceListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** ServiceUtils' request helpers: what a reply the caller can't take leaves behind, and their threads. */
public class ServerCallsTest extends StandInTest {

    /**
     * Request body used by every call in both tests.
     */
    private static final String BALANCE = "{\"customer_id\":\"7\"}";

    /** Records the calls it gets; a reply makes it throw, as a listener that can't read it would. */
    private static class Refusing implements WebServiceListener {
        /**
         * Works as a call log: the tests compare the whole list, so both the order of calls and
         * their number matter.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onServiceResponse(String response) {
            calls.add("response");
            // Throwing from the reply callback is what sends the helper down its error path.
            throw new IllegalStateException("unexpected reply");
        }

        @Override
        public void onServiceError(VolleyError error) {
            // Only ParseError gets its own label, so a network failure would show as "error" and
            // fail the string comparison.
            calls.add(error instanceof ParseError ? "parse error" : "error");
        }
    }

    @Test
    public void aReplyTheListenerCannotTakeClosesTheProgressAndComesBackAsAnError() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Refusing post = new Refusing(), withAuth = new Refusing();
        ServiceUtils.funcJsonObjectRequestPOST(activity, ServiceConstants.CHECK_BALANCE, post, BALANCE);
        // Two entries means both callbacks ran: first the reply that threw, then the error that
        // followed it.
        await(() -> post.calls.size() == 2);
        // The latest dialog is the helper's progress dialog, and it must be closed even though the
        // listener threw.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ServiceUtils.funcJsonObjectRequestPOSTWithAuth(activity, ServiceConstants.CHECK_BALANCE, withAuth, BALANCE);
        await(() -> withAuth.calls.size() == 2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Comparing the list's string form checks both what was called and in what order.
        assertEquals("[response, parse error]", post.calls.toString());
        assertEquals("[response, parse error]", withAuth.calls.toString());
    }

    @Test
    public void aRequestStartsNoThreadsBesideTheSharedQueue() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<String> replies = new ArrayList<>();
        WebServiceListener listener = new WebServiceListener() {
            @Override
            public void onServiceResponse(String response) {
                replies.add(response);
            }

            @Override
            public void onServiceError(VolleyError error) {
                replies.add(error.toString());
            }
        };
        ServiceUtils.funcJsonObjectRequestNewPOSTWithout(activity, ServiceConstants.CHECK_BALANCE, listener, BALANCE);
        await(() -> replies.size() == 1);
        // The baseline is taken after the first reply, so any threads the shared queue starts on
        // first use are already counted.
        long before = dispatchers();
        ServiceUtils.funcJsonObjectRequestNewPOSTWithout(activity, ServiceConstants.CHECK_BALANCE, listener, BALANCE);
        await(() -> replies.size() == 2);
        // An equal or lower count passes; a higher one means the second call started dispatchers
        // of its own.
        assertFalse("new dispatcher threads", dispatchers() > before);
    }

    private static long dispatchers() {
        // Only live NetworkDispatcher threads are counted, so threads that have already ended
        // don't raise the number.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }
}
