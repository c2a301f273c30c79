/*
 * Shows a single receipt passed in as an extra. The title includes the branch name, the header
 * shows the chain, status and submission date, and up to four thumbnails are loaded with Glide. A
 * thumbnail slot gets its labelled background and image only when the receipt has an image at that
 * index, and the slots beyond images.size() are left untouched. Tapping a filled slot opens
 * ImageDetailActivity with a shared-element transition. Both onCreate and afterViews dereference
 * receipt without a check, so the extra must be supplied.
 */
package com.syromex.bigdl.old.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Receipt;
import com.syromex.bigdl.core.utils.BitmapHelper;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.core.view.drawables.ReceiptBackgroundDrawable;
import com.syromex.bigdl.view.deal.detail.ImageDetailActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.joda.time.format.DateTimeFormat;

@EActivity
public class ReceiptDetailActivity extends ToolbarActivity {

    @ViewById(R.id.header_text)
    protected TextView headerText;

    @ViewById(R.id.photo1)
    protected ImageView photo1;
    @ViewById(R.id.photo2)
    protected ImageView photo2;
    @ViewById(R.id.photo3)
    protected ImageView photo3;
    @ViewById(R.id.photo4)
    protected ImageView photo4;

    @Extra
    protected Receipt receipt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            // The title reads "Receipt for " plus the branch name, or just "Receipt" when
            // branchName is null.
            getSupportActionBar().setTitle("Receipt" + (receipt.branchName != null ? " for " + receipt.branchName : ""));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }
    }

    @AfterViews
    protected void afterViews() {

        // Despite the variable's name, this holds chainName, which the header labels as "Chain".
        String branch = receipt.chainName;
        String status = receipt.getNewStatusName();
        // Formatted as two-digit day, two-digit month and four-digit year, separated by dots.
        String date = DateTimeFormat.forPattern("dd.MM.yyyy").print(receipt.createdDate);


        // The header has two lines; the second joins the status and the date with a middle dot.
        headerText.setText("Chain: " + branch + "\n" + status + " \u00b7 submitted " + date);

        // The labelled drawable is set as the background, so it sits behind the loaded image.
        if (receipt.images.size() > 0) {
            photo1.setBackground(new ReceiptBackgroundDrawable(this, "first\nphoto", null));

            // The image is centre-cropped and then given the rounded-rectangle transform from
            // BitmapHelper.
            Glide.with(this).load(receipt.images.get(0)).centerCrop().transform(BitmapHelper.RectRounded).into(photo1);
        }
        if (receipt.images.size() > 1) {
            photo2.setBackground(new ReceiptBackgroundDrawable(this, "second\nphoto", null));
            Glide.with(this).load(receipt.images.get(1)).centerCrop().transform(BitmapHelper.RectRounded).into(photo2);

        }
        if (receipt.images.size() > 2) {
            photo3.setBackground(new ReceiptBackgroundDrawable(this, "third\nphoto", null));
            Glide.with(this).load(receipt.images.get(2)).centerCrop().transform(BitmapHelper.RectRounded).into(photo3);

        }
        if (receipt.images.size() > 3) {
            photo4.setBackground(new ReceiptBackgroundDrawable(this, "fourth\nphoto", null));
            Glide.with(this).load(receipt.images.get(3)).centerCrop().transform(BitmapHelper.RectRounded).into(photo4);

        }
    }

    @Click(R.id.photo1)
    protected void onPhoto1Click() {
        showFullScreenImage(0, photo1);
    }

    @Click(R.id.photo2)
    protected void onPhoto2Click() {
        showFullScreenImage(1, photo2);
    }

    @Click(R.id.photo3)
    protected void onPhoto3Click() {
        showFullScreenImage(2, photo3);
    }

    @Click(R.id.photo4)
    protected void onPhoto4Click() {
        showFullScreenImage(3, photo4);
    }

    /**
     * The bounds check makes taps on empty slots do nothing; with two images, tapping photo3
     * (position 2) opens nothing. The tapped view animates into the detail screen under the
     * transition name "deal_image", and the "glide" extra is always true here.
     */
    private void showFullScreenImage(int position, ImageView photoView) {
        if (position < receipt.images.size()) {
            Intent intent = new Intent(this, ImageDetailActivity.class);
            intent.putExtra("image", receipt.images.get(position));
            intent.putExtra("glide", true);


            ActivityOptionsCompat animation =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this, photoView, "deal_image");
            startActivity(intent, animation.toBundle());
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_receipt_detail;
    }

    @Override
    protected boolean isToolbarMandatory() {
        return false;
    }
}
