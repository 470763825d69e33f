package com.weldetra;

public final class BuildConfig {
	public final static boolean DEBUG = false;
	public final static String PACKAGE_NAME = "com.weldetra";
	public final static String BUILD_TYPE = "StoreProduction";
	public final static String FLAVOR = "";
	public final static int VERSION_CODE = 105;
}
