/*
 * Defines a GET on the member's transactions endpoint, parsed into a list of transactions plus
 * result counts. Subclasses supply the callbacks.
 */
package com.syromex.bigdl.data.epoints;

import com.android.volley.Request;
import com.syromex.bigdl.core.model.EpointsTransaction;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;

import java.util.ArrayList;

public abstract class EpointsTransactionsRequest extends BaseAuthenticatedRequest<EpointsTransactionsRequest.TransactionsResponse>  {

	/**
	 * Public so other code can refer to the same relative path.
	 */
	public static final String URL = "members/me/transactions";

	public static class TransactionsResponse{
		public ArrayList<EpointsTransaction> transactions;
		public int totalResults;
		public int searchResultCount;
	}


	protected EpointsTransactionsRequest(){
		super(URL, null, Request.Method.GET, TransactionsResponse.class);
	}

    @Override
    public String getTag() {
        return "epoints_transaction";
    }
}
