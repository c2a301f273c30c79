/*
 * Shows the list of fixed-prize winners in a swipe-to-refresh list and downloads it once per
 * fragment instance until the user pulls to refresh. A download starts only when the fragment is
 * both resumed and visible to the user, whichever of onResume or setUserVisibleHint completes that
 * pair. dataDownloaded is set only on success, so a failed download is retried the next time the
 * fragment becomes visible or resumes, while onPause cancels pending loads. Results swap the list
 * in; errors hide it and show a status message.
 */
package com.syromex.bigdl.view.wheel.winners;

import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.view.wheel.winners.model.Winner;
import com.syromex.bigdl.view.wheel.winners.requests.WinnersRequest;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import timber.log.Timber;

@EFragment(R.layout.fragment_winners)
public class WinnersFragment extends BaseFragment {

    @ViewById(R.id.swipe_rl)
    protected SwipeRefreshLayout swipeRefreshLayout;
    @ViewById(R.id.winners_rv)
    protected RecyclerView winnersRv;
    @ViewById(R.id.status_tv)
    protected TextView statusTv;
    @ViewById(R.id.latest_winners_tv)
    protected TextView latestWinnersTv;
    private WinnersAdapter winnersAdapter;
    private boolean dataDownloaded = false;
    /**
     * Tracks the last user-visible hint so onResume knows whether to load.
     */
    private boolean isFragmentVisible = false;

    @Click(R.id.competition_winners_btn)
    protected void competitionWinnersClick() {
        CompetitionWinnersActivity_.intent(this).start();
    }

    @SuppressWarnings("unused")
    @AfterViews
    protected void afterViews() {
        winnersAdapter = new WinnersAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        winnersRv.setLayoutManager(linearLayoutManager);
        winnersRv.setAdapter(winnersAdapter);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the flag forces downloadWinners past its guard so a pull always
                // refetches.
                dataDownloaded = false;
                downloadWinners();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFragmentVisible) {
            downloadWinners();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner before asking BDVolley to cancel winners loading.
        cancelRequests();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        isFragmentVisible = isVisibleToUser;
        if (isVisibleToUser && isResumed()) {
            downloadWinners();
        }
        super.setUserVisibleHint(isVisibleToUser);

    }

    private void downloadWinners() {
        // The flag is set only on success, so this guard skips reloads after a good result but not
        // while a request is still pending.
        if (!dataDownloaded) {
            Timber.i("downloadWinners()");
            swipeRefreshLayout.setRefreshing(true);
            new WinnersRequest() {
                @Override
                public void success(@NonNull List<Winner> result) {
                    Timber.i("downloadWinners$success, size: %s", result.size());

                    showWinners(result);
                    dataDownloaded = true;
                    swipeRefreshLayout.setRefreshing(false);
                }

                @Override
                public void failure(@NonNull VolleyError volleyError) {
                    Timber.e("Cannot download winners, message: %s", volleyError.getMessage());
                    showDownloadingError();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }.start();
        }


    }

    private void cancelRequests() {
        Timber.i("cancelRequests()");
        swipeRefreshLayout.setRefreshing(false);
        BDVolley.cancelWinnersLoading();
    }

    private void showWinners(@NonNull List<Winner> winnerList) {
        Timber.i("showWinners(%s)", winnerList);
        // Success always restores the list views, undoing any earlier error state from
        // showDownloadingError.
        statusTv.setVisibility(View.GONE);
        winnersRv.setVisibility(View.VISIBLE);
        latestWinnersTv.setVisibility(View.VISIBLE);
        winnersAdapter.setWinnerList(winnerList);
    }

    private void showDownloadingError() {
        Timber.i("showDownloadingError()");
        latestWinnersTv.setVisibility(View.GONE);
        winnersRv.setVisibility(View.GONE);
        statusTv.setText(R.string.winners_cannot_download);
        statusTv.setVisibility(View.VISIBLE);
    }
}
