package com.taldavo.android.member.restws;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

/**
 * The HTTP client of the app's REST calls, with the app's timeouts.
 */
public class RestHttpClient extends OkHttpClient {

    private static final long CONNECT_TIMEOUT_SECONDS = 30;
    private static final long READ_TIMEOUT_SECONDS = 60;

    public RestHttpClient(Context context) {
        setConnectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        setReadTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        setWriteTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }
}
