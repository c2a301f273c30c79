/*
 * Authenticated GET of the member's saved deal ids, parsed into SavedDealsJSONModel and delivered
 * to the given listeners.
 */
package com.syromex.bigdl.data.member;

import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.core.utils.Tools;

public class GetSavedDealsIdsRequest extends BaseAuthenticatedRequest<SavedDealsJSONModel> {

    public GetSavedDealsIdsRequest(@NonNull Response.Listener<SavedDealsJSONModel> responseListener,
                                  @NonNull Response.ErrorListener responseErrorListener) {

        super("members/me/deals/saved", null, Request.Method.GET, SavedDealsJSONModel.class,
                responseListener, responseErrorListener);

    }


    /**
     * The base class starts the request first. The log entry follows immediately and does not wait
     * for the reply.
     */
    @Override
    public void start() {
        super.start();
        //report the action
        BaseApp_.getInstance().logEventAction(Tools.getLogEntry("/members/me/deals/saved", "GET"), false);

    }

}
