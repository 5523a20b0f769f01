/*
 * Holds a resource id constant for the plugin's app_name string.
 */
package com.renvora.plugin;

/**
 * 插件的资源 id 常量。
 */
@SuppressWarnings("unused")
public final class ResourceIds {

    private ResourceIds() { }

    public static final class string {
        public static int app_name = 2131427367;
        private string() { }
    }
}
