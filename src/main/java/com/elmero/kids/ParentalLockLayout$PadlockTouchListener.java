package com.elmero.kids;

import android.view.MotionEvent;
import android.view.View;

class ParentalLockLayout$PadlockTouchListener implements View.OnTouchListener {
    final ParentalLockLayout layout;

    ParentalLockLayout$PadlockTouchListener(ParentalLockLayout layout) {
        this.layout = layout;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // 0/5 are DOWN/POINTER_DOWN and 1/3/6 are UP/CANCEL/POINTER_UP. The timer is posted only
        // when a padlock is pressed while the other is already held. Releases are matched by
        // pointer id, which stays with its finger when another finger lets go. All events are
        // consumed.
        switch (motionEvent.getActionMasked()) {
            case 0:
            case 5:
                int x = (int) motionEvent.getX(motionEvent.getActionIndex());
                int y = (int) motionEvent.getY(motionEvent.getActionIndex());
                if (layout.firstPointer == -1 && layout.firstRect.contains(x, y)) {
                    layout.firstPointer = motionEvent.getPointerId(motionEvent.getActionIndex());
                    if (layout.secondPointer > -1) {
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
            case 1:
            case 3:
            case 6:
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
