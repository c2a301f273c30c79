/*
 * Fetches the member's invitees with a GET to members/me/invitees, passing the caller's params
 * such as page and limit. The response is mapped into InviteesResult: counts as strings plus a
 * list of ContactResult entries. Subclasses supply success and failure. The static helpers build
 * invitee parameters from contacts.
 */
package com.syromex.bigdl.data.referafirend;

import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.data.referafirend.model.Contact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public abstract class InvitedContactRequest extends BaseAuthenticatedRequest<InvitedContactRequest.InviteesResult> {

    public InvitedContactRequest(List<RestParam> params) {
        super("members/me/invitees", params, Method.GET, InviteesResult.class);
    }

    public class InviteesResult {
        /**
         * The counts stay strings as received, so callers must parse them before doing arithmetic.
         */
        public String count;
        public String nonRegisteredCount;
        public String registeredCount;
        /**
         * toString prints this list through String.valueOf, so a null list appears as null.
         */
        public List<ContactResult> invitees;

        @Override
        public String toString() {
            return String.format("InviteesResult: count: %s, nonRegisteredCount: %s, registeredCount: %s, invitees: %s",
                    count, nonRegisteredCount, registeredCount, String.valueOf(invitees));
        }
    }

    public static class ContactResult {
        public String refferedType;
        public String referred;
        public String used;

        @Override
        public String toString() {
            // refferedType is left out of the printed form.
            return String.format("referred: %s, used: %s", referred, used);
        }
    }

    /**
     * Builds one key per contact, invitees[i], in list order, each holding the contact as JSON
     * text, then adds sender. An empty list yields only sender.
     */
    static Collection<RestParam> getParams(List<Contact> contacts, String sender) {
        Collection<RestParam> rParams = new ArrayList<>();
        for(int i = 0; i < contacts.size(); i++) {
            rParams.add(new RestParam("invitees["+i+"]", RestParam.getAsJson(Arrays.asList(getContactRestParams(contacts.get(i)))).toString()));
        }
        rParams.add(new RestParam("sender", sender));
        return rParams;
    }

    /**
     * Two fields per contact, the phone as referred and the fixed type PHONE; getParams turns them
     * into JSON text with RestParam.getAsJson.
     */
    static RestParam[] getContactRestParams(Contact contact) {
        RestParam[] params = {
                new RestParam("referred", contact.getPhone()),
                new RestParam("referredType", "PHONE")
        };
        return params;
    }
}
