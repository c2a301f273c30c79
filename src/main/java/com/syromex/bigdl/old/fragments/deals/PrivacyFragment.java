/*
 * Shows the privacy policy HTML from a string resource in a WebView and sets the host activity's
 * title. A custom WebViewClient catches every link tap and opens the link in another screen
 * instead of inside the WebView.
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

public class PrivacyFragment extends BaseFragment {
    public PrivacyFragment() {
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.fragments_deals_pirvacy, container, false);
        WebView policyText = (WebView) v.findViewById(R.id.web_text);
        getActivity().setTitle(R.string.privacy_policy);

        final WebViewClient client = new WebViewClient() {

            // Links open in the in-app browser on KitKat and above, otherwise in an external app
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    WebBrowserActivity_.intent(PrivacyFragment.this).url(url).start();
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
                // Returning true tells the WebView not to load the URL itself, so the policy stays
                // on screen.
                return true;
            }
        };
        policyText.setWebViewClient(client);

        // The HTML comes straight from the string resource, loaded with no base URL and declared
        // as UTF-8.
        policyText.loadDataWithBaseURL(null, getString(R.string.policy_text), "text/html", "utf-8", null);

        return v;
    }
}
