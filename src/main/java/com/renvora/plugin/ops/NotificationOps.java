/*
 * Forwards notification checks and cancellations to the utilcode library's NotificationUtils
 * through the INSTANCE singleton: whether notifications are enabled, cancel by id, cancel by tag
 * and id, and cancel all.
 */
package com.renvora.plugin.ops;

import com.blankj.utilcode.util.NotificationUtils;

public final class NotificationOps {
    public static final NotificationOps INSTANCE = new NotificationOps();
    private NotificationOps() {}

    public boolean areNotificationsEnabled() { return NotificationUtils.areNotificationsEnabled(); }
    public void cancel(int id) { NotificationUtils.cancel(id); }
    public void cancel(String tag, int id) { NotificationUtils.cancel(tag, id); }
    public void cancelAll() { NotificationUtils.cancelAll(); }
}
