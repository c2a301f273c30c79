/*
 * Overlay for one won wheel prize: it describes the prize and offers the next step for claiming or
 * using it. afterViews chooses which buttons show from the prize's claim flow and type. The claim
 * button sends the member to join epoints, claims over the network, or looks up the member's
 * address before opening the address form. The use button handles multiplier prizes by opening
 * receipt upload or an in-app browser. Buttons are disabled while work is pending and re-enabled
 * by the request callbacks or in onResume, and a successful return from the join screen may open
 * the messages screen instead.
 */
package com.syromex.bigdl.view.wheel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Chain;
import com.syromex.bigdl.core.model.UserAddress;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.syromex.bigdl.data.epoints.EpointsData;
import com.syromex.bigdl.data.member.GetMemberAddress;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.data.wheel.ClaimPrizeRequest;
import com.syromex.bigdl.old.activities.ReceiptUploadActivity_;
import com.syromex.bigdl.old.requests.ChainRequest;
import com.syromex.bigdl.view.claim_prize.ClaimAddressActivity_;
import com.syromex.bigdl.view.claim_prize.EpointsClaimActivity_;
import com.syromex.bigdl.view.deal.list.DealsActivity_;
import com.syromex.bigdl.view.epoints.EpointsJoinActivity_;
import com.syromex.bigdl.view.preferences.ProfilePrefs_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.fragment_wheel_prize_info)
@GoogleAnalyticsScreen(R.string.analytics_wheel_overlay_page_opened)
public class WheelPrizeInfoFragment extends BaseFragment {
    /**
     * Request codes for startForResult; onActivityResult has a case only for REQUEST_EPOINTS_JOIN.
     */
    private static final int REQUEST_RECEIPT_SCAN = 1032;
    private static final int REQUEST_EPOINTS_JOIN = 5684;

    /**
     * Prize supplied through the generated fragment builder; afterViews and the click handlers
     * dereference it without a null check, while onActivityResult does check it.
     */
    @FragmentArg
    public WheelPrize prize;

    @ViewById(R.id.prize_info)
    protected TextView prizeInfo;

    @ViewById(R.id.prize_icon)
    protected ImageView prizeIcon;

    @ViewById(R.id.claim_button)
    protected Button claimButton;

    @ViewById(R.id.button_use)
    protected Button buttonUse;

    @Bean
    protected MemberData memberData;

    @Bean
    protected EpointsData epointsData;

    @Bean
    protected AnalyticsData analyticsData;

    /**
     * Stored profile preferences; only the saved epoints token is read, when the multiplier URL is
     * built.
     */
    @Pref
    public ProfilePrefs_ profilePrefs;

    @ViewById(R.id.close_button)
    protected Button closeButton;

    @AfterViews
    protected void afterViews() {
        // The use button starts hidden and is shown only for expired multiplier prizes below;
        // claim flows without a case here leave the other buttons as the layout defines them.
        buttonUse.setVisibility(View.GONE);
        switch (prize.getClaimFlow()) {
            case CTA_REQUIRED:
            // Both flows that need a user action show the claim button and relabel close as not
            // now.
            case ADDRESS_REQUIRED:
                claimButton.setVisibility(View.VISIBLE);
                closeButton.setText(R.string.not_now);
                break;

            case DATE_EXPIRED:
                // An expired prize can still be used if it is one of the two multiplier types: the
                // use button replaces the claim button and close reads save. Every other expired
                // prize only loses the claim button.
                if (prize.getPrizeType().equals(WheelPrize.PrizeType.RECEIPT_EPOINTS_MULTIPLIER) || prize.getPrizeType().equals(WheelPrize.PrizeType.EPOINTS_MULTIPLIER)) {
                    buttonUse.setVisibility(View.VISIBLE);
                    closeButton.setText(R.string.save);
                    claimButton.setVisibility(View.GONE);
                } else {
                    claimButton.setVisibility(View.GONE);
                }
                break;

            case COMPETITION:
                claimButton.setVisibility(View.GONE);
        }

        // overlayText is HTML carried by the prize, rendered here as styled text.
        prizeInfo.setText(Html.fromHtml(prize.overlayText));

        // If Glide rejects the request with IllegalArgumentException, the exception is dropped and
        // the icon keeps its layout default.
        try {
            Glide.with(getActivity()).load(prize.prizeTypeImageUrl).into(prizeIcon);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the join screen started by onUseClick acts here. For
        // receipt multipliers nothing happens and the overlay stays open; other prize types go to
        // messages.
        switch (requestCode) {
            case REQUEST_EPOINTS_JOIN:
                if (resultCode == Activity.RESULT_OK && prize != null) {
                    if (!prize.getPrizeType().equals(WheelPrize.PrizeType.RECEIPT_EPOINTS_MULTIPLIER)) {
                        redirectToMessages();
                    }
                }
                break;
        }
        // super still receives every result, after the branch above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        // Handlers disable buttons to block double taps, and some paths (joining epoints, opening
        // the browser) do not re-enable them, so returning to this screen resets both.
        super.onResume();
        buttonUse.setEnabled(true);
        claimButton.setEnabled(true);
    }

    @Click(R.id.claim_button)
    protected void onClaimClick() {
        // Disabled first so a second tap cannot start a duplicate request while this one runs.
        claimButton.setEnabled(false);
        analyticsData.reportEvent(this, R.string.analytics_wheel_overlay_page_claim);
        switch (prize.getClaimFlow()) {
            case CTA_REQUIRED:
                // Members not yet using epoints are sent to join without a result code, so nothing
                // here resumes the claim after joining; existing members claim straight away.
                if (!memberData.getUserUsesEpoints()) {
                    EpointsJoinActivity_.intent(getActivity()).start();
                } else {
                    startClaimRequest();
                }
                break;

            case ADDRESS_REQUIRED:
                // Progress dialog whose only content is a spinner; the callbacks below dismiss it.
                final ProgressDialog dialog = new ProgressDialog(getActivity(), R.style.bigdl_dialog);
                dialog.show();
                dialog.setContentView(new ProgressBar(getActivity()), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                new GetMemberAddress() {
                    @Override
                    protected void success(UserAddress result) {
                        // The callback can arrive after the fragment is detached; then it returns
                        // before touching the dialog or starting an activity.
                        if (!isAdded()) {
                            return;
                        }
                        dialog.dismiss();
                        claimButton.setEnabled(true);
                        // A found address is passed in to prefill the form. A null result or a
                        // failed lookup opens the same form with only the prize id, so the member
                        // can still proceed.
                        if (result != null) {
                            ClaimAddressActivity_.intent(WheelPrizeInfoFragment.this)
                                    .prizeId(prize.id)
                                    .currentAddress(result)
                                    .start();
                        } else {
                            ClaimAddressActivity_.intent(WheelPrizeInfoFragment.this)
                                    .prizeId(prize.id)
                                    .start();
                        }
                    }

                    @Override
                    protected void failure() {
                        if (isAdded()) {
                            dialog.dismiss();
                            claimButton.setEnabled(true);
                            ClaimAddressActivity_.intent(WheelPrizeInfoFragment.this)
                                    .prizeId(prize.id)
                                    .start();
                        }
                    }
                }.start();
                break;
        }
    }

    /**
     * Claims the prize with ClaimPrizeRequest while a spinner shows. On success it refreshes the
     * member profile and, if still attached, opens EpointsClaimActivity with the prize value as a
     * positive amount. On failure it shows a toast saying the claim can be retried from the
     * messages screen.
     */
    private void startClaimRequest() {
        final ProgressDialog dialog = new ProgressDialog(getActivity(), R.style.bigdl_dialog);
        dialog.show();
        dialog.setContentView(new ProgressBar(getActivity()), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        new ClaimPrizeRequest(prize.id) {
            @Override
            protected void success(WheelPrize result) {
                // The request's own success handling runs before this screen's updates.
                super.success(result);
                dialog.dismiss();
                claimButton.setEnabled(true);
                // The refresh is started with a null callback, so nothing here waits for its
                // result.
                memberData.refreshProfile(null);
                if (isAdded()) {
                    EpointsClaimActivity_.intent(WheelPrizeInfoFragment.this)
                            .amount(result.value)
                            .positive(true)
                            .start();
                }
            }

            @Override
            protected void failure() {
                super.failure();
                if (isAdded()) {
                    dialog.dismiss();
                    claimButton.setEnabled(true);
                    Toast.makeText(getActivity(), "Claim failed, you can try later from messages screen", Toast.LENGTH_SHORT).show();
                }
            }
        }.start();
    }

    @Click(R.id.close_button)
    protected void onCloseClick() {
        analyticsData.reportEvent(this, R.string.analytics_wheel_overlay_page_close);
        // finish is called only while attached, since getActivity returns null once the fragment
        // is detached.
        if (isAdded()) {
            getActivity().finish();
        }
    }

    /**
     * Opens the deals screen on its messages view, then calls finishAffinity. That finishes this
     * activity and those below it in the task with the same affinity, so back does not return to
     * this overlay.
     */
    protected void redirectToMessages() {
        if (isAdded()) {
            DealsActivity_.intent(this)
                    .startMessages(true)
                    .start();
            getActivity().finishAffinity();
        }
    }

    @Click(R.id.button_use)
    protected void onUseClick() {
        buttonUse.setEnabled(false);
        // Non-epoints members join first with a result code; onActivityResult then forwards
        // non-receipt prizes to messages.
        if (!memberData.getUserUsesEpoints()) {
            EpointsJoinActivity_.intent(this).startForResult(REQUEST_EPOINTS_JOIN);
        } else {
            final ProgressDialog d = new ProgressDialog(getActivity(), R.style.bigdl_dialog);
            d.show();
            d.setContentView(new ProgressBar(getActivity()), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Receipt multipliers need the retailer's chain before receipt upload can open. Both
            // callbacks re-enable the button only while attached.
            if (prize.getPrizeType().equals(WheelPrize.PrizeType.RECEIPT_EPOINTS_MULTIPLIER)) {
                new ChainRequest(prize.retailerId) {
                    @Override
                    public void success(Chain chain) {
                        if (isAdded()) {
                            d.dismiss();
                            startReceiptUploadActivity(chain);
                            buttonUse.setEnabled(true);
                        }
                    }

                    @Override
                    public void failure() {
                        if (isAdded()) {
                            d.dismiss();
                            Toast.makeText(getActivity(), "Error getting prize retailer from the net. Try again later", Toast.LENGTH_LONG).show();
                            buttonUse.setEnabled(true);
                        }
                    }
                }.start();
            } else if (prize.getPrizeType().equals(WheelPrize.PrizeType.EPOINTS_MULTIPLIER)) {
                // Example: with no transitionUrl and retailerId 42, the URL is the transition_url
                // resource with 42 appended. Then &epointsToken= and the encoded token are added
                // if the URL lacks that parameter, and finally &email= and the encoded profile
                // email.
                String url;
                if (TextUtils.isEmpty(prize.transitionUrl)) {
                    url = getString(R.string.transition_url);
                    url += prize.retailerId;
                } else {
                    url = prize.transitionUrl;
                }
                // A transitionUrl that already names epointsToken keeps its own value; the email
                // parameter below is appended in every case.
                if (!url.contains("epointsToken")) {
                    url += String.format("&epointsToken=%s", Uri.encode(profilePrefs.epointsToken().get()));
                }
                url += String.format("&email=%s", Uri.encode(memberData.getUserProfile().email));
                Tools.openInternalWebBrowser(getActivity(), Uri.parse(url));
                // The dialog closes right after the browser opens, and the use button stays
                // disabled until onResume.
                d.dismiss();
            }
        }
    }

    @UiThread
    protected void startReceiptUploadActivity(Chain chain) {
        ReceiptUploadActivity_.intent(getActivity()).chain(chain).startForResult(REQUEST_RECEIPT_SCAN);
    }
}
