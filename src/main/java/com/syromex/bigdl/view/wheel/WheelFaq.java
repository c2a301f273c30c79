/*
 * Builds six wheel FAQ entries for FaqFragment from string resources named faq_wheel_header_N and
 * faq_wheel_detail_N, with N from 1 to 6.
 */
package com.syromex.bigdl.view.wheel;

import android.app.Activity;

import com.syromex.bigdl.old.fragments.deals.FaqFragment;

import java.util.ArrayList;
import java.util.List;

public class WheelFaq extends FaqFragment {

    @Override
    protected List<FaqGroup> buildData() {
        List<FaqGroup> data = new ArrayList<>();

        Activity activity = getActivity();

        // getIdentifier returns 0 for a missing name, and getText then throws
        // Resources.NotFoundException.
        for (int i = 1; i <= 6; i++) {
            data.add(new FaqGroup(
                    activity.getText(activity.getResources().getIdentifier("faq_wheel_header_" + i, "string", "com.syromex.bigdl")).toString(),
                    activity.getText(activity.getResources().getIdentifier("faq_wheel_detail_" + i, "string", "com.syromex.bigdl")).toString()));
        }

        return data;
    }

}
