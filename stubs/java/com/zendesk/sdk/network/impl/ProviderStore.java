// Stand-in for com.zendesk.sdk.network.impl.ProviderStore from the Zendesk Support SDK 1.x
// (com.zendesk:sdk). This is a stand-in: the real library is not served by any registry here.
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.network.RequestProvider;

/** The SDK's providers, got from ZendeskConfig.provider(). */
public interface ProviderStore {

    RequestProvider requestProvider();
}
