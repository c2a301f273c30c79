/*
 * Runs the settings screen: it shows the signed-in user's email and a round avatar, switches
 * beacon scanning on or off, signs in or out, and opens the other settings screens. An avatar
 * change starts at a camera or gallery click and passes a permission check. It then goes through
 * `avatarFetcher` and the activity results forwarded to it. Its callbacks store a file path in
 * `imageURI` and call `upload()`, which starts an `UploadAvatarRequest`. While the fragment is
 * resumed, a Bluetooth state receiver keeps the beacon switch matched to the adapter.
 */
package com.syromex.bigdl.view.settings;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.model.Profile;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.utils.permissions.EasyPermissions;
import com.syromex.bigdl.core.utils.permissions.PermRequestCodes;
import com.syromex.bigdl.core.view.BaseActivity;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.extra.events.NavPosition;
import com.syromex.bigdl.extra.events.SelectBottomNavPositionEvent;
import com.syromex.bigdl.extra.utils.BDUtils;
import com.syromex.bigdl.old.activities.CategoriesActivity_;
import com.syromex.bigdl.view.referafriend.FriendsInvitiationActivity_;
import com.pgssoft.gimbus.Subscribe;

import java.io.File;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

import timber.log.Timber;

@EFragment(R.layout.fragment_settings)
@GoogleAnalyticsScreen(R.string.analytics_screen_settings)
public class SettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, EasyPermissions.PermissionCallbacks {

	public final static int CATEGORIES_REQUEST = 1001;
	public final static int FEEDBACK_REQUEST = 1002;
	public static final int BLUETOOTH_REQUEST = 1003;
	public static final int LOGIN_REQUEST = 1004;

	@App protected BaseApp app;
	@ViewById(R.id.iv_photo) protected ImageView avatar;
	@ViewById(R.id.iv_camera) protected View ivCamera;
	@ViewById(R.id.btn_camera) protected View cameraButton;
	@ViewById(R.id.btn_gallery) protected View galleryButton;
	/**
	 * Holds either the fallback URI as a string (set when the camera is launched) or a plain file
	 * path (set by the fetcher callbacks); it is saved across recreation so `afterViews` can hand
	 * it back to the fetcher.
	 */
	@InstanceState protected String imageURI;
	@ViewById(R.id.avatar_container) protected View avatarContainer;
	@ViewById(R.id.main_container) protected View mainContainer;
	@ViewById(R.id.tv_sign_in_out) protected TextView tvSignInOut;
	@ViewById(R.id.logged_user_container) protected View loggedUserContainer;
	@ViewById(R.id.email_tv) protected TextView emailText;
	@ViewById(R.id.switch_beacons) protected SwitchCompat beacons;

	@Bean protected LocationData locationData;
	@Bean protected MemberData memberData;
	@Bean protected AnalyticsData analyticsData;

	protected BluetoothAdapter bluetoothAdapter;

	/**
	 * The camera needs both permissions, but the gallery asks only for storage.
	 */
	private String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	enum Action {
		OPEN_CAMERA,
		OPEN_GALLERY
	}

	/**
	 * Pending pick remembered while the permission dialog is up; cleared in both permission
	 * callbacks so a later grant cannot replay an old choice.
	 */
	protected Action action;
	protected AvatarFetcher avatarFetcher;

	@AfterViews
	protected void afterViews() {
		// `setChecked` calls from `initSettings` and the Bluetooth receiver also reach
		// `onCheckedChanged`, which is why that method compares against the stored alarm state.
		beacons.setOnCheckedChangeListener(this);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Both outcomes end in `upload()`, which needs a filesystem path, so `getPath()` is used
		// here rather than the `toString()` form stored at camera launch.
		avatarFetcher = new AvatarFetcher(this) {
			@Override
			public void successAction() {
				imageURI = super.getCroppedUri().getPath();
				upload();
			}

			@Override
			public void cropPhotoFailFallbackAction() {
				imageURI = super.getFallbackUri().getPath();
				upload();
			}
		};
		// After recreation the fetcher is rebuilt empty, so it gets back the capture target it had
		// before the camera activity returned.
		if (imageURI != null) {
			avatarFetcher.setTmpImageUri(Uri.parse(imageURI));
		}

		// The male placeholder stays until `setupUser` in `onResume` picks the real avatar or a
		// gender placeholder.
		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_male_placeholder);
		setRoundAvatar(b);
	}

	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Registered here and unregistered in `onPause`; the two must stay paired, since Android
		// throws `IllegalArgumentException` when an unregistered receiver is unregistered.
		getActivity().registerReceiver(bluetoothReceiver, filter);
		setupUser();
	}

	@Override
	public void onPause() {
		getActivity().unregisterReceiver(bluetoothReceiver);

		super.onPause();
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean switchState) {
		switch (compoundButton.getId()) {
		case R.id.switch_beacons:
			// Only a real change acts: if the alarm is enabled and Bluetooth turns on, the
			// receiver checks the switch, `true == true`, and the beacons are not restarted.
			if (app.isAlarmEnabled() != switchState) {
				toggleBeaconsService(switchState);
			}
			break;

		default:
			Timber.e("Unknown switch action detected!");
			break;
		}
	}

	protected void toggleBeaconsService(boolean enable) {
		// Three cases: enabling with Bluetooth on starts the beacons and disabling stops them.
		// Enabling with Bluetooth off asks the user to turn it on, and `onResultBluetooth` starts
		// the beacons if they accept. With no adapter or no BLE support, only a message is shown.
		if (bluetoothAdapter != null && app.isBleSupported()) {
			if (enable && bluetoothAdapter.isEnabled()) {
				app.startBeacons();
			} else if (!enable) {
				app.stopBeacons();
			} else {
				final Intent intentBtEnabled = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(intentBtEnabled, BLUETOOTH_REQUEST);
			}
		} else {
			showCrouton(getString(R.string.bluetooth_not_supported), CROUTON_DEFAULT);
		}
	}

	@Click(R.id.btn_camera)
	protected void btnCameraClick(View v) {
		// Clicks count only while the button is `VISIBLE`, that is after tapping the camera icon
		// has faded the pick buttons in.
		if (v.getVisibility() == View.VISIBLE) {
			if (EasyPermissions.hasPermissions(getContext(), perms)) {
				avatarFetcher.callPhotoCaptureIntent();
				// The capture is written to the fallback location, so `imageURI` points there at
				// once; the fetcher callbacks later replace it with a path.
				imageURI = avatarFetcher.getFallbackUri().toString();
			} else {
				EasyPermissions.requestPermissions(this, getString(R.string.avatar_external_perm), PermRequestCodes.EXTERNAL_PERM, perms);
				// Read by `onPermissionsGranted` to resume the camera flow once the user answers
				// the dialog.
				action = Action.OPEN_CAMERA;
			}
		}
	}

	@Click(R.id.btn_gallery)
	protected void btnGalleryClick(View v) {
		if (v.getVisibility() == View.VISIBLE) {
			if (EasyPermissions.hasPermissions(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				avatarFetcher.callGalleryIntent();
			} else {
				EasyPermissions.requestPermissions(this, getString(R.string.avatar_external_perm), PermRequestCodes.EXTERNAL_PERM, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				action = Action.OPEN_GALLERY;
			}
		}
	}

	@Click(R.id.iv_camera)
	protected void ivCameraClick() {
		// The camera icon toggles between itself and the two pick buttons.
		fadeImagePickViews();
	}

	@Click(R.id.tv_sign_in_out)
	protected void tvSignInOutClick() {
		if (memberData.isUserLogged()) {
			analyticsData.reportEvent(this, R.string.analytics_settings_sign_out);
			BDUtils.logoutUser(getActivity());
		} else {
			BDUtils.startLoginFlowFromSettings(getActivity());
		}
	}

	@Click(R.id.tv_like_dislike)
	protected void tvLikeAndDislikeClick() {
		analyticsData.reportEvent(this, R.string.analytics_settings_likes);
		CategoriesActivity_.intent(getActivity()).startForResult(CATEGORIES_REQUEST);
	}

	@Click(R.id.tv_friends_Invitation)
	protected void tvFriendsInvitationClick() {
		analyticsData.reportScreenView(R.string.analytics_screen_settings_raf);
		FriendsInvitiationActivity_.intent(this).startForResult(200);
	}

	@Click(R.id.tv_help)
	protected void tvHelpClick() {
		analyticsData.reportScreenView(R.string.analytics_screen_settings_help);
		InfoActivity_.intent(getActivity()).infoType(InfoActivity.InfoType.HELP).start();
	}

	@Click(R.id.tv_feedback)
	protected void tvFeedbackClick() {
		analyticsData.reportScreenView(R.string.analytics_screen_settings_feedback);
		FeedbackActivity_.intent(this).startForResult(FEEDBACK_REQUEST);
	}

	@Click(R.id.tv_about)
	protected void tvAboutClick() {
		analyticsData.reportScreenView(R.string.analytics_screen_settings_about);
		InfoActivity_.intent(getActivity()).infoType(InfoActivity.InfoType.ABOUT).start();
	}

	protected void initSettings() {
		// The beacon switch is set only for a signed-in user: it is checked when the alarm is
		// enabled and an adapter exists and is on. A signed-out user's switch is left untouched
		// and the avatar and user sections are hidden.
		if (memberData.isUserLogged()) {
			beacons.setChecked(app.isAlarmEnabled() && bluetoothAdapter != null && bluetoothAdapter.isEnabled());
			tvSignInOut.setText(getString(R.string.sign_out));
			avatarContainer.setVisibility(View.VISIBLE);
			loggedUserContainer.setVisibility(View.VISIBLE);
		} else {
			tvSignInOut.setText(getString(R.string.sign_in));
			avatarContainer.setVisibility(View.GONE);
			loggedUserContainer.setVisibility(View.GONE);
		}
	}

	private void setupUser() {
		Profile userProfile = memberData.getUserProfile();

		// A null profile leaves the email and avatar as they are, but `initSettings` still runs.
		if (userProfile != null) {
			if (userProfile.email == null) {
				emailText.setText("#missing email");
			} else {
				emailText.setText(userProfile.email);
			}

			if (userProfile.avatarUrl != null && URLUtil.isValidUrl(userProfile.avatarUrl)) {
				// Drops any cached bitmap for this URL so the loader fetches it again rather than
				// showing an older copy.
				BDVolley.rmBmpFromCache(userProfile.avatarUrl);
				ImageLoader imageLoader = BDVolley.getImageLoader();
				imageLoader.get(userProfile.avatarUrl, getImageListener());
			} else {
				Bitmap av;
				// Only the exact string "female" picks the female placeholder; null or any other
				// value gets the male one.
				if (userProfile.gender != null && userProfile.gender.equals("female")) {
					av = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_female_placeholder);
				} else {
					av = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_male_placeholder);
				}
				setRoundAvatar(av);
			}
		}
		initSettings();
	}

	private ImageLoader.ImageListener getImageListener() {
		return new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// Volley may first call `onResponse` at once with a null bitmap when the image is
				// not cached, then again with the loaded image. Only the second call updates the
				// avatar and fades out the camera icon.
				if (response.getBitmap() != null) {
					setRoundAvatar(response.getBitmap());
					fadeOutImageOptions(ivCamera);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				// Do nothing
			}
		};
	}

	private void setRoundAvatar(Bitmap bitmap) {
		// Image callbacks can arrive after the fragment is detached, when `getResources()` would
		// throw, so they are dropped then.
		if (bitmap != null && isAdded()) {
			Bitmap bmp = Tools.cropRound(bitmap, getResources().getDimensionPixelSize(R.dimen.account_image_size));
			avatar.setImageBitmap(bmp);
		}
	}

	private void fadeInImageOptions(View v) {
		// The animation is loaded from the activity, so nothing happens without one.
		if (v != null && getActivity() != null) {
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
			v.setAnimation(animation);
			v.setVisibility(View.VISIBLE);
		}
	}

	private void fadeOutImageOptions(View v) {
		if (v != null && getActivity() != null) {
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
			v.setAnimation(animation);
			v.setVisibility(View.INVISIBLE);
		}
	}

	private void fadeImagePickViews() {
		// The current visibility of the camera icon decides the direction; `upload()` also calls
		// this on success to return the pick buttons to the icon.
		if (ivCamera.getVisibility() == View.VISIBLE) {
			fadeOutImageOptions(ivCamera);
			fadeInImageOptions(cameraButton);
			fadeInImageOptions(galleryButton);
		} else {
			fadeInImageOptions(ivCamera);
			fadeOutImageOptions(cameraButton);
			fadeOutImageOptions(galleryButton);
		}
	}

	private void upload() {
		// `imageURI` must be a plain path here; if no file exists, the error is logged and nothing
		// is uploaded.
		File f = new File(imageURI);
		if (!f.exists()) {
			Timber.e("Image doesn't exist");
		} else {
			// The constructor starts the upload by itself, so no reference is kept; each override
			// calls super so the progress dialog is dismissed.
			new UploadAvatarRequest((BaseActivity) getActivity(), imageURI) {
				@Override
				public void success() {
					super.success();

					// The profile is reloaded after the upload; `onProfileUpdatedEvent` redraws
					// the views when an update event arrives.
					memberData.refreshProfile(null);

					showCrouton("Avatar uploaded", CROUTON_DEFAULT);
					fadeImagePickViews();
				}

				@Override
				public void failure() {
					super.failure();

					showCrouton("Failed to upload image, retry later", CROUTON_ERROR);
				}
			};
		}
	}

	@Subscribe
	protected void onProfileUpdatedEvent(MemberData.ProfileUpdatedEvent event) {
		// Redraws the email, avatar and settings, then rebuilds the options menu.
		setupUser();
		getActivity().invalidateOptionsMenu();
	}

	public void success(Uri uri) {
		// Stores the cropped URI first, because `successAction` reads it through `getCroppedUri()`
		// before uploading.
		avatarFetcher.setCropImagedUri(uri);
		avatarFetcher.successAction();
	}

	/**
	 * The capture, gallery and crop codes are passed unchanged to avatarFetcher, which tells
	 * them apart.
	 */
	@OnActivityResult(AvatarFetcher.REQUEST_IMAGE_CAPTURE)
	void onResultCapture(int resultCode, Intent data) {
		avatarFetcher.onActivityResult(AvatarFetcher.REQUEST_IMAGE_CAPTURE, resultCode, data);
	}

	@OnActivityResult(AvatarFetcher.REQUEST_IMAGE_GALLERY)
	void onResultGallery(int resultCode, Intent data) {
		avatarFetcher.onActivityResult(AvatarFetcher.REQUEST_IMAGE_GALLERY, resultCode, data);
	}

	@OnActivityResult(AvatarFetcher.REQUEST_IMAGE_CROP)
	void onResultCrop(int resultCode, Intent data) {
		avatarFetcher.onActivityResult(AvatarFetcher.REQUEST_IMAGE_CROP, resultCode, data);
	}

	@OnActivityResult(FEEDBACK_REQUEST)
	void onResultFeedback(int resultCode) {
		if (resultCode == Activity.RESULT_OK) {
			Tools.showDialogSingleButton(getActivity(), R.string.ok, R.string.feedback_thanks, R.string.feedback_thanks_message);
		}
	}

	@OnActivityResult(BLUETOOTH_REQUEST)
	void onResultBluetooth(int resultCode) {
		// Follows the enable-Bluetooth prompt from `toggleBeaconsService`; a cancelled prompt does
		// nothing here.
		if (resultCode == Activity.RESULT_OK) {
			app.startBeacons();
		}
	}

	@OnActivityResult(LOGIN_REQUEST)
	void onResultLogin(int resultCode) {
		if (resultCode == Activity.RESULT_OK) {
			BaseApp.eventBus.post(new SelectBottomNavPositionEvent(NavPosition.DEALS, true));
		}
	}

	// *======= EasyPermission implemented methods =======* //
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// A grant with no pending pick, for example after recreation, is ignored.
		if (action != null) {
			switch (action) {
				case OPEN_CAMERA:
					// The granted list may hold only some of the permissions; the camera starts
					// only when both are present.
					if (perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) && perms.contains(Manifest.permission.CAMERA)) {
						avatarFetcher.callPhotoCaptureIntent();
						imageURI = avatarFetcher.getFallbackUri().toString();
					} else {
						Snackbar.make(mainContainer, R.string.avatar_external_perm, Snackbar.LENGTH_SHORT).show();
					}
					break;
				case OPEN_GALLERY:
					avatarFetcher.callGalleryIntent();
					break;
			}
			action = null;
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// If any permission was permanently denied, the dialog cannot be shown again, so a
		// snackbar is shown with the permission message instead.
		action = null;
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			Tools.showPrefsSnackbar(getActivity(), mainContainer, getString(R.string.avatar_external_perm));
		}
	}

	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// The receiver is registered only for `ACTION_STATE_CHANGED`, so that is the only
			// action it sees.
			switch (action) {
			case BluetoothAdapter.ACTION_STATE_CHANGED:
				// A missing extra yields `ERROR`, and the transitional states match no case, so
				// both are ignored.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					// Unchecking reaches `onCheckedChanged`: with the alarm enabled, `true !=
					// false` leads to `toggleBeaconsService(false)`, which stops the beacons.
					if (beacons != null) {
						beacons.setChecked(false);
					}
					break;
				case BluetoothAdapter.STATE_ON:
					if (beacons != null && app.isAlarmEnabled()) {
						beacons.setChecked(true);
					}
					break;
				}
				break;
			}
		}
	};
}
