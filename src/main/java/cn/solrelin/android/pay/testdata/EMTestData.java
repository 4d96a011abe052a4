/*
 * Static helper with no state: the record string is passed unchanged as the value of the
 * "testdata" event.
 */
package cn.solrelin.android.pay.testdata;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class EMTestData {
    /**
     * 把游戏结果记录（字段以|分隔）作为一个事件报给统计
     */
    public static void testdata(Context context, String info) {
        MobclickAgent.onEvent(context, "testdata", info);
    }
}
