/*
 * Fills the top card of a deal detail screen from a Deal: title, description, type colour, promo,
 * dates, image, badges and an embedded map of the closest store. It then turns button clicks into
 * calls on listeners and callbacks that the host registers. initialize must run first because it
 * sets the deal type and creates the map fragment, and later methods read both. After that, the
 * host drives the card through the setCoupon*, save-state and store-state methods. The store
 * button's text doubles as state: empty text means location works, so a click goes to the store
 * listener; any message sends the click to the GPS listener.
 */
package com.syromex.bigdl.view.deal.detail;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.model.DealLocation;
import com.syromex.bigdl.core.model.SavingStructure;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.utils.permissions.EasyPermissions;
import com.syromex.bigdl.data.deal.DealsData;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.view.deal.list.DealItemRenderer;

import java.util.ArrayList;
import java.util.Collections;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;

import timber.log.Timber;

@EViewGroup(R.layout.deal_detail_top_card)
public class DealDetailTopCard extends FrameLayout {

    /**
     * Constant used to tag the branch map fragment.
     */
    public static final String GO_TO_STORE_MAP_TAG = "DealDetailTopCard.GO_TO_STORE_MAP_TAG";

    /**
     * Visible only when the deal's hotUkDeal flag is set.
     */
    @ViewById(R.id.hot_uk_deals_logo)
    protected View hotUkDeals;

    @ViewById(R.id.detail_header_text)
    protected TextView detailHeaderText;

    @ViewById(R.id.deal_added)
    protected TextView dealAdded;

    @ViewById(R.id.deal_expire)
    protected TextView dealExpire;

    @ViewById(R.id.deal_header)
    protected View header;

    @ViewById(R.id.deal_image)
    protected ImageView dealImage;

    @ViewById(R.id.deal_image_container)
    protected FrameLayout dealImageContainer;

    @ViewById(R.id.detail_description_text)
    protected TextView detailDescriptionText;

    @ViewById(R.id.deal_type)
    protected TextView dealType;

    @ViewById(R.id.deal_promo)
    protected TextView dealPromo;

    @ViewById(R.id.save_button)
    protected Button saveButton;

    @ViewById(R.id.upload_receipt_button)
    protected Button uploadReceiptButton;

    @ViewById(R.id.headerDivider)
    protected View divider;

    @ViewById(R.id.exclusiveText)
    protected TextView exclusiveText;

    /**
     * Whole store-map block; hidden for "web" deals, pure-play deals and when coupon location is
     * disabled.
     */
    @ViewById(R.id.go_to_store_map_section)
    protected View storeMapSection;

    /**
     * Map container inside the section; hidden while location is off or no store exists, even when
     * the section shows.
     */
    @ViewById(R.id.go_to_store_map)
    protected View storeMapContainer;

    /**
     * Its text is read by storeButonWithMapOnClick: empty text routes clicks to storeListener,
     * otherwise to gpsListener.
     */
    @ViewById(R.id.go_to_store_button2)
    protected TextView storeButtonWithMap;

    /**
     * Main action button; its label and enabled state depend on the deal type and on which
     * coupon-state method ran last.
     */
    @ViewById(R.id.coupon_button)
    protected Button couponButton;

    @ViewById(R.id.coupon_button_message)
    protected TextView couponButtonMessage;

    @ViewById(R.id.coupon_subtext)
    protected TextView couponSubtext;

    /**
     * Login state gates the coupon and save clicks and the epoints badge.
     */
    @Bean
    protected MemberData memberData;

    @Bean
    protected LocationData locationData;

    /**
     * Map fragment for showing the branch location.
     */
    protected BranchMapFragment branchMapFragment;

    /**
     * Null until setDealType runs; setEpointsBadge, locationEnabled and couponButtonOnClick (when
     * logged in) read it, so they depend on initialize having run.
     */
    private String type = null;

    /**
     * Set by setCouponLocationDisabled and cleared by setCouponAvail; while true, coupon clicks go
     * to gpsListener instead of cuponListener.
     */
    private boolean couponLocationDisabled = false;

    /**
     * Host receiver for login prompts and image clicks; every use checks for null.
     */
    private CallbackInterface callbacks;

    private View.OnClickListener uploadReceiptListener;

    private View.OnClickListener saveListener;

    private View.OnClickListener cuponListener;

    private View.OnClickListener webListener;

    private View.OnClickListener storeListener;

    /**
     * Shared fallback for the store and coupon buttons when location or permission is missing.
     */
    private View.OnClickListener gpsListener;

    /**
     * Only the XML inflation constructor; the card stays empty until initialize is called.
     */
    public DealDetailTopCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Requires the bound views, so call it after inflation; it must also precede setDealLocation,
     * locationEnabled and the click paths that read type.
     */
    public void initialize(@NonNull final FragmentActivity fragmentActivity,
                           Deal deal,
                           DealLocation closestStore,
                           LatLng userPosition) {

        // 220dp in pixels; at a density of 3.0 the cap is 660px.
        final int dealImageDimensionLimit = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                220,
                fragmentActivity.getResources().getDisplayMetrics());

        // Keeps the image square at half the header width, capped. A 1080px header gives 540px; a
        // 1600px header gives 800, capped to 660 at density 3.0. The listener is never removed, so
        // this runs on every layout pass.
        dealImageContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int dealImageDimension = header.getMeasuredWidth() / 2;
                if (dealImageDimension > dealImageDimensionLimit) {
                    dealImageDimension = dealImageDimensionLimit;
                }
                dealImageContainer.getLayoutParams().width = dealImageDimension;
                dealImageContainer.getLayoutParams().height = dealImageDimension;
            }
        });

        // The support manager keeps fragments across configuration changes, so the lookup by tag
        // below can reuse an existing map.
        final FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();

        // restore map fragment
        branchMapFragment = (BranchMapFragment) fragmentManager.findFragmentByTag(GO_TO_STORE_MAP_TAG);

        // create map
        if (branchMapFragment == null) {
            // New map centred on the user at zoom 12; closestStore is the selected store and the
            // only store shown, or there are no stores when it is null.
            branchMapFragment = BranchMapFragment_.builder()
                                        .initialZoom(12)
                                        .initialPosition(userPosition)
                                        .padding(8)
                                        .userLocation(userPosition)
                                        .selectedDealStore(closestStore)
                                        .showInfoWindowOnSelectedStore(true)
                                        .allDealStores(closestStore == null ? null : new ArrayList<>(Collections.singletonList(closestStore)))
                                        .build();

            // Replaces anything already in the container; commit is asynchronous, so the fragment
            // is not attached yet when the next lines run.
            fragmentManager.beginTransaction()
                    .replace(R.id.go_to_store_map, branchMapFragment, GO_TO_STORE_MAP_TAG)
                    .commit();
        }

        // Set on both new and restored fragments, so the map settings below apply in either case.
        branchMapFragment.setBranchMapListener(new BranchMapFragment.BranchMapListener() {
            @Override
            public void onMapReady(@NonNull GoogleMap map) {
                if (EasyPermissions.hasPermissions(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // the my-location layer may only be enabled with the location permission granted
                    map.setMyLocationEnabled(true);
                }

                final UiSettings settings = map.getUiSettings();
                // Hides the built-in recentre button; the user's location dot, if enabled above,
                // still shows.
                settings.setMyLocationButtonEnabled(false);
            }

            @Override
            public void onDealLocationMarkerClick(@NonNull DealLocation clickedLocation) {
                //nothing
            }
        });

        // setDealType must run before setEpointsBadge, which reads type.
        setDetailHeader(deal.title);
        setDetailDescription(deal.description);
        setDealType(deal.type);
        setupImage(deal.imageUrl);
        setDealPromo(deal.savingStructure);
        setExpiry(deal.validTo);
        setAdded(deal.publicationDate);
        showExclusive(deal.exclusive);
        // Starts the coupon button disabled at 40% opacity, overriding the full opacity
        // setDealType set; the host must call setCouponEnabled to activate it.
        setCouponDisabled();
        // The transition URL comes from a string resource and is matched as a substring of the
        // clickout URL.
        setEpointsBadge(fragmentActivity.getString(R.string.epoints_transition), deal.clickoutUrl);
        setUploadReceiptVisibility(deal.epointsAwarded);
        hotUkDeals.setVisibility(deal.hotUkDeal ? VISIBLE : GONE);
    }

    /**
     * Restyles the coupon button as an epoints badge only for non-coupon deals whose clickout URL
     * contains the transition URL, and only for a logged-in member who uses epoints.
     */
    private void setEpointsBadge(@NonNull final String transitionUrl, @Nullable String clickoutUrl) {
        if (!type.equals("coupon")
                && clickoutUrl != null
                && memberData.isUserLogged()
                && memberData.getUserUsesEpoints()
                && clickoutUrl.contains(transitionUrl)) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) couponButton.getLayoutParams();
            // Removing the LEFT_OF constraint frees the button from the sibling it was anchored
            // against, so it can widen for the logo.
            layoutParams.removeRule(RelativeLayout.LEFT_OF);

            // The same 10dp value serves as side padding and as the gap between label and logo.
            int paddingInPx = Tools.convertDpToPixel(10, getContext());
            couponButton.setPadding(paddingInPx, 0, paddingInPx, 0);
            final Drawable epointsLogo = ContextCompat.getDrawable(getContext(), R.drawable.ic_epoints_logo_white_big);
            String bottomMessage = getContext().getString(R.string.bottom_text_epoints);
            couponButton.setCompoundDrawablesWithIntrinsicBounds(null, null, epointsLogo, null);
            couponButton.setCompoundDrawablePadding(paddingInPx);
            couponButtonMessage.setText(bottomMessage);
            couponButtonMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only ever hides the button; otherwise the layout's visibility stays. The Boolean is unboxed,
     * so a null value throws NullPointerException.
     */
    private void setUploadReceiptVisibility(Boolean epointsAwarded) {
        if (!epointsAwarded) {
            uploadReceiptButton.setVisibility(GONE);
        }
    }

    /**
     * Needs the map fragment created by initialize. It replaces the map's stores with just
     * closestStore (or none) and passes closestStore to selectDealLocation even when null.
     */
    public void setDealLocation(@Nullable DealLocation closestStore) {

        // Uses the last known location rather than a fresh fix.
        branchMapFragment.userLocation = locationData.getLastKnownLocation();
        branchMapFragment.setDealStores(closestStore == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(closestStore)));
        branchMapFragment.selectDealLocation(closestStore);
    }

    /**
     * Sets location info. Should be called after {@link #initialize(FragmentActivity, Deal, DealLocation, LatLng)}
     */
    @UiThread
    public void locationEnabled(boolean enabled) {

        // "web" deals never show the map, even with location on.
        storeMapContainer.setVisibility((enabled && !type.equals("web")) ? VISIBLE : GONE);

        // Clearing the text is what routes the next store-button click to storeListener.
        if (enabled) {
            // location is enabled, so we can use it to show branch information
            storeButtonWithMap.setText(null);
        }
        else if (!EasyPermissions.hasPermissions(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            storeButtonWithMap.setText(getContext().getString(R.string.enable_location));
        } else {
            storeButtonWithMap.setText(getContext().getString(R.string.turn_location_on));
        }
    }

    /**
     * Disables the button while waiting; showGoToStore re-enables it and clears the text.
     */
    @UiThread
    public void waitForLocation() {
        storeButtonWithMap.setEnabled(false);
        storeButtonWithMap.setText(getContext().getString(R.string.waiting_for_location));
    }

    @Click(R.id.deal_image)
    protected void dealImageClick() {
        if (callbacks != null) {
            callbacks.onDealImageClick();
        }
    }

    /**
     * The text check relies on locationEnabled and showGoToStore clearing it. Any message
     * (permission, services off, waiting, no store) falls through to gpsListener if one is set.
     */
    @Click(R.id.go_to_store_button2)
    public void storeButonWithMapOnClick(View v) {

        // TODO: handling text on button in code, make it robust
        if (storeListener != null && TextUtils.isEmpty(storeButtonWithMap.getText())) {
            // has a store listener AND location is working
            storeListener.onClick(v);
        }
        else if (gpsListener != null) {
            // has an error (no location, no permission), the gpsListener will handle this
            gpsListener.onClick(v);
        }
    }

    /**
     * A logged-out user always gets onLoginByCoupon. A logged-in user with a coupon deal and
     * cuponListener gets the coupon action, or the GPS fallback while location is disabled. Any
     * other type, or a coupon deal without cuponListener, goes to webListener. With type still
     * null, nothing happens.
     */
    @Click(R.id.coupon_button)
    public void couponButtonOnClick(View v) {
        Timber.d("clicked coupon");
        if (!memberData.isUserLogged()) {
            if (callbacks != null) {
                callbacks.onLoginByCoupon();
            }

        } else if (type != null) {
            if ((type.equals("coupon")) && cuponListener != null) {

                if (!couponLocationDisabled) {
                    cuponListener.onClick(v);
                } else if (gpsListener != null) {
                    gpsListener.onClick(v);
                }
            } else if (webListener != null) {
                webListener.onClick(v);
            }
        }
    }

    /**
     * When logged out and no callbacks are registered, the click still reaches saveListener.
     */
    @Click(R.id.save_button)
    public void saveButtonOnClick(View v) {
        if (!memberData.isUserLogged() && callbacks != null) {
            callbacks.onLoginBySave();
        } else if (saveListener != null) {
            saveListener.onClick(v);
        }
    }

    @Click(R.id.upload_receipt_button)
    public void uploadReceiptClick(View v) {
        if (uploadReceiptListener != null) {
            uploadReceiptListener.onClick(v);
        }
    }


    public void setCallbackActions(CallbackInterface callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * storeListener fires only while the store button has empty text.
     */
    public void setStoreButtonClickListener(OnClickListener clickListener) {
        storeListener = clickListener;
    }

    public void setCouponButtonClickListener(OnClickListener clickListener) {
        cuponListener = clickListener;
    }

    public void setSaveButtonClickListener(OnClickListener clickListener) {
        saveListener = clickListener;
    }

    public void setUploadReceiptButtonClickListener(OnClickListener uploadReceiptListener) {
        this.uploadReceiptListener = uploadReceiptListener;
    }

    public void setWebButtonClickListener(OnClickListener clickListener) {
        webListener = clickListener;
    }

    /**
     * Also used by couponButtonOnClick while couponLocationDisabled is true.
     */
    public void setStoreGPSSettingsClickListener(OnClickListener clickListener) {
        gpsListener = clickListener;
    }

    /**
     * Resets the coupon button to full opacity, hides its message, then picks colour and label by
     * type. "coupon" and any unlisted type keep the coupon colour, and an unlisted type leaves the
     * button label unchanged.
     */
    public void setDealType(@NonNull String type) {
        dealType.setVisibility(VISIBLE);
        dealType.setText(Tools.translateDealType(type));
        this.type = type;
        couponButton.setAlpha(1.0f);
        // Default colour for "coupon" and any type the switch does not list.
        int color = getResources().getColor(R.color.list_type_coupon);
        couponButtonMessage.setVisibility(View.GONE);

        switch (type) {
            case "event":
                color = getResources().getColor(R.color.list_type_event);
                couponButton.setText(getResources().getString(R.string.go_to_website));
                break;
            case "in_store":
                color = getResources().getColor(R.color.list_type_in_store);
                couponButton.setText(getResources().getString(R.string.go_to_website));
                break;
            case "web":
                color = getResources().getColor(R.color.list_type_web);
                couponButton.setText(getResources().getString(R.string.go_to_website));
                break;
            case "web_in_store":
                color = getResources().getColor(R.color.list_type_web_in_store);
                couponButton.setText(getResources().getString(R.string.go_to_website));
                break;
            case "coupon":
                couponButton.setText(getResources().getString(R.string.unlock_coupon));
                break;
        }

        // Only the text colours go grey for "web"; the divider and exclusive badge below still use
        // the type colour.
        dealType.setTextColor(checkWebTextColor(color, type));
        dealPromo.setTextColor(checkWebTextColor(color, type));
        couponSubtext.setTextColor(checkWebTextColor(color, type));
        divider.setBackgroundColor(color);
        exclusiveText.setBackgroundColor(color);
        couponButton.setVisibility(VISIBLE);

        // Hides the store map for pure web deals; every other type shows it again.
        if ("web".equals(type))
            storeMapSection.setVisibility(GONE);
        else
            storeMapSection.setVisibility(VISIBLE);
    }

    /**
     * Returns grey for "web" deals and the given colour for any other type.
     */
    @ColorInt
    private int checkWebTextColor(@ColorInt int color, @NonNull String type) {
        if ("web".equals(type))
            return getResources().getColor(R.color.text_grey);
        else
            return color;
    }

    /**
     * INVISIBLE keeps the badge's space, so the header layout doesn't shift between exclusive and
     * regular deals.
     */
    public void showExclusive(boolean visible) {
        exclusiveText.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * Shows the placeholder icon first; a null or invalid URL leaves it in place, otherwise the
     * image loads asynchronously.
     */
    public void setupImage(@Nullable String url) {
        dealImage.setImageResource(R.drawable.icon);
        dealImage.setVisibility(VISIBLE);

        if (url != null && URLUtil.isValidUrl(url)) {
            BDVolley.getImageLoader().get(url, getImageListener());
        }
    }

    @NonNull
    private ImageLoader.ImageListener getImageListener() {
        // Volley's ImageLoader can report an uncached image immediately with a null bitmap before
        // the real one arrives, so the null check keeps the placeholder until then. Errors also
        // leave the placeholder.
        return new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap() != null) {
                        dealImage.setImageBitmap(response.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            };
    }

    public void setDetailHeader(String detailHeader) {
        detailHeaderText.setText(detailHeader);
    }

    /**
     * The text set here is saved as the tag by makeTextViewResizable on first use, and the read
     * more/less toggles restore the full text from it.
     */
    public void setDetailDescription(String description) {
        detailDescriptionText.setText(description);
        detailDescriptionText.invalidate();
        // Collapses the description to two lines with a clickable expand link once layout has run.
        makeTextViewResizable(detailDescriptionText, 2, getContext().getString(R.string.read_more), true);
    }

    public void setDealPromo(SavingStructure savingStructure) {
        // A null structure leaves the previous promo text; a structure that formats to null clears
        // it.
        if (savingStructure != null) {
            String savingStructureString = DealsData.getInstance().formatSavingStructure(savingStructure);
            if (savingStructureString != null) {
                // The formatted string is parsed as HTML, so markup in it renders as styling.
                dealPromo.setText(Html.fromHtml(savingStructureString));
            } else {
                dealPromo.setText("");
            }
        }
    }

    /**
     * The 0.4 opacity marks the disabled state; setCouponEnabled and setDealType restore 1.0.
     */
    public void setCouponDisabled() {
        couponButton.setEnabled(false);
        couponButton.setAlpha(0.4f);
    }

    public void setCouponEnabled() {
        couponButton.setEnabled(true);
        couponButton.setAlpha(1.0f);
    }

    public void setAsSaved() {
        saveButton.setAlpha(1.0f);
        saveButton.setText(R.string.remove_from_saved);
    }

    public void setAsNotSaved() {
        saveButton.setAlpha(1.0f);
        saveButton.setText(getResources().getString(R.string.save_the_deal));
    }

    /**
     * 0.6 opacity marks a save in progress; setAsSaved, setAsNotSaved and setSaveUser restore full
     * opacity.
     */
    public void setSavingPending() {
        saveButton.setAlpha(0.6f);
        saveButton.setText(getContext().getString(R.string.saving_pending_button));
    }

    public void setSaveUser() {
        saveButton.setAlpha(1.0f);
        setSaveEnabled(true);
    }

    /**
     * Passing true enables the button and false disables it.
     */
    public void savingButtonEnabled(boolean lock) {
        saveButton.setEnabled(lock);
    }

    /**
     * validTo is epoch milliseconds; the renderer compares it with the current time. A null value
     * leaves the previous text.
     */
    public void setExpiry(@Nullable Long validTo) {
        if (validTo != null) {
            dealExpire.setText(DealItemRenderer.appendValidTo(new SpannableStringBuilder(), new DateTime(), new DateTime(validTo)));
        }
    }

    /**
     * Skips when the added-date view is not bound as well as when the date is null.
     */
    public void setAdded(@Nullable Long publicationDate) {
        if (publicationDate != null && dealAdded != null) {
            dealAdded.setText(DealItemRenderer.appendAddedAgo(new SpannableStringBuilder(), new DateTime(), new DateTime(publicationDate)));
        }
    }

    public void setCouponPending() {
        couponButton.setVisibility(View.VISIBLE);
        couponButton.setText(R.string.deal_detail_coupon_pending);
        couponButtonMessage.setVisibility(View.GONE);
    }

    public void setCouponNotAvail(@Nullable String message) {
        couponButton.setVisibility(View.VISIBLE);
        couponButton.setText(R.string.deal_detail_coupon_not_available);
        couponButtonMessage.setText(message);
        couponButtonMessage.setVisibility(VISIBLE);
    }

    public void setCouponNotAvailUnloged() {
        couponButton.setVisibility(View.VISIBLE);
        couponButton.setText(R.string.deal_detail_sign_in_for_coupons);
        couponButtonMessage.setVisibility(View.GONE);
    }

    public void setCouponAvail() {
        couponButton.setVisibility(View.VISIBLE);
        couponButton.setText(getResources().getString(R.string.unlock_coupon));
        couponButtonMessage.setVisibility(View.GONE);
        couponLocationDisabled = false;
    }

    /**
     * Besides relabelling, it flags coupon clicks to go to gpsListener and hides the store map
     * section.
     */
    public void setCouponLocationDisabled() {
        couponButton.setVisibility(View.VISIBLE);
        couponButton.setText(R.string.enable_location);
        couponButtonMessage.setVisibility(View.GONE);
        couponLocationDisabled = true;
        storeMapSection.setVisibility(View.GONE);
    }

    /**
     * Online-only presentation: no store map, the coupon subtext shown, and the button labelled
     * for the website.
     */
    public void showPureplay() {
        storeMapSection.setVisibility(View.GONE);
        couponSubtext.setVisibility(View.VISIBLE);
        couponButton.setVisibility(View.VISIBLE);
        couponButton.setText(R.string.deal_card_go_to_website);
        couponButtonMessage.setVisibility(View.GONE);
    }

    /**
     * Has no effect for "web" deals. Clearing the text and enabling the button re-arms the
     * storeListener route.
     */
    public void showGoToStore() {
        if (!"web".equals(type)) {
            storeMapContainer.setVisibility(View.VISIBLE);
            storeMapSection.setVisibility(View.VISIBLE);
            storeButtonWithMap.setEnabled(true);
            storeButtonWithMap.setText(null);
        }
    }

    /**
     * The section stays visible to show the disabled "no store" message while the map itself is
     * hidden.
     */
    public void setNoStore() {
        storeMapContainer.setVisibility(GONE);
        storeMapSection.setVisibility(View.VISIBLE);
        storeButtonWithMap.setEnabled(false);
        storeButtonWithMap.setText(R.string.no_store_deals);
    }

    /**
     * Hides the button; the text and 0.6 opacity only matter if something shows it again.
     */
    public void setNoWebRetailers() {
        couponButton.setVisibility(View.GONE);
        couponButton.setText(R.string.no_retailer_deals);
        couponButton.setAlpha(0.6f);
        Timber.d("no web retailers");
    }

    public View getDealImageView() {
        return dealImage;
    }

    /**
     * Truncates tv to maxLine lines and appends expandText as a link; -1 shows the full text. The
     * first call stores the untruncated text in the tag, and later calls keep that tag. The
     * listener removes itself on its first layout and re-adds itself only while no layout exists
     * yet.
     */
    public void makeTextViewResizable(final TextView tv, final int maxLine, final String expandText, final boolean viewMore) {

        if (tv.getTag() == null) {
            tv.setTag(tv.getText());
        }
        ViewTreeObserver vto = tv.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                ViewTreeObserver obs = tv.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);
                // maxLine 0 keeps the first line minus room for the link: a line ending at 40 with
                // an expandText of length 9 keeps 32 characters plus a space and the link.
                if (maxLine == 0) {
                    int lineEndIndex = tv.getLayout().getLineEnd(0);
                    String text = tv.getText().subSequence(0, lineEndIndex - expandText.length() + 1) + " " + expandText;
                    tv.setText(text);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setText(addClickablePartTextViewResizable(Html.fromHtml(tv.getText().toString()), tv, expandText,
                            viewMore), TextView.BufferType.SPANNABLE);
                } else if (maxLine > 0 && tv.getLineCount() >= maxLine) {
                    int lineEndIndex = tv.getLayout().getLineEnd(maxLine - 1);
                    String text = tv.getText().toString();

                    try {
                        // Nine more characters are reserved for the ellipsis and space. A line-2
                        // end of 80 with expandText of length 9 keeps 63 characters. If the index
                        // goes negative, the exception is swallowed and the whole text is kept.
                        text = text.substring(0, lineEndIndex - expandText.length() + 1 - 9);
                    } catch (StringIndexOutOfBoundsException e) {
                        //nothing
                    }

                    // Cuts back to the last word boundary before adding the ellipsis; text without
                    // spaces gets no ellipsis.
                    int lastSpace = text.lastIndexOf(' ');

                    if (lastSpace != -1) {
                        text = text.substring(0, lastSpace) + getContext().getString(R.string.ellipsis);
                    }

                    text = text + " " + expandText;

                    tv.setText(text);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    // The plain text is reparsed as HTML before the span is added, so markup
                    // characters in the description are interpreted.
                    tv.setText(addClickablePartTextViewResizable(Html.fromHtml(tv.getText().toString()), tv, expandText,
                            viewMore), TextView.BufferType.SPANNABLE);
                } else if (tv.getLayout() == null) {
                    tv.getViewTreeObserver().addOnGlobalLayoutListener(this);
                } else {
                    // Covers short text and the expanded (-1) case. The link is appended only when
                    // it is the read-less text, so short descriptions show no "read more" link.
                    int lineEndIndex = tv.getLayout().getLineEnd(tv.getLayout().getLineCount() - 1);
                    String text = tv.getText().subSequence(0, lineEndIndex).toString()
                            + ((expandText.equals(getContext().getString(R.string.read_less))) ? " " + expandText : "");
                    tv.setText(text);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setText(addClickablePartTextViewResizable(Html.fromHtml(tv.getText().toString()), tv, expandText,
                            viewMore), TextView.BufferType.SPANNABLE);
                }
            }
        });

    }

    /**
     * Makes the first occurrence of spanableText clickable. A click restores the full text from
     * the tag and calls makeTextViewResizable again, expanded with a read-less link when viewMore
     * is true, otherwise collapsed to two lines with read-more.
     */
    private SpannableStringBuilder addClickablePartTextViewResizable(final Spanned strSpanned
                              , final TextView tv
                              , final String spanableText
                              , final boolean viewMore) {
        String str = strSpanned.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(strSpanned);

        if (str.contains(spanableText)) {
            ssb.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    if (viewMore) {
                        // setLayoutParams requests a new layout, so the listener registered by the
                        // following makeTextViewResizable call gets a pass to run on.
                        tv.setLayoutParams(tv.getLayoutParams());
                        tv.setText(tv.getTag().toString(), TextView.BufferType.SPANNABLE);
                        tv.invalidate();
                        makeTextViewResizable(tv, -1, getContext().getString(R.string.read_less), false);
                    } else {
                        tv.setLayoutParams(tv.getLayoutParams());
                        tv.setText(tv.getTag().toString(), TextView.BufferType.SPANNABLE);
                        tv.invalidate();
                        makeTextViewResizable(tv, 2, getContext().getString(R.string.read_more), true);
                    }

                }
            }, str.indexOf(spanableText), str.indexOf(spanableText) + spanableText.length(), 0);

        }
        return ssb;

    }



    /**
     * Implemented by the host screen; the card calls these only when they are set.
     */
    public interface CallbackInterface {

        /**
         * Called when a logged-out user taps the coupon button.
         */
        void onLoginByCoupon();

        /**
         * Called when a logged-out user taps save and callbacks are set.
         */
        void onLoginBySave();

        /**
         * The main photo of the deal was clicked.
         */
        void onDealImageClick();
    }

}
