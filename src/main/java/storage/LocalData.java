/*
 * Reads and seeds one private SharedPreferences file: load returns every stored entry, and
 * initialize writes the three default ints asynchronously through apply.
 */
package storage;

import android.content.Context;

import java.util.Map;

/**
 * The saved settings ("savedata") that GameActivity reads at each start.
 */
public class LocalData {
    private static final String NAME = "savedata";

    public static Map<String, ?> load(Context context) {
        // Before initialize or any save, the returned map has no entries.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getAll();
    }

    /**
     * Seeds the defaults: sounds on, keep-screen-on off, Latin letters.
     */
    public static void initialize(Context context) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
                .putInt("sounds", 1)
                .putInt("sscreenon", 0)
                .putInt("letters", 0)
                .apply();
    }
}
