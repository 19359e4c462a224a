package com.rb.notifykeeper.helpers;

/**
 * Only the string values reach the reports. Changing one records data under a new name.
 */
public class FirebaseHelper {
    // Custom Firebase Events and fields
    public static final String ACTIVITY_FRAGMENT = "activity_fragment";
    public static final String ACTIVITY_FRAGMENT_NAME = "name";
}
