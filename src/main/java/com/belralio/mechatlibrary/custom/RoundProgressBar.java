/*
 * Draws an arc that starts at the top and sweeps clockwise by 360 times progress over max degrees.
 * start and stop share the one step Runnable and remove it first, so two chains of ticks never run
 * at once.
 */
package com.belralio.mechatlibrary.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The ring in a voice bubble. start() fills it from empty towards max, one step each tenth of a
 * second, while the recording plays; stop() empties it.
 */
public class RoundProgressBar extends View {

    /**
     * Milliseconds per step; with max given in tenths of a second, progress reaches max just as
     * playback ends.
     */
    private static final long STEP_TIME = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress = 0;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.rgb(33, 150, 243));
    }

    /**
     * @param max the duration in tenths of a second
     */
    public void setMax(int max) {
        this.max = max;
    }

    public void start() {
        removeCallbacks(step);
        progress = 0;
        invalidate();
        postDelayed(step, STEP_TIME);
    }

    public void stop() {
        removeCallbacks(step);
        progress = 0;
        invalidate();
    }

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once max is reached, so the ring stays full until stop or start
            // is called.
            if (progress < max) {
                progress++;
                invalidate();
                postDelayed(this, STEP_TIME);
            }
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the shorter side, and the oval is inset by it so the line stays
        // inside the view; a 100 by 100 view gets a stroke of 10 and an oval from 10 to 90.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        // No ring is drawn when max is zero or less, which keeps the sweep from dividing by zero.
        if (max > 0) {
            canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
        }
    }
}
