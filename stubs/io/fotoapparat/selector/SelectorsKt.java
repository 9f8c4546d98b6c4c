// Stand-in for io.fotoapparat.selector.SelectorsKt (Fotoapparat camera library).
package io.fotoapparat.selector;

import kotlin.jvm.functions.Function1;

public final class SelectorsKt {
    private SelectorsKt() {
    }

    /** The answer of the first selector that gives one (not null). */
    @SafeVarargs
    public static <I, O> Function1<I, O> firstAvailable(final Function1<? super I, ? extends O>... selectors) {
        return input -> {
            for (Function1<? super I, ? extends O> selector : selectors) {
                O result = selector.invoke(input);
                if (result != null) return result;
            }
            return null;
        };
    }

    static <T> T pick(Iterable<T> offered, T wanted) {
        for (T t : offered) {
            if (t.equals(wanted)) return t;
        }
        return null;
    }
}
