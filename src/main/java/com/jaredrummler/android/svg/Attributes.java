/*
 * Holds attribute tables as constant arrays of resource ids, each paired with index constants
 * named after its table. An index constant gives an attribute's position within its table's array,
 * so AnimatedSvgView indices span 0 to 10 over 11 entries, FontFamily 0 to 5 over 6, and
 * FontFamilyFont 0 to 2 over 3.
 */
package com.jaredrummler.android.svg;

public final class Attributes {
  public static final class Styleable {
    public static final int[] AnimatedSvgView = new int[] {
      2130772019, 2130772020, 2130772021, 2130772022, 2130772023, 2130772024, 
      2130772025, 2130772026, 2130772027, 2130772028, 2130772029
    };
    /**
     * Indices do not follow declaration order: this one points at the last of the 11 entries,
     * while ImageSizeX points at the first.
     */
    public static final int AnimatedSvgView_animatedSvgFillColors = 10;
    public static final int AnimatedSvgView_animatedSvgFillStart = 4;
    public static final int AnimatedSvgView_animatedSvgFillTime = 5;
    public static final int AnimatedSvgView_animatedSvgGlyphStrings = 6;
    public static final int AnimatedSvgView_animatedSvgImageSizeX = 0;
    public static final int AnimatedSvgView_animatedSvgImageSizeY = 1;
    public static final int AnimatedSvgView_animatedSvgTraceColors = 7;
    public static final int AnimatedSvgView_animatedSvgTraceMarkerLength = 9;
    public static final int AnimatedSvgView_animatedSvgTraceResidueColors = 8;
    public static final int AnimatedSvgView_animatedSvgTraceTime = 2;
    public static final int AnimatedSvgView_animatedSvgTraceTimePerGlyph = 3;
    public static final int[] FontFamily = new int[] {
      2130772259, 2130772260, 2130772261, 2130772262, 2130772263, 2130772264
    };
    /**
     * These are declared before their array but index into FontFamilyFont, not FontFamily.
     */
    public static final int FontFamilyFont_font = 1;
    public static final int FontFamilyFont_fontStyle = 0;
    public static final int FontFamilyFont_fontWeight = 2;
    public static final int[] FontFamilyFont = new int[] {
      2130772265, 2130772266, 2130772267
    };
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 3;
    public static final int FontFamily_fontProviderFetchStrategy = 4;
    public static final int FontFamily_fontProviderFetchTimeout = 5;
    public static final int FontFamily_fontProviderPackage = 1;
    public static final int FontFamily_fontProviderQuery = 2;
  }
}
