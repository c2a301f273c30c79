/*
 * Shows the user's past wheel prizes in a list and sends a tap on a prize into the flow that fits
 * its status, claim flow and prize type. onResume requests spin data, reloads the list through
 * wheelData.requestOldPrizesList and recomputes the second-spin banner, and bus events (tab
 * updates, spin counts, profile updates) trigger further reloads or menu refreshes. The
 * itemClickLock flag is shared by every tap path: it is set when a tap is accepted and cleared in
 * request callbacks, after a fixed delay, at once when nothing applies, or by the next onResume.
 * Successful e-points claims schedule a delayed profile refresh whose completion event posts a
 * menu refresh.
 */
package com.syromex.bigdl.view.messages;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.events.RefreshMenuEvent;
import com.syromex.bigdl.core.model.Chain;
import com.syromex.bigdl.core.model.PrizeList;
import com.syromex.bigdl.core.model.RichReward;
import com.syromex.bigdl.core.model.RichRewardEntryPoint;
import com.syromex.bigdl.core.model.UserAddress;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.syromex.bigdl.data.epoints.EpointsData;
import com.syromex.bigdl.data.member.GetMemberAddress;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.data.wheel.ClaimPrizeRequest;
import com.syromex.bigdl.data.wheel.WheelData;
import com.syromex.bigdl.extra.events.NavPosition;
import com.syromex.bigdl.extra.events.SelectBottomNavPositionEvent;
import com.syromex.bigdl.extra.tabsadapters.WheelTabsAdapter;
import com.syromex.bigdl.old.activities.ReceiptUploadActivity_;
import com.syromex.bigdl.old.requests.ChainRequest;
import com.syromex.bigdl.view.claim_prize.ClaimAddressActivity_;
import com.syromex.bigdl.view.claim_prize.EpointsClaimActivity_;
import com.syromex.bigdl.view.epoints.EpointsJoinActivity_;
import com.syromex.bigdl.view.preferences.DealsPrefs_;
import com.syromex.bigdl.view.preferences.ProfilePrefs_;
import com.syromex.bigdl.view.richrewards.OrderActivity_;
import com.syromex.bigdl.view.richrewards.RichRewardDetailsActivity_;
import com.syromex.bigdl.view.richrewards.RichRewardListActivity_;
import com.syromex.bigdl.view.wheel.WheelPrize;
import com.pgssoft.gimbus.Subscribe;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@GoogleAnalyticsScreen(R.string.analytics_screen_messages)
@EFragment(R.layout.fragment_messages)
public class MessagesFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Milliseconds the tap lock stays set after the info-dialog or rich-reward branch, so a quick
     * second tap cannot open a second dialog or screen.
     */
    private static final int RELEASE_ITEM_CLICK_LOCKER = 1500;

    @ViewById(R.id.no_prizes_text)
    protected TextView noPrizesText;

    @ViewById(R.id.layout_second_spin_info)
    View layoutSecondSpinInfo;

    @Bean
    AnalyticsData analyticsData;

    @Bean
    WheelData wheelData;

    @Bean
    protected MemberData memberData;

    @Bean
    protected EpointsData epointsData;

    /**
     * Kept in saved instance state, so a banner the user closed stays hidden across recreation of
     * the fragment.
     */
    @InstanceState
    boolean bottomPopupClosed = false;

    @ViewById(R.id.messages_list)
    protected ListView messagesList;

    @Pref
    public ProfilePrefs_ profilePrefs;

    @Pref
    DealsPrefs_ dealsPrefs;

    private MessageAdapter mAdapter;

    /**
     * True from an accepted tap until its flow releases it; while true, onItemClick ignores taps.
     */
    private boolean itemClickLock;

    /**
     * Counter events are only requested once the spin data is no longer marked as refreshing.
     */
    @Subscribe
    void onSpinCountDataEvent(WheelData.SpinCountDataEvent event) {
        if (!event.refreshing) {
            wheelData.requestCounterEvents();
        }
    }

    /**
     * Spells out 0 to 3 and falls back to decimal digits otherwise, e.g. 2 gives "two" and 7 gives
     * "7".
     */
    private String numToString(int num) {
        String s;
        switch (num) {
            case 0:
                s = "zero";
                break;
            case 1:
                s = "one";
                break;
            case 2:
                s = "two";
                break;
            case 3:
                s = "three";
                break;
            default:
                s = String.valueOf(num);
                break;
        }
        return s;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Some tap branches open a screen without releasing the lock, so clearing it here keeps
        // the list usable after returning.
        itemClickLock = false;
        wheelData.requestSpinData(null, false);
        refreshList();
        refreshUI();
        RefreshMenuEvent.post();
    }

    /**
     * Banner shows only when all five conditions hold; for example, a logged-in user who has used
     * the spin, has not shared, has no cheat flag and has not pressed close sees it.
     */
    void refreshUI() {
        //logged in, no spin left, not shared yet and popup not closed
        layoutSecondSpinInfo.setVisibility((!bottomPopupClosed && memberData.isUserLogged() && !wheelData.shared() && !wheelData.canPlay() && !wheelData.cheatDetected()) ? View.VISIBLE : View.GONE);
    }

    protected void refreshList() {
        // The fragment's persistent tag identifies the request; onError does nothing, so a failed
        // load leaves the previous adapter and empty text in place.
        wheelData.requestOldPrizesList(getUniqueAndPersistentTag(), new WheelData.OldPrizeListCallback() {
            @Override
            public void onListLoaded(Object tag, PrizeList list) {
                // The empty text and the adapter are updated only while the fragment is attached
                // and its views exist.
                if (!isAdded() || noPrizesText == null) {
                    return;
                }
                // An empty result shows the no-prizes text but still installs an adapter over the
                // empty list, replacing old rows.
                if (list.results.size() > 0) {
                    noPrizesText.setVisibility(View.GONE);
                } else {
                    noPrizesText.setVisibility(View.VISIBLE);
                }
                if (isAdded()) {
                    mAdapter = new MessageAdapter(list.results);
                    messagesList.setAdapter(mAdapter);
                }
            }

            @Override
            public void onError(Object tag) {

            }
        });
    }


    @AfterViews
    protected void afterViews() {
        messagesList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // Taps are dropped before the first list load and while another tap's flow holds the lock.
        if (mAdapter != null && !itemClickLock) {
            itemClickLock = true;
            final WheelPrize prize = mAdapter.getItem(position);
            if (prize != null) {
                // Address and competition prizes need a postal address: a spinner is shown while
                // the saved address is fetched, then the address screen opens for this prize.
                if ("ready_to_claim".equals(prize.status)
                        && (prize.getClaimFlow() == WheelPrize.ClaimFlow.ADDRESS_REQUIRED || prize.getClaimFlow() == WheelPrize.ClaimFlow.COMPETITION)) {
                    final ProgressDialog dialog = new ProgressDialog(getActivity(), R.style.bigdl_dialog);
                    dialog.show();
                    dialog.setContentView(new ProgressBar(getActivity()), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    new GetMemberAddress() {
                        @Override
                        protected void success(UserAddress result) {
                            dialog.dismiss();
                            itemClickLock = false;
                            // The lock and dialog are released before the attachment check so a
                            // detached fragment does not leave them set.
                            if (!isAdded()) {
                                return;
                            }
                            // With no saved address the screen opens with only the prize id, the
                            // same as the failure path.
                            if (result != null) {
                                ClaimAddressActivity_.intent(MessagesFragment.this)
                                        .prizeId(prize.id)
                                        .currentAddress(result)
                                        .start();
                            } else {
                                ClaimAddressActivity_.intent(MessagesFragment.this)
                                        .prizeId(prize.id)
                                        .start();
                            }
                        }

                        @Override
                        protected void failure() {
                            dialog.dismiss();
                            itemClickLock = false;
                            if (isAdded()) {
                                ClaimAddressActivity_.intent(MessagesFragment.this)
                                        .prizeId(prize.id)
                                        .start();
                            }
                        }
                    }.start();
                } else if ("ready_to_claim".equals(prize.status)
                        && prize.getClaimFlow() == WheelPrize.ClaimFlow.CTA_REQUIRED) {
                    // Users without e-points go to the join screen; the lock is not cleared here
                    // and stays set until onResume.
                    if (!memberData.getUserUsesEpoints()) {
                        EpointsJoinActivity_.intent(getActivity()).start();
                    } else {
                        final ProgressDialog dialog = new ProgressDialog(getActivity(), R.style.bigdl_dialog);
                        dialog.show();
                        dialog.setContentView(new ProgressBar(getActivity()), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        // Claims the prize with a 10 s timeout and one retry using Volley's
                        // default backoff multiplier.
                        new ClaimPrizeRequest(prize.id) {
                            @Override
                            protected void success(WheelPrize result) {
                                super.success(result);
                                dialog.dismiss();
                                // The profile refresh runs after a delay in the background; the
                                // list is reloaded so the claimed prize shows its new status.
                                refreshUserData();
                                if (isAdded()) {
                                    EpointsClaimActivity_.intent(MessagesFragment.this).amount(result.value).positive(true).start();
                                }
                                refreshList();
                                itemClickLock = false;
                            }

                            @Override
                            protected void failure() {
                                super.failure();
                                dialog.dismiss();
                                itemClickLock = false;
                                if (isAdded()) {
                                    // A failed claim opens the result screen with amount 0 and
                                    // positive false.
                                    EpointsClaimActivity_.intent(MessagesFragment.this).amount(0).positive(false).start();
                                }
                            }
                        }.setRetryPolicy(new DefaultRetryPolicy(10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)).start();
                    }

                } else if ("ready_to_claim".equals(prize.status) || "active".equals(prize.status)) {
                    // The info dialog is the default; any special handling below turns it off, so
                    // expired prizes always get the dialog.
                    boolean showMessage = true;
                    if (!prize.isExpired()) {
                        // The rich-reward check and the prize-type checks are independent, so a
                        // prize matching both runs both flows.
                        if (prize.getClaimFlow().equals(WheelPrize.ClaimFlow.RICH_REWARD)) {
                            showMessage = false;
                            richRewardFlow(prize);
                        }
                        if (prize.getPrizeType().equals(WheelPrize.PrizeType.RECEIPT_EPOINTS_MULTIPLIER)) {
                            // The preference flag is stored before the retailer lookup starts,
                            // whether or not that lookup succeeds.
                            dealsPrefs.isReceiptEpointsMultiplier().put(true);
                            showMessage = false;
                            receiptEpointsMultiplier(prize.retailerId);
                        } else if (prize.getPrizeType().equals(WheelPrize.PrizeType.EPOINTS_MULTIPLIER)) {
                            dealsPrefs.isEpointsMultiplier().put(true);
                            showMessage = false;
                            epointsMultiplier(prize);
                        }
                    }
                    if (showMessage) {
                        MessagesInfoDialogFragment_.builder()
                                .prize(prize)
                                .build().show(getChildFragmentManager(), "MessagesInfoDialog");
                    }
                    // A Handler created here posts to this thread's looper, releasing the lock
                    // 1500 ms later rather than at once.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            itemClickLock = false;
                        }
                    }, RELEASE_ITEM_CLICK_LOCKER);

                } else if (prize.isClaimedRichReward()) {
                    // Already claimed rich rewards open the order screen; the lock is left set
                    // until onResume.
                    OrderActivity_.intent(getActivity())
                            .richRewardEntryPoint(RichRewardEntryPoint.PRIZES)
                            .prizeId(prize.id)
                            .start();
                } else {
                    // Any other status has no action, so the lock is released immediately.
                    itemClickLock = false;
                }
            }
        }
    }

    private void richRewardFlow(WheelPrize prize) {
        RichReward richReward = prize.richReward;
        // Null or empty products show an error; exactly one product opens its details directly,
        // and two or more open the product list for the prize.
        if (richReward.products == null || richReward.products.size() == 0) {
            showCrouton("There is a problem with the prize.", CROUTON_ERROR);
        } else {
            analyticsData.reportEvent(this, R.string.analytics_messages_rr);
            if (richReward.products.size() == 1) {
                RichRewardDetailsActivity_.intent(getActivity())
                        .prizeId(prize.id)
                        .richRewardEntryPoint(RichRewardEntryPoint.PRIZES)
                        .richReward(richReward).start();
            } else {
                RichRewardListActivity_.intent(getActivity()).prize(prize).start();
            }
        }
    }


    /**
     * Returns whether the member uses e-points, and as a side effect opens the join screen when
     * they do not.
     */
    public boolean isEpointsJoined(MemberData md, EpointsData ed) {
        boolean res;
        if (!md.getUserUsesEpoints()) {
            EpointsJoinActivity_.intent(getActivity()).start(); //open the reg page
            res = false;
        } else {
            res = true;
        }
        return res;

    }

    private void epointsMultiplier(WheelPrize prize) {
        if (isEpointsJoined(memberData, epointsData)) {
            String url;
            // Without a prize-specific URL, the base URL comes from a string resource with the
            // retailer id appended, e.g. base + "42".
            if (TextUtils.isEmpty(prize.transitionUrl)) {
                url = getString(R.string.transition_url);
                url += prize.retailerId;
            } else {
                url = prize.transitionUrl;
            }
            // The token is added only when the URL lacks one, so a transition URL that already
            // carries it is not given a second copy.
            if (!url.contains("epointsToken")) {
                url += String.format("&epointsToken=%s", profilePrefs.epointsToken().get());
            }
            // The email is percent-encoded so characters such as "+" or "&" do not break the query
            // string.
            url += String.format("&email=%s", Uri.encode(memberData.getUserProfile().email));
            Tools.openInternalWebBrowser(getActivity(), Uri.parse(url));

        }
    }

    private void receiptEpointsMultiplier(String retailerId) {
        // Looks up the retailer chain for the prize; success opens receipt upload and failure
        // shows a long toast.
        new ChainRequest(retailerId) {
            @Override
            public void success(Chain chain) {
                startReceiptUploadActivity(chain);
            }

            @Override
            public void failure() {
                Toast.makeText(getActivity(), "Error getting prize retailer from the net. Try again later", Toast.LENGTH_LONG).show();
            }
        }.start();
    }

    /**
     * The UI-thread annotation lets the request callback start the activity whatever thread the
     * callback arrives on.
     */
    @UiThread
    protected void startReceiptUploadActivity(Chain chain) {
        ReceiptUploadActivity_.intent(getActivity()).chain(chain).start();
    }

    /**
     * Waits 1000 ms on a background thread before asking for the profile, using the same tag the
     * profile event handler checks.
     */
    @Background(delay = 1000)
    protected void refreshUserData() {
        memberData.refreshProfile(getUniqueAndPersistentTag());
    }

    @Subscribe
    protected void onProfileUpdatedEvent(MemberData.ProfileUpdatedEvent event) {
        // Only profile updates carrying this fragment's tag, such as those from refreshUserData,
        // cause a menu refresh.
        if (getUniqueAndPersistentTag().equals(event.tag)) {
            RefreshMenuEvent.post();
        }
    }

    @Click(R.id.button_close_popup)
    void onCloseButtonClick() {
        // Recomputes visibility at once so the banner hides without waiting for the next resume.
        bottomPopupClosed = true;
        refreshUI();
    }

    @Click(R.id.button_second_spin)
    protected void bonusSpinButtonClick() {
        analyticsData.reportEvent(getActivity(), R.string.analytics_messages_second_spin_clicked);
        // The second-spin button switches the bottom navigation to the deals section through the
        // app event bus.
        BaseApp.eventBus.post(new SelectBottomNavPositionEvent(NavPosition.DEALS));
    }

    @Subscribe
    public void onUpdateTabEvent(WheelTabsAdapter.UpdateWheelTabsEvent event) {
        // Tab position 1 reloads the list and banner; any other position cancels pending message
        // loads so their results are not delivered to a hidden tab.
        switch (event.position) {
            case 1:
                refreshList();
                refreshUI();
                break;
            default:
                BDVolley.cancelMessagesLoading();
        }
    }

}
