/*
 * Shows a prompt screen whose login button starts the login flow through
 * BDUtils.startLoginFlowFromEpoints, passing the host activity.
 */
package com.syromex.bigdl.view.epoints;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.extra.utils.BDUtils;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_not_logged_user)
public class NotLoggedUserFragment extends BaseFragment {

    @Click(R.id.loginButton)
    public void login() {
        BDUtils.startLoginFlowFromEpoints(getActivity());
    }
}
