/*
 * Sets the member's default address with a PUT whose body is the address's JSON text. The JSON is
 * taken once in the constructor and reused by every getBody call.
 */
package com.syromex.bigdl.data.wheel;

import com.android.volley.AuthFailureError;
import com.syromex.bigdl.core.model.UserAddress;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;

import org.json.JSONObject;

public abstract class SetMemberAddressRequest extends BaseAuthenticatedRequest<String> {

	private final JSONObject json;

	protected SetMemberAddressRequest(UserAddress address) {
		super("members/me/addresses/default", null, Method.PUT, String.class);
		json = address.toJson();
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		return json.toString().getBytes();
	}
}
