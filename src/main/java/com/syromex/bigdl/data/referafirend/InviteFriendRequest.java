/*
 * Sends invitations to a set of contacts by phone number in one POST to members/me/invitees, with
 * a JSON body built from the contacts and sender. Subclasses supply success and failure handling.
 * The static helpers build the same invitee data as form parameters instead.
 */
package com.syromex.bigdl.data.referafirend;

import com.android.volley.AuthFailureError;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.data.referafirend.model.Contact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public abstract class InviteFriendRequest extends BaseAuthenticatedRequest<Object> {

	String sender;
	Contact contacts[];

	public InviteFriendRequest(Contact contacts[], String sender) {
		super("members/me/invitees", null, Method.POST, Object.class);
		this.contacts = contacts;
		this.sender = sender;
	}

	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> headers = super.getHeaders();
		// The body is JSON, so this header is added on top of the base headers.
		headers.put("Content-Type", "application/json");
		return headers;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		JSONObject postObj = new JSONObject();
		try {
			postObj.put("sender", sender);
			JSONArray invitees = new JSONArray();
			// contacts must be non-null. Each contact becomes {referred: phone, referredType:
			// PHONE}, so two contacts give a two-element invitees array.
			for (Contact contact : contacts) {
				JSONObject referObj = new JSONObject();
				referObj.put("referred", contact.getPhone());
				referObj.put("referredType", "PHONE");
				invitees.put(referObj);
			}

			postObj.put("invitees", invitees);
			Timber.d("InviteFriendRequest:getBody: " + postObj.toString());
			return postObj.toString().getBytes();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only when building the JSON throws; the base body is sent instead.
		return super.getBody();
	}

	public class InviteResult {
		//does not map anything.
	}

	static Collection<RestParam> getParams(Contact[] contacts, String sender) {
		Collection<RestParam> rParams = new ArrayList<>();
		for (int i = 0; i < contacts.length; i++) {
			JSONObject referObj = new JSONObject();
			try {
				referObj.put("referred", contacts[i].getPhone());
				referObj.put("referredType", "PHONE");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Each contact is one parameter keyed invitees[0], invitees[1] and so on, with the
			// contact's JSON text as its value; sender is added last.
			rParams.add(new RestParam("invitees[" + i + "]", referObj.toString()));
		}
		rParams.add(new RestParam("sender", sender));
		return rParams;
	}

	static RestParam[] getContactRestParams(Contact contact) {
		RestParam[] params = {
				new RestParam("referred", contact.getPhone()),
				new RestParam("referredType", "PHONE")
		};
		return params;
	}
}
