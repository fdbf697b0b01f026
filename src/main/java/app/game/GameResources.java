/*
 * Loads, once per GameActivity, the screen size, the shared drawables, the six content lists and
 * the typed arrays of notes and songs, and keeps the settings as public fields for the screens to
 * read. The constructor records the metrics first, then loads icons through loadDrawable's cache.
 * It fills the category lists from array resources, with list 4 as an empty slot, and lets
 * applyAlphabet put the letters in it. List 4 is only rebuilt in applyAlphabet, so applySettings
 * must follow any change of alphabetIndex.
 */
package app.game;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.elmero.kids.GameActivity;
import com.elmero.kids.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Shared screen metrics, drawables, content lists and settings of the running GameActivity.
 * screenWidth is the long side and screenHeight the short side, whatever the orientation.
 */
public class GameResources {

    /**
     * Long side in pixels, 0 until updateMetrics runs; the constructor calls it before anything
     * else.
     */
    public int screenWidth = 0;
    public int screenHeight = 0;
    public Typeface typeface = Typeface.DEFAULT_BOLD;
    // Parsed vectors by resource id; loadDrawable hands out a new drawable from each.
    public final HashMap<Integer, Drawable> drawableCache = new HashMap<>();
    public final HashMap<Integer, Bitmap> bitmapCache = new HashMap<>();

    public VectorDrawableCompat homeIcon;
    public VectorDrawableCompat locomotive;

    /**
     * Six lists: 0, 1, 2 and 5 hold drawable ids, 3 the digit drawables 0-9 and 4 the letters of
     * the chosen alphabet as Strings.
     */
    public final ArrayList<ArrayList<Object>> categories = new ArrayList<>();

    /**
     * These four arrays stay open for the object's lifetime and are never recycled here, unlike
     * the category arrays that readResourceIds recycles.
     */
    public TypedArray noteDrawables;
    public TypedArray songs;
    public TypedArray songTitles;
    public TypedArray songIcons;

    // Settings kept by GameActivity.loadSettings / saveSettings.
    public int soundEnabled = 1;
    public int screenOnSetting = 0;
    public int alphabetIndex = 0;

    /**
     * The activity, whose resources and theme loadDrawable parses with.
     */
    private final Context context;

    public GameResources(GameActivity activity) {
        context = activity;
        updateMetrics(activity);
        Resources res = activity.getResources();
        homeIcon = loadDrawable(R.drawable.menu_home);
        locomotive = loadDrawable(R.drawable.lokomotive);
        // The 0 in fifth place marks list 4, which has no array: it gets an empty list now so that
        // applyAlphabet's set(4, ...) has an index to replace, as set on a shorter list would
        // throw.
        int[] lists = {R.array.category_0, R.array.category_1, R.array.category_2, R.array.category_3, 0, R.array.category_5};
        for (int list : lists) {
            categories.add(list == 0 ? new ArrayList<>() : new ArrayList<Object>(readResourceIds(res.obtainTypedArray(list))));
        }
        // Must run after the loop, once all six lists exist.
        applyAlphabet(activity);
        noteDrawables = res.obtainTypedArray(R.array.note_keys);
        songs = res.obtainTypedArray(R.array.songs);
        songTitles = res.obtainTypedArray(R.array.song_titles);
        songIcons = res.obtainTypedArray(R.array.song_icons);
    }

    /**
     * Takes the larger display dimension as width and the smaller as height, so a 1080 x 2340
     * portrait display gives screenWidth 2340 and screenHeight 1080 in either orientation; can be
     * called again after the display changes.
     */
    public void updateMetrics(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        screenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
        screenHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Parses the vector only on the first request for an id and afterwards returns a new drawable
     * from the cached constant state, so each caller gets its own drawable object to size and
     * position.
     */
    public VectorDrawableCompat loadDrawable(int id) {
        Drawable parsed = drawableCache.get(id);
        if (parsed == null) {
            parsed = VectorDrawableCompat.create(context.getResources(), id, context.getTheme());
            drawableCache.put(id, parsed);
        }
        return (VectorDrawableCompat) parsed.getConstantState().newDrawable(context.getResources(), context.getTheme());
    }

    /**
     * Not cached: each call parses the resource anew.
     */
    public AnimatedVectorDrawableCompat loadAnimatedDrawable(int id) {
        return AnimatedVectorDrawableCompat.create(context, id);
    }

    /**
     * Any drawable resource; from API 24 VectorDrawableCompat wraps other drawables too, so
     * callers can size it like a vector.
     */
    public Drawable getDrawable(int id) {
        return loadDrawable(id);
    }

    /**
     * Reads the resource ids of a TypedArray, then recycles it.
     */
    public ArrayList<Integer> readResourceIds(TypedArray array) {
        ArrayList<Integer> ids = new ArrayList<>();
        // An entry that is not a resource gives id 0.
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getResourceId(i, 0));
        }
        // The array must not be used after this, so callers pass one freshly obtained for this
        // call.
        array.recycle();
        return ids;
    }

    /**
     * Rebuilds list 4 from the current alphabetIndex; call after settings are loaded or changed.
     */
    public void applySettings(GameActivity activity) {
        applyAlphabet(activity);
    }

    /**
     * Fills list 4 with the letters of alphabetIndex: 0 Latin, 1 Cyrillic, 2 Greek.
     */
    public void applyAlphabet(GameActivity activity) {
        int[] alphabets = {R.array.letters_latin, R.array.letters_cyrillic, R.array.letters_greek};
        // An alphabetIndex outside 0 to 2 throws ArrayIndexOutOfBoundsException here.
        String[] letters = activity.getResources().getStringArray(alphabets[alphabetIndex]);
        // A new list replaces the old one, so anything still holding the previous list 4 keeps the
        // old letters.
        categories.set(4, new ArrayList<Object>(Arrays.asList(letters)));
    }

    /**
     * The colour, opaque, with its red, green and blue divided by darken: a darker shade that
     * stays readable on a panel of the colour itself.
     */
    public static int withAlpha(int color, int darken) {
        // darken must not be 0; with darken 2, colour 0xFF80C0FF gives red 64, green 96 and blue
        // 127, that is 0xFF40607F, and any alpha of the input is dropped.
        return Color.rgb(Color.red(color) / darken, Color.green(color) / darken, Color.blue(color) / darken);
    }

    /**
     * The colour with its alpha set to fraction (0 to 1) of opaque.
     */
    public static int withAlphaFraction(int color, float fraction) {
        // fraction must stay within 0 to 1; 0.5 gives alpha 127 (0x7F), the cast truncating 127.5.
        return (color & 0x00FFFFFF) | ((int) (fraction * 255) << 24);
    }
}
