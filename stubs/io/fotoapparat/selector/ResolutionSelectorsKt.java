// Stand-in for io.fotoapparat.selector.ResolutionSelectorsKt (Fotoapparat camera library).
package io.fotoapparat.selector;

import io.fotoapparat.parameter.Resolution;
import kotlin.jvm.functions.Function1;

public final class ResolutionSelectorsKt {
    private ResolutionSelectorsKt() {
    }

    /** The offered size with the largest area, or null when none is offered. */
    public static Function1<Iterable<Resolution>, Resolution> highestResolution() {
        return sizes -> {
            Resolution best = null;
            for (Resolution r : sizes) {
                if (best == null || r.getArea() > best.getArea()) best = r;
            }
            return best;
        };
    }

    /** The offered size with the smallest area, or null when none is offered. */
    public static Function1<Iterable<Resolution>, Resolution> lowestResolution() {
        return sizes -> {
            Resolution best = null;
            for (Resolution r : sizes) {
                if (best == null || r.getArea() < best.getArea()) best = r;
            }
            return best;
        };
    }
}
