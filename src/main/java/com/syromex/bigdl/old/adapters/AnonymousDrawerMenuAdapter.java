/*
 * Supplies the navigation drawer rows for a user who is not signed in: four fixed entries whose
 * order follows the AnonymousMenuOptions constants. It reuses the inflater, resources and hosting
 * DealsActivity set up by DrawerMenuAdapter and replaces its row building, click handling and row
 * count. Each list position maps straight to one constant by ordinal.
 */
package com.syromex.bigdl.old.adapters;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.data.filter.FilterData;
import com.syromex.bigdl.view.deal.list.DealsActivity;
import com.syromex.bigdl.view.wheel.WheelActivity;

public class AnonymousDrawerMenuAdapter extends DrawerMenuAdapter {

    /**
     * Declaration order is the on-screen order, because getView, onItemClick and getCount all
     * index values() by list position; a new constant also needs a case in both switches.
     */
    public enum AnonymousMenuOptions {
        ACTION_DEALS,
        ACTION_WHEEL,
        ACTION_HELP,
        ACTION_LOGIN,
    }

    public AnonymousDrawerMenuAdapter(@NonNull DealsActivity context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A recycled row is reused as it is, and every case below sets both the icon and the text,
        // so nothing from its previous position stays visible.
        if (view == null) {
            view = inflater.inflate(R.layout.navigation_drawer_item, parent, false);
        }

        ImageView iv = (ImageView)view.findViewById(R.id.icon);
        TextView tv = (TextView)view.findViewById(R.id.text);

        // Position 0 gives ACTION_DEALS and position 3 gives ACTION_LOGIN.
        AnonymousMenuOptions option = AnonymousMenuOptions.values()[position];
        switch (option) {
            case ACTION_DEALS:
                iv.setImageResource(R.drawable.ic_menu_deals_white);
                tv.setText(resources.getString(R.string.action_deals_notlogged));
                break;
            case ACTION_WHEEL:
                iv.setImageResource(R.drawable.ic_menu_wheel_white_2);
                tv.setText(resources.getString(R.string.action_wheel));
                break;
            case ACTION_HELP:
                iv.setImageResource(R.drawable.ic_menu_help_white);
                tv.setText(resources.getString(R.string.action_help));
                break;
            case ACTION_LOGIN:
                iv.setImageResource(R.drawable.ic_menu_logout_white);
                tv.setText(activity.getString(R.string.sign_in));
                break;
            default:
                throw new IllegalStateException("Unexpected menu action!");
        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        AnonymousMenuOptions option = AnonymousMenuOptions.values()[position];

        switch (option) {
            case ACTION_DEALS:
                // Acts at once, unlike the signed-in menu, which runs its actions after a delay.
                this.activity.showFragment(1);
                break;
            case ACTION_WHEEL:
                WheelActivity.start(activity);
                break;
            case ACTION_HELP:
                this.activity.showFragment(4);
                break;
            case ACTION_LOGIN:
                // Filters and keyword are cleared before the login flow starts.
                FilterData.getInstance().clearAllFiltersAndKeyword();
                Tools.LoginToDeals(activity);
                break;
            default:
                throw new IllegalStateException("Unexpected on ItemClick menu!");
        }

        // Reached for every handled option; only the throwing default skips it.
        activity.closeMenu();
    }

    @Override
    public int getCount() {
        return AnonymousMenuOptions.values().length;
    }
}
