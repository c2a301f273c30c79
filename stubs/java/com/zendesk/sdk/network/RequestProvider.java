// Stand-in for com.zendesk.sdk.network.RequestProvider from the Zendesk Support SDK 1.x
// (com.zendesk:sdk). This is a stand-in: the real library is not served by any registry here.
package com.zendesk.sdk.network;

import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.service.ZendeskCallback;

/** Support requests (tickets) of the current identity. */
public interface RequestProvider {

    void createRequest(CreateRequest request, ZendeskCallback<CreateRequest> callback);
}
