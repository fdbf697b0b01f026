/*
 * Plays the game's short sound effects through one SoundPool that allows up to 20 streams. The
 * constructor builds the pool, then loadSounds must fill soundIds with keys 1 to 18 before
 * playSound can find a sound, and release drops both the pool and the map. playSound looks up the
 * key, checks the global sound setting and plays at equal left and right volume, swallowing any
 * failure.
 */
package app.game;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseIntArray;

import com.elmero.kids.GameActivity;
import com.elmero.kids.R;

public class SoundPlayer {
    private SoundPool soundPool;
    private SparseIntArray soundIds;
    private final Object lock = new Object();
    private Context context;

    public SoundPlayer(Context context) {
        this.context = context;

        // API levels above Lollipop use the builder with media attributes, while Lollipop and
        // earlier use the deprecated constructor on the music stream. Both ways give 20
        // simultaneous streams.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            createSoundPool();
        } else {
            createLegacySoundPool();
        }
    }

    private void createSoundPool() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setMaxStreams(20)
                .setAudioAttributes(audioAttributes)
                .build();
    }

    @SuppressWarnings("deprecation")
    private void createLegacySoundPool() {
        soundPool = new SoundPool(20,AudioManager.STREAM_MUSIC,0);
    }

    private void stopStream(int key) {
        soundPool.stop(soundIds.get(key));
    }

    public void loadSounds(Context context) {
        // Each call makes a fresh map, so the load ids SoundPool returns replace earlier ones. If
        // a load throws, the catch skips the remaining puts, and any key never put reads back as 0
        // from SparseIntArray.get.
        soundIds = new SparseIntArray();

        try {
            soundIds.put(1, soundPool.load(context, R.raw.x1, 1));
            soundIds.put(2, soundPool.load(context, R.raw.x2, 1));
            soundIds.put(3, soundPool.load(context, R.raw.x3, 1));
            soundIds.put(4, soundPool.load(context, R.raw.x4, 1));
            soundIds.put(5, soundPool.load(context, R.raw.x5, 1));
            soundIds.put(6, soundPool.load(context, R.raw.x6, 1));
            soundIds.put(7, soundPool.load(context, R.raw.x7, 1));
            soundIds.put(8, soundPool.load(context, R.raw.x8, 1));
            soundIds.put(9, soundPool.load(context, R.raw.dog_bark1, 1));
            soundIds.put(10, soundPool.load(context, R.raw.train_comes, 1));
            soundIds.put(11, soundPool.load(context, R.raw.wrong, 1));
            soundIds.put(12, soundPool.load(context, R.raw.right, 1));
            soundIds.put(13, soundPool.load(context, R.raw.win, 1));
            soundIds.put(14, soundPool.load(context, R.raw.start_fire, 1));
            soundIds.put(15, soundPool.load(context, R.raw.fire_stop, 1));
            soundIds.put(16, soundPool.load(context, R.raw.yawn, 1));
            soundIds.put(17, soundPool.load(context, R.raw.kid_laugh, 1));
            soundIds.put(18, soundPool.load(context, R.raw.vagon, 1));
        } catch (Exception ex) {

        }
    }

    public void release() {
        try {
            for (int i = 0; i < soundIds.size(); i++) {
                stopStream(i);
                soundPool.unload(soundIds.get(i));
            }
            soundPool.release();
        } catch (Throwable t) {
        }
        // The fields are nulled even when the try failed, so a later playSound hits its catch
        // instead of playing.
        soundPool = null;
        soundIds = null;
    }

    public void playSound(int id, int loop, float volume) {
        try {
            // The lock keeps plays from different threads in order. volume is used for both
            // channels, and loop goes to SoundPool, where 0 plays once and -1 repeats.
            synchronized (lock) {
                if (GameActivity.gameResources.soundEnabled == 1) {
                    soundPool.play(soundIds.get(id), volume, volume, 1, loop, 1.0f);
                }
            }
        } catch (Exception e) {

        }
    }
}
