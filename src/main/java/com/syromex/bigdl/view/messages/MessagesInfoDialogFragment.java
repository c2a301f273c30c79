package com.syromex.bigdl.view.messages;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.view.wheel.WheelPrize;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

/**
 * Information about one prize from "Your awards" that has nothing to claim from the list: an
 * expired prize, or a live one without a rich reward or multiplier flow. It shows the prize
 * picture, name, the server's overlay text and until when the prize is valid.
 */
@EFragment(R.layout.dialog_messages_info)
public class MessagesInfoDialogFragment extends DialogFragment {

    @FragmentArg
    protected WheelPrize prize;

    @ViewById(R.id.prize_icon)
    protected ImageView prizeIcon;

    @ViewById(R.id.messages_info_title)
    protected TextView title;

    @ViewById(R.id.prize_info)
    protected TextView prizeInfo;

    @ViewById(R.id.messages_info_validity)
    protected TextView validity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has its own title line.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @AfterViews
    protected void afterViews() {
        if (prize == null) {
            dismissAllowingStateLoss();
            return;
        }

        title.setText(prize.name);

        if (TextUtils.isEmpty(prize.overlayText)) {
            prizeInfo.setVisibility(View.GONE);
        } else {
            prizeInfo.setText(Html.fromHtml(prize.overlayText));
        }

        // The same picture as the list row: the rich reward's image when there is one, otherwise
        // the prize type's.
        String imageUrl = prize.richReward != null ? prize.richReward.imageUrl : prize.prizeTypeImageUrl;
        if (imageUrl != null && URLUtil.isValidUrl(imageUrl)) {
            Glide.with(this).load(imageUrl).into(prizeIcon);
        } else {
            prizeIcon.setVisibility(View.GONE);
        }

        // expiryDate is also the draw date of a competition prize, as in the list row.
        String date = Tools.formateDateTimestamp(prize.expiryDate);
        int format;
        if (prize.isExpired()) {
            format = R.string.messages_info_expired_on;
        } else if ("waiting_for_draw".equals(prize.status)) {
            format = R.string.messages_info_draw_on;
        } else {
            format = R.string.messages_info_expires_on;
        }
        validity.setText(getString(format, date));
    }

    @Click(R.id.ok_button)
    protected void onOkClick() {
        dismiss();
    }
}
