package com.syromex.bigdl.core.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.Screens;
import com.syromex.bigdl.core.receivers.NotificationDeleteReceiver;
import com.syromex.bigdl.extra.MainActivity_;
import com.syromex.bigdl.extra.events.NavPosition;
import com.syromex.bigdl.old.activities.BeaconActivity_;
import com.syromex.bigdl.old.services.BluetoothScannerService;
import com.syromex.bigdl.view.deal.detail.DealDetailActivity_;
import com.syromex.bigdl.view.settings.SettingsFragment;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Beacon deal alerts (J29): switched on in the account screen, a store's beacon picked up by the
 * Bluetooth radio, the deal found on the server, the notification and the in-app dialog, and the
 * beacon muted for the next ten minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconJobsTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();

    /** The advertisement of the store's beacon 100/1 (iBeacon frame, Kontakt UUID), as the radio hears it. */
    private ScanResult beacon() throws ReflectiveOperationException {
        byte[] record = new byte[62];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        String uuid = "F7826DA64FA24E988024BC5B71E0893E";
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
        }
        record[26] = 100;
        record[28] = 1;
        record[29] = (byte) -59;
        ScanRecord parsed = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) record);
        return new ScanResult(radio.getRemoteDevice("00:11:22:33:44:55"), parsed, -60, 0);
    }

    /** One scan of the scanner's cycle, with or without the beacon in range. */
    private void scan(boolean inRange) throws ReflectiveOperationException {
        BluetoothLeScanner scanner = radio.getBluetoothLeScanner();
        while (shadowOf(scanner).getScanCallbacks().isEmpty()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        if (inRange) {
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon());
            }
        }
        while (!shadowOf(scanner).getScanCallbacks().isEmpty()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private List<Notification> alerts() {
        List<Notification> alerts = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ("Special offer!".equals(String.valueOf(shadowOf(n).getContentTitle()))) {
                alerts.add(n);
            }
        }
        return alerts;
    }

    @Test
    public void aStoreBeaconAlertsTheMemberToItsDealOnceInTenMinutes() throws Exception {
        Screens.signedIn("kim@example.com");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(radio).setEnabled(true);
        MainActivity_ main = Screens.mainOn(NavPosition.SETTINGS);
        SettingsFragment account = Screens.fragment(main, SettingsFragment.class);
        // On by default: the main screen starts the scanner for a member whose Bluetooth is on.
        assertTrue(((android.widget.CompoundButton) account.getView().findViewById(R.id.switch_beacons)).isChecked());
        assertTrue(BaseApp_.getInstance().isAlarmEnabled());
        Intent scanner = shadowOf(app).getNextStartedService();
        while (!BluetoothScannerService.class.getName().equals(scanner.getComponent().getClassName())) {
            scanner = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(BluetoothScannerService.class, scanner).create().startCommand(0, 1);

        scan(true);
        Jobs.waitFor("the alert", () -> alerts().size() == 1);
        Notification alert = alerts().get(0);
        assertEquals("FreshMart - 2 for £3 on fresh berries", shadowOf(alert).getContentText().toString());
        // The same deal offered in the open screen.
        Jobs.waitFor("the in-app dialog", () -> ("You entered promotion region!\nFreshMart - 2 for £3 on fresh berries").equals(Screens.lastDialogMessage()));
        // Swiping the alert away is told to the delete receiver.
        Intent deleted = shadowOf(alert.deleteIntent).getSavedIntent();
        assertEquals(NotificationDeleteReceiver.class.getName(), deleted.getComponent().getClassName());
        assertEquals(app.getString(R.string.notification_cancelled), deleted.getAction());
        // Tapping it opens the deal.
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(BeaconActivity_.class.getName(), open.getComponent().getClassName());
        BeaconActivity_ beaconScreen = Robolectric.buildActivity(BeaconActivity_.class, open).setup().get();
        Intent detail = shadowOf(beaconScreen).getNextStartedActivity();
        assertEquals(DealDetailActivity_.class.getName(), detail.getComponent().getClassName());
        assertTrue(beaconScreen.isFinishing());

        // Still in range, then gone and back within ten minutes: no second alert.
        scan(true);
        scan(false);
        scan(true);
        Jobs.settle(500);
        assertEquals(1, alerts().size());
        // Ten minutes on by the phone's clock, the beacon is announced again.
        org.joda.time.DateTimeUtils.setCurrentMillisOffset(Duration.ofMinutes(10).toMillis());
        try {
            scan(false);
            scan(true);
            Jobs.waitFor("the second alert", () -> alerts().size() == 2);
        } finally {
            org.joda.time.DateTimeUtils.setCurrentMillisSystem();
        }
    }

    @Test
    public void theSwitchAsksToTurnBluetoothOnAndStopsTheScanner() throws Exception {
        Screens.signedIn("lou@example.com");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MainActivity_ main = Screens.mainOn(NavPosition.SETTINGS);
        SettingsFragment account = Screens.fragment(main, SettingsFragment.class);
        android.widget.CompoundButton beacons = account.getView().findViewById(R.id.switch_beacons);
        assertTrue(!beacons.isChecked());

        // Bluetooth is off: the member is asked to turn it on, and the scanner starts once it is.
        beacons.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        shadowOf(radio).setEnabled(true);
        shadowOf(main).receiveResult(ask.intent, android.app.Activity.RESULT_OK, null);
        assertTrue(BaseApp_.getInstance().isAlarmEnabled());
        Intent started = shadowOf(app).getNextStartedService();
        while (!BluetoothScannerService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }

        beacons.performClick();
        assertTrue(!BaseApp_.getInstance().isAlarmEnabled());
        assertEquals(BluetoothScannerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
