package com.taldavo.android.member.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.util.LogUtil;

/**
 * <code>HealthPlanCardImageActivity</code> is the activity used to display a bitmap image of the member's
 * health plan card.
 */
public class HealthPlanCardImageActivity extends BaseApplicationFragmentActivity {
    private static final String LOG_TAG = HealthPlanCardImageActivity.class.getName();
    private static final String HEALTH_PLAN_CARD_IMAGE = "healthPlanCardImage";

    /**
     * Constructs an intent for this activity.
     *
     * @param context the context
     * @param cardImage the base64 encoded health plan card image
     * @return an intent for this activity
     */
    public static Intent makeIntent(Context context, String cardImage) {
        final Intent intent = new Intent(context, HealthPlanCardImageActivity.class);
        intent.putExtra(HEALTH_PLAN_CARD_IMAGE, cardImage);
        return intent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(LOG_TAG, "onCreate Called");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The image string is read only on first creation. A restored fragment keeps it in its
        // arguments, so the large string is not handed over again.
        if (savedInstanceState == null) {
            final String imageString = getIntent().getStringExtra(HEALTH_PLAN_CARD_IMAGE);

            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();

            Fragment fragment = HealthPlanCardImageActivityFragment.newInstance(imageString);
            ft.add(android.R.id.content, fragment);
            ft.commit();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back. The item is still passed to super afterwards.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * <code>HealthPlanCardImageActivityFragment</code> displays the health plan card image.
     */
    public static class HealthPlanCardImageActivityFragment extends Fragment {

        private static final String IMAGE_STRING = "imageString";

        /**
         * Constructs an instance of <code>HealthPlanCardImageActivityFragment</code>
         * @return an instance of <code>HealthPlanCardImageActivityFragment</code>
         */
        static HealthPlanCardImageActivityFragment newInstance(String imageString) {
            final HealthPlanCardImageActivityFragment fragment = new HealthPlanCardImageActivityFragment();
            Bundle bundle = new Bundle();
            bundle.putString(IMAGE_STRING, imageString);
            fragment.setArguments(bundle);
            return fragment;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Retaining keeps the instance across configuration changes, but onCreateView still
            // runs, so the image is decoded and scaled again for the new screen size.
            setRetainInstance(true);
            super.onCreate(savedInstanceState);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            String imageString = getArguments().getString(IMAGE_STRING);

            final View view = inflater.inflate(R.layout.health_plan_card_image, container, false);

            // The argument is the base64 card image from the intent. Base64.DEFAULT tolerates line
            // breaks in the encoded text.
            byte[] decodedString = Base64.decode(imageString, Base64.DEFAULT);
            Bitmap cardImageBitMap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            ImageView cardImageView = (ImageView) view.findViewById(R.id.card_image);
            // Bytes that are not an image leave the view without one.
            if (cardImageBitMap == null) {
                return view;
            }

            // Scale the image to fit within the device's screen.
            MemberAppData memAppData = MemberAppData.getInstance();
            int deviceWidth = memAppData.getDeviceWidth();
            int deviceHeight = memAppData.getDeviceHeight();

            // The initial bitmap width and height
            int width = cardImageBitMap.getWidth();
            int height = cardImageBitMap.getHeight();

            // The image is fitted into a box of 85% of the device width and 45% of the device
            // height. For example, a 1080x1920 device with a 1000x600 card gives scaleR = 918/1000
            // = 0.918 and scaleC = 864/600 = 1.44.
            float scaleR = (float) (deviceWidth * .85) / width;
            float scaleC = (float) (deviceHeight * .45) / height;

            // Just use the smallest scale factor
            float scale = scaleR > scaleC ? scaleC : scaleR;

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            // Create a new bitmap from the existing bitmap with the new matrix
            Bitmap scaledBitmap = Bitmap.createBitmap(cardImageBitMap, 0, 0, width, height, matrix, true);

            // Update the height and width to match the new bitmap
            width = scaledBitmap.getWidth();
            height = scaledBitmap.getHeight();
            cardImageView.setImageBitmap(scaledBitmap);

            // The view is sized to exactly the scaled bitmap. The cast requires the ImageView's
            // parent in the layout to be a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardImageView.getLayoutParams();
            params.width = width;
            params.height = height;

            cardImageView.setLayoutParams(params);

            return view;
        }
    }
}
