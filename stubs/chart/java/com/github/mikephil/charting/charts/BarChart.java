// Stand-in for MPAndroidChart (not served by any reachable registry): a bar chart view that draws its
// data's bars over the x and left axis ranges, then lets its renderer write the values.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class BarChart extends View implements BarDataProvider {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final ChartAnimator mAnimator = new ChartAnimator();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarChartRenderer mRenderer = new BarChartRenderer(this, mAnimator, mViewPortHandler);
    private BarData mData;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Touch gestures and value placement: this stand-in has neither, so these change nothing. */
    public void setDragEnabled(boolean enabled) {
    }

    public void setDrawValueAboveBar(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public void setRenderer(BarChartRenderer renderer) {
        mRenderer = renderer;
    }

    public void setData(BarData data) {
        mData = data;
        invalidate();
    }

    @Override
    public BarData getBarData() {
        return mData;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextSize(Utils.convertDpToPixel(mDescription.getTextSize()));
        if (mData == null) {
            canvas.drawText("No chart data available.", 10, getHeight() / 2f, mTextPaint);
            return;
        }
        float pad = Utils.convertDpToPixel(8f);
        // MPAndroidChart works out its content offsets from the axes and legend; this stub always
        // uses a fixed 8 dp margin on each side.
        mViewPortHandler.setContent(pad, pad, getWidth() - pad, getHeight() - pad);
        // The real chart takes its axis ranges from the data unless they are set; here the bars
        // use the axis fields as they stand, 0 to 100 by default.
        mRenderer.drawData(canvas, mXAxis.mAxisMinimum, mXAxis.mAxisMaximum, mAxisLeft.mAxisMinimum, mAxisLeft.mAxisMaximum);
        mRenderer.drawValues(canvas);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        // MPAndroidChart draws the description at the bottom right; this stub puts it at the top
        // right.
        canvas.drawText(mDescription.getText(), getWidth() - pad, pad + mTextPaint.getTextSize(), mTextPaint);
    }
}
