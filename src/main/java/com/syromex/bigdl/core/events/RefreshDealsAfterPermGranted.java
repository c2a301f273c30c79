/*
 * Event with no data; only its type carries meaning to subscribers.
 */
package com.syromex.bigdl.core.events;

public class RefreshDealsAfterPermGranted {
}
