/*
 * Wraps a HandlerThread that must be started before getHandler is first called, because the
 * handler is built on its looper. The handler is created lazily once, under the object lock, and
 * every message is consumed; only what 2 leads to playback, on this thread.
 */
package app.game;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.elmero.kids.GameActivity;

/**
 * Plays the sounds that GameActivity.postMessage queues, off the main thread. A what = 2 message
 * carries the sound id in arg1, the volume in tenths in arg2 and the activity in obj.
 */
public class WorkerThread extends HandlerThread {
    private Handler handler;

    public WorkerThread() {
        super("WorkerThread");
    }

    public synchronized Handler getHandler() {
        if (handler == null) {
            // getLooper waits until the started thread has prepared its looper.
            handler = new Handler(getLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    if (message.what == 2) {
                        ((GameActivity) message.obj).playSound(message.arg1, 0, message.arg2 / 10f);
                    }
                    // Messages with any other what are swallowed without effect.
                    return true;
                }
            });
        }
        return handler;
    }
}
