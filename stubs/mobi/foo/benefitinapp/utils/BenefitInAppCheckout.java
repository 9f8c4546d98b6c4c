// Stand-in for mobi.foo.benefitinapp.utils.BenefitInAppCheckout (BENEFIT in-app payment SDK, a
// billing service): no payment app stands behind it, so every checkout is unpaid. newInstance posts
// onTransactionFail to the main thread with a Transaction holding the order's amount, merchant id,
// merchant name, reference and currency, and no terminal id or card number. Only a test may make
// checkouts paid (setPaidForTests(true)); then onTransactionSuccess is posted instead.
package mobi.foo.benefitinapp.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import mobi.foo.benefitinapp.data.Transaction;
import mobi.foo.benefitinapp.listener.CheckoutListener;

public class BenefitInAppCheckout {
    private static volatile boolean paidForTests;

    private BenefitInAppCheckout() {
    }

    /** For tests only: whether checkouts from now on are paid. */
    public static void setPaidForTests(boolean paid) {
        paidForTests = paid;
    }

    public static BenefitInAppCheckout newInstance(Activity activity, String appId, String referenceId, String merchantId,
                                                   String secret, String amount, String country, String currency,
                                                   String merchantCategoryCode, String merchantName, String merchantCity,
                                                   final CheckoutListener listener) {
        final boolean paid = paidForTests;
        final Transaction transaction = new Transaction(amount, merchantId, merchantName, referenceId, "", currency, "");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paid) {
                listener.onTransactionSuccess(transaction);
            } else {
                listener.onTransactionFail(transaction);
            }
        });
        return new BenefitInAppCheckout();
    }
}
