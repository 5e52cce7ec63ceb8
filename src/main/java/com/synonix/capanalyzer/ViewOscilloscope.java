/*
 * Draws the current analysis result's sample buffer as a filled trace, and colours the stretches
 * that fall inside the settings' ignore fields differently. When adcSampleActive is 1, it also
 * overlays the detected objects. Drawing and touch handling both read
 * GlobalData.getCurrentAnalysisResult() on each call. A sample's position along the stick is index
 * * stickLength / buffer length. A touch stores a stick position in checkDataX, reports the sample
 * value there and invalidates the view, so the next draw adds a crosshair. Objects are drawn
 * either as high and low level lines between neighbouring ignore fields or as vertical peak and
 * trough boundaries, depending on the work mode and the materials.
 */
package com.synonix.capanalyzer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.synonix.capanalyzer.data.AnalysisResult;
import com.synonix.capanalyzer.data.AnalysisSettings;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.lib.ui.EsyGridBgView;

public class ViewOscilloscope extends EsyGridBgView
{
    public OnCheckDataChangedListener onCheckDataChangedListener;
    /**
     * Cursor position in stick units, the same scale as stickLength and the ignore field points,
     * or -1 for no cursor. onTouchEvent stores only whole numbers here.
     */
    public float checkDataX;

    {
        onCheckDataChangedListener = null;
        checkDataX = -1;
    }

    /**
     * Called on each handled down or move touch with the stick position and the sample value
     * there, or with -1 and -1 when the cursor was cleared.
     */
    interface OnCheckDataChangedListener
    {
        void onCheckDataChanged(float position, float value);
    }

    public ViewOscilloscope(Context context)
    {
        super(context);
        initData();
    }

    public ViewOscilloscope(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initData();
    }

    public ViewOscilloscope(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initData();
    }

    public ViewOscilloscope(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initData();
    }

    /**
     * Clears the inherited drawHLine and drawVLine flags; every constructor calls it after super.
     */
    public void initData()
    {
        drawHLine = false;
        drawVLine = false;
    }

    @Override
    public void onDrawContent(Canvas canvas)
    {
        AnalysisResult analysisResult = GlobalData.getCurrentAnalysisResult();

        Path path = new Path();
        path.moveTo(0, getHeight() - 1);
        float pointX = 0;
        int[] data = analysisResult.sampleBuffer;
        // At least two samples are needed because dataStep divides by length - 1.
        if (data == null || data.length <= 1)
            return;

        int normalFillColor = Color.argb(20, 78, 133, 193);
        int normalStrokeColor = Color.argb(255, 17, 125, 187);
        int ignoreFillColor = Color.argb(30, 229, 145, 79);
        int ignoreStrokeColor = Color.argb(255, 167, 79, 1);
        boolean lastPointIgnore = false;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Pixels per sample, so the first sample sits at x 0 and the last at the right edge.
        float dataStep = getWidth() * 1.0f / (data.length - 1);
        for (int i = 0; i < data.length; i++)
        {
            boolean currentPointIgnore = false;
            // Converts the sample index to a stick position for comparison with the ignore fields:
            // with 1000 samples and a stickLength of 200, sample 500 is at 100. A field includes
            // its start and excludes its end.
            float currentValue = i * 1.0f * analysisResult.settings.stickLength / data.length;
            for (AnalysisSettings.IgnoreField ignoreField : analysisResult.settings.ignoreFieldList)
            {
                if (currentValue >= ignoreField.startPoint && currentValue < ignoreField.endPoint)
                {
                    currentPointIgnore = true;
                    break;
                }
            }
            // Close the current segment and start a new one when the ignore state changes
            if (currentPointIgnore != lastPointIgnore)
            {
                // When the state flips at i > 0, the path so far ends at sample i - 1 (x = pointX
                // - dataStep). It is dropped to the baseline, closed, then filled and stroked in
                // the previous state's colours. The new segment rises from the baseline at that x
                // to sample i - 1, so adjacent segments share it. At i == 0 only the state is
                // recorded, so a trace that begins inside a field gets ignore colours. For
                // example, with stickLength 100, 10 samples and a field 0..20, the flip at sample
                // 2 draws samples 0..1 in orange.
                if (i > 0)
                {
                    path.lineTo(pointX - dataStep, getHeight() - 1);
                    path.close();
                    paint.setStyle(Paint.Style.FILL);
                    if (lastPointIgnore)
                        paint.setColor(ignoreFillColor);
                    else
                        paint.setColor(normalFillColor);
                    canvas.drawPath(path, paint);

                    paint.setStyle(Paint.Style.STROKE);
                    if (lastPointIgnore)
                        paint.setColor(ignoreStrokeColor);
                    else
                        paint.setColor(normalStrokeColor);
                    canvas.drawPath(path, paint);

                    path = new Path();
                    path.moveTo(pointX - dataStep, getHeight() - 1);
                    float pointY = getHeight() * (1.0f - data[i - 1] / 4095.0f);
                    path.lineTo(pointX - dataStep, pointY);
                }

                lastPointIgnore = currentPointIgnore;
            }

            float pointY = getHeight() * (1.0f - data[i] / 4095.0f);
            path.lineTo(pointX, pointY);
            pointX += dataStep;
        }
        // The final segment is closed to the bottom-right corner and drawn in the colours of the
        // state it ended in.
        path.lineTo(getWidth() - 1, getHeight() - 1);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        if (lastPointIgnore)
            paint.setColor(ignoreFillColor);
        else
            paint.setColor(normalFillColor);
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.STROKE);
        if (lastPointIgnore)
            paint.setColor(ignoreStrokeColor);
        else
            paint.setColor(normalStrokeColor);
        canvas.drawPath(path, paint);

        // The object overlays and the crosshair are drawn only when adcSampleActive is 1, the same
        // condition onTouchEvent requires.
        if (analysisResult.adcSampleActive == 1)
        {
            // Level lines are used when the work mode or any configured material is cellulose
            // acetate; otherwise the peak and trough boundaries are drawn.
            boolean drawPureStick =
                    analysisResult.settings.workMode == AnalysisSettings.WORK_MODE_CELLULOSE_ACETATE;
            if (!drawPureStick)
            {
                for (AnalysisSettings.MaterialSettings materialSettings :
                        analysisResult.settings.materialSettingsList)
                {
                    if (materialSettings.type == AnalysisSettings.MaterialSettings.TYPE_CELLULOSE_ACETATE)
                    {
                        drawPureStick = true;
                        break;
                    }
                }
            }

            if (drawPureStick)
            {
                for (int i = 0; i < analysisResult.objectList.size(); i++)
                {
                    AnalysisResult.Object object = analysisResult.objectList.get(i);
                    AnalysisSettings.IgnoreField leftIgnoreField = null;
                    AnalysisSettings.IgnoreField rightIgnoreField = null;
                    // Objects and ignore fields are paired by index. If the first field starts at
                    // position 0, field i lies left of object i and field i + 1 lies right of it.
                    // Otherwise field i - 1 is on the left and field i on the right. A missing
                    // neighbour leaves that side null, and with no ignore fields both sides stay
                    // null.
                    if (!analysisResult.settings.ignoreFieldList.isEmpty())
                    {
                        if (analysisResult.settings.ignoreFieldList.get(0).startPoint
                                == 0)
                        {
                            if (i < analysisResult.settings.ignoreFieldList.size())
                            {
                                leftIgnoreField = analysisResult.settings.ignoreFieldList.get(i);
                            }
                            if (i + 1 >= analysisResult.settings.ignoreFieldList.size())
                            {
                                rightIgnoreField = null;
                            }
                            else
                            {
                                rightIgnoreField =
                                        analysisResult.settings.ignoreFieldList.get(i + 1);
                            }
                        }
                        else
                        {
                            if (i - 1 >= 0 &&
                                    i - 1 < analysisResult.settings.ignoreFieldList.size())
                            {
                                leftIgnoreField =
                                        analysisResult.settings.ignoreFieldList.get(i - 1);
                            }
                            else
                            {
                                leftIgnoreField = null;
                            }
                            if (i >= analysisResult.settings.ignoreFieldList.size())
                            {
                                rightIgnoreField = null;
                            }
                            else
                            {
                                rightIgnoreField = analysisResult.settings.ignoreFieldList.get(i);
                            }
                        }
                    }

                    // Neighbouring fields are scaled from stick positions to pixels by width /
                    // stickLength. With a width of 1000, a stickLength of 200 and a left field
                    // ending at 50, the lines start at x 250. Without neighbours they span 0 to
                    // width - 1.
                    float leftPadding = 0;
                    if (leftIgnoreField != null)
                        leftPadding = getWidth() * leftIgnoreField.endPoint
                                / analysisResult.settings.stickLength;
                    float rightPadding = getWidth() - 1;
                    if (rightIgnoreField != null)
                        rightPadding = getWidth() * rightIgnoreField.startPoint
                                / analysisResult.settings.stickLength;

                    // The object's highValue level is drawn in purple, then its lowValue level in
                    // orange, both on the same 0..4095 scale as the trace.
                    path = new Path();
                    path.moveTo(
                            leftPadding,
                            getHeight() * (1.0f - object.highValue / 4095.0f));
                    path.lineTo(
                            rightPadding,
                            getHeight() * (1.0f - object.highValue / 4095.0f));
                    paint = new Paint();
                    paint.setARGB(255, 139, 18, 174);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setAntiAlias(true);
                    canvas.drawPath(path, paint);

                    path = new Path();
                    path.moveTo(
                            leftPadding,
                            getHeight() * (1.0f - object.lowValue / 4095.0f));
                    path.lineTo(
                            rightPadding,
                            getHeight() * (1.0f - object.lowValue / 4095.0f));
                    paint = new Paint();
                    paint.setARGB(255, 167, 79, 1);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setAntiAlias(true);
                    canvas.drawPath(path, paint);
                }
            }
            else
            {
                path = new Path();
                for (AnalysisResult.Object object : analysisResult.objectList)
                {
                    // peakStart, peakEnd, troughStart and troughEnd are multiplied by dataStep, so
                    // they are sample indices. All peak lines share one purple path and all trough
                    // lines share one orange path.
                    path.moveTo(object.peakStart * dataStep, 0);
                    path.lineTo(object.peakStart * dataStep, getHeight() - 1);
                    path.moveTo(object.peakEnd * dataStep, 0);
                    path.lineTo(object.peakEnd * dataStep, getHeight() - 1);
                }
                paint = new Paint();
                paint.setARGB(255, 139, 18, 174);
                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);
                canvas.drawPath(path, paint);

                path = new Path();
                for (AnalysisResult.Object object : analysisResult.objectList)
                {
                    path.moveTo(object.troughStart * dataStep, 0);
                    path.lineTo(object.troughStart * dataStep, getHeight() - 1);
                    path.moveTo(object.troughEnd * dataStep, 0);
                    path.lineTo(object.troughEnd * dataStep, getHeight() - 1);
                }
                paint = new Paint();
                paint.setARGB(255, 167, 79, 1);
                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);
                canvas.drawPath(path, paint);
            }

            if (checkDataX >= 0)
            {
                path = new Path();
                // The vertical line is placed by stick position, and the horizontal line at the
                // level of the sample at that position. With stickLength 200 and 1000 samples,
                // checkDataX 50 gives x = width / 4 and sample 250.
                path.moveTo(checkDataX * getWidth() / analysisResult.settings.stickLength, 0);
                path.lineTo(checkDataX * getWidth() / analysisResult.settings.stickLength, getHeight() - 1);

                int checkDataIndex = (int) (checkDataX * analysisResult.sampleBuffer.length /
                        analysisResult.settings.stickLength);
                int dataY = analysisResult.sampleBuffer[checkDataIndex];

                path.moveTo(0, getHeight() * (1.0f - dataY / 4095.0f));
                path.lineTo(getWidth() - 1, getHeight() * (1.0f - dataY / 4095.0f));

                paint = new Paint();
                paint.setARGB(255, 17, 125, 187);
                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);
                canvas.drawPath(path, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        AnalysisResult analysisResult = GlobalData.getCurrentAnalysisResult();
        // Touches are consumed but ignored while there is no active sample data.
        if (analysisResult.adcSampleActive != 1 ||
                analysisResult.sampleBuffer == null)
        {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN ||
                event.getAction() == MotionEvent.ACTION_MOVE)
        {
            // A down touch while a cursor is shown clears it, and any other down or move places
            // it. A drag that starts by clearing the cursor therefore places it again on its first
            // move.
            if (event.getAction() == MotionEvent.ACTION_DOWN &&
                    checkDataX >= 0)
            {
                checkDataX = -1;
            }
            else
            {
                // Maps x to a whole stick position clamped to 0..stickLength - 1; with a width of
                // 1000 and a stickLength of 200, x = 612 gives 122.
                checkDataX = (int) (event.getX() * analysisResult.settings.stickLength
                        / getWidth());
                if (checkDataX >= analysisResult.settings.stickLength)
                    checkDataX = analysisResult.settings.stickLength - 1;
                if (checkDataX < 0)
                    checkDataX = 0;
            }

            if (onCheckDataChangedListener != null)
            {
                // The reported value is the sample at the same index that onDrawContent uses for
                // the crosshair.
                onCheckDataChangedListener.onCheckDataChanged(
                        checkDataX,
                        checkDataX >= 0 ? analysisResult.sampleBuffer[(int) (checkDataX
                        * analysisResult.sampleBuffer.length / analysisResult.settings.stickLength)] : -1);
            }
            // Redraw so the crosshair appears, moves or disappears.
            invalidate();
        }

        return true;
    }
}
