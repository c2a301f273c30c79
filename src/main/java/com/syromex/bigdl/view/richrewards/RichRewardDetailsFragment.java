/*
 * Shows the detail screen for a rich reward opened from prizes or deals. It copies the reward's
 * products into a local list and moves the selected product to the front. That list goes to
 * RichRewardDetailsAdapter, so the header always describes the selected product while the bottom
 * price bar and claim button follow selectedId. The fragment acts as the adapter's click listener:
 * tapping a product makes it the selection, and claim buttons open the claim form. The save-deal
 * row asks MemberData to save or remove the deal, and its result arrives later as a
 * DealSaveStateChangedEvent. From deals the fragment also offers a share action that first
 * downloads the deal image into a temporary file.
 */
package com.syromex.bigdl.view.richrewards;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.model.Product;
import com.syromex.bigdl.core.model.RichReward;
import com.syromex.bigdl.core.model.RichRewardEntryPoint;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.view.BaseActivity;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.syromex.bigdl.data.deal.ShareHelper;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.extra.utils.BDUtils;
import com.syromex.bigdl.view.login.LoginActivity_;
import com.pgssoft.gimbus.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

import timber.log.Timber;

@EFragment(R.layout.fragment_rich_reward_details)
@GoogleAnalyticsScreen(R.string.analytics_screen_rr_product_page)
public class RichRewardDetailsFragment extends BaseFragment implements RichRewardDetailsAdapter.OnClickListener {

    /**
     * Request code for the login flow started from the login dialog; onLoginResult handles its
     * result.
     */
    private static final int RC_LOGIN = 11000;
    private static final int MENU_SHARE = Menu.FIRST;

    @ViewById(R.id.recyclerDetails)
    RecyclerView recyclerDetails;

    @ViewById(R.id.textOldPrice)
    TextView textOldPrice;

    @ViewById(R.id.textCurrentPrice)
    TextView textCurrentPrice;

    @ViewById(R.id.buttonClaim)
    Button claimButton;

    @ViewById(R.id.progress_bar)
    ProgressBar progressBar;

    @ViewById(R.id.productsInfoTv)
    TextView productsInfoTv;

    @FragmentArg
    RichReward richReward;

    /**
     * -1 means no product was chosen by the caller, and initializeFirst then selects the first
     * product.
     */
    @FragmentArg
    int selectedId = -1;

    @FragmentArg
    RichRewardEntryPoint richRewardEntryPoint = RichRewardEntryPoint.PRIZES;

    @FragmentArg
    String prizeId;

    @FragmentArg
    Deal deal;

    /**
     * The same list object is passed to the adapter, so its order decides what the header shows;
     * index 0 is always the selected product.
     */
    ArrayList<Product> dataset;

    RichRewardDetailsAdapter richRewardDetailsAdapter;

    @Bean
    protected MemberData memberData;

    @Bean
    protected AnalyticsData analyticsData;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and can add the share item.
        setHasOptionsMenu(true);
    }

    @AfterViews
    void afterViews() {
        // When only a deal is passed, the reward is taken from it. A reward must be available
        // after this, and it needs at least one product, because the next lines read products and
        // dataset.get(0).
        if (deal != null && richReward == null) {
            richReward = deal.richReward;
        }

        // A copy is used so that reordering on selection does not change the reward's own product
        // list.
        dataset = new ArrayList<>(richReward.products);
        initializeFirst();
        refreshView(dataset.get(0));
        recyclerDetails.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The save row starts hidden; for the deals entry point onResume replaces HIDDEN with
        // SAVED or UNSAVED, which inserts the row.
        richRewardDetailsAdapter = new RichRewardDetailsAdapter(getActivity(), dataset, richReward, SaveState.HIDDEN, this);
        recyclerDetails.setAdapter(richRewardDetailsAdapter);

        if (richRewardEntryPoint == RichRewardEntryPoint.DEALS) {
            productsInfoTv.setVisibility(View.GONE);
            claimButton.setText(R.string.rr_buy);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the saved state is read again from MemberData after returning
        // from another screen such as login.
        if (richRewardEntryPoint == RichRewardEntryPoint.DEALS && deal != null) {
            boolean isDealInBucket = memberData.isDealASavedDeal(deal.id);
            richRewardDetailsAdapter.setSaveState(isDealInBucket ? SaveState.SAVED : SaveState.UNSAVED);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the progress bar and cancels any pending image load for the share target, so its
        // callbacks do not start sharing while the fragment is paused.
        progressBar.setVisibility(View.GONE);
        Glide.clear(sharedImageTarget);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The share item is only added for the deals entry point, the only case where a deal is
        // expected.
        if (richRewardEntryPoint == RichRewardEntryPoint.DEALS) {
            menu.add(Menu.NONE, MENU_SHARE, Menu.FIRST, R.string.action_share)
                    .setIcon(R.drawable.ic_action_share)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case MENU_SHARE:
                if (memberData.isUserLogged()) {
                    shareDeal();
                } else {
                    // The login screen is started without a request code, so after logging in the
                    // user must tap share again.
                    LoginActivity_.intent(this).start();
                }
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onClaimClick(Product item) {
        analyticsData.reportEvent(this, R.string.analytics_rr_product_page_claim);
        // The deal id is null when the reward came from prizes.
        String dealId = deal != null ? deal.id : null;
        // This form is started from the activity without a request code, so onResult is not
        // reached from this path, unlike the bottom claim button.
        RichRewardFormActivity_.intent(getActivity()).prizeId(prizeId).dealId(dealId).richRewardEntryPoint(richRewardEntryPoint).richReward(richReward).product(item).start();
    }

    @Override
    public void onItemClick(Product item) {
        // The tapped product moves to the front so the header shows it, and the bottom prices are
        // refreshed from the new first item.
        makeFirst(item);
        getActivity().setTitle(item.name);
        refreshView(dataset.get(0));
    }

    @Override
    public void onSaveDealClicked(RichRewardDetailsFragment.SaveState saveState) {
        if (!memberData.isUserLogged()) {
            LoginActivity_.intent(this).start();
        } else {
            switch (saveState) {
                case SAVED:
                    // When offline nothing is sent and the state stays as it was. Otherwise the
                    // row switches to PENDING, which disables the button until the result event
                    // comes back.
                    if (Tools.isConnectedToInternet()) {
                        richRewardDetailsAdapter.setSaveState(SaveState.PENDING);
                        // The class name is passed as a tag so onDealSaveStateChangedEvent can
                        // recognise replies to its own requests.
                        memberData.removeDealFromSaved(getClass().getName(), deal.id, deal.closestStore);
                    }
                    break;

                case UNSAVED:
                    if (Tools.isConnectedToInternet()) {
                        richRewardDetailsAdapter.setSaveState(SaveState.PENDING);
                        memberData.saveDealInProfile(getClass().getName(), deal.id, deal.closestStore);
                    }
                    break;

                default:
                    // Do not do anything
            }
        }
    }

    @Subscribe
    protected void onDealSaveStateChangedEvent(MemberData.DealSaveStateChangedEvent event) {
        // Events are only handled while resumed, for this class's tag and for the same deal id.
        // Events that arrive while paused are dropped, and onResume then reads the state again.
        if (isResumed() && getClass().getName().equals(event.tag) && TextUtils.equals(deal.id, event.dealId)) {
            if (event.saved) {
                // A failed save puts the row back to UNSAVED, and a failed removal below puts it
                // back to SAVED, so the button returns to its state before the request.
                if (event.error) {
                    richRewardDetailsAdapter.setSaveState(SaveState.UNSAVED);
                } else {
                    showCrouton(R.string.rr_saved, BaseActivity.CROUTON_DEFAULT);
                    richRewardDetailsAdapter.setSaveState(SaveState.SAVED);
                }
            } else {
                if (event.error) {
                    richRewardDetailsAdapter.setSaveState(SaveState.SAVED);
                } else {
                    showCrouton(R.string.rr_deleted, BaseActivity.CROUTON_DEFAULT);
                    richRewardDetailsAdapter.setSaveState(SaveState.UNSAVED);
                }
            }
        }
    }

    /**
     * For example, products with ids [5, 8, 9] and selectedId 9 become [9, 5, 8], and the title is
     * set to product 9's name. If the match is already first or nothing matches, the order stays
     * the same.
     */
    private void initializeFirst() {
        if(dataset==null)
            dataset = new ArrayList<>(richReward.products);
        if(selectedId==-1 && dataset.size()!=0)
            selectedId = dataset.get(0).id;
        for(int i=0; i<dataset.size(); i++){
            Product p = dataset.get(i);
            // The index check skips makeFirst when the selected product is already at index 0.
            if(p.id == selectedId && i>0){
                makeFirst(p);
                getActivity().setTitle(p.name);
                break;
            }
        }
    }

    /**
     * Moves the item to index 0 and makes it the selection used by the bottom claim button. Before
     * the adapter is attached (during initializeFirst), getAdapter returns null and no notify is
     * sent.
     */
    private void makeFirst(Product item){
        if(dataset==null)
            dataset = new ArrayList<>(richReward.products);
        dataset.remove(item);
        dataset.add(0,item);
        RichRewardDetailsAdapter adapter = (RichRewardDetailsAdapter) recyclerDetails.getAdapter();
        selectedId = item.id;
        if(adapter!=null)
            adapter.notifyDataSetChanged();
    }

    private void refreshView(Product p){
        // The full class name is needed because android.text.TextUtils is imported under the same
        // simple name.
        com.syromex.bigdl.core.utils.TextUtils.formatOldCurrentPrices(textOldPrice, textCurrentPrice, p.price, p.rrp);
    }

    /**
     * Kept in a field so one target is reused for every share and can be cleared in onPause.
     */
    private SimpleTarget<Bitmap> sharedImageTarget = new SimpleTarget<Bitmap>() {

        @Override
        public void onLoadStarted(Drawable placeholder) {
            super.onLoadStarted(placeholder);
            progressBar.setVisibility(View.VISIBLE);
            // The old temporary image is deleted when a new load starts, so a stale image from an
            // earlier share is not sent if this load fails.
            deleteOldSharedImageFromCache();
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            // The bitmap is written as a JPEG at quality 100. On IOException a partly written file
            // is deleted, and the finally block still shares the deal, without the image in that
            // case.
            File imageFile = ShareHelper.getTempImageFile(getContext());

            try {
                FileOutputStream out = new FileOutputStream(imageFile);
                resource.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            } catch (IOException e) {
                if (imageFile.exists()) {
                    imageFile.delete();
                }
            } finally {
                progressBar.setVisibility(View.GONE);
                ShareHelper.share(getContext(), deal);
            }
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            super.onLoadFailed(e, errorDrawable);
            progressBar.setVisibility(View.GONE);
            // If the image cannot be loaded, the deal is still shared, just without an image.
            ShareHelper.share(getContext(), deal);
        }
    };

    @Click(R.id.buttonClaim)
    void onClaimClick() {
        if (!memberData.isUserLogged()) {
            showLoginDialog();
        } else {
            startFormActivity();
        }
    }

    private void showLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_rr_login, null);
        Button signInButton = (Button) view.findViewById(R.id.sign_in_button);
        Button cancelButton = (Button) view.findViewById(R.id.cancel_button);

        builder.setView(view);

        final AlertDialog alertDialog = builder.create();
        signInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // The dialog is dismissed before the login flow starts, and the result comes back
                // under RC_LOGIN.
                BDUtils.startLoginFlowForResult(RichRewardDetailsFragment.this, RC_LOGIN);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    private void startFormActivity() {
        Product product = null;

        // Looks up the selected product by id. product is left null only when the dataset is
        // empty, which leads to the toast below.
        for(int i=0; i<dataset.size(); i++){
            product = dataset.get(i);
            if(product.id == selectedId){
                break;
            }
        }

        if(product != null){
            String dealId = deal != null ? deal.id : null;
            // Request code 2453 sends the form's result to onResult.
            RichRewardFormActivity_.intent(this).prizeId(prizeId).dealId(dealId).richRewardEntryPoint(richRewardEntryPoint).richReward(richReward).product(product).startForResult(2453);
        } else {
            Toast.makeText(getContext(), R.string.rr_cannot_get_product, Toast.LENGTH_SHORT).show();
        }
    }

    public void shareDeal() {
        // With an image URL, sharing happens later in the target callbacks after the download;
        // without one, the stale temporary file is removed and the deal is shared at once.
        if (!TextUtils.isEmpty(deal.imageUrl)) {
            Glide.with(getContext()).load(deal.imageUrl).asBitmap().into(sharedImageTarget);
        } else {
            deleteOldSharedImageFromCache();
            ShareHelper.share(getContext(), deal);
        }
    }

    private void deleteOldSharedImageFromCache() {
        File imageFile = ShareHelper.getTempImageFile(getContext());
        if (imageFile.exists()) {
            imageFile.delete();
        }
    }

    @OnActivityResult(2453)
    void onResult(int resultCode, Intent data) {
        // Result code 3453 from the claim form closes the host activity; any other result leaves
        // the screen open.
        if (resultCode == 3453) {
            getActivity().finish();
        }
    }

    @OnActivityResult(RC_LOGIN)
    void onLoginResult(int resultCode) {
        Timber.i("onLoginResult(%s)", resultCode);

        // After a successful login the claim continues straight to the form; a cancel shows a
        // message, and any other result code is ignored.
        if (resultCode == Activity.RESULT_OK && dataset.size()>0 ) {
            startFormActivity();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            showCrouton(R.string.login_canceled, CROUTON_DEFAULT);
        }
    }

    /**
     * HIDDEN removes the save row from the adapter, and PENDING marks a save or remove request
     * that has not yet been answered.
     */
    enum SaveState {
        HIDDEN, SAVED, PENDING, UNSAVED
    }
}
