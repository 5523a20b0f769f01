package com.tencent.qcloud.core.auth;

/** Stand-in for a provider that signs with a permanent key; the local store checks no signature. */
public class ShortTimeCredentialProvider implements QCloudCredentialProvider {
    public ShortTimeCredentialProvider(String secretId, String secretKey, long duration) {
    }
}
