// Stand-in for com.zendesk.sdk.network.impl.ZendeskConfig from the Zendesk Support SDK 1.x
// (com.zendesk:sdk). This is a stand-in: the real library is not served by any registry here.
package com.zendesk.sdk.network.impl;

import android.os.Handler;
import android.os.Looper;

import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.RequestProvider;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The SDK's global setup. Zendesk is a support desk reached over the network; this stand-in keeps
 * the requests in memory instead (see {@link #getCreatedRequests()}) and reaches no server.
 */
public enum ZendeskConfig {

    INSTANCE;

    private final List<CreateRequest> createdRequests = new CopyOnWriteArrayList<>();
    private final AtomicLong nextId = new AtomicLong(1);
    private volatile Identity identity;

    private final RequestProvider requestProvider = new RequestProvider() {
        @Override
        public void createRequest(final CreateRequest request, final ZendeskCallback<CreateRequest> callback) {
            final Identity requester = identity;
            if (requester != null) {
                request.setId(String.valueOf(nextId.getAndIncrement()));
                createdRequests.add(request);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (callback == null) {
                        return;
                    }
                    if (requester != null) {
                        callback.onSuccess(request);
                    } else {
                        callback.onError(new ErrorResponse() {
                            @Override
                            public String getReason() {
                                return "No identity set: call ZendeskConfig.INSTANCE.setIdentity first";
                            }
                        });
                    }
                }
            });
        }
    };

    private final ProviderStore providerStore = new ProviderStore() {
        @Override
        public RequestProvider requestProvider() {
            return requestProvider;
        }
    };

    /** Requests that follow are made as this identity. */
    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public Identity getIdentity() {
        return identity;
    }

    public ProviderStore provider() {
        return providerStore;
    }

    /** Every request created so far in this process, oldest first, with its id set. */
    public List<CreateRequest> getCreatedRequests() {
        return Collections.unmodifiableList(createdRequests);
    }
}
