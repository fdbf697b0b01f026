/*
 * Exposes a native bitmap flood fill from the jnibitmap library.
 */
package com.elmero.kids;

import android.graphics.Bitmap;

abstract class JniBitmap {
  static {
    System.loadLibrary("jnibitmap");
  }
  public static native void floodFill(Bitmap bitmap, int x, int y, int newColor, int tolerance);
}
