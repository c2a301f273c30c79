/*
 * Shows the signed-in member's saved deals in a swipe-to-dismiss list and keeps that list in step
 * with the server. Each onResume clears the adapter and refetches the deals with
 * DealSavedListRequest, and checkAdapterCount then swaps between the list and an empty-state
 * panel. A swipe removes the deal from the adapter at once and offers an undo. Only when the undo
 * is discarded is memberData asked to unsave the deal, and the Bundle tag passed along with that
 * call comes back in a DealSaveStateChangedEvent. onDealSaveStateChangedEvent uses that tag either
 * to put the deal back or to confirm the removal.
 */
package com.syromex.bigdl.old.fragments.deals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.events.RefreshMenuEvent;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.model.DealsList;
import com.syromex.bigdl.core.model.RichRewardEntryPoint;
import com.syromex.bigdl.core.utils.rendering_adapter.RenderingAdapter;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.syromex.bigdl.data.deal.DealSavedListRequest;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.view.deal.detail.DealDetailActivity_;
import com.syromex.bigdl.view.deal.list.DealItemRendererProvider;
import com.syromex.bigdl.view.richrewards.RichRewardDetailsActivity_;
import com.pgssoft.gimbus.Subscribe;

import de.timroes.android.listview.EnhancedListView;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;

@EFragment
@GoogleAnalyticsScreen(R.string.analytics_screen_saved_deals)
public class SavedPageListFragment extends BaseFragment {

    @Bean
    protected MemberData memberData;
    @Bean
    protected AnalyticsData analyticsData;

    /**
     * Created in onCreateView, then read by the click, dismiss, event and load callbacks, so none
     * of them may run before the view exists.
     */
    private RenderingAdapter<Deal> adapter;

    private TextView empty;
    /**
     * Holds the two no-saved-deals texts; checkAdapterCount shows it only when the adapter is
     * empty.
     */
    private RelativeLayout relLay;
    private TextView txt1;
    private TextView txt2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_saved_listview, container, false);
        empty = (TextView) rootView.findViewById(R.id.empty);
        relLay = (RelativeLayout) rootView.findViewById(R.id.relLay);
        txt1 = (TextView) rootView.findViewById(R.id.txt1);
        txt2 = (TextView) rootView.findViewById(R.id.txt2);

        // here we take the provider with
        // the default list item view
        adapter = new RenderingAdapter<>(new DealItemRendererProvider());

        final EnhancedListView enhancedListView = (EnhancedListView) rootView.findViewById(R.id.saved_list);
        enhancedListView.setAdapter(adapter);
        enhancedListView.setEmptyView(empty);
        // Routes by deal type: "rich_reward" opens the rich-reward screen with the DEALS entry
        // point, and any other type, or a null item, goes to the plain deal detail.
        enhancedListView.setOnItemClickListener(new EnhancedListView.OnItemClickListener() {
            @Override
            public void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, View view, int position, long id) {
                Deal deal = (Deal) adapter.getItem(position);
                if (deal != null && "rich_reward".equals(deal.type)) {
                    showRichRewardDetails(deal);
                } else {
                    showDealDetail(deal);
                }
            }
        });

        enhancedListView.setRequireTouchBeforeDismiss(false);
        enhancedListView.setDismissCallback(new EnhancedListView.OnDismissCallback() {
            @Override
            public EnhancedListView.Undoable onDismiss(EnhancedListView listView, final int position) {

                // The item leaves the list at once, but no server call is made yet, so an undo
                // only has to restore the local list.
                final Deal deal = adapter.remove(position);
                checkAdapterCount();
                return new EnhancedListView.Undoable() {
                    @Override
                    public void undo() {
                        // The deal goes back at the exact index it was swiped from.
                        adapter.add(position, deal);
                        checkAdapterCount();
                    }

                    @Override
                    public void discard() {
                        // The event arrives later and on its own, so everything needed to undo a
                        // failed removal travels in this Bundle: the fragment's tag to match the
                        // event, the index, and the deal itself as a Parcelable.
                        Bundle tag = new Bundle();
                        tag.putString("tag", getUniqueAndPersistentTag());
                        tag.putInt("position", position);
                        tag.putParcelable("deal", deal);
                        memberData.removeDealFromSaved(tag, deal.id, null);
                    }

                };
            }
        });
        enhancedListView.enableSwipeToDismiss();

        return rootView;
    }


    //---------------------------------------- MemberData.DealSaveStateChangedEvent ----------------------------------------//
    @Subscribe
    protected void onDealSaveStateChangedEvent(MemberData.DealSaveStateChangedEvent event) {
        if (event.tag instanceof Bundle) {
            Bundle tag = (Bundle) event.tag;
            // Ignores events that other screens caused, and events that save rather than unsave a
            // deal.
            if (getUniqueAndPersistentTag().equals(tag.getString("tag")) && !event.saved) {
                if (event.error) {
                    // A failed removal re-inserts the deal at the index it was swiped from (or at
                    // the end if the list is now shorter), using the values stored in the tag,
                    // unless the list already holds it again.
                    int position = Math.min(tag.getInt("position"), adapter.getCount());
                    Deal deal = tag.getParcelable("deal");
                    // A reload between the swipe and this event may already have brought the deal
                    // back, and this check stops it from appearing twice.
                    if (!containsDeal(deal)) {
                        adapter.add(position, deal);
                    }
                    checkAdapterCount();
                    showCrouton("Deal couldn't be removed", CROUTON_ERROR);
                } else {
                    // On success only the menu is refreshed and a message is shown, because the
                    // row already left the list at swipe time.
                    RefreshMenuEvent.post();
                    showCrouton("Deal removed", CROUTON_DEFAULT);
                }
            }
        }
    }

    /**
     * Compares ids through String.valueOf, so the match works whatever the id's type is, and a
     * null id compares as "null".
     */
    private boolean containsDeal(Deal deal) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Deal item = (Deal) adapter.getItem(i);
            if (item != null && String.valueOf(item.id).equals(String.valueOf(deal.id))) {
                return true;
            }
        }
        return false;
    }

    private void showDealDetail(Deal deal) {
        DealDetailActivity_.intent(getActivity())
                .deal(deal)
                .start();
    }

    private void showRichRewardDetails(Deal deal) {
        RichRewardDetailsActivity_.intent(getActivity())
                .deal(deal)
                .richRewardEntryPoint(RichRewardEntryPoint.DEALS)
                .start();
    }


    private void loadPage() {
        new DealSavedListRequest("me") {
            @Override
            public void success(DealsList deals) {
                // Replaces the whole adapter content with the server results, then updates the
                // empty-state views.
                adapter.setData(deals.results);
                checkAdapterCount();
            }

            @Override
            public void failure() {
                // The response can arrive after the fragment is detached, so the text is only set
                // while it is still added.
                if (empty != null && isAdded()) {
                    empty.setText(R.string.save_page_fragment_couldnt_load_deals);
                }
            }
        }.start();
    }

    private void checkAdapterCount() {
        // Empty list: the plain empty view is hidden, the panel's two texts are filled from
        // resources, and the panel is shown. Otherwise both are removed with GONE. getResources
        // needs an attached fragment, hence the isAdded guard.
        if (adapter.getCount() == 0) {

            if (empty != null && isAdded()) {
                empty.setVisibility(View.INVISIBLE);
                txt2.setText(getResources().getString(R.string.no_saved_me));
                txt1.setText(getResources().getString(R.string.no_saved_me_2));
                relLay.setVisibility(View.VISIBLE);
            }

        } else {
            if (empty != null && isAdded()) {
                empty.setVisibility(View.GONE);
                relLay.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Clears the old rows first, so the list shows only the fresh server data and nothing
        // removed elsewhere lingers.
        adapter.clear();
        loadPage();
    }
}
