package com.tencent.qcloud.core.auth;

/** Stand-in for credentials that expire. */
public interface QCloudLifecycleCredentials {
}
