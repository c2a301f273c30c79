/*
 * Collects a feedback form (area, text, star rating and email), validates it, and sends it as a
 * support request through the Zendesk SDK. onCreate wires up the toolbar and the submit button,
 * and for a logged-in member it fills in and hides the email field. afterViews fills the area
 * spinner and keeps the rating at 1 or more. Submitting disables the button until either
 * validation or the send fails; a successful send sets RESULT_OK and finishes the activity.
 */
package com.syromex.bigdl.view.settings;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.data.member.MemberData;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.RequestProvider;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.Arrays;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class FeedbackActivity extends ToolbarActivity{

    @Bean
    MemberData memberData;

    @ViewById(R.id.feedback_area_spinner)
    Spinner areaSpinner;
    @ViewById(R.id.feedback_content)
    EditText contentEt;
    @ViewById(R.id.feedback_email)
    EditText emailEt;
    @ViewById(R.id.feedback_submit)
    Button submitButton;
    @ViewById(R.id.feedback_rating)
    RatingBar ratingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.feedback_top_header));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onBackPressed();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                validateAndSendForm();
            }
        });

        // Logged-in members send with their stored email and cannot edit it, but validation still
        // checks that value.
        if (memberData.isUserLogged()) {
            emailEt.setText(memberData.getUserEmail());
            emailEt.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_feedback;
    }

    @AfterViews
    void afterViews() {
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.feedback_items, R.layout.item_feedback_area);
        adapter.setDropDownViewResource(R.layout.item_feedback_dropdown_area);
        areaSpinner.setAdapter(adapter);
        // Selects index 3 of feedback_items by default, which assumes the array has at least four
        // entries.
        areaSpinner.setSelection(3);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(final RatingBar ratingBar, final float v, final boolean b) {
                // Any change below 1, including clearing the bar to 0, snaps back to 1, so the
                // user cannot pick a rating under one star.
                if (v < 1) {
                    ratingBar.setRating(1);
                }
            }
        });
    }

    void validateAndSendForm() {
        // Disabled first to block double submits. It is enabled again only if validation fails
        // here, or later in onError.
        submitButton.setEnabled(false);
        boolean isValidForm = true;
        // Both fields are checked even when the first one fails, so each shows its own error;
        // setError(null) clears any earlier message.
        if (contentEt.getText().toString().trim().isEmpty()) {
            isValidForm = false;
            contentEt.setError(getString(R.string.feedback_content_error));
        } else {
            contentEt.setError(null);
        }

        if (!isValidEmail(emailEt.getText())) {
            isValidForm = false;
            emailEt.setError(getString(R.string.feedback_mail_error));
        } else {
            emailEt.setError(null);
        }

        if (isValidForm) {
            // The (int) cast truncates the rating, so 3.5 stars is sent as 3.
            sendFeedback(areaSpinner.getSelectedItem().toString(), contentEt.getText().toString(),
                    (int)ratingBar.getRating(), emailEt.getText().toString());

            // Shown as soon as the request is queued; the outcome arrives later in the callback.
            showCrouton(getString(R.string.feedback_sending), CROUTON_DEFAULT);
        } else {
            submitButton.setEnabled(true);
        }
    }

    boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    void sendFeedback(String area, String content, int rate, String email) {
        final Identity identity = new AnonymousIdentity.Builder()
                .withEmailIdentifier(email)
                .build();
        // Sets the identity on the shared SDK instance before each send, so each request carries
        // the email that was typed or stored.
        ZendeskConfig.INSTANCE.setIdentity(identity);
        RequestProvider provider = ZendeskConfig.INSTANCE.provider().requestProvider();
        CreateRequest request = new CreateRequest();
        request.setSubject(getString(R.string.feedback_subject));
        request.setDescription(buildRequestDescription(area, content, rate));
        request.setTags(Arrays.asList("android", "mobile"));

        // Both callbacks run after the asynchronous call: onSuccess closes the screen, and onError
        // enables the button again so the user can retry.
        provider.createRequest(request, new ZendeskCallback<CreateRequest>() {
            @Override
            public void onSuccess(final CreateRequest createRequest) {
                setResult(RESULT_OK);
                FeedbackActivity.this.finish();
            }

            @Override
            public void onError(final ErrorResponse errorResponse) {
                showCrouton(getString(R.string.feedback_send_error), CROUTON_ERROR);
                submitButton.setEnabled(true);
            }
        });
    }

    /**
     * Builds a plain-text description. For area "Other", content "Hi" and rate 4, it begins "Area:
     * Other\nContent: Hi\n Rate: 4\n", followed by the device manufacturer, model and Android
     * release, the app info, and the default locale's language name.
     */
    String buildRequestDescription(String area, String content, int rate) {
        String deviceInfo = String.format("%s %s Android %s",
                Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);
        String appInfo = String.format("v %s build %s", "3.1.18", "ef999f6");
        String language = Locale.getDefault().getDisplayLanguage();
        return String.format("Area: %s\nContent: %s\n Rate: %s\nDevice info: %s\nApp info: %s\nLanguage: %s",
                area, content, rate, deviceInfo, appInfo, language);
    }
}
