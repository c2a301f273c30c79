// Stand-in for com.zendesk.sdk.model.access.Identity from the Zendesk Support SDK 1.x (com.zendesk:sdk).
// This is a stand-in: the real library is not served by any registry here.
package com.zendesk.sdk.model.access;

/** Who the app's requests to Zendesk are made as. */
public interface Identity {
}
