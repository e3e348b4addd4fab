/*
 * Records how the app was launched, as one of three int codes (regular start by default), together
 * with a mutable map of string parameters. resetAppLaunch() returns the code to regular start but
 * keeps the parameters.
 */
package com.taldavo.android.member.entities;

import java.util.HashMap;

public class UriType {

    // UriType can indicate what type of URI was used to launch the app.

    public static final int APP_START_REGULAR = 0;
    public static final int APP_START_FROM_APPOINTMENT = 1;
    public static final int APP_START_FROM_NEW_MESSAGE_NOTIFICATION = 2;
    

    private int launchedURI;

    /**
     * getParams() returns this same map, so callers change it directly. addParam() overwrites the
     * value for a key that is already present.
     */
    private HashMap<String, String> params = new HashMap<String, String>();

    /**
     * Leaves launchedURI at 0, which is APP_START_REGULAR.
     */
    public UriType() {
        super();
    }

    public UriType(int i) {
        super();
        launchedURI = i;
    }

    public int getLaunchedURI() {
        return launchedURI;
    }

    public void setLaunchedURI(int i) {
        launchedURI = i;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public void addParam(String key, String value) {
        this.params.put(key, value);
    }

    public void resetAppLaunch() {
        launchedURI = UriType.APP_START_REGULAR;
    }
}
