/*
 * Bar chart renderer that replaces the numeric value labels with satellite ID strings drawn along
 * the bottom of the canvas, one under each bar. The ID list is copied in the constructor and
 * indexed by bar position. drawValues walks the renderer's bar buffers, finds each bar's
 * horizontal centre and draws the matching ID.
 */
package com.braleren.ntripclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

public class BarChartCustomRenderer extends BarChartRenderer {
    private ArrayList<String> idList;

    private Context appContext;
    public BarChartCustomRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler, ArrayList<String> idList,Context context) {
        super(chart, animator, viewPortHandler);
        appContext=context;
        // Copied so later changes to the caller's list do not affect the labels.
        this.idList = new ArrayList<>(idList);
    }

    /**
     * Bar i in every data set takes label idList.get(i), so idList needs at least as many entries
     * as the longest drawn data set.
     */
    @Override
    public void drawValues(Canvas c) {

        List<IBarDataSet> dataSets = mChart.getBarData().getDataSets();

        int valueOffset = (int)Utils.convertDpToPixel(22f);

        for (int i = 0; i < mChart.getBarData().getDataSetCount(); i++) {

            IBarDataSet dataSet = dataSets.get(i);


            // apply the text-styling defined by the DataSet
            applyValueTextStyle(dataSet);

            float halfTextHeight = Utils.calcTextHeight(mValuePaint, "8");

            // get the buffer
            BarBuffer buffer = mBarBuffers[i];

            // Each bar has four floats in the buffer: left, top, right and bottom. Scaling the
            // bound by the animation phase shows labels only for bars that have appeared so far.
            for (int j = 0; j < buffer.buffer.length * mAnimator.getPhaseX(); j += 4) {

                // Horizontal centre of the bar; for example, j = 8 averages buffer[8] and
                // buffer[10], which gives bar index 2 below.
                float x = (buffer.buffer[j] + buffer.buffer[j + 2]) / 2f;

                // Bars are laid out left to right, so once one is past the right edge, none of the
                // rest can be in view.
                if (!mViewPortHandler.isInBoundsRight(x))
                    break;

                float val = buffer.buffer[j + 1];

                // make sure the value-TextView position is in the chart's bounds
                if (!mViewPortHandler.isInBoundsY(val) || !mViewPortHandler.isInBoundsLeft(x))
                    continue;

                int idx = j / 4;
                float y = dataSets.get(i).getEntryForIndex(idx).getY();

                mValuePaint.setTextAlign(Paint.Align.CENTER);


                String satelliteId=idList.get(idx);

                Paint paint = new Paint();
                paint.setStrokeWidth(10);
                paint.setTextSize(18);

                // Annotation Text Color
                paint.setColor(Color.BLACK);
                paint.setTextAlign(Paint.Align.LEFT);
                final Rect bounds = new Rect();
                paint.getTextBounds(satelliteId, 0, satelliteId.length(), bounds);
                // With left alignment, the x - 15 offset roughly centres a short ID under the bar;
                // every label sits 20 px above the bottom of the clip area.
                c.drawText(satelliteId, x - 15, c.getClipBounds().bottom - 20, paint);
            }
        }

    }
    /**
     * Scales to a fixed 52 x 52 pixels with filtering, ignoring the source aspect ratio.
     */
    private Bitmap getScaledBitmap(Bitmap bitmap)
    {

        int heightInPX = 52;
        int widthInPX = 52;

        return Bitmap.createScaledBitmap(bitmap, widthInPX, heightInPX, true);
    }
}
