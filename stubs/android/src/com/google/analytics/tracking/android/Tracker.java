// Stand-in for the analytics library: hits are dropped, nothing is sent anywhere.
package com.google.analytics.tracking.android;

public final class Tracker {

    Tracker() {
    }

    public void sendView(String screenName) {
    }

    public void sendEvent(String category, String action, String label, Long value) {
    }
}
