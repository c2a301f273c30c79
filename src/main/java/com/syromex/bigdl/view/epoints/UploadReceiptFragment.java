/*
 * Shows the user's receipt history as a list loaded in pages of 15 through ReceiptsHistoryRequest,
 * appending each page to a ReceiptAdapter as the list is scrolled. update() clears the list and
 * reloads from page 0 whenever the fragment is both resumed and visible to the user, and onPause
 * cancels pending receipt requests through BDVolley. The shared loadingMore flag keeps paging and
 * refreshes from starting a second request while one is pending. An empty first result shows a
 * placeholder and hides the menu, while a failed load on an empty list shows an error message. The
 * upload button or menu item opens the retailer screen, and tapping a receipt opens its detail
 * screen.
 */
package com.syromex.bigdl.view.epoints;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Receipt;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.utils.EndlessRecyclerOnScrollListener;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.syromex.bigdl.old.activities.ReceiptDetailActivity_;
import com.syromex.bigdl.old.activities.ReceiptRetailerActivity_;
import com.syromex.bigdl.old.adapters.epoints.ReceiptAdapter;
import com.syromex.bigdl.old.requests.ReceiptsHistoryRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.wasabeef.recyclerview.animators.FadeInUpAnimator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_upload_receipt)
@GoogleAnalyticsScreen(R.string.analytics_screen_epoints_receipt)
public class UploadReceiptFragment extends BaseFragment implements ReceiptAdapter.ReceiptClickListener {
    public static final int REQUEST_NEW_RECEIPT = 1032;
    @ViewById(R.id.progressbar)
    protected ProgressBar progressbar;
    @ViewById(R.id.receipt_list)
    protected RecyclerView receiptRecycler;
    @ViewById(R.id.status_info)
    protected TextView statusInfoText;
    @ViewById(R.id.container)
    protected LinearLayout receiptsContainer;
    @ViewById(R.id.place_holder_container)
    protected LinearLayout placeHolderContainer;
    @ViewById(R.id.container)
    protected ViewGroup container;
    private LinearLayoutManager mLayoutManager;
    private ReceiptAdapter mRecyclerAdapter;
    private EndlessRecyclerOnScrollListener scrollListener;
    /**
     * Set when a download starts and cleared in both success and failure, so onLoadMore and update
     * skip their work while a request is pending.
     */
    private boolean loadingMore = false;
    /**
     * The progress bar is shown for an empty list only while this is true; update clears it so a
     * refresh reloads without the spinner, and each finished request sets it back.
     */
    private boolean showDialogOnStart = true;
    /**
     * Last value passed to setUserVisibleHint; onResume reloads only when it is true, so a
     * fragment resumed off-screen does not fetch.
     */
    private boolean isFragmentVisible = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @AfterViews
    public void afterViews() {
        mLayoutManager = new LinearLayoutManager(getActivity());
        receiptRecycler.setLayoutManager(mLayoutManager);
        receiptRecycler.setItemAnimator(new FadeInUpAnimator());
        mRecyclerAdapter = new ReceiptAdapter(this);
        receiptRecycler.setAdapter(mRecyclerAdapter);
        // The loadingMore check drops page requests that arrive while another download is still
        // pending.
        scrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, 0) {
            @Override
            public void onLoadMore(int current_page) {
                if (!loadingMore)
                    downloadReceipts(current_page);
            }
        };
        receiptRecycler.addOnScrollListener(scrollListener);

        // No request is started here; the first load comes from update(), so when offline only the
        // error text is shown.
        if (!Tools.isConnectedToInternet())
            showInternetError();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_receipt, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_upload_receipt) {
            uploadReceipt();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers the case where the visibility hint arrived before the fragment resumed.
        if (isFragmentVisible)
            update();
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelUpdate();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Make sure that we are currently visible
        this.isFragmentVisible = isVisibleToUser;
        // isResumed guards against loading before resume; if the hint comes first, onResume does
        // the load instead.
        if (isVisibleToUser && isResumed()) {
            update();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void showInternetError() {
        placeHolderContainer.setVisibility(View.GONE);
        receiptsContainer.setVisibility(View.VISIBLE);
        statusInfoText.setVisibility(View.VISIBLE);
        statusInfoText.setText("Couldn't download receipts history\ntry again later");
    }

    private void downloadReceipts(int currentPage) {
        loadingMore = true;
        ArrayList<RestParam> params = new ArrayList<>();
        // The page index comes from update (0) or from the scroll listener, with a fixed page size
        // of 15.
        RestParam offset = new RestParam("page", Integer.toString(currentPage));
        RestParam limit = new RestParam("limit", "15");
        params.add(offset);
        params.add(limit);

        // The spinner appears only for the first fill of an empty list, never while appending
        // later pages.
        if (mRecyclerAdapter.getItemCount() == 0 && showDialogOnStart) {
            progressbar.setVisibility(View.VISIBLE);
        }

        new ReceiptsHistoryRequest(params) {
            @Override
            protected void success(Receipt[] receipts) {
                super.success(receipts);
                List<Receipt> mReceiptsList = Arrays.asList(receipts);

                progressbar.setVisibility(View.GONE);
                loadingMore = false;
                placeHolderContainer.setVisibility(View.GONE);
                container.setVisibility(View.VISIBLE);

                // Only an empty list plus an empty response shows the placeholder; for example, a
                // refresh that returns 0 receipts shows it, while an empty later page with 30
                // items already listed goes to the else branch and adds nothing.
                if (mRecyclerAdapter.getItemCount() == 0 && mReceiptsList.size() == 0) {
                    placeHolderContainer.setVisibility(View.VISIBLE);
                    receiptsContainer.setVisibility(View.GONE);
                    setHasOptionsMenu(false);
                } else {
                    receiptsContainer.setVisibility(View.VISIBLE);
                    statusInfoText.setVisibility(View.GONE);
                    mRecyclerAdapter.addAll(mReceiptsList);
                    mRecyclerAdapter.notifyDataSetChanged();
                    setHasOptionsMenu(true);
                    showDialogOnStart = true;
                }
            }

            @Override
            protected void failure() {
                super.failure();
                progressbar.setVisibility(View.GONE);

                // A failure keeps any receipts already shown and reports an error only when the
                // list is still empty.
                if (mRecyclerAdapter.getItemCount() == 0) {
                    showInternetError();
                    setHasOptionsMenu(false);
                }
                loadingMore = false;
                showDialogOnStart = true;
            }
        }.start();
    }

    @Click(R.id.upload_receipt_button)
    public void uploadReceipt() {
        ReceiptRetailerActivity_.intent(getActivity()).start();
    }

    @Override
    public void onReceiptClick(Receipt item) {
        // The clicked Receipt is passed to the detail screen as an intent extra.
        ReceiptDetailActivity_.intent(this).receipt(item).start();
    }

    /**
     * Does nothing while a download is pending; otherwise it restarts paging from scratch.
     */
    public void update() {
        if (!loadingMore) {

            showDialogOnStart = false;
            int size = mRecyclerAdapter.getItemCount();
            mRecyclerAdapter.removeAll();
            // The old count is read before removeAll so the removal can be announced; with 30
            // items listed this notifies range 0 to 30.
            mRecyclerAdapter.notifyItemRangeRemoved(0, size);
            // Resetting the scroll listener lets it request pages again from the start for the
            // rebuilt list.
            scrollListener.reset();
            downloadReceipts(0);
        }
    }

    public void cancelUpdate() {
        BDVolley.cancelReceipts();
    }
}
