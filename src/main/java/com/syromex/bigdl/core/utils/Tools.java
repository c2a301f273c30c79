package com.syromex.bigdl.core.utils;

import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.Logger;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.gcm.GcmRegistrationIntentService;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.utils.permissions.PermRequestCodes;
import com.syromex.bigdl.view.deal.list.DealsActivity_;
import com.syromex.bigdl.view.web.WebBrowserActivity_;

import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

import timber.log.Timber;

public class Tools {

    public static Comparator<String> ALPHABETICAL_ORDER = new Comparator<String>() {
        public int compare(String str1, String str2) {
            return str1.compareTo(str2);
        }
    };

    /**
     * Construct an valid URL
     * @param URL Web URL
     * @param method The method name
     * @param urlParams the URL GET parameters as Collection*/
    @NonNull
    public static String ConstructUrlWithParams(@NonNull String URL, @Nullable String method, @Nullable Collection<RestParam> urlParams){
        // The query delimiter starts as "?", so URL must not already carry a query string.
        // Example: URL "api", method "deals", params (a,"1") and (b,"x y") give
        // "api/deals?a=1&b=x%20y".
        StringBuilder newURL = new StringBuilder(URL);
        String delim="?";

        final boolean emptyMethod = TextUtils.isEmpty(method);
        // A slash is added only when a method follows and URL lacks one, so an empty method leaves
        // URL untouched apart from parameters.
        if ((!URL.endsWith("/"))&&(!emptyMethod))
            newURL.append("/");
        if (!emptyMethod)
            newURL.append(method);

        //append non-optional URL GET parameters
        if (urlParams != null && urlParams.size() > 0){
            for(RestParam item: urlParams){
                // Only values are percent-encoded; keys are appended as given.
                newURL.append(delim).append(item.key).append("=").append(Uri.encode(item.value));
                delim = "&";
            }
        }
        return newURL.toString();
    }
    /**
     * Converts dip to pixel
     */
    public static int convertDpToPixel(float dp, @NonNull Context context) {
        // Scale is densityDpi/160, and adding 0.5 before the int cast rounds positive results to
        // nearest. Example: 3dp at 240dpi is 4.5 + 0.5 = 5px. Negative input truncates toward zero
        // instead: -3dp gives -4px.
        return (int) (dp * (context.getResources().getDisplayMetrics().densityDpi / 160f) + 0.5f);
    }

    /**
     * Converts pixels to dp
     * @param px to convert
     * @param context to get display resources from
     * @return dp
     */
    public static float convertPixelsToDp(float px,@NonNull Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // No rounding here. Example: 30px at 480dpi gives 10.0dp.
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * Creates rounded Bitmap
     * @param bmp BasicBitmap to round
     * @param radius width and height of the resulting bitmap
     */
    @NonNull
    public static Bitmap cropRound(@NonNull Bitmap bmp, int radius) {
        // The source is scaled to a square first, so non-square bitmaps are stretched, and the
        // same rect can serve as both source and destination below.
        bmp = Bitmap.createScaledBitmap(bmp, radius, radius, false);
        Bitmap output = Bitmap.createBitmap(radius, radius,Bitmap.Config.ARGB_8888);
        Rect rect = new Rect(0, 0, radius, radius);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Only the alpha of this colour matters; under SRC_IN the circle acts purely as a mask.
        paint.setColor(Color.parseColor("#ffa5b3bd"));

        Canvas canvas = new Canvas(output);
        canvas.drawARGB(0, 0, 0, 0);
        // Integer halving: for radius 101 the circle is centred at 50 with radius 50.
        canvas.drawCircle(radius / 2, radius / 2, radius / 2, paint);
        // The xfermode must be set after the circle is drawn: the bitmap is then kept only where
        // the circle is opaque, and the rest stays transparent from drawARGB.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, rect, rect, paint);
        return output;
    }

    /**
     * Removes all internal data and restarts the dl activity
     */
    public static void LogoutFromDeals() {
        BaseApp app = BaseApp_.getInstance();
        // remove all pending jobs
        app.getJobManager().clear();
        // stop logs chucker
        app.clearLogs();
        // clear all pending volley requests
        BDVolley.clearQueue();
        // clear user data
        app.clearUserData();
        // stop beacons
        app.stopBeacons();
        // Create intent with new start flags and start it.
        Intent i = app.getBaseContext().getPackageManager().
                getLaunchIntentForPackage(app.getBaseContext().getPackageName());
        // addFlags keeps the FLAG_ACTIVITY_NEW_TASK that the package manager puts on a launch
        // intent, which starting from the application context requires.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Logout restarts with firstStart false; LoginToDeals sets it true.
        app.setFirstStart(false);
        app.startActivity(i);
    }

    /**
     * Login Starter Activity
     **/
    public static void LoginToDeals(@NonNull Activity activity){
        BaseApp app =(BaseApp)activity.getApplication();
        app.clearUserData();
        app.stopBeacons();
        Intent intent = new Intent(app.getApplicationContext(), DealsActivity_.class);
        // setFlags replaces any flags; NEW_TASK is needed because the activity is started from the
        // application context, not from the finishing activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Closes every activity of the current task below and including this one before the fresh
        // task starts.
        activity.finishAffinity();
        app.setFirstStart(true);
        app.startActivity(intent);
    }

    /**
     * Checks Internet connection
     * @return true if device is connected to Internet, false if not.
     */
    public static boolean isConnectedToInternet(){
        ConnectivityManager cm =
                (ConnectivityManager)BaseApp_.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null NetworkInfo means no active network. This reflects connection state only, not
        // whether any host is reachable.
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Check if Google Play services is available
     * @param activity Required to show the dialog thrown by OS.
     */
    public static boolean CheckPlayServices(@NonNull Activity activity) {
        boolean result = false;
        GoogleApiAvailability apiInstance = GoogleApiAvailability.getInstance();
        int resultCode = apiInstance.isGooglePlayServicesAvailable(activity);

        if (resultCode != ConnectionResult.SUCCESS) {
            // Returns false both when the resolution dialog is shown and when the device is
            // unsupported. 9000 is the request code the dialog reports back to the activity's
            // onActivityResult.
            if (apiInstance.isUserResolvableError(resultCode))
                apiInstance.getErrorDialog(activity, resultCode, 9000).show();
            else
                Timber.i("This device is not supported!");
        }
        else{
            result = true;
        }
        return result;
    }

    /**
     * Delete old tokens if available from previous version
     */
    public static void deleteOldTokens(Context context){
        final SharedPreferences prefs = getGCMPreferences();
        // Acts only while the legacy key exists, so repeated calls after a cleanup do nothing.
        if (prefs.contains("registration_id")) {
            String oldToken = prefs.getString("registration_id", "");
            // The token is read before the keys are removed so the service still receives it;
            // apply() writes the removal asynchronously.
            GcmRegistrationIntentService.startDeleteOldToken(context, oldToken);
            prefs.edit()
                    .remove("registration_id")
                    .remove("appVersion")
                    .apply();
        }
    }

    @Deprecated
    @NonNull
    public static SharedPreferences getGCMPreferences() {
        return BaseApp_.getInstance().getSharedPreferences("GCM_Preferences", Context.MODE_PRIVATE);
    }

    /**
     * Constructs JSON entry for log chucker module
     * @param jsonData JSON data to be merged
     * @param service - the service name
     * @param requestName - the request/operation identifier
     * @return - JSON log entry to be added to Log*/
    @Deprecated
    @Nullable
    public static JSONObject getLogEntry(@Nullable JSONObject jsonData, @Nullable String service, @Nullable String requestName) {
        return Logger.getLogEntry(jsonData, service, requestName);
    }

    /**
     * Constructs JSON entry for log chucker module
     * @param service - the service name
     * @param requestName - the request/operation identifier
     * @return - JSON log entry to be added to Log*/
    @Deprecated
    @Nullable
    public static JSONObject getLogEntry(@Nullable String service, @Nullable String requestName) {
        return Logger.getLogEntry(null, service, requestName);
    }

    /**
     * Translate server deal type to display strings
     * @param type Deal type
     * @return Display string, or the type itself if unknown*/
    @Nullable
    public static String translateDealType(@Nullable String type){
        if(type!=null){
            // Unknown types fall through unchanged, and null returns null. Several cases map to
            // the same text so every known type passes through this one switch.
            switch (type) {
                case "coupon":
                    type = "coupon";
                    break;
                case "event":
                    type = "event";
                    break;
                case "web":
                    type = "web";
                    break;
                case "web_in_store":
                    type = "web & in-store";
                    break;
                case "in_store":
                    type = "in-store";
                    break;
                case "rich_reward":
                    type = "rich reward";
                    break;
            }
        }
        return type;
    }

    /**
     * Format UNIX timestamp in desired date format*/
    @NonNull
    public static String formateDateTimestamp(long timestamp){
        org.joda.time.format.DateTimeFormatter fmt = DateTimeFormat.forPattern("dd MMM yy");
        // Joda's print(long) takes epoch milliseconds, not seconds, and uses the default time zone
        // and locale. The pattern gives two-digit day, short month name and two-digit year.
        return fmt.print(timestamp);
    }

    /**
     * Hides the keyboard for focused view in activity
     * @param activity from where to hide the keyboard
     */
    public static void hideSoftKeyboard(@NonNull Activity activity) {
        View activeView = activity.getCurrentFocus();
        // Without a focused view there is no window token to use, so nothing happens.
        if(activeView!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activeView.getWindowToken(), 0);
        }
    }

    /**
     * Hides the keyboard for activeView in activity
     * @param activeView in Activity
     */
    public static void hideSoftKeyboard(@NonNull View activeView) {
        if(activeView!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager)activeView.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activeView.getWindowToken(), 0);
        }
    }

    /** Shows user selected url in internal web viewer.*/
    public static void openInternalWebBrowser(@NonNull  Context context, @NonNull Uri url) {
        openInternalWebBrowser(context, url, false);
    }

    /** Shows user selected url in the internal web viewer, or in an external app on older devices or when forced*/
    public static void openInternalWebBrowser(@NonNull  Context context, @NonNull Uri url, boolean forceExternalApp) {
        // Below KitKat, or when forced, the URI goes to whatever app handles ACTION_VIEW. If none
        // exists the failure is only logged.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT||forceExternalApp) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, url));
            }
            catch (ActivityNotFoundException e) {
                Timber.e("No application found to handle the URI: "+url.toString());
            }
        }else{
            WebBrowserActivity_.intent(context).url(url.toString()).start();
        }
    }

    /**
     * Navigates to parent Activity
     * @param activity currently visible
     */
    public static void NavigateHome(@NonNull Activity activity){
        Intent upIntent = NavUtils.getParentActivityIntent(activity);
        // True when the parent is not in this task, for example after entry from outside the app.
        // A synthetic back stack is then built instead of navigating up in place.
        if (NavUtils.shouldUpRecreateTask(activity, upIntent)) {
            TaskStackBuilder.create(activity)
                    .addNextIntentWithParentStack(upIntent)
                    .startActivities();
        } else {
            NavUtils.navigateUpTo(activity, upIntent);
        }
    }

    /**
     * Creates and sets an epoints logo to Toolbar
     * @param baseActivity currently visible AppCompatActivity
     * @param toolbar where to show the logo
     */
    public static void SetEpointsToolbar(@NonNull AppCompatActivity baseActivity, @NonNull Toolbar toolbar) {
        // Inflating with attachToRoot false applies the toolbar's layout params without adding the
        // view; the overload below adds it. Each call adds another logo.
        View logo = LayoutInflater.from(baseActivity).inflate(R.layout.epoints_toolbar_view, toolbar, false);
        SetEpointsToolbar(baseActivity, toolbar, logo);
    }

    /**
     * Sets an epoints logo to Toolbar
     *
     * @param baseActivity currently visible AppCompatActivity
     * @param toolbar      where to show the logo
     * @param logo         logo view to add */
    public static void SetEpointsToolbar(@NonNull AppCompatActivity baseActivity, @NonNull Toolbar toolbar, @NonNull View logo) {
        toolbar.addView(logo);
        // The action bar is configured only if the activity has one set.
        if(baseActivity.getSupportActionBar()!=null){
            baseActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            baseActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            baseActivity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }
    }

    /**
     * Gets User agent
     */
    public static String getUserAgent() {
        // Locale.UK fixes digit formatting for %d regardless of device locale. Name, version and
        // build number are literals, not read from the package.
        return String.format(Locale.UK, "%s/%s (%d) (%s; %s; Android %s)",
                "BigDL", "3.1.18", 169,
                Build.DEVICE, Build.MODEL, Build.VERSION.RELEASE);
    }

    /**
     * Create and show YesNoDialogButton
     *
     * @param context where to show the dialog
     * @param yesBtnText     text for the positive action button
     * @param noBtnText         text for the negative action button
     * @param message text for the Dialog
     */
    public static void showYesNoDialogButton(@NonNull Context context,
                                             @StringRes int yesBtnText,
                                             @StringRes int noBtnText,
                                             @StringRes int message,
                                             DialogInterface.OnClickListener onYesClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AppCompatAlertDialogStyle);
        builder.setMessage(message);
        builder.setNegativeButton(noBtnText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.setPositiveButton(yesBtnText,onYesClickListener);
        // Back press and outside taps do not dismiss the dialog; only its buttons do.
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Create and show AlertDialogButton
     *
     * @param context where to show the dialog
     * @param btnText     text for the action button
     * @param message text for the Dialog
     */
    public static void showDialogSingleButton(@NonNull Context context,
                                              @StringRes int btnText,
                                              @StringRes int message) {
        // A null title makes the private overload skip setTitle.
        showDialogSingleButton(context, context.getString(btnText), null, context.getString(message));
    }

    /**
     * Create and show AlertDialogButton
     *
     * @param context where to show the dialog
     * @param btnText     text for the action button
     * @param title      - text for the Dialog Title
     * @param message text for the Dialog
     */
    public static void showDialogSingleButton(@NonNull Context context,
                                              @StringRes int btnText,
                                              @StringRes int title,
                                              @StringRes int message) {
        showDialogSingleButton(context, context.getString(btnText), context.getString(title), context.getString(message));
    }

    private static void showDialogSingleButton(@NonNull Context context,
                                              String btnText, String title,
                                              String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AppCompatAlertDialogStyle);
        // An empty or null title leaves the dialog without a title bar.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(btnText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();}
                });
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Show Settings snackbar
     * @param activity from or to get the settings
     * @param view where to show the snackbar
     * @param message text for the snackbar
     */
    public static void showPrefsSnackbar(@NonNull final Activity activity, @NonNull View view, @NonNull String message) {
        Snackbar.make(view,
                message,
                Snackbar.LENGTH_LONG)
                .setAction(activity.getString(R.string.settings), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startPermSettingsForResult(activity);
                    }
                })
                .setActionTextColor(ContextCompat.getColor(activity, R.color.style_color_primary))
                .show();
    }

    /**
     * Show System Permission activity for result
     * @param activity from or to get the settings
     */
    public static void startPermSettingsForResult(Activity activity) {
        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" scheme with this app's name opens this app's own details screen.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        i.setData(uri);
        // Results arrive in the activity's onActivityResult with request code 666.
        activity.startActivityForResult(i, PermRequestCodes.DEFAULT_PERM_RC);
    }
}
