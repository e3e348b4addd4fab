/*
 * Application object for the member app: it loads the native video library, builds the shared
 * MemberAppData singleton on start-up, and registers and initialises five event trackers. It keeps
 * the device id, device token and language key in the private preferences file "MyPrefsFile". Each
 * write or remove is also copied into the singleton, so memory and storage agree. initialize()
 * prepares the JNI layer, picks config and log directories, and constructs the native client,
 * whose handle is kept in address. uninitialize() tears these down in reverse order and clears the
 * handle. The static initializedFully flag records whether a construction has succeeded.
 */
package com.taldavo.android.member.application;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.tracking.AdWordsTracker;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.tracking.FacebookTracker;
import com.taldavo.android.member.tracking.FiksuTracker;
import com.taldavo.android.member.tracking.GoogleAnalyticsTracker;
import com.taldavo.android.member.tracking.HasOffersTracker;
import com.taldavo.android.member.util.LogUtil;
import com.vidyo.VidyoClientLib.LmiAndroidAppJni;

import java.io.File;
import java.io.IOException;

public class MyApplication extends LmiAndroidAppJni
{
    private static String TAG = "MyApplication";
    private static MyApplication This = null;

    /**
     * Static, so it is shared by the whole process. Here it becomes true only when initialize()
     * gets a nonzero handle, or through the setter. uninitialize() does not reset it.
     */
    private static boolean  initializedFully = false;
    
    /**
     * Per-instance flag, false by default. In this class it is only read and written through its
     * getter and setter.
     */
    private boolean suppressNotifications = false;

    static {
        // library containing all our own JNI methods
        // and, through the parent LmiAndroidAppJni,
        // it also has all the SDK and core methods
        System.loadLibrary("ndkVideoClient");
    }

    public static boolean isInitializedFully() {
        return initializedFully;
    }

    public static void setInitializedFully(boolean b) {
        initializedFully = b;
    }

    /**
     * Called first by initialize() and paired with JniUninitialize(), which uninitialize() calls
     * after the native client has been disposed.
     */
    public native boolean JniInitialize();

    public native void JniUninitialize();

    /**
     * Native entry points implemented in the library loaded by the static block, so they can only
     * be called after the class has loaded.
     */
    public native int SendAudioFrame(byte[] pcmData, int sampleRate, int samples, int channels, int desiredLatency);
    public native int GetAudioFrame(byte[] pcmData, int sampleRate, int samples, int channels, int desiredLatency);
    public native int SendVideoFrame(byte[] videoFrame, String frameFormatAsString, int width, int height, int numBytes, boolean request);
    public native void TouchEvent(int type, int numPointers, int size, int id);
    public native void SetPixelDensity(double dpi);
    public native void SetOrientation(int orientation);
    public native void DisableAllVideoStreams();
    public native void EnableAllVideoStreams();
    public native int EnableWindowShares();
    public native void HideToolBar(boolean hide);
    public native void StartConferenceMedia();
    public native void SetEchoCancellation(boolean enable);
    public native void SetLimitedBandwidth(boolean enable);
    public native void MuteCamera(boolean enable);
    public native void SetSpeakerVolume(int speakerVolume);

    @Override
    public void onCreate() {
        // The superclass onCreate runs first, so the Application and its native parent are set up
        // before init() touches shared state.
        super.onCreate();

        init();
    }

    /**
     * MemberAppData.init() must come before getInstance(), which returns null until the instance
     * exists. All trackers are added before initializeTrackers(this) so that each one is
     * initialised with this application as context.
     */
    protected void init() {
        MemberAppData.init();
        MemberAppData memAppData = MemberAppData.getInstance();
        EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
        // add the event trackers in this order (AdWords first, hasOffers second)
        eventTrackers.addEventTracker(new AdWordsTracker());
        eventTrackers.addEventTracker(new HasOffersTracker());
        eventTrackers.addEventTracker(new FacebookTracker());
        eventTrackers.addEventTracker(new FiksuTracker());
        eventTrackers.addEventTracker(new GoogleAnalyticsTracker());
        eventTrackers.initializeTrackers(this);
    }

    public void setDeviceId() {
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // A missing key yields "". The singleton then holds an empty id, and
        // MemberAppData.isFirstTimeUse() reports true.
        String devId = settings.getString("my_device_id", "");

        MemberAppData memAppData = MemberAppData.getInstance();
        memAppData.setDeviceId(devId);
    }

    public void setDeviceToken() {
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        String token = settings.getString("my_device_token", "");

        MemberAppData memAppData = MemberAppData.getInstance();
        memAppData.setDeviceToken(token);
    }

    /**
     * commit() writes synchronously before the in-memory token is updated, so a later
     * setDeviceToken() reads back the same value.
     */
    public void saveDeviceToken(String token) {
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("my_device_token", token);
        editor.commit();

        MemberAppData memAppData = MemberAppData.getInstance();
        memAppData.setDeviceToken(token);
    }

    public void saveLanguageKey(String languageKey) {
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("language_key", languageKey);
        editor.commit();

        MemberAppData memAppData = MemberAppData.getInstance();
        memAppData.setLanguageKey(languageKey);
    }

    /**
     * Removes the stored id and sets the in-memory id to null. After this, isFirstTimeUse()
     * returns true until a new id is set.
     */
    public void removeDeviceId() {
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("my_device_id");
        editor.commit();

        MemberAppData memAppData = MemberAppData.getInstance();
        memAppData.setDeviceId(null);
    }

    public void setSuppressNotifications(boolean suppressNotifications) {
        this.suppressNotifications = suppressNotifications;
    }

    public boolean isSuppressNotifications() {
        return suppressNotifications;
    }

    /**
     * Handle returned by LmiAndroidJniConstruct. A value of 0 means construction failed, has not
     * happened yet, or was undone by uninitialize().
     */
    long address;

    /**
     * Returns true only when the native client gave back a nonzero handle. On failure,
     * initializedFully keeps whatever value it already had.
     */
    public boolean initialize(String CAFileName, Activity activity) {

        JniInitialize();

        // get internal directory in Android filesystem where users of this
        // instance of the VidyoClient can store files
        String appConfigDir = null;
        
        try {
            
            // A null result or a caught IOException leaves appConfigDir null, which triggers the
            // external-storage fallback below.
            appConfigDir = getAndroidInternalMemDir();
            
        } catch(IOException ex) { }

        // config directory: the internal directory, or the SD card
        // directory if there is no internal one
        String appConfigDirSD = null;
        
        // The internal directory is preferred. Only when it is null does external storage supply
        // the config path.
        if ( appConfigDir != null ) {
            
            appConfigDirSD = appConfigDir;
            
        } else {
            
            try {
                
                appConfigDirSD = getAndroidSDcardMemDir();
                
            } catch ( IOException ex ) { }
        }

        String appLogsDir = null;
        
        try {
            
            appLogsDir = getAndroidCacheDir();
            
        }catch(IOException ex) { }
                

        String appLogsDirSD = null;
        
        // Same rule as for config: the cache directory is preferred, and external storage is the
        // fallback for logs.
        if ( appLogsDir != null ) {
            
            appLogsDirSD = appLogsDir;
            
        } else {
            
            try {
                
                appLogsDirSD = getAndroidSDcardMemDir();
                
            } catch (IOException ex) { }
        }

        String machineModel = ""; 
        String logFileFilter = "fatal error warning debug@App info@AppEmcpClient debug@LmiApp debug@AppGui info@AppGui info@AppEvents";
        
        // Logging is configured before construction so the filter applies from the native client's
        // first log line. The filter is a space-separated list of levels, some scoped with "@" to
        // a category.
        LmiAndroidJniSetLogging(logFileFilter);
        
        // construct the VidyoClient Library
        address = LmiAndroidJniConstruct(CAFileName, machineModel, 
                appConfigDirSD, appLogsDirSD, 
                appConfigDir, activity);
        
        boolean status = false;
        
        if (address == 0) {
            
            status = false;
            
        } else {
            
            // success
            initializedFully = true;
            
            status = true;
        }

        return status;
    }
    
    /**
     * The native client is disposed before JNI is uninitialised, the reverse of the set-up order.
     * The handle is then reset to 0.
     */
    public void uninitialize() {
        
        //  destruct the VidyoClient library
        LmiAndroidJniDispose();
        
        // uninitialize JNI to Android
        JniUninitialize();

        address = 0;
    }

    /**
     * Returns the files directory with a trailing slash, for example "/data/x/files" becomes
     * "/data/x/files/". Returns null and logs an error when getFilesDir() gives null.
     */
    private String getAndroidInternalMemDir() throws IOException {

        // Full path of the app's files dir
        File filesDir = getFilesDir();
        String appConfigDir = null;

        if (filesDir != null) {
        	
        	appConfigDir = filesDir.toString() + "/";
        	Log.d(TAG, "file directory = " + appConfigDir);

        } else {
        	
        	Log.e(TAG, "Something went wrong, filesDir is null");
        }

        return appConfigDir;
    }

    /**
     * Same shape as the internal-directory helper, but for the cache directory, and it logs
     * through LogUtil.
     */
    private String getAndroidCacheDir() throws IOException {
        
        File cacheDir = getCacheDir();
        String appConfigDir = null;
        
        if (cacheDir != null) {
            
            appConfigDir = cacheDir.toString() + "/";
            LogUtil.d(TAG, "cache directory = " + appConfigDir);
            
        } else {
            
            LogUtil.e(TAG, "Something went wrong, cacheDir is null");
        }
        
        return appConfigDir;
    }

    /**
     * Builds a "VidyoMobile" folder under external storage. The path, ending in "/", is returned
     * whether mkdirs() created the folder or it already existed.
     */
    private String getAndroidSDcardMemDir() throws IOException {

        // Get SD Card Directory
        File sdCard = Environment.getExternalStorageDirectory();

        // Create a directory for your application
        File dir = new File(sdCard.getAbsolutePath() + "/VidyoMobile");
        dir.mkdirs();

        String appConfigDir = dir.toString() + "/";

        return appConfigDir;
    }
}
