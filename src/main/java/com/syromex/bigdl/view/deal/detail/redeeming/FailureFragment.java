/*
 * Failure screen of the coupon flow with two choices: try again, which calls
 * failureTryAgainClicked on the host activity, or not now, which closes the host activity.
 */
package com.syromex.bigdl.view.deal.detail.redeeming;

import android.content.Context;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.view.BaseFragment;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_scan_failure)
public class FailureFragment extends BaseFragment {

    private OnTryAgainFromFailureListener listener;

    //Interface used to communicate with main activity
    public interface OnTryAgainFromFailureListener {
        void failureTryAgainClicked();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnTryAgainFromFailureListener; any other host fails at attach
        // with a message naming it.
        try {
            listener = (OnTryAgainFromFailureListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnTryAgainFromFailureListener");
        }
    }
    @Click(R.id.try_again_button)
    protected void onTryAgainClick() {
        listener.failureTryAgainClicked();
    }

    @Click(R.id.not_now_button)
    protected void onNotNowClick() {
        getActivity().finish();
    }

}
