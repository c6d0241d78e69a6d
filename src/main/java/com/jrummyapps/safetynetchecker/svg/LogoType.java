/*
 * Gives each picture a viewport size, fill colours and SVG path strings, and applyTo pushes all of
 * them onto an AnimatedSvgView. A constant's colour at index i fills its glyph string at index i,
 * so both arrays have the same length in every constant. The arrays are stored as given and shared
 * by every view the constant is applied to, so changing one would change every later drawing.
 */
package com.jrummyapps.safetynetchecker.svg;

import android.graphics.Color;

import com.jaredrummler.android.widget.AnimatedSvgView;

/**
 * The pictures the result screens draw: plain placeholder shapes as SVG path data, one fill colour
 * per glyph. A pass is green, a fail red.
 */
public enum LogoType {

  /** An orange box under a brown lid. */
  BUSYBOX_CHECK_LOGO(100, 100, new int[]{0xFFFF9800, 0xFF795548},
      "M14,34H86V92H14Z", "M8,14H92V30H8Z"),
  /** Two grey blocks in place of a word. */
  BUSYBOX_CHECK_TEXT(240, 40, new int[]{0xFF757575, 0xFF757575},
      "M0,8H110V32H0Z", "M120,8H240V32H120Z"),
  /** A white check mark in a green circle. */
  ROOT_ENABLED_LOGO(100, 100, new int[]{0xFF4CAF50, Color.WHITE},
      "M50,2A48,48 0 1,1 50,98A48,48 0 1,1 50,2Z", "M24,52L32,44L44,56L70,30L78,38L44,72Z"),
  /** A white cross in a red circle. */
  ROOT_DISABLED_LOGO(100, 100, new int[]{0xFFF44336, Color.WHITE},
      "M50,2A48,48 0 1,1 50,98A48,48 0 1,1 50,2Z", "M30,38L38,30L70,62L62,70Z M62,30L70,38L38,70L30,62Z"),
  /** Three grey blocks in place of words. */
  ROOT_CHECK_TEXT(240, 40, new int[]{0xFF757575, 0xFF757575, 0xFF757575},
      "M0,8H70V32H0Z", "M80,8H150V32H80Z", "M160,8H240V32H160Z");

  private final float width;
  private final float height;
  private final int[] colors;
  private final String[] glyphs;

  /**
   * The glyph strings come last as varargs, so each constant can list any number of paths after
   * its colours.
   */
  LogoType(float width, float height, int[] colors, String... glyphs) {
    this.width = width;
    this.height = height;
    this.colors = colors;
    this.glyphs = glyphs;
  }

  /**
   * Sets this picture on the view; its {@code start()} or {@code setToFinishedFrame()} draws it.
   */
  public void applyTo(AnimatedSvgView view) {
    // The viewport, glyphs and colours are all set before rebuildGlyphData is called, so the
    // rebuild sees the values for this picture and not those of one applied earlier.
    view.setViewportSize(width, height);
    view.setGlyphStrings(glyphs);
    view.setFillColors(colors);
    view.rebuildGlyphData();
  }
}
