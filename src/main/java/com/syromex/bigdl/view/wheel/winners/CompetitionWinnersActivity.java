/*
 * Shows the latest competition's winners in a list under a month header, loading them over the
 * network. onResume starts a download unless one has already succeeded. Swipe-to-refresh clears
 * that flag to force a reload, and onPause cancels the pending request and stops the spinner.
 * Success fills the header and the adapter; failure hides them and shows a status text, leaving
 * the flag false so the next resume retries.
 */
package com.syromex.bigdl.view.wheel.winners;

import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.view.wheel.winners.model.CompetitionWinners;
import com.syromex.bigdl.view.wheel.winners.requests.CompetitionWinnersRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import timber.log.Timber;

@EActivity
public class CompetitionWinnersActivity extends ToolbarActivity {

    @ViewById(R.id.toolbar)
    protected Toolbar toolbar;
    @ViewById(R.id.header_container)
    protected View headerView;
    @ViewById(R.id.month_tv)
    protected TextView monthTv;
    @ViewById(R.id.competition_winners_rv)
    protected RecyclerView competitionWinnersRv;
    @ViewById(R.id.status_tv)
    protected TextView statusTv;
    @ViewById(R.id.swipe_rl)
    protected SwipeRefreshLayout swipeRefreshLayout;

    private CompetitionWinnersAdapter competitionWinnersAdapter;
    /**
     * Set only by a successful download, so onResume does not refetch data already on screen;
     * pull-to-refresh clears it.
     */
    private boolean dataDownloaded = false;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_competition_winners;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        switch (item.getItemId()) {
            // The home item is the up arrow enabled in afterViews, and it behaves like back.
            case android.R.id.home:
                onBackPressed();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @AfterViews
    protected void afterViews() {
        toolbar.setTitle(R.string.winners_of_the_competition);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The adapter starts with no data and shows zero rows until the first download succeeds.
        competitionWinnersAdapter = new CompetitionWinnersAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        competitionWinnersRv.setLayoutManager(linearLayoutManager);
        competitionWinnersRv.setAdapter(competitionWinnersAdapter);

        // Set up swipe
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Get fresh data
                dataDownloaded = false;
                downloadCompetitionWinners();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Get the data
        downloadCompetitionWinners();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Make sure downloading is interrupted
        cancelRequests();
    }

    /**
     * Each call made while dataDownloaded is false starts a new request and the spinner; both
     * callbacks stop the spinner, so it ends whichever way the request finishes.
     */
    private void downloadCompetitionWinners() {
        if (!dataDownloaded) {
            Timber.i("downloadCompetitionWinners()");
            swipeRefreshLayout.setRefreshing(true);

            // Get the data
            new CompetitionWinnersRequest() {
                @Override
                public void success(@NonNull CompetitionWinners result) {
                    showCompetitionsWinners(result);
                    // The flag is set only after the data is shown, so a failed attempt leaves it
                    // false and the next onResume or swipe tries again.
                    dataDownloaded = true;

                    swipeRefreshLayout.setRefreshing(false);
                }

                @Override
                public void failure(@NonNull VolleyError volleyError) {
                    Timber.e("Cannot download competition winners, message: %s", volleyError.getMessage());
                    showDownloadingError();

                    swipeRefreshLayout.setRefreshing(false);
                }
            }.start();
        }
    }

    private void cancelRequests() {
        Timber.i("cancelRequests()");
        // Cancellation goes through BDVolley's method for this request type, and the spinner is
        // stopped here directly rather than in a callback.
        BDVolley.cancelCompetitionWinnersLoading();
        swipeRefreshLayout.setRefreshing(false);
    }

    private void showCompetitionsWinners(@NonNull CompetitionWinners competitionWinners) {
        Timber.i("showCompetitionsWinners(%s)", competitionWinners);

        // The header month comes from the result's date string via formatMonth.
        monthTv.setText(formatMonth(competitionWinners.getDate()));
        headerView.setVisibility(View.VISIBLE);
        competitionWinnersRv.setVisibility(View.VISIBLE);

        statusTv.setVisibility(View.GONE);

        competitionWinnersAdapter.setCompetitionWinners(competitionWinners);
    }

    private void showDownloadingError() {
        Timber.i("showDownloadingError()");
        headerView.setVisibility(View.GONE);
        competitionWinnersRv.setVisibility(View.GONE);

        statusTv.setVisibility(View.VISIBLE);
    }

    @NonNull
    private String formatMonth(String dateString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-yyyy", Locale.UK);
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy", Locale.UK);
        String month = "";
        try {
            Date date = dateFormat.parse(dateString);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.MONTH, -1);
            month = monthFormat.format(calendar.getTime());
        } catch (Exception ignored) {
        }
        return month;
    }
}
