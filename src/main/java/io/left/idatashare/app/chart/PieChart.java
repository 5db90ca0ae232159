/*
 * Draws a round chart: a full disc in the background colour, then a clockwise wedge from 12
 * o'clock sized by a percentage. setPercentage stores the value as a fraction and posts a redraw
 * to the main looper, so callers on any thread can update it. onDraw reads that fraction on each
 * draw.
 */
package io.left.idatashare.app.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import io.left.idatashare.R;

public class PieChart extends View {

    private Paint progressPaint;
    private Paint backgroundPaint;
    private RectF arcBounds;
    /**
     * Holds a fraction, not a percent: setPercentage(25) leaves 0.25 here, and 0 means no wedge is
     * drawn.
     */
    private float percentage = 0;
    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public PieChart(Context context) {
        super(context);
        initPaints();
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    // Set up all the default values for various Paint objects and others
    private void initPaints()
    {

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(ContextCompat.getColor(getContext(), R.color.gray));
        progressPaint.setStyle(Paint.Style.FILL);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.btn_color));
        backgroundPaint.setStyle(Paint.Style.FILL);

        arcBounds = new RectF();
        // Clears the skip-drawing flag so onDraw is called for this view.
        setWillNotDraw(false);
        setWillNotCacheDrawing(false);

    }
    // Draw an arc using Canvas to show the Progress.
    @Override
    protected void onDraw(final Canvas canvas)
    {
        super.onDraw(canvas);
        // Only the width sets the size, so a view shorter than it is wide clips the bottom of the
        // circle.
        int diameter = getWidth();
        int paddingLeft = 0;
        int paddingTop = 0;

        // Square bounds starting at the top-left corner, as wide as the view
        arcBounds.set(
                paddingLeft, paddingTop,
                diameter + paddingLeft, diameter + paddingTop);

        // A full 360-degree sweep fills the whole disc, which reads as the unused part of the
        // chart.
        canvas.drawArc(arcBounds,
                -90, 360 ,
                true, backgroundPaint);

        Log.e("ContentValues", "onDraw: "+(360 * percentage ));

        if (percentage != 0) {
            // Draw the arc according to the percentage to represent as progress.
            progressPaint.setColor(ContextCompat.getColor(getContext(), R.color.messages_fab_color));
            // Example: 0.25 gives a 90-degree sweep from -90 (top) to 0 (3 o'clock); useCenter
            // true makes it a wedge, not a thin arc.
            canvas.drawArc(arcBounds,
                    -90, ( 360 * percentage ),
                    true, progressPaint);
        }
    }

    public void setPercentage(final float percentage) {
        // There is no clamping: 40 becomes 0.4, and a value above 100 gives a sweep of 360 degrees
        // or more, which drawArc draws as a full disc.
        this.percentage =  percentage/100f;
        // invalidate must run on the UI thread, so the call is posted there instead of made
        // directly.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }
}
