// Stand-in for the image library's app icon loader (minified as com.d.a.b_2): draws the icon the
// PackageManager gives into a Bitmap.
package com.d.a;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class b_2 {

  private final PackageManager pm;
  private final int defaultSize;

  private b_2(Context context) {
    pm = context.getPackageManager();
    defaultSize = (int) (48 * context.getResources().getDisplayMetrics().density);
  }

  public static b_2 a(Context context) {
    return new b_2(context);
  }

  /** @return the app's icon as a Bitmap */
  public Bitmap a(ApplicationInfo info) {
    Drawable icon = info.loadIcon(pm);
    int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : defaultSize;
    int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : defaultSize;
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    icon.setBounds(0, 0, w, h);
    icon.draw(new Canvas(bitmap));
    return bitmap;
  }
}
