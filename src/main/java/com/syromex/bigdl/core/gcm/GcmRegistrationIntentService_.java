package com.syromex.bigdl.core.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.androidannotations.api.builder.ServiceIntentBuilder;

/**
 * Intent service implementation that dispatches the service actions
 * of <code>com.syromex.bigdl.core.gcm.GcmRegistrationIntentService</code> from incoming intents.
 * @see GcmRegistrationIntentService_.IntentBuilder_
 */
public final class GcmRegistrationIntentService_
        extends GcmRegistrationIntentService {
    public final static String ACTION_DELETE_OLD_TOKEN =
            "deleteOldToken";
    public final static String ACTION_REGISTER_TOKEN =
            "registerToken";
    public final static String ACTION_DELETE_TOKEN =
            "deleteToken";
    public final static String ACTION_RESET_TOKEN =
            "resetToken";
    public final static String OLD_TOKEN_EXTRA = "oldToken";

    public GcmRegistrationIntentService_() {
        super();
    }

    @Override
    public void onCreate() {
        // Prefs must be assigned before super.onCreate() and before any action reads them.
        init_();
        super.onCreate();
    }

    @Override
    public void onHandleIntent(final Intent intent) {
        // The base method only logs; dispatch to the actions happens below.
        super.onHandleIntent(intent);
        // A null or unknown action matches none of the branches, and the intent is ignored.
        final String action = intent.getAction();
        if (ACTION_DELETE_TOKEN.equals(action)) {
            super.deleteToken();
        } else {
            if (ACTION_DELETE_OLD_TOKEN.equals(action)) {
                final Bundle extras_ = intent.getExtras();
                // Without extras, deleteOldToken is skipped. Since the action then matches nothing
                // else, the intent does nothing.
                if (extras_!= null) {
                    final String oldToken_ = ((String) extras_.getString(OLD_TOKEN_EXTRA));
                    super.deleteOldToken(oldToken_);
                    // The return skips the register and reset checks below.
                    return ;
                }
            }
            if (ACTION_REGISTER_TOKEN.equals(action)) {
                super.registerToken();
            } else {
                if (ACTION_RESET_TOKEN.equals(action)) {
                    super.resetToken();
                }
            }
        }
    }

    private void init_() {
        gcmPrefs = new GcmPrefs_(this);
    }

    /**
     * Starter for GcmRegistrationIntentService_
     * @see GcmRegistrationIntentService_.IntentBuilder_
     */
    public static GcmRegistrationIntentService_.IntentBuilder_ intent(Context context) {
        return new GcmRegistrationIntentService_.IntentBuilder_(context);
    }

    /**
     * Builder for GcmRegistrationIntentService_
     */
    public static class IntentBuilder_
            extends ServiceIntentBuilder<GcmRegistrationIntentService_.IntentBuilder_> {

        public IntentBuilder_(Context context) {
            // The intent targets the generated subclass because only it dispatches the actions.
            super(context, com.syromex.bigdl.core.gcm.GcmRegistrationIntentService_.class);
        }

        /**
         * Will set the service method <code class="code prettyprint">deleteToken</code> which will be launched by the <code>IntentService</code>.
         * @return This IntentBuilder_ instance, so that it can be reused to start another intent (with new service params).
         */
        public GcmRegistrationIntentService_.IntentBuilder_ deleteToken() {
            return action(ACTION_DELETE_TOKEN);
        }

        /**
         * Will set the service method <code class="code prettyprint">deleteOldToken</code> which will be launched by the <code>IntentService</code>.
         * @param oldToken A <code>java.lang.String</code>.
         * @return This IntentBuilder_ instance, so that it can be reused to start another intent (with new service params).
         */
        public GcmRegistrationIntentService_.IntentBuilder_ deleteOldToken(String oldToken) {
            // The action and the extra go on the same intent. OLD_TOKEN_EXTRA is the key
            // onHandleIntent reads back.
            action(ACTION_DELETE_OLD_TOKEN);
            oldToken(oldToken);
            return this;
        }

        public GcmRegistrationIntentService_.IntentBuilder_ oldToken(String oldToken) {
            return super.extra(OLD_TOKEN_EXTRA,oldToken);
        }

        /**
         * Will set the service method <code class="code prettyprint">registerToken</code> which will be launched by the <code>IntentService</code>.
         * @return This IntentBuilder_ instance, so that it can be reused to start another intent (with new service params).
         */
        public GcmRegistrationIntentService_.IntentBuilder_ registerToken() {
            return action(ACTION_REGISTER_TOKEN);
        }

        /**
         * Will set the service method <code class="code prettyprint">resetToken</code> which will be launched by the <code>IntentService</code>.
         * @return This IntentBuilder_ instance, so that it can be reused to start another intent (with new service params).
         */
        public GcmRegistrationIntentService_.IntentBuilder_ resetToken() {
            return action(ACTION_RESET_TOKEN);
        }

    }

}
