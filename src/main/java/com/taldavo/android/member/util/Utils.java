/*
 * Static helpers for a member-facing Android app. They cover image decoding and preview scaling,
 * device and network details, a single private preferences file, date classification and parsing,
 * content URI name lookup, and form field validation. The validators form two layers: pure string
 * checks feed the EditText validators, which set or clear the field's error and return the same
 * verdict. The preference getters and writers all use the file "MyPrefsFile", so a value written
 * under a key overrides that key's resource default on the next read. The localized-string helpers
 * pack a map into one delimited string, unpack it, and pick the best match for a Locale from the
 * unpacked map.
 */
package com.taldavo.android.member.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Basic utilities
 * 
 */
public class Utils {
    protected static final String LOG_TAG = Utils.class.getName();
    /**
     * Used by formatISODate and convertISODateString to parse dates such as "2024-03-09".
     */
    private static final String ISO_DATE_PATTERN = "yyyy-MM-dd";

    /**
     * Allows ASCII letters, digits, apostrophe, hyphen, period and space, plus the Unicode range
     * U+00C0 to U+01FF for accented Latin letters.
     */
    private static final String NAME_PATTERN = "^[\u00c0-\u01ffaa-zA-Z0-9'\\-\\. ]+$";
    /**
     * Requires a local part of allowed symbols, optionally in dot-separated pieces, then "@", one
     * or more dot-terminated domain labels, and a final label of at least two letters.
     */
    private static final String EMAIL_PATTERN = "^[a-zA-Z0-9!#$%&amp;'*+/=?^_`{|}~-]+(?:\\.[a-zA-Z0-9!#$%&amp;'*+/=?^_`{|}~-]+)*@(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,}$";
    /**
     * Accepts five digits with an optional "-" plus four digits, so "12345" and "12345-6789" pass
     * but "1234" and "12345-67" fail.
     */
    private static final String ZIP_CODE_PATTERN = "^[0-9]{5}(-[0-9]{4})?$";
    /**
     * Used when the address is required and needs at least one character. The dot does not match
     * line terminators, so text with a newline fails under matches().
     */
    private static final String ADDRESS1_PATTERN = "^.+$";
    /**
     * Used for optional address lines, so it also accepts the empty string.
     */
    private static final String ADDRESS2_PATTERN = ".*";
    /**
     * Exactly one ASCII letter; accented letters allowed by NAME_PATTERN are rejected here.
     */
    private static final String MI_PATTERN = "^[a-zA-Z]$";

    // method to parse resource images
    public static Bitmap generateDecodedImage(byte[] eImage) {

        // The input bytes are Base64 text, not image bytes: decode them first, then hand the raw
        // image bytes to BitmapFactory, which returns null if they are not a decodable image.
        byte[] decodedString = Base64.decode(eImage, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    /**
     * Sets the Base64-encoded image on the view, or the stub resource if there is no image.
     */
    public static ImageView getImage(ImageView imageView, String image, int stub_id) {
        // A null or empty string shows the stub resource instead of attempting a decode.
        if (image != null && !image.equals("")) {
            Bitmap bitmap = generateDecodedImage(image.getBytes());
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(stub_id);
        }
        return imageView;
    }

    /**
     * Decodes in two passes. The first reads only the dimensions to choose a power-of-two sample
     * size, and the second decodes the scaled pixels. A landscape image is rotated upright when
     * portrait (orientation 1) is requested.
     */
    public static Bitmap loadPreviewBitmapFromFile(Uri uri, ContentResolver contentResovler, int reqWidth,
            int reqHeight, int currentOrientation) throws FileNotFoundException {
        // Read in the dimensions of the image on disk
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // First decode with inJustDecodeBounds=true to check dimensions
        options.inJustDecodeBounds = true;
        // This stream is consumed by the bounds-only decode, so it is closed here and a fresh
        // stream is opened for the real decode.
        InputStream boundsStream = contentResovler.openInputStream(uri);
        BitmapFactory.decodeStream(boundsStream, null, options);
        closeQuietly(boundsStream);
        /**
         * If user wants portrait mode(currentOrientation == 1) and image is in
         * landscape mode then the image needs to be rotated to 90 degrees right
         */
        final boolean rotateClockwise = options.outHeight < options.outWidth && currentOrientation == 1;

        // If we're rotating then we need to swap the width and height to
        // calculate sample size
        if (rotateClockwise) {
            // After a 90 degree rotation the image's width becomes its height, so the requested
            // box is swapped to compare against the unrotated source dimensions.
            final int temp = reqHeight;
            reqHeight = reqWidth;
            reqWidth = temp;
        }
        // Calculate ideal in sample size
        int inSampleSize = 1;
        // The sample size doubles while halving again still meets both requested sizes. For
        // example, a 4000x3000 source with a 1000x750 request goes 1, then 2 (2000 >= 1000 and
        // 1500 >= 750), then 4 (1000 >= 1000 and 750 >= 750), and stops because 500 < 1000,
        // decoding at 1000x750.
        while (options.outWidth / inSampleSize / 2 >= reqWidth && options.outHeight / inSampleSize / 2 >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // Switching this off makes the second decode return real pixels instead of only filling in
        // the outWidth and outHeight fields.
        options.inJustDecodeBounds = false;
        InputStream stream = contentResovler.openInputStream(uri);
        Bitmap bm = BitmapFactory.decodeStream(stream, null, options);
        closeQuietly(stream);
        // If we need to rotate it then do it now.
        if (rotateClockwise) {
            final Matrix matrix = new Matrix();
            matrix.postRotate(90f);
            // createBitmap with the rotation matrix returns a new bitmap with width and height
            // swapped; filtering is enabled to smooth the resampled pixels.
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        }
        return bm;
    }

    /**
     * Closes a stream that may be null, on a path that has nothing more to report.
     */
    public static void closeQuietly(Closeable closeable) {
        // Accepts null so callers can pass a stream that may not have opened; any IOException from
        // close is swallowed.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing is left to read
            }
        }
    }

    /**
     * Returns the consumer-visible device model on which the app is running.
     */
    public static String getDeviceModel() {
        // Stays empty if reading or formatting the Build fields throws.
        String result = "";
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // Avoids doubling the maker name: with manufacturer "abc" and model "abc Z5" the
            // result is "Abc Z5", and with model "Z5" it is "Abc Z5" built from both parts.
            if (model.startsWith(manufacturer)) {
                result = capitalize(model);
            } else {
                result = capitalize(manufacturer) + " " + model;
            }
        } catch (Exception e) {
            // unfallible, but here just in case
        }
        return result;
    }

    /**
     * Returns the consumer-visible device OS on which the app is running.
     */
    public static String getDeviceOS() {
        return "Android Version " + Build.VERSION.RELEASE;
    }

    /**
     * Uppercases only the first character and leaves the rest unchanged; null or empty input gives
     * "".
     */
    private static String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * Whether or not an active wi-fi network is available.
     */
    public static boolean isWifiConnected(Context context) {
        // Get Connectivity Manager
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Get status of WiFi connection
        NetworkInfo mWifi = null;
        // getSystemService can yield null, and getNetworkInfo can return null on devices without
        // that network type; both cases report not connected.
        if (null != connManager) {
            mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        return mWifi == null ? false : mWifi.isConnected();
    }

    /**
     * Whether or not an active internet network is available.
     */
    public static boolean isInternetConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mWifi = null;
        NetworkInfo mMobile = null;
        if (null != connManager) {
            // Get status of WiFi and mobile data connections
            mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        }
        // Unlike isWifiConnected, a network that is still connecting also counts, and either wifi
        // or mobile is enough.
        boolean wifiConnected = (mWifi != null && mWifi.isConnectedOrConnecting());
        boolean mobileConnected = (mMobile != null && mMobile.isConnectedOrConnecting());
        return wifiConnected || mobileConnected;
    }

    /**
     * Builds a device identifier from the telephony device id, SIM serial and Android id.
     */
    public static String getDeviceId(Activity activity) {
        // Combines three identifiers into one UUID string that stays the same as long as those
        // inputs do.
        TelephonyManager tm = (TelephonyManager) activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice, tmSerial, androidId;
        // Prefixing "" turns a null identifier into the text "null", so the hashCode calls below
        // never see null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The high 64 bits are the Android id's hash widened to long. The low 64 bits hold the
        // device id hash in the upper 32 and the SIM serial hash in the lower 32. The 0xffffffffL
        // mask keeps a negative serial hash from sign-extending over the device hash bits.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
        return deviceUuid.toString();
    }

    /**
     * Returns the device model, or "Android Simulator" on the emulator.
     */
    public static String getDeviceName() {
        String model = Build.MODEL;
        // The emulator reports the model "sdk", which is replaced with a readable label.
        if (model.equalsIgnoreCase("sdk")) {
            model = "Android Simulator";
        }
        LogUtil.d("Utils", "device name=" + model);
        return model;
    }

    /**
     * Get the base URL used to build calls to the web services.
     * 
     * @param context
     * @return
     */
    public static String getOnlineCareBaseUrl(Context context) {
        // A value saved under "online_care_base_url" takes precedence over the built-in resource
        // string.
        return Utils.getSharedPreferenceString(context, "online_care_base_url", R.string.online_care_base_url);
    }

    /**
     * Get the URL of the base URL for the umbrella site (restws)
     * 
     * @param context
     * @return
     */
    public static String getUmbrellaRestWSUrl(Context context) {
        // A stored "umbrella_restws_url" preference overrides the resource default, as with the
        // online care URL.
        return Utils.getSharedPreferenceString(context, "umbrella_restws_url", R.string.umbrella_site_restws_url);
    }

    /**
     * Shared preferences management
     * 
     * @param context
     * @param key
     * @return
     */
    public static String getSharedPreferenceString(Context context, String key) {
        // With no default resource, the result is null when the key was never written.
        return (getSharedPreferenceString(context, key, null));
    }

    /**
     * Resolution order: the stored string for the key, then the string resource defaultValue if
     * given, otherwise null.
     */
    public static String getSharedPreferenceString(Context context, String key, Integer defaultValue) {
        // All preference helpers here share this one file.
        SharedPreferences preferences = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        String preference = preferences.getString(key, null);
        if (preference == null && defaultValue != null) {
            preference = context.getString(defaultValue);
        }
        return preference;
    }

    /**
     * This method deletes shared preferences
     * 
     * @param act
     * @return void
     */
    public static void deleteSharedPreferences(Activity act) {
        // Only the "text" key is removed; all other entries in the file remain.
        SharedPreferences prefs = act.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        prefs.edit().remove("text").commit();
    }

    /**
     * This method saves shared preferences
     * 
     * @param context
     * @param key
     * @param value
     * @return void
     */
    public static void writeSharedPreferenceString(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // commit() writes synchronously before returning; its success flag is not checked.
        preferences.edit().putString(key, value).commit();
    }

    /**
     * This method will remove all image spans from an html span
     * 
     * @param spanned
     * @return CharSequence without Image spans
     */
    public static CharSequence parseOutImages(Spanned spanned) {
        // Rebuilds the text from the pieces between image spans. For "ab" + image + "cd" where the
        // image covers index 2 to 3, the result is "abcd". The result is a plain String, so any
        // other styling spans are dropped too.
        ImageSpan[] spans = spanned.getSpans(0, spanned.length(), ImageSpan.class);
        StringBuilder newSpanned = new StringBuilder();
        int startPt = 0;

        for (ImageSpan span : spans) {
            newSpanned.append(spanned.subSequence(startPt, spanned.getSpanStart(span)));
            startPt = spanned.getSpanEnd(span);
        }
        newSpanned.append(spanned.subSequence(startPt, spanned.length()));
        return newSpanned.toString();
    }

    /**
     * Picks a format string resource by which local-midnight boundary the time falls before. At
     * Wednesday 15:00, times before the previous Wednesday 00:00 are "other", then up to Tuesday
     * 00:00 "this week", Tuesday "yesterday", Wednesday "today", and anything from Thursday 00:00
     * on uses the short date-time format.
     */
    public static int getSmartDateFormatResId(long dateTimeInMillis) {
        Calendar now = Calendar.getInstance();

        Calendar beginningOf7DaysAgo = Utils.getMidnight7DaysAgo(now);

        Calendar beginningOfYesterday = Utils.getMidnightYesterday(now);
        Calendar beginningOfToday = Utils.getMidnightToday(now);
        Calendar beginningOfTomorrow = Utils.getMidnightTomorrow(now);

        // dates older than a week
        if (dateTimeInMillis < beginningOf7DaysAgo.getTimeInMillis()) {
            return R.string.format_pastDate_other;
        }
        // dates within the last week
        else if (dateTimeInMillis < beginningOfYesterday.getTimeInMillis()) {
            return R.string.format_pastDate_thisWeek;
        }
        // yesterday
        else if (dateTimeInMillis < beginningOfToday.getTimeInMillis()) {
            return R.string.format_pastDate_yesterday;
        }
        // today
        else if (dateTimeInMillis < beginningOfTomorrow.getTimeInMillis()) {
            return R.string.format_pastDate_today;
        }

        // all other dates (future)
        return R.string.format_date_time_short;
    }

    public static Calendar getMidnightToday(Calendar calendar) {
        // Works on a clone so the caller's calendar keeps its time. The millisecond field is
        // carried over unchanged from the input.
        Calendar midnightToday = (Calendar) calendar.clone();
        midnightToday.set(Calendar.HOUR_OF_DAY, 0);
        midnightToday.set(Calendar.MINUTE, 0);
        midnightToday.set(Calendar.SECOND, 0);
        return midnightToday;
    }

    public static Calendar getMidnight7DaysAgo(Calendar calendar) {
        Calendar beginningOf7DaysAgo = (Calendar) calendar.clone();

        beginningOf7DaysAgo.set(Calendar.HOUR_OF_DAY, 0);
        beginningOf7DaysAgo.set(Calendar.MINUTE, 0);
        beginningOf7DaysAgo.set(Calendar.SECOND, 0);
        // Calendar.add rolls across month and year ends, so seven days before March 3 lands in
        // late February.
        beginningOf7DaysAgo.add(Calendar.DAY_OF_MONTH, -7);

        return beginningOf7DaysAgo;
    }

    public static Calendar getMidnightYesterday(Calendar calendar) {
        Calendar beginningOfYesterday = (Calendar) calendar.clone();
        beginningOfYesterday.set(Calendar.HOUR_OF_DAY, 0);
        beginningOfYesterday.set(Calendar.MINUTE, 0);
        beginningOfYesterday.set(Calendar.SECOND, 0);
        // Moves back one whole day after zeroing the hour, minute and second.
        beginningOfYesterday.add(Calendar.DAY_OF_MONTH, -1);
        return beginningOfYesterday;
    }

    public static Calendar getMidnightTomorrow(Calendar calendar) {
        Calendar beginningOfTomorrow = (Calendar) calendar.clone();
        beginningOfTomorrow.set(Calendar.HOUR_OF_DAY, 0);
        beginningOfTomorrow.set(Calendar.MINUTE, 0);
        beginningOfTomorrow.set(Calendar.SECOND, 0);
        // Moves one day forward, giving the upper bound used for "today" in
        // getSmartDateFormatResId.
        beginningOfTomorrow.add(Calendar.DAY_OF_MONTH, 1);
        return beginningOfTomorrow;
    }

    public static Integer getCurrentYear() {
        // Uses the device's default time zone and locale.
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.YEAR);
    }

    public static boolean checkForFrontCamera(PackageManager pm) {
        // True only when the device declares a front-facing camera feature.
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    public static String getRevisionNumber(Activity act) {
    	// Reads a build-time revision string from resources rather than from package info.
    	return act.getResources().getString(R.string.svn_revision);
	}

    /*
     * Function to get the default version from the app resources
     */
    public static String getDefaultAppVersion(Context context) {
    	String defaultAppName = context.getString(R.string.default_app_version);
    	String stNumber = context.getString(R.string.unix_build_time);
    	// The result is the two resource strings joined directly, with no separator.
    	return defaultAppName.concat(stNumber);
    }

    /*
     * Function to get version number from PackageInfo
     */
    public static String getVersionName(Activity act) {
        PackageInfo packageInfo;
		// The fallback is the resource-based version with its first character removed. It is used
		// when the package lookup fails or reports a null versionName.
		String versionName = getDefaultAppVersion(act).substring(1);
		try {
		    packageInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
		    if (packageInfo.versionName != null) {
		    	versionName = packageInfo.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
    
    /*
     *  Function to check if click is outside windows bounds
     */
    public static boolean isOutOfBounds(MotionEvent event, Context mContext, Activity mActivity) {
        // Coordinates are relative to the view that received the event. The slop widens the window
        // by a margin, so with slop 16, x = -10 counts as inside and x = -20 as outside.
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int slop = ViewConfiguration.get(mContext).getScaledWindowTouchSlop();
        final View decorView = mActivity.getWindow().getDecorView();
        return (x < -slop) || (y < -slop)
                || (x > (decorView.getWidth() + slop))
                || (y > (decorView.getHeight() + slop));
    }

    public static String getNameFromUri(Uri uri, ContentResolver contentResolver) {
    	String fileName = "unknown";
    	Uri filePathUri = uri;
    	if ("content".equals(uri.getScheme())) {
    		String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
    	    Cursor cursor = contentResolver.query(uri, proj, null, null, null);
    	    try {
        	    // Only the first row is read; a content URI is expected to name a single item.
        	    cursor.moveToFirst();
        	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        	    if (column_index == -1 || cursor.getString(column_index) == null)
        	    {
        	    	column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
        	    	if (column_index == -1 || cursor.getString(column_index) == null)
        	    	{
            	    	fileName = fileName + "_" + filePathUri.getLastPathSegment();
        	    	}
        	    	else
        	    		fileName = cursor.getString(column_index);
        	    }
        	    else
        	    {
        	    	// The DATA column holds a file path, which is parsed as a URI only to take its
        	    	// last segment.
        	    	filePathUri = Uri.parse(cursor.getString(column_index));
    	    	    fileName = filePathUri.getLastPathSegment();
        	    }
    	    } finally {
    	    	// The cursor is closed on every path, including when a column lookup throws.
    	    	cursor.close();
    	    }
        }
        else if ("file".equals(uri.getScheme())) {
        	fileName = filePathUri.getLastPathSegment();
        }
        else
        	fileName = fileName + "_" + filePathUri.getLastPathSegment();
        LogUtil.d("Utils", "uri "+uri.toString() + " given name " + fileName);

        return fileName;
    }

    public static String getFullPathFromUri(Uri uri, ContentResolver contentResolver)
    {
    	String fileName = "unknown";
    	Uri filePathUri = uri;
    	if ("content".equals(uri.getScheme())) {
    		String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
    	    Cursor cursor = contentResolver.query(uri, proj, null, null, null);
    	    try {
        	    cursor.moveToFirst();
        	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        	    if (column_index == -1 || cursor.getString(column_index) == null)
        	    {
        	    	column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
        	    	if (column_index == -1 || cursor.getString(column_index) == null)
        	    	{
            	    	fileName = fileName + "_" + filePathUri.getPath();
        	    	}
        	    	else
        	    		fileName = cursor.getString(column_index);
        	    }
        	    else
        	    {
        	    	// Path of the file named in the DATA column.
        	    	fileName = Uri.parse(cursor.getString(column_index)).getPath();
        	    }
    	    } finally {
    	    	cursor.close();
    	    }
        }
        else if ("file".equals(uri.getScheme())) {
        	fileName = filePathUri.getPath();
        }
        else
        	fileName = fileName + "_" + filePathUri.getLastPathSegment();
        
    	return fileName;
    }

    public static boolean isFirstNameValid(String firstNameValue) {
        // First name: 1 to 100 characters of NAME_PATTERN.
        return isValid(firstNameValue, 100, 1, NAME_PATTERN);
    }

    public static boolean isLastNameValid(String lastNameValue) {
        // Last name needs at least 2 characters, so a one-letter surname fails.
        return isValid(lastNameValue, 100, 2, NAME_PATTERN);
    }

    public static boolean isMiddleInitialValid(String middleInitialValue) {
        // Exactly one character, which must also be an ASCII letter.
        return isValid(middleInitialValue, 1, 1, MI_PATTERN);
    }

    public static boolean isAddressValid(String addressValue, boolean isRequired) {
        // A required address uses minimum length 1 and ADDRESS1_PATTERN; an optional one allows
        // length 0 and any single-line text up to 255 characters.
        return isValid(addressValue, 255, isRequired ? 1 : 0, isRequired ? ADDRESS1_PATTERN : ADDRESS2_PATTERN);
    }

    public static boolean isEmailValid(String emailValue) {
        return isValid(emailValue, 200, 5, EMAIL_PATTERN);
    }

    /**
     * Checks run in order: emptiness when a minimum applies, then the length range, then a full
     * match of the regex compiled on each call.
     */
    private static boolean isValid(String value, int maxLength, int minLength, String pattern) {
        if (minLength > 0 && (value == null || value.equals("")))
            return false;

        if (value.length() < minLength || value.length() > maxLength)
            return false;

        Pattern matchMe = Pattern.compile(pattern);
        Matcher matcher = matchMe.matcher(value);
        return matcher.matches();
    }

    public static boolean isZipCodeValid(String zipCodeValue) {
        // Empty or null is rejected before the regex runs.
        if (zipCodeValue == null || zipCodeValue.equals(""))
            return false;

        Pattern pattern = Pattern.compile(ZIP_CODE_PATTERN);
        Matcher matcher = pattern.matcher(zipCodeValue);
        return matcher.matches();
    }

    /**
     * Parses with the default locale's short date pattern, so the accepted format changes with
     * device locale; with a pattern such as "M/d/yy", "3/14/99" parses. A parsed date must be
     * strictly before the current instant to pass.
     */
    public static boolean isDobValid(String dobValue) {
        boolean infoValid = true;
        if (dobValue == null || dobValue.equals("")) {
            infoValid = false;
        }

        Date dob = null;
        try {
            DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            String localPattern = ((SimpleDateFormat) formatter).toLocalizedPattern();

            SimpleDateFormat sdf = new SimpleDateFormat(localPattern, Locale.getDefault());
            dob = sdf.parse(dobValue);
        } catch (ParseException e) {
            infoValid = false;
        }

        // A failed parse has already set infoValid to false, so the past-date comparison runs only
        // for parsed dates.
        if (infoValid && dob != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(dob);

            Calendar now = Calendar.getInstance();

            infoValid = cal.before(now);
        }

        return infoValid;
    }

    // Input validation
    public static boolean validateHasText(Context ctx, EditText editView, int errorMsgResource, int minSize) {
        String value = editView.getText().toString();

        boolean isValid = true;
        // The error is cleared first so a previous failure does not linger after a now-valid
        // entry.
        editView.setError(null);
        if (value != null && value.length() >= minSize) {
            editView.setError(null);
        } else {
            isValid = false;
            String errMsg = ctx.getString(errorMsgResource);
            editView.setError(errMsg);
        }

        return isValid;
    }

    /**
     * The field's error indicator always shows the latest result: failures set the message from
     * errorMsgResource, and passes clear it.
     */
    public static boolean validateFirstName(Context ctx, EditText editView, int errorMsgResource) {
        boolean isValid = true;

        CharSequence value = editView.getText();

        if (value == null || !isFirstNameValid(editView.getText().toString())) {
            isValid = false;
            String errMsg = ctx.getString(errorMsgResource);
            editView.setError(errMsg);
        } else {
            editView.setError(null);
        }

        return isValid;
    }

    public static boolean validateLastName(Context ctx, EditText editView, int errorMsgResource) {
        boolean isValid = true;

        CharSequence value = editView.getText();

        if (value == null || !isLastNameValid(editView.getText().toString())) {
            isValid = false;
            String errMsg = ctx.getString(errorMsgResource);
            editView.setError(errMsg);
        } else {
            editView.setError(null);
        }

        return isValid;
    }

    public static boolean validateMiddleInitial(Context ctx, EditText editView, int errorMsgResource) {
        boolean isValid = true;
        CharSequence value = editView.getText();

        // The middle initial is optional: empty text passes and clears any error, and only
        // non-empty text is checked.
        if (!TextUtils.isEmpty(value) && !isMiddleInitialValid(editView.getText().toString())) {
            isValid = false;
            String errMsg = ctx.getString(errorMsgResource);
            editView.setError(errMsg);
        } else {
            editView.setError(null);
        }

        return isValid;
    }

    public static boolean validateAddress(Context ctx, EditText editView, int errorMsgResource, boolean isRequired) {
        boolean isValid = true;
        CharSequence value = editView.getText();

        // isRequired is passed through to choose between the required and optional address rules.
        if (value == null || !isAddressValid(editView.getText().toString(), isRequired)) {
            isValid = false;
            String errMsg = ctx.getString(errorMsgResource);
            editView.setError(errMsg);
        } else {
            editView.setError(null);
        }

        return isValid;
    }

    public static boolean validateZipCode(Context ctx, EditText editView, int errorMsgResource) {
        boolean isValid = true;

        CharSequence value = editView.getText();
        // Same set-or-clear error pattern, using the five-digit or ZIP+4 rule.
        if (value == null || !isZipCodeValid(editView.getText().toString())) {
            isValid = false;

            String errMsg = ctx.getString(errorMsgResource);
            editView.setError(errMsg);
        } else {
            editView.setError(null);
        }

        return isValid;
    }

    public static boolean validateEmail(Context ctx, EditText editView, int errorMsgResource) {
        boolean isValid = true;

        CharSequence value = editView.getText();
        // Same set-or-clear error pattern, using the length and EMAIL_PATTERN rules.
        if (value == null || !isEmailValid(editView.getText().toString())) {
            isValid = false;

            String errMsg = ctx.getString(errorMsgResource);
            editView.setError(errMsg);
        } else {
            editView.setError(null);
        }

        return isValid;
    }

    /**
     * Fails if no Calendar was picked or the field text does not parse as a past date in the
     * locale's short format. The Calendar is only null-checked, not compared with the text.
     */
    public static boolean validateDOB(Context ctx, Calendar dateOfBirth, EditText dobEditText, int errorMsgResource) {
        boolean isValid = true;

        String dateValue = "";
        if (dobEditText != null && dobEditText.getText() != null) {
            dateValue = dobEditText.getText().toString();
        }
        if (dateOfBirth == null || !isDobValid(dateValue)) {
            isValid = false;
            dobEditText.setError(ctx.getString(errorMsgResource));
        } else {
            dobEditText.setError(null);
        }

        return isValid;
    }

    /**
     * Takes a ISO8601 (YYYY-MM-DD) date and formats it in a device supported format
     * 
     * @param isoDate
     *            ISO8601 (YYYY-MM-DD) date string
     * @return Correctly formatted date string
     */
    public static String formatISODate(String isoDate) {
        // Returns "" when parsing fails. Output uses the default locale's default (medium) date
        // style. The ISO parser is lenient by default, so "2020-13-01" rolls over to 1 January
        // 2021.
        SimpleDateFormat isoDateFormat = new SimpleDateFormat(ISO_DATE_PATTERN, Locale.getDefault());

        Date date;
        String dateString = "";
        try {
            date = isoDateFormat.parse(isoDate);
            dateString = DateFormat.getDateInstance().format(date);
        } catch (ParseException e) {
            LogUtil.e(LOG_TAG, "formatISODate - invalid date");
        }

        return dateString;
    }

    /**
     * Converts a ISO8601 (YYYY-MM-DD) formatted date to a Date object
     * 
     * @param isoDate
     *            ISO8601 (YYYY-MM-DD) date string
     * @return the parsed Date, or null if the string is not a valid date
     */
    public static Date convertISODateString(String isoDate) {
        // Same parse as formatISODate but returns the Date itself, or null when parsing fails.
        SimpleDateFormat isoDateFormat = new SimpleDateFormat(ISO_DATE_PATTERN, Locale.getDefault());

        Date formattedDate = null;
        try {
            formattedDate = isoDateFormat.parse(isoDate);
        } catch (ParseException e) {
            LogUtil.e(LOG_TAG, "formatISODate - invalid date");
        }

        return formattedDate;
    }


    public static String getAndroidInternalMemDir(Context context) throws IOException {
        String path = null;
        // get the path to internal memory directory
        File fileDirectory = context.getFilesDir();
        if (fileDirectory != null) {
            // A trailing "/" is appended so callers can concatenate a file name directly.
            path = fileDirectory.toString() + "/";
            LogUtil.d(LOG_TAG, "file directory = " + path);
        } else {
            LogUtil.e(LOG_TAG, "Something went wrong, filesDir is null");
        }
        return path;
    }

    public static String getAndroidCacheDir(Context context) throws IOException {

        String path = null;
        // get the path to cache memory directory
        File cacheDirectory = context.getCacheDir();
        if (cacheDirectory != null) {
            // Returns null when no cache directory is available; otherwise the path ends with "/".
            path = cacheDirectory.toString() + "/";
        }

        return path;

    }

    /**
     * Serializes the DOM with an identity transform into UTF-8 bytes with indentation enabled.
     */
    public static final byte[] prettyPrint(Document xml) throws Exception {
        Transformer tf = TransformerFactory.newInstance().newTransformer();
        tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        tf.setOutputProperty(OutputKeys.INDENT, "yes");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        tf.transform(new DOMSource(xml), new StreamResult(bos));
        return bos.toByteArray();
    }

    public static String getFullName(Context context, String first, String mi, String last) {
        int resId;
        boolean bUseMiddleInitial = false;
        List<String> fullNameSubstitution = new ArrayList<String>();
        String resString;

        // The middle initial is used only when the installation configuration enables it and mi is
        // non-null; an empty mi still takes this branch. The configuration must already be loaded
        // in the MemberAppData singleton.
        bUseMiddleInitial = MemberAppData.getInstance().getInstallationConfiguration().isShowMiddleInitialOnEnrollment() && (mi != null);

        if (bUseMiddleInitial) {
            resId = R.string.full_name_with_initial_formatted;
            fullNameSubstitution.add(first);
            fullNameSubstitution.add(mi);
            fullNameSubstitution.add(last);
        } else {
            resId = R.string.full_name_formatted;
            fullNameSubstitution.add(first);
            fullNameSubstitution.add(last);
        }
        resString = context.getString(resId);
        // The chosen resource is a MessageFormat pattern whose numbered placeholders take first,
        // middle initial and last, or first and last, in list order.
        return MessageFormat.format(resString, fullNameSubstitution.toArray());
    }
    
    /**
     * Returns <code>true</code> if the given string is <code>null</code>, zero length or only whitespace.
     */
    public static boolean isBlank(String string) {
		// Checks each index for a non-whitespace character and returns false on the first one
		// found.
		if (string == null || string.length() == 0)
		    return true;
		
		int l = string.length();
		for (int i = 0; i < l; i++)
		    if (!Character.isWhitespace(string.codePointAt(i)))
		    	return false;
		return true;
	}
    /**
     * Convenience method using default delimiters
     * @param packedString
     * @return
     */
    public static Map<String,String> unpackLocalizedStrings(String packedString){
        // Default format is "key=value" pairs separated by commas, such as "en=Hello,fr=Bonjour".
        return unpackLocalizedStrings(packedString,",","=");
    }
    
    /**
     * Both delimiters are regular expressions because String.split is used. Pieces without a value
     * part are skipped, and "a=b=c" stores a -> b, dropping the rest. When a key repeats, the
     * later value wins.
     */
    public static Map<String,String> unpackLocalizedStrings(String packedString,String delim1, String delim2) {
        Map<String,String> localizedStrings = new HashMap<String, String>();
        if(packedString != null){
            String[] unpackedStrings = packedString.split(delim1);
            for (String localizedString : unpackedStrings){
                String[] splitString = localizedString.split(delim2);
                if(splitString.length > 1 && splitString[1] != null) {
                    localizedStrings.put(splitString[0], splitString[1]);
                }
            }
        }
        return localizedStrings;   
    }

    /**
     * Convenience method using default delimiters
     * @param localizedStrings
     * @return
     */
    public static String packLocalizedStrings(Map<String,String> localizedStrings) {
        // Inverse of the default unpack: a map {en: Hello} becomes "en=Hello,".
        return packLocalizedStrings(localizedStrings,",","=");
    }
    
    
    public static String packLocalizedStrings(Map<String,String> localizedStrings,String delim1,String delim2) {
        StringBuilder stringBuilder = new StringBuilder();
        if(localizedStrings != null) {
            for (Map.Entry<String,String> localizedEntry: localizedStrings.entrySet()) {
                // Every pair is followed by delim1, so the result ends with it. Unpacking still
                // works because split drops trailing empty strings. Pair order follows the map's
                // iteration order.
                stringBuilder.append(localizedEntry.getKey()).append(delim2).append(localizedEntry.getValue()).append(delim1);
            }
        }
        return stringBuilder.toString();
    }
    
    /**
     * Retrieves the first "best match" string from the map. If localizedStrings is null
     * then the default is returned.
     * The search rules are a follows.
     * First search the map for the full local string, if found return it.
     * Next search the map for the language plus country locale string, again if found return it.
     * Lastly search the map for the language only, again if found return it.
     * If all else fails return the default.
     * 
     * @param localizedStrings
     * @param locale
     * @param defaultValue
     * @return
     */
    public static String getLocalizedString(Map<String,String> localizedStrings, Locale locale, String defaultValue) {
        // A null map skips every lookup and returns defaultValue.
        if(localizedStrings != null) {
            // The first lookup uses the full Locale string, for example "en_US" or a form with a
            // variant.
            if(localizedStrings.containsKey(locale.toString())) {
                LogUtil.d(LOG_TAG,"found string for locale " + locale.toString());
                return  localizedStrings.get(locale.toString());
            }
            if (locale.getVariant() != "" && locale.getCountry() != "") {
                // Second try: language and country alone, such as "en_US", dropping any variant.
                String languageCountry = locale.getLanguage() +"_"+locale.getCountry();
                if(localizedStrings.containsKey(languageCountry)) {
                    LogUtil.d(LOG_TAG,"found string for locales language/country " + languageCountry);
                    return  localizedStrings.get(languageCountry);
                }
            }
            if (locale.getCountry() != "" && locale.getLanguage() != ""){
                // Last try: the bare language code, such as "en".
                String language = locale.getLanguage();
                if(localizedStrings.containsKey(language)) {
                    LogUtil.d(LOG_TAG,"found string for locales language " + language);
                    return  localizedStrings.get(language);
                }
            }
        }
        LogUtil.d(LOG_TAG,"no found string for locale using default");
        return defaultValue;
    }
    
    /**
     * Hides the keyboard
     * 
     * @return void
     */
    public static void hideKeyboard(Activity activity, View view){
        // Hides the soft keyboard for whichever view in the activity currently has focus; nothing
        // happens if no view is focused.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        
        if(focus != null){
            imm.hideSoftInputFromWindow(focus.getWindowToken(),0);
        }
    }
}
