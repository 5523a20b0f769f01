package com.tencent.qcloud.core.auth;

/** Stand-in for the COS credential provider type; the local store checks no credentials. */
public interface QCloudCredentialProvider {
}
