/*
 * Builds share texts for a deal from string resources. The constructor copies the deal's title,
 * image URL, description and id along with a branch id. Each share getter fills a resource
 * template with those values and a deal link made of the web URL plus the deal id.
 */
package com.syromex.bigdl.data.deal;

import android.text.Html;
import android.text.Spanned;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.Deal;

public class ShareDeal {

    private final String title;
    private final String imageURL;
    private final String description;
    private final String id;
    private final String branchId;

    BaseApp app;

    public ShareDeal(Deal deal, String branchId) {
        // The application instance supplies every string resource read below.
        app = BaseApp_.getInstance();
        this.title = deal.title;
        this.imageURL = deal.imageUrl;
        this.description = deal.description;
        this.id = deal.id;
        this.branchId = branchId;
    }

    public String getTitle() {
        return title;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getDescription() {
        return description;
    }

    public String getDealLink() {
        // The web URL and deal id are joined and then inserted into the share_deal_link template.
        return app.getString(R.string.share_deal_link, app.getString(R.string.web_url) + id);
    }

    public String getShareTwitter() {
        // A fixed resource text, with no title or link of the deal.
        return app.getString(R.string.share_deal_share_twitter);
    }

    public String getShareFacebook() {
        // Facebook gets the deal link alone.
        return getDealLink();
    }

    public Spanned getShareEmail() {
        // The email template is HTML, so it is parsed into styled text.
        return Html.fromHtml(app.getString(R.string.share_deal_share_email, getTitle(), getDescription(), getDealLink()));
    }

    public String getShareDefault() {
        return app.getString(R.string.share_deal_share_default, getTitle(), getDealLink());
    }

    public String getEmailTitle() {
        return app.getString(R.string.share_deal_email_title);
    }

    public String getShareSMS() {
        // SMS reuses the default text: title plus link.
        return getShareDefault();
    }

    public String getId() { return id;}

    public String getBranchId() { return branchId; }

}
