// Stand-in for io.fotoapparat.parameter.ScaleType (Fotoapparat camera library): how the preview
// fills its view.
package io.fotoapparat.parameter;

public enum ScaleType {
    CenterCrop,
    CenterInside
}
