/*
 * Marker event with no fields, so its type alone carries the meaning.
 */
package com.syromex.bigdl.extra.events;

public class ScrollDealsToTopEvent {

}
