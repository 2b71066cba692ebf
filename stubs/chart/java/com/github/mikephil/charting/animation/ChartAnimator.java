// Stand-in for MPAndroidChart (not served by any reachable registry): no animation, the whole chart shows at once.
package com.github.mikephil.charting.animation;

public class ChartAnimator {
    public float getPhaseX() {
        return 1f;
    }

    public float getPhaseY() {
        return 1f;
    }
}
