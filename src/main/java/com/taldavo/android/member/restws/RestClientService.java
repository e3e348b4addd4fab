/*
 * Runs a single HTTP call for each Intent, one at a time on the service's worker thread, and
 * reports the outcome back through the caller's ResultReceiver. onHandleIntent reads the endpoint
 * from the Intent data and the verb, params, headers, credentials and receiver from the extras. It
 * then builds the URL with attachUriWithQuery and the body with createFormRequestBody or
 * createMultiPartRequestBody, chosen by verb. Default headers from addHeaders come first, then
 * caller headers and Basic auth. The call runs synchronously; the receiver gets the HTTP status
 * and body bytes, or status 0 with null data when an exception is caught.
 */
package com.taldavo.android.member.restws;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.taldavo.android.member.R;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Handles making REST calls.
 * 
 */
public class RestClientService extends IntentService {
    /**
     * Serves both as the log tag and, through the constructor, as the name of the IntentService
     * worker thread.
     */
    private static final String TAG = RestClientService.class.getName();

    /**
     * Values for EXTRA_HTTP_VERB; the two multipart codes send POST and PUT with a multipart form
     * body instead of a URL-encoded one.
     */
    public static final int GET = 0x01;
    public static final int POST = 0x02;
    public static final int PUT = 0x03;
    public static final int DELETE = 0x04;
    public static final int POST_MULTIPART = 0x05;
    public static final int PUT_MULTIPART = 0x06;

    // REST intent extras
    public static final String EXTRA_HTTP_VERB = "com.taldavo.android.restws.EXTRA_HTTP_VERB";
    /**
     * A Basic Authorization header is added only when both this user and the password extra are
     * present.
     */
    public static final String EXTRA_HTTP_BASICAUTH_USER = "com.taldavo.android.restws.EXTRA_HTTP_BASICAUTH_USER";
    public static final String EXTRA_HTTP_BASICAUTH_PASSWORD = "com.taldavo.android.restws.EXTRA_HTTP_BASICAUTH_PASSWORD";
    /**
     * Names the key in EXTRA_PARAMS whose value is a content Uri string; in multipart requests
     * that entry is uploaded as a file part rather than a text field.
     */
    public static final String EXTRA_FILENAME_PARAM = "com.taldavo.android.restws.EXTRA_FILENAME_PARAM";

    /**
     * Bundle of parameters whose values may be single objects or object arrays; GET and DELETE put
     * them in the query string, other verbs put them in the body.
     */
    public static final String EXTRA_PARAMS = "com.taldavo.android.restws.EXTRA_PARAMS";
    /**
     * A raw XML body (a SOAP envelope) that a POST sends instead of a form, and the headers that go with it.
     */
    public static final String EXTRA_RAW_BODY = "com.taldavo.android.restws.EXTRA_RAW_BODY";
    /**
     * Bundle of string header values applied after the default headers; because they are set with
     * header(), they replace any default header with the same name.
     */
    public static final String EXTRA_HEADERS = "com.taldavo.android.restws.EXTRA_HEADERS";
    /**
     * Required: without it onHandleIntent logs an error and returns, since there is nowhere to
     * deliver a result.
     */
    public static final String EXTRA_RESULT_RECEIVER = "com.taldavo.android.restws.RESULT_RECEIVER";
    /**
     * Key in the result Bundle that holds the full response body as a byte array.
     */
    public static final String REST_RESULT = "com.taldavo.android.restws.REST_RESULT";

    public RestClientService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @SuppressWarnings("synthetic-access")
    @Override
    protected void onHandleIntent(Intent intent) {
        Uri action = intent.getData();
        Bundle extras = intent.getExtras();

        if (extras == null || (action == null) || !extras.containsKey(EXTRA_RESULT_RECEIVER)) {
            // Extras contain our ResultReceiver and data is our REST action.
            // So, without these components we can't do anything useful
            LogUtil.e(TAG, "You did not pass extras or data with the Intent.");
            return;
        }

        // An absent verb extra means GET.
        int httpVerb = extras.getInt(EXTRA_HTTP_VERB, GET);
        Bundle params = extras.getParcelable(EXTRA_PARAMS);
        ResultReceiver receiver = extras.getParcelable(EXTRA_RESULT_RECEIVER);
        String basicAuthUser = extras.getString(EXTRA_HTTP_BASICAUTH_USER);
        String basicAuthPass = extras.getString(EXTRA_HTTP_BASICAUTH_PASSWORD);
        // Restrict Accept-Language header to "language[-country]" format
        String acceptLanguageHeaderValue = null;
        // Builds "language-country" from the default locale, e.g. en_US gives "en-US", a
        // language-only locale "fr" gives "fr", and an empty language leaves the value null so no
        // Accept-Language header is sent.
        Locale loc = Locale.getDefault();
        String lang = loc.getLanguage();
        if (lang.length() > 0) {
            acceptLanguageHeaderValue = loc.getLanguage();
            String country = loc.getCountry();
            if (country.length() > 0) {
                acceptLanguageHeaderValue += '-' + country;
            }
        }

        // Stays null if the verb matches no case below, which ends the call early.
        Request.Builder requestBuilder = null;

        try {
            // Build the Request.Builder, decide which HTTP verb the request
            // should be using.
            switch (httpVerb) {
                case GET:
                    // For GET, every non-null param becomes a query parameter.
                    String getUri = attachUriWithQuery(action, params);
                    requestBuilder = new Request.Builder()
                            .url(getUri)
                            .get();
                    addHeaders(requestBuilder, acceptLanguageHeaderValue);
                    break;
                case POST:
                    // For POST, params never go into the URL; an EXTRA_RAW_BODY string takes
                    // precedence over them and is sent as UTF-8 text/xml.
                    String postUri = attachUriWithQuery(action, null);
                    RequestBody formEntity = extras.containsKey(EXTRA_RAW_BODY)
                            ? RequestBody.create(MediaType.parse("text/xml; charset=utf-8"), extras.getString(EXTRA_RAW_BODY))
                            : createFormRequestBody(params);
                    requestBuilder = new Request.Builder()
                            .url(postUri)
                            .post(formEntity);
                    addHeaders(requestBuilder, acceptLanguageHeaderValue);
                    break;
                case PUT:
                    String putUri = attachUriWithQuery(action, null);
                    // PUT always sends the params as a URL-encoded form and ignores
                    // EXTRA_RAW_BODY.
                    RequestBody putFormEntity = createFormRequestBody(params);
                    requestBuilder = new Request.Builder()
                            .url(putUri)
                            .put(putFormEntity);
                    addHeaders(requestBuilder, acceptLanguageHeaderValue);
                    break;
                case DELETE:
                    // DELETE carries its params in the query string, like GET.
                    String deleteUri = attachUriWithQuery(action, params); // Attach the params to the uri
                    requestBuilder = new Request.Builder()
                            .url(deleteUri)
                            .delete();
                    addHeaders(requestBuilder, acceptLanguageHeaderValue);
                    break;
                case POST_MULTIPART:
                    String postMultipartUri = attachUriWithQuery(action, null);
                    // The file-name extra tells the multipart builder which param to read as a
                    // file Uri.
                    RequestBody multiPartEntity = createMultiPartRequestBody(extras.getString(EXTRA_FILENAME_PARAM), params,
                            getContentResolver());
                    requestBuilder = new Request.Builder()
                            .url(postMultipartUri)
                            .post(multiPartEntity);
                    addHeaders(requestBuilder, acceptLanguageHeaderValue);
                    break;
                case PUT_MULTIPART:
                    String putMultipartUri = attachUriWithQuery(action, null);
                    RequestBody putMultiPartEntity = createMultiPartRequestBody(extras.getString(EXTRA_FILENAME_PARAM), params,
                            getContentResolver());
                    requestBuilder = new Request.Builder()
                            .url(putMultipartUri)
                            .put(putMultiPartEntity);
                    addHeaders(requestBuilder, acceptLanguageHeaderValue);
                    break;
            }

            // Reached only for an unrecognised verb code; this returns before the failure path, so
            // the receiver is not called.
            if (requestBuilder == null) {
                return;
            }
            // Caller headers are applied after addHeaders so that they can replace the defaults.
            Bundle headers = extras.getBundle(EXTRA_HEADERS);
            if (headers != null) {
                for (String name : headers.keySet()) {
                    requestBuilder.header(name, headers.getString(name));
                }
            }
            RestHttpClient httpClient = new RestHttpClient(RestClientService.this);
            // Both values must be non-null; one credential alone adds no Authorization header.
            boolean basicAuthEnabled = (basicAuthUser != null) & (basicAuthPass != null);
            if (basicAuthEnabled) {
                String credential = Credentials.basic(basicAuthUser, basicAuthPass);
                requestBuilder.header("Authorization", credential);
            }

            Request request = requestBuilder.build();

            // Execute the request
            LogUtil.d(TAG, "Executing request: " + verbToString(httpVerb) + ": " + action.toString() + " Accept-Language="
                    + acceptLanguageHeaderValue);
            // Runs synchronously; blocking is acceptable here because onHandleIntent runs on the
            // IntentService worker thread, not the main thread.
            Response response = httpClient.newCall(request).execute();
            ResponseBody entity = response.body();

            // Any HTTP status, including 4xx and 5xx, is passed as the receiver's resultCode, so 0
            // is the only value that signals the request never completed.
            int statusCode = response.code();

            // Write the status code, HTTP verb, and request Uri to Logcat so the developer knows what request just happened.
            LogUtil.d(TAG, "Request complete: Status " + statusCode + " : " + verbToString(httpVerb) + ": " + action.toString());

            // The request was completed. Get the response body and pass it back to the caller via a ResultReceiver.
            if (entity != null) {
                Bundle resultData = new Bundle();
                // bytes() reads the whole body into memory; an IOException while reading goes to
                // the catch blocks, which send status 0.
                resultData.putByteArray(REST_RESULT, entity.bytes());
                receiver.send(statusCode, resultData);
            } else {
                receiver.send(statusCode, null);
            }

            // Returning here skips the status-0 send that follows the catch blocks.
            return;
        }
        catch (final UnsupportedEncodingException ex) {
            // A UrlEncodedFormEntity was created with an unsupported encoding.
            LogUtil.e(TAG, "A UrlEncodedFormEntity was created with an unsupported encoding.", ex);
        }
        catch (final IOException ex) {
            // The request could not be executed
            LogUtil.e(TAG, "There was a problem when sending the request.", ex);
        }
        catch (final RuntimeException ex) {
            // Various runtime exceptions
            LogUtil.e(TAG, "There was a problem when sending the request.", ex);
        }

        // If any of this was reached then there was an error and we should return a
        // status code of 0 over to the caller.
        receiver.send(0, null);
    }

    /**
     * addHeader appends rather than replaces, so these values come from the app version and
     * resources on each request; Accept-Language is omitted when the locale gave no language.
     */
    private void addHeaders(final Request.Builder requestBuilder, String acceptLanguageHeaderValue) {
        requestBuilder.addHeader("X-Client-Version", Utils.getDefaultAppVersion(getApplicationContext()));
        requestBuilder.addHeader("X-Supported-Umbrella-Versions",
                getResources().getString(R.string.supported_umbrella_versions));
        requestBuilder.addHeader("X-Supported-OnlineCare-Versions",
                getResources().getString(R.string.supported_onlinecare_versions));
        requestBuilder.addHeader("X-Internal-Build",
                Boolean.toString(getResources().getBoolean(R.bool.internal_build)));
        if (acceptLanguageHeaderValue != null) {
            requestBuilder.addHeader("Accept-Language", acceptLanguageHeaderValue);
        }
    }

    /**
     * Appends each non-null value, repeating the key for each non-null element of an array, e.g.
     * ids = {"3", null, "7"} gives "?ids=3&ids=7". A null Bundle returns the Uri unchanged as a
     * string.
     */
    private static String attachUriWithQuery(Uri uri, Bundle params) {
        Uri.Builder uriBuilder = uri.buildUpon();

        // Loop through our params and append them to the Uri.
        if (params != null) {
            for (final String key : params.keySet()) {
                Object valueObj = params.get(key);
                if (valueObj == null) {
                    continue;
                }

                if (valueObj.getClass().isArray()) {
                    Object[] array = (Object[]) valueObj;
                    for (Object value : array) {
                        if (value != null) {
                            uriBuilder.appendQueryParameter(key, value.toString());
                        }
                    }
                }
                else {
                    uriBuilder.appendQueryParameter(key, valueObj.toString());
                }
            }
        }

        return uriBuilder.build().toString();
    }

    /**
     * Used only for log lines; the multipart codes map to the HTTP method they send, and an
     * unknown code gives an empty string.
     */
    private static String verbToString(int verb) {
        String result = "";

        switch (verb) {
            case GET:
                result = "GET";
                break;
            case POST:
                result = "POST";
                break;
            case PUT:
                result = "PUT";
                break;
            case DELETE:
                result = "DELETE";
                break;
            case POST_MULTIPART:
                result = "POST";
                break;
            case PUT_MULTIPART:
                result = "PUT";
                break;
        }

        return result;
    }

    /**
     * Builds a multipart/form-data body: the entry named by fileNameParam becomes a file part,
     * arrays become repeated text parts, and other values become single text parts.
     */
    private static RequestBody createMultiPartRequestBody(String fileNameParam, Bundle params, ContentResolver contentResolver)
            throws UnsupportedEncodingException {
        MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);

        // Loop through our params and append them to the multipart body.
        if (params != null) {
            for (final String key : params.keySet()) {
                Object valueObj = params.get(key);
                if (valueObj == null) {
                    continue;
                }

                if (key.equals(fileNameParam)) {
                    try {
                        // The value is read as a content Uri, and Utils resolves its display name
                        // and file path; the file part is created with no media type.
                        Uri fileUri = Uri.parse(valueObj.toString());
                        String fileName = Utils.getNameFromUri(fileUri, contentResolver);
                        String fullPath = Utils.getFullPathFromUri(fileUri, contentResolver);
                        multipartBuilder.addFormDataPart(key, fileName, RequestBody.create(null, new File(fullPath)));
                    } catch (final IllegalArgumentException ex) {
                        // A malformed file entry is logged and left out, and the rest of the body
                        // is still built.
                        LogUtil.e(TAG, "illegal argument", ex);
                        continue;
                    }
                }
                else if (valueObj.getClass().isArray()) {
                    Object[] array = (Object[]) valueObj;
                    for (Object value : array) {
                        if (value != null) {
                            multipartBuilder.addFormDataPart(key, value.toString());
                        }
                    }
                }
                else {
                    multipartBuilder.addFormDataPart(key, valueObj.toString());
                }
            }
        }

        return multipartBuilder.build();
    }

    /**
     * Returns null when params is null or empty, or when every value is null or every array holds
     * only nulls. For example, {a: "1", b: ["x", "y"]} encodes as a=1&b=x&b=y.
     */
    private static RequestBody createFormRequestBody(Bundle params) {
        if ((params == null) || params.isEmpty()) {
            return null;
        }

        boolean isBodyPopulated = false;
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();

        // Loop through our params and append them to the form body.
        for (final String key : params.keySet()) {
            Object valueObj = params.get(key);
            if (valueObj == null) {
                continue;
            }
            if (valueObj.getClass().isArray()) {
                Object[] array = (Object[]) valueObj;
                for (Object value : array) {
                    if (value != null) {
                        formBuilder.add(key, value.toString());
                        isBodyPopulated = true;
                    }
                }
            }
            else {
                formBuilder.add(key, valueObj.toString());
                isBodyPopulated = true;
            }
        }

        // The flag tells a Bundle with only null values apart from one that produced at least one
        // form field.
        if (isBodyPopulated) {
            return formBuilder.build();
        }

        return null;
    }
}
