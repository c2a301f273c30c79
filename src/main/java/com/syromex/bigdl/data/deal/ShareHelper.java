/*
 * Builds and shows a share chooser for a deal, with a message tailored to each target app. It asks
 * the PackageManager for every activity that takes plain-text ACTION_SEND and skips those in the
 * block set. It then builds one explicit intent per remaining app: email, Twitter (with a cached
 * image when present), Facebook or MMS, or a default text. Tailored targets are listed ahead of
 * the rest. Before the chooser opens, the share is logged as a PUT event with location and branch.
 * getTempImageFile names the cache path that the Twitter branch reads its image from.
 */
package com.syromex.bigdl.data.deal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;

import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.data.location.LocationData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareHelper {

	private static final String IMAGE_FILE_NAME = "image.jpeg";

	public static void share(Context c, Deal deal) {
		// A deal with no closest store is shared with a null branch id, which also ends up in the
		// logged params.
		String branchId = deal.closestStore != null ? deal.closestStore.id : null;
		ShareDeal shareDeal = new ShareDeal(deal, branchId);

		PackageManager pm = c.getPackageManager();
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		// Flags of 0 apply no extra filtering, so every matching activity is returned, and each
		// one that survives the checks below becomes one labeled chooser entry.
		List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
		List<LabeledIntent> intentList = new ArrayList<>();
		List<LabeledIntent> otherList = new ArrayList<>();
		for (int i = 0; i < resInfo.size(); i++) {
			ResolveInfo ri = resInfo.get(i);
			String packageName = ri.activityInfo.packageName;
			// Checked first, so a blocked package never reaches any of the branches below, even if
			// its name would match one of them.
			if(blackList.contains(packageName)){
				continue;
			}
			// Email apps get the rfc822 type plus a subject; the substring test covers any package
			// containing "android.email", while Gmail is matched exactly.
			if (packageName.contains("android.email") || packageName.equals("com.google.android.gm")) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, shareDeal.getShareEmail());
				intent.putExtra(Intent.EXTRA_SUBJECT, shareDeal.getEmailTitle());
				intent.setType("message/rfc822");
				intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
			} else if (packageName.contains("twitter")) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, shareDeal.getShareTwitter());

				File imageFile = getTempImageFile(c);
				// The image is attached only if a file already exists at the cache path; otherwise
				// this target receives the text alone.
				if (imageFile.exists()) {

					Uri uri = FileProvider.getUriForFile(c, "com.syromex.bigdl.fileprovider", imageFile);
					// The read grant lets the receiving app open the content Uri; the MIME type
					// comes from the content resolver for that Uri.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setDataAndType(uri, c.getContentResolver().getType(uri));
					intent.putExtra(Intent.EXTRA_STREAM, uri);
				}

				intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
				intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
			}
			else if(packageName.equals("com.facebook.katana") || packageName.startsWith("com.android.mms")){
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");

				if(packageName.contains("facebook")){
					intent.putExtra(Intent.EXTRA_TEXT, shareDeal.getShareFacebook());
				} else if(packageName.contains("mms")){
					intent.putExtra(Intent.EXTRA_TEXT, shareDeal.getShareSMS());
				}
				intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
			}
			else {
				Intent intent = new Intent(); //create and populate a new intent
				intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, shareDeal.getEmailTitle());
				intent.putExtra(Intent.EXTRA_TEXT, shareDeal.getShareDefault());
				otherList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
			}
		}

		BaseApp app = BaseApp_.getInstance();
		// If there is no app instance, nothing is logged. A JSONException is only printed, so the
		// event may be sent with partial params.
		if (app != null) {
			JSONObject params = new JSONObject();
			try {
				params.put("location", LocationData.getInstance().getLastKnownLocation());
				params.put("branchId", shareDeal.getBranchId());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			app.logEventAction(Tools.getLogEntry(params, "/sharing/" + shareDeal.getId(), "PUT"), true);
		}


		// Appending otherList after intentList is what places the tailored targets first in the
		// chooser.
		intentList.addAll(otherList);
		LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);

		// This rfc822 intent is the chooser's base. Apps that resolve it are listed alongside the
		// labeled intents passed in EXTRA_INITIAL_INTENTS.
		Intent emailIntent = new Intent();
		emailIntent.setAction(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_TEXT, shareDeal.getShareEmail());
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, shareDeal.getEmailTitle());
		emailIntent.setType("message/rfc822");
		Intent openInChooser = Intent.createChooser(emailIntent, "Share via");
		openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
		c.startActivity(openInChooser);
	}

	/**
	 * Holds exact package names, so a variant or sub-package of a listed name is not excluded.
	 */
	static final Set<String> blackList = new HashSet<>();

	static {
		blackList.add("com.google.android.apps.docs");
		blackList.add("com.google.android.apps.plus");
		blackList.add("com.samsung.android.app.FileShareClient");
		blackList.add("com.android.bluetooth");
		blackList.add("com.dropbox.android");
		blackList.add("com.android.nfc");
		blackList.add("com.evernote");
		blackList.add("com.estrongs.android.pop");
		blackList.add("com.rarlab.rar");
		blackList.add("com.samsung.android.sconnect");
		blackList.add("com.microsoft.skydrive");
		blackList.add("com.google.zxing.client.android");
		blackList.add("com.facebook.orca");
	}

	@NonNull
	public static File getTempImageFile(Context c) {
		// The mkdirs result is ignored. The returned File points into cache/sharedImages and may
		// not exist yet.
		File cachePath = new File(c.getCacheDir(), "sharedImages");
		cachePath.mkdirs();
		return new File(cachePath, IMAGE_FILE_NAME);
	}

}
