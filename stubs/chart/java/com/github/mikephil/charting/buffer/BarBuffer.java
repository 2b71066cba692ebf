// Stand-in for MPAndroidChart (not served by any reachable registry): bar rectangles as left, top, right, bottom.
package com.github.mikephil.charting.buffer;

public class BarBuffer {
    public final float[] buffer;

    public BarBuffer(int size) {
        buffer = new float[size];
    }
}
