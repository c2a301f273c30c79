/*
 * Sends a GET for the member's epoints balance, parsed into EpointsBalance, and logs each start to
 * the event log.
 */
package com.syromex.bigdl.data.epoints;

import com.android.volley.Request;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.core.utils.Tools;

class EpointsBalanceRequest extends BaseAuthenticatedRequest<EpointsBalanceRequest.EpointsBalance> {
	public static class EpointsBalance{
		public int balance;
	}

    @Override
    public String getTag() {
        // A fixed tag, so every balance request shares one tag value.
        return "epoints_balance";
    }

	public EpointsBalanceRequest(){
		super("members/me/balance", null, Request.Method.GET, EpointsBalance.class);
	}

	@Override
	public void start() {
		super.start();
		BaseApp app = BaseApp_.getInstance();
		app.logEventAction(Tools.getLogEntry("/members/me/balance", "GET"), false);
	}

}
