/*
 * Lets the user crop a picture, given by a content uri, to a square and saves the crop as a JPEG
 * whose path goes back to the caller. Once the views are bound, the image is decoded at reduced
 * size, turned upright using the orientation extra (an EXIF orientation code) and shown in the
 * cropper. The photo button then writes the crop to a fixed file on external storage. It finishes
 * with RESULT_OK and a filePath extra, or with RESULT_CANCELED if the write fails. Cancel and a
 * failed load also finish the activity.
 */
package com.syromex.bigdl.view.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.view.BaseActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

import timber.log.Timber;

@EActivity
public class PhotoViewActivity extends BaseActivity {

    @Extra protected Uri uri;
    /**
     * Used when the starting intent carries no orientation extra; with this value no transform is
     * applied.
     */
    @Extra protected Integer orientation = ExifInterface.ORIENTATION_NORMAL;

    @ViewById(R.id.CropImageView)
    protected CropImageView civ;

    @AfterViews
    public void afterViews() {
        initAvatarMode();
    }

    @Click(R.id.cancel)
    public void cancelClicked() {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void initAvatarMode() {
        if (uri == null) {
            failImage();
        } else {
            // Locks the crop frame to a square, so the saved image always has equal sides.
            civ.setAspectRatio(1, 1);
            civ.setFixedAspectRatio(true);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            opts.inMutable = false;
            // Decodes every second pixel in each direction, so a 4000x3000 photo loads as
            // 2000x1500, a quarter of the memory.
            opts.inSampleSize = 2;

            Bitmap bitmap = null;
            try {
                // An unopenable uri throws FileNotFoundException and leaves bitmap null, which
                // then goes through failImage.
                bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri), null, opts);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            if (bitmap == null) {
                failImage();
            } else {
                Matrix matrix = new Matrix();
                // Unlisted codes, including NORMAL, leave the matrix as identity, so the copy
                // below keeps the image unchanged.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        matrix.preScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        matrix.preScale(-1, 1);
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        // A turn of -90 degrees equals 270 clockwise, the correction this EXIF
                        // code asks for.
                        matrix.postRotate(-90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        matrix.preScale(-1, 1);
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        matrix.preScale(-1, 1);
                        matrix.postRotate(-90);
                        break;
                }

                // With a 90-degree matrix the width and height swap, so a 2000x1500 bitmap comes
                // out 1500x2000; filtering smooths the resampled pixels.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                civ.setImageBitmap(bitmap);
                findViewById(R.id.photoButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bitmap b = civ.getCroppedImage();
                        // Every save goes to the same photo.jpg, replacing the previous crop.
                        String mPath = Environment.getExternalStorageDirectory() + "/myImages//";
                        File dir = new File(mPath);

                        dir.mkdirs();
                        // The launching intent is reused as the result, so the caller gets back
                        // its own extras plus filePath.
                        Intent data = getIntent();
                        FileOutputStream fos = null;
                        try {
                            String filePath = dir.toString() + "/photo.jpg";
                            fos = new FileOutputStream(filePath);
                            BufferedOutputStream bos = new BufferedOutputStream(fos);
                            // A quality of 100 is the highest JPEG setting, trading file size for
                            // detail.
                            b.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            bos.flush();
                            bos.close();
                            Toast.makeText(getApplicationContext(), "Save Success!", Toast.LENGTH_SHORT).show();

                            data.putExtra("filePath", filePath);

                            setResult(RESULT_OK, data);
                        } catch (FileNotFoundException e) {
                            Timber.e("Error saving image file: " + e.getMessage());
                            Toast.makeText(getApplicationContext(), "Save failed!", Toast.LENGTH_SHORT).show();
                            setResult(RESULT_CANCELED, data);
                        } catch (IOException e) {
                            Timber.e("Error saving image file: " + e.getMessage());
                            Toast.makeText(getApplicationContext(), "Save failed!", Toast.LENGTH_SHORT).show();
                            setResult(RESULT_CANCELED, data);
                        }

                        // The activity closes after every save attempt; the result code tells the
                        // caller whether it worked.
                        finish();
                    }
                });
            }
        }
    }

    private void failImage() {
        // Finishes without setting a result, so the caller sees the default cancelled result.
        Toast.makeText(this, "Failed to load image", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_photo_view;
    }

}
