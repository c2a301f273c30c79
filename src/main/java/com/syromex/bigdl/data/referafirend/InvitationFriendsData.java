/*
 * Singleton data provider that starts three authenticated requests: list invitees, send invites,
 * and fetch total spins awarded. Each outcome is reported by posting an event on BaseApp.eventBus
 * rather than being returned. Each event wraps the response, or null when the request fails, so
 * subscribers must treat a null result as failure. Calls return at once, and results arrive later
 * through the bus.
 */
package com.syromex.bigdl.data.referafirend;

import android.app.ProgressDialog;

import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.data.BaseDataProvider;
import com.syromex.bigdl.data.referafirend.model.Contact;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EBean;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class InvitationFriendsData extends BaseDataProvider {

    public static class RequestInviteesEvent {

        InvitedContactRequest.InviteesResult result;

        public RequestInviteesEvent(InvitedContactRequest.InviteesResult result) {
            this.result = result;
        }

        public InvitedContactRequest.InviteesResult getResult() {
            return result;
        }
    }

    public static class RequestInviteAFriendEvent {

        /**
         * Holds whatever the invite endpoint returned, typed as Object because the request maps
         * its response to Object.
         */
        Object result;

        public RequestInviteAFriendEvent(Object result) {
            this.result = result;
        }

        public Object getResult() {
            return result;
        }
    }

    public static class RequestTotalSpinsAwarderEvent {

        TotalSpinsAwarded.SpinsAwardedResult result;

        public RequestTotalSpinsAwarderEvent(final TotalSpinsAwarded.SpinsAwardedResult result) {
            this.result = result;
        }

        public TotalSpinsAwarded.SpinsAwardedResult getResult() {
            return result;
        }
    }


    // get the people you've invited
    public void requestInvetees(int page) {
        List<RestParam> restParams = new ArrayList<>();
        restParams.add(new RestParam("page", String.valueOf(page)));
        // The limit is fixed at 1000 per page, so page only matters once a member has more
        // invitees than that.
        restParams.add(new RestParam("limit", String.valueOf(1000)));
        // The anonymous subclass supplies the callbacks; start() sends the request, and success or
        // failure later posts the event.
        new InvitedContactRequest(restParams) {
            @Override
            protected void success(InviteesResult result) {
                BaseApp.eventBus.post(new RequestInviteesEvent(result));
            }

            @Override
            protected void failure() {
                BaseApp.eventBus.post(new RequestInviteesEvent(null));
            }
        }.start();
    }

    // Send invites to the given contacts
    public void requestInviteAFriend(final ProgressDialog dialog, Contact[] contacts, String sender) {
        // The contacts and sender go into the JSON body that InviteFriendRequest.getBody builds.
        new InviteFriendRequest(contacts, sender) {
            @Override
            protected void success(Object result) {
                // The dialog may be null. It is dismissed on both outcomes before the event is
                // posted, so subscribers see it already closed.
                if (dialog != null) {
                    dialog.dismiss();
                }
                Timber.d("InvitationFriendsData:success: ");
                BaseApp.eventBus.post(new RequestInviteAFriendEvent(result));
            }

            @Override
            protected void failure() {
                if (dialog != null) {
                    dialog.dismiss();
                }
                Timber.d("InvitationFriendsData:failure: ");
                BaseApp.eventBus.post(new RequestInviteAFriendEvent(null));
            }
        }.start();
    }

    // Total Spins Awarded to you for inviting others
    public void requestTotalSpinsAwarded() {
        new TotalSpinsAwarded() {
            @Override
            protected void success(SpinsAwardedResult result) {
                BaseApp.eventBus.post(new RequestTotalSpinsAwarderEvent(result));
            }

            @Override
            protected void failure() {
                BaseApp.eventBus.post(new RequestTotalSpinsAwarderEvent(null));
            }
        }.start();
    }

}
