/*
 * Shows how many epoints were earned, with a different look for local causes. The OK button is
 * forwarded to the hosting activity.
 */
package com.syromex.bigdl.view.epoints;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.view.BaseFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_epoints_scan_success)
public class EotSuccessFragment extends BaseFragment {
    @ViewById(R.id.epoints_amount)
    protected TextView epointsAmount;

    @ViewById(R.id.avatar)
    protected ImageView avatarImage;

    @ViewById(R.id.congrats_text)
    protected TextView congratsText;

    @FragmentArg
    protected int epointsCount;

    @FragmentArg
    protected boolean localCause;

    /**
     * Set only when the host activity implements SuccessNavigationListener; otherwise it stays
     * null and the OK button does nothing.
     */
    private SuccessNavigationListener navListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof SuccessNavigationListener) {
            navListener = (SuccessNavigationListener) activity;
        }
    }

    @AfterViews
    protected void afterViews() {
        // Without an epointsCount argument the field stays 0, so "0" is shown.
        epointsAmount.setText(String.valueOf(epointsCount));
        // For a local cause, the congratulations text is hidden and the avatar is swapped for a
        // second success image.
        if(localCause){
            congratsText.setVisibility(View.GONE);
            avatarImage.setImageResource(R.drawable.character_rad_success_second);
        }
    }
	
	@Click(R.id.ok_button)
	protected void onOkButtonClick(){
		if(navListener != null)
			navListener.onOkClick();
	}

    public interface SuccessNavigationListener{
		void onOkClick();
	}
}
