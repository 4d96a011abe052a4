/*
 * Stand-in for the MM store's billing SDK (no registry serves it). It takes no payment:
 * every order is logged, tag "MMBilling", and answered NOT_PAID.
 */
package mm.billing;

import android.content.Context;
import android.util.Log;

public class MMBilling {
    public static final int PAID = 0;
    public static final int OWNED = 1;
    public static final int NOT_PAID = 2;

    public interface OnOrderListener {
        void onOrderFinish(String payCode, int result);
    }

    public static void init(Context context) {
        Log.i("MMBilling", "init " + context);
    }

    public static void order(Context context, String payCode, int productId, int price, OnOrderListener listener) {
        Log.i("MMBilling", "order " + payCode + " product " + productId + " price " + price + ": not paid");
        listener.onOrderFinish(payCode, NOT_PAID);
    }
}
