/*
 * Reuses EotLocalFragment's behaviour unchanged and only pairs it with the local-only success
 * layout.
 */
package com.syromex.bigdl.view.epoints;

import com.syromex.bigdl.R;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_epoints_success_localonly)
public class EotLocalOnlyFragment extends EotLocalFragment {
}
