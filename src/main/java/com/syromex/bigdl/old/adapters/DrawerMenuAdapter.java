/*
 * Builds the navigation drawer for a signed-in user and handles taps on it. Each list position is
 * the ordinal of a MenuOption. getItemViewType splits the options into section dividers and normal
 * rows, and getView fills normal rows with an icon and a label, highlighting the row whose
 * fragment id equals the activity's current fragment. A tap runs its action after a delay, closes
 * the drawer, then logs a menu view entry. The adapter listens on the app event bus from
 * construction until its DealsActivity is destroyed; wheel countdown, epoints, saved-deal and
 * refresh events redraw the labels.
 */
package com.syromex.bigdl.old.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.events.RefreshMenuEvent;
import com.syromex.bigdl.core.model.Profile;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.utils.BitmapHelper;
import com.syromex.bigdl.core.utils.SimpleActivityLifecycleCallbacks;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.epoints.EpointsData;
import com.syromex.bigdl.data.filter.FilterData;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.data.wheel.WheelData;
import com.syromex.bigdl.old.activities.CategoriesActivity_;
import com.syromex.bigdl.view.deal.list.DealsActivity;
import com.syromex.bigdl.view.deal.list.DealsListFragment;
import com.syromex.bigdl.view.preferences.DealsPrefs_;
import com.syromex.bigdl.view.wheel.WheelActivity;
import com.pgssoft.gimbus.Subscribe;

import org.joda.time.Period;

/**
 * The anonymous menu subclass relies on the protected fields set up here.
 */
public class DrawerMenuAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * Host activity: it supplies the current fragment id used for highlighting and receives
     * showFragment and closeMenu calls, and its destruction ends the event-bus registration.
     */
    protected final DealsActivity activity;
    protected final BaseApp app;
    protected final Resources resources;
    protected final LayoutInflater inflater;
    /**
     * Round-cropped copy of the like_small drawable, decoded once in the constructor.
     */
    protected Bitmap like;

    /**
     * Ordinal order is the drawer order and length, since getItem, getCount and isEnabled index
     * values() by position. The three SECTION_ constants render as dividers that cannot be tapped.
     */
    public enum MenuOption {
        ACTION_DEALS,
        ACTION_STORE,
        ACTION_SAVED,
        SECTION_EPOINTS,
        ACTION_EPOINTS,
        SECTION_WHEEL,
        ACTION_WHEEL,
        ACTION_MESSAGES,
        SECTION_PREFERENCES,
        ACTION_SETTINGS,
        ACTION_LIKES,
        ACTION_HELP,
        ACTION_LOGOUT,
    }

    /**
     * Ordinals serve as ListView view type ids; ListView requires each id from getItemViewType to
     * be below getViewTypeCount, which holds because both come from this enum.
     */
    public enum ItemType {
        NORMAL,
        TWOLINES,
        CHILD,
        SECTION_SETTINGS,
        DIVIDER
    }

    /**
     * Round avatar built by setAccountBitmap; it is replaced on each avatar load or fallback.
     */
    protected Drawable accountPic;
    /**
     * TextView most recently bound to the ACTION_WHEEL row; onWheelCounterEvent writes the
     * countdown or spin count into it.
     */
    protected TextView wheelCounterText;
    /**
     * itemHeight, padding and horizontalPadding are pixel values converted in the constructor from
     * dp integer resources.
     */
    protected final int itemHeight;
    protected final int padding;
    protected final int horizontalPadding;
    protected MemberData memberData;
    protected AnalyticsData analyticsData;
    /**
     * Full-width row layout that is itemHeight pixels tall.
     */
    protected AbsListView.LayoutParams params;

    /**
     * Must receive the DealsActivity that hosts the drawer, because the event-bus registration
     * ends when that same instance is destroyed.
     */
    public DrawerMenuAdapter(@NonNull DealsActivity context) {
        activity = context;
        memberData = MemberData.getInstance();
        analyticsData = AnalyticsData.getInstance();
        app = BaseApp_.getInstance();
        resources = context.getResources();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemHeight = Tools.convertDpToPixel(resources.getInteger(R.integer.menu_item_height), context);
        padding = Tools.convertDpToPixel(resources.getInteger(R.integer.menu_item_padding), context);
        horizontalPadding = Tools.convertDpToPixel(resources.getInteger(R.integer.menu_row_horizontal_padding), context);
        params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight);

        // The decoded bitmap is immediately replaced by its round-cropped version.
        like = BitmapFactory.decodeResource(activity.getResources(),
                R.drawable.like_small);
        like = BitmapHelper.CutRoundImage(like);

        // Registers the @Subscribe handlers below; the lifecycle callback that follows is the only
        // place that unregisters them.
        BaseApp_.eventBus.register(this);
        // Unsubscribe from the event bus once the owning activity is destroyed
        app.registerActivityLifecycleCallbacks(new SimpleActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                // The application reports the destruction of every activity, so this check limits
                // the cleanup to the adapter's own activity. The callback also removes itself so
                // that it does not stay registered.
                if (DrawerMenuAdapter.this.activity == activity) {
                    app.unregisterActivityLifecycleCallbacks(this);
                    BaseApp_.eventBus.unregister(DrawerMenuAdapter.this);
                }
            }
        });
    }

    /**
     * Picks the avatar source in order: with no profile, the male placeholder; with a valid avatar
     * URL, an image loaded through Volley's ImageLoader; otherwise a placeholder chosen by gender.
     * Each path ends in setAccountBitmap, which stores accountPic and refreshes the list.
     */
    public void getAccountPic() {
        Profile userProfile = memberData.getUserProfile();

        if (userProfile == null) {
            setDefaultAvatar(null);
        } else if (userProfile.avatarUrl != null && URLUtil.isValidUrl(userProfile.avatarUrl)) {
            ImageLoader imageLoader = BDVolley.getImageLoader();
            imageLoader.get(userProfile.avatarUrl, getImageListener());
        } else if (userProfile.gender != null) {
            setDefaultAvatar(userProfile.gender);
        } else {
            setDefaultAvatar(null);
        }
    }

    private void setDefaultAvatar(String gender) {

        // Only the exact lowercase string "female" selects the female placeholder; null, any other
        // value or a different letter case get the male one.
        if (gender != null && gender.equals("female")) {
            setAccountBitmap(BitmapFactory.decodeResource(resources, R.drawable.avatar_female_placeholder_small));
        } else {
            setAccountBitmap(BitmapFactory.decodeResource(resources, R.drawable.avatar_male_placeholder_small));
        }
    }

    /**
     * Crops the given bitmap round at the width of the ic_menu_deals drawable, so the avatar
     * matches the menu icon size, then triggers a redraw.
     */
    private void setAccountBitmap(Bitmap bt) {
        // Only the bounds of the menu icon are read, to size the avatar
        BitmapFactory.Options dimensions = new BitmapFactory.Options();
        dimensions.inJustDecodeBounds = true;
        // In bounds-only mode the call returns no bitmap; only dimensions.outWidth is used below.
        BitmapFactory.decodeResource(resources, R.drawable.ic_menu_deals, dimensions);
        Bitmap bitmap = Tools.cropRound(bt, dimensions.outWidth);
        accountPic = new BitmapDrawable(resources, bitmap);
        // The list rebinds its rows so the new avatar can be picked up.
        notifyDataSetChanged();
    }

    /**
     * Both callbacks read the profile again when the response arrives, to choose the fallback
     * placeholder.
     */
    private ImageLoader.ImageListener getImageListener() {
        return new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Profile userProfile = memberData.getUserProfile();
                // ImageLoader calls onResponse right away with a null bitmap when the image is not
                // cached. The placeholder is shown in the meantime, and a later call that carries
                // the loaded bitmap replaces it.
                if (response.getBitmap() != null) {
                    setAccountBitmap(response.getBitmap());
                } else {
                    if (userProfile != null) {
                        setDefaultAvatar(userProfile.gender);
                    } else {
                        setDefaultAvatar(null);
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Profile userProfile = memberData.getUserProfile();
                if (userProfile != null) {
                    setDefaultAvatar(userProfile.gender);
                } else {
                    setDefaultAvatar(null);
                }
            }
        };
    }

    @Override
    public int getItemViewType(int position) {
        // Only the three SECTION_ options map to DIVIDER; every other option is NORMAL.
        MenuOption option = getItem(position);
        if (option == MenuOption.SECTION_PREFERENCES || option == MenuOption.SECTION_WHEEL || option == MenuOption.SECTION_EPOINTS)
            return ItemType.DIVIDER.ordinal();

        return ItemType.NORMAL.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return ItemType.values().length;
    }

    @Override
    public int getCount() {
        return MenuOption.values().length;
    }

    @Override
    public MenuOption getItem(int position) {
        // A position outside 0 to getCount() - 1 throws ArrayIndexOutOfBoundsException.
        return MenuOption.values()[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which stays stable because the options come from a fixed
        // enum.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The view type decides both the layout and the holder class, so a recycled view is reused
        // only when its tag holds the matching holder.
        int typePosition = getItemViewType(position);

        ItemType type = ItemType.values()[typePosition];
        MenuOption option = getItem(position);

        if (type == ItemType.NORMAL) {
            ItemViewHolder viewHolder;

            // A convertView whose tag is not an ItemViewHolder is discarded, and a fresh row is
            // inflated.
            if (convertView != null && convertView.getTag() instanceof ItemViewHolder) {
                viewHolder = (ItemViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.navigation_drawer_item, parent, false);
                viewHolder = new ItemViewHolder(convertView);
            }

            // Text colour and background are reset first because a reused row may still carry the
            // highlight of the option it showed before; the highlighted cases override them below.
            viewHolder.option.setTextColor(resources.getColor(android.R.color.white));
            viewHolder.container.setBackground(null);

            switch (option) {
                case ACTION_LOGOUT:
                    viewHolder.image.setImageResource(R.drawable.ic_menu_logout_white);
                    viewHolder.option.setText(resources.getString(R.string.sign_out));
                    break;
                case ACTION_DEALS:
                    viewHolder.option.setText(resources.getString(R.string.action_deals));
                    // Fragment id 1 is the one onItemClick opens for ACTION_DEALS; when it is
                    // current, the row turns white with blue text and a blue icon. The other
                    // options below follow the same pattern with their own ids.
                    if (activity.getCurrentFragment() == 1) {
                        viewHolder.option.setTextColor(resources.getColor(R.color.background_blue_light));
                        viewHolder.container.setBackgroundColor(resources.getColor(android.R.color.white));
                        viewHolder.image.setImageResource(R.drawable.ic_menu_deals_blue);
                    } else {
                        viewHolder.image.setImageResource(R.drawable.ic_menu_deals_white);
                    }
                    break;
                case ACTION_STORE:
                    viewHolder.option.setText(resources.getString(R.string.action_home_store));

                    if (activity.getCurrentFragment() == 17) {
                        viewHolder.option.setTextColor(resources.getColor(R.color.background_blue_light));
                        viewHolder.container.setBackgroundColor(resources.getColor(android.R.color.white));
                        viewHolder.image.setImageResource(R.drawable.ic_menu_deals_home_blue);
                    } else {
                        viewHolder.image.setImageResource(R.drawable.ic_menu_deals_home_white);
                    }
                    break;
                case ACTION_SAVED:
                    Profile userProfile = memberData.getUserProfile();
                    // With no profile, or with a count of zero, the plain label is used; otherwise
                    // the count is formatted into action_saved_no, so 5 saved deals fills its
                    // placeholder with "5".
                    if (null == userProfile || userProfile.savedDealsCount == 0)
                        viewHolder.option.setText(R.string.action_saved_deals);
                    else
                        viewHolder.option.setText(resources.getString(R.string.action_saved_no, userProfile.savedDealsCount.toString()));
                    if (activity.getCurrentFragment() == 2) {
                        viewHolder.option.setTextColor(resources.getColor(R.color.background_blue_light));
                        viewHolder.container.setBackgroundColor(resources.getColor(android.R.color.white));
                        viewHolder.image.setImageResource(R.drawable.ic_menu_deals_saved_blue);
                    } else {
                        viewHolder.image.setImageResource(R.drawable.ic_menu_deals_saved_white);
                    }
                    break;
                case ACTION_EPOINTS:
                    // The balance is read only for a logged-in user. A balance of 0 or less, or no
                    // login, shows the plain label; a balance of 250 shows as "250".
                    int epoints = 0;
                    if (memberData.isUserLogged()) {
                        epoints = EpointsData.getInstance().getEpointsBalance();
                    }

                    if (epoints > 0) {
                        viewHolder.option.setText(String.format("%d", epoints));
                    } else {
                        viewHolder.option.setText(R.string.action_epoints);
                    }

                    if (activity.getCurrentFragment() == 3) {
                        viewHolder.option.setTextColor(resources.getColor(R.color.background_blue_light));
                        viewHolder.container.setBackgroundColor(resources.getColor(android.R.color.white));
                        viewHolder.image.setImageResource(R.drawable.ic_menu_epoints_blue);
                    } else {
                        viewHolder.image.setImageResource(R.drawable.ic_epoints_logo_white);
                    }
                    break;
                case ACTION_MESSAGES:
                    viewHolder.option.setText(R.string.action_messages);

                    if (activity.getCurrentFragment() == 24) {
                        viewHolder.option.setTextColor(resources.getColor(R.color.background_blue_light));
                        viewHolder.container.setBackgroundColor(resources.getColor(android.R.color.white));
                        viewHolder.image.setImageResource(R.drawable.ic_menu_messages_blue);
                    } else {
                        viewHolder.image.setImageResource(R.drawable.ic_menu_messages_white);
                    }
                    break;
                case ACTION_SETTINGS:
                    viewHolder.option.setText(resources.getString(R.string.action_settings));

                    if (activity.getCurrentFragment() == 6) {
                        viewHolder.option.setTextColor(resources.getColor(R.color.background_blue_light));
                        viewHolder.container.setBackgroundColor(resources.getColor(android.R.color.white));
                        viewHolder.image.setImageResource(R.drawable.ic_menu_settings_blue);
                    } else {
                        viewHolder.image.setImageResource(R.drawable.ic_menu_settings_white);
                    }
                    break;
                case ACTION_LIKES:
                    // Never highlighted, because tapping this option starts a separate activity
                    // rather than a fragment.
                    viewHolder.image.setImageResource(R.drawable.ic_menu_likes_white);
                    viewHolder.option.setText(resources.getString(R.string.set_likes));
                    break;
                case ACTION_HELP:
                    viewHolder.option.setText(resources.getString(R.string.action_help));

                    if (activity.getCurrentFragment() == 4) {
                        viewHolder.option.setTextColor(resources.getColor(R.color.background_blue_light));
                        viewHolder.container.setBackgroundColor(resources.getColor(android.R.color.white));
                        viewHolder.image.setImageResource(R.drawable.ic_menu_help_blue);
                    } else {
                        viewHolder.image.setImageResource(R.drawable.ic_menu_help_white);
                    }
                    break;
                case ACTION_WHEEL:
                    viewHolder.image.setImageResource(R.drawable.ic_menu_wheel_white_2);
                    // The label is updated later by onWheelCounterEvent
                    wheelCounterText = viewHolder.option;
                    // Runs on every bind of this row, so each redraw of the list asks WheelData
                    // for counter events again.
                    WheelData.getInstance().requestCounterEvents();
                    break;
            }
        } else if (type == ItemType.DIVIDER) {
            SectionViewHolder sectionHolder;
            // Divider rows store their holder as the tag, so later binds of a divider reuse the
            // view without inflating it.
            if (convertView != null && convertView.getTag() instanceof SectionViewHolder) {
                sectionHolder = (SectionViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.view_menu_pref_section, parent, false);
                sectionHolder = new SectionViewHolder(convertView);
                convertView.setTag(sectionHolder);
            }

            // Each SECTION_ option picks its own header string, and all three share the
            // view_menu_pref_section layout.
            if (option == MenuOption.SECTION_PREFERENCES) {
                sectionHolder.text.setText(convertView.getContext().getString(R.string.preferences));
            } else if (option == MenuOption.SECTION_WHEEL) {
                sectionHolder.text.setText(convertView.getContext().getString(R.string.action_wheel_header));
            } else if (option == MenuOption.SECTION_EPOINTS) {
                sectionHolder.text.setText(convertView.getContext().getString(R.string.action_epoints));
            }
        } else if (type == ItemType.TWOLINES) {
            TwoLinesViewHolder twoViewHolder;

            if (convertView != null && convertView.getTag() instanceof TwoLinesViewHolder) {
                twoViewHolder = (TwoLinesViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.navigation_drawer_item_two, parent, false);
                twoViewHolder = new TwoLinesViewHolder(convertView);
                convertView.setTag(twoViewHolder);
            }

            twoViewHolder.main.setTextColor(resources.getColor(android.R.color.white));
        } else {
            // Reached only when getItemViewType returns a type with no branch here, such as CHILD
            // or SECTION_SETTINGS.
            throw new IllegalStateException("Unexpected menu action!");
        }

        return convertView;
    }

    /**
     * Without a connection, shows a dialog and starts nothing. Otherwise opens CategoriesActivity_
     * in single preferences mode for the given mode, with the result delivered under
     * DealsListFragment.CHANGE_PREFERENCES.
     */
    private void showSettingsPreferences(String mode) {
        if (!Tools.isConnectedToInternet()) {
            new AlertDialog.Builder(activity)
                    .setMessage("Internet connection is required to set up your Likes & Dislikes")
                    .setNegativeButton(R.string.ok, null).show();
        } else {
            Intent intent = new Intent(activity, CategoriesActivity_.class);
            intent.putExtra("preferences", "true");
            intent.putExtra("preferences_mode",mode);
            intent.putExtra("single", true);
            // Because startActivityForResult is called on the activity, DealsActivity receives the
            // result, not this adapter.
            activity.startActivityForResult(intent, DealsListFragment.CHANGE_PREFERENCES);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Declared final so the delayed Runnable can capture it.
        final MenuOption option = getItem(position);

        // The selected action runs after a short delay, while the menu is closed right away
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stays empty for ACTION_LIKES, so that log path becomes /menu//view. The early
                // returns in the STORE and EPOINTS cases skip the log line altogether.
                String optionName = "";

                switch (option) {
                    case ACTION_LOGOUT:
                        analyticsData.reportEvent(DrawerMenuAdapter.this, R.string.analytics_settings_sign_out);
                        DealsPrefs_ prefs = new DealsPrefs_(app);
                        // The logout flag is always written; the member id is written only when it
                        // is non-null, so a null id leaves any previously stored id in place.
                        prefs.homeStoreLogoutTrigger().put(true);
                        String memberId = memberData.getUserMemberId();
                        if (memberId != null) {
                            prefs.homeStoreLogoutUserId().put(memberId);
                        }

                        FilterData.getInstance().clearAllFiltersAndKeyword();
                        app.logEventAction(Tools.getLogEntry("/logout", "POST"), false);
                        // The activity is finished before tryUploadLogs, so the logout entry
                        // logged just above is already queued when the upload is attempted.
                        activity.finish();
                        app.tryUploadLogs(true);
                        optionName = "sign_out";
                        break;
                    case ACTION_DEALS:
                        // Unlike the anonymous menu, choosing deals here also clears the filters
                        // and keyword before showing fragment 1.
                        FilterData.getInstance().clearAllFiltersAndKeyword();
                        activity.showFragment(1);
                        optionName = "deal_list";
                        break;
                    case ACTION_STORE:
                        // Both the home chain id and the home branch id must be set to show
                        // fragment 17. Otherwise updateHomeChain runs, and the return skips the
                        // menu log.
                        if (memberData.getHomeChainId() != null && memberData.getHomeBranchId() != null) {
                            activity.showFragment(17, false, null);
                            optionName = "home_store";
                        } else {
                            activity.updateHomeChain();
                            return;
                        }
                        break;
                    case ACTION_SAVED:
                        activity.showFragment(2, false, null);
                        optionName = "saved_deals";
                        break;
                    case ACTION_EPOINTS:
                        // Without a profile, the filters are cleared, the user is logged out, and
                        // the return skips the menu log; with a profile, this case only sets the
                        // log name.
                        if (memberData.getUserProfile() == null) {
                            FilterData.getInstance().clearAllFiltersAndKeyword();
                            Tools.LogoutFromDeals();
                            return;
                        }
                        optionName = "epoints";
                        break;
                    case ACTION_MESSAGES:
                        activity.showFragment(24);
                        optionName = "messages";
                        break;
                    case ACTION_SETTINGS:
                        activity.showFragment(6);
                        optionName = "settings";
                        break;
                    case ACTION_LIKES:
                        showSettingsPreferences("likes");
                        break;
                    case ACTION_HELP:
                        activity.showFragment(4);
                        optionName = "help";
                        break;
                    case ACTION_WHEEL:
                        WheelActivity.start(activity);
                        optionName = "wheel";
                        break;
                    default:
                        break;
                }

                // Every case that ends with break reaches this line, including the default.
                app.logEventAction(Tools.getLogEntry("/menu/" + optionName + "/view", "GET"), false);
            }
        }, 300);

        activity.closeMenu();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes ListView ask isEnabled for each position, which keeps the divider
        // rows from being tapped.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Must agree with getItemViewType, which treats the same three SECTION_ options as
        // dividers.
        return MenuOption.values()[position] != MenuOption.SECTION_PREFERENCES &&
                MenuOption.values()[position] != MenuOption.SECTION_WHEEL &&
                MenuOption.values()[position] != MenuOption.SECTION_EPOINTS;
    }

    /**
     * Holds the label, the icon and the row root, whose background carries the highlight.
     */
    private final class ItemViewHolder {
        final TextView option;
        final ImageView image;
        final View container;

        public ItemViewHolder(View convertView) {
            option = (TextView) convertView.findViewById(R.id.text);
            image = (ImageView) convertView.findViewById(R.id.icon);
            container = convertView;
        }
    }

    /**
     * Holder for navigation_drawer_item_two rows; getView sets only the colour of the main text.
     */
    private final class TwoLinesViewHolder {
        final TextView main;
        final TextView second;
        final ImageView image;
        final View container;

        public TwoLinesViewHolder(View convertView) {
            main = (TextView) convertView.findViewById(R.id.main);
            second = (TextView) convertView.findViewById(R.id.second);
            image = (ImageView) convertView.findViewById(R.id.icon);
            container = convertView;
        }
    }

    /**
     * Holds the header label of a divider row.
     */
    private final class SectionViewHolder {
        private final TextView text;

        public SectionViewHolder(View convertView) {
            text = (TextView) convertView.findViewById(R.id.text_section);
        }
    }

    @Subscribe
    protected void onWheelCounterEvent(WheelData.WheelCounterEvent event) {
        if (wheelCounterText != null) {
            WheelData wheelData = WheelData.getInstance();
            // -1 means no countdown is running
            if (event.millisUntilFinished == WheelData.WheelCounterEvent.NO_COUNTDOWN) {
                if (memberData.isUserLogged() && wheelData.canPlay()) {
                    int sc = wheelData.getSpinCount();
                    // A count of 1 gives "1 spin available" and a count of 3 gives "3 spins
                    // available".
                    wheelCounterText.setText(String.format("%s %s available", sc, sc > 1 ? "spins" : "spin"));
                } else {
                    wheelCounterText.setText(R.string.action_wheel);
                }
            } else {
                // A Period built from a millisecond duration fills only hours, minutes and
                // seconds, so 3,725,000 ms shows "Next spin in: 01:02:05". A duration over a day
                // keeps counting hours, for example 90,000,000 ms shows "25:00:00".
                Period p = new Period(event.millisUntilFinished);
                wheelCounterText.setText(String.format("Next spin in: %02d:%02d:%02d", p.getHours(), p.getMinutes(), p.getSeconds()));
            }
        }
    }

    @Subscribe
    protected void onEpointsBalanceChangedEvent(EpointsData.EpointsBalanceChangedEvent event) {
        notifyDataSetChanged();
    }

    @Subscribe
    protected void onDealSaveStateChangedEvent(MemberData.DealSaveStateChangedEvent event) {
        // The saved-deal count in the ACTION_SAVED label comes from the profile, so the row is
        // redrawn whenever a deal is saved or unsaved.
        notifyDataSetChanged();
    }

    @Subscribe
    protected void onRefreshMenuEvent(RefreshMenuEvent event) {
        // Lets other code force a full redraw of the menu.
        notifyDataSetChanged();
    }
}
