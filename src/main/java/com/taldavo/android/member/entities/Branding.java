/*
 * Holds the branding values: two timeouts in seconds, a polling interval and two switches. Every
 * instance starts from the defaults in reset, and each setter then replaces one value.
 */
package com.taldavo.android.member.entities;

/**
 * The branding settings from the server's Branding.xml: timeouts in seconds, the polling interval and
 * two switches.
 */
public class Branding {
    /**
     * In seconds, like providersListTimeout.
     */
    private int anonWrapUpTimeout;
    private int providersListTimeout;
    private int pollingInterval;
    private boolean forceWifiVidyoConnectivity;
    private boolean openConsumerAccess;

    public Branding() {
        // The constructor calls reset so that a new instance and a reset one hold the same
        // defaults.
        reset();
    }

    /**
     * Back to the defaults, the same that apply when nothing was saved.
     */
    public void reset() {
        // The default is 180 seconds, which is three minutes.
        anonWrapUpTimeout = 180;
        providersListTimeout = 180;
        // The default polling interval is 30.
        pollingInterval = 30;
        // Both switches default to true.
        forceWifiVidyoConnectivity = true;
        openConsumerAccess = true;
    }

    public int getAnonWrapUpTimeout() {
        return anonWrapUpTimeout;
    }

    public void setAnonWrapUpTimeout(int anonWrapUpTimeout) {
        this.anonWrapUpTimeout = anonWrapUpTimeout;
    }

    public int getProvidersListTimeout() {
        return providersListTimeout;
    }

    public void setProvidersListTimeout(int providersListTimeout) {
        this.providersListTimeout = providersListTimeout;
    }

    public int getPollingInterval() {
        return pollingInterval;
    }

    public void setPollingInterval(int pollingInterval) {
        this.pollingInterval = pollingInterval;
    }

    public boolean isForceWifiVidyoConnectivity() {
        return forceWifiVidyoConnectivity;
    }

    public void setForceWifiVidyoConnectivity(boolean forceWifiVidyoConnectivity) {
        this.forceWifiVidyoConnectivity = forceWifiVidyoConnectivity;
    }

    public boolean isOpenConsumerAccess() {
        return openConsumerAccess;
    }

    public void setOpenConsumerAccess(boolean openConsumerAccess) {
        this.openConsumerAccess = openConsumerAccess;
    }
}
