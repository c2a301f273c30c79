package com.syromex.bigdl.view.deal.detail;

import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.bumptech.glide.Glide;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.net.BDVolley;

import timber.log.Timber;

/**
 * Full-screen view of one image, opened with a shared-element transition named "deal_image" from
 * the deal detail card or a receipt photo. Extras: "image" (url) and "glide" (true when the
 * opener showed the image through Glide, as receipts do; the deal card loads through Volley, whose
 * cache then serves the same bitmap at once). A tap anywhere closes the screen.
 */
public class ImageDetailActivity extends AppCompatActivity {

    public static final String EXTRA_IMAGE = "image";
    public static final String EXTRA_GLIDE = "glide";

    /**
     * Must equal the name the openers give ActivityOptionsCompat, or no transition plays.
     */
    private static final String TRANSITION_NAME = "deal_image";

    private ImageView imageView;
    private ImageLoader.ImageContainer volleyRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);

        imageView = (ImageView) findViewById(R.id.image_detail);
        ViewCompat.setTransitionName(imageView, TRANSITION_NAME);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                supportFinishAfterTransition();
            }
        });

        final String url = getIntent().getStringExtra(EXTRA_IMAGE);
        if (TextUtils.isEmpty(url)) {
            // Nothing to show; leave rather than display an empty black screen.
            finish();
            return;
        }

        if (getIntent().getBooleanExtra(EXTRA_GLIDE, false)) {
            Glide.with(this).load(url).fitCenter().into(imageView);
        } else {
            volleyRequest = BDVolley.getImageLoader().get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // The loader first answers with a null bitmap when the image is not cached.
                    if (response.getBitmap() != null) {
                        imageView.setImageBitmap(response.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Timber.w(error, "Image %s could not be loaded", url);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // A response after the screen is gone would only set a bitmap nobody sees.
        if (volleyRequest != null) {
            volleyRequest.cancelRequest();
        }
        super.onDestroy();
    }
}
