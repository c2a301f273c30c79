/*
 * Drives picking an avatar image for a host Fragment. It launches either the camera, which writes
 * into a FileProvider-shared cache file, or a gallery chooser. The resulting Uri and its EXIF
 * orientation then go to PhotoViewActivity for cropping. The host must forward its
 * onActivityResult calls here, because each result starts the next step: capture or gallery leads
 * to crop, and crop leads to successAction. tmpImageUri, tmpImageFile and mCropImagedUri carry
 * state between these calls. The success and fallback paths draw into defaultImageView and then
 * delete the temporary files.
 */
package com.syromex.bigdl.view.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AvatarFetcher {

    /**
     * Matches Activity.RESULT_OK, which is -1.
     */
    private static final int RESULT_OK = -1;
    /**
     * The three request codes differ, so onActivityResult can tell which step returned.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 7999;
    public static final int REQUEST_IMAGE_GALLERY = 7998;
    public static final int REQUEST_IMAGE_CROP = 7997;
    private final Fragment fragment;

    /**
     * tmpImageUri holds the camera output or the gallery pick, and mCropImagedUri holds the
     * cropped file. cleanup deletes the camera temp file and the cropped file.
     */
    private Uri tmpImageUri = null;
    private File tmpImageFile = null;
    private Uri mCropImagedUri = null;
    /**
     * While this is null, setImageViewPicture returns without drawing, so the success and fallback
     * paths only delete files.
     */
    private ImageView defaultImageView = null;

    /**
     * Set to true only when a crop result arrives, and to false when the crop screen cannot be
     * started.
     */
    private boolean cropped = false;

    public AvatarFetcher(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setTmpImageUri(final Uri tmpImageUri) {
        this.tmpImageUri = tmpImageUri;
    }

    public void callPhotoCaptureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createTmpImageFile();
                // Remembered so that cleanup can delete the capture file later.
                tmpImageFile = photoFile;
                if (photoFile != null) {
                    // The camera app receives a content Uri instead of a file path; the authority
                    // string must match a FileProvider registered by the app.
                    tmpImageUri = FileProvider.getUriForFile(fragment.getContext(),
                            "com.syromex.bigdl.fileprovider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tmpImageUri);
                    // Grants read and write access on the Uri to every activity that can handle
                    // the capture intent, so whichever camera app runs can write the photo.
                    addPermissionForAllCameraApps(fragment.getContext(), takePictureIntent, tmpImageUri);
                    fragment.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
                else
                    fileCreationFailAction("at checking if created file is not null");
            } catch (IOException e) {
                // An IOException while creating the temp file is reported by a toast and followed
                // by cleanup.
                fileCreationFailAction("at creating camera intent");
            }

        }
        else
            noCameraActivityAction();
    }

    public void callGalleryIntent() {
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
        try {
            // The chooser lets the user pick the app; an ActivityNotFoundException ends in
            // galleryFailAction, which only shows a toast.
            fragment.startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), REQUEST_IMAGE_GALLERY);
        } catch (ActivityNotFoundException e) {
            galleryFailAction();
        }
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and returns all the bytes without closing
     * the stream. For example, a 2500-byte stream could come back as reads of 1024, 1024 and 452.
     */
    public byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        return byteBuffer.toByteArray();
    }

    /**
     * Returns false only for a null uri. Otherwise it starts the crop screen and returns true
     * right away, before any cropping has happened.
     */
    private boolean callPhotoCropIntent(Uri uri, int orientationTag) {
        boolean cropResult = false;

        if (uri != null) {
            PhotoViewActivity_.intent(fragment).uri(uri).orientation(orientationTag).startForResult(REQUEST_IMAGE_CROP);
            cropResult = true;
        }

        return cropResult;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera Used
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // After a capture, tmpImageUri still holds the FileProvider Uri set in
            // callPhotoCaptureIntent, and its EXIF orientation is read before cropping.
            if (!callPhotoCropIntent(tmpImageUri, getTagOrientation(tmpImageUri))) {
                cropped = false;
                cropPhotoFailFallbackAction();
            }
        }

        // Gallery Used
        if (requestCode == REQUEST_IMAGE_GALLERY && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                // The picked image replaces tmpImageUri, so the fallback and getFallbackUri now
                // refer to it.
                tmpImageUri = data.getData();
                if (!callPhotoCropIntent(tmpImageUri, getTagOrientation(tmpImageUri))) {
                    cropped = false;
                    cropPhotoFailFallbackAction();
                }
            } else {
                // picking file from gallery isn't valid
                galleryFailAction();
            }
        }

        // Crop Used
        if (requestCode == REQUEST_IMAGE_CROP && resultCode == RESULT_OK) {
            // Reads data without a null check, so the crop screen must return an Intent with a
            // "filePath" extra. The path is wrapped as a file Uri so that DeleteFileByUri can
            // remove it later.
            mCropImagedUri = Uri.fromFile(new File(data.getStringExtra("filePath")));
            cropped = true;
            successAction();
        }
    }

    public void successAction() {
        // Drawing decodes the cropped file before cleanup deletes it, so the view keeps the image.
        setImageViewPicture(defaultImageView, mCropImagedUri);
        cleanup();
    }

    public void cropPhotoFailFallbackAction() {
        setImageViewPicture(defaultImageView, tmpImageUri);
        cleanup();
    }

    public void noCameraActivityAction() {
        toaster("No camera activity to handle avatar intent in this device");
        cleanup();
    }

    public void fileCropFailAction() {
        toaster("Whoops - your device doesn't support the crop action!, using uncropped image");
        cropPhotoFailFallbackAction();
    }

    public void fileCreationFailAction(String reason) {
        toaster("Aborted file creation, problem occurred: " + reason);
        cleanup();
    }

    private File createTmpImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File cacheDir = new File(fragment.getActivity().getCacheDir(), "photos");
        // mkdirs returns false when the directory already exists, which is fine here; if the
        // directory cannot be made, createTempFile throws IOException to the caller.
        cacheDir.mkdirs();
        File imgFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                cacheDir        /* directory */
        );
        return imgFile;
    }

    /**
     * Clears tmpImageFile, so a repeat call skips it. The cropped file is deleted, but
     * mCropImagedUri keeps its value, so getCroppedUri can return a Uri whose file is gone.
     */
    public void cleanup() {
        if (tmpImageFile != null) {
            tmpImageFile.delete();
            tmpImageFile = null;
        }
        DeleteFileByUri(mCropImagedUri);
    }

    /**
     * Treats the Uri's path as a local file path. Returns true only if that file existed and was
     * deleted, and false for a null uri or a missing file.
     */
    public static boolean DeleteFileByUri(Uri uri) {
        boolean success = false;
        if(uri != null) {
            File file = new File(uri.getPath());
            if(file != null && file.exists()) {
                success = file.delete();
            }
        }

        return success;
    }

    public void setImageViewPicture(ImageView iv, Uri uri) {
        if (iv != null) {
            // Uses the view's current width and height as the decode target.
            setImageViewPicture(iv, iv.getWidth(), iv.getHeight(), uri);
        }
    }

    public void setImageViewPicture(ImageView iv, int widht, int height, Uri uri) {
        if (iv != null) {
            String mCurrentPhotoPath = uri.getPath();
            final Bitmap bmp = GetScaledBitmapFromPath(mCurrentPhotoPath, widht, height);
            iv.setImageBitmap(bmp);
        }
    }

    public void galleryFailAction() {
        toaster("Failed to get cropped image from gallery");
    }

    private void toaster(String msg) {
        Toast.makeText(fragment.getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Decodes twice. The first, bounds-only pass reads the image size without allocating pixels,
     * and the second decodes with inSampleSize. Example: a 4000x3000 photo for a 500x500 view
     * gives min(8, 6) = 6; the decoder rounds this down to a power of two, 4, and yields 1000x750.
     */
    public static Bitmap GetScaledBitmapFromPath(String path, int targetW, int targetH) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);
        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        return BitmapFactory.decodeFile(path, bmOptions);
    }

    public Uri getCroppedUri() { return mCropImagedUri; }

    public Uri getFallbackUri() { return tmpImageUri; }

    /**
     * Decodes the cropped file when crop is true and the fallback image otherwise, both at full
     * size with no scaling.
     */
    public Bitmap getBitmapResult(boolean crop) {
        return (crop) ?
                BitmapFactory.decodeFile(mCropImagedUri.getPath()) :
                BitmapFactory.decodeFile(tmpImageUri.getPath());
    }

    /**
     * Reflects the last crop outcome, not whether the cropped file still exists.
     */
    protected boolean ifCroppingSucceed() {
        return cropped;
    }

    public void setCropImagedUri(final Uri mCropImagedUri) {
        this.mCropImagedUri = mCropImagedUri;
    }

    private void addPermissionForAllCameraApps(final Context context,
                                               final Intent takePictureIntent,
                                               final Uri fileUri) {
        // MATCH_DEFAULT_ONLY limits the list to activities that would answer an implicit launch of
        // this intent.
        List<ResolveInfo> resInfoList= context.getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * Returns the EXIF orientation tag, or ORIENTATION_NORMAL if the stream cannot be opened or
     * read; the finally block closes the stream either way.
     */
    private int getTagOrientation(final Uri uri) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        InputStream in = null;
        try {
            in = fragment.getContext().getContentResolver().openInputStream(uri);
            final ExifInterface exif = new ExifInterface(in);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            // Fall back to the normal orientation
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException closeException) {
                    // Nothing to do if closing fails
                }
            }
        }

        return orientation;
    }
}
