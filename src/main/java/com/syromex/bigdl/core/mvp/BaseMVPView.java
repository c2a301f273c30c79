package com.syromex.bigdl.core.mvp;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.syromex.bigdl.core.view.CroutonManager;

/**
 * Contract a presenter uses to reach its view: messages appear as croutons, the view is found
 * again by its persistent tag across recreations, and UI work is posted through uiThread().
 */
public interface BaseMVPView {

    /**
     * Show generic crouton.
     * @param message - Message to show.
     * @param style - CroutonManager style object.
     */
    void showCrouton(@NonNull final CharSequence message,
                     @NonNull final CroutonManager.Style style);

    /**
     * Show generic crouton.
     * @param message - Resource id of the message.
     * @param style - CroutonManager style object.
     */
    void showCrouton(@StringRes final int message,
                     @NonNull final CroutonManager.Style style);

    /**
     * Get a unique and persistent tag for this view, it will be used by the presenter to identify
     * the target instance of the View.
     * @return - String representing the tag, it should be unique and should not change between
     * activities/fragment incarnations.
     */
    @NonNull
    String getUniqueAndPersistentTag();

    /**
     * Returns an handler that runs on the UI thread.
     */
    @NonNull
    Handler uiThread();
}
