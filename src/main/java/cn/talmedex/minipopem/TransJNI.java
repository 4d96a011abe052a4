/*
 * Static, unsynchronized Activity slot; the game stores itself here when it launches.
 */
package cn.talmedex.minipopem;

import android.app.Activity;

/**
 * 原生端访问Activity的桥
 */
public class TransJNI {
    public static Activity mactActivity;
}
