/*
 * Wraps the MM store's billing calls in a process-wide singleton. init() runs once with an
 * Activity before pay(). pay() places an order and reports the store's answer to an
 * OnPayFinishListener as PAY_SUCCESS, PAY_BOUGHT or PAY_FAIL.
 */
package cn.solrelin.android.pay.mmbilling;

import android.app.Activity;

import cn.solrelin.android.pay.common.OnPayFinishListener;
import mm.billing.MMBilling;

/**
 * MM计费：向商店下单，把结果转成 1 支付成功, 4 已购买, 0 未支付
 */
public class EMMMBillingManager {
    public static final int PAY_FAIL = 0;
    public static final int PAY_SUCCESS = 1;
    public static final int PAY_BOUGHT = 4;

    private static EMMMBillingManager instance;

    /**
     * Creation is lazy and runs under the class lock, so concurrent first calls share one
     * instance.
     */
    public static synchronized EMMMBillingManager getInstance() {
        if (instance == null) {
            instance = new EMMMBillingManager();
        }
        return instance;
    }

    public void init(Activity activity) {
        MMBilling.init(activity);
    }

    public void pay(Activity activity, int proId, int rmb, String payCode, String extra,
            final OnPayFinishListener listener) {
        MMBilling.order(activity, payCode, proId, rmb, new MMBilling.OnOrderListener() {
            public void onOrderFinish(String code, int result) {
                // Any result other than PAID or OWNED, including an unknown code, becomes
                // PAY_FAIL; listener must not be null, since every branch calls it.
                if (result == MMBilling.PAID) {
                    listener.onPayFinish(PAY_SUCCESS);
                } else if (result == MMBilling.OWNED) {
                    listener.onPayFinish(PAY_BOUGHT);
                } else {
                    listener.onPayFinish(PAY_FAIL);
                }
            }
        });
    }
}
