package com.tencent.qcloud.core.auth;

/** Stand-in for a provider that fetches credentials that expire. */
public abstract class BasicLifecycleCredentialProvider implements QCloudCredentialProvider {
    protected abstract QCloudLifecycleCredentials fetchNewCredentials();
}
