/*
 * Keeps a rotating list of adverts in shared preferences and posts them one by one as
 * NextAdvertEvent on the event bus. The list is refreshed from the server at most once a day
 * unless a refresh is forced. A successful refresh stamps the refresh time, stores the adverts
 * that have both URLs as a sorted set of storage strings, resets the rotation index and warms the
 * image loader cache. emitNextAdvert reads the stored set back in its sorted order and advances a
 * saved index, so the rotation continues across launches.
 */
package com.syromex.bigdl.data.adverts;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.data.BaseDataProvider;
import com.syromex.bigdl.view.preferences.AdvertPrefs_;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.joda.time.DateTime;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class AdvertData extends BaseDataProvider {
    /**
     * 86,400,000 ms; adverts older than this are fetched again.
     */
    private static final long CACHE_VALID_TIME = TimeUnit.DAYS.toMillis(1);

    @Pref
    protected AdvertPrefs_ prefs;

    public void update() {
        // Skips the request while the stored list is still fresh.
        if (isUpdateNeeded()) {
            updateAdvertList(false);
        }
    }

    public void forceUpdate() { updateAdvertList(false); }

    /**
     * With a fresh list it emits straight from storage; otherwise it emits only after a successful
     * response that holds at least one advert.
     */
    public void updateAndEmitNext() {
        if (!isUpdateNeeded()) {
            emitNextAdvert();
        } else {
            updateAdvertList(true);
        }
    }

    private void updateAdvertList(final boolean emit) {
        AdvertRequest r = new AdvertRequest(new Response.Listener<AdvertList>() {
            @Override
            public void onResponse(AdvertList advertList) {
                // A response without an adverts list changes nothing, so the timestamp stays old
                // and the next update tries again.
                if (advertList.adverts != null) {
                    prefs.lastAdvertsRefresh().put(DateTime.now().getMillis()); //treat empty responses as valid until next try
                    saveAdverts(advertList.adverts);
                    prefetchImages(advertList.adverts);

                    if (emit && advertList.adverts.size() > 0) {
                        emitNextAdvert();
                    }
                }
            }
        });

        r.start();
    }

    /**
     * Loads each image through the shared loader only to fill its cache; the results are just
     * logged.
     */
    private void prefetchImages(List<AdvertList.Advert> adverts) {
        for (AdvertList.Advert adv : adverts) {
           if (TextUtils.isEmpty(adv.imageUrl)) continue;
           BDVolley.getImageLoader().get(adv.imageUrl, new ImageLoader.ImageListener() {
               @Override
               public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                   Timber.d("GOT IMAGE ADD");
               }

               @Override
               public void onErrorResponse(VolleyError volleyError) {

               }
           });
        }
    }

    private void saveAdverts(List<AdvertList.Advert> adverts) {
        // The TreeSet drops duplicate adverts and fixes the sorted order that buildAdvertList
        // later reads back.
        Set<String> advSet = new TreeSet<>();
        for (AdvertList.Advert adv : adverts) {
            // Adverts missing either URL are left out, since the storage string needs both parts.
            if (!TextUtils.isEmpty(adv.targetUrl) && !TextUtils.isEmpty(adv.imageUrl)) {
                advSet.add(adv.toStorageString());
            }
        }

        // The index resets so the rotation starts from the first advert of the new list.
        prefs.currentAdvertisement().put(0);
        prefs.advertList().put(advSet);
    }


    private List<AdvertList.Advert> buildAdvertList() {
        List<AdvertList.Advert> adverts = new ArrayList<>();
        Set<String> advSet = prefs.advertList().get();
        if (advSet != null) {
            for (String adv : advSet) {
                adverts.add(AdvertList.Advert.fromStorageString(adv));
            }
        }

        return adverts;
    }

    private void emitNextAdvert() {
        List<AdvertList.Advert> adverts = buildAdvertList();
        if (adverts.size() == 0) return;

        int currentPref = prefs.currentAdvertisement().get();
        // Wraps round: with 3 stored adverts and a saved index of 3, advert 0 is emitted and 1 is
        // saved.
        if (currentPref >= adverts.size()) {
            currentPref = 0;
        }

        AdvertList.Advert advert = adverts.get(currentPref);
        BaseApp_.eventBus.post(new NextAdvertEvent(advert.targetUrl, advert.imageUrl));
        prefs.currentAdvertisement().put(currentPref + 1);
    }


    private boolean isUpdateNeeded() {
        // Example: a refresh 23 hours ago gives 82,800,000 ms, under the limit, so no update is
        // needed unless the list was never stored.
        return DateTime.now().getMillis() - prefs.lastAdvertsRefresh().get() > CACHE_VALID_TIME ||
                prefs.advertList().get() == null;
    }

    /**
     * Event payload carrying the click target and the image of the advert to show.
     */
    public static class NextAdvertEvent {
        @NonNull
        public final String targetUrl;

        @NonNull
        public final String imageUrl;

        public NextAdvertEvent(@NonNull String targetUrl, @NonNull String imageUrl) {
            this.targetUrl = targetUrl;
            this.imageUrl = imageUrl;
        }
    }
}
