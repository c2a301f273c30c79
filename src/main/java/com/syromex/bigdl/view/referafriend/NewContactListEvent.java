/*
 * Carries the not-invited and invited contact lists from RAFContactListActivity.onInviteesResponse
 * to ContactsFragment. The lists are held as given, and the package-visible fields let
 * ContactsFragment reverse invitedList in place.
 */
package com.syromex.bigdl.view.referafriend;

import com.syromex.bigdl.data.referafirend.model.Contact;

import java.util.List;

public class NewContactListEvent {

    List<Contact> notInvitedList;
    List<Contact> invitedList;

    public NewContactListEvent(List<Contact> notInvitedList, List<Contact> invitedList) {
        this.notInvitedList = notInvitedList;
        this.invitedList = invitedList;

    }

    public List<Contact> getNotInvitedList() {
        return notInvitedList;
    }


    public List<Contact> getInvitedList() {
        return invitedList;
    }
}
