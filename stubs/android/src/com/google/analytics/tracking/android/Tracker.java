// Stand-in for the analytics library: records hits in memory instead of sending them.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public final class Tracker {

    private final List<String> hits = new ArrayList<String>();

    Tracker() {
    }

    public synchronized void sendView(String screenName) {
        hits.add("view " + screenName);
    }

    public synchronized void sendEvent(String category, String action, String label, Long value) {
        hits.add("event " + category + "/" + action + "/" + label + "/" + value);
    }

    // For tests: the hits so far, oldest first ("view <screen>" or "event <category>/<action>/<label>/<value>").
    public synchronized List<String> getHits() {
        return new ArrayList<String>(hits);
    }
}
