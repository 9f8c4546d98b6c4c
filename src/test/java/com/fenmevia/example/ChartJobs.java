package com.fenmevia.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dalrano.signcapture.chart.SignDataPointsCompareChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The chart control on a host screen (native graphics):
 * <pre>mvn -B -q test -Dtest=StartExampleNative -Djob=SignDataPointsCompareChart [-Dinput=series.txt]</pre>
 * The input holds two lines of comma-separated values, the first and the second capture of one
 * signal (without it, two short series of the example's own). The screen shows the chart with
 * both, draws it to target/sign-chart.png and prints each line as the chart holds it (each
 * rescaled to 0-100 on its own range), then the picture's path.
 */
public class ChartJobs {

    public static boolean run(String job, List<String> inputs) throws Exception {
        if (!job.equals("SignDataPointsCompareChart")) {
            return false;
        }
        float[] first = {12, 30, 45, 20, 60, 38};
        float[] second = {150, 320, 410, 240, 560, 330};
        if (!inputs.isEmpty()) {
            List<String> lines = Files.readAllLines(new File(inputs.get(0)).toPath());
            first = series(lines.size() > 0 ? lines.get(0) : "");
            second = series(lines.size() > 1 ? lines.get(1) : "");
        }
        SignDataPointsCompareChart chart = show(first, second, "signal");
        LineData data = chart.getData();
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            StringBuilder line = new StringBuilder("CHART ").append(set.getLabel()).append(':');
            for (int i = 0; i < set.getEntryCount(); i++) {
                line.append(' ').append(set.getEntryForIndex(i).getY());
            }
            System.out.println(line);
        }
        Bitmap picture = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(picture));
        File png = new File("target", "sign-chart.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("CHART picture " + png.getAbsolutePath());
        return true;
    }

    /** A host screen that shows the chart of the two captures, laid out at 800 x 400. */
    public static SignDataPointsCompareChart show(float[] first, float[] second, String title) {
        AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SignDataPointsCompareChart chart = new SignDataPointsCompareChart(screen);
        chart.setChartData(first, second, title);
        screen.setContentView(chart);
        chart.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 800, 400);
        return chart;
    }

    private static float[] series(String line) {
        List<Float> values = new ArrayList<>();
        for (String value : line.split(",")) {
            if (!value.trim().isEmpty()) {
                values.add(Float.parseFloat(value.trim()));
            }
        }
        float[] series = new float[values.size()];
        for (int i = 0; i < series.length; i++) {
            series[i] = values.get(i);
        }
        return series;
    }
}
