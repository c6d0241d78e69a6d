/*
 * Animates a view's height to show or hide it, and rotates a view about its centre. expand
 * measures the content height, starts from zero and grows, while collapse shrinks from the current
 * measured height and then hides the view. Both set their duration to one millisecond per
 * density-independent pixel of height.
 */
package com.jrummyapps.android.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

public class ViewAnimations {

	/**
	 * The parent must already have been laid out, because its width sets the exact width used for
	 * measuring.
	 */
	public static void expand(final View view) {
		// As wide as the parent, as tall as the content needs.
		view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int measuredHeight = view.getMeasuredHeight();

		// The height is set to 0 before making the view visible, so it does not flash at full size
		// before the animation starts.
		view.getLayoutParams().height = 0;
		view.setVisibility(View.VISIBLE);
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// On the last frame the height becomes WRAP_CONTENT, so the view can still resize
				// later if its content changes.
				view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (measuredHeight * interpolatedTime);
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// Height in pixels divided by density gives dp, so 300 px at density 2 runs for 150 ms.
		animation.setDuration((int) (measuredHeight / view.getContext().getResources().getDisplayMetrics().density));
		view.startAnimation(animation);
	}

	public static void collapse(final View view) {
		final int measuredHeight = view.getMeasuredHeight();

		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					// At the end the view is set GONE, so its layout height stays at the last
					// value computed, not zero.
					view.setVisibility(View.GONE);
				} else {
					view.getLayoutParams().height = measuredHeight - (int) (measuredHeight * interpolatedTime);
					view.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		animation.setDuration((int) (measuredHeight / view.getContext().getResources().getDisplayMetrics().density));
		view.startAnimation(animation);
	}

	public static void rotate(View view, float fromDegrees, float toDegrees, int duration) {
		// Both pivots at 0.5 relative to the view rotate it about its centre. setFillAfter keeps
		// it at toDegrees once the animation ends.
		RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(duration);
		animation.setFillAfter(true);
		view.startAnimation(animation);
	}

}
