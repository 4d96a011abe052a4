/*
 * Stand-in for Umeng's bridge to the game's native side (no registry serves it): the call is logged, tag "Umeng".
 */
package com.umeng.mobclickcpp;

import android.content.Context;
import android.util.Log;

public class MobClickCppHelper {
    public static void init(Context context) {
        Log.i("Umeng", "MobClickCppHelper.init " + context);
    }
}
