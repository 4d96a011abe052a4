/*
 * Stand-in for the Umeng game statistics SDK (no registry serves it): each call is logged, tag "Umeng".
 */
package com.umeng.analytics.game;

import android.content.Context;
import android.util.Log;

public class UMGameAgent {
    public static void init(Context context) {
        Log.i("Umeng", "UMGameAgent.init " + context);
    }

    public static void onResume(Context context) {
        Log.i("Umeng", "UMGameAgent.onResume " + context);
    }

    public static void onPause(Context context) {
        Log.i("Umeng", "UMGameAgent.onPause " + context);
    }
}
