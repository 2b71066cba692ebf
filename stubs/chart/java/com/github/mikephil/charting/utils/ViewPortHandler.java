// Stand-in for MPAndroidChart (not served by any reachable registry): the chart's content rectangle.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    final RectF content = new RectF();

    /**
     * The real handler has no setContent; its rectangle comes from chart size and offsets.
     */
    public void setContent(float left, float top, float right, float bottom) {
        content.set(left, top, right, bottom);
    }

    public RectF getContentRect() {
        return content;
    }

    public boolean isInBoundsLeft(float x) {
        return content.left <= x + 1;
    }

    public boolean isInBoundsRight(float x) {
        return content.right >= x - 1;
    }

    public boolean isInBoundsY(float y) {
        return content.top <= y + 1 && content.bottom >= y - 1;
    }
}
