/*
 * Abstract authenticated GET of the member's default address, with the reply parsed as
 * UserAddress. The constructor fixes the path, method and result type.
 */
package com.syromex.bigdl.data.member;

import com.android.volley.Request;
import com.syromex.bigdl.core.model.UserAddress;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;

abstract public class GetMemberAddress extends BaseAuthenticatedRequest<UserAddress> {


    protected GetMemberAddress() {
        super("members/me/addresses/default", null, Request.Method.GET, UserAddress.class);
    }


}
