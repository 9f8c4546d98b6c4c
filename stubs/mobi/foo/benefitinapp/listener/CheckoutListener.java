// Stand-in for mobi.foo.benefitinapp.listener.CheckoutListener (BENEFIT in-app payment SDK).
package mobi.foo.benefitinapp.listener;

import mobi.foo.benefitinapp.data.Transaction;

public interface CheckoutListener {
    void onTransactionSuccess(Transaction transaction);

    void onTransactionFail(Transaction transaction);
}
