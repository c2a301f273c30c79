/*
 * Fragment counterpart of the base activity. It keeps a random tag across state saves, owns a
 * Handler, stays registered on the app event bus from onCreate to onDestroy and reports a screen
 * view on each start. Crouton requests go to the hosting activity only when the fragment is added
 * and that host is a BaseActivity; otherwise they are dropped.
 */
package com.syromex.bigdl.core.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.mvp.BaseMVPView;
import com.syromex.bigdl.core.utils.permissions.EasyPermissions;
import com.syromex.bigdl.core.utils.security.CipherUtils;
import com.syromex.bigdl.data.analytics.AnalyticsData;

public class BaseFragment extends Fragment implements BaseMVPView {

    private static final String UNIQUE_TAG_KEY = "BaseFragment.uniqueAndPersistentTag";

    public static final CroutonManager.Style CROUTON_DEFAULT = BaseActivity.CROUTON_DEFAULT;
    public static final CroutonManager.Style CROUTON_ERROR = BaseActivity.CROUTON_ERROR;
    public static final CroutonManager.Style CROUTON_CONFIRMATION = BaseActivity.CROUTON_CONFIRMATION;

    private String uniqueAndPersistentTag;

    protected Handler handler;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Restored before anything else, so the tag survives recreation.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(UNIQUE_TAG_KEY))
                uniqueAndPersistentTag = savedInstanceState.getString(UNIQUE_TAG_KEY);
        }

        // Bound to the looper of the thread that runs onCreate.
        handler = new Handler();
        super.onCreate(savedInstanceState);
        // Unregistered in onDestroy, so subscriber methods run only between these two callbacks.
        BaseApp.eventBus.register(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsData.getInstance().reportScreenView(this);
    }

    @Override
    public void onDestroy() {
        BaseApp.eventBus.unregister(this);
        super.onDestroy();
    }

    @NonNull
    @Override
    public String getUniqueAndPersistentTag() {
        if (uniqueAndPersistentTag == null)
            uniqueAndPersistentTag = CipherUtils.generateUniqueTag();
        return uniqueAndPersistentTag;
    }

    @NonNull
    public String getNewUniqueAndPersistentTag() {
        uniqueAndPersistentTag = CipherUtils.generateUniqueTag();
        return uniqueAndPersistentTag;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null tag is saved when none was requested, and a fresh one is then made on demand.
        outState.putString(UNIQUE_TAG_KEY, uniqueAndPersistentTag);
    }

    @Override
    public void showCrouton(@NonNull CharSequence text, @NonNull CroutonManager.Style style) {
        // getActivity can be null when the fragment is not added, and a host that is not a
        // BaseActivity simply gets no crouton.
        if (isAdded()) {
            Activity activity = getActivity();
            if (activity instanceof BaseActivity) {
                BaseActivity baseActivity = (BaseActivity) activity;
                baseActivity.showCrouton(text, style);
            }
        }
    }

    @Override
    public void showCrouton(@StringRes int text, @NonNull CroutonManager.Style style) {
        if (isAdded()) {
            // getString needs an attached fragment, which is why the isAdded check comes first.
            showCrouton(getString(text), style);
        }
    }

    @SuppressWarnings("unused")
    public void clearCroutons() {
        // Unlike showCrouton, this casts without a type check, so the host must be a BaseActivity.
        if (isAdded()) {
            ((BaseActivity)getActivity()).croutonManager.clearAllCroutons();
        }
    }

    @NonNull
    @Override
    public final Handler uiThread() {
        return handler;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Also forwarded to EasyPermissions with this fragment as the receiver.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    protected void setEmptyView(ListView list, View empty) {
        if (list != null) {
            // The previous empty view is hidden before it is replaced, so it does not stay visible
            // next to the new one; a null list is ignored.
            View oldEmpty = list.getEmptyView();
            if (oldEmpty != null)
                oldEmpty.setVisibility(View.GONE);
            list.setEmptyView(empty);
        }
    }
}
