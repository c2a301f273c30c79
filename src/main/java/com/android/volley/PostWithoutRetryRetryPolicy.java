package com.android.volley;

/**
 * Retry policy for requests that must not be sent twice, such as a POST that changes state on the
 * server: one attempt with the given timeout, no retries.
 */
public class PostWithoutRetryRetryPolicy extends DefaultRetryPolicy {

    public PostWithoutRetryRetryPolicy(int timeoutMs) {
        super(timeoutMs, 0, 0f);
    }
}
