/*
 * Opens a deal from a beacon notification and then gets out of the way. It reads the last known
 * location once, then shows either a deal handed in as an extra or one fetched by id. For that
 * deal it logs a click statistic and forwards to the rich-reward or regular deal detail screen.
 * Every path through displayDeal and the request callbacks ends in finish(), so this activity
 * never stays on screen. finalLtlg is shared by the request, the log entry and the detail intent,
 * so it must be set before downloadDeal runs.
 */
package com.syromex.bigdl.old.activities;

import android.app.ProgressDialog;
import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.model.RichRewardEntryPoint;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.deal.DealDetailRequest;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.view.deal.detail.DealDetailActivity_;
import com.syromex.bigdl.view.richrewards.RichRewardDetailsActivity_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity
public class BeaconActivity extends ToolbarActivity {
    @App
    protected BaseApp app;
    @Bean
    protected MemberData memberData;
    @Bean
    protected LocationData locationData;
    @Bean
    AnalyticsData analyticsData;
    @Extra
    protected String dealId;
    @Extra
    protected String uuid;
    @Extra
    protected String major;
    @Extra
    protected String minor;
    @Extra
    protected String branchId;
    @Nullable
    @Extra
    protected Deal preloadDeal;
    /**
     * Set in afterViews before any request starts; may be null, and displayDeal then leaves the
     * location key out of the log entry.
     */
    private LatLng finalLtlg;

    @AfterViews
    protected void afterViews() {
        finalLtlg = locationData.getLastKnownLocation();
        // A preloaded deal skips the network round trip and the progress dialog entirely.
        if (null != preloadDeal) {
            displayDeal(finalLtlg, preloadDeal);
        } else {
            downloadDeal(dealId, uuid, major, minor);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_beacon;
    }

    @Override
    protected boolean isToolbarMandatory() {
        return false;
    }

    private void downloadDeal(String id, String uuid, String major, String minor) {
        // The dialog's default layout is replaced after show() with a bare ProgressBar, so only a
        // spinner appears.
        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.bigdl_dialog);
        progressDialog.show();
        progressDialog.setContentView(new ProgressBar(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        // The deal is looked up by id, using the captured location and the member's search radius.
        new DealDetailRequest(id, finalLtlg, memberData.getSearchRadius()) {
            @Override
            public void success(Deal deal) {
                progressDialog.dismiss();
                displayDeal(BeaconActivity.this.finalLtlg, deal);
                finish();
            }

            @Override
            public void failure() {
                progressDialog.dismiss();
                // On failure nothing is opened; the spinner is dismissed and the screen simply
                // closes.
                finish();
            }
        }.start();


    }


    private void displayDeal(LatLng loc, Deal deal) {
        // A null deal closes the screen without logging anything or opening a detail view.
        if (null == deal) {
            finish();
            return;
        }

        // If JSONObject.put throws, the trace is printed and the partly filled object is still
        // logged.
        if (app != null) {
            JSONObject p = new JSONObject();
            try {
                p.put("statistics", "beacon_notification_click");
                p.put("deal_id", deal.id);
                p.put("chain_id", deal.chainId);
                p.put("branchId", branchId);
                if (loc != null) {
                    p.put("location", loc.toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            app.logEventAction(Tools.getLogEntry(p, "/deals", "PUT"), false);

        }
        // Only type "rich_reward" goes to the rich-reward screen with entry point DEALS. Any other
        // type, null included since equals is called on the literal, opens the regular detail
        // screen with the closest store and the user position.
        if ("rich_reward".equals(deal.type)) {
            RichRewardDetailsActivity_.intent(this)
                    .deal(deal)
                    .richRewardEntryPoint(RichRewardEntryPoint.DEALS).start();
        } else {
            DealDetailActivity_.intent(BeaconActivity.this).deal(deal).closestStore(deal.closestStore).userPosition(loc).start();
        }
        finish();
    }


}
