/*
 * Checks that the comparison chart rescales each of its two captures onto 0..100, using that
 * capture's own minimum and maximum. ChartJobs.show builds the chart from the first capture, the
 * second and a label suffix. Dataset 0 holds the first capture and dataset 1 the second.
 */
package com.dalrano.signcapture.chart;

import static org.junit.Assert.assertEquals;

import com.fenmevia.example.ChartJobs;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignDataPointsCompareChartTest {

    @Test
    public void eachCaptureIsRescaledToHundredOnItsOwnRange() {
        // Worked example: the first capture spans 10..60 (50 wide), so 35 maps to (35-10)/50*100 =
        // 50. The second spans 200..600 (400 wide), so 300 maps to (300-200)/400*100 = 25.
        SignDataPointsCompareChart chart = ChartJobs.show(new float[]{10, 35, 60}, new float[]{200, 300, 600}, "x");
        ILineDataSet first = chart.getData().getDataSetByIndex(0);
        ILineDataSet second = chart.getData().getDataSetByIndex(1);
        assertEquals("Primera Captura x", first.getLabel());
        assertEquals("Segunda Captura x", second.getLabel());
        float[] firstScaled = {0, 50, 100};
        float[] secondScaled = {0, 25, 100};
        for (int i = 0; i < 3; i++) {
            // The 0.01 tolerance absorbs float rounding in the rescaled values.
            assertEquals(firstScaled[i], first.getEntryForIndex(i).getY(), 0.01f);
            assertEquals(secondScaled[i], second.getEntryForIndex(i).getY(), 0.01f);
        }
    }

    @Test
    public void negativeAndFlatCapturesAreRescaledOnTheirOwnRange() {
        // In the first capture, -20 lies 10 into a span of 20 and maps to 50. The flat capture has
        // a span of zero, and each of its points is expected at 0.
        SignDataPointsCompareChart chart = ChartJobs.show(new float[]{-30, -20, -10}, new float[]{5, 5, 5}, "x");
        ILineDataSet first = chart.getData().getDataSetByIndex(0);
        ILineDataSet second = chart.getData().getDataSetByIndex(1);
        float[] firstScaled = {0, 50, 100};
        for (int i = 0; i < 3; i++) {
            assertEquals(firstScaled[i], first.getEntryForIndex(i).getY(), 0.01f);
            assertEquals(0, second.getEntryForIndex(i).getY(), 0.01f);
        }
    }
}
