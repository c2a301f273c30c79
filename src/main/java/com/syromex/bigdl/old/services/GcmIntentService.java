package com.syromex.bigdl.old.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.receivers.GcmBroadcastReceiver;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.utils.map.MapUtils;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.old.activities.PushNotificationActivity;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} holds a partial wake lock for this service while the service
 * does its work. When the service is finished, it calls {@code completeWakefulIntent()} to
 * release the wake lock.
 */
public class GcmIntentService extends IntentService {

    public static final String MESSAGE_COMPAT_KEY = "default";
    public static final String MESSAGE_KEY = "message";
    public static final String AREA_KEY = "area";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The wake lock is released at the end whatever the extras or message type.
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(GcmIntentService.this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Missing or empty extras, and message types other than send-error and message, are
        // dropped.
        if (extras != null && !extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Timber.e("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                handleMessageNotification(extras);
                Timber.d(extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * A non-empty "default" is always shown and ignores any area. Otherwise "message" is shown
     * when there is no area or the user is in range. "message" itself may be null.
     */
    private void handleMessageNotification(Bundle extras) {
        // Get the default message to use for platform compatibility
        String messageCompat = extras.getString(MESSAGE_COMPAT_KEY, null);
        // Get the message intended for the client.
        if (!TextUtils.isEmpty(messageCompat)) {
            // Default compatible message
            sendNotification(messageCompat);
        } else {
            // We should look for a valid area with the message
            String message = extras.getString(MESSAGE_KEY, null);
            String area = extras.getString(AREA_KEY, null);
            // No area means the message goes to every user.
            if (area == null || isUserInInRange(area)) {
                sendNotification(message);
            } else {
                Timber.d("Message ignored: " + extras.toString());
            }
        }
    }

    /**
     * Returns false on any failure: bad area JSON, no last known location, an unparsable location,
     * or an empty or non-numeric radius. The radius is in miles and the test is strict: with
     * radius "5", 4.9 mi is in range but exactly 5 mi is not.
     */
    private boolean isUserInInRange(@NonNull String area) {
        boolean isInRange = false;

        try {

            Timber.d("isUserInInRange() area: " + area);

            AreaJSON areaParsed = new Gson().fromJson(area, AreaJSON.class);
            LatLng currentUserLocation = LocationData.getInstance().getLastKnownLocation();
            LatLng notificationLocation = MapUtils.posStringToLatLng(areaParsed.location);

            if (currentUserLocation != null && notificationLocation != null && !TextUtils.isEmpty(areaParsed.radius)) {

                // Get the distance in meters and pass it to miles to compare with the radius
                double distInMiles = MapUtils.metersToMiles(MapUtils.calculateDistance(currentUserLocation, notificationLocation));
                if (Double.valueOf(areaParsed.radius) > distInMiles) {
                    isInRange = true;
                }
            }

        } catch (Exception e) {
            Timber.e(e);
        }

        return isInRange;
    }

    // Put the GCM message into a notification and post it.
    private void sendNotification(String msg) {
        // The millisecond time is cast to int, keeping its low 32 bits and possibly turning
        // negative. Each push gets its own notification, unless two arrive in the same
        // millisecond.
        final int notificationId = (int) new Date().getTime();
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.icon)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true);

        // Specify here the activity to reference when a notification is selected
        Intent notificationIntent = new Intent(getApplicationContext(), PushNotificationActivity.class);
        // Using the same id as the request code keeps each notification's PendingIntent distinct.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, notificationIntent,    0);
        mBuilder.setContentIntent(contentIntent);

        mNotificationManager.notify(notificationId, mBuilder.build());
        // Log push statistics
        final BaseApp app = (BaseApp) this.getApplication();
        // Push statistics are skipped when there is no application object.
        if (app != null) {
            JSONObject jPut = new JSONObject();
            try {
                jPut.put("statistics", "push_received");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            app.logEventAction(Tools.getLogEntry(jPut, "/members/me", "PUT"), false);
        }

        // Analytics record
        AnalyticsData.getInstance().eventBuilder("GCM", R.string.analytics_event_push_notification).setEventNameFmtParams(msg).send();
    }

    /**
     * Gson target for the area extra, e.g. {"location": ..., "radius": "5"}. The radius is a
     * string and is parsed with Double.valueOf.
     */
    static class AreaJSON {
        String location;
        String radius;
    }
}
