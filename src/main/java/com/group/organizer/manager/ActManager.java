/*
 * Keeps a process-wide stack of open activities so that any code can find the newest one, finish
 * one or several, or close them all on exit. addActivity pushes activities in arrival order, so
 * the last element is the most recent. The finish methods take out of the stack what they finish,
 * and exitApp finishes everything before asking the system to kill the package's background
 * processes. The stack is static and created lazily, so before the first addActivity every query
 * gets false or null.
 */
package com.group.organizer.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ActManager {
    /**
     * Static, so every caller shares the same stack; it stays null until the first addActivity.
     */
    private static Stack<Activity> activityStack;
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static ActManager instance = new ActManager();

    public static ActManager getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        if (activityStack == null) {
            activityStack = new Stack<>();
        }
        // Duplicates are not checked, so the same activity added twice takes two slots.
        activityStack.add(activity);
    }

    public boolean isLastActivity() {
        // True only when exactly one activity is tracked; a null or empty stack gives false.
        return activityStack != null && activityStack.size() == 1;
    }

    public Activity currentActivity() {
        // An empty stack, for example after finishAllActivity cleared it, also gives null.
        if (activityStack != null && !activityStack.isEmpty()) {
            return activityStack.lastElement();
        }
        return null;
    }

    public void finishActivity() {
        if (activityStack != null && !activityStack.isEmpty()) {
            Activity activity = activityStack.lastElement();
            finishActivity(activity);
        }
    }

    public void finishActivity(Activity activity) {
        // Because of the contains check, a second call for an activity already taken out does
        // nothing, so this path never calls finish on it twice.
        if (activity != null && activityStack != null && activityStack.contains(activity)) {
            activityStack.remove(activity);
            activity.finish();
        }
    }

    public void finishActivity(Class<?> cls) {
        if (activityStack != null) {
            for (Activity activity : activityStack) {
                if (activity.getClass().equals(cls)) {
                    // Only the first match, the oldest one, is finished; the break also stops
                    // iteration over a stack that the remove just changed.
                    finishActivity(activity);
                    break;
                }
            }
        }
    }

    public void finishAllActivity() {
        if (activityStack != null) {
            int size = activityStack.size();
            // Loops by index over the size read before the loop, since finish here does not change
            // the stack; the stack is then emptied in one clear.
            for (int i = 0; i < size; i++) {
                if (activityStack.get(i) != null) {
                    activityStack.get(i).finish();
                }
            }
            activityStack.clear();
        }
    }

    public void finishActivityExcept(Class<?> cls) {
        if (activityStack != null) {
            List<Activity> toBeDestroyed = new ArrayList<>();
            for (Activity activity : activityStack) {
                // Only an exact class match is kept, so subclasses of cls are finished and every
                // instance of cls survives.
                if (activity.getClass().equals(cls)) {
                    continue;
                }
                toBeDestroyed.add(activity);
                activity.finish();
            }
            if (toBeDestroyed.size() > 0) {
                // Removal waits until after the loop because the for-each loop cannot change the
                // stack while it iterates.
                activityStack.removeAll(toBeDestroyed);
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void exitApp(Context context) {
        if (context == null) {
            return;
        }
        try {
            finishAllActivity();
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            am.killBackgroundProcesses(context.getPackageName());
        } catch (Exception e) {
            // Failures during teardown are printed and swallowed, so exitApp never throws to its
            // caller.
            e.printStackTrace();
        }
    }

}
