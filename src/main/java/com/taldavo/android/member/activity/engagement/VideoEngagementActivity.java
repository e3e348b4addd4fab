/*
 * Runs a video visit from the waiting room to the final screen. A Timer posts
 * GET_ENGAGEMENT_STATUS to message_handler every 30 seconds, and each poll adds a headless
 * responder fragment whose answer comes back through onEngagementStatus. That answer drives the
 * rest: it may start the engagement, show dialogs or route to another screen. Once the status
 * carries VidyoInfo, the activity flips to the video view and logs into Vidyo through
 * MyApplication's JNI calls. The login callback posts JOIN_CONFERENCE, which fetches account info,
 * then joins the room by eid, with up to five retries. Many boolean fields are shared between
 * callbacks and must be kept consistent whenever a step is added or reordered.
 */
package com.taldavo.android.member.activity.engagement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.EngagementStatus;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.VidyoInfo;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo.EndReason;
import com.taldavo.android.member.entities.vidyoEngagement.VidyoResponse;
import com.taldavo.android.member.fragment.CancelEngagementResponderFragment;
import com.taldavo.android.member.fragment.DeclineEndEngagementResponderFragment;
import com.taldavo.android.member.fragment.EndEngagementResponderFragment;
import com.taldavo.android.member.fragment.EngagementStatusResponderFragment;
import com.taldavo.android.member.fragment.ExtendEngagementResponderFragment;
import com.taldavo.android.member.fragment.MemberConnectedResponderFragment;
import com.taldavo.android.member.fragment.VidyoEngagementFailureResponderFragment;
import com.taldavo.android.member.fragment.VidyoJoinConferenceResponderFragment;
import com.taldavo.android.member.fragment.VidyoMyAccountResponderFragment;
import com.taldavo.android.member.fragment.WrapUpInfoResponderFragment;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.CustomAlertDialogBuilder;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.vidyo.LmiDeviceManager.LmiDeviceManagerView;
import com.vidyo.LmiDeviceManager.LmiVideoCapturer;
import com.vidyo.VidyoClientLib.LmiAndroidJniChatCallbacks;
import com.vidyo.VidyoClientLib.LmiAndroidJniConferenceCallbacks;
import com.vidyo.VidyoClientLib.LmiAndroidJniLoginCallbacks;
import com.vidyo.VidyoClientLib.LmiAndroidJniMessageCallbacks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements one listener per responder fragment, so each server request started here gets its
 * result back as a call on this activity. LmiDeviceManagerView.Callback supplies the render,
 * resize, touch and frame hooks for the Vidyo view. SensorEventListener lets accelerometer events
 * trigger orientation updates.
 */
public class VideoEngagementActivity extends BaseApplicationFragmentActivity
				implements EngagementStatusResponderFragment.OnEngagementStatusListener,
				MemberConnectedResponderFragment.OnMemberConnectedListener,
				EndEngagementResponderFragment.OnEndEngagementListener,
				CancelEngagementResponderFragment.OnCancelEngagementListener,
				WrapUpInfoResponderFragment.OnWrapUpInfoUpdatedListener,
				VidyoEngagementFailureResponderFragment.OnVidyoEngagementFailureCompleteListener,
				VidyoMyAccountResponderFragment.OnVidyoMyAccountUpdatedListener,
				ExtendEngagementResponderFragment.OnExtendEngagementListener,
				VidyoJoinConferenceResponderFragment.OnVidyoJoinConferenceUpdatedListener,
				LmiDeviceManagerView.Callback,
                SensorEventListener {

	protected static final String LOG_TAG = VideoEngagementActivity.class.getName();                                                        

    /**
     * Values for Message.what posted to message_handler. MessageHandler dispatches only codes 3
     * through 9; other values fall through its switch with no effect.
     */
    public static final int MSG_BOX = 1;
	public static final int CALL_RECEIVED = 2;
	public static final int GET_ENGAGEMENT_STATUS = 3;
	public static final int MEMBER_CONNECTED = 4;
	public static final int END_ENGAGEMENT = 5;
	public static final int JOIN_CONFERENCE = 6;
	public static final int CONFERENCE_ENDED = 7;
	public static final int CONFERENCE_ERROR = 8;
	public static final int CONFERENCE_STARTED = 9;
	/**
	 * Fragment tag under which the paid-extension dialog is shown.
	 */
	private static final String EXTENSION_ALERT_DIALOG = "extensionAlert";

	/**
	 * Tags for the headless responder fragments added to the support FragmentManager. Each request
	 * adds a new instance under its tag.
	 */
	private final String VIDYO_MY_ACCOUNT_RESPONDER_TAG = "VidyoMyAccountResponderTag";
	private final String VIDYO_JOIN_CONFERENCE_RESPONDER_TAG = "VidyoJoinConferenceResponderTag";
	private final String MEMBER_CONNECTED_RESPONDER_TAG = "MemberConnectedResponderTag";
	private final String END_ENGAGEMENT_RESPONDER_TAG = "EndEngagementResponderTag";
	private final String CANCEL_ENGAGEMENT_RESPONDER_TAG = "CancelEngagementResponderTag";
	private final String WRAPUP_INFO_RESPONDER_TAG = "WrapupInfoResponderTag";
	private final String EXTEND_ENGAGEMENT_RESPONDER_TAG = "ExtendEngagementResponderTag";
	private final String DECLINE_END_ENGAGEMENT_RESPONDER_TAG = "DeclineEndEngagementResponderTag";

	/**
	 * Polling period in milliseconds: 30 * 1000 = 30000. startEngagmentTimer uses it with an
	 * initial delay of zero.
	 */
	private final long statusUpdateInterval = 30 * 1000;

	/**
	 * joinConference compares vidyoResponse.getMemberStatus() to this value, with equals, before
	 * it joins the room.
	 */
	private final String MEMBER_STATUS_ONLINE = "Online";
	/**
	 * Pixels taken off the render height in LmiDeviceManagerViewResize and off the touch y
	 * coordinate in LmiDeviceManagerViewTouchEvent. The two uses keep touch points aligned with
	 * the resized video area.
	 */
	private final int videoOffset = 70;
	/**
	 * Created by startEngagmentTimer in onCreate. killEngagmentTimer sets it back to null.
	 */
	Timer engagementTimer;


	private VidyoInfo vidyoInfo;
	private com.vidyo.LmiDeviceManager.LmiDeviceManagerView bcView;
	private EngagementInfo engagementInfo;

	private LmiAndroidJniLoginCallbacks loginCallbacks;
	private LmiAndroidJniConferenceCallbacks conferenceCallbacks;
	private LmiAndroidJniChatCallbacks chatCallbacks;
	private LmiAndroidJniMessageCallbacks messageCallbacks;

    private SensorManager sensorManager;
	private AudioManager audioManager;
	VideoView videoview;
	/**
	 * Last account answer from VidyoMyAccountResponderFragment. vidyoSignedInCallback clears it,
	 * so the join that follows a login fetches fresh account info.
	 */
	private VidyoResponse vidyoResponse;

	/**
	 * Failed join steps so far. joinConference stops trying once this reaches vidyoRetryAttempts.
	 * It is reset to 0 on a successful join and when a refresh starts.
	 */
	private int vidyoRetryCount;
	/**
	 * Number of status polls spent waiting for the old conference to end during a refresh. It is
	 * compared against refreshVideoAttempts.
	 */
	private int refreshVideoCount;
	/**
	 * Last display rotation passed to rotateScreen. onSensorChanged compares against it, so
	 * SetOrientation is sent only when the rotation actually changes.
	 */
	private int currentRotation;

	final float degreePerRadian = (float) (180.0f / Math.PI);
	/**
	 * Orientation codes passed to app.SetOrientation. rotateScreen maps ROTATION_90 to
	 * ORIENTATION_RIGHT (3) and ROTATION_270 to ORIENTATION_LEFT (2).
	 */
	final int ORIENTATION_UP = 0;
	final int ORIENTATION_DOWN = 1;
	final int ORIENTATION_LEFT = 2;
	final int ORIENTATION_RIGHT = 3;

	/**
	 * Slideshow start offsets in milliseconds: the first fade begins after 1 ms and every later
	 * one after 10000 ms. ENTRY_VIBRATE_LENGTH is the 300 ms vibration played when the engagement
	 * starts.
	 */
	final long START_SLIDESHOW_DELAY = 1;
	final long NORMAL_SLIDESHOW_DELAY = 10000;
	final long ENTRY_VIBRATE_LENGTH = 300;

	/**
	 * Set in onCreate, and null when the Application is not a MyApplication. Most lifecycle
	 * methods call it without a null check, so they depend on it being set.
	 */
	static MyApplication app = null;

	/**
	 * Both handlers are static, so each new activity instance replaces them. timeoutHandler is
	 * created in switchToVideoView and message_handler in onCreate.
	 */
	static Handler timeoutHandler;
	static Handler message_handler;

	/**
	 * Registration flags. onStop and stopDevices unregister a listener or receiver only when its
	 * flag is set, and then clear the flag.
	 */
	private boolean sensorListenerStarted = false;
	private boolean audioReceiverRegistered = false;
	private boolean blockingCallReceiverRegistered = false;
	private boolean timeoutHandlerRegistered = false;

	/**
	 * Retry limits. joinConference gives up after 5 failed join steps. A refresh forces a rejoin
	 * after more than 3 status polls.
	 */
	private int vidyoRetryAttempts = 5;
	private int refreshVideoAttempts = 3;
	/**
	 * Becomes true once startEngagement has started the Vidyo login, so a second login is not
	 * sent. stopDevices clears it.
	 */
	private boolean loginStatus = false;
	/**
	 * Becomes true when VidyoInfo first arrives. It selects the stream used on headset unplug, the
	 * end-of-visit routing, and whether a touch resets the cancel confirmation.
	 */
	private boolean engagementStarted = false;
	/**
	 * True while a Vidyo conference is running. It decides whether endNow and refreshVideo leave
	 * the conference and whether onResume re-enables the streams.
	 */
	private boolean conferenceActive = false;
	/**
	 * Guards joinRoom against sending a second join request while one is pending. Success and
	 * error both clear it.
	 */
	private boolean joiningConference = false;
	/**
	 * Becomes true when the server acknowledges the member-connected message. It stops a repeat
	 * send on later joins.
	 */
	private boolean memberConnected = false;
	/**
	 * State of the two-tap cancel button: false means the next tap arms it, true means the next
	 * tap cancels.
	 */
	private boolean confirmCancel = false;
	/**
	 * extensionAlertShown limits the extension offer to one dialog per activity.
	 * extensionAlertVisible keeps the end-near alert back until the server acknowledges the
	 * member's reply.
	 */
	private boolean extensionAlertShown = false;
	private boolean extensionAlertVisible = false;
	/**
	 * Prevents repeating the end-near alert. onExtendEngagement clears it when an extension is
	 * granted, so the alert can come again for the new end time.
	 */
	private boolean endNearAlertShown = false;
	/**
	 * Non-null while the provider's end request dialog is on screen. The dismiss listener clears
	 * it, which lets a later suggestion show a new dialog.
	 */
	private Dialog providerRequestEndDialog = null;
	/**
	 * Becomes true after the first successful room join. The timeout runnable then no longer shows
	 * its dialog, and the refresh button may be re-enabled.
	 */
	private boolean joinedRoom = false;
	/**
	 * True from a Refresh press until the next successful join. While it is set, status polls wait
	 * for the old conference to end and then rejoin.
	 */
	private boolean refreshVideo = false;

	Button endBtn;
	Button refreshVideoBtn;
	/**
	 * Held so that conferenceError does not stack a second error dialog on top of one already
	 * showing.
	 */
	Dialog errorDialog;
	/**
	 * Can be null when no default notification ringtone exists; startEngagement checks it before
	 * playing.
	 */
	Ringtone entryAlert;
	Vibrator entryVibrator;

	/**
	 * Posted 120 seconds after the switch to the video view. It shows the failure dialog only if
	 * no room was joined by then; a successful join also removes it from timeoutHandler.
	 */
	private Runnable engagementTimeoutRunnable = new Runnable() {
		public void run() {
			LogUtil.d(LOG_TAG, "The engagement timer has timeout out.");
			if(!joinedRoom) {
				engagementTimeoutDialog();
			}
		}
	};

    /**
     * We need to monitor when the headphone state changes.
     */
	private BroadcastReceiver audioReceiver = new BroadcastReceiver(){

	      // A state extra of 0 means unplugged: the speaker is turned on and the volume set for
	      // the current phase. Before the engagement starts the music stream is set to half of its
	      // maximum, for example a maximum of 15 gives 7 by integer division. After the start, the
	      // voice call stream goes to its maximum. Any other state selects in-call mode with the
	      // speaker off and the microphone unmuted.
	      @Override
	      public void onReceive(Context context, Intent intent) {
	         if (intent.getAction().equals(android.content.Intent.ACTION_HEADSET_PLUG)) {
	            // Defaulting to 0 treats an intent without the extra as an unplug.
	            int state = intent.getIntExtra("state", 0);
	            if (state == 0) {
	            	if(!engagementStarted) {
	    				int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
	    				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	            	} else {
	    				int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
	    				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
	            	}
    				audioManager.setMode(AudioManager.MODE_NORMAL);
    				audioManager.setSpeakerphoneOn(true);
	            } else {
					audioManager.setMode(AudioManager.MODE_IN_CALL);
					audioManager.setSpeakerphoneOn(false);
					audioManager.setMicrophoneMute(false);
	            }
	         }
	      }
	};
	
	/**
	 * Static nested Handler that holds an explicit activity reference. Timer ticks and JNI
	 * callbacks post codes to it, so the work they trigger runs on the thread that created the
	 * handler in onCreate.
	 */
	private static final class MessageHandler extends Handler {

		VideoEngagementActivity activity;

		public MessageHandler(VideoEngagementActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive while the activity is finishing are dropped, so late timer
			// ticks or native events do not start new requests.
			if (!activity.isFinishing()) {
				switch (msg.what) {
				case GET_ENGAGEMENT_STATUS:
					activity.requestEngagmentStatus();
					break;
				case MEMBER_CONNECTED:
					activity.sendMemberConnected();
					break;
				case END_ENGAGEMENT:
					activity.sendEndEngagement();
					break;
				case JOIN_CONFERENCE:
					activity.joinConference();
					break;
				case CONFERENCE_ENDED:
					activity.conferenceEnded();
					break;
				case CONFERENCE_ERROR:
					activity.conferenceError();
					break;
				case CONFERENCE_STARTED:
					activity.conferenceStarted();
					break;

				}
			}
		}
	}

    /**
     * We need to monitor all Telephone state changes for Incoming calls.
     */
	private BroadcastReceiver blockingCallReceiver = new BroadcastReceiver() {

		// When a PHONE_STATE broadcast reports RINGING, the call is ended through
		// TelephonyManager's getITelephony and endCall methods, reached by reflection. Every
		// exception is caught and logged, so when a method is missing or the invoke fails the call
		// simply keeps ringing.
		public void onReceive(Context context, Intent intent) {

			try {

				/*
				 * End an incoming call as soon as it starts ringing.
				 */
				if (intent.getAction().equals(
						"android.intent.action.PHONE_STATE")) {
					String mIncomingState = intent
							.getStringExtra(TelephonyManager.EXTRA_STATE);
					// A broadcast without EXTRA_STATE makes this equals call throw
					// NullPointerException, which the catch below logs.
					if (mIncomingState
							.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
						String incomingNumber = intent
								.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
						LogUtil.d(LOG_TAG, "Incoming Phone Call Ignored: " + incomingNumber);
						
						TelephonyManager mTelephonyManager = (TelephonyManager) context
								.getSystemService(Context.TELEPHONY_SERVICE);
						Class<?> classTelephony = Class
								.forName(mTelephonyManager.getClass().getName());
						Method methodGetITelephony = classTelephony
								.getDeclaredMethod("getITelephony");

						// getDeclaredMethod also returns non-public methods; setAccessible is what
						// lets invoke call it.
						methodGetITelephony.setAccessible(true);
						Object telephonyInterface = methodGetITelephony
								.invoke(mTelephonyManager);
						Class<?> telephonyInterfaceClass = Class
								.forName(telephonyInterface.getClass().getName());
						Method methodEndCall = telephonyInterfaceClass
								.getDeclaredMethod("endCall");
						methodEndCall.invoke(telephonyInterface);
					}
				}
			} catch (Exception e) {
				LogUtil.d(LOG_TAG, "An error occurred: " + e.getMessage());
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // The order of steps matters here. Vidyo JNI callbacks are registered before the layout is
	    // set, and the waiting room media starts next. message_handler must exist before
	    // startEngagmentTimer, because the timer's first tick fires immediately and posts to it.
	    super.onCreate(savedInstanceState);
	    LogUtil.i("VideoEngagementActivity", "VideoEngagement Created");

		Application application = getApplication();
		if (application instanceof MyApplication)
		{
			app = (MyApplication)application;
		}
		else
		{
			app = null;
		}
		
		// Initialize Vidyo
		if (null != app)
		{
			LogUtil.d(LOG_TAG, "ApplicationJni has been set correct!!!");
			constructJniInterface();
		}
	    
	    setContentView(R.layout.video_enagement);
	    
	    // May be null when the intent lacks the extra. Only the visit tracking below checks for
	    // that.
	    engagementInfo = getIntent().getParcelableExtra("engagementInfo");
	    
		MemberAppData memAppData = MemberAppData.getInstance();
		EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
		
		if(eventTrackers != null && engagementInfo != null)
			eventTrackers.trackVisit(engagementInfo, engagementInfo.getProvider());

		/**
         * Attempt to play the video file first.
         */
		setupAudioForWaitingRoomVideo();
		setupWaitingRoomVideo();

		final Button btnEnd = (Button) findViewById(R.id.button_cancel);
		// The first tap arms the cancel and the second sends it; see confirmCancelButton.
		btnEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmCancelButton();
			}
		});
		
		View view = findViewById(R.id.engagement_layout);
		// A tap anywhere else on the engagement layout disarms a pending cancel and restores the
		// button's text.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmCancel = false;
				btnEnd.setText(R.string.misc_cancel);
			}
		});

		
		// The starting rotation is recorded so onSensorChanged reacts only to later changes.
		Display display = getWindowManager().getDefaultDisplay();
	    currentRotation = display.getRotation();

	    message_handler = new MessageHandler(this);
	    // Built once here and played from startEngagement.
	    entryAlert = buildRingtone();
	    entryVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

	    //
	    // always show a dialog that explains very briefly how to request video assistance on end.
	    //
		CustomAlertDialogFragment.showSimpleDialog(this, "video_issue_request", R.string.video_issue_request);	    
	    
	    // The render view and Vidyo initialization come before the timer, because a status answer
	    // can already call startEngagement.
	    setupVideo();	    
        startEngagmentTimer();		
	}

	@SuppressLint("NewApi")
	private Ringtone buildRingtone() {
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
		if (r != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				r.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
			}else{
				r.setStreamType(AudioManager.STREAM_ALARM);
			}
		}

		return r;
	}

	@Override
	protected void onPause() {
		LogUtil.d(LOG_TAG, "onPause called");
		super.onPause();
		if (bcView != null) {
			bcView.onPause();
		}
		LmiVideoCapturer.onActivityPause();

		app.DisableAllVideoStreams();
		
		LogUtil.d(LOG_TAG, "onPause End");
	}

	@Override
	public void onResume() {
		LogUtil.d(LOG_TAG, "onResume called");
		super.onResume();

		/*
		 * If the app came out of background mode, we need to enable
		 * the video streaming again.
		 */
		if(!isTimeoutReached) {
			if (conferenceActive) {
				LogUtil.d(LOG_TAG, "refreshing video from background mode");
				app.EnableAllVideoStreams();
				// Refreshing also resets the retry counters and leaves the conference; later
				// status polls rejoin.
				refreshVideo();
			}

            sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
            Sensor gSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorListenerStarted = sensorManager.registerListener(this, gSensor, SensorManager.SENSOR_DELAY_NORMAL);

			// The flag is set before registering; onStop reads it to decide whether to unregister.
			audioReceiverRegistered = true;
			registerReceiver(audioReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
			// Fetched again here because onStop sets audioManager to null.
			audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			
			/*
			 * Register blocking call manager
			 */
			if(!blockingCallReceiverRegistered) {
				registerReceiver(blockingCallReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
				blockingCallReceiverRegistered = true;
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		app.setSuppressNotifications(true);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		LogUtil.d(LOG_TAG, "onStop called");
		if (sensorListenerStarted) {

            sensorManager.unregisterListener(this);
			sensorListenerStarted = false;
		}
		if(audioReceiverRegistered) {
			unregisterReceiver(audioReceiver);
			audioReceiverRegistered = false;
			audioManager = null;
		}
		app.setSuppressNotifications(false);		
	}


	@Override
	protected void onDestroy() {
		stopDevices();
		killEngagmentTimer();
		app.uninitialize();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)		
		{
			LogUtil.d(LOG_TAG, "onKeyDown Called");
			result = false;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
			
		return result;
	}	
	
	/**
	 * We don't want the screen orientation changes to restart the activity.
	 * 
	 */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.d(LOG_TAG, "Configuration changed being handled.");
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
		Display display = getWindowManager().getDefaultDisplay();
		int currentRotation = display.getRotation();
		if(currentRotation != this.currentRotation)
			rotateScreen(currentRotation);        
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy){
    }

    @Override
    protected void handleTimeout() {
    	LogUtil.d(LOG_TAG, "grace period has been reached, ending engagement");
    	sendEndEngagement();
		lastActivity = new Activity();
    	requestLogin();
    }

	/**
	 * Copy the bundled CA certificates to internal storage.
	 *
	 * @return the path of the written file, or null if it could not be written
	 */
	private String writeCaCertificates () {
		String caPath = null;
		InputStream caCertStream = null;
		FileOutputStream caCertFile = null;

		try {
			caCertStream = getResources().openRawResource(R.raw.ca_certificates);	    	
			File caCertDirectory = null;
			
			try {
				String pathDir = Utils.getAndroidInternalMemDir(this);
				caCertDirectory = new File(pathDir);
			}
			catch(Exception ex) {
				LogUtil.e(LOG_TAG, "Something went wrong getting the pathDir");
				// An early return here still passes through finally, which closes the opened
				// resource stream.
				return caPath;
			}
    		
    		File caFile = new File(caCertDirectory, "ca-certificates.crt");
    		caCertFile = new FileOutputStream(caFile);
    		
    		byte[] buf = new byte[1024];
    		int len;
    		 
    		// read returns -1 at end of stream; only the len bytes actually read are written, so a
    		// short final chunk is copied exactly.
    		while ((len = caCertStream.read(buf)) != -1) {
    			caCertFile.write(buf, 0, len);
    		}
    		caCertStream.close();
    		caCertFile.close();
    		caPath = caFile.getPath();
		}
		catch (Exception ex) {
			LogUtil.e(LOG_TAG, "Could not write the CA certificates", ex);
		}
		finally {
			Utils.closeQuietly(caCertStream);
			Utils.closeQuietly(caCertFile);
		}
		
		return caPath;
	}

	
	/**
	 * Setup Waiting room video
	 */
	private void setupWaitingRoomVideo() {
		videoview = (VideoView) findViewById(R.id.video_view);
		try {
			Uri video = Uri.parse("android.resource://" + getPackageName()+"/"+ R.raw.mobile_waiting_room);
			videoview.setVideoURI(video);
		}
		catch(Exception ex) {
			LogUtil.e(LOG_TAG, "Cannot play the video");
			videoview.setVisibility(View.GONE);
			playSlideshow();
		}
	
		// Places the video surface above the window. It is cleared again before the view is
		// hidden.
		videoview.setZOrderOnTop(true);
		videoview.requestFocus();
	
		videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
		        videoview.start();
		    }
		});

		videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			// Returning true marks the error as handled, so VideoView neither shows its own error
			// dialog nor calls the completion listener.
			public boolean onError(MediaPlayer mp, int what, int extra) {
				videoview.setZOrderOnTop(false);
				videoview.stopPlayback();
				videoview.setVisibility(View.GONE);
				playSlideshow();	
				return true;
			}
		});

		videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				LogUtil.d(LOG_TAG, "Video has completed");
				videoview.setZOrderOnTop(false);
				videoview.stopPlayback();
				videoview.setVisibility(View.GONE);
				playSlideshow();
			}
		});
	}
	
	/**
	 * Each call adds a new EngagementStatusResponderFragment, whose answer arrives at
	 * onEngagementStatus. commitAllowingStateLoss lets a timer tick commit even after the
	 * activity's state has been saved, where commit would throw.
	 */
	private void requestEngagmentStatus() {
		if(!isFinishing()) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			EngagementStatusResponderFragment responder = EngagementStatusResponderFragment.newInstance(engagementInfo);
			ft.add(responder, "EngagementStatusResponderFragment");
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * In the case the Waiting Room video could not be played for some reason, playback the saved slides in a slide show.
	 */
	private void playSlideshow()	{
		RelativeLayout videoLayout = (RelativeLayout)findViewById(R.id.video_layout);
		RelativeLayout spinnerLayout = (RelativeLayout)findViewById(R.id.spinner_layout);
		ImageView waitingRoomSlide1 = (ImageView)findViewById(R.id.waiting_room_slide_1);
		ImageView waitingRoomSlide2 = (ImageView)findViewById(R.id.waiting_room_slide_2);
		ImageView background1 = (ImageView)findViewById(R.id.waiting_room_background_1);
		ImageView background2 = (ImageView)findViewById(R.id.waiting_room_background_2);

		// Show the spinner/slides and make sure the video layer is gone.
		videoLayout.setVisibility(View.GONE);
		spinnerLayout.setVisibility(View.VISIBLE);
		// Clearing videoview makes onVidyoJoinConferenceUpdated skip stopping playback.
		videoview = null;

		// Array of waiting room slides.
		int slides[] = {
				R.drawable.waiting_room_image_01, R.drawable.waiting_room_image_02, R.drawable.waiting_room_image_03,
				R.drawable.waiting_room_image_04, R.drawable.waiting_room_image_05, R.drawable.waiting_room_image_06,
				R.drawable.waiting_room_image_07, R.drawable.waiting_room_image_08, R.drawable.waiting_room_image_09,
				R.drawable.waiting_room_image_10, R.drawable.waiting_room_image_11, R.drawable.waiting_room_image_12,
				R.drawable.waiting_room_image_13, R.drawable.waiting_room_image_14, R.drawable.waiting_room_image_15,
				R.drawable.waiting_room_image_16, R.drawable.waiting_room_image_17, R.drawable.waiting_room_image_18,
				R.drawable.waiting_room_image_19, R.drawable.waiting_room_image_20
		};
		
		int backgrounds[] = {
				R.drawable.bg_waiting_room_image_01, R.drawable.bg_waiting_room_image_02, R.drawable.bg_waiting_room_image_03,
				R.drawable.bg_waiting_room_image_04, R.drawable.bg_waiting_room_image_05, R.drawable.bg_waiting_room_image_06,
				R.drawable.bg_waiting_room_image_07, R.drawable.bg_waiting_room_image_08, R.drawable.bg_waiting_room_image_09,
				R.drawable.bg_waiting_room_image_10, R.drawable.bg_waiting_room_image_11, R.drawable.bg_waiting_room_image_12,
				R.drawable.bg_waiting_room_image_13, R.drawable.bg_waiting_room_image_14, R.drawable.bg_waiting_room_image_15,
				R.drawable.bg_waiting_room_image_16, R.drawable.bg_waiting_room_image_17, R.drawable.bg_waiting_room_image_18,
				R.drawable.bg_waiting_room_image_19, R.drawable.bg_waiting_room_image_20
		};

		// Randomly select the start slide
		final Random random = new Random();
		// nextInt(20) yields a start index from 0 to 19, valid in both arrays.
		int startingIndex = random.nextInt(slides.length);
		animateSlideshow(waitingRoomSlide1, waitingRoomSlide2, background1, background2, slides, backgrounds, startingIndex, START_SLIDESHOW_DELAY);
		System.gc();
	}

	
	/**
	 * One step of the slideshow. imageView1 and backgroundView1 fade out while imageView2 and
	 * backgroundView2 fade in with the image at imageIndex. When the fade-in ends, the method
	 * calls itself with the two views swapped and the next index, using NORMAL_SLIDESHOW_DELAY.
	 * The two views therefore take turns as front and back.
	 */
	private void animateSlideshow(final ImageView imageView1, 
			final  ImageView imageView2, 
			final  ImageView backgroundView1, 
			final  ImageView backgroundView2, 
			final int[] images, 
			final int[] backgrounds,
			final int imageIndex, 
			final long delay) {
		
		Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.slideshow_fade_out);
		animation1.setStartOffset(delay);
		Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.slideshow_fade_in);
		animation2.setStartOffset(delay);
		Animation animationB1 = AnimationUtils.loadAnimation(this, R.anim.slideshow_fade_out);
		animationB1.setStartOffset(delay);
		Animation animationB2 = AnimationUtils.loadAnimation(this, R.anim.slideshow_fade_in);
		animationB2.setStartOffset(delay);

		imageView2.setVisibility(View.INVISIBLE);
		imageView2.setImageResource(images[imageIndex]);
		imageView2.setAnimation(animation2);
		imageView1.setAnimation(animation1);
		
		backgroundView2.setAnimation(animationB2);
		backgroundView2.setImageResource(backgrounds[imageIndex]);
		backgroundView1.setAnimation(animationB1);

		animation2.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Wraps past the last slide. For example, from 19 the next index is 20, which is
				// at least 20, so it becomes 0.
				int newImageIndex = imageIndex + 1; 
				if (newImageIndex >= images.length) newImageIndex = 0;
				animateSlideshow(imageView2, imageView1, backgroundView2, backgroundView1, images, backgrounds, newImageIndex, NORMAL_SLIDESHOW_DELAY);
			}
		});
	}

	/**
	 * Attempt to join the Vidyo Conference.
	 */
	private void joinConference() {

		if(vidyoRetryCount < vidyoRetryAttempts) {
			LogUtil.e(LOG_TAG, "Attempt " + vidyoRetryCount + " of " + vidyoRetryAttempts);

			if(vidyoResponse != null && vidyoResponse.getRequestEid() != null) {
				if(vidyoResponse.getRequestEid() != null && MEMBER_STATUS_ONLINE.equals(vidyoResponse.getMemberStatus())) {
					// We're ready to join the room.
					joinRoom();
				} else if(!MEMBER_STATUS_ONLINE.equals(vidyoResponse.getMemberStatus())) {
					// Attempt to login to Vidyo. Then set up Vidyo Account info.
					LogUtil.e(LOG_TAG, "memberStatus is not set to Online");
					vidyoRetryCount++;
					app.LmiAndroidJniLogin(vidyoInfo.getVidyoHost(), vidyoInfo.getVidyoUsername(), vidyoInfo.getVidyoPassword());
				} else {
					LogUtil.e(LOG_TAG,"Retrying attempt " + vidyoRetryCount + " of " + vidyoRetryAttempts + " : Failed to get eid");
					vidyoRetryCount++;
					joinConference();
				}
			} else {
				// An account answer without a room counts as a failed attempt.
				if(vidyoResponse != null) {
					vidyoRetryCount++;
				}
				getVidyoAccountInfo();
			}
		} else {
			// Goes through the handler so the error dialog is shown on the handler's thread.
			message_handler.sendEmptyMessage(CONFERENCE_ERROR);
		}
	}


	/**
	 * Once the conference has ended, check the reason.  If the member ended the conference, send them to the wrap-up screen.
	 * If the provider/system ended the call, check the engagement one more time to determine why.
	 *
	 */
	private void conferenceEnded() {
		// endNow sets MEMBER_END before leaving, so a member's own leave goes straight to ending
		// on the server. Any other end, including the leave a refresh causes, polls the status,
		// and onEngagementStatus then decides between rejoining and routing away.
		conferenceActive = false;
		if(engagementInfo.getEndReason() == EngagementInfo.EndReason.MEMBER_END) {
			sendEndEngagement();
		} else {
			requestEngagmentStatus();
		}
	}

	/**
	 * There was an error connecting to the conference, alert the member.
	 *
	 */
	private void conferenceError() {
		// Shows at most one error dialog at a time. The message is the network error text
		// formatted with the app name.
		LogUtil.e(LOG_TAG, "conference error");
		if(errorDialog != null && errorDialog.isShowing()) {
			LogUtil.d(LOG_TAG, "error dialog already showing");
		} else {
			LogUtil.d(LOG_TAG, "showing error dialog");
			String messageText = MessageFormat.format(getResources().getString(R.string.error_network_other),
					getResources().getString(R.string.app_name));
			CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
			params.buildOneButtonDialog(messageText, R.string.misc_ok, false);
			CustomAlertDialogFragment fragment = CustomAlertDialogFragment.newInstance(params);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			fragment.show(ft, "videoErrorDialog");
			// The dialog exists once the show has run.
			fm.executePendingTransactions();
			errorDialog = fragment.getDialog();
		}
	}

	/**
	 * The conference has started, start the video media.
	 *
	 */
	private void conferenceStarted() {
		LogUtil.d(LOG_TAG, "Call started received!");
		// When the conference was already active, as on a rejoin, the audio is set up again first.
		if(conferenceActive) {
			LogUtil.d(LOG_TAG, "Resetting audio state");
			setupAudioForEngagement();
		}
		// Starts media, turns on preview, selects camera device 1, unmutes the camera, fits the
		// video to the view and passes the screen density, then marks the conference active.
		app.LmiAndroidJniStartMedia();
		app.LmiAndroidJniSetPreviewModeON(true);
		app.LmiAndroidJniSetCameraDevice(1);
		app.LmiAndroidJniMuteCamera(false);
		resizeVideo();
		double density = getResources().getDisplayMetrics().density;
		app.SetPixelDensity( density);		
		conferenceActive = true;
	}

	/**
	 * Start the engagement timer.  This will check the status every 30 seconds.
	 */
	private void startEngagmentTimer() {
		// java.util.Timer runs the task on its own thread, first at once and then every 30
		// seconds. The task only posts a message, so the status request runs through
		// message_handler. scheduleAtFixedRate runs late ticks in quick succession to catch up.
		engagementTimer = new Timer();
        engagementTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				message_handler.sendEmptyMessage(GET_ENGAGEMENT_STATUS);
			}
        }, 0, statusUpdateInterval);
	}

	/**
	 * Kill the engagement timer.
	 *
	 */
	private void killEngagmentTimer() {
		// A cancelled Timer cannot be reused. Setting the field to null makes repeated calls
		// no-ops; starting again needs a new timer from startEngagmentTimer.
		if (engagementTimer != null) {
			engagementTimer.cancel();
			engagementTimer.purge();
			engagementTimer = null;
		}
	}

	/**
	 * The conversation has ended.  Bring up the wrap-up information.
	 *
	 */
	private void getWrapUpInfo() {
		// Polling stops first so that no later status answer can route the activity elsewhere; the
		// wrap-up result arrives at onWrapUpInfoUpdated.
		killEngagmentTimer();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		WrapUpInfoResponderFragment wrapupFragment = WrapUpInfoResponderFragment.newInstance(engagementInfo);
		ft.add(wrapupFragment, WRAPUP_INFO_RESPONDER_TAG);
		ft.commitAllowingStateLoss();
	}
	
	/**
	 * End the video engagement.
	 *
	 */
	private void finishVideoEngagement() {
		LogUtil.d(LOG_TAG, "finishVideoEngagement.");
		killEngagmentTimer();
		finish();
	}

	/**
	 * The provider was gone when trying to connect.
	 *
	 */
	private void gotoProviderGone() {
		// FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing ProviderDeclinedActivity,
		// and finish removes this activity.
		killEngagmentTimer();
		Intent intent = ProviderDeclinedActivity.makeIntent(this, engagementInfo);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	/**
	 * The provider declined the engagement and transferred it.
	 *
	 */	
	private void gotoProviderTransferred() {
		killEngagmentTimer();
		Intent intent = ProviderTransferredActivity.makeIntent(this, engagementInfo);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Update the messages on the screen while we are waiting to connect to the provider.
	 *
	 * @param status
	 */
	private void updateWaitingRoomMessages(EngagementStatus status) {
		// Does nothing when the queue position is missing. A position of 0 shows the contacting
		// message with "First Last, Specialty", 1 uses the singular waiting text, and larger
		// counts use the plural text. The fee line is made visible for paid engagements and is
		// never hidden again here.
		if(status.getPatientsAheadOfYou() != null) {
			Provider p = engagementInfo.getProvider();
			TextView message = (TextView)findViewById(R.id.message);
			TextView justRelax = (TextView)findViewById(R.id.just_relax);
			TextView feeMsg = (TextView)findViewById(R.id.provider_with_fee);

			String providerName =
					(p.getFirstName()+" "+
							p.getLastName()+", "+
							p.getSpecialty());
			if(status.getPatientsAheadOfYou() == 0) {
				message.setText(MessageFormat.format(getString(R.string.contacting_provider), providerName));
				justRelax.setText(MessageFormat.format(getString(R.string.be_patient), p.getFirstName()));
			} else {
				if(status.getPatientsAheadOfYou() == 1) {
					message.setText(MessageFormat.format(getString(R.string.contact_provider_waiting_one), status.getPatientsAheadOfYou(),providerName));
				} else {
					message.setText(MessageFormat.format(getString(R.string.contact_provider_waiting_many), status.getPatientsAheadOfYou(), providerName));
				}
				justRelax.setText(getString(R.string.be_patient2));
			}

			if (engagementInfo.isZeroCostEngagement() == false) {
				feeMsg.setVisibility(View.VISIBLE);
			}
			message.setVisibility(View.VISIBLE);
			justRelax.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * Setup the Vidyo Video.
	 *
	 */
	private void setupVideo()	{
		// The render view is built before the SDK is initialized with the certificate path. That
		// path is null when writeCaCertificates failed.
		bcView = new LmiDeviceManagerView(this, this);
		String caFile = writeCaCertificates();
		app.initialize(caFile, this);  
    }

	
	/**
	 * The engagement is in progress, start the conversation.
	 *
	 * @param vidyoInfo
	 */
	private void startEngagement(VidyoInfo vidyoInfo) {
		// Flips to the video view, switches audio to call settings, plays the entry sound and
		// vibration, and registers the rotation listener. Only the first call logs in, with
		// limited bandwidth when Wi-Fi is not connected; the login result arrives at
		// vidyoLoginStatusCallback. onEngagementStatus calls this only while engagementStarted is
		// false, so the view flip below happens once.
		switchToVideoView();
		setupAudioForEngagement();
		if (entryAlert != null) {
		    entryAlert.play();
		}
		if (entryVibrator != null) {
			entryVibrator.vibrate(ENTRY_VIBRATE_LENGTH);
		}
        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        Sensor gSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorListenerStarted = sensorManager.registerListener(this, gSensor, SensorManager.SENSOR_DELAY_NORMAL);

		this.vidyoInfo = vidyoInfo;

		if(!loginStatus) {
            /*
             * Use limited bandwidth when not connected to wifi.
             */
			if(!com.taldavo.android.member.util.Utils.isWifiConnected(this)) {
				LogUtil.d(LOG_TAG, "Setting Limited Bandwidth");
				app.SetLimitedBandwidth(true);
			}else{
				LogUtil.d(LOG_TAG, "Setting Vidyo Config to BEST_QUALITY");
				app.SetLimitedBandwidth(false);
			}
            app.HideToolBar(false);
            app.LmiAndroidJniLogin(vidyoInfo.getVidyoHost(), vidyoInfo.getVidyoUsername(), vidyoInfo.getVidyoPassword());
            loginStatus = true;
		}

		engagementStarted = true;
	}

	/**
	 * Switch the screen to the waiting room.
	 *
	 */
	private void switchToWaitingRoom() {
		LogUtil.d(LOG_TAG, "Added to waiting room");
		TextView message = (TextView)findViewById(R.id.just_relax);
		message.setText(String.format(getString(R.string.be_there_shortly)));
	}
	
	/**
	 * Switch from Waiting Room view to Video Engagement View
	 */
	private void switchToVideoView() {
		// showNext moves the flipper to its next child. The waiting room layout is emptied, and
		// bcView is inserted at index 0 of the second layout so the buttons and messages added
		// later draw above it. A view can have only one parent, so this must not run twice.
		ViewFlipper vf = (ViewFlipper)findViewById(R.id.ViewFlipper01);
		vf.showNext();
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.engagement_layout);
		RelativeLayout layout2 = (RelativeLayout)findViewById(R.id.engagement_layout2);
		layout.removeAllViews();
		layout2.addView(bcView, 0);

	    timeoutHandler = new Handler();
		LogUtil.d(LOG_TAG, "The engagement timer has started");
		// When we get a call received by the provider, set the Engagement timer.
		// After 2 minutes, show a dialog.
	    timeoutHandler.postDelayed(engagementTimeoutRunnable, 120000);
	    timeoutHandlerRegistered = true;

		endBtn = (Button)findViewById(R.id.button_end);
		endBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				endEngagement();
			}
		});
		refreshVideoBtn = (Button)findViewById(R.id.button_refresh_video);
		refreshVideoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				refreshVideo();
			}
		});
	}
	
    /**
     * Displays a dialog telling the user the video could not connect.
     * On OK, the failed engagement is reported to the server.
     */
    private void engagementTimeoutDialog() {
    	if (this.providerRequestEndDialog != null ){
    		this.providerRequestEndDialog.dismiss();
    	}
    	CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
    	params.buildOneButtonDialog(R.string.video_connect_failed_info, R.string.misc_ok, true );
    	
    	CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
			@Override
			public void onPositiveClick(int id) {
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				VidyoEngagementFailureResponderFragment responder = VidyoEngagementFailureResponderFragment.newInstance(engagementInfo);
				ft.add(responder, "VidyoEngagementFailureResponderFragment");
				ft.commitAllowingStateLoss();
			}

			@Override
			public void onNegativeClick(int id) {
			}
		};
    	
    	CustomAlertDialogFragment.showDialog(this, "engagement_timeout_dialog", params, listener);
    }
	
    /**
     * If the user selects the Cancel button in a waiting room, flip to the confirmation button.
     *  If confirmed, cancel the engagement 
     */
    private void confirmCancelButton() {
        final Button btnEnd = (Button) findViewById(R.id.button_cancel);
        // The second tap sends the cancel and disables the button so the request is not sent
        // twice. The server's reply arrives at onCancelEngagement.
        if (confirmCancel)
        {
            sendCancelEngagement();
            btnEnd.setEnabled(false);
        }
        else
        {
            confirmCancel = true;
            btnEnd.setText(R.string.confirm_cancel);
        }  
    }
    
    /**
     * Reset the Cancel button text
     */
    private void cancelConfirmCancelButton() {
        // Only acts while a cancel is armed. It restores the text and sets the button width to 110
        // pixels, since LayoutParams widths are in pixels.
        if (confirmCancel) {
        	confirmCancel = false;
        	final Button btnEnd = (Button) findViewById(R.id.button_cancel);
        	btnEnd.setText(R.string.misc_cancel);
            ViewGroup.LayoutParams params = btnEnd.getLayoutParams();
            params.width = 110;

            btnEnd.setLayoutParams(params);
        }
    }
    
    /**
     * End the video conversation     
     */
    private void endNow() {
    	Button btnEnd = (Button) findViewById(R.id.button_cancel);
        if (btnEnd != null) btnEnd.setEnabled(false);
		// Even though the true end reason comes back from the server, we know the end reason is the member ended it.
		engagementInfo.setEndReason(EndReason.MEMBER_END);
    	if(conferenceActive)
    		app.LmiAndroidJniLeave();
    	else
    		sendEndEngagement();
    }

    /**
     * Display a dialog asking the user to confirm ending the engagement.
     */
    private void endEngagement()
    {    	    
    	CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
    	params.buildTwoButtonDialog(getString(R.string.console_end_engagement_message), R.string.console_end, R.string.misc_cancel, false);    	
        CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
			@Override
			public void onPositiveClick(int id) {	
				endNow();
			}

			@Override
			public void onNegativeClick(int id) {
			}
        };
        
        CustomAlertDialogFragment.showDialog(this, "end_engagement", params, listener);
    }

    /**
     * Refresh the video when the user selects the Refresh button.
     */
    private void refreshVideo() {
    	LogUtil.d(LOG_TAG, "Refresh Video button pushed");

		TextView engagementMessageText = (TextView) findViewById(R.id.engagement_message_text);
		engagementMessageText.setText(R.string.refresh_video_loading);
		View engagementMessageContent = findViewById(R.id.engagement_message_content);
		engagementMessageContent.setVisibility(View.VISIBLE);
    	
    	// Resets the retry and refresh counters and disables the button until a join succeeds. The
    	// rejoin itself happens on later status polls once conferenceActive becomes false, either
    	// through conferenceEnded or after more than 3 polls.
    	vidyoRetryCount = 0;
    	refreshVideoBtn.setEnabled(false);
    	refreshVideo = true;
    	refreshVideoCount = 0;

    	if(conferenceActive)
    		app.LmiAndroidJniLeave();
    }
    
    /**
     * Show "End is Near" alert
     */
    private void showEndAlert() {
		// The flag stops repeats until a granted extension clears it.
		CustomAlertDialogFragment.showSimpleDialog(this, "end_times", R.string.console_the_end_is_near_message);
		endNearAlertShown = true;
    }  
    
    /**
     * Stop the timeout handler and the call blocking receiver.
     */
	private void stopDevices() {
        // Called from onDestroy and onEndEngagement. The flag guard makes the second call skip
        // unregisterReceiver, which throws for a receiver that is not registered.
        LogUtil.i(LOG_TAG, "Stopping devices");
		loginStatus = false;
		if(timeoutHandlerRegistered)
			timeoutHandler.removeCallbacks(engagementTimeoutRunnable);
		if (blockingCallReceiverRegistered) {
			unregisterReceiver(blockingCallReceiver);
			blockingCallReceiverRegistered = false;
		}
	}

	/**
	 * Rotate the screen when the user rotates their device.
	 *
	 * @param currentRotation
	 */
    private void rotateScreen(int currentRotation) {
        // Rotations outside the four Surface constants send no orientation, but they are still
        // recorded below.
        switch (currentRotation) {
	        case Surface.ROTATION_0:
	            LogUtil.d(LOG_TAG, "Set orientation to up");
	        	app.SetOrientation(ORIENTATION_UP);
	            break;
	        case Surface.ROTATION_90:
	        	LogUtil.d(LOG_TAG, "Set orientation to right");
	        	app.SetOrientation(ORIENTATION_RIGHT);
	            break;
	        case Surface.ROTATION_180:
	        	LogUtil.d(LOG_TAG, "Set orientation to down");
	        	app.SetOrientation(ORIENTATION_DOWN);
	            break;
	        case Surface.ROTATION_270:
	        	LogUtil.d(LOG_TAG, "Set orientation to left");
	        	app.SetOrientation(ORIENTATION_LEFT);
	            break;
	        default:
	            break;   
        }
        
        this.currentRotation = currentRotation;
    }
    
    /**
     * Update the time remaining on the screen.
     *
     * @param status
     */
    private void updateTimeRemaining(EngagementStatus status){
    	    	
    	// The remaining time is shown when the patient timer is not hidden and a value exists. A
    	// value of 1 uses the singular text; any other value, 0 included, fills the general text,
    	// so 5 shows the console_time_left text with 5.
    	Integer timeRemaining = status.getRemainingMins();
    	boolean hidePatientTimer = status.isHidePatientTimer();
    	
    	TextView timeLeft = (TextView)findViewById(R.id.engagement_time_left);
    	
		if(!hidePatientTimer && timeRemaining != null) {
			timeLeft.setVisibility(View.VISIBLE);
			if(timeRemaining != 1)
				timeLeft.setText(MessageFormat.format(getString(R.string.console_time_left), timeRemaining));
			else
				timeLeft.setText(R.string.console_time_left_1);
		}else{
			timeLeft.setVisibility(View.INVISIBLE);
		}
    }
    
    /**
    * Actually display the end conversation request.
    */
    private void showEndRequest() {

		// The provider suggests ending. Yes ends the visit through endNow. No, or cancelling the
		// dialog with Back or an outside tap, sends the decline. Any dismissal clears
		// providerRequestEndDialog, so a later suggestion can show the dialog again.
		CustomAlertDialogBuilder builder = CustomAlertDialogBuilder.createBuilder(this);
		String providerName = engagementInfo.getProvider().fullName();
		builder.setMessage(getString(R.string.console_suggestEnd, providerName))
				.setCancelable(true)
				.setNegativeButton(R.string.console_suggestEnd_no, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onDeclineEndConversation();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog) {
						onDeclineEndConversation();
					}
				})
				.setPositiveButton(R.string.console_suggestEnd_yes, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						endNow();
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialog) {
						providerRequestEndDialog = null;
					}
				});
		providerRequestEndDialog = builder.show();
    }

	private void onDeclineEndConversation(){
		// Uses commit rather than commitAllowingStateLoss, so it must run before the activity's
		// state is saved.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		LogUtil.d(LOG_TAG, "User rejected request to end conversation");
		DeclineEndEngagementResponderFragment responder = DeclineEndEngagementResponderFragment.newInstance(engagementInfo);
		ft.add(responder, DECLINE_END_ENGAGEMENT_RESPONDER_TAG);
		ft.commit();
	}

    /**
     * Display the extension alert for a paid extension.
     *
     * @param extensionCopay
     * @param extensionTime
     */
    private void showExtensionAlert(String extensionCopay, int extensionTime){

		// The message is filled with the provider's full name, the copay text and the extension
		// minutes. Both answers go to extensionConfirm, which sends the reply to the server.
		String providerName = engagementInfo.getProvider().fullName();

    	CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
    	params.buildTwoButtonDialog(getString(R.string.console_extension_message, providerName, extensionCopay, extensionTime), R.string.misc_yes, R.string.misc_no, true);
    	params.setTitleResId(R.string.console_extension_title);
    	
        CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {

			@Override
			public void onPositiveClick(int id) {
				extensionConfirm(true);
			}

			@Override
			public void onNegativeClick(int id) {
				extensionConfirm(false);
			}
        };        
        
        CustomAlertDialogFragment.showDialog(this, EXTENSION_ALERT_DIALOG, params, listener);
        extensionAlertShown = true;
       	extensionAlertVisible= true;
    }

    /**
     * Get the vidyo account information.
     */
    private void getVidyoAccountInfo()
    {
		// The account answer arrives at onVidyoMyAccountUpdated, a failure at
		// onVidyoMyAccountError; both re-enter joinConference.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		VidyoMyAccountResponderFragment responder = VidyoMyAccountResponderFragment.newInstance(vidyoInfo);
		ft.add(responder, VIDYO_MY_ACCOUNT_RESPONDER_TAG);
		ft.commitAllowingStateLoss();
       
    }
    
    /**
     * Join the vidyo conversation room using the room eid.
     *      
     */    
    private void joinRoom()
    {
    	// Only one join request is pending at a time; onVidyoJoinConferenceUpdated and
    	// onVidyoJoinConferenceError clear the guard.
    	if(!joiningConference) {
    		joiningConference = true;
    		LogUtil.d(LOG_TAG, "Attempting to join room with eid: " + vidyoResponse.getRequestEid());
    		FragmentManager fm = getSupportFragmentManager();
    		FragmentTransaction ft = fm.beginTransaction();
    		VidyoJoinConferenceResponderFragment responder = VidyoJoinConferenceResponderFragment.newInstance(vidyoInfo, vidyoResponse.getRequestEid());
    		ft.add(responder, VIDYO_JOIN_CONFERENCE_RESPONDER_TAG);
    		ft.commitAllowingStateLoss();
    	} else {
        	LogUtil.d(LOG_TAG, "Already attempting to join room with eid: " + vidyoResponse.getRequestEid());
    	}
    }

    /**
     * Send the member connected to tell the server that we are connected with the provider.
     */
    private void sendMemberConnected()
    {
		// The server's acknowledgement arrives at onMemberConnectedResponse.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		MemberConnectedResponderFragment responder = MemberConnectedResponderFragment.newInstance(engagementInfo);
		ft.add(responder, MEMBER_CONNECTED_RESPONDER_TAG);
		ft.commitAllowingStateLoss();
    }


    /**
     * A member or provider has ended an engagement or the engagement has expired, so send
     * the end engagement to the server so they know we are ending on our side.
     */
    private void sendEndEngagement()
    {
		// Shows the ending message and disables refresh first; refreshVideoBtn is null until
		// switchToVideoView has run. The fragment receives engagementInfo under the key
		// "engagementInfo", and the server's answer arrives at onEndEngagement.
		TextView engagementMessageText = (TextView) findViewById(R.id.engagement_message_text);
		engagementMessageText.setText(R.string.ending_engagement_text);
		View engagementMessageContent = findViewById(R.id.engagement_message_content);
		engagementMessageContent.setVisibility(View.VISIBLE);

		if(null!=refreshVideoBtn)
			refreshVideoBtn.setEnabled(false);
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		EndEngagementResponderFragment responder = new EndEngagementResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable("engagementInfo", engagementInfo);
		responder.setArguments(args);
		ft.add(responder, END_ENGAGEMENT_RESPONDER_TAG);
		ft.commitAllowingStateLoss();
    }
    
    /**
     * A member canceled the engagement before the provider connected, so send the cancel to the server.
     */
    private void sendCancelEngagement()
    {
    	// Uses commit, so it must run before the activity's state is saved.
    	LogUtil.d(LOG_TAG, "Engagement was canceled before provider connected.");
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		CancelEngagementResponderFragment responder = CancelEngagementResponderFragment.newInstance(engagementInfo);
		ft.add(responder, CANCEL_ENGAGEMENT_RESPONDER_TAG);
		ft.commit();
    }

    /**
     * Send the member's answer to the paid extension offer to the server.
     *
     * @param confirm
     */
    private void extensionConfirm(boolean confirm) {
    	// The server's acknowledgement arrives at onExtendEngagement with the result.
    	LogUtil.d(LOG_TAG, "User has replied " + (confirm ? "Yes" : "No") + " to extension"	);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ExtendEngagementResponderFragment responder = ExtendEngagementResponderFragment.newInstance(engagementInfo, confirm);
		ft.add(responder, EXTEND_ENGAGEMENT_RESPONDER_TAG);
		ft.commit();
    }
    
    /**
     * The server acknowledged the member's reply to the extension offer.
     */
	@Override
	public void onExtendEngagement(boolean extended) {
		// Clearing the visible flag lets a later poll show the end-near alert.
		extensionAlertVisible = false;

		// Only stop the end times alerted if we actually extended the engagement
		if(extended){
			endNearAlertShown = false;
		}

		LogUtil.d(LOG_TAG, "Application acknowledged paid extension response: " + Boolean.toString(extended) + ".");
	}
	
    /**
     * The vidyo account information was received, so continue joining the conference.
     */
	@Override
	public void onVidyoMyAccountUpdated(VidyoResponse vidyoResponse) {

		LogUtil.d(LOG_TAG, "onVidyoMyAccountUpdated called");
		// Stores the answer and runs joinConference again, which either joins the room or chooses
		// the next step.
		this.vidyoResponse = vidyoResponse;
		joinConference();
	}

	/**
	 * If we could not get the vidyo account information, attempt to get it again.
	 */
	@Override
	public void onVidyoMyAccountError() {
		// Counts the failed fetch as an attempt; after 5 failures joinConference posts
		// CONFERENCE_ERROR instead of retrying.
		LogUtil.d(LOG_TAG, "onVidyoMyAccountError called");
		vidyoRetryCount++;
		joinConference();
	}

	/**
	 * The room has been joined, so set the the flags that tell us we are connected to the provider.
	 */
	@Override
	public void onVidyoJoinConferenceUpdated() {
		// On a successful join, the refresh and retry state is reset and the two-minute timeout
		// removed. The waiting room video is stopped if it is still playing, and the status
		// message is hidden. The member-connected message is posted only while no acknowledgement
		// has been received.
		LogUtil.d(LOG_TAG, "onVidyoJoinConferenceUpdated");
		joinedRoom = true;
		conferenceActive = true;
		refreshVideo = false;

		refreshVideoBtn.setEnabled(true);
		
		vidyoRetryCount = 0;
		joiningConference = false;
		LogUtil.d(LOG_TAG, "The engagement timer has been stopped.");
		timeoutHandler.removeCallbacks(engagementTimeoutRunnable);
		timeoutHandlerRegistered = false;
		if (videoview != null) {
			if (videoview.isPlaying()) {
				videoview.stopPlayback();				
				videoview.setVisibility(View.GONE);
				videoview = null;
			}
		}

		View engagementMessageContent = findViewById(R.id.engagement_message_content);
		engagementMessageContent.setVisibility(View.GONE);
		
		if(!memberConnected) {
			message_handler.sendEmptyMessage(MEMBER_CONNECTED);
		}
	}
	
	/**
	 * The room could not be connected, so attempt to join it again.
	 * 
	 */
	@Override
	public void onVidyoJoinConferenceError(int statusCode, String resultData) {
		// Clears the pending guard and counts the attempt before retrying, so five failures end in
		// the error dialog.
		LogUtil.d(LOG_TAG, "onVidyoJoinConferenceError called");
		LogUtil.e(LOG_TAG, "Soap response = " + resultData);
		LogUtil.e(LOG_TAG, "Attempting to join room with eid: " + vidyoResponse.getRequestEid() + " failed with status code " + statusCode);
		joiningConference = false;
		vidyoRetryCount++;
		joinConference();
    }

	/**
	 * End the engagement after handling the connection error.
	 *
	 */
	@Override
	public void onVidyoEngagementFailureComplete() {
		// Reached after the timeout dialog's failure report has been handled.
		LogUtil.d(LOG_TAG, "onVidyoEngagementFailureComplete");		
		finish();
	}
   
	/**
	 * Based on the end reason, go to the appropriate page. If member ended the engagement, go to the wrap-up screen.
	 */
	@Override
	public void onWrapUpInfoUpdated(WrapUp wrapup) {
		
		// A member-ended visit records the completed visit and goes to the wrap-up screen. Any
		// other reason that reaches here goes to the end-conversation screen. In both cases
		// CLEAR_TOP and finish remove this activity.
		Intent intent;
		if(engagementInfo.getEndReason() == EngagementInfo.EndReason.MEMBER_END) {
			
			MemberAppData memAppData = MemberAppData.getInstance();
			EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
			if(eventTrackers != null && engagementInfo != null)
				eventTrackers.trackVisitDone(engagementInfo, wrapup);			
			
			intent = WrapUpActivity.makeIntent(this, engagementInfo, wrapup);
		} else {
			intent = EndConversationActivity.makeIntent(this, engagementInfo, wrapup);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * The engagement status has been determined.  Since the server sends back most of the things we need,
	 * it is a fairly easy and straight forward method to ensure we have determined the appropriate screen to show.
	 */
	@Override
	public void onEngagementStatus(EngagementStatus status) {

		// Handles one status answer in a fixed order. A failed request shows the error dialog. A
		// finished engagement maps the end reason, case-insensitively, to an enum, with unknown
		// text falling back to PROVIDER_DECLINE, then routes away. Otherwise refresh and
		// disconnect states are handled. The checks from isAddedToWaiting on still run for the
		// same answer even after routing.
		if(!status.isSuccessful())
		{
			LogUtil.w(LOG_TAG, "Engagement status update failed.");
			conferenceError();
		}
		else
		{
			View engagementMessageContent = findViewById(R.id.engagement_message_content);
			engagementMessageContent.setVisibility(View.GONE);
			LogUtil.d(LOG_TAG, "Engagement started: " + Boolean.toString(engagementStarted));
			if(status.isEngagementFinished()) {
				killEngagmentTimer();
				
				LogUtil.d(LOG_TAG, "End Reason: " + status.getEndReason());
				
				if(status.getEndReason().equalsIgnoreCase("provider_decline")) {
					engagementInfo.setEndReason(EndReason.PROVIDER_DECLINE);					
				} else if(status.getEndReason().equalsIgnoreCase("provider_decline_and_transfer")) {
					engagementInfo.setEndReason(EndReason.PROVIDER_DECLINE_AND_TRANSFER);
					engagementInfo.setTransferToProvider(status.getTransferToProvider());
					engagementInfo.setQuickTransfer(status.isEligibleForQuickTransfer());
				} else if(status.getEndReason().equalsIgnoreCase("assistant_decline")) {
					engagementInfo.setEndReason(EndReason.ASSISTANT_DECLINE);					
				} else if(status.getEndReason().equalsIgnoreCase("assistant_decline_and_transfer")) {
					engagementInfo.setEndReason(EndReason.ASSISTANT_DECLINE_AND_TRANSFER);		
					engagementInfo.setTransferToProvider(status.getTransferToProvider());
				} else if(status.getEndReason().equalsIgnoreCase("provider_logout")) {
					engagementInfo.setEndReason(EndReason.PROVIDER_LOGOUT);
				} else if(status.getEndReason().equalsIgnoreCase("provider_disconnect")) {
					engagementInfo.setEndReason(EndReason.PROVIDER_DISCONNECT);
				} else if(status.getEndReason().equalsIgnoreCase("provider_bail")) {
					engagementInfo.setEndReason(EndReason.PROVIDER_BAIL);
				} else if(status.getEndReason().equalsIgnoreCase("member_end")) {
					engagementInfo.setEndReason(EndReason.MEMBER_END);
				} else if(status.getEndReason().equalsIgnoreCase("member_cancel")) {
					engagementInfo.setEndReason(EndReason.MEMBER_CANCEL);
				} else if(status.getEndReason().equalsIgnoreCase("provider_end")) {
					engagementInfo.setEndReason(EndReason.PROVIDER_END);
				} else if(status.getEndReason().equalsIgnoreCase("waiting_room_expired")){
					engagementInfo.setEndReason(EndReason.WAITING_ROOM_EXPIRED);
				} else if(status.getEndReason().equalsIgnoreCase("engagement_expired")) {
					engagementInfo.setEndReason(EndReason.ENGAGEMENT_EXPIRED);
				} else {
					LogUtil.w(LOG_TAG, "Unexpected end reason: " + status.getEndReason());
					engagementInfo.setEndReason(EndReason.PROVIDER_DECLINE);
				}

				if(null!=status.getDeclinedComments())
					engagementInfo.setDeclinedComments(status.getDeclinedComments());

				
				// Transfers take priority. Before the engagement started every other reason counts
				// as provider gone. After it started, MEMBER_END, ENGAGEMENT_EXPIRED and
				// PROVIDER_END get wrap-up, MEMBER_CANCEL just finishes, and the rest count as
				// provider gone.
				if(engagementInfo.getEndReason() == EndReason.PROVIDER_DECLINE_AND_TRANSFER
						|| engagementInfo.getEndReason() == EndReason.ASSISTANT_DECLINE_AND_TRANSFER) {
					
					gotoProviderTransferred();
					
				} else {
					if(engagementStarted == false) {
						gotoProviderGone();
						
					} else {
						if(engagementInfo.getEndReason() == EndReason.MEMBER_END) {
							getWrapUpInfo();
						} else if(engagementInfo.getEndReason() == EndReason.MEMBER_CANCEL) {
							finishVideoEngagement();
						} else if(engagementInfo.getEndReason() == EndReason.ENGAGEMENT_EXPIRED || engagementInfo.getEndReason() == EndReason.PROVIDER_END) {
							getWrapUpInfo();						
						} else {
							gotoProviderGone();
						}	
					}
				}
			} else if(refreshVideo) {
					
				// While the old conference is still active, each poll is counted. Example with 3
				// attempts: polls 1 to 3 wait, poll 4 makes the count 4, which exceeds 3 and
				// forces conferenceActive false, and poll 5 rejoins.
				if(conferenceActive) {
					
					refreshVideoCount++;
					
					LogUtil.d(LOG_TAG, "waiting for conference to end on refresh: Refresh attempt " + refreshVideoCount + " of " + refreshVideoAttempts );
					if(refreshVideoCount > refreshVideoAttempts) {
						conferenceActive = false;
					}
				} else {
					
					LogUtil.d(LOG_TAG, "refresh - joining conference");
					joinConference();
				}
			}
			else if(joinedRoom && !conferenceActive) {
			
				// The room was joined but the conference has dropped outside a refresh, so the
				// member is asked to refresh or end.
				LogUtil.d(LOG_TAG, "we did join a room but conference is not currently active");

				TextView engagementMessageText = (TextView) findViewById(R.id.engagement_message_text);
				engagementMessageText.setText(R.string.refresh_video_or_end);
				engagementMessageContent.setVisibility(View.VISIBLE);
			}
			
			if(status.isAddedToWaiting()) {
				LogUtil.d(LOG_TAG, "Got added to the waiting room.");
				switchToWaitingRoom();
			}
			
			if(status.getVidyoInfo() != null) {
				LogUtil.i(LOG_TAG, "Vidyo info received.");
				// The first VidyoInfo starts the engagement; later answers carrying it are ignored
				// here.
				if(engagementStarted == false) {
					startEngagement(status.getVidyoInfo());
				}
			}

			// At most one dialog per answer, in this priority: the extension offer, then the
			// provider's end request, then the end-near alert. The end-near alert is held back
			// while the extension reply is pending.
			if(status.isPaidExtensionOffered() && extensionAlertShown == false) {
				showExtensionAlert( status.getExtensionCopay(), status.getExtensionTime());
			} else if(status.isProviderSuggestEnd() && providerRequestEndDialog == null) {
				showEndRequest();
			} 
			else if(status.isEndAlert() && extensionAlertVisible == false && endNearAlertShown == false) {
				showEndAlert();					
			}
			
			// Re-enabled only after a room was joined and no refresh is in progress.
			if(refreshVideo == false && joinedRoom == true)
				refreshVideoBtn.setEnabled(true);
			
			updateTimeRemaining(status);
			updateWaitingRoomMessages(status);
		}
	}

	/**
	 * The endEngagement attempt has been handled.  Now we must cleanup and bring up the wrap-up screen.
	 */
	@Override
	public void onEndEngagement(boolean ended) {
		
		// Runs whatever ended the visit. It logs out of Vidyo and stops the devices, then routes
		// by end reason with the same rules as a finished status after start.
		LogUtil.i(LOG_TAG, "Engagement ended on server.");

		TextView engagementMessageText = (TextView) findViewById(R.id.engagement_message_text);
		engagementMessageText.setText(R.string.ending_engagement_text);
		View engagementMessageContent = findViewById(R.id.engagement_message_content);
		engagementMessageContent.setVisibility(View.VISIBLE);

		app.LmiAndroidJniLogout();
		stopDevices();

		if(engagementInfo.getEndReason() == EndReason.MEMBER_END) {
			getWrapUpInfo();
		} else if(engagementInfo.getEndReason() == EndReason.MEMBER_CANCEL) {
			finishVideoEngagement();
		} else if(engagementInfo.getEndReason() == EndReason.ENGAGEMENT_EXPIRED || engagementInfo.getEndReason() == EndReason.PROVIDER_END) {
			getWrapUpInfo();
		} else {
			gotoProviderGone();
		}
	}
    
	/**
	 * We have connected to the provider, so we can allow the user to end the conversation.
	 */
	@Override
	public void onMemberConnectedResponse() {
		// Sends the current orientation to the SDK and enables the end and refresh buttons, which
		// the member can use from now on.
		LogUtil.d(LOG_TAG, "Application acknowledged that we are connected.  Converstaion should be starting up.");
		Display display = getWindowManager().getDefaultDisplay();
	    int currentRotation = display.getRotation();
		rotateScreen(currentRotation);  
		endBtn.setEnabled(true);
		refreshVideoBtn.setEnabled(true);
		memberConnected = true;
	}

	/**
	 * The server confirmed the cancel, so finish the engagement.
	 */
	@Override
	public void onCancelEngagement(boolean canceled) {
        // Finishes the activity once the server has answered the cancel request.
        LogUtil.i(LOG_TAG, "Engagement canceled by member on server." );
		finishVideoEngagement();
	}

	/**
	 * Build the JNI interface for Vidyo.
	 */
	public void constructJniInterface() {
		 // Initializes the JNI layer and then registers callbacks by name. Each set takes this
		 // class's slash-separated path and method names, which must match public methods below.
		 // Renaming a callback method or moving this class therefore breaks the binding.
		 app.LmiAndroidJniInitialize();

		// Construct and register login callbacks
		loginCallbacks = new LmiAndroidJniLoginCallbacks("com/taldavo/android/member/activity/engagement/VideoEngagementActivity", "vidyoLoginStatusCallback");
		app.LmiAndroidJniLoginSetCallbacks(loginCallbacks);

		// Construct and register conference callbacks
		conferenceCallbacks = new LmiAndroidJniConferenceCallbacks("com/taldavo/android/member/activity/engagement/VideoEngagementActivity",
						"vidyoConferenceStatusCallback",
						"vidyoConferenceEventCallback",
						"vidyoConferenceShareEventCallback",
						"vidyoFeccCameraControl",
						"vidyoCameraSwitchCallback",
						"vidyoNotifyParticipantsChanged");
		conferenceCallbacks.LmiAndroidJniConferenceLectureModeCallbacks("com/taldavo/android/member/activity/engagement/VideoEngagementActivity",
						"vidyoConferenceLectureModeStageCallback",
						"vidyoConferenceLectureHandClearedCallback",
						"vidyoConferenceLecturePresenterChangedCallback");
		app.LmiAndroidJniConferenceSetCallbacks(conferenceCallbacks);

		// Construct and register chat callbacks
		chatCallbacks = new LmiAndroidJniChatCallbacks("com/taldavo/android/member/activity/engagement/VideoEngagementActivity", "vidyoChatMsgRcvCallback");
		app.LmiAndroidJniChatSetCallbacks(chatCallbacks);

		// Construct and register message callbacks
		messageCallbacks = new LmiAndroidJniMessageCallbacks("com/taldavo/android/member/activity/engagement/VideoEngagementActivity", "vidyoMessageOutMsgCallback");
		app.LmiAndroidJniMessageSetCallbacks(messageCallbacks);
	}

	/*
	 * The following are the definitions for the callbacks declared in the
	 * constructJniInterface function. These are called from the JNI.
	 */

	/**
	 * Called from the JNI when the Vidyo login status changes.
	 * 
	 * @param loginStatus
	 * @param loginError
	 * @param loginMsg
	 */
	public void vidyoLoginStatusCallback(int loginStatus, int loginError, String loginMsg) {
		LogUtil.d(LOG_TAG, "applicationJniLoginStatusCallback: loginStatus="	+ loginStatus + ", loginError=" + loginError);

		// loginStatus 3 goes to vidyoSignedInCallback and 2 to signedOutCallback; any other value
		// only logs.
		switch (loginStatus) {
			case 3:
				vidyoSignedInCallback(loginError, loginMsg);
				break;
			case 2:
				signedOutCallback(loginMsg);
				break;

			default:
				break;
		}

	}

	private void vidyoSignedInCallback(int loginStatus, String loginMsg) {
		LogUtil.d(LOG_TAG, "Signed into Vidyo Portal.");
		// Clearing the answer makes the posted JOIN_CONFERENCE fetch account info again after the
		// new login.
		vidyoResponse = null;
		
		// Send message to activity to join the conference.
		message_handler.sendEmptyMessage(JOIN_CONFERENCE);
	}

	private void signedOutCallback(String loginMsg) {
		LogUtil.d(LOG_TAG, "Signing out of Vidyo Portal.");
	}

	public void vidyoConferenceStatusCallback(int status, int error, String message) {
		LogUtil.d(LOG_TAG, "applicationJniConferenceStatusCallback: loginStatus=" + status + ", loginError=" + error);

		// Status 102 goes to an empty handler, 101 posts CONFERENCE_STARTED, 104 posts
		// CONFERENCE_ENDED, and 105 only logs; any other status is ignored.
		switch (status) {
			case 102:
				callStartingCallback();
				break;
			case 101:
				callStartedCallback(error);
				break;
			case 104:
				vidyoConferenceEnded();
				break;
			case 105:
				vidyoIncomingCallRequest(message);
				break;
			default:
				break;
		}
	}

	private void callStartingCallback() {

	}

	private void callStartedCallback(int error) {
		LogUtil.d(LOG_TAG, "Call started received!" );
		message_handler.sendEmptyMessage(CONFERENCE_STARTED);
	}
	private void vidyoIncomingCallRequest(String caller) {
		LogUtil.d(LOG_TAG, "GOT INCOMING CALL FROM " + caller);
	}

	private void vidyoConferenceEnded() {
		LogUtil.d(LOG_TAG, "Vidyo conference ended.");
		message_handler.sendEmptyMessage(CONFERENCE_ENDED);
	}

	public void vidyoConferenceEventCallback(int event, boolean state) {
		LogUtil.d(LOG_TAG, "applicationJniConferenceEventCallback: event=" + event + ", state=" + state);

		// Event 1207 refits the video to the view; every other event only logs.
		switch (event) {
			case 1207:
					resizeVideo();
				break;
			default:
				break;
		}
	}

	public void vidyoConferenceShareEventCallback(int eventType, String shareURI)
	{
		// Event type 1211 turns on window shares; any other type does nothing.
		switch (eventType) {
		case 1211:
			app.EnableWindowShares();
			break;
		default:
			break;
		}
	}

	/**
	 * This and the following callbacks only log. They must still exist, because
	 * constructJniInterface registers their names.
	 */
	public void vidyoFeccCameraControl(String commandId, int cameraCommand) {
		LogUtil.d(LOG_TAG, "vidyoFeccCameraControl Begin");
	}

	public void vidyoCameraSwitchCallback(String name) {
		LogUtil.d(LOG_TAG, "vidyoCameraSwitchCallback name: "+name);
	}

	public void vidyoNotifyParticipantsChanged(int numOfParticipants) {
		LogUtil.d(LOG_TAG, "notifyParticipantsChanged Begin");
	}

	public void vidyoConferenceLectureModeStageCallback(int stage) {
		LogUtil.d(LOG_TAG, "vidyoConferenceLectureModeStageCallback End");
	}

	public void vidyoConferenceLecturePresenterChangedCallback(String presenterURI) {
		LogUtil.d(LOG_TAG, "vidyoConferenceLecturePresenterChangedCallback End");
	}

	public void vidyoConferenceLectureHandClearedCallback() {
		LogUtil.d(LOG_TAG, "vidyoConferenceLectureHandClearedCallback End");
	}

	public void vidyoMessageOutMsgCallback(String message) {
		LogUtil.d(LOG_TAG, "Got Message: " + message);
	}

	/*
	 * Resize the remote video to fit the screen.
	 */
	private void resizeVideo() {
		// Passes bcView's current size through LmiDeviceManagerViewResize, which applies the
		// offset, then sends the current display rotation again.
		LogUtil.d(LOG_TAG, "resizeVideo");
		if (null != bcView) {
			int w = bcView.getWidth();
			int h = bcView.getHeight();
			LmiDeviceManagerViewResize(w, h);
		}

		WindowManager wm = getWindowManager();
		if (null != wm) {
			Display display = wm.getDefaultDisplay();
			if (null != display) {
				int rotation = display.getRotation();
				rotateScreen(rotation);
			}
		}
	}

	/**
	 * Native Callbacks
	 */
	@Override
    public void LmiDeviceManagerViewRender() {
		// Draws the current frame by delegating to the SDK render call.
		app.LmiAndroidJniRender();
	}

	@Override
	public void LmiDeviceManagerViewResize(int sw, int sh) {
		// Example: a 720 x 1280 view is resized to 720 x 1210 once the 70 pixel offset is taken
		// off.
		sh = sh - videoOffset;
		app.LmiAndroidJniResize(sw, sh);
	}

	@Override
	public void LmiDeviceManagerViewRenderRelease() {
		// After the render resources are released, the view is resized again.
		app.LmiAndroidJniRenderRelease();
		resizeVideo();  // Just to be sure
	}

	@Override
	public void LmiDeviceManagerViewTouchEvent(int pointer_id, int pointer_state, int x, int y) {
		// Before the engagement starts, a touch on the video view disarms a pending cancel.
		if(engagementStarted == false)
			cancelConfirmCancelButton();		
		
		// The same offset as in the resize keeps touches aligned; a touch at y = 100 reaches the
		// SDK as y = 30.
		y = y - videoOffset;
		LogUtil.d(LOG_TAG, "LmiDeviceManagerViewTouchEvent x="+Integer.toString(x)+" y="+Integer.toString(y));		
		app.LmiAndroidJniTouchEvent(pointer_id, pointer_state, x, y);
	}

	public int LmiDeviceManagerCameraNewFrame(byte[] bytes, String fourcc, int width, int height, int orientation, boolean mirrored) {
		// Camera, microphone and speaker frames are passed straight to the SDK, and its return
		// value goes back to the caller.
		return app.SendVideoFrame(bytes, fourcc, width, height, orientation, mirrored);
	}	

	public int LmiDeviceManagerMicNewFrame(byte[] bytes, int samples, int sample_rate, int channels, int word_size) {
		return app.SendAudioFrame(bytes, samples, sample_rate, channels, word_size);
	}

	public int LmiDeviceManagerSpeakerNewFrame(byte[] bytes, int samples, int sample_rate, int channels, int word_size) {
		return app.GetAudioFrame(bytes, samples, sample_rate, channels, word_size);		
	}
	
	private void setupAudioForWaitingRoomVideo() {		
		// Volume keys control the music stream during the waiting room. In normal mode the ringer
		// is set to normal, music plays at half its maximum (15 gives 7) and the speaker is on. In
		// any other mode the audio stays on the in-call path with the speaker off and the
		// microphone unmuted.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);		

		if(audioManager == null)
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			
		final int mode = audioManager.getMode();
		if (mode == AudioManager.MODE_NORMAL) {
			
			int streamMode = AudioManager.STREAM_MUSIC;
			
			if(mode == AudioManager.MODE_NORMAL) {					
				streamMode = AudioManager.STREAM_MUSIC;
						
				int volume = audioManager.getStreamMaxVolume(streamMode) / 2;
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				audioManager.setStreamVolume(streamMode, volume, 0);
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setSpeakerphoneOn(true);
			}
		} else {
			  audioManager.setMode(AudioManager.MODE_IN_CALL);
			  audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			  audioManager.setSpeakerphoneOn(false);
			  audioManager.setMicrophoneMute(false);
		}		
		
	}
	
	private void setupAudioForEngagement() {		
		// Volume keys control the voice call stream from now on. In normal mode that stream goes
		// to its maximum and plays on the speaker. In any other mode in-call audio is kept with
		// the speaker off and the microphone unmuted.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);		

		if(audioManager == null)
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			
		final int mode = audioManager.getMode();
		if (mode == AudioManager.MODE_NORMAL) {
			
			int streamMode = AudioManager.STREAM_VOICE_CALL;
			
							
			int volume = audioManager.getStreamMaxVolume(streamMode);
			audioManager.setStreamVolume(streamMode, volume, 0);
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(true);
		} else {
			  audioManager.setMode(AudioManager.MODE_IN_CALL);
			  audioManager.setSpeakerphoneOn(false);
			  audioManager.setMicrophoneMute(false);
		}		
		
	}
}
