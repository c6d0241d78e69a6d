/*
 * Animates vector glyphs in two overlapping phases timed by the uptime clock. Each onDraw measures
 * the time elapsed since startTime, draws each glyph's trace up to its current phase and its fill
 * at the current opacity, then reschedules itself until the duration ends. Settings come from XML
 * attributes in the constructor or from setters. rebuildGlyphData turns the glyph strings into
 * paths scaled into the view, plus their longest contour lengths, which onDraw reads. It runs on
 * every size change, but setters leave it to the caller.
 */
package com.jaredrummler.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.SystemClock;
import android.support.v4.graphics.PathParser;
import android.util.AttributeSet;
import android.view.View;

import com.jaredrummler.android.svg.Attributes.Styleable;

/**
 * Draws glyphs given as SVG path data in a viewport, fitted into the view and centred. Once
 * started ({@link #start()}) a marker runs along each glyph's outlines leaving a faint trace (the
 * glyphs start one after another within the trace time), then the glyphs fill in while the trace
 * fades. Nothing is drawn before it starts; {@link #setToFinishedFrame()} shows the finished frame.
 */
public class AnimatedSvgView extends View {

  private float viewportWidth;
  private float viewportHeight;
  private int traceTime;
  private int traceTimePerGlyph;
  private int fillStart;
  private int fillTime;
  private int markerLength;
  private String[] glyphStrings;
  private int[] traceColors;
  private int[] traceResidueColors;
  private int[] fillColors;

  /**
   * The array starts empty rather than null, so onDraw draws nothing before glyphs are parsed.
   * paths and lengths are always replaced together and share indexes.
   */
  private Path[] paths = new Path[0];
  private float[] lengths;
  /**
   * Long.MIN_VALUE marks "not started", and onDraw returns early on it.
   */
  private long startTime = Long.MIN_VALUE;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path segment = new Path();

  public AnimatedSvgView(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(attrs, Styleable.AnimatedSvgView);
    viewportWidth = a.getInt(Styleable.AnimatedSvgView_animatedSvgImageSizeX, 512);
    viewportHeight = a.getInt(Styleable.AnimatedSvgView_animatedSvgImageSizeY, 512);
    traceTime = a.getInt(Styleable.AnimatedSvgView_animatedSvgTraceTime, 2000);
    traceTimePerGlyph = a.getInt(Styleable.AnimatedSvgView_animatedSvgTraceTimePerGlyph, 1000);
    fillStart = a.getInt(Styleable.AnimatedSvgView_animatedSvgFillStart, 1200);
    fillTime = a.getInt(Styleable.AnimatedSvgView_animatedSvgFillTime, 1000);
    // The marker length is subtracted from distances measured on the transformed paths, so it is
    // in view pixels, not viewport units.
    markerLength = a.getInt(Styleable.AnimatedSvgView_animatedSvgTraceMarkerLength, 16);
    int id = a.getResourceId(Styleable.AnimatedSvgView_animatedSvgGlyphStrings, 0);
    // Without a glyph resource glyphStrings stays null, which rebuildGlyphData treats as zero
    // glyphs.
    glyphStrings = id == 0 ? null : getResources().getStringArray(id);
    traceColors = colors(a, Styleable.AnimatedSvgView_animatedSvgTraceColors);
    traceResidueColors = colors(a, Styleable.AnimatedSvgView_animatedSvgTraceResidueColors);
    fillColors = colors(a, Styleable.AnimatedSvgView_animatedSvgFillColors);
    a.recycle();
    // The stroke is 2dp wide, so at a density of 3 the trace is 6 pixels wide.
    paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    // This runs before layout, while width and height are still 0. onSizeChanged rebuilds the
    // glyphs once the real size is known.
    rebuildGlyphData();
  }

  /** The colours of the array resource the attribute points at, or null. */
  private int[] colors(TypedArray a, int index) {
    int id = a.getResourceId(index, 0);
    if (id == 0) {
      return null;
    }
    // Each entry is read as a colour, or 0 where it isn't one. The TypedArray is recycled once
    // copied.
    TypedArray array = getResources().obtainTypedArray(id);
    int[] colors = new int[array.length()];
    for (int i = 0; i < colors.length; i++) {
      colors[i] = array.getColor(i, 0);
    }
    array.recycle();
    return colors;
  }

  /** The size of the area the path data is drawn in; see {@link #rebuildGlyphData()}. */
  public void setViewportSize(float width, float height) {
    viewportWidth = width;
    viewportHeight = height;
  }

  /** One SVG path data string per glyph; see {@link #rebuildGlyphData()}. */
  public void setGlyphStrings(String... glyphStrings) {
    this.glyphStrings = glyphStrings;
  }

  /** The fill colour, per glyph. */
  public void setFillColors(int... colors) {
    fillColors = colors;
  }

  /** Starts the animation from the beginning. */
  public void start() {
    startTime = SystemClock.uptimeMillis();
    invalidate();
  }

  /** Shows the finished frame. */
  public void setToFinishedFrame() {
    // Backdating the start by the full duration makes the next onDraw land on the end frame, where
    // time is no longer below the duration and no redraw is posted.
    startTime = SystemClock.uptimeMillis() - getDuration();
    invalidate();
  }

  private long getDuration() {
    // The trace ends at traceTime and the fill at fillStart + fillTime. With the defaults that is
    // max(2000, 2200) = 2200 ms.
    return Math.max(traceTime, fillStart + fillTime);
  }

  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    rebuildGlyphData();
  }

  /** Parses the glyphs and fits them into the view; call it after changing what is drawn. */
  public void rebuildGlyphData() {
    int count = glyphStrings == null ? 0 : glyphStrings.length;
    // Taking the smaller ratio keeps the viewport's aspect. For example, a 1024x512 view with a
    // 512x512 viewport gives scale 1, and the translate below centres it with 256 px on each side
    // and 0 above and below.
    float scale = Math.min(getWidth() / viewportWidth, getHeight() / viewportHeight);
    Matrix matrix = new Matrix();
    matrix.setScale(scale, scale);
    matrix.postTranslate(
        (getWidth() - viewportWidth * scale) / 2, (getHeight() - viewportHeight * scale) / 2);
    paths = new Path[count];
    lengths = new float[count];
    for (int i = 0; i < count; i++) {
      paths[i] = PathParser.createPathFromPathData(glyphStrings[i]);
      paths[i].transform(matrix);
      // the longest outline sets how far the marker runs
      PathMeasure measure = new PathMeasure(paths[i], false);
      // The do/while measures the first contour before nextContour moves on, so a path with a
      // single contour is still measured.
      do {
        lengths[i] = Math.max(lengths[i], measure.getLength());
      } while (measure.nextContour());
    }
    invalidate();
  }

  private static int color(int[] colors, int index, int fallback) {
    // Glyphs past the end of the array reuse its last colour: with {red, blue}, glyph 3 gets blue.
    // A null or empty array gives the fallback.
    return colors == null || colors.length == 0
        ? fallback : colors[Math.min(index, colors.length - 1)];
  }

  private static float clamp(float value) {
    // Keeps phases in [0, 1]: times before a phase starts give 0, and times after it ends give 1.
    return Math.max(0, Math.min(1, value));
  }

  @Override protected void onDraw(Canvas canvas) {
    if (startTime == Long.MIN_VALUE) {
      return;
    }
    long time = SystemClock.uptimeMillis() - startTime;
    // With the defaults, at 1700 ms the fill is (1700 - 1200) / 1000 = 0.5.
    float fill = clamp((time - fillStart) / (float) fillTime);
    int count = paths.length;
    for (int i = 0; i < count; i++) {
      // Glyph starts are spread evenly over traceTime - traceTimePerGlyph so that the last glyph
      // finishes at traceTime. With the defaults and 3 glyphs they start at 0, 500 and 1000 ms. A
      // single glyph starts at 0, which avoids dividing by zero.
      long glyphStart = count > 1 ? (traceTime - traceTimePerGlyph) * i / (count - 1) : 0;
      float phase = clamp((time - glyphStart) / (float) traceTimePerGlyph);
      // This distance is in pixels along the path, because lengths were measured after the
      // transform.
      float distance = phase * lengths[i];
      int fillColor = color(fillColors, i, Color.BLACK);
      paint.setStyle(Paint.Style.STROKE);
      // The trace is drawn only until the fill is complete, and it fades out as the fill rises.
      if (fill < 1) {
        int traceColor = color(traceColors, i, fillColor);
        // The residue colour falls back to the trace colour with its alpha bits masked down, and
        // the trace colour in turn falls back to the fill colour.
        paint.setColor(color(traceResidueColors, i, traceColor & 0x32ffffff));
        // setColor resets alpha from the colour, so the fade has to be applied after it. For
        // example, an alpha of 200 at fill 0.25 becomes 150.
        paint.setAlpha((int) (paint.getAlpha() * (1 - fill)));
        drawSegment(canvas, i, 0, distance);
        // The bright marker shows only while this glyph is part-way through its trace.
        if (phase > 0 && phase < 1) {
          paint.setColor(traceColor);
          drawSegment(canvas, i, distance - markerLength, distance);
        }
      }
      if (fill > 0) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        // The fill's alpha grows with the fill, so at 0.5 an opaque colour is drawn with alpha
        // 127.
        paint.setAlpha((int) (paint.getAlpha() * fill));
        canvas.drawPath(paths[i], paint);
      }
    }
    // Redraws on the next frame until the full duration has passed. After that the last frame
    // stays until something invalidates the view.
    if (time < getDuration()) {
      postInvalidateOnAnimation();
    }
  }

  /** Draws the part of each of the glyph's outlines between the two distances. */
  private void drawSegment(Canvas canvas, int glyph, float start, float end) {
    // segment is shared across calls, so it is reset first.
    segment.reset();
    PathMeasure measure = new PathMeasure(paths[glyph], false);
    do {
      // Each contour is cut at the same distances from its own start, so all outlines of a glyph
      // trace together. startWithMoveTo keeps the pieces from joining up.
      measure.getSegment(start, end, segment, true);
    } while (measure.nextContour());
    canvas.drawPath(segment, paint);
  }
}
