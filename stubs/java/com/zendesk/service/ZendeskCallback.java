// Stand-in for com.zendesk.service.ZendeskCallback from the Zendesk Support SDK 1.x (com.zendesk:sdk).
// This is a stand-in: the real library is not served by any registry here.
package com.zendesk.service;

/** The answer to a Zendesk call, given on the main thread. */
public abstract class ZendeskCallback<T> {

    public abstract void onSuccess(T result);

    public abstract void onError(ErrorResponse error);
}
