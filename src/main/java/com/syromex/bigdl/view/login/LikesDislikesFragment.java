/*
 * Shows a grid of shopping categories where the user marks each one as liked or disliked, then
 * saves the choice and reports the outcome to the host activity. When the views are ready, the
 * category list is taken from the app-wide cache or, if that is still null, fetched with a
 * progress dialog; the adapter is then filled from the user profile. Taps change the shared likes
 * and dislikes sets, which the save path sends through the member data bean. The reply comes back
 * as a bus event that is matched by tag before the host callback is called.
 */
package com.syromex.bigdl.view.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.Category;
import com.syromex.bigdl.core.model.Profile;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.syromex.bigdl.data.category.CategoriesRequest;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.old.adapters.LikesDislikesAdapter;
import com.pgssoft.gimbus.Subscribe;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FromHtml;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_likes_dislikes)
@GoogleAnalyticsScreen(R.string.analytics_screen_likes)
public class LikesDislikesFragment extends BaseFragment {

    /**
     * Maps category ids to drawable resources for the adapter's tiles; it is filled once in the
     * static block and passed to every adapter this fragment builds.
     */
    protected static final Map<String, Integer> images = new HashMap<String, Integer>();
    /**
     * Fixed display order: the index of an id here becomes its category's position, for example
     * "travel" at index 12.
     */
    protected final static String[] cat = new String[]{
            "food-and-drink", "men-fashion", "women-fashion", "eating-out",
            "health-and-beauty", "electronics", "sports-and-fitness", "books-and-stationary",
            "entertainment", "gift", "home", "parent-and-kids", "travel",
            "auto", "education", "finances", "pets"};

    static {
        images.put("food-and-drink", R.drawable.foodanddrink);
        images.put("women-fashion", R.drawable.womansfashion);
        images.put("men-fashion", R.drawable.mensfashion);
        images.put("eating-out", R.drawable.eatingout);
        images.put("health-and-beauty", R.drawable.healthandbeauty);
        images.put("electronics", R.drawable.electronics);
        images.put("sports-and-fitness", R.drawable.sportsandfitness);
        images.put("books-and-stationary", R.drawable.books);
        images.put("entertainment", R.drawable.entertainment);
        images.put("gift", R.drawable.gifts);
        images.put("home", R.drawable.home);
        images.put("parent-and-kids", R.drawable.parentandkids);
        images.put("travel", R.drawable.travel);
        images.put("auto", R.drawable.auto);
        images.put("finances", R.drawable.finance);
        images.put("education", R.drawable.education);
        images.put("pets", R.drawable.pets);
    }

    /**
     * Live selection state shared with the adapter, which gets these same set objects; kept sorted
     * and free of duplicate ids.
     */
    public final TreeSet<String> likes = new TreeSet<String>();
    public final TreeSet<String> dislikes = new TreeSet<String>();

    @ViewById(R.id.grid_preferences) protected GridView list;
    @FromHtml(R.string.like_info_one) @ViewById(R.id.info_text_one) protected TextView infoTextOne;
    @FromHtml(R.string.like_info_two) @ViewById(R.id.info_text_two) protected TextView infoTextTwo;
    @ViewById(R.id.info_container) protected ViewGroup croutonContainer;

    @Bean protected MemberData memberData;
    @Bean protected AnalyticsData analyticsData;

    private ProgressDialog progressDialog;
    private LikesDislikesCallback listener;

    /**
     * Builds the progress dialog here so both the load and save paths can show it; the adapter is
     * set only after categories exist, either already cached or after loadCategories succeeds.
     */
    @AfterViews void afterViews() {

        progressDialog = new ProgressDialog(getActivity(), R.style.bigdl_dialog);

        if (BaseApp_.getInstance().categories == null) {
            progressDialog.show();
            progressDialog.setContentView(
                            new ProgressBar(getActivity()),
                            new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT)
            );
            loadCategories();
        } else if (list != null) {
            list.setAdapter(buildPreferencesAdapter());
        }
    }

    /**
     * Reports the save event, then starts the update request; the host is notified only later,
     * from the bus event.
     */
    @Click(R.id.skip_btn) void onSaveButtonClick() {
        analyticsData.reportEvent(this, R.string.analytics_likes_save);
        sendRegisterRequest();
    }

    /**
     * Reports the skip event and tells the host right away, without sending the current likes or
     * dislikes.
     */
    @Click(R.id.done_btn) void onSkipButtonClisk() {
        analyticsData.reportEvent(this, R.string.analytics_likes_skip);
        listener.onLikesDislikesUpdated();
    }


    /**
     * Requires the host context to implement LikesDislikesCallback, so later calls on listener can
     * rely on it; any other context fails here with a ClassCastException naming it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (LikesDislikesCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement LikesDislikesCallback");
        }
    }

    /**
     * Fetches categories once, gives each a position from the cat array, sorts them and caches
     * them app-wide so later fragments skip the request.
     */
    private void loadCategories() {
        new CategoriesRequest() {

            @Override public void success(Category[] categories) {
                super.success(categories);

                // Ids not found in cat are given position 0, the same as "food-and-drink", so they
                // sort beside it according to Category's own ordering.
                for (Category category : categories) {
                    for (int j = 0; j < cat.length; j++) {
                        if (category.id.equals(cat[j])) {
                            category.position = j;
                            break;
                        }
                    }
                    if (category.position == null) {
                        category.position = 0;
                    }
                }

                Arrays.sort(categories);
                BaseApp_.getInstance().categories = categories;

                // The view may be gone by the time the reply arrives, so the grid is only updated
                // when it still exists; the dialog is dismissed either way.
                if (list != null) {
                    LikesDislikesAdapter adp = buildPreferencesAdapter();
                    list.setAdapter(adp);
                    list.setSelection(categories.length - 1);
                    list.setSelection(0);
                }

                progressDialog.dismiss();
            }

            // On failure nothing is cached and no adapter is set, so the grid stays empty and the
            // next afterViews call tries again.
            @Override public void failure() {
                super.failure();
                progressDialog.dismiss();
                showCrouton("Problem occurred, try to change preferences later", CROUTON_ERROR);
            }
        }.start();
    }

    /**
     * Passes the fragment's persistent tag with the sets so the matching reply event can be picked
     * out below.
     */
    private void sendRegisterRequest() {
        progressDialog.show();
        progressDialog.setContentView(
                new ProgressBar(getActivity()),
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
        );
        memberData.updateLikedCategories(getUniqueAndPersistentTag(), likes, dislikes);
    }

    /**
     * Other senders' update events are ignored by the tag check; a match closes the dialog and
     * hands success or failure to the host.
     */
    @Subscribe private void onLikedCategoriesUpdatedEvent(MemberData.LikedCategoriesUpdatedEvent event) {
        if (getUniqueAndPersistentTag().equals(event.tag)) {
            progressDialog.dismiss();
            if (!event.error) {
                listener.onLikesDislikesUpdated();
            } else {
                listener.onLikesDislikesUpdateFailed();
            }
        }
    }

    /**
     * Resets both sets from the stored profile before building the adapter, so earlier unsaved
     * taps are dropped each time the grid is rebuilt.
     */
    private LikesDislikesAdapter buildPreferencesAdapter() {

        Profile profile = memberData.getUserProfile();

        likes.clear();
        likes.addAll(profile.likes);

        dislikes.clear();
        dislikes.addAll(profile.dislikes);

        return new LikesDislikesAdapter(likes, dislikes, images) {

            @Override public void onClickElement(
                    int pos, Preferences preference, PreferenceViewHolder vh) {

                Category category = null;

                // Finds the category for the tapped tile by id; with duplicate ids the last match
                // wins, and an unknown id leaves category null and the tap does nothing.
                for (Category cat : BaseApp_.getInstance().categories) {
                    if (cat.id.equals(vh.getId())) {
                        category = cat;
                    }
                }

                if (category != null) {

                    // A tap toggles one state and clears the other: a Like on a liked id returns
                    // it to DEFAULT, while a Like on a disliked id moves it from dislikes to
                    // likes; Dislike works the same way in the other direction.
                    if (preference == Preferences.LIKE) {
                        if (likes.contains(category.id)) {
                            likes.remove(category.id);
                            vh.updateView(Preferences.DEFAULT, false);
                        } else {
                            dislikes.remove(category.id);
                            likes.add(category.id);
                            vh.updateView(Preferences.LIKE, false);
                        }
                    } else {
                        if (dislikes.contains(category.id)) {
                            dislikes.remove(category.id);
                            vh.updateView(Preferences.DEFAULT, false);
                        } else {
                            likes.remove(category.id);
                            dislikes.add(category.id);
                            vh.updateView(Preferences.DISLIKE, false);
                        }
                    }

                }
            }
        };
    }

    /**
     * Implemented by the host activity, which onAttach checks; it receives the result of a save or
     * a skip.
     */
    public interface LikesDislikesCallback {
        void onLikesDislikesUpdated();
        void onLikesDislikesUpdateFailed();
    }

}
