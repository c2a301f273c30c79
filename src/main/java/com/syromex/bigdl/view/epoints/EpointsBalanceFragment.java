/*
 * Epoints balance tab: shows the balance and transaction list and refreshes in response to bus
 * events. On first setup, if the callToUserEpoints preference is false, it checks the account
 * through registerEpoints and requests account creation. An EpointsAccountCreatedEvent, or an
 * already-set preference, then triggers a balance refresh, clears the list and downloads
 * transactions. EpointsBalanceChangedEvent updates the displayed balance and sets the preference,
 * so later setups skip the account check. UpdateEpointsFragmentEvent for position 0 calls update
 * or cancelUpdate, and showDialogOnStart hides the spinner for one such refresh.
 */
package com.syromex.bigdl.view.epoints;

import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.syromex.bigdl.data.epoints.EpointsAccountCheckRequest;
import com.syromex.bigdl.data.epoints.EpointsData;
import com.syromex.bigdl.data.epoints.EpointsTransactionsRequest;
import com.syromex.bigdl.extra.tabsadapters.EpointsTabsAdapter;
import com.syromex.bigdl.old.adapters.epoints.TransactionAdapter;
import com.syromex.bigdl.view.preferences.ProfilePrefs_;
import com.pgssoft.gimbus.Subscribe;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import jp.wasabeef.recyclerview.animators.FadeInUpAnimator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@GoogleAnalyticsScreen(R.string.analytics_screen_epoints)
@EFragment(R.layout.fragment_epoints_balance)
public class EpointsBalanceFragment extends BaseFragment implements EpointsTabsAdapter.Updatable {
    @ViewById(R.id.balance_container)
    protected View balanceContainer;

    @ViewById(R.id.epoints_amount)
    protected TextView epointsAmount;


    @ViewById(R.id.progressbar)
    protected ProgressBar progressBar;

    @ViewById(R.id.status_info)
    protected TextView statusInfo;

    @ViewById(R.id.transaction_list)
    protected RecyclerView transactionRecycler;

    private RecyclerView.LayoutManager mLayoutManager;
    private TransactionAdapter mRecyclerAdapter;

    @Bean
    protected EpointsData epointsData;

    @Bean
    AnalyticsData analyticsData;

    @Pref
    ProfilePrefs_ profilePrefs;

    /**
     * Created in afterViews; onUpdateBalance formats with it, so afterViews must run before a
     * balance event is handled.
     */
    private DecimalFormat balanceFormatter;
    /**
     * Set from the account check result and read when a null balance event arrives.
     */
    boolean epointAccontExist;
    /**
     * Cleared by update to keep the spinner hidden during a tab-triggered refresh; reset to true
     * after either request outcome.
     */
    private boolean showDialogOnStart = true;

    @AfterViews
    protected void afterViews() {
        balanceContainer.setBackgroundColor(getResources().getColor(R.color.style_color_primary));


        // Spaces replace the locale grouping separator; e.g. 1234567 becomes 1 234 567 where
        // digits are grouped by three.
        balanceFormatter = (DecimalFormat) NumberFormat.getInstance();
        DecimalFormatSymbols symbols = balanceFormatter.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        balanceFormatter.setDecimalFormatSymbols(symbols);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        transactionRecycler.setLayoutManager(mLayoutManager);
        transactionRecycler.setItemAnimator(new FadeInUpAnimator());

        mRecyclerAdapter = new TransactionAdapter();
        transactionRecycler.setAdapter(mRecyclerAdapter);

        // Must follow the adapter setup, because setEpointsBalance reads and clears
        // mRecyclerAdapter.
        setEpointsBalance();
    }

    @Subscribe
    public void updateFragment(EpointsTabsAdapter.UpdateEpointsFragmentEvent updateEpointsFragmentEvent) {
        // Only position 0 reacts; isUpdateOrCancel true reloads, false cancels pending requests.
        if (updateEpointsFragmentEvent.getFragmentPosition() == 0){
            if (updateEpointsFragmentEvent.isUpdateOrCancel()) update();
                else cancelUpdate();
        }
    }

    // region private methods

    private void setEpointsBalance() {
        // A false preference means no balance event has been handled yet, so the account is
        // checked first.
        if (!profilePrefs.callToUserEpoints().get()) {
            epointsData.registerEpoints(getContext(), null, 0, new EpointsData.EpointsRegisterListener() {
                @Override
                public void success(EpointsAccountCheckRequest.EpointsExist result) {
                    epointAccontExist = result.epointsAccountExists;
                    // Account creation is requested whatever the check returned; the list reload
                    // then happens in onEpointsAccountCreatedEvent.
                    epointsData.requestCreateEpointsAccount(getUniqueAndPersistentTag());
                }

                @Override
                public void failure() {
                    // The check is not tied to this fragment and can answer after its view is gone.
                    if (progressBar != null) {
                        hideLoading();
                        showError();
                    }
                }
            });

        } else {
            epointsData.requestUpdateEpointsBalance();
            // The count is read before removeAll so the removal notice covers the old rows, e.g. 5
            // rows give notifyItemRangeRemoved(0, 5).
            int size = mRecyclerAdapter.getItemCount();
            mRecyclerAdapter.removeAll();
            mRecyclerAdapter.notifyItemRangeRemoved(0, size);
            downloadTransactions();
        }
    }

    @Subscribe
    public void onEpointsAccountCreatedEvent(final EpointsData.EpointsAccountCreatedEvent event) {
        // A null event is ignored, leaving balance and list unchanged.
        if(event != null) {
            epointsData.requestUpdateEpointsBalance();
            int size = mRecyclerAdapter.getItemCount();
            mRecyclerAdapter.removeAll();
            mRecyclerAdapter.notifyItemRangeRemoved(0, size);
            downloadTransactions();

        }
    }
    private void showLoading() {
        statusInfo.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
    }

    private void hideError() {
        statusInfo.setVisibility(View.GONE);
    }

    private void showEmpty() {
        statusInfo.setText(R.string.epoints_no_transaction);
        statusInfo.setVisibility(View.VISIBLE);
    }

    private void showError() {
        statusInfo.setText(R.string.epoints_transaction_history_load_error);
        statusInfo.setVisibility(View.VISIBLE);
    }

    private void downloadTransactions() {
        // The spinner shows only on an empty list outside a tab-triggered refresh.
        if (mRecyclerAdapter.getItemCount() == 0 && showDialogOnStart) {
            showLoading();
        }
        EpointsTransactionsRequest ep = new EpointsTransactionsRequest() {

            @Override
            protected void success(TransactionsResponse result) {
                hideLoading();
                if (mRecyclerAdapter.getItemCount() == 0 && result.transactions.size() == 0) {
                    showEmpty();
                } else {
                    // Clears any earlier error or empty message before new rows appear.
                    hideError();
                    mRecyclerAdapter.addAll(0, result.transactions);

                    mRecyclerAdapter.notifyItemRangeInserted(0, result.transactions.size());
                    showDialogOnStart = true;
                }
            }

            @Override
            protected void failure() {
                hideLoading();
                showError();
                showDialogOnStart = true;
            }
        };
        ep.start();
    }

    // endregion

    // region callbacks

    @Click(R.id.manage_account)
    protected void onViewAccountClick() {
        Tools.openInternalWebBrowser(getActivity(), Uri.parse("https://www.epoints.com/my-account"), true);


    }
    //endregion

    @Override
    public void update() {
        // Cleared before downloading so the reload shows no spinner; the list is emptied and the
        // balance requested again.
        showDialogOnStart = false;
        int size = mRecyclerAdapter.getItemCount();
        mRecyclerAdapter.removeAll();
        mRecyclerAdapter.notifyItemRangeRemoved(0, size);
        downloadTransactions();
        epointsData.requestUpdateEpointsBalance();
    }

    @Subscribe
    public void onUpdateBalance(EpointsData.EpointsBalanceChangedEvent event) {
        if (event != null) {
            // Stores the preference so later setups go straight to the balance refresh.
            epointsAmount.setText(balanceFormatter.format(event.balance));
            profilePrefs.callToUserEpoints().put(true);
        } else {
            // With no event and no existing account, a fixed 60 is displayed.
            if (!epointAccontExist) epointsAmount.setText(balanceFormatter.format(60L));
        }
    }

    @Override
    public void cancelUpdate() {
        // Cancels both pending epoints requests, transactions and balance, through BDVolley.
        BDVolley.cancelEpointsTransaction();
        BDVolley.cancelEpointsBalance();
    }

}
