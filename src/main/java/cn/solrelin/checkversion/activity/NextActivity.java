/*
 * Empty Activity with no layout or behaviour; the version-check screen opens it.
 */
package cn.solrelin.checkversion.activity;

import android.app.Activity;

public class NextActivity extends Activity {
}
