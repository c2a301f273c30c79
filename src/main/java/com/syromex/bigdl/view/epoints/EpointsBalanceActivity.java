/*
 * Shows the user's epoints balance and their transaction history. afterViews formats the stored
 * balance with spaces as thousands separators and sets up the list, wrapping TransactionAdapter in
 * an alpha-animation adapter. It then fetches transactions. The request's callbacks hide the
 * spinner and show one of three outcomes: an empty message, the received transactions prepended to
 * the list, or an error message.
 */
package com.syromex.bigdl.view.epoints;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.epoints.EpointsData;
import com.syromex.bigdl.data.epoints.EpointsTransactionsRequest;
import com.syromex.bigdl.old.adapters.epoints.TransactionAdapter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;
import jp.wasabeef.recyclerview.animators.FadeInUpAnimator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class EpointsBalanceActivity extends ToolbarActivity {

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

    /**
     * mAnimatedAdapter wraps mRecyclerAdapter; the list is attached to the wrapper, so change
     * notifications go through it for the animations to apply.
     */
    private RecyclerView.LayoutManager mLayoutManager;
    private TransactionAdapter mRecyclerAdapter;
    private AlphaInAnimationAdapter mAnimatedAdapter;

    @Bean
    protected EpointsData epointsData;

    @Bean
    AnalyticsData analyticsData;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_epoints_balance;
    }

    @Override
    protected boolean isToolbarMandatory() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The support action bar can be absent, so the title and up arrow are set only when it
        // exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.epoints_balance_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }
    }

    @AfterViews
    protected void afterViews() {
        balanceContainer.setBackgroundColor(getResources().getColor(R.color.style_color_primary_lighter));

        // Uses the default locale's number format with its grouping separator replaced by a space;
        // for example, 1234567 is shown as 1 234 567 in a locale that groups by three.
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance();
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        formatter.setDecimalFormatSymbols(symbols);
        epointsAmount.setText(formatter.format(epointsData.getEpointsBalance()));

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        transactionRecycler.setLayoutManager(mLayoutManager);
        transactionRecycler.setItemAnimator(new FadeInUpAnimator());

        mRecyclerAdapter = new TransactionAdapter();
        mAnimatedAdapter = new AlphaInAnimationAdapter(mRecyclerAdapter);
        transactionRecycler.setAdapter(mAnimatedAdapter);
        showLoading();
        downloadTransactions();
    }
    // region private methods
    private void showLoading() {
        statusInfo.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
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
        // The spinner appears only while the list is empty, so rows already shown stay visible
        // during a reload.
        if (mRecyclerAdapter.getItemCount() == 0) {
            showLoading();
        }
        EpointsTransactionsRequest ep = new EpointsTransactionsRequest() {
            @Override
            protected void success(TransactionsResponse result) {
                hideLoading();
                // The empty message is shown only when both the current list and the response are
                // empty.
                if (mRecyclerAdapter.getItemCount() == 0 && result.transactions.size() == 0) {
                    showEmpty();
                } else {
                    // The new batch is inserted at position 0, above any rows already shown.
                    mRecyclerAdapter.addAll(0, result.transactions);
                    // Notifying the wrapper rather than the inner adapter lets the insertion
                    // animate.
                    mAnimatedAdapter.notifyItemRangeInserted(0, result.transactions.size());
                }


            }

            @Override
            protected void failure() {
                // On failure, existing rows are left in place and the error text is shown under
                // them.
                hideLoading();
                showError();
            }
        };
        ep.start();
    }

    // endregion

    // region callbacks

    @Click(R.id.manage_account)
    protected void onViewAccountClick() {

        // Opens the epoints account page in the app's internal browser.
        Tools.openInternalWebBrowser(this, Uri.parse("https://www.epoints.com/my-account"), true);
    }

    // endregion
}
