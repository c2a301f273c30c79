/*
 * An authenticated GET of the data linked to one beacon, addressed in the path by its uuid, major
 * and minor. start enqueues the request and then logs the same path as an analytics event.
 */
package com.syromex.bigdl.old.requests;

import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.BeaconData;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.core.utils.Tools;

public abstract class BeaconDataRequest extends BaseAuthenticatedRequest<BeaconData> {

    private final String uuid;
    private final Integer major;
    private final Integer minor;

    public BeaconDataRequest(String uuid, Integer major, Integer minor) {
        // String concatenation turns a null major or minor into the text "null" in the path.
        super("members/me/deals/beacon/" + uuid + "/" + major + "/" + minor, null, Method.GET, BeaconData.class);
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    @Override
    public void start() {
        super.start();
        // The logged path starts with a slash, while the request path given to super does not.
        BaseApp_.getInstance().logEventAction(Tools.getLogEntry("/members/me/deals/beacon/" + this.uuid + "/" + this.major + "/" + this.minor, "GET"), false);
    }
}
