// Stand-in for mobi.foo.benefitinapp.utils.BenefitInAppButton (BENEFIT in-app payment SDK): the pay
// button; a click (or performClick) tells its listener onButtonClicked.
package mobi.foo.benefitinapp.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import mobi.foo.benefitinapp.listener.BenefitInAppButtonListener;

public class BenefitInAppButton extends View {
    public BenefitInAppButton(Context context) {
        super(context);
    }

    public BenefitInAppButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BenefitInAppButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(final BenefitInAppButtonListener listener) {
        setOnClickListener(listener == null ? null : v -> listener.onButtonClicked());
    }
}
