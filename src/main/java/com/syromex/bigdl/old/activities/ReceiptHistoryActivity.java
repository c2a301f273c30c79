/*
 * Shows the user's receipts as a paged list that grows as the user scrolls. afterViews sets up the
 * RecyclerView with an animated wrapper around ReceiptAdapter and a scroll listener that asks for
 * the next page. downloadReceipts sends page and limit parameters and, on success, appends the
 * results and tells the wrapper which range was inserted. The loadingMore flag is shared between
 * the scroll callback and the request callbacks, so scrolling does not start a new page while one
 * is still pending. Tapping a receipt opens the detail screen for it.
 */
package com.syromex.bigdl.old.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Receipt;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.utils.EndlessRecyclerOnScrollListener;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.old.adapters.epoints.ReceiptAdapter;
import com.syromex.bigdl.old.requests.ReceiptsHistoryRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;
import jp.wasabeef.recyclerview.animators.FadeInUpAnimator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class ReceiptHistoryActivity extends ToolbarActivity implements ReceiptAdapter.ReceiptClickListener {

    @ViewById(R.id.container)
    protected ViewGroup container;

    @ViewById(R.id.progressbar)
    protected ProgressBar progressbar;

    @ViewById(R.id.status_info)
    protected TextView statusInfoText;

    @ViewById(R.id.receipt_list)
    protected RecyclerView receiptRecycler;

    private AlphaInAnimationAdapter mAnimatedAdapter;
    private ReceiptAdapter mRecyclerAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * Set to true when a request starts and reset in both the success and failure callbacks, so a
     * failed page does not block later scroll loads.
     */
    private boolean loadingMore = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar can be absent because this activity reports that its toolbar is not
        // mandatory.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Your receipts");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }
    }

    @AfterViews
    protected void afterViews() {
        mLayoutManager = new LinearLayoutManager(this);
        receiptRecycler.setLayoutManager(mLayoutManager);
        receiptRecycler.setItemAnimator(new FadeInUpAnimator());

        mRecyclerAdapter = new ReceiptAdapter(this);
        mAnimatedAdapter = new AlphaInAnimationAdapter(mRecyclerAdapter);
        receiptRecycler.setAdapter(mAnimatedAdapter);
        // onLoadMore is gated by loadingMore, because scrolling can fire it again before the
        // previous page returns.
        receiptRecycler.addOnScrollListener(new EndlessRecyclerOnScrollListener(mLayoutManager, 0) {
            @Override
            public void onLoadMore(int currentPage) {
                if(!loadingMore)
                    downloadReceipts(currentPage);
            }
        });

        // The first page is requested only when the adapter has nothing to show.
        if(mRecyclerAdapter.getItemCount() == 0)
            initReceiptDownload();
    }

    /**
     * BDVolley.cancelReceipts is called before page 0 is requested, and loadingMore is not checked
     * on this path.
     */
    private void initReceiptDownload() {
        BDVolley.cancelReceipts();
        downloadReceipts(0);
    }

    private void downloadReceipts(int currentPage) {
        loadingMore = true;

        ArrayList<RestParam> params = new ArrayList<>();
        // The page number is sent as-is, so currentPage 2 sends page=2 with limit=15.
        RestParam offset = new RestParam("page", Integer.toString(currentPage));
        RestParam limit = new RestParam("limit", "15");
        params.add(offset);
        params.add(limit);

        // The spinner replaces the status text only on an empty list, so loading later pages does
        // not hide receipts already shown.
        if(mRecyclerAdapter.getItemCount() == 0) {
            progressbar.setVisibility(View.VISIBLE);
            statusInfoText.setVisibility(View.GONE);
        }

        new ReceiptsHistoryRequest(params) {
            @Override
            protected void success(Receipt[] result) {
                super.success(result);
                List<Receipt> receipts = Arrays.asList(result);

                progressbar.setVisibility(View.GONE);
                loadingMore = false;

                // The empty message appears only when there are no receipts so far and the result
                // is empty, so an empty later page leaves the list unchanged.
                if(mRecyclerAdapter.getItemCount() == 0 && receipts.size() == 0) {
                    statusInfoText.setVisibility(View.VISIBLE);
                    statusInfoText.setText(R.string.no_receipts_uploaded);
                }
                else {
                    // Capturing the count before addAll gives the insert position, for example 15
                    // shown plus 15 new gives notifyItemRangeInserted(15, 15).
                    final int prevPos = mRecyclerAdapter.getItemCount();
                    mRecyclerAdapter.addAll(receipts);
                    // The notification goes to the wrapper because it, not ReceiptAdapter, is the
                    // adapter set on the RecyclerView.
                    mAnimatedAdapter.notifyItemRangeInserted(prevPos, receipts.size());
                }
            }

            @Override
            protected void failure() {
                super.failure();

                progressbar.setVisibility(View.GONE);
                // A failed later page keeps the existing list and shows no message.
                if(mRecyclerAdapter.getItemCount() == 0) {
                    statusInfoText.setVisibility(View.VISIBLE);
                    statusInfoText.setText("Couldn't download receipts history\ntry again later");
                }

                loadingMore = false;
            }
        }.start();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_receipt_history;
    }

    @Override
    public ViewGroup getViewForCroutonBind() {
        // Croutons attach to the root container view.
        return container;
    }

    @Override
    protected boolean isToolbarMandatory() {
        return false;
    }

    @Override
    public void onReceiptClick(Receipt receipt) {
        // ReceiptDetailActivity_ is the AndroidAnnotations-generated builder, and the clicked
        // receipt is passed as an extra.
        ReceiptDetailActivity_.intent(this).receipt(receipt).start();
    }
}
