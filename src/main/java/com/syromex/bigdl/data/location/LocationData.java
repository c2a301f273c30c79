/*
 * Keeps one shared Google Play services location client and merges location-update demands from
 * many callers into a single fused request. Callers register a target with a priority and an
 * interval. updateLocationUpdates folds all live targets into the smallest of each, connects the
 * client if needed, and restarts updates only when that merged setting changes. Background and
 * foreground events, provider broadcasts and onConnected all re-enter that merge, so
 * currentUpdatesConfig and locationRequest are the shared state they keep consistent.
 */
package com.syromex.bigdl.data.location;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.core.app.AppInit;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.utils.map.MapUtils;
import com.syromex.bigdl.core.utils.permissions.EasyPermissions;
import com.syromex.bigdl.data.BaseDataProvider;
import com.syromex.bigdl.view.preferences.LocationPrefs_;
import com.pgssoft.gimbus.Subscribe;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean(scope = EBean.Scope.Singleton)
public class LocationData extends BaseDataProvider {
    @Pref
    LocationPrefs_ locationPrefs;

    /**
     * Posted with a null location when every provider has just turned off, or when the listener is
     * handed no fix.
     */
    public static class LocationChangedEvent {
        @Nullable
        public final LatLng location;
        public LocationChangedEvent(@Nullable LatLng location) {
            this.location = location;
        }
    }

    // Requests location updates at startup until the first fix arrives, then unsubscribes itself
    static Runnable initialLocationFixHelper = new Runnable() {

        // Subscribes itself before asking for updates so that the first fix reaches
        // onLocationChangedEvent. Its 100 ms interval becomes the merged setting unless another
        // target asks for a smaller value.
        @Override
        public void run() {
            BaseApp.eventBus.register(this);
            LocationData.getInstance().requestLocationUpdates(this,
                    LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY,
                    100L);
        }

        // Null locations are ignored, so the helper keeps its updates running until a real fix
        // arrives, then withdraws its target and its bus registration.
        @Subscribe
        void onLocationChangedEvent(LocationChangedEvent event) {
            if (event.location != null) {
                LocationData.getInstance().stopLocationUpdates(this);
                BaseApp.eventBus.unregister(this);
                initialLocationFixHelper = null;
            }
        }
    };


    static {
        // Queues the helper with AppInit under the value 10 when this class is first loaded.
        AppInit.addTask(10, initialLocationFixHelper);
    }


    public static LocationData getInstance() {
        return LocationData_.getInstance_(BaseApp_.getInstance());
    }

    // Priority values of LocationRequest
    @Retention(RetentionPolicy.SOURCE)
    public @interface LocationPriority {
    }

    /**
     * WARNING: do not use this method to refresh last known location value. Use <pre>startLocationUpdates</pre> instead
     */
    @Nullable
    public LatLng getLastKnownLocation() {
        // Prefers a fresh fused fix, which needs a connected client and fine-location permission,
        // and writes that fix to preferences. Otherwise the stored string is parsed back, so the
        // result may come from an earlier run.
        LatLng result = null;
        if (apiClient.isConnected()) {
            Location loc = null;
            if (EasyPermissions.hasPermissions(BaseApp_.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                loc = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            }
            if (loc != null) {
                result = new LatLng(loc.getLatitude(), loc.getLongitude());
            }
        }
        if (result != null) {
            saveLastKnownLocationToPrefs(result);
        } else {
            String locStr = locationPrefs.lastLocation().get();
            result = MapUtils.posStringToLatLng(locStr);
        }
        return result;
    }

    /**
     * Returns true if either the GPS or the network provider is on. An exception from either check
     * counts as that provider being off.
     */
    public boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) BaseApp_.getInstance().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {

        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {

        }

        return network_enabled || gps_enabled;
    }

    /**
     * Each target has at most one config, so an entry for the same object is replaced rather than
     * added, and the merge runs at once. The target is held weakly, so a caller that is collected
     * without calling stopLocationUpdates drops out at the next merge.
     */
    public void requestLocationUpdates(@NonNull Object target, @LocationPriority int priority, long interval) {
        removeUpdatesConfigForTarget(target);
        UpdatesConfig uc = new UpdatesConfig();
        uc.target = new WeakReference<Object>(target);
        uc.priority = priority;
        uc.interval = interval;
        updatesConfigs.add(uc);
        updateLocationUpdates();
    }

    public void stopLocationUpdates(@NonNull Object target) {
        removeUpdatesConfigForTarget(target);
        updateLocationUpdates();
    }

    static class UpdatesConfig {
        int priority;
        long interval;
        WeakReference<Object> target;
    }

    private final List<LocationData.UpdatesConfig> updatesConfigs = new LinkedList<>();
    /**
     * The merged setting now in effect. Null means no updates are running, and it is also set to
     * null to force a fresh start on the next merge.
     */
    private LocationData.UpdatesConfig currentUpdatesConfig = null;
    private LocationRequest locationRequest;
    /**
     * Runs as a field initializer, before the constructor body, so the receiver compares later
     * broadcasts against the provider state at creation.
     */
    private boolean isAnyProviderActive = isLocationEnabled();
    private final ProviderChangeReceiver providerChangeReceiver = new ProviderChangeReceiver();

    /**
     * This constructor is made protected for EA magic to work
     */
    protected LocationData() {
        BaseApp_.getInstance().registerReceiver(providerChangeReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    /**
     * Does nothing unless the client is connected and a merged config is set. Any running request
     * is removed first, so there is only one listener registration. Without fine-location
     * permission no request is sent, though locationRequest is still set.
     */
    public void startLocationUpdates() {
        if (apiClient.isConnected()) {
            if (currentUpdatesConfig != null) {
                if (locationRequest != null) {
                    stopLocationUpdates();
                }
                locationRequest = new LocationRequest();
                locationRequest.setInterval(currentUpdatesConfig.interval);
                locationRequest.setPriority(currentUpdatesConfig.priority);

                if (EasyPermissions.hasPermissions(BaseApp_.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest,
                            locationListener);
                }
            }
        }
    }

    /**
     * locationRequest is cleared even when the client is not connected, so the next start treats
     * updates as stopped.
     */
    public void stopLocationUpdates() {
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener);
        }
        locationRequest = null;
    }

    public class ProviderChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean currIsAnyProviderActive = isLocationEnabled();
            // Posts a null location only on the change from some provider to none, not on every
            // broadcast while all stay off.
            if (isAnyProviderActive && !currIsAnyProviderActive) {
                // if there was active provider, and now not one left, notify subscribers of change
                postEvent(new LocationChangedEvent(null));
            }
            isAnyProviderActive = currIsAnyProviderActive;
            // Re-runs the merge, which starts updates only if none are set or the merged setting
            // has changed.
            if (isAnyProviderActive) {
                updateLocationUpdates();
            }
        }
    }


    @Subscribe
    void onAppWentBackgroundEvent(BaseApp.AppWentBackgroundEvent event) {
        // Only the fused request is removed. Target configs and currentUpdatesConfig are kept,
        // which is why the foreground handler has to clear the latter.
        stopLocationUpdates();
    }

    @Subscribe
    void onAppWentForegroundEvent(BaseApp.AppWentForegroundEvent event) {
        // Clearing the merged config makes the next merge treat it as new, so updates restart even
        // when the setting matches the one used before going to the background. A disconnected
        // client runs the merge from onConnected instead.
        currentUpdatesConfig = null;
        if (apiClient.isConnected()) {
            updateLocationUpdates();
        } else {
            apiClient.connect();
        }
    }

    void removeUpdatesConfigForTarget(Object target) {
        Iterator<UpdatesConfig> updatesConfigIterator = updatesConfigs.iterator();
        while (updatesConfigIterator.hasNext()) {
            UpdatesConfig uc = updatesConfigIterator.next();
            Object t = uc.target.get();
            // Matches by identity, not equals, and also drops entries whose target has been
            // collected.
            if (t == null || t == target) {
                updatesConfigIterator.remove();
            }
        }
    }

    /**
     * Takes the smallest priority value and the smallest interval separately across live configs.
     * It then starts, restarts or stops the fused request only when that result differs from
     * currentUpdatesConfig.
     */
    void updateLocationUpdates() {
        // Collect most frequent updates config
        UpdatesConfig newUpdatesConfig = null;
        Iterator<UpdatesConfig> updatesConfigIterator = updatesConfigs.iterator();
        while (updatesConfigIterator.hasNext()) {
            UpdatesConfig uc = updatesConfigIterator.next();
            Object target = uc.target.get();
            if (target == null) {
                // this one was garbage collected, remove it
                updatesConfigIterator.remove();
            } else {
                if (newUpdatesConfig == null) {
                    newUpdatesConfig = new UpdatesConfig();
                    newUpdatesConfig.priority = uc.priority;
                    newUpdatesConfig.interval = uc.interval;
                } else {
                    // Example: targets at (102, 5000 ms) and (100, 60000 ms) merge to (100, 5000
                    // ms). In LocationRequest, smaller priority constants ask for higher accuracy.
                    newUpdatesConfig.priority = Math.min(newUpdatesConfig.priority, uc.priority);
                    newUpdatesConfig.interval = Math.min(newUpdatesConfig.interval, uc.interval);
                }
            }
        }

        if (newUpdatesConfig != null) {
            // there are still some targets demanding location updates
            if (currentUpdatesConfig == null) {
                // no current updates config, just get the fresh one
                if (!apiClient.isConnected()) {
                    // currentUpdatesConfig stays null while connecting, so onConnected re-enters
                    // here and takes the fresh-start branch.
                    apiClient.connect();
                } else {
                    currentUpdatesConfig = newUpdatesConfig;
                    startLocationUpdates();
                }
            } else {
                if (currentUpdatesConfig.priority != newUpdatesConfig.priority
                        || currentUpdatesConfig.interval != newUpdatesConfig.interval) {

                    // The old request is removed first. If the client must reconnect, the old
                    // config stays current, and the merge after onConnected sees the difference
                    // again.
                    stopLocationUpdates();

                    if (!apiClient.isConnected()) {
                        apiClient.connect();
                    } else {
                        currentUpdatesConfig = newUpdatesConfig;
                        startLocationUpdates();
                    }
                }

            }

        } else {
            // no targets demand location updates - stop and clear current updates config, if any
            if (currentUpdatesConfig != null) {
                stopLocationUpdates();
                currentUpdatesConfig = null;
            }
        }
    }

    /**
     * Writes only when the formatted string changes, so repeated identical fixes do not rewrite
     * preferences.
     */
    void saveLastKnownLocationToPrefs(@NonNull LatLng location) {
        String oldLocation = locationPrefs.lastLocation().get();
        String newLocation = MapUtils.locationToString(location);
        if (!TextUtils.equals(oldLocation, newLocation)) {
            locationPrefs.lastLocation().put(newLocation);
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //   Google API Client callbacks and listeners implementations
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            updateLocationUpdates();
        }

        @Override
        public void onConnectionSuspended(int i) {

        }
    };

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            LatLng result;
            if (location != null) {
                result = new LatLng(location.getLatitude(), location.getLongitude());
            } else {
                result = null;
            }
            // The event is posted even for a null fix, but only real fixes are stored as the last
            // known location.
            postEvent(new LocationChangedEvent(result));
            if (result != null) {
                saveLastKnownLocationToPrefs(result);
            }
        }
    };

    /**
     * Declared after connectionCallbacks because field initializers run in textual order. Placed
     * earlier, the builder would receive a null callbacks object.
     */
    private final GoogleApiClient apiClient = new GoogleApiClient.Builder(BaseApp_.getInstance())
            .addConnectionCallbacks(connectionCallbacks)
            .addApi(LocationServices.API)
            .build();
}
