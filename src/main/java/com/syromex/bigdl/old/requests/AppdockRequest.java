/*
 * An authenticated request for one appdock entry of the current member, parsed into an
 * AppdockResponse.
 */
package com.syromex.bigdl.old.requests;

import com.syromex.bigdl.core.model.AppdockResponse;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;

public abstract class AppdockRequest extends BaseAuthenticatedRequest<AppdockResponse> {

    public AppdockRequest(String appdockID){
        super("members/me/appdock/" + appdockID, null, 0, AppdockResponse.class);
    }
}
