/*
 * Stand-in for the Umeng statistics SDK (no registry serves it): each call is logged, tag "Umeng",
 * with what it was given; nothing is sent anywhere.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    public static void setDebugMode(boolean debug) {
        Log.i("Umeng", "setDebugMode " + debug);
    }

    public static void openActivityDurationTrack(boolean track) {
        Log.i("Umeng", "openActivityDurationTrack " + track);
    }

    public static void updateOnlineConfig(Context context) {
        Log.i("Umeng", "updateOnlineConfig " + context);
    }

    public static void onEvent(Context context, String eventId) {
        Log.i("Umeng", "onEvent " + eventId);
    }

    public static void onEvent(Context context, String eventId, String value) {
        Log.i("Umeng", "onEvent " + eventId + " " + value);
    }

    public static void onPageStart(String page) {
        Log.i("Umeng", "onPageStart " + page);
    }

    public static void onPageEnd(String page) {
        Log.i("Umeng", "onPageEnd " + page);
    }

    public static void onResume(Context context) {
        Log.i("Umeng", "onResume " + context);
    }

    public static void onPause(Context context) {
        Log.i("Umeng", "onPause " + context);
    }
}
