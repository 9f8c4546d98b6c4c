// Stand-in for io.fotoapparat.selector.SensorSensitivitySelectorsKt (Fotoapparat camera library).
package io.fotoapparat.selector;

import kotlin.jvm.functions.Function1;

public final class SensorSensitivitySelectorsKt {
    private SensorSensitivitySelectorsKt() {
    }

    public static Function1<Iterable<Integer>, Integer> highestSensorSensitivity() {
        return values -> {
            Integer best = null;
            for (Integer v : values) if (best == null || v > best) best = v;
            return best;
        };
    }

    public static Function1<Iterable<Integer>, Integer> lowestSensorSensitivity() {
        return values -> {
            Integer best = null;
            for (Integer v : values) if (best == null || v < best) best = v;
            return best;
        };
    }
}
