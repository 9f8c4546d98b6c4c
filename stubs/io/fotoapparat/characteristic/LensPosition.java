// Stand-in for io.fotoapparat.characteristic.LensPosition (Fotoapparat camera library): the lenses
// the stand-in camera device offers.
package io.fotoapparat.characteristic;

public enum LensPosition {
    Back,
    Front
}
