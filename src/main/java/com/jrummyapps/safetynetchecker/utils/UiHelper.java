/*
 * Static UI helpers: reading a raw resource into a string, resolving a theme color attribute, and
 * showing a message as a Snackbar in MainActivity or a toast anywhere else.
 */
package com.jrummyapps.safetynetchecker.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.widget.TextView;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.util.IoUtils;
import com.jrummyapps.android.util.Toaster;
import com.jrummyapps.safetynetchecker.R;
import com.jrummyapps.safetynetchecker.activities.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UiHelper {

  /**
   * Returns null if copying fails. The bytes are decoded with the platform default charset.
   */
  public static String readRawResource(int res) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    InputStream inputStream = AppContext.getAppContext().getResources().openRawResource(res);
    try {
      IoUtils.copy(inputStream, baos);
    } catch (IOException ignored) {
      return null;
    } finally {
      IoUtils.closeQuietly(baos);
      IoUtils.closeQuietly(inputStream);
    }
    return baos.toString();
  }

  public static int getThemeColor(Context context, @AttrRes int attr, @ColorInt int defaultColor) {
    // The one-element array makes attr index 0, and defaultColor is used when the theme does not
    // define it. The finally block recycles the TypedArray even when getColor throws.
    TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{attr});
    try {
      return ta.getColor(0, defaultColor);
    } finally {
      ta.recycle();
    }
  }

  public static void showMessageRes(Context context, @StringRes int stringRes) {
    showMessage(context, context.getString(stringRes));
  }

  public static void showMessage(Context context, String message) {
    // Only MainActivity gets a Snackbar, anchored to its main_content view with the text forced to
    // white; other activities and contexts get a toast.
    if (context instanceof MainActivity) { // if is main activity then shows snackbar
      MainActivity activity = (MainActivity) context;
      Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.main_content),
              message, Snackbar.LENGTH_LONG);
      ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
      snackbar.show();
    } else {
      Toaster.show(message);
    }
  }
}
