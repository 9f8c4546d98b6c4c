// Stand-in for io.fotoapparat.parameter.FocusMode (Fotoapparat camera library): the focus modes the
// stand-in camera device offers.
package io.fotoapparat.parameter;

public enum FocusMode {
    ContinuousFocusVideo,
    AutoFocus,
    Fixed
}
