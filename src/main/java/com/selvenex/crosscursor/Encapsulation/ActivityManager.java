package com.selvenex.crosscursor.Encapsulation;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide record of the live activities, fed by ReApp's activity lifecycle callbacks: an
 * activity becomes current when it is created or resumed, and leaves the record when it is
 * destroyed. The current activity is the one most recently made current that is not yet
 * destroyed, so finishing the top screen hands back the one below it. getCurrentActivity returns
 * null before the first activity starts and after the last one is destroyed. Safe to call from
 * any thread (HTTP callbacks look it up from OkHttp's threads).
 */
public class ActivityManager {
    private static final ActivityManager instance = new ActivityManager();

    // 按成为当前界面的先后排列，最后一个即当前界面
    private final List<Activity> activities = new ArrayList<>();

    private ActivityManager() {
    }

    public static ActivityManager getInstance() {
        return instance;
    }

    /**
     * Makes activity the current one; an activity already recorded moves to the top.
     */
    public synchronized void setCurrentActivity(Activity activity) {
        if (activity == null) return;
        activities.remove(activity);
        activities.add(activity);
    }

    public synchronized Activity getCurrentActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /**
     * Forgets a destroyed activity. When it was current, the one made current before it takes its
     * place.
     */
    public synchronized void DeleteActivity(Activity activity) {
        activities.remove(activity);
    }
}
