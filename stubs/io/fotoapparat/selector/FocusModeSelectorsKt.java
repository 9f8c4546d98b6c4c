// Stand-in for io.fotoapparat.selector.FocusModeSelectorsKt (Fotoapparat camera library).
package io.fotoapparat.selector;

import io.fotoapparat.parameter.FocusMode;
import kotlin.jvm.functions.Function1;

public final class FocusModeSelectorsKt {
    private FocusModeSelectorsKt() {
    }

    public static Function1<Iterable<FocusMode>, FocusMode> continuousFocusVideo() {
        return modes -> SelectorsKt.pick(modes, FocusMode.ContinuousFocusVideo);
    }

    public static Function1<Iterable<FocusMode>, FocusMode> autoFocus() {
        return modes -> SelectorsKt.pick(modes, FocusMode.AutoFocus);
    }

    public static Function1<Iterable<FocusMode>, FocusMode> fixed() {
        return modes -> SelectorsKt.pick(modes, FocusMode.Fixed);
    }
}
