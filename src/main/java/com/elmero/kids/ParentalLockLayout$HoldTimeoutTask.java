package com.elmero.kids;

/**
 * Runs 1200 ms after both padlocks are pressed. Both pointers are checked again, and a release
 * also removes this callback.
 */
class ParentalLockLayout$HoldTimeoutTask implements Runnable {
    final ParentalLockLayout layout;

    ParentalLockLayout$HoldTimeoutTask(ParentalLockLayout layout) {
        this.layout = layout;
    }

    @Override
    public void run() {
        if (layout.firstPointer > -1 && layout.secondPointer > -1) {
            layout.dialog.dismiss();
            if (layout.unlockListener != null) {
                layout.unlockListener.onUnlocked();
            }
        }
    }
}
