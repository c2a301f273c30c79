/*
 * Sends the member's sort choice to the server as an authenticated PUT whose path ends with the
 * method name, and logs the call when it starts.
 */
package com.syromex.bigdl.data.filter;

import com.android.volley.Request;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.core.utils.Tools;

public class UpdateSortOptionRequest extends BaseAuthenticatedRequest<String> {
    private final String sortMethod;

    public UpdateSortOptionRequest(String sortMethod) {
        // No body is sent, and the response is read as a String.
        super("/members/me/profile/sort/" + sortMethod, null, Request.Method.PUT, String.class);
        this.sortMethod = sortMethod;
    }

    @Override
    public void start() {
        // The base request is started first; the log entry repeats the same path.
        super.start();
        BaseApp_.getInstance().logEventAction(Tools.getLogEntry("/members/me/profile/sort/" + sortMethod, "PUT"), false);
    }
}
