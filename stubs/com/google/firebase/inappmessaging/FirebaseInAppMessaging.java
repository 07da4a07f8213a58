/*
 * Stand-in for Firebase In-App Messaging, which no registry here serves. The messaging service is
 * not rebuilt: this keeps only the two members the app calls, and triggerEvent logs the event's
 * name so that a run can see it fire.
 */
package com.google.firebase.inappmessaging;

import android.util.Log;

public class FirebaseInAppMessaging {

    private static final FirebaseInAppMessaging INSTANCE = new FirebaseInAppMessaging();

    public static FirebaseInAppMessaging getInstance() {
        return INSTANCE;
    }

    public void triggerEvent(String eventName) {
        Log.i("FirebaseInAppMessaging", "triggerEvent: " + eventName);
    }
}
