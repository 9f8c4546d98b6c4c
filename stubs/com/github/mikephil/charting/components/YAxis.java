// Stand-in for com.github.mikephil.charting.components.YAxis (MPAndroidChart).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    private final AxisDependency dependency;
    private boolean drawZeroLine;

    /**
     * Unlike the library, there is no no-argument constructor defaulting to LEFT.
     */
    public YAxis(AxisDependency dependency) {
        this.dependency = dependency;
    }

    public void setDrawZeroLine(boolean enabled) {
        drawZeroLine = enabled;
    }
}
