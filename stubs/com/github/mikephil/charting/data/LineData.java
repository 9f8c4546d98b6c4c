// Stand-in for com.github.mikephil.charting.data.LineData (MPAndroidChart): the lines of a chart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;
    private int valueTextColor;
    private float valueTextSize;

    public LineData(ILineDataSet... dataSets) {
        // The list is backed by the caller's array and has a fixed size, while the library copies
        // the sets into its own list and computes their minimum and maximum.
        this.dataSets = Arrays.asList(dataSets);
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }
}
