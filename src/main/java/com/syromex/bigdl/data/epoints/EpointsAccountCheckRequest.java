/*
 * Sends a GET asking whether the member has an epoints account; the reply is parsed into
 * EpointsExist.
 */
package com.syromex.bigdl.data.epoints;

import com.android.volley.Request;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;

public abstract class EpointsAccountCheckRequest extends BaseAuthenticatedRequest<EpointsAccountCheckRequest.EpointsExist> {

	public static class EpointsExist{
		/**
		 * Filled from the response body; it stays false if the field is absent.
		 */
		public boolean epointsAccountExists;
	}

	protected EpointsAccountCheckRequest() {
		super("members/me/epointsaccountexists", null, Request.Method.GET, EpointsExist.class);
	}
}
