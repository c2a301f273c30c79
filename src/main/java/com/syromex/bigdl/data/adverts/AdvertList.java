/*
 * Response body for the adverts endpoint, plus the advert entry, which converts to and from a
 * single "target|image" string so it can be kept in a string set.
 */
package com.syromex.bigdl.data.adverts;

import android.support.annotation.NonNull;

import java.util.List;

public class AdvertList {
    public List<Advert> adverts;

    static class Advert {
        public String targetUrl; //where the ad points
        public String imageUrl; //image resource

        public Advert() { }

        public Advert(String targetUrl, String imageUrl) {
            this.targetUrl = targetUrl;
            this.imageUrl = imageUrl;
        }

        @NonNull
        public String toStorageString() {
            return targetUrl + "|" + imageUrl;
        }

        @NonNull
        public static Advert fromStorageString(@NonNull String storageString) {
            // The pipe is escaped because split takes a regex; "a|b" gives targetUrl "a" and
            // imageUrl "b".
            String[] divided = storageString.split("\\|");

            return new Advert(divided[0], divided[1]);
        }
    }
}
