// Stand-in for mobi.foo.benefitinapp.utils.BenefitInAppHelper (BENEFIT in-app payment SDK): hands a
// payment app's activity result on to the checkout. The stand-in checkout starts no payment app (it
// answers by itself, see BenefitInAppCheckout), so there is never such a result: it returns false.
package mobi.foo.benefitinapp.utils;

import android.content.Intent;

public class BenefitInAppHelper {
    private BenefitInAppHelper() {
    }

    public static boolean handleResult(Intent data) {
        return false;
    }
}
