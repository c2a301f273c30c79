/*
 * Shows the help or about entries as a list and opens the chosen page on top of it. The infoType
 * fragment argument, supplied by InfoActivity, decides both which list onCreateView builds and
 * what each tapped position means in onItemClick. The order of items in createHelpList and
 * createAboutList must therefore match the switch cases. Detail pages are added, not swapped in,
 * into the activity's container and put on the back stack, so pressing back returns to this list.
 */
package com.syromex.bigdl.view.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.old.fragments.deals.FaqFragment;
import com.syromex.bigdl.old.fragments.deals.PrivacyFragment;
import com.syromex.bigdl.view.login.TermsFragment_;
import com.syromex.bigdl.view.settings.adapter.InfoContainerAdapter;
import com.syromex.bigdl.view.settings.model.InfoItem;
import com.syromex.bigdl.view.wheel.WheelFaq;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;

@EFragment
public class InfoContainerFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    @FragmentArg
    protected InfoActivity.InfoType infoType;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info_container, container, false);

        ListView list = (ListView) view.findViewById(R.id.list);
        list.setOnItemClickListener(this);

        List<InfoItem> infoItemList;
        // Any type other than HELP falls back to the about list.
        if (infoType == InfoActivity.InfoType.HELP) {
            infoItemList = createHelpList();
        } else {
            infoItemList = createAboutList();
        }

        InfoContainerAdapter adapter = new InfoContainerAdapter(getActivity(), R.layout.item_info, infoItemList);
        list.setAdapter(adapter);

        return view;
    }

    protected List<InfoItem> createHelpList() {
        List<InfoItem> list = new ArrayList<>();
        // Position 0 opens the FAQ page and position 1 the wheel FAQ page in onItemClick, so keep
        // this order.
        list.add(new InfoItem(getString(R.string.faqs)));
        list.add(new InfoItem(getString(R.string.wheel_faqs)));

        return list;
    }

    protected List<InfoItem> createAboutList() {
        List<InfoItem> list = new ArrayList<>();
        // Positions 0 and 1 map to privacy and terms in onItemClick; the version row at position 2
        // has no case and opens nothing.
        list.add(new InfoItem(getString(R.string.privacy_policy)));
        list.add(new InfoItem(getString(R.string.terms_conditions)));
        list.add(new InfoItem(getString(R.string.application_version), String.format(Locale.UK, "%s.%d", "3.1.18", 169)));

        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (infoType == InfoActivity.InfoType.HELP) {

            switch (position){
                case 0:
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.container, new FaqFragment())
                            .addToBackStack(null)
                            .commit();
                    break;
                case 1:
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.container, new WheelFaq())
                            .addToBackStack(null)
                            .commit();
                    break;
            }

            // Applied for every tapped help row; InfoActivity resets the title when the user
            // navigates up.
            getActivity().setTitle(getString(R.string.faq));
        } else {
            switch (position){
                case 0:
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.container, new PrivacyFragment())
                            .addToBackStack(null)
                            .commit();
                    break;
                case 1:
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.container, TermsFragment_.builder().build())
                            .addToBackStack(null)
                            .commit();
                    break;
            }

        }

    }

}
