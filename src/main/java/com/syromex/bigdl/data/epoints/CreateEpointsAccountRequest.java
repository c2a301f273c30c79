/*
 * Sends a PUT to members/me/epoints, parsed into EpointsAccountResponse, and logs the call to the
 * app's event log.
 */
package com.syromex.bigdl.data.epoints;

import com.android.volley.Request;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.EpointsAccountResponse;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.core.utils.Tools;

abstract class CreateEpointsAccountRequest extends BaseAuthenticatedRequest<EpointsAccountResponse> {
	public CreateEpointsAccountRequest() {
		super("members/me/epoints", null, Request.Method.PUT, EpointsAccountResponse.class);
	}

	@Override
	public void start() {
		super.start();
		BaseApp app = BaseApp_.getInstance();
		// Logged after super.start(). This reads BaseApp_.getInstance() without the null check
		// that ShareHelper applies.
		app.logEventAction(Tools.getLogEntry("/members/me/epoints", "PUT"), false);
	}
}
