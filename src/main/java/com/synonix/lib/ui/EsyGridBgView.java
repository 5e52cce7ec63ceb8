/*
 * Draws a light gray grid of one-pixel lines and a border rectangle, then calls onDrawContent so a
 * subclass paints over them. The drawHLine and drawVLine flags switch off the inner horizontal or
 * vertical lines, while the border is always drawn.
 */
package com.synonix.lib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a light grid background and a border, then the subclass content through onDrawContent.
 */
public class EsyGridBgView extends View {
    /**
     * Inner lines are drawn for i from 1 to count minus 1, so 8 rows give 7 horizontal lines and
     * 10 columns give 9 vertical ones.
     */
    private static final int GRID_ROWS = 8;
    private static final int GRID_COLUMNS = 10;

    /**
     * Read in onDraw, so subclasses may change them after the constructor.
     */
    protected boolean drawHLine = true;
    protected boolean drawVLine = true;

    private final Paint gridPaint = new Paint();

    public EsyGridBgView(Context context) {
        super(context);
        initPaint();
    }

    public EsyGridBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public EsyGridBgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public EsyGridBgView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    private void initPaint() {
        gridPaint.setColor(Color.rgb(220, 220, 220));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Taking one less than the size keeps the right and bottom border on the last pixel. For
        // example, a view 201 px wide gives width 200 and vertical lines at x = 20, 40, ..., 180.
        float width = getWidth() - 1;
        float height = getHeight() - 1;
        if (drawHLine) {
            for (int i = 1; i < GRID_ROWS; i++) {
                float y = height * i / GRID_ROWS;
                canvas.drawLine(0, y, width, y, gridPaint);
            }
        }
        if (drawVLine) {
            for (int i = 1; i < GRID_COLUMNS; i++) {
                float x = width * i / GRID_COLUMNS;
                canvas.drawLine(x, 0, x, height, gridPaint);
            }
        }
        canvas.drawRect(0, 0, width, height, gridPaint);
        // Called last, after the border, so whatever is drawn here lies over the grid.
        onDrawContent(canvas);
    }

    /**
     * Draws the view content over the grid; empty here.
     */
    public void onDrawContent(Canvas canvas) {
    }
}
