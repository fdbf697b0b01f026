/*
 * Writes the given cutout mode straight into the passed layout parameters, changing that object in
 * place.
 */
package app.game;

import android.view.WindowManager;

/**
 * Lets the window draw into the display cutout area (API 28 and up).
 */
public class CutoutHelper {
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams attributes, int mode) {
        attributes.layoutInDisplayCutoutMode = mode;
    }
}
