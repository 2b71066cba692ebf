// Stand-in for MPAndroidChart (not served by any reachable registry): turns the chart's bars into pixel
// rectangles, fills them in their data set's colours and writes each bar's value.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class BarChartRenderer {
    protected BarDataProvider mChart;
    protected ChartAnimator mAnimator;
    protected ViewPortHandler mViewPortHandler;
    protected BarBuffer[] mBarBuffers = new BarBuffer[0];
    protected Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        mChart = chart;
        mAnimator = animator;
        mViewPortHandler = viewPortHandler;
        mValuePaint.setColor(Color.DKGRAY);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Fills one buffer per data set with the bars' pixel rectangles for the given axis ranges. */
    public void drawData(Canvas c, float xMin, float xMax, float yMin, float yMax) {
        BarData data = mChart.getBarData();
        RectF r = mViewPortHandler.getContentRect();
        // The real drawData takes only the canvas and maps values through a transformer; here the
        // caller passes the ranges and the scale is linear.
        float sx = r.width() / (xMax - xMin);
        float sy = r.height() / (yMax - yMin);
        mBarBuffers = new BarBuffer[data.getDataSetCount()];
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSets().get(i);
            BarBuffer buffer = new BarBuffer(set.getEntryCount() * 4);
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                float half = data.getBarWidth() / 2f;
                float y = Math.min(Math.max(e.getY() * mAnimator.getPhaseY(), yMin), yMax);
                buffer.buffer[4 * j] = r.left + (e.getX() - half - xMin) * sx;
                buffer.buffer[4 * j + 1] = r.bottom - (y - yMin) * sy;
                buffer.buffer[4 * j + 2] = r.left + (e.getX() + half - xMin) * sx;
                buffer.buffer[4 * j + 3] = r.bottom;
                mRenderPaint.setColor(set.getColor(j));
                // Unlike MPAndroidChart, which skips bars outside the viewport with the handler's
                // isInBounds checks, this stub draws every bar.
                c.drawRect(buffer.buffer[4 * j], buffer.buffer[4 * j + 1], buffer.buffer[4 * j + 2], buffer.buffer[4 * j + 3], mRenderPaint);
            }
            mBarBuffers[i] = buffer;
        }
    }

    protected void applyValueTextStyle(IBarDataSet set) {
        mValuePaint.setTextSize(Utils.convertDpToPixel(set.getValueTextSize()));
    }

    public void drawValues(Canvas c) {
        BarData data = mChart.getBarData();
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSets().get(i);
            applyValueTextStyle(set);
            float[] b = mBarBuffers[i].buffer;
            for (int j = 0; j < set.getEntryCount(); j++) {
                // The real renderer formats through the set's value formatter; here the value is
                // cast to int, so 12.7 shows as "12".
                c.drawText(String.valueOf((int) set.getEntryForIndex(j).getY()), (b[4 * j] + b[4 * j + 2]) / 2f, b[4 * j + 1] - 2, mValuePaint);
            }
        }
    }
}
