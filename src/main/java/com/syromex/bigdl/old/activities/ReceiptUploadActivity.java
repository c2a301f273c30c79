/*
 * Lets the user fill up to four slots with receipt photos, taken with a camera app or picked from
 * a documents or gallery app, and uploads them for the chain passed in as an extra. A slot click
 * checks the camera and storage permissions, then opens a chooser whose result comes back with the
 * slot's request code. The photo is copied or compressed into a file in a shared Pictures folder
 * and stored in the photos map under key 0 to 3. Filling a slot unlocks the next one, and the send
 * button passes the stored file paths to UploadReceiptRequest. The currentPhoto field ties a
 * chooser launch to its result, and the photo list survives recreation through the saved-state
 * bundle.
 */
package com.syromex.bigdl.old.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.model.Chain;
import com.syromex.bigdl.core.model.Receipt;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.utils.BitmapHelper;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.utils.permissions.EasyPermissions;
import com.syromex.bigdl.core.utils.permissions.PermRequestCodes;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.core.view.drawables.ReceiptBackgroundDrawable;
import com.syromex.bigdl.core.view.views.AspectRatioImageView;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.extra.events.NavPosition;
import com.syromex.bigdl.extra.events.SelectBottomNavPositionEvent;
import com.syromex.bigdl.old.requests.UploadReceiptRequest;
import com.syromex.bigdl.view.preferences.DealsPrefs_;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import timber.log.Timber;

@EActivity
public class ReceiptUploadActivity
    extends ToolbarActivity
    implements EasyPermissions.PermissionCallbacks {

  /***** IDS *****/
  public static final int PHOTO1 = 5667;
  /**
   * Each slot's request code is PHOTO1 plus the slot index, so subtracting PHOTO1 gives the photos
   * key: PHOTO3 is 5669 - 5667 = 2.
   */
  public static final int PHOTO2 = 5668;
  public static final int PHOTO3 = 5669;
  public static final int PHOTO4 = 5670;
  /**
   * Relative to the public Pictures directory, so photos land in Pictures/bigDL/receipt_upload on
   * external storage.
   */
  private static final String PHOTO_DIR = "bigDL/receipt_upload";

  @ViewById
  protected ViewGroup container;
  /***** VIEWS *****/
  @ViewById(R.id.photo1)
  protected AspectRatioImageView photo1;
  @ViewById(R.id.photo2)
  protected AspectRatioImageView photo2;
  @ViewById(R.id.photo3)
  protected AspectRatioImageView photo3;
  @ViewById(R.id.photo4)
  protected AspectRatioImageView photo4;
  @ViewById(R.id.upload_progress_overlay)
  protected View uploadProgress;

  @ViewById(R.id.send_receipt)
  protected Button sendButton;
  @ViewById(R.id.clear)
  protected Button clearButton;

  @Bean
  protected AnalyticsData analyticsData;

  @Pref
  DealsPrefs_ dealsPrefs;

  @Extra
  protected Chain chain;

  /***** BUNDLE *****/
  private final String CURRENT_PHOTO_STATE = "currentPhoto";
  private final String PHOTOS_LIST_STATE = "photoListState";
  /**
   * Will help us know what to do after everything is checked
   */
  protected Integer photoNumberAction;
  /**
   * Both permissions are needed before a chooser opens: the camera for capture, and storage for
   * writing into the shared Pictures folder.
   */
  private String[] perms = {
      Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
  };
  /**
   * Reference to the current photo used for a taken photo
   */
  private File currentPhoto = null;
  /**
   * Store the photos
   */
  private final SparseArray<File> photos = new SparseArray<>(4);
  /**
   * Only used for temp file names in getTempPhotoFileIn.
   */
  private final Random random = new Random();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle(chain.name);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
    }
  }

  /**
   * Also runs after a successful upload, so the stored photo files are deleted and any pending
   * multipart request with this tag is cancelled.
   */
  @Override
  public void finish() {
    /**
     * Cancel the upload request and remove photos
     * */
    BDVolley.cancelByTag("multipart_request_tag");
    clearPhotos();
    super.finish();
  }

  /**
   * Paths come back in the saved order and are reassigned by position, not by their old key. If
   * slots 0 and 2 had files, the list holds two paths, which end up in slots 0 and 1.
   */
  @Override
  protected void onRestoreInstanceState(Bundle saveInstanceState) {
    super.onRestoreInstanceState(saveInstanceState);
    if (saveInstanceState != null) {
      List<String> pathString = saveInstanceState.getStringArrayList(PHOTOS_LIST_STATE);
      String path = saveInstanceState.getString(CURRENT_PHOTO_STATE);

      if (path != null) {
        currentPhoto = new File(path);
      }

      // Index i becomes photos key i and the matching view; the switch leaves index 0 on photo1.
      for (int i = 0; i < pathString.size(); i++) {
        @PhotoId int req = 0;
        ImageView imageView = photo1;
        switch (i) {
          case 1:
            req = 1;
            imageView = photo2;
            break;
          case 2:
            req = 2;
            imageView = photo3;
            break;
          case 3:
            req = 3;
            imageView = photo4;
            break;
        }
        File photoFile = new File(pathString.get(i));
        photos.put(req, photoFile);
        showSelectedFile(imageView, photoFile);
      }

      // Unlocks one slot past the filled ones. With two photos restored, photo2 and photo3 get a
      // background, and photo3 is made visible, while photo4 stays locked.
      if (photos.size() > 0) {
        setPhotoBackground(photo2, getString(R.string.take_second_photo), getString(R.string.optional));
      }
      if (photos.size() > 1) {
        photo3.setVisibility(View.VISIBLE);
        setPhotoBackground(photo3, getString(R.string.take_third_photo), getString(R.string.optional));
      }
      if (photos.size() > 2) {
        photo4.setVisibility(View.VISIBLE);
        setPhotoBackground(photo4, getString(R.string.take_fourth_photo), getString(R.string.optional));
      }

      if (photos.size() > 0) {
        enableButtons();
      }
    }
  }

  /**
   * Only photo1 gets a background here, which makes it the only clickable slot, since the handlers
   * for slots 2 to 4 ignore clicks while the background is null.
   */
  @AfterViews
  protected void afterViews() {
    setPhotoBackground(photo1, getString(R.string.take_first_photo), null);
    clearPhotos();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        /** Finish here only when a multiplier is active,
         * otherwise let the default handling run
         * */
        if (dealsPrefs.isReceiptEpointsMultiplier().get() || dealsPrefs.isEpointsMultiplier().get()) {
          finish();
          return true;
        }
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public ViewGroup getViewForCroutonBind() {
    return container;
  }

  /***** PHOTO TAKE *****/

  private void setPhotoBackground(ImageView photo, String mainText, String secondaryText) {
    Drawable background = new ReceiptBackgroundDrawable(this, mainText, secondaryText);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      background =
          new RippleDrawable(ColorStateList.valueOf(getResources().getColor(R.color.style_color_accent)), background, null);
    }
    photo.setBackground(background);
  }

  /**
   * Greys out both buttons so nothing can be sent or cleared while no photo is stored or an upload
   * is running.
   */
  private void disableButtons() {
    sendButton.setEnabled(false);
    clearButton.setEnabled(false);
    sendButton.setBackgroundColor(getResources().getColor(R.color.text_gray));
    clearButton.setTextColor(getResources().getColor(R.color.text_gray));
  }

  private void enableButtons() {
    sendButton.setEnabled(true);
    clearButton.setEnabled(true);
    sendButton.setBackgroundColor(getResources().getColor(R.color.pink_button));
    clearButton.setTextColor(getResources().getColor(R.color.text_grey));
  }

  /***** SEND *****/
  @Click(R.id.send_receipt)
  protected void onSendClicked() {
    // Report analytics
    analyticsData.reportEvent(this, R.string.analytics_epoints_receipt_upload);

    // The overlay stays up until success finishes the activity or failure hides it again.
    uploadProgress.setVisibility(View.VISIBLE);
    disableButtons();

    // Paths are collected in key order, and a stored entry whose file no longer exists on disk is
    // skipped.
    List<String> photoList = new ArrayList<>();
    for (int i = 0; i < photos.size(); i++) {
      File photo = photos.get(photos.keyAt(i));
      if (photo != null && photo.exists()) {
        photoList.add(photo.getPath());
      }
    }

    // The chain id goes with the paths. On success the EPOINTS bottom-nav position is selected,
    // the success screen opens and finish() deletes the local files. On failure the photos stay,
    // so the user can retry.
    new UploadReceiptRequest(photoList.toArray(new String[photoList.size()]), chain.id) {
      @Override
      public void success(Receipt receipt) {
        super.success(receipt);
        BaseApp.eventBus.post(new SelectBottomNavPositionEvent(NavPosition.EPOINTS, 1));
        setResult(RESULT_OK);
        ReceiptSuccessActivity_.intent(ReceiptUploadActivity.this).receipt(receipt).start();
        finish();
      }

      @Override
      public void failure() {
        super.failure();
        uploadProgress.setVisibility(View.GONE);
        enableButtons();
        ReceiptFailureActivity_.intent(ReceiptUploadActivity.this).start();
      }
    };
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Only files still on disk are saved, so the list length can be smaller than the number of map
    // entries; see the restore logic for how positions are reassigned.
    ArrayList<String> photoList = new ArrayList<>();
    for (int i = 0; i < photos.size(); i++) {
      File photo = photos.get(photos.keyAt(i));
      if (photo != null && photo.exists()) {
        photoList.add(photo.getAbsolutePath());
      }
    }
    outState.putStringArrayList(PHOTOS_LIST_STATE, photoList);
    // Kept so a camera result arriving after recreation can still find the file the camera wrote
    // to.
    if (currentPhoto != null) {
      outState.putString(CURRENT_PHOTO_STATE, currentPhoto.getAbsolutePath());
    }
  }

  @Click(R.id.clear)
  protected void onClearClicked() {
    clearPhotos();
  }

  /***** LISTENER ACTIONS *****/

  @Click(R.id.photo1)
  protected void onPhotoOneClick() {
    // Without both permissions the slot is remembered in photoNumberAction, and
    // onPermissionsGranted retries takePhoto for it.
    if (EasyPermissions.hasPermissions(this, perms)) {
      try {
        takePhoto(PHOTO1);
      } catch (Exception e) {
        showPhotoDirError(e);
      }
    } else {
      photoNumberAction = PHOTO1;
      EasyPermissions.requestPermissions(this, getString(R.string.receipt_external_perm), PermRequestCodes.EXTERNAL_PERM, perms);
    }
  }

  @Click(R.id.photo2)
  protected void onPhotoTwoClick() {
    if (EasyPermissions.hasPermissions(this, perms)) {
      // A null background means the slot is still locked, so the click is ignored.
      if (photo2.getBackground() != null) {
        try {
          takePhoto(PHOTO2);
        } catch (Exception e) {
          showPhotoDirError(e);
        }
      }
    } else {
      photoNumberAction = PHOTO2;
      EasyPermissions.requestPermissions(this, getString(R.string.receipt_external_perm), PermRequestCodes.EXTERNAL_PERM, perms);
    }
  }

  @Click(R.id.photo3)
  protected void onPhotoThreeClick() {
    if (EasyPermissions.hasPermissions(this, perms)) {
      if (photo3.getBackground() != null) {
        try {
          takePhoto(PHOTO3);
        } catch (Exception e) {
          showPhotoDirError(e);
        }
      }
    } else {
      photoNumberAction = PHOTO3;
      EasyPermissions.requestPermissions(this, getString(R.string.receipt_external_perm), PermRequestCodes.EXTERNAL_PERM, perms);
    }
  }

  @Click(R.id.photo4)
  protected void onPhotoFourClick() {
    if (EasyPermissions.hasPermissions(this, perms)) {
      if (photo4.getBackground() != null) {
        try {
          takePhoto(PHOTO4);
        } catch (Exception e) {
          showPhotoDirError(e);
        }
      }
    } else {
      photoNumberAction = PHOTO4;
      EasyPermissions.requestPermissions(this, getString(R.string.receipt_external_perm), PermRequestCodes.EXTERNAL_PERM, perms);
    }
  }

  /**
   * A dialog with only a cancel button that dismisses it; the exception goes to the log.
   */
  private void showPhotoDirError(@NonNull Exception e) {
    Timber.e(e, "showPhotoDirError()");

    new AlertDialog.Builder(this).setMessage(R.string.unable_to_take_photo)
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // Close alert
          }
        })
        .show();
  }

  /**
   * The error text is appended directly to the localized message shown in the dialog.
   */
  private void showCantReadPhotoError(@NonNull String error) {
    Timber.e("showCantReadPhotoError() : " + error);

    new AlertDialog.Builder(this).setMessage(getString(R.string.cant_read_photo) + error)
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // Close alert
          }
        })
        .show();
  }

  /*
   * Offer camera, document and gallery apps in a single chooser
   * */
  private void takePhoto(@PhotoId int photoId) throws PhotoException {
    // One intent is kept per package, checked in order: camera apps first, then document pickers
    // on KitKat and later, then gallery apps. A package already added for the camera is not
    // offered again as a gallery.
    List<Intent> intents = new ArrayList<>();
    Intent iCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    PackageManager packageManager = getPackageManager();

    // Created before any intent is built, because camera apps receive this file's Uri as
    // EXTRA_OUTPUT and write the capture straight into it.
    currentPhoto = getTempPhotoFileIn();

    Uri photoUri = Uri.fromFile(currentPhoto);

    for (ResolveInfo res : packageManager.queryIntentActivities(iCamera, 0)) {
      Intent intent = new Intent(iCamera);
      intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
      intent.setPackage(res.activityInfo.packageName);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
      addIntentIfUniquePackage(intents, intent);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      Intent iDocuments = new Intent();
      iDocuments.setType("image/*");
      iDocuments.setAction(Intent.ACTION_OPEN_DOCUMENT);
      iDocuments.addCategory(Intent.CATEGORY_OPENABLE);

      for (ResolveInfo res : packageManager.queryIntentActivities(iDocuments, 0)) {
        Intent intent = new Intent(iDocuments);
        intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
        intent.setPackage(res.activityInfo.packageName);
        addIntentIfUniquePackage(intents, intent);
      }
    }
    Intent iGallery = new Intent();
    iGallery.setType("image/*");
    iGallery.setAction(Intent.ACTION_GET_CONTENT);

    for (ResolveInfo res : packageManager.queryIntentActivities(iGallery, 0)) {
      Intent intent = new Intent(iGallery);
      intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
      intent.setPackage(res.activityInfo.packageName);
      addIntentIfUniquePackage(intents, intent);
    }

    // The last collected intent becomes the chooser's main target and the rest become initial
    // intents. If no app resolved any of the intents, remove(-1) throws, and the caller's catch
    // shows the photo error dialog.
    Intent chooserIntent = Intent.createChooser(intents.remove(intents.size() - 1), getString(R.string.select_receipt_source));
    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));

    // The slot id is used as the request code, which routes the result to the matching
    // @OnActivityResult method.
    startActivityForResult(chooserIntent, photoId);
  }

  /**
   * Two intents count as duplicates when their packages are equal; TextUtils.equals also treats
   * two nulls as equal.
   */
  private void addIntentIfUniquePackage(@NonNull List<Intent> intentList, @NonNull Intent intent) {
    for (Intent tempIntent : intentList) {
      if (TextUtils.equals(intent.getPackage(), tempIntent.getPackage())) {
        return;
      }
    }
    intentList.add(intent);
  }

  @OnActivityResult(PHOTO1)
  protected void onResultPhoto1(int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
      handleSelectedImage(data, PHOTO1, photo1);
      // Buttons are enabled and slot 2 unlocked only once slot 0 holds a file that exists on disk,
      // so a failed copy keeps them locked.
      File firstPhoto = photos.get(0);
      if (firstPhoto != null && firstPhoto.exists()) {
        setPhotoBackground(photo2, getString(R.string.take_second_photo), getString(R.string.optional));
        enableButtons();
      }
    }
  }

  @OnActivityResult(PHOTO2)
  protected void onResultPhoto2(int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
      handleSelectedImage(data, PHOTO2, photo2);
      photo3.setVisibility(View.VISIBLE);
      setPhotoBackground(photo3, getString(R.string.take_third_photo), getString(R.string.optional));
    } else if (resultCode == RESULT_CANCELED) {
      setPhotoBackground(photo2, getString(R.string.take_second_photo), getString(R.string.optional));
      photo2.setVisibility(View.VISIBLE);
    }
  }

  @OnActivityResult(PHOTO3)
  protected void onResultPhoto3(int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
      handleSelectedImage(data, PHOTO3, photo3);
      photo4.setVisibility(View.VISIBLE);
      setPhotoBackground(photo4, getString(R.string.take_fourth_photo), getString(R.string.optional));
    } else if (resultCode == RESULT_CANCELED) {
      setPhotoBackground(photo3, getString(R.string.take_third_photo), getString(R.string.optional));
      photo3.setVisibility(View.VISIBLE);
    }
  }

  @OnActivityResult(PHOTO4)
  protected void onResultPhoto4(int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
      handleSelectedImage(data, PHOTO4, photo4);
    } else if (resultCode == RESULT_CANCELED) {
      setPhotoBackground(photo4, getString(R.string.take_fourth_photo), getString(R.string.optional));
      photo4.setVisibility(View.VISIBLE);
    }
  }

  private void handleSelectedImage(Intent data, @PhotoId int req, AspectRatioImageView imageView) {
    try {
      // An empty or missing temp file means no camera wrote to it, so the image is expected as a
      // content or file Uri in the result data. A non-empty file means a camera captured into it.
      if (currentPhoto == null || currentPhoto.length() <= 0) {
        // Is from file or gallery
        if (data != null && data.getData() != null) {
          // the photo to copy
          InputStream ins = null;
          Uri uri = data.getData();
          // Only content and file schemes are opened; any other scheme leaves ins null and ends in
          // the read error dialog.
          if ("content".equalsIgnoreCase(uri.getScheme())) {
            try {
              ins = getContentResolver().openInputStream(uri);
            } catch (Exception e) {
              // Can't open the stream
            }
          }
          if ("file".equalsIgnoreCase(uri.getScheme())) {
            try {
              ins = new FileInputStream(new File(uri.getPath()));
            } catch (FileNotFoundException fnfe) {
              // Can't open the file
            }
          }

          if (ins == null) {
            showCantReadPhotoError("Couldn't read the picture from URI!");
            return;
          }

          try {
            //copy file with stream
            copyFile(ins, currentPhoto);
            //compress bitmap and save
            compressPhoto(currentPhoto);
            // The key replaces any earlier file in this slot; storePhoto deletes that earlier file
            // when it differs.
            storePhoto(req - PHOTO1, currentPhoto);
          } catch (Exception e) {
            showCantReadPhotoError("Couldn't copy the picture!");
            return;
          } finally {
            try {
              ins.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        } else {
          showCrouton("Error getting image", CROUTON_ERROR);
          return;
        }
      } else {
        // Is from camera
        if (currentPhoto != null && !currentPhoto.exists()) {
          showCantReadPhotoError("Camera app didn't wrote the photo!");
        } else {
          compressPhoto(currentPhoto);
          storePhoto(req - PHOTO1, currentPhoto);
        }
      }

      // Show photo
      showSelectedFile(imageView, photos.get(req - PHOTO1));
    } finally {
      // Runs even on the early returns above, so a stale file is never reused by the next result.
      currentPhoto = null;
    }
  }

  /**
   * Deleting the replaced file keeps only one file per slot in the photo folder. The equals check
   * stops a re-store of the same file from deleting it.
   */
  private void storePhoto(int key, File photo) {
    File previous = photos.get(key);
    if (previous != null && !previous.equals(photo)) {
      previous.delete();
    }
    photos.put(key, photo);
  }

  /* Compress bitmap and save
  * */
  private void compressPhoto(File currentPhoto) {
    if (currentPhoto != null) {
      // Decoded at full size, without sampling options, so very large captures need memory for the
      // whole bitmap.
      Bitmap decodedSampleBitmap = BitmapFactory.decodeFile(currentPhoto.getAbsolutePath());
      FileOutputStream out = null;
      try {
        // The orientation is read before re-encoding, because Bitmap.compress writes a JPEG
        // without the original EXIF data. It is written back afterwards so viewers rotate the
        // image correctly.
        int exifOrientation = new ExifInterface(currentPhoto.getAbsolutePath())
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        if (decodedSampleBitmap == null) {
          return;
        }
        // Opening the stream truncates the file, so the decoded bitmap is the only copy of the
        // image from here on.
        out = new FileOutputStream(currentPhoto);
        // The photo is re-encoded in place at JPEG quality 70. If the file can't be decoded, the
        // bitmap is null and the file is left as it was copied.
        decodedSampleBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        out.flush();
        out.close();

        ExifInterface exif = new ExifInterface(currentPhoto.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        exif.saveAttributes();
      } catch (Exception e) {
        // Can't compress photo
        e.printStackTrace();
        if (out != null) {
          try {
            out.flush();
          } catch (IOException ex) {
            ex.printStackTrace();
          }
          try {
            out.close();
          } catch (IOException e1) {
            e1.printStackTrace();
          }
        }
      }
    }
  }

  /* Copy file
  * */
  private void copyFile(@NonNull InputStream in, @NonNull File dst) throws Exception {
    // The destination is created or overwritten. The caller still owns the input stream and closes
    // it in its own finally block.
    OutputStream out = new FileOutputStream(dst);
    try {
      byte[] buf = new byte[65536];
      int len;
      // Reads up to 64 KiB at a time and stops when read returns -1 at end of stream; a
      // zero-length read also ends the loop.
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
    } finally {
      try {
        out.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /* Show the photo
  * */
  private void showSelectedFile(@NonNull ImageView photo, @NonNull File file) {
    // Both caches are bypassed, so every call decodes the file from disk. The image is
    // center-cropped and rounded with BitmapHelper.RectRounded.
    Glide.with(this)
        .load(file)
        .skipMemoryCache(true)
        // Don't cache the transformed picture
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .centerCrop()
        .transform(BitmapHelper.RectRounded)
        .crossFade()
        .into(photo);
  }

  /***** UTILS *****/

  private File getPhotoDir() throws PhotoException {
    // Uses the shared public Pictures directory rather than app-private storage, which is why the
    // storage write permission is requested.
    File photoDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), PHOTO_DIR);

    // Create the storage directory if it does not exist
    if (!photoDir.exists()) {
      // mkdirs creates any missing parent directories. Its failure is the one case that raises
      // PhotoException, shown to the user by showPhotoDirError.
      if (!photoDir.mkdirs()) {
        throw new PhotoException(getString(R.string.unable_to_access_photo_dir));
      }
    }

    return photoDir;
  }

  private File getTempPhotoFileIn() throws PhotoException {
    // A random long gives names like receipt-42.jpg or receipt42.jpg, since the value can be
    // negative. The file itself is not created here.
    return new File(getPhotoDir(), "receipt" + random.nextLong() + ".jpg");
  }

  private void clearPhotos() {
    // photo1 keeps its background, so slot 1 stays clickable after a clear, while slots 2 to 4
    // become locked again.
    photo1.setImageBitmap(null);
    photo2.setImageBitmap(null);
    photo3.setImageBitmap(null);
    photo4.setImageBitmap(null);

    photo2.setBackground(null);
    photo3.setBackground(null);
    photo4.setBackground(null);

    // Deletes the files on disk only; the keys and File references remain in the photos map.
    for (int i = 0; i < photos.size(); i++) {
      File photo = photos.get(photos.keyAt(i));
      if (photo != null && photo.exists()) {
        photo.delete();
      }
    }

    disableButtons();
  }

  @Override
  protected int getLayoutResource() {
    return R.layout.activity_receipt_upload;
  }

  @Override
  protected boolean isToolbarMandatory() {
    return true;
  }

  @Override
  public void onPermissionsGranted(int request, List<String> perms) {
    // Only acts when a slot click started the request. The retry needs both permissions in the
    // granted list, and a partial grant only shows a snackbar.
    if (photoNumberAction != null) {
      if (perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)
          && perms.contains(Manifest.permission.CAMERA)) {
        try {
          takePhoto(photoNumberAction);
        } catch (Exception e) {
          showPhotoDirError(e);
        }
      } else {
        Snackbar.make(container, R.string.receipt_external_perm, Snackbar.LENGTH_SHORT).show();
      }
      photoNumberAction = null;
    }
  }

  @Override
  public void onPermissionsDenied(int request, List<String> perms) {
    // Clears the pending slot so a later grant does not open a chooser unasked. A permanent denial
    // shows a snackbar that leads to the app settings.
    photoNumberAction = null;
    if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
      // Open prefs to get the permission
      Tools.showPrefsSnackbar(ReceiptUploadActivity.this, container, getString(R.string.receipt_external_perm));
    }
  }

  /* Annotations with PHOTO IDs
 * */
  @IntDef({
      // Source-only retention, so lint checks the values at compile time, while at runtime these
      // are plain ints.
      PHOTO1, PHOTO2, PHOTO3, PHOTO4
  })
  @Retention(RetentionPolicy.SOURCE)
  public @interface PhotoId {
  }

  /**
   * Thrown by getPhotoDir when the photo folder can't be created, carrying a localized message.
   */
  public static class PhotoException extends Exception {
    public PhotoException(@NonNull String msg) {
      super(msg);
    }

    public PhotoException(@NonNull String msg, @NonNull Throwable t) {
      super(msg, t);
    }
  }
}
