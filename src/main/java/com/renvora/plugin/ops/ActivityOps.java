/*
 * Singleton for starting activities, going to the home screen, and checking whether an activity is
 * alive or can be resolved. Each call that needs a context uses the application context stored by
 * setContext, or otherwise UtilsMain's context; if that lookup throws, it raises
 * IllegalStateException.
 */
package com.renvora.plugin.ops;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.renvora.plugin.UtilsMain;

public final class ActivityOps {

    public static final ActivityOps INSTANCE = new ActivityOps();

    /**
     * Volatile so a context set on one thread is seen by callers on other threads; it stays null
     * until setContext runs.
     */
    private static volatile Context providedContext;

    private ActivityOps() {
        // no-op
    }

    private Context requireContext() {
        Context ctx = providedContext;
        if (ctx != null) {
            return ctx;
        }
        // 回退到工具类初始化的全局 Context
        try {
            return UtilsMain.requireContext();
        } catch (Throwable e) {
            throw new IllegalStateException("未设置 Context，请先调用 ActivityOps.setContext(context) 或 UtilsMain.init(context)");
        }
    }

    public void finishActivity(Activity activity) {
        activity.finish();
    }

    public void homeActivity() {
        Context ctx = requireContext();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Needed because the context may be the application context, and starting an activity from
        // a non-activity context without this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    public boolean isActivityAlive(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    public boolean isActivityExists(String packageName, String className) {
        Intent intent = new Intent();
        intent.setClassName(packageName, className);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // resolveActivity returns null when no installed activity matches this explicit package
        // and class.
        ResolveInfo ri = packageManager().resolveActivity(intent, 0);
        return ri != null && ri.activityInfo != null;
    }

    private PackageManager packageManager() {
        return requireContext().getPackageManager();
    }

    public void setContext(Context context) {
        providedContext = context.getApplicationContext();
    }

    public void startActivity(Intent intent) {
        Context ctx = requireContext();
        // The flag is added to the caller's own intent for the same reason as in homeActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
