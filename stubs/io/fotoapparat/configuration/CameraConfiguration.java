// Stand-in for io.fotoapparat.configuration.CameraConfiguration (Fotoapparat camera library): the
// selectors and frame processor a camera is set up with.
package io.fotoapparat.configuration;

import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.selector.ResolutionSelectorsKt;
import io.fotoapparat.selector.SensorSensitivitySelectorsKt;
import kotlin.jvm.functions.Function1;

public final class CameraConfiguration {
    public final Function1<? super Iterable<Resolution>, ? extends Resolution> photoResolution;
    public final Function1<? super Iterable<Resolution>, ? extends Resolution> previewResolution;
    public final Function1<? super Iterable<FocusMode>, ? extends FocusMode> focusMode;
    public final Function1<? super Iterable<Flash>, ? extends Flash> flash;
    public final Function1<? super Iterable<Integer>, ? extends Integer> jpegQuality;
    public final Function1<? super Iterable<Integer>, ? extends Integer> sensorSensitivity;
    public final FrameProcessor frameProcessor;

    private CameraConfiguration(Builder b) {
        photoResolution = b.photoResolution;
        previewResolution = b.previewResolution;
        focusMode = b.focusMode;
        flash = b.flash;
        jpegQuality = b.jpegQuality;
        sensorSensitivity = b.sensorSensitivity;
        frameProcessor = b.frameProcessor;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Function1<? super Iterable<Resolution>, ? extends Resolution> photoResolution = ResolutionSelectorsKt.highestResolution();
        private Function1<? super Iterable<Resolution>, ? extends Resolution> previewResolution = ResolutionSelectorsKt.highestResolution();
        /**
         * With no selector set, focus takes the first mode offered and throws on an empty list;
         * the library's default tries continuous picture focus, then auto, then fixed.
         */
        private Function1<? super Iterable<FocusMode>, ? extends FocusMode> focusMode = modes -> modes.iterator().next();
        /**
         * These defaults answer Off and 90 whatever the camera offers, while the library's
         * defaults give those values only when they are offered.
         */
        private Function1<? super Iterable<Flash>, ? extends Flash> flash = modes -> Flash.Off;
        private Function1<? super Iterable<Integer>, ? extends Integer> jpegQuality = range -> 90;
        /**
         * The library sets no sensor sensitivity by default, but this stub picks the lowest value
         * offered.
         */
        private Function1<? super Iterable<Integer>, ? extends Integer> sensorSensitivity = SensorSensitivitySelectorsKt.lowestSensorSensitivity();
        private FrameProcessor frameProcessor;

        public Builder photoResolution(Function1<? super Iterable<Resolution>, ? extends Resolution> selector) {
            photoResolution = selector;
            return this;
        }

        public Builder previewResolution(Function1<? super Iterable<Resolution>, ? extends Resolution> selector) {
            previewResolution = selector;
            return this;
        }

        public Builder focusMode(Function1<? super Iterable<FocusMode>, ? extends FocusMode> selector) {
            focusMode = selector;
            return this;
        }

        public Builder flash(Function1<? super Iterable<Flash>, ? extends Flash> selector) {
            flash = selector;
            return this;
        }

        public Builder jpegQuality(Function1<? super Iterable<Integer>, ? extends Integer> selector) {
            jpegQuality = selector;
            return this;
        }

        public Builder sensorSensitivity(Function1<? super Iterable<Integer>, ? extends Integer> selector) {
            sensorSensitivity = selector;
            return this;
        }

        public Builder frameProcessor(FrameProcessor processor) {
            frameProcessor = processor;
            return this;
        }

        public CameraConfiguration build() {
            return new CameraConfiguration(this);
        }
    }
}
