// Stand-in for the social network SDK: follows the current session (only used as a field type).
package com.facebook.internal;

public class SessionTracker {
}
