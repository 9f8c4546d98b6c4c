// Stand-in for io.fotoapparat.selector.AspectRatioSelectorsKt (Fotoapparat camera library).
package io.fotoapparat.selector;

import java.util.ArrayList;
import java.util.List;

import io.fotoapparat.parameter.Resolution;
import kotlin.jvm.functions.Function1;

public final class AspectRatioSelectorsKt {
    private AspectRatioSelectorsKt() {
    }

    /** Hands the offered sizes with a 4:3 aspect ratio (within 0.1) to the given selector. */
    public static Function1<Iterable<Resolution>, Resolution> standardRatio(
            final Function1<? super Iterable<Resolution>, ? extends Resolution> selector) {
        return sizes -> {
            List<Resolution> matching = new ArrayList<>();
            for (Resolution r : sizes) {
                double ratio = (double) Math.max(r.width, r.height) / Math.min(r.width, r.height);
                if (Math.abs(ratio - 4.0 / 3.0) <= 0.1) matching.add(r);
            }
            return matching.isEmpty() ? null : selector.invoke(matching);
        };
    }
}
