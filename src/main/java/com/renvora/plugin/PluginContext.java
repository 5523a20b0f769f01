/*
 * Resolves an Android Context for the plugin. A context injected by the host always wins;
 * otherwise the running Application is found through reflection and cached. get() checks the
 * injected field first, then the cached discovery. It runs discover() only while discoveryDone is
 * unset, so a lookup that found nothing keeps returning null afterwards.
 */
package com.renvora.plugin;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Method;

/**
 * 取一个可用的 Context：
 * - [injected]：宿主注入的 Context（保存其 applicationContext）。
 * - 否则从 ActivityThread.currentApplication() / AppGlobals.getInitialApplication() 懒加载获取 Application。
 */
public final class PluginContext {

    public static final PluginContext INSTANCE = new PluginContext();

    private static volatile Context injected;
    private static volatile Context discovered;
    /**
     * Set after the first lookup even when it found nothing, so later get() calls skip reflection
     * and return null.
     */
    private static volatile boolean discoveryDone;

    private PluginContext() { }

    /** 宿主注入 Context；为 null 则清除。 */
    public void set(Context context) {
        // Keeping the application context instead of the given one means an Activity passed in is
        // not held here.
        injected = context != null ? context.getApplicationContext() : null;
    }

    /** 取一个可用的 Context：先注入的，其次懒加载发现的 Application；都没有则返回 null（调用方需判空并给提示）。 */
    public Context get() {
        Context c = injected;
        if (c != null) {
            return c;
        }
        c = discovered;
        if (c != null) {
            return c;
        }
        if (discoveryDone) {
            return null;
        }
        // 懒加载：用反射从 ActivityThread / AppGlobals 拿 Application，无需反复解析。
        Context ctx = discover();
        discoveryDone = true;
        discovered = ctx;
        return ctx;
    }

    /** ActivityThread.currentApplication() → AppGlobals.getInitialApplication()；反射失败视为不可用。 */
    private Context discover() {
        Context c = currentApplication();
        if (c != null) {
            return c;
        }
        return initialApplication();
    }

    private Context currentApplication() {
        try {
            Method m = Class.forName("android.app.ActivityThread").getMethod("currentApplication");
            Object app = m.invoke(null);
            // A null result, a non-Application result, or any reflection failure caught below all
            // count as not available.
            return app instanceof Application ? (Application) app : null;
        } catch (Throwable throwable) {
            return null;
        }
    }

    private Context initialApplication() {
        try {
            Method m = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication");
            Object app = m.invoke(null);
            return app instanceof Application ? (Application) app : null;
        } catch (Throwable throwable) {
            return null;
        }
    }
}
