/*
 * Each frame is computed from the uptime clock alone, with no animator: onDraw derives the arc's
 * start angle and sweep from the current time and asks for another frame, so the motion goes on
 * while frames keep being drawn.
 */
package com.jrummyapps.android.widget.cpb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.jrummyapps.android.theme.ResourceManager;

/**
 * An indeterminate progress circle in the accent colour: an arc that turns while it grows and
 * shrinks. It redraws itself for as long as it is shown.
 */
public class CircularProgressBar extends View {

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF bounds = new RectF();

  public CircularProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    paint.setColor(ResourceManager.getInstance(context).getAccentColor());
  }

  @Override protected void onDraw(Canvas canvas) {
    // The arc is fitted inside the view with half the stroke width to spare, so the stroke is not
    // clipped. Example: 100x60 px with an 8 px stroke gives a 52 px square placed at 24,4.
    float inset = paint.getStrokeWidth() / 2;
    float size = Math.min(getWidth(), getHeight()) - 2 * inset;
    bounds.set(0, 0, size, size);
    bounds.offset((getWidth() - size) / 2, (getHeight() - size) / 2);
    long time = SystemClock.uptimeMillis();
    // one turn in 1.5 s; the arc spans 20 to 270 degrees and back every 2 s
    float start = time % 1500 * 360 / 1500f;
    // The sine runs from 0 to pi over each 2 s: the sweep is 20 degrees at the start, 270 at 1 s,
    // and back to 20 at 2 s.
    float sweep = 20 + 250 * (float) Math.sin(Math.PI * (time % 2000) / 2000);
    canvas.drawArc(bounds, start, sweep, false, paint);
    // Schedules the next frame; without it the arc would stand still.
    postInvalidateOnAnimation();
  }
}
