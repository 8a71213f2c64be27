/*
 * Singleton that holds the Application and tracks the foreground Activity through lifecycle
 * callbacks, so an upgrade session can show its dialog on the current screen. init must run before
 * a session needs the context or an activity; until then both getters return null. Opening and
 * stopping a session only delegates to the session.
 */
package com.quamedex.bases.upgrade;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * 升级模块入口：记录当前 Activity，打开和停止 UpgradeSession
 */
public class UpgradeManager {
    /**
     * Created eagerly, so get() needs no locking.
     */
    private static final UpgradeManager INSTANCE = new UpgradeManager();

    private Application mApplication;
    /**
     * Weak, so the manager does not keep a finished activity in memory; it starts empty, so
     * getCurrentActivity() returns null before any activity is seen.
     */
    private WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);

    private UpgradeManager() {
    }

    public static UpgradeManager get() {
        return INSTANCE;
    }

    public void init(Application application) {
        mApplication = application;
        // Lifecycle callbacks arrive on the main thread, the same thread where onCheckResult reads
        // the current activity.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                mCurrentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Resume also updates it, so returning to an earlier activity makes it current
                // again.
                mCurrentActivity = new WeakReference<>(activity);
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
                // Clears only when the destroyed activity is the tracked one. Example: A is
                // current, B is created, then A is destroyed, and B stays current.
                if (mCurrentActivity.get() == activity) {
                    mCurrentActivity = new WeakReference<>(null);
                }
            }
        });
    }

    public Context getHostContext() {
        return mApplication;
    }

    /**
     * The dialog's resources ship inside the host app.
     */
    public Context getResourcesContext() {
        // Returns the same Application as getHostContext().
        return mApplication;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity.get();
    }

    public void openSession(UpgradeSession session) {
        // Starts the check on a worker thread; see UpgradeSession.start.
        session.start();
    }

    public void stopSession(UpgradeSession session) {
        session.stop();
    }
}
