/*
 * Backs an expandable list of deal filters. updateFacets reads facets from FilterData, sorts them,
 * puts an "all" option at the front of each list, and adds three synthetic groups: sort, distance
 * and location. Each row is bound to a view holder chosen by facet name. Taps then change the
 * shared Facet selections or FilterData, and the listener is told so it can reload. A running
 * counter, filterSelected, tracks how many filters are active across all of these paths. Refreshes
 * are debounced on the main looper. No group appears until updateFacets has filled the facet list.
 */
package com.syromex.bigdl.view.deal.list;

import android.content.Context;
import android.location.Address;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Facet;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.syromex.bigdl.data.filter.FilterData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter for the filter panel. Groups are Facet objects, and children are the facet's enabled
 * option strings or one custom editor row. The analytics annotation supplies the screen that
 * reportEvent calls from this adapter are attributed to.
 */
@GoogleAnalyticsScreen(R.string.analytics_screen_deals_list)
public class FilterExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Group names, compared with equals against Facet.name; they decide sorting, row type, "all"
     * handling and group order.
     */
    public static final String CATEGORY_NAME = "Category";
    public static final String DEAL_TYPE_NAME = "Deal Type";
    public static final String RETAILER_NAME = "Chain";
    public static final String VALID_TO_NAME = "Valid to";
    public static final String DISTANCE_NAME = "Distance";
    public static final String LOCATION_NAME = "Location";
    public static final String SORT_BY_NAME = "Sort by";
    /**
     * Child view types returned by getChildType; the list widget expects every type to fall in the
     * range 0 to CHILD_TYPE_COUNT minus 1, so the count must stay one above the highest type.
     */
    public static final int CHILD_NORMAL = 0;
    public static final int CHILD_LOCATION = 1;
    public static final int CHILD_DISTANCE = 2;
    public static final int CHILD_SORT = 3;
    public static final int CHILD_RETAILER = 4;
    public static final int CHILD_TYPE_COUNT = 5;

    /**
     * Group view types: custom for sort, distance and location, normal for the rest; both types
     * inflate the same layout here.
     */
    public static final int GROUP_NORMAL = 0;
    public static final int GROUP_CUSTOM = 1;
    public static final int GROUP_TYPE_COUNT = 2;

    /**
     * Synthetic "all" entries that updateFacets inserts at index 0 of facet lists; choosing one
     * clears the facet's selection instead of adding to it.
     */
    public static final String NO_EXPIRY = "All deals";
    public static final String ALL_CATEGORIES = "All categories";
    public static final String ALL_RETAILERS = "All retailers";
    public static final String ALL_DEAL_TYPES = "Any deal type";

    /**
     * The seek bar runs 0..99 and the offset maps it to 1..100 miles; for example, progress 24
     * means 25 miles.
     */
    static final int DISTANCE_RANGE = 99;
    static final int DISTANCE_OFFSET = 1;
    /**
     * Display order for categories: the index in this array is the sort key, and names missing
     * from it sort before all listed ones.
     */
    private static final String[] CAT_NAMES = {
            "Food & Drink", "Fashion Men", "Fashion Women",
            "Eating Out", "Health & Beauty", "Electronics",
            "Sports & Fitness", "Books & Stationery",
            "Entertainment", "Gift", "Home", "Parents & Kids",
            "Travel", "Auto", "Education", "Finances", "Pets"};
    /**
     * May be null; most callbacks check it before use.
     */
    private final DataReloaderListener listener;
    /**
     * Optional; only notified when a search box is touched.
     */
    private final SelectionInterface selectionInterface;
    /**
     * True while the selected address is already included in filterSelected, so it is added or
     * removed only once.
     */
    boolean locationSet;
    /**
     * Null until updateFacets runs; getGroupCount then reports zero groups.
     */
    private ArrayList<Facet> facets = null;
    /**
     * Full list of enabled retailers captured by updateFacets, before any search filtering, so
     * filterRetailers can rebuild the list.
     */
    private List<String> allEnabledRetailers = new ArrayList<>();
    /**
     * Retailer search text that has been applied (IME search), as opposed to tempSearchedRetailer,
     * which holds typed but unapplied text and survives row rebinding.
     */
    private String searchedRetailer = "";
    private String tempSearchedRetailer = "";
    /**
     * Remember which search box had focus so that focus can be requested again after the row is
     * rebound.
     */
    private boolean retailerSearchHasFocus = false;
    private boolean locationSearchHasFocus = false;
    /**
     * Last clicked position in a single-select facet; 0 is the "all" row, and moving to or from it
     * changes the filter count.
     */
    private int prevSingleSelectChildPos = 0;
    /**
     * Distance committed last; 25 miles is the default and does not count as a filter.
     */
    private int prevDistance = 25;
    /**
     * The distance and city subheaders show only while their group is collapsed, because the
     * expanded row shows the same value in its editor.
     */
    private boolean showDist = true;
    private boolean showCity = false;
    private Context context;
    /**
     * Set on any option click; callers read it through wasChanged and clear it with
     * resetChangeFlag.
     */
    private boolean wasChanged = false;
    /**
     * Distance last read from FilterData or dragged on the bar; the group view also uses it to
     * colour the header.
     */
    private int dist;

    /**
     * Ensures existing selections are added to filterSelected only on the first updateFacets call.
     */
    private boolean filterCountUpdated;

    AnalyticsData analyticsData;
    FilterData filterData;
    final Handler uiThread;
    /**
     * Number of active filters shown to callers; every selection path adjusts it by one step at a
     * time.
     */
    private int filterSelected;

    /**
     * Reads the shared FilterData and AnalyticsData singletons and prepares a main-thread handler
     * for debounced refreshes.
     */
    public FilterExpandableAdapter(
            Context c, DataReloaderListener l, @Nullable SelectionInterface selectionInterface) {
        context = c;
        listener = l;
        this.selectionInterface = selectionInterface;
        analyticsData = AnalyticsData.getInstance();
        filterData = FilterData.getInstance();
        uiThread = new Handler(Looper.getMainLooper());

        // Check if showCity can be true.
        if (listener != null && filterData.getSelectedAddress() != null) {
            showCity = true;
        }

        // A stored distance other than 25 counts as one active filter and becomes the baseline for
        // later seek-bar changes.
        int dist = filterData.getFilterDistance();
        if (dist != 25) {
            filterSelected++;
            prevDistance = dist;
        }
    }

    /**
     * Calls the base class refresh directly; calling the override here would only post this same
     * runnable again.
     */
    Runnable notifyDataSetChangedRunnable = new Runnable() {
        @Override
        public void run() {
            FilterExpandableAdapter.super.notifyDataSetChanged();
        }
    };

    /**
     * Debounced refresh: any pending post is cancelled before a new one is scheduled 100 ms later,
     * so a burst of calls within that window produces a single refresh on the main thread.
     */
    @Override
    public void notifyDataSetChanged() {
        uiThread.removeCallbacks(notifyDataSetChangedRunnable);
        uiThread.postDelayed(notifyDataSetChangedRunnable, 100);
    }

    /**
     * Drops a pending refresh so none fires after the screen has paused.
     */
    public void onActivityPause() {
        uiThread.removeCallbacks(notifyDataSetChangedRunnable);
    }

    @Override
    public int getGroupCount() {
        return facets != null ? facets.size() : 0;
    }

    /**
     * Child count depends on the facet kind: sort, distance and location each have one editor row,
     * and retailer has one extra row at position 0 for the search box. For example, 3 enabled
     * retailers give 4 children.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        if (facets == null || facets.size() <= groupPosition) {
            return 0;
        }
        String name = facets.get(groupPosition).name;
        if (name.equals(SORT_BY_NAME) || name.equals(DISTANCE_NAME)) {
            return 1; // Special handling for sort & distance.
        }
        if (name.equals(LOCATION_NAME)) {
            return 1;
        }
        if (name.equals(RETAILER_NAME)) {
            // +1 because we need to add search option
            return facets.get(groupPosition).enabled.size() + 1;
        }
        return facets.get(groupPosition).enabled.size();
    }

    @Override
    public Facet getGroup(int groupPosition) {
        return facets.get(groupPosition);
    }

    /**
     * Returns the option string, or "" when either index is out of range. Retailer rows pass an
     * index already shifted past the search box.
     */
    @NonNull
    @Override
    public String getChild(int groupPosition, int childPosition) {
        if (groupPosition < facets.size()) {
            ArrayList<String> enabledFacets = facets.get(groupPosition).enabled;
            if (childPosition < enabledFacets.size()) {
                return enabledFacets.get(childPosition);
            }
        }
        return "";
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Ids are plain positions, which is why hasStableIds reports false.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getChildTypeCount() {
        return CHILD_TYPE_COUNT;
    }

    /**
     * Chooses the child layout by facet name; names with no special layout fall back to a checkbox
     * or radio row.
     */
    @Override
    public int getChildType(int groupPos, int childPos) {
        String facetName = facets.get(groupPos).name;
        if (facetName.equals(DISTANCE_NAME)) {
            return CHILD_DISTANCE;
        } else if (facetName.equals(LOCATION_NAME)) {
            return CHILD_LOCATION;
        } else if (facetName.equals(SORT_BY_NAME)) {
            return CHILD_SORT;
        } else if (facetName.equals(RETAILER_NAME)) {
            return CHILD_RETAILER;
        } else {
            return CHILD_NORMAL;
        }
    }

    @Override
    public int getGroupTypeCount() {
        return GROUP_TYPE_COUNT;
    }

    @Override
    public int getGroupType(int groupPosition) {
        String facetName = facets.get(groupPosition).name;
        if (facetName.equals(DISTANCE_NAME)) {
            return GROUP_CUSTOM;
        } else if (facetName.equals(LOCATION_NAME)) {
            return GROUP_CUSTOM;
        } else if (facetName.equals(SORT_BY_NAME)) {
            return GROUP_CUSTOM;
        } else {
            return GROUP_NORMAL;
        }
    }

    /**
     * Binds a group header. The subheader shows the facet's button text, the chosen city, the
     * radius, or the sort mode. The header turns blue when a location, a non-default distance or a
     * sort mode is set.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Facet facet = getGroup(groupPosition);
        String groupHeader = translateFilterName(facet != null ? facet.name : "Null filter");
        if (facet != null) {
            GroupViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.item_filter_group, parent, false);
                viewHolder = new GroupViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GroupViewHolder) convertView.getTag();
            }
            viewHolder.header.setText(groupHeader);
            viewHolder.subHeader.setText("");
            viewHolder.header.setTextColor(context.getResources().getColor(R.color.text_grey));
            String subText = facet.getFilterButtonText();
            // Grouping is (non-empty text) OR location, so the location group always enters this
            // block even when its button text is empty.
            if (subText != null && subText.length() > 0 || facet.name.equals(LOCATION_NAME)) {
                // The first time the location header is shown with an address, the address is
                // counted as an active filter.
                if (facet.name.equals(LOCATION_NAME) && showCity && filterData.getSelectedAddress() != null) {
                    viewHolder.subHeader.setText(
                            filterData.getSelectedAddressLocationByName());
                    if (!locationSet) {
                        locationSet = true;
                        filterSelected++;
                    }
                    viewHolder.header.setTextColor(context.getResources().getColor(R.color.text_blue));
                } else {
                    viewHolder.subHeader.setText(facet.getFilterButtonText());
                }
            }
            // While the distance group is expanded, showDist is false and the subheader is
            // blanked, because the seek-bar row shows the radius instead.
            if (facet.name.equals(DISTANCE_NAME)) {
                if (showDist) {
                    dist = filterData.getFilterDistance();
                    viewHolder.subHeader.setText("Radius: " + dist + " " + (dist != 1 ? "miles" : "mile"));
                } else {
                    viewHolder.subHeader.setText("");
                }
                if (dist != 25) {
                    viewHolder.header.setTextColor(context.getResources().getColor(R.color.text_blue));
                }
            }
            if (facet.name.equals(SORT_BY_NAME)) {
                viewHolder.header.setTextColor(context.getResources().getColor(R.color.text_blue));
                // If both sort flags were true, "Nearest to me" would show, since it is written
                // last.
                if (filterData.isSortingByMostRecent()) {
                    viewHolder.subHeader.setText("Most recent");
                }
                if (filterData.isSortingByNearest()) {
                    viewHolder.subHeader.setText("Nearest to me");
                }
            }
        }
        return convertView;
    }

    /**
     * Maps internal facet names to display labels; any other name is returned unchanged.
     */
    public static String translateFilterName(String name) {
        String newName = name;
        if (name.equals(RETAILER_NAME)) {
            newName = "Retailer";
        }
        if (name.equals(DEAL_TYPE_NAME)) {
            newName = "Deal type";
        }
        if (name.equals(VALID_TO_NAME)) {
            newName = "Expiry";
        }
        return newName;
    }

    /**
     * Sends each child to the builder for its view type; the retailer builder also handles the
     * index shift past its search box.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        final int childType = getChildType(groupPosition, childPosition);
        switch (childType) {
            case CHILD_LOCATION:
                return getLocationChild(childPosition, convertView, parent);
            case CHILD_DISTANCE:
                return getDistanceChild(convertView, parent);
            case CHILD_SORT:
                return getSortChild(convertView, parent);
            case CHILD_RETAILER:
                return getRetailerChild(groupPosition, childPosition, convertView, parent);
            default:
                return getNormalChild(groupPosition, childPosition, convertView, parent);
        }
    }

    /**
     * On collapse, search focus is forgotten and the distance or city subheader comes back.
     * Distance refreshes at once through notifyDataSetInvalidated, while location uses the
     * debounced refresh.
     */
    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        clearSearchFocus();
        Facet facet = getGroup(groupPosition);
        if (facet.name.equals(DISTANCE_NAME)) {
            showDist = true;
            notifyDataSetInvalidated();
        }
        if (facet.name.equals(LOCATION_NAME)) {
            showCity = true;
            notifyDataSetChanged();
        }
    }

    /**
     * On expand, the matching subheader is hidden while its editor row is visible.
     */
    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        clearSearchFocus();
        Facet facet = getGroup(groupPosition);

        if (facet.name.equals(DISTANCE_NAME)) {
            showDist = false;
            notifyDataSetInvalidated();
        }
        if (facet.name.equals(LOCATION_NAME)) {
            showCity = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Builds the sort row. A recycled view is reused only when its tag is the sort holder;
     * otherwise the layout is inflated again.
     */
    private View getSortChild(View convertView, ViewGroup parent) {
        ChildSortViewHolder viewHolder;
        if (convertView != null && convertView.getTag() instanceof ChildSortViewHolder) {
            viewHolder = (ChildSortViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.item_filter_details_sort, parent, false);
            viewHolder = new ChildSortViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        // The radios are synced from FilterData only when a listener is present.
        if (listener != null) {
            if (filterData.isSortingByMostRecent()) {
                viewHolder.sortMostRecent.setChecked(true);
                viewHolder.sortNearest.setChecked(false);
            }
            if (filterData.isSortingByNearest()) {
                viewHolder.sortMostRecent.setChecked(false);
                viewHolder.sortNearest.setChecked(true);
            }
        }

        final ChildSortViewHolder holder = viewHolder;
        // Both handlers set the two radios by hand so exactly one is checked. setSort(false) means
        // most recent and true means nearest. Each label is wired to the same handler as its
        // radio.
        View.OnClickListener mostRecentClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.sortMostRecent.setChecked(true);
                holder.sortNearest.setChecked(false);
                if (listener != null) {
                    listener.setSort(false);
                }
                AnalyticsData.getInstance().reportEvent(FilterExpandableAdapter.this, R.string.analytics_filters_sort);
            }
        };
        View.OnClickListener nearestClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.sortMostRecent.setChecked(false);
                holder.sortNearest.setChecked(true);
                if (listener != null) {
                    listener.setSort(true);
                }
                AnalyticsData.getInstance().reportEvent(FilterExpandableAdapter.this, R.string.analytics_filters_sort);
            }
        };
        viewHolder.sortMostRecentText.setOnClickListener(mostRecentClickListener);
        viewHolder.sortMostRecent.setOnClickListener(mostRecentClickListener);
        viewHolder.sortNearestText.setOnClickListener(nearestClickListener);
        viewHolder.sortNearest.setOnClickListener(nearestClickListener);
        return convertView;
    }

    /**
     * Running total kept by the click, drag and location paths plus the initial count from
     * updateFacets.
     */
    public int getSelectedFilterCount() {
        return filterSelected;
    }

    /**
     * Builds the distance row. The bar is positioned at distance minus the offset, and the label
     * follows the bar while it is dragged.
     */
    private View getDistanceChild(View convertView, ViewGroup parent) {
        ChildDistanceViewHolder viewHolder;
        if (convertView != null && convertView.getTag() instanceof ChildDistanceViewHolder) {
            viewHolder = (ChildDistanceViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.item_filter_details_distance, parent, false);
            viewHolder = new ChildDistanceViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        dist = filterData.getFilterDistance();
        viewHolder.distanceBar.setProgress(dist - DISTANCE_OFFSET);
        viewHolder.setDistInfo(dist);
        final ChildDistanceViewHolder holder = viewHolder;
        viewHolder.distanceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                dist = progress + DISTANCE_OFFSET;
                holder.setDistInfo(dist);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The drag is saved only when the finger lifts. Leaving 25 adds one filter and
            // returning to 25 removes it. For example, 25→40 adds 1, 40→60 changes nothing, and
            // 60→25 subtracts 1.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                analyticsData.reportEvent(FilterExpandableAdapter.this, R.string.analytics_filters_distance);
                filterData.setFilterDistance(dist);
                if (prevDistance != dist && dist == 25) {
                    filterSelected--;
                } else if (prevDistance == 25 && dist != 25) {
                    filterSelected++;
                }
                prevDistance = dist;
                if (listener != null) {
                    listener.distanceChanged(dist);
                }
            }
        });
        // On press, the parent list is told not to steal the drag; on release, it may intercept
        // again. The event is fed to the bar by hand and reported as consumed.
        viewHolder.distanceBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                v.onTouchEvent(event);
                return true;
            }
        });
        return convertView;
    }

    /**
     * Builds the location search row. getChildrenCount gives one child, so normally only position
     * 0 is bound and any other position hides the box.
     */
    private View getLocationChild(int childPosition, View convertView, ViewGroup parent) {
        LocationSearchHolder viewHolder;
        if (convertView != null && convertView.getTag() instanceof LocationSearchHolder) {
            viewHolder = (LocationSearchHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.item_filter_details_location, parent, false);
            viewHolder = new LocationSearchHolder(convertView);
            convertView.setTag(viewHolder);
        }

        if (childPosition == 0) {
            viewHolder.searchBox.setVisibility(View.VISIBLE);
            // Moves the cursor to the end of any restored text.
            viewHolder.searchBox.setSelection(viewHolder.searchBox.getText().length());
            viewHolder.searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        locationSearchHasFocus = true;
                        retailerSearchHasFocus = false;
                    }
                }
            });

            // Focus is requested in a posted runnable, so it happens after the current binding
            // pass, not during it.
            if (locationSearchHasFocus) {
                final LocationSearchHolder holder = viewHolder;
                viewHolder.searchBox.post(new Runnable() {
                    @Override
                    public void run() {
                        holder.searchBox.requestFocus();
                    }
                });
            }
            // The IME search action starts a location lookup only with a listener present and at
            // least 3 characters. Returning false lets the default editor handling go on.
            viewHolder.searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH && listener != null) {
                        if (v.getText().length() >= 3) {
                            analyticsData.reportEvent(FilterExpandableAdapter.this, R.string.analytics_filters_location);
                            listener.searchLocation(v.getText().toString());
                        }
                    }
                    return false;
                }
            });
            final LocationSearchHolder holder = viewHolder;
            // Clearing empties the box, removes the location from the count if it was counted,
            // hides the keyboard, and clears the address in FilterData and through the listener.
            viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    holder.searchBox.setText("");
                    if (locationSet) {
                        filterSelected--;
                        locationSet = false;
                    }
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(holder.searchBox.getWindowToken(), 0);
                    filterData.setSelectedAddress(null);
                    if (listener != null) {
                        listener.addressSelected(null);
                    }
                }
            });
            // On press, the host is told the location search was touched and the box takes focus.
            // Returning false lets the EditText handle the touch itself.
            viewHolder.searchBox.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (selectionInterface != null) {
                                selectionInterface.onLocationSearchClicked();
                            }
                            v.setFocusable(true);
                            v.requestFocus();
                            break;
                    }
                    return false;
                }
            });
            // The old watcher is removed before a new one is added, so a recycled box does not
            // collect a watcher on every rebind.
            if (viewHolder.textWatcher != null) {
                viewHolder.searchBox.removeTextChangedListener(viewHolder.textWatcher);
            }
            viewHolder.searchBox.addTextChangedListener(viewHolder.textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (holder.searchBox.getText().length() == 0
                            && filterData.getSelectedAddress() != null) {
                        filterData.setSelectedAddress(null);
                        if (listener != null) {
                            listener.addressSelected(null);
                        }
                    }
                }
            });

            // Syncs the box text and the locationSet count with FilterData on every bind, so the
            // counter follows address changes made elsewhere.
            if (listener != null && filterData.getSelectedAddress() != null) {
                viewHolder.searchBox.setText(filterData.getSelectedAddressLocationByName());
                viewHolder.searchBox.setSelection(viewHolder.searchBox.getText().length());
                if (!locationSet) {
                    filterSelected++;
                    locationSet = true;
                }
            } else {
                viewHolder.searchBox.setText("");
                if (locationSet) {
                    filterSelected--;
                    locationSet = false;
                }
            }
        } else {
            viewHolder.searchBox.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Builds a checkbox row, or a radio row for single-select facets, for one option of a normal
     * facet.
     */
    private View getNormalChild(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
        final Facet facet = facets.get(groupPosition);
        String childHeader = getChild(groupPosition, childPosition);
        boolean checked = false;
        ChildViewHolder viewHolder;
        if (convertView != null && convertView.getTag() instanceof ChildViewHolder) {
            viewHolder = (ChildViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.item_filter_details, parent, false);
            viewHolder = new ChildViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        if (facet.singleSelect) {
            viewHolder.singleMode(true);
        } else {
            viewHolder.singleMode(false);
        }

        // Position 0 is the "all" row for these facets. For retailers this holds only with no
        // applied search, because filtering removes the "all" entry.
        boolean allOptionAvail = facet.name.equals(CATEGORY_NAME);
        allOptionAvail = allOptionAvail || facet.name.equals(RETAILER_NAME) && TextUtils.isEmpty(searchedRetailer);
        allOptionAvail = allOptionAvail || facet.name.equals(DEAL_TYPE_NAME);
        allOptionAvail = allOptionAvail || facet.name.equals(VALID_TO_NAME);

        // The "all" row is checked when nothing is selected: an empty selected list for
        // multi-select, or -1 for single-select.
        if (allOptionAvail && childPosition == 0) {
            if (!facet.singleSelect && facet.selected.size() == 0 ||
                    facet.singleSelect && facet.selected() == -1) {
                checked = true;
            }
        } else {
            // Single-select rows are checked by comparing the selected index's enabled string with
            // this row's text; multi-select rows by membership in the selected list.
            if (facet.singleSelect) {
                if (facet.selected() != -1 &&
                        facet.enabled.get(facet.selected()) != null &&
                        facet.enabled.get(facet.selected()).equals(childHeader)) {
                    checked = true;
                }
            } else {
                checked = facet.selected.contains(childHeader);
            }
        }
        // Rows whose text is not in enabled, such as the "" returned for an out-of-range index,
        // are disabled.
        boolean enabled = facet.enabled.contains(childHeader);
        viewHolder.check.setEnabled(enabled);
        viewHolder.child.setEnabled(enabled);
        // Only the label is translated; selection checks above used the raw value.
        if (facet.name.equals(DEAL_TYPE_NAME)) {
            // localize deal type
            childHeader = Tools.translateDealType(childHeader);
        }
        viewHolder.child.setText(childHeader);
        viewHolder.setChecked(checked);
        setOnClickAction(viewHolder, groupPosition, childPosition);
        return convertView;
    }

    /**
     * Position 0 of the retailer group is a search box reusing the location layout. Every later
     * position is a normal option row at the index one lower.
     */
    private View getRetailerChild(final int groupPosition, int childPosition,
                                  @Nullable View convertView, @Nullable ViewGroup parent) {
        View view;
        if (childPosition == 0) { // first child of the Chain facet is the search box
            RetailerSearchHolder viewHolder;
            if (convertView != null && convertView.getTag() instanceof RetailerSearchHolder) {
                viewHolder = (RetailerSearchHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.item_filter_details_location, parent, false);
                viewHolder = new RetailerSearchHolder(convertView);
                convertView.setTag(viewHolder);
            }
            // Restores text typed but not yet submitted, since rebinding would otherwise lose it.
            viewHolder.searchBox.setText(tempSearchedRetailer);
            viewHolder.searchBox.setSelection(tempSearchedRetailer.length());

            viewHolder.searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        retailerSearchHasFocus = true;
                        locationSearchHasFocus = false;
                    }
                }
            });
            if (retailerSearchHasFocus) {
                final RetailerSearchHolder holder = viewHolder;
                viewHolder.searchBox.post(new Runnable() {
                    @Override
                    public void run() {
                        holder.searchBox.requestFocus();
                    }
                });
            }
            viewHolder.searchBox.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (selectionInterface != null) {
                                selectionInterface.onRetailerSearchClicked(groupPosition);
                            }
                            v.setFocusable(true);
                            v.requestFocus();
                            break;
                    }
                    return false;
                }
            });
            final RetailerSearchHolder holder = viewHolder;
            // Submitting a search applies the typed text, filters the facet's enabled list, drops
            // the focus flag so the box does not take focus back, and refreshes.
            viewHolder.searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        Tools.hideSoftKeyboard(v);
                        searchedRetailer = holder.searchBox.getText().toString();
                        filterRetailers(facets.get(groupPosition), searchedRetailer);
                        retailerSearchHasFocus = false;
                        notifyDataSetChanged();
                    }
                    return false;
                }
            });
            // Clearing resets both search strings. The enabled list is rebuilt only when it
            // differs in size from the full snapshot plus the "all" entry, meaning a filter is in
            // effect.
            viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearFiltersSearchTexts();
                    Facet retailerFacet = facets.get(groupPosition);
                    if (retailerFacet.enabled.size() != allEnabledRetailers.size() + 1) {
                        filterRetailers(retailerFacet, searchedRetailer);
                        notifyDataSetChanged();
                    }
                }
            });
            if (viewHolder.textWatcher != null) {
                viewHolder.searchBox.removeTextChangedListener(viewHolder.textWatcher);
            }
            // Only records the typed text; filtering waits for the IME search action.
            viewHolder.searchBox.addTextChangedListener(viewHolder.textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    tempSearchedRetailer = s.toString();
                }
            });
            view = convertView;
        } else { // standard facet, index shifted by one because of the search box
            view = getNormalChild(groupPosition, childPosition - 1, convertView, parent);
        }
        return view;
    }

    /**
     * Rebuilds the retailer facet's enabled list from the snapshot. A non-empty search keeps names
     * containing the text, ignoring case and skipping the "all" entry. An empty search restores
     * the snapshot with "All retailers" at the front. For example, with a snapshot of
     * ["Aldi","Lidl"], a search for "li" leaves ["Lidl"], and an empty search gives ["All
     * retailers","Aldi","Lidl"].
     */
    private void filterRetailers(Facet retailerFacet, String searchedRetailer) {
        if (searchedRetailer.length() > 0) {
            List<String> newRetailersList = new ArrayList<>();
            for (String retailerName : allEnabledRetailers) {
                if (!retailerName.equals(ALL_RETAILERS)) {
                    if (retailerName.toLowerCase().contains(searchedRetailer.toLowerCase())) {
                        newRetailersList.add(retailerName);
                    }
                }
            }
            retailerFacet.enabled.clear();
            retailerFacet.enabled.addAll(newRetailersList);
        } else {
            // The size check skips the rebuild when the list is already complete.
            if (retailerFacet.enabled.size() != allEnabledRetailers.size() + 1) {
                retailerFacet.enabled.clear();
                retailerFacet.enabled.addAll(allEnabledRetailers);
                retailerFacet.enabled.add(0, ALL_RETAILERS);
            }
        }
    }

    /**
     * Applies a click on option childPos to the facet's selection, updates filterSelected, reports
     * analytics, and asks the listener to reload.
     */
    private void onCheckAction(int groupPos, int childPos) {
        Facet facet = facets.get(groupPos);
        String option = facet.enabled.get(childPos);
        if (facet.singleSelect) {
            // The selection is reset first. Picking "All deals" in the expiry facet leaves it at
            // -1, so "no expiry limit" is stored as no selection.
            if (facet.selected() != childPos) {
                facet.selected(-1);
                //special case for handling valid to picker
                if (facet.name.equals(VALID_TO_NAME) && option.equals(NO_EXPIRY)) {
                    facet.selected(-1);
                } else {
                    facet.selected(childPos);
                    if(facet.name.equals(VALID_TO_NAME)) {
                        analyticsData.reportEvent(this, R.string.analytics_filters_expire);
                    }
                }
            }
            // Single-select counting depends on the previous position: 0→2 adds 1, 2→3 changes
            // nothing, and 3→0 subtracts 1.
            if (prevSingleSelectChildPos == 0 && childPos > 0) {
                filterSelected++;
            } else if (prevSingleSelectChildPos > 0 && childPos == 0) {
                filterSelected--;
            }
            prevSingleSelectChildPos = childPos;
        } else {
            // Multi-select toggles the option. Picking an "all" entry clears every selection and
            // subtracts them all from the count instead of being added itself.
            if (facet.selected.contains(option)) { //remove filter from selected
                facet.selected.remove(option);
                filterSelected--;
            } else {
                boolean allAvail = facet.name.equals(CATEGORY_NAME);
                allAvail = allAvail || facet.name.equals(RETAILER_NAME);
                allAvail = allAvail || facet.name.equals(DEAL_TYPE_NAME);
                allAvail = allAvail || facet.name.equals(VALID_TO_NAME);

                boolean allVal = option.equals(ALL_CATEGORIES);
                allVal = allVal || option.equals(ALL_RETAILERS);
                allVal = allVal || option.equals(ALL_DEAL_TYPES);
                allVal = allVal || option.equals(NO_EXPIRY);

                if (allAvail && allVal) {
                    filterSelected -= facet.selected.size();
                    facet.selected.clear();
                } else {
                    facet.selected.add(option);
                    filterSelected++;
                }
                switch (facet.name){
                    case CATEGORY_NAME:
                        analyticsData.reportEvent(this, R.string.analytics_filters_category);
                        break;
                    case RETAILER_NAME:
                        analyticsData.reportEvent(this, R.string.analytics_filters_retailer);
                        break;
                    case DEAL_TYPE_NAME:
                        analyticsData.reportEvent(this, R.string.analytics_filters_deal_type);
                        break;
                }
            }
        }
        listener.reloadData();
    }

    /**
     * Tapping the label flips the button by hand; tapping the button has already flipped it. Both
     * paths mark the panel changed and apply the same action.
     */
    private void setOnClickAction(final ChildViewHolder viewHolder, final int group, final int child) {
        viewHolder.child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wasChanged = true;
                viewHolder.check.setChecked(!viewHolder.check.isChecked());
                onCheckAction(group, child);
            }
        });

        viewHolder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wasChanged = true;
                onCheckAction(group, child);
            }
        });
    }

    /**
     * Children are not selectable list items; clicks are handled by the listeners set on the row
     * views.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Builds the group list from FilterData. Only category, retailer, expiry and deal-type facets
     * are kept, each sorted and prefixed with its "all" entry. The three synthetic groups are
     * added, and the result is ordered by fixed rank before a refresh.
     */
    public void updateFacets() {
        Facet[] facets = filterData.getFacets();
        ArrayList<Facet> sortedFacets = new ArrayList<>();
        for (Facet facet : facets) {
            if (facet != null) {
                // On the first call only, existing selections are added to the active-filter
                // count.
                if (!filterCountUpdated) {
                    filterSelected += facet.selected.size();
                }
                if (facet.name.equals(CATEGORY_NAME)) {
                    final HashMap<String, Integer> categoriesIndexes = new HashMap<>();
                    for (int j = 0; j < CAT_NAMES.length; j++) {
                        categoriesIndexes.put(CAT_NAMES[j], j);
                    }

                    // Orders by index in CAT_NAMES. A name missing from it sorts before any listed
                    // one, and two missing names compare equal.
                    Comparator<String> catComparator = new Comparator<String>() {
                        @Override
                        public int compare(String lhs, String rhs) {
                            int result = 0;
                            Integer lVal = categoriesIndexes.get(lhs);
                            Integer rVal = categoriesIndexes.get(rhs);
                            if (lVal != null || rVal != null) {
                                if (lVal == null) {
                                    result = -1;
                                } else if (rVal == null) {
                                    result = 1;
                                } else if (lVal > rVal) {
                                    result = 1;
                                } else if (lVal < rVal) {
                                    result = -1;
                                }
                            }
                            return result;
                        }
                    };
                    Collections.sort(facet.all, catComparator);
                    Collections.sort(facet.enabled, catComparator);
                    facet.all.add(0, ALL_CATEGORIES);
                    facet.enabled.add(0, ALL_CATEGORIES);

                    sortedFacets.add(facet);
                } else if (facet.name.equals(RETAILER_NAME)) {
                    // Retailers are sorted ignoring case. "All retailers" is added only to the all
                    // list, so the snapshot and the enabled list start without it until
                    // filterRetailers puts it back on an empty search.
                    Collections.sort(facet.all, String.CASE_INSENSITIVE_ORDER);
                    Collections.sort(facet.enabled, String.CASE_INSENSITIVE_ORDER);
                    facet.all.add(0, ALL_RETAILERS);

                    //add filter required for supporting search retailer option
                    allEnabledRetailers.clear();
                    allEnabledRetailers.addAll(facet.enabled);
                    filterRetailers(facet, searchedRetailer);

                    sortedFacets.add(facet);
                } else if (facet.name.equals(VALID_TO_NAME)) {
                    // Ranks Today 3, "In 7 days" 2, "In 14 days" 1 and anything else 0, then sorts
                    // by descending rank, so Today comes first and unknown values last.
                    Comparator<String> validComparator = new Comparator<String>() {
                        private static final String VALID_14 = "In 14 days";
                        private static final String VALID_7 = "In 7 days";
                        private static final String VALID_TODAY = "Today";

                        @Override
                        public int compare(String lhs, String rhs) {
                            int lhsVal = getIntValue(lhs);
                            int rhsVal = getIntValue(rhs);
                            if (lhsVal < rhsVal) {
                                return 1;
                            } else if (lhsVal > rhsVal) {
                                return -1;
                            }
                            return 0;
                        }

                        private int getIntValue(String str) {
                            return str.equals(VALID_TODAY) ? 3
                                    : str.equals(VALID_7) ? 2
                                    : str.equals(VALID_14) ? 1
                                    : 0;
                        }
                    };
                    // An expiry already chosen counts as one filter, and prevSingleSelectChildPos
                    // is set to 1 to record that state as a non-"all" row.
                    if (!filterCountUpdated && facet.selected() > -1) {
                        prevSingleSelectChildPos = 1;
                        filterSelected++;
                    }
                    Collections.sort(facet.all, validComparator);
                    Collections.sort(facet.enabled, validComparator);
                    facet.all.add(0, NO_EXPIRY);
                    facet.enabled.add(0, NO_EXPIRY);

                    sortedFacets.add(facet);
                } else if (facet.name.equals(DEAL_TYPE_NAME)) {
                    Collections.sort(facet.all);
                    Collections.sort(facet.enabled);
                    facet.all.add(0, ALL_DEAL_TYPES);
                    facet.enabled.add(0, ALL_DEAL_TYPES);

                    sortedFacets.add(facet);
                }
            }
        }
        this.facets = sortedFacets;

        // Add custom facets
        this.facets.add(new Facet(SORT_BY_NAME));
        this.facets.add(new Facet(DISTANCE_NAME));
        this.facets.add(new Facet(LOCATION_NAME));

        // Higher value means the group is shown earlier
        Comparator<Facet> facetComparator = new Comparator<Facet>() {
            @Override
            public int compare(Facet lhs, Facet rhs) {
                return getGroupIntVal(lhs) > getGroupIntVal(rhs) ? -1 : 1;
            }

            private int getGroupIntVal(Facet f) {
                switch (f.name) {
                    case CATEGORY_NAME:
                        return 8;
                    case DEAL_TYPE_NAME:
                        return 4;
                    case RETAILER_NAME:
                        return 7;
                    case VALID_TO_NAME:
                        return 6;
                    case DISTANCE_NAME:
                        return 9;
                    case SORT_BY_NAME:
                        return 10;
                    case LOCATION_NAME:
                        return 5;
                    default:
                        return 0;
                }
            }
        };
        filterCountUpdated = true;
        Collections.sort(this.facets, facetComparator);
        notifyDataSetChanged();
    }

    /**
     * Resets both the applied and the typed retailer search. The enabled list itself is rebuilt by
     * the caller through filterRetailers.
     */
    void clearFiltersSearchTexts() {
        searchedRetailer = "";
        tempSearchedRetailer = "";
        notifyDataSetChanged();
    }

    /**
     * Called on every expand and collapse, so a search box does not take focus back after another
     * group changes.
     */
    private void clearSearchFocus() {
        locationSearchHasFocus = false;
        retailerSearchHasFocus = false;
    }

    public boolean wasChanged() {
        return wasChanged;
    }

    public void resetChangeFlag() {
        wasChanged = false;
    }

    /**
     * Zeroes the count and marks the location as not counted, so the next bind that sees an
     * address counts it again.
     */
    public void clearSelectedFiltersCount() {
        filterSelected = 0;
        locationSet = false;
    }

    /**
     * Callbacks to the screen that owns the filter results. reloadData is called after every
     * option click; the rest follow sort, distance and location edits.
     */
    public interface DataReloaderListener {
        void reloadData();

        void addressSelected(Address selectedAddress);

        void searchLocation(String location);

        void setSort(boolean nearest);

        void distanceChanged(int distance);
    }

    /**
     * Tells the host which search box was touched; the retailer callback receives the group
     * position.
     */
    public interface SelectionInterface {
        void onLocationSearchClicked();

        void onRetailerSearchClicked(int groupPosition);
    }

    public final class GroupViewHolder {
        public TextView header;
        public TextView subHeader;

        public GroupViewHolder(View convertView) {
            header = (TextView) convertView.findViewById(R.id.text_group);
            subHeader = (TextView) convertView.findViewById(R.id.text_selected);
        }
    }

    /**
     * check points to whichever of the two buttons is visible, as switched by singleMode, so
     * callers can stay unaware of the mode.
     */
    public final class ChildViewHolder {
        TextView child;
        CompoundButton check;
        CheckBox checkboxButton;
        RadioButton radioCheck;

        public ChildViewHolder(View convertView) {
            child = (TextView) convertView.findViewById(R.id.text_details);
            checkboxButton = (CheckBox) convertView.findViewById(R.id.check_details);
            radioCheck = (RadioButton) convertView.findViewById(R.id.check_details_radio);
            check = checkboxButton;
        }

        /**
         * Writes the state only when it differs from the current one.
         */
        public void setChecked(boolean checked) {
            if (check.isChecked() != checked) {
                check.setChecked(checked);
            }
        }

        public void singleMode(boolean single) {
            if (single) {
                checkboxButton.setVisibility(View.GONE);
                radioCheck.setVisibility(View.VISIBLE);
                check = radioCheck;
            } else {
                checkboxButton.setVisibility(View.VISIBLE);
                radioCheck.setVisibility(View.GONE);
                check = checkboxButton;
            }
        }
    }

    public final class ChildDistanceViewHolder {
        public SeekBar distanceBar;
        public TextView distanceInfo;

        public ChildDistanceViewHolder(View convertView) {
            distanceBar = (SeekBar) convertView.findViewById(R.id.sb_distance);
            distanceInfo = (TextView) convertView.findViewById(R.id.radius_text);
            // The max is set here so setProgress(dist minus the offset) can reach 99, which is 100
            // miles.
            distanceBar.setMax(DISTANCE_RANGE);
        }

        /**
         * Uses the singular only for exactly 1: "Radius: 1 mile" but "Radius: 25 miles".
         */
        public void setDistInfo(int dist) {
            distanceInfo.setText("Radius: " + dist + " " + (dist != 1 ? "miles" : "mile"));
        }
    }

    public final class ChildSortViewHolder {
        public RadioButton sortMostRecent;
        public View sortMostRecentText;
        public RadioButton sortNearest;
        public View sortNearestText;

        public ChildSortViewHolder(View convertView) {
            sortMostRecent = (RadioButton) convertView.findViewById(R.id.sort_check1);
            sortMostRecentText = convertView.findViewById(R.id.sort_text1);
            sortNearest = (RadioButton) convertView.findViewById(R.id.sort_check2);
            sortNearestText = convertView.findViewById(R.id.sort_text2);
        }
    }

    public final class RetailerSearchHolder {
        public EditText searchBox;
        /**
         * The last watcher added, kept so the next bind can remove it.
         */
        TextWatcher textWatcher;
        public ImageButton cancelButton;

        public RetailerSearchHolder(View convertView) {
            searchBox = (EditText) convertView.findViewById(R.id.searchBox);
            cancelButton = (ImageButton) convertView.findViewById(R.id.clearButton);
            searchBox.setHint(R.string.filter_retailer_hint);
        }
    }

    public final class LocationSearchHolder {
        public EditText searchBox;
        /**
         * The last watcher added, kept so the next bind can remove it.
         */
        TextWatcher textWatcher;
        public ImageButton cancelButton;

        public LocationSearchHolder(View convertView) {
            searchBox = (EditText) convertView.findViewById(R.id.searchBox);
            cancelButton = (ImageButton) convertView.findViewById(R.id.clearButton);
            searchBox.setHint(R.string.filter_location_hint);
        }
    }
}
