package com.syromex.bigdl.view.referafriend;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.syromex.bigdl.R;

/**
 * The two contact tabs of RAFContactListActivity: contacts not invited yet, then contacts already
 * invited. Positions match UpdateTabLayoutTitleEvent.NOT_INVITED and INVITED. Both pages stay in
 * memory, so each keeps its list and selection while the other is shown.
 */
public class ContactTabAdapter extends FragmentPagerAdapter {

    private final Context context;

    public ContactTabAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Both pages are the same fragment; friendsInvitedMode picks which list of the shared
        // NewContactListEvent it shows.
        return ContactsFragment_.builder()
                .friendsInvitedMode(position == UpdateTabLayoutTitleEvent.INVITED)
                .build();
    }

    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Titles start with a count of 0. The activity rewrites the tab texts with the real counts
     * once the contacts are loaded.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        int title = position == UpdateTabLayoutTitleEvent.INVITED ? R.string.invited_tab_title : R.string.not_invited_tab_title;
        return String.format(context.getString(title), 0);
    }
}
