/*
 * Lets the user mark categories as liked or disliked and saves that choice. On resume it reuses
 * app.categories if they are cached. Otherwise it loads them behind a spinner, orders them by the
 * fixed cat array and caches them on the application before binding the grid. Building the adapter
 * reseeds likes and dislikes from the stored profile, and taps then move ids between the two sets
 * so that they never overlap. Save sends both sets through MemberData under this activity's tag,
 * and the matching LikedCategoriesUpdatedEvent either closes the screen with RESULT_OK or shows an
 * error crouton.
 */
package com.syromex.bigdl.old.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.model.Category;
import com.syromex.bigdl.core.model.Profile;
import com.syromex.bigdl.core.view.BaseActivity;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.data.category.CategoriesRequest;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.old.adapters.PreferencesAdapter;
import com.pgssoft.gimbus.Subscribe;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.FromHtml;
import org.androidannotations.annotations.ViewById;

@EActivity
public class CategoriesActivity extends ToolbarActivity {


    /**
     * Drawable for each category id, handed to PreferencesAdapter; the literal keys are already
     * lower case, so toLowerCase leaves them unchanged.
     */
    final protected static Map<String, Integer> images = new HashMap<>();
    // Display order applied to the categories received from the server.
    final protected static String[] cat;

    /**
     * Sorted, duplicate-free sets of the ids chosen in this session; buildPreferencesAdapter
     * overwrites both from the profile, so unsaved taps are lost whenever the adapter is rebuilt.
     */
    final public TreeSet<String> likes = new TreeSet<>();
    final public TreeSet<String> dislikes = new TreeSet<>();
    @App
    BaseApp app;
    @ViewById(R.id.grid_preferences)
    protected GridView list;
    @ViewById(R.id.info_text_one)
    @FromHtml(R.string.like_info_one)
    protected TextView infoTextOne;
    @ViewById(R.id.info_text_two)
    @FromHtml(R.string.like_info_two)
    protected TextView infoTextTwo;
    @ViewById(R.id.info_container)
    protected ViewGroup croutonContainer;
    @Bean
    protected MemberData memberData;
    /**
     * Created lazily in onResume and shared by loading and saving; sendRegisterRequest relies on
     * onResume having run first.
     */
    private ProgressDialog progressDialog;

    static {
        images.put("food-and-drink".toLowerCase(), R.drawable.foodanddrink);
        images.put("women-fashion".toLowerCase(), R.drawable.womansfashion);
        images.put("men-fashion".toLowerCase(), R.drawable.mensfashion);
        images.put("eating-out".toLowerCase(), R.drawable.eatingout);
        images.put("health-and-beauty".toLowerCase(), R.drawable.healthandbeauty);
        images.put("electronics".toLowerCase(), R.drawable.electronics);
        images.put("sports-and-fitness".toLowerCase(), R.drawable.sportsandfitness);
        images.put("books-and-stationary".toLowerCase(), R.drawable.books);
        images.put("entertainment".toLowerCase(), R.drawable.entertainment);
        images.put("gift".toLowerCase(), R.drawable.gifts);
        images.put("home".toLowerCase(), R.drawable.home);
        images.put("parent-and-kids".toLowerCase(), R.drawable.parentandkids);
        images.put("travel".toLowerCase(), R.drawable.travel);
        images.put("auto".toLowerCase(), R.drawable.auto);
        images.put("finances".toLowerCase(), R.drawable.finance);
        images.put("education".toLowerCase(), R.drawable.education);
        images.put("pets".toLowerCase(), R.drawable.pets);

        // Only this array sets the display order, and it differs from the order of the images map:
        // "men-fashion" comes before "women-fashion" and "education" before "finances".
        cat = new String[]{
                "food-and-drink",
                "men-fashion", "women-fashion",
                "eating-out",
                "health-and-beauty",
                "electronics",
                "sports-and-fitness",
                "books-and-stationary",
                "entertainment",
                "gift",
                "home",
                "parent-and-kids",
                "travel",
                "auto",
                "education",
                "finances",
                "pets"
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Personalise your deals list");
        }

        // The back arrow leaves with RESULT_CANCELED and sends nothing.
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_preferences_selection;
    }

    @Override
    protected boolean isToolbarMandatory() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.bigdl_dialog);
        }
        // Once categories are cached on the application, later resumes skip the request and only
        // rebuild the adapter.
        if (app.categories == null) {
            progressDialog.show();
            progressDialog.setContentView(new ProgressBar(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            loadCategories();
        } else {
            if (list != null) {


                PreferencesAdapter adp = buildPreferencesAdapter();

                list.setAdapter(adp);
            }
        }
    }

    @Click(R.id.btn_save)
    protected void onSaveButtonClick() {

        sendRegisterRequest();
    }

    private void loadCategories() {

        new CategoriesRequest() {
            @Override
            public void success(Category[] categories) {
                super.success(categories);

                // Each category's position is its index in cat; for example, "eating-out" gets 3.
                // Ids that are absent from cat get 0 and so tie with "food-and-drink" when sorted.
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
                // Sorting uses Category's own compareTo, which acts on the positions assigned
                // above.
                Arrays.sort(categories);
                app.categories = categories;

                if (list != null) {

                    PreferencesAdapter adp = buildPreferencesAdapter();

                    list.setAdapter(adp);
                    // Scrolls to the last item and then back to the first, which leaves the grid
                    // showing its top row.
                    list.setSelection(categories.length - 1);
                    list.setSelection(0);
                }
                progressDialog.dismiss();
            }

            @Override
            public void failure() {
                super.failure();
                progressDialog.dismiss();
                // categories stay null after a failure, so the next onResume tries the request
                // again.
                showCrouton("Problem occurred, try to change preferences later", BaseActivity.CROUTON_ERROR);
            }
        }.start();

    }

    @Override
    public ViewGroup getViewForCroutonBind() {
        return croutonContainer;
    }

    private void sendRegisterRequest() {
        progressDialog.show();
        progressDialog.setContentView(new ProgressBar(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The tag lets the event handler ignore update events that were started by other screens.
        memberData.updateLikedCategories(getUniqueAndPersistentTag(), likes, dislikes);
    }

    @Subscribe
    private void onLikedCategoriesUpdatedEvent(MemberData.LikedCategoriesUpdatedEvent event) {
        // An event with another tag is ignored outright, so the spinner stays up until this
        // screen's own event arrives.
        if (!getUniqueAndPersistentTag().equals(event.tag)) {
            return;
        }

        progressDialog.dismiss();

        // On error the activity stays open with the sets intact, so the user can press Save again.
        if (!event.error) {
            setResult(RESULT_OK, null);
            finish();
        } else {
            showCrouton("Failed to upload preferences change!", CROUTON_ERROR);
        }
    }

    private PreferencesAdapter buildPreferencesAdapter() {
        final Profile profile = memberData.getUserProfile();
        likes.clear();
        likes.addAll(profile.likes);

        dislikes.clear();
        dislikes.addAll(profile.dislikes);

        PreferencesAdapter adp = new PreferencesAdapter(this, CategoriesActivity.images) {


            @Override
            public void onClickElement(int pos, Preferences preference, PreferenceViewHolder vh) {
                // A linear scan over the cached categories; if no id matches vh.getId(), the tap
                // does nothing, and if several match, the last one wins.
                Category category = null;
                for (Category cat : app.categories) {
                    if (cat.id.equals(vh.getId())) {
                        category = cat;
                    }
                }
                if (category != null) {
                    // Tapping LIKE on a liked id resets it to DEFAULT; otherwise the id moves from
                    // dislikes to likes. For example, "pets" in dislikes followed by a LIKE tap
                    // ends with "pets" only in likes. Any other preference value takes the
                    // mirrored dislike branch.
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
        return adp;
    }
}
