/*
 * Keeps app-wide state across activities. onCreate registers this object for activity lifecycle
 * callbacks and seeds LocalData when what load returns is empty. The callbacks keep a reference to
 * the running GameActivity, which is dropped when that same instance is destroyed. onLowMemory
 * uses that reference as a gate before clearing the shared bitmap and drawable caches. A WebView
 * is also created once, on the first matching ad activity.
 */
package com.elmero.kids;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import storage.LocalData;

public class GameApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private WebView adWebView = null;
    private GameActivity gameActivity = null;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // getLocalClassName gives the name relative to the app package, and the comparison ignores
        // case.
        if (activity.getLocalClassName().equalsIgnoreCase("com.google.android.gms.ads.AdActivity")) {
            // The check is strictly greater than N, so the WebView is made only from API level
            // N_MR1 upward.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                try {
                    // The WebView is created at most once and then kept in the field until
                    // onTerminate clears it; any exception from the constructor is swallowed.
                    if (adWebView == null) {
                        adWebView = new WebView(activity);
                    }
                } catch (Exception ignored) {
                }
            }
        }
        // This matches only when the activity's class name, relative to the app package, is
        // GameActivity; the cast relies on that match.
        if (activity.getLocalClassName().equalsIgnoreCase("GameActivity")) {
            gameActivity = (GameActivity) activity;
        }

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The destroyed game activity is let go; a newer one may already be stored.
        if (activity == gameActivity) {
            gameActivity = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        // Initialization runs only when load returns an empty result, so data that was already
        // stored is not overwritten.
        if (LocalData.load(getApplicationContext()).isEmpty()) {
            LocalData.initialize(getApplicationContext());
        }
    }


    @Override
    public void onTerminate() {
        adWebView = null;
        unregisterActivityLifecycleCallbacks(this);
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        // The caches are cleared only while a GameActivity instance is alive; any exception from
        // the clearing is ignored, and super.onLowMemory still runs.
        if (gameActivity != null) {
            try {
                GameActivity.gameResources.bitmapCache.clear();
                GameActivity.gameResources.drawableCache.clear();
                System.gc();
            } catch (Exception ignored) {

            }
        }
        super.onLowMemory();
    }
}
