// Stand-in for io.fotoapparat.parameter.Flash (Fotoapparat camera library): the flash modes the
// stand-in camera device offers.
package io.fotoapparat.parameter;

public enum Flash {
    Off,
    Torch
}
