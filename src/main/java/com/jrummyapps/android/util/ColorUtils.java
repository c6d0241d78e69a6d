package com.jrummyapps.android.util;

import android.graphics.Color;

// ----------------------------------------------------------------------------------------------------
// Class extends graphics.Color to obtain already defined colors
// 
// R = 0	G = 0	B = 0 ... black
// R = 255	G = 255	B = 255 ... white
// ----------------------------------------------------------------------------------------------------
public class ColorUtils extends Color {

	// ----------------------------------------------------------------------------------------------------
	// Replace the alpha of a color
	// py is the new alpha between 0.0 and 1.0
	// ----------------------------------------------------------------------------------------------------
	public static int withAlpha(int clRGB, float py) {
		// The RGB bits are kept and the alpha is replaced by 255 * py, truncated. For example, py
		// 0.5 gives alpha 127 (0x7F).
		return (clRGB & 0x00FFFFFF) | (((int) ((255.0f) * py)) << 24);
	}

	// ----------------------------------------------------------------------------------------------------
	// Color mixing
	//
	// px is proportion of c2 in the color mixture.
	// ----------------------------------------------------------------------------------------------------
	public static int blend(float px, int c1, int c2) {
		// Each channel is weighted by px toward c2. For example, red 200 in c1 and 100 in c2 at px
		// 0.25 gives 0.25*100 + 0.75*200 = 175. Alpha is not blended; rgb() yields an opaque
		// color.
		return ColorUtils.rgb(
				          (int) Math.abs((red(c2) * px) + (red(c1) * (1 - px))),     // MixColorRed
				          (int) Math.abs((green(c2) * px) + (green(c1) * (1 - px))), // MixColorGreen
				          (int) Math.abs((blue(c2) * px) + (blue(c1) * (1 - px)))    // MixColorBlue
		          );
	}

	// ----------------------------------------------------------------------------------------------------
	// Darken a color
	// px is the factor between 0.0 and 1.0 applied to each color channel
	// ----------------------------------------------------------------------------------------------------
	public static int darken(int color, float px) {
		// Each channel is scaled and truncated, so 0.5 turns 255 into 127. A px of 0 gives black
		// with the original alpha.
		return argb(
				           alpha(color),                            // Alpha unchanged
				           Math.max((int) (red(color) * px), 0),    // DarkenRed
				           Math.max((int) (green(color) * px), 0),  // DarkenGreen
				           Math.max((int) (blue(color) * px), 0)    // DarkenBlue
		           );
	}

	// ----------------------------------------------------------------------------------------------------
	// True if the luminance of the color (0.0 is no brightness - 1.0 is full brightness)
	// is at or below the threshold
	// ----------------------------------------------------------------------------------------------------

	public static boolean isDark(int color, double threshold) {
		return android.support.v4.graphics.ColorUtils.calculateLuminance(color) <= threshold;
	}
}
