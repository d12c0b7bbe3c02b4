// Stand-in for MPAndroidChart 3.1's Description: the chart's description part (only switched off by the app).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
