/*
 * Turns a beacon broadcast into a deal notification and an in-app message. onReceive checks the
 * extras, logs a detection event and starts a beacon lookup keyed by a fixed UUID plus major and
 * minor. The lookup's success stores the notification manager, logs an alert event and calls
 * loadImageAndShowNotification, which loads a thumbnail and then fetches the deal. When the deal
 * arrives, it builds the system notification and sends a local broadcast for the running app. The
 * notificationManager field must be set before createBeaconNotification runs, and the success
 * callback sets it first.
 */
package com.syromex.bigdl.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.UiThread;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.BeaconData;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.receivers.NotificationDeleteReceiver;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.data.deal.DealDetailRequest;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.old.activities.BeaconActivity_;
import com.syromex.bigdl.old.requests.BeaconDataRequest;

import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EReceiver;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

@EReceiver
public class BeaconReceiver extends BroadcastReceiver {
    private NotificationManagerCompat notificationManager;
    public BeaconData beaconData = null;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Missing extras default to false and 0, so a broadcast without them is ignored, and 0 is
        // never accepted as a real major or minor value.
        Boolean state = intent.getBooleanExtra("state", false);
        final Integer major = intent.getIntExtra("major", 0);
        final Integer minor = intent.getIntExtra("minor", 0);

        if (state!=false && major!=0 && minor!=0) {
            // The same hard-coded UUID string is used for the lookup, both log paths, the local
            // broadcast and the notification intent, so changing it means changing every copy in
            // this file.
            new BeaconDataRequest("F7826DA6-4FA2-4E98-8024-BC5B71E0893E", major, minor) {
                @Override
                public void success(final BeaconData data) {
                    beaconData = data;
                    // Assigned before loadImageAndShowNotification because that chain ends in
                    // createBeaconNotification, which calls notify on this field and would fail on
                    // null.
                    notificationManager = NotificationManagerCompat.from(context);
                    // When this receiver is the generated BeaconReceiver_ subclass, this call is
                    // dispatched to its override and runs on a background executor.
                    loadImageAndShowNotification(context, data, "F7826DA6-4FA2-4E98-8024-BC5B71E0893E", major, minor);
                    JSONObject statistics = new JSONObject();
                    try {
                        statistics.put("statistics", "beacon_notification_alert");
                        statistics.put("deal_id", data.id);
                        statistics.put("chain_id", data.chainId);
                        statistics.put("uuid", "F7826DA6-4FA2-4E98-8024-BC5B71E0893E");
                        statistics.put("major", major);
                        statistics.put("minor", minor);
                        statistics.put("branchId", data.branchId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The log path is built from UUID, major and minor, so for major 5 and minor 7
                    // it ends in "/5/7"; this alert is sent with "PUT", while the detection entry
                    // below uses "GET".
                    BaseApp_.getInstance().logEventAction(Tools.getLogEntry(statistics, "/members/me/deals/" + "F7826DA6-4FA2-4E98-8024-BC5B71E0893E" + "/" + String.valueOf(major) + "/" + String.valueOf(minor), "PUT"), false);
                }

                @Override
                public void failure() {

                }
            }.start();
            // Logged once start() returns, whether or not the lookup later succeeds.
            JSONObject statistics = new JSONObject();
            try {
                statistics.put("statistics", "beacon_detected");
                statistics.put("uuid", "F7826DA6-4FA2-4E98-8024-BC5B71E0893E");
                statistics.put("major", major);
                statistics.put("minor", minor);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            BaseApp_.getInstance().logEventAction(Tools.getLogEntry(statistics, "/members/me/deals/" + "F7826DA6-4FA2-4E98-8024-BC5B71E0893E" + "/" + major + "/" + minor, "GET"), false);
        }
    }

    /**
     * Sends the beacon data, deal and identifiers as action "beacon_broadcast" through
     * LocalBroadcastManager, so only receivers registered in this process for that action get it.
     */
    private void showDialogInApp(Context context, BeaconData data, Deal deal, Integer major,  Integer minor) {
        Intent intent = new Intent("beacon_broadcast");
        intent.putExtra("beacon_tag", data);
        intent.putExtra("deal_tag", deal);
        intent.putExtra("uuid", "F7826DA6-4FA2-4E98-8024-BC5B71E0893E");
        intent.putExtra("major", major);
        intent.putExtra("minor", minor);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Background
    protected void loadImageAndShowNotification(final Context context, final BeaconData data, final String beaconsUuid, final Integer major,  final Integer minor) {
        Bitmap bitmap = null;
        int searchRadius = MemberData.getInstance().getSearchRadius();
        LatLng latLng = LocationData.getInstance().getLastKnownLocation();

        try {
            // get() blocks until the 400x400 center-cropped load finishes, so this must run off
            // the main thread; on interruption or a load error the bitmap stays null and the
            // wearable background is set to null.
            bitmap = Glide.with(context)
                        .load(data.imageUrl)
                        .asBitmap()
                        .centerCrop()
                        .into(400, 400)
                        .get();
        } catch (InterruptedException | ExecutionException e1) {
            e1.printStackTrace();
        }

        final Bitmap finalNotificationThumbnail = bitmap;
        // The deal request uses the member's search radius and the last known location read above;
        // if it fails, only an error is logged and nothing is shown.
        new DealDetailRequest(data.id, latLng, searchRadius) {

            @Override
            public void success(final Deal deal) {
                Timber.d("We have deal downloaded");
                createBeaconNotification(context, finalNotificationThumbnail, data, deal, beaconsUuid, major, minor);
                // Runs even when createBeaconNotification skipped the notification because the
                // chain name or title was missing.
                showDialogInApp(context, data, deal, major, minor);
            }

            @Override
            public void failure() {
                Timber.e("Error getting deal details");
            }
        }.start();
    }

    @UiThread
    protected void createBeaconNotification(Context context, Bitmap bitmap, final BeaconData data, final Deal deal, String uuid, Integer major, Integer minor){
        if (data.chainName!=null && data.title!=null) {
            // Current time in milliseconds cut to an int. It is the notification id and the
            // request code of both PendingIntents, so two notifications built in the same
            // millisecond share an id and the later one replaces the earlier.
            int discriminator = (int)(new Date().getTime());

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(BaseApp_.getInstance())
                    .setAutoCancel(true)
                    .setSmallIcon(R.mipmap.icon);
            notificationBuilder.setContentTitle("Special offer!")
                    .setContentText(data.chainName + " - " + data.title);

            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                    .setBackground(bitmap);

            // A second page shown on wearables, holding the title and the description.
            NotificationCompat.BigTextStyle secondPage = new NotificationCompat.BigTextStyle();
            secondPage.setBigContentTitle(data.title)
                    .bigText("Description:\n" + data.description);
            Notification secondPageNotification = new NotificationCompat.Builder(context)
                    .setStyle(secondPage)
                    .build();
            wearableExtender.addPage(secondPageNotification);

            notificationBuilder.extend(wearableExtender);

            // FLAG_ONE_SHOT lets this open-deal intent fire once; the deal fetched earlier is
            // passed along with the ids, with major and minor converted to strings.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, discriminator,
                    BeaconActivity_.intent(context)
                            .preloadDeal(deal)
                            .dealId(data.id)
                            .uuid(uuid)
                            .major(String.valueOf(major))
                            .minor(String.valueOf(minor))
                            .branchId(data.branchId)
                            .get(),
                    PendingIntent.FLAG_ONE_SHOT);

            notificationBuilder.setContentIntent(pendingIntent);

            Intent intentOnDelete = new Intent(context, NotificationDeleteReceiver.class);
            intentOnDelete.setAction(context.getString(R.string.notification_cancelled));
            // The discriminator request code gives each notification its own delete PendingIntent,
            // so FLAG_CANCEL_CURRENT only replaces one with the same id.
            PendingIntent pendingOnDelete = PendingIntent.getBroadcast(context, discriminator, intentOnDelete, PendingIntent.FLAG_CANCEL_CURRENT);
            notificationBuilder.setDeleteIntent(pendingOnDelete);

            // Pattern in milliseconds: no delay, vibrate 250, pause 200, vibrate 250.
            notificationBuilder.setVibrate(new long[]{0, 250, 200, 250});

            notificationManager.notify(discriminator, notificationBuilder.build());
        } else {
            Timber.e("Bad beacon response!");
        }
    }
}
