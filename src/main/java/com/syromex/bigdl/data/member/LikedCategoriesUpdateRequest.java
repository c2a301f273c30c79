/*
 * PUT of the member's complete liked and disliked category sets. The old sets are used only to
 * build a change summary for the action log. The request body always carries the full new lists,
 * while the log records just what was added or removed.
 */
package com.syromex.bigdl.data.member;

import android.support.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.core.utils.Tools;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikedCategoriesUpdateRequest extends BaseAuthenticatedRequest<String> {

    @NonNull
    private final Set<String> likes;

    @NonNull
    private final Set<String> dislikes;

    @NonNull
    private final Set<String> oldLikes;

    @NonNull
    private final Set<String> oldDislikes;

    /**
     * All four inputs are copied into HashSets, so duplicates collapse and later changes to the
     * caller's collections do not affect the request.
     */
    public LikedCategoriesUpdateRequest(@NonNull Collection<String> likes, @NonNull Collection<String> dislikes,
                                        @NonNull Collection<String> oldLikes, @NonNull Collection<String> oldDislikes) {

        super("members/me/profile/categories", null, Request.Method.PUT, String.class);
        this.likes = new HashSet<>(likes);
        this.dislikes = new HashSet<>(dislikes);
        this.oldLikes = new HashSet<>(oldLikes);
        this.oldDislikes = new HashSet<>(oldDislikes);

    }

    @Override
    public void start() {
        super.start();
        //report the action, with the changes against the previous state
        BaseApp_.getInstance().logEventAction(
                Tools.getLogEntry(buildStatsJSON(), "/members/me/profile/categories", "PUT"), false);

    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // The body is the full new state, not the difference. Empty sets give empty arrays.
        return buildBodyJSON().toString().getBytes();
    }

    /**
     * Additions appear as plain ids and removals with a leading minus. Example: old likes {a, b}
     * and new likes {b, c} give likes ["c", "-a"]. Unchanged sets give empty arrays.
     */
    private JSONObject buildStatsJSON() {

        JSONObject resultJSON = new JSONObject();
        JSONArray likesJSON = new JSONArray();
        JSONArray dislikesJSON = new JSONArray();

        // HashSet iteration order is unspecified, so the order of entries within each array is not
        // fixed.
        for (String like : likes) {
            if (!oldLikes.contains(like)) likesJSON.put(like);
        }
        for (String oldLike : oldLikes) {
            if (!likes.contains(oldLike)) likesJSON.put("-" + oldLike);
        }
        for (String dislike : dislikes) {
            if (!oldDislikes.contains(dislike)) dislikesJSON.put(dislike);
        }
        for (String oldDislike : oldDislikes) {
            if (!dislikes.contains(oldDislike)) dislikesJSON.put("-" + oldDislike);
        }
        try {
            resultJSON.put("likes", likesJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            resultJSON.put("dislikes", dislikesJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJSON;

    }

    private JSONObject buildBodyJSON() {

        JSONObject resultJSON = new JSONObject();
        JSONArray likesJSON = new JSONArray();
        JSONArray dislikesJSON = new JSONArray();

        for (String like : likes) {
            likesJSON.put(like);
        }
        for (String dislike : dislikes) {
            dislikesJSON.put(dislike);
        }
        try {
            resultJSON.put("likes", likesJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            resultJSON.put("dislikes", dislikesJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJSON;

    }

}
