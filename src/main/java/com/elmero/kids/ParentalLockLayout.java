package com.elmero.kids;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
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
    final int layoutSize;
    final Rect firstRect = new Rect();
    final Rect secondRect = new Rect();
    DrawableItem padlock = null;
    int firstPointer = -1;
    int secondPointer = -1;
    final Handler pointerHandler = new Handler();
    final Runnable holdTimeout = new ParentalLockLayout$HoldTimeoutTask(this);
    final View.OnTouchListener touchListener = new ParentalLockLayout$PadlockTouchListener(this);

    @Override
    protected void onDraw(Canvas canvas) {
        // padlock is created in onAttachedToWindow. onDraw runs only because the dialog code calls
        // setWillNotDraw(false).
        padlock.setBounds2(firstRect);
        padlock.draw2(canvas);
        padlock.setBounds2(secondRect);
        padlock.draw2(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setOnTouchListener(touchListener);
        padlock = new DrawableItem((GameActivity) getContext(), (Integer) R.drawable.parent_padlock);
        // Padlock height is 15% of screenSize and both padlocks sit at y = 25% of it. The first
        // starts at 10% of layoutSize and the second ends at 90%. For layoutSize 840, screenSize
        // 1000 and width 100: first (84,250)-(184,400), second (656,250)-(756,400).
        padlock.height = (int) (((double) GameActivity.gameResources.screenHeight) * 0.15d);
        padlock.adjustWidth();
        firstRect.set((int) (((double) layoutSize) * 0.1d), (int) (((double) GameActivity.gameResources.screenHeight) * 0.25d), ((int) (((double) layoutSize) * 0.1d)) + padlock.width, ((int) (((double) GameActivity.gameResources.screenHeight) * 0.25d)) + padlock.height);
        secondRect.set(((int) (((double) layoutSize) * 0.9d)) - padlock.width, (int) (((double) GameActivity.gameResources.screenHeight) * 0.25d), (int) (((double) layoutSize) * 0.9d), ((int) (((double) GameActivity.gameResources.screenHeight) * 0.25d)) + padlock.height);
    }

    ParentalLockLayout(GameActivity activity, Context context, Dialog dialog, GameActivity.ParentalUnlockListener unlockListener, int layoutSize) {
        super(context);
        this.activity = activity;
        this.dialog = dialog;
        this.unlockListener = unlockListener;
        this.layoutSize = layoutSize;
    }
}
