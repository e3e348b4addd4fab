/*
 * Hosts a camera fragment in R.id.preview and lets the user take, retake or use a photo, switch
 * cameras, or pick an existing image. Buttons move between two states: take and choose before a
 * shot, and retake and use after it. Using a shot checks the saved file's size against the
 * installation's attachment limit and returns its file Uri as RESULT_OK. A gallery pick is stored
 * in onActivityResult and handled in onPostResume, which checks the size through the content
 * provider before returning the picker's intent. cleanup deletes the current fragment's photo file
 * before each new shot, a camera switch, a retake and a back press.
 */
package com.taldavo.android.member.activity.photo;

import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.fragment.AWCameraFragment;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;

import java.io.File;

/**
 * The Class TakePhotoActivity.
 * 
 */
public class TakePhotoActivity extends BaseApplicationFragmentActivity {

    private static final String LOG_TAG = TakePhotoActivity.class.getName();
    /**
     * Fragment tag used for the size-limit error dialog.
     */
    private static final String MAX_SIZE_ERROR_DIALOG = "maxSizeError";

    // this is arbitrary, but needs to be unique within this app
    private static final Integer REQ_CODE_PICK_IMAGE = 1101;

    /**
     * Visibility of these buttons is toggled only by resetButtons, takePicture and the initial
     * setup in onCreate.
     */
    Button btnRetakePic;
    Button usePic;
    Button takeAPicture;
    Button btnChoosePic;
    ImageButton btnSwitchCamera;

    /**
     * std and ffc are created on first use in switchCameras and reused afterwards; current is
     * whichever fragment sits in the preview container, and it starts as a separate instance.
     */
    private AWCameraFragment std = null;
    private AWCameraFragment ffc = null;
    private AWCameraFragment current = null;
    /**
     * Evaluated when the activity object is constructed; it sets the initial fragment's argument
     * and whether the switch button is shown.
     */
    private boolean hasTwoCameras = (Camera.getNumberOfCameras() > 1);

    /**
     * Set only in onActivityResult for RESULT_OK, then consumed and reset in onPostResume; while
     * null, REQ_CODE_PICK_IMAGE.equals returns false.
     */
    private Integer activityResult;
    private Intent activityResultData;

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // setup layout
        setContentView(R.layout.take_photo);

        // create initial fragment camera view
        current = AWCameraFragment.newInstance(hasTwoCameras);

        // initialize buttons
        btnRetakePic = (Button) findViewById(R.id.btn_retake_pic);
        usePic = (Button) findViewById(R.id.btn_use_pic);
        takeAPicture = (Button) findViewById(R.id.btn_take_pic);
        btnChoosePic = (Button) findViewById(R.id.btn_choose_pic);
        btnSwitchCamera = (ImageButton) findViewById(R.id.btn_switch_camera);

        // wire up events for buttons
        btnRetakePic.setVisibility(View.GONE);
        // The retake button stays hidden until a picture has been taken.
        btnRetakePic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                restartPreview();
            }
        });

        takeAPicture.setVisibility(View.VISIBLE);
        takeAPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception while capturing cancels the whole activity with RESULT_CANCELED.
                try {
                    takePicture();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });

        usePic.setVisibility(View.GONE);
        usePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();

                // enforce max attachment size
                MemberAppData memberAppData = MemberAppData.getInstance();
                // The configured value is multiplied by 1024, so 500 allows 512000 bytes; a null
                // or 0 value turns the check off.
                Integer maxBytes = memberAppData.getInstallationConfiguration().getAttachmentMaxSize();
                long maximumAttachmentSizeInBytes = 0;

                if (maxBytes != null) {
                    maximumAttachmentSizeInBytes = maxBytes * 1024;
                }

                // File.length() of the saved photo is compared with the limit, and a missing file
                // measures 0 and passes.
                if ((maximumAttachmentSizeInBytes != 0) && (current.getPhotoPath().length() > maximumAttachmentSizeInBytes)) {
                    // The message is formatted with the configured value as it stands, not the
                    // byte count.
                    String maxSizeErrorMsg = getString(R.string.attachment_max_size_exceeded, maxBytes);
                    CustomAlertDialogFragment.showSimpleDialog(TakePhotoActivity.this, TakePhotoActivity.MAX_SIZE_ERROR_DIALOG, maxSizeErrorMsg);
                }
                else {
                    // The file is not deleted on this path, so it stays on disk for the caller to
                    // read through the returned file Uri.
                    Uri imageUri = Uri.fromFile(current.getPhotoPath());
                    data.setData(imageUri);
                    setResult(RESULT_OK, data);
                    // close the activity and return the file url
                    finish();
                }
            }
        });

        btnChoosePic.setVisibility(View.VISIBLE);
        btnChoosePic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The pick result comes back through onActivityResult and is acted on in
                // onPostResume.
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.setType("image/*");
                startActivityForResult(i, REQ_CODE_PICK_IMAGE);
            }
        });

        // The switch button is shown only when the device reports more than one camera.
        btnSwitchCamera.setVisibility(hasTwoCameras ? View.VISIBLE : View.GONE);
        // if we have two cameras, onClick handler will switch camera which will refresh preview
        btnSwitchCamera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchCameras();
            }
        });

        // initialize the fragment
        getSupportFragmentManager().beginTransaction().replace(R.id.preview, current).commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is routed through onBackPressed, so cleanup runs before leaving.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /* ------------------- local private methods ------------------------- */

    /**
     * switches standard and front facing camera
     */
    private void switchCameras() {
        // clean up frame/buffer
        cleanup();

        // Picks the opposite facing: a front-facing current gives std, and otherwise ffc; the
        // previous fragment is kept for the next switch.
        if (current.useFrontFacingCamera()) {
            if (std == null) {
                std = AWCameraFragment.newInstance(false);
            }
            Log.d(LOG_TAG, "switched to standard camera");
            current = std;
        }
        else {
            if (ffc == null) {
                ffc = AWCameraFragment.newInstance(true);
            }
            Log.d(LOG_TAG, "switched to front-facing camera");
            current = ffc;
        }
        // reset buttons
        resetButtons();
        // reload preview
        getSupportFragmentManager().beginTransaction().replace(R.id.preview, current).commit();
    }

    /**
     * restart camera preview
     */
    private void restartPreview() {
        // The shot is deleted before the preview restarts, and the buttons then return to the
        // pre-capture state.
        cleanup();
        current.restartPreview();
        resetButtons();
    }

    /**
     * resets button states to initial values
     */
    private void resetButtons() {
        // Pre-capture state: only take and choose are visible.
        btnRetakePic.setVisibility(View.GONE);
        usePic.setVisibility(View.GONE);
        takeAPicture.setVisibility(View.VISIBLE);
        btnChoosePic.setVisibility(View.VISIBLE);
    }

    /**
     * Finish the activity
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Deletes any photo not yet used, so leaving by back does not keep the file.
        cleanup();
        super.onBackPressed();
    }

    /**
     * delete last photo taken
     */
    private void cleanup() {
        // current.getPhotoPath() must not be null here; the result of delete is ignored.
        if (current != null) {
            // delete the saved picture
            File lastpic = current.getPhotoPath();
            if (lastpic.exists()) {
                lastpic.delete();
            }
        }
    }

    /**
     * take a picture
     */
    private void takePicture() {
        // cleanup runs before the capture, deleting whatever file current.getPhotoPath() points to
        // at that moment.
        Log.d(LOG_TAG, "taking picture, previewing");
        // clean up buffers
        cleanup();
        // call camera
        current.takePicture();

        // display toast notifying image saved
        Uri currentUri = Uri.fromFile(current.getPhotoPath());
        // The toast shows only the last path segment, for example photo.jpg for a path ending in
        // /photo.jpg.
        String fileName = currentUri.getLastPathSegment();
        String photo_saved = getString(R.string.take_photo_saved, fileName);
        Toast.makeText(this, photo_saved, Toast.LENGTH_LONG).show();

        // Post-capture state: retake and use are shown, and take and choose are hidden.
        btnRetakePic.setVisibility(View.VISIBLE);
        usePic.setVisibility(View.VISIBLE);
        takeAPicture.setVisibility(View.GONE);
        btnChoosePic.setVisibility(View.GONE);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onPostResume()
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Pick results are handled here, after the activity and its fragments have resumed, so the
        // error dialog fragment can be shown.
        LogUtil.d(LOG_TAG, "onPostResume called");
        // check for attachment
        if (REQ_CODE_PICK_IMAGE.equals(activityResult)) {
            // enforce max attachment size
            MemberAppData memberAppData = MemberAppData.getInstance();
            Integer maxBytes = memberAppData.getInstallationConfiguration().getAttachmentMaxSize();
            long maximumAttachmentSizeInBytes = 0;

            if (maxBytes != null) {
                maximumAttachmentSizeInBytes = maxBytes * 1024;
            }

            if (maximumAttachmentSizeInBytes != 0) {
                // check size of attachment
                Uri imageUri = activityResultData.getData();
                // A null projection returns all columns, and OpenableColumns.SIZE is read from the
                // first row.
                Cursor returnCursor = getContentResolver().query(imageUri, null, null, null, null);
                int sizeIndex = returnCursor.getColumnIndex(android.provider.OpenableColumns.SIZE);
                returnCursor.moveToFirst();
                long providedImageSize = returnCursor.getLong(sizeIndex);
                returnCursor.close();
                // The dialog is shown and the activity stays open, so the user can pick again or
                // take a photo.
                if (providedImageSize > maximumAttachmentSizeInBytes) {
                    String maxSizeErrorMsg = getString(R.string.attachment_max_size_exceeded, maxBytes);
                    CustomAlertDialogFragment.showSimpleDialog(TakePhotoActivity.this, TakePhotoActivity.MAX_SIZE_ERROR_DIALOG,
                                    maxSizeErrorMsg);
                    // The refused pick is cleared here too, so a later resume does not show the
                    // error again.
                    activityResult = 0;
                    activityResultData = null;
                    return;
                }
            }
            // The picker's intent is returned unchanged, so the caller gets the content Uri it
            // chose.
            setResult(RESULT_OK, activityResultData);
            finish();
        }
        // The stored result is cleared on every resume, so a pick is handled only once.
        activityResult = 0;
        activityResultData = null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks leave the fields untouched, so the next resume does nothing.
        if (resultCode == RESULT_OK) {
            LogUtil.d(LOG_TAG, "on activity result called");
            // remember the result; it is handled in onPostResume
            activityResult = requestCode;
            activityResultData = data;
        }
    }
}
