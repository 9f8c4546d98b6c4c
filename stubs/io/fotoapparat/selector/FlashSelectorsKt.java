// Stand-in for io.fotoapparat.selector.FlashSelectorsKt (Fotoapparat camera library).
package io.fotoapparat.selector;

import io.fotoapparat.parameter.Flash;
import kotlin.jvm.functions.Function1;

public final class FlashSelectorsKt {
    private FlashSelectorsKt() {
    }

    public static Function1<Iterable<Flash>, Flash> off() {
        return modes -> SelectorsKt.pick(modes, Flash.Off);
    }

    public static Function1<Iterable<Flash>, Flash> torch() {
        return modes -> SelectorsKt.pick(modes, Flash.Torch);
    }
}
