/*
 * A trampoline opened from a push notification that never shows a layout. If it is the root of its
 * task, it first starts MainActivity_ so that the app has a screen to land on. It then logs a
 * "push_opened" statistic as a PUT to "/members/me" and finishes immediately.
 */
package com.syromex.bigdl.old.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.extra.MainActivity_;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launch the main screen when opened as the root of a task
        if(isTaskRoot()){
            Intent startAppIntent = new Intent(getApplicationContext(), MainActivity_.class);
            startAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startAppIntent);
        }
        BaseApp baseApp = (BaseApp) getApplication();
        // The log call sits inside the try, so a JSONException from put skips logging altogether.
        if (baseApp != null) {
            JSONObject p = new JSONObject();
            try {
                p.put("statistics", "push_opened");
                baseApp.logEventAction(Tools.getLogEntry(p, "/members/me", "PUT"), false);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
