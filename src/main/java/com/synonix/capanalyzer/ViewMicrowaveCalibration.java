/*
 * Plots a list of calibration samples on the grid background as a filled line chart, with 0 at the
 * bottom edge and 4095 at the top, and lets a touch pick one sample. Samples are spaced by the
 * width divided by dataLengthMax - 1, times 50, so the chart spans the full width only when
 * dataList holds one sample for every 50 positions of dataLengthMax. A touch sets checkDataIndex,
 * reports the picked value to the listener and invalidates the view. The next onDrawContent then
 * draws a crosshair through that sample.
 */
package com.synonix.capanalyzer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.synonix.lib.ui.EsyGridBgView;

import java.util.ArrayList;

public class ViewMicrowaveCalibration extends EsyGridBgView
{
    /**
     * Readings drawn left to right; each is scaled so 0 sits on the bottom edge and 4095 on the
     * top.
     */
    public ArrayList<Integer> dataList;
    public int dataLengthMax;
    /**
     * Picked sample index, or -1 when nothing is picked; onTouchEvent sets it and onDrawContent
     * reads it to draw the crosshair.
     */
    public int checkDataIndex;
    public OnCheckDataChangedListener onCheckDataChangedListener;

    {
        dataList = new ArrayList<>();
        checkDataIndex = -1;
        onCheckDataChangedListener = null;
    }

    /**
     * Receives the picked index and its value on each down or move touch; both are -1 when
     * dataList is empty.
     */
    interface OnCheckDataChangedListener
    {
        void onCheckDataChanged(int index, int value);
    }

    public ViewMicrowaveCalibration(Context context)
    {
        super(context);
    }

    public ViewMicrowaveCalibration(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ViewMicrowaveCalibration(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public ViewMicrowaveCalibration(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onDrawContent(Canvas canvas)
    {
        if (dataList.isEmpty())
            return;

        // Pixels between consecutive samples, for example 720 / 1800 * 50 = 20 for a width of 720
        // and a dataLengthMax of 1801. It must match the step in onTouchEvent so that a touch
        // lands on the sample drawn under it.
        float dataStep = getWidth() * 1.0f / (dataLengthMax - 1) * 50;
        Path path = new Path();
        // Starting at the bottom-left corner makes the stroked outline rise from the baseline to
        // the first sample, and lets the same path later be closed into the fill.
        path.moveTo(0, getHeight() - 1);
        float pointX = 0;
        for (int i = 0; i < dataList.size(); i++)
        {
            float pointY = getHeight() * (1.0f - dataList.get(i) / 4095.0f);
            path.lineTo(pointX, pointY);
            pointX += dataStep;
        }
        Paint paint = new Paint();
        paint.setARGB(255, 17, 125, 187);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        canvas.drawPath(path, paint);

        // After the stroke, the path drops to the baseline under the last sample and is closed, so
        // the translucent fill covers the area under the curve. The x is pointX - dataStep because
        // pointX has already moved one step past that sample.
        path.lineTo(pointX - dataStep, getHeight() - 1);
        path.close();
        paint = new Paint();
        paint.setARGB(20, 78, 133, 193);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        canvas.drawPath(path, paint);

        if (!dataList.isEmpty())
        {
            // The fill paint is reused with full alpha, so the end marker is a solid dot whose
            // radius is 1% of the height.
            paint.setARGB(255, 17, 125, 187);
            canvas.drawCircle(
                    pointX - dataStep,
                    getHeight() * (1.0f - dataList.get(dataList.size() - 1) / 4095.0f),
                    getHeight() * 0.01f,
                    paint);
        }

        // Crosshair: a vertical line at the picked sample's x and a horizontal line at its level.
        if (checkDataIndex != -1)
        {
            path = new Path();
            path.moveTo(checkDataIndex * dataStep, 0);
            path.lineTo(checkDataIndex * dataStep, getHeight() - 1);

            path.moveTo(0, getHeight() * (1.0f - dataList.get(checkDataIndex) / 4095.0f));
            path.lineTo(getWidth() - 1, getHeight() * (1.0f - dataList.get(checkDataIndex) / 4095.0f));

            paint = new Paint();
            paint.setARGB(255, 17, 125, 187);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only down and move events update the pick, so dragging slides it. Returning true for
        // every event keeps the gesture's later events coming to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN ||
                event.getAction() == MotionEvent.ACTION_MOVE)
        {
            if (!dataList.isEmpty())
            {
                // Maps the touch x to a sample index, clamped to 0..size-1. Samples are 50 apart
                // in dataLengthMax, as drawn: a width of 1000 and a dataLengthMax of 5001 give a
                // step of 10, so x = 235 selects index 23.
                float dataStep = getWidth() * 1.0f / (dataLengthMax - 1) * 50;
                checkDataIndex = (int) (event.getX() / dataStep);
                if (checkDataIndex >= dataList.size())
                    checkDataIndex = dataList.size() - 1;
                if (checkDataIndex < 0)
                    checkDataIndex = 0;
            }
            else
            {
                checkDataIndex = -1;
            }

            if (onCheckDataChangedListener != null)
            {
                onCheckDataChangedListener.onCheckDataChanged(
                        checkDataIndex,
                        checkDataIndex != -1 ? dataList.get(checkDataIndex) : -1);
            }
            // Redraw so the crosshair follows the pick.
            invalidate();
        }
        return true;
    }
}
