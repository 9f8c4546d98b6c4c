// Stand-in for com.github.mikephil.charting.components.AxisBase (MPAndroidChart): an axis's range
// and line settings. A range not set is taken from the data.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    /**
     * These flags are only stored, since the chart in this build draws no grid or axis lines,
     * unlike the library.
     */
    protected boolean mDrawGridLines = true;
    protected boolean mDrawAxisLine = true;
    protected boolean mGranularityEnabled;
    protected Float mAxisMinimum;
    protected Float mAxisMaximum;

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    public void setAxisMinimum(float min) {
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mAxisMaximum = max;
    }

    public Float getAxisMinimumSet() {
        return mAxisMinimum;
    }

    public Float getAxisMaximumSet() {
        return mAxisMaximum;
    }
}
