package com.syromex.bigdl.view.deal.list;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.syromex.bigdl.core.net.BDVolley;

import java.util.ArrayList;
import java.util.List;

/** What the app's Volley queue has sent, as "METHOD url", in order of completion. */
final class Sent implements RequestQueue.RequestFinishedListener<Object> {

    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE"};
    final List<String> requests = new ArrayList<>();

    static Sent record() {
        Sent sent = new Sent();
        BDVolley.getRequestQueue().addRequestFinishedListener(sent);
        return sent;
    }

    @Override
    public synchronized void onRequestFinished(Request<Object> request) {
        requests.add(METHODS[request.getMethod()] + " " + request.getUrl());
    }

    /** The requests so far whose "METHOD url" contains every part. */
    synchronized List<String> matching(String... parts) {
        List<String> out = new ArrayList<>();
        for (String r : requests) {
            boolean all = true;
            for (String p : parts) {
                all &= r.contains(p);
            }
            if (all) {
                out.add(r);
            }
        }
        return out;
    }
}
