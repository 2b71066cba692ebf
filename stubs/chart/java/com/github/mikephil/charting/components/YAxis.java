// Stand-in for MPAndroidChart (not served by any reachable registry): the value axis.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
