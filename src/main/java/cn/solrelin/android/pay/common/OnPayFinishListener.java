/*
 * Callback that receives the outcome of a purchase as one int status.
 */
package cn.solrelin.android.pay.common;

public interface OnPayFinishListener {
    /**
     * @param status 1 支付成功, 4 已购买, 其他 未支付
     */
    void onPayFinish(int status);
}
