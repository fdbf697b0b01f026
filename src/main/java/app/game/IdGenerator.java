/*
 * Hands out view ids from the platform's generator, which keeps them apart from ids in resources.
 */
package app.game;

import android.view.View;

/**
 * Unique ids for views built in code, for RelativeLayout rules.
 */
public class IdGenerator {
    public static int next() {
        return View.generateViewId();
    }
}
