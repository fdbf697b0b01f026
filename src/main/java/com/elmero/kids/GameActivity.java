/*
 * Runs the game's full-screen window: onCreate sets up immersive display, the ads SDK, analytics,
 * remote config, a sound-loading thread and a worker thread, then shows either the train scene or
 * a screen named in a restart extra. Screen changes made through runWithAd count toward an
 * interstitial, which is preloaded one call before it is due, and the next screen is parked until
 * the ad closes. Static fields tie the lifecycle to other classes: onResume sets state 2, which
 * allows ad loading and freeze restarts, and onPause sets 3 and cancels the listed animations.
 * Settings are read from shared preferences in onStart and written in onStop.
 */
package com.elmero.kids;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.WindowCompat;

import app.game.CutoutHelper;
import app.game.GameResources;
import app.game.IdGenerator;
import app.game.SoundPlayer;
import app.game.WorkerThread;

import com.github.anrwatchdog.ANRWatchDog;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class GameActivity extends AppCompatActivity {
    /**
     * Set in onCreate and read by the sound loader thread, the remote config task and
     * showStartScreen, so it must be assigned before they start.
     */
    private static GameActivity runningActivity;

    public static GameResources gameResources;
    public static final Random random = new Random();
    public static SoundPlayer soundPlayer = null;
    /**
     * Ranges over 0 to 3 and is set by updateTimeOfDay on create, resume and post-resume.
     */
    public static int timeOfDay = 0;
    public static boolean resumed;
    private static boolean initialized;
    /**
     * Counts runWithAd calls since the last shown ad or the last onStart; it is compared against
     * adInterval.
     */
    private static int adCounter;
    /**
     * Static, so one in-flight load blocks loads and shows for every instance; onCreate clears it.
     */
    private static boolean adLoading;
    /**
     * Starts at 7 and is replaced by count_interstitial from remote config.
     */
    private static long adInterval = 7;
    /**
     * Holds the runWithAd continuation while an interstitial is on screen; the full-screen
     * callback runs it and clears it.
     */
    private static AdContinueListener pendingAdContinuation;
    public boolean started = false;
    public static String admobInterstitialId = "";
    public static boolean mobileadsInitialized = false;
    public static ArrayList<Animation> animations = new ArrayList<>();
    /**
     * Lifecycle marker: 0 before the first resume, 2 while resumed, 3 after pause. Ad loading and
     * the freeze restart both require 2.
     */
    public static int state = 0;
    /**
     * True only when onCreate built a screen from the restart_screen extra.
     */
    static boolean restartScreen = false;
    /**
     * Serializes loadAd calls made from the handler.
     */
    public static final Object adLoadLock = new Object();
    private boolean stopped = false;
    private WorkerThread workerThread;
    private static FirebaseAnalytics firebaseAnalytics;
    private FirebaseRemoteConfig remoteConfig;
    private InterstitialAd mInterstitialAd;
    public final Handler handler;
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    final OnInitializationCompleteListener adsInitListener;

    public interface AdContinueListener {
        void onContinue();
    }

    /**
     * The worker thread is only constructed here; onCreate starts it, and postMessage needs its
     * handler.
     */
    public GameActivity() {
        this.workerThread = new WorkerThread();
        this.adsInitListener = new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
                GameActivity.mobileadsInitialized = true;
                GameActivity.adLoading = false;
                // The watchdog starts only once ads initialization reports back on newer APIs;
                // older APIs start it directly in onCreate.
                GameActivity.this.watchdog();
            }
        };
        // Bound to the looper of the thread that builds the activity. Any message, whatever its
        // what value, triggers loadAd, and every throwable is swallowed so a failed load cannot
        // crash that thread.
        this.handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    synchronized (GameActivity.adLoadLock) {
                        GameActivity.this.loadAd();
                    }
                } catch (Throwable ignored) {
                }
                return true;
            }
        });
    }

    private static GameActivity getRunningActivity() {
        return runningActivity;
    }

    private void updateTimeOfDay() {
        // Maps the hour to a period: 7–10 gives 0, 11–15 gives 1, 16–19 gives 2, and 20–6 gives 3.
        // For example, hour 15 gives 1 and hour 6 gives 3. The last branch covers every remaining
        // hour, so a value is always written.
        int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hourOfDay >= 7 && hourOfDay < 11) {
            timeOfDay = 0;
        } else if (hourOfDay >= 11 && hourOfDay < 16) {
            timeOfDay = 1;
        } else if (hourOfDay >= 16 && hourOfDay < 20) {
            timeOfDay = 2;
        } else if (hourOfDay >= 20 || hourOfDay < 7) {
            timeOfDay = 3;
        }
    }

    /**
     * True for SIZE_LARGE and SIZE_XLARGE.
     */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits, so NORMAL and SMALL compare below LARGE and return
        // false.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public void hideSystemUi() {
        // Posted to the UI thread so callers on other threads can use it; the only input is the
        // screen size class, which picks one of two visibility flag values.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (GameActivity.isLargeScreen(GameActivity.this)) {
                    GameActivity.this.getWindow().getDecorView().setSystemUiVisibility(3332);
                } else {
                    GameActivity.this.getWindow().getDecorView().setSystemUiVisibility(3846);
                }
            }
        });
    }

    /**
     * Sends volume 1.0, which becomes arg2 = 10.
     */
    public synchronized void postMessage(int soundId, int loop) {
        postMessage(soundId, loop, 1.0f);
    }

    /**
     * Queues a what = 2 message to the worker thread. volume travels in tenths and is truncated:
     * 1.0 becomes 10, 0.35 becomes 3. loop is not put into the message.
     */
    public void postMessage(int soundId, int loop, float volume) {
        Message message = Message.obtain(this.workerThread.getHandler());
        message.what = 2;
        message.arg1 = soundId;
        message.arg2 = (int) (volume * 10.0f);
        message.obj = this;
        message.sendToTarget();
    }

    public void playSound(int soundId, int loop, float volume) {
        // soundPlayer stays null until the loader thread in onCreate assigns it, so sounds before
        // that play nothing.
        SoundPlayer player = soundPlayer;
        if (player != null) {
            player.playSound(soundId, loop, volume);
        }
    }

    public void showStartScreen() {
        // Cleared so screens can tell this normal start from a restart launch.
        restartScreen = false;
        // Goes through the ad counter, so on the due call the train scene appears only after the
        // interstitial is dismissed or fails to show.
        runWithAd(new AdContinueListener() {
            @Override
            public void onContinue() {
                GameActivity.this.setContentView(new TrainSceneView(GameActivity.getRunningActivity()));
            }
        });
    }

    private void loadSettings() {
        // The keys and defaults here must match saveSettings: sounds defaults to 1, sscreenon to 0
        // and letters to 0.
        SharedPreferences sharedPreferences = getSharedPreferences("savedata", MODE_PRIVATE);
        gameResources.soundEnabled = sharedPreferences.getInt("sounds", 1);
        gameResources.screenOnSetting = sharedPreferences.getInt("sscreenon", 0);
        gameResources.alphabetIndex = sharedPreferences.getInt("letters", 0);
        // Applied after all three fields are read, so applySettings sees a consistent set.
        gameResources.applySettings(this);
    }

    public void saveSettings() {
        SharedPreferences.Editor edit = getSharedPreferences("savedata", MODE_PRIVATE).edit();
        edit.putInt("sounds", gameResources.soundEnabled);
        edit.putInt("sscreenon", gameResources.screenOnSetting);
        edit.putInt("letters", gameResources.alphabetIndex);
        // apply writes asynchronously; onStop calls this, so values persist without blocking the
        // stop.
        edit.apply();
    }

    // Makes animations run even when the system animator duration scale was changed.
    private void resetAnimatorDurationScale() {
        // A missing setting reads as 0, which also triggers the reset; the hidden method is
        // reached by reflection and any failure is ignored.
        if (Settings.Global.getFloat(getApplicationContext().getContentResolver(), "animator_duration_scale", 0.0f)
                != 1.0f) {
            try {
                Class.forName("android.animation.ValueAnimator").getMethod("setDurationScale", float.class)
                        .invoke(null, 1.0f);
            } catch (Throwable ignored) {
            }
        }
    }

    public void restartApp() {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The extra names the screen class that onCreate instantiates by reflection on the next
        // launch.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.putExtra("restart_screen", CelebrationView.className);
        finishAffinity();
        startActivity(launchIntent);
        // Exiting the process after scheduling the launch resets all static state, such as
        // mobileadsInitialized, gameResources and adCounter, for the new process.
        System.exit(0);
    }

    public interface ParentalUnlockListener {
        void onUnlocked();
    }

    /**
     * The listener runs only after both padlocks in ParentalLockLayout are held. Sizes come from
     * screenHeight: panel height 60%, width 1.4 × height, margin 7% of height. For screenHeight 1000
     * that gives an 840×600 panel, margin 42 and padding 30.
     */
    public void showParentalControlDialog(ParentalUnlockListener unlockListener) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        int panelHeight = (int) (gameResources.screenHeight * 0.6d);
        int panelWidth = (int) (1.4f * panelHeight);
        // For the 600-pixel panel of the example this gives a margin of 42.
        int margin = (int) (panelHeight * 0.07f);
        RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(panelWidth, panelHeight);
        ParentalLockLayout lockLayout = new ParentalLockLayout(this, this, dialog, unlockListener, panelWidth);
        lockLayout.setWillNotDraw(false);
        lockLayout.setBackgroundColor(Color.TRANSPARENT);
        lockLayout.setBackgroundResource(R.drawable.menu_panel);
        int padding = (int) (gameResources.screenHeight * 0.03d);
        lockLayout.setPadding(padding, padding, padding, padding);
        dialog.addContentView(lockLayout, panelParams);
        _AppCompatImageView imageView = new _AppCompatImageView(this);
        imageView.setImageDrawable(gameResources.getDrawable(R.drawable.parent_control));
        imageView.height = (int) (panelHeight * 0.2d);
        // A generated id is needed because the title is placed with a RIGHT_OF rule on this view.
        imageView.setId(IdGenerator.next());
        imageView.adjustWidth();
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(0, 0);
        iconParams.setMargins(margin, margin, 0, 0);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        imageView.setLayoutParams(iconParams);
        lockLayout.addView(imageView);
        TextView titleView = new TextView(this);
        titleView.setText(getString(R.string.parental_control));
        titleView.setTypeface(gameResources.typeface);
        titleView.setTextColor(Color.DKGRAY);
        titleView.setLines(2);
        // The text is 7% of screenHeight in pixels.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (gameResources.screenHeight * 0.07d));
        // Title box is 70% of the panel width by 30% of its height; for an 840×600 panel that is
        // 588×180.
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams((int) (panelWidth * 0.7d), (int) (panelHeight * 0.3d));
        titleParams.setMargins(margin / 2, margin, 0, 0);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleParams.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
        titleView.setLayoutParams(titleParams);
        lockLayout.addView(titleView);
        TextView hintView = new TextView(this);
        hintView.setText(getString(R.string.hold_down));
        hintView.setTypeface(gameResources.typeface);
        hintView.setTextColor(Color.DKGRAY);
        hintView.setLines(2);
        // Hint text is 4% of screenHeight, 40 px when screenHeight is 1000, and the box is 80% of
        // the panel width, 672 px for an 840-wide panel.
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (gameResources.screenHeight * 0.04d));
        RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams((int) (panelWidth * 0.8d), RelativeLayout.LayoutParams.WRAP_CONTENT);
        hintParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        hintParams.setMargins(margin, 0, 0, margin / 2);
        hintParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        hintView.setLayoutParams(hintParams);
        lockLayout.addView(hintView);
        // If the window or show throws, the dialog is simply not shown and the unlock listener
        // never runs.
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Starts a load only if this is not the paid build, the ads SDK is initialized, state is 2, no
     * load is in flight and no ad is held. Returns true only when a load was started. adLoading is
     * cleared on failure, on success and in onAdShowedFullScreenContent.
     */
    public boolean loadAd() {
        try {
            // mInterstitialAd belongs to this instance while adLoading is static; both must be
            // clear before a new request starts.
            if (!isPaidBuild() && mobileadsInitialized && state == 2 && !adLoading) {
                if (this.mInterstitialAd == null) {
                    adLoading = true;
                    InterstitialAd.load(this, admobInterstitialId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadError) {
                            GameActivity.this.mInterstitialAd = null;
                            GameActivity.adLoading = false;
                        }

                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            GameActivity.adLoading = false;
                            GameActivity.this.mInterstitialAd = interstitialAd;
                            // Dismissal, or a failure to show, runs the parked continuation at most once;
                            // showing resets adCounter and drops the ad so the next runWithAd cycle loads a
                            // new one, and so does a failure to show.
                            GameActivity.this.mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    if (GameActivity.pendingAdContinuation != null) {
                                        GameActivity.pendingAdContinuation.onContinue();
                                        GameActivity.pendingAdContinuation = null;
                                    }
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    GameActivity.this.mInterstitialAd = null;
                                    onAdDismissedFullScreenContent();
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    GameActivity.adLoading = false;
                                    GameActivity.adCounter = 0;
                                    GameActivity.this.mInterstitialAd = null;
                                }
                            });
                        }
                    });
                    // true means a request was sent, not that an ad arrived; the result comes
                    // later through the callbacks.
                    return true;
                }
            }
        } catch (Exception e) {
            Log.d("", "");
        }
        return false;
    }

    private void watchdog() {
        new ANRWatchDog().setANRInterceptor(new ANRWatchDog.ANRInterceptor() {
            @Override
            public long intercept(long duration) {
                // The remaining budget counts down from 5000 ms. For a 4500 ms stall it is 500,
                // below 1000, so the freeze is logged and, if the activity is resumed, the app
                // restarts. For a 2000 ms stall it is 3000 and nothing happens. The value is
                // handed back to the watchdog either way.
                long remaining = 5000 - duration;
                if (remaining < 1000) {
                    Log.d("freeze-app", String.valueOf(duration));
                    if (GameActivity.state == 2) {
                        GameActivity.this.restartApp();
                    }
                }
                return remaining;
            }
        }).start();
    }

    private boolean showInterstitial() {
        boolean shown = false;
        try {
            if (isPaidBuild()) {
                return false;
            }
            // Returns true once show is called without throwing; the parked continuation then
            // waits for the full-screen callback.
            if (this.mInterstitialAd != null) {
                this.mInterstitialAd.show(this);
                shown = true;
            }
        } catch (Exception e) {
        }
        return shown;
    }

    /**
     * Counts calls. With adInterval 7, the 6th call preloads an ad and the 7th tries to show it. If
     * no ad is available, continueListener runs at once and the counter keeps growing, so every later
     * call retries. adCounter goes back to 0 only in onAdShowedFullScreenContent or onStart.
     */
    public void runWithAd(AdContinueListener continueListener) {
        adCounter++;
        // The continuation is parked before the show attempt so the dismissal callback can find
        // it.
        if (adCounter >= adInterval && !adLoading) {
            pendingAdContinuation = continueListener;
            if (showInterstitial()) {
                return;
            }
        }
        if (continueListener != null) {
            continueListener.onContinue();
        }
        // Preload threshold: with adInterval 7, counter values of 6 and up go on to request an ad.
        if (adCounter < adInterval - 1) {
            return;
        }
        // Same guards as loadAd, checked here so no thread is started when a load could not begin.
        if (isPaidBuild() || !mobileadsInitialized || state != 2 || adLoading) {
            return;
        }
        synchronized (adLoadLock) {
            // The short-lived thread sleeps 50 ms and then messages the handler, so loadAd runs on
            // the handler's looper after the continuation has run.
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(50);
                        GameActivity.this.handler.sendEmptyMessage(0);
                    } catch (Exception e) {
                    }
                }
            }.start();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Screen metrics are recomputed before the bars are hidden again, because the sizes used
        // by views depend on them.
        gameResources.updateMetrics(this);
        hideSystemUi();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The theme must be set before super.onCreate.
        setTheme(R.style.AppThemeGame);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(bundle);
        // Fullscreen is requested here and again at the end for pre-R devices; R and later hide
        // the bars through the insets controller instead.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideSystemUi();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Lets content extend into the display cutout on short edges, on P and later.
            CutoutHelper.setLayoutInDisplayCutoutMode(getWindow().getAttributes(), WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        adLoading = false;
        // The static flag means ads are initialized once per process, even if the activity is
        // recreated.
        if (!mobileadsInitialized) {
            try {
                // On API 25 and below the SDK is not initialized; the flag is forced true so
                // loadAd's check passes.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                    MobileAds.initialize(this, this.adsInitListener);
                    MobileAds.setAppVolume(0.3f);
                } else {
                    watchdog();
                    mobileadsInitialized = true;
                    adLoading = false;
                }
            } catch (Exception e) {
                // A failed initialization still marks the SDK ready, so loading is attempted later
                // rather than blocked for good.
                mobileadsInitialized = true;
                adLoading = false;
            }
        }
        hideSystemUi();
        // Must precede the remote config task and the sound thread, which read it.
        runningActivity = this;
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            firebaseAnalytics.setAnalyticsCollectionEnabled(true);
            firebaseAnalytics.setUserProperty("allow_personalized_ads", "true");
        } catch (Exception | Error e) {
        }
        // The previous handler is restored in onDestroy. The replacement hands each throwable on to
        // it, so a crash is reported and ends the process instead of leaving a dead thread behind.
        this.defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                if (GameActivity.this.defaultExceptionHandler != null) {
                    GameActivity.this.defaultExceptionHandler.uncaughtException(thread, throwable);
                }
            }
        });
        // Remote config may replace adInterval and admobInterstitialId at any later time.
        new RemoteConfigTask().execute(new Void[0]);
        // Built after the threads that read runningActivity are started but before onStart, which
        // calls updateMetrics on it.
        gameResources = new GameResources(this);
        initialized = true;
        // Sounds load off the main thread; failures are swallowed and leave playSound silent.
        new Thread() {
            @Override
            public void run() {
                try {
                    // soundPlayer becomes visible before loadSounds finishes.
                    GameActivity.soundPlayer = new SoundPlayer(GameActivity.runningActivity);
                    GameActivity.soundPlayer.loadSounds(GameActivity.runningActivity);
                } catch (Exception e) {
                }
            }
        }.start();
        this.workerThread.start();
        updateTimeOfDay();
        // A restart launch carries a class name that must be a RelativeLayout subclass with a
        // Context constructor; any failure falls back to the start screen. That screen is shown
        // directly, without counting toward an ad.
        if (getIntent() == null || !getIntent().hasExtra("restart_screen")) {
            showStartScreen();
        } else {
            String screenClassName = getIntent().getStringExtra("restart_screen");
            try {
                restartScreen = true;
                setContentView(Class.forName(screenClassName, false, getClassLoader()).asSubclass(RelativeLayout.class)
                        .getConstructor(new Class[]{Context.class}).newInstance(new Object[]{this}));
            } catch (Exception e) {
                showStartScreen();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.systemBars());
                // Older APIs set FLAG_FULLSCREEN again.
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onDestroy() {
        // Teardown order: stop the worker, drop cached images, release the screen-on flag, free
        // sounds, then put back the original exception handler before super.
        this.workerThread.quit();
        gameResources.drawableCache.clear();
        gameResources.bitmapCache.clear();
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        SoundPlayer player = soundPlayer;
        if (player != null) {
            player.release();
        }
        Thread.setDefaultUncaughtExceptionHandler(this.defaultExceptionHandler);
        try {
            FirebaseCrashlytics.getInstance().setCustomKey("state", "APP_STATE_ONDESTROY");
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back is consumed, so it does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    protected void onPause() {
        // Leaving state 2 stops ad loads and freeze restarts while paused.
        state = 3;
        while (animations.size() > 0) {
            try {
                // Taken out before cancel, whose end listener may remove it too; the loop always ends.
                animations.remove(0).cancel();
            } catch (Exception e) {
            }
        }
        try {
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        } catch (Exception e) {
        }
        // Cleared so the next onPostResume restarts the train scene; only onCreate sets it true
        // again.
        initialized = false;
        resumed = false;
        if (findViewById(R.id.main_screen_id) != null) {
            ((TrainSceneView) findViewById(R.id.main_screen_id)).stopTimerAndClear();
        }
        super.onPause();
        try {
            FirebaseCrashlytics.getInstance().setCustomKey("state", "APP_STATE_ONPAUSE");
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        resumed = true;
        updateTimeOfDay();
        // Skipped on the first resume after onCreate, when initialized is still true; every later
        // resume with the train scene visible restarts it.
        if (findViewById(R.id.main_screen_id) != null && !initialized) {
            ((TrainSceneView) findViewById(R.id.main_screen_id)).restartScene();
        }
        try {
            FirebaseCrashlytics.getInstance().setCustomKey("state", "APP_STATE_ONPOSTRESUME");
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Enables ad loading and the freeze restart.
        state = 2;
        resumed = true;
        updateTimeOfDay();
        try {
            // The volume keys control game audio while resumed.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
        }
        try {
            FirebaseCrashlytics.getInstance().setCustomKey("state", "APP_STATE_ONRESUME");
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStart() {
        this.stopped = false;
        // Metrics are updated before super.onStart so views created during start see current
        // sizes.
        gameResources.updateMetrics(this);
        super.onStart();
        this.started = true;
        loadSettings();
        // Each start begins a fresh ad cycle.
        adCounter = 0;
        // Keeps the screen on only when the saved setting is 1, and adds the flag only if it is
        // missing.
        if (gameResources.screenOnSetting == 1 && (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        try {
            FirebaseCrashlytics.getInstance().setCustomKey("state", "APP_STATE_ONSTART");
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStop() {
        // Saved first, then the keep-screen-on flag is dropped so a stopped app does not hold the
        // screen.
        saveSettings();
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onStop();
        this.started = false;
        try {
            FirebaseCrashlytics.getInstance().setCustomKey("state", "APP_STATE_ONSTOP");
        } catch (Exception e) {
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog closes, can bring the system bars back, so
        // they are hidden again.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        try {
            // Records the class of each new screen as a crash key.
            FirebaseCrashlytics.getInstance().setCustomKey("current_screen", view.getClass().getName());
        } catch (Exception e) {
        }
        // Runs on every screen change, so the animator scale is reset before the new screen's
        // animations start.
        resetAnimatorDurationScale();
    }

    /**
     * Reads count_interstitial and AdmobInterstitialID immediately, then again in the completion
     * callback when task.isSuccessful() is true. On any throwable the old values stay.
     */
    private class RemoteConfigTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                try {
                    GameActivity.this.remoteConfig = FirebaseRemoteConfig.getInstance();
                    if (GameActivity.this.remoteConfig != null) {
                        GameActivity.this.remoteConfig.setDefaultsAsync(R.xml.firebaseonfig);
                    }
                } catch (Exception e) {
                    Log.d("readFBParams_Task", e.getMessage());
                    return null;
                } catch (Error error) {
                    Log.d("readFBParams_Task", error.getMessage());
                    return null;
                }
                if (GameActivity.this.remoteConfig != null) {
                    // The listener is scoped to the running activity; when the fetch succeeds it
                    // overwrites both values with the newly activated ones.
                    GameActivity.this.remoteConfig.fetchAndActivate().addOnCompleteListener(GameActivity.getRunningActivity(), new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            if (task.isSuccessful()) {
                                GameActivity.adInterval = GameActivity.this.remoteConfig.getLong("count_interstitial");
                                GameActivity.admobInterstitialId = GameActivity.this.remoteConfig.getString("AdmobInterstitialID");
                            }
                        }
                    });
                    // Read at once so defaults or previously activated values apply before the
                    // fetch finishes.
                    GameActivity.adInterval = GameActivity.this.remoteConfig.getLong("count_interstitial");
                    GameActivity.admobInterstitialId = GameActivity.this.remoteConfig.getString("AdmobInterstitialID");
                }
                return null;
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    public boolean isPaidBuild() {
        // A package-name match turns off every ad path: loadAd, showInterstitial and the preload
        // in runWithAd.
        return getPackageName().equals("com.bp.kidspaid");
    }
}
