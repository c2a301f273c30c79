/*
 * Runs a background loop of Bluetooth LE scans that detects beacons with an accepted UUID and
 * sends a local broadcast when one appears or disappears. Each cycle scans for 5 s, collecting
 * matches into beacons, then stops and compares them with the previous cycle's set in oldBeacons.
 * Keys that are new send a found broadcast and keys that are gone send a lost one; the loop then
 * sleeps 10 s before the next scan. Found broadcasts for the same beacon are muted for 10 minutes
 * through timeBlacklist. The scan API is chosen by platform level, and in development builds each
 * matching packet also updates a debug notification.
 */
package com.syromex.bigdl.old.services;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.BeaconDevice;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

import timber.log.Timber;

public class BluetoothScannerService extends Service {
    /**
     * Only beacons whose parsed UUID exactly equals an entry here are kept.
     */
    private static final String UUIDS[] = { "F7826DA64FA24E988024BC5B71E0893E" };

    /**
     * Minutes a beacon stays muted after its found broadcast.
     */
    private static final int BEACON_MUTE_TIME = 10;
    /**
     * Scan window and pause, in milliseconds, so one full cycle takes 5000 + 10000 = 15000 ms.
     */
    private static final long SCAN_PERIOD = 5000;
    private static final long SLEEP_TIME = 10000;

    private boolean isScanning = false;
    private boolean stopped = false;

    /**
     * Created with the service on the main thread, so the posted scan and sleep steps run there.
     */
    private final Handler handler = new Handler();

    /**
     * Beacons seen in the current scan window, keyed by getBeaconDeviceKey.
     */
    private final HashMap<String, BeaconDevice> beacons = new HashMap<>();
    /**
     * Snapshot of the previous window's beacons, used to detect found and lost devices.
     */
    private final HashMap<String, BeaconDevice> oldBeacons = new HashMap<>();
    /**
     * Time of each beacon's last found broadcast, used to mute repeats.
     */
    private final HashMap<String, DateTime> timeBlacklist = new HashMap<>();

    /**
     * Holds the most recently parsed packet; the scan callbacks overwrite it on every result.
     */
    private BeaconDevice device = null;

    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private LeScanCallback leScanCallback;
    private ScanCallback scanCallback;

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onCreate() {
        super.onCreate();

        // Below JELLY_BEAN_MR2 the service marks itself stopped and never starts the loop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.stopped = true;
        } else {
            BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);

            this.stopped = false;
            this.bluetoothAdapter = bluetoothManager.getAdapter();

            // From LOLLIPOP the BluetoothLeScanner callback is used. Only the callback that
            // matches the platform is created, and startScan and stopScan take the same branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scanCallback = createScanCallback();
            } else {
                leScanCallback = createCallback();
            }
            // Opens the first scan window; from here the loop reschedules itself.
            scanForBeacons(true);
        }
    }

    @Override
    public void onDestroy() {
        // Only sets the flag. The next scheduled step sees it, stops scanning and posts nothing
        // further, so the loop ends at that step.
        this.stopped = true;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void scanForBeacons(final boolean on) {
        // Runs to open a new scan window or, once stopped, to shut down. Both paths first move the
        // current beacons into oldBeacons.
        if (on || this.stopped) {
            this.pushOldBeacons();

            if (this.stopped) {
                this.isScanning = false;
                this.stopScan();
            } else {
                // Ends the window after SCAN_PERIOD, then runs the comparison step by calling back
                // with false.
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isScanning = false;
                        stopScan();
                        scanForBeacons(false);
                    }
                }, SCAN_PERIOD);

                // Set even when the adapter is off. The window then passes with no results, and
                // every beacon from the previous window is reported lost.
                this.isScanning = true;

                if (bluetoothAdapter.isEnabled()) {
                    startScan();
                }
            }
        } else {
            // Compares this window's beacons with the previous window's, then sleeps SLEEP_TIME
            // before starting the next scan.
            this.showBeaconStatus();
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanForBeacons(true);
                }
            }, SLEEP_TIME);
        }
    }

    @SuppressWarnings("deprecation")
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void startScan() {
        // Both scan paths do nothing when the adapter or the LE scanner is missing.
        if (bluetoothAdapter != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final BluetoothLeScanner bls = bluetoothAdapter.getBluetoothLeScanner();
                if (bls != null) {
                    bls.startScan(scanCallback);
                }
            } else {
                bluetoothAdapter.startLeScan(leScanCallback);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void stopScan() {
        if (bluetoothAdapter != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final BluetoothLeScanner bls = bluetoothAdapter.getBluetoothLeScanner();
                if (bls != null) {
                    bls.stopScan(scanCallback);
                }
            } else {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        }
    }

    @RequiresApi(api = 21)
    private ScanCallback createScanCallback() {
        return new ScanCallback() {
            @Override
            @RequiresApi(api = 21)
            public void onScanResult(int callbackType, ScanResult result) {
                // Results without a scan record are ignored.
                if (result.getScanRecord() != null) {
                    final byte[] scanRecord = result.getScanRecord().getBytes();
                    device = BeaconDevice.CreateDeviceFromPacket(result.getScanRecord().getBytes(), result.getRssi());

                    // Packets shorter than 30 bytes are dropped before the UUID check.
                    if (scanRecord.length >= 30) {
                        addBeacon(device);
                        // In development builds a notification is posted for every matching
                        // packet, not only for new beacons, so it refreshes with each reading.
                        if (getResources().getBoolean(R.bool.development)
                                && isUUIDCompatible(device.uuid)) {
                            createDebugNotification(device);
                        }
                    }
                }
            }
        };
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private LeScanCallback createCallback() {
        return new LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice d, final int rssi, final byte[] scanRecord) {
                // Same handling as the LOLLIPOP callback, for the older LeScanCallback API.
                device = BeaconDevice.CreateDeviceFromPacket(scanRecord, rssi);

                if (scanRecord.length >= 30) {
                    addBeacon(device);
                    if (getResources().getBoolean(R.bool.development)
                            && isUUIDCompatible(device.uuid)) {
                        createDebugNotification(device);
                    }
                }
            }
        };
    }

    /**
     * Because the key combines UUID, major and minor, repeated packets from one beacon within a
     * window replace each other instead of adding entries.
     */
    private synchronized void addBeacon(BeaconDevice device) {
        if (isUUIDCompatible(device.uuid)) {
            beacons.put(this.getBeaconDeviceKey(device), device);
        }
    }

    private String getBeaconDeviceKey(BeaconDevice device) {
        // For example, uuid "U" with major 5 and minor 7 gives the key "U57".
        return device.uuid + String.valueOf(device.major) + String.valueOf(device.minor);
    }

    private synchronized void foundDevice(BeaconDevice device) {
        Timber.d("Device found ! (" + device.major + ")");

        // A found broadcast is sent only when the beacon is not muted; validateBlacklist also
        // records the current time as the start of its mute.
        if (this.validateBlacklist(device, false)) {
            this.sendBeaconStateBroadcast(true, device.major, device.minor);
        }
    }

    /**
     * With info false it checks and records the time; with info true it only checks. It returns
     * false while fewer than BEACON_MUTE_TIME minutes have passed since the recorded time. If the
     * time was recorded at minute 0, a check at minute 5 returns false, and one at minute 11
     * returns true and, when recording, restarts the mute.
     */
    private synchronized boolean validateBlacklist(BeaconDevice device, boolean info) {
        final String key = this.getBeaconDeviceKey(device);
        final DateTime deviceTime = this.timeBlacklist.get(key);

        if (deviceTime == null) {
            if (!info) {
                this.timeBlacklist.put(key, DateTime.now());
            }
        } else {
            if (deviceTime.plusMinutes(BEACON_MUTE_TIME).isAfter(DateTime.now())) {
                return false;
            } else if (!info) {
                this.timeBlacklist.put(key, DateTime.now());
            }
        }

        return true;
    }

    private void lostDevice(BeaconDevice device) {
        Timber.d("Device lost ! (" + device.major + ")");

        // Lost broadcasts bypass the blacklist; only found broadcasts are muted.
        this.sendBeaconStateBroadcast(false, device.major, device.minor);
        if (this.getResources().getBoolean(R.bool.development)) {
            this.cancelDebugNotification(device);
        }
    }

    private void createDebugNotification(BeaconDevice device) {
        final NotificationManager nMgr = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Shows proximity with at most two decimals, so 3.14159 appears as "3.14".
        final DecimalFormat df = new DecimalFormat("#.##");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext())
                .setSmallIcon(R.mipmap.icon)
                .setContentTitle("BEACON " + String.valueOf(device.major) + "/" + String.valueOf(device.minor))
                .setContentText("proximity: " + df.format(device.proximity)
                        + "m, blacklisted: " + String.valueOf(!this.validateBlacklist(device, true)));
        // The notification ID is the major value, so beacons that share a major replace each
        // other's notification, and cancelDebugNotification removes it by the same ID.
        nMgr.notify(device.major, builder.build());
    }

    private void cancelDebugNotification(BeaconDevice device) {
        final NotificationManager nMgr = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(device.major);
    }

    private void sendBeaconStateBroadcast(Boolean state, int major, int minor) {
        // Sent through LocalBroadcastManager, so only receivers inside this app registered for
        // "BeaconStateChanged" get it. state is true for found and false for lost, and major and
        // minor identify the beacon.
        final Intent intent = new Intent("BeaconStateChanged");
        intent.putExtra("state", state);
        intent.putExtra("major", major);
        intent.putExtra("minor", minor);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void showBeaconStatus() {
        // Keys present now but absent from the previous window count as found.
        for (Map.Entry<String, BeaconDevice> nd : this.beacons.entrySet()) {
            BeaconDevice newDevice = nd.getValue();

            if (this.oldBeacons.get(this.getBeaconDeviceKey(newDevice)) == null) {
                this.foundDevice(newDevice);
            }
        }

        // Keys present in the previous window but absent now count as lost.
        for (Map.Entry<String, BeaconDevice> od : this.oldBeacons.entrySet()) {
            BeaconDevice oldDevice = od.getValue();

            if (this.beacons.get(this.getBeaconDeviceKey(oldDevice)) == null) {
                this.lostDevice(oldDevice);
            }
        }
    }

    private void pushOldBeacons() {
        // Replaces the previous snapshot, then empties beacons so the next window starts from
        // nothing.
        this.oldBeacons.clear();
        for (Map.Entry<String, BeaconDevice> ed : this.beacons.entrySet()) {
            this.oldBeacons.put(this.getBeaconDeviceKey(ed.getValue()), ed.getValue());
        }
        this.beacons.clear();
    }

    private boolean isDeviceInList(BeaconDevice device) {
        return this.beacons.get(this.getBeaconDeviceKey(device)) != null;
    }

    /**
     * Exact, case-sensitive match, so a UUID that differs only in letter case is rejected.
     */
    private boolean isUUIDCompatible(String uuid) {
        boolean compatible = false;

        for (String u : UUIDS) {
            if (uuid.equals(u)) {
                compatible = true;
                break;
            }
        }

        return compatible;
    }
}
