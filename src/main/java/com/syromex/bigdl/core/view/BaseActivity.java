/*
 * Base activity that supplies shared screen behaviour. It keeps a random tag across state saves,
 * owns a Handler and a CroutonManager, and stays registered on the app event bus from onCreate to
 * onDestroy. While resumed it listens for system connectivity broadcasts and for local beacon
 * broadcasts. Connection-state events from the bus become croutons. A beacon broadcast carrying
 * beacon and deal data opens a dialog that can launch the beacon screen. Subclasses supply the
 * layout.
 */
package com.syromex.bigdl.core.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.app.ConnectionStateReceiver;
import com.syromex.bigdl.core.model.BeaconData;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.mvp.BaseMVPView;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.utils.permissions.EasyPermissions;
import com.syromex.bigdl.core.utils.security.CipherUtils;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.old.activities.BeaconActivity_;
import com.pgssoft.gimbus.Subscribe;

public abstract class BaseActivity extends AppCompatActivity implements BaseMVPView {

    public static final String BEACON_BROADCAST = "beacon_broadcast";
    private static final String UNIQUE_TAG_KEY = "BaseActivity.uniqueAndPersistentTag";

    public static final CroutonManager.Style CROUTON_DEFAULT = CroutonManager.STYLE_DEFAULT;
    public static final CroutonManager.Style CROUTON_ERROR = CroutonManager.STYLE_ERROR;
    public static final CroutonManager.Style CROUTON_CONFIRMATION = CroutonManager.STYLE_CONFIRMATION;

    /**
     * Created lazily and carried across recreation through onSaveInstanceState and onCreate.
     */
    private String uniqueAndPersistentTag;

    protected CroutonManager croutonManager;
    protected Handler handler;

    private final ConnectionStateReceiver connectionStateReceiver = new ConnectionStateReceiver();
    private boolean isResumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restored first, so getUniqueAndPersistentTag returns the same value after recreation.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(UNIQUE_TAG_KEY))
                uniqueAndPersistentTag = savedInstanceState.getString(UNIQUE_TAG_KEY);
        }
        // Handler() binds to the calling thread's looper, here the main thread, so uiThread posts
        // run there.
        handler = new Handler();
        croutonManager = new CroutonManager(this);
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResource());
        // Registered last, so subscriber methods only run once handler and croutonManager exist.
        BaseApp.eventBus.register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsData.getInstance().reportScreenView(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on every resume and unregistered in onPause, which keeps the pair balanced.
        registerReceiver(connectionStateReceiver, intentFilter);
        if (!Tools.isConnectedToInternet()) {
            // When the device is offline at resume, the error crouton is posted 300 ms later
            // through the handler.
            uiThread().postDelayed(new Runnable() {
                @Override
                public void run() {
                    displayNetworkError();
                }
            }, 300);
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(
                beaconBroadcastReceiver, new IntentFilter(BEACON_BROADCAST)
        );
    }

    @Override
    protected void onPause() {
        // Croutons are cleared before super.onPause, so none carry over to another screen.
        croutonManager.clearAllCroutons();
        super.onPause();
        isResumed = false;
        unregisterReceiver(connectionStateReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(beaconBroadcastReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null if the tag was never requested; onCreate then restores null and a fresh
        // tag is made on demand.
        outState.putString(UNIQUE_TAG_KEY, uniqueAndPersistentTag);
    }

    @Override
    protected void onDestroy() {
        BaseApp.eventBus.unregister(this);
        super.onDestroy();
    }

    @NonNull
    @Override
    public String getUniqueAndPersistentTag() {
        if (uniqueAndPersistentTag == null)
            uniqueAndPersistentTag = CipherUtils.generateUniqueTag();
        return uniqueAndPersistentTag;
    }

    @NonNull
    public String getNewUniqueAndPersistentTag() {
        // Replaces the tag for good; the new value is what later gets saved.
        uniqueAndPersistentTag = CipherUtils.generateUniqueTag();
        return uniqueAndPersistentTag;
    }

    protected abstract int getLayoutResource();

    protected void displayNetworkError() {
        showCrouton(getString(R.string.no_connection_label), CroutonManager.STYLE_NO_INTERNET);
    }

    protected void displayPoorNetworkError() {
        showCrouton(getString(R.string.poor_connection_label), CroutonManager.STYLE_NO_INTERNET);
    }

    protected ViewGroup getViewForCroutonBind() {
        // Null if the layout has no view with this id.
        return (ViewGroup) findViewById(R.id.crouton_container);
    }

    @Override
    public void showCrouton(@NonNull CharSequence text, @NonNull CroutonManager.Style style) {
        croutonManager.showCrouton(text, style);
    }

    @Override
    public void showCrouton(@StringRes int text, @NonNull CroutonManager.Style style) {
        croutonManager.showCrouton(getString(text), style);
    }

    @Override
    @NonNull
    public final Handler uiThread() {
        return handler;
    }

    public final boolean isActivityResumed() {
        return this.isResumed;
    }

    @SuppressWarnings("unused")
    @Subscribe
    protected void baseActivity_onConnectionStateChangedEvent(ConnectionStateReceiver.ConnectionStateChangedEvent event) {
        // Connected but poor shows the poor-connection crouton. Connected and good removes the
        // sticky crouton and then confirms in the default style. Disconnected shows the network
        // error.
        if (event.isConnected) {
            if (event.poorConnection) {
                displayPoorNetworkError();
            } else {
                croutonManager.removeStickyCrouton();
                showCrouton(R.string.got_connection_label, CROUTON_DEFAULT);
            }
        } else {
            displayNetworkError();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Also forwarded to EasyPermissions with this activity as the receiver.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    protected void displayDealDialog(BeaconData beaconData, Deal deal, Intent intent){
        // Nothing is shown unless both the beacon and the deal extras are present.
        if (beaconData != null && deal != null) {

            String message = String.format("You entered promotion region!\n%s - %s", beaconData.chainName, deal.title);

            AlertDialog.Builder buider = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            buider.setMessage(message);
            buider.setNegativeButton(R.string.cancel, null);
            buider.setPositiveButton(R.string.view, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // uuid, major and minor are read from the broadcast intent only when the
                    // button is pressed.
                    startBeaconActivity(beaconData, deal,
                        intent.getStringExtra("uuid"),
                        intent.getStringExtra("major"),
                        intent.getStringExtra("minor"));
                }
            });
            buider.show();
        }
    }

    private void startBeaconActivity(BeaconData beaconData, Deal deal, String uuid, String major, String minor){
        // String.valueOf on a null String gives the text "null", so missing major or minor extras
        // arrive as "null" while uuid stays null.
        BeaconActivity_.intent(this)
                .preloadDeal(deal)
                .dealId(beaconData.id)
                .uuid(uuid)
                .major(String.valueOf(major))
                .minor(String.valueOf(minor))
                .branchId(beaconData.branchId)
                .start();
    }

    /**
     * Registered with LocalBroadcastManager only while resumed, so only the visible activity shows
     * the deal dialog.
     */
    private BroadcastReceiver beaconBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BeaconData beaconData = intent.getParcelableExtra("beacon_tag");
            Deal deal = intent.getParcelableExtra("deal_tag");
            displayDealDialog(beaconData, deal, intent);
        }
    };
}
