// Stand-in for com.zendesk.sdk.model.access.AnonymousIdentity from the Zendesk Support SDK 1.x
// (com.zendesk:sdk). This is a stand-in: the real library is not served by any registry here.
package com.zendesk.sdk.model.access;

/** A user without a Zendesk account, known only by the details given. */
public class AnonymousIdentity implements Identity {

    private final String email;

    private AnonymousIdentity(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public static class Builder {
        private String email;

        public Builder() {
        }

        /** The email address Zendesk answers to. */
        public Builder withEmailIdentifier(String email) {
            this.email = email;
            return this;
        }

        public Identity build() {
            return new AnonymousIdentity(email);
        }
    }
}
