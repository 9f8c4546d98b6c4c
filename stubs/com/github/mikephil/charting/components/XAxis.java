// Stand-in for com.github.mikephil.charting.components.XAxis (MPAndroidChart).
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
