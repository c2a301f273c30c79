/*
 * Shows frequently asked questions as an expandable list, where each heading row expands into a
 * single answer rendered from HTML. onCreateView inflates the layout and passes the list view to
 * configureList. configureList attaches an adapter whose constructor calls buildData once to read
 * header and detail string pairs from resources. The adapter keeps that list for its lifetime, so
 * the rows always show the pairs read when the view was created.
 */
package com.syromex.bigdl.old.fragments.deals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.utils.ListTagHandler;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.core.view.views.TextViewEx;

import java.util.ArrayList;
import java.util.List;

public class FaqFragment extends BaseFragment {

    public FaqFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_deals_faq, container, false);

        ExpandableListView exList = (ExpandableListView) v.findViewById(R.id.faq_expandable);
        configureList(exList);

        return v;
    }

    private void configureList(ExpandableListView exList) {
        exList.setAdapter(new FaqExpandableListAdapter(getActivity()));
        // Passing null removes the default expand and collapse arrow from heading rows.
        exList.setGroupIndicator(null);
        // Answer rows get invisible dividers, while heading rows are separated by the one-pixel
        // white divider set in the next two lines.
        exList.setChildDivider(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        exList.setDivider(new ColorDrawable(getResources().getColor(android.R.color.white)));
        exList.setDividerHeight(1);
    }

    /**
     * Holds one question: header is shown in the group row and detail in that group's single child
     * row.
     */
    public static class FaqGroup {
        private final String header;
        private final String detail;

        public FaqGroup(String str, String data) {
            this.header = str;
            this.detail = data;
        }
    }

    protected List<FaqGroup> buildData() {
        List<FaqGroup> data = new ArrayList<>();
        Activity activity = getActivity();
        // Loads exactly nine pairs, faq_header_1..9 and faq_detail_1..9, looked up in the
        // "com.syromex.bigdl" package. A missing name yields id 0 and getText throws, so adding or
        // removing an entry means changing this bound.
        for (int i = 1; i < 10; i++) {
            data.add(new FaqGroup(activity.getText(activity.getResources().getIdentifier("faq_header_" + i, "string", "com.syromex.bigdl")).toString(), activity.getText(activity.getResources().getIdentifier("faq_detail_" + i, "string", "com.syromex.bigdl")).toString()));
        }
        return data;
    }

    protected class FaqExpandableListAdapter extends BaseExpandableListAdapter {

        private final LayoutInflater mInflater;
        private final List<FaqGroup> data;

        public FaqExpandableListAdapter(Activity activity) {
            mInflater = activity.getLayoutInflater();
            // buildData belongs to the outer fragment and calls getActivity, so the adapter must
            // be built while the fragment is attached, as configureList does from onCreateView.
            data = buildData();
        }

        @Override
        public int getGroupCount() {
            return data.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            //Header may have single element list of detail
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return data.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPos, int childPos) {
            // childPos is ignored because every group has exactly one child.
            return data.get(groupPos).detail;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // All ids are 0 and hasStableIds returns false, so the list never relies on ids to
            // match rows across changes.
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
            // A recycled row is reused when one is passed in, and a new one is inflated only
            // otherwise. The header text is set on every call, so a reused row never keeps another
            // group's text.
            if (view == null) view = mInflater.inflate(R.layout.item_faq_master, viewGroup, false);

            FaqGroup game = (FaqGroup) getGroup(groupPosition);

            ((TextView) view.findViewById(R.id.faq_header)).setText(game.header);

            return view;
        }

        @Override
        public View getChildView(int groupPos, int childPos, boolean isLastChild, View view, ViewGroup viewGroup) {
            String childStr = (String) getChild(groupPos, childPos);

            if (view == null) view = mInflater.inflate(R.layout.item_faq_detail, viewGroup, false);
            TextViewEx tv = ((TextViewEx) view.findViewById(R.id.faq_detail));
            // ListTagHandler is the tag handler that Html.fromHtml calls for tags it does not
            // handle itself.
            tv.setText(Html.fromHtml(childStr, null, new ListTagHandler()), false);
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Answer rows cannot be selected, so only heading rows react to selection.
            return false;
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
        }
    }
}
