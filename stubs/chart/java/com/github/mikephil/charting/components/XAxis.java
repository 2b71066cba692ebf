// Stand-in for MPAndroidChart (not served by any reachable registry): the x axis.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM }

    /** The x axis itself is not drawn by this stand-in; its range places the bars. */
    public void setPosition(XAxisPosition pos) {
    }

    public void setLabelRotationAngle(float angle) {
    }
}
