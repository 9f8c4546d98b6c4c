// Stand-in for mobi.foo.benefitinapp.listener.BenefitInAppButtonListener (BENEFIT in-app payment SDK).
package mobi.foo.benefitinapp.listener;

public interface BenefitInAppButtonListener {
    void onButtonClicked();

    void onFail(int errorCode);
}
