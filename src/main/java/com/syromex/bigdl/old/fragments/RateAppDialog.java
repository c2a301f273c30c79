/*
 * Shows a dialog that asks the user to rate the app and opens the store page for the running
 * package when the rate button is tapped. The only write to the preference flag is in that
 * button's listener. Closing the dialog any other way leaves the flag unset, so ShowIfShouldDialog
 * will offer the dialog again on its next call.
 */
package com.syromex.bigdl.old.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.syromex.bigdl.view.preferences.ProfilePrefs_;

public class RateAppDialog extends AlertDialog {

	protected RateAppDialog(Context context) {
		super(context);
	}

	protected RateAppDialog(Context context, int theme) {
		super(context, theme);
	}

	protected RateAppDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/**
	 * Shows the dialog without checking the stored flag. Callers that want to respect it use
	 * ShowIfShouldDialog.
	 */
	public static void ShowDialog(Context context)
	{
		new Builder(context)
			.setTitle("Rate our app")
			.setMessage("If you love our app, take a moment to rate it in Google Play")
			.setPositiveButton("Rate this app", GetDefaultPositiveListener(context))
			.show();
	}

	/**
	 * The listener captures the given context and uses it both to start the store activity and to
	 * write the flag.
	 */
	private static OnClickListener GetDefaultPositiveListener(final Context context)
	{
		return new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String	appPackage=context.getPackageName();
			    Intent			intent=new Intent(Intent.ACTION_VIEW,
			    										Uri.parse("https://play.google.com/store/apps/details?id="+appPackage));
			    context.startActivity(intent);
			    
			    // The flag is written only after startActivity has returned from launching the
			    // store page.
			    SaveAsShown(context);
			}
		};
	}
	
	private static void SaveAsShown(Context context)
	{
		((ProfilePrefs_)(new ProfilePrefs_(context))).rateDialogShown().put(true);
	}

	public static boolean ShouldShowRateDialog(Context context)
	{
		// Returns true while the stored flag is false. ShowIfShouldDialog uses this as its gate.
		return !((ProfilePrefs_)(new ProfilePrefs_(context))).rateDialogShown().get();
	}
	
	public static void ShowIfShouldDialog(Context context)
	{
		if (ShouldShowRateDialog(context))
			RateAppDialog.ShowDialog(context);
	}
}
