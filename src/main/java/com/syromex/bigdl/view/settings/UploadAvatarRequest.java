/*
 * Uploads one image file to the server's `/members/me/avatar` path as a multipart POST while a
 * modal progress dialog is shown. The constructor starts the whole flow: it shows the dialog, logs
 * the call and refreshes the token through `TokenHelper`. When the token succeeds,
 * `uploadMultipart` reads the stored token and queues the request. Every path ends in `success()`
 * or `failure()`, which here only dismiss the dialog; callers override them and call super.
 */
package com.syromex.bigdl.view.settings;

import android.app.ProgressDialog;
import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.net.MultipartEntityRequest;
import com.syromex.bigdl.core.net.auth.TokenHelper;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.view.BaseActivity;

import java.util.Map;

public class UploadAvatarRequest {
	private final BaseActivity activity;
	private final String[] uriArray;
	private final ProgressDialog dialog;

	private final RequestQueue queue;
	private String token;
	/**
	 * Blocks a second upload if the token listener reports success more than once; it is set
	 * before the token check, so even a failed attempt blocks later ones.
	 */
	private boolean uploadInProgress = false;

	public UploadAvatarRequest(final BaseActivity activity, final String uri) {
		this.activity = activity;
		this.uriArray = new String[] { uri };
		dialog = new ProgressDialog(activity, R.style.bigdl_dialog);
		dialog.show();
		dialog.setContentView(new ProgressBar(activity), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		BaseApp app = (BaseApp) activity.getApplication();
		app.logEventAction(Tools.getLogEntry("/members/me/avatar", "POST"), false);

		queue = BDVolley.getRequestQueue();
		new TokenHelper().refreshTheRefreshToken()
				.setTokenResultListener(new TokenHelper.OnTokenResultListener() {
					@Override
					public void onTokenSuccess() {
						if (!uploadInProgress) {
							uploadMultipart();
						}
					}

					@Override
					public void onTokenFailure(@Nullable Integer errorCode, @Nullable String msg) {
						activity.showCrouton("Failed to upload avatar", BaseActivity.CROUTON_ERROR);
						failure();
					}
				}).start();
	}

	private void uploadMultipart() {
		token = BaseApp_.getInstance().profilePrefs.token().get();
		uploadInProgress = true;
		// The stored value "empty" means no token, so the upload fails without a network call.
		if (token.equals("empty")) {
			failure();
		} else {
			MultipartEntityRequest req = new MultipartEntityRequest(activity.getString(R.string.server) + "/members/me/avatar", new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					failure();
				}
			}, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					success();
				}
			}, uriArray, null) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					// Authentication: Bearer this.token
					Map<String, String> header = super.getHeaders();
					// The token is read from the field each time headers are built, after
					// `uploadMultipart` has set it.
					header.put("Authentication", "Bearer " + UploadAvatarRequest.this.token);
					return header;
				}

				@Override
				public String getFileFieldName() {
					return "avatar";
				}
			};

			// A single attempt with a 120 000 ms timeout; with 0 retries and a 0 backoff
			// multiplier, Volley does not resend the upload after a timeout.
			req.setRetryPolicy(new DefaultRetryPolicy(
					120 * 1000, //120 seconds
					0,
					0.0F));
			// The tag lets the queue cancel this request with `cancelAll("RequestTag")`.
			req.setTag("RequestTag");
			queue.add(req);
		}
	}

	/**
	 * Hook for callers; `success()` and `failure()` both only close the progress dialog, so
	 * overrides must call super.
	 */
	public void success() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public void failure() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

}
