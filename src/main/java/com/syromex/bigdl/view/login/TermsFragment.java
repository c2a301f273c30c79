/*
 * Shows the terms and conditions, held as an HTML string resource, in a WebView and sets the
 * activity title to match. Links tapped inside the text open outside this WebView.
 */
package com.syromex.bigdl.view.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.view.web.WebBrowserActivity_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragments_deals_pirvacy)
public class TermsFragment extends BaseFragment {

    @ViewById(R.id.web_text)
    WebView policyText;

    @AfterViews
    void afterViews() {
        getActivity().setTitle(R.string.terms_conditions);
        WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // On KitKat and later the link opens in the app's own browser activity. On older
                // releases it goes to whatever app handles ACTION_VIEW for that URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    WebBrowserActivity_.intent(TermsFragment.this).url(url).start();
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
                // Returning true tells the WebView not to load the URL itself, so the terms text
                // stays on screen.
                return true;
            }
        };
        policyText.setWebViewClient(client);
        policyText.loadDataWithBaseURL(null, getString(R.string.terms_text), "text/html", "utf-8", null);
    }
}
