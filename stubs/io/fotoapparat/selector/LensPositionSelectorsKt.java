// Stand-in for io.fotoapparat.selector.LensPositionSelectorsKt (Fotoapparat camera library).
package io.fotoapparat.selector;

import io.fotoapparat.characteristic.LensPosition;
import kotlin.jvm.functions.Function1;

public final class LensPositionSelectorsKt {
    private LensPositionSelectorsKt() {
    }

    public static Function1<Iterable<LensPosition>, LensPosition> back() {
        return lenses -> SelectorsKt.pick(lenses, LensPosition.Back);
    }

    public static Function1<Iterable<LensPosition>, LensPosition> front() {
        return lenses -> SelectorsKt.pick(lenses, LensPosition.Front);
    }
}
