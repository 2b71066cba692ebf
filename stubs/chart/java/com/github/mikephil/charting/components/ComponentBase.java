// Stand-in for MPAndroidChart (not served by any reachable registry): what every chart part shares.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    protected float mTextSize = 10f;

    /** Only the description is drawn here, so turning a part off changes nothing. */
    public void setEnabled(boolean enabled) {
    }

    public void setTextSize(float size) {
        mTextSize = size;
    }

    public float getTextSize() {
        return mTextSize;
    }
}
