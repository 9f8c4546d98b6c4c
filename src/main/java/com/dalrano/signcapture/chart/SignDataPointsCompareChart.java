/*
 * Plots two float series on one line chart so they can be compared, with each series rescaled on
 * its own to a 0 to 100 range. setChartData drives the flow: it finds each series' min and max,
 * normalizes both into datasets, attaches them, and then styles the legend and axes. The min/max
 * fields and the captureFlag toggle are instance state shared across these private steps. The
 * first dataset built is labeled and colored as the first capture, and the second as the second
 * capture.
 */
package com.dalrano.signcapture.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;

public class SignDataPointsCompareChart extends LineChart {

    protected Typeface mTfLight;
    /**
     * Alternates between 0 and 1 as datasets are built; setChartData builds exactly two, so it is
     * back at 0 after each call.
     */
    private int captureFlag = 0;
    /**
     * Bounds from the latest setChartData call; an empty array leaves the previous max in place
     * and sets min equal to it.
     */
    private float minValueInFirstData, maxValueInFirstData,
            minValueInSecondData, maxValueInSecondData;

    public SignDataPointsCompareChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpChartStyle(context);
    }

    public SignDataPointsCompareChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUpChartStyle(context);

    }

    public SignDataPointsCompareChart(Context context) {
        super(context);
        setUpChartStyle(context);
    }

    /**
     * Shared by all three constructors, so the chart looks the same however it is inflated.
     */
    private void setUpChartStyle(Context context) {
        mTfLight = Typeface.createFromAsset(context.getAssets(), "OpenSans-Light.ttf");

        // no description text
        this.getDescription().setEnabled(false);

        // enable touch gestures
        this.setTouchEnabled(true);

        // enable scaling and dragging
        this.setDragDecelerationFrictionCoef(0.9f);
        this.setDragEnabled(true);
        this.setScaleEnabled(true);
        this.setDrawGridBackground(false);
        this.setHighlightPerDragEnabled(true);

        // set an alternative background color
        this.setPinchZoom(true);
        this.setBackgroundColor(Color.parseColor("#252120"));
    }

    /**
     * Set the values of the line chart
     */
    public void setChartData(float[] x, float[] y, String title) {
        // Both ranges must be computed before normalizing, because normalizeAndSetDataChart reads
        // them as arguments.
        setFirstMinAndMaxValue(x);
        setSecondMinAndMaxValue(y);
        // Call order matters: the x series always takes the first-capture label and blue color,
        // and y takes the second-capture label and red.
        LineDataSet set1 = normalizeAndSetDataChart(x, minValueInFirstData, maxValueInFirstData, title);
        LineDataSet set2 = normalizeAndSetDataChart(y, minValueInSecondData, maxValueInSecondData, title);

        // create a data object with the data sets
        LineData data = new LineData(new ILineDataSet[]{set1, set2});
        data.setValueTextColor(Color.parseColor("#e6e8ed"));
        data.setValueTextSize(9f);
        // set data
        this.setData(data);
        // Styling runs after setData; the axes are pinned to 0..100 there to match the normalized
        // values.
        show();
    }

    private void show() {
        // Animates the lines drawing along the x axis over 2500 ms.
        this.animateX(2500);
        Legend l = this.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setTypeface(mTfLight);
        l.setTextSize(11f);
        l.setTextColor(Color.parseColor("#e6e8ed"));
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        XAxis xAxis = this.getXAxis();
        xAxis.setTypeface(mTfLight);
        xAxis.setTextSize(11f);
        xAxis.setTextColor(Color.parseColor("#e6e8ed"));
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        YAxis leftAxis = this.getAxisLeft();
        leftAxis.setTypeface(mTfLight);
        leftAxis.setTextColor(Color.parseColor("#e6e8ed"));
        // Fixed at 0..100 because every plotted value has been normalized into that range.
        leftAxis.setAxisMaximum(100f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGranularityEnabled(true);
        YAxis rightAxis = this.getAxisRight();
        rightAxis.setTypeface(mTfLight);
        rightAxis.setTextColor(Color.parseColor("#e6e8ed"));
        rightAxis.setAxisMaximum(100f);
        rightAxis.setAxisMinimum(0f);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
        rightAxis.setGranularityEnabled(false);
    }

    /**
     * Builds a styled dataset whose x values are the array indexes (0, 1, 2, ...) and whose y
     * values are normalized, e.g. [2, 4, 6] becomes points (0,0), (1,50), (2,100).
     */
    private LineDataSet normalizeAndSetDataChart(float[] in, float inMinData, float inMaxData, String hint) {
        ArrayList<Entry> values = new ArrayList<>();
        String title;
        int chartColor;
        // Toggles the flag so that calls alternate between the first-capture and second-capture
        // label and color.
        if (captureFlag == 0) {
            title = "Primera Captura " + hint;
            chartColor = ColorTemplate.getHoloBlue();
            captureFlag++;
        } else {
            title = "Segunda Captura " + hint;
            captureFlag = 0;
            chartColor = Color.RED;
        }

        int i = 0;
        for (float value : in) {
            float val = normalizeValues(value, inMinData, inMaxData);
            values.add(new Entry(i, val));
            i++;
        }

        LineDataSet lineDataSet = new LineDataSet(values, title);

        // Both datasets are plotted against the left axis, so their 0..100 scales line up.
        lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        lineDataSet.setColor(chartColor);
        lineDataSet.setCircleColor(Color.parseColor("#e6e8ed"));
        lineDataSet.setLineWidth(2f);
        lineDataSet.setCircleRadius(3f);
        lineDataSet.setFillAlpha(65);
        lineDataSet.setFillColor(chartColor);
        lineDataSet.setHighLightColor(Color.rgb(244, 117, 117));
        lineDataSet.setDrawCircleHole(false);

        return lineDataSet;
    }

    /**
     * Two passes: the first finds the max, and the second starts min from that max and lowers it.
     * For [3, 9, 1], max becomes 9 and min becomes 1.
     */
    private void setFirstMinAndMaxValue(float[] data) {

        if (data.length > 0) maxValueInFirstData = data[0];
        for (float y : data) {
            if (y > maxValueInFirstData) {
                maxValueInFirstData = y;
            }
        }

        minValueInFirstData = maxValueInFirstData;
        for (float y : data) {
            if (y < minValueInFirstData) {
                minValueInFirstData = y;
            }
        }
    }

    /**
     * Same two-pass search as setFirstMinAndMaxValue, but it writes the second series' fields.
     */
    private void setSecondMinAndMaxValue(float[] data) {

        if (data.length > 0) maxValueInSecondData = data[0];
        for (float y : data) {
            if (y > maxValueInSecondData) {
                maxValueInSecondData = y;
            }
        }

        minValueInSecondData = maxValueInSecondData;
        for (float y : data) {
            if (y < minValueInSecondData) {
                minValueInSecondData = y;
            }
        }
    }

    /**
     * Applies range normalization on the input value, mapping the range [min, max] to [0, 100].
     *
     * @param inValue the value needs to be normalized
     * @param min     Minimum value of input data
     * @param max     Maximum value of input data
     * @return the value normalized to the range [0, 100]
     */
    private float normalizeValues(float inValue, float min, float max) {
        // Example: min 10, max 60, value 35 gives (25 / 50) * 100 = 50. If max equals min, every
        // value sits at the bottom of the range.
        if (max == min) return 0;
        return (inValue - min) / (max - min) * 100;
    }
}
