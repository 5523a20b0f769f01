package com.tencent.qcloud.core.auth;

/** Stand-in for temporary (STS) credentials; the local store checks none. */
public class SessionQCloudCredentials implements QCloudLifecycleCredentials {
    public SessionQCloudCredentials(String secretId, String secretKey, String token, long expiredTime) {
    }
}
