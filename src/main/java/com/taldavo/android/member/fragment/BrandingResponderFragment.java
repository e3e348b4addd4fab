/*
 * Keeps the app's branding settings current by fetching an anonymous manifest and comparing its
 * "updated" stamp with the one saved in the "MyPrefsFile" preferences. When the stamps match, the
 * saved values are loaded into MemberAppData and the listener is told of success at once.
 * Otherwise a background task downloads the branding zip, parses numeric and boolean settings from
 * its Branding.xml entry, saves them with the new stamp, and reports the result on the main
 * thread. A failed download falls back to the saved values if a stamp was ever saved. The host
 * activity must implement OnBrandingUpdatedListener, and bundleUrl, set in onActivityCreated, must
 * exist before the task runs.
 */
package com.taldavo.android.member.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.Branding;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.restws.RestHttpClient;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * An invisible fragment which updates the Branding settings via the OnlineCare REST service.
 *
 */
public class BrandingResponderFragment extends RestClientResponderFragment {
	
	/**
	 * Logcat tag.
     */ 
	protected final static String LOG_TAG = BrandingResponderFragment.class.getName();

	/**
	 * Full URL of the zip bundle, built in onActivityCreated and read by the download task.
	 */
	private String bundleUrl;
	
	/**
	 * Stamp from the last manifest parsed; saveBranding stores it as lastUpdated, so it is set
	 * before the download task can save.
	 */
	private String updated;
	
	/**
	 * Static, so every instance shares the Context passed to the latest newInstance; it is used
	 * for the error toast and the HTTP client.
	 */
	private static Context context;
	
	/**
	 * Kept so onDestroy can cancel the download; only the most recently started task is held.
	 */
	BrandingContentDownloadTask task;
	
	/**
	 * Rest API internals
	 */
	private static final String BRANDING_MANIFEST_PATH = "/restws/anon/entities/branding/manifest"; 
	
	/**
	 * Serves the zip bundle itself, while the manifest path serves only the version stamps.
	 */
	private static final String BRANDING_PATH = "/restws/anon/entities/branding"; 
	
	
	// ----------------------------------------
	// Standard Factory Method Pattern
	// ----------------------------------------
	
	/**
	 * Create a new instance of this Fragment.
	 * @return An initialized BrandingResponderFragment
	 */
	public static BrandingResponderFragment newInstance(Context ctx){
		
		BrandingResponderFragment f = new BrandingResponderFragment();
		
		// Stored in the static field, replacing any Context from an earlier instance.
		context = ctx;

        return f;
	}
	
	@Override
	public void onDestroy() {
		LogUtil.d(LOG_TAG, "onDestroy called");
		if( task != null)
		{
			LogUtil.d(LOG_TAG, "killing task");
			// cancel(false) does not interrupt a download already in progress; AsyncTask then
			// calls onCancelled instead of onPostExecute, so the listener is not told of the
			// result.
			task.cancel(false);
		}
		
		super.onDestroy();
	}
	
	// ----------------------------------------
	// Lifecycle Callbacks
	// ----------------------------------------

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		
		super.onActivityCreated(savedInstanceState);
		
		
		// Built here because the base URL needs the activity.
		bundleUrl = Utils.getOnlineCareBaseUrl(this.getActivity()) + BRANDING_PATH;

		// ensure that the listener is valid
		getListener(); // will throw ClassCastException if not
	}

	
	/**
	 * The callback interface through which this Fragment communicates with containing Activities.
	 */
	public interface OnBrandingUpdatedListener {
        /**
         * Called when the settings in MemberAppData are usable, whether freshly downloaded or
         * loaded from the saved preferences.
         */
        public void onBrandingUpdated();
        /**
         * Called when the manifest could not be fetched or parsed, or when a download failed with
         * nothing saved to fall back on.
         */
        public void onBrandingFailed();
    }

    public OnBrandingUpdatedListener getListener() {
        // Returns null when detached; onPostExecute checks for that.
        return (OnBrandingUpdatedListener) getActivity();
    }
    
	// ----------------------------------------
	// Overriding RestClientResponderFragment
	// ----------------------------------------	
	@SuppressWarnings("deprecation")
	@Override
	public void handleRestClientResult(final int statusCode, final String result) 
    {
		// Key of the version entry inside "versions"; a manifest without it throws JSONException
		// and the request fails.
		final String BRANDING_VERSION = "I1.0.0";
		
		// A non-200 status or a null body counts as a failed manifest fetch.
		if (statusCode == HttpURLConnection.HTTP_OK && result != null) 
		{
		
            try 
            {
                // Parse the response into results for the UI
                final JSONObject json = new JSONObject(result);
                
            	// Expected shape: {"versions": {"I1.0.0": {"updated": "..."}}}.
            	final JSONObject versionObject = json.getJSONObject("versions");
            	
            	final JSONObject informationVersion = versionObject.getJSONObject(BRANDING_VERSION);
                
            	final String date = informationVersion.getString("updated");
            	updated = date;

            	SharedPreferences settings = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            	// With no saved stamp, the default "" differs from any non-empty date, which
            	// forces a download.
            	final String last = settings.getString("lastUpdated", "");
            	
            	if(last.equals(date))
            	{
            		// Stamps match, so the saved values are used without starting the task.
            		loadBranding();
            		getListener().onBrandingUpdated();
            	}
            	else{
            	
            	//if not equal, download the bundle
            		requestBrandingInfoConnection();
            	}
            	
            } 
            catch (JSONException e) 
            {
               // A manifest missing the expected keys ends here with a toast of the parser
               // message, and fails like a missing manifest.
               Toast.makeText( context, e.getMessage(), Toast.LENGTH_SHORT).show();
               getListener().onBrandingFailed();
            }
		}
		else
		{
			//failed to get branding manifest file
			getListener().onBrandingFailed();
			return;
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void sendRequest() {

		
		//get the manifest file to validate the last date the branding zip bundle was updated
		final String baseUrl = Utils.getOnlineCareBaseUrl(this.getActivity());
		// The manifest and bundle endpoints are anonymous, so fixed credentials from resources are
		// used instead of the account key.
		final String username = getString(R.string.online_care_anon_user);
		final String password = getString(R.string.online_care_anon_password);
		final String resource = BRANDING_MANIFEST_PATH;

		// A GET with no form data.
		requestData(baseUrl, resource, RestClientService.GET, username, password, null);
	}
	
	private void requestBrandingInfoConnection()
	{
		// A new task for each call; an AsyncTask instance can be executed only once.
		task = new BrandingContentDownloadTask();
		task.execute();
	}
	
	private class BrandingContentDownloadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) 
        {
        	MemberAppData appData = MemberAppData.getInstance();
            // Created and registered if missing, so the parser below always has an object to fill.
            Branding branding = appData.getBranding();
            
            if (branding == null) {
                branding = new Branding();
                appData.setBranding(branding);
            }

            // clear the old values
            branding.reset();

            // Declared outside the try block so the finally block can close whichever stream was
            // opened.
            ResponseBody body = null;
            ZipInputStream zin = null;
            try
            {                 
                LogUtil.d(LOG_TAG, "Downloading branding from " + bundleUrl + "");
    			              			
    			final String username = getString(R.string.online_care_anon_user);
    			final String password = getString(R.string.online_care_anon_password);
    			
    			//Let's do a raw synchronous OkHTTP connection to get the content
    			RestHttpClient httpClient = new RestHttpClient(context);
    			// Only the connection timeout is set here.
    			httpClient.setConnectTimeout(10, TimeUnit.SECONDS);
    			
    			Request.Builder builder = new Request.Builder().url(bundleUrl).get();
    			
    			// The bundle is requested as raw bytes.
    			builder.addHeader("Accept", "application/octet-stream");
    			
    			builder.addHeader("X-Client-Version", Utils.getDefaultAppVersion(getActivity()));
    			builder.addHeader("X-Supported-OnlineCare-Versions", getResources().getString(R.string.supported_onlinecare_versions));
    			
    			// add the security values as well
    			builder.addHeader("com.taldavo.android.restws.EXTRA_HTTP_BASICAUTH_USER", username);
    			builder.addHeader("com.taldavo.android.restws.EXTRA_HTTP_BASICAUTH_PASSWORD", password);
    			
    			Request request = builder.build();
    			
    			// A blocking call, which is allowed because doInBackground runs off the main
    			// thread.
    			Response response = httpClient.newCall(request).execute();

    			body = response.body();
    			
    			int statusCode = response.code();
    			
    			// Other statuses fail like a failed download.
    			if(statusCode == HttpURLConnection.HTTP_OK){
    				// need to unpack the zip file and reference the branding xml. 

    				final InputStream in = body.byteStream();
    				// Wraps the body so the archive is read entry by entry as it streams.
    				zin = new ZipInputStream(in);
    				ZipEntry ze = null;
    				// Every entry is walked; only names containing "Branding.xml", such as
    				// "res/Branding.xml", are parsed.
    				while ((ze = zin.getNextEntry()) != null) {
    					System.out.println("Unzipping " + ze.getName());
    					
    					//unzip the branding xml and parse out the values we want
    					if(ze.getName().contains("Branding.xml"))
    					{
    						//parse the xml
    						XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    						factory.setNamespaceAware(true);
    						XmlPullParser xpp = factory.newPullParser();

    						// Reading from zin yields only the current entry's bytes, so the
    						// parser stops at the end of Branding.xml.
    						xpp.setInput( new InputStreamReader(zin) );
    						int eventType = xpp.getEventType();
    						// Tags are matched by local name; unknown tags and their text are
    						// passed over.
    						while (eventType != XmlPullParser.END_DOCUMENT) {
    						 if(eventType == XmlPullParser.START_TAG) 
    						 {
    							 if (xpp.getName().equals("anonWrapUpTimeout")) 
    							 {							
    								 // Non-numeric text makes parseInt throw
    								 // NumberFormatException, which sends the task into the
    								 // fallback in the catch block.
    								 int v = Integer.parseInt(xpp.nextText());
    								 branding.setAnonWrapUpTimeout(v);
    							 } 
    							 else if (xpp.getName().equals("providersListTimeout")) 
    							 {
    								 int v = Integer.parseInt(xpp.nextText());
    								 branding.setProvidersListTimeout(v);
    							 } 
    							 else if (xpp.getName().equals("pollingInterval")) 
    							 {
    								 int v = Integer.parseInt(xpp.nextText());
    								 branding.setPollingInterval(v);
    							 } 
    							 else if (xpp.getName().equals("forceWifiVidyoConnectivity")) 
    							 {
    								 // parseBoolean gives true only for "true" in any case; any
    								 // other text gives false without an error.
    								 boolean b = Boolean.parseBoolean(xpp.nextText());
    								 branding.setForceWifiVidyoConnectivity(b);
    							 } 
    							 else if (xpp.getName().equals("openConsumerAccess")) 
    							 {
    								 boolean b = Boolean.parseBoolean(xpp.nextText());
    								 branding.setOpenConsumerAccess(b);
    							 }   							 
    						 }
    						 // Advances to the next parse event; the loop ends at the end of the
    						 // document.
    						 eventType = xpp.next();
    						}
    					}
    				}
    				
    				//update the cache
    				saveBranding(branding);
    			}
    			else {
    				// A non-200 status is thrown so that it takes the same fallback path as any
    				// other failure.
    				throw new IOException("Branding download failed with status " + statusCode);
    			}

    		} 
            catch (Exception e)
            {
            	//load the last saved branding instead
            	//unless there was no last saved:
            	SharedPreferences settings = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            	// This local shadows the field and reads only whether a stamp was ever saved.
            	String updated = settings.getString("lastUpdated", null);
            	
            	if( updated == null )
            	{
            		// With no saved branding to fall back on, the task reports failure.
            		LogUtil.d(LOG_TAG, "Error downloading branding", e);
            		return false;
            	}
            	
            	// Replaces the partly filled Branding in MemberAppData with a fresh one built from
            	// the saved values.
            	loadBranding();
            }
            finally
            {
            	// Closing the zip stream closes the body beneath it.
            	Utils.closeQuietly(zin != null ? zin : body);
            }
            
            // True both for a fresh download and for a fallback to saved values.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the main thread after doInBackground.
            OnBrandingUpdatedListener listener = getListener();
            if (listener != null) {
                if (success) {
                    listener.onBrandingUpdated();
                } else {
                    listener.onBrandingFailed();
                }
            }
        }
    }
	
	/**
	 * Called from the background task once parsing has finished.
	 */
	private void saveBranding(Branding branding) 
    {
		LogUtil.d(LOG_TAG, "saving branding");
        SharedPreferences settings = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // Each value is committed in its own edit.
        settings.edit().putInt("anonWrapUpTimeout", branding.getAnonWrapUpTimeout()).commit();
        settings.edit().putInt("providersListTimeout", branding.getProvidersListTimeout()).commit();
        settings.edit().putInt("pollingInterval", branding.getPollingInterval()).commit();
        settings.edit().putBoolean("forceWifiVidyoConnectivity", branding.isForceWifiVidyoConnectivity()).commit();
        settings.edit().putBoolean("openConsumerAccess", branding.isOpenConsumerAccess()).commit();
        
        //save the last modified time
        settings.edit().putString("lastUpdated",updated).commit();
    }

    /**
     * Builds a new Branding from the saved preferences and sets it on MemberAppData.
     */
    private void loadBranding() 
    {
    	LogUtil.d(LOG_TAG, "loading branding");
    	MemberAppData memAppData = MemberAppData.getInstance();

        Branding branding = new Branding();

        SharedPreferences settings = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // The defaults apply when nothing has been saved: 180, 180 and 30 for the three numbers,
        // and true for both flags.
        branding.setAnonWrapUpTimeout(settings.getInt("anonWrapUpTimeout", 180));
        branding.setProvidersListTimeout(settings.getInt("providersListTimeout", 180));
        branding.setPollingInterval(settings.getInt("pollingInterval", 30));
        branding.setForceWifiVidyoConnectivity(settings.getBoolean("forceWifiVidyoConnectivity", true));
        branding.setOpenConsumerAccess(settings.getBoolean("openConsumerAccess", true));
        
        // Replaces the existing instance rather than updating it, so references to the old
        // Branding keep its values.
        memAppData.setBranding(branding);
    }
}
