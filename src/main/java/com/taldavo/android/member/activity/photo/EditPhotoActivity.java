/*
 * Shows a preview of an image whose Uri comes in the launching intent under the "imageUri" extra,
 * and offers a button that returns RESULT_OK with empty data. In onCreate the activity finishes if
 * no Uri is set. Otherwise it reads the EXIF orientation from the Uri's path and caps the preview
 * size by the display. It then starts a BitmapWorkerTask. That task decodes the bitmap off the
 * main thread through Utils.loadPreviewBitmapFromFile, using the enclosing activity's
 * getScreenOrientation, and puts the result on the ImageView if the view still exists.
 */
package com.taldavo.android.member.activity.photo;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class EditPhotoActivity extends BaseApplicationFragmentActivity {

    /**
     * Static, so it is shared by all instances and survives between launches; when the intent has
     * no extras at all, the value from an earlier launch is kept.
     */
    static Uri imageUri = null;

    private static final String LOG_TAG = EditPhotoActivity.class.getName();
    /**
     * Key of the intent extra holding the Uri to preview.
     */
    private static final String IMAGE_URI = "imageUri";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
             getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        setContentView(R.layout.edit_photo);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            /* get the image from the calling activity context */
            imageUri = extras.getParcelable(IMAGE_URI);

        }

        // The else branch keeps the rest of the setup from running, because calling finish does
        // not end onCreate.
        if (imageUri == null) {
            finish();
        }
        else {
            // Initialize the delete button
            Button deletePic = (Button) findViewById(R.id.btn_right);
            deletePic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result is RESULT_OK with a null data Uri, not RESULT_CANCELED.
                    Intent data = new Intent();
                    data.setData(null);
                    setResult(RESULT_OK, data);
                    finish();
                }
            });


            // set the preview
            ImageView preview = (ImageView) findViewById(R.id.photo1);
            int angle = 0;

            // adjust for exif orientation
            LogUtil.d(LOG_TAG, "create preview bitmap");
            // 1 is EXIF's normal orientation, so a missing tag leaves angle at 0.
            int orientation = 1;
            String imagePath;
            try {
                // The Uri's path is used as a file path; if ExifInterface cannot open it, the
                // IOException is logged and angle stays 0.
                imagePath = imageUri.getPath();
                orientation = new ExifInterface(imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                angle += (int) exifOrientationToDegrees(orientation);
            }
            catch (IOException e) {
                LogUtil.e(LOG_TAG, "Error checking exif", e);
            }

            // determine max image size from display size
            int maxHeight;
            int maxWidth;
            DisplayMetrics metrics = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            maxHeight = metrics.heightPixels;
            maxWidth = metrics.widthPixels;

            // For example, a 1080x1920 display gives maxWidth 600 and maxHeight 650, and a smaller
            // display keeps its own size.
            maxHeight = Math.min(maxHeight, 650);
            maxWidth = Math.min(maxWidth, 600);

            try {
                // asynchronously load the preview image
                LogUtil.d(LOG_TAG, "create preview bitmap");
                BitmapWorkerTask task = new BitmapWorkerTask(preview, getContentResolver(), maxWidth, maxHeight);
                // The decode runs in doInBackground on a worker thread, and onPostExecute then
                // sets the view on the UI thread.
                task.execute(imageUri);
            }
            catch (Exception e) {
                // If the task cannot be started, the stack trace is printed and the preview stays
                // empty.
                e.printStackTrace();

            }
        }
    }

    // return current orientation
    public int getScreenOrientation() {
        // Compares the default display's width and height, so a 1080x1920 display gives portrait
        // and 1920x1080 gives landscape.
        Display getOrient = getWindowManager().getDefaultDisplay();
        int orientation;
        if(getOrient.getWidth() == getOrient.getHeight()){
            orientation = Configuration.ORIENTATION_SQUARE;
        } else{
            if(getOrient.getWidth() < getOrient.getHeight()){
                orientation = Configuration.ORIENTATION_PORTRAIT;
            } else{
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }

    /**
     * Convert exif orientation to degrees
     * 
     * @param exifOrientation
     * @return degrees
     */
    public static float exifOrientationToDegrees(int exifOrientation) {
        // Only the three pure rotation values map to degrees; flipped, transposed and unknown
        // values all give 0.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Bitmap worker task loads bitmaps asynchronously in the background and
     * sets resulting bitmap to the corresponding image view.
     * 
     */
    class BitmapWorkerTask extends AsyncTask<Uri, Integer, Bitmap> {
        /**
         * A weak reference, so a pending task does not keep the ImageView alive after the activity
         * is gone.
         */
        private final WeakReference<ImageView> imageViewReference;
        private final ContentResolver contentResolver;
        /**
         * Upper bounds in pixels for the decoded preview, taken from the capped display size.
         */
        private int width = 0, height = 0;

        /**
         * create a bitmap worker task
         * 
         * @param imageView
         * @param contentResolver
         * @param preview_width
         * @param preview_height
         */
        public BitmapWorkerTask(ImageView imageView, ContentResolver contentResolver, int preview_width, int preview_height) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.contentResolver = contentResolver;
            width = preview_width;
            height = preview_height;
        }

        /*
         * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
         */
        @Override
        protected Bitmap doInBackground(Uri... path) {
            Bitmap bitmap = null;
            /* Decode bitmap with input dimensions */
            int orientation = getScreenOrientation();
            // Only the first Uri passed to execute is decoded; the inner class can call the
            // enclosing activity's getScreenOrientation because it is not static.
            try {
                bitmap = Utils.loadPreviewBitmapFromFile(path[0], contentResolver, width, height, orientation);
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // A FileNotFoundException leaves this null, and onPostExecute then leaves the view
            // unchanged.
            return bitmap;
        }

        /*
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The bitmap is set only when decoding succeeded and the view has not been garbage
            // collected.
            if (imageViewReference != null && bitmap != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    // set the bitmap preview on the image view
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

}
