/*
 * Runs one update check on a worker thread. It reads the updateUrl meta-data, asks that server
 * with the package name, and reads one line of JSON holding versionCode and url. When versionCode
 * is above the installed one, it posts a dialog to the main thread whose 更新 button opens url. The
 * dialog needs mContext to be an Activity.
 */
package cn.solrelin.checkversion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 版本检查：向更新服务器（meta-data updateUrl）询问本包的最新版本，比已装的新时提示更新
 */
public class CheckVersion {
    private Context mContext;

    public CheckVersion(Context context) {
        mContext = context;
    }

    public void Check() {
        Thread checkThread = new Thread() {
            public void run() {
                try {
                    String pkg = mContext.getPackageName();
                    PackageManager manager = mContext.getPackageManager();
                    // A missing meta-data bundle fails here and a missing key fails at new URL;
                    // like every other error, both end in the catch and are only logged.
                    String server = manager.getApplicationInfo(pkg, PackageManager.GET_META_DATA).metaData
                            .getString("updateUrl");
                    URL url = new URL(server + "?package=" + URLEncoder.encode(pkg, "UTF-8"));
                    BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
                    // Only the first line is parsed, so the server must send the whole JSON object
                    // on one line.
                    JSONObject latest = new JSONObject(br.readLine());
                    br.close();
                    // The comparison is strict: server 2 against installed 1 shows the dialog, and
                    // equal codes show nothing.
                    if (latest.getInt("versionCode") > manager.getPackageInfo(pkg, 0).versionCode) {
                        showUpdateDialog(latest.getString("url"));
                    }
                } catch (Exception e) {
                    Log.w("CheckVersion", "版本检查失败", e);
                }
            }
        };
        // GameTest.join waits on this exact name, so renaming the thread breaks those tests.
        checkThread.setName("版本检查线程");
        checkThread.start();
    }

    private void showUpdateDialog(final String downloadUrl) {
        // Check's worker thread cannot build UI, so the dialog is created on the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("发现新版本");
                builder.setMessage("有新版本可用，是否更新？");
                builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                    }
                });
                builder.setNegativeButton("取消", null);
                builder.create().show();
            }
        });
    }
}
