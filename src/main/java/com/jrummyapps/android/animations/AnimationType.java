/*
 * Defines canned property animations for a view. In values(), each constant maps to keyframe
 * holders for scale, translation, rotation or alpha. Composer sets the pivot and duration, then
 * starts one ObjectAnimator on the view, and playOn on the enum uses a Composer with the default
 * duration. Values are read from the view at play time, so translations scale with screen density
 * and SLIDE_IN_UP needs a parent.
 */
package com.jrummyapps.android.animations;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/** Attention and entrance animations of a view; each ends with the view as it was. */
public enum AnimationType {
  PULSE, RUBBER_BAND, SHAKE, SWING, BOUNCE, TADA, WAVE, SLIDE_IN_UP;

  /** Plays the animation on the view for one second. */
  public void playOn(View view) {
    composer().playOn(view);
  }

  public Composer composer() {
    return new Composer(this);
  }

  private static PropertyValuesHolder of(android.util.Property<View, Float> property, float... values) {
    return PropertyValuesHolder.ofFloat(property, values);
  }

  PropertyValuesHolder[] values(View view) {
    // Pixel distances are written in dp and multiplied by density, so SHAKE's 10 dp is 30 px at
    // density 3.
    float dp = view.getResources().getDisplayMetrics().density;
    switch (this) {
      case PULSE:
        // Keyframes are spread evenly over the duration, so PULSE peaks at 1.1 at 500 ms of 1000.
        return new PropertyValuesHolder[] {
            of(View.SCALE_X, 1, 1.1f, 1), of(View.SCALE_Y, 1, 1.1f, 1)};
      case RUBBER_BAND:
        return new PropertyValuesHolder[] {
            of(View.SCALE_X, 1, 1.25f, .75f, 1.15f, 1), of(View.SCALE_Y, 1, .75f, 1.25f, .85f, 1)};
      case SHAKE:
        return new PropertyValuesHolder[] {
            of(View.TRANSLATION_X, 0, 10 * dp, -10 * dp, 10 * dp, -10 * dp, 6 * dp, -6 * dp, 2 * dp, 0)};
      case SWING:
        return new PropertyValuesHolder[] {of(View.ROTATION, 0, 10, -10, 6, -6, 3, -3, 0)};
      case BOUNCE:
        return new PropertyValuesHolder[] {of(View.TRANSLATION_Y, 0, 0, -12 * dp, 0, -6 * dp, 0, 0)};
      case TADA:
        return new PropertyValuesHolder[] {
            of(View.SCALE_X, 1, .9f, .9f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1),
            of(View.SCALE_Y, 1, .9f, .9f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1),
            of(View.ROTATION, 0, -3, -3, 3, -3, 3, -3, 3, -3, 0)};
      case WAVE:
        // WAVE starts tilted at 12 degrees rather than 0, so the view jumps to that angle when it
        // begins.
        return new PropertyValuesHolder[] {of(View.ROTATION, 12, -12, 3, -3, 0)};
      default:
        // SLIDE_IN_UP: rises from below the parent's bottom edge while fading in
        View parent = (View) view.getParent();
        return new PropertyValuesHolder[] {
            of(View.ALPHA, 0, 1), of(View.TRANSLATION_Y, parent.getHeight() - view.getTop(), 0)};
    }
  }

  /** Plays an animation with a chosen duration. */
  public static final class Composer {

    private final AnimationType type;
    /**
     * Duration in milliseconds.
     */
    private long duration = 1000;

    Composer(AnimationType type) {
      this.type = type;
    }

    public Composer duration(long millis) {
      duration = millis;
      return this;
    }

    public void playOn(View view) {
      // WAVE swings about the bottom centre, all others work about the centre.
      view.setPivotX(view.getWidth() / 2f);
      // Pivots come from the current size, so a view not yet laid out has width and height 0 and
      // pivots at its top-left corner. The pivot stays set after the animation.
      view.setPivotY(type == WAVE ? view.getHeight() : view.getHeight() / 2f);
      ObjectAnimator.ofPropertyValuesHolder(view, type.values(view)).setDuration(duration).start();
    }
  }
}
