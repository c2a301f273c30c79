/*
 * Shows the terms text, an HTML string resource, in a WebView, and sends every link the user taps
 * out of that WebView. On KitKat and newer a link opens in the app's own browser activity, and on
 * older versions it goes to whatever app handles ACTION_VIEW.
 */
package com.syromex.bigdl.old.fragments.deals;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.view.web.WebBrowserActivity_;

public class TermsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragments_deals_pirvacy, container, false);
        WebView policyText = (WebView) v.findViewById(R.id.web_text);
        WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    WebBrowserActivity_.intent(TermsFragment.this)
                            .url(url)
                            .start();
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }

                // Returning true tells the WebView not to load the URL itself, so the terms page
                // stays in place.
                return true;
            }
        };

        policyText.setWebViewClient(client);
        // With a null base URL the HTML is loaded as inline data, and tapped links go through the
        // client above.
        policyText.loadDataWithBaseURL(null, getString(R.string.terms_text), "text/html", "utf-8", null);
        return v;
    }
}
