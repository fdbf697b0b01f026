/*
 * Wraps one DrawableItem sprite. It is sized as a fraction of the screen by a style code, fitted
 * to its text, and placed in one of four screen corners. draw shows the sprite plainly while
 * highlighted, and otherwise with a shadow or an animated glow keyed by frame.
 */
package com.elmero.kids;

import android.graphics.Canvas;

import app.game.DrawableItem;

class PlacedItem {
    public Object data;
    public int frame = 0;
    public boolean highlighted = false;
    public int position = 0;
    public int style = 0;

    public DrawableItem sprite = null;

    public PlacedItem(GameActivity activity, Object data, int position, int style) {
        this.data = data;
        sprite = new DrawableItem(activity, data);
        this.highlighted = false;
        this.position = position;
        // The default size is 25% of screen height by 18% of screen width; on a 1920x1080 screen
        // that is 270 tall by 345 wide. Styles 2, 4 and 5 overwrite both values; any other style
        // keeps this default.
        sprite.height = (int) (GameActivity.gameResources.screenHeight * 0.25);
        sprite.width = (int) (GameActivity.gameResources.screenWidth * 0.18);

        if (style == 2) {
            sprite.height = (int) (GameActivity.gameResources.screenHeight * 0.30);
            sprite.width = (int) (GameActivity.gameResources.screenWidth * 0.22);
        }
        if (style == 4) {
            sprite.height = (int) (GameActivity.gameResources.screenHeight * 0.23);
            sprite.width = (int) (GameActivity.gameResources.screenWidth * 0.17);
        }

        if (style == 5) {
            sprite.height = (int) (GameActivity.gameResources.screenHeight * 0.23);
            sprite.width = (int) (GameActivity.gameResources.screenWidth * 0.17);
        }

        // Text fitting runs only after the final width and height are set, so it uses the size
        // chosen for this style.
        sprite.fitTextToBounds();

        // Corner placement: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right
        switch (position) {
            case 0:
                this.sprite.x = (int) (GameActivity.gameResources.screenWidth * 0.05);
                this.sprite.y = (int) (GameActivity.gameResources.screenHeight * 0.1);
                break;
            case 1:
                // Right-hand corners put the sprite's right edge at 95% of the width; with a
                // 345-wide sprite on a 1920 screen, x = 1824 - 345 = 1479. A position outside 0 to
                // 3 leaves x and y as DrawableItem set them.
                this.sprite.x = (int) (GameActivity.gameResources.screenWidth * 0.95) - this.sprite.width;
                this.sprite.y = (int) (GameActivity.gameResources.screenHeight * 0.1);
                break;
            case 2:
                this.sprite.x = (int) (GameActivity.gameResources.screenWidth * 0.05);
                this.sprite.y = (int) (GameActivity.gameResources.screenHeight * 0.9) - this.sprite.height;
                break;
            case 3:
                this.sprite.x = (int) (GameActivity.gameResources.screenWidth * 0.95) - this.sprite.width;
                this.sprite.y = (int) (GameActivity.gameResources.screenHeight * 0.9) - this.sprite.height;
                break;
        }
    }

    public void draw(Canvas canvas) {
        // Nothing is drawn while GameActivity.resumed is false.
        if (!GameActivity.resumed) return;
        if (highlighted) {
            sprite.draw(canvas);
        } else {
            if (style == 2) {
                sprite.drawShadow(canvas, 60);
            } else {
                // frame is passed through to the glow, so callers advance it to animate the
                // effect.
                sprite.drawGlow(canvas, frame);
            }
        }

    }

    /**
     * Nulling sprite makes a second release call do nothing; draw must not be called after
     * release.
     */
    public void release() {
        if (sprite != null) {
            sprite.release();
            sprite = null;
        }
    }
}
