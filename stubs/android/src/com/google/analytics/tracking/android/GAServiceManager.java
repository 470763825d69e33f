// Stand-in for the analytics library: the dispatcher; nothing is sent anywhere.
package com.google.analytics.tracking.android;

public final class GAServiceManager {

    private static final GAServiceManager INSTANCE = new GAServiceManager();

    private GAServiceManager() {
    }

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    public void setDispatchPeriod(int seconds) {
    }
}
