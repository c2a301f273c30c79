/*
 * In-app browser that loads the url extra in a WebView, or hands a mailto: address to an email
 * chooser and closes. The inner WebViewClient reports page start and finish back to the activity,
 * which sets the shared loading flag and title. That flag drives the spinning refresh button built
 * in the options menu. The back key walks the WebView history before leaving, and the overflow
 * menu copies the current address or opens it in another app. Closing through the toolbar
 * navigation sets RESULT_CANCELED.
 */
package com.syromex.bigdl.view.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.utils.AnimationListenerAdapter;
import com.syromex.bigdl.core.view.ToolbarActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@SuppressWarnings("deprecation")
@EActivity
public class WebBrowserActivity extends ToolbarActivity {

    /**
     * These ids are both the menu item ids and the switch cases in onOptionsItemSelected.
     */
    private static final int MENU_NATIVE_BROWSER = 0;
    private static final int MENU_COPY_URL = 1;
    private static final int MENU_REFRESH = 2;
    /**
     * One animation instance is reused for every spin of the refresh button.
     */
    private Animation rotation;
    /**
     * The refresh menu item; it stays null until onCreateOptionsMenu runs, which is why
     * onPageLoadStart checks it.
     */
    private MenuItem item;

    @Extra
    public String url;

    @ViewById(R.id.webview)
    protected WebView webView;

    /**
     * True from onPageStarted until onPageFinished; the refresh animation listener reads it to
     * decide whether to spin again.
     */
    public boolean loading = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fill-after keeps the end rotation applied when a pass ends, until clearAnimation removes
        // it.
        rotation = AnimationUtils.loadAnimation(this, R.anim.rotate_refresh);
        rotation.setFillAfter(true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_cancel);
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                WebBrowserActivity.this.setResult(RESULT_CANCELED);
                WebBrowserActivity.this.finish();
            }
        });

        getSupportActionBar().setTitle("");
        // The requested address shows as the subtitle; the title stays blank until onPageLoaded
        // sets the page title.
        getSupportActionBar().setSubtitle(url);

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_web_browser;
    }

    @Override
    protected boolean isToolbarMandatory() {
        return true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @AfterViews
    protected void afterViews() {

        // The url extra is required here, since startsWith is called on it directly.
        if (url.startsWith("mailto:")) {

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            startActivity(Intent.createChooser(emailIntent, "Contact us"));
            // The activity closes straight after starting the chooser, so no empty browser screen
            // is left behind.
            WebBrowserActivity.this.finish();

        } else {

            final WebSettings webSettings = this.webView.getSettings();
            webSettings.setJavaScriptEnabled(true); // Enable using javascript in webview
            webSettings.setDomStorageEnabled(true); // Enable HTML5 local storage in webview
            webSettings.setBuiltInZoomControls(true); // Enable zooming functionality. Default = false
            webSettings.setDisplayZoomControls(false); // Disable zoom controls. Use zooming functionality only with gestures

            // Set popular Android UA
            webSettings.setUserAgentString("BigDL/3.1.18 (169) Mozilla/5.0 (Linux; Android 4.4.2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2311.109 Mobile Safari/537.36");

            webSettings.setUseWideViewPort(true); // Enable webpage scaling on page load
            final InternalBrowserWebClient webClient = new InternalBrowserWebClient();
            this.webView.setInitialScale(100); // Start at 100% zoom so gestures can zoom from there
            this.webView.setWebViewClient(webClient);
            // Loading through this client means onPageStarted and onPageFinished fire and drive
            // the title and spinner.
            this.webView.loadUrl(url);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        final boolean handled;

        // Back first steps through the WebView's own history; only with no earlier page does the
        // key go to the superclass, which normally leaves the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return (handled);
    }

    public void onPageLoaded() {
        loading = false;
        getSupportActionBar().setTitle(webView.getTitle());
    }

    /**
     * Called on every page start, including redirects and refreshes, so the spinner restarts for
     * each load.
     */
    public void onPageLoadStart() {
        loading = true;

        // Spin the refresh action while the page loads
        if ((item != null) && (item.getActionView() != null)) {
            final View actionView = item.getActionView();
            actionView.startAnimation(rotation);
            // The shared rotation gets a new listener on each call, replacing the previous one; at
            // the end of each pass it restarts the spin while loading is still true, or clears it
            // once onPageLoaded has reset the flag.
            actionView.getAnimation().setAnimationListener(new AnimationListenerAdapter() {

                @Override
                public void onAnimationEnd(final Animation animation) {
                    // Keep rotating until onPageLoaded() is called
                    if (loading) {
                        // Keep spinning
                        actionView.startAnimation(rotation);
                    } else {
                        // Page loaded so stop animation
                        actionView.clearAnimation();
                    }
                }
            });
        }

    }

    public void refreshWebView() {
        // Loading the current address again, rather than the original extra, refreshes the page
        // the user has navigated to.
        this.webView.loadUrl(this.webView.getUrl());
    }

    /**
     * Forwards page start and finish to the activity's UI methods and reports certificate errors.
     */
    private class InternalBrowserWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Handle all links
            return (false);
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            onPageLoadStart(); // Update UI
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            onPageLoaded(); // Update UI
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            // The default WebViewClient handling cancels the load; the toast only shows the error
            // text to the user.
            super.onReceivedSslError(view, handler, error);
            Toast.makeText(WebBrowserActivity.this, "SSL error: " + error.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Clearing first stops repeated calls from adding the same items twice.
        menu.clear();
        // The refresh item uses a custom action view, and clicks on such a view do not reach
        // onOptionsItemSelected, hence the listener set below. Order values 0, 1 and 2 place
        // native browser, copy URL and refresh in that order.
        item = menu.add(0, MENU_REFRESH, 2, "Refresh page").setActionView(R.layout.menu_refresh).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                refreshWebView();
            }
        });

        menu.add(0, MENU_NATIVE_BROWSER, 0, R.string.open_in_native).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, MENU_COPY_URL, 1, R.string.copy_url_to_clipboard).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

        return (true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        final boolean handled;

        switch (item.getItemId()) {
        case MENU_NATIVE_BROWSER:
            handled = true;
            openNativeBrowser();
            break;
        case MENU_COPY_URL:
            handled = true;
            copyCurrentUrl();
            break;
        default:
            // Refresh and any other ids, such as home, fall through to the superclass.
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return (handled);
    }

    private void copyCurrentUrl() {
        final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The WebView's current address is copied, which can differ from the url extra after the
        // user follows links.
        final ClipData clip = ClipData.newPlainText("bigdlUrl", webView.getUrl());
        clipboard.setPrimaryClip(clip);

        Toast.makeText(this, "Url is in your clipboard", Toast.LENGTH_SHORT).show();
    }

    private void openNativeBrowser() {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(webView.getUrl()));
            startActivity(intent);
            // The activity finishes only if another app accepted the intent; on
            // ActivityNotFoundException it stays open and shows the address in a dialog.
            WebBrowserActivity.this.finish();
        } catch (final ActivityNotFoundException e) {
            new AlertDialog.Builder(WebBrowserActivity.this).setMessage("Couldn't find a native application to show this page.\n\nLink URL: " + webView.getUrl()).setPositiveButton(R.string.ok, null).show();
        }
    }
}
