/*
 * An authenticated GET of the member's receipt history, with the caller's RestParam list passed as
 * query parameters. start sends the request and then logs the same parameters, as JSON, in an
 * analytics entry.
 */
package com.syromex.bigdl.old.requests;

import com.android.volley.Request;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.Receipt;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.core.utils.Tools;

import java.util.ArrayList;

public class ReceiptsHistoryRequest extends BaseAuthenticatedRequest<Receipt[]> {
    private final ArrayList<RestParam> params;

    public ReceiptsHistoryRequest(ArrayList<RestParam> params) {
        super("members/me/receipts/history", params, Request.Method.GET, Receipt[].class);
        this.params = params;
    }

    @Override
    public String getTag() {
        return "receipt_history";
    }

    @Override
    public void start() {
        super.start();
        BaseApp_.getInstance().logEventAction(Tools.getLogEntry(RestParam.getAsJson(params), "/members/me/receipts/history", "GET"), false);
    }

    @Override
    protected void success(Receipt[] result) {
    }

    @Override
    protected void failure() {
    }
}
