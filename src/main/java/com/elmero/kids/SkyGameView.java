/*
 * A sky-themed matching game view that offers three round types in a dialog each time it attaches:
 * supply the missing number in a run of three, sort four clouds by the size of their word, or
 * match numbered clouds to clouds that repeat a word that many times. Dismissing the dialog sets
 * mode and calls dealRound, which fills the shared round fields (slots, colors, words, numbers,
 * solved) and adds draggable SkyTile children. onTouch screens events and passes them to
 * handleTouch, which drags tiles, detects a correct drop while the finger is still moving and
 * schedules showCelebration once every target is solved. onPuzzleCompleted deals a fresh round of
 * the same mode. onDraw paints the sky, stars, big cloud and the round's targets from the same
 * fields, so drawing and hit testing must agree on mode and geometry.
 */
package com.elmero.kids;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.game.ButtonBar;
import app.game.DrawableItem;
import app.game.ResultView;
import particles.ParticleBurst;
import effects.ScaleFade;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Round state lives in fields that each layout method resets before it adds new tiles. mode is -1
 * until the dialog closes, then 0, 1 or 2, which dealRound maps to the number, color and word
 * layouts, and which onDraw and handleTouch use to pick their branch.
 */
public class SkyGameView extends CelebrationView implements View.OnTouchListener {
    private int skyColor = 0x000000;
    private int mode = -1;
    /**
     * Height of the sun or moon view, fixed at construction from the screen height: 180 on a
     * 600-pixel-high screen.
     */
    private final int sunSize;
    /**
     * Scratch rectangle shared by handleTouch, where it holds drop zones, and onDraw, where it
     * holds text bounds; both run on the UI thread, and each use sets it before reading it.
     */
    private final Rect hitRect = new Rect();
    private DrawableItem frontCloud = null;
    private DrawableItem bigCloud = null;
    /**
     * Scratch cloud that is resized and moved before every draw and hit test: the glowing
     * placeholder in number rounds and each of the three word targets in word rounds.
     */
    private DrawableItem targetCloud = null;
    private final Paint paint = new Paint();
    private VectorDrawableCompat starDrawable = null;
    /**
     * The single word that every color-round tile and all four drawn copies share.
     */
    private String wordText = "";
    /**
     * Four distinct colors chosen per color or word round; a color round uses entry i for the tile
     * whose slot is i, and a word round reads only the first three.
     */
    private final ArrayList colors = new ArrayList();
    /**
     * One flag per target; color rounds use all four, word rounds the first three, and a round is
     * finished when every flag it uses is true.
     */
    private final boolean[] solved = {false, false, false, false};
    /**
     * Three distinct strings for a word round, in target order from left to right.
     */
    private final ArrayList words = new ArrayList();
    /**
     * Three distinct values from 1 to 6: the labels of the word-round tiles and the number of
     * times each target repeats its word.
     */
    private final ArrayList numbers = new ArrayList();
    private final ArrayList stars = new ArrayList();
    /**
     * Live SkyTile children of the current round, in left-to-right order after shuffling; solved
     * tiles are removed from both this list and the view.
     */
    private final ArrayList tiles = new ArrayList();
    /**
     * Three consecutive numbers shown across the top in a number round; slots[selectedSlot] is the
     * answer.
     */
    private final int[] slots = {0, 0, 0};
    /**
     * Clouds drawn for the three slot numbers; onDraw swaps the selected one for a glowing
     * placeholder until hintHidden is set.
     */
    private final DrawableItem[] slotClouds = {null, null, null};
    /**
     * Set once the answer is dropped on the selected slot, so onDraw then shows the real number in
     * place of the placeholder.
     */
    private      boolean   hintHidden      = false;
    /**
     * Index 0 to 2 of the missing number within slots.
     */
    private      int       selectedSlot    = -1;
    /**
     * Sun or moon child view; addCelestialView replaces it on each attach.
     */
    private _AppCompatImageView celestialView   = null;
    private boolean attached = false;
    /**
     * Fill color of the sky when timeOfDay is 3 or more.
     */
    private int nightColor = 0x000000;
    /**
     * Daytime sky image, stretched to the whole screen in onDraw.
     */
    private Drawable skyBackground = null;

    public SkyGameView(Context context) {
        super(context);
        // Computed before initView so sunSize is ready when the view is built.
        sunSize = (int) (GameActivity.gameResources.screenHeight * 0.3);
        initView(context);
    }

    /**
     * Builds a word round: four distinct colors, three distinct words from categories list 4,
     * three distinct numbers from 1 to 6, and three tiles labelled with those numbers. setNumber
     * stores each number as the tile's slot, so a tile matches the target j whose numbers entry
     * equals it. The word loop ends only when that list holds at least three distinct strings.
     */
    private void layoutWordRound() {
        tiles.clear();
        words.clear();
        solved[0] = false;
        solved[1] = false;
        solved[2] = false;
        solved[3] = false;

        // Picks one of ten fixed colors; the later three picks repeat the same switch until they
        // get a color not yet in the list.
        colors.clear();
        int color = Color.BLACK;
        switch (GameActivity.random.nextInt(10)) {
            case 0:
                color = Color.BLUE;
                break;
            case 1:
                color = Color.RED;
                break;
            case 2:
                color = Color.GREEN;
                break;
            case 3:
                color = Color.YELLOW;
                break;
            case 4:
                color = Color.MAGENTA;
                break;
            case 5:
                color = Color.DKGRAY;
                break;
            case 6:
                color = Color.argb(255, 255, 128, 0);
                break;
            case 7:
                color = Color.argb(255, 153, 0, 153);
                break;
            case 8:
                color = Color.argb(255, 102, 51, 0);
                break;
            case 9:
                color = Color.argb(255, 0, 204, 204);
                break;
        }
        colors.add(color);

        // color still holds the previous pick, which is already in colors, so the while loop
        // always draws again at least once; after three passes colors holds four distinct entries
        // out of the ten.
        for (int i = 0; i < 3; i++) {
            while (colors.contains(color)) {
                switch (GameActivity.random.nextInt(10)) {
                    case 0:
                        color = Color.BLUE;
                        break;
                    case 1:
                        color = Color.RED;
                        break;
                    case 2:
                        color = Color.GREEN;
                        break;
                    case 3:
                        color = Color.YELLOW;
                        break;
                    case 4:
                        color = Color.MAGENTA;
                        break;
                    case 5:
                        color = Color.DKGRAY;
                        break;
                    case 6:
                        color = Color.argb(255, 255, 128, 0);
                        break;
                    case 7:
                        color = Color.argb(255, 153, 0, 153);
                        break;
                    case 8:
                        color = Color.argb(255, 102, 51, 0);
                        break;
                    case 9:
                        color = Color.argb(255, 0, 204, 204);
                        break;
                }
            }
            colors.add(color);
        }

        // Draws at random and skips repeats, so the three words come out in draw order, which is
        // also target order.
        while (words.size() < 3) {
            String word = (String) ((ArrayList) GameActivity.gameResources.categories.get(4)).get(GameActivity.random.nextInt(((ArrayList) GameActivity.gameResources.categories.get(4)).size()));
            if (!words.contains(word))
                words.add(word);
        }

        numbers.clear();
        // Values stay in 1 to 6, the cases that onDraw's switch draws as repeated words.
        while (numbers.size() < 3) {
            Integer number = GameActivity.random.nextInt(6) + 1;
            if (!numbers.contains(number))
                numbers.add(number);
        }

        // On a 1000 by 600 screen each tile is 250 wide and 120 high before fitToDrawable adjusts
        // it.
        int tileHeight = (int) (GameActivity.gameResources.screenHeight * 0.20f);
        int tileWidth  = (int) (GameActivity.gameResources.screenWidth  * 0.25f);

        // Three distinct ids from the four cloud drawables; with four to choose from the loop
        // always ends.
        ArrayList cloudIds = new ArrayList();
        while (cloudIds.size() < 3) {
            int cloudId = R.drawable.sky_cloud_1;
            switch (GameActivity.random.nextInt(4)) {
                case 0:
                    cloudId = R.drawable.sky_cloud_1;
                    break;
                case 1:
                    cloudId = R.drawable.sky_cloud_2;
                    break;
                case 2:
                    cloudId = R.drawable.sky_cloud_3;
                    break;
                case 3:
                    cloudId = R.drawable.sky_cloud_4;
                    break;
            }
            if (!cloudIds.contains(cloudId))
                cloudIds.add(cloudId);
        }

        // Tile i gets cloud i and number i, so labels follow numbers before the shuffle; the pivot
        // at the bottom centre makes the bounce scale grow upward from the tile's base.
        for (int i = 0; i < cloudIds.size(); i++) {
            SkyTile dragTile = new SkyTile(activity);
            tiles.add(dragTile);
            dragTile.height = tileHeight;
            dragTile.width  = tileWidth;
            dragTile.setImageDrawable(VectorDrawableCompat.create(getResources(), (Integer) cloudIds.get(i), activity.getTheme()));
            dragTile.fitToDrawable();
            dragTile.setNumber((Integer) numbers.get(i));
            dragTile.setPivotX(dragTile.width / 2);
            dragTile.setPivotY(dragTile.height);
        }
        // After the shuffle the tiles' left-to-right order no longer follows numbers, while the
        // targets drawn in onDraw stay in numbers order, so the player has to match them.
        Collections.shuffle(tiles);
        // Left margins are (int)(W*0.2)*(i+1) + (int)(W*0.04)*i: 200, 440 and 680 at width 1000.
        // The top is 70% of the height minus the tile height, 420 - 120 = 300 at height 600, so
        // tile bottoms line up. homeX and homeY repeat these values so a released tile animates
        // back to the same spot.
        for (int i = 0; i < tiles.size(); i++) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(0, 0);
            layoutParams.setMargins(
                    ((int) (GameActivity.gameResources.screenWidth * 0.2f) * (i + 1)) + ((int) (GameActivity.gameResources.screenWidth * 0.04f) * i),
                    (int) (GameActivity.gameResources.screenHeight * 0.7f) - ((SkyTile) tiles.get(i)).height,
                    0,
                    0);
            ((SkyTile) tiles.get(i)).homeX = ((int) (GameActivity.gameResources.screenWidth * 0.2f) * (i + 1)) + ((int) (GameActivity.gameResources.screenWidth * 0.04f) * i);
            ((SkyTile) tiles.get(i)).homeY = (int) (GameActivity.gameResources.screenHeight * 0.7f) - ((SkyTile) tiles.get(i)).height;
            ((SkyTile) tiles.get(i)).setLayoutParams(layoutParams);
            addView((View) tiles.get(i));
        }
    }

    /**
     * Builds a color round: one word from categories list 4, four tiles that all carry it, and
     * four distinct colors. setWord(i, ...) makes i the tile's slot and sizes the label by i, and
     * the label takes color i, so a tile belongs in drop column i, the copy drawn at that size.
     */
    private void layoutColorRound() {
        tiles.clear();
        // The same word for every tile; only text size and color set the tiles apart.
        wordText = (String) ((ArrayList) GameActivity.gameResources.categories.get(4)).get(GameActivity.random.nextInt(((ArrayList) GameActivity.gameResources.categories.get(4)).size()));

        solved[0] = false;
        solved[1] = false;
        solved[2] = false;
        solved[3] = false;

        int tileHeight = (int) (GameActivity.gameResources.screenHeight * 0.20f);
        int tileWidth  = (int) (GameActivity.gameResources.screenWidth  * 0.25f);

        ArrayList cloudIds = new ArrayList();
        // Needs four distinct ids out of four drawables, so every cloud appears once, in random
        // order.
        while (cloudIds.size() < 4) {
            int cloudId = R.drawable.sky_cloud_1;
            switch (GameActivity.random.nextInt(4)) {
                case 0:
                    cloudId = R.drawable.sky_cloud_1;
                    break;
                case 1:
                    cloudId = R.drawable.sky_cloud_2;
                    break;
                case 2:
                    cloudId = R.drawable.sky_cloud_3;
                    break;
                case 3:
                    cloudId = R.drawable.sky_cloud_4;
                    break;
            }
            if (!cloudIds.contains(cloudId))
                cloudIds.add(cloudId);
        }
        // Same ten-color pick as in word rounds, giving four distinct colors.
        colors.clear();
        int color = Color.BLACK;
        switch (GameActivity.random.nextInt(10)) {
            case 0:
                color = Color.BLUE;
                break;
            case 1:
                color = Color.RED;
                break;
            case 2:
                color = Color.GREEN;
                break;
            case 3:
                color = Color.YELLOW;
                break;
            case 4:
                color = Color.MAGENTA;
                break;
            case 5:
                color = Color.DKGRAY;
                break;
            case 6:
                color = Color.argb(255, 255, 128, 0);
                break;
            case 7:
                color = Color.argb(255, 153, 0, 153);
                break;
            case 8:
                color = Color.argb(255, 102, 51, 0);
                break;
            case 9:
                color = Color.argb(255, 0, 204, 204);
                break;
        }
        colors.add(color);
        for (int i = 0; i < 3; i++) {
            while (colors.contains(color)) {
                switch (GameActivity.random.nextInt(10)) {
                    case 0:
                        color = Color.BLUE;
                        break;
                    case 1:
                        color = Color.RED;
                        break;
                    case 2:
                        color = Color.GREEN;
                        break;
                    case 3:
                        color = Color.YELLOW;
                        break;
                    case 4:
                        color = Color.MAGENTA;
                        break;
                    case 5:
                        color = Color.DKGRAY;
                        break;
                    case 6:
                        color = Color.argb(255, 255, 128, 0);
                        break;
                    case 7:
                        color = Color.argb(255, 153, 0, 153);
                        break;
                    case 8:
                        color = Color.argb(255, 102, 51, 0);
                        break;
                    case 9:
                        color = Color.argb(255, 0, 204, 204);
                        break;
                }
            }
            colors.add(color);
        }
        // Slot, text size and color are all tied to index i before the shuffle breaks the tie to
        // position.
        for (int i = 0; i < cloudIds.size(); i++) {
            SkyTile dragTile = new SkyTile(activity);
            tiles.add(dragTile);
            dragTile.width  = tileWidth;
            dragTile.height = tileHeight;
            dragTile.setImageDrawable(VectorDrawableCompat.create(getResources(), (Integer) cloudIds.get(i), activity.getTheme()));
            dragTile.fitToDrawable();
            dragTile.setWord(i, wordText);
            dragTile.label.textColor = (Integer) colors.get(i);
            dragTile.setPivotX(dragTile.width / 2);
            dragTile.setPivotY(dragTile.height);
        }
        // Shuffling hides which tile holds which size; the drop columns keep slot order from left
        // to right.
        Collections.shuffle(tiles);
        // Four tiles need narrower spacing: lefts are (int)(W*0.1)*(i+1) + (int)(W*0.13)*i, which
        // gives 100, 330, 560 and 790 at width 1000; tops match the other rounds.
        for (int i = 0; i < tiles.size(); i++) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(0, 0);
            layoutParams.setMargins(
                    ((int) (GameActivity.gameResources.screenWidth * 0.1f) * (i + 1)) + ((int) (GameActivity.gameResources.screenWidth * 0.13f) * i),
                    (int) (GameActivity.gameResources.screenHeight * 0.7f) - ((SkyTile) tiles.get(i)).height,
                    0,
                    0);
            ((SkyTile) tiles.get(i)).homeX = ((int) (GameActivity.gameResources.screenWidth * 0.1f) * (i + 1)) + ((int) (GameActivity.gameResources.screenWidth * 0.13f) * i);
            ((SkyTile) tiles.get(i)).homeY = (int) (GameActivity.gameResources.screenHeight * 0.7f) - ((SkyTile) tiles.get(i)).height;
            ((SkyTile) tiles.get(i)).setLayoutParams(layoutParams);
            addView((View) tiles.get(i));
        }
    }

    /**
     * Builds a number round: three consecutive numbers within 1 to 9 in slots, one of them
     * (selectedSlot) hidden, and three unshuffled tiles, one of which carries the hidden number.
     * Each tile's slot is its number, which handleTouch compares with slots[selectedSlot].
     */
    private void layoutNumberRound() {
        tiles.clear();
        // start is the hidden number; the branches below pick where it sits so the run never
        // leaves 1 to 9. Example: start 5 with selectedSlot 1 gives slots 4, 5, 6; start 5 with
        // selectedSlot 2 gives 3, 4, 5.
        int start = GameActivity.random.nextInt(9) + 1;

        // Three consecutive numbers fill the slots; the selected slot is the one the player has to fill.
        if (start > 2 && start < 8) {
            selectedSlot = GameActivity.random.nextInt(3);
            slots[selectedSlot] = start;
            if (selectedSlot == 0) {
                slots[selectedSlot + 1] = start + 1;
                slots[selectedSlot + 2] = start + 2;
            }
            if (selectedSlot == 1) {
                slots[selectedSlot - 1] = start - 1;
                slots[selectedSlot + 1] = start + 1;
            }
            if (selectedSlot == 2) {
                slots[selectedSlot - 1] = start - 1;
                slots[selectedSlot - 2] = start - 2;
            }
        }
        // 1 can only open a run, so the result is 1, 2, 3 with slot 0 hidden.
        if (start == 1) {
            selectedSlot = 0;
            slots[selectedSlot] = start;
            slots[selectedSlot + 1] = start + 1;
            slots[selectedSlot + 2] = start + 2;
        }
        // 2 cannot close a run, since that would need 0; slot 0 gives 2, 3, 4 and slot 1 gives 1,
        // 2, 3.
        if (start == 2) {
            selectedSlot = GameActivity.random.nextInt(2);
            slots[selectedSlot] = start;
            if (selectedSlot == 0) {
                slots[selectedSlot + 1] = start + 1;
                slots[selectedSlot + 2] = start + 2;
            }
            if (selectedSlot == 1) {
                slots[selectedSlot - 1] = start - 1;
                slots[selectedSlot + 1] = start + 1;
            }
            if (selectedSlot == 2) {
                slots[selectedSlot - 1] = start - 1;
                slots[selectedSlot - 2] = start - 2;
            }
        }
        // 8 cannot open a run, since that would need 10; slot 1 gives 7, 8, 9 and slot 2 gives 6,
        // 7, 8.
        if (start == 8) {
            selectedSlot = GameActivity.random.nextInt(2) + 1;
            slots[selectedSlot] = start;
            if (selectedSlot == 0) {
                slots[selectedSlot + 1] = start + 1;
                slots[selectedSlot + 2] = start + 2;
            }
            if (selectedSlot == 1) {
                slots[selectedSlot - 1] = start - 1;
                slots[selectedSlot + 1] = start + 1;
            }
            if (selectedSlot == 2) {
                slots[selectedSlot - 1] = start - 1;
                slots[selectedSlot - 2] = start - 2;
            }
        }
        // 9 can only close a run: 7, 8, 9 with slot 2 hidden.
        if (start == 9) {
            selectedSlot = 2;
            slots[selectedSlot] = start;
            slots[selectedSlot - 1] = start - 1;
            slots[selectedSlot - 2] = start - 2;
        }

        // Each new round starts with the placeholder showing over the hidden slot.
        hintHidden = false;
        for (int i = 0; i < 3; i++) {
            // Each slot cloud shows entry slots[i] of categories list 3. At 1000 by 600 the clouds
            // sit at x 220, 470 and 720 and y 30, with height 90.
            slotClouds[i] = new DrawableItem(activity, ((ArrayList) GameActivity.gameResources.categories.get(3)).get(slots[i]), true);
            slotClouds[i].height = (int) (GameActivity.gameResources.screenHeight * 0.15f);
            slotClouds[i].fitTextToBounds();
            slotClouds[i].x = (int) (GameActivity.gameResources.screenWidth * 0.22f) + ((int) (GameActivity.gameResources.screenWidth * 0.25f) * i);
            slotClouds[i].y = (int) (GameActivity.gameResources.screenHeight * 0.05f);
            slotClouds[i].updateBounds();
        }

        int tileHeight = (int) (GameActivity.gameResources.screenHeight * 0.20f);
        int tileWidth  = (int) (GameActivity.gameResources.screenWidth  * 0.25f);

        ArrayList cloudIds = new ArrayList();
        while (cloudIds.size() < 3) {
            int cloudId = R.drawable.sky_cloud_1;
            switch (GameActivity.random.nextInt(4)) {
                case 0:
                    cloudId = R.drawable.sky_cloud_1;
                    break;
                case 1:
                    cloudId = R.drawable.sky_cloud_2;
                    break;
                case 2:
                    cloudId = R.drawable.sky_cloud_3;
                    break;
                case 3:
                    cloudId = R.drawable.sky_cloud_4;
                    break;
            }
            if (!cloudIds.contains(cloudId))
                cloudIds.add(cloudId);
        }

        // One tile carries the missing number, the others get distinct random numbers.
        ArrayList dragNumbers = new ArrayList();
        // answerIndex is the index of the tile that gets the answer. This round does not shuffle,
        // so it is also the tile's position from the left.
        int       answerIndex = GameActivity.random.nextInt(3);
        // Seeding with the answer keeps every decoy different from it.
        dragNumbers.add(slots[selectedSlot]);

        for (int i = 0; i < cloudIds.size(); i++) {
            SkyTile dragTile = new SkyTile(activity);
            tiles.add(dragTile);
            dragTile.height = tileHeight;
            dragTile.width  = tileWidth;
            dragTile.setImageDrawable(VectorDrawableCompat.create(getResources(), (Integer) cloudIds.get(i), activity.getTheme()));
            dragTile.fitToDrawable();
            // Defaults to the answer; only the tile at answerIndex keeps it.
            int num = slots[selectedSlot];
            if (answerIndex != i) {
                // Decoys come from 1 to 9 and differ from the answer and each other; nine values
                // and at most three taken, so the loop ends.
                num = GameActivity.random.nextInt(9) + 1;
                while (dragNumbers.contains(num)) {
                    num = GameActivity.random.nextInt(9) + 1;
                }
                dragNumbers.add(num);
            }

            dragTile.setNumber(num);
            dragTile.setPivotX(dragTile.width / 2);
            dragTile.setPivotY(dragTile.height);

            // Same left positions as word rounds, 200, 440 and 680 at width 1000, set in creation
            // order because this round is not shuffled.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(0, 0);
            layoutParams.setMargins(
                    ((int) (GameActivity.gameResources.screenWidth * 0.2f) * (i + 1)) + ((int) (GameActivity.gameResources.screenWidth * 0.04f) * i),
                    ((int) (GameActivity.gameResources.screenHeight * 0.7f) - dragTile.height),
                    0,
                    0);
            dragTile.homeX = ((int) (GameActivity.gameResources.screenWidth * 0.2f) * (i + 1)) + ((int) (GameActivity.gameResources.screenWidth * 0.04f) * i);
            dragTile.homeY = (int) (GameActivity.gameResources.screenHeight * 0.7f) - dragTile.height;
            dragTile.setLayoutParams(layoutParams);
            addView(dragTile);
        }
    }

    /**
     * Rebuilds the star field, only for timeOfDay 3 and above, the same range in which onDraw
     * paints the night color and stars. Every star shares one drawable and draws 16 to 18 stars.
     */
    private void layoutStars() {
        if (GameActivity.timeOfDay < 3)
            return;
        starDrawable = null;
        // Earlier stars are released before the list is cleared, so rebuilding does not keep them.
        for (int i = 0; i < stars.size(); i++)
            ((DrawableItem) stars.get(i)).release();
        stars.clear();
        starDrawable = VectorDrawableCompat.create(activity.getResources(), R.drawable.sky_star, activity.getTheme());
        int numStars = GameActivity.random.nextInt(3) + 16;
        // Stars spread across the width in equal steps with jitter. At 1000 by 600 with 17 stars:
        // height 12 to 17, y 30 to 449, x = 58*i plus 0 to 99. Random.nextInt throws for a bound
        // of 0, so this expects a screen at least 100 pixels high and 10 wide.
        for (int i = 0; i < numStars; i++) {
            stars.add(new DrawableItem(activity, starDrawable));
            ((DrawableItem) stars.get(stars.size() - 1)).height = (int) (GameActivity.gameResources.screenHeight * 0.02) + GameActivity.random.nextInt((int) (GameActivity.gameResources.screenHeight * 0.01));
            ((DrawableItem) stars.get(stars.size() - 1)).adjustWidth();
            ((DrawableItem) stars.get(stars.size() - 1)).y = (int)(GameActivity.gameResources.screenHeight * 0.05) + GameActivity.random.nextInt((int) (GameActivity.gameResources.screenHeight * 0.7));
            ((DrawableItem) stars.get(stars.size() - 1)).rotation = GameActivity.random.nextInt(360);
            ((DrawableItem) stars.get(stars.size() - 1)).x = (GameActivity.gameResources.screenWidth / numStars) * i + GameActivity.random.nextInt((int) (GameActivity.gameResources.screenWidth * 0.1));
        }
    }

    /**
     * Replaces the sun or moon child. Called from onAttachedToWindow, so each attach builds a
     * fresh view and starts its animation.
     */
    private void addCelestialView() {
        // Only a visible old view is removed; otherwise the field is overwritten below.
        if (celestialView != null && celestialView.getVisibility() == View.VISIBLE) {
            removeView(celestialView);
            celestialView = null;
        }
        // timeOfDay 0 to 3 gets a celestial view; 3 shows the moon and 0 to 2 the sun, and higher
        // values show none.
        if (GameActivity.timeOfDay == 0 || GameActivity.timeOfDay == 1 || GameActivity.timeOfDay == 2 || GameActivity.timeOfDay == 3) {
            celestialView = new _AppCompatImageView(activity);
            celestialView.height = sunSize;
            if (GameActivity.timeOfDay != 0 && GameActivity.timeOfDay != 1 && GameActivity.timeOfDay != 2)
                celestialView.setImageDrawable(AnimatedVectorDrawableCompat.create(getContext(), R.drawable.sky_moon_animated_vector));
            else
                celestialView.setImageDrawable(AnimatedVectorDrawableCompat.create(getContext(), R.drawable.sky_sun_animated_vector));
            celestialView.fitToDrawable();
            celestialView.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
            // Index 0 puts it first among the children, so tiles and the button bar are drawn over
            // it.
            addView(celestialView, 0);
            // At 1000 by 600 it sits at x 30 and y about 171, 180 high.
            celestialView.setX(GameActivity.gameResources.screenWidth * 0.03f);
            celestialView.setY(GameActivity.gameResources.screenHeight / 3.5f);
            ((AnimatedVectorDrawableCompat) celestialView.getDrawable()).start();
        }
    }

    /**
     * Applies one touch to the tiles. DOWN claims the first tile under the point, MOVE drags the
     * claimed tile and, in each mode, checks whether the finger is over that tile's matching
     * target, and UP or CANCEL sends the tile home. x and y are the coordinates of the pointer at
     * the action index, already picked by onTouch.
     */
    private void handleTouch(int x, int y, MotionEvent event) {
        int i;
        // Tiles remember the pointer id seen on their DOWN, and UP and MOVE look a tile up by the
        // pointer id at the current event's action index, which stays with its finger when another
        // finger lets go.
        int pointerId = event.getPointerId(event.getActionIndex());
        // Each branch returns after its first matching tile, so one event never affects two tiles.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // Released tiles fly back home; a sound plays if the tile was dragged far away.
                for (i = 0; i < tiles.size(); i++) {
                    // Only the tile held by this pointer is released; a release over no tile
                    // changes nothing.
                    if (pointerId == ((SkyTile) tiles.get(i)).pointerId) {
                        ((SkyTile) tiles.get(i)).pointerId = -1;
                        ((SkyTile) tiles.get(i)).animate().x(((SkyTile) tiles.get(i)).homeX).y(((SkyTile) tiles.get(i)).homeY).setDuration(250).start();
                        // Measures from the release point to the tile's home corner. At 1000 by
                        // 600 the limits are 120 vertically and 150 horizontally, so a tile at
                        // home 200,300 released at 200,450 (150 away) posts message 11.
                        if (Math.abs(y - ((SkyTile) tiles.get(i)).homeY) > (int) (GameActivity.gameResources.screenHeight * 0.2) || Math.abs(x - ((SkyTile) tiles.get(i)).homeX) > (int) (GameActivity.gameResources.screenWidth * 0.15)) {
                            if (GameActivity.soundPlayer != null && GameActivity.resumed)
                                activity.postMessage(11, 0);
                        }
                        return;
                    }
                }
                return;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Tiles are tested in list order, so where two overlap, the one earlier in the
                // list is taken.
                for (i = 0; i < tiles.size(); i++) {
                    // The drag offset keeps the grab point under the finger: a tile at 200,300
                    // touched at 260,350 gets dragX -60 and dragY -50, so moving to 400,100 puts
                    // it at 340,50.
                    if (((SkyTile) tiles.get(i)).getBound().contains(x, y)) {
                        ((SkyTile) tiles.get(i)).pointerId = pointerId;
                        ((SkyTile) tiles.get(i)).cancelBounce();
                        ((SkyTile) tiles.get(i)).dragX = ((SkyTile) tiles.get(i)).getX() - x;
                        ((SkyTile) tiles.get(i)).dragY = ((SkyTile) tiles.get(i)).getY() - y;
                        return;
                    }
                }
                return;
            case MotionEvent.ACTION_MOVE:
                // Each move places the held tile with a zero-length animation, then tests for a
                // match at the finger's point rather than the tile's.
                for (i = 0; i < tiles.size(); i++) {
                    if (pointerId == ((SkyTile) tiles.get(i)).pointerId) {
                        ((SkyTile) tiles.get(i)).animate().x(((SkyTile) tiles.get(i)).dragX + x).y(((SkyTile) tiles.get(i)).dragY + y).setDuration(0).start();
                        // Only the tile carrying the answer can solve a number round, and only
                        // over the selected slot's cloud; decoys and other slots do nothing.
                        if (mode == 0 && ((SkyTile) tiles.get(i)).slot == slots[selectedSlot]) {
                            for (int j = 0; j < 3; j++) {
                                if (slotClouds[j].getBoundsRect().contains(x, y)) {
                                    if (j == selectedSlot) {
                                        hintHidden = true;
                                        invalidate();
                                        // Particle speeds and sizes scale with screen height
                                        // against 768: 1.0 at 768 high and about 0.78 at 600.
                                        float scale = GameActivity.gameResources.screenHeight / 768.0f;
                                        if (activity != null) {
                                            new ParticleBurst(activity, 20, R.drawable.sky_star, 600).setVelocityRange(-0.1f * scale, 0.1f * scale, -0.1f * scale, 0.1f * scale).setRotationRange(0, 360).setRotationSpeed(120.0f).addEffect(new ScaleFade(0.1f * scale, 0.7f * scale, 0, 1000)).burstFrom((View) tiles.get(i), 20);
                                        }
                                        if (GameActivity.soundPlayer != null && GameActivity.resumed)
                                            activity.postMessage(12, 0);
                                        // All tiles go, decoys included, so nothing more can be
                                        // dragged until the next round is dealt.
                                        for (int k = 0; k < tiles.size(); k++)
                                            removeView((View) tiles.get(k));
                                        tiles.clear();
                                        // Waits 1.5 s so the burst can play before showCelebration
                                        // runs.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                showCelebration();
                                            }
                                        }, 1500);
                                        return;
                                    }
                                }
                            }
                        }
                        // A color-round tile solves column j only while j is unsolved and its slot
                        // equals j.
                        if (mode == 1) {
                            for (int j = 0; j < 4; j++) {
                                if (!solved[j]) {
                                    // Color-round drop zones split the span from bigCloud.x to its
                                    // mirror on the right into four equal columns. They reach from
                                    // the top of the screen down to 80% of the big cloud's height.
                                    // Example: a big cloud 600 wide and 300 high at x 200, y -105
                                    // gives columns 150 wide starting at 200, 350, 500 and 650,
                                    // with bottom = -105 + 240 = 135.
                                    int l = bigCloud.x;
                                    int bottom = bigCloud.y + ((int) (bigCloud.height * 0.8f));
                                    int columnWidth = (GameActivity.gameResources.screenWidth - (l * 2)) / 4;
                                    hitRect.set(l + (columnWidth * j), 0, l + (columnWidth * (j + 1)), bottom);
                                    // The finger must be inside the column whose index equals the
                                    // tile's slot, meaning the drawn copy of matching size.
                                    if (((SkyTile) tiles.get(i)).slot == j && hitRect.contains(x, y)) {
                                        solved[j] = true;
                                        invalidate();
                                        float scale = GameActivity.gameResources.screenHeight / 768.0f;
                                        if (activity != null) {
                                            new ParticleBurst(activity, 20, R.drawable.sky_star, 600).setVelocityRange(-0.1f * scale, 0.1f * scale, -0.1f * scale, 0.1f * scale).setRotationRange(0, 360).setRotationSpeed(120.0f).addEffect(new ScaleFade(0.1f * scale, 0.7f * scale, 0, 1000)).burstFrom((View) tiles.get(i), 20);
                                        }
                                        if (GameActivity.soundPlayer != null && GameActivity.resumed)
                                            activity.postMessage(12, 0);
                                        // The view is removed before the list entry because both
                                        // use index i, and the method returns right after, so the
                                        // loop never runs over the shortened list.
                                        removeView((View) tiles.get(i));
                                        tiles.remove(i);
                                        // The celebration is scheduled only when all four flags
                                        // are set, so each correct drop except the last just
                                        // removes its tile.
                                        int numUnsolved = 0;
                                        for (int k = 0; k < 4; k++) {
                                            if (!solved[k]) {
                                                numUnsolved++;
                                            }
                                        }
                                        if (numUnsolved == 0) {
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showCelebration();
                                                }
                                            }, 1500);
                                        }
                                        return;
                                    }
                                }
                            }
                        }
                        // A word-round tile solves target j only when its number equals
                        // numbers[j], the number of times that target repeats its word.
                        if (mode == 2) {
                            for (int j = 0; j < 3; j++) {
                                if (!solved[j]) {
                                    // Word-round targets are centred at a quarter, a half and
                                    // three quarters of the screen width. Each is as wide as
                                    // targetCloud at half the big cloud's height and runs from the
                                    // top down to 80% of the big cloud. At width 1000 the centres
                                    // are 250, 500 and 750, the same spots onDraw uses for the
                                    // three word clouds.
                                    int l = (GameActivity.gameResources.screenWidth / 4) * (j + 1);
                                    int t = 0;
                                    // targetCloud is shared scratch; its size is set again here and
                                    // in onDraw before each use.
                                    targetCloud.height = (int) (bigCloud.height * 0.5f);
                                    targetCloud.adjustWidth();
                                    int w = targetCloud.width;
                                    l -= w / 2;
                                    int bottom = bigCloud.y + ((int) (bigCloud.height * 0.8f));
                                    hitRect.set(l, t, l + w, bottom);
                                    // Example at width 1000 with the targets 240 wide and a big
                                    // cloud 300 high at y -105: target 0 spans x 130 to 370 and y
                                    // 0 to 135.
                                    if (((SkyTile) tiles.get(i)).slot == ((Integer) numbers.get(j)).intValue() && hitRect.contains(x, y)) {
                                        solved[j] = true;
                                        invalidate();
                                        float scale = GameActivity.gameResources.screenHeight / 768.0f;
                                        if (activity != null) {
                                            new ParticleBurst(activity, 20, R.drawable.sky_star, 600).setVelocityRange(-0.1f * scale, 0.1f * scale, -0.1f * scale, 0.1f * scale).setRotationRange(0, 360).setRotationSpeed(120.0f).addEffect(new ScaleFade(0.1f * scale, 0.7f * scale, 0, 1000)).burstFrom((View) tiles.get(i), 20);
                                        }
                                        if (GameActivity.soundPlayer != null && GameActivity.resumed)
                                            activity.postMessage(12, 0);
                                        // Same order as in color rounds: remove the view, then the
                                        // entry, then return.
                                        removeView((View) tiles.get(i));
                                        tiles.remove(i);
                                        int numUnsolved = 0;
                                        // Counts only the three word-round targets.
                                        for (int k = 0; k < 3; k++) {
                                            if (!solved[k]) {
                                                numUnsolved++;
                                            }
                                        }
                                        if (numUnsolved == 0) {
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showCelebration();
                                                }
                                            }, 1500);
                                        }
                                        return;
                                    }
                                }
                            }
                        }
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Lays out the round for the current mode; with mode still -1 nothing is built.
     */
    private void dealRound() {
        if (mode == 0)
            layoutNumberRound();
        if (mode == 1)
            layoutColorRound();
        if (mode == 2)
            layoutWordRound();
    }

    /**
     * Shows a title-less, cancelable dialog with one preview cell per mode. Both picking a cell
     * and cancelling end in the dismiss listener, which is the only place the first round of an
     * attach gets dealt.
     */
    private void showModeDialog() {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A cancel before any choice falls back to mode 0; once a mode is set, cancelling
                // deals another round of that mode.
                if (mode < 0)
                    mode = 0;
                dealRound();
            }
        });
        // Width fits three cells, two gaps and the panel padding: at 1000 by 600 that is 540 + 100
        // + 80 = 720, with height 360.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (GameActivity.gameResources.screenHeight * 0.3) * 3 + ((int) (GameActivity.gameResources.screenWidth * 0.05) * 2) + ((int) (GameActivity.gameResources.screenWidth * 0.04) * 2), (int) (GameActivity.gameResources.screenHeight * 0.6));
        RelativeLayout panel = new RelativeLayout(activity);
        panel.setBackgroundColor(Color.TRANSPARENT);
        panel.setBackgroundResource(R.drawable.menu_panel_blue);
        panel.setPadding((int) (GameActivity.gameResources.screenWidth * 0.04), (int) (GameActivity.gameResources.screenWidth * 0.04), (int) (GameActivity.gameResources.screenWidth * 0.04), (int) (GameActivity.gameResources.screenWidth * 0.04));
        dialog.addContentView(panel, layoutParams);
        GridView gv = new GridView(activity);
        // A transparent selector shows no highlight on the chosen cell.
        gv.setSelector(android.R.color.transparent);
        gv.setHorizontalSpacing((int) (GameActivity.gameResources.screenWidth * 0.05));
        gv.setVerticalSpacing((int) (GameActivity.gameResources.screenHeight * 0.05));
        gv.setNumColumns(3);
        gv.setAdapter(new ModeAdapter(activity));
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cell position becomes the mode, matching the order that dealRound uses;
                // dismiss then deals the round.
                mode = position;
                dialog.dismiss();
            }
        });
        // Three 180-wide cells plus two 50-wide gaps make 640, the panel width less its padding.
        RelativeLayout.LayoutParams gridLp = new RelativeLayout.LayoutParams((int) (GameActivity.gameResources.screenHeight * 0.3) * 3 + ((int) (GameActivity.gameResources.screenWidth * 0.05) * 2), RelativeLayout.LayoutParams.WRAP_CONTENT);
        gridLp.addRule(RelativeLayout.CENTER_VERTICAL);
        panel.addView(gv, gridLp);
        // Any exception from setting the window background is ignored, and the dialog is shown
        // anyway.
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
        }
        dialog.show();
    }

    /**
     * Builds the fixed scene once: paint, sky resources, the big cloud at the top and the front
     * cloud at the bottom, the home button bar and the star field. Skipped in edit mode, where
     * most of it would read game state from GameActivity.
     */
    private void initView(Context context) {
        if (!isInEditMode()) {
            setId(R.id.sky_numbers_id);
            paint.setAntiAlias(true);
            paint.setTypeface(GameActivity.gameResources.typeface);
            nightColor = ResourcesCompat.getColor(getResources(), R.color.sky_night, activity.getTheme());
            skyBackground = ContextCompat.getDrawable(activity, R.drawable.sky);
            bigCloud = new DrawableItem(activity, VectorDrawableCompat.create(getResources(), R.drawable.sky_cloud_0, activity.getTheme()));
            // At height 600 the big cloud is 300 high and y -105, so its top 35% is above the
            // screen; x centres it for whatever width adjustWidth gives.
            bigCloud.height = (int) (GameActivity.gameResources.screenHeight * 0.5f);
            bigCloud.adjustWidth();
            bigCloud.x = (GameActivity.gameResources.screenWidth  / 2) - (bigCloud.width  / 2);
            bigCloud.y = 0 - (int) (bigCloud.height * 0.35f);
            targetCloud = new DrawableItem(activity, R.drawable.sky_cloud_1, true);
            frontCloud = new DrawableItem(activity, VectorDrawableCompat.create(getResources(), R.drawable.sky_cloud_1, activity.getTheme()));
            frontCloud.height = (int) (GameActivity.gameResources.screenHeight * 0.3f);
            frontCloud.adjustWidth();
            frontCloud.x = (GameActivity.gameResources.screenWidth  / 2) - (frontCloud.width  / 2);
            // At height 600 the front cloud is 180 tall at y 492, so 40% of it hangs below the edge.
            frontCloud.y = GameActivity.gameResources.screenHeight - (int) (frontCloud.height * 0.6f);

            // Unclipped children let bouncing tiles grow 7% past their bounds without being cut.
            setClipChildren(false);
            setLongClickable(true);
            // Without clearing this flag a ViewGroup skips onDraw, and the sky would not be
            // painted.
            setWillNotDraw(false);
            setOnTouchListener(this);
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
            skyColor = ResourcesCompat.getColor(getResources(), R.color.sky_night, activity.getTheme());
            ButtonBar buttonBar = new ButtonBar(getContext());

            // The home button returns to the start screen by casting the context to GameActivity.
            buttonBar.addButton(GameActivity.gameResources.homeIcon, new OnClickListener() {
                public void onClick(View v) {
                    ((GameActivity) getContext()).showStartScreen();
                }
            });
            buttonBar.layoutButtons();
            addView(buttonBar);
            // Stars are built once here, for the timeOfDay seen at construction.
            layoutStars();
        }
    }

    @Override
    public void onPuzzleCompleted() {
        // Deals a new round of the mode already chosen, without showing the dialog again.
        dealRound();
    }

    @Override
    protected void onAttachedToWindow() {
        // Every attach adds a new celestial view and opens the mode dialog, so returning to this
        // view starts with a fresh choice.
        super.onAttachedToWindow();
        attached = true;
        setClipChildren(false);
        setClipToPadding(false);
        addCelestialView();
        showModeDialog();
    }

    @Override
    protected void onDetachedFromWindow() {
        // attached is cleared before the superclass detaches.
        attached = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is painted while the game is not resumed, and any earlier frame stays on screen.
        if (!GameActivity.resumed)
            return;
        if (canvas == null)
            return;
        super.onDraw(canvas);
        if (!isInEditMode()) {

            // Below 3 the sky image is drawn; 3 and above get the flat night color with stars.
            if (GameActivity.timeOfDay < 3) {

                skyBackground.setBounds(0, 0, GameActivity.gameResources.screenWidth, GameActivity.gameResources.screenHeight);
                skyBackground.draw(canvas);
            }
            else {
                canvas.drawColor(nightColor);
                for (int i = 0; i < stars.size(); i++) ((DrawableItem) stars.get(i)).draw(canvas);
            }
            // Layers run back to front: sky or stars, big cloud, round content, then the front cloud
            // over everything.
            bigCloud.draw(canvas);
            // The hidden slot draws as a glow until the answer lands, then as its number like the
            // others.
            if (mode == 0) {
                for (int i = 0; i < 3; i++) {
                    if (hintHidden || i != selectedSlot) {
                        if (slotClouds[i] != null)
                            slotClouds[i].draw(canvas);
                    } else {
                        // The placeholder takes the slot's height and its own width, then is moved
                        // so both clouds end at the same x.
                        targetCloud.height = slotClouds[i].height;
                        targetCloud.adjustWidth();
                        // This lines up right edges: a slot at x 470 and 80 wide with targetCloud
                        // 200 wide gives x 350, both ending at 550.
                        targetCloud.x      = slotClouds[i].x - (targetCloud.width - slotClouds[i].width);
                        targetCloud.y = slotClouds[i].y;
                        targetCloud.drawGlow(canvas, Color.LTGRAY);
                    }
                }
            }
            if (mode == 1) {
                // Text size is 35% of the big cloud: 105 for a cloud 300 high, so the four copies
                // are sized 63, 88, 113 and 138, growing by a quarter each step.
                int textSize = (int) (bigCloud.height * 0.35d);
                for (int i = 0; i < 4; i++) {
                    paint.setTextSize((int) (0.6f * textSize) + (int) (textSize * 0.24f) * i);
                    if (solved[i]) {
                        paint.setColor(((Integer) colors.get(i)).intValue());
                    } else {
                        paint.setColor(Color.LTGRAY);
                    }
                    // Centres run from 10% into the big cloud to its mirror on the right in three
                    // steps: a cloud 600 wide at x 200 gives l 260, step 160 and centres 260, 420,
                    // 580 and 740, with baseline -105 + 225 = 120.
                    int l = bigCloud.x + ((int) (bigCloud.width * 0.1f));
                    int t = bigCloud.y + ((int) (bigCloud.height * 0.75f));
                    int step = (GameActivity.gameResources.screenWidth - (l * 2)) / 3;
                    // Unsolved copies are light gray; a solved copy shows its color from colors.
                    canvas.drawText(wordText, (l + (step * i)) - (paint.measureText(wordText) / 2.0f), t, paint);
                }
            }
            if (mode == 2) {
                // The targets sit at a quarter, half and three quarters of the width, each half as
                // high as the big cloud and at y 0; only unsolved ones glow.
                for (int i = 0; i < words.size(); i++) {
                    int l = GameActivity.gameResources.screenWidth / 4;
                    int t = (int) (GameActivity.gameResources.screenHeight * 0.0f);
                    targetCloud.height = (int) (bigCloud.height * 0.5f);
                    targetCloud.adjustWidth();
                    targetCloud.x = (l * (i + 1)) - (targetCloud.width / 2);
                    targetCloud.y = t;

                    if (!solved[i]) {
                        targetCloud.drawGlow(canvas, Color.LTGRAY);
                    }

                    String word = (String) words.get(i);
                    // Each word is filled in its color, then redrawn as a black stroke at the same
                    // spots as an outline, so the paint's style and color are reset at the start
                    // of each target.
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(targetCloud.height * 0.3f);
                    // Centring offsets come from the bounds of the word's first character only.
                    paint.getTextBounds(word, 0, 1, hitRect);
                    paint.setColor(((Integer) colors.get(i)).intValue());
                    // Outline width is 3% of the text size: at text size 45 it truncates to 1.
                    paint.setStrokeWidth((int) (paint.getTextSize() * 0.03f));
                    // The word is drawn as many times as the cloud's number, like the pips of a die.
                    switch ((Integer) numbers.get(i)) {
                        // One copy in the centre of the cloud.
                        case 1:
                            canvas.drawText(word, targetCloud.x + targetCloud.width / 2 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 2 + hitRect.height() / 2, paint);
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setColor(Color.BLACK);
                            canvas.drawText(word, targetCloud.x + targetCloud.width / 2 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 2 + hitRect.height() / 2, paint);
                            break;
                        // Two copies side by side at a third and two thirds of the width.
                        case 2:
                            canvas.drawText(word, targetCloud.x + targetCloud.width / 3 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 2 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width * 2 / 3 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 2 + hitRect.height() / 2, paint);
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setColor(Color.BLACK);
                            canvas.drawText(word, targetCloud.x + targetCloud.width / 3 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 2 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width * 2 / 3 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 2 + hitRect.height() / 2, paint);
                            break;
                        // Three copies in a row at a quarter, half and three quarters of the
                        // width.
                        case 3:
                            canvas.drawText(word, targetCloud.x + targetCloud.width / 4 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 2 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width / 2 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 2 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width * 3 / 4 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 2 + hitRect.height() / 2, paint);
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setColor(Color.BLACK);
                            canvas.drawText(word, targetCloud.x + targetCloud.width / 4 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 2 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width / 2 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 2 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width * 3 / 4 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 2 + hitRect.height() / 2, paint);
                            break;
                        // Four copies in a two by two grid at thirds of width and height.
                        case 4:
                            canvas.drawText(word, targetCloud.x + targetCloud.width / 3 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 3 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width * 2 / 3 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 3 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width / 3 - hitRect.width() / 2, targetCloud.y + targetCloud.height * 2 / 3 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width * 2 / 3 - hitRect.width() / 2, targetCloud.y + targetCloud.height * 2 / 3 + hitRect.height() / 2, paint);
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setColor(Color.BLACK);
                            canvas.drawText(word, targetCloud.x + targetCloud.width / 3 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 3 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width * 2 / 3 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 3 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width / 3 - hitRect.width() / 2, targetCloud.y + targetCloud.height * 2 / 3 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width * 2 / 3 - hitRect.width() / 2, targetCloud.y + targetCloud.height * 2 / 3 + hitRect.height() / 2, paint);
                            break;
                        // Five copies: four corners at a quarter and three quarters of the width,
                        // a third and two thirds of the height, plus one in the centre.
                        case 5:
                            canvas.drawText(word, targetCloud.x + targetCloud.width / 4 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 3 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width * 3 / 4 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 3 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width / 2 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 2 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width / 4 - hitRect.width() / 2, targetCloud.y + targetCloud.height * 2 / 3 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width * 3 / 4 - hitRect.width() / 2, targetCloud.y + targetCloud.height * 2 / 3 + hitRect.height() / 2, paint);
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setColor(Color.BLACK);
                            canvas.drawText(word, targetCloud.x + targetCloud.width / 4 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 3 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width * 3 / 4 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 3 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width / 2 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 2 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width / 4 - hitRect.width() / 2, targetCloud.y + targetCloud.height * 2 / 3 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width * 3 / 4 - hitRect.width() / 2, targetCloud.y + targetCloud.height * 2 / 3 + hitRect.height() / 2, paint);
                            break;
                        // Six copies in two rows of three at a quarter, half and three quarters of
                        // the width.
                        case 6:
                            canvas.drawText(word, targetCloud.x + targetCloud.width / 4 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 3 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width * 3 / 4 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 3 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width / 2 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 3 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width / 2 - hitRect.width() / 2, targetCloud.y + targetCloud.height * 2 / 3 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width / 4 - hitRect.width() / 2, targetCloud.y + targetCloud.height * 2 / 3 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width * 3 / 4 - hitRect.width() / 2, targetCloud.y + targetCloud.height * 2 / 3 + hitRect.height() / 2, paint);
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setColor(Color.BLACK);
                            canvas.drawText(word, targetCloud.x + targetCloud.width / 4 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 3 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width * 3 / 4 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 3 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width / 2 - hitRect.width() / 2, targetCloud.y + targetCloud.height / 3 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width / 2 - hitRect.width() / 2, targetCloud.y + targetCloud.height * 2 / 3 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width / 4 - hitRect.width() / 2, targetCloud.y + targetCloud.height * 2 / 3 + hitRect.height() / 2, paint);
                            canvas.drawText(word, targetCloud.x + targetCloud.width * 3 / 4 - hitRect.width() / 2, targetCloud.y + targetCloud.height * 2 / 3 + hitRect.height() / 2, paint);
                            break;
                    }
                }
            }
            // The front cloud is drawn last in onDraw; child views such as tiles are drawn after
            // it.
            frontCloud.draw(canvas);
        }
    }

    /**
     * Screens each event before handleTouch: it may ask the activity to hide the system UI, and it
     * drops a new first touch while any tile is held.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On a first touch, if the fullscreen flag of the decor view's system UI visibility is
        // clear, the activity is asked to hide the system UI.
        if (event.getAction() == MotionEvent.ACTION_DOWN && (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
            activity.hideSystemUi();
        // Every free tile has pointer id -1; a new touch is ignored while a tile is being dragged.
        int pointerIdSum = 0;
        // Each held tile adds its pointer id instead of -1, raising the sum.
        for (int i = 0; i < tiles.size(); i++)
            pointerIdSum += ((SkyTile) tiles.get(i)).pointerId;
        // The sum equals minus the tile count only when every tile is free. With three tiles and
        // one held by pointer id 0 it is -1 + -1 + 0 = -2, not -3, so a first-finger ACTION_DOWN is
        // dropped. Every other action always passes, and with no tiles the sum 0 matches 0.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN || pointerIdSum == tiles.size() * -1)
            handleTouch((int) event.getX(event.getActionIndex()), (int) event.getY(event.getActionIndex()), event);
        // Every event is consumed, so later pointers and moves keep arriving.
        return true;
    }

    /**
     * A draggable cloud tile drawn with a centred label. It bobs while attached, stops bobbing
     * when grabbed or removed, and keeps its home spot, its current pointer and its slot, the
     * value that handleTouch compares with the round's targets.
     */
    private class SkyTile extends _AppCompatImageView {
        /**
         * Null whenever no bounce is running or pending.
         */
        ObjectAnimator bounceAnimator = null;
        DrawableItem label = null;
        /**
         * Offset from the finger to the tile's x at grab time, added to the finger's position on
         * every move.
         */
        float dragX;
        float dragY;
        /**
         * Layout position the tile animates back to on release; also the point the release
         * distance is measured from.
         */
        int homeX = 0;
        int homeY = 0;
        /**
         * -1 while free; otherwise the id of the pointer dragging it. onTouch sums these to find
         * held tiles.
         */
        int pointerId = -1;
        /**
         * Match key: the label number in number and word rounds, the size index 0 to 3 in color
         * rounds.
         */
        int slot = -1;

        public SkyTile(Context context) {
            super(context);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Bobbing starts when the tile is added to the view.
            startBounce();
        }

        @Override
        protected void onDetachedFromWindow() {
            // A tile taken off the view, such as a decoy when a number round is solved, stops
            // bobbing.
            cancelBounce();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The label is drawn over the cloud image.
            super.onDraw(canvas);
            if (label != null)
                label.draw(canvas);
        }

        /**
         * The bob moves 10% of the tile height down and grows 7% over 800 ms. Its start is delayed
         * by 200, 400 or 600 ms so the tiles do not move in step, unless cancelBounce runs first.
         */
        void startBounce() {
            // The translation is truncated to whole pixels: a tile 120 high moves 12 down.
            bounceAnimator = ObjectAnimator.ofPropertyValuesHolder(this, new PropertyValuesHolder[]{
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, (int) (height * 0.1f)),
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1.07f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.07f)
            });
            bounceAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            bounceAnimator.setRepeatMode(ObjectAnimator.REVERSE);
            bounceAnimator.setDuration(800);
            // The null check means a cancelBounce before the delay ends keeps the pending start
            // from running.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (bounceAnimator != null)
                        bounceAnimator.start();
                }
            }, GameActivity.random.nextInt(3) * 200 + 200);
        }

        /**
         * Stops the bob for a grab or removal. Listeners are dropped before end and cancel, and
         * the field is cleared so a start still pending from startBounce finds null and does
         * nothing.
         */
        void cancelBounce() {
            clearAnimation();
            if (bounceAnimator != null) {
                bounceAnimator.removeAllListeners();
                bounceAnimator.end();
                bounceAnimator.cancel();
                bounceAnimator = null;
            }
        }

        /**
         * Text size grows with slot: a tile 120 high gives a label 72 high and sizes 43, 61, 79
         * and 97 for slots 0 to 3.
         */
        void setWord(int slot, String word) {
            this.slot = slot;
            label = new DrawableItem(activity, word);
            label.width  = (int) (width  * 0.6f);
            label.height = (int) (height * 0.6f);
            label.measureText((((int) (label.height * 0.6f)) + ((int) (label.height * 0.26f) * slot)));
            label.x = (width / 2) - label.width / 2;
            label.y = (height / 2) - label.height / 2;
            label.updateBounds();
        }

        /**
         * Labels the tile with entry num of categories list 3 and stores num as the slot. The
         * label fills 60% of the tile and is centred: on a 250 by 120 tile it is 150 by 72 at
         * 50,24.
         */
        void setNumber(int num) {
            slot = num;
            label = new DrawableItem(activity, ((ArrayList) GameActivity.gameResources.categories.get(3)).get(num));
            label.width  = (int) (width  * 0.6f);
            label.height = (int) (height * 0.6f);
            label.fitTextToBounds();
            label.x = (width / 2) - label.width / 2;
            label.y = (height / 2) - label.height / 2;
            label.updateBounds();
        }
    }

    /**
     * Supplies the three dialog cells, one ResultView per mode position.
     */
    class ModeAdapter extends BaseAdapter {
        private final Context context;
        ModeAdapter(Context context) {
            this.context = context;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            View retval;
            // A new cell gets its mode only when created; a reused view is returned as it is.
            if (convertView == null) {
                ResultView iv = new ResultView(context);
                iv.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.sky_cloud_2, activity.getTheme()));
                // The preview's mode equals the position, which the click listener also turns into
                // the game mode.
                iv.mode = position;
                // Cells are as wide as the sun, 180 at height 600, which the dialog's width
                // arithmetic assumes.
                iv.width  = (int) (GameActivity.gameResources.screenHeight * 0.3);
                iv.adjustHeight();
                iv.populateItems();
                iv.setLayoutParams(new AbsListView.LayoutParams(iv.width, iv.height));
                retval = iv;
            } else {
                retval = (ResultView) convertView;
            }
            return retval;
        }
        public long getItemId(int position) {
            return position;
        }
        public Object getItem(int position) {
            return Integer.valueOf(position);
        }
        public int getCount() {
            // Three cells for the three modes that dealRound lays out.
            return 3;
        }
    }
}
