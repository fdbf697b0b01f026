/*
 * Provides the content of the parental-control dialog: two copies of one padlock image are drawn
 * at fixed spots, and a touch listener records which pointer holds each one. When a padlock is
 * pressed while the other is already held, a 1200 ms timer is posted; releasing either pointer
 * cancels it. If both are still held when the timer fires, the dialog is dismissed and the unlock
 * listener runs. Positions are computed when the view is attached, from the panel width and the
 * screen height.
 */
package com.elmero.kids;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import app.game.DrawableItem;

/**
 * Dialog content that unlocks only when both padlocks are held together for 1200 ms. Each pointer
 * field holds the pointer id of the finger on its padlock, or -1 when none.
 */
class ParentalLockLayout extends RelativeLayout {
    final GameActivity activity;
    final Dialog dialog;
    final GameActivity.ParentalUnlockListener unlockListener;
    /**
     * The panel width passed by the dialog builder; both padlocks are placed relative to it.
     */
    final int layoutSize;
    /**
     * Hit area and draw bounds of the left padlock, in this view's coordinates, the same ones
     * MotionEvent reports.
     */
    final Rect firstRect = new Rect();
    final Rect secondRect = new Rect();
    DrawableItem padlock = null;
    int firstPointer = -1;
    int secondPointer = -1;
    /**
     * Created on the thread that builds the layout, normally the UI thread, so the timeout runs
     * there too.
     */
    final Handler pointerHandler = new Handler();
    final Runnable holdTimeout = new HoldTimeoutTask(this);
    final View.OnTouchListener touchListener = new PadlockTouchListener(this);

    @Override
    protected void onDraw(Canvas canvas) {
        // One drawable is drawn twice by moving its bounds between the two rectangles.
        padlock.setBounds(firstRect);
        padlock.draw(canvas);
        padlock.setBounds(secondRect);
        padlock.draw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The touch listener and padlock are set on attach, because the rectangles need the
        // drawable's width.
        setOnTouchListener(touchListener);
        padlock = new DrawableItem((GameActivity) getContext(), R.drawable.parent_padlock);
        // Padlock height is 15% of screenHeight and both padlocks sit at y = 25% of it. The first
        // starts at 10% of layoutSize and the second ends at 90%. For layoutSize 840, screenHeight
        // 1000 and width 100: first (84,250)-(184,400), second (656,250)-(756,400).
        padlock.height = (int) (GameActivity.gameResources.screenHeight * 0.15d);
        padlock.adjustWidth();
        firstRect.set((int) (layoutSize * 0.1d), (int) (GameActivity.gameResources.screenHeight * 0.25d), (int) (layoutSize * 0.1d) + padlock.width, (int) (GameActivity.gameResources.screenHeight * 0.25d) + padlock.height);
        secondRect.set((int) (layoutSize * 0.9d) - padlock.width, (int) (GameActivity.gameResources.screenHeight * 0.25d), (int) (layoutSize * 0.9d), (int) (GameActivity.gameResources.screenHeight * 0.25d) + padlock.height);
    }

    ParentalLockLayout(GameActivity activity, Context context, Dialog dialog, GameActivity.ParentalUnlockListener unlockListener, int layoutSize) {
        super(context);
        this.activity = activity;
        this.dialog = dialog;
        this.unlockListener = unlockListener;
        this.layoutSize = layoutSize;
    }

    static class HoldTimeoutTask implements Runnable {
        final ParentalLockLayout layout;

        HoldTimeoutTask(ParentalLockLayout layout) {
            this.layout = layout;
        }

        @Override
        public void run() {
            // Both pointers are checked again when the timer fires. The dialog is dismissed before
            // the listener runs, so the listener can open new UI freely.
            if (layout.firstPointer > -1 && layout.secondPointer > -1) {
                layout.dialog.dismiss();
                if (layout.unlockListener != null) {
                    layout.unlockListener.onUnlocked();
                }
            }
        }
    }

    static class PadlockTouchListener implements View.OnTouchListener {
        final ParentalLockLayout layout;

        PadlockTouchListener(ParentalLockLayout layout) {
            this.layout = layout;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // The timer is posted only when a padlock is pressed while the other is already held.
            // Releases are matched by pointer id, which stays with its finger when another finger
            // lets go. All events are consumed.
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Only the finger that went down is tested, using its action index, so fingers
                    // already down are not re-claimed.
                    int x = (int) motionEvent.getX(motionEvent.getActionIndex());
                    int y = (int) motionEvent.getY(motionEvent.getActionIndex());
                    if (layout.firstPointer == -1 && layout.firstRect.contains(x, y)) {
                        layout.firstPointer = motionEvent.getPointerId(motionEvent.getActionIndex());
                        if (layout.secondPointer > -1) {
                            // Example: finger A holds the second padlock, then finger B lands on
                            // the first at t=300 ms. The timer fires at 1500 ms and unlocks unless
                            // either finger lifts first.
                            layout.pointerHandler.postDelayed(layout.holdTimeout, 1200);
                        }
                    }
                    if (layout.secondPointer == -1 && layout.secondRect.contains(x, y)) {
                        layout.secondPointer = motionEvent.getPointerId(motionEvent.getActionIndex());
                        if (layout.firstPointer > -1) {
                            layout.pointerHandler.postDelayed(layout.holdTimeout, 1200);
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_UP:
                    // A release clears only the slot owned by that pointer id and cancels any
                    // pending timer; the layout has no other callbacks to lose.
                    if (layout.secondPointer == motionEvent.getPointerId(motionEvent.getActionIndex())) {
                        layout.secondPointer = -1;
                        layout.pointerHandler.removeCallbacksAndMessages(null);
                    }
                    if (layout.firstPointer == motionEvent.getPointerId(motionEvent.getActionIndex())) {
                        layout.firstPointer = -1;
                        layout.pointerHandler.removeCallbacksAndMessages(null);
                    }
                    return true;
                default:
                    return true;
            }
        }
    }
}
