// Stand-in for the social network SDK: a sign-in session (only used as a field type).
package com.facebook;

public class Session {
}
