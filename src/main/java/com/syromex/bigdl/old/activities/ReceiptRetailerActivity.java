/*
 * Lists retailer chains so the user can pick one before uploading a receipt. afterViews sets up
 * the RecyclerView with an animated wrapper and then fetches the chains, showing them on success
 * or an error text on failure. The search view in the options menu passes the query text to the
 * adapter's filter, and the adapter reports data changes through a listener that refreshes the
 * wrapper. Picking a retailer starts the upload screen for a result, and an OK result closes this
 * screen as well.
 */
package com.syromex.bigdl.old.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Chain;
import com.syromex.bigdl.core.view.LineDivider;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.old.adapters.epoints.RetailersAdapter;
import com.syromex.bigdl.old.requests.ChainsRequest;

import java.util.List;

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;
import jp.wasabeef.recyclerview.animators.FadeInUpAnimator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class ReceiptRetailerActivity extends ToolbarActivity implements RetailersAdapter.RetailerClickListener {

    /**
     * This request code ties the upload screen's result back in onActivityResult.
     */
    private static final int REQUEST_RECEIPT_UPLOAD = 1032;

    @ViewById(R.id.retailer_list)
    protected RecyclerView retailersRecycler;

    @ViewById(R.id.progressbar)
    protected ProgressBar progressBar;

    @ViewById(R.id.status_info)
    protected TextView statusText;

    @ViewById(R.id.header_text)
    protected TextView headerText;

    @ViewById(R.id.elevation_shadow)
    protected View elevation;

    private AlphaInAnimationAdapter mAnimatedAdapter;
    private RetailersAdapter mRecyclerAdapter;
    private RecyclerView.LayoutManager mLayoutManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.receipt_retailer_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }
    }

    @AfterViews
    protected void afterViews() {
        // Below API 21 views have no elevation, so a separate shadow view is shown instead.
        if (Build.VERSION.SDK_INT < 21)
            elevation.setVisibility(View.VISIBLE);

        // The header string is parsed as HTML so that markup in the resource renders.
        headerText.setText(Html.fromHtml(getString(R.string.receipt_retailer_header)));

        mLayoutManager = new LinearLayoutManager(this);
        retailersRecycler.setLayoutManager(mLayoutManager);
        retailersRecycler.setItemAnimator(new FadeInUpAnimator());
        retailersRecycler.addItemDecoration(new LineDivider(getResources().getColor(R.color.menu_divider),-1));

        mRecyclerAdapter = new RetailersAdapter(ReceiptRetailerActivity.this);
        mAnimatedAdapter = new AlphaInAnimationAdapter(mRecyclerAdapter);
        // Any data set change reported by RetailersAdapter is forwarded to the wrapper, which is
        // the adapter the RecyclerView holds.
        mRecyclerAdapter.setNotifyDataSetChangedListener(new RetailersAdapter.NotifyDataSetChangedListener() {
            @Override
            public void dataSetChanged() {
                mAnimatedAdapter.notifyDataSetChanged();
            }
        });
        retailersRecycler.setAdapter(mAnimatedAdapter);
        // The spinner stays visible until one of the chain request callbacks hides it.
        progressBar.setVisibility(View.VISIBLE);
        getChains();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_retailer_list, menu);

        // Either the menu item or its action view may be missing, so the search setup runs only
        // when both exist.
        SearchView searchView = null;
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) searchView = (SearchView) searchItem.getActionView();
        if (searchView != null) {
            searchView.setQueryHint("Search retailer");
            setupSearchView(searchView);
        }

        return true;
    }

    public void getChains() {
        new ChainsRequest(false,false, true, true, false) {
            @Override
            public void success(List<Chain> chains) {
                super.success(chains);
                progressBar.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
                // Notifying an insert starting at 0 assumes the list was empty, and in the shown
                // code getChains is called only from afterViews.
                mRecyclerAdapter.setRetailers(chains);
                mAnimatedAdapter.notifyItemRangeInserted(0, chains.size());
            }

            @Override
            public void failure() {
                super.failure();
                progressBar.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                // The error text replaces the spinner, and there is no retry.
                statusText.setText(R.string.receipt_retailer_request_error);
            }
        }.start();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_receipt_retailer;
    }

    @Override
    public void onRetailerClicked(Chain retailer) {
        // ReceiptUploadActivity_ is the generated builder, which passes the chain as an extra and
        // waits for a result.
        ReceiptUploadActivity_.intent(this).chain(retailer).startForResult(REQUEST_RECEIPT_UPLOAD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK from the upload closes this screen, so cancelling returns the user to the
        // list.
        if(requestCode == REQUEST_RECEIPT_UPLOAD && resultCode == RESULT_OK)
            finish();
    }

    public void setupSearchView(SearchView searchView) {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The searchable configuration is looked up for this activity's own component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty or null query filters with an empty string so the full list comes back,
                // and returning true marks the change as handled.
                if(TextUtils.isEmpty(newText))
                    mRecyclerAdapter.getFilter().filter("");
                else
                    mRecyclerAdapter.getFilter().filter(newText);
                return true;
            }
        });
    }
}
