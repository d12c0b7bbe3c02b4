// Stand-in for MPAndroidChart 3.1's Legend: holds the LegendForm a data set is drawn with in a legend.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendForm { NONE, EMPTY, DEFAULT, SQUARE, CIRCLE, LINE }
}
