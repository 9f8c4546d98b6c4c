// Stand-in for io.fotoapparat.selector.JpegQualitySelectorsKt (Fotoapparat camera library).
package io.fotoapparat.selector;

import kotlin.jvm.functions.Function1;

public final class JpegQualitySelectorsKt {
    private JpegQualitySelectorsKt() {
    }

    /** The given quality if the camera offers it (0 to 100), else null. */
    public static Function1<Iterable<Integer>, Integer> manualJpegQuality(final int quality) {
        return range -> SelectorsKt.pick(range, quality);
    }
}
